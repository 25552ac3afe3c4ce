package com.pelviza.rci;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Utility class to merge a delta XML structure onto a defaults XML structure.
 */
public class RciMerge {
  /**
   * Take two given settings configuration strings and return a single merged configuration string.
   *
   * @param delta the settings file that represents the difference to be applied between a merge.
   * @param defaults the defaults file in the merge that will act as the underlying structure of the result, or null.
   * @return a string representing the resulting merged XML document.
   * @throws DocumentException if the given XML could not be parsed.
   */
  public static String merge(String delta, String defaults) throws DocumentException {
    Element deltaRoot = DocumentHelper.parseText(delta).getRootElement();
    Element defaultsRoot = defaults == null ? null : DocumentHelper.parseText(defaults).getRootElement();
    return merge(deltaRoot, defaultsRoot).asXML();
  }

  /**
   * Take two given settings configuration XML Elements and return a single merged Element.
   *
   * @param delta the settings file that represents the difference to be applied between a merge.
   * @param defaults the defaults file in the merge that will act as the underlying structure of the result, or null.
   * @return an Element representing the resulting merged XML document.
   */
  public static Element merge(Element delta, Element defaults) {
    // Both trees are normalized before grouping; this mutates the caller's elements.
    normalizeIndexAttribute(delta);
    if (defaults != null) {
      normalizeIndexAttribute(defaults);
    }
    Element merged = mergeElements(delta, defaults);
    
    // Remove all attributes from the merged root element
    for (org.dom4j.Node attribute : merged.selectNodes("@*")) {
      attribute.detach();
    }

    return merged;
  }

  /**
   * Helper function for removing any element that has a warning or error child element, or that is itself a warning
   * or error element. Ancestors left without child elements are removed as well.
   *
   * @param incoming the element tree to remove elements from
   */
  public static void pruneElementsWithWarningOrError(Element incoming) {
    // The XPath starts at the document root, so the whole document is searched even when incoming
    // is a subtree.
    List<org.dom4j.Node> elementsWithErrorOrWarning = incoming.selectNodes("//*[warning or error or name()='warning' or name()='error']");
    for (org.dom4j.Node toPrune : elementsWithErrorOrWarning) {
      Element toPruneParent = toPrune.getParent();
      toPrune.detach();
      // Traverse up the hierarchy of elements to prune until a node with a sibling is found.
      while (toPruneParent != null && toPruneParent.elements().size() == 0) {
        toPrune = toPruneParent;
        toPruneParent = toPrune.getParent();
        toPrune.detach();
      }
    }
  }

  /**
   * Merge the difference XML Element with the given defaults XML Element to produce a fully merged XML Element object.
   * The merge will be performed via the following scenarios:
   *
   * - If only one XML Element is present, the existing XML Element is returned (cloned if it has a parent).
   * - If both XML elements are present and there are no child elements, a copy of the delta Element is used.
   * - If there are child elements, the children are grouped by name and merged group by group as defined in the
   *   mergeGroup function. Delta children without a counterpart in the defaults are copied into the result.
   *
   * @param delta the settings file that represents the difference to be applied between a merge.
   * @param defaults the defaults file in the merge that will act as the underlying value of the result.
   * @return an Element representing the resulting merged XML Element.
   */
  private static Element mergeElements(Element delta, Element defaults) {
    if (defaults == null) {
      // Only clone the element if it has a parent; an element without a parent can be used directly.
      return delta.getParent() == null ? delta : (Element)delta.clone();
    }
    if (delta == null) {
      return defaults.getParent() == null ? defaults : (Element)defaults.clone();
    }

    // If both XML Elements are leaves, return a copy of the delta Element
    if (delta.elements().size() == 0 && defaults.elements().size() == 0) {
      // Delta leaf text and attributes replace the default leaf entirely.
      return (Element)delta.clone();
    }

    // Create mergedElement as copy to not have side effects and already contain the locally defined settings that are
    // not to be replaced with default's values.
    Element mergedElement = createShallowCopy(delta);
    Map<String, Map<RciMerge.SettingAttributeKey, Element>> defaultChildren = groupChildrenByNameAndAttribute(defaults);
    Map<String, Map<RciMerge.SettingAttributeKey, Element>> deltaChildren = groupChildrenByNameAndAttribute(delta);

    for (Map.Entry<String, Map<RciMerge.SettingAttributeKey, Element>> defaultChildrenWithName : defaultChildren.entrySet()) {
      String name = defaultChildrenWithName.getKey();
      Map<RciMerge.SettingAttributeKey, Element> defaultChildrenByAttribute = defaultChildrenWithName.getValue();
      // Removing the name leaves deltaChildren holding only names with no default, which are
      // copied below.
      Map<RciMerge.SettingAttributeKey, Element> deltaChildrenByAttribute = deltaChildren.remove(name);

      mergeGroup(deltaChildrenByAttribute, defaultChildrenByAttribute)
          .forEach(e -> mergedElement.add(e));
    }

    for (Map<RciMerge.SettingAttributeKey, Element> deltaChildrenByAttribute : deltaChildren.values()) {
      for (Element deltaChild : deltaChildrenByAttribute.values()) {
        // If settings tag from delta was not found as a default, can just put into the merged tree from delta
        mergedElement.add((Element)deltaChild.clone());
      }
    }

    return mergedElement;
  }

