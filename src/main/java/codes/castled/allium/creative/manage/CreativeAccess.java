package codes.castled.allium.creative.manage;

import codes.castled.allium.PluginStart;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.jetbrains.annotations.Nullable;

/**
 * Picks the {@link PermissionBackend} adapter for this server and forwards to it.
 *
 * <p>LuckPerms is used only when its plugin is enabled, otherwise Vault is tried. Both lookups catch
 * {@link LinkageError} so a missing or broken soft dependency falls through to the next option. With neither present
 * the read-only backend is used, which reports {@code canWrite} as false.
 */
public final class CreativeAccess {

    /** Manage the creative flags of other players and groups. */
    public static final String PERMISSION_MANAGE = "allium.gamemode.creative.manage";

    private final PluginStart plugin;

    public CreativeAccess(PluginStart plugin) {
        this.plugin = plugin;
    }

    /** The adapter this server runs, looked up again on every call. */
    public PermissionBackend backend() {
        // Nothing is cached, so enabling or disabling LuckPerms or Vault at runtime takes effect
        // on the next read or write.
        return current(plugin.getServer());
    }

    /** LuckPerms first when enabled, then Vault, otherwise read-only. */
    public static PermissionBackend current(Server server) {
        PluginManager pm = server.getPluginManager();
        Plugin lp = pm.getPlugin("LuckPerms");
        // A LuckPerms jar that is loaded but disabled is skipped, and so is one whose API lookup
        // returns null, both falling through to Vault.
        if (lp != null && lp.isEnabled()) {
            try {
                PermissionBackend found = LuckPermsBackend.find(server);
                if (found != null) return found;
            }
            catch (LinkageError ignored) {
                // the soft dependency is absent or only partly on our classpath, fall through to Vault
            }
        }
        // Vault is tried whether or not it is enabled; only its presence in the plugin manager is
        // checked.
        if (pm.getPlugin("Vault") != null) {
            try {
                PermissionBackend found = VaultBackend.find(server);
                if (found != null) return found;
            }
            catch (LinkageError ignored) {
                // the soft dependency is absent or only partly on our classpath, fall through to read-only
            }
        }
        return ReadOnly.INSTANCE;
    }

    /**
     * Reads the holder's flags, fills in what the backend could not supply from the online or offline player, and
     * delivers the result on the server thread.
     */
    public void read(CreativeHolder holder, BiConsumer<Map<CreativeFlag, FlagValue>, Throwable> done) {
        // The backend is captured once so resolve sees the same adapter that served the read, even
        // if plugins change in between.
        PermissionBackend backend = backend();
        CompletableFuture<Map<CreativeFlag, FlagValue>> read;
        try {
            read = backend.read(holder);
        }
        catch (RuntimeException e) {
            // A backend that throws synchronously is turned into a failed future so the callback
            // still runs once, on the server thread.
            read = CompletableFuture.failedFuture(e);
        }
        read.whenComplete((values, error) -> plugin.getScheduler().runOnServer(() -> {
            // Futures wrap failures from dependent stages in CompletionException; the cause is
            // unwrapped so callers see the backend's own exception.
            Throwable failure = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
            // Exactly one of the two arguments is non-null: resolved values on success, the
            // failure otherwise.
            done.accept(failure == null ? resolve(holder, values, backend) : null, failure);
        }));
    }

