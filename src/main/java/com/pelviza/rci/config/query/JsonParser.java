/*
 * Builds a tree of Group, Indexed, Dictionary and basic values from a JSON settings document,
 * guided by a descriptor. readJson reads the root @managed and @scope flags and hands off to
 * readNode, which walks each field and sends it by the descriptor's type to readBasic, readIndexed
 * or readDictionary. Collection entries recurse back into readNode. The managed flag and purview
 * pass down the tree: each level keeps its parent's unless its own node carries @managed or
 * @scope. When validate is set, unknown or stray fields and each built object's validate() raise
 * InvalidSettingException; otherwise most such problems are only logged.
 */
package com.pelviza.rci.config.query;

import com.pelviza.rci.Types;
import com.pelviza.rci.config.query.type.BasicString;
import com.pelviza.rci.config.query.type.BasicType;
import com.pelviza.rci.config.query.type.Dictionary;
import com.pelviza.rci.config.query.type.Group;
import com.pelviza.rci.config.query.type.Indexed;
import com.pelviza.rci.config.query.type.Type;
import com.pelviza.rci.config.query.type.Type.Purview;
import com.pelviza.rci.descriptor.Attr;
import com.pelviza.rci.descriptor.Element;
import com.pelviza.rci.descriptor.Nested;
import com.pelviza.rci.descriptor.RciDescriptor;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * The {@code JsonParser} is used to create a {@link Group} tree from an
 * {@link RciDescriptor} and a {@link JsonNode}.
 * </p>
 * 
 */
public class JsonParser {

    private static final Logger LOG = LoggerFactory.getLogger(JsonParser.class);

    /**
     * Keys starting with @ are flags or attributes, and keys starting with # hold a collection's
     * entries or a basic setting's value.
     */
    private static final String MANAGED = "@managed";
    private static final String SCOPE = "@scope";
    private static final String COMPLETE = "@complete";
    private static final String COUNT = "@count";
    private static final String SHRINK = "@shrink";
    private static final String ENTRIES = "#entries";
    private static final String VALUE = "#value";

    /**
     * Carries only the validate flag, which is copied into the parser by JsonParser(Builder); a
     * new Builder leaves validation off.
     */
    public static class Builder {
        boolean validate = false;

        public Builder() {
        }

        public Builder withValidation() {
            validate = true;
            return this;
        }
    }

    /**
     * Every reserved name starts with @ or #. readNode skips them, attributes() leaves them out,
     * and firstOtherElement never reports them.
     */
    private final Set<String> RESERVED_NAMES = Sets.newHashSet(MANAGED,
            SCOPE,
            COMPLETE,
            COUNT,
            SHRINK,
            VALUE,
            ENTRIES);

    /**
     * When true, unknown items, stray field names and failed validate() calls throw instead of
     * being logged or ignored.
     */
    public final boolean validate;

    public JsonParser() {
        this.validate = false;
    }

    public JsonParser(Builder bld) {
        this.validate = bld.validate;
    }

    public Group readJson(RciDescriptor descriptor, JsonNode tree) throws InvalidSettingException {
        boolean isManaged = isManaged(false, tree);
        Purview purview = getPurview(Purview.COMMON, tree);
        if (LOG.isDebugEnabled()) {
            // The joined list of top-level field names is built only when debug logging is on, so
            // the stream cost is skipped otherwise.
            String s = StreamSupport
                    .stream(Spliterators.spliteratorUnknownSize(tree.fieldNames(), Spliterator.ORDERED),
                            false)
                    .collect(Collectors.joining(","));
            LOG.debug("readJson {} in {}", s, tree);
        }
        return readNode(null, isManaged, purview, descriptor, tree);
    }