  /**
   * Helper function for merging two groups of XML Elements that share the same name. Elements with the same index and
   * name attributes are merged, the rest are copied. If the group is indexed, the result is sorted by index and cut
   * down to the count attribute of the first element, if present.
   *
   * @param delta the Elements from the difference tree with the same name, keyed by their index and name attributes,
   *          or null.
   * @param defaults the Elements from the defaults tree with the same name, keyed by their index and name attributes,
   *          or null.
   * @return the merged Elements of the group, wrapped in a Stream.
   */
  private static Stream<Element> mergeGroup(Map<RciMerge.SettingAttributeKey, Element> delta, Map<RciMerge.SettingAttributeKey, Element> defaults) {
    if (defaults == null) {
      return delta.values().stream().map(e -> (Element)e.clone());
    } else if (delta == null) {
      return defaults.values().stream().map(e -> (Element)e.clone());
    }

    List<Element> mergedGroup = new ArrayList<>();
    boolean groupIsComplete = RciMerge.isCompleteGroup(delta.values());

    for(Map.Entry<RciMerge.SettingAttributeKey, Element> defaultGroupWithKey : defaults.entrySet()) {
      RciMerge.SettingAttributeKey defaultGroupKey = defaultGroupWithKey.getKey();
      Element defaultGroup = defaultGroupWithKey.getValue();
      Element deltaGroup = delta.remove(defaultGroupKey);

      if (deltaGroup == null) {
        // A complete delta group lists every entry it keeps, so defaults with no delta match are
        // dropped.
        if (!groupIsComplete) {
          // In a complete group, defaults missing from the delta are left out.
          mergedGroup.add((Element)defaultGroup.clone());
        }
      } else {
        mergedGroup.add(mergeElements(deltaGroup, defaultGroup));
      }
    }

    for(Element e : delta.values()) {
      mergedGroup.add((Element)e.clone());
    }

    // Only if one of the Elements has an index or count does this group represent an indexed group
    boolean isIndexedGroup = mergedGroup.stream()
        .filter(e -> e.attributeValue("index") != null || e.attributeValue("count") != null)
        .findAny()
        .isPresent();

    if (isIndexedGroup) {
      // Elements without an index sort as 1, next to the element with index="1".
      mergedGroup.sort(Comparator.comparing(RciMerge::getIndexValue));
      if (mergedGroup.size() > 0) {
        String countValue = mergedGroup.get(0).attributeValue("count");
        if (countValue != null) {
          // A non-numeric count throws NumberFormatException.
          int count = Integer.parseInt(countValue);

          // Remove extra elements based on count attribute
          mergedGroup = mergedGroup.subList(0, Math.min(Math.max(count, 1), mergedGroup.size()));
          if (count == 0) {
            // Clearing content removes the children and text but leaves the attributes, so the
            // count="0" marker stays.
            mergedGroup.get(0).clearContent();
          }
        }
      }
    }

    return mergedGroup.stream();
  }

