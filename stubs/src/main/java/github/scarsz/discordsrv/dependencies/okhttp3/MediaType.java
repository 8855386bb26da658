// Stand-in for DiscordSRV's shaded OkHttp (github.scarsz.discordsrv.dependencies.okhttp3.MediaType): a content type.
package github.scarsz.discordsrv.dependencies.okhttp3;

/**
 * Parsing checks nothing and keeps any string, where OkHttp gives null for a malformed type.
 */
public final class MediaType {

    private final String value;

    private MediaType(String value) {
        this.value = value;
    }

    public static MediaType parse(String value) {
        return value == null ? null : new MediaType(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
