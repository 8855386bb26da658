package codes.castled.allium.worth;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.economy.EconomyDisplay;
import codes.castled.allium.economy.Money;
import codes.castled.allium.item.ItemRef;
import codes.castled.allium.module.ItemsModule;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Container;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.Nullable;

/**
 * Owns worth.yml and the prices registered by addons.
 *
 * <p>The file is read into memory and re-read on reload or when a price is
 * edited. A bad worth.yml on reload is logged and ignored — the previous
 * prices stay live.
 */
public final class WorthService {

    /** View prices. */
    public static final String PERMISSION_WORTH = "allium.worth";
    /** Sell items. */
    public static final String PERMISSION_SELL = "allium.sell";
    /** Sell only the held stack. */
    public static final String PERMISSION_SELL_HAND = "allium.sell.hand";
    /** Bulk selling. */
    public static final String PERMISSION_SELL_BULK = "allium.sell.bulk";
    /** Selling creative-mode items. */
    public static final String PERMISSION_SELL_CREATIVE = "allium.sell.creative";
    /** Edit prices. */
    public static final String PERMISSION_SETWORTH = "allium.setworth";

    /**
     * The plugin supplies the data folder, the logger, the server's permission manager and the
     * item and module services used below.
     */
    private final PluginStart plugin;
    private final Path file;
    private final NamespacedKey creativeKey;
    /**
     * This list holds only the nodes this service added itself. Unregistering removes just these,
     * never a node another plugin registered.
     */
    private final List<String> multiplierNodes = new ArrayList<>();

    /**
     * This is always replaced as a whole by install(). Readers on other threads see either the old
     * snapshot or the new one, never a mix.
     */
    private volatile WorthSettings settings;
    /**
     * Addon prices are kept apart from worth.yml, so a reload or a price edit never drops them.
     */
    private final Map<String, BigDecimal> addonPrices = new HashMap<>();

    public WorthService(PluginStart plugin) {
        this.plugin = plugin;
        this.file = plugin.getDataFolder().toPath().resolve("worth.yml");
        this.creativeKey = new NamespacedKey(plugin, "creative_item");
    }

    public void enable() throws IOException, InvalidConfigurationException {
        // The bundled default is copied only when the file is missing, so admin edits are never
        // overwritten.
        if (!Files.exists(file)) plugin.saveResource("worth.yml", false);
        install(parse(read()));
    }

    public void disable() {
        unregisterMultipliers();
    }

    /** Re-read worth.yml; on any failure keep the current prices. */
    public boolean reload() {
        try {
            install(parse(read()));
            return true;
        } catch (IOException | InvalidConfigurationException | IllegalArgumentException invalid) {
            plugin.logger().warning("Invalid worth.yml; the previous prices are kept: " + invalid.getMessage());
            return false;
        }
    }

    /** The live, current settings snapshot. */
    public WorthSettings settings() {
        return settings;
    }

    /** Swap in new settings and (re)register the sale multipliers they declare. */
    private void install(WorthSettings next) {
        // Settings are swapped first. A failure while registering permissions then still leaves
        // the new prices live.
        settings = next;
        unregisterMultipliers();
        for (String tier : next.multipliers().keySet()) {
            // The default tier applies to everyone, so it gets no permission node.
            if (tier.equals("default")) continue;
            String node = WorthSettings.MULTIPLIER_PERMISSION + tier;
            // An existing node is reused and not recorded, so disable or reload will not remove
            // it.
            if (plugin.getServer().getPluginManager().getPermission(node) != null) continue;
            plugin.getServer().getPluginManager().addPermission(new Permission(node,
                    "Sell at the '" + tier + "' price multiplier of worth.yml", PermissionDefault.FALSE));
            multiplierNodes.add(node);
        }
    }

    private void unregisterMultipliers() {
        for (String node : multiplierNodes) plugin.getServer().getPluginManager().removePermission(node);
        multiplierNodes.clear();
    }

