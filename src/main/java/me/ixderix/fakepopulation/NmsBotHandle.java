/*
 * Holds final references to one fake player's server objects: the ServerPlayer, its connection,
 * the fake channel, the game packet listener and the Bukkit player. respawn builds a new instance
 * instead of changing an existing one.
 */
package me.ixderix.fakepopulation;

import org.bukkit.entity.Player;

final class NmsBotHandle {
    final Object serverPlayer;
    final Object connection;
    final Object channel;
    final Object packetListener;
    final Player bukkitPlayer;

    NmsBotHandle(Object serverPlayer, Object connection, Object channel, Object packetListener, Player bukkitPlayer) {
        this.serverPlayer = serverPlayer;
        this.connection = connection;
        this.channel = channel;
        this.packetListener = packetListener;
        this.bukkitPlayer = bukkitPlayer;
    }
}
