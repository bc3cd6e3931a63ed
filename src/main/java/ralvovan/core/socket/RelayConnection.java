/*
 * Opens, reuses and tears down one relay connection per message, and keeps shared counters that
 * compute a delay used to enforce a speed limit. start either waits for another thread to put a
 * socket into the shared socketInfo record, or dials the relay itself: directly or through an HTTP
 * CONNECT gateway, reusing a pooled connection or running a key handshake, then sending an
 * encrypted start command and parsing the OK reply. socketInfo holds the socket, the streams, the
 * keys and the INPUT_CLOSE/OUTPUT_CLOSE times, and it is also the monitor for wait/notifyAll
 * between threads. The static helpers close or pool the socket, replace the record's streams and
 * decide when idle records are removed. The byte counters are guarded by mutex and are turned into
 * speeds and delays each time calcCurrentSpeed runs.
 */
package ralvovan.core.socket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import lib.io.IOHandler;
import lib.net.SocketHandler;
import lib.util.DataSet;
import lib.util.Encrypt;
import lib.util.Util;

import ralvovan.core.constant.CoreTypes;
import ralvovan.core.constant.Crypto;
import ralvovan.core.constant.ParamNames;
import ralvovan.core.constant.Statics;
import ralvovan.core.main.SocketManager;

/**
 * Each instance manages one socketInfo record; all static state is shared by every connection in
 * the process.
 */
public class RelayConnection implements ParamNames, CoreTypes


{
	/**
	 * Lock for the speed and traffic statics below; addInputDataSize, getSpeed, getSpeedDelayTime
	 * and calcCurrentSpeed all hold it while touching them.
	 */
	private static Object mutex = new Object();

	/**
	 * Replaced by the fourth field of each successful OK reply and appended to the start command
	 * when positive. calcCurrentSpeed compares currentSpeedLimit * 1000 against speeds in bits per
	 * second.
	 */
	public static long currentSpeedLimit = 0;
	/**
	 * Last retry back-off in milliseconds, shared across connections so a new start continues the
	 * current back-off; reset to 0 on a successful start.
	 */
	public static int currentWaitingInterval = 0;
	/**
	 * Start of the current measuring window in milliseconds; 0 means nothing has been counted yet,
	 * and calcCurrentSpeed then does nothing.
	 */
	private static long currentDataTotalStart = 0;
	/**
	 * Bytes counted for the sending direction since the window began; cleared by each
	 * calcCurrentSpeed that gets past its early returns.
	 */
	private static long currentSendDataTotal = 0;
	/**
	 * The latest computed sending speed, in bits per second; together with currentSendSpeedOld it
	 * gives three successive readings used to spot a steady fall.
	 */
	private static double currentSendSpeed = 0;
	private static double currentSendSpeedOld = 0;
	/**
	 * Sending delay returned by getSpeedDelayTime and printed as milliseconds; 0 means no
	 * throttling.
	 */
	private static long currentSendSpeedDelayTime = 0;
	/**
	 * Receiving-side counterparts of the four sending fields above, updated in the same way.
	 */
	private static long currentRecvDataTotal = 0;
	private static double currentRecvSpeed = 0;
	private static double currentRecvSpeedOld = 0;
	private static long currentRecvSpeedDelayTime = 0;

	/**
	 * Key for SocketManager.getRelayInfo and for the RELAY_CONF_<recvId> config section; the third
	 * constructor leaves it null.
	 */
	private String recvId;

	private String messageId;

	/**
	 * Send-side and receive-side record ids; closeInput and closeOutput pass them to
	 * removeClosedRelaySocket.
	 */
	private String messageIdS;

	private String messageIdR;

	/**
	 * Shared record and the monitor for every wait/notifyAll here, so it must not be swapped while
	 * threads wait on it.
	 */
	private DataSet socketInfo;

	/**
	 * Copied from socketInfo PRIVATE_KEY after a successful reply; it is only used to derive peer
	 * keys when it is non-empty.
	 */
	private String privateKeyS;

	/**
	 * True makes start dial or confirm a socket itself; false makes start only wait for another
	 * thread to fill SOCKET.
	 */
	private boolean connect;

	private float recvVersion;

	/**
	 * Total retry budget in seconds, measured from the start of the active loop; 0 is replaced by
	 * CONN_TIMEOUT on the first failure.
	 */
	private int destConnTimeout = 0;

	/**
	 * Attempt counter for this instance; it only feeds log lines and is never reset.
	 */
	private int count;

	/**
	 * Text of the last failure. While it is non-null the pool is skipped, so a fresh handshake is
	 * forced; an identical repeat is not logged again. It is cleared on success.
	 */
	private String error;

 
	/**
	 * Sending side: registers a "send_relay" record under messageIdR with no socket yet, so start
	 * has to dial the relay.
	 */
	public RelayConnection(String recvId, String messageId, String messageIdR, float recvVersion, int destConnTimeout) throws IOException
	{
		this.recvId = recvId;
		this.messageId = messageId;
		this.messageIdS = messageId;
		this.messageIdR = messageIdR;
		this.socketInfo = RelaySocketManager.addRelaySocketInfoProxyToRelay("send_relay", messageIdR, null, null, null);
		this.connect = true;
		this.recvVersion = recvVersion;
		this.destConnTimeout = destConnTimeout;
	}

	/**
	 * Receiving side with an already accepted socket: registers a "recv_relay" record under
	 * messageId. start finds SOCKET set and returns true at once.
	 */
	public RelayConnection(String recvId, String messageIdS, String messageId, Socket socket, InputStream input, OutputStream output) throws IOException
	{
		this.recvId = recvId;
		this.messageId = messageId;
		this.messageIdS = messageIdS;
		this.messageIdR = messageId;
		this.socketInfo = RelaySocketManager.addRelaySocketInfoProxyToRelay("recv_relay", messageId, socket, input, output);
		this.connect = true;
	}

	/**
	 * Wraps an existing record without registering one; connect is false, so start only waits for
	 * the socket to appear.
	 */
	public RelayConnection(String messageId, String messageIdS, String messageIdR, DataSet socketInfo) throws IOException
	{
		this.messageId = messageId;
		this.messageIdS = messageIdS;
		this.messageIdR = messageIdR;
		this.socketInfo = socketInfo;
		this.connect = false;
	}

	public String getMessageId()
	{
		return messageId;
	}

	/**
	 * Same as start(socket) with no client socket, so no not-connected bookkeeping is done.
	 */
	public boolean start()
	{
		return start(null);
	}

