/*
 * Checks global and exact search over current and all versions, and listing and running report
 * templates. found turns each hit into a "Class-id" string in a set, so result order does not
 * matter.
 */
package de.bellero.filero.datasource.ws.jaxws;

import static de.bellero.filero.datasource.FileroSearchType.ALL_VERSIONS;
import static de.bellero.filero.datasource.FileroSearchType.CURRENT_VERSION;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.filero.datasource.FileroFileStream;
import de.bellero.filero.datasource.FileroReportTemplate;
import de.bellero.filero.datasource.FileroSearchResult;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SearchAndReportJobsTest extends StandInTestBase {

  static Set<String> found(FileroSearchResult result) {
    return result.getItems().stream().map(i -> i.getClassName() + "-" + i.getId()).collect(Collectors.toSet());
  }

  @Test
  void search() {
    String node = "Archive.Folder.Document";
    long a = create("Document", node, null, "title", "Zebra crossing", "pages", 7L);
    long b = create("Document", node, null, "title", "Zebra crossing", "pages", 3L);
    long c = create("Document", node, null, "title", "Zebra crossing", "pages", 7L);
    // c is deleted, so current-version searches must skip it, while ALL_VERSIONS still finds it.
    connection.deleteRecord(c);

    // The query matches "Zebra crossing" despite its mixed case and the partial word "cross".
    assertEquals(Set.of("Document-" + a, "Document-" + b), found(connection.globalSearch(CURRENT_VERSION, "zEBRA cross")));
    assertEquals(Set.of("Document-" + a, "Document-" + b, "Document-" + c),
        found(connection.globalSearch(ALL_VERSIONS, "zEBRA cross")));
    // Both values must match: b has 3 pages and is excluded, while c is found even though it is
    // deleted.
    assertEquals(Set.of("Document-" + a, "Document-" + c), found(connection.exactSearch(ALL_VERSIONS, "Document",
        Map.of("title", "Zebra crossing", "pages", 7L))));
  }

  @Test
  void reports() throws Exception {
    // Passing false lists only one template. Passing true adds a second one after it, and the
    // German names are checked in that order.
    assertEquals(List.of("FolderOverview"),
        connection.getReportTemplates(false).stream().map(FileroReportTemplate::getName).collect(Collectors.toList()));
    List<FileroReportTemplate> all = connection.getReportTemplates(true);
    assertEquals(List.of("Ordnerübersicht", "Alter Export"),
        all.stream().map(t -> t.getName(Locale.GERMAN)).collect(Collectors.toList()));

    // The first template is run with one parameter; the try block closes the returned stream.
    try (FileroFileStream pdf = connection.runReportTemplate(all.get(0).getId(), Map.of("folder", "42"), Locale.GERMAN)) {
      assertEquals("application/pdf", pdf.getMediaType());
      // ISO_8859_1 maps every byte to one character, so the binary PDF decodes without errors. The
      // parentheses appear backslash-escaped, as in PDF literal strings.
      String text = new String(pdf.getInputStream().readAllBytes(), ISO_8859_1);
      assertTrue(text.startsWith("%PDF") && text.contains("Report Ordnerübersicht \\(folder=42\\)"), text);
    }
  }
}
