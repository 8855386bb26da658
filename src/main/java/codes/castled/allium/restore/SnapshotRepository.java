/*
 * Stores inventory snapshots and a queue of pending restores in two SQL tables. Every public call
 * opens its own connection from the connection source and closes it before returning. migrate has
 * to run before anything else, because it creates both tables and later adds held_slot under the
 * "restore" component. save and queue both bind through bindSnapshot, so the sixteen shared
 * columns go into both tables in one order, and snapshot() reads them back by column name from
 * either table. A Pending row holds its own copy of the snapshot data plus the restore flags, and
 * finish deletes it by id.
 */
package codes.castled.allium.restore;

import codes.castled.allium.storage.ConnectionSource;
import codes.castled.allium.storage.Migration;
import codes.castled.allium.storage.SchemaMigrator;
import codes.castled.allium.storage.SqlDialect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.LongSupplier;

import org.jetbrains.annotations.Nullable;

/**
 * Data layer for inventory snapshots and the pending-restore ledger.
 */
public final class SnapshotRepository {

    /** Schema component id. */
    public static final String COMPONENT = "restore";

    private final ConnectionSource connections;
    private final SqlDialect dialect;
    /**
     * Used only by the schema migrator; snapshot and queue timestamps come from the caller's
     * records.
     */
    private final LongSupplier clock;

    /**
     * @param connections connections
     * @param dialect     dialect
     * @param clock       clock
     */
    public SnapshotRepository(ConnectionSource connections, SqlDialect dialect, LongSupplier clock) {
        this.connections = connections;
        this.dialect = dialect;
        this.clock = clock;
    }

    /**
     * Version 1 creates both tables and their indexes using per-dialect SQL. Version 2 adds a
     * nullable held_slot column to both tables, and addHeld is passed for both dialects, so SQLite
     * and MySQL run identical ALTER statements.
     */
    static List<Migration> migrations() {
        List<String> addHeld = List.of(
            "ALTER TABLE allium_inventory_snapshots ADD COLUMN held_slot INT NULL",
            "ALTER TABLE allium_restore_pending ADD COLUMN held_slot INT NULL");
        return List.of(Migration.of(1, "inventory snapshots and pending restores",
                v1(SqlDialect.SQLITE), v1(SqlDialect.MYSQL)),
            Migration.of(2, "the selected hotbar slot", addHeld, addHeld));
    }

    private static List<String> v1(SqlDialect dialect) {
        // In MySQL, TEXT holds at most 65,535 bytes while MEDIUMTEXT holds up to 16 MiB. SQLite
        // TEXT has no such cap.
        String t = dialect == SqlDialect.MYSQL ? "MEDIUMTEXT" : "TEXT";
        // Both tables share this column list, so a pending row carries the full snapshot. The
        // VARCHAR widths 64, 128 and 64 match the truncate limits applied in bindSnapshot.
        String cols = "player CHAR(36) NOT NULL, created_at BIGINT NOT NULL, "
            + "reason VARCHAR(64) NOT NULL, world VARCHAR(128) NOT NULL, "
            + "x DOUBLE NOT NULL, y DOUBLE NOT NULL, z DOUBLE NOT NULL, yaw FLOAT NOT NULL, "
            + "pitch FLOAT NOT NULL, level INT NOT NULL, progress FLOAT NOT NULL, "
            + "inventory " + t + " NULL, ender_chest " + t + " NULL, created_by VARCHAR(64) NOT NULL";
        // The (player, created_at) index matches the per-player newest-first ordering used by save
        // and page. The created_at index matches purge's range delete.
        return List.of(
            "CREATE TABLE IF NOT EXISTS allium_inventory_snapshots "
                + "(id CHAR(36) NOT NULL PRIMARY KEY, " + cols + ")",
            "CREATE INDEX allium_inventory_snapshots_by_player ON allium_inventory_snapshots "
                + "(player, created_at)",
            "CREATE INDEX allium_inventory_snapshots_by_age ON allium_inventory_snapshots (created_at)",
            "CREATE TABLE IF NOT EXISTS allium_restore_pending (id CHAR(36) NOT NULL PRIMARY KEY, "
                + cols + ", restore_inventory BOOLEAN NOT NULL, restore_armor BOOLEAN NOT NULL, "
                + "restore_experience BOOLEAN NOT NULL, restore_ender_chest BOOLEAN NOT NULL, "
                + "queued_by VARCHAR(64) NOT NULL, queued_at BIGINT NOT NULL)",
            "CREATE INDEX allium_restore_pending_by_player ON allium_restore_pending "
                + "(player, queued_at)");
    }

    /** Applies this component's schema migrations. @throws java.sql.SQLException on failure */
    public int migrate() throws SQLException {
        return new SchemaMigrator(connections, dialect, clock).migrate(COMPONENT, migrations());
    }

