/*
 * Keeps one row per player, keyed by the UUID string, with a lower-cased copy of the name indexed
 * alongside last_seen for name lookups. migrate creates the table and index through
 * SchemaMigrator, and the record and find queries rely on them. recordJoin and recordLastSeen
 * build an upsert whose conflict clause depends on the dialect: MySQL gets ON DUPLICATE KEY UPDATE
 * and every other dialect gets ON CONFLICT(uuid). The find methods read rows back through mapRow,
 * and every call opens and closes its own connection.
 */
package codes.castled.allium.info;

import codes.castled.allium.storage.ConnectionSource;
import codes.castled.allium.storage.Migration;
import codes.castled.allium.storage.SchemaMigrator;
import codes.castled.allium.storage.SqlDialect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.LongSupplier;

/**
 * Storage for first-join and last-seen session data.
 *
 * <p>Each player is one row, keyed by UUID.</p>
 */
public final class PlayerInfoRepository {

  public static final String COMPONENT = "player-info";
  public static final String TABLE = "allium_player_info";

  /**
   * CHAR(36) fits UUID.toString, and the 16-character name columns match the truncation in
   * validateName.
   */
  private static final String CREATE_TABLE =
      "CREATE TABLE IF NOT EXISTS " + TABLE + " ("
          + "uuid CHAR(36) NOT NULL PRIMARY KEY, "
          + "last_name VARCHAR(16) NOT NULL, "
          + "name_lower VARCHAR(16) NOT NULL, "
          + "first_join BIGINT NOT NULL, "
          + "last_join BIGINT NOT NULL, "
          + "last_seen BIGINT NOT NULL)";

  /** Backs the lookups by name. */
  private static final String CREATE_INDEX =
      "CREATE INDEX " + TABLE + "_by_name ON " + TABLE + " (name_lower, last_seen)";

  private final ConnectionSource connections;
  private final SqlDialect dialect;
  private final LongSupplier clock;

  public PlayerInfoRepository(ConnectionSource connections, SqlDialect dialect, LongSupplier clock) {
    this.connections = Objects.requireNonNull(connections, "connections");
    this.dialect = Objects.requireNonNull(dialect, "dialect");
    this.clock = Objects.requireNonNull(clock, "clock");
  }

  /** Runs this component's schema migrations. */
  public int migrate() throws SQLException {
    // The same statement list is passed as both lists to Migration.of and registered as version 1
    // of this component; the result is whatever the migrator returns.
    List<String> up = List.of(CREATE_TABLE, CREATE_INDEX);
    return new SchemaMigrator(connections, dialect, clock).migrate(COMPONENT,
        List.of(Migration.of(1, "player first-join and last-seen info", up, up)));
  }

  /**
   * Upserts a join, preserving the original first join and only advancing
   * {@code last_seen}, which an existing row keeps while the player is vanished.
   */
  public void recordJoin(UUID uuid, String name, long now, boolean vanished) throws SQLException {
    Objects.requireNonNull(uuid, "uuid");
    String displayName = validateName(name);
    // Locale.ROOT keeps lower-casing independent of the server's default locale and matches the
    // key findByName builds.
    String lowerName = displayName.toLowerCase(Locale.ROOT);

    String insert = "INSERT INTO " + TABLE
        + " (uuid, last_name, name_lower, first_join, last_join, last_seen)"
        + " VALUES (?, ?, ?, ?, ?, ?)";

    String upsert;
    if (dialect == SqlDialect.MYSQL) {
      // Example: a stored row with first_join 100, last_join 500 and last_seen 500, joined at now
      // 900, ends as 100, 900, 900; with vanished set, last_seen stays 500. An older now of 50
      // lowers first_join to 50 and leaves last_join at 500.
      upsert = " ON DUPLICATE KEY UPDATE last_name = VALUES(last_name), "
          + "name_lower = VALUES(name_lower), "
          + "first_join = LEAST(first_join, VALUES(first_join)), "
          + "last_join = GREATEST(last_join, VALUES(last_join))"
          + (vanished ? "" : ", last_seen = GREATEST(last_seen, VALUES(last_seen))");
    } else {
      upsert = " ON CONFLICT(uuid) DO UPDATE SET last_name = excluded.last_name, "
          + "name_lower = excluded.name_lower, "
          + "first_join = MIN(" + TABLE + ".first_join, excluded.first_join), "
          + "last_join = MAX(" + TABLE + ".last_join, excluded.last_join)"
          + (vanished ? "" : ", last_seen = MAX(" + TABLE + ".last_seen, excluded.last_seen)");
    }

    try (Connection conn = connections.connection();
        PreparedStatement statement = conn.prepareStatement(insert + upsert)) {
      statement.setString(1, uuid.toString());
      statement.setString(2, displayName);
      statement.setString(3, lowerName);
      // A new row gets now for all three timestamps; on conflict only the update clause decides
      // which of them change.
      statement.setLong(4, now);
      statement.setLong(5, now);
      statement.setLong(6, now);
      statement.executeUpdate();
    }
  }

