// Stand-in of the Minecraft server's API (a host program, not rebuilt here): only what the plug-ins call.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    /** Each @EventHandler method of the listener is called for events of its parameter's type. */
    void registerEvents(Listener listener, Plugin plugin);
}
