/*
 * Keeps the plugin's fake players in two maps keyed by lower-cased name. The saved map holds
 * persisted records read from and written to a tab-separated bots.db in the plugin data folder,
 * and the live map holds bots that are currently spawned. Spawning always goes through trySpawn,
 * which prepares the record's spawn point, asks the bridge for a server player handle and then
 * puts a LiveBot into the live map. Two periodic entry points drive everything else: tickBehavior
 * applies gravity, combat and roaming moves to each live bot, and tickMaintenance keeps
 * connections maintained, records positions, schedules respawns and steers the live count toward
 * the runtime target. Methods that touch the maps are mostly synchronized on the manager, while
 * the tick loops iterate over snapshots.
 */
package me.ixderix.fakepopulation;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/**
 * Population manager for fake players backed by real server player entities.
 */
final class FakeBotManager {
    private final FakePopulationPlugin plugin;
    /**
     * Persisted records, kept in insertion order so bots.db is written in the order records were
     * loaded or first added. A record stays here while its bot is offline unless a removal asks to
     * delete it.
     */
    private final LinkedHashMap<String, BotRecord> saved = new LinkedHashMap<>();
    /**
     * Currently spawned bots, keyed like saved. Iteration order is spawn order, which
     * maintainTargetPopulationFixed reverses so that the newest bots are removed first.
     */
    private final LinkedHashMap<String, LiveBot> live = new LinkedHashMap<>();
    private final List<String> namePool = new ArrayList<>();
    /**
     * Rebuilt on every reloadSettings so a changed fake IP or drain setting takes effect; handles
     * already in live are afterwards passed to the new instance.
     */
    private Nms26Bridge bridge;
    /**
     * Desired live count, never negative. Zero disables population maintenance, and reloadSettings
     * resets any value set through target(int) back to the configured one.
     */
    private int runtimeTarget;
    /**
     * Advanced only by tickBehavior; tickMaintenance reads it to decide when to save.
     */
    private long tickCounter;
    /**
     * Volatile because it is read by the ticks and written without the manager's lock. Pausing
     * stops combat, roaming and population maintenance, but falling still happens.
     */
    private volatile boolean paused;
    /**
     * Keys of bots with a respawn task pending, so a death seen by both handleBotDeath and
     * tickMaintenance schedules only one task. Accessed only while holding the manager's monitor.
     */
    private final Set<String> respawning = new HashSet<>();

    /**
     * Settings come first so that the bridge and target exist, and loadDatabase then fills saved
     * from disk. Nothing is spawned here; restoreAll does that later.
     */
    FakeBotManager(FakePopulationPlugin plugin) {
        this.plugin = plugin;
        reloadSettings();
        loadNames();
        loadDatabase();
    }

    void reloadSettings() {
        FileConfiguration c = plugin.getConfig();
        this.bridge = new Nms26Bridge(plugin.getLogger(), c.getString("connection.fake-ip", "127.0.0.1"),
                c.getBoolean("connection.drain-outbound-packets", true));
        // A negative configured target is clamped to 0, which turns population maintenance off.
        this.runtimeTarget = Math.max(0, c.getInt("population.target", 0));
        loadNames();
    }

    void restoreAll() {
        // When PopulationFeatures reports ownership, the fixed restore is skipped entirely.
        if (PopulationFeatures.ownsPopulation()) return;
        restoreAllFixed();
    }

    /**
     * Spawns each saved record with manual=false, so failures are logged only when debug logging
     * is on. Records that are already live are refused inside spawnRecord.
     */
    void restoreAllFixed() {
        if (!plugin.getConfig().getBoolean("restore-on-startup", true)) return;
        for (BotRecord r : new ArrayList<>(saved.values())) {
            trySpawn(r, false);
        }
    }

    /**
     * Refuses invalid names, names already live and names held by a real online player. An
     * existing saved record is reused so the bot keeps its UUID. A null location keeps the stored
     * position. The file is written only when the spawn succeeds; a new record is dropped when it
     * fails.
     */
    synchronized boolean add(String name, Location location) {
        if (!validName(name)) return false;
        String key = key(name);
        if (live.containsKey(key)) return false;
        Player online = Bukkit.getPlayerExact(name);
        // A matching bot would pass isFake, but the live check above has already refused it, so
        // only a real online player blocks here.
        if (online != null && online.isOnline() && !isFake(online)) return false;

        BotRecord record = saved.get(key);
        boolean created = record == null;
        if (created) {
            record = new BotRecord(name, location);
            saved.put(key, record);
        } else if (location != null) {
            record.update(location);
        }
        // manual=true makes any spawn failure log at SEVERE level.
        boolean ok = trySpawn(record, true);
        if (ok) saveDatabase();
        else if (created) saved.remove(key);
        return ok;
    }

