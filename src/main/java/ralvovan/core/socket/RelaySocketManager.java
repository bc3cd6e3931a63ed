package ralvovan.core.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.crypto.KeyAgreement;

import lib.io.IOHandler;
import lib.net.SocketHandler;
import lib.util.DataSet;
import lib.util.Encrypt;
import lib.util.Util;

import ralvovan.core.constant.CoreTypes;
import ralvovan.core.constant.Crypto;
import ralvovan.core.constant.ParamNames;
import ralvovan.core.constant.Statics;
import ralvovan.core.main.ConfigLogic;
import ralvovan.core.main.SocketManager;

/**
 * Relay sockets of the device: the infos of the open relayed connections (keyed by message id),
 * the pool of reusable relay connections, the session tickets and the key derivations
 * (stubs/relay/PROTOCOL.md "Handshake", "End-to-end keys").
 */
public class RelaySocketManager implements ParamNames, CoreTypes {

	/** message id -> info (RelayConnection.newRelaySocketInfo) */
	private static Hashtable relaySocketInfoList = new Hashtable();
	/** relay host:port -> Vector of pooled connections (RelayConnection.closeRelaySocketInfo) */
	private static Hashtable relayConnPoolList = new Hashtable();
	/** relay host:port -> {ticketKey, ticketSecret} */
	private static Hashtable sessionTicketList = new Hashtable();
	/** failed relay attempts of client sockets: RECV_ID, HOST, LIMIT */
	private static Vector relayNotConnectList = new Vector();
	private static RelaySocketChecker relaySocketChecker;

	/** Starts the clean-up thread */
	public static void init() {
		try {
			relaySocketChecker = new RelaySocketChecker();
			relaySocketChecker.start();
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
			Statics.logger.printError("RelaySocketManager.init: " + e);
		}
	}

	public static void resetCheckInterval() {
		RelaySocketChecker checker = relaySocketChecker;
		if (checker != null) {
			checker.reset();
		}
	}

	/** Clean-up thread: speed, timed-out infos, expired pooled connections */
	private static class RelaySocketChecker extends Thread {
		private int checkInterval = 1;
		private long startTime = System.currentTimeMillis();
		private long checkTime = 0;

		public RelaySocketChecker() {
			setDaemon(true);
		}

		public synchronized void reset() {
			if (checkTime != 0) {
				checkInterval = 1;
				startTime = System.currentTimeMillis();
				checkTime = 0;
				synchronized (this) {
					notifyAll();
				}
			}
		}

		public void run() {
			while (true) {
				try {
					if (Statics.shutdown) {
						break;
					}
					RelayConnection.calcCurrentSpeed();
					removeClosedRelaySockets();
					removeExpired();
					synchronized (this) {
						if (System.currentTimeMillis() - startTime > 60 * 1000) {
							if (checkTime == 0) {
								checkTime = System.currentTimeMillis();
							}
							checkInterval = (int) ((long) (10.0 * ((System.currentTimeMillis() - checkTime) / 60.0)) / 1000);
							if (checkInterval == 0) checkInterval = 1;
							if (checkInterval > 10) checkInterval = 10;
						}
					}
				} catch (Exception e) {
					if (Statics.stdout) e.printStackTrace();
				} finally {
					try {
						synchronized (this) {
							wait(1000 * checkInterval);
						}
					} catch (Exception e) {
						if (Statics.stdout) e.printStackTrace();
					}
				}
			}
			synchronized (relayConnPoolList) {
				String[] keys = getKeys(relayConnPoolList);
				for (int i = 0; i < keys.length; i++) {
					Vector list = (Vector) relayConnPoolList.remove(keys[i]);
					for (int j = 0; j < list.size(); j++) {
						closeRelayConnPool((DataSet) list.get(j));
					}
				}
			}
			relaySocketChecker = null;
		}
	}

