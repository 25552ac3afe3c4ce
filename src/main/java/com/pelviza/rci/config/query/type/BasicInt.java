package com.pelviza.rci.config.query.type;

import com.pelviza.rci.Types;
import com.pelviza.rci.descriptor.Element;

import java.util.Map;
import java.util.Objects;

/**
 * Integer setting values. Semantically an integer.
 */
public final class BasicInt extends BasicType<BasicInt> {
    
    /**
     * The raw integer value.
     */
    private final int value;
    
    
    /**
     * Constructs a new {@code BasicInt}.
     *
     * @param descriptor  the descriptor for this setting
     * @param attributes  the customer-specific attributes
     * @param isManaged   {@code true} if the setting is managed; {@code false} 
     *                    otherwise
     * @param purview     the option meaning of the value with respect to the 
     *                    overrides dictionary
     * @param value       the integer setting itself
     */
    public BasicInt(Element descriptor, Map<String, String> attributes, 
            boolean isManaged, Purview purview, int value) {
        super(descriptor, attributes, isManaged, purview);
        this.value = value;        
    }
    
    
    @Override
    public Integer getValue() {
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
        Types type = getDescriptor().getType();
        
        switch (type) {            
            case INT32:
                return Integer.toString(value, 10);
            case UINT32:
                // The int holds the raw 32 bits, so a UINT32 stored as -1 prints as 4294967295.
                return Integer.toUnsignedString(value, 10);
            case HEX32:
                // Hex output has no prefix and is upper case, for example 255 prints as FF.
                return Integer.toHexString(value).toUpperCase();
            case Ox_HEX32:
                // Same digits as HEX32 with a "0x" prefix, for example 255 prints as 0xFF.
                return "0x" + Integer.toHexString(value).toUpperCase();
            default:
                return Integer.toString(value, 10);
        }
    }
    
    
    @Override
    public int hashCode() {
        // Hashes only the value; equals additionally requires the inherited fields to match.
        return Objects.hash(this.value);
    }
    
    
    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }
        if(!super.equals(obj)) {
            return false;
        }
        if(!(obj instanceof BasicInt)) {
            return false;
        }
        
        BasicInt other = (BasicInt)obj;
        
        return this.value == other.value;
    }
    
    
    @Override
    public String toString() {
        // Uses the type-specific string so the text shows the value as its descriptor formats it.
        return super.toString() + getValueAsString();
    }
}
