/*
 * Builds plain and TLS client and server sockets, reads certificates and keys from key store
 * files, and formats socket and network interface details as text. The createSocket and
 * createSSLSocket overloads fill in defaults and funnel into one full-parameter method each:
 * createSocket connects a plain socket, then, when TLS is requested, layers an SSLSocket over it
 * and finishes the handshake before returning. Server sockets go through createSSLServerSocket,
 * which loads an optional key store and a companion trust store. Non-IO failures from the security
 * APIs come back as IOException, and the static stdout flag turns on console tracing in the client
 * path and in SSLTrustManager.
 */
package lib.net;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import lib.util.Util;

public class SocketHandler {
	/**
	 * Shared by all threads and read by the client TLS path and SSLTrustManager; when true, setup
	 * and certificate checks print trace lines to System.out, with a key store passphrase shown
	 * only as a mask.
	 */
	public static boolean stdout = false;

	/**
	 * Passes -1 as the connect timeout, so the full method uses the blocking Socket constructor;
	 * timeout, in seconds, becomes the read timeout.
	 */
	public static Socket createSocket(String hostAddress, int hostPort, int timeout) throws IOException {
		return createSocket(hostAddress, hostPort, false, -1, timeout, null, null, null);
	}

	public static Socket createSocket(String hostAddress, int hostPort, int connectTimeout, int soTimeout)
			throws IOException {
		return createSocket(hostAddress, hostPort, false, connectTimeout, soTimeout, null, null, null);
	}

	public static Socket createSocket(String hostAddress, int hostPort, boolean ssl, int connectTimeout, int soTimeout)
			throws IOException {
		return createSocket(hostAddress, hostPort, ssl, connectTimeout, soTimeout, null, null, null);
	}

	public static Socket createSocket(String hostAddress, int hostPort, boolean ssl, int connectTimeout, int soTimeout,
			TrustManager trustManager, String sslProtocol, String serverName) throws IOException {
		return createSocket(hostAddress,
				hostPort, ssl, connectTimeout, soTimeout, trustManager, sslProtocol, serverName, null, true);
	}

	public static Socket createSocket(String hostAddress, int hostPort, boolean ssl, int connectTimeout, int soTimeout,
			TrustManager trustManager, String sslProtocol, String serverName, String[] disabledProtocols,
			boolean trusted)
			throws IOException {
		return createSocket(hostAddress, hostPort, ssl, connectTimeout, soTimeout, trustManager, sslProtocol, serverName,
				disabledProtocols, null, null, trusted);
	}

	/**
	 * Timeouts are in seconds: a connectTimeout of 5 becomes a 5000 ms connect limit, and a
	 * negative connectTimeout falls back to an unbounded connect. A soTimeout of 0 leaves reads
	 * without a limit. With ssl set, the connected plain socket is handed to createSSLSocket with
	 * the default key manager algorithm and key store type.
	 */
	public static Socket createSocket(String hostAddress, int hostPort, boolean ssl, int connectTimeout, int soTimeout,
			TrustManager trustManager, String sslProtocol, String serverName, String[] disabledProtocols,
			String keyStoreFile,
			String keyStorePass, boolean trusted)
			throws IOException {
		Socket rc = null;
		try {
			if (connectTimeout < 0)
				rc = new Socket(hostAddress, hostPort);
			else {
				InetSocketAddress socketAddress = new InetSocketAddress(hostAddress, hostPort);
				rc = new Socket();
				rc.connect(socketAddress, connectTimeout * 1000);
			}
			// A negative soTimeout makes setSoTimeout throw IllegalArgumentException, which
			// reaches the caller as an IOException through the generic catch.
			rc.setSoTimeout(soTimeout * 1000);

			if (ssl) {
				rc = SocketHandler.createSSLSocket(rc, null, trustManager, trusted, sslProtocol, serverName,
						disabledProtocols, keyStoreFile, null, keyStorePass);
			}
		} catch (IOException ioe) {
			// IOExceptions pass through unchanged; anything else, such as an
			// IllegalArgumentException from an out-of-range port, is rewrapped with its toString
			// text as the message and no cause attached.
			throw ioe;
		} catch (Exception e) {
			throw new IOException("" + e);
		}
		return rc;
	}

