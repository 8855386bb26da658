// Stand-in for DiscordSRV (github.scarsz.discordsrv.DiscordSRV): the DiscordSRV plug-in, absent unless installed; once enabled it runs an in-memory Discord (JDA) with a main channel "global" and relays game chat there.
package github.scarsz.discordsrv;

import github.scarsz.discordsrv.api.ApiManager;
import github.scarsz.discordsrv.api.events.DiscordGuildMessagePreProcessEvent;
import github.scarsz.discordsrv.api.events.DiscordReadyEvent;
import github.scarsz.discordsrv.api.events.GameChatMessagePreProcessEvent;
import github.scarsz.discordsrv.dependencies.jda.api.JDA;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Member;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Message;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;
import github.scarsz.discordsrv.dependencies.jda.api.entities.User;
import github.scarsz.discordsrv.objects.managers.AccountLinkManager;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class DiscordSRV extends JavaPlugin implements Listener {

    public static final ApiManager api = new ApiManager();

    private static volatile DiscordSRV plugin;

    private volatile JDA jda;
    private volatile TextChannel mainChannel;
    /** Lower-case game channel name to its Discord channel. */
    private final Map<String, TextChannel> gameChannels = new ConcurrentHashMap<>();
    private final AccountLinkManager accountLinkManager = new AccountLinkManager();

    public static DiscordSRV getPlugin() {
        return plugin;
    }

    @Override
    public void onEnable() {
        plugin = this;
        jda = new JDA();
        mainChannel = jda.addTextChannel("global");
        gameChannels.put("global", mainChannel);
        getServer().getPluginManager().registerEvents(this, this);
        api.callEvent(new DiscordReadyEvent());
    }

    @Override
    public void onDisable() {
        plugin = null;
        jda = null;
    }

    public JDA getJda() {
        return jda;
    }

    public TextChannel getMainTextChannel() {
        return mainChannel;
    }

    public TextChannel getDestinationTextChannelForGameChannelName(String gameChannelName) {
        return gameChannelName == null ? null : gameChannels.get(gameChannelName.toLowerCase(Locale.ROOT));
    }

    public AccountLinkManager getAccountLinkManager() {
        return accountLinkManager;
    }

    /** Relays a game chat line to the main channel unless a subscriber cancels the pre-process event. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        var pre = api.callEvent(new GameChatMessagePreProcessEvent("global", event.getMessage(), event.getPlayer()));
        TextChannel channel = mainChannel;
        if (!pre.isCancelled() && channel != null) {
            channel.sendMessage(event.getPlayer().getName() + " » " + pre.getMessage()).queue(sent -> { }, failed -> { });
        }
    }

    /**
     * A message someone posts in a Discord channel: it is stored in the channel and offered to the
     * subscribers; unless one cancels it, it is broadcast in game.
     */
    public DiscordGuildMessagePreProcessEvent receive(TextChannel channel, User author, Member member, String content) {
        Message message = channel.post(author, content, List.of(), false);
        var event = api.callEvent(new DiscordGuildMessagePreProcessEvent(channel, author, member, message));
        if (!event.isCancelled()) {
            String name = member == null ? author.getName() : member.getEffectiveName();
            for (Player online : getServer().getOnlinePlayers()) {
                online.sendMessage("[Discord] " + name + ": " + content);
            }
        }
        return event;
    }
}
