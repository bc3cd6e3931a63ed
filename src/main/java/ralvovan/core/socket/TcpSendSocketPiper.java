/*
 * Handles one client accepted on a local TCP proxy port. It looks up the proxy's receiver and
 * relay settings and builds a matching pair of send and receive message ids. It then waits for a
 * free slot under MAX_SEND_CONN, starts the relay connection and queues four transfer tasks.
 * Client bytes fill one MessageStore, which a sender drains into the relay with escaping; relay
 * bytes fill another, which a sender drains back to the client. The ProxyManager connection
 * counters are raised once per connection and lowered once, either by the last task through done()
 * or by the finally block when setup does not complete.
 */
package ralvovan.core.socket;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import lib.net.SocketHandler;
import lib.serv.Task;
import lib.util.DataSet;
import lib.util.Util;

import ralvovan.core.constant.CoreTypes;
import ralvovan.core.constant.ParamNames;
import ralvovan.core.constant.Statics;
import ralvovan.core.main.ProxyManager;
import ralvovan.core.main.SocketManager;

/**
 * TCP send socket piper: run by TcpServer for each accepted client
 * (values = {Socket, String localHost, Integer localPort, InputStream, OutputStream}); pipes the client and the
 * relay connection to the receiving device until both sides have ended.
 */
public class TcpSendSocketPiper extends Task implements ParamNames, CoreTypes {

	/** relay message id (send) */
	private String messageIdS;
	/** relay message id (recv) */
	private String messageIdR;
	/** pipe tasks still running */
	private int running = 4;

