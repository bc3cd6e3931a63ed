package ralvovan.core.main;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import lib.io.IOHandler;
import lib.serv.logic.Logic;
import lib.serv.logic.Template;
import lib.util.DataSet;
import lib.util.Encrypt;
import lib.util.Util;

import ralvovan.core.constant.Crypto;
import ralvovan.core.constant.Statics;
import ralvovan.core.socket.Message;
import ralvovan.core.socket.RelayControllerManager;
import ralvovan.core.socket.RelaySocketManager;

/**
 * /config/* of the local config server, the base of TunnelLogic, and the device's requests to the relay
 * (stubs/relay/PROTOCOL.md "Requests"): new id, setting keys, links between devices.
 */
public class ConfigLogic extends Logic {

	/** setting URL of the last /tunnel/qrcode */
	protected String currentSettingUrl;

	private static SettingKeyChecker settingKeyChecker;
	private static boolean initialized = false;
	private static List settingKeyList = new ArrayList();
	private static List sendIdList = new ArrayList();

	@Override
	public String getDefaultMethodName() {
		String ret = "";
		int pos = request.getRequestURI().lastIndexOf("/");
		if (pos != -1) {
			ret = request.getRequestURI().substring(pos + 1);
		}
		return ret;
	}

	//----------------------------------------------------------
	// /config/*
	//----------------------------------------------------------

	/** The running version, the first line of the body */
	public void version() throws Exception {
		writeResponse(200, SocketManager.CURRENT_APP_VERSION + SocketManager.versionSub + "\r\n");
	}

	/** The config page docs/html/welcome.html (nonce checked) */
	public void welcome() throws Exception {
		if (!matchNonce()) {
			writeResponse(403, "Forbidden");
			return;
		}
		String id = Statics.conf.getString("SERVER_CONF", "ID");
		int online = (RelayControllerManager.getRelayCount(1) > 0 ? 1 : 0) + (RelayControllerManager.getRelayCount(2) > 0 ? 1 : 0);
		String relay = online > 0 ? "CONNECTED (" + online + ")" : (SocketManager.validIdError ? "INVALID ID" : "NOT CONNECT");
		if (id.length() == 0) {
			relay = "ID is not set";
		}
		response.setStatus(200);
		response.resetBuffer();
		response.setContentType("text/html; charset=" + response.getEncoding());
		Template template = response.getTemplate("html" + File.separator + "welcome.html");
		template.start("");
		template.setVariable("ID", id);
		template.setVariable("NAME", Statics.conf.getString("SERVER_CONF", "NAME"));
		template.setVariable("VERSION", SocketManager.CURRENT_APP_VERSION + SocketManager.versionSub);
		template.setVariable("RELAY", relay);
		template.setVariable("PORT", "" + Statics.conf.getInteger("HTTP_CONF", "PORT"));
		template.setVariable("NONCE", SocketManager.getNonceConfig());
		template.end();
	}

	/** RELAY_CONF_&lt;recv_id&gt; CUSTOM (nonce checked) */
	public void recvconfig() throws Exception {
		if (!matchNonce()) {
			writeResponse(403, "Forbidden");
			return;
		}
		String recvId = request.getParameter("recv_id");
		if (!isValidId(recvId) || SocketManager.getRelayInfo(recvId) == null) {
			writeResponse(403, "Invalid paramter: recv_id");
			return;
		}
		writeResponse(200, Statics.conf.getString("RELAY_CONF_" + recvId, "CUSTOM"));
	}

	/** Stores config_info as RELAY_CONF_&lt;recv_id&gt; CUSTOM (nonce checked) */
	public void update_recvconfig() throws Exception {
		if (!matchNonce()) {
			writeResponse(403, "Forbidden");
			return;
		}
		String recvId = request.getParameter("recv_id");
		if (!isValidId(recvId) || SocketManager.getRelayInfo(recvId) == null) {
			writeResponse(403, "Invalid paramter: recv_id");
			return;
		}
		synchronized (Statics.mutex) {
			DataSet config = SocketManager.newConfig();
			config.setString("RELAY_CONF_" + recvId, "CUSTOM", request.getParameter("config_info"));
			if (!SocketManager.updateConfig(config)) {
				writeResponse(503, "Failed to update");
				return;
			}
		}
		writeResponse(200, "Successful");
	}

