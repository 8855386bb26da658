// Stand-in for DiscordSRV's shaded OkHttp (github.scarsz.discordsrv.dependencies.okhttp3.Call): one request ready to run.
package github.scarsz.discordsrv.dependencies.okhttp3;

import java.io.IOException;

public final class Call {

    private final OkHttpClient client;
    private final Request request;

    Call(OkHttpClient client, Request request) {
        this.client = client;
        this.request = request;
    }

    public Request request() {
        return request;
    }

    /** Runs the request on the client's dispatcher thread and reports to the callback there. */
    public void enqueue(Callback callback) {
        client.dispatch(() -> {
            Response response;
            try {
                response = client.handle(request);
            } catch (IOException e) {
                callback.onFailure(this, e);
                return;
            }
            try {
                callback.onResponse(this, response);
            } catch (IOException e) {
                // Here onResponse's IOException reaches onFailure; OkHttp only logs it.
                callback.onFailure(this, e);
            }
        });
    }
}
