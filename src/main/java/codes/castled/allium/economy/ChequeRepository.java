/*
 * Stores cheques in allium_economy_cheques and moves them between PENDING, ISSUED, VOIDED and
 * REDEEMED with UPDATEs whose WHERE clause names the permitted source state, so a transition takes
 * effect at most once and reports true only when exactly one row changed. Methods that take a
 * Connection run on the caller's connection and so share its transaction; the overloads without
 * one open a connection from the ConnectionSource and close it afterwards. find reads a row back
 * into a ChequeRecord.
 */
package codes.castled.allium.economy;

import codes.castled.allium.storage.ConnectionSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Cheque state transitions. */
public final class ChequeRepository {
    private final ConnectionSource connections;
    public ChequeRepository(ConnectionSource connections) { this.connections=Objects.requireNonNull(connections,"connections"); }
    /** Inserts in PENDING state on the caller's connection. */
    public boolean insertPending(Connection c, ChequeRecord record) throws SQLException { return insert(c,record,"PENDING"); }

    /** Creates a cheque directly in the ISSUED state (admin-issued). */
    public boolean insertAdminIssued(ChequeRecord record) throws SQLException {
        // Opens and closes its own connection, so this insert is not part of any caller's
        // transaction.
        try (Connection c=connections.connection()) { return insert(c,record,"ISSUED"); }
    }

    private static boolean insert(Connection c, ChequeRecord record, String state) throws SQLException {
        String sql="INSERT INTO allium_economy_cheques (cheque_id,amount_minor,tax_minor,issuer_uuid,issuer_name,admin_issued,state,issue_operation_id,redeem_operation_id,redeemer_uuid,created_at,redeemed_at) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)";
        // The state column comes from the state argument, not from record.state().
        try (PreparedStatement s=c.prepareStatement(sql)) { s.setString(1,record.chequeId().toString()); s.setLong(2,record.amount().minor()); s.setLong(3,record.tax().minor());
            if(record.issuerUuid()==null) s.setNull(4,Types.VARCHAR); else s.setString(4,record.issuerUuid().toString()); s.setString(5,record.issuerName()); s.setInt(6,record.adminIssued()?1:0); s.setString(7,state);
            // The redemption columns are always written as NULL, whatever the record holds.
            if(record.issueOperationId()==null) s.setNull(8,Types.VARCHAR); else s.setString(8,record.issueOperationId().toString()); s.setNull(9,Types.VARCHAR); s.setNull(10,Types.VARCHAR); s.setLong(11,record.createdAt()); s.setNull(12,Types.BIGINT);
            // True only if exactly one row was inserted.
            return s.executeUpdate()==1; }
    }
    /** Moves PENDING to ISSUED, recording the issue operation. */
    public boolean markIssued(Connection c, UUID chequeId, UUID issueOperationId) throws SQLException {
        // Because of the PENDING guard, a repeated call or a call on a voided cheque changes no
        // row and returns false.
        String sql="UPDATE allium_economy_cheques SET state='ISSUED', issue_operation_id=? WHERE cheque_id=? AND state='PENDING'";
        try (PreparedStatement s=c.prepareStatement(sql)) { s.setString(1,issueOperationId.toString()); s.setString(2,chequeId.toString()); return s.executeUpdate()==1; }
    }
    /** Voids a PENDING or ISSUED cheque. */
    public boolean markVoided(Connection c, UUID chequeId) throws SQLException {
        // REDEEMED and already VOIDED rows are left alone, so voiding them returns false.
        String sql="UPDATE allium_economy_cheques SET state='VOIDED' WHERE cheque_id=? AND state IN ('PENDING','ISSUED')";
        try (PreparedStatement s=c.prepareStatement(sql)) { s.setString(1,chequeId.toString()); return s.executeUpdate()==1; }
    }
    /** Voids a cheque that has not been redeemed, using its own connection. */
    public boolean markVoided(UUID chequeId) throws SQLException {
        try (Connection c=connections.connection()) { return markVoided(c,chequeId); }
    }

    /**
     * Marks an ISSUED cheque REDEEMED when its amount matches the expected one.
     * Returns {@code false} if no row was updated.
     */
    public boolean markRedeemed(Connection c, UUID chequeId, Money expectedAmount, UUID redeemOperationId, UUID redeemerUuid, long now) throws SQLException {
        // The amount_minor guard rejects a redemption whose expected face value differs from the
        // stored one; for example, an expected 500 against a stored 1000 changes no row and
        // returns false.
        String sql="UPDATE allium_economy_cheques SET state='REDEEMED', redeem_operation_id=?, redeemer_uuid=?, redeemed_at=? WHERE cheque_id=? AND state='ISSUED' AND amount_minor=?";
        try (PreparedStatement s=c.prepareStatement(sql)) { s.setString(1,redeemOperationId.toString()); s.setString(2,redeemerUuid.toString()); s.setLong(3,now); s.setString(4,chequeId.toString()); s.setLong(5,expectedAmount.minor()); return s.executeUpdate()==1; }
    }
    public Optional<ChequeRecord> find(UUID chequeId) throws SQLException {
        try (Connection c=connections.connection()) { return find(c,chequeId); }
    }

    /** Looks a cheque up on the caller's connection. */
    public static Optional<ChequeRecord> find(Connection c, UUID chequeId) throws SQLException {
        String sql="SELECT cheque_id,amount_minor,tax_minor,issuer_uuid,issuer_name,admin_issued,state,issue_operation_id,redeem_operation_id,redeemer_uuid,created_at,redeemed_at FROM allium_economy_cheques WHERE cheque_id=?";
        try (PreparedStatement s=c.prepareStatement(sql)) { s.setString(1,chequeId.toString());
            // redeemed_at is read with getLong and then wasNull, so SQL NULL becomes null rather
            // than 0, and NULL UUID columns become null. admin_issued is stored as 1 or 0. A row
            // with negative tax makes the ChequeRecord constructor throw.
            try (ResultSet r=s.executeQuery()) { if(!r.next()) return Optional.empty(); String issuerUuid=r.getString(4),issueOp=r.getString(8),redeemOp=r.getString(9),redeemerUuid=r.getString(10); long redeemedAtRaw=r.getLong(12); Long redeemedAt=r.wasNull()?null:redeemedAtRaw; return Optional.of(new ChequeRecord(UUID.fromString(r.getString(1)),new Money(r.getLong(2)),new Money(r.getLong(3)),issuerUuid==null?null:UUID.fromString(issuerUuid),r.getString(5),r.getInt(6)==1,r.getString(7),issueOp==null?null:UUID.fromString(issueOp),redeemOp==null?null:UUID.fromString(redeemOp),redeemerUuid==null?null:UUID.fromString(redeemerUuid),r.getLong(11),redeemedAt)); }
        }
    }
}
