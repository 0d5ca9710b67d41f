/*
 * Walks one round trip through the client API. A transport provider picked by id yields a data
 * source, and one connection, held in try-with-resources, serves every later call. The record is
 * filled attribute by attribute and saved to get its id. Only then is stream content attached,
 * because both stream calls address the record by that id. The stream is read inside its own try
 * block, so it is closed before the search runs, and the connection closes last.
 */
package de.bellero.filero.example;

import de.bellero.filero.datasource.FileroBinaryStream;
import de.bellero.filero.datasource.FileroCommunicationProvider;
import de.bellero.filero.datasource.FileroConnection;
import de.bellero.filero.datasource.FileroDataSource;
import de.bellero.filero.datasource.FileroRecord;
import de.bellero.filero.datasource.FileroSearchResult;
import de.bellero.filero.datasource.FileroSearchType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * The shortest program a caller writes: it finds the provider "jaxws", connects to the server at the
 * URL given as argument (default: the started stand-in server), creates a document with values and a
 * binary stream, reads both back and searches.
 */
public class FileroExample {

  public static void main(String[] args) throws IOException {
    // Without an argument, the local default URL is used.
    String url = args.length > 0 ? args[0] : "http://localhost:8099/filero";
    // ServiceLoader lists every registered FileroCommunicationProvider; if none has getId "jaxws",
    // orElseThrow ends the program with NoSuchElementException.
    FileroCommunicationProvider provider = ServiceLoader.load(FileroCommunicationProvider.class).stream()
        .map(ServiceLoader.Provider::get).filter(p -> p.getId().equals("jaxws")).findFirst().orElseThrow();
    // Map.of gives an immutable map of provider options.
    FileroDataSource dataSource = provider.getDataSource(url, "admin", "admin", Map.of("messageDomain", "filero"));

    try (FileroConnection connection = dataSource.getConnection()) {
      System.out.println("Classes: " + connection.getCatalog().getClasses().keySet());

      FileroRecord document = connection.newRecord("Document", "Archive.Folder.Document");
      // Only attributes named title or pages get values; a class lacking either is saved without
      // it, and nothing here reports that.
      for (FileroRecord.Attribute attribute : document.getAttributes()) {
        if (attribute.getName().equals("title")) {
          attribute.setValue("Hello");
        } else if (attribute.getName().equals("pages")) {
          // A Long literal, the Java type FileroDataType.INTEGER pairs with integer values; a
          // plain 3 would box to Integer.
          attribute.setValue(3L);
        }
      }
      long id = connection.setRecord(document, true);
      // UTF-8 here matches the decoding below, so the text comes back unchanged.
      byte[] content = "Hello, world".getBytes(StandardCharsets.UTF_8);
      connection.setBinaryStream(id, "content", "hello.txt", new ByteArrayInputStream(content));

      FileroRecord stored = connection.getRecord(id);
      System.out.println("Record " + id + " (" + stored.getIdentifier() + ") in " + stored.getArchiveNodePath());
      for (FileroRecord.Attribute attribute : stored.getAttributes()) {
        System.out.println("  " + attribute.getName() + " = " + attribute.getValue());
      }
      try (FileroBinaryStream stream = connection.openBinaryStream(id, "content")) {
        // readAllBytes may throw IOException, which is why main declares it.
        String text = new String(stream.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("Stream " + stream.getFileName() + " (" + stream.getMediaType() + "): " + text);
      }

      // Each item carries only an id and a class name; values would need getRecord.
      FileroSearchResult result = connection.globalSearch(FileroSearchType.CURRENT_VERSION, "Document");
      for (FileroSearchResult.Item item : result.getItems()) {
        System.out.println("Found " + item.getClassName() + " " + item.getId());
      }
    }
  }
}
