package com.pelviza.rci.descriptor;

import java.util.List;

/**
 * A class representing an attr descriptor, such as the index or name of a list entry
 */
public class Attr {
    private final String name;

    private final String desc;

    private final String defaultValue;

    private final String value;

    private final String type;

    private final String min;

    private final String max;

    private final List<RciDescriptor> descriptors;

    private final List<Value> values;

    private final List<Element> elements;

    /**
     * The lists are stored as passed, without copying, so later changes by the caller show through
     * getValues().
     */
    public Attr(String name,
                String desc,
                String defaultValue,
                String value,
                String type,
                String min,
                String max,
                List<RciDescriptor> descriptors,
                List<Value> values,
                List<Element> elements) {
        this.name = name;
        this.desc = desc;
        this.defaultValue = defaultValue;
        this.value = value;
        this.type = type;
        this.min = min;
        this.max = max;
        this.descriptors = descriptors;
        this.values = values;
        this.elements = elements;
    }

    /**
     * Gets the name of the attribute
     * @return the name of the attribute
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the minimum value of the attribute or null if not available
     * @return the min value of the attribute
     */
    public String getMin() {
        // Bounds are kept as text and mean nothing until read by the attr's type.
        return min;
    }

    /**
     * Gets the maximum value of the attribute or null if not available
     * @return the max value of the attribute
     */
    public String getMax() {
        return max;
    }

    /**
     * Returns a (maybe empty) list of possible values of the attribute
     * @return a list of possible values of the attribute
     */
    public List<Value> getValues() {
        // The same list given to the constructor is returned, not a copy.
        return values;
    }
}
