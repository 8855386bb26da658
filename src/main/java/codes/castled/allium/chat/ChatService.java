/*
 * Runs server chat: each online player gets a session holding a nickname, write and read channels
 * and cached decorations, loaded from the repository on the io executor. Chat typed in game
 * arrives through Paper's AsyncChatEvent, reached by reflection, or through the legacy
 * AsyncPlayerChatEvent. Either way the event is cancelled and send runs on the server thread to
 * pick a channel, filter recipients, render per viewer, record in ChatHistory and deliver. A
 * repeating task updates display names from a rotating queue and drives replay jobs that blank
 * chat and resend history after clears or deletions. The closed flag makes late callbacks do
 * nothing.
 */
package codes.castled.allium.chat;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.message.Messages;
import codes.castled.allium.messaging.MessagePolicy;
import codes.castled.allium.messaging.UntrustedText;
import codes.castled.allium.module.MessagingModule;
import codes.castled.allium.module.ModerationModule;
import codes.castled.allium.scheduler.TaskHandle;
import codes.castled.allium.text.FormattedText;
import codes.castled.allium.text.TextFormatter;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Registered as a Bukkit listener in enable. Session and replay state is changed on the server
 * thread; chat events only snapshot data there.
 */
public final class ChatService implements Listener, AutoCloseable {
  private final PluginStart plugin;
  private final ChatRepository repository;
  private final Executor io;
  /**
   * Keyed by player UUID. join replaces the entry and quit removes it, and same() compares object
   * identity, so async results for a replaced session are dropped.
   */
  private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
  /**
   * Round-robin queue: refresh takes players from the front and puts live ones back at the end.
   */
  private final ArrayDeque<Player> refresh = new ArrayDeque<>();
  /**
   * Insertion-ordered, so replayTick serves jobs in the order queued. While a viewer has an entry,
   * live delivery to them is skipped.
   */
  private final Map<UUID, Replay> replays = new LinkedHashMap<>();
  private final ChatHistory history = new ChatHistory(4096, 200, 15L * 60_000L);
  /**
   * Discord message ids already relayed in. inbound trims it to 4096 entries, oldest first, so a
   * repeated id is ignored.
   */
  private final LinkedHashMap<String, Boolean> discordSeen = new LinkedHashMap<>();
  /**
   * Maps a Discord message id to the history id it was stored under. discordDeleted reads it;
   * inbound trims it to 4096 entries.
   */
  private final Map<String, String> discordLinks = new java.util.HashMap<>();
  private final ChatDecorations decorations;
  /**
   * Replaced as a whole by reload; readers take one snapshot per call.
   */
  private volatile ChatSettings settings;
  /**
   * Checked by ready, ownsChat, same, work and tell, so nothing is sent or applied after close.
   */
  private volatile boolean closed;
  /**
   * True when the Paper chat adapter is installed. legacyChat then returns early, so each message
   * is handled once.
   */
  private boolean paperChat;
  private TaskHandle tick = TaskHandle.NONE;
  private AutoCloseable packetMirror;
  private ChatRelay relay = ChatRelay.NONE;
  public static final String PERM_URL = "allium.chat.url";
  public static final String PERM_QUESTION = "allium.chat.question";
  public static final String PERM_MENTION = "allium.chat.mention";
  public static final String PERM_IGNORE_EXEMPT = "allium.chat.ignoreexempt";
  public static final String RECEIVE_LOCAL = "allium.chat.receive.local";
  public static final String RECEIVE_SHOUT = "allium.chat.receive.shout";
  public static final String RECEIVE_QUESTION = "allium.chat.receive.question";
  public static final String RECEIVE_MENTION = "allium.chat.receive.mention";

  /**
   * write is the channel plain chat goes to and reads the joined channels. ready turns true after
   * the profile loads, and busy is set while a save is in flight. decorationsAt is the time of the
   * last decoration query, where 0 forces a new query. lastTab and lastDisplay hold what was last
   * pushed, so unchanged names are not set again.
   */
  private static final class Session {
    final Player player; volatile String nickname; volatile String display; volatile String gradient;
    String write=""; Set<String> reads=Set.of(); boolean ready; boolean busy;
    long decorationsAt; ChatDecorations.Value decor=ChatDecorations.Value.EMPTY; String lastTab; String lastDisplay;
    Session(Player p){player=p;display=p.getName();gradient=p.getName();}
  }
  /**
   * clearing is true for /clearchat jobs and false for deletion resends. clear counts blank lines
   * already sent, sent holds replayed history ids, and dirty marks that another deletion arrived
   * mid-job.
   */
  private static final class Replay {
    final Player player; final boolean clearing; int clear; boolean headerSent;
    final Set<String> sent = new HashSet<>(); boolean dirty;
    Replay(Player player, boolean clearing){this.player=player;this.clearing=clearing;}
  }

  /**
   * Only reads settings and builds decorations. Nothing is registered until enable.
   */
  public ChatService(PluginStart plugin, ChatRepository repository, Executor io) {
    this.plugin=plugin;this.repository=repository;this.io=io;
    settings=ChatSettings.read(plugin.getConfig());
    decorations=new ChatDecorations(plugin);
  }

  /**
   * Order matters: listeners are registered before the Paper adapter and the InteractiveChat
   * guard, and players already online get sessions before the repeating task starts. The packet
   * mirror and the Discord relay are optional; if their classes fail to link, only a warning is
   * logged.
   */
  public void enable() {
    plugin.getServer().getPluginManager().registerEvents(this, plugin);
    // Returns false when Paper's event class is absent. It throws IllegalStateException if the
    // class exists but its methods cannot be found.
    paperChat=installPaperInput();
    installInteractiveGuard();
    try {
      if (plugin.getServer().getPluginManager().isPluginEnabled("packetevents")
          || plugin.getServer().getPluginManager().isPluginEnabled("PacketEvents")) {packetMirror=new ChatPacketMirror(this);}
    } catch (LinkageError | RuntimeException error) {
      plugin.logger().warning("Optional chat packet mirror unavailable; replay covers Allium-rendered history only.");
    }
    // Players online when the plugin enables get sessions as if they had just joined.
    for (Player p:plugin.getServer().getOnlinePlayers()) join(p);
    tick=plugin.getScheduler().repeatOnServer(() -> {
      // The task returns false once closed and true otherwise. Each run refreshes names first,
      // then advances replays.
      if(closed)return false;
      refresh();replayTick();return true;
    },50L,50L);
    try {
      if(plugin.getServer().getPluginManager().isPluginEnabled("DiscordSRV")) relay=new DiscordChatRelay(plugin,this);
    } catch(LinkageError|RuntimeException error){plugin.logger().warning("Discord relay unavailable: "+error.getMessage());}
  }