  /** Advances {@code last_seen} for a quit, seeding the player's row if missing. */
  public void recordLastSeen(UUID uuid, String name, long now) throws SQLException {
    Objects.requireNonNull(uuid, "uuid");
    String displayName = validateName(name);
    String lowerName = displayName.toLowerCase(Locale.ROOT);

    String insert = "INSERT INTO " + TABLE
        + " (uuid, last_name, name_lower, first_join, last_join, last_seen)"
        + " VALUES (?, ?, ?, ?, ?, ?)";

    String upsert;
    if (dialect == SqlDialect.MYSQL) {
      // Only the names and last_seen change on conflict, so a quit never touches first_join or
      // last_join; a row missing at quit is seeded with now for all three.
      upsert = " ON DUPLICATE KEY UPDATE last_name = VALUES(last_name), "
          + "name_lower = VALUES(name_lower), "
          + "last_seen = GREATEST(last_seen, VALUES(last_seen))";
    } else {
      upsert = " ON CONFLICT(uuid) DO UPDATE SET last_name = excluded.last_name, "
          + "name_lower = excluded.name_lower, "
          + "last_seen = MAX(" + TABLE + ".last_seen, excluded.last_seen)";
    }

    try (Connection conn = connections.connection();
        PreparedStatement statement = conn.prepareStatement(insert + upsert)) {
      statement.setString(1, uuid.toString());
      statement.setString(2, displayName);
      statement.setString(3, lowerName);
      statement.setLong(4, now);
      statement.setLong(5, now);
      statement.setLong(6, now);
      statement.executeUpdate();
    }
  }

  public Optional<PlayerInfoRecord> findByUuid(UUID uuid) throws SQLException {
    Objects.requireNonNull(uuid, "uuid");
    try (Connection conn = connections.connection();
        PreparedStatement statement = conn.prepareStatement(
            "SELECT uuid, last_name, first_join, last_join, last_seen FROM " + TABLE + " WHERE uuid = ?")) {
      statement.setString(1, uuid.toString());
      try (ResultSet rows = statement.executeQuery()) {
        return rows.next() ? Optional.of(mapRow(rows)) : Optional.empty();
      }
    }
  }

  /** The most recently seen record with this (case-insensitive) name, if any. */
  public Optional<PlayerInfoRecord> findByName(String name) throws SQLException {
    // Unlike the record methods, a null or blank name yields empty instead of throwing, and no
    // connection is opened.
    if (name == null || name.isBlank()) {
      return Optional.empty();
    }
    try (Connection conn = connections.connection();
        PreparedStatement statement = conn.prepareStatement(
            "SELECT uuid, last_name, first_join, last_join, last_seen FROM " + TABLE
                + " WHERE name_lower = ?"
                + " ORDER BY last_seen DESC LIMIT 1")) {
      // The input is trimmed and lowered the way stored names are, but not cut to 16 characters,
      // so a longer query matches nothing; several UUIDs may share a name, and ORDER BY last_seen
      // DESC LIMIT 1 keeps the latest seen.
      statement.setString(1, name.trim().toLowerCase(Locale.ROOT));
      try (ResultSet rows = statement.executeQuery()) {
        return rows.next() ? Optional.of(mapRow(rows)) : Optional.empty();
      }
    }
  }

  /**
   * Reads columns by position, so both SELECT lists must keep the order uuid, last_name,
   * first_join, last_join, last_seen; a malformed stored UUID or a blank name throws here.
   */
  private static PlayerInfoRecord mapRow(ResultSet rows) throws SQLException {
    return new PlayerInfoRecord(
        UUID.fromString(rows.getString(1)), rows.getString(2),
        rows.getLong(3), rows.getLong(4), rows.getLong(5));
  }

  private static String validateName(String name) {
    if (name == null || name.isBlank()) {
      throw new IllegalArgumentException("player name must not be blank");
    }
    String trimmed = name.trim();
    // For example "  Steve " becomes "Steve", and a 20-character name keeps its first 16
    // characters.
    return trimmed.length() > 16 ? trimmed.substring(0, 16) : trimmed;
  }
}
