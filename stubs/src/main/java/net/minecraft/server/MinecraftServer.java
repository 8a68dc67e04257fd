// Stand-in for the server's MinecraftServer: its levels, player list and tick counter.
package net.minecraft.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    private final List<ServerLevel> levels = new CopyOnWriteArrayList<>();
    private final PlayerList playerList = new PlayerList(this);
    private final RegistryAccess registryAccess = new RegistryAccess();
    private volatile long tickCount;

    public MinecraftServer() { levels.add(new ServerLevel(this, "world")); }

    public PlayerList getPlayerList() { return playerList; }
    public ServerLevel overworld() { return levels.get(0); }
    public List<ServerLevel> getAllLevels() { return levels; }
    public RegistryAccess registryAccess() { return registryAccess; }
    public long getTickCount() { return tickCount; }

    public ServerLevel getLevel(String name) {
        return levels.stream().filter(level -> level.name().equals(name)).findFirst().orElse(null);
    }

    /** One server tick of the players and entities. */
    public void tickChildren() {
        // The tick counter rises here, whereas the server increments it in tickServer before it
        // calls tickChildren.
        tickCount++;
        playerList.tick();
        for (ServerLevel level : levels) level.getEntities().forEach(e -> e.tick());
    }
}
