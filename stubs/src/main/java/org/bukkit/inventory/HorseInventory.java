// Stand-in for the Paper API (org.bukkit.inventory.HorseInventory): a horse's saddle and armour slots (shell written by STUB-ENTITY; implemented by standin.StandinEntities.HorseSlots).
package org.bukkit.inventory;

public interface HorseInventory extends Inventory {
    void setSaddle(ItemStack stack);

    void setArmor(ItemStack stack);
}
