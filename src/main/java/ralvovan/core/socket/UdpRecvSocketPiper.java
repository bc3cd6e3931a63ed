/*
 * Handles the receiving end of one relayed UDP exchange. It reads the send message ID, the client
 * socket and streams, and the key and nonce strings from values, then parses the connection
 * attributes that the sending side packed into the message. It starts a relay connection and
 * drains the relayed payload into an in-memory buffer through one receiver/sender pair. That
 * buffer goes out as a single datagram to the destination, either through a UdpServer registered
 * on the local port or through a newly bound DatagramSocket. Only in the socket case, and only
 * when a response was requested, one reply datagram is read and pushed back over the relay by a
 * second receiver/sender pair.
 */
package ralvovan.core.socket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;

import lib.serv.Task;
import lib.util.DataSet;
import lib.util.Util;

import ralvovan.core.constant.CoreTypes;
import ralvovan.core.constant.ParamNames;
import ralvovan.core.constant.Statics;
import ralvovan.core.main.ProxyManager;
import ralvovan.core.server.UdpServer;

/**
 * UDP受信ソケット転送タスク
 *
 */
public class UdpRecvSocketPiper extends Task implements ParamNames, CoreTypes {

	/** 接続番号 */
	private int relayNo;
	/** 中継メッセージID（送信） */
	private String messageIdS;
	/** 中継メッセージID（受信） */
	private String messageIdR;

	/**
	 * コンストラクタ
	 *
	 * @param relayNo 接続番号
	 */
	public UdpRecvSocketPiper(int relayNo) {
		this.relayNo = relayNo;
	}

