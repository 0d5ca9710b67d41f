package de.bellero.filero.datasource;

import java.util.Map;

public interface FileroCatalog {

  // by class name
  Map<String, FileroClass> getClasses();

  // by archive node id
  Map<Long, FileroArchiveNode> getArchiveNodes();
}
