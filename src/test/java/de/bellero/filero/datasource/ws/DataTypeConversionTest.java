/*
 * Checks that DataTypeConversion formats and parses each data type to the same text both ways,
 * along with widening of number classes, the empty-text rules and the multivalue separator.
 */
package de.bellero.filero.datasource.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.bellero.filero.datasource.FileroDataType;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class DataTypeConversionTest {

  /**
   * Both directions are asserted, so the parsed value must equal the input: 1.5 as a Double and
   * -42 as a Long, the classes parseValue returns.
   */
  static void roundTrip(FileroDataType<?> type, Object value, String text) {
    assertEquals(text, DataTypeConversion.formatValue(value, type), type.getName());
    assertEquals(value, DataTypeConversion.parseValue(text, type), type.getName());
  }

  @Test
  void singleValues() {
    roundTrip(FileroDataType.BOOLEAN, true, "true");
    roundTrip(FileroDataType.INTEGER, -42L, "-42");
    roundTrip(FileroDataType.FLOAT, 1.5, "1.5");
    // A large double is written without an exponent.
    roundTrip(FileroDataType.FLOAT, 1e20, "100000000000000000000");
    roundTrip(FileroDataType.STRING, "a b", "a b");
    roundTrip(FileroDataType.DATE, LocalDate.of(2024, 1, 31), "2024-01-31");
    roundTrip(FileroDataType.TIME, LocalTime.of(13, 45), "13:45:00");
    roundTrip(FileroDataType.TIMESTAMP, Instant.parse("2024-01-31T12:45:00Z"), "2024-01-31T12:45:00Z");
    roundTrip(FileroDataType.URL, "https://example.org/", "https://example.org/");
    roundTrip(FileroDataType.REFERENCE, 1001L, "1001");
    roundTrip(FileroDataType.PRINCIPAL, 12L, "12");
    roundTrip(FileroDataType.ID_GENERATOR, "Folder-1000", "Folder-1000");
    roundTrip(FileroDataType.STRING, null, null);
    // Integer and long inputs are widened to the type's form: 7 formats through longValue, and 2L
    // under FLOAT gives "2.0".
    assertEquals("7", DataTypeConversion.formatValue(7, FileroDataType.INTEGER));
    assertEquals("2.0", DataTypeConversion.formatValue(2L, FileroDataType.FLOAT));
    // Empty text stays empty for STRING but parses to null for DATE, and STREAM has no text form
    // at all.
    assertEquals("", DataTypeConversion.parseValue("", FileroDataType.STRING));
    assertNull(DataTypeConversion.parseValue("", FileroDataType.DATE));
    assertThrows(IllegalArgumentException.class, () -> DataTypeConversion.parseValue("x", FileroDataType.STREAM));
  }

  @Test
  void multipleValues() {
    List<Object> dates = List.of(LocalDate.of(2024, 1, 31), LocalDate.of(2024, 2, 1));
    assertEquals("2024-01-31|2024-02-01", DataTypeConversion.formatValue(dates, FileroDataType.DATE));
    assertEquals(dates, DataTypeConversion.parseValues("2024-01-31|2024-02-01", FileroDataType.DATE));
    // Empty strings survive the round trip, the trailing one included, because the split keeps
    // trailing empty parts.
    List<Object> texts = Arrays.asList("a", "", "c", "");
    assertEquals(texts, DataTypeConversion.parseValues(DataTypeConversion.formatValue(texts, FileroDataType.STRING),
        FileroDataType.STRING));
    assertEquals(List.of(1.5, 2.0), DataTypeConversion.parseValues("1.5|2.0", FileroDataType.FLOAT));
    // Null and empty text both give an empty list, not a list holding one null.
    assertEquals(List.of(), DataTypeConversion.parseValues(null, FileroDataType.INTEGER));
    assertEquals(List.of(), DataTypeConversion.parseValues("", FileroDataType.INTEGER));
  }
}
