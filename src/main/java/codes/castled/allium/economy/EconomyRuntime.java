/*
 * Runs the plugin's player economy on top of EconomyEngine. It reads economy and tax settings from
 * the config, routes the pay, balance, toggle, eco, baltop, cheque and tax commands, and carries
 * out money operations on a bounded worker pool. Each operation passes an admission gate: a lock
 * plus a Phaser that counts accepted work, so reload can refuse new work and close can wait for
 * accepted work to drain. Command handlers check input on the calling thread, resolve names
 * asynchronously, then submit engine requests to the worker. Replies reach the sender through tell
 * on the server thread, and committed operations are appended to trade.log. Pending pay
 * confirmations and a placeholder snapshot of balances are kept in memory.
 */
package codes.castled.allium.economy;

import codes.castled.allium.PluginStart;
import codes.castled.allium.core.FaultInjection;
import codes.castled.allium.mail.PlayerDataFiles;
import codes.castled.allium.message.MessageManager;
import codes.castled.allium.message.Messages;
import codes.castled.allium.messaging.MessagePolicy;
import codes.castled.allium.module.MessagingModule;
import codes.castled.allium.module.ModerationModule;
import codes.castled.allium.module.PreferencesModule;
import codes.castled.allium.naming.NameCache;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.preference.EffectivePreferences;
import codes.castled.allium.preference.PreferenceChange;
import codes.castled.allium.preference.PreferenceKey;
import codes.castled.allium.preference.PreferenceSessions;
import codes.castled.allium.storage.ConnectionSource;
import codes.castled.allium.text.SpigotComponents;
import codes.castled.allium.text.TextFormatter;
import codes.castled.allium.text.TextSender;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Phaser;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Registered as a Bukkit listener in enable() and unregistered in close(). Being AutoCloseable
 * lets the owner shut the admission gate through close().
 */
public final class EconomyRuntime implements Listener, AutoCloseable {
    private final PluginStart plugin;
    private final EconomyEngine engine;
    private final Executor worker;
    private final ChequeService cheques;
    private final TaxService taxes;
    /**
     * Starts with one party, which stands for the runtime itself. Each admitted operation
     * registers one more party and deregisters when it ends. The phase therefore advances only
     * after close() drops the initial party and every accepted operation has arrived.
     */
    private final Phaser accepted = new Phaser(1);
    /**
     * Lock that makes the closed/reloading check and the Phaser registration in admit() one step
     * with respect to close(). Because of it, no operation can register after close() has taken
     * its phase number.
     */
    private final Object admission = new Object();
    /**
     * Set to true once, by close(), and never cleared. tell() also reads it to drop replies after
     * shutdown.
     */
    private volatile boolean closed;
    /**
     * True only while reload() is swapping settings. admit() and dispatch() refuse work during
     * that window.
     */
    private volatile boolean reloading;
    /**
     * Replaced as a whole by readPresentation(). It is volatile so worker threads formatting
     * amounts see the newest instance.
     */
    private volatile EconomyDisplay display;
    // display format and trade-log flags are read once here and again on every reload,
    // so every amount the plugin states formats the same way.
    private void readPresentation() {
        FileConfiguration config = plugin.getConfig();
        display = EconomyDisplay.read(config);
        // With no config, all three logging flags are false. The flags are swapped as one record,
        // so log() never sees a mix of old and new values.
        logging = new LogSettings(
            config != null && config.getBoolean("economy-log-enabled"),
            config != null && config.getBoolean("economy-log-uuids"),
            config != null && config.getBoolean("economy-log-update-enabled"));
    }

    /**
     * Package-level access to the current formatter, read again on each call so a reload takes
     * effect.
     */
    EconomyDisplay display() {
        return display;
    }
    /**
     * Comes from the settings installed in the engine, so it changes only when reload() installs
     * new settings.
     */
    public TaxSettings taxSettings() {
        return engine.settings().tax();
    }
    public ChequeService cheques() {
        return cheques;
    }

    /**
     * The steps run in a fixed order. Presentation is read first so display and logging are never
     * null. The engine is built and the tax system account opened before the recovery sweep. The
     * worker and services are created after that, and preference and ignore writes are tied to the
     * engine coordinator last.
     */
    public EconomyRuntime(PluginStart plugin) throws SQLException {
        this.plugin = plugin;
        readPresentation();
        EconomySettings initialSettings = readSettings(plugin);
        // The engine receives the connection source, the initial settings, the payment-policy
        // callback permits, a commit callback, and VaultMoney::validate. The commit callback gets
        // the open connection and the operation id, and must issue COMMIT itself.
        this.engine = new EconomyEngine(plugin.getDatabaseManager().connectionSource(), initialSettings,
                this::permits, (c, id) -> {
                    // Fault-injection points placed before and after the explicit COMMIT.
                    boolean capture = false;
                    // The kind lookup runs only when one of the two capture halt points is armed,
                    // so an ordinary commit issues no extra query. capture becomes true only for
                    // CAPTURE and SPEND rows.
                    if (FaultInjection.armed("economy.capture.halt-before") > 0
                            || FaultInjection.armed("economy.capture.halt-after") > 0) {
                        try (PreparedStatement s = c.prepareStatement(
                                "SELECT kind FROM allium_economy_operations WHERE operation_id=?")) {
                            s.setString(1, id.toString());
                            try (ResultSet r = s.executeQuery()) {
                                capture = r.next() && (r.getString(1).equals("CAPTURE") || r.getString(1).equals("SPEND"));
                            }
                        }
                    }
                    if (capture && FaultInjection.trip("economy.capture.halt-before")) {
                        // Runtime.halt stops the JVM at once without running shutdown hooks. Here
                        // the transaction is still uncommitted, and the exit status is 77.
                        Runtime.getRuntime().halt(77);
                    }
                    if (FaultInjection.trip("economy.halt-before-commit")) {
                        Runtime.getRuntime().halt(77);
                    }
                    // This statement is what makes the operation durable. Every halt above it
                    // leaves the transaction open, and every halt below it leaves it committed.
                    try (Statement statement = c.createStatement()) {
                        statement.execute("COMMIT");
                    }
                    if (capture && FaultInjection.trip("economy.capture.halt-after")) {
                        // Halts with exit status 78 after the COMMIT, so the operation is already
                        // stored.
                        Runtime.getRuntime().halt(78);
                    }
                    if (FaultInjection.trip("economy.halt-after-commit")) {
                        Runtime.getRuntime().halt(78);
                    }
                    if (FaultInjection.trip("economy.commit-unknown")) {
                        // Thrown after a successful COMMIT, so the engine sees a failure for an
                        // operation that did commit.
                        throw new SQLException("fault injection: committed acknowledgement discarded");
                    }
                }, VaultMoney::validate);
        // Runs synchronously on the constructing thread, outside the admission gate, so the tax
        // account exists before any payment can target it.
        this.openSystemAccount(initialSettings.tax().accountUuid());
        // The sweep gets the reservations view, the player data directory, a predicate that is
        // true when a player is online, the tax account id, and a sink that writes warnings to the
        // plugin log.
        EconomyRecovery.sweep(plugin.getDatabaseManager().connectionSource(), engine.reservations(),
                PlayerDataFiles.directory(plugin.getServer()), id -> plugin.getServer().getPlayer(id) != null,
                initialSettings.tax().accountUuid(), message -> plugin.logger().warning(message));
        // All work queued through submit() runs on this pool. When the pool rejects a task,
        // submit() reports ECO_BUSY.
        this.worker = plugin.getScheduler().boundedPool("Allium-Economy", 1, 256);
        ConnectionSource source = plugin.getDatabaseManager().connectionSource();
        ChequeService chequeService = null;
        try {
            // Cheques get their own pool, so cheque work does not queue behind economy work.
            chequeService = new ChequeService(plugin, this, new ChequeRepository(source),
                    plugin.getScheduler().boundedPool("Allium-Cheques", 1, 128));
        } catch (IllegalStateException unavailable) {
            // Only cheques become unavailable; the core economy keeps running.
            plugin.logger().warning("Cheques are unavailable: " + unavailable.getMessage());
        }
        // Null when construction failed. dispatch() then answers cheque commands with
        // ECO_UNAVAILABLE.
        this.cheques = chequeService;
        this.taxes = new TaxService(plugin, this, new TaxHistoryRepository(source));
        PreferencesModule preferences = preferences();
        if (preferences != null) {
            // Preference writes share the engine coordinator. close() detaches them again by
            // passing null.
            preferences.repository().coordinateWritesWith(engine.coordinator());
        }
        MessagingModule messaging = messaging();
        if (messaging != null) {
            // Ignore-list writes are coordinated with the engine in the same way, and are detached
            // in close().
            messaging.ignores().repository().coordinateWritesWith(engine.coordinator());
        }
    }

