/*
 * Persists moderation state in SQL: one row per player for vanish, mutes, bans, freezes and jail
 * assignments, one row per named jail, and append-only warning/note history and audit tables.
 * Writes go through upsert, which builds MySQL's ON DUPLICATE KEY UPDATE or an ON CONFLICT clause
 * from the same key and column lists. Bans, freezes, jails and jail assignments write an audit row
 * inside the same transaction as the change. Timestamps come from the injected clock, and mute and
 * ban reads treat a NULL expires_at as permanent. The tables these queries use are created by the
 * migration that migrate() applies.
 */
package codes.castled.allium.moderation;

import codes.castled.allium.storage.ConnectionSource;
import codes.castled.allium.storage.Migration;
import codes.castled.allium.storage.SchemaMigrator;
import codes.castled.allium.storage.SqlDialect;
import codes.castled.allium.teleport.SavedLocation;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.function.LongSupplier;

import org.jetbrains.annotations.Nullable;

/**
 * SQL storage for vanish, mutes, bans, freezes, jails, jailed players, warnings, notes and the
 * moderation audit log. Every method opens its own connection; methods that change more than one
 * row run in one transaction.
 */
public final class ModerationRepository {
    /**
     * Key under which SchemaMigrator tracks this module's applied migrations.
     */
    public static final String COMPONENT = "moderation";

    /**
     * Table names are spliced into statement text rather than bound, so they stay fixed constants;
     * only values travel through ? placeholders.
     */
    private static final String VANISH = "allium_vanished";
    private static final String MUTES = "allium_mutes";
    private static final String BANS = "allium_bans";
    private static final String FROZEN = "allium_frozen";
    private static final String JAILS = "allium_jails";
    private static final String JAILED = "allium_jailed";
    private static final String HISTORY = "allium_moderation_history";
    private static final String AUDIT = "allium_moderation_audit";

    /**
     * Values of the history table's kind column, which is VARCHAR(8); "WARNING" is 7 characters
     * and fits.
     */
    private static final String KIND_WARNING = "WARNING";
    private static final String KIND_NOTE = "NOTE";

    /**
     * Each public method asks this for a fresh connection and closes it with try-with-resources.
     */
    private final ConnectionSource connections;
    private final SqlDialect dialect;
    /**
     * Supplies created_at and updated_at values and the "now" that active mutes and bans are
     * compared against, so expires_at must be on the same scale.
     */
    private final LongSupplier clock;

    /**
     * A unit of work run on the transaction's connection; a thrown SQLException makes
     * transaction() roll back.
     */
    @FunctionalInterface
    private interface Work<T> {
        /**
         * Whatever this returns becomes transaction()'s result, which is why void-like callers
         * return null.
         */
        T run(Connection connection) throws SQLException;
    }

    /**
     * Maps the ResultSet's current row; rows() moves the cursor itself, so a reader must not call
     * next().
     */
    @FunctionalInterface
    private interface Row<T> {
        /**
         * Readers in this class address columns by position, so they depend on the column order of
         * the SELECT they are paired with.
         */
        T read(ResultSet row) throws SQLException;
    }

    /**
     * Nothing is checked here; the dialect later decides upsert syntax and how generated ids are
     * read back.
     */
    public ModerationRepository(ConnectionSource connections, SqlDialect dialect, LongSupplier clock) {
        this.connections = connections;
        this.dialect = dialect;
        this.clock = clock;
    }

    // ---- Schema ---------------------------------------------------------------------------

    static List<Migration> migrations() {
        // Only the auto-numbered id columns are spelled differently per engine.
        String sqliteId = "id INTEGER PRIMARY KEY AUTOINCREMENT";
        // MySQL form of the same column.
        String mysqlId = "id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY";
        // Version 1 of the schema, given as two statement lists built from one template that
        // differ only in the id column definition.
        return List.of(Migration.of(1, "vanish, mutes, bans, freezes, jails, history and audit",
                schema(sqliteId), schema(mysqlId)));
    }

