/*
 * Keeps SQL tables of import runs and of each applied source record with its payload hash, so
 * callers can compare hashes across imports. The schema comes from one migration applied by
 * SchemaMigrator under the "import" component. Methods taking a Connection use the caller's
 * connection, so they can join a unit of work run by transaction. The other methods open and close
 * their own connection per call.
 */
package codes.castled.allium.importer;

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
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.LongSupplier;

public final class ImportLedger {
    public static final String COMPONENT = "import";
    public static final String RUNS = "allium_import_runs";
    public static final String RECORDS = "allium_import_records";
    private static final String CREATE_RUNS = "CREATE TABLE IF NOT EXISTS " + RUNS + " (run_id VARCHAR(64) NOT NULL PRIMARY KEY, source VARCHAR(64) NOT NULL, source_sha256 CHAR(64) NOT NULL, plan_sha256 CHAR(64) NOT NULL, started_at BIGINT NOT NULL, finished_at BIGINT NULL, result VARCHAR(255) NULL)";
    private static final String CREATE_RECORDS = "CREATE TABLE IF NOT EXISTS " + RECORDS + " (source VARCHAR(64) NOT NULL, domain VARCHAR(32) NOT NULL, record_key VARCHAR(191) NOT NULL, payload_sha256 CHAR(64) NOT NULL, status VARCHAR(16) NOT NULL, run_id VARCHAR(64) NOT NULL, applied_at BIGINT NOT NULL, PRIMARY KEY (source, domain, record_key))";
    /**
     * Version 1 carries the same two tables twice; the second list adds ENGINE=InnoDB, a MySQL
     * table option.
     */
    public static final List<Migration> MIGRATIONS = List.of(Migration.of(1, "import runs and records",
            List.of(CREATE_RUNS, CREATE_RECORDS),
            List.of(CREATE_RUNS + " ENGINE=InnoDB", CREATE_RECORDS + " ENGINE=InnoDB")));

