/*
 * Imports Essentials plugin data into Allium's database in two phases. A dry run reads the
 * Essentials folder into a snapshot, plans each record against what the database already holds,
 * and writes plan.json, records.jsonl and summary.txt into a new run directory. Apply takes that
 * run id and refuses unless the server is empty, the ledger has not seen the run, and both the
 * source hash and the rebuilt plan hash match the reviewed plan.json; it then hands the plan to
 * the applier and refreshes the name cache, config and modules. The `running` flag allows one
 * import at a time, and while apply runs the service listens for logins and turns them away. World
 * maps and the sign count are read on the calling thread, while planning, database and file work
 * run on the io executor, and messages to the sender go back through the server scheduler.
 */
package codes.castled.allium.importer.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.chat.ChatRepository;
import codes.castled.allium.config.SignConfigComments;
import codes.castled.allium.database.DatabaseManager;
import codes.castled.allium.economy.EconomyEngine;
import codes.castled.allium.economy.Money;
import codes.castled.allium.importer.ImportLedger;
import codes.castled.allium.importer.legacy.LegacyDestinationPlan;
import codes.castled.allium.mail.MailRepository;
import codes.castled.allium.message.Messages;
import codes.castled.allium.messaging.IgnoreRepository;
import codes.castled.allium.moderation.JailAssignment;
import codes.castled.allium.moderation.JailRecord;
import codes.castled.allium.moderation.ModerationRepository;
import codes.castled.allium.moderation.MuteRecord;
import codes.castled.allium.module.EconomyModule;
import codes.castled.allium.module.SignsModule;
import codes.castled.allium.module.TravelModule;
import codes.castled.allium.naming.NameCache;
import codes.castled.allium.naming.PlayerNameRepository;
import codes.castled.allium.pack.Json;
import codes.castled.allium.preference.PreferenceRepository;
import codes.castled.allium.preference.StoredPreferences;
import codes.castled.allium.teleport.SavedLocation;
import codes.castled.allium.teleport.TeleportRepository;
import codes.castled.allium.travel.TravelRepository;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

public final class EssentialsImportService implements Listener {

    /**
     * Path of the optional settings file, relative to the plugin data folder; settings() falls
     * back to defaults when the file is absent.
     */
    static final String SETTINGS = "import/essentials.yml";

    /**
     * Second-precision UTC stamp that gives the eight digits, dash and six digits which apply's
     * run-id pattern expects.
     */
    private static final DateTimeFormatter RUN_ID = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
            .withZone(ZoneOffset.UTC);

    private final PluginStart plugin;
    private final Executor io;
    /**
     * Set by the compare-and-set in start and cleared by finish, or directly when settings fail to
     * load before any worker exists.
     */
    private final AtomicBoolean running = new AtomicBoolean();
    /**
     * Volatile because it is set on the calling thread, read on async login threads and cleared on
     * the worker thread.
     */
    private volatile boolean fenced;

    public EssentialsImportService(PluginStart plugin, Executor io) {
        this.plugin = plugin;
        this.io = io;
    }

    /**
     * Lets callers see whether a dry run or apply is in progress.
     */
    public boolean running() {
        return running.get();
    }

    /**
     * Registered only during apply. HIGHEST runs after lower-priority handlers, so this refusal
     * overrides their decisions. The flag check lets logins through once finish clears it, even
     * before the listener is unregistered.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void fence(AsyncPlayerPreLoginEvent event) {
        if (!fenced) {
            return;
        }
        event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                ChatColor.translateAlternateColorCodes('&',
                        plugin.getMessageManager().resolve(Messages.IMPORT_LEGACY_FENCE)));
    }

    /**
     * A null apply run id selects dry-run mode in start.
     */
    public void dryRun(CommandSender sender) {
        start(sender, null);
    }

    public void apply(CommandSender sender, String runId) {
        // Accepts only the ids newRunId produces, with an optional collision suffix of 1 to 3
        // digits. Because no separators or dots can pass, the id always names a directory directly
        // under import/essentials.
        if (!runId.matches("essentials-[0-9]{8}-[0-9]{6}(-[0-9]{1,3})?")) {
            refuse(sender, "unknown run '" + runId + "'");
            return;
        }
        // Apply writes player data that online players could change at the same time, so it is
        // refused unless nobody is connected.
        if (!plugin.getServer().getOnlinePlayers().isEmpty()) {
            refuse(sender, "players are online; apply runs on an empty server (logins are refused while it runs)");
            return;
        }
        start(sender, runId);
    }

