package codes.castled.allium.api;

import java.util.Objects;

/// A version of the Allium addon API contract, `major.minor.patch`.
///
/// Ordered by major, then minor, then patch; [#toString()] always writes all three parts,
/// so `1.6` prints as `1.6.0`.
public record ApiVersion(int major, int minor, int patch) implements Comparable<ApiVersion> {
    public ApiVersion {
        if (major < 0 || minor < 0 || patch < 0) {
            throw new IllegalArgumentException("API version parts must not be negative: "
                    + major + "." + minor + "." + patch);
        }
    }

    /// Parse `major.minor` or `major.minor.patch`; a missing patch is 0.
    ///
    /// @throws IllegalArgumentException for anything else, such as `1`, `1.x` or `1.0.0.0`
    public static ApiVersion parse(String text) {
        String t = Objects.requireNonNull(text, "text").trim();
        // Digits only, so signs, spaces and suffixes such as "-SNAPSHOT" are refused.
        if (!t.matches("\\d{1,9}\\.\\d{1,9}(\\.\\d{1,9})?")) {
            throw new IllegalArgumentException("not an API version: '" + text + "' (expected e.g. 1.0 or 1.0.0)");
        }
        String[] parts = t.split("\\.");
        return new ApiVersion(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                parts.length == 3 ? Integer.parseInt(parts[2]) : 0);
    }

    @Override
    public int compareTo(ApiVersion other) {
        if (major != other.major) return Integer.compare(major, other.major);
        if (minor != other.minor) return Integer.compare(minor, other.minor);
        return Integer.compare(patch, other.patch);
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }
}
