/*
 * Stores which addresses each account has been seen on, plus a per-account exemption list, in two
 * SQL tables created by one version-1 migration under the "alts" component. record adds a (uuid,
 * ip) row on the first sighting and afterwards only moves last_seen forward. isAlt, linkedAccounts
 * and lastIp read that history, the first two through self-joins on ip. An exemption is one row
 * per uuid, replaced by a delete followed by an insert. Each data method opens and closes its own
 * connection; the dialect picks the insert syntax and the clock is passed only to the migrator.
 */
package codes.castled.allium.alts;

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
import java.util.Optional;
import java.util.UUID;
import java.util.function.LongSupplier;

/** Owns the IP-observation table and the small exemption allowlist. */
public final class AltRepository {
    public static final String COMPONENT = "alts";

    public record Exemption(UUID uuid, String actor, String reason, long createdAt) {}

    private final ConnectionSource connections;
    private final SqlDialect dialect;
    private final LongSupplier clock;

    public AltRepository(ConnectionSource connections, SqlDialect dialect, LongSupplier clock) {
        this.connections = connections;
        this.dialect = dialect;
        this.clock = clock;
    }

    /**
     * Both tables and the ip index ship as one migration, and the same statement list fills both
     * statement arguments of Migration.of. The (ip, first_seen) index matches the ip join and the
     * first_seen comparison in isAlt.
     */
    static List<Migration> migrations() {
        List<String> schema = List.of(
                "CREATE TABLE IF NOT EXISTS allium_ip_history (uuid CHAR(36) NOT NULL, ip VARCHAR(64) NOT NULL, first_seen BIGINT NOT NULL, last_seen BIGINT NOT NULL, PRIMARY KEY (uuid, ip))",
                "CREATE INDEX allium_ip_history_by_ip ON allium_ip_history (ip, first_seen)",
                "CREATE TABLE IF NOT EXISTS allium_alt_exemptions (uuid CHAR(36) NOT NULL PRIMARY KEY, actor VARCHAR(64) NOT NULL, reason VARCHAR(255) NOT NULL, created_at BIGINT NOT NULL)");
        return List.of(Migration.of(1, "IP history and alt exemptions", schema, schema));
    }

    public int migrate() throws SQLException { return new SchemaMigrator(connections, dialect, clock).migrate(COMPONENT, migrations()); }

    /** Records one address observation. Later sightings never rewrite the first observation. */
    public void record(UUID uuid, String ip, long now) throws SQLException {
        // The (uuid, ip) primary key turns the insert into a no-op on a repeat sighting, so
        // executeUpdate returns 1 only for a new pair. On that first sighting both timestamps are
        // set and the method stops here, so first_seen keeps the first observation.
        try (Connection c = connections.connection()) {
            String insert = dialect == SqlDialect.MYSQL
                    ? "INSERT IGNORE INTO allium_ip_history (uuid, ip, first_seen, last_seen) VALUES (?, ?, ?, ?)"
                    : "INSERT OR IGNORE INTO allium_ip_history (uuid, ip, first_seen, last_seen) VALUES (?, ?, ?, ?)";
            try (PreparedStatement s = c.prepareStatement(insert)) {
                s.setString(1, uuid.toString()); s.setString(2, ip); s.setLong(3, now); s.setLong(4, now);
                if (s.executeUpdate() == 1) return;
            }
            // The last_seen < ? guard keeps last_seen from moving backwards. With last_seen 2000,
            // a call with now 1500 or 2000 changes nothing, and one with 2500 sets it to 2500.
            try (PreparedStatement s = c.prepareStatement("UPDATE allium_ip_history SET last_seen = ? WHERE uuid = ? AND ip = ? AND last_seen < ?")) {
                s.setLong(1, now); s.setString(2, uuid.toString()); s.setString(3, ip); s.setLong(4, now); s.executeUpdate();
            }
        }
    }

