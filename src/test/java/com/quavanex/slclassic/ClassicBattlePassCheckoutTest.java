package com.quavanex.slclassic;

import static com.quavanex.slclassic.GameHost.PREFLIGHT;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClassicBattlePassCheckoutTest {
    private static final byte[] TICKET =
        "Ticket_of-the-player-0123456789abcdefghijkl".getBytes(StandardCharsets.US_ASCII);

    @Before
    public void startGame() {
        GameHost.startGame();
    }

    @Test
    public void checkoutBeforeAnyCatalogIsRefused() throws Exception {
        ClassicBattlePassCheckout.bind(TICKET);
        assertFalse(ClassicBattlePassCheckout.start(PREFLIGHT, TICKET, "battle_pass"));
        assertTrue(GameHost.nativeLines().contains("feedback 2"));
    }
}
