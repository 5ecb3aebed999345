/*
 * Encrypts and decrypts a seed of 1 to 1024 bytes under a password of at least 12 characters,
 * producing a self-describing envelope. The layout is an 8-byte magic, a 16-byte PBKDF2 salt and a
 * 12-byte GCM nonce, then the ciphertext with its 16-byte tag. The whole 36-byte header is also
 * authenticated as associated data. seal and open share cipher, which derives the key and then
 * wipes the key bytes and the spec's password copy.
 */
package eu.norlabex.lkctwallet;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class SeedEnvelope {
    private static final byte[] MAGIC = "LKCTNFC1".getBytes(StandardCharsets.US_ASCII);
    private static final int HEADER = 8 + 16 + 12;

    /**
     * The salt is header bytes 8 to 23 and the nonce bytes 24 to 35; 600000 rounds of
     * PBKDF2-HMAC-SHA256 yield a 256-bit AES key.
     */
    private static Cipher cipher(int mode, char[] password, byte[] header) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password, Arrays.copyOfRange(header, 8, 24), 600_000, 256);
        byte[] keyBytes = null;
        try {
            keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, header, 24, 12));
            cipher.updateAAD(header);
            return cipher;
        } finally {
            spec.clearPassword();
            if (keyBytes != null) {
                Arrays.fill(keyBytes, (byte) 0);
            }
        }
    }

    public static byte[] seal(char[] password, byte[] seed) throws GeneralSecurityException {
        if (password.length < 12 || seed.length == 0 || seed.length > 1024) {
            throw new GeneralSecurityException();
        }
        byte[] header = new byte[HEADER];
        // The random fill supplies a fresh salt and nonce; the magic then overwrites the first 8
        // bytes.
        new SecureRandom().nextBytes(header);
        System.arraycopy(MAGIC, 0, header, 0, MAGIC.length);
        byte[] ciphertext = cipher(Cipher.ENCRYPT_MODE, password, header).doFinal(seed);
        // For example, a 32-byte seed yields 36 + 32 + 16 = 84 bytes.
        return ByteBuffer.allocate(HEADER + ciphertext.length).put(header).put(ciphertext).array();
    }

    // The caller should zero the returned plaintext after use.
    public static byte[] open(char[] password, byte[] envelope) throws GeneralSecurityException {
        // Accepts 53 to 1076 bytes, that is, a header, a tag and 1 to 1024 ciphertext bytes. A
        // wrong password or altered bytes make doFinal throw AEADBadTagException.
        if (password.length < 12 || envelope.length <= HEADER + 16 || envelope.length > HEADER + 1024 + 16
            || !Arrays.equals(Arrays.copyOf(envelope, MAGIC.length), MAGIC)) {
            throw new GeneralSecurityException();
        }
        return cipher(Cipher.DECRYPT_MODE, password, Arrays.copyOf(envelope, HEADER))
            .doFinal(envelope, HEADER, envelope.length - HEADER);
    }
}
