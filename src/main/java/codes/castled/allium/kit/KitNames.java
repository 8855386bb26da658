/*
 * Kit names are 1 to 32 lowercase letters, digits, underscores or hyphens; isValid tests this and
 * null fails, while validate throws IllegalArgumentException and otherwise returns the name
 * unchanged for inline use.
 */
package codes.castled.allium.kit;

import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/** Validation of kit names. */
public final class KitNames {

    public static final Pattern VALID_NAME = Pattern.compile("^[a-z0-9_-]{1,32}$");

    private KitNames() {
    }

    public static boolean isValid(@Nullable String name) {
        return name != null && VALID_NAME.matcher(name).matches();
    }

    public static String validate(@Nullable String name) {
        if (!isValid(name)) {
            throw new IllegalArgumentException("Invalid kit name '" + name + "': must match " + VALID_NAME.pattern());
        }
        return name;
    }
}
