package com.adobe.pms.runtime;

import com.adobe.pms.config.PMTConfig;

import java.net.InetAddress;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Measures the start-up and reports it, with the address of the dashboard, in the log.
 */
public class StartupService {

	static final Logger LOG = LogManager.getLogger(StartupService.class);
	private static long startTime;
	private static long endTime;

	private StartupService() {
	}

	public static void setStartTime() {
		startTime = System.currentTimeMillis();
	}

	public static void setEndTime() {
		endTime = System.currentTimeMillis();
	}

	public static void printStartupTime() {
		LOG.info(Messages.getString("StartupService.startup_time"), endTime - startTime);
	}

	/**
	 * Host and port as InstanceDao gives them to the CF nodes: the configured host, or the local
	 * address when it is empty or 0.0.0.0. https when the HTTPS listener is in use.
	 */
	public static void printDashboardUrl() {
		ConfigService configService = ServiceFactory.getConfigService();
		PMTConfig pmsConfig = configService.getPMSConfig();
		String host = pmsConfig.getUndertowHost();
		if (host == null || host.isEmpty() || host.contains("0.0.0.0")) {
			try {
				host = InetAddress.getLocalHost().getHostAddress();
			} catch (Exception e) {
				host = "127.0.0.1";
			}
		}
		LOG.info(Messages.getString("StartupService.dashboard_url"), (configService.isSSLEnabled() ? "https" : "http")
				+ "://" + host + ":" + pmsConfig.getUndertowHttpPort() + "/");
	}
}
