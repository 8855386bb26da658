/*
 * Turns the non-empty stacks of a kit-builder storage array into item-line strings, each
 * "reference amount" followed by sorted enchantment atoms, an unbreakable flag and, for plain
 * vanilla items only, name, lore, head owner, colour and one potion effect. captureInventory walks
 * the array in index order and hands each stack to captureSlot, returning the first non-Captured
 * outcome unchanged. captureSlot identifies the stack through ItemService, applies the privilege
 * gate and the signed stack-size cap, then asks checkUnsupportedMeta for a rejection reason before
 * building the line. checkUnsupportedMeta compares custom items against a freshly created
 * template, and vanilla items against a fixed list of metadata kinds the line format does not
 * write.
 */
package codes.castled.allium.kit;

import codes.castled.allium.item.ItemRef;
import codes.castled.allium.item.ItemService;
import codes.castled.allium.item.ResolutionResult;

import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ArmorMeta;
import org.bukkit.inventory.meta.BannerMeta;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.CompassMeta;
import org.bukkit.inventory.meta.CrossbowMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.FireworkEffectMeta;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.KnowledgeBookMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.inventory.meta.MusicInstrumentMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.Repairable;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.inventory.meta.SuspiciousStewMeta;
import org.bukkit.inventory.meta.TropicalFishBucketMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.potion.PotionEffect;
import org.bukkit.profile.PlayerProfile;
import org.jetbrains.annotations.Nullable;

/**
 * Converts a kit-builder inventory into kit item-line specs. Every item must resolve
 * to a known base game type or custom item, must carry no metadata that the specs
 * cannot reproduce, and may be of a privileged type only when the creator is allowed
 * to capture privileged items.
 *
 * <p>Capture stops at the first rejected stack; no partial result is produced.
 */
public final class KitItemCapture {

    /** Result of a capture attempt. */
    public sealed interface CaptureOutcome {
        /** Kit item lines ready to persist, in slot order. */
        record Captured(java.util.List<String> specs) implements CaptureOutcome {
            /**
             * List.copyOf takes an unmodifiable snapshot and throws on a null list or null
             * elements, so the builder list in captureInventory cannot alter an outcome after it
             * is returned.
             */
            public Captured {
                specs = java.util.List.copyOf(specs);
            }
        }

        /** A privileged item type was included without the required permission. */
        record PrivilegedDenied(int slot, String item, String behavior) implements CaptureOutcome {}

        /** An item carried unsupported data, or did not map to a known base game type
         *  or custom item. */
        record Unsupported(int slot, String reason) implements CaptureOutcome {}
    }

    /**
     * Static-only holder; never instantiated.
     */
    private KitItemCapture() {
    }

    /**
     * Captures the given storage contents into item-line specs, skipping empty slots.
     *
     * @param canCapturePrivileged whether privileged item types may be included
     */
    public static CaptureOutcome captureInventory(ItemService items, ItemStack[] storageContents, boolean canCapturePrivileged) {
        Objects.requireNonNull(items, "items");
        var specs = new java.util.ArrayList<String>();
        // A null array is treated as an empty inventory and yields Captured with no lines, not an
        // error.
        if (storageContents == null) {
            return new CaptureOutcome.Captured(specs);
        }
        for (int slot = 0; slot < storageContents.length; slot++) {
            ItemStack stack = storageContents[slot];
            // Both checks on type are kept: the equality catches plain AIR and isAir() also
            // catches the other air materials; zero or negative amounts are skipped as empty too,
            // so reported slot numbers remain raw array indices.
            if (stack == null || stack.getType() == Material.AIR || stack.getType().isAir() || stack.getAmount() < 1) {
                continue;
            }
            CaptureOutcome single = captureSlot(items, slot, stack, canCapturePrivileged);
            // One rejection ends the whole capture; the lines gathered for earlier slots are
            // dropped with the local list.
            if (!(single instanceof CaptureOutcome.Captured captured)) {
                return single;
            }
            specs.addAll(captured.specs());
        }
        return new CaptureOutcome.Captured(specs);
    }

