// Stand-in server part (not Paper API): an item's data held in memory (name, lore, model data, enchantments, flags, damage, PDC ...), with one subclass per meta kind.
package standin;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ArmorMeta;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.Repairable;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.inventory.meta.SuspiciousStewMeta;
import org.bukkit.inventory.meta.WritableBookMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.potion.PotionData;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;
import org.bukkit.profile.PlayerProfile;

public class StandinItemMeta implements ItemMeta, Damageable, Repairable {

    // ---- the data every item may carry
    String displayName;
    List<String> lore;
    Integer customModelData;
    final Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    final Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    boolean unbreakable;
    int damage;
    int repairCost;
    Multimap<Attribute, AttributeModifier> modifiers;
    PersistentDataContainer data = StandinItemData.newContainer();

    // ---- the data of particular kinds; kept here so a kind change can carry what applies
    final Map<Enchantment, Integer> storedEnchants = new LinkedHashMap<>();
    PlayerProfile owner;
    String title;
    String author;
    List<String> pages;
    PotionType basePotion;
    final List<PotionEffect> customEffects = new ArrayList<>();
    Color color;
    int power;
    final List<FireworkEffect> fireworkEffects = new ArrayList<>();
    BlockState blockState;

    /** The meta kind the server gives an item of this type. */
    public static StandinItemMeta forType(Material type) {
        String n = StandinItemKinds.name(type);
        if (n.equals("ENCHANTED_BOOK")) return new Storage();
        if (n.equals("PLAYER_HEAD") || n.equals("PLAYER_WALL_HEAD") || n.endsWith("_HEAD") || n.endsWith("_SKULL")) return new Skull();
        if (n.equals("WRITTEN_BOOK")) return new Book();
        if (n.equals("WRITABLE_BOOK")) return new Writable();
        if (n.equals("POTION") || n.equals("SPLASH_POTION") || n.equals("LINGERING_POTION") || n.equals("TIPPED_ARROW")) return new Potion();
        if (n.equals("FIREWORK_ROCKET")) return new Firework();
        if (n.startsWith("LEATHER_") && StandinItemKinds.armourSlot(type) != null || n.equals("LEATHER_HORSE_ARMOR")) return new Leather();
        if (StandinItemKinds.armourSlot(type) != null && StandinItemKinds.maxDurability(type) > 0 && !n.equals("ELYTRA")) return new Armour();
        if (n.equals("SUSPICIOUS_STEW")) return new Stew();
        if (n.equals("BUNDLE") || n.endsWith("_BUNDLE")) return new Bundle();
        // Only the block items listed here get a block-state meta in this stub; on the server,
        // more items that place a block entity also carry one, among them lecterns, beacons and
        // command blocks.
        if (n.equals("SPAWNER") || n.endsWith("SHULKER_BOX") || n.equals("CHEST") || n.equals("TRAPPED_CHEST")
                || n.equals("BARREL") || n.equals("FURNACE") || n.equals("BLAST_FURNACE") || n.equals("SMOKER")
                || n.equals("HOPPER") || n.equals("DROPPER") || n.equals("DISPENSER") || n.equals("BREWING_STAND")
                || n.endsWith("_SIGN") || n.endsWith("_BANNER") || n.equals("BEEHIVE") || n.equals("BEE_NEST")) {
            return new StateKind(type);
        }
        return new StandinItemMeta();
    }

    /** A copy of the given data in the kind the type calls for; the kind's own data is dropped when the kind changes. */
    public static StandinItemMeta convert(StandinItemMeta from, Material type) {
        StandinItemMeta to = forType(type);
        to.copyCommon(from);
        if (to.getClass() == from.getClass() || (to instanceof Book && from instanceof Writable)
                || (to instanceof Writable && from instanceof Book)) {
            to.copyKind(from);
        }
        return to;
    }

    /** Whether two stacks' data are alike; no data and empty data are the same. */
    public static boolean sameData(StandinItemMeta a, StandinItemMeta b) {
        boolean aEmpty = a == null || a.isEmpty();
        boolean bEmpty = b == null || b.isEmpty();
        if (aEmpty || bEmpty) {
            return aEmpty && bEmpty;
        }
        return a.equals(b);
    }

