/*
 * Binds one addon plugin to Allium's services. The constructor derives a lowercase namespace from
 * the plugin name and builds the addon's own scheduler and economy view. The anonymous items,
 * commands, power-tool and text objects pass calls on to Allium's item service, module manager,
 * protection service and command renderer. Each registration is recorded in the session's lists so
 * close() can undo it. The volatile closed flag is shared by all of them: registering and querying
 * calls check it through requireOpen, and the power-tool action wrapper and custom tab completer
 * test it directly so they go quiet after close.
 */
package codes.castled.allium.addon;

import codes.castled.allium.PluginStart;
import codes.castled.allium.api.AddonCommands;
import codes.castled.allium.api.AddonConnection;
import codes.castled.allium.api.AddonEconomy;
import codes.castled.allium.api.AddonItems;
import codes.castled.allium.api.AddonPowerTools;
import codes.castled.allium.api.AddonText;
import codes.castled.allium.api.ItemDefinition;
import codes.castled.allium.api.ItemIdentity;
import codes.castled.allium.api.ItemResult;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.BukkitCommandRenderer;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.command.spec.CommandFamilyPolicy;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.economy.AddonMoney;
import codes.castled.allium.item.AlliumItemDefinition;
import codes.castled.allium.item.ItemRef;
import codes.castled.allium.item.ItemService;
import codes.castled.allium.item.ResolutionResult;
import codes.castled.allium.module.ModerationModule;
import codes.castled.allium.module.ToolsModule;
import codes.castled.allium.module.WorthModule;
import codes.castled.allium.scheduler.AlliumScheduler;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.TaskScheduler;
import codes.castled.allium.text.TextFormatter;
import codes.castled.allium.text.TextSender;
import codes.castled.allium.tool.powertool.PowerToolBehavior;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.Nullable;

/** One addon's connection to Allium. Once closed, every call that needs it open throws
 *  IllegalStateException. */
final class AddonSession implements AddonConnection {

  private final PluginStart allium;
  private final Plugin addon;
  /**
   * Lowercased plugin name, e.g. "MyAddon" becomes "myaddon". It prefixes behavior ids, power-tool
   * action ids, protection actions and worth keys, and recipe keys and command specs must use
   * exactly this namespace.
   */
  private final String namespace;
  private final AlliumScheduler scheduler;

  /**
   * Per-session policy; registerSpec adds each spec, and the custom completer asks it whether the
   * canonical name or alias is disabled.
   */
  private final CommandFamilyPolicy commandPolicy = new CommandFamilyPolicy();
  /**
   * Item ids without the namespace, added only after a successful define; the ownership checks and
   * close() read it.
   */
  private final List<String> definedItems = new ArrayList<>();
  private final List<PluginCommand> commands = new ArrayList<>();
  private final List<NamespacedKey> recipes = new ArrayList<>();
  /**
   * Undo callbacks returned by the tools runtime, run newest-first in close().
   */
  private final List<Runnable>     powerToolCleanup = new ArrayList<>();
  /**
   * Volatile so the write in close() is seen by the action wrapper and completer wherever they are
   * invoked.
   */
  private volatile boolean closed;

  AddonSession(PluginStart allium, Plugin addon) {
    this.allium    = allium;
    this.addon     = addon;
    this.namespace = addon.getName().toLowerCase(Locale.ROOT);
    // The economy is keyed by the plugin name as written, not by the lowercased namespace.
    this.economy   = AddonMoney.of(allium, addon.getName());
    // Task failures go to the addon's own logger at severe level; close() shuts this scheduler
    // down before anything else.
    this.scheduler = new AlliumScheduler(new BukkitServerThread(addon), message -> addon.getLogger().severe(message));
  }

  @Override public Plugin plugin()             { return addon; }
  @Override public TaskScheduler scheduler()   { return scheduler; }
  @Override public AddonItems items()          { return items; }
  @Override public AddonCommands commands()    { return commandApi; }
  @Override public AddonText text()            { return text; }

