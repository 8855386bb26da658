/*
 * Keeps one command family policy, seeds it in the constructor with every spec the plugin
 * declares, and applies the configured disabled-commands list to it. Handlers passed to
 * register(SpecCommandHandler) either have their family labels yielded from the server CommandMap
 * when disabled, or are wrapped in a BukkitCommandRenderer and bound to the matching plugin.yml
 * command. registerAll yields labels for disabled families that have no renderer. reload re-reads
 * the list and warns about changes that only take effect after a restart.
 */
package codes.castled.allium.command;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.essentials.BlockToolCommand;
import codes.castled.allium.command.essentials.BookCommand;
import codes.castled.allium.command.essentials.CondenseCommand;
import codes.castled.allium.command.essentials.EditSignCommand;
import codes.castled.allium.command.essentials.PlayerUtilityCommand;
import codes.castled.allium.command.essentials.RemoveCommand;
import codes.castled.allium.command.essentials.ThunderCommand;
import codes.castled.allium.command.essentials.TreeCommand;
import codes.castled.allium.command.essentials.UnlimitedCommand;
import codes.castled.allium.command.spec.CommandFamilyPolicy;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;

/**
 * Central authority for Allium command registration and the family policy.
 * Register family handlers here; the manager builds their renderers.
 */
public final class CommandManager {

    private final PluginStart        plugin;
    /**
     * The same instance is given to every renderer built in register, and reload updates it in
     * place.
     */
    private final CommandFamilyPolicy familyPolicy = new CommandFamilyPolicy();
    /**
     * Holds every executor bound through register(String, CommandExecutor), renderers included, in
     * insertion order; names that are disabled at the time of the call are never stored.
     */
    private final Map<String, CommandExecutor>      commands        = new LinkedHashMap<>();
    /**
     * Keyed by canonical family name; registerAll reads it to skip families that already have a
     * renderer.
     */
    private final Map<String, BukkitCommandRenderer> renderedCommands = new LinkedHashMap<>();

    /**
     * Specs are registered before initializePolicyFromConfig so that disabled-commands entries can
     * resolve against them; run in the other order, valid entries would be reported as unknown.
     */
    public CommandManager(PluginStart plugin) {
        this.plugin = plugin;

        // Seed the policy with descriptors from specs and direct commands.
        familyPolicy.registerSpecs(CoreCommandSpecs.ESSENTIALS_PROOF_SPECS);
        familyPolicy.registerSpecs(CoreCommandSpecs.UTILITY_SPECS);
        familyPolicy.registerSpecs(CoreCommandSpecs.PARITY_UTILITY_SPECS);
        familyPolicy.registerSpecs(CoreCommandSpecs.ITEM_SPECS);
        familyPolicy.registerSpecs(CoreCommandSpecs.MESSAGING_SPECS);
        familyPolicy.registerSpecs(CoreCommandSpecs.MODERATION_SPECS);
        familyPolicy.registerSpecs(CoreCommandSpecs.INFO_SPECS);
        familyPolicy.registerSpecs(CoreCommandSpecs.ALTS_SPECS);
        familyPolicy.registerSpecs(CoreCommandSpecs.RESTORE_SPECS);
        familyPolicy.registerSpecs(CoreCommandSpecs.TOOLS_SPECS);
        familyPolicy.registerSpecs(CoreCommandSpecs.CREATIVE_SPECS);
        familyPolicy.registerSpecs(CoreCommandSpecs.RTP_SPECS);
        familyPolicy.registerSpecs(CoreCommandSpecs.WORTH_SPECS);
        familyPolicy.registerSpecs(CoreCommandSpecs.EXPLOSION_SPECS);
        familyPolicy.registerSpecs(CoreCommandSpecs.ECONOMY_SPECS);
        familyPolicy.registerSpecs(CoreCommandSpecs.CHAT_SPECS);
        familyPolicy.registerSpecs(CoreCommandSpecs.MAIL_SPECS);
        familyPolicy.registerSpecs(CoreCommandSpecs.TELEPORT_SPECS);
        familyPolicy.registerSpecs(CoreCommandSpecs.TRAVEL_SPECS);
        familyPolicy.registerSpecs(CoreCommandSpecs.KIT_SPECS);
        familyPolicy.registerSpecs(CoreCommandSpecs.CORE_SPECS);

        // These specs are declared as constants on the command classes themselves rather than in
        // CoreCommandSpecs.
        familyPolicy.registerSpecs(List.of(
                BlockToolCommand.BREAK,
                BlockToolCommand.SPAWNER,
                TreeCommand.TREE,
                TreeCommand.BIG_TREE,
                ThunderCommand.SPEC,
                RemoveCommand.SPEC,
                CondenseCommand.SPEC,
                BookCommand.SPEC,
                EditSignCommand.SPEC,
                UnlimitedCommand.SPEC));
        // Each Action constant carries its own spec, so each one is registered as a separate
        // family.
        for (PlayerUtilityCommand.Action action : PlayerUtilityCommand.Action.values()) {
            familyPolicy.registerSpec(action.spec());
        }

        // Apply startup disabled-commands policy from config.
        initializePolicyFromConfig();
    }

