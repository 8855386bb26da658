/*
 * Per-player cleanup and shutdown hooks for packet filtering.
 */
package codes.castled.allium.hide;

import java.util.UUID;

interface HidePacketHooks extends AutoCloseable {
    void forget(UUID player);

    @Override
    void close();
}
