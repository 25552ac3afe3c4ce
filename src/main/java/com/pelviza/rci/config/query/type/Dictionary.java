package com.pelviza.rci.config.query.type;

import com.pelviza.rci.config.query.InvalidSettingException;
import com.pelviza.rci.descriptor.Attr;
import com.pelviza.rci.descriptor.Element;
import com.pelviza.rci.descriptor.Nested;
import com.pelviza.rci.descriptor.Value;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A setting, possibly including others, uniquely identified by a string key.
 */
public final class Dictionary extends ComplexType<Dictionary, Group> {
    
    private static Logger log = LoggerFactory.getLogger(Dictionary.class);
    /**
     * The dictionary entries, keyed by a string.
     */
    private final SortedMap<String, Group> entries;
    
    /**
     * This corresponds to the {@literal complete} attribute in the device XML 
     * output.
     */
    private final Optional<Boolean> complete;
    
    /**
     * Constructs a new unmanaged {@code Dictionary}.
     * 
     * @param descriptor  the descriptor for this setting
     * @param complete    whether the setting contains all the relevant child 
     *                    entries
     * @param entries     the map of setting name -> setting values
     */
    public Dictionary(Nested descriptor, Optional<Boolean> complete, 
            SortedMap<String, Group> entries) {
        this(descriptor, complete, false, null, entries);
    }    
    
    /**
     * Constructs a new {@code Dictionary}.
     *
     * @param descriptor  the descriptor for this setting
     * @param complete    whether the setting contains all the relevant child 
     *                    entries
     * @param isManaged   {@code true} if the setting is managed; {@code false} 
     *                    otherwise
     * @param purview     the option meaning of the value with respect to the 
     *                    overrides dictionary
     * @param entries     the map of setting name -> setting values
     */
    public Dictionary(Nested descriptor, Optional<Boolean> complete, 
            boolean isManaged, Purview purview, SortedMap<String, Group> entries) {
        super(descriptor, isManaged, purview);
        
        // The view blocks changes through this object, but the caller's map is not copied, so
        // later changes to it show through.
        this.entries = Collections.unmodifiableSortedMap(entries);
        this.complete = complete;
    }
    
    
    /**
     * The dictionary entries, keyed by a string key.
     * 
     * @return the dictionary entries, keyed by a string key.
     */
    public Map<String, Group> getEntries() {
        return entries;
    }
    
    public Dictionary withEntry(String name, Group group) {
        // The with methods copy and return a new Dictionary, leaving this one unchanged; an
        // existing name is replaced.
        SortedMap<String, Group> plusGroup = new TreeMap<>(this.entries);
        plusGroup.put(name, group);
        
        return new Dictionary(this.getDescriptor(), this.complete, 
            this.isManaged(), this.getPurview(), plusGroup);
    }
    
    /**
     * This corresponds to the {@literal complete} attribute in the device XML 
     * output.
     * 
     * @return whether the setting contains all the relevant child entries
     */
    public Optional<Boolean> isComplete() {
        return complete;
    }
    
    public Dictionary withComplete(Optional<Boolean> complete) {
        return new Dictionary(this.getDescriptor(), complete, this.isManaged(), 
            this.getPurview(), this.entries);
    }
    
    /**
     * Returns an optional {@link Group} entry identified by {@code name}, if it 
     * exists.
     * 
     * @param name  the name of the entry to get
     * @return      an optional {@link Group} entry identified by {@code name}, 
     *              if it exists
     */
    public Optional<Group> getNamedEntries(String name) {
        return Optional.ofNullable(this.entries.get(name));
    }
    
    /**
     * A {@code Dictionary} differs from the device's if:
     * <ul>
     * <li>At least one child entry differs; or
     * <li>This dictionary is <em>complete</em> and the device dictionary is 
     *     missing or has a different number of entries.
     * </ul>
     * 
     * {@inheritDoc }
     */
    @Override
    public Optional<Difference<Dictionary>> getDifferences(Optional<Dictionary> device, List<Map<String, String>> matched, String path, RemediationMetadata metadata, boolean validate) throws InvalidSettingException {       
        
        Map<String, Difference<Group>> entriesDiff = new HashMap<>();
        
        String p = path + getDescriptor().getName();
        
        for(Map.Entry<String, Group> entry : entries.entrySet()) {
            String k = entry.getKey();
            Group v = entry.getValue();
            
            // With no device dictionary every entry is compared against an absent group.
            Optional<Group> deviceGroup = device.isPresent() 
                ? device.get().getNamedEntries(k) 
                : Optional.empty();
            
            Optional<Difference<Group>> diff = v.getDifferences(deviceGroup, matched,
                p + "/" + k, metadata, validate);
            
            diff.ifPresent(groupDifference -> entriesDiff.put(k, groupDifference));
        }
        
        AtomicInteger numberOfDifferences = new AtomicInteger();
        AtomicInteger numberNotConfigured = new AtomicInteger();
        
         SortedMap<String, Group> expectedEntries = new TreeMap<>(), 
                actualEntries = new TreeMap<>();
        
        // A device dictionary without a complete attribute, or no device dictionary at all, is
        // treated as complete.
        Optional<Boolean> devComplete = device.isPresent() 
            ? Optional.of(device.get().isComplete().orElse(true))
            : Optional.of(true);
        
        // a complete dictionary whose entry count differs from the device's is 
        // a difference even when no single entry differs
        if(complete.orElse(false) && entriesDiff.isEmpty() && (!device.isPresent() 
                || entries.size() != device.get().getEntries().size())) {
            numberOfDifferences.incrementAndGet();
            
            metadata.addRemediatedPath(p);
        }

        // No differing entry and no count mismatch means the dictionaries match.
        if(entriesDiff.isEmpty() && numberOfDifferences.get() == 0) {
            return Optional.empty();
        }
        
        if(complete.orElse(false)) {
            // for a complete dictionary, pass along empty children for every entry
            for(Map.Entry<String, Group> entry : this.entries.entrySet()) {
                // Placeholders keep every key in the expected dictionary, so a complete dictionary
                // lists all its entries even when only some differ; differing entries overwrite
                // them below.
                expectedEntries.put(entry.getKey(), new Group(entry.getValue().getDescriptor(), new HashMap(0)));
            }
        }
        
        // Counts add up over the entries, for example two differing groups with 1 and 3
        // differences give 4 plus any count mismatch.
        entriesDiff.forEach((name, diff) -> {
            expectedEntries.put(name, diff.getExpected());
            numberOfDifferences.addAndGet(diff.getNumberOfDifferences());
            numberNotConfigured.addAndGet(diff.getNumberNotConfigured());
            // Only entries the device reported appear in the actual dictionary.
            if(diff.getActual().isPresent()) {                
                actualEntries.put(name, diff.getActual().get());
            }
        });
        
        Difference<Dictionary> difference = new Difference<>(
                Optional.of(new Dictionary(this.getDescriptor(), devComplete, this.isManaged(), this.getPurview(), actualEntries)), 
                new Dictionary(this.getDescriptor(), this.complete, this.isManaged(), this.getPurview(), expectedEntries), 
                numberOfDifferences.get(), 
                numberNotConfigured.get());
        
        return Optional.of(difference);
    }
    
