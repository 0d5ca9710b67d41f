/*
 * Adapts a DataHandler to a FILERO file stream with a fixed file name and media type; all three
 * must be non-null at construction. getInputStream opens the handler's stream once, caches it and
 * wraps an IOException in FileroException. close shuts that stream, or one freshly obtained from
 * the handler if none was requested. It then calls the handler's public close method when its
 * class declares one, and logs each failure as a separate warning without rethrowing any.
 */
package de.bellero.filero.datasource.ws.jaxws;

import de.bellero.filero.datasource.FileroException;
import de.bellero.filero.datasource.FileroFileStream;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;

/**
 * A FILERO file stream that is backed by a {@link DataHandler}.
 */
public class DataHandlerFileroFileStream implements FileroFileStream {

  private static final Logger LOG = Logger.getLogger(DataHandlerFileroFileStream.class.getName());

  private final String fileName;
  private final String mediaType;
  private final DataHandler dataHandler;
  /**
   * Filled lazily by getInputStream and stays null until the first call succeeds.
   */
  private InputStream inputStream;

  public DataHandlerFileroFileStream(String fileName, String mediaType, DataHandler dataHandler) {
    this.fileName = Objects.requireNonNull(fileName, "fileName must not be null");
    this.mediaType = Objects.requireNonNull(mediaType, "mediaType must not be null");
    this.dataHandler = Objects.requireNonNull(dataHandler, "dataHandler must not be null");
  }

  @Override
  public String getFileName() {
    return fileName;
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
        throw new FileroException("InputStream for file stream not available.", ex);
      }
    }
    return inputStream;
  }

  @Override
  public void close() {
    // Collecting failures lets the reflective handler cleanup run even if closing the stream
    // throws.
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
      // A missing or inaccessible close method is ignored, while an exception thrown inside close
      // arrives wrapped in InvocationTargetException and is logged.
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
        LOG.log(Level.WARNING, "Failed to clean up file stream. You might have to delete files"
            + " in your temp folder manually. ", ex);
      }
    }
  }

}
