/*
 * Mutable per-bot movement state tied to its stored record: the record's x and z become the fixed
 * anchor and the first wander target, and the handle field is not final so it can be replaced.
 */
package me.ixderix.fakepopulation;

final class LiveBot {
    final BotRecord record;
    NmsBotHandle handle;
    final double anchorX;
    final double anchorZ;
    double targetX;
    double targetZ;
    int retargetTicks;
    long lastAttack;
    boolean sprinting;
    double fallSpeed;
    Double cachedGroundY;
    int groundCacheX = Integer.MIN_VALUE;
    int groundCacheZ = Integer.MIN_VALUE;

    LiveBot(BotRecord record, NmsBotHandle handle) {
        this.record = record;
        this.handle = handle;
        this.anchorX = record.x;
        this.anchorZ = record.z;
        this.targetX = record.x;
        this.targetZ = record.z;
    }
}
