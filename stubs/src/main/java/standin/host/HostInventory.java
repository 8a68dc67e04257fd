// Stand-in host: Bukkit inventories: menus made by Bukkit.createInventory, and players' own
// (36 slots, the first nine the hotbar).
package standin.host;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

public class HostInventory implements Inventory {
    private final ItemStack[] items;
    private final String title;

    public HostInventory(int size, String title) { this.items = new ItemStack[size]; this.title = title; }

    public static PlayerInventory forPlayer() { return new Player(); }

    public String title() { return title; }
    @Override public int getSize() { return items.length; }
    @Override public synchronized ItemStack getItem(int index) { return items[index]; }
    @Override public synchronized void setItem(int index, ItemStack item) { items[index] = item; }
    @Override public synchronized ItemStack[] getContents() { return items.clone(); }

    /** "slot=name" for each item that is not a blank filler. */
    static String describe(Inventory inventory) {
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            if (item == null || item.getType() == Material.AIR) continue;
            ItemMeta meta = item.getItemMeta();
            String name = meta != null && meta.hasDisplayName() ? StandInServer.strip(meta.getDisplayName()).trim() : item.getType().name();
            if (!name.isEmpty()) parts.add(i + "=" + name);
        }
        return String.join(", ", parts);
    }

    private static final class Player extends HostInventory implements PlayerInventory {
        private volatile int held;

        Player() { super(36, "Inventory"); }

        @Override public ItemStack[] getStorageContents() { return getContents(); }
        @Override public int getHeldItemSlot() { return held; }
        @Override public void setHeldItemSlot(int slot) { if (slot >= 0 && slot < 9) held = slot; }
        @Override public ItemStack getItemInMainHand() { return getItem(held); }
    }
}
