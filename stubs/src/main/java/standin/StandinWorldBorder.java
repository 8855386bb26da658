// Stand-in server part (not Paper API): a world's border: a square around its centre, by default as wide as a server's.
package standin;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldBorder;

public final class StandinWorldBorder implements WorldBorder {
    private final World world;
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7;

    StandinWorldBorder(World world) {
        this.world = world;
    }

    @Override
    public Location getCenter() {
        return new Location(world, centerX, 0, centerZ);
    }

    @Override
    public double getSize() {
        return size;
    }

    @Override
    public boolean isInside(Location location) {
        double half = size / 2;
        return (location.getWorld() == null || location.getWorld() == world)
                && location.getX() >= centerX - half && location.getX() <= centerX + half
                && location.getZ() >= centerZ - half && location.getZ() <= centerZ + half;
    }
}