    /** Converts one stack into a single item-line, or rejects it. */
    public static CaptureOutcome captureSlot(ItemService items, int slot, ItemStack stack, boolean canCapturePrivileged) {
        Objects.requireNonNull(items, "items");
        Objects.requireNonNull(stack, "stack");
        // An empty Optional from identify means the service could not map the stack to a single
        // known item.
        ItemRef identified = items.identify(stack).orElse(null);
        if (identified == null) {
            return new CaptureOutcome.Unsupported(slot, "ambiguous or unrecognized item identity");
        }
        // null stands for "no custom behaviour" in every check below.
        String behavior = identified.behaviorId().orElse(null);
        // The privilege gate runs first, so a privileged item without permission is reported as
        // PrivilegedDenied even if its metadata would also be rejected.
        if (behavior != null && items.isPrivilegedBehavior(behavior) && !canCapturePrivileged) {
            return new CaptureOutcome.PrivilegedDenied(slot, identified.appearance().asString(), behavior);
        }
        // Stacks with a signed behaviour are capped at 36: an amount of 36 passes, 37 is rejected.
        if (behavior != null && items.isSignedBehavior(behavior) && stack.getAmount() > 36) {
            return new CaptureOutcome.Unsupported(slot, "signed item stack size exceeds 36");
        }
        // An item with a vanilla appearance but a behaviour is not vanilla here, so it goes
        // through the template comparison and gets no name, lore or material atoms.
        boolean vanilla = identified.appearance().isVanilla() && behavior == null;
        ItemMeta meta = stack.getItemMeta();
        // With no meta there is nothing to inspect, and the line below is just the reference and
        // amount.
        if (meta != null) {
            String unsupported = checkUnsupportedMeta(items, stack, meta, identified, vanilla);
            if (unsupported != null) {
                return new CaptureOutcome.Unsupported(slot, unsupported);
            }
        }

        String reference = identified.appearance().asString();
        // For a reference R and a stack of 3, the line starts as "R 3".
        StringBuilder out = new StringBuilder(reference).append(' ').append(stack.getAmount());
        if (meta == null) {
            return new CaptureOutcome.Captured(java.util.List.of(out.toString()));
        }
        // Enchanted books hold their enchantments as stored enchants, so those are written instead
        // of applied ones, in the same atom form.
        Map<org.bukkit.enchantments.Enchantment, Integer> enchants = meta instanceof EnchantmentStorageMeta book
                ? book.getStoredEnchants() : meta.getEnchants();
        // Sorting by the key's path makes the output independent of map order and drops the
        // namespace; sharpness 5 plus looting 3 gives " looting:3 sharpness:5".
        enchants.entrySet().stream()
                .sorted(Comparator.comparing(e -> e.getKey().getKey().getKey()))
                .forEach(e -> out.append(' ').append(e.getKey().getKey().getKey()).append(':').append(e.getValue()));
        if (meta.isUnbreakable()) {
            out.append(" unbreakable");
        }
        // Name, lore and material-specific data are only written for plain vanilla items;
        // custom items are rebuilt from their template.
        if (vanilla) {
            if (meta.hasDisplayName()) {
                // Section-sign colour codes are turned into the ampersand form and quoted, so
                // "§cHot" becomes name:"&cHot".
                out.append(" name:").append(quote(meta.getDisplayName().replace('§', '&')));
            }
            if (meta.hasLore() && meta.getLore() != null && !meta.getLore().isEmpty()) {
                java.util.List<String> lines = new java.util.ArrayList<>();
                for (String line : meta.getLore()) {
                    lines.add(quote(line.replace('§', '&')));
                }
                // Each lore line is quoted on its own and the lines are joined by a bare pipe,
                // e.g. lore:"a"|"b".
                out.append(" lore:").append(String.join("|", lines));
            }
            // Reaching this point, checkUnsupportedMeta has already rejected owned skulls that are
            // not player heads, as well as owner names not shaped like usernames.
            if (meta instanceof SkullMeta skull && stack.getType() == Material.PLAYER_HEAD) {
                PlayerProfile profile = skull.getOwnerProfile();
                if (profile != null && profile.getName() != null) {
                    out.append(" owner:").append(profile.getName());
                }
            }
            if (meta instanceof org.bukkit.inventory.meta.LeatherArmorMeta leather) {
                Color color = leather.getColor();
                if (color != null) {
                    // Locale.ROOT keeps the hex digits locale-independent; RGB 255, 0, 16 is
                    // written as color:#ff0010.
                    out.append(String.format(Locale.ROOT, " color:#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue()));
                }
            }
            if (meta instanceof PotionMeta potion) {
                if (potion.hasColor() && potion.getColor() != null) {
                    Color c = potion.getColor();
                    out.append(String.format(Locale.ROOT, " color:#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue()));
                }
                if (potion.hasCustomEffects() && !potion.getCustomEffects().isEmpty()) {
                    // Only the first effect is written; checkUnsupportedMeta rejects vanilla
                    // potions with more than one.
                    PotionEffect effect = potion.getCustomEffects().get(0);
                    String key = effect.getType().getKey().getKey();
                    // The amplifier is zero-based and the duration is in ticks; amplifier 1 with
                    // 600 ticks of speed is written as effect:speed:2:30.
                    int level = effect.getAmplifier() + 1;
                    int seconds = effect.getDuration() / 20;
                    out.append(" effect:").append(key).append(':').append(level).append(':').append(seconds);
                }
            }
        }
        return new CaptureOutcome.Captured(java.util.List.of(out.toString()));
    }

    /**
     * Returns the reason a stack's metadata cannot be captured, or {@code null} if it can.
     */
    @Nullable
    private static String checkUnsupportedMeta(ItemService items, ItemStack stack, ItemMeta meta, ItemRef identified, boolean vanilla) {
        // Block state data, including container contents such as shulker boxes.
        if (meta instanceof BlockStateMeta bsm && bsm.hasBlockState()) {
            // Any stored block state is rejected; the container scan only chooses the more
            // specific reason when a non-air item is inside.
            BlockState state = bsm.getBlockState();
            if (state instanceof org.bukkit.block.Container container) {
                org.bukkit.inventory.ItemStack[] contents = container.getInventory().getContents();
                if (contents != null) {
                    for (org.bukkit.inventory.ItemStack item : contents) {
                        if (item != null && item.getType() != Material.AIR && !item.getType().isAir()) {
                            return "shulker/container contents";
                        }
                    }
                }
            }
            return "block state data";
        }

        if (meta instanceof BundleMeta bundle && bundle.hasItems()) {
            return "bundle contents";
        }

        if (meta instanceof BookMeta book) {
            // Written and writable books are rejected by type even with empty meta; any other book
            // meta is rejected only when it carries a title, author, pages or generation.
            if (stack.getType() == Material.WRITTEN_BOOK
                    || stack.getType() == Material.WRITABLE_BOOK
                    || book.hasTitle() || book.hasAuthor() || book.hasPages() || book.hasGeneration()) {
                return "written book data (title, author or pages)";
            }
        }

        // Custom items: any difference from the item's own template is rejected.
        if (!vanilla) {
            // The template is looked up by the item's appearance, and the stack's state data must
            // equal the template's exactly.
            ItemRef templateRef = items.refForKey(identified.appearance());
            if (!identified.stateData().equals(templateRef.stateData())) {
                return "non-default custom item state";
            }
            // A fresh stack is built from the template so its meta can be compared field by field;
            // if it does not resolve to a stack, the item is rejected below as an unresolved
            // template.
            ResolutionResult fresh = items.create(templateRef);
            if (fresh.isResolved() && !fresh.itemStack().isEmpty()) {
                org.bukkit.inventory.meta.ItemMeta templateMeta = fresh.itemStack().get().getItemMeta();
                if (templateMeta != null) {
                    // Presence must match and values must be equal when present: renaming a named
                    // template item and stripping its name are both rejected.
                    if (meta.hasDisplayName() != templateMeta.hasDisplayName()
                            || meta.hasDisplayName() && !java.util.Objects.equals(
                            meta.getDisplayName(), templateMeta.getDisplayName())) {
                        return "modified custom item display name";
                    }
                    if (meta.hasLore() != templateMeta.hasLore()
                            || meta.hasLore() && !java.util.Objects.equals(meta.getLore(), templateMeta.getLore())) {
                        return "modified custom item lore";
                    }
                    // Model data is compared as int values, so a differing number or a mismatch in
                    // presence is rejected.
                    if (meta.hasCustomModelData() != templateMeta.hasCustomModelData()
                            || meta.hasCustomModelData()
                                    && meta.getCustomModelData() != templateMeta.getCustomModelData()) {
                        return "modified custom model data";
                    }
                    if (meta.hasAttributeModifiers() != templateMeta.hasAttributeModifiers()
                            || meta.hasAttributeModifiers()
                                    && !java.util.Objects.equals(
                                            meta.getAttributeModifiers(), templateMeta.getAttributeModifiers())) {
                        return "attribute modifiers";
                    }
                    // Flags are compared as whole sets against the template's.
                    if (!java.util.Objects.equals(meta.getItemFlags(), templateMeta.getItemFlags())) {
                        return "item flags";
                    }
                }
                // Damage is checked even when the template has no meta; enchantments and
                // unbreakable are not compared here because captureSlot writes them into the line.
                if (meta instanceof Damageable dmg && dmg.hasDamage() && dmg.getDamage() > 0) {
                    return "item durability damage";
                }
                // An accepted custom item returns here and skips every vanilla check below.
                return null;
            }
            return "unresolved custom item template";
        }

        // Vanilla items
        if (meta.hasAttributeModifiers() && meta.getAttributeModifiers() != null
                && !meta.getAttributeModifiers().isEmpty()) {
            return "attribute modifiers";
        }
        // Each vanilla check below rejects a kind of metadata that captureSlot does not write, so
        // a captured line cannot silently lose it.
        if (meta.hasCustomModelData()) {
            return "custom model data";
        }
        if (meta instanceof Damageable dmg && dmg.hasDamage() && dmg.getDamage() > 0) {
            return "item durability damage";
        }
        if (!meta.getItemFlags().isEmpty()) {
            return "item flags";
        }
        // Any positive anvil repair cost is rejected, because the line has no atom that carries
        // it.
        if (meta instanceof Repairable repairable && repairable.hasRepairCost() && repairable.getRepairCost() > 0) {
            return "anvil repair cost";
        }
        // A single key in the persistent data container is enough to reject.
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        if (pdc != null && !pdc.getKeys().isEmpty()) {
            return "custom persistent data (PDC)";
        }
        // Lore of 32 lines is accepted and 33 is rejected.
        if (meta.hasLore() && meta.getLore() != null && meta.getLore().size() > 32) {
            return "lore exceeding 32 lines";
        }
        // Only player heads owned by a name of the username shape can be written as an owner atom.
        if (meta instanceof SkullMeta skull && skull.hasOwner()) {
            if (stack.getType() != Material.PLAYER_HEAD) {
                return "skull owner on non-player_head";
            }
            PlayerProfile profile = skull.getOwnerProfile();
            // The name must be 1 to 16 letters, digits or underscores, so a name with a space or
            // of 17 characters is rejected.
            if (profile == null || profile.getName() == null
                    || !profile.getName().matches("[A-Za-z0-9_]{1,16}")) {
                return "skull profile without a valid player username";
            }
        }
        // At most one custom effect, with a duration in whole seconds and default
        // ambient/particle/icon flags, since only key, level and seconds are written.
        if (meta instanceof PotionMeta potion && potion.hasCustomEffects()) {
            java.util.List<PotionEffect> effects = potion.getCustomEffects();
            if (effects.size() > 1) {
                return "multiple custom potion effects";
            }
            PotionEffect effect = effects.get(0);
            int duration = effect.getDuration();
            int level = effect.getAmplifier() + 1;
            // The duration must be a whole number of seconds from 1 to 86400, i.e. 20 to 1,728,000
            // ticks; 610 ticks is rejected because 30.5 seconds cannot be written. Level is
            // limited to 1..255.
            if (duration < 20 || duration % 20 != 0 || duration / 20 > 86400
                    || level < 1 || level > 255
                    || effect.isAmbient() || !effect.hasParticles() || !effect.hasIcon()) {
                return "non-standard potion effect parameters";
            }
        }
        if (meta instanceof BannerMeta banner && !banner.getPatterns().isEmpty()) {
            return "banner patterns";
        }
        // Only rockets with no effects and power 0 pass.
        if (meta instanceof FireworkMeta firework && (firework.hasEffects() || firework.getPower() > 0)) {
            return "firework data";
        }
        if (meta instanceof FireworkEffectMeta effectMeta && effectMeta.hasEffect()) {
            return "firework star effect";
        }
        if (meta instanceof ArmorMeta armor && armor.hasTrim()) {
            return "armor trim";
        }
        if (meta instanceof CompassMeta compass && (compass.hasLodestone() || compass.isLodestoneTracked())) {
            return "lodestone compass data";
        }
        if (meta instanceof MapMeta map && (map.hasMapView() || map.hasLocationName() || map.hasColor() || map.isScaling())) {
            return "map data";
        }
        if (meta instanceof SuspiciousStewMeta stew && stew.hasCustomEffects()) {
            return "suspicious stew effects";
        }
        if (meta instanceof KnowledgeBookMeta kb && kb.hasRecipes()) {
            return "knowledge book recipes";
        }
        if (meta instanceof TropicalFishBucketMeta fish && fish.hasVariant()) {
            return "tropical fish variant";
        }
        if (meta instanceof CrossbowMeta crossbow && crossbow.hasChargedProjectiles()) {
            return "charged crossbow projectiles";
        }
        // Any set instrument rejects the horn, because no instrument atom is written.
        if (meta instanceof MusicInstrumentMeta instrument && instrument.getInstrument() != null) {
            return "goat horn instrument";
        }
        // null means nothing in the metadata blocks the capture.
        return null;
    }

    /**
     * Wraps text in double quotes and escapes quote and backslash with a backslash, so a"b becomes
     * "a\"b".
     */
    private static String quote(String raw) {
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\');
            }
            sb.append(c);
        }
        sb.append('"');
        return sb.toString();
    }
}
