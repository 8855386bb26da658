package codes.castled.allium.storage;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Brings each storage component's schema up to date, one recorded version at a time.
 *
 * <p>One tracking table records, per component, the version last applied.
 * {@link #migrate(String, java.util.List)} runs whatever is missing, in order. A schema that is
 * <em>ahead</em> of the code is refused outright.</p>
 */
public final class SchemaMigrator {
    /** The tracking table's name. */
    public static final String TABLE = "allium_schema";

    private final ConnectionSource connections;
    private final SqlDialect dialect;
    private final java.util.function.LongSupplier clock;

    /**
     * @param connections where connections come from
     * @param dialect the active engine's dialect
     * @param clock the time source used to stamp changes
     */
    public SchemaMigrator(ConnectionSource connections, SqlDialect dialect, java.util.function.LongSupplier clock) {
        this.connections = connections;
        this.dialect = dialect;
        this.clock = clock;
    }

    /**
     * Applies every migration the component's schema is missing.
     *
     * @param component a stable identifier such as {@code "ledger"}
     * @param migrations the full ordered list, version 1 first
     * @return the component's version after this run
     * @throws SQLException if a statement fails or the schema is newer than this build
     */
    public int migrate(String component, List<Migration> migrations) throws SQLException {
        // An empty list gives 0 as the latest version, so any recorded version makes the run fail.
        int latest = migrations.stream().mapToInt(Migration::version).max().orElse(0);
        for (int i = 0; i < migrations.size(); i++) {
            // Versions must run 1, 2, 3 in list order with no gaps, so max() above equals the list
            // size.
            if (migrations.get(i).version() != i + 1) {
                throw new IllegalArgumentException(component + " migrations must be numbered 1.." + migrations.size());
            }
        }
        try (Connection connection = connections.connection()) {
            try (Statement ddl = connection.createStatement()) {
                ddl.execute("CREATE TABLE IF NOT EXISTS " + TABLE + " (component VARCHAR(64) NOT NULL PRIMARY KEY, "
                        + "version INT NOT NULL, applied_at BIGINT NOT NULL)");
            }
            int current = version(connection, component);
            // The stored schema is never downgraded; it is refused before any statement runs.
            if (current > latest) {
                throw new SQLException("the " + component + " schema is at version " + current
                        + ", newer than this Allium build (" + latest + "); refusing to use it. Update Allium "
                        + "or restore a matching backup.");
            }
            for (Migration migration : migrations) {
                if (migration.version() <= current) {
                    continue;
                }
                try (Statement statement = connection.createStatement()) {
                    for (String sql : migration.statements().get(dialect)) {
                        try {
                            statement.execute(sql);
                        } catch (SQLException error) {
                            // Only known "already applied" errors are tolerated, so a migration
                            // interrupted partway can be rerun. Every other error stops the run,
                            // and versions already applied stay recorded.
                            if (!duplicateAddedColumn(sql, error)
                                    && !duplicateCreatedIndex(connection, sql, error)
                                    && !missingDroppedIndex(sql, error)) {
                                throw error;
                            }
                        }
                    }
                }
                // The version is recorded after each migration, so a later failure keeps earlier
                // progress.
                record(connection, component, current, migration.version());
                current = migration.version();
            }
            return current;
        }
    }

    /** @return the engine-reported duplicate-column state for an ALTER TABLE ADD COLUMN statement. */
    private boolean duplicateAddedColumn(String sql, SQLException error) {
        // Only unquoted table names match; any other statement falls through and its error is
        // rethrown.
        if (!sql.matches("(?is)^\\s*ALTER\\s+TABLE\\s+[A-Za-z0-9_]+\\s+ADD\\s+COLUMN\\s+.*")) {
            return false;
        }
        return switch (dialect) {
            case MYSQL -> error.getErrorCode() == 1060 && "42S21".equals(error.getSQLState());
            case SQLITE -> error.getErrorCode() == 1
                    && error.getMessage() != null
                    && error.getMessage().contains("duplicate column name:");
        };
    }

    /** @return whether SQLite or MySQL reports that the index being dropped is missing. */
    private boolean missingDroppedIndex(String sql, SQLException error) {
        if (!sql.matches("(?is)^\\s*DROP\\s+INDEX\\s+.*")) {
            return false;
        }
        return switch (dialect) {
            case MYSQL -> error.getErrorCode() == 1091;
            case SQLITE -> error.getMessage() != null
                    && error.getMessage().contains("no such index");
        };
    }

    /**
     * @param sql a non-quoted {@code CREATE [UNIQUE] INDEX ... ON table(columns)} statement
     * @return whether the engine reports duplicate index metadata and live metadata describes the same index
     */
    private boolean duplicateCreatedIndex(Connection connection, String sql, SQLException error)
            throws SQLException {
        java.util.regex.Matcher match = java.util.regex.Pattern.compile(
                "(?i)^\\s*CREATE\\s+(UNIQUE\\s+)?INDEX\\s+([A-Za-z0-9_]+)\\s+ON\\s+([A-Za-z0-9_]+)\\s*"
                        + "\\(([A-Za-z0-9_,\\s]+)\\)\\s*$").matcher(sql);
        if (!match.matches()) {
            return false;
        }
        boolean duplicate = switch (dialect) {
            // The SQL engine's error code alone is not enough; the existing index must also match
            // the statement.
            case MYSQL -> error.getErrorCode() == 1061 && "42000".equals(error.getSQLState());
            case SQLITE -> error.getErrorCode() == 1
                    && error.getMessage() != null
                    && error.getMessage().contains("already exists");
        };
        if (!duplicate) {
            return false;
        }
        boolean unique = match.group(1) != null;
        List<String> columns = java.util.Arrays.stream(match.group(4).split(","))
                .map(String::trim)
                .map(column -> column.toLowerCase(java.util.Locale.ROOT))
                .toList();
        java.util.SortedMap<Short, String> existing = new java.util.TreeMap<>();
        try (ResultSet rows = connection.getMetaData().getIndexInfo(connection.getCatalog(),
                null, match.group(3), false, false)) {
            while (rows.next()) {
                if (!match.group(2).equalsIgnoreCase(rows.getString("INDEX_NAME"))) {
                    continue;
                }
                // NON_UNIQUE is the reverse of uniqueness, so equal values mean the existing index
                // differs in uniqueness.
                if (unique == rows.getBoolean("NON_UNIQUE")) {
                    return false;
                }
                String column = rows.getString("COLUMN_NAME");
                if (column == null) {
                    return false;
                }
                existing.put(rows.getShort("ORDINAL_POSITION"),
                        column.toLowerCase(java.util.Locale.ROOT));
            }
        }
        // Columns are compared in ORDINAL_POSITION order, so (a,b) does not match an index on
        // (b,a). No rows at all gives an empty list, which never equals the parsed columns.
        return columns.equals(List.copyOf(existing.values()));
    }

    /**
     * @param component the component identifier
     * @return the recorded version, or zero when never migrated
     * @throws SQLException if the tracking table cannot be read
     */
    public int version(String component) throws SQLException {
        try (Connection connection = connections.connection()) {
            return version(connection, component);
        }
    }

    private static int version(Connection connection, String component) throws SQLException {
        try (Statement check = connection.createStatement()) {
            // Creates the table on demand so a lookup works before any migration has run.
            check.execute("CREATE TABLE IF NOT EXISTS " + TABLE + " (component VARCHAR(64) NOT NULL PRIMARY KEY, "
                    + "version INT NOT NULL, applied_at BIGINT NOT NULL)");
        }
        try (var select = connection.prepareStatement("SELECT version FROM " + TABLE + " WHERE component = ?")) {
            select.setString(1, component);
            try (var rows = select.executeQuery()) {
                return rows.next() ? rows.getInt(1) : 0;
            }
        }
    }

    private void record(Connection connection, String component, int from, int to) throws SQLException {
        // Compare-and-swap instead of replacing the row: the update only applies while the row is
        // still at the expected old version.
        try (var update = connection.prepareStatement(
                "UPDATE " + TABLE + " SET version = ?, applied_at = ? "
                        + "WHERE component = ? AND version = ?")) {
            update.setInt(1, to);
            update.setLong(2, clock.getAsLong());
            update.setString(3, component);
            update.setInt(4, from);
            if (update.executeUpdate() == 1) {
                return;
            }
        }
        // The update matched nothing, so the row either does not exist yet or is not at the
        // expected version.
        try (var insert = connection.prepareStatement(
                "INSERT INTO " + TABLE + " (component, version, applied_at) VALUES (?, ?, ?)")) {
            insert.setString(1, component);
            insert.setInt(2, to);
            insert.setLong(3, clock.getAsLong());
            insert.executeUpdate();
        } catch (SQLException error) {
            // A failed insert is ignored only if the row already records this version or a later
            // one.
            if (version(connection, component) < to) {
                throw error;
            }
        }
    }
}
