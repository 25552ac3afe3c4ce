package com.pelviza.rci.config.query.type;

import com.pelviza.rci.descriptor.Element;

import java.util.Map;

/**
 * A setting of type none, which carries no value.
 */
public final class None extends BasicType<None> {
    
    /**
     * Constructs a new {@code None}.
     *
     * @param descriptor  the descriptor for this setting
     * @param attributes  the customer-specific attributes
     * @param isManaged   {@code true} if the setting is managed; {@code false} 
     *                    otherwise
     * @param purview     the option meaning of the value with respect to the 
     *                    overrides dictionary
     */
    public None(Element descriptor, Map<String, String> attributes, 
            boolean isManaged, Purview purview) {
        super(descriptor, attributes, isManaged, purview);
    }
    
    
    /**
     * A setting of type none has no value.
     * 
     * @return {@code null}
     */
    @Override
    public Object getValue() {
        // Callers reading values generically must expect null here.
        return null;
    }
    
    
    /**
     * A setting of type none has no value.
     * 
     * @return the empty string
     */
    @Override
    public String getValueAsString() {
        // Returns "" rather than null, so string callers need no null check. This text matches an
        // empty string value.
        return "";
    }
}
