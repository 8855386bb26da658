/*
 * Enumerates the PowerTool triggers, each with a canonical id, a default for whether the
 * triggering interaction is cancelled, and accepted alias spellings. parse turns a stored id or
 * typed alias into a constant by ignoring case and treating underscores and hyphens alike, and
 * canonicalIds lists the ids in declaration order.
 */
package codes.castled.allium.tool.powertool;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * PowerTool triggers with their canonical ids and accepted aliases.
 */
public enum PowerToolTrigger {
    LEFT("left", false, "l", "lmb", "left-click", "left_click"),
    RIGHT("right", true, "r", "rmb", "right-click", "right_click"),
    SHIFT_LEFT("shift-left", false, "sl", "shift_left", "shift-lmb", "shift_lmb"),
    SHIFT_RIGHT("shift-right", true, "sr", "shift_right", "shift-rmb", "shift_rmb"),
    SWAP("swap", false, "f", "swap-hands", "swap_hands"),
    DROP("drop", true, "q", "drop-item", "drop_item"),
    ON_BREAK("on-break", false, "on_break", "break", "block-break", "block_break"),
    ON_INTERACT_ENTITY("on-interact-entity", true, "on_interact_entity", "interact-entity", "interact_entity",
            "entity-interact", "right-entity", "right_entity"),
    ON_HIT("on-hit", false, "on_hit", "hit", "attack", "damage-entity", "damage_entity"),
    ON_CONSUME("on-consume", false, "on_consume", "consume", "eat"),
    ON_FISH("on-fish", false, "on_fish", "fish", "fishing", "rod");

    private final String id;
    /**
     * Read through defaultCancelInteraction; it is true only for RIGHT, SHIFT_RIGHT, DROP and
     * ON_INTERACT_ENTITY.
     */
    private final boolean defaultCancel;
    private final List<String> aliases;

    PowerToolTrigger(String id, boolean defaultCancel, String... aliases) {
        this.id = id;
        this.defaultCancel = defaultCancel;
        this.aliases = List.of(aliases);
    }

    public String id() {
        return id;
    }

    public boolean defaultCancelInteraction() {
        return defaultCancel;
    }

    public List<String> aliases() {
        return aliases;
    }

    /** Parse a stored id or user-facing alias into a trigger, or null. */
    @Nullable
    public static PowerToolTrigger parse(@Nullable String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        // Underscores become hyphens here and in each alias below, so spelling does not matter:
        // "On_Break" becomes "on-break" and matches the id of ON_BREAK.
        String key = raw.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        for (PowerToolTrigger t : values()) {
            if (t.id.equals(key)) {
                return t;
            }
            for (String a : t.aliases) {
                // Constants are scanned in declaration order and the first id or alias match is
                // returned, so an alias shared by two constants would resolve to the earlier one.
                if (a.replace('_', '-').equals(key)) {
                    return t;
                }
            }
        }
        return null;
    }

    public static List<String> canonicalIds() {
        return Arrays.stream(values()).map(PowerToolTrigger::id).toList();
    }
}
