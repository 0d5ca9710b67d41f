/*
 * Exception for something missing, with a status code; never possibly temporary.
 */
package de.bellero.filero.datasource;

public class FileroNotFoundException extends FileroException {

  public FileroNotFoundException(String message, Long statusCode) {
    super(message, statusCode, false);
  }
}
