/*
 * Turns an XML RCI descriptor document into a tree of RciDescriptor, Format, Element, Attr and
 * Value objects. parse(Reader, name) builds a DOM, parse(Document) locates descriptor nodes, and
 * parseDescriptorOrFormat recurses through parseAttr, parseElement, parseValue and
 * parseConditional, linking nested descriptors and elements to their parent. One DescriptorContext
 * is created per parsed document and passed down every call, so format_define children of a
 * descriptor are registered there by name instead of being returned. matchName picks one
 * descriptor out of the result, and validateAndAnnotate checks a Settings tree against a
 * descriptor tree.
 */
package com.pelviza.rci.descriptor;

import com.pelviza.rci.Types;
import com.pelviza.rci.settings.Settings;

import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A parser for Rci descriptors
 */
public class Parser {
    private static final Logger log = LoggerFactory.getLogger(Parser.class);

    /**
     * Root name that getFQName drops from qualified paths, so a child serial of a query_setting
     * root gets the path "serial" and its child baud gets "serial/baud".
     */
    public static final String QUERY_SETTING = "query_setting";

    public static final String QUERY_STATE = "query_state";

    /**
     * Depth-first, pre-order search: a descriptor is checked before its nested descriptors, and
     * the first match in list order wins. name must be non-null because name.equals is called on
     * it. An empty Optional means no descriptor at any depth has that name.
     */
    public static Optional<RciDescriptor> matchName(Collection<RciDescriptor> list, String name) {
        for (RciDescriptor descriptor : list) {
            if (name.equals(descriptor.getName())) {
                return Optional.of(descriptor);
            }
            // Searching the nested descriptors before moving to the next sibling is what makes the
            // order depth-first.
            Optional<RciDescriptor> match = matchName(descriptor.getDescriptors().values(), name);
            if (match.isPresent()) {
                return match;
            }
        }
        return Optional.empty();
    }

    /**
     * Walks a settings tree in step with its descriptor tree and returns the slash-joined path to
     * the first setting whose name has no matching nested descriptor, or null when every setting
     * matches. Example: for settings a/b/c where b's descriptor has no nested c, the call for b
     * returns "b/c" and the call for a returns "a/b/c".
     */
    public static String validateAndAnnotate(Settings.Setting setting, Nested descriptor) {
        String name = setting.getName();

        // With no descriptor to compare against, the setting's own name is reported as the
        // unmatched part.
        if (descriptor == null) {
            return name;
        }

        List<Settings.Setting> children = setting.getSettings();
        // Leaf settings, with null or empty children, return null, which callers read as no
        // mismatch below this point.
        if (children != null && !children.isEmpty()) {
            String childResult = null;
            for (Settings.Setting child : children) {
                //Determine if the settings descriptor with the same name is an array
                boolean isChild = child.getAttributes().stream().anyMatch(a -> a.getName().equals("index") || a.getName().equals("name"));

                // if the types match a settings array and the descriptor is an array also
                if (isChild && descriptor.getType().isComplexType() && descriptor.getType() != Types.GROUP) {
                    //Then use the array descriptor to drill deeper into the settings
                    childResult = validateAndAnnotate(child, descriptor);
                } else {
                    //find the descriptor that goes with the settings
                    log.trace("Looking for {} in {}", child.getName(), descriptor.getNested().keySet());
                    // A non-array child must appear among the descriptor's nested entries under
                    // the same name.
                    Optional<Nested> childDescriptor = descriptor.getNested(child.getName());
                    if (childDescriptor.isPresent()) {
                        childResult = validateAndAnnotate(child, childDescriptor.get());
                    } else {
                        // An unknown child name is itself the mismatch, so that name becomes the
                        // tail of the returned path.
                        childResult = child.getName();
                    }
                }
                // Children are checked in order; a matching child yields null and the loop goes
                // on, while the first mismatch ends the walk.
                if (childResult != null) {
                    // A null setting name adds no segment, so the path starts at the child;
                    // otherwise this name is prefixed with a slash.
                    return name == null ? childResult : name + "/" + childResult;
                }
            }
            // Every child matched its descriptor.
            return null;
        } else {
            return null;
        }
    }

