/*
 * Handles the receiving device's end of one relayed TCP connection. From the send message id, the
 * relay socket and the keys and nonces passed in values, it builds the matching receive id, starts
 * the relay connection, opens the destination socket and starts four transfer tasks. Bytes from
 * the relay fill one MessageStore, which a sender drains into the destination. Bytes from the
 * destination fill another MessageStore, which a sender drains back to the relay with escaping.
 * Each task's values name its partner task and its connections, so all four are initialised before
 * any of them is handed to Statics.transfers.
 */
package ralvovan.core.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import lib.serv.Task;
import lib.util.DataSet;
import lib.util.Util;

import ralvovan.core.constant.CoreTypes;
import ralvovan.core.constant.ParamNames;
import ralvovan.core.constant.Statics;
import ralvovan.core.main.ProxyManager;

/**
 * TCP receive socket piper: run by RelayController with
 * values = {messageIdS, Socket, InputStream, OutputStream, null, secretKeyS, nonceS, secretKeyR, nonceR};
 * connects to the destination and pipes it and the relay connection. values[4] is set to the relay socket info,
 * whose SOCKET becomes null once the pipe has ended (the controller then recycles the connection).
 */
public class TcpRecvSocketPiper extends Task implements ParamNames, CoreTypes {

	/** relay number */
	private int relayNo;
	/** relay message id (send) */
	private String messageIdS;
	/** relay message id (recv) */
	private String messageIdR;

	/**
	 * @param relayNo relay number
	 */
	public TcpRecvSocketPiper(int relayNo) {
		this.relayNo = relayNo;
	}

