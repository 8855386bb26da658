/*
 * Persists each player's preferences as one row keyed by the UUID string, with a nullable column
 * per PreferenceKey plus a version counter. load reads a row into StoredPreferences, keeping SQL
 * NULL as null so absent settings fall back to defaults. apply turns a PreferenceChange into an
 * UPDATE, falling back to an INSERT when no row exists, then re-reads the row in the same
 * transaction and commits. Once coordinateWritesWith supplies a coordinator, each write runs
 * inside its call. The SELECT names columns added by migrations 2 and 3, so migrate must have run
 * first.
 */
package codes.castled.allium.preference;

import codes.castled.allium.economy.EconomyCoordinator;
import codes.castled.allium.storage.ConnectionSource;
import codes.castled.allium.storage.Migration;
import codes.castled.allium.storage.SchemaMigrator;
import codes.castled.allium.storage.SqlDialect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.LongSupplier;

/**
 * Preference persistence: reads and writes rows of the preference table.
 */
public final class PreferenceRepository {

    public static final String COMPONENT = "preferences";
    public static final String TABLE = "allium_preferences";

    /**
     * Every preference column is nullable so NULL means no deliberate setting, while version and
     * updated_at are filled by every insert and update.
     */
    private static final String CREATE = "CREATE TABLE IF NOT EXISTS allium_preferences ("
            + "uuid CHAR(36) NOT NULL PRIMARY KEY, "
            + "accept_messages BOOLEAN NULL, "
            + "accept_payments BOOLEAN NULL, "
            + "accept_teleport_requests BOOLEAN NULL, "
            + "message_sound_volume DOUBLE NULL, "
            + "message_sound_restore DOUBLE NULL, "
            + "version BIGINT NOT NULL, "
            + "updated_at BIGINT NOT NULL)";

    /**
     * The schema history. Append-only.
     */
    public static final List<Migration> MIGRATIONS = List.of(
            Migration.of(1, "create allium_preferences", List.of(CREATE), List.of(CREATE)),
            // The social-spy toggle.
            Migration.of(2, "add social spy preference",
                    List.of("ALTER TABLE allium_preferences ADD COLUMN social_spy BOOLEAN NULL"),
                    List.of("ALTER TABLE allium_preferences ADD COLUMN social_spy BOOLEAN NULL")),
            // The pay-confirmation and tpauto toggles.
            Migration.of(3, "add pay confirm and tp auto preferences",
                    List.of("ALTER TABLE allium_preferences ADD COLUMN pay_confirm BOOLEAN NULL",
                            "ALTER TABLE allium_preferences ADD COLUMN tp_auto BOOLEAN NULL"),
                    List.of("ALTER TABLE allium_preferences ADD COLUMN pay_confirm BOOLEAN NULL",
                            "ALTER TABLE allium_preferences ADD COLUMN tp_auto BOOLEAN NULL")));

    private final ConnectionSource connections;
    private final SqlDialect dialect;
    private final LongSupplier clock;

    /**
     * Set through {@link #coordinateWritesWith}, not the constructor. Null until
     * wired, in which case writes run directly.
     */
    private volatile EconomyCoordinator economyCoordinator;

    /**
     * Routes every preference write through the given coordinator.
     */
    public void coordinateWritesWith(EconomyCoordinator coordinator) {
        this.economyCoordinator = coordinator;
    }

    public PreferenceRepository(ConnectionSource connections, SqlDialect dialect, LongSupplier clock) {
        this.connections = connections;
        this.dialect = dialect;
        this.clock = clock;
    }

    public SqlDialect dialect() {
        return this.dialect;
    }

    public int migrate() throws SQLException {
        return new SchemaMigrator(this.connections, this.dialect, this.clock).migrate(COMPONENT, MIGRATIONS);
    }

    /**
     * The stored row, or empty when the player has none. Stored null is a choice.
     */
    public Optional<StoredPreferences> load(UUID uuid) throws SQLException {
        try (Connection connection = this.connections.connection()) {
            return load(connection, uuid);
        }
    }

    private static Optional<StoredPreferences> load(Connection connection, UUID uuid) throws SQLException {
        // The select order fixes the indices read below: 1 to 3 the accept flags, 4 volume, 5
        // restore, 6 social spy, 7 pay confirm, 8 tpauto, 9 version; changing one side alone
        // shifts values into the wrong fields.
        try (PreparedStatement select = connection.prepareStatement(
                "SELECT accept_messages, accept_payments, accept_teleport_requests, "
                        + "message_sound_volume, message_sound_restore, social_spy, pay_confirm, tp_auto, "
                        + "version FROM " + TABLE + " WHERE uuid = ?")) {
            select.setString(1, uuid.toString());
            try (ResultSet row = select.executeQuery()) {
                if (!row.next()) {
                    return Optional.empty();
                }
                // bool and dbl return null for SQL NULL, so an unset column reaches
                // StoredPreferences as null rather than false or 0.
                return Optional.of(new StoredPreferences(uuid,
                        bool(row, 1), bool(row, 2), bool(row, 3),
                        dbl(row, 4), dbl(row, 5), bool(row, 6), bool(row, 7), bool(row, 8),
                        row.getLong(9)));
            }
        }
    }

    /**
     * Applies a change in one transaction. A key set to empty is written back to
     * null, so the configured default answers for it. Each applied change advances
     * the version by exactly one.
     */
    public StoredPreferences apply(UUID uuid, PreferenceChange change) throws SQLException {
        // The volatile field is read once, so the null check and the call use the same coordinator
        // even if coordinateWritesWith runs meanwhile.
        EconomyCoordinator coordinator = this.economyCoordinator;
        return coordinator == null ? applyDirect(uuid, change)
                : coordinator.call(() -> applyDirect(uuid, change));
    }

