/*
 * Applies a plan's records in fixed-size chunks, each inside one ledger transaction, so a record's
 * ledger lookup, repository write and ledger entry all use the same connection. Only records with
 * status IMPORT, PRESENT or REPLAYED are attempted. For each one, the ledger is consulted before
 * any repository: an existing entry settles the outcome without a write. Otherwise the
 * repository's answer is mapped to a Result, and only APPLIED or ADOPTED outcomes are ledgered
 * under the run id. The counts method tallies the outcomes.
 */
package codes.castled.allium.importer.legacy;

import codes.castled.allium.importer.ImportLedger;
import codes.castled.allium.teleport.TeleportRepository;
import codes.castled.allium.travel.TravelRepository;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Writes a {@link LegacyDestinationPlan} into the destination repositories in bounded transactions.
 * The import ledger is checked BEFORE the destination; applied and adopted records are ledgered.
 */
public final class LegacyDestinationApplier {

    /** How many records share one transaction. */
    static final int CHUNK = 200;

    public enum Result {
        APPLIED, ADOPTED, REPLAYED, CONFLICT, LIMIT, NEWER
    }

    public record Outcome(LegacyDestinationPlan.Record record, Result result) {

    }

    private LegacyDestinationApplier() {
    }

    /**
     * Applies the records planned as IMPORT, PRESENT or REPLAYED chunk by chunk, one transaction per
     * chunk, ledgering written records under {@code runId}.
     */
    public static List<Outcome> apply(LegacyDestinationPlan plan, String runId, ImportLedger ledger,
                                      TravelRepository travel, TeleportRepository teleports) throws SQLException {
        // Checked before any transaction starts, because runId is written into every ledger entry.
        Objects.requireNonNull(runId, "runId");
        List<LegacyDestinationPlan.Record> work = plan.records().stream()
                .filter(record -> switch (record.status()) {
                    case IMPORT, PRESENT, REPLAYED -> true;
                    default -> false;
                })
                .toList();
        List<Outcome> out = new ArrayList<>();
        // Example: 450 records give the slices [0,200), [200,400) and [400,450); Math.min keeps
        // the last slice in bounds, and outcomes keep the plan's order.
        for (int start = 0; start < work.size(); start += CHUNK) {
            List<LegacyDestinationPlan.Record> chunk = work.subList(start, Math.min(work.size(), start + CHUNK));
            out.addAll(ledger.transaction(connection -> {
                List<Outcome> done = new ArrayList<>();
                for (LegacyDestinationPlan.Record planned : chunk) {
                    done.add(new Outcome(planned, one(connection, planned, runId, ledger, travel, teleports)));
                }
                return done;
            }));
        }
        return out;
    }

    /**
     * Every Result is seeded with 0, so the map always has all six keys, even for an empty list;
     * merge then adds one per outcome.
     */
    public static Map<Result, Long> counts(List<Outcome> outcomes) {
        Map<Result, Long> out = new EnumMap<>(Result.class);
        for (Result result : Result.values()) {
            out.put(result, 0L);
        }
        for (Outcome outcome : outcomes) {
            out.merge(outcome.result(), 1L, Long::sum);
        }
        return out;
    }

    private static Result one(Connection connection, LegacyDestinationPlan.Record planned, String runId, ImportLedger ledger,
                              TravelRepository travel, TeleportRepository teleports) throws SQLException {
        String source = "legacy-allium";
        // A ledgered key never reaches the repositories: a matching hash means the same payload
        // was applied before, and a different hash means the source row changed since.
        Optional<String> ledgered = ledger.hash(connection, source, planned.domain().id(), planned.key());
        if (ledgered.isPresent()) {
            return ledgered.get().equals(planned.payloadHash()) ? Result.REPLAYED : Result.CONFLICT;
        }
        // Reached only when the ledger has no entry for this key.
        if (planned.status() == LegacyDestinationPlan.Status.REPLAYED) {
            // Planned as a replay but no longer in the ledger: report a conflict rather than write.
            return Result.CONFLICT;
        }
        // The inner switches cover each repository result; for warps, LIMIT is reported as
        // CONFLICT.
        Result outcome = switch (planned.domain()) {
            case HOME -> switch (travel.importHome(connection, planned.owner(), planned.name(), planned.location())) {
                case CREATED -> Result.APPLIED;
                case PRESENT -> Result.ADOPTED;
                case CONFLICT -> Result.CONFLICT;
                case LIMIT -> Result.LIMIT;
            };
            case WARP -> switch (travel.importWarp(connection, planned.name(), planned.location())) {
                case CREATED -> Result.APPLIED;
                case PRESENT -> Result.ADOPTED;
                case CONFLICT -> Result.CONFLICT;
                case LIMIT -> Result.CONFLICT;
            };
            case LOGOUT -> switch (teleports.importLocation(connection, planned.owner(), "logout", planned.location())) {
                case CREATED -> Result.APPLIED;
                case PRESENT -> Result.ADOPTED;
                case NEWER -> Result.NEWER;
            };
        };
        // CONFLICT, LIMIT and NEWER outcomes are not ledgered, so a later run re-checks those
        // records against the destination.
        if (outcome == Result.APPLIED || outcome == Result.ADOPTED) {
            ledger.record(connection, source, planned.domain().id(), planned.key(), planned.payloadHash(), outcome.name(), runId);
        }
        return outcome;
    }

    /**
     * The three domains this applier writes, in the order HOME, WARP, LOGOUT.
     */
    public static List<LegacyDestinationPlan.Domain> domains() {
        return List.of(LegacyDestinationPlan.Domain.HOME, LegacyDestinationPlan.Domain.WARP, LegacyDestinationPlan.Domain.LOGOUT);
    }
}
