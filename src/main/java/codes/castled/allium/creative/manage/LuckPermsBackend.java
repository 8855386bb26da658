/*
 * Adapts the LuckPerms API to the permission backend contract: group names and users are resolved
 * through the group and user managers, reads work out every creative flag from the holder's cached
 * permission data, and writes edit the holder's own nodes before logging the change. `find` builds
 * an instance only when the LuckPerms plugin is enabled and its provider can be obtained. For a
 * user who is not in memory, `read` first loads that user asynchronously, while `holds` looks only
 * at users already loaded. `writeNode` runs three steps in order: the node edit, an optional
 * messaging push, then the action-log submission.
 */
package codes.castled.allium.creative.manage;

import java.time.Instant;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.actionlog.Action;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.cacheddata.Result;
import net.luckperms.api.model.PermissionHolder;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.types.PermissionNode;
import net.luckperms.api.util.Tristate;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/**
 * LuckPerms implementation. Reads from the cached permission data (an
 * offline user is loaded first). Writes go through {@code modifyGroup} /
 * {@code modifyUser}, then record an action in the LuckPerms action log.
 */
final class LuckPermsBackend implements PermissionBackend {

    /**
     * Source UUID written to the action log when the actor has no UUID of its own, as for a change
     * made from the console.
     */
    private static final UUID CONSOLE = new UUID(0, 0);

    private final LuckPerms api;

    LuckPermsBackend(LuckPerms api) {
        this.api = api;
    }

    /** @return null when LuckPerms is not running; never throws */
    @Nullable
    static LuckPermsBackend find(Server server) {
        Plugin plugin = server.getPluginManager().getPlugin("LuckPerms");
        if (plugin == null || !plugin.isEnabled()) {
            return null;
        }
        // `LuckPermsProvider.get` throws `IllegalStateException` when the API is not loaded yet,
        // and a `LinkageError` means the API classes cannot be linked; either way the caller gets
        // null instead of an exception.
        try {
            return new LuckPermsBackend(LuckPermsProvider.get());
        } catch (IllegalStateException | LinkageError notReady) {
            return null;
        }
    }

    @Override
    public String name() {
        return "LuckPerms";
    }

    @Override
    public boolean canWrite() {
        return true;
    }

    @Override
    public boolean knowsSetNodes() {
        return true;
    }

    @Override
    public List<String> groups() {
        // Only groups currently loaded in LuckPerms are listed, sorted in natural `String` order.
        return api.getGroupManager().getLoadedGroups().stream()
                .map(Group::getName)
                .sorted()
                .toList();
    }

    @Override
    @Nullable
    public String group(String name) {
        // The lookup key is lowercased with the root locale, so "Builder" finds a group stored as
        // "builder", and the stored name is what comes back.
        Group group = api.getGroupManager().getGroup(name.toLowerCase(Locale.ROOT));
        return group == null ? null : group.getName();
    }

    @Override
    public CompletableFuture<Map<CreativeFlag, FlagValue>> read(CreativeHolder holder) {
        if (holder.isGroup()) {
            Group group = api.getGroupManager().getGroup(holder.name().toLowerCase(Locale.ROOT));
            // An unknown group fails the future with `IllegalArgumentException` rather than
            // returning an empty map.
            return group == null
                    ? CompletableFuture.failedFuture(new IllegalArgumentException(
                    "no group " + holder.name()))
                    : CompletableFuture.completedFuture(values(group, false));
        }
        User loaded = api.getUserManager().getUser(holder.uuid());
        // A loaded user is used at once; otherwise the values are computed only when `loadUser`
        // completes.
        CompletableFuture<User> user = loaded != null
                ? CompletableFuture.completedFuture(loaded)
                : api.getUserManager().loadUser(holder.uuid(), holder.name());
        return user.thenApply(u -> values(u, true));
    }

