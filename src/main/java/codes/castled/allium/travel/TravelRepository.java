/*
 * Stores per-owner homes and global warps as named locations in SQL, on SQLite or MySQL. Reads run
 * on a single pooled connection. Each write runs in a retried transaction that first claims a lock
 * row for the owner or the warp name, rereads the target row, compares revisions, and then takes
 * the new row revision by bumping that lock row's counter. Because lock rows are never deleted,
 * revisions under one owner or warp name keep rising across delete and re-create, so an old
 * expected revision can never match a later row. Import methods reuse the same steps on a
 * connection the caller owns.
 */
package codes.castled.allium.travel;

import codes.castled.allium.storage.ConnectionSource;
import codes.castled.allium.storage.Migration;
import codes.castled.allium.storage.SchemaMigrator;
import codes.castled.allium.storage.SqlDialect;
import codes.castled.allium.teleport.SavedLocation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.LongSupplier;

/** Persists named locations using create-only inserts and compare-and-swap overwrites. */
public final class TravelRepository {
    /**
     * Component key handed to SchemaMigrator, which applies this class's schema versions under it.
     */
    public static final String COMPONENT = "travel";

    /**
     * Home rows, keyed by (owner, name).
     */
    private static final String HOMES = "allium_travel_homes";
    /**
     * One row per owner that any home write has touched, holding that owner's revision counter;
     * home writes lock it to serialize work on the owner.
     */
    private static final String OWNERS = "allium_travel_home_owners";
    /**
     * Warp rows, keyed by name alone.
     */
    private static final String WARPS = "allium_travel_warps";

    /**
     * Per-warp-name lock and revision counter, serving warps as the owners table serves homes.
     */
    private static final String WARP_NAMES = "allium_travel_warp_names";
    private static final String LIMITS = "allium_travel_home_limits";
    /**
     * Column order must match bindLocation's binding order, since insert pairs these columns with
     * positional placeholders.
     */
    private static final String LOCATION_COLUMNS =
            "world_id, world_name, x, y, z, yaw, pitch";

    private final ConnectionSource connections;
    private final SqlDialect dialect;
    /**
     * Supplies the updated_at value for limit overrides and is also passed to the migrator.
     */
    private final java.util.function.LongSupplier clock;

    /**
     * EXISTS means the target name is taken, LIMIT comes only from createHome, STALE means the
     * stored revision differed from the caller's, and MISSING means no row has that name.
     */
    public enum MutationResult { CREATED, EXISTS, LIMIT, UPDATED, DELETED, STALE, MISSING }

