/*
 * Tests a version that checks each login against the services alone, with no ip or bypass checks.
 * Listed addresses are kicked, and once the services are stopped a listed address joins. The
 * second test makes botscout's path fail with 500 and shroomery's hang, and expects the kick from
 * stopforumspam within 8 seconds.
 */
package me.codebycode.antijoin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import org.junit.jupiter.api.Test;
import standin.PluginTest;

class AntiJoinTest extends PluginTest {
    @Test
    void aListedIpIsKickedACleanOneJoinsAndWithTheServicesDownTheLoginGoesOn() throws Throwable {
        start(null);
        assertEquals("eve was kicked: " + KICK, login("eve", LISTED));
        assertEquals("bob joined", login("bob", CLEAN));
        assertEquals("v6 was kicked: " + KICK, login("v6", "2001:db8::9"));
        blacklists.stop(0);
        assertEquals("mal joined", login("mal", LISTED));
        assertTrue(printed(server::stop).contains("AntiJoinBotProxy Shutdown"));
    }

    @Test
    void aServiceThatFailsOrGivesNoAnswerCountsAsNotListedAndTheOthersAreStillAsked() {
        assertTimeoutPreemptively(Duration.ofSeconds(8), () -> {
            start(null);
            blacklists.createContext("/test/", exchange -> exchange.sendResponseHeaders(500, -1));
            // The /ythan/ prefix covers /ythan/proxycheck.php, and its handler never replies.
            blacklists.createContext("/ythan/", exchange -> { });
            assertEquals("eve was kicked: " + KICK, login("eve", LISTED));
        });
    }
}
