package com.pelviza.rci;

import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Utility class to compute the delta between a full settings XML structure and a defaults XML structure.
 */
public class RciDelta {

  /**
   * Compute the differences between the given settings and defaults XML documents, returning those
   * differences as an XML string.
   *
   * @param fullSettings the full settings XML document.
   * @param defaults the defaults XML document, or null.
   * @return the difference between the given documents as an XML string.
   * @throws DocumentException if the given XML could not be parsed.
   */
  public static String delta(String fullSettings, String defaults) throws DocumentException {
    Element fullSettingsRoot = DocumentHelper.parseText(fullSettings).getRootElement();
    Element defaultsRoot = defaults == null ? null : DocumentHelper.parseText(defaults).getRootElement();
    return delta(fullSettingsRoot, defaultsRoot).asXML();
  }

  /**
   * Compute the differences between the given settings and defaults root Elements.
   *
   * @param fullSettingsRoot the root Element of the full settings.
   * @param defaultsRoot the root Element of the defaults, or null.
   * @return the difference between the given Elements, or a shallow copy of the full settings root if there is no
   *     difference.
   */
  public static Element delta(Element fullSettingsRoot, Element defaultsRoot) {
    // Index attributes equal to 1 are dropped from both trees first, so an explicit index="1" and
    // a missing index produce the same grouping key.
    RciMerge.normalizeIndexAttribute(fullSettingsRoot);
    if (defaultsRoot != null) {
      RciMerge.normalizeIndexAttribute(defaultsRoot);
    }
    // A root with no difference still yields an element, its name and attributes with no children,
    // so the string form is never empty.
    return deltaElements(fullSettingsRoot, defaultsRoot).orElse(RciMerge.createShallowCopy(fullSettingsRoot));
  }

  /**
   * Compute the difference between the given settings and defaults XML Elements. The difference is determined by the
   * following scenarios:
   *
   * - If the full settings Element is null, there is no difference.
   * - If the defaults Element is null, a copy of the full settings Element is the difference.
   * - If both Elements have no child elements, the difference is a copy of the full settings Element if their text
   *   contents differ, otherwise there is no difference.
   * - Otherwise the children are grouped by name and compared recursively. The differences found are added to a
   *   shallow copy of the full settings Element. Children of the full settings Element that have no counterpart in
   *   the defaults are always part of the difference.
   *
   * @param fullSettingsElement the full settings XML Element to check for a difference
   * @param defaultsElement the defaults XML Element to compare against
   * @return the delta Element which represents the difference between the two given Elements, wrapped in an Optional.
   *     Optional will be empty if the two given XML Elements don't represent a difference or the fullSettings element is
   *     null.
   */
  private static Optional<Element> deltaElements(Element fullSettingsElement, Element defaultsElement) {
    if (fullSettingsElement == null) {
      return Optional.empty();
    }

    // Without defaults, the whole full settings Element is a difference.
    if (defaultsElement == null) {
      // The clone is detached from the input document, so the result can be added to another
      // parent.
      return Optional.of((Element)fullSettingsElement.clone());
    }

    // If the settings and defaults XML Element is a leaf, return a copy of the settings XML Element if that leaf
    // represents a difference from the defaults. If not, return empty to represent no leaf difference.
    if (fullSettingsElement.elements().size() == 0 && defaultsElement.elements().size() == 0) {
      // Leaves compare by text only; attributes that differ on two equal-text leaves are not
      // reported as a difference.
      if (fullSettingsElement.getText().equals(defaultsElement.getText())) {
        return Optional.empty();
      } else {
        return Optional.of((Element)fullSettingsElement.clone());
      }
    }

    // Create a shallow copy that will have any child differences appended to it, so the input is not mutated and the
    // parent of a child difference is kept.
    Element diffedElement = RciMerge.createShallowCopy(fullSettingsElement);
    Map<String, Map<RciMerge.SettingAttributeKey, Element>> defaultChildren = RciMerge.groupChildrenByNameAndAttribute(defaultsElement);
    Map<String, Map<RciMerge.SettingAttributeKey, Element>> fullSettingChildren = RciMerge.groupChildrenByNameAndAttribute(fullSettingsElement);

    for (Map.Entry<String, Map<RciMerge.SettingAttributeKey, Element>> defaultChildrenWithName : defaultChildren.entrySet()) {
      String name = defaultChildrenWithName.getKey();
      Map<RciMerge.SettingAttributeKey, Element> defaultChildrenByAttribute = defaultChildrenWithName.getValue();
      // Removing the matched name leaves fullSettingChildren holding only names absent from the
      // defaults, which the next loop copies whole.
      Map<RciMerge.SettingAttributeKey, Element> fullSettingChildrenByAttribute = fullSettingChildren.remove(name);

      diffGroup(fullSettingChildrenByAttribute, defaultChildrenByAttribute)
          .forEach(e -> diffedElement.add(e));
    }

    // Every name left here has no counterpart in the defaults.
    for (Map<RciMerge.SettingAttributeKey, Element> fullSettingChildrenByAttribute : fullSettingChildren.values()) {
      for (Element fullSettingChild : fullSettingChildrenByAttribute.values()) {
        // If settings tag from full settings tree was not found in the defaults tree, that is as good as marking the
        // element as a difference between the full tree and the default tree.
        diffedElement.add((Element)fullSettingChild.clone());
      }
    }

    // If no child differences were found, but the count attributes differ, return diffedElement
    // that does not contain the children of fullSettingsElement and instead is just a copy of its attributes.
    // If those are the same, couldn't find a difference between these.
    if (diffedElement.elements().size() > 0) {
      return Optional.of(diffedElement);
    } else if (!Objects.equal(diffedElement.attributeValue("count"), defaultsElement.attributeValue("count"))) {
      return Optional.of(diffedElement);
    }
    return Optional.empty();

  }