	/** Served by TunnelLogic (/tunnel/qrcode) */
	public void qrcode() throws Exception {
		writeResponse(404, "Not Found");
	}

	/** Served by TunnelLogic (/tunnel/proxy) */
	public void proxy() throws Exception {
		writeResponse(404, "Not Found");
	}

	protected void writeResponse(int code, String text) throws IOException {
		response.setStatus(code);
		response.resetBuffer();
		response.setContentType("text/plain; charset=" + response.getEncoding());
		response.write(text);
	}

	private boolean matchNonce() {
		return request.getParameter("nonce").equals(SocketManager.getNonceConfig());
	}

	//----------------------------------------------------------
	// checks
	//----------------------------------------------------------

	/** Non-empty hex of whole bytes */
	protected static boolean isValidHex(String s) {
		return Util.match("^([0-9a-fA-F]{2})+$", s);
	}

	/** A device id of another device: &lt;letters/digits&gt;$&lt;letters/digits&gt; */
	protected static boolean isValidId(String s) {
		return Util.match("^[0-9a-zA-Z]+\\$[0-9a-zA-Z]+$", s);
	}

	/** An absolute URL path of URL-safe characters, without ".." */
	protected static boolean isValidPath(String s) {
		return Util.match("^/[0-9a-zA-Z._~/-]*$", s) && s.indexOf("..") == -1;
	}

	//----------------------------------------------------------
	// setting URL / QR code
	//----------------------------------------------------------

	/**
	 * The setting URL of a new setting key aimed at this device's own /tunnel/add; null on error.
	 * @param ssl not read (the callers pass false: http)
	 * @param remote not read (the callers pass true: no remote=disable)
	 */
	public static String createSettingUrl(boolean ssl, boolean remote) {
		try {
			return createSettingUrl("127.0.0.1", Statics.conf.getInteger("HTTP_CONF", "PORT"), "/tunnel/add", ssl, remote);
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
			Statics.logger.printError("ConfigLogic.createSettingUrl: " + e);
			return null;
		}
	}

	/**
	 * http://host:port&lt;path&gt;?setting=&lt;new setting key from the relay&gt; (ssl and remote: see above)
	 */
	public static String createSettingUrl(String host, int port, String path, boolean ssl, boolean remote) throws Exception {
		String id = Statics.conf.getString("SERVER_CONF", "ID");
		String reply = requestRelays(id, "settingkey", null);
		if (!reply.startsWith("OK ")) {
			throw new IOException(reply.length() > 0 ? reply : "Connection closed");
		}
		return "http://" + host + ":" + port + path + "?setting=" + reply.substring(3);
	}

	/** The link add_recv prints: there is no redirect service, so the setting URL itself (null stays null) */
	public static String createRedirectSettingUrl(String urlPrefix) {
		return urlPrefix;
	}

	/** Writes a PNG QR code of url as the response */
	protected void generateQrCodeImage(String url) throws Exception {
		BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 200, 200);
		BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
		for (int y = 0; y < matrix.getHeight(); y++) {
			for (int x = 0; x < matrix.getWidth(); x++) {
				image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xffffff);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		response.setStatus(200);
		response.setContentType(SocketManager.getMimeType("qrcode.png"));
		response.setContentLength(png.size());
		OutputStream out = response.getOutputStream(true);
		png.writeTo(out);
		out.flush();
	}

	//----------------------------------------------------------
	// links between devices
	//----------------------------------------------------------

	/**
	 * The token of a setting key (relay `checkkey`); null on error.
	 * @param use not read (the caller passes false; addRecvIdToClientSide uses keys up)
	 */
	protected static String checkSettingKey(String myId, String setting, boolean use) {
		try {
			String reply = requestRelays(myId, "checkkey", setting);
			if (reply.startsWith("OK ")) {
				return reply.substring(3);
			}
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
			Statics.logger.printError("ConfigLogic.checkSettingKey: " + e);
		}
		return null;
	}

