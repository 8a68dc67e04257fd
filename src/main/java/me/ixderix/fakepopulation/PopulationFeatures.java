/*
 * Drives the fake population over time. A once-per-second scheduler tick gives each live bot a
 * drifting ping, a one-off rank assignment and a periodic tab sync, and every so often it adds or
 * removes bots to keep the count inside configured bounds. Per-bot timing lives in states, keyed
 * by UUID and dropped once a bot is no longer live; offlineUntil then holds that UUID back from
 * being restored for a minimum time. The static instance lets disconnect code mark controlled
 * leaves, whose quit messages a monitor listener rebroadcasts. Join and quit messages for saved
 * bots are replaced with configured templates.
 */
package me.ixderix.fakepopulation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

final class PopulationFeatures implements Listener {
    /**
     * Set by the constructor and cleared by stop; the static helpers treat null as no feature
     * instance running.
     */
    private static PopulationFeatures instance;
    private final FakePopulationPlugin plugin;
    private final FakeBotManager manager;
    private final Map<UUID, State> states = new HashMap<>();
    /**
     * Maps a UUID to the epoch millisecond before which fluctuate may not restore that bot.
     */
    private final Map<UUID, Long> offlineUntil = new HashMap<>();
    /**
     * UUIDs of bots whose disconnect is in progress; beforeDisconnect adds them, and either
     * afterDisconnect or the monitoring quit handler removes them.
     */
    private final Set<UUID> controlledLeaves = new HashSet<>();
    /**
     * Keys of failures already logged, so each kind of failure is reported once per instance
     * rather than on every tick.
     */
    private final Set<String> warned = new HashSet<>();
    /**
     * Epoch millisecond at which fluctuate may next run.
     */
    private long nextChange;
    /**
     * Previous result of ownsPopulation, used to detect a switch from disabled to enabled and
     * restart the startup delay.
     */
    private boolean wasEnabled;

    /**
     * Per-bot timers in epoch milliseconds. A nextPing of 0 marks a bot that has not had a ping
     * yet, and rankDone stops repeated rank assignment until a failure resets it.
     */
    private static final class State {
        int ping;
        long joined;
        long nextPing;
        long nextRank;
        long nextTab;
        boolean rankDone;
        State(long now) { this.joined = now; }
    }

