/*
 * Converts FormattedText into Spigot TextComponents, one per maximal run of consecutive glyphs
 * sharing color, legacy code and decorations.
 */
package codes.castled.allium.text;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

public final class SpigotComponents {
    private SpigotComponents() {}

    /**
     * Splits the shared renderer output on both color and decoration changes.
     * Spigot stores these as separate fields on {@link TextComponent}.
     */
    public static BaseComponent[] of(FormattedText text) {
        List<BaseComponent> out = new java.util.ArrayList<>();
        List<FormattedText.StyledGlyph> glyphs = text.glyphs();
        int i = 0;
        while (i < glyphs.size()) {
            FormattedText.StyledGlyph style = glyphs.get(i);
            StringBuilder run = new StringBuilder();
            // The glyph that opens a run always matches itself, so every pass consumes at least
            // one glyph; for example, red bold "ab" followed by red "c" gives two components, and
            // empty text gives an empty array.
            while (i < glyphs.size() && glyphs.get(i).hasSameStyle(style)) {
                run.appendCodePoint(glyphs.get(i).codePoint());
                i++;
            }

            TextComponent component = new TextComponent(run.toString());
            // A legacy color character takes precedence over rgb, and glyphs with neither get
            // white set explicitly.
            if (style.legacyColorChar() != 0) {
                component.setColor(ChatColor.getByChar(style.legacyColorChar()));
            } else if (style.rgb() != -1) {
                component.setColor(ChatColor.of(new Color(style.rgb())));
            } else {
                component.setColor(ChatColor.WHITE);
            }
            // All five decoration flags are set, including false ones, so each component states
            // its full style.
            component.setBold(style.hasDecoration(FormattedText.DEC_BOLD));
            component.setItalic(style.hasDecoration(FormattedText.DEC_ITALIC));
            component.setUnderlined(style.hasDecoration(FormattedText.DEC_UNDERLINED));
            component.setStrikethrough(style.hasDecoration(FormattedText.DEC_STRIKETHROUGH));
            component.setObfuscated(style.hasDecoration(FormattedText.DEC_OBFUSCATED));
            out.add(component);
        }
        return out.toArray(new BaseComponent[0]);
    }
}
