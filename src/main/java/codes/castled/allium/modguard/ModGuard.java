/*
 * Watches each monitored player's client for brand strings, plugin channels and reported mod
 * lists, and checks them against configured rules. Matches become findings, which drive the access
 * policy and staff alerts. A session per player UUID is created on join, or at start for players
 * already online, and is removed on quit. Each input path first looks up that session and checks
 * monitoring, so events for players without a session are dropped. Input comes from sampling after
 * join, incoming plugin messages, channel registration events, the Lunar wire and the translation
 * probe, and all of these lead into match and finding. start must be called after construction to
 * register channels and listeners, and close undoes that registration.
 */
package codes.castled.allium.modguard;

import codes.castled.allium.scheduler.TaskScheduler;
import codes.castled.allium.text.TextFormatter;
import codes.castled.allium.text.TextSender;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRegisterChannelEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;

/** Passive client-capability monitor with a join-only cross-version resource probe. */
public final class ModGuard implements PluginMessageListener, Listener, AutoCloseable {
    /**
     * Incoming channels to listen on. start registers each one and skips any the server rejects,
     * and close unregisters the same list.
     */
    private static final List<String> INCOMING = List.of(
            "minecraft:brand", "fml:handshake", "lunar:apollo", "apollo:json");
    private final Plugin plugin;
    private final TaskScheduler scheduler;
    private final Logger logger;
    private final YamlConfiguration bundled;
    /**
     * configure replaces this as a whole. It is volatile so that other threads see the latest
     * snapshot reference.
     */
    private volatile YamlConfiguration config;
    /**
     * Immutable rule list that configure rebuilds and swaps in with a single assignment, so match
     * never sees a partly built list.
     */
    private volatile List<Detection.Rule> rules = List.of();
    private Detection.Severity minimumSeverity = Detection.Severity.WARNING;
    /**
     * Sessions keyed by player UUID. begin puts entries, onQuit removes them, and close clears
     * them all.
     */
    private final Map<UUID, ModGuardSession> sessions = new ConcurrentHashMap<>();
    private final AccessPolicy access;
    /**
     * probe is null whenever it is not running: when it is disabled, when packetevents is not
     * enabled, or when it failed to start.
     */
    private final LunarWire lunar; private TranslationProbe probe;
    /**
     * Holds only the outgoing channels this plugin registered itself, so close leaves channels
     * that were already registered untouched.
     */
    private final List<String> registeredOutgoing = new java.util.ArrayList<>();
    /**
     * While this key is present in a staff member's persistent data, their alerts are off; when it
     * is absent, alerts are on.
     */
    private final NamespacedKey alertsOff;
    /** Starts ModGuard needing runtime services, config, and bundled defaults. */
    public ModGuard(Plugin plugin, TaskScheduler scheduler, YamlConfiguration config, YamlConfiguration bundled) {
        this.plugin = plugin; this.scheduler = scheduler;
        this.logger = plugin.getLogger(); this.bundled = bundled;
        // access and lunar are built before configure runs, because configure passes the new
        // config to both.
        access = new AccessPolicy(plugin, scheduler, this); lunar = new LunarWire(plugin, scheduler, this);
        alertsOff = new NamespacedKey(plugin, "modguard_alerts_off");
        configure(config);
    }

    /** Registers channels/listeners and begins sessions for players already online. */
    public void start() {
        Messenger messenger = Bukkit.getMessenger();
        // An outgoing channel is registered only if it is not already registered, and only those
        // channels are recorded for close to remove.
        for (String channel : List.of("apollo:json", "BungeeCord")) {
            if (!messenger.isOutgoingChannelRegistered(plugin, channel)) {
                messenger.registerOutgoingPluginChannel(plugin, channel);
                registeredOutgoing.add(channel);
            }
        }
        for (String channel : INCOMING) {
            try { messenger.registerIncomingPluginChannel(plugin, channel, this); }
            catch (IllegalArgumentException optionalCodecUnavailable) { /* Channel not supported by this server; skip it. */ }
        }
        Bukkit.getPluginManager().registerEvents(this, plugin);
        startProbe();
        // Players already online when start runs get sessions here, because onJoin only fires for
        // later joins.
        for (Player player : Bukkit.getOnlinePlayers()) begin(player);
        logger.info("[ModGuard] Watching with " + rules.size()
                + " rules (alerts from " + minimumSeverity + ").");
    }

