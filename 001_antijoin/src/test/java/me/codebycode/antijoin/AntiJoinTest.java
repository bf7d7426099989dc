package me.codebycode.antijoin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.Map;
import org.junit.jupiter.api.Test;
import standin.PluginTest;

class AntiJoinTest extends PluginTest {
    @Test
    void enableWritesTheDefaultsAndOpensTheDatabaseAndDisableShutsDown() throws Throwable {
        start(null);
        assertEquals(Map.of(
                "AntiJoinBot", Map.of("use", Map.of("MySQL", true), "kick", Map.of("message", KICK)),
                "Blacklist", Map.of("use", Map.of("shroomery", true, "botscout", true, "stopforumspam", true))), config());
        assertEquals("N", ip("localhost"));
        assertNull(bypass("nobody"));
        // printed gives what the action wrote; server.stop calls the plug-in's onDisable.
        assertTrue(printed(server::stop).contains("AntiJoinBotProxy Shutdown"));
    }

    @Test
    void aListedIpIsKickedAndStoredAndLaterRefusedFromTheDatabaseAndAFailedLookupStoresNothing() throws Exception {
        start("AntiJoinBot:\n  kick:\n    message: Go away\n");
        assertEquals("eve was kicked: Go away", login("eve", LISTED));
        assertEquals("Y", ip(LISTED));
        assertEquals("bob joined", login("bob", CLEAN));
        assertEquals("N", ip(CLEAN));
        assertEquals("v6 was kicked: Go away", login("v6", "2001:db8::9"));
        // The kick of 2001:db8::9 is checked under LISTED6, not under the text typed at login.
        assertEquals("Y", ip(LISTED6));
        assertEquals("w6 joined", login("w6", "2001:db8::4"));
        // From here every lookup fails: mal is still kicked because LISTED is already Y, while ann
        // from OTHER joins and ip(OTHER) stays null.
        blacklists.stop(0);
        assertEquals("mal was kicked: Go away", login("mal", LISTED));
        assertEquals("ann joined", login("ann", OTHER));
        assertNull(ip(OTHER));
    }

    @Test
    void aServiceThatGivesNoAnswerIsLeftAfterThreeSeconds() {
        assertTimeoutPreemptively(Duration.ofSeconds(8), () -> {
            start(null);
            blacklists.createContext("/api", exchange -> { });
            assertEquals("eve was kicked: " + KICK, login("eve", LISTED));
        });
    }

    @Test
    void withMySqlOffEveryLoginAsksTheServicesAndAjbaddIsRefused() throws Throwable {
        start("AntiJoinBot:\n  use:\n    MySQL: false\n");
        assertEquals("eve was kicked: " + KICK, login("eve", LISTED));
        login("admin", CLEAN, "antijoinbot.add");
        assertTrue(printed(() -> server.handle("as admin ajbadd admin")).contains("You Have MYSQL off."));
        blacklists.stop(0);
        // With MySQL off, eve's kick left no stored value to fall back on, so once the services
        // are down a listed address joins.
        assertEquals("mal joined", login("mal", LISTED));
    }

    @Test
    void ajbblockAndAjbaddNeedTheAddPermissionAndStoreTheOnlinePlayersIp() throws Throwable {
        start(null);
        login("admin", OTHER, "antijoinbot.add");
        login("bob", CLEAN);
        // bob lacks antijoinbot.add, so his ajbblock leaves OTHER at N.
        server.handle("as bob ajbblock admin");
        assertEquals("N", ip(OTHER));
        server.handle("as admin ajbblock bob");
        assertEquals("Y", ip(CLEAN));
        assertEquals("carl was kicked: " + KICK, login("carl", CLEAN));
        server.handle("as admin ajbadd bob");
        assertEquals("N", ip(CLEAN));
        assertTrue(printed(() -> server.handle("as admin ajbadd")).contains("[to admin] /ajbadd <player>"));
    }

    @Test
    void aPlayerWithTheBypassPermissionSkipsTheCheckFromThenOn() throws Exception {
        start(null);
        assertEquals("op joined", login("op", CLEAN, "antijoinbot.bypass"));
        assertEquals("Y", bypass("op"));
        // The bypass recorded at op's first login lets this login from a listed address through,
        // and nothing is stored for LISTED.
        assertEquals("op joined", login("op", LISTED));
        assertNull(ip(LISTED));
    }
}
