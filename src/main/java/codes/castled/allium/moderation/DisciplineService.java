/*
 * Keeps ban, freeze and jail state in memory, mirrored from the moderation repository, and
 * enforces it on login, join, movement, teleport, vehicle entry and respawn. Commands enter
 * through dispatch, which resolves the target name and passes to mutate and its helpers. Most
 * changes go through write, which hops between the I/O executor and the server thread, stores the
 * row, then publishes the in-memory change under stateLock. Per-player loads compare revision
 * counters against those writes and retry when a write overlapped them. enable must run before any
 * command; disable drains the executor so that a later enable can claim the plugin again.
 */
package codes.castled.allium.moderation;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.CommandUsageCard;
import codes.castled.allium.discord.StaffPosts;
import codes.castled.allium.message.Messages;
import codes.castled.allium.messaging.MessagingService;
import codes.castled.allium.messaging.UntrustedText;
import codes.castled.allium.naming.NameCache;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.scheduler.TaskHandle;
import codes.castled.allium.teleport.DestinationSafety;
import codes.castled.allium.teleport.SavedLocation;
import codes.castled.allium.teleport.TeleportSettings;
import codes.castled.allium.text.FormattedText;
import codes.castled.allium.text.TextSender;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;

/** Bans, freezes, jails, kicks, warnings and notes, persisted through the moderation repository. */
public final class DisciplineService implements Listener {
    /**
     * Maps each plugin instance to the service that last enabled on it. enable reads and replaces
     * entries only inside synchronized(OWNERS). Weak keys let a discarded plugin instance be
     * collected.
     */
    private static final Map<PluginStart, DisciplineService> OWNERS = new WeakHashMap<>();
    public static final String BYPASS_PERMISSION = "allium.moderation.bypass"; public static final String KICKALL_EXEMPT_PERMISSION = "allium.kickall.exempt";
    /**
     * Staff tiers, lowest first, each a comma-separated list of permission nodes. rank() returns
     * the index of the highest tier the sender holds any node of. With these defaults a holder of
     * allium.kick is rank 1 and a holder of allium.ban is rank 3.
     */
    private static final List<String> DEFAULT_RANKS = List.of("allium.mute,allium.unmute,allium.warn,allium.notes", "allium.freeze,allium.kick,allium.kickall", "allium.jail,allium.togglejail,allium.tempban", "allium.ban,allium.ipban,allium.tempbanip,allium.unbanip");
    /**
     * Fixed teleport settings that safe() hands to DestinationSafety for every jail cell and
     * return point, so both kinds of location are checked by one rule.
     */
    private static final TeleportSettings JAIL_SAFETY = new TeleportSettings(0L,0.0,1_000L,false,true,false,0,0,true,true,true,true,false,Map.of());

    // Per-login session state; a newer connection for the same UUID makes loads for an older one stale.
    private static final class Connection {
        /**
         * A fresh Connection is made per login, and its identity is compared in current(). address
         * comes from the pre-login event or the player's socket. loaded becomes true only after a
         * repository load has applied cleanly. authoritativeLoginBan holds the UUID or IP ban
         * found by that load. failed is set while loads keep failing or being rejected.
         */
        final long createdNanos = System.nanoTime(); final String address; volatile Player player; volatile boolean loaded; volatile BanRecord authoritativeLoginBan; volatile boolean failed;
        Connection(String address){this.address=address;}
    }
    /**
     * Who issued a command, captured once so that later thread hops can check again. player is
     * null for non-player senders. permission is the allium.<action> node required for the
     * command.
     */
    private record Actor(CommandSender sender, String permission, Player player, String name) {}
    /**
     * Marks the single teleport that move() is about to perform, so onTeleport lets that teleport
     * through even for a constrained player.
     */
    private record ScopedMove(Player player, Location destination) {}
    /**
     * An expired jail release in progress. unsafeRespawn is set by onRespawn when the return point
     * stopped resolving to a safe spot, and releaseExpiredJail checks it before and after removing
     * the row.
     */
    private static final class PendingRelease { final Player player; final JailAssignment assignment; volatile boolean unsafeRespawn;
        PendingRelease(Player player, JailAssignment assignment){this.player=player;this.assignment=assignment;}
    }
    private record Settings(boolean allowLoginFailure, boolean ipBans, String exemptPermission, long preloadMillis, int retries, long retryMillis, long rateMillis, List<String> ranks) {
        /**
         * Reads every discipline option from the plugin configuration. Any malformed value throws
         * IllegalArgumentException, which reloadSettings catches so the previous settings stay in
         * force.
         */
        static Settings read(ConfigurationSection c) { String x="moderation.discipline.";
            // With no configuration at all, defaults apply: ban-load failures deny, IP bans are
            // off, a 2,000 preload wait, 4 retries starting at 1,000, a 1,000 rate limit, and the
            // default ranks.
            if(c==null) return new Settings(false,false,"allium.moderation.exempt",2_000,4,1_000,1_000,DEFAULT_RANKS);
            // A scalar placed where one of these sections should be is rejected up front, rather
            // than having every lookup below silently fall back to its default.
            for(String path:List.of("moderation","moderation.discipline","moderation.load-retry")) if(c.contains(path)&&!c.isConfigurationSection(path)) throw new IllegalArgumentException(path+" must be a section");
            String policy=c.getString(x+"ban-load-failure-policy","DENY"); if(!"DENY".equalsIgnoreCase(policy)&&!"ALLOW".equalsIgnoreCase(policy)) throw new IllegalArgumentException(x+"ban-load-failure-policy must be DENY or ALLOW");
            if(c.contains(x+"ip-ban-enabled")&&!c.isBoolean(x+"ip-ban-enabled")) throw new IllegalArgumentException(x+"ip-ban-enabled must be a boolean");
            if(c.contains(x+"exempt-permission")&&!c.isString(x+"exempt-permission")) throw new IllegalArgumentException(x+"exempt-permission must be a permission string");
            if(c.contains(x+"staff-rank-permissions")&&!c.isList(x+"staff-rank-permissions")) throw new IllegalArgumentException(x+"staff-rank-permissions must be a list");
            // A configured list replaces the default ranks entirely; it is not merged with them.
            List<String> ranks=c.isList(x+"staff-rank-permissions")?List.copyOf(c.getStringList(x+"staff-rank-permissions")):DEFAULT_RANKS;
            // Each entry must be lowercase nodes joined by single commas. "allium.kick,allium.ban"
            // passes, while "allium.kick, allium.ban" (space) or "Allium.Kick" fail, so split(",")
            // in rank() yields exact node names.
            for(String rank:ranks) if(!rank.matches("[a-z0-9_.]+(,[a-z0-9_.]+)*")) throw new IllegalArgumentException("Staff ranks must contain comma-separated permission nodes");
            return new Settings("ALLOW".equalsIgnoreCase(policy),c.getBoolean(x+"ip-ban-enabled",false),c.getString(x+"exempt-permission","allium.moderation.exempt"),number(c,"moderation.preload-wait-millis",2_000,0,10_000),(int)number(c,"moderation.load-retry.retries",4,0,10),number(c,"moderation.load-retry.first-delay-millis",1_000,50,60_000),number(c,x+"rate-limit-millis",1_000,0,60_000),ranks); }
        /**
         * Accepts only a whole finite Number within [min,max] and returns fallback when the key is
         * absent. For example, 2.5 fails because 2.5 != 2, the string "2000" fails because it is
         * not a Number, and 20000 fails against a maximum of 10,000.
         */
        private static long number(ConfigurationSection c,String path,long fallback,long min,long max){Object raw=c.get(path); if(raw==null) return fallback; if(!(raw instanceof Number n)||!Double.isFinite(n.doubleValue())||n.doubleValue()!=n.longValue()||n.longValue()<min||n.longValue()>max) throw new IllegalArgumentException(path+" must be an integer from "+min+" to "+max); return n.longValue();}
    }
    /**
     * SqlWork is the storage step of a write, run on the I/O executor. Commit applies the result
     * on the server thread and returns whether anything changed, which decides between the success
     * and not-active messages.
     */
    @FunctionalInterface private interface SqlWork<T>{T run() throws SQLException;} @FunctionalInterface private interface Commit<T>{boolean apply(T value);}

