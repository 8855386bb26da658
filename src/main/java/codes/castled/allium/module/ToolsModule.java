/*
 * Turns the YAML definitions in tools/ into working tools and undoes all of that again on reload
 * or disable. onEnable installs the bundled defaults and starts the carrier-suppression listener.
 * It then builds the long-lived powertool runtime (rides, claim bans, actions, listeners,
 * commands) and finally runs loadAndActivateTools. That method sorts the enabled definitions by
 * behavior string and gives each of the three staple behaviors its own behavior object and event
 * listener; powertool definitions go into the shared powertool registry instead. The lists of
 * registered items, permissions, model selectors and restraining tool ids record what a load
 * added, so unloadStapleTools can remove exactly that before the next load. Ride restraint changes
 * flow back into item model state through showRestraining.
 */
package codes.castled.allium.module;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.tools.PowerToolCommand;
import codes.castled.allium.command.tools.UnrestrainCommand;
import codes.castled.allium.command.tools.VoucherCommand;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.creative.manage.CreativeAccess;
import codes.castled.allium.item.AlliumItemDefinition;
import codes.castled.allium.item.ItemRef;
import codes.castled.allium.item.ItemService;
import codes.castled.allium.item.ProviderKey;
import codes.castled.allium.message.MessageManager;
import codes.castled.allium.message.Messages;
import codes.castled.allium.pack.AssetManifest;
import codes.castled.allium.pack.CoreItems;
import codes.castled.allium.ride.ClaimBans;
import codes.castled.allium.ride.GpExpansionClaims;
import codes.castled.allium.ride.RideActions;
import codes.castled.allium.ride.Rides;
import codes.castled.allium.text.TextFormatter;
import codes.castled.allium.tool.BukkitToolEnvironment;
import codes.castled.allium.tool.ToolCarrierSuppressionListener;
import codes.castled.allium.tool.ToolDefinitionLoader;
import codes.castled.allium.tool.definition.BuiltInItemSpec;
import codes.castled.allium.tool.definition.PermissionDefault;
import codes.castled.allium.tool.definition.ToolBehaviorType;
import codes.castled.allium.tool.definition.ToolDefinition;
import codes.castled.allium.tool.definition.ToolDefinitionParser;
import codes.castled.allium.tool.disarmer.DisarmBehavior;
import codes.castled.allium.tool.disarmer.DisarmBehaviorType;
import codes.castled.allium.tool.disarmer.DisarmListener;
import codes.castled.allium.tool.disarmer.DisarmParameters;
import codes.castled.allium.tool.disarmer.DisarmTool;
import codes.castled.allium.tool.disarmer.DisarmerCharges;
import codes.castled.allium.tool.disarmer.DisarmerVisualState;
import codes.castled.allium.tool.felltree.FellTreeBehavior;
import codes.castled.allium.tool.felltree.FellTreeBehaviorType;
import codes.castled.allium.tool.felltree.FellTreeListener;
import codes.castled.allium.tool.felltree.FellTreeParameters;
import codes.castled.allium.tool.felltree.FellTreeTool;
import codes.castled.allium.tool.obliterator.ObliterateBehavior;
import codes.castled.allium.tool.obliterator.ObliterateBehaviorType;
import codes.castled.allium.tool.obliterator.ObliterateListener;
import codes.castled.allium.tool.obliterator.ObliterateParameters;
import codes.castled.allium.tool.obliterator.ObliterateTool;
import codes.castled.allium.tool.powertool.LegacyVoucherListener;
import codes.castled.allium.tool.powertool.PermissionGrantAction;
import codes.castled.allium.tool.powertool.PowerToolBehavior;
import codes.castled.allium.tool.powertool.PowerToolBehaviorType;
import codes.castled.allium.tool.powertool.PowerToolListener;
import codes.castled.allium.tool.powertool.PowerToolParameters;
import codes.castled.allium.tool.powertool.PowerToolSettings;
import codes.castled.allium.tool.powertool.PowerToolUses;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.PluginManager;
import org.jetbrains.annotations.Nullable;

/**
 * The tool system: discovers, validates, and activates YAML tool
 * definitions from tools/.
 *
 * Built-in behaviors are disarm, phantom obliteration, tree felling
 * and powertools. A definition may be disabled via its enabled flag;
 * disabled definitions register nothing.
 */
