/*
 * Immutable description of a stream attribute's stored file: record, attribute, file name, size,
 * MIME type and MD5 hash.
 */
package de.bellero.filero.datasource;

public class FileroStreamMetadata {

  private final long recordId;
  private final String attributeName;
  private final String fileName;
  /**
   * Boxed, unlike recordId, so the size may be null.
   */
  private final Long fileSize;
  private final String mimeType;
  /**
   * Kept exactly as passed to the constructor; nothing here checks its form.
   */
  private final String md5Hash;

  public FileroStreamMetadata(long recordId, String attributeName, String fileName, Long fileSize,
      String mimeType, String md5Hash) {
    this.recordId = recordId;
    this.attributeName = attributeName;
    this.fileName = fileName;
    this.fileSize = fileSize;
    this.mimeType = mimeType;
    this.md5Hash = md5Hash;
  }

  public long getRecordId() {
    return recordId;
  }

  public String getAttributeName() {
    return attributeName;
  }

  public String getFileName() {
    return fileName;
  }

  public Long getFileSize() {
    return fileSize;
  }

  public String getMimeType() {
    return mimeType;
  }

  public String getMd5Hash() {
    return md5Hash;
  }
}
