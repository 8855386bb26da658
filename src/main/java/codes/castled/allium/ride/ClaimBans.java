/*
 * Runs a timed claim ban against a player the ride engine has restrained. start runs as a
 * power-tool action: it checks the pairing and the claim, records a Pending entry keyed by target,
 * blinds and slows both players, and starts a self-rescheduling tick chain. Each tick checks that
 * both players are online and still paired and that the target is still inside the snapshotted
 * claim. At zero, complete re-checks the claim, restores effects, releases the ride and bans.
 * cancel and complete both remove the map entry first, so later ticks and release callbacks find
 * nothing and stop.
 */
package codes.castled.allium.ride;

import codes.castled.allium.message.Messages;
import codes.castled.allium.scheduler.TaskScheduler;
import codes.castled.allium.tool.BukkitParticles;
import codes.castled.allium.tool.powertool.PowerToolAction;
import codes.castled.allium.tool.powertool.PowerToolActionHandler;
import codes.castled.allium.tool.powertool.PowerToolContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.jetbrains.annotations.Nullable;

/**
 * Timed claim handcuffs: bans a restrained player from a claim after a countdown.
 */
public final class ClaimBans implements Rides.RideListener {

    /** Default countdown, in seconds, before the ban lands. */
    public static final int DEFAULT_SECONDS = 5;

    /** Hard upper bound on the countdown. */
    public static final int MAX_SECONDS = 60;

    private final Rides rides;
    private final ClaimAccess claims;
    private final TaskScheduler scheduler;
    private final Function<UUID, Player> players;
    private final RideActions.Notifier notifier;
    private final RideActions.Titles titles;
    private final Consumer<String> log;

    /**
     * Maps each target to its running countdown, so there is at most one countdown per target.
     * Each entry also holds both players' effects as they were before the countdown.
     */
    private final Map<UUID, Pending> pending = new HashMap<>();
    /**
     * Targets whose ride release comes from complete itself, so released() does not treat that
     * release as a cancel.
     */
    private final Set<UUID> completing = new HashSet<>();

    /**
     * @param rides the ride engine that owns the restraint
     * @param claims claim-management access
     * @param scheduler scheduler for the per-second countdown ticks
     * @param players online-player resolver
     * @param notifier chat messenger
     * @param titles title presenter
     * @param log diagnostic log sink
     */
    public ClaimBans(Rides rides, ClaimAccess claims, TaskScheduler scheduler,
        Function<UUID, Player> players, RideActions.Notifier notifier,
        RideActions.Titles titles, Consumer<String> log) {
        this.rides = rides;
        this.claims = claims;
        this.scheduler = scheduler;
        this.players = players;
        this.notifier = notifier;
        this.titles = titles;
        this.log = log;
        // Registers itself as a listener so that ride releases reach released() during any
        // countdown.
        rides.addListener(this);
    }

    /**
     * @return the power-tool action that starts a countdown
     */
    public PowerToolActionHandler action() {
        return this::start;
    }

    /**
     * Whether a ban is being timed for the player.
     *
     * @param target the ridden player
     * @return {@code true} while a countdown is pending
     */
    public boolean isPending(UUID target) {
        return pending.containsKey(target);
    }

    /**
     * Cancels every pending countdown and restores their effects.
     */
    public void disable() {
        // Iterates over a copy because cancel removes entries from the map. A null reason sends no
        // chat message.
        for (UUID target : List.copyOf(pending.keySet())) cancel(target, null);
    }