    public TravelRepository(
            ConnectionSource connections,
            SqlDialect dialect,
            LongSupplier clock
    ) {
        this.connections = Objects.requireNonNull(connections, "connections");
        this.dialect = Objects.requireNonNull(dialect, "dialect");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /**
     * Registers two schema versions, each with separate SQLite and MySQL statement lists, and
     * returns whatever SchemaMigrator.migrate reports.
     */
    public int migrate() throws SQLException {
        return new SchemaMigrator(connections, dialect, clock).migrate(COMPONENT, List.of(
                Migration.of(
                        1,
                        "homes, warps and durable revision locks",
                        schema(SqlDialect.SQLITE),
                        schema(SqlDialect.MYSQL)
                ),
                Migration.of(
                        2,
                        "staff home limit overrides",
                        limitsSchema(SqlDialect.SQLITE),
                        limitsSchema(SqlDialect.MYSQL)
                )
        ));
    }

    /**
     * Autocommit read with no retry; only this owner's homes match.
     */
    public Map<String, SavedLocation> homes(UUID owner) throws SQLException {
        Objects.requireNonNull(owner, "owner");
        return plain(c -> locations(c,
                "SELECT * FROM " + HOMES + " WHERE owner = ? ORDER BY name",
                owner.toString()));
    }

    public Map<String, SavedLocation> warps() throws SQLException {
        return plain(c -> locations(c,
                "SELECT * FROM " + WARPS + " ORDER BY name"));
    }

    /** Reads the raw warp map, including row revisions. */
    public Map<String, StoredDestination> warpEntries() throws SQLException {
        // Unlike warps(), each entry keeps the revision a caller must pass back to overwriteWarp
        // or deleteWarp; the copy returned is unmodifiable.
        return plain(c -> {
            Map<String, StoredDestination> entries = new LinkedHashMap<>();
            try (var statement = c.prepareStatement(
                    "SELECT * FROM " + WARPS + " ORDER BY name");
                    var rows = statement.executeQuery()) {
                while (rows.next()) {
                    StoredDestination row = new StoredDestination(
                            rows.getString("name"), location(rows), rows.getLong("revision"));
                    entries.put(row.name(), row);
                }
            }
            return Map.copyOf(entries);
        });
    }

    public Optional<StoredDestination> home(UUID owner, String name) throws SQLException {
        Objects.requireNonNull(owner, "owner");
        // The name is normalized before lookup, so callers may pass any form TravelNames.normalize
        // accepts.
        String key = TravelNames.normalize(name);
        return plain(c -> find(c, HOMES, owner, key));
    }

    public Optional<StoredDestination> warp(String name) throws SQLException {
        String key = TravelNames.normalize(name);
        // A null owner drops the owner clause from the lookup, so only the warp name is matched.
        return plain(c -> find(c, WARPS, null, key));
    }

    public MutationResult createHome(
            UUID owner, String name, SavedLocation location, int limit
    ) throws SQLException {
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(location, "location");
        String key = TravelNames.normalize(name);
        int maximum = HomePolicy.bounded(limit);
        // Order matters: lock, then the duplicate check, then the count check. An existing name
        // reports EXISTS even when the owner is at the limit; with a maximum of 3 and 3 homes, a
        // new name gives LIMIT. Early returns still commit, so the lock row may persist at
        // revision 0.
        return transaction(c -> {
            long revision = lock(c, OWNERS, "owner", owner.toString());
            if (find(c, HOMES, owner, key).isPresent()) return MutationResult.EXISTS;
            if (countHomes(c, owner) >= maximum) return MutationResult.LIMIT;
            // The new home's revision is the owner counter plus one, e.g. counter 4 gives revision
            // 5 for this row.
            long next = nextRevision(c, OWNERS, "owner", owner.toString(), revision);
            insert(c, HOMES, owner, key, location, next);
            return MutationResult.CREATED;
        });
    }

    public MutationResult overwriteHome(
            UUID owner, String name, long expectedRevision, SavedLocation location
    ) throws SQLException {
        Objects.requireNonNull(owner, "owner");
        // Passing a location makes mutate update the row; deleteHome passes null to delete
        // instead.
        return mutate(HOMES, OWNERS, "owner", owner.toString(), owner, name,
                expectedRevision, Objects.requireNonNull(location, "location"));
    }

    public MutationResult deleteHome(UUID owner, String name, long expectedRevision)
            throws SQLException {
        Objects.requireNonNull(owner, "owner");
        return mutate(HOMES, OWNERS, "owner", owner.toString(), owner, name,
                expectedRevision, null);
    }

    /** Renames one exact revision while preserving its coordinates and rejecting a present target. */
    public MutationResult renameHome(
            UUID owner, String oldName, String newName, long expectedRevision
    ) throws SQLException {
        Objects.requireNonNull(owner, "owner");
        // Both names are normalized first, so two spellings that normalize alike count as the same
        // name.
        String oldKey = TravelNames.normalize(oldName); String newKey = TravelNames.normalize(newName);
        if (expectedRevision < 1L) throw new IllegalArgumentException("expectedRevision must be positive");
        // Renaming to the same key reports EXISTS without opening a connection, before any
        // revision or presence check.
        if (oldKey.equals(newKey)) return MutationResult.EXISTS;
        return transaction(c -> {
            long revision = lock(c, OWNERS, "owner", owner.toString());
            Optional<StoredDestination> current = find(c, HOMES, owner, oldKey);
            // MISSING is checked before STALE, so an absent home never reports STALE here.
            if (current.isEmpty()) return MutationResult.MISSING; if (current.get().revision() != expectedRevision) return MutationResult.STALE;
            if (find(c, HOMES, owner, newKey).isPresent()) return MutationResult.EXISTS;
            long next = nextRevision(c, OWNERS, "owner", owner.toString(), revision);
            // Only the name and revision change, so the coordinates carry over; the revision guard
            // in the WHERE clause turns a zero-row update into STALE.
            try (var statement = c.prepareStatement("UPDATE " + HOMES + " SET name = ?, revision = ? WHERE owner = ? AND name = ? AND revision = ?")) {
                statement.setString(1, newKey); statement.setLong(2, next); statement.setString(3, owner.toString()); statement.setString(4, oldKey); statement.setLong(5, expectedRevision);
                return statement.executeUpdate() == 1 ? MutationResult.UPDATED : MutationResult.STALE;
            }
        });
    }

    /** Returns the stored per-owner home-count override, if any. */
    public OptionalInt homeLimitOverride(UUID owner) throws SQLException {
        Objects.requireNonNull(owner, "owner");
        return plain(c -> {
            try (var s = c.prepareStatement(
                    "SELECT max_homes FROM " + LIMITS + " WHERE owner = ?")) {
                s.setString(1, owner.toString());
                try (var r = s.executeQuery()) {
                    // The owner is the primary key, so there is at most one row.
                    return r.next() ? OptionalInt.of(r.getInt(1)) : OptionalInt.empty();
                }
            }
        });
    }

    /** Stores or clears (a negative limit) a permanent per-owner home-count override. */
    public void setHomeLimitOverride(UUID owner, int maxHomes) throws SQLException {
        Objects.requireNonNull(owner, "owner");
        // Values above 1000 fail before a connection is opened; 0 through 1000 are stored, and any
        // negative value deletes the override.
        if (maxHomes > 1000) {
            throw new IllegalArgumentException("maxHomes exceeds hard cap 1000");
        }
        transaction(c -> {
            if (maxHomes < 0) {
                try (var s = c.prepareStatement(
                        "DELETE FROM " + LIMITS + " WHERE owner = ?")) {
                    s.setString(1, owner.toString());
                    s.executeUpdate();
                }
                return null;
            }
            // Both forms upsert on the owner primary key: MySQL updates the existing row, while
            // SQLite replaces it.
            String sql = dialect == SqlDialect.MYSQL
                    ? "INSERT INTO " + LIMITS + " (owner, max_homes, updated_at) VALUES (?, ?, ?)"
                        + " ON DUPLICATE KEY UPDATE max_homes = VALUES(max_homes),"
                        + " updated_at = VALUES(updated_at)"
                    : "INSERT OR REPLACE INTO " + LIMITS
                        + " (owner, max_homes, updated_at) VALUES (?, ?, ?)";
            try (var s = c.prepareStatement(sql)) {
                s.setString(1, owner.toString());
                s.setInt(2, maxHomes);
                s.setLong(3, clock.getAsLong());
                s.executeUpdate();
            }
            return null;
        });
    }

    /** Number of homes currently stored for {@code owner}. */
    public int homeCount(UUID owner) throws SQLException {
        Objects.requireNonNull(owner, "owner");
        // COUNT(*) arrives as a long and is narrowed to int here.
        return plain(c -> (int) countHomes(c, owner));
    }

    public MutationResult createWarp(String name, SavedLocation location) throws SQLException {
        Objects.requireNonNull(location, "location");
        String key = TravelNames.normalize(name);
        // Same lock-check-bump order as createHome, but warps have no count limit.
        return transaction(c -> {
            long revision = lock(c, WARP_NAMES, "name", key);
            if (find(c, WARPS, null, key).isPresent()) return MutationResult.EXISTS;
            long next = nextRevision(c, WARP_NAMES, "name", key, revision);
            insert(c, WARPS, null, key, location, next);
            return MutationResult.CREATED;
        });
    }

    public MutationResult overwriteWarp(
            String name, long expectedRevision, SavedLocation location
    ) throws SQLException {
        // The key is normalized here to serve as the lock key, and mutate normalizes the name
        // again for the row lookup.
        String key = TravelNames.normalize(name);
        return mutate(WARPS, WARP_NAMES, "name", key, null, key,
                expectedRevision, Objects.requireNonNull(location, "location"));
    }

    public MutationResult deleteWarp(String name, long expectedRevision) throws SQLException {
        String key = TravelNames.normalize(name);
        return mutate(WARPS, WARP_NAMES, "name", key, null, key, expectedRevision, null);
    }

    /**
     * PRESENT means an identical location is already stored under the name; CONFLICT means a
     * different one is.
     */
    public enum ImportResult { CREATED, PRESENT, CONFLICT, LIMIT }

    /** Imports one home on the caller's connection under the owner lock. */
    public ImportResult importHome(java.sql.Connection connection, UUID owner, String name, SavedLocation location) throws SQLException {
        Objects.requireNonNull(owner, "owner"); Objects.requireNonNull(location, "location");
        // No commit, rollback or retry happens here; the caller's connection and its transaction
        // mode decide when the lock and the insert become durable.
        String key = TravelNames.normalize(name); long revision = lock(connection, OWNERS, "owner", owner.toString());
        Optional<StoredDestination> current = find(connection, HOMES, owner, key);
        // Locations are compared with equals, so re-importing the same data is reported as PRESENT
        // rather than as an error.
        if (current.isPresent()) return current.get().location().equals(location) ? ImportResult.PRESENT : ImportResult.CONFLICT;
        // The import cap is a fixed 1000 per owner, so per-owner overrides and HomePolicy play no
        // part here.
        if (countHomes(connection, owner) >= 1000L) return ImportResult.LIMIT;
        insert(connection, HOMES, owner, key, location, nextRevision(connection, OWNERS, "owner", owner.toString(), revision));
        return ImportResult.CREATED;
    }

    /** Imports one warp on the caller's connection under the warp name lock. */
    public ImportResult importWarp(java.sql.Connection connection, String name, SavedLocation location) throws SQLException {
        Objects.requireNonNull(location, "location"); String key = TravelNames.normalize(name);
        long revision = lock(connection, WARP_NAMES, "name", key);
        Optional<StoredDestination> current = find(connection, WARPS, null, key);
        if (current.isPresent()) return current.get().location().equals(location) ? ImportResult.PRESENT : ImportResult.CONFLICT;
        // Same counter bump as createWarp, done inline on the caller's connection.
        insert(connection, WARPS, null, key, location, nextRevision(connection, WARP_NAMES, "name", key, revision));
        return ImportResult.CREATED;
    }

    /** Reads every stored home keyed by owner in one query. */
    public Map<UUID, Map<String, SavedLocation>> allHomes() throws SQLException {
        return plain(c -> {
            // Unlike the other readers, this returns a mutable LinkedHashMap grouped by owner; an
            // owner string that is not a UUID makes UUID.fromString throw.
            Map<UUID, Map<String, SavedLocation>> out = new LinkedHashMap<>();
            try (var statement = c.prepareStatement(
                    "SELECT * FROM " + HOMES + " ORDER BY owner, name"); var rows = statement.executeQuery()) {
                while (rows.next()) out.computeIfAbsent(UUID.fromString(rows.getString("owner")),
                        k -> new LinkedHashMap<>()).put(rows.getString("name"), location(rows));
            }
            return out;
        });
    }

    /**
     * Shared by overwrite and delete for both homes and warps: a null owner means the warp table,
     * and a null location means delete.
     */
    private MutationResult mutate(String table, String locks, String lockColumn, String lockKey,
            UUID owner, String name, long expectedRevision, SavedLocation location) throws SQLException {
        String key = TravelNames.normalize(name);
        // Revisions handed out start at 1, so values below 1 are rejected before any connection is
        // opened.
        if (expectedRevision < 1L) throw new IllegalArgumentException("expectedRevision must be positive");
        return transaction(connection -> {
            long revision = lock(connection, locks, lockColumn, lockKey);
            Optional<StoredDestination> current = find(connection, table, owner, key);
            if (current.isEmpty()) return MutationResult.MISSING;
            if (current.get().revision() != expectedRevision) return MutationResult.STALE;
            // The revision guard repeats the check just made, so a row changed between the read
            // and the write turns into STALE rather than being overwritten.
            String where = (owner == null ? "" : "owner = ? AND ") + "name = ? AND revision = ?";
            if (location == null) {
                try (var statement = connection.prepareStatement("DELETE FROM " + table + " WHERE " + where)) {
                    // Binding starts at 1: owner and name take 1 and 2 (warps: name at 1), and the
                    // expected revision takes the next index.
                    int index = bindKey(statement, 1, owner, key); statement.setLong(index, expectedRevision);
                    return statement.executeUpdate() == 1 ? MutationResult.DELETED : MutationResult.STALE;
                }
            }
            // Deletes return above without bumping the counter; only updates advance it.
            long next = nextRevision(connection, locks, lockColumn, lockKey, revision);
            try (var statement = connection.prepareStatement("UPDATE " + table
                    + " SET world_id = ?, world_name = ?, x = ?, y = ?, z = ?,"
                    + " yaw = ?, pitch = ?, revision = ? WHERE " + where)) {
                // Location fills 1 to 7 and the new revision 8; for homes, owner and name then
                // take 9 and 10 and the expected revision 11, while for warps name takes 9 and the
                // expected revision 10.
                int index = bindLocation(statement, 1, location); statement.setLong(index++, next);
                index = bindKey(statement, index, owner, key); statement.setLong(index, expectedRevision);
                return statement.executeUpdate() == 1 ? MutationResult.UPDATED : MutationResult.STALE;
            }
        });
    }

    /**
     * Makes sure a lock row exists with revision 0, then reads its current counter. On MySQL the
     * read uses FOR UPDATE, so other transactions on the same key wait until this one ends; the
     * upsert's no-op update avoids a duplicate-key error.
     */
    private long lock(java.sql.Connection connection, String table, String column, String key)
            throws SQLException {
        String insert = dialect == SqlDialect.MYSQL
                ? "INSERT INTO " + table + " (" + column + ", revision) VALUES (?, 0)"
                        + " ON DUPLICATE KEY UPDATE " + column + " = " + column
                : "INSERT OR IGNORE INTO " + table + " (" + column + ", revision) VALUES (?, 0)";
        try (var statement = connection.prepareStatement(insert)) {
            statement.setString(1, key); statement.executeUpdate();
        }
        try (var statement = connection.prepareStatement("SELECT revision FROM " + table
                + " WHERE " + column + " = ?"
                + (dialect == SqlDialect.MYSQL ? " FOR UPDATE" : ""))) {
            statement.setString(1, key); try (var rows = statement.executeQuery()) {
                // Reaching this means the insert just above left no row, which is raised as an
                // SQLException rather than returning a default.
                if (!rows.next()) throw new SQLException("missing travel lock row"); return rows.getLong(1);
            }
        }
    }

    private static long nextRevision(
        java.sql.Connection connection, String table, String column, String key, long previous
    ) throws SQLException {
        // Refuses to wrap past Long.MAX_VALUE, which would make revisions go negative.
        if (previous == Long.MAX_VALUE) throw new SQLException("travel revision exhausted");
        try (var statement = connection.prepareStatement(
                "UPDATE " + table + " SET revision = ? WHERE " + column + " = ?")) {
            statement.setLong(1, previous + 1L); statement.setString(2, key);
            // Exactly one lock row must match; the lock call earlier in the same transaction is
            // what guarantees it exists.
            if (statement.executeUpdate() != 1) throw new SQLException("missing travel lock row");
        }
        return previous + 1L;
    }

    private static long countHomes(java.sql.Connection connection, UUID owner) throws SQLException {
        try (var statement = connection.prepareStatement(
                "SELECT COUNT(*) FROM " + HOMES + " WHERE owner = ?")) {
            statement.setString(1, owner.toString());
            // COUNT(*) always yields one row, so next() is not checked.
            try (var rows = statement.executeQuery()) { rows.next(); return rows.getLong(1); }
        }
    }

    private static void insert(
        java.sql.Connection connection, String table, UUID owner,
        String name, SavedLocation location, long revision
    ) throws SQLException {
        // With an owner there are ten placeholders (owner, name, seven location values, revision);
        // without one there are nine.
        try (var statement = connection.prepareStatement("INSERT INTO " + table + " ("
                + (owner == null ? "" : "owner, ") + "name, " + LOCATION_COLUMNS + ", revision)"
                + " VALUES (" + (owner == null ? "" : "?, ") + "?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            int index = bindKey(statement, 1, owner, name); index = bindLocation(statement, index, location);
            statement.setLong(index, revision); statement.executeUpdate();
        }
    }

    /**
     * Keys are primary keys, so at most one row matches; the returned name is the stored,
     * normalized one.
     */
    private static Optional<StoredDestination> find(
            java.sql.Connection connection, String table, UUID owner, String name
    ) throws SQLException {
        try (var statement = connection.prepareStatement("SELECT * FROM " + table + " WHERE "
                + (owner == null ? "" : "owner = ? AND ") + "name = ?")) {
            bindKey(statement, 1, owner, name);
            try (var rows = statement.executeQuery()) {
                return rows.next() ? Optional.of(new StoredDestination(
                        rows.getString("name"), location(rows), rows.getLong("revision"))) : Optional.empty();
            }
        }
    }

    private static Map<String, SavedLocation> locations(
        java.sql.Connection connection, String sql, String... parameters
    ) throws SQLException {
        Map<String, SavedLocation> result = new LinkedHashMap<>();
        try (var statement = connection.prepareStatement(sql)) {
            // Parameters bind as strings in order from index 1.
            for (int i = 0; i < parameters.length; i++) statement.setString(i + 1, parameters[i]);
            try (var rows = statement.executeQuery()) {
                while (rows.next()) result.put(rows.getString("name"), location(rows));
            }
        }
        return Map.copyOf(result);
    }

    /**
     * Rebuilds a location from the current row; world_id must parse as a UUID.
     */
    private static SavedLocation location(java.sql.ResultSet rows) throws SQLException {
        return new SavedLocation(UUID.fromString(rows.getString("world_id")),
                rows.getString("world_name"), rows.getDouble("x"), rows.getDouble("y"),
                rows.getDouble("z"), rows.getFloat("yaw"), rows.getFloat("pitch"));
    }

    /**
     * Returns the next free index: 3 after owner and name bound from 1, or 2 when owner is null.
     */
    private static int bindKey(
        java.sql.PreparedStatement statement, int index, UUID owner, String name
    ) throws SQLException {
        if (owner != null) statement.setString(index++, owner.toString());
        statement.setString(index++, name); return index;
    }

    /**
     * Binds seven values in the LOCATION_COLUMNS order and returns index plus seven.
     */
    private static int bindLocation(
        java.sql.PreparedStatement statement, int index, SavedLocation location
    ) throws SQLException {
        statement.setString(index++, location.worldId().toString());
        statement.setString(index++, location.worldName()); statement.setDouble(index++, location.x());
        statement.setDouble(index++, location.y()); statement.setDouble(index++, location.z());
        statement.setFloat(index++, location.yaw()); statement.setFloat(index++, location.pitch());
        return index;
    }

    @FunctionalInterface private interface Work<T> { T run(java.sql.Connection connection) throws SQLException; }
    /**
     * Opens one connection per call and leaves its autocommit setting as supplied; no retry.
     */
    private <T> T plain(Work<T> work) throws SQLException {
        try (var connection = connections.connection()) { return work.run(connection); }
    }

    private <T> T transaction(Work<T> work) throws SQLException {
        SQLException last = null;
        // Up to six attempts, each on a fresh connection with autocommit off; a commit returns at
        // once.
        for (int attempt = 0; attempt < 6; attempt++) {
            try (var connection = connections.connection()) {
                boolean auto = connection.getAutoCommit(); connection.setAutoCommit(false); boolean ended = false;
                try { T result = work.run(connection); connection.commit(); ended = true; return result; }
                catch (SQLException | RuntimeException error) {
                    // If rollback fails, the original error is rethrown with the rollback error
                    // suppressed, with no retry and the autocommit setting left as it was.
                    try { connection.rollback(); ended = true; } catch (SQLException rollback) { error.addSuppressed(rollback); throw error; }
                    // Runtime exceptions and non-retryable SQL errors propagate after rollback;
                    // only retryable SQL errors loop.
                    if (!(error instanceof SQLException sql) || !retryable(sql)) throw error; last = sql;
                } finally { if (ended) connection.setAutoCommit(auto); }
            }
            // Random backoff from 5 ms up to 25 times the attempt number, e.g. the third attempt
            // (attempt 2) waits 5 to 74 ms. There is no wait after the sixth attempt; an interrupt
            // restores the flag and ends retries.
            if (attempt != 5) try { Thread.sleep(ThreadLocalRandom.current().nextLong(5, 25L * (attempt + 1))); }
                catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); throw new SQLException("interrupted waiting for travel database lock", interrupted); }
        }
        // Only reached after six retryable failures, so last holds the final one.
        throw Objects.requireNonNull(last);
    }

