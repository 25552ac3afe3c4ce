/*
 * Reads configuration XML into a tree of Group, Indexed, Dictionary and basic typed values, guided
 * by a descriptor tree, and writes such a tree back out as XML. Reading is static: read finds the
 * root descriptor, scans the stream for top-level elements it knows, and hands each to
 * readElement. readElement dispatches on the descriptor type to readGroup, readList,
 * readDictionary or readString, and all of them consume events from one shared XMLEventReader.
 * Writing needs an instance wrapping a Writer: write walks a Group and writeElement dispatches on
 * the runtime class, and close must run afterwards to flush the events. getDifferenceXml combines
 * these to render the expected side of a difference inside a set_setting element.
 */
package com.pelviza.rci.config.query;

import com.pelviza.rci.Types;
import com.pelviza.rci.config.query.type.BasicString;
import com.pelviza.rci.config.query.type.BasicType;
import com.pelviza.rci.config.query.type.Dictionary;
import com.pelviza.rci.config.query.type.Group;
import com.pelviza.rci.config.query.type.Indexed;
import com.pelviza.rci.config.query.type.Type;
import com.pelviza.rci.descriptor.Element;
import com.pelviza.rci.descriptor.Nested;
import com.pelviza.rci.descriptor.RciDescriptor;

import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Function;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Parser implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(Parser.class);

    /**
     * The factories are per instance, and the event writer is created once in the constructor;
     * every write method appends to that same stream.
     */
    private final XMLOutputFactory f = XMLOutputFactory.newFactory();
    private final XMLEventFactory ef = XMLEventFactory.newFactory();
    private final XMLEventWriter w;

    public Parser(Writer writer) throws XMLStreamException {
        w = f.createXMLEventWriter(writer);
    }

    /**
     * Flushes before closing so buffered events reach the Writer. Exceptions are logged, not
     * rethrown, so the override declares none and try-with-resources callers only handle
     * XMLStreamException.
     */
    @Override
    public void close() {
        try {
            w.flush();
            w.close();
        } catch (Exception e) {
            log.error("Unexpected", e);
        }
    }

    /**
     * Picks the descriptor whose name matches queryType and throws IllegalArgumentException when
     * none does, before any XML is read.
     */
    public static Group read(List<RciDescriptor> descriptors, String queryType, Reader rci) throws XMLStreamException {
        Optional<RciDescriptor> rootDescriptorOption =
                com.pelviza.rci.descriptor.Parser.matchName(descriptors,
                        queryType);
        if (!rootDescriptorOption.isPresent()) {
            throw new IllegalArgumentException("No descriptor found for " + queryType);
        }
        RciDescriptor rootDescriptor = rootDescriptorOption.get();
        return read(rootDescriptor, rci);
    }

    public static Group read(RciDescriptor descriptor, Reader rci) throws XMLStreamException {
        XMLInputFactory f = XMLInputFactory.newFactory();
        // External entity resolution is turned off on the input factory, so entity references to
        // outside resources are not fetched while reading.
        f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLEventReader r = f.createXMLEventReader(rci);

        Map<String, Type<? extends Type<?>>> settings = new HashMap<>();
        // Unmatched start elements are not skipped as a unit, so their children are still checked
        // against the top-level descriptors on later iterations. A repeated name replaces the
        // earlier value in settings.
        while (r.hasNext()) {
            XMLEvent e = r.nextEvent();
            if (e.isStartElement()) {
                StartElement se = e.asStartElement();
                String name = se.getName().getLocalPart();
                log.debug("parse {}", name);
                com.pelviza.rci.descriptor.Parser.matchName(descriptor.getDescriptors().values(), name)
                        .ifPresent(d -> {
                            log.debug("found descriptor for {}", name);
                            // readElement consumes the element's events itself, so the outer loop
                            // resumes after the handled element.
                            Type<?> t = readElement(d, r, se);
                            settings.put(name, t);
                            log.debug("Top level {}", t);
                        });
            } else if (e.isEndElement()) {
                log.debug("End {}", e.asEndElement().getName());
            } else if (e.isCharacters()) {
                log.debug("Unhandled characters {}", e.asCharacters().getData());
            } else {
                log.debug("Unhandled xml event {}", e.getEventType());
            }
        }
        return new Group(descriptor, settings);
    }

    /**
     * With a null root the group's elements are written bare, with no wrapper. Unlike writeGroup,
     * the group's own descriptor name is never emitted here.
     */
    public void write(String root, Group group) throws XMLStreamException {
        if (root != null) {
            w.add(ef.createStartElement(new QName(root), null, null));
        }
        group.getElements().forEach((n, e) -> writeElement(e));
        if (root != null) {
            w.add(ef.createEndElement(new QName(root), null));
        }
    }

    /**
     * Null values are skipped silently, and unrecognised types are only logged, so the output
     * simply lacks that element.
     */
    private void writeElement(Type<? extends Type<?>> element) {
        if (element == null) {
            return;
        }
        if (element instanceof Group) {
            writeGroup((Group) element);
        } else if (element instanceof Indexed) {
            writeIndexed((Indexed) element);
        } else if (element instanceof Dictionary) {
            writeDictionary((Dictionary) element);
        } else if (element instanceof BasicType) {
            writeBasicType((BasicType<?>) element);
        } else {
            log.error("Unknown type " + element);
        }
    }

    /**
     * If the group's descriptor has no name, addStartElement returns null. The children are then
     * written inline and the matching addEndElement does nothing.
     */
    public void writeGroup(Group group) {
        QName qName = addStartElement(group.getDescriptor().getName(), null);
        group.getElements().forEach((n, e) -> writeElement(e));
        addEndElement(qName);
    }

    /**
     * A present count produces an empty element first, carrying count and an optional shrink;
     * shrink is dropped when count is absent. Each entry then repeats the element name with an
     * index attribute. Example: count 2 with entries 1 and 3 gives <x count="2"/><x
     * index="1">…</x><x index="3">…</x>. readListEntry reads the first one back as no entry,
     * because it has no index and closes immediately.
     */
    private void writeIndexed(Indexed indexed) {
        String name = indexed.getDescriptor().getName();
        indexed.getCount().ifPresent(count -> {
            List<Attribute> attributes = new ArrayList<>();
            attributes.add(ef.createAttribute("count", count.toString()));
            indexed.isShrink().ifPresent(s -> attributes.add(ef.createAttribute("shrink", s.toString())));
            QName qName = addStartElement(name, attributes);
            addEndElement(qName);
        });
        indexed.getEntries().forEach((i, g) -> writeIndexedEntry(name, i, g));
    }

    private void writeIndexedEntry(String element, Integer index, Group group) {
        Attribute a = ef.createAttribute("index", index.toString());
        List<Attribute> l = Collections.singletonList(a);
        QName qName = addStartElement(element, l);
        group.getElements().forEach((n, e) -> writeElement(e));
        addEndElement(qName);
    }

    /**
     * Mirrors writeIndexed: an optional empty element carries complete, then each entry repeats
     * the name with a name attribute. On reading, the complete-only element has no name, so
     * readDictionaryEntry consumes and discards it.
     */
    private void writeDictionary(Dictionary dictionary) {
        String name = dictionary.getDescriptor().getName();
        dictionary.isComplete().ifPresent(complete -> {
            List<Attribute> attributes = Collections.singletonList(ef.createAttribute("complete", complete.toString()));
            QName qName = addStartElement(name, attributes);
            addEndElement(qName);
        });
        dictionary.getEntries().forEach((n, g) -> writeDictionaryEntry(name, n, g));
    }

    private void writeDictionaryEntry(String element, String name, Group group) {
        Attribute a = ef.createAttribute("name", name);
        List<Attribute> l = Collections.singletonList(a);
        QName qName = addStartElement(element, l);
        group.getElements().forEach((n, e) -> writeElement(e));
        addEndElement(qName);
    }

    /**
     * A null name yields a null QName and writes nothing, and addEndElement treats that null as
     * "nothing to close". Stream errors are wrapped unchecked because these helpers run inside
     * forEach lambdas, which cannot throw checked exceptions.
     */
    private QName addStartElement(String name, List<Attribute> attributes) {
        if (name == null) {
            return null;
        }

        try {
            QName qName = new QName(name);
            Iterator<Attribute> i = attributes == null? null: attributes.iterator();
            w.add(ef.createStartElement(qName, i, null));
            return qName;
        } catch (XMLStreamException xse) {
            throw new IllegalStateException(xse);
        }
    }

    private void addEndElement(QName qName) {
        if (qName == null) {
            return;
        }
        try {
            w.add(ef.createEndElement(qName, null));
        } catch (XMLStreamException xse) {
            throw new IllegalStateException(xse);
        }
    }

    private void addCharacters(String value) {
        try {
            w.add(ef.createCharacters(value));
        } catch (XMLStreamException xse) {
            throw new IllegalStateException(xse);
        }
    }

    /**
     * Attributes come from the value's own map and the text from getValueAsString. An empty
     * attribute list still passes an empty iterator rather than null.
     */
    private void writeBasicType(BasicType<?> basic) {
        List<Attribute> attributes = new ArrayList<>();
        basic.getAttributes().forEach((k, v) -> attributes.add(ef.createAttribute(k, v)));
        QName qName = addStartElement(basic.getDescriptor().getName(), attributes);
        addCharacters(basic.getValueAsString());
        addEndElement(qName);
    }

    /**
     * ARRAY and LIST share one reader. Every other type is read as text and then specialised; if
     * specialisation throws, the plain string value is kept so one malformed value does not abort
     * parsing. Stream errors become IllegalStateException because callers invoke this from
     * lambdas.
     */
    private static Type<?> readElement(Nested element, XMLEventReader r, StartElement start) {
        try {
            Types type = element.getType();
            log.debug("startElement(E) {} {} of {}", element.getName(), start.getName().getLocalPart(), type);
            switch (type) {
                case GROUP:
                    return readGroup(element, r, start);
                case ARRAY:
                case LIST:
                    return readList(element, r, start);
                case DICTIONARY:
                    return readDictionary(element, r, start);
                default:
                    BasicString basic = readString(element, r, start);
                    try {
                        return Types.specialize(basic);
                    } catch (Exception e) {
                        return basic;
                    }
            }
        } catch (XMLStreamException xse) {
            log.error("Unexpected", xse);
            throw new IllegalStateException("Unable to parse type", xse);
        }
    }

    /**
     * The start element already consumed by the caller is the first entry. The loop then peeks: a
     * sibling with the same name is consumed as another entry and whitespace-only text is skipped.
     * Any other event ends the dictionary without being consumed, so the enclosing reader still
     * sees it.
     */
    private static Dictionary readDictionary(Nested element, XMLEventReader r, StartElement se) throws XMLStreamException {
        log.debug("startDictionary > {} {}", element.getName(), se.getName().getLocalPart());
        String name = element.getName();

        Attribute completeAttribute = se.getAttributeByName(new QName("complete"));
        // complete is read only from the first element of the run. Boolean.parseBoolean turns any
        // value other than a case-insensitive "true" into false.
        Optional<Boolean> complete = toOptional(completeAttribute, Boolean::parseBoolean);

        // The TreeMap keeps entries sorted by key, and a repeated key keeps the last group read.
        SortedMap<String, Group> entries = new TreeMap<>();
        readDictionaryEntry(element, r, se).ifPresent(entry -> entries.put(entry.getKey(), entry.getValue()));
        while(r.hasNext()) {
            XMLEvent peek = r.peek();
            if (peek.isStartElement()) {
                StartElement nextStart = peek.asStartElement();
                String nextName = nextStart.getName().getLocalPart();
                if (name.equals(nextName)) {
                    r.nextEvent();
                    readDictionaryEntry(element, r, nextStart)
                            .ifPresent(next -> entries.put(next.getKey(), next.getValue()));
                    continue;
                }
            } else if (peek.isCharacters()) {
                Characters characters = peek.asCharacters();
                if (characters.getData().trim().isEmpty()) {
                    r.nextEvent();
                    continue;
                }
            }
            log.debug("startDictionary < {} []", name, peek);
            return new Dictionary(element, complete, entries);
        }
        // Reached only if the stream ends inside the run of siblings.
        throw new IllegalStateException();
    }

    private static Optional<Dictionary.Entry> readDictionaryEntry(Nested element, XMLEventReader r, StartElement se) throws XMLStreamException {
        log.debug("startDictionaryEntry {} {}", element.getName(), se.getName().getLocalPart());
        Attribute nameAttribute = se.getAttributeByName(new QName("name"));
        // An entry without a name is still read through readGroup, so its events up to the end tag
        // are consumed, but it produces no entry.
        if (nameAttribute == null) {
            readGroup(element, r, se);
            return Optional.empty();
        }
        String key = nameAttribute.getValue();
        Group group = readGroup(element, r, se);
        return Optional.of(new Dictionary.Entry(key, group));
    }

    private static Indexed readList(Nested element, XMLEventReader r, StartElement se) throws XMLStreamException {
        log.debug("startList > {} {}", element.getName(), se.getName().getLocalPart());
        String name = element.getName();

        Attribute countAttribute = se.getAttributeByName(new QName("count"));
        // count is taken from the first element only. A non-numeric value throws
        // NumberFormatException from Integer.parseInt, and readElement does not catch it.
        Optional<Integer> count = toOptional(countAttribute, Integer::parseInt);
        Attribute shrinkAttribute = se.getAttributeByName(new QName("shrink"));
        Optional<Boolean> shrink = toOptional(shrinkAttribute, Boolean::parseBoolean);

        // Keyed by index in ascending order; entries that share an index keep the last group read.
        TreeMap<Integer, Group> groups = new TreeMap<>();
        Optional<Indexed.Entry> entry = readListEntry(element, r, se);
        entry.ifPresent(e -> groups.put(e.getIndex(), e.getValue()));
        while (r.hasNext()) {
            XMLEvent peek = r.peek();
            if (peek.isStartElement()) {
                StartElement nextStart = peek.asStartElement();
                String nextName = nextStart.getName().getLocalPart();
                if (name.equals(nextName)) {
                    r.nextEvent();
                    log.debug("next list entry for {} is {}", name, nextName);
                    Optional<Indexed.Entry> nextEntry = readListEntry(element, r, nextStart);
                    nextEntry.ifPresent(e -> groups.put(e.getIndex(), e.getValue()));
                    continue;
                }
            } else if (peek.isCharacters()) {
                Characters characters = peek.asCharacters();
                if (characters.getData().trim().isEmpty()) {
                    r.nextEvent();
                    continue;
                }
            }
            log.debug("startList < {} {}", name, peek);
            return new Indexed(element, count, shrink, groups);
        }
        throw new IllegalStateException();
    }

    private static Optional<Indexed.Entry> readListEntry(Nested element, XMLEventReader r, StartElement se) throws XMLStreamException {
        // Entries without an index attribute default to 1, so several such entries collapse onto
        // index 1.
        int index = 1;
        Attribute indexAttr = se.getAttributeByName(new QName("index"));
        if (indexAttr != null) {
            String indexString = indexAttr.getValue();
            if (indexString != null) {
                index = Integer.parseInt(indexString);
            }
        } else if (r.peek().isEndElement()) {
            // an empty element without an index carries no entry
            r.nextEvent();
            return Optional.empty();
        }
        log.debug("startListEntry {} {} {}", element.getName(), se.getName().getLocalPart(), index);
        Group group = readGroup(element, r, se);
        return Optional.of(new Indexed.Entry(index, group));
    }

    /**
     * Keys are attribute local names, so namespace prefixes are dropped. With no attributes a
     * shared immutable empty map is returned.
     */
    private static Map<String, String> getAttributes(StartElement se) {
        Iterator<Attribute> iter = se.getAttributes();
        Map<String, String> result = new HashMap<>();
        while (iter.hasNext()) {
            Attribute a = iter.next();
            String name = a.getName().getLocalPart();
            result.put(name, a.getValue());
        }
        if (result.isEmpty()) {
            return Collections.emptyMap();
        }
        return result;
    }

    private static BasicString readString(Nested element, XMLEventReader r, StartElement se) throws XMLStreamException {
        log.debug("startString {} {}", element.getName(), se.getName().getLocalPart());
        // An element that closes at once yields an empty string. Otherwise consecutive character
        // events are joined, since the reader may split one text node into several.
        XMLEvent e = r.nextEvent();
        if (e.isEndElement()) {
            // The cast requires the descriptor of a basic value to be an Element.
            return new BasicString((Element)element, getAttributes(se), "");
        }
        StringBuilder sb = new StringBuilder();
        while (e.isCharacters()) {
            Characters characters = e.asCharacters();
            sb.append(characters.getData());
            e = r.nextEvent();
        }
        if (e.isEndElement()) {
            return new BasicString((Element)element, getAttributes(se), sb.toString());
        }
        // Any non-text content before the end tag, such as a child element or a comment, ends up
        // here.
        throw new IllegalStateException("unexpected type " + e);
    }

    private static Group readGroup(Nested element, XMLEventReader r, StartElement se) throws XMLStreamException {
        log.debug("startGroup > {} {}", element.getName(), se.getName().getLocalPart());
        String name = element.getName();

        // Guards against being handed a start element that does not belong to this descriptor.
        if (!se.getName().getLocalPart().equals(name)) {
            throw new IllegalStateException("Expected " + name +" but got " + se.getName());
        }
        Map<String, Type<? extends Type<?>>> elements = new HashMap<>();
        while (r.hasNext()) {
            XMLEvent e = r.nextEvent();

            if (e.isStartElement()) {
                StartElement nextStart = e.asStartElement();
                String nextName = nextStart.getName().getLocalPart();
                Optional<Nested> nextElement = element.getNested(nextName);
                // Children with no nested descriptor are only logged. Their inner events are then
                // consumed by this same loop, and their end tags are ignored because the names
                // differ.
                if (!nextElement.isPresent()) {
                    log.debug("No element found for " + nextName + " from " + name + " in "+ element.getNested());
                }
                nextElement.ifPresent(ne -> {
                    Type<?> nextType = readElement(ne, r, nextStart);
                    elements.put(nextName, nextType);
                });
            } else if (e.isEndElement()) {
                EndElement end = e.asEndElement();
                log.debug("startGroup end {} {}", name, end.getName());
                String endName = end.getName().getLocalPart();
                // The group ends at the first end element whose local name equals the descriptor
                // name.
                if (name.equals(endName)) {
                    log.debug("startGroup < {}", name);
                    return new Group(element, elements);
                }
            } else {
                log.debug("startGroup unknown event {}", e.getEventType());
            }
        }

        // Reached when the stream ends before the group's end tag.
        throw new IllegalStateException("Failed to find end element for " + name);
    }

    /**
     * A missing attribute or missing value gives an empty Optional; exceptions thrown by the
     * converter propagate to the caller.
     */
    private static <T> Optional<T> toOptional(Attribute attribute, Function<String, T> convert) {
        if (attribute == null) {
            return Optional.empty();
        }
        String value = attribute.getValue();
        if (value == null) {
            return Optional.empty();
        }
        return Optional.of(convert.apply(value));
    }

    /**
     * Only the expected side of the difference is written, under a set_setting root.
     * XMLStreamException yields null, while wrapped IllegalStateExceptions from the helpers
     * propagate.
     */
    public static String getDifferenceXml(Type.Difference<Group> differences) {
        StringWriter writer = new StringWriter();
        try (Parser p = new Parser(writer)) {
            p.write("set_setting", differences.getExpected());
        } catch (XMLStreamException e) {
            log.error("unable to write " + differences, e);
            return null;
        }
        // Read after try-with-resources has closed the parser, so close has already flushed every
        // event into the StringWriter.
        return writer.toString();
    }
}
