/*
 * Backs the 45-slot card menus that work on one card item held in a player slot. The constructor
 * records the card as a fixed identity and keeps a private copy of its stack. The title is a glyph
 * rendered through Nexo when that plugin is enabled, and otherwise plain white text. Subclasses
 * rebuild their layout with clear, setItem, region and navigation, and call refreshCard before
 * acting, which re-reads the slot and closes the menu if the card changed. handleClick cancels
 * every click, sends top-inventory clicks of a few types to per-slot handlers, and passes clicks
 * below the menu to onPlayerClick.
 */
package codes.castled.allium.tradingcards.gui;

import codes.castled.allium.PluginStart;
import codes.castled.allium.inventory.gui.BaseGUI;
import codes.castled.allium.tradingcards.TradingCardsModule;
import codes.castled.allium.tradingcards.item.CardSlot;
import codes.castled.allium.tradingcards.item.CardText;
import codes.castled.allium.tradingcards.item.TradingCardData;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;

abstract class CardGui extends BaseGUI {

    /**
     * Navigation row: region fills two slots from each start, so Back covers 38–39 and Next covers
     * 41–42, with Close alone at 40 between them.
     */
    static final int SLOT_BACK = 38;
    static final int SLOT_CLOSE = 40;
    static final int SLOT_NEXT = 41;

    protected final TradingCardsModule module;
    protected final CardSlot source;
    protected TradingCardData card;
    protected org.bukkit.inventory.ItemStack cardStack;
    /**
     * This is the card as it was at open time and is never reassigned, so refreshCard keeps
     * comparing against the original after card has been replaced by a fresh read.
     */
    private final TradingCardData identity;

    CardGui(Player player, TradingCardsModule module, TradingCardData card, org.bukkit.inventory.ItemStack cardStack, CardSlot source, String title, String glyphId) {
        super(player, title, 5, PluginStart.getInstance());
        this.module = module;
        this.source = source;
        this.card = card;
        this.identity = card;
        // A private copy, so later lore refreshes and display edits never touch the stack the
        // caller passed in.
        this.cardStack = cardStack.clone();

        net.kyori.adventure.text.Component menuTitle = CardText.component("<white>" + title);
        // The glyph title is only attempted while Nexo is enabled; a runtime or linkage failure
        // while rendering it is logged, and the plain title is kept.
        if (Bukkit.getPluginManager().isPluginEnabled("Nexo")) {
            try {
                net.kyori.adventure.text.Component artTitle = NexoCardMenuTitle.title(glyphId);
                if (artTitle != null) menuTitle = artTitle;
            } catch (RuntimeException | LinkageError exception) {
                plugin.getLogger().log(Level.WARNING, "Could not render card menu title <shift:-10><glyph:" + glyphId + ">", exception);
            }
        }
        // 45 slots is five rows of nine, which is why raw slots 0–44 belong to the menu.
        inventory = Bukkit.createInventory(this, 45, menuTitle);
    }

    /**
     * Clears handlers as well as items, so a rebuilt layout never inherits a handler on a slot it
     * leaves empty.
     */
    protected final void clear() {
        clickHandlers.clear();
        inventory.clear();
    }

    /**
     * Fails and closes the menu when the source slot no longer reads as a card with the same
     * identity. Otherwise it adopts the current data, so fields outside the identity check
     * (anything besides id, mob, tier, quality and bound) show their latest values.
     */
    protected final boolean refreshCard() {
        org.bukkit.inventory.ItemStack current = source.stack(player);
        java.util.Optional<TradingCardData> parsed = TradingCardData.read(current);
        if (parsed.isEmpty() || !sameIdentity(identity, parsed.get())) {
            message(false, "That card is no longer in its original slot.");
            player.closeInventory();
            return false;
        }
        card = parsed.get();
        cardStack = current.clone();
        TradingCardData.refreshLore(cardStack, card);
        return true;
    }

    /**
     * Two reads count as the same card when cardId, mob, tier, quality and bound all match; other
     * fields may differ.
     */
    private static boolean sameIdentity(TradingCardData a, TradingCardData b) {
        return a.cardId().equals(b.cardId()) && a.mob().equals(b.mob()) && a.tier() == b.tier()
                && a.quality() == b.quality() && a.bound() == b.bound();
    }

    /**
     * A null handler removes any earlier one, so the slot becomes inert even if it held a button
     * before.
     */
    @Override public final void setItem(int slot, org.bukkit.inventory.ItemStack stack, Consumer<InventoryClickEvent> clickHandler) {
        inventory.setItem(slot, stack);
        if (clickHandler == null) clickHandlers.remove(slot);
        else clickHandlers.put(slot, clickHandler);
    }

