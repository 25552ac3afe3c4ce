package com.pelviza.rci.config.query.type;

import com.pelviza.rci.descriptor.Element;

import java.util.Map;
import java.util.Objects;

/**
 * Boolean setting value.
 */
public final class BasicBoolean extends BasicType<BasicBoolean> {
    
    /**
     * The raw boolean value.
     */
    private final boolean value;
    
    
    /**
     * Constructs a new {@code BasicBoolean}.
     *
     * @param descriptor  the descriptor for this setting
     * @param attributes  the customer-specific attributes
     * @param isManaged   {@code true} if the setting is managed; {@code false} 
     *                    otherwise
     * @param purview     the option meaning of the value with respect to the 
     *                    overrides dictionary
     * @param value       the boolean setting itself
     */
    public BasicBoolean(Element descriptor, Map<String, String> attributes, 
            boolean isManaged, Purview purview, boolean value) {
        super(descriptor, attributes, isManaged, purview);
        this.value = value;        
    }
    
    
    @Override
    public Boolean getValue() {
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
        // ON_OFF settings render as "on"/"off"; every other boolean type falls back to
        // "true"/"false".
        switch (getDescriptor().getType()) {
            case ON_OFF:
                return value ? "on" : "off";
            default:
                return Boolean.toString(value);
        }
    }
    
    
    @Override
    public int hashCode() {
        // Hashes only the value while equals also compares the inherited fields; equal objects
        // still share a hash, but instances differing only in descriptor or attributes collide.
        return Objects.hash(this.value);
    }
    
    
    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }
        // The base check runs first so descriptor, attributes, managed flag and purview must all
        // match before the value is compared.
        if(!super.equals(obj)) {
            return false;
        }
        if(!(obj instanceof BasicBoolean)) {
            return false;
        }
        
        BasicBoolean other = (BasicBoolean)obj;
        
        return this.value == other.value;
    }
    
    
    @Override
    public String toString() {
        // The base string is empty for an unmanaged setting without attributes, so the output is
        // then just "true" or "false".
        return super.toString() + value;
    }
}
