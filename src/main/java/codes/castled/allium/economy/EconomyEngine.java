/*
 * Keeps a SQLite ledger of account balances and held reservations, and records each change as one
 * operation row plus one entry row per touched account, all inside a single BEGIN IMMEDIATE
 * transaction. A request goes through execute, which runs it on the coordinator. transact then
 * inserts the operation row, or replays the stored receipt if the keys already exist. It applies
 * balance or reservation effects under a savepoint, writes the result code and final balances
 * through finish, passes the result to the validator and ends with the committer. The constructor
 * migrates the schema, checks the settings against every account and verifies journal, foreign-key
 * and held-reservation consistency before ready turns true.
 */
package codes.castled.allium.economy;

import codes.castled.allium.storage.ConnectionSource;

import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

public final class EconomyEngine {
    /**
     * Binds the engine's own execute as the executor, so reservation requests built by
     * EconomyReservations come back through the coordinator and transact.
     */
    public EconomyReservations reservations() {
        return reservations(this::execute);
    }

    public EconomyReservations reservations(EconomyReservations.Executor executor) {
        return new EconomyReservations(this, connections, executor);
    }

    /**
     * Consulted only for PAY, on the open transaction's connection; false turns the request into a
     * REFUSED receipt.
     */
    @FunctionalInterface
    public interface PaymentPolicy { boolean permits(Connection connection, UUID source, UUID recipient) throws SQLException; }
    /**
     * Runs after the validator has seen the result; if it throws, transact reports Unknown because
     * the commit may or may not have taken effect.
     */
    @FunctionalInterface
    public interface Committer { void commit(Connection connection, UUID operationId) throws SQLException; }
    /**
     * Applied on the transaction's connection after effects are written; false rejects with
     * WORKFLOW_REFUSED, except for CAPTURE and RELEASE, which throw instead.
     */
    @FunctionalInterface
    public interface WorkflowTransition { boolean apply(Connection connection) throws SQLException; }
    private final ConnectionSource connections;
    /**
     * Serialises execute, installSettings and coordinated work through call.
     */
    private final EconomyCoordinator coordinator = new EconomyCoordinator();
    /**
     * timing, ready and settings are volatile because other threads read them while
     * installSettings or observeTiming replaces them.
     */
    private final PaymentPolicy policy; private final Committer committer; private final Consumer<EconomyResult.Mutation> validator; private volatile Consumer<EconomyTiming.Sample> timing; private volatile boolean ready; private volatile EconomySettings settings;
    /**
     * Each balance or execute call reads this observer when it opens its timing scope.
     */
    public void observeTiming(Consumer<EconomyTiming.Sample> observer) { timing = observer; }
    public boolean ready() { return ready; }

