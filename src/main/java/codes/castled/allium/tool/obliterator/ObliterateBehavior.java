package codes.castled.allium.tool.obliterator;

import codes.castled.allium.item.ItemRef;
import codes.castled.allium.item.ItemService;
import codes.castled.allium.item.ProviderKey;
import codes.castled.allium.item.ResolutionResult;
import codes.castled.allium.message.LangMessage;
import codes.castled.allium.protection.ProtectionService;
import codes.castled.allium.tool.BukkitParticles;
import codes.castled.allium.tool.definition.ToolSound;
import codes.castled.allium.tool.disarmer.DisarmerCharges;
import codes.castled.allium.tool.disarmer.DisarmerRules;
import codes.castled.allium.tool.disarmer.LegacyDisarmerImport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.random.RandomGenerator;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.Nullable;

/**
 * Right-click tools that remove nearby living entities, each independently configured (range,
 * admitted entity types, charges, recharge, bypass) and guarded against overlapping clicks.
 *
 * <p>Charges are read from the item's state, settled, rechecked against the live held item and
 * written before any entity is touched. Kills can be attributed to the using player, and the
 * visible item variant follows the charge state.
 */
public final class ObliterateBehavior {

    /** The namespaced id of the shipped Phantom Obliterator tool. */
    public static final String PHANTOM_OBLITERATOR_ID = "allium:phantom_obliterator";

    static final NamespacedKey LEGACY_ITEM_ID = new NamespacedKey("allium", "custom_item_id");
    static final NamespacedKey LEGACY_NEXO_ID = new NamespacedKey("nexo", "id");
    static final NamespacedKey LEGACY_CHARGES = new NamespacedKey("allium", "phantom_obliterator_charges");
    static final NamespacedKey LEGACY_RECHARGE_AT = new NamespacedKey("allium", "phantom_obliterator_recharge_at");
    static final NamespacedKey LEGACY_BROKEN = new NamespacedKey("allium", "phantom_obliterator_broken");
    static final NamespacedKey LEGACY_USES = new NamespacedKey("allium", "phantom_obliterator_uses");
    static final List<String> LEGACY_VARIANTS = List.of(
            "phantom_obliterator_0-3",
            "phantom_obliterator_1-3",
            "phantom_obliterator_2-3",
            "phantom_obliterator"
    );

    private final ItemService items;
    private final ProtectionService protection;
    private final Notifier notifier;
    private final Consumer<String> diagnostics;
    private final LongSupplier clock;
    private final RandomGenerator random;
    private final Map<String, ObliterateTool> tools;
    private final Set<String> warned = ConcurrentHashMap.newKeySet();

    /**
     * Every observable result of one right-click.
     */
    public enum Outcome {
        /** Not one of these tools, off-hand, or a held item that may not be used right now. */
        IGNORED,
        /** Permission, stack-size, broken or recharging gate refused the use. */
        REFUSED,
        /** A valid use that hit nothing (or only protected targets): no charge spent, no kill. */
        NOTHING_IN_RANGE,
        /** The player's click guard was already held. */
        GUARDED,
        /** The held tool changed between read and write; committed nothing, spent nothing. */
        STALE,
        /** The state write was rejected; committed nothing, spent nothing. */
        WRITE_FAILED,
        /** No target died; the charge was handed back if the same item was still held. */
        REFUNDED,
        /** Targets were obliterated. */
        OBLITERATED,
        /** Targets were obliterated and the tool broke. */
        BROKE
    }

    /** Sends a {@link LangMessage} with its replacements. */
    @FunctionalInterface
    public interface Notifier {
        void send(Player player, LangMessage message, String... replacements);
    }

    /** Wires the behavior to its Bukkit-facing seams; both the clock and the RNG are injected. */
    public ObliterateBehavior(ItemService items, ProtectionService protection, Notifier notifier, Consumer<String> diagnostics,
                              LongSupplier clock, RandomGenerator random, Collection<ObliterateTool> tools) {
        this.items = Objects.requireNonNull(items, "items");
        this.protection = Objects.requireNonNull(protection, "protection");
        this.notifier = Objects.requireNonNull(notifier, "notifier");
        this.diagnostics = Objects.requireNonNull(diagnostics, "diagnostics");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.random = Objects.requireNonNull(random, "random");
        Map<String, ObliterateTool> byId = new LinkedHashMap<>();
        for (ObliterateTool tool : tools) {
            if (byId.put(tool.id(), tool) != null) {
                throw new IllegalArgumentException("two obliterate tools share the identity " + tool.id());
            }
        }
        this.tools = Map.copyOf(byId);
    }

