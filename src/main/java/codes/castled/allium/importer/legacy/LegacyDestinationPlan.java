package codes.castled.allium.importer.legacy;

import codes.castled.allium.teleport.SavedLocation;
import codes.castled.allium.travel.TravelNames;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Deterministic, fully-classified plan for the legacy Allium import of homes, warps and logout
 * positions. Planning is a pure function of the {@link LegacyAlliumSnapshot}, a {@link Worlds}
 * resolver and the current {@link Destination} state (including ledger payload hashes), so
 * identical inputs always produce the identical {@link #sha256}, which the apply compares with the
 * reviewed dry run.
 *
 * <p>Legacy rows become {@link Record}s with a status from the closed {@link Status} vocabulary,
 * the same as the Essentials import's. Conflicts and unresolved references are reported rather
 * than resolved by guessing.
 */
public record LegacyDestinationPlan(
        String sha256,
        List<Record> records,
        List<LegacyAlliumSnapshot.MaxHomesRow> overrides) {

    /**
     * Declaration order matters: records are sorted by ordinal before hashing, so reordering these
     * constants changes every plan hash.
     */
    public enum Domain {
        HOME("home"), WARP("warp"), LOGOUT("logout");

        private final String id;

        Domain(String id) {
            this.id = id;
        }

        /** The name used in reports and as the ledger's domain column. */
        public String id() {
            // The id is part of ledger keys and of the plan hash text, so renaming one orphans
            // earlier ledger entries and changes the plan hash.
            return id;
        }
    }

    /**
     * Status names go into the plan hash text, so renaming a constant changes every plan hash.
     */
    public enum Status {
        /**
         * Will import on apply.
         */
        IMPORT,
        /**
         * Destination already matches; exact retry.
         */
        PRESENT,
        /**
         * Same planned payload previously applied; skipped.
         */
        REPLAYED,
        /**
         * A different value already exists on this server, or the ledger holds another payload.
         */
        CONFLICT,
        /**
         * Operator must fix before this row can be imported (bad name, owner or world).
         */
        BLOCKED,
        /**
         * Not applicable for a legitimate reason (a superseded row, a newer logout position).
         */
        SKIPPED
    }

    /** A world on this server, by id and by its current name. */
    public record ResolvedWorld(UUID id, String name) {
    }

    /**
     * Resolves a legacy world name to a world on this server, or empty when unresolved.
     */
    @FunctionalInterface
    public interface Worlds {
        Optional<ResolvedWorld> resolve(String legacyWorld);
    }

    /**
     * Current destination state for conflict classification; empty maps imply a fresh server.
     * Ledger keys are the domain id, a colon and the record key, e.g. "home:&lt;uuid&gt;:base".
     */
    public record Destination(Map<UUID, Map<String, SavedLocation>> homes,
                              Map<String, SavedLocation> warps,
                              Map<UUID, SavedLocation> logouts,
                              Map<String, String> ledgerHashes) {
    }

    /**
     * Every legacy row yields exactly one record, including blocked and superseded rows.
     */
    public record Record(Domain domain,
                         /**
                          * Stable id: uuid:home-name, warp name or uuid.
                          */
                         String key,
                         Status status,
                         /**
                          * Operator-facing classification detail.
                          */
                         String reason,
                         /**
                          * The legacy row this record comes from, for the reports.
                          */
                         String legacy,
                         /**
                          * Planned payload hash; empty for BLOCKED and SKIPPED records, which
                          * are never written.
                          */
                         String payloadHash,
                         @Nullable UUID owner,
                         @Nullable String name,
                         @Nullable SavedLocation location) {
        /**
         * No payload: used for BLOCKED and SKIPPED outcomes, which carry only a reason.
         */
        static Record simple(Domain domain, String key, Status status, String reason, String legacy,
                             @Nullable UUID owner) {
            // The empty payloadHash still goes into the plan hash text, as a line ending in "|".
            return new Record(domain, key, status, reason, legacy, "", owner, null, null);
        }
    }

    /**
     * Source order does not affect the result because the records are sorted before hashing.
     * Blocked or skipped rows never abort planning.
     */
    public static LegacyDestinationPlan build(LegacyAlliumSnapshot snapshot, Worlds worlds, Destination destination) {
        List<Record> records = new ArrayList<>();

        // --- Homes ------------------------------------------------------------------
        // Legacy names are case-sensitive while Allium's are not, so two legacy homes of one
        // owner can land on the same slot; the first in row order wins and the rest are blocked.
        Map<String, String> seenHomes = new HashMap<>();
        // Sorting a copy by legacy row id means the lowest id wins a case collision, whatever
        // order the reader returned.
        List<LegacyAlliumSnapshot.HomeRow> homes = new ArrayList<>(snapshot.homes());
        homes.sort(Comparator.comparingLong(LegacyAlliumSnapshot.HomeRow::id));
        for (LegacyAlliumSnapshot.HomeRow home : homes) {
            String legacy = "player_locations id " + home.id() + ", " + home.owner() + " home " + home.name()
                    + " in " + home.point().world();
            UUID owner = uuid(home.owner());
            if (owner == null) {
                // The raw owner text is used in the key because there is no UUID to normalize it
                // to.
                records.add(Record.simple(Domain.HOME, home.owner() + ":" + home.name(), Status.BLOCKED,
                        "invalid owner uuid", legacy, null));
                continue;
            }
            String norm;
            try {
                norm = TravelNames.normalize(home.name());
            } catch (IllegalArgumentException e) {
                records.add(Record.simple(Domain.HOME, owner + ":" + home.name(), Status.BLOCKED,
                        e.getMessage(), legacy, owner));
                continue;
            }
            String key = owner + ":" + norm;
            // Collisions are checked before the world is resolved. A row can therefore be blocked
            // as a duplicate even when the row it collides with is itself blocked for an
            // unresolved world.
            if (seenHomes.putIfAbsent(key, home.name()) != null) {
                records.add(Record.simple(Domain.HOME, key, Status.BLOCKED,
                        "home name collides with " + seenHomes.get(key) + " (names ignore case here)", legacy, owner));
                continue;
            }
            Optional<ResolvedWorld> world = resolve(worlds, home.point().world());
            if (world.isEmpty()) {
                records.add(Record.simple(Domain.HOME, key, Status.BLOCKED,
                        "unresolved world: " + home.point().world(), legacy, owner));
                continue;
            }
            SavedLocation location = toSaved(world.get(), home.point());
            String payloadHash = hashLocation("home", key, location);
            Status status = ledgerOrDestLocation(destination.ledgerHashes(), Domain.HOME, key, payloadHash,
                    destination.homes().getOrDefault(owner, Map.of()).get(norm), location);
            records.add(new Record(Domain.HOME, key, status, reason(status, "home"), legacy, payloadHash,
                    owner, norm, location));
        }
        // The reader collapsed older rows of the same home; they are listed so the reports
        // account for every legacy row.
        for (LegacyAlliumSnapshot.SupersededHome old : snapshot.supersededHomes()) {
            // The "#id" suffix gives each superseded row its own key. The name is used raw, not
            // normalized.
            records.add(Record.simple(Domain.HOME, old.owner() + ":" + old.name() + "#" + old.id(), Status.SKIPPED,
                    "superseded by the newer row id " + old.keptId(),
                    "player_locations id " + old.id() + ", " + old.owner() + " home " + old.name(), uuid(old.owner())));
        }

        // --- Warps ------------------------------------------------------------------
        Map<String, String> seenWarps = new HashMap<>();
        // Warps are not sorted first, so the first warp in snapshot order wins a collision.
        for (LegacyAlliumSnapshot.WarpRow warp : snapshot.warps()) {
            String legacy = "warps " + warp.name() + " in " + warp.point().world()
                    + (warp.creatorName() == null ? "" : ", by " + warp.creatorName());
            String norm;
            try {
                norm = TravelNames.normalize(warp.name());
            } catch (IllegalArgumentException e) {
                // String.valueOf keeps a null warp name from failing while the blocked record is
                // built.
                records.add(Record.simple(Domain.WARP, String.valueOf(warp.name()), Status.BLOCKED,
                        e.getMessage(), legacy, null));
                continue;
            }
            // Warps are global, so the normalized name alone is the key, with no owner prefix.
            if (seenWarps.putIfAbsent(norm, warp.name()) != null) {
                records.add(Record.simple(Domain.WARP, norm, Status.BLOCKED,
                        "warp name collides with " + seenWarps.get(norm) + " (names ignore case here)", legacy, null));
                continue;
            }
            Optional<ResolvedWorld> world = resolve(worlds, warp.point().world());
            if (world.isEmpty()) {
                records.add(Record.simple(Domain.WARP, norm, Status.BLOCKED,
                        "unresolved world: " + warp.point().world(), legacy, null));
                continue;
            }
            SavedLocation location = toSaved(world.get(), warp.point());
            String payloadHash = hashLocation("warp", norm, location);
            Status status = ledgerOrDestLocation(destination.ledgerHashes(), Domain.WARP, norm, payloadHash,
                    destination.warps().get(norm), location);
            records.add(new Record(Domain.WARP, norm, status, reason(status, "warp"), legacy, payloadHash,
                    uuid(warp.creatorUuid()), norm, location));
        }

        // --- Logout positions -------------------------------------------------------
        for (LegacyAlliumSnapshot.LogoutRow logout : snapshot.logouts()) {
            String legacy = "player_locations id " + logout.id() + ", " + logout.owner() + " logout in "
                    + logout.point().world();
            UUID owner = uuid(logout.owner());
            if (owner == null) {
                records.add(Record.simple(Domain.LOGOUT, String.valueOf(logout.owner()), Status.BLOCKED,
                        "invalid owner uuid", legacy, null));
                continue;
            }
            String key = owner.toString();
            Optional<ResolvedWorld> world = resolve(worlds, logout.point().world());
            if (world.isEmpty()) {
                records.add(Record.simple(Domain.LOGOUT, key, Status.BLOCKED,
                        "unresolved world: " + logout.point().world(), legacy, owner));
                continue;
            }
            SavedLocation location = toSaved(world.get(), logout.point());
            String payloadHash = hashLocation("logout", key, location);
            // Logouts do their own destination check because a differing live position means
            // SKIPPED here, not CONFLICT.
            Status status = checkLedger(destination.ledgerHashes(), Domain.LOGOUT, key, payloadHash);
            // This default text is the one kept for REPLAYED.
            String reason = "already imported";
            if (status == null) {
                SavedLocation existing = destination.logouts().get(owner);
                if (existing == null) {
                    status = Status.IMPORT;
                    reason = "new logout position";
                } else if (sameCoords(existing, location)) {
                    status = Status.PRESENT;
                    reason = "matches existing logout position";
                } else {
                    // The server's own logout position is newer than anything legacy recorded, so
                    // it is kept and the legacy one skipped rather than reported as a conflict.
                    status = Status.SKIPPED;
                    reason = "server already has a logout position";
                }
            } else if (status == Status.CONFLICT) {
                reason = "imported before with another position";
            }
            records.add(new Record(Domain.LOGOUT, key, status, reason, legacy,
                    status == Status.SKIPPED ? "" : payloadHash, owner, "logout", location));
        }

        // Sorting by domain ordinal, then key, makes record order independent of the reader's
        // order, which the plan hash needs. List.sort is stable, so records sharing a domain and
        // key keep their insertion order.
        records.sort(Comparator.comparing((Record r) -> r.domain().ordinal()).thenComparing(Record::key));
        // Overrides keep snapshot order and are not sorted, so their order does affect the plan
        // hash.
        List<LegacyAlliumSnapshot.MaxHomesRow> overrides = List.copyOf(snapshot.maxHomes());
        return new LegacyDestinationPlan(hashPlan(records, overrides), List.copyOf(records), overrides);
    }

    /**
     * Counts the records of one domain by status.
     */
    public Map<Status, Long> counts(Domain domain) {
        // Every status is preset to zero, so the map always holds all six keys.
        Map<Status, Long> out = new EnumMap<>(Status.class);
        for (Status status : Status.values()) {
            out.put(status, 0L);
        }
        for (Record record : this.records) {
            if (record.domain() == domain) {
                out.merge(record.status(), 1L, Long::sum);
            }
        }
        return out;
    }

    private static String reason(Status status, String what) {
        return switch (status) {
            case IMPORT -> "new " + what;
            case PRESENT -> "matches existing " + what;
            case REPLAYED -> "already imported";
            case CONFLICT -> "different " + what + " already exists";
            // Only BLOCKED and SKIPPED reach the default, and the callers here never pass them.
            default -> "";
        };
    }

    private static Optional<ResolvedWorld> resolve(Worlds worlds, @Nullable String legacyWorld) {
        // A null or blank world counts as unresolved without asking the resolver.
        return legacyWorld == null || legacyWorld.isBlank() ? Optional.empty() : worlds.resolve(legacyWorld);
    }

    private static @Nullable UUID uuid(@Nullable String raw) {
        if (raw == null) {
            return null;
        }
        try {
            // The trim accepts UUIDs with surrounding whitespace; anything else malformed becomes
            // null.
            return UUID.fromString(raw.trim());
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    /**
     * Returns null when this domain and key were never recorded in the ledger. It returns REPLAYED
     * when the recorded hash equals the planned one, and CONFLICT when it differs.
     */
    private static @Nullable Status checkLedger(Map<String, String> ledgerHashes, Domain domain, String key,
                                                String payloadHash) {
        // Ledger keys must match the keys the applier records: domain id, a colon and the key.
        String existing = ledgerHashes.get(domain.id() + ":" + key);
        if (existing == null) {
            return null;
        }
        return existing.equals(payloadHash) ? Status.REPLAYED : Status.CONFLICT;
    }

    /**
     * The ledger takes precedence over live destination state. A previously imported entry stays
     * REPLAYED or CONFLICT even if the live value was later changed or removed.
     */
    private static Status ledgerOrDestLocation(Map<String, String> ledgerHashes, Domain domain, String key,
                                               String payloadHash, @Nullable SavedLocation existing,
                                               SavedLocation planned) {
        Status ledger = checkLedger(ledgerHashes, domain, key, payloadHash);
        if (ledger != null) {
            return ledger;
        }
        if (existing == null) {
            return Status.IMPORT;
        }
        // Matching x, y and z with a different yaw or pitch still counts as CONFLICT.
        return sameCoords(existing, planned) ? Status.PRESENT : Status.CONFLICT;
    }

    /**
     * Double.compare and Float.compare treat 0.0 and -0.0 as different and NaN as equal to itself,
     * consistent with the bit-level fingerprint used in hashes.
     */
    private static boolean sameCoords(SavedLocation a, SavedLocation b) {
        // Worlds are compared by id only, so a world renamed since the legacy data still matches.
        return a.worldId().equals(b.worldId())
                && Double.compare(a.x(), b.x()) == 0
                && Double.compare(a.y(), b.y()) == 0
                && Double.compare(a.z(), b.z()) == 0
                && Float.compare(a.yaw(), b.yaw()) == 0
                && Float.compare(a.pitch(), b.pitch()) == 0;
    }

    private static SavedLocation toSaved(ResolvedWorld world, LegacyAlliumSnapshot.Point point) {
        return new SavedLocation(world.id(), world.name(), point.x(), point.y(), point.z(), point.yaw(), point.pitch());
    }

    private static String hashLocation(String domain, String key, SavedLocation location) {
        // The text is like "home:<uuid>:base:" plus the fingerprint. The domain prefix keeps a
        // home and a warp with equal keys from sharing a hash. The fingerprint uses the world id,
        // so renaming a world leaves the hash unchanged.
        return hash(domain + ":" + key + ":" + locFingerprint(location));
    }

    /**
     * Raw bit patterns make the fingerprint exact: 0.0 and -0.0 give different text, and so do two
     * doubles that print the same but differ in their last bits.
     */
    private static String locFingerprint(SavedLocation location) {
        // For example, x = 0.0 gives "0" and x = -0.0 gives "-9223372036854775808".
        // doubleToLongBits folds every NaN to one pattern, which matches Double.compare.
        return location.worldId() + ":" + Double.doubleToLongBits(location.x()) + ":" + Double.doubleToLongBits(location.y())
                + ":" + Double.doubleToLongBits(location.z()) + ":" + Float.floatToIntBits(location.yaw())
                + ":" + Float.floatToIntBits(location.pitch());
    }

    /**
     * Each record adds a line "domain|key|STATUS|payloadHash" and each override a line
     * "override|owner|max", and the whole text is hashed once. Statuses depend on the destination,
     * so a change on this server since the dry run yields a different hash.
     */
    private static String hashPlan(List<Record> records, List<LegacyAlliumSnapshot.MaxHomesRow> overrides) {
        // Every plan hash depends on this prefix, so changing it makes an earlier dry run's hash
        // stop matching.
        StringBuilder builder = new StringBuilder("legacy-allium");
        for (Record record : records) {
            builder.append('\n').append(record.domain().id()).append('|').append(record.key()).append('|')
                    .append(record.status().name()).append('|').append(record.payloadHash());
        }
        for (LegacyAlliumSnapshot.MaxHomesRow row : overrides) {
            builder.append("\noverride|").append(row.owner()).append('|').append(row.maxHomes());
        }
        return hash(builder.toString());
    }

    /**
     * Returns lowercase hex of the SHA-256 digest over UTF-8 bytes, always 64 characters.
     */
    static String hash(String value) {
        try {
            // SHA-256 must be available on every Java platform, so the catch below never runs.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }
}
