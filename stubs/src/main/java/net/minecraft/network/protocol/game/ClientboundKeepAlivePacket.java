// Stand-in for the server's keep-alive packet; a client answers it with the same id.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundKeepAlivePacket(long id) implements Packet<Object> {
}