    private Group readNode(JsonNode parentOrNull, boolean parentManaged, Purview parentPurview,
            Nested descriptor,
            JsonNode node) throws InvalidSettingException {
        LOG.debug("readNode > {}", node);

        boolean isManaged = isManaged(parentManaged, node);
        Purview purview = getPurview(parentPurview, node);
        Map<String, Type<? extends Type<?>>> elements = new HashMap<>();
        Iterator<String> it = node.fieldNames();
        while (it.hasNext()) {
            String name = it.next();
            // The lookup runs before the reserved-name check, so reserved keys are looked up too,
            // but their result is never used.
            Optional<Nested> optDescriptor = descriptor.getNested(name);
            // we're only reading a group.
            if (isSpecial(name)) {
                // ignore the valid settings, inherited
                // @managed, @scope
                continue;
            } else if (isAttribute(name)) {
                // ignore attributes with only a warning
                Attr attr = descriptor.getAttribute(name.substring(1));
                if (attr == null) {
                    throw new InvalidSettingException("The attribute " + name
                            + " was not found in the descriptor for group " + descriptor.getName());
                }
                LOG.warn(
                        "Attribute {} described for setting {}, and configured in settings, but we are reading a group; we don't handle attributes here.",
                        name,
                        descriptor.getFQName());
            } else if (!optDescriptor.isPresent()) {
                // we don't need to process what we don't have a descriptor for
                LOG.debug("descriptor not present for {} in {}", name, descriptor);
                // Without validation, a field with no descriptor is dropped from the group.
                if (validate) {
                    throw new InvalidSettingException("The item " + name
                            + " was not found in the descriptor for group " + descriptor.getName());
                }
            } else {
                JsonNode child = node.get(name);
                Nested childDescriptor = optDescriptor.get();
                Types type = childDescriptor.getType();
                // Each child reader gets this group's effective managed flag and purview as its
                // parent values and may override them from the child's own node.
                if (type.isBasicType()) {
                    BasicType<?> basic = readBasic(isManaged, purview, childDescriptor, child);
                    elements.put(name, basic);
                } else if (type.isIndexedType()) {
                    Indexed childIndexed = readIndexed(isManaged, purview, childDescriptor, child);
                    elements.put(name, childIndexed);
                } else if (type.isDictionaryType()) {
                    Dictionary childDictionary = readDictionary(isManaged, purview, childDescriptor,
                            child);
                    elements.put(name, childDictionary);
                } else {
                    LOG.warn(
                            "Found a Group inside of a Group. This should never happen. Continuing but won't remediate this setting. Current descriptor: {}",
                            childDescriptor.getFQName());
                }
            }
        }
        LOG.debug("readNode < {}", elements);
        // The group holds only children that were read, keyed by their JSON field names.
        Group g = new Group(descriptor, isManaged, purview, elements);
        if (validate) {
            g.validate();
        }
        return g;
    }

    private boolean isSpecial(String name) {
        return RESERVED_NAMES.contains(name);
    }

    private Indexed readIndexed(boolean parentManaged, Purview parentPurview, Nested descriptor,
            JsonNode node) throws InvalidSettingException {
        LOG.debug("readIndexed > {} = {}", descriptor.getName(), node);

        boolean isManaged = isManaged(parentManaged, node);
        Purview purview = getPurview(parentPurview, node);
        // A count is kept only under the rules in getCount. @shrink, by contrast, is taken
        // whenever it is present, whatever the managed state.
        Optional<Integer> count = getCount(isManaged, node);

        Optional<Boolean> shrink = node.has(SHRINK)
                ? Optional.of(node.get(SHRINK).asBoolean())
                : Optional.empty();

        SortedMap<Integer, Group> entries = new TreeMap<>();
        // An array of entries gets keys numbered from 1, so [a, b, c] becomes 1→a, 2→b, 3→c. A
        // single non-array value becomes entry 1, and a missing #entries leaves the map empty.
        JsonNode entryList = node.get(ENTRIES);
        if (entryList == null) {
            LOG.debug("No entries for list");
        } else {
            if (entryList.isArray()) {
                Iterator<JsonNode> elements = entryList.elements();
                int index = 1;
                while (elements.hasNext()) {
                    JsonNode instance = elements.next();
                    // Each entry is read as a group with the collection's own descriptor and
                    // inherits the collection's effective flags.
                    entries.put(index++, readNode(node, isManaged, purview, descriptor, instance));
                }
            } else {
                entries.put(1, readNode(node, isManaged, purview, descriptor, entryList));
            }
        }
        LOG.debug("readIndexed < {}", entries);
        Indexed indexed = new Indexed(descriptor, count, shrink, isManaged, purview, entries);
        if (validate) {
            // The syntax check runs before indexed.validate(), so any plain field name beside the
            // @ and # keys is rejected first.
            validateCollectionSyntax(node, descriptor.getFQName());
            indexed.validate();
        }
        return indexed;
    }