    boolean start(PowerToolContext context, PowerToolAction action) {
        Player carrier = context.player();
        Entity entity = context.targetEntity();
        // Only the current carrier of a restrained player may start, and never while a countdown
        // for that target is already running.
        if (!(entity instanceof Player target)
            || !rides.isRestrained(target.getUniqueId())
            || !carrier.getUniqueId().equals(rides.carrierOf(target.getUniqueId()))
            || pending.containsKey(target.getUniqueId())) {
            return false;
        }
        // The claim is decided now and snapshotted for the countdown.
        ClaimAccess.Check check = claims.check(carrier, target);
        // A refused check also frees the target from the ride.
        if (!check.allowed()) {
            refuse(carrier, target, check, log);
            notifier.send(carrier, refusal(check.refusal()), "{target}", target.getName());
            rides.let(target.getUniqueId());
            notifier.send(target, Messages.RIDE_RELEASED_TARGET, "{player}", carrier.getName());
            return false;
        }
        // Clamps the value to 1 to 60. Example: "90" becomes 60, "0" or "-3" becomes 1, and a
        // missing or unparsable value becomes 5.
        int seconds = Math.max(1, Math.min(MAX_SECONDS,
            seconds(action.params().get("countdown-seconds"))));
        // Effects are captured before slowAndBlind replaces them, so cancel and complete can put
        // the originals back.
        Pending entry = new Pending(carrier.getUniqueId(), target.getUniqueId(),
            check.claimId(), effects(carrier), effects(target));
        pending.put(target.getUniqueId(), entry);
        slowAndBlind(carrier, seconds);
        slowAndBlind(target, seconds);
        notifier.send(carrier, Messages.CLAIM_BAN_STARTED, "{seconds}",
            Integer.toString(seconds));
        notifier.send(target, Messages.CLAIM_BAN_STARTED_TARGET);
        // The first tick runs immediately with remaining equal to total. With 5 seconds, titles
        // show 5 down to 1, and the tick that reaches 0 completes the ban.
        tick(target.getUniqueId(), seconds, seconds);
        return true;
    }

    private void tick(UUID targetId, int remaining, int total) {
        Pending entry = pending.get(targetId);
        // A tick left over after cancel or complete finds no entry and ends the chain.
        if (entry == null) return;
        Player target = players.apply(targetId);
        Player carrier = players.apply(entry.carrier());
        // Ends the countdown if either player is gone or the target's carrier has changed.
        if (target == null || !target.isOnline()
            || carrier == null || !carrier.isOnline()
            || !entry.carrier().equals(rides.carrierOf(targetId))) {
            cancel(targetId, Messages.CLAIM_BAN_CANCELLED);
            return;
        }
        // The ban snapshots one claim. The target must still be standing in it when it lands.
        if (!claims.isInside(target, entry.claimId())) {
            cancel(targetId, Messages.CLAIM_BAN_LEFT);
            rides.let(targetId);
            notifier.send(target, Messages.RIDE_RELEASED_TARGET, "{player}", carrier.getName());
            return;
        }
        if (remaining <= 0) {
            complete(entry, target, carrier);
            return;
        }
        String seconds = Integer.toString(remaining);
        titles.show(carrier, Messages.CLAIM_BAN_TITLE, Messages.CLAIM_BAN_COUNTDOWN,
            0, 25, 5, "{seconds}", seconds);
        titles.show(target, Messages.CLAIM_BAN_TARGET_TITLE, Messages.CLAIM_BAN_COUNTDOWN,
            0, 25, 5, "{seconds}", seconds);
        // Elapsed rises from 0 to total-1, so each pulse is denser and higher-pitched than the one
        // before.
        pulse(carrier, target, total - remaining);
        // The chain continues only through this call and stops on complete or cancel.
        scheduler.runOnServerLater(() -> tick(targetId, remaining - 1, total), 1000L);
    }

