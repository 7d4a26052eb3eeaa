package com.adobe.pms;

import java.io.PrintStream;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;

/**
 * Stands in for System.err: every line printed is written to the log at ERROR.
 */
public class ErrorLogger extends OutLogger {

	public ErrorLogger(PrintStream original) {
		super(original, LogManager.getLogger(ErrorLogger.class), Level.ERROR);
	}
}
