/*
 * Adds follow, stuck-recovery and social-look behaviour on top of the fake-bot manager's own tick.
 * beforeManagerTick must run before the manager tick and afterManagerTick after it. The first
 * method switches off the movement and combat flags of bots that follow a player, so the manager
 * does not move them. The second restores those flags and then drives each live bot itself.
 * Per-bot state sits in static maps keyed by lower-cased bot name, which follow, unfollow, state
 * and forget also read and change, and all movement goes through the manager's private bridge
 * field, reached by reflection.
 */
package me.ixderix.fakepopulation;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

final class BehaviorEngine {
    /**
     * Maps a lower-cased bot name to the UUID of the player it follows; having an entry here is
     * what makes a bot follow.
     */
    private static final Map<String, UUID> FOLLOWING = new ConcurrentHashMap<>();
    /**
     * Per-bot Memory, created on first use by afterManagerTick or follow and dropped only by
     * forget.
     */
    private static final Map<String, Memory> MEMORY = new ConcurrentHashMap<>();
    /**
     * Holds flags only between beforeManagerTick and afterManagerTick; only those two methods
     * touch the two stash maps.
     */
    private static final Map<String, Boolean> PRE_TICK_MOVEMENT = new HashMap<>();
    private static final Map<String, Boolean> PRE_TICK_COMBAT = new HashMap<>();
    /**
     * Reflective handle to FakeBotManager's private "bridge" field, looked up on the first bridge
     * call and reused afterwards.
     */
    private static Field bridgeField;
    /**
     * Together with lastSpeakerAt, this is set by heard; socialLook prefers this player for 8000
     * ms after they were heard.
     */
    private static volatile UUID lastSpeaker;
    private static volatile long lastSpeakerAt;

    private BehaviorEngine() {
    }

    static void beforeManagerTick(FakeBotManager manager) {
        // Clearing first means the stash holds only bots that are following at the start of this
        // tick.
        PRE_TICK_MOVEMENT.clear();
        PRE_TICK_COMBAT.clear();
        for (LiveBot bot : manager.liveBots()) {
            String key = key(bot.record.name);
            // Bots that are not following keep their flags, so the manager handles them as usual.
            if (!FOLLOWING.containsKey(key)) {
                continue;
            }

            // Stash the movement and combat flags of following bots and clear
            // them for the duration of the manager tick; they are restored in
            // afterManagerTick.
            PRE_TICK_MOVEMENT.put(key, bot.record.movement);
            PRE_TICK_COMBAT.put(key, bot.record.combat);
            bot.record.movement = false;
            bot.record.combat = false;
        }
    }

