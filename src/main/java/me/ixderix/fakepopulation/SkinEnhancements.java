/*
 * Gives bots signed skin textures: start reads settings and a username pool, restores cached
 * textures from disk, and schedules staggered downloads of the missing ones on a single daemon
 * worker thread. Each download resolves a username to a UUID, fetches the signed textures
 * property, caches and saves it, then asks the server scheduler to re-apply skins to live bots on
 * the main thread. choose maps each bot UUID to a cached account, preferring accounts no other bot
 * holds, and saves that mapping; applyToMutableMap (during profile creation) and refreshLive both
 * go through it. The static maps and flags are shared by the worker thread, the server thread and
 * callers, and start calls stop first so a restart replaces the worker and per-run state.
 */
package me.ixderix.fakepopulation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

public final class SkinEnhancements {
    /**
     * A texture property value and its signature; a Skin is only stored when both are non-blank.
     */
    private record Skin(String value, String signature) {}
    /**
     * Account username to signed texture, filled from disk in start and by download on the worker
     * thread while the appliers read it, hence a concurrent map.
     */
    private static final Map<String, Skin> CACHE = new ConcurrentHashMap<>();
    /**
     * Keys of warnings already logged, so each kind (per account, per exception class, cache write
     * and so on) is logged once until start clears it.
     */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();
    /**
     * Bot UUID to the account whose texture was last written to that bot; refreshLive skips bots
     * whose chosen account already matches this entry.
     */
    private static final Map<UUID, String> APPLIED = new ConcurrentHashMap<>();
    /**
     * Not a concurrent map: every access happens inside a synchronized static method or a block
     * synchronized on this class.
     */
    private static final Map<UUID, String> ASSIGNED = new LinkedHashMap<>();
    private static final Random RANDOM = new Random();
    private static volatile File assignmentsFile;
    /**
     * Keeps at most one refreshLive task pending; set when a task is scheduled, cleared when it
     * runs or when scheduling fails.
     */
    private static final AtomicBoolean REFRESH_QUEUED = new AtomicBoolean();
    /**
     * Redirects are not followed, so a 3xx reply comes back as is and fails the callers'
     * status-200 checks.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(7))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    /**
     * Validated, de-duplicated username pool, replaced as a whole immutable list so other threads
     * always read a complete snapshot.
     */
    private static volatile List<String> accounts = List.of();
    private static volatile boolean enabled;
    private static volatile boolean refreshing;
    private static volatile boolean active;
    /**
     * Clamped to 45..3600 in start before use as the retry base.
     */
    private static volatile int retrySeconds = 180;
    private static volatile File cacheFile;
    private static volatile Object plugin;
    private static volatile Logger log = Logger.getLogger("FakePopulation");
    /**
     * Only assigned inside synchronized start and stop; queue copies it into a local before use.
     */
    private static ScheduledExecutorService worker;

