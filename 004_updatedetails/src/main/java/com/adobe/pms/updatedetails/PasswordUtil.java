package com.adobe.pms.updatedetails;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PasswordUtil {
	private static final String AES_CBC_PKCS5_ALGORITHM = "AES/CBC/PKCS5Padding";
	private static final String BASEENCODING = "Base64";
	private static final String PMS_HOME = System.getProperty("PMS_HOME");
	private static final char PADCHAR = '#';
	public static final String DEFAULT_CHARSET = "UTF-8";
	/**
	 * Resolved once at class load from the PMS_HOME system property. The field is public and not
	 * final, so callers may repoint it before encryptPassword runs.
	 */
	public static String SEED_FILE_PATH = PMS_HOME + File.separator + "config" + File.separator + "seed.properties";

	/**
	 *
	 * Encrypt password
	 *
	 * @param password
	 * @return encrypted password
	 */
	public static String encryptPassword(String password) {
		// The seed file is read again on every call. A missing file or a missing "seed" key gives
		// a null seed, and no password can be encrypted.
		String seed = getValueFromPropertiesFile();
		String secKey = generateAesKey(seed);
		if (secKey == null) {
			throw new IllegalStateException("No seed in " + SEED_FILE_PATH);
		}
		return PasswordUtil.encrypt(password, DEFAULT_CHARSET, secKey, AES_CBC_PKCS5_ALGORITHM, BASEENCODING, null,
				0);
	}

	/**
	 *
	 * Encrypt password with the seed of the given seed file
	 *
	 * @param password
	 * @param seedFile
	 * @return encrypted password, or null when the seed file or its seed is missing or empty
	 */
	public static String encryptPassword(String password, String seedFile) {
		String secKey = generateAesKey(getValueFromPropertiesFile(seedFile));
		if (secKey == null) {
			return null;
		}
		return PasswordUtil.encrypt(password, DEFAULT_CHARSET, secKey, AES_CBC_PKCS5_ALGORITHM, BASEENCODING, null,
				0);
	}

	/**
	 *
	 * Decrypt a password that encryptPassword gave
	 *
	 * @param encryptedPassword
	 * @return password
	 */
	public static String decryptPassword(String encryptedPassword) {
		String secKey = generateAesKey(getValueFromPropertiesFile());
		try {
			Cipher cipher = Cipher.getInstance(AES_CBC_PKCS5_ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secKey.getBytes(), "AES"),
					new IvParameterSpec(new byte[16]));
			byte[] dec = cipher.doFinal(Base64.getDecoder().decode(encryptedPassword));
			return new String(dec, DEFAULT_CHARSET);
		} catch (Exception e) {
			throw new IllegalStateException("Could not decrypt the password", e);
		}
	}

	/**
	 *
	 * Encrypt string
	 *
	 * @param string
	 * @return
	 */
	public static String encrypt(String string, String charset, String key, String algorithm, String encoding,
			byte[] salt, int lengthcut) {
		byte[] bytes = null;
		try {
			bytes = string.getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			// we do not care about this
		}
		byte[] enc = encrypt(bytes, key, algorithm, salt, lengthcut);
		// Base64 output is pure ASCII, so decoding it as UTF-8 yields the same characters.
		return new String(enc, StandardCharsets.UTF_8);
	}

	/**
	 *
	 * Encrypt byte array
	 *
	 * @param bytes
	 * @param salt
	 * @return encrypted byte array
	 */
	static byte[] encrypt(byte[] bytes, String key, String algorithm, byte[] salt, int lengthcut) {
		byte[] enc = null;
		try {
			Cipher cipher = Cipher.getInstance(algorithm);
			byte[] keyBytes = key.getBytes();
			SecretKey secretKey = new SecretKeySpec(keyBytes, "AES");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(new byte[16]));
			enc = cipher.doFinal(bytes);
		} catch (NoSuchAlgorithmException e) {
			// Registering the provider only affects later Cipher.getInstance calls. This call does
			// not retry.
			registerSunCryptoProvider();
		} catch (NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException
				| InvalidAlgorithmParameterException e) {
			throw new IllegalStateException("Could not encrypt the password", e);
		}
		return Base64.getEncoder().encode(enc);
	}

	/**
	 *
	 * Register the Sun Crypto Provider (only if it is present)
	 */
	@SuppressWarnings("unchecked")
	private static void registerSunCryptoProvider() {
		// Register if present Sun Crypto Provider for JDK-based AES support
		try {
			Provider sunjce = null;
			try {
				// Try to load the Sun JCE provider.
				Class<Provider> clazz = (Class<Provider>) Class.forName("com.sun.crypto.provider.SunJCE");
				if (clazz != null) {
					Constructor<Provider> constructor = clazz.getDeclaredConstructor();
					sunjce = constructor.newInstance();
				}
			} catch (final Exception e) {
				// we do not care about this exception!
			}
			// addProvider appends at the lowest priority and returns -1 if a provider with that
			// name is already installed.
			Security.addProvider(sunjce);
		} catch (final Exception e) {
			// we do not care about this
		}
	}

	/**
	 *
	 * Retrieves seed value from seed.properties file
	 *
	 * @return seed String
	 */
	private static String getValueFromPropertiesFile() {
		return getValueFromPropertiesFile(SEED_FILE_PATH);
	}

	private static String getValueFromPropertiesFile(String seedFile) {
		Properties prop = new Properties();
		InputStream input = null;
		String seed = null;
		try {
			input = new FileInputStream(seedFile);
			prop.load(input);
			seed = prop.getProperty("seed");
		} catch (Exception e) {
			// we do not care about this
		}
		return seed;
	}

	/**
	 *
	 * Take the seed value and convert it to a 16 byte string, padded with '#'.
	 *
	 * @param seed
	 * @return key string, or null if the seed is null or empty
	 */
	private static String generateAesKey(String seed) {
		final int keyLength = 16;
		// A key is built only for a non-null, non-empty seed. Otherwise null is returned.
		if (seed != null && seed.length() != 0) {
			byte[] seedBytes = null;
			try {
				seedBytes = seed.getBytes(DEFAULT_CHARSET);
			} catch (UnsupportedEncodingException e) {
				seedBytes = seed.getBytes();
			}
			final int seedLen = seedBytes.length;
			// copyOf cuts seeds longer than 16 bytes and zero-fills shorter ones. The loop then
			// overwrites that fill with '#'. For example, "abc" (3 bytes) becomes "abc" followed
			// by 13 '#', which is 16 bytes.
			seedBytes = Arrays.copyOf(seedBytes, keyLength);
			if (seedLen < keyLength) {
				for (int i = seedLen; i < keyLength; i++) {
					seedBytes[i] = PADCHAR;
				}
			}
			SecretKey secretKey = new SecretKeySpec(seedBytes, "AES");
			// The key is handed back as a String and turned into bytes again inside encrypt.
			return new String(secretKey.getEncoded(), StandardCharsets.UTF_8);
		}
		return null;
	}

}