	/**
	 * Links the device of a setting key (hex: relay `addrecv`) or of a token (relay notice, with ';')
	 * and writes its section RELAY_CONF_&lt;recvId&gt; with the keys of device.
	 * @return null on success, else {error, Integer status, recvId}
	 */
	public static Object[] addRecvIdToClientSide(String myId, String setting, DataSet device) {
		String recvId = "";
		try {
			String token = setting;
			if (setting.indexOf(";") == -1) {
				String reply = requestRelays(myId, "addrecv", setting);
				if (!reply.startsWith("OK ")) {
					return new Object[] {reply.length() > 0 ? reply : "Connection closed", Integer.valueOf(403), recvId};
				}
				token = reply.substring(3);
			} else {
				setting = "";
			}
			String[] t = token.split(";", -1);
			if (t.length != 9 || !isValidId(t[0]) || t[0].equals(myId)) {
				return new Object[] {"Invalid token", Integer.valueOf(403), recvId};
			}
			recvId = t[0];
			String header = "RELAY_CONF_" + recvId;
			synchronized (Statics.mutex) {
				DataSet config = SocketManager.newConfig();
				config.setString(header, "RELAY_NO", "01");
				config.setString(header, "HOST", t[1]);
				config.setString(header, "PORT", t[2]);
				config.setString(header, "SSL", t[3]);
				config.setString(header, "PHRASE", t[4]);
				config.setString(header, "HOST_01", t[1]);
				config.setString(header, "PORT_01", t[2]);
				config.setString(header, "SSL_01", t[3]);
				config.setString(header, "PHRASE_01", t[4]);
				config.setString(header, "HOST_02", t[5]);
				config.setString(header, "PORT_02", t[6]);
				config.setString(header, "SSL_02", t[7]);
				config.setString(header, "PHRASE_02", t[8]);
				config.setString(header, "SETTING", setting);
				for (int i = 0; i < device.getSize(); i++) {
					config.setString(header, device.getKey(i), device.getString(i));
				}
				if (!SocketManager.updateConfig(config)) {
					return new Object[] {"Failed to update", Integer.valueOf(503), recvId};
				}
				// this device's keyword at a relay the other device uses too
				config = SocketManager.newConfig();
				for (int i = 1; i <= 2; i++) {
					String phrase = Statics.conf.getString("RELAY_CONF_0" + i, "PHRASE");
					String keyword = Statics.conf.getString("RELAY_CONF_0" + i, "AUTHORIZED_KEYWORD");
					if (phrase.length() > 0 && keyword.length() > 0) {
						SocketManager.setAuthorizedKeywordRecv(config, phrase, keyword);
					}
				}
				SocketManager.updateConfig(config);
			}
			return null;
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
			return new Object[] {"" + e, Integer.valueOf(500), recvId};
		}
	}

	/** The other device sendId removed its link to this device: true when its section exists (the caller deletes it) */
	public static boolean deleteAuthorizedRecvIdFromSendId(String myId, String sendId) {
		return isValidId(sendId) && SocketManager.getRelayInfo(sendId) != null;
	}

	/** Relay `disable`: the link sendId -&gt; myId */
	public static boolean disableAuthorizedRecvId(String sendId, String myId) {
		return requestLink("disable", sendId, myId);
	}

	/** Relay `enable`: the link sendId -&gt; myId */
	public static boolean enableAuthorizedRecvId(String sendId, String myId) {
		return requestLink("enable", sendId, myId);
	}

	/** Relay `deletelink`: removes the link sendId -&gt; myId (the relay tells sendId) */
	public static boolean deleteAuthorizedRecvIdFromRecvId(String sendId, String myId) {
		return requestLink("deletelink", sendId, myId);
	}

	private static boolean requestLink(String command, String sendId, String myId) {
		try {
			if (sendId.length() == 0) {
				return false;
			}
			String reply = requestRelays(myId, command, sendId);
			if (!reply.startsWith("OK")) {
				Statics.logger.printError("ConfigLogic." + command + ": " + reply);
				return false;
			}
			return true;
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
			Statics.logger.printError("ConfigLogic." + command + ": " + e);
			return false;
		}
	}

