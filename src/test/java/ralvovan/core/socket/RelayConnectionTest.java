package ralvovan.core.socket;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import lib.io.IOHandler;
import lib.serv.Logger;
import lib.util.DataSet;
import lib.util.Util;

import ralvovan.core.constant.Statics;
import ralvovan.core.main.SocketManager;

/**
 * Relay connections through the gateway (the HTTP CONNECT proxy of RELAY_CONF_* GATEWAY_HOST, GATEWAY_PORT,
 * GATEWAY_USER_ID, GATEWAY_PASSWORD) and the release of relay sockets. There is no relay behind the gateway.
 */
public class RelayConnectionTest {

	static final String RECV_ID = "987654321$fedcba98";
	static final String AUTH_REQUIRED = "HTTP/1.0 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"relay\"\r\nContent-Length: 0";

	private DataSet savedConf;
	private Logger savedLogger;
	private ServerSocket gateway;

	@Before
	public void setUp() throws Exception {
		savedConf = Statics.conf;
		savedLogger = Statics.logger;
		Statics.logger = new Logger("", "test");
		gateway = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		DataSet conf = new DataSet();
		conf.setString("SERVER_CONF", "VERSION", "1.4.2_01");
		conf.setString("SERVER_CONF", "ID", "123456789$0123abcd");
		conf.setInteger("SERVER_CONF", "CONN_TIMEOUT", 2);
		conf.setInteger("SERVER_CONF", "READ_TIMEOUT", 2);
		// relay 01 (control connection) and the relay of the linked device RECV_ID (data connection)
		for (String relay : new String[] {"01", RECV_ID}) {
			conf.setString("RELAY_CONF_" + relay, "RELAY_NO", "01");
			conf.setString("RELAY_CONF_" + relay, "HOST", "127.0.0.1");
			conf.setInteger("RELAY_CONF_" + relay, "PORT", 10001);
			conf.setString("RELAY_CONF_" + relay, "GATEWAY_HOST", "127.0.0.1");
			conf.setInteger("RELAY_CONF_" + relay, "GATEWAY_PORT", gateway.getLocalPort());
			conf.setString("RELAY_CONF_" + relay, "GATEWAY_USER_ID", "user");
			conf.setString("RELAY_CONF_" + relay, "GATEWAY_PASSWORD", "secret");
		}
		Statics.conf = conf;
		SocketManager.initConfig();
		RelayConnection.currentWaitingInterval = 0;
	}

	@After
	public void tearDown() throws Exception {
		gateway.close();
		Statics.conf = new DataSet();
		SocketManager.initConfig();
		Statics.conf = savedConf;
		Statics.logger = savedLogger;
	}

	/**
	 * Serves one connection at the gateway, then takes no more: answers each request, once its blank line has come,
	 * with answer, or with 200 when it carries the user's Proxy-Authorization.
	 * @return "200", "closed" when the device closed the connection, or "timeout"
	 */
	private FutureTask<String> gateway(String answer) {
		FutureTask<String> task = new FutureTask<>(() -> {
			try (Socket s = gateway.accept()) {
				gateway.close();
				s.setSoTimeout(3000);
				InputStream in = s.getInputStream();
				String auth = "Proxy-Authorization: Basic " + Util.encodeBase64("user:secret".getBytes("ISO8859_1"));
				while (true) {
					boolean authorized = false;
					String line;
					while ((line = IOHandler.readLine(in)) != null && line.length() > 0) {
						authorized |= line.equals(auth);
					}
					if (line == null) {
						return "closed";
					}
					IOHandler.write(s.getOutputStream(), (authorized ? "HTTP/1.0 200 Connection established" : answer) + "\r\n\r\n");
					if (authorized) {
						return "200";
					}
				}
			} catch (SocketTimeoutException e) {
				return "timeout";
			}
		});
		new Thread(task).start();
		return task;
	}

	@Test
	public void dataConnectionAuthenticatesAtTheGateway() throws Exception {
		FutureTask<String> answered = gateway(AUTH_REQUIRED);
		assertFalse(new RelayConnection(RECV_ID, "tcp-test", "tcp-test-r", 0, 1).start());
		assertEquals("200", answered.get(10, TimeUnit.SECONDS));
	}

	@Test
	public void controlConnectionAuthenticatesAtTheGateway() throws Exception {
		FutureTask<String> answered = gateway(AUTH_REQUIRED);
		new RelayController(1, 1, true).execute();
		assertEquals("200", answered.get(10, TimeUnit.SECONDS));
	}

	@Test
	public void refusedGatewayConnectionIsClosed() throws Exception {
		FutureTask<String> answered = gateway("HTTP/1.0 502 Bad Gateway");
		assertFalse(new RelayConnection(RECV_ID, "tcp-test", "tcp-test-r", 0, 1).start());
		assertEquals("closed", answered.get(10, TimeUnit.SECONDS));
	}

	/** a sending relay connection that the relay doesn't hand back for reuse (no 0xFE 0xFF) is closed */
	@Test
	public void sendRelayNotRecycledIsClosed() throws Exception {
		try (ServerSocket relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket device = new Socket(InetAddress.getLoopbackAddress(), relay.getLocalPort());
				Socket relaySide = relay.accept()) {
			DataSet info = RelayConnection.newRelaySocketInfo("send_relay", "tcp-test", device, device.getInputStream(), device.getOutputStream());
			info.setString("TERMINATE", "true");
			relaySide.getOutputStream().write(new byte[] {0, 0});
			RelayConnection.closeRelaySocketInfo(info);
			relaySide.setSoTimeout(3000);
			assertEquals(-1, relaySide.getInputStream().read());
		}
	}
}
