package codes.castled.allium.pack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;
import org.jetbrains.annotations.Nullable;

/**
 * The policy for Allium's own resource-pack delivery.
 *
 * <p>The default owner is {@code none}. Two optional modes are available:</p>
 * <ul>
 *   <li>{@code standalone}: send a configured direct HTTP(S) URL, or serve the pack through
 *       Allium's embedded HTTP server;</li>
 *   <li>{@code rpm-export}: copy the zip into ResourcePackManager's mixer folder.</li>
 * </ul>
 *
 * <p>Self-hosting binds to {@code 0.0.0.0} by default.</p>
 */
public record ResourcePackSettings(
        Owner owner,
        String url,
        boolean verifyHostedFile,
        SelfHost selfHost,
        boolean required,
        String prompt,
        String kickMessage,
        String mixerDirectory,
        String mixerFileName,
        boolean dryRun,
        String packFile,
        List<String> warnings
) {
    public static final String DEFAULT_PROMPT =
            "&eThis pack shows Allium's custom tool models. Without it you see named vanilla items.";
    public static final String DEFAULT_KICK =
            "&cThis server requires its resource pack. Reconnect and accept it to play.";
    public static final String DEFAULT_MIXER = "ResourcePackManager/mixer";
    public static final String DEFAULT_MIXER_FILE = "Allium_core_resource_pack.zip";
    /** Bind every interface. */
    public static final String DEFAULT_SELF_HOST_BIND = "0.0.0.0";
    public static final int DEFAULT_SELF_HOST_PORT = 8080;

    public ResourcePackSettings {
        // A null selfHost becomes DISABLED so callers never have to check it.
        selfHost = selfHost == null ? SelfHost.DISABLED : selfHost;
        // The list is copied so the record stays immutable; a null warnings list throws here.
        warnings = List.copyOf(warnings);
    }

    /** Embedded HTTP server settings, used only when {@code standalone.self-host.enabled}. */
    public record SelfHost(boolean enabled, String bindHost, int port, String publicHost, String publicUrl) {

        public static final SelfHost DISABLED =
                new SelfHost(false, DEFAULT_SELF_HOST_BIND, DEFAULT_SELF_HOST_PORT, "", "");
    }

    public enum Owner {
        /** Allium neither offers its own pack nor exports it. */
        NONE("none"),
        /** Allium sends the pack itself, by a direct HTTP(S) URL or its embedded server. */
        STANDALONE("standalone"),
        /** Allium exports the pack to ResourcePackManager's mixer directory. */
        RPM_EXPORT("rpm-export");

        private final String configName;

        Owner(String configName) {
            this.configName = configName;
        }

        public String configName() {
            return configName;
        }
    }

    /** Parse the whole block without throwing: invalid options fall back to defaults with warnings. */
    public static ResourcePackSettings parse(@Nullable ConfigurationSection section) {
        List<String> warnings = new ArrayList<>();
        String rawOwner = section == null ? Owner.NONE.configName() : section.getString("owner", Owner.NONE.configName());
        // Upper case, spaces and underscores are tolerated, so " RPM_EXPORT " becomes rpm-export.
        String normalizedOwner = rawOwner == null
                ? Owner.NONE.configName()
                : rawOwner.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        // Only the exact config names are accepted.
        Owner owner = null;
        for (Owner candidate : Owner.values()) {
            if (candidate.configName.equals(normalizedOwner)) {
                owner = candidate;
            }
        }
        if (owner == null) {
            warnings.add("resource-pack.owner must be none, standalone or rpm-export; using none");
            owner = Owner.NONE;
        }

        boolean selfHostEnabled = section != null && section.getBoolean("standalone.self-host.enabled", false);
        String bind = section == null ? DEFAULT_SELF_HOST_BIND
                : section.getString("standalone.self-host.bind-host", DEFAULT_SELF_HOST_BIND).trim();
        // A blank bind-host falls back to binding every interface.
        if (bind.isEmpty()) {
            bind = DEFAULT_SELF_HOST_BIND;
        }
        int port = section == null ? DEFAULT_SELF_HOST_PORT
                : section.getInt("standalone.self-host.port", DEFAULT_SELF_HOST_PORT);
        // Port 0 is accepted; only values outside 0..65535 are replaced by 8080.
        if (port < 0 || port > 65535) {
            warnings.add("resource-pack.standalone.self-host.port must be 0..65535; using "
                    + DEFAULT_SELF_HOST_PORT);
            port = DEFAULT_SELF_HOST_PORT;
        }
        String publicHost = section == null ? "" : section.getString("standalone.self-host.public-host", "").trim();
        String publicUrl = section == null ? "" : section.getString("standalone.self-host.public-url", "").trim();
        if (!publicUrl.isEmpty() && !validHttpUrl(publicUrl)) {
            warnings.add("resource-pack.standalone.self-host.public-url must be an http(s) URL; ignoring it");
            publicUrl = "";
        }
        SelfHost selfHost = new SelfHost(selfHostEnabled, bind, port, publicHost, publicUrl);

        String url = section == null ? "" : section.getString("standalone.url", "").trim();
        // This only warns: the owner stays standalone, and sendsUrl stays false until a valid URL
        // or self-hosting is set.
        if (owner == Owner.STANDALONE && !selfHost.enabled() && !validHttpUrl(url)) {
            warnings.add("resource-pack.owner is standalone but resource-pack.standalone.url is not an "
                    + "http(s) URL and standalone.self-host.enabled is false; Allium exports the pack but "
                    + "sends nothing until one is configured");
        }
        String mixerFile = section == null ? DEFAULT_MIXER_FILE
                : section.getString("rpm-export.file-name", DEFAULT_MIXER_FILE).trim();
        // The pattern allows only letters, digits, "_", "." and "-", so no path separators get in;
        // ".zip" is case-sensitive.
        if (!mixerFile.matches("[A-Za-z0-9_.-]+\\.zip")) {
            warnings.add("resource-pack.rpm-export.file-name must be a plain .zip file name; using "
                    + DEFAULT_MIXER_FILE);
            mixerFile = DEFAULT_MIXER_FILE;
        }

        return new ResourcePackSettings(
                owner,
                url,
                section == null || section.getBoolean("standalone.verify-hosted-file", true),
                selfHost,
                section != null && section.getBoolean("required", false),
                section == null ? DEFAULT_PROMPT : section.getString("prompt", DEFAULT_PROMPT),
                section == null ? DEFAULT_KICK : section.getString("kick-message", DEFAULT_KICK),
                section == null ? DEFAULT_MIXER : section.getString("rpm-export.mixer-directory", DEFAULT_MIXER).trim(),
                mixerFile,
                section != null && section.getBoolean("rpm-export.dry-run", false),
                section == null ? "" : section.getString("pack-file", "").trim(),
                warnings);
    }

    /** True when Allium itself offers a server resource pack to joining players. */
    public boolean sendsUrl() {
        // When self-hosting is enabled a pack is offered whatever the configured URL is.
        return owner == Owner.STANDALONE && (selfHost.enabled() || validHttpUrl(url));
    }

    private static boolean validHttpUrl(String value) {
        return value != null && (value.startsWith("https://") || value.startsWith("http://"));
    }
}
