package com.pelviza.rci;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import static java.util.stream.Collectors.toList;

import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A tree representation of setting information that can be used to validate
 * set_setting or set_state command input and output.
 * <p>
 * The tree is constructed from query_setting or query_state response data,
 * and optionally from the matching query descriptor information.
 */
public class RciSetting {
  private static final Logger log = LoggerFactory.getLogger(RciSetting.class);

  private static final String ERROR_UNKNOWN_STATE_GROUP_DESC = "State group unknown";
  private static final int ERROR_UNKNOWN_STATE_GROUP_ID = 0;
  private static final String ERROR_UNKNOWN_SETTING_GROUP_DESC = "Setting group unknown";
  private static final int ERROR_UNKNOWN_SETTING_GROUP_ID = 1;
  private static final String ERROR_INVALID_STATE_GROUP_INDEX_DESC
          = "Invalid state group, index combination";
  private static final int ERROR_INVALID_STATE_GROUP_INDEX_ID = 2;
  private static final String ERROR_INVALID_SETTING_GROUP_INDEX_DESC
          = "Invalid setting group, index combination";
  private static final int ERROR_INVALID_SETTING_GROUP_INDEX_ID = 3;
  private static final String ERROR_INVALID_FIELD_DESC
          = "Field specified does not exist";
  private static final int ERROR_INVALID_FIELD_ID = 4;
  private static final String ERROR_INVALID_DICT_NAME_DESC
          = "Invalid group, name combination";
  private static final int ERROR_INVALID_DICT_NAME_ID = 6;

  protected static final String INDEX_ATTR = "index";
  protected static final String NAME_ATTR = "name";
  protected static final String COUNT_ATTR = "count";
  protected static final String SHRINK_ATTR = "shrink";
  protected static final String COMPLETE_ATTR = "complete";
  protected static final String REMOVE_ATTR = "remove";
  protected static final String MAX_ATTR = "max";
  protected static final String FORMAT_ATTR = "format";
  protected static final String TYPE_ATTR = "type";
  protected static final String ACCESS_ATTR = "access";

  /**
   * Root superclass of all elements in a setting XML (groups,
   * arrays, dictionaries and fields) that may be part of a structure used to
   * validate set_setting commands.
   */
  private static abstract class SettingNode {
    /**
     * The name to be used for this setting node on the wire.
     */
    private String name;

    /**
     * Any attributes for this node as a map from name to value. Value may be
     * empty but should in general not be null.
     */
    private Map<String, String> attributes;

    /**
     * The descriptor element for this node, or null if none is known.
     */
    private Element myDescriptor;

    private SettingNode parent;

    private Access inheritedAccess;

    protected String getName() {
      return name;
    }

    protected Access getInheritedAccess() {
      return inheritedAccess;
    }

    protected String getAttribute(final String name) {
      return attributes.get(name);
    }

    protected void removeAttribute(final String name) {
      attributes.remove(name);
    }

    protected void addAttribute(String name, String value) {
      attributes.put(name, value);
    }

    protected Element getMyDescriptor() {
      return myDescriptor;
    }

    /**
     * Create a node with the given name and no attributes.
     */
    public SettingNode(String name, Element myDescriptor, SettingNode parent) {
      this.name = name;
      this.attributes = new LinkedHashMap<>();
      this.myDescriptor = myDescriptor;
      this.parent = parent;
      // This must come after name, descriptor and parent are assigned, because resolving access
      // reads all three.
      setInheritedAccess();
    }

    /**
     * Build setting subtree based on the {@code query_setting} when
     * supplied a single element of it.
     *
     * @param settingElement
     *     the chunk of the {@code query_setting} response this starts from
     */
    public SettingNode(Element settingElement, Element myDescriptor, SettingNode parent) {
      this.name = settingElement.getName();
      this.attributes = new LinkedHashMap<>();
      this.myDescriptor = myDescriptor;
      this.parent = parent;

      for (Attribute attribute : settingElement.attributes()) {
        attributes.put(attribute.getName(), attribute.getStringValue());
      }

      setInheritedAccess();
    }

    /**
     * Convert the tree representation of the settings group on which
     * this was called into the XML element for group to be included in an
     * XML representation of the subtree of all settings.
     *
     * @return
     *     The XML element corresponding to this group, including descendants
     */
    protected List<Element> asElement() {
      Element element = DocumentHelper.createElement(getName());
      for (Entry<String, String> attribute : attributes.entrySet()) {
        element.addAttribute(attribute.getKey(), attribute.getValue());
      }
      return Collections.singletonList(element);
    }

    /**
     * Update setting group with information from set_setting, including
     * validating the update against this tree. Return an XML error element if
     * update not possible.
     *
     * @param element
     *     The XML form of the group for which the update occurs
     * @param deviceResponse
     *     The device response to this set request if available
     * @param validateAgainstDescriptor
     *     Whether validation of set_setting based on query_setting descriptor
     *     should occur
     * @return An XML error element, or XML element of the group if successful
     */
    protected abstract List<Element> handleSet(Element element, List<Element> deviceResponse,
                                               boolean validateAgainstDescriptor);

    /**
     * Apply set_setting to the field, without validating against query_setting
     * descriptor
     *
     * @param element        set_setting content
     * @param deviceResponse device response to set, for errors/warnings
     * @return either field element, if successful, else error/warning
     */
    protected List<Element> handleSet(final Element element, final List<Element> deviceResponse) {
      return handleSet(element, deviceResponse, false);
    }

    /**
     * Apply query_setting to the field, return new results
     *
     * @param element query_setting content
     * @return either warning or full current field element
     */
    protected abstract List<Element> handleQuery(Element element);

    private SettingNode getParent() {
      return parent;
    }

    /**
     * Set inherited access for the current settings node
     */
    private void setInheritedAccess() {
      // An access attribute on this node's own descriptor wins. Without one, the node takes the
      // parent's already resolved access. The root falls back to read_write. Because this runs in
      // the constructor, the parent must be fully built before its children.
      Optional<Access> myAccess = Access.readAccessAttribute(getName(), getMyDescriptor());

      if (myAccess.isPresent()) {
        inheritedAccess = myAccess.get();
      } else if (getParent() != null) {
        inheritedAccess = getParent().getInheritedAccess();
      } else {
        inheritedAccess = Access.read_write;
      }
    }
  }

  /**
   * A leaf in the RCI setting hierarchy tree, i.e. a setting that maps to a
   * single field which has at most a single value at a given level of the
   * tree, underneath any specific instance of the parent setting group.
   */
  private static class ValueField extends SettingNode {
    /**
     * The field's current value
     */
    private String value;
    /**
     * The field's value type, from type attribute in descriptor if present
     */
    private Type type;

    /**
     * Used to check arguments and state.
     */
    private final Validator validator;

    /**
     * Create the field from its XML element and descriptor.
     *
     * @param settingElement XML fragment from query_setting corresponding to this field
     * @param myDescriptor   descriptor for this field
     */
    public ValueField(final Element settingElement,
                      final Element myDescriptor, final SettingNode parent, Validator validator) {
      super(settingElement, myDescriptor, parent);
      this.validator = validator;
      validator.checkArgument(settingElement.elements().size() == 0,
              "Value field may not have children");
      value = settingElement.getText();
      type = Type.readTypeAttribute(getName(), getMyDescriptor()).orElse(null);
    }