    private void complete(Pending entry, Player target, Player carrier) {
        UUID targetId = target.getUniqueId();
        // Removing the entry first ensures complete runs at most once per countdown.
        if (pending.remove(targetId) == null) return;
        // The claim must also still be the one the check resolves now.
        ClaimAccess.Check last = claims.check(carrier, target);
        restore(carrier, entry.carrierEffects());
        restore(target, entry.targetEffects());
        // The finally block clears the mark even if let throws, so a later release is still seen
        // as a cancel.
        completing.add(targetId);
        try {
            // Marked as the completion's own release so the listener does not treat it as a cancel.
            rides.let(targetId);
        } finally {
            completing.remove(targetId);
        }
        // If the claim now refuses or resolves to a different claim, no ban is applied; the ride
        // has already been released.
        if (!last.allowed() || !entry.claimId().equals(last.claimId())) {
            notifier.send(carrier, Messages.CLAIM_BAN_CHANGED, "{target}", target.getName());
            notifier.send(target, Messages.RIDE_RELEASED_TARGET, "{player}", carrier.getName());
            return;
        }
        if (claims.ban(entry.claimId(), target, carrier)) {
            log.accept(carrier.getName() + " claim-banned " + target.getName()
                + " from claim " + entry.claimId() + " with the claim handcuffs.");
            notifier.send(carrier, Messages.CLAIM_BAN_DONE, "{target}", target.getName());
            titles.show(carrier, Messages.CLAIM_BAN_DONE_TITLE,
                Messages.CLAIM_BAN_DONE_SUBTITLE, 5, 45, 10, "{target}", target.getName());
            titles.show(target, Messages.CLAIM_BAN_BANNED_TITLE,
                Messages.CLAIM_BAN_BANNED_SUBTITLE, 5, 45, 10);
            sound(carrier, "BLOCK_BEACON_ACTIVATE", 1.0f, 0.75f);
        } else {
            notifier.send(carrier, Messages.CLAIM_BAN_FAILED, "{target}", target.getName());
            notifier.send(target, Messages.CLAIM_BAN_FAILED_TARGET);
        }
    }

    @Override
    public void released(UUID rider, UUID carrier) {
        // Any release during the countdown cancels it, except the completion's own release.
        if (!completing.contains(rider) && pending.containsKey(rider)) {
            // Any other release during the countdown cancels it, for example by another system or
            // through the carrier.
            cancel(rider, Messages.CLAIM_BAN_CANCELLED);
        }
    }

    /**
     * Either player may be offline, in which case effects and titles are reset only for whoever is
     * still found. The carrier alone gets the reason, with an empty name if the target is gone.
     */
    private void cancel(UUID targetId, @Nullable Messages reason) {
        Pending entry = pending.remove(targetId);
        if (entry == null) return;
        Player target = players.apply(targetId);
        Player carrier = players.apply(entry.carrier());
        if (target != null) {
            restore(target, entry.targetEffects());
            target.resetTitle();
        }
        if (carrier != null) {
            restore(carrier, entry.carrierEffects());
            carrier.resetTitle();
            if (reason != null) {
                notifier.send(carrier, reason, "{target}",
                    target == null ? "" : target.getName());
            }
        }
    }

    @Nullable
    private static PotionEffectType effect(String key) {
        try {
            return PotionEffectType.getByKey(NamespacedKey.minecraft(key));
        } catch (RuntimeException | LinkageError absent) {
            return null;
        }
    }

    /**
     * Each field is the player's current effect of that type, or null if they have none.
     */
    private static Effects effects(Player player) {
        @Nullable PotionEffectType blindness = effect("blindness");
        @Nullable PotionEffectType slowness = effect("slowness");
        return new Effects(blindness == null ? null : player.getPotionEffect(blindness),
            slowness == null ? null : player.getPotionEffect(slowness));
    }

    private static void slowAndBlind(Player player, int seconds) {
        // One second past the countdown.
        int ticks = (seconds + 1) * 20;
        @Nullable PotionEffectType blindness = effect("blindness");
        @Nullable PotionEffectType slowness = effect("slowness");
        if (blindness != null) {
            // Removing first makes the countdown's effect replace whatever the player had. The
            // original was captured by effects() beforehand.
            player.removePotionEffect(blindness);
            player.addPotionEffect(
                new PotionEffect(blindness, ticks, 0, false, false, true));
        }
        if (slowness != null) {
            player.removePotionEffect(slowness);
            player.addPotionEffect(
                new PotionEffect(slowness, ticks, 6, false, false, true));
        }
    }

