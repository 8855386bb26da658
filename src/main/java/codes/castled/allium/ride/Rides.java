package codes.castled.allium.ride;

import codes.castled.allium.PluginStart;
import codes.castled.allium.message.Messages;
import codes.castled.allium.scheduler.TaskHandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.jetbrains.annotations.Nullable;

/**
 * The ride engine behind the ride, mount and release power-tool actions.
 *
 * <p>A carrier holds a stack of riders: the first sits on the carrier, each next one on the one
 * before it, so the stack renders as a tower on the carrier's head. A rider may be restrained: a
 * restrained player cannot get down, use commands or pearl away, and is put back on the stack
 * whenever the game lets them off. Everything here runs on the server thread.
 */
public final class Rides implements Listener {

    /** How often the stacks are checked and restrained riders put back in place. */
    static final long KEEPER_MILLIS = 250L;

    /** A restrained rider further than this from the seat is brought over before being seated. */
    private static final double RESEAT_DISTANCE = 8.0;

    /** Teleport causes a restrained player could use to slip away; matched by name across versions. */
    private static final Set<String> ESCAPE_CAUSES = Set.of(
            "ENDER_PEARL", "CHORUS_FRUIT", "CONSUMABLE_EFFECT", "SPECTATE");

    /**
     * Set in enable and cleared in disable only while this engine is still the current one, so a
     * stale engine never clears a newer one.
     */
    private static volatile @Nullable Rides current;

    /** The outcome of {@link #carry}. */
    public enum Result {
        /** The target is now carried and restrained (or an own rider became restrained). */
        RESTRAINED,
        /** The target is now carried. */
        CARRIED,
        /** The carrier's stack is already at the cap. */
        FULL,
        /** The target rides, is carried or carries someone already. */
        BUSY,
        /** The carrier is carried itself, or the game refused the passenger. */
        REFUSED
    }

    /** Told of releases and of changes to a carrier's restraints. */
    public interface RideListener {

        /** A rider was let go by the carrier, for whatever reason. */
        default void released(UUID rider, UUID carrier) {
        }

        /** The set of riders the carrier restrains changed. */
        default void restraintsChanged(UUID carrier) {
        }
    }

    /** One rider in a carrier's stack. */
    private static final class Ride {
        final Entity entity;
        final UUID carrier;
        boolean restrained;
        @Nullable String toolId;

        Ride(Entity entity, UUID carrier, boolean restrained, @Nullable String toolId) {
            this.entity = entity;
            this.carrier = carrier;
            this.restrained = restrained;
            this.toolId = toolId;
        }

        UUID id() {
            return entity.getUniqueId();
        }
    }

    private final PluginStart plugin;
    /** Carrier id to its riders, the one sitting on the carrier first. */
    private final Map<UUID, List<Ride>> stacks = new HashMap<>();
    /**
     * Rider id to its ride. Every ride in a stack is in here and the other way round; carry and
     * remove keep the two maps in step.
     */
    private final Map<UUID, Ride> byRider = new HashMap<>();
    private final List<RideListener> listeners = new CopyOnWriteArrayList<>();
    /** Riders this class took off their seat itself; reseat puts them back rather than letting them go. */
    private final Set<UUID> displaced = new HashSet<>();
    private TaskHandle keeper = TaskHandle.NONE;
    /** Set while this class moves a stack, so its own teleports are not taken for escapes. */
    private boolean moving;

    public Rides(PluginStart plugin) {
        this.plugin = plugin;
    }

