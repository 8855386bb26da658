/*
 * Decides whether a session's detection findings should get a player disconnected, and carries out
 * that disconnect on the server thread. configure rebuilds the per-rule allow-join choices, the
 * disconnect mode and the enabled flag from the config. check tests a session's findings against
 * allowed. If any finding is refused, it schedules one task per session, guarded by
 * accessScheduled. That task checks the player again before disconnecting them with a sorted list
 * of the refused finding names.
 */
package codes.castled.allium.modguard;

import codes.castled.allium.scheduler.TaskScheduler;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

final class AccessPolicy {
    private final TaskScheduler scheduler;
    private final ModGuard modGuard;
    /**
     * Keys are lower-cased rule ids and values are their allow-join settings. A rule with no entry
     * falls back to its severity in allowed.
     */
    private final Map<String, Boolean> choices = new HashMap<>();
    final NetworkDisconnect disconnects;
    boolean enabled = true;

    AccessPolicy(Plugin plugin, TaskScheduler scheduler, ModGuard modGuard) {
        this.scheduler = scheduler;
        this.modGuard = modGuard;
        this.disconnects = new NetworkDisconnect(plugin);
    }

    void configure(ConfigurationSection config) {
        // Built separately so that choices is cleared and refilled only after the whole section
        // has been read.
        Map<String, Boolean> next = new HashMap<>();
        ConfigurationSection section = config.getConfigurationSection("access-control.mods");
        if (section != null) {
            for (String id : section.getKeys(false)) {
                // Only an explicit boolean counts; a missing or non-boolean allow-join leaves the
                // rule to the severity default.
                if (section.isBoolean(id + ".allow-join")) {
                    next.put(id.toLowerCase(Locale.ROOT), section.getBoolean(id + ".allow-join"));
                }
            }
        }
        disconnects.configure(NetworkDisconnect.Mode.parse(config.getString("access-control.disconnect-mode", "AUTO")));
        enabled = config.getBoolean("access-control.enabled", true);
        choices.clear();
        choices.putAll(next);
    }

    boolean allowed(String rule, Detection.Severity severity) {
        // An unlisted rule is allowed only at INFO. For example, an unlisted WARNING finding is
        // refused, while a rule set to allow-join: true is allowed at any severity.
        return choices.getOrDefault(rule.toLowerCase(Locale.ROOT), severity == Detection.Severity.INFO);
    }

    void check(ModGuardSession session) {
        if (!enabled || session == null || session.accessScheduled || session.excluded) {
            return;
        }
        boolean refused = session.findings.values().stream().anyMatch(f -> !allowed(f.rule(), f.severity()));
        if (!refused) {
            return;
        }
        // Set before scheduling so that repeated checks on the same session queue only one task
        // until it runs. The task clears the flag first.
        session.accessScheduled = true;
        scheduler.runOnServer(() -> {
            session.accessScheduled = false;
            Player player = Bukkit.getPlayer(session.uuid);
            // Things can change before the task runs: the session may have been replaced, the
            // player may have left or gained op, or the player may now be bypassed.
            if (!enabled || modGuard.session(session.uuid) != session || player == null
                    || !player.isOnline() || player.isOp() || modGuard.bypassed(player)) {
                return;
            }
            // Recomputed because findings may have changed since check. Names are deduplicated,
            // sorted and capped at 8 for the kick message.
            List<String> names = session.findings.values().stream()
                    .filter(f -> !allowed(f.rule(), f.severity())).map(Detection.Finding::name).distinct().sorted().limit(8).toList();
            if (!names.isEmpty()) {
                disconnects.disconnect(player, modGuard.kickMessage(String.join(", ", names), player.getName()));
            }
        });
    }
}
