package codes.castled.allium.mail;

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
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.LongSupplier;

import org.jetbrains.annotations.Nullable;

/**
 * All mail, send-rate tracking, and mailbox lists, against either backend. One
 * repository rather than one per surface because the limits interact: a single
 * mailbox count and a single send window bind every way a letter can enter a box.
 * A send locks the involved players' {@code allium_mail_boxes} rows first, in a fixed order,
 * inside the mutation transaction. Deadlock retries redo the whole transaction from the
 * lock wait rather than resuming an aborted statement sequence.
 */
public final class MailRepository {

    public static final String COMPONENT = "mail";
    private final ConnectionSource connections;
    private final SqlDialect dialect;
    private final LongSupplier clock;
    /**
     * Matches the index that migration 4 creates; keeps numbers unique per recipient across kinds.
     */
    private static final String NUMBER_INDEX = "CREATE UNIQUE INDEX allium_mail_number ON allium_mail (recipient, box_number)";

    public MailRepository(ConnectionSource connections, SqlDialect dialect, LongSupplier clock) {
        this.connections = connections;
        this.dialect = dialect;
        this.clock = clock;
    }

    /**
     * Every result except SAVED means nothing was written by the send.
     */
    public enum SendResult { SAVED, MAILBOX_FULL, RATE_LIMITED, COST_REFUSED }

    static List<Migration> migrations() {
        return List.of(Migration.of(1, "mail, send log and mailbox locks",
                        v1(SqlDialect.SQLITE), v1(SqlDialect.MYSQL)),
                // Journal for the activation and claim-settlement paths, so a repeated call
                // is answered rather than applied again. See the matching methods below.
                Migration.of(2, "durable activation and claim acknowledgements", List.of(
                                "CREATE TABLE IF NOT EXISTS allium_mail_activations (id CHAR(36) NOT NULL PRIMARY KEY)",
                                "CREATE TABLE IF NOT EXISTS allium_mail_claim_receipts (token CHAR(36) NOT NULL PRIMARY KEY, mail CHAR(36) NOT NULL)"),
                        List.of(
                                "CREATE TABLE IF NOT EXISTS allium_mail_activations (id CHAR(36) NOT NULL PRIMARY KEY)",
                                "CREATE TABLE IF NOT EXISTS allium_mail_claim_receipts (token CHAR(36) NOT NULL PRIMARY KEY, mail CHAR(36) NOT NULL)")),
                // Numbers existing mail per mailbox and kind.
                Migration.of(3, "per-mailbox mail numbers", List.of(
                                "ALTER TABLE allium_mail ADD COLUMN box_number INT NULL",
                                "UPDATE allium_mail SET box_number = (SELECT COUNT(*) FROM allium_mail m2 "
                                        + "WHERE m2.recipient = allium_mail.recipient AND m2.kind = allium_mail.kind "
                                        + "AND (m2.created_at < allium_mail.created_at OR (m2.created_at = allium_mail.created_at AND m2.id <= allium_mail.id)))",
                                "CREATE UNIQUE INDEX allium_mail_box_number ON allium_mail (recipient, kind, box_number)"),
                        List.of(
                                "ALTER TABLE allium_mail ADD COLUMN box_number INT NULL",
                                "UPDATE allium_mail m JOIN (SELECT id, ROW_NUMBER() OVER (PARTITION BY recipient, kind "
                                        + "ORDER BY created_at, id) AS n FROM allium_mail) r ON r.id = m.id SET m.box_number = r.n",
                                "CREATE UNIQUE INDEX allium_mail_box_number ON allium_mail (recipient, kind, box_number)")),
                // Numbers become one sequence per mailbox, across kinds.
                Migration.of(4, "one mail number sequence per mailbox", List.of(
                                "DROP INDEX IF EXISTS allium_mail_box_number",
                                "UPDATE allium_mail SET box_number = (SELECT COUNT(*) FROM allium_mail m2 "
                                        + "WHERE m2.recipient = allium_mail.recipient "
                                        + "AND (m2.created_at < allium_mail.created_at OR (m2.created_at = allium_mail.created_at AND m2.id <= allium_mail.id)))",
                                "CREATE UNIQUE INDEX allium_mail_number ON allium_mail (recipient, box_number)"),
                        List.of(
                                "DROP INDEX allium_mail_box_number ON allium_mail",
                                "UPDATE allium_mail m JOIN (SELECT id, ROW_NUMBER() OVER (PARTITION BY recipient "
                                        + "ORDER BY created_at, id) AS n FROM allium_mail) r ON r.id = m.id SET m.box_number = r.n",
                                "CREATE UNIQUE INDEX allium_mail_number ON allium_mail (recipient, box_number)")));
    }

