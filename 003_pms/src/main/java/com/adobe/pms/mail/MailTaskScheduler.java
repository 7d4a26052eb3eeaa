/*
 * Keeps the mail scheduling state as one enum-wide singleton. start builds a one-thread scheduled
 * executor and runs an AlertFetcherTask one second after the call and then every 10 seconds. stop
 * cancels that periodic task but does not shut the executor down. The instance also holds
 * concurrent maps of Session and Transport objects keyed by string, and a static map of alert ids
 * that have already been mailed, which callers query and mark.
 */
package com.adobe.pms.mail;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.mail.Session;
import javax.mail.Transport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The schedular of java mail task has been defined here. An AlertFetcherTask is run every 10 seconds
 * to poll the alert collection for new alerts.
 * 
 */
public enum MailTaskScheduler {

	/**
	 * The only constant, so every caller shares the same maps, executor and task handle.
	 */
	INSTANCE;
	Map<String, Session> sessionPools = new ConcurrentHashMap<String, Session>();
	Map<String, Transport> transportConnection = new ConcurrentHashMap<String, Transport>();
	long startTime = System.currentTimeMillis();
	ScheduledFuture alertFetcherTask;
	ScheduledExecutorService schedulerService;
	/**
	 * Static and concurrent. An alert id is only ever put here with true, and nothing in this type
	 * removes it.
	 */
	private static Map<String ,Boolean> mailSentForAlerts  = new ConcurrentHashMap<String ,Boolean>();
	Logger logger = LogManager.getLogger(MailTaskScheduler.class);

	public void start() {
		logger.debug("started Mail Scheduler Task");
		try {
			// A single thread runs each poll in turn.
			schedulerService = Executors.newScheduledThreadPool(1, new PMTMailThreadFactory(MailConstants.THREAD_NAME_PATTERN));
			AlertFetcherTask fetchAlertTask = new AlertFetcherTask();
			alertFetcherTask = schedulerService.scheduleAtFixedRate(fetchAlertTask, 1, 10, TimeUnit.SECONDS);
		} catch (Throwable th) {
			// If start fails, alertFetcherTask stays null and stop does nothing.
			logger.error("Exception while starting mail scheduler task", th);
		}

	}

	public void stop() {
		if (null != alertFetcherTask) {
			// false lets a poll that is already running finish instead of interrupting it.
			alertFetcherTask.cancel(false);
			logger.debug("stopped Mail Scheduler Task");
		}
	}

	public Map getSessionPools() {
		return sessionPools;
	}

	/**
	 * Replaces the whole map rather than copying entries into it.
	 */
	public void setSessionPools(Map sessionPools) {
		this.sessionPools = sessionPools;
	}

	public Map getTransportConnection() {
		return transportConnection;
	}

	public void setTransportConnection(Map transportConnection) {
		this.transportConnection = transportConnection;
	}
	public boolean isMailSentForAlert(String alertId){
		// containsKey stops get's null from being unboxed for an unknown id, which would throw
		// NullPointerException.
		return mailSentForAlerts.containsKey(alertId) && mailSentForAlerts.get(alertId);
		
	}
	public void updateMailSentAlert(String alertId){
		mailSentForAlerts.put(alertId, true);
		
	}
	

}