public final class ToolsModule extends AbstractModule {
    /**
     * Keyed by the behavior string a definition names. The loader gets this map to resolve
     * behaviors, and registerPermissions reads each type's permission slots from it.
     */
    private static final Map<String, ToolBehaviorType<?>> BEHAVIORS = Map.of(
            "allium:disarm", new DisarmBehaviorType(),
            "allium:obliterate_phantoms", new ObliterateBehaviorType(),
            "allium:fell_tree", new FellTreeBehaviorType(),
            "allium:powertool", new PowerToolBehaviorType());
    /** The first-party definitions bundled with the plugin. */
    static final List<String> BUNDLED_DEFAULTS = List.of(
            "mob_disarmer.yml", "phantom_obliterator.yml", "lazy_axe.yml",
            "handcuffs.yml", "claim_handcuffs.yml");

    /** Tool state key the restraining tools use for their pose. */
    static final String STATE_RESTRAINING = "restraining";

    /**
     * Local ids of built-in items this module registered, added only for definitions that declare
     * an item; unloadStapleTools unregisters and clears them.
     */
    private final List<String> registeredItems = new ArrayList<>();
    /**
     * Only nodes this module created are listed (pre-existing nodes are skipped), so unloading
     * removes these and leaves nodes registered elsewhere in place.
     */
    private final List<String> registeredPermissions = new ArrayList<>();
    /** Item ids carrying a model selector, unregistered on reload. */
    private final List<String> modelSelectors = new ArrayList<>();

    /** Tools wired for the pose variant, tracked so we touch only them. */
    private final Set<String> restrainingTools = new HashSet<>();

    /**
     * Each staple behavior and its listener stay null when no enabled definition uses that
     * behavior, and are reset to null by unloadStapleTools.
     */
    private DisarmListener disarmListener;
    private DisarmBehavior disarm;
    private ObliterateListener obliterateListener;
    private ObliterateBehavior obliterate;
    private FellTreeListener fellTreeListener;
    private FellTreeBehavior fellTree;
    /** Powertool runtime; kept across reloads. */
    private PowerToolBehavior powerTools;
    /**
     * Registered once in initPowerToolsRuntime and unregistered only in onDisable, so it outlives
     * reloads together with powerTools.
     */
    private PowerToolListener powerToolListener;
    private LegacyVoucherListener legacyVouchers;
    private ToolCarrierSuppressionListener carrierSuppression;
    /**
     * Created once on enable and not touched by reloadAllTools; that is what lets restraints
     * survive a reload.
     */
    private Rides rides;
    private ClaimBans claimBans;
    /**
     * Result of the latest load. It is null before the first load and after an unload, and the
     * query methods below return empty results while it is null.
     */
    private ToolDefinitionLoader.Loaded loaded;
    /**
     * Computed once in onEnable from the pack manifest and reused by reloadAllTools and
     * validatePowerTool, so a reload does not re-read the manifest.
     */
    private Set<String> cachedCoreItems = Set.of();

    public ToolsModule(final PluginStart plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        // Module name used to identify this module.
        return "tools";
    }

    @Override
    public void onEnable() {
        // Install the bundled definitions into tools/, then load every
        // definition there.
        final var loader = new ToolDefinitionLoader(plugin.getDataFolder(), plugin::getResource, BUNDLED_DEFAULTS,
                plugin.logger()::info, plugin.logger()::warning);
        // A failure to install the defaults is only logged; loading still runs over whatever
        // tools/ already holds.
        try {
            // getConfigurationSection returns null when the section is absent, so install can
            // receive null here.
            loader.install(plugin.getConfig().getConfigurationSection("tools.mob-disarmer"));
        } catch (final IOException e) {
            plugin.logger().warning("Could not create tools/: " + e.getMessage());
        }
        final ItemService items = plugin.getItemService();
        // Enabled once per enable and disabled only in onDisable; reloads leave it running.
        carrierSuppression = new ToolCarrierSuppressionListener(plugin, items);
        carrierSuppression.enable();
        cachedCoreItems = CoreItems.definitions(plugin.getPackManifest()).stream()
                .map(AlliumItemDefinition::id)
                .collect(Collectors.toSet());
        // The runtime must exist before loading, because loadAndActivateTools checks powerTools
        // for addon ownership and registers powertool definitions into it.
        initPowerToolsRuntime(items, loader.directory(), cachedCoreItems);
        loadAndActivateTools(loader, items, cachedCoreItems);
    }