	/**
	 * Returns true once socketInfo holds a socket. It returns false on shutdown, missing relay
	 * info or timeout. The socket argument is the client side, used only to add or clear a
	 * not-connected entry.
	 */
	public boolean start(Socket socket)
	{
		int connTimeout = Statics.conf.getInteger("SERVER_CONF", "CONN_TIMEOUT");
		int readTimeout = Statics.conf.getInteger("SERVER_CONF", "READ_TIMEOUT");
		// Passive path: wakes at least once a second to check SOCKET, shutdown and elapsed time.
		// With CONN_TIMEOUT of 30 it gives up after about thirty waits. wait releases the monitor,
		// so the filling thread can store the socket.
		if (!connect) {
			long startTime = System.currentTimeMillis();
			while (true) {
				if (Statics.shutdown) {
					return false;
				}
				synchronized (socketInfo) {
					Socket s = (Socket) socketInfo.getObject("SOCKET");
					if (s != null) {
						return true;
					}
					if (System.currentTimeMillis() - startTime > 1000L * connTimeout) {
						return false;
					}
					try {
						socketInfo.wait(1000L);
					} catch (Exception e) {
						if (Statics.stdout) {
							e.printStackTrace();
						}
						if (Statics.shutdown) {
							return false;
						}
					}
				}
			}
		}
		// The active path keeps the socketInfo monitor for every attempt; only the back-off wait
		// releases it. Notifying here wakes passive waiters when the socket already exists.
		synchronized (socketInfo) {
			Socket s = (Socket) socketInfo.getObject("SOCKET");
			if (s != null) {
				socketInfo.notifyAll();
				return true;
			}
			int waitInterval = RelayConnection.currentWaitingInterval;
			long startTime = System.currentTimeMillis();

			// Declared outside the loop so the catch block and the next attempt can use the values
			// from the last attempt: host, port, relayNo and phrase.
			DataSet relayInfo = null;
			String relayNo = "";
			String phrase = null;
			String host = null;
			int port = 0;
			String version = "";
			String keyword = "";
			String privateKey = "";
			String secretKey = "";
			String iv = "";
			String secretKeyP = "";
			String ivP = "";
			String secretKeyS = "";
			String nonceS = "";
			String secretKeyR = "";
			String nonceR = "";
			// One iteration is one connection attempt; success, shutdown, missing relay info and
			// timeout leave the loop, and any other exception goes to the back-off.
			while (true) {
				Socket relaySocket = null;
				InputStream relayInput = null;
				OutputStream relayOutput = null;
				String gateway = "";
				String message = "";
				try {
					if (Statics.shutdown) {
						return false;
					}
					// An empty ID throws into the retry path instead of returning.
					String id = Statics.conf.getString("SERVER_CONF", "ID");
					if (id.length() == 0) {
						throw new IOException("ID is not set");
					}
					// Missing relay info ends start with false at once, with no retry and no
					// not-connected bookkeeping.
					relayInfo = SocketManager.getRelayInfo(recvId);
					if (relayInfo == null) {
						return false;
					}
					int relayNoInt = relayInfo.getInteger("RELAY_NO");
					// relayNo is the formatted number used in the AUTHORIZED_KEYWORD_ lookup and
					// in the catch block, where it is parsed back into an integer.
					relayNo = Util.formatNumber(relayNoInt, 2);
					phrase = relayInfo.getString("PHRASE");
					host = relayInfo.getString("HOST");
					port = relayInfo.getInteger("PORT");
					String ssl = relayInfo.getString("SSL");
					boolean sslFlag = ssl.equals("true");
					String gatewayHost = relayInfo.getString("GATEWAY_HOST");
					int gatewayPort = relayInfo.getInteger("GATEWAY_PORT");
					version = relayInfo.getString("VERSION");

					count++;
					DataSet relayPool = null;
					int relayCount = 0;

					// The pool is consulted only when the previous attempt did not fail.
					if (error == null) {
						relayPool = RelaySocketManager.getRelayConnPool(host, port);
					}
					// Reuses a pooled connection with its streams, use count, keyword and keys.
					// SECRET_KEY, SECRET_KEY_P, IV and IV_P are converted from the pool and stored
					// in hex; PRIVATE_KEY and the S/R keys are copied unchanged.
					if (relayPool != null) {
						relaySocket = (Socket) relayPool.getObject("SOCKET");
						relayInput = (InputStream) relayPool.getObject("INPUT");
						relayOutput = (OutputStream) relayPool.getObject("OUTPUT");
						relayCount = relayPool.getInteger("COUNT");
						keyword = relayPool.getString("KEYWORD");
						privateKey = relayPool.getString("PRIVATE_KEY");
						socketInfo.setString("PRIVATE_KEY", privateKey);
						secretKey = Util.toText(relayPool.getString("SECRET_KEY"));
						socketInfo.setString("SECRET_KEY", Util.toHex(secretKey));
						secretKeyP = Util.toText(relayPool.getString("SECRET_KEY_P"));
						socketInfo.setString("SECRET_KEY_P", Util.toHex(secretKeyP));
						iv = Util.toText(relayPool.getString("IV"));
						socketInfo.setString("IV", Util.toHex(iv));
						ivP = Util.toText(relayPool.getString("IV_P"));
						socketInfo.setString("IV_P", Util.toHex(ivP));
						secretKeyS = relayPool.getString("SECRET_KEY_S");
						socketInfo.setString("SECRET_KEY_S", secretKeyS);
						nonceS = relayPool.getString("NONCE_S");
						socketInfo.setString("NONCE_S", nonceS);
						secretKeyR = relayPool.getString("SECRET_KEY_R");
						socketInfo.setString("SECRET_KEY_R", secretKeyR);
						nonceR = relayPool.getString("NONCE_R");
						socketInfo.setString("NONCE_R", nonceR);
						// A pool entry without a socket fails this attempt; error is then set, so
						// the next attempt skips the pool.
						if (relaySocket == null) {
							throw new IOException("connection already closed");
						}
					} else {
						String response;
						String code;
						// No gateway configured: connect straight to the relay, with SSL as the
						// relay's SSL setting says.
						if (gatewayHost.length() == 0 || gatewayPort == 0) {
							relaySocket = SocketManager.createSocket(host, port, sslFlag, connTimeout, readTimeout);
							relayInput = relaySocket.getInputStream();
							relayOutput = relaySocket.getOutputStream();
						} else {
							// Gateway path: plain TCP to the proxy, then an HTTP CONNECT tunnel to
							// host:port; SSL, if required, is layered on only after the tunnel is
							// up.
							gateway = " <gateway " + gatewayHost + ":" + gatewayPort + ">";
							relaySocket = SocketManager.createSocket(gatewayHost, gatewayPort, false, connTimeout, readTimeout);
							if (Statics.stdout) {
								System.out.println("#RelayConnection: [" + recvId + "] gateway=" + relaySocket);
							}
							relayInput = relaySocket.getInputStream();
							relayOutput = relaySocket.getOutputStream();
							response = null;
							code = "";
							String requestCommand = "CONNECT " + host + ":" + port + " HTTP/1.0" + "\r\n";
							String request = requestCommand + "\r\n";
							IOHandler.write(relayOutput, request);
							response = IOHandler.readLine(relayInput);
							if (Statics.stdout) {
								System.out.println("#RelayConnection: [" + recvId + "] response1=" + response);
							}
							// getCode takes the status field, for example "HTTP/1.0 407 Proxy
							// Authentication Required" gives "407".
							code = getCode(response);
							// On any 4xx the rest of the response is read up to the blank line,
							// then the CONNECT is resent with Basic authentication of
							// "user:password" encoded from ISO-8859-1 bytes.
							if (code.startsWith("4")) {
								for (;;) {
									response = IOHandler.readLine(relayInput);
									if (response == null) {
										break;
									}
									if (Statics.stdout) {
										System.out.println("#RelayConnection: [" + recvId + "] response1=" + response);
									}
									if (response.length() == 0) {
										break;
									}
								}
								String userId = relayInfo.getString("GATEWAY_USER_ID");
								String password = relayInfo.getString("GATEWAY_PASSWORD");
								byte[] bytes = (userId + ":" + password).getBytes("ISO8859_1");
								request = requestCommand + "Proxy-Authorization: Basic " + Util.encodeBase64(bytes) + "\r\n\r\n";
								IOHandler.write(relayOutput, request);
								response = IOHandler.readLine(relayInput);
								if (Statics.stdout) {
									System.out.println("#RelayConnection: [" + recvId + "] response2=" + response);
								}
								code = getCode(response);
							}
							// Only 200 is accepted after the optional retry; the remaining headers
							// are then read up to the blank line, so the next bytes on the stream
							// belong to the tunnel.
							if (!code.equals("200")) {
								throw new IOException("invalid response: " + response);
							}
							for (;;) {
								response = IOHandler.readLine(relayInput);
								if (response == null) {
									break;
								}
								if (Statics.stdout) {
									System.out.println("#RelayConnection: [" + recvId + "] response3=" + response);
								}
								if (response.length() == 0) {
									break;
								}
							}
							// Wraps the tunnelled socket in SSL; the new socket's streams replace
							// the plain ones.
							if (sslFlag) {
								relaySocket = SocketHandler.createSSLSocket(relaySocket);
								if (Statics.stdout) {
									System.out.println("#RelayConnection: [" + recvId + "] socket=" + relaySocket);
								}
								relayInput = relaySocket.getInputStream();
								relayOutput = relaySocket.getOutputStream();
							}
						}
						// The buffered streams are the ones stored in socketInfo and handed to
						// callers.
						relayInput = new BufferedInputStream(relayInput);
						relayOutput = new BufferedOutputStream(relayOutput);
						// New connections get a session ticket and run the handshake. Its result
						// is read by index: 0 secret key, 1 IV, 2 secret key P, 3 IV P, 4 private
						// key.
						String[] ticket = RelaySocketManager.getSessionTicket(host, port);
						String ticketKey = ticket[0];
						String ticketValue = ticket[1];
						String[] keys = RelaySocketManager.negotiateRelayHandshake(relayNoInt, host, port, relayInput, relayOutput, ticketKey, ticketValue, false, null,
								recvId);
						secretKey = keys[0];
						iv = keys[1];
						secretKeyP = keys[2];
						ivP = keys[3];
						privateKey = keys[4];
						// Relay info is read again after the handshake to fetch
						// AUTHORIZED_KEYWORD_<relayNo> for this relay number.
						relayInfo = SocketManager.getRelayInfo(recvId);
						keyword = relayInfo.getString("AUTHORIZED_KEYWORD_" + relayNo);
						socketInfo.setString("PRIVATE_KEY", Util.toHex(privateKey));
						socketInfo.setString("SECRET_KEY", Util.toHex(secretKey));
						socketInfo.setString("IV", Util.toHex(iv));
						socketInfo.setString("SECRET_KEY_P", Util.toHex(secretKeyP));
						socketInfo.setString("IV_P", Util.toHex(ivP));
					}
					// COUNT is the number of uses of this connection; a pooled connection
					// continues from its stored count.
					relayCount++;
					socketInfo.setInteger("COUNT", relayCount);
					socketInfo.setString("KEYWORD", keyword);
					String clientVersion = Statics.conf.getString("SERVER_CONF", "VERSION");
					// Command fields separated by spaces: messageId, keyword, then client version
					// joined to the OS type, then a trailing space. A positive limit adds another
					// space and the limit. The command is encrypted with the P key and IV.
					String command = messageId + " " + keyword + " " + clientVersion + SocketManager.getOsType() + " ";
					if (currentSpeedLimit > 0L) {
						command = command + " " + currentSpeedLimit;
					}
					if (Statics.stdout) {
						System.out.println("###" + command + "###");
					}
					command = Encrypt.encodeAes(secretKeyP, ivP, command);
					command = Crypto.createValue(command);
					IOHandler.write(relayOutput, command);
					String logMessage = "RelayConnection: start " + messageId + " via [" + recvId + "]#" + count + " " + host + ":" + port + " " + gateway;
					Statics.logger.printNotice(logMessage);

					// The reply uses the other key pair, SECRET_KEY and IV, which is not the one
					// the command was sent with.
					String response = Encrypt.decodeAes(secretKey, iv, Crypto.readText(relayInput, null));

					// Anything not starting with OK fails the attempt; its text, or "Connection
					// closed" when it is empty, becomes the error, which also steers the
					// "mismatch" handling below.
					if (!response.startsWith("OK")) {
						throw new IOException(response.length() > 0 ? response : "Connection closed");
					}
					// The reply is split on spaces into four fields: [1] the remote public key,
					// [2] the relay version, [3] the new speed limit.
					String[] items = new String[4];
					items = Util.split(items, " ", response);

					String publicKeyR = items[1];
					String newVersion = items[2];
					// A different non-empty version is written to RELAY_CONF_<recvId> under
					// Statics.mutex, and the relay info is reloaded.
					if (newVersion.length() > 0 && !version.equals(newVersion)) {
						synchronized (Statics.mutex) {
							DataSet config = SocketManager.newConfig();
							config.setString("RELAY_CONF_" + recvId, "VERSION", newVersion);
							SocketManager.updateConfig(config);
							relayInfo = SocketManager.getRelayInfo(recvId);
						}
					}

					// Peer keys are derived only when both the local private key and the remote
					// public key are non-empty; otherwise the S/R values already in socketInfo
					// stay as they are.
					privateKeyS = socketInfo.getString("PRIVATE_KEY");
					if (privateKeyS.length() > 0 && publicKeyR.length() > 0) {
						String[] secretKeys = RelaySocketManager.generateSecretKeysForP2p(Util.toText(privateKeyS), Util.toText(publicKeyR), messageId);
						secretKeyS = Util.toHex(secretKeys[0]);
						socketInfo.setString("SECRET_KEY_S", secretKeyS);
						nonceS = Util.toHex(secretKeys[1]);
						socketInfo.setString("NONCE_S", nonceS);
						secretKeyR = Util.toHex(secretKeys[2]);
						socketInfo.setString("SECRET_KEY_R", secretKeyR);
						nonceR = Util.toHex(secretKeys[3]);
						socketInfo.setString("NONCE_R", nonceR);
					}
					// The new limit affects every connection, both later start commands and
					// calcCurrentSpeed.
					currentSpeedLimit = Util.toInteger(items[3]);

					// Closes any streams and socket still in socketInfo, installs the new ones,
					// stamps both close times and notifies waiters.
					updateRelaySocketInfo(socketInfo, relaySocket, relayInput, relayOutput);

					String noticeMessage = "";
					// The notice text is best effort; any failure while loading the message leaves
					// it empty and does not affect the result.
					try {
						Message sendMessage = new Message(messageId);
						String proxyPort = sendMessage.getSendAttr("proxyport");
						int destSrcPort = Util.toInteger(proxyPort);
						noticeMessage = Statics.notice("[" + Statics.idPrefix(sendMessage.recvId) + "] client connection start " + sendMessage.protocolType.toUpperCase() + ":" + destSrcPort + "(" + sendMessage.port + ")");
					} catch (Exception e) {
					}
					String logNotice = "RelayConnection: successful " + messageId + noticeMessage;
					Statics.logger.printNotice(logNotice);

					if (Statics.stdout) {
						System.out.println("#RelayConnection: start [" + recvId + "] " + host + ":" + port + "(" + count + ") " + relaySocket);
					}

					// Success resets the failure state and both the local and the shared back-off.
					this.error = null;
					waitInterval = 0;
					RelayConnection.currentWaitingInterval = 0;

					// Clears the not-connected entry for the client host and the relay socket's
					// port.
					if (socket != null) {
						String clientHost = SocketHandler.getHostAddress(socket.getInetAddress());
						int clientPort = relaySocket.getPort();
						RelaySocketManager.removeRelayNotConnect(recvId, clientHost, clientPort, true, false);
					}
					SocketManager.resetCheckInterval();

					return true;
				} catch (Exception e) {
					if (Statics.stdout) {
						e.printStackTrace();
					}
					// Identical consecutive failures are logged once. The short message is the
					// text between the first braces if present, for example "IOException: denied
					// {bad key}" gives "bad key".
					String error = "" + e;
					boolean output = false;
					if (this.error == null || !this.error.equals(error)) {
						message = "" + e.getMessage();
						int openBrace = error.indexOf("{");
						int closeBrace = error.indexOf("}", openBrace + 1);
						if (openBrace != -1 && closeBrace != -1) {
							message = error.substring(openBrace + 1, closeBrace);
						}
						String logMessage = "RelayConnection: failed " + messageId + " via [" + recvId + "]#" + count + " " + host + ":" + port + " " + gateway + " " + error;
						String noticeMessage = Statics.error((("[" + Statics.idPrefix(recvId) + "]") + (" relay connection error " + message)));
						Statics.logger.printError(logMessage + noticeMessage);
						output = true;
					}
					this.error = error;
					// Releases whatever socketInfo held, and then the socket opened in this
					// attempt.
					closeRelaySocketInfo();
					if (relaySocket != null) {
						try {
							relaySocket.close();
						} catch (Exception e2) {
							if (Statics.stdout) {
								e2.printStackTrace();
							}
						}
					}
					// Records the client socket as not connected, using SOCKET_CONF CONN_TIMEOUT.
					if (socket != null) {
						int socketConnTimeout = Statics.conf.getInteger("SOCKET_CONF", "CONN_TIMEOUT");
						RelaySocketManager.addRelayNotConnect(recvId, socketConnTimeout, null, socket);
					}
					// Except for "no connection from destination" or missing relay info, the
					// config is switched to the other relay. If the current phrase equals
					// PHRASE_01 it moves to relay 02, otherwise to 01, and only when that relay
					// has a host and a positive port.
					if (this.error.contains("no connection from destination") || relayInfo == null) {
					} else {
						String phrase01 = relayInfo.getString("PHRASE_01");
						String host01 = relayInfo.getString("HOST_01");
						int port01 = relayInfo.getInteger("PORT_01");
						String ssl01 = relayInfo.getString("SSL_01");
						boolean sslFlag01 = ssl01.equals("true");
						String phrase02 = relayInfo.getString("PHRASE_02");
						String host02 = relayInfo.getString("HOST_02");
						int port02 = relayInfo.getInteger("PORT_02");
						String ssl02 = relayInfo.getString("SSL_02");
						boolean sslFlag02 = ssl02.equals("true");
						synchronized (Statics.mutex) {
							DataSet config = SocketManager.newConfig();
							boolean flag = false;
							if (phrase.equals(phrase01)) {
								if (host02.length() > 0 && port02 > 0) {
									config.setString("RELAY_CONF_" + recvId, "RELAY_NO", "02");
									config.setString("RELAY_CONF_" + recvId, "HOST", host02);
									config.setString("RELAY_CONF_" + recvId, "PORT", port02 + "");
									config.setString("RELAY_CONF_" + recvId, "SSL", sslFlag02 + "");
									config.setString("RELAY_CONF_" + recvId, "PHRASE", phrase02);
									flag = true;
								}
							} else if (host01.length() > 0 && port01 > 0) {
								config.setString("RELAY_CONF_" + recvId, "RELAY_NO", "01");
								config.setString("RELAY_CONF_" + recvId, "HOST", host01);
								config.setString("RELAY_CONF_" + recvId, "PORT", port01 + "");
								config.setString("RELAY_CONF_" + recvId, "SSL", sslFlag01 + "");
								config.setString("RELAY_CONF_" + recvId, "PHRASE", phrase01);
								flag = true;
							}
							if (flag) {
								SocketManager.updateConfig(config);
							}
						}
					}

					// The retry budget defaults to CONN_TIMEOUT seconds the first time an attempt
					// fails.
					if (this.destConnTimeout == 0) {
						this.destConnTimeout = connTimeout;
					}
					// A "mismatch" error resets the keyword on the other relay number: relayNo % 2
					// + 1 turns 1 into 2 and 2 into 1. The public key comes from
					// RELAY_CONF_<relayNo>.
					if (error.contains("mismatch")) {
						int relayNoInt = Util.toInteger(relayNo);
						int relayNoAfter = (relayNoInt % 2) + 1;
						String id = Statics.conf.getString("SERVER_CONF", "ID");
						String publicKey = Statics.conf.getString("RELAY_CONF_" + relayNo, "PUBLIC_KEY");
						String noticeMessage = (("[" + Statics.idPrefix(recvId) + "]") + (" reset keyword " + port + " (" + relayNoAfter + ")"));
						Statics.logger.printNotice(Statics.notice(noticeMessage));
						RelaySocketManager.resetKeyword(id, recvId, relayNoAfter, host, port, publicKey);
					}

					// Once the total time since the loop began exceeds destConnTimeout seconds,
					// the attempt ends. A timeout line is logged unless this attempt already
					// logged, the record under messageIdR is removed and start returns false.
					if (System.currentTimeMillis() - startTime > 1000L * destConnTimeout) {
						if (!output) {
							String logMessage = "RelayConnection: failed " + messageId + " via [" + recvId + "]#" + count + " " + host + ":" + port + " " + gateway + " timeout";
							String noticeMessage = Statics.error((("[" + Statics.idPrefix(recvId) + "]") + (" relay connection error " + gateway)) + (" (timeout)"));
							Statics.logger.printError(logMessage + noticeMessage);
						}
						RelaySocketManager.removeRelaySocketInfo(messageIdR, false);
						return false;
					}
				} finally {
					// Runs on every exit from the attempt, including the returns above, so waiters
					// always see the outcome.
					socketInfo.notifyAll();
				}
				try {
					// Back-off after a failure: the wait grows by 1000 ms per attempt up to 10000,
					// so it goes 1 s, 2 s and so on, with the tenth and later waits at 10 s. A
					// shared starting value of 10000 stays at 10000.
					if (this.error != null && error.length() > 0) {
						if (waitInterval == 0) {
							waitInterval = 1000;
						} else {
							waitInterval += 1000;
						}
						if (waitInterval > 10000) {
							waitInterval = 10000;
						}
						socketInfo.wait(waitInterval);
						RelayConnection.currentWaitingInterval = waitInterval;
					}
				} catch (Exception e) {
					if (Statics.stdout) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Returns the text between the first and second spaces. It returns "" for null, for empty
	 * input and for fewer than two spaces, so "HTTP/1.0 200" with nothing after the code gives ""
	 * and is then rejected as not 200.
	 */
	private String getCode(String response)
	{
		if (response == null || response.length() == 0) {
			return "";
		}
		int firstSpace = response.indexOf(" ");
		int secondSpace = response.indexOf(" ", firstSpace + 1);
		if (firstSpace == -1 || secondSpace == -1) {
			return "";
		}
		return response.substring(firstSpace + 1, secondSpace);
	}

	/**
	 * Serialised on this instance. A stopped message is not reconnected; otherwise the message is
	 * suspended while the socket is closed and start is rerun, then restarted on success or
	 * stopped on failure.
	 */
	public boolean reconnect(MessageStore message)
	{
		synchronized (this) {
			if (message.stopped()) {
				return false;
			}
			message.suspend();
			closeRelaySocketInfo();
			if (!start()) {
				message.stop();
				return false;
			}
			message.restart();
			return true;
		}
	}

	/**
	 * Returns the live shared record; callers that change it must hold its monitor.
	 */
	public DataSet getRelaySocketInfo()
	{
		return this.socketInfo;
	}

	/**
	 * The accessors below lock socketInfo so they never see a half-updated socket and stream set.
	 */
	public Socket getSocket()
	{
		synchronized (this.socketInfo) {
			return (Socket) this.socketInfo.getObject("SOCKET");
		}
	}

	public InputStream getInputStream()
	{
		synchronized (this.socketInfo) {
			return (InputStream) this.socketInfo.getObject("INPUT");
		}
	}

	public void setInputStream(InputStream input)
	{
		synchronized (this.socketInfo) {
			this.socketInfo.setObject("INPUT", input);
		}
	}

	public OutputStream getOutputStream()
	{
		synchronized (this.socketInfo) {
			return (OutputStream) this.socketInfo.getObject("OUTPUT");
		}
	}

	public void setOutputStream(OutputStream output)
	{
		synchronized (this.socketInfo) {
			this.socketInfo.setObject("OUTPUT", output);
		}
	}

	/**
	 * Refreshes the input activity time only while it is non-zero; 0 marks the input as closed,
	 * and it must stay 0 so the idle check treats it as expired.
	 */
	public void updateInput()
	{
		synchronized (this.socketInfo) {
			long value = this.socketInfo.getLong("INPUT_CLOSE");
			if (value == 0L) {
				return;
			}
			this.socketInfo.setLong("INPUT_CLOSE", System.currentTimeMillis());
		}
	}

	/**
	 * Same rule as updateInput, applied to OUTPUT_CLOSE.
	 */
	public void updateOutput()
	{
		synchronized (this.socketInfo) {
			long value = this.socketInfo.getLong("OUTPUT_CLOSE");
			if (value == 0L) {
				return;
			}
			this.socketInfo.setLong("OUTPUT_CLOSE", System.currentTimeMillis());
		}
	}

	/**
	 * Marks input closed and stores the TERMINATE flag read later by closeRelaySocketInfo, then
	 * tries to remove both records if they are idle.
	 */
	public void closeInput(boolean terminate)
	{
		synchronized (this.socketInfo) {
			this.socketInfo.setLong("INPUT_CLOSE", 0L);
			this.socketInfo.setString("TERMINATE", terminate + "");
		}
		removeClosedRelaySocket(messageIdS, messageIdR);
	}

	/**
	 * Marks output closed; the records are checked for removal only when flag is true.
	 */
	public void closeOutput(boolean flag)
	{
		synchronized (this.socketInfo) {
			this.socketInfo.setLong("OUTPUT_CLOSE", 0L);
		}
		if (flag) {
			removeClosedRelaySocket(messageIdS, messageIdR);
		}
	}

	public void closeRelaySocketInfo()
	{
		closeRelaySocketInfo(socketInfo);
	}

	/**
	 * Only when TERMINATE is "true" is the socket detached. A send_relay socket is then taken out
	 * with its keys, a recv_relay one is only dropped from the record. Otherwise the socket stays
	 * in info and updateRelaySocketInfo closes it at the end.
	 */
	public static void closeRelaySocketInfo(DataSet info)
	{
		try {
			Socket socket = null;
			InputStream input = null;
			OutputStream output = null;
			int count = 0;
			String keyword = null;
			String id = null;
			String privateKey = null;
			String secretKey = null;
			String iv = null;
			String secretKeyP = null;
			String ivP = null;
			String secretKeyS = null;
			String nonceS = null;
			String secretKeyR = null;
			String nonceR = null;
			String type = null;
			synchronized (info) {
				type = info.getString("TYPE");
				if (type.equals("send_relay")) {
					String terminate = info.getString("TERMINATE");
					if (terminate.equals("true")) {
						socket = (Socket) info.getObject("SOCKET");
						input = (InputStream) info.getObject("INPUT");
						output = (OutputStream) info.getObject("OUTPUT");
						count = info.getInteger("COUNT");
						keyword = info.getString("KEYWORD");
						id = info.getString("ID");
						privateKey = info.getString("PRIVATE_KEY");
						secretKey = info.getString("SECRET_KEY");
						iv = info.getString("IV");
						secretKeyP = info.getString("SECRET_KEY_P");
						ivP = info.getString("IV_P");
						secretKeyS = info.getString("SECRET_KEY_S");
						nonceS = info.getString("NONCE_S");
						secretKeyR = info.getString("SECRET_KEY_R");
						nonceR = info.getString("NONCE_R");
						info.setObject("SOCKET", null);
						info.setObject("INPUT", null);
						info.setObject("OUTPUT", null);
					}
				} else if (type.equals("recv_relay")) {
					String terminate = info.getString("TERMINATE");
					if (terminate.equals("true")) {
						info.setObject("SOCKET", null);
						info.setObject("INPUT", null);
						info.setObject("OUTPUT", null);
					}
				}
			}
			if (Statics.stdout) {
				System.out.println("#closeRelaySocketInfo: " + type + " " + info.getString("ID"));
			}
			// A detached send_relay socket is either returned to the pool or closed, depending on
			// the next two bytes read from it.
			if (socket != null) {
				if (type.equals("send_relay")) {
					int firstByte = -1;
					int secondByte = -1;
					if (Statics.stdout) {
						System.out.println("#CONN_RECYCLE: send <- relay start");
					}
					// The reads block until data, end of stream or a read timeout; any error
					// leaves -1, so the socket is closed.
					try {
						firstByte = input.read();
						secondByte = input.read();
					} catch (Exception e) {
						if (Statics.stdout) {
							e.printStackTrace();
						}
					}
					if (Statics.stdout) {
						System.out.println("#CONN_RECYCLE: send <- relay end=" + firstByte + " " + secondByte);
					}
					// Pooled under relayhost and relayport from the message's send attributes,
					// with its count, keyword and all keys. LAST_MODIFIED is set to now.
					if (firstByte == 0xFE && secondByte == 0xFF) {
						DataSet relayInfo = new DataSet();
						relayInfo.setObject("SOCKET", socket);
						relayInfo.setObject("INPUT", input);
						relayInfo.setObject("OUTPUT", output);
						relayInfo.setInteger("COUNT", count);
						relayInfo.setString("KEYWORD", keyword);
						relayInfo.setLong("LAST_MODIFIED", System.currentTimeMillis());
						Message sendMessage = new Message(id);
						String recvId = sendMessage.recvId;
						String relayHost = sendMessage.getSendAttr("relayhost");
						String relayPort = sendMessage.getSendAttr("relayport");
						int relayPortInt = Util.toInteger(relayPort);
						relayInfo.setString("SOCKET_TYPE", "send");
						relayInfo.setString("ID", sendMessage.id);
						relayInfo.setString("HOST", relayHost);
						relayInfo.setInteger("PORT", relayPortInt);
						relayInfo.setString("PRIVATE_KEY", privateKey);
						relayInfo.setString("SECRET_KEY", secretKey);
						relayInfo.setString("IV", iv);
						relayInfo.setString("SECRET_KEY_P", secretKeyP);
						relayInfo.setString("IV_P", ivP);
						relayInfo.setString("SECRET_KEY_S", secretKeyS);
						relayInfo.setString("NONCE_S", nonceS);
						relayInfo.setString("SECRET_KEY_R", secretKeyR);
						relayInfo.setString("NONCE_R", nonceR);
						RelaySocketManager.addRelayConnPool(relayHost, relayPortInt, relayInfo);
					} else {
						socket.close();
					}
				}
			}
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
		}
		// Always runs, even after an exception. It closes whatever is still stored, clears the
		// socket and streams, zeroes both close times and wakes waiters.
		updateRelaySocketInfo(info, null, null, null);
	}

	/**
	 * Builds a fresh record with TYPE, ID, a new MessageStore, the given socket and streams, and
	 * both close times set to now.
	 */
	public static DataSet newRelaySocketInfo(String type, String messageId, Socket socket, InputStream input, OutputStream output)
	{
		DataSet relaySocketInfo = new DataSet();
		MessageStore message = new MessageStore(type, messageId);
		relaySocketInfo.setObject("TYPE", type);
		relaySocketInfo.setObject("ID", messageId);
		relaySocketInfo.setObject("MESSAGE", message);
		relaySocketInfo.setObject("SOCKET", socket);
		relaySocketInfo.setObject("INPUT", input);
		relaySocketInfo.setObject("OUTPUT", output);
		relaySocketInfo.setLong("INPUT_CLOSE", System.currentTimeMillis());
		relaySocketInfo.setLong("OUTPUT_CLOSE", System.currentTimeMillis());
		return relaySocketInfo;
	}

	/**
	 * Closes the old input, output and socket each in its own try, so one failure does not skip
	 * the rest. A non-null socket stamps both close times with now; null sets them to 0, marking
	 * the record closed.
	 */
	public static void updateRelaySocketInfo(DataSet info, Socket socket, InputStream input, OutputStream output)
	{
		synchronized (info) {
			try {
				if (info.getObject("INPUT") != null) {
					((InputStream) info.getObject("INPUT")).close();
				}
			} catch (Exception e) {
				if (Statics.stdout) {
					e.printStackTrace();
				}
			}
			try {
				if (info.getObject("OUTPUT") != null) {
					((OutputStream) info.getObject("OUTPUT")).close();
				}
			} catch (Exception e) {
				if (Statics.stdout) {
					e.printStackTrace();
				}
			}
			try {
				if (info.getObject("SOCKET") != null) {
					((Socket) info.getObject("SOCKET")).close();
				}
			} catch (Exception e) {
				if (Statics.stdout) {
					e.printStackTrace();
				}
			}
			info.setObject("SOCKET", socket);
			info.setObject("INPUT", input);
			info.setObject("OUTPUT", output);
			if (socket != null) {
				info.setLong("INPUT_CLOSE", System.currentTimeMillis());
				info.setLong("OUTPUT_CLOSE", System.currentTimeMillis());
			} else {
				info.setLong("INPUT_CLOSE", 0L);
				info.setLong("OUTPUT_CLOSE", 0L);
			}
			info.notifyAll();
		}
	}

	/**
	 * Returns the remote address of the stored socket, or "" for a null record, no socket or any
	 * error.
	 */
	public static String getRelaySocketHost(DataSet relaySocketInfo)
	{
		if (relaySocketInfo == null) {
			return "";
		}
		synchronized (relaySocketInfo) {
			try {
				Socket socket = (Socket) relaySocketInfo.getObject("SOCKET");
				if (socket == null) {
					return "";
				}
				InetAddress remoteAddress = socket.getInetAddress();
				String clientHost = SocketHandler.getHostAddress(remoteAddress);
				return clientHost;
			} catch (Exception e) {
				if (Statics.stdout) {
					e.printStackTrace();
				}
			}
			return "";
		}
	}

	/**
	 * With both records present, both are removed only if both are idle past READ_TIMEOUT. With
	 * only one present, that one also has to pass the message-age check, which halfFlag turns on.
	 */
	public static void removeClosedRelaySocket(String messageIdS, String messageIdR)
	{
		try {
			int readTimeout = Statics.conf.getInteger("SERVER_CONF", "READ_TIMEOUT");
			DataSet sendRelaySocketInfo = RelaySocketManager.getRelaySocketInfo(messageIdS, false);
			DataSet recvRelaySocketInfo = RelaySocketManager.getRelaySocketInfo(messageIdR, false);
			if (sendRelaySocketInfo != null && recvRelaySocketInfo != null) {
				boolean sendFlag = timeoutRelaySocketInfo(sendRelaySocketInfo, readTimeout, false);
				boolean recvFlag = timeoutRelaySocketInfo(recvRelaySocketInfo, readTimeout, false);
				if (sendFlag && recvFlag) {
					RelaySocketManager.removeRelaySocketInfo(messageIdS, true);
					RelaySocketManager.removeRelaySocketInfo(messageIdR, true);
				}
			} else {
				if (sendRelaySocketInfo != null) {
					boolean sendFlag = timeoutRelaySocketInfo(sendRelaySocketInfo, readTimeout, true);
					if (sendFlag) {
						RelaySocketManager.removeRelaySocketInfo(messageIdS, true);
					}
				}
				if (recvRelaySocketInfo != null) {
					boolean recvFlag = timeoutRelaySocketInfo(recvRelaySocketInfo, readTimeout, true);
					if (recvFlag) {
						RelaySocketManager.removeRelaySocketInfo(messageIdR, true);
					}
				}
			}
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Idle time is now minus the close time, and a closed side stores 0, so its idle time always
	 * exceeds the limit. For example, with a timeout of 60, input closed and output last used 70 s
	 * ago, both exceed 60000 ms and the result is true. Errors return false.
	 */
	public static boolean timeoutRelaySocketInfo(DataSet relaySocketInfo, int timeout, boolean halfFlag)
	{
		try {
			synchronized (relaySocketInfo) {
				boolean flag = false;
				String messageId = relaySocketInfo.getString("ID");
				long inputTime = relaySocketInfo.getLong("INPUT_CLOSE");
				long outputTime = relaySocketInfo.getLong("OUTPUT_CLOSE");
				long limit = 1000L * timeout;
				long inputIdle = System.currentTimeMillis() - inputTime;
				long outputIdle = System.currentTimeMillis() - outputTime;
				long age = 0L;
				if (inputIdle > limit && outputIdle > limit) {
					if (halfFlag) {
						Message message = new Message(messageId);
						age = System.currentTimeMillis() - message.timestamp;
						if (age > limit) {
							flag = true;
						}
					} else {
						flag = true;
					}
				}
				if (Statics.stdout) {
					System.out.println("#timeoutRelaySocketInfo " + messageId + "  sins=" + (inputIdle / 1000L) + " souts=" + (outputIdle / 1000L) + " socket=" + (age / 1000L) + " limit="
							+ (limit / 1000L) + " check=" + flag);
				}
				return flag;
			}
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * Adds bytes to the sending or receiving total by type; unknown or empty types are ignored.
	 * The first counted call starts the measuring window.
	 */
	public static void addInputDataSize(String type, long size)
	{
		synchronized (mutex) {
			if (type == null || type.length() == 0) {
				return;
			}

			if (currentDataTotalStart == 0) {
				currentDataTotalStart = System.currentTimeMillis();
			}

			if (type.equals("send_host") || type.equals("relay_send") || type.equals("recv_relay")) {
				currentSendDataTotal += size;
			} else if (type.equals("send_relay") || type.equals("relay_recv") || type.equals("recv_host")) {
				currentRecvDataTotal += size;
			}
		}
	}

	/**
	 * Last computed speed in bits per second for the type's direction, or 0 for an unknown type.
	 */
	public static double getSpeed(String type)
	{
		synchronized (mutex) {
			if (type.equals("send_host") || type.equals("relay_send") || type.equals("recv_relay")) {
				return currentSendSpeed;
			} else if (type.equals("send_relay") || type.equals("relay_recv") || type.equals("recv_host")) {
				return currentRecvSpeed;
			}
			return 0;
		}
	}

	/**
	 * Current delay for the type's direction, or 0 for an unknown type.
	 */
	public static long getSpeedDelayTime(String type)
	{
		synchronized (mutex) {
			if (type.equals("send_host") || type.equals("relay_send") || type.equals("recv_relay")) {
				return currentSendSpeedDelayTime;
			} else if (type.equals("send_relay") || type.equals("relay_recv") || type.equals("recv_host")) {
				return currentRecvSpeedDelayTime;
			}
			return 0;
		}
	}

	/**
	 * Turns the bytes counted since the window began into bits per second for each direction,
	 * adjusts each delay and starts a new window. Under one whole second it returns early and
	 * keeps counting, so short windows are merged.
	 */
	public static void calcCurrentSpeed()
	{
		try {
			synchronized (mutex) {
				if (currentDataTotalStart == 0) {
					return;
				}
				long elapsedSeconds = (System.currentTimeMillis() - currentDataTotalStart) / 1000L;
				if (elapsedSeconds <= 0) {
					return;
				}

				// send
				long sendDataTotal = currentSendDataTotal;
				// Working copies; the shared fields are written back together below.
				double sendSpeed = currentSendSpeed;
				double sendSpeedOld = currentSendSpeedOld;
				long sendDelayTime = currentSendSpeedDelayTime;

				// Shifts the history so older, last and new give three successive readings.
				double sendSpeedOlder = sendSpeedOld;
				double sendSpeedLast = sendSpeed;
				sendSpeedOld = sendSpeedLast;
				// Whole elapsed seconds divide the bits, for example 250000 bytes over 2 s gives
				// 1000000 bits per second.
				sendSpeed = (double) (sendDataTotal * 8) / elapsedSeconds;

				// With a limit value of 500 this is 500000, compared directly with the
				// bits-per-second speed.
				long limit = currentSpeedLimit * 1000;
				if (limit > 0) {
					// Below the limit the delay falls only when the last two readings were both 0
					// or the speed fell twice in a row. For example 40 goes to 20, and 1 goes to
					// 0.
					if (sendSpeed < limit) {
						if ((sendSpeedOlder == 0 && sendSpeedLast == 0) || (sendSpeedOlder > sendSpeedLast && sendSpeedLast > sendSpeed)) {
							// idle or slowing down: halve the delay, by at least 1
							long step = (sendDelayTime / 2) * 1;
							if (step == 0) {
								step = 1;
							}
							sendDelayTime += -step;
						}

						if (sendDelayTime < 0) {
							sendDelayTime = 0;
						}
					} else {
						// limit <= sendSpeed
						if (sendSpeedLast == 0 || sendSpeedLast < sendSpeed) {
							// At or above the limit the delay grows when the last reading was 0 or
							// the speed rose: 0 becomes 5, then doubles, 5 to 10 to 20.
							if (sendDelayTime == 0) {
								sendDelayTime = 5;
							} else {
								sendDelayTime = sendDelayTime + (sendDelayTime * 1);
							}
						}
					}
					// The notice is logged only while throttling and strictly above the limit.
					if (sendDelayTime > 0 && sendSpeed > limit) {
						String message = "RelayConnection.calcCurrentSpeed: speed limit (Sending side) " + Util.formatByteUnit(limit, 1000) + " < " + Util.formatByteUnit(sendSpeed, 1000) + "bps";
						Statics.logger.printNotice(message);
					}
				} else {
					// No limit set means no throttling in this direction.
					sendDelayTime = 0;
				}
				if (Statics.stdout) {
					System.out.println("#SEND speed limit:" + Util.formatByteUnit(limit, 1000) + "bps current:" + Util.formatByteUnit(sendSpeed, 1000) + "bps delay:" + sendDelayTime + "msec");
				}

				// Commits the new sending values and clears the byte count for the next window.
				currentSendDataTotal = 0;
				currentSendSpeed = sendSpeed;
				currentSendSpeedOld = sendSpeedOld;
				currentSendSpeedDelayTime = sendDelayTime;

				// recv
				long recvDataTotal = currentRecvDataTotal;
				// The receiving direction follows exactly the same rules, using its own totals and
				// history.
				double recvSpeed = currentRecvSpeed;
				double recvSpeedOld = currentRecvSpeedOld;
				long recvDelayTime = currentRecvSpeedDelayTime;

				double recvSpeedOlder = recvSpeedOld;
				double recvSpeedLast = recvSpeed;
				recvSpeedOld = recvSpeedLast;
				recvSpeed = (double) (recvDataTotal * 8) / elapsedSeconds;

				limit = currentSpeedLimit * 1000;
				if (limit > 0) {
					if (recvSpeed < limit) {
						if ((recvSpeedOlder == 0 && recvSpeedLast == 0) || (recvSpeedOlder > recvSpeedLast && recvSpeedLast > recvSpeed)) {
							// idle or slowing down: halve the delay, by at least 1
							long step = (recvDelayTime / 2) * 1;
							if (step == 0) {
								step = 1;
							}
							recvDelayTime += -step;
						}

						if (recvDelayTime < 0) {
							recvDelayTime = 0;
						}
					} else {
						// limit <= recvSpeed
						if (recvSpeedLast == 0 || recvSpeedLast < recvSpeed) {
							if (recvDelayTime == 0) {
								recvDelayTime = 5;
							} else {
								recvDelayTime = recvDelayTime + (recvDelayTime * 1);
							}
						}
					}
					if (recvDelayTime > 0 && recvSpeed > limit) {
						String message = "RelayConnection.calcCurrentSpeed: speed limit (Receiving side) " + Util.formatByteUnit(limit, 1000) + " < " + Util.formatByteUnit(recvSpeed, 1000) + "bps";
						Statics.logger.printNotice(message);
					}
				} else {
					recvDelayTime = 0;
				}
				if (Statics.stdout) {
					System.out.println("#RECV speed limit:" + Util.formatByteUnit(limit, 1000) + "bps current:" + Util.formatByteUnit(recvSpeed, 1000) + "bps delay:" + recvDelayTime + "msec");
				}

				// Commits the new receiving values and clears the byte count for the next window.
				currentRecvDataTotal = 0;
				currentRecvSpeed = recvSpeed;
				currentRecvSpeedOld = recvSpeedOld;
				currentRecvSpeedDelayTime = recvDelayTime;

				// The new window begins only after both directions are computed, so both use the
				// same elapsed time.
				currentDataTotalStart = System.currentTimeMillis();
			}
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
		}
	}
}