    // Package-scoped constructor with an injected engine and executor; it has no
    // cheque or tax services.
    EconomyRuntime(PluginStart plugin, EconomyEngine engine, Executor worker) {
        // This constructor opens no system account, runs no recovery sweep and ties no
        // repositories to the coordinator. Cheque and tax commands answer ECO_UNAVAILABLE because
        // both services are null.
        this.plugin = plugin;
        this.engine = engine;
        this.worker = worker;
        this.cheques = null;
        this.taxes = null;
        // Read last, but still before any method can format or log.
        readPresentation();
    }

    public EconomyEngine engine() {
        return engine;
    }

    public EconomyReservations reservations() {
        // Workflow transitions go through the same admission gate as other operations.
        return engine.reservations(this::synchronousWorkflow);
    }

    /**
     * Runs on the caller's thread, not the worker. Committed CAPTURE and SPEND results are logged
     * with the actor shown as SYSTEM.
     */
    EconomyResult.Mutation synchronousWorkflow(EconomyRequest request, EconomyEngine.WorkflowTransition transition) {
        if (!admit()) {
            return new EconomyResult.Unavailable("economy admission is closed");
        }
        try {
            EconomyResult.Mutation result = engine.execute(request, transition);
            if (result instanceof EconomyResult.Committed done
                    && (request.kind() == EconomyRequest.Kind.CAPTURE
                    || request.kind() == EconomyRequest.Kind.SPEND)) {
                log(request, done, "SYSTEM", null);
            }
            return result;
        } finally {
            // The party registered by admit() is released even if execute throws. Otherwise
            // close() would wait out its full timeout.
            accepted.arriveAndDeregister();
        }
    }

    /**
     * Package-level entry that lets other classes in this package write to trade.log with the same
     * rules as log().
     */
    void logExternal(EconomyRequest request, EconomyResult.Committed done, String actorName, String targetName) {
        log(request, done, actorName, targetName);
    }

    /**
     * Package-level entry to submit(). It returns false when the work was refused, and the sender
     * has then already been told why.
     */
    boolean submitWork(CommandSender sender, Runnable task) {
        return submit(sender, task);
    }

    void tellSender(CommandSender sender, Messages message, String... args) {
        tell(sender, message, args);
    }

    /**
     * Package-level entry to resolve(). The continuation runs only when a name resolves.
     */
    void resolveAccount(CommandSender sender, String name, Consumer<UUID> continuation) {
        resolve(sender, name, continuation);
    }

    private void openSystemAccount(UUID id) {
        if (engine.balance(id) instanceof EconomyResult.Missing) {
            // The operation id is derived from the account id, so each attempt for the same
            // account carries the same id.
            UUID operation = UUID.nameUUIDFromBytes(("Allium-OPEN_SYSTEM:" + id).getBytes(StandardCharsets.US_ASCII));
            // Opens the account with a zero balance. This call does not go through admit(), so it
            // also runs during reload().
            engine.execute(engine.request(operation, "OPEN_SYSTEM", id.toString(),
                    EconomyRequest.Kind.OPEN_SYSTEM, "SYSTEM", id, null, new Money(0)));
        }
    }

    /**
     * False after close() or whenever the engine reports it is not ready.
     */
    public boolean ready() {
        return !closed && engine.ready();
    }

    /**
     * Executes on the caller's thread and returns Unavailable instead of blocking when admission
     * is shut. Each admit() is paired with exactly one arriveAndDeregister().
     */
    public EconomyResult.Mutation synchronous(EconomyRequest request) {
        if (!admit()) {
            return new EconomyResult.Unavailable("economy admission is closed");
        }
        try {
            return engine.execute(request);
        } finally {
            accepted.arriveAndDeregister();
        }
    }

    EconomyResult.Mutation vaultMutation(EconomyRequest request) {
        // Passing null names makes log() fall back to request.actor() for the actor and to the
        // name cache or UUID for the subject.
        EconomyResult.Mutation result = synchronous(request);
        if (result instanceof EconomyResult.Committed done) {
            log(request, done, null, null);
        }
        return result;
    }

    // Lets other subsystems record their committed operations in trade.log.
    public void logTrade(EconomyRequest request, EconomyResult.Committed done, String actorName, String targetName) {
        // Subject to the same filters as every other entry: replays are skipped and the logging
        // flags apply.
        log(request, done, actorName, targetName);
    }

    /**
     * enabled covers every origin except VAULT, vault covers the VAULT origin, and uuids chooses
     * UUIDs over names in the actor and subject columns.
     */
    private record LogSettings(boolean enabled, boolean uuids, boolean vault) {}
    private volatile LogSettings logging;