    PopulationFeatures(FakePopulationPlugin plugin) {
        this.plugin = plugin;
        this.manager = plugin.manager();
        instance = this;
        // With the default of 30 seconds, no fluctuation can happen until 30000 ms after
        // construction.
        nextChange = System.currentTimeMillis() + seconds("startup-delay-seconds", 30) * 1000L;
        wasEnabled = ownsPopulation();
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // Runs tick on the main thread after one game tick and then every 20 ticks, which is about
        // once per second.
        Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 20L);
    }

    /**
     * True only while an instance exists and the fluctuation switch is on; the switch defaults to
     * on when the key is missing.
     */
    static boolean ownsPopulation() {
        return instance != null && instance.plugin.getConfig().getBoolean("population.fluctuations.enabled", true);
    }

    static void beforeDisconnect(NmsBotHandle handle) {
        if (instance != null && handle != null) instance.controlledLeaves.add(handle.bukkitPlayer.getUniqueId());
    }

    static void afterDisconnect(NmsBotHandle handle) {
        if (instance != null && handle != null) instance.controlledLeaves.remove(handle.bukkitPlayer.getUniqueId());
    }

    void stop() {
        instance = null;
        states.clear();
        offlineUntil.clear();
    }

    private int seconds(String key, int fallback) {
        // Clamps a configured duration to 1..86400 seconds, so zero or negative values become 1
        // and anything over a day becomes 86400.
        return bounded(plugin.getConfig().getInt("population.fluctuations." + key, fallback), 1, 86400);
    }

    static int bounded(int value, int low, int high) {
        // Clamps value into low..high; if low exceeds high the result is low, because max is
        // applied last.
        return Math.max(low, Math.min(high, value));
    }

    static int nextPing(int current, int low, int high, int delta) {
        return bounded(current + delta, low, high);
    }

    /**
     * Returns +1, -1 or 0. Outside the range it always points back inside, and at an edge it
     * points inward; in the interior the coin flip decides. For example, current 2 with low 2 and
     * high 8 gives 1, current 5 with preferUp false gives -1, and low equal to high with current
     * on it gives 0.
     */
    static int direction(int current, int low, int high, boolean preferUp) {
        if (current < low) return 1;
        if (current > high) return -1;
        if (low == high) return 0;
        if (current == low) return 1;
        if (current == high) return -1;
        return preferUp ? 1 : -1;
    }

    private int random(int low, int high) {
        // nextInt excludes its upper bound, so high + 1 makes high itself reachable; this requires
        // low <= high.
        return ThreadLocalRandom.current().nextInt(low, high + 1);
    }

    private void tick() {
        try {
            long now = System.currentTimeMillis();
            Set<UUID> live = new HashSet<>();
            for (LiveBot bot : manager.liveBots()) {
                UUID uuid = bot.record.uuid;
                live.add(uuid);
                // A new State starts with every timer at 0, so ping, rank and tab all fire on the
                // bot's first tick.
                State state = states.computeIfAbsent(uuid, ignored -> new State(now));
                if (plugin.getConfig().getBoolean("ping.enabled", true) && now >= state.nextPing) {
                    updatePing(bot, state, now);
                }
                if (now >= state.nextRank && !state.rankDone && plugin.getConfig().getBoolean("luckperms.enabled", true)) {
                    // The next check is pushed 30 seconds out even when LuckPerms is absent, so
                    // the plugin lookup is not repeated every second.
                    state.nextRank = now + 30_000L;
                    if (Bukkit.getPluginManager().isPluginEnabled("LuckPerms")) {
                        try {
                            // Marked done before the asynchronous call so the next tick does not
                            // start a second assignment; a failure clears the flag again.
                            state.rankDone = true;
                            RankIntegration.assign(plugin, bot.record.uuid, bot.record.name).whenComplete((ignoredResult, error) -> {
                                // The completion can arrive on another thread, so the reset and
                                // the warning are handed back to the main thread, and both are
                                // skipped if the plugin is disabled by then.
                                if (error != null && plugin.isEnabled()) Bukkit.getScheduler().runTask(plugin, () -> {
                                    state.rankDone = false;
                                    warn("luckperms-save", error);
                                });
                            });
                        } catch (Throwable error) {
                            state.rankDone = false;
                            warn("luckperms", error);
                        }
                    }
                }
                if (now >= state.nextTab && plugin.getConfig().getBoolean("luckperms.tab-group-sync", true)
                        && plugin.getConfig().getBoolean("luckperms.enabled", true)) {
                    state.nextTab = now + 10_000L;
                    syncTab(uuid);
                }
            }
            // Iterates over a copy because entries are removed from states inside the loop.
            for (UUID uuid : new HashSet<>(states.keySet())) {
                if (!live.contains(uuid)) {
                    states.remove(uuid);
                    // A bot that disappeared for any reason gets the same minimum offline window
                    // as one removed by fluctuate.
                    offlineUntil.put(uuid, now + seconds("minimum-offline-seconds", 60) * 1000L);
                }
            }
            offlineUntil.entrySet().removeIf(entry -> entry.getValue() <= now);

            boolean enabled = ownsPopulation();
            // When fluctuations are switched on while the server runs, the startup delay applies
            // again before the first change.
            if (enabled && !wasEnabled) nextChange = now + seconds("startup-delay-seconds", 30) * 1000L;
            wasEnabled = enabled;
            if (enabled && !manager.isPaused() && now >= nextChange) fluctuate(now);
        } catch (Throwable error) {
            warn("feature-tick", error);
        }
    }

    private void updatePing(LiveBot bot, State state, long now) {
        FileConfiguration config = plugin.getConfig();
        int low = bounded(config.getInt("ping.minimum-ms", 35), 0, 9999);
        // The maximum is clamped to at least the minimum, so the random range is never empty.
        int high = bounded(config.getInt("ping.maximum-ms", 180), low, 9999);
        int change = bounded(config.getInt("ping.maximum-change-ms", 15), 0, 9999);
        // The first update picks a ping anywhere in the range, and later ones move by at most
        // change in either direction while staying inside it. For example, with a range of 35..180
        // and a change of 15, a ping of 40 that draws -12 becomes 35 rather than 28.
        state.ping = state.nextPing == 0L ? random(low, high) : nextPing(state.ping, low, high, random(-change, change));
        // The next update time is set before sending, so a failed send still waits a full interval
        // before the next try.
        state.nextPing = now + bounded(config.getInt("ping.update-seconds", 5), 1, 3600) * 1000L;
        try {
            PingIntegration.update(bot.handle, state.ping);
        } catch (Throwable error) {
            warn("dynamic-ping", error);
        }
    }

    private void syncTab(UUID uuid) {
        Compatibility21.syncTab(this, uuid);
    }

    private void fluctuate(long now) {
        int minChange = seconds("minimum-interval-seconds", 45);
        // Raising the maximum to at least the minimum keeps the range passed to random valid.
        int maxChange = Math.max(minChange, seconds("maximum-interval-seconds", 150));
        nextChange = now + random(minChange, maxChange) * 1000L;
        FileConfiguration config = plugin.getConfig();
        int low = bounded(config.getInt("population.fluctuations.minimum-online", 2), 0, 500);
        int high = bounded(config.getInt("population.fluctuations.maximum-online", 8), low, 500);
        int real = 0;
        for (Player player : Bukkit.getOnlinePlayers()) if (!manager.isFake(player)) real++;
        int reserved = bounded(config.getInt("population.fluctuations.reserve-real-player-slots", 2), 0, 500);
        // The ceiling is the configured maximum or the slots left after real players and the
        // reserve, whichever is smaller, and never below 0. For example, 20 max players with 15
        // real and 2 reserved gives min(8, 3) = 3.
        int maxAllowed = Math.min(high, Math.max(0, Bukkit.getMaxPlayers() - real - reserved));
        // The floor drops to the ceiling when the free slots cannot fit the configured minimum.
        int minAllowed = Math.min(low, maxAllowed);
        int direction = direction(manager.liveCount(), minAllowed, maxAllowed, ThreadLocalRandom.current().nextBoolean());
        // The direction is chosen once, so each run moves only one way, by up to this many bots.
        int changes = bounded(config.getInt("population.fluctuations.maximum-change", 1), 1, 20);
        for (int index = 0; index < changes; index++) {
            if (direction > 0 && manager.liveCount() < maxAllowed) {
                List<BotRecord> offline = new ArrayList<>(manager.savedBots());
                Collections.shuffle(offline);
                boolean restored = false;
                for (BotRecord record : offline) {
                    // A saved bot qualifies only if it is not already live, its offline window has
                    // passed and no player with that exact name is online; the first one that add
                    // accepts is used.
                    if (manager.get(record.name) == null
                            && offlineUntil.getOrDefault(record.uuid, 0L) <= now
                            && Bukkit.getPlayerExact(record.name) == null
                            && manager.add(record.name, null)) {
                        restored = true;
                        break;
                    }
                }
                // When no saved bot qualifies, a new random bot is created instead.
                if (!restored) manager.addRandom(1, manager.populationSpawn());
            } else if (direction < 0 && manager.liveCount() > minAllowed) {
                List<LiveBot> online = new ArrayList<>(manager.liveBots());
                Collections.shuffle(online);
                for (LiveBot bot : online) {
                    State state = states.get(bot.record.uuid);
                    // Above the ceiling a bot is removed however long it has been online;
                    // otherwise bots younger than the minimum online time are skipped.
                    boolean beyondMaximum = manager.liveCount() > maxAllowed;
                    if (!beyondMaximum && state != null
                            && now - state.joined < seconds("minimum-online-seconds", 180) * 1000L) continue;
                    if (manager.remove(bot.record.name, false)) {
                        // Starting the offline window here keeps the same bot from being restored
                        // right away.
                        offlineUntil.put(bot.record.uuid, now + seconds("minimum-offline-seconds", 60) * 1000L);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Linear scan of saved bots that decides whether a joining or quitting player is one of the
     * managed bots.
     */
    private boolean known(UUID uuid) {
        for (BotRecord record : manager.savedBots()) if (record.uuid.equals(uuid)) return true;
        return false;
    }

    private String message(String type, Player player) {
        if (!plugin.getConfig().getBoolean("population.messages.enabled", true)) return null;
        String template = plugin.getConfig().getString("population.messages." + type,
                "&e%player% " + (type.equals("join") ? "joined" : "left") + " the game");
        // Returning null when messages are off or the template is blank makes setJoinMessage or
        // setQuitMessage suppress the message.
        if (template == null || template.isBlank()) return null;
        // Both %player% and %name% become the player's name, and & color codes become section-sign
        // codes.
        return ChatColor.translateAlternateColorCodes('&', template
                .replace("%player%", player.getName()).replace("%name%", player.getName()));
    }

    /**
     * HIGHEST priority lets this override messages set by listeners at lower priorities.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onJoin(PlayerJoinEvent event) {
        if (known(event.getPlayer().getUniqueId())) event.setJoinMessage(message("join", event.getPlayer()));
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onQuit(PlayerQuitEvent event) {
        if (known(event.getPlayer().getUniqueId())) event.setQuitMessage(message("quit", event.getPlayer()));
    }

    /**
     * Runs after all other quit handling. For a disconnect marked through beforeDisconnect it
     * broadcasts the final quit message, and removing the UUID here also clears the mark.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void broadcastControlledQuit(PlayerQuitEvent event) {
        if (controlledLeaves.remove(event.getPlayer().getUniqueId()) && event.getQuitMessage() != null) {
            Bukkit.broadcastMessage(event.getQuitMessage());
        }
    }

    /**
     * Set.add returns false for a key already seen, so each key is logged at most once.
     */
    private void warn(String key, Throwable error) {
        if (warned.add(key)) plugin.getLogger().warning("Could not apply " + key + ": " + error
                + ". Check installed plugin/server versions.");
    }
}
