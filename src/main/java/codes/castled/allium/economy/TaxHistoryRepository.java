/*
 * Reads and writes the tax history table and reads spendable balances from the accounts table. The
 * two writers run on a Connection the caller passes in, so they take part in whatever transaction
 * the caller holds, and they report whether exactly one row changed. Every reader opens and closes
 * its own connection from the ConnectionSource. Readers select the columns named in COLUMNS and
 * map each row through read, so the two must keep the same column order.
 */
package codes.castled.allium.economy;

import codes.castled.allium.storage.ConnectionSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class TaxHistoryRepository {
    private final ConnectionSource connections;

    public TaxHistoryRepository(ConnectionSource connections) {
        this.connections = Objects.requireNonNull(connections, "connections");
    }


    /**
     * tax_id and the refund columns are not set here and come from the table. markRefunded and
     * findLatestUnrefunded treat the new row as unrefunded only if the table's default for
     * refunded is 0.
     */
    public boolean insertImpose(Connection c,
                                UUID operationId,
                                UUID playerUuid,
                                String playerName,
                                Money amount,
                                int percentageBps,
                                Money balanceBefore,
                                String imposer,
                                long createdAt) throws SQLException {
        String sql = "INSERT INTO allium_economy_tax_history " +
                "(operation_id,player_uuid,player_name,amount_minor,percentage_bps,balance_before_minor,imposer,created_at) " +
                "VALUES(?,?,?,?,?,?,?,?)";
        try (PreparedStatement s = c.prepareStatement(sql)) {
            s.setString(1, operationId.toString());
            s.setString(2, playerUuid.toString());
            s.setString(3, playerName);
            s.setLong(4, amount.minor());
            s.setInt(5, percentageBps);
            s.setLong(6, balanceBefore.minor());
            s.setString(7, imposer);
            s.setLong(8, createdAt);
            // True only when exactly one row was inserted; constraint errors surface as
            // SQLException.
            return s.executeUpdate() == 1;
        }
    }

    // Only an unrefunded row is updated, so a tax can be refunded at most once.
    public boolean markRefunded(Connection c,
                                long taxId,
                                Money refundAmount,
                                int refundPercentageBps,
                                String refunder,
                                UUID refundOperationId,
                                long refundedAt) throws SQLException {
        // The refunded=0 condition makes a second refund of the same tax match no row.
        String sql = "UPDATE allium_economy_tax_history SET " +
                "refunded=1, refund_amount_minor=?, refund_percentage_bps=?, " +
                "refunder=?, refund_operation_id=?, refunded_at=? " +
                "WHERE tax_id=? AND refunded=0";
        try (PreparedStatement s = c.prepareStatement(sql)) {
            s.setLong(1, refundAmount.minor());
            s.setInt(2, refundPercentageBps);
            s.setString(3, refunder);
            s.setString(4, refundOperationId.toString());
            s.setLong(5, refundedAt);
            s.setLong(6, taxId);
            // False both when taxId does not exist and when the tax was already refunded; the
            // caller cannot tell these apart from the result.
            return s.executeUpdate() == 1;
        }
    }


    /**
     * Empty when no row has this tax_id.
     */
    public Optional<TaxHistoryRecord> findById(long taxId) throws SQLException {
        String sql = "SELECT " + COLUMNS + " FROM allium_economy_tax_history WHERE tax_id=?";
        try (Connection c = connections.connection(); PreparedStatement s = c.prepareStatement(sql)) {
            s.setLong(1, taxId);
            try (ResultSet r = s.executeQuery()) {
                return r.next() ? Optional.of(read(r)) : Optional.empty();
            }
        }
    }

    /**
     * If several rows shared this operation id, only the first row the database returns is used.
     */
    public Optional<TaxHistoryRecord> findByOperation(UUID operationId) throws SQLException {
        String sql = "SELECT " + COLUMNS + " FROM allium_economy_tax_history WHERE operation_id=?";
        try (Connection c = connections.connection(); PreparedStatement s = c.prepareStatement(sql)) {
            s.setString(1, operationId.toString());
            try (ResultSet r = s.executeQuery()) {
                return r.next() ? Optional.of(read(r)) : Optional.empty();
            }
        }
    }


    /**
     * The highest tax_id is taken as the most recent unrefunded tax of the player; empty when the
     * player has none.
     */
    public Optional<TaxHistoryRecord> findLatestUnrefunded(UUID playerUuid) throws SQLException {
        String sql = "SELECT " + COLUMNS + " FROM allium_economy_tax_history " +
                "WHERE player_uuid=? AND refunded=0 " +
                "ORDER BY tax_id DESC LIMIT 1";
        try (Connection c = connections.connection(); PreparedStatement s = c.prepareStatement(sql)) {
            s.setString(1, playerUuid.toString());
            try (ResultSet r = s.executeQuery()) {
                return r.next() ? Optional.of(read(r)) : Optional.empty();
            }
        }
    }


    // A null player lists the history of all players.
    public List<TaxHistoryRecord> list(UUID filterPlayer, int limit, int offset) throws SQLException {
        // The WHERE clause is added only with a player, so the placeholder positions shift.
        StringBuilder sql = new StringBuilder("SELECT ").append(COLUMNS).append(" FROM allium_economy_tax_history");
        if (filterPlayer != null) {
            sql.append(" WHERE player_uuid=?");
        }
        sql.append(" ORDER BY tax_id DESC LIMIT ? OFFSET ?");
        ArrayList<TaxHistoryRecord> out = new ArrayList<>();
        try (Connection c = connections.connection(); PreparedStatement s = c.prepareStatement(sql.toString())) {
            // i tracks the next placeholder. Example: with a player, the player is 1, limit 2 and
            // offset 3; without one, limit is 1 and offset 2.
            int i = 1;
            if (filterPlayer != null) {
                s.setString(i++, filterPlayer.toString());
            }
            s.setInt(i++, limit);
            s.setInt(i, offset);
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) {
                    out.add(read(r));
                }
            }
        }
        // Returns an unmodifiable list, newest first.
        return List.copyOf(out);
    }


    /**
     * Uses the same player filter as list, so the two together give a total for paging; 0 if the
     * query returns no row.
     */
    public int count(UUID filterPlayer) throws SQLException {
        StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM allium_economy_tax_history");
        if (filterPlayer != null) {
            sql.append(" WHERE player_uuid=?");
        }
        try (Connection c = connections.connection(); PreparedStatement s = c.prepareStatement(sql.toString())) {
            if (filterPlayer != null) {
                s.setString(1, filterPlayer.toString());
            }
            try (ResultSet r = s.executeQuery()) {
                return r.next() ? r.getInt(1) : 0;
            }
        }
    }


    /**
     * Available money is balance_minor minus reserved_minor, and only accounts where that is above
     * zero are listed, sorted by account_uuid. Example: balance 500 with 200 reserved is listed as
     * 300; balance 500 with 500 reserved is left out. excludeAccount must not be null, since its
     * toString is bound.
     */
    public List<AccountBalance> listPositiveAccounts(UUID excludeAccount) throws SQLException {
        String sql = "SELECT account_uuid, balance_minor - reserved_minor FROM allium_economy_accounts " +
                "WHERE account_uuid<>? AND (balance_minor - reserved_minor) > 0 " +
                "ORDER BY account_uuid";
        ArrayList<AccountBalance> out = new ArrayList<>();
        try (Connection c = connections.connection(); PreparedStatement s = c.prepareStatement(sql)) {
            s.setString(1, excludeAccount.toString());
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) {
                    out.add(new AccountBalance(
                            UUID.fromString(r.getString(1)), new Money(r.getLong(2))));
                }
            }
        }
        return List.copyOf(out);
    }

    public record AccountBalance(UUID accountUuid, Money available) {
    }

    /**
     * read fetches columns by position, so tax_id must stay 1 and refunded_at 15; adding or moving
     * a name here means changing read as well.
     */
    private static final String COLUMNS = "tax_id,operation_id,player_uuid,player_name,amount_minor,percentage_bps,"
            + "balance_before_minor,imposer,created_at,refunded,refund_amount_minor,refund_percentage_bps,"
            + "refunder,refund_operation_id,refunded_at";

    private static TaxHistoryRecord read(ResultSet r) throws SQLException {
        String refundOp = r.getString(14);
        // getLong returns 0 for SQL NULL, and wasNull only reports on the column read last, so it
        // must come straight after this call; without it an unrefunded row would show refundedAt
        // 0.
        long refundedAtRaw = r.getLong(15);
        // refunded_at is NULL until the tax has been refunded
        Long refundedAt = r.wasNull() ? null : refundedAtRaw;
        return new TaxHistoryRecord(
                r.getLong(1),
                UUID.fromString(r.getString(2)),
                UUID.fromString(r.getString(3)),
                r.getString(4),
                new Money(r.getLong(5)),
                r.getInt(6),
                new Money(r.getLong(7)),
                r.getString(8),
                r.getLong(9),
                r.getInt(10) == 1,
                new Money(r.getLong(11)),
                r.getInt(12),
                r.getString(13),
                refundOp == null ? null : UUID.fromString(refundOp),
                refundedAt);
    }
}
