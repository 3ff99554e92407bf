package com.quavanex.slclassic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Plays the game's and Android's part for the tests. */
final class GameHost {
    static final String PREFLIGHT =
        "https://edge.classic-admission.example:2445/api/v0280/auth/preflight";
    static final String BUILD_ID = "classic0280-tester-0001";

    private GameHost() {
    }

    /** Sets the game's Activity into UnityPlayer and loads the native client. */
    static ActivityController<Activity> startGame() {
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        UnityPlayer.currentActivity = game.get();
        ClassicBootstrap.start();
        ClassicBootstrap.awaitReady();
        return game;
    }

    /** Installs the game's package as Android would: a signer, a version, the APK and its library. */
    static File installPackage(boolean signed) throws IOException {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        PackageInfo info = shadowOf(context.getPackageManager())
            .getInternalMutablePackageInfo(context.getPackageName());
        SigningInfo signing = new SigningInfo();
        if (signed) shadowOf(signing).setSignatures(new Signature[] {new Signature("0a1b2c3d")});
        info.signingInfo = signing;
        info.setLongVersionCode(280);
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
    static void writeApk(File apk, String build) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String name : new String[] {"AndroidManifest.xml", "classes.dex",
                    "assets/bin/Data/Managed/Metadata/global-metadata.dat",
                    "lib/arm64-v8a/libclassic0280.so"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write((name + build).getBytes(StandardCharsets.US_ASCII));
            }
        }
    }

    static String sha256Hex(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.US_ASCII)))
            hex.append(String.format("%02x", item & 0xff));
        return hex.toString();
    }

    static List<String> nativeLines() {
        return ShadowLog.getLogsForTag("ClassicNative").stream()
            .map(line -> line.msg).collect(Collectors.toList());
    }

    /** Waits up to ten seconds for the condition. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}
