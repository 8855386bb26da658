package codes.castled.allium.mail;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.economy.EconomyReservations;
import codes.castled.allium.economy.PaidWorkflowSupport;
import codes.castled.allium.message.Messages;
import codes.castled.allium.messaging.IgnoreRepository;
import codes.castled.allium.messaging.NotificationService;
import codes.castled.allium.messaging.UntrustedText;
import codes.castled.allium.module.MessagingModule;
import codes.castled.allium.module.ModerationModule;
import codes.castled.allium.naming.NameCache;
import codes.castled.allium.naming.PlayerNameService;
import codes.castled.allium.placeholder.PlaceholderFormats;
import codes.castled.allium.scheduler.TaskHandle;
import codes.castled.allium.text.TextFormatter;
import codes.castled.allium.text.TextSender;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.Nullable;

/**
 * The {@code /mail} work: text mail, item gifts, reading, claiming, deleting and clearing, the
 * new-mail notes and the counts behind the mail placeholders.
 *
 * <p>A gift moves its items in three steps, so a crash can neither lose nor copy them. The gift is
 * saved {@code PENDING} first (it takes its mailbox slot and its place in the send rate); the
 * items then leave the sender's hand together with a {@code S/<mail>} receipt in their player
 * data ({@code allium:mail_receipts}), which is saved at once; once the saved file is seen to
 * hold the receipt, the gift is activated and the receipt dropped. Whatever is left in between
 * is settled on the sender's next join from the data the server loaded: a receipt activates the
 * gift, none cancels it (the items were never saved as taken).</p>
 *
 * <p>A claim mirrors it: the gift is moved to {@code CLAIMING} under a token owned by this server,
 * what fits goes into the inventory with a {@code C/<mail>/<token>/<amounts>} receipt, the data is
 * saved and proven, then the claim is finished (the rest returns to the mailbox). On join a receipt
 * finishes an interrupted claim, none releases it.</p>
 */
public final class MailService implements Listener {

    /** The player data key the receipts live under; the economy's offline recovery reads it. */
    public static final String RECEIPT_KEY = PlayerDataReceiptProof.MAIL_RECEIPTS;

    /** How often expired text mail and old send-log rows are purged. */
    private static final long PURGE_PERIOD_MILLIS = 60L * 60L * 1000L;

    /** The unread and claimable-gift counts behind the mail placeholders. */
    public record Counts(int unread, int gifts) {
        /**
         * The value shown before a mailbox has been read, and again after the player quits.
         */
        public static final Counts NONE = new Counts(0, 0);
    }

    /** What the completions and placeholders know of a mailbox, refreshed off the server thread. */
    private record Box(Counts counts, List<String> all, List<String> claimable) {
    }

    private final PluginStart plugin;
    private final MailRepository repository;
    private final IgnoreRepository ignores;
    private final PlayerNameService names;
    private final NotificationService notifications;
    private final ThreadPoolExecutor io;
    private final String serverId;
    private final Supplier<MailLimits> limits;
    private final MailItemCodec codec = new MailItemCodec();
    private final NamespacedKey receiptKey;
    private final Path playerData;

    /** Players with a gift, claim or settling in flight; server thread only. */
    private final Set<UUID> busy = new HashSet<>();
    /**
     * Written by the mail worker in loadBox and read on the server thread by counts and
     * completions, so it must be a concurrent map.
     */
    private final Map<UUID, Box> boxes = new ConcurrentHashMap<>();
    /**
     * Starts as NONE so that disable can cancel it even when enable never ran.
     */
    private TaskHandle purgeTask = TaskHandle.NONE;
    /**
     * Volatile because worker threads and the server thread both read it.
     */
    private volatile boolean closed;

