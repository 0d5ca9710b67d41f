package de.bellero.filero.datasource.ws.jaxws;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Read-only data source over a byte array; each reader gets a stream from the start.
 */
class ByteArrayDataSource extends InputStreamDataSource
{

  private final byte[] bytes;

  ByteArrayDataSource(final byte[] bytes)
  {
    super(null);
    this.bytes = bytes;
  }

  @Override
  public InputStream getInputStream()
  {
    return new ByteArrayInputStream(this.bytes);
  }

}
