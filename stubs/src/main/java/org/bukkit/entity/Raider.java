// Stand-in for the Paper API (org.bukkit.entity.Raider): a raider (patrol leader or not).
package org.bukkit.entity;

public interface Raider extends Monster {
    void setPatrolLeader(boolean leader);
}
