package codes.castled.allium.module;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.teleport.RtpCommand;
import codes.castled.allium.command.teleport.SetTprCommand;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.rtp.RtpService;
import codes.castled.allium.teleport.TeleportService;

import org.bukkit.generator.WorldInfo;

/**
 * Wires the {@link RtpService} random-teleport feature onto the shared {@link PluginStart}.
 *
 * <p>RTP teleports through the {@link TeleportModule}'s service, so it depends on that module being enabled; the
 * service is resolved through the module registry by name.
 */
public final class RtpModule extends AbstractModule {

    private RtpService rtp;

    public RtpModule(final PluginStart plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "rtp";
    }

    @Override
    public void onEnable() {
        // Random teleport needs the teleport module's service. Fail loudly rather than registering a feature that
        // cannot teleport its players.
        final TeleportModule teleport = plugin.getModuleManager().getModule("teleport") instanceof TeleportModule t ? t : null;
        // The module must be registered under "teleport", be a TeleportModule and already be
        // enabled; otherwise enabling fails here before anything is registered.
        if (teleport == null || !teleport.isEnabled()) {
            throw new IllegalStateException("random teleport needs the teleport module");
        }
        // The service holds a supplier rather than a service instance, so every teleport looks the
        // teleport module up again and gets null once that module is disabled.
        this.rtp = new RtpService(this.plugin, this::teleports);
        try {
            this.rtp.enable();
        } catch (final Exception ex) {
            // Clearing the field keeps onDisable and reloadSettings from touching a service whose
            // enable failed.
            this.rtp = null; // a broken rtp.yml must not leave a half-wired service behind
            throw new IllegalStateException("rtp.yml could not be read", ex);
        }
        plugin.getCommandManager().register(new RtpCommand(this.plugin, this.rtp));
        // The world list is read on each call, so worlds loaded after enable still show up.
        plugin.getCommandManager().register(new SetTprCommand(this.rtp,
                () -> this.plugin.getServer().getWorlds().stream().map(WorldInfo::getName).toList()));
        plugin.logger().info("Random teleport enabled: " + this.rtp.settings().locations().size()
                + " named location(s), default '" + this.rtp.settings().defaultLocation() + "', "
                + this.rtp.settings().findAttempts() + " tries per search, "
                + (this.rtp.settings().firstJoin() ? "first-join RTP on." : "first-join RTP off."));
    }

    @Override
    public void onDisable() {
        if (this.rtp != null) {
            this.rtp.disable();
            this.rtp = null;
        }
    }

    /** Resolves the teleport service lazily on each call. */
    private TeleportService teleports() {
        // Returns null when the module is missing or disabled, so callers of the supplier must
        // handle null.
        return plugin.getModuleManager().getModule("teleport") instanceof TeleportModule t && t.isEnabled()
                ? t.teleports() : null;
    }

    /** @return the RTP service, or {@code null} when disabled */
    public RtpService rtp() {
        return this.rtp;
    }

    /** Re-reads the settings via the service; returns {@code true} if the service is absent. */
    public boolean reloadSettings() {
        // A missing service counts as a successful reload, so callers never see false just because
        // RTP is off.
        return this.rtp == null || this.rtp.reload();
    }
}
