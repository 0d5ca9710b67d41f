/*
 * Adapts an input stream to the activation DataSource interface so stream content can be attached
 * to a web service call; ByteArrayDataSource builds on it for byte arrays.
 */
package de.bellero.filero.datasource.ws.jaxws;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * Read-only data source over a stream that is read once; no stream gives empty content.
 */
class InputStreamDataSource implements DataSource
{

  private final InputStream stream;

  InputStreamDataSource(final InputStream stream)
  {
    this.stream = stream;
  }

  @Override
  public InputStream getInputStream()
  {
    // A null stream yields a fresh empty stream on each call.
    return this.stream != null ? this.stream : new ByteArrayInputStream(new byte[0]);
  }

  @Override
  public OutputStream getOutputStream()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getContentType()
  {
    return "application/octet-stream";
  }

  @Override
  public String getName()
  {
    return null;
  }

}
