/*
 * Creates a per-session P-256 signing key and a signed proof that ties the caller's binding bytes
 * and an integrity report to that key. attest first tries to generate the key in Android Keystore,
 * using the binding's SHA-256 as the attestation challenge. It then checks the key's properties
 * and certificate chain, packs the chain into an envelope, and signs the binding, public key,
 * envelope and report with the new key. Before API level N, or when any hardware step fails, it
 * makes an in-memory key and signs the same fields with an empty envelope. The class lock
 * serializes attestation and guards a one-time purge of keys left under the alias prefix.
 */
package com.quavanex.slclassic;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Enumeration;

public final class ClassicBuildAttestation {
    /**
     * Holds one session key and its encoded client key proof. store and alias are null for
     * in-memory keys, so close only clears state for them; for Keystore keys they name the entry
     * that close removes. sign and close share the instance lock, so a signature never runs on a
     * key that is being closed.
     */
    public static final class AttestedKey implements AutoCloseable {
        private final KeyStore store;
        private final String alias;
        private PrivateKey privateKey;
        public final String keyId;
        public final byte[] envelope;
        private boolean closed;

        /**
         * keyId is the lowercase hex of SHA-256 over the public key's encoding, so it is always 64
         * characters; for example, a first hash byte of 0x3c yields the characters 3 and c.
         */
        private AttestedKey(KeyStore store, String alias, KeyPair pair, byte[] envelope)
                throws GeneralSecurityException {
            this.store = store;
            this.alias = alias;
            this.privateKey = pair.getPrivate();
            this.envelope = envelope;
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(pair.getPublic().getEncoded());
            char[] hex = new char[hash.length * 2];
            for (int i = 0; i < hash.length; i++) {
                // Writes the high nibble first, then the low one. Masking with 0xff stops negative
                // bytes from sign-extending, so the byte -1 becomes ff.
                hex[i * 2] = HEX_DIGITS[(hash[i] & 0xff) >>> 4];
                hex[i * 2 + 1] = HEX_DIGITS[hash[i] & 0x0f];
            }
            this.keyId = new String(hex);
        }

        /**
         * Signs 1 to 768 challenge bytes with SHA256withECDSA and returns a DER signature that a
         * verifier checks against the public key carried in the proof. A fresh Signature per call
         * avoids sharing engine state between calls.
         */
        public synchronized byte[] sign(byte[] challenge) throws GeneralSecurityException {
            if (closed) throw new KeyStoreException("Session proof key is closed.");
            requireBounded(challenge, 1, 768, "key challenge");
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(privateKey);
            signature.update(challenge);
            return signature.sign();
        }

        @Override
        public synchronized void close() throws KeyStoreException {
            // A repeated close does nothing.
            if (closed) return;
            if (store != null) {
                store.deleteEntry(alias);
                // The entry is checked again after deletion. If it is still there, the exception
                // leaves closed false, so the key stays usable and close can be retried.
                if (store.containsAlias(alias)) {
                    throw new KeyStoreException("Session proof key survived deletion.");
                }
            }
            closed = true;
            privateKey = null;
            // The wiped array is the public envelope field itself, so callers still holding it see
            // only zeros afterwards.
            Arrays.fill(envelope, (byte) 0);
        }
    }