    /** Applies a freshly loaded config snapshot and restarts the translation probe. */
    public void reload(YamlConfiguration next) {
        // The probe is stopped before the config is swapped, so startProbe then reads the new
        // translation-probe.enabled flag.
        stopProbe(); configure(next); startProbe();
    }

    private void configure(YamlConfiguration next) {
        this.config = next;
        // Rules come from the loaded config's rules section. When that section is absent, the
        // bundled defaults' rules are used instead.
        ConfigurationSection remote = next.getConfigurationSection("rules");
        if (remote == null) remote = bundled.getConfigurationSection("rules");
        List<Detection.Rule> loaded = new java.util.ArrayList<>();
        if (remote != null) {
            for (String id : remote.getKeys(false)) {
                ConfigurationSection section = remote.getConfigurationSection(id);
                // Rules with enabled set to false are skipped. Rules without that key count as
                // enabled.
                if (section == null || !section.getBoolean("enabled", true)) continue;
                // A rule without a name uses its id, cleaned with a limit of 80. Severity defaults
                // to INFO. Each rule gets its own brand, channel and mod pattern lists.
                loaded.add(new Detection.Rule(id, Detection.clean(section.getString("name", id), 80),
                        Detection.Severity.parse(section.getString("severity", "INFO")),
                        patterns(section, "brands"), patterns(section, "channels"), patterns(section, "mods")));
            }
        }
        rules = List.copyOf(loaded);
        // This is the alert threshold, WARNING when unset. Findings below it are recorded but
        // produce no staff message.
        minimumSeverity = Detection.Severity.parse(next.getString("alerts.minimum-severity", "WARNING"));
        access.configure(next);
        lunar.enabled = next.getBoolean("lunar.direct-json", true);
    }

    private static java.util.List<java.util.regex.Pattern> patterns(ConfigurationSection section, String key) {
        List<java.util.regex.Pattern> patterns = new java.util.ArrayList<>();
        // Null entries, blank entries and entries over 256 characters are dropped. The rest are
        // trimmed and compiled with Detection.glob. A missing key gives an empty list.
        for (String value : section.getStringList(key)) {
            if (value != null && !value.isBlank() && value.length() <= 256) patterns.add(Detection.glob(value.trim()));
        }
        return List.copyOf(patterns);
    }

    private void startProbe() {
        // The probe needs the packetevents plugin. Any Throwable from building or registering the
        // probe, including linkage errors, leaves probe null and only logs a warning, so ModGuard
        // keeps running without it.
        if (!config.getBoolean("translation-probe.enabled", true)
                || !Bukkit.getPluginManager().isPluginEnabled("packetevents")) return;
        try { probe = new TranslationProbe(plugin, scheduler, this); probe.register(); }
        catch (Throwable unavailable) { probe = null; logger.warning("[ModGuard] The translation probe could not start: " + unavailable); }
    }

    /**
     * Does nothing when no probe is running, so reload and close can both call it.
     */
    private void stopProbe() { if (probe != null) probe.unregister(); probe = null; }

