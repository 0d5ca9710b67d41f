/*
 * Exception for denied access, with a status code and never marked possibly temporary.
 */
package de.bellero.filero.datasource;

public class FileroAccessDeniedException extends FileroException {

  public FileroAccessDeniedException(String message, Long statusCode) {
    super(message, statusCode, false);
  }
}
