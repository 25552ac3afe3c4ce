package com.pelviza.rci.config.query;

/**
 * Thrown when a setting or its value does not agree with its descriptor.
 */
public class InvalidSettingException extends Exception {

    /**
     * Constructs a new {@code InvalidSettingException}.
     *
     * @param message the reason the setting is invalid
     */
    public InvalidSettingException(String message) {
        // Only a message is kept, with no cause and no setting path, so the text must name the
        // setting.
        super(message);
    }
}
