/*
 * Handles the powertool command family: it reads the label and arguments, sends each subcommand to
 * its own handler, and offers tab completion. Most editing handlers follow the same steps. They
 * check a permission and require a player sender holding a non-air item. They read the item's
 * editable inline parameters through the PowerToolBehavior, build an updated binding or parameter
 * set, write it back onto the stack, and put the stack back in the main hand. Registry subcommands
 * (save, delete, bind, get, give, list, enable, disable, reload) delegate to the behavior and the
 * optional tools module. Both are fetched from suppliers on each call.
 */
package codes.castled.allium.command.tools;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.CommandUsageCard;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.item.ResolutionResult;
import codes.castled.allium.message.Messages;
import codes.castled.allium.module.ToolsModule;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.tool.definition.ToolDefinition;
import codes.castled.allium.tool.powertool.PowerToolAction;
import codes.castled.allium.tool.powertool.PowerToolBehavior;
import codes.castled.allium.tool.powertool.PowerToolBinding;
import codes.castled.allium.tool.powertool.PowerToolCodec;
import codes.castled.allium.tool.powertool.PowerToolCooldownScope;
import codes.castled.allium.tool.powertool.PowerToolDurations;
import codes.castled.allium.tool.powertool.PowerToolGrants;
import codes.castled.allium.tool.powertool.PowerToolParameters;
import codes.castled.allium.tool.powertool.PowerToolSecurity;
import codes.castled.allium.tool.powertool.PowerToolSettings;
import codes.castled.allium.tool.powertool.PowerToolTrigger;
import codes.castled.allium.tool.powertool.PowerToolUses;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * Holds no per-invocation state: everything a command needs lives in locals, and the only fields
 * are the three collaborators passed to the constructor, so one instance serves every call.
 */
public final class PowerToolCommand implements SpecCommandHandler {

    /**
     * Permission nodes checked by the handlers. PERM_BASE is checked only in complete here.
     * PERM_CONSOLE is also required when an added action runs as console, or when saving a held
     * tool that already has console actions.
     */
    public static final String PERM_BASE = "allium.powertool";
    public static final String PERM_EDIT = "allium.powertool.edit";
    public static final String PERM_CONSOLE = "allium.powertool.console";
    public static final String PERM_SAVE = "allium.powertool.save";
    public static final String PERM_BIND = "allium.powertool.bind";
    public static final String PERM_GIVE = "allium.powertool.give";
    public static final String PERM_TOGGLE = "allium.powertool.toggle";
    public static final String PERM_RELOAD = "allium.powertool.reload";

    /**
     * Completion candidates for the first argument only. execute also accepts aliases missing from
     * this list, such as rm, cd, del, permission and fishing. A first argument starting with a
     * slash is treated as an implicit add.
     */
    private static final List<String> SUBCOMMANDS = List.of("add", "set", "remove", "clear",
            "cooldown", "perm", "uses", "cancel", "sneak", "hand", "fish", "info",
            "save", "delete", "bind", "unbind", "enable", "disable", "get", "give",
            "list", "toggle", "reload", "help");

    /**
     * Flags offered when completing add and set. handleAddOrSet also accepts the spellings
     * --cooldown-id, --permission, --fishing and --visual-cooldown, which are not listed here.
     */
    private static final List<String> FLAGS = List.of("--t", "--trigger", "--as", "--cd", "--cooldown", "--scope",
            "--cdid", "--delay", "--perm", "--sneak", "--hand", "--fish", "--cancel", "--visualcd", "--param",
            "--required");

    private final PluginStart plugin;
    /**
     * These are suppliers rather than instances, so the behavior and module are looked up on every
     * call. A null behavior makes execute reply with the unavailable message and complete return
     * an empty list; a null module switches reload, enable/disable and the giveable-id list to
     * behavior-only paths.
     */
    private final Supplier<PowerToolBehavior> behaviorSupplier;
    private final Supplier<ToolsModule> toolsModuleSupplier;

    public PowerToolCommand(PluginStart plugin, Supplier<PowerToolBehavior> behaviorSupplier, Supplier<ToolsModule> toolsModuleSupplier) {
        this.plugin = plugin;
        this.behaviorSupplier = behaviorSupplier;
        this.toolsModuleSupplier = toolsModuleSupplier;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.POWERTOOL;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        String[] args = context.args();
        PowerToolBehavior behavior = behaviorSupplier.get();
        if (behavior == null) {
            send(sender, Messages.POWERTOOL_UNAVAILABLE);
            return;
        }

        String rawLabel = context.label().toLowerCase(Locale.ROOT);
        // Keeps only the text after the first colon, so a namespaced label behaves like the bare
        // one. Example: "Allium:PTList" is lowercased to "allium:ptlist" and becomes "ptlist".
        String cmdLabel = rawLabel.contains(":") ? rawLabel.substring(rawLabel.indexOf(':') + 1) : rawLabel;

        // Handle aliases directly
        if (cmdLabel.equals("ptt") || cmdLabel.equals("powertooltoggle") || cmdLabel.equals("pttoggle")) {
            handleToggle(sender, behavior);
            return;
        }
        // The list aliases accept no arguments. They call handleInfo with an empty array, which
        // makes it describe the tool in the sender's main hand rather than a registry entry.
        if (cmdLabel.equals("powertoollist") || cmdLabel.equals("ptlist")) {
            if (args.length != 0) {
                context.sendInvalidArgs("/" + cmdLabel);
                return;
            }
            handleInfo(sender, behavior, args);
            return;
        }
        // The tools label lists registered tools, and passes its first argument on as a substring
        // filter.
        if (cmdLabel.equals("tools")) {
            handleList(sender, behavior, args);
            return;
        }

        if (args.length == 0) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        // A first argument beginning with a slash is shorthand for adding a command action. A
        // synthetic "command" token is placed in front, so handleAddOrSet sees no flags, takes
        // "command" as the raw type, and joins the rest as the value. Example: "/pt /say hi"
        // becomes ["command", "/say", "hi"], so the value is "/say hi" on the default trigger.
        if (sub.startsWith("/")) {
            String[] synthetic = new String[args.length + 1];
            synthetic[0] = "command";
            System.arraycopy(args, 0, synthetic, 1, args.length);
            handleAddOrSet(sender, behavior, synthetic, -1);
            return;
        }
        // Drops the subcommand word, so each handler reads its own arguments starting at index
        // zero.
        String[] subArgs = Arrays.copyOfRange(args, 1, args.length);

        switch (sub) {
            case "add" -> handleAddOrSet(sender, behavior, subArgs, -1);
            case "set" -> handleSet(sender, behavior, subArgs);
            case "remove", "rm" -> handleRemove(sender, behavior, subArgs);
            // clear and unbind run the same handler, which strips the powertool data from the held
            // item rather than from one trigger.
            case "clear", "unbind" -> handleClear(sender, behavior);
            case "cooldown", "cd" -> handleCooldown(sender, behavior, subArgs);
            case "perm", "permission" -> handlePermission(sender, behavior, subArgs);
            case "uses" -> handleUses(sender, behavior, subArgs);
            case "cancel" -> handleCancel(sender, behavior, subArgs);
            case "sneak" -> handleSneak(sender, behavior, subArgs);
            case "hand" -> handleHand(sender, behavior, subArgs);
            case "fish", "fishing" -> handleFish(sender, behavior, subArgs);
            case "info" -> handleInfo(sender, behavior, subArgs);
            case "save" -> handleSave(sender, behavior, subArgs);
            case "delete", "del" -> handleDelete(sender, behavior, subArgs);
            case "bind" -> handleBind(sender, behavior, subArgs);
            case "enable" -> handleSetEnabled(sender, behavior, subArgs, true);
            case "disable" -> handleSetEnabled(sender, behavior, subArgs, false);
            case "get" -> handleGet(sender, behavior, subArgs);
            case "give" -> handleGive(sender, behavior, subArgs);
            case "list" -> handleList(sender, behavior, subArgs);
            case "toggle" -> handleToggle(sender, behavior);
            case "reload" -> handleReload(sender, behavior);
            // A help topic that is missing or unknown makes handleHelpTopic return false, and the
            // usage card is shown instead.
            case "help" -> {
                if (!handleHelpTopic(sender, behavior, subArgs)) {
                    context.sendInvalidArgs(spec().selfUsage());
                }
            }
            default -> context.sendInvalidArgs(spec().selfUsage());
        }
    }

