// Stand-in for the CMI plug-in: FakePopulation only checks that "CMI" is installed and enabled.
package standin.cmi;

import org.bukkit.plugin.java.JavaPlugin;

public class CmiStandIn extends JavaPlugin {
    // Present only: it does nothing.
}