    private void start(CommandSender sender, String applyRun) {
        // Atomically claims the single import slot; a second dry run or apply gets a refusal
        // instead of queuing.
        if (!running.compareAndSet(false, true)) {
            refuse(sender, "another Essentials import is running");
            return;
        }
        Settings settings;
        try {
            // Parsed before any fence or worker exists, so a bad settings file only has to release
            // the running flag.
            settings = settings();
        } catch (IOException | RuntimeException invalid) {
            // finish is never reached on this path, so the flag is released here or every later
            // import would be refused.
            running.set(false);
            refuse(sender, SETTINGS + ": " + invalid.getMessage());
            return;
        }
        // Server worlds are copied into plain maps on this thread so the worker resolves worlds
        // without touching the server API. Each world goes in by name and by UID, so both kinds of
        // reference resolve.
        Map<String, LegacyDestinationPlan.ResolvedWorld> byName = new LinkedHashMap<>();
        Map<UUID, LegacyDestinationPlan.ResolvedWorld> byUuid = new LinkedHashMap<>();
        for (World world : plugin.getServer().getWorlds()) {
            var resolved = new LegacyDestinationPlan.ResolvedWorld(world.getUID(), world.getName());
            byName.put(world.getName(), resolved);
            byUuid.put(world.getUID(), resolved);
        }
        // Read the loaded sign count on the main thread and hand the integer to the worker.
        int loadedSigns = plugin.getModuleManager().getModule("signs") instanceof SignsModule sm
                && sm.isEnabled() && sm.signs() != null
                ? sm.signs().countLoadedEssentialsSigns() : 0;
        // The fence goes up before the worker is submitted, so logins are refused from the first
        // database write until finish runs.
        if (applyRun != null) {
            fenced = true;
            plugin.getServer().getPluginManager().registerEvents(this, plugin);
        }
        // Sent directly because start still runs on the calling thread; the worker later reports
        // through tell.
        plugin.getMessageManager().send(sender, Messages.IMPORT_ESSENTIALS_STARTED,
                "{mode}", applyRun == null ? "a dry run" : "apply " + applyRun);
        try {
            // Dry runs and apply both run on the io executor; any failure is reduced to a short
            // reason, and the finally block always releases the slot and the fence.
            io.execute(() -> {
                try {
                    if (applyRun == null) {
                        runDry(sender, settings, byName, byUuid, loadedSigns);
                    } else {
                        runApply(sender, settings, byName, byUuid, applyRun);
                    }
                } catch (Exception | LinkageError failure) {
                    // Report only the first line of the message, never the stack trace.
                    String reason = failure.getMessage() == null ? failure.getClass().getSimpleName()
                            : failure.getMessage().lines().findFirst().orElse("");
                    // The reason is the first message line, or the exception's simple class name
                    // when there is no message.
                    plugin.logger().warning("Essentials import failed: " + reason);
                    tell(sender, Messages.IMPORT_ESSENTIALS_FAILED, "{reason}", reason);
                } finally {
                    // Runs on success, refusal and failure alike, so a failed apply never leaves
                    // logins blocked.
                    finish();
                }
            });
        } catch (RejectedExecutionException busy) {
            // The task never started, so its finally will not run; finish here releases the flag
            // and lowers the fence that apply may already have raised.
            finish();
            refuse(sender, "the import worker is busy");
        }
    }

    /**
     * The running flag is cleared before the fence. The listener is unregistered on the server
     * thread because finish usually runs on the worker.
     */
    private void finish() {
        running.set(false);
        if (fenced) {
            // Clearing the flag stops refusals at once; the scheduled unregister only removes the
            // now-idle listener.
            fenced = false;
            plugin.getScheduler().runOnServer(() -> HandlerList.unregisterAll(this));
        }
    }

    /**
     * Builds the plan read-only and writes the three report files. Nothing in the database is
     * changed, and missing Allium tables count as empty.
     */
    private void runDry(CommandSender sender, Settings settings,
                        Map<String, LegacyDestinationPlan.ResolvedWorld> byName,
                        Map<UUID, LegacyDestinationPlan.ResolvedWorld> byUuid,
                        int loadedSigns) throws Exception {
        // A new unique run id is chosen, so a dry run never overwrites an earlier run's reports.
        String runId = newRunId();
        Path dir = runDir(runId);
        // Stored as plannedAt in plan.json; apply rebuilds the plan with this exact value so
        // time-dependent parts of the plan hash agree.
        long now = System.currentTimeMillis();
        EssentialsSnapshot snapshot = EssentialsSnapshot.read(settings.source());
        // true means tables are checked before reading and never created, so a dry run on a fresh
        // database sees an empty destination.
        EssentialsImportPlan.Destination dest = destination(true);
        EconomyEngine econ = economyEngine();
        // When the economy module is missing, disabled or not ready, fixed bounds are used.
        // runApply uses the same fallbacks, so both phases build the plan with the same limits.
        Money minBal = econ != null ? econ.settings().minimum() : new Money(0L);
        Money maxBal = econ != null ? econ.settings().maximum() : new Money(1_000_000_000_000_000L);
        EssentialsImportPlan plan = EssentialsImportPlan.build(snapshot, worlds(settings, byName, byUuid),
                dest, now, minBal, maxBal);
        // The directory is created only after planning succeeds, so a failing snapshot or plan
        // leaves no partial run directory.
        Files.createDirectories(dir);
        writePlan(dir, runId, settings, plan, now);
        writeRecords(dir.resolve("records.jsonl"), plan);
        writeSummary(dir.resolve("summary.txt"), runId, settings, plan, null, loadedSigns);
        // Counts come from four plan statuses; REPLAYED and SKIPPED appear only per domain in
        // summary.txt.
        plugin.logger().info("Essentials import dry run " + runId + ": "
                + plan.count(EssentialsImportPlan.Status.IMPORT) + " to import, "
                + plan.count(EssentialsImportPlan.Status.PRESENT) + " present, "
                + plan.count(EssentialsImportPlan.Status.CONFLICT) + " conflicts, "
                + plan.count(EssentialsImportPlan.Status.BLOCKED) + " blocked. Reports: "
                + relative(dir));
        tell(sender, Messages.IMPORT_ESSENTIALS_DRY_RUN,
                "{run}", runId,
                "{import}", Long.toString(plan.count(EssentialsImportPlan.Status.IMPORT)),
                "{present}", Long.toString(plan.count(EssentialsImportPlan.Status.PRESENT)),
                "{conflicts}", Long.toString(plan.count(EssentialsImportPlan.Status.CONFLICT)),
                "{blocked}", Long.toString(plan.count(EssentialsImportPlan.Status.BLOCKED)),
                "{summary}", relative(dir.resolve("summary.txt")));
    }

