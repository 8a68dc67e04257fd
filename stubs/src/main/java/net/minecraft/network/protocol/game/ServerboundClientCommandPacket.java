// Stand-in for the server's client command packet (respawn request).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public final class ServerboundClientCommandPacket implements Packet<Object> {
    public enum Action { PERFORM_RESPAWN, REQUEST_STATS }

    private final Action action;

    public ServerboundClientCommandPacket(Action action) { this.action = action; }

    public Action getAction() { return action; }
}
