// Stand-in for DiscordSRV's shaded OkHttp (github.scarsz.discordsrv.dependencies.okhttp3.Request): an HTTP request.
package github.scarsz.discordsrv.dependencies.okhttp3;

/**
 * url() gives the raw string, which the builder never checks, where OkHttp parses it into an
 * HttpUrl and rejects a malformed one; no headers are kept.
 */
public final class Request {

    private final String url;
    private final String method;
    private final RequestBody body;

    private Request(String url, String method, RequestBody body) {
        this.url = url;
        this.method = method;
        this.body = body;
    }

    public String url() {
        return url;
    }

    public String method() {
        return method;
    }

    public RequestBody body() {
        return body;
    }

    public static final class Builder {

        private String url;
        private String method = "GET";
        private RequestBody body;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder post(RequestBody body) {
            this.method = "POST";
            this.body = body;
            return this;
        }

        public Builder delete() {
            this.method = "DELETE";
            this.body = null;
            return this;
        }

        public Request build() {
            if (url == null) {
                throw new IllegalStateException("url == null");
            }
            return new Request(url, method, body);
        }
    }
}