    @Override
    protected List<Element> asElement() {
      // Write-only fields are left out of every query result and tree dump. The value is still
      // stored and updated by sets.
      if (getInheritedAccess() == Access.write_only) {
        return Collections.emptyList();
      }

      Element valueField = super.asElement().get(0);
      // An empty value produces an element with no text content rather than an empty text node.
      if (value.length() > 0) {
        valueField.setText(value);
      }

      return Collections.singletonList(valueField);
    }

    @Override
    protected List<Element> handleSet(final Element element, List<Element> deviceResponse,
                                      boolean validateAgainstDescriptor) {
      // If the device reported an error or warning for this field, the stored value is kept and
      // the field adds nothing to the result.
      if (containsWarningOrError(deviceResponse)) {
        return Collections.emptyList();
      }
      // Password values are never stored from a set, so queries keep returning the value read when
      // the tree was built.
      if (Type.password != getType()) {
        value = element.getText();
      }
      // The set result echoes the field's name and attributes only, never the new value.
      return super.asElement();
    }

    @Override
    protected List<Element> handleQuery(final Element element) {
      validator.checkArgument(element.getName().equals(getName()),
              "Incorrect name %s supplied for field %s",
              element.getName(), getName());
      return asElement();
    }

    /**
     * @return the field's type from its descriptor, or null if unknown
     */
    protected Type getType() {
      return type;
    }
  }

  /**
   * An interior node in the RCI setting hierarchy tree. Contains child
   * group nodes and can contain leaf nodes as well.
   */
  private static class SettingContainer extends SettingNode {
    /**
     * Map from child name to node; we do not support multiple children
     * with the same name. May contain either XML fields or groups.
     */
    private Map<String, SettingNode> children;

    /**
     * Whether to allow value fields as direct children; false only for the
     * root container of the tree.
     */
    private final boolean allowFields;

    /**
     * Used to check arguments and state.
     */
    private final Validator validator;

    /**
     * Build setting subtree recursively, based on the
     * {@code query_setting} and descriptor XML documents,
     * beginning with the XML element on which this was called.
     *
     * @param settingElement   the chunk of the {@code query_setting} response this builds from
     * @param descriptorElement the supporting query descriptor info for this node
     * @param parent           parent node
     * @param validator        context
     */
    public SettingContainer(final Element settingElement,
                            final Element descriptorElement, final SettingNode parent, Validator validator) {
      this(settingElement, descriptorElement, true, parent, validator);
    }

    public SettingContainer(final Element settingElement, final Element myDescriptor,
                            final boolean allowFields, final SettingNode parent, final Validator validator) {
      super(settingElement, myDescriptor, parent);
      this.allowFields = allowFields;
      this.children = new LinkedHashMap<String, SettingNode>();
      this.validator = validator;
      // This groups same-named children while keeping first-appearance order. All entries of an
      // array or dictionary therefore reach one container even when other tags appear between
      // them.
      ListMultimap<String, Element> groups = LinkedListMultimap.create();
      for (Element childElement : settingElement.elements()) {
        groups.put(childElement.getName(), childElement);
      }
      for (Entry<String, Collection<Element>> group
              : groups.asMap().entrySet()) {
        String settingName = group.getKey();
        List<Element> settingElements = new ArrayList<>(group.getValue());

        Element descriptorForSetting = null;
        // The field-style descriptor (an "element" tag matched by name) is tried first. The
        // command-style "descriptor" tag matched by its element attribute is the fallback.
        if (myDescriptor != null) {
          descriptorForSetting =
                  findDescriptorForField(settingName, myDescriptor);
          if (descriptorForSetting == null) {
            descriptorForSetting =
                    findDescriptor(settingName, myDescriptor);
          }
        }

        // The order of these checks matters. A name attribute makes a dictionary, and any other
        // child elements or count/index markers make an array. So even a single group with
        // children becomes an indexed container with one entry. Only childless, unmarked elements
        // become value fields.
        if (isDictionary(settingName, settingElements, descriptorForSetting)) {
          children.put(settingName, new DictionarySettingContainer(settingName,
                  settingElements, descriptorForSetting, this, validator));
        } else if (isArray(settingName, settingElements, descriptorForSetting)) {
          children.put(settingName, new IndexedSettingContainer(settingName,
                  settingElements, descriptorForSetting, this, validator));
        } else {
          // A value field must appear exactly once, and never directly under the root command
          // element.
          validator.checkArgument(settingElements.size() == 1,
                  "Duplicate value field encountered in container %s", getName());
          validator.checkArgument(allowFields,
                  "Container %s does not allow fields but one was encountered", getName());
          children.put(settingName, new ValueField(settingElements.get(0),
                  descriptorForSetting, this, validator));
        }
      }
    }

    @Override
    protected List<Element> asElement() {
      Element containerElement = super.asElement().get(0);
      for (SettingNode settingNode : children.values()) {
        for (Element settingElement : settingNode.asElement()) {
          containerElement.add(settingElement);
        }
      }
      return Collections.singletonList(containerElement);
    }

    /**
     * Update setting group with information from set_setting, including
     * validating the update against this tree. Return an XML error element to pass on to caller if
     * update not possible.
     *
     * @param element
     *     The XML form of the group for which the update data is provided
     * @param deviceResponse
     *     The device response to the current set request, if available
     * @return An XML error element, or XML element of the group if successful
     */
    @Override
    protected List<Element> handleSet(final Element element, List<Element> deviceResponse,
                                      boolean validateAgainstDescriptor) {
      if (containsWarningOrError(deviceResponse)) {
        return Collections.emptyList();
      }
      Element containerElement = super.asElement().get(0);
      boolean errorsFound = false;

      /* Check for which child is matched by this and add new structures
       * if needed */
      List<Element> newSettings = element.elements().stream()
              .filter(elem -> !children.containsKey(elem.getName())).collect(toList());
      // This stays null unless the request names at least one child not yet in the tree.
      Map<String, SettingNode> newChildren = null;
      if (newSettings.size() > 0) {
        // A temporary container built over the whole set element yields nodes for the new names.
        // It uses this container's descriptor and the four-argument constructor, so fields are
        // allowed there. Its parent is null, so new children inherit access from this container's
        // descriptor, or read_write, rather than from this container's ancestors.
        newChildren = new SettingContainer(element,
                getMyDescriptor(), null /* parent */, validator).children;
      }
      for (Element newSetting : newSettings) {
        SettingNode newChild = newChildren.get(newSetting.getName());
        boolean badChild = false;
        // A new child counts as unknown only when validation is requested and this container has a
        // descriptor but none was found for the child.
        if (validateAgainstDescriptor && getMyDescriptor() != null
                && newChild.getMyDescriptor() == null) {
          errorsFound = true;
          badChild = true;
          String name = newSetting.getName();
          if (allowFields) {
            containerElement.add(createErrorElement(ERROR_INVALID_FIELD_ID,
                    ERROR_INVALID_FIELD_DESC, name));
          } else if (isState(newSetting)) {
            containerElement.add(createErrorElement(ERROR_UNKNOWN_STATE_GROUP_ID,
                    ERROR_UNKNOWN_STATE_GROUP_DESC, name));
          } else {
            containerElement.add(createErrorElement(ERROR_UNKNOWN_SETTING_GROUP_ID,
                    ERROR_UNKNOWN_SETTING_GROUP_DESC, name));
          }
        }
        if (!badChild) {
          children.put(newSetting.getName(), newChild);
        }
        // Processing stops at the first unknown child. New children accepted before it stay in the
        // tree, and no existing child is updated.
        if (errorsFound) {
          return Collections.singletonList(containerElement);
        }
      }

      if (!errorsFound) {
        /* Apply changes to each matched child */
        for (Element childSetElement : element.elements()) {
          // Every name in the set element is present in children at this point, because new ones
          // were added above. The device response is narrowed to the elements with this child's
          // name across all parent responses.
          String name = childSetElement.getName();
          List<Element> matchingDeviceResponseForSetting =
                  findChildrenByName(deviceResponse, name);
          for (Element settingElement : children.get(name).handleSet(childSetElement,
                  matchingDeviceResponseForSetting, validateAgainstDescriptor)) {
            containerElement.add(settingElement);
          }
        }
      }

      return Collections.singletonList(containerElement);
    }

