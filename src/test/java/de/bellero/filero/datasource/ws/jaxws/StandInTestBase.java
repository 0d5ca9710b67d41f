/*
 * Shared base for the tests: the server is kept in static state, while each test's data source and
 * connection live in instance fields. Helpers find an attribute by name and create saved records.
 * Subclasses may replace the server or connection fields, and the after-each close acts on
 * whatever connection the field holds at that point.
 */
package de.bellero.filero.datasource.ws.jaxws;

import de.bellero.filero.datasource.FileroCommunicationProvider;
import de.bellero.filero.datasource.FileroConnection;
import de.bellero.filero.datasource.FileroDataSource;
import de.bellero.filero.datasource.FileroRecord;
import de.bellero.filero.standin.StandInFileroServer;

import java.util.Map;
import java.util.ServiceLoader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the stand-in server once per test class and opens a connection per test, through the
 * provider that a caller finds with ServiceLoader.
 */
abstract class StandInTestBase {

  /**
   * Static, so every test of a class shares one server between startServer and stopServer.
   */
  static StandInFileroServer server;

  FileroDataSource dataSource;
  FileroConnection connection;

  @BeforeAll
  static void startServer() {
    server = StandInFileroServer.start(0);
  }

  @AfterAll
  static void stopServer() {
    server.stop();
  }

  @BeforeEach
  void connect() {
    dataSource = dataSource("admin", "admin");
    connection = dataSource.getConnection();
  }

  @AfterEach
  void close() {
    // Closes only the connection the field holds now.
    connection.close();
  }

  static FileroDataSource dataSource(String user, String password) {
    // Picks the provider with id "jaxws" from those registered for ServiceLoader. orElseThrow
    // fails with NoSuchElementException if none is found.
    FileroCommunicationProvider provider = ServiceLoader.load(FileroCommunicationProvider.class).stream()
        .map(ServiceLoader.Provider::get).filter(p -> p.getId().equals("jaxws")).findFirst().orElseThrow();
    // The URL is read from the running server, so callers never need to know its port.
    return provider.getDataSource(server.getUrl(), user, password, Map.of("messageDomain", "filero"));
  }

  static FileroRecord.Attribute attribute(FileroRecord record, String name) {
    // Returns the first attribute with that name and throws NoSuchElementException if there is
    // none.
    return record.getAttributes().stream().filter(a -> a.getName().equals(name)).findFirst().orElseThrow();
  }

  /**
   * namesAndValues alternates names and values, e.g. ("title", "x", "pages", 7L) sets two
   * attributes. An odd length fails at index i + 1. A null parentId makes a top-level record, and
   * the saved record's id is returned.
   */
  long create(String className, String archiveNodePath, Long parentId, Object... namesAndValues) {
    FileroRecord record = connection.newRecord(className, archiveNodePath);
    record.setParentId(parentId);
    for (int i = 0; i < namesAndValues.length; i += 2) {
      attribute(record, (String) namesAndValues[i]).setValue(namesAndValues[i + 1]);
    }
    return connection.setRecord(record, true);
  }
}
