/*
 * Offers a JAX WS based connection to FILERO under the id "jaxws" and builds a new
 * JaxWsFileroDataSource for each getDataSource call, passing the URL, credentials and
 * configuration through unchanged.
 */
package de.bellero.filero.datasource.ws.jaxws;

import de.bellero.filero.datasource.FileroCommunicationProvider;
import de.bellero.filero.datasource.FileroDataSource;

import java.util.Map;

/**
 * Creates a {@link FileroDataSource} instance using JAX-WS.
 */
public class JaxWsFileroCommunicationProvider implements FileroCommunicationProvider {

  public static final String ID = "jaxws";

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public FileroDataSource getDataSource(String baseUrl, String username, String password,
      Map<String, Object> configuration) {
    return new JaxWsFileroDataSource(baseUrl, username, password, configuration);
  }

}
