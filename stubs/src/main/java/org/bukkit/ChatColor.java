// Stand-in of the Minecraft server's API (a host program, not rebuilt here): only what the plug-ins call.
package org.bukkit;

public enum ChatColor {
    /**
     * Bukkit's ChatColor has many more constants.
     */
    RED('c');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
