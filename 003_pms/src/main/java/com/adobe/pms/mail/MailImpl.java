/*
 * Holds the settings for one outgoing mail and builds a JavaMail message from them. Settings
 * include addresses, subject, extra headers, content type, charset, SMTP credentials and
 * connection options. Callers fill the fields through setters, add body text with addPart and
 * extra headers with setHeader, then call createMessage with a Session to get an SMTPMessage.
 * validateServers copies the default credentials, timeout, port and TLS/SSL flags onto each
 * MailServer, so setServers must be called first. The address setters re-encode display names with
 * the charset current at that moment, so the charset should be set before the addresses. clear
 * resets the message fields so the object can be reused.
 */
package com.adobe.pms.mail;

import com.adobe.pms.updatedetails.PasswordUtil;
import com.sun.mail.smtp.SMTPMessage;

import javax.activation.DataHandler;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.smime.SMIMECapability;
import org.bouncycastle.asn1.smime.SMIMECapabilityVector;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class MailImpl {

	private static final String BC = "BC";

	/**
	 * Alert ids carried along with this mail; the getter hands back this same list object, so
	 * changes made by the caller show up here.
	 */
	private List<String> alertIds = new ArrayList<String>();

	private String configId;

	private static final String AES256_CBC = "AES256_CBC";

	private static final String AES192_CBC = "AES192_CBC";

	private static final String RC2_CBC = "RC2_CBC";

	private static final String DES_EDE3_CBC = "DES_EDE3_CBC";

	private static final String AES128_CBC = "AES128_CBC";

	protected MailServer[] servers;

	/**
	 * Base MIME type without parameters; addPart uses it when a part is added with a null type,
	 * and a content type that fails to parse resets it to text/plain.
	 */
	protected String mimetype = "text/plain";

	/**
	 * Charset used for parts added without one, for the subject in createMessage, and for
	 * re-encoding display names in the address setters.
	 */
	protected String charset = null;

	/**
	 * Full content type string including parameters; createMessage applies it only when the body
	 * has exactly one part.
	 */
	protected String contentType = null;

	protected InternetAddress sender = null;

	protected InternetAddress[] replyTo = null;

	protected InternetAddress[] recipient = null;

	protected InternetAddress[] cc = null;

	protected InternetAddress[] bcc = null;

	/**
	 * Becomes the SMTP envelope sender in createMessage, which can differ from the From header set
	 * from sender.
	 */
	protected String failTo = null;

	protected String subject = null;

	protected String username = null;

	protected String password = null;
	
	protected String messageId = null;

	/**
	 * -1 means not set; validateServers copies timeout and port only when they differ from -1 and
	 * the server's own value is still -1.
	 */
	protected int timeout = -1;

	protected int port = -1;

	/**
	 * Null leaves each server's TLS and SSL flags as they are; a non-null value overwrites them on
	 * every server in validateServers.
	 */
	protected Boolean useTLS = null;

	protected Boolean useSSL = null;

	/**
	 * MimeBodyPart objects in the order addPart added them; createMessage picks the message layout
	 * from how many there are.
	 */
	protected Vector bodyparts = new Vector();

	/**
	 * Header objects built by setHeader, with their values already MIME-encoded; createMessage
	 * adds them in insertion order.
	 */
	protected ArrayList headers = new ArrayList();

	/**
	 * -1 means no wrap limit; addPart substitutes this value when it is called with a wrap of -1.
	 */
	protected int wrapText = -1;

	protected boolean debug = false;

	private boolean multipart = false;

	protected Boolean sign = null;

	protected Boolean encrypt = null;

	protected String recipientCert = null;

	protected String encryptionAlgorithm = null;

	protected String keystoreFile = null;

	protected String keyalias = null;

	protected String keystorePassword = null;

	protected String keyPassword = null;
	private static final String JKS_TYPE = "jks";
	private static final String PKCS12_TYPE = "pkcs12";
	Logger logger	=LogManager.getLogger(AlertFetcherTask.class);

	/**
	 * Built once when the class loads and shared by every instance.
	 */
	private static SMIMECapabilityVector capabilities = new SMIMECapabilityVector();

	static {
		// Registers the BouncyCastle provider with the JCA, which makes it available under the
		// provider name held in BC.
		Security.addProvider(new BouncyCastleProvider());
		capabilities.addCapability(SMIMECapability.dES_EDE3_CBC);
		// RC2 is listed with a 128-bit key size; the other two entries carry no key size.
		capabilities.addCapability(SMIMECapability.rC2_CBC, 128);
		capabilities.addCapability(SMIMECapability.dES_CBC);
	}

	public MailImpl() {
	}

	/**
	 * Unlike setSender and setRecipient, this constructor stores the addresses without re-encoding
	 * their display names, and it leaves cc, bcc and replyTo null.
	 */
	public MailImpl(String charset, String contentType, InternetAddress sender,
			InternetAddress[] recipient, String subject, String username,
			String password, int port, Boolean useTLS, Boolean useSSL) {
		this.charset = charset;
		this.contentType = contentType;
		this.sender = sender;
		this.recipient = recipient;
		this.username = username;
		this.password = password;
		this.port = port;
		this.useTLS = useTLS;
		this.useSSL = useSSL;
		this.subject = subject;
	}

	/**
	 * Get the configId.
	 * 
	 * @return the configId as java.lang.String.
	 */

	public String getConfigId() {
		return configId;
	}

	/**
	 * Set the configId.
	 * 
	 * @param configId
	 *            as a java.lang.String.
	 */

	public void setConfigId(String configId) {
		this.configId = configId;
	}

	/**
	 * Get the alert ids.
	 * 
	 * @return the alert ids as a list of java.lang.String.
	 */

	public List<String> getAlertId() {
		return alertIds;
	}

	/**
	 * Set the alert ids.
	 * 
	 * @param ids
	 *            as a list of java.lang.String.
	 */

	public void setAlertId(List<String> ids) {
		this.alertIds = ids;
	}

	/**
	 * Sets the content type with specific charset.
	 * 
	 * @param typeString
	 *            the content type to use
	 * @param cs
	 *            the charset to use if the content type has none
	 */
	public void setContentType(String typeString, String cs) {
		// Example: for ("text/html", "UTF-8") the result is mimetype text/html, contentType
		// "text/html; charset=UTF-8" and charset UTF-8. For ("text/html; charset=ISO-8859-1",
		// "UTF-8"), the charset already inside the type string takes precedence, so charset
		// becomes ISO-8859-1.
		String csParam = null;
		try {
			ContentType ct = new ContentType(typeString);
			this.mimetype = ct.getBaseType();
			csParam = ct.getParameter("charset");
			if ((csParam == null) && (cs != null)) {
				ct.setParameter("charset", cs);
			}
			this.contentType = ct.toString();
		} catch (ParseException e) {
			this.mimetype = "text/plain";
			this.contentType = "text/plain";
		}
		if (csParam != null) {
			this.charset = csParam;
		} else if (cs != null) {
			this.charset = cs;
		}
	}

	/**
	 * Returns the content type used for this mail.
	 * 
	 * @return contentType the contentType of this mail
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * Get the servers.
	 * 
	 * @return the servers as a com.adobe.pms.mail.MailServer[].
	 */

	public MailServer[] getServers() {
		return servers;
	}

	/**
	 * Set the servers.
	 * 
	 * @param servers
	 *            as a com.adobe.pms.mail.MailServer[].
	 */

	public void setServers(MailServer[] servers) {
		this.servers = servers;
	}

	public void validateServers() {
		// Precondition: servers must have been set, because the loop reads its length.
		for (int i = 0; i < servers.length; i++) {
			MailServer host = servers[i];
			// The username and password are copied only together, and only when both are missing
			// on the host; a host that has a password but no username receives neither.
			if (username != null && host.getUsername() == null) {
				if (password != null && host.getPassword() == null) {
					host.setUsername(username);
					host.setPassword(password);
				}
			}
			if (timeout != -1 && host.getTimeout() == -1) {
				host.setTimeout(timeout);
			}
			if (port != -1 && host.getPort() == -1) {
				host.setPort(port);
			}
			if (useTLS != null) {
				host.setUseTLS(useTLS.booleanValue());
			}
			if (useSSL != null) {
				host.setUseSSL(useSSL.booleanValue());
			}
		}
	}

	public void setSender(InternetAddress s) {
		// encodePersonalInfo changes the passed address object in place and returns that same
		// object.
		sender = encodePersonalInfo(s);
	}

	public InternetAddress getSender() {
		return sender;
	}

	public void setRecipient(InternetAddress[] r) {
		recipient = encodePersonalInfo(r);
	}

	/**
	 * Get the useTLS.
	 * 
	 * @return the useTLS as a boolean.
	 */

	public Boolean getUseTLS() {
		return useTLS;
	}

	/**
	 * Set the useTLS.
	 * 
	 * @param useTLS
	 *            as a boolean.
	 */

	public void setUseTLS(boolean useTLS) {
		this.useTLS = useTLS;
	}

	/**
	 * Get the useSSL.
	 * 
	 * @return the useSSL as a boolean.
	 */

	public Boolean getUseSSL() {
		return useSSL;
	}

	/**
	 * Set the useSSL.
	 * 
	 * @param useSSL
	 *            as a boolean.
	 */

	public void setUseSSL(boolean useSSL) {
		this.useSSL = useSSL;
	}

	public void setWrapText(int limit) {
		wrapText = limit;
	}

	/**
	 * Get the recipient.
	 * 
	 * @return the recipient as a javax.mail.internet.InternetAddress[].
	 */

	public InternetAddress[] getRecipient() {
		return recipient;
	}

	public void setCc(InternetAddress[] r) {
		cc = encodePersonalInfo(r);
	}

	public InternetAddress[] getCc() {
		return cc;
	}

	public void setBcc(InternetAddress[] r) {
		bcc = encodePersonalInfo(r);
	}

	public InternetAddress[] getBcc() {
		return bcc;
	}

	public void setReplyTo(InternetAddress[] addr) {
		replyTo = encodePersonalInfo(addr);
	}

	public InternetAddress[] getReplyTo() {
		return replyTo;
	}

	public void setFailTo(String s) {
		failTo = s;
	}

	public String getFailTo() {
		return failTo;
	}

	public void setSubject(String s) {
		subject = s;
	}

	public String getSubject() {
		return subject;
	}

	public void setUsername(String s) {
		username = s;
	}

	/**
	 * Get the username.
	 * 
	 * @return the username as a java.lang.String.
	 */

	public String getUsername() {
		return username;
	}

	public void setPassword(String p) {
		password = p;
	}

	public void setPassword(String p, boolean encrypted) {
		password = p;
		if (encrypted) {
			// With the flag set, the stored value is the decrypted result from PasswordUtil, not
			// the string passed in.
			password = PasswordUtil.decryptPassword(password);
		}
	}

	/**
	 * Get the password.
	 * 
	 * @return the password as a java.lang.String.
	 */

	public String getPassword() {
		return password;
	}

	/**
	 * Get the timeout.
	 * 
	 * @return the timeout as a int.
	 */

	public int getTimeout() {
		return timeout;
	}

	/**
	 * Set the timeout.
	 * 
	 * @param timeout
	 *            as a int.
	 */

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Get the port.
	 * 
	 * @return the port as a int.
	 */

	public int getPort() {
		return port;
	}

	/**
	 * Set the message id.
	 * 
	 * @param messageId
	 *            as a java.lang.String.
	 */

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
	
	
	/**
	 * Set the port.
	 * 
	 * @param port
	 *            as a int.
	 */

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Set the debug flag.
	 * 
	 * @param d
	 *            the new debug value.
	 */
	public void setDebug(boolean d) {
		this.debug = d;
	}

	public boolean isDebug() {
		return debug;
	}

	/**
	 * Get the multipart property.
	 * 
	 * @return the multipart as a boolean.
	 */

	public boolean isMultipart() {
		return multipart;
	}

	/**
	 * Set the multipart.
	 * 
	 * @param multipart
	 *            as a boolean.
	 */

	public void setMultipart(boolean multipart) {
		this.multipart = multipart;
	}

	/**
	 * Parses a comma-separated address list in non-strict mode. A parse error yields null instead
	 * of an exception, so callers such as setHeader must be prepared for null.
	 */
	public static InternetAddress[] parseInternetAddresses(String addr) {
		InternetAddress[] rs = null;
		try {
			rs = InternetAddress.parse(addr, false);
		} catch (AddressException ex) {
			rs = null;
		}
		return rs;
	}

	public void setEncrypt(Boolean encrypt) {
		this.encrypt = encrypt;
	}

	public Boolean getEncrypt() {
		return encrypt;
	}

	public void setRecipientCert(String recipientCert) {
		this.recipientCert = recipientCert;
	}

	public String getRecipientCert() {
		return recipientCert;
	}

	public void setEncryptionAlgorithm(String encryptionAlgorithm) {
		this.encryptionAlgorithm = encryptionAlgorithm;
	}

	public String getEncryptionAlgorithm() {
		return encryptionAlgorithm;
	}

	public void setSign(Boolean sign) {
		this.sign = sign;
	}

	public Boolean getSign() {
		return sign;
	}

	public void setKeystoreFile(String keystoreFile) {
		this.keystoreFile = keystoreFile;
	}

	public String getKeystoreFile() {
		return keystoreFile;
	}

	public void setKeyalias(String keyalias) {
		this.keyalias = keyalias;
	}

	public String getKeyalias() {
		return keyalias;
	}

	public void setKeystorePassword(String keystorePassword) {
		this.keystorePassword = keystorePassword;
	}

	public String getKeystorePassword() {
		return keystorePassword;
	}

	public void setKeyPassword(String keyPassword) {
		this.keyPassword = keyPassword;
	}

	public String getKeyPassword() {
		return keyPassword;
	}

	public Message createMessage(Session session) throws MessagingException {

		// Example: with charset UTF-8 and no content type, the message uses "text/plain;
		// charset=UTF-8".
		if (charset != null && contentType == null) {
			contentType = "text/plain; charset=" + charset;
		}

		// The message is created as an SMTPMessage, which makes the cast needed for the envelope
		// sender below valid.
		MimeMessage message = new SMTPMessage(session);
		message.setFrom(sender);

		if (replyTo != null) {
			message.setReplyTo(replyTo);
		}
		if (failTo != null) {
			SMTPMessage sMessage = (SMTPMessage) message;
			sMessage.setEnvelopeFrom(failTo);
		}
		if (recipient != null) {
			message.setRecipients(Message.RecipientType.TO, recipient);
		}
		if (cc != null) {
			message.setRecipients(Message.RecipientType.CC, cc);
		}
		if (bcc != null) {
			message.setRecipients(Message.RecipientType.BCC, bcc);
		}

		if (this.subject != null) {
			try {
				// If setting the subject fails, the error is logged and the message is built
				// without a subject instead of being aborted.
				message.setSubject(encodeIfJapanese(subject),charset);
			} catch (MessagingException ex) {
				logger.error("exception while setting subject",ex);
			}
		}
		message.setSentDate(new Date());

		Header contentTransferEncoding = null;
		// Custom headers are added before the content is set. Any Content-Transfer-Encoding among
		// them is remembered so it can be applied again after setContent.
		for (int i = 0; i < headers.size(); i++) {
			Header header = (Header) headers.get(i);
			message.addHeader(header.getName(), header.getValue());
			if (header.getName().equalsIgnoreCase("Content-Transfer-Encoding")) {
				contentTransferEncoding = header;
			}
		}

		// Two or more parts become a multipart/alternative in the order they were added, so a
		// plain part added before an HTML part makes the HTML part the last alternative.
		if (bodyparts.size() > 1) {
			MimeMultipart alternative = new MimeMultipart("alternative");
			List<BodyPart> inlineBodyParts = new ArrayList<BodyPart>();
			for (int i = 0; i < bodyparts.size(); i++) {
				BodyPart part = (BodyPart) bodyparts.elementAt(i);
				String header[] = part.getHeader("Content-Type");
				if (inlineBodyParts.size() > 0 && header != null
						&& header.length > 0) {
					ContentType partContentType = new ContentType(header[0]);
					if (partContentType.match("text/html")) {
						MimeMultipart related = new MimeMultipart("related");
						related.addBodyPart(part);
						part = new MimeBodyPart();
						for (BodyPart inlineBodyPart : inlineBodyParts) {
							related.addBodyPart(inlineBodyPart);
						}
						part.setContent(related);
					}
				}
				alternative.addBodyPart(part);
			}
			message.setContent(alternative);
		} else if (bodyparts.size() == 1) {
			try {
				BodyPart bodyPart = (BodyPart) bodyparts
						.elementAt(0);
				String cType = contentType;
				if (cType == null || cType.trim().isEmpty()) {
					cType = bodyPart.getContentType();
				}
				message.setContent(bodyPart.getContent(), cType);
				if (contentTransferEncoding != null) {
					// setContent drops the Content-Transfer-Encoding header, so the value from the
					// custom headers is set again here.
					message.setHeader("Content-Transfer-Encoding",contentTransferEncoding.getValue());
				}
			} catch (Exception e) {
				// Any failure in the single-part branch is rethrown as a MessagingException that
				// carries only the original message text.
				throw new MessagingException(e.getMessage());
			}
		} else {
			// A message with no body parts is rejected, so addPart must be called at least once
			// before createMessage.
			throw new MessagingException("missing body for message");
		}

		// saveChanges assigns a generated Message-ID, which is why a caller-supplied id is set
		// afterwards and replaces it.
		message.saveChanges();

		if (messageId != null) {
			message.setHeader("Message-ID", messageId);
		}

		return message;
	}
	
	// Only ISO-2022-JP subjects are B-encoded; other charsets pass through unchanged
	private String encodeIfJapanese(String input){
		if(!"ISO-2022-JP".equalsIgnoreCase(charset)){
			return(input);
		}
		try {
			// Produces a base64 encoded-word in the charset, which keeps the subject header
			// ASCII-only.
			return(MimeUtility.encodeText(input, charset, "B"));
		} catch (UnsupportedEncodingException e) {
			return(input);
		}
	}

	protected void finalize() throws Throwable {
		try {
			this.clear();
		} finally {
			super.finalize();
		}
	}

	/**
	 * configId, alertIds, servers, failTo, messageId, timeout, port and all signing and key fields
	 * are not reset, so they carry over when the object is reused.
	 */
	public void clear() {
		this.mimetype = "text/plain";
		this.charset = null;
		this.contentType = null;
		this.sender = null;
		this.replyTo = null;
		this.recipient = null;
		this.cc = null;
		this.bcc = null;
		this.subject = null;
		this.username = null;
		this.password = null;
		this.bodyparts.clear();
		this.headers.clear();
		this.useSSL = null;
		this.useTLS = null;
		this.wrapText = -1;
		this.debug = false;
		this.multipart = false;
	}

	/**
	 * Resolves the charset, type and wrap limit against the instance defaults, then wraps the text
	 * in a MimeBodyPart. Example: type "text/html", cs null and charset UTF-8 give a part typed
	 * "text/html; charset=UTF-8". A charset already present in type overrides cs.
	 */
	public void addPart(String text, String type, String cs, int wrap)
			throws MessagingException, UnsupportedEncodingException {
		if (cs == null) {
			cs = this.charset;
		}
		if (type == null) {
			type = this.mimetype;
		}
		ContentType ct;
		try {
			ct = new ContentType(type);
			String csParam = ct.getParameter("charset");
			if (csParam == null && cs != null) {
				ct.setParameter("charset", cs);
			}
			if (csParam != null) {
				cs = csParam;
			}
		} catch (ParseException e) {
			// An unparsable type becomes text/plain without a charset parameter, but cs is still
			// handed to the data source.
			ct = new ContentType("text/plain");
		}

		if (wrap == -1) {
			wrap = wrapText;
		}

		// adding to body i.e. bodyparts vector
		MimeBodyPart mbp = new MimeBodyPart();
		mbp.setHeader("Content-Type", ct.toString());
		mbp.setDataHandler(new DataHandler(new StringDataSource(text, ct
				.toString(), cs)));
		bodyparts.add(mbp);
		// Adding the second part switches the multipart flag on; clear is the only method here
		// that switches it back off.
		if (bodyparts.size() > 1) {
			setMultipart(true);
		}
	}

	public String getBody() throws MessagingException, IOException {
		String body = null;
		// Reads only the first part, so at least one part must have been added. A non-text first
		// part yields null.
		BodyPart bp = (BodyPart) bodyparts.get(0);
		if (bp != null && bp.isMimeType("text/*")) {
			Object content = bp.getContent();
			if (content instanceof String) {
				body = (String) content;
			} else if (content instanceof StringInputStream) {
				StringInputStream sin = (StringInputStream) content;
				body = sin.toString();
			}
		}
		return body;
	}

	public String[] getBodyParts() throws MessagingException, IOException {
		int num = bodyparts.size();
		if (num == 0) {
			return null;
		}
		// Indices match the order of bodyparts; non-text parts leave their slot null, and an empty
		// list returns null rather than an empty array.
		String parts[] = new String[num];
		for (int i = 0; i < num; i++) {
			BodyPart bp = (BodyPart) bodyparts.get(i);
			if (bp != null && bp.isMimeType("text/*")) {
				Object content = bp.getContent();
				if (content instanceof String) {
					parts[i] = (String) content;
				} else if (content instanceof StringInputStream) {
					StringInputStream sin = (StringInputStream) content;
					parts[i] = sin.toString();
				}
			}
		}
		return parts;
	}

	public String[] getBodyTypes() throws MessagingException {
		int num = bodyparts.size();
		if (num == 0) {
			return null;
		}
		String types[] = new String[num];
		for (int i = 0; i < num; i++) {
			BodyPart bp = (BodyPart) bodyparts.get(i);
			if (bp != null && bp.isMimeType("text/*")) {
				types[i] = bp.getContentType();
			}
		}
		return types;
	}

	public int getBodyPartsSize() {
		return bodyparts.size();
	}

	public void setHeader(String name, String value)
			throws MessagingException, UnsupportedEncodingException {

		// Reply-To is parsed into addresses instead of being stored as a header; an unparsable
		// value sets replyTo to null.
		if (name.equalsIgnoreCase("reply-to")) {
			setReplyTo(parseInternetAddresses(value));
		} else if (name.equalsIgnoreCase("content-type")) {
			// Content-Type replaces the contentType field rather than adding a header, so
			// createMessage uses it for a single-part body.
			contentType = MimeUtility.encodeText(value);
		} else {
			// Other names are appended as headers without checking for duplicates. Non-ASCII
			// values are turned into encoded-words, while ASCII values stay unchanged.
			Header h = new Header(name, MimeUtility.encodeText(value));
			headers.add(h);
		}
	}

	public Header[] getHeaders() throws MessagingException {
		// Returns a new array, although it holds the same Header objects as the internal list.
		Header[] ret = new Header[headers.size()];
		headers.toArray(ret);
		return ret;
	}

	private InternetAddress[] encodePersonalInfo(InternetAddress addresses[]) {
		if (addresses == null) {
			return null;
		}
		for (int i = 0; i < addresses.length; i++) {
			try {
				// Re-sets each display name in the current charset so that non-ASCII names are
				// encoded. If the charset is unsupported, the exception is swallowed and the
				// remaining addresses are still processed.
				addresses[i].setPersonal(addresses[i].getPersonal(), charset);
			} catch (UnsupportedEncodingException e) {
				;
			}
		}
		return addresses;
	}

	private InternetAddress encodePersonalInfo(InternetAddress address) {
		if (address == null) {
			return null;
		}
		try {
			address.setPersonal(address.getPersonal(), charset);
		} catch (UnsupportedEncodingException e) {
			;
		}
		return address;
	}

	public static class UnrecoverablePublicKeyException extends Exception {
		private static final long serialVersionUID = 1L;
		public String msg;

		public UnrecoverablePublicKeyException(Throwable e) {
			super(e);
		}

		/**
		 * This constructor stores the text only in the public msg field; the exception itself gets
		 * no message or cause, so getMessage returns null.
		 */
		public UnrecoverablePublicKeyException(String msg) {
			this.msg = msg;
		}
	}

	public static class UnrecoverablePrivateKeyException extends Exception {
		private static final long serialVersionUID = 1L;

		public UnrecoverablePrivateKeyException(Throwable e) {
			super(e);
		}

	}

	public static class MailSignException extends Exception {
		private static final long serialVersionUID = 1L;

		public MailSignException(Throwable e) {
			super(e);
		}
	}

	public static class MailEncryptionException extends Exception {
		private static final long serialVersionUID = 1L;

		public MailEncryptionException(Throwable e) {
			super(e);
		}
	}
}
