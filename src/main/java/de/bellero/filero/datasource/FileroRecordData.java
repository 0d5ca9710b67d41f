/*
 * Mutable bag of record values, keyed by attribute name, with an optional explicit type per name
 * and placement by parent id, archive node id or path. Ids come from a shared counter until setId
 * stores the real one.
 */
package de.bellero.filero.datasource;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Values of a record to save without its class definition. A new instance has a distinct
 * temporary negative id, which setRecordDatas maps to the real one.
 */
public class FileroRecordData {

  /**
   * Shared by all instances and thread-safe, so ids go -1, -2, -3 across every instance created.
   */
  private static final AtomicLong NEXT_TEMP_ID = new AtomicLong(-1L);

  private final String fileroClassName;
  /**
   * Runs once per instance before the constructor body; the first instance gets -1, the second -2.
   */
  private long id = NEXT_TEMP_ID.getAndDecrement();
  private Long parentId;
  private Long archiveNodeId;
  private String archiveNodePath;
  /**
   * Insertion order is kept, and setting an existing name again keeps its first position.
   */
  private final Map<String, Object> values = new LinkedHashMap<>();
  /**
   * Holds only names given an explicit type.
   */
  private final Map<String, FileroDataType<?>> types = new HashMap<>();

  public FileroRecordData(String fileroClassName) {
    this.fileroClassName = fileroClassName;
  }

  public String getFileroClassName() {
    return fileroClassName;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  /**
   * Zero counts as new too: -3 and 0 give true, 42 gives false.
   */
  public boolean isNew() {
    return id <= 0L;
  }

  public Long getParentId() {
    return parentId;
  }

  public void setParentId(Long parentId) {
    this.parentId = parentId;
  }

  public Long getArchiveNodeId() {
    return archiveNodeId;
  }

  public void setArchiveNodeId(Long archiveNodeId) {
    this.archiveNodeId = archiveNodeId;
  }

  public String getArchiveNodePath() {
    return archiveNodePath;
  }

  public void setArchiveNodePath(String archiveNodePath) {
    this.archiveNodePath = archiveNodePath;
  }

  // without a type the value's format is guessed from its Java class
  public void setValue(String name, Object value) {
    setValue(name, value, null);
  }

  /**
   * A null type removes an earlier one, so a stale type never sticks: after setValue("n", 5L,
   * INTEGER) and then setValue("n", "5"), getType("n") is null.
   */
  public void setValue(String name, Object value, FileroDataType<?> type) {
    values.put(name, value);
    if (type != null) {
      types.put(name, type);
    } else {
      types.remove(name);
    }
  }

  /**
   * Null both for an unset name and for one set to null; getAttributeNames tells them apart.
   */
  public Object getValue(String name) {
    return values.get(name);
  }

  public FileroDataType<?> getType(String name) {
    return types.get(name);
  }

  /**
   * A live read-only view: later setValue calls show through, and it cannot remove names.
   */
  public Set<String> getAttributeNames() {
    return Collections.unmodifiableSet(values.keySet());
  }
}
