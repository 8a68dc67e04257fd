// Stand-in for the server's Packet interface.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