    private void log(EconomyRequest request, EconomyResult.Committed done, String actorName, String targetName) {
        LogSettings settings = logging;
        // Replayed results are never logged. VAULT requests follow the vault flag and all other
        // origins follow the enabled flag.
        if (done.replay() || !(request.origin().equals("VAULT") ? settings.vault() : settings.enabled())) {
            return;
        }
        // The subject is the recipient, or the source account when the request has no recipient,
        // as with deposits and withdrawals.
        UUID target = request.recipient() == null ? request.source() : request.recipient();
        // Worked example: actorName "SYSTEM" is always written as SYSTEM. For actorName "Steve"
        // with uuids off, Steve is written. For "Steve" with uuids on, or for a null actorName,
        // request.actor() is written.
        String actor = actorName != null && actorName.equals("SYSTEM")
                ? "SYSTEM"
                : !settings.uuids() && actorName != null ? actorName : request.actor();
        // With uuids on, the subject is the target UUID. Otherwise the chain is the passed name,
        // then the name cache, then the UUID as a last resort.
        String subject = settings.uuids() ? target.toString() : targetName;
        if (subject == null && plugin.getPlayerNames() != null) {
            subject = plugin.getPlayerNames().cache().byUuid(target)
                    .map(entry -> entry.name()).orElse(null);
        }
        if (subject == null) {
            subject = target.toString();
        }
        // CSV line: every field quoted, embedded quotes doubled, line breaks flattened.
        String line = Stream.of(Instant.now().toString(), request.origin(),
                        request.kind().name(), actor, subject, request.amount().toString(),
                        done.operationId().toString())
                .map(value -> "\"" + value.replace("\r", " ").replace("\n", " ")
                        .replace("\"", "\"\"") + "\"")
                .collect(Collectors.joining(",")) + System.lineSeparator();
        // The file is appended on the economy worker.
        if (!submit(null, () -> {
            try {
                // CREATE with APPEND creates trade.log on the first entry, and each entry is a
                // single writeString call. A write error is only logged and does not touch the
                // committed operation.
                Files.writeString(plugin.getDataFolder().toPath().resolve("trade.log"), line,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException error) {
                plugin.logger().warning("Could not append trade.log: " + error.getMessage());
            }
        })) {
            // Reached when admission is shut or the pool is full. The entry is then lost, but the
            // operation itself has already committed.
            plugin.logger().warning("Could not queue trade.log entry for operation " + done.operationId());
        }
    }

    /**
     * Balance read on the caller's thread, gated the same way as synchronous().
     */
    public EconomyResult.Balance synchronousBalance(UUID id) {
        if (!admit()) {
            return new EconomyResult.Unavailable("economy admission is closed");
        }
        try {
            return engine.balance(id);
        } finally {
            accepted.arriveAndDeregister();
        }
    }

    /**
     * Every amount goes through decimal(), and bad values throw. reload() catches those failures
     * and keeps the old settings.
     */
    public static EconomySettings readSettings(PluginStart plugin) {
        FileConfiguration c = plugin.getConfig();
        TaxSettings tax = readTaxSettings(plugin);
        return new EconomySettings(decimal(plugin, "economy.starting-balance", "100.00"),
                decimal(plugin, "economy.min-money", "0.00"),
                decimal(plugin, "economy.max-money", "10000000000000.00"),
                decimal(plugin, "economy.minimum-pay-amount", "0.01"),
                c.getBoolean("economy.offline-pay-enabled", true),
                c.getBoolean("economy.pay-excludes-ignore-list", true),
                c.getBoolean("preferences.defaults.accept-payments", true), tax);
    }

    public static TaxSettings readTaxSettings(PluginStart plugin) {
        FileConfiguration c = plugin.getConfig();
        // the nested "economy.tax" section wins; a top-level "tax" section is used
        // only when the nested one is absent.
        String base = c.isConfigurationSection("economy.tax")
                ? "economy.tax"
                : c.isConfigurationSection("tax") ? "tax" : "economy.tax";
        boolean enabled = c.getBoolean(base + ".enabled", true);
        // The default is the string "5", so an unset percent goes through the same string check as
        // a configured one.
        BigDecimal percent = percent(c.get(base + ".percent", "5"), base + ".percent");
        String accountName = c.getString(base + ".account-name", "Tax");
        boolean accountInBaltop = c.getBoolean(base + ".account-in-baltop", true);
        boolean accountPayable = c.getBoolean(base + ".account-payable", false);
        boolean applyPay = c.getBoolean(base + ".apply-to.pay", true);
        boolean applyCheques = c.getBoolean(base + ".apply-to.cheques", false);
        // round-mode defaults to "nearest", and parseRoundMode maps that name to a RoundingMode.
        RoundingMode roundMode = TaxSettings.parseRoundMode(c.getString(base + ".round-mode", "nearest"));
        Money minimumTax = decimal(plugin, base + ".minimum-tax", "0.00");
        return new TaxSettings(enabled, percent, accountName, applyPay, applyCheques,
                roundMode, minimumTax, accountInBaltop, accountPayable);
    }

    /**
     * Converts a configured percentage to BigDecimal. null becomes 5. A string must be digits with
     * an optional fraction, so " 7.5 " gives 7.5 while "-1" or "5%" throws. Numbers are converted
     * through toString, so a Double 2.5 gives 2.5.
     */
    private static BigDecimal percent(Object value, String path) {
        if (value == null) {
            return BigDecimal.valueOf(5);
        }
        if (value instanceof String text) {
            String t = text.trim();
            if (!t.matches("[0-9]+(\\.[0-9]+)?")) {
                throw new IllegalArgumentException(path + " must be a plain percentage 0..100");
            }
            return new BigDecimal(t);
        }
        if (!(value instanceof Integer || value instanceof Long || value instanceof Double
                || value instanceof Float || value instanceof BigDecimal)) {
            throw new IllegalArgumentException(path + " must be a percentage between 0 and 100");
        }
        return new BigDecimal(value.toString());
    }

    private static Money decimal(PluginStart plugin, String path, String fallback) {
        // When the path is unset, the fallback string is returned and parsed exactly.
        Object value = plugin.getConfig().get(path, fallback);
        if (value instanceof String text) {
            // Quoted config values are trimmed and parsed directly, so their exact digits are
            // kept.
            return Money.parse(text.trim(), true);
        }
        if (!(value instanceof Integer || value instanceof Long
                || value instanceof Double || value instanceof Float
                || value instanceof BigDecimal)) {
            throw new IllegalArgumentException(path
                    + " must be a decimal amount such as '100.00'");
        }
        // Example: an unquoted 100.10 in YAML arrives as the Double 100.1 and is formatted as
        // "100.1". The warning then shows the quoted form to use.
        String formatted = new BigDecimal(value.toString()).toPlainString();
        plugin.logger().warning(path + " is a number (" + value + "); read as "
                + formatted + ". Quote it ('" + formatted + "') so it stays exact.");
        return Money.parse(formatted, true);
    }

    private PreferencesModule preferences() {
        // Null when the module is absent, of another type, or disabled, so every caller must check
        // for null.
        return plugin.getModuleManager().getModule("preferences") instanceof PreferencesModule p
                && p.isEnabled() ? p : null;
    }

    private MessagingModule messaging() {
        // Same lookup rule as preferences(), for the messaging module.
        return plugin.getModuleManager().getModule("messaging") instanceof MessagingModule m
                && m.isEnabled() ? m : null;
    }

    private boolean permits(Connection c, UUID sender, UUID recipient) throws SQLException {
        // Reads engine.settings() on every call, so the payment policy follows the settings
        // installed by the last reload.
        return EconomyPaymentPolicy.permits(c, sender, recipient, engine.settings());
    }

    public void enable() {
        // Listeners are registered before accounts are opened, so a player who joins during the
        // loop is still handled by joined().
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        if (cheques != null) {
            cheques.enable();
        }
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            // Covers players already online when the economy is enabled, who never fire a join
            // event.
            open(p.getUniqueId());
        }
    }
    /**
     * MONITOR priority runs the handler after all other plugins have handled the join.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void joined(PlayerJoinEvent e) {
        open(e.getPlayer().getUniqueId());
    }
    @EventHandler(priority = EventPriority.MONITOR)
    public void quit(PlayerQuitEvent e) {
        // Drops the player's pending confirmation, so a prompt never carries over a disconnect.
        pendingPayments.remove(e.getPlayer().getUniqueId());
    }

    private void open(UUID id) {
        // Queued on the worker with no sender. If admission is shut, the account is simply not
        // opened at this point.
        submit(null, () -> {
            if (engine.balance(id) instanceof EconomyResult.Missing) {
                // The deterministic id gives every open attempt for one player the same operation
                // id. The starting balance is read when the task runs, not when it is queued.
                UUID operation = UUID.nameUUIDFromBytes(("Allium-OPEN:" + id).getBytes(StandardCharsets.US_ASCII));
                engine.execute(engine.request(operation, "OPEN", id.toString(), EconomyRequest.Kind.OPEN,
                        "SYSTEM", id, null, engine.settings().starting()));
            }
        });
    }

    /**
     * Returns true only after registering one Phaser party. Every true result must be matched by
     * exactly one arriveAndDeregister().
     */
    private boolean admit() {
        synchronized (admission) {
            if (closed || reloading) {
                return false;
            }
            accepted.register();
            return true;
        }
    }

    /**
     * Returns true once the task is queued. The party is released in the task's finally block, or
     * right away if the pool refuses the task. A null sender gets no message on refusal.
     */
    private boolean submit(CommandSender sender, Runnable task) {
        if (!admit()) {
            if (sender != null) {
                tell(sender, Messages.ECO_UNAVAILABLE);
            }
            return false;
        }
        try {
            worker.execute(() -> {
                try {
                    task.run();
                } finally {
                    accepted.arriveAndDeregister();
                }
            });
            return true;
        } catch (RejectedExecutionException error) {
            // The task will never run, so its party is released here, or close() would wait for
            // it.
            accepted.arriveAndDeregister();
            if (sender != null) {
                tell(sender, Messages.ECO_BUSY);
            }
            return false;
        }
    }

    private void tell(CommandSender sender, Messages message, String... args) {
        // Messages are always sent on the server thread, whatever thread calls tell.
        plugin.getScheduler().runOnServer(() -> {
            // Dropped after close() or when a player sender has gone offline. Non-player senders
            // such as the console always receive the message.
            if (!closed && (!(sender instanceof Player p) || p.isOnline())) {
                plugin.getMessageManager().send(sender, message, args);
            }
        });
    }

    /**
     * One generic refusal is shared by unknown names, hidden players, mutes, preferences, ignores
     * and a closed tax account.
     */
    private static Messages refusal() {
        return Messages.ECO_REFUSED;
    }

    public void dispatch(CommandSender sender, String action, String[] args) {
        // Checked before permissions, so during a reload every command, even an unknown one, gets
        // ECO_UNAVAILABLE.
        if (closed || reloading) {
            tell(sender, Messages.ECO_UNAVAILABLE);
            return;
        }
        // allium.<action> always grants access. Without it, only eco can still pass, either from a
        // non-player sender or from a player holding allium.eco.admin. Example: a player with only
        // allium.eco.admin may use eco but not pay.
        if (!sender.hasPermission("allium." + action) && (!action.equals("eco")
                || (sender instanceof Player && !sender.hasPermission("allium.eco.admin")))) {
            tell(sender, Messages.NO_PERMISSION);
            return;
        }
        try {
            switch (action) {
                case "pay" -> pay(sender, args);
                case "paytoggle" -> toggle(sender, args);
                case "payconfirmtoggle" -> toggleConfirm(sender, args);
                case "balance" -> balance(sender, args);
                case "eco" -> admin(sender, args);
                case "baltop" -> top(sender, args);
                case "cheque" -> {
                    if (this.cheques == null) {
                        tell(sender, Messages.ECO_UNAVAILABLE);
                    } else {
                        this.cheques.dispatch(sender, args);
                    }
                }
                case "tax" -> {
                    if (this.taxes == null) {
                        tell(sender, Messages.ECO_UNAVAILABLE);
                    } else {
                        this.taxes.dispatch(sender, args);
                    }
                }
                // Unknown actions end up as ECO_INVALID through the catch below.
                default -> throw new IllegalArgumentException("unknown economy command");
            }
        } catch (IllegalArgumentException | ArithmeticException error) {
            tell(sender, Messages.ECO_INVALID);
        }
    }