    /**
     * Order matters. It loads the reviewed plan.json, migrates every target table, checks the
     * ledger, re-reads the source and compares hashes, rebuilds the plan and compares its hash,
     * and only then records the run and writes. Each refusal returns before anything is written.
     */
    private void runApply(CommandSender sender, Settings settings,
                          Map<String, LegacyDestinationPlan.ResolvedWorld> byName,
                          Map<UUID, LegacyDestinationPlan.ResolvedWorld> byUuid,
                          String runId) throws Exception {
        Path dir = runDir(runId);
        Path planFile = dir.resolve("plan.json");
        // Apply only proceeds from a dry run that left a plan.json; otherwise it reports the path
        // it expected.
        if (!Files.isRegularFile(planFile)) {
            tell(sender, Messages.IMPORT_ESSENTIALS_REFUSED, "{reason}",
                    "no dry run " + runId + " (expected " + relative(planFile) + ")");
            return;
        }
        Map<String, Object> reviewed = Json.parseObject(Files.readString(planFile, StandardCharsets.UTF_8));
        // Timestamps are part of the plan hash, so the reviewed plan's pinned time is reused
        // to rebuild the same plan.
        long reviewedAt = reviewed.get("plannedAt") instanceof Number n ? n.longValue() : System.currentTimeMillis();
        // Fresh repositories on the shared connection source are used instead of the running
        // modules, so the import works even when a module is disabled.
        DatabaseManager db = plugin.getDatabaseManager();
        TravelRepository travel = new TravelRepository(db.connectionSource(), db.dialect(), System::currentTimeMillis);
        TeleportRepository teleports = new TeleportRepository(db.connectionSource(), db.dialect(), System::currentTimeMillis);
        MailRepository mail = new MailRepository(db.connectionSource(), db.dialect(), System::currentTimeMillis);
        ChatRepository chat = new ChatRepository(db.connectionSource(), db.dialect());
        IgnoreRepository ignores = new IgnoreRepository(db.connectionSource(), db.dialect(), System::currentTimeMillis);
        PreferenceRepository prefs = new PreferenceRepository(db.connectionSource(), db.dialect(), System::currentTimeMillis);
        ModerationRepository moderation = new ModerationRepository(db.connectionSource(), db.dialect(), System::currentTimeMillis);
        PlayerNameRepository names = new PlayerNameRepository(db.connectionSource(), db.dialect(), System::currentTimeMillis);
        ImportLedger ledger = new ImportLedger(db.connectionSource(), db.dialect(), System::currentTimeMillis);
        // Every table is migrated before destination(false) reads them unconditionally and before
        // the applier writes to them.
        travel.migrate(); teleports.migrate(); mail.migrate(); chat.migrate();
        ignores.migrate(); prefs.migrate(); moderation.migrate(); names.migrate();
        ledger.migrate();
        // A run id that the ledger has already recorded is refused, so the same reviewed plan
        // cannot be applied twice.
        if (ledger.ran(runId)) {
            tell(sender, Messages.IMPORT_ESSENTIALS_REFUSED, "{reason}",
                    runId + " was already applied; run a new dry run");
            return;
        }
        EssentialsSnapshot snapshot = EssentialsSnapshot.read(settings.source());
        // The snapshot is re-read and its hash compared with plan.json. A missing or non-string
        // value never equals the hash, so the result is a refusal.
        if (!snapshot.sourceSha256().equals(reviewed.get("sourceSha256"))) {
            tell(sender, Messages.IMPORT_ESSENTIALS_REFUSED, "{reason}",
                    "Essentials files changed since " + runId + "; run a new dry run");
            return;
        }
        // Same bounds logic as the dry run, so an unchanged economy setup gives identical plan
        // inputs.
        EconomyEngine econ = economyEngine();
        Money minBal = econ != null ? econ.settings().minimum() : new Money(0L);
        Money maxBal = econ != null ? econ.settings().maximum() : new Money(1_000_000_000_000_000L);
        // Built with false because the tables now exist, and with the reviewed timestamp, so any
        // change in the database since the dry run shows up as a different plan hash.
        EssentialsImportPlan plan = EssentialsImportPlan.build(snapshot, worlds(settings, byName, byUuid),
                destination(false), reviewedAt, minBal, maxBal);
        // Any difference from the reviewed plan, such as new homes, balances or world mappings,
        // changes this hash and stops the apply before the ledger records the run.
        if (!plan.planSha256().equals(reviewed.get("planSha256"))) {
            tell(sender, Messages.IMPORT_ESSENTIALS_REFUSED, "{reason}",
                    "the plan differs from " + runId + "; run a new dry run");
            return;
        }
        // The ledger records the run before any writes. On SQL or runtime failure the run is
        // closed as failed and the exception is rethrown, so start logs it and tells the sender.
        ledger.startRun(runId, "essentials", plan.sourceSha256(), plan.planSha256());
        List<EssentialsImportApplier.Outcome> outcomes;
        try {
            EssentialsImportApplier.Targets targets = new EssentialsImportApplier.Targets(
                    serverOrigin(), econ, travel, teleports, mail, chat, ignores, prefs, moderation, names);
            outcomes = EssentialsImportApplier.apply(plan, runId, ledger, targets);
        } catch (SQLException | RuntimeException failure) {
            // The failure text is written to the ledger before rethrowing; a failed run still
            // counts as run, so retrying needs a new dry run.
            ledger.finishRun(runId, "failed: " + failure.getMessage());
            throw failure;
        }
        // The Result-to-count map is both the ledger's final status text and the source of the
        // numbers reported below.
        Map<EssentialsImportApplier.Result, Long> counts = EssentialsImportApplier.counts(outcomes);
        ledger.finishRun(runId, "applied " + counts);
        // Reports are written only after the ledger marks the run applied, so an IO error here
        // leaves the database result recorded.
        writeOutcomes(dir.resolve("apply.jsonl"), outcomes);
        writeSummary(dir.resolve("apply-summary.txt"), runId, settings, plan, outcomes, -1);
        // Marker recording which run adopted the Essentials signs.
        Path signMarker = plugin.getDataFolder().toPath().resolve("import/essentials-signs-adopted");
        // The marker is written after every successful apply and names the latest adopting run; an
        // earlier marker is overwritten.
        Files.createDirectories(signMarker.getParent());
        Files.writeString(signMarker, "adopted-by=" + runId + "\n", StandardCharsets.UTF_8);
        // getOrDefault because the counts map can lack a result that no outcome produced.
        long applied = counts.getOrDefault(EssentialsImportApplier.Result.APPLIED, 0L);
        long adopted = counts.getOrDefault(EssentialsImportApplier.Result.ADOPTED, 0L);
        long conflicts = counts.getOrDefault(EssentialsImportApplier.Result.CONFLICT, 0L);
        plugin.logger().info("Essentials import " + runId + " applied: " + applied + " applied, "
                + adopted + " adopted, " + conflicts + " conflicts.");
        // Applied names are now mapped: make the warm cache agree with the repository it
        // mirrors.
        if (plugin.getPlayerNames() != null) {
            // One timestamp is shared by all cache entries written in this pass.
            long seen = System.currentTimeMillis();
            var nameCache = plugin.getPlayerNames().cache();
            // Only NAME-domain outcomes matter here; other domains are skipped.
            for (EssentialsImportApplier.Outcome o : outcomes) {
                if (o.record().domain() != EssentialsImportPlan.Domain.NAME) {
                    continue;
                }
                // The cache is only given names that were actually written or adopted, that have
                // an owner, and that pass NameCache's name check; conflicts and invalid names stay
                // out.
                if ((o.result() == EssentialsImportApplier.Result.APPLIED
                        || o.result() == EssentialsImportApplier.Result.ADOPTED)
                        && o.record().owner() != null
                        && NameCache.isValidName(o.record().textValue())) {
                    nameCache.put(o.record().owner(), o.record().textValue(), seen);
                }
            }
        }
        // DB-facing reloads belong on the scheduler; the enabledSigns merge happens here too
        // so one main-thread hop refreshes both modules in the live process.
        plugin.getScheduler().runOnServer(() -> {
            // The travel module's warp list is refreshed from the database so imported warps are
            // live without a restart.
            if (plugin.getModuleManager().getModule("travel") instanceof TravelModule module
                    && module.isEnabled() && module.travel() != null) {
                module.travel().refreshWarps();
            }
            // Persist imported enabledSigns into config.yml as well as the live config.
            if (!plan.supportedSigns().isEmpty()) {
                // The merge runs before reloadSettings below, so the reload reads the newly
                // enabled sign types from the live config.
                mergeEnabledSigns(plan.supportedSigns());
            }
            // Adoption runs only when the signs module is enabled and running. Signs in unloaded
            // chunks are not touched here; the log message tells operators they migrate when
            // loaded or used.
            if (plugin.getModuleManager().getModule("signs") instanceof SignsModule signs
                    && signs.isEnabled() && signs.signs() != null) {
                if (!plan.supportedSigns().isEmpty()) {
                    // Re-read configured types before adoption so a just-imported sign type is
                    // recognized by its saved Essentials text in this same live pass.
                    signs.reloadSettings();
                }
                int migratedSigns = signs.signs().adoptLoadedChunks();
                plugin.logger().info("Essentials sign migration enabled: adopted "
                        + migratedSigns
                        + " sign(s) in loaded chunks (unloaded chunks migrate automatically on load or use).");
            }
        });
        // Sent through the scheduler like every other worker message.
        tell(sender, Messages.IMPORT_ESSENTIALS_APPLIED,
                "{run}", runId,
                "{applied}", Long.toString(applied),
                "{adopted}", Long.toString(adopted),
                "{conflicts}", Long.toString(conflicts),
                "{summary}", relative(dir.resolve("apply-summary.txt")));
    }