     @Override
    public void walkSettings(String path, Stream.Builder<Map.Entry<String, BasicType<?>>> settings) throws InvalidSettingException {
        String q = path + this.getDescriptor().getName();
        
        for(Map.Entry<String, Group> entry : this.getEntries().entrySet()) {
            String k = entry.getKey();
            Group g = entry.getValue();
            String subpath = q + "/" + k;
            // Each group extends the path with its own key, so paths match those used in
            // getDifferences.
            g.walkSettings(subpath, settings);
        }
    }
    
    @Override
    public BasicType getSettingType(String fullPath) throws InvalidSettingException {
        // The first component selects the key and the rest of the path is looked up inside that
        // group; an unknown key gives null.
        String p = Group.firstPathComponent(fullPath);
        
        for(Map.Entry<String, Group> entry : this.getEntries().entrySet()) {
            String k = entry.getKey();
            if(p.equals(k)) {
                Group g = entry.getValue();
                
                String subpath = Group.restOfPathComponent(fullPath, 1);
                BasicType<?> found = g.getSettingType(subpath);

                if(found != null) {
                    return found;
                }
            }
        }

        return null;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        
        complete.ifPresent(s -> sb.append("complete: ").append(s).append(", "));
        sb.append("entries: ").append(entries).append("}");
        
        return sb.toString();
    }
    
    @Override
    public void validate() throws InvalidSettingException {
        Nested descriptor = getDescriptor();
        
        Attr keyAttr = descriptor.getAttribute("name");
        // The name attribute's min and max bound key length in characters, parsed as integers; a
        // value that is not a number throws NumberFormatException.
        Integer minKey = (keyAttr != null && keyAttr.getMin() != null) 
                ? Integer.valueOf(keyAttr.getMin()) : null;
        Integer maxKey = (keyAttr != null && keyAttr.getMax() != null) 
                ? Integer.valueOf(keyAttr.getMax()) : null;
        Set<Map.Entry<String, Element>> descriptorElements = descriptor.getElements()
            .entrySet();
        // The first descriptor element is taken as the value element of every entry.
        String valueElementName = descriptorElements.size() > 0
            ? descriptorElements.iterator().next().getValue().getName()
            : null;
        if(valueElementName == null) {
            throw new InvalidSettingException(
                    "Could not find the value element descriptor");
        }
        
        // A name attribute with listed values restricts keys to exactly those values.
        boolean fixed = keyAttr != null 
                && keyAttr.getValues().size() > 0;
        
        for(Map.Entry<String, Group> entry : getEntries().entrySet()) {
            String key = entry.getKey();
            Type<? extends Type<?>> value = entry.getValue()
                    .getElement(valueElementName)
                    .orElse(null);
            if(value != null) {
                // An entry without the value element is not validated but its key is still
                // checked.
                value.validate();
            }
            
            if(fixed) {
                Optional<Value> keyOk = keyAttr.getValues()
                        .stream()
                        .filter(ka -> key.equals(ka.getValue()))
                        .findFirst();
            
                if(!keyOk.isPresent()) {
                    throw new InvalidSettingException("The setting for "
                            + descriptor.getFQName() + " should contain only "
                            + "the appropriate entries. " + key + " is not a "
                            + "valid entry");
                }
            }
            
            if(minKey != null && key.length() < minKey) {
                throw new InvalidSettingException("The setting for "
                        + descriptor.getFQName() + " should contain keys of "
                        + "at least length " + minKey + ". " + entry.getKey()
                        + " is too short");
            }
            
            if(maxKey != null && key.length() > maxKey) {
                throw new InvalidSettingException("The setting for "
                        + descriptor.getFQName() + " should contain keys of "
                        + "no more than length " + maxKey + ". " + entry.getKey()
                        + " is too long");
            }
        }
    }
    
    /**
     * An entry in the dictionary.
     */
    public static final class Entry {
        
        /**
         * The key for this entry in the Dictionary dictionary.
         */
        private final String key;
        
        /**
         * The associated value.
         */
        private final Group value;

        public Entry(String key, Group value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public Group getValue() {
            return value;
        }
        
        @Override
        public String toString() {
            return "{key: " + key + ", value: " + value + "}";
        }
    }
}
