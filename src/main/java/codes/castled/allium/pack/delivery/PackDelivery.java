package codes.castled.allium.pack.delivery;

import codes.castled.allium.PluginStart;
import codes.castled.allium.pack.ResourcePackSettings;
import codes.castled.allium.scheduler.TaskScheduler;
import codes.castled.allium.text.TextFormatter;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.jetbrains.annotations.Nullable;

/// Sends players Allium's resource pack, either from a configured URL or from a built-in HTTP server.
///
/// For a configured `resource-pack.standalone.url`, the file hosted there can be downloaded once and
/// its SHA-1 compared with the pack Allium delivers; on a mismatch or a failed download nothing is
/// sent. The download runs on Allium's bounded check pool, never on the server thread.
///
/// ### Two ways to send, picked by the server version
///
/// When the server API has `Player#addResourcePack`, the pack carries a fixed UUID and the status
/// event reports which pack it is about, so Allium's pack is added beside any other pack and only
/// statuses about it are acted on.
///
/// Otherwise the player has one server pack, and Allium's pack replaces it. If `server.properties`
/// also sets `resource-pack`, a warning is logged.
public final class PackDelivery implements Listener {

	/// A fixed id for the pack Allium sends.
	public static final UUID PACK_ID =
			UUID.nameUUIDFromBytes("allium:core-pack".getBytes(StandardCharsets.UTF_8));

	/**
	 * Cap on bytes read while hashing the hosted file: 256 * 1024 * 1024 = 268,435,456. A larger
	 * download fails the check as UNREACHABLE, not MISMATCH.
	 */
	private static final long MAX_HOSTED_BYTES = 256L * 1024 * 1024;

	/// State of the pack delivery.
	public enum Hosted {
		/// Not sending a pack.
		OFF,
		/// The one-off download is in flight; joins before it lands are held.
		VERIFYING,
		/// The hosted file's hash matches the delivered pack, or the pack is self-hosted. Sending.
		VERIFIED,
		/// No check was asked for. Sending, and saying which hash was sent.
		UNVERIFIED,
		/// The hosted file has a different hash than the delivered pack. Not sending.
		MISMATCH,
		/// The hosted file could not be downloaded, or the self-host server could not start. Not sending.
		UNREACHABLE
	}

	private final PluginStart plugin;

	/**
	 * Written on reload from the server thread and read by the check pool and by send, so the
	 * fields are volatile. A reader copies them to locals first, so one pass sees one consistent
	 * value.
	 */
	private volatile ResourcePackSettings settings;
	private volatile PackSource pack;
	private volatile String sha1;
	/**
	 * Raw bytes of sha1, parsed once here rather than on every send. A sha1 that is not
	 * even-length hex makes the constructor and reload throw.
	 */
	private volatile byte[] hash;
	/// Where the client is told to download the pack from: the self-host URL or the configured URL.
	private volatile String activeUrl;

	private final TaskScheduler scheduler;

	@Nullable
	private final Method addResourcePack;
	@Nullable
	private final Method statusId;

	private volatile Hosted hosted = Hosted.OFF;
	private volatile String hostedDetail = "";
	/// Players who joined during VERIFYING and owe a send once the hash check returns.
	private final Set<UUID> waiting = ConcurrentHashMap.newKeySet();
	/// Players Allium sent the pack to this session, for the status event of a server whose API
	/// cannot tell which pack a status is about.
	private final Set<UUID> sentTo = ConcurrentHashMap.newKeySet();
	/// The newest status each player reported.
	private final Map<UUID, String> lastStatus = new ConcurrentHashMap<>();

	/**
	 * Created lazily on the first check and reused by later reloads. Only disable shuts it down.
	 */
	private ThreadPoolExecutor checkPool;
	@Nullable
	private PackHttpServer httpServer;
	
	/// Set once registered, so a reload that sends nothing and later something does not register the
	/// listener twice, which would send a player the pack twice.
	private boolean listening;

	/**
	 * The constructor neither registers the listener nor starts anything. Sending begins with
	 * enable.
	 */
	public PackDelivery(PluginStart plugin, ResourcePackSettings settings, PackSource pack) {
		this.plugin = plugin;
		this.settings = settings;
		this.pack = pack;
		this.sha1 = pack.sha1();
		this.hash = HexFormat.of().parseHex(pack.sha1());
		this.activeUrl = settings.url();
		this.scheduler = plugin.getScheduler();
		// `Player#addResourcePack` and the status event's `getID()` are looked up once; null when
		// the server API lacks them.
		this.addResourcePack = method(Player.class, "addResourcePack", UUID.class, String.class, byte[].class, String.class, boolean.class);
		this.statusId = method(PlayerResourcePackStatusEvent.class, "getID");
	}

