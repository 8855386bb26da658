/*
 * Finds retired legacy entries under a base directory and moves them into a fresh timestamped
 * folder under import/backups, with a manifest of the plan and of each outcome. plan only reads
 * the file system and returns relative paths to move, plus entries it will not touch. apply takes
 * that plan and moves the paths one at a time, so one failure does not stop the rest. move refuses
 * symbolic links and H2 databases that another process holds locked. source later looks for a file
 * at the live path first, then in the archives, newest first.
 */
package codes.castled.allium.importer;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Moves retired legacy files and directories into one timestamped archive.
 * Nothing is deleted.
 */
public final class LegacyTidy {
  private static final String ARCHIVES = "import/backups";
  private static final List<String> RETIRED = List.of(
      "harvest",
      "animations.yml",
      "changed_spawners.yml",
      "chat",
      "commands.yml",
      "customitems.yml",
      "datapacks",
      "dialogs",
      "frames-built.json",
      "frames-overrides.yml",
      "frames.yml",
      "items",
      "itemdb.yml.backup",
      "maintenance.yml",
      "modguard",
      "player-channels.yml",
      "reliques",
      "resourcepack.yml",
      "spawner_heads.yml",
      "tradingcards",
      "voting",
      "config.legacy.yml",
      "lang.yml",
      "vouchers.yml");
  // Files of the legacy H2 database; a database directory holding only these moves whole.
  private static final Set<String> H2_FILES = Set.of("sfcore.mv.db", "sfcore.trace.db");
  /**
   * Fixed-width UTC stamp whose text order matches time order, which source relies on when it
   * sorts archive names in reverse.
   */
  private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("uuuuMMdd-HHmmss").withZone(ZoneOffset.UTC);

  /**
   * Both lists hold paths relative to the base, and paths missing from the base appear in neither.
   */
  public record Plan(List<Path> paths, List<Path> skipped) {
  }

  public record Result(Path archive, List<Path> moved, List<Path> failed) {
  }

  private LegacyTidy() {
  }

