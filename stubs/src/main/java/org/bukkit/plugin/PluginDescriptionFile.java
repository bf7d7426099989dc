// Stand-in of the Minecraft server's API (a host program, not rebuilt here): only what the plug-ins call.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

/** What a plug-in's plugin.yml says: name, version, main class and commands. */
public class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    /**
     * Unlike Bukkit, a missing name, version or main passes unchecked.
     */
    public PluginDescriptionFile(InputStream pluginYml) {
        yaml = new Yaml().load(pluginYml);
    }

    public String getName() {
        return (String) yaml.get("name");
    }

    public String getVersion() {
        return String.valueOf(yaml.get("version"));
    }

    public String getMain() {
        return (String) yaml.get("main");
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getCommands() {
        Object commands = yaml.get("commands");
        return commands == null ? Map.of() : (Map<String, Object>) commands;
    }
}
