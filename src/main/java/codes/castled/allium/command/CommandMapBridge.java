package codes.castled.allium.command;

import codes.castled.allium.command.spec.CommandSpec;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.Nullable;

/**
 * Bridges Allium's command declarations into the server's live CommandMap.
 *
 * <p>Covers three concerns:
 * <ol>
 *   <li><b>Yielding disabled-command labels</b> &mdash; when a family is listed in
 *       {@code disabled-commands}, Allium must not own its labels/aliases so that
 *       other plugins (e.g. Essentials) can register their own implementation.</li>
 *   <li><b>Muted-command self-test</b> &mdash; compares command identities across
 *       the entries of {@code knownCommands}.</li>
 *   <li><b>Sending newly-available commands</b> &mdash; calls
 *       {@code Server#syncCommands()} via reflection when present, and
 *       {@link Player#updateCommands()} for each online player.</li>
 * </ol>
 *
 * <h3>Access pattern</h3>
 * All predictable/stable API nodes (Server, Player) use direct calls.
 * The fragile nodes (SimpleCommandMap internals, CraftServer internals) are
 * isolated in {@link GuardedAccessor}.  The outer method decides whether to
 * proceed or fail gracefully.  Grep for {@code GuardedAccessor} to find every
 * site that touches internal fields.
 */
public final class CommandMapBridge {

    /**
     * Result of a successful guarded access path.
     */
    public record AccessReport(
            String serverClass,
            String commandMapClass,
            String commandMapResolution,
            String knownCommandsResolution,
            boolean syncCommandsSupported,
            CommandMap commandMap,
            Map<String, Command> knownCommands) {
    }

    private CommandMapBridge() {}

    /**
     * Removes one disabled command family's labels from the live CommandMap,
     * promotes shadowed fallbacks and refreshes player command trees. Returns
     * {@code false} when the CommandMap or its knownCommands cannot be accessed.
     *
     * <p>The Allium-owned {@link PluginCommand} wrapper is also unregistered
     * from the live CommandMap.
     */
    public static boolean yieldCommandFamily(Server server, Plugin plugin, CommandSpec spec) {
        // Warnings go to the plugin logger. When there is no plugin or logger, they are dropped.
        return yieldCommandFamily(server, plugin, spec, msg -> {
            if (plugin != null && plugin.getLogger() != null) plugin.getLogger().warning(msg);
        });
    }

    public static boolean yieldCommandFamily(Server server, Plugin plugin, CommandSpec spec,
                                             Consumer<String> diagnosticLogger) {
        AccessReport access = GuardedAccessor.inspectAndResolve(server, diagnosticLogger);
        // Nothing is changed unless both the map and knownCommands resolve, so a partial failure
        // leaves the CommandMap as it was.
        if (access == null || access.commandMap() == null || access.knownCommands() == null) {
            return false;
        }

        // Only a JavaPlugin can look up its PluginCommand. For other Plugin types, ownership is
        // decided by getPlugin() alone.
        PluginCommand alliumCommand = (plugin instanceof JavaPlugin jp)
                ? jp.getCommand(spec.canonicalName()) : null;

        yieldFromKnownCommands(access.knownCommands(), access.commandMap(), plugin,
                alliumCommand, spec);
        // A sync failure does not change the result, because knownCommands has already been
        // changed by this point.
        GuardedAccessor.syncAndRefreshPlayerCommands(server, diagnosticLogger);
        return true;
    }

    /**
     * Returns inspection metadata for declaration-only command hydration.
     */
    @Nullable
    public static AccessReport inspectPlatformAccess(Server server,
                                                     Consumer<String> diagnosticLogger) {
        return GuardedAccessor.inspectAndResolve(server, diagnosticLogger);
    }

    /**
     * Returns the live {@link CommandMap}, or {@code null} if it or its
     * knownCommands cannot be accessed.
     */
    @Nullable
    public static CommandMap resolveCommandMap(Server server) {
        AccessReport report =
                GuardedAccessor.inspectAndResolve(server, msg -> {});
        return report != null ? report.commandMap() : null;
    }

    /** Direct CommandMap lookup without knownCommands inspection. */
    @Nullable
    public static CommandMap resolveCommandMapDirect(@Nullable Server server) {
        return GuardedAccessor.resolveCommandMapOnly(server);
    }

