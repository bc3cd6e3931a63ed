package ralvovan.core.socket;

import java.io.IOException;

import lib.util.Util;

/**
 * A relay message: the record MessageStore keeps (messageId, count, offset, bytes),
 * or the fields of a parsed message id.
 * <p>
 * Message ids are one token without spaces, ';' or '=':
 * <pre>
 * send id: &lt;tcp|udp&gt;,S,&lt;timestamp&gt;,&lt;random&gt;,&lt;id&gt;,&lt;host&gt;,&lt;port&gt;,&lt;recvId&gt;,&lt;destHost&gt;,&lt;destPort&gt;,&lt;connAttr&gt;
 * recv id: &lt;tcp|udp&gt;,R,... (the same fields)
 * ctrl id: ctrl,&lt;id&gt;,&lt;count&gt;
 * </pre>
 * String fields are written with escape(); connAttr is a list of name=escape(value); pairs.
 */
public class Message {

	private static final char[] SAFE = {'.', '-', '_', '$', ':'};

	/** id of the message (MessageStore) */
	public String messageId;
	/** sequence number (MessageStore) */
	public int count;
	/** stream offset of the first byte (MessageStore) */
	public long offset;
	/** data (MessageStore) */
	public byte[] bytes;

	/** tcp or udp */
	public String protocolType;
	/** creation time (ms) */
	public long timestamp;
	public String random;
	/** sending device id */
	public String id;
	/** client address and port on the sending device */
	public String host;
	public int port;
	/** receiving device id */
	public String recvId;
	/** destination the receiving device connects to */
	public String destHost;
	public int destPort;
	/** connection attributes: name=value; pairs */
	public String connAttr;

	public Message() {
	}

	/**
	 * Parses a send or recv message id.
	 */
	public Message(String messageId) throws IOException {
		String[] items = messageId.split(",", -1);
		if (items.length != 11) throw new IOException("invalid message id " + messageId);
		this.messageId = messageId;
		protocolType = items[0];
		timestamp = Long.parseLong(items[2]);
		random = unescape(items[3]);
		id = unescape(items[4]);
		host = unescape(items[5]);
		port = Integer.parseInt(items[6]);
		recvId = unescape(items[7]);
		destHost = unescape(items[8]);
		destPort = Integer.parseInt(items[9]);
		connAttr = unescape(items[10]);
	}

	/**
	 * Returns the unescaped value of name in connAttr, or "" if it is not there.
	 */
	public String getSendAttr(String name) {
		String[] attrs = connAttr.split(";");
		for (int i = 0; i < attrs.length; i++) {
			int n = attrs[i].indexOf('=');
			if (n != -1 && attrs[i].substring(0, n).equals(name)) return unescape(attrs[i].substring(n + 1));
		}
		return "";
	}

	/**
	 * Escapes every char but letters, digits and . - _ $ : as %hh (chars up to 0xFF).
	 */
	public static String escape(String s) {
		return Util.encodeHexEscape(s, '%', SAFE);
	}

	private static String unescape(String s) {
		return Util.decodeHexEscape(s, '%');
	}

	public static String createSendMessageId(String protocolType, long timestamp, String random, String id, String host, int port,
			String recvId, String destHost, int destPort, String connAttr) {
		return createMessageId("S", protocolType, timestamp, random, id, host, port, recvId, destHost, destPort, connAttr);
	}

	public static String createRecvMessageId(String protocolType, long timestamp, String random, String id, String host, int port,
			String recvId, String destHost, int destPort, String connAttr) {
		return createMessageId("R", protocolType, timestamp, random, id, host, port, recvId, destHost, destPort, connAttr);
	}

	/**
	 * Returns the id of a control connection.
	 */
	public static String createCtrlMessageId(String id, int count) {
		return "ctrl," + escape(id) + "," + count;
	}

	private static String createMessageId(String kind, String protocolType, long timestamp, String random, String id, String host, int port,
			String recvId, String destHost, int destPort, String connAttr) {
		return protocolType + "," + kind + "," + timestamp + "," + escape(random) + "," + escape(id) + "," + escape(host) + "," + port + ","
				+ escape(recvId) + "," + escape(destHost) + "," + destPort + "," + escape(connAttr);
	}
}
