/*
 * Handles the sending end for one datagram that arrives on a local UDP proxy port. It takes the
 * packet from the UdpServer registered for the host and port in values and reads the proxy and
 * relay settings for that port. From these it builds a connection attribute string and a matching
 * pair of send and receive message IDs. After reserving a slot in ProxyManager's shared send
 * counters, it forwards the datagram over a relay connection and collects any reply in a buffer.
 * The reply goes back to the datagram's source address, and the slot is then released. Every
 * change to the counters happens under ProxyManager.mutex and is followed by notifyAll.
 */
package ralvovan.core.socket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

import lib.net.SocketHandler;
import lib.serv.Task;
import lib.util.DataSet;
import lib.util.Util;

import ralvovan.core.constant.CoreTypes;
import ralvovan.core.constant.ParamNames;
import ralvovan.core.constant.Statics;
import ralvovan.core.main.ProxyManager;
import ralvovan.core.main.SocketManager;
import ralvovan.core.server.UdpServer;

/**
 * UDP送信ソケット転送タスク
 *
 */
public class UdpSendSocketPiper extends Task implements ParamNames, CoreTypes {

	/** 中継メッセージID（送信） */
	private String messageIdS;
	/** 中継メッセージID（受信） */
	private String messageIdR;

	@Override
	public void execute() {
		try {
			DatagramSocket dsockR = (DatagramSocket) values[0];
			String localHost = (String) values[1];
			int localPort = (Integer) values[2];
			UdpServer udpServ = (UdpServer) ProxyManager.getProxyServer("udp", localHost, localPort);
			// getData returns the whole packet buffer, so dataLen bounds the part that is actually
			// used.
			DatagramPacket packet = udpServ.getPacket();
			byte[] bytes = packet.getData();
			int dataLen = packet.getLength();
			if (Statics.stdout) System.out.println("#UdpSendSocketPiper: packet="+packet);
			// Empty datagrams are dropped before any ID is built or any slot is taken.
			if (dataLen == 0) {
				Statics.logger.printError("UdpSendSocketPiper: packet data length is 0.");
				return;
			}
			long timestamp = System.currentTimeMillis();
			// The timestamp and random value are shared by both message IDs; the random is removed
			// again when receiverS finishes.
			String random = RelaySender.newRandom();
			String clientHost = SocketHandler.getHostAddress(packet.getAddress());
			int clientPort = packet.getPort();
			String serverId = Statics.conf.getString("SERVER_CONF", "ID");
			DataSet proxyServerInfo = ProxyManager.getProxyInfo("udp", localHost, localPort);
			String recvId = proxyServerInfo.getString("RECV_ID");
			String proxyHost = proxyServerInfo.getString("HOST");
			int proxyPort = proxyServerInfo.getInteger("PORT");
			String proxyLocalHost = proxyServerInfo.getString("LOCAL_HOST");
			int proxyLocalPort = proxyServerInfo.getInteger("LOCAL_PORT");
			boolean udpResponse = proxyServerInfo.getString("RESPONSE").equals("true");
			int destReadTimeout = proxyServerInfo.getInteger("DEST_READ_TIMEOUT");
			// recvId names the relay route; with no entry for it, the datagram is dropped.
			DataSet relayInfo = SocketManager.getRelayInfo(recvId);
			if (relayInfo == null) {
				Statics.logger.printError("UdpSendSocketPiper: proxy port:"+localPort+" recvId ["+recvId+"] not found.");
				return;
			}
			String relayHost = relayInfo.getString("HOST");
			int relayHostPort = relayInfo.getInteger("PORT");
			relayInfo.getInteger("RELAY_NO");
			float version = 0;
			String verstr = relayInfo.getString("VERSION");
			if (verstr.length() > 0) {
				// Keeps the first two dotted parts of the version, e.g. "2.3.1": the first dot is
				// at 1, the next at 3, so substring(0,3) gives 2.3. An empty string leaves version
				// at 0, and recvver is then omitted.
				version = Util.toFloat(verstr.substring(0, verstr.indexOf(".", verstr.indexOf(".")+1)));
			}

			// Builds a semicolon-terminated key=value list with hosts escaped, e.g.
			// relayhost=h;relayport=9000;proxyport=5353;udpres=true; optional keys appear only
			// when set, and the receiving side reads them with getSendAttr.
			String connAttr = "relayhost="+Message.escape(relayHost)+";"+
									"relayport="+relayHostPort+";"+
									"proxyport="+localPort+";";
			if (udpResponse)
				connAttr += "udpres=true;";
			if (proxyLocalHost.length() > 0)
				connAttr += "localhost="+Message.escape(proxyLocalHost)+";";
			if (proxyLocalPort > 0)
				connAttr += "localport="+proxyLocalPort+";";
			if (destReadTimeout > 0)
				connAttr += "destrtimeout="+destReadTimeout+";";
			if (version > 0)
				connAttr += "recvver="+version+";";
			// Both IDs take the same timestamp, random, endpoints and attributes, so the receiving
			// side can rebuild messageIdR from messageIdS.
			messageIdS = Message.createSendMessageId("udp", timestamp,
								                     random, serverId, clientHost, clientPort, recvId,
								                     proxyHost, proxyPort, connAttr);
			messageIdR = Message.createRecvMessageId("udp", timestamp, random,
								  serverId, clientHost, clientPort, recvId,
								  proxyHost, proxyPort, connAttr);
			// The admission loop waits on the mutex in 1-second steps while currentConnSendS is at
			// MAX_SEND_CONN; a max of 0 or less means no limit. After CONN_TIMEOUT seconds it
			// gives up, e.g. 30 gives up once more than 30000 ms have passed. On success it bumps
			// both counters and wakes the other waiters.
			int maxSendConn = Statics.conf.getInteger("SERVER_CONF", "MAX_SEND_CONN");
			int sendConnTimeout = Statics.conf.getInteger("SERVER_CONF", "CONN_TIMEOUT");
			long startTime = System.currentTimeMillis();
			while (true) {
				synchronized (ProxyManager.mutex) {
					if (maxSendConn > 0 &&
						ProxyManager.currentConnSendS >= maxSendConn) {
						if (System.currentTimeMillis() - startTime > 1000L*sendConnTimeout) {
							Statics.logger.printError("UdpSendSocketPiper: "+messageIdS+" connection timeout (exceeded max concurrent connections "+maxSendConn+")");
							return;
						}
						try {
							ProxyManager.mutex.wait(1000);   // マルチスレッドで最大スレッド数繋に達した場合、その完了を待つ
						} catch (Exception ex) {
							if (Statics.stdout) ex.printStackTrace();
						}
					} else {
						ProxyManager.currentConnSendS++;
						ProxyManager.currentConnSendR++;
						if (Statics.stdout) System.out.println("#UDP proxyPort="+localPort+" max="+maxSendConn+" sendS="+ProxyManager.currentConnSendS+" sendR="+ProxyManager.currentConnSendR);
						ProxyManager.mutex.notifyAll();
						break;
					}
				}
			}

			// If the relay connection fails to start, the slot reserved above is given back, with
			// both counters clamped at zero.
			RelayConnection connRelayS = new RelayConnection(recvId, messageIdS, messageIdR, version, 0);
			if (!connRelayS.start()) {
				synchronized (ProxyManager.mutex) {
					ProxyManager.currentConnSendS--;
					ProxyManager.currentConnSendR--;
					if (ProxyManager.currentConnSendS < 0) {
						ProxyManager.currentConnSendS = 0;
					}
					if (ProxyManager.currentConnSendR < 0) {
						ProxyManager.currentConnSendR = 0;
					}
					ProxyManager.mutex.notifyAll();
				}
				return;
			}
			// Registers proxy-side relay info under messageIdS; its MessageStore is shared by
			// receiverS and senderS.
			DataSet relayInfoProxyS = RelaySocketManager.addRelaySocketInfoProxyToHost("send_host", messageIdS, null, null, null);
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
			// The first dataLen bytes of the datagram become the proxy connection's input, and
			// bufos collects whatever reply comes back.
			ByteArrayInputStream bufis = new ByteArrayInputStream(bytes, 0, dataLen);
			connProxyS.setInputStream(bufis);
			ByteArrayOutputStream bufos = new ByteArrayOutputStream();
			connProxyS.setOutputStream(bufos);
			// Keys and nonces come from the relay socket info that the started connection holds,
			// one byte per char via ISO8859_1.
			byte[] secretKeyAgreementSS = Util.toText(relayInfoRelayR.getString("SECRET_KEY_S")).getBytes("ISO8859_1");
			byte[] secretKeyNonceS = Util.toText(relayInfoRelayR.getString("NONCE_S")).getBytes("ISO8859_1");
			byte[] secretKeyAgreementSR = Util.toText(relayInfoRelayR.getString("SECRET_KEY_R")).getBytes("ISO8859_1");
			byte[] secretKeyNonceR = Util.toText(relayInfoRelayR.getString("NONCE_R")).getBytes("ISO8859_1");
			// receiverS reads the datagram from connProxyS and hands it, with connRelayS, to
			// senderS; its finally block removes the random and logs the send totals.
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
						RelaySender.removeRandom(UdpSendSocketPiper.this.messageIdS);
						String attr = "";
						try {
							Message message = new Message(UdpSendSocketPiper.this.messageIdS);
							attr = Statics.notice("["+Statics.idPrefix(message.recvId)+"] client sending end "+
														   message.protocolType.toUpperCase()+":"+localPort+"("+message.port+") size:"+totalSize);
						} catch (Exception ex) {}
						Statics.logger.printNotice("SEND<-dest: "+UdpSendSocketPiper.this.messageIdS+" end R:"+ totalSize+attr);
					}
				}
			};
			// senderS writes the datagram onto the relay connection.
			RelaySender senderS = new RelaySender(msgStoreProxyS) {
				public void execute() {
					RelayReceiver receiver = (RelayReceiver) values[0];
					RelayConnection conn = (RelayConnection) values[1];
					long totalSize = 0L;
					try {
						totalSize =
								sendRelay(receiver, conn, true);  // データソケットに転送
					} catch (Exception ex) {
						if (Statics.stdout) ex.printStackTrace();
					} finally {
						Statics.logger.printNotice("SEND->relay: "+UdpSendSocketPiper.this.messageIdS+" end W:"+ totalSize);
					}
				}
			};
			// receiverR reads the reply from the relay connection using the R key and nonce.
			RelayReceiver receiverR = new RelayReceiver(msgStoreRelayR,
											  secretKeyAgreementSR, secretKeyNonceR, version) {
				public void execute() {
					RelaySender sender = (RelaySender) values[0];
					RelayConnection conn = (RelayConnection) values[1];
					long totalSize = 0L;
					try {
						totalSize =
								receiveRelay(sender, conn, null);
					} catch (Exception ex) {
						if (Statics.stdout) ex.printStackTrace();
					} finally {
						Statics.logger.printNotice("SEND<-relay: "+UdpSendSocketPiper.this.messageIdS+" end R:"+ totalSize);
					}
				}
			};
			// senderR writes the reply through connProxyS into bufos.
			RelaySender senderR = new RelaySender(msgStoreRelayR) {
				public void execute() {
					RelayReceiver receiver = (RelayReceiver) values[0];
					RelayConnection conn = (RelayConnection) values[1];
					long totalSize = 0L;
					try {
						sendDest(receiver, conn);
					} catch (Exception ex) {
						if (Statics.stdout) ex.printStackTrace();
					}
				}
			};
			// The tasks run synchronously in this order, outbound pair first and reply pair
			// second, so bufos is complete once senderR returns.
			receiverS.init(new Object[]{senderS, connProxyS, connRelayS});
			senderS.init(new Object[]{receiverS, connRelayS});
			receiverR.init(new Object[]{senderR, connRelayS});
			senderR.init(new Object[]{receiverR, connProxyS});
			receiverS.execute();
			senderS.execute();
			receiverR.execute();
			senderR.execute();
			// A non-empty reply goes back to the datagram's source host and port through the same
			// UdpServer with READ_TIMEOUT; an empty reply is only logged as size 0.
			if (bufos.size() > 0) {
				try {
					byte[] bs = bufos.toByteArray();
					udpServ.sendPacket(clientHost, clientPort, bs, Statics.conf.getInteger("SOCKET_CONF", "READ_TIMEOUT"));
					String attr = "";
					try {
						Message message = new Message(messageIdS);
						attr = Statics.notice("["+Statics.idPrefix(message.recvId)+"] client receiving end "+
													   message.protocolType.toUpperCase()+":"+localPort+"("+message.port+") size:"+bs.length);
					} catch (Exception ex) {}
					Statics.logger.printNotice("SEND->dest: "+messageIdS+" end W:"+ bs.length+attr);
				} catch (Exception ex) {
					if (Statics.stdout) ex.printStackTrace();
					Statics.logger.printError("SEND->dest: "+messageIdS+" end ("+ex+")");
				}
			} else {
				String attr = "";
				try {
					Message message = new Message(messageIdS);
					attr = Statics.notice("["+Statics.idPrefix(message.recvId)+"] client receiving end "+
												   message.protocolType.toUpperCase()+":"+localPort+"("+message.port+") size:0");
				} catch (Exception ex) {}
				Statics.logger.printNotice("SEND->dest: "+messageIdS+" end W:0"+attr);
			}
			// Releases the slot taken in the admission loop, clamping at zero and waking threads
			// waiting there.
			synchronized (ProxyManager.mutex) {
				ProxyManager.currentConnSendS--;
				ProxyManager.currentConnSendR--;
				if (ProxyManager.currentConnSendS < 0) {
					ProxyManager.currentConnSendS = 0;
				}
				if (ProxyManager.currentConnSendR < 0) {
					ProxyManager.currentConnSendR = 0;
				}
				ProxyManager.mutex.notifyAll();
			}
		} catch (Exception ex) {
			if (Statics.stdout) ex.printStackTrace();
			Statics.logger.printError("UdpSendSocketPiper: "+ messageIdS+" "+ex);
		}
	}
}
