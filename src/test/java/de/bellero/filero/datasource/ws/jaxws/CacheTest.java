/*
 * Checks that the record cache holds the server's state. Edits to a fetched record do not show in
 * the next fetch until setRecord saves them, and refreshRecord discards unsaved edits and clears
 * the changed flag.
 */
package de.bellero.filero.datasource.ws.jaxws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.bellero.filero.datasource.FileroRecord;

import org.junit.jupiter.api.Test;

class CacheTest extends StandInTestBase {

  Object title(FileroRecord record) {
    return attribute(record, "title").getValue();
  }

  @Test
  void recordCacheKeepsServerState() {
    long id = create("Document", "Archive.Folder.Document", null, "title", "saved");

    FileroRecord first = connection.getRecord(id);
    attribute(first, "title").setValue("edited");
    // A fresh fetch still reads "saved" because the cache handed out a copy.
    assertEquals("saved", title(connection.getRecord(id)));

    connection.setRecord(first, true);
    assertEquals("edited", title(connection.getRecord(id)));

    FileroRecord second = connection.getRecord(id);
    attribute(second, "title").setValue("dropped");
    connection.refreshRecord(second);
    assertEquals("edited", title(second));
    assertFalse(second.isChanged());
  }
}
