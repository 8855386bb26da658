package codes.castled.allium.rtp;

import codes.castled.allium.scheduler.TaskScheduler;

import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.jetbrains.annotations.Nullable;

/**
 * Paper asynchronous chunk loading, when the server has it. Elsewhere the load
 * falls back to the server thread.
 */
final class AsyncChunks {

    /**
     * Looked up once at class load; null means the server has no asynchronous chunk load and every
     * load goes through the scheduler.
     */
    @Nullable
    private static final Method PAPER_ASYNC = find();

    private AsyncChunks() {
    }

    @Nullable
    private static Method find() {
        try {
            return World.class.getMethod("getChunkAtAsync", int.class, int.class, boolean.class);
        } catch (final NoSuchMethodException | RuntimeException absent) {
            return null;
        }
    }

    static boolean asynchronous() {
        return PAPER_ASYNC != null;
    }

    /**
     * Loads a chunk through Paper's asynchronous loader when present, otherwise
     * on the server thread. An already-loaded chunk completes immediately.
     */
    static CompletableFuture<Chunk> load(final World world, final int cx, final int cz,
            final TaskScheduler scheduler) {
        // A loaded chunk needs no scheduling, so the future is already complete when returned.
        if (world.isChunkLoaded(cx, cz)) {
            return CompletableFuture.completedFuture(world.getChunkAt(cx, cz));
        }
        if (PAPER_ASYNC != null) {
            // Any reflective failure leaves the Paper path and uses the server-thread load instead
            // of failing the future.
            try {
                //noinspection unchecked
                return (CompletableFuture<Chunk>) PAPER_ASYNC.invoke(world, cx, cz, true);
            } catch (final ReflectiveOperationException | RuntimeException ignored) {
                // fall through to the server-thread load below
            }
        }
        final CompletableFuture<Chunk> loaded = new CompletableFuture<>();
        // getChunkAt runs on the server thread; a failure there completes the future
        // exceptionally, so callers always get an answer.
        scheduler.runOnServer(() -> {
            try {
                loaded.complete(world.getChunkAt(cx, cz));
            } catch (final RuntimeException failure) {
                loaded.completeExceptionally(failure);
            }
        });
        return loaded;
    }
}