	/**
	 * Makes sure proxy.conf has a remote config port (ProxyManager.createReservedProxyPort) for recvId:
	 * the first reserved port without a section, bound to 127.0.0.1, to 127.0.0.1:&lt;DEST_PORT or HTTP_CONF PORT&gt;
	 * of the other device.
	 */
	protected void addRemoteConfigPort(String recvId) {
		synchronized (Statics.mutex) {
			if (ProxyManager.getRemoteConfigProxyPort(recvId) != -1) {
				return;
			}
			DataSet proxyConf = ProxyManager.newProxyConfig();
			if (proxyConf == null) {
				proxyConf = new DataSet();
			}
			int base = Statics.conf.getInteger("HTTP_CONF", "REMOTE_CONFIG_PORT");
			if (base == 0) {
				base = 10002;
			}
			int destPort = Statics.conf.getInteger("HTTP_CONF", "DEST_PORT");
			if (destPort == 0) {
				destPort = Statics.conf.getInteger("HTTP_CONF", "PORT");
			}
			for (int i = 0; i <= 999; i++) {
				int port = ProxyManager.createReservedProxyPort(i, base);
				boolean used = false;
				for (int j = 0; j < proxyConf.getSize() && !used; j++) {
					String header = proxyConf.getHeader(j);
					used = header.startsWith("TCP_PROXY_PORT_") && (header.endsWith("_" + port) || header.endsWith(":" + port));
				}
				if (!used) {
					String header = "TCP_PROXY_PORT_127.0.0.1:" + port;
					proxyConf.setString(header, "RECV_ID", recvId);
					proxyConf.setString(header, "HOST", "127.0.0.1");
					proxyConf.setInteger(header, "PORT", destPort);
					ProxyManager.updateProxyConfig(proxyConf);
					return;
				}
			}
		}
	}

	/**
	 * The id of the device whose relayed connection carries X-Remote-Request-Key
	 * (SHA-256 hex of "&lt;client port&gt;_&lt;random&gt;" of its message id), else null.
	 */
	protected String authorizedRemote() {
		String key = request.getHeader("X-Remote-Request-Key");
		if (key.length() == 0) {
			return null;
		}
		List list = RelaySocketManager.getRelaySocketMessageList();
		for (int i = 0; i < list.size(); i++) {
			Message message = (Message) list.get(i);
			if (key.equals(Util.toHex(Encrypt.generateSha256(message.port + "_" + message.random)))) {
				return message.id;
			}
		}
		return null;
	}

	//----------------------------------------------------------
	// registration
	//----------------------------------------------------------

	/**
	 * Registers a new device id: `newid` at relay 01 (relayServer host[:port] replaces RELAY_CONF_01 HOST/PORT),
	 * then `keyword` at relay 02; writes the id, phrases, keywords and the device key pair.
	 * @return the new id, null on error
	 */
	public static String registerNewId(String relayServer) {
		try {
			DataSet config = SocketManager.newConfig();
			if (relayServer != null && relayServer.length() > 0) {
				int n = relayServer.lastIndexOf(":");
				config.setString("RELAY_CONF_01", "HOST", n == -1 ? relayServer : relayServer.substring(0, n));
				if (n != -1) {
					config.setString("RELAY_CONF_01", "PORT", relayServer.substring(n + 1));
				}
			}
			String[] keys = Crypto.generateKeyPairECDH();
			String privateKey = Util.toHex(keys[0]);
			String publicKey = Util.toHex(keys[1]);
			String version = config.getString("SERVER_CONF", "VERSION") + SocketManager.getOsType();
			String reply = requestRelay(1, config.getString("RELAY_CONF_01", "HOST"), config.getInteger("RELAY_CONF_01", "PORT"), "newid " + publicKey + " " + version);
			String[] items = reply.split(" ");
			if (!reply.startsWith("OK") || items.length != 4) {
				throw new IOException(reply.length() > 0 ? reply : "Connection closed");
			}
			String id = items[1];
			config.setString("SERVER_CONF", "ID", id);
			config.setString("RELAY_CONF_01", "PHRASE", items[2]);
			config.setString("RELAY_CONF_01", "AUTHORIZED_KEYWORD", items[3]);
			String host2 = config.getString("RELAY_CONF_02", "HOST");
			if (host2.length() > 0) {
				reply = requestRelay(2, host2, config.getInteger("RELAY_CONF_02", "PORT"), "keyword " + id + " " + publicKey);
				items = reply.split(" ");
				if (!reply.startsWith("OK") || items.length != 3) {
					throw new IOException(reply.length() > 0 ? reply : "Connection closed");
				}
				config.setString("RELAY_CONF_02", "AUTHORIZED_KEYWORD", items[1]);
				config.setString("RELAY_CONF_02", "PHRASE", items[2]);
			}
			for (int i = 1; i <= 2; i++) {
				config.setString("RELAY_CONF_0" + i, "PRIVATE_KEY", privateKey);
				config.setString("RELAY_CONF_0" + i, "PUBLIC_KEY", publicKey);
			}
			if (!SocketManager.updateConfig(config)) {
				throw new IOException("failed to update the config");
			}
			return id;
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
			if (Statics.logger != null) {
				Statics.logger.printError("ConfigLogic.registerNewId: " + e);
			}
			return null;
		}
	}

