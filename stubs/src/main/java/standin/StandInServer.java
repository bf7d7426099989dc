// Stand-in of the Minecraft server (a host program, not rebuilt here): it loads one plug-in from its
// plugin.yml, enables it and reads console lines, so that the plug-in's own code runs as on a server.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class StandInServer implements Server, PluginManager, BukkitScheduler {
    private static final String USAGE =
            "login <name> <ip> [permission ...] | as <name> <command> [args ...] | stop | <command> [args ...]";

    private record Handler(EventPriority priority, Listener listener, Method method) {
    }

    private static final class OnlinePlayer implements Player {
        private final String name;
        private final InetSocketAddress address;
        private final Set<String> permissions;

        OnlinePlayer(String name, InetSocketAddress address, Set<String> permissions) {
            this.name = name;
            this.address = address;
            this.permissions = permissions;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public InetSocketAddress getAddress() {
            return address;
        }

        @Override
        public void sendMessage(String message) {
            System.out.println("[to " + name + "] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return permissions.contains(permission);
        }
    }

    private static final CommandSender CONSOLE = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            System.out.println(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    private final List<Handler> handlers = new ArrayList<>();
    private final Map<String, Player> players = new HashMap<>();
    private final PluginDescriptionFile description;
    private final JavaPlugin plugin;

    /** Loads the plug-in jar (or classes folder) and enables it; its data folder is plugins/<name>/. */
    public StandInServer(File pluginJar, File serverFolder) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {pluginJar.toURI().toURL()}, getClass().getClassLoader());
        URL pluginYml = loader.findResource("plugin.yml");
        if (pluginYml == null) {
            throw new IllegalArgumentException("No plugin.yml in " + pluginJar);
        }
        try (InputStream in = pluginYml.openStream()) {
            description = new PluginDescriptionFile(in);
        }
        plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(serverFolder, "plugins/" + description.getName()));
        Bukkit.setServer(this);
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -jar server.jar <plug-in jar>");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File(args[0]), new File("."));
        System.out.println("Console: " + USAGE);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null && !line.trim().equals("stop")) {
            try {
                server.handle(line);
            } catch (Exception e) {
                System.out.println(e + "\nConsole: " + USAGE);
            }
        }
        server.stop();
    }

    /** Runs one console line; for a login, returns the line printed about it, else null. */
    public String handle(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        if (words[0].equals("login")) {
            return login(words[1], InetAddress.getByName(words[2]), Set.copyOf(Arrays.asList(words).subList(3, words.length)));
        }
        if (words[0].equals("as")) {
            Player player = players.get(words[1]);
            if (player == null) {
                System.out.println(words[1] + " is not online");
            } else {
                command(player, Arrays.copyOfRange(words, 2, words.length));
            }
        } else if (!words[0].isEmpty()) {
            command(CONSOLE, words);
        }
        return null;
    }

    public void stop() {
        plugin.onDisable();
    }

    private String login(String name, InetAddress address, Set<String> permissions) {
        // Every player gets port 49152, where a real server reports the client's own port.
        Player player = new OnlinePlayer(name, new InetSocketAddress(address, 49152), permissions);
        PlayerLoginEvent login = new PlayerLoginEvent(player, address);
        callEvent(login);
        String said = name + " was kicked: " + login.getKickMessage();
        if (login.getResult() == PlayerLoginEvent.Result.ALLOWED) {
            players.put(name, player);
            callEvent(new PlayerJoinEvent(player));
            said = name + " joined";
        }
        System.out.println(said);
        return said;
    }

    private void command(CommandSender sender, String[] words) {
        if (!description.getCommands().containsKey(words[0])) {
            System.out.println("Unknown command: " + words[0]);
            return;
        }
        try {
            // The boolean that onCommand returns is ignored, so a false result prints no usage
            // line. Bukkit instead sends the command's usage from plugin.yml.
            plugin.onCommand(sender, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            System.out.println("An internal error occurred while attempting to perform this command");
            e.printStackTrace();
        }
    }

    private void callEvent(Object event) {
        for (Handler handler : handlers) {
            if (handler.method.getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method.invoke(handler.listener, event);
                } catch (InvocationTargetException | IllegalAccessException e) {
                    System.out.println("Could not pass " + event.getClass().getSimpleName() + " to " + description.getName());
                    (e.getCause() != null ? e.getCause() : e).printStackTrace();
                }
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Only public methods are scanned; Bukkit's loader also finds non-public @EventHandler
        // methods declared on the listener's class.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(annotation.priority(), listener, method));
            }
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    @Override
    public int scheduleAsyncDelayedTask(Plugin owner, Runnable task, long ticks) {
        Thread thread = new Thread(() -> {
            try {
                Thread.sleep(ticks * 50);
                task.run();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        thread.setDaemon(true);
        thread.start();
        // Returns the thread's id, not a scheduler task id as Bukkit does.
        return (int) thread.getId();
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public Player getPlayer(String name) {
        // Exact name match only; Bukkit's getPlayer also matches a name by prefix.
        return players.get(name);
    }
}
