/*
 * Defines the SQLite tables of the money ledger and brings a database up to them. migrate refuses
 * any other database product and hands four numbered migrations to SchemaMigrator under the
 * "economy" key. It then reads each ledger table's stored definition from sqlite_master and
 * compares it with the DDL constant that created it. The DDL list supplies both migration
 * statements and the expected text, so its order must stay aligned with the name list in migrate.
 * Amount CHECKs with an upper limit use Money's hard bound, so the database refuses values that
 * Money could not hold.
 */
package codes.castled.allium.economy;

import codes.castled.allium.storage.ConnectionSource;
import codes.castled.allium.storage.Migration;
import codes.castled.allium.storage.SchemaMigrator;
import codes.castled.allium.storage.SqlDialect;

import java.sql.SQLException;

/**
 * The economy ledger schema on SQLite: accounts, operations, entries, reservations,
 * cheques and tax history. After migration the stored table definitions are
 * checked against their canonical text.
 */
public final class EconomySchema {
    /**
     * Table names. The cheque and tax history statements spell their names out literally, so those
     * strings must stay equal to CHEQUES and TAX_HISTORY or the definition check in migrate finds
     * no row.
     */
    public static final String RESERVATIONS = "allium_economy_reservations";
    public static final String ACCOUNTS = "allium_economy_accounts";
    public static final String OPERATIONS = "allium_economy_operations";
    public static final String ENTRIES = "allium_economy_entries";
    public static final String CHEQUES = "allium_economy_cheques";
    public static final String TAX_HISTORY = "allium_economy_tax_history";

    private EconomySchema() {
    }

    /**
     * Money.HARD as decimal text (1000000000000000), spliced into CHECK clauses so the stored
     * limit matches the constructor's ±HARD range.
     */
    private static final String AMOUNT_BOUND = Long.toString(Money.HARD);

    /**
     * A cheque has a positive amount up to the bound and a non-negative tax that defaults to 0.
     * admin_issued is limited to 0 or 1 and state to four names, while issuer, operation ids,
     * redeemer and redeemed_at may be NULL. The same text serves migration 4 and the definition
     * check.
     */
    private static final String CHEQUES_DDL = "CREATE TABLE IF NOT EXISTS allium_economy_cheques ("
            + "cheque_id TEXT COLLATE BINARY NOT NULL PRIMARY KEY, "
            + "amount_minor INTEGER NOT NULL CHECK(typeof(amount_minor)='integer' AND amount_minor>0 AND amount_minor<=" + AMOUNT_BOUND + "), "
            + "tax_minor INTEGER NOT NULL DEFAULT 0 CHECK(typeof(tax_minor)='integer' AND tax_minor>=0 AND tax_minor<=" + AMOUNT_BOUND + "), "
            + "issuer_uuid TEXT COLLATE BINARY, issuer_name TEXT NOT NULL, "
            + "admin_issued INTEGER NOT NULL CHECK(admin_issued IN (0,1)), "
            + "state TEXT NOT NULL CHECK(state IN ('PENDING','ISSUED','REDEEMED','VOIDED')), "
            + "issue_operation_id TEXT COLLATE BINARY, "
            + "redeem_operation_id TEXT COLLATE BINARY, redeemer_uuid TEXT COLLATE BINARY, "
            + "created_at INTEGER NOT NULL, redeemed_at INTEGER)";

    /**
     * Allows at most one tax row per operation_id. Percentages are limited to 1..10000 and refund
     * percentages to 0..10000, and refund columns default to 0 until set.
     */
    private static final String TAX_HISTORY_DDL = "CREATE TABLE IF NOT EXISTS allium_economy_tax_history ("
            + "tax_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "operation_id TEXT COLLATE BINARY NOT NULL UNIQUE, "
            + "player_uuid TEXT COLLATE BINARY NOT NULL, player_name TEXT NOT NULL, "
            + "amount_minor INTEGER NOT NULL CHECK(typeof(amount_minor)='integer' AND amount_minor>0 AND amount_minor<=" + AMOUNT_BOUND + "), "
            + "percentage_bps INTEGER NOT NULL CHECK(typeof(percentage_bps)='integer' AND percentage_bps>0 AND percentage_bps<=10000), "
            + "balance_before_minor INTEGER NOT NULL CHECK(typeof(balance_before_minor)='integer'), "
            + "imposer TEXT NOT NULL, created_at INTEGER NOT NULL, "
            + "refunded INTEGER NOT NULL DEFAULT 0 CHECK(refunded IN (0,1)), "
            + "refund_amount_minor INTEGER NOT NULL DEFAULT 0 CHECK(typeof(refund_amount_minor)='integer' AND refund_amount_minor>=0), "
            + "refund_percentage_bps INTEGER NOT NULL DEFAULT 0 CHECK(typeof(refund_percentage_bps)='integer' AND refund_percentage_bps>=0 AND refund_percentage_bps<=10000), "
            + "refunder TEXT, refund_operation_id TEXT COLLATE BINARY, refunded_at INTEGER)";

