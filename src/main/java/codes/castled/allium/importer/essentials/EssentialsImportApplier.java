/*
 * Applies an import plan's records that have status IMPORT, PRESENT or REPLAYED to the server's
 * own stores, and returns one outcome per record. Home, warp, spawn, logout and mail records run
 * in ledger transactions, a chunk at a time, on the same connection that the ledger uses. The
 * other domains go one by one through their repositories, with separate ledger transactions before
 * and after each write. Every record first gets a ledger lookup: a stored hash equal to the
 * record's hash gives REPLAYED, and a different one gives CONFLICT. Only APPLIED and ADOPTED
 * outcomes are written to the ledger, and counts tallies the outcomes by result.
 */
package codes.castled.allium.importer.essentials;

import codes.castled.allium.chat.ChatRepository;
import codes.castled.allium.economy.EconomyEngine;
import codes.castled.allium.economy.EconomyRequest;
import codes.castled.allium.economy.EconomyResult;
import codes.castled.allium.importer.ImportLedger;
import codes.castled.allium.mail.MailKind;
import codes.castled.allium.mail.MailLimits;
import codes.castled.allium.mail.MailRecord;
import codes.castled.allium.mail.MailRepository;
import codes.castled.allium.mail.MailState;
import codes.castled.allium.messaging.IgnoreRepository;
import codes.castled.allium.moderation.JailAssignment;
import codes.castled.allium.moderation.JailRecord;
import codes.castled.allium.moderation.ModerationRepository;
import codes.castled.allium.moderation.MuteRecord;
import codes.castled.allium.naming.PlayerNameRepository;
import codes.castled.allium.preference.PreferenceChange;
import codes.castled.allium.preference.PreferenceRepository;
import codes.castled.allium.teleport.TeleportRepository;
import codes.castled.allium.travel.TravelRepository;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/** Writes each classified record through the owning domain's import hook, then records applied or adopted records in the ledger. */
public final class EssentialsImportApplier {
    /**
     * Size of each transactional batch: 250 such records run as three transactions of 100, 100 and
     * 50 records, with a new transaction for each chunk.
     */
    static final int CHUNK = 100;

    /**
     * LIMIT comes only from home imports and NEWER only from teleport location imports. SKIPPED
     * covers unhandled domains and balances when no economy is configured.
     */
    public enum Result { APPLIED, ADOPTED, REPLAYED, CONFLICT, LIMIT, NEWER, SKIPPED }
    public record Outcome(EssentialsImportPlan.Record record, Result result) {}
    /**
     * The economy is nullable; when it is null, every balance record resolves to SKIPPED and is
     * never ledgered.
     */
    public record Targets(String serverOrigin, @Nullable EconomyEngine economy, TravelRepository travel, TeleportRepository teleports,
                          MailRepository mail, ChatRepository chat, IgnoreRepository ignores, PreferenceRepository preferences,
                          ModerationRepository moderation, PlayerNameRepository names) {}

    private EssentialsImportApplier() {}

    /**
     * Records with any other status are dropped and get no outcome. The outcomes list holds all
     * transactional records first and then the repository records, so it does not follow plan
     * order.
     */
    public static List<Outcome> apply(EssentialsImportPlan plan, String runId, ImportLedger ledger, Targets targets) throws SQLException {
        Objects.requireNonNull(runId, "runId");
        List<EssentialsImportPlan.Record> work = plan.records().stream()
                .filter(item -> item.status() == EssentialsImportPlan.Status.IMPORT
                        || item.status() == EssentialsImportPlan.Status.PRESENT
                        || item.status() == EssentialsImportPlan.Status.REPLAYED)
                .toList();
        List<Outcome> out = new ArrayList<>();
        // This filter and the repoWork filter are exact complements, so each selected record is
        // handled exactly once.
        List<EssentialsImportPlan.Record> transactional = work.stream()
                .filter(item -> switch (item.domain()) { case HOME, WARP, SPAWN, LOGOUT, MAIL -> true; default -> false; })
                .toList();
        for (int start = 0; start < transactional.size(); start += CHUNK) {
            List<EssentialsImportPlan.Record> chunk = transactional.subList(start, Math.min(transactional.size(), start + CHUNK));
            // A chunk's outcomes join the result only after its transaction callback returns.
            out.addAll(ledger.transaction(c -> {
                List<Outcome> done = new ArrayList<>();
                for (EssentialsImportPlan.Record item : chunk) done.add(new Outcome(item, applyTransactional(c, item, runId, ledger, targets)));
                return done;
            }));
        }
        // These records each get their own precheck transaction inside applyRepository.
        List<EssentialsImportPlan.Record> repoWork = work.stream()
                .filter(item -> switch (item.domain()) { case HOME, WARP, SPAWN, LOGOUT, MAIL -> false; default -> true; })
                .toList();
        for (EssentialsImportPlan.Record r : repoWork) out.add(new Outcome(r, applyRepository(r, runId, ledger, targets)));
        return out;
    }

