/*
 * Starts the plugin alongside LuckPerms and TAB with luckperms.group set to vip, then adds bots. A
 * bot that has no rank when the periodic pass runs is put into vip and saved in LuckPerms'
 * users.yml, and TAB reports that group for it. A bot that was given another group first is left
 * out of the file, and TAB shows that group for it. When the configured group does not exist in
 * LuckPerms, each new bot fails but the warning is printed only once.
 */
package me.ixderix.fakepopulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.UUID;

import me.neznamy.tab.api.TabAPI;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.node.types.InheritanceNode;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.host.StandInServer;

class LuckPermsTest extends StandInTest {
    @Test
    void newBotsGetTheGroupUnlessRankedAndTabGetsTheHighest() throws Exception {
        StandInServer.Options options = new StandInServer.Options();
        options.standIns.addAll(List.of("LuckPerms", "TAB"));
        start(options, "luckperms.group", "vip");
        run("fp add Steve");
        run("fp add Sam");
        UUID steve = server.player("Steve").getUniqueId(), sam = server.player("Sam").getUniqueId();
        // An admin gives Sam a rank before the plug-in's once-a-second pass.
        LuckPermsProvider.get().getUserManager().loadUser(sam, "Sam").join().data().add(InheritanceNode.builder("admin").build());
        // Twenty-one ticks carry the server past the first once-a-second pass.
        server.tick(21);

        YamlConfiguration users = YamlConfiguration.loadConfiguration(dir.resolve("plugins/LuckPerms/users.yml").toFile());
        assertEquals(List.of("vip"), users.getStringList("users." + steve + ".groups"));
        // Sam has no entry at all in the saved users file, so the plugin wrote nothing for a bot
        // that already had a rank.
        assertFalse(users.contains("users." + sam));
        assertEquals("vip", TabAPI.getInstance().getPlayer(steve).getGroup());
        // TAB shows admin for Sam, the group added in memory, and not the configured vip.
        assertEquals("admin", TabAPI.getInstance().getPlayer(sam).getGroup());

        // A group LuckPerms lacks fails for each new bot but warns once.
        configure("luckperms.group", "mvp");
        run("fp reload");
        run("fp add Tom");
        run("fp add Ann");
        server.tick(22);
        // Tom and Ann both fail to get mvp, yet exactly one warning line mentions it.
        assertEquals(1, server.output().stream().filter(l -> l.contains("Could not apply luckperms-save")
                && l.contains("Unknown fallback LuckPerms group: mvp")).count());
    }
}
