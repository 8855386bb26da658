package codes.castled.allium.rtp;

import java.util.List;
import java.util.Locale;
import java.util.random.RandomGenerator;

/**
 * The pure shape of the random teleport: where in the ring a pick lands, and
 * which blocks are too dangerous to arrive onto. Bukkit-free and stateless.
 */
public final class RtpGeometry {

    private RtpGeometry() {
    }

    /**
     * A point between {@code min} and {@code max} around the center. A circle
     * picks an angle and a square root of an interpolated radius, so the ring is
     * filled evenly; a square offsets one axis directly into the ring and turns
     * the result by a random quarter turn.
     *
     * @return the x and z offset from the center
     */
    public static double[] offset(final RtpSettings.Shape shape, final double min, final double max,
            final RandomGenerator random) {
        if (shape == RtpSettings.Shape.CIRCLE) {
            final double angle = random.nextDouble() * 2.0D * Math.PI;
            // Squaring before interpolating keeps the density even over the ring's area; min 0,
            // max 10 with a draw of 0.25 gives radius 5, not 2.5.
            final double radius = Math.sqrt(random.nextDouble() * (max * max - min * min) + min * min);
            return new double[]{Math.cos(angle) * radius, Math.sin(angle) * radius};
        }
        // along lies in [min, max) and across in [-min, max), so the strip never enters the inner
        // square of half-width min; four quarter turns of that strip cover the whole ring without
        // overlap.
        final double along = min + random.nextDouble() * (max - min);
        final double across = -min + random.nextDouble() * (max + min);
        // Each case is the previous one turned 90 degrees, so the four strips tile the square
        // ring.
        return switch (random.nextInt(4)) {
            case 0 -> new double[]{along, across};
            case 1 -> new double[]{-across, along};
            case 2 -> new double[]{-along, -across};
            default -> new double[]{across, -along};
        };
    }

    /**
     * Whether the block's material name matches any pattern. A pattern is an
     * exact name, or one with {@code *} for any run of characters, such as
     * "*_LEAVES".
     */
    public static boolean matches(final List<String> patterns, final String material) {
        // Names are compared uppercased; patterns are expected uppercase already, as read() stores
        // them.
        final String name = material.toUpperCase(Locale.ROOT);
        for (final String pattern : patterns) {
            // Only the first star is a wildcard; any later star is matched literally in the
            // suffix.
            final int star = pattern.indexOf('*');
            if (star < 0) {
                if (name.equals(pattern)) {
                    return true;
                }
            } else if (name.length() >= pattern.length() - 1
                    && name.startsWith(pattern.substring(0, star))
                    && name.endsWith(pattern.substring(star + 1))) {
                return true;
            }
        }
        return false;
    }
}
