// Stand-in host: Bukkit's Player, a view of a ServerPlayer (position, health and state live there).
// A player the host plays (its connection has a client) gets its messages printed at the console.
package standin.host;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.level.ServerPlayer;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class HostPlayer extends HostEntity implements Player {
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private volatile InventoryView openView;
    private volatile String displayName;

    HostPlayer(ServerPlayer handle) { super(handle); }

    @Override public ServerPlayer getHandle() { return (ServerPlayer) handle; }
    public void setHandle(ServerPlayer handle) { this.handle = handle; }

    /** Whether the host plays this player's client (a real player rather than a fake one). */
    public boolean hasClient() { ServerPlayer h = getHandle(); return h.connection != null && h.connection.connectionHasClient(); }
    public List<String> messages() { return messages; }

    @Override public String getName() { return getHandle().getScoreboardName(); }
    @Override public String getDisplayName() { return displayName == null ? getName() : displayName; }
    public void setDisplayName(String name) { displayName = name; }
    @Override public UUID getUniqueId() { return getHandle().getUUID(); }
    @Override public boolean isOnline() { return StandInServer.get().getServer().getPlayerList().getPlayers().contains(getHandle()); }
    @Override public boolean isOp() { return StandInServer.get().isOp(getName()); }
    @Override public boolean hasPermission(String permission) { return StandInServer.get().permissionFor(permission, isOp()); }

    @Override public void sendMessage(String message) {
        messages.add(message);
        if (hasClient()) StandInServer.get().print("[" + getName() + "] " + StandInServer.strip(message));
    }

    @Override public boolean performCommand(String command) { return StandInServer.get().dispatch(this, command); }
    @Override public void kickPlayer(String reason) { if (getHandle().connection != null) getHandle().connection.disconnect(reason); }

    @Override public boolean teleport(Location location) {
        ServerPlayer h = getHandle();
        if (location.getWorld() instanceof HostWorld world && world.level() != h.level()) h.setLevel(world.level());
        if (h.connection == null) return super.teleport(location);
        h.connection.teleport(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        return true;
    }

    @Override public boolean isSneaking() { return getHandle().sneaking; }
    @Override public void setSneaking(boolean sneak) { getHandle().sneaking = sneak; }
    @Override public boolean isSprinting() { return getHandle().sprinting; }
    @Override public void setSprinting(boolean sprinting) { getHandle().sprinting = sprinting; }
    @Override public void setFoodLevel(int value) { getHandle().foodLevel = value; }
    @Override public int getFoodLevel() { return getHandle().foodLevel; }
    @Override public void setSaturation(float value) { getHandle().saturation = value; }
    @Override public void setExhaustion(float value) { getHandle().exhaustion = value; }
    @Override public void setCanPickupItems(boolean pickup) { getHandle().canPickupItems = pickup; }
    @Override public GameMode getGameMode() { return getHandle().gameMode; }
    @Override public void setGameMode(GameMode mode) { getHandle().gameMode = mode; }
    @Override public PlayerInventory getInventory() { return getHandle().inventory; }

    @Override public InventoryView openInventory(Inventory inventory) {
        String title = inventory instanceof HostInventory menu ? menu.title() : "Chest";
        openView = new InventoryView(this, inventory, title);
        if (hasClient()) StandInServer.get().print("[" + getName() + "] opened menu \"" + StandInServer.strip(title) + "\": " + HostInventory.describe(inventory));
        return openView;
    }

    /** Without an open menu this is the player's own inventory view. */
    @Override public InventoryView getOpenInventory() {
        InventoryView view = openView;
        return view != null ? view : new InventoryView(this, new HostInventory(5, "Crafting"), "Crafting");
    }

    public boolean hasMenuOpen() { return openView != null; }

    @Override public void closeInventory() {
        if (openView != null && hasClient()) StandInServer.get().print("[" + getName() + "] closed the menu");
        openView = null;
    }

    /** Breaks a non-air block within reach, leaving air. */
    @Override public boolean breakBlock(Block block) {
        if (block.getType() == Material.AIR || block.getWorld() != getWorld()) return false;
        Location eye = getLocation().add(0, 1.62, 0);
        if (eye.distanceSquared(block.getLocation().add(0.5, 0.5, 0.5)) > 6 * 6) return false;
        block.setType(Material.AIR);
        return true;
    }

    /** Hits with the held item: a fist does 1, tools by their material. */
    @Override public void attack(Entity target) {
        ItemStack held = getInventory().getItemInMainHand();
        String type = held == null ? "" : held.getType().name();
        double base = type.endsWith("_SWORD") ? 4 : type.endsWith("_AXE") ? 7 : type.endsWith("_PICKAXE") ? 2 : 0;
        double bonus = type.startsWith("STONE_") ? 1 : type.startsWith("IRON_") ? 2 : type.startsWith("DIAMOND_") ? 3 : type.startsWith("NETHERITE_") ? 4 : 0;
        if (target instanceof HostEntity living) living.damage(Math.max(1, base + bonus), this);
    }

    @Override public PlayerProfile getPlayerProfile() { return new Profile(getHandle().getGameProfile()); }

    /** Replaces the player's profile (its skin) and sends the new tab-list entry to everyone. */
    @Override public void setPlayerProfile(PlayerProfile profile) {
        PropertyMap properties = new PropertyMap();
        for (ProfileProperty p : profile.getProperties()) properties.put(p.getName(), new Property(p.getName(), p.getValue(), p.getSignature()));
        ServerPlayer h = getHandle();
        h.setGameProfile(new GameProfile(h.getUUID(), h.getScoreboardName(), properties));
        h.server.getPlayerList().broadcastAll(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(h)));
    }

    @Override public Spigot spigot() { return new HostSpigot(this); }

    /** Spigot's respawn: a dead player comes back at the spawn. */
    public static final class HostSpigot extends Spigot {
        private final HostPlayer player;

        HostSpigot(HostPlayer player) { this.player = player; }

        @Override public void respawn() {
            ServerPlayer h = player.getHandle();
            if (h.isDeadOrDying()) h.server.getPlayerList().respawn(h);
        }
    }

    private static final class Profile implements PlayerProfile {
        private final GameProfile source;
        private final Set<ProfileProperty> properties = new LinkedHashSet<>();

        Profile(GameProfile source) {
            this.source = source;
            source.properties().values().forEach(p -> properties.add(new ProfileProperty(p.name(), p.value(), p.signature())));
        }

        @Override public String getName() { return source.name(); }
        @Override public UUID getId() { return source.id(); }
        @Override public Set<ProfileProperty> getProperties() { return properties; }
        @Override public void setProperty(ProfileProperty property) {
            properties.removeIf(p -> p.getName().equals(property.getName()));
            properties.add(property);
        }
    }
}