    private StoredPreferences applyDirect(UUID uuid, PreferenceChange change) throws SQLException {
        // An empty change opens no transaction and leaves the version untouched; with no stored
        // row it returns an empty StoredPreferences without creating one.
        if (change.isEmpty()) {
            return load(uuid).orElse(StoredPreferences.empty(uuid));
        }
        // One fixed list supplies both the column text and the parameter binding order.
        List<Map.Entry<PreferenceKey, Optional<Object>>> entries =
                new ArrayList<>(change.entries().entrySet());
        try (Connection connection = this.connections.connection()) {
            // Auto-commit is switched off so update, insert and read-back share one transaction;
            // the finally block restores the original mode.
            boolean auto = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try {
                // An update matching no row means the player has none yet, so insert creates it at
                // version 1; an existing row gets version + 1 instead.
                if (update(connection, uuid, entries) == 0) {
                    try {
                        insert(connection, uuid, entries);
                    } catch (SQLException duplicate) {
                        // Another writer may have inserted the row first: retry the
                        // update and rethrow only if it still matches nothing.
                        connection.rollback();
                        // The rollback above ends the failed transaction; if this update now finds
                        // the row, the change lands on it with version + 1 and the insert error is
                        // dropped.
                        if (update(connection, uuid, entries) == 0) {
                            throw duplicate;
                        }
                    }
                }
                // Reading back on the same connection before commit makes the result reflect this
                // write's values and version; a missing row throws and is rolled back below.
                StoredPreferences stored = load(connection, uuid)
                        .orElseThrow(() -> new SQLException("row vanished after write"));
                connection.commit();
                return stored;
            } catch (SQLException | RuntimeException e) {
                // Any failure, including a rethrown insert error, undoes the whole transaction
                // before propagating unchanged.
                connection.rollback();
                throw e;
            } finally {
                connection.setAutoCommit(auto);
            }
        }
    }

    private int update(Connection connection, UUID uuid, List<Map.Entry<PreferenceKey, Optional<Object>>> entries) throws SQLException {
        // Column names come from PreferenceKey constants and values travel as parameters; for
        // message_sound_volume and message_sound_restore this yields UPDATE allium_preferences SET
        // message_sound_volume = ?, message_sound_restore = ?, version = version + 1, updated_at =
        // ? WHERE uuid = ?.
        StringBuilder sql = new StringBuilder("UPDATE ").append(TABLE).append(" SET ");
        for (var e : entries) {
            sql.append(e.getKey().column()).append(" = ?, ");
        }
        sql.append("version = version + 1, updated_at = ? WHERE uuid = ?");
        try (PreparedStatement update = connection.prepareStatement(sql.toString())) {
            // With n entries, parameters 1 to n are the values, n + 1 is updated_at and n + 2 the
            // uuid; for two entries, 3 and 4.
            int i = 1;
            for (var e : entries) {
                bind(update, i++, e.getKey(), e.getValue().orElse(null));
            }
            update.setLong(i++, this.clock.getAsLong());
            update.setString(i, uuid.toString());
            return update.executeUpdate();
        }
    }

    private void insert(Connection connection, UUID uuid, List<Map.Entry<PreferenceKey, Optional<Object>>> entries) throws SQLException {
        // Only the changed columns are listed, so the rest of a new row starts NULL and follows
        // defaults; one social_spy entry gives INSERT INTO allium_preferences (uuid, social_spy,
        // version, updated_at) VALUES (?, ?, 1, ?).
        StringBuilder columns = new StringBuilder("uuid");
        StringBuilder values = new StringBuilder("?");
        for (var e : entries) {
            columns.append(", ").append(e.getKey().column());
            values.append(", ?");
        }
        try (PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO " + TABLE + " (" + columns + ", version, updated_at) VALUES (" + values + ", 1, ?)")) {
            // Here the uuid takes parameter 1, the entries 2 to n + 1 and updated_at n + 2.
            int i = 1;
            insert.setString(i++, uuid.toString());
            for (var e : entries) {
                bind(insert, i++, e.getKey(), e.getValue().orElse(null));
            }
            insert.setLong(i, this.clock.getAsLong());
            insert.executeUpdate();
        }
    }

    /**
     * The SQL type follows the key's kind and an empty entry becomes a typed NULL; entries pass
     * through validate, which yields a Boolean or a Double, so the casts hold.
     */
    private static void bind(PreparedStatement statement, int index, PreferenceKey key, Object value) throws SQLException {
        if (key.kind() == PreferenceKey.Kind.BOOLEAN) {
            if (value == null) {
                statement.setNull(index, java.sql.Types.BOOLEAN);
            } else {
                statement.setBoolean(index, (Boolean) value);
            }
        } else if (value == null) {
            statement.setNull(index, java.sql.Types.DOUBLE);
        } else {
            statement.setDouble(index, (Double) value);
        }
    }

    private static Boolean bool(ResultSet row, int column) throws SQLException {
        // getBoolean reports false for NULL, so wasNull, checked right after the read, keeps an
        // unset column distinct from a stored false.
        boolean value = row.getBoolean(column);
        return row.wasNull() ? null : value;
    }

    private static Double dbl(ResultSet row, int column) throws SQLException {
        // Without wasNull an unset volume would read as 0, which means muted.
        double value = row.getDouble(column);
        return row.wasNull() ? null : value;
    }
}
