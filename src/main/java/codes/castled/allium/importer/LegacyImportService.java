/*
 * Imports homes, warps and logout positions from a legacy Allium H2 database in two steps. A dry
 * run copies the source, reads it, plans it against the current destination tables and writes
 * reports to a run directory. An apply of that run goes ahead only if a fresh copy and plan hash
 * to the values stored in its plan.json. Both steps pass through start, which admits one import at
 * a time through the running flag, reads settings and the loaded worlds on the calling thread,
 * then hands the work to the io executor. An apply also sets the fenced flag and registers this
 * listener to refuse logins; finish clears both, and messages from the worker reach the sender
 * through tell on the server thread.
 */
package codes.castled.allium.importer;

import codes.castled.allium.PluginStart;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.database.DatabaseManager;
import codes.castled.allium.importer.legacy.LegacyAlliumReader;
import codes.castled.allium.importer.legacy.LegacyAlliumSnapshot;
import codes.castled.allium.importer.legacy.LegacyDestinationApplier;
import codes.castled.allium.importer.legacy.LegacyDestinationPlan;
import codes.castled.allium.importer.legacy.LegacyH2Source;
import codes.castled.allium.message.Messages;
import codes.castled.allium.module.TravelModule;
import codes.castled.allium.pack.Json;
import codes.castled.allium.teleport.SavedLocation;
import codes.castled.allium.teleport.TeleportRepository;
import codes.castled.allium.travel.TravelRepository;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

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

/**
 * A Listener only so that fence can be registered for the length of an apply run.
 */
public final class LegacyImportService implements Listener {

    /** The import settings file, relative to the plugin folder. A template is written when it is missing. */
    static final String SETTINGS = "import/legacy-allium.yml";

