/*
 * Bukkit event carrying one protection query: the acting player, an action identifier, an optional
 * triggering event, and either an entity target or a bare location. ProtectionService fires it
 * after every hook has allowed the action, then reads isCancelled once callEvent returns. The
 * handler list is static and shared by every instance, as Bukkit requires.
 */
package codes.castled.allium.protection;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Called when Allium checks whether a player may perform an action.
 * Cancelling this event denies the action without touching the cause event.
 */
public final class AlliumProtectionCheckEvent extends Event implements Cancellable {

    /**
     * Bukkit finds registrations through the static getHandlerList, and getHandlers returns this
     * same list, so listeners registered once see every instance.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final @Nullable Entity target;
    private final @Nullable Location location;
    private final String action;
    private final @Nullable Event cause;
    /**
     * Starts false, so an event that no listener touches leaves the action allowed.
     */
    private boolean cancelled;

    public AlliumProtectionCheckEvent(
            Player player,
            Entity target,
            String action,
            @Nullable Event cause
    ) {
        this.player = Objects.requireNonNull(player, "player");
        this.target = Objects.requireNonNull(target, "target");
        // The location is read from the target once, here, so getLocation is filled for both
        // constructors.
        this.location = target.getLocation();
        this.action = Objects.requireNonNull(action, "action");
        this.cause = cause;
    }

    public AlliumProtectionCheckEvent(
            Player player,
            Location location,
            String action,
            @Nullable Event cause
    ) {
        this.player = Objects.requireNonNull(player, "player");
        // A null target marks a location-only check, such as a block break, so listeners can tell
        // the two kinds apart with getTarget() == null.
        this.target = null;
        this.location = Objects.requireNonNull(location, "location");
        this.action = Objects.requireNonNull(action, "action");
        this.cause = cause;
    }

    public Player getPlayer() {
        return player;
    }

    public @Nullable Entity getTarget() {
        return target;
    }

    public @Nullable Location getLocation() {
        return location;
    }

    public String getAction() {
        return action;
    }

    public @Nullable Event getCause() {
        return cause;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
