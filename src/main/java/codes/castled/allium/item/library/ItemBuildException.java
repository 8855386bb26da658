/*
 * Unchecked build failure whose message goes to the sender. Unresolved adds the item service's
 * resolution status and Privileged adds the refused behavior id, so catchers can branch on the
 * subtype.
 */
package codes.castled.allium.item.library;

import codes.castled.allium.item.ResolutionStatus;

/** A build failure carrying a message for the sender. */
public class ItemBuildException extends RuntimeException {

    public ItemBuildException(final String message) {
        super(message);
    }

    public static final class Unresolved extends ItemBuildException {
        private final ResolutionStatus status;

        public Unresolved(final ResolutionStatus status, final String message) {
            super(message);
            this.status = status;
        }

        public ResolutionStatus status() {
            return this.status;
        }
    }

    public static final class Privileged extends ItemBuildException {
        private final String behavior;

        public Privileged(final String behavior, final String reference) {
            // The message is built here, e.g. "x carries privileged behavior y" for reference x
            // and behavior y.
            super(reference + " carries privileged behavior " + behavior);
            this.behavior = behavior;
        }

        public String behavior() {
            return this.behavior;
        }
    }
}
