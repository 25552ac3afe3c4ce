/*
 * Maps access attribute text to an access mode, where null, "read_write" and any unrecognized text
 * all give ReadWrite.
 */
package com.pelviza.rci.descriptor;

public enum Access {
    ReadWrite,
    ReadOnly,
    WriteOnly;

    public static Access fromString(String value) {
        if (value == null) {
            return ReadWrite;
        }
        switch (value) {
            case "read_only":
                return ReadOnly;
            case "write_only":
                return WriteOnly;
            case "read_write":
            default:
                return ReadWrite;
        }
    }
}