    // --- sources and targets ------------------------------------------------------------

    private EssentialsImportPlan.Worlds worlds(Settings settings,
                                               Map<String, LegacyDestinationPlan.ResolvedWorld> byName,
                                               Map<UUID, LegacyDestinationPlan.ResolvedWorld> byUuid) {
        // World references are resolved in a fixed order. worldName is mapped through
        // settings.worlds and looked up by name. If that fails, worldUuidOrName is mapped and
        // tried first as a loaded name, then as a UUID. For example, with worlds {old: world}, a
        // home whose worldName is "old" resolves to the loaded "world". A UUID string matching a
        // loaded world's UID resolves through byUuid. Anything else yields empty.
        return (worldUuidOrName, worldName) -> {
            if (worldName != null) {
                String mapped = settings.worlds().getOrDefault(worldName, worldName);
                if (byName.containsKey(mapped)) {
                    return Optional.of(byName.get(mapped));
                }
            }
            if (worldUuidOrName != null) {
                String mapped = settings.worlds().getOrDefault(worldUuidOrName, worldUuidOrName);
                if (byName.containsKey(mapped)) {
                    return Optional.of(byName.get(mapped));
                }
                // UUID.fromString throws IllegalArgumentException for non-UUID text, which here
                // just means no match.
                try {
                    UUID id = UUID.fromString(mapped);
                    if (byUuid.containsKey(id)) {
                        return Optional.of(byUuid.get(id));
                    }
                } catch (IllegalArgumentException ignored) {
                    // Not a UUID and not a loaded name.
                }
            }
            return Optional.empty();
        };
    }