    /**
     * Version 1 schema; only the items column type differs between backends.
     */
    private static List<String> v1(SqlDialect dialect) {
        // TEXT caps at 65,535 bytes on MySQL; a gift of real items must fit on both.
        String items = dialect == SqlDialect.MYSQL ? "MEDIUMTEXT" : "TEXT";
        return List.of(
                "CREATE TABLE IF NOT EXISTS allium_mail (id CHAR(36) NOT NULL PRIMARY KEY, "
                        + "recipient CHAR(36) NOT NULL, sender CHAR(36) NULL, sender_name VARCHAR(32) NOT NULL, "
                        + "kind VARCHAR(8) NOT NULL, body TEXT NULL, items " + items + " NULL, "
                        + "item_count INT NOT NULL, state VARCHAR(12) NOT NULL, claim_token CHAR(36) NULL, "
                        + "claim_owner VARCHAR(64) NULL, claim_started BIGINT NULL, origin VARCHAR(64) NOT NULL, "
                        + "unread BOOLEAN NOT NULL, created_at BIGINT NOT NULL, expires_at BIGINT NOT NULL, "
                        + "source VARCHAR(32) NOT NULL, source_ref VARCHAR(191) NULL, "
                        + "version BIGINT NOT NULL)",
                // Lookups by recipient and by sender.
                "CREATE INDEX allium_mail_by_recipient ON allium_mail (recipient, state, created_at)",
                "CREATE INDEX allium_mail_by_sender ON allium_mail (sender, state)",
                "CREATE UNIQUE INDEX allium_mail_import ON allium_mail (source, source_ref)",
                "CREATE TABLE IF NOT EXISTS allium_mail_sends (id CHAR(36) NOT NULL PRIMARY KEY, "
                        + "sender CHAR(36) NOT NULL, created_at BIGINT NOT NULL)",
                "CREATE INDEX allium_mail_sends_by_sender ON allium_mail_sends (sender, created_at)",
                "CREATE TABLE IF NOT EXISTS allium_mail_boxes (uuid CHAR(36) NOT NULL PRIMARY KEY, "
                        + "version BIGINT NOT NULL)");
    }

    public int migrate() throws SQLException {
        return new SchemaMigrator(connections, dialect, clock).migrate(COMPONENT, migrations());
    }

    /** Whether a mail's reserved cost was paid. */
    public boolean paid(UUID mail) throws SQLException {
        return EconomyReservations.paid(connections, dialect, EconomyReservations.Kind.MAIL, mail);
    }

    /** One atomic attempt. See the transaction note below for why this may be run again. */
    @FunctionalInterface
    private interface Work<T> {
        T run(Connection c) throws SQLException;
    }