  /**
   * Lets a relay be injected. enable still replaces it when DiscordSRV is enabled.
   */
  ChatService(PluginStart plugin, ChatRepository repository, Executor io, ChatRelay relay){this(plugin,repository,io);this.relay=relay;}
  public boolean ready(UUID id){var s=sessions.get(id);return !closed&&s!=null&&s.ready;}
  public ChatHistory history() {return history;}
  public ChatSettings settings(){return settings;}
  public boolean ownsChat(){return !closed&&settings.enabled();}
  /**
   * Setting decorationsAt to 0 makes the next refresh query decorations again. Players whose write
   * channel was removed are only told; their write value is left as is.
   */
  public void reload(){var replacement=ChatSettings.read(plugin.getConfig());settings=replacement;
    for(var s:sessions.values()){s.decorationsAt=0;if(!replacement.channels().containsKey(s.write))tell(s.player,Messages.CHAT_WRITE_CHANNEL_REMOVED);}}

  @EventHandler public void joined(PlayerJoinEvent e){join(e.getPlayer());}
  /**
   * A new Session replaces any earlier one, so pending loads for the old object fail same().
   */
  private void join(Player p){var s=new Session(p);sessions.put(p.getUniqueId(),s);refresh.add(p);load(s,0);}
  /**
   * An empty stored write channel marks a first load: write becomes the default channel and every
   * channel with an autojoin read permission is added. The default channel is always added to
   * reads. On failure it retries after 500<<attempt, capped at 10000: attempts 0 to 4 wait 500,
   * 1000, 2000, 4000 and 8000. A sixth failure tells the player and logs a warning.
   */
  private void load(Session session,int attempt){Player p=session.player;work(()->repository.load(p.getUniqueId()),stored->{
      if(!same(session))return;session.nickname=stored.nickname();
      session.write=stored.writeChannel().isEmpty()?settings.defaultChannel():stored.writeChannel();
      var reads=new LinkedHashSet<>(stored.reads());reads.add(settings.defaultChannel());
      if(stored.writeChannel().isEmpty())for(var c:settings.channels().values())if(p.hasPermission("allium.channel.autojoin."+c.id()+".read"))reads.add(c.id());
      session.reads=Set.copyOf(reads);session.ready=true;update(session);
    },error->{if(!same(session))return;
      if(attempt<5)plugin.getScheduler().runOnServerLater(()->{if(same(session))load(session,attempt+1);},Math.min(10_000L,500L<<attempt));
      else{tell(p,Messages.CHAT_PROFILE_LOAD_FAILED);plugin.logger().warning("Chat profile load failed for "+p.getUniqueId());}
    });}
  /**
   * Drops every piece of per-player state, including history kept for that viewer. The tab name is
   * reset only if this service had set one.
   */
  @EventHandler public void quit(PlayerQuitEvent e){var s=sessions.remove(e.getPlayer().getUniqueId());refresh.remove(e.getPlayer());replays.remove(e.getPlayer().getUniqueId());history.forget(e.getPlayer().getUniqueId());if(s!=null&&s.lastTab!=null&&e.getPlayer().isOnline())e.getPlayer().setPlayerListName(null);}
  /**
   * True only while not closed, while the map still holds this exact session object and while the
   * player is online.
   */
  private boolean same(Session session){return !closed&&sessions.get(session.player.getUniqueId())==session&&session.player.isOnline();}
  /**
   * Handles at most updatesPerTick players per run. Each live player goes back to the end of the
   * queue and stale entries are dropped; with a limit of 5 and 12 queued, the first 5 rotate to
   * the back. Decorations are queried again at most once per 1000 ms per player.
   */
  private void refresh(){int n=Math.min(settings.updatesPerTick(),refresh.size());long now=System.currentTimeMillis();
    for(int i=0;i<n;i++){Player p=refresh.removeFirst();var s=sessions.get(p.getUniqueId());
      if(s==null||!same(s))continue;refresh.addLast(p);if(now-s.decorationsAt>=1000){s.decor=decorations.query(p);s.decorationsAt=now;}if(s.ready)update(s);}}
  /**
   * With chat disabled, the display name goes back to the account name and any tab name set here
   * is cleared. Otherwise both name forms are rebuilt and pushed only when they changed.
   */
  private void update(Session s){
    if(!settings.enabled()){s.display=s.player.getName();s.gradient=s.display;if(!Objects.equals(s.lastDisplay,s.display)){s.player.setDisplayName(s.display);s.lastDisplay=s.display;}
      if(s.lastTab!=null){s.player.setPlayerListName(null);s.lastTab=null;}return;}
    var name=name(s,false);var gradient=name(s,true);s.display=name.toLegacy();s.gradient=gradient.toLegacy();
    if(!Objects.equals(s.lastDisplay,s.display)){s.player.setDisplayName(s.display);s.lastDisplay=s.display;}
    // The tab list shows the gradient form only when animate is on; otherwise any name set earlier
    // is cleared.
    if(settings.animate()){var desired=s.gradient;if(!Objects.equals(desired,s.lastTab)){s.player.setPlayerListName(desired);s.lastTab=desired;}}else if(s.lastTab!=null){s.player.setPlayerListName(null);s.lastTab=null;}
  }
  /**
   * Falls back to the account name when the player has no session.
   */
  public String placeholder(Player p,boolean gradient){var s=sessions.get(p.getUniqueId());return s==null?p.getName():gradient?s.gradient:s.display;}
  /**
   * Uses the nickname if set, else the account name. The gradient form colors each plain character
   * by blending the first and last decoration colors per RGB channel.
   */
  private FormattedText name(Session s,boolean gradient){
    String raw=s.nickname==null?s.player.getName():s.nickname;var allowed=new UntrustedText.Allow(
      s.player.hasPermission("allium.nick.color"),s.player.hasPermission("allium.nick.hex"),s.player.hasPermission("allium.nick.gradient"));
    String clean=TextFormatter.parse(raw).toPlainText();
    if(gradient&&!s.decor.colors().isEmpty()){int first=s.decor.colors().get(0),last=s.decor.colors().get(s.decor.colors().size()-1);
      // With allium.gradientname the phase moves with time: milliseconds mod 6000, divided by
      // 3000, gives a value from 0 up to just under 2.
      double phase=s.player.hasPermission("allium.gradientname")?(System.nanoTime()/1_000_000L%6000L)/3000.0:0;
      // x is the character's position from 0 to 1 plus the phase, folded into a 0→1→0 wave. For
      // length 5 and index 2 the base is 0.5; a phase of 1.2 makes 1.7, which folds to 0.3.
      return TextFormatter.parse(clean,(index,length)->{double x=(length<=1?0:(double)index/(length-1))+phase;x%=2;if(x>1)x=2-x;
        int r=(int)Math.round(((first>>16)&255)*(1-x)+((last>>16)&255)*x),g=(int)Math.round(((first>>8)&255)*(1-x)+((last>>8)&255)*x),b=(int)Math.round((first&255)*(1-x)+(last&255)*x);return(r<<16)|(g<<8)|b;});}
    // The nickname is parsed with the player's nick formatting permissions. If that parse's plain
    // text differs from the fully parsed plain text, the plain text is parsed again with no
    // formatting allowed.
    var parsed=UntrustedText.parse(raw,allowed);return parsed.toPlainText().equals(clean)?parsed:UntrustedText.parse(clean,UntrustedText.Allow.NONE);
  }

