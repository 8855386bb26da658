package codes.castled.allium.tool.powertool;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * The action list and trigger-scoped rules bound to a single {@link PowerToolTrigger}.
 * <p>
 * A binding carries its conditions ({@link #requirePermission}, {@link #hand}, {@link #sneak},
 * {@link #worlds}, fishing states and cooldown) together with the ordered {@link #actions}.
 */
public record PowerToolBinding(
        PowerToolTrigger trigger,
        @Nullable String requirePermission,
        boolean cancelInteraction,
        String hand,
        String sneak,
        java.util.List<String> worlds,
        java.util.List<String> fishing,
        long cooldownMillis,
        PowerToolCooldownScope cooldownScope,
        @Nullable String cooldownId,
        @Nullable String cooldownMessage,
        boolean visualCooldown,
        boolean consumeUse,
        java.util.List<PowerToolAction> actions) {

    public static final String HAND_MAIN = "main";
    public static final String HAND_OFF = "off";
    public static final String HAND_BOTH = "both";

    public static final String SNEAK_ANY = "any";
    public static final String SNEAK_REQUIRE = "require";
    public static final String SNEAK_DISALLOW = "disallow";

    /**
     * Canonical fishing states. Aliases such as {@code hook} coerce to one of these in
     * {@link #fishState}.
     */
    public static final java.util.List<String> FISH_STATES = java.util.List.of(
            "cast",
            "bite",
            "lured",
            "caught-fish",
            "caught-entity",
            "in-ground",
            "failed",
            "reel-in");

    /**
     * Normalises every field, so all factory and with-copies share the same invariants: blank
     * strings become null or defaults, lists become immutable copies.
     */
    public PowerToolBinding {
        Objects.requireNonNull(trigger, "trigger");
        if (requirePermission != null && requirePermission.isBlank()) {
            requirePermission = null;
        }
        hand = hand == null || hand.isBlank() ? HAND_MAIN : hand.trim().toLowerCase(Locale.ROOT);
        sneak = sneak == null || sneak.isBlank() ? SNEAK_ANY : sneak.trim().toLowerCase(Locale.ROOT);
        worlds = worlds == null ? java.util.List.of() : java.util.List.copyOf(worlds);
        // Fishing states are canonicalised, unknown ones are dropped and duplicates removed, e.g.
        // ["hook", "caught_entity", "x"] becomes ["caught-entity"].
        fishing = fishing == null ? java.util.List.of() : fishing.stream()
                .map(PowerToolBinding::fishState)
                .filter(java.util.Objects::nonNull)
                .distinct()
                .toList();
        // A negative cooldown collapses to 0, meaning no cooldown.
        cooldownMillis = Math.max(0, cooldownMillis);
        cooldownScope = cooldownScope == null ? PowerToolCooldownScope.PLAYER : cooldownScope;
        if (cooldownId != null && cooldownId.isBlank()) {
            cooldownId = null;
        }
        if (cooldownMessage != null && cooldownMessage.isBlank()) {
            cooldownMessage = null;
        }
        actions = actions == null ? java.util.List.of() : java.util.List.copyOf(actions);
    }

    /** Returns a binding carrying no actions and the trigger's default interaction handling. */
    public static PowerToolBinding empty(PowerToolTrigger trigger) {
        return new PowerToolBinding(trigger, null, trigger.defaultCancelInteraction(), HAND_MAIN, SNEAK_ANY,
                java.util.List.of(), java.util.List.of(), 0, PowerToolCooldownScope.PLAYER,
                null, null, false, true, java.util.List.of());
    }

    /** Returns whether this binding carries a permission node requirement. */
    public boolean hasPermission() {
        return requirePermission != null && !requirePermission.isBlank();
    }

    /** Returns whether this binding declares a positive cooldown. */
    public boolean hasCooldown() {
        return cooldownMillis > 0;
    }

    /** Returns whether the binding accepts the given active hand. */
    public boolean matchesHand(String activeHand) {
        // "both" accepts any hand, including null; otherwise the match ignores case.
        return HAND_BOTH.equals(hand) || hand.equalsIgnoreCase(activeHand);
    }

    /** Returns whether the binding accepts the given sneak state. */
    public boolean matchesSneak(boolean sneaking) {
        // Any unrecognised sneak value behaves like "any", because the constructor lowercases but
        // does not check it.
        return switch (sneak) {
            case SNEAK_REQUIRE -> sneaking;
            case SNEAK_DISALLOW -> !sneaking;
            default -> true;
        };
    }

    /**
     * Returns whether a fishing event state passes; an empty filter accepts every state.
     */
    public boolean matchesFishing(@Nullable String state) {
        // An empty filter accepts every state, including a null or unknown one.
        if (fishing.isEmpty()) {
            return true;
        }
        String canonical = fishState(state);
        return canonical != null && fishing.contains(canonical);
    }

    /** Normalises a fishing state string to its canonical id, or {@code null} when unknown. */
    public static @Nullable String fishState(@Nullable String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        // Underscores are treated as hyphens, so "caught_fish" and "CAUGHT-FISH" both map to
        // "caught-fish".
        return switch (raw.trim().toLowerCase(java.util.Locale.ROOT).replace('_', '-')) {
            case "cast", "fishing", "throw" -> "cast";
            case "bite" -> "bite";
            case "lured", "lure" -> "lured";
            case "caught-fish", "catch", "caught" -> "caught-fish";
            case "caught-entity", "hooked", "hook", "hook-entity", "entity" -> "caught-entity";
            case "in-ground", "ground", "block" -> "in-ground";
            case "failed", "failed-attempt", "fail", "miss" -> "failed";
            case "reel-in", "reel", "retract" -> "reel-in";
            default -> null;
        };
    }

    /** Returns whether the binding accepts the given world name. */
    public boolean matchesWorld(String worldName) {
        // An empty world list means every world is allowed.
        if (worlds.isEmpty()) {
            return true;
        }
        for (String allowed : worlds) {
            if (allowed.equalsIgnoreCase(worldName)) {
                return true;
            }
        }
        return false;
    }

    /** Returns a copy with {@code action} appended to the list. */
    public PowerToolBinding withActionAdded(PowerToolAction action) {
        java.util.List<PowerToolAction> next = new java.util.ArrayList<>(actions);
        next.add(Objects.requireNonNull(action, "action"));
        return withActions(next);
    }

    /** Returns a copy with the action at {@code index} replaced. */
    public PowerToolBinding withActionReplaced(int index, PowerToolAction action) {
        java.util.List<PowerToolAction> next = new java.util.ArrayList<>(actions);
        // Throws for an index outside the current list; the list itself is left unchanged because
        // a copy is edited.
        next.set(index, Objects.requireNonNull(action, "action"));
        return withActions(next);
    }

    /** Returns a copy with the action at {@code index} removed. */
    public PowerToolBinding withActionRemoved(int index) {
        java.util.List<PowerToolAction> next = new java.util.ArrayList<>(actions);
        next.remove(index);
        return withActions(next);
    }

    /** Returns a copy with replaced actions. */
    public PowerToolBinding withActions(java.util.List<PowerToolAction> next) {
        // Going through the constructor reapplies normalisation and copies the new list, so
        // callers may keep mutating the list they passed.
        return new PowerToolBinding(trigger, requirePermission, cancelInteraction, hand, sneak, worlds, fishing,
                cooldownMillis, cooldownScope, cooldownId, cooldownMessage, visualCooldown, consumeUse, next);
    }

    /** Returns a copy with new cooldown settings. */
    public PowerToolBinding withCooldown(long millis, PowerToolCooldownScope scope, @Nullable String id, boolean visual) {
        return new PowerToolBinding(trigger, requirePermission, cancelInteraction, hand, sneak, worlds, fishing,
                millis, scope, id, cooldownMessage, visual, consumeUse, actions);
    }

    /** Returns a copy with a different permission node. */
    public PowerToolBinding withPermission(@Nullable String permission) {
        return new PowerToolBinding(trigger, permission, cancelInteraction, hand, sneak, worlds, fishing,
                cooldownMillis, cooldownScope, cooldownId, cooldownMessage, visualCooldown, consumeUse, actions);
    }

    /** Returns a copy with a different interaction-cancellation flag. */
    public PowerToolBinding withCancelInteraction(boolean cancel) {
        return new PowerToolBinding(trigger, requirePermission, cancel, hand, sneak, worlds, fishing,
                cooldownMillis, cooldownScope, cooldownId, cooldownMessage, visualCooldown, consumeUse, actions);
    }

    /** Returns a copy with a different sneak requirement. */
    public PowerToolBinding withSneak(String nextSneak) {
        return new PowerToolBinding(trigger, requirePermission, cancelInteraction, hand, nextSneak, worlds, fishing,
                cooldownMillis, cooldownScope, cooldownId, cooldownMessage, visualCooldown, consumeUse, actions);
    }

    /** Returns a copy with a different required hand. */
    public PowerToolBinding withHand(String nextHand) {
        return new PowerToolBinding(trigger, requirePermission, cancelInteraction, nextHand, sneak, worlds, fishing,
                cooldownMillis, cooldownScope, cooldownId, cooldownMessage, visualCooldown, consumeUse, actions);
    }

    /** Returns a copy with a different fishing-state filter. */
    public PowerToolBinding withFishing(java.util.List<String> nextFishing) {
        return new PowerToolBinding(trigger, requirePermission, cancelInteraction, hand, sneak, worlds, nextFishing,
                cooldownMillis, cooldownScope, cooldownId, cooldownMessage, visualCooldown, consumeUse, actions);
    }

    @Nullable
    public String requirePermission() {
        return requirePermission;
    }

    @Nullable
    public String cooldownId() {
        return cooldownId;
    }

    @Nullable
    public String cooldownMessage() {
        return cooldownMessage;
    }
}