    /**
     * UTC stamp of eight date digits, a dash and six time digits, which is the shape the pattern
     * in apply accepts after the "legacy-" prefix.
     */
    private static final DateTimeFormatter RUN_ID =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC);

    private final PluginStart plugin;
    private final Executor io;
    /**
     * One import at a time: set by compareAndSet in start, cleared in finish or when settings fail
     * to load.
     */
    private final AtomicBoolean running = new AtomicBoolean();
    /**
     * Volatile because fence reads it on the async pre-login thread while start and the worker's
     * finish write it.
     */
    private volatile boolean fenced;

    public LegacyImportService(PluginStart plugin, Executor io) {
        this.plugin = plugin;
        this.io = io;
    }

    /**
     * Whether a dry run or apply is in progress, including the time it waits in the executor
     * queue.
     */
    public boolean running() {
        return running.get();
    }

    /** Refuses joins while an apply runs; the plan was reviewed against this exact destination. */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void fence(AsyncPlayerPreLoginEvent event) {
        // Unregistering is scheduled onto the server thread after finish clears this flag, so the
        // listener can outlive the run briefly; the check lets logins through in that gap.
        if (fenced) {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                    ChatColor.translateAlternateColorCodes('&', plugin.getMessageManager()
                            .resolve(Messages.IMPORT_LEGACY_FENCE)));
        }
    }

    /**
     * A null run id makes start choose the dry-run path.
     */
    public void dryRun(CommandSender sender) {
        start(sender, null);
    }

    public void apply(CommandSender sender, String runId) {
        // Accepts only ids that newRunId can produce, e.g. "legacy-" plus a stamp, or with "-2"
        // for a second run in the same second. The check runs before the id becomes a path segment
        // in runDir.
        if (!runId.matches("legacy-[0-9]{8}-[0-9]{6}(-[0-9]{1,3})?")) {
            refuse(sender, "unknown run '" + runId + "'");
            return;
        }
        if (!plugin.getServer().getOnlinePlayers().isEmpty()) {
            // Logins are refused and the plan was reviewed against this server being still:
            // homes, warps and the world map must not change between the dry run and the apply.
            refuse(sender, "players are online; apply runs on an empty server (logins are refused while it runs)");
            return;
        }
        start(sender, runId);
    }

    /**
     * Order matters: claim the running flag, load settings (releasing the flag on failure),
     * capture the world list, raise the fence for an apply, announce the start, then submit the
     * work.
     */
    private void start(CommandSender sender, String applyRun) {
        // If two commands race, only one compareAndSet succeeds; the other is refused and changes
        // no state.
        if (!running.compareAndSet(false, true)) {
            refuse(sender, "another legacy import is running");
            return;
        }
        final Settings settings;
        try {
            settings = settings();
        } catch (IOException | RuntimeException invalid) {
            // finish is not reached on this path, so the flag is released here; otherwise every
            // later import would be refused as running.
            running.set(false);
            refuse(sender, "import/legacy-allium.yml: " + invalid.getMessage());
            return;
        }
        // Worlds are captured on the calling thread before the task is queued; the worker sees
        // only this name-keyed copy.
        final Map<String, LegacyDestinationPlan.ResolvedWorld> loaded = new LinkedHashMap<>();
        for (World world : plugin.getServer().getWorlds()) {
            loaded.put(world.getName(), new LegacyDestinationPlan.ResolvedWorld(world.getUID(), world.getName()));
        }
        if (applyRun != null) {
            // The fence goes up before the task is submitted, so no login is accepted between the
            // online-player check and the start of the apply.
            fenced = true;
            plugin.getServer().getPluginManager().registerEvents(this, plugin);
        }
        plugin.getMessageManager().send(sender, Messages.IMPORT_LEGACY_STARTED,
                "{mode}", applyRun == null ? "a dry run" : "apply " + applyRun);
        try {
            io.execute(() -> {
                try {
                    if (applyRun == null) {
                        runDry(sender, settings, loaded);
                    } else {
                        runApply(sender, settings, loaded, applyRun);
                    }
                } catch (Exception | LinkageError failure) {
                    // One short line for the operator. A driver-load LinkageError lands here too.
                    String reason = failure.getMessage() == null ? failure.getClass().getSimpleName()
                            : failure.getMessage().lines().findFirst().orElse("");
                    // An I/O or SQL reason is operator-facing; anything else is logged with its type.
                    boolean expected = failure instanceof IOException || failure instanceof SQLException;
                    plugin.logger().warning("Legacy import failed: " + (expected ? reason : failure.toString()));
                    tell(sender, Messages.IMPORT_LEGACY_FAILED, "{reason}", reason);
                } finally {
                    // Runs on success, on a refused apply and on failure, so the running flag and
                    // the fence are always released once the task runs.
                    finish();
                }
            });
        } catch (RejectedExecutionException busy) {
            // The task never ran, so its finally block will not release the flag or the fence;
            // finish is called here instead.
            finish();
            refuse(sender, "the import worker is busy");
        }
    }

    /**
     * Clears running first, then lifts the fence only if this run raised it.
     */
    private void finish() {
        running.set(false);
        if (fenced) {
            fenced = false;
            // The fence lives as long as the run; it is unregistered on the server thread.
            plugin.getScheduler().runOnServer(() -> HandlerList.unregisterAll(this));
        }
    }

    /**
     * One pass over the source: the file snapshot (copy, SHA-256, byte count), the parsed legacy
     * data, a driver description for the reports, and the plan built from them.
     */
    private record Read(
            LegacyH2Source.Snapshot snapshot,
            LegacyAlliumSnapshot data,
            String driver,
            LegacyDestinationPlan plan) {}

    /** Snapshots, reads and plans on a worker. {@code temp} is read and written only there. */
    private Read read(Settings settings,
                      Map<String, LegacyDestinationPlan.ResolvedWorld> loaded,
                      Path temp,
                      boolean destinationTablesMayBeMissing) throws Exception {
        // The legacy file is copied to temp first and the connection opens the copy, so the hash
        // and the data describe the same bytes.
        LegacyH2Source.Snapshot snapshot = LegacyH2Source.snapshot(settings.source(), temp);
        // An explicit driver path wins; otherwise every .jar in import/ is offered in name order,
        // and an empty Optional becomes the IOException below.
        List<Path> jars = settings.driver() != null ? List.of(settings.driver()) : importJars();
        try (LegacyH2Source source = LegacyH2Source.load(jars).orElseThrow(() -> new IOException(
                "no H2 driver: put the legacy Allium jar (or an h2 jar) in plugins/" + plugin.getDataFolder().getName() + "/import/"))) {
            LegacyAlliumSnapshot data;
            // The connection closes as soon as the data is read; planning uses only the parsed
            // snapshot.
            try (Connection c = source.openReadOnly(snapshot.copy(), settings.user(), settings.password())) {
                data = LegacyAlliumReader.read(c);
            }
            // Example: with worlds {world_old: world}, a legacy "world_old" resolves to the loaded
            // "world", while an unlisted "nether" resolves only if a world named "nether" is
            // loaded; otherwise the result is empty.
            LegacyDestinationPlan.Worlds worlds = name -> {
                String target = settings.worlds().getOrDefault(name, name);
                return Optional.ofNullable(loaded.get(target));
            };
            LegacyDestinationPlan.Destination destination = destination(destinationTablesMayBeMissing);
            // Jar file name with the driver class in parentheses; it appears in plan.json and in
            // both summaries.
            return new Read(snapshot, data, source.jar().getFileName() + " (" + source.driverClass() + ")",
                    LegacyDestinationPlan.build(data, worlds, destination));
        }
    }

    /**
     * Writes plan.json, records.jsonl, summary.txt and, when legacy limits exist,
     * staff-overrides.yml under a fresh run directory, then reports the counts.
     */
    private void runDry(CommandSender sender, Settings settings,
                        Map<String, LegacyDestinationPlan.ResolvedWorld> loaded) throws Exception {
        String runId = newRunId();
        Path dir = runDir(runId);
        // True: a dry run may come before any destination table has been created.
        Read read = read(settings, loaded, dir.resolve("source.mv.db"), true);
        // plan.json must exist because runApply reads sourceSha256 and planSha256 back from it.
        writePlan(dir, runId, settings, read);
        writeRecords(dir.resolve("records.jsonl"), read.plan());
        writeSummary(dir.resolve("summary.txt"), runId, settings, read, null);
        writeOverrides(dir, read.plan());
        plugin.logger().info("Legacy import dry run " + runId + ": "
                + line(read.plan(), LegacyDestinationPlan.Domain.HOME) + " homes; "
                + line(read.plan(), LegacyDestinationPlan.Domain.WARP) + " warps; "
                + line(read.plan(), LegacyDestinationPlan.Domain.LOGOUT) + " logout positions. Reports: " + relative(dir));
        // tell hops to the server thread, since this method runs on the io worker.
        tell(sender, Messages.IMPORT_LEGACY_DRY_RUN, "{run}", runId,
                "{homes}", line(read.plan(), LegacyDestinationPlan.Domain.HOME),
                "{warps}", line(read.plan(), LegacyDestinationPlan.Domain.WARP),
                "{logouts}", line(read.plan(), LegacyDestinationPlan.Domain.LOGOUT),
                "{summary}", relative(dir.resolve("summary.txt")));
    }

    /**
     * Replays a dry run only after its plan file exists, the ledger has no record of it, and both
     * hashes match a fresh read.
     */
    private void runApply(CommandSender sender, Settings settings,
                          Map<String, LegacyDestinationPlan.ResolvedWorld> loaded, String runId) throws Exception {
        Path dir = runDir(runId);
        Path planFile = dir.resolve("plan.json");
        // Without plan.json there is no reviewed hash to compare against, so the apply stops here.
        if (!Files.isRegularFile(planFile)) {
            tell(sender, Messages.IMPORT_LEGACY_REFUSED, "{reason}", "no dry run " + runId + " (expected " + relative(planFile) + ")");
            return;
        }
        // The reviewed plan's hashes are checked against a fresh read below.
        Map<String, Object> reviewed = Json.parseObject(Files.readString(planFile, StandardCharsets.UTF_8));

        // The repositories are migrated before the ledger is queried and before read builds a
        // destination with tables assumed present.
        DatabaseManager db = plugin.getDatabaseManager();
        TravelRepository travel = new TravelRepository(db.connectionSource(), db.dialect(), System::currentTimeMillis);
        TeleportRepository teleports = new TeleportRepository(db.connectionSource(), db.dialect(), System::currentTimeMillis);
        ImportLedger ledger = new ImportLedger(db.connectionSource(), db.dialect(), System::currentTimeMillis);
        travel.migrate();
        teleports.migrate();
        ledger.migrate();

        // The same run id cannot be applied twice; a repeat needs a new dry run and so a new
        // review.
        if (ledger.ran(runId)) {
            tell(sender, Messages.IMPORT_LEGACY_REFUSED, "{reason}",
                    runId + " was already applied; run a new dry run");
            return;
        }
        // A separate copy file leaves the dry run's source.mv.db as it was.
        Read read = read(settings, loaded, dir.resolve("apply-source.mv.db"), false);
        // A missing key yields null from get, which never equals the hash, so a damaged plan.json
        // is refused too.
        if (!read.snapshot().sha256().equals(reviewed.get("sourceSha256"))) {
            tell(sender, Messages.IMPORT_LEGACY_REFUSED, "{reason}",
                    "the legacy database changed since " + runId + "; run a new dry run");
            return;
        }
        // The plan includes the current homes, warps, logout slots, ledger hashes and world
        // resolution, so a change to any of them changes this hash.
        if (!read.plan().sha256().equals(reviewed.get("planSha256"))) {
            tell(sender, Messages.IMPORT_LEGACY_REFUSED, "{reason}",
                    "the plan differs from " + runId + " (this server's homes, warps or the world map changed); run a new dry run");
            return;
        }

        // The run is opened in the ledger with both hashes before any record is written; finishRun
        // later closes it with either the failure text or the result counts.
        ledger.startRun(runId, "legacy-allium", read.snapshot().sha256(), read.plan().sha256());
        // A failure is recorded in the ledger and rethrown.
        List<LegacyDestinationApplier.Outcome> outcomes;
        try {
            outcomes = LegacyDestinationApplier.apply(read.plan(), runId, ledger, travel, teleports);
        } catch (SQLException | RuntimeException failure) {
            ledger.finishRun(runId, "failed: " + failure.getMessage());
            // Rethrown so the worker's handler logs it and tells the operator.
            throw failure;
        }
        Map<LegacyDestinationApplier.Result, Long> counts = LegacyDestinationApplier.counts(outcomes);
        // The counts map is recorded in the ledger in its toString form.
        ledger.finishRun(runId, "applied " + counts);

        // Reports are written only after the ledger marks the run as applied.
        writeOutcomes(dir.resolve("apply.jsonl"), outcomes);
        writeSummary(dir.resolve("apply-summary.txt"), runId, settings, read, outcomes);
        String homes = applied(outcomes, LegacyDestinationPlan.Domain.HOME);
        String warps = applied(outcomes, LegacyDestinationPlan.Domain.WARP);
        String logouts = applied(outcomes, LegacyDestinationPlan.Domain.LOGOUT);
        plugin.logger().info("Legacy import " + runId + " applied: " + homes + " homes; "
                + warps + " warps; " + logouts + " logout positions.");
        // On the server thread, and only when the travel module is enabled and holds a travel
        // instance, warps are refreshed so that the imported ones are loaded.
        plugin.getScheduler().runOnServer(() -> {
            AbstractModule found = plugin.getModuleManager().getModule("travel");
            if (found instanceof TravelModule module && module.isEnabled() && module.travel() != null) {
                module.travel().refreshWarps();
            }
        });
        tell(sender, Messages.IMPORT_LEGACY_APPLIED, "{run}", runId,
                "{homes}", homes, "{warps}", warps, "{logouts}", logouts,
                "{summary}", relative(dir.resolve("apply-summary.txt")));
    }

    /**
     * Builds the current state the plan is compared against: all homes, warps, the "logout"
     * teleport slot and the ledger hashes for "legacy-allium". A table is replaced by an empty map
     * only when tablesMayBeMissing is true and the table is absent.
     */
    private LegacyDestinationPlan.Destination destination(boolean tablesMayBeMissing) throws SQLException {
        DatabaseManager db = plugin.getDatabaseManager();
        TravelRepository travel = new TravelRepository(db.connectionSource(), db.dialect(), System::currentTimeMillis);
        TeleportRepository teleports = new TeleportRepository(db.connectionSource(), db.dialect(), System::currentTimeMillis);
        ImportLedger ledger = new ImportLedger(db.connectionSource(), db.dialect(), System::currentTimeMillis);
        // A dry run may find the destination tables missing; a missing table reads as empty.
        boolean homes = !tablesMayBeMissing || exists("allium_travel_homes");
        boolean warps = !tablesMayBeMissing || exists("allium_travel_warps");
        boolean locations = !tablesMayBeMissing || exists("allium_teleport_locations");
        boolean records = !tablesMayBeMissing || exists("allium_import_records");
        return new LegacyDestinationPlan.Destination(
                homes ? travel.allHomes() : Map.of(),
                warps ? travel.warps() : Map.of(),
                locations ? teleports.slot("logout") : Map.of(),
                records ? ledger.hashes("legacy-allium") : Map.of());
    }

    /**
     * Tries the name as given and then in upper case, since some databases report unquoted
     * identifiers in upper case; each call opens and closes its own connection.
     */
    private boolean exists(String table) throws SQLException {
        try (Connection c = plugin.getDatabaseManager().connectionSource().connection()) {
            for (String name : List.of(table, table.toUpperCase(Locale.ROOT))) {
                try (java.sql.ResultSet r = c.getMetaData().getTables(null, null, name, null)) {
                    if (r.next()) return true;
                }
            }
            return false;
        }
    }

    /**
     * Paths are already resolved against the plugin folder; a null driver means searching import/
     * for jars.
     */
    private record Settings(Path source, Path driver, String user, String password, Map<String, String> worlds) {}

    /**
     * Writes a commented template on first use, then loads the file and fills each missing key
     * with its default.
     */
    private Settings settings() throws IOException {
        Path file = plugin.getDataFolder().toPath().resolve(SETTINGS);
        // An existing file is never overwritten.
        if (!Files.exists(file)) {
            Files.createDirectories(file.getParent());
            Files.writeString(file, """
                    # Legacy Allium import: /allium import legacy (dry run), then /allium import legacy apply <run>.
                    # Paths are relative to this plugin folder. See docs/legacy-import.md.
                    source: database/sfcore.mv.db
                    # The jar with the H2 driver: the legacy Allium jar or an h2 jar. Empty: the first such jar in import/.
                    driver: ""
                    # The database login. Legacy Allium used sa with no password.
                    user: sa
                    password: ""
                    # Legacy world name -> world on this server. Unlisted worlds use a loaded world of the same name.
                    worlds: {}
                    """, StandardCharsets.UTF_8);
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file.toFile());
        Path base = plugin.getDataFolder().toPath();
        String sourceName = yaml.getString("source", "database/sfcore.mv.db");
        // normalize makes a spelling such as "./database/sfcore.mv.db" compare equal to the
        // default below.
        Path source = base.resolve(sourceName).normalize();
        // The default legacy path is resolved through LegacyTidy.
        if (source.equals(base.resolve("database/sfcore.mv.db").normalize())) {
            // Any other configured path is used as written.
            source = LegacyTidy.source(base, "database/sfcore.mv.db");
        }
        String driverText = yaml.getString("driver", "");
        // Missing, empty or blank text all give null, which falls back to importJars.
        Path driver = driverText == null || driverText.isBlank() ? null : base.resolve(driverText).normalize();
        Map<String, String> worlds = new LinkedHashMap<>();
        ConfigurationSection section = yaml.getConfigurationSection("worlds");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                // A key with no value becomes the text "null" through String.valueOf, which
                // resolves only if a world has that name.
                worlds.put(key, String.valueOf(section.getString(key)));
            }
        }
        // Map.copyOf makes the world map unmodifiable before it is shared with the worker.
        return new Settings(source, driver, yaml.getString("user", "sa"),
                yaml.getString("password", ""), Map.copyOf(worlds));
    }

    /**
     * Returns an empty list when import/ is absent; the .jar check ignores case, and sorting fixes
     * the order in which candidates are offered.
     */
    private List<Path> importJars() throws IOException {
        Path dir = plugin.getDataFolder().toPath().resolve("import");
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
                    .sorted()
                    .toList();
        }
    }

    private Path runDir(String runId) {
        // Each run has its own folder under import/legacy named by its id.
        return plugin.getDataFolder().toPath().resolve("import/legacy").resolve(runId);
    }

    /**
     * Example: if legacy-<stamp> exists it tries legacy-<stamp>-2, then -3, until a folder is
     * free.
     */
    private String newRunId() {
        String base = "legacy-" + RUN_ID.format(java.time.Instant.now());
        String id = base;
        // Runs started within the same second get a numeric suffix.
        int n = 2;
        while (Files.exists(runDir(id))) id = base + "-" + n++;
        return id;
    }

    /**
     * Shows a path the way an operator finds it under plugins/, with forward slashes on every
     * platform.
     */
    private String relative(Path path) {
        return "plugins/" + plugin.getDataFolder().getName() + "/"
                + plugin.getDataFolder().toPath().relativize(path).toString().replace('\\', '/');
    }

    /**
     * One report phrase per domain, e.g. "3 to import, 1 already there, 0 already imported, 2
     * conflicts, 0 blocked, 0 skipped".
     */
    private static String line(LegacyDestinationPlan plan, LegacyDestinationPlan.Domain domain) {
        Map<LegacyDestinationPlan.Status, Long> c = plan.counts(domain);
        return c.get(LegacyDestinationPlan.Status.IMPORT) + " to import, "
                + c.get(LegacyDestinationPlan.Status.PRESENT) + " already there, "
                + c.get(LegacyDestinationPlan.Status.REPLAYED) + " already imported, "
                + c.get(LegacyDestinationPlan.Status.CONFLICT) + " conflicts, "
                + c.get(LegacyDestinationPlan.Status.BLOCKED) + " blocked, "
                + c.get(LegacyDestinationPlan.Status.SKIPPED) + " skipped";
    }

    /**
     * Counts only this domain's outcomes; LIMIT results are reported together with conflicts.
     */
    private static String applied(List<LegacyDestinationApplier.Outcome> outcomes,
                                  LegacyDestinationPlan.Domain domain) {
        Map<LegacyDestinationApplier.Result, Long> c = LegacyDestinationApplier.counts(
                outcomes.stream().filter(o -> o.record().domain() == domain).toList());
        return c.get(LegacyDestinationApplier.Result.APPLIED) + " imported, "
                + c.get(LegacyDestinationApplier.Result.ADOPTED) + " already there, "
                + c.get(LegacyDestinationApplier.Result.REPLAYED) + " already imported, "
                + (c.get(LegacyDestinationApplier.Result.CONFLICT) + c.get(LegacyDestinationApplier.Result.LIMIT))
                + " conflicts, " + c.get(LegacyDestinationApplier.Result.NEWER) + " kept newer";
    }

    // Reports

    private void writePlan(Path dir, String runId, Settings settings, Read read) throws IOException {
        // Only run, sourceSha256 and planSha256 are read back by an apply; the other fields are
        // for the operator reviewing the run.
        Map<String, Object> plan = new LinkedHashMap<>();
        plan.put("run", runId);
        plan.put("createdAt", java.time.Instant.now().toString());
        plan.put("source", relative(settings.source()));
        plan.put("sourceSha256", read.snapshot().sha256());
        plan.put("sourceBytes", read.snapshot().bytes());
        plan.put("driver", read.driver());
        plan.put("h2", read.data().h2Version());
        plan.put("planSha256", read.plan().sha256());
        plan.put("worldMap", new LinkedHashMap<>(settings.worlds()));
        Map<String, Object> counts = new LinkedHashMap<>();
        // Per domain, statuses are stored under lower-case names, e.g. IMPORT becomes "import".
        for (LegacyDestinationPlan.Domain d : LegacyDestinationApplier.domains()) {
            Map<String, Object> per = new LinkedHashMap<>();
            read.plan().counts(d).forEach((s, n) -> per.put(s.name().toLowerCase(Locale.ROOT), n));
            counts.put(d.id(), per);
        }
        plan.put("counts", counts);
        plan.put("unnamedHomes", read.data().unnamedHomes());
        plan.put("supersededLogoutRows", read.data().supersededLogouts());
        plan.put("otherLocationTypes", new LinkedHashMap<>(read.data().otherLocationTypes()));
        plan.put("notes", new ArrayList<>(read.data().notes()));
        Files.writeString(dir.resolve("plan.json"), Json.write(plan) + "\n", StandardCharsets.UTF_8);
    }

    /**
     * Shared by records.jsonl and apply.jsonl; reason and payloadSha256 are left out when empty,
     * and the world and coordinates appear only for records with a location.
     */
    private static Map<String, Object> json(LegacyDestinationPlan.Record r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("domain", r.domain().id());
        m.put("key", r.key());
        m.put("status", r.status().name().toLowerCase(Locale.ROOT));
        if (!r.reason().isEmpty()) m.put("reason", r.reason());
        m.put("legacy", r.legacy());
        if (r.location() != null) {
            SavedLocation l = r.location();
            m.put("world", l.worldName());
            m.put("x", l.x()); m.put("y", l.y()); m.put("z", l.z());
            m.put("yaw", (double) l.yaw()); m.put("pitch", (double) l.pitch());
        }
        if (!r.payloadHash().isEmpty()) m.put("payloadSha256", r.payloadHash());
        return m;
    }

    /**
     * JSON Lines: one record object per line, in plan order.
     */
    private static void writeRecords(Path file, LegacyDestinationPlan plan) throws IOException {
        StringBuilder out = new StringBuilder();
        for (LegacyDestinationPlan.Record r : plan.records()) {
            out.append(Json.write(json(r))).append('\n');
        }
        Files.writeString(file, out.toString(), StandardCharsets.UTF_8);
    }

    private static void writeOutcomes(Path file, List<LegacyDestinationApplier.Outcome> outcomes)
            throws IOException {
        StringBuilder out = new StringBuilder();
        for (LegacyDestinationApplier.Outcome o : outcomes) {
            Map<String, Object> m = json(o.record());
            // An apply line is the record's fields plus its lower-case result.
            m.put("result", o.result().name().toLowerCase(Locale.ROOT));
            out.append(Json.write(m)).append('\n');
        }
        Files.writeString(file, out.toString(), StandardCharsets.UTF_8);
    }

    /**
     * A null outcomes list means a dry-run summary with planned counts; otherwise the applied
     * counts are shown instead.
     */
    private void writeSummary(Path file, String runId, Settings settings, Read read,
                              List<LegacyDestinationApplier.Outcome> outcomes) throws IOException {
        StringBuilder out = new StringBuilder();
        out.append(outcomes == null ? "Legacy Allium import dry run " : "Legacy Allium import applied: ").append(runId).append('\n');
        out.append("Source: ").append(relative(settings.source()))
                .append(" (SHA-256 ").append(read.snapshot().sha256())
                .append(", ").append(read.snapshot().bytes()).append(" bytes)\n");
        out.append("Read with: ").append(read.driver()).append(", ").append(read.data().h2Version()).append('\n');
        for (String note : read.data().notes()) {
            out.append("Note: ").append(note).append('\n');
        }
        out.append('\n');
        for (LegacyDestinationPlan.Domain d : LegacyDestinationApplier.domains()) {
            // A switch expression over the enum must cover every Domain, so adding a domain fails
            // compilation here until it gets a label.
            String s = switch (d) {
                case HOME -> "Homes";
                case WARP -> "Warps";
                case LOGOUT -> "Logout positions";
            };
            out.append(s).append(": ").append(outcomes == null
                    ? line(read.plan(), d) : applied(outcomes, d)).append('\n');
        }
        out.append("HOME rows without a name (legacy never used them): ")
                .append(read.data().unnamedHomes()).append('\n');
        out.append("Older LOGOUT rows behind each player's newest: ")
                .append(read.data().supersededLogouts()).append('\n');
        if (!read.data().otherLocationTypes().isEmpty()) {
            out.append("Location rows with no destination (not imported): ")
                    .append(read.data().otherLocationTypes()).append('\n');
        }
        if (!read.plan().overrides().isEmpty()) {
            out.append("Legacy staff-set home limits: ").append(read.plan().overrides().size())
                    .append(" (see staff-overrides.yml; Allium's override is a minimum, legacy's was the limit)\n");
        }
        // Taken from the plan in both modes, so the apply summary lists the same conflicts and
        // blocks that were reviewed.
        List<LegacyDestinationPlan.Record> attention = read.plan().records().stream()
                .filter(r -> r.status() == LegacyDestinationPlan.Status.CONFLICT
                        || r.status() == LegacyDestinationPlan.Status.BLOCKED)
                .toList();
        if (!attention.isEmpty()) {
            out.append("\nNeeds a decision (").append(attention.size())
                    .append("; nothing was guessed):\n");
            // At most 500 are listed; e.g. 620 gives 500 lines and then "... 120 more in
            // records.jsonl".
            for (LegacyDestinationPlan.Record r : attention.subList(0, Math.min(500, attention.size()))) {
                out.append("  ").append(r.status().name().toLowerCase(Locale.ROOT))
                        .append(' ').append(r.domain().id()).append(' ').append(r.key())
                        .append(": ").append(r.reason()).append(" [").append(r.legacy()).append("]\n");
            }
            if (attention.size() > 500) {
                out.append("  ... ").append(attention.size() - 500).append(" more in records.jsonl\n");
            }
        }
        // The apply hint appears only in a dry-run summary.
        if (outcomes == null) {
            out.append("\nApply with: /allium import legacy apply ").append(runId)
                    .append(" (on an empty server)\n");
        }
        Files.writeString(file, out.toString(), StandardCharsets.UTF_8);
    }

    /**
     * Writes nothing when there are no overrides; otherwise a YAML fragment under
     * homes.staff-overrides for the operator to copy.
     */
    private static void writeOverrides(Path dir, LegacyDestinationPlan plan) throws IOException {
        if (plan.overrides().isEmpty()) return;
        StringBuilder out = new StringBuilder();
        out.append("# Legacy Allium staff-set home limits. Allium's homes.staff-overrides is a minimum:\n");
        out.append("# it never lowers a higher rank limit. Paste what you want to keep into config.yml.\n");
        out.append("homes:\n  staff-overrides:\n");
        // One "owner: limit" line per row, e.g. a legacy 2500 is written as 1000 and a 5 stays 5.
        for (LegacyAlliumSnapshot.MaxHomesRow row : plan.overrides()) {
            // Legacy limits are capped at 1000.
            out.append("    ").append(row.owner()).append(": ")
                    .append(Math.min(row.maxHomes(), 1000)).append('\n');
        }
        Files.writeString(dir.resolve("staff-overrides.yml"), out.toString(), StandardCharsets.UTF_8);
    }

    /**
     * Sends right away on the caller's thread; it is used only before the task is queued or when
     * the executor rejects it.
     */
    private void refuse(CommandSender sender, String reason) {
        plugin.getMessageManager().send(sender, Messages.IMPORT_LEGACY_REFUSED, "{reason}", reason);
    }

    /**
     * Posts the message to the server thread, so the worker can report without sending from its
     * own thread.
     */
    private void tell(CommandSender sender, Messages key, String ... replacements) {
        plugin.getScheduler().runOnServer(() ->
                plugin.getMessageManager().send(sender, key, replacements));
    }
}