    private boolean retryable(SQLException error) {
        // Walks the whole cause chain, so a retryable SQLException wrapped inside another
        // exception still counts.
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (!(current instanceof SQLException sql)) continue; boolean matches = switch (dialect) {
                // MySQL: SQL state 40001, or vendor code 1213 (deadlock) or 1205 (lock wait
                // timeout).
                case MYSQL -> "40001".equals(sql.getSQLState()) || sql.getErrorCode() == 1213 || sql.getErrorCode() == 1205;
                // Masking with 0xff keeps SQLite's primary result code, so extended busy (5) and
                // locked (6) codes also match.
                case SQLITE -> (sql.getErrorCode() & 0xff) == 5 || (sql.getErrorCode() & 0xff) == 6;
            };
            if (matches) return true;
        }
        return false;
    }

    /**
     * Version 2 adds one override row per owner; no other table references it.
     */
    private static List<String> limitsSchema(SqlDialect dialect) {
        String engine = dialect == SqlDialect.MYSQL ? " ENGINE=InnoDB" : "";
        return List.of("CREATE TABLE IF NOT EXISTS " + LIMITS + " ("
                + "owner CHAR(36) NOT NULL PRIMARY KEY, "
                + "max_homes INT NOT NULL, updated_at BIGINT NOT NULL)" + engine);
    }

    private static List<String> schema(SqlDialect dialect) {
        // MySQL tables get the InnoDB engine, which supplies the transactions and row locks the
        // lock step relies on.
        String engine = dialect == SqlDialect.MYSQL ? " ENGINE=InnoDB" : "";
        String location = "world_id CHAR(36) NOT NULL, world_name VARCHAR(255) NOT NULL, "
                + "x DOUBLE NOT NULL, y DOUBLE NOT NULL, z DOUBLE NOT NULL, "
                + "yaw FLOAT NOT NULL, pitch FLOAT NOT NULL, revision BIGINT NOT NULL";
        // Lock tables hold only a key and a counter; home and warp tables copy the location
        // columns plus their own revision, with names capped at 32 characters.
        return List.of("CREATE TABLE IF NOT EXISTS " + OWNERS
                        + " (owner CHAR(36) NOT NULL PRIMARY KEY, revision BIGINT NOT NULL)" + engine,
                "CREATE TABLE IF NOT EXISTS " + HOMES
                        + " (owner CHAR(36) NOT NULL, name VARCHAR(32) NOT NULL, " + location
                        + ", PRIMARY KEY (owner, name))" + engine,
                "CREATE TABLE IF NOT EXISTS " + WARP_NAMES
                        + " (name VARCHAR(32) NOT NULL PRIMARY KEY, revision BIGINT NOT NULL)" + engine,
                "CREATE TABLE IF NOT EXISTS " + WARPS
                        + " (name VARCHAR(32) NOT NULL PRIMARY KEY, " + location + ")" + engine);
    }
}
