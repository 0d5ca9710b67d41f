/*
 * Checks system information, the catalog's classes and archive node tree, and the lookups between
 * archive node ids and dotted paths, against the fixed data the test base class sets up.
 */
package de.bellero.filero.datasource.ws.jaxws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.bellero.filero.datasource.FileroArchiveNode;
import de.bellero.filero.datasource.FileroCatalog;
import de.bellero.filero.datasource.FileroNotFoundException;
import de.bellero.filero.datasource.FileroSystemInformation;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CatalogJobsTest extends StandInTestBase {

  @Test
  void systemInformation() {
    FileroSystemInformation info = connection.getSystemInformation();
    assertEquals(4L, info.getMajor());
    assertEquals("stand-in", info.getBuild());
  }

  @Test
  void catalog() {
    FileroCatalog catalog = connection.getCatalog();
    assertEquals(Set.of("Folder", "Document", "Note"), catalog.getClasses().keySet());
    assertEquals(Set.of(1L, 2L, 3L, 4L, 5L, 6L, 7L), catalog.getArchiveNodes().keySet());
    FileroArchiveNode folders = catalog.getArchiveNodes().get(2L);
    // Child ids keep the order the server gives, which is not numeric: 5 comes before 3 and 4.
    assertEquals(List.of(5L, 3L, 4L), folders.getChildNodeIds());
    assertEquals("Ordner", folders.getCaption(Locale.GERMAN));
    // getCaptions is keyed by language tag strings, while getCaption takes a Locale.
    assertEquals(Map.of("en", "Folders", "de", "Ordner"), folders.getCaptions());
    assertEquals("Archive.Folder.Folder.Note", catalog.getArchiveNodes().get(7L).getArchiveNodePath());
    // The root node has no parent, so getParentId is null.
    assertNull(catalog.getArchiveNodes().get(1L).getParentId());
    // A second call returns the same catalog instance, so the catalog is kept rather than rebuilt
    // on each call.
    assertSame(catalog, connection.getCatalog());
  }

  @Test
  void archiveNodes() {
    assertEquals(6L, connection.getArchiveNodeId("Archive.Folder.Folder.Document"));
    assertEquals("Archive.Folder.Folder.Document", connection.getArchiveNodePath(6L));
    assertEquals("Archive.Folder.Note", connection.getArchiveNodePath(4L));
    assertEquals(4L, connection.getArchiveNodeId("Archive.Folder.Note"));
    // An unknown path raises FileroNotFoundException rather than returning null.
    assertThrows(FileroNotFoundException.class, () -> connection.getArchiveNodeId("Archive.Nowhere"));
  }
}