    /**
     * The default committer issues a plain COMMIT, closing the BEGIN IMMEDIATE transaction that
     * transact opened.
     */
    public EconomyEngine(ConnectionSource connections, EconomySettings settings, PaymentPolicy policy) throws SQLException { this(connections, settings, policy, (c,id)->{ try(Statement s=c.createStatement()) { s.execute("COMMIT"); } }); }
    /**
     * The default validator accepts every result without acting on it.
     */
    public EconomyEngine(ConnectionSource connections, EconomySettings settings, PaymentPolicy policy, Committer committer) throws SQLException { this(connections, settings, policy, committer, ignored->{}); }
    public EconomyEngine(ConnectionSource connections, EconomySettings settings, PaymentPolicy policy, Committer committer, Consumer<EconomyResult.Mutation> validator) throws SQLException {
        // Migration must run before installSettings, because installSettings scans the accounts
        // table and throws if any existing row falls outside the settings' bounds.
        this.connections=Objects.requireNonNull(connections); this.settings=Objects.requireNonNull(settings); this.policy=Objects.requireNonNull(policy); this.committer=Objects.requireNonNull(committer); this.validator=Objects.requireNonNull(validator); EconomySchema.migrate(connections); installSettings(settings);
        // startup recovery checks: journal receipts, foreign keys, and held-reservation totals must be consistent
        try (Connection c=connection(); Statement s=c.createStatement()) { try (ResultSet r=s.executeQuery("SELECT COUNT(*) FROM allium_economy_operations WHERE (state='COMMITTED' AND (result_code<>'OK' OR source_balance IS NULL OR (recipient_uuid IS NOT NULL AND recipient_balance IS NULL))) OR (state='REJECTED' AND result_code IN ('OK','PENDING'))")) { if(!r.next()||r.getLong(1)!=0) throw new SQLException("economy recovery found incomplete journal receipts"); } for(String table:List.of("allium_economy_accounts","allium_economy_operations","allium_economy_entries","allium_economy_reservations")) try (ResultSet r=s.executeQuery("PRAGMA foreign_key_check("+table+")")) { if(r.next()) throw new SQLException("economy recovery found foreign-key violation"); } }
        // Each account's reserved_minor must equal the sum of its HELD reservation amounts;
        // reserved 50 with held rows of 30 and 20 passes, while any mismatch aborts construction.
        try (Connection c=connection(); Statement s=c.createStatement(); ResultSet r=s.executeQuery("SELECT a.account_uuid FROM allium_economy_accounts a WHERE a.reserved_minor<>(SELECT COALESCE(SUM(amount_minor),0) FROM allium_economy_reservations r WHERE r.account_uuid=a.account_uuid AND r.state='HELD') LIMIT 1")) { if (r.next()) throw new SQLException("economy held-reservation invariant failed"); }
        // Reached only when every check above passed.
        ready = true;
    }
    public EconomySettings settings() { return settings; }
    /**
     * The request captures the current settings; transact later compares that snapshot with the
     * live settings.
     */
    public EconomyRequest request(UUID id, String origin, String key, EconomyRequest.Kind kind, String actor, UUID source, UUID recipient, Money amount) { return new EconomyRequest(id,origin,key,kind,actor,source,recipient,amount,settings); }
    public EconomyRequest request(UUID id, String origin, String key, EconomyRequest.Kind kind, String actor, UUID source, UUID recipient, Money amount, UUID taxAccount, Money taxAmount) { return new EconomyRequest(id,origin,key,kind,actor,source,recipient,amount,settings,taxAccount,taxAmount); }

    private Connection connection() throws SQLException { return connection(connections,false); }
    /**
     * Adds the acquisition time to the current timing scope, even when acquisition throws, and
     * then wraps the connection for timing.
     */
    private Connection connection(ConnectionSource source, boolean readOnly) throws SQLException {
        EconomyTiming.Scope timing=EconomyTiming.CURRENT.get(); long start=timing==null?0:System.nanoTime(); Connection acquired; try { acquired=source.connection(); } finally { if(timing!=null) timing.connection+=System.nanoTime()-start; } Connection c=EconomyTiming.wrap(acquired);
        // Autocommit must be on so that BEGIN IMMEDIATE in transact starts a fresh transaction.
        // Writers switch to WAL, while read-only sources must already be in WAL. Synchronous FULL
        // is set and then read back as 2 to confirm it took effect. On any failure the connection
        // is closed before the exception is rethrown.
        try (Statement s=c.createStatement()) { if(!c.getAutoCommit()) throw new SQLException("economy requires a clean autocommit connection"); s.execute("PRAGMA busy_timeout=1000"); s.execute("PRAGMA foreign_keys=ON"); if(!readOnly) s.execute("PRAGMA journal_mode=WAL"); else try(ResultSet r=s.executeQuery("PRAGMA journal_mode")) { if(!r.next()||!r.getString(1).equalsIgnoreCase("wal")) throw new SQLException("read-only experiment requires WAL"); } s.execute("PRAGMA synchronous=FULL"); try(ResultSet r=s.executeQuery("PRAGMA synchronous")) { if(!r.next()||r.getInt(1)!=2) throw new SQLException("SQLite FULL durability unavailable"); } return c; } catch(SQLException e) { c.close(); throw e; } }

