package lib.util;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Hash and cipher helpers on byte strings (one char 0-255 per byte, as ISO8859_1).
 * <p>
 * AES is AES/CBC/PKCS5Padding: the key is 16, 24 or 32 bytes, the IV 16 bytes.
 * CBC is chosen because the relay code encrypts every message of a connection with
 * the same key and IV (RelayConnection, RelayController); a stream mode (CTR, GCM)
 * would then reuse its key stream. The plain text is UTF-8, the cipher text a byte string.
*/

public class Encrypt {

	private static final String AES = "AES/CBC/PKCS5Padding";

	/** Returns the SHA-256 digest of the ISO8859_1 bytes of s as a 32-byte byte string */
	public static String generateSha256(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			return new String(md.digest(s.getBytes("ISO8859_1")), "ISO8859_1");
		} catch (Exception e) {
			throw new IllegalStateException("" + e);
		}
	}

	/** Encrypts text with AES; returns the cipher text as a byte string */
	public static String encodeAes(String key, String iv, String text) throws IOException {
		return new String(aes(Cipher.ENCRYPT_MODE, key, iv, text.getBytes("UTF-8")), "ISO8859_1");
	}

	/** Decrypts a byte string made by encodeAes; "" gives "" */
	public static String decodeAes(String key, String iv, String text) throws IOException {
		if (text.length() == 0) return "";
		return new String(aes(Cipher.DECRYPT_MODE, key, iv, text.getBytes("ISO8859_1")), "UTF-8");
	}

	private static byte[] aes(int mode, String key, String iv, byte[] b) throws IOException {
		try {
			Cipher cipher = Cipher.getInstance(AES);
			cipher.init(mode, new SecretKeySpec(key.getBytes("ISO8859_1"), "AES"), new IvParameterSpec(iv.getBytes("ISO8859_1")));
			return cipher.doFinal(b);
		} catch (GeneralSecurityException e) {
			throw new IOException("" + e);
		}
	}
}
