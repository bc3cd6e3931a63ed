/*
 * Checks key derivation in RelaySocketManager. One test derives peer-to-peer keys from two ECDH
 * key pairs and checks that both ends agree and that the message id changes the result. The other
 * runs negotiateRelayHandshake twice over one ServerSocket against relaySide, a relay written in
 * the test. It checks that both sides derive the same four keys and that the second round presents
 * the ticket stored by the first.
 */
package ralvovan.core.socket;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Hashtable;

import javax.crypto.KeyAgreement;

import org.junit.Test;

import lib.io.IOHandler;
import lib.util.Encrypt;
import lib.util.Util;
import ralvovan.core.constant.Crypto;

public class RelaySocketManagerTest {

	@Test
	public void endToEndKeysAreEqualOnBothEnds() throws Exception {
		// Each pair is {private, public}; relaySide reads element 0 as a PKCS#8 private key and
		// sends element 1 as its public key.
		String[] a = Crypto.generateKeyPairECDH();
		String[] b = Crypto.generateKeyPairECDH();
		String id = "tcp,S,1700000000000,123456789,100000001$0a0b0c0d,127.0.0.1,5000,100000002$01020304,127.0.0.1,80,";
		// Each side combines its own private key with the other's public key, so ECDH gives both
		// the same shared secret.
		String[] ka = RelaySocketManager.generateSecretKeysForP2p(a[0], b[1], id);
		String[] kb = RelaySocketManager.generateSecretKeysForP2p(b[0], a[1], id);
		assertArrayEquals(ka, kb);
		// Keys are 32 characters and IVs 16.
		assertEquals(32, ka[0].length());
		assertEquals(16, ka[1].length());
		assertNotEquals(ka[0], ka[2]);
		// Changing one digit of the random field in the id changes all four keys.
		String[] other = RelaySocketManager.generateSecretKeysForP2p(a[0], b[1], id.replace("123456789", "123456780"));
		for (int i = 0; i < 4; i++) {
			assertNotEquals(ka[i], other[i]);
		}
	}

	/** Handshake against a relay side written from PROTOCOL.md "Handshake"; the second one reuses the ticket */
	@Test
	public void handshakeGivesBothSidesTheSameKeysAndReusesTheTicket() throws Exception {
		// Maps ticket names to ticket secrets and is shared by both rounds, so round 1 can find
		// the ticket made in round 0.
		Hashtable tickets = new Hashtable();
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			int port = server.getLocalPort();
			// Before any handshake, no ticket is stored for this host and port.
			assertEquals("", RelaySocketManager.getSessionTicket("127.0.0.1", port)[0]);
			for (int n = 0; n < 2; n++) {
				Object[] relay = new Object[1];
				Thread t = new Thread(() -> {
					try (Socket s = server.accept()) {
						relay[0] = relaySide(s.getInputStream(), s.getOutputStream(), tickets);
					} catch (Throwable e) {
						relay[0] = e;
					}
				});
				t.start();
				// Round 0 gets the empty ticket, and round 1 gets the one the client stored after
				// round 0.
				String[] ticket = RelaySocketManager.getSessionTicket("127.0.0.1", port);
				String[] keys;
				try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
					keys = RelaySocketManager.negotiateRelayHandshake(1, "127.0.0.1", port, s.getInputStream(), s.getOutputStream(), ticket[0], ticket[1], false,
							null, null);
				}
				t.join(5000);
				// If relaySide threw, relay[0] holds the Throwable and this cast fails with a
				// ClassCastException.
				String[] r = (String[]) relay[0];
				for (int i = 0; i < 4; i++) {
					assertEquals(r[i], keys[i]);
				}
				// r[4] is "1" only when the relay found the presented ticket in its table.
				assertEquals(n == 0 ? "0" : "1", r[4]);
				assertEquals(32, keys[0].length());
				assertEquals(16, keys[1].length());
				// With elements 2 and 3 as the device key and IV, text encrypted with the client's
				// keys decodes with the relay's.
				assertEquals("hello", Encrypt.decodeAes(r[2], r[3], Encrypt.encodeAes(keys[2], keys[3], "hello")));
				// After each round the client stores the new ticket name the relay sent, for
				// example "t0" after round 0.
				assertEquals(r[5], RelaySocketManager.getSessionTicket("127.0.0.1", port)[0]);
			}
		}
	}

	/** @return {secretKey, iv, secretKeyP, ivP, ticket used 1|0, new ticket key} */
	private static String[] relaySide(InputStream in, OutputStream out, Hashtable tickets) throws Exception {
		// The hello line is split on spaces: "hello", the ticket name, and the device public key
		// in hex.
		String[] hello = Crypto.readText(in, null).split(" ");
		assertEquals("hello", hello[0]);
		String[] pair = Crypto.generateKeyPairECDH();
		String ticketSecret = (String) tickets.get(hello[1]);
		String used = ticketSecret != null ? "1" : "0";
		// Ticket names come from the table size: "t0" in round 0 and "t1" in round 1.
		String newTicket = "t" + tickets.size();
		// Replies with its public key in hex, the new ticket name, and whether the presented
		// ticket was found.
		IOHandler.write(out, Crypto.createValue(Util.toHex(pair[1]) + " " + newTicket + " " + used));
		KeyFactory f = KeyFactory.getInstance("EC");
		KeyAgreement ka = KeyAgreement.getInstance("ECDH");
		ka.init(f.generatePrivate(new PKCS8EncodedKeySpec(pair[0].getBytes("ISO8859_1"))));
		ka.doPhase(f.generatePublic(new X509EncodedKeySpec(Util.toText(hello[2]).getBytes("ISO8859_1"))), true);
		// The shared ECDH secret, followed by the stored ticket secret when one was found, is the
		// base for every derived value.
		String p = new String(ka.generateSecret(), "ISO8859_1") + (ticketSecret != null ? ticketSecret : "");
		tickets.put(newTicket, Encrypt.generateSha256(p + "ticket"));
		// Each value is the SHA-256 of that base plus its own label, and the IVs keep only the
		// first 16 characters.
		return new String[] {Encrypt.generateSha256(p + "relay"), Encrypt.generateSha256(p + "relay iv").substring(0, 16), Encrypt.generateSha256(p + "device"),
				Encrypt.generateSha256(p + "device iv").substring(0, 16), used, newTicket};
	}
}
