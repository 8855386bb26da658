/*
 * Outcome of a protection check: whether it is allowed, which source decided it, and an optional
 * message for the player. allow() always uses the source "none", and a null source is rejected.
 */
package codes.castled.allium.protection;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public record ProtectionDecision(boolean allowed, String source, @Nullable String message) {

    public ProtectionDecision {
        Objects.requireNonNull(source, "source");
    }

    public static ProtectionDecision allow() {
        return new ProtectionDecision(true, "none", null);
    }

    public static ProtectionDecision deny(String source, @Nullable String message) {
        return new ProtectionDecision(false, source, message);
    }

    public @Nullable String message() {
        return message;
    }
}
