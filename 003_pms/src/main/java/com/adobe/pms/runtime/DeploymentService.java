package com.adobe.pms.runtime;

import com.adobe.pms.shutdown.ShutdownListener;

import javax.servlet.ServletException;

/**
 * The web container serving the REST API, the index page and the static files.
 */
public interface DeploymentService {

	public void configure() throws ServletException;

	public void setShutdownListener(ShutdownListener listener);

	public void startService();

	public void stopService();
}
