package codes.castled.allium.item.library;

import codes.castled.allium.item.spec.ItemSpecLexer;
import codes.castled.allium.text.TextFormatter;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.meta.ItemMeta;

/**
 * Shared rendering of a {@code name} / {@code lore} token's payload.
 *
 * @see ItemSpecLexer
 */
public final class TextTokens {

  /** The most lore lines an item may carry. */
  public static final int MAX_LORE_LINES = 32;

  private TextTokens() {
  }

  /**
   * Sets the display name. Underscores read as spaces unless the value is quoted.
   */
  public static void name(ItemMeta meta, String value, boolean quoted) {
    meta.setDisplayName(TextFormatter.toLegacy(spaces(value, quoted)));
  }

  /**
   * Sets the lore, splitting on top-level {@code |}. A quoted token makes every line quoted.
   */
  public static void lore(ItemMeta meta, String value, boolean quoted) {
    List<String> lines = new ArrayList<>();
    for (String line : ItemSpecLexer.splitTopLevel(value, '|')) {
      // A line is quoted when the whole token is quoted or the line itself is. This decides
      // whether its underscores stay as they are.
      boolean lineQuoted = quoted || ItemSpecLexer.isQuoted(line);
      lines.add(TextFormatter.toLegacy(spaces(ItemSpecLexer.unquote(line), lineQuoted)));
    }
    // The count is checked after all lines are built, so an over-long lore throws and leaves the
    // meta's existing lore unchanged.
    if (lines.size() > MAX_LORE_LINES) {
      throw new ItemBuildException("lore: at most " + MAX_LORE_LINES + " lines");
    }
    meta.setLore(lines);
  }

  private static String spaces(String value, boolean quoted) {
    // Only quoting keeps literal underscores. Otherwise every underscore becomes a space.
    return quoted ? value : value.replace('_', ' ');
  }
}