    /**
     * Requests count names, stopping early when nextFreeName returns null. Each add can still
     * fail, so the result may be lower than count: for example, with count 3 and one failed spawn
     * the result is 2. Every success rewrites bots.db.
     */
    synchronized int addRandom(int count, Location center) {
        int created = 0;
        for (int i = 0; i < count; i++) {
            String name = nextFreeName();
            if (name == null) break;
            if (add(name, randomLocation(center))) created++;
        }
        return created;
    }

    synchronized boolean remove(String name, boolean deleteSaved) {
        String key = key(name);
        // Taking the bot out of live first means isFake stops matching it before the disconnect.
        LiveBot bot = live.remove(key);
        if (bot != null) {
            try {
                // Stores the last position so a later reconnect resumes there; any failure to read
                // it is ignored.
                bot.record.update(bot.handle.bukkitPlayer.getLocation());
            } catch (Throwable ignored) {
            }
            bridge.disconnect(bot.handle);
        }
        // Checked before the optional deletion, so deleting a saved-only record still counts as a
        // change. An unknown name returns false and leaves the file untouched.
        boolean changed = bot != null || saved.containsKey(key);
        if (deleteSaved) saved.remove(key);
        if (changed) saveDatabase();
        return changed;
    }

    /**
     * The returned count covers live bots only; saved records removed by deleteSaved are not
     * counted. The file is rewritten even when nothing was live.
     */
    synchronized int removeAll(boolean deleteSaved) {
        int count = live.size();
        for (LiveBot bot : new ArrayList<>(live.values())) {
            try {
                bot.record.update(bot.handle.bukkitPlayer.getLocation());
            } catch (Throwable ignored) {
            }
            bridge.disconnect(bot.handle);
        }
        live.clear();
        if (deleteSaved) saved.clear();
        saveDatabase();
        return count;
    }

    synchronized int connectAllSaved() {
        int connected = 0;
        for (BotRecord record : new ArrayList<>(saved.values())) {
            // Records that are already live are skipped, and only successful spawns are counted.
            if (!live.containsKey(key(record.name)) && trySpawn(record, false)) connected++;
        }
        return connected;
    }

    synchronized LiveBot get(String name) {
        return live.get(key(name));
    }

    synchronized Collection<LiveBot> liveBots() {
        // Returns a copy so callers can iterate without holding the lock while the map changes.
        return new ArrayList<>(live.values());
    }

    synchronized Collection<BotRecord> savedBots() {
        return new ArrayList<>(saved.values());
    }

    /**
     * Requires both the name key and the UUID to match, so a real player who has the same name as
     * a live bot is not treated as fake.
     */
    synchronized boolean isFake(Player player) {
        if (player == null) return false;
        LiveBot bot = live.get(key(player.getName()));
        return bot != null && bot.handle.bukkitPlayer.getUniqueId().equals(player.getUniqueId());
    }

    synchronized int liveCount() {
        return live.size();
    }

    synchronized int savedCount() {
        return saved.size();
    }

    int target() {
        return runtimeTarget;
    }

    void target(int target) {
        this.runtimeTarget = Math.max(0, target);
    }

    boolean isPaused() {
        return paused;
    }

    void setPaused(boolean value) {
        paused = value;
    }