    /**
     * The powertool runtime: settings, actions, rides, claim bans,
     * listeners and commands. It survives reloads of the definitions.
     */
    private void initPowerToolsRuntime(
            final ItemService items, final File toolsDir, final Set<String> coreItems) {
        // The environment supplier builds a fresh BukkitToolEnvironment each time it is called,
        // over the core item ids captured at enable time.
        powerTools = new PowerToolBehavior(
                items,
                plugin.getProtectionService(),
                plugin.getScheduler(),
                plugin.getMessageManager()::send,
                plugin.logger()::warning,
                System::currentTimeMillis,
                new Random(),
                toolsDir,
                () -> new BukkitToolEnvironment(coreItems, plugin.getLanguageManager()::hasKey),
                PowerToolSettings.fromConfig(plugin.getConfig().getConfigurationSection("powertools")));
        // The grant action receives singleUseCopy so it can hand out one-use copies of registry
        // tools; the CreativeAccess supplier is evaluated when it is called, not here.
        powerTools.actions().register("grant", new PermissionGrantAction(
                () -> CreativeAccess.current(plugin.getServer()),
                plugin.getScheduler(),
                plugin.getMessageManager()::send,
                plugin.logger()::info,
                plugin.logger()::warning,
                new Random(),
                this::singleUseCopy));
        rides = new Rides(plugin);
        rides.enable();
        // Powertools don't activate while their holder is restrained.
        final Rides activeRides = rides;
        // The guard is bound to this Rides instance, so powertools refuse to activate for a holder
        // the ride registry reports as restrained.
        powerTools.setActivationGuard(activeRides::isRestrained);
        // The plugin manager is looked up through a supplier each time the claims helper needs it.
        final GpExpansionClaims claims = new GpExpansionClaims(
                () -> plugin.getServer().getPluginManager());
        final RideActions rideActions = new RideActions(
                rides, plugin.getProtectionService(), plugin.getMessageManager()::send, this::title,
                CommandSender::getName, claims);
        // Claim bans share the same ride registry and claims helper as the ride actions, so both
        // see the same restraints.
        claimBans = new ClaimBans(
                rides, claims, plugin.getScheduler(), plugin.getServer()::getPlayer,
                plugin.getMessageManager()::send, this::title, plugin.logger()::info);
        powerTools.actions().register("claim_ban", claimBans.action());
        // Refresh the carrier's tool pose now and again on the next server tick.
        rides.addListener(new Rides.RideListener() {
            @Override
            public void restraintsChanged(final UUID carrier) {
                showRestraining(carrier);
                // showRestraining writes only slots whose state differs, so this second pass
                // changes nothing if the immediate pass already matched the ride registry.
                plugin.getScheduler().runOnServer(() -> showRestraining(carrier));
            }
        });
        // The ride, mount and release actions all act on the same Rides instance passed to
        // RideActions.
        powerTools.actions().register("ride", rideActions.ride());
        powerTools.actions().register("mount", rideActions.mount());
        powerTools.actions().register("release", rideActions.release());
        powerToolListener = new PowerToolListener(powerTools);
        // Registered once here; reloads swap only the registry contents, not this listener.
        plugin.getServer().getPluginManager().registerEvents(powerToolListener, plugin);
        legacyVouchers = new LegacyVoucherListener(plugin, powerTools, items,
                plugin.getMessageManager()::send, plugin.logger()::info, plugin.logger()::warning);
        plugin.getServer().getPluginManager().registerEvents(legacyVouchers, plugin);
        // The commands get suppliers rather than the values, so they read the current powerTools
        // field when run, which is null after onDisable.
        plugin.getCommandManager().register(new PowerToolCommand(plugin, () -> powerTools, () -> this));
        plugin.getCommandManager().register(new VoucherCommand(plugin, () -> powerTools, () -> this));
        plugin.getCommandManager().register(new UnrestrainCommand(plugin));
    }