	/**
	 * Takes every default: TLS, the platform key store type and key manager algorithm, no client
	 * key, SSLv2 and SSLv3 disabled, and SSLTrustManager checking the server.
	 */
	public static SSLSocket createSSLSocket(Socket socket) throws IOException {
		return SocketHandler.createSSLSocket(socket, null, null, null);
	}

	public static SSLSocket createSSLSocket(Socket socket, TrustManager trustManager, String sslProtocol,
			String webSocketServerName) throws IOException {
		return createSSLSocket(socket, null, trustManager, true, sslProtocol, webSocketServerName, null, null
				, null, null);
	}

	/**
	 * Same as the full method without a cipher suite list, so the provider's enabled suites stay
	 * in place.
	 */
	public static SSLSocket createSSLSocket(Socket socket, String keyManagerFactoryAlgorithm,
			TrustManager trustManager, boolean trusted, String sslProtocol, String serverName,
			String[] disabledProtocols,
			String keyStoreFile, String keyStoreType, String keyStorePass) throws IOException {
		return createSSLSocket(socket, keyManagerFactoryAlgorithm, trustManager, trusted, sslProtocol, serverName,
				disabledProtocols, null, keyStoreFile, keyStoreType, keyStorePass);
	}

	/**
	 * The steps run in a fixed order: the context and key managers are built first, then the
	 * SSLSocket is layered over the connected socket, its protocols, cipher suites and SNI name
	 * are set, client mode is fixed, and only then does the handshake run. An empty string counts
	 * as absent for each optional string argument.
	 */
	public static SSLSocket createSSLSocket(Socket socket, String keyManagerFactoryAlgorithm,
			TrustManager trustManager, boolean trusted, String sslProtocol, String serverName,
			String[] disabledProtocols, String[] cipherSuites,
			String keyStoreFile, String keyStoreType, String keyStorePass) throws IOException {
		// An empty or null list still removes SSLv2 and SSLv3, so callers can narrow the protocols
		// further but cannot re-enable those two through this method.
		if (disabledProtocols == null || disabledProtocols.length == 0) {
			disabledProtocols = new String[] { "SSLv2", "SSLv3" };
		}
		SSLSocket rc = null;
		BufferedInputStream bis = null;
		try {
			if (stdout)
				System.out.println("#SocketHandler.createSSLSocket: socket=" + socket + " algorithm="
						+ keyManagerFactoryAlgorithm + " trustManager=" + trustManager + " trusted=" + trusted + " sslProtocol="
						+ sslProtocol + " sniHostName=" + serverName + " disabledProtocols=" + disabledProtocols + " keyStorePath="
						+ keyStoreFile + " keyStoreType=" + keyStoreType + " passphrase="
						+ (keyStorePass != null ? "****" : null));

			if (sslProtocol == null || sslProtocol.length() == 0)
				sslProtocol = "TLS";

			if (keyStoreType == null || keyStoreType.length() == 0) {
				keyStoreType = KeyStore.getDefaultType();
			}

			if (keyManagerFactoryAlgorithm == null || keyManagerFactoryAlgorithm.length() == 0) {
				keyManagerFactoryAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
			}

			char[] passwd = null;
			KeyStore keyStoreObject = KeyStore.getInstance(keyStoreType);
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(keyManagerFactoryAlgorithm);
			// A key store file is read only when both its path and passphrase are non-empty;
			// otherwise load(null, null) creates an empty store, and the key managers then hold no
			// client certificate to present.
			if (keyStoreFile != null && keyStoreFile.length() > 0 && keyStorePass != null
					&& keyStorePass.length() > 0) {
				passwd = keyStorePass.toCharArray();
				bis = new BufferedInputStream(new FileInputStream(keyStoreFile));
			}
			keyStoreObject.load(bis, passwd);
			keyManagerFactory.init(keyStoreObject, passwd);

			SSLContext sslContext = SSLContext.getInstance(sslProtocol);
			// With trusted set, server certificates go through the supplied trust manager, or
			// SSLTrustManager when none is given; otherwise null lets SSLContext use the
			// platform's default trust managers.
			if (trusted) {
				if (trustManager == null) {
					trustManager = new SSLTrustManager();
				}
				sslContext.init(keyManagerFactory.getKeyManagers(), new TrustManager[] { trustManager }, null);
			} else
				sslContext.init(keyManagerFactory.getKeyManagers(), null, null);

			SSLSocketFactory factory = sslContext.getSocketFactory();
			// Layers TLS over the already connected socket; the autoClose flag of true makes
			// closing the SSLSocket close the underlying socket as well. The peer is named by
			// numeric address from getHostAddress, so a host name for SNI has to come from
			// serverName.
			rc = (SSLSocket) factory.createSocket(socket, SocketHandler.getHostAddress(socket.getInetAddress()),
					socket.getPort(), true);

			// Drops each enabled protocol whose name starts with any disabled entry, ignoring
			// case. Example: enabled {TLSv1.3, TLSv1.2, TLSv1} with disabled {SSLv2, SSLv3} stays
			// unchanged, while disabled {TLSv1} removes all three, because each name starts with
			// that prefix and leaves nothing to negotiate.
			if (disabledProtocols != null && disabledProtocols.length > 0) {
				String protocols[];
				protocols = rc.getEnabledProtocols();
				List<String> list = new ArrayList<String>();
				for (int i = 0; i < protocols.length; i++) {
					if (stdout)
						System.out.println("#protocols1[" + i + "]=" + protocols[i]);
					boolean b = false;
					for (int j = 0; j < disabledProtocols.length; j++) {
						if (protocols[i].toLowerCase().startsWith(disabledProtocols[j].toLowerCase())) {
							b = true;
							break;
						}
					}
					if (!b)
						list.add(protocols[i]);
				}
				protocols = new String[list.size()];
				for (int i = 0; i < protocols.length; i++) {
					protocols[i] = list.get(i);
					if (stdout)
						System.out.println("#protocols2[" + i + "]=" + protocols[i]);
				}
				rc.setEnabledProtocols(protocols);
			}

			// A given list replaces the provider's enabled suites outright rather than being
			// intersected with them; an unsupported suite name makes setEnabledCipherSuites throw,
			// which surfaces as an IOException.
			if (cipherSuites != null && cipherSuites.length > 0) {
				if (stdout)
					try {
						String[] t = rc.getEnabledCipherSuites();
						for (int i = 0; i < t.length; i++) {
							System.out.println("#enabledCipherSuites1[" + i + "]=" + t[i]);
						}
					} catch (Exception e) {
					}
				rc.setEnabledCipherSuites(cipherSuites);
				if (stdout)
					try {
						String[] t = rc.getEnabledCipherSuites();
						for (int i = 0; i < t.length; i++) {
							System.out.println("#enabledCipherSuites2[" + i + "]=" + t[i]);
						}
					} catch (Exception e) {
					}
			}

			// SNIHostName rejects malformed names with an IllegalArgumentException, which is
			// rewrapped as an IOException.
			if (serverName != null && serverName.length() > 0) {
				SNIHostName sniHostName = new SNIHostName(serverName);
				List<SNIServerName> serverNames = new ArrayList<SNIServerName>();
				serverNames.add(sniHostName);
				SSLParameters sslParams = rc.getSSLParameters();
				sslParams.setServerNames(serverNames);
				rc.setSSLParameters(sslParams);
			}
			// Client mode must be fixed before startHandshake; running the handshake here means
			// certificate or protocol failures reach the caller from this method, not from the
			// first read or write.
			rc.setUseClientMode(true);
			rc.startHandshake();
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			throw new IOException("" + e);
		} finally {
			// Closes the key store stream on every exit, including a failed handshake; errors from
			// close are ignored.
			try {
				if (bis != null)
					bis.close();
			} catch (Exception e) {
			}
		}
		return rc;
	}