    /**
     * Reads the current Allium state the planner compares each Essentials record against, as maps
     * keyed the way the plan looks records up. With tablesMayBeMissing set, each table is read
     * only if exists() finds it and is otherwise treated as empty.
     */
    private EssentialsImportPlan.Destination destination(boolean tablesMayBeMissing) throws SQLException {
        DatabaseManager db = plugin.getDatabaseManager();
        TravelRepository travel = new TravelRepository(db.connectionSource(), db.dialect(), System::currentTimeMillis);
        TeleportRepository teleports = new TeleportRepository(db.connectionSource(), db.dialect(), System::currentTimeMillis);
        ModerationRepository moderation = new ModerationRepository(db.connectionSource(), db.dialect(), System::currentTimeMillis);
        ImportLedger ledger = new ImportLedger(db.connectionSource(), db.dialect(), System::currentTimeMillis);
        // When tables may be missing (a dry run), no tables are created here; a missing table
        // simply has nothing to conflict with. Apply migrates first and passes false.
        Map<UUID, EssentialsImportPlan.ExistingAccount> balances = tablesMayBeMissing && !exists("allium_economy_accounts")
                ? Map.of() : readBalances();
        Map<UUID, Map<String, SavedLocation>> homes = tablesMayBeMissing && !exists("allium_travel_homes")
                ? Map.of() : travel.allHomes();
        Map<String, SavedLocation> warps = tablesMayBeMissing && !exists("allium_travel_warps")
                ? Map.of() : travel.warps();
        // The server spawn is keyed "spawn" and each group spawn "spawn:" plus its group name, so
        // both share one map. An immutable copy is passed on.
        Map<String, SavedLocation> spawns = new HashMap<>();
        if (!tablesMayBeMissing || exists("allium_teleport_locations")) {
            teleports.load(EssentialsImportPlan.SERVER_SPAWN_OWNER, "spawn").ifPresent(loc -> spawns.put("spawn", loc));
            for (Map.Entry<String, SavedLocation> entry : teleports.loadGroupSpawns().entrySet()) {
                spawns.put("spawn:" + entry.getKey(), entry.getValue());
            }
        }
        Map<UUID, SavedLocation> logouts = tablesMayBeMissing && !exists("allium_teleport_locations")
                ? Map.of() : teleports.slot("logout");
        Set<String> mailRefs = tablesMayBeMissing && !exists("allium_mail") ? Set.of() : readMailRefs();
        Map<UUID, String> nicks = tablesMayBeMissing && !exists("allium_nicknames") ? Map.of() : readNicknames();
        Map<UUID, Set<UUID>> ignores = tablesMayBeMissing && !exists("allium_ignores") ? Map.of() : readIgnores();
        Map<UUID, StoredPreferences> prefs = tablesMayBeMissing && !exists("allium_preferences")
                ? Map.of() : readPreferences();
        Map<String, JailRecord> jails = new HashMap<>();
        if (!tablesMayBeMissing || exists("allium_jails")) {
            for (JailRecord j : moderation.loadJails()) {
                // Jail names are keyed in lower case with Locale.ROOT, so "Prison" and "prison"
                // collide, and the result does not depend on the server's default locale.
                jails.put(j.name().toLowerCase(Locale.ROOT), j);
            }
        }
        Map<UUID, MuteRecord> mutes = new HashMap<>();
        if (!tablesMayBeMissing || exists("allium_mutes")) {
            for (MuteRecord m : moderation.loadActiveMutes()) {
                // Keyed by player, so if several active mutes are returned for one player, the
                // last one read wins.
                mutes.put(m.playerUuid(), m);
            }
        }
        Map<UUID, JailAssignment> jailed = new HashMap<>();
        if (!tablesMayBeMissing || exists("allium_jailed")) {
            for (JailAssignment j : moderation.loadJailedPlayers()) {
                jailed.put(j.playerUuid(), j);
            }
        }
        Map<UUID, String> names = tablesMayBeMissing && !exists("allium_player_names") ? Map.of() : readNames();
        // Only hashes the ledger holds for the essentials source are loaded; the planner can use
        // them to spot records that earlier runs already imported.
        Map<String, String> hashes = tablesMayBeMissing && !exists("allium_import_records")
                ? Map.of() : ledger.hashes("essentials");
        return new EssentialsImportPlan.Destination(balances, homes, warps, Map.copyOf(spawns),
                logouts, mailRefs, nicks, ignores, prefs, jails, mutes, jailed, names, hashes);
    }

