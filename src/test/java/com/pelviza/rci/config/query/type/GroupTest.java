/*
 * Tests Group.getDifferences, which compares the managed configuration from JsonParserTest with
 * the device from ParserTest. It yields the set_setting that brings the device in line, along with
 * counts and remediation metadata. It also covers path lookups on Group and the override values
 * and checks that the configuration declares. Overrides are given as maps from path to value.
 */
package com.pelviza.rci.config.query.type;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pelviza.rci.config.query.InvalidSettingException;
import com.pelviza.rci.config.query.JsonParserTest;
import com.pelviza.rci.config.query.Parser;
import com.pelviza.rci.config.query.ParserTest;
import com.pelviza.rci.descriptor.RciDescriptor;

import java.io.StringReader;
import java.util.Collections;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * Diffing the managed configuration against the device, and looking settings up by path.
 */
class GroupTest {

    @Test
    void differencesGiveTheSetSettingThatBringsDeviceInLine() throws Exception {
        // metadata collects the paths that need remediation and the overrides that were needed but
        // not given.
        RemediationMetadata metadata = new RemediationMetadata();
        // The override sets serial/2/baud to 57600, which then shows up in the set_setting.
        // system/1/host has no override and is reported as missing.
        Type.Difference<Group> difference = JsonParserTest.readConfig().getDifferences(
                Optional.of(ParserTest.readDevice()),
                Collections.singletonList(Collections.singletonMap("serial/2/baud", "57600")),
                null, metadata, true).get();

        assertEquals("[interface, route, serial/1/flow, serial/2/baud]", metadata.getRemediatedPaths().toString());
        assertEquals("[system/1/host]", metadata.getMissingOverrides().toString());
        // Five differences are counted, and one of them as not configured.
        assertEquals(5, difference.getNumberOfDifferences());
        assertEquals(1, difference.getNumberNotConfigured());
        // The expected text holds interface complete and its eth0 entry, route shrunk to count 0,
        // flow set off in serial 1, the override baud in serial 2, and an empty system entry.
        assertEquals("<set_setting><interface complete=\"true\"></interface><interface name=\"eth0\"></interface>"
                + "<route shrink=\"true\" count=\"0\"></route><serial index=\"1\"><flow>off</flow></serial>"
                + "<serial index=\"2\"><baud>57600</baud></serial><system index=\"1\"></system></set_setting>",
                Parser.getDifferenceXml(difference));
    }

    @Test
    void settingsAndOverridesAreFoundByPath() throws Exception {
        Group config = JsonParserTest.readConfig();
        Group device = ParserTest.readDevice();

        // The TreeMap fixes the key order so the text compares reliably. host's override value is
        // empty.
        assertEquals("{serial/2/baud=19200, system/1/host=}",
                new java.util.TreeMap<>(config.getOverrideValues()).toString());
        // validateOverrides rejects 1 as the value for serial/2/baud.
        assertThrows(InvalidSettingException.class,
                () -> config.validateOverrides(Collections.singletonMap("serial/2/baud", "1")));
        // getSettingType returns the typed leaf, or null for a path the device does not hold.
        assertEquals(19200, device.getSettingType("serial/2/baud").getValue());
        assertNull(device.getSettingType("route/2/baud"));

        // A group nested inside an indexed entry continues the path with the group name and no
        // number, giving port/1/stop/bits.
        RciDescriptor nested = com.pelviza.rci.descriptor.Parser.parse(new StringReader("<query_descriptor>"
                + "<descriptor element=\"query_setting\"><descriptor element=\"port\">"
                + "<attr name=\"index\" type=\"int32\"/><element name=\"stop\" type=\"group\">"
                + "<element name=\"bits\" type=\"int32\"/></element></descriptor></descriptor></query_descriptor>"),
                com.pelviza.rci.descriptor.Parser.QUERY_SETTING).get();
        assertEquals("[port/1/stop/bits]", Parser.read(nested, new StringReader(
                "<query_setting><port index=\"1\"><stop><bits>2</bits></stop></port></query_setting>"))
                .getSettings().keySet().toString());
    }
}
