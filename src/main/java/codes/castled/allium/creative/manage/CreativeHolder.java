package codes.castled.allium.creative.manage;

import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * The principal flags are granted to: a player, identified by UUID, or a group by name.
 *
 * <p>{@link #uuid} is required for a player and absent for a group.
 */
public record CreativeHolder(Kind kind, String name, @Nullable UUID uuid) {

    public enum Kind {
        PLAYER, GROUP
    }

    public CreativeHolder {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(name, "name");
        // A group may still carry a UUID if built through the canonical constructor; only the
        // player case is enforced.
        if (kind == Kind.PLAYER) Objects.requireNonNull(uuid, "a player needs a UUID");
    }

    public static CreativeHolder player(UUID uuid, String name) {
        return new CreativeHolder(Kind.PLAYER, name, uuid);
    }

    public static CreativeHolder group(String name) {
        return new CreativeHolder(Kind.GROUP, name, null);
    }

    public boolean isGroup() {
        return kind == Kind.GROUP;
    }

    public String describe() {
        // Used in log lines, e.g. "player Steve" or "group builders".
        return (isGroup() ? "group " : "player ") + name;
    }

    @Nullable
    public UUID uuid() {
        return uuid;
    }
}
