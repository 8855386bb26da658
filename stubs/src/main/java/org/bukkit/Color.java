// Stand-in for the Paper API (org.bukkit.Color): an RGB colour (leather, potions, fireworks, particles).
package org.bukkit;

public final class Color {
    public static final Color WHITE = fromRGB(0xFFFFFF);
    public static final Color BLACK = fromRGB(0x000000);
    public static final Color RED = fromRGB(0xFF0000);
    public static final Color GRAY = fromRGB(0x808080);

    private final int rgb;

    private Color(int rgb) {
        this.rgb = rgb;
    }

    public static Color fromRGB(int rgb) {
        if ((rgb >> 24) != 0) throw new IllegalArgumentException("Extraneous data in: " + Integer.toHexString(rgb));
        return new Color(rgb);
    }

    public int getRed() {
        return rgb >> 16 & 0xFF;
    }

    public int getGreen() {
        return rgb >> 8 & 0xFF;
    }

    public int getBlue() {
        return rgb & 0xFF;
    }

    public int asRGB() {
        return rgb;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Color other && other.rgb == rgb;
    }

    @Override
    public int hashCode() {
        return rgb;
    }

    @Override
    public String toString() {
        return "Color:[rgb0x" + String.format("%06X", rgb) + "]";
    }
}