    void copyCommon(StandinItemMeta from) {
        displayName = from.displayName;
        lore = from.lore == null ? null : new ArrayList<>(from.lore);
        customModelData = from.customModelData;
        enchants.putAll(from.enchants);
        flags.addAll(from.flags);
        unbreakable = from.unbreakable;
        damage = from.damage;
        repairCost = from.repairCost;
        modifiers = from.modifiers == null ? null : LinkedHashMultimap.create(from.modifiers);
        data = StandinItemData.copy(from.data);
    }

    void copyKind(StandinItemMeta from) {
        storedEnchants.putAll(from.storedEnchants);
        owner = from.owner;
        title = from.title;
        author = from.author;
        pages = from.pages == null ? null : new ArrayList<>(from.pages);
        basePotion = from.basePotion;
        customEffects.addAll(from.customEffects);
        color = from.color;
        power = from.power;
        fireworkEffects.addAll(from.fireworkEffects);
        // A copy, so a cloned shulker box or spawner does not share its contents with the original.
        blockState = from.blockState == null ? null : this instanceof StateKind kind
                ? readState(kind.material, stateMap(from.blockState)) : from.blockState;
    }

    /** True when nothing is set. */
    public boolean isEmpty() {
        return displayName == null && lore == null && customModelData == null && enchants.isEmpty() && flags.isEmpty()
                && !unbreakable && damage == 0 && repairCost == 0 && (modifiers == null || modifiers.isEmpty())
                && data.getKeys().isEmpty() && storedEnchants.isEmpty() && owner == null && title == null
                && author == null && (pages == null || pages.isEmpty()) && basePotion == null && customEffects.isEmpty()
                && color == null && power == 0 && fireworkEffects.isEmpty() && blockState == null;
    }

