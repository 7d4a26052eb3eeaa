package com.adobe.pms;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads the resource bundle named after a class, e.g. com/adobe/pms/Version.properties for
 * Version.class.
 */
public class RB {

	private RB() {
	}

	/**
	 * @return the text for the key, or null when the bundle or the key is missing
	 */
	public static String getString(Class<?> owner, String key) {
		try {
			return ResourceBundle.getBundle(owner.getName()).getString(key);
		} catch (MissingResourceException e) {
			return null;
		}
	}
}
