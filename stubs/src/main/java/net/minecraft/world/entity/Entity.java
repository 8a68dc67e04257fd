// Stand-in for the server's Entity: position, rotation and state of anything in a level. Bukkit's
// entity objects are views of these (standin.host.HostEntity).
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import standin.host.HostEntity;

public abstract class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();
    private final int id = IDS.incrementAndGet();
    private final String typeName;
    protected final UUID uuid;
    protected ServerLevel level;
    protected volatile double x, y, z;
    protected volatile float yRot, xRot;
    public volatile float yHeadRot;
    protected boolean firstTick = true;
    private volatile boolean removed;
    private Vec3 deltaMovement = Vec3.ZERO;
    private final SynchedEntityData entityData = new SynchedEntityData();
    private org.bukkit.entity.Entity bukkitEntity;

    protected Entity(String typeName, ServerLevel level, UUID uuid) {
        this.typeName = typeName;
        this.level = level;
        this.uuid = uuid;
    }

    public int getId() { return id; }
    public String getTypeName() { return typeName; }
    public UUID getUUID() { return uuid; }
    public ServerLevel level() { return level; }
    public void setLevel(ServerLevel level) { this.level = level; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public void snapTo(Vec3 position, float yRot, float xRot) {
        setPos(position.x(), position.y(), position.z());
        setYRot(yRot);
        setXRot(xRot);
    }

    /** Standing on a solid block with the feet at (or just above) its top. */
    public boolean onGround() {
        // Worked out from the block under the feet on each call, where the server stores a flag
        // set by movement; e.g. y = 64.03 over a solid block at 63 gives true, y = 64.2 gives
        // false.
        int fx = (int) Math.floor(x), fz = (int) Math.floor(z), fy = (int) Math.floor(y);
        return y - fy < 0.05 && level.getBlock(fx, fy - 1, fz).isSolid();
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }
    public SynchedEntityData getEntityData() { return entityData; }
    public boolean isRemoved() { return removed; }
    public void remove() { removed = true; }
    /**
     * Only clears firstTick; the server's tick also moves and updates the entity.
     */
    public void tick() { firstTick = false; }

    public synchronized org.bukkit.entity.Entity getBukkitEntity() {
        if (bukkitEntity == null) bukkitEntity = HostEntity.create(this);
        return bukkitEntity;
    }

    /** A respawned player keeps the Bukkit object of the one it replaces. */
    public synchronized void setBukkitEntity(org.bukkit.entity.Entity entity) { this.bukkitEntity = entity; }
}
