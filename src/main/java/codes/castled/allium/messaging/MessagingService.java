package codes.castled.allium.messaging;

import codes.castled.allium.PluginStart;
import codes.castled.allium.message.Messages;
import codes.castled.allium.moderation.MuteRecord;
import codes.castled.allium.moderation.StaffSpyService;
import codes.castled.allium.module.ModerationModule;
import codes.castled.allium.module.PreferencesModule;
import codes.castled.allium.preference.EffectivePreferences;
import codes.castled.allium.preference.PreferenceKey;
import codes.castled.allium.text.FormattedText;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.Nullable;

/**
 * Private messaging: the {@link MessagePolicy} decision, name resolution scoped by vanish, the
 * per-player reply mode, and delivery through the notification service (lang strings run through
 * the message manager, so sounds and placeholders behave).
 *
 * <p>The preferences module, when enabled, supplies the recipient's acceptance (accepts / refuses /
 * unavailable); without it every player accepts messages.
 */
public final class MessagingService implements Listener {

    private final PluginStart plugin;
    private final IgnoreService ignores;
    private final NotificationService notifications;
    private final ReplyTargets replies = new ReplyTargets();
    /**
     * Volatile so a source swapped in by setMuteSource or setVanishSource is seen at once by
     * threads already checking messages; neither field is ever null.
     */
    private volatile MuteSource mutes = MuteSource.NONE;
    private volatile VanishSource vanish = VanishSource.METADATA;

    public MessagingService(PluginStart plugin, IgnoreService ignores) {
        this.plugin = plugin;
        this.ignores = ignores;
        this.notifications = new NotificationRouter(plugin);
    }

    /** The notification delivery service for routed messages. */
    public NotificationService notifications() {
        return notifications;
    }

    /** Whether {@code player} is muted (fails closed while the mute state is unavailable). */
    public boolean muted(UUID player) {
        // An unready mute state counts as muted, so messaging is denied until the state can be
        // read.
        return mutes.isMuted(player) || !mutes.isMuteStateReady(player);
    }

    /** The active mute source ({@link MuteSource#NONE} when none is set). */
    public MuteSource muteSource() {
        return mutes;
    }

    /** Tells {@code sender} why their message was blocked: an unavailable notice while the mute state
     *  is not ready, the mute details while a mute is active, the generic "muted" otherwise. */
    public void sendMutedNotice(CommandSender sender) {
        // Non-players, such as the console, always get the generic muted notice, since mute
        // details are kept per player.
        if (sender instanceof Player player) {
            if (!mutes.isMuteStateReady(player.getUniqueId())) {
                plugin.getMessageManager().send(sender, Messages.MUTE_UNAVAILABLE);
                return;
            }
            Optional<MuteRecord> active
                    = mutes.activeMute(player.getUniqueId());
            if (active.isPresent()) {
                var record = active.get();
                plugin.getMessageManager().send(sender, Messages.MUTE_BLOCKED,
                        "{remaining}", record.formattedRemaining(mutes.nowMillis()),
                        "{reason}", record.reason());
                return;
            }
        }
        plugin.getMessageManager().send(sender, Messages.MSG_MUTED);
    }

    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    public void disable() {
        HandlerList.unregisterAll(this);
    }

    public void setMuteSource(MuteSource source) {
        this.mutes = source == null ? MuteSource.NONE : source;
    }

    public void setVanishSource(VanishSource source) {
        this.vanish = source == null ? VanishSource.METADATA : source;
    }

    /** The active vanish source. */
    public VanishSource vanish() {
        return vanish;
    }

    /** The id used for a sender ({@link ReplyTargets#CONSOLE} for the console). */
    static UUID idOf(CommandSender sender) {
        return sender instanceof Player p ? p.getUniqueId() : ReplyTargets.CONSOLE;
    }

    /** Whether {@code target} is visible to {@code viewer} under the vanish rule. */
    public boolean visibleTo(CommandSender viewer, Player target) {
        // Non-player viewers and holders of allium.vanish.see see everyone; the vanish source is
        // only asked about player viewers.
        if (!(viewer instanceof Player player) || viewer.hasPermission("allium.vanish.see")) {
            return true;
        }
        return !vanish.hiddenFrom(player, target);
    }

