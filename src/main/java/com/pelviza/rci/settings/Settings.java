package com.pelviza.rci.settings;

import java.util.List;

/**
 * A plain tree of settings, as in a query_setting or set_setting document, to be checked against
 * a descriptor.
 */
public class Settings {

    /**
     * One setting: a group, an array or dictionary entry, or a leaf. An entry of an array or
     * dictionary may have a null name and carries its index or name attribute.
     */
    public static class Setting {
        private final String name;
        private final List<Attribute> attributes;
        private final List<Setting> settings;

        /**
         * Both lists are kept as passed, without copying. A leaf is a setting whose child list is
         * empty.
         */
        public Setting(String name, List<Attribute> attributes, List<Setting> settings) {
            this.name = name;
            this.attributes = attributes;
            this.settings = settings;
        }

        /**
         * Gets the name of the setting
         * @return the name of the setting, or null for an entry of an array or dictionary
         */
        public String getName() {
            // Entries return null, so code keyed by name must fall back to the index or name
            // attribute.
            return name;
        }

        /**
         * Gets the attributes of the setting, such as index="2" or name="eth0"
         * @return the attributes of the setting
         */
        public List<Attribute> getAttributes() {
            return attributes;
        }

        /**
         * Gets the child settings
         * @return the child settings, maybe empty
         */
        public List<Setting> getSettings() {
            return settings;
        }
    }

    /**
     * An attribute of a setting: a name and a value.
     */
    public static class Attribute {
        private final String name;
        private final String value;

        /**
         * The value is stored but has no getter in this class.
         */
        public Attribute(String name, String value) {
            this.name = name;
            this.value = value;
        }

        /**
         * Gets the name of the attribute
         * @return the name of the attribute
         */
        public String getName() {
            return name;
        }
    }
}
