package codes.castled.allium.ride;

import codes.castled.allium.message.Messages;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.protection.ProtectionService;
import codes.castled.allium.tool.powertool.PowerToolAction;
import codes.castled.allium.tool.powertool.PowerToolActionHandler;
import codes.castled.allium.tool.powertool.PowerToolContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.jetbrains.annotations.Nullable;

/**
 * The ride, mount and release power-tool gestures as
 * {@link PowerToolActionHandler}s. Each checks eligibility and protection and
 * plays the player messages; the actual rider wiring is owned by {@link Rides}.
 *
 * <ul>
 *   <li><b>ride</b> — carry the clicked entity; {@code restrain} and
 *       {@code claim} apply to players only.</li>
 *   <li><b>mount</b> — ride the clicked entity.</li>
 *   <li><b>release</b> — let go of carried entities ({@code which: last} for
 *       only the last one); returns {@code false} when there's nothing to
 *       release.</li>
 * </ul>
 */
public final class RideActions {

    /** Default {@code max-riders} cap. */
    public static final int DEFAULT_MAX_RIDERS = 5;
    /** Hard ceiling on {@code max-riders}, whatever a profile sets. */
    public static final int MAX_RIDERS = 16;

    /** Sends a localized {@link Messages message}. */
    @FunctionalInterface
    public interface Notifier {
        void send(CommandSender recipient, Messages message, String... args);
    }

    /** Shows a player a localized title/subtitle. */
    @FunctionalInterface
    public interface Titles {
        void show(Player player, Messages title, Messages subtitle, int fadeInTicks, int stayTicks, int fadeOutTicks, String... args);
    }

    private final Rides rides;
    private final ProtectionService protection;
    private final Notifier notifier;
    private final Titles titles;
    private final Function<Entity, String> names;
    private final @Nullable ClaimAccess claims;

    public RideActions(Rides rides, ProtectionService protection, Notifier notifier,
                        Titles titles, Function<Entity, String> names) {
        this(rides, protection, notifier, titles, names, null);
    }

    public RideActions(Rides rides, ProtectionService protection, Notifier notifier,
                        Titles titles, Function<Entity, String> names, @Nullable ClaimAccess claims) {
        this.rides = rides;
        this.protection = protection;
        this.notifier = notifier;
        this.titles = titles;
        this.names = names;
        this.claims = claims;
    }

    public PowerToolActionHandler ride() { return this::ride; }
    public PowerToolActionHandler mount() { return this::mount; }
    public PowerToolActionHandler release() { return this::release; }

    boolean ride(PowerToolContext context, PowerToolAction action) {
        Player player = context.player();
        @Nullable Entity target = context.targetEntity();
        if (!eligible(player, target, action, "ride")) return false;
        Map<String, Object> params = action.params();
        boolean restrain = bool(params.get("restrain"));
        String targetName = names.apply(target);
        boolean claim = bool(params.get("claim"));
        // Restraining and claim-gated carrying only apply to players.
        if ((restrain || claim) && !(target instanceof Player)) {
            notifier.send(player, Messages.RIDE_PLAYERS_ONLY, "{target}", targetName);
            return false;
        }
        // Clamps max-riders into 1..MAX_RIDERS: a missing or unparsable value gives 5, 0 or a
        // negative gives 1, and 40 gives 16.
        int cap = Math.max(1, Math.min(MAX_RIDERS, integer(params.get("max-riders"), DEFAULT_MAX_RIDERS)));
        // Claim access is only checked for a new carry that still fits under the cap.
        if (claim && !rides.isCarried(target.getUniqueId()) && rides.riders(player.getUniqueId()).size() < cap) {
            // Without a claim service every claim-gated carry is refused as unavailable.
            ClaimAccess.Check access = claims == null
                    ? ClaimAccess.Check.denied(ClaimAccess.Refusal.UNAVAILABLE)
                    : claims.check(player, (Player) target);
            if (!access.allowed()) {
                notifier.send(player, ClaimBans.refusal(access.refusal()), "{target}", targetName);
                return false;
            }
        }
        // The carry happens here; every result other than RESTRAINED or CARRIED falls through to
        // return false.
        Rides.Result result = rides.carry(player, target, restrain, cap, context.toolId());
        switch (result) {
            case RESTRAINED -> {
                // A RESTRAINED result is only possible for a player target, since restrain on
                // anything else returned earlier.
                Player victim = (Player) target;
                notifier.send(player, Messages.RIDE_RESTRAINED, "{target}", targetName);
                notifier.send(victim, Messages.RIDE_RESTRAINED_TARGET, "{player}", player.getName());
                titles.show(victim, Messages.RIDE_RESTRAINED_TITLE, Messages.RIDE_RESTRAINED_SUBTITLE, 5, 45, 10, "{player}", player.getName());
                return true;
            }
            case CARRIED -> {
                notifier.send(player, Messages.RIDE_CARRYING, "{target}", targetName);
                if (target instanceof Player onYou) {
                    notifier.send(onYou, Messages.RIDE_CARRIED_TARGET, "{player}", player.getName());
                }
                return true;
            }
            case FULL -> notifier.send(player, Messages.RIDE_FULL, "{max}", Integer.toString(cap));
            case BUSY -> notifier.send(player, Messages.RIDE_BUSY, "{target}", targetName);
            default -> { }
        }
        return false;
    }

