package me.codebycode.antijoin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import standin.PluginTest;

class AntiJoinTest extends PluginTest {
    @Test
    void aListedIpIsKickedACleanOneJoinsAndWithTheServicesDownTheLoginGoesOn() throws Throwable {
        start(null);
        assertEquals("eve was kicked: " + KICK, login("eve", LISTED));
        assertEquals("bob joined", login("bob", CLEAN));
        blacklists.stop(0);
        assertEquals("mal joined", login("mal", LISTED));
        assertTrue(printed(server::stop).contains("AntiJoinBotProxy Shutdown"));
    }
}
