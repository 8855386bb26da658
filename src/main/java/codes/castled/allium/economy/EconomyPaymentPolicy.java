/*
 * Decides whether a sender may pay a recipient directly. The recipient's stored accept_payments
 * value overrides the settings default, and a missing row or NULL keeps the default.
 */
package codes.castled.allium.economy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

/** Direct-payment acceptance and ignore exclusion. */
public final class EconomyPaymentPolicy {
    private EconomyPaymentPolicy() {}
    public static boolean permits(Connection c, UUID sender, UUID recipient, EconomySettings settings) throws SQLException {
        boolean accept=settings.defaultAcceptance();
        try (PreparedStatement s=c.prepareStatement("SELECT accept_payments FROM allium_preferences WHERE uuid=?")) {
            s.setString(1,recipient.toString()); try (ResultSet r=s.executeQuery()) { if(r.next()) { boolean stored=r.getBoolean(1); if(!r.wasNull()) accept=stored; } }
        }
        // When ignores are excluded, any row recording that the recipient ignores the sender
        // refuses the payment.
        if(!accept) return false; if(settings.excludesIgnore()) { try (PreparedStatement s=c.prepareStatement("SELECT 1 FROM allium_ignores WHERE owner=? AND ignored=?")) { s.setString(1,recipient.toString()); s.setString(2,sender.toString()); try (ResultSet r=s.executeQuery()) { if(r.next()) return false; } } }
        return true;
    }
}