    // ---- ItemMeta

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name;
    }

    /** Kept as plain text: the stand-in shows text without colours. */
    @Override
    public void displayName(Component name) {
        displayName = name == null ? null : PlainTextComponentSerializer.plainText().serialize(name);
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lines) {
        lore = lines == null || lines.isEmpty() ? null : new ArrayList<>(lines);
    }

    @Override
    public void lore(List<? extends Component> lines) {
        if (lines == null || lines.isEmpty()) {
            lore = null;
            return;
        }
        // Each lore line is kept as plain text, so colours and styles are lost, unlike Paper,
        // which keeps the components as given.
        lore = new ArrayList<>();
        for (Component line : lines) {
            lore.add(PlainTextComponentSerializer.plainText().serialize(line));
        }
    }

    @Override
    public boolean hasCustomModelData() {
        return customModelData != null;
    }

    @Override
    public int getCustomModelData() {
        if (customModelData == null) {
            throw new IllegalStateException("We don't have CustomModelData! Check hasCustomModelData first!");
        }
        return customModelData;
    }

    @Override
    public void setCustomModelData(Integer value) {
        customModelData = value;
    }

    @Override
    public boolean hasEnchants() {
        return !enchants.isEmpty();
    }

    public boolean hasEnchant(Enchantment enchantment) {
        return enchants.containsKey(enchantment);
    }

    public int getEnchantLevel(Enchantment enchantment) {
        return enchants.getOrDefault(enchantment, 0);
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return Map.copyOf(enchants);
    }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        return addTo(enchants, enchantment, level, ignoreLevelRestriction);
    }

    static boolean addTo(Map<Enchantment, Integer> map, Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < 1 || level > enchantment.getMaxLevel())) {
            return false;
        }
        Integer old = map.put(enchantment, level);
        return old == null || old != level;
    }

    @Override
    public boolean removeEnchant(Enchantment enchantment) {
        return enchants.remove(enchantment) != null;
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        flags.addAll(List.of(itemFlags));
    }

    @Override
    public Set<ItemFlag> getItemFlags() {
        return Set.copyOf(flags);
    }

    @Override
    public boolean isUnbreakable() {
        return unbreakable;
    }

    @Override
    public void setUnbreakable(boolean value) {
        unbreakable = value;
    }

    @Override
    public boolean hasAttributeModifiers() {
        return modifiers != null && !modifiers.isEmpty();
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers() {
        return modifiers == null ? null : LinkedHashMultimap.create(modifiers);
    }

    @Override
    public void setAttributeModifiers(Multimap<Attribute, AttributeModifier> value) {
        modifiers = value == null ? null : LinkedHashMultimap.create(value);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    // ---- Damageable, Repairable

    @Override
    public boolean hasDamage() {
        return damage > 0;
    }

    @Override
    public int getDamage() {
        return damage;
    }

    @Override
    public void setDamage(int value) {
        damage = Math.max(0, value);
    }

    @Override
    public boolean hasRepairCost() {
        return repairCost > 0;
    }

    @Override
    public int getRepairCost() {
        return repairCost;
    }

    public void setRepairCost(int cost) {
        repairCost = cost;
    }

    // ---- copies, equality, text

    @Override
    public StandinItemMeta clone() {
        StandinItemMeta copy = newOfKind();
        copy.copyCommon(this);
        copy.copyKind(this);
        return copy;
    }

    StandinItemMeta newOfKind() {
        return new StandinItemMeta();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof StandinItemMeta o) || o.getClass() != getClass()) {
            return false;
        }
        return Objects.equals(displayName, o.displayName) && Objects.equals(lore, o.lore)
                && Objects.equals(customModelData, o.customModelData) && enchants.equals(o.enchants)
                && flags.equals(o.flags) && unbreakable == o.unbreakable && damage == o.damage
                && repairCost == o.repairCost && Objects.equals(normal(modifiers), normal(o.modifiers))
                && StandinItemData.same(data, o.data) && storedEnchants.equals(o.storedEnchants)
                && Objects.equals(owner, o.owner) && Objects.equals(title, o.title) && Objects.equals(author, o.author)
                && Objects.equals(pages, o.pages) && basePotion == o.basePotion && customEffects.equals(o.customEffects)
                && Objects.equals(color, o.color) && power == o.power && fireworkEffects.equals(o.fireworkEffects)
                && Objects.equals(blockState == null ? null : stateMap(blockState),
                        o.blockState == null ? null : stateMap(o.blockState));
    }

    private static Multimap<Attribute, AttributeModifier> normal(Multimap<Attribute, AttributeModifier> m) {
        return m == null || m.isEmpty() ? null : m;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), displayName, lore, customModelData, enchants, flags, unbreakable, damage,
                storedEnchants, title, author, pages, basePotion, power);
    }

    @Override
    public String toString() {
        return "meta{" + serialize() + "}";
    }

    // ---- serialisation: plain YAML values (strings, numbers, lists, maps)

    public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        if (displayName != null) out.put("display-name", displayName);
        if (lore != null) out.put("lore", new ArrayList<>(lore));
        if (customModelData != null) out.put("custom-model-data", customModelData);
        if (!enchants.isEmpty()) out.put("enchants", enchantMap(enchants));
        if (!flags.isEmpty()) out.put("flags", flags.stream().map(Enum::name).toList());
        if (unbreakable) out.put("unbreakable", true);
        if (damage != 0) out.put("damage", damage);
        if (repairCost != 0) out.put("repair-cost", repairCost);
        if (!data.getKeys().isEmpty()) out.put("persistent-data", StandinItemData.toMap(data));
        if (!storedEnchants.isEmpty()) out.put("stored-enchants", enchantMap(storedEnchants));
        if (owner != null) {
            Map<String, Object> profile = new LinkedHashMap<>();
            if (owner.getUniqueId() != null) profile.put("uuid", owner.getUniqueId().toString());
            if (owner.getName() != null) profile.put("name", owner.getName());
            out.put("owner", profile);
        }
        if (title != null) out.put("title", title);
        if (author != null) out.put("author", author);
        if (pages != null) out.put("pages", new ArrayList<>(pages));
        if (basePotion != null) out.put("potion", basePotion.name());
        if (!customEffects.isEmpty()) {
            List<Map<String, Object>> effects = new ArrayList<>();
            for (PotionEffect effect : customEffects) {
                Map<String, Object> e = new LinkedHashMap<>();
                e.put("type", effect.getType().getKey().toString());
                e.put("duration", effect.getDuration());
                e.put("amplifier", effect.getAmplifier());
                e.put("ambient", effect.isAmbient());
                e.put("particles", effect.hasParticles());
                e.put("icon", effect.hasIcon());
                effects.add(e);
            }
            out.put("effects", effects);
        }
        if (color != null) out.put("color", (color.getRed() << 16) | (color.getGreen() << 8) | color.getBlue());
        if (power != 0) out.put("power", power);
        if (blockState != null) out.put("block-state", stateMap(blockState));
        return out;
    }

    /** A spawner's mob, a container's slots; other states keep only that they are there. */
    private static Map<String, Object> stateMap(BlockState state) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (state instanceof CreatureSpawner spawner && spawner.getSpawnedType() != null) {
            out.put("spawned-type", spawner.getSpawnedType().name());
        }
        if (state instanceof Container container) {
            List<Map<String, Object>> items = new ArrayList<>();
            ItemStack[] contents = container.getInventory().getContents();
            for (int slot = 0; slot < contents.length; slot++) {
                if (contents[slot] != null && !contents[slot].isEmpty()) {
                    Map<String, Object> entry = new LinkedHashMap<>();
                    entry.put("slot", slot);
                    entry.put("item", contents[slot].serialize());
                    items.add(entry);
                }
            }
            out.put("items", items);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static BlockState readState(Material material, Map<?, ?> in) {
        BlockState state = StandinBlockState.detached(material);
        if (state instanceof CreatureSpawner spawner && in.get("spawned-type") != null) {
            spawner.setSpawnedType(EntityType.valueOf(in.get("spawned-type").toString()));
        }
        if (state instanceof Container container && in.get("items") instanceof List<?> items) {
            for (Object raw : items) {
                Map<?, ?> entry = (Map<?, ?>) raw;
                container.getInventory().setItem(((Number) entry.get("slot")).intValue(),
                        ItemStack.deserialize((Map<String, Object>) entry.get("item")));
            }
        }
        return state;
    }

    private static Map<String, Object> enchantMap(Map<Enchantment, Integer> map) {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((e, level) -> out.put(e.getKey().toString(), level));
        return out;
    }

    /** The counterpart of serialize; unknown enchantments, effects and flags are refused. */
    public static StandinItemMeta deserialize(Material type, Map<?, ?> in) {
        StandinItemMeta meta = forType(type);
        if (in.get("display-name") != null) meta.displayName = in.get("display-name").toString();
        if (in.get("lore") instanceof List<?> lines) meta.lore = lines.stream().map(String::valueOf).toList();
        if (in.get("lore") != null) meta.lore = new ArrayList<>(meta.lore);
        if (in.get("custom-model-data") instanceof Number n) meta.customModelData = n.intValue();
        readEnchants(in.get("enchants"), meta.enchants);
        if (in.get("flags") instanceof List<?> names) {
            for (Object name : names) meta.flags.add(ItemFlag.valueOf(name.toString()));
        }
        meta.unbreakable = Boolean.TRUE.equals(in.get("unbreakable"));
        if (in.get("damage") instanceof Number n) meta.damage = n.intValue();
        if (in.get("repair-cost") instanceof Number n) meta.repairCost = n.intValue();
        if (in.get("persistent-data") instanceof Map<?, ?> pdc) meta.data = StandinItemData.fromMap(pdc);
        readEnchants(in.get("stored-enchants"), meta.storedEnchants);
        if (in.get("owner") instanceof Map<?, ?> profile) {
            Object uuid = profile.get("uuid");
            Object name = profile.get("name");
            meta.owner = Bukkit.createPlayerProfile(uuid == null ? null : UUID.fromString(uuid.toString()),
                    name == null ? null : name.toString());
        }
        if (in.get("title") != null) meta.title = in.get("title").toString();
        if (in.get("author") != null) meta.author = in.get("author").toString();
        if (in.get("pages") instanceof List<?> list) meta.pages = new ArrayList<>(list.stream().map(String::valueOf).toList());
        if (in.get("potion") != null) meta.basePotion = PotionType.valueOf(in.get("potion").toString());
        if (in.get("effects") instanceof List<?> effects) {
            for (Object raw : effects) {
                Map<?, ?> e = (Map<?, ?>) raw;
                PotionEffectType effectType = PotionEffectType.getByKey(NamespacedKey.fromString(e.get("type").toString()));
                if (effectType == null) {
                    throw new IllegalArgumentException("unknown potion effect " + e.get("type"));
                }
                meta.customEffects.add(new PotionEffect(effectType, ((Number) e.get("duration")).intValue(),
                        ((Number) e.get("amplifier")).intValue(), Boolean.TRUE.equals(e.get("ambient")),
                        !Boolean.FALSE.equals(e.get("particles")), !Boolean.FALSE.equals(e.get("icon"))));
            }
        }
        if (in.get("color") instanceof Number rgb) meta.color = Color.fromRGB(rgb.intValue());
        if (in.get("power") instanceof Number n) meta.power = n.intValue();
        if (in.get("block-state") instanceof Map<?, ?> state && meta instanceof StateKind kind) {
            meta.blockState = readState(kind.material, state);
        }
        return meta;
    }

    private static void readEnchants(Object raw, Map<Enchantment, Integer> into) {
        if (!(raw instanceof Map<?, ?> map)) {
            return;
        }
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            NamespacedKey key = NamespacedKey.fromString(entry.getKey().toString());
            Enchantment enchantment = key == null ? null : Enchantment.getByKey(key);
            if (enchantment == null) {
                throw new IllegalArgumentException("unknown enchantment " + entry.getKey());
            }
            into.put(enchantment, ((Number) entry.getValue()).intValue());
        }
    }

    // ---- the kinds

    /** Enchanted books. */
    public static class Storage extends StandinItemMeta implements EnchantmentStorageMeta {
        @Override
        StandinItemMeta newOfKind() {
            return new Storage();
        }

        @Override
        public boolean hasStoredEnchants() {
            return !storedEnchants.isEmpty();
        }

        @Override
        public Map<Enchantment, Integer> getStoredEnchants() {
            return Map.copyOf(storedEnchants);
        }

        @Override
        public boolean addStoredEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
            return addTo(storedEnchants, enchantment, level, ignoreLevelRestriction);
        }

        @Override
        public boolean removeStoredEnchant(Enchantment enchantment) {
            return storedEnchants.remove(enchantment) != null;
        }
    }

    /** Heads and skulls. */
    public static class Skull extends StandinItemMeta implements SkullMeta {
        @Override
        StandinItemMeta newOfKind() {
            return new Skull();
        }

        @Override
        public boolean hasOwner() {
            return owner != null;
        }

        @Override
        public PlayerProfile getOwnerProfile() {
            return owner;
        }

        @Override
        public void setOwnerProfile(PlayerProfile profile) {
            owner = profile;
        }
    }

    /** Books and quills. */
    public static class Writable extends StandinItemMeta implements WritableBookMeta {
        @Override
        StandinItemMeta newOfKind() {
            return new Writable();
        }

        @Override
        public boolean hasPages() {
            return pages != null && !pages.isEmpty();
        }

        @Override
        public List<String> getPages() {
            return pages == null ? new ArrayList<>() : new ArrayList<>(pages);
        }

        @Override
        public void setPages(List<String> value) {
            pages = value == null ? null : new ArrayList<>(value);
        }
    }

    /** Written books. */
    public static class Book extends Writable implements BookMeta {
        @Override
        StandinItemMeta newOfKind() {
            return new Book();
        }

        @Override
        public boolean hasTitle() {
            return title != null && !title.isEmpty();
        }

        @Override
        public boolean setTitle(String value) {
            if (value != null && value.length() > 32) {
                return false;
            }
            title = value;
            return true;
        }

        @Override
        public boolean hasAuthor() {
            return author != null && !author.isEmpty();
        }

        @Override
        public String getAuthor() {
            return author;
        }

        @Override
        public void setAuthor(String value) {
            author = value;
        }

        /** No call sets a generation, so a book has none. */
        @Override
        public boolean hasGeneration() {
            return false;
        }
    }

    /** Potions and tipped arrows. */
    public static class Potion extends StandinItemMeta implements PotionMeta {
        @Override
        StandinItemMeta newOfKind() {
            return new Potion();
        }

        @Override
        public PotionType getBasePotionType() {
            return basePotion;
        }

        @Override
        public void setBasePotionType(PotionType type) {
            basePotion = type;
        }

        @Override
        @Deprecated
        public PotionData getBasePotionData() {
            return new PotionData(basePotion == null ? PotionType.WATER : basePotion, false, false);
        }

        @Override
        @Deprecated
        public void setBasePotionData(PotionData value) {
            basePotion = value == null ? null : value.getType();
        }

        @Override
        public boolean hasCustomEffects() {
            return !customEffects.isEmpty();
        }

        @Override
        public List<PotionEffect> getCustomEffects() {
            return List.copyOf(customEffects);
        }

        /** One effect per type: an existing one is replaced only when overwrite is set. */
        @Override
        public boolean addCustomEffect(PotionEffect effect, boolean overwrite) {
            for (int i = 0; i < customEffects.size(); i++) {
                if (customEffects.get(i).getType().equals(effect.getType())) {
                    if (!overwrite) {
                        return false;
                    }
                    customEffects.set(i, effect);
                    return true;
                }
            }
            customEffects.add(effect);
            return true;
        }

        @Override
        public void clearCustomEffects() {
            customEffects.clear();
        }

        @Override
        public boolean hasColor() {
            return color != null;
        }

        @Override
        public Color getColor() {
            return color;
        }

        @Override
        public void setColor(Color value) {
            color = value;
        }
    }

    /** Firework rockets. */
    public static class Firework extends StandinItemMeta implements FireworkMeta {
        @Override
        StandinItemMeta newOfKind() {
            return new Firework();
        }

        @Override
        public Firework clone() {
            return (Firework) super.clone();
        }

        @Override
        public void addEffects(Iterable<FireworkEffect> effects) {
            effects.forEach(fireworkEffects::add);
        }

        @Override
        public int getEffectsSize() {
            return fireworkEffects.size();
        }

        @Override
        public void clearEffects() {
            fireworkEffects.clear();
        }

        @Override
        public boolean hasEffects() {
            return !fireworkEffects.isEmpty();
        }

        @Override
        public int getPower() {
            return power;
        }

        @Override
        public void setPower(int value) {
            if (value < 0 || value > 255) {
                throw new IllegalArgumentException("Power cannot be less than zero or greater than 255");
            }
            power = value;
        }
    }

    /** Wearable armour pieces (trims are never set here). */
    public static class Armour extends StandinItemMeta implements ArmorMeta {
        @Override
        StandinItemMeta newOfKind() {
            return new Armour();
        }

        @Override
        public boolean hasTrim() {
            return false;
        }
    }

    /** Dyeable leather armour. */
    public static class Leather extends Armour implements LeatherArmorMeta {
        @Override
        StandinItemMeta newOfKind() {
            return new Leather();
        }

        @Override
        public Color getColor() {
            return color;
        }

        @Override
        public void setColor(Color value) {
            color = value;
        }
    }

    /** Suspicious stew (no call adds effects to it). */
    public static class Stew extends StandinItemMeta implements SuspiciousStewMeta {
        @Override
        StandinItemMeta newOfKind() {
            return new Stew();
        }

        @Override
        public boolean hasCustomEffects() {
            return !customEffects.isEmpty();
        }
    }

    /** Bundles (no call fills one). */
    public static class Bundle extends StandinItemMeta implements BundleMeta {
        @Override
        StandinItemMeta newOfKind() {
            return new Bundle();
        }

        @Override
        public boolean hasItems() {
            return false;
        }
    }

    /** Block items that carry a block state (spawners, containers, signs, banners ...). */
    public static class StateKind extends StandinItemMeta implements BlockStateMeta {
        private final Material material;

        StateKind(Material material) {
            this.material = material;
        }

        @Override
        StandinItemMeta newOfKind() {
            return new StateKind(material);
        }

        @Override
        public boolean hasBlockState() {
            return blockState != null;
        }

        /** The stored state, or a fresh one of the item's block when none is stored (as the server gives it). */
        @Override
        public BlockState getBlockState() {
            return blockState != null ? blockState : StandinBlockState.detached(material);
        }

        @Override
        public void setBlockState(BlockState state) {
            blockState = state;
        }
    }
}
