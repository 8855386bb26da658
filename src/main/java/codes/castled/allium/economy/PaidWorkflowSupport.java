/*
 * Links paid workflows to the economy module. ready checks that the module is present, enabled and
 * has a ready runtime, and the accessors throw SQLException otherwise. committed maps a mutation
 * result to true, false or an exception. prove checks saved receipt evidence and reports I/O
 * failure as SQLException.
 */
package codes.castled.allium.economy;

import codes.castled.allium.PluginStart;
import codes.castled.allium.mail.PlayerDataReceiptProof;
import codes.castled.allium.module.EconomyModule;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.UUID;

public final class PaidWorkflowSupport {
    private PaidWorkflowSupport() {
    }

    public static boolean ready(PluginStart plugin) {
        // Short-circuit order matters: each call runs only after the previous check holds, so a
        // missing manager or a non-EconomyModule gives false instead of throwing.
        return plugin.getModuleManager() != null
                && plugin.getModuleManager().getModule("economy")
                instanceof EconomyModule m
                && m.isEnabled()
                && m.runtime() != null && m.runtime().ready();
    }

    public static EconomyReservations reservations(PluginStart plugin) throws SQLException {
        if (!ready(plugin)) {
            throw new SQLException("paid workflow economy unavailable");
        }
        // The cast holds because ready just matched this same lookup as an EconomyModule.
        return ((EconomyModule) plugin.getModuleManager().getModule("economy")).runtime().reservations();
    }

    public static EconomyRuntime runtime(PluginStart plugin) throws SQLException {
        if (!ready(plugin)) {
            throw new SQLException("paid workflow economy unavailable");
        }
        return ((EconomyModule) plugin.getModuleManager().getModule("economy")).runtime();
    }

    /** @return true for a commit, false for a workflow refusal. */
    public static boolean committed(EconomyResult.Mutation result) throws SQLException {
        // Committed gives true and a WORKFLOW_REFUSED rejection gives false. Any other rejection,
        // an Unknown outcome or any other result type throws; Unknown throws as UnknownCommit,
        // which keeps its operation id.
        if (result instanceof EconomyResult.Committed) {
            return true;
        }
        if (result instanceof EconomyResult.Rejected refused
                && refused.reason().equals("WORKFLOW_REFUSED")) {
            return false;
        }
        if (result instanceof EconomyResult.Rejected refused) {
            throw new SQLException("paid workflow refused: " + refused.reason());
        }
        if (result instanceof EconomyResult.Unknown unknown) {
            throw new UnknownCommit(unknown.operationId());
        }
        throw new SQLException("paid workflow storage unavailable");
    }

    public static void prove(Path file, String operation, String receipt) throws SQLException {
        try {
            // A null or empty receipt means none should exist for the operation, so its absence is
            // verified instead.
            if (receipt == null || receipt.isEmpty()) {
                PlayerDataReceiptProof.verifyAbsent(file, operation);
            } else {
                PlayerDataReceiptProof.verify(file, operation, receipt);
            }
        } catch (IOException failure) {
            throw new SQLException("saved native receipt evidence is unavailable", failure);
        }
    }

    /** Thrown when the outcome of an operation's commit is unknown. */
    public static final class UnknownCommit extends SQLException {
        private final UUID operationId;

        public UnknownCommit(UUID operationId) {
            // Being an SQLException, this is caught by plain SQLException handlers, so code that
            // treats unknown outcomes differently must catch it first.
            super("OUTCOME_UNKNOWN:" + operationId);
            this.operationId = operationId;
        }

        public UUID operationId() {
            return operationId;
        }
    }
}
