// Stand-in server part (not Paper API): block data held in memory: a material and its properties, with one subclass per property kind the code tests for.
package standin;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockSupport;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.Rotatable;
import org.bukkit.block.data.type.Bed;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.block.data.type.Stairs;
import org.bukkit.block.data.type.TrapDoor;

public class StandinBlockData implements BlockData {

    /** Sixteen-step rotation as the property stores it: 0 is south, counting clockwise. */
    private static final BlockFace[] ROTATIONS = {
        BlockFace.SOUTH, BlockFace.SOUTH_SOUTH_WEST, BlockFace.SOUTH_WEST, BlockFace.WEST_SOUTH_WEST,
        BlockFace.WEST, BlockFace.WEST_NORTH_WEST, BlockFace.NORTH_WEST, BlockFace.NORTH_NORTH_WEST,
        BlockFace.NORTH, BlockFace.NORTH_NORTH_EAST, BlockFace.NORTH_EAST, BlockFace.EAST_NORTH_EAST,
        BlockFace.EAST, BlockFace.EAST_SOUTH_EAST, BlockFace.SOUTH_EAST, BlockFace.SOUTH_SOUTH_EAST
    };

    /** Two-high blocks whose half property reads lower/upper. */
    private static final Set<String> TALL_PLANTS = Set.of("TALL_GRASS", "LARGE_FERN", "SUNFLOWER", "ROSE_BUSH", "PEONY", "LILAC");

    private static final Set<String> FACING = Set.of(
            "CHEST", "TRAPPED_CHEST", "ENDER_CHEST", "FURNACE", "BLAST_FURNACE", "SMOKER", "DISPENSER", "DROPPER",
            "OBSERVER", "PISTON", "STICKY_PISTON", "LADDER", "LEVER", "BARREL", "ANVIL", "CHIPPED_ANVIL",
            "DAMAGED_ANVIL", "CARVED_PUMPKIN", "JACK_O_LANTERN", "LOOM", "STONECUTTER", "GRINDSTONE", "LECTERN",
            "BEEHIVE", "BEE_NEST", "CAMPFIRE", "SOUL_CAMPFIRE", "REPEATER", "COMPARATOR", "END_PORTAL_FRAME",
            "HOPPER", "CRAFTER", "CHISELED_BOOKSHELF", "DECORATED_POT", "BELL");

    private static final Set<String> NOT_STURDY = Set.of(
            "CHEST", "TRAPPED_CHEST", "ENDER_CHEST", "CAKE", "CANDLE_CAKE", "ANVIL", "CHIPPED_ANVIL", "DAMAGED_ANVIL",
            "CAMPFIRE", "SOUL_CAMPFIRE", "LANTERN", "SOUL_LANTERN", "FLOWER_POT", "CANDLE", "BELL", "LECTERN",
            "STONECUTTER", "ENCHANTING_TABLE", "END_PORTAL_FRAME", "DAYLIGHT_DETECTOR", "SCAFFOLDING", "CACTUS",
            "IRON_BARS", "IRON_CHAIN", "BREWING_STAND", "GRINDSTONE", "CONDUIT", "DRAGON_EGG", "POINTED_DRIPSTONE",
            "DECORATED_POT", "REPEATER", "COMPARATOR", "SNOW");

    private final Material material;
    final Map<String, String> properties = new TreeMap<>();

    StandinBlockData(Material material) {
        this.material = Objects.requireNonNull(material, "material");
    }

