// Stand-in for DiscordSRV's shaded JDA (github.scarsz.discordsrv.dependencies.jda.api.requests.RestAction): a request to the in-memory Discord, carried out when queued.
package github.scarsz.discordsrv.dependencies.jda.api.requests;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class RestAction<T> {

    private final Supplier<T> work;

    public RestAction(Supplier<T> work) {
        this.work = work;
    }

    /** Carries the request out now and reports the result (or the failure) to the callbacks. */
    public void queue(Consumer<? super T> success, Consumer<? super Throwable> failure) {
        T result;
        try {
            // Runs synchronously here; JDA's queue is asynchronous.
            result = work.get();
        } catch (RuntimeException e) {
            if (failure != null) {
                failure.accept(e);
            }
            return;
        }
        if (success != null) {
            success.accept(result);
        }
    }
}
