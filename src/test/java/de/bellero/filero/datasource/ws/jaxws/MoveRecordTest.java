/*
 * Checks how moveRecord sets a record's parent and archive node, either from a given path or, when
 * the path is null, from the record's current node. assertPlace reloads the record from the server
 * and compares its parent id and node path.
 */
package de.bellero.filero.datasource.ws.jaxws;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bellero.filero.datasource.FileroRecord;

import org.junit.jupiter.api.Test;

class MoveRecordTest extends StandInTestBase {

  void assertPlace(long id, long parentId, String node) {
    FileroRecord record = connection.getRecord(id);
    assertEquals(parentId, record.getParentId());
    assertEquals(node, record.getArchiveNodePath());
  }

  @Test
  void givenPaths() {
    long f1 = create("Folder", "Archive.Folder", null, "name", "f");
    long f2 = create("Folder", "Archive.Folder.Folder", null, "name", "f");
    long doc = create("Document", "Archive.Folder.Document", f1, "title", "d");

    // A relative path "Document" resolves under the new parent's node: Archive.Folder.Folder plus
    // ".Document".
    connection.moveRecord(doc, f2, "Document");
    assertPlace(doc, f2, "Archive.Folder.Folder.Document");
    // A null parent keeps f2, and "Note" resolves under f2's node.
    connection.moveRecord(doc, null, "Note");
    assertPlace(doc, f2, "Archive.Folder.Folder.Note");
    // With this argument under f1 the record lands in Archive.Folder.Note.
    connection.moveRecord(doc, f1, "4");
    assertPlace(doc, f1, "Archive.Folder.Note");
    // A leading dot makes the path absolute, so the node no longer follows the parent: the parent
    // stays f1 while the node is under Archive.Folder.Folder.
    connection.moveRecord(doc, null, ".Archive.Folder.Folder.Document");
    assertPlace(doc, f1, "Archive.Folder.Folder.Document");
  }

  @Test
  void derivedPaths() {
    long f1 = create("Folder", "Archive.Folder", null, "name", "f");
    long f2 = create("Folder", "Archive.Folder.Folder", null, "name", "f");
    long known = create("Note", "Archive.Folder.Document", f1, "text", "n");
    long unknown = create("Note", "Archive.Folder.Folder.Note", f1, "text", "n");

    // With a null path, the last segment of the current node ("Document") is placed under f2's
    // node, giving Archive.Folder.Folder.Document.
    connection.moveRecord(known, f2, null);
    assertPlace(known, f2, "Archive.Folder.Folder.Document");
    // Here the record already sits in Archive.Folder.Folder.Note, and after moving to f2 it is in
    // that same node.
    connection.moveRecord(unknown, f2, null);
    assertPlace(unknown, f2, "Archive.Folder.Folder.Note");
  }
}