    /**
     * Generate query_setting response matching information present in
     * {@code queryElement} for setting tree represented by this object.
     *
     * @param queryElement query_setting fragment
     * @return query_setting fragment containing response
     */
    @Override
    protected List<Element> handleQuery(final Element queryElement) {
      // A query with no child elements asks for the whole subtree below this container.
      if (queryElement.elements().size() == 0) {
        return asElement();
      }

      Element containerElement = super.asElement().get(0);

      for (Element childQueryElement : queryElement.elements()) {
        String name = childQueryElement.getName();
        if (children.containsKey(name)) {
          for (Element childProvidedElement :
                  children.get(name).handleQuery(childQueryElement)) {
            containerElement.add(childProvidedElement);
          }
        } else {
          if (allowFields) {
            containerElement.add(createWarningElement(ERROR_INVALID_FIELD_ID,
                    ERROR_INVALID_FIELD_DESC, name));
          } else {
            // Unknown names in a query produce warnings, where the same case in a set produces
            // errors.
            if (isState(queryElement)) {
              containerElement.add(createWarningElement(ERROR_UNKNOWN_STATE_GROUP_ID,
                      ERROR_UNKNOWN_STATE_GROUP_DESC, name));
            } else {
              containerElement.add(createWarningElement(ERROR_UNKNOWN_SETTING_GROUP_ID,
                      ERROR_UNKNOWN_SETTING_GROUP_DESC, name));
            }
          }
        }
      }
      return Collections.singletonList(containerElement);
    }
  }

  private static class IndexedSettingContainer extends SettingNode {
    /**
     * Children, indexed by index within array; list is sorted by index.
     */
    private List<SettingContainer> indexedChildren;

    /**
     * Whether we have a dynamic group, where "count" and possibly "shrink"
     * attributes are allowed/expected.
     */
    private final boolean isDynamic;

    /**
     * Used to check arguments and state.
     */
    private final Validator validator;


    public IndexedSettingContainer(final String name, List<Element> indexedSettingElements,
                                   final Element myDescriptor, final SettingNode parent, final Validator validator) {
      super(name, myDescriptor, parent);
      this.validator = validator;
      validator.checkArgument(indexedSettingElements.size() > 0,
              "At least one element for indexed group must be present");

      Element firstElement = indexedSettingElements.get(0);
      // A count attribute on the first entry marks a dynamic array.
      String countValue = firstElement.attributeValue(COUNT_ATTR);
      if (countValue == null) {
        isDynamic = false;
      } else {
        isDynamic = true;

        /* Check entries for count; trim off first element if only has count */
        int count = Integer.parseInt(countValue);
        // A first entry with a count but no children is only a carrier for the count and holds no
        // data. Such an entry is dropped.
        if (firstElement.elements().size() == 0) {
          indexedSettingElements.remove(0);
        } else {
          // The entry is cloned before the count attribute is detached, so the source element is
          // left untouched.
          Element firstElementWithoutCount = (Element) indexedSettingElements.get(0).clone();
          firstElementWithoutCount.attribute(COUNT_ATTR).detach();
          indexedSettingElements.set(0, firstElementWithoutCount);
        }
        // Count may not exceed the number of remaining entries. Extra entries are dropped; for
        // example, count="2" with three entries keeps the first two.
        validator.checkArgument(count <= indexedSettingElements.size(),
                "Count should not be larger than the number of entries for container %s", name);
        if (count < indexedSettingElements.size()) {
          indexedSettingElements = indexedSettingElements.stream().limit(count).collect(toList());
        }
      }

      // Entries are indexed by position; a wrong index attribute is only logged. Entry 1 may omit
      // its index attribute.
      for (int i = 1; i <= indexedSettingElements.size(); ++i) {
        String indexValue = indexedSettingElements.get(i - 1).attributeValue(INDEX_ATTR);
        if (i == 1) {
          if (indexValue != null && !indexValue.equals("1")) {
            log.debug("Entry 1 for container {} has incorrect index of {}",
                    name, indexValue);
          }
        } else if (!Integer.toString(i).equals(indexValue)) {
          log.debug("Entry {} for container {} has incorrect index of {}",
                  i, name, indexValue);
        }
      }

      /* Generate list of container objects from input index */
      indexedChildren = indexedSettingElements.stream()
              .map(element -> new SettingContainer(element,
                      myDescriptor, this, validator))
              .collect(toList());
    }

    @Override
    protected List<Element> asElement() {
      // Each entry is emitted without its own count; the count is added below to the first emitted
      // entry only.
      List<Element> elements = indexedChildren.stream()
              .map(SettingNode::asElement)
              .map(list -> list.get(0)) /* asElement() always returns one element */
              .collect(toList());

      /* If array isn't dynamic, need to remove any empty array elements */
      if (!isDynamic) {
        // In a fixed array, entries with no child elements are omitted, for example when every
        // field in them is write-only.
        elements = elements.stream()
                .filter(e -> e.elements().size() > 0)
                .collect(toList());
      }

      /* If dynamic, add count */
      if (isDynamic) {
        // The count equals the number of emitted entries, so three entries give count="3" on the
        // first. An empty dynamic array is emitted as one bare element with count="0", so the
        // group is never missing from the output.
        if (elements.size() > 0) {
          elements.get(0).addAttribute(COUNT_ATTR, Integer.toString(elements.size()));
        } else {
          elements = super.asElement();
          elements.get(0).addAttribute(COUNT_ATTR, "0");
        }
      }
      return elements;
    }

