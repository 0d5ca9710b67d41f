/*
 * Immutable catalog snapshot of classes by name and archive nodes by id.
 */
package de.bellero.filero.datasource.impl;

import de.bellero.filero.datasource.FileroArchiveNode;
import de.bellero.filero.datasource.FileroCatalog;
import de.bellero.filero.datasource.FileroClass;

import java.util.Map;

public class FileroCatalogImpl implements FileroCatalog {

  private final Map<String, FileroClass> classes;
  private final Map<Long, FileroArchiveNode> archiveNodes;

  public FileroCatalogImpl(Map<String, FileroClass> classes,
      Map<Long, FileroArchiveNode> archiveNodes) {
    // Map.copyOf throws NullPointerException on null keys or values, ignores later changes to the
    // caller's maps and yields unmodifiable maps with unspecified iteration order.
    this.classes = Map.copyOf(classes);
    this.archiveNodes = Map.copyOf(archiveNodes);
  }

  @Override
  public Map<String, FileroClass> getClasses() {
    return classes;
  }

  @Override
  public Map<Long, FileroArchiveNode> getArchiveNodes() {
    return archiveNodes;
  }
}
