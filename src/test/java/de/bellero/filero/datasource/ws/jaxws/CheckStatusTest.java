/*
 * Checks that server failures reach the caller as typed FileroException subclasses, each carrying
 * a message id and English and German texts. The cases are duplicate user and group names, a
 * missing archive node or record, a delete without rights and an expired login ticket. Each case
 * goes through assertFails, which runs the call, expects the given exception type and compares the
 * id, the message prefix and both localized texts. invalidTicket restarts the server and then
 * replaces the inherited connection field, so the base class's after-each close acts on the new
 * connection.
 */
package de.bellero.filero.datasource.ws.jaxws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.filero.datasource.FileroAccessDeniedException;
import de.bellero.filero.datasource.FileroConnection;
import de.bellero.filero.datasource.FileroException;
import de.bellero.filero.datasource.FileroNameAlreadyExistsException;
import de.bellero.filero.datasource.FileroNotFoundException;
import de.bellero.filero.datasource.FileroUserGroup;
import de.bellero.filero.standin.StandInFileroServer;

import java.net.URI;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class CheckStatusTest extends StandInTestBase {

  /**
   * Expects the message to begin with the id followed by " ----- ". The full message is passed as
   * the failure text, so a mismatch shows what the server actually sent.
   */
  static <T extends FileroException> void assertFails(Class<T> type, String messageId, String en, String de,
                                                      Executable call) {
    T ex = assertThrows(type, call);
    assertEquals(messageId, ex.getMessageId());
    assertTrue(ex.getMessage().startsWith(messageId + " ----- "), ex.getMessage());
    assertEquals(en, ex.getLocalizedMessages().get(Locale.ENGLISH));
    assertEquals(de, ex.getLocalizedMessages().get(Locale.GERMAN));
  }

  @Test
  void nameTaken() {
    // The user "reader" and the group "Readers" must already exist on the started server, so
    // saving new ones under those names fails.
    assertFails(FileroNameAlreadyExistsException.class, "USER_EXISTS", "User name already exists",
        "Benutzername existiert bereits", () -> connection.setUser(connection.newUser("reader")));
    assertFails(FileroNameAlreadyExistsException.class, "GROUP_EXISTS", "Group name already exists",
        "Gruppenname existiert bereits", () -> connection.setUserGroup(connection.newUserGroup("Readers")));
    // The group is first saved under a free name and then renamed to a taken one. A rename reports
    // GROUP_RENAME_EXISTS, not GROUP_EXISTS.
    FileroUserGroup group = connection.newUserGroup("CheckStatusGroup");
    connection.setUserGroup(group);
    group.setName("Readers");
    assertFails(FileroNameAlreadyExistsException.class, "GROUP_RENAME_EXISTS", "Another group has this name",
        "Eine andere Gruppe hat diesen Namen", () -> connection.setUserGroup(group));
  }

  @Test
  void notFound() {
    assertFails(FileroNotFoundException.class, "NODE_NOT_FOUND", "Archive node not found",
        "Archivknoten nicht gefunden", () -> connection.getArchiveNodeId("Archive.Nowhere"));
    // Here a missing record throws, whereas getRecord returns null for the same kind of id in
    // RecordJobsTest.
    assertFails(FileroNotFoundException.class, "RECORD_NOT_FOUND", "Record not found",
        "Datensatz nicht gefunden", () -> connection.deleteRecord(999999L));
  }

  @Test
  void accessDenied() {
    long id = create("Folder", "Archive.Folder", null, "name", "x");
    // The reader can load the record but not delete it. The try block closes this second
    // connection before the base class closes the admin one.
    try (FileroConnection reader = dataSource("reader", "reader").getConnection()) {
      assertEquals("Folder", reader.getRecord(id).getFileroClassName());
      assertFails(FileroAccessDeniedException.class, "ACCESS_DENIED", "Access denied", "Zugriff verweigert",
          () -> reader.deleteRecord(id));
    }
  }

  @Test
  void invalidTicket() {
    // The new server reuses the old port so that the data source URL stays valid, but it does not
    // know the ticket the connection holds.
    int port = URI.create(server.getUrl()).getPort();
    server.stop();
    server = StandInFileroServer.start(port);
    FileroException ex = assertThrows(FileroException.class, connection::getUserNames);
    // A possibly temporary failure tells the caller that opening a new connection may succeed.
    assertTrue(ex.isPossiblyTemporary());
    assertEquals("INVALID_TICKET", ex.getMessageId());
    assertEquals("Ungültiges Ticket", ex.getLocalizedMessages().get(Locale.GERMAN));
    // The field is reassigned, so the after-each close in the base class closes this new
    // connection and not the stale one.
    connection.close();
    connection = dataSource.getConnection();
    assertTrue(connection.getUserNames().contains("admin"));
  }
}
