// Stand-in for Bukkit's PlayerInventory: 36 storage slots, the first nine being the hotbar.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    ItemStack[] getStorageContents();
    int getHeldItemSlot();
    void setHeldItemSlot(int slot);
    ItemStack getItemInMainHand();
}