	/**
	 * A null or empty bindAddr leaves the address null, so the socket listens on all local
	 * addresses; a backlog of 0 or less uses the implementation default.
	 */
	public static ServerSocket createServerSocket(String bindAddr, int port, int backlog)
			throws IOException {
		InetAddress iaLocal = null;
		if (bindAddr != null && bindAddr.length() > 0)
			iaLocal = InetAddress.getByName(bindAddr);
		return new ServerSocket(port, backlog, iaLocal);
	}

	/**
	 * Chooses TLS or plain listening; the TLS branch passes nulls, so createSSLServerSocket
	 * applies TLS, disables SSLv2 and SSLv3 and keeps the provider's cipher suites.
	 */
	public static ServerSocket createServerSocket(String bindAddr, int port, boolean ssl, int backlog,
			String keyStore, String passphrase) throws IOException {
		if (ssl) {
			return createSSLServerSocket(bindAddr, port, backlog, keyStore, passphrase, null, null, null);
		} else {
			return createServerSocket(bindAddr, port, backlog);
		}
	}

	public static ServerSocket createServerSocket(String bindAddr, int port, boolean ssl, int backlog,
			String keyStore, String passphrase, String sslProtocol, String[] disabledProtocols, String[] cipherSuites)
			throws IOException {
		if (ssl) {
			return createSSLServerSocket(bindAddr, port, backlog, keyStore, passphrase, sslProtocol,
					disabledProtocols, cipherSuites);
		} else {
			return createServerSocket(bindAddr, port, backlog);
		}
	}

