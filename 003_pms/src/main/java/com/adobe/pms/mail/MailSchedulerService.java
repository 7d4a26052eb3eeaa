package com.adobe.pms.mail;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs the mail tasks that the AlertFetcherTask creates, apart from the fetching thread, so a slow
 * mail server does not hold up the polling of alerts.
 */
public enum MailSchedulerService {

	INSTANCE;
	private final ExecutorService executor = Executors.newFixedThreadPool(5, new PMTMailThreadFactory("Mail-Sender"));

	public Future submit(MailTask task) {
		return executor.submit(task);
	}
}
