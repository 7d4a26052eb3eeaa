package com.adobe.pms.mail;

public class MailConstants {

	public static final String DEFAULT_SENDER = "alerts@sender.example";
	
	/**
	 * Used as an absolute start timestamp, not a duration: one day after the epoch.
	 */
	public static long DEFAULT_LAST_RUNTIME = 24 * 3600000L; // 24 hours
	
	// overlap subtracted from the last run time: 15 minutes in milliseconds
	public static long LAST_RUNTIME_OFFSET = 15 * 60000;
	
	public static String THREAD_NAME_PATTERN = "Mail-Task-Creator";
	
	public static int CONNECTION_RESET_THRESHOLD = 100;
	
	public static String MAIL_SERVER_SECURITY="mailserver.security";
	
	/**
	 * Compared case-sensitively with the mailserver.security system property.
	 */
	public static String TLS="tls";
	public static String SSL="ssl";

}