    /**
     * Resolves a comparable identity for a command. For commands backed by a
     * {@code vanillaCommand} node, the redirect chain is followed and the
     * executable it leads to is returned; otherwise the command itself.
     */
    @Nullable
    public static Object canonicalCommandIdentity(@Nullable Command command) {
        if (command == null) return null;
        try {
            // getField only finds public fields, so a non-public vanillaCommand is treated as
            // absent and the command itself is returned.
            Field field = command.getClass().getField("vanillaCommand");
            Object node = field.get(command);
            if (node != null) {
                Method getRedirect = node.getClass().getMethod("getRedirect");
                // trySetAccessible does not throw on failure, so the invoke that follows may still
                // raise and fall back to the command.
                getRedirect.trySetAccessible();
                // At most 8 redirect hops are followed, so a redirect cycle longer than one node
                // still ends.
                for (int i = 0; i < 8; i++) {
                    Object next = getRedirect.invoke(node);
                    // A node that redirects to itself stops the walk.
                    if (next == null || next == node) break;
                    node = next;
                }
                return executableNodeIdentity(node);
            }
            return command;
        } catch (ReflectiveOperationException ignored) {
            return command;
        }
    }

    /**
     * Follows deterministic alternatives until an executable node is found. The
     * lexicographically first named child gives a stable identity for optional
     * aliases without hiding separate executable implementations.
     */
    private static Object executableNodeIdentity(Object root) throws ReflectiveOperationException {
        Object node = root;
        // Descent is capped at 32 levels, and the root is returned if no executable is reached
        // within that limit.
        for (int depth = 0; depth < 32; depth++) {
            Method getCommand;
            Method getChildren;
            try {
                getCommand = node.getClass().getMethod("getCommand");
                getChildren = node.getClass().getMethod("getChildren");
            } catch (NoSuchMethodException unsupported) { return node; }

            Object executable = getCommand.invoke(node);
            if (executable != null) return executable;

            Object childrenValue = getChildren.invoke(node);
            // A node with no executable and no children is returned as its own identity.
            if (!(childrenValue instanceof Collection<?> children) || children.isEmpty()) return node;

            Object selected = null;
            String selectedName = null;
            for (Object child : children) {
                String name = String.valueOf(child.getClass().getMethod("getName").invoke(child));
                // The child with the lexicographically smallest name is chosen, so identity does
                // not depend on iteration order. For children "b" and "a", "a" is followed.
                if (selected == null || name.compareTo(selectedName) < 0) {
                    selected = child;
                    selectedName = name;
                }
            }
            // A child that is the node itself would loop, so the root is used instead.
            if (selected == node) return root;
            node = selected;
        }
        return root;
    }

    /**
     * Muted-command coverage self-test. Requires object identity for every
     * default label and its same-owner fallback labels, and logs any mismatch.
     */
    public static void checkMutedCommandIdentities(CommandMap map, Collection<String> defaults,
                                                   Consumer<String> warning) {
        Set<String> checked = new HashSet<>();
        Map<String, Command> known = resolveKnownCommands(map);
        for (String entry : defaults) {
            // The label is normalised by trimming, dropping one leading "/", keeping the first
            // word and lowercasing. For example, " /Tp player" becomes "tp".
            String label = entry.trim().replaceFirst("^/", "").split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
            // A label that appears more than once in defaults is checked only once.
            if (!checked.add(label)) continue;
            Command command = map.getCommand(label);
            if (command == null) { warning.accept("MUTED-COMMAND SELF-TEST: unresolved default label /" + label); continue; }

            // Verify every visible fallback shares both Brigadier identity and
            // owner. Same model class alone cannot distinguish sibling
            // vanilla commands such as /execute and /return.
            String bare = label.substring(label.indexOf(':') + 1);
            if (known == null) {
                warning.accept("MUTED-COMMAND SELF-TEST: cannot inspect fallback labels for /" + label);
                continue;
            }
            for (var candidate : known.entrySet()) {
                if (!candidate.getKey().endsWith(":" + bare)) continue;
                Command other = candidate.getValue();
                // Two plugin commands share an owner when they report the same plugin instance.
                // Two non-plugin commands share one when their runtime class is the same.
                boolean sameOwner = command instanceof PluginIdentifiableCommand a
                        ? other instanceof PluginIdentifiableCommand b && a.getPlugin() == b.getPlugin()
                        : !(other instanceof PluginIdentifiableCommand) && command.getClass() == other.getClass();
                // Identities are compared with != (reference equality), so equal but distinct
                // objects still count as a mismatch.
                if (sameOwner && canonicalCommandIdentity(command) != canonicalCommandIdentity(other)) {
                    warning.accept("MUTED-COMMAND SELF-TEST: IDENTITY MISMATCH /" + label
                            + " and /" + candidate.getKey() + "; muted-command coverage may be incomplete!");
                }
            }
        }
    }

