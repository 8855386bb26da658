/*
 * Drives held-funds workflows by turning each step into a canonical EconomyRequest built through
 * the engine. Each request is handed, with a caller-supplied WorkflowTransition, to the injected
 * Executor. Origin, key, actor and operation id all derive from workflow kind, id and step, and
 * identity() checks a request against exactly that form. Capture and release first read the stored
 * reservation row to reuse its account, amount and intent hash.
 */
package codes.castled.allium.economy;

import codes.castled.allium.storage.ConnectionSource;
import codes.castled.allium.storage.SqlDialect;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/// Held-funds workflow primitive backed by the reservation tables.
public final class EconomyReservations {
    public enum Kind {KIT, MAIL, REPAIR, CHEQUE, SIGN, RTP}

    public record Identity(Kind kind, UUID id) {}

    /**
     * Mirrors one row of allium_economy_reservations; state holds the stored text, which resolve
     * compares with HELD.
     */
    public record Reservation(Kind kind, UUID id, UUID account, Money amount,
                              String intentHash, String state, long version) {}

    @FunctionalInterface
    public interface Executor {
        EconomyResult.Mutation execute(EconomyRequest request, EconomyEngine.WorkflowTransition transition);
    }

    private final EconomyEngine engine;
    private final ConnectionSource connections;
    private final Executor executor;

    EconomyReservations(EconomyEngine engine, ConnectionSource connections, Executor executor) {
        this.engine = engine; this.connections = connections; this.executor = executor;
    }

    /**
     * Reverses the construction in execute. For origin RESERVATION:KIT and key <uuid>:CAPTURE it
     * parses KIT, and takes the first 36 characters as the id. Kind.valueOf throws on an unknown
     * name, and a short origin or key throws from substring.
     */
    static Identity identity(EconomyRequest q) {
        String raw = q.origin().substring("RESERVATION:".length());
        var kind = Kind.valueOf(raw);
        var id = UUID.fromString(q.key().substring(0, 36));
        // Re-deriving all three values rejects several cases: trailing text, a step in the key
        // that differs from the request kind, an uppercase UUID (toString is lowercase) and an id
        // not equal to operation().
        if (!q.origin().equals("RESERVATION:" + kind) || !q.key().equals(id + ":" + q.kind())
                || !q.id().equals(operation(kind, id, q.kind())))
            throw new IllegalArgumentException("noncanonical reservation intent");
        // The pattern matches the lowercase 64-digit hex that fingerprint() returns.
        if (!q.actor().matches("WORKFLOW:[0-9a-f]{64}"))
            throw new IllegalArgumentException("canonical workflow fingerprint required");
        return new Identity(kind, id);
    }

