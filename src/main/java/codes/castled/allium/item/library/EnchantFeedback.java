/*
 * Turns an "@enchant|..." notice into a localized message; any other text returns false so the
 * caller can show it as is.
 */
package codes.castled.allium.item.library;

import codes.castled.allium.PluginStart;

import java.util.regex.Pattern;

import org.bukkit.command.CommandSender;

public final class EnchantFeedback {

    private EnchantFeedback() {}

    public static boolean send(final PluginStart plugin, final CommandSender sender, final String text) {
        if (text == null || !text.startsWith("@enchant|")) return false;
        // Limit -1 keeps trailing empty fields, so "@enchant|unsafe-enchant|id|item||" still
        // splits into the six parts required below.
        final String[] p = text.split(Pattern.quote("|"), -1);
        if (p.length != 6) return false;
        plugin.getMessageManager().sendByKey(sender, "give." + p[1],
                "{enchant}", p[2], "{item}", p[3], "{enchant2}", p[4], "{maxLevel}", p[5]);
        return true;
    }
}
