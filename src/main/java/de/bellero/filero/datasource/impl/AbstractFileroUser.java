package de.bellero.filero.datasource.impl;

import de.bellero.filero.datasource.FileroUser;

public abstract class AbstractFileroUser implements FileroUser {

  // the id the server assigned on saving
  protected abstract void setId(long id);
}
