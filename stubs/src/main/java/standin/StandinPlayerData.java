// Stand-in for the server's player-data storage: the players' .dat files in world/playerdata, as
// gzip-compressed NBT holding DataVersion, SelectedItemSlot, the respawn point (SpawnPos, SpawnWorld)
// and the player's persistent data under BukkitValues (the parts read back from saved files).
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

public final class StandinPlayerData {
    private final File playerDir;

    StandinPlayerData(Path serverFolder) {
        this.playerDir = serverFolder.resolve("world").resolve("playerdata").toFile();
    }

    /** The folder the player files live in, which the plug-in finds by reflection. */
    public File getPlayerDir() {
        return playerDir;
    }

    Path file(UUID id) {
        return playerDir.toPath().resolve(id + ".dat");
    }

    /** Writes the player's file whole, through a temporary file. */
    void save(StandinPlayer player, int dataVersion) throws IOException {
        Files.createDirectories(playerDir.toPath());
        Path target = file(player.getUniqueId());
        Path temp = target.resolveSibling(target.getFileName() + ".tmp");
        try (OutputStream file = Files.newOutputStream(temp);
             DataOutputStream out = new DataOutputStream(new GZIPOutputStream(file))) {
            // Only these few tags are written. The server's player file also holds the player's
            // inventory, position, health and the rest of the entity's state.
            out.writeByte(10);
            out.writeUTF("");
            out.writeByte(3);
            out.writeUTF("DataVersion");
            out.writeInt(dataVersion);
            out.writeByte(3);
            out.writeUTF("SelectedItemSlot");
            out.writeInt(player.getInventory().getHeldItemSlot());
            Location respawn = player.getRespawnLocation();
            if (respawn != null && respawn.getWorld() != null) {
                writeTag(out, "SpawnPos", new int[] {respawn.getBlockX(), respawn.getBlockY(), respawn.getBlockZ()});
                writeTag(out, "SpawnWorld", respawn.getWorld().getName());
            }
            out.writeByte(10);
            out.writeUTF("BukkitValues");
            writeCompound(out, ((StandinPersistentDataContainer) player.getPersistentDataContainer()).raw());
            out.writeByte(0);
        }
        // When the server replaces a player file, it keeps the previous one as a .dat_old backup.
        // This stub overwrites the .dat alone and keeps no backup.
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Reads BukkitValues and the respawn point back into the player, when a file exists. */
    void load(StandinPlayer player) throws IOException {
        Map<String, Object> root = read(player.getUniqueId());
        if (root.get("BukkitValues") instanceof StandinPersistentDataContainer values) {
            Map<NamespacedKey, Object> raw = ((StandinPersistentDataContainer) player.getPersistentDataContainer()).raw();
            raw.clear();
            raw.putAll(values.raw());
        }
        if (root.containsKey("SpawnPos")) player.setRespawnLocation(respawn(root, player.getServer()), true);
    }

    /** The respawn point saved in the player's file; null without one, or when its world is not loaded. */
    Location respawn(UUID id, Server server) throws IOException {
        return respawn(read(id), server);
    }

    private static Location respawn(Map<String, Object> root, Server server) {
        World world = root.get("SpawnWorld") instanceof String name ? server.getWorld(name) : null;
        return world != null && root.get("SpawnPos") instanceof int[] pos
                ? new Location(world, pos[0], pos[1], pos[2]) : null;
    }

    /** The file's root compound; empty when there is no file. */
    private Map<String, Object> read(UUID id) throws IOException {
        Path source = file(id);
        if (!Files.exists(source)) {
            return Map.of();
        }
        try (InputStream file = Files.newInputStream(source);
             DataInputStream in = new DataInputStream(new GZIPInputStream(file))) {
            if (in.readUnsignedByte() != 10) {
                throw new IOException("player file does not start with a compound");
            }
            in.readUTF();
            return readCompound(in);
        }
    }

    private static void writeCompound(DataOutputStream out, Map<NamespacedKey, Object> values) throws IOException {
        for (Map.Entry<NamespacedKey, Object> entry : values.entrySet()) {
            writeTag(out, entry.getKey().toString(), entry.getValue());
        }
        out.writeByte(0);
    }

    private static void writeTag(DataOutputStream out, String name, Object value) throws IOException {
        out.writeByte(typeOf(value));
        out.writeUTF(name);
        writePayload(out, value);
    }

    private static int typeOf(Object value) {
        if (value instanceof Byte) return 1;
        if (value instanceof Short) return 2;
        if (value instanceof Integer) return 3;
        if (value instanceof Long) return 4;
        if (value instanceof Float) return 5;
        if (value instanceof Double) return 6;
        if (value instanceof byte[]) return 7;
        if (value instanceof String) return 8;
        if (value instanceof PersistentDataContainer[]) return 9;
        if (value instanceof StandinPersistentDataContainer) return 10;
        if (value instanceof int[]) return 11;
        if (value instanceof long[]) return 12;
        throw new IllegalArgumentException("no NBT tag for " + value.getClass().getName());
    }

    private static void writePayload(DataOutputStream out, Object value) throws IOException {
        switch (typeOf(value)) {
            case 1 -> out.writeByte((Byte) value);
            case 2 -> out.writeShort((Short) value);
            case 3 -> out.writeInt((Integer) value);
            case 4 -> out.writeLong((Long) value);
            case 5 -> out.writeFloat((Float) value);
            case 6 -> out.writeDouble((Double) value);
            case 7 -> {
                byte[] bytes = (byte[]) value;
                out.writeInt(bytes.length);
                out.write(bytes);
            }
            case 8 -> out.writeUTF((String) value);
            case 9 -> {
                PersistentDataContainer[] list = (PersistentDataContainer[]) value;
                out.writeByte(10);
                out.writeInt(list.length);
                for (PersistentDataContainer element : list) {
                    writeCompound(out, ((StandinPersistentDataContainer) element).raw());
                }
            }
            case 10 -> writeCompound(out, ((StandinPersistentDataContainer) value).raw());
            case 11 -> {
                int[] ints = (int[]) value;
                out.writeInt(ints.length);
                for (int i : ints) out.writeInt(i);
            }
            default -> {
                long[] longs = (long[]) value;
                out.writeInt(longs.length);
                for (long l : longs) out.writeLong(l);
            }
        }
    }

    /** A compound's entries by name; a nested compound comes back as a persistent data container. */
    private static Map<String, Object> readCompound(DataInputStream in) throws IOException {
        Map<String, Object> entries = new LinkedHashMap<>();
        for (int type = in.readUnsignedByte(); type != 0; type = in.readUnsignedByte()) {
            String name = in.readUTF();
            entries.put(name, readPayload(in, type));
        }
        return entries;
    }

    private static Object readPayload(DataInputStream in, int type) throws IOException {
        return switch (type) {
            case 1 -> in.readByte();
            case 2 -> in.readShort();
            case 3 -> in.readInt();
            case 4 -> in.readLong();
            case 5 -> in.readFloat();
            case 6 -> in.readDouble();
            case 7 -> in.readNBytes(in.readInt());
            case 8 -> in.readUTF();
            case 9 -> {
                int elementType = in.readUnsignedByte();
                PersistentDataContainer[] list = new PersistentDataContainer[in.readInt()];
                for (int i = 0; i < list.length; i++) {
                    list[i] = (PersistentDataContainer) readPayload(in, elementType);
                }
                yield list;
            }
            case 10 -> {
                StandinPersistentDataContainer container = new StandinPersistentDataContainer();
                for (Map.Entry<String, Object> entry : readCompound(in).entrySet()) {
                    NamespacedKey key = NamespacedKey.fromString(entry.getKey());
                    if (key != null) container.raw().put(key, entry.getValue());
                }
                yield container;
            }
            case 11 -> {
                int[] ints = new int[in.readInt()];
                for (int i = 0; i < ints.length; i++) ints[i] = in.readInt();
                yield ints;
            }
            case 12 -> {
                long[] longs = new long[in.readInt()];
                for (int i = 0; i < longs.length; i++) longs[i] = in.readLong();
                yield longs;
            }
            default -> throw new IOException("unknown NBT tag type " + type);
        };
    }

    /** What the server's getHandle() returns: the player list, holding the player storage. */
    public static final class PlayerList {
        /**
         * Holds only the storage. The server's player list also tracks the online players.
         */
        private final StandinPlayerData storage;

        PlayerList(StandinPlayerData storage) {
            this.storage = storage;
        }
    }
}
