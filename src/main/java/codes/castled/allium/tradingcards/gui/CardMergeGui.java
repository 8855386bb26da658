/*
 * Runs the merge screen: the menu's own card sits in slot 11, the player picks a second card from
 * their inventory, and slot 22 previews the merged result. The second pick is stored only as an
 * inventory slot plus a snapshot, and both initialize and confirm drop or reject it once that slot
 * stops holding a similar stack. initialize redraws everything and is rerun after each selection
 * change or failed attempt. confirm leaves the actual consumption to the module's mergeCards, then
 * hands over the result and closes the menu.
 */
package codes.castled.allium.tradingcards.gui;

import codes.castled.allium.tradingcards.TradingCardsModule;
import codes.castled.allium.tradingcards.card.CardFactory;
import codes.castled.allium.tradingcards.item.CardSlot;
import codes.castled.allium.tradingcards.item.TradingCardData;
import codes.castled.allium.tradingcards.merge.MergeRules;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;

public final class CardMergeGui extends CardGui {

    public static final int SLOT_FIRST = 11;
    public static final int SLOT_SECOND = 15;
    public static final int SLOT_RESULT = 22;

    /**
     * Both fields are null together when no second card is selected.
     */
    private CardSlot.Inventory secondSource;
    private org.bukkit.inventory.ItemStack secondSnapshot;

    public CardMergeGui(Player player, TradingCardsModule module, TradingCardData card, org.bukkit.inventory.ItemStack cardStack, CardSlot source) {
        super(player, module, card, cardStack, source, "Merge Cards", "gui_merge");
    }

    @Override public void initialize() {
        clear();
        // If the first card is gone, refreshCard has already closed the menu.
        if (!refreshCard()) return;

        setItem(SLOT_FIRST, cardStack.clone(), null);
        // Every branch below overwrites the Next slots, so this only supplies Back and Close.
        navigation(this::mainMenu, this::confirm, "Confirm Merge");

        // An equipped card returns before the second slot is drawn, so no second card can be
        // chosen or cleared.
        if (source.equipped()) {
            setItem(SLOT_RESULT, icon(Material.BARRIER, "<red>This card is equipped", "<gray>Take it out of /reliques to merge it"), null);
            region(SLOT_NEXT, 2, button("<red>Cannot Merge", "<gray>Take this card out of /reliques first"),
                    e -> message(false, "Take this card out of /reliques first."));
            return;
        }

        org.bukkit.inventory.ItemStack secondStack = secondSource == null ? null : secondSource.stack(player);
        // isSimilar ignores stack size; a moved, replaced or altered second card clears the
        // selection instead of being previewed.
        if (secondStack == null || !secondStack.isSimilar(secondSnapshot)) {
            secondSource = null;
            secondSnapshot = null;
            secondStack = null;
        }
        // Clicking the second slot, whether it shows the prompt or the chosen card, clears the
        // selection and redraws.
        setItem(SLOT_SECOND, secondStack == null
                ? button("<yellow>Select a second card", "<gray>Click another card in your inventory", "",
                "<gray>Same mob \u2022 same tier", "<gray>Both level <white>" + module.mergeRules().maximumLevel(),
                "<gray>Keeps the higher quality", "<dark_gray>Your cards stay with you until confirmation")
                : secondStack.clone(), e -> {
            secondSource = null;
            secondSnapshot = null;
            initialize();
        });

        // second is null whenever no card was read, and the verdict alone decides whether it is
        // used further.
        TradingCardData second = TradingCardData.read(secondStack).orElse(null);
        MergeRules.Verdict verdict = module.mergeRules().check(card, second);
        if (verdict.allowed()) {
            int quality = module.mergeRules().mergedQuality(card, second);
            // The preview is a freshly built card: same definition, the verdict's tier, the rules'
            // target level, the merged quality and that tier's starting signatures. It is bound if
            // either input was bound, and empty if the definition or the factory yields nothing.
            java.util.Optional<org.bukkit.inventory.ItemStack> result = module.registry().byId(card.cardId()).flatMap(def ->
                    module.factory().create(def, verdict.resultTier(), module.mergeRules().targetLevel(), quality, CardFactory.startingSignatures(verdict.resultTier()), card.bound() || second.bound(), module.config(), ThreadLocalRandom.current()));
            // The result slot is clickable only when a preview was built; a barrier takes its
            // place otherwise.
            setItem(SLOT_RESULT, result.orElseGet(() -> icon(Material.BARRIER, "<red>Result item unavailable", "<gray>Your cards have not been consumed")), result.isPresent() ? e -> confirm() : null);
            region(SLOT_NEXT, 2, button("<green>Confirm Merge", "<gray>Receive a <white>" + verdict.resultTier().name() + " card",
                    "<gray>Starting level: <white>" + module.mergeRules().targetLevel(), "<gray>Quality: <white>" + quality,
                    "", "<red>Consumes both input cards", "<yellow>Click here or take the card to forge"), e -> confirm());
        } else {
            setItem(SLOT_RESULT, icon(Material.PAPER, "<yellow>Merge Preview", "<gray>" + verdict.message(), "", "<dark_gray>Two cards become one higher tier"), null);
            // A refused merge shows the verdict's message both in the preview and when Next is
            // clicked.
            region(SLOT_NEXT, 2, button("<red>Cannot Merge", "<gray>" + verdict.message()), e -> message(false, verdict.message()));
        }
    }

    @Override protected void onPlayerClick(InventoryClickEvent event) {
        // A second card can only be picked when the first lives in the player inventory and is not
        // equipped. The click must be left or shift-left, on a different slot, and on an item that
        // reads as a card.
        if (source.equipped() || !(source instanceof CardSlot.Inventory self)) return;
        if ((event.getClick() != ClickType.LEFT && event.getClick() != ClickType.SHIFT_LEFT)
                || event.getSlot() == self.slot()
                || TradingCardData.read(event.getCurrentItem()).isEmpty()) return;
        // getSlot is the index within the player inventory, the same index CardSlot.Inventory
        // takes.
        secondSource = new CardSlot.Inventory(event.getSlot());
        secondSnapshot = event.getCurrentItem().clone();
        initialize();
    }

    private void confirm() {
        // Everything is re-checked at confirm time, because either card may have changed since the
        // preview was drawn.
        if (!refreshCard() || source.equipped() || secondSource == null) return;
        org.bukkit.inventory.ItemStack secondStack = secondSource.stack(player);
        if (secondStack == null || !secondStack.isSimilar(secondSnapshot)) {
            message(false, "The second card changed. Select it again.");
            initialize();
            return;
        }
        org.bukkit.inventory.ItemStack result = module.mergeCards(player, source.stack(player), secondStack);
        // A null result means the merge did not happen; the selection is kept and the screen
        // redrawn.
        if (result == null) { initialize(); return; }

        secondSource = null;
        secondSnapshot = null;
        // addItem returns what did not fit, and each leftover is dropped at the player's feet so a
        // full inventory loses nothing.
        player.getInventory().addItem(result).values().forEach(rest -> player.getWorld().dropItemNaturally(player.getLocation(), rest));
        message(true, "Forged a " + TradingCardData.read(result).orElseThrow().tier().name() + " card!");
        player.closeInventory();
    }
}