    /**
     * Reads {@code disabled-commands} from plugin config and applies it to the
     * family policy via {@link CommandFamilyPolicy#initializeStartup(List)}.
     */
    private void initializePolicyFromConfig() {
        // If the config is null, an empty list is passed, so startup applies no disabled entries.
        List<String> rawDisabled = plugin.getConfig() != null
                ? plugin.getConfig().getStringList("disabled-commands")
                : List.of();
        CommandFamilyPolicy.PolicyEvaluation evaluation = familyPolicy.initializeStartup(rawDisabled);
        logUnknownDisabledEntries(evaluation.unknownEntries());
    }

    /**
     * Registers a command handler. Disabled families get no renderer and their
     * declared labels are yielded from the CommandMap; otherwise a renderer is
     * built and bound to the family's canonical command.
     */
    public void register(SpecCommandHandler handler) {
        // The spec is registered again so that a handler whose spec is absent from the seeded
        // lists is still known before the disabled check.
        CommandSpec spec = handler.spec();
        familyPolicy.registerSpec(spec);

        // The log adds " from CommandMap." only when the bridge reports it could reach the
        // CommandMap and knownCommands; a false return still skips the renderer.
        if (familyPolicy.isDisabled(spec.canonicalName())) {
            boolean yielded = CommandMapBridge.yieldCommandFamily(plugin.getServer(), plugin, spec);
            plugin.logger().info("Command family '" + spec.canonicalName()
                    + "' is disabled via disabled-commands; yielded labels "
                    + spec.allOwnedLabels() + (yielded ? " from CommandMap." : "."));
            // Do not register a renderer for disabled families.
            return;
        }

        // The renderer is recorded under its canonical name, then bound through the String
        // overload, which repeats the disabled check for that name.
        BukkitCommandRenderer renderer = new BukkitCommandRenderer(plugin, familyPolicy, handler);
        renderedCommands.put(spec.canonicalName(), renderer);
        register(spec.canonicalName(), renderer);
    }

    public void register(String name, CommandExecutor executor) {
        // For a disabled name, labels are yielded only if the policy finds a spec for it. The
        // executor is neither stored nor bound in either case.
        if (familyPolicy.isDisabled(name)) {
            // Disabled - never replace another provider (Essentials-safe).
            familyPolicy.findSpec(name).ifPresent(spec ->
                    CommandMapBridge.yieldCommandFamily(plugin.getServer(), plugin, spec));
            return;
        }

        commands.put(name, executor);
        // getCommand returns null for names missing from plugin.yml; the executor stays in
        // commands anyway, so getCommands can list a command that cannot be dispatched.
        PluginCommand cmd = plugin.getCommand(name);
        if (cmd != null) {
            cmd.setExecutor(executor);
            // An executor that also implements TabCompleter serves completions for the same
            // command.
            if (executor instanceof TabCompleter tab) {
                cmd.setTabCompleter(tab);
            }
        } else {
            plugin.logger().warning("Command '" + name + "' is not defined in plugin.yml.");
        }
    }

