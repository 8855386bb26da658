/*
 * Contract through which the offline data store decodes and re-encodes a player data file for one
 * inspection type: read extracts the slot items, and write builds new bytes from the original
 * bytes with the edited slots put in. currentDataVersion is the server version that files are
 * checked against, and selfTest does nothing unless an implementation overrides it.
 */
package codes.castled.allium.moderation;

import java.io.IOException;
import java.util.Objects;

import org.bukkit.inventory.ItemStack;

public interface PlayerDataCodec {
    int currentDataVersion();

    default void selfTest() throws IOException {
    }

    LoadedData read(byte[] rawBytes, InspectionLayout.InspectionType inspectionType) throws IOException;

    byte[] write(byte[] rawBytes, InspectionLayout.InspectionType inspectionType, ItemStack[] slots) throws IOException;

    /**
     * Thrown when a file's DataVersion is above the server's; it carries both numbers for the
     * caller.
     */
    final class DataVersionTooNewException extends IOException {
        private final int fileVersion;
        private final int currentVersion;

        public DataVersionTooNewException(int fileVersion, int currentVersion) {
            super("Player data DataVersion " + fileVersion
                    + " is newer than server DataVersion " + currentVersion);
            this.fileVersion = fileVersion;
            this.currentVersion = currentVersion;
        }

        public int fileVersion() {
            return fileVersion;
        }

        public int currentVersion() {
            return currentVersion;
        }
    }

    record LoadedData(int dataVersion, ItemStack[] slots) {
        public LoadedData {
            Objects.requireNonNull(slots, "slots");
        }
    }
}
