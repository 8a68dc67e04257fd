// Stand-in for the server's in-memory frame decoder: packets pass through as objects.
package net.minecraft.network;

import io.netty.channel.ChannelInboundHandlerAdapter;

public class LocalFrameDecoder extends ChannelInboundHandlerAdapter {
}