    /**
     * Config is re-read on each call so edits apply without a reload. The clamps keep the values
     * usable: roam at least 1, walk at least 0.02, sprint at least walk, and maxTicks above
     * minTicks so that nextInt(minTicks, maxTicks + 1) always has a valid range. For example, with
     * retarget-min 30 and retarget-max 20, maxTicks becomes 31 and each pick is 30 or 31.
     */
    void tickBehavior() {
        tickCounter++;
        FileConfiguration c = plugin.getConfig();
        boolean enabled = !paused && c.getBoolean("behavior.enabled", true);
        double roam = Math.max(1.0, c.getDouble("behavior.roam-radius", 12.0));
        double walk = Math.max(0.02, c.getDouble("behavior.walk-speed-per-tick", 0.20));
        double sprint = Math.max(walk, c.getDouble("behavior.sprint-speed-per-tick", 0.30));
        int minTicks = Math.max(5, c.getInt("behavior.retarget-min-ticks", 30));
        int maxTicks = Math.max(minTicks + 1, c.getInt("behavior.retarget-max-ticks", 100));
        double randomSneak = clampChance(c.getDouble("behavior.random-sneak-chance", 0.015));
        double randomSprint = clampChance(c.getDouble("behavior.random-sprint-chance", 0.10));

        // The order for each bot is: skip it if it is offline, dead or closed; let falling consume
        // the tick; stop here if paused or disabled; then fight if a target exists, otherwise
        // roam.
        for (LiveBot bot : liveBots()) {
            Player p = bot.handle.bukkitPlayer;
            try {
                if (!p.isOnline() || p.isDead() || !bridge.connectionOpen(bot.handle)) continue;
                // applyGravity returns true only when it moved the bot down, so a falling bot does
                // nothing else this tick.
                if (applyGravity(bot, p)) continue;
                if (!enabled) continue;
                LivingEntity combatTarget = findCombatTarget(bot, p);
                if (combatTarget != null) {
                    Location loc = p.getLocation();
                    Location tloc = combatTarget.getLocation();
                    double distSq = distanceSquared(loc, tloc);
                    double hitRange = c.getDouble("combat.hit-range", 2.7);
                    // Compares squared distances to avoid a square root; with the default 2.7 the
                    // bound is 7.29. A target in another world gets Double.MAX_VALUE from
                    // distanceSquared and is never in range.
                    if (distSq <= hitRange * hitRange) {
                        long nowMs = System.currentTimeMillis();
                        // Cooldown is measured in wall-clock milliseconds with a floor of 200,
                        // independent of tick rate.
                        long cooldownMs = Math.max(200L, c.getInt("combat.attack-cooldown-ms", 750));
                        if (nowMs - bot.lastAttack >= cooldownMs) {
                            bot.lastAttack = nowMs;
                            p.swingMainHand();
                            combatTarget.damage(Math.max(0.1, c.getDouble("combat.damage", 2.0)), p);
                        }
                        // The bot turns toward the target every tick it is in range, whether or
                        // not the cooldown allowed a hit.
                        face(bot, loc, tloc);
                    } else {
                        // Out of range, the bot chases at sprint speed with the sprint flag set.
                        moveToward(bot, loc, tloc.getX(), tloc.getZ(), sprint, true);
                    }
                    // Combat consumes the tick, so roaming and its retarget countdown pause while
                    // a target is present.
                    continue;
                }

                if (!bot.record.movement) continue;
                bot.retargetTicks--;
                // Picks a new target when the countdown runs out or when the bot is within about
                // 0.84 blocks of the current one (0.7 squared distance).
                if (bot.retargetTicks <= 0 || horizontalDistanceSquared(p.getLocation(), bot.targetX, bot.targetZ) < 0.7) {
                    ThreadLocalRandom rnd = ThreadLocalRandom.current();
                    double angle = rnd.nextDouble(Math.PI * 2.0);
                    // Distance falls in [2, roam) around the anchor, and a roam of 2 or less uses
                    // roam itself. For example, with roam 12, angle π/2 and distance 5, the target
                    // becomes (anchorX, anchorZ + 5).
                    double distance = roam > 2.0 ? rnd.nextDouble(2.0, roam) : roam;
                    bot.targetX = bot.anchorX + Math.cos(angle) * distance;
                    bot.targetZ = bot.anchorZ + Math.sin(angle) * distance;
                    bot.retargetTicks = rnd.nextInt(minTicks, maxTicks + 1);
                    bot.sprinting = rnd.nextDouble() < randomSprint;
                    // Toggles rather than sets, so a sneak persists until a later roll flips it
                    // back.
                    if (rnd.nextDouble() < randomSneak) p.setSneaking(!p.isSneaking());
                }
                p.setSprinting(bot.sprinting);
                moveToward(bot, p.getLocation(), bot.targetX, bot.targetZ, bot.sprinting ? sprint : walk, bot.sprinting);
            } catch (Throwable ex) {
                if (c.getBoolean("logging.debug", false)) {
                    plugin.getLogger().log(Level.WARNING, "Behavior tick failed for " + bot.record.name, ex);
                }
            }
        }
    }

    /**
     * For each live bot, bridge.maintain is called first. Healthy bots then copy their position
     * into the record, and dead bots get a respawn scheduled when respawn is enabled. Bots that
     * are offline or closed but not dead are left as they are.
     */
    void tickMaintenance() {
        for (LiveBot bot : liveBots()) {
            try {
                bridge.maintain(bot.handle);
                Player p = bot.handle.bukkitPlayer;
                if (p != null && p.isOnline() && !p.isDead() && bridge.connectionOpen(bot.handle)) {
                    bot.record.update(p.getLocation());
                } else if (p != null && p.isDead() && plugin.getConfig().getBoolean("respawn.enabled", true)) {
                    scheduleSilentRespawn(bot.record.name);
                }
            } catch (Throwable ignored) {
            }
        }
        // Saves when the counter is a multiple of 25. The counter starts at 0 and only
        // tickBehavior advances it, so calls made before the first behavior tick also save.
        if (tickCounter % 25L == 0L) saveDatabase();
        // While paused, the live count is not steered toward the target.
        if (!paused) maintainTargetPopulation();
    }

