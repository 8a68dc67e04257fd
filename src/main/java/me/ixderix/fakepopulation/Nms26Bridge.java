/*
 * Spawns, respawns, moves, keeps alive and removes server-side fake players by reaching Minecraft
 * server classes through reflection. spawn builds a GameProfile and a Connection bound to a fake
 * Netty channel with an outbound game protocol, then creates a ServerPlayer, places it through the
 * PlayerList and attaches a game packet listener, bundling the results into an NmsBotHandle.
 * Callers pass that handle to move, maintain, connectionOpen, respawn and disconnect; respawn
 * returns a new handle that reuses the original connection and channel. Many lookups try several
 * member names or signatures and fall back quietly, so a missing member usually disables one step
 * rather than failing the call.
 */
package me.ixderix.fakepopulation;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;

final class Nms26Bridge {
    private final Logger log;
    /**
     * Remote address reported on every fake connection, used with port 0; a null or blank setting
     * becomes 127.0.0.1.
     */
    private final String fakeIp;
    /**
     * When true, maintain also empties the fake channel's outbound queue.
     */
    private final boolean drainOutbound;
    /**
     * Makes the drain failure message appear at most once per bridge instance.
     */
    private boolean warnedDrain;

    Nms26Bridge(Logger log, String configuredIp, boolean drainOutbound) {
        this.log = log;
        this.fakeIp = configuredIp == null || configuredIp.isBlank() ? "127.0.0.1" : configuredIp;
        this.drainOutbound = drainOutbound;
    }

    /**
     * A null location keeps the default position and puts the player in the overworld. The
     * connection is created before the try block, so a failure there leaves nothing to clean up.
     */
    NmsBotHandle spawn(String name, UUID uuid, Location location) throws Exception {
        Server server = Bukkit.getServer();
        // Bukkit's server implementation exposes the underlying MinecraftServer through
        // getServer().
        Object minecraftServer = Reflect.method(server.getClass(), "getServer", 0).invoke(server);

        Object profile = createGameProfile(uuid, name);
        ConnectionSetup connectionSetup = createConnection(minecraftServer);
        // A failure after the connection is built removes the half-joined player and closes the
        // fake channel before the error leaves.
        Object playerList = null;
        // Both stay null until their steps succeed, so safeRemove in the catch skips removal when
        // the failure happens before the player exists or is placed.
        Object serverPlayer = null;
        try {
            World bukkitWorld = location == null ? null : location.getWorld();
            Object serverLevel = resolveServerLevel(minecraftServer, bukkitWorld);
            Object clientInfo = Reflect.staticInvoke(
                    Reflect.cls("net.minecraft.server.level.ClientInformation"),
                    "createDefault", 0);

            Class<?> serverPlayerClass = Reflect.cls("net.minecraft.server.level.ServerPlayer");
            // Constructors are matched by simple parameter type names, so the match does not
            // depend on the package of each parameter type.
            serverPlayer = Reflect.ctorByParamSimpleNames(
                    serverPlayerClass,
                    "MinecraftServer", "ServerLevel", "GameProfile", "ClientInformation"
            ).newInstance(minecraftServer, serverLevel, profile, clientInfo);

            // The position is applied before placement and again near the end, after
            // resetPosition, so the final position is the requested one whatever the steps in
            // between did.
            if (location != null) {
                setPosition(serverPlayer, location);
            }

            // The same cookie carrying the profile is handed to both placement and listener
            // construction.
            Object cookie = Reflect.staticInvoke(
                    Reflect.cls("net.minecraft.server.network.CommonListenerCookie"),
                    "createInitial", 2, profile, false);

            playerList = Reflect.method(minecraftServer.getClass(), "getPlayerList", 0).invoke(minecraftServer);
            Reflect.methodByParamSimpleNames(
                    playerList.getClass(), "placeNewPlayer",
                    "Connection", "ServerPlayer", "CommonListenerCookie"
            ).invoke(playerList, connectionSetup.connection, serverPlayer, cookie);

            Class<?> packetListenerClass = Reflect.cls("net.minecraft.server.network.ServerGamePacketListenerImpl");
            // The factory's listener is preferred; only when it returns null is the plain
            // constructor with the four matching parameters used.
            Object packetListener = RuntimeListenerFactory.create(
                    log, minecraftServer, connectionSetup.connection, serverPlayer, cookie);
            if (packetListener == null) {
                packetListener = Reflect.ctorByParamSimpleNames(
                        packetListenerClass, "MinecraftServer", "Connection", "ServerPlayer", "CommonListenerCookie"
                ).newInstance(minecraftServer, connectionSetup.connection, serverPlayer, cookie);
            }
            // Points the player at the new listener so server-side sends for this player go
            // through it.
            Reflect.field(serverPlayerClass, "connection").set(serverPlayer, packetListener);

            // Optional fields: when present, the connection's own listener is set to the same
            // object and its disconnect listener is cleared; when absent, the step is skipped.
            Field connectionListenerField = Reflect.fieldOrNull(connectionSetup.connection.getClass(), "packetListener");
            if (connectionListenerField != null) {
                connectionListenerField.set(connectionSetup.connection, packetListener);
            }
            Field disconnectListenerField = Reflect.fieldOrNull(connectionSetup.connection.getClass(), "disconnectListener");
            if (disconnectListenerField != null) {
                disconnectListenerField.set(connectionSetup.connection, null);
            }

            try {
                // Any failure here, including a missing method, is ignored.
                Reflect.method(packetListener.getClass(), "resetPosition", 0).invoke(packetListener);
            } catch (Throwable ignored) {
            }
            if (location != null) {
                setPosition(serverPlayer, location);
            }

            enableAllSkinLayers(serverPlayer);

            Object bukkitEntity = Reflect.method(serverPlayerClass, "getBukkitEntity", 0).invoke(serverPlayer);
            // If no Bukkit Player comes back, the throw goes through the cleanup below, so nothing
            // stays in the player list.
            if (!(bukkitEntity instanceof Player player)) {
                throw new IllegalStateException("NMS ServerPlayer did not expose a Bukkit Player");
            }
            // The handle is built only once every step has succeeded; the tab-list refresh
            // follows, and a throw from it still goes through the cleanup below.
            NmsBotHandle handle = new NmsBotHandle(serverPlayer, connectionSetup.connection, connectionSetup.channel, packetListener, player);
            TabListIndicator.refresh(minecraftServer, serverPlayer);
            return handle;
        } catch (Throwable error) {
            safeRemove(playerList, serverPlayer);
            closeChannel(connectionSetup.channel);
            throw error;
        }
    }