    /**
     * Calls continuation with the account id, or sends the generic refusal. The tax account
     * continues at once on the caller's thread. Any other name continues on the server thread
     * after the asynchronous lookup.
     */
    private void resolve(CommandSender sender, String name, Consumer<UUID> continuation) {
        if (!NameCache.isValidName(name)) {
            tell(sender, refusal());
            return;
        }
        // the tax account is matched by its configured name before any player lookup.
        TaxSettings tax = this.taxSettings();
        if (name.equalsIgnoreCase(tax.accountName())) {
            continuation.accept(tax.accountUuid());
            return;
        }
        Player online = plugin.getServer().getPlayerExact(name);
        // An online player hidden from the sender is refused before the lookup, with the same
        // message as an unknown name.
        if (online != null && !PlayerNameVisibility.canSee(sender, online)) {
            tell(sender, refusal());
            return;
        }
        plugin.getPlayerNames().resolve(name).whenComplete((entry, error) -> plugin.getScheduler().runOnServer(() -> {
            // A lookup error, an empty result, or a close() during the lookup all end in the
            // refusal.
            if (!closed && error == null && !entry.isEmpty()) {
                continuation.accept(entry.get().uuid());
            } else {
                tell(sender, refusal());
            }
        }));
    }

    private void pay(CommandSender sender, String[] args) {
        // Only players can pay, with exactly a name and an amount.
        if (!(sender instanceof Player actor) || args.length != 2) {
            throw new IllegalArgumentException("/pay <player> <amount>");
        }
        Money amount = Money.parseCommand(args[1], false).positive();
        UUID source = actor.getUniqueId();
        String actorName = actor.getName();
        // The minimum applies to the gross amount, before tax.
        if (amount.compareTo(engine.settings().minimumPay()) < 0) {
            tell(sender, Messages.ECO_MINIMUM);
            return;
        }
        // When moderation is enabled, the payer is refused while muted and also while their mute
        // state has not finished loading.
        if (plugin.getModuleManager().getModule("moderation") instanceof ModerationModule moderation
                && moderation.isEnabled() && (moderation.moderation().isMuted(source)
                || !moderation.moderation().isMuteStateReady(source))) {
            tell(sender, refusal());
            return;
        }
        resolve(sender, args[0], recipient -> {
            // Looked up after name resolution. Null means the recipient is offline, or is the tax
            // account.
            Player target = plugin.getServer().getPlayer(recipient);
            // re-check the actor after the asynchronous name lookup; a stale command
            // never runs across a disconnect/reconnect or a permission change.
            if (!actor.isOnline() || plugin.getServer().getPlayer(source) != actor
                    || !actor.hasPermission("allium.pay")) {
                return;
            }
            TaxSettings tax = this.taxSettings();
            // The tax account is recognised by UUID, so this check holds whichever name resolve()
            // matched.
            boolean isTaxAccount = recipient.equals(tax.accountUuid());
            if (source.equals(recipient)) {
                tell(sender, Messages.ECO_PAY_SELF);
                return;
            }
            // the tax account only accepts payments when account-payable is set; the
            // denial uses the same generic refusal as any other.
            if (isTaxAccount && !tax.accountPayable()) {
                tell(sender, refusal());
                return;
            }
            // Refuses when the target is online but not visible to the payer. It also refuses an
            // offline recipient other than the tax account when offline pay is disabled or the
            // payer lacks allium.pay.offline.
            if (target != null && !PlayerNameVisibility.canSee(actor, target)
                    || !isTaxAccount && target == null && (!engine.settings().offlinePay()
                            || !actor.hasPermission("allium.pay.offline"))) {
                tell(sender, refusal());
                return;
            }
            PreferencesModule prefs = preferences();
            // Checked only for online recipients. Any acceptance state other than ACCEPTS, such as
            // an unloaded one, refuses the payment.
            if (target != null && prefs != null && prefs.acceptance(recipient, PreferenceKey.ACCEPT_PAYMENTS)
                    != PreferenceSessions.Acceptance.ACCEPTS) {
                tell(sender, refusal());
                return;
            }
            MessagingModule messaging = messaging();
            // Any ignore answer other than NO refuses, including answers that are not definite.
            if (target != null && messaging != null && engine.settings().excludesIgnore()
                    && messaging.ignores().ignores(recipient, source) != MessagePolicy.Ignore.NO) {
                tell(sender, refusal());
                return;
            }
            // the payer is debited the full amount and the recipient credited the net.
            // Payments to the tax account and from exempt senders are not taxed.
            boolean taxable = tax.appliesToPay() && !isTaxAccount && !actor.hasPermission("allium.tax.exempt");
            Money taxAmount = taxable ? tax.calculateTax(amount) : new Money(0L);
            // Example: if the tax came to 0.50 on 10.00, the payer is debited 10.00, 9.50 is
            // credited to the recipient and 0.50 to the tax account.
            Money netAmount = amount.minus(taxAmount);
            // If the tax would use up the whole amount, as with a tax of 0.01 on a 0.01 payment,
            // net is 0.00 and the payment is refused as below the minimum.
            if (taxAmount.minor() > 0L && netAmount.minor() <= 0L) {
                tell(sender, Messages.ECO_MINIMUM);
                return;
            }
            // Offline recipients are labelled with the name as typed, since no Player object
            // exists for them.
            String recipientLabel = isTaxAccount ? tax.accountName()
                    : target != null ? target.getName() : args[0];
            // with pay-confirm on, the first /pay only records a pending payment; repeating
            // the same recipient and amount within the window carries it out.
            if (prefs != null) {
                Optional<EffectivePreferences> senderEffective = prefs.effective(source);
                if (senderEffective.isPresent() && senderEffective.get().payConfirm()) {
                    long now = System.currentTimeMillis();
                    PendingPay pending = pendingPayments.get(source);
                    // Example: "/pay Alex 5" stores a pending entry that expires 30000 ms later
                    // and prompts. Repeating "/pay Alex 5" within that time goes ahead. "/pay Alex
                    // 6" replaces the entry and prompts again.
                    if (pending == null || pending.expiresAt() <= now
                            || !pending.recipient().equals(recipient) || !pending.amount().equals(amount)) {
                        pendingPayments.put(source, new PendingPay(recipient, amount, now + PAY_CONFIRM_WINDOW_MILLIS));
                        tell(sender, Messages.ECO_PAY_CONFIRM, "{amount}", display.format(amount),
                                "{player}", recipientLabel, "{raw_amount}", args[1]);
                        return;
                    }
                    // consume the pending entry so the same confirmation cannot be used twice.
                    pendingPayments.remove(source, pending);
                }
            }
            // No tax account is named on the request when the tax is zero.
            UUID taxAccount = taxAmount.minor() > 0L ? tax.accountUuid() : null;
            // Fresh random operation and idempotency ids are made on every attempt, so repeating
            // the command creates a separate payment.
            EconomyRequest request = engine.request(UUID.randomUUID(), "PAY", UUID.randomUUID().toString(),
                    EconomyRequest.Kind.PAY, source.toString(), source, recipient, amount,
                    taxAccount, taxAmount);
            // If admission is shut or the pool is full, the sender is told, and any confirmation
            // entry consumed above is already gone.
            submit(sender, () -> {
                EconomyResult.Mutation result = engine.execute(request);
                // Messages are sent and the trade is logged only on commit. Unknown, rejected and
                // storage results go through receipt().
                if (result instanceof EconomyResult.Committed done) {
                    log(request, done, actorName, recipientLabel);
                    if (taxAmount.minor() > 0L) {
                        tell(sender, Messages.ECO_PAYMENT_SENT_TAXED, "{net}", display.format(netAmount),
                                "{player}", recipientLabel, "{tax}", display.format(taxAmount),
                                "{account}", tax.accountName(), "{operation}", request.id().toString());
                        if (target != null) {
                            tell(target, Messages.ECO_PAYMENT_RECEIVED, "{amount}", display.format(netAmount),
                                    "{player}", actorName);
                        }
                    } else {
                        tell(sender, Messages.ECO_PAYMENT_SENT, "{amount}", display.format(amount),
                                "{player}", recipientLabel, "{operation}", request.id().toString());
                        if (target != null) {
                            tell(target, Messages.ECO_PAYMENT_RECEIVED, "{amount}", display.format(amount),
                                    "{player}", actorName);
                        }
                    }
                } else {
                    receipt(sender, result, true);
                }
            });
        });
    }

