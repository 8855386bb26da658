// Stand-in for the Paper API (org.bukkit.entity.Tameable): an animal that can be tamed; the owner is a player (OfflinePlayer here, as the code only sets players).
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;

public interface Tameable extends Animals {
    boolean isTamed();

    void setTamed(boolean tamed);

    OfflinePlayer getOwner();

    void setOwner(OfflinePlayer owner);
}
