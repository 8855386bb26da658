package codes.castled.allium.lib.invui.util;

/**
 * Simple interface to accept 3 inputs
 *
 * @param <A> The type of the first argument
 * @param <B> The type of the second argument
 * @param <C> The type of the third argument
 */
@FunctionalInterface
public interface TriConsumer<A, B, C> {

    /**
     * This performs an operation on the given arguments.
     *
     * @param a The first argument
     * @param b The second argument
     * @param c The third argument
     */
    void accept(A a, B b, C c);

}
