package ralvovan.core.constant;

import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The CA certificates the device trusts: those the JVM trusts
 * (its cacerts, or the store named by -Djavax.net.ssl.trustStore).
 * LIST.get(i) is the public key of CAs.get(i).
 */
public class CAPublicKeys {

	/** public keys of the CA certificates */
	public static List<PublicKey> LIST = new ArrayList<PublicKey>();
	/** the CA certificates */
	public static List<X509Certificate> CAs = new ArrayList<X509Certificate>();

	static {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			TrustManager[] tms = tmf.getTrustManagers();
			for (int i = 0; i < tms.length; i++) {
				if (!(tms[i] instanceof X509TrustManager)) continue;
				X509Certificate[] certs = ((X509TrustManager) tms[i]).getAcceptedIssuers();
				for (int j = 0; j < certs.length; j++) {
					CAs.add(certs[j]);
					LIST.add(certs[j].getPublicKey());
				}
			}
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		}
	}
}
