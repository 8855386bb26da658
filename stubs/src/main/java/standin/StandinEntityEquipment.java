// Stand-in server part (not Paper API): a living entity's equipment with drop chances; over a player's inventory, or its own slots for a mob.
package standin;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandinEntityEquipment implements EntityEquipment {
    private final PlayerInventory inventory;
    private final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);

    /** A mob's own equipment; a mob drops its gear with chance 0.085 by default. */
    public StandinEntityEquipment() {
        this(null);
    }

    /** A player's equipment: the slots of the player's inventory, always dropped. */
    public StandinEntityEquipment(PlayerInventory inventory) {
        this.inventory = inventory;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // If this form without an inventory is used for a living entity that is not a mob, its
            // chances still start at 0.085 and can be changed, where the server's equipment
            // reports 1 for such entities and refuses new chances.
            dropChances.put(slot, inventory == null ? 0.085f : 1.0f);
        }
    }

    @Override
    public ItemStack getItem(EquipmentSlot slot) {
        if (inventory != null) {
            return inventory.getItem(slot);
        }
        return StandinPlayerInventory.orAir(items.get(slot));
    }

    @Override
    public void setItem(EquipmentSlot slot, ItemStack item) {
        if (inventory != null) {
            inventory.setItem(slot, item);
        } else if (item == null || item.isEmpty()) {
            items.remove(slot);
        } else {
            items.put(slot, item.clone());
        }
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(EquipmentSlot.HAND, item);
    }

    @Override
    public void setHelmet(ItemStack item) {
        setItem(EquipmentSlot.HEAD, item);
    }

    @Override
    public void setChestplate(ItemStack item) {
        setItem(EquipmentSlot.CHEST, item);
    }

    @Override
    public void setLeggings(ItemStack item) {
        setItem(EquipmentSlot.LEGS, item);
    }

    @Override
    public void setBoots(ItemStack item) {
        setItem(EquipmentSlot.FEET, item);
    }

    @Override
    public void clear() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            setItem(slot, null);
        }
    }

    /** The drop chance of a slot (what the server uses when the entity dies). */
    public float dropChance(EquipmentSlot slot) {
        return dropChances.get(slot);
    }

    private void chance(EquipmentSlot slot, float chance) {
        if (inventory != null) {
            throw new IllegalArgumentException("Cannot set drop chance for PlayerInventory");
        }
        dropChances.put(slot, chance);
    }

    @Override
    public float getItemInMainHandDropChance() {
        return dropChance(EquipmentSlot.HAND);
    }

    @Override
    public void setItemInMainHandDropChance(float chance) {
        chance(EquipmentSlot.HAND, chance);
    }

    @Override
    public float getItemInOffHandDropChance() {
        return dropChance(EquipmentSlot.OFF_HAND);
    }

    @Override
    public void setItemInOffHandDropChance(float chance) {
        chance(EquipmentSlot.OFF_HAND, chance);
    }

    @Override
    public float getHelmetDropChance() {
        return dropChance(EquipmentSlot.HEAD);
    }

    @Override
    public void setHelmetDropChance(float chance) {
        chance(EquipmentSlot.HEAD, chance);
    }

    @Override
    public float getChestplateDropChance() {
        return dropChance(EquipmentSlot.CHEST);
    }

    @Override
    public void setChestplateDropChance(float chance) {
        chance(EquipmentSlot.CHEST, chance);
    }

    @Override
    public float getLeggingsDropChance() {
        return dropChance(EquipmentSlot.LEGS);
    }

    @Override
    public void setLeggingsDropChance(float chance) {
        chance(EquipmentSlot.LEGS, chance);
    }

    @Override
    public float getBootsDropChance() {
        return dropChance(EquipmentSlot.FEET);
    }

    @Override
    public void setBootsDropChance(float chance) {
        chance(EquipmentSlot.FEET, chance);
    }
}
