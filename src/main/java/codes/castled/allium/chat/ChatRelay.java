/*
 * Sends chat messages and deletions by id past this server; NONE discards both calls, and close
 * defaults to doing nothing.
 */
package codes.castled.allium.chat;

/** Forwards chat messages and deletions beyond this server. */
public interface ChatRelay extends AutoCloseable {
    void send(ChatHistory.Message message, ChatSettings.Channel channel, String senderName, String senderServer);

    void delete(String id);

    @Override
    default void close() {
    }

    ChatRelay NONE = new ChatRelay() {
        @Override
        public void send(ChatHistory.Message message, ChatSettings.Channel channel,
                         String senderName, String senderServer) {
        }

        @Override
        public void delete(String id) {
        }
    };
}
