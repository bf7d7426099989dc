package standin;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Set;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/**
 * Base of each plug-in's tests: the plug-in of the module under test, as the stand-in server loads it
 * from target/classes, with the blacklist stand-in listing LISTED and LISTED6 on a free port as the HTTP
 * proxy.
 */
public abstract class PluginTest {
    protected static final String LISTED = "203.0.113.9";
    protected static final String LISTED6 = "2001:db8:0:0:0:0:0:9";
    protected static final String CLEAN = "198.51.100.4";
    protected static final String OTHER = "198.51.100.5";
    protected static final String KICK = "Proxy is Detected. (maybe a error Please reconnect your Router)";

    @TempDir
    protected File dir;
    protected HttpServer blacklists;
    protected StandInServer server;

    @BeforeEach
    void startBlacklists() throws Exception {
        blacklists = Blacklists.start(0, Set.of(LISTED, LISTED6));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(blacklists.getAddress().getPort()));
    }

    @AfterEach
    void stopBlacklists() {
        blacklists.stop(0);
    }

    /** Starts the server, with that config.yml written first unless it is null. */
    protected void start(String configYml) throws Exception {
        if (configYml != null) {
            dataFile("").mkdirs();
            Files.writeString(dataFile("config.yml").toPath(), configYml);
        }
        server = new StandInServer(new File("target/classes"), dir);
    }

    protected File dataFile(String name) {
        return new File(dir, "plugins/AntiJoinBotProxy/" + name);
    }

    protected Object config() throws Exception {
        return new Yaml().load(Files.readString(dataFile("config.yml").toPath()));
    }

    protected String login(String name, String ip, String... permissions) throws Exception {
        return server.handle("login " + name + " " + ip + " " + String.join(" ", permissions));
    }

    /** The State stored for that IP, or null. */
    protected String ip(String ip) throws Exception {
        return state("SELECT State FROM IPs WHERE IP = ?", ip);
    }

    /** The State of that player's bypass row, or null. */
    protected String bypass(String name) throws Exception {
        return state("SELECT State FROM USER WHERE playername = ?", name);
    }

    private String state(String sql, String key) throws Exception {
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + dataFile("ipdata.db"));
                PreparedStatement query = db.prepareStatement(sql)) {
            query.setString(1, key);
            ResultSet row = query.executeQuery();
            return row.next() ? row.getString(1) : null;
        }
    }

    /** What the call prints to standard output. */
    protected static String printed(Executable call) throws Throwable {
        PrintStream console = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            call.execute();
        } finally {
            System.setOut(console);
        }
        return bytes.toString();
    }
}