    private final ConnectionSource connections;
    private final SqlDialect dialect;
    private final LongSupplier clock;
    public ImportLedger(ConnectionSource connections, SqlDialect dialect, LongSupplier clock) {
        this.connections = Objects.requireNonNull(connections, "connections");
        this.dialect = Objects.requireNonNull(dialect, "dialect");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    public int migrate() throws SQLException { return new SchemaMigrator(connections, dialect, clock).migrate(COMPONENT, MIGRATIONS); }

    /**
     * Keys join domain and record key with a colon, so domain "homes" and key "world:spawn" give
     * "homes:world:spawn". A key may hold colons itself, so the joined string is for lookup, not
     * for splitting.
     */
    public Map<String, String> hashes(String source) throws SQLException {
        Map<String, String> out = new LinkedHashMap<>();
        try (Connection c = connections.connection(); PreparedStatement s = c.prepareStatement("SELECT domain, record_key, payload_sha256 FROM " + RECORDS + " WHERE source = ?")) {
            s.setString(1, source);
            try (ResultSet r = s.executeQuery()) { while (r.next()) out.put(r.getString(1) + ':' + r.getString(2), r.getString(3)); }
        }
        return out;
    }
    /**
     * Leaves the caller's connection open, so inside a transaction it sees that transaction's
     * uncommitted rows.
     */
    public Optional<String> hash(Connection c, String source, String domain, String key) throws SQLException {
        try (PreparedStatement s = c.prepareStatement("SELECT payload_sha256 FROM " + RECORDS + " WHERE source = ? AND domain = ? AND record_key = ?")) {
            s.setString(1, source); s.setString(2, domain); s.setString(3, key);
            try (ResultSet r = s.executeQuery()) { return r.next() ? Optional.of(r.getString(1)) : Optional.empty(); }
        }
    }
    /**
     * A plain INSERT: the primary key on source, domain and record_key makes a second record for
     * the same triple fail rather than replace the first.
     */
    public void record(Connection c, String source, String domain, String key, String payload, String status, String runId) throws SQLException {
        try (PreparedStatement s = c.prepareStatement("INSERT INTO " + RECORDS + " (source, domain, record_key, payload_sha256, status, run_id, applied_at) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            s.setString(1, source); s.setString(2, domain); s.setString(3, key); s.setString(4, payload);
            s.setString(5, status); s.setString(6, runId); s.setLong(7, clock.getAsLong()); s.executeUpdate();
        }
    }
    /**
     * run_id is the primary key, so starting the same id twice fails. finished_at and result stay
     * null until finishRun.
     */
    public void startRun(String runId, String source, String sourceSha256, String planSha256) throws SQLException {
        try (Connection c = connections.connection(); PreparedStatement s = c.prepareStatement("INSERT INTO " + RUNS + " (run_id, source, source_sha256, plan_sha256, started_at) VALUES (?, ?, ?, ?, ?)")) {
            s.setString(1, runId); s.setString(2, source); s.setString(3, sourceSha256); s.setString(4, planSha256); s.setLong(5, clock.getAsLong()); s.executeUpdate();
        }
    }
    public void finishRun(String runId, String result) throws SQLException {
        try (Connection c = connections.connection(); PreparedStatement s = c.prepareStatement("UPDATE " + RUNS + " SET finished_at = ?, result = ? WHERE run_id = ?")) {
            // result is cut to 255 characters to fit its column.
            s.setLong(1, clock.getAsLong()); s.setString(2, result.length() > 255 ? result.substring(0, 255) : result); s.setString(3, runId); s.executeUpdate();
        }
    }
    public boolean ran(String runId) throws SQLException {
        try (Connection c = connections.connection(); PreparedStatement s = c.prepareStatement("SELECT 1 FROM " + RUNS + " WHERE run_id = ?")) {
            s.setString(1, runId); try (ResultSet r = s.executeQuery()) { return r.next(); }
        }
    }

    /**
     * Runs work on one connection with auto-commit off and commits when work returns. An
     * SQLException or RuntimeException triggers a rollback. If the rollback fails, the original
     * error is rethrown with that failure suppressed. Only errors that retryable accepts are
     * retried, for at most six attempts, each on a fresh connection.
     */
    public <T> T transaction(Work<T> work) throws SQLException {
        SQLException last = null;
        for (int attempt = 0; attempt < 6; attempt++) {
            try (Connection c = connections.connection()) {
                boolean auto = c.getAutoCommit();
                c.setAutoCommit(false);
                boolean ended = false;
                try {
                    T result = work.run(c);
                    c.commit(); ended = true;
                    return result;
                } catch (SQLException | RuntimeException error) {
                    try { c.rollback(); ended = true; } catch (SQLException rollback) { error.addSuppressed(rollback); throw error; }
                    if (!(error instanceof SQLException sql) || !retryable(sql)) throw error;
                    last = sql;
                } finally {
                    // Auto-commit is restored only after a commit or rollback succeeded.
                    if (ended) c.setAutoCommit(auto);
                }
            }
            try {
                // nextLong's bound is exclusive, so attempt 0 sleeps 5 to 24 ms and attempt 5
                // sleeps 5 to 149 ms. This sleep also follows the sixth failure, before the loop
                // ends.
                Thread.sleep(ThreadLocalRandom.current().nextLong(5L, 25L * (attempt + 1L)));
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new SQLException("interrupted waiting for the database", interrupted);
            }
        }
        // Reached only after six retryable failures, so last is set.
        throw Objects.requireNonNull(last);
    }

    /**
     * Walks the whole cause chain, so a wrapped retryable SQLException still counts. MySQL retries
     * on SQLState 40001, deadlock 1213 and lock wait timeout 1205. SQLite masks to the primary
     * result code, so extended busy and locked codes such as 517 reduce to 5 or 6.
     */
    private boolean retryable(SQLException error) {
        for (Throwable cause = error; cause != null; cause = cause.getCause()) if (cause instanceof SQLException sql) {
            boolean retry = switch (dialect) {
                case MYSQL -> "40001".equals(sql.getSQLState()) || sql.getErrorCode() == 1213 || sql.getErrorCode() == 1205;
                case SQLITE -> (sql.getErrorCode() & 0xff) == 5 || (sql.getErrorCode() & 0xff) == 6;
            };
            if (retry) return true;
        }
        return false;
    }

    @FunctionalInterface
    public interface Work<T> { T run(Connection connection) throws SQLException; }
}