    /**
     * Tries Player.Spigot#respawn() first; if it is missing or fails, a PERFORM_RESPAWN client
     * command packet is passed straight to the listener. The player is then looked up again by
     * exact name and its ServerPlayer read through getHandle, since the returned handle must refer
     * to the player object now online.
     */
    NmsBotHandle respawn(NmsBotHandle handle) throws Exception {
        if (handle == null || handle.bukkitPlayer == null) {
            throw new IllegalArgumentException("Missing bot handle");
        }

        Player oldPlayer = handle.bukkitPlayer;
        String name = oldPlayer.getName();

        try {
            Object spigot = Reflect.method(oldPlayer.getClass(), "spigot", 0).invoke(oldPlayer);
            Method respawn = null;
            // Searched among public methods by name and zero parameters; when none is found, a
            // NoSuchMethodException sends control to the packet fallback.
            for (Method method : spigot.getClass().getMethods()) {
                if (method.getName().equals("respawn") && method.getParameterCount() == 0) {
                    respawn = method;
                    break;
                }
            }
            if (respawn == null) {
                throw new NoSuchMethodException("Player.Spigot#respawn()");
            }
            respawn.invoke(spigot);
        } catch (Throwable spigotError) {
            // Fall back to sending a respawn client command through the packet listener
            try {
                Object listener = handle.packetListener;
                Class<?> packetClass = Reflect.cls("net.minecraft.network.protocol.game.ServerboundClientCommandPacket");
                Class<?> actionClass = Reflect.cls("net.minecraft.network.protocol.game.ServerboundClientCommandPacket$Action");
                Object performRespawn = Reflect.enumConstant(actionClass, "PERFORM_RESPAWN");
                Constructor<?> constructor = packetClass.getDeclaredConstructor(actionClass);
                constructor.setAccessible(true);
                Object packet = constructor.newInstance(performRespawn);
                Reflect.methodByParamSimpleNames(
                        listener.getClass(),
                        "handleClientCommand",
                        "ServerboundClientCommandPacket"
                ).invoke(listener, packet);
            } catch (Throwable error) {
                // Thrown when both routes fail, with the packet error as cause and the Spigot
                // error attached as suppressed.
                IllegalStateException failure = new IllegalStateException("Could not trigger in-place fake-player respawn", error);
                if (spigotError != null) {
                    failure.addSuppressed(spigotError);
                }
                throw failure;
            }
        }

        // If no online player has the old name after the respawn, the call fails rather than
        // returning a handle to a stale object.
        Player respawned = Bukkit.getPlayerExact(name);
        if (respawned == null || !respawned.isOnline()) {
            throw new IllegalStateException("Fake player disappeared during respawn: " + name);
        }
        Object serverPlayer;
        try {
            serverPlayer = Reflect.method(respawned.getClass(), "getHandle", 0).invoke(respawned);
        } catch (Throwable error) {
            throw new IllegalStateException("Could not resolve respawned ServerPlayer for " + name, error);
        }
        Object packetListener = null;
        // Reads the new ServerPlayer's listener; when it cannot be read or is null, the listener
        // from the old handle is kept.
        try {
            packetListener = Reflect.field(serverPlayer.getClass(), "connection").get(serverPlayer);
        } catch (Throwable ignored) {
        }
        if (packetListener == null) {
            packetListener = handle.packetListener;
        }
        NmsBotHandle updated = new NmsBotHandle(serverPlayer, handle.connection, handle.channel, packetListener, respawned);
        TabListIndicator.refreshFromPlayer(updated.serverPlayer);
        return updated;
    }

