/*
 * Builds a glyph title from the given id, shifted left, parsed through Nexo's MiniMessage instance
 * so its glyph and shift tags resolve.
 */
package codes.castled.allium.tradingcards.gui;

import com.nexomc.nexo.utils.AdventureUtils;

import net.kyori.adventure.text.Component;

final class NexoCardMenuTitle {

    private NexoCardMenuTitle() {}

    static Component title(String id) {
        return AdventureUtils.INSTANCE.getMINI_MESSAGE()
                .deserialize("<white><shift:-10><glyph:" + id + ">");
    }
}