    /// Length-prefixed SHA-256 digest of the fields; a null field is encoded as length -1.
    public static String fingerprint(String... fields) {
        try {
            var hash = MessageDigest.getInstance("SHA-256");
            for (String field : fields) {
                var raw = field == null ? null : field.getBytes(StandardCharsets.UTF_8);
                // The 4-byte length prefix keeps field boundaries in the hash, so (ab, c) and (a,
                // bc) give different digests.
                hash.update(ByteBuffer.allocate(Integer.BYTES).putInt(raw == null ? -1 : raw.length).array());
                if (raw != null) hash.update(raw);
            }
            return HexFormat.of().formatHex(hash.digest());
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /**
     * Builds a name-based UUID over kind, id and step. The same three inputs always give the same
     * id, so a repeated step reuses its operation id and identity() can recompute it.
     */
    public static UUID operation(Kind kind, UUID id, EconomyRequest.Kind step) {
        return UUID.nameUUIDFromBytes(("Allium-Reservation:" + kind + ":" + id + ":" + step)
                .getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Recipient is always null here because the request constructor rejects a recipient on any
     * kind except PAY and TRANSFER.
     */
    private EconomyResult.Mutation execute(Kind kind, UUID id, UUID account, Money amount, String intentHash,
                                           EconomyRequest.Kind step, UUID taxAccount, Money taxAmount,
                                           EconomyEngine.WorkflowTransition transition) {
        return executor.execute(engine.request(operation(kind, id, step), "RESERVATION:" + kind,
                id + ":" + step, step, "WORKFLOW:" + intentHash, account, null, amount,
                taxAccount, taxAmount), transition);
    }

    public EconomyResult.Mutation reserve(Kind kind, UUID id, UUID account, Money amount,
                                          EconomyEngine.WorkflowTransition pending) {
        return reserve(kind, id, account, amount, fingerprint(kind.name(), id.toString(),
                account.toString(), Long.toString(amount.minor())), pending);
    }

    public EconomyResult.Mutation reserve(Kind kind, UUID id, UUID account, Money amount,
                                          String intentHash, EconomyEngine.WorkflowTransition pending) {
        // Reservation steps carry no tax here; a positive tax on RESERVE would also be rejected by
        // the request constructor.
        return execute(kind, id, account, amount, intentHash, EconomyRequest.Kind.RESERVE,
                null, new Money(0L), pending);
    }

    /// Single-step spend executed together with the given workflow transition.
    public EconomyResult.Mutation spend(Kind kind, UUID id, UUID account, Money amount,
                                        String intentHash,
                                        EconomyEngine.WorkflowTransition ready) {
        return execute(kind, id, account, amount, intentHash, EconomyRequest.Kind.SPEND,
                null, new Money(0L), ready);
    }

    public EconomyResult.Mutation capture(Kind kind, UUID id, EconomyEngine.WorkflowTransition provenReceipt)
            throws SQLException {
        return terminal(kind, id, EconomyRequest.Kind.CAPTURE, null, new Money(0L), provenReceipt);
    }

    /// Captures the reservation with a tax leg paid to the given account.
    public EconomyResult.Mutation capture(Kind kind, UUID id, UUID taxAccount, Money taxAmount,
                                          EconomyEngine.WorkflowTransition provenReceipt)
            throws SQLException {
        // The request constructor throws, rather than returning a rejection, when taxAmount is not
        // below the stored amount or taxAccount equals the reservation account; for example, a 500
        // hold accepts tax up to 499.
        return terminal(kind, id, EconomyRequest.Kind.CAPTURE, taxAccount, taxAmount, provenReceipt);
    }

    public EconomyResult.Mutation release(Kind kind, UUID id, EconomyEngine.WorkflowTransition provenAbsence)
            throws SQLException {
        return terminal(kind, id, EconomyRequest.Kind.RELEASE, null, new Money(0L), provenAbsence);
    }

    /**
     * Takes account, amount and intent hash from the stored row, so callers cannot change what a
     * capture or release moves.
     */
    private EconomyResult.Mutation terminal(Kind kind, UUID id, EconomyRequest.Kind step,
                                            UUID taxAccount, Money taxAmount,
                                            EconomyEngine.WorkflowTransition transition) throws SQLException {
        var row = find(kind, id);
        // With no row, the executor is not called, and the result carries the operation id the
        // step would have used.
        if (row.isEmpty()) return new EconomyResult.Rejected(operation(kind, id, step), "MISSING_RESERVATION");
        return execute(kind, id, row.get().account(), row.get().amount(), row.get().intentHash(),
                step, taxAccount, taxAmount, transition);
    }

    /**
     * True when at least one audit row exists for this kind and id, such as the one resolve's
     * transition inserts.
     */
    public boolean operatorResolved(Kind kind, UUID id) throws SQLException {
        try (var c = connections.connection();
             var s = c.prepareStatement("SELECT 1 FROM allium_economy_reservation_audit "
                     + "WHERE workflow_kind=? AND workflow_id=?")) {
            s.setString(1, kind.name()); s.setString(2, id.toString());
            try (var r = s.executeQuery()) { return r.next(); }
        }
    }

    /// Lists up to 100 reservations, newest first, optionally limited to one account.
    public List<Reservation> list(UUID account) throws SQLException {
        var out = new ArrayList<Reservation>();
        try (var c = connections.connection();
             var s = c.prepareStatement("SELECT workflow_kind,workflow_id FROM allium_economy_reservations"
                     + (account == null ? "" : " WHERE account_uuid=?")
                     + " ORDER BY created_at DESC,workflow_kind,workflow_id LIMIT 100")) {
            if (account != null) s.setString(1, account.toString());
            try (var r = s.executeQuery()) { while (r.next())
                out.add(find(c, Kind.valueOf(r.getString(1)), UUID.fromString(r.getString(2))).orElseThrow()); }
        }
        return List.copyOf(out);
    }

    /// Operator capture or release of a held reservation, recorded in the audit table by the same transition.
    public EconomyResult.Mutation resolve(Kind kind, UUID id, boolean capture, String actor,
                                          String reason) throws SQLException {
        // An invalid actor or reason throws instead of returning a Rejected result; the 1000 limit
        // counts chars.
        if (actor == null || actor.isBlank() || reason == null || reason.isBlank() || reason.length() > 1000)
            throw new IllegalArgumentException("actor and reason required (max 1000 characters)");
        var row = find(kind, id);
        // Only a HELD row can be resolved; otherwise the result carries the operation id of the
        // requested step.
        if (row.isEmpty() || !row.get().state().equals("HELD"))
            return new EconomyResult.Rejected(operation(kind, id,
                    capture ? EconomyRequest.Kind.CAPTURE : EconomyRequest.Kind.RELEASE), "NOT_HELD");
        // Passed as the step's transition, it writes kind, id, actor, decision, reason and
        // wall-clock millis. It returns true only when exactly one row was inserted.
        EconomyEngine.WorkflowTransition audit = c -> {
            try (var s = c.prepareStatement("INSERT INTO allium_economy_reservation_audit VALUES(?,?,?,?,?,?)")) {
                s.setString(1, kind.name()); s.setString(2, id.toString()); s.setString(3, actor);
                s.setString(4, capture ? "CAPTURE" : "RELEASE"); s.setString(5, reason);
                s.setLong(6, System.currentTimeMillis()); return s.executeUpdate() == 1;
            }
        };
        return capture ? capture(kind, id, audit) : release(kind, id, audit);
    }

    public Optional<Reservation> find(Kind kind, UUID id) throws SQLException {
        // Opens and closes its own connection; the static overload reuses the caller's, as list
        // does.
        try (var c = connections.connection()) { return find(c, kind, id); }
    }

    static Optional<Reservation> find(Connection c, Kind kind, UUID id) throws SQLException {
        try (var s = c.prepareStatement("SELECT account_uuid,amount_minor,intent_hash,state,version "
                + "FROM allium_economy_reservations WHERE workflow_kind=? AND workflow_id=?")) {
            s.setString(1, kind.name()); s.setString(2, id.toString());
            try (var r = s.executeQuery()) { return r.next() ? Optional.of(new Reservation(kind, id,
                    UUID.fromString(r.getString(1)), new Money(r.getLong(2)), r.getString(3),
                    r.getString(4), r.getLong(5))) : Optional.empty(); }
        }
    }

    /// Whether a reservation row exists; only checked on SQLite, other dialects report false.
    public static boolean paid(ConnectionSource source, SqlDialect dialect, Kind kind,
                               UUID id) throws SQLException {
        if (dialect != SqlDialect.SQLITE) return false;
        try (var c = source.connection();
             var s = c.prepareStatement("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?")) {
            s.setString(1, "allium_economy_reservations");
            try (var r = s.executeQuery()) { if (!r.next()) return false; }
            return find(c, kind, id).isPresent();
        }
    }
}
