/*
 * Checks that the FINE call log of stream operations names SetStream and OpenStream but never
 * holds the stream content, as text or as base64, and shows a placeholder in its place.
 */
package de.bellero.filero.datasource.ws.jaxws;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class CallLogTest extends StandInTestBase {

  @Test
  void streamContentIsOmitted() {
    long id = create("Document", "Archive.Folder.Document", null, "title", "Logged");
    byte[] secret = "TOP-SECRET-CONTENT".getBytes(UTF_8);
    List<String> messages = new ArrayList<>();
    Handler handler = new Handler() {
      @Override
      public void publish(LogRecord record) {
        messages.add(record.getMessage());
      }

      @Override
      public void flush() {
      }

      @Override
      public void close() {
      }
    };
    // Calls are logged under the data source's class name, so the handler is attached there and
    // FINE is enabled only for the test.
    Logger logger = Logger.getLogger(JaxWsFileroDataSource.class.getName());
    Level level = logger.getLevel();
    logger.setLevel(Level.FINE);
    logger.addHandler(handler);
    try {
      connection.setBinaryStream(id, "content", "secret.txt", new ByteArrayInputStream(secret));
      connection.openBinaryStream(id, "content").close();
    } finally {
      logger.removeHandler(handler);
      logger.setLevel(level);
    }

    String log = String.join("\n", messages);
    assertTrue(log.contains("SetStream") && log.contains("OpenStream"), log);
    // The bytes could appear raw or base64-encoded in the XML request, so both forms are checked.
    assertFalse(log.contains("TOP-SECRET") || log.contains(Base64.getEncoder().encodeToString(secret)), log);
    // the placeholder DataHandler is written as base64 of "OMITTED"
    assertTrue(log.contains(Base64.getEncoder().encodeToString("OMITTED".getBytes(UTF_8))), log);
  }
}