    @Override
    protected List<Element> handleSet(final Element element, List<Element> deviceResponse,
                                      boolean validateAgainstDescriptor) {
      // Only the first response element is checked here, since it is the one that carries the
      // count. Entry-level failures are handled by the indexed child through its filtered
      // response.
      boolean failureInFirstResponseElement = deviceResponse != null
              && containsWarningOrError(deviceResponse.stream().limit(1));

      /* Get count, shrink and index attributes, if applicable */
      String countValue = element.attributeValue(COUNT_ATTR);
      String shrinkValue = element.attributeValue(SHRINK_ATTR);
      String indexValue = element.attributeValue(INDEX_ATTR);
      // Shrink has no meaning without count, and both are ignored for fixed arrays.
      if (countValue == null) {
        shrinkValue = null;
      }
      if (!isDynamic) {
        countValue = null;
        shrinkValue = null;
      }

      /* Grow or shrink group if needed (i.e. if count attribute is present) */
      if (countValue != null && !failureInFirstResponseElement) {
        // The count is adjusted before the index check. A single request can therefore grow the
        // array and set the new last entry, for example count="3" with index="3".
        adjustCount(countValue, shrinkValue);
      }

      /* If element itself has count, return container data */
      if (countValue != null && indexValue == null && element.elements().size() == 0) {
        // A request carrying only count and shrink is answered with a bare element holding the
        // resulting size and the echoed shrink value.
        if (failureInFirstResponseElement) {
          return Collections.emptyList();
        }

        /* Convert to element */
        List<Element> result = super.asElement();
        result.get(0).addAttribute(COUNT_ATTR, Integer.toString(indexedChildren.size()));
        if (shrinkValue != null) {
          result.get(0).addAttribute(SHRINK_ATTR, shrinkValue);
        }
        return result;
      }

      int index;
      try {
        // A missing index means entry 1. A non-numeric index becomes -1 and falls through to the
        // invalid-index error.
        index = indexValue == null ? 1 : Integer.parseInt(indexValue);
      } catch (NumberFormatException e) {
        index = -1;
      }
      // Valid indexes run from 1 to the current size. The device response passed on is narrowed to
      // elements with the same index.
      if (index > 0 && indexedChildren.size() >= index) {
        List<Element> result = indexedChildren.get(index - 1)
                .handleSet(element, filterElementsByIndex(deviceResponse, index),
                        validateAgainstDescriptor);
        // Count and shrink are echoed on the entry result. This does not happen when the entry
        // produced nothing because of a device failure.
        if (countValue != null && !result.isEmpty()) {
          result.get(0).addAttribute(COUNT_ATTR, Integer.toString(indexedChildren.size()));
          if (shrinkValue != null) {
            result.get(0).addAttribute(SHRINK_ATTR, shrinkValue);
          }
        }
        return result;
      } else {
        if (isState(element)) {
          return Collections.singletonList(createErrorElement(ERROR_INVALID_STATE_GROUP_INDEX_ID,
                  ERROR_INVALID_STATE_GROUP_INDEX_DESC, getName()));
        } else {
          return Collections.singletonList(createErrorElement(ERROR_INVALID_SETTING_GROUP_INDEX_ID,
                  ERROR_INVALID_SETTING_GROUP_INDEX_DESC, getName()));
        }
      }
    }

    @Override
    protected List<Element> handleQuery(final Element element) {
      List<Element> elements;
      String indexValue = element.attributeValue(INDEX_ATTR);
      // A query with an index returns only that entry. Without one it returns all entries.
      if (indexValue != null) {
        /* Handle query for individual entry */
        int index;
        try {
          index = Integer.parseInt(indexValue);
        } catch (NumberFormatException e) {
          index = -1;
        }
        // Zero, negative, non-numeric and too-large indexes all produce a warning instead of an
        // entry.
        if (index <= 0 || index > indexedChildren.size()) {
          if (isState(element)) {
            return Collections.singletonList(createWarningElement(ERROR_INVALID_STATE_GROUP_INDEX_ID,
                    ERROR_INVALID_STATE_GROUP_INDEX_DESC, getName()));
          } else {
            return Collections.singletonList(createWarningElement(ERROR_INVALID_SETTING_GROUP_INDEX_ID,
                    ERROR_INVALID_SETTING_GROUP_INDEX_DESC, getName()));
          }
        }
        elements = indexedChildren.get(index - 1).handleQuery(element);
      } else if (isDynamic && indexedChildren.size() == 0) {
        /* Dynamic arrays are expected to have a non-empty result */
        elements = asElement();
      } else {
        /* Handle query against all indexed entries */
        elements = indexedChildren.stream()
                .map(container -> container.handleQuery(element))
                .map(list -> list.get(0)) /* handleQuery() always returns list with one element */
                .collect(toList());
      }
      /* If array isn't dynamic, need to remove any empty array elements */
      if (!isDynamic) {
        elements = elements.stream()
                .filter(e -> e.elements().size() > 0)
                .collect(toList());
      }
      // For dynamic arrays the count always reflects the full array size, even when a single entry
      // was queried.
      if (isDynamic) {
        /* Set or update count on first element, regardless of entries present */
        elements.get(0).addAttribute(COUNT_ATTR, Integer.toString(indexedChildren.size()));
      }
      return elements;
    }

    /**
     * Add and remove containers as necessary so that collection has the
     * specified count after invocation.
     *
     * @param countValue
     *     desired count after execution
     * @param shrinkValue
     *     whether items can be removed (default is "true")
     */
    private void adjustCount(String countValue, String shrinkValue) {
      int count = Integer.parseInt(countValue);
      // Shrinking is the default. Only a shrink value other than "true" (case ignored), such as
      // "false", keeps surplus entries. In that case the size can stay above the requested count.
      if ((shrinkValue == null || shrinkValue.equalsIgnoreCase("true"))
              && indexedChildren.size() > count) {
        indexedChildren = indexedChildren.stream().limit(count).collect(toList());
      }
      // Growth appends entries numbered from the current size plus one. For example, a size of 2
      // with count 5 adds entries 3, 4 and 5.
      for (int i = indexedChildren.size() + 1; i <= count; ++i) {
        indexedChildren.add(growNewContainer(i));
      }
    }

    /**
     * Create a new container and init its fields based on its settings
     * descriptor, where the fields have enough structure to allow them to
     * be part of the same settings tree.
     *
     * @param index
     *     id that the new container instance should have
     * @return a new setting container
     */
    private SettingContainer growNewContainer(int index) {
      Element myDescriptor = getMyDescriptor();
      Element collectionElement = DocumentHelper.createElement(getName());
      // Entry 1 gets no index attribute, matching how entry 1 is written in query output.
      if (index > 1) {
        collectionElement.addAttribute(INDEX_ATTR, Integer.toString(index));
      }
      // Without a descriptor the new entry starts with no fields at all.
      if (myDescriptor != null) {
        populateFields(collectionElement, myDescriptor, validator);
      }
      return new SettingContainer(collectionElement,
              myDescriptor, this, validator);
    }
  }

  private static class DictionarySettingContainer extends SettingNode {
    /**
     * Children, indexed by name.
     */
    private Map<String, SettingContainer> childrenByName;

    /**
     * Whether we have a dynamic dictionary, where "complete" attribute
     * is allowed/expected.
     */
    private final boolean isDynamic;

    /**
     * Used to check arguments and state.
     */
    private final Validator validator;

    /**
     * Instantiate group corresponding to specified XML elements from
     * query_setting and descriptor element, removing the complete
     * attribute from each entry.
     *
     * @param name                 XML tag of group
     * @param namedSettingElements groups (in XML form) with this tag, in order of appearance
     */
    public DictionarySettingContainer(final String name,
                                      List<Element> namedSettingElements,
                                      final Element myDescriptor, final SettingNode parent, final Validator validator) {
      super(name, myDescriptor, parent);
      this.validator = validator;
      validator.checkArgument(namedSettingElements.size() > 0,
              "At least one element for named group must be present");

      // The dictionary is dynamic if its first entry carries "complete", or if the descriptor
      // declares a "complete" attribute.
      isDynamic = isDictionaryDynamic(name, namedSettingElements, myDescriptor);

      childrenByName = new LinkedHashMap<>();
      for (Element namedElement : namedSettingElements) {
        String containerName = namedElement.attributeValue(NAME_ATTR);
        // In a dynamic dictionary, a nameless and childless element stands for the empty
        // dictionary and creates no entry.
        if (isDynamic && containerName == null &&
                namedElement.elements().size() == 0) {
          /* Placeholder element for no entries so skip */
          continue;
        }
        // A nameless entry is stored under the empty name, so at most one such entry exists.
        if (containerName == null) {
          log.debug("Dictionary container {} is missing name", name);
          containerName = "";
        }
        if (childrenByName.containsKey(containerName)) {
          /* Keep only the first entry with a given name */
          log.debug("Container {} has duplicate entries with name {}",
                  name, containerName);
          continue;
        }

        SettingContainer newDictionaryEntry =
                new SettingContainer(namedElement, myDescriptor, this, validator);
        /* The complete attribute belongs to the dictionary, not its entries */
        newDictionaryEntry.removeAttribute(COMPLETE_ATTR);
        childrenByName.put(containerName, newDictionaryEntry);
      }
    }

