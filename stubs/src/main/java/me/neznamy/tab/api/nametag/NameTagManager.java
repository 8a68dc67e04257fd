// Stand-in for the TAB plug-in's name-tag manager.
package me.neznamy.tab.api.nametag;

import me.neznamy.tab.api.TabPlayer;

public interface NameTagManager {
    /** The name-tag prefix of the player; null removes it. */
    void setPrefix(TabPlayer player, String prefix);
}