    /**
     * Saves a snapshot and prunes the player's history to {@code keep}.
     *
     * @param snapshot snapshot
     * @param keep     maximum kept per player, {@code 0} or less = unlimited
     */
    public void save(Snapshot snapshot, int keep) throws SQLException {
        // The insert and the pruning share one connection but are separate statements.
        try (Connection c = connections.connection()) {
            try (PreparedStatement s = c.prepareStatement(
                "INSERT INTO allium_inventory_snapshots (id, player, created_at, reason, world, "
                    + "x, y, z, yaw, pitch, level, progress, inventory, ender_chest, "
                    + "created_by, held_slot) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                bindSnapshot(s, 1, snapshot);
                s.executeUpdate();
            }
            // A keep of zero or less skips pruning entirely, so history grows without limit.
            if (keep > 0) {
                List<String> excess = new ArrayList<>();
                try (PreparedStatement s = c.prepareStatement(
                    "SELECT id FROM allium_inventory_snapshots WHERE player = ? "
                        + "ORDER BY created_at DESC, id DESC")) {
                    s.setString(1, snapshot.player().toString());
                    try (ResultSet r = s.executeQuery()) {
                        // Rows arrive newest first, and id DESC breaks ties between equal
                        // timestamps. Every row from position keep onward is collected. Example:
                        // with keep 3 and five rows, n takes 0 to 4, and rows at n 3 and 4 (the
                        // two oldest) are marked for deletion.
                        for (int n = 0; r.next(); n++) if (n >= keep) excess.add(r.getString(1));
                    }
                }
                // Each excess id is deleted with its own single-row statement.
                for (String id : excess) {
                    try (PreparedStatement s = c.prepareStatement(
                        "DELETE FROM allium_inventory_snapshots WHERE id = ?")) {
                        s.setString(1, id);
                        s.executeUpdate();
                    }
                }
            }
        }
    }

    /**
     * Pages a player's snapshots, newest first.
     *
     * @param player player
     * @param offset rows to skip
     * @param limit  rows to read
     * @return page
     */
    public List<Snapshot> page(UUID player, int offset, int limit) throws SQLException {
        // Uses the same ordering as pruning, so pages line up with what save keeps. Example:
        // offset 10 and limit 10 return the 11th to 20th newest snapshots. Both values reach SQL
        // unchecked.
        try (Connection c = connections.connection();
             PreparedStatement s = c.prepareStatement(
                 "SELECT * FROM allium_inventory_snapshots WHERE player = ? "
                     + "ORDER BY created_at DESC, id DESC LIMIT ? OFFSET ?")) {
            s.setString(1, player.toString());
            s.setInt(2, limit);
            s.setInt(3, offset);
            List<Snapshot> out = new ArrayList<>();
            try (ResultSet r = s.executeQuery()) { while (r.next()) out.add(snapshot(r)); }
            return out;
        }
    }

    /** @return snapshot count for a player */
    public int count(UUID player) throws SQLException {
        try (Connection c = connections.connection();
             PreparedStatement s = c.prepareStatement(
                 "SELECT COUNT(*) FROM allium_inventory_snapshots WHERE player = ?")) {
            s.setString(1, player.toString());
            // COUNT(*) always returns exactly one row, so next() is not tested.
            try (ResultSet r = s.executeQuery()) { r.next(); return r.getInt(1); }
        }
    }

    /** @return snapshot if present */
    public Optional<Snapshot> find(UUID id) throws SQLException {
        try (Connection c = connections.connection();
             PreparedStatement s = c.prepareStatement(
                 "SELECT * FROM allium_inventory_snapshots WHERE id = ?")) {
            s.setString(1, id.toString());
            try (ResultSet r = s.executeQuery()) {
                // id is the primary key, so at most one row can match.
                return r.next() ? Optional.of(snapshot(r)) : Optional.empty();
            }
        }
    }

    /**
     * Deletes snapshots older than {@code before}.
     *
     * @param before cutoff
     * @return rows deleted
     */
    public int purge(long before) throws SQLException {
        // The comparison is strict, so a snapshot whose created_at equals before is kept. Only the
        // snapshot table is touched; queued pending rows survive even if their source snapshot is
        // purged.
        try (Connection c = connections.connection();
             PreparedStatement s = c.prepareStatement(
                 "DELETE FROM allium_inventory_snapshots WHERE created_at < ?")) {
            s.setLong(1, before);
            return s.executeUpdate();
        }
    }

    /**
     * Queues a snapshot as a pending restore.
     *
     * @param pending pending row
     */
    public void queue(Pending pending) throws SQLException {
        try (Connection c = connections.connection();
             PreparedStatement s = c.prepareStatement(
                 "INSERT INTO allium_restore_pending (id, player, created_at, reason, world, "
                     + "x, y, z, yaw, pitch, level, progress, inventory, ender_chest, created_by, "
                     + "held_slot, restore_inventory, restore_armor, restore_experience, "
                     + "restore_ender_chest, queued_by, queued_at) "
                     + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            Snapshot snap = pending.snapshot();
            // Swaps in the pending id and player for the snapshot's own. The pending table's
            // primary key is therefore the pending id, and one snapshot can be queued more than
            // once.
            Snapshot row = new Snapshot(pending.id(), pending.player(), snap.createdAt(),
                snap.reason(), snap.world(), snap.x(), snap.y(), snap.z(), snap.yaw(), snap.pitch(),
                snap.level(), snap.progress(), snap.inventory(), snap.enderChest(),
                snap.createdBy(), snap.held());
            // bindSnapshot fills parameters 1 to 16 and returns 17. The four flags, queuer and
            // queue time take parameters 17 to 22.
            int i = bindSnapshot(s, 1, row);
            s.setBoolean(i++, pending.inventory());
            s.setBoolean(i++, pending.armor());
            s.setBoolean(i++, pending.experience());
            s.setBoolean(i++, pending.enderChest());
            s.setString(i++, pending.queuedBy());
            s.setLong(i, pending.queuedAt());
            s.executeUpdate();
        }
    }

    /**
     * @param player holder
     * @return pending rows, oldest first
     */
    public List<Pending> pending(UUID player) throws SQLException {
        try (Connection c = connections.connection();
             PreparedStatement s = c.prepareStatement(
                 "SELECT * FROM allium_restore_pending WHERE player = ? ORDER BY queued_at, id")) {
            s.setString(1, player.toString());
            List<Pending> out = new ArrayList<>();
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) {
                    // snapshot(r) reads this row's id column, so the nested Snapshot's id is the
                    // pending id rather than the original snapshot's id.
                    out.add(new Pending(UUID.fromString(r.getString("id")),
                        UUID.fromString(r.getString("player")), snapshot(r),
                        r.getBoolean("restore_inventory"), r.getBoolean("restore_armor"),
                        r.getBoolean("restore_experience"), r.getBoolean("restore_ender_chest"),
                        r.getString("queued_by"), r.getLong("queued_at")));
                }
            }
            return out;
        }
    }