    /** Unregisters the probe, listeners and channels, and drops all sessions. */
    @Override public void close() {
        // Teardown runs in this order: probe and Lunar state first, then event handlers, then
        // channels. Incoming channels that start skipped throw here and are ignored.
        stopProbe(); lunar.close(); HandlerList.unregisterAll(this);
        Messenger messenger = Bukkit.getMessenger();
        for (String channel : INCOMING) {
            try { messenger.unregisterIncomingPluginChannel(plugin, channel, this); }
            catch (IllegalArgumentException ignored) { }
        }
        for (String channel : registeredOutgoing) messenger.unregisterOutgoingPluginChannel(plugin, channel);
        registeredOutgoing.clear(); sessions.clear();
    }

    /** Staff alert toggle, persisted in PDC. */
    public boolean alertsOn(Player staff) { return !staff.getPersistentDataContainer().has(alertsOff, PersistentDataType.BYTE); }

    /** Sets or toggles one staff alert preference, returning the new state. */
    public boolean setAlerts(Player staff, Boolean on) {
        // A null argument toggles the current state. For example, with alerts on, null gives false
        // and the off marker byte is written.
        boolean next = on == null ? !alertsOn(staff) : on;
        if (next) staff.getPersistentDataContainer().remove(alertsOff);
        else staff.getPersistentDataContainer().set(alertsOff, PersistentDataType.BYTE, (byte) 1);
        return next;
    }

    /** Returns the configured staff permission. */
    public String staffPermission() { return config.getString("staff-permission", "modguard.notify"); }

    ConfigurationSection config() { return config; }
    YamlConfiguration bundled() { return bundled; }
    ModGuardSession session(UUID player) { return sessions.get(player); }
    public List<Detection.Rule> rules() { return rules; }
    /**
     * Either the configured bypass permission or the fixed clientguard.bypass permission counts. A
     * null player is never bypassed.
     */
    boolean bypassed(Player player) { return player != null && (player.hasPermission(config.getString("bypass-permission", "modguard.bypass"))
            || player.hasPermission("clientguard.bypass")); }
    /**
     * Returns false when there is no session. As a side effect it refreshes session.excluded from
     * the player's current op status, so op players are not monitored. The global enabled flag,
     * true by default, is checked last.
     */
    private boolean monitoring(Player player) {
        ModGuardSession session = player == null ? null : sessions.get(player.getUniqueId());
        if (session == null) return false;
        session.excluded = player.isOp();
        return !session.excluded && config.getBoolean("enabled", true);
    }

    /**
     * The {mod} and {player} placeholders are filled in before TextFormatter.toLegacy converts the
     * text.
     */
    String kickMessage(String mods, String player) {
        String raw = config.getString("kick-message", "&c&lMODIFIED CLIENT DETECTED\n\n&7You cannot join with these mods installed:\n&c{mod}")
                .replace("{mod}", mods).replace("{player}", player);
        return TextFormatter.toLegacy(raw);
    }

