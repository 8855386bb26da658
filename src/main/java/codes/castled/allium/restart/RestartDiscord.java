/*
 * Posts one restart notice to DiscordSRV's main text channel and queues it without waiting for the
 * result. Failures, whether immediate or in the queued send, go to the warning callback instead of
 * being thrown.
 */
package codes.castled.allium.restart;

import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;

import java.util.List;
import java.util.function.Consumer;

/// Relays restart notices to DiscordSRV's main text channel.
final class RestartDiscord {
    private RestartDiscord() {}

    static void send(String message, Consumer<String> warning) {
        try {
            DiscordSRV plugin = DiscordSRV.getPlugin();
            // Returns silently while DiscordSRV or its connection is not ready.
            if (plugin == null || plugin.getJda() == null) {
                return;
            }
            TextChannel channel = plugin.getMainTextChannel();
            if (channel != null) {
                // An empty mention list stops the notice from pinging anyone.
                channel.sendMessage(message).allowedMentions(List.of()).queue(sent -> { },
                    failed -> warning.accept("Could not relay restart notice through DiscordSRV."));
            }
        } catch (RuntimeException | LinkageError unavailable) {
            warning.accept("DiscordSRV restart notices are unavailable.");
        }
    }
}