    public static final int ENVELOPE_MAGIC = 0x534C4154; // SLAT
    public static final int ENVELOPE_VERSION = 2;
    /**
     * These values are written as the envelope's security-level byte: 1 when only the pre-S
     * hardware flag is available, and 2 or 3 when derived from the S+ security level.
     */
    public static final int SECURITY_HARDWARE_LEGACY = 1;
    public static final int SECURITY_TRUSTED_ENVIRONMENT = 2;
    public static final int SECURITY_STRONGBOX = 3;

    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String KEY_ALGORITHM = "EC";
    private static final String CURVE_NAME = "secp256r1";
    private static final String ALIAS_PREFIX = "standleo-classic-attestation-";
    private static final String ATTESTATION_EXTENSION_OID = "1.3.6.1.4.1.11129.2.1.17";
    /**
     * Sixteen random bytes become 32 hex characters after the prefix; attestHardware still rejects
     * an alias that already exists.
     */
    private static final int ALIAS_ENTROPY_BYTES = 16;
    private static final int MAX_CERTIFICATE_CHAIN_ENTRIES = 8;
    private static final int MAX_CERTIFICATE_BYTES = 32 * 1024;
    private static final int MAX_ATTESTATION_EXTENSION_BYTES = 16 * 1024;
    public static final int MAX_BINDING_BYTES = 4 * 1024;
    /**
     * Caps both the summed certificate bytes and the whole envelope. Eight certificates at the 32
     * KiB limit would be 262144 bytes, so this total can bind before the per-certificate limit
     * does.
     */
    public static final int MAX_ENVELOPE_BYTES = 132096;

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Set after the first full purge of aliases under ALIAS_PREFIX, and read and written only
     * under the class lock that attest holds. If the purge throws partway, the flag stays false
     * and the next call retries it.
     */
    private static boolean cleanedPreviousProcessKeys;

    private ClassicBuildAttestation() {}