    /**
     * Turns the one-based index the user typed into a zero-based replace index and passes the rest
     * on to handleAddOrSet. There, a non-negative replaceIndex means replace rather than append.
     * The upper bound is not checked here, because the trigger, and so the binding's size, is only
     * known after the flags are parsed. Example: "/pt set 2 message hi" gives index 1 and args
     * ["message", "hi"].
     */
    private void handleSet(CommandSender sender, PowerToolBehavior behavior, String[] args) {
        // At least an index and an action token are required.
        if (args.length < 2) {
            usage(sender, "/pt set <index> [flags...] <action> [args...]");
            return;
        }
        int index;
        try {
            index = Integer.parseInt(args[0]) - 1;
        } catch (NumberFormatException e) {
            send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", "index must be a number starting at 1");
            return;
        }
        // "0" and negative numbers become negative indexes here, and are rejected before any item
        // is touched.
        if (index < 0) {
            send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", "index must be >= 1");
            return;
        }
        handleAddOrSet(sender, behavior, Arrays.copyOfRange(args, 1, args.length), index);
    }

    /**
     * Parses leading flags, then an action type and its argument text. The result is checked
     * against permissions, the action registry and the console settings, then merged into the
     * binding for the chosen trigger on the held item. replaceIndex -1 appends the action; any
     * other value replaces that zero-based slot of the existing action list.
     */
    private void handleAddOrSet(CommandSender sender, PowerToolBehavior behavior, String[] args, int replaceIndex) {
        if (!sender.hasPermission(PERM_EDIT)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        Player player = requirePlayer(sender);
        if (player == null) return;
        ItemStack held = requireHeldItem(player);
        if (held == null) return;

        // Defaults when a flag is absent: no cooldown, player scope, no delay, not required.
        // Settings that should leave the existing binding alone stay null, so the nullable Boolean
        // and String locals can tell "not given" apart from an explicit value.
        PowerToolTrigger explicitTrigger = null;
        boolean asConsole = false;
        long cooldownMillis = 0;
        PowerToolCooldownScope scope = PowerToolCooldownScope.PLAYER;
        String cooldownId = null;
        long delayTicks = 0;
        String actionPerm = null;
        String sneak = null;
        String hand = null;
        List<String> fishing = null;
        Boolean cancel = null;
        Boolean visualCd = null;
        boolean required = false;
        Map<String, Object> params = new LinkedHashMap<>();

        int i = 0;
        // Flags are recognised only before the action token. From the first token that does not
        // start with "--", everything belongs to the action, so a later "--cd 5s" becomes part of
        // the action text. Each flag takes exactly one following value, and a flag in the last
        // position is rejected.
        while (i < args.length && args[i].startsWith("--")) {
            String flag = args[i].toLowerCase(Locale.ROOT);
            if (i + 1 >= args.length) {
                send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", "missing value for " + flag);
                return;
            }
            // The pre-increment moves i onto the value. The i++ at the end of the loop then steps
            // past it to the next flag or the action token.
            String val = args[++i];
            switch (flag) {
                case "--t", "--trigger" -> {
                    explicitTrigger = PowerToolTrigger.parse(val);
                    if (explicitTrigger == null) {
                        send(sender, Messages.POWERTOOL_INVALID_TRIGGER, "{trigger}", val, "{triggers}", String.join(", ", PowerToolTrigger.canonicalIds()));
                        return;
                    }
                }
                case "--as" -> {
                    if ("console".equalsIgnoreCase(val) || "c".equalsIgnoreCase(val)) {
                        asConsole = true;
                    } else if ("player".equalsIgnoreCase(val) || "p".equalsIgnoreCase(val)) {
                        asConsole = false;
                    } else {
                        send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", "--as must be player or console");
                        return;
                    }
                }
                // Duration parse errors are IllegalArgumentExceptions, and NumberFormatException
                // is a subclass. Their message is shown to the sender as the reason.
                case "--cd", "--cooldown" -> {
                    try {
                        cooldownMillis = PowerToolDurations.parseMillis(val);
                    } catch (IllegalArgumentException e) {
                        send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", e.getMessage());
                        return;
                    }
                }
                case "--scope" -> {
                    scope = PowerToolCooldownScope.parse(val);
                    if (scope == null) {
                        send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", "--scope must be player, item, or global");
                        return;
                    }
                }
                case "--cdid", "--cooldown-id" -> cooldownId = val;
                case "--delay" -> {
                    try {
                        // The delay is parsed as milliseconds and stored in ticks, which is the
                        // unit the action is built with.
                        delayTicks = PowerToolDurations.millisToTicks(PowerToolDurations.parseMillis(val));
                    } catch (IllegalArgumentException e) {
                        send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", e.getMessage());
                        return;
                    }
                }
                // Action permission nodes are stored lowercased, matching how handlePermission
                // normalises nodes.
                case "--perm", "--permission" -> actionPerm = val.toLowerCase(Locale.ROOT);
                case "--sneak" -> {
                    String s = val.toLowerCase(Locale.ROOT);
                    if (!Set.of("any", "require", "disallow").contains(s)) {
                        send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", "--sneak must be any, require, or disallow");
                        return;
                    }
                    sneak = s;
                }
                case "--hand" -> {
                    String h = val.toLowerCase(Locale.ROOT);
                    if (!Set.of("main", "off", "both").contains(h)) {
                        send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", "--hand must be main, off, or both");
                        return;
                    }
                    hand = h;
                }
                case "--fish", "--fishing" -> {
                    // fishStates returns null when any part is unknown, and an empty list for
                    // "any". An empty list is still non-null, so even "--fish any" forces the
                    // on-fish trigger below.
                    fishing = fishStates(val);
                    if (fishing == null) {
                        send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}",
                                "--fish takes any or states: " + String.join(", ", PowerToolBinding.FISH_STATES));
                        return;
                    }
                }
                // Boolean.parseBoolean is true only for "true" in any letter case. Any other text,
                // including "yes" or a typo, sets the value to false without an error.
                case "--cancel" -> cancel = Boolean.parseBoolean(val);
                case "--visualcd", "--visual-cooldown" -> visualCd = Boolean.parseBoolean(val);
                case "--required" -> required = Boolean.parseBoolean(val);
                case "--param" -> {
                    // The key must have at least one character before '=', and the '=' must not be
                    // the last character. Example: "radius=3" has eq 6 and stores key "radius"
                    // with Integer 3. "=3" (eq 0) and "radius=" (eq at the end) are rejected. A
                    // repeated key overwrites the earlier value, and the map keeps first-insertion
                    // order.
                    int eq = val.indexOf('=');
                    if (eq <= 0 || eq == val.length() - 1) {
                        send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", "--param must be key=value");
                        return;
                    }
                    params.put(val.substring(0, eq).trim(), parseParamValue(val.substring(eq + 1).trim()));
                }
                default -> {
                    send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", "unknown flag " + flag);
                    return;
                }
            }
            i++;
        }

        // Every argument was used up by flags, so there is no action token left.
        if (i >= args.length) {
            usage(sender, "/pt add [--t <trigger>] [--cd <dur>] [--delay <dur>] [--perm <node>] <action> [args...]");
            return;
        }
        String rawType = args[i];
        String type;
        String value;
        // A raw token starting with a slash is taken as a literal command: the value is the whole
        // rest of the input, slash included, and --as decides between console and command. Any
        // other token is normalised and must name a registered action. The remaining words become
        // its value, or null when nothing follows.
        if (rawType.startsWith("/")) {
            type = asConsole ? "console" : "command";
            value = String.join(" ", Arrays.copyOfRange(args, i, args.length));
        } else {
            type = PowerToolAction.normalizeType(rawType);
            if (behavior.actions().get(type) == null) {
                send(sender, Messages.POWERTOOL_INVALID_ACTION, "{action}", rawType, "{actions}", String.join(", ", behavior.actions().actionIds()));
                return;
            }
            value = i + 1 < args.length ? String.join(" ", Arrays.copyOfRange(args, i + 1, args.length)) : null;
        }
        // A console action type turns on console mode even without --as, so the console permission
        // and security checks below still apply to it.
        if ("console".equals(type)) asConsole = true;