    /** Fragile internal CommandMap inspection; returns the live knownCommands map or {@code null}. */
    @Nullable
    public static Map<String, Command> resolveKnownCommands(CommandMap commandMap) {
        return GuardedAccessor.resolveKnownCommandsOnly(commandMap, msg -> {});
    }

    /**
     * Claims an alias only while it is unowned or occupied by the non-plugin
     * {@code version} command. Plugin/user aliases intentionally retain ownership.
     */
    public static boolean claimServerAlias(Server server, PluginCommand command, String label) {
        CommandMap map = resolveCommandMapDirect(server);
        Map<String, Command> known = map == null ? null : resolveKnownCommands(map);
        if (known == null || !claimServerAlias(known, command, label)) return false;
        GuardedAccessor.syncAndRefreshPlayerCommands(server, message -> {
            if (command.getPlugin() != null && command.getPlugin().getLogger() != null) command.getPlugin().getLogger().warning(message);
        });
        return true;
    }

    public static boolean claimServerAlias(Map<String, Command> knownCommands, Command command, String label) {
        // Keys are lowercased, matching how the other lookups in this class read knownCommands.
        String key = label.toLowerCase(Locale.ROOT);
        Command current = knownCommands.get(key);
        // The claim is refused when the label already maps to this command, to any plugin command,
        // or to any non-plugin command whose name is not "version". Only an empty slot or the
        // version command is replaced.
        if (current == command || current instanceof PluginIdentifiableCommand
                || (current != null && !"version".equalsIgnoreCase(current.getName()))) {
            return false;
        }
        knownCommands.put(key, command);
        return true;
    }

    /**
     * Removes one family from a resolved knownCommands map and its Allium-owned
     * PluginCommand wrapper from the live CommandMap, then promotes shadowed
     * fallbacks onto free bare labels.
     */
    public static void yieldFromKnownCommands(
            Map<String, Command> knownCommands,
            @Nullable CommandMap commandMap,
            Plugin alliumPlugin,
            @Nullable Command alliumCommand,
            CommandSpec spec) {

        for (String label : spec.allOwnedLabels()) {
            String key = label.toLowerCase(Locale.ROOT);
            Command current = knownCommands.get(key);
            // A label is removed only when Allium owns it, so another plugin's command registered
            // under the same label is left alone.
            if (isOwnedByPlugin(current, alliumPlugin, alliumCommand)) {
                knownCommands.remove(key);
            }
        }

        if (alliumCommand != null && commandMap != null) {
            // Unregistering the wrapper as well marks it as detached from this map, not just
            // missing from knownCommands.
            alliumCommand.unregister(commandMap);
        }

        // Promotion only fills bare labels that are empty after removal, so an existing owner is
        // never replaced.
        for (String bareLabel : spec.bareLabels()) {
            String normalizedBare = bareLabel.toLowerCase(Locale.ROOT);
            if (!knownCommands.containsKey(normalizedBare)) {
                Command promoted = findShadowedFallback(knownCommands, alliumPlugin,
                        alliumCommand, normalizedBare);
                if (promoted != null) {
                    knownCommands.put(normalizedBare, promoted);
                }
            }
        }
    }

    @Nullable
    private static Command findShadowedFallback(Map<String, Command> knownCommands,
                                                Plugin alliumPlugin, @Nullable Command alliumCommand,
                                                String bareLabel) {
        // Scan for "prefix:bareLabel" entries (e.g. "bukkit:tp") owned by
        // another plugin or by vanilla (non-PluginIdentifiableCommand).
        String suffix = ":" + bareLabel;
        Command vanillaFallback = null;
        for (var entry : knownCommands.entrySet()) {
            String key = entry.getKey();
            Command cmd = entry.getValue();
            if (key == null || cmd == null) continue;
            if (isOwnedByPlugin(cmd, alliumPlugin, alliumCommand)) continue;

            String lowerKey = key.toLowerCase(Locale.ROOT);
            if (lowerKey.endsWith(suffix)) {
                // Prefer a non-vanilla fallback (another plugin) over vanilla.
                if (!lowerKey.startsWith("minecraft:") && !lowerKey.startsWith("bukkit:") && !lowerKey.startsWith("spigot:")) {
                    return cmd;
                }
                if (vanillaFallback == null) {
                    vanillaFallback = cmd;
                }
            }
        }
        return vanillaFallback;
    }