	@Nullable
	private static Method method(Class<?> type, String name, Class<?>... parameters) {
		try {
			return type.getMethod(name, parameters);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	/// Whether this server can send Allium's pack alongside a server pack of its own. When it
	/// cannot, Allium's pack replaces the one server pack, so `server.properties` should not
	/// declare another.
	public boolean multiplePacks() {
		return addResourcePack != null;
	}

	/// Registers the listener and either starts self-hosting or, for a hosted URL, starts the
	/// integrity check when it is enabled.
	public void enable() {
		// Returns before registering, so a later reload that turns sending on still registers
		// through its own listening check.
		if (!settings.sendsUrl()) {
			return; // Neither path would send a pack, so there is nothing to listen for.
		}
		if (!listening) {
			plugin.getServer().getPluginManager().registerEvents(this, plugin);
			listening = true;
		}
		
		// Guards against a missing server instance, where Bukkit's static getters would fail. The
		// empty string then skips the warning below.
		var serverPack = Bukkit.getServer() == null ? "" : Bukkit.getResourcePack();
		// When the server version can't send several packs by UUID, server.properties resource-pack should be empty,
		// otherwise two different packs compete for the one slot.
		if (!multiplePacks() && serverPack != null && !serverPack.isBlank()) {
			plugin.logger().warning("This server version gives each player one server resource pack, so it needs exactly one delivery owner. "
					+ "server.properties also sets resource-pack, and Allium's pack replaces it for every player. Clear resource-pack in "
					+ "server.properties, or set resource-pack.owner to none.");
		}
		if (settings.selfHost().enabled()) { // Send right away, no check
			// The reply is discarded because at startup the log lines written by applySelfHost are
			// the only feedback.
			applySelfHost(this.settings, this.pack, (string) -> {});
			return;
		}
		// A configured URL replaces any self-host server that was left running.
		stopSelfHost();

		activeUrl = settings.url();
		if (!settings.verifyHostedFile()) {
			hosted = Hosted.UNVERIFIED;
			plugin.logger().info("Sending Allium's resource pack from " + activeUrl + " (SHA-1 " + sha1
					+ ", not verified: verify-hosted-file is off)" + mode() + ".");
			return; 
		}
		
		// Sending starts once the hash check passes.
		startCheck(message -> {});
	}

	/// Starts the hash check on Allium's bounded check pool and replies through `reply`.
	private void startCheck(Consumer<String> reply) {
		// Set before the task is queued, so a join that arrives before the result is held in
		// waiting rather than sent an unchecked pack.
		hosted = Hosted.VERIFYING;
		if (checkPool == null) {
			// One core thread, at most two. A reload during a check can therefore run a second
			// download beside the first. Only a result whose settings and pack are still current
			// while the check is pending decides hosted.
			checkPool = scheduler.boundedPool("Allium-PackCheck", 1, 2);
		}
		checkPool.execute(() -> verifyHostedFile(reply));
	}

	/// Applies a new pack configuration, replying with string feedback.
	public void reload(ResourcePackSettings next, PackSource nextPack, Consumer<String> reply) {
		// Captured before anything changes, so the URL comparisons below can tell whether players
		// hold the pack at an outdated location.
		var previousUrl = activeUrl;

		settings = next;
		pack = nextPack;
		// A changed pack must be sent again, even behind the same URL.
		if (!nextPack.sha1().equals(sha1)) {
			sentTo.clear();
		}
		sha1 = nextPack.sha1();
		hash = HexFormat.of().parseHex(nextPack.sha1());

		if (!next.sendsUrl()) {
			stopSelfHost();
			activeUrl = "";
			hosted = Hosted.OFF;
			reply.accept("Neither resource-pack.standalone.url nor standalone.self-host is enabled; Allium sends no pack until one is configured.");
			return;
		}
		if (!listening) {
			plugin.getServer().getPluginManager().registerEvents(this, plugin);
			listening = true;
		}
		// Self-host stands up (or retargets) a server of its own, with no download to verify.
		if (next.selfHost().enabled()) {
			applySelfHost(next, nextPack, reply);
			
			// activeUrl was just recomputed by applySelfHost. A new host, port or public URL means
			// every player's copy points elsewhere.
			if (!Objects.equals(previousUrl, activeUrl)) {
				sentTo.clear();
			}
			// Skipped when self-hosting failed: hosted is then UNREACHABLE and activeUrl is empty,
			// so nothing could be sent anyway.
			if (hosted == Hosted.VERIFIED) {
				sendPendingOnline();
			}
			return;
		}
		stopSelfHost(); // switching from self-host back to a hosted url

		activeUrl = next.url();
		if (!Objects.equals(previousUrl, activeUrl)) {
			sentTo.clear(); // the url changed: every player holds the old location
		}
		if (!next.verifyHostedFile()) {
			hosted = Hosted.UNVERIFIED;
			reply.accept("Sending " + activeUrl + " (SHA-1 " + sha1 + ") without checking it: verify-hosted-file is off.");
			// Sends to players whose entry was cleared above because the pack or URL changed.
			// Players who already have the current pack are skipped.
			sendPendingOnline(); // to re send Allium pack
			return;
		}
		reply.accept("Checking the hosted resource pack at " + activeUrl + "...");
		startCheck(reply);
	}

	/// Brings the built-in server up for `currentSettings` or retargets the one already running and
	/// settles [#hosted] either way: being able to host the pack at all is the integrity check for
	/// a file Allium itself serves, so a failure here stops sending entirely.
	private void applySelfHost(ResourcePackSettings currentSettings, PackSource currentPack, Consumer<String> reply) {
		var sh = currentSettings.selfHost();
		try {
			// An unchanged bind host and port keep the running server and only swap the served
			// pack. Any other change restarts it.
			if (httpServer != null && httpServer.isRunning()
					&& httpServer.matchesBinding(sh.bindHost(), sh.port())) {
				httpServer.update(currentPack);
			} else {
				stopSelfHost();

				// The null check lets the server be built without a scheduler. In that case the
				// pool argument is null.
				var httpPool = scheduler == null ? null : scheduler.boundedPool("Allium-PackHttp", 2, 32);
				var created = new PackHttpServer(sh.bindHost(), sh.port(), currentPack, httpPool);
				created.start();
				httpServer = created;
			}
			var serverIp = Bukkit.getServer() == null ? "" : Bukkit.getIp();
			activeUrl = httpServer.packUrl(sh.publicHost(), sh.publicUrl(), serverIp);
			
			// Reaching this line means the server is up and serves currentPack, which counts as
			// verified.
			hosted = Hosted.VERIFIED;
			hostedDetail = "self-hosting at " + activeUrl + " (SHA-1 " + sha1 + ")";
			plugin.logger().info("Self-hosting Allium's resource pack on " + sh.bindHost() + ":" + httpServer.port() + " -> " + activeUrl + " (SHA-1 " + sha1 + ")" + mode() + ".");
			
			if (sh.publicUrl().isEmpty() && sh.publicHost().isEmpty()
					&& "127.0.0.1".equals(httpServer.resolveHost(sh.publicHost(), serverIp))) {
				plugin.logger().info("Self-host URL uses 127.0.0.1 (local testing only). For remote players, set resource-pack.standalone.self-host.public-host or public-url.");
			}
			
			reply.accept("Self-hosting Allium's resource pack at " + activeUrl + " (SHA-1 " + sha1 + ").");
		} catch (IOException | RuntimeException e) {
			// Tears down a server that may have started before the failure, and clears activeUrl
			// so send does nothing.
			stopSelfHost();
			activeUrl = "";
			hosted = Hosted.UNREACHABLE;
			hostedDetail = "could not bind self-host HTTP server on " + sh.bindHost() + ":" + sh.port() + " (" + e + ")";
			plugin.logger().severe("Not sending Allium's resource pack: " + hostedDetail + ".");
			reply.accept("Not sending the resource pack: " + hostedDetail + ".");
		}
	}

	private void stopSelfHost() {
		if (httpServer != null) {
			httpServer.stop();
			httpServer = null;
		}
	}

	/// Sends the pack to online players who are waiting for it or have not been sent it yet.
	private void sendPendingOnline() {
		if (Bukkit.getServer() == null) {
			return; // no server: nobody is online to send to
		}
		for (var player : Bukkit.getOnlinePlayers()) {
			if (waiting.contains(player.getUniqueId()) || !sentTo.contains(player.getUniqueId())) {
				send(player);
			}
		}
		// Runs after the loop, so a held player is sent the pack before being released from
		// waiting.
		waiting.clear();
	}

	private String mode() {
		return (multiplePacks() ? ", added by UUID " + PACK_ID + " beside any other packs" : ", as the player's one server pack")
				+ (settings.required() ? ", required" : ", optional");
	}

	/// Downloads the hosted file, compares its hash, and replies the verdict on the server thread.
	private void verifyHostedFile(Consumer<String> reply) {
		// Snapshots taken on the check thread. The verdict concerns this settings and sha1, even
		// if a reload replaces them while the download runs.
		var settings = this.settings;
		var sha1 = this.sha1;

		Hosted result;
		String detail;
		try {
			var found = download(settings.url());
			if (found.equals(sha1)) {
				result = Hosted.VERIFIED;
				detail = "the hosted file matches (SHA-1 " + sha1 + ")";
			} else {
				result = Hosted.MISMATCH;
				detail = "the file at " + settings.url() + " has SHA-1 " + found
						+ ", but Allium's bundled pack has SHA-1 " + sha1
						+ ". Upload plugins/Allium/pack/allium-core-pack.zip there again; until then Allium sends nothing";
			}
		} catch (IOException | RuntimeException e) {
			result = Hosted.UNREACHABLE;
			detail = "could not download " + settings.url() + " (" + e + "); Allium sends nothing until a restart finds it";
		}
		var finalResult = result;
		var finalDetail = detail;
		// The verdict is applied on the server thread, where joins read hosted and the sets are
		// walked together with the online players.
		scheduler.runOnServer(() -> {
			if (hosted != Hosted.VERIFYING || this.settings != settings || !Objects.equals(this.sha1, sha1)) {
				return; // a reload replaced the configuration this verdict is about
			}
			hosted = finalResult;
			hostedDetail = finalDetail;
			if (finalResult == Hosted.VERIFIED) {
				plugin.logger().info("Sending Allium's resource pack from " + settings.url() + ": " + finalDetail + mode() + ".");
				
				reply.accept("The hosted resource pack matches; sending it.");
				for (var player : Bukkit.getOnlinePlayers()) {
					if (waiting.contains(player.getUniqueId()) || !sentTo.contains(player.getUniqueId())) {
						send(player);
					}
				}
			} else {
				plugin.logger().severe("Not sending Allium's resource pack: " + finalDetail + ".");
				reply.accept("Not sending the resource pack: " + finalDetail + ".");
			}
			// Cleared on every outcome. After a mismatch or failure, held players are not retried
			// until a reload or restart.
			waiting.clear(); // players held during the check must not linger in the set
		});
	}

	/// Streams `url` and returns the lowercase hex SHA-1 of what it serves.
	private static String download(String url) throws IOException {
		var connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(5_000);
		connection.setReadTimeout(15_000);
		// Java does not follow a redirect from http to https or back, so such a hop ends with a
		// non-200 code and counts as UNREACHABLE.
		connection.setInstanceFollowRedirects(true);
		connection.setRequestProperty("User-Agent", "Allium resource pack check");
		
		try {
			var code = connection.getResponseCode();
			if (code != 200) {
				throw new IOException("HTTP " + code);
			}
			
			var digest = MessageDigest.getInstance("SHA-1");
			long total = 0;
			try (InputStream in = connection.getInputStream()) {
				var buffer = new byte[65536];
				int n;
				// A read of 0 bytes would also end the loop. Normally read blocks until at least
				// one byte arrives or returns -1 at the end.
				while ((n = in.read(buffer)) > 0) {
					total += n;
					// Checked before the bytes are hashed, so an oversized file is rejected as
					// soon as the running total passes the cap.
					if (total > MAX_HOSTED_BYTES) {
						throw new IOException("larger than " + MAX_HOSTED_BYTES + " bytes");
					}
					digest.update(buffer, 0, n);
				}
			}
			
			return HexFormat.of().formatHex(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e); // SHA-1 ships in every JRE.
		} finally {
			connection.disconnect();
		}
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onJoin(PlayerJoinEvent event) {
		var player = event.getPlayer();
		switch (hosted) {
			// 50 ticks is about 2.5 seconds at 20 ticks per second. The online check drops players
			// who left in the meantime.
			case VERIFIED, UNVERIFIED -> this.scheduler.runOnServerLater(() -> {
				if (player.isOnline()) { 
					send(player);
				}
			}, 50L); // sent a while after the join, not inside the event
			// A join during the check is only recorded. verifyHostedFile sends to it if the hash
			// matches.
			case VERIFYING -> waiting.add(player.getUniqueId());
			default -> {
			} // nothing is sent
		}
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onQuit(PlayerQuitEvent event) {
		var id = event.getPlayer().getUniqueId();
		waiting.remove(id);
		// A rejoining player counts as not yet sent, so sendPendingOnline and the status filter
		// start fresh. lastStatus is kept after a quit.
		sentTo.remove(id);
	}

	/// Sends the pack through whichever API this server has, with the configured prompt.
	void send(Player player) {
		var settings = this.settings;
		var url = activeUrl;
		// The url may be empty when a reload turned delivery off or self-hosting failed.
		if (url == null || url.isBlank()) {
			return;
		}
		
		// A blank prompt becomes null, so the client shows no custom text rather than an empty
		// line.
		var prompt = settings.prompt() == null || settings.prompt().isBlank() ? null : TextFormatter.parse(settings.prompt()).toLegacy();
		try {
			if (addResourcePack != null) {
				// The fixed PACK_ID lets a later send replace Allium's own pack instead of
				// stacking a second copy beside it.
				addResourcePack.invoke(player, PACK_ID, url, this.hash, prompt, settings.required());
			} else {
				// This older call replaces whatever server pack the player had.
				player.setResourcePack(url, hash, prompt, settings.required());
			}
			// Reached only when neither call threw, so a failed send leaves the player eligible
			// for sendPendingOnline.
			sentTo.add(player.getUniqueId());
			plugin.logger().debug("Sent Allium's resource pack to " + player.getName() + " (" + url + ", SHA-1 " + sha1 + ").");
		} catch (ReflectiveOperationException | RuntimeException e) {
			plugin.logger().warning("Could not send Allium's resource pack to " + player.getName() + ": " + e);
		}
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onStatus(PlayerResourcePackStatusEvent event) {
		var player = event.getPlayer();
		
		var pack = packOf(event);
		// A server that reports pack ids filters on PACK_ID. On one that cannot, the filter falls
		// back to whether Allium sent this player a pack this session.
		if (pack != null ? !pack.equals(PACK_ID) : !sentTo.contains(player.getUniqueId())) {
			return;
		}

		var status = event.getStatus().name();
		lastStatus.put(player.getUniqueId(), status);
		// The status is matched by enum name, so constants present only in some server versions
		// need no compile-time reference.
		switch (status) {
			case "ACCEPTED", "DOWNLOADED" -> plugin.logger().debug(player.getName() + ": Allium's resource pack " + status + ".");
			case "SUCCESSFULLY_LOADED" -> plugin.logger().info(player.getName() + " loaded Allium's resource pack.");
			default -> {
				var what = "DECLINED".equals(status) ? "declined" : "could not load (" + status + ")";
				if (settings.required()) {
					plugin.logger().info(player.getName() + " " + what + " Allium's required resource pack; kicking them.");
					var message = TextFormatter.parse(settings.kickMessage()).toLegacy();
					// The kick is deferred to a later server task rather than run inside the
					// status event. Players already gone are skipped.
					this.scheduler.runOnServer(() -> { 
						if (player.isOnline()) {
							player.kickPlayer(message);
						}
					});
				} else {
					plugin.logger().info(player.getName() + " " + what + " Allium's resource pack; they keep the named vanilla items.");
				}
			}
		}
	}

	/// The pack a status event is about, or `null` on a server version that cannot tell.
	@Nullable
	private UUID packOf(PlayerResourcePackStatusEvent event) {
		if (this.statusId == null) {
			return null;
		}
		
		try {
			// Reflection is used because getID exists only on newer APIs. Any failure is treated
			// like a server that cannot tell.
			return (UUID) this.statusId.invoke(event);
		} catch (ReflectiveOperationException | RuntimeException e) {
			return null;
		}
	}

	public Hosted hosted() {
		return hosted;
	}

	public String hostedDetail() {
		return hostedDetail;
	}

	/// The newest status Allium saw for this player.
	@Nullable
	public String lastStatus(final UUID player) {
		return lastStatus.get(player);
	}

	public String activeUrl() {
		return activeUrl;
	}

	/// The TCP port Allium self-hosts `resource-pack.standalone.self-host` on, or -1 otherwise.
	public int selfHostPort() {
		return httpServer == null ? -1 : httpServer.port();
	}

	public void disable() {
		// Also clears listening's effect, but the flag stays true. A later enable on this instance
		// would not register again.
		HandlerList.unregisterAll(this);
		stopSelfHost();
		if (checkPool != null) {
			checkPool.shutdownNow();
		}
		waiting.clear();
		sentTo.clear();
	}
}
