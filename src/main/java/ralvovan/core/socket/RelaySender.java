package ralvovan.core.socket;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Hashtable;

import lib.serv.Task;
import lib.util.DataSet;
import lib.util.Util;

import ralvovan.core.constant.CoreTypes;
import ralvovan.core.constant.ParamNames;
import ralvovan.core.constant.Statics;
import ralvovan.core.main.ProxyManager;

/**
 * Writing half of a pipe: drains the MessageStore of the paired RelayReceiver into a connection,
 * and ends once that receiver has ended and the store is sent.
 */
public abstract class RelaySender extends Task implements ParamNames, CoreTypes {

	/** randoms of the live message ids */
	private static Hashtable randoms = new Hashtable();
	private static SecureRandom secureRandom = new SecureRandom();

	/**
	 * @param store store of the pipe (the bytes sent are taken from the paired receiver's store)
	 */
	public RelaySender(MessageStore store) {
	}

	/**
	 * Returns a new random (9 digits) for a message id, unique among the live ones
	 */
	public static String newRandom() {
		synchronized (randoms) {
			while (true) {
				String random = Util.formatNumber(secureRandom.nextInt(1000000000), 9);
				if (randoms.get(random) == null) {
					randoms.put(random, random);
					return random;
				}
			}
		}
	}

	/**
	 * Frees the random of a message id
	 */
	public static void removeRandom(String messageIdS) {
		try {
			Message message = new Message(messageIdS);
			randoms.remove(message.random);
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		}
	}

	/**
	 * Writes the receiver's store to the relay with the escape protocol, a noop (224) when idle for half of
	 * READ_TIMEOUT, and 255 at the end. After a failed write the sending device reconnects once and resends
	 * from the oldest kept offset (225).
	 * @param receiver receiver filling the store
	 * @param conn relay connection
	 * @param escape escape control byte values
	 * @return bytes written
	 */
	public long sendRelay(RelayReceiver receiver, RelayConnection conn, boolean escape) throws IOException {
		MessageStore store = receiver.store;
		long noop = 500L * Statics.conf.getInteger("SERVER_CONF", "READ_TIMEOUT");
		OutputStream os = conn.getOutputStream();
		long total = 0;
		long sent = 0;
		long last = System.currentTimeMillis();
		boolean reset = false;
		boolean retried = false;
		try {
			while (true) {
				boolean end = waitFor(receiver, sent);
				synchronized (conn) {
					if (conn.getOutputStream() != os) {
						// reconnected by the receiver
						os = conn.getOutputStream();
						reset = true;
					}
				}
				if (os == null) throw new IOException("relay connection closed");
				try {
					if (store.getTotal() > sent || reset) {
						delay(store);
						synchronized (store) {
							total += store.send(os, escape, reset);
							sent = store.getTotal();
						}
						reset = false;
					} else if (end) {
						store.terminate(os);
						break;
					} else if (noop > 0 && System.currentTimeMillis() - last >= noop) {
						store.noop(os);
					} else {
						continue;
					}
					last = System.currentTimeMillis();
					conn.updateOutput();
				} catch (IOException e) {
					if (retried || !reconnect(conn, store, os)) throw e;
					retried = true;
					os = conn.getOutputStream();
					reset = true;
				}
			}
		} catch (IOException e) {
			store.stop();
			throw e;
		} finally {
			conn.closeOutput(true);
		}
		return total;
	}

	/**
	 * Writes the receiver's store to a local socket (or buffer) as it is; at the end the socket is half closed
	 * (ProxyManager.tcpHalfClose) or closed. A failed write stops the store and closes the socket.
	 * @param receiver receiver filling the store
	 * @param conn local connection
	 * @return bytes written
	 */
	public long sendDest(RelayReceiver receiver, RelayConnection conn) throws IOException {
		MessageStore store = receiver.store;
		OutputStream os = conn.getOutputStream();
		os = os == null ? OutputStream.nullOutputStream() : new BufferedOutputStream(os);
		long total = 0;
		long sent = 0;
		boolean halfClose = true;
		try {
			while (true) {
				boolean end = waitFor(receiver, sent);
				if (store.getTotal() > sent) {
					delay(store);
					synchronized (store) {
						total += store.send(os, false, false);
						sent = store.getTotal();
					}
					conn.updateOutput();
				} else if (end) {
					break;
				}
			}
		} catch (IOException e) {
			halfClose = false;
			store.stop();
			throw e;
		} finally {
			Socket socket = conn.getSocket();
			if (socket != null) {
				try {
					if (halfClose && ProxyManager.tcpHalfClose(socket)) {
						socket.shutdownOutput();
					} else {
						socket.close();
					}
				} catch (Exception e) {
					if (Statics.stdout) e.printStackTrace();
				}
			}
			conn.closeOutput(true);
		}
		return total;
	}

	/**
	 * Waits up to 1 second while the receiver runs and the store holds nothing beyond sent
	 * @return whether the receiver had ended before the wait
	 */
	private static boolean waitFor(RelayReceiver receiver, long sent) throws IOException {
		MessageStore store = receiver.store;
		synchronized (store) {
			boolean end = receiver.ended;
			if (!end && store.getTotal() == sent) {
				try {
					store.wait(1000);
				} catch (InterruptedException e) {
					throw new IOException("" + e);
				}
			}
			return end;
		}
	}

	/** Sleeps the speed limit delay of the store's direction */
	private static void delay(MessageStore store) throws IOException {
		long delay = RelayConnection.getSpeedDelayTime(store.getRelayType());
		if (delay > 0) {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				throw new IOException("" + e);
			}
		}
	}

	/**
	 * Reconnects the sending device's relay link after a failed read or write of stream (input or output),
	 * unless its input has already ended (TERMINATE set); when the other half of the pipe has already
	 * reconnected, only tells whether the link is up.
	 * @return true if the link is up again
	 */
	static boolean reconnect(RelayConnection conn, MessageStore store, Object stream) {
		DataSet info = conn.getRelaySocketInfo();
		synchronized (info) {
			if (stream == null || !info.getString("TYPE").equals("send_relay") || info.getString("TERMINATE").length() > 0) return false;
		}
		synchronized (conn) {
			if (conn.getInputStream() == stream || conn.getOutputStream() == stream) {
				return conn.reconnect(store);
			}
			return conn.getSocket() != null;
		}
	}
}
