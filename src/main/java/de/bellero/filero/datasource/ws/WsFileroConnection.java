package de.bellero.filero.datasource.ws;

import de.bellero.filero.datasource.FileroConnection;
import de.bellero.filero.datasource.FileroDataSource;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXB;

/**
 * Base of the connections that reach the server over its web service. Holds the data source and
 * the ticket, and logs the calls.
 */
public abstract class WsFileroConnection implements FileroConnection
{

  /**
   * Field type names of the non-stream definition types that the connection maps.
   */
  public static final List<String> SUPPORTED_NON_STREAM_FIELD_TYPES = Collections.unmodifiableList(Arrays.asList(
      "Boolean", "Integer", "RadioBtn", "Float", "String", "MaskedText", "Date", "Time", "TimeStamp", "Url",
      "Principal", "Reference", "IdGenerator"));

  /**
   * Temporary ids of new records: -1, -2, ...
   */
  protected static final AtomicLong NEXT_TEMP_ID = new AtomicLong(-1L);

  private final FileroDataSource dataSource;

  protected Ticket ticket;

  protected WsFileroConnection(final FileroDataSource dataSource, final Ticket ticket)
  {
    this.dataSource = dataSource;
    this.ticket = ticket;
  }

  protected FileroDataSource getDataSource()
  {
    return this.dataSource;
  }

  // operation, details and the request as XML, all at FINE
  protected void beforeWebServiceCall(final Object request, final WebServiceOperation operation,
                                      final Object... details)
  {
    final Logger logger = getLogger();
    if (logger.isLoggable(Level.FINE)) {
      logger.fine("Calling " + operation + (details.length > 0 ? " " + Arrays.toString(details) : "")
          + ", request:\n" + toXml(request));
    }
  }

  protected void afterWebServiceCall(final Object response, final WebServiceOperation operation)
  {
    final Logger logger = getLogger();
    if (logger.isLoggable(Level.FINE)) {
      logger.fine(operation + (response != null ? " response:\n" + toXml(response) : " gave no response"));
    }
  }

  private Logger getLogger()
  {
    return Logger.getLogger(getDataSource().getClass().getName());
  }

  private static String toXml(final Object element)
  {
    final StringWriter writer = new StringWriter();
    JAXB.marshal(element, writer);
    return writer.toString();
  }

}
