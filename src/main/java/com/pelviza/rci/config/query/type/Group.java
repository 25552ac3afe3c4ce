/*
 * Compares a named set of child settings against the same group read from a device, and turns such
 * a tree into flat path-to-setting entries. getDifferences sends each child to its concrete type's
 * own getDifferences, keeps only the children that differ, and returns new actual and expected
 * Groups holding those children together with the summed counts. walkSettings builds each entry's
 * path with appendPath, and getSettingType follows a path back to a basic setting using
 * firstPathComponent and restOfPathComponent. flatten drives the walk, and getSettings,
 * getOverrides, getOverrideValues and validateOverrides all read its stream.
 */
package com.pelviza.rci.config.query.type;

import com.pelviza.rci.config.query.InvalidSettingException;
import com.pelviza.rci.descriptor.Nested;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Group type is a grouping of other elements and is nestable.
 */
@SuppressWarnings("unchecked")
public final class Group extends ComplexType<Group, Type<?>> {
    private static final Logger log = LoggerFactory.getLogger(Group.class);

    /**
     * Children keyed by name in a TreeMap, so every walk and comparison visits them in sorted key
     * order.
     */
    private final SortedMap<String, Type<? extends Type<?>>> elements;

    public Group(Nested descriptor, Map<String, Type<? extends Type<?>>> elements) {
        // Defaults to an unmanaged group with a null purview.
        this(descriptor, false, null, elements);
    }

    public Group(Nested descriptor, boolean isManaged, Purview purview, Map<String, Type<? extends Type<?>>> elements) {
        super(descriptor, isManaged, purview);
        // Copies the caller's map, so later changes to that map do not reach the group; a null key
        // or a null map makes the TreeMap constructor throw NullPointerException.
        this.elements = new TreeMap<>(elements);
    }

    public Map<String, Type<? extends Type<?>>> getElements() {
        // Read-only view; the sorted map itself stays owned by this group.
        return Collections.unmodifiableMap(elements);
    }

    public Optional<Type<? extends Type<?>>> getElement(String name) {
        // A missing name gives an empty Optional, which getDifferences treats as "device has no
        // such child".
        return Optional.ofNullable(elements.get(name));
    }

    @Override
    public String toString() {
        String parent = super.toString();
        // An empty parent string leaves out the leading section, so the output is just "{elements:
        // ...}".
        if (parent.length() == 0)
            return String.format("{elements: %s}", elements);
        else
            return String.format("{%s, elements: %s}", parent, elements);
    }

