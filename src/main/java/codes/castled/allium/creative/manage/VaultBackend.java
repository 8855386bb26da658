/*
 * Adapts a Vault `Permission` service to the permission backend contract by wrapping its
 * synchronous calls in completed or failed futures. `find` returns an instance only when the Vault
 * plugin is present and a registered, enabled service loads. Group names are resolved
 * case-insensitively through the service's group list before any group read or write. Every check
 * and change passes a null world, and any `RuntimeException` from the service becomes a failed
 * future instead of being thrown.
 */
package codes.castled.allium.creative.manage;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.jetbrains.annotations.Nullable;

/**
 * Backend over Vault's {@code Permission} service. Vault has no
 * "not set" state, so reads only report whether a node is held.
 */
final class VaultBackend implements PermissionBackend {

    private final Server server;
    private final Permission permission;

    private VaultBackend(Server server, Permission permission) {
        this.server = server;
        this.permission = permission;
    }

    /** @return null when Vault is absent or provides no usable service */
    @Nullable
    static VaultBackend find(Server server) {
        // The plugin check comes before any Vault class is touched, and the `LinkageError` catch
        // covers a Vault API that cannot be linked.
        if (server.getPluginManager().getPlugin("Vault") == null) {
            return null;
        }
        try {
            Permission permission = server.getServicesManager().load(Permission.class);
            // No registered provider, or a disabled one, gives null.
            return permission == null || !permission.isEnabled() ? null
                    : new VaultBackend(server, permission);
        } catch (LinkageError notReady) {
            return null;
        }
    }

    @Override
    public String name() {
        // This label also appears in the refusal message from `writeNode`.
        return "Vault (" + permission.getName() + ")";
    }

    @Override
    public boolean canWrite() {
        return true;
    }

    @Override
    public boolean knowsSetNodes() {
        return false; // playerHas()/groupHas() are true through inheritance too
    }

    @Override
    public List<String> groups() {
        // Without group support the list is empty, so `group` returns null and every group read or
        // write fails with "no group".
        if (!permission.hasGroupSupport()) {
            return List.of();
        }
        String[] groups = permission.getGroups();
        // A null array from the service is treated as no groups; names sort case-insensitively, so
        // "admin" comes before "Builder".
        return groups == null ? List.of() : Arrays.stream(groups)
                .sorted(String.CASE_INSENSITIVE_ORDER).toList();
    }

    @Override
    @Nullable
    public String group(String name) {
        // A linear scan over a freshly fetched list returns the first case-insensitive match, so
        // "builder" resolves to "Builder".
        return groups().stream()
                .filter(group -> group.equalsIgnoreCase(name))
                .findFirst()
                .orElse(null);
    }

    @Override
    public CompletableFuture<Map<CreativeFlag, FlagValue>> read(CreativeHolder holder) {
        try {
            Map<CreativeFlag, FlagValue> out = new EnumMap<>(CreativeFlag.class);
            // The group is resolved once, before the loop, so an unknown group fails before any
            // flag is queried.
            String group = holder.isGroup() ? group(holder.name()) : null;
            if (holder.isGroup() && group == null) {
                return CompletableFuture.failedFuture(new IllegalArgumentException(
                        "no group " + holder.name()));
            }
            OfflinePlayer player = holder.isGroup() ? null
                    : server.getOfflinePlayer(holder.uuid());
            for (CreativeFlag flag : CreativeFlag.values()) {
                boolean has = holder.isGroup()
                        ? permission.groupHas((String) null, group, flag.node())
                        : permission.playerHas(null, player, flag.node());
                // The first value is always null because Vault cannot show where a node is set,
                // and the reason text is empty.
                out.put(flag, new FlagValue(null, has, false, ""));
            }
            return CompletableFuture.completedFuture(out);
        } catch (RuntimeException failure) {
            return CompletableFuture.failedFuture(failure);
        }
    }

    @Override
    public CompletableFuture<Void> writeNode(CreativeHolder holder, String node,
                                             boolean give, Actor actor) {
        // Vault reports whether the change was applied; a refusal fails the future.
        try {
            boolean changed;
            if (holder.isGroup()) {
                String group = group(holder.name());
                if (group == null) {
                    return CompletableFuture.failedFuture(new IllegalArgumentException(
                            "no group " + holder.name()));
                }
                // Group changes use the resolved name, so the spelling the service itself returned
                // is the one modified.
                changed = give ? permission.groupAdd((String) null, group, node)
                        : permission.groupRemove((String) null, group, node);
            } else {
                OfflinePlayer player = server.getOfflinePlayer(holder.uuid());
                changed = give ? permission.playerAdd(null, player, node)
                        : permission.playerRemove(null, player, node);
            }
            // A false return from the add or remove call becomes a failed future with
            // `IllegalStateException`.
            return changed ? CompletableFuture.completedFuture(null)
                    : CompletableFuture.failedFuture(new IllegalStateException(
                    name() + " refused the change"));
        } catch (RuntimeException failure) {
            return CompletableFuture.failedFuture(failure);
        }
    }
}
