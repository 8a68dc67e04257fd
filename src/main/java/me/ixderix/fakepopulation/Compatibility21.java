/*
 * Connects a fake-player plugin to Bukkit, LuckPerms, TAB and CMI entirely through reflection, so
 * none of them is needed at compile time. Small helpers resolve a type by name and invoke a public
 * method on it; field and local reach into private members of the caller's own objects. Every
 * LuckPerms lookup goes through api, which first checks that the plugin is installed and enabled.
 * Most entry points catch any throwable and turn it into a failed future, an empty string, null or
 * false, reporting through warn, whose shared set of keys makes each kind of problem log at most
 * once.
 */
package me.ixderix.fakepopulation;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Holds only static members; the warning-key set is its only state.
 */
final class Compatibility21 {
    private static final String LUCKPERMS_PREFIX = "net.luckperms.api.";
    private static final String BUKKIT_PREFIX = "org.bukkit.";
    /**
     * Concurrent because chat checks for and runs off the main server thread, so warn can be
     * reached from more than one thread.
     */
    private static final Set<String> warnings = ConcurrentHashMap.newKeySet();
    /**
     * Shared empty parameter-type array for looking up no-argument methods.
     */
    private static final Class<?>[] NONE = new Class<?>[0];

    /**
     * Resolves the declaring type through the target's own class loader, so types owned by another
     * plugin are found even when this class's loader cannot see them. Looking the method up on the
     * named public interface, not on the runtime class, lets invoke succeed when the
     * implementation class itself is not public.
     */
    private static Object call(Object target, String type, String method, Class<?>[] types, Object... args) throws Exception {
        return Class.forName(type, true, target.getClass().getClassLoader()).getMethod(method, types).invoke(target, args);
    }

    /**
     * Resolves the type with this class's loader, which serves for server API types such as
     * Bukkit.
     */
    private static Object staticCall(String type, String method, Class<?>[] types, Object... args) throws Exception {
        return Class.forName(type).getMethod(method, types).invoke(null, args);
    }

    /**
     * Only fields declared directly on the runtime class are found; an inherited field raises
     * NoSuchFieldException. Access checks are switched off so private fields can be read.
     */
    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Same lookup rule as field, applied to methods: it lets this class call private methods of
     * the manager object it is handed.
     */
    private static Object local(Object target, String method, Class<?>[] types, Object... args) throws Exception {
        Method local = target.getClass().getDeclaredMethod(method, types);
        local.setAccessible(true);
        return local.invoke(target, args);
    }

    /**
     * The config is fetched again on each call, so every read sees the plugin's current
     * configuration.
     */
    private static Object cfg(Object plugin) throws Exception {
        return plugin.getClass().getMethod("getConfig").invoke(plugin);
    }

    private static boolean bool(Object plugin, String path, boolean fallback) throws Exception {
        // The fallback is returned when the path is missing.
        return (boolean) call(cfg(plugin), BUKKIT_PREFIX + "configuration.ConfigurationSection", "getBoolean", new Class<?>[]{String.class, boolean.class}, path, fallback);
    }

    private static String str(Object plugin, String path, String fallback) throws Exception {
        return (String) call(cfg(plugin), BUKKIT_PREFIX + "configuration.ConfigurationSection", "getString", new Class<?>[]{String.class, String.class}, path, fallback);
    }