  /**
   * Runs at MONITOR and skips cancelled events. Recipients are copied as UUIDs before cancelling,
   * and send runs on the server thread because this event fires asynchronously.
   */
  @EventHandler(priority=EventPriority.MONITOR,ignoreCancelled=true)
  public void legacyChat(AsyncPlayerChatEvent event){if(paperChat||!ownsChat())return;Set<UUID>allowed=event.getRecipients().stream().map(OfflinePlayer::getUniqueId).collect(java.util.stream.Collectors.toUnmodifiableSet());String body=event.getMessage();event.setCancelled(true);Player source=event.getPlayer();plugin.getScheduler().runOnServer(()->send(source,null,body,allowed));}
  /**
   * Reflection lets the plugin load where Paper's event is missing, and then legacyChat takes
   * over. Only Player viewers form the audience. If the reflective calls fail, the event is still
   * cancelled, so the message is dropped rather than passed on unprocessed.
   */
  @SuppressWarnings("unchecked")
  private boolean installPaperInput(){try{Class<? extends Event>event=(Class<? extends Event>)Class.forName("io.papermc.paper.event.player.AsyncChatEvent");Method player=event.getMethod("getPlayer"),message=event.getMethod("message"),viewers=event.getMethod("viewers");plugin.getServer().getPluginManager().registerEvent(event,this,EventPriority.MONITOR,(listener,raw)->{if(!ownsChat()||((Cancellable)raw).isCancelled())return;try{Player source=(Player)player.invoke(raw);String body=PaperText.plain(message.invoke(raw));Set<UUID>audience=new HashSet<>();for(Object viewer:(Set<?>)viewers.invoke(raw))if(viewer instanceof Player p)audience.add(p.getUniqueId());((Cancellable)raw).setCancelled(true);plugin.getScheduler().runOnServer(()->send(source,null,body,Set.copyOf(audience)));}catch(ReflectiveOperationException error){((Cancellable)raw).setCancelled(true);plugin.logger().warning("Paper chat input refused: "+error.getMessage());}},plugin,true);return true;}catch(ClassNotFoundException unavailable){return false;}catch(ReflectiveOperationException|LinkageError error){throw new IllegalStateException("Paper chat adapter unavailable",error);}}
  /**
   * Keeps the Adventure types in a nested class, which the JVM loads only when the Paper path
   * first calls it.
   */
  private static final class PaperText{static String plain(Object component){return net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText().serialize((net.kyori.adventure.text.Component)component);}}

  /**
   * Needs a loaded session. When moderation is enabled, chat is refused until mute state has
   * loaded, while muted, and while vanished unless the config allows public chat from vanished
   * players.
   */
  private boolean allowed(Player p){var s=sessions.get(p.getUniqueId());if(s==null||!s.ready){tell(p,Messages.CHAT_PROFILE_NOT_READY);return false;}
    if(plugin.getModuleManager().getModule("moderation") instanceof ModerationModule m&&m.isEnabled()){
      if(!m.moderation().isMuteStateReady(p.getUniqueId())||m.moderation().isMuted(p.getUniqueId())){tell(p,Messages.CHAT_MUTED_OR_LOADING);return false;}
      if(m.moderation().isVanished(p)&&!plugin.getConfig().getBoolean("moderation.vanish.allow-public-chat",false)){tell(p,Messages.CHAT_VANISHED_PUBLIC);return false;}}
    return true;}

