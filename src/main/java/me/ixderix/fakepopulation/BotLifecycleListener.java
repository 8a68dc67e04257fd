/*
 * Passes the deaths of fake players on to the bot manager's handleBotDeath and ignores the deaths
 * of all other players.
 */
package me.ixderix.fakepopulation;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

final class BotLifecycleListener implements Listener {
    private final FakeBotManager manager;

    BotLifecycleListener(FakeBotManager manager) {
        this.manager = manager;
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        if (!manager.isFake(player)) return;

        manager.handleBotDeath(player);
    }
}
