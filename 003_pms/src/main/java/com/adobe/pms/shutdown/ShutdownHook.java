package com.adobe.pms.shutdown;

import com.adobe.pms.PerformanceManagementServer;

/**
 * Runs on JVM shutdown (for example on SIGTERM) and stops the services without calling
 * System.exit again.
 */
public class ShutdownHook extends Thread {

	@Override
	public void run() {
		PerformanceManagementServer.setIsExecutedFromShutdownhook(true);
		PerformanceManagementServer.stop();
	}
}