  /**
   * Local channels are readable by everyone; write permission implies read. Because && binds
   * tighter than ||, allium.staffchat grants access only to the staff channel.
   */
  public boolean canRead(Player p,ChatSettings.Channel channel){return channel.local()||p.hasPermission("allium.channel.join."+channel.id()+".read")||p.hasPermission("allium.channel.join."+channel.id()+".write")||channel.id().equals(settings.staffChannel())&&p.hasPermission("allium.staffchat");}
  public boolean canWrite(Player p,ChatSettings.Channel channel){return p.hasPermission("allium.channel.join."+channel.id()+".write")||channel.id().equals(settings.staffChannel())&&p.hasPermission("allium.staffchat");}
  /**
   * Local channels need no subscription, since send filters them by radius. Other channels must be
   * in reads.
   */
  private boolean listening(Session viewer,ChatSettings.Channel channel){return canRead(viewer.player,channel)&&(channel.local()||viewer.reads.contains(channel.id()));}
  private static final java.util.regex.Pattern URL_PATTERN=java.util.regex.Pattern.compile(
    "(?i)(?:https?://\\S+|www\\.\\S+|\\b[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.(?:com|net|org|gg|io|me|co|edu|gov|tv|xyz|dev|app|mc|info|biz|uk|ca|de|fr|au|jp|ru|br|es|it|nl|pl|se|no|fi|ch|at|be|dk|cz|eu|us|live|shop|store|site|online|cloud|fun|pro|club|tech|world|games|server|play)(?:/\\S*)?)");
  private static final java.util.regex.Pattern MENTION_PATTERN=java.util.regex.Pattern.compile(
      "(?<![A-Za-z0-9_])@([A-Za-z0-9_]{1,16})(?![A-Za-z0-9_])");
  public static final String SHOUT="allium.chat.shout";
  static boolean containsUrl(String text){return text!=null&&URL_PATTERN.matcher(text).find();}
  /**
   * explicit is a channel id given by a command and null for typed chat. originalAudience is the
   * event's viewers, or null from commands.
   */
  public void send(Player p,String explicit,String raw,Set<UUID> originalAudience){if(!ownsChat()||!p.isOnline()||!allowed(p))return;Session s=sessions.get(p.getUniqueId());
    // With channels off, plain chat passes only from the default channel and only when it does not
    // start with '#'.
    if(!settings.channelsEnabled()&&explicit==null&&(!s.write.equals(settings.defaultChannel())||raw.startsWith("#"))){tell(p,Messages.CHAT_CHANNELS_DISABLED_SELECT_GLOBAL);return;}
    String target=!settings.channelsEnabled()?settings.defaultChannel():explicit==null?s.write:explicit;
    // In the staff channel, a leading '>' sends this one message to the default channel.
    if(settings.channelsEnabled()&&explicit==null&&target.equals(settings.staffChannel())&&raw.startsWith(">")){target=settings.defaultChannel();raw=raw.substring(1).strip();}
    else if(settings.channelsEnabled()&&explicit==null&&raw.startsWith("#")&&!raw.matches("^#[0-9a-fA-F]{6}.*")){target=settings.staffChannel();raw=raw.substring(1);}
    ChatSettings.Channel c=settings.resolve(target);if(c==null||!canWrite(p,c)){tell(p,Messages.CHAT_CHANNEL_WRITE_DENIED);return;}
    boolean question=false;
    // The question prefix works only in a local channel and only with text after it. The message
    // goes to the default channel when the sender can write there; otherwise it stays local with
    // the prefix kept.
    if(settings.channelsEnabled()&&explicit==null&&c.local()&&settings.questionEnabled()&&raw.startsWith(settings.questionPrefix())&&raw.length()>settings.questionPrefix().length()){
      if(!p.hasPermission(PERM_QUESTION)){tell(p,Messages.CHAT_QUESTION_DENIED);return;}var global=settings.resolve(settings.defaultChannel());
      if(global!=null&&canWrite(p,global)){c=global;raw=raw.substring(settings.questionPrefix().length()).strip();question=true;}}
    // Length is checked after any prefix has been removed.
    if(raw.isBlank()||raw.length()>settings.maxBody()){tell(p,Messages.CHAT_MESSAGE_LENGTH_INVALID);return;}
    if(settings.urlsRequirePermission()&&!p.hasPermission(PERM_URL)&&containsUrl(raw)){tell(p,Messages.CHAT_URL_DENIED);return;}
    var allow=new UntrustedText.Allow(p.hasPermission("allium.chat.color"),p.hasPermission("allium.chat.hex"),p.hasPermission("allium.chat.gradient"));
    Location origin=p.getLocation();var recipients=new java.util.ArrayList<Session>();
    // A command naming the default channel counts as a shout.
    boolean shout=!question&&explicit!=null&&c.id().equals(settings.defaultChannel());
    // Question wins over shout, and shout wins over local; recipients other than the sender need
    // the chosen receive permission.
    String receive=question?RECEIVE_QUESTION:shout?RECEIVE_SHOUT:c.local()?RECEIVE_LOCAL:null;
    boolean senderIgnoreExempt=p.hasPermission(PERM_IGNORE_EXEMPT);
    MessagingModule messaging=plugin.getModuleManager()!=null&&plugin.getModuleManager().getModule("messaging") instanceof MessagingModule m&&m.isEnabled()?m:null;
    // The sender sees their own message if they can read the channel. Each other viewer must be
    // listening and in the event audience. In a local channel they must be in the same world and
    // within the radius: radius 100 allows a squared distance up to 10000. They must also not
    // ignore the sender, unless the sender is exempt.
    for(var viewer:sessions.values()){Player r=viewer.player;boolean own=r==p&&canRead(p,c);
      if(viewer.ready&&same(viewer)&&(own||listening(viewer,c))
        &&(originalAudience==null||originalAudience.contains(r.getUniqueId()))
        &&(!c.local()||(origin.getWorld().equals(r.getWorld())&&!(origin.distanceSquared(r.getLocation())>c.radius()*c.radius())))
        &&(own||receive==null||r.hasPermission(receive))
        &&(own||senderIgnoreExempt||messaging==null||messaging.ignores().ignores(r.getUniqueId(),p.getUniqueId())!=MessagePolicy.Ignore.YES))recipients.add(viewer);}
    Set<Player> mentioned=new java.util.LinkedHashSet<>();
    // Only the recipients just collected can be mentioned.
    FormattedText body=parseWithMentions(p,raw,allow,recipients,mentioned);
    // The id is taken before rendering because ChatOutput.prepare receives it.
    String id=history.nextId();LinkedHashMap<UUID,String> render=new LinkedHashMap<>();
    // Questions use their own format. The default channel uses a format picked by the sender's
    // decoration group, falling back to the channel's format.
    String format=question?settings.questionFormat():
      c.id().equals(settings.defaultChannel())?settings.groups().getOrDefault(s.decor.group(),c.format()):c.format();
    if(!settings.formatting())format="{name}: {message}";
    Map<String,FormattedText> values=values(s,body);
    var rendered=ChatOutput.prepare(format,values,id,p.getName(),s.decor.group(),plugin.getConfig(),decorations.hooks(p));
    for(var viewer:recipients)render.put(viewer.player.getUniqueId(),rendered.forViewer(viewer.player));
    // Stored before delivery. Viewers with a replay job pending are skipped here and get the
    // message from history when the job replays.
    var message=history.add(id,p.getUniqueId(),p.getName(),c.id(),System.currentTimeMillis(),render);
    for(var entry:render.entrySet()){var viewer=sessions.get(entry.getKey());
      if(viewer!=null&&!replays.containsKey(entry.getKey())&&!message.deleted().get())ChatOutput.send(viewer.player,entry.getValue());}
    // The sound plays only for mentioned players who received the message, never for the sender.
    if(!mentioned.isEmpty()&&!settings.mentionSound().isBlank()&&plugin.getMessageManager()!=null){
      var spec=new codes.castled.allium.message.MessageSoundSpec(settings.mentionSound(),settings.mentionVolume(),settings.mentionPitch());
      for(Player targetPlayer:mentioned)if(!targetPlayer.getUniqueId().equals(p.getUniqueId())&&render.containsKey(targetPlayer.getUniqueId()))plugin.getMessageManager().playMessageSound(targetPlayer,spec);}
    if(c.local()&&!p.hasPermission("allium.chat.spy.exempt"))notifyLocalSpy(p,body,render.keySet());
    // Only non-local channels with a Discord id are relayed.
    if(!c.local()&&!c.discordId().isEmpty()) relay.send(message,c,p.getName(),body.toPlainText());
    plugin.getServer().getConsoleSender().sendMessage("["+c.id()+"] "+p.getName()+": "+body.toPlainText()+" ["+id+"]");}

  /**
   * Returns a plain parse when mentions are off, the sender lacks permission, or there is no '@'.
   * Text between mentions is parsed with the sender's allowances.
   */
  private FormattedText parseWithMentions(Player sender,String raw,UntrustedText.Allow allow,List<Session> recipients,Set<Player> mentioned){
    if(!settings.mentionsEnabled()||!sender.hasPermission(PERM_MENTION)||!raw.contains("@"))return UntrustedText.parse(raw,allow);
    Map<String,Player> visibleByName=new HashMap<>();
    // Only recipients the sender can see and who hold the mention-receive permission are eligible,
    // keyed by lower-cased name.
    for(Session viewer:recipients){Player r=viewer.player;
      if(codes.castled.allium.naming.PlayerNameVisibility.canSee(sender,r)&&r.hasPermission(RECEIVE_MENTION))
        visibleByName.put(r.getName().toLowerCase(java.util.Locale.ROOT),r);}
    var matcher=MENTION_PATTERN.matcher(raw);List<FormattedText.StyledGlyph> glyphs=new java.util.ArrayList<>();
    int last=0;boolean matchedAny=false;
    while(matcher.find()){Player target=visibleByName.get(matcher.group(1).toLowerCase(java.util.Locale.ROOT));
      // An unknown or ineligible @name is skipped and stays in the surrounding text. In "hey
      // @steve and @bob" with only Steve eligible, the parts are "hey ", "@Steve" and " and @bob".
      if(target==null)continue;
      matchedAny=true;mentioned.add(target);
      if(matcher.start()>last)glyphs.addAll(UntrustedText.parse(raw.substring(last,matcher.start()),allow).glyphs());
      // A matched mention is rendered as "@name" in the configured mention color.
      glyphs.addAll(TextFormatter.parse(settings.mentionColor()+"@"+target.getName()).glyphs());
      last=matcher.end();}
    if(!matchedAny)return UntrustedText.parse(raw,allow);
    if(last<raw.length())glyphs.addAll(UntrustedText.parse(raw.substring(last),allow).glyphs());
    return new FormattedText(glyphs);}