    /** Resolves an exact or unique-prefix name among players visible to {@code viewer}; {@code null}
     *  when unknown or ambiguous (hidden and ambiguous are deliberately indistinguishable). */
    public @Nullable Player find(CommandSender viewer, String name) {
        // The exact-name lookup returns before the visibility check, so a full name typed
        // correctly resolves even for a vanished player; hiding then falls to the policy through
        // recipientOf.
        Player exact = Bukkit.getPlayerExact(name);
        if (exact != null) return exact;
        String prefix = name.toLowerCase(Locale.ROOT);
        Player match = null;
        for (Player online : Bukkit.getOnlinePlayers()) {
            // Both sides are lowered with Locale.ROOT so the match does not depend on the server's
            // default locale.
            if (online.getName().toLowerCase(Locale.ROOT).startsWith(prefix)
                    && visibleTo(viewer, online)) {
                // A second visible match makes the prefix ambiguous, and null is returned at once.
                // Hidden players never count toward ambiguity, so their presence can't be
                // inferred.
                if (match != null) return null;
                match = online;
            }
        }
        return match;
    }

    /**
     * Attempts delivery under {@link MessagePolicy}. Mute checks apply to players only.
     */
    public MessagePolicy.Outcome send(CommandSender sender, @Nullable CommandSender recipient,
                                      String typedName, String body) {
        // The typed name is cleaned before it can reach any NOT_FOUND or other message, so raw
        // input is never echoed back.
        typedName = safeName(typedName);
        // The mute flag uses the same fail-closed rule as muted(): an unready state blocks the
        // player. The console is never muted.
        MessagePolicy.Sender from = new MessagePolicy.Sender(
                sender instanceof Player p ? p.getUniqueId() : null,
                sender::hasPermission,
                sender instanceof Player p
                        && (mutes.isMuted(p.getUniqueId()) || !mutes.isMuteStateReady(p.getUniqueId())));

        MessagePolicy.Recipient to = recipientOf(sender, recipient);
        MessagePolicy.Outcome outcome = MessagePolicy.decide(from, to);

        // Shown in replies that name the recipient. A resolved player or the console gives its
        // real name, and only an unresolved recipient falls back to the cleaned typed name.
        String shownName = recipient instanceof Player target ? target.getName()
                : recipient instanceof ConsoleCommandSender ? consoleName() : typedName;

        switch (outcome) {
            case DELIVER -> deliver(sender, recipient, body);
            case SENDER_MUTED -> sendMutedNotice(sender);
            case NOT_FOUND -> plugin.getMessageManager().send(sender,
                    Messages.PLAYER_NOT_FOUND, "{player}", typedName);
            case SELF -> plugin.getMessageManager().send(sender, Messages.MSG_SELF);
            case CANNOT_RECEIVE -> plugin.getMessageManager().send(sender,
                    Messages.MSG_CANNOT_RECEIVE, "{player}", shownName);
            case UNAVAILABLE -> plugin.getMessageManager().send(sender,
                    Messages.PREFERENCES_UNAVAILABLE, "{player}", shownName);
        }
        return outcome;
    }

    /** The last conversation partner of {@code participant}, regardless of reply mode. */
    public Optional<UUID> replyTarget(UUID participant) {
        return replies.target(participant);
    }

    private static final NamespacedKey REPLY_MODE
            = new NamespacedKey("allium", "reply_mode");

    /** The active reply target: the last sender or the last recipient per the player's reply mode,
     *  or the last partner when no mode is set. */
    public Optional<UUID> replyTarget(Player player) {
        var data = player.getPersistentDataContainer();
        // Mode byte 1 means the last recipient, and any other stored value means the last sender.
        // With no stored byte the reply goes to the most recent partner in either direction.
        Byte mode = data == null ? null : data.get(REPLY_MODE, PersistentDataType.BYTE);
        return mode == null ? replyTarget(player.getUniqueId())
                : replies.target(player.getUniqueId(), mode == (byte) 1);
    }

    /** Toggles whether /r replies to the last sender or the last recipient. */
    public void toggleReplyMode(Player player) {
        var data = player.getPersistentDataContainer();
        Byte mode = data.get(REPLY_MODE, PersistentDataType.BYTE);
        // A missing or non-1 mode flips to last-recipient (1), and 1 flips back to 0, so the first
        // toggle always selects last recipient.
        boolean lastRecipient = mode == null || mode != (byte) 1;
        data.set(REPLY_MODE, PersistentDataType.BYTE,
                (byte) (lastRecipient ? 1 : 0));
        plugin.getMessageManager().send(player, lastRecipient
                ? Messages.REPLY_LAST_RECIPIENT : Messages.REPLY_LAST_SENDER);
    }

