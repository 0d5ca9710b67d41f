/*
 * Stream attribute content as text, returned whole by getText.
 */
package de.bellero.filero.datasource;

public interface FileroTextStream extends FileroStream {

  String getText();
}
