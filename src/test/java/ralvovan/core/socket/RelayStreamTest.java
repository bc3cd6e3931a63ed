/*
 * Tests the relay byte stream in memory by driving RelayReceiver and RelaySender with byte-array
 * streams. send reads a host stream into a receiver's MessageStore with receiveDest, then writes
 * that store out with sendRelay. receive reads a relay stream with receiveRelay and writes the
 * result to a destination with sendDest. The tests check four things: 224, 225, 254 and 255 are
 * escaped with a 254 prefix; an unescaped 255 ends the stream; a keyed stream decodes only with
 * the same key and nonce; and after a broken write the sender resumes with a 225 offset line.
 * Statics.conf is static shared state, so setUp fills it before any test builds a connection.
 */
package ralvovan.core.socket;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.Socket;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

import lib.util.DataSet;

import ralvovan.core.constant.Statics;

/** The relay byte stream: escape protocol, end-to-end encryption, terminator, 225 resync */
public class RelayStreamTest {

	@BeforeClass
	public static void setUp() {
		Statics.conf = new DataSet();
		// Timeouts are read from the shared Statics.conf, so they are set once for the whole class
		// before any RelayConnection exists.
		Statics.conf.setString("SERVER_CONF", "READ_TIMEOUT", "5");
		Statics.conf.setString("SERVER_CONF", "CONN_TIMEOUT", "5");
	}

	private static RelayConnection conn(String type, InputStream in, OutputStream out) throws IOException {
		// Either stream may be null when the test does not use that side of the connection.
		return new RelayConnection("s", "s", "r", RelayConnection.newRelaySocketInfo(type, "r", null, in, out));
	}

	private static RelayReceiver receiver(String type, byte[] key, byte[] nonce) {
		// The empty execute bodies keep these objects from doing thread work of their own, so each
		// step is called directly by the test.
		return new RelayReceiver(new MessageStore(type, "s"), key, nonce, 0) {
			public void execute() {
			}
		};
	}

	private static RelaySender sender() {
		return new RelaySender(null) {
			public void execute() {
			}
		};
	}

	/** sending device: data read in 100-byte reads -> store -> relay stream */
	private static byte[] send(byte[] data, byte[] key, byte[] nonce) throws IOException {
		InputStream in = new ByteArrayInputStream(data) {
			public int read(byte[] b, int off, int len) {
				// Each read hands back at most 100 bytes, so a 3000-byte payload reaches the store
				// in at least 30 chunks.
				return super.read(b, off, Math.min(len, 100));
			}
		};
		RelayReceiver receiver = receiver("send_host", key, nonce);
		receiver.receiveDest(sender(), conn("send_host", in, null), conn("send_relay", null, null));
		ByteArrayOutputStream relay = new ByteArrayOutputStream();
		// Writes everything the store holds to the relay output, including the closing 255.
		sender().sendRelay(receiver, conn("send_relay", null, relay), true);
		return relay.toByteArray();
	}

	/** receiving device: relay stream -> store -> destination */
	private static byte[] receive(InputStream relay, byte[] key, byte[] nonce) throws IOException {
		RelayReceiver receiver = receiver("recv_relay", key, nonce);
		receiver.receiveRelay(sender(), conn("recv_relay", relay, null), null);
		ByteArrayOutputStream dest = new ByteArrayOutputStream();
		sender().sendDest(receiver, conn("recv_host", null, dest));
		return dest.toByteArray();
	}

	private static byte[] withRecycle(byte[] b) {
		// Copies the stream and appends 0xFE 0xFF after the terminator, so a test can check that
		// the receiver left them unread.
		byte[] r = new byte[b.length + 2];
		System.arraycopy(b, 0, r, 0, b.length);
		r[b.length] = (byte) 0xFE;
		r[b.length + 1] = (byte) 0xFF;
		return r;
	}

	@Test
	public void controlBytesAreEscapedAndEndWith255() throws Exception {
		byte[] wire = send(new byte[] {1, (byte) 224, (byte) 225, (byte) 254, (byte) 255, 2}, new byte[0], new byte[0]);
		// Each of 224, 225, 254 and 255 becomes 254 followed by the byte, while 1 and 2 pass as
		// they are. With an empty key the output is not encrypted, and a single bare 255 ends the
		// stream.
		assertArrayEquals(new byte[] {1, (byte) 254, (byte) 224, (byte) 254, (byte) 225, (byte) 254, (byte) 254, (byte) 254, (byte) 255, 2, (byte) 255}, wire);
	}

