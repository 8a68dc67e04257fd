// Stand-in for Bukkit's Player (with the Paper members the plug-in calls): a view of a ServerPlayer.
package org.bukkit.entity;

import com.destroystokyo.paper.profile.PlayerProfile;
import org.bukkit.block.Block;

public interface Player extends HumanEntity {
    boolean isOnline();
    String getDisplayName();
    boolean performCommand(String command);
    boolean isSneaking();
    void setSneaking(boolean sneak);
    boolean isSprinting();
    void setSprinting(boolean sprinting);
    void setFoodLevel(int value);
    int getFoodLevel();
    void setSaturation(float value);
    void setExhaustion(float value);
    boolean isOp();
    void kickPlayer(String reason);
    PlayerProfile getPlayerProfile();
    void setPlayerProfile(PlayerProfile profile);
    boolean breakBlock(Block block);
    void attack(Entity target);
    Spigot spigot();

    /** Spigot's extra player members. */
    class Spigot {
        public void respawn() {
            throw new UnsupportedOperationException("Not supported yet");
        }
    }
}
