// Stand-in for the Paper API (org.bukkit.entity.Rabbit): a rabbit (coat type).
package org.bukkit.entity;

public interface Rabbit extends Animals {
    void setRabbitType(Type type);

    enum Type {
        BROWN, WHITE, BLACK, BLACK_AND_WHITE, GOLD, SALT_AND_PEPPER, THE_KILLER_BUNNY
    }
}
