/*
 * Verifies that class definitions read from the server are cached across connections and mapped
 * into typed attribute objects with captions, layout settings, defaults and limits.
 * classesAreCached checks identity: a second connection of the same data source and the catalog
 * must hand back the very same FileroClass instances. definitionsAreMapped walks the Folder,
 * Document and Note classes. For each attribute it asserts the concrete attribute subtype and its
 * typed settings, and it checks how caption and screen-info lookups fall back across locales.
 */
package de.bellero.filero.datasource.ws.jaxws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.filero.datasource.FileroClass;
import de.bellero.filero.datasource.FileroClass.LabelPosition;
import de.bellero.filero.datasource.FileroConnection;
import de.bellero.filero.datasource.FileroDataType;
import de.bellero.filero.datasource.FileroNotFoundException;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ClassDefinitionTest extends StandInTestBase {

  /**
   * Used as the first and second choice in lookups that try locales in order.
   */
  static final Locale FR = Locale.FRENCH;
  static final Locale DE = Locale.GERMAN;

  @Test
  void classesAreCached() {
    FileroClass document = connection.getFileroClass("Document");
    try (FileroConnection other = dataSource.getConnection()) {
      // assertSame, not assertEquals: the class must come from a cache shared by connections of
      // this data source, not be loaded again.
      assertSame(document, other.getFileroClass("Document"));
    }
    // Unlike getAttribute, an unknown class name throws instead of returning null.
    assertThrows(FileroNotFoundException.class, () -> connection.getFileroClass("Nothing"));
    // Every catalog entry must be the identical object that getFileroClass returns for its name.
    connection.getCatalog().getClasses().forEach((name, c) -> assertSame(c, connection.getFileroClass(name)));
  }

  @Test
  void definitionsAreMapped() {
    FileroClass folder = connection.getFileroClass("Folder");
    FileroClass doc = connection.getFileroClass("Document");
    // No caption exists for de-AT, so the lookup falls back from the country variant to the plain
    // "de" caption.
    assertEquals("Dokument", doc.getCaption(new Locale("de", "AT")));
    assertEquals(Map.of("en", "Document", "de", "Dokument"), doc.getCaptions());
    assertEquals("A file with its properties", doc.getDescription());
    assertEquals(Instant.parse("2024-01-15T10:00:00Z"), doc.getCreationDate());
    assertEquals(Instant.parse("2024-03-02T08:15:00Z"), doc.getLastCompileDate());
    // The count guards against attributes being dropped or duplicated during mapping.
    assertEquals(13, doc.getAttributes().size());
    // An unknown attribute name yields null rather than an exception.
    assertNull(doc.getAttribute("folderName"));

    var name = assertInstanceOf(FileroClass.SinglevaluedStringAttribute.class, folder.getAttribute("name"));
    assertEquals("Folder", name.getFileroClassName());
    assertTrue(name.isRequired());
    // French has no screen info, so the second locale given, German, supplies the text.
    assertEquals("Der Name des Ordners", name.getScreenInfo(FR, DE));
    assertEquals("The folder's name", name.getScreenInfos().get("en"));
    // The four layout values are compared as one list, so a failure shows all of them together.
    assertEquals(List.of(1, 2, LabelPosition.TOP, "336699"),
        List.of(name.getLayoutPosition(), name.getColSpan(), name.getLabelPosition(), name.getLabelColor()));
    assertNull(name.getBackgroundColor());
    assertEquals("New folder", name.getDefaultValue());
    assertEquals(List.of(1, 80), List.of(name.getMinLength(), name.getMaxLength()));
    assertFalse(name.isMultiline() || name.isMasked() || name.isHtml());

    var folderNo = assertInstanceOf(FileroClass.SinglevaluedIdGeneratorAttribute.class, folder.getAttribute("folderNo"));
    assertTrue(folderNo.isHidden());
    // A hidden attribute without texts gives an empty map, not null.
    assertEquals(Map.of(), folderNo.getScreenInfos());
    assertEquals(FileroDataType.ID_GENERATOR, folderNo.getType());

    var owner = assertInstanceOf(FileroClass.SinglevaluedPrincipalAttribute.class, folder.getAttribute("owner"));
    // With no French caption the lookup ends at the attribute's own name. The Note class below
    // shows the same fallback at class level.
    assertEquals("owner", owner.getCaption(FR));
    assertEquals("Besitzer", owner.getCaption(DE));
    // Screen info has no fallback to the name: when none of the given locales has a text, the
    // result is null.
    assertNull(owner.getScreenInfo(DE));
    assertTrue(owner.getNewRow() && owner.allowUsers() && owner.allowGroups());
    assertFalse(owner.includeInactive() || owner.showsNullValue());
    assertEquals(1L, owner.getDefaultValue());
    assertEquals(FileroClass.PrincipalAttribute.DisplayType.DROPDOWN, owner.getDisplayType());

    var tags = assertInstanceOf(FileroClass.MultivaluedStringAttribute.class, folder.getAttribute("tags"));
    assertEquals(3, tags.getMultivalueLines());
    // A multi-valued attribute without a default yields an empty list, and an unset length limit
    // stays null.
    assertEquals(List.of(), tags.getDefaultValue());
    assertNull(tags.getMinLength());

    var notes = assertInstanceOf(FileroClass.SinglevaluedStreamAttribute.class, folder.getAttribute("notes"));
    assertTrue(notes.isTextStream() && notes.showEditButton());
    // 65536 is 64 × 1024.
    assertEquals(65536L, notes.getMaxSize());

    var content = assertInstanceOf(FileroClass.SinglevaluedStreamAttribute.class, doc.getAttribute("content"));
    assertTrue(content.isBinaryStream() && content.showDeleteButton() && content.displayInline());
    assertFalse(content.showEditButton());
    // 10485760 is 10 × 1024 × 1024; the display size values come back as doubles.
    assertEquals(List.of(10485760L, 200.0, 150.5),
        List.of(content.getMaxSize(), content.displayInlineWidth(), content.displayInlineHeight()));

    var approved = assertInstanceOf(FileroClass.SinglevaluedBooleanAttribute.class, doc.getAttribute("approved"));
    // The expected value is compared as a boxed Boolean, so a null default would fail here.
    assertEquals(false, approved.getDefaultValue());

    var pages = assertInstanceOf(FileroClass.SinglevaluedIntegerAttribute.class, doc.getAttribute("pages"));
    // Integer attribute values are mapped to Long, which is why the expected numbers carry the L
    // suffix.
    assertEquals(List.of(1L, 1L, 9999L), List.of(pages.getDefaultValue(), pages.getMinValue(), pages.getMaxValue()));
    assertFalse(pages.isEnum() || pages.arrangeHorizontally());
    // A non-enum attribute returns null for its enum labels, not an empty map.
    assertNull(pages.getEnumValues(DE));

    var priority = assertInstanceOf(FileroClass.SinglevaluedIntegerAttribute.class, doc.getAttribute("priority"));
    assertEquals(FileroDataType.INTEGER, priority.getType());
    assertEquals(List.of(1, 6, 2L), List.of(priority.getSkipCols(), priority.getLayoutPosition(), priority.getDefaultValue()));
    assertNull(priority.getMinValue());
    assertTrue(priority.isEnum() && priority.arrangeHorizontally());
    // The entry set is copied into a list so that the key order 1, 2, 3 is asserted as well as the
    // contents.
    assertEquals(List.of(Map.entry(1L, "Niedrig"), Map.entry(2L, "Normal"), Map.entry(3L, "Hoch")),
        List.copyOf(priority.getEnumValues(DE).entrySet()));
    // This overload takes language code strings. No French labels exist, so the English ones are
    // used.
    assertEquals(List.of("Low", "Normal", "High"), List.copyOf(priority.getEnumValues("fr", "en").values()));

    var amount = assertInstanceOf(FileroClass.SinglevaluedFloatAttribute.class, doc.getAttribute("amount"));
    assertEquals("aa0000", amount.getFontColor());
    assertNull(amount.getDefaultValue());
    // The fraction digits are an int, while the bounds are doubles.
    assertEquals(List.of(2, 0.0, 1000000.0), List.of(amount.getFractionDigits(), amount.getMinValue(), amount.getMaxValue()));

    var pin = assertInstanceOf(FileroClass.SinglevaluedStringAttribute.class, doc.getAttribute("pin"));
    assertEquals(FileroDataType.STRING, pin.getType());
    assertTrue(pin.isMasked());
    // Six settings of a masked string attribute are compared in one list.
    assertEquals(List.of("[0-9]*", 4, 8, 2L, 8L, 1), List.of(pin.getPattern(), pin.getMinLength(), pin.getMaxLength(),
        pin.getSecurityLevel(), pin.getMaskedTextLength(), pin.getLineCount()));

    var date = assertInstanceOf(FileroClass.SinglevaluedDateAttribute.class, doc.getAttribute("documentDate"));
    assertTrue(date.hasCurrentAsDefault());
    // With current-as-default set, the default value is today's date, taken when the value is
    // read.
    assertEquals(List.of(LocalDate.now(), LocalDate.of(1900, 1, 1), LocalDate.of(2099, 12, 31)),
        List.of(date.getDefaultValue(), date.getMinValue(), date.getMaxValue()));

    var time = assertInstanceOf(FileroClass.SinglevaluedTimeAttribute.class, doc.getAttribute("reminder"));
    // Without current-as-default, the fixed default of 9:00 is returned.
    assertFalse(time.hasCurrentAsDefault());
    assertEquals(List.of(LocalTime.of(9, 0), LocalTime.of(6, 0), LocalTime.of(20, 0)),
        List.of(time.getDefaultValue(), time.getMinValue(), time.getMaxValue()));

    var stamp = assertInstanceOf(FileroClass.SinglevaluedTimestampAttribute.class, doc.getAttribute("receivedAt"));
    // Unset default and upper bound are both null, while the lower bound is set.
    assertNull(stamp.getDefaultValue());
    assertNull(stamp.getMaxValue());
    assertEquals(Instant.parse("2000-01-01T00:00:00Z"), stamp.getMinValue());

    var link = assertInstanceOf(FileroClass.SinglevaluedUrlAttribute.class, doc.getAttribute("link"));
    assertEquals(List.of("https://example.org/", "https", 500),
        List.of(link.getDefaultValue(), link.getProtocol(), link.getMaxLength()));

    var ref = assertInstanceOf(FileroClass.SinglevaluedReferenceAttribute.class, doc.getAttribute("folder"));
    assertEquals(FileroDataType.REFERENCE, ref.getType());
    // An empty filter expression comes back as "", not null.
    assertEquals(List.of("Folder", "", FileroClass.ReferenceAttribute.DisplayType.WINDOW),
        List.of(ref.getReferencedClassName(), ref.getFilterExpression(), ref.getDisplayType()));
    assertTrue(ref.showsNullValue());
    assertNull(ref.getDefaultValue());

    FileroClass note = connection.getFileroClass("Note");
    // The Note class has no captions, so getCaption falls back to the class name and getCaptions
    // is empty.
    assertEquals(List.of("Note", Map.of()), List.of(note.getCaption(DE), note.getCaptions()));
    var text = assertInstanceOf(FileroClass.SinglevaluedStringAttribute.class, note.getAttribute("text"));
    assertEquals(Map.of(), text.getCaptions());
    assertTrue(text.isMultiline() && text.isHtml());
    assertEquals(5, text.getLineCount());
  }
}
