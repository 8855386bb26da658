package codes.castled.allium.flight;

import codes.castled.allium.storage.ConnectionSource;
import codes.castled.allium.storage.Migration;
import codes.castled.allium.storage.SchemaMigrator;
import codes.castled.allium.storage.SqlDialect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import java.util.function.LongSupplier;

/**
 * The authoritative store of each player's banked flight time.
 *
 * <p>The schema is one flat row per player: the UUID, a {@code seconds} balance and an
 * {@code updated_at} timestamp. Every method takes its own connection and returns; nothing is cached.
 */
public final class FlightTimeRepository {

    /** The component name under which this table's migrations are recorded. */
    public static final String COMPONENT = "flight_time";

    /** Hard ceiling on a single balance: ten years in seconds. */
    public static final long MAX_SECONDS = 315360000L;

    private final ConnectionSource connections;
    private final SqlDialect dialect;
    private final LongSupplier clock;

    public FlightTimeRepository(ConnectionSource connections, SqlDialect dialect, LongSupplier clock) {
        this.connections = connections;
        this.dialect = dialect;
        this.clock = clock;
    }

    /**
     * Applies this repository's schema migrations.
     */
    public int migrate() throws SQLException {
        String createTable = "CREATE TABLE IF NOT EXISTS allium_flight_time ("
                + "uuid CHAR(36) NOT NULL PRIMARY KEY, "
                + "seconds BIGINT NOT NULL, "
                + "updated_at BIGINT NOT NULL)";
        // The same statement is passed twice to Migration.of; its IF NOT EXISTS makes rerunning it
        // harmless.
        return new SchemaMigrator(connections, dialect, clock).migrate(COMPONENT, List.of(
                Migration.of(1, "banked timed flight", List.of(createTable), List.of(createTable))));
    }

    /** Stored balance for a player in seconds, or {@code 0} for one never seen. */
    public long seconds(UUID player) throws SQLException {
        try (Connection connection = connections.connection()) {
            return read(connection, player, false);
        }
    }

    /**
     * Adjusts a balance by a signed delta inside one transaction (on MySQL the row is read with
     * {@code FOR UPDATE}) and returns the new value, clamped to {@code [0, MAX_SECONDS]}. The row
     * is created on first write.
     */
    public long add(UUID player, long delta) throws SQLException {
        try (Connection connection = connections.connection()) {
            boolean auto = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try {
                if (dialect == SqlDialect.SQLITE) {
                    // A SQLite transaction that reads and then writes fails at once (SQLITE_BUSY_SNAPSHOT,
                    // no busy wait) when another connection wrote in between, as at a logout when many
                    // modules save; touching the row first takes the write lock, waiting for it.
                    try (PreparedStatement touch = connection.prepareStatement(
                            "UPDATE allium_flight_time SET updated_at = updated_at WHERE uuid = ?")) {
                        touch.setString(1, player.toString());
                        touch.executeUpdate();
                    }
                }
                // Reading with a lock on MySQL keeps two concurrent adds from both reading the old
                // balance; other dialects read without it.
                long next = clamp(read(connection, player, dialect == SqlDialect.MYSQL) + delta);
                write(connection, player, next);
                connection.commit();
                return next;
            } catch (SQLException | RuntimeException failure) {
                // Rollback runs before rethrowing so a failed write leaves the previous balance
                // untouched.
                connection.rollback();
                throw failure;
            } finally {
                // The connection's original auto-commit mode is restored whether the transaction
                // committed or failed.
                connection.setAutoCommit(auto);
            }
        }
    }

    /** Admin set: writes the balance directly, clamped, returning it. */
    public long set(UUID player, long seconds) throws SQLException {
        // Clamping before connecting means a negative request stores 0 and a larger one stores
        // MAX_SECONDS.
        long next = clamp(seconds);
        try (Connection connection = connections.connection()) {
            // No transaction is opened here; a single upsert replaces the balance whatever it
            // held.
            write(connection, player, next);
            return next;
        }
    }

    static long clamp(long seconds) {
        return Math.max(0L, Math.min(MAX_SECONDS, seconds));
    }

    private static long read(Connection connection, UUID player, boolean lock) throws SQLException {
        String sql = "SELECT seconds FROM allium_flight_time WHERE uuid = ?" + (lock ? " FOR UPDATE" : "");
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, player.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                // A player with no row reads as 0, which add then treats as the starting balance.
                return resultSet.next() ? resultSet.getLong(1) : 0L;
            }
        }
    }

    private void write(Connection connection, UUID player, long seconds) throws SQLException {
        // Both statements upsert on the uuid primary key, creating the row on first write and
        // overwriting it later.
        String sql = dialect == SqlDialect.MYSQL
                ? "INSERT INTO allium_flight_time (uuid, seconds, updated_at) VALUES (?, ?, ?) " +
                "ON DUPLICATE KEY UPDATE seconds = VALUES(seconds), updated_at = VALUES(updated_at)"
                : "INSERT INTO allium_flight_time (uuid, seconds, updated_at) VALUES (?, ?, ?) " +
                "ON CONFLICT(uuid) DO UPDATE SET seconds = excluded.seconds, updated_at = excluded.updated_at";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, player.toString());
            statement.setLong(2, seconds);
            // updated_at comes from the injected clock, not the database, so both dialects record
            // the same time source.
            statement.setLong(3, clock.getAsLong());
            statement.executeUpdate();
        }
    }
}
