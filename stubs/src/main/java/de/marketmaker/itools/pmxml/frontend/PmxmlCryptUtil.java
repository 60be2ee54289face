package de.marketmaker.itools.pmxml.frontend;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the host's setting encryption: AES-128/CBC keyed from the SHA-256 of the key text.
 * The plain text is padded with \0 to whole blocks, so a decrypted value may end in \0 characters
 * that the callers cut off.
 */
public final class PmxmlCryptUtil {
  private static final int BLOCK = 16;

  private PmxmlCryptUtil() {
  }

  public static byte[] encrypt(String key, String plainText) throws GeneralSecurityException {
    byte[] plain = plainText.getBytes(StandardCharsets.UTF_8);
    byte[] padded = Arrays.copyOf(plain, (plain.length / BLOCK + 1) * BLOCK);
    return cipher(Cipher.ENCRYPT_MODE, key).doFinal(padded);
  }

  public static String decrypt(String key, byte[] encrypted) throws GeneralSecurityException {
    return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(encrypted), StandardCharsets.UTF_8);
  }

  private static Cipher cipher(int mode, String key) throws GeneralSecurityException {
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
    Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
    cipher.init(mode, new SecretKeySpec(digest, 0, BLOCK, "AES"),
        new IvParameterSpec(Arrays.copyOfRange(digest, BLOCK, 2 * BLOCK)));
    return cipher;
  }
}
