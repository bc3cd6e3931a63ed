/*
 * Checks the AES helpers in Encrypt by round trip, by empty input and with a shortened key, and
 * checks the SHA-256 helper against the standard digest of abc.
 */
package lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.IOException;

import org.junit.Test;

public class EncryptTest {

	private static final String KEY = Util.toText("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f");
	private static final String IV = Util.toText("f0e0d0c0b0a090807060504030201000");

	@Test
	public void aesRoundTrip() throws Exception {
		String text = "OK pubkey 1.0 \u00e9\u3042";
		String enc = Encrypt.encodeAes(KEY, IV, text);
		// The ciphertext length is a whole number of 16-character AES blocks.
		assertEquals(0, enc.length() % 16);
		assertNotEquals(text, enc);
		assertEquals(text, Encrypt.decodeAes(KEY, IV, enc));
	}

	@Test
	public void decodeEmptyGivesEmpty() throws Exception {
		assertEquals("", Encrypt.decodeAes(KEY, IV, ""));
	}

	@Test(expected = IOException.class)
	public void decodeWithWrongKeyFails() throws Exception {
		String enc = Encrypt.encodeAes(KEY, IV, "noop");
		// The first 16 characters of KEY make a different key, and decoding reports it as
		// IOException.
		Encrypt.decodeAes(KEY.substring(0, 16), IV, enc);
	}

	@Test
	public void sha256OfKnownString() {
		String digest = Encrypt.generateSha256("abc");
		assertEquals(32, digest.length());
		// The digest holds one character per byte, 32 for SHA-256, so it is hex-encoded for
		// comparison.
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Util.toHex(digest));
	}
}
