/*
 * Settles reservations still HELD for offline players, deciding from receipts saved in each
 * player's data file whether the paid action happened. The held ids are collected first and then
 * handled one by one. A matching receipt captures the hold and finalises the workflow, and no
 * receipt releases it and undoes the workflow's intent. A failure on one reservation is reported
 * through warning and leaves it held while the sweep continues.
 */
package codes.castled.allium.economy;

import codes.castled.allium.kit.KitDeliveryRecord;
import codes.castled.allium.kit.KitReceipts;
import codes.castled.allium.kit.KitRepository;
import codes.castled.allium.mail.MailReceipts;
import codes.castled.allium.mail.MailRecord;
import codes.castled.allium.mail.MailRepository;
import codes.castled.allium.mail.MailState;
import codes.castled.allium.mail.PlayerDataReceiptProof;
import codes.castled.allium.storage.ConnectionSource;
import codes.castled.allium.storage.SqlDialect;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** Resolves held reservations of offline players from the receipts stored in their player data files. */
public final class EconomyRecovery {
    private EconomyRecovery() {}
    public static void sweep(ConnectionSource source, EconomyReservations holds, Path directory, Predicate<UUID> online, Consumer<String> warning) throws SQLException {
        // Uses the default tax account from TaxSettings.
        sweep(source,holds,directory,online,TaxSettings.defaults().accountUuid(),warning);
    }

    public static void sweep(ConnectionSource source, EconomyReservations holds, Path directory, Predicate<UUID> online, UUID taxAccount, Consumer<String> warning) throws SQLException {
        ArrayList<EconomyReservations.Identity> ids=new ArrayList<>();
        // The ids are read in a fixed order, and this connection is closed before any reservation
        // is processed.
        try (Connection c=source.connection(); Statement s=c.createStatement(); ResultSet r=s.executeQuery("SELECT workflow_kind,workflow_id FROM allium_economy_reservations WHERE state='HELD' ORDER BY workflow_kind,workflow_id")) { while(r.next()) ids.add(new EconomyReservations.Identity(EconomyReservations.Kind.valueOf(r.getString(1)),UUID.fromString(r.getString(2)))); }
        KitRepository kits=new KitRepository(source,SqlDialect.SQLITE,System::currentTimeMillis); MailRepository mail=new MailRepository(source,SqlDialect.SQLITE,System::currentTimeMillis); ChequeRepository cheques=new ChequeRepository(source);
        for(EconomyReservations.Identity identity:ids) try {
            // A reservation that has disappeared throws from orElseThrow and is reported as
            // retained. Online accounts are skipped, and receipts are read from "<uuid>.dat" in
            // the given directory.
            EconomyReservations.Reservation row=holds.find(identity.kind(),identity.id()).orElseThrow(); if(online.test(row.account())) continue; Path file=directory.resolve(row.account()+".dat");
            if(identity.kind()==EconomyReservations.Kind.KIT) {
                // Any Unknown entry makes the receipts ambiguous, so the hold is kept.
                String raw=PlayerDataReceiptProof.read(file,"allium:kit_receipts"); List<KitReceipts.Entry> entries=KitReceipts.parse(raw); if(entries.stream().anyMatch(e->e instanceof KitReceipts.Unknown)) throw new SQLException("ambiguous kit receipt");
                // A claimed receipt must match the delivery's token and kit name or the hold is
                // retained. A match captures the hold and finishes the claim, and no receipt
                // releases the hold and the claim.
                KitDeliveryRecord delivery=kits.findDelivery(row.id()).orElseThrow(()->new SQLException("missing kit intent")); Optional<KitReceipts.Claimed> receipt=entries.stream().filter(e->e instanceof KitReceipts.Claimed k&&k.deliveryId().equals(row.id())).map(e->(KitReceipts.Claimed)e).findFirst(); if(receipt.isPresent()) { if(!receipt.get().token().equals(delivery.claimToken())||!receipt.get().kitName().equals(delivery.kitName())) throw new SQLException("conflicting kit receipt"); require(holds.capture(row.kind(),row.id(),c1->kits.finishClaim(c1,row.id(),delivery.claimToken(),delivery.claimOwner(),System.currentTimeMillis()))); } else require(holds.release(row.kind(),row.id(),c1->kits.releaseClaim(c1,row.id(),delivery.claimToken(),delivery.claimOwner())));
            } else if(identity.kind()==EconomyReservations.Kind.REPAIR) {
                // Repair has no workflow row to update, so both callbacks just return true.
                String raw=PlayerDataReceiptProof.read(file,"allium:repair_receipts"); if(RepairReceipts.parse(raw).contains(row.id())) require(holds.capture(row.kind(),row.id(),c1->true)); else require(holds.release(row.kind(),row.id(),c1->true));
            } else if(identity.kind()==EconomyReservations.Kind.CHEQUE) {
                // The capture operation id is derived from kind, id and CAPTURE, and it is
                // recorded as the cheque's issue operation. Cheque receipts are parsed with the
                // RepairReceipts parser.
                String raw=PlayerDataReceiptProof.read(file,"allium:cheque_receipts"); ChequeRecord cheque=cheques.find(row.id()).orElseThrow(()->new SQLException("missing cheque intent")); UUID captureOp=EconomyReservations.operation(EconomyReservations.Kind.CHEQUE,row.id(),EconomyRequest.Kind.CAPTURE);
                if(RepairReceipts.parse(raw).contains(row.id())) {
                    /* Receipt present: capture the hold, sending a positive tax to the tax account, and mark the cheque issued. */
                    if(cheque.tax().minor()>0) require(holds.capture(row.kind(),row.id(),taxAccount,cheque.tax(),c1->cheques.markIssued(c1,row.id(),captureOp)));
                    else require(holds.capture(row.kind(),row.id(),c1->cheques.markIssued(c1,row.id(),captureOp)));
                } else require(holds.release(row.kind(),row.id(),c1->cheques.markVoided(c1,row.id())));
            } else if(identity.kind()==EconomyReservations.Kind.RTP) {
                /* RTP holds are always released. */
                require(holds.release(row.kind(),row.id(),c1->true));
            } else if(identity.kind()==EconomyReservations.Kind.MAIL) {
                // The mail intent must belong to the reservation's account and still be PENDING,
                // otherwise the hold is retained.
                String raw=PlayerDataReceiptProof.read(file,"allium:mail_receipts"); List<MailReceipts.Entry> entries=MailReceipts.parse(raw); if(entries.stream().anyMatch(e->e instanceof MailReceipts.Unknown)) throw new SQLException("ambiguous mail receipt"); MailRecord intent=mail.find(row.id()).orElseThrow(()->new SQLException("missing mail intent")); if(!intent.sender().equals(row.account())||intent.state()!=MailState.PENDING) throw new SQLException("conflicting mail intent"); if(entries.stream().anyMatch(e->e instanceof MailReceipts.Sent sent&&sent.mail().equals(row.id()))) require(holds.capture(row.kind(),row.id(),c1->mail.activate(c1,row.id()))); else require(holds.release(row.kind(),row.id(),c1->mail.cancelPending(c1,row.id())));
            }
        } catch(Exception error) { warning.accept("Offline reservation "+identity.kind()+"/"+identity.id()+" retained: "+error.getMessage()); }
    }
    /**
     * Turns any non-Committed mutation into an SQLException, so the sweep's catch keeps the
     * reservation and reports the result's type.
     */
    private static void require(EconomyResult.Mutation result) throws SQLException { if(!(result instanceof EconomyResult.Committed)) throw new SQLException("recovery did not confirm commit: "+result.getClass().getSimpleName()); }
}
