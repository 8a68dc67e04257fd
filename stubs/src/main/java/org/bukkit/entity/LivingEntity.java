// Stand-in for Bukkit's LivingEntity.
package org.bukkit.entity;

public interface LivingEntity extends Entity {
    double getHealth();
    void setHealth(double health);
    double getMaxHealth();
    void damage(double amount);
    void damage(double amount, Entity source);
    boolean hasLineOfSight(Entity other);
    void setNoDamageTicks(int ticks);
    int getNoDamageTicks();
    void swingMainHand();
    void setCanPickupItems(boolean pickup);
}