    /**
     * The binding must be 1 to 4096 bytes. Keystore, I/O and provider failures on the hardware
     * path are logged and replaced by the in-memory proof; only the proof's envelope length, which
     * is zero for the fallback, shows which path ran. IllegalArgumentException is not caught, so
     * an integrity report outside its bounds ends the call instead of falling back.
     */
    public static synchronized AttestedKey attest(byte[] binding)
            throws GeneralSecurityException, IOException {
        requireBounded(binding, 1, MAX_BINDING_BYTES, "binding");
        byte[] integrityReport = ClassicApkIntegrity.collect(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                return attestHardware(binding, integrityReport);
            } catch (GeneralSecurityException | IOException | ProviderException ignored) {
                Log.i("ClassicFairPlay", "Session key proof: hardware evidence unavailable");
            }
        }
        return createPortableProof(binding, integrityReport);
    }

    private static AttestedKey createPortableProof(byte[] binding, byte[] integrityReport)
            throws GeneralSecurityException, IOException {
        // Uses a default-provider P-256 key held only in process memory. It has no certificate
        // chain, so an empty envelope is encoded for it.
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
        ECGenParameterSpec spec = new ECGenParameterSpec(CURVE_NAME);
        generator.initialize(spec, new SecureRandom());
        KeyPair pair = generator.generateKeyPair();
        return new AttestedKey(null, null, pair,
                encodeClientKeyProof(binding, pair, new byte[0], integrityReport));
    }

    /**
     * Signs a domain tag followed by four SHA-256 digests, of the binding, public key, envelope
     * and report, so the signed message has a fixed layout whatever the input sizes. A verifier
     * recomputes the same digests from the parsed fields. The report must be at least 156 bytes.
     */
    private static byte[] encodeClientKeyProof(byte[] binding, KeyPair pair, byte[] envelope,
            byte[] integrityReport) throws GeneralSecurityException, IOException {
        byte[] publicKey = pair.getPublic().getEncoded();
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(pair.getPrivate());
        requireBounded(integrityReport, 156, ClassicApkIntegrity.MAX_REPORT_BYTES,
                "integrity report");
        signature.update("classic0280-client-key-proof-v2\0".getBytes(StandardCharsets.US_ASCII));
        signature.update(sha256.digest(binding));
        signature.update(sha256.digest(publicKey));
        signature.update(sha256.digest(envelope));
        signature.update(sha256.digest(integrityReport));
        byte[] signatureBytes = signature.sign();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The header is a fixed 16 bytes: magic, version 2 and a zero byte, then the field
        // lengths. Key and signature lengths are 16-bit; the envelope length is 32-bit because it
        // can exceed 65535 bytes; the report length is 16-bit. The four fields follow in the same
        // order. For P-256 the X.509 public key encoding is 91 bytes and the DER signature about
        // 70 to 72.
        out.writeInt(0x534C4B50); // SLKP
        out.writeByte(2);
        out.writeByte(0);
        out.writeShort(publicKey.length);
        out.writeShort(signatureBytes.length);
        out.writeInt(envelope.length);
        out.writeShort(integrityReport.length);
        out.write(publicKey);
        out.write(signatureBytes);
        out.write(envelope);
        out.write(integrityReport);
        out.flush();
        return bytes.toByteArray();
    }

    private static AttestedKey attestHardware(byte[] binding, byte[] integrityReport)
            throws GeneralSecurityException, IOException {
        requireBounded(binding, 1, MAX_BINDING_BYTES, "binding");
        // The clone lets the finally block wipe this copy without touching the caller's binding.
        byte[] challenge = binding.clone();
        // The 32-byte digest, not the binding itself, becomes the attestation challenge, so the
        // challenge has a fixed length whatever size the binding is.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(challenge);
        String alias = newAlias();
        KeyStore store = null;
        Throwable failure = null;
        boolean keyRequested = false;
        boolean complete = false;
        try {
            store = KeyStore.getInstance(ANDROID_KEY_STORE);
            store.load(null);
            // Runs once per process, before this call's alias exists. Earlier hardware keys from
            // this process can exist only after the flag is set, so the purge removes only
            // leftovers from earlier processes.
            if (!cleanedPreviousProcessKeys) {
                Enumeration<String> aliases = store.aliases();
                while (aliases.hasMoreElements()) {
                    String existing = aliases.nextElement();
                    if (existing.startsWith(ALIAS_PREFIX)) store.deleteEntry(existing);
                }
                cleanedPreviousProcessKeys = true;
            }
            if (store.containsAlias(alias)) {
                throw new GeneralSecurityException("Ephemeral attestation alias unexpectedly exists.");
            }
            // From here on a failure may leave a partially created entry behind.
            keyRequested = true;
            KeyPair pair = generateKey(alias, digest);
            // The key properties are checked before the chain is read. Any throw from here on
            // reaches the finally block, which deletes the entry.
            int securityLevel = requireHardwareBacked(pair.getPrivate());
            byte[][] certificates = requireCertificateChain(store, alias, pair.getPublic());
            byte[] evidence;
            try {
                evidence = encodeEnvelope(securityLevel, certificates);
            } finally {
                // Certificate copies are wiped once they are encoded, even if encoding throws.
                for (byte[] certificate : certificates) Arrays.fill(certificate, (byte) 0);
            }
            AttestedKey attestedKey = new AttestedKey(store, alias, pair,
                    encodeClientKeyProof(binding, pair, evidence, integrityReport));
            // complete keeps the finally block from deleting an entry that now belongs to the
            // returned AttestedKey.
            complete = true;
            return attestedKey;
        } catch (Throwable error) {
            // Recorded so that a later cleanup failure can be attached to it.
            failure = error;
            throw error;
        } finally {
            Arrays.fill(digest, (byte) 0);
            Arrays.fill(challenge, (byte) 0);
            // Deletes the partial entry on every failed path. A deletion failure is added as
            // suppressed to the original error rather than replacing it.
            if (keyRequested && !complete && store != null) {
                try {
                    store.deleteEntry(alias);
                    if (store.containsAlias(alias)) {
                        throw new KeyStoreException("Ephemeral attestation alias survived deletion.");
                    }
                } catch (KeyStoreException error) {
                    if (failure == null) throw error;
                    failure.addSuppressed(error);
                }
            }
        }
    }

    /**
     * The alias names the entry, and the supplied bytes become the challenge embedded in the
     * attestation certificate. The key may only sign, uses SHA-256, and needs no user
     * authentication.
     */
    private static KeyPair generateKey(String alias, byte[] challenge)
            throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM, ANDROID_KEY_STORE);
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                alias, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec(CURVE_NAME))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(false)
                .setAttestationChallenge(challenge)
                .build();
        generator.initialize(spec);
        return generator.generateKeyPair();
    }

    /**
     * Reads KeyInfo and rejects keys whose origin, 256-bit size, sign-only purpose or single
     * SHA-256 digest differ from the request. On S and later it maps TEE to 2 and StrongBox to 3
     * and rejects any other level; earlier versions only offer isInsideSecureHardware, which
     * yields 1.
     */
    private static int requireHardwareBacked(PrivateKey key) throws GeneralSecurityException {
        if (key == null || !KEY_ALGORITHM.equalsIgnoreCase(key.getAlgorithm())) {
            throw new GeneralSecurityException("Android Keystore returned a non-EC private key.");
        }
        KeyFactory factory = KeyFactory.getInstance(key.getAlgorithm(), ANDROID_KEY_STORE);
        KeyInfo info = factory.getKeySpec(key, KeyInfo.class);
        if (info.getOrigin() != KeyProperties.ORIGIN_GENERATED
                || info.getKeySize() != 256
                || info.getPurposes() != KeyProperties.PURPOSE_SIGN
                || !containsOnly(info.getDigests(), KeyProperties.DIGEST_SHA256)) {
            throw new GeneralSecurityException("Attestation key properties do not match the P-256 signing contract.");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int securityLevel = info.getSecurityLevel();
            if (securityLevel == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT) {
                return SECURITY_TRUSTED_ENVIRONMENT;
            }
            if (securityLevel == KeyProperties.SECURITY_LEVEL_STRONGBOX) {
                return SECURITY_STRONGBOX;
            }
            throw new GeneralSecurityException("Attestation key is not backed by TEE or StrongBox.");
        }
        if (!info.isInsideSecureHardware()) {
            throw new GeneralSecurityException("Attestation key is not hardware-backed.");
        }
        return SECURITY_HARDWARE_LEGACY;
    }

    /**
     * Returns the DER encodings leaf first. It requires a 256-bit EC public key; 2 to 8 X.509
     * certificates; leaf key bytes equal to the generated key's; and an attestation extension of
     * at most 16 KiB in some certificate. Each certificate's issuer must equal the next one's
     * subject, with its signature verifying under that key, and each encoding must be 1 to 32 KiB.
     */
    private static byte[][] requireCertificateChain(KeyStore store, String alias, PublicKey key)
            throws GeneralSecurityException {
        if (!(key instanceof ECPublicKey)) {
            throw new GeneralSecurityException("Android Keystore returned a non-EC public key.");
        }
        if (((ECPublicKey) key).getParams() == null
                || ((ECPublicKey) key).getParams().getCurve() == null
                || ((ECPublicKey) key).getParams().getCurve().getField().getFieldSize() != 256) {
            throw new GeneralSecurityException("Attestation public key is not a 256-bit EC key.");
        }
        Certificate[] chain = store.getCertificateChain(alias);
        if (chain == null || chain.length < 2
                || chain.length > MAX_CERTIFICATE_CHAIN_ENTRIES) {
            throw new GeneralSecurityException("Hardware attestation certificate chain is missing or out of bounds.");
        }
        X509Certificate[] certificates = new X509Certificate[chain.length];
        for (int index = 0; index < chain.length; index++) {
            if (!(chain[index] instanceof X509Certificate)) {
                throw new GeneralSecurityException("Attestation chain contains a non-X.509 certificate.");
            }
            certificates[index] = (X509Certificate) chain[index];
        }
        byte[] expectedKey = key.getEncoded();
        byte[] leafKey = certificates[0].getPublicKey().getEncoded();
        // MessageDigest.isEqual compares the whole arrays in time that does not depend on where
        // they first differ.
        if (expectedKey == null || leafKey == null || !MessageDigest.isEqual(expectedKey, leafKey)) {
            throw new GeneralSecurityException("Attestation leaf does not certify the generated key.");
        }

        boolean hasAttestation = false;
        // Scans from the last certificate toward the leaf and stops at the first non-empty
        // extension; only that extension's size is checked.
        for (int index = certificates.length - 1; index >= 0 && !hasAttestation; index--) {
            byte[] value = certificates[index].getExtensionValue(ATTESTATION_EXTENSION_OID);
            if (value != null && value.length != 0) {
                if (value.length > MAX_ATTESTATION_EXTENSION_BYTES) {
                    throw new GeneralSecurityException("Trusted attestation extension is missing or out of bounds.");
                }
                hasAttestation = true;
            }
        }
        if (!hasAttestation) {
            throw new GeneralSecurityException("Trusted attestation extension is missing or out of bounds.");
        }
        // The last certificate has no parent in the chain, so this loop does not check its
        // signature.
        for (int index = 0; index + 1 < certificates.length; index++) {
            X509Certificate child = certificates[index];
            X509Certificate parent = certificates[index + 1];
            if (!child.getIssuerX500Principal().equals(parent.getSubjectX500Principal())) {
                throw new GeneralSecurityException("Attestation certificate chain order is invalid.");
            }
            child.verify(parent.getPublicKey());
        }

        byte[][] encoded = new byte[certificates.length][];
        long totalBytes = 0;
        for (int index = 0; index < encoded.length; index++) {
            encoded[index] = certificates[index].getEncoded();
            if (encoded[index].length == 0
                    || encoded[index].length > MAX_CERTIFICATE_BYTES) {
                throw new GeneralSecurityException("Attestation certificate is empty or out of bounds.");
            }
            // The running total is a long. For example, certificates of 600, 900 and 1400 bytes
            // reach 2900, which is well under the cap.
            totalBytes += encoded[index].length;
            if (totalBytes > MAX_ENVELOPE_BYTES) {
                throw new GeneralSecurityException("Attestation certificate chain is too large.");
            }
        }
        return encoded;
    }

    /**
     * The size is computed before writing: 8 header bytes plus a 4-byte length per certificate.
     * Two certificates of 600 and 900 bytes give 8 + 604 + 904 = 1516. Anything over
     * MAX_ENVELOPE_BYTES is rejected, so the int cast for the buffer capacity cannot overflow.
     */
    private static byte[] encodeEnvelope(int securityLevel, byte[][] certificates)
            throws IOException, GeneralSecurityException {
        long size = 8;
        for (byte[] certificate : certificates) size += 4L + certificate.length;
        if (size > MAX_ENVELOPE_BYTES) {
            throw new GeneralSecurityException("Attestation envelope exceeds its size bound.");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream((int) size);
        DataOutputStream out = new DataOutputStream(bytes);
        // The header holds the magic, a version byte, a security-level byte and a 16-bit
        // certificate count.
        out.writeInt(ENVELOPE_MAGIC);
        out.writeByte(ENVELOPE_VERSION);
        out.writeByte(securityLevel);
        out.writeShort(certificates.length);
        for (byte[] certificate : certificates) {
            out.writeInt(certificate.length);
            out.write(certificate);
        }
        out.flush();
        byte[] result = bytes.toByteArray();
        // Cross-checks the written length against the size computed beforehand.
        if (result.length != size) throw new IOException("Attestation envelope length changed during encoding.");
        return result;
    }

    /**
     * Null counts as out of bounds. The exception is unchecked, so callers catching only
     * GeneralSecurityException let it through.
     */
    private static void requireBounded(byte[] value, int minimum, int maximum, String name) {
        if (value == null || value.length < minimum || value.length > maximum) {
            throw new IllegalArgumentException(name + " length is out of bounds.");
        }
    }

    /**
     * True only when there is exactly one element and it equals expected; null or extra digests
     * fail.
     */
    private static boolean containsOnly(String[] values, String expected) {
        return values != null && values.length == 1 && expected.equals(values[0]);
    }

    /**
     * Joins the prefix with 32 lowercase hex characters from 16 SecureRandom bytes. The random
     * bytes are wiped after use, even on failure.
     */
    private static String newAlias() {
        byte[] entropy = new byte[ALIAS_ENTROPY_BYTES];
        new SecureRandom().nextBytes(entropy);
        try {
            char[] hex = new char[entropy.length * 2];
            for (int index = 0; index < entropy.length; index++) {
                int value = entropy[index] & 0xff;
                hex[index * 2] = HEX_DIGITS[value >>> 4];
                hex[index * 2 + 1] = HEX_DIGITS[value & 0x0f];
            }
            return ALIAS_PREFIX + new String(hex);
        } finally {
            Arrays.fill(entropy, (byte) 0);
        }
    }
}
