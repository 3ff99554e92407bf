/*
 * Checks ClassicApkIntegrity's report against the package that ClassicGameExample installs. For a
 * signed package, byte 5 of the report is 0, the bytes from offset 156 on are the package name,
 * and the report changes only when the APK's content does. An unsigned package gives a bare
 * 156-byte report with byte 5 set to 1 and a non-zero failure code.
 */
package com.quavanex.slclassic;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import game.ClassicGameExample;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClassicApkIntegrityTest {
    @Before
    public void startGame() {
        ClassicGameExample.startGame();
    }

    @Test
    public void measuresTheInstalledPackageAgainOnceItChanges() throws Exception {
        File apk = ClassicGameExample.installPackage(true);
        byte[] report = ClassicApkIntegrity.collect(true);
        assertEquals(0, report[5]);
        assertEquals(UnityPlayer.currentActivity.getPackageName(),
            new String(report, 156, report.length - 156, US_ASCII));
        // collect(false) gives the same bytes while the APK is unchanged. After writeApk rewrites
        // every entry, it gives different bytes.
        assertArrayEquals(report, ClassicApkIntegrity.collect(false));
        ClassicGameExample.writeApk(apk, " changed");
        byte[] changed = ClassicApkIntegrity.collect(false);
        assertEquals(0, changed[5]);
        assertFalse(Arrays.equals(report, changed));
    }

    @Test
    public void failedCollectionGivesTheUnavailableReport() throws Exception {
        ClassicGameExample.installPackage(false);
        byte[] report = ClassicApkIntegrity.collect(true);
        assertEquals(156, report.length);
        assertEquals(1, report[5]);
        assertNotEquals(0, ClassicApkIntegrity.collectionFailureCode());
        // renewalBinding refuses a 155-byte report, which is one byte short of the 156-byte
        // unavailable report.
        assertThrows(IOException.class,
            () -> ClassicApkIntegrity.renewalBinding(new byte[32], new byte[155]));
    }
}
