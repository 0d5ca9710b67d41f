/*
 * Chooses whether a search covers all versions or only the current one.
 */
package de.bellero.filero.datasource;

public enum FileroSearchType {
  ALL_VERSIONS, CURRENT_VERSION
}
