/*
 * Static argument checks, each failing with a message built from the given name. notNull returns
 * its argument so it can be used inline. The others build on it, so a null array or collection
 * fails before any other test.
 */
package de.bellero.filero.datasource.util;

import java.util.Collection;

/**
 * Argument checks that throw IllegalArgumentException naming the argument.
 */
public final class ArgChecks {

  /**
   * Private, so no instances exist.
   */
  private ArgChecks() {
  }

  /**
   * Returns the argument for inline use; a null url named "url" fails with "url must not be null".
   */
  public static <T> T notNull(T arg, String name) {
    if (arg == null) {
      throw new IllegalArgumentException(name + " must not be null");
    }
    return arg;
  }

  // a null array or collection fails as well
  public static void noNulls(Object[] args, String name) {
    // A failing element is reported as, e.g., "ids element must not be null", with no index.
    for (Object arg : notNull(args, name)) {
      notNull(arg, name + " element");
    }
  }

  public static void noNulls(Collection<?> args, String name) {
    for (Object arg : notNull(args, name)) {
      notNull(arg, name + " element");
    }
  }

  /**
   * Null fails first with "must not be null", an empty array then with "must not be empty";
   * elements are not checked.
   */
  public static void notEmpty(Object[] args, String name) {
    if (notNull(args, name).length == 0) {
      throw new IllegalArgumentException(name + " must not be empty");
    }
  }

  public static void notEmpty(Collection<?> args, String name) {
    if (notNull(args, name).isEmpty()) {
      throw new IllegalArgumentException(name + " must not be empty");
    }
  }
}
