// Stand-in for the server's in-memory frame encoder: packets pass through as objects.
package net.minecraft.network;

import io.netty.channel.ChannelOutboundHandlerAdapter;

public class LocalFrameEncoder extends ChannelOutboundHandlerAdapter {
}
