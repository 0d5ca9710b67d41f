/*
 * Wraps a JAX WS DataHandler as a FILERO binary stream and carries the media type next to the
 * record data held by the base class. The handler's input stream is opened lazily on the first
 * getInputStream call and then cached, so later calls return the same stream object. close
 * releases that stream, or obtains one from the handler and closes it if none was requested. It
 * then invokes the handler's public close method when its class has one, and logs failures as
 * warnings instead of throwing them.
 */
package de.bellero.filero.datasource.ws.jaxws;

import de.bellero.filero.datasource.FileroBinaryStream;
import de.bellero.filero.datasource.FileroException;
import de.bellero.filero.datasource.impl.AbstractFileroStream;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;

/**
 * A FILERO binary stream that is backed by a JAX WS {@link DataHandler}.
 */
public class DataHandlerFileroBinaryStream extends AbstractFileroStream implements FileroBinaryStream {

  private static final Logger LOG = Logger.getLogger(DataHandlerFileroBinaryStream.class.getName());

  private final String mediaType;
  private final DataHandler dataHandler;
  /**
   * Null until getInputStream first succeeds; close checks it to decide whether a stream was ever
   * handed out.
   */
  private InputStream inputStream;

  public DataHandlerFileroBinaryStream(long recordId, String attributeName, String fileName,
      String mediaType, DataHandler dataHandler) {
    super(recordId, attributeName, false, fileName);
    this.mediaType = mediaType;
    this.dataHandler = dataHandler;
  }

  public DataHandlerFileroBinaryStream(String fileName, String mediaType, DataHandler dataHandler) {
    // Uses -1 as the record id and no attribute name, for a stream built only from file name,
    // media type and handler.
    super(-1L, null, false, fileName);
    this.mediaType = mediaType;
    this.dataHandler = dataHandler;
  }

  @Override
  public boolean isEmpty() {
    // True only when both the file name and the handler are null; a stream with a name but no
    // handler counts as non-empty.
    return (getFileName() == null && dataHandler == null);
  }

  @Override
  public String getMediaType() {
    return mediaType;
  }

  @Override
  public InputStream getInputStream() {
    if (inputStream == null) {
      try {
        inputStream = dataHandler.getInputStream();
      } catch (IOException ex) {
        // A failed open leaves inputStream null, so a later call tries the handler again.
        throw new FileroException("InputStream for FILERO binary stream not available.", ex);
      }
    }
    return inputStream;
  }

  @Override
  public void close() {
    // Failures are gathered rather than thrown so that the handler cleanup below still runs when
    // closing the stream fails.
    List<Exception> exceptions = new ArrayList<>();

    // Close stream
    if (inputStream != null) {
      try {
        inputStream.close();
      } catch (IOException ex) {
        exceptions.add(ex);
      }
    } else if (dataHandler != null) {
      try {
        dataHandler.getInputStream().close();
      } catch (IOException ex) {
        exceptions.add(ex);
      }
    }

    // Clean up data handler
    if (dataHandler != null) {
      try {
        // Not every data handler has a "close" method, so it is looked up reflectively.
        // Call the close method to make sure the temp file gets deleted.
        dataHandler.getClass().getMethod("close").invoke(dataHandler);
      } catch (NoSuchMethodException | SecurityException | IllegalAccessException e) {
        // Method does not exist, nothing to close.
      } catch (IllegalArgumentException | InvocationTargetException ex) {
        exceptions.add(ex);
      }
    }

    // Print exceptions
    if (!exceptions.isEmpty()) {
      for (Exception ex : exceptions) {
        LOG.log(Level.WARNING, "Failed to clean up binary stream. You might have to delete files"
            + " in your temp folder manually. ", ex);
      }
    }
  }

}
