// Stand-in for GriefPrevention (me.ryanhamshire.GriefPrevention.Claim): a claimed box of one world, with its owner and the trust granted in it.
package me.ryanhamshire.GriefPrevention;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class Claim {

    private final Location lesserBoundaryCorner;
    private final Location greaterBoundaryCorner;
    /** Null for an administrative claim. */
    public UUID ownerID;
    /** Player UUID (as a string) to the trust level granted. */
    private final Map<String, ClaimPermission> permissions = new ConcurrentHashMap<>();

    public Claim(Location lesserBoundaryCorner, Location greaterBoundaryCorner, UUID ownerID) {
        this.lesserBoundaryCorner = lesserBoundaryCorner;
        this.greaterBoundaryCorner = greaterBoundaryCorner;
        this.ownerID = ownerID;
    }

    /** Given by the data store when the claim is added; null before. */
    Long id;

    public Long getID() {
        return id;
    }

    public boolean contains(Location location, boolean ignoreHeight) {
        if (location == null || !Objects.equals(location.getWorld(), lesserBoundaryCorner.getWorld())) {
            return false;
        }
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        return x >= lesserBoundaryCorner.getBlockX() && x <= greaterBoundaryCorner.getBlockX()
                && z >= lesserBoundaryCorner.getBlockZ() && z <= greaterBoundaryCorner.getBlockZ()
                && (ignoreHeight || y >= lesserBoundaryCorner.getBlockY());
    }

    /** Null when the player may act; otherwise what GriefPrevention would tell them. */
    public Supplier<String> checkPermission(Player player, ClaimPermission permission, Event event) {
        // Only the owner and a player's own trust entry count here; GriefPrevention also honours
        // public trust and players ignoring claims.
        if (player != null && player.getUniqueId().equals(ownerID)) {
            return null;
        }
        ClaimPermission held = player == null ? null : permissions.get(player.getUniqueId().toString());
        if (held != null && permission.isGrantedBy(held)) {
            return null;
        }
        return () -> "You don't have " + ownerName() + "'s permission to do that here.";
    }

    private String ownerName() {
        return ownerID == null ? "an administrator" : ownerID.toString();
    }
}