  /**
   * Sends local chat to spies who did not get it directly: they need the spy permission, must be
   * spying on this sender and must be able to see them. An empty template turns the feature off.
   */
  private void notifyLocalSpy(Player sender,FormattedText body,Set<UUID>delivered){
    if(plugin.getModuleManager()==null)return;
    if(!(plugin.getModuleManager().getModule("moderation") instanceof ModerationModule mod)
        ||!mod.isEnabled()||mod.spy()==null)return;
    var spy=mod.spy();
    String template=plugin.getMessageManager().resolve(Messages.CHAT_SPY_FORMAT,"{player}",sender.getName());
    if(template==null||template.isEmpty())return;
    FormattedText formatted=UntrustedText.insert(template,body);
    for(Player observer:plugin.getServer().getOnlinePlayers()){
      if(delivered.contains(observer.getUniqueId()))continue;
      if(!observer.hasPermission("allium.chat.spy")
          ||!spy.isSpyingLocal(observer.getUniqueId(),sender.getUniqueId())
          ||!codes.castled.allium.naming.PlayerNameVisibility.canSee(observer,sender))continue;
      codes.castled.allium.text.TextSender.sendLiteral(observer,formatted);}
  }

  /**
   * Emote command with the same length and URL checks as send, but no channel. It goes to every
   * ready viewer, with no radius, ignore or audience filter, and is stored under the channel name
   * "action".
   */
  private void action(CommandSender sender,String[] args){if(!(sender instanceof Player p))throw new ChatFailure(Messages.CHAT_CHANNEL_PLAYER_ONLY);if(args.length==0)throw new UsageFailure();if(!allowed(p))return;String raw=String.join(" ",args);
    if(raw.isBlank()||raw.length()>settings.maxBody()){tell(p,Messages.CHAT_MESSAGE_LENGTH_INVALID);return;}
    if(settings.urlsRequirePermission()&&!p.hasPermission(PERM_URL)&&containsUrl(raw)){tell(p,Messages.CHAT_URL_DENIED);return;}
    Session s=sessions.get(p.getUniqueId());FormattedText body=UntrustedText.parse(raw,new UntrustedText.Allow(p.hasPermission("allium.chat.color"),p.hasPermission("allium.chat.hex"),p.hasPermission("allium.chat.gradient")));
    String format=plugin.getConfig().getString("chat.action-format","&5* <display_name> &5<message>"),id=history.nextId();
    LinkedHashMap<UUID,String> render=new LinkedHashMap<>();Map<String,FormattedText>values=values(s,body);var rendered=ChatOutput.prepare(format,values,id,p.getName(),s.decor.group(),plugin.getConfig(),decorations.hooks(p));
    for(var viewer:sessions.values())if(viewer.ready&&same(viewer))render.put(viewer.player.getUniqueId(),rendered.forViewer(viewer.player));
    var message=history.add(id,p.getUniqueId(),p.getName(),"action",System.currentTimeMillis(),render);
    for(var entry:render.entrySet()){var viewer=sessions.get(entry.getKey());if(viewer!=null&&!replays.containsKey(entry.getKey())&&!message.deleted().get())ChatOutput.send(viewer.player,entry.getValue());}
    plugin.getServer().getConsoleSender().sendMessage("[action] * "+p.getName()+" "+body.toPlainText()+" ["+id+"]");}
  /**
   * Placeholder values for formats; "player" is the account name with no formatting allowed.
   */
  private Map<String,FormattedText> values(Session s,FormattedText body){var values=new LinkedHashMap<String,FormattedText>();values.put("prefix",TextFormatter.parse(s.decor.prefix()));values.put("name",name(s,false));values.put("gradient_name",name(s,true));values.put("suffix",TextFormatter.parse(s.decor.suffix()));values.put("player",UntrustedText.parse(s.player.getName(),UntrustedText.Allow.NONE));values.put("message",body);return values;}

  /**
   * Runs on the server thread. putIfAbsent returns non-null for an id already seen, so repeats are
   * dropped. The target is the first non-local channel with a matching Discord id. The body is cut
   * to maxBody, and author and body are parsed with no formatting.
   */
  public void inbound(String discordId,String destination,String author,String body){plugin.getScheduler().runOnServer(()->{if(!ownsChat()||discordSeen.putIfAbsent(discordId,Boolean.TRUE)!=null)return;while(discordSeen.size()>4096)discordSeen.remove(discordSeen.keySet().iterator().next());
    var c=settings.channels().values().stream().filter(v->!v.local()&&!v.discordId().isEmpty()&&v.discordId().equals(destination)).findFirst().orElse(null);if(c==null)return;String incomingBody=body.length()>settings.maxBody()?body.substring(0,settings.maxBody()):body,id=history.nextId();LinkedHashMap<UUID,String>render=new LinkedHashMap<>();Map<String,FormattedText>values=Map.of("discord_username",UntrustedText.parse(author,UntrustedText.Allow.NONE),"message",UntrustedText.parse(incomingBody,UntrustedText.Allow.NONE));
    // Delivered only to ready sessions that are listening to the channel.
    var rendered=ChatOutput.prepare(c.discordIn(),values,id,"Discord","default",plugin.getConfig(),ChatOutput.Hooks.PLAIN);for(var s:sessions.values())if(s.ready&&same(s)&&listening(s,c))render.put(s.player.getUniqueId(),rendered.forViewer(s.player));var message=history.add(id,new UUID(0,0),author,c.id(),System.currentTimeMillis(),render);discordLinks.put(discordId,id);while(discordLinks.size()>4096)discordLinks.remove(discordLinks.keySet().iterator().next());plugin.getServer().getConsoleSender().sendMessage("[Discord/"+c.id()+"] "+UntrustedText.clean(author)+": "+UntrustedText.clean(incomingBody)+" ["+id+"]");
    render.forEach((viewer,json)->{var session=sessions.get(viewer);if(session!=null&&!replays.containsKey(viewer)&&!message.deleted().get())ChatOutput.send(session.player,json);});});}

  /**
   * Deletes the history entry linked to this Discord id, if one is still kept.
   */
  public void discordDeleted(String id){plugin.getScheduler().runOnServer(()->{var linked=discordLinks.get(id);if(linked!=null)deleteIds(List.of(linked));});}
  
