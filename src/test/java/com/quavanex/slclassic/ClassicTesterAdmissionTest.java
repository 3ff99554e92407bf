/*
 * Runs tester and Google admissions of ClassicTesterAdmission against the edge server and checks
 * what follows from them. The plug-in proves the key after admission and again when the Activity
 * resumes, and reports capabilities once authentication completes. It also raises denials and
 * files diagnostics when integrity collection fails. Each test starts with one admitted token, one
 * admitted Google code, capabilities 5, a signed package and a cleared lifecycleRegistered flag,
 * and signOut afterwards ends any proof still running. The private parsers readDenial and
 * readBounded are reached by reflection.
 */
package com.quavanex.slclassic;

import static game.ClassicGameExample.BUILD_ID;
import static game.ClassicGameExample.PREFLIGHT;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import edge.ClassicEdgeServer;
import game.ClassicGameExample;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ClassicTesterAdmissionTest {
    /**
     * Sixteen upper-case characters, the token admitted in setUp. The lower-case form of the same
     * token is refused with IllegalArgumentException.
     */
    private static final byte[] TOKEN = "TESTER0000000001".getBytes(US_ASCII);
    /**
     * readDenial accepts a body only under this exact content type. A plain application/json body
     * with the same fields is refused.
     */
    private static final String DENIAL = "application/vnd.standleo.classic-admission-denial-v1+json";
    private ActivityController<Activity> game;
    private File apk;

    @Before
    public void setUp() throws Exception {
        ClassicEdgeServer.start();
        ClassicEdgeServer.admitTesters("TESTER0000000001");
        ClassicEdgeServer.admitGoogleCodes("4/0AfJohXn-google-code");
        ClassicEdgeServer.capabilities("5");
        game = ClassicGameExample.startGame();
        apk = ClassicGameExample.installPackage(true);
        // The game's process has one Application, on which the plug-in registers its lifecycle
        // callbacks at the first admission; Robolectric gives each test a new one, so each test
        // starts as a new process would.
        Field registered = ClassicTesterAdmission.class.getDeclaredField("lifecycleRegistered");
        registered.setAccessible(true);
        registered.set(null, false);
    }

    @After
    public void tearDown() throws Exception {
        ClassicTesterAdmission.signOut();
    }

    /** The key id of the newest session, once the stand-in has confirmed its first proof. */
    private static String confirmedKey(byte[] result) throws Exception {
        // The first four bytes are a big-endian status. The next sixteen must equal the grant that
        // the server stored for its newest session, which is why newestKey can find this
        // admission's key.
        assertEquals(200, ByteBuffer.wrap(result).getInt());
        String key = ClassicGameExample.newestKey();
        assertEquals(ClassicEdgeServer.sessions().get(key), new String(result, 4, 16, US_ASCII));
        assertTrue(ClassicGameExample.waitFor(() -> ClassicEdgeServer.confirmations(key) >= 1));
        return key;
    }

    @Test
    public void testerAdmissionProvesTheKeyAgainOnResumeAndGivesCapabilities() throws Exception {
        String key = confirmedKey(ClassicTesterAdmission.exchange(PREFLIGHT, BUILD_ID, TOKEN, 7));
        // Capabilities stay 0 until completeAuthentication accepts the admission. Pausing and
        // resuming the Activity makes the plug-in send a second proof. Asking with the Google flag
        // set gives 0 for a tester admission.
        assertEquals(0, ClassicTesterAdmission.capabilities(7, false));
        ClassicTesterAdmission.completeAuthentication(7, false, true);
        game.pause().resume();
        assertTrue(ClassicGameExample.waitFor(() -> ClassicEdgeServer.confirmations(key) >= 2));
        assertEquals(5, ClassicTesterAdmission.capabilities(7, false));
        assertEquals(0, ClassicTesterAdmission.capabilities(7, true));
    }

    @Test
    public void googleAdmissionProvesTheKeyAndGivesCapabilities() throws Exception {
        confirmedKey(ClassicTesterAdmission.exchangeGoogle(
            PREFLIGHT, BUILD_ID, "4/0AfJohXn-google-code".getBytes(US_ASCII), 8));
        assertEquals(0, ClassicTesterAdmission.capabilities(8, true));
        ClassicTesterAdmission.completeAuthentication(8, true, true);
        assertEquals(5, ClassicTesterAdmission.capabilities(8, true));
    }

    @Test
    public void unknownTokenIsDenied() {
        // The server checks the key proof and the integrity report before the token, so an unknown
        // token is denied only after a valid proof, and the denial carries no case id.
        ClassicTesterAdmission.DenialException denial = assertThrows(
            ClassicTesterAdmission.DenialException.class, () -> ClassicTesterAdmission.exchange(
                PREFLIGHT, BUILD_ID, "UNKNOWN000000000".getBytes(US_ASCII), 7));
        assertEquals(403, denial.httpStatus);
        assertEquals("tester.unknown", denial.reason);
        assertNull(denial.caseId);
    }

    @Test
    public void failedIntegrityCollectionReportsADiagnostic() throws Exception {
        // Reinstalling unsigned after setUp makes collection fail. The denial then arrives with a
        // case id under which the server recorded a collector diagnostic for a package.signer
        // check.
        ClassicGameExample.installPackage(false);
        ClassicTesterAdmission.DenialException denial = assertThrows(
            ClassicTesterAdmission.DenialException.class,
            () -> ClassicTesterAdmission.exchange(PREFLIGHT, BUILD_ID, TOKEN, 7));
        assertEquals("integrity.unavailable", denial.reason);
        assertNotNull(denial.caseId);
        JSONObject report = ClassicEdgeServer.diagnostics().get(denial.caseId);
        assertEquals("collector", report.getString("kind"));
        assertTrue(report.getString("checkName").startsWith("package.signer"));
    }

    @Test
    public void revokedSessionEndsTheProofAtTheNextRenewal() throws Exception {
        String key = confirmedKey(ClassicTesterAdmission.exchange(PREFLIGHT, BUILD_ID, TOKEN, 9));
        ClassicTesterAdmission.completeAuthentication(9, false, true);
        // After revoke, the next key challenge is answered 403 session.revoked. The plug-in logs
        // it as "proofFailure <admission> <status> <reason> <caseId>", here with caseId null, and
        // capabilities drop to 0.
        ClassicEdgeServer.revoke(key);
        game.pause().resume();
        assertTrue(ClassicGameExample.waitFor(() ->
            ClassicGameExample.nativeLines().contains("proofFailure 9 403 session.revoked null")));
        assertEquals(0, ClassicTesterAdmission.capabilities(9, false));
    }

    @Test
    public void renewalWithAFailedCollectionEndsWithADiagnostic() throws Exception {
        confirmedKey(ClassicTesterAdmission.exchange(PREFLIGHT, BUILD_ID, TOKEN, 12));
        ClassicTesterAdmission.completeAuthentication(12, false, true);
        // Deleting the native library after admission makes the next renewal's collection fail.
        // The case id is the fifth space-separated field of the last native line, and the server
        // recorded that diagnostic with phase renewal.
        assertTrue(new File(apk.getParentFile(), "lib/libclassic0280.so").delete());
        game.pause().resume();
        assertTrue(ClassicGameExample.waitFor(() -> ClassicGameExample.nativeLines().stream()
            .anyMatch(line -> line.matches("proofFailure 12 403 integrity.unavailable D.*"))));
        List<String> lines = ClassicGameExample.nativeLines();
        String caseId = lines.get(lines.size() - 1).split(" ")[4];
        assertEquals("renewal", ClassicEdgeServer.diagnostics().get(caseId).getString("phase"));
    }

    @Test
    public void rejectedAuthenticationAndSignOutEndTheProof() throws Exception {
        String rejected = confirmedKey(ClassicTesterAdmission.exchange(PREFLIGHT, BUILD_ID, TOKEN, 10));
        // Completing with false ends the first admission's proof, and signOut ends the second.
        // After a resume, each session still has only the confirmation it got at admission.
        ClassicTesterAdmission.completeAuthentication(10, false, false);
        assertEquals(0, ClassicTesterAdmission.capabilities(10, false));
        String signedOut = confirmedKey(ClassicTesterAdmission.exchange(PREFLIGHT, BUILD_ID, TOKEN, 11));
        ClassicTesterAdmission.completeAuthentication(11, false, true);
        ClassicTesterAdmission.signOut();
        assertEquals(0, ClassicTesterAdmission.capabilities(11, false));
        game.pause().resume();
        // A fixed wait, since the test expects nothing to happen and there is no condition for
        // waitFor to poll.
        Thread.sleep(1_000);
        assertEquals(1, ClassicEdgeServer.confirmations(rejected));
        assertEquals(1, ClassicEdgeServer.confirmations(signedOut));
    }

    @Test
    public void admissionRefusesAnythingButTheCanonicalRequest() {
        // Each URL differs from PREFLIGHT in one part: the http scheme, the default port, another
        // host or an added query. Each is refused with IOException, while a beta build id and a
        // lower-case token are refused as bad arguments.
        for (String url : new String[] {
                "http://edge.classic-admission.example:2445/api/v0280/auth/preflight",
                "https://edge.classic-admission.example/api/v0280/auth/preflight",
                "https://other.classic-admission.example:2445/api/v0280/auth/preflight",
                PREFLIGHT + "?next=1"}) {
            assertThrows(url, IOException.class,
                () -> ClassicTesterAdmission.exchange(url, BUILD_ID, TOKEN, 7));
        }
        assertThrows(IllegalArgumentException.class, () -> ClassicTesterAdmission.exchange(
            PREFLIGHT, "classic0280-beta-0001", TOKEN, 7));
        assertThrows(IllegalArgumentException.class, () -> ClassicTesterAdmission.exchange(
            PREFLIGHT, BUILD_ID, "tester0000000001".getBytes(US_ASCII), 7));
    }

    @Test
    public void malformedCapabilitiesAreRefused() {
        // "05" has a leading zero, and 4294967296 is 2^32, one past the largest unsigned 32-bit
        // value. Each makes exchange throw an IOException whose message names capabilities.
        for (String value : new String[] {"05", "4294967296"}) {
            ClassicEdgeServer.capabilities(value);
            IOException failure = assertThrows(IOException.class,
                () -> ClassicTesterAdmission.exchange(PREFLIGHT, BUILD_ID, TOKEN, 7));
            assertTrue(failure.getMessage().contains("capabilities"));
        }
    }

    /**
     * Unwraps InvocationTargetException so that assertThrows sees the exception type thrown by the
     * private method itself.
     */
    private static Object call(String name, Class<?>[] types, Object... arguments)
            throws Throwable {
        Method method = ClassicTesterAdmission.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        try {
            return method.invoke(null, arguments);
        } catch (InvocationTargetException failure) {
            throw failure.getCause();
        }
    }

    /**
     * Builds the private Response through its (int, byte[], String, String) constructor, with
     * status 403 and the last argument null, and passes it to readDenial.
     */
    private static Object denial(String contentType, String body) throws Throwable {
        Class<?> response = Class.forName(ClassicTesterAdmission.class.getName() + "$Response");
        Constructor<?> constructor = response.getDeclaredConstructor(
            int.class, byte[].class, String.class, String.class);
        constructor.setAccessible(true);
        return call("readDenial", new Class<?>[] {response},
            constructor.newInstance(403, body.getBytes(US_ASCII), contentType, null));
    }

    @Test
    public void onlyWellFormedDenialsAndBoundedResponsesAreRead() throws Throwable {
        // readDenial returns, rather than throws, the DenialException for a well-formed body, and
        // the field order and spacing do not matter. An extra field, a repeated field, the wrong
        // content type or schemaVersion 10 each make it throw IOException.
        ClassicTesterAdmission.DenialException typed = (ClassicTesterAdmission.DenialException)
            denial(DENIAL, "{\"reason\":\"tester.unknown\", \"caseId\":\"D1\",\"schemaVersion\":1}");
        assertEquals("D1", typed.caseId);
        for (String[] bad : new String[][] {
                {DENIAL, "{\"schemaVersion\":1,\"reason\":\"a\",\"caseId\":null,\"extra\":1}"},
                {DENIAL, "{\"schemaVersion\":1,\"reason\":\"a\",\"reason\":\"b\"}"},
                {"application/json", "{\"schemaVersion\":1,\"reason\":\"a\",\"caseId\":null}"},
                {DENIAL, "{\"schemaVersion\":10,\"reason\":\"a\",\"caseId\":null}"}}) {
            assertThrows(bad[1], IOException.class, () -> denial(bad[0], bad[1]));
        }
        Class<?>[] types = {InputStream.class, int.class};
        // readBounded accepts a stream exactly as long as the limit, 32 bytes here, and throws
        // IOException at 33.
        assertEquals(32, ((byte[]) call("readBounded", types,
            new ByteArrayInputStream(new byte[32]), 32)).length);
        assertThrows(IOException.class,
            () -> call("readBounded", types, new ByteArrayInputStream(new byte[33]), 32));
    }
}