    /** The data a freshly placed block of this material has. */
    public static StandinBlockData of(Material material) {
        // Only the properties set below exist for each material. The server's default data carries
        // every property the block has, such as waterlogged on chests or age on crops.
        String n = material.name();
        StandinBlockData data;
        if (n.endsWith("_BED")) {
            data = new BedData(material);
            data.properties.put("facing", "north");
            data.properties.put("part", "foot");
            data.properties.put("occupied", "false");
        } else if (n.endsWith("_STAIRS")) {
            data = new StairsData(material);
            data.properties.put("facing", "north");
            data.properties.put("half", "bottom");
            data.properties.put("shape", "straight");
            data.properties.put("waterlogged", "false");
        } else if (n.endsWith("_TRAPDOOR")) {
            data = new TrapDoorData(material);
            data.properties.put("facing", "north");
            data.properties.put("half", "bottom");
            data.properties.put("open", "false");
            data.properties.put("powered", "false");
            data.properties.put("waterlogged", "false");
        } else if (n.endsWith("_DOOR")) {
            data = new DoorData(material);
            data.properties.put("facing", "north");
            data.properties.put("half", "lower");
            data.properties.put("hinge", "left");
            data.properties.put("open", "false");
            data.properties.put("powered", "false");
        } else if (TALL_PLANTS.contains(n)) {
            data = new BisectedData(material);
            data.properties.put("half", "lower");
        } else if (n.endsWith("_LEAVES")) {
            data = new LeavesData(material);
            data.properties.put("distance", "7");
            data.properties.put("persistent", "false");
            data.properties.put("waterlogged", "false");
        } else if (material == Material.WATER || material == Material.LAVA) {
            data = new LevelledData(material);
            data.properties.put("level", "0");
        } else if (n.contains("WALL_") || n.endsWith("_BUTTON") || FACING.contains(n)) {
            data = new DirectionalData(material);
            data.properties.put("facing", "north");
        } else if (n.endsWith("_SIGN") || n.endsWith("_BANNER") || n.endsWith("_HEAD") || n.endsWith("_SKULL")) {
            data = new RotatableData(material);
            data.properties.put("rotation", "0");
        } else {
            data = new StandinBlockData(material);
            if (n.endsWith("_LOG") || n.endsWith("_WOOD") || n.endsWith("_STEM") || n.endsWith("_HYPHAE")) {
                data.properties.put("axis", "y");
            } else if (n.endsWith("_SLAB")) {
                data.properties.put("type", "bottom");
            }
        }
        return data;
    }

