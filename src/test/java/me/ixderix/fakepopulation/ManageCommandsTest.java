/*
 * Drives the /fp commands from the console and as joined players, and checks the reply lines and
 * the debug line, which has the form "live=… saved=… target=… paused=…". Each test starts a new
 * server through StandInTest.start, sometimes with pairs of config keys and values. The tests
 * cover help and menu dispatch, the permission refusal, disconnect versus delete, the bulk
 * commands, list and teleport, commands run as a bot, pause, the population target, reload, the
 * spawn point, and how arguments are parsed. "live" counts bots online now and "saved" counts bots
 * kept in storage, so the two numbers show whether a command only disconnected a bot or also
 * forgot it.
 */
package me.ixderix.fakepopulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.host.HostPlayer;

class ManageCommandsTest extends StandInTest {
    @Test
    void fpOpensMenuForPlayersAndHelpOtherwiseAndRefusesWithoutPermission() throws Exception {
        start();
        assertTrue(has(run("fp"), "/fp add <name> - Add a named fake player"));
        assertTrue(has(run("fp help"), "/fp reload - Reload configuration"));
        // An unknown subcommand prints help, just as bare "fp" and "fp help" do.
        assertTrue(has(run("fp frobnicate"), "/fp list - List online fake players"));
        server.join("Alex", true);
        // Alex, joined with true, gets the main menu instead of help, with Add Random Player in
        // slot 10.
        assertTrue(has(run("as Alex fp"), "opened menu \"FakePopulation 1.9.0\": 10=Add Random Player"));
        HostPlayer bob = server.join("Bob", false);
        run("as Bob fp help");
        // Bob, joined with false, receives only the refusal; the join broadcast lines are filtered
        // out before comparing.
        assertEquals(List.of("§cYou do not have permission."), bob.messages().stream().filter(m -> !m.contains("joined")).toList());
    }

    @Test
    void removeForgetsDisconnectKeepsAndBulkCommands() throws Exception {
        start();
        run("fp add Steve");
        run("fp add Alex_B");
        assertTrue(has(run("fp disconnect Steve"), "Disconnected Steve (still saved)."));
        assertTrue(has(run("fp delete Alex_B"), "Removed Alex_B."));
        // Steve is still saved but offline, and Alex_B is gone from both counts.
        assertTrue(has(run("fp debug"), "live=0 saved=1"));
        assertTrue(has(run("fp connectall"), "Connected 1 saved fake players."));
        run("fp add Alex_B");
        assertTrue(has(run("fp disconnectall"), "Disconnected 2 fake players."));
        assertTrue(has(run("fp debug"), "live=0 saved=2"));
        // restore brings back both saved bots, reporting the same way as connectall.
        assertTrue(has(run("fp restore"), "Connected 2 saved fake players."));
        assertTrue(has(run("fp removeall"), "Removed 2 fake players."));
        assertTrue(has(run("fp debug"), "live=0 saved=0"));
        run("fp add Steve");
        run("fp disconnect Steve");
        assertTrue(has(run("fp remove Steve"), "Removed Steve."));
        // remove also works on a bot that is offline, and it clears the saved record too.
        assertTrue(has(run("fp debug"), "live=0 saved=0"));
    }

    @Test
    void listShowsBotsAndTpMovesPlayersOnly() throws Exception {
        start();
        HostPlayer alex = server.join("Alex", true);
        run("fp add Steve");
        run("fp add Herobrine2");
        run("fp combat Herobrine2 on");
        // Two ticks let the combat toggle show in the state, which then reads COMBAT/WANDER.
        server.tick(2);
        List<String> list = run("fp list");
        // The header counts live bots, and each line gives the name, the state in brackets, and
        // the movement and combat flags.
        assertEquals(List.of("Fake players (2):", "- Steve [WANDER] move=true combat=false",
                "- Herobrine2 [COMBAT/WANDER] move=true combat=true"), list);
        run("tp Alex 30 -60 30");
        assertTrue(has(run("as Alex fp tp Steve"), "Teleported to Steve."));
        Location steve = server.player("Steve").getLocation();
        assertEquals(steve.getX(), alex.getLocation().getX(), 1e-9);
        // Only x and z are compared, so the test does not check the height the player lands at.
        assertEquals(steve.getZ(), alex.getLocation().getZ(), 1e-9);
        // From the console the teleport is refused, because it needs a player to move.
        assertEquals(List.of("Players only."), run("fp tp Steve"));
    }

    @Test
    void botcmdRunsTheCommandAsTheBot() throws Exception {
        start();
        HostPlayer alex = server.join("Alex", true);
        run("fp add Steve");
        assertTrue(has(run("fp botcmd Steve msg Alex one"), "Command sent."));
        // The "command" form accepts a leading slash and keeps every word of the message.
        assertTrue(has(run("fp command Steve /msg Alex two two"), "Command sent."));
        assertTrue(alex.messages().containsAll(List.of("§7§oSteve whispers to you: one", "§7§oSteve whispers to you: two two")));
    }

