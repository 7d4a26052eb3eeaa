/*
 * Start, stop and restart lifecycle shared by services such as AuthenticationService.
 */
package com.adobe.pms.runtime;

public interface Service {

	public void startService();

	public void stopService();

	public void restartService();
}
