// Stand-in for the Paper API (org.bukkit.FireworkEffect): one burst of a firework, built through its Builder.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

public final class FireworkEffect {

    public enum Type {
        BALL, BALL_LARGE, STAR, BURST, CREEPER
    }

    private final boolean flicker;
    private final boolean trail;
    private final List<Color> colors;
    private final List<Color> fadeColors;
    private final Type type;

    private FireworkEffect(boolean flicker, boolean trail, List<Color> colors, List<Color> fadeColors, Type type) {
        this.flicker = flicker;
        this.trail = trail;
        this.colors = List.copyOf(colors);
        this.fadeColors = List.copyOf(fadeColors);
        this.type = type;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Type getType() {
        return type;
    }

    public static final class Builder {
        private boolean flicker;
        private boolean trail;
        private final List<Color> colors = new ArrayList<>();
        private final List<Color> fadeColors = new ArrayList<>();
        private Type type = Type.BALL;

        Builder() {
        }

        public Builder with(Type type) {
            if (type == null) throw new IllegalArgumentException("type");
            this.type = type;
            return this;
        }

        public Builder flicker(boolean flicker) {
            this.flicker = flicker;
            return this;
        }

        public Builder trail(boolean trail) {
            this.trail = trail;
            return this;
        }

        public Builder withColor(Iterable<?> colors) {
            // Bukkit throws IllegalArgumentException for an element that is not a Color. This
            // stub's cast throws ClassCastException instead, and it adds a null element, which
            // then fails in build through List.copyOf.
            for (Object color : colors) this.colors.add((Color) color);
            return this;
        }

        public Builder withFade(Iterable<?> colors) {
            // This has the same cast and null behaviour as withColor, where Bukkit would reject
            // the element with IllegalArgumentException.
            for (Object color : colors) this.fadeColors.add((Color) color);
            return this;
        }

        /** Fails, as on a server, when no colour was given. */
        public FireworkEffect build() {
            if (colors.isEmpty()) throw new IllegalStateException("Cannot make FireworkEffect without any color");
            return new FireworkEffect(flicker, trail, colors, fadeColors, type);
        }
    }
}
