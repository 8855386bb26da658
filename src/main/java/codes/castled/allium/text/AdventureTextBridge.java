package codes.castled.allium.text;

import java.util.List;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Sends a FormattedText as an Adventure component through the receiver's Audience, one component
 * per run of equal style, the same split SpigotComponents makes for BungeeCord components.
 * Only TextSender calls this, and only after it found the Adventure classes; it catches what a
 * server without a working Audience throws and falls back to legacy text.
 */
final class AdventureTextBridge {

    private AdventureTextBridge() {
    }

    /**
     * On Paper every CommandSender is an Audience. False (legacy text follows) only without a
     * receiver; a server whose Audience fails throws, which TextSender also answers with legacy
     * text.
     */
    static boolean trySend(CommandSender sender, FormattedText text) {
        if (sender == null) {
            return false;
        }
        // This assignment compiles only because CommandSender extends Audience on this platform.
        Audience audience = sender;
        audience.sendMessage(component(text));
        return true;
    }

    /** An empty text clears the action bar. */
    static boolean trySendActionBar(Player player, FormattedText text) {
        if (player == null) {
            return false;
        }
        Audience audience = player;
        audience.sendActionBar(component(text));
        return true;
    }

    static Component component(FormattedText text) {
        // An empty text gives Component.empty(), not a builder with no children.
        if (text.isEmpty()) {
            return Component.empty();
        }
        List<FormattedText.StyledGlyph> glyphs = text.glyphs();
        TextComponent.Builder out = Component.text();
        int i = 0;
        while (i < glyphs.size()) {
            // The first glyph of a run is its style. Later glyphs join the run while hasSameStyle
            // holds, so "ab" in red and then "c" in blue give two children.
            FormattedText.StyledGlyph style = glyphs.get(i);
            StringBuilder run = new StringBuilder();
            // The first glyph always matches its own style, so each pass moves forward.
            while (i < glyphs.size() && glyphs.get(i).hasSameStyle(style)) {
                run.appendCodePoint(glyphs.get(i).codePoint());
                i++;
            }
            // Every child carries a fully set style, so no child takes colour or decorations from
            // the one before it.
            out.append(Component.text(run.toString(), style(style)));
        }
        return out.build();
    }

    private static Style style(FormattedText.StyledGlyph glyph) {
        // A legacy colour wins over rgb when both are set, as in toLegacy and SpigotComponents;
        // uncoloured text is set to white rather than left to inherit.
        TextColor color = glyph.legacyColorChar() != 0 ? named(glyph.legacyColorChar())
                : glyph.rgb() != -1 ? TextColor.color(glyph.rgb()) : NamedTextColor.WHITE;
        // Every decoration is set explicitly, so none is inherited from the client's defaults
        // (item lore, for one, would otherwise turn italic).
        return Style.style()
                .color(color)
                .decoration(TextDecoration.BOLD, glyph.hasDecoration(FormattedText.DEC_BOLD))
                .decoration(TextDecoration.ITALIC, glyph.hasDecoration(FormattedText.DEC_ITALIC))
                .decoration(TextDecoration.UNDERLINED, glyph.hasDecoration(FormattedText.DEC_UNDERLINED))
                .decoration(TextDecoration.STRIKETHROUGH, glyph.hasDecoration(FormattedText.DEC_STRIKETHROUGH))
                .decoration(TextDecoration.OBFUSCATED, glyph.hasDecoration(FormattedText.DEC_OBFUSCATED))
                .build();
    }

    /**
     * Maps a legacy colour code to its named colour. Any char outside 0-9 and a-f gives white.
     */
    private static TextColor named(char code) {
        // Lower-casing lets an upper-case code such as 'A' match the same colour as 'a'.
        return switch (Character.toLowerCase(code)) {
            case '0' -> NamedTextColor.BLACK;
            case '1' -> NamedTextColor.DARK_BLUE;
            case '2' -> NamedTextColor.DARK_GREEN;
            case '3' -> NamedTextColor.DARK_AQUA;
            case '4' -> NamedTextColor.DARK_RED;
            case '5' -> NamedTextColor.DARK_PURPLE;
            case '6' -> NamedTextColor.GOLD;
            case '7' -> NamedTextColor.GRAY;
            case '8' -> NamedTextColor.DARK_GRAY;
            case '9' -> NamedTextColor.BLUE;
            case 'a' -> NamedTextColor.GREEN;
            case 'b' -> NamedTextColor.AQUA;
            case 'c' -> NamedTextColor.RED;
            case 'd' -> NamedTextColor.LIGHT_PURPLE;
            case 'e' -> NamedTextColor.YELLOW;
            default -> NamedTextColor.WHITE;
        };
    }
}
