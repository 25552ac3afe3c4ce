package com.pelviza.rci.descriptor;

import java.util.List;

/**
 * A class representing one allowed value of an element or attr descriptor
 */
public class Value {
    private final String value;

    private final String desc;

    private final String type;

    private final String min;

    private final String max;

    private final List<RciDescriptor> descriptors;

    /**
     * The descriptors list is stored as passed, without copying.
     */
    public Value(String value, String desc, String type, String min, String max, List<RciDescriptor> descriptors) {
        this.value = value;
        this.desc = desc;
        this.type = type;
        this.min = min;
        this.max = max;
        this.descriptors = descriptors;
    }

    /**
     * Gets the allowed value
     * @return the allowed value
     */
    public String getValue() {
        // Returns the raw descriptor text, with no parsing by type.
        return value;
    }
}
