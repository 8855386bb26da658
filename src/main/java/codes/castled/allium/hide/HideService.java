/*
 * Hides server commands from players according to hide.yml. It trims the command list sent to each
 * client, filters tab completions and cancels typed commands that a player's groups or the
 * permission resolver reject. Each online player has a cached Viewer snapshot of settings,
 * selected groups, bypass state and namespaced labels. Snapshots are rebuilt on join, by a
 * round-robin timer at most every two seconds, and after each reload; a deduplicated queue then
 * resends command trees a few players per tick. Config edits run as a read → prepare → save →
 * apply pipeline that alternates between the I/O pool and the server thread, guarded by the
 * updating flag. enable() must run before any event arrives, and close() stops the timer,
 * listeners, packet hooks and pool.
 */
package codes.castled.allium.hide;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.CommandMapBridge;
import codes.castled.allium.config.YamlFiles;
import codes.castled.allium.message.Messages;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.scheduler.TaskHandle;
import codes.castled.allium.text.TextSender;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.event.server.TabCompleteEvent;

public final class HideService implements Listener, AutoCloseable {

    /**
     * Holding this permission makes refresh() append a catch-all whitelist group and makes most
     * visibility checks return early.
     */
    public static final String BYPASS = "allium.hide.bypass";
    /**
     * Gate for both admin() and complete(); without it, admin() reports no permission and
     * complete() returns an empty list.
     */
    public static final String ADMIN = "allium.hide.admin";
    private final PluginStart plugin;
    private final HideGroups groups;
    private final HidePermissionResolver permissions;
    /**
     * Runs file reads and writes for update() so disk I/O stays off the server thread; execute()
     * may throw RejectedExecutionException, which update() reports as busy.
     */
    private final ThreadPoolExecutor io;
    private final Path file;

    /**
     * Immutable per-player snapshot. refresh() compares settings by reference to detect a reload,
     * and packetVisible() needs nothing but this record, so it can run off the server thread.
     */
    public record Viewer(
            HideSettings settings,
            List<HidePolicy.Group> groups,
            boolean bypass,
            Map<String, List<String>> labels,
            long refreshed
    ) {
    }

    /**
     * Concurrent because asynchronous TabCompleteEvents read it directly in completions().
     */
    private final ConcurrentHashMap<UUID, Viewer> viewers = new ConcurrentHashMap<>();
    /**
     * Round-robin queue of online players that tick() walks; a player who is offline when reached
     * is not re-added and so drops out.
     */
    private final ArrayDeque<Player> poll = new ArrayDeque<>();
    private final ArrayDeque<Player> refresh = new ArrayDeque<>();
    /**
     * Mirrors the contents of refresh so a player is queued at most once until tick() dequeues
     * them.
     */
    private final Set<UUID> refreshQueued = new HashSet<>();
    /**
     * Replaced as a whole on enable and reload; code that needs consistency takes it from a Viewer
     * rather than reading this field twice.
     */
    private volatile HideSettings settings;
    private volatile boolean closed;
    /**
     * Platform command map keyed by label, namespaced keys included; it stays empty if inspection
     * fails, in which case visible() skips the resolver entirely.
     */
    private Map<String, Command> commands = Map.of();
    /**
     * For each plugin-owned label, the two namespaced spellings built by refreshLabels(); copied
     * into every Viewer.
     */
    private Map<String, List<String>> labels = Map.of();
    private TaskHandle timer = TaskHandle.NONE;
    private HidePacketHooks packets;
    private YamlConfiguration config;
    /**
     * True while an update pipeline is in flight. It is cleared on apply, on refusal, in failed()
     * and on rejection, so a second admin edit in the meantime gets HIDE_BUSY.
     */
    private boolean updating;

    /**
     * Only wires collaborators and the file path; nothing is read until enable().
     */
    public HideService(final PluginStart plugin) {
        this.plugin = plugin;
        groups = new HideGroups(plugin);
        permissions = new HidePermissionResolver(plugin);
        io = plugin.getScheduler().boundedPool("Allium-Hide-Config", 1, 32);
        file = plugin.getDataFolder().toPath().resolve("hide.yml");
    }

    /**
     * The order matters: settings and commands must exist before listeners are registered and
     * before online players are seeded, because handlers use both at once.
     */
    public void enable() {
        if (!Files.exists(file)) {
            plugin.saveResource("hide.yml", false);
        }
        // If reading, preparing or normalizing fails, the code builds an in-memory config with the
        // plugin enabled and a "default" whitelist group with no entries, and never writes it to
        // disk. The warning on the next line says non-bypass access stays blocked until a valid
        // reload.
        try {
            config = read();
            settings = prepare(config);
            normalize();
        } catch (Exception invalid) {
            plugin.logger().warning("Invalid hide.yml; non-bypass command access is blocked until a valid reload.");
            config = new YamlConfiguration();
            config.set("settings.enabled", true);
            config.set("groups.default.whitelist", true);
            settings = HideSettings.read(config, Map.of());
        }
        // Either the access result or its map may be null; commands then stays an empty map.
        final var access = CommandMapBridge.inspectPlatformAccess(plugin.getServer(), plugin.logger()::warning);
        if (access != null && access.knownCommands() != null) {
            commands = access.knownCommands();
        }
        refreshLabels();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        installPackets();
        // Covers players already online when enabling. With update=true and no previous viewer,
        // each one is queued for a command resend.
        for (final var player : plugin.getServer().getOnlinePlayers()) {
            poll.add(player);
            refresh(player, true);
        }
        // The task returns false once closed and true otherwise, so tick() only runs while the
        // service is open.
        timer = plugin.getScheduler().repeatOnServer(() -> {
            if (closed) {
                return false;
            }
            tick();
            return true;
        }, 50L, 50L);
        logCapability();
    }