    private static boolean isOwnedByPlugin(@Nullable Command command, Plugin alliumPlugin,
                                           @Nullable Command alliumCommand) {
        if (command == null) return false;
        if (command == alliumCommand) return true;
        if (command instanceof PluginIdentifiableCommand pic) {
            return pic.getPlugin() == alliumPlugin;
        }
        return false;
    }

    // -----------------------------------------------------------------------
    // All fragile internal access is confined to this inner class.
    // The outer bridge decides whether to proceed; never use these directly
    // from typed command paths unless you acknowledge the reflective risk.
    // -----------------------------------------------------------------------

    /**
     * Guarded access to <b>all</b> fragile internal APIs that the bridge
     * reaches via reflection: {@code getCommandMap()}, {@code getKnownCommands()},
     * {@code syncCommands()}, and {@code commandMap} / {@code knownCommands}
     * fields on the live objects.
     *
     * <p>Each method is called from the outer bridge which decides whether to
     * proceed or fail.
     */
    private static final class GuardedAccessor {

        private record CommandMapResolution(CommandMap commandMap, String resolutionMethod) {
        }

        private record KnownCommandsResolution(Map<String, Command> knownCommands,
                                               String resolutionMethod) {
        }

        // ==================================================================
        // Individual field/method resolvers  (each returns null on failure)
        // ==================================================================

        /**
         * Resolves the {@link CommandMap} from the given server, trying the
         * public {@code getCommandMap()} method first and falling back to
         * reflective field access if needed.
         */
        @Nullable
        static CommandMap resolveCommandMapOnly(@Nullable Server server) {
            CommandMapResolution resolved = resolveCommandMapWithMethod(server);
            return resolved != null ? resolved.commandMap() : null;
        }

        @Nullable
        private static CommandMapResolution resolveCommandMapWithMethod(@Nullable Server server) {
            if (server == null) return null;

            try {
                // Prefer a public getCommandMap() when the server class exposes one.
                Method method = server.getClass().getMethod("getCommandMap");
                // getMethod only returns public methods, and setAccessible still lets the call
                // through when the declaring class is not public.
                method.setAccessible(true);
                Object resolved = method.invoke(server);
                if (resolved instanceof CommandMap commandMap) {
                    return new CommandMapResolution(commandMap, "Server#getCommandMap()");
                }
            } catch (ReflectiveOperationException ignored) {
                // Fall through to field scanning
            }

            // FALLBACK / REFLECTIVE: Scan superclass hierarchy for CommandMap field
            // on server implementations that don't expose getCommandMap().
            Class<?> current = server.getClass();
            while (current != null) {
                try {
                    Field field = current.getDeclaredField("commandMap");
                    field.setAccessible(true);
                    Object resolved = field.get(server);
                    // A commandMap field whose value is null or of another type is skipped, and
                    // the search moves on to the superclass.
                    if (!(resolved instanceof CommandMap commandMap)) {
                        current = current.getSuperclass();
                        continue;
                    }
                    return new CommandMapResolution(commandMap, current.getName() + ".commandMap field");
                } catch (ReflectiveOperationException ignored) {
                    current = current.getSuperclass();
                }
            }

            return null;
        }

        /**
         * Composite accessor: resolve commandMap + knownCommands + check syncCommands
         * existence, with full diagnostics.  Returns {@code null} if either
         * commandMap or knownCommands is unavailable.
         */
        @Nullable
        static AccessReport inspectAndResolve(Server server, Consumer<String> diagnosticLogger) {
            if (server == null) {
                diagnosticLogger.accept("CommandMapBridge failed: Server instance is null.");
                return null;
            }

            CommandMapResolution cm = resolveCommandMapWithMethod(server);
            if (cm == null) {
                diagnosticLogger.accept("CommandMapBridge failed to access CommandMap on server class "
                        + server.getClass().getName() + "; disabled-commands cannot yield labels.");
                return null;
            }

            KnownCommandsResolution kc = resolveKnownCommandsWithMethod(cm.commandMap(), diagnosticLogger);
            if (kc == null) {
                return null;
            }

            boolean syncSupported = false;
            try {
                // Declaration lookup only: the Method object is resolved again
                // by the call that uses it.
                server.getClass().getMethod("syncCommands");
                syncSupported = true;
            } catch (NoSuchMethodException ignored) {
            }

            return new AccessReport(
                    server.getClass().getName(),
                    cm.commandMap().getClass().getName(),
                    cm.resolutionMethod(),
                    kc.resolutionMethod(),
                    syncSupported,
                    cm.commandMap(),
                    kc.knownCommands()
            );
        }

