/*
 * Holds Group entries keyed by integer index, plus an optional desired count and shrink flag. The
 * with-methods build new instances instead of changing this one. getDifferences diffs each entry
 * against the device entry at the same index. It also compares the desired count with the device's
 * count, using the device's entry total when no count is set. walkSettings and getSettingType both
 * address an entry as the setting name followed by "/" and its index, so flattened paths can be
 * looked up again.
 */
package com.pelviza.rci.config.query.type;

import com.pelviza.rci.config.query.InvalidSettingException;
import com.pelviza.rci.descriptor.Attr;
import com.pelviza.rci.descriptor.Nested;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Indexed type is a collection of nestable group entries, keyed by an integer index.
 */
@SuppressWarnings("unused")
public final class Indexed extends ComplexType<Indexed, Group> {
    private static final Logger log = LoggerFactory.getLogger(Indexed.class);

    /**
     * Desired number of entries; when present, validate requires it to equal the number of
     * entries.
     */
    private final Optional<Integer> count;
    /**
     * When empty, getDifferences treats it as true, so a count mismatch is reported.
     */
    private final Optional<Boolean> shrink;
    private final SortedMap<Integer, Group> entries;

    public Indexed(Nested descriptor, Optional<Integer> count, Optional<Boolean> shrink,
                   SortedMap<Integer, Group> entries) {
        this(descriptor, count, shrink, false, null, entries);
    }

    public Indexed(Nested descriptor, Optional<Integer> count, Optional<Boolean> shrink, boolean isManaged,
                   Purview purview, SortedMap<Integer, Group> entries) {
        super(descriptor, isManaged, purview);
        this.count = count;
        this.shrink = shrink;
        // Unmodifiable view over the caller's map rather than a copy, so changes made through the
        // caller's reference still show here.
        this.entries = Collections.unmodifiableSortedMap(entries);
    }

    public Optional<Integer> getCount() {
        return count;
    }

    public Indexed withCount(Optional<Integer> count) {
        // Shares the same entries map with the new instance.
        return new Indexed(getDescriptor(), count, shrink, isManaged(), getPurview(), entries);
    }

    public Optional<Boolean> isShrink() {
        return shrink;
    }

    public Indexed withShrink(Optional<Boolean> shrink) {
        return new Indexed(getDescriptor(), count, shrink, isManaged(), getPurview(), entries);
    }

    public SortedMap<Integer, Group> getEntries() {
        return entries;
    }

    public Indexed withEntry(Integer index, Group group) {
        // Copies first because entries is read-only; an existing index is replaced.
        final SortedMap<Integer, Group> plusGroup = new TreeMap<>(this.entries);
        plusGroup.put(index, group);
        return new Indexed(getDescriptor(), count, shrink, isManaged(), getPurview(), plusGroup);
    }

    public Optional<Group> getIndexedEntries(int index) {
        // A missing index gives empty, which getDifferences passes on as "device has no such
        // entry".
        return Optional.ofNullable(entries.get(index));
    }

    /**
     * Indexed has a difference if any of its entries have differences or its count differs from the device's.
     */
    @Override
    public Optional<Difference<Indexed>> getDifferences(Optional<Indexed> device,
                                                        final List<Map<String, String>> matched, String path,
                                                        RemediationMetadata metadata, boolean validate)
                                                    throws InvalidSettingException {
        // lambdas require that these variables are final.
        log.debug("getDifferences {}\n  {}\n  {}", device, this, matched);
        // Sorted maps keep the result entries in index order.
        final SortedMap<Integer, Group> actualEntries = new TreeMap<>();
        final SortedMap<Integer, Group> expectedEntries = new TreeMap<>();
        final AtomicInteger numberOfDifferences = new AtomicInteger();
        final AtomicInteger numberNotConfigured = new AtomicInteger();

        // Expects the incoming path to end in "/", as appendPath produces; for example, "net/" and
        // name "iface" give "net/iface", and entry 0 is then "net/iface/0".
        final String p = path + getDescriptor().getName();

        for (Map.Entry<Integer, Group> entry : entries.entrySet()) {
            Integer i = entry.getKey();
            Group g = entry.getValue();

            final String entryPath = p + "/"+i;
            // Entries are matched by index only; an index the device lacks is diffed against
            // empty.
            Optional<Group> deviceEntry =
                    device.isPresent() ? device.get().getIndexedEntries(i) : Optional.empty();

            Optional<Difference<Group>> diff = g.getDifferences(deviceEntry, matched, entryPath, metadata, validate);
            // Only differing entries enter the result, each with its own counts added in.
            diff.ifPresent(d -> {
                numberOfDifferences.addAndGet(d.getNumberOfDifferences());
                numberNotConfigured.addAndGet(d.getNumberNotConfigured());
                expectedEntries.put(i, d.getExpected());
                if (d.getActual().isPresent()) {
                    actualEntries.put(i, d.getActual().get());
                }

            });
        }

        Optional<Boolean> newShrink = this.shrink;
        // With no device this stays 0. Otherwise it is the device's count, or its entry total when
        // it has no count.
        int devCount = 0;
        if (device.isPresent()) {
            devCount = device.get().getCount().isPresent()
                    ? device.get().getCount().get() : device.get().getEntries().size();
        }
        // Example: count 3, shrink empty and a device with 2 entries and no count gives 3 != 2, so
        // expected shrink becomes true. With shrink set to false, a count mismatch is ignored.
        if (this.count.isPresent() && isShrink().orElse(true) && this.count.get() != devCount) {
            newShrink = Optional.of(true);
            // The whole indexed path is counted as one difference and recorded only when no entry
            // differs, so an entry difference is not counted twice.
            if (expectedEntries.isEmpty()) {
                // Only the count differs: record the whole indexed path as remediated.
                numberOfDifferences.incrementAndGet();
                metadata.addRemediatedPath(p);
            }
        }
        // Also true when only the count differs. The actual side carries the device count and the
        // original shrink, and the expected side carries the desired count and newShrink.
        if (!expectedEntries.isEmpty() || numberOfDifferences.get() != 0) {
            Difference<Indexed> difference = new Difference<>(Optional.of(
                    new Indexed(getDescriptor(), Optional.of(devCount),
                                shrink, isManaged(), getPurview(), actualEntries)),
                     new Indexed(getDescriptor(), count, newShrink, isManaged(), getPurview(), expectedEntries),
                     numberOfDifferences.get(), numberNotConfigured.get());
            return Optional.of(difference);
        } else {
            return Optional.empty();
        }
    }