  /**
   * Ids that history.delete rejects are skipped. For the rest, the viewers who still hold the
   * message in their history are collected and the relay is told.
   */
  private void deleteIds(List<String>ids){Set<UUID>affected=new HashSet<>();for(String id:ids){if(!history.delete(id))continue;history.find(id).ifPresent(message->message.rendered().keySet().stream().filter(viewer->history.retained(viewer,id)).forEach(affected::add));relay.delete(id);}
    // Each affected online viewer gets a resend job. A clearing job that has not sent any history
    // yet is left alone, since it will skip deleted messages; any other running job is marked
    // dirty so it restarts.
    for(UUID viewer:affected){var s=sessions.get(viewer);if(s==null||!same(s))continue;var existing=replays.get(viewer);if(existing!=null){if(existing.clearing&&existing.sent.isEmpty())continue;existing.dirty=true;continue;}replays.put(viewer,new Replay(s.player,false));}}

  /**
   * One packet budget per run is shared across all jobs. Jobs whose session is gone or replaced
   * are dropped. Blank lines come first and each costs one unit; a job that runs out continues
   * next run from job.clear. With budget 100 and 100 clear entries, the whole run goes on
   * blanking.
   */
  private void replayTick(){int budget=settings.packetBudget();for(var entry:new ArrayList<>(replays.entrySet())){if(budget<=0)break;var job=entry.getValue();var s=sessions.get(entry.getKey());if(s==null||s.player!=job.player||!same(s)){replays.remove(entry.getKey());continue;}while(budget>0&&job.clear<settings.clearEntries()){ChatOutput.send(job.player,ChatOutput.blank(job.clear++));budget--;}if(job.clear<settings.clearEntries())continue;
      // The header is sent once, only for deletion resends, and it costs one unit. With no budget
      // left, the job waits for the next run.
      if(!job.clearing&&!job.headerSent&&plugin.getConfig().getBoolean("chat.deletion_resend.header_enabled")){if(budget==0)continue;var header=plugin.getConfig().getString("chat.deletion_resend.header","");if(!header.isEmpty()){ChatOutput.replay(job.player,net.md_5.bungee.chat.ComponentSerializer.toString(codes.castled.allium.text.SpigotComponents.of(TextFormatter.parse(header))));budget--;}job.headerSent=true;}
      // Resends visible history not sent yet, skipping deleted messages; clear jobs also skip the
      // "external" channel. Running out of budget keeps the job for the next run.
      boolean exhausted=true;for(var message:history.visible(entry.getKey(),System.currentTimeMillis())){if(job.sent.contains(message.id())||message.deleted().get()||(job.clearing&&message.channel().equals("external")))continue;if(budget<=0){exhausted=false;break;}ChatOutput.replay(job.player,message.rendered().get(entry.getKey()));job.sent.add(message.id());budget--;}
      // Iterating over a copy lets jobs be replaced or removed here. A dirty job restarts as a new
      // deletion resend.
      if(exhausted){if(job.dirty)replays.put(entry.getKey(),new Replay(job.player,false));else replays.remove(entry.getKey());}}}
      