    /**
     * Loads every definition, logs rejected and disabled ones, and splits the enabled ones by
     * behavior. Powertools go to the registry; each staple behavior is enabled only if at least
     * one tool uses it.
     */
    private void loadAndActivateTools(
            final ToolDefinitionLoader loader, final ItemService items, final Set<String> coreItems) {
        final var environment = new BukkitToolEnvironment(coreItems, plugin.getLanguageManager()::hasKey);
        // items::resolveBoundBehaviorId is handed to the loader for resolving behaviors already
        // bound to items.
        loaded = loader.load(BEHAVIORS, environment, items::resolveBoundBehaviorId);
        // A rejected definition registers nothing; the rest load, and
        // the reasons are logged.
        for (final var rejected : loaded.rejected()) {
            plugin.logger().warning("Tool definition " + rejected.file() + " is invalid and was not loaded:");
            // Each diagnostic line is logged indented under its file's heading line.
            rejected.diagnostics().forEach(line -> plugin.logger().warning("  " + line));
        }
        for (final var definition : loaded.definitions()) {
            // Disabled definitions are only logged here; only loaded.enabled() feeds the
            // activation loop below.
            if (!definition.enabled()) {
                plugin.logger().info(definition.name() + " is disabled (" + definition.file()
                        + ": enabled: false).");
            }
        }
        final var disarmTools = new ArrayList<DisarmTool>();
        final var obliterateTools = new ArrayList<ObliterateTool>();
        final var fellTreeTools = new ArrayList<FellTreeTool>();
        final var powerToolDefs = new ArrayList<ToolDefinition>();
        for (final var definition : loaded.enabled()) {
            // Addons own their tools; a tools/ file with the same id is skipped.
            if (powerTools != null && powerTools.isAddonTool(definition.id())) {
                plugin.logger().warning("Ignoring " + definition.file() + ": " + definition.id()
                        + " belongs to an addon.");
                continue;
            }
            // Powertool definitions get only their permissions here; register() is not called for
            // them, and they are added to the registry after the loop.
            if ("allium:powertool".equals(definition.behavior())) {
                registerPermissions(definition);
                powerToolDefs.add(definition);
                continue;
            }
            // Every other enabled definition is registered, whether or not its behavior matches
            // one of the three branches below.
            register(items, definition);
            if ("allium:disarm".equals(definition.behavior())) {
                // Disarm and obliterate tools are given System::nanoTime as their clock; fell-tree
                // tools take no clock.
                disarmTools.add(new DisarmTool(definition, System::nanoTime));
            } else if ("allium:obliterate_phantoms".equals(definition.behavior())) {
                obliterateTools.add(new ObliterateTool(definition, System::nanoTime));
            } else if ("allium:fell_tree".equals(definition.behavior())) {
                fellTreeTools.add(new FellTreeTool(definition));
            }
        }
        if (powerTools != null) {
            for (final var def : powerToolDefs) {
                // The pose selector is installed before the definition enters the registry, so a
                // copy created from the registry already resolves to the right model.
                installRestrainingSelector(items, def);
                powerTools.registerDefinition(def);
            }
            if (!powerToolDefs.isEmpty()) {
                plugin.logger().info("Loaded " + powerToolDefs.size() + " powertool definition(s): "
                        + powerToolDefs.stream().map(ToolDefinition::localId)
                        .collect(java.util.stream.Collectors.joining(", ")) + ".");
            }
        }
        // Both return early on an empty list, leaving their fields null. They must run before the
        // disarm check, because that check returns early.
        enableObliterate(items, obliterateTools);
        enableFellTree(items, fellTreeTools);
        // Returning here skips only disarm; obliterate and fell tree were already enabled above.
        if (disarmTools.isEmpty()) {
            plugin.logger().info("No allium:disarm tool is enabled.");
            return;
        }
        // One DisarmBehavior serves all enabled disarm tools, with one listener registered for it.
        disarm = new DisarmBehavior(
                items,
                plugin.getProtectionService(),
                plugin.getMessageManager()::send,
                plugin.logger()::warning,
                System::currentTimeMillis,
                new Random(),
                disarmTools);
        disarmListener = new DisarmListener(disarm);
        plugin.getServer().getPluginManager().registerEvents(disarmListener, plugin);
        for (final DisarmTool tool : disarmTools) {
            final DisarmParameters parameters = tool.parameters();
            // rechargeMillis / 1000 is integer division, so 90500 ms is logged as 90s.
            plugin.logger().info(tool.name() + " enabled (" + tool.definition().file() + ", " + tool.id()
                    + " -> allium:disarm): appearance " + tool.definition().appearance()
                    + ", " + parameters.rules().maxCharges() + " charges, recharge "
                    + parameters.rules().rechargeMillis() / 1000L + "s, radius " + parameters.radius()
                    + ", protection hooks " + plugin.getProtectionService().hookNames() + " + check event.");
        }
    }

