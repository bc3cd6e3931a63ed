/*
 * Tests ConfigLogic and TunnelLogic through the static Statics.conf and Statics.logger, which
 * setUp saves and tearDown restores so one test's settings don't reach the next. One test starts a
 * real ApplicationServer on a free port and sends raw HTTP to check that the welcome page needs
 * SocketManager.nonceConfig. Another drives LogicInvoker over in-memory streams so the nested
 * KeyLogic can report which sender matches an X-Remote-Request-Key header. The rest check the
 * static validators and how a remote config proxy port is picked.
 */
package ralvovan.core.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lib.io.IOHandler;
import lib.serv.ApplicationServer;
import lib.serv.Logger;
import lib.serv.logic.LogicInvoker;
import lib.util.DataSet;
import lib.util.Encrypt;
import lib.util.Util;

import ralvovan.core.constant.Statics;
import ralvovan.core.socket.Message;
import ralvovan.core.socket.RelaySocketManager;

import tools.HTTPConnection;

public class ConfigLogicTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DataSet savedConf;
	private Logger savedLogger;

	@Before
	public void setUp() throws Exception {
		savedConf = Statics.conf;
		savedLogger = Statics.logger;
		Statics.logger = new Logger("", "test");
	}

	@After
	public void tearDown() {
		Statics.conf = savedConf;
		Statics.logger = savedLogger;
	}

	/** A logic that answers the id authorizedRemote() finds */
	public static class KeyLogic extends ConfigLogic {
		/**
		 * The "" + turns a null id into the text "null", which the second assertion of
		 * remoteRequestKeyGivesTheSender expects.
		 */
		public void check() throws Exception {
			writeResponse(200, "" + authorizedRemote());
		}
	}

	/**
	 * Sends a bare HTTP/1.1 GET with Connection: close and returns only the status line, for
	 * example "HTTP/1.1 403 Forbidden". The socket is closed even if the write or read throws.
	 */
	private static String get(int port, String path) throws Exception {
		Socket socket = new Socket("127.0.0.1", port);
		try {
			IOHandler.write(socket.getOutputStream(), "GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n");
			return IOHandler.readLine(socket.getInputStream());
		} finally {
			socket.close();
		}
	}

	@Test
	public void welcomeNeedsTheNonce() throws Exception {
		// Binding port 0 takes a free port; it is closed again so the server can bind the same
		// number.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		DataSet conf = new DataSet();
		conf.setString("SERVER_CONF", "ID", "123456789$0123abcd");
		conf.setInteger("HTTP_CONF", "PORT", port);
		conf.setString("HTTP_CONF", "LOGIC_BASE_PATH", "ralvovan.core.main.");
		conf.setString("HTTP_CONF", "DOCS_DIRECTORY", new File("docs").getAbsolutePath());
		Statics.conf = conf;
		SocketManager.nonceConfig = "123456789012345678901234567890123456";
		ApplicationServer server = new ApplicationServer(HTTPConnection.class, conf, "HTTP_CONF", Statics.logger, null, null, 0, Boolean.FALSE, true);
		server.start();
		try {
			// The nonce must match exactly: a request with no nonce and one with the prefix "123"
			// both get 403.
			assertEquals("HTTP/1.1 403 Forbidden", get(port, "/config/welcome"));
			assertEquals("HTTP/1.1 403 Forbidden", get(port, "/config/welcome?nonce=123"));
			assertEquals("HTTP/1.1 200 OK", get(port, "/config/welcome?nonce=" + SocketManager.nonceConfig));
		} finally {
			server.shutdown();
		}
	}

	@Test
	public void validity() {
		assertTrue(ConfigLogic.isValidHex("00a1FF"));
		// "abc" fails even though every character is a hex digit, so more than the characters is
		// checked; mixed case, as in "00a1FF", passes.
		assertFalse(ConfigLogic.isValidHex(""));
		assertFalse(ConfigLogic.isValidHex("abc"));
		assertFalse(ConfigLogic.isValidHex("0g"));
		assertTrue(ConfigLogic.isValidId("123456789$0123abcd"));
		// A valid id needs a '$', and neither ';' after it nor '_' before it is accepted.
		assertFalse(ConfigLogic.isValidId("01"));
		assertFalse(ConfigLogic.isValidId("1$a;b"));
		assertFalse(ConfigLogic.isValidId("1_2$a"));
		assertTrue(ConfigLogic.isValidPath("/tunnel/add"));
		assertFalse(ConfigLogic.isValidPath("tunnel/add"));
		// A path must start with '/' and may hold no ".." segment and no space.
		assertFalse(ConfigLogic.isValidPath("/a/../b"));
		assertFalse(ConfigLogic.isValidPath("/a b"));
	}

	@Test
	public void remoteConfigPortIsTheFirstFreeReservedPort() throws Exception {
		File confDir = tmp.newFolder("conf");
		// socket.conf sets the HTTP PORT to 41000 and REMOTE_CONFIG_PORT to 41003.
		IOHandler.outputTextFile("[SERVER_CONF]\r\nVERSION=1.4.2_01\r\n[HTTP_CONF]\r\nPORT=41000\r\nREMOTE_CONFIG_PORT=41003\r\n", confDir + "/socket.conf");
		// the first reserved port is taken by another section
		IOHandler.outputTextFile("[PROXY_CONF]\r\nVERSION=1.4.2_01\r\n[TCP_PROXY_PORT_41003]\r\nRECV_ID=9$other\r\n", confDir + "/proxy.conf");
		Statics.conf = SocketManager.newConfig(confDir + "/socket.conf");
		SocketManager.tmpDirPath = tmp.newFolder(".tmp").getPath();
		// tmpDirPath is set first, so ProxyManager works in the temporary folder.
		ProxyManager.initConfig();
		TunnelLogic logic = new TunnelLogic();
		logic.addRemoteConfigPort("123456789$0123abcd");
		// Because TCP_PROXY_PORT_41003 already holds 41003, the id is given 41013 instead.
		assertEquals(41013, ProxyManager.getRemoteConfigProxyPort("123456789$0123abcd"));
		DataSet proxyConf = ProxyManager.newProxyConfig();
		assertEquals("41000", proxyConf.getString("TCP_PROXY_PORT_127.0.0.1:41013", "PORT"));
		int size = proxyConf.getSize();
		// Adding the same id a second time must not add a section, so the config size stays
		// unchanged.
		logic.addRemoteConfigPort("123456789$0123abcd");
		assertEquals(size, ProxyManager.newProxyConfig().getSize());
	}

	@Test
	public void remoteRequestKeyGivesTheSender() throws Exception {
		String messageId = Message.createSendMessageId("tcp", System.currentTimeMillis(), "r4nd0m", "111111111$aaaabbbb", "127.0.0.1", 50123,
				"222222222$ccccdddd", "127.0.0.1", 10000, "");
		// Registers the message so authorizedRemote can find its sender. It is removed in finally,
		// so the static relay table is back to its former state for other tests.
		RelaySocketManager.addRelaySocketInfoProxyToHost("recv_host", messageId, null, null, null);
		DataSet conf = new DataSet();
		conf.setString("HTTP_CONF", "LOGIC_BASE_PATH", "ralvovan.core.main.ConfigLogicTest$");
		try {
			// The key is the hex SHA-256 of "<sender port>_<random>", here "50123_r4nd0m". Port
			// 50124 matches no sender, so KeyLogic answers "null".
			String key = Util.toHex(Encrypt.generateSha256("50123_r4nd0m"));
			assertTrue(invoke(conf, key).endsWith("\r\n\r\n111111111$aaaabbbb"));
			assertTrue(invoke(conf, Util.toHex(Encrypt.generateSha256("50124_r4nd0m"))).endsWith("\r\n\r\nnull"));
		} finally {
			RelaySocketManager.removeRelaySocketInfo(messageId, false);
		}
	}

	/**
	 * Pushes a raw request through LogicInvoker with ISO8859_1 bytes in both directions and
	 * returns the whole response, headers included. Callers therefore check the body that follows
	 * the blank line.
	 */
	private static String invoke(DataSet conf, String key) throws Exception {
		InputStream in = new ByteArrayInputStream(("GET /key/check HTTP/1.1\r\nX-Remote-Request-Key: " + key + "\r\n\r\n").getBytes("ISO8859_1"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new LogicInvoker(conf, null, null, null, in, out, false).invoke(true);
		return out.toString("ISO8859_1");
	}
}
