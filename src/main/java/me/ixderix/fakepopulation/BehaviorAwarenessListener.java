/*
 * Bukkit listener that hands each chatting player to BehaviorEngine.heard, on whichever thread
 * fires the chat event.
 */
package me.ixderix.fakepopulation;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

final class BehaviorAwarenessListener implements Listener {
    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        BehaviorEngine.heard(event.getPlayer());
    }
}
