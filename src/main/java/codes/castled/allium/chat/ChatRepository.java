/*
 * Persists each player's nickname and chat channel choices in two SQL tables keyed by UUID text.
 * migrate has to run before the other calls so the tables exist; load reads both rows, while
 * nickname and channels each upsert one table, bumping a per-row version and refreshing
 * updated_at. Channel IDs are checked by channel and stored as a sorted comma-separated list
 * through encodeReads and decodeReads.
 */
package codes.castled.allium.chat;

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

/** Stores nicknames and chat channel preferences in SQL. */
public final class ChatRepository {
    private final ConnectionSource source;
    private final SqlDialect dialect;

    /**
     * version is the nickname row's counter; the compact constructor stores an unmodifiable copy
     * of reads, which rejects null elements.
     */
    public record State(UUID uuid, String nickname, String writeChannel, Set<String> reads, long version) {
        public State {
            reads = Set.copyOf(reads);
        }
    }

    public ChatRepository(ConnectionSource source, SqlDialect dialect) {
        this.source = source;
        this.dialect = dialect;
    }

    public void migrate() throws SQLException {
        String nicknames = "CREATE TABLE IF NOT EXISTS allium_nicknames ("
                + "uuid CHAR(36) NOT NULL PRIMARY KEY, raw_text VARCHAR(512) NULL, "
                + "format_version INT NOT NULL, version BIGINT NOT NULL, updated_at BIGINT NOT NULL)";
        String preferences = "CREATE TABLE IF NOT EXISTS allium_chat_preferences ("
                + "uuid CHAR(36) NOT NULL PRIMARY KEY, write_channel VARCHAR(32) NOT NULL, "
                + "read_channels TEXT NOT NULL, version BIGINT NOT NULL, updated_at BIGINT NOT NULL)";
        // Registered as migration 1 of the chat schema with the same two statements in both lists;
        // IF NOT EXISTS keeps them harmless on existing tables.
        new SchemaMigrator(source, dialect, System::currentTimeMillis).migrate("chat",
                List.of(Migration.of(1, "nickname and channel preferences",
                List.of(nicknames, preferences), List.of(nicknames, preferences))));
    }

    public State load(UUID id) throws SQLException {
        try (Connection c = source.connection()) {
            // Defaults apply when a row is absent: no nickname, empty write channel, no read
            // channels and version 0; the preferences table's own version is not read.
            String nickname = null; String write = ""; Set<String> reads = Set.of(); long version = 0;
            try (PreparedStatement q = c.prepareStatement(
                    "SELECT raw_text,format_version,version FROM allium_nicknames WHERE uuid=?")) {
                q.setString(1, id.toString());
                try (ResultSet r = q.executeQuery()) {
                    if (r.next()) {
                        // Only nickname format 1 is understood, the one nickname writes; any other
                        // stored format fails the whole load.
                        if (r.getInt(2) != 1) throw new SQLException("unsupported nickname format");
                        nickname = r.getString(1); version = r.getLong(3);
                    }
                }
            }
            try (PreparedStatement q = c.prepareStatement(
                    "SELECT write_channel,read_channels FROM allium_chat_preferences WHERE uuid=?")) {
                q.setString(1, id.toString());
                try (ResultSet r = q.executeQuery()) {
                    if (r.next()) { write = r.getString(1); reads = decodeReads(r.getString(2)); }
                }
            }
            return new State(id, nickname, write, reads, version);
        }
    }

    public void nickname(UUID id, String raw) throws SQLException {
        // The 512 limit mirrors the raw_text column; a null raw is allowed and stores no nickname
        // while keeping the row.
        if (raw != null && raw.length() > 512) throw new IllegalArgumentException("nickname too long");
        // SQLite uses ON CONFLICT with excluded, other dialects ON DUPLICATE KEY with VALUES; a
        // first insert writes version 1 and each later write adds one.
        String sql = dialect == SqlDialect.SQLITE
                ? "INSERT INTO allium_nicknames VALUES(?,?,1,1,?) ON CONFLICT(uuid) DO UPDATE SET "
                + "raw_text=excluded.raw_text,version=allium_nicknames.version+1,updated_at=excluded.updated_at"
                : "INSERT INTO allium_nicknames VALUES(?,?,1,1,?) ON DUPLICATE KEY UPDATE "
                + "raw_text=VALUES(raw_text),version=version+1,updated_at=VALUES(updated_at)";
        try (Connection c = source.connection(); PreparedStatement q = c.prepareStatement(sql)) {
            q.setString(1, id.toString()); q.setString(2, raw); q.setLong(3, System.currentTimeMillis());
            q.executeUpdate();
        }
    }

    public void channels(UUID id, String write, Set<String> reads) throws SQLException {
        // The write channel and every read channel are validated before a connection is opened, so
        // invalid input writes nothing.
        channel(write);
        String csv = encodeReads(reads);
        String sql = dialect == SqlDialect.SQLITE
                ? "INSERT INTO allium_chat_preferences VALUES(?,?,?,1,?) ON CONFLICT(uuid) DO UPDATE SET "
                + "write_channel=excluded.write_channel,read_channels=excluded.read_channels,"
                + "version=allium_chat_preferences.version+1,updated_at=excluded.updated_at"
                : "INSERT INTO allium_chat_preferences VALUES(?,?,?,1,?) ON DUPLICATE KEY UPDATE "
                + "write_channel=VALUES(write_channel),read_channels=VALUES(read_channels),"
                + "version=version+1,updated_at=VALUES(updated_at)";
        try (Connection c = source.connection(); PreparedStatement q = c.prepareStatement(sql)) {
            q.setString(1, id.toString()); q.setString(2, write); q.setString(3, csv);
            q.setLong(4, System.currentTimeMillis()); q.executeUpdate();
        }
    }

    public static String channel(String name) {
        // Accepts 1 to 32 lowercase letters, digits, underscores or hyphens, matching the
        // VARCHAR(32) write column.
        if (name == null || !name.matches("[a-z0-9_-]{1,32}")) throw new IllegalArgumentException("invalid channel ID");
        return name;
    }

    public static String encodeReads(Set<String> reads) {
        if (reads.size() > 64) throw new IllegalArgumentException("too many channels");
        // Sorting makes equal sets encode identically, e.g. {staff, global} becomes
        // "global,staff"; more than 64 channels or any invalid name throws.
        return String.join(",", reads.stream().map(ChatRepository::channel).sorted().toList());
    }

    public static Set<String> decodeReads(String csv) {
        if (csv.isEmpty()) return Set.of();
        Set<String> out = new LinkedHashSet<>();
        // The -1 limit keeps empty pieces, so a stray comma as in "a,,b" fails validation instead
        // of being skipped; duplicates collapse into one entry.
        for (String name : csv.split(",", -1)) out.add(channel(name));
        encodeReads(out); // reject over-limit storage
        return Set.copyOf(out);
    }
}
