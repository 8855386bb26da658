/*
 * Keeps vanish and mute state in memory and writes each staff change to ModerationRepository on
 * the storage executor, undoing the in-memory change on the server thread when the write throws
 * SQLException. State for each connection is loaded at pre-login under a connection generation, so
 * a late or retried load for a player who left or rejoined is discarded. Event handlers keep
 * vanished players out of join messages, chat, tab completion, pings, mob targeting, pickups and
 * containers, and block chat and listed commands while muted or still loading. enable registers
 * the handlers and restores state; disable unhooks them and shows everyone again.
 */
package codes.castled.allium.moderation;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.CommandMapBridge;
import codes.castled.allium.core.FaultInjection;
import codes.castled.allium.discord.StaffPosts;
import codes.castled.allium.message.Messages;
import codes.castled.allium.messaging.MessagingService;
import codes.castled.allium.messaging.MuteSource;
import codes.castled.allium.messaging.VanishSource;
import codes.castled.allium.module.TeleportModule;
import codes.castled.allium.naming.NameCache;
import codes.castled.allium.naming.PlayerNameService;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.scheduler.TaskHandle;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.Lidded;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockReceiveGameEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerPickupArrowEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.event.server.TabCompleteEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.PluginManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Owns online moderation state: instant cached vanish flips, global mute expiry, and lifecycle hooks.
 */
public final class ModerationService implements Listener, VanishSource, MuteSource {
    public static final String PERMISSION_VANISH = "allium.vanish";
    public static final String PERMISSION_VANISH_OTHERS = "allium.vanish.others";
    /**
     * Holders of this permission keep seeing vanished players in syncAllOnlineVisibility and skip
     * the suggestion filters and the list, whisper and teleport checks in onCommandPreprocess.
     */
    public static final String PERMISSION_VANISH_SEE = "allium.vanish.see";
    public static final String PERMISSION_VANISH_CONTAINER_LIVE = "allium.vanish.container.live";
    public static final String PERMISSION_MUTE = "allium.mute";
    public static final String PERMISSION_UNMUTE = "allium.unmute";

    /**
     * Set to true on vanished players, and removed on unvanish and in disable; it is stored with
     * this plugin as owner, so removeMetadata clears only this plugin's value.
     */
    public static final String METADATA_VANISHED = "vanished";

    /**
     * Sleep for the moderation.load-slow fault: 6 seconds is longer than the default 2-second
     * preload wait, so with default settings the login continues before the load finishes and the
     * player starts out in LOADING.
     */
    public static final long SLOW_LOAD_FAULT_MILLIS = 6_000L;

    /**
     * Default chat and whisper commands blocked while muted. Entries may be {@code /me}, {@code me},
     * {@code minecraft:msg}, or multi-word sub-commands such as {@code mail send}; entries are matched against the
     * resolved {@code CommandMap} command object when one is available.
     */
    static final List<String> DEFAULT_MUTED_COMMANDS = List.of(
            "/me",
            "/say",
            // Vanilla whispers.
            "/tell",
            "/minecraft:msg",
            // Scoreboard-team chat.
            "/teammsg",
            // Plugin whisper and reply commands.
            "/msg",
            "/allium:msg",
            "/reply",
            "/allium:reply",
            // Mail sending and gifting.
            "/mail send",
            "/allium:mail send",
            "/mail gift",
            "/allium:mail gift"
    );

    /** Per-connection progress of the moderation state load. */
    public enum MuteLoadState { LOADING, READY, FAILED }

    /**
     * Parsed {@code moderation.mute.muted-commands} entry: root label plus optional sub-command token path.
     * Single-token entries ({@code me}, {@code minecraft:msg}) match any arguments.
     * Multi-token entries ({@code mail send}) also require the following input tokens to match.
     */
    private record MutedCommandRule(boolean namespaced, List<String> tokens) {
        /**
         * Normalizes before splitting: "/Mail  Send " becomes "mail send", giving tokens [mail,
         * send] with namespaced false, while "minecraft:msg" gives one token with namespaced true.
         * Null, blank or a lone "/" yields null, which fromConfig drops.
         */
        @Nullable
        static MutedCommandRule parse(String raw) {
            if (raw == null) {
                return null;
            }
            String normalized = raw.trim().toLowerCase(Locale.ROOT);
            if (normalized.startsWith("/")) {
                normalized = normalized.substring(1).trim();
            }
            if (normalized.isEmpty()) {
                return null;
            }
            String[] parts = normalized.split("\\s+");
            if (parts.length == 0 || parts[0].isEmpty()) {
                return null;
            }
            // A colon anywhere in the first token marks the rule as namespaced, which makes the
            // fallback matcher compare the full typed label instead of the part after the colon.
            boolean namespaced = parts[0].indexOf(':') >= 0;
            return new MutedCommandRule(namespaced, List.of(parts));
        }

        String rootLabel() {
            return tokens.get(0);
        }

        /**
         * Needs at least as many input tokens as rule tokens and compares from index 1, leaving
         * the root label to the caller. Rule [mail, send] matches input [mail, send, bob] but not
         * [mail] or [mail, gift]; a one-token rule matches any non-empty input.
         */
        boolean matchesSubTokens(List<String> lowerInputTokens) {
            if (lowerInputTokens.size() < tokens.size()) {
                return false;
            }
            for (int i = 1; i < tokens.size(); i++) {
                if (!lowerInputTokens.get(i).equals(tokens.get(i))) {
                    return false;
                }
            }
            return true;
        }

        /** Token-prefix match when the {@link CommandMap} cannot be resolved. */
        boolean matchesTokensFallback(List<String> lowerInputTokens, String unnamespacedCommand) {
            if (!matchesSubTokens(lowerInputTokens)) {
                return false;
            }
            // For a namespaced rule the whole typed label must match, so rule "allium:msg" matches
            // only "/allium:msg". A plain rule compares the label after its colon, so rule "msg"
            // matches "/msg", "/allium:msg" and "/minecraft:msg" alike.
            String firstInput = namespaced ? lowerInputTokens.get(0) : unnamespacedCommand;
            return firstInput.equals(tokens.get(0));
        }
    }

    /** Fast-path knobs read from {@code moderation.*} without holding locks during event callbacks. */
    private record ModerationSettings(
            long preloadWaitMillis,
            int loadRetries,
            long retryFirstDelayMillis,
            long retryMaxDelayMillis,
            boolean allowVanishPublicChat,
            boolean muteFailClosed,
            List<MutedCommandRule> mutedCommands
    ) {
        /**
         * Clamps each number into a range and uses the default when the section or key is absent:
         * preload wait 0 to 10000 ms (default 2000), retries 0 to 10 (4), first delay 50 to 60000
         * ms (1000), max delay from the first delay up to 300000 ms (15000). A max-delay-millis of
         * 500 with first-delay-millis 1000 becomes 1000.
         */
        static ModerationSettings fromConfig(@Nullable ConfigurationSection section) {
            long preload = section == null ? 2_000L : Math.max(0L, Math.min(10_000L, section.getLong("preload-wait-millis", 2_000L)));
            ConfigurationSection retrySection = section == null ? null : section.getConfigurationSection("load-retry");
            int retries = retrySection == null ? 4 : Math.max(0, Math.min(10, retrySection.getInt("retries", 4)));
            long firstDelay = retrySection == null ? 1_000L : Math.max(50L, Math.min(60_000L, retrySection.getLong("first-delay-millis", 1_000L)));
            long maxDelay = retrySection == null ? 15_000L : Math.max(firstDelay, Math.min(5L * 60_000L, retrySection.getLong("max-delay-millis", 15_000L)));
            ConfigurationSection vanishSection = section == null ? null : section.getConfigurationSection("vanish");
            // Public chat by vanished players stays off unless the vanish section exists and sets
            // allow-public-chat to true.
            boolean allowPublicChat = vanishSection != null && vanishSection.getBoolean("allow-public-chat", false);
            ConfigurationSection muteSection = section == null ? null : section.getConfigurationSection("mute");
            // Fail-closed defaults to true both when the mute section is missing and when the key
            // is missing from it.
            boolean muteFailClosed = muteSection == null || muteSection.getBoolean("fail-closed", true);
            // A muted-commands list in config replaces the defaults entirely rather than adding to
            // them; a missing or non-list value falls back to DEFAULT_MUTED_COMMANDS.
            List<String> rawCommands = muteSection != null && muteSection.isList("muted-commands")
                    ? muteSection.getStringList("muted-commands")
                    : DEFAULT_MUTED_COMMANDS;
            List<MutedCommandRule> rules = new ArrayList<>();
            for (String raw : rawCommands) {
                MutedCommandRule rule = MutedCommandRule.parse(raw);
                if (rule != null) {
                    rules.add(rule);
                }
            }
            // Unparseable entries were skipped above; the immutable copy lets event threads read
            // the rules while a reload swaps in a whole new settings object.
            return new ModerationSettings(preload, retries, firstDelay, maxDelay, allowPublicChat,
                    muteFailClosed, List.copyOf(rules));
        }
    }

    /** Paper-only {@code message(Component)} setter; looked up reflectively so Spigot still runs. */
    @Nullable
    private static final Method ADVANCEMENT_MESSAGE_METHOD = resolveAdvancementMessageMethod();

    /**
     * Returns null when the Adventure Component class or the message(Component) method is absent;
     * a null result turns onPlayerAdvancementDone into a no-op and adds advancement suppression to
     * the platform warning.
     */
    @Nullable
    private static Method resolveAdvancementMessageMethod() {
        try {
            Class<?> componentClass = Class.forName("net.kyori.adventure.text.Component");
            return PlayerAdvancementDoneEvent.class.getMethod("message", componentClass);
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
            return null;
        }
    }

    private final PluginStart plugin;
    private final ModerationRepository repository;
    /**
     * Every repository call made by this class runs here, including vanish, mute and expiry writes
     * and the per-connection loads, so none of them run on the calling event thread.
     */
    private final Executor storageExecutor;
    /**
     * Millisecond clock for mute start, expiry and remaining-time checks; the abandoned-login
     * sweep measures with System.nanoTime instead.
     */
    private final LongSupplier clock;
    // null in production (plugin scheduler owns retries); injectable so tests can drive retries synchronously.
    private final BiConsumer<Runnable, Long> asyncRetryScheduler;

