/*
 * Declares one session with the server. It covers searches; creating, reading, saving, moving and
 * deleting records; translating archive node paths and ids; reading and writing stream attributes;
 * catalog and class lookups; user and group maintenance; and report runs. New records, users and
 * groups are built with the new methods and then handed to the matching set method. Stream and
 * report results are closable and belong to the caller.
 */
package de.bellero.filero.datasource;

import java.io.InputStream;
import java.io.Reader;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public interface FileroConnection extends AutoCloseable {

  FileroSystemInformation getSystemInformation();

  FileroSearchResult globalSearch(FileroSearchType type, String searchExpression);

  FileroSearchResult exactSearch(FileroSearchType type, String searchExpression,
      Map<String, Object> exactValues);

  /**
   * Nothing here gives the record a server id; pass it to setRecord and use the id that call
   * returns.
   */
  FileroRecord newRecord(String className, String archiveNodePath);

  FileroRecord getRecord(long id);

  List<FileroRecord> getRecords(Collection<Long> ids);

  FileroRecordDesc getRecordDescriptor(long id);

  List<FileroRecordDesc> getRecordDescriptors(Collection<Long> ids);

  List<Long> getChildRecordIds(long parentId, String fileroClassName);

  /**
   * Returns the saved record's id, which the stream methods then take.
   */
  long setRecord(FileroRecord record, boolean changesOnly);

  long setRecords(Collection<FileroRecord> records, boolean changesOnly);

  long setRecordData(FileroRecordData recordData);

  long setRecordDatas(Collection<FileroRecordData> recordDatas);

  void refreshRecord(FileroRecord record);

  void refreshRecords(Collection<FileroRecord> records);

  void moveRecord(long id, Long newParentId, String newArchiveNodePath);

  void deleteRecord(long id);

  Long getArchiveNodeId(String archiveNodePath);

  String getArchiveNodePath(long archiveNodeId);

  /**
   * The returned stream is AutoCloseable; close it, as the example does with try-with-resources.
   */
  FileroBinaryStream openBinaryStream(long recordId, String attributeName);

  void setBinaryStream(long recordId, String attributeName, String fileName, InputStream fileContent);

  FileroTextStream openTextStream(long recordId, String attributeName);

  void setTextStream(long recordId, String attributeName, String fileName, Reader data);

  FileroStreamMetadata getStreamMetadata(long recordId, String attributeName);

  byte[] getStreamPreviewImage(long recordId, String attributeName);

  /**
   * The size limits are boxed and may be passed as null; the two-argument overload takes none.
   */
  byte[] getStreamPreviewImage(long recordId, String attributeName, Integer maxWidth,
      Integer maxHeight);

  long addDocument(long parentRecordId, String fileName, InputStream fileContent, String creator,
      String owner);

  FileroClass getFileroClass(String className);

  FileroCatalog getCatalog();

  List<String> getUserNames();

  List<FileroUser> getUsers(boolean includeInactive);

  FileroUser getUser(String userName);

  FileroUser getUser(long userId);

  FileroUser newUser(String userName);

  long setUser(FileroUser user);

  List<String> getUserGroupNames();

  List<FileroUserGroup> getUserGroups();

  FileroUserGroup getUserGroup(String groupName);

  FileroUserGroup getUserGroup(long groupId);

  FileroUserGroup newUserGroup(String groupName);

  long setUserGroup(FileroUserGroup group);

  List<FileroReportTemplate> getReportTemplates(boolean includeInactive);

  /**
   * The result is a FileroFileStream, closable like the other stream results.
   */
  FileroFileStream runReportTemplate(long reportId, Map<String, String> parameters, Locale locale);

  // no checked exception
  @Override
  void close();
}