    private Dictionary readDictionary(boolean parentManaged, Purview parentPurview,
            Nested descriptor,
            JsonNode node) throws InvalidSettingException {
        LOG.debug("readDictionary > {}", node);
        boolean isManaged = isManaged(parentManaged, node);
        Purview purview = getPurview(parentPurview, node);

        // @complete is resolved through getNodeValue, so it may be a plain boolean or an object
        // with #value.
        Optional<Boolean> complete = getComplete(isManaged, node);

        SortedMap<String, Group> entries = new TreeMap<>();

        JsonNode entriesJson = node.get(ENTRIES);
        if (entriesJson == null) {
            LOG.debug("No entries for dictionary");
        } else {
            // Keys of the #entries object become entry names. The TreeMap sorts them as strings,
            // so JSON order is not kept.
            if (entriesJson.isObject()) {
                Iterator<Map.Entry<String, JsonNode>> entriesItr = entriesJson.fields();
                while (entriesItr.hasNext()) {
                    Map.Entry<String, JsonNode> jsonEntry = entriesItr.next();
                    String name = jsonEntry.getKey();
                    JsonNode value = jsonEntry.getValue();
                    entries.put(name, readNode(node, isManaged, purview, descriptor, value));
                }
            } else {
                // A non-object #entries, such as an array, leaves the dictionary empty unless
                // validation turns it into an error.
                LOG.warn("The entry list is not an object {}", entriesJson);
                if (validate) {
                    throw new InvalidSettingException("The setting for " + descriptor.getFQName()
                            + " should contain entries");
                }
            }
        }
        LOG.debug("readDictionary < {}", entries);

        Dictionary dictionary = new Dictionary(descriptor, complete, isManaged, purview, entries);
        if (validate) {
            validateCollectionSyntax(node, descriptor.getFQName());
            dictionary.validate();
        }
        return dictionary;
    }

    @SuppressWarnings({
            "unused",
            "rawtypes"
    })
    private BasicType<?> readBasic(boolean parentManaged,
            Purview parentPurview,
            Nested nested,
            JsonNode node) throws InvalidSettingException {
        LOG.debug("readBasic > {}", node);
        boolean isManaged = isManaged(parentManaged, node);
        // The cast requires the descriptor of a basic-type setting to be an Element.
        Element element = (Element) nested;
        String value;
        JsonNode valueNode = node.get(VALUE);
        // Input shapes handled: a bare scalar gives an empty value and is rejected only when
        // managed and validating. An object without #value gives "". {"#value": 5} gives "5". A
        // container in #value always throws.
        if (node.isValueNode()) {
            value = "";
            if (isManaged) {
                if (validate) {
                    throw new InvalidSettingException(
                            "The setting for " + nested.getFQName() + " isn't an object.");
                }
            }
        } else if (valueNode == null) {
            value = "";
        } else if (valueNode.isValueNode()) {
            value = valueNode.asText();
        } else {
            throw new InvalidSettingException("The #value"
                    + "field for setting " + nested.getFQName()
                    + " holds a JSON container. (Not a simple value.)");
        }
        // A bare scalar has no field names, so it gets an empty attribute map.
        Map<String, String> attributes = attributes(node);
        BasicString string = new BasicString(element,
                attributes,
                isManaged,
                getPurview(parentPurview, node),
                value);
        // Only managed settings are checked for stray plain fields and passed to
        // string.validate().
        if (validate && isManaged) {
            String name = firstOtherElement(node);
            if (name != null) {
                throw new InvalidSettingException("The setting for "
                        + element.getFQName()
                        + " should not contain the " + name + " element");
            }
            string.validate();
        }
        LOG.debug("readBasic < {}", string);
        return Types.specialize(string);
    }

