/*
 * Handles several player-only utility commands with one record, choosing the behaviour from the
 * spec's canonical name: repair fixes damaged items, workbench opens a crafting grid, several
 * workstation names open menus through reflection, and disposal opens a 27-slot inventory.
 * Disposal inventories carry a DisposalHolder, and DisposalListener clears any such inventory when
 * it closes, so whatever was put in is discarded. Menus are refused while another module reports
 * the player's inventory as busy.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.message.Messages;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.Damageable;

public record UtilityCommand(PluginStart plugin, CommandSpec spec) implements SpecCommandHandler
{
    /**
     * Marker holder that identifies disposal inventories; its inventory is set after creation
     * because createInventory needs the holder first.
     */
    public static final class DisposalHolder implements InventoryHolder
    {
        private Inventory inventory;

        void setInventory(Inventory inventory) { this.inventory = inventory; }
        @Override
        public Inventory getInventory() { return inventory; }
    }

    public static final class DisposalListener implements Listener
    {
        /**
         * Clears a disposal inventory's contents on close, which deletes the items rather than
         * returning them.
         */
        @EventHandler(priority = EventPriority.MONITOR)
        public void onClose(InventoryCloseEvent event)
        {
            if (event.getInventory().getHolder() instanceof DisposalHolder)
                event.getInventory().clear();
        }
    }

    @Override
    public void execute(BukkitCommandContext context)
    {
        if (!(context.sender() instanceof Player player))
        {
            UtilitySupport.send(plugin, context.sender(), Messages.PLAYER_ONLY);
            return;
        }
        // Repair takes its own path with one optional scope argument: none means "hand", and
        // anything other than "hand" or "all" gets the usage reply.
        if ("repair".equals(spec.canonicalName()))
        {
            if (context.args().length > 1) { context.sendInvalidArgs(spec.selfUsage()); return; }
            String scope = context.args().length == 0 ? "hand" : context.args()[0].toLowerCase(Locale.ROOT);
            if (!scope.equals("hand") && !scope.equals("all"))
            {
                context.sendInvalidArgs(spec.selfUsage());
                return;
            }
            repair(plugin, player, scope);
            return;
        }
        // Every other utility accepts no arguments.
        if (context.args().length != 0)
        {
            context.sendInvalidArgs(spec.selfUsage());
            return;
        }
        if (UtilitySupport.isInventoryBusy(plugin, player))
        {
            UtilitySupport.send(plugin, player, Messages.UTILITY_INVENTORY_BUSY, "{player}", player.getName());
            return;
        }
        switch (spec.canonicalName())
        {
            case "workbench" -> player.openWorkbench(null, true);
            case "anvil", "grindstone", "cartographytable", "stonecutter", "loom", "smithing" ->
            {
                openWorkstation(player);
            }
            case "disposal" ->
            {
                var holder = new DisposalHolder();
                var inventory = plugin.getServer().createInventory(holder, 27, "Disposal");
                holder.setInventory(inventory);
                player.openInventory(inventory);
            }
            // Canonical names not covered above have no behaviour and throw.
            default -> throw new IllegalArgumentException("unknown utility");
        }
    }

    private void openWorkstation(Player player)
    {
        String id = spec.canonicalName();
        // Builds the MenuType field name from the command name: "smithing" becomes "SMITHING",
        // while "cartographytable" needs its underscore added as CARTOGRAPHY_TABLE.
        String constant = id.equals("cartographytable") ? "CARTOGRAPHY_TABLE" : id.toUpperCase(Locale.ROOT);
        try
        {
            Class<?> menuClass = Class.forName("org.bukkit.inventory.MenuType");
            Class<?> typedClass = Class.forName("org.bukkit.inventory.MenuType$Typed");
            Object menu = menuClass.getField(constant).get(null);
            Object inventory = typedClass.getMethod("create", HumanEntity.class).invoke(menu, player);
            HumanEntity.class.getMethod("openInventory", InventoryView.class).invoke(player, inventory);
        }
        catch (ReflectiveOperationException | LinkageError | UnsupportedOperationException unavailable)
        {
            UtilitySupport.send(plugin, player, Messages.WORKSTATION_UNAVAILABLE, "{workstation}", id);
        }
    }

    private static boolean repair(PluginStart plugin, Player player, String scope)
    {
        boolean all = "all".equals(scope);
        if (all && !player.hasPermission("allium.repair.all"))
        {
            UtilitySupport.send(plugin, player, Messages.NO_PERMISSION, "{cmd}", "repair all");
            return false;
        }
        if (UtilitySupport.isInventoryBusy(plugin, player))
        {
            UtilitySupport.send(plugin, player, Messages.UTILITY_INVENTORY_BUSY, "{player}", player.getName());
            return false;
        }
        PlayerInventory inventory = player.getInventory();
        // For "all", array indices match inventory slot numbers; for "hand", the single held item
        // sits at index 0.
        ItemStack[] targets = all ? inventory.getContents() : new ItemStack[] { inventory.getItemInMainHand() };
        LinkedHashMap<Integer, ItemStack> repaired = new LinkedHashMap<>();
        ArrayList<String> names = new ArrayList<>();
        for (int index = 0; index < targets.length; index++)
        {
            ItemStack item = targets[index];
            // Skips empty slots, items whose meta is not Damageable, and items without damage.
            if (UtilitySupport.isAir(item) || !(item.getItemMeta() instanceof Damageable meta) || !meta.hasDamage()) continue;
            ItemStack clone = item.clone();
            // The zero-damage meta is applied to a clone, so the inventory itself only changes in
            // the write-back after the loop.
            meta.setDamage(0);
            // If the clone rejects the meta, that item is left unrepaired and unnamed in the
            // reply.
            if (!clone.setItemMeta(meta)) continue;
            repaired.put(index, clone);
            names.add(UtilitySupport.itemName(item));
        }
        // Nothing repaired: the reply depends on scope, and the method reports false.
        if (repaired.isEmpty())
        {
            UtilitySupport.send(plugin, player,
                    all ? Messages.UTILITY_REPAIR_NONE : Messages.REPAIR_HOLD_DAMAGED);
            return false;
        }
        // Repaired copies are written back by their slot index; the hand scope reads its copy from
        // key 0.
        if (all) repaired.forEach(inventory::setItem);
        else inventory.setItemInMainHand(repaired.get(0));
        UtilitySupport.send(plugin, player,
                all ? Messages.UTILITY_REPAIR_ALL : Messages.REPAIR_HELD,
                "{count}", Integer.toString(repaired.size()), "{items}", String.join(", ", names));
        // Only "repair all" is written to the audit log.
        if (all) UtilitySupport.audit(plugin, player, "repair_all", "repaired=" + repaired.size());
        return true;
    }

}