    /** The running engine, or null while the tools module is off. */
    public static @Nullable Rides current() {
        return current;
    }

    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // Returning true keeps the repeating task running.
        keeper = plugin.getScheduler().repeatOnServer(() -> {
            keep();
            return true;
        }, KEEPER_MILLIS, KEEPER_MILLIS);
        current = this;
    }

    /** Lets every rider go; nobody stays seated or restrained once the engine is gone. */
    public void disable() {
        if (current == this) current = null;
        keeper.cancel();
        keeper = TaskHandle.NONE;
        HandlerList.unregisterAll(this);
        // The listeners go first: the plug-in is disabling, and the server refuses the tasks they
        // would schedule for these releases.
        listeners.clear();
        // Copied because releaseAll drops emptied stacks from the map while this loop runs.
        for (UUID carrier : List.copyOf(stacks.keySet())) {
            releaseAll(carrier);
        }
        displaced.clear();
    }

    public void addListener(RideListener listener) {
        listeners.add(listener);
    }

    // ---- queries ----

    public boolean isRestrained(UUID id) {
        Ride ride = byRider.get(id);
        return ride != null && ride.restrained;
    }

    public boolean isCarried(UUID id) {
        return byRider.containsKey(id);
    }

    /** The carrier's riders, the one sitting on the carrier first. */
    public List<Entity> riders(UUID carrier) {
        List<Ride> stack = stacks.get(carrier);
        if (stack == null) return List.of();
        List<Entity> out = new ArrayList<>(stack.size());
        for (Ride ride : stack) out.add(ride.entity);
        return out;
    }

    public @Nullable UUID carrierOf(UUID rider) {
        Ride ride = byRider.get(rider);
        return ride == null ? null : ride.carrier;
    }

    /** Every restrained rider, whoever carries them. */
    public List<UUID> restrained() {
        List<UUID> out = new ArrayList<>();
        for (Ride ride : byRider.values()) {
            if (ride.restrained) out.add(ride.id());
        }
        return out;
    }

    /** Whether the carrier restrains someone with the given tool. */
    public boolean restrains(UUID carrier, String toolId) {
        List<Ride> stack = stacks.get(carrier);
        if (stack == null) return false;
        for (Ride ride : stack) {
            if (ride.restrained && Objects.equals(ride.toolId, toolId)) return true;
        }
        return false;
    }

    // ---- actions ----

    /**
     * Puts the target on top of the carrier's stack. A target the carrier already carries is only
     * restrained, when asked to be.
     */
    public Result carry(Player carrier, Entity target, boolean restrain, int cap, String toolId) {
        UUID carrierId = carrier.getUniqueId();
        Ride existing = byRider.get(target.getUniqueId());
        if (existing != null) {
            // Only the carrier's own, not yet restrained rider can be restrained here; any other
            // carried target is busy.
            if (restrain && !existing.restrained && existing.carrier.equals(carrierId)) {
                existing.restrained = true;
                existing.toolId = toolId;
                restraintsChanged(carrierId);
                return Result.RESTRAINED;
            }
            return Result.BUSY;
        }
        // A target that carries a stack, sits in any vehicle or has passengers of its own would
        // tangle two towers.
        if (stacks.containsKey(target.getUniqueId()) || target.isInsideVehicle()
                || !target.getPassengers().isEmpty()) {
            return Result.BUSY;
        }
        // A carried carrier would make the stacks cross; a restrained one is already kept from tools.
        if (byRider.containsKey(carrierId)) return Result.REFUSED;
        // Any stack kept in the map holds at least one ride, so the list created here is dropped
        // again on every failure path.
        List<Ride> stack = stacks.computeIfAbsent(carrierId, id -> new ArrayList<>());
        if (stack.size() >= cap) {
            if (stack.isEmpty()) stacks.remove(carrierId);
            return Result.FULL;
        }
        // The new rider sits on the current top, so the tower grows upward.
        Entity seat = stack.isEmpty() ? carrier : stack.get(stack.size() - 1).entity;
        if (!seat.addPassenger(target)) {
            if (stack.isEmpty()) stacks.remove(carrierId);
            return Result.REFUSED;
        }
        // The ride is registered only once the game has accepted the passenger.
        Ride ride = new Ride(target, carrierId, restrain, toolId);
        stack.add(ride);
        byRider.put(ride.id(), ride);
        if (restrain) {
            restraintsChanged(carrierId);
            return Result.RESTRAINED;
        }
        return Result.CARRIED;
    }

    /**
     * Lets one rider go; the riders above it move down a seat.
     *
     * @return the released entity, or null when it was not carried
     */
    public @Nullable Entity let(UUID rider) {
        Ride ride = byRider.get(rider);
        if (ride == null) return null;
        remove(ride);
        // Removed first so that reseat moves the riders above down a seat.
        reseat(ride.carrier);
        return ride.entity;
    }

    /**
     * Lets go of the top rider, or of all of them.
     *
     * @return the released entities, the last one picked up first
     */
    public List<Entity> release(Player carrier, boolean all) {
        List<Ride> stack = stacks.get(carrier.getUniqueId());
        if (stack == null || stack.isEmpty()) return List.of();
        if (!all) {
            Entity top = let(stack.get(stack.size() - 1).id());
            return top == null ? List.of() : List.of(top);
        }
        return releaseAll(carrier.getUniqueId());
    }

    /**
     * Teleports a player together with the stack they carry. A carried player is let go first,
     * since whoever sends them elsewhere takes them off the carrier.
     *
     * @return whether the player was moved
     */
    public boolean teleport(Player mover, Location destination, PlayerTeleportEvent.TeleportCause cause) {
        // A carried mover is let go first; otherwise their carrier's stack would keep a ride that
        // is somewhere else.
        if (byRider.containsKey(mover.getUniqueId())) let(mover.getUniqueId());
        List<Ride> stack = stacks.get(mover.getUniqueId());
        if (stack == null || stack.isEmpty()) return mover.teleport(destination, cause);
        // Copied because remove edits the live stack during the loop.
        List<Ride> riders = List.copyOf(stack);
        boolean moved;
        // While set, the teleport handlers ignore these moves.
        moving = true;
        try {
            // The game refuses to teleport an entity with passengers, so the stack comes apart
            // first, top down.
            for (int i = riders.size() - 1; i >= 0; i--) {
                // Marked displaced so that reseat puts them back instead of treating them as
                // having climbed down.
                displaced.add(riders.get(i).id());
                riders.get(i).entity.leaveVehicle();
            }
            moved = mover.teleport(destination, cause);
            if (moved) {
                for (Ride ride : riders) {
                    // Each rider gets its own copy of the mutable destination; a rider the game
                    // won't move is let go.
                    if (!ride.entity.teleport(destination.clone(), cause)) remove(ride);
                }
            }
        } finally {
            moving = false;
        }
        // Seated again where the carrier now stands, or where it stayed when the teleport failed.
        reseat(mover.getUniqueId());
        return moved;
    }

    // ---- events ----

    /** A restrained player may not run commands, so nobody escapes by /spawn or /home. */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void command(PlayerCommandPreprocessEvent event) {
        // The lowest priority cancels the command before other handlers act on it.
        if (!isRestrained(event.getPlayer().getUniqueId())) return;
        event.setCancelled(true);
        send(event.getPlayer(), Messages.RIDE_NO_COMMANDS);
    }

    /** Pearls, chorus fruit and spectating are no way out of a restraint. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void escape(PlayerTeleportEvent event) {
        if (moving || !isRestrained(event.getPlayer().getUniqueId())) return;
        if (ESCAPE_CAUSES.contains(event.getCause().name())) event.setCancelled(true);
    }

    /** Anyone else moving a rider away takes them off the stack. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void teleported(PlayerTeleportEvent event) {
        // MONITOR with ignoreCancelled reacts only to teleports that really happen, including ones
        // another plug-in allowed.
        if (moving || !isCarried(event.getPlayer().getUniqueId())) return;
        let(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void quit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();
        // The ride is read before let removes it, since its restrained flag decides the logout
        // handling.
        Ride ride = byRider.get(id);
        if (ride != null) {
            let(id);
            if (ride.restrained) loggedOut(player, ride.carrier);
        }
        if (stacks.containsKey(id)) {
            for (Entity released : releaseAll(id)) {
                if (released instanceof Player rider && rider.isOnline()) {
                    send(rider, Messages.RIDE_RELEASED_TARGET, "{player}", player.getName());
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void death(PlayerDeathEvent event) {
        UUID id = event.getEntity().getUniqueId();
        if (byRider.containsKey(id)) let(id);
        if (stacks.containsKey(id)) releaseAll(id);
    }

    // ---- internals ----

    /** Tells the carrier and runs the configured console commands for a restrained player who left. */
    private void loggedOut(Player rider, UUID carrierId) {
        Player carrier = plugin.getServer().getPlayer(carrierId);
        if (carrier != null) {
            send(carrier, Messages.RIDE_LOGGED_OUT, "{target}", rider.getName());
        }
        // For an offline carrier the UUID text fills {carrier}.
        String carrierName = carrier == null ? carrierId.toString() : carrier.getName();
        for (String command : plugin.getConfig().getStringList("restraints.commands-on-quit")) {
            if (command == null || command.isBlank()) continue;
            // A configured "/jail {player}" becomes "jail Steve" when Steve logs out; the console
            // runs it without the slash.
            String line = command.trim().replace("{player}", rider.getName()).replace("{carrier}", carrierName);
            if (line.startsWith("/")) line = line.substring(1);
            plugin.logger().info("Restrained player " + rider.getName() + " logged out; running: " + line);
            try {
                plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), line);
            } catch (RuntimeException failed) {
                plugin.logger().warning("restraints.commands-on-quit: '" + line + "' failed: " + failed.getMessage());
            }
        }
    }

    /** Lets every rider of the carrier go, top down. */
    private List<Entity> releaseAll(UUID carrier) {
        List<Ride> stack = stacks.get(carrier);
        if (stack == null) return List.of();
        List<Entity> released = new ArrayList<>();
        // Top down, so no rider is taken off while others still sit on it.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Ride ride = stack.get(i);
            remove(ride);
            released.add(ride.entity);
        }
        return released;
    }

    /** Takes a rider out of the registry and off its seat, and tells the listeners. */
    private void remove(Ride ride) {
        // The identity check makes removing a ride twice, or a ride already replaced, do nothing.
        if (byRider.get(ride.id()) != ride) return;
        byRider.remove(ride.id());
        displaced.remove(ride.id());
        List<Ride> stack = stacks.get(ride.carrier);
        if (stack != null) {
            stack.remove(ride);
            if (stack.isEmpty()) stacks.remove(ride.carrier);
        }
        // Whoever rode on it gets down with it for now; reseat puts them on the one below.
        for (Entity above : ride.entity.getPassengers()) {
            if (byRider.containsKey(above.getUniqueId())) {
                displaced.add(above.getUniqueId());
                above.leaveVehicle();
            }
        }
        ride.entity.leaveVehicle();
        for (RideListener listener : listeners) listener.released(ride.id(), ride.carrier);
        if (ride.restrained) restraintsChanged(ride.carrier);
    }

    /**
     * Puts each rider of the carrier on the one below it. A restrained rider who got off is put
     * back; a carried one who got down is let go; one that can't be seated is let go.
     */
    private void reseat(UUID carrierId) {
        List<Ride> stack = stacks.get(carrierId);
        if (stack == null) return;
        Player carrier = plugin.getServer().getPlayer(carrierId);
        // A carrier who left or died can hold no stack.
        if (carrier == null || !carrier.isOnline() || carrier.isDead()) {
            releaseAll(carrierId);
            return;
        }
        Entity seat = carrier;
        // Copied because remove edits the stack during the loop.
        for (Ride ride : List.copyOf(stack)) {
            Entity entity = ride.entity;
            if (!present(entity)) {
                remove(ride);
                continue;
            }
            Entity vehicle = entity.getVehicle();
            // Already on the right seat: any displaced mark is cleared and the next rider belongs
            // on this one.
            if (vehicle != null && vehicle.getUniqueId().equals(seat.getUniqueId())) {
                displaced.remove(ride.id());
                seat = entity;
                continue;
            }
            // Off the stack on its own (sneaking down): a carried rider is let go, a restrained one
            // goes back up.
            boolean gotOff = !displaced.remove(ride.id())
                    && (vehicle == null || !inStack(vehicle.getUniqueId(), carrierId));
            if (gotOff && !ride.restrained) {
                remove(ride);
                continue;
            }
            // A rider that can't be seated is let go, restrained or not.
            if (!seatOn(seat, entity)) {
                remove(ride);
                continue;
            }
            if (gotOff && entity instanceof Player player) send(player, Messages.RIDE_NO_DISMOUNT);
            seat = entity;
        }
    }

    private boolean seatOn(Entity seat, Entity rider) {
        Location at = seat.getLocation();
        Location here = rider.getLocation();
        // A rider in another world, or more than 8 blocks away (64 squared), is teleported first;
        // a missing location counts as far.
        boolean far = at == null || here == null || !Objects.equals(at.getWorld(), here.getWorld())
                || at.distanceSquared(here) > RESEAT_DISTANCE * RESEAT_DISTANCE;
        // Covers the teleport below, so the handlers don't take it for an escape.
        moving = true;
        try {
            rider.leaveVehicle();
            if (far && (at == null || !rider.teleport(at))) return false;
            return seat.addPassenger(rider);
        } finally {
            moving = false;
        }
    }

    private boolean inStack(UUID id, UUID carrier) {
        // The carrier itself counts as part of its stack.
        if (id.equals(carrier)) return true;
        Ride ride = byRider.get(id);
        return ride != null && ride.carrier.equals(carrier);
    }

    private static boolean present(Entity entity) {
        // A player counts while online and alive; any other entity while it is valid.
        if (entity instanceof Player player) return player.isOnline() && !player.isDead();
        return entity.isValid();
    }

    /** The periodic check: every stack in order, every restrained rider seated. */
    private void keep() {
        // Copied because reseat can remove stacks.
        for (UUID carrier : List.copyOf(stacks.keySet())) reseat(carrier);
    }

    private void restraintsChanged(UUID carrier) {
        for (RideListener listener : listeners) listener.restraintsChanged(carrier);
    }

    private void send(CommandSender to, Messages message, String... replacements) {
        plugin.getMessageManager().send(to, message, replacements);
    }
}