    /**
     * clock supplies the current time used for every expiry check and new record timestamp. io
     * runs all repository calls, and disable shuts it down only when it is an ExecutorService.
     */
    private final PluginStart plugin; private final ModerationRepository repository; private final Executor io; private final LongSupplier clock;
    /**
     * stateLock makes a load's check-then-apply atomic against publish(). pending maps a UUID to
     * the token of the single write that owns it; jail-catalog writes share UUID(0,0). revisions
     * counts writes started per UUID, and loads compare it before and after reading. lastActions
     * holds each player's last rate-limited command time.
     */
    private final Object stateLock=new Object(); private final Map<UUID,Connection> connections=new ConcurrentHashMap<>(); private final Map<UUID,FreezeRecord> frozen=new ConcurrentHashMap<>(); private final Map<UUID,JailAssignment> prisoners=new ConcurrentHashMap<>(); private final Map<UUID,Object> pending=new ConcurrentHashMap<>(); private final Map<UUID,Long> revisions=new ConcurrentHashMap<>(); private final Map<UUID,Long> lastActions=new HashMap<>();
    /**
     * Receives a staff notice after each committed change that carries one; a no-op until
     * setNotices supplies a consumer.
     */
    private volatile Consumer<StaffPosts.Notice> notices = n -> {};
    /**
     * scopedMoves holds the in-flight move() token per player. releases holds expired-jail returns
     * still being stored. writes counts tokens in pending and is capped at 256. stateRevision is
     * bumped by every publish().
     */
    private final Map<UUID,ScopedMove> scopedMoves=new HashMap<>(); private final Map<UUID,PendingRelease> releases=new ConcurrentHashMap<>(); private final AtomicInteger writes=new AtomicInteger(); private final AtomicLong stateRevision=new AtomicLong(); private final DestinationSafety safety=new DestinationSafety();
    /**
     * bans and jails are immutable snapshots that are replaced whole, never edited in place, so
     * readers on any thread see one consistent map. closed starts true until enable. lifecycle is
     * an epoch that makes catalog loads from an earlier enable drop their results.
     */
    private volatile Map<UUID,BanRecord> bans=Map.of(); private volatile Map<String,JailRecord> jails=Map.of(); private volatile Settings settings; private volatile boolean catalogReady, closed=true; private long lifecycle; private TaskHandle sweep;

    /** Creates a discipline service over authoritative repository data and an I/O executor. */
    public DisciplineService(PluginStart plugin,ModerationRepository repository,Executor io,LongSupplier clock){this.plugin=Objects.requireNonNull(plugin);this.repository=Objects.requireNonNull(repository);this.io=Objects.requireNonNull(io);this.clock=Objects.requireNonNull(clock);settings=Settings.read(plugin.getConfig());}

    /** Loads persisted state, registers the event guards and starts the periodic sweep. */
    public void enable(){synchronized(OWNERS){DisciplineService previous=OWNERS.get(plugin);if(previous!=null&&(!previous.closed||previous.io instanceof ExecutorService pool&&!pool.isTerminated()))throw new IllegalStateException("Previous discipline service still owns unfinished storage");OWNERS.put(plugin,this);}if(writes.get()!=0)throw new IllegalStateException("Discipline writes still draining");closed=false;catalogReady=false;long epoch=++lifecycle;reloadSettings();plugin.getServer().getPluginManager().registerEvents(this,plugin);loadCatalog(epoch,0);for(Player p:plugin.getServer().getOnlinePlayers())onConnected(p);if(plugin.getScheduler()!=null)sweep=plugin.getScheduler().repeatOnServer(()->{if(closed)return false;connections.entrySet().removeIf(e->e.getValue().player==null&&System.nanoTime()-e.getValue().createdNanos>TimeUnit.SECONDS.toNanos(60));tickExpiredJails();return true;},2_000,2_000);}
    /** Stops the sweep, unregisters listeners and drains the storage executor. */
    public void disable(){closed=true;lifecycle++;if(sweep!=null)sweep.cancel();HandlerList.unregisterAll(this);connections.clear();lastActions.clear();scopedMoves.clear();if(io instanceof ExecutorService pool){pool.shutdown();try{if(!pool.awaitTermination(3,TimeUnit.SECONDS)){plugin.logger().severe("Discipline executor did not drain; unresolved UUIDs: "+pending.keySet());pool.shutdownNow();}}catch(InterruptedException ignored){Thread.currentThread().interrupt();pool.shutdownNow();}}if(!pending.isEmpty())plugin.logger().warning("Discipline stopped with unresolved checkpoints: "+pending.keySet());if(!releases.isEmpty())plugin.logger().severe("Discipline stopped with unresolved exact jail returns: "+releases.keySet());for(Map.Entry<UUID,Object> entry:pending.entrySet())finish(entry.getKey(),entry.getValue());}

    /** Reloads settings, keeping the previous ones when the new configuration is invalid. */
    public void reloadSettings(){try{settings=Settings.read(plugin.getConfig());}catch(IllegalArgumentException invalid){plugin.logger().warning("Kept previous discipline settings: "+invalid.getMessage());}
        // This check runs after every reload attempt, including one that kept the previous
        // settings, so the warning repeats for as long as ALLOW is in effect.
        if(settings.allowLoginFailure())plugin.logger().warning("DISCIPLINE BAN FAILURE POLICY IS ALLOW: unknown bans may enter during storage failures; known active bans still deny login.");}

    /** Returns whether repository state has loaded and no action owns this session. */
    public boolean ready(UUID id){Connection c=connections.get(id);return !closed&&c!=null&&c.loaded&&!pending.containsKey(id)&&!releases.containsKey(id);}
    /**
     * A null consumer restores the no-op so that write() can call notices.accept without a null
     * check.
     */
    public void setNotices(Consumer<StaffPosts.Notice> notices){this.notices=notices==null?n->{}:notices;}
    private static StaffPosts.Notice notice(String type,String staff,String player,String reason,Long expiresAt,String jail){return new StaffPosts.Notice(type,staff,player,reason,expiresAt,jail);}
    /** Returns whether a player UUID is currently frozen. */
    public boolean isFrozen(UUID id){return frozen.containsKey(id);}
    /** Returns whether a player has an unexpired jail assignment. */
    public boolean jailed(UUID id){JailAssignment assignment=prisoners.get(id);return assignment!=null&&!assignment.isExpired(clock.getAsLong());}
    /**
     * An expired assignment stays in prisoners until the sweep releases it, so this returns empty
     * for it even though the entry is still present.
     */
    public Optional<JailAssignment> jailAssignment(UUID id){JailAssignment a=prisoners.get(id);return a!=null&&!a.isExpired(clock.getAsLong())?Optional.of(a):Optional.empty();}
    /**
     * Only the in-memory snapshot is consulted: a ban that has not been loaded yet reads as not
     * banned.
     */
    public boolean isBanned(UUID id){BanRecord record=bans.get(id);return record!=null&&!record.isExpired(clock.getAsLong());}
    /**
     * Matches the trimmed address against every cached ban's IP regardless of the ip-ban-enabled
     * setting, unlike activeBan which honours it. A blank or null address is never banned.
     */
    public boolean isIpBanned(String ipAddress){if(ipAddress==null||ipAddress.isBlank())return false;long now=clock.getAsLong();String trimmed=ipAddress.trim();for(BanRecord ban:bans.values())if(trimmed.equals(ban.ipAddress())&&!ban.isExpired(now))return true;return false;}
    /** Returns the number of unresolved discipline writes. */
    public int pendingWrites(){return writes.get();}
    /** Completes a jail-name prefix from confirmed jail metadata. */
    public List<String> completeJails(String prefix){String lower=prefix.toLowerCase(Locale.ROOT);return jails.keySet().stream().filter(name->name.startsWith(lower)).sorted().limit(50).toList();}

    /** Applies explicit immunity then the highest configured staff rank. */
    public boolean canModerate(CommandSender actor,UUID target){if(actor instanceof Player player&&player.getUniqueId().equals(target))return false;if(actor instanceof ConsoleCommandSender||actor.hasPermission(BYPASS_PERMISSION))return true;Player online=plugin.getServer().getPlayer(target);if(online==null||!online.isOnline()||!PlayerNameVisibility.canSeeTarget(actor,online))return false;String exempt=settings.exemptPermission();if(exempt!=null&&!exempt.isBlank()&&online.hasPermission(exempt))return false;int targetRank=rank(online);return targetRank<0||targetRank<rank(actor);}
    public boolean authorizeAction(CommandSender actor,UUID target){if(!canModerate(actor,target)){send(actor,Messages.DISCIPLINE_EXEMPT);return false;}return rate(actor);}
    /**
     * Scans from the highest tier down and returns on the first held node, so someone holding
     * nodes from tiers 0 and 2 ranks 2. canModerate then needs the actor's rank strictly above the
     * target's: rank 1 cannot act on rank 1, but any ranked actor can act on an unranked target
     * (-1).
     */
    private int rank(CommandSender actor){List<String> ranks=settings.ranks();for(int i=ranks.size()-1;i>=0;i--)for(String permission:ranks.get(i).split(","))if(!permission.isBlank()&&actor.hasPermission(permission.trim()))return i;return -1;}
    /**
     * Only players are throttled. With rateMillis 1,000, a previous action at 5,000 and now 5,600,
     * the gap of 600 is refused. A refusal does not update the timestamp, so the window counts
     * from the last accepted action.
     */
    private boolean rate(CommandSender actor){if(actor instanceof Player player){long now=clock.getAsLong();Long previous=lastActions.get(player.getUniqueId());if(previous!=null&&now-previous<settings.rateMillis()){send(actor,Messages.DISCIPLINE_BUSY);return false;}lastActions.put(player.getUniqueId(),now);}return true;}

