package codes.castled.allium.kit;

import codes.castled.allium.economy.EconomyReservations;
import codes.castled.allium.storage.ConnectionSource;
import codes.castled.allium.storage.Migration;
import codes.castled.allium.storage.SchemaMigrator;
import codes.castled.allium.storage.SqlDialect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.LongSupplier;

/**
 * Kit persistence: per-player usage, in-flight deliveries and claims.
 */
public final class KitRepository {

    public static final String COMPONENT = "kits";

    public sealed interface BeginOutcome {

        record Claiming(KitDeliveryRecord delivery) implements BeginOutcome {
        }

        record AlreadyClaiming() implements BeginOutcome {
        }

        record OnCooldown(long remainingMillis) implements BeginOutcome {
        }

        record OneTimeClaimed() implements BeginOutcome {
        }

        record CostRefused() implements BeginOutcome {
        }
    }

    @FunctionalInterface
    private interface Work<T> {

        T run(Connection connection) throws SQLException;
    }

    private final ConnectionSource connections;
    private final SqlDialect dialect;
    private final LongSupplier clock;

    public KitRepository(ConnectionSource connections, SqlDialect dialect, LongSupplier clock) {
        this.connections = Objects.requireNonNull(connections, "connections");
        this.dialect = Objects.requireNonNull(dialect, "dialect");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    static List<Migration> migrations() {
        return List.of(Migration.of(1,
                "kit usage, in-flight deliveries and durable claim receipts",
                v1(SqlDialect.SQLITE),
                v1(SqlDialect.MYSQL)));
    }

    private static List<String> v1(SqlDialect dialect) {
        String engine = dialect == SqlDialect.MYSQL ? " ENGINE=InnoDB" : "";
        String itemsType = dialect == SqlDialect.MYSQL ? "MEDIUMTEXT" : "TEXT";
        return List.of(
                "CREATE TABLE IF NOT EXISTS allium_kit_locks ("
                        + "player_uuid CHAR(36) NOT NULL PRIMARY KEY, version BIGINT NOT NULL)" + engine,
                "CREATE TABLE IF NOT EXISTS allium_kit_usages ("
                        + "player_uuid CHAR(36) NOT NULL, kit_name VARCHAR(32) NOT NULL, "
                        + "last_claimed_at BIGINT NOT NULL, claim_count BIGINT NOT NULL, "
                        + "one_time_claimed BOOLEAN NOT NULL, PRIMARY KEY (player_uuid, kit_name))" + engine,
                "CREATE TABLE IF NOT EXISTS allium_kit_deliveries ("
                        + "id CHAR(36) NOT NULL PRIMARY KEY, player_uuid CHAR(36) NOT NULL, "
                        + "kit_name VARCHAR(32) NOT NULL, claim_token CHAR(36) NOT NULL, "
                        + "claim_owner VARCHAR(64) NOT NULL, items_payload " + itemsType + " NOT NULL, "
                        + "item_count INT NOT NULL, cooldown_millis BIGINT NOT NULL, "
                        + "one_time BOOLEAN NOT NULL, bypass_cooldown BOOLEAN NOT NULL, "
                        + "created_at BIGINT NOT NULL)" + engine,
                "CREATE INDEX allium_kit_deliveries_by_player ON allium_kit_deliveries (player_uuid, claim_owner)",
                "CREATE TABLE IF NOT EXISTS allium_kit_claim_receipts ("
                        + "token CHAR(36) NOT NULL PRIMARY KEY, delivery_id CHAR(36) NOT NULL, "
                        + "player_uuid CHAR(36) NOT NULL, kit_name VARCHAR(32) NOT NULL, "
                        + "delivered_at BIGINT NOT NULL)" + engine);
    }

    public int migrate() throws SQLException {
        return new SchemaMigrator(connections, dialect, clock).migrate(COMPONENT, migrations());
    }

    public boolean paid(UUID operationId) throws SQLException {
        return EconomyReservations.paid(connections, dialect, EconomyReservations.Kind.KIT, operationId);
    }

    private <T> T transaction(Work<T> work) throws SQLException {
        SQLException last = null;
        // Each attempt runs on a fresh connection; only SQLException values that retryable accepts
        // are retried, at most six times, and any RuntimeException rolls back and propagates at
        // once.
        for (int attempt = 0; attempt < 6; attempt++) {
            try (Connection c = connections.connection()) {
                // The prior auto-commit mode is restored in finally so the pooled connection goes
                // back as it was taken, whether the work committed, rolled back or threw.
                boolean autocommit = c.getAutoCommit();
                c.setAutoCommit(false);
                try {
                    T value = work.run(c);
                    c.commit();
                    return value;
                } catch (SQLException e) {
                    c.rollback();
                    if (!retryable(e)) {
                        throw e;
                    }
                    last = e;
                } catch (RuntimeException e) {
                    c.rollback();
                    throw e;
                } finally {
                    c.setAutoCommit(autocommit);
                }
            }
            // No sleep follows the sixth attempt; the loop ends and the last retryable failure is
            // thrown.
            if (attempt == 5) {
                break;
            }
            try {
                // Backoff grows with the attempt: the first wait is 5 to 25 ms, the sixth could
                // reach 5 to 125 ms.
                Thread.sleep(5 + (long) (Math.random() * 20.0 * (attempt + 1)));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // An interrupt stops retrying and keeps the interrupt flag set; the last retryable
                // failure is then rethrown.
                break;
            }
        }
        throw last;
    }

    /**
     * Walks the whole cause chain, so a wrapped deadlock or busy error still counts as retryable.
     */
    static boolean retryable(SQLException exception) {
        for (Throwable t = exception; t != null; t = t.getCause()) {
            // SQLSTATE 40001 is serialization failure; MySQL codes 1213 and 1205 are deadlock and
            // lock wait timeout; SQLITE_BUSY is matched in the message text.
            if (t instanceof SQLException sql
                    && ("40001".equals(sql.getSQLState())
                    || sql.getErrorCode() == 1213
                    || sql.getErrorCode() == 1205
                    || sql.getMessage() != null && sql.getMessage().contains("SQLITE_BUSY"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs without a transaction and with no retry; used only for reads of a single statement or a
     * sequence of independent reads.
     */
    private <T> T plain(Work<T> work) throws SQLException {
        try (Connection c = connections.connection()) {
            return work.run(c);
        }
    }

    // Serializes a player's claim operations by touching their lock row inside the transaction.
    private void lockPlayer(Connection c, UUID playerUuid) throws SQLException {
        String id = playerUuid.toString();
        String insert = dialect == SqlDialect.MYSQL
                ? "INSERT IGNORE INTO allium_kit_locks (player_uuid, version) VALUES (?, 0)"
                : "INSERT OR IGNORE INTO allium_kit_locks (player_uuid, version) VALUES (?, 0)";
        update(c, insert, id);
        update(c, "UPDATE allium_kit_locks SET version = version + 1 WHERE player_uuid = ?", id);
    }

    public BeginOutcome beginClaim(KitDeliveryRecord delivery, long now) throws SQLException {
        Objects.requireNonNull(delivery, "delivery");
        return transaction(c -> beginClaim(c, delivery, now));
    }

    /**
     * Takes the player lock first, so the existence, active-count and usage checks cannot
     * interleave with another claim for the same player. Must run inside a transaction for the
     * lock to last.
     */
    public BeginOutcome beginClaim(Connection c, KitDeliveryRecord delivery, long now) throws SQLException {
        lockPlayer(c, delivery.playerUuid());
        Optional<KitDeliveryRecord> existingById = findDelivery(c, delivery.id());
        // A repeated begin with the same delivery id returns the stored row rather than the new
        // argument, which makes a retried begin idempotent.
        if (existingById.isPresent()) {
            return new BeginOutcome.Claiming(existingById.get());
        }
        // At most one in-flight delivery exists per player across all kits and all owners.
        long activeCount = count(c,
                "SELECT COUNT(*) FROM allium_kit_deliveries WHERE player_uuid = ?",
                delivery.playerUuid().toString());
        if (activeCount > 0) {
            return new BeginOutcome.AlreadyClaiming();
        }
        Optional<KitUsageRecord> usage = findUsage(c, delivery.playerUuid(), delivery.kitName());
        if (usage.isPresent()) {
            KitUsageRecord u = usage.get();
            // A one-time kit counts as used when flagged or when any earlier claim exists, even
            // one made while the kit was not one-time.
            if (delivery.oneTime() && (u.oneTimeClaimed() || u.claimCount() > 0)) {
                return new BeginOutcome.OneTimeClaimed();
            }
            // A lastClaimedAt of 0 or a non-positive cooldown means no cooldown applies. Example:
            // claimed at 1000 with a 500 ms cooldown and now 1200 gives OnCooldown(300).
            if (!delivery.bypassCooldown() && delivery.cooldownMillis() > 0 && u.lastClaimedAt() > 0) {
                long availableAt = u.lastClaimedAt() + delivery.cooldownMillis();
                if (now < availableAt) {
                    return new BeginOutcome.OnCooldown(availableAt - now);
                }
            }
        }
        update(c,
                "INSERT INTO allium_kit_deliveries (id, player_uuid, kit_name, claim_token, "
                        + "claim_owner, items_payload, item_count, cooldown_millis, one_time, "
                        + "bypass_cooldown, created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                delivery.id().toString(), delivery.playerUuid().toString(), delivery.kitName(),
                delivery.claimToken().toString(), delivery.claimOwner(), delivery.itemsPayload(),
                delivery.itemCount(), delivery.cooldownMillis(), delivery.oneTime(),
                delivery.bypassCooldown(), delivery.createdAt());
        return new BeginOutcome.Claiming(delivery);
    }

    public boolean finishClaim(UUID deliveryId, UUID token, String ownerServer, long deliveredAt)
            throws SQLException {
        Objects.requireNonNull(deliveryId, "deliveryId");
        Objects.requireNonNull(token, "token");
        Objects.requireNonNull(ownerServer, "ownerServer");
        return transaction(c -> finishClaim(c, deliveryId, token, ownerServer, deliveredAt));
    }

    /**
     * Order matters: the receipt check comes first so that a repeated finish after success returns
     * true even though the delivery row is gone.
     */
    public boolean finishClaim(Connection c, UUID deliveryId, UUID token, String ownerServer, long deliveredAt)
            throws SQLException {
        if (count(c,
                "SELECT COUNT(*) FROM allium_kit_claim_receipts WHERE token = ? AND delivery_id = ?",
                token.toString(), deliveryId.toString()) > 0) {
            return true;
        }
        Optional<KitDeliveryRecord> row = findDelivery(c, deliveryId);
        // A token or owner mismatch returns false without locking, so a stale or foreign finisher
        // changes nothing.
        if (row.isEmpty() || !row.get().claimToken().equals(token)
                || !row.get().claimOwner().equals(ownerServer)) {
            return false;
        }
        KitDeliveryRecord d = row.get();
        lockPlayer(c, d.playerUuid());
        int deleted = update(c,
                "DELETE FROM allium_kit_deliveries WHERE id = ? AND claim_token = ? AND claim_owner = ?",
                deliveryId.toString(), token.toString(), ownerServer);
        // The delete repeats the token and owner conditions under the player lock; if a concurrent
        // release or finish removed the row first, this returns false and no usage is recorded.
        if (deleted != 1) {
            return false;
        }
        Optional<KitUsageRecord> current = findUsage(c, d.playerUuid(), d.kitName());
        // Clamping to createdAt keeps a skewed deliveredAt from recording a claim earlier than the
        // delivery began.
        long effectiveTime = Math.max(deliveredAt, d.createdAt());
        if (current.isEmpty()) {
            update(c, "INSERT INTO allium_kit_usages (player_uuid, kit_name, last_claimed_at, "
                            + "claim_count, one_time_claimed) VALUES (?, ?, ?, 1, ?)",
                    d.playerUuid().toString(), d.kitName(), effectiveTime, d.oneTime());
        } else {
            KitUsageRecord u = current.get();
            // Taking the max means an out-of-order finish never moves the cooldown start backward,
            // and the one-time flag once set stays set.
            long nextLastClaimed = Math.max(u.lastClaimedAt(), effectiveTime);
            boolean nextOneTime = u.oneTimeClaimed() || d.oneTime();
            update(c, "UPDATE allium_kit_usages SET last_claimed_at = ?, claim_count = claim_count + 1, "
                            + "one_time_claimed = ? WHERE player_uuid = ? AND kit_name = ?",
                    nextLastClaimed, nextOneTime, d.playerUuid().toString(), d.kitName());
        }
        // Receipt token is the primary key, so finishing twice with the same token cannot add a
        // second receipt.
        update(c,
                "INSERT INTO allium_kit_claim_receipts (token, delivery_id, player_uuid, kit_name, "
                        + "delivered_at) VALUES (?, ?, ?, ?, ?)",
                token.toString(), deliveryId.toString(), d.playerUuid().toString(), d.kitName(),
                effectiveTime);
        return true;
    }

    public boolean releaseClaim(UUID deliveryId, UUID token, String ownerServer) throws SQLException {
        Objects.requireNonNull(deliveryId, "deliveryId");
        Objects.requireNonNull(token, "token");
        Objects.requireNonNull(ownerServer, "ownerServer");
        return transaction(c -> releaseClaim(c, deliveryId, token, ownerServer));
    }

    public boolean releaseClaim(Connection c, UUID deliveryId, UUID token, String ownerServer)
            throws SQLException {
        // Mirrors finishClaim's checks but records no usage; it drops the in-flight delivery so
        // the player may begin again.
        Optional<KitDeliveryRecord> row = findDelivery(c, deliveryId);
        if (row.isEmpty() || !row.get().claimToken().equals(token)
                || !row.get().claimOwner().equals(ownerServer)) {
            return false;
        }
        lockPlayer(c, row.get().playerUuid());
        return update(c,
                "DELETE FROM allium_kit_deliveries WHERE id = ? AND claim_token = ? AND claim_owner = ?",
                deliveryId.toString(), token.toString(), ownerServer) == 1;
    }

    /**
     * True only once finishClaim has committed for this token and delivery pair.
     */
    public boolean claimAcknowledged(UUID deliveryId, UUID token) throws SQLException {
        return plain(c -> count(c,
                "SELECT COUNT(*) FROM allium_kit_claim_receipts WHERE token = ? AND delivery_id = ?",
                token.toString(), deliveryId.toString()) > 0);
    }

    /**
     * Ordered by creation time with id as tie-breaker so callers see a stable order.
     */
    public List<KitDeliveryRecord> claimingFor(UUID playerUuid, String ownerServer) throws SQLException {
        return plain(c -> queryDeliveries(c,
                "SELECT * FROM allium_kit_deliveries WHERE player_uuid = ? AND claim_owner = ? "
                        + "ORDER BY created_at, id",
                playerUuid.toString(), ownerServer));
    }

    public Optional<KitDeliveryRecord> findDelivery(UUID deliveryId) throws SQLException {
        return plain(c -> findDelivery(c, deliveryId));
    }

    public Optional<KitUsageRecord> usage(UUID playerUuid, String kitName) throws SQLException {
        String valid = KitNames.validate(kitName);
        return plain(c -> findUsage(c, playerUuid, valid));
    }

    /**
     * Locks the player so a reset cannot interleave with a finish that is updating the same usage
     * row. Returns false when no row existed.
     */
    public boolean resetUsage(UUID playerUuid, String kitName) throws SQLException {
        Objects.requireNonNull(playerUuid, "playerUuid");
        String valid = KitNames.validate(kitName);
        return transaction(c -> {
            lockPlayer(c, playerUuid);
            return update(c, "DELETE FROM allium_kit_usages WHERE player_uuid = ? AND kit_name = ?",
                    playerUuid.toString(), valid) > 0;
        });
    }

    public Map<String, KitUsageRecord> usages(UUID playerUuid) throws SQLException {
        return plain(c -> {
            Map<String, KitUsageRecord> out = new LinkedHashMap<>();
            try (PreparedStatement s = c.prepareStatement(
                    "SELECT * FROM allium_kit_usages WHERE player_uuid = ? ORDER BY kit_name")) {
                s.setString(1, playerUuid.toString());
                try (ResultSet r = s.executeQuery()) {
                    while (r.next()) {
                        KitUsageRecord row = readUsage(r);
                        out.put(row.kitName(), row);
                    }
                }
            }
            // Map.copyOf does not keep insertion order, so the kit_name ordering of the query is
            // lost in the returned map.
            return Map.copyOf(out);
        });
    }

    /**
     * id is the primary key, so there is at most one row.
     */
    private static Optional<KitDeliveryRecord> findDelivery(Connection c, UUID id)
            throws SQLException {
        List<KitDeliveryRecord> rows = queryDeliveries(c, "SELECT * FROM allium_kit_deliveries WHERE id = ?",
                id.toString());
        return rows.stream().findFirst();
    }

    private static List<KitDeliveryRecord> queryDeliveries(Connection c, String sql, Object... args)
            throws SQLException {
        try (PreparedStatement s = c.prepareStatement(sql)) {
            bind(s, args);
            try (ResultSet r = s.executeQuery()) {
                List<KitDeliveryRecord> out = new ArrayList<>();
                while (r.next()) {
                    out.add(new KitDeliveryRecord(
                            UUID.fromString(r.getString("id")),
                            UUID.fromString(r.getString("player_uuid")),
                            r.getString("kit_name"),
                            UUID.fromString(r.getString("claim_token")),
                            r.getString("claim_owner"),
                            r.getString("items_payload"),
                            r.getInt("item_count"),
                            r.getLong("cooldown_millis"),
                            r.getBoolean("one_time"),
                            r.getBoolean("bypass_cooldown"),
                            r.getLong("created_at")));
                }
                return out;
            }
        }
    }

    private static Optional<KitUsageRecord> findUsage(Connection c, UUID playerUuid, String kitName)
            throws SQLException {
        try (PreparedStatement s = c.prepareStatement(
                "SELECT * FROM allium_kit_usages WHERE player_uuid = ? AND kit_name = ?")) {
            s.setString(1, playerUuid.toString());
            s.setString(2, kitName);
            try (ResultSet r = s.executeQuery()) {
                if (!r.next()) {
                    return Optional.empty();
                }
                return Optional.of(readUsage(r));
            }
        }
    }

    private static KitUsageRecord readUsage(ResultSet r) throws SQLException {
        return new KitUsageRecord(
                UUID.fromString(r.getString("player_uuid")),
                r.getString("kit_name"),
                r.getLong("last_claimed_at"),
                r.getLong("claim_count"),
                r.getBoolean("one_time_claimed"));
    }

    private static int update(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement s = c.prepareStatement(sql)) {
            bind(s, args);
            return s.executeUpdate();
        }
    }

    private static long count(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement s = c.prepareStatement(sql)) {
            bind(s, args);
            try (ResultSet r = s.executeQuery()) {
                // A COUNT query always yields exactly one row, so next() is not checked.
                r.next();
                return r.getLong(1);
            }
        }
    }

    /**
     * Anything other than Boolean, Long or Integer is bound as its string form; a null argument
     * becomes the text "null".
     */
    private static void bind(PreparedStatement s, Object... args) throws SQLException {
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg instanceof Boolean flag) {
                s.setBoolean(i + 1, flag);
            } else if (arg instanceof Long number) {
                s.setLong(i + 1, number);
            } else if (arg instanceof Integer integer) {
                s.setInt(i + 1, integer);
            } else {
                s.setString(i + 1, String.valueOf(arg));
            }
        }
    }
}