    /**
     * Maps each result to a message: Committed and Unknown both show the operation id, Rejected
     * goes through refusalMessage, and anything else is reported as a storage failure.
     */
    private void receipt(CommandSender sender, EconomyResult.Mutation result, boolean generic) {
        if (result instanceof EconomyResult.Committed done) {
            tell(sender, Messages.ECO_COMMITTED, "{operation}", done.operationId().toString());
        } else if (result instanceof EconomyResult.Unknown unknown) {
            tell(sender, Messages.ECO_UNKNOWN, "{operation}", unknown.operationId().toString());
        } else if (result instanceof EconomyResult.Rejected rejected) {
            Messages msg = refusalMessage(rejected.reason());
            if (msg == Messages.ECO_OPERATION_REFUSED) {
                // Only the generic refusal includes the raw reason text. Specific messages take no
                // placeholders.
                tell(sender, msg, "{reason}", rejected.reason());
            } else {
                tell(sender, msg);
            }
        } else {
            tell(sender, Messages.ECO_STORAGE);
        }
    }

    // maps a journal refusal reason to its message; any reason without a specific
    // message gets the generic one.
    public static Messages refusalMessage(String reason) {
        // A null reason maps to the generic message. sendRefusal then fills the text with
        // "unknown".
        if (reason == null) {
            return Messages.ECO_OPERATION_REFUSED;
        }
        return switch (reason) {
            case "INSUFFICIENT_FUNDS" -> Messages.ECO_REFUSED_INSUFFICIENT_FUNDS;
            case "CAP" -> Messages.ECO_REFUSED_BALANCE_CAP;
            case "MISSING_ACCOUNT" -> Messages.ECO_REFUSED_MISSING_ACCOUNT;
            case "REFUSED" -> Messages.ECO_REFUSED;
            case "SETTINGS_CHANGED" -> Messages.ECO_REFUSED_SETTINGS_CHANGED;
            case "IDEMPOTENCY_CONFLICT" -> Messages.ECO_REFUSED_DUPLICATE_REQUEST;
            // workflow and reservation conflicts are reported as a busy transaction,
            // never as insufficient funds.
            case "WORKFLOW_REQUIRED", "WORKFLOW_REFUSED", "WORKFLOW_EXISTS", "WORKFLOW_CONFLICT",
                    "WORKFLOW_TERMINAL", "MISSING_RESERVATION", "NOT_HELD" ->
                    Messages.ECO_REFUSED_TRANSACTION_BUSY;
            default -> Messages.ECO_OPERATION_REFUSED;
        };
    }

    // sends the message for a refusal reason; the generic message includes the reason
    // text, or "unknown" when there is none.
    public static void sendRefusal(PluginStart plugin, CommandSender sender, String reason) {
        Messages msg = refusalMessage(reason);
        if (msg == Messages.ECO_OPERATION_REFUSED) {
            // The reason goes in verbatim. A null reason is replaced so the placeholder never gets
            // a null.
            plugin.getMessageManager().send(sender, msg, "{reason}", reason == null ? "unknown" : reason);
        } else {
            plugin.getMessageManager().send(sender, msg);
        }
    }

    /**
     * No argument shows the sender's own balance, so the sender must be a player. One argument
     * shows another account, subject to permission. More arguments are invalid.
     */
    private void balance(CommandSender sender, String[] args) {
        if (args.length > 1) {
            throw new IllegalArgumentException("balance");
        }
        if (args.length == 0) {
            if (!(sender instanceof Player p)) {
                throw new IllegalArgumentException("player required");
            }
            show(sender, p.getUniqueId());
        } else {
            TaxSettings tax = this.taxSettings();
            // The tax account name is matched before any lookup, and allium.tax.balance decides
            // access instead of allium.balance.others.
            if (args[0].equalsIgnoreCase(tax.accountName())) {
                // reading the tax account's balance needs its own permission.
                if (!sender.hasPermission("allium.tax.balance")) {
                    tell(sender, Messages.NO_PERMISSION);
                    return;
                }
                show(sender, tax.accountUuid());
                return;
            }
            if (!sender.hasPermission("allium.balance.others")) {
                tell(sender, Messages.NO_PERMISSION);
                return;
            }
            resolve(sender, args[0], id -> show(sender, id));
        }
    }
    /**
     * Reads on the worker and reports the available amount. A missing account and a storage
     * failure get different messages.
     */
    private void show(CommandSender sender, UUID id) {
        submit(sender, () -> {
            EconomyResult.Balance result = engine.balance(id);
            if (result instanceof EconomyResult.Found found) {
                tell(sender, Messages.BALANCE, "{amount}", display.format(found.available()));
            } else {
                tell(sender, result instanceof EconomyResult.Missing ? Messages.ECO_MISSING : Messages.ECO_STORAGE);
            }
        });
    }

    /**
     * Argument trace: no args flips the sender's setting; ["on"] sets it; ["Bob"] flips Bob's;
     * ["on","Bob"] sets Bob's; ["x","Bob"] is invalid. A player named on or off cannot be targeted
     * with a single argument.
     */
    private void toggle(CommandSender sender, String[] args) {
        if (args.length > 2) {
            throw new IllegalArgumentException("paytoggle");
        }
        Boolean parsed = args.length == 0 ? null : args[0].equalsIgnoreCase("on") ? Boolean.TRUE
                : args[0].equalsIgnoreCase("off") ? Boolean.FALSE : null;
        String targetName = args.length == 2 ? args[1] : args.length == 1 && parsed == null ? args[0] : null;
        if (args.length == 2 && parsed == null) {
            throw new IllegalArgumentException("on/off");
        }
        Boolean next = parsed;
        Consumer<UUID> change = id -> {
            PreferencesModule prefs = preferences();
            if (prefs == null) {
                tell(sender, Messages.ECO_PREFS_UNAVAILABLE);
                return;
            }
            Optional<EffectivePreferences> effective = prefs.effective(id);
            // Flipping needs the current effective preferences, but setting an explicit value does
            // not.
            if (next == null && effective.isEmpty()) {
                tell(sender, Messages.ECO_PREFS_UNAVAILABLE);
                return;
            }
            // When flipping, the new value is the opposite of the current acceptPayments.
            boolean accept = next != null ? next : !effective.orElseThrow().acceptPayments();
            // The change completes asynchronously. The reply goes through tell, so it still
            // reaches the server thread.
            prefs.sessions().change(id, PreferenceChange.set(PreferenceKey.ACCEPT_PAYMENTS, accept))
                    .whenComplete((stored, error) -> {
                        if (error != null) {
                            tell(sender, Messages.ECO_PREFS_FAILED);
                        } else {
                            tell(sender, accept ? Messages.ECO_PAY_ON : Messages.ECO_PAY_OFF);
                        }
                    });
        };
        if (targetName != null) {
            if (!sender.hasPermission("allium.paytoggle.others")) {
                tell(sender, Messages.NO_PERMISSION);
                return;
            }
            resolve(sender, targetName, change);
        } else if (sender instanceof Player p) {
            change.accept(p.getUniqueId());
        } else {
            throw new IllegalArgumentException("target required");
        }
    }