    /**
     * Live reload of every tool: unregisters all stapled definitions,
     * refreshes the powertool settings, drains the powertools registry,
     * and loads whatever tools/ holds now. Rides are not touched, so
     * restraints survive the reload.
     */
    public void reloadAllTools() {
        // Unloading first empties the tracking lists and removes the permissions, so the load
        // below can re-add them without tripping the skip for existing nodes.
        unloadStapleTools();
        if (powerTools != null) {
            // Settings are swapped on the existing runtime rather than rebuilding it, so its
            // listeners, commands and registered actions stay in place.
            powerTools.updateSettings(PowerToolSettings.fromConfig(
                    plugin.getConfig().getConfigurationSection("powertools")));
            powerTools.clearRegistry();
        }
        // A new loader is built, but install is not called, so bundled defaults are not
        // reinstalled on reload.
        final var loader = new ToolDefinitionLoader(plugin.getDataFolder(), plugin::getResource, BUNDLED_DEFAULTS,
                plugin.logger()::info, plugin.logger()::warning);
        loadAndActivateTools(loader, plugin.getItemService(), cachedCoreItems);
    }

    /** Reloads every tool, powertools included. */
    public void reloadPowerTools() {
        // Both reload entry points do the same full reload of every tool.
        reloadAllTools();
    }

    /** The powertool runtime, or null once disabled. */
    public PowerToolBehavior powerTools() {
        // Null after onDisable; callers must check.
        return powerTools;
    }

    /**
     * The single-use copy of a powertool handed out by grant actions.
     * Null for unknown tools and for tools that aren't single-use and
     * consumed when empty.
     */
    @Nullable
    private ItemStack singleUseCopy(final String toolId) {
        // The field is read once into a local so the null check and the calls below use the same
        // instance.
        final var tools = powerTools;
        if (tools == null) {
            return null;
        }
        // The tool qualifies only with a use limit of exactly 1 and consume-on-empty set: max 3
        // gives null, and max 1 without consume-on-empty also gives null. A qualifying tool yields
        // a one-item stack, or null if no item can be built.
        return tools.registryTool(toolId)
                .filter(definition -> {
                    final var uses = definition.parameters(PowerToolParameters.class).uses();
                    return uses.max() == 1 && uses.consumeOnEmpty();
                })
                .flatMap(definition -> tools.createToolItem(definition.localId(), 1).itemStack())
                .orElse(null);
    }

    /**
     * Validates a powertool document without installing it. Returns
     * the parser's complete error list; empty means the definition
     * would load.
     */
    public List<String> validatePowerTool(final String name, final Map<String, Object> document) {
        // Only the powertool behavior is offered, so a document naming any other behavior fails to
        // parse. The name "foo" is labelled "tools/foo.yml" in errors, and nothing is written or
        // registered.
        final var result = ToolDefinitionParser.parse("tools/" + name + ".yml", document,
                Map.of("allium:powertool", new PowerToolBehaviorType()),
                new BukkitToolEnvironment(cachedCoreItems, plugin.getLanguageManager()::hasKey));
        return result.valid() ? List.of() : result.errors();
    }

    /**
     * Sorted local ids of every enabled tool, plus every powertool in
     * the registry.
     */
    public List<String> enabledToolLocalIds() {
        // The result is the union of the loaded enabled ids and the registry ids. A registry id
        // already present is not added twice, and the list is sorted in natural string order, for
        // example "b", "a" and registry "a", "c" give a, b, c.
        final var out = new ArrayList<String>();
        if (loaded != null) {
            loaded.enabled().forEach(d -> out.add(d.localId()));
        }
        if (powerTools != null) {
            for (final String id : powerTools.registryLocalIds()) {
                if (!out.contains(id)) {
                    out.add(id);
                }
            }
        }
        Collections.sort(out);
        return out;
    }

    /**
     * A single ObliterateBehavior and listener serve all obliterate tools; nothing is created when
     * the list is empty.
     */
    private void enableObliterate(final ItemService items, final List<ObliterateTool> tools) {
        if (tools.isEmpty()) {
            return;
        }
        obliterate = new ObliterateBehavior(
                items,
                plugin.getProtectionService(),
                plugin.getMessageManager()::send,
                plugin.logger()::warning,
                System::currentTimeMillis,
                new Random(),
                tools);
        obliterateListener = new ObliterateListener(obliterate);
        plugin.getServer().getPluginManager().registerEvents(obliterateListener, plugin);
        for (final ObliterateTool tool : tools) {
            final ObliterateParameters parameters = tool.parameters();
            plugin.logger().info(tool.name() + " enabled (" + tool.definition().file() + ", " + tool.id()
                    + " -> allium:obliterate_phantoms): appearance " + tool.definition().appearance()
                    + ", " + parameters.rules().maxCharges() + " charges, recharge "
                    + parameters.rules().rechargeMillis() / 1000L + "s, radius " + parameters.radius()
                    + ", targets " + parameters.entityTypes()
                    + (parameters.attributedKill() ? ", kills as the player" : ", silent kills") + ".");
        }
    }

