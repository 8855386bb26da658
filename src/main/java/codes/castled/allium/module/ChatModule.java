package codes.castled.allium.module;

import codes.castled.allium.PluginStart;
import codes.castled.allium.chat.ChatRepository;
import codes.castled.allium.chat.ChatService;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.storage.SqlDialect;

import java.sql.SQLException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;

/**
 * Chat formatting, channels, nicknames, message deletion and the Discord relay, all run by
 * {@link ChatService}: {@code /nick}, {@code /channel}, {@code /delmsg}, {@code /action},
 * {@code /clearchat} and {@code /realname}.
 *
 * <p>This module refuses to start when its storage is unavailable.</p>
 */
public final class ChatModule extends AbstractModule {

    private ChatService chat;
    private ThreadPoolExecutor storagePool;

    public ChatModule(PluginStart plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "chat";
    }

    @Override
    public void onEnable() {
        SqlDialect dialect = plugin.getDatabaseManager().dialect();
        ChatRepository repository = new ChatRepository(plugin.getDatabaseManager().connectionSource(), dialect);
        try {
            // Migrated before the service is built, so a storage failure stops enable before any
            // listener or command exists.
            repository.migrate();
        } catch (SQLException failure) {
            throw new IllegalStateException("chat storage is unavailable: " + failure.getMessage(), failure);
        }
        // SQLite writes one at a time anyway; MySQL gets a second worker, as in the mail module.
        storagePool = plugin.getScheduler().boundedPool("Allium-Chat", dialect == SqlDialect.SQLITE ? 1 : 2, 512);
        try {
            // Settings are read here, so invalid chat settings fail the module.
            chat = new ChatService(plugin, repository, storagePool);
        } catch (RuntimeException invalid) {
            storagePool.shutdown();
            storagePool = null;
            throw invalid;
        }
        chat.enable();
        // nick, channel (with its shortcut aliases), delmsg and action are told apart by the
        // service from the spec's canonical name.
        for (CommandSpec spec : CoreCommandSpecs.CHAT_SPECS) {
            plugin.getCommandManager().register(handler(spec, chat::dispatch));
        }
        plugin.getCommandManager().register(handler(CoreCommandSpecs.CLEAR_CHAT, chat::clearChat));
        plugin.getCommandManager().register(handler(CoreCommandSpecs.REALNAME, chat::realName));
        plugin.logger().info("Chat enabled: /nick, /channel, /delmsg, /action, /clearchat, /realname.");
    }

    private static SpecCommandHandler handler(CommandSpec spec, Consumer<BukkitCommandContext> action) {
        return new SpecCommandHandler() {
            @Override
            public CommandSpec spec() {
                return spec;
            }

            @Override
            public void execute(BukkitCommandContext context) {
                action.accept(context);
            }
        };
    }

    @Override
    public void onDisable() {
        if (chat != null) {
            chat.close();
            chat = null;
        }
        // Queued nickname and channel writes still run; nothing new is accepted.
        if (storagePool != null) {
            storagePool.shutdown();
            storagePool = null;
        }
    }

    public ChatService chat() {
        return chat;
    }
}
