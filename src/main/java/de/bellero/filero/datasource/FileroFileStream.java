/*
 * Closable file result with a name, a media type and a content stream.
 */
package de.bellero.filero.datasource;

import java.io.InputStream;

public interface FileroFileStream extends AutoCloseable {

  String getFileName();

  String getMediaType();

  InputStream getInputStream();

  @Override
  void close();
}
