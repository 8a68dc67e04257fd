// Stand-in for the server's pipeline placeholders that a protocol is configured into later.
package net.minecraft.network;

import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOutboundHandlerAdapter;

public final class UnconfiguredPipelineHandler {
    private UnconfiguredPipelineHandler() {}

    public static class Inbound extends ChannelInboundHandlerAdapter {
    }

    public static class Outbound extends ChannelOutboundHandlerAdapter {
    }
}
