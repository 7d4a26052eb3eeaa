/*
 * Prepares TLS for the HTTPS listener from a keystore file. loadKeyStore reads the file named in
 * SSLConfig using the JDK's default keystore type, and createSSLContext turns its keys into a TLS
 * context. The two probe methods report whether a path is a regular file and whether it opens with
 * a given password.
 */
package com.adobe.pms.security;

import com.adobe.pms.bean.SSLConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Keystore helpers for the HTTPS listener. The keystore may be a PKCS12 or a JKS file: the JDK's
 * keystore types read either format.
 */
public class SecurityUtils {

	private SecurityUtils() {
	}

	public static KeyStore loadKeyStore(SSLConfig sslConfig) throws IOException, GeneralSecurityException {
		return loadKeyStore(sslConfig.getKeystorePath(), sslConfig.getKeystorePassword());
	}

	private static KeyStore loadKeyStore(String path, String password) throws IOException, GeneralSecurityException {
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(path)) {
			// A null password skips the integrity check instead of failing on toCharArray.
			keyStore.load(in, password == null ? null : password.toCharArray());
		}
		return keyStore;
	}

	/**
	 * The keys are opened with the keystore password.
	 */
	public static SSLContext createSSLContext(KeyStore keyStore, SSLConfig sslConfig) throws GeneralSecurityException {
		String password = sslConfig.getKeystorePassword();
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// Every private key must share the keystore password, or init fails.
		keyManagerFactory.init(keyStore, password == null ? null : password.toCharArray());
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Null trust managers and random source select the JDK defaults.
		sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
		return sslContext;
	}

	public static boolean keystoreFileExists(String path) {
		return path != null && new File(path).isFile();
	}

	public static boolean canLoadKeyStore(String path, String password) {
		try {
			loadKeyStore(path, password);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
