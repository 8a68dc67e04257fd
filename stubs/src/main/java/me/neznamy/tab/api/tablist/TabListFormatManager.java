// Stand-in for the TAB plug-in's tab-list format manager.
package me.neznamy.tab.api.tablist;

import me.neznamy.tab.api.TabPlayer;

public interface TabListFormatManager {
    /** The tab-list prefix of the player; null removes it. */
    void setPrefix(TabPlayer player, String prefix);
}