    /** Every loaded tool of this behavior. */
    public Collection<ObliterateTool> tools() {
        return tools.values();
    }

    /** The tool behind an identity, or {@code null} when it is not one of this behavior's. */
    @Nullable
    private ObliterateTool toolFor(@Nullable ItemRef ref) {
        return ref == null ? null : ref.behaviorId().map(tools::get).orElse(null);
    }

    private void send(Player player, ObliterateTool tool, String slot, String... replacements) {
        notifier.send(player, tool.message(slot), replacements);
    }

    private void status(Player player, ObliterateTool tool, long now, String slot, String... replacements) {
        if (tool.admitStatus(player.getUniqueId(), now)) {
            send(player, tool, slot, replacements);
        }
    }

    /**
     * Performs one right-click with the given hand.
     *
     * <p>Imports a legacy item if needed, checks permission, stack size and charge availability,
     * scans the range and drops protected candidates, revalidates the held item, writes the new
     * charge state first, then kills the targets. If no target died, the charge is handed back
     * to the same item when it is still held.
     */
    public Outcome handleUse(Player player, EquipmentSlot hand) {
        if (hand != EquipmentSlot.HAND) {
            return Outcome.IGNORED;
        }
        PlayerInventory inventory = player.getInventory();
        ItemStack held = importLegacyIfPresent(player, inventory.getItemInMainHand());
        if (held == null) {
            return Outcome.IGNORED;
        }
        ItemRef ref = items.identify(held).orElse(null);
        ObliterateTool tool = toolFor(ref);
        if (tool == null) {
            return Outcome.IGNORED;
        }
        ObliterateParameters config = tool.parameters();
        long now = clock.getAsLong();
        if (!player.hasPermission(tool.usePermission())) {
            status(player, tool, now, "no-permission");
            return Outcome.REFUSED;
        }
        if (held.getAmount() != 1) {
            status(player, tool, now, "single-item");
            return Outcome.REFUSED;
        }
        DisarmerRules rules = config.rules();
        int max = rules.maxCharges();
        // Reading the stored state and then settling it are kept apart so that the two can be
        // compared later. When the scan finds nothing, a state changed only by settling (a
        // recharge that completed) is still written back.
        DisarmerCharges stored = DisarmerCharges.fromState(ref.stateData(), max);
        DisarmerCharges charges = stored.settle(now, max);
        // With bypass, RECHARGING no longer refuses the use, but BROKEN still does. A bypass use
        // also goes through recordBypassUse instead of consume, so it never spends a charge and
        // never breaks the tool.
        boolean bypass = player.hasPermission(tool.bypassPermission());
        DisarmerCharges.Availability availability = charges.availability(now);
        if (availability.kind() == DisarmerCharges.Availability.Kind.BROKEN) {
            status(player, tool, now, "broken");
            return Outcome.REFUSED;
        }
        if (!bypass && availability.kind() == DisarmerCharges.Availability.Kind.RECHARGING) {
            if (tool.admitStatus(player.getUniqueId(), now)) {
                send(player, tool, "recharging", "{time}", formatDuration(availability.remainingMillis()));
                playSound(player, tool.sound("recharging"));
            }
            return Outcome.REFUSED;
        }

        // All refusals are behind us: the use is admitted only if the click guard is free.
        if (!tool.clickGuard().tryAcquire(player.getUniqueId())) {
            return Outcome.GUARDED;
        }
        // Detection: discover candidates, then one protection decision per candidate.
        List<LivingEntity> targets = scan(player, config);
        int found = targets.size();
        // Each candidate gets exactly one protection check, and it happens before any state is
        // written. If every target is protected, the use costs nothing and the result is
        // NOTHING_IN_RANGE with the "protected" message rather than "nothing-in-range".
        targets.removeIf(candidate -> !protection
                .checkEntityInteraction(player, candidate, tool.id(), null).allowed());

        if (targets.isEmpty()) {
            if (!charges.equals(stored) && items.updateState(held, charges.toState())) {
                // A settled state (e.g. a completed recharge) still persists.
                inventory.setItemInMainHand(held);
            }
            status(player, tool, now, found > 0 ? "protected" : "nothing-in-range",
                    "{radius}", formatRadius(config.radius()), "{charges}",
                    Integer.toString(charges.charges()), "{max}", Integer.toString(max));
            return Outcome.NOTHING_IN_RANGE;
        }

        // Identity of the consumed item, rechecked against the live main hand before anything
        // is spent. A tool that moved from the slot is gone for the use.
        String uuid = pdcString(held, ItemService.KEY_INSTANCE_UUID);
        String signature = pdcString(held, ItemService.KEY_SIGNATURE);
        int slot = inventory.getHeldItemSlot();
        ItemStack live = inventory.getItemInMainHand();
        // The slot is read just above, so this comparison cannot fail at this point. Online,
        // alive, uuid, signature and tool identity are the checks that can actually return STALE.
        if (!player.isOnline() || player.isDead() || inventory.getHeldItemSlot() != slot || live == null
                || !Objects.equals(uuid, pdcString(live, ItemService.KEY_INSTANCE_UUID))
                || !Objects.equals(signature, pdcString(live, ItemService.KEY_SIGNATURE))
                || toolFor(items.identify(live).orElse(null)) != tool) {
            return Outcome.STALE;
        }

        boolean broke = false;
        DisarmerCharges next;
        if (bypass) {
            next = charges.recordBypassUse();
        } else {
            // Calling random.nextDouble() here, and only on a non-bypass use, means the RNG draws
            // exactly one value for each charged use. This keeps results reproducible when a
            // seeded generator is injected.
            DisarmerCharges.Consumption consumption = charges.consume(now, rules, random.nextDouble());
            next = consumption.next();
            broke = consumption.broke();
        }
        // The new state is written before any damage is dealt, so a rejected write leaves every
        // entity untouched and every charge unspent.
        if (!items.updateState(live, next.toState())) {
            warnOnce("state-write:" + tool.id(), tool.name() + " state write was rejected for " + player.getName()
                    + "; nothing was obliterated and nothing was spent.");
            send(player, tool, "update-failed");
            return Outcome.WRITE_FAILED;
        }
        // The mutated stack is put back into the hand, so the write does not depend on whether
        // getItemInMainHand returned a live view or a copy.
        inventory.setItemInMainHand(live);

        List<LivingEntity> killed = new ArrayList<>();
        for (LivingEntity target : targets) {
            // An entity that is already dead or gone is skipped.
            if (!target.isValid() || target.isDead()) {
                continue;
            }
            if (config.attributedKill()) {
                // A lethal hit dealt by the player, so the kill is attributed to them.
                target.damage(target.getHealth() + 1000.0, player);
            } else {
                target.setHealth(0.0);
            }
            // This checks for death instead of assuming it, because damage can be cancelled or
            // reduced elsewhere. A target that survived is counted as not killed.
            if (target.isDead() || target.getHealth() <= 0.0) {
                killed.add(target);
            }
        }
        if (killed.isEmpty()) {
            // No target died: hand the charge back, but only to the same item still held in
            // the same slot.
            ItemStack currentHand = inventory.getItemInMainHand();
            String currentUuid = pdcString(currentHand, ItemService.KEY_INSTANCE_UUID);
            // A null uuid never matches, so an item without an instance UUID is never refunded.
            // The refund is keyed only on the UUID and the slot; the signature is not re-checked.
            if (uuid == null || !uuid.equals(currentUuid) || inventory.getHeldItemSlot() != slot) {
                diagnostics.accept(tool.name() + " refund failed: item with UUID " + uuid
                        + " has moved or is gone from " + player.getName()
                        + "'s main hand; crediting nothing.");
                status(player, tool, now, "protected");
                return Outcome.REFUNDED;
            }
            // The refund writes the pre-consume settled state, undoing both the spent charge and
            // any break. If this write fails, the player still gets REFUNDED and the "protected"
            // message, even though the item keeps the spent state.
            if (!items.updateState(currentHand, charges.toState())) {
                warnOnce("refund:" + tool.id(), tool.name() + " could not refund " + player.getName()
                        + "'s charge after every target was spared.");
            }
            inventory.setItemInMainHand(currentHand);
            status(player, tool, now, "protected");
            return Outcome.REFUNDED;
        }
        // Mirror the new charge state in the visible item, then show the effects.
        syncAppearance(inventory, live, next, tool);
        for (LivingEntity target : killed) {
            particles(target.getWorld(), target.getLocation().add(0, target.getHeight() * 0.5, 0), tool.particles("target"),
                    24, 0.5, target.getHeight() * 0.3, 0.02, tool);
        }
        particles(player.getWorld(), player.getLocation().add(0, 1, 0), tool.particles("user"), 80, 1.0, 0.8, 0.8, tool);
        playSound(player, tool.sound("obliterate"));

        String count = Integer.toString(killed.size());
        if (bypass) {
            send(player, tool, "obliterated-bypass", "{count}", count);
        } else {
            send(player, tool, "obliterated", "{count}", count, "{charges}",
                    Integer.toString(next.charges()), "{max}", Integer.toString(max));
            if (broke) {
                send(player, tool, "broke");
            } else if (next.charges() == 0) {
                send(player, tool, "last-charge", "{time}", formatDuration(rules.rechargeMillis()));
            }
        }
        return broke ? Outcome.BROKE : Outcome.OBLITERATED;
    }

