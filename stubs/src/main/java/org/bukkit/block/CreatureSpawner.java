// Stand-in for the Paper API (org.bukkit.block.CreatureSpawner): a spawner block's mob and timings.
package org.bukkit.block;

import org.bukkit.entity.EntityType;
import org.jetbrains.annotations.Nullable;

public interface CreatureSpawner extends TileState {
    @Nullable EntityType getSpawnedType();

    void setSpawnedType(@Nullable EntityType type);

    int getDelay();

    void setDelay(int delay);

    int getMinSpawnDelay();

    void setMinSpawnDelay(int delay);

    int getMaxSpawnDelay();

    void setMaxSpawnDelay(int delay);

    int getSpawnCount();

    void setSpawnCount(int count);

    int getMaxNearbyEntities();

    void setMaxNearbyEntities(int count);

    int getRequiredPlayerRange();

    void setRequiredPlayerRange(int range);

    int getSpawnRange();

    void setSpawnRange(int range);
}