    /**
     * Deletes a pending restore.
     *
     * @param pending pending id
     * @return {@code true} when removed
     */
    public boolean finish(UUID pending) throws SQLException {
        try (Connection c = connections.connection();
             PreparedStatement s = c.prepareStatement(
                 "DELETE FROM allium_restore_pending WHERE id = ?")) {
            s.setString(1, pending.toString());
            // Returns true only if exactly one row was removed. An unknown or already finished id
            // gives false.
            return s.executeUpdate() == 1;
        }
    }

    /**
     * Binds the sixteen snapshot columns starting at index i and returns the next free index.
     * Example: i = 1 returns 17.
     */
    private static int bindSnapshot(PreparedStatement s, int i, Snapshot snap) throws SQLException {
        s.setString(i++, snap.id().toString());
        s.setString(i++, snap.player().toString());
        s.setLong(i++, snap.createdAt());
        s.setString(i++, truncate(snap.reason(), 64));
        s.setString(i++, truncate(snap.world(), 128));
        s.setDouble(i++, snap.x());
        s.setDouble(i++, snap.y());
        s.setDouble(i++, snap.z());
        s.setFloat(i++, snap.yaw());
        s.setFloat(i++, snap.pitch());
        s.setInt(i++, snap.level());
        s.setFloat(i++, snap.progress());
        s.setString(i++, snap.inventory());
        s.setString(i++, snap.enderChest());
        s.setString(i++, truncate(snap.createdBy(), 64));
        // Only hotbar slots 0 to 8 are stored. Any other value, including -1 for unknown, is
        // written as SQL NULL.
        if (snap.held() >= 0 && snap.held() <= 8) s.setInt(i++, snap.held());
        else s.setNull(i++, Types.INTEGER);
        return i;
    }

    private static Snapshot snapshot(ResultSet r) throws SQLException {
        return new Snapshot(UUID.fromString(r.getString("id")),
            UUID.fromString(r.getString("player")), r.getLong("created_at"), r.getString("reason"),
            r.getString("world"), r.getDouble("x"), r.getDouble("y"), r.getDouble("z"),
            r.getFloat("yaw"), r.getFloat("pitch"), r.getInt("level"), r.getFloat("progress"),
            r.getString("inventory"), r.getString("ender_chest"), r.getString("created_by"),
            held(r));
    }

    private static int held(java.sql.ResultSet r) throws SQLException {
        // getInt returns 0 for SQL NULL, so wasNull is the only way to tell a missing value from
        // slot 0. Both missing and out-of-range values come back as -1.
        int value = r.getInt("held_slot");
        return r.wasNull() || value < 0 || value > 8 ? -1 : value;
    }

    private static String truncate(String value, int max) {
        // Cuts by UTF-16 char count. A null value throws NullPointerException from length().
        return value.length() > max ? value.substring(0, max) : value;
    }

    /**
     * A stored inventory snapshot.
     *
     * @param held the selected hotbar slot at capture, {@code -1} when unknown
     */
    public record Snapshot(UUID id, UUID player, long createdAt, String reason, String world,
        double x, double y, double z, float yaw, float pitch, int level, float progress,
        @Nullable String inventory, @Nullable String enderChest, String createdBy, int held) {}

    /**
     * A snapshot queued for restore.
     */
    public record Pending(UUID id, UUID player, Snapshot snapshot, boolean inventory,
        boolean armor, boolean experience, boolean enderChest, String queuedBy, long queuedAt) {}
}
