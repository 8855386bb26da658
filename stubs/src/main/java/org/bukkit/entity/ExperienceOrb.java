// Stand-in for the Paper API (org.bukkit.entity.ExperienceOrb): an experience orb (amount).
package org.bukkit.entity;

public interface ExperienceOrb extends Entity {
    void setExperience(int value);
}