    /**
     * Builds every table and index; an expires_at column that allows NULL holds permanent entries,
     * which the active-mute and active-ban queries keep.
     */
    private static List<String> schema(String id) {
        // Shared by jails and jailed players, in the same order as LOCATION_COLUMNS, which
        // location() reads starting at world_id.
        String location = "world_id CHAR(36) NOT NULL, world_name VARCHAR(255) NOT NULL, "
                + "x DOUBLE NOT NULL, y DOUBLE NOT NULL, z DOUBLE NOT NULL, yaw FLOAT NOT NULL, pitch FLOAT NOT NULL";
        // The indexes back the lookups below: bans by address, jailed players by jail, history by
        // player, kind and time to match listHistory's filter and order, and audit by target and
        // time.
        return List.of(
                "CREATE TABLE IF NOT EXISTS " + VANISH + " (uuid CHAR(36) NOT NULL PRIMARY KEY, "
                        + "vanished BOOLEAN NOT NULL, actor VARCHAR(128) NOT NULL, updated_at BIGINT NOT NULL)",
                "CREATE TABLE IF NOT EXISTS " + MUTES + " (player_uuid CHAR(36) NOT NULL PRIMARY KEY, "
                        + "player_name VARCHAR(128) NOT NULL, actor_name VARCHAR(128) NOT NULL, "
                        + "reason VARCHAR(256) NOT NULL, created_at BIGINT NOT NULL, expires_at BIGINT NULL)",
                "CREATE TABLE IF NOT EXISTS " + BANS + " (player_uuid CHAR(36) NOT NULL PRIMARY KEY, "
                        + "player_name VARCHAR(128) NOT NULL, actor_name VARCHAR(128) NOT NULL, "
                        + "reason VARCHAR(256) NOT NULL, created_at BIGINT NOT NULL, expires_at BIGINT NULL, "
                        + "ip_address VARCHAR(64) NULL)",
                "CREATE INDEX allium_bans_by_ip ON " + BANS + " (ip_address)",
                "CREATE TABLE IF NOT EXISTS " + FROZEN + " (player_uuid CHAR(36) NOT NULL PRIMARY KEY, "
                        + "player_name VARCHAR(128) NOT NULL, actor_name VARCHAR(128) NOT NULL, "
                        + "reason VARCHAR(256) NOT NULL, created_at BIGINT NOT NULL)",
                "CREATE TABLE IF NOT EXISTS " + JAILS + " (name VARCHAR(32) NOT NULL PRIMARY KEY, "
                        + location + ", actor_name VARCHAR(128) NOT NULL, updated_at BIGINT NOT NULL)",
                "CREATE TABLE IF NOT EXISTS " + JAILED + " (player_uuid CHAR(36) NOT NULL PRIMARY KEY, "
                        + "player_name VARCHAR(128) NOT NULL, actor_name VARCHAR(128) NOT NULL, "
                        + "reason VARCHAR(256) NOT NULL, created_at BIGINT NOT NULL, jail_name VARCHAR(32) NOT NULL, "
                        + location + ", expires_at BIGINT NULL)",
                "CREATE INDEX allium_jailed_by_jail ON " + JAILED + " (jail_name)",
                "CREATE TABLE IF NOT EXISTS " + HISTORY + " (" + id + ", kind VARCHAR(8) NOT NULL, "
                        + "player_uuid CHAR(36) NOT NULL, target_name VARCHAR(128) NOT NULL, "
                        + "actor_name VARCHAR(128) NOT NULL, reason VARCHAR(256) NOT NULL, created_at BIGINT NOT NULL)",
                "CREATE INDEX allium_moderation_history_by_player ON " + HISTORY + " (player_uuid, kind, created_at)",
                "CREATE TABLE IF NOT EXISTS " + AUDIT + " (" + id + ", created_at BIGINT NOT NULL, "
                        + "action VARCHAR(64) NOT NULL, actor_name VARCHAR(128) NOT NULL, target_uuid CHAR(36) NULL, "
                        + "target_name VARCHAR(128) NULL, detail TEXT NOT NULL)",
                "CREATE INDEX allium_moderation_audit_by_target ON " + AUDIT + " (target_uuid, created_at)");
    }

    /**
     * Hands both schema variants to SchemaMigrator under COMPONENT with this repository's dialect
     * and clock, and returns the migrator's result.
     */
    public int migrate() throws SQLException {
        return new SchemaMigrator(connections, dialect, clock).migrate(COMPONENT, migrations());
    }

    // ---- Static helpers shared by the records ---------------------------------------------

    /** The trimmed name, or the UUID's text when the name is blank. */
    public static String playerName(UUID uuid, String name) {
        // For example, (uuid, "  Steve ") gives "Steve", while (uuid, "   ") or a null name gives
        // the UUID text.
        return name == null || name.isBlank() ? String.valueOf(uuid) : name.trim();
    }

    /** The trimmed actor name, or "Console" when blank. */
    public static String actorName(String actor) {
        // audit() passes every actor through this, so stored audit rows carry a non-blank actor.
        return actor == null || actor.isBlank() ? "Console" : actor.trim();
    }

    /** The trimmed address, or null when blank. */
    public static @Nullable String ipAddress(String ip) {
        // A blank address becomes null, so the ip_address column stays NULL and the address
        // lookups below return early without a query.
        return ip == null || ip.isBlank() ? null : ip.trim();
    }

    /**
     * Jail names are keys: trimmed, lower case, 1 to 32 of {@code [a-z0-9_-]} (the importer applies
     * the same rule before it builds a record).
     *
     * @throws IllegalArgumentException for any other name
     */
    public static String jailName(String raw) {
        // For example, " Main_Jail " becomes "main_jail"; "jail one" fails on the space, and a
        // null becomes "", which fails the length of at least one.
        String name = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        // String.matches requires the whole text to match, so any stray character anywhere rejects
        // the name.
        if (!name.matches("[a-z0-9_-]{1,32}")) {
            throw new IllegalArgumentException("invalid jail name: " + raw);
        }
        return name;
    }

    /** @throws IllegalArgumentException when the location is missing or holds a non-finite value */
    public static void validateLocation(SavedLocation location) {
        // Jail rows store world_id as NOT NULL text, so a location without a world id is refused
        // up front.
        if (location == null || location.worldId() == null) {
            throw new IllegalArgumentException("a location with a world is required");
        }
        // NaN or infinite coordinates are refused here, so only finite numbers reach the DOUBLE
        // and FLOAT location columns.
        if (!Double.isFinite(location.x()) || !Double.isFinite(location.y()) || !Double.isFinite(location.z())
                || !Float.isFinite(location.yaw()) || !Float.isFinite(location.pitch())) {
            throw new IllegalArgumentException("location coordinates must be finite");
        }
    }