    @Override
    protected List<Element> asElement() {
      // Entries are emitted in the order they were first added.
      List<Element> elements = childrenByName.values().stream()
              .map(SettingNode::asElement)
              .map(list -> list.get(0)) /* asElement() will always have one element */
              .collect(toList());
      // A dynamic dictionary always marks complete="true" on its first element. When it has no
      // entries, a bare element carries the flag.
      if (isDynamic) {
        if (elements.size() == 0) {
          elements = super.asElement();
        }
        /* Set complete on first element */
        elements.get(0).addAttribute(COMPLETE_ATTR, "true");
      }
      return elements;
    }

    @Override
    protected List<Element> handleSet(final Element element, List<Element> deviceResponse,
                                      boolean validateAgainstDescriptor) {
      String containerName = element.attributeValue(NAME_ATTR);
      // Only the exact value "true" enables remove or complete.
      boolean remove = "true".equals(element.attributeValue(REMOVE_ATTR));
      boolean complete =
              "true".equals(element.attributeValue(COMPLETE_ATTR));
      // The device response is narrowed by name attribute. A request without a name matches only
      // response elements that also lack one.
      List<Element> deviceResponseMatchingName =
              filterElementsByName(deviceResponse, containerName);
      if (containsWarningOrError(deviceResponseMatchingName)) {
        return Collections.emptyList();
      }
      if (isDynamic && complete) {
        // With complete, the full list of entries is the set of same-tag siblings in the request.
        // Entries not named there are dropped before this entry is processed.
        retainContainers(element.getParent().elements(getName()));
        /* Just complete, nothing more to do */
        if (containerName == null) {
          List<Element> elements = super.asElement();
          elements.get(0).addAttribute(COMPLETE_ATTR, "true");
          return elements;
        }
        /* otherwise, continue for single field or setting update */
      }
      // Remove is honoured only for dynamic dictionaries. For fixed ones the request is treated as
      // an ordinary set. Without a name nothing is removed, but the remove flag is still echoed.
      if (isDynamic && remove) {
        List<Element> elements = super.asElement();
        if (containerName != null) {
          childrenByName.remove(containerName);
          elements.get(0).addAttribute(NAME_ATTR, containerName);
        }
        elements.get(0).addAttribute(REMOVE_ATTR, "true");
        if (complete) {
          elements.get(0).addAttribute(COMPLETE_ATTR, "true");
        }
        return elements;
      }
      // An unknown name is an error for a fixed dictionary. A dynamic dictionary creates the entry
      // from its descriptor instead.
      if (!childrenByName.containsKey(containerName)) {
        if (!isDynamic) {
          return Collections.singletonList(createErrorElement(ERROR_INVALID_DICT_NAME_ID,
                  ERROR_INVALID_DICT_NAME_DESC, getName()));
        }
        childrenByName.put(containerName, growNewContainer(containerName));
      }
      List<Element> setResultElements = childrenByName.get(containerName)
              .handleSet(element, deviceResponseMatchingName, validateAgainstDescriptor);
      /* Copy complete flag onto result element, if complete present */
      if (complete && setResultElements.size() > 0) {
        setResultElements.get(0).addAttribute(COMPLETE_ATTR, "true");
      }
      return setResultElements;
    }

    @Override
    protected List<Element> handleQuery(final Element element) {
      List<Element> elements;
      String containerName = element.attributeValue(NAME_ATTR);
      // A name in the query selects one entry, and an unknown name yields a warning. Without a
      // name, all entries are returned.
      if (containerName != null) {
        if (childrenByName.containsKey(containerName)) {
          elements = childrenByName.get(containerName).handleQuery(element);
        } else {
          elements = Collections.singletonList(
                  createWarningElement(ERROR_INVALID_DICT_NAME_ID,
                          ERROR_INVALID_DICT_NAME_DESC, getName()));
        }
      } else if (isDynamic && childrenByName.size() == 0) {
        /* Dynamic dictionaries are expected to have non-empty result */
        elements = asElement();
      } else {
        elements = childrenByName.values().stream()
                .map(container -> container.handleQuery(element))
                .map(list -> list.get(0)) /* handleQuery() always returns list with one element */
                .collect(toList());
        // This list is not empty here, because the empty dynamic case was handled above.
        if (isDynamic) {
          /* Modify first element of overall query, setting complete */
          elements.get(0).addAttribute(COMPLETE_ATTR, "true");
        }
      }
      return elements;
    }

    /**
     * Create a new container and init its fields based on its settings
     * descriptor, where the fields have enough structure to allow them to
     * be part of the same settings tree.
     *
     * @param instanceName
     *     name of the new dictionary entry
     * @return a new setting container
     */
    private SettingContainer growNewContainer(String instanceName) {
      final Element myDescriptor = getMyDescriptor();
      final Element collectionElement = DocumentHelper.createElement(getName());
      collectionElement.addAttribute(NAME_ATTR, instanceName);
      if (myDescriptor != null) {
        populateFields(collectionElement, myDescriptor, validator);
      }
      return new SettingContainer(collectionElement, myDescriptor, this, validator);
    }

    private void retainContainers(final List<Element> completeContainerList) {
      // Sibling elements without a name are ignored. A complete request whose siblings have no
      // names therefore removes every entry.
      final List<String> names = completeContainerList.stream()
              .map(e -> e.attributeValue(NAME_ATTR))
              .filter(Objects::nonNull) /* only retain elements with a name */
              .collect(toList());
      childrenByName.keySet().retainAll(names);
    }
  }

  /**
   * Represents an entire settings tree, i.e. {@code query_setting}
   * command contents and/or the matching descriptor contents.
   */
  public static class SettingTree extends SettingContainer {

    /**
     * Used to check arguments and state.
     */
    private final Validator validator;

    /**
     * Populate from XML document root element.
     *
     * @param queryXML
     *     XML string representation of query_setting data corresponding to
     *     this tree.
     * @throws DocumentException
     *     if error parsing query string
     */
    public SettingTree(final String queryXML, final Validator validator) throws DocumentException {
      this(DocumentHelper.parseText(queryXML).getRootElement(), validator);
    }

    /**
     * Populate from XML document root elements.
     *
     * @param queryXML      the XML tree for querying the setting tree
     * @param descriptorXML if non-null, the XML tree for the descriptor
     * @param validator     context
     * @throws DocumentException If there is a parsing error
     */
    public SettingTree(final String queryXML, String descriptorXML, final Validator validator) throws DocumentException {
      this(DocumentHelper.parseText(queryXML).getRootElement(),
              (descriptorXML == null) ? null :
                      DocumentHelper.parseText(descriptorXML).getRootElement(), validator);
    }

