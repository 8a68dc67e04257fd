// Stand-in for the server's PlayerList. placeNewPlayer runs the login and join (PlayerLoginEvent,
// PlayerJoinEvent and its broadcast, tab-list packets); remove fires PlayerQuitEvent and returns
// its message, leaving the broadcast to the caller; respawn replaces a dead player in place.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import standin.host.HostPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayerByName(String name) {
        return players.stream().filter(p -> p.getScoreboardName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public ServerPlayer getPlayer(UUID id) {
        return players.stream().filter(p -> p.getUUID().equals(id)).findFirst().orElse(null);
    }

    /** A login refused by a PlayerLoginEvent listener closes the connection and throws. */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        ServerGamePacketListenerImpl listener = new ServerGamePacketListenerImpl(server, connection, player, cookie);
        player.connection = listener;
        connection.setListener(listener);
        Player bukkit = (Player) player.getBukkitEntity();
        PlayerLoginEvent login = new PlayerLoginEvent(bukkit);
        Bukkit.getPluginManager().callEvent(login);
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            connection.disconnect(login.getKickMessage());
            Bukkit.getLogger().info(player.getScoreboardName() + " lost connection: " + login.getKickMessage());
            // The server only disconnects a refused login; throwing here means callers of
            // placeNewPlayer must expect an exception.
            throw new IllegalStateException("Login refused (" + login.getResult() + "): " + login.getKickMessage());
        }
        List<ServerPlayer> others = new ArrayList<>(players);
        players.add(player);
        Bukkit.getLogger().info(player.getScoreboardName() + "[" + (connection.getRemoteAddress() == null ? "local" : connection.getRemoteAddress()) + "] logged in at "
                + String.format(java.util.Locale.ROOT, "(%.1f, %.1f, %.1f)", player.getX(), player.getY(), player.getZ()));
        broadcastAll(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(player)));
        if (!others.isEmpty()) listener.send(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(others));
        PlayerJoinEvent join = new PlayerJoinEvent(bukkit, "\u00a7e" + player.getScoreboardName() + " joined the game");
        Bukkit.getPluginManager().callEvent(join);
        if (join.getJoinMessage() != null && !join.getJoinMessage().isEmpty()) Bukkit.broadcastMessage(join.getJoinMessage());
    }

    public String remove(ServerPlayer player) {
        return remove(player, "\u00a7e" + player.getScoreboardName() + " left the game");
    }

    /** Throws "Already retired" for a player that was removed before. */
    public String remove(ServerPlayer player, String leaveMessage) {
        if (player.isRemoved() || !players.contains(player)) throw new IllegalStateException("Already retired");
        PlayerQuitEvent quit = new PlayerQuitEvent((Player) player.getBukkitEntity(), leaveMessage);
        Bukkit.getPluginManager().callEvent(quit);
        players.remove(player);
        player.remove();
        player.level().getWaypointManager().untrackWaypoint(player);
        Bukkit.getLogger().info(player.getScoreboardName() + " lost connection: Disconnected");
        return quit.getQuitMessage();
    }

    /** A new player object at the level's spawn, on the same connection and Bukkit object. */
    public ServerPlayer respawn(ServerPlayer dead) {
        ServerLevel level = server.overworld();
        ServerPlayer fresh = new ServerPlayer(server, level, dead.getGameProfile(), dead.clientInformation);
        fresh.gameMode = dead.gameMode;
        fresh.connection = dead.connection;
        if (dead.connection != null) dead.connection.setPlayer(fresh);
        HostPlayer bukkit = (HostPlayer) dead.getBukkitEntity();
        fresh.setBukkitEntity(bukkit);
        bukkit.setHandle(fresh);
        int index = players.indexOf(dead);
        if (index >= 0) players.set(index, fresh);
        dead.remove();
        return fresh;
    }

    public void broadcastAll(Packet<?> packet) {
        for (ServerPlayer player : players) if (player.connection != null) player.connection.send(packet);
    }

    public void tick() {
        for (ServerPlayer player : players) {
            player.tick();
            if (player.connection != null) player.connection.tick();
        }
    }
}
