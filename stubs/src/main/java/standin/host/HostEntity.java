// Stand-in host: Bukkit's view of a server-side entity (a mob here; players use HostPlayer).
package standin.host;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.util.Vector;

public class HostEntity implements org.bukkit.entity.LivingEntity {
    protected volatile LivingEntity handle;

    protected HostEntity(LivingEntity handle) { this.handle = handle; }

    public static org.bukkit.entity.Entity create(Entity entity) {
        if (entity instanceof ServerPlayer player) return new HostPlayer(player);
        return new HostEntity((LivingEntity) entity);
    }

    public LivingEntity getHandle() { return handle; }

    @Override public Location getLocation() {
        LivingEntity h = handle;
        return new Location(h.level().getWorld(), h.getX(), h.getY(), h.getZ(), h.getYRot(), h.getXRot());
    }
    @Override public World getWorld() { return handle.level().getWorld(); }
    @Override public UUID getUniqueId() { return handle.getUUID(); }
    @Override public EntityType getType() { return EntityType.valueOf(handle.getTypeName()); }
    @Override public String getName() { return handle.getTypeName(); }
    @Override public boolean isDead() { return handle.isDeadOrDying() || handle.isRemoved(); }
    @Override public boolean isOnGround() { return handle.onGround(); }
    @Override public void setVelocity(Vector v) { handle.setDeltaMovement(new net.minecraft.world.phys.Vec3(v.getX(), v.getY(), v.getZ())); }

    /**
     * Always true here, even for a removed entity, for which Bukkit's teleport returns false.
     */
    @Override public boolean teleport(Location location) {
        if (location.getWorld() instanceof HostWorld world && world.level() != handle.level()) handle.setLevel(world.level());
        handle.snapTo(new net.minecraft.world.phys.Vec3(location.getX(), location.getY(), location.getZ()), location.getYaw(), location.getPitch());
        return true;
    }

    @Override public List<org.bukkit.entity.Entity> getNearbyEntities(double x, double y, double z) {
        List<org.bukkit.entity.Entity> near = new java.util.ArrayList<>(getWorld().getNearbyEntities(getLocation(), x, y, z));
        near.remove(this);
        return near;
    }

    @Override public double getHealth() { return handle.getHealth(); }
    @Override public void setHealth(double health) { handle.setHealth((float) health); }
    @Override public double getMaxHealth() { return handle.getMaxHealth(); }
    @Override public void damage(double amount) { damage(amount, null); }

    @Override public void damage(double amount, org.bukkit.entity.Entity source) {
        handle.hurt((float) amount, source instanceof HostEntity e ? e.handle : null);
    }

    /** Samples the line from eye to eye; a solid block on the way blocks the view. */
    @Override public boolean hasLineOfSight(org.bukkit.entity.Entity other) {
        if (other.getWorld() != getWorld()) return false;
        ServerLevel level = handle.level();
        Location a = getLocation(), b = other.getLocation();
        // Both eyes sit a fixed 1.62 above the feet here, unlike Bukkit, which uses each entity's
        // own eye height.
        double ax = a.getX(), ay = a.getY() + 1.62, az = a.getZ(), dx = b.getX() - ax, dy = b.getY() + 1.62 - ay, dz = b.getZ() - az;
        // Four samples per block: a 10-block gap gives 40 steps, checking t = 1/40 to 39/40.
        int steps = (int) Math.ceil(Math.sqrt(dx * dx + dy * dy + dz * dz) * 4);
        for (int i = 1; i < steps; i++) {
            double t = (double) i / steps;
            if (level.getBlock((int) Math.floor(ax + dx * t), (int) Math.floor(ay + dy * t), (int) Math.floor(az + dz * t)).isSolid()) return false;
        }
        return true;
    }

    @Override public void setNoDamageTicks(int ticks) { handle.invulnerableTime = ticks; }
    @Override public int getNoDamageTicks() { return handle.invulnerableTime; }
    @Override public void swingMainHand() { handle.swing(); }
    /**
     * Ignores the flag, unlike Bukkit, where it decides whether the mob picks up items.
     */
    @Override public void setCanPickupItems(boolean pickup) {}
    @Override public void sendMessage(String message) {}
    @Override public boolean hasPermission(String permission) { return false; }
    @Override public String toString() { return getName() + "@" + getLocation(); }
}
