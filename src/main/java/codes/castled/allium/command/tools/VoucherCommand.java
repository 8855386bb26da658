/*
 * Gives, lists and reloads vouchers: registry tools whose behavior is "allium:powertool" and whose
 * local id is "voucher_" followed by at least one character. `execute` picks the subcommand from
 * the first argument, or forces "list" when the typed label is the `/vouchers` alias, with or
 * without a namespace. Both suppliers are read on each call, and a null from either is handled
 * rather than cached. `resolve` turns user input into a registry tool name, trying the input as
 * given and then the name `VoucherImport` derives from it. Completion follows the same "give
 * <player> <voucher> [amount]" layout that `give` parses.
 */
package codes.castled.allium.command.tools;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.importer.VoucherImport;
import codes.castled.allium.item.ResolutionResult;
import codes.castled.allium.message.Messages;
import codes.castled.allium.module.ToolsModule;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.tool.definition.ToolDefinition;
import codes.castled.allium.tool.powertool.PowerToolBehavior;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * Gives and lists the vouchers (power tools whose name starts with {@code voucher_}).
 */
public final class VoucherCommand implements SpecCommandHandler {

    /**
     * `PERM_RELOAD` guards the reload branch of `execute`, and both permissions decide which
     * completions are offered.
     */
    public static final String PERM_GIVE = "allium.voucher.give";
    public static final String PERM_RELOAD = "allium.voucher.reload";

    private final PluginStart plugin;
    /**
     * These are suppliers rather than fixed instances, so each call sees the current module state;
     * a null from `get()` is treated as disabled or empty.
     */
    private final Supplier<PowerToolBehavior> powerTools;
    private final Supplier<ToolsModule> tools;

    public VoucherCommand(PluginStart plugin, Supplier<PowerToolBehavior> powerTools,
                          Supplier<ToolsModule> tools) {
        this.plugin = plugin;
        this.powerTools = powerTools;
        this.tools = tools;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.VOUCHER;
    }

    /**
     * Resolves what a voucher argument refers to: the tool itself
     * ({@code voucher_...}) when it exists, otherwise the tool name
     * {@link VoucherImport} derives from the argument, or null when neither exists.
     */
    @Nullable
    static String resolve(String input, Predicate<String> toolExists) {
        // The direct form is trimmed and lower-cased before the check, so " Voucher_Key " becomes
        // "voucher_key" and is returned if that tool exists.
        String given = input.trim().toLowerCase(Locale.ROOT);
        if (given.startsWith("voucher_") && toolExists.test(given)) {
            return given;
        }
        // `VoucherImport` is given the original input, not the trimmed and lower-cased copy.
        String imported = VoucherImport.toolName(input);
        if (imported != null && toolExists.test(imported)) {
            return imported;
        }
        return null;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        String[] args = context.args();
        PowerToolBehavior behavior = powerTools.get();
        if (behavior == null) {
            send(sender, Messages.MODULE_DISABLED);
            return;
        }

        // The `/vouchers` alias always lists, whatever arguments follow. With no arguments the
        // subcommand is "", which falls to the usage message.
        String subcommand = listAlias(context.label()) ? "list"
                : args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);

