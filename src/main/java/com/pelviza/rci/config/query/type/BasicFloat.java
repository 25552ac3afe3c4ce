package com.pelviza.rci.config.query.type;

import com.pelviza.rci.descriptor.Element;

import java.util.Map;

/**
 * Floating point setting values.
 */
public final class BasicFloat extends BasicType<BasicFloat> {
    
    /**
     * The raw floating point value.
     */
    private final double value;
    
    
    /**
     * Constructs a new {@code BasicFloat}.
     *
     * @param descriptor  the descriptor for this setting
     * @param attributes  the customer-specific attributes
     * @param isManaged   {@code true} if the setting is managed; {@code false} 
     *                    otherwise
     * @param purview     the option meaning of the value with respect to the 
     *                    overrides dictionary
     * @param value       the floating point setting itself
     */
    public BasicFloat(Element descriptor, Map<String, String> attributes, 
            boolean isManaged, Purview purview, double value) {
        super(descriptor, attributes, isManaged, purview);
        this.value = value;
    }
    
    
    @Override
    public Double getValue() {
        // The primitive is boxed to a new Double on every call.
        return value;
    }
    
    
    /**
     * Returns the datatype-specific canonical string representation of the 
     * value.
     * 
     * @return the datatype-specific canonical string representation of the 
     *         value
     */
    @Override
    public String getValueAsString() {
        // Double.toString switches to exponent form at 10^7 and above, so 1e10 prints as "1.0E10"
        // and 0.5 as "0.5".
        return Double.toString(value);
    }
    
    
    @Override
    public String toString() {
        // The value text is appended straight after super.toString(), with no separator added
        // here.
        return super.toString() + getValueAsString();
    }
}