    /**
     * Runs a mutation in one transaction, retrying the whole thing on deadlock, lock timeout
     * or a busy database, with up to six attempts.
     *
     * <p>The retry wraps the full transaction rather than the failing statement, because on
     * MySQL a transaction whose statement failed may be aborted, so resuming mid-sequence
     * would be impossible.
     */
    private <T> T transaction(Work<T> work) throws SQLException {
        final int attempts = 6;
        SQLException last = null;
        for (int i = 0; i < attempts; i++) {
            try (Connection c = connections.connection()) {
                // The connection's own auto-commit mode is put back in the finally block, so it
                // leaves this method as it came in.
                boolean auto = c.getAutoCommit();
                c.setAutoCommit(false);
                try {
                    T result = work.run(c);
                    c.commit();
                    return result;
                } catch (SQLException e) {
                    // Every failure rolls back before deciding, so a retry always starts from a
                    // clean transaction.
                    c.rollback();
                    if (!retryable(e)) {
                        throw e;
                    }
                    last = e;
                } catch (RuntimeException e) {
                    c.rollback();
                    throw e;
                } finally {
                    c.setAutoCommit(auto);
                }
            }
            // No sleep after the last attempt; the last retryable error is then rethrown.
            if (i + 1 < attempts) {
                try {
                    // Jittered so two senders colliding on the same pair of boxes do not
                    // deadlock again in lockstep.
                    Thread.sleep(5L + (long) (Math.random() * 20L * (i + 1)));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // On interrupt the interrupt flag is set again and the loop stops early; the
                    // last retryable error is thrown.
                    break;
                }
            }
        }
        throw last;
    }

