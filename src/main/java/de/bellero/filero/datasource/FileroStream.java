package de.bellero.filero.datasource;

public interface FileroStream extends AutoCloseable {

  long getRecordId();

  String getAttributeName();

  String getFileName();

  boolean isTextStream();

  // releases the content; no checked exception
  @Override
  void close();
}
