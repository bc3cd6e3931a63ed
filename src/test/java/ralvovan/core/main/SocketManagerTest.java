package ralvovan.core.main;

import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.cert.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Stream;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

import lib.serv.Logger;
import lib.util.DataSet;

import ralvovan.core.constant.Statics;

/**
 * The device jobs that need no relay, run as a user runs them: the device (`start`) and each command in its
 * own JVM, on free loopback ports, in a base dir copied from conf/ and docs/; the relay ports are closed.
 */
public class SocketManagerTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static final String ID = "123456789$0123abcd", PEER = "987654321$fedcba98";
	static File base, conf, deviceOut;
	static String nonce;
	static int httpPort;
	static Process device;

	@BeforeClass
	public static void startDevice() throws Exception {
		base = tmp.newFolder("base");
		for (String dir : new String[] {"conf", "docs"}) {
			try (Stream<Path> paths = Files.walk(Paths.get(dir))) {
				for (Path p : (Iterable<Path>) paths::iterator) {
					Files.copy(p, base.toPath().resolve(p.toString()));
				}
			}
		}
		conf = new File(base, "conf/socket.conf");
		DataSet c = new DataSet();
		c.parse(conf.getPath(), "UTF-8", true);
		c.setInteger("HTTP_CONF", "PORT", httpPort = freePort());
		c.setInteger("HTTP_CONF", "REMOTE_CONFIG_PORT", freePort());
		c.setInteger("SERVER_CONF", "SHUTDOWN_PORT", freePort());
		c.setString("SERVER_CONF", "ID", ID);
		c.setInteger("RELAY_CONF_01", "PORT", freePort());
		c.setInteger("RELAY_CONF_02", "PORT", freePort());
		c.setString("RELAY_CONF_" + PEER, "HOST", "127.0.0.1");
		c.setInteger("RELAY_CONF_" + PEER, "PORT", freePort());
		c.write(conf.getPath(), "UTF-8", true);
		deviceOut = new File(base, "device.out");
		device = java(SocketManager.class.getName(), "start", conf.getPath()).redirectOutput(deviceOut).start();
		assertTrue(eventually(() -> get(httpPort, "/config/version").startsWith("200")));
		nonce = read(new File(base, "conf/nonce_config"));
	}

	@AfterClass
	public static void stopDevice() throws Exception {
		try {
			assertEquals("shutdown successful", run("stop", conf.getPath()).trim());
			assertTrue(device.waitFor(60, TimeUnit.SECONDS));
		} finally {
			device.destroyForcibly();
		}
	}

	/** A host program that embeds the device: startup(DataSet), shutdown when its stdin closes */
	public static class Embedded {
		public static void main(String[] args) throws Exception {
			DataSet c = new DataSet();
			c.setString("SERVER_CONF", "VERSION", "1.4.2_01");
			c.setInteger("HTTP_CONF", "PORT", Integer.parseInt(args[0]));
			c.setString("HTTP_CONF", "LOGIC_BASE_PATH", "ralvovan.core.main.");
			SocketManager.startup(c);
			System.in.read();
			SocketManager.shutdown(false);
			System.out.println("running=" + Statics.running);
			System.exit(0);
		}
	}

	/** A JVM trusting the key store args[0]: checkServerTrusted on the certificate of each alias args[1..] in turn */
	public static class Trust {
		public static void main(String[] args) throws Exception {
			System.setProperty("javax.net.ssl.trustStore", args[0]);
			Statics.conf = new DataSet();
			KeyStore store = KeyStore.getInstance(new File(args[0]), "changeit".toCharArray());
			for (int i = 1; i < args.length; i++) {
				try {
					SocketManager.checkServerTrusted(new X509Certificate[] {(X509Certificate) store.getCertificate(args[i])});
					System.out.println(args[i] + " trusted");
				} catch (CertificateException e) {
					System.out.println(args[i] + " " + e.getMessage());
				}
			}
		}
	}

	@Test
	public void start() throws Exception {
		String error = "relay control error 1 Connection refused";
		assertTrue(eventually(() -> read(deviceOut).contains(" ---- NOT CONNECT ----\r") && log().indexOf(error) != log().lastIndexOf(error)));
	}

	@Test
	public void check() throws Exception {
		assertEquals("startup successful", run("check", conf.getPath(), "10").trim());
	}

	@Test
	public void deviceNumber() throws Exception {
		String out = run("device_number", conf.getPath()).trim();
		assertTrue(out, out.startsWith("This device number: " + ID) && out.endsWith(" Version:1.4.2_01"));
	}

	@Test
	public void deviceConfig() throws Exception {
		assertEquals("http://127.0.0.1:" + httpPort + "/config/welcome?nonce=" + nonce, run("device_config", conf.getPath()).trim());
	}

	@Test
	public void name() throws Exception {
		assertTrue(run("name:Kitchen", conf.getPath()).startsWith("OK: Kitchen"));
		assertEquals("Kitchen", SocketManager.newConfig(conf.getPath()).getString("SERVER_CONF", "NAME"));
		assertTrue(run("name:ABCDEFGHIJKLMNOPQRSTU", conf.getPath()).startsWith("NG: Invalid name"));
	}

	@Test
	public void nameRules() throws Exception {
		String name20 = "ABCDEFGHIJKLMNOPQRST";
		assertTrue(run("name:" + name20, conf.getPath()).startsWith("OK: " + name20));
		assertTrue(run("name:\u0001\u001f", conf.getPath()).startsWith("NG: Invalid name"));
		// /tunnel/update checks the same
		assertTrue(get(httpPort, "/tunnel/update?nonce=" + nonce + "&name=" + name20).startsWith("200"));
		assertTrue(get(httpPort, "/tunnel/update?nonce=" + nonce + "&name=" + name20 + "U").startsWith("403"));
		assertTrue(get(httpPort, "/tunnel/update?nonce=" + nonce + "&name=%01%09").startsWith("403"));
	}

	@Test
	public void logs() throws Exception {
		String out = run("logs", conf.getPath());
		assertTrue(out, out.startsWith("OK: ") && out.contains(": startup successful version:1.4.2_01\r\n")
				&& out.contains(": ###ERROR### relay control error") && !out.contains("<span") && !out.contains("<font"));
	}

	@Test
	public void upgradeCheck() throws Exception {
		File html = new File(base, "docs/html/extra.html"), tmp1 = new File(html.getPath() + ".tmp1");
		Files.write(tmp1.toPath(), "new".getBytes());
		run("upgrade_check", conf.getPath());
		assertEquals("new", read(html));
		assertFalse(tmp1.exists());
	}

	/** Servers under each of two trusted CAs, one after another in one JVM, are all trusted */
	@Test
	public void serverCertificatesOfEachTrustedCa() throws Exception {
		File store = new File(tmp.newFolder(), "trust.jks");
		for (String name : new String[] {"one", "two"}) {
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", name, "-keyalg", "EC",
				"-dname", "CN=" + name + ".relay.example", "-keystore", store.getPath(), "-storetype", "JKS", "-storepass", "changeit",
				"-keypass", "changeit").redirectErrorStream(true).redirectOutput(tmp.newFile()).start();
			assertEquals(0, keytool.waitFor());
		}
		File out = tmp.newFile();
		Process p = java(Trust.class.getName(), store.getPath(), "one", "two", "one", "two").redirectOutput(out).start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals("one trusted\ntwo trusted\none trusted\ntwo trusted\n", read(out));
	}

	@Test
	public void remoteConfigInfo() throws Exception {
		assertTrue(run("update_remote_config_info", conf.getPath(), PEER, "port=8080&x=1 2").trim().endsWith("\nSuccessful"));
		assertTrue(run("get_remote_config_info", conf.getPath(), PEER).trim().endsWith("\nport=8080&x=1 2"));
	}

	@Test
	public void config() throws Exception {
		assertEquals("200 1.4.2_01\r\n", get(httpPort, "/config/version"));
		assertTrue(get(httpPort, "/config/welcome").startsWith("403"));
		String page = get(httpPort, "/config/welcome?nonce=" + nonce);
		assertTrue(page, page.startsWith("200") && page.contains(ID) && page.contains("NOT CONNECT"));
	}

	@Test
	public void tunnelInfoUpdate() throws Exception {
		assertTrue(get(httpPort, "/tunnel/info?nonce=" + nonce).startsWith("200 {\"id\":\"" + ID + "\""));
		assertTrue(get(httpPort, "/tunnel/update?nonce=" + nonce + "&name=Garage").startsWith("200"));
		assertTrue(get(httpPort, "/tunnel/info?nonce=" + nonce).contains("\"name\":\"Garage\""));
	}

	@Test
	public void tunnelInfoDigitName() throws Exception {
		assertTrue(get(httpPort, "/tunnel/update?nonce=" + nonce + "&name=007").startsWith("200"));
		assertTrue(get(httpPort, "/tunnel/info?nonce=" + nonce).contains("\"name\":\"007\""));
	}

	/** proxy.conf that can't be swapped for the written file (the device's .tmp on another file system) is not updated */
	@Test
	public void proxyConfigUpdateFailedRename() throws Exception {
		Path shm = Paths.get("/dev/shm");
		Assume.assumeTrue(Files.isDirectory(shm) && !Files.getFileStore(shm).equals(Files.getFileStore(base.toPath())));
		File dir = tmp.newFolder();
		try (Stream<Path> paths = Files.walk(Paths.get("conf"))) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Files.copy(p, dir.toPath().resolve(p.toString()));
			}
		}
		Path other = Files.createTempDirectory(shm, "tmp");
		DataSet savedConf = Statics.conf;
		Logger savedLogger = Statics.logger;
		String savedTmp = SocketManager.tmpDirPath;
		Logger logger = new Logger(dir.getPath());
		try {
			Statics.conf = SocketManager.newConfig(new File(dir, "conf/socket.conf").getPath());
			Statics.logger = logger;
			SocketManager.tmpDirPath = other.toString();
			assertFalse(ProxyManager.updateProxyConfig(ProxyManager.newProxyConfig()));
		} finally {
			logger.shutdown();
			Statics.conf = savedConf;
			Statics.logger = savedLogger;
			SocketManager.tmpDirPath = savedTmp;
			for (File f : other.toFile().listFiles()) {
				f.delete();
			}
			Files.delete(other);
		}
	}

	/** A forwarded port whose LOCAL_HOST isn't an address of this host: each failed attempt closes its socket */
	@Test
	public void destSocketClosedOnFailure() throws Exception {
		File fds = new File("/proc/self/fd");
		Assume.assumeTrue(fds.isDirectory());
		int before = fds.list().length;
		for (int i = 0; i < 20; i++) {
			try {
				ProxyManager.getDestSocket("127.0.0.1", httpPort, false, 1000, 1000, 0, 0, "192.0.2.1", 0).close();
				fail("connected");
			} catch (BindException e) {
			}
		}
		assertTrue(fds.list().length < before + 10);
	}

	@Test
	public void tunnelPrintLog() throws Exception {
		DataSet saved = Statics.conf;
		Statics.conf = SocketManager.newConfig(conf.getPath());
		try {
			TunnelLogic.printLog(conf.getPath(), "hello from the test");
		} finally {
			Statics.conf = saved;
		}
		assertTrue(eventually(() -> log().contains("<span class=\"log\">hello from the test</span>")));
	}

	@Test
	public void startupWithInMemoryConfig() throws Exception {
		int port = freePort();
		File out = tmp.newFile();
		Process host = java(Embedded.class.getName(), "" + port).redirectOutput(out).start();
		try {
			assertTrue(eventually(() -> get(port, "/config/version").equals("200 1.4.2_01\r\n")));
			host.getOutputStream().close();
			assertTrue(host.waitFor(60, TimeUnit.SECONDS) && read(out).contains("running=false"));
		} finally {
			host.destroyForcibly();
		}
	}

	static ProcessBuilder java(String main, String... args) {
		String java = System.getProperty("java.home") + "/bin/java", cp = System.getProperty("java.class.path");
		String[] cmd = Stream.concat(Stream.of(java, "-Duser.timezone=GMT-12:00", "-cp", cp, main), Stream.of(args)).toArray(String[]::new);
		return new ProcessBuilder(cmd).redirectErrorStream(true);
	}

	static String run(String... args) throws Exception {
		File out = tmp.newFile();
		Process p = java(SocketManager.class.getName(), args).redirectOutput(out).start();
		p.waitFor(60, TimeUnit.SECONDS);
		p.destroyForcibly();
		return read(out);
	}

	/** "status body" */
	static String get(int port, String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection(Proxy.NO_PROXY);
		c.setConnectTimeout(5000);
		c.setReadTimeout(20000);
		int code = c.getResponseCode();
		try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
			return code + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** check() true within 30 s (an IOException counts as false) */
	static boolean eventually(Callable<Boolean> check) throws Exception {
		for (int i = 0; i < 300; i++) {
			try {
				if (check.call()) {
					return true;
				}
			} catch (IOException e) {
			}
			Thread.sleep(100);
		}
		return false;
	}

	static String log() throws IOException {
		StringBuilder sb = new StringBuilder();
		for (File f : new File(base, "logs").listFiles()) {
			sb.append(read(f));
		}
		return sb.toString();
	}

	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
