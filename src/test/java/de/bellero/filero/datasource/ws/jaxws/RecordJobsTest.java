/*
 * Exercises reading and writing records through a connection: creating with typed values, loading
 * single records and batches, descriptors, child ids, FileroRecordData batches, refreshing stale
 * copies and deletion. Most records come from the inherited create helper, which saves them at
 * once. values reads the named attributes in order, so several typed values can be compared in one
 * assertion.
 */
package de.bellero.filero.datasource.ws.jaxws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.filero.datasource.FileroRecord;
import de.bellero.filero.datasource.FileroRecordData;
import de.bellero.filero.datasource.FileroRecordDesc;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class RecordJobsTest extends StandInTestBase {

  /**
   * Throws NoSuchElementException, through attribute, if a name is not on the record.
   */
  static List<Object> values(FileroRecord record, String... names) {
    return Arrays.stream(names).map(n -> attribute(record, n).getValue()).collect(Collectors.toList());
  }

  @Test
  void createRecord() {
    FileroRecord record = connection.newRecord("Document", "Archive.Folder.Document");
    Instant received = Instant.parse("2024-05-01T10:15:30Z");
    attribute(record, "title").setValue("Created");
    attribute(record, "approved").setValue(true);
    attribute(record, "amount").setValue(12.5);
    attribute(record, "documentDate").setValue(LocalDate.of(2024, 4, 30));
    attribute(record, "reminder").setValue(LocalTime.of(7, 45));
    attribute(record, "receivedAt").setValue(received);
    // setRecord returns the new id and writes it back into the record, as the next assertions
    // check.
    long id = connection.setRecord(record, true);

    assertEquals(id, record.getId());
    assertFalse(record.isNew() || record.isChanged());
    FileroRecord stored = connection.getRecord(id);
    // The identifier is the class name, a hyphen and the id, e.g. "Document-17" for id 17.
    assertEquals(Arrays.asList(3L, "Archive.Folder.Document", "Document-" + id),
        Arrays.asList(stored.getArchiveNodeId(), stored.getArchiveNodePath(), stored.getIdentifier()));
    assertEquals(Arrays.asList("Created", true, 12.5, LocalDate.of(2024, 4, 30), LocalTime.of(7, 45), received),
        values(stored, "title", "approved", "amount", "documentDate", "reminder", "receivedAt"));
  }

  @Test
  void readRecords() {
    long a = create("Document", "Archive.Folder.Document", null, "title", "Read A");
    long b = create("Note", "Archive.Folder.Note", null, "text", "Read B");

    FileroRecord first = connection.getRecord(a);
    // Values the create helper did not set come back as class defaults. Arrays.asList is used
    // because amount is null and List.of rejects null elements.
    assertEquals(Arrays.asList(1L, false, 2L, null, LocalDate.now(), LocalTime.of(9, 0), "https://example.org/", "Document-" + a),
        values(first, "pages", "approved", "priority", "amount", "documentDate", "reminder", "link", "docNo"));
    assertEquals("admin", first.getCreatedBy());
    // A missing id gives null here, while deleteRecord on such an id throws RECORD_NOT_FOUND.
    assertNull(connection.getRecord(999999));

    // getRecords keeps the order and size of the requested ids and puts null where a record is
    // missing.
    List<FileroRecord> records = connection.getRecords(List.of(b, 999999L, a));
    assertEquals("Read B", attribute(records.get(0), "text").getValue());
    assertNull(records.get(1));
    assertEquals("Read A", attribute(records.get(2), "title").getValue());
  }

  @Test
  void recordDescriptors() {
    long folder = create("Folder", "Archive.Folder", null, "name", "Described");
    // The path "0" is given for a child of the folder, and the stored node turns out to be
    // Archive.Folder.Document, as the descriptor shows.
    long doc = create("Document", "0", folder, "title", "Described child");

    FileroRecordDesc desc = connection.getRecordDescriptor(doc);
    assertEquals(Arrays.asList(doc, folder, "Document", "Document-" + doc, 3L, "Archive.Folder.Document"),
        Arrays.asList(desc.getId(), desc.getParentId(), desc.getFileroClassName(), desc.getIdentifier(),
            desc.getArchiveNodeId(), desc.getArchiveNodePath()));
    assertNull(connection.getRecordDescriptor(999999));

    // Unlike getRecords, the descriptor batch leaves out missing ids, so two items remain.
    List<FileroRecordDesc> descs = connection.getRecordDescriptors(List.of(folder, 999999L, doc));
    assertEquals(List.of(folder, doc), descs.stream().map(FileroRecordDesc::getId).collect(Collectors.toList()));
    // A top-level record has a null parent id, not zero.
    assertNull(descs.get(0).getParentId());
    assertEquals("Archive.Folder", descs.get(0).getArchiveNodePath());
  }

  @Test
  void childRecordIds() {
    long folder = create("Folder", "Archive.Folder", null, "name", "Parent");
    long doc = create("Document", "0", folder, "title", "Child document");
    long note = create("Note", "0", folder, "text", "Child note");

    // A null class filter returns all children. Their order is not checked, so the ids are
    // compared as sets.
    assertEquals(Set.of(doc, note), Set.copyOf(connection.getChildRecordIds(folder, null)));
    assertEquals(List.of(note), connection.getChildRecordIds(folder, "Note"));
  }

  @Test
  void recordData() {
    FileroRecordData folder = new FileroRecordData("Folder");
    folder.setArchiveNodePath("Archive.Folder");
    folder.setValue("name", "Data");
    folder.setValue("tags", List.of("red", "blue"));
    FileroRecordData note = new FileroRecordData("Note");
    // The parent id is taken from the folder before either object is saved. After the batch save,
    // the note's stored parent must equal the folder's id.
    note.setParentId(folder.getId());
    note.setValue("text", "Data note");
    connection.setRecordDatas(List.of(folder, note));

    assertEquals(List.of("Data", List.of("red", "blue")), values(connection.getRecord(folder.getId()), "name", "tags"));
    FileroRecord storedNote = connection.getRecord(note.getId());
    assertEquals(folder.getId(), storedNote.getParentId());
    // The note gets no path of its own, and it is stored under the parent's node plus its class
    // name.
    assertEquals("Archive.Folder.Note", storedNote.getArchiveNodePath());

    folder.setValue("name", "Data renamed");
    // Saving an already stored data object updates it and returns the same id.
    assertEquals(folder.getId(), connection.setRecordData(folder));
    assertEquals("Data renamed", attribute(connection.getRecord(folder.getId()), "name").getValue());
  }

  @Test
  void refreshRecords() {
    long a = create("Note", "Archive.Folder.Note", null, "text", "old A");
    long b = create("Note", "Archive.Folder.Note", null, "text", "old B");
    FileroRecord staleA = connection.getRecord(a);
    FileroRecord staleB = connection.getRecord(b);
    assertEquals(List.of("old A", "old B"), List.of(attribute(staleA, "text").getValue(), attribute(staleB, "text").getValue()));
    // Each fresh copy is saved once, so both records reach version 2 while the stale copies still
    // hold version-1 data.
    for (long id : new long[] {a, b}) {
      FileroRecord fresh = connection.getRecord(id);
      attribute(fresh, "text").setValue("new " + id);
      connection.setRecord(fresh, true);
    }

    // Both refresh calls update the given objects in place. The loop below reads the new text and
    // version from those same objects.
    connection.refreshRecord(staleA);
    connection.refreshRecords(List.of(staleB));
    for (FileroRecord stale : List.of(staleA, staleB)) {
      assertEquals("new " + stale.getId(), attribute(stale, "text").getValue());
      assertEquals(2L, stale.getVersion());
    }
  }

  @Test
  void deleteRecord() {
    long note = create("Note", "Archive.Folder.Note", null, "text", "Doomed");
    assertFalse(connection.getRecord(note).isDeleted());

    connection.deleteRecord(note);
    assertTrue(connection.getRecord(note).isDeleted());
  }
}