    /**
     * Populate from XML document root element, without any descriptor
     * information. This does not enforce any device-specific semantics.
     *
     * @param commandElement
     *     The root element containing {@code query_setting} or
     *     {@code query_state} command; this doesn't have any
     *     command-specific constraints
     */
    public SettingTree(final Element commandElement, final Validator validator) {
      // The root never allows value fields directly beneath it, and this form has no descriptor.
      super(commandElement, null, false, null, validator);
      this.validator = validator;
    }

    /**
     * Populate from XML document root elements.
     *
     * @param commandElement    the root element containing {@code query_setting} or
     *                          {@code query_state} command
     * @param descriptorElement if non-null, the root element containing
     *                          {@code query_descriptor} command
     * @param validator         context
     */
    public SettingTree(final Element commandElement, final Element descriptorElement, final Validator validator) {
      // The descriptor lookup is keyed by the command name, such as query_setting. The tree is
      // fully built before the checks below run.
      super(commandElement, findDescriptor(commandElement.getName(), descriptorElement),
              false, null, validator);
      this.validator = validator;
      validator.checkArgument("query_state".equals(getName())
              || "query_setting".equals(getName()),
              "RCI command type '" + getName()
                      + "' is expected to be 'query_setting' or 'query_state'");

      if (descriptorElement != null) {
        validator.checkArgument(descriptorElement
                        .getName().equals("query_descriptor"),
                "supplied descriptor should be of type query_descriptor"
                        + " but was {}", descriptorElement.getName());
      }
    }

    /**
     * Root element for setting tree according to current query_setting/query_state contents
     *
     * @return query_setting or query_state containing current tree contents
     */
    public Element toElement() {
      return asElement().get(0);
    }

    public String asXML() {
      return asElement().get(0).asXML();
    }

    /**
     * Apply {@code query_setting}/{@code query_state} request to tree
     * contents and return result.
     *
     * @param queryElement command fragment
     * @return the result of applying the request to this tree
     */
    public Element query(Element queryElement) {
      return handleQuery(queryElement).get(0);
    }

    @Override
    protected List<Element> handleQuery(final Element queryElement) {
      List<Element> element = super.handleQuery(queryElement);
      element.get(0).setName(queryElement.getName());
      // The root result must carry no attributes.
      validator.checkState(element.get(0).attributeCount() == 0, null);
      return element;
    }

    /**
     * Apply {@code set_setting}/{@code set_state} request to tree
     * and return result.
     *
     * @param setElement command fragment
     * @return the result of applying the request to this tree
     */
    public Element handleSet(final Element setElement) {
      return handleSet(setElement, (Element) null, false);
    }

    /**
     * Apply {@code set_setting}/{@code set_state} request to tree
     * and return result, also validating against descriptor.
     *
     * @param setElement command fragment
     * @return the result of applying the request to this tree
     */
    public Element handleSetAndValidateAgainstDescriptor(
            final Element setElement) {
      return handleSet(setElement, (Element) null, true);
    }

    /**
     * Apply {@code set_setting} request, where the device response to the
     * same command is known. This may cause differences between the local
     * representation of the settings tree and what is actually supported by
     * the device to be ignored and not generate errors.
     *
     * @param setElement     The content for {@code set_setting} command
     * @param deviceResponse The equivalent response from the device to this
     *                       command, possibly null if unknown
     * @return the result of applying the request to this tree
     */
    public Element handleSet(final Element setElement, final Element deviceResponse) {
      return handleSet(setElement, deviceResponse == null ? null
              : Collections.singletonList(deviceResponse)).get(0);
    }

    public Element handleSet(final Element setElement, final Element deviceResponse,
                             boolean validateAgainstDescriptor) {
      return handleSet(setElement,
              deviceResponse == null ? null : Collections.singletonList(deviceResponse),
              validateAgainstDescriptor).get(0);
    }

    /**
     * {@inheritDoc}
     * <p>
     * If a device response is supplied, it is returned as the result.
     */
    @Override
    protected List<Element> handleSet(final Element setElement, List<Element> deviceResponse,
                                      boolean validateAgainstDescriptor) {
      List<Element> element = super.handleSet(setElement, deviceResponse,
              validateAgainstDescriptor);
      // When a device response is supplied, it is returned in place of the local result. The tree
      // is still updated, but only where the response has no error or warning for that part.
      if (deviceResponse != null) {
        return deviceResponse;
      } else {
        element.get(0).setName(setElement.getName());
        // The result is renamed to the request's command name, such as set_setting.
        validator.checkState(element.get(0).attributeCount() == 0, null);
        return element;
      }
    }

    public String handleQuery(final String queryXML) throws DocumentException {
      final Element queryRootElement =
              DocumentHelper.parseText(queryXML).getRootElement();
      validator.checkArgument(
              queryRootElement.getName().equals(getName()), null);
      return handleQuery(queryRootElement).get(0).asXML();
    }

    /**
     * Apply {@code set_setting} command, optionally along with
     * its response from the device; if a device response is given,
     * it is returned.
     *
     * @param setXML         the XML form of the command beginning with
     *                       {@code set_setting} to apply to this tree
     * @param deviceResponse the XML form of the device response to the above,
     *                       or null if just want to apply locally
     * @return the result of the application to this tree
     * @throws DocumentException if error parsing input {@code setXML}
     */
    public String handleSet(final String setXML, final String deviceResponse) throws DocumentException {
      return handleSet(setXML, deviceResponse, false);
    }

    public String handleSetAndValidateAgainstDescriptor(final String setXML, final String deviceResponse)
            throws DocumentException {
      return handleSet(setXML, deviceResponse, true);
    }

    public String handleSet(final String setXML, final String deviceResponse,
                            boolean validateAgainstDescriptor) throws DocumentException {
      final Element setRootElement =
              DocumentHelper.parseText(setXML).getRootElement();
      Element deviceResponseElement = null;

      if (deviceResponse != null) {
        deviceResponseElement =
                DocumentHelper.parseText(deviceResponse).getRootElement();
      }

      // A query_setting tree accepts only set_setting requests and responses. Any other tree
      // accepts only set_state.
      if (getName().equals("query_setting")) {
        validator.checkArgument(setRootElement.getName()
                .equals("set_setting"), null);
        validator.checkArgument(deviceResponseElement == null ||
                deviceResponseElement.getName().equals("set_setting"), null);
      } else {
        validator.checkArgument(setRootElement.getName()
                .equals("set_state"), null);
        validator.checkArgument(deviceResponseElement == null ||
                deviceResponseElement.getName().equals("set_state"), null);
      }

      return handleSet(setRootElement, deviceResponseElement, validateAgainstDescriptor).asXML();
    }

    public String handleSet(final String setXML) throws DocumentException {
      return handleSet(setXML, null, false);
    }

    public String handleSetAndValidateAgainstDescriptor(final String setXML) throws DocumentException {
      return handleSet(setXML, null, true);
    }

  }

