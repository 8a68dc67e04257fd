/*
 * Uses reflection to make server-side player objects show up in the tab list and on the locator
 * waypoint system. refresh records the player in a shared map, clears its first-tick flag and
 * re-registers its waypoint. It then starts a repeating task once, and broadcasts a player-info
 * packet built from whichever factory or constructor the server exposes. The repeating task reads
 * the same map: it keeps live players ready with updated waypoints and drops removed ones. Each
 * reflective step swallows its failures, so a missing method or field skips that step without
 * stopping the rest.
 */
package me.ixderix.fakepopulation;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

final class TabListIndicator {
    /**
     * Keyed by player UUID and read by the scheduled task while refresh writes to it, hence the
     * concurrent map; a later refresh for the same UUID replaces the stored object.
     */
    private static final Map<UUID, Object> TRACKED = new ConcurrentHashMap<>();
    /**
     * Ensures one start of the timer task; it is reset to false on every failure path, so the next
     * refresh tries again.
     */
    private static final AtomicBoolean UPDATER_STARTED = new AtomicBoolean(false);

    private TabListIndicator() {
    }

    /**
     * Tracking, readiness and waypoint work, and packet sending run in separate try blocks, so a
     * failure in an earlier stage never prevents the later ones. A null server is resolved through
     * Bukkit before the packet is sent.
     */
    static void refresh(Object server, final Object serverPlayer) {
        if (serverPlayer == null) {
            return;
        }
        try {
            Object uuid = invokeNoArg(serverPlayer, "getUUID");
            if (uuid instanceof UUID id) {
                TRACKED.put(id, serverPlayer);
            }
        } catch (Throwable ignored) {
        }
        try {
            forceReady(serverPlayer);
            retrackLocatorWaypoint(serverPlayer);
            ensureUpdaterStarted();
        } catch (Throwable ignored) {
        }
        try {
            if (server == null) {
                server = resolveMinecraftServer();
            }
            if (server == null) {
                return;
            }
            Object packet = createPlayerInfoPacket(serverPlayer);
            if (packet == null) {
                return;
            }

            Object playerList = invokeNoArg(server, "getPlayerList");
            if (playerList == null) {
                return;
            }
            // Prefers a single-argument broadcastAll that accepts the packet; the first match
            // sends it to everyone and returns, which skips the per-player loop below.
            for (final Method method : playerList.getClass().getMethods()) {
                if (!method.getName().equals("broadcastAll") || method.getParameterCount() != 1) {
                    continue;
                }
                Class<?> packetType = method.getParameterTypes()[0];
                if (packetType.isInstance(packet) || packetType.isAssignableFrom(packet.getClass())) {
                    method.setAccessible(true);
                    method.invoke(playerList, packet);
                    return;
                }
            }

            // Fallback when no usable broadcastAll exists: the packet goes to each listed player's
            // connection one by one.
            Object players = invokeNoArg(playerList, "getPlayers");
            if (players instanceof Iterable<?> iterable) {
                for (Object player : iterable) {
                    sendPacket(player, packet);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    static void refreshFromPlayer(final Object serverPlayer) {
        refresh(resolveMinecraftServer(), serverPlayer);
    }

    private static void forceReady(final Object serverPlayer) {
        // Looks up the field on the player's class or any superclass, so it is found even when a
        // subclass declares it.
        Field firstTick = findField(serverPlayer.getClass(), "firstTick");
        if (firstTick == null) {
            return;
        }
        try {
            firstTick.setAccessible(true);
            firstTick.setBoolean(serverPlayer, false);
        } catch (Throwable ignored) {
        }
    }

    private static void retrackLocatorWaypoint(final Object serverPlayer) {
        Object waypointManager = waypointManager(serverPlayer);
        if (waypointManager == null) {
            return;
        }
        // Untracking before tracking makes the manager register the player afresh, and the final
        // update pushes its current state.
        tryInvokeOneArg(waypointManager, "untrackWaypoint", serverPlayer);
        tryInvokeOneArg(waypointManager, "trackWaypoint", serverPlayer);
        tryInvokeOneArg(waypointManager, "updateWaypoint", serverPlayer);
    }

    /**
     * Lighter variant used by the repeating task: it only refreshes the waypoint and never
     * re-registers it.
     */
    private static void updateLocatorWaypoint(final Object serverPlayer) {
        Object waypointManager = waypointManager(serverPlayer);
        if (waypointManager == null) {
            return;
        }
        tryInvokeOneArg(waypointManager, "updateWaypoint", serverPlayer);
    }

    /**
     * Tries level() and then serverLevel() to reach the level, then getWaypointManager(), and
     * finally a field named waypointManager; returns null when all of these fail.
     */
    private static Object waypointManager(final Object serverPlayer) {
        Object level = invokeNoArg(serverPlayer, "level");
        if (level == null) {
            level = invokeNoArg(serverPlayer, "serverLevel");
        }
        if (level == null) {
            return null;
        }
        Object waypointManager = invokeNoArg(level, "getWaypointManager");
        if (waypointManager != null) {
            return waypointManager;
        }
        Field waypointField = findField(level.getClass(), "waypointManager");
        if (waypointField == null) {
            return null;
        }
        try {
            waypointField.setAccessible(true);
            return waypointField.get(level);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void ensureUpdaterStarted() {
        // compareAndSet lets only the first caller continue; concurrent or later callers return
        // straight away while the flag is set.
        if (!UPDATER_STARTED.compareAndSet(false, true)) {
            return;
        }
        try {
            Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
            Object pluginManager = bukkit.getMethod("getPluginManager").invoke(null);
            // The scheduler needs the owning plugin object, looked up by the name
            // "FakePopulation"; if it is not found the flag is reset and setup is retried on a
            // later refresh.
            Object plugin = pluginManager.getClass()
                    .getMethod("getPlugin", String.class)
                    .invoke(pluginManager, "FakePopulation");
            if (plugin == null) {
                UPDATER_STARTED.set(false);
                return;
            }
            Object scheduler = bukkit.getMethod("getScheduler").invoke(null);
            Runnable update = () -> {
                // Iterates a snapshot of the entries so that removals made inside the loop do not
                // affect the iteration.
                for (Map.Entry<UUID, Object> entry : new ArrayList<>(TRACKED.entrySet())) {
                    Object serverPlayer = entry.getValue();
                    try {
                        Object removed = invokeNoArg(serverPlayer, "isRemoved");
                        if (Boolean.TRUE.equals(removed)) {
                            Object waypointManager = waypointManager(serverPlayer);
                            if (waypointManager != null) {
                                tryInvokeOneArg(waypointManager, "untrackWaypoint", serverPlayer);
                            }
                            // Two-argument remove deletes only if the UUID still maps to this same
                            // object, so a newer object stored by refresh for that UUID survives.
                            TRACKED.remove(entry.getKey(), serverPlayer);
                            continue;
                        }
                        forceReady(serverPlayer);
                        updateLocatorWaypoint(serverPlayer);
                    } catch (Throwable ignored) {
                    }
                }
            };
            Method run = null;
            for (final Method method : scheduler.getClass().getMethods()) {
                if (method.getName().equals("runTaskTimer") && method.getParameterCount() == 4) {
                    Class<?>[] params = method.getParameterTypes();
                    // Needs the (plugin, Runnable, long, long) overload; requiring the second
                    // parameter to accept a Runnable rules out four-argument overloads that take
                    // other task types.
                    if (params[1].isAssignableFrom(Runnable.class)
                            && params[2] == long.class
                            && params[3] == long.class) {
                        run = method;
                        break;
                    }
                }
            }
            if (run == null) {
                UPDATER_STARTED.set(false);
                return;
            }
            run.setAccessible(true);
            // First run after 1 tick, then every 5 ticks, which is four times a second at 20 ticks
            // per second.
            run.invoke(scheduler, plugin, update, 1L, 5L);
        } catch (Throwable ignored) {
            UPDATER_STARTED.set(false);
        }
    }

    private static Object createPlayerInfoPacket(final Object serverPlayer) throws Exception {
        Class<?> packetType = Class.forName("net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket");
        List<Object> players = List.of(serverPlayer);

        // First pass: any static one-argument method that takes a Collection, returns the packet
        // type and has "player" or "initial" in its name is tried. The first non-null result wins.
        for (final Method method : packetType.getDeclaredMethods()) {
            if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1) {
                continue;
            }
            if (!packetType.isAssignableFrom(method.getReturnType())) {
                continue;
            }
            Class<?> parameterType = method.getParameterTypes()[0];
            if (!Collection.class.isAssignableFrom(parameterType)) {
                continue;
            }
            String name = method.getName().toLowerCase(Locale.ROOT);
            if (!name.contains("player") && !name.contains("initial")) {
                continue;
            }
            try {
                method.setAccessible(true);
                Object packet = method.invoke(null, players);
                if (packet != null) {
                    return packet;
                }
            } catch (Throwable ignored) {
            }
        }

        try {
            // Second pass calls the factory by its exact name, in case the name filter above
            // skipped it.
            Method createPlayerInitializing = packetType.getDeclaredMethod("createPlayerInitializing", Collection.class);
            createPlayerInitializing.setAccessible(true);
            return createPlayerInitializing.invoke(null, players);
        } catch (Throwable ignored) {
        }

        // Last resort: builds the action set by hand and passes it, with the player list, to a
        // two-argument (EnumSet, Collection) constructor.
        try {
            Class<?> rawActionType = Class.forName("net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket$Action");
            @SuppressWarnings("rawtypes")
            Class actionType = rawActionType.asSubclass(Enum.class);
            @SuppressWarnings({"rawtypes", "unchecked"})
            Enum addPlayer = Enum.valueOf(actionType, "ADD_PLAYER");
            // UPDATE_LISTED is optional; valueOf throws IllegalArgumentException when the constant
            // is absent, leaving only ADD_PLAYER in the set.
            Enum<?> updateListed = null;
            try {
                @SuppressWarnings({"rawtypes", "unchecked"})
                Enum item = Enum.valueOf(actionType, "UPDATE_LISTED");
                updateListed = item;
            } catch (IllegalArgumentException ignored) {
            }
            @SuppressWarnings({"rawtypes", "unchecked"})
            EnumSet actions = EnumSet.noneOf(actionType);
            actions.add(addPlayer);
            if (updateListed != null) {
                actions.add(updateListed);
            }

            for (Constructor<?> constructor : packetType.getDeclaredConstructors()) {
                if (constructor.getParameterCount() != 2) {
                    continue;
                }
                Class<?>[] parameters = constructor.getParameterTypes();
                if (!EnumSet.class.isAssignableFrom(parameters[0]) || !Collection.class.isAssignableFrom(parameters[1])) {
                    continue;
                }
                constructor.setAccessible(true);
                return constructor.newInstance(actions, players);
            }
        } catch (Throwable ignored) {
        }
        // Null tells refresh to skip sending, while tracking and the updater have already been
        // handled.
        return null;
    }

    private static Object resolveMinecraftServer() {
        try {
            Object bukkitServer = Class.forName("org.bukkit.Bukkit").getMethod("getServer").invoke(null);
            if (bukkitServer == null) {
                return null;
            }
            // Calling getServer() on the Bukkit server reaches the underlying server object; if
            // that yields null, the Bukkit server itself is returned.
            Object nmsServer = invokeNoArg(bukkitServer, "getServer");
            return nmsServer != null ? nmsServer : bukkitServer;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Walks declared methods up the class chain so that non-public methods are found, then tries
     * public lookup. Absence, failure and a genuine null return all come back as null.
     */
    private static Object invokeNoArg(final Object target, final String name) {
        if (target == null) {
            return null;
        }
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                // getDeclaredMethod throws when the class lacks the method, which the catch turns
                // into a step to the superclass.
                Method method = type.getDeclaredMethod(name);
                method.setAccessible(true);
                return method.invoke(target);
            } catch (Throwable ignored) {
                type = type.getSuperclass();
            }
        }
        try {
            Method method = target.getClass().getMethod(name);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Field findField(Class<?> type, final String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Returns the first one-argument method by that name whose parameter accepts the argument,
     * searching declared methods up the hierarchy before public ones. A null argument matches any
     * parameter type.
     */
    private static Method findCompatibleOneArg(Class<?> type, final String name, final Object argument) {
        Class<?> current = type;
        while (current != null) {
            for (final Method method : current.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != 1) {
                    continue;
                }
                Class<?> parameterType = method.getParameterTypes()[0];
                if (argument == null
                        || parameterType.isInstance(argument)
                        || parameterType.isAssignableFrom(argument.getClass())) {
                    return method;
                }
            }
            current = current.getSuperclass();
        }
        for (final Method method : type.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != 1) {
                continue;
            }
            Class<?> parameterType = method.getParameterTypes()[0];
            if (argument == null
                    || parameterType.isInstance(argument)
                    || parameterType.isAssignableFrom(argument.getClass())) {
                return method;
            }
        }
        return null;
    }

    private static void tryInvokeOneArg(final Object target, final String name, final Object argument) {
        try {
            Method method = findCompatibleOneArg(target.getClass(), name, argument);
            if (method == null) {
                return;
            }
            method.setAccessible(true);
            method.invoke(target, argument);
        } catch (Throwable ignored) {
        }
    }

    private static void sendPacket(final Object serverPlayer, final Object packet) {
        if (serverPlayer == null || packet == null) {
            return;
        }
        try {
            // The connection comes from a field named connection or, failing that, from a
            // no-argument connection() method; with neither the packet is dropped silently.
            Field connectionField = findField(serverPlayer.getClass(), "connection");
            Object connection = null;
            if (connectionField != null) {
                connectionField.setAccessible(true);
                connection = connectionField.get(serverPlayer);
            }
            if (connection == null) {
                connection = invokeNoArg(serverPlayer, "connection");
            }
            if (connection == null) {
                return;
            }
            for (final Method method : connection.getClass().getMethods()) {
                if (!method.getName().equals("send") || method.getParameterCount() < 1) {
                    continue;
                }
                Class<?> packetType = method.getParameterTypes()[0];
                if (packetType.isInstance(packet) || packetType.isAssignableFrom(packet.getClass())) {
                    // Overloads with extra parameters are called with those left as null; for
                    // example, send(packet, x) receives null for x.
                    Object[] arguments = new Object[method.getParameterCount()];
                    arguments[0] = packet;
                    method.setAccessible(true);
                    method.invoke(connection, arguments);
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
    }

}
