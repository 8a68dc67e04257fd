/*
 * Forwards real players' public chat and private-message commands to the AI chat manager; chat and
 * commands from fake players are not forwarded. It also keeps synthetic players connected when
 * PacketEvents reports it failed to inject into their channel. On login it allows them in, and on
 * a kick it cancels it.
 */
package me.ixderix.fakepopulation;

import java.util.List;
import java.util.Locale;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerLoginEvent;

final class ChatInteractionListener implements Listener {
    /**
     * Matched as a substring of login kick messages and kick reasons.
     */
    private static final String PACKET_EVENTS_INJECTION_FAILURE = "PacketEvents failed to inject into a channel";

    private final FakePopulationPlugin plugin;
    private final FakeBotManager bots;
    private final AiChatManager chat;

    ChatInteractionListener(FakePopulationPlugin plugin, FakeBotManager bots, AiChatManager chat) {
        this.plugin = plugin;
        this.bots = bots;
        this.chat = chat;
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        Player sender = event.getPlayer();
        if (!bots.isFake(sender)) chat.onPublicMessage(sender, event.getMessage());
    }

    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player sender = event.getPlayer();
        if (bots.isFake(sender)) return;

        String command = event.getMessage();
        if (command == null || command.length() < 2) return;
        String body = command.substring(1);
        // Example: "/msg Steve hi there" splits into msg, Steve and "hi there"; a command without
        // both a target and some text is skipped.
        String[] parts = body.split("\\s+", 3);
        if (parts.length < 3) return;

        String head = parts[0].toLowerCase(Locale.ROOT);
        List<String> configured = plugin.getConfig().getStringList("chat.sub_modules.ai_messages.private_messages.commands");
        // A missing or empty list falls back to msg and tell, and names are matched without regard
        // to case.
        if (configured.isEmpty()) configured = List.of("msg", "tell");
        boolean privateCommand = false;
        for (String expected : configured) {
            if (head.equalsIgnoreCase(expected)) {
                privateCommand = true;
                break;
            }
        }
        if (!privateCommand) return;

        chat.onPrivateMessage(sender, parts[1], parts[2]);
    }

    /**
     * Runs at HIGHEST priority and re-allows the login only when the result is KICK_OTHER with the
     * PacketEvents message.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onLogin(PlayerLoginEvent event) {
        if (!isSyntheticPlayer(event.getPlayer())) return;
        if (event.getResult() != PlayerLoginEvent.Result.KICK_OTHER) return;
        if (!isPacketEventsInjectionFailure(event.getKickMessage())) return;

        event.allow();
        debug("Allowed fake-player login after PacketEvents skipped its synthetic channel: " + event.getPlayer().getName());
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onKick(PlayerKickEvent event) {
        if (!isSyntheticPlayer(event.getPlayer())) return;
        if (!isPacketEventsInjectionFailure(event.getReason())) return;

        event.setCancelled(true);
        debug("Cancelled PacketEvents injection kick for fake player: " + event.getPlayer().getName());
    }

    private static boolean isPacketEventsInjectionFailure(String reason) {
        return reason != null && reason.contains(PACKET_EVENTS_INJECTION_FAILURE);
    }

    /**
     * Besides players the manager knows, this reflectively follows getHandle, then connection,
     * then connection, then channel, and accepts three channel class names. A null link or any
     * reflection error yields false.
     */
    private boolean isSyntheticPlayer(Player player) {
        if (player == null) return false;
        if (bots.isFake(player)) return true;
        try {
            Object handle = Reflect.method(player.getClass(), "getHandle", 0).invoke(player);
            Object connection = Reflect.field(handle.getClass(), "connection").get(handle);
            if (connection == null) return false;
            Object networkManager = Reflect.field(connection.getClass(), "connection").get(connection);
            if (networkManager == null) return false;
            Object channel = Reflect.field(networkManager.getClass(), "channel").get(networkManager);
            if (channel == null) return false;
            String channelName = channel.getClass().getSimpleName();
            return channelName.equals("FakeChannel") || channelName.equals("SpoofedChannel") || channelName.equals("EmbeddedChannel");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Logs only when logging.debug is true; it is off by default.
     */
    private void debug(String message) {
        if (plugin.getConfig().getBoolean("logging.debug", false)) plugin.getLogger().info(message);
    }
}
