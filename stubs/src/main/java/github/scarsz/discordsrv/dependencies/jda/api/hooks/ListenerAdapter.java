// Stand-in for DiscordSRV's shaded JDA (github.scarsz.discordsrv.dependencies.jda.api.hooks.ListenerAdapter): a JDA event listener; override the events wanted.
package github.scarsz.discordsrv.dependencies.jda.api.hooks;

import github.scarsz.discordsrv.dependencies.jda.api.events.message.guild.GuildMessageDeleteEvent;

public abstract class ListenerAdapter {

    public void onGuildMessageDelete(GuildMessageDeleteEvent event) {
    }
}