    public MailService(PluginStart plugin, MailRepository repository, IgnoreRepository ignores,
                       PlayerNameService names, NotificationService notifications, ThreadPoolExecutor io,
                       String serverId, Supplier<MailLimits> limits) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.repository = Objects.requireNonNull(repository, "repository");
        this.ignores = Objects.requireNonNull(ignores, "ignores");
        this.names = Objects.requireNonNull(names, "names");
        this.notifications = Objects.requireNonNull(notifications, "notifications");
        this.io = Objects.requireNonNull(io, "io");
        this.serverId = Objects.requireNonNull(serverId, "serverId");
        this.limits = Objects.requireNonNull(limits, "limits");
        this.receiptKey = new NamespacedKey(plugin, "mail_receipts");
        // Gifts are only safe when the saved receipts can be read back; without the native
        // player-data directory mail does not start.
        this.playerData = PlayerDataFiles.directory(plugin.getServer());
        // Receipts are written under receiptKey but proven in the saved file under RECEIPT_KEY. If
        // the two differed, no proof could ever pass, so startup fails here instead.
        if (!receiptKey.toString().equals(RECEIPT_KEY)) {
            throw new IllegalStateException("mail receipt key " + receiptKey + " does not match " + RECEIPT_KEY);
        }
    }

    // ------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------

    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // Players already online when mail starts are settled like a join, without the unread
        // note.
        for (Player online : plugin.getServer().getOnlinePlayers()) {
            settle(online, false);
        }
        // The first purge runs after 5,000 ms, then once every PURGE_PERIOD_MILLIS (one hour). The
        // closed check covers a run already due when disable cancels the task.
        purgeTask = plugin.getScheduler().repeatOnServer(() -> {
            if (closed) {
                return false;
            }
            purge();
            return true;
        }, 5_000L, PURGE_PERIOD_MILLIS);
    }

    public void disable() {
        // Set before the executor shuts down, so follow-ups that reach onServer afterwards are
        // dropped rather than run.
        closed = true;
        purgeTask.cancel();
        HandlerList.unregisterAll(this);
        // Queued storage steps still run; their server-side follow-ups are dropped, and what they
        // leave in flight is settled on the next join.
        io.shutdown();
        boxes.clear();
    }

    /** True while a gift, claim or settling for this player is in flight. */
    public boolean busy(Player player) {
        return busy.contains(player.getUniqueId());
    }

    /** The last known counts; 0 and 0 until the player's mailbox has been read once. */
    public Counts counts(UUID player) {
        Box box = boxes.get(player);
        return box == null ? Counts.NONE : box.counts();
    }

    /** Re-reads the counts of these players off the server thread. */
    public void refreshCounts(List<UUID> players) {
        if (closed || players.isEmpty()) {
            return;
        }
        // Copied so the worker loops over a fixed list, whatever the caller later does with its
        // own.
        List<UUID> copy = List.copyOf(players);
        // A full queue skips this refresh; the next one catches up.
        submit(() -> {
            for (UUID player : copy) {
                try {
                    loadBox(player);
                } catch (SQLException failure) {
                    plugin.logger().warning("Could not count the mail of " + player + ": " + failure.getMessage());
                    // One failure ends the whole batch. The remaining players keep their previous
                    // counts until the next refresh.
                    return;
                }
            }
        });
    }

    /** Mail numbers for {@code /mail claim} (gifts, and "all") or {@code /mail delete} (every letter). */
    public List<String> completeMailbox(Player player, boolean claimableOnly) {
        Box box = boxes.get(player.getUniqueId());
        if (box == null) {
            // Nothing is known yet: a load is queued and this completion offers nothing; a later
            // completion sees the loaded numbers.
            refreshCounts(List.of(player.getUniqueId()));
            return List.of();
        }
        if (!claimableOnly) {
            return box.all();
        }
        if (box.claimable().isEmpty()) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        // "all" is offered only when at least one gift is claimable.
        out.add("all");
        out.addAll(box.claimable());
        return out;
    }

    // ------------------------------------------------------------------
    // Reading, deleting, clearing
    // ------------------------------------------------------------------

    /** {@code /mail read}: lists the mailbox and marks its letters read. */
    public void read(Player player) {
        UUID account = player.getUniqueId();
        submitOr(player, () -> {
            List<MailRecord> mail;
            try {
                mail = repository.mailbox(account, System.currentTimeMillis());
                List<UUID> unread = mail.stream().filter(MailRecord::unread).map(MailRecord::id).toList();
                repository.markRead(account, unread);
                // Reloaded after markRead so the unread count drops to zero at once.
                loadBox(account);
            } catch (SQLException failure) {
                fail(player, "read the mail of " + player.getName(), failure);
                return;
            }
            onServer(() -> render(player, mail));
        });
    }

    private void render(Player player, List<MailRecord> mail) {
        if (mail.isEmpty()) {
            send(player, Messages.MAIL_EMPTY);
            return;
        }
        send(player, Messages.MAIL_HEADER, "{count}", Integer.toString(mail.size()));
        long now = System.currentTimeMillis();
        for (MailRecord letter : mail) {
            // The entry template is picked in this order: a text letter, then a gift being
            // claimed, then any other gift.
            Messages template = letter.kind() == MailKind.TEXT ? Messages.MAIL_ENTRY_TEXT
                    : letter.state() == MailState.CLAIMING ? Messages.MAIL_ENTRY_CLAIMING : Messages.MAIL_ENTRY_GIFT;
            String resolved = plugin.getMessageManager().resolve(template,
                    "{id}", letter.label(),
                    "{sender}", letter.senderName(),
                    "{age}", PlaceholderFormats.durationShort(Math.max(0L, now - letter.createdAt()) / 1000L),
                    "{count}", Integer.toString(letter.itemCount()));
            // A template resolved to nothing hides the entry rather than sending an empty line.
            if (resolved.isEmpty()) {
                continue;
            }
            // The body is the sender's own text, shown as typed: no markup of it is applied.
            String body = letter.body() == null ? "" : letter.body();
            TextSender.sendLiteral(player, UntrustedText.insert(resolved,
                    UntrustedText.parse(body, UntrustedText.Allow.NONE)));
        }
    }

    /** {@code /mail delete <id>}: deletes one text letter; gifts must be claimed. */
    public void delete(Player player, String id) {
        UUID account = player.getUniqueId();
        submitOr(player, () -> {
            try {
                Optional<MailRecord> found = match(repository.mailbox(account, System.currentTimeMillis()), id);
                if (found.isEmpty()) {
                    onServer(() -> send(player, Messages.MAIL_NOT_FOUND, "{id}", id));
                    return;
                }
                MailRecord letter = found.get();
                // Gifts cannot be deleted; they leave the mailbox only by being claimed.
                if (letter.kind() == MailKind.GIFT) {
                    onServer(() -> send(player, Messages.MAIL_DELETE_GIFT, "{id}", letter.label()));
                    return;
                }
                boolean deleted = repository.deleteText(account, letter.id());
                loadBox(account);
                // deleteText returning false, for example when the letter went between the read
                // and the delete, is reported as not found.
                onServer(() -> send(player, deleted ? Messages.MAIL_DELETED : Messages.MAIL_NOT_FOUND,
                        "{id}", letter.label()));
            } catch (SQLException failure) {
                fail(player, "delete mail of " + player.getName(), failure);
            }
        });
    }

    /** {@code /mail clear}: deletes every read text letter. */
    public void clear(Player player) {
        UUID account = player.getUniqueId();
        submitOr(player, () -> {
            try {
                int cleared = repository.clearRead(account);
                loadBox(account);
                onServer(() -> send(player, Messages.MAIL_CLEARED, "{count}", Integer.toString(cleared)));
            } catch (SQLException failure) {
                fail(player, "clear the mail of " + player.getName(), failure);
            }
        });
    }

    // ------------------------------------------------------------------
    // Sending text
    // ------------------------------------------------------------------

    /** {@code /mail send <player> <message>}; the console may send too. */
    public void sendText(CommandSender sender, String targetName, String body) {
        if (closed) {
            send(sender, Messages.MAIL_FAILED);
            return;
        }
        MailLimits current = limits.get();
        // The limit counts Java chars and is checked before any name lookup or database work.
        if (body.length() > current.bodyMaxLength()) {
            send(sender, Messages.MAIL_TOO_LONG, "{max}", Integer.toString(current.bodyMaxLength()));
            return;
        }
        Route route = route(sender);
        resolve(sender, targetName, route, (recipient, recipientName) -> {
            long now = System.currentTimeMillis();
            // For the console, route.sender() is null.
            MailRecord letter = MailRecord.text(UUID.randomUUID(), recipient, route.sender(), route.senderName(),
                    body, serverId, now, current.expiresAt(now));
            MailRepository.SendResult result;
            try {
                result = repository.send(letter, current, false);
                // Counts are reloaded only when the letter was actually saved.
                if (result == MailRepository.SendResult.SAVED) {
                    loadBox(recipient);
                }
            } catch (SQLException failure) {
                fail(sender, "send mail to " + recipientName, failure);
                return;
            }
            onServer(() -> {
                // Sender and recipient hear nothing of a send unless it was saved.
                if (refused(sender, result, recipientName, current)) {
                    return;
                }
                send(sender, Messages.MAIL_SENT, "{player}", recipientName);
                notifyNew(recipient, Messages.MAIL_NEW, route.senderName());
            });
        });
    }

    /**
     * A letter from the server itself (tax notices and the like), addressed by UUID. It is not
     * limited by mailbox size, so a notice is never lost to a full mailbox.
     */
    public void sendSystemText(UUID recipient, String senderName, String body) {
        if (closed) {
            return;
        }
        // The name is cut to its first 32 chars; a 40-char name keeps 32.
        String name = senderName.length() > 32 ? senderName.substring(0, 32) : senderName;
        MailLimits current = limits.get();
        submit(() -> {
            long now = System.currentTimeMillis();
            try {
                repository.send(MailRecord.text(UUID.randomUUID(), recipient, null, name, body, serverId, now,
                        current.expiresAt(now)), current, true);
                loadBox(recipient);
            } catch (SQLException failure) {
                plugin.logger().warning("Could not mail a notice to " + recipient + ": " + failure.getMessage());
                return;
            }
            onServer(() -> notifyNew(recipient, Messages.MAIL_NEW, name));
        });
    }

    // ------------------------------------------------------------------
    // Gifts
    // ------------------------------------------------------------------

    /** {@code /mail gift <player> [amount] [note]}: sends the held item; amount 0 = the whole stack. */
    public void sendGift(Player player, String targetName, int amount, @Nullable String note) {
        if (closed) {
            send(player, Messages.MAIL_FAILED);
            return;
        }
        // Both checks keep a second gift or claim, or another inventory workflow, from moving
        // items while this gift is in flight.
        if (busy(player) || UtilitySupport.isInventoryBusy(plugin, player)) {
            send(player, Messages.MAIL_BUSY);
            return;
        }
        PlayerInventory inventory = player.getInventory();
        // The slot is remembered here; take() later checks that this same slot still holds the
        // item.
        int slot = inventory.getHeldItemSlot();
        ItemStack held = inventory.getItem(slot);
        if (held == null || held.getType().isAir() || held.getAmount() < 1) {
            send(player, Messages.MAIL_GIFT_EMPTY_HAND);
            return;
        }
        // Example: amount 0 with 64 held sends all 64. A count above what is held passes this
        // check, but take() then finds fewer items than the gift and withdraws it.
        int count = amount <= 0 ? held.getAmount() : amount;
        MailLimits current = limits.get();
        if (count > current.giftMaxItems()) {
            send(player, Messages.MAIL_GIFT_TOO_MANY, "{max}", Integer.toString(current.giftMaxItems()));
            return;
        }
        if (note != null && note.length() > current.bodyMaxLength()) {
            send(player, Messages.MAIL_TOO_LONG, "{max}", Integer.toString(current.bodyMaxLength()));
            return;
        }
        // A snapshot: the encoded items and take()'s isSimilar comparison use this copy, not the
        // live stack.
        ItemStack gift = held.clone();
        gift.setAmount(count);
        String items;
        try {
            // Encoded before anything is saved, so an item that cannot be stored fails without
            // reserving a mailbox slot.
            items = codec.encode(List.of(gift));
        } catch (IllegalArgumentException unsupported) {
            plugin.logger().warning("Gift of " + player.getName() + " cannot be stored: " + unsupported.getMessage());
            send(player, Messages.MAIL_FAILED);
            return;
        }
        Route route = route(player);
        UUID account = player.getUniqueId();
        // Marked now, so a second gift cannot start while this one resolves its recipient.
        busy.add(account);
        resolve(player, targetName, route, (recipient, recipientName) -> {
            // Saved PENDING with one stack. It holds its mailbox slot and rate place, but cannot
            // be claimed until activated.
            MailRecord pending = MailRecord.pendingGift(UUID.randomUUID(), recipient, account, route.senderName(),
                    note, items, 1, serverId, System.currentTimeMillis());
            MailRepository.SendResult result;
            try {
                result = repository.send(pending, current, false);
            } catch (SQLException failure) {
                plugin.logger().warning("Gift of " + player.getName() + " to " + recipientName
                        + " was not saved: " + failure.getMessage());
                onServer(() -> {
                    busy.remove(account);
                    send(player, Messages.MAIL_FAILED);
                });
                return;
            }
            onServer(() -> {
                if (refused(player, result, recipientName, current)) {
                    busy.remove(account);
                    return;
                }
                // Items are taken only after the PENDING row exists, so a receipt never refers to
                // a gift that was never saved.
                take(player, slot, gift, pending, recipientName);
            });
        }, () -> busy.remove(account));
    }

    /** Server thread: takes the items with their receipt, saves, then activates off the thread. */
    private void take(Player player, int slot, ItemStack gift, MailRecord pending, String recipientName) {
        UUID account = player.getUniqueId();
        ItemStack now = player.getInventory().getItem(slot);
        // getPlayer(account) == player ties this step to the same login session: a rejoin yields a
        // different Player. The slot must still hold a similar item, at least as many as the gift.
        boolean present = plugin.getServer().getPlayer(account) == player && player.isOnline()
                && now != null && now.isSimilar(gift) && now.getAmount() >= gift.getAmount();
        if (!present) {
            // The item moved while the gift was being saved: nothing is taken, the gift is
            // withdrawn.
            if (!submit(() -> cancel(pending))) {
                plugin.logger().warning("Mail queue is full; gift " + pending.id() + " is withdrawn on "
                        + player.getName() + "'s next join.");
            }
            busy.remove(account);
            if (player.isOnline()) {
                send(player, Messages.MAIL_FAILED);
            }
            return;
        }
        // Example: 64 held and a gift of 16 leaves 48 in the slot; a gift of 64 empties it.
        if (now.getAmount() == gift.getAmount()) {
            player.getInventory().setItem(slot, null);
        } else {
            now.setAmount(now.getAmount() - gift.getAmount());
            player.getInventory().setItem(slot, now);
        }
        // Appended to the receipts already held, so other gifts or claims still in flight keep
        // theirs.
        List<MailReceipts.Entry> receipts = MailReceipts.parse(receipt(player));
        receipts.add(new MailReceipts.Sent(pending.id()));
        setReceipt(player, receipts);
        // Removing the items and adding the receipt go into one save. A file without the items
        // always carries the receipt (on join the gift activates); a file still holding them
        // carries none (the gift is withdrawn).
        boolean saved = save(player);
        // Read after the save, so it is exactly the value the saved file is expected to hold.
        String expected = receipt(player);
        if (!saved || !submit(() -> activate(player, pending, expected, recipientName, gift.getAmount()))) {
            // The gift stays pending with its receipt; the next join activates it.
            busy.remove(account);
            send(player, Messages.MAIL_GIFT_DELAYED, "{player}", recipientName);
        }
    }

    private void cancel(MailRecord pending) {
        try {
            repository.cancelPending(pending.id());
        } catch (SQLException failure) {
            plugin.logger().warning("Gift " + pending.id() + " stays pending until its sender's next join: "
                    + failure.getMessage());
        }
    }

    /** Off the server thread: proves the saved receipt, then makes the gift deliverable. */
    private void activate(Player player, MailRecord pending, @Nullable String expected, String recipientName,
                          int amount) {
        UUID account = player.getUniqueId();
        boolean activated;
        try {
            // Proven before activation, so a gift becomes claimable only once the file is seen to
            // hold the receipt. A failed proof leaves the gift pending for the next join.
            PlayerDataReceiptProof.verify(file(account), RECEIPT_KEY, expected);
            activated = repository.activate(pending.id());
            if (activated) {
                loadBox(pending.recipient());
            }
        } catch (IOException | SQLException failure) {
            plugin.logger().warning("Gift " + pending.id() + " of " + player.getName()
                    + " is activated on their next join: " + failure.getMessage());
            activated = false;
        }
        boolean done = activated;
        onServer(() -> {
            busy.remove(account);
            if (!done) {
                if (player.isOnline()) {
                    send(player, Messages.MAIL_GIFT_DELAYED, "{player}", recipientName);
                }
                return;
            }
            // A different or missing session means this Player is stale. On rejoin, settleSent
            // drops the receipt because the gift is no longer pending.
            if (plugin.getServer().getPlayer(account) == player) {
                dropReceipts(player, Set.of(pending.id()));
            }
            send(player, Messages.MAIL_GIFT_SENT, "{amount}", Integer.toString(amount), "{player}", recipientName);
            notifyNew(pending.recipient(), Messages.MAIL_NEW_GIFT, pending.senderName());
        });
    }

    // ------------------------------------------------------------------
    // Claims
    // ------------------------------------------------------------------

    /** {@code /mail claim <id|all>}. */
    public void claim(Player player, String idOrAll) {
        if (closed) {
            send(player, Messages.MAIL_FAILED);
            return;
        }
        if (busy(player) || UtilitySupport.isInventoryBusy(plugin, player)) {
            send(player, Messages.MAIL_BUSY);
            return;
        }
        UUID account = player.getUniqueId();
        boolean all = idOrAll.equalsIgnoreCase("all");
        // Set before submitting. finishWith, the end of claimNext, or the rejection branch below
        // clears it.
        busy.add(account);
        if (!submit(() -> {
            List<MailRecord> gifts = new ArrayList<>();
            try {
                List<MailRecord> mailbox = repository.mailbox(account, System.currentTimeMillis());
                if (all) {
                    mailbox.stream().filter(m -> m.kind() == MailKind.GIFT && m.state() == MailState.READY)
                            .forEach(gifts::add);
                    if (gifts.isEmpty()) {
                        finishWith(player, Messages.MAIL_NO_GIFTS);
                        return;
                    }
                } else {
                    Optional<MailRecord> found = match(mailbox, idOrAll);
                    if (found.isEmpty()) {
                        finishWith(player, Messages.MAIL_NOT_FOUND, "{id}", idOrAll);
                        return;
                    }
                    MailRecord gift = found.get();
                    if (gift.kind() != MailKind.GIFT) {
                        finishWith(player, Messages.MAIL_NOT_A_GIFT, "{id}", gift.label());
                        return;
                    }
                    if (gift.state() != MailState.READY) {
                        finishWith(player, Messages.MAIL_CLAIM_TAKEN, "{id}", gift.label());
                        return;
                    }
                    gifts.add(gift);
                }
            } catch (SQLException failure) {
                plugin.logger().warning("Could not read the gifts of " + player.getName() + ": " + failure.getMessage());
                finishWith(player, Messages.MAIL_FAILED);
                return;
            }
            // Gifts are claimed one at a time, each fully recorded before the next one starts.
            claimNext(player, new ArrayDeque<>(gifts));
        })) {
            busy.remove(account);
            send(player, Messages.MAIL_BUSY);
        }
    }

    /** Off the server thread: begins the claim of the next gift in the queue. */
    private void claimNext(Player player, Deque<MailRecord> queue) {
        UUID account = player.getUniqueId();
        // An empty queue ends the run: the busy mark is cleared and the counts are reloaded.
        MailRecord gift = queue.poll();
        if (gift == null) {
            onServer(() -> {
                busy.remove(account);
                loadBoxLater(account);
            });
            return;
        }
        UUID token = UUID.randomUUID();
        List<ItemStack> items;
        try {
            // beginClaim moves the gift to CLAIMING under this token and server. False means it
            // was no longer claimable, so the run moves on to the next gift.
            if (!repository.beginClaim(gift.id(), account, token, serverId, System.currentTimeMillis())) {
                onServer(() -> send(player, Messages.MAIL_CLAIM_TAKEN, "{id}", gift.label()));
                claimNext(player, queue);
                return;
            }
        } catch (SQLException failure) {
            plugin.logger().warning("Claim of gift " + gift.id() + " did not start: " + failure.getMessage());
            // A failure to start ends the whole run; the gifts not yet reached stay claimable.
            finishWith(player, Messages.MAIL_FAILED);
            return;
        }
        try {
            items = codec.decode(gift.items());
        } catch (IOException unreadable) {
            // An undecodable gift is released so it does not stay in CLAIMING; the run continues.
            release(gift.id(), token);
            onServer(() -> send(player, Messages.MAIL_UNREADABLE, "{id}", gift.label(),
                    "{reason}", String.valueOf(unreadable.getMessage())));
            claimNext(player, queue);
            return;
        }
        // The inventory is touched only on the server thread.
        onServer(() -> give(player, gift, token, items, queue));
    }

    /** Server thread: gives what fits, saves it with its receipt, then finishes off the thread. */
    private void give(Player player, MailRecord gift, UUID token, List<ItemStack> items, Deque<MailRecord> queue) {
        UUID account = player.getUniqueId();
        // Without this session nothing is given. The gift stays CLAIMING with no receipt, and the
        // remaining gifts in the queue are never begun.
        if (plugin.getServer().getPlayer(account) != player || !player.isOnline()) {
            // Nothing was given and no receipt saved: the next join releases the claim.
            busy.remove(account);
            return;
        }
        List<Integer> delivered = new ArrayList<>();
        int given = 0;
        int kept = 0;
        for (ItemStack stack : items) {
            // A clone is added so the decoded stack keeps its full amount for remainder().
            // Example: 64 offered, 20 left over: 44 delivered, 20 kept.
            Map<Integer, ItemStack> left = player.getInventory().addItem(stack.clone());
            int notGiven = left.values().stream().mapToInt(ItemStack::getAmount).sum();
            // delivered stays index-aligned with items; remainder() and the receipt both rely on
            // that order.
            delivered.add(stack.getAmount() - notGiven);
            given += stack.getAmount() - notGiven;
            kept += notGiven;
        }
        // Nothing fit, so there is nothing to prove. The claim is released and the rest of "claim
        // all" is abandoned.
        if (given == 0) {
            if (!submit(() -> release(gift.id(), token))) {
                plugin.logger().warning("Mail queue is full; the claim of gift " + gift.id()
                        + " is released on " + player.getName() + "'s next join.");
            }
            busy.remove(account);
            send(player, Messages.MAIL_CLAIM_FULL, "{id}", gift.label());
            loadBoxLater(account);
            return;
        }
        List<MailReceipts.Entry> receipts = MailReceipts.parse(receipt(player));
        receipts.add(new MailReceipts.Claimed(gift.id(), token, delivered));
        setReceipt(player, receipts);
        boolean saved = save(player);
        // Read after the save, so it is the exact value finishClaim must find in the file.
        String expected = receipt(player);
        if (kept == 0) {
            send(player, Messages.MAIL_CLAIMED, "{id}", gift.label(), "{given}", Integer.toString(given));
        } else {
            send(player, Messages.MAIL_CLAIMED_PART, "{id}", gift.label(), "{given}", Integer.toString(given),
                    "{kept}", Integer.toString(kept));
        }
        boolean full = kept > 0;
        // Both the finish and the next claim run in one worker task, so a later gift never starts
        // before this one is recorded.
        if (!saved || !submit(() -> {
            finishClaim(player, gift, token, items, delivered, expected);
            // A full inventory ends "claim all"; the rest stays in the mailbox.
            if (full) {
                queue.clear();
            }
            claimNext(player, queue);
        })) {
            // The claim is finished from the receipt on the next join.
            busy.remove(account);
            loadBoxLater(account);
        }
    }

    /** Off the server thread: proves the receipt, then records the claim and drops the receipt. */
    private void finishClaim(Player player, MailRecord gift, UUID token, List<ItemStack> items,
                             List<Integer> delivered, @Nullable String expected) {
        UUID account = player.getUniqueId();
        boolean finished;
        try {
            PlayerDataReceiptProof.verify(file(account), RECEIPT_KEY, expected);
            Remainder rest = remainder(items, delivered);
            finished = repository.finishClaim(gift.id(), token, rest.items(), rest.count());
        } catch (IOException | SQLException failure) {
            plugin.logger().warning("Claim of gift " + gift.id() + " by " + player.getName()
                    + " is recorded on their next join: " + failure.getMessage());
            finished = false;
        }
        if (finished) {
            onServer(() -> {
                if (plugin.getServer().getPlayer(account) == player) {
                    dropReceipts(player, Set.of(gift.id()));
                }
            });
        }
    }

    private void release(UUID mail, UUID token) {
        try {
            repository.releaseClaim(mail, token);
        } catch (SQLException failure) {
            plugin.logger().warning("Claim of gift " + mail + " is released on the next join: " + failure.getMessage());
        }
    }

    private record Remainder(@Nullable String items, int count) {
    }

    /** The stacks not delivered; {@code null} items when every stack went out in full. */
    private Remainder remainder(List<ItemStack> items, List<Integer> delivered) {
        List<ItemStack> rest = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // A missing delivered entry counts as 0, so the whole stack stays. Example: items [64,
            // 32] with delivered [64] leaves [32], count 1.
            int given = i < delivered.size() ? delivered.get(i) : 0;
            int left = items.get(i).getAmount() - given;
            if (left > 0) {
                ItemStack stack = items.get(i).clone();
                stack.setAmount(left);
                rest.add(stack);
            }
        }
        // Nothing left gives null items and a count of 0.
        return rest.isEmpty() ? new Remainder(null, 0) : new Remainder(codec.encode(rest), rest.size());
    }

    // ------------------------------------------------------------------
    // Joins: settling what was left in flight, and the unread note
    // ------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // At MONITOR priority this runs after the other join handlers.
        settle(event.getPlayer(), true);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        UUID account = event.getPlayer().getUniqueId();
        // A later result for the old session is ignored through the getPlayer(account) == player
        // checks. The counts read as NONE until the box is reloaded.
        busy.remove(account);
        boxes.remove(account);
    }

    /**
     * Settles this server's gifts and claims of the player left in flight, against the receipts
     * their loaded data carries, then tells them of unread mail.
     */
    private void settle(Player player, boolean announce) {
        UUID account = player.getUniqueId();
        // Read on the server thread, from the data the server loaded, before anything changes it.
        List<MailReceipts.Entry> live = MailReceipts.parse(receipt(player));
        // Busy while settling, so no gift or claim can add receipts until the settling is done.
        busy.add(account);
        if (!submit(() -> {
            Set<UUID> settled = new HashSet<>();
            int unread = 0;
            try {
                settleSent(player, live, settled);
                settleClaims(player, live, settled);
            } catch (SQLException | IOException | RuntimeException failure) {
                plugin.logger().warning("Mail settling for " + player.getName()
                        + " is retried on their next join: " + failure.getMessage());
            }
            try {
                unread = repository.unread(account, System.currentTimeMillis());
                loadBox(account);
            } catch (SQLException failure) {
                plugin.logger().warning("Could not count the mail of " + player.getName() + ": " + failure.getMessage());
            }
            int count = unread;
            onServer(() -> {
                busy.remove(account);
                if (plugin.getServer().getPlayer(account) != player) {
                    return;
                }
                // Only receipts whose mail is recorded are removed; the rest wait for a later
                // join.
                dropReceipts(player, settled);
                if (announce && count > 0) {
                    send(player, Messages.MAIL_UNREAD, "{count}", Integer.toString(count));
                }
            });
        })) {
            busy.remove(account);
        }
    }

    /** Pending gifts of this sender: a receipt activates them, none withdraws them. */
    private void settleSent(Player player, List<MailReceipts.Entry> live, Set<UUID> settled) throws SQLException {
        UUID account = player.getUniqueId();
        Set<UUID> sent = new HashSet<>();
        for (MailReceipts.Entry entry : live) {
            if (entry instanceof MailReceipts.Sent s) {
                sent.add(s.mail());
            }
        }
        // Only this server's gifts are settled, since only this server's player data can hold
        // their receipts.
        for (MailRecord pending : repository.pendingFrom(account, serverId)) {
            boolean delivered = sent.contains(pending.id());
            boolean done;
            // A held price is captured or released in the same connection step that activates or
            // cancels the gift.
            if (repository.paid(pending.id())) {
                // A held price needs the economy; without it the gift waits.
                if (!PaidWorkflowSupport.ready(plugin)) {
                    continue;
                }
                EconomyReservations holds = PaidWorkflowSupport.reservations(plugin);
                done = PaidWorkflowSupport.committed(delivered
                        ? holds.capture(EconomyReservations.Kind.MAIL, pending.id(),
                                connection -> repository.activate(connection, pending.id()))
                        : holds.release(EconomyReservations.Kind.MAIL, pending.id(),
                                connection -> repository.cancelPending(connection, pending.id())));
            } else {
                done = delivered ? repository.activate(pending.id()) : repository.cancelPending(pending.id());
            }
            // A gift withdrawn here had no receipt, so there is nothing to drop for it.
            if (done && delivered) {
                settled.add(pending.id());
                loadBox(pending.recipient());
                plugin.logger().info("Delivered an interrupted gift of " + player.getName() + ".");
            }
        }
        // Receipts of gifts no longer pending (activated before, or gone) are dropped.
        for (UUID mail : sent) {
            if (settled.contains(mail)) {
                continue;
            }
            Optional<MailRecord> row = repository.find(mail);
            // A gift still PENDING keeps its receipt, for example while the economy is
            // unavailable.
            if (row.isEmpty() || row.get().state() != MailState.PENDING) {
                settled.add(mail);
            }
        }
    }

    /** Claims of this recipient owned by this server: a receipt finishes them, none releases them. */
    private void settleClaims(Player player, List<MailReceipts.Entry> live, Set<UUID> settled)
            throws SQLException, IOException {
        UUID account = player.getUniqueId();
        for (MailRecord claiming : repository.claimingFor(account, serverId)) {
            MailReceipts.Claimed receipt = live.stream()
                    .filter(entry -> entry instanceof MailReceipts.Claimed c && c.mail().equals(claiming.id()))
                    .map(entry -> (MailReceipts.Claimed) entry)
                    .findFirst().orElse(null);
            if (receipt == null) {
                // With no token there is nothing to release it under.
                if (claiming.claimToken() != null) {
                    repository.releaseClaim(claiming.id(), claiming.claimToken());
                }
                continue;
            }
            // A receipt under another token belongs to a different claim. Neither side is touched.
            if (!receipt.token().equals(claiming.claimToken())) {
                plugin.logger().warning("Gift " + claiming.id() + " of " + player.getName()
                        + " has a conflicting claim receipt; left in flight.");
                continue;
            }
            // An undecodable row throws an IOException, handled by settle() like any other
            // settling failure.
            Remainder rest = remainder(codec.decode(claiming.items()), receipt.delivered());
            if (repository.finishClaim(claiming.id(), receipt.token(), rest.items(), rest.count())) {
                settled.add(claiming.id());
            }
        }
        // Receipts of claims already recorded are dropped too.
        for (MailReceipts.Entry entry : live) {
            // Covers a claim recorded whose receipt was never dropped, for example because the
            // player left before dropReceipts ran.
            if (entry instanceof MailReceipts.Claimed c && !settled.contains(c.mail())
                    && repository.claimAcknowledged(c.mail(), c.token())) {
                settled.add(c.mail());
            }
        }
    }

    private void purge() {
        MailLimits current = limits.get();
        submit(() -> {
            long now = System.currentTimeMillis();
            try {
                // The second argument is one send window back. With a 60,000 ms window, send-log
                // rows older than a minute are past it.
                int purged = repository.purge(now, now - current.windowMillis());
                if (purged > 0) {
                    plugin.logger().info("Deleted " + purged + " expired mail.");
                }
            } catch (SQLException failure) {
                plugin.logger().warning("Could not purge expired mail: " + failure.getMessage());
            }
        });
    }

    // ------------------------------------------------------------------
    // Recipients and the policy
    // ------------------------------------------------------------------

    /** Who is sending, as read on the server thread. */
    private record Route(@Nullable UUID sender, String senderName, boolean muted, Predicate<String> has) {
    }

    private Route route(CommandSender sender) {
        if (sender instanceof Player player) {
            // Permissions are read here on the server thread; decide() later runs on the mail
            // worker with only this set.
            Set<String> granted = new HashSet<>();
            for (String node : List.of(MailPolicy.BYPASS_IGNORE, MailPolicy.BYPASS_TOGGLE)) {
                if (player.hasPermission(node)) {
                    granted.add(node);
                }
            }
            return new Route(player.getUniqueId(), player.getName(), muted(player.getUniqueId()), granted::contains);
        }
        // The console's name comes from the message file with its formatting stripped. A blank
        // result falls back to "Console", and the name is cut to 32 chars.
        String console = TextFormatter.stripFormatting(plugin.getMessageManager().resolve(Messages.MSG_CONSOLE_NAME));
        if (console.isBlank()) {
            console = "Console";
        }
        // The console passes every permission check and is never muted.
        return new Route(null, console.length() > 32 ? console.substring(0, 32) : console, false, node -> true);
    }

    private boolean muted(UUID player) {
        // The messaging module's mute is consulted first; the moderation module's mute only when
        // messaging is absent or disabled.
        if (plugin.getModuleManager().getModule("messaging") instanceof MessagingModule messaging
                && messaging.isEnabled() && messaging.messaging() != null) {
            return messaging.messaging().muted(player);
        }
        return plugin.getModuleManager().getModule("moderation") instanceof ModerationModule moderation
                && moderation.isEnabled() && moderation.moderation() != null
                && moderation.moderation().isMuted(player);
    }

    @FunctionalInterface
    private interface Delivery {
        /** Off the server thread, once the policy allowed the mail. */
        void deliver(UUID recipient, String recipientName);
    }

    private void resolve(CommandSender sender, String targetName, Route route, Delivery delivery) {
        resolve(sender, targetName, route, delivery, () -> { });
    }

    /**
     * Resolves the name, decides by {@link MailPolicy} and hands an allowed mail to {@code delivery}
     * on the mail worker; a refusal is told to the sender and runs {@code refused} on the server
     * thread.
     */
    private void resolve(CommandSender sender, String targetName, Route route, Delivery delivery,
                         Runnable refused) {
        // A muted sender is refused before any name lookup or database work.
        if (route.muted()) {
            // The mute is decided before anything else, as the policy does.
            mutedNotice(sender);
            refused.run();
            return;
        }
        names.resolve(targetName).whenComplete((found, error) -> {
            if (error != null) {
                plugin.logger().warning("Mail could not look up " + targetName + ": " + error.getMessage());
                onServer(() -> {
                    refused.run();
                    send(sender, Messages.MAIL_FAILED);
                });
                return;
            }
            // A null result is treated like an empty one: no entry.
            NameCache.Entry entry = found == null ? null : found.orElse(null);
            // The ignore list is a database read, so the decision runs on the mail worker. A full
            // queue refuses the send.
            if (!submit(() -> decide(sender, targetName, route, entry, delivery, refused))) {
                onServer(() -> {
                    refused.run();
                    send(sender, Messages.MAIL_FAILED);
                });
            }
        });
    }

    private void decide(CommandSender sender, String targetName, Route route, @Nullable NameCache.Entry entry,
                        Delivery delivery, Runnable refused) {
        UUID recipient = entry == null ? null : entry.uuid();
        MailPolicy.Ignore ignore = MailPolicy.Ignore.NO;
        // Ignore lists are checked only between two different players; the console and self-mail
        // skip them.
        if (recipient != null && route.sender() != null && !recipient.equals(route.sender())) {
            try {
                ignore = ignores.load(recipient).contains(route.sender()) ? MailPolicy.Ignore.YES : MailPolicy.Ignore.NO;
            } catch (SQLException failure) {
                // A failed read hands UNKNOWN to the policy rather than guessing either way.
                ignore = MailPolicy.Ignore.UNKNOWN;
            }
        }
        // Mail is kept for offline players, so only the ignore list can refuse it.
        MailPolicy.Outcome outcome = MailPolicy.decide(route.sender(), route.has(), route.muted(), recipient, ignore);
        // A found player is named as stored in the name cache; otherwise the name is used as
        // typed.
        String name = entry == null ? targetName : entry.name();
        if (outcome == MailPolicy.Outcome.DELIVER) {
            delivery.deliver(recipient, name);
            return;
        }
        onServer(() -> {
            refused.run();
            switch (outcome) {
                case SENDER_MUTED -> mutedNotice(sender);
                case NOT_FOUND -> send(sender, Messages.MAIL_UNKNOWN_PLAYER, "{player}", targetName);
                case SELF -> send(sender, Messages.MAIL_SELF);
                case CANNOT_RECEIVE -> send(sender, Messages.MAIL_CANNOT_RECEIVE, "{player}", name);
                default -> send(sender, Messages.MAIL_UNAVAILABLE, "{player}", name);
            }
        });
    }

    private void mutedNotice(CommandSender sender) {
        if (plugin.getModuleManager().getModule("messaging") instanceof MessagingModule messaging
                && messaging.isEnabled() && messaging.messaging() != null) {
            messaging.messaging().sendMutedNotice(sender);
        } else {
            send(sender, Messages.MSG_MUTED);
        }
    }

    /** Tells the sender why a send was not saved; false when it was. */
    private boolean refused(CommandSender sender, MailRepository.SendResult result, String recipientName,
                            MailLimits current) {
        switch (result) {
            case SAVED -> {
                return false;
            }
            case MAILBOX_FULL -> send(sender, Messages.MAIL_MAILBOX_FULL, "{player}", recipientName);
            // The window is shown in whole seconds; 60,000 ms reads as 60.
            case RATE_LIMITED -> send(sender, Messages.MAIL_RATE_LIMITED,
                    "{sends}", Integer.toString(current.sendsPerWindow()),
                    "{seconds}", Long.toString(current.windowMillis() / 1000L));
            case COST_REFUSED -> send(sender, Messages.MAIL_COST_REFUSED);
        }
        return true;
    }

    private void notifyNew(UUID recipient, Messages message, String senderName) {
        Player online = plugin.getServer().getPlayer(recipient);
        if (online == null || !online.isOnline()) {
            return;
        }
        notifications.send(online, new NotificationService.Notification(message,
                Map.of("{sender}", senderName), null, NotificationService.Sound.MESSAGE));
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    /** A letter by its number, short id or full id. */
    private static Optional<MailRecord> match(List<MailRecord> mailbox, String id) {
        // The input is trimmed and lowercased with Locale.ROOT; the first letter in mailbox order
        // that matches wins.
        String wanted = id.trim().toLowerCase(Locale.ROOT);
        for (MailRecord letter : mailbox) {
            if (letter.label().equals(wanted) || letter.shortId().equals(wanted)
                    || letter.id().toString().equals(wanted)) {
                return Optional.of(letter);
            }
        }
        return Optional.empty();
    }

    /** Off the server thread: re-reads the counts and numbers of one mailbox. */
    private void loadBox(UUID player) throws SQLException {
        long now = System.currentTimeMillis();
        List<MailRecord> mailbox = repository.mailbox(player, now);
        int unread = 0;
        int gifts = 0;
        List<String> all = new ArrayList<>();
        List<String> claimable = new ArrayList<>();
        for (MailRecord letter : mailbox) {
            all.add(letter.label());
            if (letter.unread()) {
                unread++;
            }
            if (letter.kind() == MailKind.GIFT && letter.state() == MailState.READY) {
                gifts++;
                claimable.add(letter.label());
            }
        }
        // The whole Box is replaced in one put, so a reader never sees counts from one read mixed
        // with numbers from another.
        boxes.put(player, new Box(new Counts(unread, gifts), List.copyOf(all), List.copyOf(claimable)));
    }

    private void loadBoxLater(UUID player) {
        submit(() -> {
            try {
                loadBox(player);
            } catch (SQLException failure) {
                plugin.logger().warning("Could not count the mail of " + player + ": " + failure.getMessage());
            }
        });
    }

    private boolean save(Player player) {
        try {
            // Any RuntimeException from the save is reported as false; callers then leave the
            // settling to the next join.
            player.saveData();
            return true;
        } catch (RuntimeException failure) {
            plugin.logger().warning("Could not save " + player.getName() + "'s data for mail: " + failure.getMessage());
            return false;
        }
    }

    private @Nullable String receipt(Player player) {
        return player.getPersistentDataContainer().get(receiptKey, PersistentDataType.STRING);
    }

    private void setReceipt(Player player, List<MailReceipts.Entry> entries) {
        String value = MailReceipts.format(entries);
        // An empty list leaves no key behind.
        if (value.isEmpty()) {
            player.getPersistentDataContainer().remove(receiptKey);
        } else {
            player.getPersistentDataContainer().set(receiptKey, PersistentDataType.STRING, value);
        }
    }

    private void dropReceipts(Player player, Set<UUID> mail) {
        if (mail.isEmpty()) {
            return;
        }
        List<MailReceipts.Entry> entries = MailReceipts.parse(receipt(player));
        // Both kinds of receipt are dropped for these mail ids.
        boolean changed = entries.removeIf(entry -> (entry instanceof MailReceipts.Sent s && mail.contains(s.mail()))
                || (entry instanceof MailReceipts.Claimed c && mail.contains(c.mail())));
        if (changed) {
            setReceipt(player, entries);
        }
    }

    private Path file(UUID account) {
        // The file proven is <uuid>.dat in the player-data directory.
        return playerData.resolve(account + ".dat");
    }

    private void send(CommandSender recipient, Messages message, String... replacements) {
        plugin.getMessageManager().send(recipient, message, replacements);
    }

    /** Sends the message on the server thread and clears the busy mark. */
    private void finishWith(Player player, Messages message, String... replacements) {
        onServer(() -> {
            // Cleared on the server thread, because the busy set is only touched there.
            busy.remove(player.getUniqueId());
            send(player, message, replacements);
        });
    }

    private void fail(CommandSender sender, String what, Exception failure) {
        plugin.logger().warning("Could not " + what + ": " + failure.getMessage());
        onServer(() -> send(sender, Messages.MAIL_FAILED));
    }

    /** Submits, or tells the sender the mail is unavailable when the queue is full. */
    private boolean submitOr(CommandSender sender, Runnable task) {
        // After disable, the sender is told at once, without anything being queued.
        if (closed || !submit(task)) {
            send(sender, Messages.MAIL_FAILED);
            return false;
        }
        return true;
    }

    /** A rejected task is reported so the caller can undo its busy mark. */
    private boolean submit(Runnable task) {
        try {
            io.execute(task);
            return true;
        } catch (RejectedExecutionException full) {
            return false;
        }
    }

    /** Results arriving after disable are dropped; the next join settles what they leave. */
    private void onServer(Runnable task) {
        plugin.getScheduler().runOnServer(() -> {
            // closed is checked when the task runs on the server thread, not when it is queued.
            if (!closed) {
                task.run();
            }
        });
    }
}
