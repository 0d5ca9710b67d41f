/*
 * Hands out FileroConnection sessions, which the caller closes after use.
 */
package de.bellero.filero.datasource;

public interface FileroDataSource {

  FileroConnection getConnection();
}