  public static Plan plan(Path base) throws IOException {
    var paths = new ArrayList<Path>();
    var skipped = new ArrayList<Path>();
    for (var name : RETIRED) {
      consider(base, Path.of(name), paths, skipped);
    }

    var database = base.resolve("database");
    // With NOFOLLOW_LINKS, a symbolic link named database is not entered and falls through to
    // skipped.
    if (Files.isDirectory(database, LinkOption.NOFOLLOW_LINKS)) {
      try (var children = Files.list(database)) {
        var entries = children.toList();
        // An empty folder fails the isEmpty test. A folder with only sfcore.mv.db and
        // sfcore.trace.db moves whole as database, but adding notes.txt sends the two H2 files
        // through consider one by one and notes.txt to skipped.
        if (!entries.isEmpty() && entries.stream().allMatch(path -> H2_FILES.contains(path.getFileName().toString())
            && Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))) {
          paths.add(Path.of("database"));
        } else {
          // relativize keeps entries as database/<name>, so apply recreates the database folder
          // inside the archive.
          entries.stream().map(base::relativize).sorted().forEach(path -> {
            if (H2_FILES.contains(path.getFileName().toString())) {
              consider(base, path, paths, skipped);
            } else {
              skipped.add(path);
            }
          });
        }
      }
    } else if (Files.exists(database, LinkOption.NOFOLLOW_LINKS)) {
      skipped.add(Path.of("database"));
    }
    return new Plan(List.copyOf(paths), List.copyOf(skipped));
  }

  private static void consider(Path base, Path path, List<Path> paths, List<Path> skipped) {
    var entry = base.resolve(path);
    // Symbolic links and other special entries exist but are neither kind, so they are reported as
    // skipped.
    if (Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS) || Files.isRegularFile(entry, LinkOption.NOFOLLOW_LINKS)) {
      paths.add(path);
    } else if (Files.exists(entry, LinkOption.NOFOLLOW_LINKS)) {
      skipped.add(path);
    }
  }

  public static Result apply(Path base, Plan plan) throws IOException {
    if (plan.paths().isEmpty()) {
      return new Result(null, List.of(), List.of());
    }
    var root = base.resolve(ARCHIVES);
    if (Files.isSymbolicLink(root.getParent()) || Files.isSymbolicLink(root)) {
      throw new IOException("import or import/backups is a symbolic link");
    }
    Files.createDirectories(root);
    // createTempDirectory adds a unique suffix, so two runs in the same second still get separate
    // archives.
    var archive = Files.createTempDirectory(root, "tidy-" + TIME.format(Instant.now()) + "-");
    var manifest = archive.resolve("manifest.txt");
    // The header lists every planned path before any move, so an interrupted run still shows what
    // was intended.
    Files.writeString(manifest, "Allium legacy tidy archive\nPlanned moves:\n" + String.join("\n",
        plan.paths().stream().map(Path::toString).toList()) + "\nResults:\n",
        StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);

    var moved = new ArrayList<Path>();
    var failed = new ArrayList<Path>();
    for (var relative : plan.paths()) {
      var from = base.resolve(relative);
      var to = archive.resolve(relative);
      String status;
      try {
        // Nested paths such as database/sfcore.mv.db need their parent inside the archive first.
        Files.createDirectories(to.getParent());
        move(from, to);
        moved.add(relative);
        status = "moved " + relative;
      } catch (IOException | OverlappingFileLockException error) {
        failed.add(relative);
        status = "kept " + relative + " (" + error.getClass().getSimpleName() + ")";
      }
      Files.writeString(manifest, status + "\n", StandardCharsets.UTF_8, StandardOpenOption.APPEND);
    }
    return new Result(archive, List.copyOf(moved), List.copyOf(failed));
  }

  private static void move(Path from, Path to) throws IOException {
    if (Files.isSymbolicLink(from) || Files.isSymbolicLink(from.getParent())) {
      throw new IOException("symbolic link");
    }
    // A directory is probed through its lock file: harvest/harvest.mv.db for harvest, otherwise
    // <dir>/sfcore.mv.db. A file is probed itself.
    var database = Files.isDirectory(from, LinkOption.NOFOLLOW_LINKS)
        ? from.resolve(from.getFileName().toString().equals("harvest") ? "harvest.mv.db" : "sfcore.mv.db") : from;
    if (database.getFileName().toString().endsWith(".mv.db") && Files.isRegularFile(database, LinkOption.NOFOLLOW_LINKS)) {
      // The shared lock comes back null when another process holds a conflicting one, and the move
      // happens while the lock is held.
      try (var channel = FileChannel.open(database, StandardOpenOption.READ);
          FileLock lock = channel.tryLock(0, Long.MAX_VALUE, true)) {
        if (lock == null) {
          throw new IOException("legacy database is open");
        }
        Files.move(from, to, StandardCopyOption.ATOMIC_MOVE);
      }
      return;
    }
    // ATOMIC_MOVE fails rather than copying across file stores, so the entry stays in place and is
    // listed as failed.
    Files.move(from, to, StandardCopyOption.ATOMIC_MOVE);
  }

  /**
   * Returns the live path when it exists, otherwise the copy in the newest
   * tidy- archive that holds it as a regular file, otherwise the live path.
   */
  public static Path source(Path base, String relative) throws IOException {
    var active = base.resolve(relative);
    if (Files.exists(active, LinkOption.NOFOLLOW_LINKS)) {
      return active;
    }
    var root = base.resolve(ARCHIVES);
    if (Files.isSymbolicLink(root.getParent()) || !Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
      return active;
    }
    try (var archives = Files.list(root)) {
      // Reverse name order puts the newest stamp first, and only regular files are returned, so an
      // archived directory is passed over.
      for (var archive : archives.filter(candidate -> Files.isDirectory(candidate, LinkOption.NOFOLLOW_LINKS)
          && candidate.getFileName().toString().startsWith("tidy-")).sorted(Comparator.reverseOrder()).toList()) {
        var archived = archive.resolve(relative);
        if (Files.isRegularFile(archived, LinkOption.NOFOLLOW_LINKS)) {
          return archived;
        }
      }
    }
    return active;
  }
}
