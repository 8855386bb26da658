// Stand-in for the Paper API (org.bukkit.entity.Panda): a panda (main gene).
package org.bukkit.entity;

public interface Panda extends Animals {
    void setMainGene(Gene gene);

    enum Gene {
        NORMAL, LAZY, WORRIED, PLAYFUL, BROWN, WEAK, AGGRESSIVE
    }
}
