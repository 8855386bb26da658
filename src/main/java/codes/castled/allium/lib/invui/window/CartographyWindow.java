package codes.castled.allium.lib.invui.window;

import codes.castled.allium.lib.inventoryaccess.map.MapIcon;
import codes.castled.allium.lib.inventoryaccess.map.MapPatch;

import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@link Window} with an {@link CartographyInventory}.
 */
public interface CartographyWindow extends Window {

    /**
     * Constructs a new {@link CartographyWindow.Builder.Single}, which can be used to create a
     * {@link CartographyWindow}
     *
     * @return The {@link CartographyWindow.Builder.Single}
     */
    static @NotNull Builder.Single single() {
        // Each call returns a new builder, so settings never carry over from one window to
        // another.
        return new CartographySingleWindowImpl.BuilderImpl();
    }

    /**
     * Creates a new {@link CartographyWindow.Builder}, runs the given consumer on it,
     * and builds an {@link CartographyWindow} from it
     *
     * @param consumer The consumer
     * @return The new {@link CartographyWindow}
     */
    static @NotNull CartographyWindow single(@NotNull Consumer<Builder.@NotNull Single> consumer) {
        // The window is built only after the consumer returns, so every setting it makes applies
        // to the returned window.
        Builder.Single builder = single();
        consumer.accept(builder);
        return builder.build();
    }

    /**
     * Constructs a new {@link CartographyWindow.Builder.Split}, which can be used to create a split
     * {@link CartographyWindow}
     *
     * @return The {@link CartographyWindow.Builder.Split}
     */
    static @NotNull CartographyWindow.Builder.Split split() {
        // Split builders extend Window.Builder.Double instead of Window.Builder.Single. Each call
        // returns a new instance.
        return new CartographySplitWindowImpl.BuilderImpl();
    }

    /**
     * Creates a new {@link CartographyWindow.Builder}, runs the given consumer on it,
     * and builds a split {@link CartographyWindow} from it
     *
     * @param consumer The consumer
     * @return The new {@link CartographyWindow}
     */
    static @NotNull CartographyWindow split(@NotNull Consumer<Builder.@NotNull Split> consumer) {
        // Configure first, then build once the consumer has returned. The builder is not kept
        // after this.
        Builder.Split builder = split();
        consumer.accept(builder);
        return builder.build();
    }

    /**
     * Updates the map in the output item's slot, as well as other metadata such as the markers.
     * Null can always be passed to reset one of the optional parameters
     *
     * @param mapPatch The new image for the map.
     * @param icons    The markers to put on the map. The markers of the map will be replaced by
     *                 these.
     */
    void updateMap(@Nullable MapPatch mapPatch, @Nullable List<MapIcon> icons);

    /**
     * Updates the map in the output item's slot
     *
     * @param mapPatch The new image for the map.
     */
    default void updateMap(@Nullable MapPatch mapPatch) {
        // Passing null resets the markers, per the contract of updateMap(MapPatch, List). Existing
        // markers are not kept. A literal updateMap(null) does not compile, because it matches
        // both one-argument overloads.
        updateMap(mapPatch, null);
    }

    /**
     * Updates the markers of the map
     *
     * @param icons The markers to put on the map. The markers of the map will be replaced by
     *              these.
     */
    default void updateMap(@Nullable List<MapIcon> icons) {
        // The image is reset along with the marker update, because null resets that parameter.
        updateMap(null, icons);
    }

    /**
     * Resets the map in the output item's slot to the default map
     */
    void resetMap();

    /**
     * The Builder for a {@link CartographyWindow} object
     *
     * @param <S> Specific type of Builder
     */
    interface Builder<S extends CartographyWindow.Builder<S>> extends Window.Builder<CartographyWindow, S> {

        /**
         * The Builder for a single {@link CartographyWindow}
         */
        interface Single extends CartographyWindow.Builder<Single>,
                Window.Builder.Single<CartographyWindow, Single> {}

        /**
         * The Builder for a split {@link CartographyWindow}
         */
        interface Split extends CartographyWindow.Builder<Split>,
                Window.Builder.Double<CartographyWindow, Split> {}

    }

}