    /**
     * LOWEST priority runs first among join listeners, so the session exists as early as possible
     * in the join.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) { begin(event.getPlayer()); }

    /** Opens a new passive session and takes the first sample immediately. */
    private void begin(Player player) {
        ModGuardSession session = new ModGuardSession(player);
        // Any earlier session for the same UUID is replaced here, which makes its pending resample
        // tasks stop at their identity check.
        sessions.put(player.getUniqueId(), session);
        // Unmonitored players, such as ops or any player while ModGuard is disabled, still get a
        // session marked started, but no sampling is scheduled.
        if (!monitoring(player)) { session.started = true; return; }
        sample(player);
        // Resample after 1, 3 and 10 seconds to catch late brand/channel replies.
        for (long ticks : new long[] {20L, 60L, 200L}) {
            // The tick count is multiplied by 50 to give the delay in milliseconds. For example,
            // 200 ticks becomes 10000 ms.
            scheduler.runOnServerLater(() -> {
                // The identity check makes tasks from a replaced session, for example one from
                // before a rejoin, do nothing.
                if (sessions.get(player.getUniqueId()) != session || !player.isOnline()) return;
                sample(player);
                // Each resample also requests the Lunar mod list when Apollo integration is on and
                // lunar.offered accepts the player. Any error text is stored in
                // session.lunarStatus.
                if (config.getBoolean("lunar.apollo-integration", true) && lunar.offered(player)) lunar.request(player,
                        mods -> reportedMods(player, mods, "LUNAR_DIRECT_JSON"), error -> session.lunarStatus = error);
            }, ticks * 50L);
        }
        session.started = true;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRegisterChannel(PlayerRegisterChannelEvent event) {
        Player player = event.getPlayer(); ModGuardSession session = sessions.get(player.getUniqueId());
        if (session == null || !monitoring(player)) return;
        // Each newly registered channel goes through the same channel matching, tagged
        // REGISTERED_CHANNEL.
        channel(session, event.getChannel(), "REGISTERED_CHANNEL");
        // Give Apollo a second before requesting its mod list.
        if ("lunar:apollo".equals(event.getChannel()) && config.getBoolean("lunar.apollo-integration", true))
            scheduler.runOnServerLater(() -> {
                // Same staleness check as the resample tasks: the session must still be current
                // and the player online.
                if (sessions.get(player.getUniqueId()) == session && player.isOnline())
                    lunar.request(player, mods -> reportedMods(player, mods, "LUNAR_DIRECT_JSON"),
                            error -> session.lunarStatus = error);
            }, 1000L);
    }

    /** Drops the player's session and Lunar state on quit. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) { sessions.remove(event.getPlayer().getUniqueId()); lunar.quit(event.getPlayer().getUniqueId()); }

    /** Samples the client brand and listening channels. */
    private void sample(Player player) {
        ModGuardSession session = sessions.get(player.getUniqueId());
        if (session == null || !monitoring(player)) return;
        String clientBrand = clientBrand(player);
        // A missing or blank brand is skipped, so servers without getClientBrandName rely on the
        // brand payload path.
        if (clientBrand != null && !clientBrand.isBlank()) brand(session, clientBrand, "CLIENT_BRAND");
        // Listening channels are re-offered on every sample, but the session set only lets new
        // ones reach matching.
        for (String channel : player.getListeningPluginChannels()) channel(session, channel, "LISTENING_CHANNEL");
    }

    /**
     * Reads the client brand when this server build exposes it.
     * Other servers are still covered by the plugin-message brand path,
     * so an absent method is a normal condition rather than an error.
     */
    private static String clientBrand(Player player) {
        try {
            // Looked up by name at runtime so this also runs on servers whose Player lacks the
            // method. Any reflective failure or runtime exception gives null.
            Object value = player.getClass().getMethod("getClientBrandName").invoke(player);
            return value == null ? null : String.valueOf(value);
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            return null;
        }
    }

    /**
     * Handles incoming plugin messages, but only for players with a session who are currently
     * monitored.
     */
    @Override public void onPluginMessageReceived(String rawChannel, Player player, byte[] data) {
        ModGuardSession session = sessions.get(player.getUniqueId());
        if (session == null || !monitoring(player)) return;
        // At most 50 messages are handled per one-second window.
        long now = System.currentTimeMillis();
        // Fixed one-second window: the count resets once 1000 ms have passed since windowStart.
        // For example, the 51st message within one window and all later ones in it are dropped
        // before any parsing.
        if (now - session.windowStart >= 1000L) { session.windowStart = now; session.windowCount = 0; }
        if (++session.windowCount > 50) return;
        // The channel name is first passed through ChannelWire.canonical. The channel is recorded
        // as RECEIVED_CHANNEL even when its payload is later dropped as malformed.
        String channel = ChannelWire.canonical(rawChannel);
        channel(session, channel, "RECEIVED_CHANNEL");
        try {
            switch (channel) {
                case "minecraft:brand" -> brand(session, Wire.brand(data), "BRAND_PAYLOAD");
                // Only payloads whose first byte equals 2 are parsed as a legacy Forge mod list.
                // Empty and other payloads are ignored.
                case "fml:handshake" -> { if (data.length > 0 && (data[0] & 0xFF) == 2) reportedMods(player, Wire.legacyForge(data), "FORGE_LEGACY_PAYLOAD"); }
                // Each channel named inside a register payload is matched on its own, tagged
                // REGISTER_PAYLOAD.
                case "minecraft:register" -> { for (String registered : ChannelWire.registrations(data)) channel(session, registered, "REGISTER_PAYLOAD"); }
                case "lunar:apollo" -> Wire.lunarHandshake(data).ifPresent(mods -> reportedMods(player, mods, "LUNAR_HANDSHAKE"));
                // apollo:json payloads are handed to the Lunar wire as raw bytes.
                case "apollo:json" -> lunar.receive(player, data);
                default -> { }
            }
        } catch (Throwable malformed) {
            // Malformed payloads are ignored.
        }
    }

    /**
     * The latest non-blank brand is kept in session.brand, but rules run only the first time a
     * given cleaned brand string is seen.
     */
    private void brand(ModGuardSession session, String value, String source) {
        String brand = Detection.clean(value, 256);
        if (brand.isBlank()) return;
        session.brand = brand;
        if (session.brands.add(brand)) match(session, Detection.Kind.BRAND, brand, source, "SELF_REPORTED");
    }

    /**
     * Matching runs only for channels not yet in the session set, so repeated samples do not
     * repeat matches.
     */
    private void channel(ModGuardSession session, String value, String source) {
        String channel = Detection.clean(value, 256);
        if (!channel.isBlank() && session.channels.add(channel)) match(session, Detection.Kind.CHANNEL, channel, source, "CHANNEL_SIGNATURE");
    }

    /** Records reported mods and matches newly seen ones against the rules. */
    void reportedMods(Player player, java.util.List<Detection.Mod> reported, String source) {
        // Null mods and blank ids are skipped. Ids are cleaned and lowercased, so ids that differ
        // only in case count as one mod.
        ModGuardSession session = sessions.get(player.getUniqueId());
        if (session == null || !monitoring(player)) return;
        for (Detection.Mod mod : reported) {
            if (mod == null || mod.id().isBlank()) continue;
            String id = Detection.clean(mod.id(), 256).toLowerCase(Locale.ROOT);
            // modSources always takes the latest source, while matching happens only when the id
            // is first stored in mods.
            session.modSources.put(id, source);
            if (session.mods.put(id, mod) == null) match(session, Detection.Kind.MOD, id, source, "REPORTED_MOD_LIST");
        }
    }

    /** Converges a join probe with the shared brand/channel/mod findings pipeline. */
    void handleTranslationProbeHit(Player player, String checkId, String key, String value,
            String fallback, String action, boolean requireChannel) {
        ModGuardSession session = sessions.get(player.getUniqueId());
        if (session == null || !monitoring(player)) return;
        // A null action means kick. The action none returns here with nothing recorded.
        String normalized = action == null ? "kick" : action.trim().toLowerCase(Locale.ROOT);
        if ("none".equals(normalized)) return;
        // Severity defaults to WARNING for alert and CRITICAL otherwise. A rule whose id or name
        // equals checkId, ignoring case, overrides that with the rule's own severity.
        Detection.Severity severity = "alert".equals(normalized) ? Detection.Severity.WARNING
                : Detection.Severity.CRITICAL;
        for (Detection.Rule rule : rules) {
            if (rule.id().equalsIgnoreCase(checkId) || rule.name().equalsIgnoreCase(checkId)) {
                severity = rule.severity(); break;
            }
        }
        Detection.Finding finding = new Detection.Finding(checkId, checkId, severity,
                "TRANSLATION_PROBE", key + " -> " + Detection.clean(value, 160),
                "SIGN_TRANSLATION_PROBE", java.time.Instant.now());
        // The key is checkId:TRANSLATION_PROBE, so a repeated hit replaces the earlier finding
        // instead of adding another.
        session.findings.put(checkId + ":TRANSLATION_PROBE", finding);
        // With requireChannel set, the kick needs at least one finding from another source in this
        // session. For example, a session holding only probe findings is not kicked.
        boolean corroborated = !requireChannel || session.findings.values().stream()
                .anyMatch(existing -> !"TRANSLATION_PROBE".equals(existing.source()));
        // A kick needs action kick, corroboration, the access policy enabled, and a player who is
        // neither bypassed nor op.
        boolean disconnect = "kick".equals(normalized) && corroborated && access.enabled
                && !bypassed(player) && !player.isOp();
        if (disconnect) access.disconnects.disconnect(player, kickMessage(checkId, player.getName()));
        // Staff are told at most once per checkId per session, and only at or above the threshold,
        // whether or not the player was kicked.
        if (severity.ordinal() >= minimumSeverity.ordinal() && session.notifiedRules.add(checkId))
            notifyStaff(player.getName(), finding);
    }

    private void match(ModGuardSession session, Detection.Kind kind, String value, String source, String confidence) {
        // Every matching rule produces its own finding, so one value can hit several rules.
        for (Detection.Rule rule : rules) if (rule.matches(kind, value)) finding(session, rule, source, kind + ": " + value, confidence);
    }

    /** Deduplicates findings, triggers access policy, and notifies staff once per rule. */
    private void finding(ModGuardSession session, Detection.Rule rule, String source, String evidence, String confidence) {
        // The player may already be offline; findings are still recorded then.
        Player liveCheck = Bukkit.getPlayer(session.uuid);
        // session.excluded holds the value monitoring last set. A player who is still online is
        // rechecked here.
        if (session.excluded || (liveCheck != null && !monitoring(liveCheck))) return;
        // One finding is kept per rule and source pair. For example, a rule matched through
        // BRAND_PAYLOAD and through CLIENT_BRAND gives two entries.
        String key = rule.id() + ":" + source;
        // A duplicate still runs access.check, so the policy is evaluated again, but no new
        // finding or alert is made.
        if (session.findings.containsKey(key)) { access.check(session); return; }
        Detection.Finding finding = new Detection.Finding(rule.id(), rule.name(), rule.severity(),
                source, Detection.clean(evidence, 350), confidence, java.time.Instant.now());
        session.findings.put(key, finding);
        // access.check runs after the put so that it sees the new finding.
        access.check(session);
        // An alert goes out once per rule id even when the rule fires from several sources.
        // Offline players are named by the name stored in the session.
        if (finding.severity().ordinal() >= minimumSeverity.ordinal() && session.notifiedRules.add(rule.id()))
            notifyStaff(liveCheck != null ? liveCheck.getName() : session.name, finding);
    }

    /** Logs a finding and sends the alert to online staff with alerts enabled. */
    private void notifyStaff(String playerName, Detection.Finding finding) {
        // The {player}, {mod}, {rule} and {severity} placeholders are filled in, with {mod} taking
        // the finding's name rather than the rule id.
        String alert = config.getString("staff-alert", "&7[&c&lModGuard&7] &e{player} &7was disconnected for using: &c{mod}")
                .replace("{player}", playerName).replace("{mod}", finding.name())
                .replace("{rule}", finding.rule()).replace("{severity}", finding.severity().name());
        logger.warning("[ModGuard] " + playerName + " detected using " + finding.name()
                + " (" + finding.severity() + ") via " + finding.source() + ": " + finding.evidence());
        String permission = config.getString("staff-permission", "modguard.notify");
        // The message is built now, but the loop over online staff runs inside a task given to
        // runOnServer.
        scheduler.runOnServer(() -> {
            for (Player staff : Bukkit.getOnlinePlayers()) {
                if (staff.hasPermission(permission) && alertsOn(staff)) TextSender.send(staff, alert);
            }
        });
    }

}
