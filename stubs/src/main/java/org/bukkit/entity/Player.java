// Stand-in of the Minecraft server's API (a host program, not rebuilt here): only what the plug-ins call.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    String getName();

    InetSocketAddress getAddress();
}