    /**
     * Merge supported Essentials sign type ids into enabledSigns, in the live config and in
     * config.yml.
     */
    private void mergeEnabledSigns(List<String> importedSigns) {
        // A LinkedHashSet keeps the configured order, appends new ids and drops duplicates. For
        // example, [a, b] merged with [b, c] gives [a, b, c]. If nothing new is added, neither the
        // live config nor the file is touched.
        try {
            LinkedHashSet<String> current = new LinkedHashSet<>(
                    plugin.getConfig().getStringList("enabledSigns"));
            boolean changed = current.addAll(importedSigns);
            if (!changed) {
                return;
            }
            List<String> merged = List.copyOf(current);
            // The live config is updated even when config.yml is absent, so the following
            // reloadSettings still sees the merged list.
            plugin.getConfig().set("enabledSigns", merged);
            Path configPath = plugin.getDataFolder().toPath().resolve("config.yml");
            if (Files.isRegularFile(configPath)) {
                String text = Files.readString(configPath, StandardCharsets.UTF_8);
                // SignConfigComments rewrites the file text, and config.yml is written back only
                // if it already exists.
                String updated = SignConfigComments.format(text, merged);
                Files.writeString(configPath, updated, StandardCharsets.UTF_8);
            }
            plugin.logger().info("Merged Essentials enabledSigns into config.yml: " + importedSigns);
        } catch (IOException | RuntimeException failure) {
            plugin.logger().warning("Could not write imported enabledSigns to config.yml: "
                    + failure.getMessage());
        }
    }

