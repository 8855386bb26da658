/*
 * Stores UUID-to-name pairings in SQL using two tables. The current-name table is keyed by UUID,
 * with a lowercased name indexed together with last_seen. The history table is keyed by UUID plus
 * lowercased name. migrate must run first: through SchemaMigrator it applies version 1, the
 * current table and its index, and version 2, the history table, its index and a backfill of
 * existing rows, picking statements by dialect. record writes both tables on one connection with
 * dialect-specific upserts, and the read methods rebuild NameCache.Entry values, which re-validate
 * each stored name.
 */
package codes.castled.allium.naming;

import codes.castled.allium.storage.ConnectionSource;
import codes.castled.allium.storage.Migration;
import codes.castled.allium.storage.SchemaMigrator;
import codes.castled.allium.storage.SqlDialect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.function.LongSupplier;

/**
 * Persistent UUID/name directory.
 *
 * <p>The indexed lowercase name column keeps startup population and uncached resolution efficient on
 * larger servers.
 */
public final class PlayerNameRepository {
  /**
   * Passed to SchemaMigrator as the component name under which these migrations are applied.
   */
  public static final String COMPONENT = "player-names";

  public static final String TABLE = "allium_player_names";
  public static final String HISTORY_TABLE = "allium_player_name_history";

  /**
   * Name columns are VARCHAR(16), matching the 16-character cap that NameCache.isValidName
   * enforces before any write.
   */
  private static final String CREATE =
      "CREATE TABLE IF NOT EXISTS "
          + TABLE
          + " (uuid CHAR(36) NOT NULL PRIMARY KEY, name VARCHAR(16) NOT NULL, name_lower VARCHAR(16) NOT NULL, last_seen BIGINT NOT NULL)";

  /**
   * Unlike CREATE, this has no IF NOT EXISTS and is listed only in migration 1. Its (name_lower,
   * last_seen) order serves byName's filter and descending sort.
   */
  private static final String INDEX =
      "CREATE INDEX " + TABLE + "_by_name ON " + TABLE + " (name_lower, last_seen)";

  /**
   * The (uuid, name_lower) key keeps one row per case-insensitive name per player, so a change
   * only in letter case updates the existing row.
   */
  private static final String CREATE_HISTORY =
      "CREATE TABLE IF NOT EXISTS "
          + HISTORY_TABLE
          + " (uuid CHAR(36) NOT NULL, name VARCHAR(16) NOT NULL, name_lower VARCHAR(16) NOT NULL, "
          + "first_seen BIGINT NOT NULL, last_seen BIGINT NOT NULL, PRIMARY KEY (uuid, name_lower))";

  /**
   * Serves nameHistory, which filters on uuid and orders by last_seen.
   */
  private static final String HISTORY_INDEX =
      "CREATE INDEX " + HISTORY_TABLE + "_by_uuid ON " + HISTORY_TABLE + " (uuid, last_seen)";

  /**
   * Each current pairing is copied with first_seen set to its last_seen, because the current table
   * stores no first-seen time. OR IGNORE skips pairs already present in history.
   */
  private static final String BACKFILL_HISTORY_SQLITE =
      "INSERT OR IGNORE INTO "
          + HISTORY_TABLE
          + " (uuid, name, name_lower, first_seen, last_seen) "
          + "SELECT uuid, name, name_lower, last_seen, last_seen FROM "
          + TABLE;

  /**
   * Same backfill for MySQL, where the ignore keyword is INSERT IGNORE.
   */
  private static final String BACKFILL_HISTORY_MYSQL =
      "INSERT IGNORE INTO "
          + HISTORY_TABLE
          + " (uuid, name, name_lower, first_seen, last_seen) "
          + "SELECT uuid, name, name_lower, last_seen, last_seen FROM "
          + TABLE;

  private final ConnectionSource connections;
  private final SqlDialect dialect;
  /**
   * Used only to build the SchemaMigrator; record and the reads take their timestamps from
   * callers.
   */
  private final LongSupplier clock;

  /** One recorded name with when it was first and last seen on the pairing. */
  public record NameHistoryEntry(String name, long firstSeen, long lastSeen) {}