  private final AddonEconomy economy;
  @Override public AddonEconomy economy() { return economy; }

  /**
   * Guard at the top of the registering and querying methods; calls made after close() fail here
   * before touching Allium.
   */
  private void requireOpen() {
    if (closed) {
      throw new IllegalStateException(
          addon.getName() + "'s Allium connection is closed (the addon was disabled)");
    }
  }

  @Override public boolean canEditInventory(Player player) {
    requireOpen();
    // True unless Allium reports the player's inventory busy.
    return !UtilitySupport.isInventoryBusy(allium, player);
  }

  @Override public boolean hiddenFrom(Player viewer,
                                       Player target) {
    requireOpen();
    // Uses Allium moderation only when the module exists, is enabled and has a non-null
    // moderation(); otherwise the interface default decides.
    return allium.getModuleManager().getModule("moderation")
        instanceof ModerationModule module
        && module.isEnabled() && module.moderation() != null
        ? module.moderation().hiddenFrom(viewer, target)
        : AddonConnection.super.hiddenFrom(viewer, target);
  }

  @Override public AddonPowerTools powerTools() { return powerTools; }

  private final AddonPowerTools powerTools = new AddonPowerTools() {
    /** Null while the tools module is missing or disabled. */
    private PowerToolBehavior runtime() {
      // Looked up on every call, so enabling or disabling the tools module takes effect without
      // re-creating the session.
      return allium.getModuleManager().getModule("tools")
              instanceof ToolsModule module && module.isEnabled()
          ? module.powerTools() : null;
    }

    @Override public boolean available() {
      requireOpen();
      return runtime() != null;
    }

    @Override public void registerAction(String name, AddonPowerTools.Action action) {
      requireOpen();
      // Only lowercase letters, digits and underscores: "smelt_ore" becomes id
      // "myaddon:smelt_ore", while "Smelt" or "smelt-ore" is rejected.
      if (!name.matches("[a-z0-9_]+")) {
        throw new IllegalArgumentException("Invalid action name: " + name);
      }
      // Fails with a NullPointerException carrying this message when the tools module is missing
      // or disabled.
      var runtime = Objects.requireNonNull(runtime(), "Allium tools are disabled");
      Objects.requireNonNull(action, "action");
      String id = namespace + ":" + name;
      // The wrapper returns false without calling addon code once the session is closed, and turns
      // the runtime context into the API Context, passing the trigger as its enum name.
      powerToolCleanup.add(runtime.actions().registerAddon(id,
          (ctx, spec) -> !closed && action.run(new AddonPowerTools.Context(ctx.player(), ctx.toolId(),
              ctx.item(), ctx.hand(), ctx.trigger().name(), ctx.block(),
              ctx.targetEntity(), ctx.causeEvent()), spec.value(), spec.params())));
    }

    @Override public void registerTool(ConfigurationSection definition) {
      requireOpen();
      var runtime = Objects.requireNonNull(runtime(), "Allium tools are disabled");
      // Tools are registered under the plugin name rather than the namespace; the returned undo
      // callback is kept for close().
      powerToolCleanup.add(runtime.registerAddonTool(addon.getName(), definition));
    }

    @Override public boolean mayModify(Player player,
                                        Block block,
                                        String action, @Nullable Event cause) {
      // Delegates to the outer method so the open check and protection query live in one place.
      return AddonSession.this.mayModify(player, block, action, cause);
    }
  };

  @Override public boolean mayModify(Player player,
                                      Block block, String action,
                                      @Nullable Event cause) {
    requireOpen();
    // Asks the protection service as a block break with a namespaced action, e.g.
    // "myaddon:harvest"; only its allowed() flag is returned.
    return allium.getProtectionService().checkBlockBreak(
            player, block.getLocation(), namespace + ":" + action, cause).allowed();
  }