	/**
	Waits for the clean-up thread to end (after Statics.shutdown)

	@return true: ended, false: not ended within 60 seconds
	*/
	public static boolean waitFor() {
		try {
			for (int i = 0; i < 60; i++) {
				if (relaySocketChecker == null) {
					return true;
				}
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					if (Statics.stdout) e.printStackTrace();
				}
			}
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		}
		return false;
	}

	/** Removes the timed-out or closed pairs of infos, as RelayConnection.removeClosedRelaySocket does for one pair */
	private static void removeClosedRelaySockets() {
		String[] keys = getKeys(relaySocketInfoList);
		Hashtable done = new Hashtable();
		for (int i = 0; i < keys.length; i++) {
			try {
				Message m = new Message(keys[i]);
				String messageIdS = Message.createSendMessageId(m.protocolType, m.timestamp, m.random, m.id, m.host, m.port, m.recvId, m.destHost, m.destPort,
						m.connAttr);
				String messageIdR = Message.createRecvMessageId(m.protocolType, m.timestamp, m.random, m.id, m.host, m.port, m.recvId, m.destHost, m.destPort,
						m.connAttr);
				if (done.put(messageIdS, messageIdR) == null) {
					RelayConnection.removeClosedRelaySocket(messageIdS, messageIdR);
				}
			} catch (Exception e) {
				if (Statics.stdout) e.printStackTrace();
			}
		}
	}

	/** Closes the pooled connections idle for more than READ_TIMEOUT and drops the elapsed not-connect records */
	private static void removeExpired() {
		long now = System.currentTimeMillis();
		long timeout = 1000L * Statics.conf.getInteger("SERVER_CONF", "READ_TIMEOUT");
		synchronized (relayConnPoolList) {
			String[] keys = getKeys(relayConnPoolList);
			for (int i = 0; i < keys.length; i++) {
				Vector list = (Vector) relayConnPoolList.get(keys[i]);
				for (int j = list.size() - 1; j >= 0; j--) {
					DataSet d = (DataSet) list.get(j);
					if (now - d.getLong("LAST_MODIFIED") > timeout) {
						list.remove(j);
						closeRelayConnPool(d);
					}
				}
				if (list.size() == 0) {
					relayConnPoolList.remove(keys[i]);
				}
			}
		}
		synchronized (relayNotConnectList) {
			for (int i = relayNotConnectList.size() - 1; i >= 0; i--) {
				if (((DataSet) relayNotConnectList.get(i)).getLong("LIMIT") < now) {
					relayNotConnectList.remove(i);
				}
			}
		}
	}

	private static String[] getKeys(Hashtable table) {
		synchronized (table) {
			return (String[]) table.keySet().toArray(new String[0]);
		}
	}

	public static DataSet addRelaySocketInfoProxyToRelay(String type, String messageId, Socket socket, InputStream input, OutputStream output) {
		DataSet info = RelayConnection.newRelaySocketInfo(type, messageId, socket, input, output);
		relaySocketInfoList.put(messageId, info);
		return info;
	}

	public static DataSet addRelaySocketInfoProxyToHost(String type, String messageId, Socket socket, InputStream input, OutputStream output) {
		return addRelaySocketInfoProxyToRelay(type, messageId, socket, input, output);
	}

	/** @return the info of messageId, or null */
	public static DataSet getRelaySocketInfo(String messageId, boolean flag) {
		return (DataSet) relaySocketInfoList.get(messageId);
	}

	/**
	Removes the info of messageId

	@param close true: also close it (RelayConnection.closeRelaySocketInfo: recycle or close the socket)
	*/
	public static void removeRelaySocketInfo(String messageId, boolean close) {
		DataSet info = (DataSet) relaySocketInfoList.remove(messageId);
		if (info != null && close) {
			RelayConnection.closeRelaySocketInfo(info);
		}
	}

	public static int countRelaySocketInfoList() {
		return relaySocketInfoList.size();
	}

	/**
	The open connections (the two infos of one connection next to each other), then the pooled connections

	@return List of DataSet: SOCKET_TYPE, PROTOCOL, ID, HOST, PORT (relay), RECV_ID, DEST_HOST, DEST_PORT, INPUT_CLOSE, OUTPUT_CLOSE
	*/
	public static List getRelaySocketConnList() {
		List list = new ArrayList();
		String[] keys = getKeys(relaySocketInfoList);
		Hashtable messages = new Hashtable();
		for (int i = 0; i < keys.length; i++) {
			try {
				Message m = new Message(keys[i]);
				String sortKey = m.timestamp + "\t" + m.random + "\t" + keys[i];
				messages.put(sortKey, m);
				keys[i] = sortKey;
			} catch (Exception e) {
				keys[i] = "";
			}
		}
		keys = Util.sort(keys);
		for (int i = 0; i < keys.length; i++) {
			Message m = (Message) messages.get(keys[i]);
			DataSet info = m == null ? null : (DataSet) relaySocketInfoList.get(m.messageId);
			if (info == null) {
				continue;
			}
			DataSet d = new DataSet();
			synchronized (info) {
				d.setString("SOCKET_TYPE", info.getString("TYPE"));
				d.setLong("INPUT_CLOSE", info.getLong("INPUT_CLOSE"));
				d.setLong("OUTPUT_CLOSE", info.getLong("OUTPUT_CLOSE"));
			}
			d.setString("PROTOCOL", m.protocolType);
			d.setString("ID", m.id);
			d.setString("HOST", m.getSendAttr("relayhost"));
			d.setInteger("PORT", Util.toInteger(m.getSendAttr("relayport")));
			d.setString("RECV_ID", m.recvId);
			d.setString("DEST_HOST", m.destHost);
			d.setInteger("DEST_PORT", m.destPort);
			list.add(d);
		}
		synchronized (relayConnPoolList) {
			String[] hosts = getKeys(relayConnPoolList);
			for (int i = 0; i < hosts.length; i++) {
				list.addAll((Vector) relayConnPoolList.get(hosts[i]));
			}
		}
		return list;
	}

	/** @return the parsed id of a registered connection from host:port to destHost:destPort, or null */
	public static Message getRelaySocketMessageId(String host, int port, String destHost, int destPort) {
		String[] keys = getKeys(relaySocketInfoList);
		for (int i = 0; i < keys.length; i++) {
			try {
				Message m = new Message(keys[i]);
				if (m.host.equals(host) && m.port == port && m.destHost.equals(destHost) && m.destPort == destPort) {
					return m;
				}
			} catch (Exception e) {
			}
		}
		return null;
	}

	/** @return List of the parsed ids (Message) of the registered infos (ConfigLogic.authorizedRemote) */
	public static List getRelaySocketMessageList() {
		List list = new ArrayList();
		String[] keys = getKeys(relaySocketInfoList);
		for (int i = 0; i < keys.length; i++) {
			try {
				list.add(new Message(keys[i]));
			} catch (Exception e) {
			}
		}
		return list;
	}

	/** @return a pooled connection to host:port taken out of the pool, or null */
	public static DataSet getRelayConnPool(String host, int port) {
		synchronized (relayConnPoolList) {
			Vector list = (Vector) relayConnPoolList.get(host + ":" + port);
			while (list != null && list.size() > 0) {
				DataSet d = (DataSet) list.remove(list.size() - 1);
				Socket socket = (Socket) d.getObject("SOCKET");
				if (socket != null && !socket.isClosed()) {
					return d;
				}
				closeRelayConnPool(d);
			}
			return null;
		}
	}

	public static void addRelayConnPool(String host, int port, DataSet relayInfo) {
		synchronized (relayConnPoolList) {
			String key = host + ":" + port;
			Vector list = (Vector) relayConnPoolList.get(key);
			if (list == null) {
				list = new Vector();
				relayConnPoolList.put(key, list);
			}
			list.add(relayInfo);
		}
	}

	private static void closeRelayConnPool(DataSet d) {
		try {
			if (d.getObject("INPUT") != null) ((InputStream) d.getObject("INPUT")).close();
		} catch (Exception e) {
		}
		try {
			if (d.getObject("OUTPUT") != null) ((OutputStream) d.getObject("OUTPUT")).close();
		} catch (Exception e) {
		}
		try {
			if (d.getObject("SOCKET") != null) ((Socket) d.getObject("SOCKET")).close();
		} catch (Exception e) {
		}
	}

	/** Records a client socket whose relay connection failed (kept timeout seconds) */
	public static void addRelayNotConnect(String recvId, int timeout, Object obj, Socket socket) {
		DataSet d = new DataSet();
		d.setString("RECV_ID", recvId);
		d.setString("HOST", SocketHandler.getHostAddress(socket.getInetAddress()));
		d.setLong("LIMIT", System.currentTimeMillis() + 1000L * timeout);
		relayNotConnectList.add(d);
	}

	/** Drops the records of recvId and clientHost */
	public static void removeRelayNotConnect(String recvId, String clientHost, int port, boolean flag1, boolean flag2) {
		synchronized (relayNotConnectList) {
			for (int i = relayNotConnectList.size() - 1; i >= 0; i--) {
				DataSet d = (DataSet) relayNotConnectList.get(i);
				if (d.getString("RECV_ID").equals(recvId) && d.getString("HOST").equals(clientHost)) {
					relayNotConnectList.remove(i);
				}
			}
		}
	}

	/** @return {ticketKey, ticketSecret} of the relay host:port, {"", ""} when none */
	public static String[] getSessionTicket(String host, int port) {
		String[] ticket = (String[]) sessionTicketList.get(host + ":" + port);
		if (ticket == null) {
			return new String[] {"", ""};
		}
		return ticket;
	}

	/**
	Runs the handshake with the relay (PROTOCOL.md "Handshake") and stores the new session ticket of host:port

	@return {secretKey, iv, secretKeyP, ivP, privateKeyP} as byte strings
	*/
	public static String[] negotiateRelayHandshake(int relayNo, String host, int port, InputStream input, OutputStream output, String ticketKey,
			String ticketValue, boolean flag, Object obj, String recvId) throws Exception {
		String[] keyPair = Crypto.generateKeyPairECDH();
		String hello = "hello " + (ticketKey.length() > 0 ? ticketKey : "-") + " " + Util.toHex(keyPair[1]);
		IOHandler.write(output, Crypto.createValue(hello));
		String response = Crypto.readText(input, null);
		String[] items = response.split(" ");
		if (items.length != 3) {
			throw new IOException(response.length() > 0 ? response : "Connection closed");
		}
		String shared = generateSharedSecret(keyPair[0], Util.toText(items[0]));
		String ticketSecret = items[2].equals("1") ? ticketValue : "";
		String prefix = shared + ticketSecret;
		sessionTicketList.put(host + ":" + port, new String[] {items[1], Encrypt.generateSha256(prefix + "ticket")});
		return new String[] {
			Encrypt.generateSha256(prefix + "relay"),
			Encrypt.generateSha256(prefix + "relay iv").substring(0, 16),
			Encrypt.generateSha256(prefix + "device"),
			Encrypt.generateSha256(prefix + "device iv").substring(0, 16),
			keyPair[0]
		};
	}

	/**
	End-to-end keys of one relayed connection, the same on both devices (PROTOCOL.md "End-to-end keys")

	@param privateKey own private key (PKCS#8 byte string)
	@param publicKey the peer's public key (X.509 byte string)
	@return {secretKeyS, nonceS, secretKeyR, nonceR}: keys 32 bytes, nonces 16 bytes
	*/
	public static String[] generateSecretKeysForP2p(String privateKey, String publicKey, String messageId) throws Exception {
		String prefix = generateSharedSecret(privateKey, publicKey) + messageId;
		return new String[] {
			Encrypt.generateSha256(prefix + "send key"),
			Encrypt.generateSha256(prefix + "send nonce").substring(0, 16),
			Encrypt.generateSha256(prefix + "recv key"),
			Encrypt.generateSha256(prefix + "recv nonce").substring(0, 16)
		};
	}

	/** ECDH of a PKCS#8 private key and an X.509 public key (byte strings); returns the shared secret as a byte string (also the relay stand-in's) */
	public static String generateSharedSecret(String privateKey, String publicKey) throws Exception {
		KeyFactory factory = KeyFactory.getInstance("EC");
		PrivateKey priv = factory.generatePrivate(new PKCS8EncodedKeySpec(privateKey.getBytes("ISO8859_1")));
		PublicKey pub = factory.generatePublic(new X509EncodedKeySpec(publicKey.getBytes("ISO8859_1")));
		KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
		agreement.init(priv);
		agreement.doPhase(pub, true);
		return new String(agreement.generateSecret(), "ISO8859_1");
	}

	/**
	Registers the public key at the relay host:port again and stores the keyword it answers
	(recvId null: the keyword of the device's own relay config, else of the receiver configs)
	*/
	public static void resetKeyword(String id, String recvId, int relayNo, String host, int port, String publicKey) {
		try {
			String response = ConfigLogic.requestRelay(relayNo, host, port, "keyword " + id + " " + publicKey);
			String[] items = response.split(" ");
			if (!response.startsWith("OK") || items.length != 3) {
				throw new IOException(response.length() > 0 ? response : "Connection closed");
			}
			String keyword = items[1];
			String phrase = items[2];
			synchronized (Statics.mutex) {
				DataSet config = SocketManager.newConfig();
				if (recvId == null) {
					SocketManager.setAuthorizedKeywordSend(config, phrase, keyword);
				} else {
					SocketManager.setAuthorizedKeywordRecv(config, phrase, keyword);
				}
				SocketManager.updateConfig(config);
			}
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
			Statics.logger.printError("RelaySocketManager.resetKeyword: " + host + ":" + port + " " + e);
		}
	}
}
