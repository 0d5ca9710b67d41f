/*
 * Empty bases for class and attribute implementations; every interface method stays abstract.
 */
package de.bellero.filero.datasource.impl;

import de.bellero.filero.datasource.FileroClass;

public abstract class AbstractFileroClass implements FileroClass {

  public abstract static class AbstractAttribute<T> implements Attribute<T> {
  }
}
