package com.adobe.pms.shutdown;

import com.adobe.pms.PerformanceManagementServer;
import com.adobe.pms.config.Constants;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Waits for a stop request: the file PMS_HOME/pms.stop. Once a second it looks for the file; when
 * it appears, the file is deleted and the server is stopped (the process exits). A file left from
 * an earlier run is deleted when the listener starts.
 */
public class ShutdownListener extends Thread {

	static final Logger LOG = LogManager.getLogger(ShutdownListener.class);
	public static final String STOP_FILE_NAME = "pms.stop";
	private final File stopFile = new File(Constants.PMS_HOME, STOP_FILE_NAME);
	private volatile boolean listening = true;

	public ShutdownListener() {
		super("shutdown listener");
	}

	@Override
	public void run() {
		stopFile.delete();
		while (listening) {
			if (stopFile.exists()) {
				stopFile.delete();
				LOG.info("Stop requested through " + stopFile);
				PerformanceManagementServer.stop();
				return;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Ends the wait; called when the server stops for another reason.
	 */
	public void stopShutdownListener() {
		listening = false;
		if (Thread.currentThread() != this) {
			interrupt();
		}
	}
}
