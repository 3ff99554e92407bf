/*
 * Drives ClassicBattlePassCheckout against the edge server's catalog and checkout endpoints, and
 * each test starts the server and a fresh Activity. The catalog tests load a catalog, then check
 * its state and price text. The purchase tests bind a ticket and start a checkout under a
 * generation number. They wait for the native "uiFinished <generation> <result>" line, then check
 * the toast, the store Intent, the server's ownership record or the stored request id. Refusals
 * show up as "feedback N" native lines, in the order they happened.
 */
package com.quavanex.slclassic;

import static edge.ClassicEdgeServer.product;
import static game.ClassicGameExample.PREFLIGHT;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import edge.ClassicEdgeServer;
import game.ClassicGameExample;

import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClassicBattlePassCheckoutTest {
    @Before
    public void setUp() throws Exception {
        ClassicEdgeServer.start();
        ClassicGameExample.startGame();
    }

    @After
    public void restoreLanguage() {
        // Tests switch the default Locale to read prices in another language. Resetting it keeps
        // one test's language out of the tests that follow in the same JVM.
        Locale.setDefault(Locale.US);
    }

    /** A well-formed session ticket of its own for each player. */
    private static String ticket(String player) {
        // The server names a player by a digest of the ticket, so the prefix gives each test its
        // own player. Cutting to 43 characters keeps the length the plug-in accepts; a 42-byte
        // ticket is refused with feedback 1.
        return (player + "-0123456789abcdefghijklmnopqrstuvwxyz_ABCDEFGH").substring(0, 43);
    }

    /**
     * Gives the lower-case hex SHA-256 of the ASCII ticket. The stored-checkout test uses it as
     * the preferences key that the plug-in looks up.
     */
    private static String sha256Hex(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(text.getBytes(US_ASCII)))
            hex.append(String.format("%02x", item & 0xff));
        return hex.toString();
    }

    private static void loadCatalog(boolean enabled, boolean testPayment, JSONObject... products)
            throws Exception {
        ClassicEdgeServer.catalog(enabled, testPayment, products);
        // Reading the revision first and asserting that it moved makes a load that timed out fail
        // here, instead of leaving the previous catalog in place.
        long revision = ClassicBattlePassCheckout.catalogRevision();
        ClassicGameExample.loadCatalog();
        assertTrue(ClassicBattlePassCheckout.catalogRevision() != revision);
    }

    /** Buys the product as the bound player and waits until the checkout has ended. */
    private static void buy(String ticket, String productId, long generation) throws Exception {
        assertTrue(ClassicGameExample.checkout(ticket, productId, generation));
        assertTrue(ClassicGameExample.nativeLines().stream()
            .anyMatch(line -> line.startsWith("uiFinished " + generation + " ")));
    }

    @Test
    public void catalogGivesPricesInTheLanguageOfTheGame() throws Exception {
        loadCatalog(true, false);
        assertEquals(2, ClassicBattlePassCheckout.catalogState());
        assertEquals("$14.99", ClassicBattlePassCheckout.price("battle_pass"));
        Locale.setDefault(new Locale("ru"));
        loadCatalog(true, false);
        assertEquals("999 ₽", ClassicBattlePassCheckout.price("battle_pass"));
        loadCatalog(true, true);
        // With test payment on, price returns the product's priceText instead of a formatted
        // amount.
        assertEquals("Battle Pass", ClassicBattlePassCheckout.price("battle_pass"));
    }

    @Test
    public void closedOrInvalidCatalogOpensNoSale() throws Exception {
        loadCatalog(false, false);
        assertEquals(3, ClassicBattlePassCheckout.catalogState());
        // Two entries with one productId make the whole catalog invalid: state 3 and no price. So
        // does one product of 191 levels, one more than the 190 the server lets a player hold in
        // total.
        loadCatalog(true, false, product("twice", "A", 1, 100, 90), product("twice", "B", 2, 100, 90));
        assertEquals(3, ClassicBattlePassCheckout.catalogState());
        assertNull(ClassicBattlePassCheckout.price("twice"));
        loadCatalog(true, false, product("too_many_levels", "A", 191, 100, 90));
        assertEquals(3, ClassicBattlePassCheckout.catalogState());
        assertNull(ClassicBattlePassCheckout.price("too_many_levels"));
    }

    @Test
    public void testPurchaseCompletesAndIsNotSoldTwice() throws Exception {
        loadCatalog(true, true);
        String ticket = ticket("test-payer");
        buy(ticket, "battle_pass", 21);
        assertTrue(ClassicGameExample.nativeLines().contains("uiFinished 21 true"));
        assertEquals("Test purchase confirmed. No money was charged.",
            ShadowToast.getTextOfLatestToast());
        assertTrue(ClassicEdgeServer.owns(ticket, "battle_pass"));
        // The second buy has a new generation for a product that is already owned. It ends with
        // feedback 5 and a false result.
        buy(ticket, "battle_pass", 22);
        assertTrue(ClassicGameExample.nativeLines().contains("feedback 5"));
        assertTrue(ClassicGameExample.nativeLines().contains("uiFinished 22 false"));
    }

    @Test
    public void paidPurchaseCompletesUpToTheLevelCap() throws Exception {
        loadCatalog(true, false);
        String ticket = ticket("paying-player");
        // markPaid has to come before buy, because the server settles a request's answer when the
        // request is asked again after pending, and then keeps that answer. After 100 levels, 100
        // + 150 = 250 is over the 190 cap, so the second buy ends with feedback 6 and the product
        // is not owned.
        ClassicEdgeServer.markPaid(ticket, "battle_pass_levels_100");
        buy(ticket, "battle_pass_levels_100", 23);
        assertEquals("Purchase confirmed.", ShadowToast.getTextOfLatestToast());
        ClassicEdgeServer.markPaid(ticket, "battle_pass_levels_150");
        buy(ticket, "battle_pass_levels_150", 24);
        assertTrue(ClassicGameExample.nativeLines().contains("feedback 6"));
        assertFalse(ClassicEdgeServer.owns(ticket, "battle_pass_levels_150"));
    }

    @Test
    public void unpaidPurchaseHandsOffToTheStore() throws Exception {
        loadCatalog(true, false);
        // With neither a markPaid call nor test payment, the server answers redirect. The plug-in
        // then opens the checkoutUrl with ACTION_VIEW and ends false, and it keeps nothing in its
        // checkout preferences.
        buy(ticket("store-player"), "battle_pass", 25);
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith(
            "https://store.example/store?product=battle_pass&playerId="));
        assertTrue(ClassicGameExample.nativeLines().contains("uiFinished 25 false"));
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences(
            "classic0280-checkout", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void storedCheckoutIsResumedWithItsRequestId() throws Exception {
        loadCatalog(true, true);
        String ticket = ticket("resuming-player");
        // Seeds an entry, in the form the plug-in reads, under the ticket's SHA-256 hex. The
        // purchase then reuses "interrupted-request", and the server records no other request id
        // for this player.
        RuntimeEnvironment.getApplication().getSharedPreferences("classic0280-checkout",
                Context.MODE_PRIVATE).edit().putString(sha256Hex(ticket),
            new JSONObject().put("requestId", "interrupted-request")
                .put("productId", "battle_pass").toString()).commit();
        buy(ticket, "battle_pass", 26);
        assertTrue(ClassicGameExample.nativeLines().contains("uiFinished 26 true"));
        assertEquals("interrupted-request", String.join(",", ClassicEdgeServer.requestIds(ticket)));
    }

    @Test
    public void checkoutIsRefusedOutsideItsRules() throws Exception {
        loadCatalog(true, true);
        byte[] ticket = ticket("refused-player").getBytes(US_ASCII);
        // The native log is checked by length and position. A 42-byte ticket gives feedback 1, an
        // unbound ticket adds no line, and an unknown product gives feedback 2. A start while
        // generation 27 is still running gives feedback 3.
        ClassicBattlePassCheckout.bind(ticket);
        assertFalse(ClassicBattlePassCheckout.start(PREFLIGHT, new byte[42], "battle_pass"));
        assertEquals("feedback 1", ClassicGameExample.nativeLines().get(0));
        byte[] unbound = ticket("unbound-player").getBytes(US_ASCII);
        assertFalse(ClassicBattlePassCheckout.start(PREFLIGHT, unbound, "battle_pass"));
        assertEquals(1, ClassicGameExample.nativeLines().size());
        assertFalse(ClassicBattlePassCheckout.start(PREFLIGHT, ticket, "unknown_product"));
        assertEquals("feedback 2", ClassicGameExample.nativeLines().get(1));
        assertTrue(ClassicBattlePassCheckout.startWithResult(PREFLIGHT, ticket, "battle_pass", 27));
        assertFalse(ClassicBattlePassCheckout.start(PREFLIGHT, ticket, "battle_pass"));
        assertEquals("feedback 3", ClassicGameExample.nativeLines().get(2));
        assertTrue(ClassicGameExample.waitFor(
            () -> ClassicGameExample.nativeLines().contains("uiFinished 27 true")));
    }
}
