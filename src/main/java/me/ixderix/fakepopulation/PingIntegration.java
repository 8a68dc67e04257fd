/*
 * Sets a bot's reported latency through reflection on server internals and then tells every online
 * client about the change. update reads the bot's connection field and writes the new value
 * through setLatency. It then builds one player-info update packet that carries only the latency
 * action for that bot, and sends it to each online player's connection. field walks the class
 * hierarchy so that inherited private fields are found too.
 */
package me.ixderix.fakepopulation;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

final class PingIntegration {
    /**
     * Searches the given class and then each superclass for a declared field with this name, and
     * makes the match accessible; getDeclaredField alone would miss fields declared on a parent
     * class. It throws only after the whole chain up to Object has been checked.
     */
    static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }

    /**
     * Writes the value into a "latency" field on the connection itself when one exists. Otherwise
     * the NoSuchFieldException is swallowed and the value goes into the "latency" field of the
     * object held in "keepAlive". It returns true on either path, and any other failure propagates
     * as an exception.
     */
    static boolean setLatency(Object connection, int latency) throws Exception {
        try {
            field(connection.getClass(), "latency").setInt(connection, latency);
            return true;
        } catch (NoSuchFieldException ignored) {
        }

        // Fall back to the keep-alive holder when the connection has no latency field.
        Object keepAlive = field(connection.getClass(), "keepAlive").get(connection);
        field(keepAlive.getClass(), "latency").setInt(keepAlive, latency);
        return true;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    static void update(NmsBotHandle handle, int latency) throws Exception {
        Object connection = field(handle.serverPlayer.getClass(), "connection").get(handle.serverPlayer);
        setLatency(connection, latency);
        Class<?> packetClass = Class.forName("net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket");
        Class<?> actionClass = Class.forName(packetClass.getName() + "$Action");
        // Enum.valueOf needs a raw Class here because the action enum type is only known at
        // runtime; a missing constant throws IllegalArgumentException to the caller.
        Enum action = Enum.valueOf((Class) actionClass, "UPDATE_LATENCY");
        // The packet is built once and reused for every receiver; its constructor takes the action
        // set and a collection of players, which here holds only this bot.
        Object packet = packetClass.getConstructor(EnumSet.class, Collection.class).newInstance(EnumSet.of(action), List.of(handle.serverPlayer));

        for (Player player : Bukkit.getOnlinePlayers()) {
            Object nms = player.getClass().getMethod("getHandle").invoke(player);
            Object receiver = field(nms.getClass(), "connection").get(nms);
            if (receiver == null) continue;
            // send is chosen by name and by whether its single parameter type accepts this packet,
            // not by an exact signature, so overloads for other types are skipped; only the first
            // match is called for each receiver.
            for (Method method : receiver.getClass().getMethods()) {
                if (method.getName().equals("send") && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(packet)) {
                    method.invoke(receiver, packet);
                    break;
                }
            }
        }
    }
}