    /**
     * Fixed order: accounts, operations, entries, reservations, cheques, tax history. migrate
     * takes the first three for migration 1 and index 3 for migration 2, and checks index i
     * against the i-th name, so reordering breaks both. The typeof checks keep SQLite's flexible
     * typing from storing text or real values in integer columns. Entries allow one row per
     * account per operation, and UNIQUE(account_uuid,account_version_after) allows one row per
     * resulting account version. A reservation is either HELD with no final operation or finish
     * time, or CAPTURED/RELEASED with both set.
     */
    private static final java.util.List<String> DDL = java.util.List.of(
            "CREATE TABLE IF NOT EXISTS " + ACCOUNTS + " ("
                    + "account_uuid TEXT COLLATE BINARY NOT NULL PRIMARY KEY, "
                    + "balance_minor INTEGER NOT NULL CHECK(typeof(balance_minor)='integer' AND balance_minor BETWEEN -" + AMOUNT_BOUND + " AND " + AMOUNT_BOUND + "), "
                    + "reserved_minor INTEGER NOT NULL DEFAULT 0 CHECK(typeof(reserved_minor)='integer' AND reserved_minor>=0), "
                    + "version INTEGER NOT NULL CHECK(typeof(version)='integer' AND version>=0), "
                    + "created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL)",
            "CREATE TABLE IF NOT EXISTS " + OPERATIONS + " ("
                    + "operation_id TEXT COLLATE BINARY NOT NULL PRIMARY KEY, "
                    + "origin TEXT COLLATE BINARY NOT NULL, request_key TEXT COLLATE BINARY NOT NULL, "
                    + "kind TEXT NOT NULL, actor TEXT NOT NULL, "
                    + "source_uuid TEXT COLLATE BINARY NOT NULL, recipient_uuid TEXT COLLATE BINARY, "
                    + "amount_minor INTEGER NOT NULL CHECK(typeof(amount_minor)='integer'), "
                    + "payload BLOB NOT NULL CHECK(typeof(payload)='blob'), "
                    + "payload_hash BLOB NOT NULL CHECK(typeof(payload_hash)='blob'), "
                    + "state TEXT NOT NULL CHECK(state IN ('COMMITTED','REJECTED')), result_code TEXT NOT NULL, "
                    + "source_balance INTEGER CHECK(typeof(source_balance) IN ('integer','null')), source_reserved INTEGER CHECK(typeof(source_reserved) IN ('integer','null')), source_version INTEGER CHECK(typeof(source_version) IN ('integer','null')), "
                    + "recipient_balance INTEGER CHECK(typeof(recipient_balance) IN ('integer','null')), recipient_reserved INTEGER CHECK(typeof(recipient_reserved) IN ('integer','null')), recipient_version INTEGER CHECK(typeof(recipient_version) IN ('integer','null')), "
                    + "created_at INTEGER NOT NULL, finished_at INTEGER NOT NULL, UNIQUE(origin,request_key))",
            "CREATE TABLE IF NOT EXISTS " + ENTRIES + " ("
                    + "operation_id TEXT COLLATE BINARY NOT NULL, account_uuid TEXT COLLATE BINARY NOT NULL, "
                    + "book_delta INTEGER NOT NULL CHECK(typeof(book_delta)='integer'), held_delta INTEGER NOT NULL CHECK(typeof(held_delta)='integer'), "
                    + "balance_before INTEGER NOT NULL CHECK(typeof(balance_before)='integer'), balance_after INTEGER NOT NULL CHECK(typeof(balance_after)='integer'), "
                    + "reserved_before INTEGER NOT NULL CHECK(typeof(reserved_before)='integer'), reserved_after INTEGER NOT NULL CHECK(typeof(reserved_after)='integer'), "
                    + "account_version_after INTEGER NOT NULL CHECK(typeof(account_version_after)='integer'), "
                    + "PRIMARY KEY(operation_id,account_uuid), UNIQUE(account_uuid,account_version_after), "
                    + "FOREIGN KEY(operation_id) REFERENCES " + OPERATIONS + "(operation_id) ON DELETE RESTRICT, "
                    + "FOREIGN KEY(account_uuid) REFERENCES " + ACCOUNTS + "(account_uuid) ON DELETE RESTRICT)",
            "CREATE TABLE IF NOT EXISTS " + RESERVATIONS + " ("
                    + "workflow_kind TEXT COLLATE BINARY NOT NULL, "
                    + "workflow_id TEXT COLLATE BINARY NOT NULL, "
                    + "account_uuid TEXT COLLATE BINARY NOT NULL, "
                    + "amount_minor INTEGER NOT NULL CHECK(typeof(amount_minor)='integer' AND amount_minor>0 AND amount_minor<=" + AMOUNT_BOUND + "), "
                    + "intent_hash TEXT COLLATE BINARY NOT NULL, "
                    + "state TEXT NOT NULL CHECK(state IN ('HELD','CAPTURED','RELEASED')), "
                    + "version INTEGER NOT NULL CHECK(typeof(version)='integer' AND version>=0), "
                    + "reserve_operation_id TEXT COLLATE BINARY NOT NULL, "
                    + "final_operation_id TEXT COLLATE BINARY, "
                    + "created_at INTEGER NOT NULL, finished_at INTEGER, "
                    + "PRIMARY KEY(workflow_kind,workflow_id), "
                    + "CHECK((state='HELD' AND final_operation_id IS NULL AND finished_at IS NULL) OR "
                    + "(state<>'HELD' AND final_operation_id IS NOT NULL AND finished_at IS NOT NULL)), "
                    + "FOREIGN KEY(account_uuid) REFERENCES " + ACCOUNTS + "(account_uuid) ON DELETE RESTRICT, "
                    + "FOREIGN KEY(reserve_operation_id) REFERENCES " + OPERATIONS + "(operation_id) ON DELETE RESTRICT, "
                    + "FOREIGN KEY(final_operation_id) REFERENCES " + OPERATIONS + "(operation_id) ON DELETE RESTRICT)",
            CHEQUES_DDL,
            TAX_HISTORY_DDL);

