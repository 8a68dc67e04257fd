// Stand-in for Bukkit's ItemStack; getItemMeta hands out a copy, as Bukkit's does.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * There is no equals or hashCode here, so two stacks compare by identity, unlike Bukkit's, which
 * compare type, amount and meta.
 */
public class ItemStack {
    private final Material type;
    private final int amount;
    private Meta meta;

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public boolean hasItemMeta() { return meta != null; }
    public ItemMeta getItemMeta() { return type == Material.AIR ? null : meta == null ? new Meta() : meta.clone(); }
    public boolean setItemMeta(ItemMeta value) { meta = value == null ? null : ((Meta) value).clone(); return true; }

    @Override public String toString() {
        return type + (meta != null && meta.hasDisplayName() ? "(" + meta.getDisplayName() + ")" : "") + (amount == 1 ? "" : " x" + amount);
    }

    private static final class Meta implements ItemMeta {
        private String displayName;
        private List<String> lore;

        @Override public boolean hasDisplayName() { return displayName != null; }
        @Override public String getDisplayName() { return displayName; }
        @Override public void setDisplayName(String name) { displayName = name; }
        @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
        @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
        @Override public void setLore(List<String> value) { lore = value == null ? null : new ArrayList<>(value); }
        @Override public Meta clone() {
            Meta copy = new Meta();
            copy.displayName = displayName;
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            return copy;
        }
    }
}
