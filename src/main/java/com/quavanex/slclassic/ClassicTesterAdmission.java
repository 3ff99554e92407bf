/*
 * Admits this client to an admission service over a two-step binary protocol, then keeps the
 * admission alive with periodic signed key proofs. Each exchange method posts the build id to get
 * a 32-byte challenge and binds the challenge, the credential and the build id into a record that
 * the attestation key signs. It then posts the attested request and, on a 200 with a 16-byte
 * grant, installs a ProofRenewal as the single active proof while holding the class lock. The
 * renewal runs on one daemon thread: it fetches a JSON key challenge, signs it together with an
 * integrity report, confirms it and reschedules itself from the receipt. completeAuthentication
 * must follow each admission before capabilities reports anything or returning to the foreground
 * triggers a renewal.
 */
package com.quavanex.slclassic;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class-level fields lifecycleRegistered and activeProof are only read or written while
 * holding the class monitor, which the synchronized static methods and the renewal's synchronized
 * blocks share.
 */
public final class ClassicTesterAdmission {
    /**
     * The exchange result is a 4-byte big-endian HTTP status followed by the 16-byte grant, so 4 +
     * 16 = 20.
     */
    public static final int RESULT_BYTES = 20;
    /**
     * Used both as the read limit for the challenge response and as the exact length it must have.
     */
    public static final int CHALLENGE_BYTES = 32;
    /**
     * Also the exact length of tester tokens and returned grants, both checked by requireToken.
     */
    public static final int GRANT_BYTES = 16;

    /**
     * Every path is joined to the host and port of the validated preflight URL through
     * replacePath, so all requests go to the same origin.
     */
    private static final String CHALLENGE_PATH = "/api/v0280/auth/tester/challenge";
    private static final String PREFLIGHT_PATH = "/api/v0280/auth/preflight";
    private static final String ATTESTATION_PATH = "/api/v0280/auth/tester/preflight";
    private static final String KEY_CHALLENGE_PATH = "/api/v0280/fairplay/key/challenge";
    private static final String KEY_CONFIRM_PATH = "/api/v0280/fairplay/key/confirm";
    private static final String CHALLENGE_MEDIA_TYPE =
        "application/vnd.standleo.classic-tester-challenge-v1";
    private static final String ATTESTATION_MEDIA_TYPE =
        "application/vnd.standleo.classic-tester-attestation-v1";
    private static final String OCTET_STREAM = "application/octet-stream";
    private static final String DENIAL_MEDIA_TYPE =
        "application/vnd.standleo.classic-admission-denial-v1+json";
    /**
     * Leading word of the tester binding record, while AUTH_REQUEST_MAGIC leads the tester
     * request; both are written big-endian by DataOutputStream.
     */
    private static final int BINDING_MAGIC = 0x534C5442;
    private static final int AUTH_REQUEST_MAGIC = 0x534C5450;
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 10_000;
    /**
     * The build id pattern admits only 23-byte ids, well within this bound and within the one-byte
     * length field of each record.
     */
    private static final int MAX_BUILD_ID_BYTES = 64;
    /**
     * Caps error bodies read by post and the denial envelopes accepted by readDenial.
     */
    private static final int MAX_DENIAL_BYTES = 1024;
    /**
     * Written as a single byte right after the magic word in every binding and request.
     */
    private static final int PROTOCOL_VERSION = 1;

    /**
     * Typed refusal parsed from a denial envelope. Because it extends IOException, every catch
     * clause that handles it has to come before the broader IOException clause.
     */
    public static final class DenialException extends IOException {
        private static final long serialVersionUID = 1L;

        public final int httpStatus;
        public final String reason;
        public final String caseId;
        /**
         * Created only by readDenial, or by the exchange methods when a diagnostic case id
         * replaces the server's.
         */
        private DenialException(int httpStatus, String reason, String caseId) {
            super("Classic admission was denied.");
            this.httpStatus = httpStatus;
            this.reason = reason;
            this.caseId = caseId;
        }
    }

    /**
     * Snapshot of one POST. Its body can be zeroed in place by readDenial or requireMediaType, so
     * callers must take what they need before calling those.
     */
    private static final class Response {
        private final int status;
        private final String contentType;
        /**
         * Raw X-Classic-Capabilities header value, or null when the header is absent.
         */
        private final String capabilities;
        private final byte[] body;