    /**
     * Every Result key is present even with no outcomes: two APPLIED and one CONFLICT give
     * APPLIED=2, CONFLICT=1 and 0 for the other five.
     */
    public static Map<Result, Long> counts(List<Outcome> outcomes) {
        Map<Result, Long> out = new EnumMap<>(Result.class);
        for (Result r : Result.values()) out.put(r, 0L);
        for (Outcome outcome : outcomes) out.merge(outcome.result(), 1L, Long::sum);
        return out;
    }

    private static Result applyTransactional(Connection c, EssentialsImportPlan.Record r, String runId,
            ImportLedger ledger, Targets targets) throws SQLException {
        String source = "essentials";
        // The ledger key is the fixed source, the domain id and the record key; the same lookup
        // shape appears in applyRepository.
        Optional<String> ledgered = ledger.hash(c, source, r.domain().id(), r.key());
        if (ledgered.isPresent()) return ledgered.get().equals(r.payloadHash()) ? Result.REPLAYED : Result.CONFLICT;
        // A record the plan marked REPLAYED with no ledger entry on this connection cannot be
        // confirmed, so it is reported as a conflict rather than reapplied.
        if (r.status() == EssentialsImportPlan.Status.REPLAYED) return Result.CONFLICT;
        Result outcome = switch (r.domain()) {
            case HOME -> switch (targets.travel().importHome(c, r.owner(), r.name(), r.location())) {
                case CREATED -> Result.APPLIED;
                case PRESENT -> Result.ADOPTED;
                case CONFLICT -> Result.CONFLICT;
                case LIMIT -> Result.LIMIT;
            };
            case WARP -> switch (targets.travel().importWarp(c, r.name(), r.location())) {
                case CREATED -> Result.APPLIED;
                case PRESENT -> Result.ADOPTED;
                // Unlike homes, a warp limit is reported as CONFLICT.
                case CONFLICT, LIMIT -> Result.CONFLICT;
            };
            // Spawns are stored under the plan's shared server owner keyed by record name, while
            // logout locations use the player as owner with the fixed name "logout".
            case SPAWN -> switch (targets.teleports().importLocation(c, EssentialsImportPlan.SERVER_SPAWN_OWNER, r.name(), r.location())) {
                case CREATED -> Result.APPLIED;
                case PRESENT -> Result.ADOPTED;
                case NEWER -> Result.NEWER;
            };
            case LOGOUT -> switch (targets.teleports().importLocation(c, r.owner(), "logout", r.location())) {
                case CREATED -> Result.APPLIED;
                case PRESENT -> Result.ADOPTED;
                case NEWER -> Result.NEWER;
            };
            case MAIL -> {
                EssentialsImportPlan.MailPayload m = r.mail();
                // Name-based UUID from the source reference, so the same Essentials mail always
                // maps to the same mail id across runs.
                UUID mailId = UUID.nameUUIDFromBytes(("essentials-mail:" + m.sourceRef()).getBytes(StandardCharsets.UTF_8));
                MailRecord mailRecord = new MailRecord(mailId, r.owner(), m.senderUuid(), m.senderName(), MailKind.TEXT,
                        m.body(), null, 0, MailState.READY, null, null, targets.serverOrigin(), m.unread(), m.createdAt(),
                        m.expiresAt(), "essentials", m.sourceRef(), 0L, 0);
                // The record is built before this check, but a PRESENT mail is only adopted and
                // never sent.
                if (r.status() == EssentialsImportPlan.Status.PRESENT) yield Result.ADOPTED;
                targets.mail().send(c, mailRecord, MailLimits.DEFAULTS, true);
                yield Result.APPLIED;
            }
            // Domains outside the transactional set cannot reach here through apply; if they did,
            // they would be skipped without a ledger entry.
            default -> Result.SKIPPED;
        };
        // CONFLICT, LIMIT, NEWER and SKIPPED leave no ledger entry, so a later run evaluates those
        // records again.
        if (outcome == Result.APPLIED || outcome == Result.ADOPTED) {
            ledger.record(c, source, r.domain().id(), r.key(), r.payloadHash(), outcome.name(), runId);
        }
        return outcome;
    }

