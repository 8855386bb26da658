// Stand-in for the Paper API (org.bukkit.inventory.ItemStack): a stack of items (type, amount, meta); its data lives in a standin.StandinItemMeta.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import standin.StandinItemKinds;
import standin.StandinItemMeta;

public class ItemStack implements Cloneable, ConfigurationSerializable {
    private Material type;
    private int amount;
    /** Null while the stack carries no data; getItemMeta hands out copies. */
    private StandinItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        // A null type is stored as given; Paper's constructors reject null.
        this.type = type;
        this.amount = amount;
    }

    public ItemStack(ItemStack stack) {
        this.type = stack.type;
        this.amount = stack.amount;
        this.meta = stack.meta == null ? null : stack.meta.clone();
    }

    public Material getType() {
        return type;
    }

    /** Changing the type keeps the data that the new type can carry. */
    @Deprecated
    public void setType(Material type) {
        // Null is not checked here, unlike Paper, which throws for a null type.
        this.type = type;
        if (meta != null) {
            meta = StandinItemMeta.convert(meta, type);
        }
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return StandinItemKinds.maxStackSize(type);
    }

    /** A copy of the stack's data, or null for air. */
    public ItemMeta getItemMeta() {
        if (StandinItemKinds.isAir(type)) {
            return null;
        }
        return meta == null ? StandinItemMeta.forType(type) : StandinItemMeta.convert(meta, type);
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        if (!(itemMeta instanceof StandinItemMeta given) || StandinItemKinds.isAir(type)) {
            return false;
        }
        meta = StandinItemMeta.convert(given, type);
        return true;
    }

    /** True when empty (air or no items), as Paper answers it. */
    public boolean isEmpty() {
        return StandinItemKinds.isAir(type) || amount <= 0;
    }

    public boolean containsEnchantment(Enchantment enchantment) {
        return meta != null && meta.hasEnchant(enchantment);
    }

    public int getEnchantmentLevel(Enchantment enchantment) {
        return meta == null ? 0 : meta.getEnchantLevel(enchantment);
    }

    /** Refuses levels outside the enchantment's range and items it does not apply to. */
    public void addEnchantment(Enchantment enchantment, int level) {
        if (level < 1 || level > enchantment.getMaxLevel()) {
            throw new IllegalArgumentException("Enchantment level is either too low or too high (given "
                    + level + ", bounds are " + "1 to " + enchantment.getMaxLevel() + ")");
        }
        if (!enchantment.canEnchantItem(this)) {
            throw new IllegalArgumentException("Specified enchantment cannot be applied to this itemstack");
        }
        addUnsafeEnchantment(enchantment, level);
    }

    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        ItemMeta data = getItemMeta();
        if (data == null) {
            return;
        }
        data.addEnchant(enchantment, level, true);
        setItemMeta(data);
    }

    public int removeEnchantment(Enchantment enchantment) {
        int level = getEnchantmentLevel(enchantment);
        if (level > 0) {
            ItemMeta data = getItemMeta();
            data.removeEnchant(enchantment);
            setItemMeta(data);
        }
        return level;
    }

    /** Same type and same data; the amount is not compared. */
    public boolean isSimilar(ItemStack other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        return type == other.type && StandinItemMeta.sameData(meta, other.meta);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack stack && amount == stack.amount && isSimilar(stack);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta == null || meta.isEmpty() ? null : meta);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /** type, amount (when not 1) and meta (when the stack carries data), as plain YAML values. */
    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        // Unlike Paper, no data version entry ("v") is written.
        out.put("type", type == null ? "AIR" : type.name());
        if (amount != 1) {
            out.put("amount", amount);
        }
        if (hasItemMeta()) {
            out.put("meta", meta.serialize());
        }
        return out;
    }

    /** The counterpart of serialize; an unknown type name throws IllegalArgumentException. */
    public static ItemStack deserialize(Map<String, Object> data) {
        Object rawType = data.get("type");
        if (rawType == null) {
            throw new IllegalArgumentException("item has no type");
        }
        Material type = Material.valueOf(rawType.toString());
        // Any "damage" or "v" entry is ignored; Paper reads both, for durability and for upgrading
        // older data.
        int amount = data.get("amount") instanceof Number n ? n.intValue() : 1;
        ItemStack stack = new ItemStack(type, amount);
        if (data.get("meta") instanceof Map<?, ?> rawMeta && !StandinItemKinds.isAir(type)) {
            stack.meta = StandinItemMeta.deserialize(type, rawMeta);
        }
        return stack;
    }

    @Override
    public String toString() {
        return "ItemStack{" + (type == null ? "AIR" : type.name()) + " x " + amount
                + (hasItemMeta() ? ", " + meta : "") + "}";
    }
}
