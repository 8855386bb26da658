// Stand-in for the Paper API (org.bukkit.entity.Pig): a pig (saddle).
package org.bukkit.entity;

public interface Pig extends Animals {
    void setSaddle(boolean saddled);
}
