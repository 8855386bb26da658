// Stand-in for DiscordSRV's shaded OkHttp (github.scarsz.discordsrv.dependencies.okhttp3.OkHttpClient): an HTTP client whose requests are answered by a handler (the in-memory Discord), on one dispatcher thread.
package github.scarsz.discordsrv.dependencies.okhttp3;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OkHttpClient {

    /** Answers a request, as the remote server would. */
    public interface Handler {
        Response handle(Request request) throws IOException;
    }

    private final Handler handler;
    /**
     * Calls run one at a time; OkHttp's dispatcher runs many concurrently.
     */
    private final ExecutorService dispatcher = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "OkHttp Dispatcher (stand-in)");
        thread.setDaemon(true);
        return thread;
    });

    public OkHttpClient(Handler handler) {
        this.handler = handler;
    }

    public Call newCall(Request request) {
        return new Call(this, request);
    }

    Response handle(Request request) throws IOException {
        return handler.handle(request);
    }

    void dispatch(Runnable task) {
        dispatcher.execute(task);
    }
}