    /**
     * Every qualifying candidate in range, ordered nearest-first and capped; bounded by
     * construction (one range-limited world sweep) — never a global entity scan.
     */
    List<LivingEntity> scan(Player player, ObliterateParameters config) {
        Location origin = player.getLocation();
        World world = origin.getWorld();
        if (world == null) {
            return new ArrayList<>();
        }
        double radius = config.radius();
        double radiusSquared = radius * radius;
        List<LivingEntity> found = new ArrayList<>();
        for (Entity entity : world.getNearbyEntities(origin, radius, radius, radius)) {
            // The squared-distance check narrows the bounding box from getNearbyEntities, which is
            // a cube of half-size radius, down to a sphere. For example, with radius 6 an entity
            // at (5, 0, 5) sits inside the cube but is excluded because 50 > 36.
            if (!(entity instanceof LivingEntity living)
                    // Players are never candidates.
                    || entity instanceof Player
                    || !entity.isValid() || entity.isDead()
                    || !config.entityTypes().contains(typeKey(entity))
                    || config.requireUnnamed() && entity.getCustomName() != null
                    || config.excludeNpcs() && entity.hasMetadata("NPC")
                    || entity.getLocation().distanceSquared(origin) > radiusSquared) {
                continue;
            }
            found.add(living);
        }
        // Nearest first, so the cap keeps the closest targets.
        found.sort(Comparator.comparingDouble(entity -> entity.getLocation().distanceSquared(origin)));
        // With maxTargets 3 and five candidates, the three nearest are kept. The sublist is copied
        // so that the caller's removeIf works on an independent list.
        return found.size() > config.maxTargets()
                ? new ArrayList<>(found.subList(0, config.maxTargets())) : found;
    }

