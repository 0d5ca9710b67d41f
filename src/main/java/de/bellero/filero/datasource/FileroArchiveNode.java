/*
 * Read-only view of one archive node: id, path, parent and child ids, name and localized captions.
 */
package de.bellero.filero.datasource;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public interface FileroArchiveNode {

  long getId();

  String getArchiveNodePath();

  Long getParentId();

  List<Long> getChildNodeIds();

  String getName();

  String getCaption(Locale... preferredLocales);

  Map<String, String> getCaptions();
}
