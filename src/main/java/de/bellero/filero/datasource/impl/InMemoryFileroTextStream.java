/*
 * Text stream whose content lives in a String until close drops it.
 */
package de.bellero.filero.datasource.impl;

import de.bellero.filero.datasource.FileroTextStream;

public class InMemoryFileroTextStream extends AbstractFileroStream implements FileroTextStream {

  private String text;

  public InMemoryFileroTextStream(long recordId, String attributeName, String fileName,
      String text) {
    // Passing true makes isTextStream report a text stream.
    super(recordId, attributeName, true, fileName);
    this.text = text;
  }

  // null after close()
  @Override
  public String getText() {
    return text;
  }

  @Override
  public void close() {
    // Only the text is dropped; record id, attribute and file name stay readable, and a second
    // close changes nothing.
    text = null;
  }
}
