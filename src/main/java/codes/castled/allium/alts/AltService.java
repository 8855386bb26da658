/*
 * Records each joining player's address on the I/O executor, and also does this for players
 * already online at enable. When the account is a non-exempt alt, it hops back to the server
 * thread to add the configured group and to alert other players who hold the alerts permission.
 * Settings is a volatile snapshot that is re-read on reload, and a failed read keeps the previous
 * one. Group changes go through a LuckPerms console command when that plugin is enabled, else
 * through a Vault provider with group support, else nowhere. summary exposes the same history to
 * callers as a CompletableFuture.
 */
package codes.castled.allium.alts;

import codes.castled.allium.PluginStart;
import codes.castled.allium.message.Messages;
import codes.castled.allium.naming.NameCache;
import codes.castled.allium.naming.PlayerNameRepository;

import java.net.InetSocketAddress;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/**
 * Records each login's address, detects logins from an address another
 * account used first, grants the configured parent group, and alerts staff.
 * Database work runs on the I/O executor; player changes run back on the
 * server thread.
 */
public final class AltService implements Listener {
    public static final String PERMISSION_EXEMPT = "allium.altexempt";
    public static final String PERMISSION_ALERTS = "allium.alerts";

    private final PluginStart plugin;
    private final AltRepository repository;
    private final PlayerNameRepository names;
    private final Executor io;
    /**
     * Volatile because reloadSettings swaps it while executor tasks and server-thread callbacks
     * read it.
     */
    private volatile Settings settings;
    /**
     * Set by disable, so queued server-thread callbacks do nothing afterwards; executor tasks
     * still run their database work.
     */
    private volatile boolean closed;
    private volatile boolean warnedNoBackend;

    public record Settings(boolean assignGroup, String group, boolean notifyStaff, int maxListed, boolean ignoreLocal) {
        /**
         * A missing section yields the defaults: assign and notify on, group alt, ten listed, and
         * local addresses ignored. max-listed is clamped to 1..50, so 0 becomes 1 and 200 becomes
         * 50.
         */
        static Settings read(@Nullable ConfigurationSection c) {
            String group = c == null ? "alt" : c.getString("group", "alt");
            // The group is spliced into a LuckPerms console command and a group.<name> permission,
            // so only 1 to 64 letters, digits, underscores, dots and hyphens pass. Anything else
            // throws, which the constructor passes on and reloadSettings catches.
            if (group == null || !group.matches("[A-Za-z0-9_.-]{1,64}")) throw new IllegalArgumentException("alts.group must be a plain group name");
            return new Settings(c == null || c.getBoolean("assign-group", true), group,
                    c == null || c.getBoolean("notify-staff", true), Math.max(1, Math.min(50, c == null ? 10 : c.getInt("max-listed", 10))),
                    c == null || c.getBoolean("ignore-local-addresses", true));
        }
    }

    public record Summary(List<String> linkedNames, Optional<String> lastIp, boolean exempt) {}

    public AltService(PluginStart plugin, AltRepository repository, PlayerNameRepository names, Executor io) {
        this.plugin = plugin; this.repository = repository; this.names = names; this.io = io;
        this.settings = Settings.read(plugin.getConfig().getConfigurationSection("alts"));
    }

    public void enable() throws SQLException {
        // Tables are migrated before the listener is registered, so no join is recorded against a
        // missing table. Players already online are then checked as if they had just joined.
        repository.migrate();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        for (Player online : plugin.getServer().getOnlinePlayers()) check(online);
    }

    public void disable() { closed = true; HandlerList.unregisterAll(this); }

    public boolean reloadSettings() {
        try {
            settings = Settings.read(plugin.getConfig().getConfigurationSection("alts"));
            return true;
        } catch (IllegalArgumentException invalid) {
            plugin.logger().warning("Invalid alts settings; previous settings kept: " + invalid.getMessage());
            return false;
        }
    }

    public Settings settings() { return settings; }
    public AltRepository repository() { return repository; }

    /**
     * The address of a player as an IP string, or null when it cannot be
     * determined. Never attributes unknown players to one shared address.
     */
    static @Nullable String ipOf(Player player) {
        // Returns null for a missing or unresolved socket address, and check then skips the player
        // rather than recording a placeholder.
        InetSocketAddress address = player.getAddress();
        return address == null || address.getAddress() == null ? null : address.getAddress().getHostAddress();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) { check(event.getPlayer()); }

