/*
 * Holds one element's query descriptor data: its attributes, child elements and child descriptors,
 * each indexed by name. When the stored format name resolves to a Format through the shared
 * context, the map getters merge the format's entries beneath the descriptor's own, and own
 * entries win. The single-name lookups check the descriptor's own map first and fall back to the
 * format. The format is looked up again on every call, so results follow whatever the context
 * holds at that moment.
 */
package com.pelviza.rci.descriptor;

import com.pelviza.rci.Types;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents the RCI query_descriptor data for an element.
 */
public class RciDescriptor extends Nested {
    
    private static final Logger LOG = LoggerFactory.getLogger(RciDescriptor.class);

    /**
     * Resolves the format name to a Format on each call to getFormat; nothing is cached here.
     */
    private final DescriptorContext context;
    private final String element;
    private final String desc;
    private final boolean dscr_avail;
    private final String format;
    private final Access access;
    private final Map<String,Attr> attributes;
    private final Map<String,Element> elements;
    /**
     * Keyed by each child descriptor's element value, not by getName, so a null element gives a
     * null key.
     */
    private final Map<String,RciDescriptor> descriptors;

    public RciDescriptor(DescriptorContext context,
                         String element, String desc, boolean dscr_avail,
                         String format, Access access,
                         List<Attr> attributes,
                         List<Element> elements,
                         List<RciDescriptor> descriptors) {

        this.context = context;
        this.element = element;
        this.desc = desc;
        this.dscr_avail = dscr_avail;
        this.format = format;
        this.access = access;
        
        // The lists must be non-null. An entry whose name repeats an earlier one replaces it, so
        // only the last one survives.
        this.attributes = new HashMap<>();
        attributes.forEach((a) -> this.attributes.put(a.getName(), a));
        
        this.elements = new HashMap<>();
        elements.forEach((e) -> this.elements.put(e.getName(), e));
        
        this.descriptors = new HashMap<>();
        descriptors.forEach((d) -> this.descriptors.put(d.getElement(), d));
        
        // The guard skips building the joined attribute-name string when debug logging is off.
        if ( LOG.isDebugEnabled() ) {
            LOG.debug("RciDescriptor element={}, {} attr, {} elements, {} descriptors",
                element, attributes.size(), elements.size(), descriptors.size());
            if ( attributes.size() > 0 ) {
                LOG.debug("RciDescriptor attributes: {}",
                    attributes.stream().map( Attr::getName ).collect( Collectors.joining(",")));
            }
        }
    }
    
    @Override
    public String getName() {
        // A null element is reported as an empty name.
        return element == null ? "" : element;
    }


    @Override
    public Types getType() {
        // Only the descriptor's own attributes are checked, so a "name" attribute that comes only
        // from the format still yields LIST.
        if ( this.attributes.containsKey( "name") ) {
            return Types.DICTIONARY;
        }
        else {
            return Types.LIST;
        }
    }

    @Deprecated
    public String getElement() {
        return this.element;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    public boolean isDscr_avail() {
        return this.dscr_avail;
    }

    public String getFormatName() {
        return format;
    }

    @Override
    public Optional<Format> getFormat() {
        return this.context.getFormat(this.format);
    }

    public Access getAccess() {
        return access;
    }

    @Override
    public Map<String,Attr> getAttributes() {
        Optional<Format> fmt = getFormat();
        if ( !fmt.isPresent() ) {
            // With no format, the internal field itself is returned rather than a copy.
            return this.attributes;
        }
        // Format entries go in first, and own entries overwrite them. For example, format {a,b}
        // plus own {b,c} gives a, own b, and c.
        Map<String,Attr> map =  new HashMap<>( fmt.get().getAttributes() );
        map.putAll( this.attributes );
        return map;
    }

    @Override
    public Attr getAttribute(String name) {
        Attr attr = this.attributes.get( name );
        // Falls back to the format only on a miss. With no format the result is null rather than
        // empty.
        if ( attr == null ) {
            Optional<Format> fmt = getFormat();
            if ( fmt.isPresent() ) {
                return fmt.get().getAttribute( name );
            }
        }
        return attr;
    }

    @Override
    public Map<String,Element> getElements() {
        Optional<Format> fmt = getFormat();
        if ( !fmt.isPresent() ) {
            return this.elements;
        }
        Map<String,Element> map = new HashMap<>( fmt.get().getElements() );
        map.putAll( this.elements );
        return map;
    }

    public Optional<Element> getElement(String name) {
        // This follows the same own-first, then-format order as getAttribute, but wraps the result
        // in an Optional.
        Element result = this.elements.get( name );
        if ( result == null ) {
            Optional<Format> fmt = getFormat();
            if ( fmt.isPresent() ) {
                return fmt.get().getElement( name );
            }
            return Optional.empty();
        }
        return Optional.of( result );
    }

    public Map<String,RciDescriptor> getDescriptors() {
        Optional<Format> fmt = getFormat();
        if ( !fmt.isPresent() ) {
            return this.descriptors;
        }
        Map<String,RciDescriptor> map = new HashMap<>( fmt.get().getDescriptors() );
        map.putAll( this.descriptors );
        return map;
    }

    public Optional<RciDescriptor> getDescriptor(String name) {
        RciDescriptor result = this.descriptors.get( name );
        if ( result == null ) {
            Optional<Format> fmt = getFormat();
            if ( fmt.isPresent() ) {
                return fmt.get().getDescriptor( name );
            }
            return Optional.empty();
        }
        return Optional.of( result );
    }
    
    @Override
    public Map<String,Nested> getNested() {
        // Elements are added after descriptors, so on a shared name the element replaces the
        // descriptor in this map.
        Map<String, Nested> nested = new HashMap<>();
        nested.putAll( getDescriptors() );
        nested.putAll( getElements() );
        return nested;
    }
    
    @Override
    public Optional<Nested> getNested(String name) {
        Optional<? extends Nested> nested;
        
        // The lookup order here is the reverse of the map view above: a descriptor is preferred
        // over an element with the same name.
        nested = getDescriptor( name );
        if (nested.isPresent() ) {
            return Optional.of( nested.get() );
        }

        nested = getElement( name );
        if ( nested.isPresent() ) {
            return Optional.of( nested.get() );
        }

        return Optional.empty();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append( super.toString() ).append(", ");
        builder.append("type: ").append( getType() ).append(", ");
        if ( this.element != null )
            builder.append("element: ").append( this.element ).append(", ");
        if ( this.desc != null )
            builder.append("desc: ").append( this.desc ).append(", ");
        builder.append("dscr_avail: ").append( this.dscr_avail ).append(", ");
        if ( this.format != null )
            builder.append("formatName: ").append( this.format ).append(", ");
        if ( this.access != null )
            builder.append("access: ").append( this.access ).append(", ");
        if ( this.attributes != null )
            builder.append("attributes: ").append( this.attributes ).append(", ");
        if ( this.elements != null )
            builder.append("elements: ").append( this.elements ).append(", ");
        // As the last entry, it is written without a trailing separator before the closing brace.
        if ( this.descriptors != null )
            builder.append("descriptors: ").append( this.descriptors );
        builder.append("}");

        return builder.toString();
    }
}