  private final AddonItems items = new AddonItems() {

    @Override public void define(ItemDefinition definition) { define(definition, false); }
    @Override public void defineStackableSigned(ItemDefinition definition) { define(definition, true); }
    @Override public void defineVariants(String id, Collection<String> names,
                                         BiConsumer<ItemStack, String> initialize) {
      requireOpen();
      // Variants can only be attached to an id this session already defined.
      if (!definedItems.contains(id)) {
        throw new IllegalArgumentException("Define your item before its variants: " + id);
      }
      allium.getItemService().registerVariants(id, names, initialize);
    }
    @Override public void decorate(String id, Consumer<ItemStack> decoration) {
      requireOwnedItem(id);
      allium.getItemService().decorate(id, decoration);
    }

    @Override public void registerRecipe(Recipe recipe) {
      requireOpen();
      // Only keyed recipes in this namespace are accepted. The server must take the recipe first;
      // if it refuses, nothing is recorded, so close() removes only recipes that were actually
      // added.
      if (recipe instanceof Keyed keyed && keyed.getKey().getNamespace().equals(namespace)) {
        if (!allium.getServer().addRecipe(recipe)) {
          throw new IllegalArgumentException("Recipe registration failed: " + keyed.getKey());
        }
        allium.getItemService().registerRecipe(keyed.getKey(), recipe);
        recipes.add(keyed.getKey());
      } else {
        throw new IllegalArgumentException("Addon recipes must be keyed in " + namespace);
      }
    }

    @Override public void setWorth(String id, BigDecimal price) {
      requireOwnedItem(id);
      // After the ownership check, silently does nothing when the worth module or its worth() is
      // absent.
      if (allium.getModuleManager().getModule("worth")
              instanceof WorthModule module && module.worth() != null) {
        module.worth().setAddonWorth(namespace + ":" + id, price);
      }
    }

    private void requireOwnedItem(String id) {
      requireOpen();
      if (!definedItems.contains(id)) {
        throw new IllegalArgumentException("Define your item first: " + id);
      }
    }

    private void define(ItemDefinition definition, boolean stackable) {
      requireOpen();
      ItemService service = allium.getItemService();
      // The id must be free across all Allium items, whether defined by Allium or any addon.
      if (service.getAlliumItem(definition.id()).isPresent()) {
        throw new IllegalArgumentException(
            "allium:" + definition.id() + " is already defined (by Allium or another addon)");
      }
      // A null display name stays null; otherwise the formatted text becomes a legacy string.
      String name = definition.displayName() == null ? null
          : TextFormatter.parse(definition.displayName()).toLegacy();
      // The behavior id is namespaced, e.g. id "wand" gets behavior "myaddon:wand".
      AlliumItemDefinition item = new AlliumItemDefinition(
          definition.id(), definition.carrier(), namespace + ":" + definition.id(),
          stackable, definition.customModelData(), name, definition.defaultState(),
          definition.signed());
      // Stackable signed items use their own registry path, and only the non-stackable path logs
      // below.
      if (stackable) service.registerStackableSignedItem(item);
      else           service.registerAlliumItem(item);
      definedItems.add(definition.id());
      if (!stackable) {
        allium.logger().info(addon.getName() + " defined allium:" + definition.id()
            + " (behavior " + namespace + ":" + definition.id()
            + (definition.signed() ? ", signed" : "") + ").");
      }
    }

    @Override public ItemResult create(String reference, int amount) {
      requireOpen();
      ItemService service = allium.getItemService();
      ItemRef ref;
      try {
        // The amount is clamped to at least 1, so 0 or -5 become 1. A parse failure becomes
        // INVALID_REFERENCE carrying the exception message.
        ref = service.parseRef(reference).withAmount(Math.max(1, amount));
      } catch (RuntimeException e) {
        return new ItemResult(ItemResult.Status.INVALID_REFERENCE, Optional.empty(),
            String.valueOf(e.getMessage()));
      }
      ResolutionResult result = service.create(ref);
      // Item-service statuses without an API counterpart all fall back to REJECTED.
      ItemResult.Status status = switch (result.status()) {
        case RESOLVED -> ItemResult.Status.CREATED;
        case UNKNOWN_ID -> ItemResult.Status.UNKNOWN_ID;
        case PROVIDER_ABSENT -> ItemResult.Status.PROVIDER_ABSENT;
        case PROVIDER_LOADING -> ItemResult.Status.PROVIDER_LOADING;
        case PROVIDER_FAILED -> ItemResult.Status.PROVIDER_FAILED;
        default -> ItemResult.Status.REJECTED;
      };
      // A RESOLVED result with no stack is reported as REJECTED with no item, and a non-CREATED
      // status never carries a stack, e.g. PROVIDER_LOADING returns an empty Optional.
      return new ItemResult(result.itemStack().isPresent() ? status
          : status == ItemResult.Status.CREATED ? ItemResult.Status.REJECTED : status,
          status == ItemResult.Status.CREATED ? result.itemStack() : Optional.empty(),
          String.valueOf(result.diagnosticMessage()));
    }

    @Override public boolean updateState(ItemStack stack, Map<String, String> changes) {
      requireOpen();
      ItemService service = allium.getItemService();
      // Only stacks whose behavior id starts with this namespace and whose rest is in definedItems
      // may change: "myaddon:wand" passes if "wand" was defined, "other:wand" does not. The &&
      // skips the service call otherwise.
      return service.identifyBehavior(stack)
              .filter(id -> id.startsWith(namespace + ":"))
              .map(id -> definedItems.contains(id.substring(namespace.length() + 1)))
              .orElse(false)
          && service.updateState(stack, changes);
    }

    // Does not check the open flag. State data is copied into an immutable map, which Map.copyOf
    // builds only when no key or value is null.
    @Override public Optional<ItemIdentity> identify(@Nullable ItemStack stack) {
      return allium.getItemService().identify(stack)
          .map(ref -> new ItemIdentity(
              ref.appearance().toString(), ref.behaviorId(), Map.copyOf(ref.stateData())));
    }
  };

