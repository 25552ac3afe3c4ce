package com.pelviza.rci.descriptor;

import com.pelviza.rci.Types;

import java.util.Map;
import java.util.Optional;

/**
 * A node in the descriptor tree. The parent link is set by the parser after construction and is
 * what getFQName walks.
 */
public abstract class Nested {

    private Nested parent;

    /**
     * Gets the name of the API
     * @return the name of the API
     */
    public abstract String getName();

    /**
     * Gets the description of the API
     * @return the description of the API
     */
    public abstract String getDesc();

    /**
     * Gets the name of the API joined with the names of its parents by "/".
     * A root named query_setting is left out of the path.
     *
     * @return the fully qualified name of the api
     */
    public String getFQName() {
        // A root named query_setting contributes nothing to the path. For example, query_setting >
        // serial > baud gives "serial/baud".
        if (parent == null) {
            return getName().equals(Parser.QUERY_SETTING) ? "" : getName();
        } else {
            String parentPath = parent.getFQName();
            // An empty parent path yields no leading "/".
            return parentPath.length() == 0 ? getName() : parentPath + "/" + getName();
        }
    }

    public void setParent(Nested parent) {
        this.parent = parent;
    }

    /**
     * Gets the part of the description before the first single colon
     * @return the short description of the API
     */
    public String getShortDesc() {
        String description = getDesc();
        if (description == null) {
            return "";
        }
        int colon = description.indexOf(':');
        if (colon == -1) {
            return description;
        }
        // This branch is taken only when the first colon is part of a "::". The search resumes two
        // characters later.
        int doubleColon = description.indexOf("::");
        if (doubleColon != -1 && colon >= doubleColon) {
            colon = description.indexOf(':', colon + 2);
            if (colon == -1) {
                return description;
            }

            doubleColon = description.indexOf("::", colon + 1);
            if (doubleColon == -1 || colon <= doubleColon) {
                return description.substring(0, colon);
            }
            return description;
        }
        return description.substring(0, colon);
    }

    /**
     * Gets the part of the description after the first single colon
     * @return the long description of the API
     */
    public String getLongDesc() {
        String description = getDesc();
        if (description == null) {
            return "";
        }
        int colon = description.indexOf(':');
        if (colon == -1) {
            return "";
        }
        int doubleColon = description.indexOf("::");
        if (doubleColon != -1 && colon >= doubleColon) {
            colon = description.indexOf(':', colon + 2);
            if (colon == -1) {
                return "";
            }

            doubleColon = description.indexOf("::", colon + 1);
            if (doubleColon == -1 || colon <= doubleColon) {
                return description.substring(colon + 1);
            }
            return "";
        }
        return description.substring(colon + 1);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    /**
     * Gets the type of the API
     * @return the type of the API
     */
    public abstract Types getType();

    public abstract Map<String, Nested> getNested();

    public abstract Optional<Nested> getNested(String name);

    public abstract Map<String, Attr> getAttributes();

    public abstract Attr getAttribute(String name);

    public abstract Map<String, Element> getElements();

    public Optional<Format> getFormat() {
        return Optional.empty();
    }
}
