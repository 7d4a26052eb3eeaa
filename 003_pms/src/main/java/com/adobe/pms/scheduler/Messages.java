/*
 * Reads the scheduler package's text from its resource bundle, loaded once at class
 * initialization; the variant with arguments fills MessageFormat placeholders.
 */
package com.adobe.pms.scheduler;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.adobe.pms.scheduler.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key such as a.b yields !a.b!, which shows in the output instead of an
			// exception.
			return '!' + key + '!';
		}
	}

	/**
	 * The text is a MessageFormat pattern: {0}, {1}... take the arguments in order.
	 */
	public static String getString(String key, Object... args) {
		try {
			return MessageFormat.format(RESOURCE_BUNDLE.getString(key), args);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
