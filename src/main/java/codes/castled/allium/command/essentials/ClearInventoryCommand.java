/*
 * Clears inventories for the clear-inventory command and for its confirmation toggle, which share
 * one class: confirmationToggle() builds a second instance over the same pending map, so toggling
 * also drops a player's open confirmation. execute turns the arguments into a target (the sender,
 * one visible player, every visible online player, or offline inventories), an item predicate
 * built by filter, and a maximum count, then asks confirmed before removing anything. Online
 * players go through clear, which removes items via clearMatching on the array from getContents
 * and writes it back; offline inventories go to the moderation inspection service with the same
 * clearMatching callback.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.essentials.InventoryClearFilter;
import codes.castled.allium.item.library.ItemBuildException;
import codes.castled.allium.item.spec.GiveSpec;
import codes.castled.allium.item.spec.ItemReference;
import codes.castled.allium.item.spec.ItemSpecLexer;
import codes.castled.allium.message.Messages;
import codes.castled.allium.moderation.InspectionLayout;
import codes.castled.allium.module.ItemsModule;
import codes.castled.allium.module.ModerationModule;
import codes.castled.allium.naming.PlayerNameVisibility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class ClearInventoryCommand implements SpecCommandHandler {

    /**
     * Permission needed for the "*" and "**" wildcards, checked both in execute and in tab
     * completion.
     */
    private static final String ALL_PERMISSION = "allium.clearinventory.all";
    /**
     * How long a first run stays open: the same command repeated within 30 000 ms of the prompt
     * counts as the confirmation.
     */
    private static final long CONFIRM_MILLIS = 30_000L;
    private final PluginStart plugin;
    private final CommandSpec spec;
    /**
     * Key of a byte flag in the player's persistent data; while present, confirmed lets that
     * player's clears through without a prompt.
     */
    private final NamespacedKey confirmationDisabled;
    /**
     * Open confirmations, keyed by player UUID or, for non-players, by the sender object itself;
     * shared with the toggle instance.
     */
    private final Map<Object, Pending> pending;

    public ClearInventoryCommand(PluginStart plugin) {
        this(plugin, CoreCommandSpecs.CLEARINVENTORY, new HashMap<>());
    }

    private ClearInventoryCommand(
            PluginStart plugin, CommandSpec spec, Map<Object, Pending> pending) {
        this.plugin = plugin;
        this.spec = spec;
        this.pending = pending;
        this.confirmationDisabled = new NamespacedKey(plugin, "clear_confirmation_disabled");
    }

    public ClearInventoryCommand confirmationToggle() {
        return new ClearInventoryCommand(
                plugin, CoreCommandSpecs.CLEAR_CONFIRM_TOGGLE, pending);
    }

    @Override
    public CommandSpec spec() {
        return spec;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        String[] args = context.args();
        CommandSender sender = context.sender();
        // The toggle instance handles only the on/off/toggle labels and never clears anything.
        if (spec == CoreCommandSpecs.CLEAR_CONFIRM_TOGGLE) {
            if (args.length != 0) {
                context.sendInvalidArgs(spec.selfUsage());
            } else if (sender instanceof Player player) {
                String label = context.label().toLowerCase(Locale.ROOT);
                // Drops any namespace prefix, so "allium:clearconfirmoff" is matched as
                // "clearconfirmoff".
                setConfirmation(player, label.substring(label.lastIndexOf(':') + 1));
            } else {
                send(sender, Messages.PLAYER_ONLY);
            }
            return;
        }
        if (args.length > 3) {
            context.sendInvalidArgs(spec.selfUsage());
            return;
        }
        String first = args.length == 0 ? "" : args[0];
        // "*" clears every visible online player, "**" clears offline inventories
        boolean offline = first.equals("**");
        boolean bulk = offline || first.equals("*");
        Player target = null;
        String item = null;
        Predicate<ItemStack> matches = null;
        int max = Integer.MAX_VALUE;
        if (bulk) {
            if (!sender.hasPermission(ALL_PERMISSION)) {
                send(sender, Messages.NO_PERMISSION, "{cmd}", "clear " + first);
                return;
            }
            if (args.length >= 2) {
                item = args[1];
            }
        } else {
            // Only an exact online name counts here, and only if the sender can see that player; a
            // hidden player is treated as if absent.
            Player exact = args.length == 0 ? null : plugin.getServer().getPlayerExact(first);
            Player visible = exact != null && PlayerNameVisibility.canSeeTarget(sender, exact)
                    ? exact : null;
            // Decides whether the first argument is an item for the sender's own inventory.
            // Example: a player types "dirt 5" and no visible player is named "dirt"; args has
            // length 2 and "5" parses as a count, so the sender's own dirt is cleared up to 5. A
            // second argument that is not a count sends the input to the target path instead.
            boolean selfFilter = sender instanceof Player
                    && visible == null
                    && args.length <= 2
                    && (args.length == 1
                    || args.length == 2 && InventoryClearFilter.parseMaxCount(args[1]) != null);
            // The all token leaves matches null, so the match-everything predicate is chosen
            // further down; a failed filter falls through to target resolution.
            if (selfFilter
                    && (InventoryClearFilter.isAllToken(first)
                    || (matches = filter(first)) != null)) {
                target = (Player) sender;
                item = first;
                if (args.length == 2) {
                    max = InventoryClearFilter.parseMaxCount(args[1]);
                }
            } else {
                // A null result ends the command with no further message from here.
                target = context.resolveSelfOrTarget(0);
                if (target == null) {
                    return;
                }
                if (args.length >= 2) {
                    item = args[1];
                }
            }
        }
        // A third argument sets the count for both bulk and single-target runs; the self-filter
        // path never reaches here, since it allows at most two arguments.
        if (args.length == 3) {
            Integer count = InventoryClearFilter.parseMaxCount(args[2]);
            if (count == null) {
                send(sender, Messages.NUMBER_INVALID, "{input}", args[2]);
                return;
            }
            max = count;
        }
        if (matches == null) {
            // No item argument or the all token matches every stack; otherwise filter decides, and
            // a null from it means the item text was not understood.
            matches = item == null || InventoryClearFilter.isAllToken(item) ? stack -> true : filter(item);
        }
        if (matches == null) {
            send(
                    sender,
                    Messages.UTILITY_CLEAR_INVALID_MATERIAL,
                    "{material}",
                    item);
            return;
        }
        if (offline) {
            // Offline clearing needs the moderation module present, enabled, and with offline
            // editing switched on.
            if (!(plugin.getModuleManager().getModule("moderation")
                    instanceof ModerationModule moderation)
                    || !moderation.isEnabled()
                    || !moderation.inspection().isOfflineEditingEnabled()) {
                send(sender, Messages.INSPECT_OFFLINE_EDIT_DISABLED);
                return;
            }
            if (!confirmed(sender, args, first)) {
                return;
            }
            // Copies into effectively final locals so the lambda passed to the inspection service
            // can capture them.
            int limit = max;
            Predicate<ItemStack> offlineFilter = matches;
            // Collects the UUIDs of everyone online at this moment and passes them with the
            // clearing callback.
            Set<UUID> online = plugin.getServer().getOnlinePlayers().stream()
                    .map(Player::getUniqueId)
                    .collect(Collectors.toUnmodifiableSet());
            moderation.inspection().clearOfflineInventories(
                    sender, online, contents -> clearMatching(contents, offlineFilter, limit));
            return;
        }
        // Bulk runs are keyed on the wildcard string, single runs on the resolved player's UUID,
        // so the same words resolving to a different player need a fresh confirmation.
        if (!confirmed(sender, args, bulk ? first : target.getUniqueId())) {
            return;
        }
        if (bulk) {
            // Iterates a snapshot of the online players; each visible one is cleared and messaged
            // on its own.
            for (Player online : List.copyOf(plugin.getServer().getOnlinePlayers())) {
                if (PlayerNameVisibility.canSeeTarget(sender, online)) {
                    clear(sender, online, matches, max, item);
                }
            }
        } else {
            clear(sender, target, matches, max, item);
        }
    }

    /**
     * Sets or flips whether the player must confirm clears. The "on" label removes the flag, the
     * "off" labels set it, and any other label toggles: if the flag is present now, confirmation
     * is re-enabled.
     */
    private void setConfirmation(Player player, String label) {
        PersistentDataContainer data = player.getPersistentDataContainer();
        boolean enabled;
        switch (label) {
            case "clearconfirmon" -> enabled = true;
            case "clearconfirmoff", "clearinventoryconfirmoff" -> enabled = false;
            default -> enabled = data.has(confirmationDisabled, PersistentDataType.BYTE);
        }

        if (enabled) {
            data.remove(confirmationDisabled);
        } else {
            data.set(confirmationDisabled, PersistentDataType.BYTE, (byte) 1);
        }
        pending.remove(player.getUniqueId());
        send(
                player,
                enabled ? Messages.UTILITY_CLEAR_CONFIRM_ON : Messages.UTILITY_CLEAR_CONFIRM_OFF);
    }

    /**
     * Returns true when the clear may run. A first call stores the arguments and target, sends the
     * prompt and returns false; an identical call within the window returns true. Example: "Steve
     * dirt" at 0 s prompts, the same at 10 s passes, the same at 31 s finds the entry pruned and
     * prompts again.
     */
    private boolean confirmed(CommandSender sender, String[] args, Object target) {
        if (sender instanceof Player player
                && player.getPersistentDataContainer().has(confirmationDisabled, PersistentDataType.BYTE)) {
            return true;
        }
        Object key = sender instanceof Player player ? player.getUniqueId() : sender;
        long now = System.currentTimeMillis();
        pending.values().removeIf(entry -> entry.expires() <= now);
        List<String> command = List.copyOf(Arrays.asList(args));
        // The old entry is removed even when it does not match, so a different command replaces it
        // rather than leaving both open.
        Pending last = pending.remove(key);
        if (last != null
                && last.arguments().equals(command)
                && Objects.equals(last.target(), target)) {
            return true;
        }
        pending.put(key, new Pending(command, target, now + CONFIRM_MILLIS));
        send(sender, Messages.UTILITY_CLEAR_CONFIRM);
        return false;
    }

    /**
     * Suggests wildcards and visible player names for the first argument, then item names when a
     * clear of that argument would be allowed; more than two arguments get nothing.
     */
    public List<String> complete(CommandSender sender, String[] args) {
        if (args.length == 0 || args.length > 2 || !sender.hasPermission(spec.basePermission())) {
            return List.of();
        }
        String prefix = args[args.length - 1];
        String lower = prefix.toLowerCase(Locale.ROOT);
        LinkedHashSet<String> results = new LinkedHashSet<>();
        if (args.length == 1) {
            if (sender.hasPermission(ALL_PERMISSION)) {
                for (String wildcard : List.of("*", "**")) {
                    if (wildcard.startsWith(prefix)) {
                        results.add(wildcard);
                    }
                }
            }
            if (sender.hasPermission(spec.othersPermission())) {
                for (Player player : plugin.getServer().getOnlinePlayers()) {
                    if (player.getName().toLowerCase(Locale.ROOT).startsWith(lower)
                            && PlayerNameVisibility.canSeeTarget(sender, player)) {
                        results.add(player.getName());
                    }
                }
            }
        }
        // With one argument, items are offered only to players, since only they can use the
        // self-filter form; with two, the first argument must be a permitted wildcard or a visible
        // player.
        boolean targetAllowed = args.length == 1
                ? sender instanceof Player
                : args[0].equals("*") || args[0].equals("**")
                ? sender.hasPermission(ALL_PERMISSION)
                : sender.hasPermission(spec.othersPermission()) && visiblePlayer(sender, args[0]) != null;
        if (targetAllowed
                && plugin.getModuleManager().getModule("items")
                instanceof ItemsModule items
                && items.isEnabled()) {
            results.addAll(items.complete(prefix));
        }
        return List.copyOf(results);
    }

    /**
     * Clears one online player's inventory and reports the count to the sender when the sender is
     * someone else, to the target every time, and to the audit log.
     */
    private void clear(CommandSender sender, Player target, Predicate<ItemStack> filter, int max, String item) {
        if (!UtilitySupport.guardInventoryNotBusy(plugin, sender, target)) {
            return;
        }
        // An open editable invsee session on the target also counts as busy, so this clear does
        // not overwrite changes made in that view.
        if (plugin.getModuleManager().getModule("moderation")
                instanceof ModerationModule moderation
                && moderation.isEnabled()
                && moderation.inspection().hasActiveMutableSession(
                target.getUniqueId(), InspectionLayout.InspectionType.INVSEE)) {
            send(
                    sender,
                    Messages.UTILITY_INVENTORY_BUSY,
                    "{player}",
                    target.getName());
            return;
        }
        ItemStack[] contents = target.getInventory().getContents();
        int removed = clearMatching(contents, filter, max);
        // Writes the array back only when something was removed.
        if (removed > 0) {
            target.getInventory().setContents(contents);
        }
        if (target != sender) {
            send(
                    sender,
                    Messages.UTILITY_CLEAR_OTHER,
                    "{count}",
                    Integer.toString(removed),
                    "{player}",
                    target.getName());
        }
        send(target, Messages.UTILITY_CLEAR_SELF, "{count}", Integer.toString(removed));
        UtilitySupport.audit(
                plugin,
                sender,
                "clearinventory",
                "target=" + target.getName()
                        + " item=" + Objects.toString(item, "*")
                        + " max=" + max
                        + " removed=" + removed);
    }

    /**
     * Walks slots in order, removing matching items until max is used up, and returns how many
     * were removed. Example: max 10 and 64 dirt in slot 0 leaves a cloned stack of 54 there and
     * returns 10. A max of zero or less removes nothing and returns 0.
     */
    private static int clearMatching(ItemStack[] contents, Predicate<ItemStack> filter, int max) {
        int remaining = max;
        for (int slot = 0; slot < contents.length && remaining > 0; slot++) {
            ItemStack stack = contents[slot];
            if (!UtilitySupport.isAir(stack) && filter.test(stack)) {
                int removed = Math.min(stack.getAmount(), remaining);
                remaining -= removed;
                if (removed == stack.getAmount()) {
                    contents[slot] = null;
                } else {
                    // A partly removed stack is replaced by a clone with the lower amount rather
                    // than edited in place.
                    ItemStack reduced = stack.clone();
                    reduced.setAmount(stack.getAmount() - removed);
                    contents[slot] = reduced;
                }
            }
        }
        return max - remaining;
    }

    private Player visiblePlayer(CommandSender sender, String name) {
        Player target = plugin.getServer().getPlayer(name);
        return target != null && PlayerNameVisibility.canSeeTarget(sender, target)
                ? target : null;
    }

    /**
     * Builds a predicate from comma-separated entries, any of which may match, or returns null if
     * one entry is not understood. Each entry is first resolved through the items module's aliases
     * and tried as a vanilla item material.
     */
    private Predicate<ItemStack> filter(String input) {
        try {
            AbstractModule module = plugin.getModuleManager().getModule("items");
            ItemsModule items = module instanceof ItemsModule enabled && enabled.isEnabled() ? enabled : null;
            List<Predicate<ItemStack>> predicates = new ArrayList<>();
            for (String entry : ItemSpecLexer.splitTopLevel(input, ',')) {
                String alias = items == null ? null : items.itemAlias(entry);
                String resolved = alias == null ? entry : alias;
                Material material = Material.matchMaterial(
                        InventoryClearFilter.normalizeMaterialToken(resolved));
                if (material != null && material.isItem() && !material.isAir()) {
                    predicates.add(stack -> stack.getType() == material);
                    continue;
                }
                // Without an enabled items module, only vanilla materials are accepted.
                if (items == null) {
                    return null;
                }
                GiveSpec parsed = items.parser().parse(resolved);
                // A filter must name exactly one item with no amount, equip or overflow part.
                if (parsed.items().size() != 1
                        || parsed.amount().isPresent()
                        || parsed.equip()
                        || parsed.overflow().isPresent()) {
                    return null;
                }
                ItemReference reference = parsed.items().get(0);
                if (reference.amount().isPresent()) {
                    return null;
                }
                // Entries with extra data are built into a template stack and matched with
                // isSimilar; a skull result is rejected.
                if (!reference.raw().isEmpty() || !parsed.tokens().isEmpty()) {
                    var prepared = items.library().build(parsed, false);
                    if (prepared.items().size() == 1
                            && prepared.items().get(0).skull() == null) {
                        ItemStack template = prepared.items().get(0).stack();
                        predicates.add(template::isSimilar);
                        continue;
                    }
                    return null;
                }
                // A bare key from the minecraft provider that did not match a material above is
                // invalid.
                if (reference.key().provider().equals("minecraft")) {
                    return null;
                }
                // Other bare keys match stacks the item service identifies with the same
                // appearance key.
                predicates.add(stack -> plugin.getItemService().identify(stack)
                        .map(found -> found.appearance().equals(reference.key()))
                        .orElse(false));
            }
            return stack -> predicates.stream().anyMatch(predicate -> predicate.test(stack));
        } catch (IllegalArgumentException | ItemBuildException invalid) {
            return null;
        }
    }

    private void send(CommandSender sender, Messages key, String... replacements) {
        UtilitySupport.send(plugin, sender, key, replacements);
    }

    /**
     * One open confirmation: the exact arguments, the resolved target and the expiry time in epoch
     * milliseconds.
     */
    private record Pending(List<String> arguments, Object target, long expires) {
    }
}
