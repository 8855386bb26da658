// Stand-in for DiscordSRV's shaded OkHttp (github.scarsz.discordsrv.dependencies.okhttp3.ResponseBody): the body of a response.
package github.scarsz.discordsrv.dependencies.okhttp3;

import java.io.Closeable;

public final class ResponseBody implements Closeable {

    private final String content;

    ResponseBody(String content) {
        this.content = content;
    }

    public String string() {
        // Readable repeatedly, unlike OkHttp's one-shot body.
        return content;
    }

    @Override
    public void close() {
    }
}
