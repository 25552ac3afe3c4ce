/*
 * Holds the state shared during one descriptor parse: the document root and a registry of Format
 * definitions looked up by name.
 */
package com.pelviza.rci.descriptor;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DescriptorContext {
    private static final Logger LOG = LoggerFactory.getLogger(DescriptorContext.class);

    final org.w3c.dom.Element documentRoot;
    final Map<String, Format> formats = new HashMap<>();

    public DescriptorContext(org.w3c.dom.Element element) {
        documentRoot = element;
    }

    public void setFormat(String name, Format descriptor) {
        // A duplicate name is logged as an error but still overwrites the earlier Format, so the
        // last definition with that name wins.
        if (formats.containsKey(name)) {
            LOG.error("The format name {} already exists, equality check skipped", name);
        }
        formats.put(name, descriptor);
    }

    public Optional<Format> getFormat(String name) {
        Format format = formats.get(name);
        return Optional.ofNullable(format);
    }
}
