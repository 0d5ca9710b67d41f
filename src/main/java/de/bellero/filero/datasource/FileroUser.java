/*
 * Editable user account. Id and the new flag are read-only. Name, password, flags (deleted,
 * disabled, impersonation, field search), personal names, phones, email and location fields each
 * have a getter and setter. Edits take effect on the server through FileroConnection.setUser.
 */
package de.bellero.filero.datasource;

public interface FileroUser {

  long getId();

  boolean isNew();

  String getUserName();

  void setUserName(String userName);

  boolean isDeleted();

  void setDeleted(boolean deleted);

  boolean isDisabled();

  void setDisabled(boolean disabled);

  boolean isImpersonationAllowed();

  void setImpersonationAllowed(boolean impersonationAllowed);

  String getPassword();

  void setPassword(String password);

  String getFirstName();

  void setFirstName(String firstName);

  String getLastName();

  void setLastName(String lastName);

  String getPhoneBusiness();

  void setPhoneBusiness(String phoneBusiness);

  String getPhoneMobile();

  void setPhoneMobile(String phoneMobile);

  String getEmail();

  void setEmail(String email);

  String getOffice();

  void setOffice(String office);

  String getCountry();

  void setCountry(String country);

  String getFloor();

  void setFloor(String floor);

  String getRoom();

  void setRoom(String room);

  boolean isFieldSearchDisabled();

  void setFieldSearchDisabled(boolean disabled);
}
