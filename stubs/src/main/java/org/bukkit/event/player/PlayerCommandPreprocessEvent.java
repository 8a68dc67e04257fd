// Stand-in for Bukkit's PlayerCommandPreprocessEvent: the message is the command line with its "/".
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerCommandPreprocessEvent extends PlayerEvent implements Cancellable {
    private String message;
    private boolean cancel;

    public PlayerCommandPreprocessEvent(Player who, String message) { super(who); this.message = message; }

    public String getMessage() { return message; }
    /**
     * Accepts null or empty text, which Bukkit's setMessage rejects with IllegalArgumentException.
     */
    public void setMessage(String message) { this.message = message; }
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
