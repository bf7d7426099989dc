package me.codebycode.antijoin;

import java.net.URL;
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
        getServer().getPluginManager().registerEvents(this, this);
        System.out.println("AntiJoinBotProxy Listener OK");
    }

    // Fetches the lookup service response for the IP and reports whether it contains the trigger text
    public Boolean CheckIP(String IP, String Url, String tigger) throws Exception {
        String res = "";
        Scanner scanner = new Scanner(new URL(Url + IP).openStream());
        while (scanner.hasNextLine()) {
            res = res + scanner.nextLine();
        }
        scanner.close();

        if (res.contains(tigger)) {
            return true;
        } else {
            return false;
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerLoginEvent(PlayerLoginEvent e) throws Exception {

        // Strip the leading slash (and anything after a colon) from the address text
        if (e.getAddress().toString().contains(":")) {
            String[] telip = e.getAddress().toString().split(":");
            if (telip[0].contains("/")) {
                Ip = telip[0].replace("/", "");
            }
        } else if (e.getAddress().toString().contains("/")) {
            Ip = e.getAddress().toString().replace("/", "");
        }

        Boolean isProxy = false;

        if (CheckIP(Ip, "http://botscout.com/test/?ip=", "Y")) {
            isProxy = true;
        }

        if (CheckIP(Ip, "http://www.shroomery.org/ythan/proxycheck.php?ip=", "Y")) {
            isProxy = true;
        }

        if (CheckIP(Ip, "http://www.stopforumspam.com/api?ip=", "yes")) {
            isProxy = true;
        }

        if (isProxy) {
            System.out.println("Proxy is Detected. Player= " + e.getPlayer().getName());
            e.setKickMessage("Proxy is Detected. (maybe a error Please reconnect your Router)");
            e.setResult(PlayerLoginEvent.Result.KICK_OTHER);
        }

    }
}
