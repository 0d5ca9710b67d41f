/*
 * Converts attribute values between Java objects and the one text form the web service carries, in
 * both directions. formatValue lets the data type decide how a number is written and otherwise
 * falls back to formatValueGuessed, which goes by the value's own class. parseValue rebuilds the
 * value from the data type alone. Multivalued attributes go out through join and come back through
 * parseValues, both using MULTIVALUE_SEPARATOR, so a list of values becomes one string and back.
 */
package de.bellero.filero.datasource.ws;

import de.bellero.filero.datasource.FileroDataType;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * The plain text forms of attribute values, the same for writing and reading: BOOLEAN "true" or
 * "false"; INTEGER, PRINCIPAL and REFERENCE decimal digits; FLOAT a decimal point, no exponent;
 * DATE "2024-01-31", TIME "13:45:00", TIMESTAMP "2024-01-31T12:45:00Z" (ISO, UTC); STRING, URL and
 * ID_GENERATOR as is.
 */
public final class DataTypeConversion
{

  /**
   * Joins the values of a multivalued attribute; the values themselves must not contain it.
   */
  public static final String MULTIVALUE_SEPARATOR = "|";

  /**
   * Holds only static methods, so it is never instantiated.
   */
  private DataTypeConversion()
  {
  }

  public static String formatValue(final Object value, final FileroDataType<?> type)
  {
    if (value instanceof Collection) {
      // Each element is formatted with the same type, so the dates [2024-01-31, 2024-02-01] become
      // "2024-01-31|2024-02-01".
      return join((Collection<?>) value, v -> formatValue(v, type));
    }
    if (value instanceof Number) {
      if (type == FileroDataType.FLOAT) {
        return formatDecimal(((Number) value).doubleValue());
      }
      if (type == FileroDataType.INTEGER || type == FileroDataType.PRINCIPAL || type == FileroDataType.REFERENCE) {
        // longValue cuts off any fraction, so 2.7 under INTEGER gives "2". A Number under any
        // other type falls through to the guessed form below.
        return Long.toString(((Number) value).longValue());
      }
    }
    return formatValueGuessed(value);
  }

  public static String formatValueGuessed(final Object value)
  {
    if (value == null) {
      return null;
    }
    if (value instanceof Collection) {
      return join((Collection<?>) value, DataTypeConversion::formatValueGuessed);
    }
    if (value instanceof Double || value instanceof Float || value instanceof BigDecimal) {
      return formatDecimal(((Number) value).doubleValue());
    }
    if (value instanceof LocalTime) {
      // LocalTime.toString would drop zero seconds, but ISO_LOCAL_TIME keeps them, so 13:45
      // becomes "13:45:00" as the class comment requires.
      return DateTimeFormatter.ISO_LOCAL_TIME.format((LocalTime) value);
    }
    if (value instanceof Date) {
      return ((Date) value).toInstant().toString();
    }
    // Boolean, integral numbers, LocalDate, Instant and text: toString is the text form
    return value.toString();
  }

  public static Object parseValue(final String text, final FileroDataType<?> type)
  {
    if (text == null) {
      return null;
    }
    // Text types return before the empty check, so "" stays an empty string here, while every
    // later type turns "" into null.
    if (type == FileroDataType.STRING || type == FileroDataType.URL || type == FileroDataType.ID_GENERATOR) {
      return text;
    }
    if (text.isEmpty()) {
      return null;
    }
    if (type == FileroDataType.BOOLEAN) {
      // Boolean.valueOf gives false for any text but "true" in any case, so this branch never
      // throws.
      return Boolean.valueOf(text);
    }
    if (type == FileroDataType.INTEGER || type == FileroDataType.PRINCIPAL || type == FileroDataType.REFERENCE) {
      return Long.valueOf(text);
    }
    if (type == FileroDataType.FLOAT) {
      return Double.valueOf(text);
    }
    if (type == FileroDataType.DATE) {
      return LocalDate.parse(text);
    }
    if (type == FileroDataType.TIME) {
      return LocalTime.parse(text);
    }
    if (type == FileroDataType.TIMESTAMP) {
      return Instant.parse(text);
    }
    throw new IllegalArgumentException("No text form for type " + type);
  }

  public static List<Object> parseValues(final String text, final FileroDataType<?> type)
  {
    final List<Object> values = new ArrayList<>();
    if (text != null && !text.isEmpty()) {
      // The limit -1 keeps trailing empty parts: "a||c|" splits into a, empty, c, empty.
      for (final String part : text.split(Pattern.quote(MULTIVALUE_SEPARATOR), -1)) {
        values.add(parseValue(part, type));
      }
    }
    return values;
  }

  private static String formatDecimal(final double value)
  {
    // BigDecimal.valueOf goes through Double.toString, and toPlainString drops the exponent: 1e20
    // gives "100000000000000000000", while 2.0 stays "2.0".
    return BigDecimal.valueOf(value).toPlainString();
  }

  private static String join(final Collection<?> values, final Function<Object, String> format)
  {
    return values.stream().map(format).collect(Collectors.joining(MULTIVALUE_SEPARATOR));
  }

}