  /**
   * With no argument it clears everyone online. A name other than the sender's own needs
   * allium.clearchat.others.
   */
  public void clearChat(BukkitCommandContext context){CommandSender sender=context.sender();if(!settings.enabled()){tell(sender,Messages.CHAT_MODULE_DISABLED);return;}if(context.args().length>1){context.sendInvalidArgs(context.spec().selfUsage());return;}Collection<? extends Player>audience;if(context.args().length==0)audience=plugin.getServer().getOnlinePlayers();else{if(!(sender instanceof Player self&&self.getName().equalsIgnoreCase(context.args()[0]))&&!sender.hasPermission("allium.clearchat.others")){tell(sender,Messages.NO_PERMISSION,"{cmd}","clearchat");return;}Player target=plugin.getServer().getPlayerExact(context.args()[0]);if(target==null){tell(sender,Messages.CHAT_PLAYER_NOT_FOUND);return;}audience=List.of(target);}
    // A clearEntries value of 0 turns clearing off. Otherwise each viewer's history is forgotten
    // and a clearing job replaces any job already queued.
    if(settings.clearEntries()==0){tell(sender,Messages.CHAT_CLEAR_DISABLED);return;}for(Player viewer:audience){history.forget(viewer.getUniqueId());replays.put(viewer.getUniqueId(),new Replay(viewer,true));}
    // The success notice goes only to a sender outside the cleared audience.
    plugin.logger().info("Chat clear by "+sender.getName()+" for "+(context.args().length==0?"all online players":context.args()[0]));if(!audience.contains(sender))tell(sender,Messages.CHAT_CLEAR_SUCCESS);}
  /**
   * Routes by canonical command name. UsageFailure is caught first and shows usage; ChatFailure
   * shows its own message key; any other IllegalArgumentException shows a generic error filled
   * with its text.
   */
  public void dispatch(BukkitCommandContext context){if(!settings.enabled()){tell(context.sender(),Messages.CHAT_MODULE_DISABLED);return;}CommandSender sender=context.sender();String action=context.spec().canonicalName();String[]args=context.args();try{switch(action){case"nick"->nick(sender,args);case"channel"->channel(sender,context.label(),args);case"delmsg"->delete(sender,args);case"action"->action(sender,args);default->throw new IllegalArgumentException();}}catch(UsageFailure usage){context.sendInvalidArgs(context.spec().selfUsage());}catch(IllegalArgumentException error){tell(sender,error instanceof ChatFailure failure?failure.message:Messages.CHAT_ARGUMENT_ERROR,"{message}",Objects.toString(error.getMessage(),"Invalid chat arguments."));}}
  /** Lists the online players, visible to the sender, whose plain nickname matches the query. */
  public void realName(BukkitCommandContext context){
    // Formatting is stripped from the query so it compares with plain nicknames, ignoring case.
    String query=TextFormatter.parse(String.join(" ",context.args())).toPlainText().strip();
    if(query.isEmpty()){context.sendInvalidArgs(context.spec().selfUsage());return;}
    CommandSender sender=context.sender();
    var matches=sessions.values().stream()
      .filter(session->session.ready&&session.player.isOnline()&&session.nickname!=null)
      .filter(session->codes.castled.allium.text.TextFormatter.parse(session.nickname)
        .toPlainText().equalsIgnoreCase(query))
      .filter(session->codes.castled.allium.naming.PlayerNameVisibility.canSee(sender,session.player))
      .map(session->session.player.getName()).sorted(String.CASE_INSENSITIVE_ORDER).toList();
    if(matches.isEmpty())tell(sender,Messages.REALNAME_NOT_FOUND);
    else tell(sender,Messages.REALNAME_FOUND,"{players}",String.join(", ",matches));}
  /**
   * One argument sets the sender's own nickname; two name a target first. "off" or "reset" in any
   * case clears it.
   */
  private void nick(CommandSender sender,String[]args){if(args.length<1||args.length>2)throw new UsageFailure();String raw=args[args.length-1];boolean reset=Set.of("off","reset").contains(raw.toLowerCase(java.util.Locale.ROOT));
    // Refused if cleaning changes the text. The visible text must fit nicknameLength in code
    // points and use only letters, digits, '_', space, '.' or '-'.
    if(!reset){if(!raw.equals(UntrustedText.clean(raw)))throw new ChatFailure(Messages.CHAT_NICK_CONTROL_TEXT);var allow=new UntrustedText.Allow(sender.hasPermission("allium.nick.color"),sender.hasPermission("allium.nick.hex"),sender.hasPermission("allium.nick.gradient"));String plain=UntrustedText.parse(raw,allow).toPlainText();if(plain.codePointCount(0,plain.length())>settings.nicknameLength()||!plain.matches("[\\p{L}\\p{N}_ .-]+")||plain.isBlank())throw new ChatFailure(Messages.CHAT_NICK_INVALID);}
    if(args.length==1){if(sender instanceof Player p)saveNick(sender,p.getUniqueId(),reset?null:raw);else throw new ChatFailure(Messages.CHAT_NICK_CONSOLE_TARGET);return;}
      // An online target the sender cannot see gets the same lookup failure as an unknown name.
      // The name lookup finishes on the server thread.
      if(!sender.hasPermission("allium.nick.others")){tell(sender,Messages.NO_PERMISSION);return;}Player online=plugin.getServer().getPlayerExact(args[0]);if(online!=null&&!codes.castled.allium.naming.PlayerNameVisibility.canSee(sender,online)){tell(sender,Messages.CHAT_PLAYER_LOOKUP_FAILED);return;}plugin.getPlayerNames().resolve(args[0]).whenComplete((found,error)->plugin.getScheduler().runOnServer(()->{if(error!=null||found.isEmpty()){tell(sender,Messages.CHAT_PLAYER_LOOKUP_FAILED);return;}saveNick(sender,found.get().uuid(),reset?null:raw);}));}
  /**
   * A plain nickname shaped like an account name, 1 to 16 word characters, is looked up unless the
   * sender may impersonate. It is refused if it belongs to another UUID or if the lookup fails.
   */
  private void saveNick(CommandSender sender,UUID id,String raw){String plain=raw==null?"":codes.castled.allium.text.TextFormatter.parse(raw).toPlainText();if(raw!=null&&plain.matches("[A-Za-z0-9_]{1,16}")&&!sender.hasPermission("allium.nick.impersonate")){plugin.getPlayerNames().resolve(plain).whenComplete((found,error)->plugin.getScheduler().runOnServer(()->{if(closed)return;if(error!=null){tell(sender,Messages.CHAT_NICK_LOOKUP_UNAVAILABLE);return;}if(found.isPresent()&&!found.get().uuid().equals(id)){tell(sender,Messages.CHAT_NICK_UNAVAILABLE);return;}persistNick(sender,id,raw);}));return;}persistNick(sender,id,raw);}
  /**
   * busy blocks overlapping saves for an online target. The write is followed by a load, so the
   * session and the reply show the stored value.
   */
  private void persistNick(CommandSender sender,UUID id,String raw){Session session=sessions.get(id);if(session!=null&&session.busy){tell(sender,Messages.CHAT_PROFILE_BUSY);return;}if(session!=null)session.busy=true;work(()->{repository.nickname(id,raw);return repository.load(id);},stored->{var current=sessions.get(id);if(current!=null){current.nickname=stored.nickname();current.busy=false;if(current.ready)update(current);}if(raw==null)tell(sender,Messages.NICK_RESET);else tell(sender,Messages.NICK_SET,"{nick}",stored.nickname());},error->{if(session!=null)session.busy=false;tell(sender,Messages.CHAT_NICK_SAVE_FAILED);});}
  /**
   * Takes the label after its last ':', so "allium:g" becomes "g", and checks whether that alias
   * names a channel.
   */
  private void channel(CommandSender sender,String label,String[]args){if(!(sender instanceof Player p))throw new ChatFailure(Messages.CHAT_CHANNEL_PLAYER_ONLY);Session s=sessions.get(p.getUniqueId());if(s==null||!s.ready)throw new ChatFailure(Messages.CHAT_PROFILE_NOT_READY);String alias=label.substring(label.lastIndexOf(':')+1);var shortcut=settings.resolve(alias);
    // With channels off, only global labels work: no arguments selects the default channel, and
    // text is sent as a shout if allowed.
    if(!settings.channelsEnabled()){if(!ChatSettings.GLOBAL_LABELS.contains(alias))throw new ChatFailure(Messages.CHAT_CHANNELS_DISABLED_USE_GLOBAL);if(args.length==0)choose(s,settings.defaultChannel(),true);else if(shout(p,alias))send(p,settings.defaultChannel(),String.join(" ",args),null);return;}
    // A channel shortcut with text sends one message there; the default channel needs shout
    // permission. Without text it toggles the write channel between that channel and the default.
    if(!alias.equals("channel")&&shortcut!=null){if(args.length>0){if(!shortcut.id().equals(settings.defaultChannel())||shout(p,alias))send(p,shortcut.id(),String.join(" ",args),null);return;}choose(s,s.write.equals(shortcut.id())?settings.defaultChannel():shortcut.id(),true);return;}
    // No arguments lists readable channels. Otherwise the form is join|leave <channel>
    // [read|write].
    if(args.length==0){tell(p,Messages.CHAT_CHANNELS_LIST,"{channels}",String.join(", ",complete(p,"")));return;}if(args.length<2||args.length>3)throw new UsageFailure();ChatSettings.Channel target=settings.resolve(args[1]);if(target==null)throw new ChatFailure(Messages.CHAT_CHANNEL_UNKNOWN);
    // join writes unless "read" is given.
    if(args[0].equalsIgnoreCase("join")){if(args.length==3&&!Set.of("read","write").contains(args[2]))throw new ChatFailure(Messages.CHAT_CHANNEL_DIRECTION_INVALID);choose(s,target.id(),args.length<3||!args[2].equals("read"));}
    else if(args[0].equalsIgnoreCase("leave")){LinkedHashSet<String> reads=new LinkedHashSet<>(s.reads);reads.remove(target.id());String write=s.write.equals(target.id())?settings.defaultChannel():s.write;saveChannels(s,write,reads);}
    else throw new ChatFailure(Messages.CHAT_CHANNEL_ACTION_INVALID);}
  /**
   * Missing shout permission is reported with the generic command-denied message.
   */
  private boolean shout(Player p,String alias){if(p.hasPermission(SHOUT))return true;tell(p,Messages.HIDE_NO_PERMISSION,"{cmd}",alias);return false;}
  /**
   * Checks write or read permission by mode; the channel is added to reads either way.
   */
  private void choose(Session s,String id,boolean write){var c=settings.channels().get(id);if(c==null||(write?!canWrite(s.player,c):!canRead(s.player,c))){throw new ChatFailure(Messages.CHAT_CHANNEL_JOIN_DENIED);}LinkedHashSet<String>reads=new LinkedHashSet<>(s.reads);reads.add(id);saveChannels(s,write?id:s.write,reads);}
  /**
   * Throws while another save is in flight. The session changes only after the repository write
   * succeeds and the session is still current.
   */
  private void saveChannels(Session s,String write,Set<String>reads){if(s.busy)throw new ChatFailure(Messages.CHAT_PROFILE_BUSY);s.busy=true;work(()->{repository.channels(s.player.getUniqueId(),write,reads);return Boolean.TRUE;},saved->{if(same(s)){s.write=write;s.reads=Set.copyOf(reads);s.busy=false;tell(s.player,Messages.CHAT_CHANNEL_SAVED,"{channel}",write);}},error->{s.busy=false;tell(s.player,Messages.CHAT_CHANNEL_SAVE_FAILED);});}
  /**
   * Readable channels whose id starts with the lower-cased prefix, sorted and limited to 64.
   */
  public List<String> complete(Player p,String prefix){return settings.channels().values().stream().filter(c->canRead(p,c)&&c.id().startsWith(prefix.toLowerCase(java.util.Locale.ROOT))).map(ChatSettings.Channel::id).sorted().limit(64).toList();}
  /**
   * One argument deletes that message id. Two delete the target's most recent 1 to 200 messages
   * after an async name lookup. Each deletion is logged before it is applied.
   */
  private void delete(CommandSender sender,String[]args){if(!(sender.hasPermission("allium.delmsg")||sender.hasPermission("allium.deletemsg")||sender.hasPermission("allium.staff"))){tell(sender,Messages.NO_PERMISSION);return;}if(args.length==1){if(history.find(args[0]).isEmpty()){tell(sender,Messages.CHAT_DELETE_NOT_FOUND);return;}auditDeletion(sender,List.of(args[0]));deleteIds(List.of(args[0]));tell(sender,Messages.CHAT_DELETE_SUCCESS);return;}if(args.length!=2)throw new UsageFailure();int amount;try{amount=Integer.parseInt(args[1]);}catch(NumberFormatException invalid){tell(sender,Messages.CHAT_DELETE_AMOUNT);return;}if(amount<1||amount>200){tell(sender,Messages.CHAT_DELETE_AMOUNT);return;}plugin.getPlayerNames().resolve(args[0]).whenComplete((found,error)->plugin.getScheduler().runOnServer(()->{if(error!=null||found.isEmpty()){tell(sender,Messages.CHAT_PLAYER_NOT_FOUND);return;}List<String>ids=history.recentBySender(found.get().uuid(),amount).stream().map(ChatHistory.Message::id).toList();auditDeletion(sender,ids);deleteIds(ids);tell(sender,Messages.CHAT_DELETE_MULTIPLE);}));}
  /**
   * Ids missing from history count as deleted.
   */
  public boolean deletedIdentity(String id){return history.find(id).map(m->m.deleted().get()).orElse(true);}
  /**
   * The event class is loaded through InteractiveChat's own class loader. The guard searches the
   * component tree breadth-first for an insertion marker holding an id, capped at 16384 nodes. If
   * that id counts as deleted, the packet is cancelled and the original message is not sent.
   */
  @SuppressWarnings("unchecked") private void installInteractiveGuard(){var peer=plugin.getServer().getPluginManager().getPlugin("InteractiveChat");if(peer==null||!peer.isEnabled())return;try{var event=(Class<? extends Event>)Class.forName("com.loohp.interactivechat.api.events.PreChatPacketSendEvent",false,peer.getClass().getClassLoader());Method component=event.getMethod("getComponent"),insertion=component.getReturnType().getMethod("insertion"),children=component.getReturnType().getMethod("children"),original=event.getMethod("setSendOriginalIfCancelled",boolean.class);plugin.getServer().getPluginManager().registerEvent(event,this,EventPriority.HIGHEST,(listener,raw)->{try{var queue=new ArrayDeque<Object>();Object root=component.invoke(raw);if(root!=null)queue.add(root);for(int visited=0;!queue.isEmpty()&&visited++<16384;){Object node=queue.remove();String marker=(String)insertion.invoke(node);if(marker!=null&&marker.startsWith("allium:chat:id:")&&deletedIdentity(marker.substring("allium:chat:id:".length()))){original.invoke(raw,false);((Cancellable)raw).setCancelled(true);return;}queue.addAll((List<?>)children.invoke(node));}}catch(ReflectiveOperationException error){throw new EventException(error);}},plugin,false);}catch(ReflectiveOperationException error){plugin.logger().warning("InteractiveChat delayed-deletion guard unavailable.");}}
  private void auditDeletion(CommandSender sender,List<String>ids){plugin.logger().info("Chat deletion actor="+(sender instanceof Player p?p.getUniqueId():"CONSOLE")+" messages="+String.join(",",ids));}
  /**
   * Messages are dropped after close and for players who are offline.
   */
  private void tell(CommandSender sender,Messages message,String...args){if(!closed&&(!(sender instanceof Player p)||p.isOnline()))plugin.getMessageManager().send(sender,message,args);}
  private static final class UsageFailure extends IllegalArgumentException{
    UsageFailure(){super("usage");}}
  /**
   * Carries a message key; the default text becomes the exception message.
   */
  private static final class ChatFailure extends IllegalArgumentException{
    final Messages message;
    ChatFailure(Messages message){super(message.getDefault());this.message=message;}}
  /**
   * Lets repository calls throw checked exceptions.
   */
  @FunctionalInterface private interface Query<T>{T run()throws Exception;}
  /**
   * Runs the query on io, then hands the result or error back to the server thread, ignored once
   * closed. If the executor rejects the task, failed runs at once on the calling thread.
   */
  private <T> void work(Query<T>query,Consumer<T>done,Consumer<Throwable>failed){try{io.execute(()-> {try{T result=query.run();plugin.getScheduler().runOnServer(()->{if(!closed)done.accept(result);});}catch(Exception error){plugin.getScheduler().runOnServer(()->{if(!closed)failed.accept(error);});}});}catch(RejectedExecutionException error){failed.accept(error);}}
  /**
   * closed is set first so in-flight callbacks do nothing. Then the task and listeners stop, the
   * relay and mirror close (mirror errors are ignored), online players get their names back, and
   * all state is cleared.
   */
  @Override public void close(){closed=true;tick.cancel();HandlerList.unregisterAll(this);relay.close();if(packetMirror!=null)try{packetMirror.close();}catch(Exception ignored){}for(var s:sessions.values())if(s.player.isOnline()){s.player.setDisplayName(s.player.getName());if(s.lastTab!=null)s.player.setPlayerListName(null);}sessions.clear();refresh.clear();history.clear();replays.clear();}
}
