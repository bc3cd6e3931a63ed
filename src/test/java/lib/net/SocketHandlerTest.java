/*
 * Tests SocketHandler's key store readers and TLS client setup against one PKCS12 store. The store
 * is built once per class with the JDK keytool and holds a private key entry followed by a trusted
 * certificate entry. The connection test runs a local TLS server and client from that store, then
 * counts descriptors still open on the store file.
 */
package lib.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SocketHandlerTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final String PASS = "changeit";
	private static String ks;

	/** A key store with a private key entry "key" and, after it, a trusted certificate entry "trusted" */
	@BeforeClass
	public static void makeKeyStore() throws Exception {
		ks = new File(tmp.getRoot(), "key.p12").getPath();
		// Creates an EC key pair with a self-signed certificate under the alias key.
		keytool("-genkeypair", "-alias", "key", "-keyalg", "EC", "-dname", "CN=key", "-keystore", ks, "-storetype", "PKCS12",
			"-storepass", PASS, "-keypass", PASS);
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(ks)) {
			store.load(in, PASS.toCharArray());
		}
		// Adds the same certificate again as a trusted entry and saves the store over the same
		// file.
		store.setCertificateEntry("trusted", store.getCertificate("key"));
		try (OutputStream out = new FileOutputStream(ks)) {
			store.store(out, PASS.toCharArray());
		}
	}

	private static void keytool(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		System.arraycopy(args, 0, cmd, 1, args.length);
		// Merging stderr and reading all output before waitFor keeps keytool from stalling on a
		// full pipe; that output becomes the failure message.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
	}

	@Test
	public void privateKeyBeforeATrustedCertificate() throws Exception {
		assertNotNull(SocketHandler.getPrivateKey(ks, PASS));
	}

	@Test
	public void certificatesWithATrustedCertificateEntry() throws Exception {
		List<X509Certificate> certs = SocketHandler.getCertificates(ks, PASS);
		// Both entries carry a certificate, and both are counted.
		assertEquals(2, certs.size());
	}

	@Test
	public void clientConnectionWithAKeyStoreClosesTheFile() throws Exception {
		File fds = new File("/proc/self/fd");
		assumeTrue(fds.isDirectory());
		// Port 0 picks a free port, which getLocalPort reads back later.
		final ServerSocket server = SocketHandler.createServerSocket("127.0.0.1", 0, true, 1, ks, PASS);
		Thread t = new Thread() {
			public void run() {
				try (Socket s = server.accept()) {
					((SSLSocket) s).startHandshake();
				} catch (Exception e) {
				}
			}
		};
		t.start();
		// Accepts every chain, since the server presents a self-signed certificate.
		X509TrustManager trustAll = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		Socket socket = new Socket("127.0.0.1", server.getLocalPort());
		SSLSocket ssl = SocketHandler.createSSLSocket(socket, null, trustAll, true, null, null, null, ks, null, PASS);
		ssl.close();
		// The wait is bounded so that a stuck handshake cannot hang the test.
		t.join(5000);
		server.close();
		// Links in /proc name canonical paths; links that vanish while the folder is listed throw
		// and are skipped.
		String path = new File(ks).getCanonicalPath();
		int open = 0;
		for (File fd : fds.listFiles()) {
			try {
				if (Files.readSymbolicLink(fd.toPath()).toString().equals(path)) open++;
			} catch (Exception e) {
			}
		}
		assertEquals(0, open);
	}
}
