// Stand-in for the server's player-info (tab list) update packet: an entry per player with the
// values its actions carry.
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public final class ClientboundPlayerInfoUpdatePacket implements Packet<Object> {
    public enum Action { ADD_PLAYER, INITIALIZE_CHAT, UPDATE_GAME_MODE, UPDATE_LISTED, UPDATE_LATENCY, UPDATE_DISPLAY_NAME }

    public record Entry(UUID profileId, GameProfile profile, boolean listed, int latency, String gameMode) {}

    private final EnumSet<Action> actions;
    private final List<Entry> entries;

    public ClientboundPlayerInfoUpdatePacket(EnumSet<Action> actions, Collection<ServerPlayer> players) {
        this.actions = EnumSet.copyOf(actions);
        // A player with no connection gets latency 0 here, whereas the server's packet reads the
        // connection's latency without a check.
        this.entries = players.stream().map(p -> new Entry(p.getUUID(), p.getGameProfile(), true,
                p.connection == null ? 0 : p.connection.latency(), p.gameMode.name())).toList();
    }

    public static ClientboundPlayerInfoUpdatePacket createPlayerInitializing(Collection<ServerPlayer> players) {
        return new ClientboundPlayerInfoUpdatePacket(EnumSet.of(Action.ADD_PLAYER, Action.INITIALIZE_CHAT,
                Action.UPDATE_GAME_MODE, Action.UPDATE_LISTED, Action.UPDATE_LATENCY, Action.UPDATE_DISPLAY_NAME), players);
    }

    public EnumSet<Action> actions() { return actions; }
    public List<Entry> entries() { return entries; }

    @Override public String toString() {
        return "PlayerInfoUpdate" + actions + " " + entries.stream().map(e -> e.profile().name()
                + (actions.contains(Action.UPDATE_LATENCY) ? " " + e.latency() + "ms" : "")
                + (actions.contains(Action.ADD_PLAYER) && e.profile().properties().containsKey("textures") ? " (skin)" : ""))
                .collect(Collectors.joining(", "));
    }
}