	/**
	 * The passphrase unlocks both the key store and its trust store, and a null passphrase or
	 * keyStore path ends in an IOException. A missing key store file is not an error; the context
	 * is then built without key managers.
	 */
	public static SSLServerSocket createSSLServerSocket(String bindAddr, int port, int backlog,
			String keyStore, String passphrase, String sslProtocol, String[] disabledProtocols, String[] cipherSuites)
			throws IOException {
		SSLServerSocket rc = null;
		try {

			if (sslProtocol == null || sslProtocol.length() == 0)
				sslProtocol = "TLS";
			if (disabledProtocols == null || disabledProtocols.length == 0) {
				disabledProtocols = new String[] { "SSLv2", "SSLv3" };
			}
			InetAddress iaLocal = null;
			if (bindAddr != null && bindAddr.length() > 0)
				iaLocal = InetAddress.getByName(bindAddr);
			char[] keyStorePass = passphrase.toCharArray();
			InputStream keyStoreIs = null;
			KeyManager[] km = null;
			try {
				KeyStore keyStoreObject = KeyStore.getInstance(KeyStore.getDefaultType());
				File fKeyStore = new File(keyStore);
				// Only an existing file is loaded; otherwise km stays null, which SSLContext.init
				// treats as a request for the provider's defaults.
				if (fKeyStore.exists()) {
					keyStoreIs = new BufferedInputStream(new FileInputStream(fKeyStore));
					keyStoreObject.load(keyStoreIs, keyStorePass);
					KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
					keyManagerFactory.init(keyStoreObject, keyStorePass);
					km = keyManagerFactory.getKeyManagers();
				}
			} catch (Exception e) {
				// Rethrown as is so the outer handler can rewrap non-IO failures, while the
				// finally block still closes the stream.
				throw e;
			} finally {
				try {
					if (keyStoreIs != null)
						keyStoreIs.close();
				} catch (Exception e) {
				}
				;
			}

			// the trust store sits beside the key store with a "_trust" suffix
			InputStream trustStoreIs = null;
			TrustManager[] tm = null;
			try {
				KeyStore keyStoreObject = KeyStore.getInstance(KeyStore.getDefaultType());
				// Example: a keyStore of conf/server.jks is paired with conf/server.jks_trust,
				// opened with the same passphrase; without that file tm stays null and the
				// platform's default trust managers apply.
				File fKeyStore = new File(keyStore + "_trust");
				if (fKeyStore.exists()) {
					trustStoreIs = new BufferedInputStream(new FileInputStream(fKeyStore));
					keyStoreObject.load(trustStoreIs, keyStorePass);
					TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					// Only certificates are needed for trust decisions, so the factory takes the
					// store without a password.
					trustManagerFactory.init(keyStoreObject);
					tm = trustManagerFactory.getTrustManagers();
				}
			} catch (Exception e) {
				throw e;
			} finally {
				try {
					if (trustStoreIs != null)
						trustStoreIs.close();
				} catch (Exception e) {
				}
				;
			}

			SSLContext sslContext = SSLContext.getInstance(sslProtocol);
			sslContext.init(km, tm, null);

			SSLServerSocketFactory ssf = null;
			ssf = sslContext.getServerSocketFactory();
			// Listens on iaLocal, which is null for all local addresses, under the same backlog
			// rule as the plain server socket.
			rc = (SSLServerSocket) ssf.createServerSocket(port, backlog, iaLocal);

			// Same prefix filter as the client path, but here the protocol lists before and after
			// filtering print to System.out regardless of the stdout flag, and so do the cipher
			// suite lists below.
			if (disabledProtocols != null && disabledProtocols.length > 0) {
				String protocols[];
				protocols = rc.getEnabledProtocols();
				List<String> list = new ArrayList<String>();
				for (int i = 0; i < protocols.length; i++) {
					System.out.println("#protocols1[" + i + "]=" + protocols[i]);
					boolean b = false;
					for (int j = 0; j < disabledProtocols.length; j++) {
						if (protocols[i].toLowerCase().startsWith(disabledProtocols[j].toLowerCase())) {
							b = true;
							break;
						}
					}
					if (!b)
						list.add(protocols[i]);
				}
				protocols = new String[list.size()];
				for (int i = 0; i < protocols.length; i++) {
					protocols[i] = list.get(i);
					System.out.println("#protocols2[" + i + "]=" + protocols[i]);
				}
				rc.setEnabledProtocols(protocols);
			}

			if (cipherSuites != null && cipherSuites.length > 0) {
				try {
					String[] t = rc.getEnabledCipherSuites();
					for (int i = 0; i < t.length; i++) {
						System.out.println("#enabledCipherSuites1[" + i + "]=" + t[i]);
					}
				} catch (Exception e) {
				}
				rc.setEnabledCipherSuites(cipherSuites);
				try {
					String[] t = rc.getEnabledCipherSuites();
					for (int i = 0; i < t.length; i++) {
						System.out.println("#enabledCipherSuites2[" + i + "]=" + t[i]);
					}
				} catch (Exception e) {
				}
			}
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			throw new IOException("" + e);
		}
		return rc;
	}