    /** {@code /reply} semantics for {@code sender}; routes through {@link #send} so the full policy applies. */
    public void reply(CommandSender sender, String body) {
        Optional<UUID> target = sender instanceof Player player
                ? replyTarget(player) : replies.target(idOf(sender));
        if (target.isEmpty()) {
            plugin.getMessageManager().send(sender, Messages.MSG_NO_REPLY_TARGET);
            return;
        }
        // The all-zero console id maps back to the console sender. Any other id is looked up among
        // online players and gives null once that player has gone.
        CommandSender recipient = target.get().equals(ReplyTargets.CONSOLE)
                ? Bukkit.getConsoleSender() : Bukkit.getPlayer(target.get());
        if (recipient == null) {
            // A target that has left is forgotten everywhere, so no other player keeps a stale
            // pointer to it.
            replies.forget(target.get());
            plugin.getMessageManager().send(sender, Messages.MSG_NO_REPLY_TARGET);
            return;
        }
        // Only the sender's own reply state is cleared here, since the target is still online and
        // other players' pointers to it stay valid.
        if (recipient instanceof Player p && !visibleTo(sender, p)) {
            // A hidden target is indistinguishable from one that left.
            replies.clear(idOf(sender));
            plugin.getMessageManager().send(sender, Messages.MSG_NO_REPLY_TARGET);
            return;
        }
        // Replies pass through send, so mute, ignore, acceptance and vanish are rechecked just as
        // for a fresh message.
        send(sender, recipient, recipient instanceof Player p ? p.getName() : consoleName(), body);
    }

    private MessagePolicy.Recipient recipientOf(CommandSender sender, @Nullable CommandSender recipient) {
        if (recipient == null) {
            // A null recipient is given no id and marked offline, which the policy treats as not
            // found.
            return new MessagePolicy.Recipient(null, false, false,
                    MessagePolicy.Acceptance.ACCEPTS, MessagePolicy.Ignore.NO);
        }
        if (recipient instanceof Player target) {
            // A recipient is only hidden from a player sender. Console senders see vanished
            // players.
            boolean hidden = sender instanceof Player viewer && vanish.hiddenFrom(viewer, target);
            // Ignores are looked up as the target ignoring the sender, and holders of
            // allium.chat.ignoreexempt bypass them.
            var ignore = sender instanceof Player p
                    ? (p.hasPermission("allium.chat.ignoreexempt")
                        ? MessagePolicy.Ignore.NO
                        : ignores.ignores(target.getUniqueId(), p.getUniqueId()))
                    : MessagePolicy.Ignore.NO;
            return new MessagePolicy.Recipient(target.getUniqueId(), target.isOnline(), hidden,
                    acceptance(target.getUniqueId()), ignore);
        }
        // Any non-player, non-null recipient is treated as the console: always online, never
        // hidden, always accepting.
        return new MessagePolicy.Recipient(ReplyTargets.CONSOLE, true, false,
                MessagePolicy.Acceptance.ACCEPTS, MessagePolicy.Ignore.NO);
    }

    private MessagePolicy.Acceptance acceptance(UUID player) {
        PreferencesModule preferences = preferences();
        if (preferences == null) {
            return MessagePolicy.Acceptance.ACCEPTS;
        }
        return switch (preferences.acceptance(player,
                PreferenceKey.ACCEPT_MESSAGES)) {
            case ACCEPTS -> MessagePolicy.Acceptance.ACCEPTS;
            case REFUSES -> MessagePolicy.Acceptance.REFUSES;
            case UNAVAILABLE -> MessagePolicy.Acceptance.UNAVAILABLE;
        };
    }

    @Nullable PreferencesModule preferences() {
        // The module counts only when it is registered under "preferences", is of the expected
        // type and is enabled. Otherwise null, and callers fall back to defaults.
        return plugin.getModuleManager().getModule("preferences") instanceof PreferencesModule module
                && module.isEnabled() ? module : null;
    }

    /** Strips anything that is not a real ASCII Minecraft name character, then bounds the length. */
    public static String safeName(String typed) {
        // Anything outside A-Z, a-z, 0-9 and underscore is dropped, and the rest is capped at 16
        // characters. For example, "Al§ice<b>!" becomes "Alicebb". When nothing is left the result
        // is "?".
        String kept = typed.replaceAll("[^A-Za-z0-9_]", "");
        return kept.isEmpty() ? "?" : kept.substring(0, Math.min(kept.length(), 16));
    }

