// Stand-in for the Paper API (org.bukkit.entity.Villager): a villager (profession and biome type).
package org.bukkit.entity;

public interface Villager extends Ageable {
    void setProfession(Profession profession);

    void setVillagerType(Type type);

    enum Profession {
        NONE, ARMORER, BUTCHER, CARTOGRAPHER, CLERIC, FARMER, FISHERMAN, FLETCHER, LEATHERWORKER, LIBRARIAN,
        MASON, NITWIT, SHEPHERD, TOOLSMITH, WEAPONSMITH
    }

    enum Type {
        DESERT, JUNGLE, PLAINS, SAVANNA, SNOW, SWAMP, TAIGA
    }
}