    /**
     * Yields the CommandMap labels of every disabled family that has no
     * rendered handler.
     */
    public void registerAll() {
        // Yields only families that are disabled and have no renderer. For example, a family
        // rendered at startup and then disabled by reload still has its renderer and is skipped
        // here.
        for (CommandSpec spec : familyPolicy.registeredSpecs().values()) {
            if (familyPolicy.isDisabled(spec.canonicalName())
                    && !renderedCommands.containsKey(spec.canonicalName())) {
                CommandMapBridge.yieldCommandFamily(plugin.getServer(), plugin, spec);
            }
        }
    }

    /**
     * Applies a {@code reload}-time policy refresh and logs diagnostics for any
     * newly disabled or re-enabled commands that require a server restart to
     * yield or claim their CommandMap labels.
     *
     * @return the evaluation produced by the policy refresh
     */
    public CommandFamilyPolicy.PolicyEvaluation reload() {
        // Reads the same config key as startup, but passes it to applyReload so the policy can
        // compare it with the state at startup.
        List<String> rawDisabled = plugin.getConfig() != null
                ? plugin.getConfig().getStringList("disabled-commands")
                : List.of();
        CommandFamilyPolicy.PolicyEvaluation eval = familyPolicy.applyReload(rawDisabled);

        logUnknownDisabledEntries(eval.unknownEntries());

        // Labels of these families stay registered in the CommandMap until a restart; only the
        // warning is emitted here.
        if (!eval.newlyDisabledRequiringRestartToYield().isEmpty()) {
            plugin.logger().warning("Commands newly disabled on reload: "
                    + eval.newlyDisabledRequiringRestartToYield()
                    + ". Dispatch is blocked immediately, but a server restart "
                    + "is required to yield their CommandMap labels to other plugins.");
        }

        // These families were yielded at startup, so no renderer or CommandMap entry exists for
        // them until a restart.
        if (!eval.newlyEnabledRequiringRestartToClaim().isEmpty()) {
            plugin.logger().warning("Commands re-enabled on reload that were disabled at startup: "
                    + eval.newlyEnabledRequiringRestartToClaim()
                    + ". A server restart is required to re-register their CommandMap labels.");
        }

        return eval;
    }

    /**
     * Logs a warning for each unresolved {@code disabled-commands} entry.
     *
     * @param unknownEntries unresolved entries reported by policy evaluation
     */
    private void logUnknownDisabledEntries(List<String> unknownEntries) {
        // Emits one warning per unresolved entry; an empty list produces no output.
        for (String unknown : unknownEntries) {
            plugin.logger().warning("Unknown command entry in disabled-commands: '"
                    + unknown + "' (not a registered Allium command or alias; ignored).");
        }
    }

    /**
     * Clears only the two local maps. Executors already set on PluginCommands and CommandMap
     * entries are left as they are.
     */
    public void unregisterAll() {
        commands.clear();
        renderedCommands.clear();
    }

    /**
     * Returns a read-only view, so later registrations show through without the caller being able
     * to modify the map.
     */
    public Map<String, CommandExecutor> getCommands() {
        return Collections.unmodifiableMap(commands);
    }

    public Map<String, BukkitCommandRenderer> getRenderedCommands() {
        return Collections.unmodifiableMap(renderedCommands);
    }

    /**
     * Returns the live policy itself, not a copy, so callers see and affect the same state that
     * renderers use.
     */
    public CommandFamilyPolicy getFamilyPolicy() {
        return familyPolicy;
    }
}