    private void validateCollectionSyntax(JsonNode node, String settingName)
            throws InvalidSettingException {
        // Unlike readBasic, this check runs for every collection whenever validation is on,
        // managed or not.
        String badFieldName = firstOtherElement(node);
        if (badFieldName != null) {
            throw new InvalidSettingException(
                    "The setting for " + settingName
                            + " has an invalid field name: " + badFieldName
                            + ". The collection should have all settings keyed by " + ENTRIES
                            + ".");
        }
    }

    private Map<String, String> attributes(final JsonNode node) {
        Map<String, String> attributes = new HashMap<>();
        node.fieldNames().forEachRemaining((n) -> {
            if (!RESERVED_NAMES.contains(n) && isAttribute(n)) {
                attributes.put(n.substring(1), node.get(n).asText());
            }
        });
        return attributes;
    }

    private boolean isAttribute(String name) {
        return name.startsWith("@");
    }

    /**
     * Returns the first such name in JSON field order, or null when every field is an @ key or
     * reserved.
     */
    private String firstOtherElement(JsonNode node) {
        // find the first name that is neither an attribute nor reserved
        Iterator<String> it = node.fieldNames();
        while (it.hasNext()) {
            String n = it.next();
            if (!n.startsWith("@") && !RESERVED_NAMES.contains(n)) {
                return n;
            }
        }
        return null;
    }

    private boolean isManaged(boolean parentManaged, JsonNode node) {
        if (node == null) {
            // there is no node, so this inherits the parent managed state.
            return parentManaged;
        }
        if (node.has(MANAGED)) {
            return node.get(MANAGED).asBoolean();
        }
        return parentManaged;
    }

    private Purview getPurview(Purview parentPurview, JsonNode node) {
        if (node == null || !node.has(SCOPE)) {
            return parentPurview;
        }
        JsonNode scope = node.get(SCOPE);
        return Purview.fromString(scope.textValue());
    }

    private boolean inheritManaged(JsonNode node) {
        if (node == null) {
            return false;
        }
        JsonNode managed = node.get(MANAGED);
        if (managed == null) {
            return true;
        }
        return managed.asBoolean(true);
    }

    private Optional<Integer> getCount(boolean parentManaged, JsonNode node) {
        if (node == null) {
            return Optional.empty();
        }
        JsonNode count = node.get(COUNT);
        if (count == null) {
            return Optional.empty();
        }
        if (count.canConvertToInt()) {
            return parentManaged ? Optional.of(count.asInt()) : Optional.empty();
        } else if (count.isObject() && isManaged(parentManaged, count)) {
            return count.has(VALUE) ? Optional.of(count.get(VALUE).asInt()) : Optional.empty();
        }
        return Optional.empty();
    }

    private Optional<Boolean> getComplete(boolean parentManaged, JsonNode node) {
        // Missing, unmanaged or value-less @complete all come back empty, so the dictionary
        // receives Optional.empty().
        Optional<JsonNode> valueNode = getNodeValue(parentManaged, COMPLETE, node);
        if (valueNode.isPresent()) {
            return Optional.of(valueNode.get().asBoolean());
        }
        return Optional.empty();
    }

    private Optional<JsonNode> getNodeValue(boolean parentManaged, String name, JsonNode node) {
        if (node == null) {
            return Optional.empty();
        }
        JsonNode child = node.get(name);
        if (child == null) {
            return Optional.empty();
        }
        if (child.isObject()) {
            if (isManaged(parentManaged, child)) {
                return child.has(VALUE) ? Optional.of(child.get(VALUE)) : Optional.empty();
            }
            return Optional.empty();
        }
        return Optional.of(child);
    }
}
