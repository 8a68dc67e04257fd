// Stand-in for Bukkit's InventoryView: a top inventory over the player's own; raw slots count the
// top inventory first.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public class InventoryView {
    private final HumanEntity player;
    private final Inventory top;
    private final String title;
    private ItemStack cursor;

    public InventoryView(HumanEntity player, Inventory top, String title) { this.player = player; this.top = top; this.title = title; }

    public HumanEntity getPlayer() { return player; }
    public Inventory getTopInventory() { return top; }
    public Inventory getBottomInventory() { return player.getInventory(); }
    public String getTitle() { return title; }
    public int countSlots() { return top.getSize() + getBottomInventory().getSize(); }
    public ItemStack getCursor() { return cursor; }
    public void setCursor(ItemStack item) { cursor = item; }

    public ItemStack getItem(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) return null;
        // Bottom raw slots map in order, starting from player slot 0. Bukkit's view maps the first
        // 27 bottom slots to player slots 9 to 35 and the last nine to the hotbar.
        return rawSlot < top.getSize() ? top.getItem(rawSlot) : getBottomInventory().getItem(rawSlot - top.getSize());
    }

    public void setItem(int rawSlot, ItemStack item) {
        if (rawSlot < 0 || rawSlot >= countSlots()) return;
        if (rawSlot < top.getSize()) top.setItem(rawSlot, item);
        else getBottomInventory().setItem(rawSlot - top.getSize(), item);
    }
}