	/**
	 * started marks the point where the four tasks take over the connection. Until then, the
	 * finally block frees the random, returns a counted slot and closes the client socket.
	 */
	@Override
	public void execute() {
		Socket clientSocket = null;
		boolean counted = false;
		boolean started = false;
		try {
			clientSocket = (Socket) values[0];
			String localHost = (String) values[1];
			int localPort = (Integer) values[2];
			InputStream clientInput = (InputStream) values[3];
			OutputStream clientOutput = (OutputStream) values[4];
			long timestamp = System.currentTimeMillis();
			String clientHost = SocketHandler.getHostAddress(clientSocket.getInetAddress());
			int clientPort = clientSocket.getPort();
			String serverId = Statics.conf.getString("SERVER_CONF", "ID");
			DataSet proxyServerInfo = ProxyManager.getProxyInfo("tcp", localHost, localPort);
			String recvId = proxyServerInfo.getString("RECV_ID");
			String proxyHost = proxyServerInfo.getString("HOST");
			int proxyPort = proxyServerInfo.getInteger("PORT");
			String proxyLocalHost = proxyServerInfo.getString("LOCAL_HOST");
			int proxyLocalPort = proxyServerInfo.getInteger("LOCAL_PORT");
			int destRetry = proxyServerInfo.getInteger("RETRY");
			int destRetryI = proxyServerInfo.getInteger("RETRY_INTERVAL");
			int destConnTimeout = proxyServerInfo.getInteger("DEST_CONN_TIMEOUT");
			int destReadTimeout = proxyServerInfo.getInteger("DEST_READ_TIMEOUT");
			DataSet relayInfo = SocketManager.getRelayInfo(recvId);
			// Returning here leaves cleanup to the finally block. Only the client socket is
			// closed, because no random or slot has been taken yet.
			if (relayInfo == null) {
				Statics.logger.printError("TcpSendSocketPiper: proxy port:"+localPort+" recvId ["+recvId+"] not found.");
				return;
			}
			String relayHost = relayInfo.getString("HOST");
			int relayHostPort = relayInfo.getInteger("PORT");
			float version = 0;
			String verstr = relayInfo.getString("VERSION");
			// Keeps the version up to its second dot. For "2.3.1", indexOf gives 1 and then 3, so
			// substring(0, 3) is "2.3" and version is 2.3. An empty VERSION leaves version at 0,
			// which also keeps the version attribute out of connAttr.
			if (verstr.length() > 0) {
				version = Util.toFloat(verstr.substring(0, verstr.indexOf(".", verstr.indexOf(".")+1)));
			}

			// Reserved in RelaySender's table of live randoms, so open connections do not share
			// it. It is freed when receiverS ends, or in the finally block if setup stops first.
			String random = RelaySender.newRandom();
			// Only positive settings are appended; for a missing timeout, the receiving piper
			// falls back to its own SOCKET_CONF value. Host values go through Message.escape
			// before joining the list of name=value entries separated by semicolons.
			String connAttr = ProxyManager.ATTR_RELAY_HOST+"="+Message.escape(relayHost)+";"+
									ProxyManager.ATTR_RELAY_PORT+"="+relayHostPort+";"+
									ProxyManager.ATTR_PROXY_PORT+"="+localPort+";";
			if (proxyLocalHost.length() > 0)
				connAttr += ProxyManager.ATTR_LOCAL_HOST+"="+Message.escape(proxyLocalHost)+";";
			if (proxyLocalPort > 0)
				connAttr += ProxyManager.ATTR_LOCAL_PORT+"="+proxyLocalPort+";";
			if (destReadTimeout > 0)
				connAttr += ProxyManager.ATTR_DEST_READ_TIMEOUT+"="+destReadTimeout+";";
			if (destConnTimeout > 0)
				connAttr += ProxyManager.ATTR_DEST_CONN_TIMEOUT+"="+destConnTimeout+";";
			if (destRetry > 0)
				connAttr += ProxyManager.ATTR_DEST_RETRY+"="+destRetry+";";
			if (destRetryI > 0)
				connAttr += ProxyManager.ATTR_DEST_RETRY_INTERVAL+"="+destRetryI+";";
			if (version > 0)
				connAttr += ProxyManager.ATTR_RECV_MESSAGE_VERSION+"="+version+";";
			// messageIdS is also the key under which the client-side info is registered below.
			messageIdS = Message.createSendMessageId("tcp", timestamp,
								                     random, serverId, clientHost, clientPort, recvId,
								                     proxyHost, proxyPort, connAttr);
			messageIdR = Message.createRecvMessageId("tcp", timestamp, random,
								  serverId, clientHost, clientPort, recvId,
								  proxyHost, proxyPort, connAttr);
			int maxSendConn = Statics.conf.getInteger("SERVER_CONF", "MAX_SEND_CONN");
			int sendConnTimeout = Statics.conf.getInteger("SERVER_CONF", "CONN_TIMEOUT");
			long startTime = System.currentTimeMillis();
			// Admission loop. A MAX_SEND_CONN of 0 means no limit. Above the limit, a client waits
			// on ProxyManager.mutex in 1-second steps and is woken early by releaseConn. It gives
			// up after CONN_TIMEOUT seconds. For example, with a limit of 10 and a timeout of 30,
			// an eleventh client waits about 30 seconds unless a slot frees.
			while (true) {
				synchronized (ProxyManager.mutex) {
					if (maxSendConn > 0 &&
						ProxyManager.currentConnSendS >= maxSendConn) {
						if (System.currentTimeMillis() - startTime > 1000L*sendConnTimeout) {
							Statics.logger.printError("TcpSendSocketPiper: "+messageIdS+" connection timeout (exceeded max concurrent connections "+maxSendConn+")");
							return;
						}
						try {
							ProxyManager.mutex.wait(1000);
						} catch (Exception ex) {
							if (Statics.stdout) ex.printStackTrace();
						}
					} else {
						// Both counters rise together, and releaseConn lowers both. counted tells
						// the finally block that a slot must be returned if setup fails after this
						// point.
						ProxyManager.currentConnSendS++;
						ProxyManager.currentConnSendR++;
						counted = true;
						if (Statics.stdout) System.out.println("#TCP proxyPort="+localPort+" max="+maxSendConn+" sendS="+ProxyManager.currentConnSendS+" sendR="+ProxyManager.currentConnSendR);
						ProxyManager.mutex.notifyAll();
						break;
					}
				}
			}

			RelayConnection connRelayS = new RelayConnection(recvId, messageIdS, messageIdR, version, 0);
			// start gets the client socket. If it returns false, the finally block frees the
			// random and the slot and closes the client.
			if (!connRelayS.start(clientSocket))
				return;
			// The client side is registered as send_host under messageIdS. Its store collects what
			// the client sends.
			DataSet relayInfoProxyS = RelaySocketManager.addRelaySocketInfoProxyToHost("send_host", messageIdS, clientSocket, clientInput, clientOutput);
			MessageStore msgStoreProxyS = null;
			synchronized (relayInfoProxyS) {
				msgStoreProxyS = (MessageStore) relayInfoProxyS.getObject("MESSAGE");
			}
			RelayConnection connProxyS =
					new RelayConnection(messageIdS, messageIdS, messageIdR, relayInfoProxyS);
			DataSet relayInfoRelayR = connRelayS.getRelaySocketInfo();
			MessageStore msgStoreRelayR = null;
			synchronized (relayInfoRelayR) {
				msgStoreRelayR = (MessageStore) relayInfoRelayR.getObject("MESSAGE");
			}
			// The end-to-end keys and nonces are read from the relay connection's info.
			// Util.toText and ISO8859_1 give one byte per char. The S pair goes to the
			// client-reading receiver and the R pair to the relay-reading receiver.
			byte[] secretKeyAgreementSS = Util.toText(relayInfoRelayR.getString("SECRET_KEY_S")).getBytes("ISO8859_1");
			byte[] secretKeyNonceS = Util.toText(relayInfoRelayR.getString("NONCE_S")).getBytes("ISO8859_1");
			byte[] secretKeyAgreementSR = Util.toText(relayInfoRelayR.getString("SECRET_KEY_R")).getBytes("ISO8859_1");
			byte[] secretKeyNonceR = Util.toText(relayInfoRelayR.getString("NONCE_R")).getBytes("ISO8859_1");
			// Fills msgStoreProxyS from the client. When it ends, it frees the random taken for
			// this connection.
			RelayReceiver receiverS = new RelayReceiver(msgStoreProxyS,
											  secretKeyAgreementSS, secretKeyNonceS, version) {
				public void execute() {
					RelaySender sender = (RelaySender) values[0];
					RelayConnection conn = (RelayConnection) values[1];
					RelayConnection connDest = (RelayConnection) values[2];
					long totalSize = 0L;
					try {
						totalSize = receiveDest(sender, conn, connDest);
					} catch (Exception ex) {
						if (Statics.stdout) ex.printStackTrace();
					} finally {
						RelaySender.removeRandom(TcpSendSocketPiper.this.messageIdS);
						Statics.logger.printNotice("SEND<-dest: "+TcpSendSocketPiper.this.messageIdS+" end R:"+ totalSize+
												   notice("client sending end", totalSize));
						done();
					}
				}
			};
			// Drains receiverS's store into the relay with escaping. It sends noops when idle and
			// allows one reconnect attempt after a failed write.
			RelaySender senderS = new RelaySender(msgStoreProxyS) {
				public void execute() {
					RelayReceiver receiver = (RelayReceiver) values[0];
					RelayConnection conn = (RelayConnection) values[1];
					long totalSize = 0L;
					try {
						totalSize = sendRelay(receiver, conn, true);
					} catch (Exception ex) {
						if (Statics.stdout) ex.printStackTrace();
					} finally {
						Statics.logger.printNotice("SEND->relay: "+TcpSendSocketPiper.this.messageIdS+" end W:"+ totalSize);
						done();
					}
				}
			};
			// Fills msgStoreRelayR from the relay. senderR drains that store to the client.
			RelayReceiver receiverR = new RelayReceiver(msgStoreRelayR,
											  secretKeyAgreementSR, secretKeyNonceR, version) {
				public void execute() {
					RelaySender sender = (RelaySender) values[0];
					RelayConnection conn = (RelayConnection) values[1];
					long totalSize = 0L;
					try {
						totalSize = receiveRelay(sender, conn, null);
					} catch (Exception ex) {
						if (Statics.stdout) ex.printStackTrace();
					} finally {
						Statics.logger.printNotice("SEND<-relay: "+TcpSendSocketPiper.this.messageIdS+" end R:"+ totalSize);
						done();
					}
				}
			};
			// Writes receiverR's store to the client. At the end it half closes or closes the
			// client socket.
			RelaySender senderR = new RelaySender(msgStoreRelayR) {
				public void execute() {
					RelayReceiver receiver = (RelayReceiver) values[0];
					RelayConnection conn = (RelayConnection) values[1];
					long totalSize = 0L;
					try {
						totalSize = sendDest(receiver, conn);
					} catch (Exception ex) {
						if (Statics.stdout) ex.printStackTrace();
					} finally {
						Statics.logger.printNotice("SEND->dest: "+TcpSendSocketPiper.this.messageIdS+" end W:"+ totalSize+
												   notice("client receiving end", totalSize));
						done();
					}
				}
			};
			receiverS.init(new Object[]{senderS, connProxyS, connRelayS});
			senderS.init(new Object[]{receiverS, connRelayS});
			receiverR.init(new Object[]{senderR, connRelayS});
			senderR.init(new Object[]{receiverR, connProxyS});
			// Set before the tasks are queued. From here on, each task calls done(), and the
			// finally block no longer frees the slot or closes the client.
			started = true;
			Statics.transfers.add(receiverS);
			Statics.transfers.add(senderS);
			Statics.transfers.add(receiverR);
			Statics.transfers.add(senderR);
		} catch (Exception ex) {
			if (Statics.stdout) ex.printStackTrace();
			Statics.logger.printError("TcpSendSocketPiper: "+ messageIdS+" "+ex);
		} finally {
			if (!started) {
				if (messageIdS != null) RelaySender.removeRandom(messageIdS);
				if (counted) releaseConn();
				try {
					if (clientSocket != null) clientSocket.close();
				} catch (Exception ex) {
					if (Statics.stdout) ex.printStackTrace();
				}
			}
		}
	}