    /**
     * A group stays as the backend reported it. For a player, the online player's permissions decide the effective
     * value; an offline player falls back to the op default for flags the backend left unresolved.
     */
    private Map<CreativeFlag, FlagValue> resolve(CreativeHolder holder, Map<CreativeFlag, FlagValue> read, PermissionBackend backend) {
        if (holder.isGroup()) return read;
        Player online = plugin.getServer().getPlayer(holder.uuid());
        OfflinePlayer offline = online != null ? online : plugin.getServer().getOfflinePlayer(holder.uuid());
        Map<CreativeFlag, FlagValue> out = new EnumMap<>(CreativeFlag.class);
        for (CreativeFlag flag : CreativeFlag.values()) {
            FlagValue value = read.get(flag);
            // Every flag must be present in the backend's map; a missing entry would throw a
            // NullPointerException on value.effective().
            boolean unresolved = value.effective() == null || value.source().equals("default");
            Boolean effective = value.effective();
            String source = value.source();
            if (online != null) {
                // An online player's live permission check always wins over the stored value, so
                // bypass, inheritance and op are reflected.
                effective = online.hasPermission(flag.node());
                // When the backend reports set nodes and one was found, its source is kept;
                // otherwise the source is replaced.
                if (unresolved || !backend.knowsSetNodes()) {
                    // the value came from the online player rather than a node the backend knows about
                    source = unresolved && online.isOp() ? "op default" : backend.knowsSetNodes() ? "default" : "online";
                }
            }
            else if (unresolved) {
                // offline and nothing set: only the op status is available
                effective = offline.isOp();
                // An offline op is assumed to hold the flag by default; everyone else is reported
                // as not having it.
                source = effective ? "op default" : "default";
            }
            // The set value and setKnown are passed through unchanged; only effective and source
            // are resolved here.
            out.put(flag, new FlagValue(value.set(), effective, value.setKnown(), source));
        }
        return out;
    }

    /**
     * Completion runs on the server thread. Logging sits here so every successful write, from the menu, a command, or
     * an external caller, is recorded.
     */
    public void write(CommandSender actor, CreativeHolder holder, CreativeFlag flag, boolean give,
                      Consumer<Throwable> done) {
        PermissionBackend backend = backend();
        // Refused before building the actor so a read-only server never reaches backend.write.
        if (!backend.canWrite()) {
            done.accept(new UnsupportedOperationException("no permissions plugin"));
            return;
        }
        PermissionBackend.Actor who = new PermissionBackend.Actor(
            actor instanceof Player player ? player.getUniqueId() : null, actor.getName());
        CompletableFuture<Void> change;
        try {
            change = backend.write(holder, flag, give, who);
        }
        catch (RuntimeException e) {
            change = CompletableFuture.failedFuture(e);
        }
        change.whenComplete((ignored, error) -> plugin.getScheduler().runOnServer(() -> {
            Throwable failure = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
            if (failure == null) {
                // Only successful writes are logged, after completion, so a failed change never
                // appears as granted.
                plugin.logger().info("Creative manager: " + actor.getName() + (give ? " gave " : " removed ") + flag.node()
                    + (give ? " to " : " from ") + holder.describe() + " (" + backend.name() + ").");
            }
            done.accept(failure);
        }));
    }

    /** No permissions plugin to talk to. Reads report every flag unknown and the consumer disables its write buttons. */
    static final class ReadOnly implements PermissionBackend {

        static final ReadOnly INSTANCE = new ReadOnly();

        @Override
        public String name() {
            return "none";
        }

        @Override
        public boolean canWrite() {
            return false;
        }

        @Override
        public boolean knowsSetNodes() {
            return false;
        }

        @Override
        public List<String> groups() {
            return List.of();
        }

        @Override
        public @Nullable String group(String name) {
            return null;
        }

        @Override
        public CompletableFuture<Map<CreativeFlag, FlagValue>> read(CreativeHolder holder) {
            // There are no groups without a permissions plugin, so a group read always fails.
            if (holder.isGroup()) return CompletableFuture.failedFuture(new IllegalArgumentException("no group " + holder.name()));
            // nothing is known here, every flag is reported unset with the default source
            Map<CreativeFlag, FlagValue> out = new EnumMap<>(CreativeFlag.class);
            // Unset with the "default" source makes resolve treat every flag as unresolved and
            // fill it from the player.
            for (CreativeFlag flag : CreativeFlag.values()) out.put(flag, new FlagValue(null, null, false, "default"));
            return CompletableFuture.completedFuture(out);
        }

        @Override
        public CompletableFuture<Void> writeNode(CreativeHolder holder, String node, boolean give, PermissionBackend.Actor actor) {
            return CompletableFuture.failedFuture(new UnsupportedOperationException("no permissions plugin"));
        }
    }
}
