// Stand-in of the Minecraft server's API (a host program, not rebuilt here): only what the plug-ins call.
package org.bukkit.event;

/** Handlers are called in this order, LOWEST first. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
