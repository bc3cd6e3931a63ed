/*
 * Part of the relay stand-in (see RelayServer and stubs/relay/README.md): a stand-in for the relay server, loopback only.
 */
package relay;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.PrivateKey;
import java.security.Signature;

import lib.io.IOHandler;
import lib.net.SocketHandler;
import lib.util.Util;

import ralvovan.core.constant.Statics;
import ralvovan.core.main.SocketManager;

/**
 * The relay stand-in's HTTPS update port (where SocketManager.upgradeDownload connects):
 * GET /config/check?os_type=&lt;t&gt;[&amp;root=true] gives SocketManager.createDocumentList over DOCS_DIRECTORY
 * and a line "/root/signature &lt;hex&gt;", the list signed with the TLS private key; GET &lt;path&gt; gives a listed file.
 */
public class UpdateServer implements Runnable {

	private ServerSocket server;
	private Socket socket;

	public UpdateServer(ServerSocket server) {
		this.server = server;
	}

	private UpdateServer(Socket socket) {
		this.socket = socket;
	}

	public void run() {
		if (socket != null) {
			answer();
			return;
		}
		while (true) {
			try {
				Socket s = server.accept();
				new Thread(new UpdateServer(s), "https-" + s.getPort()).start();
			} catch (Exception e) {
				RelayServer.log("https accept failed: " + e);
			}
		}
	}

	private void answer() {
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = new BufferedOutputStream(socket.getOutputStream());
			String line = IOHandler.readLine(in);
			String header;
			while ((header = IOHandler.readLine(in)) != null && header.length() > 0) {
			}
			String[] t = line == null ? new String[0] : line.split(" ");
			String path = t.length > 1 ? t[1] : "";
			String docs = Statics.conf.getString("HTTP_CONF", "DOCS_DIRECTORY");
			String body = null;
			if (path.startsWith("/config/check?") || path.equals("/config/check")) {
				String osType = "";
				boolean root = false;
				String[] params = path.substring(path.indexOf('?') + 1).split("&");
				for (int i = 0; i < params.length; i++) {
					if (params[i].startsWith("os_type=")) {
						osType = params[i].substring("os_type=".length());
					} else if (params[i].equals("root=true")) {
						root = true;
					}
				}
				synchronized (UpdateServer.class) {
					body = SocketManager.createDocumentList(osType, root);
				}
				body = body + "/root/signature " + sign(body) + "\r\n";
			} else if (path.startsWith("/") && path.indexOf("..") == -1 && new File(docs + path).isFile()) {
				body = IOHandler.inputTextFile(docs + path);
			}
			RelayServer.log("https " + line + " -> " + (body != null ? "200 " + body.length() : "404"));
			if (body == null) {
				IOHandler.write(out, "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
			} else {
				IOHandler.write(out, "HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + body.length() + "\r\nConnection: close\r\n\r\n" + body);
			}
		} catch (Exception e) {
			RelayServer.log("https failed: " + e);
		} finally {
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
	}

	/** Signs text (its ISO8859_1 bytes) with the TLS private key; returns the signature in hex */
	static String sign(String text) throws Exception {
		PrivateKey key = SocketHandler.getPrivateKey(RelayServer.file("KEY_STORE").getPath(), RelayServer.conf.getString(RelayServer.SECTION, "KEY_STORE_PASSWORD"));
		Signature sig = Signature.getInstance(key.getAlgorithm().equals("EC") ? "SHA256withECDSA" : "SHA256withRSA");
		sig.initSign(key);
		sig.update(text.getBytes("ISO8859_1"));
		return Util.toHex(new String(sig.sign(), "ISO8859_1"));
	}

	/**
	 * Makes the TLS material with keytool when the key store or the trust store is missing:
	 * a CA (caKeyStore), a leaf certificate CN=stand-in.relay.example signed by it (keyStore, the only entry,
	 * with its chain) and a trust store with the CA certificate (trustStore, JKS) for the devices' javax.net.ssl.trustStore.
	 */
	static void makeKeys(File keyStore, File caKeyStore, File trustStore, String password) throws Exception {
		if (keyStore.exists() && trustStore.exists()) {
			return;
		}
		String dir = keyStore.getAbsoluteFile().getParent();
		File csr = new File(dir, "relay.csr");
		File crt = new File(dir, "relay.crt");
		File caCrt = new File(dir, "ca.crt");
		keyStore.delete();
		caKeyStore.delete();
		trustStore.delete();
		String ks = keyStore.getPath();
		String ca = caKeyStore.getPath();
		RelayServer.exec("keytool", new String[] {"-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
			"-dname", "CN=Relay Stand-in CA", "-ext", "bc:c", "-keystore", ca, "-storetype", "PKCS12", "-storepass", password, "-keypass", password});
		RelayServer.exec("keytool", new String[] {"-genkeypair", "-alias", "relay", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
			"-dname", "CN=stand-in.relay.example", "-keystore", ks, "-storetype", "PKCS12", "-storepass", password, "-keypass", password});
		RelayServer.exec("keytool", new String[] {"-certreq", "-alias", "relay", "-keystore", ks, "-storepass", password, "-file", csr.getPath()});
		RelayServer.exec("keytool", new String[] {"-gencert", "-alias", "ca", "-keystore", ca, "-storepass", password, "-validity", "3650",
			"-ext", "ku:c=digitalSignature,keyEncipherment", "-ext", "eku=serverAuth", "-ext", "san=dns:stand-in.relay.example,ip:127.0.0.1",
			"-infile", csr.getPath(), "-outfile", crt.getPath(), "-rfc"});
		RelayServer.exec("keytool", new String[] {"-exportcert", "-alias", "ca", "-keystore", ca, "-storepass", password, "-rfc", "-file", caCrt.getPath()});
		RelayServer.exec("keytool", new String[] {"-importcert", "-alias", "ca", "-keystore", ks, "-storepass", password, "-file", caCrt.getPath(), "-noprompt"});
		RelayServer.exec("keytool", new String[] {"-importcert", "-alias", "relay", "-keystore", ks, "-storepass", password, "-file", crt.getPath(), "-noprompt"});
		RelayServer.exec("keytool", new String[] {"-delete", "-alias", "ca", "-keystore", ks, "-storepass", password});
		RelayServer.exec("keytool", new String[] {"-importcert", "-alias", "ca", "-keystore", trustStore.getPath(), "-storetype", "JKS",
			"-storepass", password, "-file", caCrt.getPath(), "-noprompt"});
		csr.delete();
		crt.delete();
		caCrt.delete();
		RelayServer.log("made " + keyStore + ", " + caKeyStore + ", " + trustStore);
	}
}