  /**
   * Return descriptor element for field name from parent descriptor
   * element, or null if there is no matching entry. If the descriptor
   * has a format tag, it looks up the corresponding format_define tag
   * and returns that instead.
   *
   * @param name                    field name
   * @param parentDescriptorElement descriptor
   * @return null, or descriptor for specified field
   */
  @VisibleForTesting
  protected static Element findDescriptor(String name,
                                          Element parentDescriptorElement) {
    /* Search and return proper descriptor subelement */
    if (parentDescriptorElement == null) {
      return null;
    }

    /* Find direct child or child in conditional subtree */
    List<Element> descriptors = new LinkedList<Element>();
    // Only direct children and children of a "conditional" child are searched; deeper nesting is
    // not.
    for (Iterator<Element> i = parentDescriptorElement.elementIterator();
         i.hasNext();) {
      Element child = i.next();
      if ("descriptor".equals(child.getName()) &&
              name.equals(child.attributeValue("element"))) {
        descriptors.add(child);
      } else if ("conditional".equals(child.getName())) {
        for (Iterator<Element> j = child.elementIterator(); j.hasNext();) {
          Element grandchild = j.next();
          if ("descriptor".equals(grandchild.getName()) &&
                  name.equals(grandchild.attributeValue("element"))) {
            descriptors.add(grandchild);
          }
        }
      }
    }

    // With several matches the first is used and only a log entry is written.
    if (descriptors.size() != 1) {
      log.debug(
              "Expected descriptor to have exactly one entry for element {}, but found {}",
              name, descriptors.size());
      if (descriptors.size() == 0) {
        return null;
      }
    }

    // A format attribute redirects to a shared format_define, which is returned in place of the
    // descriptor itself.
    String format = descriptors.get(0).attributeValue(FORMAT_ATTR);
    if (format == null) {
      return descriptors.get(0);
    }
    /* Match the name outside the XPath expression so the value cannot alter the query */
    List<?> formatDefines = parentDescriptorElement.selectNodes("//format_define").stream()
            .filter(node -> format.equals(((Element) node).attributeValue(NAME_ATTR)))
            .collect(toList());

    // The format_define search covers the whole document, not just this subtree. With several
    // matches the first is used.
    if (formatDefines.size() != 1) {
      log.debug(
              "Expected exactly one format_define with name {} but found {}",
              format, formatDefines.size());
      if (formatDefines.size() == 0) {
        return null;
      }
    }

    return (Element) formatDefines.get(0);
  }

  /**
   * Return descriptor element for field name from parent descriptor
   * element, using the format of setting descriptors. Return null if there
   * is no matching entry.
   *
   * @param name                    field name
   * @param parentDescriptorElement descriptor
   * @return null, or descriptor for specified field
   */
  @VisibleForTesting
  protected static Element findDescriptorForField(String name,
                                                  Element parentDescriptorElement) {
    /* Search and return proper descriptor subelement */
    if (parentDescriptorElement == null) {
      return null;
    }

    /* Find direct child or child in conditional subtree */
    List<Element> descriptors = new LinkedList<Element>();
    for (Iterator<Element> i = parentDescriptorElement.elementIterator();
         i.hasNext();) {
      Element child = i.next();
      if ("element".equals(child.getName()) &&
              name.equals(child.attributeValue("name"))) {
        descriptors.add(child);
      } else if ("conditional".equals(child.getName())) {
        for (Iterator<Element> j = child.elementIterator(); j.hasNext();) {
          Element grandchild = j.next();
          if ("element".equals(grandchild.getName()) &&
                  name.equals(grandchild.attributeValue("name"))) {
            descriptors.add(grandchild);
          }
        }
      }
    }

    // Unlike findDescriptor, an empty result is not logged, while duplicates are. The first match
    // wins.
    if (descriptors.size() != 1) {
      if (descriptors.size() == 0) {
        return null;
      }
      log.debug("Expected descriptor to have exactly one entry for field {}, but found {}",
              name, descriptors.size());
    }

    return descriptors.get(0);
  }

  /**
   * Given an element, populate it with empty sub-elements corresponding to the
   * containers or fields as described in its descriptor.
   * Dynamic arrays and dictionaries are added empty; fixed arrays get one
   * entry per index up to their max.
   *
   * @param parent     the element to fill in with fields from the descriptor
   * @param descriptor of the parent, which is expected to be not-null
   * @param validator  context
   */
  private static void populateFields(final Element parent,
                                     final Element descriptor, final Validator validator) {
    // Only direct "element" children are used. Entries inside "conditional" are not prepopulated.
    for (Element fieldDescriptor : descriptor
            .elements("element")) {
      String name = fieldDescriptor.attributeValue(NAME_ATTR);
      String type = fieldDescriptor.attributeValue(TYPE_ATTR);

      /* Process entries for this element of appropriate cardinality */
      validator.checkArgument(name != null, "Element for parent %s missing required name", parent.getName());
      validator.checkArgument(type != null, "Element %s for parent %s missing required type", name, parent.getName());
      // Only "list" types are containers. Every other type becomes an empty value element.
      if ("list".equals(type)) {

        /* It's a container of some sort, not a field value, so it has to
         * have attribute(s) to distinguish it in some way (array or dictionary) */
        Element indexAttribute =
                (Element) fieldDescriptor.selectSingleNode(
                        "attr[@name='" + INDEX_ATTR + "']");
        /* Check for dynamic array */
        boolean isDynamicArray = fieldDescriptor.selectSingleNode(
                "attr[@name='" + COUNT_ATTR + "']") != null;
        boolean isDynamicDictionary =
                fieldDescriptor.selectSingleNode("attr[@name='"
                        + COMPLETE_ATTR + "']") != null;
        // Dynamic arrays and dictionaries get one placeholder that the constructors recognise as
        // empty: count="0" or complete="true".
        if (isDynamicArray) {
          /* Populate with an empty container, so decisions on what to
           * include can be deferred to set_setting command execution */
          Element listElement = parent.addElement(name);
          listElement.addAttribute(COUNT_ATTR, "0");
        } else if (isDynamicDictionary) {
          Element listElement = parent.addElement(name);
          listElement.addAttribute(COMPLETE_ATTR, "true");
        } else if (isDictionary(name, fieldDescriptor)) {
          /* Fixed dictionaries are not prepopulated */
        } else {
          /* Fixed array: one entry per index, up to the descriptor's max */
          int maxIndex = 1;
          if (indexAttribute != null) {
            // The index attribute must carry a numeric max. For example, max="3" creates three
            // entries, and the second and third carry index 2 and 3.
            maxIndex = Integer.parseInt(
                    indexAttribute.attributeValue(MAX_ATTR));
          }
          for (int entryIndex = 1; entryIndex <= maxIndex; ++entryIndex) {
            Element listElement = parent.addElement(name);
            if (entryIndex != 1) {
              listElement.addAttribute(INDEX_ATTR,
                      Integer.toString(entryIndex));
            }

            // Nested lists are filled recursively using the same rules.
            populateFields(listElement, fieldDescriptor, validator);
          }
        }
      } else {
        /* Plain value field */
        parent.addElement(name);
      }
    }
  }

  private static Element createErrorElement(final int errorId, final String errorDescription,
                                            final String errorHint) {
    return createWarningErrorElement("error", errorId, errorDescription, errorHint);
  }

  private static Element createWarningElement(final int errorId,
                                              final String errorDescription, final String errorHint) {
    return createWarningErrorElement("warning", errorId, errorDescription, errorHint);
  }

  private static Element createWarningErrorElement(final String type,
                                                   final int errorId, final String errorDescription, final String errorHint) {
    Element errorElem = DocumentHelper.createElement(type)
            .addAttribute("id", Integer.toString(errorId));
    errorElem.addElement("desc").setText(errorDescription);
    // The hint element is written only when a hint is given.
    if (errorHint != null) {
      errorElem.addElement("hint").setText(errorHint);
    }
    return errorElem;
  }

