/*
 * Fixed set of data type constants, each pairing a name with the Java class its values use. The
 * private constructor keeps other instances from being made outside the class, so constants can be
 * compared with ==. Several constants share a Java class, so getJavaType alone cannot tell them
 * apart.
 */
package de.bellero.filero.datasource;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;

public final class FileroDataType<T> {

  public static final FileroDataType<Boolean> BOOLEAN = new FileroDataType<>("BOOLEAN", Boolean.class);
  public static final FileroDataType<Long> INTEGER = new FileroDataType<>("INTEGER", Long.class);
  public static final FileroDataType<Double> FLOAT = new FileroDataType<>("FLOAT", Double.class);
  public static final FileroDataType<String> STRING = new FileroDataType<>("STRING", String.class);
  public static final FileroDataType<LocalDate> DATE = new FileroDataType<>("DATE", LocalDate.class);
  public static final FileroDataType<LocalTime> TIME = new FileroDataType<>("TIME", LocalTime.class);
  public static final FileroDataType<Instant> TIMESTAMP = new FileroDataType<>("TIMESTAMP", Instant.class);
  /**
   * Shares String.class with STRING and ID_GENERATOR; compare constants, not Java types.
   */
  public static final FileroDataType<String> URL = new FileroDataType<>("URL", String.class);
  public static final FileroDataType<FileroStream> STREAM = new FileroDataType<>("STREAM", FileroStream.class);
  // record id
  public static final FileroDataType<Long> REFERENCE = new FileroDataType<>("REFERENCE", Long.class);
  // user or group id
  public static final FileroDataType<Long> PRINCIPAL = new FileroDataType<>("PRINCIPAL", Long.class);
  public static final FileroDataType<String> ID_GENERATOR = new FileroDataType<>("ID_GENERATOR", String.class);

  private final String name;
  private final Class<T> javaType;

  /**
   * Only the constants above call this, twelve instances in all.
   */
  private FileroDataType(String name, Class<T> javaType) {
    this.name = name;
    this.javaType = javaType;
  }

  public String getName() {
    return name;
  }

  public Class<T> getJavaType() {
    return javaType;
  }

  /**
   * Returning the name makes concatenation print, say, "INTEGER".
   */
  @Override
  public String toString() {
    return name;
  }
}
