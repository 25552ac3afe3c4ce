/*
 * Reads config.json, the managed configuration, into a Group against the query_setting descriptor.
 * It checks managed flags, purview per setting, list count and dictionary complete. The mapper
 * accepts single quotes so the bad inputs can be written inline. readConfig is public because
 * GroupTest diffs its result against the device.
 */
package com.pelviza.rci.config.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.rci.TestDescriptors;
import com.pelviza.rci.config.query.type.BasicType;
import com.pelviza.rci.config.query.type.Dictionary;
import com.pelviza.rci.config.query.type.Group;
import com.pelviza.rci.config.query.type.Indexed;
import com.pelviza.rci.config.query.type.Type.Purview;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Reading a managed JSON configuration into typed settings.
 */
public class JsonParserTest {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(com.fasterxml.jackson.core.JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);

    /**
     * withValidation makes the parser check the JSON against the descriptor and throw
     * InvalidSettingException on a mismatch.
     */
    public static Group readConfig() throws Exception {
        return new JsonParser(new JsonParser.Builder().withValidation())
                .readJson(TestDescriptors.querySetting(), MAPPER.readTree(new File(TestDescriptors.DIR + "config.json")));
    }

    @Test
    void readsManagedScopesEntriesCountAndComplete() throws Exception {
        Group config = readConfig();
        Map<String, BasicType<?>> settings = config.getSettings();

        // Settings are keyed by path: element, then entry index or name, then leaf. So
        // serial/1/baud is baud in the first serial entry.
        assertTrue(settings.get("serial/1/baud").isManaged());
        assertEquals(Purview.COMMON, settings.get("serial/1/baud").getPurview());
        assertEquals(Purview.MIXED, settings.get("serial/2/baud").getPurview());
        assertFalse(settings.get("serial/1/label").isManaged());
        assertEquals(Purview.MATCHED, settings.get("system/1/host").getPurview());
        // mask from JSON is typed like a device value, giving 255.
        assertEquals(255, settings.get("serial/1/mask").getValue());
        // route has count 0, while interface is complete with the single entry eth0.
        assertEquals(0, ((Indexed) config.getElement("route").get()).getCount().get());
        assertEquals(true, ((Dictionary) config.getElement("interface").get()).isComplete().get());
        assertEquals("[eth0]", ((Dictionary) config.getElement("interface").get()).getEntries().keySet().toString());
    }

    @Test
    void validationRejectsBadInput() throws Exception {
        JsonParser strict = new JsonParser(new JsonParser.Builder().withValidation());
        // Among these inputs are an unknown group, an unknown attribute on an entry and an object
        // where a value belongs. Each string is also the assertion message, so a failure names the
        // input that was accepted.
        String[] bad = {
            "{'bogus': {}}",
            "{'serial': {'#entries': [{'@bogus': 1}]}}",
            "{'serial': {'#entries': [{'baud': {'#value': {}}}]}}",
            "{'@managed': true, 'route': {'@count': 2, '#entries': [{}]}}",
            "{'interface': {'#entries': {'toolong': {}}}}",
            "{'@managed': true, 'serial': {'#entries': [{'baud': {'#value': '1'}}]}}",
            "{'serial': {'baud': {'#value': '9600'}, '#entries': []}}",
        };
        for (String json : bad) {
            assertThrows(InvalidSettingException.class,
                    () -> strict.readJson(TestDescriptors.querySetting(), MAPPER.readTree(json)), json);
        }

        // Without validation, the unknown group is skipped and the result has no elements.
        Group lenient = new JsonParser().readJson(TestDescriptors.querySetting(), MAPPER.readTree("{'bogus': {}}"));
        assertTrue(lenient.getElements().isEmpty());
    }
}
