// Stand-in for the Paper API (org.bukkit.entity.Strider): a strider (saddle).
package org.bukkit.entity;

public interface Strider extends Animals {
    void setSaddle(boolean saddled);
}
