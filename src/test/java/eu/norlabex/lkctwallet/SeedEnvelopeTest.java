/*
 * Checks SeedEnvelope's passphrase sealing of a seed: the sealed length, its 8-byte ASCII magic, a
 * round trip, and GeneralSecurityException for a wrong or short passphrase, a bad seed size or one
 * flipped byte.
 */
package eu.norlabex.lkctwallet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import org.junit.Test;

public class SeedEnvelopeTest {
    private static final char[] PASSPHRASE = "correct horse battery".toCharArray();
    private static final byte[] SEED = new byte[32];

    @Test
    public void sealedSeedOpensWithItsPassphraseOnly() throws Exception {
        byte[] envelope = SeedEnvelope.seal(PASSPHRASE, SEED);
        // A 32-byte seed seals to 84 bytes, so the envelope adds 52 bytes, the first 8 of them the
        // magic.
        assertEquals(84, envelope.length);
        assertArrayEquals("LKCTNFC1".getBytes(StandardCharsets.US_ASCII), Arrays.copyOf(envelope, 8));
        assertArrayEquals(SEED, SeedEnvelope.open(PASSPHRASE, envelope));
        // A passphrase that differs only in the case of its last letter must not open it.
        assertThrows(GeneralSecurityException.class, () -> SeedEnvelope.open("correct horse batterY".toCharArray(), envelope));
    }

    @Test
    public void sealRefusesShortPassphraseAndEmptyOrOversizeSeed() {
        // An 11-character passphrase is refused while the 21-character one works, and both an
        // empty seed and a 1025-byte seed are refused.
        assertThrows(GeneralSecurityException.class, () -> SeedEnvelope.seal("eleven char".toCharArray(), SEED));
        assertThrows(GeneralSecurityException.class, () -> SeedEnvelope.seal(PASSPHRASE, new byte[0]));
        assertThrows(GeneralSecurityException.class, () -> SeedEnvelope.seal(PASSPHRASE, new byte[1025]));
    }

    @Test
    public void openRefusesAlteredHeaderOrData() throws Exception {
        byte[] envelope = SeedEnvelope.seal(PASSPHRASE, SEED);
        // Offsets 0 and 10 touch the magic and the bytes after it, while 30 and 50 lie further in.
        // Flipping one bit at any of them must make open refuse, so the header is guarded as well
        // as the data.
        for (int index : new int[] { 0, 10, 30, 50 }) {
            byte[] altered = envelope.clone();
            altered[index] ^= 1;
            assertThrows("byte " + index, GeneralSecurityException.class, () -> SeedEnvelope.open(PASSPHRASE, altered));
        }
        // The short-passphrase rule applies to open as well as seal.
        assertThrows(GeneralSecurityException.class, () -> SeedEnvelope.open("eleven char".toCharArray(), envelope));
    }
}
