// Stand-in for the server's Connection: the end of a client's wire. Clientbound packets go to the
// channel (a fake player's in-memory channel, read by whoever drains it) or, for a player the host
// plays, straight to the host's client.
package net.minecraft.network;

import java.net.SocketAddress;
import java.util.function.Consumer;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

public class Connection extends SimpleChannelInboundHandler<Packet<?>> {
    private final PacketFlow receiving;
    private Channel channel;
    private SocketAddress address;
    private volatile boolean preparing = true;
    private volatile PacketListener packetListener;
    private volatile PacketListener disconnectListener;
    private volatile ProtocolInfo outboundProtocol;
    private volatile boolean closed;
    /** The host's client for a player it plays; null for a fake player. */
    public volatile Consumer<Packet<?>> client;

    public Connection(PacketFlow receiving) { this.receiving = receiving; }

    public void configurePacketHandler(ChannelPipeline pipeline) { pipeline.addLast("packet_handler", this); }
    public void setupOutboundProtocol(ProtocolInfo protocol) { this.outboundProtocol = protocol; }
    public void setListener(PacketListener listener) { this.packetListener = listener; this.disconnectListener = listener; }
    public Channel channel() { return channel; }
    public SocketAddress getRemoteAddress() { return address; }
    public boolean isPreparing() { return preparing; }

    public boolean isConnected() {
        return !closed && (client != null || channel != null && channel.isOpen());
    }

    /** Inbound packets go to the listener. */
    @Override protected void channelRead0(ChannelHandlerContext context, Packet<?> packet) {
        PacketListener listener = packetListener;
        if (listener != null) listener.handle(packet);
    }

    /**
     * A packet is dropped here when there is no client and the channel is closed or has no
     * outbound protocol, whereas the server's Connection queues packets sent before it is
     * connected.
     */
    public void send(Packet<?> packet) {
        if (closed) return;
        Consumer<Packet<?>> receiver = client;
        if (receiver != null) receiver.accept(packet);
        else if (channel != null && channel.isOpen() && outboundProtocol != null) channel.writeAndFlush(packet);
    }

    public void disconnect(String reason) {
        closed = true;
        if (channel != null && channel.isOpen()) channel.close();
    }
}
