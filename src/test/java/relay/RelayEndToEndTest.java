/*
 * Runs the relay jobs end to end: a relay.RelayServer process and two device JVMs, A and B, in
 * temporary folders on free loopback ports. setUp links A to B by taking the setting URL that B
 * prints for add_recv and posting it to A's /tunnel/add. Tests run in name order and share the
 * static state setUp fills in (ids, nonceA, ports), and later tests depend on earlier ones; for
 * example, t10 removes the link that t02 to t07 use. The forwarding destinations run in this JVM
 * on daemon threads and are put in closers, which tearDown closes after every process has stopped.
 * Device commands run as separate JVMs through cmd, and HTTP calls go to the devices' ports
 * through http.
 */
package relay;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.Signature;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.IntPredicate;
import java.util.regex.*;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpServer;

import lib.net.SocketHandler;
import lib.util.DataSet;
import lib.util.Util;

/**
 * The relay jobs end to end (issue 5): the relay stand-in and two devices A and B, each a JVM of its own on free
 * loopback ports in a temp dir, A linked to B; A forwards TCP/UDP ports to destinations run here. Methods run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RelayEndToEndTest {

	/**
	 * TemporaryFolder.newFolder throws when the folder exists, so each device name can be created
	 * only once per run.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static final String MAIN = "ralvovan.core.main.SocketManager";
	/**
	 * Sockets and servers opened in this JVM; tearDown closes them last, after the processes are
	 * gone.
	 */
	static List<Closeable> closers = new ArrayList<>();
	/**
	 * Index 0 is A and index 1 is B; tearDown maps indexes to confA and confB in that order.
	 */
	static List<Process> devices = new ArrayList<>();
	/** daemon threads for the test's servers and clients (they end with the class) */
	static ExecutorService threads = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r);
		t.setDaemon(true);
		return t;
	});
	static File relayDir, baseA, baseB, confA, confB, outA, outB;
	static Process relay;
	/**
	 * nonceA is the body of A's /tunnel/add answer after "200 ", passed as nonce to A's /tunnel
	 * endpoints.
	 */
	static String idA, idB, nonceA;
	static int httpA, httpB, tcpPort, closingPort, udpPort, webPort;

	@BeforeClass
	public static void setUp() throws Exception {
		relayDir = tmp.newFolder("relay");
		// The relay serves the update files from this docs copy, and t08 compares downloads
		// against it.
		copy(Paths.get("stubs/relay/docs"), relayDir.toPath().resolve("docs"));
		DataSet rc = load(new File("stubs/relay/relay.conf"));
		// Accepts a free port p only if 12100 + p % 100 is free too; for example, p = 40123 also
		// needs 12123.
		rc.setInteger("RELAY_CONF", "PORT_01", freePort(p -> free(12100 + p % 100)));
		rc.setInteger("RELAY_CONF", "PORT_02", freePort(p -> true));
		rc.write(new File(relayDir, "relay.conf").getPath(), "UTF-8", true);
		File relayOut = new File(relayDir, "relay.out");
		// The relay's output goes to relay.out, which is polled until it prints "https on" and is
		// searched later for log lines.
		relay = java("relay.RelayServer", new File(relayDir, "relay.conf").getPath()).redirectOutput(relayOut).start();
		await("relay up", () -> read(relayOut).contains("https on"));
		httpA = freePort(p -> true);
		httpB = freePort(p -> true);
		int remoteA = freePort(p -> true);
		// ports ProxyManager.isRemoteConfigPort doesn't take for A's remote config port
		IntPredicate notReserved = p -> p % 10 != remoteA % 10;
		// Each device gets its own HTTP port and the other device's HTTP port as its peer.
		baseA = device("A", httpA, httpB, remoteA, rc);
		baseB = device("B", httpB, httpA, freePort(p -> true), rc);
		confA = new File(baseA, "conf/socket.conf");
		confB = new File(baseB, "conf/socket.conf");
		// newid runs before start and writes the new ID into socket.conf, which is read back
		// below.
		assertEquals("OK", cmd("newid", confA).trim());
		assertEquals("OK", cmd("newid", confB).trim());
		idA = load(confA).getString("SERVER_CONF", "ID");
		idB = load(confB).getString("SERVER_CONF", "ID");
		// destinations beside B, and A's forwarded ports to them
		tcpPort = freePort(notReserved);
		closingPort = freePort(notReserved);
		udpPort = freePort(notReserved);
		// Closes a section header and points it at B with loopback as host; the destination port
		// is appended per section.
		String to = "]\r\nRECV_ID=" + idB + "\r\nHOST=127.0.0.1\r\nPORT=";
		// Appends three sections to A's proxy.conf before A starts. The TCP echo and the closing
		// TCP server each sit behind their own TCP port of A, and the UDP echo sits behind udpPort
		// with RESPONSE=true so replies come back. The number in each section name is A's
		// listening port, and PORT is the destination's port.
		Files.writeString(new File(baseA, "conf/proxy.conf").toPath(), "\r\n[TCP_PROXY_PORT_" + tcpPort + to + tcpServer(true) + "\r\n\r\n[TCP_PROXY_PORT_"
			+ closingPort + to + tcpServer(false) + "\r\n\r\n[UDP_PROXY_PORT_" + udpPort + to + udpEcho() + "\r\nRESPONSE=true\r\n", ISO_8859_1, StandardOpenOption.APPEND);
		// Web server used by t07; it answers every path with "web " plus the request URI.
		HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 10);
		web.createContext("/", x -> {
			byte[] b = ("web " + x.getRequestURI()).getBytes();
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		web.start();
		closers.add(() -> web.stop(0));
		webPort = web.getAddress().getPort();
		outA = new File(baseA, "device.out");
		outB = new File(baseB, "device.out");
		devices.add(java(MAIN, "start", confA.getPath()).redirectOutput(outA).start());
		devices.add(java(MAIN, "start", confB.getPath()).redirectOutput(outB).start());
		// check with argument 30 is run for each device before anything waits on connections.
		assertTrue(cmd("check", confA, "30").contains("startup successful"));
		assertTrue(cmd("check", confB, "30").contains("startup successful"));
		// Both devices print " CONNECTED " to their output once they reach the relay; linking
		// before that point would fail.
		await("A and B connected", () -> read(outA).contains(" CONNECTED ") && read(outB).contains(" CONNECTED "));
		link();
	}

	/** Links A -> B: add_recv on B prints the setting URL, A adds it through /tunnel/add (the answer is A's nonce) */
	static void link() throws Exception {
		// The capture group is the 32-hex setting key from the URL that add_recv prints.
		Matcher m = Pattern.compile("http://127.0.0.1:" + httpB + "/tunnel/add\\?setting=([0-9a-f]{32})").matcher(cmd("add_recv", confB));
		assertTrue(m.find());
		String answer = http(httpA, "/tunnel/add?setting=" + m.group(1), null, null);
		assertTrue(answer, answer.startsWith("200 "));
		nonceA = answer.substring(4);
	}

	/** Stops A and B at once (a device takes 10-20 s to end), then the stand-in */
	@AfterClass
	public static void tearDown() throws Exception {
		// Stop commands for every device start before any wait, so both devices shut down in
		// parallel. Each stop process and device then gets up to 30 s before a forced kill.
		List<Process> wait = new ArrayList<>();
		for (int i = 0; i < devices.size(); i++) {
			wait.add(java(MAIN, "stop", (i == 0 ? confA : confB).getPath()).start());
		}
		wait.addAll(devices);
		for (Process p : wait) {
			if (!p.waitFor(30, TimeUnit.SECONDS)) {
				p.destroyForcibly();
			}
		}
		if (relay != null) {
			// The relay is killed outright because no stop command is used for it.
			relay.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		}
		for (Closeable c : closers) {
			c.close();
		}
	}

	@Test
	public void t01_newidAndConnected() throws Exception {
		// IDs look like nine digits, "$" and eight hex digits, and A and B must differ.
		assertTrue(idA.matches("[0-9]{9}\\$[0-9a-f]{8}") && !idA.equals(idB));
		assertTrue(cmd("device_number", confA).contains("This device number: " + idA));
		assertTrue(cmd("device_number", confB).contains("This device number: " + idB));
		assertTrue(read(outA).contains(" CONNECTED ") && read(outB).contains(" CONNECTED "));
	}

	@Test
	public void t02_linkAndNotice() throws Exception {
		// The list JSON for A must start with an entry whose id is B.
		assertTrue(http(httpA, "/tunnel/list?nonce=" + nonceA, null, null).matches("200 \\[\\{\"id\":\"" + Pattern.quote(idB) + "\".*"));
		assertTrue(cmd("clients", confB).contains(idA + " (enable)"));
		// B has the notice once its conf holds a non-empty PHRASE_01 in the section named after A.
		await("B got the addRecvId notice", () -> load(confB).getString("RELAY_CONF_" + idA, "PHRASE_01").length() > 0);
		// A key shorter than the 32-hex form is refused with 403.
		assertEquals("403 NG {invalid setting key}", http(httpA, "/tunnel/add?setting=00112233", null, null));
	}

	@Test
	public void t03_qrcode() throws Exception {
		String query = "/tunnel/qrcode?nonce=" + nonceA + "&host=127.0.0.1&port=" + httpA + "&path=/tunnel/add";
		// With url=true the endpoint answers with the URL text; without it, the same query answers
		// with a PNG.
		String url = http(httpA, query + "&url=true", null, null);
		assertTrue(url, url.matches("200 http://127.0.0.1:" + httpA + "/tunnel/add\\?setting=[0-9a-f]{32}"));
		String png = http(httpA, query, null, null);
		assertTrue(png.startsWith("200 \u0089PNG"));
		// The body was read as ISO-8859-1, one char per byte, so dropping "200 " and encoding back
		// gives the exact PNG bytes.
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(png.substring(4).getBytes(ISO_8859_1)));
		int w = image.getWidth(), h = image.getHeight();
		// Decodes the QR code from the image's RGB pixels with the ZXing reader.
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, image.getRGB(0, 0, w, h, null, 0, w))))).getText();
		assertTrue(text, text.matches("http://127.0.0.1:" + httpA + "/tunnel/add\\?setting=[0-9a-f]{32}"));
		// each URL carries a fresh setting key of A's, issued by the relay
		String key = text.substring(text.indexOf('=') + 1);
		// Each call issues a new key, so the image's key differs from the key in the URL fetched
		// just before.
		assertFalse(url.endsWith(key));
		// The relay's state.conf records the key under SETTING_KEY with a value that starts with
		// A's id and ":-:".
		assertTrue(load(new File(relayDir, "state.conf")).getString("SETTING_KEY", key).startsWith(idA + ":-:"));
	}

	@Test
	public void t04_disableAndEnable() throws Exception {
		String out = cmd("disable_client:" + idA, confB);
		assertTrue(out, out.contains("### RESULT: Successful ###") && out.contains(idA + " (disable)"));
		// While A is disabled on B, data sent to A's forwarded port gets no answer within 3 s. Any
		// byte read leads to fail, and the timeout path checks the relay log for the refusal.
		try (Socket s = new Socket("127.0.0.1", tcpPort)) {
			s.setSoTimeout(3000);
			s.getOutputStream().write("blocked".getBytes());
			s.getInputStream().read();
			fail("forwarded while disabled");
		} catch (SocketTimeoutException e) {
			assertTrue(read(new File(relayDir, "relay.out")).contains("-> NG {not authorized}"));
		}
		out = cmd("enable_client:" + idA, confB);
		assertTrue(out, out.contains("### RESULT: Successful ###") && out.contains(idA + " (enable)"));
		// After enable_client, the echo shows forwarding works again.
		assertEquals("again", echo("again"));
	}

	@Test
	public void t05_tcpForwarding() throws Exception {
		byte[] data = new byte[200000];
		new Random(1).nextBytes(data);
		// ISO-8859-1 maps each byte to one char, so the string's length equals the byte count that
		// echo reads back.
		String big = new String(data, ISO_8859_1);
		// Three echoes of about 200 KB each on separate connections, one after another.
		for (int i = 0; i < 3; i++) {
			assertEquals("one after another " + i + big, echo("one after another " + i + big));
		}
		List<Future<String>> answers = new ArrayList<>();
		// Four echoes run at once with 20000, 40000, 60000 and 80000 payload chars; each must
		// complete within 30 s.
		for (int i = 0; i < 4; i++) {
			String text = "at once " + i + big.substring(0, 20000 * (i + 1));
			answers.add(threads.submit(() -> echo(text)));
		}
		for (int i = 0; i < 4; i++) {
			assertEquals("at once " + i + big.substring(0, 20000 * (i + 1)), answers.get(i).get(30, TimeUnit.SECONDS));
		}
		// The closing server answers "bye x" and closes. readAllBytes ends only if that close
		// reaches this socket through A, within 15 s.
		try (Socket s = new Socket("127.0.0.1", closingPort)) {
			s.setSoTimeout(15000);
			s.getOutputStream().write("x".getBytes());
			assertEquals("bye x", new String(s.getInputStream().readAllBytes(), ISO_8859_1));
		}
	}

	@Test
	public void t06_udpForwarding() throws Exception {
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			s.setSoTimeout(15000);
			// The datagram goes to A's UDP port; the answer comes from the UDP echo beside B,
			// prefixed with "re ".
			s.send(new DatagramPacket("ping".getBytes(), 4, InetAddress.getLoopbackAddress(), udpPort));
			DatagramPacket p = new DatagramPacket(new byte[100], 100);
			s.receive(p);
			assertEquals("re ping", new String(p.getData(), 0, p.getLength(), ISO_8859_1));
		}
	}

	@Test
	public void t07_remoteConfigAccess() throws Exception {
		String query = "/tunnel/access?nonce=" + nonceA + "&id=" + URLEncoder.encode(idB, "UTF-8");
		String body = "{\"host\":\"127.0.0.1\",\"port\":" + webPort + ",\"path\":\"/beside/b\"}";
		// A relays the JSON to B, which fetches the web server's path. The call is retried until
		// it works or 30 s pass.
		await("access through B", () -> http(httpA, query, "application/json", body).equals("200 web /beside/b"));
		// A wrong X-Remote-Request-Key on B's proxy endpoint is refused with 401.
		assertEquals("401 Invalid remote request key", http(httpB, "/tunnel/proxy", "application/json", body, "X-Remote-Request-Key", "00ff"));
	}

	/** A web server beside B that answers without Content-Length and closes the connection */
	@Test
	public void t07_remoteConfigAccessUntilClose() throws Exception {
		// A one-shot raw server: it reads header lines up to the blank line, answers with
		// Connection: close and no Content-Length, and the try block closes the socket. The body
		// therefore ends only at the close, which A must wait for.
		ServerSocket web = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		closers.add(web);
		threads.submit(() -> {
			try (Socket s = web.accept()) {
				BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), ISO_8859_1));
				for (String line = r.readLine(); line != null && line.length() > 0; line = r.readLine()) {
				}
				s.getOutputStream().write("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\nuntil close".getBytes(ISO_8859_1));
			}
			return null;
		});
		String query = "/tunnel/access?nonce=" + nonceA + "&id=" + URLEncoder.encode(idB, "UTF-8");
		String body = "{\"host\":\"127.0.0.1\",\"port\":" + web.getLocalPort() + ",\"path\":\"/\"}";
		assertEquals("200 until close", http(httpA, query, "application/json", body));
	}

	@Test
	public void t08_upgrade() throws Exception {
		String out = cmd("upgrade_download", confA);
		assertTrue(out, out.contains(" END") && !out.contains("ERROR"));
		// files are paths under A; served are the matching paths under the relay's docs, so
		// docs/css/update.css is served as css/update.css.
		String[] files = {"docs/css/update.css", "lib/update.txt"}, served = {"css/update.css", "lib/update.txt"};
		for (int i = 0; i < files.length; i++) {
			assertTrue(out.contains("#Update1: " + new File(baseA, files[i]).getCanonicalPath() + ".tmp1"));
			assertEquals(read(new File(relayDir, "docs/" + served[i])), read(new File(baseA, files[i] + ".tmp1")));
		}
		// upgrade_check moves each .tmp1 into place, prints "#Update2:" and leaves no .tmp1
		// behind.
		out = cmd("upgrade_check", confA);
		for (int i = 0; i < files.length; i++) {
			assertTrue(out, out.contains("#Update2: " + new File(baseA, files[i]).getCanonicalPath()));
			assertEquals(read(new File(relayDir, "docs/" + served[i])), read(new File(baseA, files[i])));
			assertFalse(new File(baseA, files[i] + ".tmp1").exists());
		}
	}

	/** A list whose signature line doesn't match, from a server with the stand-in's TLS key, for a device C */
	@Test
	public void t09_upgradeRefusesBrokenSignature() throws Exception {
		String p12 = new File(relayDir, "relay.p12").getPath();
		int k = 0;
		// Smallest k with port 12100 + k free; C's relay port is set to 10000 + k below.
		while (!free(12100 + k)) {
			k++;
		}
		// TLS server built from the relay's own p12 key.
		ServerSocket https = SocketHandler.createServerSocket("127.0.0.1", 12100 + k, true, 5, p12, "changeit");
		closers.add(https);
		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initSign(SocketHandler.getPrivateKey(p12, "changeit"));
		// The signature covers "another list", not the list text sent, so it cannot match that
		// list.
		sig.update("another list".getBytes(ISO_8859_1));
		// The list has one file line, a blank line, and a "/root/signature" line carrying the hex
		// of the signature bytes.
		String list = "/css/update.css 1 1 00\r\n\r\n/root/signature " + Util.toHex(new String(sig.sign(), ISO_8859_1)) + "\r\n";
		threads.submit(() -> {
			try (Socket s = https.accept()) {
				BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), ISO_8859_1));
				// Skips request headers up to the blank line before sending the list with an exact
				// Content-Length.
				while (r.readLine().length() > 0) {
				}
				s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + list.length() + "\r\n\r\n" + list).getBytes(ISO_8859_1));
			}
			return null;
		});
		File baseC = tmp.newFolder("C"), confC = new File(baseC, "conf/socket.conf");
		// Device C is a fresh copy of conf/ that is never started; only the upgrade command runs
		// against it.
		copy(Paths.get("conf"), baseC.toPath().resolve("conf"));
		DataSet c = load(confC);
		c.setInteger("RELAY_CONF_01", "PORT", 10000 + k);
		c.write(confC.getPath(), "UTF-8", true);
		String out = cmd("upgrade_download", confC);
		assertTrue(out, out.contains("ERROR Document list signature could't verify"));
		// With the signature refused, neither the temporary file nor the final file may exist
		// under C.
		assertFalse(new File(baseC, "docs/css/update.css.tmp1").exists() || new File(baseC, "docs/css/update.css").exists());
	}

	@Test
	public void t10_deleteLinks() throws Exception {
		// A's proxy.conf emptied by hand meanwhile (A still forwards its ports to B)
		Path proxyA = new File(baseA, "conf/proxy.conf").toPath();
		byte[] proxyConf = Files.readAllBytes(proxyA);
		Files.write(proxyA, new byte[0]);
		// Deleting A on B's side removes A from B's client list and sends A a deleteRecvId notice.
		String out = cmd("delete_client:" + idA, confB);
		assertTrue(out, out.contains("### RESULT: Successful ###") && !out.contains(idA + " ("));
		// A's tunnel list becomes "[]" once it has handled the notice.
		await("A got the deleteRecvId notice", () -> http(httpA, "/tunnel/list?nonce=" + nonceA, null, null).equals("200 []"));
		await("A took the deleteRecvId notice", () -> logs(baseA).contains("notice receive successful: deleteRecvId"));
		Files.write(proxyA, proxyConf);
		// With proxy.conf restored, A is linked to B again so the deletion can be tested from A's
		// side.
		link();
		assertTrue(cmd("clients", confB).contains(idA + " (enable)"));
		// Deleting through A's /tunnel/delete clears both A's and B's PHRASE_01 for each other and
		// drops A from B's clients.
		assertEquals("200 Successful", http(httpA, "/tunnel/delete?nonce=" + nonceA + "&id=" + URLEncoder.encode(idB, "UTF-8"), null, null));
		assertEquals("200 []", http(httpA, "/tunnel/list?nonce=" + nonceA, null, null));
		await("A unlinked B at the relay", () -> load(confA).getString("RELAY_CONF_" + idB, "PHRASE_01").length() == 0);
		await("B got the deleteRecvId notice", () -> load(confB).getString("RELAY_CONF_" + idA, "PHRASE_01").length() == 0);
		assertFalse(cmd("clients", confB).contains(idA));
	}

	/** A device D with an id the stand-in never issued shows INVALID ID on its status line */
	@Test
	public void t11_invalidId() throws Exception {
		// D uses the relay.conf that setUp wrote, so it reaches the same relay ports, and it gets
		// its own HTTP and remote config ports.
		File baseD = device("D", freePort(p -> true), httpA, freePort(p -> true), load(new File(relayDir, "relay.conf")));
		File confD = new File(baseD, "conf/socket.conf"), outD = new File(baseD, "device.out");
		DataSet d = load(confD);
		// The ID is written by hand instead of through newid.
		d.setString("SERVER_CONF", "ID", "123456789$0123abcd");
		d.write(confD.getPath(), "UTF-8", true);
		Process p = java(MAIN, "start", confD.getPath()).redirectOutput(outD).start();
		try {
			// The status line ends with "\r", so it is found inside the redirected output text.
			await("D shows INVALID ID", () -> read(outD).contains(" * ERROR:INVALID ID *\r"));
		} finally {
			// D is killed whatever the result, since tearDown only stops the processes in devices.
			p.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		}
	}

	//----------------------------------------------------------
	// helpers
	//----------------------------------------------------------

	/** A device base dir: a copy of conf/ and docs/ with its own ports, its relays the stand-in */
	static File device(String name, int http, int peerHttp, int remoteConfig, DataSet rc) throws Exception {
		// The conf and docs come from the working directory; copy fails if a target exists, so
		// base must be new.
		File base = tmp.newFolder(name), conf = new File(base, "conf/socket.conf");
		copy(Paths.get("conf"), base.toPath().resolve("conf"));
		copy(Paths.get("docs"), base.toPath().resolve("docs"));
		DataSet c = load(conf);
		c.setInteger("SERVER_CONF", "SHUTDOWN_PORT", freePort(p -> true));
		c.setInteger("HTTP_CONF", "PORT", http);
		// DEST_PORT is the peer device's HTTP port.
		c.setInteger("HTTP_CONF", "DEST_PORT", peerHttp);
		c.setInteger("HTTP_CONF", "REMOTE_CONFIG_PORT", remoteConfig);
		// Both relay entries point at the ports that the relay conf was given in setUp.
		c.setInteger("RELAY_CONF_01", "PORT", rc.getInteger("RELAY_CONF", "PORT_01"));
		c.setInteger("RELAY_CONF_02", "PORT", rc.getInteger("RELAY_CONF", "PORT_02"));
		c.write(conf.getPath(), "UTF-8", true);
		return base;
	}

	/** A TCP destination: echo, or answer "bye &lt;first byte&gt;" and close */
	static int tcpServer(boolean echo) throws Exception {
		// Backlog 50 leaves room for the four parallel echoes of t05.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		closers.add(server);
		// Accepts forever on a daemon thread and serves each connection on a task of its own.
		threads.submit(() -> {
			while (true) {
				Socket s = server.accept();
				threads.submit(() -> {
					try (s) {
						byte[] b = new byte[8192];
						// The read runs before the echo test, so a closing server reads once and
						// stops. For input "x", b[0] is 'x' and it answers "bye x", then
						// try-with-resources closes the socket.
						for (int n; (n = s.getInputStream().read(b)) > 0 && echo;) {
							s.getOutputStream().write(b, 0, n);
						}
						if (!echo) {
							s.getOutputStream().write(("bye " + (char) b[0]).getBytes());
						}
					}
					return null;
				});
			}
		});
		return server.getLocalPort();
	}

	/** A UDP destination answering "re &lt;datagram&gt;" */
	static int udpEcho() throws Exception {
		DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		closers.add(socket);
		threads.submit(() -> {
			while (true) {
				// A 65536-byte buffer holds any UDP datagram, so nothing is cut.
				DatagramPacket p = new DatagramPacket(new byte[65536], 65536);
				socket.receive(p);
				byte[] b = ("re " + new String(p.getData(), 0, p.getLength(), ISO_8859_1)).getBytes(ISO_8859_1);
				// The reply goes to the address the datagram came from, which is the forwarding
				// device.
				socket.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
			}
		});
		return socket.getLocalPort();
	}

	/** Sends text through A's TCP port (writing and reading at once); what came back */
	static String echo(String text) throws Exception {
		try (Socket s = new Socket("127.0.0.1", tcpPort)) {
			s.setSoTimeout(15000);
			// Writing runs on a pool thread while this thread reads; with a 200 KB payload,
			// writing first would block once both directions' buffers were full.
			threads.submit(() -> {
				s.getOutputStream().write(text.getBytes(ISO_8859_1));
				return null;
			});
			// Reads exactly as many bytes as were sent, one per char under ISO-8859-1, failing
			// after 15 s without data.
			return new String(s.getInputStream().readNBytes(text.length()), ISO_8859_1);
		}
	}

	/** java -cp &lt;this classpath&gt; args, trusting the stand-in's CA */
	static ProcessBuilder java(String... args) {
		List<String> c = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
			"-Djavax.net.ssl.trustStore=" + new File(relayDir, "ca-trust.jks"), "-cp", System.getProperty("java.class.path")));
		c.addAll(Arrays.asList(args));
		// stderr is merged into stdout, so the redirected files hold both.
		return new ProcessBuilder(c).redirectErrorStream(true);
	}

	/** Runs a device command (SocketManager &lt;command&gt; &lt;conf&gt; [args]) in its own JVM; its output */
	static String cmd(String command, File conf, String... args) throws Exception {
		// Output goes to a file in the temp folder; a command still running after 40 s is killed
		// and the test fails.
		File out = File.createTempFile("cmd", ".out", tmp.getRoot());
		List<String> a = new ArrayList<>(Arrays.asList(MAIN, command, conf.getPath()));
		a.addAll(Arrays.asList(args));
		Process p = java(a.toArray(new String[0])).redirectOutput(out).start();
		if (!p.waitFor(40, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			fail(command + " did not end");
		}
		return read(out);
	}

	/** "&lt;status&gt; &lt;body&gt;" of a request to 127.0.0.1:port (POST when body != null) */
	static String http(int port, String path, String type, String body, String... header) throws Exception {
		// NO_PROXY keeps any configured HTTP proxy out of loopback calls.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection(Proxy.NO_PROXY);
		c.setConnectTimeout(10000);
		c.setReadTimeout(40000);
		if (header.length > 0) {
			// Only the first name/value pair of header is sent.
			c.setRequestProperty(header[0], header[1]);
		}
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", type);
			c.getOutputStream().write(body.getBytes(ISO_8859_1));
		}
		// Error bodies come from the error stream; when there is none, the body is empty, as in
		// "401 " plus nothing.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		String answer = c.getResponseCode() + " " + (in == null ? "" : new String(in.readAllBytes(), ISO_8859_1));
		c.disconnect();
		return answer;
	}

	/** Polls condition for up to 30 s */
	static void await(String what, Callable<Boolean> condition) throws Exception {
		// Checks first, then sleeps 200 ms between checks, and fails once more than 30 s have
		// passed; an exception from the condition ends the wait at once.
		for (long end = System.currentTimeMillis() + 30000; !condition.call(); Thread.sleep(200)) {
			if (System.currentTimeMillis() > end) {
				fail("timeout: " + what);
			}
		}
	}

	static int freePort(IntPredicate ok) throws Exception {
		while (true) {
			// Binds an ephemeral loopback port and releases it before returning, and keeps trying
			// until ok accepts one.
			try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
				if (ok.test(s.getLocalPort())) {
					return s.getLocalPort();
				}
			}
		}
	}

	static boolean free(int port) {
		// A port counts as free if this JVM can bind it on loopback right now.
		try (ServerSocket s = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	static DataSet load(File file) throws Exception {
		DataSet d = new DataSet();
		d.parse(file.getPath(), "UTF-8", true);
		return d;
	}

	/** The text of a device's logs */
	static String logs(File base) throws Exception {
		StringBuilder sb = new StringBuilder();
		// Joins every file in the logs folder in listFiles order.
		for (File f : new File(base, "logs").listFiles()) {
			sb.append(read(f));
		}
		return sb.toString();
	}

	static String read(File file) throws Exception {
		// A missing file reads as "", so waits on output that doesn't exist yet keep polling.
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), ISO_8859_1) : "";
	}

	static void copy(Path from, Path to) throws Exception {
		try (Stream<Path> paths = Files.walk(from)) {
			// Files.walk yields from itself first, which relativizes to the empty path, so the
			// target folder is created before anything inside it. Copying a directory creates it
			// empty, and an existing target makes Files.copy throw.
			for (Path p : (Iterable<Path>) paths::iterator) {
				Files.copy(p, to.resolve(from.relativize(p).toString()));
			}
		}
	}
}