  /**
   * Group the child Elements of the given Element by their tag name, and within each name by their index and name
   * attributes.
   *
   * @param settingElement the XML Element for a given RCI setting (such as <setting name="foo">...</setting>) whose
   *     children are grouped.
   * @return the map of children Elements grouped by their tag name
   */
  protected static Map<String, Map<SettingAttributeKey, Element>> groupChildrenByNameAndAttribute(Element settingElement) {
    // LinkedHashMap keeps the document order of names and of elements within a name.
    Map<String, Map<RciMerge.SettingAttributeKey, Element>> childrenByNameAndAttribute = new LinkedHashMap<>();

    for (Element element : settingElement.elements()) {
      String name = element.getName();
      String indexAttribute = element.attributeValue("index");
      String nameAttribute = element.attributeValue("name");

      if (!childrenByNameAndAttribute.containsKey(name)) {
        childrenByNameAndAttribute.put(name, new LinkedHashMap<RciMerge.SettingAttributeKey, Element>());
      }

      // Two children with the same tag, index and name share one key, and the later one replaces
      // the earlier.
      childrenByNameAndAttribute.get(name).put(new SettingAttributeKey(indexAttribute, nameAttribute), element);
    }

    return childrenByNameAndAttribute;
  }

  /**
   * Wrapper key class to be used in a map to help enumerate the different indexed element groupings between items of
   * the same name.
   */
  protected static class SettingAttributeKey {
    private final String indexAttribute;
    private final String nameAttribute;

    private SettingAttributeKey(String indexAttribute, String nameAttribute) {
      this.indexAttribute = indexAttribute;
      this.nameAttribute = nameAttribute;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      // Either attribute may be null; null hashes as 0, matching the null handling in equals.
      result = prime * result + ((indexAttribute == null) ? 0 : indexAttribute.hashCode());
      result = prime * result + ((nameAttribute == null) ? 0 : nameAttribute.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      SettingAttributeKey other = (SettingAttributeKey)obj;
      if (indexAttribute == null) {
        if (other.indexAttribute != null)
          return false;
      } else if (!indexAttribute.equals(other.indexAttribute))
        return false;
      if (nameAttribute == null) {
        if (other.nameAttribute != null)
          return false;
      } else if (!nameAttribute.equals(other.nameAttribute))
        return false;
      return true;
    }
  }

  /**
   * Read the index value of an Element.
   * @param indexedGroup the XML Element to extract out the index value of.
   * @return the integer parsed from the given index element attribute, or 1 if not found.
   */
  protected static int getIndexValue(Element indexedGroup) {
    String indexValue = indexedGroup.attributeValue("index");
    if (indexValue == null) {
      // A missing index means 1, the same value normalizeIndexAttribute strips.
      return 1;
    }

    return Integer.parseInt(indexValue);
  }

  /**
   * Remove all "index" attributes which explicitly state the value 1 since if that is the case, the attribute can
   * just be dropped since that is the default value assumed when there is no index attribute.
   */
  protected static void normalizeIndexAttribute(Element element) {
    // The XPath starts at the document root, so every index="1" in the whole document is removed,
    // not only those under element.
    for (org.dom4j.Node attribute : element.selectNodes("//*[@index='1']/@index")) {
      attribute.detach();
    }
  }

  /**
   * Create a new XML Element based on another XML Element possessing the same name and attributes but no children.
   *
   * @param source the source XML Element which should be used as a basis for a shallow copy.
   * @return a shallow copy of the source XML Element.
   */
  protected static Element createShallowCopy(Element source) {
    // The copy has no parent, so it can be added under any element.
    Element shallowCopy = DocumentHelper.createElement(source.getName());

    for (Attribute attribute : source.attributes()) {
      shallowCopy.addAttribute(attribute.getName(), attribute.getValue());
    }

    return shallowCopy;
  }

  /**
   * Check whether or not the given elements represent a complete group, which is the case when the first element
   * has the attribute complete="true" (case-insensitive).
   *
   * @param elements the grouped list of XML elements.
   * @return true if the grouped list is complete, false otherwise
   */
  protected static boolean isCompleteGroup(Collection<Element> elements) {
    // Only the first element in iteration order is checked; an empty collection is never complete.
    return elements.size() > 0 && "true".equalsIgnoreCase(elements.iterator().next().attributeValue("complete"));
  }
}
