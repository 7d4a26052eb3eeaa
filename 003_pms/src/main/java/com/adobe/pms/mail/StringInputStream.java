package com.adobe.pms.mail;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

/**
 * An input stream over the bytes of a text in a given charset; toString gives the text back.
 */
public class StringInputStream extends ByteArrayInputStream {

	private final String text;

	public StringInputStream(String text, String charset) throws UnsupportedEncodingException {
		super(text.getBytes(charset));
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
