/*
 * Tests the descriptor parser: building RciDescriptor trees from query_descriptor XML, whether
 * from TestDescriptors.querySetting or from inline strings, merging format_define entries under
 * local ones, mapping access strings, depth-first name lookup, and validateAndAnnotate, which
 * returns null for known settings or the slash-separated path of the first unknown one.
 */
package com.pelviza.rci.descriptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.pelviza.rci.TestDescriptors.querySetting;

import com.pelviza.rci.Types;
import com.pelviza.rci.settings.Settings;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Parsing query_descriptor documents and checking settings against them.
 */
class ParserTest {

    /**
     * Builds a settings node whose varargs children become its child list; the name may be null
     * for an index-only entry.
     */
    private static Settings.Setting setting(String name, List<Settings.Attribute> attributes,
                                            Settings.Setting... children) {
        return new Settings.Setting(name, attributes, Arrays.asList(children));
    }

    @Test
    void parsesDescriptorsFromFormatDefine() throws Exception {
        RciDescriptor root = querySetting();
        RciDescriptor serial = root.getDescriptor("serial").get();
        Element baud = serial.getElement("baud").get();

        assertEquals("query_setting", root.getName());
        assertEquals(Types.LIST, serial.getType());
        assertEquals(Types.DICTIONARY, root.getDescriptor("interface").get().getType());
        assertEquals(Types.UINT32, baud.getType());
        // Fully qualified names join the descriptor and element names with a slash.
        assertEquals("serial/baud", baud.getFQName());
        assertEquals(Types.INT32, serial.getElement("offset").get().getType());
        // Parity values keep their document order: none, then odd, then even.
        assertEquals("none,odd,even", serial.getElement("parity").get().getValues().stream()
                .map(Value::getValue).collect(Collectors.joining(",")));
    }

    @Test
    void descriptionsSplitAtFirstSingleColon() throws Exception {
        // The second argument selects which descriptor element to return.
        RciDescriptor descriptor = Parser.parse(new StringReader("<descriptor element=\"x\" desc=\"a::b:c::d\"/>"), "x")
                .get();
        // Double colons do not split: "a::b:c::d" breaks only at the single colon, giving "a::b"
        // and "c::d".
        assertEquals("a::b", descriptor.getShortDesc());
        assertEquals("c::d", descriptor.getLongDesc());
    }

    @Test
    void formatEntriesMergeUnderLocalOnes() throws Exception {
        RciDescriptor descriptor = Parser.parse(new StringReader("<descriptor element=\"top\" format=\"f\">"
                + "<attr name=\"index\" max=\"9\"/><element name=\"a\" type=\"string\"/>"
                + "<format_define name=\"f\"><attr name=\"index\" max=\"2\"/><attr name=\"name\"/>"
                + "<element name=\"a\" type=\"int32\"/><element name=\"b\" type=\"on_off\"/></format_define>"
                + "</descriptor>"), "top").get();

        // The local attr keeps max 9 over the format's 2, the format-only attr "name" and element
        // "b" are added, and the local string element "a" wins over the format's int32.
        assertEquals("9", descriptor.getAttributes().get("index").getMax());
        assertTrue(descriptor.getAttributes().containsKey("name"));
        assertEquals(Types.STRING, descriptor.getElement("a").get().getType());
        assertEquals(Types.ON_OFF, descriptor.getElement("b").get().getType());
        // The format itself still holds its own int32 "a", so merging does not alter it.
        assertEquals(Types.INT32, descriptor.getFormat().get().getElement("a").get().getType());
    }

    @Test
    void listElementWithNameAttrIsDictionary() throws Exception {
        // The users element is read as a dictionary, and its children get three-level names.
        Element users = querySetting().getDescriptor("system").get().getElement("users").get();
        assertEquals(Types.DICTIONARY, users.getType());
        assertEquals("system/users/role", users.getElement("role").get().getFQName());
    }

    @Test
    void accessFallsBackToReadWrite() {
        assertEquals(Access.WriteOnly, Access.fromString("write_only"));
        assertEquals(Access.ReadOnly, Access.fromString("read_only"));
        // An unknown string and null both fall back to ReadWrite.
        assertEquals(Access.ReadWrite, Access.fromString("bogus"));
        assertEquals(Access.ReadWrite, Access.fromString(null));
    }

    @Test
    void matchNameSearchesDepthFirst() throws Exception {
        List<RciDescriptor> all = Parser.parse(javax.xml.parsers.DocumentBuilderFactory.newInstance()
                .newDocumentBuilder().parse(new org.xml.sax.InputSource(new StringReader(
                        "<r><descriptor element=\"a\"><descriptor element=\"x\" desc=\"inner\"/></descriptor>"
                                + "<descriptor element=\"x\" desc=\"outer\"/></r>"))));

        // Only the two direct descriptors of the root count; the x nested in a is not in the list.
        assertEquals(2, all.size());
        // The nested "inner" x is found before the top-level "outer" one because the search
        // descends into a before moving on to a's sibling.
        assertEquals("inner", Parser.matchName(all, "x").get().getDesc());
        assertSame(all.get(0), Parser.matchName(all, "a").get());
    }

    @Test
    void validateAndAnnotateGivesPathOfFirstUnknownSetting() throws Exception {
        RciDescriptor root = querySetting();
        List<Settings.Attribute> none = Collections.emptyList();
        List<Settings.Attribute> index = Collections.singletonList(new Settings.Attribute("index", "2"));

        // The nameless entry carrying index 2 stands between serial and its fields; null means
        // every setting was known.
        assertNull(Parser.validateAndAnnotate(setting("query_setting", none,
                setting("serial", none, setting(null, index, setting("baud", none)))), root));
        // The path skips the nameless entry and names bogus, the first unknown child after the
        // known baud.
        assertEquals("query_setting/serial/bogus", Parser.validateAndAnnotate(setting("query_setting", none,
                setting("serial", none, setting(null, index, setting("baud", none), setting("bogus", none)))), root));
        // The path stops at the unknown group; its child x is not part of it.
        assertEquals("query_setting/unknown", Parser.validateAndAnnotate(setting("query_setting", none,
                setting("unknown", none, setting("x", none))), root));
    }
}