    /**
     * Ignores real players. It stores the death location so the record reflects where the bot died
     * before the respawn runs.
     */
    void handleBotDeath(Player player) {
        if (player == null || !isFake(player)) return;
        LiveBot bot = get(player.getName());
        if (bot == null) return;
        try {
            bot.record.update(player.getLocation());
        } catch (Throwable ignored) {
        }
        if (plugin.getConfig().getBoolean("respawn.enabled", true)) {
            scheduleSilentRespawn(bot.record.name);
        }
    }

    /**
     * respawning.add returns false when a task is already pending for the key, so duplicates are
     * dropped. The delayed task looks the bot up again by name, skips it if it was removed or is
     * already alive and online, swaps in the new handle and resets its state. The finally block
     * always clears the key, so a later death can schedule again even after a failure.
     */
    private void scheduleSilentRespawn(String name) {
        String key = key(name);
        synchronized (this) {
            if (!respawning.add(key)) return;
        }
        long delay = Math.max(1L, plugin.getConfig().getInt("respawn.delay-ticks", 1));
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            try {
                LiveBot bot = get(name);
                if (bot == null) return;
                Player p = bot.handle.bukkitPlayer;
                if (p != null && !p.isDead() && p.isOnline()) return;
                NmsBotHandle handle = bridge.respawn(bot.handle);
                // Turns a missing handle into an exception so it reaches the warning log and the
                // finally block.
                if (handle == null) throw new IllegalStateException("Respawn returned no player handle");
                bot.handle = handle;
                Player respawned = handle.bukkitPlayer;
                SpawnArrivalFix.afterRespawn(plugin, bot.record, handle);
                try { respawned.setGameMode(GameMode.SURVIVAL); } catch (Throwable ignored) {}
                try { respawned.setHealth(respawned.getMaxHealth()); } catch (Throwable ignored) {}
                try {
                    respawned.setFoodLevel(20);
                    respawned.setSaturation(20.0f);
                    respawned.setExhaustion(0.0f);
                } catch (Throwable ignored) {}
                // Gives 20 ticks of damage immunity after a respawn, whereas spawnRecord sets 0 on
                // join.
                try { respawned.setNoDamageTicks(20); } catch (Throwable ignored) {}
                try {
                    respawned.setSneaking(false);
                    respawned.setSprinting(false);
                } catch (Throwable ignored) {}
                // Fall state and cached ground belonged to the old body. A retargetTicks of 0
                // makes the next roaming tick pick a fresh target.
                bot.fallSpeed = 0.0;
                bot.cachedGroundY = null;
                bot.retargetTicks = 0;
                bot.record.update(respawned.getLocation());
            } catch (Throwable ex) {
                plugin.getLogger().log(Level.WARNING, "Could not silently respawn fake player " + name, ex);
            } finally {
                synchronized (FakeBotManager.this) {
                    respawning.remove(key);
                }
            }
        }, delay);
    }

    /**
     * Records positions and saves, then removeAll(false) disconnects every bot and saves again
     * while keeping all records for the next start.
     */
    void shutdown() {
        for (LiveBot bot : liveBots()) {
            try { bot.record.update(bot.handle.bukkitPlayer.getLocation()); } catch (Throwable ignored) {}
        }
        saveDatabase();
        removeAll(false);
    }

    boolean botCommand(String name, String command) {
        LiveBot bot = get(name);
        if (bot == null || command == null || command.isBlank()) return false;
        // Strips a single leading slash; the result is whatever performCommand reports.
        String value = command.startsWith("/") ? command.substring(1) : command;
        return bot.handle.bukkitPlayer.performCommand(value);
    }

    /**
     * Replaces %name% in the configured prefix, passes it through RankIntegration and the color
     * conversion, then sends the line directly to each online player that is not a bot. Returns
     * true even when there are no recipients.
     */
    boolean botChatLegacy21(String name, String message) {
        LiveBot bot = get(name);
        if (bot == null || message == null || message.isBlank()) return false;
        String prefix = plugin.getConfig().getString("chat.prefix", "<%name%> ").replace("%name%", bot.record.name);
        String line = Compatibility21.chatColors(RankIntegration.chatPrefix(plugin, bot.record.uuid, bot.record.name, prefix)) + message;
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (!isFake(online)) online.sendMessage(line);
        }
        return true;
    }

    /**
     * Only live bots can be toggled; a saved-only record returns false. The flag is persisted
     * immediately.
     */
    boolean setMovement(String name, boolean value) {
        LiveBot bot = get(name);
        if (bot == null) return false;
        bot.record.movement = value;
        saveDatabase();
        return true;
    }

    boolean setCombat(String name, boolean value) {
        LiveBot bot = get(name);
        if (bot == null) return false;
        bot.record.combat = value;
        saveDatabase();
        return true;
    }

    /**
     * Uses the record's location, or the population spawn when there is none, and fails if neither
     * exists. Each setter is wrapped separately so that one failing call does not abort the spawn.
     * The LiveBot is added to live only after setup, so an exception before that returns false
     * with no live entry.
     */
    private boolean spawnRecord(BotRecord record, boolean manual) {
        String key = key(record.name);
        if (live.containsKey(key)) return false;
        Location spawn = record.location();
        if (spawn == null) spawn = defaultSpawn();
        if (spawn == null) {
            if (manual) plugin.getLogger().warning("No world is available to spawn " + record.name);
            return false;
        }
        try {
            NmsBotHandle handle = bridge.spawn(record.name, record.uuid, spawn);
            Player p = handle.bukkitPlayer;
            SpawnArrivalFix.afterJoin(plugin, record, handle);
            try { p.setGameMode(GameMode.SURVIVAL); } catch (Throwable ignored) {}
            try { p.setHealth(p.getMaxHealth()); } catch (Throwable ignored) {}
            try {
                p.setFoodLevel(20);
                p.setSaturation(20.0f);
                p.setExhaustion(0.0f);
            } catch (Throwable ignored) {}
            try { p.setCanPickupItems(true); } catch (Throwable ignored) {}
            // Zero no-damage ticks means the bot can be hurt as soon as it joins.
            try { p.setNoDamageTicks(0); } catch (Throwable ignored) {}
            live.put(key, new LiveBot(record, handle));
            plugin.getLogger().info(record.name + " joined as a real fake ServerPlayer.");
            return true;
        } catch (Throwable ex) {
            // Manual spawns always log failures; automatic ones log only with debug on.
            if (manual || plugin.getConfig().getBoolean("logging.debug", false)) {
                plugin.getLogger().log(Level.SEVERE, "Could not spawn real fake player " + record.name + ". This build requires Paper 26.2.", ex);
            }
            return false;
        }
    }

    /**
     * Returns null when combat is off globally or for this record, or when neither kind of target
     * is allowed. The entity query covers a cube, but only players strictly closer than range are
     * kept, and the nearest one wins. For example, with range 8, a player at offset (6, 0, 6) is
     * inside the cube but has a squared distance of 72, which is not below 64, so it is ignored.
     */
    private LivingEntity findCombatTarget(LiveBot bot, Player self) {
        FileConfiguration c = plugin.getConfig();
        if (!c.getBoolean("combat.enabled", true) || !bot.record.combat) return null;
        boolean realPlayers = c.getBoolean("combat.attack-real-players", false);
        boolean otherFakes = c.getBoolean("combat.attack-other-fakes", false);
        if (!realPlayers && !otherFakes) return null;
        double range = Math.max(1.0, c.getDouble("combat.range", 8.0));
        Location loc = self.getLocation();
        Player best = null;
        double bestDist = range * range;
        for (Entity entity : self.getWorld().getNearbyEntities(loc, range, range, range)) {
            if (!(entity instanceof Player other) || other.getUniqueId().equals(self.getUniqueId()) || other.isDead() || !other.isOnline()) continue;
            boolean fake = isFake(other);
            if (fake && !otherFakes) continue;
            if (!fake && !realPlayers) continue;
            double d = distanceSquared(loc, other.getLocation());
            if (d < bestDist) {
                bestDist = d;
                best = other;
            }
        }
        return best;
    }

    /**
     * Treats the bot as standing when a standable level within +1/−2 blocks lies less than 0.2
     * below or above its feet. Otherwise it falls toward the ground below, speeding up by gravity
     * each tick up to maxFall without going below the ground. With defaults the per-tick fall is
     * 0.16, 0.32, 0.48 and so on, capped at 1.35. Returns false when no ground exists below, so
     * behavior continues as normal.
     */
    private boolean applyGravity(LiveBot bot, Player p) {
        Location from = p.getLocation();
        World world = from.getWorld();
        if (world == null) return false;
        double solidDown = findStandingY(world, from.getX(), from.getZ(), from.getY(), 1, 2);
        boolean standingNow = !Double.isNaN(solidDown) && Math.abs(solidDown - from.getY()) < 0.20;
        if (standingNow) {
            bot.fallSpeed = 0.0;
            bot.cachedGroundY = null;
            return false;
        }
        double ground = cachedGroundBelow(bot, world, from.getX(), from.getZ(), from.getY());
        if (Double.isNaN(ground)) return false;
        double gravity = Math.max(0.04, plugin.getConfig().getDouble("behavior.gravity-per-tick", 0.16));
        double maxFall = Math.max(gravity, plugin.getConfig().getDouble("behavior.max-fall-per-tick", 1.35));
        bot.fallSpeed = Math.min(maxFall, bot.fallSpeed + gravity);
        double nextY = Math.max(ground, from.getY() - bot.fallSpeed);
        bridge.move(bot.handle, from.getX(), nextY, from.getZ(), from.getYaw(), from.getPitch());
        try { p.setSprinting(false); } catch (Throwable ignored) {}
        // Reaching the ground, within 0.001, ends the fall and clears the cache.
        if (nextY <= ground + 0.001) {
            bot.fallSpeed = 0.0;
            bot.cachedGroundY = null;
        }
        return true;
    }

    /**
     * If the bot is not standing but ground exists below, it falls one step and returns instead of
     * walking. Otherwise it steps at most maxStep toward the target: from (0, 0) toward (3, 4) the
     * distance is 5, so with maxStep 0.2 the scale is 0.04 and the new column is (0.12, 0.16).
     */
    private void moveToward(LiveBot bot, Location from, double targetX, double targetZ, double maxStep, boolean sprinting) {
        Player p = bot.handle.bukkitPlayer;
        World world = from.getWorld();
        if (world == null) return;
        double solidDown = findStandingY(world, from.getX(), from.getZ(), from.getY(), 1, 2);
        boolean standingNow = !Double.isNaN(solidDown) && Math.abs(solidDown - from.getY()) < 0.20;
        if (!standingNow) {
            double ground = cachedGroundBelow(bot, world, from.getX(), from.getZ(), from.getY());
            if (!Double.isNaN(ground)) {
                double gravity = Math.max(0.04, plugin.getConfig().getDouble("behavior.gravity-per-tick", 0.16));
                double maxFall = Math.max(gravity, plugin.getConfig().getDouble("behavior.max-fall-per-tick", 1.35));
                bot.fallSpeed = Math.min(maxFall, bot.fallSpeed + gravity);
                double nextY = Math.max(ground, from.getY() - bot.fallSpeed);
                bridge.move(bot.handle, from.getX(), nextY, from.getZ(), from.getYaw(), from.getPitch());
                if (nextY <= ground + 0.001) {
                    bot.fallSpeed = 0.0;
                    bot.cachedGroundY = null;
                }
                try { p.setSprinting(false); } catch (Throwable ignored) {}
                return;
            }
        } else {
            bot.fallSpeed = 0.0;
            bot.cachedGroundY = null;
        }
        double dx = targetX - from.getX();
        double dz = targetZ - from.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Already within 0.05 blocks, the bot does not move, which also keeps the division below
        // away from near-zero values.
        if (horizontal < 0.05) return;

        double scale = Math.min(maxStep, horizontal) / horizontal;
        double nx = from.getX() + dx * scale;
        double nz = from.getZ() + dz * scale;

        double nextY = findStandingY(world, nx, nz, from.getY(), 1, 2);
        // With no standable level one block up or two down, the bot stays put and retargetTicks is
        // zeroed, so roaming chooses a new target next tick.
        if (Double.isNaN(nextY)) {
            bot.retargetTicks = 0;
            try { p.setSprinting(false); } catch (Throwable ignored) {}
            return;
        }

        float yaw = yawTo(dx, dz);
        bridge.move(bot.handle, nx, nextY, nz, yaw, from.getPitch());
        try { p.setSprinting(sprinting); } catch (Throwable ignored) {}
    }

    /**
     * The cache is valid only for the same block column and only while the cached Y is no more
     * than 0.10 above the bot. The scan stops at minHeight + 1 because standable also checks the
     * block beneath. Returns NaN when nothing standable is found.
     */
    private double cachedGroundBelow(LiveBot bot, World world, double x, double z, double y) {
        int blockX = floor(x);
        int blockZ = floor(z);
        if (bot.cachedGroundY != null && bot.groundCacheX == blockX && bot.groundCacheZ == blockZ
                && bot.cachedGroundY <= y + 0.10) return bot.cachedGroundY;

        int startY = floor(y);
        int minY = worldMinHeight(world);
        for (int by = startY; by >= minY + 1; by--) {
            if (standable(world, blockX, by, blockZ)) {
                bot.cachedGroundY = (double) by;
                bot.groundCacheX = blockX;
                bot.groundCacheZ = blockZ;
                return by;
            }
        }
        return Double.NaN;
    }

    /**
     * Tries offsets in the order level, one up, one down, two down, skipping any outside maxUp or
     * maxDown, so staying level is preferred over stepping. The 0.01 nudge lets a Y such as 63.995
     * count as block 64.
     */
    private double findStandingY(World world, double x, double z, double currentY, int maxUp, int maxDown) {
        int blockX = floor(x);
        int blockZ = floor(z);
        int base = floor(currentY + 0.01);
        int[] offsets = new int[]{0, 1, -1, -2};
        for (int delta : offsets) {
            if (delta > maxUp || -delta > maxDown) continue;
            int y = base + delta;
            if (standable(world, blockX, y, blockZ)) return y;
        }
        return Double.NaN;
    }

    /**
     * Requires a solid block underneath and two passable blocks for the feet and head.
     */
    private boolean standable(World world, int x, int y, int z) {
        return solidBlock(world, x, y - 1, z) && passableBlock(world, x, y, z) && passableBlock(world, x, y + 1, z);
    }

    /**
     * Looked up reflectively; any failure counts as not solid, which makes standable false.
     */
    private boolean solidBlock(World world, int x, int y, int z) {
        try {
            Object block = world.getClass().getMethod("getBlockAt", int.class, int.class, int.class).invoke(world, x, y, z);
            Object type = block.getClass().getMethod("getType").invoke(block);
            Object solid = type.getClass().getMethod("isSolid").invoke(type);
            return Boolean.TRUE.equals(solid);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Prefers the block's isPassable and falls back to "type is not solid" when that call fails. A
     * failure to reach the block at all counts as passable.
     */
    private boolean passableBlock(World world, int x, int y, int z) {
        try {
            Object block = world.getClass().getMethod("getBlockAt", int.class, int.class, int.class).invoke(world, x, y, z);
            try {
                Object passable = block.getClass().getMethod("isPassable").invoke(block);
                return Boolean.TRUE.equals(passable);
            } catch (Throwable ignored) {
                Object type = block.getClass().getMethod("getType").invoke(block);
                Object solid = type.getClass().getMethod("isSolid").invoke(type);
                return !Boolean.TRUE.equals(solid);
            }
        } catch (Throwable ignored) {
            return true;
        }
    }

    private int worldMinHeight(World world) {
        try {
            return ((Number) world.getClass().getMethod("getMinHeight").invoke(world)).intValue();
        } catch (Throwable ignored) {
            // Fallback used when the world does not provide getMinHeight.
            return -64;
        }
    }

    /**
     * Rounds toward negative infinity, unlike an int cast: −0.5 becomes −1 rather than 0.
     */
    private static int floor(double value) {
        return (int) Math.floor(value);
    }


    /**
     * Keeps the bot in place and only turns it. Pitch is negative when the target is higher, which
     * is how looking up is expressed in Minecraft. Horizontal distance is floored at 0.001 for a
     * target directly above or below.
     */
    private void face(LiveBot bot, Location from, Location to) {
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        double dy = to.getY() - from.getY();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        float yaw = yawTo(dx, dz);
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.max(0.001, horizontal)));
        bridge.move(bot.handle, from.getX(), from.getY(), from.getZ(), yaw, pitch);
    }

    /**
     * Uses Minecraft's yaw convention: (dx 0, dz 1) gives 0°, and (dx −1, dz 0) gives 90°.
     */
    private static float yawTo(double dx, double dz) {
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    private void maintainTargetPopulation() {
        if (PopulationFeatures.ownsPopulation()) return;
        maintainTargetPopulationFixed();
    }

    /**
     * Adds at most 5 bots per call, so a large deficit fills over several maintenance ticks; for
     * example, with target 12 and 3 live, 5 are added now. An excess is removed newest first, and
     * the removed bots' saved records are kept.
     */
    private void maintainTargetPopulationFixed() {
        int target = runtimeTarget;
        if (target <= 0) return;
        int current = liveCount();
        if (current < target) {
            Location center = populationSpawn();
            addRandom(Math.min(target - current, 5), center);
        } else if (current > target) {
            int remove = current - target;
            List<LiveBot> bots = new ArrayList<>(liveBots());
            Collections.reverse(bots);
            for (int i = 0; i < remove && i < bots.size(); i++) remove(bots.get(i).record.name, false);
        }
    }


    Location populationSpawn() {
        return SpawnPointResolver.populationSpawn(plugin);
    }

    private Location defaultSpawn() {
        return populationSpawn();
    }

    /**
     * The angle is uniform and the distance is uniform in [0, radius), so points lie denser near
     * the center. Y and rotation come from the base, and the result is null when no base exists.
     */
    private Location randomLocation(Location center) {
        Location base = center == null ? defaultSpawn() : center;
        if (base == null) return null;
        double radius = Math.max(0.0, plugin.getConfig().getDouble("population.spawn-radius", 8.0));
        double angle = ThreadLocalRandom.current().nextDouble(Math.PI * 2.0);
        double distance = ThreadLocalRandom.current().nextDouble() * radius;
        return new Location(base.getWorld(), base.getX() + Math.cos(angle) * distance,
                base.getY(), base.getZ() + Math.sin(angle) * distance, base.getYaw(), base.getPitch());
    }

    private void loadNames() {
        NamesConfigBridge.load(plugin, namePool);
    }

    private String nextFreeName() {
        return Compatibility21.nextName(this);
    }

    /**
     * Each line needs at least 8 tab-separated fields; optional 9th and 10th fields set movement
     * and combat. Blank lines, comments, short lines and unparsable lines are skipped, and invalid
     * names are dropped. A later line with the same key replaces an earlier one. When the file is
     * missing, saved stays empty.
     */
    private void loadDatabase() {
        saved.clear();
        File file = new File(plugin.getDataFolder(), "bots.db");
        if (!file.exists()) return;
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] p = line.split("\\t");
                if (p.length < 8) continue;
                try {
                    BotRecord record = new BotRecord(p[0], UUID.fromString(p[1]), p[2],
                            Double.parseDouble(p[3]), Double.parseDouble(p[4]), Double.parseDouble(p[5]),
                            Float.parseFloat(p[6]), Float.parseFloat(p[7]));
                    if (p.length > 8) record.movement = Boolean.parseBoolean(p[8]);
                    if (p.length > 9) record.combat = Boolean.parseBoolean(p[9]);
                    if (validName(record.name)) saved.put(key(record.name), record);
                } catch (RuntimeException ignored) {
                }
            }
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not read bots.db: " + ex.getMessage());
        }
    }

    /**
     * Rewrites the whole file from saved each time and creates the data folder if it is needed.
     * Numbers are written with Java's default toString, which parseDouble and parseFloat read
     * back.
     */
    synchronized void saveDatabase() {
        plugin.getDataFolder().mkdirs();
        File file = new File(plugin.getDataFolder(), "bots.db");
        try (BufferedWriter w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            w.write("# name\\tuuid\\tworld\\tx\\ty\\tz\\tyaw\\tpitch\\tmovement\\tcombat"); w.newLine();
            for (BotRecord r : saved.values()) {
                w.write(r.name + '\t' + r.uuid + '\t' + r.world + '\t' + r.x + '\t' + r.y + '\t' + r.z
                        + '\t' + r.yaw + '\t' + r.pitch + '\t' + r.movement + '\t' + r.combat);
                w.newLine();
            }
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not save bots.db: " + ex.getMessage());
        }
    }

    private static String key(String name) {
        // A null name maps to the empty key.
        return name == null ? "" : name.toLowerCase(Locale.ROOT);
    }

    private static boolean validName(String name) {
        return Compatibility21.validName(name);
    }

    private static double clampChance(double v) {
        return Math.max(0.0, Math.min(1.0, v));
    }

    private static double horizontalDistanceSquared(Location a, double x, double z) {
        double dx = a.getX() - x;
        double dz = a.getZ() - z;
        return dx * dx + dz * dz;
    }

    /**
     * Returns Double.MAX_VALUE for null locations or locations in different worlds, so those never
     * win nearest-target comparisons or fall within hit range.
     */
    private static double distanceSquared(Location a, Location b) {
        if (a == null || b == null || a.getWorld() == null || b.getWorld() == null || !a.getWorld().equals(b.getWorld())) return Double.MAX_VALUE;
        double dx = a.getX() - b.getX();
        double dy = a.getY() - b.getY();
        double dz = a.getZ() - b.getZ();
        return dx * dx + dy * dy + dz * dz;
    }


    private boolean trySpawn(BotRecord record, boolean manual) {
        // The spawn point is prepared before spawnRecord reads record.location().
        SpawnPointResolver.prepare(plugin, record);
        return spawnRecord(record, manual);
    }


    boolean botChat(String name, String message) {
        return Compatibility21.chat(this, name, message);
    }
}
