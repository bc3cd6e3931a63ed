/*
 * Part of the relay stand-in (see RelayServer and stubs/relay/README.md): a stand-in for the relay server, loopback only.
 */
package relay;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.Socket;

import lib.io.IOHandler;
import lib.util.Encrypt;
import lib.util.Util;

import ralvovan.core.constant.Crypto;
import ralvovan.core.socket.Message;
import ralvovan.core.socket.RelaySocketManager;

/**
 * One connection to the relay stand-in: the handshake, then a request, a control connection
 * or a data connection (stubs/relay/PROTOCOL.md).
 */
public class RelaySession implements Runnable {

	static final int IDLE = 0;
	static final int NOTICE = 1;
	static final int PAIRED = 2;
	static final int CLOSED = 3;

	int relayNo;
	Socket socket;
	PushbackInputStream in;
	OutputStream out;
	/** relay -> device */
	String secretKey;
	String iv;
	/** device -> relay */
	String secretKeyP;
	String ivP;
	/** the device public key of this connection (hex) */
	String publicHex = "";

	/** control connection: device id, version+os, state, the data connection it is paired with */
	String deviceId = "";
	String versionOs = "";
	int state = IDLE;
	Pair pair;

	public RelaySession(int relayNo, Socket socket) {
		this.relayNo = relayNo;
		this.socket = socket;
	}

	public void run() {
		try {
			in = new PushbackInputStream(new BufferedInputStream(socket.getInputStream()));
			out = new BufferedOutputStream(socket.getOutputStream());
			handshake();
			String text = readFrame();
			if (text == null) {
				return;
			}
			if (text.startsWith("ctrl,")) {
				control(text);
			} else if (text.startsWith("tcp") || text.startsWith("udp")) {
				data(text);
			} else {
				String reply = RelayServer.request(relayNo, text);
				if (!text.startsWith("list ") || !reply.startsWith("OK")) {
					RelayServer.log("[" + relayNo + "] " + (text.length() > 100 ? text.substring(0, 100) + "..." : text) + " -> " + reply);
				}
				writeFrame(reply);
			}
		} catch (Exception e) {
			RelayServer.log("[" + relayNo + "] " + (deviceId.length() > 0 ? deviceId + " " : "") + e);
		} finally {
			RelayServer.removeController(this);
			close();
		}
	}

	/** The relay side of the handshake: hello, key exchange, session keys, ticket */
	private void handshake() throws Exception {
		String hello = Crypto.readText(in, null);
		String[] t = hello.split(" ", -1);
		if (t.length != 3 || !t[0].equals("hello")) {
			throw new IOException("invalid hello " + hello);
		}
		String ticketSecret = (String) RelayServer.tickets.get(t[1]);
		boolean ticket = ticketSecret != null;
		if (!ticket) {
			ticketSecret = "";
		}
		publicHex = t[2];
		String[] keys = Crypto.generateKeyPairECDH();
		String shared = RelaySocketManager.generateSharedSecret(keys[0], Util.toText(publicHex)) + ticketSecret;
		secretKey = Encrypt.generateSha256(shared + "relay");
		iv = Encrypt.generateSha256(shared + "relay iv").substring(0, 16);
		secretKeyP = Encrypt.generateSha256(shared + "device");
		ivP = Encrypt.generateSha256(shared + "device iv").substring(0, 16);
		String newTicket = Util.toHex(RelayServer.randomBytes(16));
		RelayServer.tickets.put(newTicket, Encrypt.generateSha256(shared + "ticket"));
		IOHandler.write(out, Crypto.createValue(Util.toHex(keys[1]) + " " + newTicket + " " + (ticket ? "1" : "0")));
	}

	/** Reads one frame from the device; null at the end of input */
	String readFrame() throws IOException {
		String s = Crypto.readText(in, null);
		if (s.length() == 0) {
			return null;
		}
		return Encrypt.decodeAes(secretKeyP, ivP, s);
	}

	/** Writes one frame to the device */
	synchronized void writeFrame(String text) throws IOException {
		IOHandler.write(out, Crypto.createValue(Encrypt.encodeAes(secretKey, iv, text)));
	}

	/** Control connection: login, then frames while idle and the receiver's side of each pairing */
	private void control(String text) throws Exception {
		String[] t = text.split(" ", -1);
		String[] c = t[0].split(",", -1);
		String id = c.length == 3 ? Util.decodeHexEscape(c[1], '%') : "";
		String error = RelayServer.checkKeyword(relayNo, id, t.length > 1 ? t[1] : "");
		if (error != null) {
			RelayServer.log("[" + relayNo + "] control login " + t[0] + " -> " + error);
			writeFrame(error);
			return;
		}
		deviceId = id;
		versionOs = t.length > 2 ? t[2] : "";
		writeFrame("OK");
		RelayServer.log("[" + relayNo + "] control login " + t[0] + " " + versionOs);
		RelayServer.addController(this);
		while (true) {
			int b = in.read();
			if (b == -1) {
				break;
			}
			in.unread(b);
			Pair p;
			synchronized (this) {
				p = pair;
			}
			if (p != null) {
				if (!pipeFromReceiver(p)) {
					break;
				}
				continue;
			}
			String s = readFrame();
			if (s == null) {
				break;
			}
			synchronized (this) {
				if (state != NOTICE) {
					continue;
				}
				state = IDLE;
			}
			RelayServer.log("[" + relayNo + "] notice reply from " + deviceId + ": " + s);
			RelayServer.controllerIdle(this);
		}
		synchronized (this) {
			state = CLOSED;
		}
		RelayServer.log("[" + relayNo + "] control closed " + t[0]);
	}