    /**
     * Runs off-thread and reads every table before taking stateLock, then replaces bans, frozen,
     * prisoners and jails in one step and marks the catalog ready. The banned-players.json audit
     * only logs how many native entries are unknown to this store and never imports them. If the
     * epoch moved (a disable or another enable), the results are dropped. A failure or rejection
     * schedules another attempt with backoff.
     */
    private void loadCatalog(long epoch,int attempt){submit(()->{try{Map<UUID,BanRecord> loadedBans=new HashMap<>();for(BanRecord b:repository.loadActiveBans())loadedBans.put(b.playerUuid(),b);try{Path nativeFile=Path.of("banned-players.json");if(Files.isRegularFile(nativeFile)){int count=NativeBanAudit.unknownCount(Files.readString(nativeFile),loadedBans.keySet());if(count>0)plugin.logger().warning("NATIVE BAN DIVERGENCE: "+count+" banned-players.json entries are unknown to Allium; native and Allium bans use independent storage. No entries imported.");}}catch(IOException|RuntimeException error){plugin.logger().warning("Native ban divergence audit unavailable: "+error.getMessage());}List<FreezeRecord> loadedFrozen=repository.loadFrozenPlayers();List<JailAssignment> loadedPrisoners=repository.loadJailedPlayers();Map<String,JailRecord> loadedJails=jailMap(repository.loadJails());synchronized(stateLock){if(closed||lifecycle!=epoch)return;bans=Map.copyOf(loadedBans);frozen.clear();for(FreezeRecord f:loadedFrozen)frozen.put(f.playerUuid(),f);prisoners.clear();for(JailAssignment j:loadedPrisoners)prisoners.put(j.playerUuid(),j);jails=loadedJails;catalogReady=true;}}catch(SQLException|RuntimeException failure){plugin.logger().warning("Discipline startup snapshot unavailable: "+failure.getMessage());retry(()->loadCatalog(epoch,attempt+1),attempt);}},()->{plugin.logger().warning("Discipline startup snapshot rejected by bounded storage executor");retry(()->loadCatalog(epoch,attempt+1),attempt);});}