    /** Deadlock, lock timeout, serialization failure or busy database: safe to run the transaction again. */
    static boolean retryable(SQLException e) {
        // Walks the cause chain, because drivers may wrap the deadlock or busy error in another
        // exception.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (!(t instanceof SQLException sql)) {
                continue;
            }
            // SQLSTATE 40001 is a serialization failure; SQLITE_BUSY is only recognized from the
            // message text.
            if ("40001".equals(sql.getSQLState())
                    || sql.getErrorCode() == 1213 /* ER_LOCK_DEADLOCK */
                    || sql.getErrorCode() == 1205 /* ER_LOCK_WAIT_TIMEOUT */
                    || (sql.getMessage() != null && sql.getMessage().contains("SQLITE_BUSY"))) {
                return true;
            }
        }
        return false;
    }

    // --- Composed, one-transaction operations. Callers never see a half-done state. ---

    /**
     * Checks the limits, records the send, and saves the letter, atomically.
     */
    public SendResult send(MailRecord mail, MailLimits limits, boolean bypassLimits) throws SQLException {
        long now = mail.createdAt();
        // Each retry runs the whole connection-bound send again, lock and checks included.
        return transaction(c -> send(c, mail, limits, bypassLimits));
    }

    /**
     * Connection-bound variant for callers that need the mail row to join the same
     * transaction as other writes. Does not open a transaction and
     * does not commit; the caller owns both.
     */
    public SendResult send(Connection c, MailRecord mail, MailLimits limits, boolean bypassLimits)
            throws SQLException {
        long now = mail.createdAt();
        // Lock the mailboxes in sorted order before reading either count, so two concurrent
        // sends cannot both observe "one slot remaining" and both insert. The lock is a
        // row update on a stable per-player row, held until the enclosing commit.
        TreeSet<String> lockTargets = new TreeSet<>();
        // A TreeSet both sorts the ids and drops a duplicate, so a letter to oneself locks its one
        // row only once.
        lockTargets.add(mail.recipient().toString());
        if (mail.sender() != null) {
            lockTargets.add(mail.sender().toString());
        }
        // Every sender takes the locks in the same ascending order, so two sends between the same
        // pair wait on each other instead of deadlocking.
        for (String uuid : lockTargets) {
            lockBox(c, uuid);
        }
        // A mail already saved under this id counts as sent; checked after the lock.
        if (one(c, "SELECT COUNT(*) FROM allium_mail WHERE id = ?", mail.id().toString()) > 0) {
            return SendResult.SAVED;
        }
        if (!bypassLimits) {
            // Pending and claiming mail count toward the box too; only mail that has expired by
            // the send time is left out.
            long held = one(c, "SELECT COUNT(*) FROM allium_mail WHERE recipient = ? AND (expires_at = 0 OR expires_at > ?)",
                    mail.recipient().toString(), now);
            if (held >= limits.mailboxSize()) {
                return SendResult.MAILBOX_FULL;
            }
            if (mail.sender() != null) {
                // Counts sends strictly inside the window that ends at this mail's creation time;
                // a mail with no sender is never rate limited.
                long recent = one(c, "SELECT COUNT(*) FROM allium_mail_sends WHERE sender = ? AND created_at > ?",
                        mail.sender().toString(), now - limits.windowMillis());
                if (recent >= limits.sendsPerWindow()) {
                    return SendResult.RATE_LIMITED;
                }
            }
        }
        // The number is chosen while the recipient's box row is locked, so two concurrent sends
        // cannot take the same free number against the unique index.
        insert(c, mail, freeNumber(c, mail.recipient()));
        if (mail.sender() != null) {
            update(c, "INSERT INTO allium_mail_sends (id, sender, created_at) VALUES (?, ?, ?)",
                    mail.id().toString(), mail.sender().toString(), now);
        }
        return SendResult.SAVED;
    }

    /** Locks a mailbox's row by bumping its version, creating the row first if needed. */
    private void lockBox(Connection c, String uuid) throws SQLException {
        // Creates the box row with version 0 if absent, then bumps it; the update takes the row
        // lock in either case.
        String upsert = dialect == SqlDialect.MYSQL
                ? "INSERT IGNORE INTO allium_mail_boxes (uuid, version) VALUES (?, 0)"
                : "INSERT OR IGNORE INTO allium_mail_boxes (uuid, version) VALUES (?, 0)";
        update(c, upsert, uuid);
        update(c, "UPDATE allium_mail_boxes SET version = version + 1 WHERE uuid = ?", uuid);
    }

    /** The lowest free number in this mailbox's one sequence, so numbers re-fill after removal. */
    private static int freeNumber(Connection c, UUID recipient) throws SQLException {
        // Scans used numbers in ascending order; with 1, 2 and 4 taken it stops at 4 and returns
        // 3, and with none taken it returns 1.
        int next = 1;
        try (PreparedStatement s = c.prepareStatement(
                "SELECT box_number FROM allium_mail WHERE recipient = ? AND box_number IS NOT NULL "
                        + "ORDER BY box_number")) {
            s.setString(1, recipient.toString());
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) {
                    int used = r.getInt(1);
                    // A gap has been found below this used number, so next is free.
                    if (used > next) {
                        break;
                    }
                    if (used == next) {
                        next++;
                    }
                }
            }
        }
        return next;
    }

    private void insert(Connection c, MailRecord m, int number) throws SQLException {
        try (PreparedStatement s = c.prepareStatement(
                "INSERT INTO allium_mail (id, recipient, sender, sender_name, kind, body, items, item_count, "
                        + "state, claim_token, claim_owner, claim_started, origin, unread, created_at, expires_at, "
                        + "source, source_ref, version, box_number) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, NULL, NULL, "
                        + "NULL, ?, ?, ?, ?, ?, ?, 1, ?)")) {
            // The placeholder order must match the column list; claim fields start NULL and
            // version starts at 1.
            int i = 1;
            s.setString(i++, m.id().toString());
            s.setString(i++, m.recipient().toString());
            setNullable(s, i++, m.sender() == null ? null : m.sender().toString());
            s.setString(i++, m.senderName());
            s.setString(i++, m.kind().name());
            setNullable(s, i++, m.body());
            setNullable(s, i++, m.items());
            s.setInt(i++, m.itemCount());
            s.setString(i++, m.state().name());
            s.setString(i++, m.origin());
            s.setBoolean(i++, m.unread());
            s.setLong(i++, m.createdAt());
            s.setLong(i++, m.expiresAt());
            s.setString(i++, m.source());
            setNullable(s, i++, m.sourceRef());
            // The last placeholder is box_number, bound from the number chosen by the caller.
            s.setInt(i, number);
            s.executeUpdate();
        }
    }

    /**
     * Makes a pending letter deliverable, keyed on the id alone. A repeated call after a
     * successful activation is answered with {@code true} rather than applied again.
     */
    public boolean activate(UUID mail) throws SQLException {
        return transaction(c -> activate(c, mail));
    }

    /** Connection-bound variant for callers that need the activation to join their own
     * transaction. See {@link #send(Connection, MailRecord, MailLimits, boolean)}. */
    public boolean activate(Connection c, UUID mail) throws SQLException {
        // The journal is checked first, so a repeat after a successful activation still returns
        // true even though the row is no longer PENDING.
        if (one(c, "SELECT COUNT(*) FROM allium_mail_activations WHERE id = ?", mail.toString()) > 0) {
            return true;
        }
        // Only a PENDING row is changed; a missing, cancelled or already delivered mail without a
        // journal entry returns false.
        int accepted = update(c, "UPDATE allium_mail SET state = 'READY', version = version + 1 "
                        + "WHERE id = ? AND state = 'PENDING'", mail.toString());
        if (accepted != 1) {
            return false;
        }
        // The journal row is written in the same transaction as the state change, so both happen
        // or neither does.
        update(c, "INSERT INTO allium_mail_activations (id) VALUES (?)", mail.toString());
        return true;
    }

    /** True only when this call removed the pending row. */
    public boolean cancelPending(UUID mail) throws SQLException {
        return transaction(c -> cancelPending(c, mail));
    }

    public boolean cancelPending(Connection c, UUID mail) throws SQLException {
        // Only pending mail can be cancelled; delivered mail is left alone and false is returned.
        int cancelled = update(c, "DELETE FROM allium_mail WHERE id = ? AND state = 'PENDING'", mail.toString());
        if (cancelled == 1) {
            // Removes the matching send log entry, keyed by the mail id, so a cancelled gift no
            // longer counts against the sender's rate.
            update(c, "DELETE FROM allium_mail_sends WHERE id = ?", mail.toString());
        }
        return cancelled == 1;
    }

    // --- Reads ---

    public Optional<MailRecord> find(UUID mail) throws SQLException {
        return plain(c -> query(c, "SELECT * FROM allium_mail WHERE id = ?", mail.toString())).stream().findFirst();
    }

    /** Delivered, unexpired letters in mail number order. */
    public List<MailRecord> mailbox(UUID recipient, long now) throws SQLException {
        // Rows without a number sort by creation time and id.
        return plain(c -> query(c,
                "SELECT * FROM allium_mail WHERE recipient = ? AND state <> 'PENDING' "
                        + "AND (expires_at = 0 OR expires_at > ?) ORDER BY box_number, created_at, id",
                recipient.toString(), now));
    }

    public int unread(UUID recipient, long now) throws SQLException {
        return plain(c -> (int) one(c,
                "SELECT COUNT(*) FROM allium_mail WHERE recipient = ? AND state <> 'PENDING' "
                        + "AND unread = ? AND (expires_at = 0 OR expires_at > ?)",
                recipient.toString(), true, now));
    }

    /** Pending letters by this sender from the given origin. */
    public List<MailRecord> pendingFrom(UUID sender, String origin) throws SQLException {
        return plain(c -> query(c,
                "SELECT * FROM allium_mail WHERE sender = ? AND state = 'PENDING' AND origin = ?",
                sender.toString(), origin));
    }

    /** Gifts of this recipient that the given owner is in the middle of claiming. */
    public List<MailRecord> claimingFor(UUID recipient, String owner) throws SQLException {
        return plain(c -> query(c,
                "SELECT * FROM allium_mail WHERE recipient = ? AND state = 'CLAIMING' AND claim_owner = ?",
                recipient.toString(), owner));
    }

    // --- State changes, each naming the state it must find ---

    /**
     * Moves a deliverable gift into a claim, or fails if anyone got there first: a
     * compare-and-swap on {@code state = READY}, so two open menus cannot both take it.
     */
    public boolean beginClaim(UUID mail, UUID recipient, UUID token, String owner, long now) throws SQLException {
        // A single statement with no explicit transaction; the READY condition in the WHERE clause
        // is what decides who wins.
        return plain(c -> update(c,
                "UPDATE allium_mail SET state = 'CLAIMING', claim_token = ?, claim_owner = ?, "
                        + "claim_started = ?, version = version + 1 "
                        + "WHERE id = ? AND recipient = ? AND kind = 'GIFT' AND state = 'READY'",
                token.toString(), owner, now, mail.toString(), recipient.toString()) == 1);
    }

    /**
     * Writes the outcome of a claim. {@code remainingItems} null means every stack was
     * accepted, and the mail is consumed; otherwise it is the still-unaccepted gift, returned to
     * deliverable state. Only the caller holding the claim can finish it.
     */
    public boolean finishClaim(UUID mail, UUID token, @Nullable String remainingItems, int remainingCount)
            throws SQLException {
        return transaction(c -> {
            // A receipt for this token and mail means the claim was already settled, so a repeated
            // call reports success.
            if (one(c, "SELECT COUNT(*) FROM allium_mail_claim_receipts WHERE token = ? AND mail = ?",
                    token.toString(), mail.toString()) > 0) {
                return true;
            }
            int changed;
            if (remainingItems == null) {
                // The claim token must still match, so a claim that was released or taken over
                // cannot be finished with an old token.
                changed = update(c, "DELETE FROM allium_mail WHERE id = ? AND state = 'CLAIMING' AND claim_token = ?",
                        mail.toString(), token.toString());
            } else {
                changed = update(c, "UPDATE allium_mail SET state = 'READY', items = ?, item_count = ?, "
                                + "claim_token = NULL, claim_owner = NULL, claim_started = NULL, version = version + 1 "
                                + "WHERE id = ? AND state = 'CLAIMING' AND claim_token = ?",
                        remainingItems, remainingCount, mail.toString(), token.toString());
            }
            if (changed != 1) {
                return false;
            }
            // The receipt is written with the change in one transaction, making a later repeat
            // answer true.
            update(c, "INSERT INTO allium_mail_claim_receipts (token, mail) VALUES (?, ?)",
                    token.toString(), mail.toString());
            return true;
        });
    }

    public boolean claimAcknowledged(UUID mail, UUID token) throws SQLException {
        return plain(c -> one(c, "SELECT COUNT(*) FROM allium_mail_claim_receipts WHERE token = ? AND mail = ?",
                token.toString(), mail.toString()) > 0);
    }

    /** Returns a gift under the given claim token to deliverable state. */
    public boolean releaseClaim(UUID mail, UUID token) throws SQLException {
        // Only the holder of the token can release it; false means the claim was already finished
        // or released.
        return plain(c -> update(c, "UPDATE allium_mail SET state = 'READY', claim_token = NULL, "
                + "claim_owner = NULL, claim_started = NULL, version = version + 1 "
                + "WHERE id = ? AND state = 'CLAIMING' AND claim_token = ?",
                mail.toString(), token.toString()) == 1);
    }

    /** One statement per letter rather than {@code IN (...)}. */
    public int markRead(UUID recipient, Collection<UUID> mail) throws SQLException {
        // Returns at once for an empty collection without opening a connection.
        if (mail.isEmpty()) {
            return 0;
        }
        return transaction(c -> {
            int read = 0;
            for (UUID id : mail) {
                // The unread = true condition makes each update count only mail that was actually
                // unread, so the total counts letters newly marked read.
                read += update(c, "UPDATE allium_mail SET unread = ? WHERE id = ? AND recipient = ? AND unread = ?",
                        false, id.toString(), recipient.toString(), true);
            }
            return read;
        });
    }

    public boolean deleteText(UUID recipient, UUID mail) throws SQLException {
        // Deletes text of any read state, but never a gift.
        return plain(c -> update(c, "DELETE FROM allium_mail WHERE id = ? AND recipient = ? AND kind = 'TEXT'",
                mail.toString(), recipient.toString()) == 1);
    }

    /** Deletes only read text letters. */
    public int clearRead(UUID recipient) throws SQLException {
        return plain(c -> update(c, "DELETE FROM allium_mail WHERE recipient = ? AND kind = 'TEXT' AND unread = ?",
                recipient.toString(), false));
    }

    /**
     * Deletes expired text letters and send log entries older than {@code sendLogBefore}.
     * Returns the number of letters deleted.
     */
    public int purge(long now, long sendLogBefore) throws SQLException {
        // Only text letters are removed on expiry; expired gifts stay in place.
        return transaction(c -> {
            int expired = update(c, "DELETE FROM allium_mail WHERE kind = 'TEXT' "
                    + "AND expires_at > 0 AND expires_at <= ?", now);
            update(c, "DELETE FROM allium_mail_sends WHERE created_at < ?", sendLogBefore);
            return expired;
        });
    }

    // --- Plumbing ---

    /** Runs the work on a connection without a transaction. */
    private <T> T plain(Work<T> work) throws SQLException {
        try (Connection c = connections.connection()) {
            return work.run(c);
        }
    }

    /**
     * Maps every selected row to a record; a row that breaks the record's rules makes the
     * constructor throw.
     */
    private static List<MailRecord> query(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement s = c.prepareStatement(sql)) {
            bind(s, args);
            try (ResultSet r = s.executeQuery()) {
                List<MailRecord> out = new ArrayList<>();
                while (r.next()) {
                    out.add(new MailRecord(
                            UUID.fromString(r.getString("id")),
                            UUID.fromString(r.getString("recipient")),
                            uuid(r.getString("sender")),
                            r.getString("sender_name"),
                            MailKind.valueOf(r.getString("kind")),
                            r.getString("body"),
                            r.getString("items"),
                            r.getInt("item_count"),
                            MailState.valueOf(r.getString("state")),
                            uuid(r.getString("claim_token")),
                            r.getString("claim_owner"),
                            r.getString("origin"),
                            r.getBoolean("unread"),
                            r.getLong("created_at"),
                            r.getLong("expires_at"),
                            r.getString("source"),
                            r.getString("source_ref"),
                            r.getLong("version"),
                            r.getInt("box_number")));
                }
                return out;
            }
        }
    }

    private static int update(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement s = c.prepareStatement(sql)) {
            bind(s, args);
            return s.executeUpdate();
        }
    }

    private static long one(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement s = c.prepareStatement(sql)) {
            bind(s, args);
            try (ResultSet r = s.executeQuery()) {
                // Used only for COUNT queries, which always return exactly one row.
                r.next();
                return r.getLong(1);
            }
        }
    }

    private static void bind(PreparedStatement s, Object... args) throws SQLException {
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            // Boolean, Long and Integer keep their SQL types; the order of these checks does not
            // matter since the types do not overlap.
            if (a instanceof Boolean b) {
                s.setBoolean(i + 1, b);
            } else if (a instanceof Long l) {
                s.setLong(i + 1, l);
            } else if (a instanceof Integer n) {
                s.setInt(i + 1, n);
            } else {
                // Strings, UUIDs and null are bound as text.
                setNullable(s, i + 1, a == null ? null : a.toString());
            }
        }
    }

    private static void setNullable(PreparedStatement s, int index, @Nullable String value) throws SQLException {
        if (value == null) {
            s.setNull(index, java.sql.Types.VARCHAR);
        } else {
            s.setString(index, value);
        }
    }

    private static @Nullable UUID uuid(@Nullable String value) {
        return value == null ? null : UUID.fromString(value);
    }
}