    boolean mount(PowerToolContext context, PowerToolAction action) {
        Player player = context.player();
        @Nullable Entity target = context.targetEntity();
        if (!eligible(player, target, action, "mount")) return false;
        if (rides.isRestrained(player.getUniqueId()) || rides.isRestrained(target.getUniqueId())
                || target.getUniqueId().equals(player.getVehicle() == null ? null : player.getVehicle().getUniqueId())) {
            notifier.send(player, Messages.RIDE_BUSY, "{target}", names.apply(target));
            return false;
        }
        // A player who is being carried is let go before mounting.
        if (rides.isCarried(player.getUniqueId())) rides.let(player.getUniqueId());
        // Leaves any current vehicle first, so addPassenger moves the player instead of failing
        // while already seated elsewhere.
        player.leaveVehicle();
        // The result of addPassenger is the action's result, so a refused mount reports false
        // without a message.
        return target.addPassenger(player);
    }

    boolean release(PowerToolContext context, PowerToolAction action) {
        Player player = context.player();
        Object which = action.params().get("which");
        // Anything other than "last", case-insensitive and trimmed, releases every carried entity;
        // a missing key also means all.
        boolean all = which == null || !"last".equalsIgnoreCase(String.valueOf(which).trim());
        List<Entity> released = rides.release(player, all);
        // Nothing released means nothing to report, and the drop event is left alone.
        if (released.isEmpty()) return false;
        for (Entity entity : released) {
            notifier.send(player, Messages.RIDE_RELEASED, "{target}", names.apply(entity));
            // Only an online released player is told they were let go.
            if (entity instanceof Player on && on.isOnline()) {
                notifier.send(on, Messages.RIDE_RELEASED_TARGET, "{player}", player.getName());
            }
        }
        // Cancel the drop that carried the gesture.
        if (context.causeEvent() instanceof PlayerDropItemEvent drop) {
            drop.setCancelled(true);
        }
        return true;
    }

    /**
     * A valid living entity other than the player, limited to a profile's
     * {@code entity-types} filter. A player target must be visible to the
     * player, and a configured {@code exempt-permission} holder is refused;
     * any other target must pass the protection check for {@code verb}.
     */
    private boolean eligible(Player player, @Nullable Entity target, PowerToolAction action, String verb) {
        if (target == null || !target.isValid() || !(target instanceof LivingEntity)
                || target.getUniqueId().equals(player.getUniqueId())) {
            return false;
        }
        List<String> types = strings(action.params().get("entity-types"));
        // A type matches by its lower-cased enum name or by its namespaced key; strings()
        // lower-cases the filter, so both forms compare case-insensitively.
        if (!types.isEmpty() && !types.contains(target.getType().name().toLowerCase(Locale.ROOT))
                && !types.contains(target.getType().getKey().toString())) {
            return false;
        }
        if (target instanceof Player other) {
            // An invisible player target is refused without a message.
            if (!PlayerNameVisibility.canSeeTarget(player, other)) return false;
            Object exempt = action.params().get("exempt-permission");
            // A blank exempt-permission is treated as unset, so no holder check runs.
            if (exempt != null && !String.valueOf(exempt).isBlank()
                    && other.hasPermission(String.valueOf(exempt).trim())) {
                notifier.send(player, Messages.RIDE_EXEMPT, "{target}", other.getName());
                return false;
            }
        } else if (!protection.checkEntityInteraction(player, target, verb, null).allowed()) {
            notifier.send(player, Messages.RIDE_PROTECTED, "{target}", names.apply(target));
            return false;
        }
        return true;
    }

    // -------------------------------------------------------------------------
    // Config coercion — tolerant of YAML's booleans/numbers (a list is an ordered
    // Collection too, so it must be inspected before any string coercion).
    // -------------------------------------------------------------------------

    private static boolean bool(@Nullable Object value) {
        // A real Boolean is used as is; anything else counts as true only when its trimmed text
        // parses as "true", so null, "yes" or 1 give false.
        return value instanceof Boolean b ? b : value != null && Boolean.parseBoolean(String.valueOf(value).trim());
    }

    private static int integer(@Nullable Object value, int fallback) {
        // Fractional numbers are truncated by intValue, so 2.9 gives 2.
        if (value instanceof Number number) return number.intValue();
        try {
            // Text such as " 7 " parses as 7; anything unparsable falls back to the default.
            return value == null ? fallback : Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /** Lower-cased string tokens from a YAML list or a loose string. */
    static List<String> strings(@Nullable Object value) {
        List<String> out = new ArrayList<>();
        // A list is checked before string coercion, since String.valueOf on a list gives its
        // bracketed printout rather than its items.
        if (value instanceof Collection<?> list) {
            for (Object item : list) {
                if (item != null && !String.valueOf(item).isBlank()) {
                    out.add(String.valueOf(item).trim().toLowerCase(Locale.ROOT));
                }
            }
        } else if (value != null) {
            // A loose string is split on commas and whitespace, so "cow, pig sheep" gives three
            // tokens; empty parts from leading separators are dropped.
            for (String part : String.valueOf(value).split("[,\\s]+")) {
                if (!part.isBlank()) out.add(part.trim().toLowerCase(Locale.ROOT));
            }
        }
        return out;
    }
}