  private final AddonCommands commandApi = new AddonCommands() {
    @Override public void register(CommandSpec spec, AddonCommands.Handler handler) {
      // A null completer makes the renderer handle tab completion too.
      register(spec, handler, null);
    }

    @Override public void register(
        CommandSpec spec, AddonCommands.Handler handler, @Nullable AddonCommands.Completer completer) {
      requireOpen();
      // The spec must carry this session's namespace, the prefix Bukkit gives the addon's
      // commands.
      if (!namespace.equals(spec.namespace())) {
        throw new IllegalArgumentException("command /" + spec.canonicalName()
            + " must use namespace '" + namespace + "' (the prefix Bukkit gives "
            + addon.getName() + "'s commands), not '" + spec.namespace() + "'");
      }
      // The command must be declared in the addon's own plugin.yml and belong to the addon; a
      // plugin that is not a JavaPlugin gets null and is refused.
      PluginCommand command = addon instanceof JavaPlugin javaPlugin
          ? javaPlugin.getCommand(spec.canonicalName()) : null;
      if (command == null || command.getPlugin() != addon) {
        throw new IllegalArgumentException("declare /" + spec.canonicalName()
            + " under commands: in " + addon.getName()
            + "'s plugin.yml; Allium runs it, but Bukkit registers it");
      }
      // The spec is added to the policy before the renderer that reads it is built.
      commandPolicy.registerSpec(spec);
      var renderer = new BukkitCommandRenderer(
          allium, commandPolicy, new SpecCommandHandler() {
        @Override public CommandSpec spec() { return spec; }
        @Override public void execute(BukkitCommandContext context) {
          // Adapts the renderer's context to the API context, fixing spec() to this registration's
          // spec.
          handler.execute(new AddonCommands.Context() {
            @Override public CommandSender sender() { return context.sender(); }
            @Override public String label() { return context.label(); }
            @Override public String[] args() { return context.args(); }
            @Override public CommandSpec spec() { return spec; }
          });
        }
      });
      command.setExecutor(renderer);
      if (completer == null) command.setTabCompleter(renderer);
      else command.setTabCompleter((sender, cmd, alias, args) -> {
        // Returns no suggestions after close, when the command is disabled by canonical name or
        // alias, or when the sender lacks a non-empty base permission; a null result from the
        // completer also becomes an empty list.
        if (closed || commandPolicy.isDisabled(spec.canonicalName())
            || commandPolicy.isDisabled(alias)) return List.of();
        String basePerm = spec.basePermission();
        if (basePerm != null && !basePerm.isEmpty() && !sender.hasPermission(basePerm))
          return List.of();
        var out = completer.complete(new AddonCommands.Context() {
          @Override public CommandSender sender() { return sender; }
          @Override public String label() { return alias; }
          @Override public String[] args() { return args; }
          @Override public CommandSpec spec() { return spec; }
        });
        return out == null ? List.of() : out;
      });
      // Recorded so close() can detach the executor and completer.
      commands.add(command);
      allium.logger().info(addon.getName() + " registered /" + spec.canonicalName()
          + " through Allium's command spec.");
    }
  };

