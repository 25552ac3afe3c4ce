package com.pelviza.rci.config.query.type;

import com.pelviza.rci.config.query.InvalidSettingException;
import com.pelviza.rci.descriptor.Element;

import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Text setting values.
 */
public final class BasicString extends BasicType<BasicString> {
    
    private static final Logger LOG = LoggerFactory.getLogger(BasicString.class);
    
    /**
     * The raw string value.
     */
    private final String value;
    
    
    /**
     * Constructs a new unmanaged {@code BasicString}.
     * 
     * @param descriptor  the descriptor for this setting
     * @param attributes  the customer-specific attributes
     * @param value       the string setting itself
     */
    public BasicString(Element descriptor, Map<String, String> attributes, 
            String value) {
        // An unmanaged setting has no purview, so it is passed as null.
        this(descriptor, attributes, false, null, value);
    }    
    
    /**
     * Constructs a new {@code BasicString}.
     *
     * @param descriptor  the descriptor for this setting
     * @param attributes  the customer-specific attributes
     * @param isManaged   {@code true} if the setting is managed; {@code false} 
     *                    otherwise
     * @param purview     the option meaning of the value with respect to the 
     *                    overrides dictionary
     * @param value       the string setting itself
     */
    public BasicString(Element descriptor, Map<String, String> attributes, 
            boolean isManaged, Purview purview, String value) {
        super(descriptor, attributes, isManaged, purview);
        this.value = value;        
    }
    
    
    @Override
    public String getValue() {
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
        return value;
    }
    
    
    @Override
    public void validate() throws InvalidSettingException {
        // Checks the raw text against the descriptor and the instance attributes.
        Validator.validateValue(getDescriptor(), getAttributes(), getValue());
    }
    
    
    @Override
    public int hashCode() {
        // Hashes only the value, which may be null; equals also compares the inherited fields.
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
        if(!(obj instanceof BasicString)) {
            return false;
        }
        
        BasicString other = (BasicString)obj;
        
        // Null-tolerant comparison, because the string value may be null.
        return Objects.equals(this.value, other.value);
    }
    
    
    @Override
    public String toString() {
        String bt = super.toString();
        // An empty base string means unmanaged with no attributes, so only the value is printed.
        if(bt.length() == 0) {
            return String.format("{value: %s}", value);
        } else {
            return String.format("{%s, value: %s}", bt, value);
        }
    }
}
