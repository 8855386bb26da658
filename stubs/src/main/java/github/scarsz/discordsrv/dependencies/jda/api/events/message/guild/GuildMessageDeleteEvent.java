// Stand-in for DiscordSRV's shaded JDA (github.scarsz.discordsrv.dependencies.jda.api.events.message.guild.GuildMessageDeleteEvent): a message was deleted from a guild channel.
package github.scarsz.discordsrv.dependencies.jda.api.events.message.guild;

import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;

public class GuildMessageDeleteEvent {

    private final TextChannel channel;
    private final String messageId;

    public GuildMessageDeleteEvent(TextChannel channel, String messageId) {
        this.channel = channel;
        this.messageId = messageId;
    }

    public TextChannel getChannel() {
        return channel;
    }

    public String getMessageId() {
        return messageId;
    }
}