    /** Loads the joining player's discipline state, waits briefly for it, and denies banned or unresolved logins. */
    @EventHandler(priority=EventPriority.MONITOR) public void onAsyncPreLogin(AsyncPlayerPreLoginEvent event){if(closed||event.getLoginResult()!=AsyncPlayerPreLoginEvent.Result.ALLOWED)return;String ip=event.getAddress().getHostAddress();Connection c=new Connection(ip);connections.put(event.getUniqueId(),c);CompletableFuture<Void> first=new CompletableFuture<>();loadConnection(event.getUniqueId(),c,0,first);try{if(settings.preloadMillis()>0)first.get(settings.preloadMillis(),TimeUnit.MILLISECONDS);}catch(InterruptedException e){Thread.currentThread().interrupt();}catch(ExecutionException|TimeoutException ignored){}BanRecord known=c.loaded?c.authoritativeLoginBan:activeBan(event.getUniqueId(),ip);
        // A completed load trusts authoritativeLoginBan, which it fetched from storage for this
        // UUID and address. Otherwise the cached snapshot is the only evidence. With no load and
        // the DENY policy the login is refused outright; with ALLOW it is admitted and logged.
        if(known!=null)deny(event,known);else if(!c.loaded&&!settings.allowLoginFailure())event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,text(Messages.DISCIPLINE_LOGIN_UNAVAILABLE,""));
        else if(!c.loaded)plugin.logger().warning("ALLOW admitted unresolved discipline state for "+event.getUniqueId());
        // Whenever this or another handler refused the login, the tracking entry is dropped at
        // once rather than left for the 60-second sweep. remove(key,c) leaves alone any newer
        // connection for the same UUID.
        if(event.getLoginResult()!=AsyncPlayerPreLoginEvent.Result.ALLOWED)connections.remove(event.getUniqueId(),c);}
    /**
     * The ban reason is passed as the untrusted body so that formatted() parses it with no markup
     * allowed.
     */
    private void deny(AsyncPlayerPreLoginEvent event,BanRecord ban){event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED,text(Messages.DISCIPLINE_BAN_DENIED,ban.reason()));}
    /**
     * The player's own ban wins. An IP match is returned only when IP bans are enabled and the
     * address is known. The bans field is read once into snapshot so both lookups see the same map
     * even if publish swaps it meanwhile.
     */
    private BanRecord activeBan(UUID id,String ip){Map<UUID,BanRecord> snapshot=bans;long now=clock.getAsLong();BanRecord own=snapshot.get(id);if(own!=null&&!own.isExpired(now))return own;if(settings.ipBans()&&ip!=null)for(BanRecord ban:snapshot.values())if(ip.equals(ban.ipAddress())&&!ban.isExpired(now))return ban;return null;}
    /**
     * Captures this UUID's revision and the global revision before reading storage. Under the
     * lock, any change to either, or a write still pending for the UUID, means storage may have
     * been read mid-write, so nothing is applied and a retry is scheduled. When applying, this
     * player's old entry is replaced by the fresh ban, and an IP ban is filed under its own
     * owner's UUID.
     */
    private void loadConnection(UUID id,Connection c,int attempt,CompletableFuture<Void> first){if(!current(id,c)){first.complete(null);return;}long revision=revisions.getOrDefault(id,0L),globalRevision=stateRevision.get();submit(()->{try{ BanRecord ban=repository.loadActiveBan(id).orElse(null),ipBan=settings.ipBans()&&c.address!=null?repository.loadBanByIp(c.address).orElse(null):null;
            // first is completed in finally, so the pre-login wait ends after the first attempt
            // whatever its outcome; later retries complete an already-finished future, which has
            // no effect. Enforcement is scheduled on the server thread only if the same player is
            // still online.
            FreezeRecord freeze=repository.loadFrozen(id).orElse(null);JailAssignment jail=repository.loadJailed(id).orElse(null);Map<String,JailRecord> destinations=jailMap(repository.loadJails());synchronized(stateLock){if(!current(id,c))return;if(revision!=revisions.getOrDefault(id,0L)||globalRevision!=stateRevision.get()||pending.containsKey(id)){retry(()->loadConnection(id,c,attempt+1,first),attempt);return;}Map<UUID,BanRecord> next=new HashMap<>(bans);c.authoritativeLoginBan=ban!=null?ban:ipBan;next.remove(id);if(ban!=null)next.put(id,ban);if(ipBan!=null)next.put(ipBan.playerUuid(),ipBan);bans=Map.copyOf(next);if(freeze==null)frozen.remove(id);else frozen.put(id,freeze);if(jail==null)prisoners.remove(id);else prisoners.put(id,jail);jails=destinations;c.loaded=true;c.failed=false;}server(()->{if(currentPlayer(id,c))enforceLoaded(c.player);});}
            catch(SQLException|RuntimeException failure){if(current(id,c)){c.failed=true;plugin.logger().warning("Discipline session load failed for "+id+": "+failure.getMessage());retry(()->loadConnection(id,c,attempt+1,first),attempt);}}finally{first.complete(null);}},()->{c.failed=true;first.complete(null);retry(()->loadConnection(id,c,attempt+1,first),attempt);});}
    /**
     * Keys jails by their stored name. A later record with the same name overwrites an earlier
     * one, and the result is immutable for use as the jails snapshot.
     */
    private static Map<String,JailRecord> jailMap(List<JailRecord> records){Map<String,JailRecord> out=new HashMap<>();for(JailRecord jail:records)out.put(jail.name(),jail);return Map.copyOf(out);}
    /**
     * current() rejects a Connection that a newer login replaced. currentPlayer() also requires
     * that the server's live Player for the UUID is the very object bound to this connection.
     */
    private boolean current(UUID id,Connection c){return !closed&&connections.get(id)==c;} private boolean currentPlayer(UUID id,Connection c){return current(id,c)&&c.player!=null&&c.player.isOnline()&&plugin.getServer().getPlayer(id)==c.player;}
    /**
     * Reuses the pre-login Connection when it has no player yet or the same player. Otherwise, for
     * example after enable with players already online, or a rejoin that skipped pre-login
     * tracking, a new Connection is made and loaded. Enforcement runs now only if state already
     * loaded; otherwise the load applies it when it finishes.
     */
    private void onConnected(Player player){UUID id=player.getUniqueId();Connection c=connections.get(id);if(c==null||(c.player!=null&&c.player!=player)){c=new Connection(player.getAddress()==null?null:player.getAddress().getAddress().getHostAddress());connections.put(id,c);c.player=player;loadConnection(id,c,0,new CompletableFuture<>());}else c.player=player;if(c.loaded)enforceLoaded(player);}
    /**
     * Runs at LOWEST so the player is bound to its connection before other join handlers see it.
     */
    @EventHandler(priority=EventPriority.LOWEST) public void onJoin(PlayerJoinEvent event){onConnected(event.getPlayer());}
    /**
     * The connection is dropped only when it belongs to this exact Player object, so a quit from
     * an old session cannot erase a newer login's entry.
     */
    @EventHandler(priority=EventPriority.MONITOR) public void onQuit(PlayerQuitEvent event){Player player=event.getPlayer();Connection c=connections.get(player.getUniqueId());if(c!=null&&c.player==player)connections.remove(player.getUniqueId(),c);lastActions.remove(player.getUniqueId());}
    /**
     * Applied in order: an active ban kicks; then an in-flight release that is still safe is left
     * alone; then an expired sentence starts release; otherwise the player is moved to the cell
     * when not already standing exactly on it. A cell that no longer resolves safely leaves the
     * player in place.
     */
    private void enforceLoaded(Player player){Connection c=connections.get(player.getUniqueId());if(c==null||!c.loaded||!currentPlayer(player.getUniqueId(),c))return;BanRecord ban=activeBan(player.getUniqueId(),c.address);if(ban!=null){player.kickPlayer(text(Messages.DISCIPLINE_BAN_DENIED,ban.reason()));return;}JailAssignment assignment=prisoners.get(player.getUniqueId());if(assignment!=null){PendingRelease release=releases.get(player.getUniqueId());if(release!=null&&release.player==player&&!release.unsafeRespawn)return;if(assignment.isExpired(clock.getAsLong())){releaseExpiredJail(player,assignment);return;}JailRecord jail=jails.get(assignment.jailName());Location location=jail==null?null:safe(jail.location());if(location!=null&&!samePosition(player.getLocation(),location))move(player,location);}}
    /** Releases expired jail assignments of ready, online players. */
    void tickExpiredJails(){long now=clock.getAsLong();for(JailAssignment assignment:List.copyOf(prisoners.values())){if(!assignment.isExpired(now))continue;UUID id=assignment.playerUuid();if(!ready(id))continue;Player online=plugin.getServer().getPlayer(id);if(!sameSession(online))continue;releaseExpiredJail(online,assignment);}}
    /**
     * Order matters: the player is moved out first, and only a successful teleport leads on to a
     * PendingRelease and the storage step, so a failed teleport leaves the row and the next sweep
     * tries again. The release entry makes enforceLoaded stop pulling the player back to the cell
     * while the row is removed. If an unsafe respawn happened after the row was removed, the
     * assignment is put back and restoreRelease stores it again.
     */
    private void releaseExpiredJail(Player online,JailAssignment assignment){UUID id=assignment.playerUuid();if(pending.containsKey(id)||releases.containsKey(id))return;Location origin=safe(assignment.returnLocation());if(origin==null||!move(online,origin))return;PendingRelease release=new PendingRelease(online,assignment);if(releases.putIfAbsent(id,release)!=null)return;Object token=new Object();if(writes.get()>=256||pending.putIfAbsent(id,token)!=null){releases.remove(id,release);return;}writes.incrementAndGet();revisions.merge(id,1L,Long::sum);submit(()->{if(closed){finish(id,token);releases.remove(id,release);return;}try{if(release.unsafeRespawn)throw new SQLException("Return location became unsafe during expired release");boolean removed=repository.removeJailed(id,"System");if(removed)publish(()->prisoners.remove(id,assignment));server(()->{try{if(release.unsafeRespawn&&removed){publish(()->prisoners.put(id,assignment));restoreRelease(id,release,0);return;}releases.remove(id,release);if(removed&&sameSession(online))send(online,Messages.DISCIPLINE_JAIL_RELEASED);}finally{finish(id,token);}});if(closed)finish(id,token);}catch(SQLException|RuntimeException failure){plugin.logger().warning("Expired jail release storage failed for "+id+": "+failure.getMessage());finish(id,token);server(()->{releases.remove(id,release);if(sameSession(online))enforceLoaded(online);});}},()->{finish(id,token);server(()->{releases.remove(id,release);if(sameSession(online))enforceLoaded(online);});});}

    /**
     * Anyone without a loaded, matching connection is held too, so a player whose state is still
     * loading cannot walk off before a freeze or jail applies.
     */
    private boolean constrained(Player player){UUID id=player.getUniqueId();Connection c=connections.get(id);return c==null||c.player!=player||!c.loaded||isFrozen(id)||jailed(id)||releases.containsKey(id);}
    /** Keeps constrained players from walking away; teleports are handled separately. */
    @EventHandler(priority=EventPriority.HIGHEST,ignoreCancelled=true) public void onMove(PlayerMoveEvent event){if(event instanceof PlayerTeleportEvent||event.getTo()==null)return;if(constrained(event.getPlayer())&&!samePosition(event.getFrom(),event.getTo()))event.setCancelled(true);}
    /**
     * The only teleport let through for a constrained player is one started by move() for the same
     * Player object and the same coordinates; any other teleport is cancelled.
     */
    @EventHandler(priority=EventPriority.HIGHEST,ignoreCancelled=true) public void onTeleport(PlayerTeleportEvent event){ScopedMove move=scopedMoves.get(event.getPlayer().getUniqueId());if(move!=null&&move.player()==event.getPlayer()&&samePosition(move.destination(),event.getTo()))return;if(constrained(event.getPlayer()))event.setCancelled(true);}
    /**
     * Stops frozen, jailed or unloaded players from riding away, which movement cancelling would
     * not catch.
     */
    @EventHandler(priority=EventPriority.HIGHEST,ignoreCancelled=true) public void onVehicleEnter(VehicleEnterEvent event){if(event.getEntered() instanceof Player player&&constrained(player))event.setCancelled(true);}
    /** Overrides death spawns for players being released or jailed using loaded coordinates. */
    @EventHandler(priority=EventPriority.HIGHEST) public void onRespawn(PlayerRespawnEvent event){Player player=event.getPlayer();PendingRelease release=releases.get(player.getUniqueId());if(release!=null&&release.player==player){Location origin=safe(release.assignment.returnLocation());if(origin!=null){event.setRespawnLocation(origin);return;}release.unsafeRespawn=true;}Connection c=connections.get(player.getUniqueId());JailAssignment assignment=prisoners.get(player.getUniqueId());if(c!=null&&c.loaded&&c.player==player&&assignment!=null){JailRecord jail=jails.get(assignment.jailName());Location location=jail==null?null:safe(jail.location());if(location!=null)event.setRespawnLocation(location);}}
    /**
     * Dismounts first so the teleport moves the player alone. The destination is cloned so that
     * later edits to the caller's Location cannot change what onTeleport compares. Removing the
     * token with the token itself in finally keeps a nested move's token intact.
     */
    private boolean move(Player player,Location destination){player.leaveVehicle();ScopedMove token=new ScopedMove(player,destination.clone());scopedMoves.put(player.getUniqueId(),token);try{return player.teleport(destination,PlayerTeleportEvent.TeleportCause.PLUGIN);}finally{scopedMoves.remove(player.getUniqueId(),token);}}
    /**
     * Compares world and exact coordinates only, so turning the head (yaw or pitch) counts as the
     * same position, and onMove never cancels it.
     */
    private static boolean samePosition(Location a,Location b){return a!=null&&b!=null&&Objects.equals(a.getWorld(),b.getWorld())&&Double.compare(a.getX(),b.getX())==0&&Double.compare(a.getY(),b.getY())==0&&Double.compare(a.getZ(),b.getZ())==0;}
    /**
     * Throws NullPointerException for a location without a world. The world's UUID and name are
     * both kept so safe() can look the world up by UUID.
     */
    private SavedLocation saved(Location location){World world=Objects.requireNonNull(location.getWorld());return new SavedLocation(world.getUID(),world.getName(),location.getX(),location.getY(),location.getZ(),location.getYaw(),location.getPitch());}
    /**
     * Returns null when the world is not loaded or DestinationSafety finds no safe spot near the
     * stored coordinates under the jail settings.
     */
    private Location safe(SavedLocation saved){World world=plugin.getServer().getWorld(saved.worldId());if(world==null)return null;return safety.resolve(new Location(world,saved.x(),saved.y(),saved.z(),saved.yaw(),saved.pitch()),JAIL_SAFETY).orElse(null);}

    /** Dispatches a discipline command by its (possibly namespaced or aliased) label. */
    public void dispatch(CommandSender sender,String label,String[] args){String action=label.toLowerCase(Locale.ROOT);if(action.contains(":"))action=action.substring(action.indexOf(':')+1);action=switch(action){case "pardon"->"unban";case "pardonip"->"unbanip";case "tjail"->"togglejail";case "remjail","rmjail"->"deljail";default->action;};String permission="allium."+action;Actor actor=new Actor(sender,permission,sender instanceof Player p?p:null,plain(sender.getName()));if(!authorized(actor)){send(sender,Messages.NO_PERMISSION);return;}if(closed||!catalogReady){send(sender,Messages.DISCIPLINE_UNAVAILABLE);return;}if((action.equals("ipban")||action.equals("tempbanip"))&&!settings.ipBans()){send(sender,Messages.DISCIPLINE_IP_DISABLED);return;}if(action.equals("banlist")){if(args.length!=0)usage(sender,"/banlist");else listBans(sender);return;}
        // These catalog and listing commands take no target player, so they return before name
        // resolution and the rank check. setjail also needs a player sender, because the jail is
        // placed where that sender stands.
        if(action.equals("jails")){if(args.length!=0)usage(sender,"/jails");else listJails(sender);return;}if(action.equals("jailedplayers")){if(args.length!=0)usage(sender,"/jailedplayers");else listJailedPlayers(sender);return;}if(action.equals("setjail")){if(args.length!=1||!(sender instanceof Player))usage(sender,"/setjail <name>");else setJail(actor,args[0]);return;}if(action.equals("deljail")){if(args.length!=1)usage(sender,"/deljail <jail>");else deleteJail(actor,args[0]);return;}if(action.equals("kickall")){kickAll(actor,args);return;}
        // Rejects wrong argument shapes before any lookup. For example, "/tempban Steve" (args
        // length 1) and "/notes Steve add" with no text both get the usage card. Durations larger
        // than Long.MAX_VALUE minus now are refused, so now+duration in the records cannot
        // overflow.
        if(!List.of("kick","ban","tempban","unban","ipban","tempbanip","unbanip","freeze","jail","unjail","togglejail","warn","notes").contains(action)){usage(sender,"/"+action);return;}if(args.length==0||(action.equals("tempban")||action.equals("tempbanip"))&&args.length<2||action.equals("jail")&&args.length<2||action.equals("notes")&&args.length>1&&!args[1].equalsIgnoreCase("list")&&!args[1].equalsIgnoreCase("add")||action.equals("notes")&&args.length>2&&args[1].equalsIgnoreCase("list")||action.equals("notes")&&args.length==2&&args[1].equalsIgnoreCase("add")||(action.equals("unjail")||action.equals("unban")||action.equals("unbanip"))&&args.length!=1){usage(sender,usage(action));return;}Long duration=null;if(action.equals("tempban")||action.equals("tempbanip")){OptionalLong parsed=DurationParser.parseMillis(args[1]);if(parsed.isEmpty()||parsed.getAsLong()>Long.MAX_VALUE-clock.getAsLong()){usage(sender,usage(action));return;}duration=parsed.getAsLong();}
        // A literal IP skips name resolution. The resolution callback runs on the server thread
        // and checks the actor's permission again first. Listing notes or warnings needs only the
        // command permission, while every other action must also pass authorizeAction's rank and
        // rate checks.
        if(action.equals("tempbanip")&&ModerationRepository.isLiteralIp(args[0])){tempBanLiteralIp(actor,args[0].trim(),duration,reason(args,2));return;}if(action.equals("unbanip")&&ModerationRepository.isLiteralIp(args[0])){unbanLiteralIp(actor,args[0].trim());return;}String finalAction=action;Long finalDuration=duration;if(plugin.getPlayerNames()==null){send(sender,Messages.DISCIPLINE_UNAVAILABLE);return;}try{plugin.getPlayerNames().resolve(args[0]).whenComplete((found,error)->server(()->{if(!authorized(actor))return;if(error!=null){send(sender,Messages.DISCIPLINE_UNAVAILABLE);return;}if(found==null||found.isEmpty()){send(sender,Messages.PLAYER_NOT_FOUND,"{player}",MessagingService.safeName(args[0]));return;}NameCache.Entry target=found.get();if(finalAction.equals("notes")&&(args.length==1||args[1].equalsIgnoreCase("list"))||finalAction.equals("warn")&&args.length==2&&(args[1].equalsIgnoreCase("history")||args[1].equalsIgnoreCase("list"))){listHistory(actor,target,finalAction.equals("warn"));return;}if(!authorizeAction(sender,target.uuid()))return;mutate(actor,finalAction,target,args,finalDuration);}));}catch(RejectedExecutionException rejected){send(sender,Messages.DISCIPLINE_UNAVAILABLE);}}
    /**
     * Usage text per action. The command name that usage() sends is taken from the first word
     * after the slash.
     */
    private static String usage(String action){return switch(action){case "tempban"->"/tempban <player> <duration> [reason]";case "tempbanip"->"/tempbanip <player|ip> <duration> [reason]";case "unbanip"->"/unbanip <player|ip>";case "jail"->"/jail <player> <jail> [reason]";case "togglejail"->"/togglejail <player> [jail] [time]";case "deljail"->"/deljail <jail>";case "notes"->"/notes <player> [list|add <note>]";case "freeze"->"/freeze <player> [on|off] [reason]";case "unban","unjail"->"/"+action+" <player>";default->"/"+action+" <player> [reason]";};}

    /**
     * Reasons start after the target and one extra argument for tempban, tempbanip and jail
     * (duration or jail) and for notes (the word "add"). An online target the actor cannot see is
     * treated as offline, so it cannot be kicked or IP-banned through its live address.
     */
    private void mutate(Actor actor,String action,NameCache.Entry target,String[] args,Long duration){UUID id=target.uuid();Player online=plugin.getServer().getPlayer(id);Player visible=online!=null&&online.isOnline()&&PlayerNameVisibility.canSeeTarget(actor.sender(),online)?online:null;String reason=reason(args,action.equals("tempban")||action.equals("tempbanip")||action.equals("jail")||action.equals("notes")?2:1);String actorName=actor.name();long now=clock.getAsLong();
        switch(action){
            // The kick itself happens only after the audit row is stored. If the player left
            // meanwhile, commit returns false and the actor is told the action was not active.
            case "kick" -> { if(visible==null){send(actor.sender(),Messages.PLAYER_NOT_FOUND,"{player}",target.name());return;} write(actor,id,online,()->{repository.recordAudit("KICK",actorName,id,target.name(),reason);return true;},ignored->{if(sameSession(online)){online.kickPlayer(text(Messages.DISCIPLINE_KICK_NOTICE,reason));return true;}return false;},action,target.name(),notice("kick",actorName,target.name(),reason,null,null));}
            // An IP ban needs an address: the visible player's live one or, for tempbanip only,
            // the IP on their existing ban; otherwise the command fails. The record is published
            // from the storage thread right after saveBan. The commit then kicks the target and
            // every other moderatable player on that IP.
            case "ban","tempban","ipban","tempbanip" -> { boolean isIp=action.equals("ipban")||action.equals("tempbanip"); String ip=null; if(isIp){if(visible!=null&&visible.getAddress()!=null)ip=visible.getAddress().getAddress().getHostAddress();else if(action.equals("tempbanip")){BanRecord existing=bans.get(id);if(existing!=null&&existing.ipAddress()!=null)ip=existing.ipAddress();}if(ip==null){send(actor.sender(),Messages.DISCIPLINE_UNAVAILABLE);return;}}String finalIp=ip; BanRecord ban=new BanRecord(id,target.name(),actorName,reason,now,duration==null?null:now+duration,finalIp);write(actor,id,online,()->{repository.saveBan(ban);publish(()->{Map<UUID,BanRecord> updated=new HashMap<>(bans);updated.put(id,ban);bans=Map.copyOf(updated);});return ban;},result->{if(sameSession(online))online.kickPlayer(text(Messages.DISCIPLINE_BAN_DENIED,result.reason()));if(isIp&&finalIp!=null)kickMatchingIp(actor.sender(),finalIp,result.reason(),id);return true;},action,target.name(),notice(isIp?"ipban":action,actorName,target.name(),reason,ban.expiresAt(),null));}
            // The cached entry is removed even when storage reports nothing removed. The actor
            // then sees the not-active message because commit returns removed.
            case "unban" -> write(actor,id,online,()->{boolean removed=repository.removeBan(id,actorName);publish(()->{Map<UUID,BanRecord> updated=new HashMap<>(bans);updated.remove(id);bans=Map.copyOf(updated);});return removed;},removed->removed,action,target.name(),notice("unban",actorName,target.name(),null,null,null));
            // Prefers the IP recorded on the player's ban over their live address. removeBansByIp
            // and the cache update clear every ban on that IP, including bans on other players.
            case "unbanip" -> { BanRecord existing=bans.get(id); String ip=existing!=null&&existing.ipAddress()!=null?existing.ipAddress():(visible!=null&&visible.getAddress()!=null?visible.getAddress().getAddress().getHostAddress():null); if(ip==null){send(actor.sender(),Messages.DISCIPLINE_NOT_ACTIVE,"{player}",target.name());return;} String finalIp=ip; write(actor,id,online,()->{int removed=repository.removeBansByIp(finalIp,actorName);if(removed>0)publish(()->{Map<UUID,BanRecord> updated=new HashMap<>(bans);updated.values().removeIf(b->finalIp.equals(b.ipAddress()));bans=Map.copyOf(updated);});return removed>0;},removed->removed,"unbanip",target.name(),notice("unban",actorName,target.name(),null,null,null));}
            // Without on/off the command toggles the current freeze state. With one, the reason
            // begins after it: "/freeze Steve on grief" has the reason "grief". Commit returns
            // true in both directions, so unfreezing also reports success.
            case "freeze" -> { boolean freeze=!isFrozen(id); int offset=1; if(args.length>1&&(args[1].equalsIgnoreCase("on")||args[1].equalsIgnoreCase("off"))){freeze=args[1].equalsIgnoreCase("on");offset=2;} FreezeRecord record=new FreezeRecord(id,target.name(),actorName,reason(args,offset),now); boolean next=freeze; write(actor,id,online,()->{if(next)repository.setFrozen(record);else repository.removeFrozen(id,actorName);publish(()->{if(next)frozen.put(id,record);else frozen.remove(id);});return next;},changed->{if(changed&&sameSession(online))online.leaveVehicle();return true;},next?"freeze":"unfreeze",target.name(),notice(next?"freeze":"unfreeze",actorName,target.name(),record.reason(),null,null));}
            case "jail" -> jail(actor,target,online,args[1],reason,null);
            case "unjail" -> unjail(actor,target,online);
            case "togglejail" -> toggleJail(actor,target,online,args);
            // The stored entry returned by the repository supplies the reason shown to a warned
            // online player. Notes are never shown to the target.
            case "warn","notes" -> write(actor,id,online,()->action.equals("warn")?repository.addWarning(id,target.name(),actorName,reason):repository.addNote(id,target.name(),actorName,reason),entry->{if(action.equals("warn")&&sameSession(online))literal(online,Messages.DISCIPLINE_WARNING_NOTICE,entry.reason());return true;},action,target.name(),notice(action.equals("warn")?"warn":"note",actorName,target.name(),reason,null,null));
            default -> throw new IllegalArgumentException(action);
        }}

    /** Toggles an existing jail or starts/extends one selected jail or the sole jail. */
    private void toggleJail(Actor actor,NameCache.Entry target,Player online,String[] args){JailAssignment existing=prisoners.get(target.uuid());if(existing==null||existing.isExpired(clock.getAsLong())){String jailName;if(args.length>=2){jailName=args[1];}else if(jails.size()==1){jailName=jails.keySet().iterator().next();}else{if(jails.isEmpty())send(actor.sender(),Messages.DISCIPLINE_JAILS_EMPTY);else usage(actor.sender(),usage("togglejail"));return;}Long durationMillis=null;if(args.length>=3){OptionalLong parsed=DurationParser.parseMillis(args[2]);if(parsed.isEmpty()||parsed.getAsLong()>Long.MAX_VALUE-clock.getAsLong()){usage(actor.sender(),usage("togglejail"));return;}durationMillis=parsed.getAsLong();}String reason=args.length>=4?reason(args,3):"No reason supplied.";jail(actor,target,online,jailName,reason,durationMillis);return;}
        // A name other than the current jail never releases the player.
        if(args.length==1||args.length==2&&args[1].equalsIgnoreCase(existing.jailName())){unjail(actor,target,online);}else if(args.length==2){OptionalLong parsed=DurationParser.parseMillis(args[1]);if(parsed.isPresent()&&parsed.getAsLong()<=Long.MAX_VALUE-clock.getAsLong())jail(actor,target,online,existing.jailName(),existing.reason(),parsed.getAsLong());else send(actor.sender(),Messages.DISCIPLINE_ALREADY_JAILED,"{player}",target.name(),"{jail}",existing.jailName());}
        else if(args[1].equalsIgnoreCase(existing.jailName())){OptionalLong parsed=DurationParser.parseMillis(args[2]);if(parsed.isEmpty()||parsed.getAsLong()>Long.MAX_VALUE-clock.getAsLong())usage(actor.sender(),usage("togglejail"));else jail(actor,target,online,existing.jailName(),args.length>=4?reason(args,3):existing.reason(),parsed.getAsLong());}else send(actor.sender(),Messages.DISCIPLINE_ALREADY_JAILED,"{player}",target.name(),"{jail}",existing.jailName());}

    /**
     * Jails a player, or re-times the sentence in the jail they are already in. The return point
     * of a first sentence is the online player's position; an offline target (reachable only by
     * console or bypass, see canModerate) has none, so it returns to the main world's spawn. A
     * sentence already on record, even an expired one not yet released, keeps its return point,
     * so re-jailing someone standing in the jail never makes the jail their way out. The online
     * player is moved into the jail once the row is stored.
     */
    private void jail(Actor actor,NameCache.Entry target,Player online,String rawJail,String reason,Long duration){UUID id=target.uuid();String key;try{key=ModerationRepository.jailName(rawJail);}catch(IllegalArgumentException invalid){send(actor.sender(),Messages.DISCIPLINE_JAIL_NOT_FOUND,"{jail}",plain(rawJail));return;}JailRecord jail=jails.get(key);if(jail==null){send(actor.sender(),Messages.DISCIPLINE_JAIL_NOT_FOUND,"{jail}",key);return;}
        // A release in flight owns the player's position; acting now would race its teleport.
        if(releases.containsKey(id)){send(actor.sender(),Messages.DISCIPLINE_BUSY);return;}long now=clock.getAsLong();JailAssignment previous=prisoners.get(id);boolean active=previous!=null&&!previous.isExpired(now);if(active&&!previous.jailName().equals(key)){send(actor.sender(),Messages.DISCIPLINE_ALREADY_JAILED,"{player}",target.name(),"{jail}",previous.jailName());return;}
        // A sentence already on record keeps its return point. A first sentence uses the online
        // player's position, and an offline target gets the spawn of the first world listed, or
        // none when there is no world.
        SavedLocation origin;if(previous!=null)origin=previous.returnLocation();else if(sameSession(online))origin=saved(online.getLocation());else{List<World> worlds=plugin.getServer().getWorlds();origin=worlds.isEmpty()?null:saved(worlds.get(0).getSpawnLocation());}
        // Refuses when the cell is unsafe, no return point exists, or a first sentence's return
        // point is unsafe. Re-timing an active sentence keeps its createdAt, and JailAssignment
        // rejecting its arguments is reported as an unsafe location.
        if(safe(jail.location())==null||origin==null||previous==null&&safe(origin)==null){send(actor.sender(),Messages.DISCIPLINE_UNSAFE_LOCATION);return;}JailAssignment assignment;try{assignment=new JailAssignment(id,target.name(),actor.name(),reason,active?previous.createdAt():now,key,origin,duration==null?null:now+duration);}catch(IllegalArgumentException invalid){send(actor.sender(),Messages.DISCIPLINE_UNSAFE_LOCATION);return;}
        // Storage decides success. The row is published only when setJailed returns true, and an
        // online target is moved into the cell only then and only if not already on it.
        write(actor,id,online,()->{boolean stored=repository.setJailed(assignment);if(stored)publish(()->prisoners.put(id,assignment));return stored;},stored->{if(stored&&sameSession(online)){Location cell=safe(jail.location());if(cell!=null&&!samePosition(online.getLocation(),cell))move(online,cell);}return stored;},"jail",target.name(),notice("jail",actor.name(),target.name(),assignment.reason(),assignment.expiresAt(),key));}
    /**
     * Ends a sentence early. An online player is refused while the return point is unsafe, like
     * the expiry sweep, which would otherwise leave them free but standing in the jail; once the
     * row is gone they are moved back and told. An offline player's row is simply removed.
     */
    private void unjail(Actor actor,NameCache.Entry target,Player online){UUID id=target.uuid();JailAssignment assignment=prisoners.get(id);if(assignment==null){send(actor.sender(),Messages.DISCIPLINE_NOT_ACTIVE,"{player}",target.name());return;}if(releases.containsKey(id)){send(actor.sender(),Messages.DISCIPLINE_BUSY);return;}if(sameSession(online)&&safe(assignment.returnLocation())==null){send(actor.sender(),Messages.DISCIPLINE_UNSAFE_LOCATION);return;}
        // The cached entry goes only after storage confirms removal. The player is sent back only
        // when the return point still resolves safely at commit time, though the release message
        // is sent either way.
        write(actor,id,online,()->{boolean removed=repository.removeJailed(id,actor.name());if(removed)publish(()->prisoners.remove(id));return removed;},removed->{if(removed&&sameSession(online)){Location back=safe(assignment.returnLocation());if(back!=null)move(online,back);send(online,Messages.DISCIPLINE_JAIL_RELEASED);}return removed;},"unjail",target.name(),notice("unjail",actor.name(),target.name(),null,null,assignment.jailName()));}
    /**
     * Stores again an expired sentence whose release was undone by an unsafe respawn after its row
     * had been removed (the assignment is already back in memory). The release entry stays until
     * the row is back, so the player stays held meanwhile; then enforcement runs, which retries
     * the release at once or on a later sweep when the return point is safe again. Storage
     * failures retry with the usual backoff; when the retries run out the entry stays and
     * disable() reports it as an unresolved return.
     */
    private void restoreRelease(UUID id,PendingRelease release,int attempt){if(closed)return;revisions.merge(id,1L,Long::sum);Runnable again=()->{if(attempt+1>settings.retries())plugin.logger().severe("Expired jail for "+id+" could not be stored again; the player stays held until restart.");else retry(()->restoreRelease(id,release,attempt+1),attempt);};
        // If a newer release replaced this one, the result is ignored. When setJailed returns
        // false, the cached assignment is dropped and the player stays where they stand. Either
        // way the release entry is cleared and enforcement runs, which may start a fresh release.
        // Storage failures go through again, which gives up after settings.retries() attempts.
        submit(()->{try{boolean stored=repository.setJailed(release.assignment);server(()->{if(releases.get(id)!=release)return;if(!stored){plugin.logger().severe("Expired jail for "+id+" could not be stored again: jail "+release.assignment.jailName()+" no longer exists; the player is released where they stand.");publish(()->prisoners.remove(id,release.assignment));}releases.remove(id,release);if(sameSession(release.player))enforceLoaded(release.player);});}catch(SQLException|RuntimeException failure){plugin.logger().warning("Storing expired jail again failed for "+id+": "+failure.getMessage());again.run();}},again);}

    /**
     * JailRecord rejects invalid names with IllegalArgumentException, which is shown as the usage
     * card. Jail writes use UUID(0,0) as their pending key, so only one catalog change runs at a
     * time, and they skip the rank check because no player is targeted.
     */
    private void setJail(Actor actor,String name){Player player=actor.player();JailRecord record;try{record=new JailRecord(name,saved(player.getLocation()));}catch(IllegalArgumentException invalid){usage(player,"/setjail <name>");return;}if(safe(record.location())==null){send(player,Messages.DISCIPLINE_UNSAFE_LOCATION);return;}if(!rate(player))return;write(actor,new UUID(0,0),null,()->{repository.saveJail(record,actor.name());publish(()->{Map<String,JailRecord> next=new HashMap<>(jails);next.put(record.name(),record);jails=Map.copyOf(next);});return record;},ignored->true,"setjail",record.name(),()->{},null,false);}
    /**
     * Any prisoner row naming this jail blocks deletion, including an expired one not yet
     * released, because its release still needs the jail's record.
     */
    private void deleteJail(Actor actor,String rawName){String key;try{key=ModerationRepository.jailName(rawName);}catch(IllegalArgumentException invalid){send(actor.sender(),Messages.DISCIPLINE_JAIL_NOT_FOUND,"{jail}",plain(rawName));return;}if(!jails.containsKey(key)){send(actor.sender(),Messages.DISCIPLINE_JAIL_NOT_FOUND,"{jail}",key);return;}for(JailAssignment jailed:prisoners.values())if(key.equals(jailed.jailName())){send(actor.sender(),Messages.DISCIPLINE_JAIL_IN_USE,"{jail}",key);return;}if(!rate(actor.sender()))return;write(actor,new UUID(0,0),null,()->{boolean deleted=repository.deleteJail(key,actor.name());if(deleted)publish(()->{Map<String,JailRecord> next=new HashMap<>(jails);next.remove(key);jails=Map.copyOf(next);});return deleted;},deleted->deleted,"deljail",key,()->{},null,false);}

    private void kickAll(Actor actor,String[] args){
        // Console and bypass holders also kick players who hold the configured exempt permission.
        // KICKALL_EXEMPT_PERMISSION protects its holders from every sender. Staff rank is not
        // consulted here.
        if(!rate(actor.sender()))return;String reason=reason(args,0);String kickText=text(Messages.DISCIPLINE_KICK_NOTICE,reason);int kicked=0;CommandSender sender=actor.sender();String exemptNode=settings.exemptPermission();boolean trustedActor=sender instanceof ConsoleCommandSender||sender.hasPermission(BYPASS_PERMISSION);
        // Iterates a copy because kicking players changes the live online collection.
        for(Player online:List.copyOf(plugin.getServer().getOnlinePlayers())){
            if(online==null||!online.isOnline())continue;
            // The sender never kicks themselves.
            if(sender instanceof Player p&&p.getUniqueId().equals(online.getUniqueId()))continue;
            if(online.hasPermission(KICKALL_EXEMPT_PERMISSION)||(!trustedActor&&exemptNode!=null&&!exemptNode.isBlank()&&online.hasPermission(exemptNode)))continue;
            // Kicks happen at once on the calling thread, not through write(), so no pending token
            // is taken for any player.
            online.kickPlayer(kickText);kicked++;
        }
        if(kicked==0){send(sender,Messages.DISCIPLINE_KICKALL_NONE);return;}
        int finalKicked=kicked;send(sender,Messages.DISCIPLINE_KICKALL_SUCCESS,"{count}",Integer.toString(finalKicked));
        // Only the audit row goes to storage, and its failure or rejection is logged or ignored
        // without undoing the kicks.
        submit(()->{try{repository.recordAudit("KICKALL",actor.name(),null,"all("+finalKicked+")",reason);}catch(SQLException|RuntimeException failure){plugin.logger().warning("Discipline kickall audit failed: "+failure.getMessage());}},()->{});
    }

    /**
     * Refuses the whole ban when any online player on that address is beyond the actor's reach.
     * The ban is filed under the synthetic UUID from ipBanUuid, with the IP standing in as the
     * player name, and the rank check in write is disabled because no player is the target.
     */
    private void tempBanLiteralIp(Actor actor,String ip,long duration,String reason){if(!rate(actor.sender()))return;for(Player online:List.copyOf(plugin.getServer().getOnlinePlayers()))if(online!=null&&online.isOnline()&&online.getAddress()!=null&&ip.equalsIgnoreCase(online.getAddress().getAddress().getHostAddress())&&!canModerate(actor.sender(),online.getUniqueId())){send(actor.sender(),Messages.DISCIPLINE_EXEMPT);return;}UUID id=ModerationRepository.ipBanUuid(ip);long now=clock.getAsLong();BanRecord ban=new BanRecord(id,ip,actor.name(),reason,now,now+duration,ip);write(actor,id,null,()->{repository.saveBan(ban);publish(()->{Map<UUID,BanRecord> next=new HashMap<>(bans);next.put(id,ban);bans=Map.copyOf(next);});return ban;},result->{kickMatchingIp(actor.sender(),ip,result.reason(),null);return true;},"tempbanip",ip,()->{},null,false);}
    /**
     * Uses the same synthetic UUID as tempBanLiteralIp so that the two serialise on one pending
     * key.
     */
    private void unbanLiteralIp(Actor actor,String ip){if(!rate(actor.sender()))return;UUID id=ModerationRepository.ipBanUuid(ip);write(actor,id,null,()->{int removed=repository.removeBansByIp(ip,actor.name());if(removed>0)publish(()->{Map<UUID,BanRecord> next=new HashMap<>(bans);next.values().removeIf(b->ip.equals(b.ipAddress()));bans=Map.copyOf(next);});return removed>0;},removed->removed,"unbanip",ip,()->{},null,false);}
    /**
     * Kicks only players the actor may moderate and skips the already-kicked target. The
     * case-insensitive match lets differently cased IPv6 hex digits still compare equal.
     */
    private void kickMatchingIp(CommandSender actor,String ip,String reason,UUID alreadyKicked){String message=text(Messages.DISCIPLINE_BAN_DENIED,reason);for(Player online:List.copyOf(plugin.getServer().getOnlinePlayers()))if(online!=null&&online.isOnline()&&online.getAddress()!=null&&(alreadyKicked==null||!alreadyKicked.equals(online.getUniqueId()))&&ip.equalsIgnoreCase(online.getAddress().getAddress().getHostAddress())&&canModerate(actor,online.getUniqueId()))online.kickPlayer(message);}
    /**
     * Shorthand with no rollback and no notice that still checks the actor's reach over the
     * target.
     */
    private <T> void write(Actor actor,UUID id,Player expectedTarget,SqlWork<T> sql,Commit<T> commit,String action,String name){write(actor,id,expectedTarget,sql,commit,action,name,()->{},null,true);}
    private <T> void write(Actor actor,UUID id,Player expectedTarget,SqlWork<T> sql,Commit<T> commit,String action,String name,StaffPosts.Notice notice){write(actor,id,expectedTarget,sql,commit,action,name,()->{},notice,true);}
    private <T> void write(Actor actor,UUID id,Player expectedTarget,SqlWork<T> sql,Commit<T> commit,String action,String name,Runnable rollback,StaffPosts.Notice notice){write(actor,id,expectedTarget,sql,commit,action,name,rollback,notice,true);}
    /**
     * Takes one pending token per UUID (at most 256 in all) and bumps the UUID's revision so
     * overlapping loads retry. Then: server thread checks permission, reach and that the expected
     * target is still in the same session; the storage thread runs the work, first auditing an
     * offline-target override by a non-console actor; the server thread applies commit and sends
     * the notice and message. Every exit calls finish, and failures also run rollback.
     */
    private <T> void write(Actor actor,UUID id,Player expectedTarget,SqlWork<T> sql,Commit<T> commit,String action,String name,Runnable rollback,StaffPosts.Notice notice,boolean checkTargetModerate){Object token=new Object();if(writes.get()>=256){rollback.run();send(actor.sender(),Messages.DISCIPLINE_BUSY);return;}if(pending.putIfAbsent(id,token)!=null){rollback.run();send(actor.sender(),Messages.DISCIPLINE_BUSY);return;}writes.incrementAndGet();revisions.merge(id,1L,Long::sum);submit(()->server(()->{if(!authorized(actor)||checkTargetModerate&&!canModerate(actor.sender(),id)||expectedTarget!=null&&!sameSession(expectedTarget)){finish(id,token);rollback.run();sendIfCurrent(actor,Messages.DISCIPLINE_EXEMPT);return;}submit(()->{if(closed){finish(id,token);return;}try{if(checkTargetModerate&&expectedTarget==null&&!(actor.sender() instanceof ConsoleCommandSender))repository.recordAudit("DISCIPLINE_BYPASS",actor.name(),id,name,"offline permission override action="+action);T result=sql.run();server(()->{try{boolean permitted=authorized(actor)&&(!checkTargetModerate||canModerate(actor.sender(),id));boolean changed=commit.apply(result);if(changed&&notice!=null)notices.accept(notice);if(permitted){if(changed)if(action.equals("setjail"))send(actor.sender(),Messages.DISCIPLINE_JAIL_SET,"{jail}",name);else if(action.equals("deljail"))send(actor.sender(),Messages.DISCIPLINE_JAIL_DELETED,"{jail}",name);else send(actor.sender(),Messages.DISCIPLINE_SUCCESS,"{action}",action,"{player}",name);else send(actor.sender(),Messages.DISCIPLINE_NOT_ACTIVE,"{player}",name);}}finally{finish(id,token);}});if(closed)finish(id,token);}catch(SQLException|RuntimeException failure){plugin.logger().warning("Discipline "+action+" storage failed for "+id+": "+failure.getMessage());finish(id,token);server(()->{rollback.run();sendIfCurrent(actor,Messages.DISCIPLINE_UNAVAILABLE);});}},()->{finish(id,token);rollback.run();sendIfCurrent(actor,Messages.DISCIPLINE_UNAVAILABLE);});}),()->{finish(id,token);rollback.run();sendIfCurrent(actor,Messages.DISCIPLINE_UNAVAILABLE);});}
    /**
     * Only the token that took the slot can remove it, so calling finish twice for one write, as
     * the closed paths do, decrements writes just once.
     */
    private void finish(UUID id,Object token){if(pending.remove(id,token))writes.decrementAndGet();}
    /**
     * Each state change bumps stateRevision under the same lock that loadConnection uses to
     * compare it, so a load can never miss a publish that happened while it was reading.
     */
    private void publish(Runnable state){synchronized(stateLock){state.run();stateRevision.incrementAndGet();}}

    /**
     * Evaluated again at every hop, since a player actor may have logged out, reconnected or lost
     * the permission while storage ran.
     */
    private boolean authorized(Actor actor){return !closed&&(actor.player()==null||sameSession(actor.player()))&&actor.sender().hasPermission(actor.permission());}
    /**
     * Compares object identity with the server's current Player for that UUID, so a stale Player
     * from an earlier session fails even after the same person rejoins.
     */
    private boolean sameSession(Player player){return player!=null&&player.isOnline()&&plugin.getServer().getPlayer(player.getUniqueId())==player;}
    /**
     * Results for an actor who logged out or lost permission are silently dropped.
     */
    private void sendIfCurrent(Actor actor,Messages message){if(authorized(actor))send(actor.sender(),message);}
    /**
     * Expired bans still cached are left out. Reasons go through literal() so stored text is shown
     * without markup.
     */
    private void listBans(CommandSender sender){List<BanRecord> records=bans.values().stream().filter(b->!b.isExpired(clock.getAsLong())).sorted(Comparator.comparing(BanRecord::playerName)).toList();if(records.isEmpty()){send(sender,Messages.DISCIPLINE_LIST_EMPTY);return;}send(sender,Messages.DISCIPLINE_LIST_HEADER,"{count}",Integer.toString(records.size()));for(BanRecord b:records)literal(sender,Messages.DISCIPLINE_LIST_ENTRY,b.reason(),"{player}",b.playerName(),"{actor}",b.actorName());}
    private void listJails(CommandSender sender){List<String> names=jails.keySet().stream().sorted().toList();if(names.isEmpty()){send(sender,Messages.DISCIPLINE_JAILS_EMPTY);return;}send(sender,Messages.DISCIPLINE_JAILS_LIST,"{count}",Integer.toString(names.size()),"{jails}",String.join(", ",names));}
    /**
     * Online prisoners the sender cannot see are hidden; offline prisoners are always listed.
     * Entries are sorted by lowercased name, and expired sentences awaiting release are left out.
     */
    private void listJailedPlayers(CommandSender sender){long now=clock.getAsLong();List<JailAssignment> active=prisoners.values().stream().filter(j->!j.isExpired(now)).filter(j->{Player online=plugin.getServer().getPlayer(j.playerUuid());return online==null||PlayerNameVisibility.canSeeTarget(sender,online);}).sorted(Comparator.comparing(j->j.playerName().toLowerCase(Locale.ROOT))).toList();if(active.isEmpty()){send(sender,Messages.DISCIPLINE_JAILED_PLAYERS_EMPTY);return;}send(sender,Messages.DISCIPLINE_JAILED_PLAYERS_HEADER,"{count}",Integer.toString(active.size()));for(JailAssignment assignment:active)send(sender,Messages.DISCIPLINE_JAILED_PLAYERS_ENTRY,"{player}",assignment.playerName(),"{jail}",assignment.jailName(),"{remaining}",assignment.formattedRemaining(now));}
    /**
     * Reads at most 50 entries off-thread. A storage error reports unavailable, and an actor who
     * lost the permission meanwhile gets nothing.
     */
    private void listHistory(Actor actor,NameCache.Entry target,boolean warnings){submit(()->{try{List<HistoryEntry> entries=warnings?repository.listWarnings(target.uuid(),50):repository.listNotes(target.uuid(),50);server(()->{if(!authorized(actor))return;if(entries.isEmpty())send(actor.sender(),Messages.DISCIPLINE_LIST_EMPTY);else{send(actor.sender(),Messages.DISCIPLINE_LIST_HEADER,"{count}",Integer.toString(entries.size()));for(HistoryEntry entry:entries)literal(actor.sender(),Messages.DISCIPLINE_LIST_ENTRY,entry.reason(),"{player}",entry.targetName(),"{actor}",entry.actorName());}});}catch(SQLException failure){server(()->sendIfCurrent(actor,Messages.DISCIPLINE_UNAVAILABLE));}},()->sendIfCurrent(actor,Messages.DISCIPLINE_UNAVAILABLE));}
    /**
     * The delay doubles per attempt and is capped at 300,000. With retryMillis 1,000 and 4
     * retries, attempts 0 to 3 wait 1,000, 2,000, 4,000 and 8,000, and attempt 4 schedules
     * nothing. Without a scheduler no retry happens.
     */
    private void retry(Runnable task,int attempt){if(!closed&&attempt<settings.retries()&&plugin.getScheduler()!=null)plugin.getScheduler().runAsyncLater(()->{if(!closed)task.run();},Math.min(300_000,settings.retryMillis()*(1L<<attempt)));}
    /**
     * After close, or when the executor refuses the task, the rejected path runs on the calling
     * thread instead, so callers can release tokens and report failure.
     */
    private void submit(Runnable task,Runnable rejected){if(closed){rejected.run();return;}try{io.execute(task);}catch(RejectedExecutionException e){rejected.run();}}
    /**
     * Runs inline when no scheduler exists. Tasks queued before a close are dropped when they come
     * to run, which is why disable finishes the pending tokens itself.
     */
    private void server(Runnable task){if(closed)return;if(plugin.getScheduler()==null)task.run();else plugin.getScheduler().runOnServer(()->{if(!closed)task.run();});}
    /**
     * Joins the arguments from start onward with spaces, cleans them and cuts them to 256
     * characters. For args ["Steve","spam","ads"] and start 1 the reason is "spam ads"; with no
     * arguments left it is "No reason supplied.".
     */
    private static String plain(String raw){return UntrustedText.clean(raw==null?"":raw);} private static String reason(String[] args,int start){String reason=start>=args.length?"No reason supplied.":plain(String.join(" ",Arrays.copyOfRange(args,start,args.length)));return reason.length()>256?reason.substring(0,256):reason;}
    /**
     * Takes the command name from the usage text: "/tempban <player> <duration> [reason]" gives
     * "tempban".
     */
    private void usage(CommandSender sender,String usage) { if (closed) return; String command = usage.startsWith("/") ? usage.substring(1).split(" ", 2)[0] : usage; CommandUsageCard.sendInvalid(plugin, sender, command, command, usage); }
    private void send(CommandSender sender,Messages message,String... replacements){plugin.getMessageManager().send(sender,message,replacements);}
    /**
     * The configured message is resolved first with its placeholders, then the untrusted body is
     * parsed with no formatting allowed and inserted, so player-supplied text cannot add styling
     * or links.
     */
    private FormattedText formatted(Messages message,String body,String... replacements){return UntrustedText.insert(plugin.getMessageManager().resolve(message,replacements),UntrustedText.parse(body,UntrustedText.Allow.NONE));}
    /**
     * Legacy form for kick and login-denial screens, which take a plain string.
     */
    private String text(Messages message,String body){return formatted(message,body).toLegacy();}
    private void literal(CommandSender sender,Messages message,String body,String... replacements){TextSender.sendLiteral(sender,formatted(message,body,replacements));}
}