  private static List<Element> findChildrenByName(final List<Element> parents, final String name) {
    // A null input stays null, meaning no device response is known. This is distinct from an empty
    // list, which means the response had no matching elements.
    return parents == null ? null : parents.stream()
            .flatMap(e -> e.elements(name).stream()).collect(toList());
  }

  private static List<Element> filterElementsByIndex(final List<Element> elements, final int index) {
    // Index 1 matches both a missing index and index="1". Any other index attribute must be
    // numeric.
    return elements == null ? null : elements.stream()
            .filter(e -> (index == 1 && e.attributeValue(INDEX_ATTR) == null) ||
                    (e.attribute(INDEX_ATTR) != null &&
                            index == Integer.parseInt(e.attributeValue(INDEX_ATTR))))
            .collect(toList());
  }

  private static List<Element> filterElementsByName(final List<Element> elements, final String name) {
    // A null name matches only elements that have no name attribute.
    return elements == null ? null : elements.stream()
            .filter(e -> Objects.equals(name, e.attributeValue(NAME_ATTR)))
            .collect(toList());
  }


  /*
   * Heuristic :
   * - Check the first entry in the query setting reply.
   * - If it has a name attribute, it's a dictionary.
   * - otherwise consult descriptor.
   */
  private static boolean isDictionary(String settingName, List<Element> settingElements,
                                      Element fieldDescriptor) {
    // A name attribute on the first instance is enough to make a dictionary, whatever the
    // descriptor says.
    Element firstElement = settingElements.get(0);
    if (firstElement.attribute(NAME_ATTR) != null) {
      return true;
    }
    return isDictionary(settingName, fieldDescriptor);
  }

  private static boolean isDictionary(String settingName, Element fieldDescriptor) {
    if (fieldDescriptor != null) {
      if (!"element".equals(fieldDescriptor.getName()) &&
              !"descriptor".equals(fieldDescriptor.getName())) {
        log.debug(
                "Unexpected element {} passed when checking whether "
                        + "field {} is a dictionary", fieldDescriptor.getName(), settingName);
      }
      /* Assume name attr always present if dictionary */
      return fieldDescriptor.elements("attr").stream()
              .filter(e -> NAME_ATTR.equals(e.attributeValue("name"))).findAny().isPresent();
    }
    return false;
  }

  private static boolean isDictionaryDynamic(String settingName,
                                             List<Element> instances, Element fieldDescriptor) {
    Element firstElement = instances.get(0);
    if (firstElement.attributeValue(COMPLETE_ATTR) != null) {
      return true;
    }
    if (fieldDescriptor != null) {
      if (!"element".equals(fieldDescriptor.getName()) &&
              !"descriptor".equals(fieldDescriptor.getName())) {
        log.debug(
                "Unexpected element {} passed when checking "
                        + "whether field {} is a dynamic dictionary", fieldDescriptor.getName(), settingName);
      }
      return fieldDescriptor.selectSingleNode("attr[@name='"
              + COMPLETE_ATTR + "']") != null;
    }
    return false;
  }

  private static boolean isArray(String settingName, List<Element> settingElements,
                                 Element descriptor) {
    /* Check element */
    Element firstElement = settingElements.get(0);
    if (firstElement.attribute(COUNT_ATTR) != null) {
      return true;
    }
    // Any children on the first instance make it an array, even when there is only one instance.
    if (firstElement.elements().size() > 0) {
      return true;
    }
    // An index attribute on the second instance also marks an array. The first instance may
    // legitimately lack one.
    if (settingElements.size() > 1 &&
            settingElements.get(1).attribute(INDEX_ATTR) != null) {
      return true;
    }

    /* Check descriptor for container corresponding to this group */
    if (descriptor != null && descriptor.element("element") != null) {
      // A descriptor with nested element definitions describes a group, so it is also treated as
      // an array.
      return true;
    }
    if (descriptor != null &&
            descriptor.elements("attr").stream().filter(e -> INDEX_ATTR.equals(e.attributeValue("name"))).findAny()
                    .isPresent()) {
      return true;
    }
    return false;
  }

  private static boolean containsWarningOrError(List<Element> deviceResponseElement) {
    return deviceResponseElement != null && containsWarningOrError(deviceResponseElement.stream());
  }

  private static boolean containsWarningOrError(Stream<Element> deviceResponseElement) {
    // Only direct error or warning children of each response element are detected.
    return deviceResponseElement != null && deviceResponseElement
            .anyMatch(e -> e.selectSingleNode("error|warning") != null);
  }

  /**
   * @param element
   *     Either root element for state command or child element for setting
   *     or other structure
   * @return Whether the input element is for state
   */
  private static boolean isState(final Element element) {
    // The absolute path tests the document root, not the element itself. Every element in a
    // set_state or query_state document therefore counts as state.
    return element.selectSingleNode("/set_state|/query_state|/state") != null;
  }

  /**
   * Field value types from descriptors, looked up by their descriptor name.
   */
  private enum Type {
    none("none"),
    string("string"),
    multiline_string("multiline_string"),
    password("password"),
    int32("int32"),
    uint32("uint32"),
    hex32("hex32"),
    Ox_hex32("0x_hex32"), /* descriptor name is not a valid Java identifier */
    float_type("float"),
    enum_type("enum"),
    enum_multi("enum_multi"),
    on_off("on_off"),
    boolean_type("boolean"),
    ipv4("ipv4"),
    fqdnv4("fqdnv4"),
    fqdnv6("fqdnv6"),
    list("list"),
    raw_data("raw_data"),
    xbee_ext_addr("xbee_ext_addr"),
    file_name("file_name"),
    mac_addr("mac_addr"),
    datetime("datetime");

    private String name;

    Type(String name) {
      this.name = name;
      Holder.map.put(name, this);
    }

    /**
     * Lookup map from descriptor name to type; held in a nested class because
     * enum constructors cannot access the enum's own static fields.
     */
    private static class Holder {
      private static Map<String, Type> map = new HashMap<>();
    }

    private static Optional<Type> readTypeAttribute(String fieldName, Element fieldDescriptor) {
      if (fieldDescriptor == null) {
        return Optional.empty();
      }
      String typeValue = fieldDescriptor.attributeValue(TYPE_ATTR);
      if (typeValue == null) {
        return Optional.empty();
      }
      // Every descriptor name in Holder.map is lower case. The lookup lowercases the descriptor
      // value so that "Float" still resolves to float_type. A name that is not listed gives an
      // empty result and the field gets a null type.
      final Type type = Holder.map.get(typeValue.toLowerCase());
      if (type == null) {
        log.debug("Invalid type name {} specified in descriptor for "
                + "field {}", typeValue, fieldName);
        return Optional.empty();
      }
      return Optional.of(type);
    }
  }

  private enum Access {
    read_write,
    read_only,
    write_only;

    private static Optional<Access> readAccessAttribute(final String settingName,
                                                        final Element settingDescriptor) {
      if (settingDescriptor == null) {
        return Optional.empty();
      }

      String accessValue = settingDescriptor.attributeValue(ACCESS_ATTR);
      if (accessValue == null) {
        return Optional.empty();
      }

      try {
        // Descriptor access values are matched without regard to case, so "Read_Only" becomes
        // read_only. Any other value is logged and treated as absent, and the node then inherits
        // its parent's access.
        return Optional.of(Access.valueOf(accessValue.toLowerCase()));
      } catch (IllegalArgumentException e) {
        log.debug("Invalid access value {} specified in descriptor for "
                + "setting {}", accessValue, settingName);
        return Optional.empty();
      }

    }
  }
}
