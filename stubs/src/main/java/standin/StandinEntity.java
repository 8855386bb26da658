// Stand-in host (standin.StandinEntity): an entity held in memory (place, velocity, name, tags, metadata, PDC, riding); base of every stand-in entity.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class StandinEntity implements Entity {
    private final UUID uniqueId;
    private final EntityType type;
    private Location location;
    private Vector velocity = new Vector();
    private String customName;
    private final PersistentDataContainer data = new StandinPersistentDataContainer();
    private final Map<String, List<MetadataValue>> metadata = new LinkedHashMap<>();
    private final Set<String> scoreboardTags = new LinkedHashSet<>();
    private boolean removed;
    private boolean glowing;
    private boolean invulnerable;
    private int fireTicks;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    public StandinEntity(EntityType type, UUID uniqueId, Location location) {
        this.type = type;
        this.uniqueId = uniqueId;
        this.location = location == null ? null : location.clone();
    }

    // ---- identity ----

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    /** The custom name if set, else the type's name in title case ("Zombie", "Tnt"). */
    @Override
    public String getName() {
        if (customName != null) return customName;
        String raw = type.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        StringBuilder out = new StringBuilder();
        for (String word : raw.split(" ")) {
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    @Override
    public Server getServer() {
        return Bukkit.getServer();
    }

    // ---- as a command sender (an entity other than a player reads no chat and is no operator) ----

    private StandinPermissible permissible;

    private StandinPermissible permissible() {
        if (permissible == null) permissible = new StandinPermissible(Bukkit.getServer().getPluginManager(), false);
        return permissible;
    }

    @Override
    public void sendMessage(String message) {
    }

    @Override
    public boolean isOp() {
        return permissible().isOp();
    }

    @Override
    public void setOp(boolean value) {
        permissible().setOp(value);
    }

    @Override
    public boolean isPermissionSet(String name) {
        return permissible().isPermissionSet(name);
    }

    @Override
    public boolean hasPermission(String name) {
        return permissible().hasPermission(name);
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return permissible().getEffectivePermissions();
    }

    @Override
    public String getCustomName() {
        return customName;
    }

    @Override
    public void setCustomName(String name) {
        this.customName = name;
    }

    @Override
    public Set<String> getScoreboardTags() {
        return scoreboardTags;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    // ---- place and movement ----

    /** A passenger is where its vehicle is. */
    @Override
    public Location getLocation() {
        if (vehicle != null) return vehicle.getLocation();
        return location == null ? null : location.clone();
    }

    @Override
    public World getWorld() {
        Location at = getLocation();
        return at == null ? null : at.getWorld();
    }

    /** Moves without events (the host uses this for moves that are not teleports). */
    public void setLocation(Location location) {
        this.location = location == null ? null : location.clone();
    }

    @Override
    public boolean teleport(Location destination) {
        return teleport(destination, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    /** As on Paper: a removed entity or one carrying passengers is not moved; a rider is dismounted first. */
    @Override
    public boolean teleport(Location destination, PlayerTeleportEvent.TeleportCause cause) {
        // A null destination gives false here, where the server's entity rejects a null location
        // with an exception instead of returning.
        if (destination == null || removed || !passengers.isEmpty()) return false;
        leaveVehicle();
        setLocation(destination);
        return true;
    }

    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        Location here = getLocation();
        List<Entity> out = new ArrayList<>();
        if (here == null || here.getWorld() == null) return out;
        for (Entity other : StandinEntities.in(here.getWorld())) {
            if (other == this) continue;
            Location there = other.getLocation();
            // Only the two entities' positions are compared against x, y and z, where the server
            // grows this entity's bounding box by x, y and z and keeps every entity whose box
            // touches it; a wide or tall entity just past the limit counts there but not here.
            if (Math.abs(there.getX() - here.getX()) <= x && Math.abs(there.getY() - here.getY()) <= y
                    && Math.abs(there.getZ() - here.getZ()) <= z) {
                out.add(other);
            }
        }
        return out;
    }

    @Override
    public void setVelocity(Vector velocity) {
        // A null velocity becomes zero here, where the server's entity rejects null with an
        // exception.
        this.velocity = velocity == null ? new Vector() : velocity.clone();
    }

    @Override
    public double getHeight() {
        return StandinEntities.height(type);
    }

    @Override
    public BoundingBox getBoundingBox() {
        Location at = getLocation();
        double half = StandinEntities.width(type) / 2.0D;
        return new BoundingBox(at.getX() - half, at.getY(), at.getZ() - half,
                at.getX() + half, at.getY() + getHeight(), at.getZ() + half);
    }

    // ---- state ----

    @Override
    public boolean isDead() {
        return removed;
    }

    @Override
    public boolean isValid() {
        return !removed;
    }

    @Override
    public void remove() {
        if (removed) return;
        removed = true;
        leaveVehicle();
        for (Entity passenger : List.copyOf(passengers)) passenger.leaveVehicle();
        StandinEntities.forget(this);
    }

    /** Marks the entity dead or alive again (players die and respawn; mobs are removed). */
    protected void setRemoved(boolean removed) {
        this.removed = removed;
    }

    @Override
    public boolean isGlowing() {
        return glowing;
    }

    @Override
    public void setGlowing(boolean flag) {
        this.glowing = flag;
    }

    @Override
    public void setInvulnerable(boolean flag) {
        this.invulnerable = flag;
    }

    public boolean invulnerable() {
        return invulnerable;
    }

    @Override
    public void setFireTicks(int ticks) {
        this.fireTicks = ticks;
    }

    public int fireTicks() {
        return fireTicks;
    }

    // ---- riding ----

    @Override
    public boolean isInsideVehicle() {
        return vehicle != null;
    }

    @Override
    public Entity getVehicle() {
        return vehicle;
    }

    @Override
    public boolean leaveVehicle() {
        if (vehicle == null) return false;
        Entity from = vehicle;
        Location at = from.getLocation();
        vehicle = null;
        if (from instanceof StandinEntity standin) standin.passengers.remove(this);
        setLocation(at);
        return true;
    }

    /** Seats {@code passenger} on this entity, taking it off any other vehicle first. */
    @Override
    public boolean addPassenger(Entity passenger) {
        if (passenger == null || passenger == this || removed || passengers.contains(passenger)) return false;
        if (!(passenger instanceof StandinEntity rider) || rider.isDead()) return false;
        for (Entity up = vehicle; up != null; up = up.getVehicle()) {
            if (up == passenger) return false;
        }
        rider.leaveVehicle();
        rider.vehicle = this;
        passengers.add(passenger);
        return true;
    }

    public List<Entity> passengers() {
        return Collections.unmodifiableList(passengers);
    }

    @Override
    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    /** On the flat world: standing on a solid block (a rider is never on the ground). */
    @Override
    public boolean isOnGround() {
        Location at = getLocation();
        if (vehicle != null || at == null || at.getWorld() == null) return false;
        double y = at.getY();
        // Only a spot right at a block's top face counts, so a player hovering above it is airborne.
        if (y - Math.floor(y) > 0.001) return false;
        return at.getWorld().getBlockAt(at.getBlockX(), at.getBlockY() - 1, at.getBlockZ()).isSolid();
    }

    // ---- metadata ----

    @Override
    public void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> values = metadata.computeIfAbsent(key, k -> new ArrayList<>());
        values.removeIf(existing -> existing.getOwningPlugin() == value.getOwningPlugin());
        values.add(value);
    }

    @Override
    public List<MetadataValue> getMetadata(String key) {
        List<MetadataValue> values = metadata.get(key);
        return values == null ? new ArrayList<>() : new ArrayList<>(values);
    }

    @Override
    public boolean hasMetadata(String key) {
        List<MetadataValue> values = metadata.get(key);
        return values != null && !values.isEmpty();
    }

    @Override
    public void removeMetadata(String key, Plugin owningPlugin) {
        List<MetadataValue> values = metadata.get(key);
        if (values == null) return;
        values.removeIf(existing -> existing.getOwningPlugin() == owningPlugin);
        if (values.isEmpty()) metadata.remove(key);
    }

    @Override
    public String toString() {
        Location at = getLocation();
        return getClass().getSimpleName() + "[" + type + " " + getName() + " " + uniqueId
                + (at == null ? "" : String.format(Locale.ROOT, " %s %.1f %.1f %.1f",
                at.getWorld() == null ? "?" : at.getWorld().getName(), at.getX(), at.getY(), at.getZ())) + "]";
    }
}
