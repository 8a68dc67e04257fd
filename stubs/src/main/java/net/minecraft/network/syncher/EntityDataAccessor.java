// Stand-in for the server's EntityDataAccessor: the key of one synced entity value.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id) {
}
