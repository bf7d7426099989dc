/*
 * Tests a version that adds a join-rate limit and a protection switch. Protection starts off and
 * is turned on either by ajb or by itself sixty seconds after enabling, so most tests issue ajb
 * first. NO_JOIN_RATE keeps quick successive logins from being refused. Outcomes are read from the
 * printed login lines and from ip and bypass.
 */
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
    /** Without the join-rate limit, so that a test's logins in quick succession are not refused. */
    static final String NO_JOIN_RATE = "AntiJoinBot:\n  join:\n    enabled: false\n";

    @Test
    void enableWritesTheDefaultsAndTurnsProtectionOnSixtySecondsLater() throws Throwable {
        start(NO_JOIN_RATE);
        // join.enabled reads false because NO_JOIN_RATE set it, while interval holds the written
        // default 2.5.
        assertEquals(Map.of(
                "AntiJoinBot", Map.of("use", Map.of("MySQL", true), "kick", Map.of("message", KICK),
                        "join", Map.of("enabled", false, "interval", 2.5)),
                "Blacklist", Map.of("use", Map.of("shroomery", true, "botscout", true, "stopforumspam", true))), config());
        assertEquals("N", ip("localhost"));
        assertNull(bypass("nobody"));
        // Protection is still off, so a listed address joins.
        assertEquals("eve joined", login("eve", LISTED));
        // Waits past the sixty seconds after which protection turns on by itself.
        Thread.sleep(61_000);
        assertEquals("mal was kicked: " + KICK, login("mal", LISTED));
        assertTrue(printed(server::stop).contains("AntiJoinBotProxy Shutdown"));
    }

    @Test
    void ajbTurnsProtectionOnAndOffFromTheConsoleOrForPlayersWithToggle() throws Exception {
        start(NO_JOIN_RATE);
        server.handle("ajb");
        assertEquals("eve was kicked: " + KICK, login("eve", LISTED));
        login("op", CLEAN, "antijoinbot.toggle");
        login("bob", OTHER);
        // bob lacks antijoinbot.toggle, so protection stays on and mal is kicked.
        server.handle("as bob ajb");
        assertEquals("mal was kicked: " + KICK, login("mal", LISTED));
        server.handle("as op ajb");
        assertEquals("ann joined", login("ann", LISTED));
    }

    @Test
    void aListedIpIsKickedAndStoredAndAFailedLookupStoresNothing() throws Exception {
        // The appended kick lines are indented by two spaces, so they land under the same
        // AntiJoinBot section that NO_JOIN_RATE opens.
        start(NO_JOIN_RATE + "  kick:\n    message: Go away\n");
        server.handle("ajb");
        assertEquals("eve was kicked: Go away", login("eve", LISTED));
        assertEquals("Y", ip(LISTED));
        assertEquals("bob joined", login("bob", CLEAN));
        assertEquals("N", ip(CLEAN));
        assertEquals("v6 was kicked: Go away", login("v6", "2001:db8::9"));
        assertEquals("Y", ip(LISTED6));
        assertEquals("w6 joined", login("w6", "2001:db8::4"));
        blacklists.stop(0);
        assertEquals("mal was kicked: Go away", login("mal", LISTED));
        assertEquals("ann joined", login("ann", OTHER));
        assertNull(ip(OTHER));
    }

    @Test
    void aServiceThatGivesNoAnswerIsLeftAfterThreeSeconds() {
        assertTimeoutPreemptively(Duration.ofSeconds(8), () -> {
            start(NO_JOIN_RATE);
            server.handle("ajb");
            blacklists.createContext("/api", exchange -> { });
            assertEquals("eve was kicked: " + KICK, login("eve", LISTED));
        });
    }

    @Test
    void aSecondLoginWithinTheIntervalIsRefused() throws Exception {
        start(null);
        server.handle("ajb");
        assertEquals("bob joined", login("bob", CLEAN));
        // Since start(null) leaves the join-rate limit on, ann's login right after bob's falls
        // within the interval and is refused.
        assertEquals("ann was kicked: Too many Joins!", login("ann", OTHER));
    }

    @Test
    void aPlayerWithTheBypassPermissionSkipsTheCheckFromThenOn() throws Exception {
        start(NO_JOIN_RATE);
        assertEquals("op joined", login("op", CLEAN, "antijoinbot.bypass"));
        assertEquals("Y", bypass("op"));
        server.handle("ajb");
        assertEquals("op joined", login("op", LISTED));
        assertNull(ip(LISTED));
    }

    @Test
    void ajbaddGivesABypassAndAjbblockStoresTheOnlinePlayersIp() throws Exception {
        start(NO_JOIN_RATE);
        // Given from the console, ajbadd records a bypass for carol though she is not online.
        server.handle("ajbadd carol");
        assertEquals("Y", bypass("carol"));
        login("admin", OTHER, "antijoinbot.add");
        login("bob", CLEAN);
        server.handle("as admin ajbblock bob");
        assertEquals("Y", ip(CLEAN));
        server.handle("ajb");
        assertEquals("carol joined", login("carol", LISTED));
        // CLEAN was stored as Y by the ajbblock on bob, so any later login from it is kicked.
        assertEquals("ann was kicked: " + KICK, login("ann", CLEAN));
    }

    @Test
    void withMySqlOffAjbaddIsRefused() throws Exception {
        start("AntiJoinBot:\n  use:\n    MySQL: false\n");
        // With MySQL off, ajbadd records nothing, so bypass stays null.
        server.handle("ajbadd carol");
        assertNull(bypass("carol"));
    }
}