	/** Returns the notice of the end of one direction */
	private String notice(String text, long size) {
		try {
			Message message = new Message(messageIdS);
			// Uses recvId in the prefix, whereas the receiving piper uses the sender's id. If
			// parsing fails, the method returns empty text.
			return Statics.notice("["+Statics.idPrefix(message.recvId)+"] "+text+" "+
								  message.protocolType.toUpperCase()+":"+message.getSendAttr("proxyport")+"("+message.port+") size:"+size);
		} catch (Exception ex) {
			return "";
		}
	}

	/** Called by each pipe task at its end; the last one frees the connection count */
	private void done() {
		// running starts at 4, so only the fourth call brings it to 0 and releases the slot. The
		// lock makes sure two tasks ending together cannot both see 0, and cannot both miss it.
		synchronized (this) {
			running--;
			if (running > 0) return;
		}
		releaseConn();
	}

	private void releaseConn() {
		synchronized (ProxyManager.mutex) {
			ProxyManager.currentConnSendS--;
			ProxyManager.currentConnSendR--;
			// Clamped so the counters never go below zero, which would let the admission check
			// allow more clients than the limit.
			if (ProxyManager.currentConnSendS < 0) {
				ProxyManager.currentConnSendS = 0;
			}
			if (ProxyManager.currentConnSendR < 0) {
				ProxyManager.currentConnSendR = 0;
			}
			// Wakes clients waiting in the admission loop of execute.
			ProxyManager.mutex.notifyAll();
		}
	}
}
