// Plays the game's part, and Android's, so that a new user can start the plug-in and see each
// job work: run it with `mvn -B test -Dtest=ClassicGameExample` (inputs in README.md). Tests share
// its host set-up. It asserts nothing.
package game;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import com.quavanex.slclassic.ClassicBattlePassCheckout;
import com.quavanex.slclassic.ClassicBootstrap;
import com.quavanex.slclassic.ClassicTesterAdmission;
import com.unity3d.player.UnityPlayer;

import edge.ClassicEdgeServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs under Robolectric, which simulates the Activity, main Looper, package manager, log and
 * toasts inside the JVM. The static helpers hold no instance state, so the plug-in's tests call
 * them directly.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassicGameExample {
    /**
     * The only preflight URL the admission accepts. An http scheme, a missing port, another host
     * or an added query each make exchange throw IOException. The catalog and checkout calls below
     * are given the same URL.
     */
    public static final String PREFLIGHT =
        "https://edge.classic-admission.example:2445/api/v0280/auth/preflight";
    /**
     * Has the form the edge server's challenge accepts: classic0280-, then tester or public, then
     * four digits. A beta build id is refused with IllegalArgumentException.
     */
    public static final String BUILD_ID = "classic0280-tester-0001";
    private static final String[] PRODUCTS =
        {"battle_pass", "battle_pass_levels_100", "battle_pass_levels_150"};

    @Test
    public void play() throws Exception {
        // Every input can be overridden with a -D system property. The default ticket is 43
        // characters long, the length the checkout accepts; a 42-byte ticket is refused with
        // feedback 1.
        String token = System.getProperty("classic.token", "TESTER0000000001");
        String ticket = System.getProperty("classic.ticket",
            "Example_session_ticket-0123456789abcdefghij");
        String product = System.getProperty("classic.product", "battle_pass");
        // The server is set up before any request is made. start does nothing after its first call
        // in the JVM, and admitTesters replaces the whole list, so classic.testers=A,B admits
        // exactly A and B.
        ClassicEdgeServer.start();
        ClassicEdgeServer.admitTesters(
            System.getProperty("classic.testers", "TESTER0000000001").split(","));
        ClassicEdgeServer.capabilities("5");
        ClassicEdgeServer.catalog(true,
            Boolean.parseBoolean(System.getProperty("classic.testPayment", "true")));
        // Set before the catalog loads, because the price text follows the default language: the
        // checkout test reads $14.99 in US English and a rouble price in Russian.
        Locale.setDefault(new Locale(System.getProperty("classic.language", "en")));
        startGame();
        installPackage(true);
        System.out.println("native client ready");

        try {
            // The last argument names this admission again in completeAuthentication and
            // capabilities. The result is a big-endian int status followed by the 16-character
            // grant.
            byte[] result = ClassicTesterAdmission.exchange(PREFLIGHT, BUILD_ID,
                token.getBytes(US_ASCII), 1);
            System.out.println("admitted: status " + ByteBuffer.wrap(result).getInt()
                + ", grant " + new String(result, 4, 16, US_ASCII));
            String key = newestKey();
            // The key proof is sent in the background after exchange returns, so this polls until
            // the server has counted one.
            waitFor(() -> ClassicEdgeServer.confirmations(key) > 0);
            System.out.println("key proof confirmed: " + ClassicEdgeServer.confirmations(key));
            // Capabilities for this admission stay 0 until completeAuthentication is called with
            // true as its last argument.
            ClassicTesterAdmission.completeAuthentication(1, false, true);
            System.out.println("capabilities: " + ClassicTesterAdmission.capabilities(1, false));
        } catch (ClassicTesterAdmission.DenialException denial) {
            System.out.println("admission denied: status " + denial.httpStatus + ", reason "
                + denial.reason + ", case id " + denial.caseId);
        }

        loadCatalog();
        System.out.println("catalog state: " + ClassicBattlePassCheckout.catalogState());
        for (String id : PRODUCTS)
            System.out.println("price of " + id + ": " + ClassicBattlePassCheckout.price(id));

        System.out.println("checkout of " + product + " started: " + checkout(ticket, product, 2));
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("store page opened: " + (store == null ? "none" : store.getDataString()));
        for (String line : nativeLines()) System.out.println("native: " + line);

        ClassicTesterAdmission.signOut();
        System.out.println("signed out");
    }

    /** The key id of the edge server's newest session. */
    public static String newestKey() {
        // sessions() keeps admission order, so the last key is the newest session. With no session
        // yet, get(-1) throws IndexOutOfBoundsException.
        List<String> keys = new ArrayList<>(ClassicEdgeServer.sessions().keySet());
        return keys.get(keys.size() - 1);
    }

    /** Requests the battle pass catalog and waits until the request has finished. */
    public static void loadCatalog() throws InterruptedException {
        // The revision is read before the request so that any change marks the end. If no change
        // comes, waitFor gives up after ten seconds and this returns anyway.
        long revision = ClassicBattlePassCheckout.catalogRevision();
        ClassicBattlePassCheckout.requestCatalog(PREFLIGHT);
        waitFor(() -> ClassicBattlePassCheckout.catalogRevision() != revision);
    }

    /**
     * Binds the ticket and buys the product, idling the main Looper until the checkout has ended;
     * returns whether it started.
     */
    public static boolean checkout(String ticket, String product, long generation)
            throws Exception {
        ClassicBattlePassCheckout.bind(ticket.getBytes(US_ASCII));
        boolean started = ClassicBattlePassCheckout.startWithResult(
            PREFLIGHT, ticket.getBytes(US_ASCII), product, generation);
        waitFor(() -> {
            // Robolectric runs main-thread work only when the Looper is idled. Each poll idles it
            // so that posted work, such as the toast or the store Activity, runs before the log is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            return nativeLines().stream()
                .anyMatch(line -> line.startsWith("uiFinished " + generation + " "));
        });
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    /** Sets the game's Activity into UnityPlayer and loads the native client. */
    public static ActivityController<Activity> startGame() {
        // setup() takes the Activity through create, start and resume. Tests call pause().resume()
        // on the returned controller to make the plug-in renew its key proof.
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        UnityPlayer.currentActivity = game.get();
        ClassicBootstrap.start();
        ClassicBootstrap.awaitReady();
        return game;
    }

    /** Installs the game's package as Android would: a signer, a version, the APK and its library. */
    public static File installPackage(boolean signed) throws IOException {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        PackageInfo info = shadowOf(context.getPackageManager())
            .getInternalMutablePackageInfo(context.getPackageName());
        SigningInfo signing = new SigningInfo();
        // Left unsigned, signingInfo has no signatures. The integrity tests use this to make
        // collection fail, which gives a report with byte 5 set to 1.
        if (signed) shadowOf(signing).setSignatures(new Signature[] {new Signature("0a1b2c3d")});
        info.signingInfo = signing;
        info.setLongVersionCode(280);
        // Each call writes into a fresh temp directory and repoints sourceDir and nativeLibraryDir
        // there. A second call therefore replaces the first package rather than editing it.
        File folder = Files.createTempDirectory("classic-apk").toFile();
        File apk = new File(folder, "base.apk");
        File lib = new File(folder, "lib");
        lib.mkdir();
        writeApk(apk, "");
        Files.write(new File(lib, "libclassic0280.so").toPath(), new byte[] {0x7f, 'E', 'L', 'F'});
        ApplicationInfo application = context.getApplicationInfo();
        application.sourceDir = apk.getPath();
        application.nativeLibraryDir = lib.getPath();
        return apk;
    }

    /** Writes the APK's executable entries, each holding its name and the given build. */
    public static void writeApk(File apk, String build) throws IOException {
        // Every entry holds its own name plus build, so writing with " changed" instead of ""
        // alters all four entries. The integrity test needs that change to see a new measurement.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String name : new String[] {"AndroidManifest.xml", "classes.dex",
                    "assets/bin/Data/Managed/Metadata/global-metadata.dat",
                    "lib/arm64-v8a/libclassic0280.so"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write((name + build).getBytes(US_ASCII));
            }
        }
    }

    public static List<String> nativeLines() {
        return ShadowLog.getLogsForTag("ClassicNative").stream()
            .map(line -> line.msg).collect(Collectors.toList());
    }

    /** Waits up to ten seconds for the condition. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms and checks once more after the deadline, so a condition that turns
        // true during the last sleep is still reported. A condition that becomes true after 120 ms
        // is seen on the poll at about 150 ms.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}