    @Override public final void handleClick(InventoryClickEvent event) {
        // The event is cancelled before any early return, so no item moves on any path, including
        // clicks in the player's own inventory.
        event.setCancelled(true);
        // Ignores events that arrive once this menu is no longer the top inventory.
        if (!player.getOpenInventory().getTopInventory().equals(inventory)) return;

        int clicked = event.getRawSlot();
        // A negative raw slot is a click outside the window.
        if (clicked < 0) return;
        // Raw slots at or above the menu size lie in the player's inventory and go to the subclass
        // hook instead of slot handlers.
        if (clicked >= size) { onPlayerClick(event); return; }

        ClickType type = event.getClick();
        // Only left, shift-left, right, drop and control-drop reach slot handlers; every other
        // click type, such as a number-key press, is swallowed.
        if (type != ClickType.LEFT && type != ClickType.SHIFT_LEFT && type != ClickType.RIGHT
                && type != ClickType.DROP && type != ClickType.CONTROL_DROP) return;

        Consumer<InventoryClickEvent> handler = clickHandlers.get(clicked);
        if (handler != null) handler.accept(event);
    }

    /**
     * By default, clicks in the player's inventory do nothing beyond the cancellation.
     */
    protected void onPlayerClick(InventoryClickEvent event) {}

    protected final org.bukkit.inventory.ItemStack icon(Material material, String name, String... lore) {
        return decorate(new org.bukkit.inventory.ItemStack(material), name, "simple", lore);
    }

    protected final org.bukkit.inventory.ItemStack button(String name, String... lore) {
        org.bukkit.inventory.ItemStack stack = new org.bukkit.inventory.ItemStack(Material.FEATHER);
        var meta = stack.getItemMeta();
        meta.setCustomModelData(9999);
        stack.setItemMeta(meta);
        return decorate(stack, name, "simple", lore);
    }

    protected final org.bukkit.inventory.ItemStack decorate(org.bukkit.inventory.ItemStack stack, String name, String frame, String... lore) {
        var meta = stack.getItemMeta();
        meta.displayName(CardText.component(name));
        List<net.kyori.adventure.text.Component> lines = new ArrayList<>();
        // First lore line carries the frame marker.
        lines.add(net.kyori.adventure.text.Component.text("[frame:" + frame + "]"));
        for (String line : lore) lines.add(CardText.component(line));
        meta.lore(lines);
        meta.addItemFlags(org.bukkit.inventory.ItemFlag.HIDE_ATTRIBUTES,
                org.bukkit.inventory.ItemFlag.HIDE_ENCHANTS,
                org.bukkit.inventory.ItemFlag.HIDE_UNBREAKABLE);
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * The rows parameter actually counts consecutive slots: region(41, 2, …) fills 41 and 42. Each
     * slot gets its own clone and the same handler.
     */
    protected final void region(int start, int rows, org.bukkit.inventory.ItemStack stack, Consumer<InventoryClickEvent> handler) {
        for (int i = start; i < start + rows; i++) setItem(i, stack.clone(), handler);
    }

    /**
     * The close runnable is wired to the two Next slots, while the Close button at 40 always just
     * closes the inventory.
     */
    protected final void navigation(Runnable back, Runnable close, String nextName) {
        // Back and next buttons span two slots each.
        region(SLOT_BACK, 2, button("<yellow>Back", "<dark_gray>Return to the card menu"), e -> back.run());
        setItem(SLOT_CLOSE, button("<red>Close", "<dark_gray>Close this menu"), e -> player.closeInventory());
        region(SLOT_NEXT, 2, button("<aqua>" + nextName, "<dark_gray>Click to continue"), e -> close.run());
    }

    protected final void mainMenu() {
        // Re-validates first, so the main menu opens with the card's current data, or not at all
        // if the card has gone.
        if (!refreshCard()) return;
        new CardMenuGui(player, module, card, cardStack, source).open();
    }

    protected final void message(boolean success, String text) {
        // Success uses a green prefix and the enchanting-table sound at pitch 1.3; failure uses
        // red and the bass note at pitch 0.7, both at volume 0.6.
        player.sendMessage(CardText.component((success ? "<green>" : "<red>") + text));
        player.playSound(player.getLocation(), success ? org.bukkit.Sound.BLOCK_ENCHANTMENT_TABLE_USE : org.bukkit.Sound.BLOCK_NOTE_BLOCK_BASS, 0.6f, success ? 1.3f : 0.7f);
    }
}
