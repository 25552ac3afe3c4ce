package com.pelviza.rci.config.query.type;

import com.pelviza.rci.descriptor.Element;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Map;

/**
 * Date and time setting values. Semantically a moment in time, whatever the offset it was 
 * written with.
 */
public final class DateTime extends BasicType<DateTime> {
    
    /**
     * The moment the setting names.
     */
    private final Instant value;
    
    
    /**
     * Constructs a new {@code DateTime}.
     *
     * @param descriptor  the descriptor for this setting
     * @param attributes  the customer-specific attributes
     * @param isManaged   {@code true} if the setting is managed; {@code false} 
     *                    otherwise
     * @param purview     the option meaning of the value with respect to the 
     *                    overrides dictionary
     * @param value       the ISO-8601 date-time with offset
     * @throws java.time.format.DateTimeParseException if the value is not such 
     *         a date-time
     */
    public DateTime(Element descriptor, Map<String, String> attributes, 
            boolean isManaged, Purview purview, String value) {
        super(descriptor, attributes, isManaged, purview);
        // Only the instant is kept, so the offset is lost. "2026-01-01T12:00:00+02:00" and
        // "2026-01-01T10:00:00Z" give equal values.
        this.value = fromIsoDateTime(value).toInstant();
    }
    
    
    /**
     * Parses an ISO-8601 date-time with offset, such as 
     * {@code 2026-01-01T12:00:00+02:00}.
     * 
     * @param value  the text to parse
     * @return       the parsed date-time
     * @throws java.time.format.DateTimeParseException if the text is not such 
     *         a date-time
     */
    public static ZonedDateTime fromIsoDateTime(String value) {
        // This accepts an offset with an optional bracketed zone ID. Text without an offset throws
        // instead of defaulting to a zone.
        return ZonedDateTime.parse(value);
    }
    
    
    @Override
    public Instant getValue() {
        return value;
    }
    
    
    /**
     * Returns the datatype-specific canonical string representation of the 
     * value, the ISO-8601 text of the moment in UTC.
     * 
     * @return the datatype-specific canonical string representation of the 
     *         value
     */
    @Override
    public String getValueAsString() {
        // Instant.toString always writes UTC with a trailing Z, so 12:00+02:00 comes back as
        // "2026-01-01T10:00:00Z".
        return value.toString();
    }
    
    
    @Override
    public String toString() {
        return super.toString() + getValueAsString();
    }
}
