package codes.castled.allium.tool.powertool;

import codes.castled.allium.importer.VoucherImport;
import codes.castled.allium.item.ItemService;
import codes.castled.allium.item.ResolutionResult;
import codes.castled.allium.message.Messages;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Bridges pre-recode vouchers into powertools <b>at the moment of use</b>.
 *
 * <p>A legacy voucher carries only {@code voucher_id}. The tool name is derived
 * from that id with {@link VoucherImport#toolName} and looked up in the
 * registry. The held item is swapped in place <b>only while privileged adoption
 * is allowed</b>, and every swap is logged; otherwise the holder gets a notice
 * instead. If no matching tool exists, a warning is logged once per voucher id
 * and the voucher is left untouched.
 */
public final class LegacyVoucherListener implements Listener {

    /** Minimum gap between notices to the same player. */
    private static final long NOTICE_MILLIS = 10_000;

    private final PowerToolBehavior powerTools;
    private final ItemService items;
    private final NamespacedKey voucherKey;
    private final PermissionGrantAction.Notifier notifier;
    private final Consumer<String> info;
    private final Consumer<String> warning;
    private final Map<UUID, Long> noticed = new ConcurrentHashMap<>();
    /** Warn-once keys, so a held voucher cannot spam the log. */
    private final Set<String> warned = ConcurrentHashMap.newKeySet();

    /**
     * @param powerTools      the live powertool behavior (registry + item creation)
     * @param items           adoption state — conversion happens only while
     *                        privileged adoption is allowed
     * @param notifier        player-facing messaging
     * @param info            operator log sink (swaps are never silent)
     * @param warning         operator warning sink (missing tools, failed conversions)
     */
    public LegacyVoucherListener(Plugin plugin,
                                 PowerToolBehavior powerTools,
                                 ItemService items,
                                 PermissionGrantAction.Notifier notifier,
                                 Consumer<String> info,
                                 Consumer<String> warning) {
        this.powerTools = powerTools;
        this.items = items;
        this.voucherKey = new NamespacedKey(plugin, "voucher_id");
        this.notifier = notifier;
        this.info = info;
        this.warning = warning;
    }

    /** LOW priority, so the swap happens before normal-priority handlers see the item. */
    @EventHandler(priority = EventPriority.LOW)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        EquipmentSlot slot = event.getHand();
        if (slot != EquipmentSlot.HAND && slot != EquipmentSlot.OFF_HAND) {
            return;
        }
        Player player = event.getPlayer();
        ItemStack held = slot == EquipmentSlot.HAND
                ? player.getInventory().getItemInMainHand()
                : player.getInventory().getItemInOffHand();
        String legacyId = legacyId(held);
        if (legacyId == null) {
            return;
        }
        // A null tool name means the id cannot map to any tool at all, which is a different
        // warning from a name that simply is not registered yet.
        String toolName = VoucherImport.toolName(legacyId);
        if (toolName == null || powerTools.registryTool(toolName).isEmpty()) {
            // No tool wearing that name: the voucher has no upgrade yet.
            if (warned.add("missing:" + legacyId)) {
                warning.accept("A pre-recode voucher '" + legacyId + "' held by " + player.getName()
                        + " has no powertool " + (toolName == null
                        ? "(its id cannot be a tool name)" : "'" + toolName + "'")
                        + "; run /allium import vouchers to make one.");
            }
            return;
        }

        // Cancel the use so the unconverted voucher does nothing itself.
        event.setCancelled(true);
        // The cancel above stays in force on this branch too, so while adoption is closed the
        // voucher is inert rather than falling back to its old behavior.
        if (!items.isPrivilegedAdoptionAllowed()) {
            long now = System.currentTimeMillis();
            Long last = noticed.get(player.getUniqueId());
            // With a 10 000 ms gap, clicks at 0 s, 4 s and 10.5 s produce notices at 0 s and 10.5
            // s only; the equal case (exactly 10 s) is still suppressed.
            if (last == null || now - last > NOTICE_MILLIS) {
                noticed.put(player.getUniqueId(), now);
                notifier.send(player, Messages.POWERTOOL_LEGACY_VOUCHER);
            }
            // Logged once per player for the lifetime of the listener, not once per voucher, so a
            // second voucher id held later by the same player is not reported here.
            if (warned.add("window:" + player.getUniqueId())) {
                warning.accept(player.getName() + " holds a pre-recode voucher '" + legacyId
                        + "'; it converts to " + toolName + " while /allium adopt-window is open.");
            }
            return;
        }

        // The created stack may already carry an amount, but the line below overwrites it so the
        // swap never changes how many items the player holds.
        ResolutionResult created = powerTools.createToolItem(toolName, held.getAmount());
        ItemStack converted = created.itemStack().orElse(null);
        if (converted == null) {
            warning.accept("Could not convert " + player.getName() + "'s pre-recode voucher '" + legacyId
                    + "' to " + toolName + ": "
                    + created.diagnosticMessage());
            return;
        }
        // Swap the item in place, keeping the held amount.
        converted.setAmount(held.getAmount());
        if (slot == EquipmentSlot.HAND) {
            player.getInventory().setItemInMainHand(converted);
        } else {
            player.getInventory().setItemInOffHand(converted);
        }
        info.accept("ADOPTED LEGACY VOUCHER: '" + legacyId + "' x" + held.getAmount()
                + " held by " + player.getName() + " is now " + toolName
                + " (active adoption window).");
    }

    /** The legacy voucher id, or {@code null} when this is not a legacy voucher. */
    private String legacyId(ItemStack stack) {
        // Air and meta-less stacks are rejected before getItemMeta so plain items never allocate
        // meta just to be inspected.
        if (stack == null || stack.getType().isAir() || !stack.hasItemMeta()) {
            return null;
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return null;
        }
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // Items that already carry an engine behavior id are not treated as legacy vouchers.
        if (pdc.has(ItemService.KEY_BEHAVIOR_ID, PersistentDataType.STRING)) {
            return null;
        }
        String id = pdc.get(voucherKey, PersistentDataType.STRING);
        // Blank ids are treated as absent, so a voucher with an empty id is ignored instead of
        // producing a missing-tool warning.
        return id == null || id.isBlank() ? null : id;
    }
}