        private Response(int status, byte[] body, String contentType, String capabilities) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
            this.capabilities = capabilities;
        }
    }

    /**
     * Cursor parser for the fixed denial JSON. Strings may hold only printable ASCII without
     * backslashes, so no escape handling is needed.
     */
    private static final class DenialReader {
        private final byte[] bytes;
        private int offset;

        DenialReader(byte[] bytes) { this.bytes = bytes; }

        /**
         * Skips the four JSON whitespace bytes: space, tab, carriage return and line feed.
         */
        private void space() {
            while (offset < bytes.length && (bytes[offset] == 0x20 || bytes[offset] == 0x09
                || bytes[offset] == 0x0d || bytes[offset] == 0x0a)) offset += 1;
        }

        /**
         * Consumes exactly one expected byte after any whitespace; reaching the end of input
         * counts as a mismatch.
         */
        void take(char expected) throws IOException {
            space();
            if (offset == bytes.length || bytes[offset++] != expected)
                throw new IOException("Malformed admission denial.");
        }

        /**
         * Reads one quoted string and leaves the cursor just past its closing quote.
         */
        String text() throws IOException {
            take('"');
            int start = offset;
            while (offset < bytes.length && bytes[offset] != '"') {
                int value = 0xff & bytes[offset++];
                // Refusing bytes outside 0x20–0x7e and the backslash makes US-ASCII decoding exact
                // and rules out escapes.
                if (value < 0x20 || value > 0x7e || value == '\\')
                    throw new IOException("Invalid admission denial text.");
            }
            if (offset == bytes.length) throw new IOException("Unterminated admission denial text.");
            // Traced for input "ab" at offset 0: start is 1, the loop stops at 3, the length is 3
            // − 1 = 2, and the offset moves to 4.
            return new String(bytes, start, offset++ - start, StandardCharsets.US_ASCII);
        }

        /**
         * Maps the bare literal null to Java null. Any value starting with 'n' has to be exactly
         * null, and everything else must be a quoted string.
         */
        String nullOrText() throws IOException {
            space();
            if (offset < bytes.length && bytes[offset] == 'n') {
                if (bytes.length - offset < 4 || bytes[offset + 1] != 'u'
                    || bytes[offset + 2] != 'l' || bytes[offset + 3] != 'l')
                    throw new IOException("Malformed admission denial null.");
                offset += 4;
                return null;
            }
            return text();
        }

        /**
         * Only whitespace may follow the closing brace.
         */
        void end() throws IOException {
            space();
            if (offset != bytes.length) throw new IOException("Trailing admission denial bytes.");
        }
    }

    /**
     * Set once the lifecycle callbacks are registered and never cleared, so each process registers
     * them only once.
     */
    private static boolean lifecycleRegistered;
    /**
     * The only proof that renews. An admission replaces it, and signOut, a rejected authentication
     * or end clear it.
     */
    private static ProofRenewal activeProof;

    /**
     * Shared by every renewal and by the foreground task, so all proof work runs in sequence.
     */
    private static final ScheduledThreadPoolExecutor PROOFS = proofExecutor();

    /**
     * Collapses bursts of resume events into at most one queued foreground task; the task resets
     * it in its finally block.
     */
    private static final AtomicBoolean foregroundQueued = new AtomicBoolean();

    private ClassicTesterAdmission() { }

    // Admits a tester token; the result is the HTTP status followed by the 16-byte grant.
    public static synchronized byte[] exchange(
        String preflightUrl,
        String buildId,
        byte[] token,
        long generation
    ) throws IOException, GeneralSecurityException {
        // Declared before the try so the finally block can close or zero whatever was created
        // before a failure.
        URL url = null;
        byte[] challenge = null;
        byte[] binding = null;
        byte[] envelope = null;
        byte[] request = null;
        byte[] authenticationGrant = null;
        byte[] tokenCopy = null;
        ClassicBuildAttestation.AttestedKey key = null;
        // Becomes true once the key is handed to the renewal, so the finally block leaves the key
        // open.
        boolean activated = false;
        try {
            // Zero is refused, so an active proof never carries generation 0, which capabilities
            // and completeAuthentication use for matching.
            if (generation == 0)
                throw new IllegalArgumentException("Missing admission generation.");
            url = requireCanonicalPreflightUrl(preflightUrl);
            byte[] buildIdBytes = requireBuildId(buildId);
            // Clears any earlier collector failure so the code read in the denial handler belongs
            // to this attempt only.
            ClassicApkIntegrity.clearCollectionFailure();
            requireToken(token);
            // Runs before any network call, so a missing Unity activity fails the admission early
            // with an IOException.
            registerProofLifecycle();
            // The binding and the request are built from this copy, which the finally block
            // zeroes; the caller's array is left as it was.
            tokenCopy = token.clone();
            Response challengeResponse = post(
                replacePath(url, CHALLENGE_PATH),
                CHALLENGE_MEDIA_TYPE,
                buildIdBytes,
                CHALLENGE_BYTES);
            // A non-empty body must be a valid denial envelope: it is either thrown as a
            // DenialException or rejected with an IOException. Only an empty body reaches the
            // return, for example status 503 yields 00 00 01 F7 followed by 16 zero bytes.
            if (challengeResponse.status != 200) {
                throwTypedDenial(challengeResponse);
                return encodeResult(challengeResponse.status, null);
            }
            // The match is exact, so a media type with parameters is refused as well.
            requireMediaType(challengeResponse, OCTET_STREAM);
            if (challengeResponse.body.length != CHALLENGE_BYTES)
                throw new IOException("Tester challenge response length is invalid.");
            challenge = challengeResponse.body;
            binding = encodeBinding(buildIdBytes, challenge, tokenCopy);
            // The returned key owns the envelope, which signs the binding of challenge, token copy
            // and build id.
            key = ClassicBuildAttestation.attest(binding);
            envelope = key.envelope;
            request = encodeAttestationRequest(
                buildIdBytes,
                tokenCopy,
                challenge,
                envelope);
            Response preflight = post(
                replacePath(url, ATTESTATION_PATH),
                ATTESTATION_MEDIA_TYPE,
                request,
                GRANT_BYTES);
            if (preflight.status != 200) {
                throwTypedDenial(preflight);
                return encodeResult(preflight.status, null);
            }
            requireMediaType(preflight, OCTET_STREAM);
            if (preflight.body.length != GRANT_BYTES)
                throw new IOException("Tester auth-grant response length is invalid.");
            authenticationGrant = preflight.body;
            // The grant must meet the token rules as well: 16 bytes of digits or uppercase
            // letters.
            requireToken(authenticationGrant);
            // A malformed capabilities header aborts the admission with an IOException, and the
            // finally block then closes the key.
            long capabilities = admissionCapabilities(preflight.capabilities);
            // The renewal starts with authenticationPending set, so capabilities returns 0 and
            // foreground resumes are ignored until completeAuthentication.
            ProofRenewal renewal =
                new ProofRenewal(url, buildId, key, generation, false, capabilities);
            // A new admission replaces any proof that is still active.
            if (activeProof != null) {
                activeProof.close();
            }
            activeProof = renewal;
            activated = true;
            // Clearing the local hands key ownership to the renewal; the later close of the key is
            // done by ProofRenewal.close.
            key = null;
            // A zero delay starts the first key proof at once on the proof thread.
            renewal.schedule(0);
            // encodeResult copies the grant into a new array before the finally block zeroes
            // authenticationGrant.
            return encodeResult(preflight.status, authenticationGrant);
        } catch (DenialException denial) {
            String diagnosticCaseId = null;
            // When the collector recorded a failure, a diagnostic is filed and its case id
            // replaces the server's. If filing fails, the original denial is rethrown unchanged.
            int collectionCode = ClassicApkIntegrity.collectionFailureCode();
            if (collectionCode != 0) {
                diagnosticCaseId = reportFailure(
                    url,
                    buildId,
                    "admission",
                    "collector",
                    collectionCode);
            }
            throw diagnosticCaseId == null ? denial : new DenialException(
                denial.httpStatus, denial.reason, diagnosticCaseId);
        } catch (IOException | GeneralSecurityException failure) {
            // Only attestation or envelope failures are filed, as kind "proof", and the code sent
            // may be 0; plain IOExceptions are rethrown without a report.
            if (failure instanceof GeneralSecurityException)
                reportFailure(
                    url,
                    buildId,
                    "admission",
                    "proof",
                    ClassicApkIntegrity.collectionFailureCode());
            throw failure;
        } finally {
            // The key is closed only when no renewal took it over.
            if (key != null && !activated) key.close();
            if (tokenCopy != null) Arrays.fill(tokenCopy, (byte) 0);
            if (challenge != null) Arrays.fill(challenge, (byte) 0);
            if (binding != null) Arrays.fill(binding, (byte) 0);
            if (envelope != null) Arrays.fill(envelope, (byte) 0);
            if (request != null) Arrays.fill(request, (byte) 0);
            if (authenticationGrant != null) Arrays.fill(authenticationGrant, (byte) 0);
        }
    }

    // Admits a Google sign-in code; only its SHA-256 digest enters the attested binding.
    public static synchronized byte[] exchangeGoogle(
        String preflightUrl,
        String buildId,
        byte[] code,
        long generation
    ) throws IOException, GeneralSecurityException {
        URL url = null;
        byte[] challenge = null;
        byte[] codeCopy = null;
        byte[] binding = null;
        byte[] envelope = null;
        byte[] request = null;
        byte[] authenticationGrant = null;
        ClassicBuildAttestation.AttestedKey key = null;
        // Plays the same role as in exchange: once it is set, the renewal owns the key.
        boolean activated = false;
        try {
            if (generation == 0)
                throw new IllegalArgumentException("Missing admission generation.");
            url = requireCanonicalPreflightUrl(preflightUrl);
            byte[] buildIdBytes = requireBuildId(buildId);
            ClassicApkIntegrity.clearCollectionFailure();
            // The length must fit the unsigned 16-bit field that encodeGoogleRequest writes; 4096
            // is well below 65535.
            if (code == null || code.length == 0 || code.length > 4096)
                throw new IllegalArgumentException("Invalid Google code length.");
            for (byte value : code) {
                // Allows only printable ASCII without space; bytes of 0x80 and above are negative
                // in Java and so also fail the lower bound.
                if (value < 0x21 || value > 0x7e)
                    throw new IllegalArgumentException("Invalid Google code encoding.");
            }
            registerProofLifecycle();
            codeCopy = code.clone();
            Response challengeResponse = post(
                replacePath(url, CHALLENGE_PATH),
                CHALLENGE_MEDIA_TYPE,
                buildIdBytes,
                CHALLENGE_BYTES);
            if (challengeResponse.status != 200) {
                throwTypedDenial(challengeResponse);
                return encodeResult(challengeResponse.status, null);
            }
            requireMediaType(challengeResponse, OCTET_STREAM);
            if (challengeResponse.body.length != CHALLENGE_BYTES)
                throw new IOException("Tester challenge response length is invalid.");
            challenge = challengeResponse.body;
            // The binding holds the 32-byte SHA-256 digest of the code instead of the code itself,
            // while the request below still carries the raw code.
            binding = encodeGoogleBinding(buildIdBytes, challenge, codeCopy);
            key = ClassicBuildAttestation.attest(binding);
            envelope = key.envelope;
            request = encodeGoogleRequest(buildIdBytes, codeCopy, challenge, envelope);
            // Google admissions use their own path and media type, but the same challenge step and
            // grant format.
            Response preflight = post(
                replacePath(url, "/api/v0280/auth/google/preflight"),
                "application/vnd.standleo.classic-google-admission-v1",
                request,
                GRANT_BYTES);
            if (preflight.status != 200) {
                throwTypedDenial(preflight);
                return encodeResult(preflight.status, null);
            }
            requireMediaType(preflight, OCTET_STREAM);
            if (preflight.body.length != GRANT_BYTES)
                throw new IOException("Tester auth-grant response length is invalid.");
            authenticationGrant = preflight.body;
            requireToken(authenticationGrant);
            long capabilities = admissionCapabilities(preflight.capabilities);
            // With the google flag set, later capabilities and completeAuthentication calls must
            // pass true, and a failure is reported through onGoogleProofFailure.
            ProofRenewal renewal =
                new ProofRenewal(url, buildId, key, generation, true, capabilities);
            // A new admission replaces any proof that is still active.
            if (activeProof != null) {
                activeProof.close();
            }
            activeProof = renewal;
            activated = true;
            key = null;
            renewal.schedule(0);
            return encodeResult(preflight.status, authenticationGrant);
        } catch (DenialException denial) {
            String diagnosticCaseId = null;
            int collectionCode = ClassicApkIntegrity.collectionFailureCode();
            if (collectionCode != 0) {
                diagnosticCaseId = reportFailure(
                    url,
                    buildId,
                    "admission",
                    "collector",
                    collectionCode);
            }
            throw diagnosticCaseId == null ? denial : new DenialException(
                denial.httpStatus, denial.reason, diagnosticCaseId);
        } catch (IOException | GeneralSecurityException failure) {
            if (failure instanceof GeneralSecurityException)
                reportFailure(
                    url,
                    buildId,
                    "admission",
                    "proof",
                    ClassicApkIntegrity.collectionFailureCode());
            throw failure;
        } finally {
            // Same cleanup as in exchange, with the code copy zeroed in place of the token copy.
            if (key != null && !activated) key.close();
            if (codeCopy != null) Arrays.fill(codeCopy, (byte) 0);
            if (challenge != null) Arrays.fill(challenge, (byte) 0);
            if (binding != null) Arrays.fill(binding, (byte) 0);
            if (envelope != null) Arrays.fill(envelope, (byte) 0);
            if (request != null) Arrays.fill(request, (byte) 0);
            if (authenticationGrant != null) Arrays.fill(authenticationGrant, (byte) 0);
        }
    }

    /**
     * Closes any active proof of either kind without checking its generation. The native failure
     * callback is not called, since close is used rather than end.
     */
    public static synchronized void signOut() throws GeneralSecurityException {
        // Detach first so no renewal picks the proof up while it closes.
        ProofRenewal renewal = activeProof;
        activeProof = null;
        if (renewal != null) renewal.close();
    }

    // Reports a proof that could not be renewed to native code.
    private static native void onProofFailure(
        long generation, int httpStatus, String reason, String caseId);
    /**
     * Google counterpart of onProofFailure; end picks between the two by the proof's google flag.
     */
    private static native void onGoogleProofFailure(
        long generation, int httpStatus, String reason, String caseId);

    // Capabilities of the matching active proof once its authentication is complete, else 0.
    public static synchronized long capabilities(long generation, boolean google) {
        ProofRenewal renewal = activeProof;
        // For example, after exchangeGoogle with generation 7 and header "5", capabilities(7,
        // true) returns 0 until completeAuthentication(7, true, true), and 5 after it, while
        // capabilities(7, false) stays 0.
        return renewal != null && renewal.generation == generation
            && renewal.google == google && !renewal.authenticationPending
            && !renewal.closed ? renewal.capabilities : 0;
    }

    // A rejected admission revokes only the matching proof.
    public static synchronized void completeAuthentication(
            long generation, boolean google, boolean accepted) throws GeneralSecurityException {
        ProofRenewal renewal = activeProof;
        // Calls that do not match, and any repeat call, are ignored, because the first matching
        // call clears the pending flag.
        if (renewal == null || renewal.generation != generation
                || renewal.google != google || !renewal.authenticationPending)
            return;
        // From here on, resuming the Unity activity triggers renewals and capabilities reports the
        // proof's value.
        renewal.authenticationPending = false;
        // A rejection closes the proof without calling the native failure callback.
        if (!accepted) {
            activeProof = null;
            renewal.close();
        }
    }

    // Bounded POST over the edge transport; redirects, caching and encoded bodies are refused.
    private static Response post(
        URL url,
        String mediaType,
        byte[] request,
        int responseLimit
    ) throws IOException {
        HttpsURLConnection connection = ClassicEdgeTransport.open(url);
        try {
            // Without redirects, a 3xx status is passed back to the caller as it is, and callers
            // treat any status other than 200 as a refusal.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", mediaType);
            // JSON requests ask for JSON; every binary request asks for an octet stream.
            connection.setRequestProperty("Accept", "application/json".equals(mediaType)
                ? "application/json" : OCTET_STREAM);
            // Fixed-length streaming sends an exact Content-Length instead of chunked encoding.
            connection.setFixedLengthStreamingMode(request.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(request);
                output.flush();
            }
            int status = connection.getResponseCode();
            if (status < 100 || status > 599)
                throw new IOException("Tester admission returned an invalid status.");
            // A 4xx or 5xx body comes from the error stream, which can be null; a null stream
            // gives an empty body.
            InputStream input =
                status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // Error bodies are limited to 1024 bytes and other bodies to the caller's limit; any
            // larger body throws.
            byte[] body = input == null ? new byte[0] : readBounded(
                input, status >= 400 ? MAX_DENIAL_BYTES : responseLimit);
            String encoding = connection.getHeaderField("Content-Encoding");
            if (encoding != null && !encoding.isEmpty()) {
                // The body is already read, so it is zeroed before the encoded response is
                // refused.
                Arrays.fill(body, (byte) 0);
                throw new IOException("Tester admission response is encoded.");
            }
            return new Response(status, body, connection.getHeaderField("Content-Type"),
                connection.getHeaderField("X-Classic-Capabilities"));
        } finally {
            // Disconnects on every path, including a failure while writing or reading.
            connection.disconnect();
        }
    }

    // A single daemon thread runs every key proof renewal.
    private static ScheduledThreadPoolExecutor proofExecutor() {
        // With a single worker thread, renewal runs never overlap, and a daemon thread does not
        // keep the process alive.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1,
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable work) {
                    Thread thread = new Thread(work, "Classic-KeyProof");
                    thread.setDaemon(true);
                    return thread;
                }
            });
        // requestRenewal cancels delayed runs often, and this policy drops the cancelled ones from
        // the queue instead of leaving them until their delay expires.
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }

    /**
     * Called only from the synchronized exchange methods, so the check and the set of
     * lifecycleRegistered happen under the class monitor.
     */
    private static void registerProofLifecycle() throws IOException {
        if (lifecycleRegistered) return;
        final Field field;
        Application application;
        try {
            // The public static field is read through reflection; the Field is kept so each resume
            // event can read it again.
            field = Class.forName("com.unity3d.player.UnityPlayer").getField("currentActivity");
            Activity activity = (Activity) field.get(null);
            application = activity == null ? null : activity.getApplication();
        } catch (ReflectiveOperationException failure) {
            throw new IOException("Classic Activity is unavailable.", failure);
        }
        if (application == null) throw new IOException("Classic Activity is unavailable.");
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) { }
            public void onActivityStarted(Activity activity) { }
            public void onActivityPaused(Activity activity) { }
            public void onActivityStopped(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            public void onActivityDestroyed(Activity activity) { }

            public void onActivityResumed(Activity activity) {
                final Object foreground;
                try {
                    foreground = field.get(null);
                } catch (IllegalAccessException failure) {
                    Log.e("ClassicFairPlay", "Key proof foreground Activity is unavailable");
                    return;
                }
                // Only a resume of the activity that the field currently holds counts, compared by
                // identity.
                if (activity != foreground) return;
                // If a foreground task is already queued, this resume adds nothing.
                if (!foregroundQueued.compareAndSet(false, true)) return;
                PROOFS.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Takes the class monitor before the renewal's own monitor inside
                            // requestRenewal, the same order used by end, signOut and the exchange
                            // methods.
                            synchronized (ClassicTesterAdmission.class) {
                                ProofRenewal renewal = activeProof;
                                // Returning to the Unity activity renews an authenticated proof at once.
                                if (renewal != null && !renewal.authenticationPending)
                                    renewal.requestRenewal();
                            }
                        } finally {
                            foregroundQueued.set(false);
                        }
                    }
                });
            }
        });
        // Set only after registration succeeds, so a failed attempt is retried on the next
        // admission.
        lifecycleRegistered = true;
    }

    /**
     * A scheduled task on the proof thread that owns the attested key from activation until close.
     * Each run proves the key once and then schedules the next run.
     */
    private static final class ProofRenewal implements Runnable {
        private final URL origin;
        private final String buildId;
        private final ClassicBuildAttestation.AttestedKey key;
        private final long generation;
        private final boolean google;
        private final long capabilities;
        /**
         * Volatile because the proof thread reads it while completeAuthentication writes it under
         * the class monitor.
         */
        private volatile boolean authenticationPending = true;
        /**
         * Future of the pending run, guarded by this object's monitor.
         */
        private ScheduledFuture<?> scheduled;
        /**
         * Elapsed-realtime of the last confirmed proof, 0 before the first one; it is only read
         * and written on the proof thread.
         */
        private long lastSuccess;
        /**
         * Written under this object's monitor and volatile so that the start of run sees the
         * change.
         */
        private volatile boolean closed;

        ProofRenewal(
            URL origin,
            String buildId,
            ClassicBuildAttestation.AttestedKey key,
            long generation,
            boolean google,
            long capabilities
        ) {
            this.origin = origin;
            this.buildId = buildId;
            this.key = key;
            this.generation = generation;
            this.google = google;
            this.capabilities = capabilities;
        }

        synchronized void schedule(int seconds) {
            scheduleMilliseconds(seconds * 1000L);
        }

        private synchronized void scheduleMilliseconds(long milliseconds) {
            // closed is checked under the same monitor that close uses, so once close has run
            // nothing is scheduled again.
            if (!closed) scheduled = PROOFS.schedule(this, milliseconds, TimeUnit.MILLISECONDS);
        }

        synchronized void requestRenewal() {
            if (closed) return;
            // Replace any pending delay with an immediate renewal.
            if (scheduled != null) scheduled.cancel(false);
            schedule(0);
        }

        // Idempotent, since several paths may close the same proof.
        synchronized void close() throws GeneralSecurityException {
            if (closed) return;
            closed = true;
            // Cancelling with interruption stops a pending run. A run already in progress finds
            // its rescheduling refused by the closed check and its end call ignored.
            if (scheduled != null) scheduled.cancel(true);
            // closed is already true, so if key.close throws, a later call does not try to close
            // the key again.
            key.close();
        }

        private void end(int httpStatus, String reason, String caseId) throws GeneralSecurityException {
            // Only the proof that is still active is revoked and reported.
            synchronized (ClassicTesterAdmission.class) {
                if (activeProof != this) return;
                activeProof = null;
                try {
                    // The native callback fires even when closing the key throws.
                    close();
                } finally {
                    if (google) onGoogleProofFailure(generation, httpStatus, reason, caseId);
                    else onProofFailure(generation, httpStatus, reason, caseId);
                }
            }
        }

        public void run() {
            synchronized (this) {
                if (closed) return;
            }
            int status = 0;
            String reason = null;
            String caseId = null;
            try {
                // Taken before any network call, so the next deadline counts from the start of
                // this run.
                long now = SystemClock.elapsedRealtime();
                byte[] integrityReport = ClassicApkIntegrity.collect(false);
                JSONObject request = new JSONObject().put("proofKeyId", key.keyId);
                // Snapshot of whether the admission was still unconfirmed when this run began.
                boolean guardedStart = authenticationPending;
                byte[] requestBytes = request.toString().getBytes(StandardCharsets.UTF_8);
                Response challengeResponse = post(replacePath(origin,
                    KEY_CHALLENGE_PATH), "application/json", requestBytes, 2048);
                // Returns null for an empty error body; a non-empty body that is not a valid
                // envelope throws an IOException, which leads to a retry in 5 seconds.
                DenialException denial = challengeResponse.status == 200
                    ? null : readDenial(challengeResponse);
                status = challengeResponse.status;
                // Before any success and while still pending, the server may not know the session
                // yet, so a 404 with no denial or with session.unknown is retried after 2 seconds
                // instead of ending the proof.
                if (status == 404 && lastSuccess == 0 && guardedStart && (denial == null
                        || "session.unknown".equals(denial.reason))) {
                    schedule(2);
                    return;
                }
                if (denial != null) throw denial;
                // A 403 or 404 with an empty body ends the proof under a fixed reason. Any other
                // non-200 status fails in json with an IOException and is retried.
                if (challengeResponse.status == 403 || challengeResponse.status == 404) {
                    Log.w("ClassicFairPlay", "Key proof session ended status=" + challengeResponse.status);
                    end(challengeResponse.status, challengeResponse.status == 404
                        ? "session.unknown" : "session.proof-denied", null);
                    return;
                }
                JSONObject challenge = json(challengeResponse);
                if (!"challenge".equals(challenge.getString("reason")))
                    throw new IOException("Invalid key challenge decision.");
                String payload = challenge.getString("payload");
                // Limits the Base64 text before decoding; an invalid encoding throws
                // IllegalArgumentException, which is also retried.
                if (payload.length() > 1024)
                    throw new IOException("Unbounded key challenge.");
                byte[] payloadBytes = Base64.decode(payload, Base64.NO_WRAP);
                // The limit of -1 keeps trailing empty fields, so the count of nine is exact.
                String[] fields = new String(payloadBytes, StandardCharsets.US_ASCII).split("\n", -1);
                // Fields 0, 2 and 4 must hold the domain tag, the fixed release string and this
                // key's id. Re-encoding the decoded bytes has to give back the same text, so only
                // canonical Base64 is accepted.
                if (fields.length != 9 || !"classic-fairplay-key-proof-v1".equals(fields[0])
                        || !key.keyId.equals(fields[4]) || !"0.28.0".equals(fields[2])
                        || !Base64.encodeToString(payloadBytes, Base64.NO_WRAP).equals(payload))
                    throw new IOException("Key challenge domain or identity differs.");
                byte[] signature = key.sign(payloadBytes);
                // The second signature covers renewalBinding of the payload and the integrity
                // report collected at the start of this run.
                byte[] integritySignature = key.sign(
                    ClassicApkIntegrity.renewalBinding(payloadBytes, integrityReport));
                JSONObject confirm = new JSONObject()
                    .put("proofKeyId", key.keyId)
                    .put("payload", payload)
                    .put("signature", Base64.encodeToString(signature, Base64.NO_WRAP))
                    .put("integrityReport", Base64.encodeToString(integrityReport, Base64.NO_WRAP))
                    .put("integritySignature",
                        Base64.encodeToString(integritySignature, Base64.NO_WRAP));
                byte[] confirmBytes = confirm.toString().getBytes(StandardCharsets.UTF_8);
                // The signatures are zeroed once they are Base64 text in the JSON body.
                Arrays.fill(signature, (byte) 0);
                Arrays.fill(integritySignature, (byte) 0);
                Response confirmResponse = post(replacePath(origin,
                    KEY_CONFIRM_PATH), "application/json", confirmBytes, 1024);
                DenialException confirmDenial = confirmResponse.status == 200
                    ? null : readDenial(confirmResponse);
                // An expired challenge is retried with a fresh one after two seconds.
                if (confirmResponse.status == 403 && (confirmDenial == null
                        || "proof.challenge-expired".equals(confirmDenial.reason))) {
                    Log.w("ClassicFairPlay", "Key proof not confirmed; requesting a fresh challenge");
                    schedule(2);
                    return;
                }
                // Any other confirm denial ends the proof; a 403 with an empty body was already
                // retried above.
                if (confirmDenial != null) throw confirmDenial;
                JSONObject receipt = json(confirmResponse);
                int renewAfter = receipt.getInt("renewAfterSeconds");
                // The renewal delay must be between 5 and 60 seconds; anything else counts as a
                // transient failure.
                if (!receipt.getBoolean("accepted") || !"confirmed".equals(receipt.getString("reason"))
                        || renewAfter < 5 || renewAfter > 60)
                    throw new IOException("Invalid key proof receipt.");
                lastSuccess = SystemClock.elapsedRealtime();
                // For example, with now = 100000 and renewAfter = 30, collectionAt is 130000; if
                // the run ends at 102000, the next run starts in 28000 ms, and at once if the
                // deadline has already passed.
                long collectionAt = now + renewAfter * 1_000L;
                ClassicApkIntegrity.prepareNextCollection(collectionAt);
                scheduleMilliseconds(
                    Math.max(0, collectionAt - SystemClock.elapsedRealtime()));
                return;
            } catch (DenialException denial) {
                status = denial.httpStatus;
                reason = denial.reason;
                caseId = denial.caseId;
            } catch (IOException | GeneralSecurityException | JSONException | IllegalArgumentException failure) {
                Log.w("ClassicFairPlay",
                    "Key proof unavailable type=" + failure.getClass().getSimpleName());
                schedule(5);
                return;
            }
            // A collector failure replaces the server's case id with a diagnostic case id,
            // provided one could be filed.
            int collectionCode = ClassicApkIntegrity.collectionFailureCode();
            if (collectionCode != 0) {
                String diagnosticCaseId =
                    reportFailure(origin, buildId, "renewal", "collector", collectionCode);
                if (diagnosticCaseId != null) caseId = diagnosticCaseId;
            }
            try {
                end(status, reason, caseId);
            } catch (GeneralSecurityException failure) {
                Log.e("ClassicFairPlay",
                    "Key cleanup failed type=" + failure.getClass().getSimpleName());
            }
        }

        /**
         * Requires status 200 and a Content-Type of exactly application/json, with or without ";
         * charset=utf-8".
         */
        private static JSONObject json(Response response) throws IOException, JSONException {
            if (response.status != 200)
                throw new IOException("Key proof HTTP status=" + response.status);
            if (!"application/json; charset=utf-8".equals(response.contentType)
                    && !"application/json".equals(response.contentType))
                throw new IOException("Key proof response is not JSON.");
            return new JSONObject(new String(response.body, StandardCharsets.UTF_8));
        }
    }

    /**
     * Files a diagnostic as best effort: a fresh challenge, then a JSON report. It returns the
     * case id, or null on any IO, JSON or argument failure.
     */
    private static String reportFailure(
        URL origin,
        String buildId,
        String phase,
        String kind,
        int checkCode
    ) {
        byte[] challenge = null;
        try {
            Response challengeResponse = post(replacePath(origin,
                CHALLENGE_PATH), CHALLENGE_MEDIA_TYPE, requireBuildId(buildId), CHALLENGE_BYTES);
            // Assigned before any check so the finally block zeroes it on every path.
            challenge = challengeResponse.body;
            requireMediaType(challengeResponse, OCTET_STREAM);
            // Any non-200 or wrongly sized challenge skips the report without throwing.
            if (challengeResponse.status != 200 || challenge.length != CHALLENGE_BYTES) {
                return null;
            }
            // Fixed schema; the path, hash and size fields are sent empty or as zero.
            JSONObject request = new JSONObject()
                .put("schemaVersion", 1)
                .put("buildId", buildId)
                .put("challenge", Base64.encodeToString(challenge, Base64.NO_WRAP))
                .put("platform", "android")
                .put("phase", phase)
                .put("kind", kind)
                .put("checkCode", checkCode)
                .put("path", "")
                .put("checkName", ClassicApkIntegrity.collectionCheckName())
                .put("expectedSha256", "")
                .put("actualSha256", "")
                .put("expectedBytes", 0)
                .put("actualBytes", 0)
                .put("changedPlistFields", 0);
            Response response = post(replacePath(origin, "/api/v0280/auth/client-diagnostic"),
                "application/json", request.toString().getBytes(StandardCharsets.UTF_8), 256);
            JSONObject receipt = ProofRenewal.json(response);
            String caseId = receipt.getString("caseId");
            // The receipt must hold exactly two keys, schemaVersion 1 and a caseId of 'D' followed
            // by 32 lowercase hex digits.
            if (receipt.length() != 2 || receipt.getInt("schemaVersion") != 1
                    || !caseId.matches("D[0-9a-f]{32}")) {
                throw new IOException("Invalid diagnostic receipt.");
            }
            Log.w("ClassicFairPlay",
                "Client diagnostic recorded caseId=" + caseId + " check=C" + checkCode);
            return caseId;
        } catch (IOException | JSONException | IllegalArgumentException failure) {
            Log.w("ClassicFairPlay",
                "Client diagnostic unavailable check=C" + checkCode);
            return null;
        } finally {
            if (challenge != null) Arrays.fill(challenge, (byte) 0);
        }
    }

    /**
     * Closes the input stream. With limit 16 the buffer holds 17 bytes, so a body that is too
     * large shows up in the first read that goes past 16.
     */
    private static byte[] readBounded(InputStream input, int limit) throws IOException {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream(limit)) {
            byte[] buffer = new byte[Math.min(1024, limit + 1)];
            int total = 0;
            for (int read; (read = source.read(buffer)) >= 0;) {
                total += read;
                // The check comes before the write, so the output never holds more than limit
                // bytes.
                if (total > limit) throw new IOException("Tester admission response exceeds its bound.");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * Layout: 4-byte magic, version byte, build id length byte, two zero bytes, 32-byte challenge,
     * 16-byte token, then the build id; 56 + 23 = 79 bytes for a valid id.
     */
    private static byte[] encodeBinding(
        byte[] buildIdBytes,
        byte[] challenge,
        byte[] token
    ) throws IOException {
        ByteArrayOutputStream output =
            new ByteArrayOutputStream(56 + buildIdBytes.length);
        DataOutputStream stream = new DataOutputStream(output);
        stream.writeInt(BINDING_MAGIC);
        stream.writeByte(PROTOCOL_VERSION);
        stream.writeByte(buildIdBytes.length);
        stream.writeShort(0);
        stream.write(challenge);
        stream.write(token);
        stream.write(buildIdBytes);
        stream.flush();
        return output.toByteArray();
    }

    private static byte[] encodeAttestationRequest(
        byte[] buildIdBytes,
        byte[] token,
        byte[] challenge,
        byte[] envelope
    ) throws IOException, GeneralSecurityException {
        // The envelope must hold 1 to MAX_ENVELOPE_BYTES (132096) bytes; its length goes into the
        // request as a 4-byte int.
        if (envelope.length == 0 || envelope.length > ClassicBuildAttestation.MAX_ENVELOPE_BYTES)
            throw new GeneralSecurityException("Tester attestation envelope length is invalid.");
        // 8 header bytes + 16 token + 32 challenge + 4 envelope length = 60, followed by the build
        // id and the envelope.
        ByteArrayOutputStream output =
            new ByteArrayOutputStream(60 + buildIdBytes.length + envelope.length);
        DataOutputStream stream = new DataOutputStream(output);
        stream.writeInt(AUTH_REQUEST_MAGIC);
        stream.writeByte(PROTOCOL_VERSION);
        stream.writeByte(buildIdBytes.length);
        stream.writeShort(0);
        stream.write(token);
        stream.write(challenge);
        stream.writeInt(envelope.length);
        stream.write(buildIdBytes);
        stream.write(envelope);
        stream.flush();
        return output.toByteArray();
    }

    /**
     * Same header as the tester binding under its own magic, then the challenge and the 32-byte
     * code digest: 8 + 32 + 32 = 72 plus the build id.
     */
    private static byte[] encodeGoogleBinding(
        byte[] buildIdBytes,
        byte[] challenge,
        byte[] code
    ) throws IOException, GeneralSecurityException {
        ByteArrayOutputStream output =
            new ByteArrayOutputStream(72 + buildIdBytes.length);
        DataOutputStream stream = new DataOutputStream(output);
        stream.writeInt(0x534C4742);
        stream.writeByte(PROTOCOL_VERSION);
        stream.writeByte(buildIdBytes.length);
        stream.writeShort(0);
        stream.write(challenge);
        stream.write(MessageDigest.getInstance("SHA-256").digest(code));
        stream.write(buildIdBytes);
        stream.flush();
        return output.toByteArray();
    }

    /**
     * Carries no token. The code length goes into the header's 16-bit slot, giving 8 + 32 + 4 = 44
     * fixed bytes, followed by the build id, the code and the envelope.
     */
    private static byte[] encodeGoogleRequest(
        byte[] buildIdBytes,
        byte[] code,
        byte[] challenge,
        byte[] envelope
    ) throws IOException, GeneralSecurityException {
        if (envelope.length == 0 || envelope.length > ClassicBuildAttestation.MAX_ENVELOPE_BYTES)
            throw new GeneralSecurityException("Invalid Google proof length.");
        ByteArrayOutputStream output =
            new ByteArrayOutputStream(44 + buildIdBytes.length + code.length + envelope.length);
        DataOutputStream stream = new DataOutputStream(output);
        stream.writeInt(0x534C4750);
        stream.writeByte(PROTOCOL_VERSION);
        stream.writeByte(buildIdBytes.length);
        stream.writeShort(code.length);
        stream.write(challenge);
        stream.writeInt(envelope.length);
        stream.write(buildIdBytes);
        stream.write(code);
        stream.write(envelope);
        stream.flush();
        return output.toByteArray();
    }

    /**
     * A null grant is written as 16 zero bytes, so the result is always 20 bytes when this
     * returns.
     */
    private static byte[] encodeResult(int status, byte[] authenticationGrant) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(RESULT_BYTES);
        DataOutputStream stream = new DataOutputStream(output);
        stream.writeInt(status);
        if (authenticationGrant == null) stream.write(new byte[GRANT_BYTES]);
        else stream.write(authenticationGrant);
        stream.flush();
        byte[] result = output.toByteArray();
        if (result.length != RESULT_BYTES)
            throw new IOException("Tester admission result length is invalid.");
        return result;
    }

    /**
     * Accepts only https on port 2445 with the exact preflight path and host, and with no user
     * info, query or fragment.
     */
    private static URL requireCanonicalPreflightUrl(String rawUrl) throws IOException {
        if (rawUrl == null || rawUrl.length() > 2048) {
            throw new IOException("Tester preflight URL is missing or unbounded.");
        }
        URL parsed = new URL(rawUrl);
        if (!"https".equals(parsed.getProtocol()) || parsed.getPort() != 2445
                || parsed.getUserInfo() != null || parsed.getQuery() != null
                || parsed.getRef() != null || !PREFLIGHT_PATH.equals(parsed.getPath())
                || !"edge.classic-admission.example".equals(parsed.getHost())) {
            throw new IOException("Tester preflight URL is not canonical HTTPS.");
        }
        // Host characters are also limited to lowercase letters, digits, dots and hyphens.
        for (int index = 0; index < parsed.getHost().length(); index++) {
            char value = parsed.getHost().charAt(index);
            if ((value < 'a' || value > 'z') && (value < '0' || value > '9')
                && value != '.' && value != '-')
                throw new IOException("Tester preflight host is invalid.");
        }
        return parsed;
    }

    /**
     * Keeps the scheme, host and port and replaces everything after them with the given path.
     */
    private static URL replacePath(URL original, String path) throws IOException {
        return new URL("https", original.getHost(), original.getPort(), path);
    }

    private static byte[] requireBuildId(String buildId) {
        // Only ids of the form classic0280-tester-NNNN or classic0280-public-NNNN pass, each 23
        // ASCII bytes.
        if (buildId == null || !buildId.matches("classic0280-(tester|public)-[0-9]{4}"))
            throw new IllegalArgumentException("Tester build id is invalid.");
        byte[] bytes = buildId.getBytes(StandardCharsets.US_ASCII);
        if (bytes.length == 0 || bytes.length > MAX_BUILD_ID_BYTES)
            throw new IllegalArgumentException("Tester build id is unbounded.");
        return bytes;
    }

    /**
     * Exactly 16 bytes, each a digit or an uppercase ASCII letter.
     */
    private static void requireToken(byte[] token) {
        if (token == null || token.length != GRANT_BYTES)
            throw new IllegalArgumentException("Classic token length is invalid.");
        for (byte value : token) {
            if ((value < '0' || value > '9') && (value < 'A' || value > 'Z'))
                throw new IllegalArgumentException("Classic token is not canonical.");
        }
    }

    /**
     * Returns normally only for an empty body; any other body becomes a DenialException or an
     * IOException.
     */
    private static void throwTypedDenial(Response response) throws IOException {
        DenialException denial = readDenial(response);
        if (denial != null) throw denial;
    }

    /**
     * Accepts only statuses 400, 401, 403, 404, 423 and 426, a body of at most 1024 bytes and the
     * denial media type. Any body it does not accept is refused with an IOException.
     */
    private static DenialException readDenial(Response response) throws IOException {
        if (response.body.length == 0) return null;
        try {
            if ((response.status != 400 && response.status != 401 && response.status != 403
                    && response.status != 404 && response.status != 423
                    && response.status != 426)
                    || response.body.length > MAX_DENIAL_BYTES
                    || (!DENIAL_MEDIA_TYPE.equals(response.contentType)
                    && !(DENIAL_MEDIA_TYPE + "; charset=utf-8").equals(
                    response.contentType))) {
                throw new IOException("Invalid admission denial envelope.");
            }
            DenialReader reader = new DenialReader(response.body);
            reader.take('{');
            int seen = 0;
            String reason = null;
            String caseId = null;
            // Exactly three fields in any order. Bits 1, 2 and 4 mark schemaVersion, reason and
            // caseId, so a duplicate is refused and a full set gives 7.
            for (int index = 0; index < 3; index++) {
                if (index != 0) reader.take(',');
                String name = reader.text();
                reader.take(':');
                int field;
                if ("schemaVersion".equals(name)) {
                    // schemaVersion must be the single digit 1; a value such as 10 then fails at
                    // the next expected comma or brace.
                    reader.take('1');
                    field = 1;
                } else if ("reason".equals(name)) {
                    reason = reader.text();
                    field = 2;
                } else if ("caseId".equals(name)) {
                    caseId = reader.nullOrText();
                    field = 4;
                } else {
                    throw new IOException("Unknown admission denial field.");
                }
                if ((seen & field) != 0)
                    throw new IOException("Duplicate admission denial field.");
                seen |= field;
            }
            reader.take('}');
            reader.end();
            if (seen != 7 || reason == null || !reason.matches("[A-Za-z0-9._-]{1,96}")
                    || (caseId != null && !caseId.matches("[A-Za-z0-9._-]{1,128}")))
                throw new IOException("Invalid admission denial identifiers.");
            return new DenialException(response.status, reason, caseId);
        } finally {
            // The body is zeroed whether parsing succeeds or fails.
            Arrays.fill(response.body, (byte) 0);
        }
    }

    private static void requireMediaType(Response response, String expected) throws IOException {
        // On a mismatch the body is zeroed before throwing.
        if (!expected.equals(response.contentType)) {
            Arrays.fill(response.body, (byte) 0);
            throw new IOException("Tester admission response media type is invalid.");
        }
    }

    /**
     * An absent header means 0. Otherwise 1 to 10 digits with no leading zero, at most 4294967295;
     * "4294967296" matches the pattern but is refused as too large.
     */
    private static long admissionCapabilities(String header) throws IOException {
        if (header == null) return 0;
        if (!header.matches("[1-9][0-9]{0,9}"))
            throw new IOException("Invalid admission capabilities.");
        long value = Long.parseLong(header);
        if (value > 0xffffffffL) throw new IOException("Unsupported admission capabilities.");
        return value;
    }
}