	@Test
	public void encryptedStreamRoundTripsAndStopsAfterTerminator() throws Exception {
		Random random = new Random(1);
		byte[] data = new byte[3000];
		random.nextBytes(data);
		// Every 7th byte from 0 to 2793 cycles through 224, 225, 254 and 255, so all four control
		// values occur in the plaintext.
		for (int i = 0; i < 400; i++) data[i * 7] = (byte) new int[] {224, 225, 254, 255}[i % 4];
		byte[] key = new byte[32];
		byte[] nonce = new byte[16];
		random.nextBytes(key);
		random.nextBytes(nonce);
		nonce[15] = (byte) 0xF0;	// the counter carries into the next byte

		ByteArrayInputStream in = new ByteArrayInputStream(withRecycle(send(data, key, nonce)));
		assertArrayEquals(data, receive(in, key, nonce));
		// Reading stopped at the terminator, so the two bytes appended after it are still in the
		// input.
		assertEquals(0xFE, in.read());
		assertEquals(0xFF, in.read());

		// Decoding the keyed stream without a key keeps the length but not the bytes, which shows
		// the wire bytes were encrypted.
		byte[] plain = receive(new ByteArrayInputStream(send(data, key, nonce)), new byte[0], new byte[0]);
		assertEquals(data.length, plain.length);
		assertFalse(java.util.Arrays.equals(data, plain));
	}

	@Test
	public void resyncAfterReconnectDropsWhatWasReceived() throws Exception {
		RelayReceiver receiver = receiver("send_host", new byte[0], new byte[0]);
		receiver.store.add("hello ".getBytes("ISO8859_1"));
		receiver.store.add("world".getBytes("ISO8859_1"));
		// The host input is empty, so the store holds only the two chunks added above.
		receiver.receiveDest(sender(), conn("send_host", new ByteArrayInputStream(new byte[0]), null), null);

		// the link breaks at the second chunk: its bytes are lost
		ByteArrayOutputStream first = new ByteArrayOutputStream() {
			// The first flush records how much was written. Any later flush cuts the buffer back
			// to that length and throws, so the bytes written after the first flush are lost, as
			// on a broken link.
			int ok = -1;

			public void flush() throws IOException {
				if (ok >= 0) {
					count = ok;
					throw new IOException("broken");
				}
				ok = count;
			}
		};
		ByteArrayOutputStream second = new ByteArrayOutputStream();
		DataSet info = RelayConnection.newRelaySocketInfo("send_relay", "r", new Socket(), null, first);
		// Polls under the info lock until OUTPUT has been cleared after the failure, then installs
		// the second output as the new link.
		new Thread() {
			public void run() {
				try {
					while (true) {
						synchronized (info) {
							if (info.getObject("OUTPUT") == null) break;
							info.wait(10);
						}
					}
					RelayConnection.updateRelaySocketInfo(info, new Socket(), null, second);
				} catch (Exception e) {
				}
			}
		}.start();
		// Returns only after the failure, the reconnect and the terminator on the second output.
		sender().sendRelay(receiver, new RelayConnection("s", "s", "r", info), true);
		assertEquals("hello ", first.toString("ISO8859_1"));
		// The new link starts with 225, offset "0" and a newline, then the full data again and
		// 255. The offset is 0 even though "hello " already went out on the first link.
		assertEquals("\u00e10\nhello world\u00ff", second.toString("ISO8859_1"));

		InputStream in = new SequenceInputStream(new ByteArrayInputStream(first.toByteArray()), new ByteArrayInputStream(withRecycle(second.toByteArray())));
		// The receiver already got "hello " before the offset-0 line, and the result still holds
		// it only once, so it drops what it received beyond the offset.
		assertEquals("hello world", new String(receive(in, new byte[0], new byte[0]), "ISO8859_1"));
		assertEquals(0xFE, in.read());

		try {
			// Offset 5 is larger than the zero bytes received so far, so receive must fail with a
			// "resync offset" message.
			receive(new ByteArrayInputStream(new byte[] {(byte) 225, '5', '\n', 'x', (byte) 255}), new byte[0], new byte[0]);
			fail("offset beyond the received bytes");
		} catch (IOException e) {
			assertTrue(e.getMessage().startsWith("resync offset"));
		}
	}
}