        if (asConsole && !sender.hasPermission(PERM_CONSOLE)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        // These action types cannot run without an argument. Other registered types may be stored
        // with a null value.
        if (("command".equals(type) || "console".equals(type) || "message".equals(type) || "actionbar".equals(type) || "sound".equals(type) || "particle".equals(type) || "potion".equals(type) || "grant".equals(type))
                && (value == null || value.isBlank())) {
            send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", "action '" + type + "' requires an argument");
            return;
        }
        // Grant values are validated entry by entry. The first entry that is neither a node nor
        // weight:node is reported.
        if ("grant".equals(type)) {
            String invalid = PowerToolGrants.firstInvalid(value);
            if (invalid != null) {
                send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", "'" + invalid + "' is not a permission node or weight:node");
                return;
            }
        }
        // A required action may not carry a delay; the check runs after all flags, so flag order
        // does not matter.
        if (required && delayTicks > 0L) {
            send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", "a required action cannot have a delay");
            return;
        }

        // The command text is cleaned first, and both the allowlist check and the selector check
        // run on the cleaned form. The action itself is then built from the original value. The
        // selector check runs only when the settings enable selector blocking.
        if (asConsole && value != null) {
            String cleaned = PowerToolSecurity.cleanCommand(value);
            if (!PowerToolSecurity.isConsoleCommandAllowed(cleaned, behavior.settings().consoleAllowlist())) {
                send(sender, Messages.POWERTOOL_CONSOLE_BLOCKED, "{command}", cleaned);
                return;
            }
            if (behavior.settings().blockSelectors() && PowerToolSecurity.containsSelectors(cleaned)) {
                send(sender, Messages.POWERTOOL_SELECTOR_BLOCKED);
                return;
            }
        }

        // The trigger is chosen in this order: an explicit --t; otherwise on-fish when --fish was
        // given; otherwise the default for the action type. Example: "--fish any --t <some other
        // trigger>" picks the explicit trigger, and the next check rejects it.
        PowerToolTrigger trigger = explicitTrigger != null ? explicitTrigger
                : (fishing != null ? PowerToolTrigger.ON_FISH : defaultTriggerFor(type));
        if (fishing != null && trigger != PowerToolTrigger.ON_FISH) {
            send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", "--fish only applies to the on-fish trigger");
            return;
        }
        PowerToolAction action = new PowerToolAction(type, value, asConsole, cooldownMillis, scope, cooldownId, delayTicks, actionPerm, params, required);

        // The existing binding for the trigger is reused, so its other actions and settings
        // survive. A fresh empty binding is made only when the trigger has none. Each with* call
        // returns a new binding, so the result is reassigned each time.
        PowerToolCodec.DecodedInline current = behavior.readEditable(held);
        PowerToolBinding existing = current.parameters().binding(trigger);
        PowerToolBinding binding = existing != null ? existing : PowerToolBinding.empty(trigger);
        if (sneak != null) binding = binding.withSneak(sneak);
        if (hand != null) binding = binding.withHand(hand);
        if (fishing != null) binding = binding.withFishing(fishing);
        if (cancel != null) binding = binding.withCancelInteraction(cancel);
        // Changing only the visual flag keeps the binding's current cooldown length, scope and id.
        if (visualCd != null) binding = binding.withCooldown(binding.cooldownMillis(), binding.cooldownScope(), binding.cooldownId(), visualCd);

        if (replaceIndex >= 0) {
            // The bound is checked against the binding being edited. Example: a trigger with two
            // actions and "/pt set 3 ..." gives replaceIndex 2, which is not below 2 and is
            // rejected with the count.
            if (replaceIndex >= binding.actions().size()) {
                send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", "trigger '" + trigger.id() + "' only has " + binding.actions().size() + " action(s)");
                return;
            }
            binding = binding.withActionReplaced(replaceIndex, action);
        } else {
            binding = binding.withActionAdded(action);
        }

        PowerToolParameters updated = current.parameters().withBinding(trigger, binding);
        // writeInline receives the held stack and the current tool-wide use permission. That
        // permission is passed through unchanged, and the edited stack is then put back in the
        // main hand slot.
        behavior.writeInline(held, updated, current.usePermission());
        player.getInventory().setItemInMainHand(held);

        // The index shown is one-based: the replaced slot plus one, or the list size after
        // appending, which is the new action's position.
        send(sender, replaceIndex >= 0 ? Messages.POWERTOOL_ACTION_SET : Messages.POWERTOOL_ACTION_ADDED,
                "{trigger}", trigger.id(), "{action}", action.describe(),
                "{index}", Integer.toString(replaceIndex >= 0 ? replaceIndex + 1 : binding.actions().size()));
    }

    /**
     * Gives certain action types a more fitting trigger when none was given. Any type not listed,
     * including command and console, falls back to RIGHT.
     */
    private static PowerToolTrigger defaultTriggerFor(String actionType) {
        return switch (actionType) {
            case "tree_fell" -> PowerToolTrigger.ON_BREAK;
            case "disarm", "ride", "mount" -> PowerToolTrigger.ON_INTERACT_ENTITY;
            case "release" -> PowerToolTrigger.DROP;
            default -> PowerToolTrigger.RIGHT;
        };
    }

