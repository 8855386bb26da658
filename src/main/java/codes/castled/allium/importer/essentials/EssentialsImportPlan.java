/*
 * Turns a parsed Essentials snapshot into a deterministic, fully classified import plan. build
 * works through global warps, then jails, then spawns, then enabled sign types, then each user
 * file. User files go through planner helpers that append to one shared record list. Jails come
 * before users because planJailed only accepts jail names collected in availableJails. Each entry
 * is first checked against the ledger hashes by checkLedger and only then compared with the
 * Destination state. The finished records are sorted and folded by hashPlan into planSha256;
 * counts and count then summarise the immutable result.
 */
package codes.castled.allium.importer.essentials;

import codes.castled.allium.economy.Money;
import codes.castled.allium.importer.legacy.LegacyDestinationPlan;
import codes.castled.allium.moderation.JailAssignment;
import codes.castled.allium.moderation.JailRecord;
import codes.castled.allium.moderation.MuteRecord;
import codes.castled.allium.naming.NameCache;
import codes.castled.allium.preference.PreferenceKey;
import codes.castled.allium.preference.StoredPreferences;
import codes.castled.allium.sign.SignIdentity;
import codes.castled.allium.teleport.SavedLocation;
import codes.castled.allium.travel.TravelNames;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Deterministic, fully-classified Essentials migration plan. Planning is a
 * pure function of the parsed {@link EssentialsSnapshot}, the configured
 * money bounds, the supplied clock value, a {@link Worlds} resolver, and the
 * current {@link Destination} state (including ledger payload hashes), so
 * identical inputs always produce the identical {@link #planSha256}.
 *
 * <p>Planned source entries become {@link Record}s with a status from the
 * closed {@link Status} vocabulary. Conflicts and unresolved references are
 * reported rather than resolved by guessing.
 */
public record EssentialsImportPlan(
        String sourceSha256,
        String planSha256,
        List<Record> records,
        List<String> supportedSigns,
        List<String> unsupportedSigns,
        List<String> notes,
        int npcSkipped,
        int nonUuidFiles) {
    public static final String SOURCE = "essentials";
    /**
     * Set as the owner of every spawn record, blocked or planned, because spawns belong to the
     * server rather than a player.
     */
    public static final UUID SERVER_SPAWN_OWNER = new UUID(0L, 0L);

    /**
     * Each id is the prefix of ledger lookup keys (id + ":" + key) and the first field of each
     * hashPlan line. Declaration order is the primary sort order of the finished record list.
     */
    public enum Domain {
        BALANCE("balance"), HOME("home"), WARP("warp"), SPAWN("spawn"), LOGOUT("logout"), MAIL("mail"), NICKNAME("nickname"), IGNORE("ignore"), PREFERENCE("preference"), JAIL("jail"), MUTE("mute"), JAILED("jailed"), NAME("name");

        private final String id;

        Domain(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }
    }

    /**
     * REPLAYED and ledger-driven CONFLICT come from checkLedger. IMPORT, PRESENT and destination
     * CONFLICT or SKIPPED come from comparing with Destination state. BLOCKED and many SKIPPED
     * records are produced by validation before any comparison.
     */
    public enum Status {
        /**
         * Will import on apply; credits have not happened yet.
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
         * Different value/location already exists on this server.
         */
        CONFLICT,
        /**
         * Operator must fix before apply can proceed.
         */
        BLOCKED,
        /**
         * Not applicable for a legitimate reason (expired mail, self ignore, newer name).
         */
        SKIPPED
    }

    /**
     * {@code senderUuid} is nullable; it is absent when the source sender has no valid UUID.
     */
    public record MailPayload(@Nullable UUID senderUuid,
                              String senderName,
                              String body,
                              boolean unread,
                              long createdAt,
                              long expiresAt,
                              String sourceRef) {
    }

    /**
     * An Essentials mute that is still active at planning time, mapped to a {@link codes.castled.allium.moderation.MuteRecord} provenance row.
     */
    public record MutePayload(String playerName, String reason, long createdAt, @Nullable Long expiresAt) {
    }

    /**
     * An active jail assignment, mapped to a {@link codes.castled.allium.moderation.JailAssignment} provenance row plus the return location.
     */
    public record JailedPayload(String playerName,
                                String jailName,
                                SavedLocation returnLocation,
                                long createdAt,
                                @Nullable Long expiresAt) {
    }

    /**
     * One row per classified source entry. Besides the classification fields, only the payload
     * fields relevant to its domain are filled. For example, WARP sets name and location, BALANCE
     * sets money, MAIL sets mail, IGNORE sets targetUuid, PREFERENCE sets preferenceKey and
     * preferenceBool, and JAILED sets name, location and jailed.
     */
    public record Record(Domain domain,
                         /**
                          * Stable id: uuid, uuid:home-name, warp name, slot name, or a per-entry fingerprint.
                          */
                         String key,
                         Status status,
                         /**
                          * Operator-facing classification detail.
                          */
                         String reason,
                         /**
                          * Planned payload hash.
                          */
                         String payloadHash,
                         @Nullable UUID owner,
                         @Nullable String name,
                         @Nullable SavedLocation location,
                         @Nullable Money money,
                         @Nullable MailPayload mail,
                         @Nullable String textValue,
                         @Nullable UUID targetUuid,
                         @Nullable PreferenceKey preferenceKey,
                         @Nullable Boolean preferenceBool,
                         @Nullable MutePayload mute,
                         @Nullable JailedPayload jailed) {
        /**
         * Used for blocked and skipped entries that carry no payload. The hash passed in
         * fingerprints the failure case, such as "money:missing:" + owner, so the plan hash still
         * reflects why the entry was not imported.
         */
        static Record simple(Domain domain, String key, Status status, String reason, String payloadHash, @Nullable UUID owner) {
            return new Record(domain, key, status, reason, payloadHash, owner, null, null, null, null, null, null, null, null, null, null);
        }
    }

    /**
     * Resolves a source-identified Essentials location to target world id +
     * name, or empty when unresolved.
     */
    @FunctionalInterface
    public interface Worlds {
        /**
         * Either argument may be null; the source gives a world id and a world name. An empty
         * result makes the caller emit a BLOCKED record whose reason uses worldLabel.
         */
        Optional<LegacyDestinationPlan.ResolvedWorld> resolve(@Nullable String source, @Nullable String rawName);
    }

    /**
     * planBalance turns any reservedMinor above zero into CONFLICT before comparing balances, so
     * an account with holds is never treated as matching.
     */
    public record ExistingAccount(long balanceMinor, long reservedMinor) {
    }

    /**
     * Current destination state for conflict classification; empty maps
     * imply a fresh server.
     */
    public record Destination(Map<UUID, ExistingAccount> balances,
                              Map<UUID, Map<String, SavedLocation>> homes,
                              Map<String, SavedLocation> warps,
                              Map<String, SavedLocation> spawns,
                              Map<UUID, SavedLocation> logouts,
                              Set<String> mailSourceRefs,
                              Map<UUID, String> nicknames,
                              Map<UUID, Set<UUID>> ignores,
                              Map<UUID, StoredPreferences> preferences,
                              Map<String, JailRecord> jails,
                              Map<UUID, MuteRecord> mutes,
                              Map<UUID, JailAssignment> jailed,
                              Map<UUID, String> names,
                              Map<String, String> ledgerHashes) {
        /**
         * With all maps and the ledger empty, checkLedger finds nothing and every comparison sees
         * no existing value. Entries that pass validation therefore classify as IMPORT.
         */
        public static Destination empty() {
            return new Destination(Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Set.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of());
        }
    }

    /**
     * nowMillis is used as the expiry cutoff for mail, mutes and jail assignments, and as the
     * fallback timestamp. minBalance and maxBalance are inclusive bounds for parsed balances.
     */
    public static EssentialsImportPlan build(
            EssentialsSnapshot snapshot,
            Worlds worlds,
            Destination destination,
            long nowMillis,
            Money minBalance,
            Money maxBalance) {
        List<Record> records = new ArrayList<>();
        // Notes accumulate in a fixed order: snapshot notes, skipped-file notes, unsupported sign
        // notes, then per-user parse errors in user order.
        List<String> notes = new ArrayList<>(snapshot.notes());
        int npcSkipped = 0;

        // Skipped user files only produce notes, never records. Their count becomes nonUuidFiles
        // in the result.
        for (EssentialsSnapshot.SkippedFile skipped : snapshot.skippedUserFiles()) {
            notes.add("Skipped userdata/" + skipped.fileName() + ": " + skipped.reason());
        }

        // --- Global warps -------------------------------------------------------
        Map<String, String> seenWarpNorms = new HashMap<>();
        // seenWarpNorms maps each normalized name to the first raw name that produced it, so
        // snapshot order decides which duplicate wins.
        for (EssentialsSnapshot.WarpFile warp : snapshot.warps()) {
            // Invalid warps are keyed by their raw name and hashed by file name, because no
            // normalized name exists yet.
            if (warp.error() != null || warp.location() == null) {
                records.add(Record.simple(Domain.WARP, warp.name(), Status.BLOCKED,
                        warp.error() == null ? "invalid warp" : warp.error(), hash("warp:" + warp.fileName()), null));
                continue;
            }
            String norm;
            try {
                // TravelNames.normalize signals an unusable name by throwing
                // IllegalArgumentException. Its message becomes the record reason.
                norm = TravelNames.normalize(warp.name());
            } catch (IllegalArgumentException e) {
                records.add(Record.simple(Domain.WARP, warp.name(), Status.BLOCKED, e.getMessage(),
                        hash("warp:" + warp.name()), null));
                continue;
            }
            // The name is claimed before world resolution, so a later duplicate is BLOCKED as a
            // collision even if the first warp then fails on an unresolved world. The reason names
            // the earlier raw name returned by get.
            if (seenWarpNorms.putIfAbsent(norm, warp.name()) != null) {
                records.add(Record.simple(Domain.WARP, norm, Status.BLOCKED,
                        "normalized warp name collides with " + seenWarpNorms.get(norm), hash("warp:" + warp.name()), null));
                continue;
            }
            Optional<LegacyDestinationPlan.ResolvedWorld> world = worlds.resolve(warp.location().world(), warp.location().worldName());
            if (world.isEmpty()) {
                records.add(Record.simple(Domain.WARP, norm, Status.BLOCKED,
                        "unresolved world: " + worldLabel(warp.location()), hash("warp:" + norm), null));
                continue;
            }
            SavedLocation location = toSaved(world.get(), warp.location(), nowMillis);
            // The hash covers the domain, the normalized key and the exact bit patterns of world
            // id and coordinates, so any coordinate change yields a different hash.
            String payloadHash = hashLocation("warp", norm, location);
            // A ledger entry decides first: a matching hash gives REPLAYED and a different hash
            // gives CONFLICT. Only without a ledger entry is the destination warp compared with
            // sameCoords.
            Status status = ledgerOrDestLocation(destination.ledgerHashes(), Domain.WARP, norm, payloadHash,
                    destination.warps().get(norm), location);
            // ledgerOrDestLocation only returns IMPORT, PRESENT, REPLAYED or CONFLICT, so the
            // default branch just completes the switch.
            String reason = switch (status) {
                case IMPORT -> "new warp";
                case PRESENT -> "matches existing warp";
                case REPLAYED -> "already imported";
                case CONFLICT -> "different warp already exists";
                default -> "";
            };
            records.add(new Record(Domain.WARP, norm, status, reason, payloadHash, null, norm, location,
                    null, null, null, null, null, null, null, null));
        }

        // --- Jail destinations (needed before jailed relationships) -------------
        Set<String> availableJails = new HashSet<>();
        // Jails already on the destination are seeded in lowercase, so jailed users may reference
        // a jail that the snapshot does not define.
        for (String existing : destination.jails().keySet()) {
            availableJails.add(existing.toLowerCase(Locale.ROOT));
        }
        for (EssentialsSnapshot.JailEntry jail : snapshot.jails()) {
            // A null name becomes "" and is blocked. Otherwise the name is trimmed and lowercased,
            // then must be 1 to 32 characters from a-z, 0-9, underscore and hyphen; for example "
            // Main " becomes "main" and passes.
            String norm = jail.name() == null ? "" : jail.name().trim().toLowerCase(Locale.ROOT);
            if (norm.isEmpty() || !norm.matches("[a-z0-9_-]{1,32}")) {
                // String.valueOf keeps a null name readable as "null" in the key.
                records.add(Record.simple(Domain.JAIL, String.valueOf(jail.name()), Status.BLOCKED,
                        "invalid jail name", hash("jail:" + jail.name()), null));
                continue;
            }
            // The name is validated before the location error, so a jail with both problems is
            // reported for its name.
            if (jail.error() != null || jail.location() == null) {
                records.add(Record.simple(Domain.JAIL, norm, Status.BLOCKED,
                        jail.error() == null ? "invalid jail location" : jail.error(), hash("jail:" + norm), null));
                continue;
            }
            Optional<LegacyDestinationPlan.ResolvedWorld> world = worlds.resolve(jail.location().world(), jail.location().worldName());
            if (world.isEmpty()) {
                records.add(Record.simple(Domain.JAIL, norm, Status.BLOCKED,
                        "unresolved world: " + worldLabel(jail.location()), hash("jail:" + norm), null));
                continue;
            }
            SavedLocation location = toSaved(world.get(), jail.location(), nowMillis);
            String payloadHash = hashLocation("jail", norm, location);
            JailRecord existing = destination.jails().get(norm);
            Status status = ledgerOrDestLocation(destination.ledgerHashes(), Domain.JAIL, norm, payloadHash,
                    existing == null ? null : existing.location(), location);
            // Jails new to the destination become referenceable only when they classify as IMPORT,
            // PRESENT or REPLAYED. A CONFLICT or BLOCKED jail adds nothing here, though a name
            // already on the destination was seeded above.
            if (status == Status.IMPORT || status == Status.PRESENT || status == Status.REPLAYED) {
                availableJails.add(norm);
            }
            // Apart from CONFLICT, the reason is just the lowercased status name, such as
            // "import".
            records.add(new Record(Domain.JAIL, norm, status,
                    status == Status.CONFLICT ? "different jail already exists" : status.name().toLowerCase(Locale.ROOT),
                    payloadHash, null, norm, location, null, null, null, null, null, null, null, null));
        }

        // --- Spawns --------------------------------------------------------------
        for (EssentialsSnapshot.SpawnEntry spawn : snapshot.spawns()) {
            // Spawn groups follow the same trim, lowercase and 1 to 32 character pattern rule as
            // jail names.
            String group = spawn.group() == null ? "" : spawn.group().trim().toLowerCase(Locale.ROOT);
            if (group.isEmpty() || !group.matches("[a-z0-9_-]{1,32}")) {
                records.add(Record.simple(Domain.SPAWN, String.valueOf(spawn.group()), Status.BLOCKED,
                        "invalid spawn group name", hash("spawn:" + spawn.group()), SERVER_SPAWN_OWNER));
                continue;
            }
            if (spawn.error() != null || spawn.location() == null) {
                records.add(Record.simple(Domain.SPAWN, group, Status.BLOCKED,
                        spawn.error() == null ? "invalid spawn location" : spawn.error(), hash("spawn:" + group), SERVER_SPAWN_OWNER));
                continue;
            }
            Optional<LegacyDestinationPlan.ResolvedWorld> world = worlds.resolve(spawn.location().world(), spawn.location().worldName());
            if (world.isEmpty()) {
                records.add(Record.simple(Domain.SPAWN, group, Status.BLOCKED,
                        "unresolved world: " + worldLabel(spawn.location()), hash("spawn:" + group), SERVER_SPAWN_OWNER));
                continue;
            }
            SavedLocation location = toSaved(world.get(), spawn.location(), nowMillis);
            // The "default" group maps to slot "spawn"; any other group maps to "spawn:" + group,
            // so "vip" becomes "spawn:vip". The slot is both the destination lookup key and the
            // ledger key.
            String slot = group.equals("default") ? "spawn" : "spawn:" + group;
            String payloadHash = hashLocation("spawn", slot, location);
            Status status = ledgerOrDestLocation(destination.ledgerHashes(), Domain.SPAWN, slot, payloadHash,
                    destination.spawns().get(slot), location);
            records.add(new Record(Domain.SPAWN, slot, status,
                    status == Status.CONFLICT ? "different spawn already exists" : status.name().toLowerCase(Locale.ROOT),
                    payloadHash, SERVER_SPAWN_OWNER, slot, location, null, null, null, null, null, null, null, null));
        }

        // --- Signs (enabled signs + unsupported catalogue) -----------------------
        List<String> supportedSigns = new ArrayList<>();
        List<String> unsupportedSigns = new ArrayList<>();
        // One set deduplicates both lists. Supported signs are stored by parsed key, and
        // unsupported raw names are stored with a "!" prefix, so each unsupported name is listed
        // and noted once.
        Set<String> seenSignKeys = new HashSet<>();
        for (String raw : snapshot.enabledSigns()) {
            try {
                // Raw values that parse to the same type key collapse into one supported entry.
                // Parse failures arrive as IllegalArgumentException.
                String key = SignIdentity.Type.parse(raw).key();
                if (seenSignKeys.add(key)) {
                    supportedSigns.add(key);
                }
            } catch (IllegalArgumentException e) {
                if (seenSignKeys.add("!" + raw)) {
                    unsupportedSigns.add(raw);
                    notes.add("Essentials enabledSign '" + raw + "' is not an Allium sign type (skipped)");
                }
            }
        }

        // --- Users ---------------------------------------------------------------
        for (EssentialsSnapshot.UserFile user : snapshot.users()) {
            // NPC users are only counted. They produce no records and not even parse-error notes.
            if (user.npc()) {
                npcSkipped++;
                continue;
            }
            for (String parseError : user.parseErrors()) {
                notes.add("userdata/" + user.fileName() + ": " + parseError);
            }
            UUID owner = user.uuid();
            // displayName falls back to the UUID string when no account name was recorded. It is
            // used as the player name in mute and jailed payloads.
            String displayName = user.lastAccountName() != null ? user.lastAccountName() : owner.toString();

            // Cached name: only valid usernames are planned; every other value is ignored, never an error.
            if (NameCache.isValidName(user.lastAccountName())) {
                String nameKey = owner.toString();
                // The name is part of the hash, so a ledger entry from a different name yields
                // CONFLICT rather than REPLAYED.
                String payloadHash = hash("name:" + owner + ":" + user.lastAccountName());
                String existingName = destination.names().get(owner);
                // A null status means no ledger entry exists for this domain and key, so
                // destination state decides.
                Status status = checkLedger(destination.ledgerHashes(), Domain.NAME, nameKey, payloadHash);
                String reason = "replayed";
                if (status == null) {
                    if (existingName == null) {
                        status = Status.IMPORT;
                        reason = "new account name";
                    } else if (existingName.equalsIgnoreCase(user.lastAccountName())) {
                        status = Status.PRESENT;
                        reason = "already recorded";
                    } else {
                        // Keep the newer/different recorded name, never overwrite.
                        status = Status.SKIPPED;
                        reason = "newer/different name already recorded (" + existingName + ")";
                    }
                }
                // The account name is carried both as name and as textValue.
                records.add(new Record(Domain.NAME, nameKey, status, reason, payloadHash, owner,
                        user.lastAccountName(), null, null, null, user.lastAccountName(), null, null, null, null, null));
            }

            // Balance
            if (!user.moneyPresent()) {
                // A missing money field becomes SKIPPED instead of a zero balance, so an absent
                // value never overwrites or creates an account.
                records.add(Record.simple(Domain.BALANCE, owner.toString(), Status.SKIPPED,
                        "missing money field (not treated as zero)", hash("money:missing:" + owner), owner));
            } else {
                planBalance(user, destination, minBalance, maxBalance, records);
            }

            // Homes
            planHomes(user, worlds, destination, nowMillis, records);

            // Logout position
            if (user.logoutLocation() != null) {
                Optional<LegacyDestinationPlan.ResolvedWorld> world =
                        worlds.resolve(user.logoutLocation().world(), user.logoutLocation().worldName());
                if (world.isEmpty()) {
                    records.add(Record.simple(Domain.LOGOUT, owner.toString(), Status.BLOCKED,
                            "unresolved world: " + worldLabel(user.logoutLocation()), hash("logout:" + owner), owner));
                } else {
                    // A non-positive logout timestamp falls back to the planning clock.
                    long timestamp = user.logoutTimestamp() > 0L ? user.logoutTimestamp() : nowMillis;
                    SavedLocation location = toSaved(world.get(), user.logoutLocation(), timestamp);
                    // locFingerprint only covers world id and coordinates, so the chosen timestamp
                    // never changes this hash.
                    String payloadHash = hashLocation("logout", owner.toString(), location);
                    SavedLocation existing = destination.logouts().get(owner);
                    Status status = checkLedger(destination.ledgerHashes(), Domain.LOGOUT, owner.toString(), payloadHash);
                    String reason = "already imported";
                    if (status == null) {
                        if (existing == null) {
                            status = Status.IMPORT;
                            reason = "new logout position";
                        } else if (sameCoords(existing, location)) {
                            status = Status.PRESENT;
                            reason = "matches existing logout position";
                        } else {
                            // An existing logout position that differs is kept and the import is
                            // SKIPPED, not reported as CONFLICT as other location domains are.
                            status = Status.SKIPPED;
                            reason = "server already has a logout position";
                        }
                    }
                    // The fixed name "logout" labels the location, whose key is the owner UUID.
                    records.add(new Record(Domain.LOGOUT, owner.toString(), status, reason, payloadHash, owner, "logout",
                            location, null, null, null, null, null, null, null, null));
                }
            }

            // Mail
            planMail(user, destination, nowMillis, records);

            // Nickname
            if (user.nickname() != null) {
                String key = owner.toString();
                // The nickname text is part of the hash, so a changed nickname no longer matches
                // its ledger entry and becomes CONFLICT.
                String payloadHash = hash("nick:" + owner + ":" + user.nickname());
                String existing = destination.nicknames().get(owner);
                Status status = checkLedger(destination.ledgerHashes(), Domain.NICKNAME, key, payloadHash);
                String reason = "already imported";
                if (status == null) {
                    // A blank existing nickname counts as unset, so the import proceeds as IMPORT.
                    if (existing == null || existing.isBlank()) {
                        status = Status.IMPORT;
                        reason = "new nickname";
                    } else if (existing.equals(user.nickname())) {
                        status = Status.PRESENT;
                        reason = "matches existing nickname";
                    } else {
                        status = Status.CONFLICT;
                        reason = "different nickname already set";
                    }
                }
                records.add(new Record(Domain.NICKNAME, key, status, reason, payloadHash, owner, null, null, null, null,
                        user.nickname(), null, null, null, null, null));
            }

            // Ignore list
            planIgnores(user, destination, records);

            // Preferences
            planPreferences(user, destination, records);

            // Moderation: mute (active entries only)
            if (user.muted()) {
                // planMute also decides whether the mute is still active, using muteTimestamp
                // against nowMillis.
                planMute(user, displayName, destination, nowMillis, records);
            }

            // Moderation: jail assignment
            if (user.jailed()) {
                // This relies on availableJails, which is complete only because every jail was
                // classified before the user loop.
                planJailed(user, displayName, worlds, destination, availableJails, nowMillis, records);
            }
        }

        // Records are ordered by domain declaration order, then by key. List.sort is stable, so
        // records with equal domain and key keep the order they were added in.
        records.sort(Comparator.comparing((Record r) -> r.domain().ordinal()).thenComparing(Record::key));
        // The plan hash is computed after sorting, so it follows the sorted order.
        String planSha = hashPlan(snapshot.sourceSha256(), records);
        // nonUuidFiles is the number of skipped user files, which each already produced a note
        // above.
        return new EssentialsImportPlan(snapshot.sourceSha256(), planSha, List.copyOf(records),
                List.copyOf(supportedSigns), List.copyOf(unsupportedSigns), List.copyOf(notes), npcSkipped,
                snapshot.skippedUserFiles().size());
    }

    /**
     * Emits exactly one BALANCE record for a user whose money field is present: BLOCKED for a
     * parse or bounds failure, otherwise a classified record carrying the parsed Money.
     */
    private static void planBalance(
            EssentialsSnapshot.UserFile user,
            Destination destination,
            Money minBalance,
            Money maxBalance,
            List<Record> records) {
        UUID owner = user.uuid();
        String key = owner.toString();
        Money money;
        try {
            // Parse failures surface as IllegalArgumentException or ArithmeticException. Both
            // become BLOCKED with the raw text in the reason and the hash.
            money = Money.parse(user.moneyRaw(), true);
        } catch (IllegalArgumentException | ArithmeticException e) {
            records.add(Record.simple(Domain.BALANCE, key, Status.BLOCKED,
                    "malformed money value: " + user.moneyRaw(), hash("money:bad:" + owner + ":" + user.moneyRaw()), owner));
            return;
        }
        // Both bounds are inclusive: a value equal to minBalance or maxBalance passes, and
        // anything below or above is blocked.
        if (money.compareTo(minBalance) < 0 || money.compareTo(maxBalance) > 0) {
            records.add(Record.simple(Domain.BALANCE, key, Status.BLOCKED,
                    "balance " + user.moneyRaw() + " outside configured bounds", hash("money:bounds:" + owner + ":" + money.minor()), owner));
            return;
        }
        // The hash uses minor units, not the raw text, so two raw spellings that parse to the same
        // amount hash identically.
        String payloadHash = hash("balance:" + owner + ":" + money.minor());
        Status status = checkLedger(destination.ledgerHashes(), Domain.BALANCE, key, payloadHash);
        String reason = "already imported";
        if (status == null) {
            ExistingAccount existing = destination.balances().get(owner);
            if (existing == null) {
                status = Status.IMPORT;
                reason = "new balance";
            } else if (existing.reservedMinor() > 0L) {
                status = Status.CONFLICT;
                reason = "account has active reservation holds";
            } else if (existing.balanceMinor() == money.minor()) {
                status = Status.PRESENT;
                reason = "matches existing balance";
            } else {
                status = Status.CONFLICT;
                reason = "account already has different balance";
            }
        }
        records.add(new Record(Domain.BALANCE, key, status, reason, payloadHash, owner, null, null, money, null, null,
                null, null, null, null, null));
    }

    /**
     * Plans one HOME record per raw home entry. The key is "uuid:normalized-name", and existing
     * destination homes are looked up by normalized name.
     */
    private static void planHomes(
            EssentialsSnapshot.UserFile user,
            Worlds worlds,
            Destination destination,
            long nowMillis,
            List<Record> records) {
        UUID owner = user.uuid();
        // Owners with no homes on the destination get an empty map, so all of their valid homes
        // classify as IMPORT unless the ledger says otherwise.
        Map<String, SavedLocation> existingHomes = destination.homes().getOrDefault(owner, Map.of());
        // Scoped to one user, so two players may each have a home with the same name without
        // colliding.
        Map<String, String> seenNorms = new HashMap<>();
        for (Map.Entry<String, EssentialsSnapshot.RawLocation> entry : user.homes().entrySet()) {
            String rawName = entry.getKey();
            String norm;
            try {
                norm = TravelNames.normalize(rawName);
            } catch (IllegalArgumentException e) {
                // When normalization fails, the key falls back to the raw name so the operator can
                // see what was rejected.
                records.add(Record.simple(Domain.HOME, owner + ":" + rawName, Status.BLOCKED, e.getMessage(),
                        hash("home:" + owner + ":" + rawName), owner));
                continue;
            }
            String key = owner + ":" + norm;
            // The first raw name to normalize to a value wins. Later ones are BLOCKED with a
            // reason naming that first raw name.
            if (seenNorms.putIfAbsent(norm, rawName) != null) {
                records.add(Record.simple(Domain.HOME, key, Status.BLOCKED,
                        "normalized home name collides with " + seenNorms.get(norm), hash("home:dup:" + key), owner));
                continue;
            }
            Optional<LegacyDestinationPlan.ResolvedWorld> world = worlds.resolve(entry.getValue().world(), entry.getValue().worldName());
            if (world.isEmpty()) {
                records.add(Record.simple(Domain.HOME, key, Status.BLOCKED,
                        "unresolved world: " + worldLabel(entry.getValue()), hash("home:world:" + key), owner));
                continue;
            }
            SavedLocation location = toSaved(world.get(), entry.getValue(), nowMillis);
            // The key already includes the owner, so identical coordinates in two players' homes
            // still hash differently.
            String payloadHash = hashLocation("home", key, location);
            Status status = ledgerOrDestLocation(destination.ledgerHashes(), Domain.HOME, key, payloadHash,
                    existingHomes.get(norm), location);
            String reason = switch (status) {
                case IMPORT -> "new home";
                case PRESENT -> "matches existing home";
                case REPLAYED -> "already imported";
                case CONFLICT -> "different home already exists";
                default -> "";
            };
            records.add(new Record(Domain.HOME, key, status, reason, payloadHash, owner, norm, location,
                    null, null, null, null, null, null, null, null));
        }
    }

    private static void planMail(
            EssentialsSnapshot.UserFile user,
            Destination destination,
            long nowMillis,
            List<Record> records) {
        UUID owner = user.uuid();
        for (EssentialsSnapshot.RawMail raw : user.mail()) {
            // Only a positive expiry at or before nowMillis counts as expired. An expiry of zero
            // or below means the mail never expires; for example expire 1000 with now 2000 is
            // skipped.
            if (raw.expire() > 0L && raw.expire() <= nowMillis) {
                records.add(Record.simple(Domain.MAIL, owner + ":" + raw.index(), Status.SKIPPED, "expired mail",
                        hash("mail:expired:" + owner + ":" + raw.index()), owner));
                continue;
            }
            UUID senderUuid = null;
            // An unparseable sender UUID is swallowed and the mail is imported without a sender
            // UUID rather than blocked.
            if (raw.senderUuid() != null) {
                try {
                    senderUuid = UUID.fromString(raw.senderUuid());
                } catch (IllegalArgumentException ignored) {
                    // An unparseable sender UUID is imported as no sender UUID.
                }
            }
            // Without a sender name, legacy text mail is attributed to "Legacy" and structured
            // mail to "Unknown".
            String senderName = raw.senderName() != null ? raw.senderName()
                    : (raw.legacy() ? "Legacy" : "Unknown");
            // Names longer than 32 characters are cut to their first 32 before hashing, so the
            // hash reflects the stored name.
            if (senderName.length() > 32) {
                senderName = senderName.substring(0, 32);
            }
            // A missing or non-positive timestamp falls back to the planning clock. The hash
            // uses 0 for such mail, so it does not depend on nowMillis.
            long createdAt = raw.timestamp() > 0L ? raw.timestamp() : nowMillis;
            long hashedCreatedAt = raw.timestamp() > 0L ? raw.timestamp() : 0L;
            // Negative expiries are clamped to 0, the same no-expiry value the expired check above
            // uses.
            long expiresAt = Math.max(0L, raw.expire());
            // The index is part of the hash, so two identical messages at different positions
            // produce distinct records.
            String payloadHash = hash("mail:" + owner + ":" + raw.index() + ":" + senderUuid + ":" + senderName
                    + ":" + raw.read() + ":" + hashedCreatedAt + ":" + expiresAt + ":" + raw.message());
            // The source reference combines owner, index and the first 16 hex characters of the
            // payload hash. It serves as the record key and as the value matched against
            // destination mailSourceRefs.
            String sourceRef = owner + ":" + raw.index() + ":" + payloadHash.substring(0, 16);
            String key = sourceRef;
            Status status = checkLedger(destination.ledgerHashes(), Domain.MAIL, key, payloadHash);
            String reason = "already imported";
            if (status == null) {
                // Without a ledger entry, presence is decided only by the source reference. Mail
                // content on the destination is never compared, so mail yields no CONFLICT.
                if (destination.mailSourceRefs().contains(sourceRef)) {
                    status = Status.PRESENT;
                    reason = "mail source_ref already present";
                } else {
                    status = Status.IMPORT;
                    reason = raw.legacy() ? "legacy text mail" : "structured text mail";
                }
            }
            // The stored unread flag is the inverse of the source read flag. createdAt may be
            // nowMillis here even though the hash used 0.
            MailPayload mail = new MailPayload(senderUuid, senderName, raw.message(), !raw.read(), createdAt, expiresAt, sourceRef);
            records.add(new Record(Domain.MAIL, key, status, reason, payloadHash, owner, null, null, null, mail,
                    null, null, null, null, null, null));
        }
    }

    /**
     * Plans one IGNORE record per distinct valid target, keyed "owner:target".
     */
    private static void planIgnores(
            EssentialsSnapshot.UserFile user,
            Destination destination,
            List<Record> records) {
        UUID owner = user.uuid();
        Set<UUID> existing = destination.ignores().getOrDefault(owner, Set.of());
        Set<UUID> seen = new HashSet<>();
        for (String rawTarget : user.ignores()) {
            UUID target;
            try {
                // Invalid target strings are SKIPPED rather than BLOCKED, so they never stop the
                // plan.
                target = UUID.fromString(rawTarget);
            } catch (IllegalArgumentException e) {
                records.add(Record.simple(Domain.IGNORE, owner + ":" + rawTarget, Status.SKIPPED,
                        "invalid ignored UUID", hash("ignore:bad:" + owner + ":" + rawTarget), owner));
                continue;
            }
            // Self-ignores are skipped with a fixed hash, because ignoring oneself has no effect.
            if (target.equals(owner)) {
                records.add(Record.simple(Domain.IGNORE, owner + ":" + target, Status.SKIPPED,
                        "self-ignore skipped", hash("ignore:self:" + owner), owner));
                continue;
            }
            // Repeats of a valid target are dropped without any record. This check runs after
            // validation, so repeated invalid strings each still produce their own SKIPPED record.
            if (!seen.add(target)) {
                continue;
            }
            String key = owner + ":" + target;
            // The key alone is hashed, because an ignore entry carries no payload beyond the pair.
            String payloadHash = hash("ignore:" + key);
            Status status = checkLedger(destination.ledgerHashes(), Domain.IGNORE, key, payloadHash);
            String reason = "already imported";
            if (status == null) {
                // An ignore entry either exists or not, so without a ledger entry the result is
                // only PRESENT or IMPORT, never CONFLICT.
                status = existing.contains(target) ? Status.PRESENT : Status.IMPORT;
                reason = status == Status.PRESENT ? "already ignored" : "new ignore entry";
            }
            records.add(new Record(Domain.IGNORE, key, status, reason, payloadHash, owner, null, null, null, null,
                    null, target, null, null, null, null));
        }
    }

    /**
     * Maps Essentials per-user toggles to preference overrides. Each flag that is set yields one
     * PREFERENCE record keyed "owner:configName"; flags that are not set produce nothing.
     */
    private static void planPreferences(
            EssentialsSnapshot.UserFile user,
            Destination destination,
            List<Record> records) {
        UUID owner = user.uuid();
        // A null stored-preferences entry means no overrides exist, so every mapped flag is IMPORT
        // unless the ledger has an entry for it.
        StoredPreferences existing = destination.preferences().get(owner);
        // msg-toggle is inverted: a set toggle means messages off, i.e. ACCEPT_MESSAGES=false.
        Map<PreferenceKey, Boolean> mapped = new LinkedHashMap<>();
        if (user.acceptingPay() != null) {
            mapped.put(PreferenceKey.ACCEPT_PAYMENTS, user.acceptingPay());
        }
        if (user.teleportEnabled() != null) {
            mapped.put(PreferenceKey.ACCEPT_TELEPORT_REQUESTS, user.teleportEnabled());
        }
        if (user.teleportAuto() != null) {
            mapped.put(PreferenceKey.TP_AUTO, user.teleportAuto());
        }
        if (user.confirmPay() != null) {
            mapped.put(PreferenceKey.PAY_CONFIRM, user.confirmPay());
        }
        if (user.socialSpy() != null) {
            mapped.put(PreferenceKey.SOCIAL_SPY, user.socialSpy());
        }
        if (user.msgToggle() != null) {
            mapped.put(PreferenceKey.ACCEPT_MESSAGES, !user.msgToggle());
        }
        for (Map.Entry<PreferenceKey, Boolean> pref : mapped.entrySet()) {
            PreferenceKey preferenceKey = pref.getKey();
            Boolean value = pref.getValue();
            String key = owner + ":" + preferenceKey.configName();
            // The boolean value is part of the hash, so flipping a flag after import makes the
            // ledger comparison CONFLICT.
            String payloadHash = hash("pref:" + key + ":" + value);
            Status status = checkLedger(destination.ledgerHashes(), Domain.PREFERENCE, key, payloadHash);
            String reason = "already imported";
            if (status == null) {
                // currentBool returns null when no override is stored for the key, and that case
                // is treated as a new override.
                Boolean current = existing == null ? null : currentBool(existing, preferenceKey);
                if (current == null) {
                    status = Status.IMPORT;
                    reason = "new preference override";
                } else if (current.equals(value)) {
                    status = Status.PRESENT;
                    reason = "matches existing preference";
                } else {
                    status = Status.CONFLICT;
                    // The reason carries the current stored value so the operator sees both sides
                    // of the conflict.
                    reason = "different preference override already set (" + current + ")";
                }
            }
            records.add(new Record(Domain.PREFERENCE, key, status, reason, payloadHash, owner, preferenceKey.configName(),
                    null, null, null, null, null, preferenceKey, value, null, null));
        }
    }

    /**
     * Plans a MUTE record for a muted user. A positive mute timestamp is the expiry, and anything
     * else means permanent.
     */
    private static void planMute(
            EssentialsSnapshot.UserFile user,
            String displayName,
            Destination destination,
            long nowMillis,
            List<Record> records) {
        UUID owner = user.uuid();
        String key = owner.toString();
        Long expiresAt = user.muteTimestamp() > 0L ? user.muteTimestamp() : null;
        // A timed mute whose expiry is at or before nowMillis is SKIPPED, with the expiry included
        // in the hash.
        if (expiresAt != null && expiresAt <= nowMillis) {
            records.add(Record.simple(Domain.MUTE, key, Status.SKIPPED, "expired mute",
                    hash("mute:expired:" + owner + ":" + expiresAt), owner));
            return;
        }
        // The reason is normalized before hashing and comparing, so the stored and planned reasons
        // are compared in the same form.
        String reasonText = MuteRecord.normalizeReason(user.muteReason());
        // For a permanent mute the expiry concatenates as "null", which keeps its hash distinct
        // from any timed mute.
        String payloadHash = hash("mute:" + owner + ":" + expiresAt + ":" + reasonText);
        Status status = checkLedger(destination.ledgerHashes(), Domain.MUTE, key, payloadHash);
        String reason = "already imported";
        if (status == null) {
            MuteRecord existing = destination.mutes().get(owner);
            // An expired destination mute counts as absent, so the Essentials mute can replace it
            // with IMPORT.
            if (existing == null || existing.isExpired(nowMillis)) {
                status = Status.IMPORT;
                reason = expiresAt == null ? "permanent mute" : "timed mute";
            } else if (Objects.equals(existing.expiresAt(), expiresAt) && existing.reason().equals(reasonText)) {
                status = Status.PRESENT;
                reason = "matches existing mute";
            } else {
                // Never overwrite a different active mute.
                status = Status.CONFLICT;
                reason = "different active mute already exists";
            }
        }
        records.add(new Record(Domain.MUTE, key, status, reason, payloadHash, owner, displayName, null, null,
                null, null, null, null, null,
                new MutePayload(displayName, reasonText, nowMillis, expiresAt), null));
    }

    /**
     * Checks run in a fixed order, and the first failure decides: missing jail name, unknown jail,
     * online-only timer, expired timer, missing return location, unresolved world. Only an entry
     * passing all of them gets a ledger or destination classification.
     */
    private static void planJailed(
            EssentialsSnapshot.UserFile user,
            String displayName,
            Worlds worlds,
            Destination destination,
            Set<String> availableJails,
            long nowMillis,
            List<Record> records) {
        UUID owner = user.uuid();
        String key = owner.toString();
        if (user.jailName() == null || user.jailName().isBlank()) {
            records.add(Record.simple(Domain.JAILED, key, Status.BLOCKED, "jailed flag set without jail name",
                    hash("jailed:noname:" + owner), owner));
            return;
        }
        // The jail name is trimmed and lowercased the same way as jail definitions, so it can
        // match entries in availableJails.
        String normJail = user.jailName().trim().toLowerCase(Locale.ROOT);
        if (!availableJails.contains(normJail)) {
            records.add(Record.simple(Domain.JAILED, key, Status.BLOCKED, "unresolved jail reference: " + normJail,
                    hash("jailed:nojail:" + owner + ":" + normJail), owner));
            return;
        }
        // Only an online-time timer without a wall-clock timestamp is blocked. When both are
        // present, the wall-clock timestamp is used as the expiry.
        if (user.onlineJailMillis() > 0L && user.jailTimestamp() <= 0L) {
            // An online-only timer has no wall-clock expiry to convert to.
            records.add(Record.simple(Domain.JAILED, key, Status.BLOCKED,
                    "online-only jail timer cannot convert losslessly to wall-clock expiry",
                    hash("jailed:online:" + owner), owner));
            return;
        }
        Long expiresAt = user.jailTimestamp() > 0L ? user.jailTimestamp() : null;
        // A past expiry means the sentence is already over, so the entry is SKIPPED rather than
        // BLOCKED.
        if (expiresAt != null && expiresAt <= nowMillis) {
            records.add(Record.simple(Domain.JAILED, key, Status.SKIPPED, "expired jail assignment",
                    hash("jailed:expired:" + owner + ":" + expiresAt), owner));
            return;
        }
        // Return location = last logout position, falling back to last location.
        EssentialsSnapshot.RawLocation rawReturn = user.logoutLocation() != null ? user.logoutLocation() : user.lastLocation();
        if (rawReturn == null) {
            records.add(Record.simple(Domain.JAILED, key, Status.BLOCKED, "no valid return location (missing logoutlocation/lastlocation)",
                    hash("jailed:noreturn:" + owner), owner));
            return;
        }
        // The return location must resolve to a target world, just like other locations, or the
        // whole assignment is BLOCKED.
        Optional<LegacyDestinationPlan.ResolvedWorld> world = worlds.resolve(rawReturn.world(), rawReturn.worldName());
        if (world.isEmpty()) {
            records.add(Record.simple(Domain.JAILED, key, Status.BLOCKED,
                    "unresolved return location world: " + worldLabel(rawReturn), hash("jailed:world:" + owner), owner));
            return;
        }
        SavedLocation returnLocation = toSaved(world.get(), rawReturn, nowMillis);
        // The hash covers the jail, the expiry and the exact return coordinates, so a change to
        // any of them no longer matches the ledger.
        String payloadHash = hash("jailed:" + owner + ":" + normJail + ":" + expiresAt + ":" + locFingerprint(returnLocation));
        Status status = checkLedger(destination.ledgerHashes(), Domain.JAILED, key, payloadHash);
        String reason = "already imported";
        if (status == null) {
            JailAssignment existing = destination.jailed().get(owner);
            // An expired destination assignment counts as absent, so the planned assignment is
            // IMPORT.
            if (existing == null || existing.isExpired(nowMillis)) {
                status = Status.IMPORT;
                reason = "active jail assignment";
            } else if (existing.jailName().equalsIgnoreCase(normJail)
                    && Objects.equals(existing.expiresAt(), expiresAt)) {
                status = Status.PRESENT;
                reason = "matches existing jail assignment";
            } else {
                // Never silently overwrite non-expired Allium jail state.
                status = Status.CONFLICT;
                reason = "different active jail assignment exists";
            }
        }
        records.add(new Record(Domain.JAILED, key, status, reason, payloadHash, owner, normJail, returnLocation,
                null, null, null, null, null, null, null,
                new JailedPayload(displayName, normJail, returnLocation, nowMillis, expiresAt)));
    }

    /**
     * Reads the stored override that matches a preference key. Keys without a boolean accessor
     * here return null, which callers treat as no existing override.
     */
    @Nullable
    private static Boolean currentBool(StoredPreferences preferences, PreferenceKey key) {
        return switch (key) {
            case ACCEPT_MESSAGES -> preferences.acceptMessages();
            case SOCIAL_SPY -> preferences.socialSpy();
            case PAY_CONFIRM -> preferences.payConfirm();
            case ACCEPT_PAYMENTS -> preferences.acceptPayments();
            case TP_AUTO -> preferences.tpAuto();
            case ACCEPT_TELEPORT_REQUESTS -> preferences.acceptTeleportRequests();
            default -> null;
        };
    }

    /**
     * Looks up the ledger under domain id + ":" + key, such as "warp:hub". It returns null when
     * there is no entry, REPLAYED when the stored hash equals the planned one, and CONFLICT
     * otherwise.
     */
    private static @Nullable Status checkLedger(
            Map<String, String> ledgerHashes,
            Domain domain,
            String key,
            String payloadHash) {
        String existing = ledgerHashes.get(domain.id() + ":" + key);
        if (existing == null) {
            return null;
        }
        return existing.equals(payloadHash) ? Status.REPLAYED : Status.CONFLICT;
    }

    /**
     * The ledger outranks live state: a matching ledger hash gives REPLAYED even if the
     * destination location has changed since. Without a ledger entry, a missing location is IMPORT
     * and an existing one is PRESENT or CONFLICT depending on sameCoords.
     */
    private static Status ledgerOrDestLocation(
            Map<String, String> ledgerHashes,
            Domain domain,
            String key,
            String payloadHash,
            @Nullable SavedLocation existing,
            SavedLocation planned) {
        Status ledger = checkLedger(ledgerHashes, domain, key, payloadHash);
        if (ledger != null) {
            return ledger;
        }
        if (existing == null) {
            return Status.IMPORT;
        }
        return sameCoords(existing, planned) ? Status.PRESENT : Status.CONFLICT;
    }

    /**
     * Compares world id and exact coordinates with Double.compare and Float.compare. This treats
     * NaN as equal to itself and 0.0 as different from -0.0, matching the bit patterns used in
     * locFingerprint. World names are not compared.
     */
    public static boolean sameCoords(SavedLocation a, SavedLocation b) {
        return a.worldId().equals(b.worldId())
                && Double.compare(a.x(), b.x()) == 0
                && Double.compare(a.y(), b.y()) == 0
                && Double.compare(a.z(), b.z()) == 0
                && Float.compare(a.yaw(), b.yaw()) == 0
                && Float.compare(a.pitch(), b.pitch()) == 0;
    }

    /**
     * Counts the records of one domain by status.
     */
    public Map<Status, Long> counts(Domain domain) {
        // Every status starts at zero, so the map always has all six keys even for a domain with
        // no records.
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

    /**
     * Counts across all domains, unlike counts, which filters to one domain.
     */
    public long count(Status status) {
        return this.records.stream().filter(record -> record.status() == status).count();
    }

    /**
     * World id and name come from the resolved target world, while coordinates, yaw and pitch are
     * copied from the raw source location.
     */
    private static SavedLocation toSaved(LegacyDestinationPlan.ResolvedWorld world, EssentialsSnapshot.RawLocation raw, long updatedAt) {
        return new SavedLocation(world.id(), world.name(), raw.x(), raw.y(), raw.z(), raw.yaw(), raw.pitch());
    }

    /**
     * Gives "name (id)" when both are known and whichever one is present otherwise. When neither
     * is known, String.valueOf yields "null".
     */
    private static String worldLabel(EssentialsSnapshot.RawLocation raw) {
        if (raw.worldName() != null && raw.world() != null) {
            return raw.worldName() + " (" + raw.world() + ")";
        }
        return raw.worldName() != null ? raw.worldName() : String.valueOf(raw.world());
    }

    /**
     * Hashes "domain:key:" followed by the location fingerprint, so the same coordinates under
     * different keys or domains hash differently.
     */
    private static String hashLocation(String domain, String key, SavedLocation location) {
        return hash(domain + ":" + key + ":" + locFingerprint(location));
    }

    /**
     * Uses raw IEEE bit patterns instead of decimal text, so the fingerprint is exact and
     * independent of number formatting.
     */
    private static String locFingerprint(SavedLocation location) {
        return location.worldId() + ":" + Double.doubleToLongBits(location.x()) + ":" + Double.doubleToLongBits(location.y())
                + ":" + Double.doubleToLongBits(location.z()) + ":" + Float.floatToIntBits(location.yaw())
                + ":" + Float.floatToIntBits(location.pitch());
    }

    /**
     * Starts from the source hash and appends one line per record: domain id, key, status and
     * payload hash separated by "|", for example "warp|hub|IMPORT|" plus a hash. Reasons and
     * payload objects are left out, so only these fields affect planSha256.
     */
    private static String hashPlan(String sourceSha, List<Record> records) {
        StringBuilder builder = new StringBuilder(sourceSha);
        for (Record record : records) {
            builder.append('\n').append(record.domain().id()).append('|').append(record.key()).append('|')
                    .append(record.status().name()).append('|').append(record.payloadHash());
        }
        return hash(builder.toString());
    }

    /**
     * Returns the SHA-256 digest of the UTF-8 bytes as 64 lowercase hex characters.
     */
    static String hash(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this branch only turns the checked
            // exception into an error.
            throw new AssertionError(impossible);
        }
    }
}
