package ralvovan.core.constant;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import lib.io.IOHandler;

/**
 * Frames and keys of the relay connections. Texts are byte strings (one char 0-255 per byte, ISO8859_1).
 * <p>
 * A frame is a 4-byte big-endian length N followed by the N bytes of the text
 * (stubs/relay/PROTOCOL.md, "Frames").
 */
public class Crypto {

	/**
	 * Returns the frame of a byte string, to be written with IOHandler.write.
	 */
	public static String createValue(String text) {
		int n = text.length();
		return "" + (char) ((n >>> 24) & 0xff) + (char) ((n >>> 16) & 0xff) + (char) ((n >>> 8) & 0xff) + (char) (n & 0xff) + text;
	}

	/**
	 * Reads one frame and not a byte more; returns its text, or "" at the end of input.
	 * @param enc not read (every caller passes null: the text is a byte string)
	 */
	public static String readText(InputStream in, String enc) throws IOException {
		int c = in.read();
		if (c == -1) return "";
		int n = c;
		for (int i = 0; i < 3; i++) {
			c = in.read();
			if (c == -1) throw new EOFException("frame header");
			n = (n << 8) | c;
		}
		if (n == 0) return "";
		if (n < 0) throw new IOException("invalid frame length");
		String text = IOHandler.readString(in, n, "ISO8859_1");
		if (text == null || text.length() < n) throw new EOFException("frame of " + n + " bytes");
		return text;
	}

	/**
	 * Generates an EC (secp256r1) key pair for ECDH.
	 * @return {private key (PKCS#8), public key (X.509)} as byte strings
	 */
	public static String[] generateKeyPairECDH() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
		kpg.initialize(new ECGenParameterSpec("secp256r1"));
		KeyPair kp = kpg.generateKeyPair();
		return new String[] {
			new String(kp.getPrivate().getEncoded(), "ISO8859_1"),
			new String(kp.getPublic().getEncoded(), "ISO8859_1")
		};
	}

	/**
	 * Checks a signature of text (its ISO8859_1 bytes) made with the private key of publicKey:
	 * SHA256withRSA for an RSA key, SHA256withECDSA for an EC key.
	 * @param signature the signature as a byte string
	 * @param publicKey the X.509 encoding of the public key as a byte string
	 * @param flags not read (no flag is defined)
	 */
	public static boolean verify(String signature, String publicKey, String text, int flags) throws Exception {
		X509EncodedKeySpec spec = new X509EncodedKeySpec(publicKey.getBytes("ISO8859_1"));
		PublicKey key;
		try {
			key = KeyFactory.getInstance("RSA").generatePublic(spec);
		} catch (Exception e) {
			key = KeyFactory.getInstance("EC").generatePublic(spec);
		}
		Signature sig = Signature.getInstance(key.getAlgorithm().equals("EC") ? "SHA256withECDSA" : "SHA256withRSA");
		sig.initVerify(key);
		sig.update(text.getBytes("ISO8859_1"));
		return sig.verify(signature.getBytes("ISO8859_1"));
	}
}
