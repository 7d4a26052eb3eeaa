package com.adobe.pms.mail;

import com.adobe.pms.service.exception.PMTGenericException;

import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends one message per call through the first configured mail server, opening a new transport and
 * closing it each time.
 */
public class MailSender {
	private static Logger logger = LogManager.getLogger(MailSender.class.getName());

	private static Map<String, Integer> countMap = new ConcurrentHashMap<String, Integer>();
	private static volatile TransportEvent transportEvent = null;

	/**
	 * Returns silently when no server is configured. sendMessageWithListener throws in the same
	 * case.
	 */
	public static void sendMessage(MailImpl impl) throws Throwable {
		Transport connection = null;
		try {
			if (impl.getServers() == null || impl.getServers().length <= 0) {
				return;
			}

			Session session = getSession(impl);
			// Only servers[0] is used; later entries are never tried.
			connection = getConnection(impl.getServers()[0], session, impl);
			Message msg = impl.createMessage(session);
			connection.sendMessage(msg, msg.getAllRecipients());
		} finally {
			// A failure to close is only logged, so it cannot replace an exception thrown by the
			// send itself.
			if (connection != null)
				try {
					connection.close();
				} catch (Exception ex) {
					logger.error("exception while closing transport connection " + ex);
				}
		}
	}

	/**
	 * Synchronized so that sends through this method run one at a time, because the listener
	 * writes one shared static field. The field is cleared first, so the event of an earlier send
	 * is not taken for this one's; a caller that reads it holds the MailSender class lock from the
	 * send to the read.
	 */
	public static synchronized void sendMessageWithListener(MailImpl impl) throws Throwable {
		Transport connection = null;
		transportEvent = null;
		try {
			if (impl.getServers() == null || impl.getServers().length <= 0) {
				throw new PMTGenericException(com.adobe.pms.Messages.getString("NO_MAIL_SERVER"));
			}
			Session session = getSession(impl);
			connection = getConnection(impl.getServers()[0], session, impl);
			if (!connection.isConnected()) {
				logger.error("failed to connect mail server");
				throw new PMTGenericException(com.adobe.pms.Messages.getString("CONNECTION_FAILURE"));
			}
			// The listener is attached before sending so that the events for this message reach
			// it.
			connection.addTransportListener(transportListener);
			Message msg = impl.createMessage(session);
			connection.sendMessage(msg, msg.getAllRecipients());
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception ex) {
					logger.error("exception while closing transport connection " + ex);
				}
			}
		}
	}

	private static boolean shouldCloseConnection(MailImpl impl) {
		if (countMap.containsKey(impl.getConfigId())) {
			if (countMap.get(impl.getConfigId()) >= MailConstants.CONNECTION_RESET_THRESHOLD)
				return true;
		}
		return false;
	}

	private static void updateMailSentCount(MailImpl impl) {
		int count = 0;
		if (countMap.containsKey(impl.getConfigId())) {
			count = countMap.get(impl.getConfigId());
			countMap.put(impl.getConfigId(), count++);
		} else {
			countMap.put(impl.getConfigId(), count++);
		}
	}

	/**
	 * Connects with the server's host, port and credentials. MessagingExceptions other than
	 * authentication failures pass through unchanged.
	 */
	private static Transport getConnection(MailServer svr, Session session, MailImpl impl) throws MessagingException {
		Transport transport = session.getTransport(svr.getProtocol());
		try {
			transport.connect(svr.getHost(), svr.getPort(), svr.getUsername(), svr.getPassword());
		} catch (AuthenticationFailedException ex) {
			logger.error(ex);
			String msg = ex.getMessage();
			// An authentication failure with a null or empty message is replaced by one reading
			// "Authentication Failed", so callers always have text to show.
			if (msg == null || msg.length() == 0) {
				throw (new AuthenticationFailedException("Authentication Failed"));
			} else {
				throw ex;
			}
		}
		return transport;
	}

	/**
	 * Any exception from the server's session lookup is logged and thrown on to the caller.
	 */
	private static Session getSession(MailImpl impl) throws Exception {
		Session session = null;
		try {
			session = impl.getServers()[0].getSession();
		} catch (Exception e) {
			logger.error(e);
			throw e;
		}
		return session;
	}

	/**
	 * Every callback overwrites the one static transportEvent. getTransportEvent therefore reports
	 * the latest event of the last send through sendMessageWithListener, whether it was delivered,
	 * not delivered or partly delivered, or null while that event has not come yet.
	 */
	static TransportListener transportListener = new TransportListener() {

		@Override
		public void messageDelivered(TransportEvent e) {
			logger.info("mail sent");
			transportEvent = e;
		}

		@Override
		public void messageNotDelivered(TransportEvent e) {
			logger.info("mail failed");
			transportEvent = e;

		}

		@Override
		public void messagePartiallyDelivered(TransportEvent e) {
			logger.info("mail failed partialy");
			transportEvent = e;
		}
	};

	public static TransportEvent getTransportEvent() {
		return transportEvent;
	}

	public static void setTransportEvent(TransportEvent transportEvent) {
		MailSender.transportEvent = transportEvent;
	}

}