	/**
	 * Collects certificates from every alias in enumeration order: a key entry contributes its
	 * whole chain, leaf first, and a trusted certificate entry contributes its single certificate.
	 * A certificate found in two chains appears twice, and a non-X.509 certificate or an alias
	 * holding neither a chain nor a certificate ends in an IOException.
	 */
	public static List<X509Certificate> getCertificates(String keyStore, String passphrase)
			throws IOException {
		InputStream keyStoreIs = null;
		List<X509Certificate> rc = new ArrayList<X509Certificate>();
		try {
			char[] keyStorePass = passphrase.toCharArray();
			KeyStore keyStoreObject = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStoreIs = new BufferedInputStream(new FileInputStream(keyStore));
			keyStoreObject.load(keyStoreIs, keyStorePass);
			Enumeration<String> aliases = keyStoreObject.aliases();
			while (aliases.hasMoreElements()) {
				String al = aliases.nextElement();
				Certificate[] certs = keyStoreObject.getCertificateChain(al);
				if (certs == null && keyStoreObject.isCertificateEntry(al))
					certs = new Certificate[] { keyStoreObject.getCertificate(al) }; // a trusted certificate has no chain
				for (int i = 0; i < certs.length; i++) {
					rc.add((X509Certificate) certs[i]);
				}
			}
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			throw new IOException("" + e);
		} finally {
			try {
				if (keyStoreIs != null)
					keyStoreIs.close();
			} catch (Exception e) {
			}
			;
		}
		return rc;
	}

	/**
	 * Scans every alias and keeps the key of the last key entry, reading it with the store
	 * passphrase; returns null when the store has no key entries. A wrong key password or a secret
	 * key entry surfaces as an IOException.
	 */
	public static PrivateKey getPrivateKey(String keyStore, String passphrase)
			throws IOException {
		InputStream keyStoreIs = null;
		PrivateKey rc = null;
		try {
			char[] keyStorePass = passphrase.toCharArray();
			KeyStore keyStoreObject = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStoreIs = new BufferedInputStream(new FileInputStream(keyStore));
			keyStoreObject.load(keyStoreIs, keyStorePass);
			Enumeration<String> aliases = keyStoreObject.aliases();
			while (aliases.hasMoreElements()) {
				String al = aliases.nextElement();
				if (keyStoreObject.isKeyEntry(al))
					rc = (PrivateKey) keyStoreObject.getKey(al, keyStorePass);
			}
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			throw new IOException("" + e);
		} finally {
			try {
				if (keyStoreIs != null)
					keyStoreIs.close();
			} catch (Exception e) {
			}
			;
		}
		return rc;
	}