        /**
         * Resolves the {@code knownCommands} map from a {@link CommandMap},
         * trying {@code getKnownCommands()} first and falling back to field
         * traversal up the class hierarchy.
         */
        @Nullable
        static Map<String, Command> resolveKnownCommandsOnly(CommandMap commandMap,
                                                             Consumer<String> diagnosticLogger) {
            KnownCommandsResolution kc = resolveKnownCommandsWithMethod(commandMap, diagnosticLogger);
            return kc != null ? kc.knownCommands() : null;
        }

        @Nullable
        private static KnownCommandsResolution resolveKnownCommandsWithMethod(CommandMap commandMap,
                                                                              Consumer<String> diagnosticLogger) {
            if (commandMap == null) return null;

            try {
                // STABLE: Some CommandMap implementation may expose getKnownCommands().
                Method method = commandMap.getClass().getMethod("getKnownCommands");
                method.setAccessible(true);
                Object resolved = method.invoke(commandMap);
                if (resolved instanceof Map<?, ?> knownCommands) {
                    return new KnownCommandsResolution(
                            (Map<String, Command>) knownCommands,
                            commandMap.getClass().getSimpleName() + "#getKnownCommands()"
                    );
                }
            } catch (ReflectiveOperationException ignored) {
                // Fall through to field scanning.
            }

            Class<?> current = commandMap.getClass();
            while (current != null) {
                try {
                    // FALLBACK: SimpleCommandMap internals vary across server forks.
                    Field field = current.getDeclaredField("knownCommands");
                    field.setAccessible(true);
                    Object resolved = field.get(commandMap);
                    if (resolved instanceof Map<?, ?> knownCommands) {
                        return new KnownCommandsResolution(
                                (Map<String, Command>) knownCommands,
                                current.getName() + ".knownCommands field"
                        );
                    }
                } catch (ReflectiveOperationException ignored) {
                    // Continue searching superclasses.
                }

                // The field search stops at SimpleCommandMap, which is where Bukkit declares
                // knownCommands. Classes above it are not searched.
                if (current == SimpleCommandMap.class) {
                    break;
                }
                current = current.getSuperclass();
            }

            diagnosticLogger.accept("CommandMapBridge failed to access knownCommands on CommandMap class "
                    + commandMap.getClass().getName() + "; disabled-commands cannot yield labels.");
            return null;
        }

        /**
         * After mutating {@code knownCommands} or muted-command state, makes the
         * removal and re-added vanilla fallback visible to tab completion and
         * Brigadier dispatch by calling the server's {@code syncCommands()}
         * method (via reflection) followed by {@link Player#updateCommands()}
         * for every online player.
         *
         * <p>Failures are logged but non-fatal &mdash; the yielding operation is
         * considered successful even if the subsequent command graph update
         * encounters issues, because {@code knownCommands} was already mutated.
         */
        static void syncAndRefreshPlayerCommands(Server server, Consumer<String> diagnosticLogger) {
            if (server == null) return;

            // --- Server-level graph rebuild (syncCommands) -----------------
            try {
                // FRAGILE: only a public syncCommands() on the server class is found.
                Method syncMethod = server.getClass().getMethod("syncCommands");
                syncMethod.setAccessible(true);
                syncMethod.invoke(server);
            } catch (NoSuchMethodException unavailable) {
                // Absent on some server implementations; not a failure.
            } catch (ReflectiveOperationException e) {
                diagnosticLogger.accept("CommandMapBridge failed to invoke CraftServer#syncCommands() on "
                        + server.getClass().getName() + ": " + e.getMessage());
            }

            // --- Per-player client graph sync (updateCommands) --------------
            Collection<? extends Player> onlinePlayers = server.getOnlinePlayers();
            // A null player collection skips the per-player refresh but still counts as finished.
            if (onlinePlayers == null) return;

            for (Player player : onlinePlayers) {
                if (player == null) continue;
                try {
                    // FRAGILE: updateCommands may not exist on all Paper versions or
                    // third-party implementations. We wrap in Throwable to cover
                    // NoSuchMethodError, UnsupportedOperationException, etc.
                    player.updateCommands();
                } catch (Throwable t) {
                    diagnosticLogger.accept("CommandMapBridge failed to call updateCommands() for player "
                            + player.getName() + ": " + t.getMessage());
                }
            }
        }
    }
}
