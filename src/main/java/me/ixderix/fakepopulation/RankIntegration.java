/*
 * Bridges to permission and tab-list plugins entirely through reflection, with no direct
 * references to their types. loadAndAssign loads a user asynchronously, gives it the configured
 * group as an inherited node and as its primary group, and then saves it. chatPrefix and
 * syncTabVisuals take the holder's raw prefix and turn it into a chat line prefix or push it to
 * the tab-list and name-tag managers. Config reads also go through reflection and fall back to the
 * given default on any error.
 */
package me.ixderix.fakepopulation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;

final class RankIntegration {
    /**
     * Fully qualified API type names, resolved with Class.forName when they are needed.
     */
    private static final String LP = "net.luckperms.api.LuckPerms";
    private static final String USER_MANAGER = "net.luckperms.api.model.user.UserManager";
    private static final String USER = "net.luckperms.api.model.user.User";
    private static final String PERMISSION_HOLDER = "net.luckperms.api.model.PermissionHolder";
    private static final String NODE = "net.luckperms.api.node.Node";
    private static final String NODE_MAP = "net.luckperms.api.model.data.NodeMap";
    private static final String INHERITANCE_NODE = "net.luckperms.api.node.types.InheritanceNode";
    private static final String CACHED_DATA = "net.luckperms.api.cacheddata.CachedDataManager";
    private static final String CACHED_META = "net.luckperms.api.cacheddata.CachedMetaData";
    private static final String GROUP_MANAGER = "net.luckperms.api.model.group.GroupManager";

    static CompletableFuture<Void> assign(FakePopulationPlugin plugin, UUID uuid, String name) {
        return Compatibility21.assign(plugin, uuid, name);
    }

    static String rawPrefix(FakePopulationPlugin plugin, UUID uuid) {
        return Compatibility21.rawPrefix(plugin, uuid);
    }

    /**
     * Returns def when prefix sync is off or the prefix is null or blank; otherwise returns the
     * colored prefix, one space, the name and ": ".
     */
    static String chatPrefix(FakePopulationPlugin plugin, UUID uuid, String name, String def) {
        if (!configBoolean(plugin, "luckperms.chat-prefix-sync", true)) return def;
        String prefix = rawPrefix(plugin, uuid);
        if (prefix == null) return def;
        if (prefix.isBlank()) return def;
        // Removes whitespace that is followed only by color codes up to the end of the string, so
        // the single space added next is not doubled. For example, a prefix ending in a space and
        // then a color code keeps the code and loses the space.
        String formatted = legacyColors(prefix).replaceAll("\\s+(?=(?:§[0-9a-fk-orx])*$)", "");
        return formatted + " " + name + ": ";
    }

    static void syncTabVisuals(FakePopulationPlugin plugin, UUID uuid, Object api, Object tabPlayer, Class<?> tabApi, ClassLoader loader) {
        // Does nothing when no tab player is given, sync is off or there is no non-blank prefix.
        if (tabPlayer == null || !configBoolean(plugin, "luckperms.tab-group-sync", true)) return;
        String prefix = rawPrefix(plugin, uuid);
        if (prefix == null || prefix.isBlank()) return;
        try {
            // Tab API types are loaded through the supplied class loader rather than this class's
            // own.
            Class<?> player = Class.forName("me.neznamy.tab.api.TabPlayer", true, loader);
            Object tabFormat = tabApi.getMethod("getTabListFormatManager").invoke(api);
            // Each manager is skipped when the API returns null for it, and any failure in either
            // step ends the whole update silently.
            if (tabFormat != null) Class.forName("me.neznamy.tab.api.tablist.TabListFormatManager", true,
                    loader).getMethod("setPrefix", player, String.class).invoke(tabFormat, tabPlayer, prefix);
            Object nameTags = tabApi.getMethod("getNameTagManager").invoke(api);
            if (nameTags != null) Class.forName("me.neznamy.tab.api.nametag.NameTagManager", true,
                    loader).getMethod("setPrefix", player, String.class).invoke(nameTags, tabPlayer, prefix);
        } catch (Throwable ignored) {
        }
    }

    private static Object api() throws Exception {
        // Gets the API singleton through the provider's static get method; it throws if the class
        // cannot be loaded.
        return Class.forName("net.luckperms.api.LuckPermsProvider").getMethod("get").invoke(null);
    }