    /**
     * Parses arguments exactly like toggle(), but changes PAY_CONFIRM, and the others form needs
     * allium.payconfirmtoggle.others.
     */
    private void toggleConfirm(CommandSender sender, String[] args) {
        if (args.length > 2) {
            throw new IllegalArgumentException("payconfirmtoggle");
        }
        Boolean parsed = args.length == 0 ? null : args[0].equalsIgnoreCase("on") ? Boolean.TRUE
                : args[0].equalsIgnoreCase("off") ? Boolean.FALSE : null;
        String targetName = args.length == 2 ? args[1] : args.length == 1 && parsed == null ? args[0] : null;
        if (args.length == 2 && parsed == null) {
            throw new IllegalArgumentException("on/off");
        }
        Boolean next = parsed;
        Consumer<UUID> change = id -> {
            PreferencesModule prefs = preferences();
            if (prefs == null) {
                tell(sender, Messages.ECO_PREFS_UNAVAILABLE);
                return;
            }
            Optional<EffectivePreferences> effective = prefs.effective(id);
            if (next == null && effective.isEmpty()) {
                tell(sender, Messages.ECO_PREFS_UNAVAILABLE);
                return;
            }
            boolean confirm = next != null ? next : !effective.orElseThrow().payConfirm();
            // a prompt pending under the old preference is never honoured after a disable
            if (!confirm) {
                // The pending entry is removed before the preference write finishes, so the
                // removal happens even if that write later fails.
                pendingPayments.remove(id);
            }
            // A failed write is reported with ECO_PREFS_FAILED. The pending entry removed above
            // stays removed.
            prefs.sessions().change(id, PreferenceChange.set(PreferenceKey.PAY_CONFIRM, confirm))
                    .whenComplete((stored, error) -> {
                        if (error != null) {
                            tell(sender, Messages.ECO_PREFS_FAILED);
                        } else {
                            tell(sender, confirm ? Messages.ECO_PAY_CONFIRM_ON : Messages.ECO_PAY_CONFIRM_OFF);
                        }
                    });
        };
        if (targetName != null) {
            if (!sender.hasPermission("allium.payconfirmtoggle.others")) {
                tell(sender, Messages.NO_PERMISSION);
                return;
            }
            resolve(sender, targetName, change);
        } else if (sender instanceof Player p) {
            change.accept(p.getUniqueId());
        } else {
            throw new IllegalArgumentException("target required");
        }
    }

    /**
     * Reservation subcommands branch off first. Otherwise "open <player>" takes exactly two
     * arguments and give, take and set take exactly three.
     */
    private void admin(CommandSender sender, String[] args) {
        if (args.length > 0 && (args[0].equalsIgnoreCase("reservations") || args[0].equalsIgnoreCase("resolve"))) {
            reservationAdmin(sender, args);
            return;
        }
        if (args.length < 2 || args.length > 3) {
            throw new IllegalArgumentException("/eco <open|give|take|set> <player> [amount]");
        }
        EconomyRequest.Kind kind = switch (args[0].toLowerCase(Locale.ROOT)) {
            case "open" -> EconomyRequest.Kind.OPEN;
            case "give" -> EconomyRequest.Kind.DEPOSIT;
            case "take" -> EconomyRequest.Kind.WITHDRAW;
            case "set" -> EconomyRequest.Kind.ADMIN_SET;
            default -> throw new IllegalArgumentException("admin action");
        };
        // True only when open comes without an amount, or another action comes with one. Example:
        // "open Bob 5" and "give Bob" both throw.
        if ((kind == EconomyRequest.Kind.OPEN) != (args.length == 2)) {
            throw new IllegalArgumentException("amount");
        }
        // open always uses the current starting balance. Only set passes true to parseCommand.
        Money amount = kind == EconomyRequest.Kind.OPEN ? engine.settings().starting()
                : Money.parseCommand(args[2], kind == EconomyRequest.Kind.ADMIN_SET);
        if (kind != EconomyRequest.Kind.OPEN && kind != EconomyRequest.Kind.ADMIN_SET) {
            // give and take amounts go through positive(); set and open skip it.
            amount.positive();
        }
        // Players are recorded by UUID; any other sender is recorded as CONSOLE.
        String actor = sender instanceof Player p ? p.getUniqueId().toString() : "CONSOLE";
        String actorName = sender.getName();
        resolve(sender, args[1], id -> {
            // The acting player is checked again after the asynchronous lookup: they must still be
            // online, still the same Player object, and still hold allium.eco or allium.eco.admin.
            if (sender instanceof Player player && (!player.isOnline()
                    || plugin.getServer().getPlayer(player.getUniqueId()) != player
                    || (!player.hasPermission("allium.eco") && !player.hasPermission("allium.eco.admin")))) {
                return;
            }
            Player target = plugin.getServer().getPlayer(id);
            String targetName = target == null ? args[1] : target.getName();
            // Each command gets random operation and idempotency ids, so repeating it runs the
            // action again.
            EconomyRequest request = engine.request(UUID.randomUUID(), "ADMIN", UUID.randomUUID().toString(),
                    kind, actor, id, null, amount);
            submit(sender, () -> {
                EconomyResult.Mutation result = engine.execute(request);
                if (result instanceof EconomyResult.Committed done) {
                    log(request, done, actorName, targetName);
                    // give and take have their own messages; open and set share ECO_ADMIN_SET.
                    Messages adminMessage = switch (kind) {
                        case DEPOSIT -> Messages.ECO_ADMIN_GIVE;
                        case WITHDRAW -> Messages.ECO_ADMIN_TAKE;
                        default -> Messages.ECO_ADMIN_SET;
                    };
                    tell(sender, adminMessage, "{player}", targetName, "{amount}", display.format(amount),
                            "{balance}", display.format(done.source().available()),
                            "{operation}", done.operationId().toString());
                    // An admin acting on their own account receives only the admin message.
                    if (target != null && target != sender) {
                        Messages targetMessage = switch (kind) {
                            case DEPOSIT -> Messages.ECO_ADMIN_RECEIVED;
                            case WITHDRAW -> Messages.ECO_ADMIN_TAKEN;
                            default -> Messages.ECO_ADMIN_UPDATED;
                        };
                        tell(target, targetMessage,
                                "{amount}", display.format(amount),
                                "{balance}", display.format(done.source().available()));
                    }
                } else {
                    receipt(sender, result, false);
                }
            });
        });
    }

    private void reservationAdmin(CommandSender sender, String[] args) {
        // Non-player senders always pass. Players need allium.eco.admin even if they hold
        // allium.eco.
        if (sender instanceof Player && !sender.hasPermission("allium.eco.admin")) {
            tell(sender, Messages.NO_PERMISSION);
            return;
        }
        if (args[0].equalsIgnoreCase("reservations")) {
            if (args.length > 2) {
                throw new IllegalArgumentException("reservations [player]");
            }
            // Lists on the worker and sends one message per row, or ECO_RES_NONE when there are
            // none.
            Consumer<UUID> list = id -> submit(sender, () -> {
                try {
                    List<EconomyReservations.Reservation> rows
                            = reservations().list(id);
                    if (rows.isEmpty()) {
                        tell(sender, Messages.ECO_RES_NONE);
                    }
                    for (EconomyReservations.Reservation reservation : rows) {
                        tell(sender, Messages.ECO_RES_ROW,
                                "{kind}", reservation.kind().toString(),
                                "{id}", reservation.id().toString(),
                                "{payer}", reservation.account().toString(),
                                "{amount}", display.format(reservation.amount()),
                                "{state}", reservation.state().toString());
                    }
                } catch (SQLException error) {
                    tell(sender, Messages.ECO_RES_STORAGE);
                }
            });
            if (args.length == 2) {
                resolve(sender, args[1], list);
            } else {
                // With no player argument, list receives null.
                list.accept(null);
            }
            return;
        }
        if (args.length < 5) {
            throw new IllegalArgumentException(
                    "resolve <KIT|MAIL|REPAIR|CHEQUE> <workflow UUID> <capture|release> <reason>");
        }
        // An unknown kind or a malformed UUID throws IllegalArgumentException, which dispatch
        // answers with ECO_INVALID.
        EconomyReservations.Kind kind = EconomyReservations.Kind.valueOf(args[1].toUpperCase(Locale.ROOT));
        UUID id = UUID.fromString(args[2]);
        // Any word other than capture or release is rejected below. Everything from the fifth
        // argument on is joined into the reason.
        boolean capture = args[3].equalsIgnoreCase("capture");
        if (!capture && !args[3].equalsIgnoreCase("release")) {
            throw new IllegalArgumentException("capture or release required");
        }
        String reason = String.join(" ", Arrays.copyOfRange(args, 4, args.length));
        String actor = sender instanceof Player p ? p.getUniqueId().toString() : "CONSOLE";
        try {
            // This lookup runs synchronously on the calling thread, before any work is queued.
            Optional<EconomyReservations.Reservation> row
                    = reservations().find(kind, id);
            // a reservation is not resolved by hand while its account owner is online.
            if (row.isPresent() && plugin.getServer().getPlayer(row.get().account()) != null) {
                tell(sender, Messages.ECO_RES_DISCONNECT);
                return;
            }
        } catch (SQLException error) {
            tell(sender, Messages.ECO_RES_STORAGE);
            return;
        }
        submit(sender, () -> {
            try {
                // The result is reported through receipt(), and ECO_RES_RETAINED follows whenever
                // resolve returns, whatever the outcome.
                receipt(sender, reservations().resolve(kind, id, capture, actor, reason), false);
                tell(sender, Messages.ECO_RES_RETAINED);
            } catch (SQLException error) {
                tell(sender, Messages.ECO_RES_FAILED);
            }
        });
    }

