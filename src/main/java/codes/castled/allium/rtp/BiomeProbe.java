package codes.castled.allium.rtp;

import java.lang.reflect.Method;

import org.bukkit.Keyed;
import org.bukkit.World;
import org.jetbrains.annotations.Nullable;

/**
 * The {@code getComputedBiome} lookup, when the server has it. Without it the
 * biome pre-filter is simply off.
 */
final class BiomeProbe {

    /**
     * Resolved once at class load; null turns the biome pre-filter off for the whole search.
     */
    @Nullable
    private static final Method COMPUTED = find();

    private BiomeProbe() {
    }

    @Nullable
    private static Method find() {
        try {
            return World.class.getMethod("getComputedBiome", int.class, int.class, int.class);
        } catch (final NoSuchMethodException | RuntimeException absent) {
            return null;
        }
    }

    static boolean available() {
        return COMPUTED != null;
    }

    /** The computed biome's key at a point, or null when the server cannot say. */
    @Nullable
    static String computed(final World world, final int x, final int y, final int z) {
        // Null means "unknown", which callers treat as not rejecting the column.
        if (COMPUTED == null) {
            return null;
        }
        try {
            final Object biome = COMPUTED.invoke(world, x, y, z);
            // The key goes through biomeKey so it compares equal to configured names, which are
            // normalized the same way.
            return biome instanceof Keyed keyed ? RtpSettings.biomeKey(keyed.getKey().getKey()) : null;
        } catch (final ReflectiveOperationException | RuntimeException failed) {
            return null;
        }
    }
}
