/*
 * Runs one bot with the natural engine enabled through gathering, leaving a walled-in spot,
 * fighting and reconnecting. The bot is boxed in by stone, then an exposed log and a buried log
 * are placed. While paused nothing happens. Once resumed, the bot breaks the exposed log with an
 * axe, finds a path out, and kills a zombie. After a disconnect, a connectall and a stop, bots.db
 * still holds the bot's own movement and combat flags.
 */
package me.ixderix.fakepopulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static me.ixderix.fakepopulation.BotControlTest.distance;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

import net.minecraft.world.entity.Entity;
import standin.host.HostPlayer;

class NaturalEngineTest extends StandInTest {
    @Test
    void gathersAnExposedLogWalksOutThroughTheGapAndFightsAZombieUntilItDies() throws Exception {
        start("natural.enabled", true, "natural.pve.attack-cooldown-ms", 350);
        run("fp add Steve");
        // Pausing before the walls and logs go in keeps the engine from acting while the scene is
        // built.
        run("fp pause");
        // Boxed in: stone walls two high, one wall block an exposed log; a buried log under the floor.
        for (String wall : new String[]{"-1 %d 0", "0 %d 1", "0 %d -1", "1 %d 0"})
            for (int y = -60; y <= -59; y++) run("setblock " + String.format(wall, y) + " STONE");
        // Swapping the top stone on the +x side for a log means breaking it leaves only the lower
        // stone, which the bot can step up onto.
        run("setblock 1 -59 0 OAK_LOG");
        run("setblock 1 -62 0 OAK_LOG");
        World world = server.getWorlds().get(0);
        HostPlayer steve = server.player("Steve");
        server.tick(200);
        assertEquals(Material.OAK_LOG, world.getBlockAt(1, -59, 0).getType(), "paused: nothing gathered");
        run("fp pause off");
        assertTrue(server.tickUntil(() -> world.getBlockAt(1, -59, 0).getType() == Material.AIR, 600), "breaks the exposed log");
        assertEquals(Material.STONE_AXE, steve.getInventory().getItemInMainHand().getType());
        // Distance is measured from the centre of the box, so more than 4 means the bot is well
        // outside the walls.
        assertTrue(server.tickUntil(() -> distance(steve, 0.5, 0.5) > 4, 2000), "plans a path out through the gap");
        assertEquals(Material.OAK_LOG, world.getBlockAt(1, -62, 0).getType(), "the buried log is left");

        Location at = steve.getLocation();
        // The zombie is placed two blocks farther from x = 0 on the bot's side, which signum of x
        // picks.
        run("mob ZOMBIE " + (at.getX() + Math.signum(at.getX()) * 2) + " -60 " + at.getZ());
        List<Entity> mobs = server.getServer().overworld().getEntities();
        long end = System.currentTimeMillis() + 4000;
        // The attack cooldown is in milliseconds, so each tick is followed by 50 ms of real sleep,
        // for up to 4 s in total.
        while (!mobs.isEmpty() && System.currentTimeMillis() < end) { server.tick(); Thread.sleep(50); }
        assertTrue(mobs.isEmpty(), "the zombie is fought until it dies");

        run("fp disconnect Steve");
        server.tick(4);
        run("fp connectall");
        server.tick(4);
        // Stopping the server comes before the saved file is read.
        server.stop();
        assertTrue(Files.readString(dir.resolve("plugins/FakePopulation/bots.db")).contains("\ttrue\tfalse"),
                "a bot that was briefly away gets its own movement and combat flags back");
    }
}