	/**
	 * Uses only the first alias the store enumerates and returns its certificate's public key in
	 * encoded form; an empty store gives null. If that alias holds no certificate, the call ends
	 * in an IOException.
	 */
	public static byte[] getSSLPublicKey(String keyStore, String passphrase)
			throws IOException {
		InputStream keyStoreIs = null;
		byte[] rc = null;
		try {
			char[] keyStorePass = passphrase.toCharArray();
			KeyStore keyStoreObject = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStoreIs = new BufferedInputStream(new FileInputStream(keyStore));
			keyStoreObject.load(keyStoreIs, keyStorePass);
			Enumeration<String> aliases = keyStoreObject.aliases();
			String al = "";
			if (aliases.hasMoreElements()) {
				al = aliases.nextElement();
				X509Certificate x509Cert = (X509Certificate) keyStoreObject.getCertificate(al);
				PublicKey publicKey = x509Cert.getPublicKey();
				rc = publicKey.getEncoded();
			}
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			throw new IOException("" + e);
		} finally {
			try {
				if (keyStoreIs != null)
					keyStoreIs.close();
			} catch (Exception e) {
			}
			;
		}
		return rc;
	}

	public static String toString(Socket socket) {
		return toString(socket, null);
	}

	public static String toString(Socket socket, String hostAddress) {
		if (socket == null)
			return "";
		if (hostAddress == null || hostAddress.length() == 0) {
			hostAddress = (socket.getInetAddress() != null) ? "" + SocketHandler.getHostAddress(socket.getInetAddress())
					: "-";
		}
		StringBuffer sbRC = new StringBuffer();
		try {
			sbRC.append("Socket[");
			sbRC.append(hostAddress + ",");
			sbRC.append(socket.getPort() + ",");
			sbRC.append(socket.getLocalPort());
			if (socket instanceof SSLSocket) {
				SSLSocket sslSocket = (SSLSocket) socket;
				// getSession may start a handshake on a socket that has not completed one, and
				// after a failed handshake it returns an invalid session rather than throwing.
				SSLSession sslSession = sslSocket.getSession();
				if(sslSession != null)
					sbRC.append("," + sslSession.getProtocol());
				else
					sbRC.append("," + sslSession);
			}
			sbRC.append("]");
		} catch (Exception e) {
		}
		return sbRC.toString();
	}

	public static String toString(DatagramSocket socket) {
		return toString(socket, null);
	}

	/**
	 * Port values of -1, as for an unconnected remote side, print as -. Example: an unconnected
	 * socket bound to local port 5000 gives Socket[-,-,5000].
	 */
	public static String toString(DatagramSocket socket, String hostAddress) {
		if (socket == null)
			return "";
		if (hostAddress == null || hostAddress.length() == 0) {
			hostAddress = (socket.getInetAddress() != null) ? "" + SocketHandler.getHostAddress(socket.getInetAddress())
					: "-";
		}
		StringBuffer sbRC = new StringBuffer();
		try {
			sbRC.append("Socket[");
			sbRC.append(hostAddress + ",");
			sbRC.append(((socket.getPort() != -1) ? "" + socket.getPort() : "-") + ",");
			sbRC.append(((socket.getLocalPort() != -1) ? "" + socket.getLocalPort() : "-"));
			sbRC.append("]");
		} catch (Exception e) {
		}
		return sbRC.toString();
	}

	/**
	 * The IPv6 loopback, in the full textual form getHostAddress produces, is reported as the IPv4
	 * loopback; other addresses pass through unchanged. inetAddress must not be null.
	 */
	public static String getHostAddress(InetAddress inetAddress) {
		String rc = inetAddress.getHostAddress();
		if(rc.equals("0:0:0:0:0:0:0:1")) {
			rc = "127.0.0.1";
		}
		return rc;
	}
	
	/**
	 * Returns an empty string for a null or unconnected socket instead of throwing.
	 */
	public static String getRemoteAddress(Socket socket) {
		String rc = "";
		if (socket != null && socket.getInetAddress() != null) {
			rc = SocketHandler.getHostAddress(socket.getInetAddress());
		}
		return rc;
	}

