/*
 * Screens each login against three remote address blacklists and refuses the player if any of them
 * lists the address. Enabling registers the plugin as its own listener, so every login then passes
 * through the handler, which asks the services in turn through CheckIP and stops at the first hit.
 */
package me.codebycode.antijoin;

import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class main extends JavaPlugin implements Listener {

    Map<String, Integer> map = new HashMap<String, Integer>();
    /**
     * Overwritten on each login, so it holds the address of the most recent login.
     */
    String Ip;

    @Override
    public void onDisable() {
        System.out.println("+-+-+-+-+[AntiJoinBotProxy by SampleAuthor @sampleuser]+-+-+-+-+");
        System.out.println("AntiJoinBotProxy Shutdown ....");
    }

    @Override
    public void onEnable() {
        PluginDescriptionFile pdfFile = this.getDescription();
        System.out.println("+-+-+-+-+[AntiJoinBotProxie by SampleAuthor @sampleuser]+-+-+-+-+");
        System.out.println("AntiJoinBotProxy Loading ....");
        System.out.println("AntiJoinBotProxy Version: " + pdfFile.getVersion());
        System.out.println("AntiJoinBotProxy Start Listener");
        // Without this registration the login handler is never called.
        getServer().getPluginManager().registerEvents(this, this);
        System.out.println("AntiJoinBotProxy Listener OK");
    }

    // Fetches the lookup service response for the IP and reports whether it contains the trigger text.
    // A service that fails or gives no answer within 3 seconds counts as not listed.
    public Boolean CheckIP(String IP, String Url, String trigger) throws Exception {
        String res = "";
        Scanner scanner;
        try {
            // The address is appended directly to the query URL, so each service URL must end with
            // its parameter name and equals sign.
            URLConnection connection = new URL(Url + IP).openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            scanner = new Scanner(connection.getInputStream());
        } catch (Exception e) {
            System.out.println("Blacklist Server Down!");
            return false;
        }
        // Lines are joined with no separator, and the trigger test then matches anywhere in the
        // joined text.
        while (scanner.hasNextLine()) {
            res = res + scanner.nextLine();
        }
        scanner.close();

        // A substring test: with trigger "Y", a reply of "Y" or any text holding a "Y" counts as
        // listed.
        if (res.contains(trigger)) {
            return true;
        } else {
            return false;
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerLoginEvent(PlayerLoginEvent e) throws Exception {

        // The bare IP, without a host name, whole for IPv6 too
        Ip = e.getAddress().getHostAddress();

        Boolean isProxy = false;

        if (CheckIP(Ip, "http://botscout.com/test/?ip=", "Y")) {
            isProxy = true;
        }

        // The !isProxy guard skips later services once one has flagged the address, so at most
        // three lookups run, each bounded by the timeouts.
        if (!isProxy && CheckIP(Ip, "http://www.shroomery.org/ythan/proxycheck.php?ip=", "Y")) {
            isProxy = true;
        }

        if (!isProxy && CheckIP(Ip, "http://www.stopforumspam.com/api?ip=", "yes")) {
            isProxy = true;
        }

        if (isProxy) {
            System.out.println("Proxy is Detected. Player= " + e.getPlayer().getName());
            e.setKickMessage("Proxy is Detected. (maybe a error Please reconnect your Router)");
            // KICK_OTHER refuses the login and shows the kick message to the player.
            e.setResult(PlayerLoginEvent.Result.KICK_OTHER);
        }

    }
}
