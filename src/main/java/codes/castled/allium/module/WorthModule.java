/*
 * Sets up item valuation and selling. onEnable loads a WorthService and turns any failure into an
 * IllegalStateException, then builds a SellService on it, registers the worth, sell and setworth
 * commands, and logs what was loaded. onDisable closes the sale service before disabling valuation
 * and nulls each field, so a second call does nothing. reloadSettings delegates to
 * WorthService.reload.
 */
package codes.castled.allium.module;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.worth.SellCommand;
import codes.castled.allium.command.worth.SetWorthCommand;
import codes.castled.allium.command.worth.WorthCommand;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.economy.PaidWorkflowSupport;
import codes.castled.allium.worth.SellService;
import codes.castled.allium.worth.WorthService;

/** Item valuation layer with a sale service. */
public final class WorthModule extends AbstractModule {
  private WorthService worth;
  private SellService sell;

  public WorthModule(PluginStart plugin) {
    super(plugin);
  }

  @Override
  public String getName() {
    return "worth";
  }

  @Override
  public void onEnable() {
    worth = new WorthService(plugin);
    try {
      worth.enable();
    } catch (Exception invalid) {
      // Clearing the field makes onDisable skip worth and makes reloadSettings report true, as if
      // the module were not enabled.
      worth = null;
      throw new IllegalStateException("worth.yml could not be read", invalid);
    }
    sell = new SellService(plugin, worth);
    sell.enable();
    plugin.getCommandManager().register(new WorthCommand(plugin, worth, sell));
    plugin.getCommandManager().register(new SellCommand(plugin, worth, sell));
    plugin.getCommandManager().register(new SetWorthCommand(plugin, worth));
    // A confirmBulkSeconds of 0 or less is logged as immediate selling. The economy warning is
    // appended only when PaidWorkflowSupport.ready returns false.
    plugin
        .logger()
        .info(
            "Worth enabled: "
                + worth.settings().prices().size()
                + " item prices, "
                + worth.settings().multipliers().size()
                + " multiplier(s), bulk sales "
                + (worth.settings().confirmBulkSeconds() > 0
                    ? "confirmed within " + worth.settings().confirmBulkSeconds() + "s."
                    : "sold at once.")
                + (PaidWorkflowSupport.ready(plugin)
                    ? ""
                    : " The economy is not running, so /sell is unavailable."));
  }

  @Override
  public void onDisable() {
    // Sell is closed first because it was built on the worth service, reversing the order of
    // creation.
    if (sell != null) {
      sell.close();
      sell = null;
    }
    if (worth != null) {
      worth.disable();
      worth = null;
    }
  }

  public WorthService worth() {
    return worth;
  }

  public SellService sell() {
    return sell;
  }

  /**
   * @return whether the settings reloaded successfully, or true when the module is not enabled
   */
  public boolean reloadSettings() {
    // Returns true while worth is null: before onEnable, after a failed load, or after onDisable.
    return worth == null || worth.reload();
  }
}