    private String consoleName() {
        return plugin.getMessageManager().resolve(Messages.MSG_CONSOLE_NAME);
    }

    private String nameOf(CommandSender who) {
        return who instanceof Player p ? p.getName() : consoleName();
    }

    private void deliver(CommandSender sender, CommandSender recipient, String body) {
        // The body is parsed once with the sender's colour permissions, and the same FormattedText
        // goes to the sender, the recipient and the spies.
        FormattedText text
                = UntrustedText.parse(
                body, UntrustedText.Allow.of(sender::hasPermission));

        // The notification service handles each viewer's format and sound.
        notifications.send(sender, new NotificationService.Notification(Messages.MSG_SENT,
                Map.of("{recipient}", nameOf(recipient)), text,
                NotificationService.Sound.SENT));
        notifications.send(recipient, new NotificationService.Notification(Messages.MSG_RECEIVED,
                Map.of("{sender}", nameOf(sender)), text,
                NotificationService.Sound.MESSAGE));
        // Only the policy-checked path registers replies, so blocked messages cannot poison them.
        replies.delivered(idOf(sender), idOf(recipient));

        notifySocialSpyDelivered(sender, recipient, text);
    }

    /** Delivers a social-spy copy to eligible viewers and, if configured, the console. Nothing is sent
     *  when either participant is exempt. */
    public void notifySocialSpyDelivered(CommandSender sender, CommandSender recipient,
                                         FormattedText body) {
        // An exempt participant on either side suppresses every spy copy, including the console
        // log.
        if (exempt(sender) || exempt(recipient)) return;
        var notification = new NotificationService.Notification(Messages.SOCIALSPY_MESSAGE,
                Map.of("{sender}", nameOf(sender),
                        "{recipient}", nameOf(recipient)),
                body, NotificationService.Sound.MESSAGE);
        PreferencesModule preferences = preferences();
        StaffSpyService staffSpy
                = plugin.getModuleManager() != null
                && plugin.getModuleManager().getModule("moderation")
                        instanceof ModerationModule mod && mod.isEnabled()
                ? mod.spy() : null;
        // With neither the preferences module nor moderation spying active, no player can qualify,
        // so the loop is skipped entirely.
        if (preferences != null || staffSpy != null) {
            for (Player spy : plugin.getServer().getOnlinePlayers()) {
                // Participants never receive a spy copy of their own conversation.
                if (idOf(spy).equals(idOf(sender)) || idOf(spy).equals(idOf(recipient))) continue;
                if (!spy.hasPermission("allium.socialspy")) continue;
                // A viewer who cannot see a vanished participant must not learn their name.
                if (!(participantVisible(spy, sender) && participantVisible(spy, recipient))) continue;
                // social spy "all targets" and active staff spy on either participant both receive.
                boolean globalOn = preferences != null
                        && preferences.effective(spy.getUniqueId()).map(EffectivePreferences::socialSpy).orElse(false);
                boolean targetOn = staffSpy != null && ((sender instanceof Player sp
                        && staffSpy.isSpyingMessagesTarget(spy.getUniqueId(), sp.getUniqueId()))
                        || (recipient instanceof Player rp
                        && staffSpy.isSpyingMessagesTarget(spy.getUniqueId(), rp.getUniqueId())));
                // A viewer needs either the global social-spy preference or an active staff spy on
                // one of the two participants.
                if (!globalOn && !targetOn) continue;
                notifications.send(spy, notification);
            }
        }
        // Console optionally receives the same feed so spied private exchanges are auditable.
        if (!(sender instanceof ConsoleCommandSender) && !(recipient instanceof ConsoleCommandSender)
                && plugin.getConfig().getBoolean("messaging.socialspy.log-to-console", false)) {
            notifications.send(plugin.getServer().getConsoleSender(), notification);
        }
    }

    /** Non-player participants are always visible; players only when visible to the spying staff. */
    private boolean participantVisible(Player spy, CommandSender participant) {
        return !(participant instanceof Player player) || visibleTo(spy, player);
    }

    /** Whether this participant's private conversations are hidden from social spy. */
    private static boolean exempt(CommandSender participant) {
        return participant instanceof Player player
                && player.hasPermission("allium.socialspy.exempt");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        replies.forget(event.getPlayer().getUniqueId());
    }
}