  /**
   * Creates a repository over a supplied connection source.
   *
   * @param connections source of pooled database connections
   */
  public PlayerNameRepository(
      ConnectionSource connections,
      SqlDialect dialect,
      LongSupplier clock) {
    this.connections = connections;
    this.dialect = dialect;
    this.clock = clock;
  }

  /** Applies name-directory schema migrations idempotently, upgrading older installs in place. */
  public int migrate() throws SQLException {
    // Version 1 is identical for both dialects. Version 2 differs only in its backfill statement.
    List<String> v1 = List.of(CREATE, INDEX);
    List<String> v2Sqlite = List.of(CREATE_HISTORY, HISTORY_INDEX, BACKFILL_HISTORY_SQLITE);
    List<String> v2Mysql = List.of(CREATE_HISTORY, HISTORY_INDEX, BACKFILL_HISTORY_MYSQL);
    return new SchemaMigrator(connections, dialect, clock)
        .migrate(
            COMPONENT,
            List.of(
                Migration.of(1, "player name index", v1, v1),
                Migration.of(
                    2, "player name history", v2Sqlite, v2Mysql)));
  }

  /**
   * Inserts or updates one UUID/name pairing and records it in the name history. The update is
   * conditional on a timestamp at least as recent as the stored pairing and the history takes the
   * minimum first-seen, so delayed writers can only move the directory forward.
   */
  public void record(UUID uuid, String name, long seen) throws SQLException {
    // Building the entry runs its null and name checks, throwing before a connection is opened;
    // the object itself is discarded.
    new NameCache.Entry(uuid, name, seen); // reject invalid Java and floodgate-style names early
    // Lowercasing with Locale.ROOT matches the key that NameCache and byName use.
    String lower = name.toLowerCase(Locale.ROOT);
    String insert = "INSERT INTO " + TABLE + " (uuid, name, name_lower, last_seen) VALUES (?, ?, ?, ?)";
    // A write replaces the stored name only when its seen is at least the stored last_seen. For
    // example, with stored 2000 and incoming 1500, SQLite's WHERE skips the update, while MySQL
    // keeps the name and GREATEST keeps 2000. MySQL applies these assignments left to right, so
    // last_seen must stay last for the IF tests to compare against the old value.
    String upsert =
        dialect == SqlDialect.MYSQL
            ? " ON DUPLICATE KEY UPDATE name = IF(VALUES(last_seen) >= last_seen, VALUES(name), name), "
                + "name_lower = IF(VALUES(last_seen) >= last_seen, VALUES(name_lower), name_lower), "
                + "last_seen = GREATEST(last_seen, VALUES(last_seen))"
            : " ON CONFLICT(uuid) DO UPDATE SET name = excluded.name, name_lower = excluded.name_lower,"
                + " last_seen = excluded.last_seen WHERE excluded.last_seen >= "
                + TABLE
                + ".last_seen";
    String histInsert =
        "INSERT INTO " + HISTORY_TABLE + " (uuid, name, name_lower, first_seen, last_seen) VALUES (?, ?, ?, ?, ?)";
    // On conflict, first_seen takes the minimum and last_seen the maximum, and the name's casing
    // follows the newer write. For example, a row spanning 1000 to 3000 that receives seen 500
    // becomes 500 to 3000 with its casing unchanged.
    String histUpsert =
        dialect == SqlDialect.MYSQL
            ? " ON DUPLICATE KEY UPDATE name = IF(VALUES(last_seen) >= last_seen, VALUES(name), name), "
                + "first_seen = LEAST(first_seen, VALUES(first_seen)), "
                + "last_seen = GREATEST(last_seen, VALUES(last_seen))"
            : " ON CONFLICT(uuid, name_lower) DO UPDATE SET name = CASE WHEN excluded.last_seen >= "
                + HISTORY_TABLE
                + ".last_seen THEN excluded.name ELSE "
                + HISTORY_TABLE
                + ".name END, first_seen = MIN("
                + HISTORY_TABLE
                + ".first_seen, excluded.first_seen), last_seen = MAX("
                + HISTORY_TABLE
                + ".last_seen, excluded.last_seen)";
    // The history insert runs only after the current-name upsert returned without throwing; the
    // two are separate statements.
    try (Connection c = connections.connection()) {
      try (PreparedStatement s = c.prepareStatement(insert + upsert)) {
        s.setString(1, uuid.toString());
        s.setString(2, name);
        s.setString(3, lower);
        s.setLong(4, seen);
        s.executeUpdate();
      }
      try (PreparedStatement h = c.prepareStatement(histInsert + histUpsert)) {
        h.setString(1, uuid.toString());
        h.setString(2, name);
        h.setString(3, lower);
        // Both bounds start at seen; on conflict the upsert widens the stored range instead.
        h.setLong(4, seen);
        h.setLong(5, seen);
        h.executeUpdate();
      }
    }
  }

