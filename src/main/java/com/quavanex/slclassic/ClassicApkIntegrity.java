/*
 * Builds a fixed-layout integrity report for the installed app package. collect finds the APK and
 * its installed native library through the Unity player's current activity and reads the package's
 * single signer. It then calls measure, which hashes every selected executable ZIP entry in sorted
 * order, plus the installed library, into one binary record. The result is cached under the class
 * lock along with each file's length and modification time, and is reused for up to ten minutes
 * unless a tamper retry forces a fresh pass. On failure the cache is cleared, a per-thread code
 * and check label are recorded, and a 156-byte placeholder report is returned.
 */
package com.quavanex.slclassic;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ClassicApkIntegrity {

    /**
     * Upper bound of a report: the fixed fields measure writes take 156 bytes, and the package
     * name adds up to 255 more, giving 411.
     */
    public static final int MAX_REPORT_BYTES = 411;
    private static final long MAX_ENTRY = 256L * 1024 * 1024;
    private static final long MAX_TOTAL = 512L * 1024 * 1024;
    private static final long REFRESH_MS = 10L * 60 * 1000;
    private static final String NATIVE_ENTRY = "lib/arm64-v8a/libclassic0280.so";
    private static final String METADATA_ENTRY =
            "assets/bin/Data/Managed/Metadata/global-metadata.dat";
    /**
     * Per-thread failure details: collect sets them on failure and clears them at the start of
     * every call, so a successful call leaves code 0 and an empty name.
     */
    private static final ThreadLocal<Integer> collectionFailure = new ThreadLocal<>();
    private static final ThreadLocal<String> collectionCheck = new ThreadLocal<>();

    static int collectionFailureCode() {
        Integer code = collectionFailure.get();
        return code == null ? 0 : code;
    }

    static String collectionCheckName() {
        String value = collectionCheck.get();
        return value == null ? "" : value;
    }

    static void clearCollectionFailure() {
        collectionFailure.remove();
        collectionCheck.remove();
    }
    /**
     * Cache state is touched only inside the synchronized methods, so the class lock guards it.
     */
    private static byte[] cached;
    private static File cachedApk, cachedNative;
    private static long apkLength, apkModified, nativeLength, nativeModified, measuredAt;

    private ClassicApkIntegrity() {
    }

    /**
     * Refreshes a stale cache ahead of the next request; nothing happens if no report is cached.
     * Example: measuredAt 1000 and elapsed 601000 differ by exactly REFRESH_MS, so a forced
     * collection runs.
     */
    static synchronized void prepareNextCollection(long elapsed) {
        if (cached != null && elapsed - measuredAt >= REFRESH_MS) collect(true);
    }

    public static synchronized byte[] collect(boolean tamperRetry) {
        clearCollectionFailure();
        // Holds the stage currently running, so a failure can be labelled with where it happened.
        String check = "package.context";
        long elapsed = SystemClock.elapsedRealtime();
        // A cache hit needs no forced retry, an age under ten minutes, and both files unchanged in
        // length and modification time; a clone is returned so callers cannot alter the cached
        // bytes.
        if (!tamperRetry && cached != null && elapsed - measuredAt < REFRESH_MS
                && cachedApk != null && cachedNative != null
                && cachedApk.length() == apkLength
                && cachedApk.lastModified() == apkModified
                && cachedNative.length() == nativeLength
                && cachedNative.lastModified() == nativeModified) return cached.clone();
        try {
            // Reads the static currentActivity field by reflection; if the Unity class or field is
            // missing, the reflective exception is caught below and becomes a failure report.
            Activity activity = (Activity) Class.forName("com.unity3d.player.UnityPlayer")
                    .getField("currentActivity").get(null);
            if (activity == null) throw new IOException("No package context.");
            Context context = activity.getApplicationContext();
            check = "package.signer";
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(),
                            Build.VERSION.SDK_INT >= 28
                                    ? PackageManager.GET_SIGNING_CERTIFICATES
                                    : PackageManager.GET_SIGNATURES);
            // API 28 and later read the content signers from signingInfo, older releases read
            // signatures; exactly one signer is required either way.
            Signature[] signers = Build.VERSION.SDK_INT >= 28
                    ? info.signingInfo.getApkContentsSigners()
                    : info.signatures;
            if (signers == null || signers.length != 1)
                throw new IOException("Package signer shape differs.");
            ApplicationInfo app = context.getApplicationInfo();
            check = "package.layout";
            // Only the base APK at sourceDir is measured, so any split APK fails the layout check.
            if (app.splitSourceDirs != null && app.splitSourceDirs.length != 0)
                throw new IOException("Package entry set differs.");
            File apk = ownedFile(new File(app.sourceDir));
            File nativeLibrary = ownedFile(new File(app.nativeLibraryDir, "libclassic0280.so"));
            // Snapshots taken before measuring are compared afterwards to detect a change
            // mid-read; the same snapshots become the cache key.
            long beforeApkLen = apk.length(), beforeApkModified = apk.lastModified();
            long beforeNativeLen = nativeLibrary.length(),
                    beforeNativeModified = nativeLibrary.lastModified();
            check = "package.measurement";
            long version = Build.VERSION.SDK_INT >= 28
                    ? info.getLongVersionCode() : info.versionCode;
            byte[] signerDigest = MessageDigest.getInstance("SHA-256")
                    .digest(signers[0].toByteArray());
            byte[] value = measure(apk, nativeLibrary, info.packageName, version, signerDigest);
            check = "package.changed-during-measurement";
            if (apk.length() != beforeApkLen || apk.lastModified() != beforeApkModified
                    || nativeLibrary.length() != beforeNativeLen
                    || nativeLibrary.lastModified() != beforeNativeModified)
                throw new IOException("Package changed while measuring.");
            cachedApk = apk;
            cachedNative = nativeLibrary;
            apkLength = beforeApkLen;
            apkModified = beforeApkModified;
            nativeLength = beforeNativeLen;
            nativeModified = beforeNativeModified;
            // The age is measured from when this collection started, not from when it finished.
            measuredAt = elapsed;
            cached = value;
            return cached.clone();
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException |
                 GeneralSecurityException | IOException | RuntimeException failure) {
            // Dropping the cache forces the next call to measure again.
            cached = null;
            cachedApk = null;
            cachedNative = null;
            // FNV-1a hash of the failing check and exception type
            int fnv = 0x811c9dc5;
            for (byte item : (check + ":" + failure.getClass().getSimpleName())
                    .getBytes(StandardCharsets.US_ASCII)) {
                fnv ^= item & 0xff;
                fnv *= 0x01000193;
            }
            // Masking with Integer.MAX_VALUE clears the sign bit, so the code is never negative
            // and stays distinct from the 0 that means no failure.
            collectionFailure.set(fnv & Integer.MAX_VALUE);
            collectionCheck.set(check + ":" + failure.getClass().getSimpleName());
            return unavailableReport();
        }
    }

    /**
     * Placeholder report with the same length as a measured report's fixed part; bytes 4 and 5 are
     * both 1, while measure writes 1 and 0 there, and every other byte is zero.
     */
    static byte[] unavailableReport() {
        byte[] report = new byte[156];
        report[0] = 'S';
        report[1] = 'L';
        report[2] = 'I';
        report[3] = 'R';
        report[4] = 1;
        report[5] = 1;
        return report;
    }

    static byte[] measure(File apk, File nativeLibrary,
            String packageName, long version, byte[] signerDigest)
            throws IOException, GeneralSecurityException {
        apk = ownedFile(apk);
        nativeLibrary = ownedFile(nativeLibrary);
        // Names are limited to 1 to 255 ASCII letters, digits, underscores and dots, which keeps
        // packageBytes within the report's length bound; version must be positive and the digest
        // exactly SHA-256 sized.
        if (packageName == null || !packageName.matches("[A-Za-z0-9_.]{1,255}")
                || version <= 0L || signerDigest.length != 32)
            throw new IOException("Package identity differs.");
        byte[] packageBytes = packageName.getBytes(StandardCharsets.US_ASCII);
        // A single 20-second deadline covers all entry reads and the installed library read
        // together.
        long deadline = System.nanoTime() + 20_000_000_000L;
        long totalBytes = 0;
        MessageDigest archive = MessageDigest.getInstance("SHA-256");
        // The NUL-terminated label separates this digest's domain from other SHA-256 uses.
        archive.update("classic0280-apk-executable-manifest-v1\0"
                .getBytes(StandardCharsets.US_ASCII));
        ArrayList<String> names = new ArrayList<>();
        HashSet<String> exact = new HashSet<>();
        byte[] buffer = new byte[65536];
        byte[] nativeHash = null;
        try (ZipFile zip = new ZipFile(apk)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String zipName = entry.getName();
                // Duplicate names are rejected for every entry, not just selected ones, and the
                // set stops growing at 65536 names.
                if (exact.size() >= 65536 || !exact.add(zipName))
                    throw new IOException("Duplicate or unbounded APK entries.");
                if (selected(zipName)) {
                    // A selected name must be printable ASCII without a leading slash,
                    // backslashes, empty or dot segments; it must not be a directory; and at most
                    // 128 names are kept.
                    if (!zipName.matches("[\\x21-\\x7e]{1,512}") || zipName.startsWith("/")
                            || zipName.contains("\\") || zipName.contains("//")
                            || zipName.startsWith("../") || zipName.contains("/../")
                            || zipName.startsWith("./") || zipName.contains("/./")
                            || entry.isDirectory() || names.size() >= 128)
                        throw new IOException("Executable entry shape differs.");
                    names.add(zipName);
                }
            }
            if (!names.contains("AndroidManifest.xml") || !names.contains("classes.dex")
                    || !names.contains(METADATA_ENTRY) || !names.contains(NATIVE_ENTRY))
                throw new IOException("Required executable entry absent.");
            // Sorting makes the archive digest independent of the entries' order inside the ZIP.
            Collections.sort(names);
            for (String zipName : names) {
                ZipEntry entry = zip.getEntry(zipName);
                // The declared size must be positive and at most 256 MiB. The running total only
                // grows once both checks pass, because of short-circuit evaluation, and fails
                // above 512 MiB.
                long declared = entry.getSize();
                if (declared <= 0 || declared > MAX_ENTRY
                        || (totalBytes += declared) > MAX_TOTAL)
                    throw new IOException("Executable byte budget exceeded.");
                byte[] entryHash;
                try (InputStream input = zip.getInputStream(entry)) {
                    entryHash = hash(input, declared, buffer, deadline);
                }
                // Each record is a 2-byte name length, the name, the 8-byte declared size and the
                // 32-byte entry hash.
                ByteArrayOutputStream record = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(record);
                byte[] nameBytes = zipName.getBytes(StandardCharsets.US_ASCII);
                out.writeShort(nameBytes.length);
                out.write(nameBytes);
                out.writeLong(declared);
                out.write(entryHash);
                out.flush();
                archive.update(record.toByteArray());
                // NATIVE_ENTRY is required above, so nativeHash is set by the end of this loop.
                if (NATIVE_ENTRY.equals(zipName)) nativeHash = entryHash;
            }
        }
        // The library extracted to disk is hashed separately from its APK copy, so a replaced
        // extracted file changes installedNative.
        long installedLength = nativeLibrary.length();
        if (installedLength <= 0 || installedLength > MAX_ENTRY)
            throw new IOException("Installed native byte budget exceeded.");
        byte[] installedNative;
        try (InputStream input = new FileInputStream(nativeLibrary)) {
            installedNative = hash(input, installedLength, buffer, deadline);
        }
        // Layout: 4-byte magic, version 1, flag 0, name length, version code, then four 32-byte
        // digests (signer, archive, packaged native, installed native), the entry count, total
        // bytes and the name. That is 156 bytes plus the name.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(0x534c4952);
        data.writeByte(1);
        data.writeByte(0);
        data.writeShort(packageBytes.length);
        data.writeLong(version);
        data.write(signerDigest);
        data.write(archive.digest());
        data.write(nativeHash);
        data.write(installedNative);
        data.writeInt(names.size());
        data.writeLong(totalBytes);
        data.write(packageBytes);
        data.flush();
        return out.toByteArray();
    }

    private static boolean selected(String name) {
        return name.equals("AndroidManifest.xml") || name.equals(METADATA_ENTRY)
                || name.endsWith(".dex") || name.endsWith(".so");
    }

    /**
     * The canonical path must equal the canonical parent joined with the original name, so a
     * symlink in the final component makes it fail, and it must be a regular file.
     */
    private static File ownedFile(File value) throws IOException {
        File expectedParent = value.getAbsoluteFile().getParentFile().getCanonicalFile();
        File actual = value.getCanonicalFile();
        if (!actual.equals(new File(expectedParent, value.getName()))
                || !actual.isFile())
            throw new IOException("Owned package file is absent or redirected.");
        return actual;
    }

    /**
     * Reads until end of stream, failing as soon as the count passes the declared size or the
     * deadline passes, and also failing if the final count falls short of it.
     */
    private static byte[] hash(InputStream input, long declared, byte[] buffer,
                               long deadline)
            throws IOException, GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long actual = 0;
        int count;
        while ((count = input.read(buffer)) != -1) {
            actual += count;
            if (actual > declared || System.nanoTime() > deadline)
                throw new IOException("Executable read bound exceeded.");
            digest.update(buffer, 0, count);
        }
        if (actual != declared) throw new IOException("Executable length differs.");
        return digest.digest();
    }

    public static byte[] renewalBinding(byte[] installation, byte[] evidence)
            throws GeneralSecurityException, IOException {
        // The evidence must lie between an unavailable report's 156 bytes and MAX_REPORT_BYTES;
        // installation must be 1 to 768 bytes.
        if (installation.length < 1 || installation.length > 768
                || evidence.length < 156 || evidence.length > MAX_REPORT_BYTES)
            throw new IOException("Integrity proof input exceeds bound.");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Output is the 37-byte NUL-terminated label followed by the SHA-256 of each input, 101
        // bytes in total; the digest object is reused because digest() resets it after each call.
        output.write("classic0280-apk-integrity-renewal-v1\0".getBytes(StandardCharsets.US_ASCII));
        output.write(digest.digest(installation));
        output.write(digest.digest(evidence));
        return output.toByteArray();
    }
}
