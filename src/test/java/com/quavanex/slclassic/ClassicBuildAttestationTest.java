/*
 * Checks the key returned by ClassicBuildAttestation.attest. The envelope holds the public key's
 * X.509 bytes from offset 16, and their length is a big-endian short at offset 6. Signatures the
 * key makes verify as SHA256withECDSA under that public key. Once the key is closed, signing
 * throws GeneralSecurityException and the envelope array is zeroed in place.
 */
package com.quavanex.slclassic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import game.ClassicGameExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClassicBuildAttestationTest {
    @Test
    public void attestedKeySignsUnderItsEnvelopeKeyUntilClosed() throws Exception {
        ClassicGameExample.startGame();
        ClassicGameExample.installPackage(true);
        ClassicBuildAttestation.AttestedKey key = ClassicBuildAttestation.attest(new byte[] {1, 2});
        byte[] envelope = key.envelope;
        byte[] publicKey = Arrays.copyOfRange(
            envelope, 16, 16 + ByteBuffer.wrap(envelope).getShort(6));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(KeyFactory.getInstance("EC")
            .generatePublic(new X509EncodedKeySpec(publicKey)));
        verifier.update(new byte[] {7});
        assertTrue(verifier.verify(key.sign(new byte[] {7})));
        key.close();
        assertThrows(GeneralSecurityException.class, () -> key.sign(new byte[] {7}));
        // key.envelope was read before close, so comparing it with a new all-zero array of the
        // same length shows that close overwrote that same array.
        assertArrayEquals(new byte[envelope.length], envelope);
    }
}