    /**
     * Gives each flag one value, checked in this order: a defined resolved state, then the bypass
     * node for flags it covers, then a null result for users or false for groups. Bypass is
     * resolved once, before the loop. Example: a group whose bypass resolves TRUE gets true with
     * reason "bypass" for each covered flag that is otherwise undefined.
     */
    private static Map<CreativeFlag, FlagValue> values(PermissionHolder holder, boolean user) {
        CachedPermissionData data = holder.getCachedData().getPermissionData();
        boolean bypass = data.checkPermission(CreativeFlag.BYPASS.node()) == Tristate.TRUE;
        Map<CreativeFlag, FlagValue> out = new EnumMap<>(CreativeFlag.class);
        for (CreativeFlag flag : CreativeFlag.values()) {
            // The holder's own global node, kept separately so callers can tell "set here" from
            // inherited even when both resolve the same way.
            Boolean set = own(holder, flag.node());
            Tristate state = data.checkPermission(flag.node());
            FlagValue value;
            if (state != Tristate.UNDEFINED) {
                value = new FlagValue(set, state.asBoolean(), true,
                        set != null ? "set here" : "inherited");
            } else if (bypass && flag.coveredByBypass()) {
                value = new FlagValue(set, true, true, "bypass");
            } else if (user) {
                value = new FlagValue(set, null, true, "default");
            } else {
                value = new FlagValue(set, false, true, "not set");
            }
            out.put(flag, value);
        }
        return out;
    }

    /**
     * The value set on this holder in its <em>own</em> node set (global
     * context), or null when unset there.
     */
    @Nullable
    private static Boolean own(PermissionHolder holder, String node) {
        // The first node whose key matches and whose context set is empty wins; nodes limited to a
        // context such as a world are skipped.
        for (Node candidate : holder.getNodes()) {
            if (candidate.getKey().equals(node) && candidate.getContexts().isEmpty()) {
                return candidate.getValue();
            }
        }
        return null;
    }

    @Override
    public Boolean holds(CreativeHolder holder, String permission) {
        if (holder.isGroup()) {
            // Groups are not checked here, and null means "unknown" to the caller.
            return null;
        }
        User user = api.getUserManager().getUser(holder.uuid());
        if (user == null) {
            return null; // not loaded — unknown, not false
        }
        // TRUE only when the permission resolves to true through an actual node.
        Result<Tristate, Node> result = user.getCachedData().getPermissionData().queryPermission(permission);
        // `queryPermission` also reports which node produced the result, so a TRUE with no node
        // behind it does not count.
        return result.result() == Tristate.TRUE && result.node() != null;
    }

    @Override
    public CompletableFuture<Void> writeNode(CreativeHolder holder, String permission,
                                             boolean give, Actor actor) {
        // Every global node with this key, true or false, is removed first, so `give` false leaves
        // the key unset rather than false, and `give` true never adds a duplicate.
        Consumer<PermissionHolder> change = target -> {
            target.data().clear(node -> node.getKey().equals(permission)
                    && node.getContexts().isEmpty());
            if (give) {
                target.data().add(PermissionNode.builder(permission).value(true).build());
            }
        };

        CompletableFuture<Void> saved = holder.isGroup()
                ? api.getGroupManager().modifyGroup(holder.name().toLowerCase(Locale.ROOT), change::accept)
                : api.getUserManager().modifyUser(holder.uuid(), change::accept);

        // The log entry is built only after the save completes; if the save fails, this step is
        // skipped and the failure reaches the caller.
        return saved.thenCompose(done -> {
            Action.Builder builder = api.getActionLogger().actionBuilder()
                    .timestamp(Instant.now())
                    .source(actor.uuid() == null ? CONSOLE : actor.uuid())
                    .sourceName(actor.name())
                    .targetType(holder.isGroup() ? Action.Target.Type.GROUP : Action.Target.Type.USER)
                    .targetName(holder.isGroup() ? holder.name().toLowerCase(Locale.ROOT) : holder.name())
                    .description(give
                            ? "permission set " + permission + " true"
                            : "permission unset " + permission);
            if (!holder.isGroup()) {
                builder.target(holder.uuid());
            }
            Action action = builder.build();
            // Propagate the change through the messaging service, if one is configured:
            // a full update for a group, a user update for a single user.
            api.getMessagingService().ifPresent(messaging -> {
                if (holder.isGroup()) {
                    messaging.pushUpdate();
                } else {
                    // The user update is sent only after a fresh `loadUser` resolves, and the
                    // returned future does not wait for it.
                    api.getUserManager().loadUser(holder.uuid()).thenAccept(messaging::pushUserUpdate);
                }
            });
            // The returned future completes when the action-log submission does.
            return api.getActionLogger().submit(action);
        });
    }
}
