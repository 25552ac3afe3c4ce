/*
 * Marks a descriptor built from a format_define node; it adds no behavior and passes every
 * argument unchanged to RciDescriptor, while Parser files it in DescriptorContext under its name.
 */
package com.pelviza.rci.descriptor;

import java.util.List;

public class Format extends RciDescriptor {
    public Format(DescriptorContext context,
                  String element,
                  String desc,
                  boolean dscr_avail,
                  String format,
                  Access access,
                  List<Attr> attributes,
                  List<Element> elements,
                  List<RciDescriptor> descriptors) {
        super(context, element, desc, dscr_avail, format, access, attributes, elements, descriptors);
    }
}
