// Stand-in for DiscordSRV (github.scarsz.discordsrv.util.WebhookUtil): finds the webhook DiscordSRV posts through for a channel.
package github.scarsz.discordsrv.util;

import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;

public final class WebhookUtil {

    private WebhookUtil() {
    }

    /** The channel's webhook URL, served by the in-memory Discord's HTTP client. */
    public static String getWebhookUrlToUseForChannel(TextChannel channel) {
        return channel == null ? null : channel.webhookUrl();
    }
}