    /**
     * Throws SQLException if the product is not SQLite or a migration fails. It also throws if any
     * ledger table is absent or its stored definition differs from its constant after normalizing.
     */
    public static void migrate(ConnectionSource source) throws SQLException {
        try (java.sql.Connection c = source.connection()) {
            // The product check runs on its own connection, which is closed before the migrator
            // starts, so nothing is migrated on another database.
            if (!c.getMetaData().getDatabaseProductName().equalsIgnoreCase("SQLite"))
                throw new SQLException("Phase 1 economy requires SQLite");
        }
        // Migration 1 creates accounts and operations ahead of entries, which references both.
        // Migration 2 adds reservations and an index on (account_uuid,state). Migration 3 adds an
        // audit table that the check below does not cover. Migration 4 adds cheques, tax history
        // and their indexes.
        new SchemaMigrator(source, SqlDialect.SQLITE, System::currentTimeMillis).migrate("economy", java.util.List.of(
                Migration.of(1, "exact money accounts, atomic operations and entries",
                        DDL.subList(0, 3), java.util.List.of()),
                Migration.of(2, "workflow holds and terminal receipts",
                        java.util.List.of(DDL.get(3),
                                "CREATE INDEX " + RESERVATIONS + "_by_account ON " + RESERVATIONS + " (account_uuid,state)"), java.util.List.of()),
                Migration.of(3, "operator reservation audit",
                        java.util.List.of("CREATE TABLE allium_economy_reservation_audit (workflow_kind TEXT NOT NULL, workflow_id TEXT NOT NULL, actor TEXT NOT NULL, action TEXT NOT NULL, reason TEXT NOT NULL, created_at INTEGER NOT NULL, PRIMARY KEY(workflow_kind,workflow_id))"),
                        java.util.List.of()),
                Migration.of(4, "cheques and tax history",
                        java.util.List.of(CHEQUES_DDL,
                                "CREATE INDEX IF NOT EXISTS allium_economy_cheques_by_state ON " + CHEQUES + " (state,created_at)",
                                TAX_HISTORY_DDL,
                                "CREATE INDEX IF NOT EXISTS allium_economy_tax_history_by_player ON " + TAX_HISTORY + " (player_uuid,created_at)"),
                        java.util.List.of())));
        // Parallel to DDL by index: the loop reads attributes.get(i) alongside DDL.get(i).
        var attributes = java.util.List.of(ACCOUNTS, OPERATIONS, ENTRIES, RESERVATIONS, CHEQUES, TAX_HISTORY);
        // One prepared query is reused for all six tables, rebinding the name on each pass.
        try (java.sql.Connection c = source.connection();
             var q = c.prepareStatement("SELECT sql FROM sqlite_master WHERE type='table' AND name=?")) {
            for (int i = 0; i < DDL.size(); i++) {
                q.setString(1, attributes.get(i));
                try (var rows = q.executeQuery()) {
                    // A missing row (rows.next() false) and a differing definition both throw,
                    // naming the table.
                    if (!rows.next() || !normalize(DDL.get(i)).equals(normalize(rows.getString(1))))
                        throw new SQLException("economy schema definition mismatch: " + attributes.get(i));
                }
            }
        }
    }

    private static String normalize(String sql) {
        // Removes "IF NOT EXISTS " and collapses whitespace runs to one space, so text differing
        // only in that clause or in spacing compares equal. Other differences, letter case
        // included, still count as a mismatch.
        return sql.replace("IF NOT EXISTS ", "").replaceAll("\\s+", " ").trim();
    }
}
