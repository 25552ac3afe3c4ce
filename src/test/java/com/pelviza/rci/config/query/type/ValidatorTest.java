/*
 * Tests Validator.validateAndNormalizeValue by looking up a descriptor element from
 * TestDescriptors by group and name, passing it with an empty map and a raw value, and checking
 * either the normalized string returned or that InvalidSettingException is thrown. Each test
 * method groups cases by kind of value: strings, choices, times, numbers and addresses.
 */
package com.pelviza.rci.config.query.type;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pelviza.rci.TestDescriptors;
import com.pelviza.rci.config.query.InvalidSettingException;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * Validating and normalizing values against their descriptor elements.
 */
class ValidatorTest {

    /**
     * The subnet flag is forwarded unchanged; only the subnet case in stringsAndPasswords sets it
     * to true.
     */
    private static String normalize(String group, String name, String value, boolean subnet) throws Exception {
        return Validator.validateAndNormalizeValue(TestDescriptors.element(group, name),
                Collections.emptyMap(), value, subnet);
    }

    private static String normalize(String group, String name, String value) throws Exception {
        return normalize(group, name, value, false);
    }

    /**
     * Returns the thrown exception so a caller can inspect its message, and passes the input value
     * as the assertion message so a failure names the value that was wrongly accepted.
     */
    private static InvalidSettingException rejects(String group, String name, String value) {
        return assertThrows(InvalidSettingException.class, () -> normalize(group, name, value), value);
    }

    @Test
    void stringsAndPasswords() throws Exception {
        assertEquals("ok", normalize("checks", "name", "ok"));
        rejects("checks", "name", "a");
        rejects("checks", "name", "much too long");
        assertEquals("192.0.2.0/24", normalize("serial", "pin", "192.0.2.1/24", true));
        assertEquals("192.0.2.1/24", normalize("serial", "pin", "192.0.2.1/24"));
        // The rejection message must not echo the rejected value back.
        assertFalse(rejects("checks", "code", "hunter2").getMessage().contains("hunter2"));
    }

    @Test
    void choices() throws Exception {
        // Flow choices match case-insensitively and come back lower-cased, whereas parity below is
        // case-sensitive ("ODD" fails) and accepts the empty string.
        assertEquals("on", normalize("serial", "flow", "ON"));
        rejects("serial", "flow", "yes");
        rejects("serial", "flow", "");
        assertEquals("true", normalize("checks", "enabled", "TRUE"));
        rejects("checks", "enabled", "1");
        assertEquals("odd", normalize("serial", "parity", "odd"));
        assertEquals("", normalize("serial", "parity", ""));
        rejects("serial", "parity", "ODD");
        // Multi-choice values come back sorted ("c,a" gives "a,c"); a repeated member or an
        // unknown one ("d") is rejected.
        assertEquals("a,c", normalize("checks", "modes", "c,a"));
        rejects("checks", "modes", "a,a");
        rejects("checks", "modes", "a,d");
    }

    @Test
    void noneAndDateTime() throws Exception {
        assertEquals("", normalize("system", "reboot", ""));
        rejects("system", "reboot", "x");
        // The offset is folded into UTC: 12:00 at +02:00 becomes 10:00Z.
        assertEquals("2026-01-01T10:00:00Z", normalize("system", "updated", "2026-01-01T12:00:00+02:00"));
        rejects("system", "updated", "yesterday");
    }

    @Test
    void numbers() throws Exception {
        // Sign and leading zeros are dropped ("+007" gives "7"); 20 passes while 11 and 0 fail, so
        // the accepted range for level is not one span from 7 to 20.
        assertEquals("7", normalize("checks", "level", "+007"));
        assertEquals("20", normalize("checks", "level", "20"));
        rejects("checks", "level", "11");
        rejects("checks", "level", "0");
        rejects("checks", "level", "x");
        assertEquals("9600", normalize("serial", "baud", "9600"));
        rejects("serial", "baud", "100");
        // 4294967296 is 2^32, one past the largest unsigned 32-bit value.
        rejects("serial", "baud", "4294967296");
        // For id, bare "ff" is read as hex and returned in decimal; for mask the 0x prefix is
        // required, so "FF" alone fails.
        assertEquals("255", normalize("checks", "id", "ff"));
        assertEquals("255", normalize("serial", "mask", "0xFF"));
        rejects("serial", "mask", "FF");
        assertEquals("1.5", normalize("serial", "gain", "1.5"));
        rejects("serial", "gain", "11");
        rejects("serial", "gain", "0.1");
        rejects("serial", "gain", "abc");
    }

    @Test
    void addresses() throws Exception {
        assertEquals("192.0.2.1", normalize("interface", "address", "192.0.2.1"));
        rejects("interface", "address", "300.1.1.1");
        // Host names are lower-cased; IPv4 literals pass, while names with spaces, over-long names
        // and IPv6 literals fail.
        assertEquals("dev.example.com", normalize("system", "host", "Dev.Example.COM"));
        assertEquals("192.0.2.1", normalize("system", "host", "192.0.2.1"));
        rejects("system", "host", "not a host");
        rejects("system", "host", "a-very-long-host-name.example.com");
        rejects("system", "host", "2001:db8::1");
        // IPv6 literals are lower-cased for host6.
        assertEquals("2001:db8::1", normalize("checks", "host6", "2001:DB8::1"));
        assertEquals("00:11:22:aa:bb:cc", normalize("checks", "mac", "00:11:22:AA:BB:CC"));
        rejects("checks", "mac", "00:11:22");
        // The xbee value needs eight groups, so a six-group MAC address is rejected.
        assertEquals("00:13:a2:00:40:0a:01:27", normalize("checks", "xbee", "00:13:A2:00:40:0A:01:27"));
        rejects("checks", "xbee", "00:11:22:AA:BB:CC");
    }
}