    // Best-effort observer for staff notices; invoked on the storage executor after a successful write.
    private volatile Consumer<StaffPosts.Notice> notices = n -> { };

    /**
     * Null installs a no-op. The consumer runs on the storage executor only after both the
     * repository write and its audit row succeed, for mute and unmute; expiries send no notice.
     */
    public void setNotices(Consumer<StaffPosts.Notice> notices) {
        this.notices = notices == null ? n -> { } : notices;
    }

    // (actor, target) -> whether the actor may moderate the target; allow-all by default.
    private BiPredicate<CommandSender, UUID> actionPolicy =
            (actor, target) -> true;

    /** Installs the staff-action guardrail policy; {@code null} is rejected. */
    public void setActionPolicy(BiPredicate<CommandSender, UUID> policy) {
        this.actionPolicy = Objects.requireNonNull(policy, "policy");
    }

    /**
     * Vanish state keyed by UUID, loaded from the repository in enable and per connection at
     * pre-login; quit does not remove entries, so the flag carries over to the next session.
     */
    private final Set<UUID> vanishedPlayers = ConcurrentHashMap.newKeySet();
    // Lowercase names of online vanished players for the async suggestion filter (see hiddenLowerNamesFor).
    // Kept in step with vanishedPlayers on join, quit and vanish changes; never persisted.
    private final Map<UUID, String> vanishedLowerNames = new ConcurrentHashMap<>();
    private final Map<UUID, MuteRecord> activeMutes = new ConcurrentHashMap<>();
    // Tracks load outcome for fail-closed retry semantics.
    private final Map<UUID, MuteLoadState> muteLoadStates = new ConcurrentHashMap<>();
    // Monotonic per-connection generation so a stale async preload callback can never apply after disconnect/rejoin.
    private final Map<UUID, Long> connectionGenerations = new ConcurrentHashMap<>();
    // Set at PreLogin success, cleared at JOIN or QUIT; logins that never join are swept after 60s.
    private final Map<UUID, Long> abandonedLoginTimes = new ConcurrentHashMap<>();
    /**
     * UUIDs whose mute staff changed since their current pre-login; loadForConnection leaves
     * activeMutes alone for them so an older repository snapshot cannot undo that mute or unmute.
     * Cleared on pre-login, quit and the abandoned-login sweep.
     */
    private final Set<UUID> localMuteMutations = ConcurrentHashMap.newKeySet();
    /**
     * Each pre-login and each already-online player in enable takes the next value, so no two
     * connections get the same generation.
     */
    private final AtomicLong generationCounter = new AtomicLong();
    // Prevents duplicate expiry deletes when the sweeper and a mute lookup observe the same lapsed record.
    private final Set<UUID> expiryQueued = ConcurrentHashMap.newKeySet();

    /**
     * Replaced as a whole on reload; onAsyncPreLogin reads the reference once so a load and its
     * retries keep one consistent snapshot.
     */
    private volatile ModerationSettings settings;
    // True only when com.destroystokyo.paper.event.server.AsyncTabCompleteEvent is present (reflective probe
    // in registerOptionalPaperListeners); gates the Spigot/Bukkit vanish platform warning.
    private volatile boolean asyncTabListenerRegistered;
    // True only when com.destroystokyo.paper.event.player.PlayerPickupExperienceEvent is present (reflective
    // probe in registerOptionalPaperListeners); gates the Spigot/Bukkit vanish platform warning.
    private volatile boolean xpPickupListenerRegistered;
    /**
     * Extra reason to ignore a player for sleep; refreshSleepingIgnored combines it with vanish,
     * and disable applies it alone.
     */
    @Nullable
    private volatile Predicate<Player> additionalSleepIgnoreCheck;
    // Optional observer for vanish transitions: fires after the in-memory state flip with
    // (target, nowVanished).
    @Nullable
    private volatile BiConsumer<Player, Boolean> vanishTransitionListener;
    /**
     * Handle of the repeating expiry and login sweep task; cancelled and cleared in disable, and
     * left null when the plugin has no scheduler.
     */
    private TaskHandle tickHandle;
    /**
     * Set by disable and cleared by enable; the tick task, connection loads, retry scheduling and
     * runOnServer all check it so work queued before disable does nothing afterwards.
     */
    private volatile boolean closed;

    /**
     * Passes a null retry scheduler, so failed loads are retried through the plugin scheduler's
     * runAsyncLater.
     */
    public ModerationService(PluginStart plugin, ModerationRepository repository, Executor storageExecutor, LongSupplier clock) {
        this(plugin, repository, storageExecutor, clock, null);
    }

