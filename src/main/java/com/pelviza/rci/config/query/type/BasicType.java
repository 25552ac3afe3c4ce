package com.pelviza.rci.config.query.type;

import com.pelviza.rci.Types;
import com.pelviza.rci.config.query.InvalidSettingException;
import com.pelviza.rci.descriptor.Element;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A setting whose value can be specified with exactly one leaf.
 * @param <T> the type of the concrete type itself
 */
public abstract class BasicType<T extends BasicType<T>> implements Type<T> {
    
    private static final Logger LOG = LoggerFactory.getLogger(BasicType.class);
    
    /**
     * The setting element descriptor.
     */
    private final Element descriptor;
    
    /**
     * The setting instance metadata.
     */
    private final Map<String, String> attributes;
    
    /**
     * {@code true} if the setting is managed; {@code false} otherwise.
     */
    private final boolean isManaged;
    
    /**
     * The setting's purview relative to overrides.
     */
    private final Purview purview;
    
    /**
     * Constructs a new {@code BasicType}.
     * 
     * @param descriptor  the setting or action descriptor
     * @param attributes  the setting metadata; {@code null} is represented by 
     *                    an unmodifiable empty map
     * @param isManaged   if the setting is part of a managed profile
     * @param purview     the setting's purview relative to overrides
     */
    public BasicType(Element descriptor, Map<String, String> attributes, 
            boolean isManaged, Purview purview) {
        this.descriptor = descriptor;
        // The stored map is always non-null and read-only, so callers can read attributes without
        // a null check.
        this.attributes = attributes == null ? Collections.emptyMap() : 
                Collections.unmodifiableMap(attributes);
        this.isManaged = isManaged;
        this.purview = purview;
    }
    
    /**
     * The setting element descriptor.
     * @return  the setting element descriptor
     */
    @Override
    public Element getDescriptor() {
        return descriptor;
    }

    /**
     * The setting instance metadata.
     * @return  the setting instance metadata
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }
    
    /**
     * Whether the setting is managed.
     * @return {@code true} if the setting is managed; {@code false} otherwise
     */
    @Override
    public boolean isManaged() {
        return isManaged;
    }
    
    /**
     * The setting purview.
     * @return the setting purview
     */
    @Override
    public Purview getPurview() {
        return purview;
    }
    
    /**
     * Whether the setting value is overridable.
     * @return {@code true} if the setting value is overridable; {@code false} 
     *         otherwise
     */
    public boolean isOverridable() {
        // Only a managed setting whose purview is MIXED or MATCHED takes values from the
        // overrides.
        return isManaged && (purview == Purview.MIXED 
            || purview == Purview.MATCHED);
    }
    
    /**
     * Returns the Java datatype-specific value.
     * @return the Java datatype-specific value
     */
    public abstract Object getValue();
    
    /**
     * Returns the datatype-specific canonical string representation of the 
     * value.
     * 
     * @return the datatype-specific canonical string representation of the 
     *         value
     */
    public abstract String getValueAsString();
    
    /**
     * Validates the setting value; does nothing by default.
     * @throws InvalidSettingException if the setting value is invalid
     */
    @Override
    public void validate() throws InvalidSettingException {}
    
    @Override
    public Optional<Difference<T>> getDifferences(Optional<T> device, 
                                                  List<Map<String, String>> matched,
                                                  String path,
                                                  RemediationMetadata metadata,
                                                  boolean validate)
            throws InvalidSettingException {
        // The path is the parent path concatenated with this setting's name, so the parent path
        // must already end with its separator.
        String p = path + getDescriptor().getName();
        
        // Unmanaged settings never report a difference.
        if(!isManaged) {
            return Optional.empty();
        }
        
        if(purview == Purview.MATCHED || purview == Purview.MIXED) {
            String value = getValue(matched, p);
            
            LOG.debug("Purview {} value {} for {} from {}", purview, value, p, 
                matched);
            
            // An override value, even an empty string, replaces this setting's own value as the
            // expected one.
            if(value != null) {
                // The override arrives as text, so it is wrapped as a string and then specialized
                // to this setting's concrete type before comparison.
                BasicString overrideSetting = new BasicString(getDescriptor(), 
                    getAttributes(), value);
                
                if(validate) {
                    overrideSetting.validate();
                }
                
                @SuppressWarnings("unchecked")
                T override = (T)Types.specialize(overrideSetting);
                
                return override.getDifference(device, p, metadata);
            }
            
            // A MATCHED setting requires an override; without one the path is recorded as missing
            // and counted as one difference and one not configured.
            if(purview == Purview.MATCHED) {
                metadata.addMissingOverridePath(p);
                
                return Optional.of(new Difference<>(device, null, 1, 1));
            }
        }
        
        // Reached for other purviews and for MIXED without an override; this setting's own value
        // is then expected.
        return getDifference(device, p, metadata);
    }
    
    private String getValue(List<Map<String, String>> matched, String path) {
        for(Map<String, String> m : matched) {
            // The first map holding the path wins, so list order sets precedence; containsKey lets
            // a mapped null value stop the search.
            if(m.containsKey(path)) {
                return m.get(path);
            }
        }
        
        return null;
    }
    
    /**
     * The default difference mechanism, compares the values and returns 
     * {@code this} in case of a mismatch.
     * 
     * @param actual    the corresponding setting to compare against (supplied 
     *                  from a device)
     * @param path      the setting configuration path from the root group
     * @param metadata  remediation metadata populated during the diff 
     *                  operation
     * @return  {@code this}, wrapped in an {@link Optional}, if it differs from 
     *          {@code actual} or the empty {@link Optional} otherwise
     */
    public Optional<Difference<T>> getDifference(Optional<T> actual, String path, RemediationMetadata metadata) {
        // note the unchecked cast below; to avoid exceptions, we rely on this 
        // to be true
        if(actual.isPresent() && Objects.equals(getValue(), actual.get().getValue())) {
            // Equal values, including both null, mean no difference; a missing device setting
            // always counts as one.
            return Optional.empty();
        }
        
        metadata.addRemediatedPath(path);
        
        // Each mismatching leaf counts as exactly one difference.
        return Optional.of(new Difference<>(actual, (T)this, 1));
    }

    @Override
    public int hashCode() {
        // Only the base fields are hashed; subclasses hash only their values.
        return Objects.hash(this.attributes, this.descriptor, this.isManaged, 
                this.purview);
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }
        if(obj == null) {
            return false;
        }
        if(!(obj instanceof BasicType)) {
            return false;
        }
        
        BasicType other = (BasicType)obj;
        
        return Objects.equals(this.attributes, other.attributes)
                && Objects.equals(this.descriptor, other.descriptor)
                && this.isManaged == other.isManaged
                && this.purview == other.purview;
    }
    
    @Override
    public String toString() {
        // Attributes are printed only inside this managed format or the unmanaged attribute format
        // below.
        if(isManaged) {
            return String.format("isManaged: %s, purview: %s, attributes: %s", 
                    isManaged, purview, attributes);
        }
        
        if(attributes.isEmpty()) {
            // The empty result lets subclasses print only their value.
            return "";
        }
        
        return String.format("{attributes: %s}", attributes);
    }
}
