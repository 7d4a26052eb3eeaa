package com.adobe.pms;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stands in for System.out: every line printed is written to the log at INFO. The original stream
 * is kept and only used when the log itself prints to this stream, so a console appender that
 * follows System.out cannot loop.
 */
public class OutLogger extends PrintStream {

	private final Logger log;
	private final Level level;
	private final ByteArrayOutputStream line = new ByteArrayOutputStream();
	private boolean logging = false;

	public OutLogger(PrintStream original) {
		this(original, LogManager.getLogger(OutLogger.class), Level.INFO);
	}

	OutLogger(PrintStream original, Logger log, Level level) {
		super(original, true);
		this.log = log;
		this.level = level;
	}

	@Override
	public synchronized void write(int b) {
		if (logging) {
			super.write(b);
		} else if (b == '\n') {
			String text = line.toString();
			line.reset();
			logging = true;
			try {
				log.log(level, text.endsWith("\r") ? text.substring(0, text.length() - 1) : text);
			} finally {
				logging = false;
			}
		} else {
			line.write(b);
		}
	}

	@Override
	public synchronized void write(byte[] buf, int off, int len) {
		for (int i = off; i < off + len; i++) {
			write(buf[i]);
		}
	}
}
