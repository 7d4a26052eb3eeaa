package com.adobe.pms.mail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.mail.internet.MimeUtility;

/**
 * A read-only data source over a text, used for the body parts of a mail. The text is encoded in
 * the given charset, or in the default mail charset when none is given.
 */
public class StringDataSource implements DataSource {

	private final String text;
	private final String contentType;
	private final String charset;

	public StringDataSource(String text, String contentType, String charset) {
		this.text = text == null ? "" : text;
		this.contentType = contentType;
		this.charset = charset == null ? MimeUtility.getDefaultJavaCharset() : MimeUtility.javaCharset(charset);
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return new StringInputStream(text, charset);
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		throw new IOException("StringDataSource is read-only");
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public String getName() {
		return "StringDataSource";
	}
}
