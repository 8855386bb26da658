// Stand-in for DiscordSRV's shaded OkHttp (github.scarsz.discordsrv.dependencies.okhttp3.Response): an HTTP response.
package github.scarsz.discordsrv.dependencies.okhttp3;

import java.io.Closeable;

public final class Response implements Closeable {

    private final int code;
    private final ResponseBody body;

    /** A response with the status code and (for null) no body. */
    public Response(int code, String body) {
        this.code = code;
        this.body = body == null ? null : new ResponseBody(body);
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    public ResponseBody body() {
        return body;
    }

    @Override
    public void close() {
        if (body != null) {
            body.close();
        }
    }
}
