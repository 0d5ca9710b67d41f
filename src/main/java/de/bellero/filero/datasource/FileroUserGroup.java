/*
 * Editable group: name and description have setters; members are listed by name and by id.
 */
package de.bellero.filero.datasource;

import java.util.List;

public interface FileroUserGroup {

  long getId();

  boolean isNew();

  String getName();

  void setName(String name);

  String getDescription();

  void setDescription(String description);

  List<String> getMembers();

  List<Long> getMemberIds();
}
