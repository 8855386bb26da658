/*
 * Brings up durable mail: it checks for the player name index, migrates the mail tables and the
 * ignore tables, settles the persistent server ID, then builds a MailService that notifies through
 * the messaging module's service if that module is already enabled, or through a new
 * NotificationRouter. Limits come from the "mail" config section. The service receives
 * this::limits as a supplier so it can read them again later, while the startup log uses one
 * snapshot. Disabling stops the service but keeps the field, so mail() still returns the stopped
 * instance.
 */
package codes.castled.allium.module;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.mail.MailCommand;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.mail.MailLimits;
import codes.castled.allium.mail.MailRepository;
import codes.castled.allium.mail.MailService;
import codes.castled.allium.messaging.NotificationRouter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.UUID;

/**
 * Durable mail with online delivery.
 *
 * <p>Requires a player-name index for target resolution and the notification service (from
 * {@link MessagingModule} when present, otherwise a plain {@link NotificationRouter}) for
 * online delivery.</p>
 */
public final class MailModule extends AbstractModule {

    private MailService mail;

    public MailModule(PluginStart plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "mail";
    }

    @Override
    public void onEnable() {
        // Targets cannot be resolved without the name index, so this fails before any storage
        // work.
        if (plugin.getPlayerNames() == null) {
            throw new IllegalStateException("mail needs the player name index, which is unavailable");
        }
        MailRepository repository = new MailRepository(
            plugin.getDatabaseManager().connectionSource(),
            plugin.getDatabaseManager().dialect(), System::currentTimeMillis);
        try {
            repository.migrate();
        } catch (SQLException failure) {
            throw new IllegalStateException("mail storage is unavailable: " + failure.getMessage(), failure);
        }
        // Mail builds and migrates its own ignore repository, so ignore storage is ready even when
        // the messaging module is not enabled.
        codes.castled.allium.messaging.IgnoreRepository ignores =
            new codes.castled.allium.messaging.IgnoreRepository(plugin.getDatabaseManager().connectionSource(),
                plugin.getDatabaseManager().dialect(), System::currentTimeMillis);
        try {
            ignores.migrate();
        } catch (SQLException failure) {
            throw new IllegalStateException("mail ignore storage is unavailable", failure);
        }
        String serverId = serverId();
        // Only sees the messaging module if it was enabled before mail; otherwise mail uses its
        // own router.
        codes.castled.allium.messaging.NotificationService notifications =
            plugin.getModuleManager().getModule("messaging") instanceof MessagingModule messaging && messaging.isEnabled()
                ? messaging.messaging().notifications()
                : new codes.castled.allium.messaging.NotificationRouter(plugin);
        mail = new MailService(plugin, repository, ignores, plugin.getPlayerNames(), notifications,
            plugin.getScheduler().boundedPool("Allium-Mail",
                plugin.getDatabaseManager().dialect()
                    == codes.castled.allium.storage.SqlDialect.SQLITE ? 1 : 2, 512),
            serverId, this::limits);
        mail.enable();
        plugin.getCommandManager().register(new MailCommand(plugin, mail));
        MailLimits limits = limits();
        // Times are shown in coarse units: windowMillis / 1000 gives seconds, and expiry is in
        // whole days, so 2_592_000_000 ms / 86_400_000 prints "after 30 days"; an expiry of 0
        // prints "never".
        plugin.logger().info("Mail enabled on " + plugin.getDatabaseManager().getType()
            + " (server " + serverId + "): mailbox " + limits.mailboxSize() + ", "
            + limits.sendsPerWindow() + " sends per " + (limits.windowMillis() / 1000) + "s, text expires "
            + (limits.textExpiryMillis() == 0 ? "never"
                : "after " + (limits.textExpiryMillis() / 86_400_000) + " days")
            + ", gifts up to " + limits.giftMaxItems() + " items.");
    }

    @Override
    public void onDisable() {
        if (mail != null) {
            mail.disable();
        }
    }

    public MailService mail() {
        return mail;
    }

    /**
     * A missing section yields DEFAULTS. Seconds and days are converted to milliseconds, so
     * per-seconds 60 becomes 60_000 and text-expiry-days 7 becomes 604_800_000; the day default is
     * 30 rather than a DEFAULTS value. If building MailLimits throws IllegalArgumentException,
     * every value falls back to DEFAULTS, not just the bad one.
     */
    private MailLimits limits() {
        org.bukkit.configuration.ConfigurationSection section = plugin.getConfig().getConfigurationSection("mail");
        if (section == null) {
            return MailLimits.DEFAULTS;
        }
        try {
            return new MailLimits(
                section.getInt("mailbox-size", MailLimits.DEFAULTS.mailboxSize()),
                section.getInt("rate-limit.sends", MailLimits.DEFAULTS.sendsPerWindow()),
                section.getLong("rate-limit.per-seconds", MailLimits.DEFAULTS.windowMillis() / 1000) * 1000,
                section.getInt("body-max-length", MailLimits.DEFAULTS.bodyMaxLength()),
                section.getLong("text-expiry-days", 30) * 86_400_000L,
                section.getInt("gift.max-items", MailLimits.DEFAULTS.giftMaxItems()));
        } catch (IllegalArgumentException failure) {
            plugin.logger().warning("Invalid mail setting (" + failure.getMessage()
                + "); using the defaults.");
            return MailLimits.DEFAULTS;
        }
    }

    /**
     * Uses the same .server-id file and the same rules as the kits module, so both services share
     * one ID. An existing file with an invalid ID is an error and is left unchanged; otherwise a
     * missing file is created with "server-" plus a random UUID.
     */
    private String serverId() {
        Path file = plugin.getDataFolder().toPath().resolve(".server-id");
        try {
            if (Files.isRegularFile(file)) {
                String id = Files.readString(file, StandardCharsets.UTF_8).trim();
                if (id.matches("[A-Za-z0-9_.:-]{1,64}")) return id;
                throw new IOException("invalid existing server ID; restore it rather than changing mail recovery ownership");
            }
            String created = "server-" + UUID.randomUUID();
            Files.createDirectories(file.getParent());
            Files.writeString(file, created + "\n", StandardCharsets.UTF_8);
            return created;
        } catch (IOException failure) {
            throw new IllegalStateException("cannot read or create " + file + ": " + failure.getMessage(), failure);
        }
    }
}