    /**
     * With no arguments, removes the whole RIGHT binding. With a trigger alone, removes that
     * trigger's whole binding. With a trigger and a one-based index, removes one action, and if
     * none are left the trigger is given null instead of an empty binding. Example: three actions
     * and "remove <trigger> 2" leaves actions 1 and 3.
     */
    private void handleRemove(CommandSender sender, PowerToolBehavior behavior, String[] args) {
        if (!sender.hasPermission(PERM_EDIT)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        Player player = requirePlayer(sender);
        if (player == null) return;
        ItemStack held = requireHeldItem(player);
        if (held == null) return;

        PowerToolTrigger trigger = args.length >= 1 ? PowerToolTrigger.parse(args[0]) : PowerToolTrigger.RIGHT;
        // parse returns null only when args[0] exists, so reading args[0] in the error message is
        // within bounds.
        if (trigger == null) {
            send(sender, Messages.POWERTOOL_INVALID_TRIGGER, "{trigger}", args[0], "{triggers}", String.join(", ", PowerToolTrigger.canonicalIds()));
            return;
        }
        PowerToolCodec.DecodedInline current = behavior.readEditable(held);
        PowerToolBinding binding = current.parameters().binding(trigger);
        // A missing binding and a binding with no actions are both reported as having no binding.
        if (binding == null || binding.actions().isEmpty()) {
            send(sender, Messages.POWERTOOL_NO_BINDING, "{trigger}", trigger.id());
            return;
        }

        PowerToolParameters updated;
        if (args.length >= 2) {
            int idx;
            try {
                idx = Integer.parseInt(args[1]) - 1;
            } catch (NumberFormatException e) {
                send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", "index must be a number");
                return;
            }
            // Example: with two actions, an index of 3 becomes idx 2 and is rejected with the hint
            // "1-2".
            if (idx < 0 || idx >= binding.actions().size()) {
                send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", "index out of range (1-" + binding.actions().size() + ")");
                return;
            }
            PowerToolBinding next = binding.withActionRemoved(idx);
            updated = current.parameters().withBinding(trigger, next.actions().isEmpty() ? null : next);
        } else {
            updated = current.parameters().withBinding(trigger, null);
        }
        behavior.writeInline(held, updated, current.usePermission());
        player.getInventory().setItemInMainHand(held);
        send(sender, Messages.POWERTOOL_REMOVED, "{trigger}", trigger.id());
    }

    /**
     * Either the edit or the bind permission is enough. clearHeld reports whether the item had
     * anything to clear, and the stack is put back in the hand in both cases.
     */
    private void handleClear(CommandSender sender, PowerToolBehavior behavior) {
        if (!sender.hasPermission(PERM_EDIT) && !sender.hasPermission(PERM_BIND)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        Player player = requirePlayer(sender);
        if (player == null) return;
        ItemStack held = requireHeldItem(player);
        if (held == null) return;
        boolean cleared = behavior.clearHeld(held);
        player.getInventory().setItemInMainHand(held);
        send(sender, cleared ? Messages.POWERTOOL_CLEARED : Messages.POWERTOOL_NOT_A_POWERTOOL);
    }

    /**
     * Flags may appear anywhere among the arguments. The first token that is not a recognised flag
     * with a value becomes the duration, and later stray tokens are ignored. The trigger defaults
     * to RIGHT, and that binding must already exist.
     */
    private void handleCooldown(CommandSender sender, PowerToolBehavior behavior, String[] args) {
        if (!sender.hasPermission(PERM_EDIT)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        Player player = requirePlayer(sender);
        if (player == null) return;
        ItemStack held = requireHeldItem(player);
        if (held == null) return;

        PowerToolTrigger trigger = PowerToolTrigger.RIGHT;
        PowerToolCooldownScope scope = PowerToolCooldownScope.PLAYER;
        String cdId = null;
        boolean visual = false;
        String durationRaw = null;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (("--t".equalsIgnoreCase(a) || "--trigger".equalsIgnoreCase(a)) && i + 1 < args.length) {
                trigger = PowerToolTrigger.parse(args[++i]);
                if (trigger == null) {
                    send(sender, Messages.POWERTOOL_INVALID_TRIGGER, "{trigger}", args[i], "{triggers}", String.join(", ", PowerToolTrigger.canonicalIds()));
                    return;
                }
            } else if ("--scope".equalsIgnoreCase(a) && i + 1 < args.length) {
                scope = PowerToolCooldownScope.parse(args[++i]);
                if (scope == null) {
                    send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", "--scope must be player, item, or global");
                    return;
                }
            } else if (("--id".equalsIgnoreCase(a) || "--cdid".equalsIgnoreCase(a)) && i + 1 < args.length) {
                cdId = args[++i];
            } else if ("--visual".equalsIgnoreCase(a) && i + 1 < args.length) {
                visual = Boolean.parseBoolean(args[++i]);
            } else if (durationRaw == null) {
                durationRaw = a;
            }
        }
        if (durationRaw == null) {
            usage(sender, "/pt cooldown [--t <trigger>] <duration> [--scope player|item|global] [--id <id>] [--visual true|false]");
            return;
        }
        long millis;
        try {
            millis = PowerToolDurations.parseMillis(durationRaw);
        } catch (IllegalArgumentException e) {
            send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", e.getMessage());
            return;
        }
        PowerToolCodec.DecodedInline current = behavior.readEditable(held);
        PowerToolBinding binding = current.parameters().binding(trigger);
        if (binding == null) {
            send(sender, Messages.POWERTOOL_NO_BINDING, "{trigger}", trigger.id());
            return;
        }
        // Every call also rewrites scope, id and the visual flag, so options left out fall back to
        // player scope, no id and no visual cooldown. A zero duration is reported as "none".
        PowerToolBinding updatedBinding = binding.withCooldown(millis, scope, cdId, visual);
        behavior.writeInline(held, current.parameters().withBinding(trigger, updatedBinding), current.usePermission());
        player.getInventory().setItemInMainHand(held);
        send(sender, Messages.POWERTOOL_UPDATED, "{setting}", "cooldown (" + trigger.id() + ")",
                "{value}", millis <= 0L ? "none" : PowerToolDurations.formatMillis(millis) + " [" + scope.id() + "]");
    }

    /**
     * Without --t, or after a later --tool, this sets the tool-wide use permission that
     * writeInline stores beside the parameters. With --t, it sets the permission on that trigger's
     * binding instead. "none" or "clear" turns into null, which removes the permission. --tool
     * resets the trigger, so the last of --t and --tool wins.
     */
    private void handlePermission(CommandSender sender, PowerToolBehavior behavior, String[] args) {
        if (!sender.hasPermission(PERM_EDIT)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        Player player = requirePlayer(sender);
        if (player == null) return;
        ItemStack held = requireHeldItem(player);
        if (held == null) return;

        PowerToolTrigger trigger = null;
        String permRaw = null;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (("--t".equalsIgnoreCase(a) || "--trigger".equalsIgnoreCase(a)) && i + 1 < args.length) {
                trigger = PowerToolTrigger.parse(args[++i]);
                if (trigger == null) {
                    send(sender, Messages.POWERTOOL_INVALID_TRIGGER, "{trigger}", args[i], "{triggers}", String.join(", ", PowerToolTrigger.canonicalIds()));
                    return;
                }
            } else if ("--tool".equalsIgnoreCase(a)) {
                trigger = null;
            } else if (permRaw == null) {
                permRaw = a;
            }
        }
        if (permRaw == null) {
            usage(sender, "/pt perm [--t <trigger>] <permission|none>");
            return;
        }
        // Nodes are trimmed and lowercased; the clear words are matched in any case.
        String node = ("none".equalsIgnoreCase(permRaw) || "clear".equalsIgnoreCase(permRaw)) ? null : permRaw.trim().toLowerCase(Locale.ROOT);
        PowerToolCodec.DecodedInline current = behavior.readEditable(held);
        if (trigger == null) {
            // A tool-wide permission is only stored on an item that already has at least one
            // binding.
            if (!current.parameters().hasBindings()) {
                send(sender, Messages.POWERTOOL_NOT_A_POWERTOOL);
                return;
            }
            behavior.writeInline(held, current.parameters(), node);
            player.getInventory().setItemInMainHand(held);
            send(sender, Messages.POWERTOOL_UPDATED, "{setting}", "use-permission", "{value}", node == null ? "none" : node);
            return;
        }
        PowerToolBinding binding = current.parameters().binding(trigger);
        if (binding == null) {
            send(sender, Messages.POWERTOOL_NO_BINDING, "{trigger}", trigger.id());
            return;
        }
        behavior.writeInline(held, current.parameters().withBinding(trigger, binding.withPermission(node)), current.usePermission());
        player.getInventory().setItemInMainHand(held);
        send(sender, Messages.POWERTOOL_UPDATED, "{setting}", "permission (" + trigger.id() + ")", "{value}", node == null ? "none" : node);
    }

    /**
     * Sets the tool's use limit. "unlimited" or "-1" mean no limit; any other value must be 1 to
     * 10000. Option flags are read only after the first argument, and each needs a following
     * value. Unknown tokens are skipped.
     */
    private void handleUses(CommandSender sender, PowerToolBehavior behavior, String[] args) {
        if (!sender.hasPermission(PERM_EDIT)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        Player player = requirePlayer(sender);
        if (player == null) return;
        ItemStack held = requireHeldItem(player);
        if (held == null) return;
        if (args.length == 0) {
            usage(sender, "/pt uses <max|unlimited> [--consume true|false] [--recharge <duration>] [--bypassable true|false]");
            return;
        }
        int max;
        if ("unlimited".equalsIgnoreCase(args[0]) || "-1".equals(args[0])) {
            max = -1;
        } else {
            try {
                max = Integer.parseInt(args[0]);
            } catch (NumberFormatException e) {
                send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", "uses must be a number or 'unlimited'");
                return;
            }
            if (max < 1 || max > 10000) {
                send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", "uses must be between 1 and 10000 (or unlimited)");
                return;
            }
        }
        boolean consume = false;
        boolean bypassable = true;
        int rechargeSec = 0;
        for (int i = 1; i < args.length; i++) {
            if ("--consume".equalsIgnoreCase(args[i]) && i + 1 < args.length) {
                consume = Boolean.parseBoolean(args[++i]);
            } else if ("--bypassable".equalsIgnoreCase(args[i]) && i + 1 < args.length) {
                bypassable = Boolean.parseBoolean(args[++i]);
            } else if ("--recharge".equalsIgnoreCase(args[i]) && i + 1 < args.length) {
                try {
                    // The recharge is converted to whole seconds by truncating, and capped at
                    // 86400. Example: a duration parsed as 1500 milliseconds becomes 1 second, and
                    // anything above a day becomes 86400.
                    rechargeSec = (int) Math.min(86400, PowerToolDurations.parseMillis(args[++i]) / 1000L);
                } catch (IllegalArgumentException e) {
                    send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", e.getMessage());
                    return;
                }
            }
        }
        // The unlimited constant ignores any options that were parsed. For a limited count, the
        // fourth constructor argument is always the opposite of consume.
        PowerToolUses uses = max < 0
                ? PowerToolUses.UNLIMITED
                : new PowerToolUses(max, consume, rechargeSec, !consume, bypassable);
        PowerToolCodec.DecodedInline current = behavior.readEditable(held);
        behavior.writeInline(held, current.parameters().withUses(uses), current.usePermission());
        player.getInventory().setItemInMainHand(held);
        // Example: max 5 with consume true, recharge 60 and bypassable false is reported as "5
        // (consume) (recharge 60s) (spent by everyone)".
        send(sender, Messages.POWERTOOL_UPDATED, "{setting}", "uses",
                "{value}", uses.isLimited() ? uses.max() + (consume ? " (consume)" : "")
                        + (rechargeSec > 0 ? " (recharge " + rechargeSec + "s)" : "")
                        + (bypassable ? "" : " (spent by everyone)") : "unlimited");
    }

    /**
     * The first token that is not a trigger flag is the value. Boolean.parseBoolean means anything
     * other than "true" turns cancelling off.
     */
    private void handleCancel(CommandSender sender, PowerToolBehavior behavior, String[] args) {
        if (!sender.hasPermission(PERM_EDIT)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        Player player = requirePlayer(sender);
        if (player == null) return;
        ItemStack held = requireHeldItem(player);
        if (held == null) return;
        PowerToolTrigger trigger = PowerToolTrigger.RIGHT;
        String val = null;
        for (int i = 0; i < args.length; i++) {
            if (("--t".equalsIgnoreCase(args[i]) || "--trigger".equalsIgnoreCase(args[i])) && i + 1 < args.length) {
                trigger = PowerToolTrigger.parse(args[++i]);
                if (trigger == null) {
                    send(sender, Messages.POWERTOOL_INVALID_TRIGGER, "{trigger}", args[i], "{triggers}", String.join(", ", PowerToolTrigger.canonicalIds()));
                    return;
                }
            } else if (val == null) {
                val = args[i];
            }
        }
        if (val == null) {
            usage(sender, "/pt cancel [--t <trigger>] <true|false>");
            return;
        }
        PowerToolCodec.DecodedInline current = behavior.readEditable(held);
        PowerToolBinding binding = current.parameters().binding(trigger);
        if (binding == null) {
            send(sender, Messages.POWERTOOL_NO_BINDING, "{trigger}", trigger.id());
            return;
        }
        boolean cancel = Boolean.parseBoolean(val);
        behavior.writeInline(held, current.parameters().withBinding(trigger, binding.withCancelInteraction(cancel)), current.usePermission());
        player.getInventory().setItemInMainHand(held);
        send(sender, Messages.POWERTOOL_UPDATED, "{setting}", "cancel (" + trigger.id() + ")", "{value}", Boolean.toString(cancel));
    }

    /**
     * The sneak mode must be one of any, require or disallow after lowercasing; a missing or
     * unknown mode shows usage. The trigger defaults to RIGHT.
     */
    private void handleSneak(CommandSender sender, PowerToolBehavior behavior, String[] args) {
        if (!sender.hasPermission(PERM_EDIT)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        Player player = requirePlayer(sender);
        if (player == null) return;
        ItemStack held = requireHeldItem(player);
        if (held == null) return;
        PowerToolTrigger trigger = PowerToolTrigger.RIGHT;
        String val = null;
        for (int i = 0; i < args.length; i++) {
            if (("--t".equalsIgnoreCase(args[i]) || "--trigger".equalsIgnoreCase(args[i])) && i + 1 < args.length) {
                trigger = PowerToolTrigger.parse(args[++i]);
                if (trigger == null) {
                    send(sender, Messages.POWERTOOL_INVALID_TRIGGER, "{trigger}", args[i], "{triggers}", String.join(", ", PowerToolTrigger.canonicalIds()));
                    return;
                }
            } else if (val == null) {
                val = args[i].toLowerCase(Locale.ROOT);
            }
        }
        if (val == null || !Set.of("any", "require", "disallow").contains(val)) {
            usage(sender, "/pt sneak [--t <trigger>] <any|require|disallow>");
            return;
        }
        PowerToolCodec.DecodedInline current = behavior.readEditable(held);
        PowerToolBinding binding = current.parameters().binding(trigger);
        if (binding == null) {
            send(sender, Messages.POWERTOOL_NO_BINDING, "{trigger}", trigger.id());
            return;
        }
        behavior.writeInline(held, current.parameters().withBinding(trigger, binding.withSneak(val)), current.usePermission());
        player.getInventory().setItemInMainHand(held);
        send(sender, Messages.POWERTOOL_UPDATED, "{setting}", "sneak (" + trigger.id() + ")", "{value}", val);
    }

    /**
     * Splits on commas and whitespace. Blank parts and "any" are skipped; every other part must
     * map through PowerToolBinding.fishState, or the whole input is rejected with null. Example:
     * "any" gives an empty list, meaning any state. An input with one unrecognised part gives null
     * even if the other parts are valid.
     */
    private static List<String> fishStates(String raw) {
        List<String> states = new java.util.ArrayList<>();
        for (String part : raw.split("[,\\s]+")) {
            if (part.isBlank() || part.equalsIgnoreCase("any")) {
                continue;
            }
            String state = PowerToolBinding.fishState(part);
            if (state == null) {
                return null;
            }
            states.add(state);
        }
        return states;
    }

    /**
     * Always edits the on-fish binding. --t is accepted only to confirm that trigger: any other
     * value, including one that cannot be parsed (null), is rejected. Every other token is
     * collected as a fishing state. An empty state list is shown as "any".
     */
    private void handleFish(CommandSender sender, PowerToolBehavior behavior, String[] args) {
        if (!sender.hasPermission(PERM_EDIT)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        Player player = requirePlayer(sender);
        if (player == null) return;
        ItemStack held = requireHeldItem(player);
        if (held == null) return;

        java.util.List<String> values = new java.util.ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (("--t".equalsIgnoreCase(args[i]) || "--trigger".equalsIgnoreCase(args[i])) && i + 1 < args.length) {
                PowerToolTrigger trigger = PowerToolTrigger.parse(args[++i]);
                if (trigger != PowerToolTrigger.ON_FISH) {
                    send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", "fishing states only apply to the on-fish trigger");
                    return;
                }
            } else {
                values.add(args[i]);
            }
        }
        // No state tokens at all gives null here, which shows the usage card rather than clearing
        // the states.
        java.util.List<String> states = values.isEmpty() ? null : fishStates(String.join(" ", values));
        if (states == null) {
            usage(sender, "/pt fish [--t on-fish] <any|" + String.join("|", PowerToolBinding.FISH_STATES) + "...>");
            return;
        }
        PowerToolCodec.DecodedInline current = behavior.readEditable(held);
        PowerToolBinding binding = current.parameters().binding(PowerToolTrigger.ON_FISH);
        if (binding == null) {
            send(sender, Messages.POWERTOOL_NO_BINDING, "{trigger}", PowerToolTrigger.ON_FISH.id());
            return;
        }
        behavior.writeInline(held, current.parameters().withBinding(PowerToolTrigger.ON_FISH, binding.withFishing(states)), current.usePermission());
        player.getInventory().setItemInMainHand(held);
        send(sender, Messages.POWERTOOL_UPDATED, "{setting}", "fishing (" + PowerToolTrigger.ON_FISH.id() + ")", "{value}",
                states.isEmpty() ? "any" : String.join(", ", states));
    }

    /**
     * Hand must be main, off or both after lowercasing, and applies to the RIGHT binding unless
     * --t names another trigger.
     */
    private void handleHand(CommandSender sender, PowerToolBehavior behavior, String[] args) {
        if (!sender.hasPermission(PERM_EDIT)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        Player player = requirePlayer(sender);
        if (player == null) return;
        ItemStack held = requireHeldItem(player);
        if (held == null) return;
        PowerToolTrigger trigger = PowerToolTrigger.RIGHT;
        String val = null;
        for (int i = 0; i < args.length; i++) {
            if (("--t".equalsIgnoreCase(args[i]) || "--trigger".equalsIgnoreCase(args[i])) && i + 1 < args.length) {
                trigger = PowerToolTrigger.parse(args[++i]);
                if (trigger == null) {
                    send(sender, Messages.POWERTOOL_INVALID_TRIGGER, "{trigger}", args[i], "{triggers}", String.join(", ", PowerToolTrigger.canonicalIds()));
                    return;
                }
            } else if (val == null) {
                val = args[i].toLowerCase(Locale.ROOT);
            }
        }
        if (val == null || !Set.of("main", "off", "both").contains(val)) {
            usage(sender, "/pt hand [--t <trigger>] <main|off|both>");
            return;
        }
        PowerToolCodec.DecodedInline current = behavior.readEditable(held);
        PowerToolBinding binding = current.parameters().binding(trigger);
        if (binding == null) {
            send(sender, Messages.POWERTOOL_NO_BINDING, "{trigger}", trigger.id());
            return;
        }
        behavior.writeInline(held, current.parameters().withBinding(trigger, binding.withHand(val)), current.usePermission());
        player.getInventory().setItemInMainHand(held);
        send(sender, Messages.POWERTOOL_UPDATED, "{setting}", "hand (" + trigger.id() + ")", "{value}", val);
    }

    /**
     * Needs the save permission. It also needs the console permission when the held item already
     * resolves to parameters with console actions. --overwrite or -f counts only as the second
     * argument. saveHeldAsTool is given the held stack, and on success the stack is put back in
     * the main hand.
     */
    private void handleSave(CommandSender sender, PowerToolBehavior behavior, String[] args) {
        if (!sender.hasPermission(PERM_SAVE)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        Player player = requirePlayer(sender);
        if (player == null) return;
        ItemStack held = requireHeldItem(player);
        if (held == null) return;
        if (args.length == 0) {
            usage(sender, "/pt save <name> [--overwrite]");
            return;
        }
        String name = args[0];
        boolean overwrite = args.length >= 2 && ("--overwrite".equalsIgnoreCase(args[1]) || "-f".equalsIgnoreCase(args[1]));
        PowerToolBehavior.ResolvedTool resolved = behavior.resolve(held);
        if (resolved != null && resolved.parameters().hasConsoleActions() && !sender.hasPermission(PERM_CONSOLE)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        PowerToolBehavior.SaveResult result = behavior.saveHeldAsTool(name, held, overwrite);
        // A result that claims success but has no definition is treated as a failure too.
        if (!result.saved() || result.definition() == null) {
            send(sender, Messages.POWERTOOL_SAVE_FAILED, "{reason}", result.message());
            return;
        }
        player.getInventory().setItemInMainHand(held);
        send(sender, Messages.POWERTOOL_SAVED, "{name}", result.definition().localId(), "{file}", result.definition().file());
    }

    /**
     * Takes exactly one name and reuses SaveResult. Any unsuccessful outcome is reported as not
     * found, whatever the result's message says.
     */
    private void handleDelete(CommandSender sender, PowerToolBehavior behavior, String[] args) {
        if (!sender.hasPermission(PERM_SAVE)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        if (args.length != 1) {
            usage(sender, "/pt delete <name>");
            return;
        }
        PowerToolBehavior.SaveResult result = behavior.deleteSavedTool(args[0]);
        if (!result.saved() || result.definition() == null) {
            send(sender, Messages.POWERTOOL_NOT_FOUND, "{name}", args[0]);
            return;
        }
        send(sender, Messages.POWERTOOL_DELETED, "{name}", result.definition().localId());
    }

    /**
     * Attaches a registry tool, looked up by name, to the held item. An unknown name is reported
     * before anything is written.
     */
    private void handleBind(CommandSender sender, PowerToolBehavior behavior, String[] args) {
        if (!sender.hasPermission(PERM_BIND)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        Player player = requirePlayer(sender);
        if (player == null) return;
        ItemStack held = requireHeldItem(player);
        if (held == null) return;
        if (args.length != 1) {
            usage(sender, "/pt bind <name>");
            return;
        }
        ToolDefinition def = behavior.registryTool(args[0]).orElse(null);
        if (def == null) {
            send(sender, Messages.POWERTOOL_NOT_FOUND, "{name}", args[0]);
            return;
        }
        behavior.bindRegistryToHeld(held, def);
        player.getInventory().setItemInMainHand(held);
        send(sender, Messages.POWERTOOL_BOUND, "{name}", def.localId());
    }

    /**
     * Gives the tool to the sender. The amount defaults to 1. parsePositiveAmount returns -1 for a
     * non-number or a value outside 1 to 64, and both cases get the same message.
     */
    private void handleGet(CommandSender sender, PowerToolBehavior behavior, String[] args) {
        if (!sender.hasPermission(PERM_GIVE)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        Player player = requirePlayer(sender);
        if (player == null) return;
        if (args.length < 1 || args.length > 2) {
            usage(sender, "/pt get <item> [amount]");
            return;
        }
        int amount = args.length == 2 ? parsePositiveAmount(args[1]) : 1;
        if (amount <= 0) {
            send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", "amount must be between 1 and 64");
            return;
        }
        giveTool(sender, player, behavior, args[0], amount);
    }

    /**
     * The player name must match exactly. A target the sender cannot see gets the same not-found
     * reply as a player who is not online.
     */
    private void handleGive(CommandSender sender, PowerToolBehavior behavior, String[] args) {
        if (!sender.hasPermission(PERM_GIVE)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        if (args.length < 2 || args.length > 3) {
            usage(sender, "/pt give <player> <item> [amount]");
            return;
        }
        Player target = plugin.getServer().getPlayerExact(args[0]);
        if (target == null || !PlayerNameVisibility.canSeeTarget(sender, target)) {
            send(sender, Messages.PLAYER_NOT_FOUND, "{player}", args[0]);
            return;
        }
        int amount = args.length == 3 ? parsePositiveAmount(args[2]) : 1;
        if (amount <= 0) {
            send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", "amount must be between 1 and 64");
            return;
        }
        giveTool(sender, target, behavior, args[1], amount);
    }

    /**
     * Any part of the stack that does not fit in the target's inventory is dropped at the target's
     * location. Messages show the tool name without its namespace, e.g. "ns:wand" is shown as
     * "wand". When sender and target are the same object, only the self message is sent; otherwise
     * both sides get one.
     */
    private void giveTool(CommandSender sender, Player target, PowerToolBehavior behavior, String rawTool, int amount) {
        ResolutionResult res = behavior.createToolItem(rawTool, amount);
        if (!res.isResolved() || res.itemStack().isEmpty()) {
            send(sender, Messages.POWERTOOL_NOT_FOUND, "{name}", rawTool);
            return;
        }
        ItemStack stack = res.itemStack().get();
        Map<Integer, ItemStack> overflow = target.getInventory().addItem(stack);
        for (ItemStack drop : overflow.values()) {
            target.getWorld().dropItemNaturally(target.getLocation(), drop);
        }
        String localName = rawTool.contains(":") ? rawTool.substring(rawTool.indexOf(':') + 1) : rawTool;
        if (sender == target) {
            send(sender, Messages.POWERTOOL_GIVEN_SELF, "{name}", localName, "{amount}", Integer.toString(amount));
        } else {
            send(sender, Messages.POWERTOOL_GIVEN_OTHER, "{player}", target.getName(), "{name}", localName, "{amount}", Integer.toString(amount));
            send(target, Messages.POWERTOOL_GIVEN_SELF, "{name}", localName, "{amount}", Integer.toString(amount));
        }
    }

    /**
     * With a name argument, builds a ResolvedTool from the registry definition, with inline false
     * and the definition's use and bypass permissions. Without one, it resolves the held item and
     * rejects items that are not powertools. The output is a header, then the uses line and tool
     * permission line when present, then one meta line per binding followed by its numbered
     * actions.
     */
    private void handleInfo(CommandSender sender, PowerToolBehavior behavior, String[] args) {
        PowerToolBehavior.ResolvedTool resolved;
        if (args.length >= 1) {
            ToolDefinition def = behavior.registryTool(args[0]).orElse(null);
            if (def == null) {
                send(sender, Messages.POWERTOOL_NOT_FOUND, "{name}", args[0]);
                return;
            }
            resolved = new PowerToolBehavior.ResolvedTool(def.id(), def.name(), false, def,
                    def.parameters(PowerToolParameters.class), def.permission("use"), def.permission("bypass"));
        } else {
            Player player = requirePlayer(sender);
            if (player == null) return;
            ItemStack held = requireHeldItem(player);
            if (held == null) return;
            resolved = behavior.resolve(held);
            if (resolved == null) {
                send(sender, Messages.POWERTOOL_NOT_A_POWERTOOL);
                return;
            }
        }

        send(sender, Messages.POWERTOOL_INFO_HEADER, "{name}", resolved.displayName(),
                "{id}", resolved.inline() ? "inline (unsaved)" : resolved.id());
        PowerToolParameters params = resolved.parameters();
        if (params.uses().isLimited()) {
            send(sender, Messages.POWERTOOL_INFO_USES, "{max}", Integer.toString(params.uses().max()),
                    "{consume}", Boolean.toString(params.uses().consumeOnEmpty()),
                    "{recharge}", params.uses().rechargeSeconds() + "s");
        }
        if (resolved.usePermission() != null) {
            send(sender, Messages.POWERTOOL_INFO_PERM, "{permission}", resolved.usePermission());
        }
        for (Map.Entry<PowerToolTrigger, PowerToolBinding> entry : params.bindings().entrySet()) {
            PowerToolBinding b = entry.getValue();
            // Hand, sneak and cancel are always shown. Fishing states, cooldown (formatted length,
            // scope, and "+visual") and the binding permission are added only when present.
            StringBuilder meta = new StringBuilder();
            meta.append("hand=").append(b.hand())
                    .append(", sneak=").append(b.sneak())
                    .append(", cancel=").append(b.cancelInteraction());
            if (!b.fishing().isEmpty()) {
                meta.append(", fishing=").append(String.join("/", b.fishing()));
            }
            if (b.hasCooldown()) {
                meta.append(", cd=").append(PowerToolDurations.formatMillis(b.cooldownMillis()))
                        .append("/").append(b.cooldownScope().id());
                if (b.visualCooldown()) {
                    meta.append("+visual");
                }
            }
            if (b.hasPermission()) {
                meta.append(", perm=").append(b.requirePermission());
            }
            send(sender, Messages.POWERTOOL_INFO_BINDING, "{trigger}", entry.getKey().id(), "{meta}", meta.toString());
            List<PowerToolAction> acts = b.actions();
            for (int i = 0; i < acts.size(); i++) {
                send(sender, Messages.POWERTOOL_INFO_ACTION, "{index}", Integer.toString(i + 1), "{action}", acts.get(i).describe());
            }
        }
    }

    /**
     * Either the save or the reload permission is enough. When the tools module exists, its
     * reloadAllTools is passed as the reload callback; otherwise null is passed. One message is
     * sent for each of the four outcomes.
     */
    private void handleSetEnabled(CommandSender sender, PowerToolBehavior behavior, String[] args, boolean enabled) {
        if (!sender.hasPermission(PERM_SAVE) && !sender.hasPermission(PERM_RELOAD)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        if (args.length != 1) {
            usage(sender, "/pt " + (enabled ? "enable" : "disable") + " <tool>");
            return;
        }
        ToolsModule module = toolsModuleSupplier.get();
        Runnable reload = module != null ? module::reloadAllTools : null;
        PowerToolBehavior.EnableResult result = behavior.setToolEnabled(args[0], enabled, reload);
        switch (result.outcome()) {
            case CHANGED ->
                    send(sender, enabled ? Messages.POWERTOOL_ENABLED : Messages.POWERTOOL_DISABLED, "{name}", result.localId());
            case ALREADY_IN_STATE ->
                    send(sender, enabled ? Messages.POWERTOOL_ALREADY_ENABLED : Messages.POWERTOOL_ALREADY_DISABLED, "{name}", result.localId());
            case NOT_FOUND ->
                    send(sender, Messages.POWERTOOL_NOT_FOUND, "{name}", args[0]);
            case FAILED ->
                    send(sender, Messages.POWERTOOL_ENABLE_FAILED, "{reason}", result.message());
        }

    }

    /**
     * A TreeMap keeps ids sorted and unique. Tool files record their real enabled state. Ids that
     * are only giveable are added as enabled, but only if absent, so a file's disabled state wins.
     * The filter is lowercased, while ids are matched as stored. Disabled entries get a
     * colour-coded suffix.
     */
    private void handleList(CommandSender sender, PowerToolBehavior behavior, String[] args) {
        String filter = args.length >= 1 ? args[0].toLowerCase(Locale.ROOT) : "";
        Map<String, Boolean> states = new TreeMap<>();
        for (PowerToolBehavior.ToolSummary summary : behavior.listAllToolFiles()) {
            states.put(summary.localId(), summary.enabled());
        }
        for (String id : allGiveableToolIds(behavior)) {
            states.putIfAbsent(id, true);
        }
        List<String> formatted = new java.util.ArrayList<>();
        for (Map.Entry<String, Boolean> entry : states.entrySet()) {
            if (!filter.isEmpty() && !entry.getKey().contains(filter)) continue;
            formatted.add(entry.getValue()
                    ? entry.getKey()
                    : entry.getKey() + " &7(disabled)&f");
        }
        if (formatted.isEmpty()) {
            send(sender, Messages.POWERTOOL_LIST_EMPTY);
            return;
        }
        send(sender, Messages.POWERTOOL_LIST, "{count}", Integer.toString(formatted.size()), "{tools}", String.join(", ", formatted));
    }

    /**
     * togglePlayer returns the player's new state, and that state picks the on or off message.
     */
    private void handleToggle(CommandSender sender, PowerToolBehavior behavior) {
        if (!sender.hasPermission(PERM_TOGGLE)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        Player player = requirePlayer(sender);
        if (player == null) return;
        boolean enabled = behavior.togglePlayer(player.getUniqueId());
        send(sender, enabled ? Messages.POWERTOOL_TOGGLE_ON : Messages.POWERTOOL_TOGGLE_OFF);
    }

    /**
     * When the tools module is present, it reloads everything and the count is its enabled ids.
     * Otherwise the settings are re-read from the "powertools" config section before the behavior
     * reloads its tools, and the count is the number it reports.
     */
    private void handleReload(CommandSender sender, PowerToolBehavior behavior) {
        if (!sender.hasPermission(PERM_RELOAD)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }

        ToolsModule module = toolsModuleSupplier.get();
        if (module != null) {
            module.reloadAllTools();
            send(sender, Messages.POWERTOOL_RELOADED, "{count}",
                    Integer.toString(module.enabledToolLocalIds().size()));
            return;
        }

        behavior.updateSettings(PowerToolSettings.fromConfig(plugin.getConfig().getConfigurationSection("powertools")));
        int loaded = behavior.reloadPowerTools();
        send(sender, Messages.POWERTOOL_RELOADED, "{count}", Integer.toString(loaded));
    }

    /**
     * Returns false for a missing or unknown topic, so the caller can show the usage card.
     * Placeholder names are wrapped in braces and sorted before joining.
     */
    private boolean handleHelpTopic(CommandSender sender, PowerToolBehavior behavior, String[] args) {
        String topic = args.length >= 1 ? args[0].toLowerCase(Locale.ROOT) : "";
        switch (topic) {
            case "triggers" -> send(sender, Messages.POWERTOOL_HELP_TRIGGERS, "{triggers}", String.join(", ", PowerToolTrigger.canonicalIds()));
            case "actions" -> send(sender, Messages.POWERTOOL_HELP_ACTIONS, "{actions}", String.join(", ", behavior.actions().actionIds()));
            case "placeholders" -> send(sender, Messages.POWERTOOL_HELP_PLACEHOLDERS, "{placeholders}",
                    String.join(", ", PowerToolSecurity.ALLOWED_PLACEHOLDERS.stream().map(p -> "{" + p + "}").sorted().toList()));
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * Completes as if the command was typed under its main label.
     */
    public List<String> complete(CommandSender sender, String[] args) {
        return complete(sender, "powertool", args);
    }

    /**
     * Checks run in this order: permission and behavior, then label aliases, then the subcommand
     * list for the first argument. After that come value suggestions keyed on the previous token,
     * which apply under any subcommand, and last the per-subcommand suggestions. Example: ["add",
     * "--cd", ""] has prev "--cd" and returns every duration sample.
     */
    public List<String> complete(CommandSender sender, String label, String[] args) {
        if (!sender.hasPermission(PERM_BASE)) return List.of();
        PowerToolBehavior behavior = behaviorSupplier.get();
        if (behavior == null) return List.of();

        String cleanLabel = label == null ? "" : label.toLowerCase(Locale.ROOT);
        if (cleanLabel.contains(":")) cleanLabel = cleanLabel.substring(cleanLabel.indexOf(':') + 1);

        if ("tools".equals(cleanLabel)) {
            String prefix = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
            return args.length <= 1
                    ? behavior.listAllToolFiles().stream().map(PowerToolBehavior.ToolSummary::localId).filter(id -> id.startsWith(prefix)).toList()
                    : List.of();
        }
        if ("ptt".equals(cleanLabel) || "powertooltoggle".equals(cleanLabel) || "pttoggle".equals(cleanLabel) || "powertoollist".equals(cleanLabel) || "ptlist".equals(cleanLabel)) {
            return List.of();
        }

        if (args.length <= 1) {
            String prefix = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
            return SUBCOMMANDS.stream().filter(s -> s.startsWith(prefix)).toList();
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        // current is the token being typed, possibly empty, and prev the one before it. Both exist
        // because fewer than two arguments returned above.
        String current = args[args.length - 1].toLowerCase(Locale.ROOT);
        String prev = args[args.length - 2].toLowerCase(Locale.ROOT);

        if ("--t".equals(prev) || "--trigger".equals(prev)) {
            return PowerToolTrigger.canonicalIds().stream().filter(t -> t.startsWith(current)).toList();
        }
        if ("--as".equals(prev)) {
            return List.of("player", "console").stream().filter(v -> v.startsWith(current)).toList();
        }
        if ("--scope".equals(prev)) {
            return List.of("player", "item", "global").stream().filter(v -> v.startsWith(current)).toList();
        }
        if ("--sneak".equals(prev)) {
            return List.of("any", "require", "disallow").stream().filter(v -> v.startsWith(current)).toList();
        }
        if ("--hand".equals(prev)) {
            return List.of("main", "off", "both").stream().filter(v -> v.startsWith(current)).toList();
        }
        if ("--cancel".equals(prev) || "--visual".equals(prev) || "--visualcd".equals(prev)
                || "--consume".equals(prev) || "--required".equals(prev) || "--bypassable".equals(prev)) {
            return List.of("true", "false").stream().filter(v -> v.startsWith(current)).toList();
        }
        if ("--cd".equals(prev) || "--cooldown".equals(prev) || "--delay".equals(prev) || "--recharge".equals(prev)) {
            return List.of("500ms", "1s", "5s", "30s", "2m", "20t").stream().filter(v -> v.startsWith(current)).toList();
        }

        return switch (sub) {
            // Every flag starts with "--", so with an empty current both all action ids and all
            // flags are offered. Once the user types a dash, only flags are offered.
            case "add", "set" -> {
                if (current.startsWith("-")) {
                    yield FLAGS.stream().filter(f -> f.startsWith(current)).toList();
                }
                List<String> out = new java.util.ArrayList<>();
                for (String a : behavior.actions().actionIds()) if (a.startsWith(current)) out.add(a);
                for (String f : FLAGS) if (f.startsWith(current)) out.add(f);
                yield out;
            }
            // The second argument is a trigger; after that the index samples are offered.
            case "remove", "rm" -> args.length == 2
                    ? PowerToolTrigger.canonicalIds().stream().filter(t -> t.startsWith(current)).toList()
                    : List.of("1", "2", "3").stream().filter(v -> v.startsWith(current)).toList();
            case "get" -> args.length == 2
                    ? allGiveableToolIds(behavior).stream().filter(id -> id.startsWith(current)).toList()
                    : List.of("1", "16", "64").stream().filter(v -> v.startsWith(current)).toList();
            // Only online players visible to the sender are offered, matched case-insensitively
            // and sorted. Then tool ids, then amounts.
            case "give" -> args.length == 2
                    ? plugin.getServer().getOnlinePlayers().stream()
                    .filter(p -> PlayerNameVisibility.canSeeTarget(sender, p))
                    .map(Player::getName)
                    .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(current))
                    .sorted()
                    .toList()
                    : args.length == 3
                    ? allGiveableToolIds(behavior).stream().filter(id -> id.startsWith(current)).toList()
                    : List.of("1", "16", "64").stream().filter(v -> v.startsWith(current)).toList();
            case "info", "bind", "delete", "del" -> args.length == 2
                    ? behavior.registryLocalIds().stream().filter(id -> id.startsWith(current)).toList()
                    : List.of();
            // enable offers only tool files that are currently disabled, and disable only those
            // that are enabled.
            case "enable" -> args.length == 2
                    ? behavior.listAllToolFiles().stream().filter(t -> !t.enabled()).map(PowerToolBehavior.ToolSummary::localId).filter(id -> id.startsWith(current)).toList()
                    : List.of();
            case "disable" -> args.length == 2
                    ? behavior.listAllToolFiles().stream().filter(PowerToolBehavior.ToolSummary::enabled).map(PowerToolBehavior.ToolSummary::localId).filter(id -> id.startsWith(current)).toList()
                    : List.of();
            case "sneak" -> List.of("--t", "any", "require", "disallow").stream().filter(v -> v.startsWith(current)).toList();
            case "fish", "fishing" -> Stream.concat(Stream.of("--t", "any"),
                            PowerToolBinding.FISH_STATES.stream())
                    .filter(v -> v.startsWith(current)).toList();
            case "cancel" -> List.of("--t", "true", "false").stream().filter(v -> v.startsWith(current)).toList();
            case "hand" -> List.of("--t", "main", "off", "both").stream().filter(v -> v.startsWith(current)).toList();
            case "save" -> args.length == 3
                    ? List.of("--overwrite").stream().filter(v -> v.startsWith(current)).toList()
                    : List.of();
            case "help" -> args.length == 2
                    ? List.of("triggers", "actions", "placeholders").stream().filter(v -> v.startsWith(current)).toList()
                    : List.of();
            case "uses" -> args.length == 2
                    ? List.of("1", "3", "10", "unlimited").stream().filter(v -> v.startsWith(current)).toList()
                    : List.of("--consume", "--recharge", "--bypassable").stream().filter(v -> v.startsWith(current)).toList();
            case "cooldown", "cd" -> List.of("--t", "--scope", "--id", "--visual", "5s", "10s", "0")
                    .stream().filter(v -> v.startsWith(current)).toList();
            default -> List.of();
        };
    }

    /**
     * Merges registry ids with the module's enabled ids into a sorted set, so ids in both appear
     * once. Without a module, only registry ids are returned.
     */
    private List<String> allGiveableToolIds(PowerToolBehavior behavior) {
        java.util.Set<String> ids = new java.util.TreeSet<>(behavior.registryLocalIds());
        ToolsModule module = toolsModuleSupplier.get();
        if (module != null) {
            ids.addAll(module.enabledToolLocalIds());
        }
        return new java.util.ArrayList<>(ids);
    }

    /**
     * Sends the player-only message itself, so callers only need to return when this gives null.
     */
    @Nullable
    private Player requirePlayer(CommandSender sender) {
        if (sender instanceof Player player) return player;
        send(sender, Messages.PLAYER_ONLY);
        return null;
    }

    @Nullable
    private ItemStack requireHeldItem(Player player) {
        ItemStack held = player.getInventory().getItemInMainHand();
        // An empty main hand counts as no item. The hold-item message is sent here, and callers
        // return on null.
        if (held == null || held.getType().isAir()) {
            send(player, Messages.POWERTOOL_HOLD_ITEM);
            return null;
        }
        return held;
    }

    /**
     * Returns -1 both for text that is not a number and for values outside 1 to 64. Example: " 16
     * " trims to 16; "65" and "x" both give -1.
     */
    private static int parsePositiveAmount(String raw) {
        try {
            int val = Integer.parseInt(raw.trim());
            if (val < 1 || val > 64) return -1;
            return val;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Order matters: booleans first, then comma lists, then Integer, then Double, then the raw
     * string. Example: "true" gives Boolean.TRUE; "1,2" gives the list ["1", "2"] of strings, not
     * numbers; "3" gives Integer 3; "2.5" and "1e3" give Doubles; "abc" stays a String.
     */
    private static Object parseParamValue(String raw) {
        if ("true".equalsIgnoreCase(raw)) return Boolean.TRUE;
        if ("false".equalsIgnoreCase(raw)) return Boolean.FALSE;
        if (raw.contains(",")) {
            List<String> list = new java.util.ArrayList<>();
            for (String part : raw.split(",")) if (!part.isBlank()) list.add(part.trim());
            return list;
        }
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException e) {
            try {
                return Double.parseDouble(raw);
            } catch (NumberFormatException e2) {
                return raw;
            }
        }
    }

    /**
     * Replacements are alternating placeholder and value pairs, as every call in this class passes
     * them, forwarded to the plugin's message manager.
     */
    private void send(CommandSender sender, Messages message, String... replacements) {
        plugin.getMessageManager().send(sender, message, replacements);
    }

    /**
     * Shows the invalid-usage card for this command's spec, under the short label "pt", with the
     * given usage line.
     */
    private void usage(CommandSender sender, String usage) {
        CommandUsageCard.sendInvalid(plugin, sender, spec(), "pt", usage);
    }
}