    /**
     * Adopts a tagged legacy instance in place when safe, or returns {@code null} when it must
     * not be used right now (an unsafe candidate is diagnosed, never upgraded). Items that are
     * not legacy Phantom Obliterators are returned unchanged.
     */
    @Nullable
    ItemStack importLegacyIfPresent(Player player, @Nullable ItemStack stack) {
        // Air and an empty hand both return null, and the caller treats null as IGNORED.
        if (stack == null || stack.getType().isAir()) {
            return null;
        }
        // An item that already carries a behavior id is never imported again, which makes the
        // migration idempotent.
        if (stack.getItemMeta() == null
                || stack.getItemMeta().getPersistentDataContainer().has(
                        ItemService.KEY_BEHAVIOR_ID, PersistentDataType.STRING)) {
            // No metadata, or already adopted: nothing for migration to do.
            return stack;
        }
        PersistentDataContainer pdc = stack.getItemMeta().getPersistentDataContainer();
        String customId = read(pdc, LEGACY_ITEM_ID, PersistentDataType.STRING);
        String nexoId = read(pdc, LEGACY_NEXO_ID, PersistentDataType.STRING);
        if (customId == null || !LEGACY_VARIANTS.contains(customId)) {
            // Foreign or tag-less: not ours to touch.
            return stack;
        }
        ObliterateTool target = tools.get(PHANTOM_OBLITERATOR_ID);
        if (target == null || !target.parameters().importLegacy()) {
            // When the target definition is missing or import is switched off, the legacy item is
            // blocked rather than passed through, so it cannot be used until it is adopted. The
            // warning key has no player in it, so this is logged once per server run.
            warnOnce("legacy:off", "Legacy Phantom Obliterator held by " + player.getName()
                    + " was left unchanged: " + (target == null ? "the " + PHANTOM_OBLITERATOR_ID
                    + " definition is not loaded." : "legacy.import is off."));
            return null;
        }
        // Only a single netherite sword whose nexo:id names the same variant as the legacy tag
        // is imported.
        if (stack.getType() != Material.NETHERITE_SWORD || !customId.equals(nexoId)
                || stack.getAmount() != 1) {
            // This key includes the player name, so the mismatch is reported once per player
            // rather than once overall.
            warnOnce("legacy:mismatch:" + player.getName(), "Legacy Phantom Obliterator held by "
                    + player.getName() + " was not imported: it needs to be a single netherite sword whose "
                    + "allium:custom_item_id and nexo:id name the same variant.");
            return null;
        }
        DisarmerCharges imported = LegacyDisarmerImport.importCharges(
                read(pdc, LEGACY_CHARGES, PersistentDataType.INTEGER),
                read(pdc, LEGACY_RECHARGE_AT, PersistentDataType.LONG),
                Boolean.TRUE.equals(read(pdc, LEGACY_BROKEN, PersistentDataType.BOOLEAN)),
                read(pdc, LEGACY_USES, PersistentDataType.LONG),
                target.parameters().rules().maxCharges());
        // Keep the item's own non-vanilla appearance; otherwise use the tool definition's.
        ProviderKey nativeAppearance = items.identify(stack).map(ItemRef::appearance)
                .filter(key -> !key.isVanilla()).orElse(null);
        ProviderKey appearance = nativeAppearance != null ? nativeAppearance : target.definition().appearance();
        // adopt mutates the stack in place. When it refuses, null is returned so the use is
        // ignored rather than run on an item that was not adopted.
        if (!items.adopt(stack, appearance, PHANTOM_OBLITERATOR_ID, imported.toState())) {
            return null;
        }
        // The stack was mutated in place; put it back and return what the hand now holds.
        player.getInventory().setItemInMainHand(stack);
        diagnostics.accept("Imported legacy Phantom Obliterator for " + player.getName() + " as "
                + appearance + " with " + imported.charges() + " charge(s)"
                + (imported.broken() ? " (broken)" : "")
                + (imported.rechargeAt() > 0L ? ", recharging until " + imported.rechargeAt() : "")
                + ", uses " + imported.uses() + ".");
        // The method re-reads the main hand instead of returning the stack, so the caller works
        // with what the inventory actually holds.
        return player.getInventory().getItemInMainHand();
    }