    private static void addGroup(Object user, String group) throws Exception {
        // Builds an inheritance node for the group name and adds it to the user's node data. build
        // is found by name with no arguments because the builder's concrete class is only known at
        // runtime.
        Object builder = Class.forName(INHERITANCE_NODE).getMethod("builder", String.class).invoke(null, group);
        Object node = findNoArg(builder.getClass(), "build").invoke(builder);
        Object nodeMap = Class.forName(PERMISSION_HOLDER).getMethod("data").invoke(user);
        Class.forName(NODE_MAP).getMethod("add", Class.forName(NODE)).invoke(nodeMap, node);
    }

    private static String prefixFromHolder(Object holder) throws Exception {
        if (holder == null) return null;
        // Follows holder to cached data to meta data to prefix; a null holder returns null, and
        // the prefix itself may be null.
        Object cached = Class.forName(PERMISSION_HOLDER).getMethod("getCachedData").invoke(holder);
        Object metaData = Class.forName(CACHED_DATA).getMethod("getMetaData").invoke(cached);
        return (String) Class.forName(CACHED_META).getMethod("getPrefix").invoke(metaData);
    }

    private static Method findNoArg(Class<?> type, String name) throws NoSuchMethodException {
        // Searches only public methods, inherited ones included, and returns the first
        // zero-argument method with that name.
        for (Method method : type.getMethods()) if (method.getName().equals(name) && method.getParameterCount() == 0) return method;
        throw new NoSuchMethodException(type.getName() + "." + name + "()");
    }

    private static String configString(FakePopulationPlugin plugin, String path, String def) {
        try {
            // getConfig is found on the plugin's runtime class and getString is invoked through
            // ConfigurationSection; a null value or any exception yields def.
            Object cfg = plugin.getClass().getMethod("getConfig").invoke(plugin);
            Object value = Class.forName("org.bukkit.configuration.ConfigurationSection")
                    .getMethod("getString", String.class, String.class).invoke(cfg, path, def);
            return value == null ? def : value.toString();
        } catch (Throwable ignored) {
            return def;
        }
    }

    private static boolean configBoolean(FakePopulationPlugin plugin, String path, boolean def) {
        try {
            Object cfg = plugin.getClass().getMethod("getConfig").invoke(plugin);
            return (Boolean) Class.forName("org.bukkit.configuration.ConfigurationSection")
                    .getMethod("getBoolean", String.class, boolean.class).invoke(cfg, path, def);
        } catch (Throwable ignored) {
            return def;
        }
    }

    /**
     * Skips trailing pairs made of a section sign and the character after it, then reports whether
     * the last remaining character is whitespace; a null or empty string gives false.
     */
    private static boolean hasTrailingVisualSpace(String text) {
        if (text == null || text.isEmpty()) return false;
        int end = text.length();
        while (end >= 2 && text.charAt(end - 2) == '§') end -= 2;
        return end > 0 && Character.isWhitespace(text.charAt(end - 1));
    }

    private static String legacyColors(String text) {
        return Compatibility21.chatColors(text);
    }

    /**
     * Peels off reflection and completion wrappers until it reaches a cause of another type or one
     * with no cause, so callers see the underlying error.
     */
    private static Throwable unwrap(Throwable error) {
        Throwable current = error;
        while ((current instanceof InvocationTargetException || current instanceof CompletionException)
                && current.getCause() != null) current = current.getCause();
        return current;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static CompletionStage loadAndAssign(Class<?> managerClass, Object manager,
                                                 UUID uuid, String name, FakePopulationPlugin plugin,
                                                 Object groupManager) {
        try {
            CompletableFuture loadFuture = (CompletableFuture) managerClass
                    .getMethod("loadUser", UUID.class, String.class).invoke(manager, uuid, name);
            // The group changes run after the load completes; the returned stage finishes with the
            // save, or fails with the unwrapped error.
            return loadFuture.thenCompose(user -> {
                try {
                    // The group name falls back to "default" when unset.
                    String group = configString(plugin, "luckperms.group", "default");
                    addGroup(user, group);
                    Class.forName(USER).getMethod("setPrimaryGroup", String.class).invoke(user, group);
                    return (CompletableFuture) managerClass.getMethod("saveUser", Class.forName(USER)).invoke(manager, user);
                } catch (Throwable saveError) {
                    return CompletableFuture.failedFuture(unwrap(saveError));
                }
            });
        } catch (Throwable loadError) {
            // Failures raised while starting the load, such as a missing loadUser method, become a
            // failed future instead of a thrown exception.
            return CompletableFuture.failedFuture(unwrap(loadError));
        }
    }
}
