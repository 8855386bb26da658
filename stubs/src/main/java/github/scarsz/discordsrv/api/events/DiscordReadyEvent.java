// Stand-in for DiscordSRV (github.scarsz.discordsrv.api.events.DiscordReadyEvent): DiscordSRV's connection to Discord is ready.
package github.scarsz.discordsrv.api.events;

public class DiscordReadyEvent {
}
