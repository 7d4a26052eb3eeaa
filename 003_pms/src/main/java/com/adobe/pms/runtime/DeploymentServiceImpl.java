package com.adobe.pms.runtime;

import com.adobe.pms.UndertowServer;
import com.adobe.pms.shutdown.ShutdownListener;

import javax.servlet.ServletException;

/**
 * Runs the Undertow container. configure() deploys the REST servlet (/pms), the index page (/)
 * and the static files (/assets); startService() opens the listener.
 */
public class DeploymentServiceImpl implements DeploymentService {

	private final UndertowServer undertowServer = new UndertowServer();

	@Override
	public void configure() throws ServletException {
		undertowServer.configure();
	}

	@Override
	public void setShutdownListener(ShutdownListener listener) {
		undertowServer.setShutdownListener(listener);
	}

	@Override
	public void startService() {
		undertowServer.startContainer();
	}

	@Override
	public void stopService() {
		undertowServer.stopContainer();
	}
}
