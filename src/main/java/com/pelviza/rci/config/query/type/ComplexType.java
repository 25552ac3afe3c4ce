package com.pelviza.rci.config.query.type;

import com.pelviza.rci.config.query.InvalidSettingException;
import com.pelviza.rci.descriptor.Nested;

import java.util.Map;
import java.util.stream.Stream;

/**
 * A setting that contains multiple child settings.
 * 
 * @param <T>       the type of the concrete type itself
 * @param <I> the type of the child settings
 */
public abstract class ComplexType<T extends Type<T>, I extends Type<?>> 
        implements Type<T> {
        
    /**
     * The setting element descriptor.
     */
    private final Nested descriptor;
    
    /**
     * {@code true} if the setting is managed; {@code false} otherwise.
     */
    private final boolean isManaged;
    
    /**
     * The setting purview.
     */
    private final Purview purview;
    
    /**
     * Constructs a new {@code ComplexType}.
     * 
     * @param descriptor  the setting element descriptor
     * @param isManaged   {@code true} if the setting is managed
     * @param purview     the setting purview
     */
    public ComplexType(Nested descriptor, boolean isManaged, Purview purview) {
        this.descriptor = descriptor;
        this.isManaged = isManaged;
        this.purview = purview;
    }
    
    /**
     * Builds a list of configuration paths and their corresponding overriden 
     * (if applicable) settings, and adds them to the supplied accumulator.
     * @param path      the configuration path to the settings accumulated so 
     *                  far
     * @param settings  the settings accumulated so far
     * @throws InvalidSettingException if an invalid setting value is encountered
     */
    public abstract void walkSettings(String path, 
            Stream.Builder<Map.Entry<String, BasicType<?>>> settings) 
            throws InvalidSettingException;
    
    /**
     * Returns the setting represented by a setting path, or {@code null} if the 
     * given path does not correspond to an actual setting.
     * 
     * @param path  the setting path to query
     * @return      the setting represented by {@code path}
     * @throws InvalidSettingException if an invalid setting value is encountered
     */
    public abstract BasicType getSettingType(String path) 
            throws InvalidSettingException;
    
    @Override
    public Nested getDescriptor() {
        return descriptor;
    }
    
    @Override
    public boolean isManaged() {
        return isManaged;
    }
    
    @Override
    public Purview getPurview() {
        return purview;
    }

    @Override
    public String toString() {
        if(isManaged) {
            // An unmanaged complex setting contributes nothing to a subclass's string.
            return String.format("isManaged: %s, purview: %s", isManaged, purview);
        }
        
        return "";
    }
}
