/*
 * Loads the query_setting descriptor from the first argument, reads the device's query_setting
 * reply with it, and reads the managed JSON configuration with validation on. It then asks the
 * managed group for its differences from the device, applying the path=value overrides, and prints
 * the resulting set_setting XML along with the remediated paths and missing overrides recorded in
 * the metadata. A rejected setting prints its message to standard error and exits with status 1.
 */
package com.pelviza.rci.example;

import com.pelviza.rci.config.query.InvalidSettingException;
import com.pelviza.rci.config.query.JsonParser;
import com.pelviza.rci.config.query.Parser;
import com.pelviza.rci.config.query.type.Group;
import com.pelviza.rci.config.query.type.RemediationMetadata;
import com.pelviza.rci.config.query.type.Type;
import com.pelviza.rci.descriptor.RciDescriptor;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Example: prints the set_setting that brings a device in line with a managed configuration.
 * Arguments: the query_descriptor file, the device's query_setting reply, the managed JSON
 * configuration, then any number of path=value overrides.
 */
public class Remediate {

    public static void main(String[] args) throws Exception {
        RciDescriptor descriptor;
        try (Reader reader = new FileReader(args[0])) {
            descriptor = com.pelviza.rci.descriptor.Parser.parse(reader,
                    com.pelviza.rci.descriptor.Parser.QUERY_SETTING).get();
        }
        Map<String, String> matched = new HashMap<>();
        // Overrides start at the fourth argument; the split limit of 2 keeps any later '=' in the
        // value, so "a/b=x=y" gives path "a/b" and value "x=y".
        for (int i = 3; i < args.length; i++) {
            String[] pathAndValue = args[i].split("=", 2);
            matched.put(pathAndValue[0], pathAndValue[1]);
        }
        try (Reader reader = new FileReader(args[1])) {
            Group device = Parser.read(descriptor, reader);
            Group managed = new JsonParser(new JsonParser.Builder().withValidation())
                    .readJson(descriptor, new ObjectMapper().readTree(new File(args[2])));
            RemediationMetadata metadata = new RemediationMetadata();
            // The metadata object is filled during this call and is read only afterwards.
            Optional<Type.Difference<Group>> difference = managed.getDifferences(Optional.of(device),
                    Collections.singletonList(matched), null, metadata, true);
            // When the configurations match, no XML is printed but both metadata lines still are.
            difference.ifPresent(d -> System.out.println(Parser.getDifferenceXml(d)));
            System.out.println("remediated: " + metadata.getRemediatedPaths());
            System.out.println("missing overrides: " + metadata.getMissingOverrides());
        } catch (InvalidSettingException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }
}
