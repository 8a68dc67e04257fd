/*
 * Saves Steve and Bob, restarts with fluctuations on, and then samples the set of online bots in
 * real time. The test checks that saved bots return one per change, that the 60-second minimum
 * online time keeps them, and that losing a free slot forces one out. It also checks that a bot
 * that just left is held offline so a new name takes its place, and that every change is announced
 * to the real player.
 */
package me.ixderix.fakepopulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import standin.host.HostPlayer;
import standin.host.StandInServer;

/** Job 25 (and job 2's gradual return of saved bots while fluctuations run). */
class PopulationFluctuationTest extends StandInTest {
    /**
     * The last set of online bot names seen, empty at first; nextChange compares against it and
     * then replaces it.
     */
    private Set<String> bots = Set.of();

    @Test
    void botCountRisesAndFallsWithinFreeSlotsKeepingOnlineAndOfflineTimes() throws Exception {
        start();
        run("fp add Steve");
        run("fp add Bob");
        // Stopping here keeps Steve and Bob saved for the restart with new options.
        server.stop();
        // 5 slots, 1 real player and 2 reserved leave room for 2 bots although maximum-online is 8.
        StandInServer.Options options = new StandInServer.Options();
        options.maxPlayers = 5;
        start(options, "population.fluctuations.enabled", true, "population.fluctuations.startup-delay-seconds", 1,
                "population.fluctuations.minimum-interval-seconds", 1, "population.fluctuations.maximum-interval-seconds", 1,
                "population.fluctuations.minimum-online", 1, "population.fluctuations.maximum-online", 8,
                "population.fluctuations.reserve-real-player-slots", 2, "population.fluctuations.minimum-online-seconds", 60,
                "population.fluctuations.minimum-offline-seconds", 60,
                "population.messages.join", "&a+ %player%", "population.messages.quit", "&c- %player%");
        HostPlayer alex = server.join("Alex", true);
        // Saved bots come back one a change (not all at start), then both are too new to leave.
        String first = nextChange(3000), second = nextChange(3000);
        assertEquals(Set.of("+Steve", "+Bob"), Set.of(first, second));
        assertEquals("", nextChange(1500));
        // A second real player leaves one slot: a bot goes even though it is new.
        run("join Bea");
        String left = nextChange(3000);
        assertTrue(left.startsWith("-"), left);
        // Room again: the bot that left is held offline and Steve or Bob is online, so a new name joins.
        run("quit Bea");
        // Bea leaving frees a slot again, and the bot that left is still within its 60 seconds
        // offline.
        String newcomer = nextChange(3000);
        assertTrue(newcomer.startsWith("+") && !Set.of("Steve", "Bob").contains(newcomer.substring(1)), newcomer);
        for (String event : List.of(first, second, left, newcomer))
            assertTrue(alex.messages().contains((event.startsWith("+") ? "§a+ " : "§c- ") + event.substring(1)), alex.messages().toString());
    }

    /** Ticks in real time until the set of online bots changes (by one) or ms pass; "" when it stays. */
    private String nextChange(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // Each sample lets 50 ms of real time pass, since the intervals and durations are set
            // in seconds.
            server.runFor(50);
            // Bots are online players that have no client, which separates them from Alex and Bea.
            Set<String> now = server.getOnlinePlayers().stream().filter(p -> !((HostPlayer) p).hasClient())
                    .map(p -> p.getName()).collect(Collectors.toSet());
            if (now.equals(bots)) continue;
            Set<String> joined = new HashSet<>(now), gone = new HashSet<>(bots);
            joined.removeAll(bots);
            gone.removeAll(now);
            // More than one join or leave within a single sample fails the test, because the
            // checks expect changes one at a time.
            assertEquals(1, joined.size() + gone.size(), bots + " -> " + now);
            bots = now;
            return joined.isEmpty() ? "-" + gone.iterator().next() : "+" + joined.iterator().next();
        }
        return "";
    }
}
