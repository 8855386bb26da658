package codes.castled.allium.api;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/// A contract range an addon requires.
///
/// Two spellings parse to one model: a caret `^1.0` (or a bare `1.0`) means
/// `>=1.0.0 <2.0.0`, and the explicit form `>=1.0 <1.2` is a lower bound with an
/// optional exclusive upper bound.
public record ApiRange(ApiVersion min, @Nullable ApiVersion maxExclusive, String declared) {
    public ApiRange {
        Objects.requireNonNull(min, "min");
        // An upper bound equal to or below the minimum admits no version, so it is rejected; for
        // example >=1.2 <1.2.
        if (maxExclusive != null && maxExclusive.compareTo(min) <= 0) {
            throw new IllegalArgumentException("empty API range '" + declared + "'");
        }
    }

    /// Parse `^major.minor`, a bare version, or `>=lo [<hi]`.
    public static ApiRange parse(String text) {
        String t = Objects.requireNonNull(text, "text").trim();
        if (t.startsWith(">=")) {
            String[] parts = t.substring(2).trim().split("\\s+");
            ApiVersion min = ApiVersion.parse(parts[0]);
            // With no upper bound the range is open-ended: >=1.0 accepts 7.3.
            if (parts.length == 1) return new ApiRange(min, null, t);
            // Only a strict < bound is accepted; <= or extra tokens fall through to the error
            // below.
            if (parts.length == 2 && parts[1].startsWith("<") && !parts[1].startsWith("<=")) {
                return new ApiRange(min, ApiVersion.parse(parts[1].substring(1)), t);
            }
        } else {
            ApiVersion min = ApiVersion.parse(t.startsWith("^") ? t.substring(1) : t);
            // For ^1.4 the bound is 2.0.0; for ^0.3 it is 0.4.0, because below 1.0 a minor bump
            // counts as breaking.
            ApiVersion max = min.major() > 0
                    ? new ApiVersion(min.major() + 1, 0, 0)
                    : new ApiVersion(0, min.minor() + 1, 0);   // ^0.x.y locks the minor
            return new ApiRange(min, max, t);
        }
        throw new IllegalArgumentException("not an API range: '" + text
                + "' (expected \">=A <B\")");
    }

    /// Whether `version` satisfies the range.
    public boolean contains(ApiVersion version) {
        return version.compareTo(min) >= 0
                && (maxExclusive == null || version.compareTo(maxExclusive) < 0);
    }

    /// The range in the normalized `>=A <B` form, for refusal messages.
    public String describe() {
        return ">=" + min + (maxExclusive == null ? "" : " <" + maxExclusive);
    }

    @Nullable
    public ApiVersion maxExclusive() {
        return maxExclusive;
    }
}
