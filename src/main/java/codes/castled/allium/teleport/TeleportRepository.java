/*
 * Persists saved teleport locations and per-command cooldown deadlines in two tables, keyed by
 * owner plus slot and by owner plus command. Schema version 1 is applied through SchemaMigrator.
 * Every location and cooldown write is an upsert whose conflict clause depends on the SQL dialect.
 * Most public methods take a connection from the ConnectionSource for a single call and close it;
 * importLocation instead runs on a connection the caller owns. saveHistory groups the "back"
 * location and its cooldowns into one transaction, so they are stored together or not at all.
 */
package codes.castled.allium.teleport;

import codes.castled.allium.storage.ConnectionSource;
import codes.castled.allium.storage.Migration;
import codes.castled.allium.storage.SchemaMigrator;
import codes.castled.allium.storage.SqlDialect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;

public final class TeleportRepository {
    public static final String COMPONENT = "teleports";
    public static final String LOCATIONS_TABLE = "allium_teleport_locations";
    public static final String COOLDOWNS_TABLE = "allium_teleport_cooldowns";
    /**
     * Cooldown command names are one or more lowercase ASCII letters: "tpa" passes, while "Tpa",
     * "tp2" and "" fail.
     */
    private static final Pattern COMMAND = Pattern.compile("[a-z]+");
    private static final String CREATE_LOCATIONS = "CREATE TABLE IF NOT EXISTS " + LOCATIONS_TABLE + " (owner CHAR(36) NOT NULL, slot VARCHAR(64) NOT NULL, world_id CHAR(36) NOT NULL, world_name VARCHAR(255) NOT NULL, x DOUBLE NOT NULL, y DOUBLE NOT NULL, z DOUBLE NOT NULL, yaw FLOAT NOT NULL, pitch FLOAT NOT NULL, PRIMARY KEY (owner, slot))";
    private static final String CREATE_COOLDOWNS = "CREATE TABLE IF NOT EXISTS " + COOLDOWNS_TABLE + " (owner CHAR(36) NOT NULL, command VARCHAR(64) NOT NULL, until_at BIGINT NOT NULL, PRIMARY KEY (owner, command))";
    /**
     * One migration with two statement lists. The second only appends MySQL's InnoDB engine clause
     * to the same statements, and both use IF NOT EXISTS, so running them against existing tables
     * changes nothing.
     */
    public static final List<Migration> MIGRATIONS = List.of(Migration.of(1, "teleport locations and cooldowns",
            List.of(CREATE_LOCATIONS, CREATE_COOLDOWNS),
            List.of(CREATE_LOCATIONS + " ENGINE=InnoDB", CREATE_COOLDOWNS + " ENGINE=InnoDB")));
    private final ConnectionSource connections;
    private final SqlDialect dialect;
    private final LongSupplier clock;

