package com.pelviza.rci.descriptor;

import com.pelviza.rci.Types;
import com.google.common.base.Joiner;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class representing an element descriptor
 */
public class Element extends Nested {
    private static final Logger LOG = LoggerFactory.getLogger(Element.class);

    private final String name;

    private final Types type;

    private final String desc;

    private final String min;

    private final String max;

    private final String format;

    private final String defaultValue;

    private final Access access;

    private final String units;

    private final List<Value> values;

    private final Map<String, Attr> attributes;

    private final Map<String, Element> elements;

    public Element(String name,
                   Types type,
                   String desc,
                   String min,
                   String max,
                   String format,
                   String defaultValue,
                   Access access,
                   String units,
                   List<Value> values,
                   List<Attr> attributes,
                   List<Element> elements) {
        this.name = name;
        this.type = type;
        this.desc = desc;
        this.min = min;
        this.max = max;
        this.format = format;
        this.defaultValue = defaultValue;
        this.access = access;
        this.units = units;
        this.values = values;

        // Attributes and child elements are keyed by name. If two entries share a name, the one
        // later in the list wins. Both lists must be non-null.
        this.attributes = new HashMap<>();
        attributes.forEach(a -> this.attributes.put(a.getName(), a));

        this.elements = new HashMap<>();
        elements.forEach(e -> this.elements.put(e.getName(), e));

        if (LOG.isDebugEnabled()) {
            // The values list is joined only when debug logging is on.
            LOG.debug("Element name={}, type={}, min={}, max={}, values={}", name, type, min, max, Joiner.on(",").join(values));
            if (attributes.size() > 0) {
                LOG.debug("Element attributes: {}", attributes.stream().map(Attr::getName).collect(Collectors.joining(",")));
            }
        }
    }

    /**
     * Gets the name of the API
     * @return the name of the API
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the type of the API
     * @return the type of the API
     */
    public Types getType() {
        return type;
    }

    /**
     * Gets the description of the API
     * @return the description of the API
     */
    public String getDesc() {
        return desc;
    }

    /**
     * Gets the minimum value of the API or null if not available
     * @return the min value of the API
     */
    public String getMin() {
        return min;
    }

    /**
     * Gets the maximum value of the API or null if not available
     * @return the max value of the API
     */
    public String getMax() {
        return max;
    }

    /**
     * Gets the format name of the API or null if not available
     * @return the format of the API
     */
    public String getFormatName() {
        return format;
    }

    /**
     * Gets the default value of the API or null if not available
     * @return the defaultValue of the API
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Gets the access value of the API
     * @return the access value of the API
     */
    public Access getAccess() {
        return access;
    }

    /**
     * Gets the units of the API or null if not available
     * @return the units of the API
     */
    public String getUnits() {
        return units;
    }

    /**
     * Returns a (maybe empty) list of possible values of the API
     * @return a list of possible values of the API
     */
    public List<Value> getValues() {
        return values;
    }

    /**
     * Returns the live map, not a copy, so changes are visible through this element.
     */
    @Override
    public Map<String, Attr> getAttributes() {
        return attributes;
    }

    @Override
    public Attr getAttribute(String attr) {
        return attributes.get(attr);
    }

    /**
     * Returns the live, modifiable map. Compare getNested, which wraps the same map read-only.
     */
    @Override
    public Map<String, Element> getElements() {
        return elements;
    }

    /**
     * Looks up a direct child only. Use the varargs overload to walk a path.
     */
    public Optional<Element> getElement(String name) {
        Element result = elements.get(name);
        if (result == null) {
            return Optional.empty();
        }
        return Optional.of(result);
    }

    /**
     * Searches for an element by a path of element names relative to this element
     * @param path the path of elements
     * @return the element at the end of the path or null if not present
     */
    public Element getElement(String... path) {
        if (path == null) {
            throw new IllegalArgumentException("The path must not be null");
        }

        // An empty path resolves to this element itself, which ends the recursion.
        if (path.length == 0) {
            return this;
        }

        // Drops the first name and recurses into the matching child. For example, ("a","b") looks
        // up child "a", then calls getElement("b") on it.
        String[] childPath = new String[path.length - 1];
        System.arraycopy(path, 1, childPath, 0, childPath.length);
        Element e = elements.get(path[0]);
        if (e != null) {
            return e.getElement(childPath);
        }
        return null;
    }

    /**
     * This is a read-only view over the same elements map, so later changes to the map still show
     * through.
     */
    @Override
    public Map<String, Nested> getNested() {
        return Collections.unmodifiableMap(elements);
    }

    @Override
    public Optional<Nested> getNested(String name) {
        Nested result = elements.get(name);
        if (result == null) {
            return Optional.empty();
        }
        return Optional.of(result);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        if (name != null) {
            builder.append("name: ").append(name).append(", ");
        }
        if (type != null) {
            builder.append("type: ").append(type).append(", ");
        }
        if (desc != null) {
            builder.append("desc: ").append(desc).append(", ");
        }
        if (min != null) {
            builder.append("min: ").append(min).append(", ");
        }
        if (max != null) {
            builder.append("max: ").append(max).append(", ");
        }
        if (format != null) {
            builder.append("format: ").append(format).append(", ");
        }
        if (defaultValue != null) {
            builder.append("defaultValue: ").append(defaultValue).append(", ");
        }
        if (access != null) {
            builder.append("access: ").append(access).append(", ");
        }
        if (units != null) {
            builder.append("units: ").append(units).append(", ");
        }
        if (values != null) {
            builder.append("values: ").append(values).append(", ");
        }
        if (attributes != null) {
            builder.append("attributes: ").append(attributes).append(", ");
        }
        if (elements != null) {
            builder.append("elements: ").append(elements);
        }
        builder.append("}");
        return builder.toString();
    }
}
