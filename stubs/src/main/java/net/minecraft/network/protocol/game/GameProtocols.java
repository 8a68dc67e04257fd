// Stand-in for the server's GameProtocols.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.UnboundProtocol;

public final class GameProtocols {
    public static final UnboundProtocol CLIENTBOUND_TEMPLATE = new UnboundProtocol("play", PacketFlow.CLIENTBOUND);

    private GameProtocols() {}
}