    /**
     * Child differences are collected into a map keyed by child name, and an empty Optional means
     * no child differs.
     */
    @Override
    public Optional<Difference<Group>> getDifferences(final Optional<Group> device,
                                                      final List<Map<String, String>> matched, String path, RemediationMetadata metaData, boolean validate)
            throws InvalidSettingException {
        // Both arguments are rendered through toString, which recurses through every child, so
        // this can be costly for large trees.
        log.debug("getDifferences \n{}\n{}", this, device); // caution recursive

        final Map<String,Type.Difference<? extends Type<?>>> differentElements = new HashMap<>();
        // Computed once and passed unchanged to every child as its parent path.
        final String p = appendPath(path);

        // For each element in the common group...
        for (final Map.Entry<String,Type<? extends Type<?>>> entry : this.elements.entrySet()) {
            final String k = entry.getKey();
            final Type<? extends Type<?>> e = entry.getValue();
            log.trace("diff {} {}", k, e); // caution recursive

            // When the device group is absent, every child is compared with an empty Optional.
            final Optional<Type<? extends Type<?>>> deviceChildOpt = device.isPresent()
                    ? device.get().getElement(k) : Optional.empty();

            // Each branch narrows both the common child and the device child to the same concrete
            // class so that the typed getDifferences can be called. A new type needs its own
            // branch here, or it hits the exception below.
            if (e instanceof BasicBoolean) {
                final BasicBoolean common = (BasicBoolean) e;
                // getDeviceSetting returns empty when the device child has a different type, so a
                // type mismatch is diffed as if the device had no value.
                final Optional<BasicBoolean> deviceSetting = getDeviceSetting(deviceChildOpt, BasicBoolean.class);
                common.getDifferences(deviceSetting, matched, p, metaData, validate)
                        .ifPresent(de -> differentElements.put(k, de));
            } else if (e instanceof BasicInt) {
                final BasicInt common = (BasicInt) e;
                final Optional<BasicInt> deviceSetting = getDeviceSetting(deviceChildOpt, BasicInt.class);
                common.getDifferences(deviceSetting, matched, p, metaData, validate)
                      .ifPresent(de -> differentElements.put(k, de));
            } else if (e instanceof BasicFloat) {
                final BasicFloat common = (BasicFloat)e;
                final Optional<BasicFloat> deviceSetting = getDeviceSetting(deviceChildOpt, BasicFloat.class);
                common.getDifferences(deviceSetting, matched, p, metaData, validate)
                        .ifPresent(de -> differentElements.put(k, de));
            } else if (e instanceof BasicString) {
                final BasicString common = (BasicString) e;
                final Optional<BasicString> deviceSetting = getDeviceSetting(deviceChildOpt, BasicString.class);
                common.getDifferences(deviceSetting, matched, p, metaData, validate)
                        .ifPresent(de -> differentElements.put(k, de));
            } else if (e instanceof DateTime) {
                final DateTime common = (DateTime) e;
                final Optional<DateTime> deviceSetting = getDeviceSetting(deviceChildOpt, DateTime.class);
                common.getDifferences(deviceSetting, matched, p, metaData, validate)
                        .ifPresent(de -> differentElements.put(k, de));
            } else if (e instanceof None) {
                final None common = (None) e;
                final Optional<None> deviceSetting = getDeviceSetting(deviceChildOpt, None.class);
                common.getDifferences(deviceSetting, matched, p, metaData, validate)
                        .ifPresent(de -> differentElements.put(k, de));
            } else if (e instanceof Dictionary) {
                final Dictionary common = (Dictionary) e;
                final Optional<Dictionary> deviceSetting = getDeviceSetting(deviceChildOpt, Dictionary.class);
                common.getDifferences(deviceSetting, matched, p, metaData, validate)
                        .ifPresent(de -> differentElements.put(k, de));
            } else if (e instanceof Indexed) {
                final Indexed common = (Indexed) e;
                final Optional<Indexed> deviceSetting = getDeviceSetting(deviceChildOpt, Indexed.class);
                common.getDifferences(deviceSetting, matched, p, metaData, validate)
                        .ifPresent(de -> differentElements.put(k, de));
            } else if (e instanceof Group) {
                // Recursive step: the nested group gets this group's path and adds its own name
                // through appendPath.
                final Group common = (Group) e;
                final Optional<Group> deviceSetting = getDeviceSetting(deviceChildOpt, Group.class);
                common.getDifferences(deviceSetting, matched, p, metaData, validate)
                        .ifPresent(de -> differentElements.put(k, de));
            } else if (e != null) {
                // Reached only for a non-null child that matches none of the branches above; null
                // children are skipped.
                throw new InvalidSettingException("Unexpected descriptor type encountered calculating settings " +
                        e.getClass().getSimpleName());
            }
        }

        log.debug("getDifferences different elements {}", differentElements);

        // Bail early if there are no different children.
        if (differentElements.isEmpty()) return Optional.empty();

        // AtomicInteger and final maps are used because the forEach lambda below can only capture
        // effectively final variables.
        Map<String,Type<? extends Type<?>>> actual = new HashMap<>();
        Map<String,Type<? extends Type<?>>> expected = new HashMap<>();
        AtomicInteger numberOfDifferences = new AtomicInteger();
        AtomicInteger numberNotConfigured = new AtomicInteger();
        // Compute the sum of the differences of all children.
        differentElements.forEach((k, v) -> {
            // A child with no device value has no actual part, so the actual group can hold fewer
            // keys than the expected group.
            if (v.getActual().isPresent()) {
                actual.put(k, v.getActual().get());
            }
            expected.put(k, v.getExpected());
            // Counts add up across children; for example, children reporting 2 and 1 differences
            // give this group 3.
            numberOfDifferences.addAndGet(v.getNumberOfDifferences());
            numberNotConfigured.addAndGet(v.getNumberNotConfigured());
        });

        // This group contains a difference if any of its children are different.
        return Optional.of(new Difference<>(
             Optional.of(new Group(getDescriptor(), isManaged(), getPurview(), actual)),
                new Group(getDescriptor(), isManaged(), getPurview(), expected),
                numberOfDifferences.get(), numberNotConfigured.get()));
    }

