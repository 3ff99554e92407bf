package com.quavanex.slclassic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ClassicBattlePassCheckoutTest {
    private static final String PREFLIGHT =
        "https://edge.classic-admission.example:2445/api/v0280/auth/preflight";
    private static final byte[] TICKET =
        "Ticket_of-the-player-0123456789abcdefghijkl".getBytes(StandardCharsets.US_ASCII);

    @Before
    public void startGame() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        ClassicBootstrap.start();
    }

    @Test
    public void checkoutBeforeAnyCatalogIsRefused() throws Exception {
        ClassicBattlePassCheckout.bind(TICKET);
        assertFalse(ClassicBattlePassCheckout.start(PREFLIGHT, TICKET, "battle_pass"));
        assertTrue(ShadowLog.getLogsForTag("ClassicNative").stream()
            .anyMatch(line -> line.msg.equals("feedback 2")));
    }
}
