// Stand-in for the server's game packet listener of one player. It keeps what it sends (so a test
// can see a player's packets), sends keep-alives and drops a client that does not answer within
// 15 seconds, and treats a client as not loaded (invulnerable) until it says so.
package net.minecraft.server.network;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import io.netty.channel.ChannelFutureListener;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundKeepAlivePacket;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.phys.Vec3;
import org.bukkit.Bukkit;
import org.bukkit.event.player.PlayerKickEvent;

public class ServerGamePacketListenerImpl implements PacketListener {
    /**
     * Counted in server ticks here (300 ticks is 15 seconds at 20 a second), where the server
     * times keep-alives by the wall clock.
     */
    private static final long KEEP_ALIVE_TICKS = 300;

    protected final MinecraftServer server;
    protected final Connection connection;
    protected ServerPlayer player;
    private int latency;
    private boolean keepAlivePending;
    private long keepAliveChallenge;
    private long keepAliveTick;
    private volatile boolean clientLoaded;
    private double lastGoodX, lastGoodY, lastGoodZ;
    public final List<Packet<?>> sent = new CopyOnWriteArrayList<>();

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        this.latency = cookie.latency();
        this.keepAliveTick = server.getTickCount();
    }

    public ServerPlayer getPlayer() { return player; }
    public void setPlayer(ServerPlayer player) { this.player = player; }
    public int latency() { return latency; }
    public Connection connectionHandle() { return connection; }
    public boolean connectionHasClient() { return connection.client != null; }
    public boolean hasClientLoaded() { return clientLoaded; }
    public void handleAcceptPlayerLoad() { clientLoaded = true; }

    public void tick() { keepConnectionAlive(); }

    protected void keepConnectionAlive() {
        long now = server.getTickCount();
        if (now - keepAliveTick < KEEP_ALIVE_TICKS) return;
        if (keepAlivePending) {
            disconnect("Timed out");
            return;
        }
        keepAlivePending = true;
        keepAliveTick = now;
        keepAliveChallenge = System.nanoTime();
        send(new ClientboundKeepAlivePacket(keepAliveChallenge));
    }

    public void handleKeepAlive(long id) {
        if (keepAlivePending && id == keepAliveChallenge) {
            keepAlivePending = false;
            // The round trip is counted in whole ticks at 50 ms each, where the server measures
            // milliseconds; e.g. latency 100 and an answer 4 ticks after the challenge gives (300
            // + 200) / 4 = 125.
            latency = (int) ((latency * 3 + (server.getTickCount() - keepAliveTick) * 50) / 4);
        }
    }

    public void send(Packet<?> packet) {
        sent.add(packet);
        // The kept list holds only the newest 2000 packets; the server keeps no such list.
        if (sent.size() > 2000) sent.remove(0);
        connection.send(packet);
    }

    /**
     * The listener is ignored and never called, unlike the server, which attaches it to the send's
     * channel future.
     */
    public void send(Packet<?> packet, ChannelFutureListener listener) { send(packet); }

    public void resumeFlushing() {}

    public void teleport(double x, double y, double z, float yaw, float pitch) {
        internalTeleport(new PositionMoveRotation(new Vec3(x, y, z), Vec3.ZERO, yaw, pitch), Set.of());
    }

    public void internalTeleport(PositionMoveRotation target, Set<?> relatives) {
        player.teleportSetPosition(target, relatives);
        resetPosition();
    }

    public void resetPosition() {
        lastGoodX = player.getX();
        lastGoodY = player.getY();
        lastGoodZ = player.getZ();
    }

    public void handleClientCommand(ServerboundClientCommandPacket packet) {
        if (packet.getAction() == ServerboundClientCommandPacket.Action.PERFORM_RESPAWN && player.isDeadOrDying()) {
            server.getPlayerList().respawn(player);
        }
    }

    /**
     * Only client command packets are dispatched and all others are dropped, where the server lets
     * each packet call its own handler.
     */
    @Override public void handle(Packet<?> packet) {
        if (packet instanceof ServerboundClientCommandPacket command) handleClientCommand(command);
    }

    /** A kick: PlayerKickEvent may cancel it; otherwise the player leaves and the message is broadcast. */
    public void disconnect(String reason) {
        if (player.isRemoved()) return;
        org.bukkit.entity.Player bukkit = (org.bukkit.entity.Player) player.getBukkitEntity();
        PlayerKickEvent event = new PlayerKickEvent(bukkit, reason, "\u00a7e" + player.getScoreboardName() + " left the game");
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        Bukkit.getLogger().info(player.getScoreboardName() + " was kicked: " + event.getReason());
        connection.disconnect(event.getReason());
        String quit = server.getPlayerList().remove(player, event.getLeaveMessage());
        if (quit != null && !quit.isEmpty()) Bukkit.broadcastMessage(quit);
    }
}