    <T> Optional<T> getDeviceSetting(Optional<? extends Type<?>> deviceOpt, Class<T> configType) {
        // Absent device child: nothing to compare.
        if (!deviceOpt.isPresent()) return Optional.empty();
        // A device child of another type is logged and dropped rather than cast, which keeps a
        // ClassCastException out of getDifferences.
        if (!configType.isInstance(deviceOpt.get())) {
            log.warn("RCI setting at " + deviceOpt.get().getDescriptor().getFQName() +
                    " isn't the same type as common setting: " + configType.getName());
            return Optional.empty();
        }
        return Optional.of(configType.cast(deviceOpt.get()));
    }

    /**
     * Starts with a null path, which appendPath turns into "", so the root group's own name is not
     * a prefix. For example, a child group "gps" holding a basic "on" comes out as "gps/on".
     */
    public Stream<Map.Entry<String, BasicType<?>>> flatten() throws InvalidSettingException {
        Stream.Builder<Map.Entry<String, BasicType<?>>> settings = Stream.builder();
        walkSettings(null, settings);
        return settings.build();
    }

    /**
     * Emits one entry per basic setting in the tree. Complex children recurse with this group's
     * path, and null children are skipped.
     */
    @Override
    public void walkSettings(String path, Stream.Builder<Map.Entry<String, BasicType<?>>> settings)
            throws InvalidSettingException {

        final String p = appendPath(path);

        for (final Type<? extends Type<?>> e : this.elements.values()) {
            if (e instanceof BasicType<?>) {
                final BasicType<?> common = (BasicType<?>) e;
                // Uses the descriptor's name, not the map key, when building the path.
                final String subpath = p + common.getDescriptor().getName();
                final Map.Entry<String, BasicType<?>> entry =
                        new AbstractMap.SimpleImmutableEntry<>(subpath, common);
                settings.add(entry);
            } else if (e instanceof ComplexType<?,?>) {
                ((ComplexType<?,?>) e).walkSettings(p, settings);
            } else if (e != null) {
                throw new InvalidSettingException("Unexpected descriptor type encountered validating settings " +
                        e.getClass().getSimpleName());
            }
        }
    }

    /**
     * Returns the first basic child whose name equals the first path component. A complex child
     * with that name is searched with the rest of the path, for example "gps/on" searches child
     * "gps" for "on". Returns null when nothing matches.
     */
    @Override
    public BasicType getSettingType(String fullPath)
                        throws InvalidSettingException {

        // The first path component is matched against the names of the children. The complex child
        // it names is searched with that component removed.
        final String p = firstPathComponent(fullPath);
        // Stays null while a matching complex child yields nothing, so the loop goes on to later
        // children.
        BasicType<?> found = null;

        for (final Type<? extends Type<?>> e : this.elements.values()) {
            if (e instanceof BasicType<?>) {
                final BasicType<?> common = (BasicType<?>) e;
                if (p.equals(common.getDescriptor().getName()))
                    return common;
            } else if (e instanceof ComplexType<?,?>) {
                if (p.equals(e.getDescriptor().getName()))
                    found = ((ComplexType<?,?>) e).getSettingType(restOfPathComponent(fullPath,1));
            } else if (e != null) {
                throw new InvalidSettingException("Unexpected descriptor type encountered validating settings " +
                        e.getClass().getSimpleName());
            }
            if (found != null) return found;
        }

        return null;
    }

