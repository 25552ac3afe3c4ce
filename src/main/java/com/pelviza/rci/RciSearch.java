/*
 * Searches a dom4j element tree depth-first, testing each element before its children against a
 * caller predicate. The predicate also gets a slash-separated path built on the way down, and the
 * search returns the first match together with that path. findSetSettingOrQuerySettingElem uses it
 * to find the first set_setting or query_setting element.
 */
package com.pelviza.rci;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class RciSearch {

  public static class RciSearchResult {
    private String path;
    private Element element;

    public RciSearchResult (String path, Element element) {
      this.path = path;
      this.element = element;
    }

    public String getPath() {
      return path;
    }

    public Element getElement() {
      return element;
    }
  }

  /**
   * The root is tested with an empty path, and its children's paths start without a leading slash.
   */
  public static Optional<RciSearchResult> searchRciTree(Element root, BiFunction<String, Element, Boolean> test) {
    return searchRciTree(root, test, "");
  }

  public static Optional<Element> findSetSettingOrQuerySettingElem(Element root) {
    Optional<RciSearchResult> res = searchRciTree(root, (path, elem) -> elem.getName().equals("set_setting") || elem.getName().equals("query_setting"));
    return res.isPresent() ? Optional.of(res.get().getElement()) : Optional.empty();
  }

  private static Optional<RciSearchResult> searchRciTree(Element elem, BiFunction<String, Element, Boolean> test, String path) {
    if (test.apply(path, elem)) {
      return Optional.of(new RciSearchResult(path, elem));
    }

    // Track the last index used per child name to number array entries
    Map<String, Integer> arrayChildrenToIndices = new HashMap<>();
    for (Element child : elem.elements()) {
      String childName = child.getName();
      String pathAddition = path.equals("") ? childName : "/" + childName;
      // Only children with content get a key segment: their name attribute if present, otherwise a
      // number. An empty child adds just its tag name.
      if (child.hasContent()) {
        Attribute nameAttr = child.attribute("name");
        Attribute indexAttr = child.attribute("index");
        if (nameAttr != null) {
          pathAddition += "/" + nameAttr.getValue();
        } else {
          // Unnamed siblings with the same tag are numbered from 1 by a counter kept per parent,
          // and a numeric index attribute overrides the counter and resets it. So item, item
          // index=5, item gives item/1, item/5, item/6. Non-digit index values are ignored.
          int index = arrayChildrenToIndices.containsKey(childName) ? arrayChildrenToIndices.get(childName) + 1 : 1;
          if (indexAttr != null && indexAttr.getValue().matches("\\d+")) {
            index = Integer.parseInt(indexAttr.getValue());
          }
          pathAddition += "/" + index;
          arrayChildrenToIndices.put(childName, index);
        }
      }
      // A match anywhere in a child's subtree ends the search, so later siblings are not visited.
      Optional<RciSearchResult> childSearch = searchRciTree(child, test, path + pathAddition);
      if (childSearch.isPresent()) {
        return childSearch;
      }
    }

    return Optional.empty();
  }
}
