// Stand-in for the Paper API (org.bukkit.ChatColor): legacy section-sign colour codes, translating and stripping them.
package org.bukkit;

import java.util.regex.Pattern;

/**
 * Only five colours here, where Bukkit's ChatColor has all sixteen colours and the format codes.
 */
public enum ChatColor {
    DARK_BLUE('1'),
    DARK_GREEN('2'),
    DARK_GRAY('8'),
    GRAY('7'),
    RED('c');

    public static final char COLOR_CHAR = '\u00A7';

    private static final Pattern STRIP = Pattern.compile("(?i)" + COLOR_CHAR + "[0-9A-FK-ORX]");

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return new String(new char[] {COLOR_CHAR, code});
    }

    public static String stripColor(String input) {
        return input == null ? null : STRIP.matcher(input).replaceAll("");
    }

    /** Replaces altColorChar followed by a colour or format code with the section sign. */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        char[] chars = textToTranslate.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altColorChar && "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx".indexOf(chars[i + 1]) > -1) {
                chars[i] = COLOR_CHAR;
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }
}
