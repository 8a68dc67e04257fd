// Stand-in for the server's PacketListener: what a connection hands its incoming packets to.
package net.minecraft.network;

import net.minecraft.network.protocol.Packet;

public interface PacketListener {
    void handle(Packet<?> packet);
}
