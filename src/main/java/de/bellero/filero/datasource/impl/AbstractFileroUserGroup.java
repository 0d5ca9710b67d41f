package de.bellero.filero.datasource.impl;

import de.bellero.filero.datasource.FileroUserGroup;

public abstract class AbstractFileroUserGroup implements FileroUserGroup {

  // the id the server assigned on saving
  protected abstract void setId(long id);
}
