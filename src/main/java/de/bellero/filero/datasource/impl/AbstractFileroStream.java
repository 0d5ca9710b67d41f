/*
 * Base stream holding the four fixed properties every stream reports and implementing their
 * getters. Subclasses supply close and the content access. The fields are final, so the properties
 * stay readable after close.
 */
package de.bellero.filero.datasource.impl;

import de.bellero.filero.datasource.FileroStream;

public abstract class AbstractFileroStream implements FileroStream {

  private final long recordId;
  private final String attributeName;
  private final boolean textStream;
  private final String fileName;

  /**
   * The subclass states whether it is a text stream; InMemoryFileroTextStream passes true.
   */
  protected AbstractFileroStream(long recordId, String attributeName, boolean textStream,
      String fileName) {
    this.recordId = recordId;
    this.attributeName = attributeName;
    this.textStream = textStream;
    this.fileName = fileName;
  }

  @Override
  public long getRecordId() {
    return recordId;
  }

  @Override
  public String getAttributeName() {
    return attributeName;
  }

  @Override
  public String getFileName() {
    return fileName;
  }

  @Override
  public boolean isTextStream() {
    return textStream;
  }
}