	/**
	 * Reads values[0..3] and values[5..8] in the layout given in the class comment. Any exception
	 * thrown during setup is caught at the end of this method and logged with messageIdS.
	 */
	@Override
	public void execute() {
		try {
			messageIdS = (String) values[0];
			Message message = new Message(messageIdS);
			Socket clientSocket = (Socket) values[1];
			InputStream sockInputStream  = (InputStream)  values[2];
			OutputStream sockOutputStream = (OutputStream) values[3];
			String secretKeyS = (String) values[5];
			String nonceS = (String) values[6];
			String secretKeyR = (String) values[7];
			String nonceR = (String) values[8];
			String serverId = Statics.conf.getString("SERVER_CONF", "ID");
			String localHost = message.getSendAttr(ProxyManager.ATTR_LOCAL_HOST);
			int localPort = Util.toInteger(message.getSendAttr(ProxyManager.ATTR_LOCAL_PORT));
			int destConnTimeout = Util.toInteger(message.getSendAttr(ProxyManager.ATTR_DEST_CONN_TIMEOUT));
			int destReadTimeout = Util.toInteger(message.getSendAttr(ProxyManager.ATTR_DEST_READ_TIMEOUT));
			int destRetry = Util.toInteger(message.getSendAttr(ProxyManager.ATTR_DEST_RETRY));
			int destRetryI = Util.toInteger(message.getSendAttr(ProxyManager.ATTR_DEST_RETRY_INTERVAL));
			float recvVersion = Util.toFloat(message.getSendAttr(ProxyManager.ATTR_RECV_MESSAGE_VERSION));
			// A timeout of 0 means the sending piper left the attribute out, because it adds only
			// positive values. In that case the local SOCKET_CONF default is used. Timeouts are in
			// seconds and are multiplied by 1000 at the connect call.
			if (destConnTimeout == 0)
				destConnTimeout = Statics.conf.getInteger("SOCKET_CONF", "CONN_TIMEOUT");
			if (destReadTimeout == 0)
				destReadTimeout = Statics.conf.getInteger("SOCKET_CONF", "READ_TIMEOUT");
			// Rebuilt from the fields of the parsed send id, with this device's SERVER_CONF ID
			// passed as the receiver id.
			messageIdR = Message.createRecvMessageId("tcp", message.timestamp, message.random,
								  message.id, message.host, message.port, serverId, message.destHost, message.destPort, message.connAttr);
			RelayConnection connRelayS =
					new RelayConnection(serverId, messageIdS, messageIdR, clientSocket, sockInputStream, sockOutputStream);
			// If the relay connection cannot start, nothing else is set up and values[4] stays
			// null.
			if (!connRelayS.start())
				return;
			DataSet relayInfoRelayS = connRelayS.getRelaySocketInfo();
			MessageStore msgStoreRelayS = null;
			synchronized (relayInfoRelayS) {
				msgStoreRelayS = (MessageStore) relayInfoRelayS.getObject("MESSAGE");
			}
			// Set before the destination connect, so the relay info is in values even if
			// connecting takes long or fails.
			values[4] = relayInfoRelayS;

			// a destination that cannot be reached gives an empty stream back
			Socket destSocket = null;
			InputStream destInput = null;
			OutputStream destOutput = null;
			// If connecting fails, the error is logged and the socket and streams stay null, but
			// the pipe is still built. sendDest then writes into OutputStream.nullOutputStream(),
			// so bytes arriving from the relay are discarded until the pipe ends.
			try {
				destSocket = ProxyManager.getDestSocket(message.destHost, message.destPort, false,
							1000*destConnTimeout, 1000*destReadTimeout, destRetry, destRetryI, localHost, localPort);
				destInput = destSocket.getInputStream();
				destOutput = destSocket.getOutputStream();
			} catch (IOException ex) {
				if (Statics.stdout) ex.printStackTrace();
				Statics.logger.printError("TcpRecvSocketPiper: "+messageIdS+" "+message.destHost+":"+message.destPort+" "+ex+
							Statics.error("["+Statics.idPrefix(message.id)+"] server connection error "+message.destHost+":"+message.destPort));
			}
			// Registered under messageIdS with type recv_host. Its MessageStore collects what is
			// read from the destination.
			DataSet relayInfoProxyR = RelaySocketManager.addRelaySocketInfoProxyToHost("recv_host", messageIdS, destSocket, destInput, destOutput);
			MessageStore msgStoreProxyR = null;
			synchronized (relayInfoProxyR) {
				msgStoreProxyR = (MessageStore) relayInfoProxyR.getObject("MESSAGE");
			}
			RelayConnection connProxyR =
					new RelayConnection(messageIdS, messageIdS, messageIdR, relayInfoProxyR);
			// Util.toText turns each key string into a byte string. ISO8859_1 maps each char from
			// 0 to 255 to exactly one byte, so each array holds those bytes unchanged. The S pair
			// goes to the relay-reading receiver and the R pair to the destination-reading
			// receiver.
			byte[] secretKeyAgreementSS = Util.toText(secretKeyS).getBytes("ISO8859_1");
			byte[] secretKeyNonceS = Util.toText(nonceS).getBytes("ISO8859_1");
			byte[] secretKeyAgreementSR = Util.toText(secretKeyR).getBytes("ISO8859_1");
			byte[] secretKeyNonceR = Util.toText(nonceR).getBytes("ISO8859_1");
			// Fills msgStoreRelayS from the relay. Its partner senderS drains that store.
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
						Statics.logger.printNotice("RECV<-relay: "+TcpRecvSocketPiper.this.messageIdS+" end R:"+ totalSize);
					}
				}
			};
			// sendDest takes its bytes from receiverS's store, msgStoreRelayS, not from the store
			// passed here. It writes them to the destination without escaping.
			RelaySender senderS = new RelaySender(msgStoreProxyR) {
				public void execute() {
					RelayReceiver receiver = (RelayReceiver) values[0];
					RelayConnection conn = (RelayConnection) values[1];
					long totalSize = 0L;
					try {
						totalSize = sendDest(receiver, conn);
					} catch (Exception ex) {
						if (Statics.stdout) ex.printStackTrace();
					} finally {
						Statics.logger.printNotice("RECV->dest: "+TcpRecvSocketPiper.this.messageIdS+" end W:"+ totalSize+
												   notice("server sending end", totalSize));
					}
				}
			};
			// Fills msgStoreProxyR from the destination. connRelayS is passed as a third
			// connection.
			RelayReceiver receiverR = new RelayReceiver(msgStoreProxyR,
											  secretKeyAgreementSR, secretKeyNonceR, recvVersion) {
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
						Statics.logger.printNotice("RECV<-dest: "+TcpRecvSocketPiper.this.messageIdS+" end R:"+ totalSize+
												   notice("server receiving end", totalSize));
					}
				}
			};
			// Drains receiverR's store, msgStoreProxyR, into the relay with escaping on. It sends
			// noops when idle and the end byte once receiverR has ended.
			RelaySender senderR = new RelaySender(msgStoreRelayS) {
				public void execute() {
					RelayReceiver receiver = (RelayReceiver) values[0];
					RelayConnection conn = (RelayConnection) values[1];
					long totalSize = 0L;
					try {
						totalSize = sendRelay(receiver, conn, true);
					} catch (Exception ex) {
						if (Statics.stdout) ex.printStackTrace();
					} finally {
						Statics.logger.printNotice("RECV->relay: "+TcpRecvSocketPiper.this.messageIdS+" end W:"+ totalSize);
					}
				}
			};
			// Each task gets its partner and its connections here. All four must be initialised
			// before any is queued, because execute reads values as soon as it starts.
			receiverS.init(new Object[]{senderS, connRelayS});
			senderS.init(new Object[]{receiverS, connProxyR});
			receiverR.init(new Object[]{senderR, connProxyR, connRelayS});
			senderR.init(new Object[]{receiverR, connRelayS});
			Statics.transfers.add(receiverS);
			Statics.transfers.add(senderS);
			Statics.transfers.add(receiverR);
			Statics.transfers.add(senderR);
		} catch (Exception ex) {
			if (Statics.stdout) ex.printStackTrace();
			Statics.logger.printError("TcpRecvSocketPiper: "+ messageIdS+" "+ex);
		}
	}

	/** Returns the notice of the end of one direction */
	private String notice(String text, long size) {
		// Builds the end notice from the parsed send id, using its id field in the prefix. If
		// parsing fails it returns empty text, so the log line is still written.
		try {
			Message message = new Message(messageIdS);
			return Statics.notice("["+Statics.idPrefix(message.id)+"] "+text+" "+
								  message.protocolType.toUpperCase()+":"+message.getSendAttr("proxyport")+"("+message.port+") size:"+size);
		} catch (Exception ex) {
			return "";
		}
	}
}
