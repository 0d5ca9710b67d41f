/*
 * Stream attribute content as bytes, with a media type and an emptiness flag.
 */
package de.bellero.filero.datasource;

import java.io.InputStream;

public interface FileroBinaryStream extends FileroStream {

  boolean isEmpty();

  String getMediaType();

  InputStream getInputStream();
}
