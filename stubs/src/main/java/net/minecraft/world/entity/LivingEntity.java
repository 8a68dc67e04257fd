// Stand-in for the server's LivingEntity: health, damage and death.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

public class LivingEntity extends Entity {
    /**
     * Fixed at construction, where the server reads maximum health from an attribute.
     */
    private final float maxHealth;
    private volatile float health;
    public volatile int swingCount;
    public volatile int invulnerableTime;

    public LivingEntity(String typeName, ServerLevel level, UUID uuid, float maxHealth) {
        super(typeName, level, uuid);
        this.maxHealth = maxHealth;
        this.health = maxHealth;
    }

    public float getHealth() { return health; }
    public float getMaxHealth() { return maxHealth; }
    public boolean isDeadOrDying() { return health <= 0f; }

    /** Setting health to 0 or below kills the entity once. */
    public void setHealth(float value) {
        boolean wasAlive = health > 0f;
        health = Math.max(0f, Math.min(maxHealth, value));
        if (wasAlive && health <= 0f) die(null);
    }

    protected boolean isInvulnerable() { return false; }

    public boolean hurt(float amount, Entity source) {
        if (isInvulnerable() || isDeadOrDying() || isRemoved()) return false;
        boolean wasAlive = health > 0f;
        // Damage comes straight off health, with no armour or effects reducing it as the server
        // would.
        health = Math.max(0f, health - amount);
        if (wasAlive && health <= 0f) die(source);
        return true;
    }

    /** Kills outright, as the kill command does, whatever protects the entity. */
    public void kill() { setHealth(0f); }
    public void swing() { swingCount++; }

    /** A mob that dies leaves its level. */
    public void die(Entity killer) {
        level.removeEntity(this);
        remove();
    }
}