    public TeleportRepository(ConnectionSource connections, SqlDialect dialect, LongSupplier clock) {
        this.connections = Objects.requireNonNull(connections, "connections");
        this.dialect = Objects.requireNonNull(dialect, "dialect");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    public int migrate() throws SQLException {
        return new SchemaMigrator(connections, dialect, clock).migrate(COMPONENT, MIGRATIONS);
    }

    public Optional<SavedLocation> load(UUID owner, String slot) throws SQLException {
        Objects.requireNonNull(owner, "owner");
        validateSlot(slot);
        try (Connection connection = connections.connection();
             PreparedStatement select = connection.prepareStatement("SELECT world_id, world_name, x, y, z, yaw, pitch FROM " + LOCATIONS_TABLE + " WHERE owner = ? AND slot = ?")) {
            select.setString(1, owner.toString());
            select.setString(2, slot);
            try (ResultSet row = select.executeQuery()) {
                // The (owner, slot) primary key allows at most one row, so a single next() is
                // enough; empty means nothing is saved under that slot.
                return row.next() ? Optional.of(new SavedLocation(UUID.fromString(row.getString(1)),
                        row.getString(2), row.getDouble(3), row.getDouble(4), row.getDouble(5),
                        row.getFloat(6), row.getFloat(7))) : Optional.empty();
            }
        }
    }

    public Map<String, SavedLocation> loadGroupSpawns() throws SQLException {
        Map<String, SavedLocation> groups = new LinkedHashMap<>();
        try (Connection connection = connections.connection();
             PreparedStatement select = connection.prepareStatement("SELECT slot, world_id, world_name, x, y, z, yaw, pitch FROM " + LOCATIONS_TABLE + " WHERE owner = ? AND slot LIKE 'spawn:%'")) {
            select.setString(1, new UUID(0L, 0L).toString());
            try (ResultSet rows = select.executeQuery()) {
                while (rows.next()) {
                    // Strips the prefix for the map key, so slot "spawn:builders" becomes
                    // "builders".
                    groups.put(rows.getString(1).substring("spawn:".length()),
                            new SavedLocation(UUID.fromString(rows.getString(2)), rows.getString(3),
                                    rows.getDouble(4), rows.getDouble(5), rows.getDouble(6),
                                    rows.getFloat(7), rows.getFloat(8)));
                }
            }
        }
        return Map.copyOf(groups);
    }

    public void save(UUID owner, String slot, SavedLocation location) throws SQLException {
        Objects.requireNonNull(owner, "owner");
        validateSlot(slot);
        Objects.requireNonNull(location, "location");
        try (Connection connection = connections.connection()) {
            save(connection, owner, slot, location);
        }
    }

    public Map<String, Long> loadCooldowns(UUID owner) throws SQLException {
        Objects.requireNonNull(owner, "owner");
        Map<String, Long> cooldowns = new LinkedHashMap<>();
        try (Connection connection = connections.connection();
             PreparedStatement select = connection.prepareStatement("SELECT command, until_at FROM " + COOLDOWNS_TABLE + " WHERE owner = ? ORDER BY command")) {
            select.setString(1, owner.toString());
            try (ResultSet rows = select.executeQuery()) {
                while (rows.next()) cooldowns.put(rows.getString(1), rows.getLong(2));
            }
        }
        // Returns an immutable copy; an owner with no cooldowns gets an empty map.
        return Map.copyOf(cooldowns);
    }

    public void saveCooldown(UUID owner, String command, long until) throws SQLException {
        // Validation runs before a connection is taken, so a bad command or a negative deadline
        // never reaches the database.
        validateCooldown(owner, command, until);
        try (Connection connection = connections.connection()) {
            saveCooldown(connection, owner, command, until);
        }
    }

    /**
     * Records a finished teleport: stores the origin as the owner's "back" slot and sets one
     * cooldown, both in a single transaction through saveHistory.
     */
    public void saveSuccess(UUID owner, SavedLocation origin, String command, long until) throws SQLException {
        validateCooldown(owner, command, until);
        saveHistory(owner, origin, Map.of(command, until));
    }

    public void saveHistory(UUID owner, SavedLocation origin, Map<String, Long> cooldowns) throws SQLException {
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(origin, "origin");
        // Map.copyOf throws NullPointerException on a null map, key or value. Every entry is
        // validated before the connection opens, so bad input writes nothing.
        Map<String, Long> snapshot = Map.copyOf(cooldowns);
        snapshot.forEach((command, until) -> validateCooldown(owner, command, until));
        try (Connection connection = connections.connection()) {
            // Remembered so the connection's auto-commit mode can be put back after the
            // transaction.
            boolean autoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
            boolean transactionFinished = false;
            Throwable pendingFailure = null;
            try {
                save(connection, owner, "back", origin);
                for (Map.Entry<String, Long> cooldown : snapshot.entrySet()) {
                    saveCooldown(connection, owner, cooldown.getKey(), cooldown.getValue());
                }
                // Commits only after the location and every cooldown are written; an empty
                // cooldown map still commits the "back" slot on its own.
                connection.commit();
                transactionFinished = true;
            } catch (SQLException | RuntimeException | Error failure) {
                pendingFailure = failure;
                try {
                    // On any failure the partial writes are rolled back. A rollback error is
                    // attached as suppressed, and the original failure is rethrown.
                    connection.rollback();
                    transactionFinished = true;
                } catch (SQLException rollbackFailure) {
                    failure.addSuppressed(rollbackFailure);
                }
                throw failure;
            } finally {
                // Auto-commit is restored only after a commit or a successful rollback. Under
                // JDBC, switching it on mid-transaction commits the pending writes, so after a
                // failed rollback the mode is left alone.
                if (transactionFinished) {
                    try {
                        connection.setAutoCommit(autoCommit);
                    } catch (SQLException restoreFailure) {
                        // With no earlier failure a restore error is thrown, even after a
                        // successful commit; otherwise it is attached to the original failure.
                        if (pendingFailure == null) throw restoreFailure;
                        pendingFailure.addSuppressed(restoreFailure);
                    }
                }
            }
        }
    }

    public enum ImportResult { CREATED, PRESENT, NEWER }

    /**
     * Runs on the caller's connection and never closes it, leaving transactions and lifetime to
     * the caller. An existing row is never overwritten: PRESENT means it equals the given
     * location, and NEWER means it differs and is kept as is. Only a missing row is written,
     * reported as CREATED.
     */
    public ImportResult importLocation(java.sql.Connection connection, UUID owner, String slot,
                                       SavedLocation location) throws SQLException {
        Objects.requireNonNull(owner, "owner");
        validateSlot(slot);
        Objects.requireNonNull(location, "location");
        try (PreparedStatement select = connection.prepareStatement("SELECT world_id, world_name, x, y, z, yaw, pitch FROM " + LOCATIONS_TABLE + " WHERE owner = ? AND slot = ?")) {
            select.setString(1, owner.toString());
            select.setString(2, slot);
            try (ResultSet row = select.executeQuery()) {
                if (row.next()) {
                    SavedLocation current = new SavedLocation(UUID.fromString(row.getString(1)),
                            row.getString(2), row.getDouble(3), row.getDouble(4), row.getDouble(5),
                            row.getFloat(6), row.getFloat(7));
                    return current.equals(location) ? ImportResult.PRESENT : ImportResult.NEWER;
                }
            }
        }
        save(connection, owner, slot, location);
        return ImportResult.CREATED;
    }

    /**
     * Gathers every owner's location stored under one slot, keyed by owner. Unlike the other
     * loaders, it returns a mutable map.
     */
    public Map<UUID, SavedLocation> slot(String slot) throws SQLException {
        validateSlot(slot);
        Map<UUID, SavedLocation> out = new LinkedHashMap<>();
        try (java.sql.Connection connection = connections.connection();
             PreparedStatement select = connection.prepareStatement("SELECT owner, world_id, world_name, x, y, z, yaw, pitch FROM " + LOCATIONS_TABLE + " WHERE slot = ?")) {
            select.setString(1, slot);
            try (ResultSet row = select.executeQuery()) {
                while (row.next()) out.put(UUID.fromString(row.getString(1)), new SavedLocation(UUID.fromString(row.getString(2)),
                        row.getString(3), row.getDouble(4), row.getDouble(5), row.getDouble(6), row.getFloat(7), row.getFloat(8)));
            }
        }
        return out;
    }

    /**
     * Upserts a location: a new (owner, slot) is inserted, and an existing one has all its
     * location columns replaced. MySQL gets ON DUPLICATE KEY UPDATE; every other dialect gets ON
     * CONFLICT ... DO UPDATE.
     */
    private void save(Connection connection, UUID owner, String slot, SavedLocation location) throws SQLException {
        String update = dialect == SqlDialect.MYSQL
                ? " ON DUPLICATE KEY UPDATE world_id = VALUES(world_id), world_name = VALUES(world_name), x = VALUES(x), y = VALUES(y), z = VALUES(z), yaw = VALUES(yaw), pitch = VALUES(pitch)"
                : " ON CONFLICT(owner, slot) DO UPDATE SET world_id = excluded.world_id, world_name = excluded.world_name, x = excluded.x, y = excluded.y, z = excluded.z, yaw = excluded.yaw, pitch = excluded.pitch";
        try (PreparedStatement write = connection.prepareStatement("INSERT INTO " + LOCATIONS_TABLE + " (owner, slot, world_id, world_name, x, y, z, yaw, pitch) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)" + update)) {
            write.setString(1, owner.toString());
            write.setString(2, slot);
            write.setString(3, location.worldId().toString());
            write.setString(4, location.worldName());
            write.setDouble(5, location.x());
            write.setDouble(6, location.y());
            write.setDouble(7, location.z());
            write.setFloat(8, location.yaw());
            write.setFloat(9, location.pitch());
            write.executeUpdate();
        }
    }

    /**
     * Uses the same upsert pattern for cooldowns, replacing only until_at for an existing (owner,
     * command).
     */
    private void saveCooldown(Connection connection, UUID owner, String command, long until) throws SQLException {
        String update = dialect == SqlDialect.MYSQL
                ? " ON DUPLICATE KEY UPDATE until_at = VALUES(until_at)"
                : " ON CONFLICT(owner, command) DO UPDATE SET until_at = excluded.until_at";
        try (PreparedStatement write = connection.prepareStatement("INSERT INTO " + COOLDOWNS_TABLE + " (owner, command, until_at) VALUES (?, ?, ?)" + update)) {
            write.setString(1, owner.toString());
            write.setString(2, command);
            write.setLong(3, until);
            write.executeUpdate();
        }
    }

    private static void validateSlot(String slot) {
        Objects.requireNonNull(slot, "slot");
        // isBlank rejects empty and whitespace-only slots; the 64-character limit matches the slot
        // column's VARCHAR(64).
        if (slot.isBlank() || slot.length() > 64) {
            throw new IllegalArgumentException("slot must contain 1 to 64 characters");
        }
    }

    private static void validateCooldown(UUID owner, String command, long until) {
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(command, "command");
        if (!COMMAND.matcher(command).matches()) throw new IllegalArgumentException("command must match [a-z]+");
        // Zero is accepted as a deadline; only negative values are refused.
        if (until < 0L) throw new IllegalArgumentException("cooldown deadline must be nonnegative");
    }
}
