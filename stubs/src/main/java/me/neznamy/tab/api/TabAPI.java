// Stand-in for the TAB plug-in's API entry point: the members FakePopulation calls.
package me.neznamy.tab.api;

import java.util.UUID;

import me.neznamy.tab.api.nametag.NameTagManager;
import me.neznamy.tab.api.tablist.TabListFormatManager;

public abstract class TabAPI {
    private static volatile TabAPI instance;

    /** Throws while TAB is not enabled. */
    public static TabAPI getInstance() {
        TabAPI api = instance;
        if (api == null) throw new IllegalStateException("TAB is not enabled");
        return api;
    }

    /** Set by the TAB plug-in when it is enabled, null when it is disabled. */
    protected static void setInstance(TabAPI api) { instance = api; }

    /** The online player with this UUID, or null. */
    public abstract TabPlayer getPlayer(UUID id);
    public abstract TabListFormatManager getTabListFormatManager();
    public abstract NameTagManager getNameTagManager();
}
