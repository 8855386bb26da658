// Stand-in for PlaceholderAPI (me.clip.placeholderapi.PlaceholderAPI): replaces %identifier_params% (and {identifier_params}) through the registered expansions.
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;

public final class PlaceholderAPI {

    private static final Pattern PERCENT = Pattern.compile("%([^%_\\s]+)_([^%]*)%");
    private static final Pattern BRACKET = Pattern.compile("\\{([^{}_\\s]+)_([^{}]*)}");

    /** Lower-case identifier to the expansion registered under it. */
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() {
    }

    public static String setPlaceholders(OfflinePlayer player, String text) {
        return replace(PERCENT, player, text);
    }

    public static String setBracketPlaceholders(OfflinePlayer player, String text) {
        return replace(BRACKET, player, text);
    }

    static boolean register(PlaceholderExpansion expansion) {
        return EXPANSIONS.putIfAbsent(key(expansion.getIdentifier()), expansion) == null;
    }

    static boolean unregister(PlaceholderExpansion expansion) {
        return EXPANSIONS.remove(key(expansion.getIdentifier()), expansion);
    }

    /** Drops every expansion (PlaceholderAPI being disabled). */
    static void clear() {
        EXPANSIONS.clear();
    }

    /** An unknown identifier or a null answer leaves the placeholder as written. */
    private static String replace(Pattern pattern, OfflinePlayer player, String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        Matcher matcher = pattern.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = EXPANSIONS.get(key(matcher.group(1)));
            String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private static String key(String identifier) {
        return identifier.toLowerCase(Locale.ROOT);
    }
}
