// Stand-in for the game's edge server, https://edge.classic-admission.example:2445: admission
// challenges and preflights, key proofs, client diagnostics, and the battle pass catalog and
// checkout. It runs inside the test JVM on the JDK's HttpsServer, with the key that the build
// makes (the PKCS12 file that the tests trust), and works out every answer from the request.
// Google's sign-in service is not rebuilt: the list of admitted codes stands in for it.
// The store is a web page that the plug-in only opens: nothing serves it here, and only a test's
// own call marks a purchase paid.
package edge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class ClassicEdgeServer {
    private static final String OCTET_STREAM = "application/octet-stream";
    private static final String JSON = "application/json";
    private static final String DENIAL = "application/vnd.standleo.classic-admission-denial-v1+json";
    private static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static HttpsServer server;
    private static final Set<String> testers = new HashSet<>();
    private static final Set<String> googleCodes = new HashSet<>();
    private static String capabilities = "0";
    /** Build id to the hex of the challenges issued for it and not yet used. */
    private static final Map<String, Set<String>> challenges = new HashMap<>();
    private static final Map<String, Session> sessions = new LinkedHashMap<>();
    private static final Map<String, JSONObject> diagnostics = new LinkedHashMap<>();
    private static boolean saleEnabled = true;
    private static boolean testPayment = true;
    private static JSONArray products = defaultProducts();
    /** Player id to the products and levels the player owns; "playerId/productId" when paid. */
    private static final Map<String, Set<String>> owned = new HashMap<>();
    private static final Map<String, Integer> playerLevels = new HashMap<>();
    private static final Set<String> paid = new HashSet<>();
    private static final Map<String, Purchase> purchases = new LinkedHashMap<>();

    private static final class Session {
        final PublicKey key;
        final String buildId;
        final String grant;
        boolean revoked;
        String outstanding;
        int confirmations;

        Session(PublicKey key, String buildId, String grant) {
            this.key = key;
            this.buildId = buildId;
            this.grant = grant;
        }
    }

    private static final class Purchase {
        final String playerId;
        final String requestId;
        Reply answer;

        Purchase(String playerId, String requestId) {
            this.playerId = playerId;
            this.requestId = requestId;
        }
    }

    /** An answer; thrown where a denial or a malformed request ends the handling. */
    private static final class Reply extends Exception {
        final int status;
        final String type;
        final byte[] body;
        final String capabilities;

        Reply(int status, String type, byte[] body, String capabilities) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.capabilities = capabilities;
        }
    }

    private ClassicEdgeServer() {
    }

    /** Starts the server once per JVM on 127.0.0.1:2445. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 2445), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", ClassicEdgeServer::handle);
        server.start();
    }

    public static synchronized void admitTesters(String... tokens) {
        testers.clear();
        testers.addAll(Arrays.asList(tokens));
    }

    public static synchronized void admitGoogleCodes(String... codes) {
        googleCodes.clear();
        googleCodes.addAll(Arrays.asList(codes));
    }

    /** The X-Classic-Capabilities value of an admission, sent unless it is "0". */
    public static synchronized void capabilities(String value) {
        capabilities = value;
    }

    public static synchronized void revoke(String keyId) {
        sessions.get(keyId).revoked = true;
    }

    /** The grant of each admitted session by its key id, oldest first. */
    public static synchronized Map<String, String> sessions() {
        Map<String, String> grants = new LinkedHashMap<>();
        sessions.forEach((keyId, session) -> grants.put(keyId, session.grant));
        return grants;
    }

    public static synchronized int confirmations(String keyId) {
        Session session = sessions.get(keyId);
        return session == null ? 0 : session.confirmations;
    }

    /** Recorded client diagnostics by case id. */
    public static synchronized Map<String, JSONObject> diagnostics() {
        return new LinkedHashMap<>(diagnostics);
    }

    /** The catalog it serves: its sale and test-payment flags, and the products or the default ones. */
    public static synchronized void catalog(boolean enabled, boolean testPaymentMode,
                                            JSONObject... items) {
        saleEnabled = enabled;
        testPayment = testPaymentMode;
        products = items.length == 0 ? defaultProducts() : new JSONArray(Arrays.asList(items));
    }

    /** Marks the player's purchase of the product as paid in the store. */
    public static synchronized void markPaid(String sessionTicket, String productId) throws Exception {
        paid.add(playerId(sessionTicket) + "/" + productId);
    }

    public static synchronized boolean owns(String sessionTicket, String productId) throws Exception {
        return owned.getOrDefault(playerId(sessionTicket), new HashSet<>()).contains(productId);
    }

    /** The request ids of the player's checkouts, oldest first. */
    public static synchronized List<String> requestIds(String sessionTicket) throws Exception {
        List<String> ids = new ArrayList<>();
        String player = playerId(sessionTicket);
        for (Purchase purchase : purchases.values())
            if (purchase.playerId.equals(player)) ids.add(purchase.requestId);
        return ids;
    }

    private static JSONArray defaultProducts() {
        JSONArray list = new JSONArray();
        try {
            list.put(product("battle_pass", "Battle Pass", 0, 1499, 999))
                .put(product("battle_pass_levels_100", "100 levels", 100, 2999, 1990))
                .put(product("battle_pass_levels_150", "150 levels", 150, 3999, 2590));
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
        return list;
    }

    public static JSONObject product(String productId, String priceText, int levelCount,
                                     int priceUsdCents, int priceRub) throws JSONException {
        return new JSONObject().put("productId", productId).put("priceText", priceText)
            .put("levelCount", levelCount).put("keyItemDefinitionId", 5000 + levelCount)
            .put("priceRub", priceRub).put("priceUsdCents", priceUsdCents);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try (InputStream input = exchange.getRequestBody()) {
            byte[] body = input.readAllBytes();
            synchronized (ClassicEdgeServer.class) {
                reply = route(exchange.getRequestURI().getPath(), body);
            }
        } catch (Reply answer) {
            reply = answer;
        } catch (Exception failure) {
            reply = malformed();
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.capabilities != null)
            exchange.getResponseHeaders().set("X-Classic-Capabilities", reply.capabilities);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(reply.body);
        }
    }

    private static Reply route(String path, byte[] body) throws Exception {
        switch (path) {
            case "/api/v0280/auth/tester/challenge": return challenge(new String(body, US_ASCII));
            case "/api/v0280/auth/tester/preflight": return testerPreflight(body);
            case "/api/v0280/auth/google/preflight": return googlePreflight(body);
            case "/api/v0280/fairplay/key/challenge": return keyChallenge(json(body));
            case "/api/v0280/fairplay/key/confirm": return keyConfirm(json(body));
            case "/api/v0280/auth/client-diagnostic": return diagnostic(json(body));
            case "/api/v0280/battle-pass/catalog": return serveCatalog();
            case "/api/v0280/battle-pass/checkout": return checkout(json(body));
            default: return new Reply(404, "text/plain", new byte[0], null);
        }
    }

    private static Reply challenge(String buildId) throws Reply {
        if (!buildId.matches("classic0280-(tester|public)-[0-9]{4}")) throw malformed();
        byte[] challenge = random(32);
        challenges.computeIfAbsent(buildId, id -> new HashSet<>()).add(hex(challenge));
        return new Reply(200, OCTET_STREAM, challenge, null);
    }

    private static Reply testerPreflight(byte[] body) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        if (in.readInt() != 0x534C5450 || in.readByte() != 1) throw malformed();
        byte[] buildId = new byte[in.readUnsignedByte()];
        in.readShort();
        byte[] token = read(in, 16);
        byte[] challenge = read(in, 32);
        byte[] envelope = new byte[in.readInt()];
        in.readFully(buildId);
        in.readFully(envelope);
        if (in.available() != 0) throw malformed();
        byte[] binding = concat(new byte[] {0x53, 0x4C, 0x54, 0x42, 1, (byte) buildId.length, 0, 0},
            challenge, token, buildId);
        return admit(new String(buildId, US_ASCII), challenge, binding, envelope,
            testers.contains(new String(token, US_ASCII)), "tester.unknown");
    }

    private static Reply googlePreflight(byte[] body) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        if (in.readInt() != 0x534C4750 || in.readByte() != 1) throw malformed();
        byte[] buildId = new byte[in.readUnsignedByte()];
        byte[] code = new byte[in.readUnsignedShort()];
        byte[] challenge = read(in, 32);
        byte[] envelope = new byte[in.readInt()];
        in.readFully(buildId);
        in.readFully(code);
        in.readFully(envelope);
        if (in.available() != 0) throw malformed();
        byte[] binding = concat(new byte[] {0x53, 0x4C, 0x47, 0x42, 1, (byte) buildId.length, 0, 0},
            challenge, sha256(code), buildId);
        return admit(new String(buildId, US_ASCII), challenge, binding, envelope,
            googleCodes.contains(new String(code, US_ASCII)), "google.unknown");
    }

    /** Checks the challenge and the client key proof, then opens a session for the proof key. */
    private static Reply admit(String buildId, byte[] challenge, byte[] binding, byte[] proof,
                               boolean known, String unknownReason) throws Exception {
        takeChallenge(buildId, challenge);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(proof));
        if (in.readInt() != 0x534C4B50 || in.readByte() != 2 || in.readByte() != 0) throw malformed();
        byte[] publicKey = new byte[in.readUnsignedShort()];
        byte[] signature = new byte[in.readUnsignedShort()];
        byte[] evidence = new byte[in.readInt()];
        byte[] report = new byte[in.readUnsignedShort()];
        for (byte[] part : new byte[][] {publicKey, signature, evidence, report}) in.readFully(part);
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(publicKey));
        byte[] signed = concat("classic0280-client-key-proof-v2\0".getBytes(US_ASCII),
            sha256(binding), sha256(publicKey), sha256(evidence), sha256(report));
        if (!verifies(key, signed, signature)) throw denial(403, "proof.invalid");
        if (report.length < 6 || report[5] == 1) throw denial(403, "integrity.unavailable");
        if (!known) throw denial(403, unknownReason);
        StringBuilder grant = new StringBuilder();
        for (int index = 0; index < 16; index++) grant.append(ALPHABET.charAt(RANDOM.nextInt(36)));
        sessions.put(hex(sha256(publicKey)), new Session(key, buildId, grant.toString()));
        return new Reply(200, OCTET_STREAM, grant.toString().getBytes(US_ASCII),
            "0".equals(capabilities) ? null : capabilities);
    }

    private static Reply keyChallenge(JSONObject request) throws Exception {
        String keyId = request.getString("proofKeyId");
        Session session = sessions.get(keyId);
        if (session == null) throw denial(404, "session.unknown");
        if (session.revoked) throw denial(403, "session.revoked");
        String fields = String.join("\n", "classic-fairplay-key-proof-v1", session.buildId, "0.28.0",
            "android", keyId, hex(random(16)), Long.toString(System.currentTimeMillis()), "", "");
        session.outstanding = Base64.getEncoder().encodeToString(fields.getBytes(US_ASCII));
        return json(new JSONObject().put("reason", "challenge").put("payload", session.outstanding));
    }

    private static Reply keyConfirm(JSONObject request) throws Exception {
        Session session = sessions.get(request.getString("proofKeyId"));
        String payload = request.getString("payload");
        if (session == null || !payload.equals(session.outstanding))
            throw denial(403, "proof.challenge-expired");
        session.outstanding = null;
        Base64.Decoder base64 = Base64.getDecoder();
        byte[] payloadBytes = base64.decode(payload);
        byte[] report = base64.decode(request.getString("integrityReport"));
        byte[] binding = concat("classic0280-apk-integrity-renewal-v1\0".getBytes(US_ASCII),
            sha256(payloadBytes), sha256(report));
        if (!verifies(session.key, payloadBytes, base64.decode(request.getString("signature")))
                || !verifies(session.key, binding,
                    base64.decode(request.getString("integritySignature"))))
            throw denial(403, "proof.invalid");
        if (report.length < 6 || report[5] == 1) throw denial(403, "integrity.unavailable");
        session.confirmations += 1;
        return json(new JSONObject().put("accepted", true).put("reason", "confirmed")
            .put("renewAfterSeconds", 30));
    }

    private static Reply diagnostic(JSONObject report) throws Exception {
        takeChallenge(report.getString("buildId"),
            Base64.getDecoder().decode(report.getString("challenge")));
        String caseId = "D" + hex(random(16));
        diagnostics.put(caseId, report);
        return json(new JSONObject().put("schemaVersion", 1).put("caseId", caseId));
    }

    private static Reply serveCatalog() throws Exception {
        String list = products.toString();
        return new Reply(200, JSON, ("{\"sourceSha256\":\"" + hex(sha256(list.getBytes(UTF_8)))
            + "\",\"enabled\":" + saleEnabled + ",\"testPayment\":" + testPayment
            + ",\"products\":" + list + "}").getBytes(UTF_8), null);
    }

    /** The first request of a request id is pending; later ones get its final answer. */
    private static Reply checkout(JSONObject request) throws Exception {
        String ticket = request.getString("sessionTicket");
        String requestId = request.getString("requestId");
        String productId = request.getString("productId");
        JSONObject product = null;
        for (int index = 0; index < products.length(); index++)
            if (products.getJSONObject(index).getString("productId").equals(productId))
                product = products.getJSONObject(index);
        if (product == null) throw malformed();
        String player = playerId(ticket);
        String purchaseId = hex(sha256((ticket + requestId).getBytes(UTF_8)));
        JSONObject answer = new JSONObject().put("purchaseId", purchaseId);
        Purchase purchase = purchases.get(purchaseId);
        if (purchase == null) {
            purchases.put(purchaseId, new Purchase(player, requestId));
            return new Reply(202, JSON, answer.put("status", "pending").toString().getBytes(UTF_8), null);
        }
        if (purchase.answer != null) return purchase.answer;
        Set<String> items = owned.computeIfAbsent(player, id -> new HashSet<>());
        int levels = playerLevels.getOrDefault(player, 0);
        int status = 200;
        if (items.contains(productId)) {
            status = 409;
            answer.put("status", "rejected").put("reason", "already_owned");
        } else if (levels + product.getInt("levelCount") > 190) {
            status = 409;
            answer.put("status", "rejected").put("reason", "maximum_level");
        } else if (testPayment || paid.contains(player + "/" + productId)) {
            items.add(productId);
            playerLevels.put(player, levels + product.getInt("levelCount"));
            answer.put("status", "completed").put("testPayment", testPayment);
        } else {
            answer.put("status", "redirect").put("testPayment", false).put("checkoutUrl",
                "https://store.example/store?product=" + productId + "&playerId=" + player
                    + "&tab=battlepass");
        }
        purchase.answer = new Reply(status, JSON, answer.toString().getBytes(UTF_8), null);
        return purchase.answer;
    }

    /** A player is named by a short digest of the session ticket. */
    private static String playerId(String sessionTicket) throws Exception {
        return hex(sha256(sessionTicket.getBytes(UTF_8))).substring(0, 16);
    }

    /** A challenge is good once, for the build id it was issued to. */
    private static void takeChallenge(String buildId, byte[] challenge) throws Reply {
        Set<String> issued = challenges.get(buildId);
        if (issued == null || !issued.remove(hex(challenge))) throw denial(403, "challenge.unknown");
    }

    private static boolean verifies(PublicKey key, byte[] data, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(data);
        try {
            return verifier.verify(signature);
        } catch (SignatureException malformed) {
            return false;
        }
    }

    private static Reply denial(int status, String reason) {
        return new Reply(status, DENIAL, ("{\"schemaVersion\":1,\"reason\":\"" + reason
            + "\",\"caseId\":null}").getBytes(US_ASCII), null);
    }

    private static Reply malformed() {
        return new Reply(400, "text/plain", new byte[0], null);
    }

    private static Reply json(JSONObject answer) {
        return new Reply(200, JSON, answer.toString().getBytes(UTF_8), null);
    }

    private static JSONObject json(byte[] body) throws Exception {
        return new JSONObject(new String(body, UTF_8));
    }

    private static byte[] read(DataInputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static byte[] sha256(byte[] value) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(value);
    }

    private static byte[] concat(byte[]... parts) {
        byte[] joined = new byte[0];
        for (byte[] part : parts) {
            int start = joined.length;
            joined = Arrays.copyOf(joined, start + part.length);
            System.arraycopy(part, 0, joined, start, part.length);
        }
        return joined;
    }

    private static String hex(byte[] value) {
        StringBuilder text = new StringBuilder();
        for (byte item : value) text.append(String.format("%02x", item & 0xff));
        return text.toString();
    }
}
