// Stand-in server part (not Paper API): a workstation menu type: creates a view of a fresh inventory of its kind over the player's own inventory.
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.MenuType;

public final class StandinMenuType implements MenuType.Typed<InventoryView> {
    private final InventoryType type;
    private final String title;

    public StandinMenuType(InventoryType type, String title) {
        this.type = type;
        this.title = title;
    }

    @Override
    public InventoryView create(HumanEntity player) {
        StandinInventory top = StandinInventory.of(null, type, title);
        return new StandinInventoryView(top, player.getInventory(), player, title);
    }
}