    private void check(Player player) {
        String ip = ipOf(player); if (ip == null) return;
        InetSocketAddress address = player.getAddress();
        // With ignoreLocal on, loopback and wildcard addresses are never recorded.
        if (settings.ignoreLocal() && address != null && address.getAddress() != null
                && (address.getAddress().isLoopbackAddress() || address.getAddress().isAnyLocalAddress())) return;
        // The time is taken before queueing, so the stored sighting reflects the join rather than
        // when the executor runs it.
        UUID uuid = player.getUniqueId(); long now = System.currentTimeMillis();
        execute(() -> {
            boolean alt; boolean exempt; List<String> linked;
            try {
                // record must run before isAlt, which joins on this account's own row. The
                // exemption and name lookups run only when they can change the outcome.
                repository.record(uuid, ip, now); alt = repository.isAlt(uuid, ip);
                exempt = alt && repository.exemption(uuid).isPresent();
                linked = alt && !exempt ? linkedNames(uuid) : List.of();
            } catch (SQLException e) { plugin.logger().warning("Could not record " + player.getName() + "'s IP for alt detection: " + e.getMessage()); return; }
            if (!alt || exempt) return;
            plugin.getScheduler().runOnServer(() -> {
                // The player may have quit, or the service may have been disabled, between
                // queueing and this callback.
                if (closed || !player.isOnline()) return;
                // One settings snapshot is used, so the assignment, the log line and the alert
                // name the same group even if a reload lands mid-callback.
                Settings current = settings;
                Assignment assignment = current.assignGroup() ? addGroup(player, current.group()) : Assignment.UNAVAILABLE;
                if (assignment == Assignment.ADDED)
                    plugin.logger().info("Alt detection: " + player.getName() + " shares an IP with " + String.join(", ", linked)
                            + "; added parent group " + current.group() + ".");
                // Alerts go out on ADDED and on UNAVAILABLE, which includes assignment being
                // turned off, but not on ALREADY. A flagged player already in the group therefore
                // does not alert staff on every join.
                if (current.notifyStaff() && assignment != Assignment.ALREADY) {
                    String accounts = linked.isEmpty() ? "?" : String.join(", ", linked);
                    for (Player staff : plugin.getServer().getOnlinePlayers())
                        if (staff.hasPermission(PERMISSION_ALERTS) && staff != player)
                            plugin.getMessageManager().send(staff, Messages.ALTS_DETECTED, "{player}", player.getName(), "{accounts}", accounts, "{group}", current.group());
                }
            });
        });
    }

    private List<String> linkedNames(UUID uuid) throws SQLException {
        List<String> out = new ArrayList<>();
        for (UUID other : repository.linkedAccounts(uuid, settings.maxListed()))
            out.add(nameOf(other));
        return out;
    }

    private String nameOf(UUID uuid) throws SQLException {
        // Names come from the plugin's name cache first, then the name repository, then the first
        // eight characters of the UUID, e.g. 123e4567 for 123e4567-e89b-12d3-a456-426614174000.
        Optional<NameCache.Entry> cached = plugin.getPlayerNames() == null ? Optional.empty() : plugin.getPlayerNames().cache().byUuid(uuid);
        if (cached.isPresent()) return cached.get().name();
        return names.byUuid(uuid).map(NameCache.Entry::name).orElse(uuid.toString().substring(0, 8));
    }

    public CompletableFuture<Summary> summary(UUID uuid) {
        CompletableFuture<Summary> result = new CompletableFuture<>();
        // The future completes exceptionally on a database or runtime error, or, through execute,
        // when the executor rejects the task.
        execute(() -> {
            try { result.complete(new Summary(linkedNames(uuid), repository.lastIp(uuid), repository.exemption(uuid).isPresent())); }
            catch (SQLException | RuntimeException e) { result.completeExceptionally(e); }
        }, result);
        return result;
    }

    public void execute(Runnable task, CompletableFuture<?> onRejected) {
        // Rejection is reported through the given future, so callers waiting on it are not left
        // hanging.
        try { io.execute(task); } catch (RejectedExecutionException rejected) { onRejected.completeExceptionally(rejected); }
    }

    private void execute(Runnable task) {
        try { io.execute(task); } catch (RejectedExecutionException rejected) { plugin.logger().warning("Alt detection queue is full; a join was not checked."); }
    }

    private boolean luckPerms() { Plugin lp = plugin.getServer().getPluginManager().getPlugin("LuckPerms"); return lp != null && lp.isEnabled(); }

    enum Assignment { ADDED, ALREADY, UNAVAILABLE }

    Assignment addGroup(Player player, String group) {
        // Holding group.<name> counts as already being a member, which also suppresses repeat
        // alerts.
        if (player.hasPermission("group." + group)) return Assignment.ALREADY;
        // With LuckPerms enabled, ADDED follows dispatchCommand's boolean result, and Vault is not
        // consulted.
        if (luckPerms()) return plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), "lp user " + player.getUniqueId() + " parent add " + group) ? Assignment.ADDED : Assignment.UNAVAILABLE;

        // no LuckPerms: use whatever Vault routes to, when it actually has a
        // registered permission provider with group support.
        VaultGroups vault = VaultGroups.find(plugin.getServer());
        if (vault == null) {
            if (!warnedNoBackend) {
                warnedNoBackend = true;
                plugin.logger().warning("Alt detection: cannot add group " + group + " to " + player.getName()
                        + " (no LuckPerms and no Vault permission provider with group support); staff are alerted instead. This is logged once.");
            }
            return Assignment.UNAVAILABLE;
        }
        if (vault.has(player, group)) return Assignment.ALREADY;
        return vault.add(player, group) ? Assignment.ADDED : Assignment.UNAVAILABLE;
    }

    /** Removes {@code group} from the target through LuckPerms or, failing that, Vault. */
    public void removeGroup(OfflinePlayer target, String group) {
        // The LuckPerms path issues the remove without checking membership. The Vault path removes
        // the group only when the player is in it, and with neither backend nothing happens.
        if (luckPerms()) { plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), "lp user " + target.getUniqueId() + " parent remove " + group); return; }
        VaultGroups vault = VaultGroups.find(plugin.getServer());
        if (vault != null && vault.has(target, group)) vault.remove(target, group);
    }
}
