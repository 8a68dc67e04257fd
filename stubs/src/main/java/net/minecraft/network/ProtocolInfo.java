// Stand-in for the server's ProtocolInfo: a bound protocol (the stand-in encodes no bytes).
package net.minecraft.network;

import java.util.function.Function;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.protocol.PacketFlow;

public record ProtocolInfo(String id, PacketFlow flow, Function<ByteBuf, RegistryFriendlyByteBuf> decorator) {
}
