/*
 * Implements /give by resolving the first argument into online players (selector, UUID-shaped text
 * or exact name) and joining the remaining words into an item spec for give, which ItemSelfCommand
 * also calls with the sender as the only target. give parses the spec once, settles the overflow
 * policy and warns about disabled tool definitions. It then builds items separately for each
 * target through the library and starts an asynchronous delivery, whose completion goes to report.
 * Every user-facing line goes through send, which maps an outcome name to a message key from the
 * command spec and sends nothing when no key exists.
 */
package codes.castled.allium.command.items;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.item.delivery.DeliveryOutcome;
import codes.castled.allium.item.delivery.ItemDeliveryService;
import codes.castled.allium.item.delivery.OverflowPolicy;
import codes.castled.allium.item.library.EnchantFeedback;
import codes.castled.allium.item.library.ItemBuildException;
import codes.castled.allium.item.library.ItemLibrary;
import codes.castled.allium.item.spec.GiveSpec;
import codes.castled.allium.item.spec.ItemReference;
import codes.castled.allium.item.spec.ItemSpecException;
import codes.castled.allium.item.spec.ItemSpecParser;
import codes.castled.allium.module.ItemsModule;
import codes.castled.allium.module.ToolsModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * /give: the path from command to inventory.
 *
 * <p>Flow: parse the item spec, build the items ({@link ItemLibrary#buildForGive}),
 * which also checks the privileged-behaviour gate, then hand them to
 * {@link ItemDeliveryService} and report the outcome. Bad input is explained to
 * the sender as a message rather than a stack trace.
 */
public final class GiveCommand implements SpecCommandHandler {
    /** The privileged-behaviour permission. */
    public static final String PERMISSION_PRIVILEGED = "allium.give.privileged";

    /** Vanilla target-selector permission. */
    public static final String PERMISSION_SELECTOR = "minecraft.command.selector";

    private final PluginStart plugin;
    /**
     * Both this and defaultPolicy are suppliers called on every give, so a replaced parser or a
     * changed configured policy applies to the next command without rebuilding this object.
     */
    private final Supplier<ItemSpecParser> parser;
    private final ItemLibrary library;
    private final ItemDeliveryService delivery;
    private final Supplier<OverflowPolicy> defaultPolicy;

    /** Builds the command from server-provided collaborators. */
    public GiveCommand(PluginStart plugin, Supplier<ItemSpecParser> parser,
                       ItemLibrary library, ItemDeliveryService delivery,
                       Supplier<OverflowPolicy> defaultPolicy) {
        this.plugin = plugin;
        this.parser = parser;
        this.library = library;
        this.delivery = delivery;
        this.defaultPolicy = defaultPolicy;
    }

    /** Item completion from the items module; empty when that module is absent. */
    public List<String> completeItems(String prefix) {
        // If the "items" module is absent or is not an ItemsModule, completion returns an empty
        // list.
        if (!(plugin.getModuleManager().getModule("items") instanceof ItemsModule items)) return List.of();
        return items.complete(prefix);
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.GIVE;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        // /give TARGET ITEM...: args[0] is the target, the remaining words form
        // the item spec.
        String[] args = context.args();
        // A target plus at least one spec word are required; "/give Steve" alone gets the usage
        // line.
        if (args.length < 2) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }
        List<Player> targets = targets(context, args[0]);
        // targets has already sent the reason for an empty result, so returning here avoids a
        // second message.
        if (targets.isEmpty()) return;
        // Args ["Steve", "diamond", "--overflow", "drop"] give the spec text "diamond --overflow
        // drop".
        give(context.sender(), targets, String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
    }

    /**
     * Shared give engine, used by /give with resolved targets and by
     * {@link ItemSelfCommand} with the sender as the only target.
     */
    public void give(CommandSender sender, List<Player> targets, String specText) {
        GiveSpec spec;
        try {
            spec = parser.get().parse(specText);
        } catch (ItemSpecException invalid) {
            send(sender, "invalid", "{reason}", invalid.getMessage());
            return;
        }
        OverflowPolicy policy = defaultPolicy.get();
        if (spec.overflow().isPresent()) {
            // An explicit --overflow replaces the default. An unrecognised name makes fromConfig
            // empty, policy becomes null and the whole command stops, so "--overflow keep" is
            // rejected before any target is touched.
            policy = OverflowPolicy.fromConfig(spec.overflow().get()).orElse(null);
            if (policy == null) {
                send(sender, "invalid", "{reason}", "--overflow must be drop, refuse or partial");
                return;
            }
        }
        // Used only in error messages, as the raw reference texts joined with commas, for example
        // "diamond,iron_sword".
        String itemText = spec.items().stream()
                .map(ItemReference::text)
                .collect(Collectors.joining(","));
        // Sent once per command before the target loop, not once per target.
        warnDisabledTools(sender, spec);
        // Checked on the sender, not on the receiving player.
        boolean mayGivePrivileged = sender.hasPermission(PERMISSION_PRIVILEGED);
        for (Player target : targets) {
            ItemLibrary.Prepared prepared;
            try {
                // Items are rebuilt for each target, so each delivery gets its own Prepared.
                // Unsafe enchants need both the config flag (false when missing) and the sender's
                // permission.
                prepared = library.buildForGive(spec, mayGivePrivileged,
                        plugin.getConfig().getBoolean("allow-unsafe-enchants", false)
                        && sender.hasPermission("allium.enchant.unsafe"));
            } catch (ItemBuildException.Privileged denied) {
                send(sender, "privileged", "{item}", itemText,
                        "{behavior}", denied.behavior(), "{permission}", PERMISSION_PRIVILEGED);
                // Every build failure returns from give, so targets later in the list receive
                // nothing, while earlier targets already have a delivery in progress.
                return;
            } catch (ItemBuildException.Unresolved gone) {
                send(sender, "unresolved", "{item}", itemText,
                        "{status}", gone.status().name(),
                        "{reason}", gone.getMessage());
                return;
            } catch (ItemBuildException failed) {
                // When EnchantFeedback.send returns true it has already answered the sender, and
                // the generic failed message is skipped.
                if (EnchantFeedback.send(plugin, sender, failed.getMessage())) return;
                send(sender, "failed", "{item}", itemText, "{reason}", failed.getMessage());
                return;
            }
            // The pending notice names the target before the delivery outcome arrives.
            if (prepared.async()) {
                send(sender, "pending", "{player}", target.getName());
            }
            String targetName = target.getName();
            // Stack names are deduplicated, so two stacks named "Diamond" and one named "Stick"
            // give "Diamond, Stick".
            String displayNames = prepared.items().stream()
                    .map(item -> displayName(item.stack()))
                    .distinct()
                    .collect(Collectors.joining(", "));
            // policy is reassigned above and so cannot be captured by the lambda; this effectively
            // final copy is what the callback sees.
            OverflowPolicy chosen = policy;
            // whenComplete runs report on the thread that completes the future, or on this thread
            // if the future is already done.
            delivery.deliver(sender, target, prepared, spec.equip(), chosen)
                    .whenComplete((outcome, error) -> report(sender, target, targetName,
                            displayNames, chosen, outcome, error));
        }
    }

    /**
     * Names every given item whose tool definition is disabled, since such
     * items work as plain items until the definition is enabled.
     */
    private void warnDisabledTools(CommandSender sender, GiveSpec spec) {
        // Without a ToolsModule registered as "tools", no warnings are produced.
        if (!(plugin.getModuleManager().getModule("tools") instanceof ToolsModule tools)) return;
        for (ItemReference item : spec.items()) {
            // One warning is sent for each spec item whose key has a disabled definition, naming
            // the definition and its file.
            tools.disabledDefinitionFor(item.key()).ifPresent(definition -> send(
                    sender, "warning", "{warning}",
                    definition.name() + " is disabled (" + definition.file()
                            + ": enabled: false), so it works as a plain item until you set"
                            + " enabled: true and restart."));
        }
    }

    /** Reports a failed target selection to the sender. */
    public void reportTargetError(CommandSender sender, String message) {
        // Sent through the no-target outcome key; if the spec lacks that key, nothing is sent.
        send(sender, "no-target", "{reason}", message);
    }

    private void send(CommandSender recipient, String outcome, String... replacements) {
        // A null key means the spec defines no message for this outcome, and the call does
        // nothing.
        String key = spec().messageKeys().outcomeKey(outcome);
        if (key != null) plugin.getMessageManager().sendByKey(recipient, key, replacements);
    }

    private static String displayName(ItemStack item) {
        return UtilitySupport.itemName(item);
    }

    private void report(CommandSender sender, Player target, String targetName,
                        String item, OverflowPolicy policy,
                        DeliveryOutcome outcome, Throwable failure) {
        // The log gets the throwable's full string, and the sender gets only its message;
        // String.valueOf turns a null message into "null".
        if (failure != null) {
            plugin.logger().warning("Give to " + targetName + " failed: " + failure);
            send(sender, "failed", "{item}", item, "{reason}", String.valueOf(failure.getMessage()));
            return;
        }
        // Placeholder and value alternate in pairs, and the same array feeds both the sender's and
        // the target's messages. For example, requested 64, given 40, dropped 24 and leftover 0.
        String[] values = {"{player}", targetName, "{item}", item,
                "{amount}", Integer.toString(outcome.requested()),
                "{given}", Integer.toString(outcome.given()),
                "{dropped}", Integer.toString(outcome.dropped()),
                "{leftover}", Integer.toString(outcome.leftover()),
                "{policy}", policy.configName()};
        switch (outcome.status()) {
            case DELIVERED -> {
                // A delivery with any dropped items uses the "dropped" outcome instead of
                // "delivered". The target is told only if still online and not the sender itself,
                // so /item sends a single message.
                send(sender, outcome.dropped() > 0 ? "dropped" : "delivered", values);
                if (target.isOnline() && target != sender) send(target, "received", values);
            }
            case DEGRADED -> {
                // The items still arrived, so the target is told as well.
                send(sender, "degraded", values);
                if (target.isOnline() && target != sender) send(target, "received", values);
            }
            // Partial, refused, offline and cancelled outcomes notify only the sender.
            case PARTIAL -> send(sender, "partial", values);
            case REFUSED_FULL -> send(sender, "refused", values);
            case REFUSED_UNRESOLVED -> send(sender, "refused-unresolved", values);
            case TARGET_OFFLINE -> send(sender, "offline", values);
            case CANCELLED_BY_EVENT -> send(sender, "cancelled", values);
            // FAILED ignores the values array and sends a fixed reason.
            case FAILED -> send(sender, "failed", "{item}", item, "{reason}", "delivery failed");
            default -> { }
        }
        // Warnings follow the status message for every status, including FAILED.
        for (String warning : outcome.warnings()) {
            if (EnchantFeedback.send(plugin, sender, warning)) continue;
            send(sender, "warning", "{warning}", warning);
        }
    }

    private List<Player> targets(BukkitCommandContext context, String raw) {
        List<Player> out = new ArrayList<>();
        // An "@" prefix is treated as a vanilla selector and needs the selector permission before
        // any matching happens.
        if (raw.startsWith("@")) {
            if (!context.sender().hasPermission(PERMISSION_SELECTOR)) {
                context.sendOutcome(context.sender(), "invalid", "{reason}",
                        "selectors such as " + raw + " need " + PERMISSION_SELECTOR
                                + "; name the player instead");
                return List.of();
            }
            List<Entity> matched;
            try {
                // Bukkit signals malformed selector syntax with IllegalArgumentException, which is
                // turned into an invalid message here.
                matched = plugin.getServer().selectEntities(context.sender(), raw);
            } catch (IllegalArgumentException bad) {
                context.sendOutcome(context.sender(), "invalid", "{reason}",
                        "bad selector " + raw + ": " + bad.getMessage());
                return List.of();
            }
            for (Entity entity : matched) {
                if (entity instanceof Player player) out.add(player);
            }
            // This case covers a selector that matched only non-players. A selector that matched
            // nothing falls through to the player-not-found message below.
            if (out.isEmpty() && !matched.isEmpty()) {
                context.sendOutcome(context.sender(), "invalid", "{reason}",
                        "only players may be given items (" + raw + ")");
                return List.of();
            }
        } else if (raw.length() == 36 && raw.chars().filter(c -> c == '-').count() == 4) {
            // Text is treated as a UUID when it is 36 characters long with four dashes.
            // UUID.fromString can still reject it, for example when it contains non-hex letters,
            // and the catch then leaves out empty. getPlayer(UUID) finds only online players.
            try {
                Player player = plugin.getServer().getPlayer(UUID.fromString(raw));
                if (player != null) out.add(player);
            } catch (IllegalArgumentException ignored) {
                // Not a valid UUID; reported as not found below.
            }
        } else {
            // Only an exact name lookup is done here, with no prefix matching.
            Player player = plugin.getServer().getPlayerExact(raw);
            if (player != null) out.add(player);
        }
        // One not-found message covers all three forms, including a selector that matched no
        // entities, with the raw argument as the player name.
        if (out.isEmpty()) {
            plugin.getMessageManager().sendByKey(context.sender(),
                    spec().messageKeys().playerNotFoundKey(), "{player}", raw);
        }
        return out;
    }
}