    /**
     * Unlike the other staple behaviors, tree felling also gets the scheduler; unloadStapleTools
     * calls its disable() before dropping it.
     */
    private void enableFellTree(final ItemService items, final List<FellTreeTool> tools) {
        if (tools.isEmpty()) {
            return;
        }
        fellTree = new FellTreeBehavior(
                items,
                plugin.getProtectionService(),
                plugin.getScheduler(),
                plugin.getMessageManager()::send,
                plugin.logger()::warning,
                System::currentTimeMillis,
                new Random(),
                tools);
        fellTreeListener = new FellTreeListener(fellTree);
        plugin.getServer().getPluginManager().registerEvents(fellTreeListener, plugin);
        for (final FellTreeTool tool : tools) {
            final FellTreeParameters parameters = tool.parameters();
            plugin.logger().info(tool.name() + " enabled (" + tool.definition().file() + ", " + tool.id()
                    + " -> allium:fell_tree): appearance " + tool.definition().appearance()
                    + ", max blocks " + parameters.maxBlocks() + ", speed "
                    + parameters.blocksPerTick() + " b/t, mode "
                    + (parameters.breakAsPlayer() ? "break-as-player" : "direct") + ".");
        }
    }

    /**
     * Registers the definition's built-in item, binds its behavior and
     * appearances, registers its permissions and, for charge tools,
     * its per-charge visuals.
     */
    private void register(final ItemService items, final ToolDefinition definition) {
        // Definitions without a built-in item skip item registration but still get their behavior,
        // appearance bindings and permissions.
        final BuiltInItemSpec item = definition.item();
        if (item != null) {
            final Material material = Material.matchMaterial(item.material());
            items.registerAlliumItem(new AlliumItemDefinition(
                    definition.localId(),
                    material,
                    definition.id(),
                    false,
                    item.customModelData(),
                    item.name(),
                    Map.of(),
                    true,
                    item.lore(),
                    item.enchantments(),
                    item.unbreakable(),
                    item.hideFlags()));
            // Tracked by local id so unloadStapleTools can unregister the item on the next reload.
            registeredItems.add(definition.localId());
        }
        items.registerSignedBehavior(definition.id());
        // The definition's appearance becomes the preferred appearance for its behavior id, and
        // each bound appearance is then mapped to the same behavior.
        items.setPreferredAppearanceForBehavior(definition.id(), definition.appearance());
        for (final ProviderKey key : definition.boundAppearances()) {
            items.bindAppearanceToBehavior(key, definition.id());
        }
        registerPermissions(definition);
        // Only disarm and obliterate tools get per-charge visuals, each using the max charges from
        // its own parameter type.
        if ("allium:disarm".equals(definition.behavior())) {
            installChargeVisuals(items, definition, definition.parameters(DisarmParameters.class).rules().maxCharges());
        } else if ("allium:obliterate_phantoms".equals(definition.behavior())) {
            installChargeVisuals(items, definition, definition.parameters(ObliterateParameters.class).rules().maxCharges());
        }
    }

    /**
     * Registers each of the behavior's permission slots as a Bukkit
     * permission, unless the node already exists. Slots open to
     * everyone default to true, the rest to op.
     */
    private void registerPermissions(final ToolDefinition definition) {
        // Shared by staple tools and powertools; the slots come from the behavior type, and the
        // node name from the definition.
        final PluginManager manager = plugin.getServer().getPluginManager();
        final ToolBehaviorType<?> type = BEHAVIORS.get(definition.behavior());
        for (final var slot : type.permissionSlots().entrySet()) {
            final String node = definition.permission(slot.getKey());
            // An existing node is neither replaced nor recorded, so unloading will not remove it.
            if (manager.getPermission(node) != null) {
                continue;
            }
            // The description reads as the tool name with the slot key in parentheses; EVERYONE
            // slots default to TRUE and all others to OP.
            manager.addPermission(new Permission(
                    node,
                    definition.name() + " (" + slot.getKey() + ")",
                    slot.getValue() == PermissionDefault.EVERYONE
                            ? org.bukkit.permissions.PermissionDefault.TRUE
                            : org.bukkit.permissions.PermissionDefault.OP));
            registeredPermissions.add(node);
        }
    }