    /**
     * Re-adds each captured effect with the duration it had at capture, so time spent during the
     * countdown is not deducted.
     */
    private static void restore(Player player, Effects before) {
        @Nullable PotionEffectType blindness = effect("blindness");
        @Nullable PotionEffectType slowness = effect("slowness");
        if (blindness != null) {
            player.removePotionEffect(blindness);
            if (before.blindness() != null) player.addPotionEffect(before.blindness());
        }
        if (slowness != null) {
            player.removePotionEffect(slowness);
            if (before.slowness() != null) player.addPotionEffect(before.slowness());
        }
    }

    /**
     * Example: at elapsed 4, the enchant particle count is 12 + 16 = 28 and the pitch is 0.7 +
     * 0.48 = 1.18.
     */
    private static void pulse(Player carrier, Player target, int elapsed) {
        for (Player player : List.of(carrier, target)) {
            Location at = player.getLocation().add(0, 1.0, 0);
            org.bukkit.World world = at.getWorld();
            if (world != null) {
                BukkitParticles.resolve("enchant").ifPresent(particle ->
                    world.spawnParticle(particle, at, 12 + elapsed * 4,
                        0.5, 0.7, 0.5, 0.06));
                BukkitParticles.resolve("smoke").ifPresent(particle ->
                    world.spawnParticle(particle, at, 6, 0.3, 0.45, 0.3, 0.01));
            }
            sound(player, "BLOCK_NOTE_BLOCK_HAT", 0.8f, 0.7f + elapsed * 0.12f);
        }
    }

    private static void sound(Player player, String name, float volume, float pitch) {
        try {
            // Looks the sound up by field name, so a constant the server lacks is skipped
            // silently.
            Sound sound = (Sound) Sound.class.getField(name).get(null);
            player.playSound(player.getLocation(), sound, volume, pitch);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // Audio is an embellishment; never let its absence cost the ban.
        }
    }

    private static int seconds(@Nullable Object value) {
        // Numbers are truncated by intValue, so 7.9 becomes 7. Other values are trimmed and
        // parsed, and null or unparsable input gives DEFAULT_SECONDS.
        if (value instanceof Number number) return number.intValue();
        try {
            return value == null ? DEFAULT_SECONDS
                : Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException invalid) {
            return DEFAULT_SECONDS;
        }
    }

    static Messages refusal(@Nullable ClaimAccess.Refusal refusal) {
        // A null refusal maps to the unavailable message.
        if (refusal == null) return Messages.CLAIM_CUFFS_UNAVAILABLE;
        switch (refusal) {
            case UNAVAILABLE:
                return Messages.CLAIM_CUFFS_UNAVAILABLE;
            case NOT_IN_CLAIM:
                return Messages.CLAIM_CUFFS_NOT_IN_CLAIM;
            case NO_CLAIM_ID:
                return Messages.CLAIM_CUFFS_NO_CLAIM_ID;
            case NOT_MANAGER:
                return Messages.CLAIM_CUFFS_NOT_MANAGER;
            case TRUSTED:
                return Messages.CLAIM_CUFFS_TRUSTED;
            case ALREADY_BANNED:
                return Messages.CLAIM_CUFFS_ALREADY_BANNED;
            // Reached only if Refusal gains a constant that is not listed above.
            default:
                throw new IncompatibleClassChangeError();
        }
    }

    static void refuse(Player carrier, Player target, ClaimAccess.Check check,
        Consumer<String> log) {
        // Logs only UNAVAILABLE refusals that carry a detail. Other refusals reach the carrier
        // solely as the chat message sent in start.
        if (check.refusal() != ClaimAccess.Refusal.UNAVAILABLE || check.detail() == null) return;
        log.accept("Claim handcuffs: GPExpansion could not check " + target.getName()
            + " for " + carrier.getName() + ": " + check.detail());
    }

    private record Pending(UUID carrier, UUID target, String claimId, Effects carrierEffects,
        Effects targetEffects) {}

    private record Effects(@Nullable PotionEffect blindness, @Nullable PotionEffect slowness) {}
}