  private final AddonText text = new AddonText() {
    @Override public void send(CommandSender recipient, String message) {
      TextSender.send(recipient, message);
    }
    @Override public void send(CommandSender recipient, String message,
                               Map<String, String> placeholders) {
      String out = message;
      // Each key is replaced wherever "{key}" appears, e.g. "Hi {player}" with player=Alex gives
      // "Hi Alex". A null value is inserted as the text "null".
      for (var e : placeholders.entrySet()) out = out.replace("{" + e.getKey() + "}", String.valueOf(e.getValue()));
      TextSender.send(recipient, out);
    }
    @Override public String legacy(String message) { return TextFormatter.parse(message).toLegacy(); }
  };

  /** Idempotent. Releases everything the addon registered through this connection. */
  void close() {
    // Setting the flag before releasing anything makes repeated calls no-ops and stops the action
    // wrapper and completer right away.
    if (closed) return;
    closed = true;
    // Stop the addon's scheduler first, waiting up to two seconds for running work.
    List<String> busy = scheduler.close(2_000L);
    if (!busy.isEmpty()) {
      allium.logger().warning(addon.getName()
          + "'s worker pools were still busy when it disabled: " + busy);
    }
    // Reverse order undoes the newest power-tool registration first.
    for (int i = powerToolCleanup.size() - 1; i >= 0; i--) powerToolCleanup.get(i).run();
    powerToolCleanup.clear();
    if (allium.getModuleManager().getModule("worth")
            instanceof WorthModule module && module.worth() != null) {
      // Worth entries use the same "namespace:id" key that setWorth wrote.
      definedItems.forEach(id -> module.worth().removeAddonWorth(namespace + ":" + id));
    }
    for (NamespacedKey recipe : recipes) {
      // Each recipe leaves Allium's item service and then the server, mirroring the order it was
      // added.
      allium.getItemService().removeRecipe(recipe);
      allium.getServer().removeRecipe(recipe);
    }
    recipes.clear();
    // definedItems and commands are not cleared, so the counts in the log line below still show
    // what was released.
    definedItems.forEach(allium.getItemService()::unregisterAlliumItem);
    // The commands stay registered with Bukkit but no longer run through Allium.
    for (PluginCommand command : commands) {
      // With executor and completer removed, Allium no longer runs or completes the command.
      command.setExecutor(null);
      command.setTabCompleter(null);
    }
    allium.logger().info("Released " + addon.getName() + "'s Allium connection ("
        + definedItems.size() + " item(s), " + commands.size() + " command(s)).");
  }
}