	 public static String getNetworkInterfaceList() {
		return getNetworkInterfaceList(null);
	}
	 public static String getNetworkInterfaceList(String prefix) {
		String rc = "";
		if (prefix != null && prefix.length() > 0)
			rc += prefix;
		try {
			Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces();
			while (niEnum.hasMoreElements()) {
				NetworkInterface networkInterface = niEnum.nextElement();
				String name = Util.encodeHexEscape(networkInterface.getName(), (char) 0x5F); // Underscore
				Enumeration<InetAddress> iaEnum = networkInterface.getInetAddresses();
				String hosts = "";
				int count = 0;
				while (iaEnum.hasMoreElements()) {
					InetAddress inetAddress = iaEnum.nextElement();
					String hostAddress = inetAddress.getHostAddress();
					// Addresses in 127.x are dropped, so an interface with only loopback or IPv6
					// addresses ends with count 0 and is left out.
					if (hostAddress == null || hostAddress.length() == 0 || hostAddress.startsWith("127."))
						continue;
					if(hostAddress.indexOf(":") != -1) // pass over ipv6 addresses
						continue;
					if (hosts.length() > 0)
						hosts += ":";
					hosts += hostAddress;
					count++;
				} 
				if(count == 0)
					continue;
				String macAddress = "";
				try {
					// getHardwareAddress is called by reflection; a null result or any reflection
					// failure skips the whole interface. The bytes become one character each
					// through ISO-8859-1 before Util.toHex, and the result is upper-cased.
					byte[] bHardwareAddress = (byte[]) networkInterface.getClass().getMethod("getHardwareAddress").invoke(networkInterface);
					String buf = new String(bHardwareAddress, 0, bHardwareAddress.length, "ISO8859_1");
					macAddress = Util.toHex(buf).toUpperCase();
				} catch (Exception e) {
					continue;
				}
				rc += ("<" + name + "," + hosts + "," + macAddress + ">");
			} // end while
		} catch (Exception e) {
			rc = "";
		}
		return rc;
	}

	/**
	 * Hands every trust decision to the platform's default X509TrustManager and adds only console
	 * tracing of the offered certificates and their encoded public keys when stdout is set.
	 */
	private static class SSLTrustManager implements X509TrustManager {
		private final X509TrustManager defaultTrustManager;

		SSLTrustManager() throws GeneralSecurityException {
			TrustManagerFactory trustManagerFactory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the default trust store, the JDK's cacerts
			// unless the javax.net.ssl.trustStore property names another; the first
			// X509TrustManager returned is used, and if none exists construction fails with
			// KeyStoreException.
			trustManagerFactory.init((KeyStore) null);
			X509TrustManager found = null;
			for (TrustManager t : trustManagerFactory.getTrustManagers()) {
				if (t instanceof X509TrustManager) {
					found = (X509TrustManager) t;
					break;
				}
			}
			if (found == null)
				throw new KeyStoreException("no X509TrustManager available");
			defaultTrustManager = found;
		}

		@Override
		public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
			// Tracing errors are printed and ignored, so they cannot change the outcome; the
			// delegate alone decides and throws CertificateException on rejection.
			if (stdout) {
				try {
					System.out.println("#SSLTrustManager.checkClientTrusted: authType=" + authType);
					for (int i = 0; i < certs.length; i++) {
						System.out.println("#SSLTrustManager.checkClientTrusted: certs[" + i + "]=" + certs[i]);
						byte[] buf = certs[i].getPublicKey().getEncoded();
						System.out.println("#SSLTrustManager.checkClientTrusted: publicKey=" + Util.toHex(new String(buf, 0, buf.length, "ISO8859_1")));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			defaultTrustManager.checkClientTrusted(certs, authType);
		}
		@Override
		public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
			if (stdout) {
				try {
					System.out.println("#SSLTrustManager.checkServerTrusted: authType=" + authType);
					for (int i = 0; i < certs.length; i++) {
						System.out.println("#SSLTrustManager.checkServerTrusted: certs[" + i + "]=" + certs[i]);
						byte[] buf = certs[i].getPublicKey().getEncoded();
						System.out.println("#SSLTrustManager.checkClientTrusted: publicKey=" + Util.toHex(new String(buf, 0, buf.length, "ISO8859_1")));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			defaultTrustManager.checkServerTrusted(certs, authType);
		}
		@Override
		public X509Certificate[] getAcceptedIssuers() {
			// Issuers come straight from the delegate; tracing only prints them.
			X509Certificate[] rc = defaultTrustManager.getAcceptedIssuers();
			if (stdout) {
				try {
					for (int i = 0; i < rc.length; i++) {
						System.out.println("#SSLTrustManager.getAcceptedIssuers: certs[" + i + "]=" + rc[i]);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return rc;
		}
	}
}