    /**
     * Swaps the visible variant only when the charge state calls for a different appearance.
     * A refused swap is reported once and leaves the hidden charge state authoritative.
     */
    private void syncAppearance(PlayerInventory inventory, ItemStack stack, DisarmerCharges state, ObliterateTool tool) {
        ProviderKey current = items.identify(stack).map(ItemRef::appearance).orElse(null);
        if (current == null) {
            return;
        }
        // An empty variant or an unchanged one means no swap. A swap only happens when the charge
        // state maps the current appearance to a different key.
        java.util.Optional<ProviderKey> variant = tool.parameters().variantFor(current, state);
        if (variant.isEmpty() || variant.get().equals(current)) {
            return;
        }
        ResolutionResult swapped = items.swapOrRefreshAppearance(stack, variant.get());
        if (swapped.isResolved()) {
            // A swap may produce a different stack, and that result replaces the main-hand item.
            inventory.setItemInMainHand(swapped.itemStack().orElseThrow());
        } else {
            warnOnce("variant:" + variant.get(), tool.name() + " charge variant " + variant.get()
                    + " is unavailable; keeping " + current + " (" + swapped.diagnosticMessage() + ")");
        }
    }

    /** Drops per-player state for a departed player, across tools. */
    public void forget(UUID playerId) {
        tools.values().forEach(tool -> tool.forget(playerId));
    }

