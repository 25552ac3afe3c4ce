/*
 * Reads device.xml, a device's query_setting reply, into a Group and checks how each leaf is
 * typed. It then writes the Group back as XML and reads it again to confirm the same values come
 * back. readDevice is public because GroupTest diffs the managed configuration against it.
 */
package com.pelviza.rci.config.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.pelviza.rci.TestDescriptors;
import com.pelviza.rci.config.query.type.BasicBoolean;
import com.pelviza.rci.config.query.type.BasicFloat;
import com.pelviza.rci.config.query.type.BasicInt;
import com.pelviza.rci.config.query.type.BasicString;
import com.pelviza.rci.config.query.type.BasicType;
import com.pelviza.rci.config.query.type.DateTime;
import com.pelviza.rci.config.query.type.Dictionary;
import com.pelviza.rci.config.query.type.Group;
import com.pelviza.rci.config.query.type.Indexed;
import com.pelviza.rci.config.query.type.None;

import java.io.FileReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Reading a device's query_setting reply into typed settings and writing them back.
 */
public class ParserTest {

    /**
     * This read takes a list of descriptors and the name of the root element to read.
     */
    public static Group readDevice() throws Exception {
        try (Reader reader = new FileReader(TestDescriptors.DIR + "device.xml")) {
            return Parser.read(Collections.singletonList(TestDescriptors.querySetting()), "query_setting", reader);
        }
    }

    /**
     * Flattens a group to path and canonical text, so two groups can be compared by value.
     */
    private static Map<String, String> values(Group group) throws Exception {
        return group.getSettings().entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getValueAsString()));
    }

    @Test
    void readSpecializesLeavesOfListsAndDictionaries() throws Exception {
        Group device = readDevice();
        Map<String, BasicType<?>> settings = device.getSettings();

        // serial is an indexed list with entries 1 and 2, route carries count 1, and interface is
        // a dictionary with eth0 and eth1 marked complete.
        Indexed serial = (Indexed) device.getElement("serial").get();
        assertEquals("[1, 2]", serial.getEntries().keySet().toString());
        assertEquals(1, ((Indexed) device.getElement("route").get()).getCount().get());
        Dictionary interfaces = (Dictionary) device.getElement("interface").get();
        assertEquals("[eth0, eth1]", interfaces.getEntries().keySet().toString());
        assertEquals(true, interfaces.isComplete().get());

        // Each leaf is typed by its descriptor: baud becomes a BasicInt, mask reads as 255 and
        // offset as -3.
        assertInstanceOf(BasicInt.class, settings.get("serial/1/baud"));
        assertEquals(255, settings.get("serial/1/mask").getValue());
        assertEquals(-3, settings.get("serial/1/offset").getValue());
        assertInstanceOf(BasicBoolean.class, settings.get("serial/1/flow"));
        assertInstanceOf(BasicFloat.class, settings.get("serial/1/gain"));
        // gain is a float in entry 1 but a string in entry 2, so the same leaf can be typed
        // differently in different entries.
        assertInstanceOf(BasicString.class, settings.get("serial/2/gain"));
        assertInstanceOf(DateTime.class, settings.get("system/1/updated"));
        // users is a dictionary nested inside system, so its leaf path puts the name admin between
        // users and role.
        assertInstanceOf(None.class, settings.get("system/1/reboot"));
        assertEquals("root", settings.get("system/1/users/admin/role").getValue());
    }

    @Test
    void writtenGroupReadsBackToSameValues() throws Exception {
        Group device = readDevice();
        StringWriter writer = new StringWriter();
        // The try closes the parser before the writer's text is read back.
        try (Parser parser = new Parser(writer)) {
            parser.write("query_setting", device);
        }
        // This overload takes a single descriptor and no root name.
        Group again = Parser.read(TestDescriptors.querySetting(), new StringReader(writer.toString()));

        // Guards against a round trip that passes only because both sides are empty.
        assertFalse(values(device).isEmpty());
        assertEquals(values(device), values(again));
        // count and complete must survive the round trip, not only leaf values.
        assertEquals(1, ((Indexed) again.getElement("route").get()).getCount().get());
        assertEquals(true, ((Dictionary) again.getElement("interface").get()).isComplete().get());
    }
}