  /**
   * Utility function to determine the difference between two groups of Elements that share the same name. If a
   * child element from the full settings doesn't have a match in the defaults, it is a difference. If there is a
   * match, the two are compared recursively.
   *
   * @param fullSettings the Elements from the full settings tree with the same name, keyed by their index and name
   *          attributes, or null.
   * @param defaults the Elements from the defaults tree with the same name, keyed by their index and name attributes,
   *          or null.
   * @return the difference Elements found between the two groups, wrapped in a Stream.
   */
  private static Stream<Element> diffGroup(Map<RciMerge.SettingAttributeKey, Element> fullSettings, Map<RciMerge.SettingAttributeKey, Element> defaults) {
    if (defaults == null) {
      // Defaults has no group of this name, so every full-settings element is copied whole.
      return fullSettings.values().stream().map(e -> (Element)e.clone());
    } else if (fullSettings == null) {
      // Elements present only in the defaults are not part of the delta.
      return Stream.empty();
    }

    // Completeness is read from the first full-settings element in document order.
    boolean isCompleteGroup = RciMerge.isCompleteGroup(fullSettings.values());
    List<Element> deltaGroup = new ArrayList<>();

    for(Map.Entry<RciMerge.SettingAttributeKey, Element> fullSettingsGroupWithKey : fullSettings.entrySet()) {
      RciMerge.SettingAttributeKey fullSettingsGroupKey = fullSettingsGroupWithKey.getKey();
      Element fullSettingsGroup = fullSettingsGroupWithKey.getValue();
      // Removing mutates the defaults group map built by groupChildrenByNameAndAttribute.
      Element defaultGroup = defaults.remove(fullSettingsGroupKey);

      if (defaultGroup == null) {
        // If setting with unique attribute not found in the defaults, then that's a difference in and of itself.
        deltaGroup.add((Element)fullSettingsGroup.clone());
      } else {
        Optional<Element> diffedElement = deltaElements(fullSettingsGroup, defaultGroup);
        if (diffedElement.isPresent()) {
          deltaGroup.add(diffedElement.get());
        } else if (isCompleteGroup) {
          // If there's no differences, but the group is a complete group, we need to include it but with no children.
          deltaGroup.add(RciMerge.createShallowCopy(fullSettingsGroup));
        }
      }
    }

    if (isCompleteGroup) {
      // Only the first delta element keeps complete="true", so the flag survives even when the
      // original first element had no difference.
      populateCompleteAttribute(deltaGroup);
    }

    return deltaGroup.stream();
  }

  /**
   * Remove the complete attribute from all of the given Elements and add the attribute back to the first Element in the
   * list, if the list is non-empty.
   *
   * @param elements the list of grouped XML elements.
   */
  protected static void populateCompleteAttribute(List<Element> elements) {
    // Remove complete attributes from elements
    for (Element e : elements) {
      Attribute completeAttr = e.attribute("complete");
      if (completeAttr != null) {
        e.remove(completeAttr);
      }
    }
    // Add complete to first element in the group
    if (elements.size() > 0) {
      // The value is written as "true" regardless of the original case.
      elements.get(0).addAttribute("complete", "true");
    }
  }

}