    /**
     * Does nothing when the handle or its player is missing; any positioning failure is swallowed.
     */
    void move(NmsBotHandle handle, double x, double y, double z, float yaw, float pitch) {
        if (handle == null || handle.serverPlayer == null) {
            return;
        }
        try {
            setPosition(handle.serverPlayer, x, y, z, yaw, pitch);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Marks no keep-alive as pending and empties any pending keep-alive collections found on the
     * listener, so the listener holds no outstanding keep-alive for this bot; any reflection
     * failure is swallowed.
     */
    void maintain(NmsBotHandle handle) {
        if (handle == null) {
            return;
        }
        try {
            Object packetListener = handle.packetListener;
            if (packetListener != null) {
                Field pending = Reflect.fieldOrNull(packetListener.getClass(), "keepAlivePending");
                // Only a primitive boolean field is reset; a field of any other type with this
                // name is left alone.
                if (pending != null && pending.getType() == boolean.class) {
                    pending.setBoolean(packetListener, false);
                }
                Field keepAlive = Reflect.fieldOrNull(packetListener.getClass(), "keepAlive");
                if (keepAlive != null) {
                    Object value = keepAlive.get(packetListener);
                    if (value != null) {
                        // Each candidate name is tried in turn; every one that exists and holds a
                        // Collection is cleared, and the others are ignored.
                        for (String candidate : new String[]{"pendingKeepAlives", "pending", "challenges"}) {
                            Field field = Reflect.fieldOrNull(value.getClass(), candidate);
                            if (field != null) {
                                Object queue = field.get(value);
                                if (queue instanceof Collection<?> collection) {
                                    collection.clear();
                                }
                            }
                        }
                    }
                }
            }
            if (drainOutbound) {
                drainOutbound(handle.channel);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reports the channel's isOpen(); if that call fails, it falls back to whether the Bukkit
     * player is still online.
     */
    boolean connectionOpen(NmsBotHandle handle) {
        if (handle == null || handle.channel == null) {
            return false;
        }
        try {
            Object open = Reflect.method(handle.channel.getClass(), "isOpen", 0).invoke(handle.channel);
            return Boolean.TRUE.equals(open);
        } catch (Throwable ignored) {
            return handle.bukkitPlayer != null && handle.bukkitPlayer.isOnline();
        }
    }

    /**
     * The feature hooks run before and after removal even for a null handle. The channel is closed
     * in the finally block even when removal fails.
     */
    void disconnect(NmsBotHandle handle) {
        PopulationFeatures.beforeDisconnect(handle);
        if (handle == null) {
            PopulationFeatures.afterDisconnect(handle);
            return;
        }
        try {
            Server server = Bukkit.getServer();
            Object minecraftServer = Reflect.method(server.getClass(), "getServer", 0).invoke(server);
            Object playerList = Reflect.method(minecraftServer.getClass(), "getPlayerList", 0).invoke(minecraftServer);
            safeRemove(playerList, handle.serverPlayer);
        } catch (Throwable error) {
            // String.valueOf turns a null message into "null". Errors whose message contains
            // "Already retired" are dropped without a warning, and all others are logged.
            String message = String.valueOf(error.getMessage());
            if (!message.contains("Already retired")) {
                log.warning("Could not cleanly remove fake player: " + message);
            }
        } finally {
            closeChannel(handle.channel);
        }
        PopulationFeatures.afterDisconnect(handle);
    }

    /**
     * Tries the three-argument (UUID, String, PropertyMap) constructor with a LinkedListMultimap
     * filled by SkinEnhancements. Only a NoSuchMethodException sends it to the two-argument
     * constructor, which yields a profile with no properties.
     */
    private Object createGameProfile(UUID uuid, String name) throws Exception {
        Class<?> gameProfileClass = Reflect.cls("com.mojang.authlib.GameProfile");
        try {
            Class<?> multimapClass = Reflect.cls("com.google.common.collect.Multimap");
            Class<?> linkedListMultimapClass = Reflect.cls("com.google.common.collect.LinkedListMultimap");
            Object multimap = Reflect.staticInvoke(linkedListMultimapClass, "create", 0);
            SkinEnhancements.applyToMutableMap(multimap, uuid, name);

            Class<?> propertyMapClass = Reflect.cls("com.mojang.authlib.properties.PropertyMap");
            Constructor<?> propertyMapCtor = propertyMapClass.getDeclaredConstructor(multimapClass);
            propertyMapCtor.setAccessible(true);
            Object propertyMap = propertyMapCtor.newInstance(multimap);

            Constructor<?> profileCtor = gameProfileClass.getDeclaredConstructor(UUID.class, String.class, propertyMapClass);
            profileCtor.setAccessible(true);
            return profileCtor.newInstance(uuid, name, propertyMap);
        } catch (NoSuchMethodException ignored) {
            Constructor<?> ctor = gameProfileClass.getDeclaredConstructor(UUID.class, String.class);
            ctor.setAccessible(true);
            return ctor.newInstance(uuid, name);
        }
    }

    /**
     * Uses the Bukkit world's getHandle() when a world is given and the call works; otherwise it
     * returns the server's overworld.
     */
    private Object resolveServerLevel(Object minecraftServer, World bukkitWorld) throws Exception {
        if (bukkitWorld != null) {
            try {
                return Reflect.method(bukkitWorld.getClass(), "getHandle", 0).invoke(bukkitWorld);
            } catch (Throwable ignored) {
            }
        }
        return Reflect.method(minecraftServer.getClass(), "overworld", 0).invoke(minecraftServer);
    }

    /**
     * Builds a server-side (SERVERBOUND) Connection on top of a fake channel and gives its
     * pipeline the named frame and configuration handlers. It then sets the connection's channel,
     * address and preparing fields directly, and binds the clientbound game protocol template with
     * a registry-aware buffer so outbound game packets can be encoded.
     */
    private ConnectionSetup createConnection(Object minecraftServer) throws Exception {
        Class<?> flowClass = Reflect.cls("net.minecraft.network.protocol.PacketFlow");
        Object serverboundFlow = Reflect.enumConstant(flowClass, "SERVERBOUND");
        Class<?> connectionClass = Reflect.cls("net.minecraft.network.Connection");
        Constructor<?> connectionCtor = connectionClass.getDeclaredConstructor(flowClass);
        connectionCtor.setAccessible(true);
        Object connection = connectionCtor.newInstance(serverboundFlow);

        Object channel = RuntimeFakeChannelFactory.create(log);
        Object pipeline = Reflect.method(channel.getClass(), "pipeline", 0).invoke(channel);

        Class<?> localFrameDecoderClass = Reflect.cls("net.minecraft.network.LocalFrameDecoder");
        Class<?> flowControlHandlerClass = Reflect.cls("io.netty.handler.flow.FlowControlHandler");
        Class<?> unconfiguredInboundClass = Reflect.cls("net.minecraft.network.UnconfiguredPipelineHandler$Inbound");
        Class<?> localFrameEncoderClass = Reflect.cls("net.minecraft.network.LocalFrameEncoder");
        Class<?> unconfiguredOutboundClass = Reflect.cls("net.minecraft.network.UnconfiguredPipelineHandler$Outbound");

        Object localFrameDecoder = Reflect.ctor(localFrameDecoderClass, 0).newInstance();
        Object flowControlHandler = Reflect.ctor(flowControlHandlerClass, 0).newInstance();
        Object inboundHandler = Reflect.ctor(unconfiguredInboundClass, 0).newInstance();
        Object localFrameEncoder = Reflect.ctor(localFrameEncoderClass, 0).newInstance();
        Object outboundHandler = Reflect.ctor(unconfiguredOutboundClass, 0).newInstance();

        // addLast appends, so the call order is the pipeline order: splitter, flow_control,
        // inbound_config, prepender, outbound_config, followed by whatever configurePacketHandler
        // adds.
        addPipelineHandler(pipeline, "splitter", localFrameDecoder);
        addPipelineHandler(pipeline, "flow_control", flowControlHandler);
        addPipelineHandler(pipeline, "inbound_config", inboundHandler);
        addPipelineHandler(pipeline, "prepender", localFrameEncoder);
        addPipelineHandler(pipeline, "outbound_config", outboundHandler);

        Reflect.method(connectionClass, "configurePacketHandler", 1).invoke(connection, pipeline);

        Field channelField = Reflect.field(connectionClass, "channel");
        Field addressField = Reflect.field(connectionClass, "address");
        Field preparingField = Reflect.field(connectionClass, "preparing");
        channelField.set(connection, channel);
        addressField.set(connection, new InetSocketAddress(fakeIp, 0));
        // preparing is cleared directly, with no handshake run on the fake channel.
        preparingField.setBoolean(connection, false);

        Field templateField = Reflect.field(
                Reflect.cls("net.minecraft.network.protocol.game.GameProtocols"),
                "CLIENTBOUND_TEMPLATE");
        Object template = templateField.get(null);
        Object registryAccess = Reflect.method(minecraftServer.getClass(), "registryAccess", 0).invoke(minecraftServer);
        Object codec = Reflect.staticInvoke(
                Reflect.cls("net.minecraft.network.RegistryFriendlyByteBuf"),
                "decorator", 1, registryAccess);
        // Binding the template to the registry-access decorator produces the outbound protocol
        // passed to setupOutboundProtocol.
        Object outbound = Reflect.method(template.getClass(), "bind", 1).invoke(template, codec);
        Reflect.method(connectionClass, "setupOutboundProtocol", 1).invoke(connection, outbound);

        // Pairs the connection with its channel so spawn can close the channel if a later step
        // fails.
        return new ConnectionSetup(connection, channel);
    }

    /**
     * Among the two-argument addLast overloads, picks the one taking String and a type whose
     * simple name is ChannelHandler; when none qualifies, it falls back to the Reflect helper's
     * lookup by simple names.
     */
    private void addPipelineHandler(Object pipeline, String name, Object handler) throws Exception {
        Method addLast = null;
        for (Method method : pipeline.getClass().getMethods()) {
            if (method.getName().equals("addLast") && method.getParameterCount() == 2) {
                Class<?>[] parameters = method.getParameterTypes();
                if (parameters[0] == String.class && parameters[1].getSimpleName().equals("ChannelHandler")) {
                    addLast = method;
                    break;
                }
            }
        }
        if (addLast == null) {
            addLast = Reflect.methodByParamSimpleNames(pipeline.getClass(), "addLast", "String", "ChannelHandler");
        }
        addLast.invoke(pipeline, name, handler);
    }

    private void setPosition(Object nmsPlayer, Location location) throws Exception {
        setPosition(nmsPlayer, location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    /**
     * Tries three strategies in order: snapTo(Vec3, yaw, pitch), then a five-argument absSnapTo or
     * moveTo, then setPos with separate rotation setters. Each path also sets the head yaw to the
     * body yaw, and only a failure of the final setPos reaches the caller.
     */
    private void setPosition(Object nmsPlayer, double x, double y, double z, float yaw, float pitch) throws Exception {
        try {
            Class<?> vec3Class = Reflect.cls("net.minecraft.world.phys.Vec3");
            Object vec3 = vec3Class.getDeclaredConstructor(double.class, double.class, double.class).newInstance(x, y, z);
            Method snapTo = null;
            Class<?> owner = nmsPlayer.getClass();
            // Walks up the superclasses because getDeclaredMethods only lists members declared on
            // that one class; setAccessible allows a non-public match.
            while (owner != null && snapTo == null) {
                for (Method method : owner.getDeclaredMethods()) {
                    if (method.getName().equals("snapTo")
                            && method.getParameterCount() == 3
                            && method.getParameterTypes()[0].getSimpleName().equals("Vec3")) {
                        snapTo = method;
                        snapTo.setAccessible(true);
                        break;
                    }
                }
                owner = owner.getSuperclass();
            }
            if (snapTo != null) {
                snapTo.invoke(nmsPlayer, vec3, yaw, pitch);
                setHeadYaw(nmsPlayer, yaw);
                return;
            }
        } catch (Throwable ignored) {
        }

        // Each name is looked up by a parameter count of five; the first call that succeeds ends
        // the method.
        for (String methodName : new String[]{"absSnapTo", "moveTo"}) {
            try {
                Method method = Reflect.method(nmsPlayer.getClass(), methodName, 5);
                method.invoke(nmsPlayer, x, y, z, yaw, pitch);
                setHeadYaw(nmsPlayer, yaw);
                return;
            } catch (Throwable ignored) {
            }
        }
        Reflect.method(nmsPlayer.getClass(), "setPos", 3).invoke(nmsPlayer, x, y, z);
        try {
            Reflect.method(nmsPlayer.getClass(), "setYRot", 1).invoke(nmsPlayer, yaw);
        } catch (Throwable ignored) {
        }
        try {
            Reflect.method(nmsPlayer.getClass(), "setXRot", 1).invoke(nmsPlayer, pitch);
        } catch (Throwable ignored) {
        }
        setHeadYaw(nmsPlayer, yaw);
    }

    /**
     * Writes yHeadRot directly so the head faces the same way as the body; a missing field is
     * ignored.
     */
    private void setHeadYaw(Object nmsPlayer, float yaw) {
        try {
            Field field = Reflect.field(nmsPlayer.getClass(), "yHeadRot");
            field.setFloat(nmsPlayer, yaw);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Writes the byte 0x7F, with the low seven bits set, through the
     * DATA_PLAYER_MODE_CUSTOMISATION accessor. The first public two-argument set method found on
     * the entity data is used, and any failure skips the step.
     */
    private void enableAllSkinLayers(Object serverPlayer) {
        try {
            Class<?> avatarClass = Reflect.cls("net.minecraft.world.entity.Avatar");
            Field accessorField = Reflect.field(avatarClass, "DATA_PLAYER_MODE_CUSTOMISATION");
            Object accessor = accessorField.get(null);
            Object entityData = Reflect.method(serverPlayer.getClass(), "getEntityData", 0).invoke(serverPlayer);
            for (Method method : entityData.getClass().getMethods()) {
                if (method.getName().equals("set") && method.getParameterCount() == 2) {
                    method.invoke(entityData, accessor, (byte) 0x7F);
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Does nothing when either argument is null. Failures are logged and never thrown, so callers
     * in cleanup paths keep their own error; an unwrapped cause mentioning "Already retired" is
     * not logged.
     */
    private void safeRemove(Object playerList, Object serverPlayer) {
        if (playerList == null || serverPlayer == null) {
            return;
        }
        try {
            Reflect.methodByParamSimpleNames(playerList.getClass(), "remove", "ServerPlayer").invoke(playerList, serverPlayer);
        } catch (InvocationTargetException error) {
            Throwable cause = error.getCause();
            if (cause == null || !String.valueOf(cause.getMessage()).contains("Already retired")) {
                log.warning("PlayerList removal failed: " + (cause == null ? error.getMessage() : cause.getMessage()));
            }
        } catch (Throwable error) {
            log.warning("PlayerList removal failed: " + error.getMessage());
        }
    }

    /**
     * Closes only a channel that reports itself open; every failure is ignored.
     */
    private void closeChannel(Object channel) {
        if (channel == null) {
            return;
        }
        try {
            Object open = Reflect.method(channel.getClass(), "isOpen", 0).invoke(channel);
            if (Boolean.TRUE.equals(open)) {
                Reflect.method(channel.getClass(), "close", 0).invoke(channel);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reads at most 256 queued outbound messages per call and stops early at null, releasing each
     * one through ReferenceCountUtil when that class is available. With 300 queued, 256 go now and
     * 44 on the next call.
     */
    private void drainOutbound(Object channel) {
        if (channel == null) {
            return;
        }
        try {
            Method readOutbound = Reflect.method(channel.getClass(), "readOutbound", 0);
            Method release = null;
            try {
                Class<?> util = Reflect.cls("io.netty.util.ReferenceCountUtil");
                release = Reflect.method(util, "release", 1);
            } catch (Throwable ignored) {
            }
            for (int i = 0; i < 256; i++) {
                Object packet = readOutbound.invoke(channel);
                if (packet == null) {
                    break;
                }
                if (release != null) {
                    try {
                        release.invoke(null, packet);
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable error) {
            // A failure is logged once at fine level; later failures stay silent.
            if (!warnedDrain) {
                warnedDrain = true;
                log.fine("Could not drain fake connection outbound queue: " + error.getMessage());
            }
        }
    }

    private record ConnectionSetup(Object connection, Object channel) {
    }
}
