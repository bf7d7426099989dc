// Stand-in of the Minecraft server's API (a host program, not rebuilt here): only what the plug-ins call.
package org.bukkit.event.player;

import java.net.InetAddress;
import org.bukkit.entity.Player;

public class PlayerLoginEvent {
    public enum Result {
        /**
         * Only two results here; Bukkit's Result also has KICK_FULL, KICK_BANNED and
         * KICK_WHITELIST.
         */
        ALLOWED, KICK_OTHER
    }

    private final Player player;
    private final InetAddress address;
    private Result result = Result.ALLOWED;
    private String kickMessage = "";

    public PlayerLoginEvent(Player player, InetAddress address) {
        this.player = player;
        this.address = address;
    }

    public Player getPlayer() {
        return player;
    }

    public InetAddress getAddress() {
        return address;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public String getKickMessage() {
        return kickMessage;
    }

    public void setKickMessage(String message) {
        kickMessage = message;
    }

    public void disallow(Result result, String message) {
        this.result = result;
        kickMessage = message;
    }
}
