// Stand-in server part (not Paper API): an open menu: the top inventory, the viewer's own inventory below, the viewer and the title.
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class StandinInventoryView implements InventoryView {
    private final Inventory top;
    private final Inventory bottom;
    private final HumanEntity player;
    private String title;

    /** The title is the top inventory's own (a standin inventory's creation title, else its type's name). */
    public StandinInventoryView(Inventory top, Inventory bottom, HumanEntity player) {
        this(top, bottom, player, top instanceof StandinInventory s ? s.getTitle() : top.getType().name());
    }

    public StandinInventoryView(Inventory top, Inventory bottom, HumanEntity player, String title) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
        this.title = title;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public Inventory getBottomInventory() {
        return bottom;
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public InventoryType getType() {
        return top.getType();
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    /** Raw slots: the top inventory's first, then the bottom's. */
    @Override
    public ItemStack getItem(int rawSlot) {
        Inventory inventory = rawSlot < top.getSize() ? top : bottom;
        return inventory.getItem(rawSlot < top.getSize() ? rawSlot : rawSlot - top.getSize());
    }

    @Override
    public void setItem(int rawSlot, ItemStack item) {
        Inventory inventory = rawSlot < top.getSize() ? top : bottom;
        inventory.setItem(rawSlot < top.getSize() ? rawSlot : rawSlot - top.getSize(), item);
    }

    @Override
    public String toString() {
        return "InventoryView{" + getType() + ", \"" + title + "\"}";
    }
}
