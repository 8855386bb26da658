/*
 * Runs the /tax command, which reports the tax account, moves a percentage of player balances into
 * that account, lists the recorded taxes, and refunds them. Argument parsing and permission checks
 * happen on the calling thread. Balance reads, transfers and history queries go through
 * runtime.submitWork. Chat output, click links and mail are posted back with
 * plugin.getScheduler().runOnServer. Each transfer is a TRANSFER request handed to the economy
 * engine together with a TaxHistoryRepository write, and imposes and refunds are tied together by
 * the history record id.
 */
package codes.castled.allium.economy;

import codes.castled.allium.PluginStart;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.message.MessageManager;
import codes.castled.allium.message.Messages;
import codes.castled.allium.module.MailModule;
import codes.castled.allium.text.SpigotComponents;
import codes.castled.allium.text.TextFormatter;

import java.math.RoundingMode;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import static codes.castled.allium.command.essentials.UtilitySupport.audit;
import static codes.castled.allium.economy.EconomyRuntime.refusalMessage;
import static codes.castled.allium.message.Messages.*;
import static org.bukkit.ChatColor.stripColor;

/** Handles the /tax command: info, balance, imposing, history and refunds. */
public final class TaxService {
    /**
     * Number of history rows shown per /tax history page; it is also the paging step for the
     * offset passed to history.list.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * History timestamps are stored as epoch milliseconds and printed in the server's default time
     * zone, so the same record shows a different clock time on servers in different zones.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    /**
     * Used for the server, the scheduler, the message manager, the module manager and audit
     * logging.
     */
    private final PluginStart plugin;
    /**
     * Gives access to the economy engine, tax settings, display formatting, account resolution and
     * the worker queue that all balance work goes through.
     */
    private final EconomyRuntime runtime;
    /**
     * Stores one row per imposed tax and later marks that row refunded; both writes run inside
     * engine.execute callbacks.
     */
    private final TaxHistoryRepository history;

