// Stand-in for the Paper API (org.bukkit.entity.TNTPrimed): primed TNT with a fuse and the entity that lit it.
package org.bukkit.entity;

public interface TNTPrimed extends Entity {
    void setSource(Entity source);
}
