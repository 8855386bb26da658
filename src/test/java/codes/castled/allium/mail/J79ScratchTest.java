package codes.castled.allium.mail;

import codes.castled.allium.HostRun;
import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.dependencies.jda.api.entities.*;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class J79ScratchTest {
    @TempDir Path server;

    @Test
    void run() throws Exception {
        HostRun.writeConfig(server, t -> t.replace("    list: {}\n", "    list:\n      default:\n        discord-channel-id: '100000000000000001'\n        aliases: [g, global, shout]\n"));
        try (HostRun run = HostRun.start(server, "DiscordSRV")) {
            run.lines("join Alice", "join Bob", "op Alice", "perm Bob allium.channel.join.default.write", "perm Bob allium.me",
                "Bob: hello everyone", "wait 0.5", "Alice: hi there", "wait 0.5", "Bob: /me dances", "wait 0.5");
            DiscordSRV d = DiscordSRV.getPlugin();
            TextChannel ch = d.getMainTextChannel();
            System.out.println("CHID " + ch.getId());
            for (Message m : ch.getMessages()) System.out.println("DISCORD " + m.getId() + " " + m.getContentDisplay());
            User u = d.getJda().addUser("Zed", false);
            d.receive(ch, u, new Member(u, "Zeddy"), "hello from discord");
            run.lines("wait 0.5");
            String id = run.said("console").lines().filter(l -> l.contains("Bob: hello everyone")).findFirst().get().replaceAll(".*\\[([^\\]]+)\\]$", "$1");
            run.lines("Alice: /delmsg " + id, "wait 1");
            for (Message m : ch.getMessages()) System.out.println("DISCORD2 " + m.getId() + " " + m.getContentDisplay());
            System.out.println(run.host.transcript());
        }
    }
}
