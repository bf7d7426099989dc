// Stand-in of the Minecraft server's API (a host program, not rebuilt here): only what the plug-ins call.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /** Runs the task once, off the main thread, after that many ticks at 20 ticks a second. */
    int scheduleAsyncDelayedTask(Plugin plugin, Runnable task, long ticks);
}
