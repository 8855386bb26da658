package codes.castled.allium.player;

import codes.castled.allium.PluginStart;
import codes.castled.allium.message.Messages;
import codes.castled.allium.scheduler.TaskHandle;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Passive slow-fall and auto-flight restoration.
 *
 * <p>The server takes flight away on its own at a world change, a respawn and a switch to survival
 * or adventure. A player who keeps flight (turned on with /fly and still holding
 * {@value #PERMISSION_FLY}, or kept by a source such as running timed flight) gets it back a tick
 * later. A player who loses flight in the air gets slow falling until they land, unless they
 * turned that off with /toggleslowfall (a per-player switch kept in the player's data, on by
 * default).
 */
public final class FlightRestoration implements Listener, AutoCloseable {

    public static final String PERMISSION_FLY = "allium.fly";

    /** How often falling players are checked for landing. */
    static final long WATCH_MILLIS = 250L;
    /** Slow falling lasts until landing, and at most this long (ticks). */
    static final int SLOW_FALL_TICKS = 20 * 60;

    private final PluginStart plugin;
    /** Byte 0 when the player turned slow falling off; absent means on. */
    private final NamespacedKey slowFallKey;
    /** Byte 1 while the player's own /fly is on. */
    private final NamespacedKey flightKey;
    /**
     * Copy-on-write so keep() may add a source while keeps() iterates.
     */
    private final List<Predicate<Player>> sources = new CopyOnWriteArrayList<>();
    /** Players wearing this class's slow falling until they land. */
    private final Set<UUID> falling = new HashSet<>();
    private TaskHandle watch = TaskHandle.NONE;

    public FlightRestoration(PluginStart plugin) {
        this.plugin = plugin;
        this.slowFallKey = new NamespacedKey(plugin, "slow_fall");
        this.flightKey = new NamespacedKey(plugin, "flight");
    }

    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        watch = plugin.getScheduler().repeatOnServer(() -> {
            land();
            return true;
        }, WATCH_MILLIS, WATCH_MILLIS);
    }

    @Override
    public void close() {
        watch.cancel();
        watch = TaskHandle.NONE;
        HandlerList.unregisterAll(this);
        // Copied because stopFalling removes entries from the set being walked.
        for (UUID id : List.copyOf(falling)) {
            Player player = plugin.getServer().getPlayer(id);
            if (player != null) stopFalling(player);
        }
        falling.clear();
        sources.clear();
    }

    /**
     * /toggleslowfall: "" flips the switch, "on" and "off" set it, "status" only reports it.
     *
     * @throws IllegalArgumentException for any other word
     */
    public void toggle(Player player, String arg) {
        boolean on = slowFall(player);
        switch (arg.trim().toLowerCase(Locale.ROOT)) {
            // An empty argument flips the current state.
            case "" -> on = !on;
            case "on" -> on = true;
            case "off" -> on = false;
            case "status" -> {
                report(player, on);
                return;
            }
            default -> throw new IllegalArgumentException("on, off or status expected: " + arg);
        }
        PersistentDataContainer data = player.getPersistentDataContainer();
        if (on) {
            // Absence means on, so players who never turned it off carry no data.
            data.remove(slowFallKey);
        } else {
            data.set(slowFallKey, PersistentDataType.BYTE, (byte) 0);
            // Turning it off mid-fall ends our slow falling at once.
            if (falling.contains(player.getUniqueId())) stopFalling(player);
        }
        report(player, on);
    }

    /** Told after /fly flipped the player's flight: remembers it, and eases a fall when it went off. */
    public void changed(Player player) {
        PersistentDataContainer data = player.getPersistentDataContainer();
        if (player.getAllowFlight()) {
            data.set(flightKey, PersistentDataType.BYTE, (byte) 1);
            // With flight back, the slow fall this class gave ends right away.
            if (falling.contains(player.getUniqueId())) stopFalling(player);
        } else {
            data.remove(flightKey);
            lost(player);
        }
    }

    /** Flight was just taken from the player: slow falling while they are in the air, if they want it. */
    public void lost(Player player) {
        // Only players who want it, cannot fly, are in survival or adventure and are in the air
        // get slow falling.
        if (!slowFall(player) || player.getAllowFlight() || !survivalLike(player.getGameMode())
                || player.isOnGround()) {
            return;
        }
        PotionEffectType slowFalling = PotionEffectType.SLOW_FALLING;
        PotionEffect current = player.getPotionEffect(slowFalling);
        // A longer slow falling from a potion is left alone; it will outlast the fall anyway.
        if (current != null && !falling.contains(player.getUniqueId())
                && (current.getDuration() < 0 || current.getDuration() >= SLOW_FALL_TICKS)) {
            return;
        }
        // No ambient look and no particles, but the icon shows.
        player.addPotionEffect(new PotionEffect(slowFalling, SLOW_FALL_TICKS, 0, false, false, true));
        falling.add(player.getUniqueId());
    }

    /** Adds a source of kept flight, such as running timed flight. */
    public void keep(Predicate<Player> source) {
        sources.add(source);
    }

    /** Whether the player's own /fly is on and they may still fly. */
    public boolean ownFlight(Player player) {
        Byte flag = player.getPersistentDataContainer().get(flightKey, PersistentDataType.BYTE);
        // The permission is checked at each use, so a player who loses allium.fly stops keeping
        // flight although the flag stays.
        return flag != null && flag == (byte) 1 && player.hasPermission(PERMISSION_FLY);
    }

    /** Whether the player keeps flight through the server's resets. */
    public boolean keeps(Player player) {
        if (ownFlight(player)) return true;
        for (Predicate<Player> source : sources) {
            if (source.test(player)) return true;
        }
        return false;
    }

    /** Whether slow falling is on for the player. */
    public boolean slowFall(Player player) {
        Byte flag = player.getPersistentDataContainer().get(slowFallKey, PersistentDataType.BYTE);
        // Any byte but 0 counts as on.
        return flag == null || flag != (byte) 0;
    }

    // ---- events ----

    @EventHandler(priority = EventPriority.MONITOR)
    public void join(PlayerJoinEvent event) {
        restoreLater(event.getPlayer(), false);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void quit(PlayerQuitEvent event) {
        falling.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void worldChanged(PlayerChangedWorldEvent event) {
        // Only a world change passes on whether the player was flying, so they are put back in the
        // air.
        restoreLater(event.getPlayer(), event.getPlayer().isFlying());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void respawn(PlayerRespawnEvent event) {
        restoreLater(event.getPlayer(), false);
    }

    /** The server resets flight after this event, so the restore (or the fall) comes a tick later. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void gameModeChanged(PlayerGameModeChangeEvent event) {
        // Creative and spectator give flight themselves.
        if (!survivalLike(event.getNewGameMode())) return;
        Player player = event.getPlayer();
        // Read now: a tick later the server has already reset it.
        boolean wasFlying = player.isFlying();
        plugin.getScheduler().runOnServerLater(() -> {
            if (!player.isOnline()) return;
            // A player who was flying and keeps nothing falls, eased by slow falling.
            if (!restore(player, wasFlying) && wasFlying) lost(player);
        }, 50L);
    }

    // ---- internals ----

    private void restoreLater(Player player, boolean wasFlying) {
        plugin.getScheduler().runOnServerLater(() -> {
            if (player.isOnline()) restore(player, wasFlying);
        }, 50L);
    }

    /** Gives flight back to a player who keeps it; true when they may fly now. */
    private boolean restore(Player player, boolean wasFlying) {
        if (!survivalLike(player.getGameMode()) || !keeps(player)) return false;
        // Left alone when flight is already allowed, so a player who already flies is not touched.
        if (!player.getAllowFlight()) {
            player.setAllowFlight(true);
            if (wasFlying) player.setFlying(true);
        }
        return true;
    }

    /** The periodic check: slow falling ends when the player lands, flies again or leaves. */
    private void land() {
        for (UUID id : List.copyOf(falling)) {
            Player player = plugin.getServer().getPlayer(id);
            // A player who left without a quit event reaching us is dropped here.
            if (player == null || !player.isOnline()) {
                falling.remove(id);
            } else if (player.isOnGround() || player.getAllowFlight() || player.isDead()) {
                stopFalling(player);
            } else if (player.getPotionEffect(PotionEffectType.SLOW_FALLING) == null) {
                // Milk or the timeout took it; nothing of ours is left to clear.
                falling.remove(id);
            }
        }
    }

    private void stopFalling(Player player) {
        // The effect is removed only when we gave it; a slow fall from elsewhere stays.
        if (falling.remove(player.getUniqueId())) {
            player.removePotionEffect(PotionEffectType.SLOW_FALLING);
        }
    }

    private void report(Player player, boolean on) {
        plugin.getMessageManager().send(player, Messages.SLOWFALL_TOGGLE, "{state}", on ? "&aenabled" : "&cdisabled");
    }

    static boolean survivalLike(GameMode mode) {
        return mode == GameMode.SURVIVAL || mode == GameMode.ADVENTURE;
    }
}