    /**
     * Wires the definition's per-charge visuals: a selector mapping the
     * charge state to the pack manifest's model data, so every copy
     * follows its own charge. Tools with their own built-in item and
     * tools without manifest data are left alone.
     */
    private void installChargeVisuals(final ItemService items, final ToolDefinition definition, final int max) {
        // A tool with its own built-in item keeps its item's model data and gets no selector.
        if (definition.item() != null) {
            return;
        }
        final Optional<AssetManifest.Tool> tool = plugin.getPackManifest().tool(definition.localId());
        if (tool.isEmpty()) {
            return;
        }
        // A manifest entry with no states is reported, and the item keeps a single model.
        if (tool.get().states().isEmpty()) {
            plugin.logger().warning("The core pack manifest has no " + definition.localId() + " visuals; built-in "
                    + definition.name() + "s keep one model.");
            return;
        }
        // Maps each manifest state key to its custom model data.
        final Map<String, Integer> byState = new HashMap<>();
        tool.get().states().forEach(state -> byState.put(state.key(), state.customModelData()));
        items.setModelSelector(definition.localId(),
                state -> byState.get(DisarmerVisualState.of(DisarmerCharges.fromState(state, max), max).key()));
        // Recorded so unloadStapleTools can clear the selector by setting it to null.
        modelSelectors.add(definition.localId());
    }

    /**
     * Wires a powertool's pose visuals: a selector picking the pack's
     * restrained model while the item's restraining state is true.
     * Only allium: appearances with both a default and a restrained
     * state are wired.
     *
     * @param definition the powertool definition being loaded
     */
    private void installRestrainingSelector(final ItemService items, final ToolDefinition definition) {
        // Only allium-provided appearances are wired; other providers return before any lookup.
        final ProviderKey appearance = definition.appearance();
        if (!"allium".equals(appearance.provider())) {
            return;
        }
        final java.util.Optional<AssetManifest.Tool> tool = plugin.getPackManifest().tool(appearance.id());
        if (tool.isEmpty()) {
            return;
        }
        final Map<String, Integer> byState = new java.util.HashMap<>();
        tool.get().states().forEach(state -> byState.put(state.key(), state.customModelData()));
        final Integer idle = byState.get("default");
        final Integer restrained = byState.get("restrained");
        // Both a "default" and a "restrained" state are needed; if either is missing, no selector
        // is set and the tool is not tracked.
        if (idle == null || restrained == null) {
            return;
        }
        items.setModelSelector(appearance.id(),
                state -> "true".equals(state.get(STATE_RESTRAINING)) ? restrained : idle);
        modelSelectors.add(appearance.id());
        // The selector is keyed by appearance id, but the tool is tracked by definition id,
        // because showRestraining matches items by behavior id.
        restrainingTools.add(definition.id());
    }

