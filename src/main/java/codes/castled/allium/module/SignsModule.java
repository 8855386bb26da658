package codes.castled.allium.module;

import codes.castled.allium.PluginStart;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.sign.PaidRepairService;
import codes.castled.allium.sign.PaidSignService;
import codes.castled.allium.sign.SignService;

/**
 * Wires the sign features onto the shared {@link PluginStart}: the {@link SignService}, the
 * {@link PaidRepairService} and the {@link PaidSignService}.
 */
public final class SignsModule extends AbstractModule {

    private SignService signs;
    private PaidRepairService paidRepairs;
    private PaidSignService paidSigns;

    public SignsModule(final PluginStart plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "signs";
    }

    @Override
    public void onEnable() {
        // Paid repair signs are optional; if they cannot start, log and continue without them.
        try {
            this.paidRepairs = new PaidRepairService(plugin);
            this.paidRepairs.enable();
        } catch (final IllegalStateException unavailable) {
            this.paidRepairs = null;
            plugin.logger().warning("Paid repair signs are unavailable: " + unavailable.getMessage());
        }
        this.paidSigns = new PaidSignService(plugin);
        this.paidSigns.enable();
        // The sign service gets the paid-repair service even when it is null, so it must cope
        // without repairs.
        this.signs = new SignService(plugin, this.paidRepairs, this.paidSigns);
        this.signs.enable();
    }

    /** Replaces the sign service with a freshly enabled one. */
    public void reloadSettings() {
        // The replacement is built before the old service closes, so an exception in the
        // constructor leaves the current service running.
        final SignService replacement = new SignService(plugin, this.paidRepairs, this.paidSigns);
        if (this.signs != null) {
            this.signs.close();
        }
        this.signs = replacement;
        // If enable throws, the field already points at the new, unenabled service, and the old
        // one is already closed.
        this.signs.enable();
    }

    @Override
    public void onDisable() {
        // The sign service is closed first because it holds references to both paid services. Its
        // field is not cleared, so signs() still returns the closed instance.
        if (this.signs != null) {
            this.signs.close();
        }
        if (this.paidSigns != null) {
            this.paidSigns.close();
            this.paidSigns = null;
        }
        if (this.paidRepairs != null) {
            this.paidRepairs.close();
            this.paidRepairs = null;
        }
    }

    /** @return the sign service, or {@code null} before enable */
    public SignService signs() {
        return this.signs;
    }

    /** @return the paid-repair service (may be {@code null} if it could not be enabled) */
    public PaidRepairService paidRepairs() {
        return this.paidRepairs;
    }

    /** @return the paid-sign service */
    public PaidSignService paidSigns() {
        return this.paidSigns;
    }
}
