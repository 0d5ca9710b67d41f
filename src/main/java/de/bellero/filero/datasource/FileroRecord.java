package de.bellero.filero.datasource;

import java.time.Instant;
import java.util.List;

public interface FileroRecord {

  long getId();

  // a new record has a temporary id <= 0 until it is saved
  boolean isNew();

  boolean isChanged();

  String getFileroClassName();

  Long getParentId();

  void setParentId(Long parentId);

  long getArchiveNodeId();

  String getArchiveNodePath();

  String getIdentifier();

  long getVersion();

  boolean isDeleted();

  Instant getCreatedOn();

  String getCreatedBy();

  Instant getLastModifiedOn();

  String getLastModifiedBy();

  List<Attribute> getAttributes();

  interface Attribute {

    String getName();

    FileroDataType<?> getType();

    boolean isMultivalued();

    boolean isRequired();

    boolean isChanged();

    /**
     * The value as getType().getJavaType(), a List of it when multivalued; for STREAM attributes
     * the content: byte[] for a binary stream, String for a text stream.
     */
    Object getValue();

    // takes a value as getValue() gives it; marks the attribute and its record changed
    void setValue(Object value);
  }
}
