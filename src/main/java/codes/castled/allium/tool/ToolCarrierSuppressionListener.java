package codes.castled.allium.tool;

import codes.castled.allium.item.ItemService;

import java.util.Locale;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.BlastFurnace;
import org.bukkit.block.BrewingStand;
import org.bukkit.block.Furnace;
import org.bukkit.block.Smoker;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.event.inventory.BrewEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.FurnaceBurnEvent;
import org.bukkit.event.inventory.FurnaceSmeltEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.inventory.PrepareSmithingEvent;
import org.bukkit.event.inventory.SmithItemEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps tool items out of vanilla crafting, cooking, brewing, anvil, smithing, grindstone and
 * trading, except where an addon recipe explicitly accepts them.
 */
public final class ToolCarrierSuppressionListener implements Listener {

  /**
   * This reads only the "allium" namespace key that older items carry, next to the current
   * behavior id key.
   */
  private static final NamespacedKey LEGACY_ITEM_ID =
      new NamespacedKey("allium", "custom_item_id");

  private final Plugin plugin;
  private final ItemService items;

  public ToolCarrierSuppressionListener(Plugin plugin, ItemService items) {
    this.plugin = Objects.requireNonNull(plugin, "plugin");
    this.items = Objects.requireNonNull(items, "items");
  }

  public void enable() {
    plugin.getServer().getPluginManager().registerEvents(this, plugin);
    // The crafter hook is registered separately because its event class may not exist on this
    // server.
    registerCrafterHookIfAvailable();
  }

  public void disable() {
    HandlerList.unregisterAll(this);
  }

  public boolean isSuppressedTool(@Nullable ItemStack stack) {
    // Items without meta are never treated as tools, which skips reading meta for plain stacks.
    if (stack == null || stack.getType() == Material.AIR || stack.getType().isAir()
        || !stack.hasItemMeta()) {
      return false;
    }
    ItemMeta meta = stack.getItemMeta();
    if (meta == null) {
      return false;
    }
    PersistentDataContainer pdc = meta.getPersistentDataContainer();
    // any item carrying a behavior id counts as a tool.
    if (pdc.has(ItemService.KEY_BEHAVIOR_ID, PersistentDataType.STRING)) {
      return true;
    }
    // older items may only carry the legacy item id
    String legacy = pdc.get(LEGACY_ITEM_ID, PersistentDataType.STRING);
    return legacy != null && isLegacyToolId(legacy);
  }

  static boolean isLegacyToolId(String id) {
    String lower = id.toLowerCase(Locale.ROOT);
    // "tree_axe" must match exactly, while the other two match by prefix, so "mob_disarmer_2" also
    // counts.
    return lower.equals("tree_axe")
        || lower.startsWith("phantom_obliterator")
        || lower.startsWith("mob_disarmer");
  }