    public EconomyResult.Balance balance(UUID id) { return balance(id,null); }
    /**
     * Bypasses the coordinator. A missing account yields Missing, and SQL or runtime failures
     * become Unavailable carrying the message instead of being thrown.
     */
    public EconomyResult.Balance balance(UUID id, ConnectionSource readOnlySource) { try(EconomyTiming.Scope timing=EconomyTiming.begin("READ",this.timing)) { try(Connection c=readOnlySource==null?connection():connection(readOnlySource,true)) { EconomyResult.Found found=read(c,id); return found==null?new EconomyResult.Missing():found; } catch(SQLException | RuntimeException e) { return new EconomyResult.Unavailable(e.getMessage()); } } }
    public record Outcome(boolean committed,String code,UUID source,Money amount) {}
    /**
     * Empty when no operation has that id; committed is true only for state COMMITTED with code
     * OK.
     */
    public Optional<Outcome> outcome(UUID operationId) throws SQLException { try(Connection c=connection(); PreparedStatement s=c.prepareStatement("SELECT state,result_code,source_uuid,amount_minor FROM allium_economy_operations WHERE operation_id=?")) { s.setString(1,operationId.toString()); try(ResultSet r=s.executeQuery()) { if(!r.next()) return Optional.empty(); return Optional.of(new Outcome(r.getString(1).equals("COMMITTED")&&r.getString(2).equals("OK"),r.getString(2),UUID.fromString(r.getString(3)),new Money(r.getLong(4)))); } } }
    public EconomyCoordinator coordinator() { return coordinator; }
    /**
     * Lets callers run their own work serialised with ledger mutations.
     */
    public <T> T coordinated(Callable<T> work) throws SQLException { return coordinator.call(work); }
    /**
     * Reservation kinds need a workflow transition, so this overload refuses them before touching
     * the database.
     */
    public EconomyResult.Mutation execute(EconomyRequest request) { if(request.reservation()) return new EconomyResult.Rejected(request.id(),"WORKFLOW_REQUIRED"); return execute(request,null); }
    /**
     * coordinator records the wait until the work starts, or until call fails; a coordinator
     * SQLException becomes Unavailable.
     */
    public EconomyResult.Mutation execute(EconomyRequest request,WorkflowTransition transition) { if(request.reservation()&&transition==null) return new EconomyResult.Rejected(request.id(),"WORKFLOW_REQUIRED"); try(EconomyTiming.Scope timing=EconomyTiming.begin(request.kind().name(),this.timing)) { long started=timing==null?0:System.nanoTime(); try { return coordinator.call(() -> { if(timing!=null) timing.coordinator=System.nanoTime()-started; return transact(request,transition); }); } catch (SQLException e) { if(timing!=null) timing.coordinator=System.nanoTime()-started; return new EconomyResult.Unavailable(e.getMessage()); } } }
    /**
     * Runs under the coordinator. Every account's balance must lie within minimum..maximum, and
     * its reserved amount must not exceed max(0, balance minus minimum). For example, with minimum
     * -100, balance 50 and held 160, the limit is 150, so the call throws. Settings change only
     * when every row passes.
     */
    public void installSettings(EconomySettings next) throws SQLException { coordinator.call(()->{ try(Connection c=connection(); Statement s=c.createStatement(); ResultSet r=s.executeQuery("SELECT balance_minor,reserved_minor FROM allium_economy_accounts")) { while(r.next()) { long b=r.getLong(1), held=r.getLong(2); if(b<next.minimum().minor()||b>next.maximum().minor()||held>Math.max(0,Math.subtractExact(b,next.minimum().minor()))) throw new SQLException("settings would strand an account or reservation"); } } settings=next; return null; }); }

