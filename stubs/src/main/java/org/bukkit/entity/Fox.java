// Stand-in for the Paper API (org.bukkit.entity.Fox): a fox (red or snow).
package org.bukkit.entity;

public interface Fox extends Animals {
    void setFoxType(Type type);

    enum Type {
        RED, SNOW
    }
}
