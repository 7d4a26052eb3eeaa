package com.adobe.pms.mail;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.Session;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A helper class used to maintain information about a mail server. This is where
 * we use the mail server from the JavaMail utilities
 * 
 */
public class MailServer {
	public MailServer() {
	}

	public MailServer(String protocol) {
		this.protocol = protocol;
	}

	protected String host = null;
	protected int port = -1;
	protected int timeout = -1;
	protected String username = null;
	protected String password = null;
	protected String protocol = "smtp";
	protected boolean useTLS = false;
	protected boolean useSSL = false;

	private final String SSL_FACTORY = "javax.net.ssl.SSLSocketFactory";
	protected Properties props = (Properties) System.getProperties().clone();

	protected Session session;
	Logger logger = LogManager.getLogger(MailServer.class);

	public void setTimeout(int t) {
		timeout = t;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setProtocol(String p) {
		protocol = p;
	}

	public String getProtocol() {
		return protocol;
	}

	/**
	 * Get the host name
	 */
	public String getHost() {
		return host;
	}

	/**
	 * Set the host name
	 */
	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * Get the mail server port number. If set, the port number is included in
	 * toString.
	 */
	public int getPort() {
		return port;
	}

	/**
	 * Set the port number.
	 * 
	 * @param port
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Get the mail server username.
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * Set the username. Null or empty values are ignored.
	 * 
	 * @param username
	 */
	public void setUsername(String username) {
		if (username != null && username.length() > 0)
			this.username = username;
	}

	/**
	 * Get the mail server password.
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Set the password. Null or empty values are ignored.
	 * 
	 * @param password
	 */
	public void setPassword(String password) {
		if (password != null && password.length() > 0)
			this.password = password;
	}

	public void setUseTLS(boolean useTLS) {
		this.useTLS = useTLS;

	}

	public void setUseSSL(boolean useSSL) {
		this.useSSL = useSSL;
		if (useSSL)
			protocol = "smtps";
		else
			protocol = "smtp";
	}

	public Session getSession() throws Exception {
		if (session == null) {

			props.put("mail.host", host);

			if (protocol != null)
				props.put(new StringBuilder("mail.").append(protocol).append(".host").toString(), host);

			if (timeout != -1 && protocol != null) {
				int milliseconds = timeout * 1000;
				props.put(new StringBuilder("mail.").append(protocol).append(".timeout").toString(),
						Integer.toString(milliseconds));
				props.put(new StringBuilder("mail.").append(protocol).append(".connectiontimeout").toString(),
						Integer.toString(milliseconds));
			} else if (timeout != -1) {
				int milliseconds = timeout * 1000;
				props.put("mail.timeout", Integer.toString(milliseconds));
				props.put("mail.connectiontimeout", Integer.toString(milliseconds));
			}
			if (username != null && password != null) {
				props.put(new StringBuilder("mail.").append(protocol).append(".auth").toString(), "true");
			}

			if (useTLS) {
				props.put("mail.smtp.starttls.enable", "true");
			}

			if (useSSL) {
				props.put("mail.transport.protocol", "smtps");
				props.put(new StringBuilder("mail.").append(protocol).append(".socketFactory.class").toString(),
						SSL_FACTORY);
				props.put(new StringBuilder("mail.").append(protocol).append(".socketFactory.port").toString(), port);
			}

			props.setProperty(new StringBuilder("mail.").append(protocol).append(".port").toString(), "" + port);
			props.setProperty(new StringBuilder("mail.").append(protocol).append(".sendpartial").toString(), "true");

			if (System.getSecurityManager() == null)
				session = Session.getInstance(props, null);
			else {
				session = (Session) AccessController.doPrivileged(new PrivilegedExceptionAction() {
					@Override
					public Object run() throws Exception {
						return Session.getInstance(props, null);
					}
				});
			}
		}
		logger.debug("session being used in mail is " + props.toString());
		return session;
	}

	/**
	 * Returns a string, in host:port:user format, describing this mail server.
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder(host);

		if (port != -1)
			builder.append(":").append(port);

		if (username != null)
			builder.append(":").append(username);

		return builder.toString();
	}

	/**
	 * Returns a string, in host:port format.
	 */
	public String getHostString() {
		final StringBuilder builder = new StringBuilder(host);

		if (port != -1)
			builder.append(":").append(port);

		return builder.toString();
	}

	/**
	 * Parse the string as a list of mail hosts and return an array of
	 * MailServer objects. TLS and SSL are not enabled.
	 * 
	 * @param input
	 *            A comma-separated list of host name specifications.
	 * @return An array of MailServer objects.
	 */
	public static MailServer[] parseServer(final String input) {
		return parseServer(input, -1, null, null, -1, null, null);
	}

	/**
	 * Parse a comma-separated server string and return a table of information
	 * about each host.
	 * 
	 * Each host description must be of the following form:
	 * 
	 * [user[:password]@][host][:port]
	 * 
	 * If useTLS or useSSL is null, the corresponding setting is left unchanged
	 * on each server; otherwise it is set to the given value.
	 * 
	 * @param input
	 *            the input host string
	 * @param defaultPort
	 *            the default port
	 * @param defaultUser
	 *            the default user name
	 * @param defaultPasswd
	 *            the default password
	 * @param timeout
	 *            the timeout in seconds, or -1
	 * @param useTLS
	 *            whether we should negociate TLS if the server supports TLS or
	 *            not
	 * @param useSSL
	 *            whether we should connect with SSL right away
	 * @return A table of MailServer information
	 */
	public static MailServer[] parseServer(final String input, final int defaultPort, final String defaultUser,
			final String defaultPasswd, int timeout, Boolean useTLS, Boolean useSSL) {
		StringTokenizer tok = new StringTokenizer(input, ",");
		final int size = tok.countTokens();
		ArrayList hosts = new ArrayList(size);

		while (tok.hasMoreTokens()) {
			String token = tok.nextToken().trim();
			if (token.length() == 0)
				continue;
			final MailServer server = new MailServer();

			server.setPort(defaultPort);
			server.setUsername(defaultUser);
			server.setPassword(defaultPasswd);
			server.setTimeout(timeout);
			if (useTLS != null)
				server.setUseTLS(useTLS);
			if (useSSL != null)
				server.setUseSSL(useSSL);

			int at = token.lastIndexOf('@');
			if (at != -1) {
				final String auth = token.substring(0, at);

				token = token.substring(at + 1);

				int colon = auth.indexOf(':');
				if (colon != -1) {
					server.setUsername(auth.substring(0, colon));
					server.setPassword(auth.substring(colon + 1));
				} else
					server.setUsername(auth);
			}
			int colon = token.indexOf(':');
			if (colon != -1) {
				final int port = Integer.parseInt(token.substring(colon + 1));
				final String host = token.substring(0, colon);

				server.setHost(host);
				server.setPort(port);
			} else
				server.setHost(token);

			hosts.add(server);
		}

		final MailServer[] servers = new MailServer[hosts.size()];
		hosts.toArray(servers);

		return servers;
	}

}