    /**
     * Adds the resolver flag with value true only when the key is absent, then hands path and
     * config to YamlFiles.normalize; an IOException there sends enable() into its fallback.
     */
    private void normalize() throws IOException {
        if (!config.contains("settings.use-allium-permission-resolver")) {
            config.set("settings.use-allium-permission-resolver", true);
        }
        YamlFiles.normalize(file, config);
    }

    public HideSettings settings() {
        return settings;
    }

    public Viewer viewer(final UUID id) {
        return viewers.get(id);
    }

    /**
     * Group names are lowercased before their parents are looked up. keepingVisible() returns a
     * different instance only when it drops entries, so the reference check detects removal; for
     * example, unsafe [a, b] kept as [b] logs dropped [a].
     */
    private HideSettings prepare(final YamlConfiguration c) {
        final var root = c.getConfigurationSection("groups");
        final var names = root == null ? Set.<String>of()
                : root.getKeys(false).stream().map(v -> v.toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
        final var read = HideSettings.read(c, groups.parents(names));
        // Unsafe-list entries that name Allium's own commands are dropped, so those
        // commands stay in the command list sent to players.
        final var kept = read.keepingVisible(this::ownsLabel);
        if (kept != read) {
            final var dropped = new ArrayList<>(read.unsafe());
            dropped.removeAll(kept.unsafe());
            plugin.logger().info("hide.yml unsafe-commands-list names Allium's own " + dropped
                    + "; those stay in the command list sent to players.");
        }
        return kept;
    }

    /** Whether {@code label} resolves to one of this plugin's own commands. */
    private boolean ownsLabel(final String label) {
        try {
            final var command = plugin.getServer().getPluginCommand(label);
            return command != null && command.getPlugin() == plugin;
        } catch (final RuntimeException unavailable) {
            return false;
        }
    }

    private YamlConfiguration read() throws IOException, InvalidConfigurationException {
        // Rejects files over 1,048,576 bytes before parsing, and both enable() and update() treat
        // that as an invalid config.
        if (Files.size(file) > 1024 * 1024) {
            throw new IOException("hide.yml exceeds 1 MiB");
        }
        final var c = new YamlConfiguration();
        c.load(file.toFile());
        return c;
    }

    /**
     * The viewer is always replaced, which refreshes its timestamp. A command resend is queued
     * only when update is true and something that shapes the tree changed: first snapshot, new
     * settings instance, bypass flipped or a different group list. A change in labels alone does
     * not queue one.
     */
    private Viewer refresh(final Player p, final boolean update) {
        final var selected = new ArrayList<>(settings.policy().select(
                groups.memberships(p, settings.policy().groupNames())));
        final var bypass = p.hasPermission(BYPASS);
        // The synthetic group is a whitelist with "*" rules, so it satisfies the whitelist stage
        // of group checks for bypass players.
        if (bypass) {
            selected.add(new HidePolicy.Group("bypass", true, List.of("*"), List.of(), List.of("*")));
        }
        final var next = new Viewer(settings, List.copyOf(selected), bypass, labels, System.currentTimeMillis());
        final var old = viewers.put(p.getUniqueId(), next);
        if (update && (old == null || old.settings() != next.settings()
                || old.bypass() != next.bypass() || !old.groups().equals(next.groups()))) {
            queueRefresh(p);
        }
        return next;
    }

    private void queueRefresh(final Player p) {
        // Set.add returns false for a UUID that is already queued, which prevents duplicate
        // resends.
        if (refreshQueued.add(p.getUniqueId())) {
            refresh.add(p);
        }
    }

    /**
     * Each tick visits at most 8 players and resends at most 4 command trees. With 20 players
     * online, a full polling round takes 3 ticks, and a viewer is rebuilt only when it is 2,000 ms
     * old or missing.
     */
    private void tick() {
        final var now = System.currentTimeMillis();
        // The bound is taken from the size before the loop, so re-appended players are not visited
        // twice in one tick.
        for (var n = Math.min(8, poll.size()); n > 0; n--) {
            final var p = poll.remove();
            if (p.isOnline()) {
                poll.add(p);
                final var cached = viewers.get(p.getUniqueId());
                if (cached == null || now - cached.refreshed() >= 2_000L) {
                    refresh(p, true); // periodically picks up permission changes.
                }
            }
        }
        for (var n = 4; n > 0 && !refresh.isEmpty(); n--) {
            final var p = refresh.remove();
            // The UUID is removed before the online check, so an offline player never stays marked
            // as queued.
            refreshQueued.remove(p.getUniqueId());
            if (p.isOnline()) {
                p.updateCommands();
            }
        }
    }

    /**
     * Idempotent while hooks exist. Both capitalisations of the plugin name are checked, and a
     * LinkageError is caught because HidePackets cannot load without that library's classes;
     * packets then stays null and roots() falls back to removing scoped roots.
     */
    private void installPackets() {
        if (packets != null) {
            return;
        }
        try {
            if (plugin.getServer().getPluginManager().isPluginEnabled("packetevents")
                    || plugin.getServer().getPluginManager().isPluginEnabled("PacketEvents")) {
                packets = new HidePackets(this, plugin);
            }
        } catch (final LinkageError | RuntimeException unavailable) {
            plugin.logger().warning("Hide packet filtering unavailable; scoped completion roots are withheld from client trees.");
        }
    }

    private void logCapability() {
        if (settings.enabled()) {
            plugin.logger().info("Hide execution/root filtering enabled; packet filtering=" + (packets != null)
                    + ". Native command permissions remain authoritative.");
        }
    }

    /**
     * Collects the roots of multi-word completion rules, in both the raw and plain forms. A rule
     * "home set" contributes root "home". Bypass players, disabled settings and a null viewer
     * yield nothing.
     */
    public Set<String> scopedRoots(final Viewer v) {
        if (v == null || v.bypass() || !v.settings().enabled()) {
            return Set.of();
        }
        final var out = new LinkedHashSet<String>();
        for (final var group : v.groups()) {
            for (final var path : group.completions()) {
                if (path.contains(" ")) { // only multi-word completion rules scope their root.
                    out.add(HidePolicy.root(path));
                    out.add(HidePolicy.plain(HidePolicy.root(path)));
                }
            }
        }
        return Set.copyOf(out);
    }

    /**
     * Only commands whose object is a PluginIdentifiableCommand get entries: owner name
     * lowercased, plus ":" plus either the plain label or the command's own name. Rebuilt on every
     * command send and every reload.
     */
    private void refreshLabels() {
        final var out = new HashMap<String, List<String>>();
        for (final var entry : commands.entrySet()) {
            final var command = entry.getValue();
            if (command instanceof PluginIdentifiableCommand pc) {
                final var owner = pc.getPlugin().getName().toLowerCase(Locale.ROOT);
                out.put(entry.getKey(), List.of(
                        owner + ":" + HidePolicy.plain(entry.getKey()),
                        owner + ":" + command.getName().toLowerCase(Locale.ROOT)));
            }
        }
        labels = Map.copyOf(out);
    }

    /**
     * Returns the normalized path first, then, for plugin-owned roots, the same arguments under
     * both namespaced spellings. With owner "tools" and command name "heal", "heal bob" also
     * yields "tools:heal bob", so a rule written in either form matches.
     */
    private List<String> variants(String path) {
        final var out = new ArrayList<String>();
        path = HidePolicy.normalize(path);
        out.add(path);
        final var label = HidePolicy.root(path);
        final var args = path.substring(label.length());
        final var command = commands.get(label);
        if (command instanceof PluginIdentifiableCommand pc) {
            final var owner = pc.getPlugin().getName().toLowerCase(Locale.ROOT);
            out.add(owner + ":" + HidePolicy.plain(label) + args);
            out.add(owner + ":" + command.getName().toLowerCase(Locale.ROOT) + args);
        }
        return out;
    }

    /**
     * Blacklist groups act as vetoes: any one rejecting any variant denies. With no whitelist
     * group, whatever survives is allowed. Otherwise at least one variant must be allowed by at
     * least one whitelist group. command() calls this for bypass players too, so their selected
     * groups still take part.
     */
    private boolean groupAllows(final Viewer v, final String path, final boolean completion) {
        final var paths = variants(path);
        for (final var g : v.groups()) {
            if (!g.whitelist()) {
                for (final var candidate : paths) {
                    if (!g.allows(candidate, completion)) {
                        return false;
                    }
                }
            }
        }
        if (v.groups().stream().noneMatch(HidePolicy.Group::whitelist)) {
            return true;
        }
        return paths.stream().anyMatch(candidate -> v.groups().stream()
                .anyMatch(g -> g.whitelist() && g.allows(candidate, completion)));
    }

    /**
     * Same checks, in the same order, as the first half of visible(), but with no permission
     * resolver and with namespaced variants taken from the viewer's label snapshot. It touches no
     * live server state, which lets asynchronous completions use it. A null viewer hides
     * everything.
     */
    public static boolean packetVisible(final Viewer v, final String path) {
        if (v == null) {
            return false;
        }
        final var s = v.settings();
        if (!s.enabled()) {
            return true;
        }
        if (!s.namespacedVisible(path, v.bypass())) {
            return false;
        }
        if (v.bypass()) {
            return true;
        }
        final var root = HidePolicy.root(path);
        if (s.removeUnsafe() && s.unsafe().contains(root)) {
            return false;
        }
        if (s.filterSuggestions() && s.suggestionPrefixes().stream().anyMatch(root::startsWith)) {
            return false;
        }
        final var normalized = HidePolicy.normalize(path);
        final var args = normalized.substring(root.length());
        final var variants = new ArrayList<String>();
        variants.add(normalized);
        for (final var label : v.labels().getOrDefault(root, List.of())) {
            variants.add(label + args);
        }
        for (final var g : v.groups()) {
            if (!g.whitelist()) {
                for (final var variant : variants) {
                    if (!g.allows(variant, true)) {
                        return false;
                    }
                }
            }
        }
        return v.groups().stream().noneMatch(HidePolicy.Group::whitelist)
                || variants.stream().anyMatch(variant -> v.groups().stream()
                .anyMatch(g -> g.whitelist() && g.allows(variant, true)));
    }

    /**
     * Without a memo, every call runs the resolver afresh.
     */
    private boolean visible(final Player p, final Viewer v, final String path) {
        return visible(p, v, path, null);
    }

    /**
     * Group and unsafe checks are skipped for bypass players, but the resolver step still applies
     * to them whenever it is enabled and the command map is non-empty.
     */
    private boolean visible(final Player p, final Viewer v, final String path, final Map<String, Boolean> memo) {
        if (!v.settings().enabled()) {
            return true;
        }
        if (!v.settings().namespacedVisible(path, v.bypass())) {
            return false;
        }
        if (!v.bypass()) {
            final var root = HidePolicy.root(path);
            if (v.settings().removeUnsafe() && v.settings().unsafe().contains(root)) {
                return false;
            }
            if (v.settings().filterSuggestions()
                    && v.settings().suggestionPrefixes().stream().anyMatch(root::startsWith)) {
                return false;
            }
            if (!groupAllows(v, path, true)) {
                return false;
            }
        }
        if (!v.settings().useResolver() || commands.isEmpty()) {
            return true;
        }
        if (memo == null) {
            return permissions.resolve(p, path, commands, v.settings().permissionOverrides()).allowed();
        }
        // The memo key comes from decisionKey(), so distinct completion candidates that map to the
        // same command decision resolve only once; the command may be null for an unregistered
        // root.
        final var key = permissions.decisionKey(commands.get(HidePolicy.root(path)), path);
        final var known = memo.get(key);
        if (known != null) {
            return known;
        }
        final var allowed = permissions.resolve(p, path, commands, v.settings().permissionOverrides()).allowed();
        memo.put(key, allowed);
        return allowed;
    }

    /**
     * The viewer is rebuilt without queueing a resend. Because && binds tighter than ||, the line
     * is cancelled when a bypass player types a namespaced root that settings block for bypass, or
     * when the groups deny the line.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void command(final PlayerCommandPreprocessEvent event) {
        if (closed || !settings.enabled()) {
            return;
        }
        final var p = event.getPlayer();
        final var line = HidePolicy.normalize(event.getMessage());
        final var v = refresh(p, false);
        if (v.bypass() && v.settings().blockNamespacedForBypass()
                && HidePolicy.root(line).contains(":")
                || !groupAllows(v, line, false)) {
            event.setCancelled(true);
            unknown(p, line);
            return;
        }
        // With the resolver off, only the group checks above apply, and native permission handling
        // is left to the server.
        if (!v.settings().useResolver()) {
            return;
        }
        final var decision = permissions.resolve(p, line, commands,
                v.settings().permissionOverrides());
        if (!decision.allowed()) {
            event.setCancelled(true);
            // Unregistered roots are answered as unknown commands.
            if (!commands.containsKey(HidePolicy.root(line))) {
                unknown(p, line);
            } else {
                plugin.getMessageManager().send(p, Messages.HIDE_NO_PERMISSION,
                        "{cmd}", HidePolicy.root(line));
            }
        }
    }

    /** One command path with enough metadata for a textual client listing. */
    public record HelpEntry(String path, String owner, String description,
                            String usage, String permission) {

        /**
         * The short form uses "/" plus the path as usage and an empty permission.
         */
        public HelpEntry(final String path, final String owner, final String description) {
            this(path, owner, description, "/" + path, "");
        }

        /**
         * The owner is "Minecraft" for non-plugin commands. A resolver permission is preferred
         * over the command's own. Spec data only fills a blank description, a blank or bare
         * "/path" usage, and a blank permission, and only when the owner name equals this plugin's
         * name, ignoring case.
         */
        public static HelpEntry of(final PluginStart plugin,
                                   final String path,
                                   final Command command,
                                   final String resolvedPermission) {
            final var owner = command instanceof PluginIdentifiableCommand pc
                    ? pc.getPlugin().getName() : "Minecraft";
            String desc = Objects.toString(command.getDescription(), "").trim();
            String usage = normalizeUsage(command.getUsage(), path);
            String perm = resolvedPermission != null && !resolvedPermission.isBlank()
                    ? resolvedPermission.trim() : Objects.toString(command.getPermission(), "").trim();
            if (plugin != null && plugin.getCommandManager() != null
                    && owner.equalsIgnoreCase(plugin.getName())) {
                final var root = HidePolicy.root(path);
                final var specOpt = plugin.getCommandManager().getFamilyPolicy().findSpec(root);
                if (specOpt.isPresent()) {
                    final var spec = specOpt.get();
                    if (desc.isBlank() && spec.description() != null) {
                        desc = spec.description().trim();
                    }
                    if ((usage.isBlank() || usage.equals("/" + path)) && spec.selfUsage() != null && !spec.selfUsage().isBlank()) {
                        usage = spec.selfUsage().trim();
                    }
                    if (perm.isBlank() && spec.basePermission() != null) {
                        perm = spec.basePermission().trim();
                    }
                }
            }
            if (usage.isBlank()) {
                usage = "/" + path;
            }
            return new HelpEntry(path, owner, desc, usage, perm);
        }

        /**
         * Uses the first non-blank line, trimmed, replaces <command> in any case with the path,
         * and ensures a leading slash. Raw "\n  <command> <player>\n more" for path "heal" gives
         * "/heal <player>"; quoteReplacement keeps any $ or \ in the path literal.
         */
        public static String normalizeUsage(final String raw, final String path) {
            if (raw == null || raw.isBlank()) return "/" + path;
            final String line = raw.lines().map(String::trim).filter(l -> !l.isEmpty()).findFirst().orElse("");
            if (line.isEmpty()) return "/" + path;
            final String expanded = line.replaceAll("(?i)<command>", Matcher.quoteReplacement(path));
            return expanded.startsWith("/") ? expanded : "/" + expanded;
        }
    }

    /** Command paths the sender may see and run, for help listings. */
    public List<HelpEntry> helpEntries(final CommandSender sender) {
        final var v = sender instanceof Player p ? refresh(p, false) : null;
        final var out = new TreeMap<String, HelpEntry>();
        for (final var entry : commands.entrySet()) {
            final var root = entry.getKey();
            if (root.contains(":")) {
                continue;
            }
            final var command = entry.getValue();
            final var candidates = new LinkedHashSet<String>();
            candidates.add(root);
            if (v != null && v.settings().enabled()) {
                for (final var group : v.groups()) {
                    for (final var rule : group.completions()) {
                        // Concrete multi-word completion rules (no wildcard) add
                        // their sub-path below the matching root.
                        if (rule.contains(" ") && !rule.contains("*")
                                && variants(root).stream().anyMatch(label -> HidePolicy.root(rule).equals(label)
                                || HidePolicy.root(rule).equals(root))) {
                            candidates.add(root + rule.substring(rule.indexOf(' ')));
                        }
                    }
                }
            }
            // Players with enabled settings must pass both the completion view and the execution
            // group check. Console and players with disabled settings fall back to the command's
            // native silent permission test.
            for (final var path : candidates) {
                if (v != null && v.settings().enabled()
                        && (!packetVisible(v, path) || !groupAllows(v, path, false))) {
                    continue;
                }
                final String resolvedPerm;
                final boolean allowed;
                if (v == null || !v.settings().enabled()) {
                    resolvedPerm = null;
                    allowed = command.testPermissionSilent(sender);
                } else if (!v.settings().useResolver()) {
                    resolvedPerm = null;
                    allowed = true;
                } else {
                    // v is non-null only when sender is a Player, so the cast holds.
                    final var decision = permissions.resolve((Player) sender, path, commands, v.settings().permissionOverrides());
                    resolvedPerm = decision.permission();
                    allowed = decision.allowed();
                }
                if (allowed) {
                    out.put(path, HelpEntry.of(plugin, path, command, resolvedPerm));
                }
            }
        }
        return List.copyOf(out.values());
    }

    /**
     * Namespaced roots get no suggestion. Otherwise the closest bare entry from this player's own
     * help listing is offered, so only commands they could use are suggested.
     */
    private void unknown(final Player player, final String line) {
        final var root = HidePolicy.root(line);
        final var suggestion = root.contains(":") ? null
                : closest(root, helpEntries(player).stream().map(HelpEntry::path).toList());
        plugin.getMessageManager().send(player, suggestion == null ? Messages.HIDE_UNKNOWN
                        : Messages.HIDE_SUGGESTION,
                "{cmd}", root, "{suggestion}", Objects.toString(suggestion, ""));
    }

    /**
     * Two-row Levenshtein distance. Multi-word candidates, exact matches and candidates whose
     * length differs by more than 2 are skipped. score starts at 3, so only distance 2 or less
     * counts, and the strict < keeps the first of equal candidates. For example, "hela" against
     * "heal" has distance 2 (two substitutions) and is accepted; an input that is empty or longer
     * than 64 characters gives null.
     */
    static String closest(final String input, final List<String> allowed) {
        if (input.isEmpty() || input.length() > 64) {
            return null;
        }
        String best = null;
        var score = 3;
        for (final var candidate : allowed) {
            if (candidate.contains(" ") || candidate.equals(input)
                    || Math.abs(candidate.length() - input.length()) > 2) {
                continue;
            }
            var prev = new int[candidate.length() + 1];
            for (var j = 0; j < prev.length; j++) {
                prev[j] = j;
            }
            for (var i = 1; i <= input.length(); i++) {
                final var next = new int[prev.length];
                next[0] = i;
                for (var j = 1; j < next.length; j++) {
                    next[j] = Math.min(Math.min(next[j - 1] + 1, prev[j] + 1), prev[j - 1]
                            + (input.charAt(i - 1) == candidate.charAt(j - 1) ? 0 : 1));
                }
                prev = next;
            }
            final var distance = prev[candidate.length()];
            if (distance < score) {
                score = distance;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Labels are rebuilt before the viewer so the snapshot carries the current namespaced forms.
     * The viewer is cached even when hiding is disabled.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void roots(final PlayerCommandSendEvent event) {
        if (closed) {
            return;
        }
        refreshLabels();
        final var v = refresh(event.getPlayer(), false);
        if (!settings.enabled()) {
            return;
        }
        final var scoped = scopedRoots(v);
        // The condition reads !visible || (packets == null && scoped). Without packet hooks, a
        // root scoped by a multi-word completion rule is removed from the tree entirely, because
        // nothing could trim its subcommands.
        event.getCommands().removeIf(label -> !visible(event.getPlayer(), v, label)
                || packets == null && scoped.contains(HidePolicy.plain(label)));
    }

    /**
     * Only player buffers that start with "/" are filtered. Asynchronous events use only the
     * cached viewer and packetVisible(), and a player without a cached viewer gets no completions.
     * Synchronous events rebuild the viewer and run the full check with a per-event memo.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void completions(final TabCompleteEvent event) {
        if (closed || !settings.enabled() || !(event.getSender() instanceof Player p)
                || !event.getBuffer().startsWith("/")) {
            return;
        }
        final var v = event.isAsynchronous() ? viewers.get(p.getUniqueId()) : refresh(p, false);
        final var buffer = event.getBuffer();
        // Permission decisions are cached per decision key for the candidates of this event.
        final var memo = new HashMap<String, Boolean>();
        event.setCompletions(event.getCompletions().stream().filter(value -> {
                    final var suggestionPath = HidePolicy.suggestionPath(buffer, value, -1);
                    return event.isAsynchronous()
                            ? packetVisible(v, suggestionPath)
                            : visible(p, v, suggestionPath, memo);
                }).toList());
    }

    /**
     * quit() removed the old viewer, so refresh finds none and queues a command resend.
     */
    @EventHandler
    public void joined(final PlayerJoinEvent event) {
        poll.add(event.getPlayer());
        refresh(event.getPlayer(), true);
    }

    /**
     * Drops every trace of the player: cache, both queues, dedup mark and packet state.
     * ArrayDeque.remove(Object) removes the first occurrence.
     */
    @EventHandler
    public void quit(final PlayerQuitEvent event) {
        final var id = event.getPlayer().getUniqueId();
        viewers.remove(id);
        poll.remove(event.getPlayer());
        refresh.remove(event.getPlayer());
        refreshQueued.remove(id);
        if (packets != null) {
            packets.forget(id);
        }
    }

    /**
     * The name is matched ignoring case. Every online tree is resent because roots() trims
     * differently once packet hooks exist.
     */
    @EventHandler
    public void pluginEnabled(final PluginEnableEvent event) {
        if (event.getPlugin().getName().equalsIgnoreCase("packetevents")) {
            installPackets();
            for (final var p : plugin.getServer().getOnlinePlayers()) {
                queueRefresh(p);
            }
        }
    }

    /**
     * After the hooks close, resent trees fall back to withholding scoped roots.
     */
    @EventHandler
    public void pluginDisabled(final PluginDisableEvent event) {
        if (event.getPlugin().getName().equalsIgnoreCase("packetevents") && packets != null) {
            packets.close();
            packets = null;
            for (final var p : plugin.getServer().getOnlinePlayers()) {
                queueRefresh(p);
            }
        }
    }

    /**
     * No actor and no edit, so nothing is saved and no one is messaged.
     */
    public void reload() {
        update(null, null);
    }

    /**
     * Pipeline: read and edit the file on the pool; prepare on the server thread, since it looks
     * up plugin commands; save on the pool, but only for edits; apply on the server thread. An
     * exception thrown inside edit, such as "group exists", surfaces on the pool thread and goes
     * to failed(), not to the caller.
     */
    private void update(final CommandSender actor, final Consumer<YamlConfiguration> edit) {
        if (updating) {
            if (actor != null) {
                send(actor, Messages.HIDE_BUSY);
            }
            return;
        }
        updating = true;
        try {
            io.execute(() -> {
                try {
                    final var next = read();
                    if (edit != null) {
                        edit.accept(next);
                    }
                    plugin.getScheduler().runOnServer(() -> {
                        if (closed) {
                            return;
                        }
                        try {
                            final var prepared = prepare(next);
                            io.execute(() -> {
                                try {
                                    if (edit != null) {
                                        save(next);
                                    }
                                    plugin.getScheduler().runOnServer(() -> {
                                        if (closed) {
                                            return;
                                        }
                                        // A disabled config counts as an empty hint, so turning
                                        // hiding on or off also changes the hint and triggers a
                                        // resource-pack refresh whose output lines go to the
                                        // actor.
                                        final var oldHint = settings.enabled() ? settings.hint() : "";
                                        final var newHint = prepared.enabled() ? prepared.hint() : "";
                                        config = next;
                                        settings = prepared;
                                        refreshLabels();
                                        updating = false;
                                        // Runs with update=true, so only players whose groups,
                                        // bypass state or settings instance changed are queued; a
                                        // new settings instance always counts as changed.
                                        for (final var p : plugin.getServer().getOnlinePlayers()) {
                                            refresh(p, true);
                                        }
                                        logCapability();
                                        if (!Objects.equals(oldHint, newHint)) {
                                            plugin.refreshResourcePack(line -> {
                                                if (actor != null) {
                                                    TextSender.send(actor, line);
                                                }
                                            });
                                        }
                                        if (actor != null) {
                                            send(actor, edit == null ? Messages.HIDE_RELOADED
                                                    : Messages.HIDE_UPDATED);
                                            audit(actor, "applied");
                                        }
                                    });
                                } catch (final Exception failure) {
                                    failed(actor, failure);
                                }
                            });
                        } catch (final Exception invalid) {
                            // prepare() failed, so the new config is discarded and the old
                            // settings stay live.
                            updating = false;
                            plugin.logger().warning("Hide reload refused: " + invalid.getMessage());
                            if (actor != null) {
                                send(actor, Messages.HIDE_FAILED);
                            }
                        }
                    });
                } catch (final Exception invalid) {
                    failed(actor, invalid);
                }
            });
        } catch (final RejectedExecutionException busy) {
            updating = false;
            if (actor != null) {
                send(actor, Messages.HIDE_BUSY);
            }
        }
    }

    /**
     * Only the exception's class name is logged. The flag is reset on the server thread, where the
     * apply step also resets it.
     */
    private void failed(final CommandSender actor, final Exception failure) {
        plugin.logger().warning("Hide update failed: " + failure.getClass().getSimpleName());
        plugin.getScheduler().runOnServer(() -> {
            if (closed) {
                return;
            }
            updating = false;
            if (actor != null) {
                send(actor, Messages.HIDE_FAILED);
            }
        });
    }

    /**
     * The previous bytes go to hide.yml.before-edit. The new text is written to a temp file in the
     * same directory so the move stays on one file store and can be atomic. The finally block only
     * has something to delete when the move did not happen.
     */
    private void save(final YamlConfiguration next) throws IOException {
        final var before = Files.readAllBytes(file);
        final var temp = Files.createTempFile(file.getParent(), ".allium-hide-", ".tmp");
        try {
            Files.writeString(temp, next.saveToString(), StandardCharsets.UTF_8);
            Files.write(file.resolveSibling("hide.yml.before-edit"), before);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /**
     * Messages are dropped after close or once a player has left, since pipeline callbacks can
     * finish much later.
     */
    private void send(final CommandSender to, final Messages key, final String... args) {
        if (!closed && (!(to instanceof Player p) || p.isOnline())) {
            plugin.getMessageManager().send(to, key, args);
        }
    }

    // ──────────────────────────────────────────────────────────────────
    // Administration
    // ──────────────────────────────────────────────────────────────────

    public void admin(final CommandSender actor, final String[] args) {
        // The default usage sink reports INVALID_ARGS with the usage string.
        admin(actor, args, usage -> plugin.getMessageManager().send(actor, Messages.INVALID_ARGS,
                "{usage}", usage));
    }

    /**
     * Each audit line is written before update(), so it records the request even if the update
     * later reports busy or fails. IllegalArgumentException caught here only comes from
     * synchronous validation. Unmatched input falls through to the usage sink.
     */
    public void admin(final CommandSender actor, final String[] args,
                      final Consumer<String> usage) {
        if (!actor.hasPermission(ADMIN)) {
            send(actor, Messages.NO_PERMISSION);
            return;
        }
        try {
            if (args.length == 0 || args[0].equals("status")) {
                send(actor, Messages.HIDE_INFO, "{message}", "enabled=" + settings.enabled()
                        + ", groups=" + String.join(", ", settings.policy().groupNames())
                        + ", packet-filter=" + (packets != null));
                return;
            }
            if (args[0].equals("reload") && args.length == 1) {
                update(actor, null);
                return;
            }
            if (args[0].equals("enabled") && args.length == 2
                    && Set.of("true", "false").contains(args[1])) {
                final var on = Boolean.parseBoolean(args[1]);
                audit(actor, "enabled");
                update(actor, c -> c.set("settings.enabled", on));
                return;
            }
            // Players the actor cannot see are reported as not found. The rest of the arguments
            // are joined into a single command line.
            if (args[0].equals("resolve") && args.length >= 3) {
                final var target = plugin.getServer().getPlayerExact(args[1]);
                if (target == null || !PlayerNameVisibility.canSeeTarget(actor, target)) {
                    send(actor, Messages.CHAT_PLAYER_NOT_FOUND);
                    return;
                }
                final var line = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
                final var d = permissions.resolve(target, line, commands,
                        settings.permissionOverrides());
                send(actor, Messages.HIDE_PERMISSION,
                        "{player}", target.getName(), "{command}", d.label(),
                        "{source}", d.source().name(),
                        "{permission}", Objects.toString(d.permission(), "native/unknown"),
                        "{allowed}", Boolean.toString(d.allowed()));
                return;
            }
            // Any existing override row for the same root is replaced by a new one appended at the
            // end. "fix heal my.perm" leaves exactly one row {command: heal, permission: my.perm}.
            if (args[0].equals("fix") && args.length == 3) {
                final var label = HidePolicy.root(args[1]);
                final var permission = args[2];
                audit(actor, "permission-map");
                update(actor, c -> {
                    final var rows = new ArrayList<>(c.getMapList("permission-overrides"));
                    rows.removeIf(r -> label.equals(r.get("command")));
                    rows.add(Map.of("command", label, "permission", permission));
                    c.set("permission-overrides", rows);
                });
                return;
            }
            if (args[0].equals("unfix") && args.length == 2) {
                final var label = HidePolicy.root(args[1]);
                audit(actor, "permission-unmap");
                update(actor, c -> {
                    final var rows = new ArrayList<>(c.getMapList("permission-overrides"));
                    rows.removeIf(r -> label.equals(r.get("command")));
                    c.set("permission-overrides", rows);
                });
                return;
            }
            if (args[0].equals("group")) {
                groupAdmin(actor, Arrays.copyOfRange(args, 1, args.length), usage);
                return;
            }
        } catch (final IllegalArgumentException invalid) {
            send(actor, Messages.HIDE_FAILED);
            return;
        }
        if (!closed) {
            usage.accept(args.length > 0 && Set.of("enabled", "resolve", "fix", "unfix").contains(args[0])
                    ? "/allium hide " + args[0] : "/allium hide");
        }
    }

    /**
     * The name is lowercased and must match [a-z0-9_-] with 1 to 64 characters; otherwise the
     * IllegalArgumentException becomes HIDE_FAILED in admin(). create is checked before the
     * existence test because the group is not yet in settings.
     */
    private void groupAdmin(final CommandSender actor, final String[] args,
                            final Consumer<String> usage) {
        if (args.length < 2) {
            usage.accept("/allium hide group");
            return;
        }
        final var name = args[0].toLowerCase(Locale.ROOT);
        final var action = args[1];
        if (!name.matches("[a-z0-9_-]{1,64}")) {
            throw new IllegalArgumentException("group name");
        }
        if (action.equals("create") && args.length == 3
                && Set.of("whitelist", "blacklist").contains(args[2])) {
            final var white = args[2].equals("whitelist");
            audit(actor, "group-create");
            update(actor, c -> {
                if (c.contains("groups." + name)) {
                    throw new IllegalArgumentException("group exists");
                }
                c.set("groups." + name + ".whitelist", white);
                c.set("groups." + name + ".commands", List.of());
                // New groups start with only the "^" completion rule; commands and
                // completion paths are granted afterwards.
                c.set("groups." + name + ".tabcompletes", List.of("^"));
            });
            return;
        }
        if (!settings.policy().groupNames().contains(name)) {
            throw new IllegalArgumentException("unknown group");
        }
        if (action.equals("whitelist") && args.length == 3
                && Set.of("true", "false").contains(args[2])) {
            audit(actor, "group-mode");
            update(actor, c -> c.set(groupPath(c, name) + ".whitelist",
                    Boolean.parseBoolean(args[2])));
            return;
        }
        // The comma list is split with blank items dropped, so "a,,b" stores [a, b].
        if (action.equals("inherit") && args.length == 4
                && Set.of("commands", "tabcompletes").contains(args[2])) {
            audit(actor, "group-inherit");
            update(actor, c -> c.set(groupPath(c, name) + ".inherits." + args[2],
                    Arrays.stream(args[3].split(",")).filter(v -> !v.isBlank()).toList()));
            return;
        }
        // The scope flag is optional and defaults to both lists, with -ct accepted as a synonym.
        // Rules are the remaining arguments joined by spaces and then split on commas, so "add -c
        // home set,spawn" adds "home set" and "spawn" to commands only.
        if (Set.of("add", "remove", "check").contains(action) && args.length >= 3) {
            var start = 2;
            var flag = "-tc";
            if (args[start].startsWith("-")) {
                flag = args[start++];
                if (!Set.of("-c", "-t", "-tc", "-ct").contains(flag)) {
                    throw new IllegalArgumentException("scope");
                }
            }
            if (start >= args.length) {
                throw new IllegalArgumentException("rule missing");
            }
            final var rules = Arrays.stream(String.join(" ", Arrays.copyOfRange(args, start, args.length)).split(","))
                    .map(HidePolicy::normalize)
                    .toList();
            final var scopes = flag.equals("-c") ? List.of("commands")
                    : flag.equals("-t") ? List.of("tabcompletes")
                    : List.of("commands", "tabcompletes");
            // Evaluates the group alone, as currently loaded, for both execution and completion;
            // the scope flag plays no part here.
            if (action.equals("check")) {
                final var g = settings.policy().select(List.of(name)).get(0);
                for (final var rule : rules) {
                    send(actor, Messages.HIDE_INFO, "{message}", name + " " + rule
                            + ": command=" + g.allows(rule, false)
                            + ", tab=" + g.allows(rule, true));
                }
                return;
            }
            audit(actor, "group-" + action);
            update(actor, c -> {
                for (final var scope : scopes) {
                    final var path = groupPath(c, name) + "." + scope;
                    // LinkedHashSet keeps the existing order and ignores duplicate additions.
                    final var values = new LinkedHashSet<>(c.getStringList(path));
                    if (action.equals("add")) {
                        values.addAll(rules);
                    } else {
                        values.removeAll(rules);
                    }
                    c.set(path, List.copyOf(values));
                }
            });
            return;
        }
        usage.accept("/allium hide group");
    }

    /**
     * Looks up the real key ignoring case, because names arrive lowercased while keys in the file
     * may not be. A missing section or group throws inside the edit and ends in failed().
     */
    private static String groupPath(final YamlConfiguration c, final String name) {
        final var g = c.getConfigurationSection("groups");
        if (g == null) {
            throw new IllegalArgumentException("missing groups");
        }
        return "groups." + g.getKeys(false).stream()
                .filter(v -> v.equalsIgnoreCase(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("missing group"));
    }

    /**
     * Players are identified by UUID and every other sender as CONSOLE.
     */
    private void audit(final CommandSender actor, final String action) {
        plugin.logger().info("Hide settings action=" + action + " actor=" + (actor instanceof Player p
                ? p.getUniqueId() : "CONSOLE"));
    }

    /**
     * Suggestions depend on the argument position. The last argument, lowercased, is the prefix,
     * and the result is sorted and capped at 128 entries.
     */
    public List<String> complete(final CommandSender actor, final String[] args) {
        if (!actor.hasPermission(ADMIN)) {
            return List.of();
        }
        final var prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        Collection<String> values = List.of();
        if (args.length <= 1) {
            values = List.of("status", "reload", "enabled", "group", "resolve", "fix", "unfix");
        } else if (args[0].equals("group")) {
            if (args.length == 2) {
                values = settings.policy().groupNames();
            } else if (args.length == 3) {
                values = List.of("create", "add", "remove", "check", "whitelist", "inherit");
            } else if (args.length == 4) {
                values = List.of("-c", "-t", "-tc");
            }
        } else if (args[0].equals("enabled")) {
            values = List.of("true", "false");
        } else if (args[0].equals("resolve") && args.length == 2) {
            values = plugin.getServer().getOnlinePlayers().stream()
                    .filter(p -> PlayerNameVisibility.canSeeTarget(actor, p))
                    .map(Player::getName)
                    .toList();
        } else if (Set.of("fix", "unfix").contains(args[0]) && args.length == 2) {
            values = commands.keySet();
        }
        return values.stream().filter(v -> v.startsWith(prefix)).sorted().limit(128).toList();
    }

    /**
     * closed is set first so timer runs, handlers and pending pipeline callbacks all return early.
     * shutdown() still lets already-submitted pool tasks run, and their server-thread steps then
     * see closed.
     */
    @Override
    public void close() {
        closed = true;
        timer.cancel();
        HandlerList.unregisterAll(this);
        if (packets != null) {
            packets.close();
        }
        io.shutdown();
        viewers.clear();
        poll.clear();
        refresh.clear();
        refreshQueued.clear();
    }
}
