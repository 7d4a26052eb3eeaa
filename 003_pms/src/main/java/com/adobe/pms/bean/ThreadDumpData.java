/*
 * Read-only holder for one thread's name, priority, state, group and full stack trace. Values come
 * only from deserialization, and priority is zero if the document lacks it.
 */
package com.adobe.pms.bean;

/**
 * One thread of a stored thread dump (thread_dumps/all_dumps).
 */
public class ThreadDumpData {

	private String threadName;
	private int priority;
	private String state;
	private String threadGroupName;
	private String threadFullStackTrace;

	public String getThreadName() {
		return threadName;
	}

	public int getPriority() {
		return priority;
	}

	public String getState() {
		return state;
	}

	public String getThreadGroupName() {
		return threadGroupName;
	}

	public String getThreadFullStackTrace() {
		return threadFullStackTrace;
	}
}