    @Override
    public void walkSettings(String path, Stream.Builder<Map.Entry<String, BasicType<?>>> settings)
            throws InvalidSettingException {
        // Uses the same path shape as getDifferences; each entry group receives
        // "<path><name>/<index>" and adds its own part through appendPath.
        final String q = path + getDescriptor().getName();
        final Set<Map.Entry<Integer, Group>> members = getEntries().entrySet();
        for (Map.Entry<Integer, Group> entry : members) {
            Integer i = entry.getKey();
            Group g = entry.getValue();

            final String subpath = q + "/" + i;
            g.walkSettings(subpath, settings);
        }
    }

    @Override
    public BasicType getSettingType(String fullPath)
                        throws InvalidSettingException {

        // The first component is compared with the index written as text, so "0" matches entry 0
        // but "00" does not.
        final String p = Group.firstPathComponent(fullPath);

        final Set<Map.Entry<Integer, Group>> members = getEntries().entrySet();

        for (Map.Entry<Integer, Group> entry : members) {
            String i = entry.getKey().toString();
            if (p.equals(i)) {
                Group g = entry.getValue();
                String subpath = Group.restOfPathComponent(fullPath,1);
                // The entry group is searched with the index component removed; a miss moves on
                // instead of returning.
                BasicType<?> found = g.getSettingType(subpath);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Immutable pair of an index and its group.
     */
    public static final class Entry {
        private final int index;
        private final Group value;

        public Entry(int index, Group value) {
            this.index = index;
            this.value = value;
        }

        public int getIndex() { return index; }

        public Group getValue() { return value; }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("{");
        // Count and shrink are printed only when present.
        count.ifPresent(c -> sb.append("count: ").append(c).append(", "));
        shrink.ifPresent(s -> sb.append("shrink: ").append(s).append(", "));
        sb.append("entries: ").append(entries).append("}");
        return sb.toString();
    }

    @Override
    public void validate() throws InvalidSettingException {
        Nested descriptor = getDescriptor();
        // Fails when the declared count and the number of entries differ.
        if (count.isPresent() && count.get() != entries.size()) {
            throw new InvalidSettingException("The number of entries specified for setting " + descriptor.getFQName() +
                    " is incorrect. Expected " + count.get() + ", encountered " + entries.size());
        }
        Attr attr = descriptor.getAttribute("count");
        if (null != attr) {
            if (null != attr.getMin()) {
                // Integer.parseInt throws NumberFormatException if the bound is not a number; a
                // bound of zero or less disables that check.
                int min = Integer.parseInt(attr.getMin());
                if (min > 0 && entries.size() < min) {
                    String entryOrEntries = "entries";
                    // Example: a minimum of 1 with no entries gives "should contain at least 1
                    // entry".
                    if (min == 1) entryOrEntries = "entry";
                    throw new InvalidSettingException("The setting for " + descriptor.getFQName() +
                            " should contain at least "+min+" "+entryOrEntries);
                }
            }
            if (null != attr.getMax()) {
                int max = Integer.parseInt(attr.getMax());
                if (max > 0 && entries.size() > max) {
                    String entryOrEntries = "entries";
                    if (max == 1) entryOrEntries = "entry";
                    throw new InvalidSettingException("The setting for " + descriptor.getFQName() +
                                                      " should contain no more than "+max+" "+entryOrEntries);
                }
            }
        }
    }
}
