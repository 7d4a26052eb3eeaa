/*
 * Interactive console tool that rewrites the data store connection settings in
 * application.properties, found under the PMS_HOME system property. main loads the current file
 * and turns each stored value into a prompt default. It then reads host, port, SSL and
 * authentication, plus username and password when authentication is on. createProps merges the
 * answers into the same Properties object, and createPropertiesFile writes it back, so keys the
 * tool never touches are kept. The password is stored only in the form
 * PasswordUtil.encryptPassword returns, which needs the seed file.
 */
package com.adobe.pms.updatedetails;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class UpdateDataStoreDetails {

	private static final String PMS_HOME = System.getProperty("PMS_HOME");
	/**
	 * Reading and writing share this path, so the file is replaced in place; a null PMS_HOME makes
	 * the path start with the text "null".
	 */
	private static final String APPLICATION_PROPERTIES_FILE = PMS_HOME + File.separator + "config" + File.separator + "application.properties" ;
	/**
	 * @param args
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public static void main(String[] args) throws FileNotFoundException, IOException {
		System.out.println(Messages.getString("Update.description"));

		String username = null;
		String host = null;
		String port = null;
		String ssl = "false";
		String auth = "false";
		String password = null;
		String defaultHost = "";
		String defaultPort = "";
		String defaultSsl = "false";
		String defaultAuth = "false";
		String defaultUsername = "";
		Properties props = null;

		try {
			props = loadProps();
			defaultHost = initDefaultStringValues(props.getProperty("datastore.host"));
			defaultPort = initDefaultStringValues(props.getProperty("datastore.port"));
			// A stored "true" becomes "Y" and anything else becomes "N", so the defaults match the
			// Y/N answers validateBooleanValue accepts.
			defaultSsl = initDefaultBoolValues(props.getProperty("datastore.ssl"));
			defaultAuth = initDefaultBoolValues(props.getProperty("datastore.authentication"));
			defaultUsername = initDefaultStringValues(props.getProperty("datastore.username"));

			System.out.print(Messages.getString("Update.6") + " " + "[" + defaultHost + "]: ");
			host = validateStringValue(Messages.getString("Update.12"),System.console().readLine(),defaultHost);

			System.out.print(Messages.getString("Update.7") + " " + "[" + defaultPort + "]: ");
			port = validateStringValue(Messages.getString("Update.13"),System.console().readLine(),defaultPort);

			System.out.print(Messages.getString("Update.8") + " " + "[" + defaultSsl + "]? (Y/N): ");
			ssl = validateBooleanValue(System.console().readLine(),defaultSsl);

			// SSL turns authentication on without asking, so a username and password are always
			// collected when SSL is chosen.
			if(ssl.equals("true")) auth = "true" ;
			else {
				System.out.print(Messages.getString("Update.9") + " " + "[" + defaultAuth + "]? (Y/N): ");
				auth = validateBooleanValue(System.console().readLine(),defaultAuth);
			}

			if(auth.equalsIgnoreCase("true")) {
				String usernameHint = "";
				if(defaultUsername == null || defaultUsername.trim().length() == 0) usernameHint = "";
				else usernameHint = " ["+defaultUsername+"]";
				System.out.print(Messages.getString("Update.0") + usernameHint+ ": ");
				username = validateStringValue(Messages.getString("Update.14"),System.console().readLine(),defaultUsername);

				System.out.print(Messages.getString("Update.1") + ": ");
				// The password prompt has no default, so an empty entry ends the program through
				// validateStringValue.
				password =  validateStringValue(Messages.getString("Update.15"),String.valueOf(System.console().readPassword()),null);

			}
			props = createProps(props,username, password,host,port,ssl,auth);
			createPropertiesFile(props);
			System.out.println(Messages.getString("Update.4"));
		} catch (Exception e) {
			System.out.print("\nUnexpected error.");
			e.printStackTrace();
		}
	}

	private static Properties loadProps() throws FileNotFoundException, IOException {
		Properties props = new Properties();

		try (FileInputStream in = new FileInputStream(new File(APPLICATION_PROPERTIES_FILE))) {
			props.load(in);
		}
		return props;
	}

	public static Properties createProps(Properties props,String username, String password,String host,String port,String ssl,String auth)
			throws FileNotFoundException, IOException {
		// Credentials are written only when either flag is "true"; otherwise any username and
		// password already in the loaded file stay as they were.
		if(auth.equals("true") || ssl.equals("true")) {
			props.setProperty("datastore.username", username);
			String encryptPassword = PasswordUtil.encryptPassword(password);
			props.setProperty("datastore.password", encryptPassword);
		}
		props.setProperty("datastore.host", host);
		props.setProperty("datastore.port", port);
		props.setProperty("datastore.ssl", ssl);
		props.setProperty("datastore.authentication", auth);

		return props;
	}
	public static void createPropertiesFile(Properties props) throws FileNotFoundException, IOException {

		FileOutputStream fileOutputStream = new FileOutputStream(new File(APPLICATION_PROPERTIES_FILE));
		// store writes every key, edited or not, and adds a timestamp comment line even though the
		// comment argument is null.
		props.store(fileOutputStream, null);
		fileOutputStream.close();

	}

	/**
	 * Returns the typed value if it is non-empty, else a non-empty default, so input "" with
	 * default "db1" gives "db1". When both are empty it prints the key with the Update.10 message
	 * and exits with status 0, so the final return is never reached.
	 */
	private static String validateStringValue(String key,String newValue, String defaultValue) {
		if(newValue != null && newValue.length() > 0)
			return newValue;
		else if(defaultValue != null && defaultValue.length() > 0) {
			return defaultValue;
		}
		System.out.print("\n"+key + " " + Messages.getString("Update.10"));
		System.exit(0);
		return "";
	}

	/**
	 * Y and N are accepted in any case. Other input falls back to the default's Y/N, so "yes" with
	 * default "Y" gives "true". When the default is not Y/N either, the Update.11 message is
	 * printed and "false" is returned.
	 */
	private static String validateBooleanValue(String newValue, String defaultValue) {
		if(newValue!= null && (newValue.equalsIgnoreCase("Y") || newValue.equalsIgnoreCase("N"))) {
			if (newValue.equalsIgnoreCase("Y"))
				return "true" ;
			else if (newValue.equalsIgnoreCase("N"))
				return "false";
		} else {
			if(defaultValue!= null && (defaultValue.equalsIgnoreCase("N") || defaultValue.equalsIgnoreCase("Y"))) {
				if (defaultValue.equalsIgnoreCase("Y"))
					return "true" ;
				else if (defaultValue.equalsIgnoreCase("N"))
					return "false";
			}else {
				System.out.print(Messages.getString("Update.11"));
				return "false";
			}
		}
		return "false"; 
	}

	private static String initDefaultStringValues(String defaultValue) {
		if(defaultValue == null) {
			defaultValue="";
		}
		return defaultValue;
	}

	private static String initDefaultBoolValues(String defaultValue) {
		if(defaultValue == null) {
			defaultValue="N";
		} else 
			if (defaultValue.equals("true")) defaultValue="Y";
			else defaultValue="N";
		return defaultValue;
	}

}
