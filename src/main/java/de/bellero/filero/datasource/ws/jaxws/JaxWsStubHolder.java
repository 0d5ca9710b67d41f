package de.bellero.filero.datasource.ws.jaxws;

import com.filero4.jaxws.FileroApi;
import com.filero4.jaxws.FileroService;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.soap.MTOMFeature;

/**
 * Holds one port of the web service, bound to the endpoint address. Used by one connection at a
 * time.
 */
class JaxWsStubHolder
{

  // the service reads the WSDL once; the ports are made from it
  private static final FileroService SERVICE = new FileroService();

  private final FileroApi api;

  JaxWsStubHolder(final String endpointAddress)
  {
    this.api = SERVICE.getFileroApiPort(new MTOMFeature());
    ((BindingProvider) this.api).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, endpointAddress);
  }

  FileroApi getApi()
  {
    return this.api;
  }

}
