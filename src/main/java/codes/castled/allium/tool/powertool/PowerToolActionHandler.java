package codes.castled.allium.tool.powertool;

/**
 * Executes one {@link PowerToolAction}.
 */
@FunctionalInterface
public interface PowerToolActionHandler {

    /**
     * @return {@code true} when the action happened; {@code false} when it
     *         did not
     */
    boolean execute(PowerToolContext context, PowerToolAction action);
}