    private EconomyResult.Mutation transact(EconomyRequest q,WorkflowTransition transition) {
        // begun records that a ROLLBACK is owed. committing splits failures during the commit
        // (Unknown) from earlier ones (Unavailable).
        boolean begun=false, committing=false; Connection c=null;
        try {
            // BEGIN IMMEDIATE takes the write lock up front, so the reads below stay valid for the
            // conditional updates that follow. The payload and its SHA-256 hash are stored with
            // the operation for replay comparison.
            c=connection(); try(Statement s=c.createStatement()) { s.execute("BEGIN IMMEDIATE"); } begun=true;
            // a unique-key clash on operation id or (origin, request key) replays the stored receipt
            byte[] payload=q.payload(); byte[] hash=MessageDigest.getInstance("SHA-256").digest(payload); try { insertOperation(c,q,payload,hash); } catch(SQLException conflict) { String message=String.valueOf(conflict.getMessage()); boolean operationKey=(conflict.getErrorCode()==19||conflict.getErrorCode()==1555||conflict.getErrorCode()==2067)&&(message.contains("allium_economy_operations.operation_id")||message.contains("allium_economy_operations.origin, allium_economy_operations.request_key")); if(!operationKey) throw conflict; EconomyResult.Mutation previous=replay(c,q,payload,hash); if(previous==null) throw conflict; rollback(c); begun=false; return previous; }
            // The savepoint comes after the operation row, so rolling back to it undoes balance
            // effects but keeps the row for finish. In the plain branch the source must keep at
            // least floor plus reserved: with minimum -50, reserved 20 and a PAY of 100 from 110,
            // the result 10 is below max(0,-50)+20=20, so the outcome is INSUFFICIENT_FUNDS.
            // DEPOSIT and ADMIN_SET use minimum itself as the floor.
            SqlSavepoint savepoint=new SqlSavepoint(c); String rejection=null; EconomyResult.Found a=null,b=null;
            // Requests built under other settings get SETTINGS_CHANGED, except CAPTURE and
            // RELEASE. OPEN kinds leave an existing account untouched; otherwise they create it
            // with the amount as balance, zero reserved and version 0, and journal that amount.
            // Reservation kinds go to reservation(). Every other kind reads its accounts in
            // UUID-string order and may end as MISSING_ACCOUNT or REFUSED. Otherwise exact
            // arithmetic applies: the recipient gains amount minus tax, the tax account gains tax,
            // and any balance above maximum gives CAP.
            if(!q.settings().equals(settings)&&q.kind()!=EconomyRequest.Kind.CAPTURE&&q.kind()!=EconomyRequest.Kind.RELEASE) rejection="SETTINGS_CHANGED"; else if(q.kind()==EconomyRequest.Kind.OPEN||q.kind()==EconomyRequest.Kind.OPEN_SYSTEM) { a=read(c,q.source()); if(a==null) { long now=System.currentTimeMillis(); try(PreparedStatement s=c.prepareStatement("INSERT INTO allium_economy_accounts VALUES(?,?,0,0,?,?)")) { s.setString(1,q.source().toString()); s.setLong(2,q.amount().minor()); s.setLong(3,now); s.setLong(4,now); requireOne(s.executeUpdate()); } a=new EconomyResult.Found(q.amount(),new Money(0),0); entry(c,q.id(),q.source(),0,0,a,q.amount().minor()); } }
            else if(q.reservation()) { a=read(c,q.source()); if(a==null) rejection="MISSING_ACCOUNT"; else { String refusal=reservation(c,q,a); if(refusal!=null) rejection=refusal; else a=read(c,q.source()); } }
            else { ArrayList<UUID> ids=new ArrayList<>(); ids.add(q.source()); if(q.recipient()!=null)ids.add(q.recipient()); if(q.taxAccount()!=null)ids.add(q.taxAccount()); ids.sort(Comparator.comparing(UUID::toString)); Map<UUID,EconomyResult.Found> snapshots=new HashMap<>(); for(UUID id:ids) snapshots.put(id,read(c,id)); a=snapshots.get(q.source()); b=q.recipient()==null?null:snapshots.get(q.recipient()); EconomyResult.Found taxRow=q.taxAccount()==null?null:snapshots.get(q.taxAccount()); if(a==null||(q.recipient()!=null&&b==null)||(q.taxAccount()!=null&&taxRow==null)) rejection="MISSING_ACCOUNT"; else if(q.kind()==EconomyRequest.Kind.PAY&&(q.amount().minor()<settings.minimumPay().minor()||!policy.permits(c,q.source(),q.recipient()))) rejection="REFUSED"; else { long amount=q.amount().minor(); long tax=q.taxAmount().minor(); long recipientDelta=Math.subtractExact(amount,tax); long next=a.book().minor(); long other=b==null?0:b.book().minor(); long taxNext=taxRow==null?0:taxRow.book().minor(); switch(q.kind()) { case PAY,TRANSFER,WITHDRAW -> next=Math.subtractExact(next,amount); case DEPOSIT -> next=Math.addExact(next,amount); case ADMIN_SET -> next=amount; default -> throw new IllegalStateException("unhandled mutation"); } if(q.kind()==EconomyRequest.Kind.PAY||q.kind()==EconomyRequest.Kind.TRANSFER) other=Math.addExact(other,recipientDelta); if(tax>0) taxNext=Math.addExact(taxNext,tax); long floor=q.kind()==EconomyRequest.Kind.PAY||q.kind()==EconomyRequest.Kind.TRANSFER||q.kind()==EconomyRequest.Kind.WITHDRAW?Math.max(0,settings.minimum().minor()):settings.minimum().minor(); if(next<floor+a.reserved().minor()) rejection="INSUFFICIENT_FUNDS"; else if(next>settings.maximum().minor()||(b!=null&&other>settings.maximum().minor())||(taxRow!=null&&taxNext>settings.maximum().minor())) rejection="CAP"; else { EconomyResult.Found old=a; a=update(c,q.source(),old,next); if(next!=old.book().minor()) entry(c,q.id(),q.source(),old.book().minor(),old.reserved().minor(),a,Math.subtractExact(next,old.book().minor())); if(b!=null&&recipientDelta>0) { EconomyResult.Found before=b; b=update(c,q.recipient(),before,other); entry(c,q.id(),q.recipient(),before.book().minor(),before.reserved().minor(),b,recipientDelta); } if(taxRow!=null&&tax>0) { EconomyResult.Found beforeTax=taxRow; EconomyResult.Found afterTax=update(c,q.taxAccount(),beforeTax,taxNext); entry(c,q.id(),q.taxAccount(),beforeTax.book().minor(),beforeTax.reserved().minor(),afterTax,tax); } } } }
            // For CAPTURE and RELEASE a refused transition throws, so the whole transaction rolls
            // back and no receipt is stored; other kinds are stored as WORKFLOW_REFUSED.
            if(rejection==null&&transition!=null&&!transition.apply(c)) { if(q.kind()==EconomyRequest.Kind.CAPTURE||q.kind()==EconomyRequest.Kind.RELEASE) throw new SQLException("terminal workflow evidence is not available"); rejection="WORKFLOW_REFUSED"; }
            // Rechecks the source's held-reservation invariant after effects, so a mismatch aborts
            // the whole transaction instead of committing.
            if(rejection==null) verifyHeld(c,q.source());
            // a rejection undoes the effects but still records the operation with current balances
            if(rejection!=null) { savepoint.rollback(); a=read(c,q.source()); b=q.recipient()==null?null:read(c,q.recipient()); } savepoint.release(); finish(c,q.id(),rejection,a,b); EconomyResult.Mutation result=rejection==null?new EconomyResult.Committed(q.id(),a,b,false):new EconomyResult.Rejected(q.id(),rejection,a,b); validator.accept(result); committing=true; EconomyTiming.Scope timing=EconomyTiming.CURRENT.get(); long started=timing==null?0:System.nanoTime(); if(timing!=null) timing.committing=true; try { committer.commit(c,q.id()); } finally { if(timing!=null) { timing.commit+=System.nanoTime()-started; timing.committing=false; } } begun=false; return result;
        } catch(Exception e) { if(begun&&c!=null) rollback(c); return committing?new EconomyResult.Unknown(q.id(),e.getMessage()):new EconomyResult.Unavailable(e.getMessage()); } finally { if(c!=null) try { c.close(); } catch(SQLException ignored) {} }
    }
    /**
     * Returns a refusal code, writing nothing past the savepoint, or null after writing the
     * reservation row, the source account update and the entry rows.
     */
    private String reservation(Connection c,EconomyRequest q,EconomyResult.Found before) throws SQLException {
        // The invariant is checked before reading the existing workflow row, so refusal codes are
        // computed from consistent totals.
        EconomyReservations.Identity identity=EconomyReservations.identity(q); verifyHeld(c,q.source()); Optional<EconomyReservations.Reservation> held=EconomyReservations.find(c,identity.kind(),identity.id()); long book=before.book().minor(), reserved=before.reserved().minor(), cost=q.amount().minor(), tax=q.taxAmount().minor(); EconomyResult.Found taxRow=null; long taxNext=0;
        boolean initial=q.kind()==EconomyRequest.Kind.RESERVE||q.kind()==EconomyRequest.Kind.SPEND;
        // RESERVE and SPEND need book minus reserved minus cost to be at least max(0, minimum).
        // With book 100, reserved 30 and cost 60, 10 remains, so both pass. RESERVE then raises
        // reserved to 90, while SPEND lowers book to 40 and records the row as already CAPTURED.
        if(initial) { if(held.isPresent()) return "WORKFLOW_EXISTS"; if(Math.subtractExact(Math.subtractExact(book,reserved),cost)<Math.max(0,settings.minimum().minor())) return "INSUFFICIENT_FUNDS"; if(q.kind()==EconomyRequest.Kind.RESERVE) reserved=Math.addExact(reserved,cost); else book=Math.subtractExact(book,cost); }
        else { if(held.isEmpty()) return "MISSING_RESERVATION"; EconomyReservations.Reservation row=held.get(); if(!row.account().equals(q.source())||row.amount().minor()!=cost) return "WORKFLOW_CONFLICT"; if(!row.state().equals("HELD")) return "WORKFLOW_TERMINAL"; if(q.kind()==EconomyRequest.Kind.CAPTURE&&tax>0) { taxRow=read(c,q.taxAccount()); if(taxRow==null) return "MISSING_ACCOUNT"; taxNext=Math.addExact(taxRow.book().minor(),tax); if(taxNext>settings.maximum().minor()) return "CAP"; } reserved=Math.subtractExact(reserved,cost); if(q.kind()==EconomyRequest.Kind.CAPTURE) book=Math.subtractExact(book,cost); }
        // CAPTURE and RELEASE first need a row with the same account and amount that is still
        // HELD. CAPTURE lowers both reserved and book by cost, while RELEASE lowers only reserved.
        // A capture's tax credit is checked against maximum before any write.
        String state=q.kind()==EconomyRequest.Kind.RESERVE?"HELD":q.kind()==EconomyRequest.Kind.RELEASE?"RELEASED":"CAPTURED"; long now=System.currentTimeMillis();
        // The stored actor drops as many leading characters as "WORKFLOW:" has. A HELD row has no
        // final operation id and no finish time.
        if(initial) { try(PreparedStatement s=c.prepareStatement("INSERT INTO allium_economy_reservations VALUES(?,?,?,?,?,?,0,?,?,?,?)")) { s.setString(1,identity.kind().name()); s.setString(2,identity.id().toString()); s.setString(3,q.source().toString()); s.setLong(4,cost); s.setString(5,q.actor().substring("WORKFLOW:".length())); s.setString(6,state); s.setString(7,q.id().toString()); s.setString(8,state.equals("HELD")?null:q.id().toString()); s.setLong(9,now); if(state.equals("HELD")) s.setNull(10,Types.BIGINT); else s.setLong(10,now); requireOne(s.executeUpdate()); } }
        else { try(PreparedStatement s=c.prepareStatement("UPDATE allium_economy_reservations SET state=?,version=version+1,final_operation_id=?,finished_at=? WHERE workflow_kind=? AND workflow_id=? AND state='HELD' AND version=?")) { s.setString(1,state); s.setString(2,q.id().toString()); s.setLong(3,now); s.setString(4,identity.kind().name()); s.setString(5,identity.id().toString()); s.setLong(6,held.orElseThrow().version()); requireOne(s.executeUpdate()); } }
        // The update matches the exact balance, reserved amount and version read earlier;
        // requireOne turns a mismatch into an exception that rolls back the whole transaction.
        try(PreparedStatement s=c.prepareStatement("UPDATE allium_economy_accounts SET balance_minor=?,reserved_minor=?,version=version+1,updated_at=? WHERE account_uuid=? AND balance_minor=? AND reserved_minor=? AND version=?")) { s.setLong(1,book); s.setLong(2,reserved); s.setLong(3,now); s.setString(4,q.source().toString()); s.setLong(5,before.book().minor()); s.setLong(6,before.reserved().minor()); s.setLong(7,before.version()); requireOne(s.executeUpdate()); }
        // The entry delta is the book change, which is 0 for RESERVE and RELEASE; the reserved
        // change is recorded by entry itself. Tax is credited only when a capture loaded the tax
        // row.
        entry(c,q.id(),q.source(),before.book().minor(),before.reserved().minor(),new EconomyResult.Found(new Money(book),new Money(reserved),Math.addExact(before.version(),1)),Math.subtractExact(book,before.book().minor())); if(taxRow!=null&&tax>0) { EconomyResult.Found afterTax=update(c,q.taxAccount(),taxRow,taxNext); entry(c,q.id(),q.taxAccount(),taxRow.book().minor(),taxRow.reserved().minor(),afterTax,tax); } return null;
    }
    /**
     * Passes silently when the account row is absent; otherwise reserved_minor must equal the sum
     * of the account's HELD reservations.
     */
    private static void verifyHeld(Connection c,UUID account) throws SQLException { try(PreparedStatement s=c.prepareStatement("SELECT reserved_minor,(SELECT COALESCE(SUM(amount_minor),0) FROM allium_economy_reservations WHERE account_uuid=? AND state='HELD') FROM allium_economy_accounts WHERE account_uuid=?")) { s.setString(1,account.toString()); s.setString(2,account.toString()); try(ResultSet r=s.executeQuery()) { if(r.next()&&r.getLong(1)!=r.getLong(2)) throw new SQLException("economy held-reservation invariant failed"); } } }
    /**
     * Swallows rollback errors so the original failure is still the one reported.
     */
    private static void rollback(Connection c) { try(Statement s=c.createStatement()) { s.execute("ROLLBACK"); } catch(SQLException ignored) {} }
    /**
     * Turns any conditional write that did not touch exactly one row, such as a version mismatch,
     * into a failure.
     */
    private static void requireOne(int count) throws SQLException { if(count!=1) throw new SQLException("economy conditional write affected "+count+" rows"); }
    /**
     * Returns null for an unknown account; callers map that to Missing or MISSING_ACCOUNT.
     */
    private static EconomyResult.Found read(Connection c,UUID id) throws SQLException { try(PreparedStatement s=c.prepareStatement("SELECT balance_minor,reserved_minor,version FROM allium_economy_accounts WHERE account_uuid=?")) { s.setString(1,id.toString()); try(ResultSet r=s.executeQuery()) { return r.next()?new EconomyResult.Found(new Money(r.getLong(1)),new Money(r.getLong(2)),r.getLong(3)):null; } } }
    /**
     * An unchanged balance returns the old snapshot with no write and no version bump. Otherwise
     * the write is conditional on version, balance and reserved, and the reserved amount is
     * carried over.
     */
    private static EconomyResult.Found update(Connection c,UUID id,EconomyResult.Found old,long next) throws SQLException { if(next==old.book().minor()) return old; try(PreparedStatement s=c.prepareStatement("UPDATE allium_economy_accounts SET balance_minor=?,version=version+1,updated_at=? WHERE account_uuid=? AND version=? AND balance_minor=? AND reserved_minor=?")) { s.setLong(1,next); s.setLong(2,System.currentTimeMillis()); s.setString(3,id.toString()); s.setLong(4,old.version()); s.setLong(5,old.book().minor()); s.setLong(6,old.reserved().minor()); requireOne(s.executeUpdate()); } return new EconomyResult.Found(new Money(next),old.reserved(),old.version()+1); }
    /**
     * The reserved delta is derived as after.reserved minus held, so a RESERVE of 60 on reserved
     * 30 records 60 beside a balance delta of 0.
     */
    private static void entry(Connection c,UUID op,UUID account,long before,long held,EconomyResult.Found after,long delta) throws SQLException { try(PreparedStatement s=c.prepareStatement("INSERT INTO allium_economy_entries VALUES(?,?,?,?,?,?,?,?,?)")) { s.setString(1,op.toString()); s.setString(2,account.toString()); s.setLong(3,delta); s.setLong(4,Math.subtractExact(after.reserved().minor(),held)); s.setLong(5,before); s.setLong(6,after.book().minor()); s.setLong(7,held); s.setLong(8,after.reserved().minor()); s.setLong(9,after.version()); requireOne(s.executeUpdate()); } }
    /**
     * Inserts the row as COMMITTED with result PENDING; finish overwrites both inside the same
     * transaction, so a rollback leaves no row.
     */
    private static void insertOperation(Connection c,EconomyRequest q,byte[] payload,byte[] hash) throws SQLException { try(PreparedStatement s=c.prepareStatement("INSERT INTO allium_economy_operations (operation_id,origin,request_key,kind,actor,source_uuid,recipient_uuid,amount_minor,payload,payload_hash,state,result_code,created_at,finished_at) VALUES(?,?,?,?,?,?,?,?,?,?,'COMMITTED','PENDING',?,?)")) { s.setString(1,q.id().toString()); s.setString(2,q.origin()); s.setString(3,q.key()); s.setString(4,q.kind().name()); s.setString(5,q.actor()); s.setString(6,q.source().toString()); s.setString(7,q.recipient()==null?null:q.recipient().toString()); s.setLong(8,q.amount().minor()); s.setBytes(9,payload); s.setBytes(10,hash); s.setLong(11,System.currentTimeMillis()); s.setLong(12,System.currentTimeMillis()); requireOne(s.executeUpdate()); } }
    /**
     * The receipt stores final source and recipient balances; startup recovery rejects COMMITTED
     * rows lacking them.
     */
    private static void finish(Connection c,UUID id,String rejection,EconomyResult.Found a,EconomyResult.Found b) throws SQLException { try(PreparedStatement s=c.prepareStatement("UPDATE allium_economy_operations SET state=?,result_code=?,source_balance=?,source_reserved=?,source_version=?,recipient_balance=?,recipient_reserved=?,recipient_version=?,finished_at=? WHERE operation_id=?")) { s.setString(1,rejection==null?"COMMITTED":"REJECTED"); s.setString(2,rejection==null?"OK":rejection); bindFound(s,3,a); bindFound(s,6,b); s.setLong(9,System.currentTimeMillis()); s.setString(10,id.toString()); requireOne(s.executeUpdate()); } }
    /**
     * A null snapshot binds NULL into all three columns, which is how a missing recipient is
     * stored.
     */
    private static void bindFound(PreparedStatement s,int offset,EconomyResult.Found found) throws SQLException { if(found==null) for(int i=0;i<3;i++) s.setNull(offset+i,Types.BIGINT); else { s.setLong(offset,found.book().minor()); s.setLong(offset+1,found.reserved().minor()); s.setLong(offset+2,found.version()); } }
    /**
     * A NULL balance column reads back as a null snapshot.
     */
    private static EconomyResult.Found resultFound(ResultSet r,int offset) throws SQLException { long value=r.getLong(offset); return r.wasNull()?null:new EconomyResult.Found(new Money(value),new Money(r.getLong(offset+1)),r.getLong(offset+2)); }
    /**
     * Matches on the operation id or on origin plus request key. Payload and hash must match byte
     * for byte, otherwise the result is IDEMPOTENCY_CONFLICT, as it is when two different rows
     * match. The stored receipt is returned under its own id, with committed receipts flagged as
     * replayed. Null means nothing matched, so the caller rethrows the clash.
     */
    private static EconomyResult.Mutation replay(Connection c,EconomyRequest q,byte[] payload,byte[] hash) throws SQLException { try(PreparedStatement s=c.prepareStatement("SELECT operation_id,payload,payload_hash,state,result_code,source_balance,source_reserved,source_version,recipient_balance,recipient_reserved,recipient_version FROM allium_economy_operations WHERE operation_id=? OR (origin=? AND request_key=?)")) { s.setString(1,q.id().toString()); s.setString(2,q.origin()); s.setString(3,q.key()); try(ResultSet r=s.executeQuery()) { if(!r.next()) return null; UUID id=UUID.fromString(r.getString(1)); if(!Arrays.equals(payload,r.getBytes(2))||!Arrays.equals(hash,r.getBytes(3))) return new EconomyResult.Rejected(q.id(),"IDEMPOTENCY_CONFLICT"); EconomyResult.Mutation receipt=r.getString(4).equals("REJECTED")?new EconomyResult.Rejected(id,r.getString(5),resultFound(r,6),resultFound(r,9)):new EconomyResult.Committed(id,resultFound(r,6),resultFound(r,9),true); if(r.next()) return new EconomyResult.Rejected(q.id(),"IDEMPOTENCY_CONFLICT"); return receipt; } } }
    /**
     * Always uses the savepoint name "effect". Failure to create it becomes IllegalStateException,
     * which transact's catch still turns into Unavailable.
     */
    private record SqlSavepoint(Connection c){SqlSavepoint{try(java.sql.Statement s=c.createStatement()){s.execute("SAVEPOINT effect");}catch(SQLException e){throw new IllegalStateException(e);}}void rollback()throws SQLException{try(java.sql.Statement s=c.createStatement()){s.execute("ROLLBACK TO effect");}}void release()throws SQLException{try(java.sql.Statement s=c.createStatement()){s.execute("RELEASE effect");}}}
}