	/** Data connection: login, pairing and the sender's side of the pipe, again for each login on it */
	private void data(String text) throws Exception {
		while (text != null) {
			String[] t = text.split(" ", -1);
			String messageId = t[0];
			Message m = new Message(messageId);
			String error = RelayServer.checkKeyword(relayNo, m.id, t.length > 1 ? t[1] : "");
			if (error == null && !RelayServer.linkEnabled(m.id, m.recvId)) {
				error = "NG {not authorized}";
			}
			if (error == null && RelayServer.messageIds.put(messageId, this) != null) {
				error = "NG {message id in use}";
			}
			Pair p = new Pair(this);
			RelaySession ctrl = null;
			if (error == null) {
				ctrl = RelayServer.pairController(relayNo, m.recvId, p);
				if (ctrl == null) {
					RelayServer.messageIds.remove(messageId);
					error = "NG {no connection from destination}";
				}
			}
			if (error != null) {
				RelayServer.log("[" + relayNo + "] " + messageId + " -> " + error);
				writeFrame(error);
				return;
			}
			p.receiver = ctrl;
			try {
				ctrl.writeFrame("pubkey " + publicHex);
				ctrl.writeFrame(messageId);
				writeFrame("OK " + ctrl.publicHex + " " + ctrl.versionOs + " " + RelayServer.speedLimit);
				RelayServer.log("[" + relayNo + "] " + messageId + " paired");
				if (!pipe(in, ctrl.out)) {
					throw new IOException("closed by sender");
				}
			} catch (IOException e) {
				RelayServer.messageIds.remove(messageId);
				p.fail();
				throw e;
			}
			boolean ok = p.sendEnded();
			RelayServer.messageIds.remove(messageId);
			if (!ok) {
				RelayServer.log("[" + relayNo + "] " + messageId + " closed by receiver");
				return;
			}
			out.write(0xFE);
			out.write(0xFF);
			out.flush();
			RelayServer.log("[" + relayNo + "] " + messageId + " ended");
			text = readFrame();
		}
	}

	/** The receiver's side of a pairing on this control connection; false when the connection is closed */
	private boolean pipeFromReceiver(Pair p) {
		boolean recycle = false;
		try {
			if (!pipe(in, p.sender.out)) {
				p.fail();
				return false;
			}
			recycle = in.read() == 0xFE && in.read() == 0xFF;
		} catch (IOException e) {
			p.fail();
			return false;
		}
		boolean ok = p.recvEnded();
		synchronized (this) {
			pair = null;
			state = ok && recycle ? IDLE : CLOSED;
		}
		p.done();
		if (state == CLOSED) {
			close();
			return false;
		}
		RelayServer.controllerIdle(this);
		return true;
	}

	/**
	 * Forwards the escaped byte stream of one direction up to and including its lone 255.
	 * @return true at the 255, false at the end of input
	 */
	static boolean pipe(InputStream in, OutputStream out) throws IOException {
		boolean escaped = false;
		while (true) {
			int c = in.read();
			if (c == -1) {
				out.flush();
				return false;
			}
			out.write(c);
			if (escaped) {
				escaped = false;
			} else if (c == 254) {
				escaped = true;
			} else if (c == 255) {
				out.flush();
				return true;
			}
			if (in.available() == 0) {
				out.flush();
			}
		}
	}

	/** Marks this idle control connection paired; false when it is not idle */
	synchronized boolean pair(Pair p) {
		if (state != IDLE) {
			return false;
		}
		state = PAIRED;
		pair = p;
		return true;
	}

	/** Sends a noop frame when idle */
	synchronized void noop() {
		if (state != IDLE) {
			return;
		}
		try {
			writeFrame("noop");
		} catch (IOException e) {
			state = CLOSED;
			close();
		}
	}

	/** Sends the device's next queued notice when idle; true when one was sent */
	synchronized boolean sendNotice() {
		if (state != IDLE) {
			return false;
		}
		String text = RelayServer.nextNotice(deviceId, null);
		if (text == null) {
			return false;
		}
		try {
			writeFrame("notice " + text);
			state = NOTICE;
			RelayServer.log("[" + relayNo + "] notice to " + deviceId + ": " + text);
			return true;
		} catch (IOException e) {
			RelayServer.nextNotice(deviceId, text);
			state = CLOSED;
			close();
			return false;
		}
	}

	void close() {
		try {
			socket.close();
		} catch (Exception e) {
		}
	}

	/** A data connection paired with a control connection */
	static class Pair {
		RelaySession sender;
		RelaySession receiver;
		boolean sendEnded;
		boolean done;
		boolean failed;

		Pair(RelaySession sender) {
			this.sender = sender;
		}

		/** One side closed early: close both */
		synchronized void fail() {
			failed = true;
			sender.close();
			if (receiver != null) {
				receiver.close();
			}
			notifyAll();
		}

		/** The sender's 255 went through; waits for the receiver's side; false when it failed */
		synchronized boolean sendEnded() throws InterruptedException {
			sendEnded = true;
			notifyAll();
			while (!done && !failed) {
				wait();
			}
			return !failed;
		}

		/** The receiver's 255 and recycle bytes went through; waits for the sender's 255; false when it failed */
		synchronized boolean recvEnded() {
			while (!sendEnded && !failed) {
				try {
					wait();
				} catch (InterruptedException e) {
					return false;
				}
			}
			return !failed;
		}

		/** The control connection is idle (or closed) again */
		synchronized void done() {
			done = true;
			notifyAll();
		}
	}
}
