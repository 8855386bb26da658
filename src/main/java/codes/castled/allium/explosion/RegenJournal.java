package codes.castled.allium.explosion;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Craters kept on disk: one YAML file per explosion in a folder, so they
 * can be read back later.
 *
 * <p>Blocks are written as one text line each rather than as
 * per-coordinate YAML keys.
 */
public final class RegenJournal {

  /** The journal format version; a file with another version is set aside, not read. */
  public static final int FORMAT = 1;

  private static final String SUFFIX = ".yml";

  private final Path folder;

  public RegenJournal(Path folder) {
    this.folder = folder;
  }

  public Path folder() { return folder; }

  /** One journalled explosion. */
  public record Entry(
      UUID id,
      UUID world,
      String worldName,
      double centerX, double centerY, double centerZ,
      long created,
      List<CapturedBlock> blocks) {

    public Entry {
      // Copies the list, so an entry cannot change after it is made and write sees fixed blocks.
      blocks = java.util.List.copyOf(blocks);
    }
  }

  /**
   * Write (or rewrite) one crater's journal. The text goes to a temporary
   * file that is synced and then moved over the journal, so the journal is
   * either missing, whole, or an older whole copy, and never a torn one.
   */
  public void write(Entry entry) throws IOException {
    Files.createDirectories(folder);
    byte[] bytes = encode(entry).getBytes(StandardCharsets.UTF_8);
    Path target = file(entry.id());

    Path temp = Files.createTempFile(folder, ".regen-", ".tmp");
    try {
      // The bytes go to a file created beside the journal, so the move stays within one folder and
      // can be atomic.
      Files.write(temp, bytes);
      // Sync the data, then the directory entry; a move without the first
      // can surface with the right name and none of the bytes after a crash.
      try (FileChannel channel = FileChannel.open(temp, StandardOpenOption.WRITE)) {
        channel.force(true);
      }
      // ATOMIC_MOVE throws instead of copying when the platform cannot move atomically, so a torn
      // journal is never left behind.
      Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING,
          StandardCopyOption.ATOMIC_MOVE);
    } finally {
      // After a move this finds nothing; after a failed write or move it clears the temporary
      // file.
      Files.deleteIfExists(temp);
    }
    // Runs only after the move has succeeded, so the rename itself reaches the disk.
    syncFolder();
  }

  /** Remove one crater's journal, if there is one. */
  public void delete(UUID id) throws IOException {
    Files.deleteIfExists(file(id));
  }

  /**
   * Every journal that can be read. An unreadable journal is renamed to
   * {@code *.broken} rather than deleted, so a crater that cannot be read
   * is not replayed half-formed.
   *
   * @param warn called with a sentence per journal that was set aside, or
   *             when the folder cannot be listed.
   */
  public List<Entry> readAll(Consumer<String> warn) {
    List<Entry> entries = new ArrayList<>();
    if (!Files.isDirectory(folder)) return entries;

    // Only *.yml is listed, so .broken and .tmp files are never read back.
    try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*" + SUFFIX)) {
      for (Path file : files) {
        try {
          entries.add(decode(Files.readString(file, StandardCharsets.UTF_8)));
        } catch (IOException | InvalidConfigurationException | RuntimeException unreadable) {
          warn.accept("Regeneration journal " + file.getFileName()
              + " could not be read and was set aside: " + unreadable.getMessage());
          try {
            // REPLACE_EXISTING lets a second bad copy of the same crater replace an older .broken
            // file.
            Files.move(file, file.resolveSibling(file.getFileName() + ".broken"),
                StandardCopyOption.REPLACE_EXISTING);
          } catch (IOException ignored) {
            // The file stays where it is; the readable journals still load.
          }
        }
      }
    } catch (IOException unreadable) {
      warn.accept("The regeneration journals in " + folder
          + " could not be listed: " + unreadable.getMessage());
    }
    return entries;
  }

  public static String encode(Entry entry) {
    YamlConfiguration yaml = new YamlConfiguration();
    yaml.set("format", FORMAT);
    yaml.set("id", entry.id().toString());
    yaml.set("world", entry.world().toString());
    yaml.set("world-name", entry.worldName());
    // The centre is one space-separated line; decode splits it back on single spaces.
    yaml.set("center", entry.centerX() + " " + entry.centerY() + " " + entry.centerZ());
    yaml.set("created", entry.created());

    List<String> lines = new ArrayList<>(entry.blocks().size());
    for (int i = 0; i < entry.blocks().size(); i++) {
      CapturedBlock block = entry.blocks().get(i);
      // The line is x y z, attached as 1 or 0, then data; data goes last because it may hold
      // spaces.
      lines.add(block.x() + " " + block.y() + " " + block.z()
          + " " + (block.attached() ? 1 : 0) + " " + block.data());
      // Only blocks with a tile snapshot get a section, keyed by their line index.
      if (block.tile() != null) block.tile().write(yaml.createSection("tiles." + i));
    }
    yaml.set("blocks", lines);
    return yaml.saveToString();
  }

  public static Entry decode(String text) throws InvalidConfigurationException {
    YamlConfiguration yaml = new YamlConfiguration();
    yaml.loadFromString(text);

    int format = yaml.getInt("format", -1);
    if (format != FORMAT) {
      // Also thrown when format is missing, since the default of -1 never matches.
      throw new InvalidConfigurationException("unknown journal format " + yaml.get("format"));
    }
    // A missing centre reads as 0 0 0, not as an error.
    String[] center = String.valueOf(yaml.getString("center", "0 0 0")).trim().split(" ");
    if (center.length != 3) throw new InvalidConfigurationException("invalid centre");

    // Tile snapshots, keyed by block line index.
    ConfigurationSection tiles = yaml.getConfigurationSection("tiles");

    List<CapturedBlock> blocks = new ArrayList<>();
    List<String> lines = yaml.getStringList("blocks");
    for (int i = 0; i < lines.size(); i++) {
      // The data string is the last field, so the split limit keeps it whole.
      String[] parts = lines.get(i).split(" ", 5);
      if (parts.length != 5) throw new InvalidConfigurationException("invalid block line " + (i + 1));
      String data = parts[4];
      blocks.add(new CapturedBlock(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
          Integer.parseInt(parts[2]), materialOf(data), data, "1".equals(parts[3]),
          // A block read from disk has no live state.
          null, tiles == null ? null : TileSnapshot.read(tiles.getConfigurationSection(Integer.toString(i)))));
    }

    return new Entry(UUID.fromString(require(yaml, "id")),
        UUID.fromString(require(yaml, "world")),
        yaml.getString("world-name", "?"),
        Double.parseDouble(center[0]), Double.parseDouble(center[1]), Double.parseDouble(center[2]),
        yaml.getLong("created"),
        blocks);
  }

  /**
   * The material half of a block-data string: everything before the first
   * {@code [}, or the whole string when there is none.
   */
  public static String materialOf(String data) {
    int bracket = data.indexOf('[');
    // "oak_stairs[facing=east]" gives "oak_stairs"; "stone" gives itself.
    return bracket < 0 ? data : data.substring(0, bracket);
  }

  private Path file(UUID id) {
    return folder.resolve(id + SUFFIX);
  }

  private static String require(YamlConfiguration yaml, String key)
      throws InvalidConfigurationException {
    String value = yaml.getString(key);
    if (value == null || value.isBlank()) throw new InvalidConfigurationException("missing " + key);
    return value;
  }

  private void syncFolder() {
    // Best effort: some platforms cannot open a directory to sync it.
    try (FileChannel channel = FileChannel.open(folder, StandardOpenOption.READ)) {
      channel.force(true);
    } catch (IOException | RuntimeException ignored) {
      // The journal itself is already written.
    }
  }
}
