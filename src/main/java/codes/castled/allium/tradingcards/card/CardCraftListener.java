/*
 * Makes a trading card for a mob from a crafting grid with plain paper in the centre and eight
 * heads of that same mob around it. On grid changes it shows a card preview. Its quality is rolled
 * once per player and mob and kept in pendingQuality, so the preview keeps its value when the grid
 * is updated again. Taking the result cancels the normal craft. The listener then consumes one of
 * each ingredient itself, gives the shown card and builds the next preview, which rolls fresh
 * because the held quality was cleared. The head classifier can be injected; the public
 * constructor uses MobHeadRegistry.
 */
package codes.castled.allium.tradingcards.card;

import codes.castled.allium.PluginStart;
import codes.castled.allium.spawnercraft.MobHeadRegistry;
import codes.castled.allium.tradingcards.TradingCardsModule;
import codes.castled.allium.tradingcards.item.TradingCardData;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.ItemStack;

public final class CardCraftListener implements Listener {

    /**
     * Grid slots are numbered 0 to 8 row by row, so 4 is the centre and SURROUNDING holds the
     * other eight.
     */
    private static final int CENTER = 4;

    private static final int[] SURROUNDING = {0, 1, 2, 3, 5, 6, 7, 8};

    @FunctionalInterface
    interface HeadType {
        EntityType mobOf(ItemStack head, boolean allowVanilla);
    }

    private final TradingCardsModule module;
    private final boolean vanillaHeads;
    private final HeadType heads;
    private final Map<UUID, Map<EntityType, Integer>> pendingQuality = new HashMap<>();

    public CardCraftListener(TradingCardsModule module) {
        this(module, MobHeadRegistry::getEntityType);
    }

    CardCraftListener(TradingCardsModule module, HeadType heads) {
        this.module = module;
        // The vanilla-heads setting is read only here, so later config changes do not affect this
        // listener.
        this.vanillaHeads = PluginStart.getInstance().getConfig().getBoolean("spawnercraft.vanilla-heads-craft-spawners", false);
        this.heads = heads;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPrepareCraft(PrepareItemCraftEvent event) {
        if (!(event.getView().getPlayer() instanceof Player player)) {
            return;
        }
        ItemStack card = buildCard(player.getUniqueId(),
                headsAroundPaper(event.getInventory().getMatrix(), vanillaHeads, heads));
        // A null card means the grid is not this pattern, so the result from other recipes is left
        // as it is.
        if (card != null) {
            event.getInventory().setResult(card);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onResultClick(InventoryClickEvent event) {
        if (!(event.getInventory() instanceof CraftingInventory crafting)) {
            return;
        }
        if (event.getSlotType() != InventoryType.SlotType.RESULT) {
            return;
        }
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        ItemStack shown = event.getCurrentItem();
        EntityType mob = headsAroundPaper(crafting.getMatrix(), vanillaHeads, heads);

        if (mob == null) {
            return;
        }
        // The shown item must be a card for the same mob as the grid, so clicks on unrelated
        // crafting results are not handled.
        if (TradingCardData.read(shown).filter(card -> isCardOf(card, mob.name())).isEmpty()) {
            return;
        }

        // Cancelling stops the normal take; the ingredients and the item hand-out are handled
        // below instead.
        event.setCancelled(true);

        Map<EntityType, Integer> held = pendingQuality.get(player.getUniqueId());
        if (held != null) {
            // Dropping the held quality makes the next buildCard roll a new value for the next
            // card.
            held.remove(mob);
        }

        ItemStack[] matrix = crafting.getMatrix();
        // headsAroundPaper already required all nine slots to be filled, so one item is taken from
        // each slot.
        for (int i = 0; i < matrix.length; i++) {
            if (matrix[i] != null && matrix[i].getAmount() > 0) {
                matrix[i].setAmount(matrix[i].getAmount() - 1);
            }
        }
        crafting.setMatrix(matrix);

        // addItem returns the stacks that did not fit, and these are dropped at the player's feet.
        player.getInventory().addItem(shown.clone())
                .values()
                .forEach(overflow -> player.getWorld().dropItemNaturally(player.getLocation(), overflow));
        crafting.setResult(buildCard(player.getUniqueId(), headsAroundPaper(crafting.getMatrix(), vanillaHeads, heads)));
    }

    static boolean isCardOf(TradingCardData card, String mobName) {
        return card.mob() != null && card.mob().equalsIgnoreCase(mobName);
    }

    static EntityType headsAroundPaper(ItemStack[] matrix, boolean allowVanilla, HeadType classifier) {
        if (matrix == null || matrix.length != 9) {
            return null;
        }
        ItemStack center = matrix[CENTER];
        if (center == null || center.getType() != Material.PAPER || TradingCardData.isCard(center)) {
            return null;
        }

        EntityType mob = null;
        for (int slot : SURROUNDING) {
            ItemStack head = matrix[slot];
            if (head == null) {
                // An empty slot, an unknown head or a second mob type all yield null. Eight zombie
                // heads around paper give ZOMBIE, but one skeleton head among them gives null.
                return null;
            }
            EntityType type = classifier.mobOf(head, allowVanilla);
            if (type == null) {
                return null;
            }
            if (mob == null) {
                mob = type;
            } else if (mob != type) {
                return null;
            }
        }
        return mob;
    }

    private ItemStack buildCard(UUID player, EntityType mob) {
        if (mob == null) {
            return null;
        }
        CardDefinition definition = module.registry().byMob(mob.name().toLowerCase(Locale.ROOT)).orElse(null);
        if (definition == null) {
            return null;
        }

        ThreadLocalRandom random = ThreadLocalRandom.current();
        int quality = pendingQuality.computeIfAbsent(player, id -> new HashMap<>())
                .computeIfAbsent(mob, type -> 1 + random.nextInt(100));

        QualityBand band = QualityBand.find(module.config().quality(), quality);
        // No card is offered when no configured quality band covers the rolled value.
        if (band == null) {
            return null;
        }

        CardRoller.RolledCard rolled = new CardRoller.RolledCard(definition, Tier.SIMPLE, quality, band);
        return module.factory().create(rolled, module.config(), random).orElse(null);
    }
}
