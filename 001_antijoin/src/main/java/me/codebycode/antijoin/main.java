/*
 * Blocks logins from IP addresses that a local SQLite store or three online blacklist services
 * mark as proxies, and lets players with a bypass skip the check. On enable it loads the config,
 * registers itself as the event listener and opens the database; the login handler then reads the
 * stored IP state and only queries the services when no verdict is stored. Results of the online
 * checks are written back as 'Y' (blocked) or 'N' (allowed), so later logins from that IP skip the
 * network. Two commands let staff set an online player's IP state by hand. The fields resultMYSQL,
 * lookupFailed and Ip are shared between calls, so each is only valid right after the method that
 * sets it.
 */
package me.codebycode.antijoin;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Scanner;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class main
  extends JavaPlugin
  implements Listener
{
  public File maindir;
  public Connection con;
  public final Logger log = Logger.getLogger("Minecraft");
  
  public void onDisable()
  {
    System.out.println("+-+-+-+-+[AntiJoinBotProxy by SampleAuthor @sampledev]+-+-+-+-+");
    System.out.println("AntiJoinBotProxy Shutdown ....");
    try
    {
      // If startup failed to open the database, con is still null; the resulting
      // NullPointerException is swallowed by the empty catch along with any close error.
      this.con.close();
    }
    catch (Exception e) {}
  }
  
  public void onEnable()
  {
    this.maindir = getDataFolder();
    PluginDescriptionFile pdfFile = getDescription();
    System.out.println("+-+-+-+-+[AntiJoinBotProxie by SampleAuthor @sampledev]+-+-+-+-+");
    System.out.println("AntiJoinBotProxy Loading ....");
    System.out.println("AntiJoinBotProxy Version: " + pdfFile.getVersion());
    System.out.println("AntiJoinBotProxy Load Config");
    // Loaded before the listener is registered, so the flags are set before any login event can
    // read them.
    loadConfiguration();
    System.out.println("AntiJoinBotProxy Start Listener");
    getServer().getPluginManager().registerEvents(this, this);
    System.out.println("AntiJoinBotProxy Listener OK");
    System.out.println("AntiJoinBotProxy Start MYSQL");
  try
  {
	// Loads the SQLite JDBC driver class so DriverManager can resolve the jdbc:sqlite URL below.
	Class.forName("org.sqlite.JDBC");
	con = DriverManager.getConnection("jdbc:sqlite:" + maindir.getAbsolutePath()+ System.getProperty("file.separator") +"ipdata.db") ;
    Statement stm = con.createStatement();
    // The key is the pair (IP, State), so one IP could hold both a 'Y' and an 'N' row; setstate
    // deletes first so only one remains.
    stm.execute("CREATE TABLE IF NOT EXISTS `IPs` (IP varchar(32),State varchar(32),PRIMARY KEY(`IP`, `State`))");
    stm.execute("CREATE TABLE IF NOT EXISTS `USER` (playername varchar(32),State varchar(32),PRIMARY KEY(`playername`, `State`))");
    // Self-test that writes and reads back a row; result keeps " FAIL " when the query returns no
    // row, and otherwise becomes "N".
    stm.execute("INSERT OR REPLACE INTO `IPs` (IP, State) VALUES ('localhost', 'N')");
    ResultSet rs = stm.executeQuery("SELECT State FROM `IPs` WHERE IP = 'localhost' AND State = 'N'");
    String result = " FAIL ";
    while (rs.next()) {
      result =String.valueOf(rs.getString("State"));
    }
    this.log.info("[mySQL TEST] Test query sccessful: localhost is not Blocked " + result + ".");
    stm.close();
  }
  catch (SQLException | ClassNotFoundException e)
  {
    this.log.info("[mySQL TEST] Test query failed! Report the following error to sampledev");
    e.printStackTrace();
  }
  }
  
  /**
   * Holds the last non-'Y' state read by getstate or getbypass, empty when no row matched;
   * onPlayerLoginEvent reads it right after getstate to tell "allowed" from "unknown".
   */
  String resultMYSQL = "";
  
  public Boolean getstate(String ip)
    throws Exception
  {
    PreparedStatement stm = this.con.prepareStatement("SELECT State from `IPs` WHERE IP = ?");
    stm.setString(1, ip);
    ResultSet rs = stm.executeQuery();
    String state = "";
    // If several rows match, the last one read wins; with no rows state stays empty and the method
    // returns false.
    while (rs.next()) {
      state = rs.getString("State");
    }
    stm.close();
    if (state.contains("Y")) {
      return Boolean.valueOf(true);
    }
    this.resultMYSQL = state;
    return Boolean.valueOf(false);
  }
  
  public void setstate(String ip, String state)
    throws Exception
  {
    // Delete errors are ignored so the insert still runs; the insert then leaves exactly one row
    // for the IP.
    PreparedStatement delete = this.con.prepareStatement("DELETE FROM `IPs` WHERE IP = ?");
    try
    {
      delete.setString(1, ip);
      delete.execute();
      delete.close();
    }
    catch (Exception e) {}
    PreparedStatement insert = this.con.prepareStatement("INSERT OR REPLACE INTO `IPs` (IP, State) VALUES (?, ?)");
    insert.setString(1, ip);
    insert.setString(2, state);
    insert.execute();
    insert.close();
  }
  
  public Boolean getbypass(String playername)
    throws Exception
  {
    // Same lookup as getstate but against the per-player bypass table, keyed by name rather than
    // address.
    PreparedStatement stm = this.con.prepareStatement("SELECT State from `USER` WHERE playername = ?");
    stm.setString(1, playername);
    ResultSet rs = stm.executeQuery();
    String state = "";
    while (rs.next()) {
      state = rs.getString("State");
    }
    stm.close();
    if (state.contains("Y")) {
      return Boolean.valueOf(true);
    }
    this.resultMYSQL = state;
    return Boolean.valueOf(false);
  }
  
  public void setbypass(String playername, String state)
    throws Exception
  {
    PreparedStatement delete = this.con.prepareStatement("DELETE FROM `USER` WHERE playername = ?");
    try
    {
      delete.setString(1, playername);
      delete.execute();
      delete.close();
    }
    catch (Exception e) {}
    PreparedStatement insert = this.con.prepareStatement("INSERT OR REPLACE INTO `USER` (playername, State) VALUES (?, ?)");
    insert.setString(1, playername);
    insert.setString(2, state);
    insert.execute();
    insert.close();
  }
  
  /**
   * Startup values only; loadConfiguration overwrites them from the config file.
   */
  Boolean useMYSQL = Boolean.valueOf(true);
  String kickmessage = "";
  Boolean useshroomery = Boolean.valueOf(true);
  Boolean usebotscout = Boolean.valueOf(true);
  Boolean usestopforumspam = Boolean.valueOf(true);
  String Ip;
  /**
   * Set by CheckIP when a service cannot be reached, and reset at the start of each
   * CheckOnlinelist run.
   */
  boolean lookupFailed = false;
  
  public void loadConfiguration()
  {
    getConfig().addDefault("AntiJoinBot.use.MySQL", Boolean.valueOf(true));
    getConfig().addDefault("AntiJoinBot.kick.message", "Proxy is Detected. (maybe a error Please reconnect your Router)");
    getConfig().addDefault("Blacklist.use.shroomery", Boolean.valueOf(true));
    getConfig().addDefault("Blacklist.use.botscout", Boolean.valueOf(true));
    getConfig().addDefault("Blacklist.use.stopforumspam", Boolean.valueOf(true));
    // copyDefaults plus saveConfig writes any missing keys into the config file, and reloadConfig
    // reads the file back before the values are cached below.
    getConfig().options().copyDefaults(true);
    saveConfig();
    reloadConfig();
    this.useMYSQL = Boolean.valueOf(getConfig().getBoolean("AntiJoinBot.use.MySQL"));
    this.kickmessage = getConfig().getString("AntiJoinBot.kick.message");
    this.useshroomery = Boolean.valueOf(getConfig().getBoolean("Blacklist.use.shroomery"));
    this.usebotscout = Boolean.valueOf(getConfig().getBoolean("Blacklist.use.botscout"));
    this.usestopforumspam = Boolean.valueOf(getConfig().getBoolean("Blacklist.use.stopforumspam"));
  }
  
  /**
   * Appends the IP to the service URL, reads the whole reply with its lines joined without
   * separators, and reports whether the trigger text appears anywhere in it.
   */
  public Boolean CheckIP(String IP, String Url,String trigger)
    throws Exception
  {
    try
    {
      String res = "";
      URLConnection connection = new URL(Url + IP).openConnection();
      // Each of connect and read is capped at 3 seconds.
      connection.setConnectTimeout(3000);
      connection.setReadTimeout(3000);
      Scanner scanner = new Scanner(connection.getInputStream());
      while (scanner.hasNextLine()) {
        res = res + scanner.nextLine();
      }
      scanner.close();
      if (res.contains(trigger)) {
        return Boolean.valueOf(true);
      }
      return Boolean.valueOf(false);
    }
    catch (Exception e)
    {
      System.out.println("Blacklist Server Down!");
      this.lookupFailed = true;
    }
    return Boolean.valueOf(false);
  }
  
  public void CheckOnlinelist(String Ip, PlayerLoginEvent e)
    throws Exception
  {
    // Does nothing when all three services are disabled, so the player is let in and nothing is
    // stored.
    if ((this.useshroomery.booleanValue()) || (this.usebotscout.booleanValue()) || (this.usestopforumspam.booleanValue()))
    {
      Boolean isProxy = Boolean.valueOf(false);
      this.lookupFailed = false;
      // Boolean.valueOf returns the shared TRUE instance, so == matches the flags that
      // loadConfiguration builds with Boolean.valueOf. Every enabled service is queried in turn,
      // even after an earlier one has already reported a match.
      if (this.usestopforumspam==Boolean.valueOf(true)&&CheckIP(Ip, "http://www.stopforumspam.com/api?ip=","yes"))
      {
        System.out.println("Online Check: stopforumspam Proxy is Detected.");
        isProxy = Boolean.valueOf(true);
      }
      if (this.usebotscout==Boolean.valueOf(true)&&CheckIP(Ip, "http://botscout.com/test/?ip=","Y"))
      {
        System.out.println("Online Check: botscout Proxy is Detected.");
        isProxy = Boolean.valueOf(true);
      }
      if (this.useshroomery==Boolean.valueOf(true)&&CheckIP(Ip, "http://www.shroomery.org/ythan/proxycheck.php?ip=","Y"))
      {
        System.out.println("Online Check: shroomery Proxy is Detected.");
        isProxy = Boolean.valueOf(true);
      }
      if (isProxy.booleanValue())
      {
        System.out.println("Proxy is Detected. Player= " + e.getPlayer().getName());
        e.setKickMessage(this.kickmessage);
        e.setResult(PlayerLoginEvent.Result.KICK_OTHER);
        setstate(Ip, "Y");
        System.out.println("Block IP in MYSQL data.");
      }
      else if (!this.lookupFailed)
      {
        setstate(Ip, "N");
        System.out.println("Add IP in MYSQL data. (whitelist)");
      }
    }
  }
  
  /**
   * Runs at MONITOR priority after the player has joined; players with the permission get a stored
   * bypass, which onPlayerLoginEvent reads on their later logins.
   */
  @EventHandler(priority= EventPriority.MONITOR)
  public void onPlayerJoinEvent(PlayerJoinEvent e)
    throws Exception
  {
    if ((!getbypass(e.getPlayer().getName()).booleanValue()) && (e.getPlayer().hasPermission("antijoinbot.bypass")))
    {
      setbypass(e.getPlayer().getName(), "Y");
      System.out.println("Player get a Bypass. Player= " + e.getPlayer().getName());
    }
  }
  
  @EventHandler(priority= EventPriority.NORMAL)
  public void onPlayerLoginEvent(PlayerLoginEvent e)
    throws Exception
  {
    if (getbypass(e.getPlayer().getName()).booleanValue())
    {
        System.out.println("Player use Bypass. Player= " + e.getPlayer().getName());
    }
    else
    {
      // The bare IP, without a host name, whole for IPv6 too
      this.Ip = e.getAddress().getHostAddress();
      if (this.useMYSQL.booleanValue())
      {
        // For example, a stored 'Y' kicks at once; a stored 'N' leaves resultMYSQL as "N" and the
        // login passes; no row leaves it empty and the online check runs.
        if (getstate(this.Ip).booleanValue())
        {
          System.out.println("User IP is in MYSQL data. (Blocked)");
          System.out.println("Proxy is Detected. Player= " + e.getPlayer().getName());
          e.setKickMessage(this.kickmessage);
          e.setResult(PlayerLoginEvent.Result.KICK_OTHER);
        }
        else if (!this.resultMYSQL.contains("N"))
        {
          System.out.println("User IP is in MYSQL data. (NO STATUS)");
          CheckOnlinelist(this.Ip, e);
        }
      }
      else {
        // With the database setting off, every login is checked online, yet CheckOnlinelist still
        // writes its result through setstate.
        CheckOnlinelist(this.Ip, e);
      }
    }
  }
  
  /**
   * Both commands need the antijoinbot.add permission and look up a player who is online by name;
   * returning false lets Bukkit show the command's usage text.
   */
  public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args)
  {
    CommandSender p = sender;
    if ((p.hasPermission("antijoinbot.add")) && (cmd.getName().equalsIgnoreCase("ajbadd")))
    {
      if ((cmd.getName().equalsIgnoreCase("ajbadd")) && (!this.useMYSQL.booleanValue()))
      {
        p.sendMessage(ChatColor.RED + "You Have MYSQL off.");
        return false;
      }
      if (args.length != 1)
      {
        p.sendMessage("/ajbadd <player>");
        return false;
      }
      String playerName = args[0];
      Player p2 = Bukkit.getPlayer(playerName);
      if (p2 == null) {
        // An offline or unknown name ends the command without a message.
        return false;
      }
      // Also overwrites the shared Ip field that the login handler uses.
      this.Ip = p2.getAddress().getAddress().getHostAddress();
      try
      {
        setstate(this.Ip, "N");
        System.out.println("Add IP in MYSQL data. (whitelist)");
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    if ((p.hasPermission("antijoinbot.add")) && (cmd.getName().equalsIgnoreCase("ajbblock")))
    {
      if (!this.useMYSQL.booleanValue())
      {
        p.sendMessage(ChatColor.RED + "You Have MYSQL off.");
        return false;
      }
      if (args.length != 1)
      {
        p.sendMessage("/ajbblock <player>");
        return false;
      }
      String playerName = args[0];
      Player p2 = Bukkit.getPlayer(playerName);
      if (p2 == null) {
        return false;
      }
      this.Ip = p2.getAddress().getAddress().getHostAddress();
      try
      {
        setstate(this.Ip, "Y");
        System.out.println("Block IP in MYSQL data.");
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    // Reached when the command ran, and also when the sender lacks permission or the name matches
    // neither command.
    return true;
  }
}