    /**
     * The key a literal-address ban is stored under: the same address always maps to the same
     * UUID, so a second ban on it replaces the first.
     */
    public static UUID ipBanUuid(String ip) {
        String normalized = ip == null ? "" : ip.trim().toLowerCase(Locale.ROOT);
        // The prefix keeps these keys apart from name-based UUIDs made from the bare address text.
        return UUID.nameUUIDFromBytes(("allium:ip-ban:" + normalized).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Whether the text is an IPv4 dotted quad or an IPv6 literal. Player names hold neither dots
     * nor colons, so a name never passes. No name lookup is made.
     */
    public static boolean isLiteralIp(String raw) {
        if (raw == null) return false;
        String text = raw.trim();
        // No IPv4 or IPv6 literal needs more than 45 characters, so longer text is refused before
        // any pattern work.
        if (text.isEmpty() || text.length() > 45) return false;
        if (text.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            for (String part : text.split("\\.")) {
                // Each part has at most three digits, so parseInt cannot overflow.
                if (Integer.parseInt(part) > 255) return false;
            }
            return true;
        }
        // An IPv6 literal: hex groups and colons, optionally ending in a dotted quad. With a
        // colon present, InetAddress parses the text as a literal and never resolves it.
        if (text.indexOf(':') < 0 || !text.matches("[0-9A-Fa-f:.]+")) return false;
        // The character check above lets only hex digits, colons and dots through, and the colon
        // makes InetAddress treat the text as a literal.
        try {
            InetAddress.getByName(text);
            return true;
        } catch (UnknownHostException | SecurityException invalid) {
            return false;
        }
    }

    // ---- Vanish ---------------------------------------------------------------------------

    public Collection<UUID> loadVanishedPlayers() throws SQLException {
        // Binds true, so only currently vanished players come back; un-vanishing leaves a row with
        // vanished false rather than deleting it.
        return rows("SELECT uuid FROM " + VANISH + " WHERE vanished = ?", r -> UUID.fromString(r.getString(1)), true);
    }

    public boolean loadVanished(UUID uuid) throws SQLException {
        // A player with no row has never been stored as vanished and reads as false.
        return row("SELECT vanished FROM " + VANISH + " WHERE uuid = ?", r -> r.getBoolean(1), uuid.toString())
                .orElse(false);
    }

    /**
     * Upserts the player's single row, so toggling keeps one row and refreshes actor and
     * updated_at each time.
     */
    public void setVanished(UUID uuid, boolean vanished, String actor) throws SQLException {
        // A single statement, so it uses a plain connection instead of transaction().
        try (Connection c = connections.connection()) {
            upsert(c, VANISH, List.of("uuid"), List.of("vanished", "actor", "updated_at"),
                    uuid.toString(), vanished, actorName(actor), clock.getAsLong());
        }
    }

    // ---- Mutes ----------------------------------------------------------------------------

    private static final String MUTE_COLUMNS = "player_uuid, player_name, actor_name, reason, created_at, expires_at";

    /**
     * Expired mutes are filtered out here but stay in the table until removeMute deletes them.
     */
    public List<MuteRecord> loadActiveMutes() throws SQLException {
        // The clock is read once per call, and that value is bound as the cutoff for every row.
        return rows("SELECT " + MUTE_COLUMNS + " FROM " + MUTES + " WHERE expires_at IS NULL OR expires_at > ?",
                ModerationRepository::mute, clock.getAsLong());
    }

    /**
     * The parentheses keep the expiry test inside the player filter; without them the OR would
     * match other players' permanent mutes.
     */
    public Optional<MuteRecord> loadActiveMute(UUID uuid) throws SQLException {
        return row("SELECT " + MUTE_COLUMNS + " FROM " + MUTES
                + " WHERE player_uuid = ? AND (expires_at IS NULL OR expires_at > ?)", ModerationRepository::mute,
                uuid.toString(), clock.getAsLong());
    }

    /** Inserts or replaces the player's one mute row. */
    public void saveMute(MuteRecord record) throws SQLException {
        // Unlike bans and freezes, a mute writes no audit row, so a plain connection is enough.
        try (Connection c = connections.connection()) {
            upsert(c, MUTES, List.of("player_uuid"),
                    List.of("player_name", "actor_name", "reason", "created_at", "expires_at"),
                    record.playerUuid().toString(), record.playerName(), record.actorName(), record.reason(),
                    record.createdAt(), record.expiresAt());
        }
    }

    /**
     * True whenever a row was deleted, including a mute that had already expired.
     */
    public boolean removeMute(UUID uuid) throws SQLException {
        try (Connection c = connections.connection()) {
            return delete(c, MUTES, "player_uuid", uuid.toString()) > 0;
        }
    }

    /**
     * Column positions follow MUTE_COLUMNS; expires_at goes through nullableLong so a permanent
     * mute keeps a null expiry instead of 0.
     */
    private static MuteRecord mute(ResultSet r) throws SQLException {
        return new MuteRecord(UUID.fromString(r.getString(1)), r.getString(2), r.getString(3), r.getString(4),
                r.getLong(5), nullableLong(r, 6));
    }

    // ---- Bans -----------------------------------------------------------------------------

    private static final String BAN_COLUMNS = "player_uuid, player_name, actor_name, reason, created_at, expires_at, ip_address";

    /**
     * Same active filter as mutes: NULL expiry or expiry later than the clock's current value.
     */
    public List<BanRecord> loadActiveBans() throws SQLException {
        return rows("SELECT " + BAN_COLUMNS + " FROM " + BANS + " WHERE expires_at IS NULL OR expires_at > ?",
                ModerationRepository::ban, clock.getAsLong());
    }

    /**
     * player_uuid is the primary key, so at most one row matches.
     */
    public Optional<BanRecord> loadActiveBan(UUID uuid) throws SQLException {
        return row("SELECT " + BAN_COLUMNS + " FROM " + BANS
                + " WHERE player_uuid = ? AND (expires_at IS NULL OR expires_at > ?)", ModerationRepository::ban,
                uuid.toString(), clock.getAsLong());
    }

    /** The newest active ban on the address, whichever account it was placed on. */
    public Optional<BanRecord> loadBanByIp(String ip) throws SQLException {
        // Normalises first, so a blank address returns empty without opening a connection.
        String address = ipAddress(ip);
        if (address == null) return Optional.empty();
        // row() keeps the first row, and the descending order makes that the newest; with bans at
        // created_at 100 and 200 on one address, the 200 one is returned.
        return row("SELECT " + BAN_COLUMNS + " FROM " + BANS
                + " WHERE ip_address = ? AND (expires_at IS NULL OR expires_at > ?) ORDER BY created_at DESC",
                ModerationRepository::ban, address, clock.getAsLong());
    }

    /** Inserts or replaces the player's ban and audits it in the same transaction. */
    public void saveBan(BanRecord ban) throws SQLException {
        // The upsert and its audit row commit together or roll back together.
        transaction(c -> {
            upsert(c, BANS, List.of("player_uuid"),
                    List.of("player_name", "actor_name", "reason", "created_at", "expires_at", "ip_address"),
                    ban.playerUuid().toString(), ban.playerName(), ban.actorName(), ban.reason(), ban.createdAt(),
                    ban.expiresAt(), ban.ipAddress());
            // For example, a permanent ban without an address reads "reason=griefing
            // expires_at=null", since string concatenation writes a null expiry as null.
            audit(c, "BAN", ban.actorName(), ban.playerUuid(), ban.playerName(),
                    "reason=" + ban.reason() + " expires_at=" + ban.expiresAt()
                            + (ban.ipAddress() == null ? "" : " ip=" + ban.ipAddress()));
            // Work must return a value; this result is discarded.
            return null;
        });
    }

    /**
     * Deletes regardless of expiry, and audits only when a row actually went away.
     */
    public boolean removeBan(UUID uuid, String actor) throws SQLException {
        return transaction(c -> {
            int removed = delete(c, BANS, "player_uuid", uuid.toString());
            // The target name is null because the deleted row that held it is gone.
            if (removed > 0) audit(c, "UNBAN", actorName(actor), uuid, null, "");
            return removed > 0;
        });
    }

    /** Removes every ban carrying the address; returns how many were removed. */
    public int removeBansByIp(String ip, String actor) throws SQLException {
        // A blank address removes nothing and returns 0 before any connection is opened.
        String address = ipAddress(ip);
        if (address == null) return 0;
        // Several accounts can share one address, so this can delete more than one row; the single
        // audit row records the count.
        return transaction(c -> {
            int removed = delete(c, BANS, "ip_address", address);
            // Only the address and count are recorded; no target UUID is stored for an
            // address-wide unban.
            if (removed > 0) audit(c, "UNBAN_IP", actorName(actor), null, null, "ip=" + address + " removed=" + removed);
            return removed;
        });
    }

    /**
     * Column positions follow BAN_COLUMNS; the address in column seven may be null.
     */
    private static BanRecord ban(ResultSet r) throws SQLException {
        return new BanRecord(UUID.fromString(r.getString(1)), r.getString(2), r.getString(3), r.getString(4),
                r.getLong(5), nullableLong(r, 6), r.getString(7));
    }

    // ---- Freezes --------------------------------------------------------------------------

    private static final String FREEZE_COLUMNS = "player_uuid, player_name, actor_name, reason, created_at";

    /**
     * Freezes have no expiry column, so every stored row is returned.
     */
    public List<FreezeRecord> loadFrozenPlayers() throws SQLException {
        return rows("SELECT " + FREEZE_COLUMNS + " FROM " + FROZEN, ModerationRepository::freeze);
    }

    public Optional<FreezeRecord> loadFrozen(UUID uuid) throws SQLException {
        // player_uuid is the key, so at most one row matches.
        return row("SELECT " + FREEZE_COLUMNS + " FROM " + FROZEN + " WHERE player_uuid = ?", ModerationRepository::freeze,
                uuid.toString());
    }

    /**
     * Replaces any earlier freeze for the player and audits it in the same transaction.
     */
    public void setFrozen(FreezeRecord record) throws SQLException {
        transaction(c -> {
            upsert(c, FROZEN, List.of("player_uuid"), List.of("player_name", "actor_name", "reason", "created_at"),
                    record.playerUuid().toString(), record.playerName(), record.actorName(), record.reason(),
                    record.createdAt());
            // The audit detail holds only the reason, since freezes carry no expiry.
            audit(c, "FREEZE", record.actorName(), record.playerUuid(), record.playerName(), "reason=" + record.reason());
            return null;
        });
    }

    /**
     * Audits only when a row was removed, with a null target name as for unbans.
     */
    public boolean removeFrozen(UUID uuid, String actor) throws SQLException {
        return transaction(c -> {
            int removed = delete(c, FROZEN, "player_uuid", uuid.toString());
            if (removed > 0) audit(c, "UNFREEZE", actorName(actor), uuid, null, "");
            return removed > 0;
        });
    }

    /**
     * Column positions follow FREEZE_COLUMNS.
     */
    private static FreezeRecord freeze(ResultSet r) throws SQLException {
        return new FreezeRecord(UUID.fromString(r.getString(1)), r.getString(2), r.getString(3), r.getString(4),
                r.getLong(5));
    }

    // ---- Jails ----------------------------------------------------------------------------

    private static final String LOCATION_COLUMNS = "world_id, world_name, x, y, z, yaw, pitch";

    /**
     * The name is column one, so the location is read from column two onward.
     */
    public List<JailRecord> loadJails() throws SQLException {
        return rows("SELECT name, " + LOCATION_COLUMNS + " FROM " + JAILS, ModerationRepository::jail);
    }

    /**
     * Normalises the name before querying, so "Main" finds "main"; an invalid name throws
     * IllegalArgumentException before any query runs.
     */
    public Optional<JailRecord> loadJail(String name) throws SQLException {
        return row("SELECT name, " + LOCATION_COLUMNS + " FROM " + JAILS + " WHERE name = ?", ModerationRepository::jail,
                jailName(name));
    }

    /**
     * Seven location columns follow the name, matching the SELECTs above.
     */
    private static JailRecord jail(ResultSet r) throws SQLException {
        return new JailRecord(r.getString(1), location(r, 2));
    }

    /** Creates the jail or moves an existing one. */
    public void saveJail(JailRecord jail, String actor) throws SQLException {
        // The jail's name is stored as given, while loadJail and deleteJail look up
        // jailName(name), so a stored name must already be in that form to be found again.
        SavedLocation l = jail.location();
        transaction(c -> {
            // Values follow the key-then-columns order that upsert expects: the name first, then
            // the location, actor and time.
            upsert(c, JAILS, List.of("name"),
                    List.of("world_id", "world_name", "x", "y", "z", "yaw", "pitch", "actor_name", "updated_at"),
                    jail.name(), l.worldId().toString(), worldName(l), l.x(), l.y(), l.z(), l.yaw(), l.pitch(),
                    actorName(actor), clock.getAsLong());
            // No target UUID; the jail name stands in the target-name column, and describe() gives
            // text such as "world=world x=10.5 y=64.0 z=-3.0".
            audit(c, "JAIL_SET", actorName(actor), null, jail.name(), describe(l));
            return null;
        });
    }

    /**
     * The name is normalised outside the transaction, so an invalid one throws before a connection
     * is opened.
     */
    public boolean deleteJail(String name, String actor) throws SQLException {
        String key = jailName(name);
        return transaction(c -> {
            int removed = delete(c, JAILS, "name", key);
            // Audited only when a jail row was actually deleted.
            if (removed > 0) audit(c, "JAIL_DELETE", actorName(actor), null, key, "");
            return removed > 0;
        });
    }

    // ---- Jailed players -------------------------------------------------------------------

    private static final String JAILED_COLUMNS = "player_uuid, player_name, actor_name, reason, created_at, jail_name, "
            + LOCATION_COLUMNS + ", expires_at";

    /**
     * No expiry filter here, unlike mutes and bans; every stored assignment is returned.
     */
    public List<JailAssignment> loadJailedPlayers() throws SQLException {
        return rows("SELECT " + JAILED_COLUMNS + " FROM " + JAILED, ModerationRepository::assignment);
    }

    /**
     * player_uuid is the key, so at most one row matches.
     */
    public Optional<JailAssignment> loadJailed(UUID uuid) throws SQLException {
        return row("SELECT " + JAILED_COLUMNS + " FROM " + JAILED + " WHERE player_uuid = ?",
                ModerationRepository::assignment, uuid.toString());
    }

    /**
     * Stores (or replaces) the player's jail assignment.
     *
     * @return false, with nothing written, when the assignment names a jail that does not exist
     */
    public boolean setJailed(JailAssignment assignment) throws SQLException {
        // The return location is written into allium_jailed's own location columns, separate from
        // the jail's position.
        SavedLocation l = assignment.returnLocation();
        return transaction(c -> {
            // The jail check runs on the transaction's connection, ahead of the write.
            try (PreparedStatement q = c.prepareStatement("SELECT 1 FROM " + JAILS + " WHERE name = ?")) {
                q.setString(1, assignment.jailName());
                try (ResultSet r = q.executeQuery()) {
                    // Returning false ends the work normally, so transaction() commits with
                    // nothing written.
                    if (!r.next()) return false;
                }
            }
            // Values follow the key-then-columns order upsert expects: player UUID, then 13
            // columns ending with expires_at.
            upsert(c, JAILED, List.of("player_uuid"),
                    List.of("player_name", "actor_name", "reason", "created_at", "jail_name", "world_id", "world_name",
                            "x", "y", "z", "yaw", "pitch", "expires_at"),
                    assignment.playerUuid().toString(), assignment.playerName(), assignment.actorName(),
                    assignment.reason(), assignment.createdAt(), assignment.jailName(), l.worldId().toString(),
                    worldName(l), l.x(), l.y(), l.z(), l.yaw(), l.pitch(), assignment.expiresAt());
            // Audited in the same transaction, so a failed write leaves no JAIL row behind.
            audit(c, "JAIL", assignment.actorName(), assignment.playerUuid(), assignment.playerName(),
                    "jail=" + assignment.jailName() + " expires_at=" + assignment.expiresAt()
                            + " reason=" + assignment.reason());
            return true;
        });
    }

    /**
     * Audited only when a jail assignment was actually deleted.
     */
    public boolean removeJailed(UUID uuid, String actor) throws SQLException {
        return transaction(c -> {
            int removed = delete(c, JAILED, "player_uuid", uuid.toString());
            if (removed > 0) audit(c, "UNJAIL", actorName(actor), uuid, null, "");
            return removed > 0;
        });
    }

    /**
     * JAILED_COLUMNS has 6 leading columns, 7 location columns at positions 7 to 13, and
     * expires_at at 14.
     */
    private static JailAssignment assignment(ResultSet r) throws SQLException {
        return new JailAssignment(UUID.fromString(r.getString(1)), r.getString(2), r.getString(3), r.getString(4),
                r.getLong(5), r.getString(6), location(r, 7), nullableLong(r, 14));
    }

    // ---- Warnings and notes ---------------------------------------------------------------

    public HistoryEntry addWarning(UUID uuid, String targetName, String actor, String reason) throws SQLException {
        // Warnings and notes share one table and differ only in the kind value.
        return addHistory(KIND_WARNING, uuid, targetName, actor, reason);
    }

    public HistoryEntry addNote(UUID uuid, String targetName, String actor, String reason) throws SQLException {
        // Same history table as warnings, stored under the NOTE kind.
        return addHistory(KIND_NOTE, uuid, targetName, actor, reason);
    }

    /** Newest first, at most {@code limit} rows. */
    public List<HistoryEntry> listWarnings(UUID uuid, int limit) throws SQLException {
        // A limit of zero or less returns every warning; see listHistory.
        return listHistory(KIND_WARNING, uuid, limit);
    }

    /** Newest first, at most {@code limit} rows. */
    public List<HistoryEntry> listNotes(UUID uuid, int limit) throws SQLException {
        // A limit of zero or less returns every note; see listHistory.
        return listHistory(KIND_NOTE, uuid, limit);
    }

    /**
     * Returns the entry with the id the database assigned, rather than the draft's placeholder 0.
     */
    private HistoryEntry addHistory(String kind, UUID uuid, String targetName, String actor, String reason)
            throws SQLException {
        // Built first so the stored values are the normalised ones the caller gets back.
        HistoryEntry draft = new HistoryEntry(0L, uuid, targetName, actor, reason, clock.getAsLong());
        // Run in a transaction so that, on SQLite, the insert and the last_insert_rowid query
        // share one connection.
        return transaction(c -> {
            // The id comes from insertReturningId, which needs the dialect-specific path below.
            long id = insertReturningId(c, "INSERT INTO " + HISTORY
                            + " (kind, player_uuid, target_name, actor_name, reason, created_at) VALUES (?, ?, ?, ?, ?, ?)",
                    kind, uuid.toString(), draft.targetName(), draft.actorName(), draft.reason(), draft.createdAt());
            // Rebuilds the entry with the real id while keeping the draft's stored values.
            return new HistoryEntry(id, uuid, draft.targetName(), draft.actorName(), draft.reason(), draft.createdAt());
        });
    }

    /**
     * Lists one kind of history for a player, newest first.
     */
    private List<HistoryEntry> listHistory(String kind, UUID uuid, int limit) throws SQLException {
        // The id tie-break orders entries made at the same clock value with the later insert
        // first.
        try (Connection c = connections.connection();
             PreparedStatement q = c.prepareStatement("SELECT id, player_uuid, target_name, actor_name, reason, created_at FROM "
                     + HISTORY + " WHERE player_uuid = ? AND kind = ? ORDER BY created_at DESC, id DESC")) {
            q.setString(1, uuid.toString());
            q.setString(2, kind);
            // JDBC treats a max-row count of 0 as no limit, so a limit of 5 caps at 5 while 0 or
            // -3 returns all rows.
            q.setMaxRows(Math.max(0, limit));
            List<HistoryEntry> out = new ArrayList<>();
            try (ResultSet r = q.executeQuery()) {
                // The loop applies the same cap again, so the result stays within limit even if
                // the driver ignores setMaxRows.
                while (r.next() && (limit <= 0 || out.size() < limit)) {
                    out.add(new HistoryEntry(r.getLong(1), UUID.fromString(r.getString(2)), r.getString(3),
                            r.getString(4), r.getString(5), r.getLong(6)));
                }
            }
            return out;
        }
    }

    // ---- Audit ----------------------------------------------------------------------------

    public void recordAudit(String action, String actor, @Nullable UUID targetUuid, @Nullable String targetName,
                            String detail) throws SQLException {
        // A single insert on an auto-commit connection, outside any transaction.
        try (Connection c = connections.connection()) {
            audit(c, action, actor, targetUuid, targetName, detail);
        }
    }

    /**
     * Shared by recordAudit and the transactional writes; given their connection, it commits or
     * rolls back with them.
     */
    private void audit(Connection c, String action, String actor, @Nullable UUID targetUuid,
                       @Nullable String targetName, String detail) throws SQLException {
        // The actor is normalised, and created_at comes from the clock at audit time, not from the
        // audited record.
        ModerationAuditRecord record = new ModerationAuditRecord(0L, clock.getAsLong(), action, actorName(actor),
                targetUuid, targetName, detail);
        try (PreparedStatement q = c.prepareStatement("INSERT INTO " + AUDIT
                + " (created_at, action, actor_name, target_uuid, target_name, detail) VALUES (?, ?, ?, ?, ?, ?)")) {
            // The target UUID is stored as text, or as NULL for jail and address actions that have
            // no player.
            bind(q, record.createdAt(), record.action(), record.actorName(),
                    record.targetUuid() == null ? null : record.targetUuid().toString(), record.targetName(),
                    record.detail());
            q.executeUpdate();
        }
    }

    // ---- Workflow holds -------------------------------------------------------------------

    /**
     * Whether another feature has work in flight against the player's saved data: a held
     * economy reservation, a kit delivery not yet confirmed, a mail claim in progress, or a
     * restore queued for the next join. Those workflows write or prove the player's file, so an
     * offline edit now could be lost or double-counted. Tables of modules that never ran are
     * skipped.
     */
    public boolean hasPendingWorkflowHold(UUID uuid) throws SQLException {
        // The four checks are joined with ||, so the first table that reports a hold stops the
        // rest from being queried.
        String id = uuid.toString();
        // All four checks share one connection, opened once.
        try (Connection c = connections.connection()) {
            return exists(c, "allium_economy_reservations",
                    "SELECT 1 FROM allium_economy_reservations WHERE account_uuid = ? AND state = 'HELD'", id)
                    || exists(c, "allium_kit_deliveries",
                    "SELECT 1 FROM allium_kit_deliveries WHERE player_uuid = ?", id)
                    || exists(c, "allium_mail",
                    "SELECT 1 FROM allium_mail WHERE recipient = ? AND state = 'CLAIMING'", id)
                    || exists(c, "allium_restore_pending",
                    "SELECT 1 FROM allium_restore_pending WHERE player = ?", id);
        }
    }

    /**
     * Checks the table first, so a missing table gives false instead of an SQL error.
     */
    private static boolean exists(Connection c, String table, String sql, String id) throws SQLException {
        if (!tableExists(c, table)) return false;
        try (PreparedStatement q = c.prepareStatement(sql)) {
            q.setString(1, id);
            // Only whether a row exists matters, so one row is enough.
            q.setMaxRows(1);
            try (ResultSet r = q.executeQuery()) {
                return r.next();
            }
        }
    }

    private static boolean tableExists(Connection c, String table) throws SQLException {
        // Schema null means any schema, within the connection's current catalog.
        try (ResultSet r = c.getMetaData().getTables(c.getCatalog(), null, table, new String[] {"TABLE"})) {
            if (r.next()) return true;
        }
        // Some engines report names in upper case.
        try (ResultSet r = c.getMetaData().getTables(c.getCatalog(), null, table.toUpperCase(Locale.ROOT),
                new String[] {"TABLE"})) {
            return r.next();
        }
    }

    // ---- Plumbing -------------------------------------------------------------------------

    private <T> T transaction(Work<T> work) throws SQLException {
        // The work, commit or rollback, and the autocommit reset all happen on this one
        // connection.
        try (Connection c = connections.connection()) {
            // Saved so the finally block can hand the connection back in the mode it arrived in.
            boolean auto = c.getAutoCommit();
            // Turning autocommit off makes every statement in the work part of one transaction.
            c.setAutoCommit(false);
            try {
                T result = work.run(c);
                c.commit();
                return result;
            } catch (SQLException | RuntimeException failure) {
                try {
                    // Undoes every statement the work ran before it failed, including an upsert
                    // whose audit insert failed.
                    c.rollback();
                } catch (SQLException rollback) {
                    // A failed rollback is attached as suppressed, so callers still see the
                    // original failure.
                    failure.addSuppressed(rollback);
                }
                throw failure;
            } finally {
                // Runs after commit and after rollback alike.
                c.setAutoCommit(auto);
            }
        }
    }

    /** Every row the query returns, read by {@code reader}. */
    private <T> List<T> rows(String sql, Row<T> reader, Object... values) throws SQLException {
        // Values are bound in order to the ? placeholders, and every row is read before the
        // connection closes.
        try (Connection c = connections.connection();
             PreparedStatement q = c.prepareStatement(sql)) {
            bind(q, values);
            List<T> out = new ArrayList<>();
            try (ResultSet r = q.executeQuery()) {
                while (r.next()) out.add(reader.read(r));
            }
            return out;
        }
    }

    /** The query's first row, read by {@code reader}. */
    private <T> Optional<T> row(String sql, Row<T> reader, Object... values) throws SQLException {
        // Reads every row and keeps the first, so the query's ORDER BY, or a key filter, decides
        // which row is returned.
        return rows(sql, reader, values).stream().findFirst();
    }

    /** Inserts a row or replaces the non-key columns of the existing one. */
    private void upsert(Connection c, String table, List<String> keys, List<String> columns, Object... values)
            throws SQLException {
        // values must follow this order: key values first, then the other columns.
        List<String> all = new ArrayList<>(keys);
        all.addAll(columns);
        // For MUTES, for example, this yields six "?" for player_uuid plus five columns.
        String placeholders = String.join(", ", java.util.Collections.nCopies(all.size(), "?"));
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (")
                .append(String.join(", ", all)).append(") VALUES (").append(placeholders).append(")");
        // Any other dialect gets the ON CONFLICT form below.
        if (dialect == SqlDialect.MYSQL) {
            sql.append(" ON DUPLICATE KEY UPDATE ");
            // Only the non-key columns are overwritten; the key is what matched.
            sql.append(String.join(", ", columns.stream().map(col -> col + " = VALUES(" + col + ")").toList()));
        } else {
            // For MUTES this gives "ON CONFLICT(player_uuid) DO UPDATE SET player_name =
            // excluded.player_name, ..." through expires_at.
            sql.append(" ON CONFLICT(").append(String.join(", ", keys)).append(") DO UPDATE SET ");
            sql.append(String.join(", ", columns.stream().map(col -> col + " = excluded." + col).toList()));
        }
        try (PreparedStatement q = c.prepareStatement(sql.toString())) {
            bind(q, values);
            q.executeUpdate();
        }
    }

    /**
     * The table and column are spliced into the statement, and every caller passes constants for
     * both.
     */
    private static int delete(Connection c, String table, String column, String value) throws SQLException {
        try (PreparedStatement q = c.prepareStatement("DELETE FROM " + table + " WHERE " + column + " = ?")) {
            q.setString(1, value);
            // The count of deleted rows is what callers test against zero to decide on auditing.
            return q.executeUpdate();
        }
    }

    /**
     * Returns the id of the row just inserted, in the way each dialect provides it.
     */
    private long insertReturningId(Connection c, String sql, Object... values) throws SQLException {
        if (dialect == SqlDialect.MYSQL) {
            // MySQL hands back the auto-increment value through the driver's generated keys.
            try (PreparedStatement q = c.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS)) {
                bind(q, values);
                q.executeUpdate();
                try (ResultSet keys = q.getGeneratedKeys()) {
                    if (keys.next()) return keys.getLong(1);
                }
                // An insert that returns no key is treated as a failure, which rolls the
                // transaction back.
                throw new SQLException("no generated id returned");
            }
        }
        // SQLite: the row id of the last insert on this connection, read inside the same
        // transaction.
        try (PreparedStatement q = c.prepareStatement(sql)) {
            // The insert runs first; the row id is read with a second statement on the same
            // connection.
            bind(q, values);
            q.executeUpdate();
        }
        try (PreparedStatement q = c.prepareStatement("SELECT last_insert_rowid()");
             ResultSet r = q.executeQuery()) {
            // last_insert_rowid() is per connection, which is why this runs inside the caller's
            // transaction.
            if (r.next()) return r.getLong(1);
        }
        // No row id means the insert is treated as failed.
        throw new SQLException("no generated id returned");
    }

    /**
     * Maps each Java value to the typed setter; a UUID must be passed as toString(), as every
     * caller here does, or it throws.
     */
    private static void bind(PreparedStatement q, Object... values) throws SQLException {
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            // JDBC parameters are numbered from 1.
            int index = i + 1;
            if (value == null) {
                // Every nullable column here is a BIGINT or text column; the type only guides the
                // driver.
                q.setNull(index, Types.VARCHAR);
            } else if (value instanceof String s) {
                q.setString(index, s);
            } else if (value instanceof Long l) {
                q.setLong(index, l);
            } else if (value instanceof Integer n) {
                q.setInt(index, n);
            } else if (value instanceof Double d) {
                q.setDouble(index, d);
            } else if (value instanceof Float f) {
                q.setFloat(index, f);
            } else if (value instanceof Boolean b) {
                q.setBoolean(index, b);
            } else {
                // Any other type is refused rather than guessed.
                throw new IllegalArgumentException("unsupported SQL value " + value.getClass().getName());
            }
        }
    }

    /**
     * getLong returns 0 for SQL NULL, so wasNull tells a permanent expiry (null) apart from a
     * stored 0.
     */
    private static @Nullable Long nullableLong(ResultSet r, int column) throws SQLException {
        long value = r.getLong(column);
        return r.wasNull() ? null : value;
    }

    /**
     * Reads seven columns from first: world_id, world_name, x, y, z, yaw and pitch; a malformed
     * world_id makes UUID.fromString throw.
     */
    private static SavedLocation location(ResultSet r, int first) throws SQLException {
        return new SavedLocation(UUID.fromString(r.getString(first)), r.getString(first + 1), r.getDouble(first + 2),
                r.getDouble(first + 3), r.getDouble(first + 4), r.getFloat(first + 5), r.getFloat(first + 6));
    }

    private static String worldName(SavedLocation location) {
        // world_name is NOT NULL in both location tables, so a missing name is stored as "".
        return location.worldName() == null ? "" : location.worldName();
    }

    private static String describe(SavedLocation l) {
        // Audit text only; yaw and pitch are left out.
        return "world=" + worldName(l) + " x=" + l.x() + " y=" + l.y() + " z=" + l.z();
    }
}
