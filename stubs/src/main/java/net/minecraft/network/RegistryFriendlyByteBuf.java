// Stand-in for the server's RegistryFriendlyByteBuf: a buffer paired with the registries.
package net.minecraft.network;

import java.util.function.Function;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.RegistryAccess;

/**
 * The server's RegistryFriendlyByteBuf extends FriendlyByteBuf; this stub is not a ByteBuf itself.
 */
public final class RegistryFriendlyByteBuf {
    private final ByteBuf source;
    private final RegistryAccess registryAccess;

    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess) { this.source = source; this.registryAccess = registryAccess; }

    public static Function<ByteBuf, RegistryFriendlyByteBuf> decorator(RegistryAccess registryAccess) {
        return buffer -> new RegistryFriendlyByteBuf(buffer, registryAccess);
    }

    public ByteBuf source() { return source; }
    public RegistryAccess registryAccess() { return registryAccess; }
}
