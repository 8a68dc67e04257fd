// Stand-in for Bukkit's PlayerKickEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerKickEvent extends PlayerEvent implements Cancellable {
    private String reason;
    private String leaveMessage;
    private boolean cancel;

    public PlayerKickEvent(Player who, String reason, String leaveMessage) { super(who); this.reason = reason; this.leaveMessage = leaveMessage; }

    public String getReason() { return reason; }
    public void setReason(String reason) { this.reason = reason; }
    public String getLeaveMessage() { return leaveMessage; }
    public void setLeaveMessage(String leaveMessage) { this.leaveMessage = leaveMessage; }
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