    String resolveDisplayName(UUID id) {
        return resolveDisplayName(null, id);
    }

    /**
     * Lookup order is tax account name, then name cache, then the player-names table, and finally
     * the UUID string. A passed connection is reused and left open for its owner; otherwise a new
     * one is opened and closed here.
     */
    String resolveDisplayName(Connection existing, UUID id) {
        TaxSettings tax = this.taxSettings();
        if (id.equals(tax.accountUuid())) {
            return tax.accountName();
        }
        if (plugin.getPlayerNames() != null) {
            Optional<NameCache.Entry> cached = plugin.getPlayerNames().cache().byUuid(id);
            if (cached.isPresent()) {
                return cached.get().name();
            }
        }
        if (existing != null) {
            try (PreparedStatement s = existing.prepareStatement(
                    "SELECT name FROM allium_player_names WHERE uuid=?")) {
                s.setString(1, id.toString());
                try (ResultSet r = s.executeQuery()) {
                    if (r.next()) {
                        return r.getString(1);
                    }
                }
            } catch (SQLException ignored) {
                // fall back to the UUID
            }
            // With a connection supplied, no second connection is ever opened.
            return id.toString();
        }
        try (Connection c = plugin.getDatabaseManager().getConnection();
                PreparedStatement s = c.prepareStatement(
                        "SELECT name FROM allium_player_names WHERE uuid=?")) {
            s.setString(1, id.toString());
            try (ResultSet r = s.executeQuery()) {
                if (r.next()) {
                    return r.getString(1);
                }
            }
        } catch (SQLException ignored) {
            // fall back to the UUID
        }
        return id.toString();
    }

    /**
     * A payment waiting for confirmation, kept per payer in pendingPayments.
     */
    private record PendingPay(UUID recipient, Money amount, long expiresAt) {}

    /**
     * How long a confirmation prompt stays valid: 30000 ms, that is 30 seconds.
     */
    private static final long PAY_CONFIRM_WINDOW_MILLIS = 30_000L;
    /**
     * Concurrent because it is touched from the server thread, from continuations and from quit
     * events.
     */
    private final Map<UUID, PendingPay> pendingPayments = new ConcurrentHashMap<>();

    /**
     * Balances cover only the ids passed to refreshPlaceholders that have accounts. top holds at
     * most PLACEHOLDER_TOP entries.
     */
    public record PlaceholderSnapshot(Map<UUID, BigDecimal> balances, List<TopEntry> top) {
        public static final PlaceholderSnapshot EMPTY = new PlaceholderSnapshot(
                Map.of(), List.of());
    }

    public record TopEntry(UUID id, String name, BigDecimal balance) {}

    /**
     * Replaced as a whole on the worker, so readers always see one complete snapshot.
     */
    private volatile PlaceholderSnapshot placeholders = PlaceholderSnapshot.EMPTY;
    // number of top balances kept for placeholders.
    public static final int PLACEHOLDER_TOP = 100;

    // immutable read model for placeholder providers; they never touch the engine directly.
    public PlaceholderSnapshot placeholders() {
        return placeholders;
    }

    // rebuilds the snapshot on the economy worker from the given player ids and the
    // top balances in storage.
    public void refreshPlaceholders(Collection<UUID> online) {
        // Copied before queuing, so later changes to the caller's collection do not affect the
        // task.
        List<UUID> ids = List.copyOf(online);
        // If the task is refused, the previous snapshot simply stays in place.
        submit(null, () -> {
            Map<UUID, BigDecimal> balances = new HashMap<>();
            for (UUID id : ids) {
                EconomyResult.Balance balanceResult = this.engine.balance(id);
                // Missing accounts and storage failures leave the id out of the map.
                if (balanceResult instanceof EconomyResult.Found found) {
                    balances.put(id, found.available().decimal());
                }
            }
            List<TopEntry> top = new ArrayList<>();
            TaxSettings tax = this.taxSettings();
            boolean excludeTax = !tax.accountInBaltop();
            // Leaving the tax account out adds a leading parameter. That is why the LIMIT index
            // shifts from 1 to 2 below.
            String sql = excludeTax
                    ? "SELECT account_uuid,balance_minor FROM allium_economy_accounts WHERE account_uuid<>? ORDER BY balance_minor DESC,account_uuid LIMIT ?"
                    : "SELECT account_uuid,balance_minor FROM allium_economy_accounts ORDER BY balance_minor DESC,account_uuid LIMIT ?";
            try (Connection c = this.plugin.getDatabaseManager().getConnection();
                    PreparedStatement ps = c.prepareStatement(sql)) {
                if (excludeTax) {
                    ps.setString(1, tax.accountUuid().toString());
                    ps.setInt(2, PLACEHOLDER_TOP);
                } else {
                    ps.setInt(1, PLACEHOLDER_TOP);
                }
                try (ResultSet r = ps.executeQuery()) {
                    while (r.next()) {
                        UUID id = UUID.fromString(r.getString(1));
                        // Reuses this connection for name lookups instead of opening one per row.
                        top.add(new TopEntry(id, this.resolveDisplayName(c, id),
                                new Money(r.getLong(2)).decimal()));
                    }
                }
            } catch (SQLException | RuntimeException error) {
                // keep the previous top list rather than publish a partial one.
                top = this.placeholders.top();
            }
            // Both collections are copied immutably before the snapshot is published.
            this.placeholders = new PlaceholderSnapshot(Map.copyOf(balances), List.copyOf(top));
        });
    }

    public String formatAmount(BigDecimal amount) {
        return display.format(amount);
    }

    /**
     * Rows shown per baltop page.
     */
    private static final int BALTOP_PAGE_SIZE = 8;

    private record TopRow(int rank, String name, String balance) {}