    // Logs each warning key only once.
    private static void warn(Object plugin, String key, Throwable t) {
        // add returns false when the key is already present, so a repeat returns here; the key
        // stays recorded even if logging below fails.
        if (!warnings.add(key)) {
            return;
        }

        // Unwraps reflection and future wrappers so the log shows the real exception type and
        // message; a wrapper with no cause is kept as it is.
        while ((t instanceof InvocationTargetException || t instanceof CompletionException) && t.getCause() != null) {
            t = t.getCause();
        }

        // plugin can be null when a caller failed before reading it; the resulting exception is
        // swallowed here like any other logging failure.
        try {
            ((Logger) plugin.getClass().getMethod("getLogger").invoke(plugin))
                    .warning("FakePopulation integration (" + key + "): " + t.getClass().getSimpleName() + ": " + t.getMessage());
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns null both when the plugin is not registered and when it is present but disabled.
     */
    private static Object installed(String name) throws Exception {
        Object manager = staticCall(BUKKIT_PREFIX + "Bukkit", "getPluginManager", NONE);
        Object dependency = call(manager, BUKKIT_PREFIX + "plugin.PluginManager", "getPlugin", new Class<?>[]{String.class}, name);
        if (dependency == null || !(boolean) call(dependency, BUKKIT_PREFIX + "plugin.Plugin", "isEnabled", NONE)) {
            return null;
        }
        return dependency;
    }

    /**
     * Throws instead of returning null so each caller's catch block turns a missing LuckPerms into
     * its own failure result.
     */
    private static Object api() throws Exception {
        Object luckperms = installed("LuckPerms");
        if (luckperms == null) {
            throw new IllegalStateException("LuckPerms unavailable");
        }

        // The provider class is loaded through the LuckPerms plugin's class loader.
        return Class.forName(LUCKPERMS_PREFIX + "LuckPermsProvider", true, luckperms.getClass().getClassLoader())
                .getMethod("get").invoke(null);
    }

    /**
     * Resolves a LuckPerms type through the loader of an object LuckPerms returned, for use as a
     * parameter type in method lookups.
     */
    private static Class<?> luckPermsClass(Object source, String type) throws Exception {
        return Class.forName(LUCKPERMS_PREFIX + type, true, source.getClass().getClassLoader());
    }

    private static Object userManager(Object api) throws Exception {
        return call(api, LUCKPERMS_PREFIX + "LuckPerms", "getUserManager", NONE);
    }

    private static Object getUser(Object userManager, UUID uuid) throws Exception {
        // Returns only users already loaded into LuckPerms; an unloaded user gives null.
        return call(userManager, LUCKPERMS_PREFIX + "model.user.UserManager", "getUser", new Class<?>[]{UUID.class}, uuid);
    }

    private static String primary(Object user) throws Exception {
        return (String) call(user, LUCKPERMS_PREFIX + "model.user.User", "getPrimaryGroup", NONE);
    }

    private static Collection<?> groups(Object user) throws Exception {
        Object query = call(user, LUCKPERMS_PREFIX + "model.PermissionHolder", "getQueryOptions", NONE);
        return (Collection<?>) call(user, LUCKPERMS_PREFIX + "model.PermissionHolder", "getInheritedGroups", new Class<?>[]{luckPermsClass(user, "query.QueryOptions")}, query);
    }

    private static String groupName(Object group) throws Exception {
        return (String) call(group, LUCKPERMS_PREFIX + "model.group.Group", "getName", NONE);
    }

    private static int weight(Object group) throws Exception {
        Object value = call(group, LUCKPERMS_PREFIX + "model.group.Group", "getWeight", NONE);
        // A group with no weight set counts as 0.
        return ((OptionalInt) value).orElse(0);
    }

    /**
     * Picks the user's display group from the inherited groups and returns the primary group when
     * none are inherited. For admin(10) then vip(10) with primary vip, admin is taken first and
     * vip then replaces it; in the reverse order admin cannot displace vip because the selected
     * name is already the primary. For a(5) and b(5) with neither primary, a wins.
     */
    static String highest(Object user) throws Exception {
        String primary = primary(user);
        String selected = null;
        // Any first weight beats this, and selected == null already forces the first group to be
        // taken.
        int selectedWeight = Integer.MIN_VALUE;

        for (Object group : groups(user)) {
            String name = groupName(group);
            int value = weight(group);
            // Highest weight wins; ties prefer the primary group, then the alphabetically first name.
            boolean better = selected == null
                    || value > selectedWeight
                    || (value == selectedWeight
                    && (name.equals(primary) || (!selected.equals(primary) && name.compareTo(selected) < 0)));

            if (better) {
                selected = name;
                selectedWeight = value;
            }
        }

        return selected == null ? primary : selected;
    }

    /**
     * Reports whether the user holds any group other than default, compared case-insensitively, in
     * three places: the primary group, the inherited groups, then the user's own nodes.
     */
    private static boolean hasExplicitRank(Object user) throws Exception {
        if (!"default".equalsIgnoreCase(primary(user))) {
            return true;
        }

        for (Object group : groups(user)) {
            if (!"default".equalsIgnoreCase(groupName(group))) {
                return true;
            }
        }

        Collection<?> nodes = (Collection<?>) call(user, LUCKPERMS_PREFIX + "model.PermissionHolder", "getNodes", NONE);
        for (Object node : nodes) {
            // Only inheritance nodes whose value is true count; a node set to false grants nothing
            // and is skipped.
            if (luckPermsClass(user, "node.types.InheritanceNode").isInstance(node)
                    && Boolean.TRUE.equals(call(node, LUCKPERMS_PREFIX + "node.Node", "getValue", NONE))) {
                String group = (String) call(node, LUCKPERMS_PREFIX + "node.types.InheritanceNode", "getGroupName", NONE);
                if (!"default".equalsIgnoreCase(group)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Makes sure LuckPerms has the user and the name mapping, then grants the configured fallback
     * group unless that is turned off, blank, default, or the user already has another rank. The
     * future completes after saveUser, or right away when nothing is granted; any failure, a
     * missing LuckPerms included, comes back as a failed future and is never thrown. The unchecked
     * warning is for the cast of the saveUser result.
     */
    @SuppressWarnings("unchecked")
    static CompletableFuture<Void> assign(Object plugin, UUID uuid, String name) {
        try {
            // Config values are read once, up front, so the callbacks below capture them as plain
            // values.
            String fallback = str(plugin, "luckperms.group", "default");
            boolean assignFallback = bool(plugin, "luckperms.assign-fallback-group", true);
            Object api = api();
            Object users = userManager(api);
            Object existing = getUser(users, uuid);

            // An uncached user is loaded from storage under the given name; a cached one is
            // wrapped in a completed future so both paths chain the same way.
            CompletableFuture<?> operation = existing == null
                    ? (CompletableFuture<?>) call(users, LUCKPERMS_PREFIX + "model.user.UserManager", "loadUser", new Class<?>[]{UUID.class, String.class}, uuid, name)
                    : CompletableFuture.completedFuture(existing);

            // Saves the name/UUID mapping unless the name already belongs to another UUID; skipped if the API lacks these methods.
            try {
                // The UUID lookup runs alongside the user load, and thenCombine waits for both,
                // packing them as {user, id}.
                operation = operation.thenCombine(
                        (CompletableFuture<?>) call(users, LUCKPERMS_PREFIX + "model.user.UserManager", "lookupUniqueId", new Class<?>[]{String.class}, name),
                        (user, id) -> new Object[]{user, id}
                ).thenCompose(values -> {
                    // A null id means the name is not known yet, so the mapping is saved; only a
                    // different UUID skips saving.
                    if (values[1] != null && !uuid.equals(values[1])) {
                        return CompletableFuture.completedFuture(values[0]);
                    }

                    try {
                        // thenApply passes the user on so the next stage still receives it.
                        return ((CompletableFuture<?>) call(users, LUCKPERMS_PREFIX + "model.user.UserManager", "savePlayerData", new Class<?>[]{UUID.class, String.class}, uuid, name))
                                .thenApply(ignored -> values[0]);
                    } catch (Exception e) {
                        return CompletableFuture.failedFuture(e);
                    }
                });
            } catch (NoSuchMethodException ignored) {
            }

            return operation.thenCompose(user -> {
                try {
                    // default counts as no fallback, since every user already has it; the check is
                    // case-insensitive.
                    if (!assignFallback || fallback == null || fallback.isBlank()
                            || fallback.equalsIgnoreCase("default") || hasExplicitRank(user)) {
                        return CompletableFuture.completedFuture(null);
                    }

                    // The group must already exist in the group manager; an unknown name fails the
                    // future with a message naming it.
                    if (call(call(api, LUCKPERMS_PREFIX + "LuckPerms", "getGroupManager", NONE),
                            LUCKPERMS_PREFIX + "model.group.GroupManager", "getGroup", new Class<?>[]{String.class}, fallback) == null) {
                        throw new IllegalArgumentException("Unknown fallback LuckPerms group: " + fallback);
                    }

                    // The static builder is invoked with a null receiver, and the built
                    // inheritance node is added to the user's data and then saved with saveUser.
                    Object builder = luckPermsClass(user, "node.types.InheritanceNode").getMethod("builder", String.class).invoke(null, fallback);
                    Object node = luckPermsClass(user, "node.types.InheritanceNode$Builder").getMethod("build").invoke(builder);
                    Object data = call(user, LUCKPERMS_PREFIX + "model.PermissionHolder", "data", NONE);
                    call(data, LUCKPERMS_PREFIX + "model.data.NodeMap", "add", new Class<?>[]{luckPermsClass(user, "node.Node")}, node);
                    return (CompletableFuture<Void>) call(users, LUCKPERMS_PREFIX + "model.user.UserManager", "saveUser", new Class<?>[]{luckPermsClass(user, "model.user.User")}, user);
                } catch (Throwable e) {
                    return CompletableFuture.failedFuture(e);
                }
            });
        } catch (Throwable t) {
            return CompletableFuture.failedFuture(t);
        }
    }

    /**
     * Copies the user's highest LuckPerms group into TAB as a temporary group. It returns silently
     * when TAB or LuckPerms is absent, the user is not loaded, the group is blank, or TAB does not
     * know the player.
     */
    static void syncTab(Object features, UUID uuid) {
        Object plugin = null;
        try {
            // The plugin is read first so warn can log failures from any later step.
            plugin = field(features, "plugin");
            Object tab = installed("TAB");
            if (tab == null || installed("LuckPerms") == null) {
                return;
            }

            Object user = getUser(userManager(api()), uuid);
            if (user == null) {
                return;
            }

            String group = highest(user);
            if (group == null || group.isBlank()) {
                return;
            }

            // TAB types must come from TAB's own class loader.
            ClassLoader loader = tab.getClass().getClassLoader();
            Class<?> tabApi = Class.forName("me.neznamy.tab.api.TabAPI", true, loader);
            Class<?> tabPlayer = Class.forName("me.neznamy.tab.api.TabPlayer", true, loader);
            Object api = tabApi.getMethod("getInstance").invoke(null);
            Object player = tabApi.getMethod("getPlayer", UUID.class).invoke(api, uuid);
            if (player == null) {
                return;
            }

            Object current = tabPlayer.getMethod("getGroup").invoke(player);
            // The group is set only when it differs from TAB's current one.
            if (!group.equals(current)) {
                tabPlayer.getMethod("setTemporaryGroup", String.class).invoke(player, group);
            }
        } catch (Throwable t) {
            warn(plugin, "TAB group sync", t);
        }
    }

    /**
     * Returns the user's cached LuckPerms prefix with no color translation applied. The result is
     * empty when the integration is off, the user is not loaded, no prefix is set, or any step
     * fails.
     */
    static String rawPrefix(Object plugin, UUID uuid) {
        try {
            if (!bool(plugin, "luckperms.enabled", true)) {
                return "";
            }

            Object user = getUser(userManager(api()), uuid);
            if (user == null) {
                return "";
            }

            Object holder = call(user, LUCKPERMS_PREFIX + "model.PermissionHolder", "getCachedData", NONE);
            Object metaManager = call(holder, LUCKPERMS_PREFIX + "cacheddata.CachedDataManager", "getMetaData", NONE);
            String value = (String) call(metaManager, LUCKPERMS_PREFIX + "cacheddata.CachedMetaData", "getPrefix", NONE);
            return value == null ? "" : value;
        } catch (Throwable t) {
            warn(plugin, "LuckPerms prefix", t);
            return "";
        }
    }

    /**
     * Accepts 3 to 16 letters, digits or underscores and rejects bot plus digits in any case:
     * Bot12 is rejected, while bot and Bot_1 pass.
     */
    static boolean validName(String name) {
        return name != null
                && name.matches("[A-Za-z0-9_]{3,16}")
                && !name.matches("(?i)bot[0-9]+");
    }

    /**
     * Reads the manager's private namePool, live and respawning members and returns a random
     * unused valid name, or null when none is left or reading fails.
     */
    @SuppressWarnings("unchecked")
    static String nextName(Object manager) {
        try {
            // The pool is copied so the shuffle below leaves the manager's list order untouched.
            List<String> names = new ArrayList<>((List<String>) field(manager, "namePool"));
            Map<?, ?> live = (Map<?, ?>) field(manager, "live");
            Set<?> respawning = (Set<?>) field(manager, "respawning");
            // Names are lowercased with Locale.ROOT, so comparison ignores case: Alex in use
            // blocks alex in the pool.
            Set<String> occupied = new HashSet<>();

            for (Object key : live.keySet()) {
                occupied.add(key.toString().toLowerCase(Locale.ROOT));
            }
            for (Object key : respawning) {
                occupied.add(key.toString().toLowerCase(Locale.ROOT));
            }
            for (Object onlinePlayer : (Collection<?>) staticCall(BUKKIT_PREFIX + "Bukkit", "getOnlinePlayers", NONE)) {
                occupied.add(((String) call(onlinePlayer, BUKKIT_PREFIX + "entity.Player", "getName", NONE)).toLowerCase(Locale.ROOT));
            }

            Collections.shuffle(names);
            for (String name : names) {
                if (validName(name)
                        && !occupied.contains(name.toLowerCase(Locale.ROOT))
                        && staticCall(BUKKIT_PREFIX + "Bukkit", "getPlayerExact", new Class<?>[]{String.class}, name) == null) {
                    return name;
                }
            }
            return null;
        } catch (Throwable t) {
            // Reading the plugin can fail too, so this is guarded separately and the method still
            // returns null.
            try {
                warn(field(manager, "plugin"), "name pool", t);
            } catch (Exception ignored) {
            }
            return null;
        }
    }

    /**
     * Chooses the message tier: added 0 of 5 gives the failure text, 3 of 5 the partial text, and
     * 5 of 5 the success text. The leading section-sign code sets the color of each message.
     */
    static String randomAddResult(int added, int requested) {
        if (added == 0) {
            return "\u00a7cAdded 0/" + requested + " fake players. Check available names in names.yml, online players, and console spawn errors.";
        }

        if (added < requested) {
            return "\u00a7eAdded " + added + "/" + requested + " fake players. Check available names in names.yml and console spawn errors.";
        }

        return "\u00a7aAdded " + added + "/" + requested + " fake players.";
    }

    // Translates &#rrggbb / §#rrggbb hex colors and &-codes into section-sign codes.
    static String chatColors(String value) {
        // null and empty input come back unchanged.
        if (value == null || value.isEmpty()) {
            return value;
        }

        StringBuilder output = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            // The hex form needs '#' and six more characters. For &#FF8800 it writes §x then
            // §f§f§8§8§0§0, lowercased; i += 7 plus the loop's own i++ steps past all eight input
            // characters.
            if ((character == '&' || character == '\u00A7')
                    && i + 7 < value.length()
                    && value.charAt(i + 1) == '#') {
                String hex = value.substring(i + 2, i + 8);
                // Non-hex text falls through, so the '&' can still be read as a single code below.
                if (hex.matches("[0-9a-fA-F]{6}")) {
                    output.append('\u00A7').append('x');
                    for (char digit : hex.toLowerCase(Locale.ROOT).toCharArray()) {
                        output.append('\u00A7').append(digit);
                    }
                    i += 7;
                    continue;
                }
            }

            // Only '&' is translated here; an existing section sign passes through unchanged. The
            // code is lowercased, so &A becomes §a, and an unlisted letter such as &z keeps its
            // '&'.
            if (character == '&' && i + 1 < value.length()) {
                char code = Character.toLowerCase(value.charAt(i + 1));
                if ("0123456789abcdefklmnorx".indexOf(code) >= 0) {
                    output.append('\u00A7').append(code);
                    i++;
                    continue;
                }
            }
            output.append(character);
        }
        return output.toString();
    }

    /**
     * Makes a fake player send chat. Without the CMI option or plugin, it hands off to the
     * manager's private botChatLegacy21. Otherwise it fires a chat event itself, formats the
     * result and delivers it to real players. Messages starting with '/' after leading spaces are
     * refused on that path only.
     */
    static boolean chat(Object manager, String name, String message) {
        Object plugin = null;
        try {
            if (message == null || message.isBlank()) {
                return false;
            }

            plugin = field(manager, "plugin");
            if (!bool(plugin, "chat.cmi-integration", true) || installed("CMI") == null) {
                return (boolean) local(manager, "botChatLegacy21", new Class<?>[]{String.class, String.class}, name, message);
            }
            if (message.stripLeading().startsWith("/")) {
                return false;
            }

            Object handle = local(manager, "get", new Class<?>[]{String.class}, name);
            if (handle == null) {
                return false;
            }

            // Reaches the fake player's Bukkit player through its private handle field.
            Object bukkitPlayer = field(field(handle, "handle"), "bukkitPlayer");
            Object capturedPlugin = plugin;
            // A one-element array lets the lambda record a failure, since locals it captures must
            // be effectively final.
            boolean[] failed = {false};

            Runnable operation = () -> {
                try {
                    // The player may have gone offline before a scheduled run.
                    if (!Boolean.TRUE.equals(call(bukkitPlayer, BUKKIT_PREFIX + "entity.Player", "isOnline", NONE))) {
                        return;
                    }

                    Class<?> playerType = Class.forName(BUKKIT_PREFIX + "entity.Player");
                    Class<?> eventType = Class.forName(BUKKIT_PREFIX + "event.player.AsyncPlayerChatEvent");
                    Set<Object> recipients = new HashSet<>((Collection<?>) staticCall(BUKKIT_PREFIX + "Bukkit", "getOnlinePlayers", NONE));
                    // The false argument marks the event as synchronous, matching how it is fired
                    // on the main thread. The recipients set is a mutable copy so listeners can
                    // remove players from it.
                    Object event = eventType.getConstructor(boolean.class, playerType, String.class, Set.class)
                            .newInstance(false, bukkitPlayer, message, recipients);
                    call(staticCall(BUKKIT_PREFIX + "Bukkit", "getPluginManager", NONE), BUKKIT_PREFIX + "plugin.PluginManager",
                            "callEvent", new Class<?>[]{Class.forName(BUKKIT_PREFIX + "event.Event")}, event);
                    if (Boolean.TRUE.equals(eventType.getMethod("isCancelled").invoke(event))) {
                        return;
                    }

                    String sender = (String) playerType.getMethod("getDisplayName").invoke(bukkitPlayer);
                    String format = (String) eventType.getMethod("getFormat").invoke(event);
                    String eventMessage = (String) eventType.getMethod("getMessage").invoke(event);
                    // The format is a String.format pattern taking the sender, then the message,
                    // such as <%1$s> %2$s. Color codes are translated in the format and display
                    // name but not in the message text.
                    String formatted = String.format(chatColors(format), chatColors(sender), eventMessage);
                    Set<?> eventRecipients = (Set<?>) eventType.getMethod("getRecipients").invoke(event);

                    for (Object recipient : eventRecipients) {
                        // Fake players are skipped as recipients, using the manager's private
                        // isFake check.
                        if (!Boolean.TRUE.equals(local(manager, "isFake", new Class<?>[]{playerType}, recipient))) {
                            playerType.getMethod("sendMessage", String.class).invoke(recipient, formatted);
                        }
                    }
                } catch (Throwable t) {
                    failed[0] = true;
                    warn(capturedPlugin, "CMI chat", t);
                }
            };

            // Runs inline on the main thread; otherwise runTask queues it for the main thread,
            // because the event is fired as synchronous.
            if (Boolean.TRUE.equals(staticCall(BUKKIT_PREFIX + "Bukkit", "isPrimaryThread", NONE))) {
                operation.run();
            } else {
                Object scheduler = staticCall(BUKKIT_PREFIX + "Bukkit", "getScheduler", NONE);
                call(scheduler, BUKKIT_PREFIX + "scheduler.BukkitScheduler", "runTask",
                        new Class<?>[]{Class.forName(BUKKIT_PREFIX + "plugin.Plugin"), Runnable.class}, plugin, operation);
            }
            return !failed[0];
        } catch (Throwable t) {
            // Failures before the chat operation runs are logged under a separate key from
            // failures inside it.
            warn(plugin, "chat bridge", t);
            return false;
        }
    }
}
