// Stand-in for the TAB plug-in: keeps a TabPlayer (group and prefixes) for each online player and
// serves them through me.neznamy.tab.api.TabAPI.
package standin.tab;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.neznamy.tab.api.TabAPI;
import me.neznamy.tab.api.TabPlayer;
import me.neznamy.tab.api.nametag.NameTagManager;
import me.neznamy.tab.api.tablist.TabListFormatManager;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class TabStandIn extends JavaPlugin implements Listener {
    private final Map<UUID, OnlinePlayer> players = new ConcurrentHashMap<>();
    private final Api api = new Api();

    /** TAB's view of one online player; the prefixes are the ones set through the managers. */
    public final class OnlinePlayer implements TabPlayer {
        private final String name;
        private final UUID uuid;
        /**
         * Every player starts in group "default" and leaves it only through setTemporaryGroup,
         * whereas real TAB takes a player's group from the server's permission plugin.
         */
        private volatile String group = "default";
        private volatile String tabPrefix;
        private volatile String nameTagPrefix;

        OnlinePlayer(Player player) {
            name = player.getName();
            uuid = player.getUniqueId();
        }

        @Override public String getName() { return name; }
        @Override public UUID getUniqueId() { return uuid; }
        @Override public String getGroup() { return group; }
        public String getTabPrefix() { return tabPrefix; }
        public String getNameTagPrefix() { return nameTagPrefix; }

        @Override
        public void setTemporaryGroup(String value) {
            String next = value == null ? "default" : value;
            if (next.equals(group)) return;
            getLogger().info("Temporary group of " + name + " changed from " + group + " to " + next);
            group = next;
        }
    }

    private final class Api extends TabAPI {
        // Managers keep the prefix on the stand-in's own player objects.
        private final TabListFormatManager tabList = (player, prefix) -> own(player).tabPrefix = prefix;
        private final NameTagManager nameTags = (player, prefix) -> own(player).nameTagPrefix = prefix;

        void publish(boolean enabled) { setInstance(enabled ? this : null); }

        @Override public TabPlayer getPlayer(UUID id) { return id == null ? null : players.get(id); }
        @Override public TabListFormatManager getTabListFormatManager() { return tabList; }
        @Override public NameTagManager getNameTagManager() { return nameTags; }

        private OnlinePlayer own(TabPlayer player) {
            if (player instanceof OnlinePlayer online) return online;
            throw new IllegalArgumentException("Not a player of this TAB stand-in: " + player);
        }
    }

    @Override
    public void onEnable() {
        for (Player player : Bukkit.getOnlinePlayers()) players.put(player.getUniqueId(), new OnlinePlayer(player));
        Bukkit.getPluginManager().registerEvents(this, this);
        api.publish(true);
    }

    @Override
    public void onDisable() {
        api.publish(false);
        players.clear();
    }

    /** The API object, for tests (the same as TabAPI.getInstance() while enabled). */
    public TabAPI getApi() { return api; }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = Objects.requireNonNull(event.getPlayer());
        players.put(player.getUniqueId(), new OnlinePlayer(player));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        players.remove(event.getPlayer().getUniqueId());
    }
}
