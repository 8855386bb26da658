// Stand-in for the Paper API (org.bukkit.World): a world, implemented by standin.StandinWorld (a flat world kept in memory).
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;

public interface World extends WorldInfo {

    enum Environment {
        NORMAL, NETHER, THE_END
    }

    /** The folder the world's files are kept in. */
    File getWorldFolder();

    Block getBlockAt(int x, int y, int z);

    int getHighestBlockYAt(int x, int z);

    int getHighestBlockYAt(int x, int z, HeightMap heightMap);

    int getHighestBlockYAt(Location location);

    Chunk getChunkAt(int x, int z);

    /** Paper: loads (or generates) the chunk; the stand-in completes at once. */
    CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean gen);

    boolean isChunkLoaded(int x, int z);

    boolean isChunkGenerated(int x, int z);

    Chunk[] getLoadedChunks();

    boolean addPluginChunkTicket(int x, int z, Plugin plugin);

    boolean removePluginChunkTicket(int x, int z, Plugin plugin);

    int getLogicalHeight();

    int getSeaLevel();

    boolean hasCeiling();

    Location getSpawnLocation();

    Biome getBiome(int x, int y, int z);

    /** Paper: the biome the generator gives a point. */
    Biome getComputedBiome(int x, int y, int z);

    List<Entity> getEntities();

    List<Player> getPlayers();

    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);

    Collection<Entity> getNearbyEntities(BoundingBox box, Predicate<? super Entity> filter);

    <T extends Entity> T spawn(Location location, Class<T> type);

    Entity spawnEntity(Location location, EntityType type);

    Item dropItemNaturally(Location location, ItemStack item);

    void strikeLightningEffect(Location location);

    boolean createExplosion(Location location, float power, boolean setFire, boolean breakBlocks);

    boolean generateTree(Location location, Random random, TreeType type, Predicate<? super BlockState> statePredicate);

    void playSound(Location location, String sound, float volume, float pitch);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra);

    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra, T data);

    long getTime();

    void setTime(long time);

    long getFullTime();

    void setStorm(boolean storm);

    void setWeatherDuration(int duration);

    boolean isThundering();

    void setThundering(boolean thundering);

    void setThunderDuration(int duration);

    <T> T getGameRuleValue(GameRule<T> rule);

    <T> boolean setGameRule(GameRule<T> rule, T newValue);

    WorldBorder getWorldBorder();
}
