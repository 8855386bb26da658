package codes.castled.allium.tool.powertool;

import codes.castled.allium.item.AlliumItemDefinition;
import codes.castled.allium.item.ItemRef;
import codes.castled.allium.item.ItemService;
import codes.castled.allium.item.ProviderKey;
import codes.castled.allium.item.ResolutionResult;
import codes.castled.allium.message.LangMessage;
import codes.castled.allium.message.Messages;
import codes.castled.allium.protection.ProtectionService;
import codes.castled.allium.scheduler.TaskScheduler;
import codes.castled.allium.text.TextFormatter;
import codes.castled.allium.text.TextSender;
import codes.castled.allium.tool.ToolDefinitionLoader;
import codes.castled.allium.tool.definition.BuiltInItemSpec;
import codes.castled.allium.tool.definition.ToolBehaviorType;
import codes.castled.allium.tool.definition.ToolDefinition;
import codes.castled.allium.tool.definition.ToolDefinitionParser;
import codes.castled.allium.tool.definition.ToolEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * Owns PowerTool runtime state and registry I/O.
 * Bridges the compact single-line {@code allium:powertool_inline} form and the
 * multi-line {@link ToolDefinition} form for {@code tools/*.yml}.
 */
public final class PowerToolBehavior {

    /** Item state key carrying the full inline form. */
    public static final String STATE_INLINE_JSON = "pt";
    /**
     * Remaining uses on a stack, kept as a decimal string; absent means the stack starts at the
     * spec's maximum.
     */
    public static final String STATE_USES = "pt_uses";
    /**
     * Clock time in milliseconds at which uses refill; "0" means no recharge timer is running.
     */
    public static final String STATE_RECHARGE_AT = "pt_recharge_at";

    /** Global permission nodes. */
    public static final String PERM_GLOBAL_USE = "allium.powertool.use";
    /**
     * Holders skip every cooldown, and skip uses limits only when the uses spec is bypassable.
     */
    public static final String PERM_GLOBAL_BYPASS = "allium.powertool.bypass";

    /**
     * Identifies stacks and stores their behavior state; every registration and item write in this
     * class goes through it.
     */
    private final ItemService items;
    private final TaskScheduler scheduler;
    /**
     * Delivers the lang-backed notices, such as no-permission, recharging and cooldown.
     */
    private final Notifier notifier;
    /**
     * Receives plain warnings for invalid definitions, undecodable inline state and unknown action
     * types.
     */
    private final Consumer<String> diagnostics;
    /**
     * Millisecond time source. Recharge timestamps saved on items are compared against it, so it
     * must keep the same base across restarts for those timers to stay correct.
     */
    private final LongSupplier clock;
    private final File toolsDirectory;
    /**
     * Called again on each parse, so a reload or save uses the current environment.
     */
    private final Supplier<ToolEnvironment> environmentSupplier;

    /**
     * Built here and shared; it also reads the settings through a lambda so it follows
     * updateSettings.
     */
    private final PowerToolActionRegistry actionRegistry;
    private final PowerToolCooldownTracker cooldowns;

    /**
     * Volatile so a swap made by updateSettings is seen by later triggers and by the action
     * registry's supplier without extra locking.
     */
    private volatile PowerToolSettings settings;

    /** Full id → definition for every registered multi-line powertool. */
    private final Map<String, ToolDefinition> registryTools = new ConcurrentHashMap<>();
    /** Full ids currently provided by addons. */
    private final Set<String> addonTools = ConcurrentHashMap.newKeySet();
    /** Players who have switched powertools off (default enabled). */
    private final Set<UUID> disabledPlayers = ConcurrentHashMap.newKeySet();

    /** Command/guard hook. */
    private Predicate<UUID> activationGuard = id -> false;

    /**
     * protection and random are only forwarded to the action registry. Registering the inline
     * behavior id here lets stacks carrying it be identified as soon as the object exists.
     */
    public PowerToolBehavior(ItemService items,
                             ProtectionService protection,
                             TaskScheduler scheduler,
                             Notifier notifier,
                             Consumer<String> diagnostics,
                             LongSupplier clock,
                             java.util.random.RandomGenerator random,
                             File toolsDirectory,
                             Supplier<ToolEnvironment> environmentSupplier,
                             PowerToolSettings initialSettings) {
        this.items = Objects.requireNonNull(items, "items");
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.notifier = Objects.requireNonNull(notifier, "notifier");
        this.diagnostics = Objects.requireNonNull(diagnostics, "diagnostics");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.toolsDirectory = Objects.requireNonNull(toolsDirectory, "toolsDirectory");
        this.environmentSupplier = Objects.requireNonNull(environmentSupplier, "environmentSupplier");
        // A null value falls back to PowerToolSettings.DEFAULT, the same rule that updateSettings
        // applies.
        this.settings = initialSettings == null ? PowerToolSettings.DEFAULT : initialSettings;
        this.cooldowns = new PowerToolCooldownTracker(clock);
        // The settings are passed as a supplier instead of a value, so the registry always reads
        // whatever the field holds at call time.
        this.actionRegistry = new PowerToolActionRegistry(items, protection, scheduler,
                () -> settings, diagnostics, clock, random);
        items.registerPrivilegedBehavior("allium:powertool_inline");
    }

    public PowerToolActionRegistry actions() {
        return actionRegistry;
    }

    public PowerToolCooldownTracker cooldowns() {
        return cooldowns;
    }

    public PowerToolSettings settings() {
        return settings;
    }

    public void updateSettings(PowerToolSettings next) {
        this.settings = next == null ? PowerToolSettings.DEFAULT : next;
    }

    // ----------------------------------------------------------------------
    // Per-player enable toggle + activation guard
    // ----------------------------------------------------------------------

    public boolean isPlayerEnabled(UUID playerId) {
        // Enabled is the default: an id never seen, or removed by cleanupPlayer, counts as
        // enabled.
        return !disabledPlayers.contains(playerId);
    }

    /** @return true if now enabled after toggling */
    public boolean togglePlayer(UUID playerId) {
        // remove returns true only if the player was disabled, so the toggle flips disabled to
        // enabled and reports true; an enabled player is added to the set and false is returned.
        if (disabledPlayers.remove(playerId)) {
            return true;
        }
        disabledPlayers.add(playerId);
        return false;
    }

    public void setActivationGuard(Predicate<UUID> guard) {
        // A null guard is replaced by an always-false predicate so handleTrigger can call test
        // without a null check. A true result blocks every trigger for that player.
        this.activationGuard = guard == null ? id -> false : guard;
    }

    // ----------------------------------------------------------------------
    // Lifecycle
    // ----------------------------------------------------------------------

    public void cleanupPlayer(UUID playerId) {
        // Clears both kinds of per-player state, so the same id later starts with no cooldowns and
        // powertools enabled.
        cooldowns.clearPlayer(playerId);
        disabledPlayers.remove(playerId);
    }

    public void disable() {
        // Actions are disabled first, then in-memory state is cleared; clearRegistry leaves addon
        // definitions registered.
        actionRegistry.disable();
        cooldowns.clearAll();
        disabledPlayers.clear();
        clearRegistry();
    }

    public void clearRegistry() {
        // keep addon-owned registrations; only unregister our own local ones
        for (ToolDefinition def : new ArrayList<>(registryTools.values())) {
            // Addon tools are removed only by the Runnable returned from registerAddonTool.
            if (!addonTools.contains(def.id())) {
                unregisterDefinition(def);
            }
        }
    }

    private void unregisterDefinition(ToolDefinition definition) {
        // Two-argument remove deletes the entry only while it still maps to this exact definition,
        // so a newer definition under the same id is left in place.
        registryTools.remove(definition.id(), definition);
        if (definition.item() != null) {
            items.unregisterAlliumItem(definition.localId());
        }
    }

    public boolean isAddonTool(String id) {
        return addonTools.contains(id);
    }

    // ----------------------------------------------------------------------
    // Registry (definitions loaded from tools/*.yml)
    // ----------------------------------------------------------------------

    /** Register an addon-provided powertool from its YAML section; returns an unregister action. */
    public Runnable registerAddonTool(String addon, org.bukkit.configuration.ConfigurationSection yaml) {
        // Only the powertool behavior type is offered to the parser, and the label addon +
        // "/powertool.yml" is the name that appears in its error messages.
        ToolDefinitionParser.Result parsed = ToolDefinitionParser.parse(
                addon + "/powertool.yml",
                ToolDefinitionLoader.toMap(yaml),
                java.util.Map.of("allium:powertool", new PowerToolBehaviorType()),
                this.environmentSupplier.get());
        if (!parsed.valid()) {
            // All parse errors are joined with "; " into a single exception message.
            throw new IllegalArgumentException(String.join("; ", parsed.errors()));
        }
        ToolDefinition def = parsed.definition();
        // An addon tool must define its own built-in item, use allium:<localId> as its default
        // appearance and bind exactly that one appearance; anything else is rejected.
        if (def.item() == null
                || !def.appearance().equals(ProviderKey.allium(def.localId()))
                || !def.boundAppearances().equals(Set.of(def.appearance()))) {
            throw new IllegalArgumentException("Addon powertools must use their own built-in item");
        }
        if (registryTools.containsKey(def.id())
                || items.getAlliumItem(def.localId()).isPresent()
                || findToolFile(def.localId()) != null) {
            throw new IllegalArgumentException("Powertool ID already in use: " + def.id());
        }
        if (!def.enabled()) {
            // A disabled addon tool registers nothing and is not marked as addon-owned, so the
            // returned Runnable does nothing.
            return () -> {};
        }
        // The definition is registered before the id goes into addonTools, because
        // registerDefinition ignores ids that are already in that set.
        registerDefinition(def);
        addonTools.add(def.id());
        return () -> {
            // remove returns false after the first call, so running the returned action twice
            // unregisters only once.
            if (addonTools.remove(def.id())) {
                unregisterDefinition(def);
            }
        };
    }

    public void registerDefinition(ToolDefinition definition) {
        Objects.requireNonNull(definition, "definition");
        // Only the exact behavior id "allium:powertool" is accepted; any other value is a caller
        // error.
        if (!"allium:powertool".equals(definition.behavior())) {
            throw new IllegalArgumentException("Expected behavior allium:powertool, got " + definition.behavior());
        }
        // Local files cannot replace an addon's tool; the clash is logged and the definition is
        // dropped.
        if (addonTools.contains(definition.id())) {
            diagnostics.accept("Ignoring tool definition " + definition.file()
                    + ": " + definition.id() + " belongs to an addon");
            return;
        }
        BuiltInItemSpec itemSpec = definition.item();
        if (itemSpec != null) {
            // matchMaterial returns null for an unknown name. An unknown or air material skips the
            // built-in item, but the behavior, appearances and permissions are still registered.
            Material material = Material.matchMaterial(itemSpec.material());
            if (material != null && !material.isAir()) {
                items.registerAlliumItem(new AlliumItemDefinition(
                        definition.localId(), material, definition.id(), true,
                        itemSpec.customModelData(), itemSpec.name(), java.util.Map.of(),
                        true, itemSpec.lore(), itemSpec.enchantments(),
                        itemSpec.unbreakable(), itemSpec.hideFlags()));
            }
        }
        // The behavior is registered and its appearances bound before the map entry is added, so
        // resolve only finds the definition once the item service can identify its stacks.
        items.registerPrivilegedBehavior(definition.id());
        items.setPreferredAppearanceForBehavior(definition.id(), definition.appearance());
        for (ProviderKey key : definition.boundAppearances()) {
            items.bindAppearanceToBehavior(key, definition.id());
        }
        registerToolPermissions(definition);
        registryTools.put(definition.id(), definition);
    }

    /**
     * Creates the tool's use node with default TRUE and its bypass node with default OP. A node
     * that already exists is left alone.
     */
    private static void registerToolPermissions(ToolDefinition definition) {
        try {
            org.bukkit.Server server = org.bukkit.Bukkit.getServer();
            // With no running server, for example during tests, permission registration is
            // skipped.
            if (server == null) {
                return;
            }
            org.bukkit.plugin.PluginManager pm = server.getPluginManager();
            String useNode = definition.permission("use");
            if (pm.getPermission(useNode) == null) {
                pm.addPermission(new org.bukkit.permissions.Permission(
                        useNode, definition.name() + " (use)", org.bukkit.permissions.PermissionDefault.TRUE));
            }
            String bypassNode = definition.permission("bypass");
            if (pm.getPermission(bypassNode) == null) {
                pm.addPermission(new org.bukkit.permissions.Permission(
                        bypassNode, definition.name() + " (bypass)", org.bukkit.permissions.PermissionDefault.OP));
            }
        } catch (RuntimeException | LinkageError ignored) {
            // permission registration is best-effort
        }
    }

    /**
     * Names are trimmed and lower-cased, and a bare name gets the allium namespace: " Drill "
     * looks up "allium:drill", while "other:drill" is used as given.
     */
    public Optional<ToolDefinition> registryTool(String nameOrId) {
        if (nameOrId == null || nameOrId.isBlank()) {
            return Optional.empty();
        }
        String normalized = nameOrId.trim().toLowerCase(Locale.ROOT);
        String fullId = normalized.contains(":") ? normalized : "allium:" + normalized;
        return Optional.ofNullable(registryTools.get(fullId));
    }

    public Collection<ToolDefinition> registryTools() {
        // A read-only view backed by the live map, so it reflects later registrations.
        return Collections.unmodifiableCollection(registryTools.values());
    }

    /**
     * A sorted snapshot of local ids, without namespaces.
     */
    public List<String> registryLocalIds() {
        return registryTools.values().stream()
                .map(ToolDefinition::localId)
                .sorted()
                .toList();
    }

    // ----------------------------------------------------------------------
    // Item resolution
    // ----------------------------------------------------------------------

    /** Resolve which powertool (if any) a stack represents. */
    @Nullable
    public ResolvedTool resolve(@Nullable ItemStack stack) {
        // A stack with no identified behavior, including null or plain items, is not a powertool.
        ItemRef ref = items.identify(stack).orElse(null);
        if (ref == null || ref.behaviorId().isEmpty()) {
            return null;
        }
        String behaviorId = ref.behaviorId().get();
        if ("allium:powertool_inline".equals(behaviorId)) {
            // Inline tools keep their whole configuration as JSON under the "pt" state key; a
            // missing or blank value means no tool.
            String json = ref.stateData().get(STATE_INLINE_JSON);
            if (json == null || json.isBlank()) {
                return null;
            }
            try {
                PowerToolCodec.DecodedInline decoded = PowerToolCodec.decodeInlineJson(json);
                // Inline tools take their name from the stack's display name with formatting
                // stripped, or "PowerTool" if there is none. They have no definition, take their
                // use permission from the JSON, and use the global bypass node.
                return new ResolvedTool(
                        "allium:powertool_inline",
                        itemDisplayName(stack, "PowerTool"),
                        true,
                        null,
                        decoded.parameters(),
                        decoded.usePermission(),
                        PERM_GLOBAL_BYPASS);
            } catch (RuntimeException decodeFailure) {
                // A corrupt inline payload is logged and treated as no tool, so one bad item
                // cannot break trigger handling.
                diagnostics.accept("Failed to decode inline powertool state: " + decodeFailure.getMessage());
                return null;
            }
        }
        // Any other behavior id resolves only if it is a registered powertool; stacks bound to
        // unrelated behaviors return null.
        ToolDefinition def = registryTools.get(behaviorId);
        if (def == null) {
            return null;
        }
        // Registry tools read their typed parameters and per-tool use and bypass nodes from the
        // definition.
        return new ResolvedTool(
                def.id(), def.name(), false, def,
                def.parameters(PowerToolParameters.class),
                def.permission("use"), def.permission("bypass"));
    }

    /** Resolved runtime view for one interaction. */
    public record ResolvedTool(String id,
                               String displayName,
                               boolean inline,
                               @Nullable ToolDefinition definition,
                               PowerToolParameters parameters,
                               @Nullable String usePermission,
                               @Nullable String bypassPermission) {

        /**
         * Inline tools have no definition, so they always use the fallback lang message; registry
         * tools offer their own slot text, with the fallback kept as backup.
         */
        public LangMessage message(String slot, Messages fallback) {
            if (definition == null) {
                return LangMessage.of(fallback);
            }
            return new LangMessage(definition.message(slot), fallback);
        }
    }

    // ----------------------------------------------------------------------
    // Trigger handling
    // ----------------------------------------------------------------------

    /**
     * Handles one player interaction trigger.
     *
     * @return true if the interaction was handled (caller should stop)
     */
    public boolean handleTrigger(Player player,
                                 ItemStack item,
                                 String hand,
                                 PowerToolTrigger trigger,
                                 @Nullable org.bukkit.block.Block block,
                                 @Nullable org.bukkit.entity.Entity targetEntity,
                                 @Nullable org.bukkit.event.Cancellable cancellable,
                                 @Nullable org.bukkit.event.Event causeEvent) {
        // These early exits return false, so the caller goes on with the event as if no tool were
        // held.
        if (!settings.enabled() || !isPlayerEnabled(player.getUniqueId()) || activationGuard.test(player.getUniqueId())) {
            return false;
        }
        if (trigger == PowerToolTrigger.ON_BREAK && actionRegistry.isBreakingFor(player.getUniqueId())) {
            return false; // ignore breaks performed by the tool's own actions
        }
        ResolvedTool tool = resolve(item);
        if (tool == null) {
            return false;
        }
        // Each trigger maps to at most one binding; a missing binding or one with no actions is
        // not handled.
        PowerToolBinding binding = tool.parameters().binding(trigger);
        if (binding == null || binding.actions().isEmpty()) {
            return false;
        }
        // Hand, sneak, fishing-state and world filters also return false: a mismatch is not an
        // error, just a different interaction.
        if (!binding.matchesHand(hand)) {
            return false;
        }
        if (!binding.matchesSneak(player.isSneaking())) {
            return false;
        }
        // The fishing filter applies only when the cause event is a PlayerFishEvent and matches
        // the binding against the state's enum name.
        if (causeEvent instanceof org.bukkit.event.player.PlayerFishEvent fish
                && !binding.matchesFishing(fish.getState().name())) {
            return false;
        }
        if (player.getWorld() != null && !binding.matchesWorld(player.getWorld().getName())) {
            return false;
        }
        // Permission gating: global use → tool use → binding permission
        if (!player.hasPermission(PERM_GLOBAL_USE)) {
            // From here on, a rejection notifies the player, cancels the event if the binding asks
            // for it, and returns true so the caller stops.
            notifier.send(player, tool.message("no-permission", Messages.NO_PERMISSION));
            if (cancellable != null && binding.cancelInteraction()) {
                cancellable.setCancelled(true);
            }
            return true;
        }
        if (tool.usePermission() != null && !player.hasPermission(tool.usePermission())) {
            notifier.send(player, tool.message("no-permission", Messages.NO_PERMISSION));
            if (cancellable != null && binding.cancelInteraction()) {
                cancellable.setCancelled(true);
            }
            return true;
        }
        // The binding's own permission is checked only when it declares one.
        if (binding.hasPermission() && !player.hasPermission(binding.requirePermission())) {
            notifier.send(player, tool.message("no-permission", Messages.NO_PERMISSION));
            if (cancellable != null && binding.cancelInteraction()) {
                cancellable.setCancelled(true);
            }
            return true;
        }

        // The click guard drops repeats of the same trigger within clickGuardMillis, quietly and
        // without a message. It runs after the permission checks, so a denied player is not
        // throttled.
        if (!cooldowns.tryAcquireClickGuard(player.getUniqueId(), trigger, tool.parameters().clickGuardMillis())) {
            if (cancellable != null && binding.cancelInteraction()) {
                cancellable.setCancelled(true);
            }
            return true;
        }

        // For inline tools bypassPermission is the global node, so both checks test the same
        // permission.
        boolean bypass = player.hasPermission(PERM_GLOBAL_BYPASS)
                || (tool.bypassPermission() != null && player.hasPermission(tool.bypassPermission()));
        // May be null for stacks without an instance id; it is still part of the cooldown keys.
        String instanceUuid = items.instanceUuid(item).orElse(null);

        // Uses limits (stored on the stack); bypass only when the spec allows it.
        PowerToolUses usesSpec = tool.parameters().uses();
        // The uses limit is skipped only if the player has bypass and the spec allows it. Bindings
        // that do not consume a use never spend one.
        boolean usesBypass = bypass && usesSpec.bypassable();
        boolean spendUse = usesSpec.isLimited() && binding.consumeUse() && !usesBypass;
        // -1 marks "unlimited". spendUse is false in that case, so the value is never used.
        int currentUses = -1;
        // Read once, so the recharge check and any new recharge timestamp share the same instant.
        long now = clock.getAsLong();
        if (usesSpec.isLimited()) {
            // Uses state lives on the ItemStack, so a stack of several items would share one
            // counter; such stacks are refused when the spec requires a single item.
            if (usesSpec.requireSingleItem() && item.getAmount() > 1) {
                notifier.send(player, tool.message("single-item", Messages.POWERTOOL_SINGLE_ITEM));
                if (cancellable != null && binding.cancelInteraction()) {
                    cancellable.setCancelled(true);
                }
                return true;
            }
            UsesState state = readUsesState(item, usesSpec, now);
            // An expired timer is written back at once, so the refill stays on the item even if a
            // later gate stops this trigger.
            if (state.settled()) {
                items.updateState(item, state.toMap()); // persist uses replenished after recharge
            }
            // The remaining time shown is rechargeAt - now: with rechargeAt 10000 and now 4000,
            // 6000 ms is formatted into {time}.
            if (!usesBypass && state.recharging(now)) {
                notifier.send(player, tool.message("recharging", Messages.POWERTOOL_RECHARGING),
                        "{time}", PowerToolDurations.formatMillis(state.rechargeAt() - now));
                if (cancellable != null && binding.cancelInteraction()) {
                    cancellable.setCancelled(true);
                }
                return true;
            }
            // Zero uses with no timer running, for example when the spec has no recharge, stays
            // blocked until uses are restored some other way.
            if (!usesBypass && state.uses() <= 0) {
                notifier.send(player, tool.message("no-uses", Messages.POWERTOOL_NO_USES));
                if (cancellable != null && binding.cancelInteraction()) {
                    cancellable.setCancelled(true);
                }
                return true;
            }
            currentUses = state.uses();
        }

        // Binding-level cooldown (pre-check)
        if (!bypass && binding.hasCooldown()) {
            long rem = cooldowns.remainingMillis(player.getUniqueId(), tool.id(), instanceUuid, trigger,
                    "binding", binding.cooldownScope(), binding.cooldownId());
            if (rem > 0) {
                sendCooldownFeedback(player, tool, binding, rem);
                if (cancellable != null && binding.cancelInteraction()) {
                    cancellable.setCancelled(true);
                }
                return true;
            }
        }

        // The event is cancelled before the actions run, so it stays cancelled even if none of
        // them succeeds.
        if (cancellable != null && binding.cancelInteraction()) {
            cancellable.setCancelled(true);
        }

        // One context is shared by every action, including delayed ones that run after this method
        // returns.
        PowerToolContext ctx = new PowerToolContext(player, tool.id(), instanceUuid, item, hand, trigger,
                block, targetEntity, causeEvent);
        boolean anyRan = false;
        boolean stopped = false;
        long longestActionCooldown = 0L;

        List<PowerToolAction> actionList = binding.actions();
        // An action that fails its permission, is on cooldown, has no handler, or returns false
        // stops the list if it is required and is skipped otherwise.
        for (int i = 0; i < actionList.size(); i++) {
            PowerToolAction action = actionList.get(i);
            // Per-action permission
            if (action.hasPermission() && !player.hasPermission(action.requirePermission())) {
                if (action.required()) {
                    stopped = true;
                    break;
                }
                continue;
            }
            // Cooldown slots are keyed by position, so reordering a binding's actions moves their
            // cooldowns to other actions.
            String slotId = "a" + i;
            if (!bypass && action.hasCooldown()) {
                long rem = cooldowns.remainingMillis(player.getUniqueId(), tool.id(), instanceUuid, trigger,
                        slotId, action.cooldownScope(), action.cooldownId());
                if (rem > 0) {
                    // Only the longest remaining cooldown is kept, and it is shown only if nothing
                    // ended up running.
                    longestActionCooldown = Math.max(longestActionCooldown, rem);
                    if (action.required()) {
                        stopped = true;
                        break;
                    }
                    continue;
                }
            }
            PowerToolActionHandler handler = actionRegistry.get(action.type());
            if (handler == null) {
                diagnostics.accept("PowerTool '" + tool.id()
                        + "' references unregistered action type '" + action.type() + "'");
                if (action.required()) {
                    stopped = true;
                    break;
                }
                continue;
            }
            if (action.hasDelay()) {
                // A delayed action's cooldown starts when it is scheduled. It counts as having
                // run, and its later result does not affect the required flag.
                if (!bypass && action.hasCooldown()) {
                    cooldowns.setCooldown(player.getUniqueId(), tool.id(), instanceUuid, trigger, slotId,
                            action.cooldownScope(), action.cooldownId(), action.cooldownMillis());
                }
                // Ticks convert at 50 ms each: a delay of 20 ticks is 1000 ms.
                long delayMs = action.delayTicks() * 50L;
                // delayed actions only run if the player is still online and alive
                scheduler.runOnServerLater(() -> {
                    if (player.isOnline() && !player.isDead()) {
                        // The handler's result is ignored here, since the trigger has already
                        // finished.
                        handler.execute(ctx, action);
                    }
                }, delayMs);
                anyRan = true;
                continue;
            }
            boolean ran = handler.execute(ctx, action);
            // An immediate action starts its cooldown only when the handler reports that it ran.
            if (ran) {
                if (!bypass && action.hasCooldown()) {
                    cooldowns.setCooldown(player.getUniqueId(), tool.id(), instanceUuid, trigger, slotId,
                            action.cooldownScope(), action.cooldownId(), action.cooldownMillis());
                }
                anyRan = true;
            } else if (action.required()) {
                stopped = true;
                break;
            }
        }

        // If the list stopped or nothing ran, no binding cooldown starts and no use is spent. A
        // cooldown notice is sent only if an action cooldown was the blocker, and true is returned
        // in both cases.
        if (stopped || !anyRan) {
            if (longestActionCooldown > 0) {
                sendCooldownFeedback(player, tool, binding, longestActionCooldown);
                return true;
            }
            return true;
        }

        // Success: start binding cooldown
        if (!bypass && binding.hasCooldown()) {
            cooldowns.setCooldown(player.getUniqueId(), tool.id(), instanceUuid, trigger, "binding",
                    binding.cooldownScope(), binding.cooldownId(), binding.cooldownMillis());
            if (binding.visualCooldown()) {
                // The vanilla item cooldown is clamped to the int range; it applies to every item
                // of that material for the player, not just this stack.
                int ticks = (int) Math.min(Integer.MAX_VALUE, PowerToolDurations.millisToTicks(binding.cooldownMillis()));
                player.setCooldown(item.getType(), ticks);
            }
        }

        // A use is spent last, only once the actions have run, using the count read before they
        // ran.
        if (spendUse) {
            spendUse(player, item, hand, usesSpec, currentUses, now);
        }
        return true;
    }

    /**
     * A binding's own cooldown message takes priority, with {time} filled in. A case-insensitive
     * "[actionbar]" prefix sends the rest, with leading spaces removed, to the action bar, so
     * "[ActionBar] Wait {time}" shows "Wait " plus the time there. Otherwise the message goes to
     * chat; a blank or absent message falls back to the lang "cooldown" slot.
     */
    private void sendCooldownFeedback(Player player, ResolvedTool tool, PowerToolBinding binding, long remainingMillis) {
        String formatted = PowerToolDurations.formatMillis(remainingMillis);
        if (binding.cooldownMessage() != null && !binding.cooldownMessage().isBlank()) {
            String raw = binding.cooldownMessage().replace("{time}", formatted);
            if (raw.regionMatches(true, 0, "[actionbar]", 0, "[actionbar]".length())) {
                String body = raw.substring("[actionbar]".length()).stripLeading();
                TextSender.sendActionBar(player, TextFormatter.parse(body));
            } else {
                TextSender.send(player, TextFormatter.parse(raw));
            }
            return;
        }
        notifier.send(player, tool.message("cooldown", Messages.POWERTOOL_COOLDOWN), "{time}", formatted);
    }

    // ----------------------------------------------------------------------
    // Uses limits (item-state backed)
    // ----------------------------------------------------------------------

    private record UsesState(int uses, long rechargeAt, boolean settled) {
        /**
         * The timer is active only while rechargeAt is strictly later than now, so 0 never counts
         * as recharging.
         */
        boolean recharging(long now) {
            return rechargeAt > now;
        }

        /**
         * Writes both keys as decimal strings, the same form that readUsesState parses.
         */
        Map<String, String> toMap() {
            return Map.of(STATE_USES, Integer.toString(uses),
                    STATE_RECHARGE_AT, Long.toString(rechargeAt));
        }
    }

    private UsesState readUsesState(ItemStack stack, PowerToolUses spec, long now) {
        // Missing or unparsable uses count as a full stack, and a missing or bad timestamp counts
        // as no timer.
        int uses = items.getState(stack, STATE_USES).map(s -> parseInt(s, spec.max())).orElse(spec.max());
        long rechargeAt = items.getState(stack, STATE_RECHARGE_AT).map(s -> parseLong(s, 0L)).orElse(0L);
        // At or after the deadline the uses refill to max and the timer is cleared: with
        // rechargeAt 5000 and now 5000 the result is (max, 0, settled).
        if (rechargeAt > 0 && now >= rechargeAt) {
            // replenish: expired timer
            return new UsesState(spec.max(), 0L, true);
        }
        // Stored uses are capped at the current max, so lowering max in a definition takes effect
        // on existing items.
        return new UsesState(Math.min(uses, spec.max()), rechargeAt, false);
    }

    private void spendUse(Player player, ItemStack item, String hand, PowerToolUses spec,
                          int currentUses, long now) {
        // The count never drops below zero.
        int nextUses = Math.max(0, currentUses - 1);
        // With consumeOnEmpty, spending the last use removes one item from the stack, or clears
        // the hand slot for a single item, and returns without writing uses state.
        if (nextUses == 0 && spec.consumeOnEmpty()) {
            // consume the stack
            if (item.getAmount() <= 1) {
                setHandItem(player, hand, null);
            } else {
                item.setAmount(item.getAmount() - 1);
                setHandItem(player, hand, item);
            }
            return;
        }
        // A recharge timer starts only when the last use is spent and recharge is configured: now
        // 1000 with rechargeMillis 30000 stores 31000, otherwise 0.
        long nextRechargeAt = nextUses == 0 && spec.rechargeSeconds() > 0
                ? now + spec.rechargeMillis() : 0L;
        items.updateState(item, Map.of(STATE_USES, Integer.toString(nextUses),
                STATE_RECHARGE_AT, Long.toString(nextRechargeAt)));
        // The updated stack is put back into the hand the trigger came from.
        setHandItem(player, hand, item);
    }

    /**
     * Only "off", in any case, means the off hand; any other value, null included, targets the
     * main hand. A null stack empties the slot.
     */
    private static void setHandItem(Player player, String hand, @Nullable ItemStack stack) {
        if ("off".equalsIgnoreCase(hand)) {
            player.getInventory().setItemInOffHand(stack);
        } else {
            player.getInventory().setItemInMainHand(stack);
        }
    }

    // ----------------------------------------------------------------------
    // Editing
    // ----------------------------------------------------------------------

    /** Decode the editable parameters of the held item. */
    public PowerToolCodec.DecodedInline readEditable(ItemStack stack) {
        // Anything that is not a powertool edits as empty parameters with no permission. A
        // registry tool exposes its definition's parameters, so saving an edit through writeInline
        // turns it into an inline tool.
        ResolvedTool resolved = resolve(stack);
        if (resolved == null) {
            return new PowerToolCodec.DecodedInline(PowerToolParameters.EMPTY, null);
        }
        return new PowerToolCodec.DecodedInline(resolved.parameters(), resolved.usePermission());
    }

    /** Write parameters back onto the held item as the inline form. */
    public boolean writeInline(ItemStack stack, PowerToolParameters parameters, @Nullable String usePermission) {
        // With no bindings and no uses limit left, the behavior is removed from the stack and the
        // call counts as success.
        if (!parameters.hasBindings() && !parameters.uses().isLimited()) {
            items.clearSignedBehavior(stack);
            return true;
        }
        String json = PowerToolCodec.encodeInlineJson(parameters, usePermission);
        Map<String, String> state = new java.util.LinkedHashMap<>();
        state.put(STATE_INLINE_JSON, json);
        // Each inline write resets uses to max and clears the recharge timer.
        if (parameters.uses().isLimited()) {
            state.put(STATE_USES, Integer.toString(parameters.uses().max()));
            state.put(STATE_RECHARGE_AT, "0");
        }
        // A LinkedHashMap keeps the state keys in insertion order.
        return items.bindSignedBehavior(stack, "allium:powertool_inline", state);
    }

    public boolean clearHeld(ItemStack stack) {
        return items.clearSignedBehavior(stack);
    }

    // ----------------------------------------------------------------------
    // Registry tool → item bridge
    // ----------------------------------------------------------------------

    /**
     * Bind a registry powertool definition onto a held stack and initialize
     * its uses state.
     */
    public boolean bindRegistryToHeld(ItemStack stack, ToolDefinition definition) {
        // A limited tool starts at full uses with no timer; an unlimited one is bound with empty
        // state.
        PowerToolParameters params = definition.parameters(PowerToolParameters.class);
        Map<String, String> state = new java.util.LinkedHashMap<>();
        if (params.uses().isLimited()) {
            state.put(STATE_USES, Integer.toString(params.uses().max()));
            state.put(STATE_RECHARGE_AT, "0");
        }
        return items.bindSignedBehavior(stack, definition.id(), state);
    }

    // ----------------------------------------------------------------------
    // Save / delete / enable toggle
    // ----------------------------------------------------------------------

    public record SaveResult(boolean saved, String message, @Nullable ToolDefinition definition,
                             @Nullable File file) {
        /**
         * Success carries the definition and the file written or deleted; failure carries only a
         * message for the player.
         */
        static SaveResult ok(ToolDefinition definition, File file) {
            return new SaveResult(true, "Saved", definition, file);
        }

        static SaveResult fail(String message) {
            return new SaveResult(false, message, null, null);
        }
    }

    public SaveResult saveHeldAsTool(String rawName, ItemStack held, boolean overwrite) {
        // The name is normalized before it is validated, and the failure text states the accepted
        // form.
        String localId = PowerToolSecurity.normalizeToolName(rawName);
        if (!PowerToolSecurity.isValidToolName(localId)) {
            return SaveResult.fail("Tool name must be 2-48 characters using a-z, 0-9 and _.");
        }
        ResolvedTool resolved = resolve(held);
        // At least one binding is required; an item with only a uses limit cannot be saved.
        if (resolved == null || !resolved.parameters().hasBindings()) {
            return SaveResult.fail("Hold an item with at least one powertool action before saving.");
        }
        // Addon-owned ids cannot be saved over, even with overwrite.
        if (addonTools.contains("allium:" + localId)) {
            return SaveResult.fail("This tool ID belongs to an addon.");
        }
        // The overwrite check looks only at the file named after the id, not at other files
        // declaring the same id.
        File targetFile = new File(toolsDirectory, localId + ".yml");
        if (targetFile.exists() && !overwrite) {
            return SaveResult.fail("tools/" + localId + ".yml already exists. Pass --overwrite to replace it.");
        }
        Optional<ItemRef> identified = items.identify(held);
        // An appearance from another item provider, neither vanilla nor Allium, is kept as the
        // default appearance and no built-in item is written. Otherwise the tool gets an
        // allium:<localId> appearance built from the held stack.
        ProviderKey externalKey = identified
                .map(ItemRef::appearance)
                .filter(k -> !k.isVanilla() && !k.isAllium())
                .orElse(null);
        ProviderKey defaultAppearance = externalKey != null
                ? externalKey
                : ProviderKey.allium(localId);
        BuiltInItemSpec builtIn = externalKey != null ? null : extractBuiltInItem(held);
        String displayName = itemDisplayName(held, localId);
        String usePerm = resolved.usePermission();
        // A bypass node is carried over only from an existing registry definition; inline tools
        // save none.
        String bypassPerm = resolved.definition() != null ? resolved.definition().permission("bypass") : null;
        Map<String, Object> doc = PowerToolCodec.toDefinitionDocument(localId, displayName, builtIn,
                defaultAppearance, resolved.parameters(), usePerm, bypassPerm);
        // Validate through the real parser before writing
        Map<String, ToolBehaviorType<?>> behaviors = Map.of("allium:powertool", new PowerToolBehaviorType());
        ToolDefinitionParser.Result parsed = ToolDefinitionParser.parse("tools/" + localId + ".yml", doc, behaviors,
                environmentSupplier.get());
        if (!parsed.valid()) {
            return SaveResult.fail(String.join("; ", parsed.errors()));
        }
        // The folder is created if needed; failing to create it aborts before anything is written.
        if (!toolsDirectory.isDirectory() && !toolsDirectory.mkdirs()) {
            return SaveResult.fail("Could not create " + toolsDirectory.getPath());
        }
        YamlConfiguration yaml = new YamlConfiguration();
        // The document was already parsed above, so the YAML written holds the same content that
        // was validated.
        writeMapToYaml(yaml, doc);
        try {
            yaml.save(targetFile);
        } catch (IOException ex) {
            return SaveResult.fail("Could not write " + targetFile.getName() + ": " + ex.getMessage());
        }
        // The parsed definition is registered straight away, and the held stack is rebound to the
        // new registry id with fresh uses, replacing its inline state.
        ToolDefinition savedDef = parsed.definition();
        registerDefinition(savedDef);
        bindRegistryToHeld(held, savedDef);
        return SaveResult.ok(savedDef, targetFile);
    }

    public SaveResult deleteSavedTool(String rawName) {
        String localId = PowerToolSecurity.normalizeToolName(rawName);
        // registryTool adds the allium namespace, so only loaded allium tools can be found here.
        ToolDefinition def = registryTool(localId).orElse(null);
        if (def == null) {
            return SaveResult.fail("No powertool named '" + localId + "' is loaded.");
        }
        if (addonTools.contains("allium:" + localId)) {
            return SaveResult.fail("This tool ID belongs to an addon.");
        }
        File file = new File(toolsDirectory, localId + ".yml");
        // A missing file is not an error: only a failed delete of an existing <localId>.yml fails
        // the call.
        if (file.isFile() && !file.delete()) {
            return SaveResult.fail("Could not delete " + file.getName());
        }
        // Only the registry entry and the built-in item are removed here.
        registryTools.remove(def.id());
        if (def.item() != null) {
            items.unregisterAlliumItem(def.localId());
        }
        return SaveResult.ok(def, file);
    }

    /** @return every powertool defined in files, with its {@code enabled} flag. */
    public List<ToolSummary> listAllToolFiles() {
        // A missing or unreadable folder yields an empty list rather than an error.
        if (!toolsDirectory.isDirectory()) {
            return List.of();
        }
        File[] files = toolsDirectory.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files == null) {
            return List.of();
        }
        // localId -> summary
        Map<String, ToolSummary> byId = new TreeMap<>();
        for (File file : files) {
            YamlConfiguration yaml = new YamlConfiguration();
            try {
                // Files that fail to load or have no id are skipped. Behavior is not checked, so
                // any file with an id is listed.
                yaml.load(file);
            } catch (Exception ignored) {
                continue;
            }
            String id = yaml.getString("id");
            if (id == null || id.isBlank()) {
                continue;
            }
            // The namespace is dropped and the id trimmed and lower-cased: "allium:Drill" lists as
            // "drill".
            String localId = id.contains(":") ? id.substring(id.indexOf(':') + 1).trim().toLowerCase(Locale.ROOT)
                    : id.trim().toLowerCase(Locale.ROOT);
            boolean enabled = yaml.getBoolean("enabled", true);
            // The TreeMap sorts by local id, and a later file with the same id replaces an earlier
            // one. A missing enabled key counts as true.
            byId.put(localId, new ToolSummary(localId, enabled));
        }
        return new ArrayList<>(byId.values());
    }

    public record ToolSummary(String localId, boolean enabled) {}

    /** Outcome of an on-disk enable/disable operation. */
    public enum EnableOutcome {
        /** Field changed (or file rewritten) as requested. */
        CHANGED,
        /** Already in the requested enabled state — no write performed. */
        ALREADY_IN_STATE,
        /** Tool id was not found among tools/*.yml. */
        NOT_FOUND,
        /** IO or parse failed. */
        FAILED
    }

    /**
     * Bundles the outcome with the normalized id, the requested state and a message for the
     * player.
     */
    public record EnableResult(EnableOutcome outcome, String localId, boolean enabled, String message) {}

    /**
     * Set {@code enabled} in a tool's YAML file on disk and, on change, run
     * {@code afterUpdate} or reload powertool definitions so the flip takes effect.
     */
    public EnableResult setToolEnabled(String rawName, boolean enabled, @Nullable Runnable afterUpdate) {
        // Only the "allium:" prefix is stripped; other namespaces stay in the name being looked
        // up.
        String normalized = rawName.trim().toLowerCase(java.util.Locale.ROOT);
        if (normalized.startsWith("allium:")) {
            normalized = normalized.substring("allium:".length());
        }
        File match = findToolFile(normalized);
        if (match == null) {
            return new EnableResult(EnableOutcome.NOT_FOUND, normalized, enabled, "No tool named '" + normalized + "' found in tools/.");
        }
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(match);
        } catch (Exception ex) {
            return new EnableResult(EnableOutcome.FAILED, normalized, enabled, "Could not read " + match.getName() + ": " + ex.getMessage());
        }
        // If the file has no id, the requested name is used.
        String rawId = yaml.getString("id", normalized);
        String localId = rawId.contains(":") ? rawId.substring(rawId.indexOf(':') + 1).trim().toLowerCase(java.util.Locale.ROOT)
                : rawId.trim().toLowerCase(java.util.Locale.ROOT);
        boolean current = yaml.getBoolean("enabled", true);
        // A missing enabled key counts as true, so enabling a file without the key returns
        // ALREADY_IN_STATE without writing.
        if (current == enabled) {
            return new EnableResult(EnableOutcome.ALREADY_IN_STATE, localId, enabled, "Already " + (enabled ? "enabled" : "disabled"));
        }
        try {
            // The raw text is edited with regular expressions rather than saved through
            // YamlConfiguration, so the rest of the file keeps its original text.
            String content = java.nio.file.Files.readString(match.toPath(), java.nio.charset.StandardCharsets.UTF_8);
            // Matches only unindented, top-level enabled keys, and only the first of them is
            // replaced.
            java.util.regex.Pattern enabledLine = java.util.regex.Pattern.compile("(?m)^enabled\\s*:.*$");
            String updated;
            if (enabledLine.matcher(content).find()) {
                updated = enabledLine.matcher(content).replaceFirst("enabled: " + enabled);
            } else {
                // With no enabled key, the line goes right after the top-level behavior line, or
                // at the top of the file if there is none.
                java.util.regex.Pattern behaviorLine = java.util.regex.Pattern.compile("(?m)^behavior\\s*:.*$");
                java.util.regex.Matcher bm = behaviorLine.matcher(content);
                if (bm.find()) {
                    updated = content.substring(0, bm.end()) + "\nenabled: " + enabled + content.substring(bm.end());
                } else {
                    updated = "enabled: " + enabled + "\n" + content;
                }
            }
            java.nio.file.Files.writeString(match.toPath(), updated, java.nio.charset.StandardCharsets.UTF_8);
        } catch (IOException ex) {
            return new EnableResult(EnableOutcome.FAILED, localId, enabled, "Could not write " + match.getName() + ": " + ex.getMessage());
        }
        // A supplied callback replaces the default reload, so the caller decides how the change is
        // applied.
        if (afterUpdate != null) {
            afterUpdate.run();
        } else {
            reloadPowerTools();
        }
        return new EnableResult(EnableOutcome.CHANGED, localId, enabled, enabled ? "Enabled" : "Disabled");
    }

    /**
     * Tries <localId>.yml first, then scans every file for an id equal to allium:<localId> or the
     * bare local id, ignoring case.
     */
    private @Nullable File findToolFile(String localId) {
        if (!toolsDirectory.isDirectory()) {
            return null;
        }
        File direct = new File(toolsDirectory, localId + ".yml");
        if (direct.isFile()) {
            return direct;
        }
        File[] files = toolsDirectory.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files == null) {
            return null;
        }
        String fullId = "allium:" + localId;
        for (File file : files) {
            YamlConfiguration yaml = new YamlConfiguration();
            try {
                yaml.load(file);
            } catch (Exception ignored) {
                continue;
            }
            String id = yaml.getString("id");
            if (id != null && (id.equalsIgnoreCase(fullId) || id.equalsIgnoreCase(localId))) {
                return file;
            }
        }
        return null;
    }

    /** Reload powertool definitions from the tools directory. */
    public int reloadPowerTools() {
        // Local definitions are dropped first while addon tools stay registered, so the files are
        // reloaded around them.
        clearRegistry();
        if (!toolsDirectory.isDirectory()) {
            return 0;
        }
        File[] files = toolsDirectory.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files == null) {
            return 0;
        }
        // The behavior map and environment are built once and shared by every file in this pass.
        Map<String, ToolBehaviorType<?>> behaviors = Map.of("allium:powertool", new PowerToolBehaviorType());
        ToolEnvironment env = environmentSupplier.get();
        int count = 0;
        for (File file : files) {
            YamlConfiguration yaml = new YamlConfiguration();
            try {
                yaml.load(file);
            } catch (Exception ignored) {
                continue;
            }
            // Only files whose behavior is exactly "allium:powertool" are parsed; unreadable files
            // are skipped quietly.
            if (!"allium:powertool".equals(yaml.getString("behavior"))) {
                continue;
            }
            ToolDefinitionParser.Result res = ToolDefinitionParser.parse("tools/" + file.getName(),
                    ToolDefinitionLoader.toMap(yaml), behaviors, env);
            // Invalid definitions are logged with their errors and skipped, so one bad file does
            // not stop the rest.
            if (!res.valid()) {
                diagnostics.accept("PowerTool definition " + res.file() + " is invalid: "
                        + String.join("; ", res.errors()));
                continue;
            }
            ToolDefinition def = res.definition();
            // Disabled definitions are parsed but not registered or counted; the count is how many
            // enabled definitions were passed to registerDefinition.
            if (def.enabled()) {
                registerDefinition(def);
                count++;
            }
        }
        return count;
    }

    /** Command-facing creation: create items for a tool's behavior id. */
    public ResolutionResult createToolItem(String rawName, int amount) {
        // A bare name gets the allium namespace, and amounts below 1 become 1.
        String normalized = rawName.trim().toLowerCase(Locale.ROOT);
        String behaviorId = normalized.contains(":") ? normalized : "allium:" + normalized;
        return items.createForBehavior(behaviorId, Math.max(1, amount));
    }

    /** Extract the current stack's material/name/model/lore/enchants/unbreakable/flags for a tool definition. */
    private static BuiltInItemSpec extractBuiltInItem(ItemStack stack) {
        // The material name is lower-cased; a stack without meta yields a spec with only the
        // material.
        String material = stack.getType().name().toLowerCase(Locale.ROOT);
        org.bukkit.inventory.meta.ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return new BuiltInItemSpec(material, null, null);
        }
        String name = meta.hasDisplayName() ? meta.getDisplayName() : null;
        Integer cmd = meta.hasCustomModelData() ? meta.getCustomModelData() : null;
        List<String> lore = meta.hasLore() && meta.getLore() != null
                ? List.copyOf(meta.getLore()) : List.of();
        Map<String, Integer> enchants = new java.util.LinkedHashMap<>();
        for (Map.Entry<org.bukkit.enchantments.Enchantment, Integer> e : meta.getEnchants().entrySet()) {
            // Vanilla enchantments are stored by their short key, such as "sharpness", and others
            // by their full namespaced key.
            String key = e.getKey().getKey().getNamespace().equals("minecraft")
                    ? e.getKey().getKey().getKey() : e.getKey().getKey().toString();
            enchants.put(key, e.getValue());
        }
        boolean unbreakable = meta.isUnbreakable();
        List<String> hideFlags = new ArrayList<>();
        for (org.bukkit.inventory.ItemFlag flag : meta.getItemFlags()) {
            // Item flags are stored by enum name.
            hideFlags.add(flag.name());
        }
        return new BuiltInItemSpec(material, name, cmd, lore, enchants, unbreakable, hideFlags);
    }

    /**
     * Formatting codes are stripped, so the name is plain text; with no display name the fallback
     * is returned.
     */
    private static String itemDisplayName(@Nullable ItemStack stack, String fallback) {
        if (stack != null && stack.hasItemMeta()) {
            org.bukkit.inventory.meta.ItemMeta meta = stack.getItemMeta();
            if (meta != null && meta.hasDisplayName()) {
                return TextFormatter.stripFormatting(meta.getDisplayName());
            }
        }
        return fallback;
    }

    /**
     * Each top-level entry of the document is set as its own YAML key.
     */
    private static void writeMapToYaml(YamlConfiguration yaml, Map<String, Object> doc) {
        for (Map.Entry<String, Object> entry : doc.entrySet()) {
            yaml.set(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Whitespace is trimmed before parsing, and any bad number gives the fallback instead of an
     * exception.
     */
    private static int parseInt(String raw, int fallback) {
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static long parseLong(String raw, long fallback) {
        try {
            return Long.parseLong(raw.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /** Sends a localized notice through a structured key. */
    @FunctionalInterface
    public interface Notifier {
        /**
         * Callers pass placeholder and value pairs after the message, such as "{time}" followed by
         * the formatted time.
         */
        void send(Player player, LangMessage message, String... replacements);
    }
}
