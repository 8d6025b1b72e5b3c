package com.talvovia.cms.wpm.engine;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * A dotted version number such as "7.8" or "7.11", as Flyway takes it for baseline and target.
 */
public final class Version {

    private final int[] parts;

    private Version(final int[] parts) {
        this.parts = parts;
    }

    /**
     * @throws IllegalArgumentException when a part is not a non-negative whole number
     */
    public static Version parse(final String version) {
        // A split limit of -1 keeps trailing empty parts, so "7." and "" fail the digit check
        // instead of losing the part. A part too large for an int throws NumberFormatException,
        // itself an IllegalArgumentException.
        final int[] parts = Arrays.stream(version.split("\\.", -1)).mapToInt(part -> {
            if (!part.matches("\\d+")) {
                throw new IllegalArgumentException(String.format("Version '%s' is not of the form 7.11", version));
            }
            return Integer.parseInt(part);
        }).toArray();
        return new Version(parts);
    }

    @Override
    public String toString() {
        return Arrays.stream(parts).mapToObj(Integer::toString).collect(Collectors.joining("."));
    }
}
