// Stand-in for the Paper API (org.bukkit.entity.Entity): an entity in a world, implemented by standin.StandinEntity.
package org.bukkit.entity;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.metadata.Metadatable;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public interface Entity extends Metadatable, CommandSender {
    UUID getUniqueId();

    EntityType getType();

    String getName();

    Server getServer();

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause);

    List<Entity> getNearbyEntities(double x, double y, double z);

    void setVelocity(Vector velocity);

    double getHeight();

    BoundingBox getBoundingBox();

    String getCustomName();

    void setCustomName(String name);

    PersistentDataContainer getPersistentDataContainer();

    Set<String> getScoreboardTags();

    boolean isDead();

    boolean isValid();

    void remove();

    boolean isGlowing();

    void setGlowing(boolean flag);

    void setInvulnerable(boolean flag);

    void setFireTicks(int ticks);

    boolean isInsideVehicle();

    Entity getVehicle();

    boolean leaveVehicle();

    boolean addPassenger(Entity passenger);

    List<Entity> getPassengers();

    boolean isOnGround();
}
