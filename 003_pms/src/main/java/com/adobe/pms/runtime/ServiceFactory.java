/*
 * Static registry: each setter stores one shared service instance and each getter returns it, or
 * null until it has been set. The fields are plain statics with no synchronisation, so set them
 * before any thread that reads them starts.
 */
package com.adobe.pms.runtime;

import com.adobe.pms.discovery.MultiCastService;

/**
 * Holds the services that PerformanceManagementServer creates at start-up.
 */
public class ServiceFactory {

	private static ConfigService configService;
	private static DeploymentService deploymentService;
	private static AuthenticationService authService;
	private static MultiCastService multiCastService;

	private ServiceFactory() {
	}

	public static ConfigService getConfigService() {
		return configService;
	}

	public static void setConfigService(ConfigService configService) {
		ServiceFactory.configService = configService;
	}

	public static DeploymentService getDeploymentService() {
		return deploymentService;
	}

	public static void setDeploymentService(DeploymentService deploymentService) {
		ServiceFactory.deploymentService = deploymentService;
	}

	/**
	 * AuthorizationFilter reads this on every non-public request, so it must be set before the
	 * container begins serving.
	 */
	public static AuthenticationService getAuthService() {
		return authService;
	}

	public static void setAuthService(AuthenticationService authService) {
		ServiceFactory.authService = authService;
	}

	public static MultiCastService getMultiCastService() {
		return multiCastService;
	}

	public static void setMultiCastService(MultiCastService multiCastService) {
		ServiceFactory.multiCastService = multiCastService;
	}
}
