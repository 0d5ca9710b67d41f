/*
 * Small identification of a stored record: id, parent, class, identifier and archive node.
 */
package de.bellero.filero.datasource;

public interface FileroRecordDesc {

  long getId();

  // null: no parent
  Long getParentId();

  String getFileroClassName();

  String getIdentifier();

  long getArchiveNodeId();

  String getArchiveNodePath();
}