    private YamlConfiguration read() throws IOException, InvalidConfigurationException {
        // The size cap is checked before parsing, so an oversized file is never loaded into
        // memory.
        if (Files.size(file) > 1024 * 1024) throw new IOException("worth.yml exceeds 1 MiB");
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.load(file.toFile());
        return yaml;
    }

    private WorthSettings parse(org.bukkit.configuration.ConfigurationSection yaml) {
        return WorthSettings.read(yaml, this::alias, plugin.logger()::warning);
    }

    /** Items-module alias resolution, wired into every worth.yml read. */
    @Nullable
    private Material alias(String name) {
        // This returns null when there is no module manager, when "items" is not an ItemsModule,
        // or when that module is disabled.
        return plugin.getModuleManager() != null
                && plugin.getModuleManager().getModule("items") instanceof codes.castled.allium.module.ItemsModule items
                && items.isEnabled() ? items.material(name) : null;
    }

    /**
     * A priceable material from an admin/player name: exact, lenient, or a
     * items-module alias. Null when it names no item material.
     */
    @Nullable
    public Material material(String name) {
        // The lookup order is an exact match, then the lenient key (for example "Oak_Log" becomes
        // "oaklog"), then an items alias. Non-items and air give null.
        Material material = Material.matchMaterial(name);
        if (material == null) {
            String key = WorthSettings.key(name);
            for (Material candidate : Material.values()) {
                // LEGACY_ materials are skipped so a lenient name never resolves to a legacy
                // constant.
                if (!candidate.name().startsWith("LEGACY_") && WorthSettings.key(candidate).equals(key)) {
                    material = candidate;
                    break;
                }
            }
        }
        if (material == null) material = alias(name);
        return material == null || !material.isItem() || material.isAir() ? null : material;
    }

    /** The sale multiplier the given player currently earns. */
    public BigDecimal multiplier(Player player) {
        return settings.multiplier(player::hasPermission);
    }

    /** Formats an amount in the economy's display format. */
    public String format(Money amount) {
        return EconomyDisplay.read(plugin.getConfig()).format(amount);
    }

    /** The display name of an item for sale messages. */
    public static String name(ItemStack item) {
        return UtilitySupport.itemName(item);
    }

    /** Lets another loaded plugin price one of its items by stable addon behavior id. */
    public void setAddonWorth(String behavior, BigDecimal price) {
        // Addon prices must be in the range 0 to MAX_PRICE; unlike worth.yml, a negative value is
        // rejected rather than marked worthless. The price is stored at cent scale, for example
        // 1.005 becomes 1.01.
        if (price.signum() < 0 || price.compareTo(WorthSettings.MAX_PRICE) > 0) throw new IllegalArgumentException("Invalid addon item price for " + behavior);
        addonPrices.put(behavior, price.setScale(2, RoundingMode.HALF_UP));
    }

    public void removeAddonWorth(String behavior) {
        addonPrices.remove(behavior);
    }

    /** The exact worth of one stack. Addon worth is keyed strictly by stable behavior identity. */
    public Optional<BigDecimal> price(ItemStack item) {
        ItemRef ref = plugin.getItemService() == null ? null : plugin.getItemService().identify(item).orElse(null);
        // A plain vanilla item is priced by its material. Anything else is priced only by addon
        // price, and is empty when it has no behavior id or that id is unpriced.
        if (ref == null || (ref.appearance().isVanilla() && ref.behaviorId().isEmpty())) return price(item.getType());
        return ref.behaviorId().map(addonPrices::get);
    }

    /** The item a reference names, or null when it names none. */
    @Nullable
    public ItemStack item(String reference) {
        // The "allium:" prefix is matched case-insensitively. A reference that does not parse
        // yields null instead of throwing.
        if (reference.toLowerCase(Locale.ROOT).startsWith("allium:") && plugin.getItemService() != null) {
            try { return plugin.getItemService().create(plugin.getItemService().parseRef(reference)).itemStack().orElse(null); }
            catch (IllegalArgumentException invalid) { return null; }
        }
        Material material = material(reference);
        return material == null ? null : new ItemStack(material);
    }

