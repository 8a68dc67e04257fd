// Stand-in for the server's unbound protocol template.
package net.minecraft.network.protocol;

import java.util.function.Function;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.RegistryFriendlyByteBuf;

public record UnboundProtocol(String id, PacketFlow flow) {
    public ProtocolInfo bind(Function<ByteBuf, RegistryFriendlyByteBuf> decorator) { return new ProtocolInfo(id, flow, decorator); }
}