    /** True when another account first claimed the same address before this account did. */
    public boolean isAlt(UUID uuid, String ip) throws SQLException {
        // The strict < on first_seen means the earlier claimant is never the alt. If A was first
        // seen at 100 and B at 200 on one address, isAlt(B) is true and isAlt(A) is false. Equal
        // times flag neither, and a pair with no row gives false.
        try (Connection c = connections.connection();
             PreparedStatement s = c.prepareStatement("SELECT 1 FROM allium_ip_history mine JOIN allium_ip_history other ON other.ip = mine.ip AND other.uuid <> mine.uuid AND other.first_seen < mine.first_seen WHERE mine.uuid = ? AND mine.ip = ? LIMIT 1")) {
            s.setString(1, uuid.toString()); s.setString(2, ip);
            try (ResultSet r = s.executeQuery()) { return r.next(); }
        }
    }

    public List<UUID> linkedAccounts(UUID uuid, int limit) throws SQLException {
        // Returns every other account that shares any of this account's addresses, newest first by
        // its latest last_seen on those shared addresses.
        try (Connection c = connections.connection();
             PreparedStatement s = c.prepareStatement(
                     "SELECT other.uuid, MAX(other.last_seen) AS seen FROM allium_ip_history mine JOIN allium_ip_history other "
                     + "ON other.ip = mine.ip AND other.uuid <> mine.uuid WHERE mine.uuid = ? GROUP BY other.uuid ORDER BY seen DESC LIMIT ?")) {
            // A limit of 0 or below is raised to 1.
            s.setString(1, uuid.toString()); s.setInt(2, Math.max(1, limit));
            List<UUID> out = new ArrayList<>();
            try (ResultSet r = s.executeQuery()) { while (r.next()) out.add(UUID.fromString(r.getString(1))); }
            return out;
        }
    }

    public Optional<String> lastIp(UUID uuid) throws SQLException {
        // Picks the address with the greatest last_seen, or empty when the account has no history.
        try (Connection c = connections.connection();
             PreparedStatement s = c.prepareStatement("SELECT ip FROM allium_ip_history WHERE uuid = ? ORDER BY last_seen DESC LIMIT 1")) {
            s.setString(1, uuid.toString());
            try (ResultSet r = s.executeQuery()) { return r.next() ? Optional.of(r.getString(1)) : Optional.empty(); }
        }
    }

    public Optional<Exemption> exemption(UUID uuid) throws SQLException {
        try (Connection c = connections.connection();
             PreparedStatement s = c.prepareStatement("SELECT actor, reason, created_at FROM allium_alt_exemptions WHERE uuid = ?")) {
            s.setString(1, uuid.toString());
            try (ResultSet r = s.executeQuery()) { return r.next() ? Optional.of(new Exemption(uuid, r.getString(1), r.getString(2), r.getLong(3))) : Optional.empty(); }
        }
    }

    public void exempt(UUID uuid, String actor, String reason, long now) throws SQLException {
        try (Connection c = connections.connection()) {
            // Deleting any existing row first makes the insert act as a replace, so a second
            // exempt call overwrites actor, reason and time instead of colliding on the uuid
            // primary key.
            try (PreparedStatement del = c.prepareStatement("DELETE FROM allium_alt_exemptions WHERE uuid = ?")) {
                del.setString(1, uuid.toString()); del.executeUpdate();
            }
            try (PreparedStatement ins = c.prepareStatement("INSERT INTO allium_alt_exemptions (uuid, actor, reason, created_at) VALUES (?, ?, ?, ?)")) {
                ins.setString(1, uuid.toString());
                // Actor and reason are cut to the column widths of 64 and 255 characters, so
                // over-long text still fits.
                ins.setString(2, actor.length() > 64 ? actor.substring(0, 64) : actor);
                ins.setString(3, reason.length() > 255 ? reason.substring(0, 255) : reason);
                ins.setLong(4, now);
                ins.executeUpdate();
            }
        }
    }

    public boolean unexempt(UUID uuid) throws SQLException {
        try (Connection c = connections.connection();
             PreparedStatement s = c.prepareStatement("DELETE FROM allium_alt_exemptions WHERE uuid = ?")) {
            s.setString(1, uuid.toString());
            // Because uuid is the primary key, at most one row is deleted; true means an exemption
            // existed.
            return s.executeUpdate() == 1;
        }
    }
}