    /**
     * Reads each existing account's balance and reserved amounts as raw minor-unit longs; rows
     * whose account_uuid does not parse are left out.
     */
    private Map<UUID, EssentialsImportPlan.ExistingAccount> readBalances() throws SQLException {
        Map<UUID, EssentialsImportPlan.ExistingAccount> out = new HashMap<>();
        try (Connection c = plugin.getDatabaseManager().connectionSource().connection();
             PreparedStatement ps = c.prepareStatement("SELECT account_uuid, balance_minor, reserved_minor FROM allium_economy_accounts");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                try {
                    out.put(UUID.fromString(rs.getString(1)),
                            new EssentialsImportPlan.ExistingAccount(rs.getLong(2), rs.getLong(3)));
                } catch (IllegalArgumentException malformed) {
                    // Skip rows with a malformed UUID.
                }
            }
        }
        return out;
    }

    /**
     * Collects the source_ref of mail already imported from Essentials, so the planner can tell
     * which Essentials messages already exist.
     */
    private Set<String> readMailRefs() throws SQLException {
        Set<String> out = new HashSet<>();
        try (Connection c = plugin.getDatabaseManager().connectionSource().connection();
             PreparedStatement ps = c.prepareStatement("SELECT source_ref FROM allium_mail WHERE source = ? AND source_ref IS NOT NULL")) {
            ps.setString(1, "essentials");
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(rs.getString(1));
                }
            }
        }
        return out;
    }

    /**
     * Only nicknames with raw text are loaded; rows with a null raw_text are filtered by the
     * query.
     */
    private Map<UUID, String> readNicknames() throws SQLException {
        Map<UUID, String> out = new HashMap<>();
        try (Connection c = plugin.getDatabaseManager().connectionSource().connection();
             PreparedStatement ps = c.prepareStatement("SELECT uuid, raw_text FROM allium_nicknames WHERE raw_text IS NOT NULL");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                try {
                    out.put(UUID.fromString(rs.getString(1)), rs.getString(2));
                } catch (IllegalArgumentException malformed) {
                    // Skip rows with a malformed UUID.
                }
            }
        }
        return out;
    }

    /**
     * Groups ignore rows into owner → ignored set. The owner is parsed and its set created before
     * the ignored UUID is parsed, so an owner whose only rows have a malformed ignored value ends
     * up mapped to an empty set.
     */
    private Map<UUID, Set<UUID>> readIgnores() throws SQLException {
        Map<UUID, Set<UUID>> out = new HashMap<>();
        try (Connection c = plugin.getDatabaseManager().connectionSource().connection();
             PreparedStatement ps = c.prepareStatement("SELECT owner, ignored FROM allium_ignores");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                try {
                    out.computeIfAbsent(UUID.fromString(rs.getString(1)), ignored -> new HashSet<>())
                            .add(UUID.fromString(rs.getString(2)));
                } catch (IllegalArgumentException malformed) {
                    // Skip rows with a malformed UUID.
                }
            }
        }
        return out;
    }

    /**
     * Rebuilds stored preferences column by column. Nullable boolean and double columns stay null
     * through bool and dbl, so "never set" is kept distinct from false or 0.
     */
    private Map<UUID, StoredPreferences> readPreferences() throws SQLException {
        Map<UUID, StoredPreferences> out = new HashMap<>();
        String query = "SELECT uuid, accept_messages, accept_payments, accept_teleport_requests,"
                + " message_sound_volume, message_sound_restore, social_spy, pay_confirm, tp_auto, version"
                + " FROM allium_preferences";
        try (Connection c = plugin.getDatabaseManager().connectionSource().connection();
             PreparedStatement ps = c.prepareStatement(query);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                try {
                    UUID id = UUID.fromString(rs.getString(1));
                    out.put(id, new StoredPreferences(id,
                            bool(rs, 2), bool(rs, 3), bool(rs, 4),
                            dbl(rs, 5), dbl(rs, 6), bool(rs, 7), bool(rs, 8), bool(rs, 9), rs.getLong(10)));
                } catch (IllegalArgumentException malformed) {
                    // Skip rows with a malformed UUID.
                }
            }
        }
        return out;
    }

    /**
     * Maps each UUID to its stored player name; rows with a malformed UUID are dropped.
     */
    private Map<UUID, String> readNames() throws SQLException {
        Map<UUID, String> out = new HashMap<>();
        try (Connection c = plugin.getDatabaseManager().connectionSource().connection();
             PreparedStatement ps = c.prepareStatement("SELECT uuid, name FROM allium_player_names");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                try {
                    out.put(UUID.fromString(rs.getString(1)), rs.getString(2));
                } catch (IllegalArgumentException malformed) {
                    // Skip rows with a malformed UUID.
                }
            }
        }
        return out;
    }

    /**
     * getBoolean returns false for SQL NULL, so wasNull is what turns NULL into a null Boolean.
     */
    private static Boolean bool(ResultSet rs, int col) throws SQLException {
        boolean v = rs.getBoolean(col);
        return rs.wasNull() ? null : v;
    }

    /**
     * getDouble returns 0.0 for SQL NULL; wasNull turns that case into null.
     */
    private static Double dbl(ResultSet rs, int col) throws SQLException {
        double v = rs.getDouble(col);
        return rs.wasNull() ? null : v;
    }

    /**
     * The exact name is tried first, then the upper-case form, because some databases report
     * unquoted identifiers in upper case. It returns on the first match and closes the connection
     * either way.
     */
    private boolean exists(String table) throws SQLException {
        try (Connection c = plugin.getDatabaseManager().connectionSource().connection()) {
            for (String name : List.of(table, table.toUpperCase(Locale.ROOT))) {
                try (ResultSet r = c.getMetaData().getTables(null, null, name, null)) {
                    if (r.next()) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Returns null when the economy module is absent, disabled or its runtime is not ready;
     * callers then fall back to fixed balance bounds.
     */
    private EconomyEngine economyEngine() {
        return plugin.getModuleManager().getModule("economy") instanceof EconomyModule mod
                && mod.isEnabled() && mod.runtime() != null && mod.runtime().ready()
                ? mod.runtime().engine() : null;
    }

    /**
     * Reads the trimmed contents of .server-id as the origin label passed to the applier. A
     * missing, empty or unreadable file falls back to "essentials-import".
     */
    private String serverOrigin() {
        Path file = plugin.getDataFolder().toPath().resolve(".server-id");
        try {
            if (!Files.isRegularFile(file)) {
                return "essentials-import";
            }
            String id = Files.readString(file, StandardCharsets.UTF_8).trim();
            return id.isEmpty() ? "essentials-import" : id;
        } catch (IOException e) {
            return "essentials-import";
        }
    }

    // --- settings and report ------------------------------------------------------------

    private record Settings(Path source, Map<String, String> worlds) { }

    /**
     * The default source is an Essentials folder next to the data folder. A configured source that
     * is absolute is used as given, and a relative one is resolved against the data folder; for
     * example "../Essentials" gives the same default folder. World map entries with blank targets
     * are dropped. A parse error becomes an IOException, which start turns into a refusal.
     */
    private Settings settings() throws IOException {
        Path data = plugin.getDataFolder().toPath().toAbsolutePath().normalize();
        // If the data folder has no parent, the data folder itself stands in as the plugins
        // directory.
        Path pluginsDir = data.getParent() != null ? data.getParent() : data;
        Path defaultSource = pluginsDir.resolve("Essentials").normalize();
        Path file = data.resolve(SETTINGS);
        Map<String, String> worlds = new LinkedHashMap<>();
        Path source = defaultSource;
        if (Files.isRegularFile(file)) {
            YamlConfiguration yaml = new YamlConfiguration();
            try {
                yaml.load(file.toFile());
            } catch (Exception bad) {
                throw new IOException("could not parse " + SETTINGS + ": " + bad.getMessage(), bad);
            }
            String configured = yaml.getString("source");
            if (configured != null && !configured.isBlank()) {
                Path p = Path.of(configured.trim());
                source = p.isAbsolute() ? p.normalize() : data.resolve(p).normalize();
            }
            ConfigurationSection w = yaml.getConfigurationSection("worlds");
            if (w != null) {
                for (String key : w.getKeys(false)) {
                    String target = w.getString(key);
                    if (target != null && !target.isBlank()) {
                        worlds.put(key, target.trim());
                    }
                }
            }
        }
        // An immutable copy, so the world lambda built later on the worker cannot see later
        // changes.
        return new Settings(source, Map.copyOf(worlds));
    }

    /**
     * Each run's reports live under import/essentials/<runId> in the data folder; apply looks for
     * plan.json there.
     */
    private Path runDir(String runId) {
        return plugin.getDataFolder().toPath().resolve("import/essentials").resolve(runId);
    }

    /**
     * Starts from the UTC second stamp and, if that directory exists, tries suffixes -1 to -999.
     * The first free name is returned, and every result still matches apply's pattern. The
     * directory itself is created later by runDry.
     */
    private String newRunId() throws IOException {
        String base = "essentials-" + RUN_ID.format(Instant.now());
        Path root = plugin.getDataFolder().toPath().resolve("import/essentials");
        Files.createDirectories(root);
        if (!Files.exists(root.resolve(base))) {
            return base;
        }
        for (int n = 1; n < 1000; n++) {
            String candidate = base + "-" + n;
            if (!Files.exists(root.resolve(candidate))) {
                return candidate;
            }
        }
        throw new IOException("too many runs in the same second");
    }

    /**
     * Apply reads back sourceSha256, planSha256 and plannedAt; the other fields are for the
     * operator reviewing the run.
     */
    private void writePlan(Path dir, String runId, Settings settings, EssentialsImportPlan plan,
                           long plannedAt) throws IOException {
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("runId", runId);
        doc.put("source", "essentials");
        doc.put("sourcePath", settings.source().toString());
        doc.put("sourceSha256", plan.sourceSha256());
        doc.put("planSha256", plan.planSha256());
        doc.put("plannedAt", plannedAt);
        doc.put("npcSkipped", plan.npcSkipped());
        doc.put("nonUuidFiles", plan.nonUuidFiles());
        // The file is regenerable output the operator reviews; idempotency is the ledger's
        // job and is keyed by runId + the recomputed plan hash, not by these bytes.
        Files.writeString(dir.resolve("plan.json"), Json.write(doc) + "\n", StandardCharsets.UTF_8);
    }

    /**
     * One JSON object per line, one line per plan record, with domain, key, status, reason and
     * payload hash for review.
     */
    private void writeRecords(Path file, EssentialsImportPlan plan) throws IOException {
        StringBuilder out = new StringBuilder();
        for (EssentialsImportPlan.Record r : plan.records()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("domain", r.domain().id());
            row.put("key", r.key());
            row.put("status", r.status().name());
            row.put("reason", r.reason());
            row.put("payloadSha256", r.payloadHash());
            out.append(Json.write(row)).append('\n');
        }
        Files.writeString(file, out.toString(), StandardCharsets.UTF_8);
    }

    /**
     * Same line format as records.jsonl, with the applier's result in place of the planned status
     * and reason.
     */
    private void writeOutcomes(Path file, List<EssentialsImportApplier.Outcome> outcomes) throws IOException {
        StringBuilder out = new StringBuilder();
        for (EssentialsImportApplier.Outcome o : outcomes) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("domain", o.record().domain().id());
            row.put("key", o.record().key());
            row.put("result", o.result().name());
            row.put("payloadSha256", o.record().payloadHash());
            out.append(Json.write(row)).append('\n');
        }
        Files.writeString(file, out.toString(), StandardCharsets.UTF_8);
    }

    /**
     * A null outcomes list means a dry-run summary, and loadedSigns of -1 omits the sign count.
     * Apply passes both outcomes and -1.
     */
    private void writeSummary(Path file, String runId, Settings settings, EssentialsImportPlan plan,
                              List<EssentialsImportApplier.Outcome> outcomes, int loadedSigns) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("# Essentials import ").append(outcomes == null ? "dry run " : "apply ")
                .append(runId).append('\n');
        sb.append("# Source: ").append(settings.source()).append('\n');
        sb.append("# Source SHA-256: ").append(plan.sourceSha256()).append('\n');
        sb.append("# Plan SHA-256: ").append(plan.planSha256()).append('\n');
        sb.append("# NPCs skipped: ").append(plan.npcSkipped())
                .append(" | Non-UUID/malformed userdata files: ").append(plan.nonUuidFiles());
        // -1 means "not reported" (apply): say nothing rather than imply zero.
        if (loadedSigns >= 0) {
            sb.append(" | Loaded Essentials signs ready to adopt: ").append(loadedSigns);
        }
        sb.append('\n');
        if (!plan.supportedSigns().isEmpty() || !plan.unsupportedSigns().isEmpty()) {
            sb.append("# Essentials enabledSigns -> Allium: ").append(plan.supportedSigns())
                    .append(" (unsupported: ").append(plan.unsupportedSigns()).append(")\n");
        }
        sb.append("\n");
        // Domains are listed in enum order, and a domain with no records in any status is left
        // out.
        for (EssentialsImportPlan.Domain d : EssentialsImportPlan.Domain.values()) {
            Map<EssentialsImportPlan.Status, Long> counts = plan.counts(d);
            long total = counts.values().stream().mapToLong(Long::longValue).sum();
            if (total == 0) {
                continue;
            }
            sb.append(String.format(Locale.ROOT,
                    "%-11s import=%d present=%d replayed=%d conflict=%d blocked=%d skipped=%d%n",
                    d.id(),
                    counts.get(EssentialsImportPlan.Status.IMPORT),
                    counts.get(EssentialsImportPlan.Status.PRESENT),
                    counts.get(EssentialsImportPlan.Status.REPLAYED),
                    counts.get(EssentialsImportPlan.Status.CONFLICT),
                    counts.get(EssentialsImportPlan.Status.BLOCKED),
                    counts.get(EssentialsImportPlan.Status.SKIPPED)));
        }
        // Only apply summaries add the applier's overall result counts.
        if (outcomes != null) {
            sb.append("\nApply outcomes: ").append(EssentialsImportApplier.counts(outcomes)).append('\n');
        }
        if (!plan.notes().isEmpty()) {
            sb.append("\nNotes:\n");
            for (String note : plan.notes()) {
                sb.append("- ").append(note).append('\n');
            }
        }
        Files.writeString(file, sb.toString(), StandardCharsets.UTF_8);
    }

    /**
     * Paths in messages are shown relative to the data folder; both sides are made absolute and
     * normalized first so relativize works.
     */
    private String relative(Path path) {
        return plugin.getDataFolder().toPath().toAbsolutePath().normalize()
                .relativize(path.toAbsolutePath().normalize()).toString();
    }

    /**
     * Sends on the current thread, so it is meant for start and apply, which run on the calling
     * thread; the worker uses tell.
     */
    private void refuse(CommandSender sender, String reason) {
        plugin.getMessageManager().send(sender, Messages.IMPORT_ESSENTIALS_REFUSED, "{reason}", reason);
    }

    /**
     * Message sending is moved onto the server thread because tell is called from the io worker.
     */
    private void tell(CommandSender sender, Messages key, String... placeholders) {
        plugin.getScheduler().runOnServer(() ->
                plugin.getMessageManager().send(sender, key, placeholders));
    }
}
