// Stand-in server part (not Paper API): a chunk of a StandinWorld, named by its coordinates.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public final class StandinChunk implements Chunk {
    private final StandinWorld world;
    private final int x;
    private final int z;

    StandinChunk(StandinWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public World getWorld() {
        return world;
    }

    public boolean isLoaded() {
        return world.isChunkLoaded(x, z);
    }

    @Override
    public Entity[] getEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity entity : world.getEntities()) {
            if (entity.getLocation().getBlockX() >> 4 == x && entity.getLocation().getBlockZ() >> 4 == z) out.add(entity);
        }
        return out.toArray(new Entity[0]);
    }

    @Override
    public BlockState[] getTileEntities() {
        List<BlockState> out = new ArrayList<>();
        for (StandinBlockState tile : world.tilesIn(x, z)) out.add(tile.snapshot());
        return out.toArray(new BlockState[0]);
    }

    @Override
    public boolean addPluginChunkTicket(Plugin plugin) {
        return world.addPluginChunkTicket(x, z, plugin);
    }

    @Override
    public boolean removePluginChunkTicket(Plugin plugin) {
        return world.removePluginChunkTicket(x, z, plugin);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinChunk other && other.world == world && other.x == x && other.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getUID(), x, z);
    }

    @Override
    public String toString() {
        return "StandinChunk{" + world.getName() + " " + x + "," + z + "}";
    }
}
