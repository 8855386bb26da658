/*
 * Holds one shared java.util.Random, created once when the class loads.
 */
package codes.castled.allium.lib.invui.util;

import java.util.Random;

public class MathUtils {

    public static final Random RANDOM;

    static {
        RANDOM = new Random();
    }

}