    /**
     * Any exception or error during setup is caught and logged instead of propagating to the
     * caller.
     */
    public static synchronized void start(Object owner) {
        stop();
        plugin = owner;
        log = AddonReflection.log(owner);
        try {
            Object conf = AddonReflection.conf(owner);
            enabled = AddonReflection.bool(conf, "skins.enabled", true);
            if (!enabled) {
                log.info("Bot skin downloads are disabled (skins.enabled=false).");
                return;
            }
            refreshing = AddonReflection.bool(conf, "skins.refresh-existing-bots", true);
            // Example: a configured 10 becomes 45, 180 stays 180 and 7200 becomes 3600.
            retrySeconds = Math.max(45, Math.min(3600, AddonReflection.integer(conf, "skins.retry-seconds", 180)));
            List<String> configured = AddonReflection.list(conf, "skins.accounts");
            List<String> legacyDefaults = List.of("Notch", "jeb_", "Dinnerbone", "Grian", "CaptainSparklez", "Technoblade", "Dream", "Stampylonghead");
            // An empty list, or exactly the old eight defaults in that order, is replaced by the
            // bundled pool; if that resource is missing or empty the eight names are kept.
            if (configured.isEmpty() || configured.equals(legacyDefaults)) {
                List<String> bundled = bundledSkinPool();
                configured = bundled.isEmpty() ? legacyDefaults : bundled;
                log.info("Using bundled skin pool (" + configured.size() + " accounts). Replace skins.accounts to customize it.");
            }
            LinkedHashSet<String> unique = new LinkedHashSet<>();
            for (String candidate : configured) {
                // Only names of 3 to 16 letters, digits or underscores survive; nulls and other
                // entries are skipped silently, and at most 200 unique names are kept in
                // configured order.
                if (candidate == null || !candidate.matches("[A-Za-z0-9_]{3,16}")) continue;
                if (unique.size() < 200) unique.add(candidate);
            }
            accounts = List.copyOf(unique);
            if (accounts.isEmpty()) {
                log.warning("Bot skins enabled but skins.accounts has no valid usernames.");
                return;
            }

            cacheFile = new File(AddonReflection.data(owner), "skin-cache.properties");
            assignmentsFile = new File(AddonReflection.data(owner), "skin-assignments.properties");
            // Runs after accounts is set because it drops stored assignments whose account is no
            // longer in the pool.
            loadAssignments();
            Properties saved = new Properties();
            // A missing cache file leaves saved empty; an IOException while reading it jumps to
            // the outer catch and aborts start.
            if (cacheFile.isFile()) try (InputStream in = new FileInputStream(cacheFile)) { saved.load(in); }
            // Clearing here discards textures of accounts from an earlier run that are no longer
            // configured.
            CACHE.clear(); APPLIED.clear(); WARNED.clear();
            for (String account : accounts) {
                String value = saved.getProperty(account + ".value");
                String signature = saved.getProperty(account + ".signature");
                // Entries missing either half are not restored, so those accounts are downloaded
                // again.
                if (value != null && !value.isBlank() && signature != null && !signature.isBlank())
                    CACHE.put(account, new Skin(value, signature));
            }
            log.info("Bot skin cache: " + CACHE.size() + "/" + accounts.size()
                    + " signed textures ready. Missing skins will be downloaded and applied to existing bots automatically.");
            // Must be set before queue is called, since queue returns early while inactive.
            active = true;
            worker = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "FakePopulation-Skins");
                thread.setDaemon(true);
                return thread;
            });
            // Downloads are spaced 3 seconds apart: the first missing account at 0 s, the second
            // at 3 s, the third at 6 s; delay ends equal to the number queued, which the log line
            // reports.
            int delay = 0;
            for (String account : accounts)
                if (!CACHE.containsKey(account)) queue(account, delay++ * 3);
            if (delay > 0) log.info("Loading " + delay + " missing skins gradually to reduce Mojang API rate limits.");
            // Applies already cached textures to bots that were spawned before start ran.
            if (!CACHE.isEmpty() && refreshing) scheduleRefresh();
        } catch (Throwable uncaughtSkinSystemFailure) {
            log.warning("Skin system initialization failed: "
                    + uncaughtSkinSystemFailure.getClass().getSimpleName()
                    + " (" + uncaughtSkinSystemFailure.getMessage() + ")");
        }
    }

    /**
     * shutdownNow drops scheduled downloads and interrupts a running one; active is cleared first
     * so tasks that still run return at their own check. Assignments are cleared only in memory
     * and reloaded from the file by the next start.
     */
    public static synchronized void stop() {
        active = false;
        if (worker != null) worker.shutdownNow();
        worker = null;
        REFRESH_QUEUED.set(false);
        APPLIED.clear();
        synchronized (SkinEnhancements.class) { ASSIGNED.clear(); }
    }

    /**
     * Schedules one download attempt; on failure it reschedules itself after retrySeconds plus a
     * random 15..74 s, so with the default 180 the retry lands 195 to 254 s later, repeating until
     * success or stop. Only the first failure per account is logged.
     */
    private static void queue(String account, int delaySeconds) {
        ScheduledExecutorService scheduler = worker;
        // Returning here is what ends the retry chain once stop has run.
        if (scheduler == null || scheduler.isShutdown() || !active) return;
        scheduler.schedule(() -> {
            // Re-checked because stop may have run between scheduling and execution.
            if (!active) return;
            try {
                download(account);
            } catch (Exception e) {
                if (WARNED.add("fetch:" + account)) {
                    log.warning("Skin download failed for '" + account + "': " + e.getClass().getSimpleName()
                            + " (" + e.getMessage() + "). Check outbound HTTPS access to Mojang services;"
                            + " will retry every " + retrySeconds + " seconds.");
                }
                int jitter = ThreadLocalRandom.current().nextInt(15, 75);
                queue(account, retrySeconds + jitter);
            }
        }, delaySeconds, TimeUnit.SECONDS);
    }

    /**
     * Tries the first username lookup, then the second as fallback; any failure is thrown to
     * queue, which retries later. Only the first textures property with a non-blank value and
     * signature is used.
     */
    private static void download(String account) throws Exception {
        String id = getUuid("https://api.mojang.com/users/profiles/minecraft/" + account);
        if (id == null) id = getUuid("https://api.minecraftservices.com/minecraft/profile/lookup/name/" + account);
        if (id == null) throw new IOException("Minecraft username lookup failed or returned no UUID");

        HttpResponse<String> profileResponse = request("https://sessionserver.mojang.com/session/minecraft/profile/"
                + id + "?unsigned=false");
        if (profileResponse.statusCode() != 200)
            throw new IOException("Mojang session API returned HTTP " + profileResponse.statusCode());
        Object profile = JsonMini.parse(profileResponse.body());
        for (Object property : JsonMini.list(JsonMini.field(profile, "properties"))) {
            if (!"textures".equals(JsonMini.string(JsonMini.field(property, "name")))) continue;
            String value = JsonMini.string(JsonMini.field(property, "value"));
            String signature = JsonMini.string(JsonMini.field(property, "signature"));
            if (value == null || value.isBlank() || signature == null || signature.isBlank()) continue;
            CACHE.put(account, new Skin(value, signature));
            // Rewrites the whole cache file after every successful download.
            save();
            log.info("Downloaded skin for '" + account + "' (" + CACHE.size() + "/" + accounts.size()
                    + " cached). Refreshing spawned bots.");
            // Lets bots that currently lack a ready skin switch to the new one.
            if (refreshing) scheduleRefresh();
            return;
        }
        throw new IOException("Mojang response contained no signed texture properties");
    }

    /**
     * Returns null on a non-200 status, any exception, or an id that is not 32 hex digits, letting
     * download try the next endpoint.
     */
    private static String getUuid(String endpoint) {
        try {
            HttpResponse<String> response = request(endpoint);
            if (response.statusCode() != 200) return null;
            Object profile = JsonMini.parse(response.body());
            String id = JsonMini.string(JsonMini.field(profile, "id"));
            return id != null && id.matches("[0-9a-fA-F]{32}") ? id : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Adds a 12-second whole-request timeout on top of the client's connect timeout; the body is
     * decoded as UTF-8 and I/O or interruption errors are thrown to the caller.
     */
    private static HttpResponse<String> request(String url) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(12))
                .header("User-Agent", "FakePopulation-Skins/1.9.2").GET().build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    /**
     * Writes every cached entry to a temporary sibling file, then moves it over the real file,
     * atomically where the file system supports it, so a reader does not see a half-written cache
     * in that case; otherwise it falls back to a plain replacing move. Synchronized so two saves
     * never write the same temporary file at once, and failures are logged once per run.
     */
    private static synchronized void save() {
        if (cacheFile == null) return;
        try {
            Properties out = new Properties();
            CACHE.forEach((account, skin) -> {
                out.setProperty(account + ".value", skin.value());
                out.setProperty(account + ".signature", skin.signature());
            });
            // The mkdirs result is ignored; if the folder cannot be made, the write below fails
            // and is caught.
            cacheFile.getParentFile().mkdirs();
            Path temporary = cacheFile.toPath().resolveSibling("skin-cache.properties.tmp");
            try (OutputStream stream = Files.newOutputStream(temporary)) {
                out.store(stream, "FakePopulation signed skin cache");
            }
            try {
                Files.move(temporary, cacheFile.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unavailable) {
                Files.move(temporary, cacheFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception error) {
            if (WARNED.add("cache-write")) log.warning("Could not write skin-cache.properties: " + error.getMessage());
        }
    }

    /**
     * Reads one name per line from the classpath resource, trimming whitespace and dropping blank
     * lines and later duplicates; names are not validated here but by the filter in start. A
     * missing resource or read error yields an empty list.
     */
    private static List<String> bundledSkinPool() {
        try (InputStream input = SkinEnhancements.class.getClassLoader().getResourceAsStream("skin-pool.txt")) {
            if (input == null) return List.of();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                return reader.lines().map(String::trim).filter(name -> !name.isEmpty()).distinct().toList();
            }
        } catch (IOException e) {
            return List.of();
        }
    }

    /**
     * Keys that do not parse as UUIDs are skipped via the caught IllegalArgumentException, and
     * assignments to accounts outside the current pool are dropped. A read failure logs a warning
     * and leaves the map empty.
     */
    private static synchronized void loadAssignments() {
        ASSIGNED.clear();
        File file = assignmentsFile;
        if (file == null || !file.isFile()) return;
        try (InputStream input = new FileInputStream(file)) {
            Properties stored = new Properties();
            stored.load(input);
            for (String key : stored.stringPropertyNames()) {
                try {
                    String account = stored.getProperty(key);
                    if (accounts.contains(account)) ASSIGNED.put(UUID.fromString(key), account);
                } catch (IllegalArgumentException ignored) {}
            }
        } catch (IOException error) {
            log.warning("Could not read skin assignments: " + error.getMessage());
        }
    }

    /**
     * Same temporary-file-then-move pattern as save; it is called from choose while the class lock
     * is already held, which is allowed because the lock is reentrant.
     */
    private static synchronized void persistAssignments() {
        File file = assignmentsFile;
        if (file == null) return;
        try {
            file.getParentFile().mkdirs();
            Properties stored = new Properties();
            ASSIGNED.forEach((uuid, account) -> stored.setProperty(uuid.toString(), account));
            Path target = file.toPath();
            Path temporary = target.resolveSibling("skin-assignments.properties.tmp");
            try (OutputStream output = Files.newOutputStream(temporary)) {
                stored.store(output, "Stable bot-to-skin assignments");
            }
            try {
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unsupported) {
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException error) {
            if (WARNED.add("assign-save")) log.warning("Could not save skin assignments: " + error.getMessage());
        }
    }

    /**
     * Returns null when disabled, inactive, given no id, or when no account has a cached texture.
     * A bot keeps its current account if that texture is ready and no other bot holds it, or if
     * only one texture is ready. Example: ready [A, B, C], bots X and Y both hold A and Z holds B;
     * for X, used is {A, B}, so X moves to C and the file is rewritten.
     */
    private static synchronized String choose(UUID id) {
        if (!enabled || !active || id == null || accounts.isEmpty()) return null;
        List<String> ready = new ArrayList<>();
        for (String account : accounts) if (CACHE.containsKey(account)) ready.add(account);
        if (ready.isEmpty()) return null;

        String existing = ASSIGNED.get(id);
        if (existing != null && ready.contains(existing)) {
            boolean duplicate = false;
            for (Map.Entry<UUID, String> entry : ASSIGNED.entrySet()) {
                if (!entry.getKey().equals(id) && existing.equals(entry.getValue())) {
                    duplicate = true;
                    break;
                }
            }
            // With a single ready texture, sharing cannot be avoided, so the existing one is kept.
            if (!duplicate || ready.size() <= 1) return existing;
        }

        // Prefer a skin no other bot uses; otherwise fall back to the least-used one.
        Set<String> used = new HashSet<>();
        ASSIGNED.forEach((owner, account) -> {
            if (!owner.equals(id)) used.add(account);
        });
        List<String> unique = new ArrayList<>();
        for (String account : ready) if (!used.contains(account)) unique.add(account);
        String selected;
        if (!unique.isEmpty()) selected = unique.get(RANDOM.nextInt(unique.size()));
        else if (existing != null && ready.contains(existing)) selected = existing;
        else {
            // Least-used fallback, e.g. ready [A, B] with A held by three bots and B by one picks
            // B.
            Map<String, Integer> counts = new HashMap<>();
            ASSIGNED.values().forEach(account -> counts.merge(account, 1, Integer::sum));
            // Shuffling a local copy means equally used accounts win at random, since the loop
            // below only switches on a strictly smaller count.
            Collections.shuffle(ready, RANDOM);
            selected = ready.get(0);
            for (String account : ready)
                if (counts.getOrDefault(account, 0) < counts.getOrDefault(selected, 0))
                    selected = account;
        }
        // Saves only when the assignment actually changed, so repeated calls for a settled bot do
        // no file writes.
        if (!selected.equals(existing)) {
            ASSIGNED.put(id, selected);
            persistAssignments();
        }
        return selected;
    }

    /**
     * Puts the chosen signed texture into a caller-supplied properties map before the profile is
     * created, using the first public two-argument put that accepts String and Property. On
     * success the account is recorded in APPLIED so refreshLive does not apply it again. Errors
     * are logged once per exception class and swallowed, so profile creation continues without a
     * skin.
     */
    public static void applyToMutableMap(Object properties, UUID id, String playerName) {
        if (!enabled || !active || properties == null || id == null) return;
        String account = choose(id);
        if (account == null) return;
        try {
            Skin skin = CACHE.get(account);
            if (skin == null) return;
            Class<?> propertyClass = Class.forName("com.mojang.authlib.properties.Property");
            Object property = propertyClass.getConstructor(String.class, String.class, String.class)
                    .newInstance("textures", skin.value(), skin.signature());
            boolean written = false;
            for (Method method : properties.getClass().getMethods()) {
                if (!method.getName().equals("put") || method.getParameterCount() != 2) continue;
                Class<?>[] types = method.getParameterTypes();
                if (!types[0].isAssignableFrom(String.class) || !types[1].isAssignableFrom(propertyClass)) continue;
                method.invoke(properties, "textures", property);
                written = true;
                break;
            }
            // Thrown so that a map without a matching put is reported through the same one-time
            // warning.
            if (!written) throw new NoSuchMethodException("Mutable multimap has no compatible put(String, Property)");
            APPLIED.put(id, account);
        } catch (Exception e) {
            if (WARNED.add("apply:" + e.getClass().getName()))
                log.warning("Unable to set skin for '" + playerName + "' during profile creation: " + describe(e));
        }
    }

    /**
     * Follows the cause chain at most 8 levels to the deepest cause, so a reflective wrapper is
     * reported by what it wraps. Example: an InvocationTargetException caused by a
     * NullPointerException with a null message gives "NullPointerException".
     */
    private static String describe(Throwable error) {
        Throwable cause = error;
        for (int depth = 0; depth < 8 && cause.getCause() != null; depth++) cause = cause.getCause();
        return cause.getClass().getSimpleName() + (cause.getMessage() == null ? "" : ": " + cause.getMessage());
    }
    /**
     * Runs refreshLive on the server thread through the Bukkit scheduler's runTask, found
     * reflectively. compareAndSet comes last so the flag is only set once every other condition
     * has passed; several downloads finishing close together then share one task. The task clears
     * the flag before refreshing, so a download finishing during the refresh queues another one.
     */
    private static void scheduleRefresh() {
        Object owner = plugin;
        if (!active || owner == null || !refreshing || !REFRESH_QUEUED.compareAndSet(false, true)) return;
        try {
            Object scheduler = Class.forName("org.bukkit.Bukkit").getMethod("getScheduler").invoke(null);
            Class<?> pluginClass = Class.forName("org.bukkit.plugin.Plugin");
            Method run = scheduler.getClass().getMethod("runTask", pluginClass, Runnable.class);
            run.invoke(scheduler, owner, (Runnable) () -> { REFRESH_QUEUED.set(false); refreshLive(); });
        } catch (Exception e) {
            REFRESH_QUEUED.set(false);
            if (WARNED.add("refresh-schedule")) log.warning("Could not schedule skin refresh: " + describe(e));
        }
    }

    /**
     * Lists live bots from the owner's manager, and for each one whose chosen account differs from
     * APPLIED, sets the textures property on a fetched profile and writes that profile back to the
     * player. A failure for one bot is logged once per distinct description and the loop
     * continues; failing to list bots or to load the profile classes ends the whole pass.
     */
    private static void refreshLive() {
        if (!active || !refreshing) return;
        Object owner = plugin;
        try {
            Object manager = AddonReflection.call(owner, "manager", new Class<?>[0]);
            Collection<?> liveBots = (Collection<?>) AddonReflection.call(manager, "liveBots", new Class<?>[0]);
            Class<?> propertyClass = Class.forName("com.destroystokyo.paper.profile.ProfileProperty");
            Class<?> profileClass = Class.forName("com.destroystokyo.paper.profile.PlayerProfile");
            Class<?> playerClass = Class.forName("org.bukkit.entity.Player");
            for (Object bot : liveBots) {
                try {
                    Object record = AddonReflection.field(bot, "record");
                    UUID id = (UUID) AddonReflection.field(record, "uuid");
                    String account = choose(id);
                    // choose can also reassign here, e.g. a bot sharing a skin moves to a newly
                    // downloaded one.
                    if (account == null || account.equals(APPLIED.get(id))) continue;
                    Skin skin = CACHE.get(account);
                    if (skin == null) continue;
                    Object handle = AddonReflection.field(bot, "handle");
                    Object player = AddonReflection.field(handle, "bukkitPlayer");
                    if (player == null) continue;
                    Object profile = playerClass.getMethod("getPlayerProfile").invoke(player);
                    Object property = propertyClass.getConstructor(String.class, String.class, String.class)
                            .newInstance("textures", skin.value(), skin.signature());
                    profileClass.getMethod("setProperty", propertyClass).invoke(profile, property);
                    playerClass.getMethod("setPlayerProfile", profileClass).invoke(player, profile);
                    APPLIED.put(id, account);
                    // The debug setting is re-read from the config for each refreshed bot.
                    if (AddonReflection.bool(AddonReflection.conf(owner), "logging.debug", false))
                        log.info("Refreshed signed skin for bot '" + AddonReflection.field(record, "name") + "'.");
                } catch (Exception e) {
                    if (WARNED.add("refresh-live:" + describe(e)))
                        log.warning("Could not refresh a spawned bot's skin: " + describe(e));
                }
            }
        } catch (Exception e) {
            if (WARNED.add("refresh-live-global"))
                log.warning("Could not list online bots for skin refresh: " + describe(e));
        }
    }
}