	//----------------------------------------------------------
	// relay requests
	//----------------------------------------------------------

	/**
	 * One request to the relay host:port (PROTOCOL.md "Requests"): handshake, one frame each way.
	 * @return the reply text ("" when the relay closed without one)
	 */
	public static String requestRelay(int relayNo, String host, int port, String request) throws Exception {
		Socket socket = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			int connTimeout = Statics.conf.getInteger("SERVER_CONF", "CONN_TIMEOUT");
			int readTimeout = Statics.conf.getInteger("SERVER_CONF", "READ_TIMEOUT");
			socket = SocketManager.createSocket(host, port, false, connTimeout, readTimeout);
			in = new BufferedInputStream(socket.getInputStream());
			out = new BufferedOutputStream(socket.getOutputStream());
			String[] ticket = RelaySocketManager.getSessionTicket(host, port);
			String[] keys = RelaySocketManager.negotiateRelayHandshake(relayNo, host, port, in, out, ticket[0], ticket[1], false, null, null);
			IOHandler.write(out, Crypto.createValue(Encrypt.encodeAes(keys[2], keys[3], request)));
			return Encrypt.decodeAes(keys[0], keys[1], Crypto.readText(in, null));
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * "&lt;command&gt; &lt;myId&gt; &lt;keyword&gt;[ &lt;arg&gt;]" to relay 01, then to relay 02 when 01 fails
	 * (keyword: AUTHORIZED_KEYWORD of that relay).
	 * @return the OK reply, else the last reply
	 */
	private static String requestRelays(String myId, String command, String arg) throws Exception {
		String reply = null;
		Exception error = null;
		for (int i = 1; i <= 2; i++) {
			String header = "RELAY_CONF_0" + i;
			String host = Statics.conf.getString(header, "HOST");
			int port = Statics.conf.getInteger(header, "PORT");
			if (host.length() == 0 || port == 0) {
				continue;
			}
			try {
				reply = requestRelay(i, host, port, command + " " + myId + " " + Statics.conf.getString(header, "AUTHORIZED_KEYWORD") + (arg != null ? " " + arg : ""));
				if (reply.startsWith("OK")) {
					return reply;
				}
			} catch (Exception e) {
				error = e;
			}
		}
		if (reply != null) {
			return reply;
		}
		if (error != null) {
			throw error;
		}
		throw new IOException("no relay server");
	}

	//----------------------------------------------------------
	// setting key checker
	//----------------------------------------------------------

	/** Starts the background SettingKeyChecker (device mode) */
	public static void init() {
		initialized = true;
		settingKeyChecker = new SettingKeyChecker(true);
		settingKeyChecker.start();
	}

	/** true while the config server answers /config/version (and always without one, or while shutting down) */
	public static boolean ping() {
		if (!initialized || Statics.shutdown) {
			return true;
		}
		return SocketManager.getRunningAppVersion(0) != null;
	}

	public static void resetCheckInterval() {
		SettingKeyChecker checker = settingKeyChecker;
		if (checker != null) {
			checker.reset();
		}
	}

	/**
	 * Waits for the checker to end (after Statics.shutdown)
	 * @return true: ended, false: not ended within 60 seconds
	 */
	public static boolean waitFor() {
		try {
			for (int i = 0; i < 60; i++) {
				if (settingKeyChecker == null) {
					return true;
				}
				Thread.sleep(1000);
			}
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		}
		return false;
	}

	/** {text shown (the key while unused, "" once used), key, send id or "", time ms} of this device's setting keys */
	public static List getSettingKeyList() {
		return settingKeyList;
	}

	/** {send id, time ms, enable|disable} of the links to this device */
	public static List getSendIdList() {
		return sendIdList;
	}

	/**
	 * Reads this device's setting keys and links from the relay (`list`). run() of new SettingKeyChecker(false)
	 * is one pass; started with true it loops until shutdown and also finishes the devices /tunnel/delete marked
	 * (STATUS -1): relay `unlink`, then the section and its proxy config are deleted.
	 */
	public static class SettingKeyChecker extends Thread {
		private boolean loop;
		private int checkInterval = 1;
		private String error;

		public SettingKeyChecker(boolean loop) {
			this.loop = loop;
			setDaemon(true);
		}

		public void reset() {
			checkInterval = 1;
			synchronized (this) {
				notifyAll();
			}
		}

		public void run() {
			while (!Statics.shutdown) {
				try {
					String id = Statics.conf.getString("SERVER_CONF", "ID");
					if (id.length() > 0) {
						if (loop) {
							deleteMarkedRecvIds(id);
						}
						readLists(id);
					}
					error = null;
				} catch (Exception e) {
					if (Statics.stdout) e.printStackTrace();
					if (error == null || !error.equals("" + e)) {
						Statics.logger.printError("ConfigLogic.SettingKeyChecker: " + e);
					}
					error = "" + e;
				}
				if (!loop) {
					return;
				}
				try {
					synchronized (this) {
						wait(1000L * checkInterval);
					}
				} catch (Exception e) {
					if (Statics.stdout) e.printStackTrace();
				}
				checkInterval = Math.min(checkInterval * 2, 60);
			}
			if (settingKeyChecker == this) {
				settingKeyChecker = null;
			}
		}

		private void readLists(String id) throws Exception {
			String reply = requestRelays(id, "list", null);
			String[] items = reply.split(" ");
			if (!reply.startsWith("OK") || items.length != 3) {
				throw new IOException(reply.length() > 0 ? reply : "Connection closed");
			}
			List keys = new ArrayList();
			String[] entries = items[1].equals("-") ? new String[0] : items[1].split(",");
			for (int i = 0; i < entries.length; i++) {
				String[] e = Util.split(new String[3], ":", entries[i]);
				boolean unused = e[1].equals("-");
				keys.add(new String[] {unused ? e[0] : "", e[0], unused ? "" : e[1], e[2]});
			}
			List links = new ArrayList();
			entries = items[2].equals("-") ? new String[0] : items[2].split(",");
			for (int i = 0; i < entries.length; i++) {
				links.add(Util.split(new String[3], ":", entries[i]));
			}
			settingKeyList = keys;
			sendIdList = links;
		}

		private void deleteMarkedRecvIds(String id) throws Exception {
			List list = SocketManager.getRecvRelayInfoList(false);
			for (int i = 0; i < list.size(); i++) {
				DataSet info = (DataSet) list.get(i);
				String recvId = info.getString("RECV_ID");
				if (!info.getString("STATUS").equals("-1")) {
					continue;
				}
				String reply = requestRelays(id, "unlink", recvId);
				// not found: no link of this device to recvId at the relay, nothing to undo there
				if (!reply.startsWith("OK") && reply.indexOf("not found") == -1) {
					throw new IOException(reply.length() > 0 ? reply : "Connection closed");
				}
				if (SocketManager.deleteRecvConfig(recvId)) {
					ProxyManager.deleteProxyConfig(recvId, new int[] {ProxyManager.getRemoteConfigProxyPort(recvId)});
					Statics.logger.printNotice(Statics.notice("[" + Statics.idPrefix(recvId) + "] device deleted"));
				}
			}
		}
	}
}
