/*
 * Immutable descriptor that stores exactly what its constructor receives and returns it from the
 * getters. It does not override equals or hashCode, so two descriptors of the same record compare
 * unequal; compare getId values instead.
 */
package de.bellero.filero.datasource.impl;

import de.bellero.filero.datasource.FileroRecordDesc;

public class FileroRecordDescImpl implements FileroRecordDesc {

  private final long id;
  /**
   * Boxed so a record without a parent can hold null, unlike the primitive archiveNodeId.
   */
  private final Long parentId;
  private final String fileroClassName;
  private final String identifier;
  private final long archiveNodeId;
  private final String archiveNodePath;

  /**
   * No checks are made: a null class name, identifier or path is stored as given.
   */
  public FileroRecordDescImpl(long id, Long parentId, String fileroClassName, String identifier,
      long archiveNodeId, String archiveNodePath) {
    this.id = id;
    this.parentId = parentId;
    this.fileroClassName = fileroClassName;
    this.identifier = identifier;
    this.archiveNodeId = archiveNodeId;
    this.archiveNodePath = archiveNodePath;
  }

  @Override
  public long getId() {
    return id;
  }

  @Override
  public Long getParentId() {
    return parentId;
  }

  @Override
  public String getFileroClassName() {
    return fileroClassName;
  }

  @Override
  public String getIdentifier() {
    return identifier;
  }

  @Override
  public long getArchiveNodeId() {
    return archiveNodeId;
  }

  @Override
  public String getArchiveNodePath() {
    return archiveNodePath;
  }
}
