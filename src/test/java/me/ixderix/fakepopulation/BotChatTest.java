/*
 * Checks how bot chat reaches players when StandInServer provides other plugins. With CMI present
 * and its integration on, lines go through AsyncPlayerChatEvent, so a listener's format,
 * recipients and cancellation decide who sees what. With only LuckPerms, the group's prefix leads
 * the line.
 */
package me.ixderix.fakepopulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.junit.jupiter.api.Test;

import standin.host.HostPlayer;
import standin.host.StandInServer;

class BotChatTest extends StandInTest {
    @Test
    void withCmiBotChatGoesThroughTheChatEventAndItsFormat() throws Exception {
        StandInServer.Options options = new StandInServer.Options();
        options.standIns.add("CMI");
        start(options, "chat.cmi-integration", true);
        HostPlayer alex = server.join("Alex", false), bob = server.join("Bob", false);
        run("fp add Steve");
        run("fp add Sam");
        List<String> seen = new ArrayList<>();
        // Plays CMI's chat formatting: its own format, Bob left out, "secret" cancelled.
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler public void onChat(AsyncPlayerChatEvent event) {
                seen.add(event.getPlayer().getName() + ": " + event.getMessage());
                event.setFormat("&7[CMI] %s: %s");
                event.getRecipients().remove(bob);
                event.setCancelled(event.getMessage().equals("secret"));
            }
        }, server.getPluginManager().getPlugin("CMI"));
        // Join and add messages are cleared so that only chat lines are compared.
        for (HostPlayer p : List.of(alex, bob, server.player("Sam"))) p.messages().clear();

        assertTrue(has(run("fp chat Steve hello all"), "Message sent."));
        run("fp chat Steve secret");
        // A message starting with a slash is refused with the not-found reply and never reaches
        // the event.
        assertTrue(has(run("fp chat Steve /op Steve"), "Fake player not found."));
        assertEquals(List.of("Steve: hello all", "Steve: secret"), seen);
        // Alex gets the listener's format with the & code turned into §. Bob was removed from the
        // recipients, and the bot Sam gets nothing.
        assertEquals(List.of("\u00a77[CMI] Steve: hello all"), alex.messages());
        assertEquals(List.of(), bob.messages());
        assertEquals(List.of(), server.player("Sam").messages());
    }

    @Test
    void withoutCmiTheLuckPermsPrefixLeadsTheLine() throws Exception {
        StandInServer.Options options = new StandInServer.Options();
        options.standIns.add("LuckPerms");
        start(options, "luckperms.group", "vip");
        HostPlayer alex = server.join("Alex", false);
        run("fp add Steve");
        server.tick(21);
        // Join messages are cleared so only the chat line is left.
        alex.messages().clear();
        assertTrue(has(run("fp chat Steve hi"), "Message sent."));
        // The vip group's prefix leads the line, followed by the name and the message.
        assertEquals(List.of("\u00a76[VIP] Steve: hi"), alex.messages());
    }
}
