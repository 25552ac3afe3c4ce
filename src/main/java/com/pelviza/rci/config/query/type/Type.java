package com.pelviza.rci.config.query.type;

import com.pelviza.rci.config.query.InvalidSettingException;
import com.pelviza.rci.descriptor.Nested;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * All types participating in the type system implement this interface.
 *
 */
public interface Type<T extends Type<T>> {

    enum Purview {
        COMMON, MIXED, MATCHED;

        public static final Purview fromString(String value) {
            // Matching ignores case. A null value throws NullPointerException.
            if (value.equalsIgnoreCase("common")) {
                return COMMON;
            } else if (value.equalsIgnoreCase("mixed")) {
                return MIXED;
            } else if (value.equalsIgnoreCase("matched")) {
                return MATCHED;
            } else {
                throw new IllegalArgumentException("The argument " + value + " is invalid");
            }
        }
    }

    /**
     * Returns the descriptor for this {@code Type}.
     *
     * @return A {@link com.pelviza.rci.descriptor.Nested} object representing the descriptor.
     */
    Nested getDescriptor();

    /**
     * Indicates whether the setting is managed.
     *
     * @return {@code true} if managed; {@code false} otherwise.
     */
    boolean isManaged();

    /**
     * Returns the {@code Purview} of the setting
     *
     * @return A {@link com.pelviza.rci.config.query.type.Type.Purview} object
     */
    Purview getPurview();

    /**
     * Compute the differences between the common setting
     * ({@code this}) and the RCI setting.
     *
     * @param device The RCI {@code Type}
     * @return An Optional that will contain a Difference when this Setting
     * differs from the RCI setting. An empty optional will be returned when
     * these two settings are not different.
     */
    Optional<Difference<T>> getDifferences(Optional<T> device,
                                           List<Map<String, String>> matched, String fqPath,
                                           RemediationMetadata metadata, boolean validate)
                                        throws InvalidSettingException;

    /**
     * Validate the setting.
     * @throws InvalidSettingException If the setting is invalid.
     */
    void validate() throws InvalidSettingException;

    /**
     * An empty actual means the setting does not exist on the device. Expected holds only the
     * parts that differ.
     */
    final class Difference<I extends Type<I>> {
        private final Optional<I> actual;
        private final I expected;
        private final int numberOfDifferences;
        private final int numberNotConfigured;

        /**
         * Defaults the not-configured count to zero.
         */
        public Difference(Optional<I> actual, I expected, int numberOfDifferences) {
            this(actual, expected, numberOfDifferences, 0);
        }

        public Difference(Optional<I> actual, I expected, int numberOfDifferences, int numberNotConfigured) {
            this.actual = actual;
            this.expected = expected;
            this.numberOfDifferences = numberOfDifferences;
            this.numberNotConfigured = numberNotConfigured;
        }

        public Optional<I> getActual() { return actual; }

        public I getExpected() { return expected; }

        public int getNumberOfDifferences() { return numberOfDifferences; }

        public int getNumberNotConfigured() { return numberNotConfigured; }

        @Override
        public String toString() {
            return "{compareFrom: " + actual +
                    ", compareTo: " + expected +
                    ", numberOfDifferences: " + numberOfDifferences +
                    ", numberNotConfigured: " + numberNotConfigured +
                    '}';
        }
    }
}
