/*
 * Stores ignore pairs in one SQL table whose key is the (owner, ignored) pair. migrate creates the
 * table through a single version-1 migration. load reads an owner's list, and add and remove
 * change one pair each, reporting whether a row was actually touched.
 */
package codes.castled.allium.messaging;

import codes.castled.allium.economy.EconomyCoordinator;
import codes.castled.allium.storage.ConnectionSource;
import codes.castled.allium.storage.Migration;
import codes.castled.allium.storage.SchemaMigrator;
import codes.castled.allium.storage.SqlDialect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;

/**
 * {@code allium_ignores} — one row per ignored player.
 *
 * <p>Writes run through the {@link EconomyCoordinator} when one has been set, and directly
 * otherwise.
 */
public final class IgnoreRepository {
    public static final String COMPONENT = "ignores";
    public static final String TABLE = "allium_ignores";

    /**
     * The composite primary key rules out duplicate pairs, so a repeated add touches no row and
     * addDirect returns false instead of adding a second entry.
     */
    private static final String CREATE = "CREATE TABLE IF NOT EXISTS allium_ignores ("
                                         + "owner CHAR(36) NOT NULL, "
                                         + "ignored CHAR(36) NOT NULL, "
                                         + "created_at BIGINT NOT NULL, "
                                         + "PRIMARY KEY (owner, ignored))";

    private final ConnectionSource source;
    private final SqlDialect dialect;
    private final LongSupplier clock;
    /**
     * Volatile, so a coordinator set on one thread is seen by add and remove running on other
     * threads.
     */
    private volatile EconomyCoordinator economyCoordinator;

    public IgnoreRepository(ConnectionSource source, SqlDialect dialect, LongSupplier clock) {
        this.source = source;
        this.dialect = dialect;
        this.clock = clock;
    }

    /** Routes writes through the given coordinator; with none they run directly. */
    public void coordinateWritesWith(EconomyCoordinator coordinator) {
        this.economyCoordinator = coordinator;
    }

    public int migrate() throws SQLException {
        return new SchemaMigrator(source, dialect, clock).migrate(COMPONENT,
            List.of(Migration.of(1, "ignore lists", List.of(CREATE), List.of(CREATE))));
    }

    public Set<UUID> load(UUID owner) throws SQLException {
        // A LinkedHashSet keeps the query's order: oldest created_at first, with ties broken by
        // the ignored id's text. An owner with no rows gets an empty set.
        var out = new LinkedHashSet<UUID>();
        try (var connection = source.connection();
             var statement = connection.prepareStatement(
                 "SELECT ignored FROM " + TABLE + " WHERE owner = ? ORDER BY created_at, ignored")) {
            statement.setString(1, owner.toString());
            try (var results = statement.executeQuery()) {
                while (results.next()) out.add(UUID.fromString(results.getString(1)));
            }
        }
        return out;
    }

    public boolean add(UUID owner, UUID ignored) throws SQLException {
        // The field is read once, so the null check and the call use the same coordinator even if
        // another thread swaps it in between.
        var coordinator = economyCoordinator;

        return coordinator == null
            ? addDirect(owner, ignored)
            : coordinator.call(() -> addDirect(owner, ignored));
    }

    private boolean addDirect(UUID owner, UUID ignored) throws SQLException {
        // MySQL spells the conflict-skipping insert INSERT IGNORE and the other dialect INSERT OR
        // IGNORE. With either, an existing pair leaves the row count at zero.
        String sql = (dialect == SqlDialect.MYSQL ? "INSERT IGNORE INTO " : "INSERT OR IGNORE INTO ")
                     + TABLE + " (owner, ignored, created_at) VALUES (?, ?, ?)";
        try (var connection = source.connection();
             var statement = connection.prepareStatement(sql)) {
            statement.setString(1, owner.toString());
            statement.setString(2, ignored.toString());
            // created_at comes from the injected clock and is what load sorts by.
            statement.setLong(3, clock.getAsLong());
            // True only when a new row was inserted, and false when the pair already existed.
            return statement.executeUpdate() > 0;
        }
    }

    public boolean remove(UUID owner, UUID ignored) throws SQLException {
        var coordinator = economyCoordinator;

        return coordinator == null
            ? removeDirect(owner, ignored)
            : coordinator.call(() -> removeDirect(owner, ignored));
    }

    private boolean removeDirect(UUID owner, UUID ignored) throws SQLException {
        try (var connection = source.connection();
             var statement = connection.prepareStatement(
                 "DELETE FROM " + TABLE + " WHERE owner = ? AND ignored = ?")) {
            statement.setString(1, owner.toString());
            statement.setString(2, ignored.toString());
            // True when a row was deleted, and false when the pair was not stored.
            return statement.executeUpdate() > 0;
        }
    }
}