        switch (subcommand) {
            case "give" -> give(context, behavior, args);
            case "list" -> list(sender, behavior);
            case "reload" -> {
                if (!sender.hasPermission(PERM_RELOAD)) {
                    send(sender, Messages.NO_PERMISSION);
                    return;
                }
                ToolsModule module = tools.get();
                if (module != null) {
                    module.reloadPowerTools();
                }
                // The behavior is read again after the reload, so the count reflects whatever the
                // supplier now returns; a null gives a count of 0.
                PowerToolBehavior reloaded = powerTools.get();
                send(sender, Messages.VOUCHER_RELOADED, "{count}",
                        Integer.toString(reloaded == null ? 0 : vouchers(reloaded).size()));
            }
            // Any unknown subcommand, and a bare command with no arguments, reach this usage
            // message.
            default -> context.sendInvalidArgs(spec().selfUsage());
        }
    }

    @SuppressWarnings("deprecation")
    private void give(BukkitCommandContext context, PowerToolBehavior behavior, String[] args) {
        CommandSender sender = context.sender();
        // `args[0]` is "give", so a valid call has 3 arguments, or 4 when an amount is given.
        if (args.length < 3 || args.length > 4) {
            context.sendInvalidArgs("/voucher give <player> <voucher> [amount]");
            return;
        }
        // An exact name match is tried first, then Bukkit's looser `getPlayer` lookup. A player
        // the sender cannot see gets the same not-found reply as an absent one.
        Player target = plugin.getServer().getPlayerExact(args[1]);
        if (target == null) {
            target = plugin.getServer().getPlayer(args[1]);
        }
        if (target == null || !PlayerNameVisibility.canSeeTarget(sender, target)) {
            send(sender, Messages.PLAYER_NOT_FOUND, "{player}", args[1]);
            return;
        }

        String tool = resolve(args[2], name -> behavior.registryTool(name).isPresent());
        if (tool == null) {
            send(sender, Messages.VOUCHER_NOT_FOUND, "{voucher}", args[2]);
            return;
        }

        // A non-numeric amount is set to -1 so it fails the same range check; "abc" and "0" are
        // rejected, while "64" is accepted.
        int amount = 1;
        if (args.length == 4) {
            try {
                amount = Integer.parseInt(args[3]);
            } catch (NumberFormatException exception) {
                amount = -1;
            }
            if (amount < 1 || amount > 64) {
                send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", "amount must be between 1 and 64");
                return;
            }
        }

        // A tool that resolves but yields no item stack is reported as not found. `setAmount` then
        // applies the requested amount to whatever stack came back.
        ResolutionResult created = behavior.createToolItem(tool, amount);
        ItemStack stack = created.itemStack().orElse(null);
        if (stack == null) {
            send(sender, Messages.VOUCHER_NOT_FOUND, "{voucher}", args[2]);
            return;
        }
        stack.setAmount(amount);

        Player recipient = target;
        // `addItem` returns the stacks that did not fit, and each one is dropped at the
        // recipient's location, so a full inventory does not lose items.
        recipient.getInventory().addItem(stack).values().forEach(overflow ->
                recipient.getWorld().dropItemNaturally(recipient.getLocation(), overflow));

        String display = display(behavior, tool);
        // When players give vouchers to themselves, they get only the received message.
        if (sender != recipient) {
            send(sender, Messages.VOUCHER_GIVEN, "{amount}", Integer.toString(amount),
                    "{voucher}", display, "{player}", recipient.getName());
        }
        send(recipient, Messages.VOUCHER_RECEIVED, "{amount}", Integer.toString(amount), "{voucher}", display);
        plugin.logger().info("[Vouchers] " + sender.getName() + " gave " + amount + "x " + tool
                + " to " + recipient.getName() + ".");
    }

    private void list(CommandSender sender, PowerToolBehavior behavior) {
        List<ToolDefinition> vouchers = vouchers(behavior);
        if (vouchers.isEmpty()) {
            send(sender, Messages.VOUCHER_LIST_EMPTY);
            return;
        }
        send(sender, Messages.VOUCHER_LIST_HEADER, "{count}", Integer.toString(vouchers.size()));
        for (ToolDefinition voucher : vouchers) {
            // Entries show the id without its "voucher_" prefix next to the display name.
            send(sender, Messages.VOUCHER_LIST_ENTRY,
                    "{voucher}", voucher.localId().substring("voucher_".length()),
                    "{name}", display(behavior, voucher.localId()));
        }
    }

    /**
     * The filter runs over the whole registry on every call, so results follow the current
     * registry contents.
     */
    private static List<ToolDefinition> vouchers(PowerToolBehavior behavior) {
        List<ToolDefinition> vouchers = new ArrayList<>();
        for (ToolDefinition definition : behavior.registryTools()) {
            if ("allium:powertool".equals(definition.behavior())
                    && definition.localId().startsWith("voucher_")
                    && definition.localId().length() > "voucher_".length()) {
                vouchers.add(definition);
            }
        }
        // Sorting uses plain `String` order on the local id, which is case-sensitive.
        vouchers.sort((first, second) -> first.localId().compareTo(second.localId()));
        return vouchers;
    }

    private static String display(PowerToolBehavior behavior, String tool) {
        // The display name comes from the item's name when it is set, otherwise from the
        // definition's name. An id missing from the registry is shown as-is.
        return behavior.registryTool(tool)
                .map(definition -> definition.item() != null && definition.item().name() != null
                        ? definition.item().name() : definition.name())
                .orElse(tool);
    }

    /** True when the command was typed under its {@code /vouchers} alias. */
    static boolean listAlias(String label) {
        if (label == null) {
            return false;
        }
        // Any namespace before the colon is stripped: "allium:vouchers" becomes "vouchers", and
        // with no colon `indexOf` gives -1, so the whole label is compared.
        return label.substring(label.indexOf(':') + 1).equalsIgnoreCase("vouchers");
    }

    public List<String> complete(CommandSender sender, String alias, String[] args) {
        // Only the last argument is completed, and the list alias gets no suggestions.
        if (args.length == 0 || listAlias(alias)) {
            return List.of();
        }
        String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> values = new ArrayList<>();
        if (args.length == 1) {
            // "list" is offered only to holders of the give permission.
            if (sender.hasPermission(PERM_GIVE)) {
                values.addAll(List.of("give", "list"));
            }
            if (sender.hasPermission(PERM_RELOAD)) {
                values.add("reload");
            }
        } else if (args[0].equalsIgnoreCase("give") && sender.hasPermission(PERM_GIVE)) {
            if (args.length == 2) {
                for (Player player : plugin.getServer().getOnlinePlayers()) {
                    if (PlayerNameVisibility.canSeeTarget(sender, player)) {
                        values.add(player.getName());
                    }
                }
            } else if (args.length == 3) {
                PowerToolBehavior behavior = powerTools.get();
                if (behavior != null) {
                    vouchers(behavior).forEach(voucher ->
                            values.add(voucher.localId().substring("voucher_".length())));
                }
            } else if (args.length == 4) {
                // The fixed amount suggestions all lie within the 1–64 range that `give` accepts.
                values.addAll(List.of("1", "5", "16", "64"));
            }
        }
        // Candidates are filtered by a case-insensitive prefix match against the argument being
        // typed.
        values.removeIf(value -> !value.toLowerCase(Locale.ROOT).startsWith(prefix));
        return values;
    }

    private void send(CommandSender recipient, Messages key, String... replacements) {
        plugin.getMessageManager().send(recipient, key, replacements);
    }
}
