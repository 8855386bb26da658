package codes.castled.allium.text;

import java.util.Arrays;

/**
 * Assigns an RGB color to each glyph position in a rendered string.
 *
 * <p>Static factories cover solid colors, multi-stop gradients and a rainbow.
 * This interface has one method and can be supplied as a lambda by callers
 * that need extra behavior.</p>
 */
@FunctionalInterface
public interface GlyphColorSource {

    /**
     * Returns a packed {@code 0xRRGGBB} color for the given index.
     *
     * @param index  zero-based position of this glyph in the string
     * @param length total number of drawable glyphs in the string
     * @return packed RGB integer
     */
    int colorAt(int index, int length);

    // -------------------------------------------------------------------------
    // Static factories
    // -------------------------------------------------------------------------

    /**
     * Every glyph gets the same color.
     *
     * @param rgb packed {@code 0xRRGGBB}
     */
    static GlyphColorSource solid(int rgb) {
        // The top byte is dropped, so alpha or sign bits never reach the output. Example: -1 gives
        // 0xFFFFFF.
        final int masked = rgb & 0xFFFFFF;
        return (i, len) -> masked;
    }

    /**
     * Linearly interpolates across two or more packed RGB color stops.
     * The colors are distributed evenly along the string.
     *
     * @param stops array of packed {@code 0xRRGGBB} colors; minimum 2
     */
    static GlyphColorSource gradient(int... stops) {
        if (stops == null || stops.length < 2) {
            throw new IllegalArgumentException("Gradient requires at least 2 color stops");
        }
        // Copying means later writes to the caller's array do not change the gradient.
        final int[] copy = Arrays.copyOf(stops, stops.length);
        for (int i = 0; i < copy.length; i++) copy[i] &= 0xFFFFFF;

        return (i, len) -> {
            // A one-glyph string, or a negative index, gets the first stop.
            if (len <= 1 || i <= 0) return copy[0];
            // The last glyph gets the last stop exactly, with no rounding drift.
            if (i >= len - 1) return copy[copy.length - 1];

            double t = (double) i / (len - 1);
            int segments = copy.length - 1;
            double scaled = t * segments;
            // The min keeps t just below 1 from indexing past the last segment. Example: 3 stops,
            // len 5, i 3 gives t 0.75, scaled 1.5, segment 1, localT 0.5.
            int segment = Math.min((int) Math.floor(scaled), segments - 1);
            double localT = scaled - segment;

            return lerpRgb(copy[segment], copy[segment + 1], localT);
        };
    }

    /**
     * Shifts the hue across the full HSV color wheel over the length of the string.
     *
     * @param startHue     the hue at the first glyph; only its fractional part is used
     * @param reversedHues when true, hue decreases instead of increasing
     */
    static GlyphColorSource rainbow(double startHue, boolean reversedHues) {
        // Only the fractional part is kept; negative input wraps too. Example: -0.25 gives 0.75.
        final double normalizedStart = startHue - Math.floor(startHue);
        return (i, len) -> {
            // Divides by len, not len - 1, so the last glyph stops short of a full turn and does
            // not repeat the first hue.
            double t = len <= 1 ? 0.0 : (double) i / (double) len;
            if (reversedHues) t = 1.0 - t;
            double h = (t + normalizedStart) % 1.0;
            // Kept as a guard even though t and the start are both in [0, 1].
            if (h < 0.0) h += 1.0;
            return hsvToRgb(h, 1.0, 1.0);
        };
    }

    // -------------------------------------------------------------------------
    // Color math helpers
    // -------------------------------------------------------------------------

    static int lerpRgb(int a, int b, double t) {
        // t is clamped, so the result always stays between the two colors.
        double clamped = Math.max(0.0, Math.min(1.0, t));
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;

        int r = (int) Math.round(ar + (br - ar) * clamped);
        int g = (int) Math.round(ag + (bg - ag) * clamped);
        int blue = (int) Math.round(ab + (bb - ab) * clamped);

        return ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (blue & 0xFF);
    }

    static int hsvToRgb(double h, double s, double v) {
        // Wrapping h keeps sector in 0..5; h of exactly 1.0 becomes 0, i.e. red.
        h = h - Math.floor(h);
        double hh = h * 6.0;
        int sector = (int) Math.floor(hh);
        double f = hh - sector;

        double p = v * (1.0 - s);
        double q = v * (1.0 - s * f);
        double t = v * (1.0 - s * (1.0 - f));

        double r, g, b;
        // Standard HSV sectors; with s = v = 1, sector 0 gives red rising toward yellow.
        switch (sector % 6) {
            case 0 -> { r = v; g = t; b = p; }
            case 1 -> { r = q; g = v; b = p; }
            case 2 -> { r = p; g = v; b = t; }
            case 3 -> { r = p; g = q; b = v; }
            case 4 -> { r = t; g = p; b = v; }
            default -> { r = v; g = p; b = q; }
        }

        int ri = (int) Math.round(r * 255.0);
        int gi = (int) Math.round(g * 255.0);
        int bi = (int) Math.round(b * 255.0);
        return ((ri & 0xFF) << 16) | ((gi & 0xFF) << 8) | (bi & 0xFF);
    }
}