  /**
   * Resolves one exact case-insensitive name from the persistent directory. If older data contains
   * more than one owner, the most recent observation intentionally wins.
   */
  public Optional<NameCache.Entry> byName(String name) throws SQLException {
    // Only uuid is unique, so several rows can share name_lower; ordering by last_seen DESC with
    // LIMIT 1 returns the newest holder.
    try (Connection c = connections.connection();
        PreparedStatement s =
            c.prepareStatement(
                "SELECT uuid, name, last_seen FROM "
                    + TABLE
                    + " WHERE name_lower = ? ORDER BY last_seen DESC LIMIT 1")) {
      s.setString(1, name.toLowerCase(Locale.ROOT));
      try (ResultSet r = s.executeQuery()) {
        // If a stored name fails isValidName, the Entry constructor throws
        // IllegalArgumentException instead of returning empty.
        return r.next()
            ? Optional.of(
                new NameCache.Entry(UUID.fromString(r.getString(1)), r.getString(2), r.getLong(3)))
            : Optional.empty();
      }
    }
  }

  /** Resolves one immutable UUID identity from the persistent directory. */
  public Optional<NameCache.Entry> byUuid(UUID uuid) throws SQLException {
    try (Connection c = connections.connection();
        PreparedStatement s =
            c.prepareStatement("SELECT uuid, name, last_seen FROM " + TABLE + " WHERE uuid = ?")) {
      // UUIDs are stored in their 36-character string form, matching the CHAR(36) column.
      s.setString(1, uuid.toString());
      try (ResultSet r = s.executeQuery()) {
        return r.next()
            ? Optional.of(
                new NameCache.Entry(UUID.fromString(r.getString(1)), r.getString(2), r.getLong(3)))
            : Optional.empty();
      }
    }
  }

  /** Returns every name a UUID has ever been recorded under, newest first. */
  public List<NameHistoryEntry> nameHistory(UUID uuid) throws SQLException {
    // Ties on last_seen are ordered by name, so the result order is stable.
    try (Connection c = connections.connection();
        PreparedStatement s =
            c.prepareStatement(
                "SELECT name, first_seen, last_seen FROM "
                    + HISTORY_TABLE
                    + " WHERE uuid = ? ORDER BY last_seen DESC, name ASC")) {
      s.setString(1, uuid.toString());
      try (ResultSet r = s.executeQuery()) {
        List<NameHistoryEntry> out = new ArrayList<>();
        while (r.next()) {
          out.add(new NameHistoryEntry(r.getString(1), r.getLong(2), r.getLong(3)));
        }
        // Returns an unmodifiable copy, which is empty when the UUID has no history rows.
        return List.copyOf(out);
      }
    }
  }

  /** Returns the most recently seen records, oldest first, for cache warm-up. */
  public List<NameCache.Entry> recent(int limit) throws SQLException {
    // The descending sort with LIMIT keeps the newest limit rows.
    try (Connection c = connections.connection();
        PreparedStatement s =
            c.prepareStatement(
                "SELECT uuid, name, last_seen FROM "
                    + TABLE
                    + " ORDER BY last_seen DESC LIMIT ?")) {
      s.setInt(1, limit);
      try (ResultSet r = s.executeQuery()) {
        List<NameCache.Entry> out = new ArrayList<>();
        while (r.next()) {
          out.add(
              new NameCache.Entry(UUID.fromString(r.getString(1)), r.getString(2), r.getLong(3)));
        }
        // Reversing yields oldest first, so inserting the entries in order leaves the newest as
        // the most recent. For example, rows with last_seen 900, 800 and 700 come back as 700,
        // 800, 900.
        Collections.reverse(out);
        return out;
      }
    }
  }
}