    @Test
    void pauseStopsBehaviourNaturalEngineAndTargetUntilResumed() throws Exception {
        // With maintenance every 20 ticks, 100 ticks give the engine several chances to act if
        // pause did not hold it.
        start("natural.enabled", true, "connection.keepalive-maintenance-ticks", 20);
        run("fp add Steve");
        assertTrue(has(run("fp pause"), "Behavior engine paused."));
        run("fp target 2");
        String at = server.player("Steve").getLocation().toString();
        server.tick(100);
        assertEquals(at, server.player("Steve").getLocation().toString());
        // target=2 is stored while paused, but live stays 1, so pause also holds back population
        // growth.
        assertTrue(has(run("fp debug"), "live=1 saved=1 target=2 paused=true"));
        assertTrue(has(run("fp pause off"), "Behavior engine resumed."));
        server.tick(100);
        assertFalse(at.equals(server.player("Steve").getLocation().toString()));
        // Once resumed, the bot moves and the second bot the target asks for is added.
        assertTrue(has(run("fp debug"), "live=2"));
    }

    @Test
    void targetKeepsPopulationFiveAtATimeNewestRemovedFirst() throws Exception {
        // Bots are added in batches: none after 19 ticks, five after 20 (the header plus five
        // lines), and all seven after the next 20.
        start("connection.keepalive-maintenance-ticks", 5);
        run("fp target 7");
        server.tick(19);
        assertTrue(has(run("fp debug"), "live=0"));
        server.tick(1);
        List<String> first = run("fp list");
        assertEquals(6, first.size());
        server.tick(20);
        assertTrue(has(run("fp debug"), "live=7 saved=7"));
        run("fp target 3");
        server.tick(20);
        // Cutting from 7 to 3 removes four bots in one pass, keeping the first three that were
        // added; the header count changes from (5) to (3).
        assertEquals(first.subList(0, 4).stream().map(l -> l.replace("(5)", "(3)")).toList(), run("fp list"));
        // Bots removed by lowering the target stay saved, so saved remains 7.
        assertTrue(has(run("fp debug"), "live=3 saved=7"));
    }

    @Test
    void reloadRereadsConfigAndDebugReportsState() throws Exception {
        start();
        run("fp target 9");
        configure("population.target", 4);
        // Reload drops the target of 9 that was set by command and takes 4 from the config file.
        assertTrue(has(run("fp reload"), "FakePopulation 1.9.0 configuration reloaded."));
        run("fp add Steve");
        run("fp pause on");
        assertEquals(List.of("FakePopulation 1.9.0 | live=1 saved=1 target=4 paused=true"), run("fp debug"));
    }

    @Test
    void setspawnSavesPlayerSpotAndClearspawnTurnsItOff() throws Exception {
        start();
        server.join("Alex", true);
        run("tp Alex 40.5 -60 -12.5");
        // The console has no location, so setspawn refuses to run without a player.
        assertEquals(List.of("Only a player can set the fake-player spawn point."), run("fp setspawn"));
        assertTrue(has(run("as Alex fp setspawn"), "Fake-player spawn point saved!"));
        File file = dir.resolve("plugins/FakePopulation/config.yml").toFile();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        assertTrue(config.getBoolean("population.spawn-point.enabled"));
        assertEquals("world", config.getString("population.spawn-point.world"));
        assertEquals(40.5, config.getDouble("population.spawn-point.x"));
        // The saved spot is Alex's x and z; the y value is not checked.
        assertEquals(-12.5, config.getDouble("population.spawn-point.z"));
        assertTrue(has(run("fp clearspawn"), "Custom fake-player spawn point cleared."));
        // clearspawn sets enabled to false in the file, and the test does not read the saved
        // coordinates afterwards.
        assertFalse(YamlConfiguration.loadConfiguration(file).getBoolean("population.spawn-point.enabled"));
    }

    @Test
    void commandArgumentsAreParsedClampedAndToggled() throws Exception {
        start();
        run("fp target 4");
        // A value that is not a number leaves the previous target of 4 in place.
        assertTrue(has(run("fp target abc"), "Population target set to 4."));
        // A negative target is clamped to 0.
        assertTrue(has(run("fp target -5"), "Population target set to 0."));
        run("fp pause on");
        // A word the command does not recognise counts as off, while "yes" counts as on, and a
        // bare "pause" flips the current state.
        assertTrue(has(run("fp pause maybe"), "Behavior engine resumed."));
        assertTrue(has(run("fp pause yes"), "Behavior engine paused."));
        assertTrue(has(run("fp pause"), "Behavior engine resumed."));
        assertTrue(has(run("fp random abc"), "Added 1/1 fake players."));
        // Both a word that is not a number and 0 fall back to adding a single bot.
        assertTrue(has(run("fp random 0"), "Added 1/1 fake players."));
        // A request for 200 is capped at 50, and in this setup only 18 of those were added.
        assertTrue(has(run("fp random 200"), "Added 18/50 fake players."));
        run("fp add Steve");
        assertTrue(has(run("fp combat Steve enabled"), "Combat updated."));
        assertTrue(has(run("fp movement Steve 0"), "Movement updated."));
        // "enabled" reads as on and "0" as off; with movement off the bot's state is IDLE.
        assertTrue(has(run("fp list"), "- Steve [IDLE] move=false combat=true"));
        assertTrue(has(run("fp add"), "Usage: /fp add <name>"));
        assertTrue(has(run("fp botcmd Steve"), "Usage: /fp botcmd <bot> <command>"));
    }
}