    /**
     * Pushes the ride registry's pose onto one carrier's restraining
     * tools. Tools are matched by behavior id; a slot whose state is
     * already correct is left alone, so only flipped items are written.
     */
    private void showRestraining(final UUID carrierId) {
        // Nothing is done for an offline carrier, after rides are gone, or when no loaded
        // powertool has pose visuals.
        final Player carrier = plugin.getServer().getPlayer(carrierId);
        final Rides active = rides;
        if (carrier == null || active == null || restrainingTools.isEmpty()) {
            return;
        }
        final ItemService items = plugin.getItemService();
        final PlayerInventory inventory = carrier.getInventory();
        // Every slot the player inventory reports is checked, so armour and off-hand copies also
        // follow the pose.
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            final ItemStack stack = inventory.getItem(slot);
            if (stack == null || stack.getType().isAir()) {
                continue;
            }
            final ItemRef ref = items.identify(stack).orElse(null);
            // Items that aren't recognised or carry no behavior id are skipped.
            final String tool = ref == null ? null : ref.behaviorId().orElse(null);
            if (tool == null || !restrainingTools.contains(tool)) {
                continue;
            }
            final boolean restraining = active.restrains(carrierId, tool);
            // Skips slots already in the right state: restraining true with stored "true", or
            // false with anything else, is left unwritten.
            if (restraining == "true".equals(ref.stateData().get(STATE_RESTRAINING))) {
                continue;
            }
            // The updated stack is put back into its slot only when updateState reports a change.
            if (items.updateState(stack, Map.of(STATE_RESTRAINING, Boolean.toString(restraining)))) {
                inventory.setItem(slot, stack);
            }
        }
    }

    public ObliterateBehavior obliterate() {
        // Null until an obliterate tool is enabled, and again after an unload.
        return obliterate;
    }

    /**
     * The disabled definition bound to an appearance, if any — lets
     * feedback distinguish "disabled" from "not installed".
     */
    public Optional<ToolDefinition> disabledDefinitionFor(final ProviderKey appearance) {
        // Empty before the first load and after an unload.
        if (loaded == null) {
            return Optional.empty();
        }
        return loaded.definitions().stream()
                .filter(d -> !d.enabled() && d.boundAppearances().contains(appearance))
                .findFirst();
    }

    public FellTreeBehavior fellTree() {
        // Null when no fell-tree tool is enabled.
        return fellTree;
    }

    public DisarmBehavior disarm() {
        // Null when no disarm tool is enabled.
        return disarm;
    }

    /** The load outcome per file: enabled/disabled state or diagnostics. */
    public Map<String, List<String>> loadReport() {
        // Keys keep insertion order: loaded definitions first, then rejected files. A rejected
        // entry whose file matches a loaded one replaces it.
        final var report = new LinkedHashMap<String, List<String>>();
        if (loaded != null) {
            loaded.definitions()
                    .forEach(d -> report.put(d.file(), List.of((d.enabled() ? "enabled " : "disabled ") + d.id())));
            loaded.rejected().forEach(r -> report.put(r.file(), r.diagnostics()));
        }
        return report;
    }

    /** Unregisters the stapled definitions and their bound items. */
    private void unloadStapleTools() {
        final ItemService items = plugin.getItemService();
        // Setting a selector to null removes it for that id; this covers both charge and pose
        // selectors.
        modelSelectors.forEach(id -> items.setModelSelector(id, null));
        modelSelectors.clear();
        // Clearing this makes showRestraining a no-op until the next load re-adds pose tools.
        restrainingTools.clear();
        registeredItems.forEach(items::unregisterAlliumItem);
        registeredItems.clear();

        final PluginManager manager = plugin.getServer().getPluginManager();
        // Removes only the nodes this module added.
        registeredPermissions.forEach(manager::removePermission);
        registeredPermissions.clear();

        if (disarmListener != null) {
            HandlerList.unregisterAll(disarmListener);
            disarmListener = null;
        }
        if (obliterateListener != null) {
            HandlerList.unregisterAll(obliterateListener);
            obliterateListener = null;
        }
        if (fellTree != null) {
            // The fell-tree behavior is disabled before its listener is unregistered.
            fellTree.disable();
            fellTree = null;
        }
        if (fellTreeListener != null) {
            HandlerList.unregisterAll(fellTreeListener);
            fellTreeListener = null;
        }
        disarm = null;
        obliterate = null;
        fellTree = null;
        // Nulling loaded makes the query methods report empty until the next load finishes.
        loaded = null;
    }

    @Override
    public void onDisable() {
        // Staple tools go first, then the powertool runtime that reloads leave in place.
        unloadStapleTools();
        if (carrierSuppression != null) {
            carrierSuppression.disable();
            carrierSuppression = null;
        }
        if (powerToolListener != null) {
            HandlerList.unregisterAll(powerToolListener);
            powerToolListener = null;
        }
        if (legacyVouchers != null) {
            HandlerList.unregisterAll(legacyVouchers);
            legacyVouchers = null;
        }
        if (powerTools != null) {
            // After this, the command suppliers and singleUseCopy see null.
            powerTools.disable();
            powerTools = null;
        }
        if (claimBans != null) {
            claimBans.disable();
            claimBans = null;
        }
        // Rides shut down last.
        if (rides != null) {
            // Rides go last because the powertool guard, ride actions and claim bans were all
            // built on this instance.
            rides.disable();
            rides = null;
        }
    }

    /** Resolves and sends a title/subtitle pair; timings are in ticks. */
    private void title(final Player player, final Messages title, final Messages subtitle,
            final int fadeIn, final int stay, final int fadeOut, final String... replacements) {
        final MessageManager messages = plugin.getMessageManager();
        // Both lines are resolved with the same replacement values.
        final String top = messages.resolve(title, replacements);
        final String bottom = messages.resolve(subtitle, replacements);
        // A line that resolves to null is sent as an empty string; the fade-in, stay and fade-out
        // values are passed through unchanged.
        player.sendTitle(top == null ? "" : TextFormatter.toLegacy(top),
                bottom == null ? "" : TextFormatter.toLegacy(bottom), fadeIn, stay, fadeOut);
    }
}
