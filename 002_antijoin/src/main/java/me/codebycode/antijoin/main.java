/*
 * Screens players at login against join floods and proxy IPs, keeping verdicts in a SQLite file in
 * the plugin's data folder. onEnable loads config, registers the listeners, opens the database
 * and, after a delay, turns on the checks through the shared freeze flag. Each login is checked
 * for join rate, then player bypass, then the stored IP verdict, and only IPs with no verdict are
 * sent to the online blacklists, whose answer is then stored. Commands toggle the checks or write
 * bypass and block rows by hand, and all database methods share the single connection con.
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
import java.util.ArrayList;
import java.util.Date;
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

public class main extends JavaPlugin implements Listener {
    public File                        maindir;
    /**
     * Single connection opened in onEnable and used by every get/set method; null if opening
     * failed.
     */
    public Connection con;
    public final Logger                                log      = Logger.getLogger("Minecraft");

    /**
     * Checks in onPlayerLoginEvent run only while this is true; it starts false, is set by the
     * delayed task in onEnable and is flipped by the ajb command.
     */
    Boolean freeze = false;
    Date	today = new Date();

    /**
     * Any close error, including a null connection, is swallowed so shutdown goes on.
     */
    public void onDisable()
    {
        System.out.println("+-+-+-+-+[AntiJoinBotProxy by ExampleDev @exampleuser]+-+-+-+-+");
        System.out.println("AntiJoinBotProxy Shutdown ....");
        try {
            con.close();
        }catch (Exception e) {}
    }
    public void onEnable()
    {
    	maindir = getDataFolder();
    	PluginDescriptionFile pdfFile = this.getDescription();
    	System.out.println("+-+-+-+-+[AntiJoinBotProxy by ExampleDev @exampleuser]+-+-+-+-+");
    	System.out.println("AntiJoinBotProxy Loading ....");
    	System.out.println("AntiJoinBotProxy Version: " + pdfFile.getVersion());
    	System.out.println("AntiJoinBotProxy Load Config");
	  	loadConfiguration();
	 	System.out.println("AntiJoinBotProxy Start Listener");
	 	getServer().getPluginManager().registerEvents(this, this);
	 	System.out.println("AntiJoinBotProxy Listener OK");
	 	System.out.println("AntiJoinBotProxy Start MYSQL");
	 	try {
	 		// The SQLite driver is loaded by name. If it is missing, the error is logged, con stays
	 		// null and later lookups throw.
	 		Class.forName("org.sqlite.JDBC");
            // SQLite creates ipdata.db in the plugin data folder if it does not exist yet.
            con=DriverManager.getConnection("jdbc:sqlite:" + maindir.getAbsolutePath() +System.getProperty("file.separator") +"ipdata.db");
            Statement stm = con.createStatement();
            // The key is the pair (IP, State), so the schema alone allows one IP to hold both a Y
            // and an N row; setstate deletes before inserting to keep one row per IP.
            stm.execute("CREATE TABLE IF NOT EXISTS `IPs` (IP varchar(32),State varchar(32),PRIMARY KEY(`IP`, `State`))");
            stm.execute("CREATE TABLE IF NOT EXISTS `USER` (playername varchar(32),State varchar(32),PRIMARY KEY(`playername`, `State`))");
            // Writes a known row and reads it back so the log line shows whether the database
            // answers; result keeps " FAIL " if no row comes back.
            stm.execute("INSERT OR REPLACE INTO `IPs` (IP, State) VALUES ('localhost', 'N')");
            ResultSet rs = stm.executeQuery("SELECT State FROM `IPs` WHERE IP = 'localhost' AND State = 'N'");
            String result = " FAIL ";
            while(rs.next())
            {
             result = String.valueOf(rs.getString("State"));
            }
            log.info("[mySQL TEST] Test query sccessful: localhost is not Blocked " +result+".");
            stm.close();
        }
        catch (SQLException | ClassNotFoundException e) {
	 		log.info("[mySQL TEST] Test query failed! Report the following error to exampleuser");
	        e.printStackTrace();
        }
	 	System.out.println("AntiJoinBot is enabled in 60 seconds");
        // Bukkit delays are in ticks at 20 per second, so 1200 ticks is the 60 seconds announced
        // above; until then logins pass unchecked.
        getServer().getScheduler().scheduleAsyncDelayedTask(this, new Runnable()
        {
             @Override
             public void run()
             {
            	freeze = true;
            	System.out.println("AntiJoinBot is enabled");
             }
       },  1200L);	 	
    }
    
    /**
     * Side output of getstate and getbypass: the State text last read when it held no Y, which is
     * "" when no row exists.
     */
    String resultMYSQL = "";
    
    /**
     * Reads the stored verdict for an IP, keeping the last row if several match. Returns true for
     * a Y state; otherwise it stores the state in resultMYSQL, so callers tell "N" (known clean)
     * from "" (unknown) by reading that field right after this call.
     */
    public Boolean getstate(String ip) throws Exception {
        PreparedStatement stm = con.prepareStatement("SELECT State from `IPs` WHERE IP = ?");
        stm.setString(1, ip);
    	ResultSet rs = stm.executeQuery();
        String state = "";
        while(rs.next())
        {
        state = rs.getString("State");
        }
        stm.close();
    	if (state.contains("Y"))return true;
    	resultMYSQL = state;
    	return false;
    }
    
    /**
     * A failed delete is ignored, but a failed insert throws to the caller; after both succeed the
     * IP has exactly one row.
     */
    public void setstate(String ip,String state) throws Exception {
    	try {
    		PreparedStatement del = con.prepareStatement("DELETE FROM `IPs` WHERE IP = ?");
    		del.setString(1, ip);
    		del.execute();
    		del.close();
    	}catch (Exception e) {}
    	PreparedStatement stm = con.prepareStatement("INSERT OR REPLACE INTO `IPs` (IP, State) VALUES (?, ?)");
    	stm.setString(1, ip);
    	stm.setString(2, state);
    	stm.execute();
    	stm.close();
    }
    
    /**
     * Same as getstate but on the USER table by player name. It also overwrites resultMYSQL, so it
     * must not run between getstate and the read of that field.
     */
    public Boolean getbypass(String playername) throws Exception {
        PreparedStatement stm = con.prepareStatement("SELECT State from `USER` WHERE playername = ?");
        stm.setString(1, playername);
    	ResultSet rs = stm.executeQuery();
        String state = "";
        while(rs.next())
        {
        state = rs.getString("State");
        }
        stm.close();
    	if (state.contains("Y"))return true;
    	resultMYSQL = state;
    	return false;
    }
    
    /**
     * Delete then insert, as in setstate, so a name keeps one bypass row.
     */
    public void setbypass(String playername,String state) throws Exception {
    	try {
    		PreparedStatement del = con.prepareStatement("DELETE FROM `USER` WHERE playername = ?");
    		del.setString(1, playername);
    		del.execute();
    		del.close();
    	}catch (Exception e) {}
    	PreparedStatement stm = con.prepareStatement("INSERT OR REPLACE INTO `USER` (playername, State) VALUES (?, ?)");
    	stm.setString(1, playername);
    	stm.setString(2, state);
    	stm.execute();
    	stm.close();
    }
    
    
      Boolean useMYSQL = true;
      String kickmessage = "";
      Boolean useshroomery = true;
      Boolean usebotscout = true;
      Boolean usestopforumspam = true;
      Boolean usejointickrate = true;
      /**
       * Set by CheckIP when a lookup errors; CheckOnlinelist clears it before a round and reads it
       * after, to avoid storing an N verdict when some service did not answer.
       */
      boolean lookupFailed = false;
      /**
       * Writes any missing keys with their defaults into config.yml, reloads it, then copies the
       * values into the fields used by the listeners and commands.
       */
      public void loadConfiguration()
      {
        // Pull the config from config.yml or create a new one
        getConfig().addDefault("AntiJoinBot.use.MySQL", true);
        getConfig().addDefault("AntiJoinBot.kick.message", "Proxy is Detected. (maybe a error Please reconnect your Router)");
        getConfig().addDefault("AntiJoinBot.join.enabled", true);
        getConfig().addDefault("AntiJoinBot.join.interval", 2.5);
        
        getConfig().addDefault("Blacklist.use.shroomery", true);
        getConfig().addDefault("Blacklist.use.botscout", true);
        getConfig().addDefault("Blacklist.use.stopforumspam", true);

        getConfig().options().copyDefaults(true);
        saveConfig();
        reloadConfig();
        useMYSQL = getConfig().getBoolean("AntiJoinBot.use.MySQL");
        kickmessage = getConfig().getString("AntiJoinBot.kick.message");
        
        useshroomery = getConfig().getBoolean("Blacklist.use.shroomery");
        usebotscout = getConfig().getBoolean("Blacklist.use.botscout");
        usestopforumspam = getConfig().getBoolean("Blacklist.use.stopforumspam");
        usejointickrate = getConfig().getBoolean("AntiJoinBot.join.enabled");
        // Seconds in the config become milliseconds: the default 2.5 gives 2500, which replaces
        // the field's starting 250.
        interval = (long) (getConfig().getDouble("AntiJoinBot.join.interval") * 1000);
      }
      
      /**
       * The whole response is joined into one line, and any occurrence of the trigger text counts
       * as a hit. A network or parse error, or no answer within 3 seconds, counts as not listed.
       */
      public Boolean CheckIP(String IP,String Url,String trigger) throws Exception
      {
    	  try {
	    	String res = "";
			// The IP is appended straight to the base URL, e.g. a base ending in "?ip=" plus
			// 203.0.113.5.
			URLConnection connection = new URL(Url + IP).openConnection();
			connection.setConnectTimeout(3000);
			connection.setReadTimeout(3000);
			Scanner s = new Scanner(connection.getInputStream());
	    	while(s.hasNextLine())
	    	{
	    		// Lines are joined without a separator before the trigger search.
	    		res += s.nextLine();
	    	}
	    	s.close();
	    	if (res.contains(trigger))return true;
	    	//Y or yes
	    	return false;
    	} catch (Exception e){
    		System.out.println("Blacklist Server Down!");
    		lookupFailed = true;
    		return false;
    	}

      }
      
      /**
       * Queries each enabled service in turn, so a login can wait on up to three slow lookups. A
       * hit from any service kicks the player and stores Y; no hit stores N only if every lookup
       * answered, so an IP whose lookup failed is checked again on its next login.
       */
      public void CheckOnlinelist(String Ip,PlayerLoginEvent e) throws Exception
      {
    	  	// With all three services off nothing is queried and nothing is stored.
    	  	if (useshroomery || usebotscout || usestopforumspam) {
    	  		Boolean isProxy = false;
    	  		lookupFailed = false;
    	  		if ((usestopforumspam)  && (CheckIP(Ip, "http://www.stopforumspam.com/api?ip=", "yes")))
    	  		{
    	  			System.out.println("Online Check: stopforumspam Proxy is Detected.");
    	  			isProxy=true;
    	  		}
    	  		if ((usebotscout) && (CheckIP(Ip, "http://botscout.com/test/?ip=", "Y"))) {
    	  			System.out.println("Online Check: botscout Proxy is Detected.");
    	  			isProxy = true;
    	  		}
    	  		if ((useshroomery) && (CheckIP(Ip, "http://www.shroomery.org/ythan/proxycheck.php?ip=", "Y"))) {
    	  			System.out.println("Online Check: shroomery Proxy is Detected.");
    	  			isProxy = true;
    	  		}
    	  		if (isProxy) {
    	  			System.out.println("Proxy is Detected. Player= " + e.getPlayer().getName());
    	  			e.setKickMessage(kickmessage);
    	  			e.setResult(PlayerLoginEvent.Result.KICK_OTHER);
    	  			setstate(Ip, "Y");
    	  			System.out.println("Block IP in MYSQL data.");
    	  		}else if (!lookupFailed) {
    	  			setstate(Ip, "N");
    	  			System.out.println("Add IP in MYSQL data. (whitelist)");
    	  			
    	  		}
    	  	}
      }    
    /**
     * Runs at MONITOR after other handlers. A joined player with the bypass permission but no Y
     * bypass row gets one, so later logins skip the IP checks through getbypass.
     */
    @EventHandler(priority=EventPriority.MONITOR)
    public void onPlayerJoinEvent(PlayerJoinEvent e) throws Exception
    {
        if ((!getbypass(e.getPlayer().getName()) && (e.getPlayer().hasPermission("antijoinbot.bypass")) ) )
        {
        	setbypass(e.getPlayer().getName(), "Y");
        	System.out.println("Player get a Bypass. Player= " + e.getPlayer().getName());
        }
    }
    long interval = 250;
    /**
     * Recent logins with their millisecond times; only the last two entries are ever compared.
     */
    public static ArrayList<Bots> bots = new ArrayList<Bots>();
    String Ip;
    @EventHandler(priority=EventPriority.HIGHEST)
    public void onPlayerLoginEvent(PlayerLoginEvent e) throws Exception
    {
      if(freeze) {
    	 if (usejointickrate)  {
	      // Join-rate check: each login is compared with the one before it. Example with interval
	      // 2500: logins at 1000 and 2000 ms are 1000 apart, so the second is refused and both
	      // stay in the list; logins at 0 and 3000 are 3000 apart, so the list is reset to just
	      // the newest.
	      Bots cur = new Bots(e.getPlayer().getName(), new Date().getTime());
	      bots.add(cur);
	      if(bots.size() > 1) {
	       long last = bots.get(bots.size()-1).getTime();
	       long last1 = bots.get(bots.size()-2).getTime();
	       if((last - last1) <= interval) {
		    e.disallow(PlayerLoginEvent.Result.KICK_OTHER, "Too many Joins!");
	       } else {
	        bots.clear();
	        bots.add(cur);
	       }
	      }
    	 }
    	// Names with a Y bypass row skip every IP check; the join-rate check above applies to them
    	// too.
    	if (!getbypass(e.getPlayer().getName())) {
         // The bare IP, without a host name, whole for IPv6 too
         Ip = e.getAddress().getHostAddress();
    	  	if (useMYSQL) {
    	  		// Stored Y kicks at once with the configured message, without an online lookup.
    	  		if (getstate(Ip)) {
    	  			System.out.println("User IP is in MYSQL data. (Blocked)");
    				System.out.println("Proxy is Detected. Player= " + e.getPlayer().getName());
    	  			e.disallow(PlayerLoginEvent.Result.KICK_OTHER,kickmessage);
    	  		}else{
    	  			// resultMYSQL here is the value getstate just stored: "N" means a known clean
    	  			// IP, so nothing more is done, and anything else (no row) sends the IP to the
    	  			// online lookups.
    	  			if (resultMYSQL.contains("N")) {
    	  			} else{
    	  				System.out.println("User IP is in MYSQL data. (NO STATUS)");
	    	  			CheckOnlinelist(Ip, e);
    	  			}
    	  		}
    	  	}else{
  	  			// Without the database step every login not bypassed goes to the online lookups,
  	  			// which still write their verdict with setstate.
  	  			CheckOnlinelist(Ip, e);
    	  	}
        }
    }
  }	
    /**
     * Console senders may use all three commands with no permission check, while players need
     * antijoinbot.toggle for ajb and antijoinbot.add for ajbadd and ajbblock. Returning false
     * makes Bukkit show the command's usage text.
     */
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args)
    {
        if (!(sender instanceof Player))
        {
          if (cmd.getName().equalsIgnoreCase("ajb"))
          {
        	  // ajb only flips freeze; it does not reload config or clear the join list.
        	  if (freeze) {
        		  freeze = false;
        		  System.out.println("\u00a7bAntiJoinBot Off!");
        	   	}else{
	        		  freeze = true;
	        		  System.out.println("\u00a7bAntiJoinBot On!");
	        	}
          }
          	if (cmd.getName().equalsIgnoreCase("ajbadd"))
          	{
          		
          		if (!useMYSQL) {
          		      System.out.println(ChatColor.RED +"You Have MYSQL off.");
          		      return false;
          		}
  		        if (args.length != 1)
  		        {
  		          System.out.println("/ajbadd <player>");
  		          return false;
  		        }
  		        String playerName = args[0];
  		      try {
  		  			// The name need not be online; the row applies the next time that name logs
  		  			// in.
  		  			setbypass(playerName, "Y");
  		 	        System.out.println("I add this Player 4 You ;D");
  		  	      }catch (Exception e){
  		        	 e.printStackTrace();
  		              }

          	   }
          	if (cmd.getName().equalsIgnoreCase("ajbblock"))
          	{
          		
          		if (!useMYSQL) {
          		      System.out.println(ChatColor.RED +"You Have MYSQL off.");
          		      return false;
          		}
  		        if (args.length != 1)
  		        {
  		          System.out.println("/ajbblock <player>");
  		          return false;
  		        }
  		        String playerName = args[0];
  		        // Blocking needs the player online, because the IP is taken from the live
  		        // connection; an offline name returns false.
  		        Player p2 = Bukkit.getPlayer(playerName);
  		        if (p2 == null) {
  		          return false;
  		        }
  		        // Stores the IP rather than the name, so every account from that address is
  		        // refused on later logins.
  		        Ip = p2.getAddress().getAddress().getHostAddress();
  		        try {
		    			setstate(Ip, "Y");
  		 	      	      	        System.out.println("Block IP in MYSQL data.");
  		        }catch (Exception e){
  		        	e.printStackTrace();
  		              }

          	   }
        }
        else
        {
          Player p = (Player)sender;
          if ((p.hasPermission("antijoinbot.toggle") && (cmd.getName().equalsIgnoreCase("ajb")))
    	  		)
          {
            if (freeze) {
              freeze = false;
              p.sendMessage("\u00a7bAntiJoinBot Off!");
            }else{
            	                       freeze = true;
                  p.sendMessage("\u00a7bAntiJoinBot On!");
            }
          }
          	// This permission covers both ajbadd and ajbblock.
          	if ((p.hasPermission("antijoinbot.add")))
          	{
          		if (cmd.getName().equalsIgnoreCase("ajbadd"))
          		{
  	        		  if (!useMYSQL) {
  	          		      p.sendMessage(ChatColor.RED +"You Have MYSQL off.");
  	          		      return false;
  	          		}
  			        if (args.length != 1)
  			        {
  			          p.sendMessage("/ajbadd <player>");
  			          return false;
  			        }
  			        String playerName = args[0];
  			      	try {
  			  			setbypass(playerName, "Y");
  			 	        p.sendMessage("I add this Player 4 You ;D");
  			  	      }catch (Exception e){
  			        	 e.printStackTrace();
  			              }
	          	   }
	          	if (cmd.getName().equalsIgnoreCase("ajbblock"))
	          	{
	          		if (!useMYSQL) {
	          			p.sendMessage(ChatColor.RED +"You Have MYSQL off.");
	          		      return false;
	          		}
	          		if (args.length != 1)
	          		{
	          			p.sendMessage("/ajbblock <player>");
	          			return false;
	          		}
	          		String playerName = args[0];
	          		// As in the console branch, the target must be online for their address to be
	          		// read.
	          		Player p2 = Bukkit.getPlayer(playerName);
	          		if (p2 == null) {
	          			return false;
	          		}
  		        Ip = p2.getAddress().getAddress().getHostAddress();
  		        try {
  		    			setstate(Ip, "Y");
  		 	      	      	        System.out.println("Block IP in MYSQL data.");
  		        }catch (Exception e){
  		        	e.printStackTrace();
  		              }

	          	}
	         
          }
        }
        
        // Reached by a console or player command that ran, and also by a player without the needed
        // permission, who gets no message.
        return true;
    }
}
