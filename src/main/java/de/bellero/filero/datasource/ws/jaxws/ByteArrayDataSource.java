package de.bellero.filero.datasource.ws.jaxws;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * Read-only data source over a byte array.
 */
class ByteArrayDataSource implements DataSource
{

  private final byte[] bytes;

  ByteArrayDataSource(final byte[] bytes)
  {
    this.bytes = bytes;
  }

  @Override
  public InputStream getInputStream()
  {
    return new ByteArrayInputStream(this.bytes);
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
