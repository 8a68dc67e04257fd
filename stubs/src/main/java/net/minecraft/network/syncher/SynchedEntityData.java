// Stand-in for the server's SynchedEntityData: entity values sent to clients.
package net.minecraft.network.syncher;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SynchedEntityData {
    private final Map<EntityDataAccessor<?>, Object> values = new ConcurrentHashMap<>();

    public <T> void set(EntityDataAccessor<T> key, T value) { values.put(key, value); }

    /**
     * A key that was never defined gives null here, whereas the server's SynchedEntityData throws.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) { return (T) values.get(key); }
}
