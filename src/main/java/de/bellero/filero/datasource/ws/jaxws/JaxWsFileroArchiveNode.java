/*
 * Presents a JAX WS archive description as a FILERO archive node and reads every value straight
 * from the wrapped description on each call. Captions arrive as a list of language-tag and text
 * pairs. getCaption turns them into a Locale map and picks a translation for the caller's
 * preferred locales, falling back to the node name, while getCaptions returns them keyed by the
 * raw tag. Equality and hash code depend only on the node id, so nodes from different
 * implementations with the same id compare equal.
 */
package de.bellero.filero.datasource.ws.jaxws;

import com.filero4.jaxws.ArchiveDescType;
import com.filero4.jaxws.ArrayOfChildrenDisplayOrderItemLongType;
import com.filero4.jaxws.PairOfCaptionsKeyStringType;

import de.bellero.filero.datasource.FileroArchiveNode;
import de.bellero.filero.datasource.impl.AbstractFileroArchiveNode;
import de.bellero.filero.datasource.impl.FileroI10nUtils;
import de.bellero.filero.datasource.util.ArgChecks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Default implementation of {@link FileroArchiveNode} using the JAX-WS API.
 */
public class JaxWsFileroArchiveNode extends AbstractFileroArchiveNode {

  /**
   * The generated JAX WS client data representation of this archive node.
   */
  private ArchiveDescType wsArchiveDesc;

  /**
   * Creates a {@link FileroArchiveNode} object using a {@link ArchiveDescType archive description}
   * obtained from JAX WS.
   *
   * @param wsArchiveDesc
   *          The generated JAX WS client data representation of this archive node.
   */
  public JaxWsFileroArchiveNode(ArchiveDescType wsArchiveDesc) {
    this.wsArchiveDesc = wsArchiveDesc;
  }

  @Override
  public long getId() {
    return wsArchiveDesc.getArchiveNodeID();
  }

  @Override
  public String getArchiveNodePath() {
    return wsArchiveDesc.getQualifiedArchiveName();
  }

  @Override
  public Long getParentId() {
    long parentId = wsArchiveDesc.getParentID();
    // A parent id of 0 is reported as no parent, so 0 gives null and 42 gives 42.
    return parentId != 0 ? parentId : null;
  }

  @Override
  public List<Long> getChildNodeIds() {
    ArrayOfChildrenDisplayOrderItemLongType childrenDisplayOrder =
        wsArchiveDesc.getChildrenDisplayOrder();
    if (childrenDisplayOrder == null) {
      // Returns a fresh list, empty when the description has no display order, so callers may
      // change it without touching the description.
      return new ArrayList<>(0);
    }
    return new ArrayList<>(childrenDisplayOrder.getChildrenDisplayOrderItem());
  }

  @Override
  public String getName() {
    return wsArchiveDesc.getName();
  }

  @Override
  public String getCaption(Locale... preferredLocales) {
    // The caller must pass at least one locale, and none may be null.
    ArgChecks.noNulls(preferredLocales, "preferredLocales");
    ArgChecks.notEmpty(preferredLocales, "preferredLocales");

    String caption = null;
    if (wsArchiveDesc.getCaptions() != null) {
      Map<Locale, String> captions = new HashMap<>();
      List<PairOfCaptionsKeyStringType> captionPairs =
          wsArchiveDesc.getCaptions().getCaptionsItem();
      for (PairOfCaptionsKeyStringType pair : captionPairs) {
        if (pair == null)
          continue;

        // Tags are parsed into Locale keys, so "de-DE" becomes German (Germany); a later pair with
        // the same tag overwrites an earlier one.
        Locale locale = Locale.forLanguageTag(pair.getCaptionsKey());
        captions.put(locale, pair.getValue());
      }
      caption = FileroI10nUtils.getTranslation(captions, preferredLocales);
    }
    if (caption == null) {
      // Used both when the description has no captions and when no translation matched the
      // preferred locales.
      caption = getName();
    }
    return caption;
  }

  @Override
  public Map<String, String> getCaptions() {
    if (wsArchiveDesc.getCaptions() == null) {
      return new HashMap<>(0);
    }
    List<PairOfCaptionsKeyStringType> captionItems = wsArchiveDesc.getCaptions().getCaptionsItem();
    // Keys stay as the raw tag strings, unlike getCaption, which parses them into Locale objects.
    Map<String, String> result = new HashMap<>(captionItems.size());
    for (PairOfCaptionsKeyStringType pair : captionItems) {
      result.put(pair.getCaptionsKey(), pair.getValue());
    }
    return result;
  }

  @Override
  public int hashCode() {
    return Long.valueOf(getId()).hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this)
      return true;
    if (!(obj instanceof FileroArchiveNode))
      return false;
    FileroArchiveNode other = (FileroArchiveNode) obj;
    // Compares only ids, which matches hashCode, since that hashes the id as a Long.
    return getId() == other.getId();
  }
}
