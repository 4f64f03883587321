package mailservice;

import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Keystore-Einstellungen einer Server-Rolle (POP3, SMTP, HTTP, Clients) aus der
 * Konfiguration und der daraus erzeugte SSLContext.
 */
public class TLSData {

	private String pathToKeyStore = "";
	private String keyStoreFormat = "";
	private FBMSString keyStorePassword = FBMSString.emptyString;
	// built on first use, reset by the setters
	private SSLContext sslContext = null;

	public static void setPathToKeyStore(String pathToKeyStore, TLSData tlsData) {
		tlsData.pathToKeyStore = pathToKeyStore == null ? "" : pathToKeyStore;
		tlsData.sslContext = null;
	}

	public static void setKeyStoreFormat(String keyStoreFormat, TLSData tlsData) {
		tlsData.keyStoreFormat = keyStoreFormat == null ? "" : keyStoreFormat;
		tlsData.sslContext = null;
	}

	public static void setKeyStorePassword(FBMSString keyStorePassword, TLSData tlsData) {
		tlsData.keyStorePassword = keyStorePassword == null ? FBMSString.emptyString : keyStorePassword;
		tlsData.sslContext = null;
	}

	/**
	 * Returns true if no keystore is configured.
	 */
	public static boolean isTLSDataEmpty(TLSData tlsData) {
		return tlsData == null || tlsData.pathToKeyStore.trim().isEmpty();
	}

	/**
	 * Returns the SSLContext with the key managers of the keystore (for servers), or the
	 * default context if tlsData is null or empty (for clients). The context is cached.
	 */
	public static SSLContext getSSLContext(TLSData tlsData) throws Exception {
		if (isTLSDataEmpty(tlsData))
			return SSLContext.getDefault();
		synchronized (tlsData) {
			if (tlsData.sslContext == null) {
				String format = tlsData.keyStoreFormat.trim();
				KeyStore keyStore = KeyStore.getInstance(format.isEmpty() ? KeyStore.getDefaultType() : format);
				char[] password = FBMSString.getCharArray(tlsData.keyStorePassword).clone();
				try (FileInputStream in = new FileInputStream(tlsData.pathToKeyStore.trim())) {
					keyStore.load(in, password);
				}
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(keyStore, password);
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(kmf.getKeyManagers(), null, null);
				tlsData.sslContext = sslContext;
			}
			return tlsData.sslContext;
		}
	}
}