    /**
     * Reads the moderation settings once here so handlers have a snapshot before enable; enable
     * and reloadSettings refresh it.
     */
    ModerationService(
            PluginStart plugin,
            ModerationRepository repository,
            Executor storageExecutor,
            LongSupplier clock,
            @Nullable BiConsumer<Runnable, Long> asyncRetryScheduler
    ) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.repository = Objects.requireNonNull(repository, "repository");
        this.storageExecutor = Objects.requireNonNull(storageExecutor, "storageExecutor");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.asyncRetryScheduler = asyncRetryScheduler;
        this.settings = ModerationSettings.fromConfig(
                plugin.getConfig() == null ? null : plugin.getConfig().getConfigurationSection("moderation"));
    }

    /**
     * Clears every per-session map and reloads vanish flags and all active mutes from the
     * repository; a SQLException from either load propagates before any listener is registered or
     * any player is touched. isVanished and syncPairVisibility are then handed to
     * PlayerNameVisibility and taken back in disable.
     */
    public void enable() throws SQLException {
        this.closed = false;
        reloadConfigSnapshot();
        this.vanishedPlayers.clear();
        this.vanishedLowerNames.clear();
        // Names for the suggestion cache are filled only for players online now, in the loop
        // below; offline vanished players get theirs at join or load time.
        this.vanishedPlayers.addAll(repository.loadVanishedPlayers());
        this.activeMutes.clear();
        this.muteLoadStates.clear();
        this.connectionGenerations.clear();
        this.abandonedLoginTimes.clear();
        this.localMuteMutations.clear();
        // Every stored active mute is loaded, online or not, so lookups and the mute listing also
        // cover offline players.
        for (MuteRecord record : repository.loadActiveMutes()) {
            activeMutes.put(record.playerUuid(), record);
        }
        PlayerNameVisibility.setVanishHooks(this::isVanished, this::syncPairVisibility);
        PluginManager pm = plugin.getServer().getPluginManager();
        pm.registerEvents(this, plugin);
        registerOptionalPaperListeners(pm);
        logSpigotVanishPlatformWarningIfApplicable();
        // Re-hide already-online players when the module reloads in-process.
        for (Player online : plugin.getServer().getOnlinePlayers()) {
            if (online == null) {
                continue;
            }
            // Players already online never went through pre-login for this enable, so each gets a
            // fresh generation and READY here; without READY, fail-closed settings would block
            // their chat.
            connectionGenerations.put(online.getUniqueId(), generationCounter.incrementAndGet());
            muteLoadStates.put(online.getUniqueId(), MuteLoadState.READY);
            // Seed the suggestion-filter cache for players who were already vanished.
            if (vanishedPlayers.contains(online.getUniqueId()) && online.getName() != null) {
                vanishedLowerNames.put(online.getUniqueId(), online.getName().toLowerCase(Locale.ROOT));
            }
            applyPlayerVanishState(online);
        }
        syncAllOnlineVisibility();
        // Both repeating tasks exist only with a scheduler; without one, mutes expire only when
        // activeMute or activeMutes meets them or tickExpiredMutes is called from outside, and
        // abandoned logins are not swept.
        if (plugin.getScheduler() != null) {
            // One-shot self-test of the default muted-command identities.
            plugin.getScheduler().repeatOnServer(() -> {
                CommandMap map = CommandMapBridge.resolveCommandMapDirect(plugin.getServer());
                if (map == null) {
                    plugin.logger().warning("MUTED-COMMAND SELF-TEST: CommandMap unavailable!");
                } else {
                    CommandMapBridge.checkMutedCommandIdentities(
                            map, DEFAULT_MUTED_COMMANDS, message -> plugin.logger().warning(message));
                }
                // Returning false, as the tick task does once closed, ends the repeat, so the
                // self-test runs a single time.
                return false;
            }, 500L, 500L);
            // Keeps repeating until disable sets closed: each run drops lapsed mutes and sweeps
            // logins that never joined.
            tickHandle = plugin.getScheduler().repeatOnServer(() -> {
                if (closed) {
                    return false;
                }
                tickExpiredMutes();
                sweepAbandonedLogins();
                return true;
            }, 500L, 500L);
        }
    }

    /**
     * Warns when any of the three Paper hooks is unavailable: the async tab-complete listener, the
     * advancement message setter or the XP pickup listener. It reads flags set by
     * registerOptionalPaperListeners, so enable calls it after that method.
     */
    private void logSpigotVanishPlatformWarningIfApplicable() {
        // With the vanish command disabled, the Paper recommendation would only be noise.
        if (isVanishCommandDisabled()) {
            return;
        }
        boolean missingAdvancementSuppress = ADVANCEMENT_MESSAGE_METHOD == null;
        if (asyncTabListenerRegistered && !missingAdvancementSuppress && xpPickupListenerRegistered) {
            return;
        }
        // Falls back to the label Spigot/Bukkit when the server or its name is unavailable.
        String serverName = plugin.getServer() != null && plugin.getServer().getName() != null
                ? plugin.getServer().getName() : "Spigot/Bukkit";
        // Paper-only features missing on Spigot/Bukkit:
        //   1. filtering minecraft:* Brigadier suggestions (AsyncTabCompleteEvent)
        //   2. suppressing advancement announcements (PlayerAdvancementDoneEvent#message)
        //   3. cancelling XP orb pickup (PlayerPickupExperienceEvent)
        plugin.logger().warning("Vanish is enabled on " + serverName
                + ", which lacks Paper APIs to suppress known vanish leaks:"
                + " vanilla tab completion (minecraft:* Brigadier suggestions),"
                + " advancement announcements,"
                + " and physical XP orb pickup on collision."
                + " Paper is recommended for full vanish suppression.");
    }

    /**
     * Scans disabled-commands for any label of the vanish command, ignoring case, surrounding
     * spaces and one leading slash: " /V" normalizes to "v" and counts, while "vanish toggle" does
     * not. A missing config means not disabled.
     */
    private boolean isVanishCommandDisabled() {
        if (plugin.getConfig() == null) {
            return false;
        }
        for (String disabled : plugin.getConfig().getStringList("disabled-commands")) {
            if (disabled == null) {
                continue;
            }
            String norm = disabled.trim().toLowerCase(Locale.ROOT);
            if (norm.startsWith("/")) {
                norm = norm.substring(1);
            }
            if (norm.equals("vanish") || norm.equals("v") || norm.equals("allium:vanish") || norm.equals("allium:v")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets closed first so queued callbacks and the tick task stop, then unhooks listeners and
     * visibility hooks and clears the per-connection maps. vanishedPlayers and activeMutes stay in
     * memory; the next enable replaces them from the repository.
     */
    public void disable() {
        this.closed = true;
        if (tickHandle != null) {
            tickHandle.cancel();
            tickHandle = null;
        }
        // Removes the annotated handlers and the Paper listeners added with registerEvent, since
        // all were registered with this object as the listener.
        HandlerList.unregisterAll(this);
        PlayerNameVisibility.setVanishHooks(null, null);
        vanishedLowerNames.clear();
        muteLoadStates.clear();
        connectionGenerations.clear();
        abandonedLoginTimes.clear();
        localMuteMutations.clear();
        // Restore default sleep semantics so unloading the module does not leave permanently-ignored players on the server.
        Predicate<Player> extraSleep = this.additionalSleepIgnoreCheck;
        // For every online player: drops the vanish metadata, recomputes sleep from the extra
        // predicate alone, and shows the player to every other online player for this plugin,
        // whoever had been hidden.
        for (Player online : plugin.getServer().getOnlinePlayers()) {
            online.removeMetadata(METADATA_VANISHED, plugin);
            online.setSleepingIgnored(extraSleep != null && extraSleep.test(online));
            for (Player viewer : plugin.getServer().getOnlinePlayers()) {
                if (!viewer.equals(online)) {
                    viewer.showPlayer(plugin, online);
                }
            }
        }
    }

    /**
     * Supplies a second source of sleep-blocking suppression.
     * Vanish always ignores sleep; the predicate extends that to other states.
     * Passing {@code null} clears the extra check back to vanish-only.
     */
    public void setAdditionalSleepIgnoreCheck(@Nullable Predicate<Player> check) {
        this.additionalSleepIgnoreCheck = check;
    }

    /**
     * Observes vanish state transitions after they take effect. The listener receives
     * {@code (target, nowVanished)} and fires only on an actual state change, never on a no-op
     * (vanishing an already-vanished player). Pass {@code null} to clear the observer.
     */
    public void setVanishTransitionListener(@Nullable BiConsumer<Player, Boolean> listener) {
        this.vanishTransitionListener = listener;
    }

    /**
     * Reapplies the sleep-blocking ignore flag from the current ignore sources. Called when vanish
     * changes or another ignore source flips its state.
     */
    public void refreshSleepingIgnored(Player player) {
        // A player is ignored for sleep when isVanished is true or the extra predicate accepts
        // them; a visible player whose predicate returns true stays ignored, and with no predicate
        // and no vanish the flag goes back to false.
        if (player == null) {
            return;
        }
        Predicate<Player> extra = this.additionalSleepIgnoreCheck;
        boolean ignored = isVanished(player) || (extra != null && extra.test(player));
        player.setSleepingIgnored(ignored);
    }

    /** Reapplies vanish settings after config reloads without reopening persistence handles. */
    public void reloadSettings() {
        // The new snapshot takes effect at once for chat and command checks; visibility is
        // recomputed later on the server thread, and not at all once closed. Loads already running
        // keep the snapshot they started with.
        reloadConfigSnapshot();
        runOnServer(this::syncAllOnlineVisibility);
    }

    private void reloadConfigSnapshot() {
        ConfigurationSection section = plugin.getConfig() == null
                ? null
                : plugin.getConfig().getConfigurationSection("moderation");
        this.settings = ModerationSettings.fromConfig(section);
    }

    /**
     * Registers Paper's async tab-complete and XP pickup listeners when those events exist, and latches
     * which ones were registered for the Spigot vanish warning.
     */
    private void registerOptionalPaperListeners(PluginManager pm) {
        // Both flags start false so an enable on a server without these events cannot keep true
        // values from an earlier run.
        asyncTabListenerRegistered = false;
        xpPickupListenerRegistered = false;
        try {
            Class<? extends Event> asyncTabClass = Class.forName(
                    "com.destroystokyo.paper.event.server.AsyncTabCompleteEvent").asSubclass(Event.class);
            Method getSender = asyncTabClass.getMethod("getSender");
            Method getCompletions = asyncTabClass.getMethod("getCompletions");
            Method setCompletions = asyncTabClass.getMethod("setCompletions", List.class);
            // Rich Completion entries are filtered as well as the plain string list.
            Method completionsMethod = asyncTabClass.getMethod("completions");
            Class<?> completionClass = Class.forName(
                    "com.destroystokyo.paper.event.server.AsyncTabCompleteEvent$Completion");
            Method suggestionMethod = completionClass.getMethod("suggestion");
            // HIGHEST priority lets other listeners add suggestions before hidden names are
            // stripped; the final true argument makes Bukkit skip events that are already
            // cancelled.
            pm.registerEvent(asyncTabClass, this, EventPriority.HIGHEST, (listener, event) -> {
                if (!asyncTabClass.isInstance(event)) {
                    return;
                }
                filterPaperAsyncTabComplete(event, getSender, getCompletions, setCompletions,
                        completionsMethod, suggestionMethod);
            }, plugin, true);
            // Set only after every reflective lookup and the registration succeeded; a missing
            // class or method skips the whole listener and leaves the flag false.
            asyncTabListenerRegistered = true;
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
            // Not Paper: only the TabCompleteEvent filter applies.
        }
        try {
            Class<? extends Event> xpPickupClass = Class.forName(
                    "com.destroystokyo.paper.event.player.PlayerPickupExperienceEvent").asSubclass(Event.class);
            Method getPlayer = xpPickupClass.getMethod("getPlayer");
            // LOWEST priority cancels XP pickup by a vanished player before other listeners handle
            // it; the executor checks the event type before reflecting on it.
            pm.registerEvent(xpPickupClass, this, EventPriority.LOWEST, (listener, event) -> {
                if (!xpPickupClass.isInstance(event)) {
                    return;
                }
                try {
                    Object playerObj = getPlayer.invoke(event);
                    if (!(playerObj instanceof Player player)) {
                        return;
                    }
                    if (!isVanished(player)) {
                        return;
                    }
                    if (event instanceof Cancellable c) {
                        c.setCancelled(true);
                    }
                } catch (ReflectiveOperationException ignored) {
                    // ignore
                }
            }, plugin, true);
            xpPickupListenerRegistered = true;
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
            // Not Paper: XP orb pickup by vanished players cannot be cancelled.
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void filterPaperAsyncTabComplete(Event event, Method getSender,
                                              Method getCompletions,
                                              Method setCompletions,
                                              Method completionsMethod,
                                              Method suggestionMethod) {
        // Strips hidden vanished names from both forms of Paper's async completions: the plain
        // string list is rebuilt and set only when something was removed, and the rich completion
        // list is edited in place through its iterator. Off the primary thread,
        // hiddenLowerNamesFor returns only cached names.
        try {
            Object senderObj = getSender.invoke(event);
            if (!(senderObj instanceof Player viewer)) {
                return;
            }
            if (viewer.hasPermission(PERMISSION_VANISH_SEE)) {
                return;
            }
            // An empty hidden set can match nothing, so the completions are left untouched.
            Set<String> hiddenLower = hiddenLowerNamesFor(viewer);
            if (hiddenLower.isEmpty()) {
                return;
            }
            List<String> stringCompletions = (List<String>) getCompletions.invoke(event);
            if (stringCompletions != null && !stringCompletions.isEmpty()) {
                List<String> filtered = new ArrayList<>(stringCompletions.size());
                boolean changed = false;
                for (String candidate : stringCompletions) {
                    if (shouldFilterSuggestion(candidate, hiddenLower)) {
                        changed = true;
                        continue;
                    }
                    filtered.add(candidate);
                }
                if (changed) {
                    setCompletions.invoke(event, filtered);
                }
            }
            // Also strip rich completions, comparing each suggestion case-insensitively against the hidden set
            // and removing matches in place.
            List<Object> richCompletions = (List<Object>) completionsMethod.invoke(event);
            if (richCompletions != null && !richCompletions.isEmpty()) {
                Iterator<Object> it = richCompletions.iterator();
                while (it.hasNext()) {
                    Object entry = it.next();
                    // Null entries and null suggestions make shouldFilterSuggestion return false,
                    // so they are kept.
                    String suggestion = entry == null ? null : (String) suggestionMethod.invoke(entry);
                    if (shouldFilterSuggestion(suggestion, hiddenLower)) {
                        it.remove();
                    }
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Best effort; completions may be immutable or shaped differently on this build.
        }
    }

    public ModerationRepository repository() {
        return repository;
    }

    /**
     * Checks the in-memory set first and otherwise defers to VanishSource.METADATA; the UUID
     * overload reads only the set, so the two overloads can give different answers for the same
     * player.
     */
    @Override
    public boolean isVanished(Player player) {
        if (player == null) {
            return false;
        }
        if (vanishedPlayers.contains(player.getUniqueId())) {
            return true;
        }
        return VanishSource.METADATA.isVanished(player);
    }

    public boolean isVanished(UUID playerUuid) {
        return playerUuid != null && vanishedPlayers.contains(playerUuid);
    }

    /**
     * A player is never hidden from themselves. The pair sync only changes something when the
     * target is in the vanish set; the answer is then true when Bukkit hides the target or the
     * target is vanished at all, so a viewer with the see permission still gets true for a
     * vanished target.
     */
    @Override
    public boolean hiddenFrom(Player viewer, Player target) {
        if (viewer == null || target == null) {
            return false;
        }
        if (viewer.equals(target)) {
            return false;
        }
        // Bring the pair's Bukkit visibility in line with vanish state before answering.
        syncPairVisibility(viewer, target);
        return !viewer.canSee(target) || isVanished(target);
    }

    /**
     * Toggles vanish state and immediately re-syncs player visibility matrices.
     */
    public void setVanished(CommandSender actor, Player target, @Nullable Boolean desiredState) {
        // The flip, metadata, sleep flag, visibility and messages happen at once on the calling
        // thread; the write and audit row run on the storage executor, and on SQLException the
        // previous state is restored and visibility resynced on the server thread.
        Objects.requireNonNull(actor, "actor");
        Objects.requireNonNull(target, "target");
        UUID targetId = target.getUniqueId();
        boolean previous = vanishedPlayers.contains(targetId);
        // A null desiredState toggles: previous=false gives next=true. desiredState=true on an
        // already vanished player also gives next=true; the transition listener stays silent, but
        // messages are sent and the state is written again.
        boolean next = desiredState != null ? desiredState : !previous;
        String actorName = actorName(actor);
        if (next) {
            vanishedPlayers.add(targetId);
            if (target.getName() != null) {
                vanishedLowerNames.put(targetId, target.getName().toLowerCase(Locale.ROOT));
            }
        } else {
            vanishedPlayers.remove(targetId);
            vanishedLowerNames.remove(targetId);
        }
        applyPlayerVanishState(target);
        syncAllOnlineVisibility();
        BiConsumer<Player, Boolean> transition = vanishTransitionListener;
        if (transition != null && previous != next) {
            transition.accept(target, next);
        }

        // On vanish, drop pending teleport requests that would reveal the player.
        if (next && plugin.getModuleManager() != null
                && plugin.getModuleManager().getModule("teleport") instanceof TeleportModule teleportModule
                && teleportModule.isEnabled()
                && teleportModule.teleports() != null) {
            teleportModule.teleports().cancelInvisibleRequests(target);
        }

        // When staff act on someone else both sides are told: the actor gets a message naming the
        // target, and the target gets the same on or off text as a self-toggle.
        if (target.equals(actor)) {
            plugin.getMessageManager().send(actor, next ? Messages.VANISH_ON : Messages.VANISH_OFF);
        } else {
            plugin.getMessageManager().send(actor, next ? Messages.VANISH_OTHER_ON : Messages.VANISH_OTHER_OFF,
                    "{player}", target.getName());
            plugin.getMessageManager().send(target, next ? Messages.VANISH_ON : Messages.VANISH_OFF);
        }
        String action = next ? "VANISH_ON" : "VANISH_OFF";
        String detail = "vanished=" + next;
        logAudit(action, actorName, targetId, target.getName(), detail);
        storageExecutor.execute(() -> {
            try {
                repository.setVanished(targetId, next, actorName);
                repository.recordAudit(action, actorName, targetId, target.getName(), detail);
            } catch (SQLException ex) {
                plugin.logger().warning("Failed to persist vanish state for " + target.getName() + ": " + ex.getMessage());
                // Restores the state from before the call in both maps, reapplies metadata only if
                // the target is still online, and recomputes visibility for everyone either way.
                runOnServer(() -> {
                    if (previous) {
                        vanishedPlayers.add(targetId);
                        if (target.getName() != null) {
                            vanishedLowerNames.put(targetId, target.getName().toLowerCase(Locale.ROOT));
                        }
                    } else {
                        vanishedPlayers.remove(targetId);
                        vanishedLowerNames.remove(targetId);
                    }
                    if (target.isOnline()) {
                        applyPlayerVanishState(target);
                    }
                    syncAllOnlineVisibility();
                    plugin.getMessageManager().send(actor, Messages.MODERATION_STORAGE_FAILED);
                });
            }
        });
    }

    /**
     * Reads only vanishedPlayers, so callers update the set first; it sets or removes metadata,
     * drops current mob aggro when vanished and recomputes the sleep flag. Other players' views
     * are not changed here, which is why callers follow it with syncAllOnlineVisibility.
     */
    private void applyPlayerVanishState(Player player) {
        if (player == null) {
            return;
        }
        boolean vanished = vanishedPlayers.contains(player.getUniqueId());
        if (vanished) {
            player.setMetadata(METADATA_VANISHED, new FixedMetadataValue(plugin, true));
            clearMobTargetsOn(player);
        } else {
            player.removeMetadata(METADATA_VANISHED, plugin);
        }
        // Vanished players must not block night skip.
        refreshSleepingIgnored(player);
    }

    /**
     * Releases mobs within 64 blocks that are targeting this player, so mobs with aggro on a player
     * who just vanished stop pursuing them and giving away their presence.
     */
    private void clearMobTargetsOn(Player vanishedPlayer) {
        try {
            List<Entity> nearby =
                    vanishedPlayer.getNearbyEntities(64.0, 64.0, 64.0);
            if (nearby == null) {
                return;
            }
            // Only mobs whose current target has this player's UUID are released; other targets of
            // nearby mobs are left alone.
            for (Entity entity : nearby) {
                if (entity instanceof Mob mob
                        && mob.getTarget() != null
                        && vanishedPlayer.getUniqueId().equals(mob.getTarget().getUniqueId())) {
                    mob.setTarget(null);
                }
            }
        } catch (RuntimeException ignored) {
            // Best effort; the entity lookup may fail on partially loaded state.
        }
    }

    /**
     * Recomputes vanished metadata and visible-player matrices for all online players.
     */
    public void syncAllOnlineVisibility() {
        // For each ordered pair of distinct online players, hides the target only if it is
        // vanished and the viewer lacks the see permission, and shows it otherwise, so unvanishing
        // re-shows the player to everyone. Work grows with the square of the player count: 100
        // players means 9900 pair updates.
        Collection<? extends Player> onlinePlayers = plugin.getServer().getOnlinePlayers();
        if (onlinePlayers == null) {
            return;
        }
        for (Player target : onlinePlayers) {
            if (target == null) {
                continue;
            }
            boolean targetVanished = vanishedPlayers.contains(target.getUniqueId());
            // Metadata and sleep are refreshed only for vanished targets here; the name cache is
            // updated for every online target, added for vanished ones and removed for the rest.
            if (targetVanished) {
                target.setMetadata(METADATA_VANISHED, new FixedMetadataValue(plugin, true));
                refreshSleepingIgnored(target);
                if (target.getName() != null) {
                    vanishedLowerNames.put(target.getUniqueId(), target.getName().toLowerCase(Locale.ROOT));
                }
            } else {
                vanishedLowerNames.remove(target.getUniqueId());
            }
            for (Player viewer : onlinePlayers) {
                if (viewer == null || viewer.equals(target)) {
                    continue;
                }
                if (targetVanished && !viewer.hasPermission(PERMISSION_VANISH_SEE)) {
                    viewer.hidePlayer(plugin, target);
                } else {
                    viewer.showPlayer(plugin, target);
                }
            }
        }
    }

    /**
     * Acts only when the target is vanished; for a non-vanished target any existing hide is left
     * in place and is undone by syncAllOnlineVisibility.
     */
    private void syncPairVisibility(Player viewer, Player target) {
        if (viewer == null || target == null || viewer.equals(target)) {
            return;
        }
        if (vanishedPlayers.contains(target.getUniqueId())) {
            if (viewer.hasPermission(PERMISSION_VANISH_SEE)) {
                viewer.showPlayer(plugin, target);
            } else {
                viewer.hidePlayer(plugin, target);
            }
        }
    }

    @Override
    public long nowMillis() {
        return clock.getAsLong();
    }

    /**
     * With fail-closed on, only an explicit READY counts; LOADING, FAILED and a missing entry, for
     * a player never loaded or already swept, all block speech. With fail-closed off every UUID,
     * even null, is reported ready.
     */
    @Override
    public boolean isMuteStateReady(UUID playerUuid) {
        if (!settings.muteFailClosed()) {
            // With fail-closed off, speech stays open while the load is pending or retrying.
            return true;
        }
        return playerUuid != null && muteLoadStates.get(playerUuid) == MuteLoadState.READY;
    }

    public Optional<MuteLoadState> muteLoadState(UUID playerUuid) {
        return playerUuid == null ? Optional.empty() : Optional.ofNullable(muteLoadStates.get(playerUuid));
    }

    /** True while the player has an unexpired mute. */
    @Override
    public boolean isMuted(UUID playerUuid) {
        return activeMute(playerUuid).isPresent();
    }

    /**
     * Expires lazily: a record past its end is removed and queued for purge by expireMute during
     * this call and reported as absent, so the first lookup after expiry also writes the
     * MUTE_EXPIRED audit.
     */
    @Override
    public Optional<MuteRecord> activeMute(UUID playerUuid) {
        if (playerUuid == null) {
            return Optional.empty();
        }
        MuteRecord record = activeMutes.get(playerUuid);
        if (record == null) {
            return Optional.empty();
        }
        long now = clock.getAsLong();
        if (record.isExpired(now)) {
            expireMute(record, now);
            return Optional.empty();
        }
        return Optional.of(record);
    }

    /** Active mutes visible to {@code viewer} — online targets the viewer cannot see are left out. Sorted by older start first, then name. */
    public List<MuteRecord> activeMutes(CommandSender viewer) {
        // Expired entries met while listing are expired on the spot. Offline targets are always
        // listed and online ones only when canSeeTarget allows; ties on createdAt are broken by
        // lowercase name, and the result is an immutable copy.
        long now = clock.getAsLong();
        List<MuteRecord> out = new ArrayList<>();
        for (MuteRecord record : activeMutes.values()) {
            if (record.isExpired(now)) {
                expireMute(record, now);
                continue;
            }
            Player online = plugin.getServer().getPlayer(record.playerUuid());
            if (online != null && !PlayerNameVisibility.canSeeTarget(viewer, online)) {
                continue;
            }
            out.add(record);
        }
        out.sort(Comparator.comparingLong(MuteRecord::createdAt).thenComparing(r -> r.playerName().toLowerCase(Locale.ROOT)));
        return List.copyOf(out);
    }

    /**
     * Applies an instant in-memory mute, messages staff and target immediately, then persists asynchronously.
     * Re-muting replaces any prior global mute and refreshes the reason/duration.
     */
    public void mute(CommandSender actor, UUID targetUuid, String targetName, @Nullable Long durationMillis, @Nullable String rawReason) {
        // Returns silently when the action policy rejects the pair, and with MUTE_SELF when a
        // player targets themselves. A null duration makes a permanent mute; otherwise expiresAt
        // is now plus the duration, so now=1000 with 60000 gives 61000.
        Objects.requireNonNull(actor, "actor");
        Objects.requireNonNull(targetUuid, "targetUuid");
        if (!actionPolicy.test(actor, targetUuid)) {
            return;
        }
        if (actor instanceof Player actorPlayer && actorPlayer.getUniqueId().equals(targetUuid)) {
            plugin.getMessageManager().send(actor, Messages.MUTE_SELF);
            return;
        }
        long now = clock.getAsLong();
        Long expiresAt = durationMillis == null ? null : now + durationMillis;
        String actorName = actorName(actor);
        String reason = MuteRecord.normalizeReason(rawReason);
        MuteRecord record = new MuteRecord(targetUuid, targetName, actorName, reason, now, expiresAt);
        // The replaced record is kept so a failed write can put it back; marking the UUID as
        // locally changed stops an in-flight connection load from overwriting this mute, and
        // clearing expiryQueued lets the new record's own expiry be processed later.
        MuteRecord previous = activeMutes.put(targetUuid, record);
        localMuteMutations.add(targetUuid);
        expiryQueued.remove(targetUuid);
        String remainingText = record.formattedRemaining(now);
        if (record.isPermanent()) {
            plugin.getMessageManager().send(actor, Messages.MUTE, "{player}", record.playerName(), "{reason}", record.reason());
        } else {
            plugin.getMessageManager().send(actor, Messages.MUTE_TEMP, "{player}", record.playerName(), "{duration}", remainingText, "{reason}", record.reason());
        }
        Player onlineTarget = plugin.getServer().getPlayer(targetUuid);
        if (onlineTarget != null && onlineTarget.isOnline()) {
            plugin.getMessageManager().send(onlineTarget, Messages.MUTE_TARGET_NOTICE, "{remaining}", remainingText, "{reason}", record.reason());
        }
        String detail = "duration=" + remainingText + " reason=" + record.reason();
        logAudit("MUTE", actorName, targetUuid, record.playerName(), detail);
        // The staff notice is sent only after both repository calls succeed; on SQLException the
        // audit log line already written stays, and only the in-memory map is restored.
        storageExecutor.execute(() -> {
            try {
                repository.saveMute(record);
                repository.recordAudit("MUTE", actorName, targetUuid, record.playerName(), detail);
                notices.accept(new StaffPosts.Notice(
                        "mute", actorName, record.playerName(), record.reason(), record.expiresAt(), null));
            } catch (SQLException ex) {
                plugin.logger().warning("Failed to persist mute for " + record.playerName() + ": " + ex.getMessage());
                runOnServer(() -> {
                    // The conditional remove keeps any newer mute set after this one; when a mute
                    // existed before, it is put back unconditionally.
                    if (previous == null) {
                        activeMutes.remove(targetUuid, record);
                    } else {
                        activeMutes.put(targetUuid, previous);
                    }
                    plugin.getMessageManager().send(actor, Messages.MODERATION_STORAGE_FAILED);
                });
            }
        });
    }

    /**
     * Goes through activeMute, so a mute that just lapsed is expired there and answered with
     * UNMUTE_NOT_MUTED. The removal only succeeds for the same record, and a failed delete
     * restores it with putIfAbsent so a mute issued in the meantime wins.
     */
    public void unmute(CommandSender actor, UUID targetUuid, String targetName, @Nullable String rawReason) {
        Objects.requireNonNull(actor, "actor");
        Objects.requireNonNull(targetUuid, "targetUuid");
        if (!actionPolicy.test(actor, targetUuid)) {
            return;
        }
        Optional<MuteRecord> currentOpt = activeMute(targetUuid);
        if (currentOpt.isEmpty()) {
            plugin.getMessageManager().send(actor, Messages.UNMUTE_NOT_MUTED, "{player}", targetName);
            return;
        }
        MuteRecord removed = currentOpt.get();
        activeMutes.remove(targetUuid, removed);
        localMuteMutations.add(targetUuid);
        expiryQueued.remove(targetUuid);
        String actorName = actorName(actor);
        // A missing or blank reason is logged as "Unmuted by staff.", but the staff notice then
        // gets null, so only reasons staff typed are posted.
        String reason = rawReason == null || rawReason.isBlank()
                ? "Unmuted by staff." : MuteRecord.normalizeReason(rawReason);
        plugin.getMessageManager().send(actor, Messages.UNMUTE, "{player}", removed.playerName());
        Player onlineTarget = plugin.getServer().getPlayer(targetUuid);
        if (onlineTarget != null && onlineTarget.isOnline()) {
            plugin.getMessageManager().send(onlineTarget, Messages.UNMUTE_TARGET_NOTICE);
        }
        String detail = "reason=" + reason;
        logAudit("UNMUTE", actorName, targetUuid, removed.playerName(), detail);
        storageExecutor.execute(() -> {
            try {
                repository.removeMute(targetUuid);
                repository.recordAudit("UNMUTE", actorName, targetUuid, removed.playerName(), detail);
                notices.accept(new StaffPosts.Notice(
                        "unmute", actorName, removed.playerName(),
                        rawReason == null || rawReason.isBlank() ? null : reason, null, null));
            } catch (SQLException ex) {
                plugin.logger().warning("Failed to persist unmute for " + removed.playerName() + ": " + ex.getMessage());
                runOnServer(() -> {
                    activeMutes.putIfAbsent(targetUuid, removed);
                    plugin.getMessageManager().send(actor, Messages.MODERATION_STORAGE_FAILED);
                });
            }
        });
    }

    /**
     * Resolves a moderation target using exact online names first, then (optionally) active mutes,
     * then offline-seen cache entries.
     */
    public Optional<NameCache.Entry> resolveModerationTarget(CommandSender sender, String rawName, boolean includeActiveMutes) {
        // Stops at the first source that knows the name; when that player is online but not
        // visible to the sender, it returns empty without trying later sources, so a hidden player
        // resolves like an unknown one. Online lookup uses getPlayerExact; active mutes compare
        // names ignoring case.
        if (rawName == null || rawName.isBlank()) {
            return Optional.empty();
        }
        String trimmed = rawName.trim();
        Player exactOnline = plugin.getServer().getPlayerExact(trimmed);
        if (exactOnline != null) {
            if (!PlayerNameVisibility.canSeeTarget(sender, exactOnline)) {
                return Optional.empty();
            }
            // The online entry is stamped with the current clock, while a mute entry below carries
            // the mute's start time.
            return Optional.of(new NameCache.Entry(
                    exactOnline.getUniqueId(),
                    exactOnline.getName(),
                    clock.getAsLong()));
        }
        if (includeActiveMutes) {
            long now = clock.getAsLong();
            // Expired records are skipped here without being expired, and the first matching name
            // in map iteration order wins.
            for (MuteRecord record : activeMutes.values()) {
                if (record.isExpired(now)) {
                    continue;
                }
                if (record.playerName().equalsIgnoreCase(trimmed)) {
                    Player online = plugin.getServer().getPlayer(record.playerUuid());
                    if (online != null && !PlayerNameVisibility.canSeeTarget(sender, online)) {
                        return Optional.empty();
                    }
                    return Optional.of(new NameCache.Entry(
                            record.playerUuid(),
                            record.playerName(),
                            record.createdAt()));
                }
            }
        }
        PlayerNameService names = plugin.getPlayerNames();
        if (names != null) {
            Optional<NameCache.Entry> cached = names.cache().byName(trimmed);
            if (cached.isPresent()) {
                Player online = plugin.getServer().getPlayer(cached.get().uuid());
                if (online != null && !PlayerNameVisibility.canSeeTarget(sender, online)) {
                    return Optional.empty();
                }
                return cached;
            }
        }
        return Optional.empty();
    }

    /** Sweeps the in-memory map and purges persisted rows for mutes that are already over. */
    public void tickExpiredMutes() {
        // Iterates a copy of the values so expireMute can remove entries while the loop runs.
        long now = clock.getAsLong();
        for (MuteRecord record : List.copyOf(activeMutes.values())) {
            if (record.isExpired(now)) {
                expireMute(record, now);
            }
        }
    }

    /**
     * Only the caller whose conditional remove succeeds goes on, so a replacement mute under the
     * same UUID is never removed. expiryQueued then allows one delete per UUID until the storage
     * task finishes; a failed delete is only logged and not retried.
     */
    private void expireMute(MuteRecord record, long now) {
        UUID playerUuid = record.playerUuid();
        if (!activeMutes.remove(playerUuid, record)) {
            return;
        }
        if (!expiryQueued.add(playerUuid)) {
            return;
        }
        // The detail records the clock value when expiry was noticed, not the scheduled end: a
        // mute ending at 61000 first seen by a tick at 61400 logs expired_at=61400.
        String detail = "expired_at=" + now + " original_reason=" + record.reason();
        logAudit("MUTE_EXPIRED", "System", playerUuid, record.playerName(), detail);
        storageExecutor.execute(() -> {
            try {
                repository.removeMute(playerUuid);
                repository.recordAudit("MUTE_EXPIRED", "System", playerUuid, record.playerName(), detail);
            } catch (SQLException ex) {
                plugin.logger().warning("Failed to purge expired mute for " + record.playerName() + ": " + ex.getMessage());
            } finally {
                expiryQueued.remove(playerUuid);
            }
        });
    }

    /**
     * MONITOR priority sees the final login result, so refused logins get no state. It runs on the
     * async login thread and blocks it for up to preloadWaitMillis while the load runs on the
     * storage executor; with 2000 ms and a 6000 ms load, login continues in LOADING and the state
     * applies when the load ends.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onAsyncPreLogin(AsyncPlayerPreLoginEvent event) {
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            return; // No load needed for logins that are already refused.
        }
        UUID playerUuid = event.getUniqueId();
        // A new generation replaces any earlier one for this UUID, so loads or retries still
        // running for the previous connection discard their results.
        long generation = generationCounter.incrementAndGet();
        connectionGenerations.put(playerUuid, generation);
        // Start time in System.nanoTime units for the 60-second abandoned-login sweep; join and
        // quit clear it.
        abandonedLoginTimes.put(playerUuid, System.nanoTime());
        // Starts a clean local-change record for this connection, so the load below sets
        // activeMutes unless staff mute or unmute the player while it runs.
        localMuteMutations.remove(playerUuid);
        muteLoadStates.put(playerUuid, MuteLoadState.LOADING);
        // Read once so the load, its retries and the wait below share one snapshot even if config
        // reloads meanwhile.
        ModerationSettings currentSettings = this.settings;
        CompletableFuture<Void> loadFuture = new CompletableFuture<>();
        storageExecutor.execute(() -> {
            try {
                loadForConnection(playerUuid, generation, 0, currentSettings);
            } finally {
                // Completing in finally ends the login wait after the first attempt however it
                // ended; retries are scheduled separately and never waited for.
                loadFuture.complete(null);
            }
        });
        long waitMillis = currentSettings.preloadWaitMillis();
        if (waitMillis <= 0L) {
            return;
        }
        try {
            loadFuture.get(waitMillis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException ignored) {
            // Initial load still pending; it applies to the player once it completes, without blocking login.
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException ignored) {
            // The login proceeds; the async task handles its own retries and logging.
        }
    }

    /**
     * Loads vanish and mute state for one connection generation, retrying with backoff on storage failure.
     * Results only apply if the generation still matches (QUIT or rejoin may supersede).
     */
    private void loadForConnection(UUID playerUuid, long generation, int attempt, ModerationSettings snapshot) {
        // Checks the generation before reading and again after, so a quit or newer login during
        // the repository calls discards this snapshot. The loaded vanish flag overwrites the set,
        // while the mute is applied only when no staff change happened for this connection; on
        // success the state becomes READY and visibility is reapplied on the server thread.
        if (closed || !Objects.equals(connectionGenerations.get(playerUuid), generation)) {
            return;
        }
        try {
            // The load-fail fault raises a SQLException and takes the retry path below; load-slow
            // only delays the load.
            if (FaultInjection.trip("moderation.load-fail")) {
                throw new SQLException("fault injection: moderation load failed");
            }
            if (FaultInjection.trip("moderation.load-slow")) {
                // Simulate a slow store for testing.
                try {
                    Thread.sleep(SLOW_LOAD_FAULT_MILLIS);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
            boolean vanished = repository.loadVanished(playerUuid);
            Optional<MuteRecord> mute = repository.loadActiveMute(playerUuid);
            if (closed || !Objects.equals(connectionGenerations.get(playerUuid), generation)) {
                return; // disconnect won the race: discard stale snapshot so rejoin cannot inherit it
            }
            if (vanished) {
                vanishedPlayers.add(playerUuid);
            } else {
                vanishedPlayers.remove(playerUuid);
            }
            // Preserve any staff mutation that already raced ahead of the async load.
            if (!localMuteMutations.contains(playerUuid)) {
                if (mute.isPresent()) {
                    activeMutes.put(playerUuid, mute.get());
                } else {
                    activeMutes.remove(playerUuid);
                }
            }
            // READY is set after the maps are updated, so a chat check that sees READY also finds
            // the loaded mute.
            muteLoadStates.put(playerUuid, MuteLoadState.READY);
            if (attempt > 0) {
                plugin.logger().info("Recovered moderation state for " + playerUuid + " after " + attempt + " retry(s).");
            }
            runOnServer(() -> {
                Player online = plugin.getServer().getPlayer(playerUuid);
                if (online != null && online.isOnline()) {
                    // The name cache is refreshed from the final set before visibility is
                    // reapplied, keeping the async suggestion filter in step with this load.
                    if (vanishedPlayers.contains(playerUuid) && online.getName() != null) {
                        vanishedLowerNames.put(playerUuid, online.getName().toLowerCase(Locale.ROOT));
                    } else {
                        vanishedLowerNames.remove(playerUuid);
                    }
                    applyPlayerVanishState(online);
                    syncAllOnlineVisibility();
                }
            });
        } catch (SQLException ex) {
            // A failure for an outdated connection is ignored, leaving the newer connection's
            // state untouched.
            if (!Objects.equals(connectionGenerations.get(playerUuid), generation)) {
                return;
            }
            muteLoadStates.put(playerUuid, MuteLoadState.FAILED);
            // Only the first failure is logged; later failed retries stay quiet until the limit is
            // reached.
            if (attempt == 0) {
                plugin.logger().warning("Failed to load moderation state for " + playerUuid
                        + (snapshot.muteFailClosed()
                            ? " (speech will fail closed until retry succeeds): "
                            : " (moderation.mute.fail-closed=false; speech stays open until retry succeeds): ")
                        + ex.getMessage());
            }
            // With defaults of 4 retries, 1000 ms first delay and 15000 ms cap, failed attempts 0
            // to 3 wait 1000, 2000, 4000 and 8000 ms before the next try, and a failure on attempt
            // 4 ends retrying with the state left FAILED.
            if (attempt < snapshot.loadRetries()) {
                long nextDelay = nextRetryDelay(attempt, snapshot);
                // The scheduled task only hands the load back to the storage executor, carrying
                // the same generation and settings snapshot.
                scheduleRetry(() -> storageExecutor.execute(() ->
                        loadForConnection(playerUuid, generation, attempt + 1, snapshot)), nextDelay);
            } else {
                plugin.logger().warning("Exhausted moderation load retries ("
                        + snapshot.loadRetries() + ") for " + playerUuid
                        + (snapshot.muteFailClosed()
                            ? "; speech stays fail-closed for this session."
                            : "; speech remains open under moderation.mute.fail-closed=false."));
            }
        }
    }

    /**
     * Doubles the first delay once per failed attempt, capping each step at the maximum: first
     * 1000 and max 15000 give 1000, 2000, 4000, 8000, then 15000 instead of 16000 for attempt 4.
     */
    private static long nextRetryDelay(int failedAttempt, ModerationSettings snapshot) {
        long delay = snapshot.retryFirstDelayMillis();
        for (int i = 0; i < failedAttempt; i++) {
            delay = Math.min(snapshot.retryMaxDelayMillis(), delay * 2L);
        }
        return delay;
    }

    /**
     * Does nothing once closed. The injected scheduler takes precedence; with neither it nor a
     * plugin scheduler the retry is dropped and the state stays FAILED.
     */
    private void scheduleRetry(Runnable task, long delayMillis) {
        if (closed) {
            return;
        }
        if (asyncRetryScheduler != null) {
            asyncRetryScheduler.accept(task, delayMillis);
        } else if (plugin.getScheduler() != null) {
            plugin.getScheduler().runAsyncLater(task, delayMillis);
        }
    }

    /**
     * Drops per-connection state for logins that never joined within 60 seconds, measured in
     * elapsed wall time.
     */
    private void sweepAbandonedLogins() {
        // An entry stamped 61 seconds ago is below the cutoff and swept; one from 59 seconds ago
        // waits for a later tick.
        long cutoff = System.nanoTime() - TimeUnit.SECONDS.toNanos(60L);
        abandonedLoginTimes.forEach((uuid, startedAt) -> {
            // Online players are skipped however old their entry is, and the conditional remove
            // only succeeds while the timestamp is unchanged, so a newer login's state survives.
            // vanishedPlayers and activeMutes are not touched.
            if (startedAt < cutoff && plugin.getServer().getPlayer(uuid) == null
                    && abandonedLoginTimes.remove(uuid, startedAt)) {
                connectionGenerations.remove(uuid);
                muteLoadStates.remove(uuid);
                localMuteMutations.remove(uuid);
            }
        });
    }

    /**
     * LOWEST priority clears the join message before other listeners run. The vanish flag in
     * memory at this moment is used; if the pre-login load is still running, loadForConnection
     * reapplies the loaded flag when it finishes.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player joining = event.getPlayer();
        UUID playerUuid = joining.getUniqueId();
        abandonedLoginTimes.remove(playerUuid);
        boolean vanished = vanishedPlayers.contains(playerUuid);
        if (vanished) {
            event.setJoinMessage(null);
            if (joining.getName() != null) {
                vanishedLowerNames.put(playerUuid, joining.getName().toLowerCase(Locale.ROOT));
            }
        } else {
            vanishedLowerNames.remove(playerUuid);
        }
        applyPlayerVanishState(joining);
        syncAllOnlineVisibility();
    }

    /**
     * Drops every per-connection entry but keeps the vanish flag and any mute for the next login;
     * removing the generation also makes any load or retry still running discard its result. The
     * quit message is hidden per isVanished(Player), which also consults VanishSource.METADATA.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player quitting = event.getPlayer();
        UUID playerUuid = quitting.getUniqueId();
        if (isVanished(quitting)) {
            event.setQuitMessage(null);
        }
        vanishedLowerNames.remove(playerUuid);
        connectionGenerations.remove(playerUuid);
        abandonedLoginTimes.remove(playerUuid);
        muteLoadStates.remove(playerUuid);
        localMuteMutations.remove(playerUuid);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerDeath(PlayerDeathEvent event) {
        // Only the broadcast message is cleared; the death itself and its drops proceed as normal.
        if (isVanished(event.getEntity())) {
            event.setDeathMessage(null);
        }
    }

    /** Suppresses the advancement broadcast for vanished players on Paper (Spigot: no-op). */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerAdvancementDone(PlayerAdvancementDoneEvent event) {
        // The cast to Object passes null as the single Component argument instead of as a null
        // varargs array.
        if (ADVANCEMENT_MESSAGE_METHOD != null && isVanished(event.getPlayer())) {
            try {
                ADVANCEMENT_MESSAGE_METHOD.invoke(event, (Object) null);
            } catch (ReflectiveOperationException ignored) {
                // Best effort; the announcement stays.
            }
        }
    }

    /**
     * Removes vanished players from the status ping player sample.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onServerListPing(ServerListPingEvent event) {
        // Removal goes through the event's own iterator rather than a copy, so the player sample
        // in the ping shrinks with it.
        try {
            Iterator<Player> it = event.iterator();
            while (it.hasNext()) {
                Player online = it.next();
                if (online != null && isVanished(online)) {
                    it.remove();
                }
            }
        } catch (UnsupportedOperationException ignored) {
            // Sample collection not removable on this implementation.
        }
    }

    /** Cancels mob targeting of vanished players. */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onEntityTarget(EntityTargetEvent event) {
        // Clearing the target as well as cancelling means a later listener that un-cancels the
        // event still finds a null target.
        if (event.getTarget() instanceof Player target && isVanished(target)) {
            event.setCancelled(true);
            event.setTarget(null);
        }
    }

    /** Picking up items would reveal presence. */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onEntityPickupItem(EntityPickupItemEvent event) {
        // Only player entities are checked; mobs picking up items are unaffected.
        if (event.getEntity() instanceof Player player && isVanished(player)) {
            event.setCancelled(true);
        }
    }

    /** Arrow collection is another silent-presence leak. */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPlayerPickupArrow(PlayerPickupArrowEvent event) {
        if (isVanished(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    /** Keeps vanished players from triggering game-event listeners such as sculk sensors. */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onBlockReceiveGameEvent(BlockReceiveGameEvent event) {
        if (event.getEntity() instanceof Player player && isVanished(player)) {
            event.setCancelled(true);
        }
    }

    /** Pressure plates / tripwires reveal presence even though they are block targets. */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPhysicalInteract(PlayerInteractEvent event) {
        // Only PHYSICAL actions such as plates and tripwires are cancelled, so vanished players
        // can still click blocks and use items.
        if (event.getAction() == Action.PHYSICAL && isVanished(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    /**
     * Vanished, non-sneaking players open ender chests directly without the block animation, and audible
     * lidded containers as a silent read-only mirror unless they have {@code allium.vanish.container.live}.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onContainerInteract(PlayerInteractEvent event) {
        // Sneaking vanished players fall through to normal interaction. The ender chest branch
        // runs before the live-container permission check, so every non-sneaking vanished player
        // opens it directly.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        Player player = event.getPlayer();
        if (!isVanished(player)) {
            return;
        }
        if (player.isSneaking()) {
            return;
        }
        Block clicked = event.getClickedBlock();
        if (clicked == null) {
            return;
        }
        if (clicked.getType() == Material.ENDER_CHEST) {
            event.setCancelled(true);
            player.openInventory(player.getEnderChest());
            return;
        }
        if (player.hasPermission(PERMISSION_VANISH_CONTAINER_LIVE)) {
            return;
        }
        // Non-container blocks, and containers whose state is not Lidded and whose name is not
        // listed, such as a furnace, open normally.
        BlockState state = clicked.getState();
        if (!(state instanceof Container container)) {
            return;
        }
        if (!isAudibleLiddedContainer(clicked.getType(), state)) {
            return;
        }
        event.setCancelled(true);
        openSilentContainerMirror(player, container);
    }

    /** Silent mirror containers are read-only: clicks are blocked. */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onSilentContainerClick(InventoryClickEvent event) {
        // Mirrors are recognized by holder type, not title; with the mirror on top, clicks in the
        // player's own inventory are cancelled too.
        if (event.getView().getTopInventory().getHolder() instanceof SilentContainerHolder) {
            event.setCancelled(true);
        }
    }

    /** Drag modifications inside the read-only mirror view are explicitly blocked. */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onSilentContainerDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof SilentContainerHolder) {
            event.setCancelled(true);
        }
    }

    /**
     * First pass, skipped for events already cancelled: blocks the message and tells the sender
     * why.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    @SuppressWarnings("deprecation")
    public void onAsyncPlayerChat(AsyncPlayerChatEvent event) {
        handleAsyncChat(event, true);
    }

    /**
     * Receives cancelled events too but acts only on uncancelled ones, so if a listener between
     * the two passes un-cancels the chat, it is blocked again without a second message.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    @SuppressWarnings("deprecation")
    public void onAsyncPlayerChatHighest(AsyncPlayerChatEvent event) {
        if (!event.isCancelled()) {
            handleAsyncChat(event, false);
        }
    }

    /**
     * Checks run in order: state not ready under fail-closed, active mute, then vanished public
     * chat unless allowed. The first match cancels and returns, so a muted vanished player sees
     * the mute message, not the vanish one.
     */
    @SuppressWarnings("deprecation")
    private void handleAsyncChat(AsyncPlayerChatEvent event, boolean notifyPlayer) {
        Player sender = event.getPlayer();
        UUID senderId = sender.getUniqueId();
        if (!isMuteStateReady(senderId)) {
            event.setCancelled(true);
            if (notifyPlayer) {
                plugin.getMessageManager().send(sender, Messages.MUTE_UNAVAILABLE);
            }
            return;
        }
        Optional<MuteRecord> active = activeMute(senderId);
        if (active.isPresent()) {
            event.setCancelled(true);
            if (notifyPlayer) {
                MuteRecord record = active.get();
                String remaining = record.formattedRemaining(clock.getAsLong());
                plugin.getMessageManager().send(sender, Messages.MUTE_BLOCKED, "{remaining}", remaining, "{reason}", record.reason());
            }
            return;
        }
        if (!settings.allowVanishPublicChat() && isVanished(sender)) {
            event.setCancelled(true);
            if (notifyPlayer) {
                plugin.getMessageManager().send(sender, Messages.VANISH_CHAT_BLOCKED);
            }
        }
    }

    /**
     * Muted-command checks apply to every player; the vanish checks after them are skipped for
     * holders of the see permission. "/Allium:Msg bob hi" gives label "allium:msg" and
     * unnamespaced "msg".
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommandPreprocess(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        String rawMessage = event.getMessage();
        List<String> tokens = parseCommandTokens(rawMessage);
        if (tokens.isEmpty()) {
            return;
        }
        String label = tokens.get(0);
        int colonIdx = label.indexOf(':');
        String unnamespaced = colonIdx >= 0 ? label.substring(colonIdx + 1) : label;
        if (matchesMutedCommand(tokens, unnamespaced)) {
            UUID playerId = player.getUniqueId();
            if (!isMuteStateReady(playerId)) {
                event.setCancelled(true);
                plugin.getMessageManager().send(player, Messages.MUTE_UNAVAILABLE);
                return;
            }
            Optional<MuteRecord> active = activeMute(playerId);
            if (active.isPresent()) {
                event.setCancelled(true);
                MuteRecord record = active.get();
                plugin.getMessageManager().send(player, Messages.MUTE_BLOCKED,
                        "{remaining}", record.formattedRemaining(clock.getAsLong()),
                        "{reason}", record.reason());
                return;
            }
        }
        if (player.hasPermission(PERMISSION_VANISH_SEE)) {
            return;
        }
        // Namespaced vanilla or Bukkit list commands are always answered with the filtered list;
        // the bare "list" label is intercepted only when this plugin registers no "list" command
        // of its own.
        if (label.equals("minecraft:list") || label.equals("bukkit:list")
                || (unnamespaced.equals("list") && plugin.getCommand("list") == null)) {
            event.setCancelled(true);
            sendFilteredVanillaList(player);
            return;
        }
        if (label.equals("minecraft:msg") || label.equals("minecraft:tell")
                || label.equals("minecraft:w")) {
            // Block whispering a hidden vanished target. Without a target argument the command runs
            // and the server reports its own usage error.
            if (tokens.size() >= 2 && targetsHiddenVanishedPlayer(player, tokens.get(1))) {
                event.setCancelled(true);
                player.sendMessage("§cNo player was found");
            }
            return;
        }
        if (label.equals("minecraft:tp") || label.equals("minecraft:teleport")) {
            // Answer with vanilla's "No player was found" so a hidden vanished target looks the same as
            // a missing one.
            if (tokens.size() >= 2 && targetsHiddenVanishedPlayer(player, tokens.get(1))) {
                event.setCancelled(true);
                player.sendMessage("§cNo player was found");
                return;
            }
            // The second argument is a destination player only when it is not a coordinate.
            if (tokens.size() >= 3 && !looksNumericOrRelative(tokens.get(2))) {
                // "/minecraft:tp Alice 10 64 5" skips this check because "10" looks like a
                // coordinate, while "/minecraft:tp Alice Bob" checks Bob.
                if (targetsHiddenVanishedPlayer(player, tokens.get(2))) {
                    event.setCancelled(true);
                    player.sendMessage("§cNo player was found");
                }
            }
        }
    }

    /**
     * Bukkit counterpart of the Paper async filter, at HIGHEST so suggestions added by other
     * listeners are filtered too. The new list is set only when a name was removed; if the event
     * refuses replacement, the same test removes names from the original list.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    @SuppressWarnings("deprecation")
    public void onTabComplete(TabCompleteEvent event) {
        if (!(event.getSender() instanceof Player viewer)) {
            return;
        }
        if (viewer.hasPermission(PERMISSION_VANISH_SEE)) {
            return;
        }
        Set<String> hiddenLower = hiddenLowerNamesFor(viewer);
        if (hiddenLower.isEmpty()) {
            return;
        }
        List<String> completions = event.getCompletions();
        if (completions == null || completions.isEmpty()) {
            return;
        }
        List<String> filtered = new ArrayList<>(completions.size());
        boolean changed = false;
        for (String candidate : completions) {
            if (shouldFilterSuggestion(candidate, hiddenLower)) {
                changed = true;
                continue;
            }
            filtered.add(candidate);
        }
        if (!changed) {
            return;
        }
        try {
            event.setCompletions(filtered);
        } catch (UnsupportedOperationException ignored) {
            // Fall back to mutating the existing list in place.
            completions.removeIf(candidate -> shouldFilterSuggestion(candidate, hiddenLower));
        }
    }

    /** The cached vanish-on set narrowed to lowercase names, minus {@code viewer}'s own name (viewers see their own vanish explicitly). */
    private Set<String> hiddenLowerNamesFor(Player viewer) {
        // Builds a new set each call. Cached names are read on any thread and exclude the viewer
        // by name; the live scan runs only on the primary thread, excludes the viewer by identity,
        // and adds names isVanished reports that the cache lacks.
        Set<String> out = ConcurrentHashMap.newKeySet();
        String selfLower = viewer.getName() == null ? null : viewer.getName().toLowerCase(Locale.ROOT);
        for (Map.Entry<UUID, String> entry : vanishedLowerNames.entrySet()) {
            String lower = entry.getValue();
            if (lower == null || lower.isEmpty()) {
                continue;
            }
            if (!lower.equals(selfLower)) {
                out.add(lower);
            }
        }
        // On the primary thread, also add live vanished players the cache may be missing.
        if (plugin.getServer() != null && plugin.getServer().isPrimaryThread()
                && plugin.getServer().getOnlinePlayers() != null) {
            for (Player online : plugin.getServer().getOnlinePlayers()) {
                if (online == null || online.equals(viewer)) {
                    continue;
                }
                if (isVanished(online) && online.getName() != null) {
                    out.add(online.getName().toLowerCase(Locale.ROOT));
                }
            }
        }
        return out;
    }

    /** Case-insensitive membership test that ignores null/empty candidates. */
    private static boolean shouldFilterSuggestion(@Nullable String candidate, Set<String> hiddenLower) {
        if (candidate == null || candidate.isEmpty()) {
            return false;
        }
        // "STEVE" is filtered when "steve" is hidden; a partial string such as "ste" is kept,
        // since only whole names match.
        return hiddenLower.contains(candidate.toLowerCase(Locale.ROOT));
    }

    /**
     * Splits {@code rawMessage} into whitespace-separated tokens without the leading slash; only the first
     * token (the full label, including any namespace) is lowercased.
     */
    private static List<String> parseCommandTokens(@Nullable String rawMessage) {
        if (rawMessage == null) {
            return List.of();
        }
        String trimmed = rawMessage.trim();
        if (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1).trim();
        }
        if (trimmed.isEmpty()) {
            return List.of();
        }
        String[] parts = trimmed.split("\\s+");
        if (parts.length == 0) {
            return List.of();
        }
        List<String> tokens = new ArrayList<>(parts.length);
        tokens.add(parts[0].toLowerCase(Locale.ROOT));
        // Arguments keep their case here; matchesMutedCommand lowercases its own copy, and player
        // arguments are lowercased in targetsHiddenVanishedPlayer.
        tokens.addAll(Arrays.asList(parts).subList(1, parts.length));
        return tokens;
    }

    /**
     * With a CommandMap, a typed command matches a rule only when the rule's sub-tokens match and
     * both labels resolve to the same canonical command object, so any label resolving to a muted
     * command is caught. A typed label the map cannot resolve matches nothing; without a map,
     * matching falls back to comparing labels.
     */
    private boolean matchesMutedCommand(List<String> rawTokens, String unnamespacedCommand) {
        if (rawTokens.isEmpty()) {
            return false;
        }
        List<String> lowerTokens = new ArrayList<>(rawTokens.size());
        for (String t : rawTokens) {
            lowerTokens.add(t.toLowerCase(Locale.ROOT));
        }
        CommandMap commandMap = CommandMapBridge.resolveCommandMapDirect(plugin.getServer());
        if (commandMap != null) {
            Command typedCommand = commandMap.getCommand(lowerTokens.get(0));
            Object typedIdentity = CommandMapBridge.canonicalCommandIdentity(typedCommand);
            if (typedIdentity == null) {
                return false;
            }
            for (MutedCommandRule rule : settings.mutedCommands()) {
                if (!rule.matchesSubTokens(lowerTokens)) {
                    continue;
                }
                // A rule whose label the map cannot resolve gets a null identity and never matches
                // here.
                Command ruleCommand = commandMap.getCommand(rule.rootLabel());
                Object ruleIdentity = CommandMapBridge.canonicalCommandIdentity(ruleCommand);
                if (ruleIdentity != null && typedIdentity == ruleIdentity) {
                    return true;
                }
            }
            return false;
        }
        for (MutedCommandRule rule : settings.mutedCommands()) {
            if (rule.matchesTokensFallback(lowerTokens, unnamespacedCommand)) {
                return true;
            }
        }
        return false;
    }

    /** Returns true when {@code arg} resolves to an online player whose vanish state hides them from {@code viewer}. */
    private boolean targetsHiddenVanishedPlayer(Player viewer, String arg) {
        // Names compare case-insensitively against online players. Selectors other than @s go
        // through selectEntities for the viewer; one selected player the viewer cannot see is
        // enough, so "@a" is blocked for a viewer who cannot see every online player.
        if (arg == null || arg.isEmpty()) {
            return false;
        }
        String lowerArg = arg.toLowerCase(Locale.ROOT);
        // Plain player name.
        for (Player online : plugin.getServer().getOnlinePlayers()) {
            if (online == null || online.getName() == null) {
                continue;
            }
            if (online.getName().toLowerCase(Locale.ROOT).equals(lowerArg)
                    && !PlayerNameVisibility.canSeeTarget(viewer, online)) {
                return true;
            }
        }
        // Entity selectors are resolved through selectEntities; @s always means the viewer, so it is skipped.
        if (arg.startsWith("@") && !lowerArg.equals("@s")) {
            try {
                List<Entity> selected = plugin.getServer().selectEntities(viewer, arg);
                if (selected == null) {
                    return false;
                }
                for (Entity entity : selected) {
                    if (!(entity instanceof Player target)) {
                        continue;
                    }
                    if (!PlayerNameVisibility.canSeeTarget(viewer, target)) {
                        return true;
                    }
                }
            } catch (IllegalArgumentException | UnsupportedOperationException ignored) {
                // Malformed selector falls through; vanilla will reject it anyway.
            }
            return false;
        }
        return false;
    }

    /**
     * Heuristic for {@code /tp <entity> <coord…>}: a token starting with a digit, {@code -}, {@code ~} or
     * {@code ^} is treated as a coordinate rather than a player.
     */
    private static boolean looksNumericOrRelative(String token) {
        if (token.isEmpty()) {
            return false;
        }
        char first = token.charAt(0);
        // "~", "^5", "-12" and "64" count as coordinates; "Alex" does not.
        return first == '~' || first == '^' || first == '-' || (first >= '0' && first <= '9');
    }

    /**
     * Counts and lists only players canSee allows, sorted ignoring case, so the online count
     * leaves out hidden players too; the maximum comes straight from the server.
     */
    private void sendFilteredVanillaList(Player viewer) {
        List<String> visible = new ArrayList<>();
        for (Player online : plugin.getServer().getOnlinePlayers()) {
            if (online == null || !PlayerNameVisibility.canSee(viewer, online)) {
                continue;
            }
            if (online.getName() != null) {
                visible.add(online.getName());
            }
        }
        visible.sort(Comparator.comparing(s -> s.toLowerCase(Locale.ROOT)));
        int maxPlayers = plugin.getServer().getMaxPlayers();
        plugin.getMessageManager().send(viewer, Messages.MOD_FILTERED_LIST,
                "{online}", Integer.toString(visible.size()),
                "{max}", Integer.toString(maxPlayers),
                "{players}", String.join(", ", visible));
    }

    /**
     * A Lidded block state is enough; otherwise the material name decides, covering chests,
     * trapped chests, barrels and every shulker box colour through its SHULKER_BOX suffix.
     */
    private boolean isAudibleLiddedContainer(Material type, BlockState state) {
        if (state instanceof Lidded) {
            return true;
        }
        if (type == null) {
            return false;
        }
        String name = type.name();
        return name.equals("CHEST")
                || name.equals("TRAPPED_CHEST")
                || name.equals("BARREL")
                || name.endsWith("SHULKER_BOX");
    }

    private void openSilentContainerMirror(Player player, Container container) {
        Inventory source = container.getInventory();
        int rawSize = source.getSize();
        // Rounds up to whole rows between 9 and 54 slots: 27 stays 27, 5 becomes 9, 0 becomes 9,
        // and 64 would be 72 but is capped at 54; items past the mirror size are left out.
        int size = Math.max(9, Math.min(54, ((rawSize + 8) / 9) * 9));
        Server server = plugin.getServer();
        Inventory mirror = server != null
                ? server.createInventory(SilentContainerHolder.INSTANCE, size, "Silent Container View")
                : Bukkit.createInventory(SilentContainerHolder.INSTANCE, size, "Silent Container View");
        ItemStack[] contents = source.getContents();
        if (contents != null) {
            for (int i = 0; i < Math.min(size, contents.length); i++) {
                ItemStack item = contents[i];
                if (item != null) {
                    mirror.setItem(i, item.clone());
                }
            }
        }
        player.openInventory(mirror);
        plugin.getMessageManager().send(player, Messages.VANISH_SILENT_CONTAINER);
    }

    /**
     * Players give their own name; any other sender, such as the console, gets the resolved
     * console name, or "Console" when there is no message manager.
     */
    private String actorName(CommandSender actor) {
        if (actor instanceof Player player) {
            return player.getName();
        }
        return plugin.getMessageManager() != null
                ? plugin.getMessageManager().resolve(Messages.MSG_CONSOLE_NAME)
                : "Console";
    }

    /**
     * Called before the repository write is queued, so the log line exists even when persistence
     * later fails.
     */
    private void logAudit(String action, String actorName, @Nullable UUID targetUuid, @Nullable String targetName, String detail) {
        plugin.logger().info("Moderation audit action=" + action
                + " actor=" + MessagingService.safeName(actorName)
                + " target=" + (targetName == null ? "none" : MessagingService.safeName(targetName))
                + " uuid=" + (targetUuid == null ? "none" : targetUuid)
                + " " + detail);
    }

    /**
     * Skips the task once closed, both before scheduling and again when it runs, so nothing queued
     * before disable touches players afterwards. Without a scheduler the task runs at once on the
     * calling thread, which may be the storage executor.
     */
    private void runOnServer(Runnable task) {
        if (closed) {
            return;
        }
        if (plugin.getScheduler() != null) {
            plugin.getScheduler().runOnServer(() -> {
                if (!closed) {
                    task.run();
                }
            });
        } else {
            task.run();
        }
    }

    /**
     * Marker holder for the read-only silent container mirror.
     */
    public static final class SilentContainerHolder implements InventoryHolder {
        /**
         * One shared holder tags every mirror; the click and drag handlers identify mirrors with
         * instanceof, so no per-view state is kept.
         */
        public static final SilentContainerHolder INSTANCE = new SilentContainerHolder();

        private SilentContainerHolder() {
        }

        @Override
        public @NotNull Inventory getInventory() {
            // Asking a mirror's holder for its inventory gets this exception instead of a real
            // container.
            throw new UnsupportedOperationException("SilentContainerHolder is a virtual read-only view");
        }
    }
}
