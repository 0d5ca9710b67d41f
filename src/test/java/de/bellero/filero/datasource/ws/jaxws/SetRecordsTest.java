/*
 * Checks batch saving with setRecords: a mix of new and existing records, a new child that points
 * to a parent saved in the same batch, and a flag that sends only the attributes that changed.
 */
package de.bellero.filero.datasource.ws.jaxws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.filero.datasource.FileroRecord;

import java.util.List;

import org.junit.jupiter.api.Test;

class SetRecordsTest extends StandInTestBase {

  @Test
  void newChildUnderNewParent() {
    long oldId = create("Folder", "Archive.Folder", null, "name", "old");
    FileroRecord existing = connection.getRecord(oldId);
    attribute(existing, "name").setValue("renamed");

    FileroRecord parent = connection.newRecord("Folder", "Archive.Folder");
    FileroRecord child = connection.newRecord("Document", "0");
    // The child takes the parent's id before anything is saved. After the batch, both have
    // positive ids and the stored child points to the saved parent.
    child.setParentId(parent.getId());
    attribute(child, "title").setValue("child");
    // Parent, existing and child records are saved in one call, and the existing record's rename
    // is applied too.
    connection.setRecords(List.of(parent, existing, child), false);

    assertTrue(parent.getId() > 0 && child.getId() > 0);
    // A successful save clears the child's changed flag.
    assertFalse(child.isChanged());
    FileroRecord savedChild = connection.getRecord(child.getId());
    assertEquals("child", attribute(savedChild, "title").getValue());
    assertEquals(parent.getId(), savedChild.getParentId());
    assertEquals("Folder", connection.getRecord(parent.getId()).getFileroClassName());
    assertEquals("renamed", attribute(connection.getRecord(oldId), "name").getValue());
  }

  @Test
  void changesOnlySendsChangedAttributes() {
    long id = create("Document", "Archive.Folder.Document", null, "title", "first");
    FileroRecord one = connection.getRecord(id);
    // Two separate copies of one record are loaded.
    FileroRecord two = connection.getRecord(id);

    // two saves a new title. one still holds the old title when it saves pages, and because only
    // changed attributes are sent, that second save does not reset the title.
    attribute(two, "title").setValue("second");
    connection.setRecords(List.of(two), true);
    attribute(one, "pages").setValue(7L);
    connection.setRecords(List.of(one), true);

    FileroRecord saved = connection.getRecord(id);
    assertEquals("second", attribute(saved, "title").getValue());
    assertEquals(7L, attribute(saved, "pages").getValue());
  }
}