  /**
   * This runs without ignoreCancelled, so the result is cleared even after another plugin has
   * cancelled the event.
   */
  @EventHandler(priority = EventPriority.HIGHEST)
  public void onPrepareItemCraft(PrepareItemCraftEvent event) {
    for (ItemStack matrixItem : event.getInventory().getMatrix()) {
      // The first tool that no addon recipe accepts clears the whole result, and the remaining
      // slots are not checked.
      if (isSuppressedTool(matrixItem) && !items.isAddonCraftIngredient(matrixItem, event.getRecipe())) {
        event.getInventory().setResult(null);
        return;
      }
    }
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onCraftItem(CraftItemEvent event) {
    // Backup for the prepare event for paths that bypass it.
    for (ItemStack matrixItem : event.getInventory().getMatrix()) {
      if (isSuppressedTool(matrixItem) && !items.isAddonCraftIngredient(matrixItem, event.getRecipe())) {
        event.setCancelled(true);
        return;
      }
    }
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onFurnaceSmelt(FurnaceSmeltEvent event) {
    if (!isSuppressedTool(event.getSource())) {
      return;
    }
    ItemStack result = event.getResult();
    // An empty or missing result is cancelled without asking for addon recipe proof.
    if (result == null || result.getType().isAir()) {
      event.setCancelled(true);
      return;
    }
    // Only an addon cooking recipe for this station, source and result lets a tool be cooked.
    InventoryType station = switch (event.getBlock().getType()) {
      case BLAST_FURNACE -> InventoryType.BLAST_FURNACE;
      case SMOKER -> InventoryType.SMOKER;
      default -> InventoryType.FURNACE;
    };
    if (!items.isAddonCookingIngredient(event.getSource(), station, result)) {
      event.setCancelled(true);
    }
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onFurnaceBurn(FurnaceBurnEvent event) {
    // Tools are never allowed as fuel, whatever addon recipes exist.
    if (isSuppressedTool(event.getFuel())) {
      event.setCancelled(true);
    }
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onBrew(BrewEvent event) {
    if (isSuppressedTool(event.getContents().getIngredient())) {
      event.setCancelled(true);
    }
  }

  @EventHandler(priority = EventPriority.HIGHEST)
  public void onPrepareAnvil(PrepareAnvilEvent event) {
    AnvilInventory inv = event.getInventory();

    // A tool in the second anvil slot is never used up as material
    boolean rename = isSuppressedTool(inv.getItem(1));

    if (rename) {
      event.setResult(null);
    }
  }

  @EventHandler(priority = EventPriority.HIGHEST)
  public void onPrepareSmithing(PrepareSmithingEvent event) {
    for (ItemStack item : event.getInventory().getContents()) {
      if (isSuppressedTool(item)) {
        event.setResult(null);
        return;
      }
    }
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onSmithItem(SmithItemEvent event) {
    // Backup for the prepare event for paths that bypass it.
    for (ItemStack item : event.getInventory().getContents()) {
      if (isSuppressedTool(item)) {
        event.setCancelled(true);
        return;
      }
    }
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onInventoryClick(InventoryClickEvent event) {
    // Blocks placing tools into processing menus and taking results made from them.
    Inventory top = event.getView().getTopInventory();
    if (top == null) return;

    InventoryType type = top.getType();
    int rawSlot = event.getRawSlot();
    // Raw slots below the top inventory size belong to the top menu; -999 and other negative
    // values mean outside clicks.
    boolean clickInTop = rawSlot >= 0 && rawSlot < top.getSize();

    if (type == InventoryType.GRINDSTONE) {
      if (clickInTop) {
        // Reject placement before grinding
        if (isSuppressedTool(event.getCursor())) {
          event.setCancelled(true);
          return;
        }
        // Guard server-derived slot 2
        if (rawSlot == 2 && (isSuppressedTool(top.getItem(0)) || isSuppressedTool(top.getItem(1)))) {
          event.setCancelled(true);
          return;
        }
      } else {
        // Bottom shift-click can route into these slots
        if (event.isShiftClick() && isSuppressedTool(event.getCurrentItem())) {
          event.setCancelled(true);
          return;
        }
      }
    }

    if (type == InventoryType.MERCHANT) {
      if (clickInTop) {
        // Only the two payment slots refuse a tool on the cursor.
        if ((rawSlot == 0 || rawSlot == 1) && isSuppressedTool(event.getCursor())) {
          event.setCancelled(true);
          return;
        }
        if (rawSlot == 2 && (isSuppressedTool(top.getItem(0)) || isSuppressedTool(top.getItem(1)))) {
          event.setCancelled(true);
          return;
        }
      } else if (event.isShiftClick() && isSuppressedTool(event.getCurrentItem())) {
        event.setCancelled(true);
        return;
      }
    }

    if (type == InventoryType.BREWING) {
      if (clickInTop) {
        if (isSuppressedTool(event.getCursor())) {
          event.setCancelled(true);
          return;
        }
      } else if (event.isShiftClick() && isSuppressedTool(event.getCurrentItem())) {
        event.setCancelled(true);
        return;
      }
    }

    if (type == InventoryType.FURNACE || type == InventoryType.BLAST_FURNACE
        || type == InventoryType.SMOKER) {
      // A tool may only enter the input slot, and only when an addon cooking recipe
      // accepts it; the fuel slot is always refused.
      if (clickInTop) {
        if ((rawSlot == 0 || rawSlot == 1) && isSuppressedTool(event.getCursor())) {
          // The fuel slot (1) always refuses, and the input slot (0) accepts only when an addon
          // recipe exists with no fixed result.
          boolean addonSource = rawSlot == 0 && items.isAddonCookingIngredient(event.getCursor(), type, null);
          if (!addonSource) {
            event.setCancelled(true);
            return;
          }
        }
      } else if (event.isShiftClick() && isSuppressedTool(event.getCurrentItem())) {
        // Shift-clicking from the bottom inventory allows any addon cooking ingredient, because
        // the server picks the target slot.
        if (!items.isAddonCookingIngredient(event.getCurrentItem(), type, null)) {
          event.setCancelled(true);
          return;
        }
      }
    }

    // The crafter type is matched by name so servers without it still load.
    if ("CRAFTER".equals(type.name())) {
      if (clickInTop && isSuppressedTool(event.getCursor())) {
        event.setCancelled(true);
        return;
      }
      if (!clickInTop && event.isShiftClick() && isSuppressedTool(event.getCurrentItem())) {
        event.setCancelled(true);
        return;
      }
    }
    // Craft-grid placement and shift-routing are allowed: the PrepareItemCraft guard above
    // keeps the result empty.
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onInventoryDrag(InventoryDragEvent event) {
    if (!isSuppressedTool(event.getOldCursor())) {
      return;
    }
    Inventory top = event.getView().getTopInventory();
    if (top == null) return;

    InventoryType type = top.getType();
    // Drags bypass the click checks, so a drag touching the top of these menus is refused.
    if (type == InventoryType.BREWING || type == InventoryType.FURNACE
        || type == InventoryType.BLAST_FURNACE || type == InventoryType.SMOKER
        || type == InventoryType.GRINDSTONE || type == InventoryType.MERCHANT
        || type == InventoryType.SMITHING || "CRAFTER".equals(type.name())) {
      for (int rawSlot : event.getRawSlots()) {
        // Slots at or above the top inventory size are in the player inventory and are allowed.
        if (rawSlot < top.getSize()) {
          // cooking input added by drag keeps the same recipe proof as click.
          if (rawSlot == 0 && items.isAddonCookingIngredient(event.getOldCursor(), type, null)) {
            continue;
          }
          event.setCancelled(true);
          return;
        }
      }
    }
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onInventoryMoveItem(InventoryMoveItemEvent event) {
    // Hopper and dropper moves bypass the click and drag checks.
    if (!isSuppressedTool(event.getItem())) {
      return;
    }
    if (isRestrictedDestination(event.getDestination())
        && !items.isAddonCookingIngredient(event.getItem(), event.getDestination().getType(), null)) {
      event.setCancelled(true);
    }
  }

  /**
   * Whether {@code dest} is a processing menu or block inventory that must not receive tools
   * through automated item moves.
   */
  public boolean isRestrictedDestination(@Nullable Inventory dest) {
    if (dest == null) {
      return false;
    }
    InventoryType type = dest.getType();
    if (type == InventoryType.BREWING || type == InventoryType.FURNACE
        || type == InventoryType.BLAST_FURNACE || type == InventoryType.SMOKER
        || type == InventoryType.ANVIL || type == InventoryType.SMITHING
        || type == InventoryType.GRINDSTONE || type == InventoryType.MERCHANT
        || type == InventoryType.WORKBENCH || type == InventoryType.CRAFTING) {
      return true;
    }
    if ("CRAFTER".equals(type.name())) {
      return true;
    }
    // Holder checks catch block inventories whose type is not one of the listed menu types.
    InventoryHolder holder = dest.getHolder();
    if (holder instanceof BrewingStand
        || holder instanceof Furnace
        || holder instanceof BlastFurnace
        || holder instanceof Smoker) {
      return true;
    }
    // Crafter holders are matched by class name so servers without the crafter still load.
    if (holder != null && holder.getClass().getSimpleName().contains("Crafter")) {
      return true;
    }
    return false;
  }

  /**
   * Optional crafter guard, bound by class name so servers without the crafter event are
   * unaffected.
   */
  private void registerCrafterHookIfAvailable() {
    try {
      Class<?> crafterClass = Class.forName("org.bukkit.event.block.CrafterCraftEvent");
      // A class that exists but is not an Event is ignored instead of being registered.
      if (!Event.class.isAssignableFrom(crafterClass)) {
        return;
      }
      @SuppressWarnings("unchecked")
      Class<? extends Event> eventClass = (Class<? extends Event>) crafterClass;
      plugin.getServer().getPluginManager().registerEvent(
          eventClass,
          this,
          EventPriority.HIGHEST,
          (listener, event) -> handleCrafterCraft(event),
          plugin);
    } catch (ClassNotFoundException | LinkageError ignored) {
      // no crafter event on this server: nothing to guard.
    }
  }

  private void handleCrafterCraft(Event event) {
    // Only events that are both cancellable and block-bound can be checked here; any other event
    // passes through.
    if (!(event instanceof Cancellable cancellable) || !(event instanceof BlockEvent blockEvent)) {
      return;
    }
    // getState takes a snapshot of the block, and its inventory is read to find tool ingredients.
    if (!(blockEvent.getBlock().getState() instanceof InventoryHolder holder)) {
      return;
    }
    for (ItemStack item : holder.getInventory().getContents()) {
      if (isSuppressedTool(item)) {
        cancellable.setCancelled(true);
        return;
      }
    }
  }
}
