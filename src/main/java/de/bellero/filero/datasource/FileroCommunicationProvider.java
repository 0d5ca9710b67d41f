/*
 * Pluggable transport, chosen by id, that builds a data source from a base URL, credentials and
 * provider options.
 */
package de.bellero.filero.datasource;

import java.util.Map;

public interface FileroCommunicationProvider {

  String getId();

  FileroDataSource getDataSource(String baseUrl, String username, String password,
      Map<String, Object> configuration);
}
