package ralvovan.core.socket;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lib.io.IOHandler;
import lib.serv.Task;
import lib.util.DataSet;

import ralvovan.core.constant.CoreTypes;
import ralvovan.core.constant.ParamNames;

/**
 * Reading half of a pipe: reads one connection into its MessageStore; the paired RelaySender drains that store.
 * <p>
 * End-to-end encryption: receiveDest encrypts what it reads, receiveRelay decrypts, with AES/CTR whose counter is
 * nonce + (stream offset / 16), so a chunk can be resent from any offset (225 resync) and keeps its length.
 * An empty key means no encryption.
 */
public abstract class RelayReceiver extends Task implements ParamNames, CoreTypes {

	/** read buffer size */
	private static final int BUFFER_SIZE = 8192;

	/** store of the connection read; the paired sender drains it */
	MessageStore store;
	/** set (with store.notifyAll) when the input has ended */
	volatile boolean ended = false;
	private byte[] key;
	private byte[] nonce;

	/**
	 * @param store store to fill
	 * @param key end-to-end key (32 bytes), empty = no encryption
	 * @param nonce end-to-end nonce (16 bytes)
	 * @param version version of the receiving device's relay protocol
	 */
	public RelayReceiver(MessageStore store, byte[] key, byte[] nonce, float version) {
		this.store = store;
		this.key = key;
		this.nonce = nonce;
	}

	/**
	 * Reads a local socket (or buffer) into the store, encrypted, until its end.
	 * A read timeout ends it only when the relay has ended its input too.
	 * @param sender sender draining the store
	 * @param conn connection read
	 * @param connDest relay connection of the pipe
	 * @return bytes read
	 */
	public long receiveDest(RelaySender sender, RelayConnection conn, RelayConnection connDest) throws IOException {
		long total = 0;
		try {
			InputStream is = conn.getInputStream();
			if (is == null) return total;
			byte[] buf = new byte[Math.max(BUFFER_SIZE, is.available())];
			while (true) {
				int len;
				try {
					len = is.read(buf);
				} catch (SocketTimeoutException e) {
					DataSet info = connDest.getRelaySocketInfo();
					synchronized (info) {
						if (info.getLong("INPUT_CLOSE") == 0) break;
					}
					continue;
				}
				if (len == -1) break;
				if (!add(buf, len, store.getTotal(), conn)) break;
				total += len;
			}
		} finally {
			end();
			conn.closeInput(true);
		}
		return total;
	}

	/**
	 * Reads the escaped stream of a relay connection into the store, decrypted, up to its 255 (never further:
	 * the same stream is read afterwards). 254 X is the data byte X, 224 a noop, 225 &lt;offset&gt;\n says that the
	 * next data byte is at that offset (bytes already received are dropped). On the sending device a link broken
	 * by an I/O error (not an end of stream) is reconnected once (RelaySender.reconnect).
	 * @param sender sender draining the store
	 * @param conn relay connection
	 * @param x unused
	 * @return data bytes received
	 */
	public long receiveRelay(RelaySender sender, RelayConnection conn, Object x) throws IOException {
		InputStream is = conn.getInputStream();
		byte[] buf = new byte[BUFFER_SIZE];
		int len = 0;
		long received = 0;
		long position = 0;
		boolean terminate = false;
		boolean retried = false;
		try {
			while (true) {
				int c;
				String offset = null;
				try {
					if (is == null) throw new IOException("relay connection closed");
					c = read(is);
					if (c == 254) {
						c = read(is) | 0x100;
					} else if (c == 225) {
						offset = IOHandler.readLine(is);
						if (offset == null) throw new EOFException();
					}
				} catch (IOException e) {
					if (len > 0 && !add(buf, len, received - len, conn)) break;
					len = 0;
					if (e instanceof EOFException || retried || !RelaySender.reconnect(conn, store, is)) throw e;
					retried = true;
					is = conn.getInputStream();
					position = received;
					continue;
				}
				if (c == 224) {
					conn.updateInput();
				} else if (c == 225) {
					position = Long.parseLong(offset);
					if (position > received) throw new IOException("resync offset " + position + " > " + received);
				} else if (c == 255) {
					terminate = true;
					break;
				} else if (position++ >= received) {
					buf[len++] = (byte) c;
					received++;
				}
				if (len > 0 && (len == buf.length || is.available() == 0)) {
					if (!add(buf, len, received - len, conn)) break;
					len = 0;
				}
			}
			if (terminate && len > 0) add(buf, len, received - len, conn);
		} finally {
			end();
			conn.closeInput(terminate);
		}
		return received;
	}

	private static int read(InputStream is) throws IOException {
		int c = is.read();
		if (c == -1) throw new EOFException("end of relay input");
		return c;
	}

	/**
	 * Adds len bytes of buf at the stream offset position to the store (encrypted or decrypted)
	 * @return false if the store is stopped
	 */
	private boolean add(byte[] buf, int len, long position, RelayConnection conn) throws IOException {
		byte[] bytes = new byte[len];
		System.arraycopy(buf, 0, bytes, 0, len);
		if (key.length > 0) {
			try {
				byte[] iv = nonce.clone();
				long n = position / 16;
				for (int i = iv.length - 1, carry = 0; i >= 0; i--) {
					int sum = (iv[i] & 0xFF) + (int) (n & 0xFF) + carry;
					iv[i] = (byte) sum;
					carry = sum >> 8;
					n >>>= 8;
				}
				Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
				cipher.update(new byte[(int) (position % 16)]);
				bytes = cipher.doFinal(bytes);
			} catch (GeneralSecurityException e) {
				throw new IOException("" + e);
			}
		}
		if (store.add(bytes) == null) return false;
		RelayConnection.addInputDataSize(store.getRelayType(), len);
		conn.updateInput();
		return true;
	}

	private void end() {
		synchronized (store) {
			ended = true;
			store.notifyAll();
		}
	}
}