    /**
     * Paths are expected to be unique: a repeated key makes Collectors.toMap throw
     * IllegalStateException.
     */
    public Map<String, BasicType<?>> getSettings() throws InvalidSettingException {
        return flatten()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        Map.Entry::getValue));
    }

    /**
     * Same flattened paths as getOverrides, but mapped to each overridable setting's string value.
     */
    public Map<String, String> getOverrideValues() throws InvalidSettingException {
        return flatten()
                .filter(a -> a.getValue().isOverridable())
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        a -> a.getValue().getValueAsString()));
    }

    public Map<String, BasicType<?>> getOverrides() throws InvalidSettingException {
        return flatten()
                .filter(a -> a.getValue().isOverridable())
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        Map.Entry::getValue));
    }

    /**
     * Checks only overridable settings whose flattened path appears as a key in matched. Missing
     * keys are skipped, and the first value the Validator rejects throws.
     */
    public void validateOverrides(final Map<String, String> matched) throws InvalidSettingException {
        log.debug("validateOverrides \n{}\n{}", this, matched); // caution recursive
        Set<Map.Entry<String, BasicType<?>>> overrides = getOverrides().entrySet();
        for (Map.Entry<String, BasicType<?>> entry : overrides) {
            String key = entry.getKey();
            BasicType<?> node = entry.getValue();
            String value = matched.get(key);
            if (null != value) {
                Validator.validateValue(node.getDescriptor(), node.getAttributes(), value);
            }
        }
    }

    /**
     * A group has no rules of its own, and its children are not validated here.
     */
    @Override
    public void validate() throws InvalidSettingException {
        // Nothing to validate
    }

    /**
     * Returns the prefix for this group's children, always ending in "/" unless the path is null.
     * Examples: null gives "", "" gives "gps/", "common/" gives "common/gps/", and "net/0" (an
     * indexed entry) gives "net/0/gps/". When "gps/" already appears in the path, as in
     * "common/gps/", the path is returned without adding the name again.
     */
    public String appendPath(String path) {
        if (path == null) return "";
        String name = getDescriptor().getName();

        // Handle root node case
        if (path.length() == 0) return name + "/";

        // A parent group's path already ends with a slash; an indexed entry's path does not.
        String slash = path.endsWith("/") ? "" : "/";
        // Avoid redundant names, like common/gps/gps/gps
        if (path.matches(String.format(".*%s/.*", name))) return path + slash;
        else return path + slash + name + "/";
    }

    /**
     * Strips one leading slash and returns the text before the next slash; for example, "/gps/on"
     * gives "gps". Null, "" and "/" give "".
     */
    public static String firstPathComponent(String path) {
        if (path == null || path.length() == 0 || path.equals("/"))
            return "";
        if (path.startsWith("/"))
            path = path.substring(1);
        String[] comps = path.split("/");
        return comps[0];
    }

    /**
     * The split limit of skip+1 keeps everything after the skipped components in the last element.
     * For example, "gps/on/x" with skip 1 splits into ["gps","on/x"] and returns "on/x", while
     * "gps" with skip 1 returns "".
     */
    public static String restOfPathComponent(String path, int skip) {
        if (path == null || path.length() == 0 || path.equals("/"))
            return "";
        if (path.startsWith("/"))
            path = path.substring(1);
        String[] comps = path.split("/", skip+1);
        if (comps.length <= skip) return "";
        return comps[skip];
    }

}