    private void particles(World world, Location at, List<String> names, int count, double spread,
                           double spreadY, double speed, ObliterateTool tool) {
        if (world == null) {
            return;
        }
        for (String name : names) {
            Optional<Particle> particle = BukkitParticles.resolve(name);
            if (particle.isEmpty()) {
                // The warning keys are shared between "not available" and "could not be shown", so
                // whichever happens first for a name is the only one logged.
                warnOnce("particle:" + name, tool.name() + " particle '" + name
                        + "' is not available on this server.");
                continue;
            }
            try {
                world.spawnParticle(particle.get(), at, count, spread, spreadY, spread, speed);
            } catch (RuntimeException e) {
                warnOnce("particle:" + name, tool.name() + " particle '" + name + "' could not be shown: "
                        + e.getMessage());
            }
        }
    }

    private void playSound(Player player, ToolSound sound) {
        // An unknown sound key is diagnosed once per key, never silent and never spamming.
        if (sound.isNone()) {
            return;
        }
        try {
            player.playSound(player.getLocation(), sound.sound(), sound.volume(), sound.pitch());
        } catch (RuntimeException e) {
            warnOnce("sound:" + sound.sound(), "Tool sound '" + sound.sound() + "' could not play: "
                    + e.getMessage());
        }
    }

    private void warnOnce(String key, String message) {
        // ConcurrentHashMap.newKeySet makes add atomic, so each key is logged at most once even
        // under concurrent calls.
        if (warned.add(key)) {
            diagnostics.accept(message);
        }
    }

    /** The namespaced entity type key, falling back to a minecraft: key built from the enum name. */
    private static String typeKey(Entity entity) {
        try {
            // If the registry key cannot be read, the lowercased enum name under minecraft: is
            // used, so config type lists can still match.
            return entity.getType().getKey().toString();
        } catch (RuntimeException e) {
            return "minecraft:" + entity.getType().name().toLowerCase(Locale.ROOT);
        }
    }

    @Nullable
    private static String pdcString(@Nullable ItemStack stack, NamespacedKey key) {
        ItemMeta meta = stack == null ? null : stack.getItemMeta();
        return meta == null ? null : meta.getPersistentDataContainer().get(key, PersistentDataType.STRING);
    }

    /**
     * A tag stored with a different type reads as absent instead of failing.
     */
    @Nullable
    private static <T> T read(PersistentDataContainer pdc, NamespacedKey key, PersistentDataType<?, T> type) {
        try {
            return pdc.get(key, type);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /** Whole radii read as whole ("6"); fractional ("6.5") keep their fraction. */
    static String formatRadius(double radius) {
        // Math.rint equality detects whole numbers. For example, 6.0 prints as "6" while 6.5
        // prints as "6.5".
        return radius == Math.rint(radius) ? Long.toString((long) radius) : Double.toString(radius);
    }

    /** A short duration string, rounded up to whole seconds: "45s", "3m", "2m 30s". */
    static String formatDuration(long millis) {
        // Ceiling division: 1 ms becomes 1s, 60001 ms becomes 61s and prints "1m 1s", and 150000
        // ms prints "2m 30s". Negative inputs clamp to "0s".
        long seconds = Math.max(0L, (millis + 999L) / 1000L);
        if (seconds < 60) {
            return seconds + "s";
        }
        long minutes = seconds / 60;
        long remainder = seconds % 60;
        return remainder == 0 ? minutes + "m" : minutes + "m " + remainder + "s";
    }
}
