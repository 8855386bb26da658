/*
 * Keeps a per-player set of block types, stored as one comma-joined string in the player's
 * persistent data container, and refills a survival player's hand after they place one of those
 * blocks. The command's first argument is "list" to show the set, "clear" to delete it, or
 * anything else, which is read as a material and toggled in or out of the set. The place listener
 * queues a refill 50 ticks later, and placements from the same hand slot and type share one
 * counter so that only the last queued task writes the slot. close() sets a flag that stops tasks
 * still pending and unregisters the listener.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandArgSpec;
import codes.castled.allium.command.spec.CommandMessageKeys;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.SuggestionSpec;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.message.Messages;
import codes.castled.allium.module.ItemsModule;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataType;

public final class UnlimitedCommand implements SpecCommandHandler, Listener
{
    /**
     * Serves both as the invalid-argument reply and as both usage strings in the spec.
     */
    private static final String USAGE = "/unlimited <list|item|clear> [player]";

    private static final String BASE  = "allium.unlimited";
    private static final String OTHERS = "allium.unlimited.others";

    /**
     * The "item" argument is required and has no suggestions; the "player" argument is gated by
     * the others node and suggests online players.
     */
    public static final CommandSpec SPEC = new CommandSpec("unlimited",
            "allium", "essentials", List.of("ul", "unl"), "Manage blocks that are replenished after placement",
            USAGE, USAGE, BASE, OTHERS,
            List.of(CommandArgSpec.required("item", null, SuggestionSpec.none()),
                    CommandArgSpec.optional("player", OTHERS, SuggestionSpec.onlinePlayers(OTHERS))),
            List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

    private final PluginStart plugin;
    /**
     * The set is stored under this key as a single string such as "dirt,stone", read back by
     * blocks().
     */
    private final NamespacedKey key;

    /**
     * Placements from one slot and type whose refill is still pending, as {outstanding, total}.
     * Only the last task of a batch refills, restoring every item the batch consumed.
     */
    private final Map<String, int[]> pendingRefills = new HashMap<>();

    /**
     * Set by close(); refill tasks already queued check it and skip their write once it is true.
     */
    private boolean closed;

    public UnlimitedCommand(PluginStart plugin)
    {
        this.plugin = plugin;
        this.key = new NamespacedKey(plugin, "unlimited_blocks");
    }

    @Override
    public CommandSpec spec()
    {
        return SPEC;
    }

    @Override
    public void execute(BukkitCommandContext context)
    {
        String[] a = context.args();
        // Accepts the subcommand or item alone, or followed by one target player.
        if (a.length == 0 || a.length > 2)
        {
            context.sendInvalidArgs(USAGE);
            return;
        }

        // Argument index 1 is the optional target; a null result stops the command here with no
        // further message from this method.
        Player target = context.resolveSelfOrTarget(1);
        if (target == null) return;

        // blocks() returns a fresh set, so changes to it only persist through the container write
        // further down.
        Set<String> blocks = blocks(target);
        CommandSender sender = context.sender();
        switch (a[0].toLowerCase(Locale.ROOT))
        {
            case "list" -> UtilitySupport.send(plugin, sender, Messages.UNLIMITED_LIST,
                    "{player}", target.getName(), "{items}", blocks.isEmpty() ? "-" : String.join(", ", blocks));
            case "clear" ->
            {
                target.getPersistentDataContainer().remove(key);
                UtilitySupport.send(plugin, sender, Messages.UNLIMITED_CLEARED, "{player}", target.getName());
                UtilitySupport.audit(plugin, sender, "unlimited",
                        "target=" + target.getName() + " cleared");
            }
            default ->
            {
                AbstractModule module = plugin.getModuleManager().getModule("items");
                // Uses the items module's lookup when that module is present and enabled;
                // otherwise falls back to Bukkit's own material name matching.
                Material material = (module instanceof ItemsModule items && items.isEnabled())
                        ? items.material(a[0]) : Material.matchMaterial(a[0]);
                if (!eligible(material))
                {
                    UtilitySupport.send(plugin, sender, Messages.UNLIMITED_INVALID);
                    return;
                }

                // Only the key path is stored, so a material keyed minecraft:stone is kept as
                // "stone".
                String item = material.getKey().getKey();
                // remove() returns true when the item was already listed, so enabled is false for
                // a toggle-off; turning an item off needs no per-item permission, only turning it
                // on does.
                boolean enabled = !blocks.remove(item);
                if (enabled)
                {
                    if (!canToggle(sender, item))
                    {
                        UtilitySupport.send(plugin, sender, Messages.NO_PERMISSION,
                                "{cmd}", "unlimited " + item);
                        return;
                    }
                    blocks.add(item);
                }
                // Written even when the set ends up empty; the empty string is read back by
                // blocks() as an empty set.
                target.getPersistentDataContainer().set(key, PersistentDataType.STRING,
                        String.join(",", blocks));
                UtilitySupport.send(plugin, sender,
                        enabled ? Messages.UNLIMITED_ON : Messages.UNLIMITED_OFF,
                        "{player}", target.getName(), "{item}", item);
                UtilitySupport.audit(plugin, sender, "unlimited",
                        "target=" + target.getName() + " item=" + item + " enabled=" + enabled);
            }
        }
    }

    public List<String> complete(CommandSender sender, String[] args)
    {
        // Only the first argument is completed here; any other position gets an empty list.
        if (args.length != 1) return List.of();
        String prefix = args[0].toLowerCase(Locale.ROOT);
        // The sorted set removes duplicates, and the final prefix filter also drops "list" and
        // "clear" when they do not match; with prefix "cl", only "clay" and "clear" and any other
        // eligible item starting with "cl" remain, capped at 64 entries.
        TreeSet<String> values = new TreeSet<>(List.of("list", "clear"));
        for (Material material : Material.values())
        {
            if (!eligible(material)) continue;
            String item = material.getKey().getKey();
            if (item.startsWith(prefix) && canToggle(sender, item))
                values.add(item);
        }
        return values.stream().filter(value -> value.startsWith(prefix)).limit(64).toList();
    }

    /**
     * MONITOR priority with ignoreCancelled runs after other handlers have decided and skips
     * placements they cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void placed(BlockPlaceEvent event)
    {
        Player player = event.getPlayer();
        ItemStack inHand = event.getItemInHand();
        Material material = inHand.getType();
        // A stack with any item meta is never refilled, so only plain stacks of a listed type are
        // restored.
        if (plugin.getCommandManager().getFamilyPolicy().isDisabled(SPEC.canonicalName())
                || player.getGameMode() != GameMode.SURVIVAL || !event.canBuild()
                || !player.hasPermission(BASE) || !eligible(material) || inHand.hasItemMeta())
            return;

        String item = material.getKey().getKey();
        if (!blocks(player).contains(item)) return;

        EquipmentSlot slot = event.getHand();
        int heldSlot = player.getInventory().getHeldItemSlot();
        // The count the slot should hold once this placement is deducted: a stack of 10 leaves 9,
        // and a single item leaves 0, meaning the slot should be empty.
        int expectedAmount = inHand.getAmount() - 1;
        // Off-hand placements use -1 instead of the hotbar index, so changing the selected hotbar
        // slot does not split an off-hand batch.
        String batchKey = player.getUniqueId() + ":" + slot + ":"
                + (slot == EquipmentSlot.OFF_HAND ? -1 : heldSlot) + ":" + item;
        int[] batch = pendingRefills.computeIfAbsent(batchKey, k -> new int[2]);
        // Index 0 counts tasks still pending and index 1 counts every placement in the batch.
        batch[0]++;
        batch[1]++;
        plugin.getScheduler().runOnServerLater(() ->
        {
            // Each task decrements the pending count and only the one that reaches zero continues;
            // three quick placements from a stack of 10 leave that task with expectedAmount 7 and
            // batch[1] 3, so it writes 7 + 3 = 10.
            if (--batch[0] > 0) return;
            // The two-argument remove only drops the entry if it still maps to this array, so a
            // newer batch under the same key is kept.
            pendingRefills.remove(batchKey, batch);
            // Every condition is checked again because 50 ticks have passed; comparing with the
            // server's current Player object rejects a stale reference left from before a rejoin.
            if (closed || plugin.getCommandManager().getFamilyPolicy().isDisabled(SPEC.canonicalName())
                    || event.isCancelled() || !event.canBuild() || !player.isOnline()
                    || player.getGameMode() != GameMode.SURVIVAL || !player.hasPermission(BASE)
                    || !blocks(player).contains(item)
                    || UtilitySupport.isInventoryBusy(plugin, player)
                    || plugin.getServer().getPlayer(player.getUniqueId()) != player)
                return;
            PlayerInventory inventory = player.getInventory();
            ItemStack observed = slot == EquipmentSlot.OFF_HAND
                    ? inventory.getItemInOffHand()
                    : inventory.getItem(heldSlot);
            // The slot must still hold exactly what the placement left; if the player moved, used
            // or swapped the stack, no refill happens, so their change is not overwritten.
            boolean consumed = expectedAmount == 0
                    ? UtilitySupport.isAir(observed)
                    : observed != null && observed.getType() == material
                        && !observed.hasItemMeta()
                        && observed.getAmount() == expectedAmount;
            if (!consumed) return;
            // Clamped to the material's maximum stack size, so a batch can never produce an
            // oversized stack.
            ItemStack replacement = new ItemStack(material,
                    Math.min(expectedAmount + batch[1], material.getMaxStackSize()));
            if (slot == EquipmentSlot.OFF_HAND) inventory.setItemInOffHand(replacement);
            else inventory.setItem(heldSlot, replacement);
        }, 50L);
    }

    public void close()
    {
        // The flag is set before unregistering so tasks that are already queued see it.
        closed = true;
        HandlerList.unregisterAll(this);
    }

    private Set<String> blocks(Player player)
    {
        String current = player.getPersistentDataContainer().get(key, PersistentDataType.STRING);
        // A missing or empty string yields an empty set; the sorted set makes the "list" output
        // alphabetical.
        return current == null || current.isEmpty()
                ? new TreeSet<>() : new TreeSet<>(Arrays.asList(current.split(",")));
    }

    private static boolean eligible(Material material)
    {
        // Accepts only non-legacy, non-air materials that are both a placeable block and an item,
        // and that have no crafting remainder.
        return material != null
                && !material.isLegacy()
                && material.isBlock()
                && material.isItem()
                && !material.isAir()
                && material.getCraftingRemainingItem() == null;
    }

    private static boolean canToggle(CommandSender sender, String item)
    {
        String specific = BASE + ".item." + item;
        // An explicitly set per-item node wins even when it is false, so
        // allium.unlimited.item.stone set to false denies stone despite allium.unlimited.item.*.
        return sender.isPermissionSet(specific)
                ? sender.hasPermission(specific)
                : sender.hasPermission(BASE + ".item.*");
    }
}
