// Stand-in for DiscordSRV's shaded OkHttp (github.scarsz.discordsrv.dependencies.okhttp3.RequestBody): the body of a request.
package github.scarsz.discordsrv.dependencies.okhttp3;

public final class RequestBody {

    private final MediaType contentType;
    private final String content;

    private RequestBody(MediaType contentType, String content) {
        this.contentType = contentType;
        this.content = content;
    }

    public static RequestBody create(MediaType contentType, String content) {
        return new RequestBody(contentType, content);
    }

    /** The body text (what the in-memory server reads). */
    public String content() {
        return content;
    }
}
