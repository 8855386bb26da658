/*
 * Bridges non-local chat channels with Discord text channels through DiscordSRV. `incoming` claims
 * messages posted in a mapped Discord channel and hands human-written ones to
 * `ChatService.inbound`. `preventDefaultRelay` stops DiscordSRV's own game relay while the service
 * owns chat. `send` posts through the bot or a webhook; once Discord confirms, `link` stores a
 * removal action on the server thread, which `delete` later runs. The `deletes` listener reports
 * deletions made on Discord back to the service. `close` sets `closed`, which the other paths
 * check before acting.
 */
package codes.castled.allium.chat;

import codes.castled.allium.PluginStart;

import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.api.Subscribe;
import github.scarsz.discordsrv.api.events.DiscordGuildMessagePreProcessEvent;
import github.scarsz.discordsrv.api.events.DiscordReadyEvent;
import github.scarsz.discordsrv.api.events.GameChatMessagePreProcessEvent;
import github.scarsz.discordsrv.dependencies.jda.api.JDA;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;
import github.scarsz.discordsrv.dependencies.jda.api.entities.User;
import github.scarsz.discordsrv.dependencies.jda.api.events.message.guild.GuildMessageDeleteEvent;
import github.scarsz.discordsrv.dependencies.jda.api.hooks.ListenerAdapter;
import github.scarsz.discordsrv.dependencies.json.JSONObject;
import github.scarsz.discordsrv.dependencies.okhttp3.Call;
import github.scarsz.discordsrv.dependencies.okhttp3.Callback;
import github.scarsz.discordsrv.dependencies.okhttp3.MediaType;
import github.scarsz.discordsrv.dependencies.okhttp3.Request;
import github.scarsz.discordsrv.dependencies.okhttp3.RequestBody;
import github.scarsz.discordsrv.dependencies.okhttp3.Response;
import github.scarsz.discordsrv.util.WebhookUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/** Relays chat channels to and from Discord through DiscordSRV and mirrors message deletions. */
public final class DiscordChatRelay implements ChatRelay {
    /**
     * Wraps the DiscordSRV statics so the package-private constructor can receive another
     * implementation.
     */
    interface Runtime {
        JDA jda(); String user(UUID uuid); String webhook(TextChannel channel); void subscribe(Object listener); void unsubscribe(Object listener);
    }
    private static final class DiscordRuntime implements Runtime {
        public JDA jda(){return DiscordSRV.getPlugin().getJda();}
        public String user(UUID uuid){return DiscordSRV.getPlugin().getAccountLinkManager().getDiscordId(uuid);}
        public String webhook(TextChannel channel){return WebhookUtil.getWebhookUrlToUseForChannel(channel);}
        public void subscribe(Object listener){DiscordSRV.api.subscribe(listener);} public void unsubscribe(Object listener){DiscordSRV.api.unsubscribe(listener);}
    }
    private final PluginStart plugin; private final ChatService service; private final Runtime backend;
    private final Executor worker;
    /**
     * `linked` maps a chat message id to the action that removes its Discord copy, and its
     * insertion order makes eviction drop the oldest entry. `hookedJda` is the JDA instance
     * currently carrying `deletes`.
     */
    private final LinkedHashMap<String,Runnable> linked = new LinkedHashMap<>(); private volatile boolean closed; private Object hookedJda;
    private final ListenerAdapter deletes = new ListenerAdapter() { public void onGuildMessageDelete(GuildMessageDeleteEvent event){service.discordDeleted(event.getMessageId());} };
    public DiscordChatRelay(PluginStart plugin, ChatService service) { this(plugin, service, new DiscordRuntime()); }
    DiscordChatRelay(PluginStart plugin, ChatService service, Runtime backend) { this.plugin=plugin; this.service=service; this.backend=backend;
        // Hooks immediately and again on each ready event, since `hookDeletes` returns without
        // effect while no JDA is available.
        worker = plugin.getScheduler().boundedPool("Allium-Chat-Relay", 1, 64); backend.subscribe(this); hookDeletes(); }
    @Subscribe public void ready(DiscordReadyEvent event) { hookDeletes(); }
    /**
     * Moves the listener from an old JDA instance to a new one, so deletions are heard from a
     * single instance; synchronized because it runs from both the constructor and the ready event.
     */
    private synchronized void hookDeletes(){JDA jda=backend.jda(); if(closed||jda==null||hookedJda==jda)return; if(hookedJda instanceof JDA old)old.removeEventListener(deletes); jda.addEventListener(deletes); hookedJda=jda;}
    /**
     * Cancelling DiscordSRV's own relay while the service owns chat keeps messages from being
     * posted twice.
     */
    @Subscribe public void preventDefaultRelay(GameChatMessagePreProcessEvent event){ if(service.ownsChat())event.setCancelled(true);}
    @Subscribe public void incoming(DiscordGuildMessagePreProcessEvent event){
        if(closed||event.isCancelled()||!service.ownsChat())return;
        // `read` allows a Discord id on at most one channel, so at most one channel matches.
        ChatSettings.Channel c=service.settings().channels().values().stream().filter(x->!x.local()&&x.discordId().equals(event.getChannel().getId())).findFirst().orElse(null);
        // Cancelling comes before the bot check, so DiscordSRV never relays mapped channels
        // itself, and this relay's own webhook posts are not fed back into chat.
        if(c==null)return; event.setCancelled(true); if(event.getAuthor().isBot()||event.getMessage().isWebhookMessage())return; // no recursion
        // A guild member's effective name is preferred; without member data the account name is
        // used.
        service.inbound(event.getMessage().getId(),event.getChannel().getId(),event.getMember()==null?event.getAuthor().getName():event.getMember().getEffectiveName(),event.getMessage().getContentDisplay());
    }
    @Override public void send(ChatHistory.Message message, ChatSettings.Channel c, String player, String body) {
        if(closed||c.local()||c.discordId().isEmpty()||message.deleted().get())return;
        // Failures are only logged; nothing is retried.
        JDA jda = backend.jda(); if(jda == null) {failed(message.id());return;}
        TextChannel ch=jda.getTextChannelById(c.discordId()); if(ch==null){failed(message.id());return;}
        // Output is cut to 1900 characters, so a 2500-character message loses its last 600.
        String content=c.discordOut().replace("{player}",player).replace("{message}",body); if(content.length()>1900)content=content.substring(0,1900);
        // An empty allowed-mentions list posts the text without pinging anyone. The removal action
        // is stored on the server thread, the same thread `delete` is expected to run on.
        if(!c.webhook()){ ch.sendMessage(content).allowedMentions(List.of()).queue(sent->plugin.getScheduler().runOnServer(()->link(message,()->sent.delete().queue(ok->{},e->failed(message.id())))), e->failed(message.id())); return; }
        // `content` is reassigned above, so the lambda needs an effectively final copy.
        String frozen=content;
        // The closed and deleted checks run again because either state can change while the task
        // waits in the pool.
        try { worker.execute(()->{ try{ if(closed||message.deleted().get())return; String url=backend.webhook(ch); if(url==null){failed(message.id());return;}
                // A player with a linked Discord account posts under that user's name and avatar;
                // otherwise the player name is used.
                JSONObject json=new JSONObject(); json.put("content",frozen); String discordId=backend.user(message.sender()); User user=discordId==null?null:jda.getUserById(discordId);
                json.put("username",user==null?player:user.getName()); if(user!=null)json.put("avatar_url",user.getEffectiveAvatarUrl()); json.put("allowed_mentions",new JSONObject().put("parse",new ArrayList<String>()));
                // `wait=true` makes Discord return the created message, whose id is needed for
                // later deletion.
                Request request=new Request.Builder().url(url+"?wait=true").post(RequestBody.create(MediaType.parse("application/json"),json.toString())).build();
                jda.getHttpClient().newCall(request).enqueue(new Callback(){public void onFailure(Call call,IOException e){failed(message.id());}
                    // A response without a `channel_id` passes the channel check, because the
                    // fallback is the configured id.
                    public void onResponse(Call call,Response response)throws IOException{try(Response r=response){ if(!response.isSuccessful()||response.body()==null){failed(message.id());return;} JSONObject saved=new JSONObject(response.body().string()); String id=saved.optString("id","");
                        // Removal sends DELETE to the webhook's message URL, using the id Discord
                        // returned.
                        if(!id.matches("[0-9]{5,24}")||!c.discordId().equals(saved.optString("channel_id",c.discordId()))){failed(message.id());return;} plugin.getScheduler().runOnServer(()->link(message,()->jda.getHttpClient().newCall(new Request.Builder().url(url+"/messages/"+id).delete().build()).enqueue(new Callback(){public void onFailure(Call c,IOException e){failed(message.id());}public void onResponse(Call c,Response d){try(Response resp=d){if(!d.isSuccessful())failed(message.id());}}})));}}});
            } catch(Exception e){failed(message.id());}});
        } catch(RejectedExecutionException e){failed(message.id());}
    }
    /**
     * A message deleted before Discord confirmed is removed right away. Beyond 4096 entries the
     * oldest action is dropped, and that Discord copy can no longer be removed by `delete`.
     */
    private void link(ChatHistory.Message message, Runnable remove){ if(message.deleted().get()){remove.run();return;} if(closed)return; linked.put(message.id(),remove); while(linked.size()>4096)linked.remove(linked.keySet().iterator().next()); }
    /**
     * Removing the entry before running it ensures each removal action runs at most once.
     */
    @Override public void delete(String id){Runnable r=linked.remove(id); if(r!=null)r.run();} private void failed(String id){plugin.logger().warning("Discord chat relay operation unavailable for "+id+"; no automatic resend.");}
    /**
     * Pending removal actions are discarded, so their Discord copies stay posted.
     */
    @Override public void close(){closed=true; backend.unsubscribe(this); JDA jda=backend.jda(); if(jda!=null)jda.removeEventListener(deletes); linked.clear();}
}