    /**
     * Returns the first descriptor, searched depth-first, whose name equals the given name, or
     * empty if none does. Malformed XML surfaces as a SAXException from db.parse.
     */
    public static Optional<RciDescriptor> parse(Reader reader, String name) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Secure processing is switched on and both external entity features are switched off, so
        // entity references to outside resources are not included while the reader's text is
        // parsed.
        dbf.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.parse(new InputSource(reader));
        return matchName(parse(doc), name);
    }

    /**
     * Parses an XML Document containing Device Cloud RCI element information.
     *
     * XML Example:
     *
     * <rci_device_descriptors>
     * <rci_request>
     * <do_command target="BOOTLOADER">
     * <descriptor desc="Updates the bootloader on an external device">
     * <element name="filename" type="fs_filename" desc="Filename of the firmware image to use to update the
     * bootloader" min="1" max="129"/>
     * <element name="match_name" type="string" desc="String to use to match the firmware image name" min="1"
     * max="128"/>
     * <element name="match_major_ver" type="hex32" desc="Major version to use to match the firmware image name"
     * min="1" max="8"/>
     * <element name="match_minor_ver" type="hex32" desc="Minor version to use to match the firmware image name"
     * min="1" max="8"/>
     * </descriptor>
     * </do_command>
     * </rci_request>
     * </rci_device_descriptors>
     *
     * @param doc the parsed XML Document containing Device Cloud RCI descriptors.
     */
    public static List<RciDescriptor> parse(Document doc) {
        org.w3c.dom.Element element = doc.getDocumentElement();
        // A fresh context per document holds the root element and collects every Format registered
        // while the tree below is parsed.
        DescriptorContext context = new DescriptorContext(element);

        // Determine if the passed in document is a descriptor or a list of descriptors
        if ("descriptor".equals(element.getNodeName())) {
            // A root that is itself a descriptor yields a one-item immutable list.
            return Collections.singletonList(parseDescriptorOrFormat(context, element));
        } else {
            NodeList nodes = element.getChildNodes();
            // Otherwise every descriptor node below the root is collected in document order; in
            // the example above, the rci_request and do_command wrappers are passed through to
            // reach the descriptor.
            return searchDescriptors(context, nodes);
        }
    }

    /**
     * Collects descriptor nodes depth-first. A matched descriptor's subtree is left to
     * parseDescriptorOrFormat and is not searched again here, while any other node, text nodes
     * included, is descended into.
     */
    private static List<RciDescriptor> searchDescriptors(DescriptorContext context, NodeList nodes) {
        // Stop recursing if we are at the end
        if (nodes == null) {
            return Collections.emptyList();
        }

        List<RciDescriptor> descriptors = new LinkedList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if ("descriptor".equals(node.getNodeName())) {
                descriptors.add(parseDescriptorOrFormat(context, node));
            } else {
                descriptors.addAll(searchDescriptors(context, node.getChildNodes()));
            }
        }
        return descriptors;
    }

    /**
     * Builds one RciDescriptor, or a Format when the node is named format_define, from the node's
     * attributes and direct children. Unknown attributes are ignored, and access stays null when
     * absent, unlike parseElement, which starts from ReadWrite.
     */
    private static RciDescriptor parseDescriptorOrFormat(DescriptorContext context, Node descriptorNode) {
        boolean isFormat = descriptorNode.getNodeName().equals("format_define");

        // This is something like <descriptor name="query_state" desc="Returns the current state of the settings">
        String element = null;
        String desc = null;
        boolean dscr_avail = false;
        String format = null;
        Access access = null;

        NamedNodeMap attributes = descriptorNode.getAttributes();

        if (attributes != null) {
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attribute = attributes.item(i);

                if ("element".equals(attribute.getNodeName())) {
                    element = attribute.getNodeValue();
                } else if ("desc".equals(attribute.getNodeName())) {
                    desc = attribute.getNodeValue();
                } else if ("dscr_avail".equals(attribute.getNodeName())) {
                    // Only the value true, in any letter case, enables dscr_avail; an absent or
                    // different value leaves it false.
                    dscr_avail = "true".equalsIgnoreCase(attribute.getNodeValue());
                } else if ("format".equals(attribute.getNodeName())) {
                    format = attribute.getNodeValue();
                } else if ("access".equals(attribute.getNodeName())) {
                    access = Access.fromString(attribute.getNodeValue());
                }
            }
        }

        // This is something like <element name="index" type="uint32" desc="Index of this instance" min="0" max="9"/>
        // or <attr name="resource" type="string" desc="Resource to query" min="0" max="32"/>
        NodeList nodes = descriptorNode.getChildNodes();

        // The same direct children are scanned three times, once per kind, with each conditional's
        // elements flattened into the element list.
        List<Attr> attributeList = parseAttrs(context, nodes);
        List<Element> elementList = parseElements(context, nodes);
        // parseDescriptors also registers format_define children in the context and leaves them
        // out of this list.
        List<RciDescriptor> descriptorList = parseDescriptors(context, nodes);

        // It is assigned exactly once in each branch, so it stays effectively final for the
        // lambdas below.
        RciDescriptor descriptor;

        if (isFormat) {
            descriptor = new Format(context, element, desc, dscr_avail, format, access, attributeList, elementList, descriptorList);
        } else {
            descriptor = new RciDescriptor(context, element, desc, dscr_avail, format, access, attributeList, elementList, descriptorList);
        }

        // Parent links let getFQName build slash-separated paths from the root down to each nested
        // descriptor and element.
        descriptorList.forEach(d -> d.setParent(descriptor));
        elementList.forEach(e -> e.setParent(descriptor));

        return descriptor;
    }

    /**
     * Builds an Attr from an attr node. Unlike parseElement, the type stays the raw string and a
     * value attribute is also read. Children may be descriptors, values, elements or conditionals,
     * and other node kinds such as text are skipped.
     */
    private static Attr parseAttr(DescriptorContext context, Node node) {
        // This is something like:
        // <attr name="field" type="string" desc="The field to use for sorting data when the query type is single" min="1"
        // max="49"/>
        String name = null;
        String desc = null;
        String defaultValue = null;
        String value = null;
        String type = null;
        String min = null;
        String max = null;

        // Get the attributes of the attr element

        NamedNodeMap attributes = node.getAttributes();

        if (attributes != null) {
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attribute = attributes.item(i);

                String nodeName = attribute.getNodeName();
                if ("name".equals(nodeName)) {
                    name = attribute.getNodeValue();
                } else if ("desc".equals(nodeName)) {
                    desc = attribute.getNodeValue();
                } else if ("default".equals(nodeName)) {
                    defaultValue = attribute.getNodeValue();
                } else if ("value".equals(nodeName)) {
                    value = attribute.getNodeValue();
                } else if ("type".equals(nodeName)) {
                    type = attribute.getNodeValue();
                } else if ("min".equals(nodeName)) {
                    min = attribute.getNodeValue();
                } else if ("max".equals(nodeName)) {
                    max = attribute.getNodeValue();
                }
            }
        }

        List<RciDescriptor> descriptors = new LinkedList<>();
        List<Value> values = new LinkedList<>();
        List<Element> elements = new LinkedList<>();

        NodeList nodes = node.getChildNodes();
        if (nodes != null) {
            for (int i = 0; i < nodes.getLength(); i++) {
                Node child = nodes.item(i);

                String nodeName = child.getNodeName();
                if ("descriptor".equals(nodeName)) {
                    descriptors.add(parseDescriptorOrFormat(context, child));
                } else if ("value".equals(nodeName)) {
                    values.add(parseValue(context, child));
                } else if ("element".equals(nodeName)) {
                    elements.add(parseElement(context, child));
                } else if ("conditional".equals(nodeName)) {
                    // A conditional block contributes all of its elements in place, keeping
                    // document order.
                    elements.addAll(parseConditional(context, child));
                }
            }
        }
        return new Attr(name, desc, defaultValue, value, type, min, max, descriptors, values, elements);
    }

    /**
     * Builds an Element from an element node, recursing into child attr, value, element and
     * conditional nodes. Access defaults to ReadWrite when the attribute is missing.
     */
    private static Element parseElement(DescriptorContext context, Node node) {
        // This is something like:
        // <element name="airplane_mode" type="boolean" desc="State of airplane mode (1 - enabled, 0 - disabled)"
        // default="1"/>
        String name = null;
        String desc = null;
        String defaultValue = null;
        Types type = null;
        String min = null;
        String max = null;
        String format = null;
        Access access = Access.ReadWrite;
        String units = null;

        // Get the attributes of the element

        NamedNodeMap attributes = node.getAttributes();

        if (attributes != null) {
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attribute = attributes.item(i);

                String nodeName = attribute.getNodeName();
                if ("name".equals(nodeName)) {
                    name = attribute.getNodeValue();
                } else if ("desc".equals(nodeName)) {
                    desc = attribute.getNodeValue();
                } else if ("default".equals(nodeName)) {
                    defaultValue = attribute.getNodeValue();
                } else if ("type".equals(nodeName)) {
                    type = Types.fromString(attribute.getNodeValue());
                } else if ("min".equals(nodeName)) {
                    min = attribute.getNodeValue();
                } else if ("max".equals(nodeName)) {
                    max = attribute.getNodeValue();
                } else if ("format".equals(nodeName)) {
                    format = attribute.getNodeValue();
                } else if ("access".equals(nodeName)) {
                    access = Access.fromString(attribute.getNodeValue());
                } else if ("units".equals(nodeName)) {
                    units = attribute.getNodeValue();
                }
            }
        }

        List<Value> values = new LinkedList<>();
        List<Attr> attrs = new LinkedList<>();
        List<Element> elements = new LinkedList<>();

        NodeList nodes = node.getChildNodes();
        if (nodes != null) {
            for (int i = 0; i < nodes.getLength(); i++) {
                Node child = nodes.item(i);

                String nodeName = child.getNodeName();
                if ("attr".equals(nodeName)) {
                    attrs.add(parseAttr(context, child));
                } else if ("value".equals(nodeName)) {
                    values.add(parseValue(context, child));
                } else if ("element".equals(nodeName)) {
                    elements.add(parseElement(context, child));
                } else if ("conditional".equals(nodeName)) {
                    elements.addAll(parseConditional(context, child));
                }
            }
        }

        // An indexed type that also declares an attr named name becomes DICTIONARY. For example,
        // an indexed element with attrs index and name becomes DICTIONARY, while one with only
        // index keeps its parsed type.
        if (type != null && type.isIndexedType() &&
                attrs.stream().anyMatch(a -> a.getName().equals("name"))) {
            type = Types.DICTIONARY;
        }

        // Element keys its attrs and child elements by name in HashMaps, so when two children
        // share a name, as can happen across conditionals, the later one replaces the earlier.
        Element element = new Element(name, type, desc, min, max, format, defaultValue, access, units, values, attrs, elements);
        // Children point back to this element so their getFQName includes its name.
        elements.forEach(e -> e.setParent(element));
        return element;
    }

    /**
     * Builds a Value from a value node. Only descriptor children are kept, and all other child
     * nodes are ignored.
     */
    private static Value parseValue(DescriptorContext context, Node node) {
        // This is something like:
        // <value value="ALL" desc="All messages go to the serial port"/>
        String value = null;
        String desc = null;
        String type = null;
        String min = null;
        String max = null;

        // Get the attributes of the value element

        NamedNodeMap attributes = node.getAttributes();

        if (attributes != null) {
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attribute = attributes.item(i);

                String nodeName = attribute.getNodeName();
                if ("desc".equals(nodeName)) {
                    desc = attribute.getNodeValue();
                } else if ("value".equals(nodeName)) {
                    value = attribute.getNodeValue();
                } else if ("type".equals(nodeName)) {
                    type = attribute.getNodeValue();
                } else if ("min".equals(nodeName)) {
                    min = attribute.getNodeValue();
                } else if ("max".equals(nodeName)) {
                    max = attribute.getNodeValue();
                }
            }
        }
        List<RciDescriptor> descriptors = new LinkedList<>();
        NodeList nodes = node.getChildNodes();
        if (nodes != null) {
            for (int i = 0; i < nodes.getLength(); i++) {
                Node child = nodes.item(i);

                String nodeName = child.getNodeName();
                if ("descriptor".equals(nodeName)) {
                    descriptors.add(parseDescriptorOrFormat(context, child));
                }
            }
        }

        return new Value(value, desc, type, min, max, descriptors);
    }

    /**
     * Only direct attr children of the given nodes are taken; attrs deeper down are built by
     * parseElement and parseAttr.
     */
    private static List<Attr> parseAttrs(DescriptorContext context, NodeList nodes) {
        if (nodes == null) {
            return Collections.emptyList();
        }
        // Not null, we can search it
        List<Attr> attrs = new LinkedList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if ("attr".equals(node.getNodeName())) {
                attrs.add(parseAttr(context, node));
            }
        }
        return attrs;
    }

    /**
     * Collects direct element children, flattening each conditional's elements in place so
     * document order is kept.
     */
    private static List<Element> parseElements(DescriptorContext context, NodeList nodes) {
        if (nodes == null) {
            return Collections.emptyList();
        }
        List<Element> elements = new LinkedList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if ("element".equals(node.getNodeName())) {
                elements.add(parseElement(context, node));
            } else if ("conditional".equals(node.getNodeName())) {
                elements.addAll(parseConditional(context, node));
            }
        }
        return elements;
    }

    /**
     * Returns the elements directly inside a conditional block; a conditional nested inside it is
     * flattened as well through parseElements.
     */
    private static List<Element> parseConditional(DescriptorContext context, Node node) {
        // This is something like:
        //<conditional test="not_winter">
        //    <element name="warn_temp" type="int32" min="-100" max="999" desc="Remote device temp to trigger warning (C)"
        //    default="80"/>
        //</conditional>

        NodeList nodes = node.getChildNodes();
        if (nodes == null) {
            return Collections.emptyList();
        }

        // The test parameter is not evaluated; all nested elements are taken
        return parseElements(context, nodes);
    }

    /**
     * Returns the direct descriptor children. format_define children are parsed as Format and
     * stored in the shared context rather than returned.
     */
    private static List<RciDescriptor> parseDescriptors(DescriptorContext context, NodeList nodes) {
        if (nodes == null) {
            return Collections.emptyList();
        }
        List<RciDescriptor> descriptors = new LinkedList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if ("descriptor".equals(node.getNodeName())) {
                descriptors.add(parseDescriptorOrFormat(context, node));
            } else if ("format_define".equals(node.getNodeName())) {
                // A format_define needs a name attribute, because getNamedItem returns null
                // without one and getNodeValue then throws a NullPointerException.
                String formatName = node.getAttributes().getNamedItem("name").getNodeValue();
                // The cast holds because parseDescriptorOrFormat builds a Format for any node
                // named format_define.
                Format format = (Format)parseDescriptorOrFormat(context, node);
                // A repeated name is logged by the context and replaces the earlier Format.
                context.setFormat(formatName, format);
            }
        }
        return descriptors;
    }
}
