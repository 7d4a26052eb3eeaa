package com.adobe.pms.cf;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Enum singleton holding the one HTTP client used for all calls to CF nodes, over http and https.
 * Connections are pooled and the client is thread-safe. https uses the JVM's trust store (the
 * javax.net.* system properties are honoured).
 */
public enum ColdFusionClient {
	INSTANCE;

	private final HttpClient httpClient = HttpClientBuilder.create().useSystemProperties()
			.setMaxConnTotal(200).setMaxConnPerRoute(20)
			.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(5000)
					.setConnectionRequestTimeout(5000).setSocketTimeout(300000).build())
			.build();

	public HttpClient getHttpClient() {
		return httpClient;
	}
}
