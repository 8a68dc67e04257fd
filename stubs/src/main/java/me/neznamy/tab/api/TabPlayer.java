// Stand-in for the TAB plug-in's TabPlayer: an online player as TAB sees it.
package me.neznamy.tab.api;

import java.util.UUID;

public interface TabPlayer {
    String getName();
    UUID getUniqueId();
    /** "default" until a temporary group is set. */
    String getGroup();
    /** Null goes back to "default". */
    void setTemporaryGroup(String group);
}
