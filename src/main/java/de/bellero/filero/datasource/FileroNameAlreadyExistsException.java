/*
 * Exception for a name already taken, with a status code and never possibly temporary.
 */
package de.bellero.filero.datasource;

public class FileroNameAlreadyExistsException extends FileroException {

  public FileroNameAlreadyExistsException(String message, Long statusCode) {
    super(message, statusCode, false);
  }
}