    private static Result applyRepository(EssentialsImportPlan.Record r, String runId, ImportLedger ledger, Targets targets)
            throws SQLException {
        String source = "essentials";
        // The precheck runs in its own transaction and returns null to mean proceed; the
        // repository write below happens outside it.
        Result precheck = ledger.transaction(c -> {
            Optional<String> ledgered = ledger.hash(c, source, r.domain().id(), r.key());
            if (ledgered.isPresent()) return ledgered.get().equals(r.payloadHash()) ? Result.REPLAYED : Result.CONFLICT;
            if (r.status() == EssentialsImportPlan.Status.REPLAYED) return Result.CONFLICT;
            return null;
        });
        if (precheck != null) return precheck;
        Result outcome = switch (r.domain()) {
            case BALANCE -> applyBalance(r, targets);
            case NICKNAME -> {
                if (r.status() == EssentialsImportPlan.Status.PRESENT) yield Result.ADOPTED;
                ChatRepository.State state = targets.chat().load(r.owner());
                // A null or blank current nickname counts as unset and gets overwritten; otherwise
                // only an exact match is adopted.
                if (state.nickname() != null && !state.nickname().isBlank()) {
                    yield state.nickname().equals(r.textValue()) ? Result.ADOPTED : Result.CONFLICT;
                }
                targets.chat().nickname(r.owner(), r.textValue());
                yield Result.APPLIED;
            }
            case IGNORE -> {
                if (r.status() == EssentialsImportPlan.Status.PRESENT) yield Result.ADOPTED;
                boolean added = targets.ignores().add(r.owner(), r.targetUuid());
                // A false result from add is taken as the ignore already existing.
                yield added ? Result.APPLIED : Result.ADOPTED;
            }
            case PREFERENCE -> {
                if (r.status() == EssentialsImportPlan.Status.PRESENT) yield Result.ADOPTED;
                targets.preferences().apply(r.owner(), PreferenceChange.set(
                        r.preferenceKey(), r.preferenceBool()));
                yield Result.APPLIED;
            }
            case JAIL -> {
                if (r.status() == EssentialsImportPlan.Status.PRESENT) yield Result.ADOPTED;
                Optional<JailRecord> existing = targets.moderation().loadJail(r.name());
                // An existing jail with the same name is compared by coordinates only, through
                // sameCoords.
                if (existing.isPresent()) yield EssentialsImportPlan.sameCoords(existing.get().location(), r.location())
                        ? Result.ADOPTED : Result.CONFLICT;
                targets.moderation().saveJail(new JailRecord(r.name(), r.location()), "import:essentials");
                yield Result.APPLIED;
            }
            case MUTE -> {
                if (r.status() == EssentialsImportPlan.Status.PRESENT) yield Result.ADOPTED;
                EssentialsImportPlan.MutePayload m = r.mute();
                Optional<MuteRecord> existing = targets.moderation().loadActiveMute(r.owner());
                // Expiry is compared null-tolerantly, so a permanent mute (null expiry) matches
                // only another null expiry.
                if (existing.isPresent()) yield Objects.equals(existing.get().expiresAt(), m.expiresAt())
                        && existing.get().reason().equals(m.reason()) ? Result.ADOPTED : Result.CONFLICT;
                targets.moderation().saveMute(new MuteRecord(r.owner(), m.playerName(), "import:essentials",
                        m.reason(), m.createdAt(), m.expiresAt()));
                yield Result.APPLIED;
            }
            case JAILED -> {
                if (r.status() == EssentialsImportPlan.Status.PRESENT) yield Result.ADOPTED;
                EssentialsImportPlan.JailedPayload j = r.jailed();
                Optional<JailAssignment> existing = targets.moderation().loadJailed(r.owner());
                // The jail name match ignores case, but expiry must be exactly equal, including
                // both being null.
                if (existing.isPresent()) yield existing.get().jailName().equalsIgnoreCase(j.jailName())
                        && Objects.equals(existing.get().expiresAt(), j.expiresAt()) ? Result.ADOPTED : Result.CONFLICT;
                boolean saved = targets.moderation().setJailed(new JailAssignment(r.owner(), j.playerName(),
                        "import:essentials", "Imported from Essentials", j.createdAt(), j.jailName(), j.returnLocation(), j.expiresAt()));
                // A refused assignment is reported as CONFLICT.
                yield saved ? Result.APPLIED : Result.CONFLICT;
            }
            case NAME -> {
                if (r.status() == EssentialsImportPlan.Status.PRESENT) yield Result.ADOPTED;
                // Any recorded name for this UUID is adopted, even if it differs from the imported
                // one.
                if (targets.names().byUuid(r.owner()).isPresent()) yield Result.ADOPTED;
                // The recorded time is the moment of import, not a time taken from the source
                // data.
                targets.names().record(r.owner(), r.textValue(), System.currentTimeMillis());
                yield Result.APPLIED;
            }
            default -> Result.SKIPPED;
        };
        if (outcome == Result.APPLIED || outcome == Result.ADOPTED) {
            // The ledger is checked again inside a fresh transaction and only written if still
            // empty, so an entry stored between the precheck and now is left unchanged.
            ledger.transaction(c -> {
                if (ledger.hash(c, source, r.domain().id(), r.key()).isEmpty())
                    ledger.record(c, source, r.domain().id(), r.key(), r.payloadHash(), outcome.name(), runId);
                return null;
            });
        }
        return outcome;
    }