    /**
     * All three collaborators are checked for null here, so a missing dependency fails at
     * construction and not in the middle of a command.
     */
    public TaxService(PluginStart plugin, EconomyRuntime runtime, TaxHistoryRepository history) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.runtime = Objects.requireNonNull(runtime, "runtime");
        this.history = Objects.requireNonNull(history, "history");
    }

    /**
     * Entry point for /tax. args[0] selects the subcommand, case-insensitively, and the remaining
     * arguments are passed on. Usage errors are thrown as IllegalArgumentException for the caller
     * to report.
     */
    public void dispatch(CommandSender sender, String[] args) {
        // If the economy is not ready, every subcommand is refused, including the plain info view.
        if (!runtime.ready()) {
            runtime.tellSender(sender, ECO_UNAVAILABLE);
            return;
        }
        // A bare /tax and any unknown subcommand both fall through to showInfo.
        if (args.length == 0) {
            showInfo(sender);
            return;
        }
        // Locale.ROOT keeps matching stable whatever the server locale is, so "IMPOSE" still
        // matches "impose".
        String sub = args[0].toLowerCase(Locale.ROOT);
        // Drops the subcommand word, so each handler sees its own arguments starting at index 0.
        String[] subArgs = Arrays.copyOfRange(args, 1, args.length);
        switch (sub) {
            case "balance", "bal" -> {
                if (!sender.hasPermission("allium.tax.balance")) {
                    runtime.tellSender(sender, NO_PERMISSION);
                    return;
                }
                showBalance(sender);
            }
            case "impose" -> {
                if (!sender.hasPermission("allium.tax.impose")) {
                    runtime.tellSender(sender, NO_PERMISSION);
                    return;
                }
                impose(sender, subArgs);
            }
            case "history" -> {
                if (!sender.hasPermission("allium.tax.history")) {
                    runtime.tellSender(sender, NO_PERMISSION);
                    return;
                }
                showHistory(sender, subArgs);
            }
            case "refund" -> {
                if (!sender.hasPermission("allium.tax.refund")) {
                    runtime.tellSender(sender, NO_PERMISSION);
                    return;
                }
                refund(sender, subArgs);
            }
            // Unknown words such as "/tax foo" show the info view instead of an error.
            default -> showInfo(sender);
        }
    }

    /**
     * Always reports the rate, on/off status and which payment kinds are taxed. The tax account
     * name and balance are added only for senders holding allium.tax.balance.
     */
    private void showInfo(CommandSender sender) {
        TaxSettings tax = runtime.taxSettings();
        EconomyDisplay display = runtime.display();
        List<String> applies = new ArrayList<>();
        if (tax.applyToPay()) applies.add("pay");
        if (tax.applyToCheques()) applies.add("cheques");
        // For example, applyToPay true and applyToCheques false gives "pay". With both false the
        // text is "none".
        String appliesText = applies.isEmpty() ? "none" : String.join(", ", applies);
        String status = tax.active() ? "enabled" : "disabled";
        // Without balance permission the reply is sent at once and no balance lookup is queued.
        if (!sender.hasPermission("allium.tax.balance")) {
            runtime.tellSender(sender, ECO_TAX_INFO_RATE,
                    "{rate}", tax.formattedPercent(),
                    "{status}", status,
                    "{applies}", appliesText);
            return;
        }

        // The engine balance read runs on the worker. If the result is anything other than Found,
        // the balance is shown as zero instead of as an error.
        runtime.submitWork(sender, () -> {
            EconomyResult.Balance bal = runtime.engine().balance(tax.accountUuid());
            String formatted = bal instanceof EconomyResult.Found found
                    ? display.format(found.available()) : display.format(new Money(0L));
            runtime.tellSender(sender, ECO_TAX_INFO,
                    "{rate}", tax.formattedPercent(),
                    "{status}", status,
                    "{applies}", appliesText,
                    "{account}", tax.accountName(),
                    "{balance}", formatted);
        });
    }

    /**
     * Unlike showInfo, a failed lookup is reported: Missing gives ECO_MISSING and any other
     * non-Found result gives ECO_STORAGE.
     */
    private void showBalance(CommandSender sender) {
        TaxSettings tax = runtime.taxSettings();
        EconomyDisplay display = runtime.display();
        runtime.submitWork(sender, () -> {
            EconomyResult.Balance bal = runtime.engine().balance(tax.accountUuid());
            if (bal instanceof EconomyResult.Found found) {
                runtime.tellSender(sender, BALANCE, "{amount}", display.format(found.available()));
            } else {
                runtime.tellSender(sender, bal instanceof EconomyResult.Missing ? ECO_MISSING : ECO_STORAGE);
            }
        });
    }

    /**
     * Expects exactly a target and a percent. The target is "*" for online players, "**" for every
     * account returned by listPositiveAccounts, or a single player. The percent is turned into bps
     * once and applied the same way to every target.
     */
    private void impose(CommandSender sender, String[] args) {
        if (args.length != 2) {
            throw new IllegalArgumentException("/tax impose <player|*|*> <percent>");
        }
        String targetArg = args[0];
        // A bad percent is rejected here, before any target is looked up or any work is queued.
        int bps = TaxSettings.parsePercentBps(args[1], false);
        String percentText = TaxSettings.formatBps(bps);
        // The display name goes into history rows and messages, while actorId, a UUID string or
        // "CONSOLE", goes into the engine request.
        String imposer = sender instanceof Player p ? p.getName() : "Console";
        String actorId = sender instanceof Player p ? p.getUniqueId().toString() : "CONSOLE";
        // Settings and display are captured once, so a whole multi-target run uses one tax account
        // id even if settings change while it is running.
        TaxSettings tax = runtime.taxSettings();
        EconomyDisplay display = runtime.display();

        // In the online branch the tax account itself and players with allium.tax.exempt are
        // skipped. The "**" and single-player branches below check neither the exempt permission
        // nor the online player list.
        if ("*".equals(targetArg)) {
            List<Player> targets = new ArrayList<>();
            for (var online : plugin.getServer().getOnlinePlayers()) {
                if (!online.getUniqueId().equals(tax.accountUuid())
                        && !online.hasPermission("allium.tax.exempt")) {
                    targets.add(online);
                }
            }
            // Ids and names are copied on this thread, so the worker loop only uses these
            // FrozenTarget values and never the Player objects.
            List<FrozenTarget> frozen = targets.stream()
                    .map(p -> new FrozenTarget(p.getUniqueId(), p.getName())).toList();
            runtime.submitWork(sender, () -> {
                // count includes only targets whose tax was actually committed. Players with no
                // balance, a tax that rounds to zero, or a refused transfer are not counted.
                int count = 0;
                long totalMinor = 0L;
                for (FrozenTarget target : frozen) {
                    Money taxed = imposeOne(target.uuid(), target.name(), bps, imposer, actorId, tax);
                    if (taxed != null && taxed.minor() > 0L) {
                        count++;
                        // addExact throws on long overflow instead of wrapping, so the reported
                        // total cannot silently turn negative.
                        totalMinor = Math.addExact(totalMinor, taxed.minor());
                        notifyImposed(target.uuid(), taxed, percentText, imposer, display);
                    }
                }
                runtime.tellSender(sender, ECO_TAX_IMPOSED_MULTI,
                        "{percent}", percentText, "{count}", Integer.toString(count),
                        "{total}", display.format(new Money(totalMinor)));
                // A single audit entry covers the whole run, with the percent, count and total in
                // minor units.
                audit(plugin, sender, "tax_impose_online",
                        "percent=" + percentText + " count=" + count + " total=" + totalMinor);
            });
            return;
        }
        if ("**".equals(targetArg)) {
            // "**" needs the extra allium.tax.impose.offline permission on top of
            // allium.tax.impose.
            if (!sender.hasPermission("allium.tax.impose.offline")) {
                runtime.tellSender(sender, NO_PERMISSION);
                return;
            }
            runtime.submitWork(sender, () -> {
                List<TaxHistoryRepository.AccountBalance> accounts;
                try {
                    // The account list is read on the worker with the tax account's id passed in.
                    // If the read fails, nothing is taxed and the sender is told there was a
                    // storage error.
                    accounts = history.listPositiveAccounts(tax.accountUuid());
                } catch (SQLException error) {
                    runtime.tellSender(sender, ECO_STORAGE);
                    return;
                }
                int count = 0;
                long totalMinor = 0L;
                for (TaxHistoryRepository.AccountBalance entry : accounts) {
                    // Accounts here may be offline, so the display name for the history row comes
                    // from runtime.resolveDisplayName and not from a Player.
                    String name = runtime.resolveDisplayName(entry.accountUuid());
                    Money taxed = imposeOne(entry.accountUuid(), name, bps, imposer, actorId, tax);
                    if (taxed != null && taxed.minor() > 0L) {
                        count++;
                        totalMinor = Math.addExact(totalMinor, taxed.minor());
                        notifyImposed(entry.accountUuid(), taxed, percentText, imposer, display);
                    }
                }
                runtime.tellSender(sender, ECO_TAX_IMPOSED_MULTI,
                        "{percent}", percentText, "{count}", Integer.toString(count),
                        "{total}", display.format(new Money(totalMinor)));
                audit(plugin, sender, "tax_impose_all",
                        "percent=" + percentText + " count=" + count + " total=" + totalMinor);
            });
            return;
        }

        // The name is resolved to an account id before anything is queued. The callback then
        // refuses to tax the tax account itself.
        runtime.resolveAccount(sender, targetArg, targetId -> {
            if (targetId.equals(tax.accountUuid())) {
                runtime.tellSender(sender, ECO_INVALID);
                return;
            }
            Player online = plugin.getServer().getPlayer(targetId);
            // If the target is online, the name is its current spelling; otherwise it is the
            // argument exactly as typed, and that text is what the history row and messages show.
            String targetName = online != null ? online.getName() : targetArg;
            runtime.submitWork(sender, () -> {
                Money taxed = imposeOne(targetId, targetName, bps, imposer, actorId, tax);
                if (taxed != null && taxed.minor() > 0L) {
                    runtime.tellSender(sender, ECO_TAX_IMPOSED,
                            "{player}", targetName, "{percent}", percentText,
                            "{amount}", display.format(taxed));
                    notifyImposed(targetId, taxed, percentText, imposer, display);
                    audit(plugin, sender, "tax_impose",
                            "target=" + targetName + " percent=" + percentText
                                    + " amount=" + taxed.minor());
                } else {
                    // A null result is reported as "no balance". That covers an empty balance, a
                    // tax that rounds to zero, and an engine result other than Committed.
                    runtime.tellSender(sender, ECO_TAX_NO_BALANCE, "{player}", targetName);
                }
            });
        });
    }

    /**
     * Taxes one account and returns the committed amount, or null when nothing was moved. It must
     * run on the worker because it reads the balance and executes the transfer itself.
     */
    private Money imposeOne(UUID targetId, String targetName, int bps, String imposer,
                            String actorId, TaxSettings tax) {
        EconomyResult.Balance bal = runtime.engine().balance(targetId);
        // Null is returned for a lookup that did not return Found as well as for a zero or
        // negative available balance, so debts are never taxed.
        if (!(bal instanceof EconomyResult.Found found) || found.available().minor() <= 0L) {
            return null;
        }
        Money before = found.available();
        // The tax is figured on the available balance at this moment, and that balance is also
        // stored in the history row as "before".
        Money taxed = TaxSettings.calculateFromBps(before, bps, RoundingMode.HALF_UP);
        // A small balance at a low rate can round down to zero; in that case no request is made
        // and no history row is written.
        if (taxed.minor() <= 0L) {
            return null;
        }
        // One random id serves as the operation id, as the string passed after "TAX_IMPOSE", and
        // as the history row's operation id, so all three records line up.
        UUID opId = UUID.randomUUID();
        long now = System.currentTimeMillis();
        // Money moves from the target to the tax account. This is the reverse of the refund
        // request in executeRefund.
        EconomyRequest req = runtime.engine().request(opId, "TAX_IMPOSE", opId.toString(),
                EconomyRequest.Kind.TRANSFER, actorId, targetId, tax.accountUuid(), taxed);
        // The history insert is passed as the callback of execute, so it runs on the connection
        // the engine supplies for this transfer.
        EconomyResult.Mutation result = runtime.engine().execute(req,
                c -> history.insertImpose(c, opId, targetId, targetName, taxed,
                        bps, before, imposer, now));
        // Only Committed counts as success. Rejected, Unknown or any other result returns null
        // without telling the caller which one it was.
        if (result instanceof EconomyResult.Committed done) {
            runtime.logExternal(req, done, imposer, targetName);
            return taxed;
        }
        return null;
    }

    /**
     * The amount is formatted on the caller's thread, and everything else runs on the server
     * thread.
     */
    private void notifyImposed(UUID targetId, Money amount, String percentText, String imposer,
                               EconomyDisplay display) {
        String formatted = display.format(amount);
        plugin.getScheduler().runOnServer(() -> {
            Player online = plugin.getServer().getPlayer(targetId);
            // The chat notice goes only to a player who is online right now. The mail below is
            // sent whether or not the player is online.
            if (online != null && online.isOnline()) {
                plugin.getMessageManager().send(online, ECO_TAX_IMPOSED_NOTIFY,
                        "{percent}", percentText, "{amount}", formatted);
            }
            // Mail is optional: it is sent only when the "mail" module is a MailModule, is
            // enabled, and has its mail service set.
            AbstractModule moduleLookup = plugin.getModuleManager().getModule("mail");
            if (moduleLookup instanceof MailModule mail && mail.isEnabled()
                    && mail.mail() != null) {
                // The mail body is the resolved message with color codes applied and then
                // stripped, so stored mail holds plain text.
                String body = stripColor(MessageManager.colorize(
                        plugin.getMessageManager().resolve(ECO_TAX_IMPOSED_MAIL,
                                "{percent}", percentText, "{amount}", formatted,
                                "{imposer}", imposer)));
                // The sender name is read from the current settings when the mail is sent, not
                // from the snapshot taken at impose time.
                mail.mail().sendSystemText(targetId, runtime.taxSettings().accountName(), body);
            }
        });
    }

    /**
     * Takes up to two arguments. A single all-digit argument of up to six digits is always read as
     * a page, so "/tax history 12" means page 12 and not a player named "12".
     */
    private void showHistory(CommandSender sender, String[] args) {
        if (args.length > 2) {
            throw new IllegalArgumentException("/tax history [player] [page]");
        }
        String playerArg = null;
        int page = 1;
        if (args.length == 1) {
            if (args[0].matches("[0-9]{1,6}")) {
                page = Integer.parseInt(args[0]);
            } else {
                playerArg = args[0];
            }
        } else if (args.length == 2) {
            playerArg = args[0];
            if (!args[1].matches("[0-9]{1,6}")) {
                // With two arguments the second must be the page, and a non-numeric value is
                // refused instead of being read as a name.
                throw new IllegalArgumentException("page must be a positive integer");
            }
            page = Integer.parseInt(args[1]);
        }
        // The digit pattern accepts "0", so page 0 passes the regex and is refused here.
        if (page < 1) {
            throw new IllegalArgumentException("page must be >= 1");
        }
        // Copied into effectively final locals so the resolveAccount callback can capture them.
        int requestedPage = page;
        if (playerArg != null) {
            String label = playerArg;
            runtime.resolveAccount(sender, playerArg,
                    id -> queryHistory(sender, id, label, requestedPage));
        } else {
            // A null filter asks the repository for rows of every player, labelled "all players"
            // in the header.
            queryHistory(sender, null, "all players", requestedPage);
        }
    }

    /**
     * Reads the row count and one page on the worker, then builds and sends the lines on the
     * server thread. A page past the end is clamped to the last page instead of showing an empty
     * list.
     */
    private void queryHistory(CommandSender sender, UUID filterId, String filterLabel, int page) {
        EconomyDisplay display = runtime.display();
        // The refund permission is checked once on this thread. Console senders never get
        // clickable lines.
        boolean canRefund = sender instanceof Player && sender.hasPermission("allium.tax.refund");
        runtime.submitWork(sender, () -> {
            try {
                int total = history.count(filterId);
                if (total == 0) {
                    runtime.tellSender(sender, ECO_TAX_HISTORY_EMPTY);
                    return;
                }
                // Rounds up: 23 rows gives (23 + 9) / 10 = 3 pages. Asking for page 5 is clamped
                // to 3, which reads offset (3 - 1) * 10 = 20 and shows rows 21 to 23.
                int pages = Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE);
                int clamped = Math.min(page, pages);
                List<TaxHistoryRecord> rows = history.list(filterId, PAGE_SIZE, (clamped - 1) * PAGE_SIZE);
                int displayPage = clamped;
                int totalPages = pages;
                plugin.getScheduler().runOnServer(() -> {
                    // The page was loaded on a worker, so a player who logged off in the meantime
                    // gets nothing. Console output is always sent.
                    if (sender instanceof Player viewer && !viewer.isOnline()) return;
                    plugin.getMessageManager().send(sender, ECO_TAX_HISTORY_HEADER,
                            "{target}", filterLabel, "{page}", Integer.toString(displayPage),
                            "{pages}", Integer.toString(totalPages));
                    for (TaxHistoryRecord row : rows) {
                        // Status uses & color codes that are resolved together with the rest of
                        // the line.
                        String status = row.refunded()
                                ? "&a[Refunded " + display.format(row.refundAmount()) + "]"
                                : "&e[Pending]";
                        String line = plugin.getMessageManager().resolve(
                                ECO_TAX_HISTORY_ENTRY,
                                "{id}", Long.toString(row.id()),
                                "{date}", DATE_FORMAT.format(Instant.ofEpochMilli(row.createdAt())),
                                "{player}", row.playerName(),
                                "{amount}", display.format(row.amount()),
                                "{percent}", TaxSettings.formatBps(row.percentageBps()),
                                "{imposer}", row.imposer(),
                                "{status}", status);
                        // Unrefunded rows become clickable for a player with refund permission.
                        // The click runs "/tax refund <id> 100", which goes through the same
                        // confirmation prompt as a typed refund.
                        if (canRefund && !row.refunded() && sender instanceof Player player) {
                            BaseComponent[] parts = SpigotComponents.of(
                                    TextFormatter.parse(line));
                            ClickEvent click = new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                    "/tax refund " + row.id() + " 100");
                            HoverEvent hover = new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                    SpigotComponents.of(TextFormatter.parse(
                                            "&aClick to refund tax #" + row.id() + " (100%)")));
                            // Every component gets the same click and hover, so clicking anywhere
                            // on the line triggers the refund.
                            for (BaseComponent part : parts) {
                                part.setClickEvent(click);
                                part.setHoverEvent(hover);
                            }
                            player.spigot().sendMessage(parts);
                        } else {
                            // Everyone else gets the same line as plain colored text with no click
                            // action.
                            sender.sendMessage(MessageManager.colorize(line));
                        }
                    }
                });
            } catch (SQLException error) {
                runtime.tellSender(sender, ECO_STORAGE);
            }
        });
    }

    /**
     * Forms: "<target>", "<target> confirm", "<target> <percent>" and "<target> <percent>
     * confirm". Without confirm, executeRefund only shows a prompt and does not move money.
     */
    private void refund(CommandSender sender, String[] args) {
        if (args.length < 1 || args.length > 3) {
            throw new IllegalArgumentException("/tax refund <id|player> [percent] [confirm]");
        }
        String targetArg = args[0];
        // With no percent given, 10000 bps is used, the full recorded amount, the same as the
        // "(100%)" link in the history list.
        int refundBps = 10000;
        boolean confirmed = false;
        if (args.length >= 2) {
            // "confirm" in second place counts only when it is the last argument. Otherwise the
            // second argument is parsed as a percent.
            if ("confirm".equalsIgnoreCase(args[1]) && args.length == 2) {
                confirmed = true;
            } else {
                refundBps = TaxSettings.parsePercentBps(args[1], false);
            }
        }
        if (args.length == 3) {
            if (!"confirm".equalsIgnoreCase(args[2])) {
                throw new IllegalArgumentException("third argument must be confirm");
            }
            confirmed = true;
        }
        int finalBps = refundBps;
        boolean isConfirmed = confirmed;
        // An all-digit target of up to 18 digits always fits in a long and is read as a tax record
        // id. Any other text is resolved as a player, whose latest unrefunded record is used.
        if (targetArg.matches("[0-9]{1,18}")) {
            long id = Long.parseLong(targetArg);
            executeRefund(sender, id, null, targetArg, finalBps, isConfirmed);
        } else {
            runtime.resolveAccount(sender, targetArg,
                    playerId -> executeRefund(sender, null, playerId, targetArg, finalBps, isConfirmed));
        }
    }

    /**
     * Refunds one history record, found either by taxId or by the player's newest unrefunded
     * record; exactly one of taxId and playerId is non-null. All lookups and the transfer run on
     * the worker.
     */
    private void executeRefund(CommandSender sender, Long taxId, UUID playerId, String label,
                               int refundBps, boolean confirmed) {
        TaxSettings tax = runtime.taxSettings();
        EconomyDisplay display = runtime.display();
        String refunder = sender instanceof Player p ? p.getName() : "Console";
        String actorId = sender instanceof Player p ? p.getUniqueId().toString() : "CONSOLE";
        String percentText = TaxSettings.formatBps(refundBps);
        runtime.submitWork(sender, () -> {
            Optional<TaxHistoryRecord> found;
            try {
                found = taxId != null ? history.findById(taxId)
                        : history.findLatestUnrefunded(playerId);
            } catch (SQLException error) {
                runtime.tellSender(sender, ECO_STORAGE);
                return;
            }
            if (found.isEmpty()) {
                runtime.tellSender(sender, ECO_TAX_REFUND_NOT_FOUND, "{target}", label);
                return;
            }
            TaxHistoryRecord record = found.get();
            // This check gives a quick message for records already refunded. The WORKFLOW_REFUSED
            // branch below covers a record that was refunded between this read and the transfer.
            if (record.refunded()) {
                runtime.tellSender(sender, ECO_TAX_ALREADY_REFUNDED, "{id}", Long.toString(record.id()));
                return;
            }
            // The refund is a share of the taxed amount, not of the player's current balance.
            Money refundAmount = TaxSettings.calculateFromBps(record.amount(), refundBps, RoundingMode.HALF_UP);
            if (refundAmount.minor() <= 0L) {
                runtime.tellSender(sender, ECO_INVALID);
                return;
            }
            // An unconfirmed call computes the refund and sends the exact confirm command, with
            // the record id and percent filled in, so the second step targets this one record even
            // if the first step used a player name.
            if (!confirmed) {
                // The percent is put in the command without a trailing "%", in the same form as
                // the "100" used by the history link.
                String pctArg = percentText.endsWith("%")
                        ? percentText.substring(0, percentText.length() - 1) : percentText;
                String confirmCmd = "/tax refund " + record.id() + " " + pctArg + " confirm";
                plugin.getScheduler().runOnServer(() -> {
                    // Online players get the prompt as a clickable line. A player who has left
                    // gets nothing. The console gets the plain command text in place of the click
                    // marker.
                    if (sender instanceof Player player && player.isOnline()) {
                        String text = plugin.getMessageManager().resolve(ECO_TAX_REFUND_CONFIRM,
                                "{id}", Long.toString(record.id()),
                                "{amount}", display.format(refundAmount),
                                "{percent}", percentText,
                                "{player}", record.playerName(),
                                "{command}", "[CLICK TO CONFIRM]");
                        BaseComponent[] parts = SpigotComponents.of(
                                TextFormatter.parse(text));
                        ClickEvent click = new ClickEvent(ClickEvent.Action.RUN_COMMAND, confirmCmd);
                        HoverEvent hover = new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                SpigotComponents.of(TextFormatter.parse(
                                        "&aClick to run: &f" + confirmCmd)));
                        for (BaseComponent part : parts) {
                            part.setClickEvent(click);
                            part.setHoverEvent(hover);
                        }
                        player.spigot().sendMessage(parts);
                    } else if (!(sender instanceof Player)) {
                        plugin.getMessageManager().send(sender, ECO_TAX_REFUND_CONFIRM,
                                "{id}", Long.toString(record.id()),
                                "{amount}", display.format(refundAmount),
                                "{percent}", percentText,
                                "{player}", record.playerName(),
                                "{command}", confirmCmd);
                    }
                });
                return;
            }

            // The operation id is random, but the string passed after "TAX_REFUND" is built only
            // from the record id, so every attempt on one record passes the same value. Imposes
            // pass the fresh operation id in that position instead.
            UUID opId = UUID.randomUUID();
            long now = System.currentTimeMillis();
            // Money moves from the tax account back to the player named in the record.
            EconomyRequest req = runtime.engine().request(opId, "TAX_REFUND", "refund:" + record.id(),
                    EconomyRequest.Kind.TRANSFER, actorId, tax.accountUuid(),
                    record.playerUuid(), refundAmount);
            // markRefunded runs as the execute callback, so the record is marked with the engine's
            // transfer using the connection the engine supplies.
            EconomyResult.Mutation result = runtime.engine().execute(req,
                    c -> history.markRefunded(c, record.id(), refundAmount, refundBps,
                            refunder, opId, now));
            if (result instanceof EconomyResult.Committed done) {
                runtime.logExternal(req, done, refunder, record.playerName());
                runtime.tellSender(sender, ECO_TAX_REFUNDED, "{id}", Long.toString(record.id()),
                        "{amount}", display.format(refundAmount), "{player}", record.playerName());
                notifyRefunded(record.playerUuid(), refundAmount, refunder, display);
                audit(plugin, sender, "tax_refund", "id=" + record.id()
                        + " player=" + record.playerName() + " amount=" + refundAmount.minor());
            } else if (result instanceof EconomyResult.Rejected refused) {
                // The tax account not holding enough money has its own message naming that
                // account.
                if ("INSUFFICIENT_FUNDS".equals(refused.reason())) {
                    runtime.tellSender(sender, ECO_TAX_FUNDS, "{account}", tax.accountName());
                } else if ("WORKFLOW_REFUSED".equals(refused.reason())) {
                    runtime.tellSender(sender, ECO_TAX_ALREADY_REFUNDED, "{id}", Long.toString(record.id()));
                } else {
                    // Any other reason is mapped by refusalMessage. Only the generic refused
                    // message shows the raw reason text.
                    Messages refusal = refusalMessage(refused.reason());
                    if (refusal == ECO_OPERATION_REFUSED) {
                        runtime.tellSender(sender, refusal, "{reason}", refused.reason());
                    } else {
                        runtime.tellSender(sender, refusal);
                    }
                }
            } else if (result instanceof EconomyResult.Unknown unknown) {
                // Unknown means the outcome could not be confirmed, and the operation id is shown
                // so the transfer can be traced.
                runtime.tellSender(sender, ECO_UNKNOWN, "{operation}", unknown.operationId().toString());
            } else {
                runtime.tellSender(sender, ECO_STORAGE);
            }
        });
    }

    /**
     * An online player gets a chat message. Only a player who is offline gets mail, and only when
     * the mail module is present and enabled. Imposes, by contrast, send mail in every case.
     */
    private void notifyRefunded(UUID targetId, Money amount, String refunder, EconomyDisplay display) {
        String formatted = display.format(amount);
        plugin.getScheduler().runOnServer(() -> {
            Player online = plugin.getServer().getPlayer(targetId);
            if (online != null && online.isOnline()) {
                plugin.getMessageManager().send(online, ECO_TAX_REFUNDED_NOTIFY, "{amount}", formatted);
            } else {
                AbstractModule moduleLookup = plugin.getModuleManager().getModule("mail");
                if (moduleLookup instanceof MailModule mail && mail.isEnabled()
                        && mail.mail() != null) {
                    String body = stripColor(MessageManager.colorize(
                            plugin.getMessageManager().resolve(ECO_TAX_REFUNDED_MAIL,
                                    "{amount}", formatted, "{refunder}", refunder)));
                    mail.mail().sendSystemText(targetId, runtime.taxSettings().accountName(), body);
                }
            }
        });
    }

}
