/*
 * Runs a battle-pass purchase on behalf of the native game layer. requestCatalog fetches and
 * checks a product list on a background thread, then publishes display prices and an open or
 * unavailable state. bind records which session ticket is active, and startWithResult starts a
 * worker thread that persists one request identity per account and polls the checkout endpoint
 * through finish. Two atomic flags let only one catalog load and one checkout run at a time, and
 * every worker step rechecks activeAccount, so rebinding stops work and feedback for the old
 * account. bind must run before a checkout, and a catalog must have loaded before a purchase can
 * pass the catalogState check.
 */
package com.quavanex.slclassic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class ClassicBattlePassCheckout {
    /**
     * Resolved as an absolute path against the preflight URL, so checkout keeps the preflight
     * scheme, host and port.
     */
    private static final String PATH = "/api/v0280/battle-pass/checkout";
    /**
     * Set while a checkout worker is alive; a second start in that window gets feedback code 3 and
     * returns false.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean();
    /**
     * Set while a catalog load runs; further requestCatalog calls in that window return at once
     * and are not queued.
     */
    private static final AtomicBoolean CATALOG_RUNNING = new AtomicBoolean();
    /**
     * Replaced as a whole by an unmodifiable map and never mutated, so other threads see either
     * the old catalog or the new one.
     */
    private static volatile Map<String, String> prices = Collections.emptyMap();
    /**
     * Lowercase hex SHA-256 of the bound ticket, or empty when unbound or when the ticket was
     * malformed.
     */
    private static volatile String activeAccount = "";
    private static volatile int catalogState;   // 0 idle, 1 loading, 2 enabled, 3 unavailable
    /**
     * Written only in the catalog thread's finally block, and CATALOG_RUNNING keeps that thread
     * single.
     */
    private static volatile long catalogRevision;

    /** Bumps once each time a catalog request finishes, successfully or not. */
    public static long catalogRevision() { return catalogRevision; }

    /** Current catalog state: 1 while the catalog is loading, 2 = sale open, 3 = unavailable. */
    public static int catalogState() { return catalogState; }

    /** Display price for a product from the server catalog (already currency-localized), or null. */
    public static String price(String productId) { return prices.get(productId); }

    /**
     * Loads the purchase catalog (product ids -> display prices) from the preflight origin
     * on a background thread and updates the sale open/unavailable state.
     */
    public static void requestCatalog(final String preflightUrl) {
        // A concurrent call does no work; callers can watch catalogRevision to learn when the
        // running load ends.
        if (!CATALOG_RUNNING.compareAndSet(false, true)) {
            return;
        }
        // A sale that is already open stays at 2 during a refresh, so purchases remain allowed
        // until the reload fails or closes the sale.
        if (catalogState != 2) {
            catalogState = 1;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL base = new URL(preflightUrl);
                    // The URL must be exactly the https preflight path, with no user info, query
                    // or fragment.
                    if (!"https".equals(base.getProtocol()) || base.getUserInfo() != null
                            || base.getQuery() != null || base.getRef() != null
                            || !"/api/v0280/auth/preflight".equals(base.getPath())) {
                        throw new IllegalArgumentException("Catalog origin differs.");
                    }
                    HttpsURLConnection connection = ClassicEdgeTransport.open(new URL(base, "/api/v0280/battle-pass/catalog"));
                    JSONObject catalog;
                    try {
                        // Redirects are not followed, so a 3xx response fails the 200 check and
                        // marks the catalog unavailable.
                        connection.setInstanceFollowRedirects(false);
                        connection.setUseCaches(false);
                        connection.setConnectTimeout(10_000);
                        connection.setReadTimeout(15_000);
                        connection.setRequestProperty("Accept", "application/json");
                        if (connection.getResponseCode() != 200
                                || connection.getContentType() == null
                                || !connection.getContentType().startsWith("application/json")) {
                            throw new IllegalStateException("Catalog unavailable.");
                        }
                        try (InputStream input = connection.getInputStream();
                             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                            byte[] buffer = new byte[512];
                            for (int count; (count = input.read(buffer)) != -1; ) {
                                // Caps the body at 16 KiB before writing, so the buffer never
                                // exceeds the limit. For example, 16,000 buffered bytes plus a
                                // 512-byte read is 16,512, which is over 16,384 and throws.
                                if (output.size() + count > 16 * 1024) {
                                    throw new IllegalStateException("Catalog exceeds bound.");
                                }
                                output.write(buffer, 0, count);
                            }
                            catalog = new JSONObject(new String(output.toByteArray(), UTF_8));
                        }
                    } finally {
                        connection.disconnect();
                    }
                    // Only the format of sourceSha256 is checked: 64 lowercase hex characters. The
                    // value itself is not used.
                    if (!catalog.getString("sourceSha256").matches("[0-9a-f]{64}")) {
                        throw new IllegalStateException("Catalog identity missing.");
                    }
                    Map<String, String> loaded = new HashMap<>();
                    JSONArray items = catalog.getJSONArray("products");
                    // An empty list or one with more than 64 products fails the whole load.
                    if (items.length() < 1 || items.length() > 64) {
                        throw new IllegalStateException("Catalog size invalid.");
                    }
                    for (int index = 0; index < items.length(); index++) {
                        JSONObject product = items.getJSONObject(index);
                        String productId = product.getString("productId");
                        String label = product.getString("priceText");
                        // A duplicate id, a label that is not 1–64 printable ASCII characters,
                        // levelCount outside 0..190 or a negative keyItemDefinitionId rejects the
                        // entire catalog rather than skipping the product.
                        if (!productId.matches("[A-Za-z0-9_]{1,128}") || !label.matches("[ -~]{1,64}")
                                || loaded.containsKey(productId) || product.getInt("levelCount") < 0
                                || product.getInt("levelCount") > 190
                                || product.getInt("keyItemDefinitionId") < 0) {
                            throw new IllegalStateException("Catalog product invalid.");
                        }
                        // With testPayment the server's priceText is shown as is. Otherwise the
                        // label is rebuilt from integer prices: priceUsdCents 499 gives "$4.99",
                        // and priceRub 399 gives "399 ₽" under the Russian UI.
                        if (!catalog.getBoolean("testPayment")) {
                            int rub = product.getInt("priceRub");
                            int usd = product.getInt("priceUsdCents");
                            if (rub < 1 || rub > 15_000 || usd < 1 || usd > 1_000_000) {
                                throw new IllegalStateException("Catalog prices invalid.");
                            }
                            label = useRussianUi()
                                    ? rub + " ₽"
                                    : "$" + String.format(Locale.US, "%.2f", usd / 100.0);
                        }
                        loaded.put(productId, label);
                    }
                    // Published only after every product has passed the checks.
                    prices = Collections.unmodifiableMap(loaded);
                    // When enabled is false, prices stay loaded but the sale is closed, which
                    // startWithResult answers with feedback 2.
                    catalogState = catalog.getBoolean("enabled") ? 2 : 3;
                    Log.i("ClassicCheckout", "catalog received: products=" + loaded.size()
                            + " enabled=" + (catalogState == 2));
                } catch (Exception failure) {
                    // Any exception, including a missing JSON key, clears the prices and marks the
                    // catalog unavailable.
                    prices = Collections.emptyMap();
                    catalogState = 3;
                    Log.w("ClassicCheckout", "catalog failure: " + failure.getClass().getSimpleName());
                } finally {
                    // Bumped before the flag is cleared, so a watcher that sees the new revision
                    // can request again right away.
                    catalogRevision += 1;
                    CATALOG_RUNNING.set(false);
                }
            }
        }, "ClassicCheckoutCatalog").start();
    }

    private ClassicBattlePassCheckout() {
    }

    /**
     * A malformed ticket unbinds. Running workers then stop at their next activeAccount check, and
     * start returns false without feedback.
     */
    public static void bind(byte[] sessionTicket) throws Exception {
        activeAccount = canonical(sessionTicket) ? fingerprint(sessionTicket) : "";
    }

    /**
     * Generation 0 suppresses the onUiFinished callback.
     */
    public static boolean start(String preflightUrl, byte[] sessionTicket, String productId) {
        return startWithResult(preflightUrl, sessionTicket, productId, 0);
    }

    /**
     * Returns true only when the worker thread has started. It returns false with feedback 1 for a
     * malformed ticket, 2 for a closed sale or unknown product, and 3 when a checkout is already
     * running. It returns false silently for an unbound ticket, a bad product id or any setup
     * exception.
     */
    public static boolean startWithResult(String preflightUrl, byte[] sessionTicket,
                                          String productId, final long uiGeneration) {
        try {
            // Fetched first, so a missing activity fails before any other check.
            final Context context = context();
            if (!canonical(sessionTicket)) {
                onFeedback(1);
                return false;
            }
            final String account = fingerprint(sessionTicket);
            if (!account.equals(activeAccount) || productId == null
                    || !productId.matches("[A-Za-z0-9_]{1,128}")) {
                return false;
            }
            if (catalogState != 2 || !prices.containsKey(productId)) {
                onFeedback(2);
                return false;
            }
            URL preflight = new URL(preflightUrl);
            if (!"https".equals(preflight.getProtocol()) || preflight.getUserInfo() != null
                    || preflight.getQuery() != null || preflight.getRef() != null
                    || !"/api/v0280/auth/preflight".equals(preflight.getPath())) {
                throw new IllegalArgumentException("Checkout origin is not canonical.");
            }
            final URL endpoint = new URL(preflight, PATH);
            // Claimed after all validation, so earlier returns need not release it; from here
            // every exit path must clear RUNNING.
            if (!RUNNING.compareAndSet(false, true)) {
                onFeedback(3);
                return false;
            }
            // The worker uses its own copy, which it zeroes when it ends, so later changes to the
            // caller's array do not affect it.
            final byte[] token = sessionTicket.clone();
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean success = false;
                    try {
                        // Maps each account fingerprint to a JSON object holding requestId and
                        // productId, so there is at most one pending checkout per account.
                        SharedPreferences preferences = context.getSharedPreferences("classic0280-checkout", Context.MODE_PRIVATE);
                        String stored = preferences.getString(account, null);
                        if (stored != null) {
                            // Resume the checkout persisted for this account before starting a new one.
                            JSONObject previous = new JSONObject(stored);
                            // A stored checkout for a different product is still resumed, but
                            // without the store hand-off. The new checkout starts only after the
                            // old one reaches a final answer.
                            boolean sameProduct = productId.equals(previous.getString("productId"));
                            int finished = finish(context, preferences, account, endpoint,
                                    token, previous, sameProduct);
                            // A result of 0 means polling ran out or the account changed. The
                            // stored identity is kept, so a later start resumes the same
                            // requestId.
                            if (finished == 0) {
                                return;
                            }
                            // For the same product, the resumed checkout answers this request;
                            // only a completed purchase (1) counts as success.
                            if (sameProduct) {
                                success = finished == 1;
                                return;
                            }
                        }
                        // Rechecked because resuming can take a minute or more.
                        if (!account.equals(activeAccount)) {
                            return;
                        }
                        // The random requestId is persisted before the first POST, so a timeout or
                        // restart retries with the same id.
                        JSONObject identity = new JSONObject()
                                .put("requestId", UUID.randomUUID().toString())
                                .put("productId", productId);
                        // commit writes synchronously; if it fails, the worker aborts before any
                        // network call.
                        if (!preferences.edit().putString(account, identity.toString()).commit()) {
                            throw new IllegalStateException("Cannot persist checkout identity.");
                        }
                        success = finish(context, preferences, account, endpoint, token,
                                identity, true) == 1;
                    } catch (Exception failure) {
                        Log.w("ClassicCheckout", "request failure: " + failure.getClass().getSimpleName());
                        // Failure feedback goes only to the account that is still bound.
                        if (account.equals(activeAccount)) {
                            onFeedback(4);
                        }
                    } finally {
                        // The ticket copy and the running flag are cleared before reporting, so
                        // the UI callback can start another checkout at once.
                        Arrays.fill(token, (byte) 0);
                        RUNNING.set(false);
                        if (uiGeneration != 0) {
                            onUiFinished(uiGeneration, success);
                        }
                    }
                }
            }, "ClassicCheckout");
            // If start throws, the worker's finally never runs, so the copy and the flag are
            // released here.
            try {
                thread.start();
            } catch (RuntimeException failure) {
                Arrays.fill(token, (byte) 0);
                RUNNING.set(false);
                throw failure;
            }
            return true;
        } catch (Exception failure) {
            Log.w("ClassicCheckout", "start failure: " + failure.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Polls the checkout endpoint. Returns 0 when polling ends without a final answer,
     * 1 for a completed purchase, 2 for a rejected one and 3 after a store hand-off.
     */
    private static int finish(Context context, SharedPreferences preferences, String account,
                              URL endpoint, byte[] sessionTicket, JSONObject identity,
                              boolean handOffStore) throws Exception {
        // Makes up to 60 POSTs, each with a 45-second read timeout and a 1-second pause after a
        // pending answer, and stops early if the account is rebound.
        for (int attempt = 0; attempt < 60 && account.equals(activeAccount); attempt++) {
            // Rebuilt on every attempt with the same requestId and productId, so repeated POSTs
            // name the same purchase; it is zeroed after each attempt.
            byte[] payload = new JSONObject()
                    .put("sessionTicket", new String(sessionTicket, US_ASCII))
                    .put("requestId", identity.getString("requestId"))
                    .put("productId", identity.getString("productId"))
                    .toString()
                    .getBytes(UTF_8);
            HttpsURLConnection connection = ClassicEdgeTransport.open(endpoint);
            try {
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(45_000);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload);
                }
                int status = connection.getResponseCode();
                // Only 200, 202 and 409 carry a receipt. Any other code throws, which reaches the
                // caller's catch and gives feedback 4.
                if (status != 200 && status != 202 && status != 409) {
                    Log.w("ClassicCheckout", "HTTP failure: " + status);
                    throw new IllegalStateException("Checkout is unavailable.");
                }
                String contentType = connection.getContentType();
                if (contentType == null || !contentType.startsWith("application/json")
                        || connection.getHeaderField("Content-Encoding") != null) {
                    throw new IllegalStateException("Unexpected checkout response.");
                }
                JSONObject response;
                // HttpURLConnection serves 4xx bodies through the error stream, so a 409 receipt
                // is read from there.
                try (InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    if (input == null) {
                        throw new IllegalStateException("Checkout receipt is missing.");
                    }
                    byte[] buffer = new byte[512];
                    for (int count; (count = input.read(buffer)) != -1; ) {
                        // Caps the receipt at 4096 bytes, checked before each write.
                        if (output.size() + count > 4096) {
                            throw new IllegalStateException("Checkout receipt exceeds its bound.");
                        }
                        output.write(buffer, 0, count);
                    }
                    response = new JSONObject(new String(output.toByteArray(), UTF_8));
                }
                // Only the format of purchaseId is checked: 64 lowercase hex characters.
                if (!response.getString("purchaseId").matches("[0-9a-f]{64}")) {
                    throw new IllegalStateException("Invalid purchase identity.");
                }
                String receiptStatus = response.getString("status");
                // A redirect is accepted only with status 200 and a non-test receipt. The URL is
                // checked before the stored entry is removed, so a bad URL leaves the entry for a
                // retry.
                if (status == 200 && "redirect".equals(receiptStatus)) {
                    if (response.getBoolean("testPayment")) {
                        throw new IllegalStateException("Test receipt cannot redirect a real purchase.");
                    }
                    String checkoutUrl = response.getString("checkoutUrl");
                    validateStoreUrl(checkoutUrl, identity.getString("productId"));
                    // Removed even when no hand-off follows, as when a different product's
                    // checkout is resumed.
                    if (!preferences.edit().remove(account).commit()) {
                        throw new IllegalStateException("Cannot acknowledge checkout handoff.");
                    }
                    if (handOffStore && account.equals(activeAccount)) {
                        // Runs on the main looper, and the account is rechecked there because a
                        // rebind can happen between post and run.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (!account.equals(activeAccount)) {
                                    return;
                                }
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(checkoutUrl));
                                    // NEW_TASK is needed because the context is the application
                                    // context, not an activity.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                } catch (RuntimeException failure) {
                                    onFeedback(4);
                                }
                            }
                        });
                    }
                    // Returns 3 whether or not the browser was opened.
                    return 3;
                }
                // A completed receipt with 200 and a rejected receipt with 409 are the only final
                // outcomes; both remove the stored identity.
                if ((status == 200 && "completed".equals(receiptStatus))
                        || (status == 409 && "rejected".equals(receiptStatus))) {
                    if (!preferences.edit().remove(account).commit()) {
                        throw new IllegalStateException("Cannot acknowledge checkout receipt.");
                    }
                    if (account.equals(activeAccount)) {
                        if (status == 200) {
                            toast(context, response.getBoolean("testPayment")
                                    ? (useRussianUi()
                                    ? "Тестовая покупка подтверждена. Деньги не списывались."
                                    : "Test purchase confirmed. No money was charged.")
                                    : (useRussianUi() ? "Покупка подтверждена." : "Purchase confirmed."));
                        } else {
                            String reason = response.getString("reason");
                            // Example: reason "already_owned" gives code 5, "maximum_level" gives
                            // 6, and any other reason gives 7.
                            onFeedback("already_owned".equals(reason) ? 5
                                    : "maximum_level".equals(reason) ? 6 : 7);
                        }
                    }
                    return status == 200 ? 1 : 2;
                }
                // Only 202 with "pending" continues. Mismatched pairs, such as 200 with "pending"
                // or 409 with "completed", throw.
                if (status != 202 || !"pending".equals(receiptStatus)) {
                    throw new IllegalStateException("Checkout status is inconsistent.");
                }
            } finally {
                Arrays.fill(payload, (byte) 0);
                connection.disconnect();
            }
            // Reached only after a pending answer; an interrupt propagates as an exception.
            Thread.sleep(1_000);
        }
        // Polling ran out or the account changed. Code 8 is sent only to the still-bound account,
        // and the stored identity is kept for resuming.
        if (account.equals(activeAccount)) {
            onFeedback(8);
        }
        return 0;
    }

    /**
     * Accepts only an https URL on the fixed store host, on the default port or 443, with path
     * /store, no user info or fragment, a query, and at most 2048 characters.
     */
    private static void validateStoreUrl(String value, String productId) throws Exception {
        URI uri = new URI(value);
        if (!"https".equals(uri.getScheme()) || !"store.example".equals(uri.getHost())
                || (uri.getPort() != -1 && uri.getPort() != 443) || uri.getUserInfo() != null
                || uri.getFragment() != null || !"/store".equals(uri.getPath())
                || uri.getRawQuery() == null || value.length() > 2048) {
            throw new IllegalStateException("Checkout URL is outside the Classic store.");
        }
        Map<String, String> query = new HashMap<>();
        // Pairs are split before decoding, so an encoded & or = stays inside its value. A key that
        // decodes to one already seen is refused.
        for (String pair : uri.getRawQuery().split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length != 2) {
                throw new IllegalStateException("Checkout query is invalid.");
            }
            if (query.put(URLDecoder.decode(keyValue[0], "UTF-8"),
                    URLDecoder.decode(keyValue[1], "UTF-8")) != null) {
                throw new IllegalStateException("Duplicate checkout query.");
            }
        }
        // The query needs exactly three keys: product equal to the requested id, playerId made of
        // 1–32 letters, digits, _ or -, and tab set to all or battlepass.
        // "product=P1&playerId=a_1&tab=all" passes for P1.
        if (query.size() != 3 || !productId.equals(query.get("product"))
                || query.get("playerId") == null || !query.get("playerId").matches("[A-Za-z0-9_-]{1,32}")
                || (!"all".equals(query.get("tab")) && !"battlepass".equals(query.get("tab")))) {
            throw new IllegalStateException("Checkout product or recipient is invalid.");
        }
    }

    /**
     * Reads UnityPlayer's static currentActivity field by reflection and returns the application
     * context, which outlives the activity.
     */
    private static Context context() throws Exception {
        Activity activity = (Activity) Class.forName("com.unity3d.player.UnityPlayer")
                .getField("currentActivity").get(null);
        if (activity == null) {
            throw new IllegalStateException("Game activity is unavailable.");
        }
        return activity.getApplicationContext();
    }

    /**
     * Toasts must be shown on the main thread, so the call is posted to the main looper.
     */
    private static void toast(final Context context, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Requires exactly 43 characters from A–Z, a–z, 0–9, - and _. For example, 44 characters or a
     * '+' fails.
     */
    private static boolean canonical(byte[] value) {
        if (value == null || value.length != 43) {
            return false;
        }
        for (byte item : value) {
            if ((item < 'A' || item > 'Z') && (item < 'a' || item > 'z') && (item < '0' || item > '9')
                    && item != '-' && item != '_') {
                return false;
            }
        }
        return true;
    }

    /**
     * Produces 64 lowercase hex characters, used both as the preferences key and as activeAccount;
     * the raw digest is zeroed afterward.
     */
    private static String fingerprint(byte[] value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value);
        StringBuilder output = new StringBuilder(64);
        for (byte item : digest) {
            output.append(Character.forDigit((item >> 4) & 0x0f, 16))
                    .append(Character.forDigit(item & 0x0f, 16));
        }
        Arrays.fill(digest, (byte) 0);
        return output.toString();
    }

    private static native boolean useRussianUi();
    /**
     * Codes used here: 1 bad ticket, 2 closed sale or unknown product, 3 busy, 4 failure, 5
     * already owned, 6 maximum level, 7 other rejection, 8 polling exhausted.
     */
    private static native void onFeedback(int code);
    /**
     * Called from the worker's finally block for a nonzero generation; success is true only for a
     * completed purchase.
     */
    private static native void onUiFinished(long generation, boolean success);
}