    static void afterManagerTick(FakeBotManager manager, FakePopulationPlugin plugin) {
        // Restore the stashed flags first, before any early return, so they
        // are put back even while the manager is paused.
        for (LiveBot bot : manager.liveBots()) {
            String key = key(bot.record.name);
            Boolean movementWas = PRE_TICK_MOVEMENT.get(key);
            Boolean combatWas   = PRE_TICK_COMBAT.get(key);
            // A null entry means the bot was not stashed (it was not following, or it joined
            // during the tick), so its flags are left as they are.
            if (movementWas != null) bot.record.movement = movementWas;
            if (combatWas != null)   bot.record.combat   = combatWas;
        }
        PRE_TICK_MOVEMENT.clear();
        PRE_TICK_COMBAT.clear();

        if (manager.isPaused()) return;
        // The key defaults to true, so a missing config entry keeps the engine on.
        if (!plugin.getConfig().getBoolean("behavior.engine.enabled", true)) return;

        for (LiveBot bot : manager.liveBots()) {
            // Any failure for one bot, including a reflection error from bridge, is swallowed so
            // the loop still reaches the other bots.
            try {
                Player player = bot.handle.bukkitPlayer;
                if (player == null || !player.isOnline() || player.isDead()) continue;
                String key = key(bot.record.name);
                // Seeding with the current location gives the first movedEnough call a real
                // position to compare against.
                Memory memory = MEMORY.computeIfAbsent(key, ignored -> new Memory(player.getLocation()));
                UUID followedUuid = FOLLOWING.get(key);
                if (followedUuid != null) {
                    Player followTarget = Bukkit.getPlayer(followedUuid);
                    // If the followed player is unknown or offline, the follow is dropped and the
                    // bot falls through to normal behaviour in this same tick.
                    if (followTarget != null && followTarget.isOnline()) {
                        memory.state = "FOLLOW";
                        followStep(manager, plugin, bot, player, followTarget, memory);
                        // Saving the position after the step makes the next tick's movedEnough
                        // measure this tick's movement.
                        remember(memory, player.getLocation());
                        continue;
                    }
                    FOLLOWING.remove(key);
                    memory.state = "WANDER";
                }

                // A true combat flag gives COMBAT/WANDER even when movement is off; socialLook may
                // then replace this with SOCIAL.
                memory.state = bot.record.combat ? "COMBAT/WANDER" : bot.record.movement ? "WANDER" : "IDLE";
                smartStuckRecovery(plugin, bot, player, memory);
                socialLook(manager, plugin, bot, player, memory);
                remember(memory, player.getLocation());
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Records the speaker and the wall-clock time in milliseconds; a null player is ignored.
     */
    static void heard(Player player) {
        if (player == null) return;
        lastSpeaker = player.getUniqueId();
        lastSpeakerAt = System.currentTimeMillis();
    }

    /**
     * Returns false for an unknown bot or a null target. The state is set to FOLLOW at once, so
     * state() reports it before the next tick.
     */
    static boolean follow(FakeBotManager manager, String botName, Player target) {
        LiveBot bot = manager.get(botName);
        if (bot == null || target == null) return false;
        FOLLOWING.put(key(bot.record.name), target.getUniqueId());
        MEMORY.computeIfAbsent(key(bot.record.name), ignored -> new Memory(bot.handle.bukkitPlayer.getLocation())).state = "FOLLOW";
        return true;
    }

    static boolean unfollow(FakeBotManager manager, String botName) {
        LiveBot bot = manager.get(botName);
        // Falls back to the raw name when the bot is not live, so a follow entry can still be
        // cleared; returns true only if an entry existed.
        String key = key(bot == null ? botName : bot.record.name);
        UUID removed = FOLLOWING.remove(key);
        Memory memory = MEMORY.get(key);
        if (memory != null) memory.state = "WANDER";
        return removed != null;
    }

    /**
     * Returns null when the bot follows no one or when Bukkit.getPlayer finds no player for the
     * stored UUID.
     */
    static String followedPlayerName(String botName) {
        UUID uuid = FOLLOWING.get(key(botName));
        if (uuid == null) return null;
        Player player = Bukkit.getPlayer(uuid);
        return player == null ? null : player.getName();
    }

    /**
     * The order of checks is follow (with the target's name only while that player is online),
     * then the stored memory state, then a label built from the flags. Memory.state starts as
     * WANDER, so the flag-based label only appears for bots with no memory.
     */
    static String state(FakeBotManager manager, LiveBot bot) {
        String key = key(bot.record.name);
        UUID followedUuid = FOLLOWING.get(key);
        if (followedUuid != null) {
            Player target = Bukkit.getPlayer(followedUuid);
            return target == null || !target.isOnline() ? "FOLLOW" : "FOLLOW → " + target.getName();
        }
        Memory memory = MEMORY.get(key);
        if (memory != null && memory.state != null) return memory.state;
        if (!bot.record.movement) return "IDLE";
        return bot.record.combat ? "COMBAT/WANDER" : "WANDER";
    }

    /**
     * Removes only the follow and memory entries; the per-tick stash maps are left as they are.
     */
    static void forget(String botName) {
        String key = key(botName);
        FOLLOWING.remove(key);
        MEMORY.remove(key);
    }

    private static void followStep(FakeBotManager manager, FakePopulationPlugin plugin, LiveBot bot, Player player, Player target, Memory memory) throws Exception {
        Location botLoc = player.getLocation();
        Location targetLoc = target.getLocation();
        // If the bot and the target are in different worlds, nothing happens and stuckTicks is
        // left unchanged.
        if (botLoc.getWorld() == null || targetLoc.getWorld() == null || botLoc.getWorld() != targetLoc.getWorld()) return;

        FileConfiguration cfg = plugin.getConfig();
        double keepDistance = Math.max(1.4D, cfg.getDouble("behavior.engine.follow-distance", 2.6D));
        double distanceSq = horizontalDistanceSquared(botLoc, targetLoc);
        // Example: with the default distance of 2.6 the limit is 6.76; a bot 2 blocks away gives 4
        // ≤ 6.76, so it only turns to face the target and stops sprinting.
        if (distanceSq <= keepDistance * keepDistance) {
            face(manager, bot, botLoc, targetLoc);
            player.setSprinting(false);
            memory.stuckTicks = 0;
            return;
        }

        double walk = Math.max(0.05D, cfg.getDouble("behavior.walk-speed-per-tick", 0.18D));
        double sprint = Math.max(walk, cfg.getDouble("behavior.sprint-speed-per-tick", 0.28D));
        // The sprint threshold is at least keepDistance + 1. With the defaults, a target 10 blocks
        // away gives a sprint step of 0.28 per tick, and one 5 blocks away gives a walk step of
        // 0.18.
        double followSprint = Math.max(keepDistance + 1.0D, cfg.getDouble("behavior.engine.follow-sprint-distance", 7.0D));
        boolean sprintNow = Math.sqrt(distanceSq) >= followSprint;
        double step = sprintNow ? sprint : walk;
        player.setSprinting(sprintNow);

        double dx = targetLoc.getX() - botLoc.getX();
        double dz = targetLoc.getZ() - botLoc.getZ();
        double length = Math.sqrt(dx * dx + dz * dz);
        // Guards the division that turns dx and dz into a unit vector.
        if (length < 0.001D) return;
        double ux = dx / length;
        double uz = dz / length;

        // The bot tries the straight step, then the same step raised one block to climb, then
        // detours turned 55° left and right; if both detours are clear, one is picked at random.
        Location candidate = candidateStep(botLoc, ux, uz, step);
        if (!canStandAt(candidate)) {
            Location oneBlockHigher = candidate.clone();
            oneBlockHigher.setY(botLoc.getY() + 1.0D);
            if (canStandAt(oneBlockHigher)) {
                candidate = oneBlockHigher;
            } else {
                Location left = rotatedCandidate(botLoc, ux, uz, step, 55.0D);
                Location right = rotatedCandidate(botLoc, ux, uz, step, -55.0D);
                boolean leftOk = canStandAt(left);
                boolean rightOk = canStandAt(right);
                if (leftOk && rightOk) {
                    candidate = ThreadLocalRandom.current().nextBoolean() ? left : right;
                } else if (leftOk) {
                    candidate = left;
                } else if (rightOk) {
                    candidate = right;
                } else {
                    // A fully blocked step adds 2 instead of 1, so the hard-stuck limit is reached
                    // twice as fast.
                    memory.stuckTicks += 2;
                    face(manager, bot, botLoc, targetLoc);
                    maybeUnstick(plugin, bot, player, target, memory);
                    return;
                }
            }
        }

        float yaw = yawTo(ux, uz);
        float pitch = pitchTo(botLoc, targetLoc);
        // The bot is moved along its walking direction while its pitch aims at the target's eye
        // height.
        bridge(manager).move(bot.handle, candidate.getX(), candidate.getY(), candidate.getZ(), yaw, pitch);
        // The step counts as progress only if the new position is more than 0.05 blocks from the
        // position saved at the end of the last tick.
        memory.stuckTicks = movedEnough(memory, candidate) ? 0 : memory.stuckTicks + 1;
        maybeUnstick(plugin, bot, player, target, memory);
    }

    /**
     * Works only on manager-driven wandering: it resets the counter when movement is off or the
     * bot is within 1 block of its wander target. After the threshold (at least 6 ticks, 18 by
     * default) it picks a new target around the anchor. Example: with radius 12, angle 0 and
     * distance 5, the target becomes (anchorX + 5, anchorZ).
     */
    private static void smartStuckRecovery(FakePopulationPlugin plugin, LiveBot bot, Player player, Memory memory) {
        if (!bot.record.movement) {
            memory.stuckTicks = 0;
            return;
        }
        Location loc = player.getLocation();
        if ((loc.getX() - bot.targetX) * (loc.getX() - bot.targetX)
                + (loc.getZ() - bot.targetZ) * (loc.getZ() - bot.targetZ) < 1.0D) {
            memory.stuckTicks = 0;
            return;
        }

        if (movedEnough(memory, loc)) memory.stuckTicks = 0;
        else memory.stuckTicks++;

        int threshold = Math.max(6, plugin.getConfig().getInt("behavior.engine.stuck-recovery-ticks", 18));
        if (memory.stuckTicks < threshold) return;

        double radius = Math.max(2.0D, plugin.getConfig().getDouble("behavior.roam-radius", 12.0D));
        double angle = ThreadLocalRandom.current().nextDouble(Math.PI * 2.0D);
        // nextDouble(2, radius) needs radius > 2, so a radius of exactly 2 uses a fixed distance
        // of 2.
        double dist = radius > 2.0D ? ThreadLocalRandom.current().nextDouble(2.0D, radius) : radius;
        bot.targetX = bot.anchorX + Math.cos(angle) * dist;
        bot.targetZ = bot.anchorZ + Math.sin(angle) * dist;
        bot.retargetTicks = 1;
        bot.sprinting = false;
        player.setSprinting(false);
        memory.stuckTicks = 0;
    }

    /**
     * Runs once every interval ticks (at least 5, 20 by default) and never for bots in combat. It
     * turns the bot toward the nearest real player within range, ignoring fake players and players
     * in other worlds.
     */
    private static void socialLook(FakeBotManager manager, FakePopulationPlugin plugin, LiveBot bot, Player player, Memory memory) throws Exception {
        if (!plugin.getConfig().getBoolean("behavior.engine.social-look", true)) return;
        if (bot.record.combat) return;
        int interval = Math.max(5, plugin.getConfig().getInt("behavior.engine.social-look-interval-ticks", 20));
        memory.lookTicks++;
        if (memory.lookTicks < interval) return;
        memory.lookTicks = 0;

        double range = Math.max(2.0D, plugin.getConfig().getDouble("behavior.engine.social-look-range", 8.0D));
        Player nearest = null;
        double nearestSq = range * range;
        Location loc = player.getLocation();
        // A player heard within the last 8 s, and in range, is taken first; because the loop below
        // uses strict <, another player replaces them only if strictly closer.
        if (lastSpeaker != null && System.currentTimeMillis() - lastSpeakerAt <= 8000L) {
            Player spoke = Bukkit.getPlayer(lastSpeaker);
            if (spoke != null && spoke.isOnline() && !manager.isFake(spoke) && spoke.getLocation().getWorld() == loc.getWorld()) {
                double distSq = loc.distanceSquared(spoke.getLocation());
                if (distSq <= nearestSq) {
                    nearest = spoke;
                    nearestSq = distSq;
                }
            }
        }
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online == player || !online.isOnline() || manager.isFake(online)) continue;
            Location other = online.getLocation();
            if (other.getWorld() != loc.getWorld()) continue;
            double distSq = loc.distanceSquared(other);
            if (distSq < nearestSq) {
                nearestSq = distSq;
                nearest = online;
            }
        }

        if (nearest != null) {
            // face keeps the bot where it is and changes only its yaw and pitch.
            face(manager, bot, loc, nearest.getLocation());
            memory.state = "SOCIAL";
        }
    }

    /**
     * At the hard limit (at least 30 ticks, 80 by default) the counter is reset whether or not
     * teleporting is on, which it is not by default. The teleport point lies on a circle of
     * follow-distance (at least 2) around the target at the target's height, and the bot goes
     * there only if canStandAt accepts it; otherwise it waits another full limit.
     */
    private static void maybeUnstick(FakePopulationPlugin plugin, LiveBot bot, Player player, Player target, Memory memory) throws Exception {
        int hardLimit = Math.max(30, plugin.getConfig().getInt("behavior.engine.hard-stuck-ticks", 80));
        if (memory.stuckTicks < hardLimit) return;
        memory.stuckTicks = 0;
        if (!plugin.getConfig().getBoolean("behavior.engine.teleport-if-hard-stuck", false)) return;
        Location safe = target.getLocation().clone();
        double angle = ThreadLocalRandom.current().nextDouble(Math.PI * 2.0D);
        double radius = Math.max(2.0D, plugin.getConfig().getDouble("behavior.engine.follow-distance", 2.6D));
        safe.setX(safe.getX() + Math.cos(angle) * radius);
        safe.setZ(safe.getZ() + Math.sin(angle) * radius);
        if (canStandAt(safe)) player.teleport(safe);
    }

    /**
     * Moves the bot to its own current position, so only its yaw and pitch change.
     */
    private static void face(FakeBotManager manager, LiveBot bot, Location from, Location to) throws Exception {
        float yaw = yawTo(to.getX() - from.getX(), to.getZ() - from.getZ());
        float pitch = pitchTo(from, to);
        bridge(manager).move(bot.handle, from.getX(), from.getY(), from.getZ(), yaw, pitch);
    }

    private static Nms26Bridge bridge(FakeBotManager manager) throws Exception {
        if (bridgeField == null) {
            bridgeField = FakeBotManager.class.getDeclaredField("bridge");
            bridgeField.setAccessible(true);
        }
        return (Nms26Bridge) bridgeField.get(manager);
    }

    private static Location candidateStep(Location current, double ux, double uz, double step) {
        Location next = current.clone();
        next.setX(current.getX() + ux * step);
        next.setZ(current.getZ() + uz * step);
        return next;
    }

    /**
     * Turns the unit vector by the given angle; for (1, 0) and 55° the result is about (0.574,
     * 0.819).
     */
    private static Location rotatedCandidate(Location current, double ux, double uz, double step, double degrees) {
        double rad = Math.toRadians(degrees);
        double rx = ux * Math.cos(rad) - uz * Math.sin(rad);
        double rz = ux * Math.sin(rad) + uz * Math.cos(rad);
        return candidateStep(current, rx, rz, step);
    }

    /**
     * A spot counts as standable when the feet and head blocks are not solid and the block below
     * is solid.
     */
    private static boolean canStandAt(Location loc) {
        World world = loc.getWorld();
        if (world == null) return false;
        int x = floor(loc.getX());
        int y = floor(loc.getY());
        int z = floor(loc.getZ());
        Material feet = world.getBlockAt(x, y, z).getType();
        Material head = world.getBlockAt(x, y + 1, z).getType();
        Material ground = world.getBlockAt(x, y - 1, z).getType();
        return passable(feet) && passable(head) && ground.isSolid();
    }

    private static boolean passable(Material material) {
        return !material.isSolid();
    }

    private static boolean movedEnough(Memory memory, Location loc) {
        // Having no saved position, or a change of world, counts as movement.
        if (memory.last == null || memory.last.getWorld() != loc.getWorld()) return true;
        double dx = loc.getX() - memory.last.getX();
        double dz = loc.getZ() - memory.last.getZ();
        // 0.0025 is 0.05 squared, so the bot must move more than 0.05 blocks horizontally.
        return dx * dx + dz * dz > 0.0025D;
    }

    private static void remember(Memory memory, Location loc) {
        memory.last = loc.clone();
    }

    private static double horizontalDistanceSquared(Location a, Location b) {
        double dx = a.getX() - b.getX();
        double dz = a.getZ() - b.getZ();
        return dx * dx + dz * dz;
    }

    /**
     * Example: a step of dz = 1 gives yaw 0, and a step of dx = 1 gives yaw -90.
     */
    private static float yawTo(double dx, double dz) {
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    private static float pitchTo(Location from, Location to) {
        double dh = Math.sqrt((to.getX() - from.getX()) * (to.getX() - from.getX())
                + (to.getZ() - from.getZ()) * (to.getZ() - from.getZ()));
        double eye = from.getY() + 1.5D;
        double targetEye = to.getY() + 1.5D;
        // Both eyes sit 1.5 above their positions, so only the height difference matters, and a
        // higher target gives a negative pitch. The 0.001 floor makes a target straight above give
        // about -90.
        return (float) -Math.toDegrees(Math.atan2(targetEye - eye, Math.max(0.001D, dh)));
    }

    /**
     * Rounds toward negative infinity: 2.7 gives 2, and -0.5 casts to 0 but is less than 0, so it
     * gives -1.
     */
    private static int floor(double value) {
        int i = (int) value;
        return value < i ? i - 1 : i;
    }

    private static String key(String name) {
        // A null name maps to one shared key, and names differing only in case share an entry.
        return name == null ? "" : name.toLowerCase(Locale.ROOT);
    }

    /**
     * Per-bot position at the end of the last tick, stuck and look counters, and the state label
     * shown by state().
     */
    private static final class Memory {
        Location last;
        int stuckTicks;
        int lookTicks;
        String state = "WANDER";

        Memory(Location last) {
            this.last = last == null ? null : last.clone();
        }
    }
}
