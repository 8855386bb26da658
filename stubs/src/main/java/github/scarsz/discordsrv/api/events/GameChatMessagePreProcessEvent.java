// Stand-in for DiscordSRV (github.scarsz.discordsrv.api.events.GameChatMessagePreProcessEvent): a game chat line DiscordSRV is about to relay to Discord; cancelling stops the relay.
package github.scarsz.discordsrv.api.events;

import org.bukkit.entity.Player;

public class GameChatMessagePreProcessEvent {

    private final String channel;
    private final String message;
    private final Player player;
    private boolean cancelled;

    public GameChatMessagePreProcessEvent(String channel, String message, Player player) {
        this.channel = channel;
        this.message = message;
        this.player = player;
    }

    public String getChannel() {
        return channel;
    }

    public String getMessage() {
        return message;
    }

    public Player getPlayer() {
        return player;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