    /** Reads getAsString's form: [minecraft:]name[key=value,...]. */
    public static StandinBlockData parse(String text) {
        if (text == null || text.isBlank()) throw new IllegalArgumentException("empty block data");
        String s = text.trim();
        String name = s;
        String props = null;
        int open = s.indexOf('[');
        if (open >= 0) {
            if (!s.endsWith("]")) throw new IllegalArgumentException("Could not parse data: " + text);
            name = s.substring(0, open);
            props = s.substring(open + 1, s.length() - 1);
        }
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.contains(":") && !lower.startsWith("minecraft:")) throw new IllegalArgumentException("Could not parse data: " + text);
        Material material = Material.matchMaterial(lower);
        if (material == null || !material.isBlock()) throw new IllegalArgumentException("Could not parse data: " + text);
        StandinBlockData data = of(material);
        // Only keys already present in the defaults from of are accepted, and values are stored
        // without checking. The server rejects a value that the property does not allow.
        if (props != null && !props.isBlank()) {
            for (String pair : props.split(",")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? "" : pair.substring(0, eq).trim();
                if (eq < 0 || !data.properties.containsKey(key)) throw new IllegalArgumentException("Could not parse data: " + text);
                data.properties.put(key, pair.substring(eq + 1).trim().toLowerCase(Locale.ROOT));
            }
        }
        return data;
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    @Override
    public String getAsString() {
        StringBuilder out = new StringBuilder(material.getKey().toString());
        if (!properties.isEmpty()) {
            out.append('[');
            boolean first = true;
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                if (!first) out.append(',');
                out.append(entry.getKey()).append('=').append(entry.getValue());
                first = false;
            }
            out.append(']');
        }
        return out.toString();
    }

    /** Blocks that are not solid stand on the block below, on the block behind (wall kinds) or under the one above (hanging signs). */
    @Override
    public boolean isSupported(Block block) {
        // A rule based on material names stands in for the server's survival check for each block.
        // Blocks with other support rules, such as sugar cane needing water beside it, can answer
        // differently here.
        String n = material.name();
        if (material.isSolid() || material.isAir() || material == Material.WATER || material == Material.LAVA
                || material == Material.COBWEB || material == Material.POWDER_SNOW || material == Material.LIGHT
                || material == Material.FIRE || material == Material.SOUL_FIRE || material == Material.NETHER_PORTAL
                || material == Material.END_PORTAL || material == Material.END_GATEWAY || material == Material.BUBBLE_COLUMN) {
            return true;
        }
        if (this instanceof Bisected half && half.getHalf() == Bisected.Half.TOP) {
            return block.getRelative(BlockFace.DOWN).getType() == material;
        }
        if (this instanceof Directional directional && (n.contains("WALL_") || n.equals("LADDER") || n.equals("LEVER") || n.endsWith("_BUTTON"))) {
            return block.getRelative(directional.getFacing().getOppositeFace()).getType().isSolid();
        }
        if (n.endsWith("_HANGING_SIGN")) {
            return block.getRelative(BlockFace.UP).getType().isSolid();
        }
        return block.getRelative(BlockFace.DOWN).getType().isSolid();
    }

    /** Full solid cubes are sturdy on every face. */
    @Override
    public boolean isFaceSturdy(BlockFace face, BlockSupport support) {
        // The support argument is ignored, and slabs and the listed names are judged by name
        // alone. The server tests the face's shape against full, centre or rigid support.
        String n = material.name();
        if (!material.isSolid() || NOT_STURDY.contains(n)) return false;
        if (n.endsWith("_SLAB")) {
            String type = properties.get("type");
            return "double".equals(type) || (face == BlockFace.UP && "top".equals(type)) || (face == BlockFace.DOWN && "bottom".equals(type));
        }
        return !(n.endsWith("_STAIRS") || n.endsWith("_FENCE") || n.endsWith("_FENCE_GATE") || n.endsWith("_WALL")
                || n.endsWith("_PANE") || n.endsWith("_DOOR") || n.endsWith("_TRAPDOOR") || n.endsWith("_BED")
                || n.endsWith("_CARPET") || n.endsWith("_HEAD") || n.endsWith("_SKULL") || n.endsWith("_CANDLE"));
    }

    @Override
    public StandinBlockData clone() {
        StandinBlockData copy = of(material);
        copy.properties.clear();
        copy.properties.putAll(properties);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinBlockData other && other.material == material && other.properties.equals(properties);
    }

    @Override
    public int hashCode() {
        return material.hashCode() * 31 + properties.hashCode();
    }

    @Override
    public String toString() {
        return getAsString();
    }

    BlockFace face(String key) {
        return BlockFace.valueOf(properties.get(key).toUpperCase(Locale.ROOT));
    }

    Bisected.Half half() {
        String value = properties.get("half");
        return "upper".equals(value) || "top".equals(value) ? Bisected.Half.TOP : Bisected.Half.BOTTOM;
    }

    static class DirectionalData extends StandinBlockData implements Directional {
        DirectionalData(Material material) {
            super(material);
        }

        @Override
        public BlockFace getFacing() {
            return face("facing");
        }
    }

    static final class RotatableData extends StandinBlockData implements Rotatable {
        RotatableData(Material material) {
            super(material);
        }

        @Override
        public BlockFace getRotation() {
            return ROTATIONS[Integer.parseInt(properties.get("rotation")) & 15];
        }
    }

    static final class BedData extends DirectionalData implements Bed {
        BedData(Material material) {
            super(material);
        }

        @Override
        public Part getPart() {
            return Part.valueOf(properties.get("part").toUpperCase(Locale.ROOT));
        }
    }

    static class BisectedData extends StandinBlockData implements Bisected {
        BisectedData(Material material) {
            super(material);
        }

        @Override
        public Half getHalf() {
            return half();
        }
    }

    static class DoorData extends DirectionalData implements Bisected {
        DoorData(Material material) {
            super(material);
        }

        @Override
        public Half getHalf() {
            return half();
        }
    }

    static final class StairsData extends DoorData implements Stairs {
        StairsData(Material material) {
            super(material);
        }
    }

    static final class TrapDoorData extends DoorData implements TrapDoor {
        TrapDoorData(Material material) {
            super(material);
        }
    }

    static final class LevelledData extends StandinBlockData implements Levelled {
        LevelledData(Material material) {
            super(material);
        }

        @Override
        public int getLevel() {
            return Integer.parseInt(properties.get("level"));
        }

        @Override
        public void setLevel(int level) {
            if (level < 0 || level > getMaximumLevel()) throw new IllegalArgumentException("level out of range: " + level);
            properties.put("level", Integer.toString(level));
        }

        @Override
        public int getMaximumLevel() {
            return 15;
        }
    }

    static final class LeavesData extends StandinBlockData implements Leaves {
        LeavesData(Material material) {
            super(material);
        }

        @Override
        public boolean isPersistent() {
            return Boolean.parseBoolean(properties.get("persistent"));
        }

        @Override
        public void setPersistent(boolean persistent) {
            properties.put("persistent", Boolean.toString(persistent));
        }

        @Override
        public int getDistance() {
            return Integer.parseInt(properties.get("distance"));
        }

        @Override
        public void setDistance(int distance) {
            if (distance < 1 || distance > 7) throw new IllegalArgumentException("distance out of range: " + distance);
            properties.put("distance", Integer.toString(distance));
        }
    }
}