	@Override
	public void execute() {
		DatagramSocket dsocketR = null;
		try {
			// The caller fills values slots 0–3 and 5–8 before execute runs; slot 4 is not read
			// but written below as an output.
			messageIdS = (String) values[0];
			Message message = new Message(messageIdS);
			Socket clientSocket = (Socket) values[1];
			InputStream sockInputStream  = (InputStream)  values[2];
			OutputStream sockOutputStream = (OutputStream) values[3];
			String secretKeyS = (String) values[5];
			String nonceS = (String) values[6];
			String secretKeyR = (String) values[7];
			String nonceR = (String) values[8];
			if (Statics.stdout) System.out.println("#UdpRecvSocketPiper: dsocketR="+dsocketR);
			// This server's ID takes the place in the receive ID that the sending side filled with
			// its recvId.
			String serverId = Statics.conf.getString("SERVER_CONF", "ID");
			String sendId = message.id;
			String clientHost = message.host;
			int clientPort = message.port;
			String destHost = message.destHost;
			int destPort = message.destPort;
			String random = message.random;
			long timestamp = message.timestamp;
			message.getSendAttr("relayhost");
			Util.toInteger(message.getSendAttr("relayport"));
			// A reply is awaited only when the attribute text is exactly "true"; the sending side
			// adds udpres only when its RESPONSE setting is on.
			boolean udpResponse = message.getSendAttr("udpres").equals("true");
			String localHost = message.getSendAttr("localhost");
			// localPort picks which local UdpServer, if any, sends the datagram, and is also the
			// bind port of the fallback socket.
			int localPort = Util.toInteger(message.getSendAttr("localport"));
			int destReadTimeout = Util.toInteger(message.getSendAttr("destrtimeout"));
			float recvVersion = Util.toFloat(message.getSendAttr("recvver"));
			// The arguments mirror the sending side's call (same timestamp, random and endpoints),
			// so both ends derive the same receive ID.
			messageIdR = Message.createRecvMessageId("udp", timestamp, random,
								  sendId, clientHost, clientPort, serverId, destHost, destPort, message.connAttr);
			RelayConnection connRelayS =
					new RelayConnection(serverId, messageIdS, messageIdR, clientSocket, sockInputStream, sockOutputStream);
			// Returning here leaves dsocketR null, so the finally block has nothing to close.
			if (!connRelayS.start())
				return;
			// This proxy-side MessageStore is shared by senderS and receiverR; it is read while
			// holding the DataSet's lock.
			DataSet relayInfoProxyR = RelaySocketManager.addRelaySocketInfoProxyToHost("recv_host", messageIdS, null, null, null);
			MessageStore msgStoreProxyR = null;
			synchronized (relayInfoProxyR) {
				msgStoreProxyR = (MessageStore) relayInfoProxyR.getObject("MESSAGE");
			}
			RelayConnection connProxyR =
					new RelayConnection(messageIdS, messageIdS, messageIdR, relayInfoProxyR);
			DataSet relayInfoRelayS = connRelayS.getRelaySocketInfo();
			MessageStore msgStoreRelayS = null;
			synchronized (relayInfoRelayS) {
				msgStoreRelayS = (MessageStore) relayInfoRelayS.getObject("MESSAGE");
			}
			// Hands the relay socket info back to the caller through slot 4.
			values[4] = relayInfoRelayS;
			ByteArrayOutputStream bufos = new ByteArrayOutputStream();
			// senderS's sendDest therefore writes destination-bound bytes into memory, not to a
			// socket.
			connProxyR.setOutputStream(bufos);
			// ISO8859_1 maps each char to exactly one byte, so the key and nonce strings become
			// byte arrays of the same length.
			byte[] secretKeyAgreementSS = Util.toText(secretKeyS).getBytes("ISO8859_1");
			byte[] secretKeyNonceS = Util.toText(nonceS).getBytes("ISO8859_1");
			byte[] secretKeyAgreementSR = Util.toText(secretKeyR).getBytes("ISO8859_1");
			byte[] secretKeyNonceR = Util.toText(nonceR).getBytes("ISO8859_1");
			// receiverS reads relay traffic from connRelayS using the S key and nonce and hands it
			// to senderS.
			RelayReceiver receiverS = new RelayReceiver(msgStoreRelayS,
											  secretKeyAgreementSS, secretKeyNonceS, recvVersion) {
				public void execute() {
					RelaySender sender = (RelaySender) values[0];
					RelayConnection conn = (RelayConnection) values[1];
					long totalSize = 0L;
					try {
						totalSize = receiveRelay(sender, conn, null);
					} catch (Exception ex) {
						if (Statics.stdout) ex.printStackTrace();
					} finally {
						Statics.logger.printNotice("RECV<-relay: "+UdpRecvSocketPiper.this.messageIdS+" end R:"+ totalSize);
					}
				}
			};
			RelaySender senderS = new RelaySender(msgStoreProxyR) {
				public void execute() {
					RelayReceiver receiver = (RelayReceiver) values[0];
					RelayConnection conn = (RelayConnection) values[1];
					long totalSize = 0L;
					try {
						sendDest(receiver, conn);
					} catch (Exception ex) {
						if (Statics.stdout) ex.printStackTrace();
						bufos.reset();  // 途中までのデータは宛先に送らない
						Statics.logger.printError("RECV->dest: "+UdpRecvSocketPiper.this.messageIdS+" end ("+ex+")");
					}
				}
			};
			// receiverR reads the destination's reply from connProxyR's input (set just before it
			// runs) and hands it to senderR along with connRelayS.
			RelayReceiver receiverR = new RelayReceiver(msgStoreProxyR,
											  secretKeyAgreementSR, secretKeyNonceR, recvVersion) {
				public void execute() {
					RelaySender sender = (RelaySender) values[0];
					RelayConnection conn = (RelayConnection) values[1];
					RelayConnection connDest = (RelayConnection) values[2];
					String attr = "";
					long totalSize = 0L;
					try {
						totalSize = receiveDest(sender, conn, connDest);
					} catch (Exception ex) {
						if (Statics.stdout) ex.printStackTrace();
					} finally {
						try {
							Message msg = new Message(UdpRecvSocketPiper.this.messageIdS);
							int portServ = Util.toInteger(msg.getSendAttr("proxyport"));
							attr = Statics.notice("["+Statics.idPrefix(msg.id)+"] server receiving end "+
														 msg.protocolType.toUpperCase()+":"+portServ+"("+msg.port+") size:"+totalSize);
						} catch (Exception ex) {}
						Statics.logger.printNotice("RECV<-dest: "+UdpRecvSocketPiper.this.messageIdS+" end R:"+ totalSize+attr);
					}
				}
			};
			// senderR writes the reply back onto the relay connection from the sending side.
			RelaySender senderR = new RelaySender(msgStoreRelayS) {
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
						Statics.logger.printNotice("RECV->relay: "+UdpRecvSocketPiper.this.messageIdS+" end W:"+ totalSize);
					}
				}
			};
			// The four execute calls run directly on this thread in order, so bufos holds all
			// relayed data before toByteArray reads it.
			receiverS.init(new Object[]{senderS, connRelayS});
			senderS.init(new Object[]{receiverS, connProxyR});
			receiverR.init(new Object[]{senderR, connProxyR, connRelayS});
			senderR.init(new Object[]{receiverR, connRelayS});
			receiverS.execute();
			senderS.execute();
			// The configured UDP_RECV_TIMEOUT applies unless the message carried a positive
			// destrtimeout, e.g. destrtimeout=5 replaces it with 5.
			int destTimeout = Statics.conf.getInteger("SOCKET_CONF", "UDP_RECV_TIMEOUT");
			if (destReadTimeout > 0)
				destTimeout = destReadTimeout;
			byte[] bytes = bufos.toByteArray();  // 中継元から受信したデータを宛先に送信
			// A UdpServer bound to localPort with an empty host sends the datagram from that
			// server's socket.
			UdpServer udpServ = (UdpServer) ProxyManager.getProxyServer("udp", "", localPort);
			if (udpServ != null) {
				try {
					if (bytes.length > 0) {
						udpServ.sendPacket(destHost, destPort, bytes, destTimeout);
					}
					String attr = "";
					int portServ = Util.toInteger(message.getSendAttr("proxyport"));
					attr = Statics.notice("["+Statics.idPrefix(message.id)+"] server sending end "+
											   message.protocolType.toUpperCase()+":"+portServ+"("+message.port+") size:"+bytes.length);
					Statics.logger.printNotice("RECV->dest: "+messageIdS+" end W:"+ bytes.length+attr);
				} catch (Exception ex) {
					if (Statics.stdout) ex.printStackTrace();
					Statics.logger.printError("RECV->dest: "+messageIdS+" end ("+ex+")");
				}
				// Cleared so the reply read below is skipped on this path.
				udpResponse = false; // 以後は実行しない
			} else {
				if (bytes.length > 0) {
					// An empty local host binds the socket on all interfaces.
					if (localHost.length() == 0) localHost = "0.0.0.0";
					InetAddress locIaddr = InetAddress.getByName(localHost);
					// The socket exists only when there are bytes to send; the reply read below
					// has the same length guard.
					dsocketR = new DatagramSocket(localPort, locIaddr);
					// setSoTimeout takes milliseconds, so destTimeout is treated as seconds here.
					dsocketR.setSoTimeout(1000*destTimeout);
					InetAddress iaddr = InetAddress.getByName(destHost);
					DatagramPacket packet =
						new DatagramPacket(bytes, bytes.length, iaddr, destPort);
					dsocketR.send(packet);
				}
				String attr = "";
				int portServ = Util.toInteger(message.getSendAttr("proxyport"));
				attr = Statics.notice("["+Statics.idPrefix(message.id)+"] server sending end "+
										   message.protocolType.toUpperCase()+":"+portServ+"("+message.port+") size:"+bytes.length);
				Statics.logger.printNotice("RECV->dest: "+messageIdS+" end W:"+ bytes.length+attr);
			}
			byte[] receivedData = null;
			int receivedSize = 0;
			if (udpResponse) {
				if (bytes.length > 0) {
					// The buffer holds UDP_PACKET_SIZE bytes and receive blocks up to the socket
					// timeout; on timeout the exception reaches the outer catch and no reply is
					// relayed.
					receivedData = new byte[Statics.conf.getInteger("SOCKET_CONF", "UDP_PACKET_SIZE")];
					DatagramPacket receivedPacket = new DatagramPacket(receivedData, receivedData.length);
					dsocketR.receive(receivedPacket);
					receivedSize = receivedPacket.getLength();
				} else {
					receivedData = new byte[0];
				}
			} else {
				receivedData = new byte[0];
			}

			// With no reply, receivedSize stays 0, so receiverR and senderR run over an empty
			// stream.
			ByteArrayInputStream bufis = new ByteArrayInputStream(receivedData, 0, receivedSize);
			connProxyR.setInputStream(bufis);
			receiverR.execute();
			senderR.execute();
		} catch (Exception ex) {
			if (Statics.stdout) ex.printStackTrace();
			Statics.logger.printError("UdpRecvSocketPiper: "+ messageIdS+" "+ex);
		} finally {
			// Closes the fallback socket on every exit path, including early returns.
			try {
				if (dsocketR != null) {
					dsocketR.close();
				}
			} catch (Exception ex) {
				if (Statics.stdout) ex.printStackTrace();
			}
		}
	}
}
