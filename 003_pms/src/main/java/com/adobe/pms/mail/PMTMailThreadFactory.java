package com.adobe.pms.mail;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates the daemon threads of the mail executors, named after the given pattern and a running
 * number, e.g. "Mail-Task-Creator-1". Daemon threads do not keep the JVM alive.
 */
public class PMTMailThreadFactory implements ThreadFactory {

	private final String namePattern;
	private final AtomicInteger count = new AtomicInteger();

	public PMTMailThreadFactory(String namePattern) {
		this.namePattern = namePattern;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		Thread thread = new Thread(runnable, namePattern + "-" + count.incrementAndGet());
		thread.setDaemon(true);
		return thread;
	}
}