    /**
     * Page argument: "abc", "0" and "-1" are invalid. A page past the end is clamped to the last
     * page inside the task.
     */
    private void top(CommandSender sender, String[] args) {
        if (args.length > 1) {
            throw new IllegalArgumentException("/baltop [page]");
        }
        int requestedPage = 1;
        if (args.length == 1) {
            try {
                requestedPage = Integer.parseInt(args[0]);
            } catch (NumberFormatException invalid) {
                throw new IllegalArgumentException("/baltop [page]");
            }
            if (requestedPage < 1) {
                throw new IllegalArgumentException("/baltop [page]");
            }
        }
        final int targetPage = requestedPage;
        submit(sender, () -> {
            try (Connection c = plugin.getDatabaseManager().getConnection()) {
                // unless account-in-baltop is set, the tax account is left out of the
                // count, the total and the rows.
                TaxSettings tax = this.taxSettings();
                boolean excludeTax = !tax.accountInBaltop();
                int totalAccounts = 0;
                BigDecimal totalMinor = BigDecimal.ZERO;
                String countSql = excludeTax
                        ? "SELECT COUNT(*),COALESCE(SUM(balance_minor),0) FROM allium_economy_accounts WHERE account_uuid<>?"
                        : "SELECT COUNT(*),COALESCE(SUM(balance_minor),0) FROM allium_economy_accounts";
                // Returns the account count and the sum of balance_minor. COALESCE makes the sum 0
                // on an empty table.
                try (PreparedStatement ps = c.prepareStatement(countSql)) {
                    if (excludeTax) {
                        ps.setString(1, tax.accountUuid().toString());
                    }
                    try (ResultSet r = ps.executeQuery()) {
                        if (r.next()) {
                            totalAccounts = r.getInt(1);
                            BigDecimal sum = r.getBigDecimal(2);
                            if (sum != null) {
                                totalMinor = sum;
                            }
                        }
                    }
                }
                // Example: 17 accounts gives (17+7)/8 = 3 pages. 0 accounts gives 1 page, so an
                // empty list still has a page 1.
                int pages = Math.max(1, (totalAccounts + BALTOP_PAGE_SIZE - 1) / BALTOP_PAGE_SIZE);
                // Example: asking for page 5 of 3 gives page 3 with offset 16.
                int page = Math.max(1, Math.min(targetPage, pages));
                int offset = (page - 1) * BALTOP_PAGE_SIZE;
                ArrayList<TopRow> rows = new ArrayList<>();
                String listSql = excludeTax
                        ? "SELECT account_uuid,balance_minor FROM allium_economy_accounts WHERE account_uuid<>? ORDER BY balance_minor DESC,account_uuid LIMIT ? OFFSET ?"
                        : "SELECT account_uuid,balance_minor FROM allium_economy_accounts ORDER BY balance_minor DESC,account_uuid LIMIT ? OFFSET ?";
                try (PreparedStatement ps = c.prepareStatement(listSql)) {
                    if (excludeTax) {
                        ps.setString(1, tax.accountUuid().toString());
                        ps.setInt(2, BALTOP_PAGE_SIZE);
                        ps.setInt(3, offset);
                    } else {
                        ps.setInt(1, BALTOP_PAGE_SIZE);
                        ps.setInt(2, offset);
                    }
                    try (ResultSet r = ps.executeQuery()) {
                        // Ranks carry on across pages, so page 3 starts at rank 17.
                        int rank = offset + 1;
                        while (r.next()) {
                            UUID id = UUID.fromString(r.getString(1));
                            rows.add(new TopRow(rank++, this.resolveDisplayName(c, id),
                                    display.format(new Money(r.getLong(2)))));
                        }
                    }
                }
                final int finalPage = page;
                final int finalPages = pages;
                final BigDecimal finalTotal = totalMinor;
                // The total is in minor units and is shifted two places, so 12345 is shown as
                // 123.45.
                String totalFormatted = display.format(finalTotal.movePointLeft(2));
                // Queries run on the worker, but messages are sent on the server thread. Nothing
                // is sent if the player has left.
                plugin.getScheduler().runOnServer(() -> {
                    if (sender instanceof Player p && !p.isOnline()) {
                        return;
                    }
                    MessageManager messages = plugin.getMessageManager();
                    messages.send(sender, Messages.ECO_TOP,
                            "{page}", Integer.toString(finalPage),
                            "{pages}", Integer.toString(finalPages));
                    messages.send(sender, Messages.ECO_TOP_TOTAL, "{total}", totalFormatted);
                    sender.sendMessage("");
                    if (rows.isEmpty()) {
                        messages.send(sender, Messages.ECO_TOP_EMPTY);
                    } else {
                        for (TopRow row : rows) {
                            messages.send(sender, Messages.ECO_TOP_ENTRY,
                                    "{rank}", Integer.toString(row.rank()),
                                    "{player}", row.name(),
                                    "{balance}", row.balance());
                        }
                    }
                    // Navigation appears only when there is a previous or next page.
                    if (finalPage > 1 || finalPage < finalPages) {
                        sender.sendMessage("");
                        sendBaltopNav(sender, finalPage, finalPages);
                    }
                });
            } catch (SQLException error) {
                tell(sender, Messages.ECO_STORAGE);
            }
        });
    }

    /**
     * Players get clickable text; other senders get plain text. A missing message resolves to "",
     * and that link is then left out.
     */
    private void sendBaltopNav(CommandSender sender, int page, int pages) {
        MessageManager messages = plugin.getMessageManager();
        String prevText = page > 1 ? Objects.toString(messages.resolve(Messages.ECO_TOP_PREVIOUS), "") : "";
        String nextText = page < pages ? Objects.toString(messages.resolve(Messages.ECO_TOP_NEXT), "") : "";
        if (sender instanceof Player player) {
            List<BaseComponent> all = new ArrayList<>();
            all.add(new TextComponent(" "));
            if (!prevText.isEmpty()) {
                BaseComponent[] parts = SpigotComponents.of(TextFormatter.parse(prevText));
                // Clicking runs baltop for the previous page; hovering shows which page it leads
                // to.
                ClickEvent click = new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/baltop " + (page - 1));
                HoverEvent hover = new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        SpigotComponents.of(TextFormatter.parse("&7Go to page &e" + (page - 1))));
                for (BaseComponent part : parts) {
                    part.setClickEvent(click);
                    part.setHoverEvent(hover);
                }
                all.addAll(Arrays.asList(parts));
            }
            // The two-space gap is added only when both links are shown.
            if (!prevText.isEmpty() && !nextText.isEmpty()) {
                all.add(new TextComponent("  "));
            }
            if (!nextText.isEmpty()) {
                BaseComponent[] parts = SpigotComponents.of(TextFormatter.parse(nextText));
                ClickEvent click = new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/baltop " + (page + 1));
                HoverEvent hover = new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        SpigotComponents.of(TextFormatter.parse("&7Go to page &e" + (page + 1))));
                for (BaseComponent part : parts) {
                    part.setClickEvent(click);
                    part.setHoverEvent(hover);
                }
                all.addAll(Arrays.asList(parts));
            }
            player.spigot().sendMessage(all.toArray(BaseComponent[]::new));
        } else {
            // Example: on a middle page the console gets " previous  next". On a single page
            // combined is empty and nothing is sent.
            String combined = prevText.isEmpty() ? nextText : (nextText.isEmpty() ? prevText : prevText + "  " + nextText);
            if (!combined.isEmpty()) {
                TextSender.send(sender, " " + combined);
            }
        }
    }

    /**
     * Returns false and keeps the old settings when the config is invalid, or when installing the
     * settings fails or takes more than ten seconds.
     */
    public boolean reload() {
        EconomySettings next;
        try {
            // Parsed before reloading is set, so a bad config never blocks admission even briefly.
            next = readSettings(plugin);
        } catch (RuntimeException error) {
            plugin.logger().warning("Invalid economy settings: " + error.getMessage());
            return false;
        }
        // new work is refused while reloading; the settings are installed on the worker,
        // after the work it has already accepted.
        reloading = true;
        try {
            CompletableFuture<Void> barrier = new CompletableFuture<>();
            // Queued directly on the worker, not through submit(), because admit() refuses work
            // while reloading is true.
            worker.execute(() -> {
                try {
                    engine.installSettings(next);
                    // the configured tax account may have changed; make sure it exists.
                    this.openSystemAccount(next.tax().accountUuid());
                    barrier.complete(null);
                } catch (Exception error) {
                    barrier.completeExceptionally(error);
                }
            });
            // Waits at most ten seconds. A timeout, a failure in the task, or a rejection by the
            // pool all end in the catch below.
            barrier.get(10, TimeUnit.SECONDS);
            // Display and logging flags are read again only after the new engine settings are in
            // place.
            this.readPresentation();
            return true;
        } catch (Exception error) {
            plugin.logger().warning("Economy reload refused; prior settings retained: " + error.getMessage());
            return false;
        } finally {
            // Admission reopens whether the reload succeeded or not.
            reloading = false;
        }
    }

    /**
     * Closes the admission gate, closes cheques, unregisters the listeners, waits for accepted
     * work, then detaches the repositories. A second call returns at once.
     */
    @Override
    public void close() {
        int phase;
        synchronized (admission) {
            if (closed) {
                return;
            }
            closed = true;
            // Releases the runtime's own Phaser party while holding the lock. No new party can
            // register after this, so the returned phase is the one the waiting below needs.
            phase = accepted.arriveAndDeregister();
        }
        if (cheques != null) {
            // Cheques shut down before the wait, while accepted economy work may still be running.
            cheques.close();
        }
        // After this, no join or quit events reach the runtime.
        HandlerList.unregisterAll(this);
        try {
            // give accepted work up to ten seconds to finish; anything left is handled
            // by journal recovery.
            accepted.awaitAdvanceInterruptibly(phase, 10, TimeUnit.SECONDS);
        } catch (InterruptedException error) {
            // The interrupt flag is restored so the caller can see it.
            Thread.currentThread().interrupt();
        } catch (TimeoutException error) {
            plugin.logger().warning(
                    "Economy shutdown has unresolved accepted work; journal recovery remains authoritative.");
        }
        // detach the preference and ignore-list repositories from the economy coordinator.
        PreferencesModule prefs = preferences();
        if (prefs != null && prefs.repository() != null) {
            // Detached after the wait, so accepted economy work keeps its coordination until it
            // finishes or the timeout passes.
            prefs.repository().coordinateWritesWith(null);
        }
        MessagingModule messages = messaging();
        if (messages != null && messages.ignores() != null
                && messages.ignores().repository() != null) {
            messages.ignores().repository().coordinateWritesWith(null);
        }
    }
}
