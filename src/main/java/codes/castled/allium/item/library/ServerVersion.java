package codes.castled.allium.item.library;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Minecraft version the server runs, from Bukkit's version string such as
 * {@code 1.21.4-R0.1-SNAPSHOT}. It decides which raw item data syntax the server takes.
 */
public record ServerVersion(int major, int minor, int patch) {

    /**
     * Only the leading numbers count: "1.21.4-R0.1-SNAPSHOT" gives 1, 21, 4, and "1.21" gives
     * patch 0.
     */
    private static final Pattern LEADING = Pattern.compile("^(\\d+)\\.(\\d+)(?:\\.(\\d+))?");

    /**
     * @throws IllegalArgumentException when the text does not start with {@code major.minor}
     */
    public static ServerVersion parse(String bukkitVersion) {
        // Null is read as empty text, so it fails with the same IllegalArgumentException.
        Matcher matcher = LEADING.matcher(bukkitVersion == null ? "" : bukkitVersion.trim());
        if (!matcher.find()) {
            throw new IllegalArgumentException("unrecognised server version '" + bukkitVersion + "'");
        }
        try {
            return new ServerVersion(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)),
                    matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3)));
        } catch (NumberFormatException tooLong) {
            // Digit runs too long for an int, such as "99999999999.1", are reported as
            // unrecognised too.
            throw new IllegalArgumentException("unrecognised server version '" + bukkitVersion + "'");
        }
    }

    /** Data components ({@code [...]}) replaced NBT ({@code {...}}) in item text with 1.20.5. */
    public boolean hasDataComponents() {
        // 1.20.4 gives false; 1.20.5 and 1.21 give true, and so does any 2.x.
        if (major != 1) {
            return major > 1;
        }
        if (minor != 20) {
            return minor > 20;
        }
        return patch >= 5;
    }

    /** {@code 1.21.4}, or {@code 1.21} for a release without a patch number. */
    @Override
    public String toString() {
        return patch == 0 ? major + "." + minor : major + "." + minor + "." + patch;
    }
}