    /**
     * Opens the account at the starting balance and then, if needed, sets the imported amount.
     */
    private static Result applyBalance(EssentialsImportPlan.Record r, Targets targets) {
        if (targets.economy() == null) return Result.SKIPPED;
        if (r.status() == EssentialsImportPlan.Status.PRESENT) return Result.ADOPTED;
        EconomyEngine engine = targets.economy();
        UUID owner = r.owner();
        EconomyResult.Balance current = engine.balance(owner);
        if (current instanceof EconomyResult.Found found) {
            // Reserved funds block adoption; otherwise an existing account is adopted only when
            // its book balance equals the imported minor units.
            if (found.reserved().minor() > 0L) return Result.CONFLICT;
            if (found.book().minor() == r.money().minor()) return Result.ADOPTED;
            return Result.CONFLICT;
        }
        // An unavailable economy is a conflict; any other non-Found balance falls through to
        // opening a new account.
        if (current instanceof EconomyResult.Unavailable) return Result.CONFLICT;
        // The open request id comes only from the owner, so repeated runs submit the same request
        // id for the same player.
        UUID openId = UUID.nameUUIDFromBytes(("essentials-open:" + owner).getBytes(StandardCharsets.UTF_8));
        EconomyRequest openReq = engine.request(openId, "import:essentials", "essentials:open:" + owner,
                EconomyRequest.Kind.OPEN, "import:essentials", owner, null, engine.settings().starting());
        EconomyResult.Mutation opened = engine.execute(openReq);
        if (!(opened instanceof EconomyResult.Committed)) return Result.CONFLICT;
        // If the imported amount equals the starting balance, for example both 1000 minor units,
        // the open alone gives the right balance and no admin set is issued.
        if (r.money().minor() == engine.settings().starting().minor()) return Result.APPLIED;
        // The payload hash is part of the operation id and request key, so a changed source
        // balance produces a distinct request while an identical one reuses the same id.
        UUID opId = UUID.nameUUIDFromBytes(("essentials-balance:" + owner + ":" + r.payloadHash()).getBytes(StandardCharsets.UTF_8));
        String reqKey = "essentials:" + owner + ":" + r.payloadHash();
        EconomyRequest req = engine.request(opId, "import:essentials", reqKey,
                EconomyRequest.Kind.ADMIN_SET, "import:essentials", owner, null, r.money());
        EconomyResult.Mutation mutation = engine.execute(req);
        return mutation instanceof EconomyResult.Committed ? Result.APPLIED : Result.CONFLICT;
    }

}
