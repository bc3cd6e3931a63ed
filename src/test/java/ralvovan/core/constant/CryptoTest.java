/*
 * Checks Crypto's framing and signature verification. Framed values written back to back are read
 * one frame at a time, and verify accepts RSA and EC signatures only over the exact signed text.
 */
package ralvovan.core.constant;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import org.junit.Test;

import lib.io.IOHandler;
import lib.util.Encrypt;

public class CryptoTest {

	@Test
	public void framesRoundTripAndStopAtFrameEnd() throws Exception {
		String key = "0123456789abcdef", iv = "fedcba9876543210";
		String t1 = Encrypt.encodeAes(key, iv, "udp,S,1 keyword 1.4.2_01l ");
		StringBuffer all = new StringBuffer();
		// Every character code from 0 to 255, so the frame must carry any byte value.
		for (int i = 0; i < 256; i++) all.append((char) i);
		String t2 = all.toString();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		IOHandler.write(out, Crypto.createValue(t1));
		IOHandler.write(out, Crypto.createValue(t2));
		// A trailing byte outside any frame, which the reader must leave after the two frames.
		out.write(0xFE);
		ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
		assertEquals("udp,S,1 keyword 1.4.2_01l ", Encrypt.decodeAes(key, iv, Crypto.readText(in, null)));
		assertEquals(t2, Crypto.readText(in, null));
		assertEquals(0xFE, in.read());
		// At end of stream readText gives an empty string rather than an exception.
		assertEquals("", Crypto.readText(in, null));

		byte[] frame = out.toByteArray();
		try {
			// Cutting the stream to 10 bytes ends it inside the first frame, which raises
			// EOFException.
			Crypto.readText(new ByteArrayInputStream(frame, 0, 10), null);
			fail();
		} catch (EOFException e) {
		}
	}

	@Test
	public void verifyChecksSignature() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair rsa = kpg.generateKeyPair();
		String[] ec = Crypto.generateKeyPairECDH();
		// Index 0 is a PKCS#8 private key held as ISO8859_1 text; index 1 is passed to verify as
		// the public key.
		PrivateKey ecPrivate = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(ec[0].getBytes("ISO8859_1")));
		String text = "/lib/a.jar 10 1700000000 abcd\r\n\r\n";
		assertCheck(rsa.getPrivate(), "SHA256withRSA", new String(rsa.getPublic().getEncoded(), "ISO8859_1"), text);
		assertCheck(ecPrivate, "SHA256withECDSA", ec[1], text);
	}

	private static void assertCheck(PrivateKey privateKey, String algorithm, String publicKey, String text) throws Exception {
		Signature sig = Signature.getInstance(algorithm);
		sig.initSign(privateKey);
		sig.update(text.getBytes("ISO8859_1"));
		String signature = new String(sig.sign(), "ISO8859_1");
		assertTrue(Crypto.verify(signature, publicKey, text, 1025));
		// Replacing 10 with 11 alters one field, and the same signature must then fail.
		assertFalse(Crypto.verify(signature, publicKey, text.replace("10", "11"), 1025));
	}
}
