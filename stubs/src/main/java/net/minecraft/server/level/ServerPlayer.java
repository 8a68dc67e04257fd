// Stand-in for the server's ServerPlayer: a player in a level, with its connection. Its Bukkit
// view is standin.host.HostPlayer; a fake player is one whose connection has no client.
package net.minecraft.server.level;

import java.util.Set;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.waypoints.WaypointTransmitter;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.PlayerInventory;
import standin.host.HostInventory;

public class ServerPlayer extends Player implements WaypointTransmitter {
    public final MinecraftServer server;
    public final ClientInformation clientInformation;
    public ServerGamePacketListenerImpl connection;
    public volatile GameMode gameMode = GameMode.SURVIVAL;
    public volatile boolean sneaking, sprinting, canPickupItems = true;
    public volatile int foodLevel = 20;
    public volatile float saturation = 5f, exhaustion;
    public final PlayerInventory inventory = HostInventory.forPlayer();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation information) {
        super(level, profile);
        this.server = server;
        this.clientInformation = information;
        Vec3 spawn = level.getSharedSpawnPos();
        setPos(spawn.x(), spawn.y(), spawn.z());
    }

    public ServerLevel serverLevel() { return level; }

    public void teleportSetPosition(PositionMoveRotation target, Set<?> relatives) {
        // The relatives set is ignored, so every field is taken as absolute, whereas the server
        // resolves the flagged fields against the current position.
        snapTo(target.position(), target.yRot(), target.xRot());
        setDeltaMovement(target.deltaMovement());
    }

    /** Creative and spectator players, and players whose client has not loaded, take no damage. */
    @Override protected boolean isInvulnerable() {
        return gameMode == GameMode.CREATIVE || gameMode == GameMode.SPECTATOR || connection == null || !connection.hasClientLoaded();
    }

    /** Fires PlayerDeathEvent and broadcasts its message; the player stays until it respawns. */
    @Override public void die(Entity killer) {
        // Unlike the server's die, this stub drops no inventory and awards no death statistics.
        String cause = killer == null ? " died"
                : " was slain by " + (killer instanceof Player p ? p.getScoreboardName() : killer.getTypeName());
        PlayerDeathEvent event = new PlayerDeathEvent((org.bukkit.entity.Player) getBukkitEntity(), getScoreboardName() + cause);
        Bukkit.getPluginManager().callEvent(event);
        if (event.getDeathMessage() != null && !event.getDeathMessage().isEmpty()) Bukkit.broadcastMessage(event.getDeathMessage());
    }
}
