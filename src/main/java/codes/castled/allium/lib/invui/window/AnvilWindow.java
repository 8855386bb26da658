package codes.castled.allium.lib.invui.window;

import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@link Window} with an {@link AnvilInventory}. A valid item in the first slot also grants an
 * "anvil renaming"-like functionality. See {@link Builder#setRenameHandlers}.
 */
public interface AnvilWindow extends Window {

    /**
     * Constructs a new {@link AnvilWindow.Builder.Single}, which can be used to create an
     * {@link AnvilWindow}
     *
     * @return The {@link AnvilWindow.Builder.Single}
     */
    static @NotNull Builder.Single single() {
        // Each call returns a new builder, so settings never carry over from one window to
        // another.
        return new AnvilSingleWindowImpl.BuilderImpl();
    }

    /**
     * Creates a new {@link AnvilWindow.Builder}, runs the given consumer on it,
     * and builds an {@link AnvilWindow} from it
     *
     * @param consumer The consumer
     * @return The new {@link AnvilWindow}
     */
    static @NotNull AnvilWindow single(@NotNull Consumer<Builder.@NotNull Single> consumer) {
        // The window is built only after the consumer returns, so every setting it makes applies
        // to the returned window.
        Builder.Single builder = single();
        consumer.accept(builder);
        return builder.build();
    }

    /**
     * Constructs a new {@link AnvilWindow.Builder.Split}, which can be used to create a split
     * {@link AnvilWindow}
     *
     * @return The {@link AnvilWindow.Builder.Split}
     */
    static @NotNull AnvilWindow.Builder.Split split() {
        // Split builders extend Window.Builder.Double instead of Window.Builder.Single. As with
        // single(), each call returns a new instance.
        return new AnvilSplitWindowImpl.BuilderImpl();
    }

    /**
     * Creates a new {@link AnvilWindow.Builder}, runs the given consumer on it,
     * and builds an {@link AnvilWindow} from it
     *
     * @param consumer The consumer
     * @return The new {@link AnvilWindow}
     */
    static @NotNull AnvilWindow split(Consumer<Builder.@NotNull Split> consumer) {
        // The order is the same as in the single variant: configure first, then build once the
        // consumer has returned. The builder is not kept after this.
        Builder.Split builder = split();
        consumer.accept(builder);
        return builder.build();
    }

    /**
     * Gets the text in the rename {@link Item}
     *
     * @return The text in the rename {@link Item}
     */
    @Nullable
    String getRenameText();

    /**
     * The Builder for an {@link AnvilWindow} object
     *
     * @param <S> Specific type of Builder
     */
    interface Builder<S extends AnvilWindow.Builder<S>> extends Window.Builder<AnvilWindow, S> {

        /**
         * Sets rename handlers, which get invoked when the player clicks the rename button in the
         * output item's slot or replaces it in the renaming slot. The text of the renaming item
         * will be passed to the consumer.
         *
         * @param handlers The new rename handlers
         * @return This builder
         */
        @Contract("_ -> this")
        @NotNull S setRenameHandlers(@NotNull List<@NotNull Consumer<String>> handlers);

        /**
         * Adds a rename handler which gets invoked when the player clicks the rename button in the
         * output item's slot or replaces it in the renaming slot. The text of the renaming item
         * will be passed to the consumer.
         *
         * @param handler The handler to add
         * @return This builder
         */
        @Contract("_ -> this")
        @NotNull S addRenameHandler(@NotNull Consumer<String> handler);

        /**
         * The Builder for a single {@link AnvilWindow}
         */
        interface Single extends AnvilWindow.Builder<Single>,
                Window.Builder.Single<AnvilWindow, Single> {}

        /**
         * The Builder for a split {@link AnvilWindow}
         */
        interface Split extends AnvilWindow.Builder<Split>,
                Window.Builder.Double<AnvilWindow, Split> {}

    }

}