    /** The stable reference form of an item. */
    public String reference(ItemStack item) {
        ItemRef ref = plugin.getItemService() == null ? null : plugin.getItemService().identify(item).orElse(null);
        // Vanilla items use the lowercase material name. Custom items use their appearance string.
        return ref == null || ref.appearance().isVanilla() ? item.getType().name().toLowerCase(Locale.ROOT) : ref.appearance().asString();
    }

    /**
     * The reason this stack may not be sold, or null when sellable. Custom
     * items are refused unless an addon worth prices them; the named-item
     * check applies to vanilla items only.
     */
    @Nullable
    public SalePlan.Refusal refusal(ItemStack item) {
        ItemRef identified = plugin.getItemService() == null ? null : plugin.getItemService().identify(item).orElse(null);
        // An item counts as custom if its appearance is not vanilla or it carries a behavior id.
        boolean custom = identified != null && (!identified.appearance().isVanilla() || identified.behaviorId().isPresent());
        if (custom && identified.behaviorId().filter(addonPrices::containsKey).isEmpty()) return SalePlan.Refusal.CUSTOM;
        ItemMeta meta = item.getItemMeta();
        // An item without meta cannot be named, marked or filled, so it is sellable.
        if (meta == null) return null;
        // The creative marker refuses the item here whatever allowCreative says.
        if (meta.getPersistentDataContainer().has(creativeKey, PersistentDataType.STRING)) return SalePlan.Refusal.CREATIVE;
        if (!custom && meta.hasDisplayName() && !settings.allowNamedItems()) return SalePlan.Refusal.NAMED;
        if (meta instanceof BlockStateMeta bsm && bsm.hasBlockState()
                && bsm.getBlockState() instanceof Container container && !container.getInventory().isEmpty()) {
            return SalePlan.Refusal.CONTAINER;
        }
        if (meta instanceof BundleMeta bundle && bundle.hasItems()) return SalePlan.Refusal.CONTAINER;
        return null;
    }

    /** Worth of a material, empty when unregistered or worthless. */
    public Optional<BigDecimal> price(Material material) {
        return settings.price(material);
    }

    /**
     * Sets (or clears, when {@code null}) one material's worth in the file,
     * preserving the other entries. Any sibling key naming the same material
     * is removed, so the edit always takes effect on re-read.
     *
     * @throws IllegalArgumentException when the edited file does not parse
     *         (the file is not touched)
     */
    public void setWorth(Material material, @Nullable BigDecimal price) throws IOException, InvalidConfigurationException {
        YamlConfiguration yaml = read();
        org.bukkit.configuration.ConfigurationSection worth = yaml.getConfigurationSection("worth");
        if (worth == null) worth = yaml.createSection("worth");

        String target = WorthSettings.key(material);
        // The keys are copied because entries are removed while looping.
        for (String key : java.util.List.copyOf(worth.getKeys(false))) {
            // This removes every spelling of the material, such as "OAK_LOG", "minecraft:oak_log"
            // or an alias, so no stale sibling can win on re-read.
            if (WorthSettings.key(key).equals(target) || material == alias(key)) worth.set(key, null);
        }
        // The new entry is written under the lowercase material name.
        if (price != null) worth.set(material.name().toLowerCase(Locale.ROOT), price.doubleValue());

        // Parse before writing: settings that do not parse never reach disk.
        WorthSettings next = parse(yaml);
        // Saving happens before install, so if the write fails the live prices stay unchanged.
        save(yaml);
        install(next);
    }

    private void save(YamlConfiguration yaml) throws IOException {
        // The temp file is created in the same directory so the atomic move stays on one file
        // system.
        Path temp = Files.createTempFile(file.getParent(), ".allium-worth-", ".tmp");
        try {
            Files.writeString(temp, yaml.saveToString(), StandardCharsets.UTF_8);
            // The previous file is kept as worth.yml.before-edit, replaced on each edit.
            Files.copy(file, file.resolveSibling("worth.yml.before-edit"), StandardCopyOption.REPLACE_EXISTING);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temp file is gone. This only cleans up after a failure.
            Files.deleteIfExists(temp);
        }
    }
}
