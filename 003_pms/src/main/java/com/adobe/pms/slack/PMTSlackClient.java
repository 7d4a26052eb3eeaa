/*
 * Keeps one shared Apache async HTTP client inside a single-instance enum and uses it to POST JSON
 * payloads to webhook URLs. The constructor builds and starts the client through
 * createPMTSlackClient, whose connection manager routes every host lookup through a resolver that
 * checks each address with NetworkUtil. sendMessageToSlackChannel returns at once and records the
 * outcome on the given notifications through PMTAlertNotificationUtil, while sendPingPayload
 * blocks on the request's future up to a timeout. After closeClient, createPMTSlackClient must run
 * again before either send method, since both read the client field directly.
 */
package com.adobe.pms.slack;

import com.adobe.pms.alerts.NotificationType;
import com.adobe.pms.alerts.PMTAlertNotificationUtil;
import com.adobe.pms.bean.Notification;
import com.adobe.pms.security.NetworkUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.conn.DnsResolver;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.nio.reactor.ConnectingIOReactor;
import org.apache.http.nio.reactor.IOReactorException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum PMTSlackClient {

	/**
	 * The JVM creates this single constant once, on first use of the enum, so the constructor and
	 * the client build run once.
	 */
	INSTANCE;

	/**
	 * Null until createPMTSlackClient succeeds, and null again after closeClient.
	 */
	private CloseableHttpAsyncClient client;

	Logger logger = LogManager.getLogger(PMTSlackClient.class);

	public static String  FLAGNAME = "slack";

	private PMTSlackClient(){
		try {
			this.createPMTSlackClient();
		} catch (IOReactorException e) {
			// The failure is only logged, so the client field stays null.
			logger.warn("Monitoring Service: Unable to start slack service",e);
		}
	}


	public void createPMTSlackClient() throws IOReactorException {

		// While a client exists, further calls do nothing.
		if(client == null) {
			ConnectingIOReactor ioReactor = new DefaultConnectingIOReactor();

			// Passing the resolver here makes every connection in the pool resolve its host
			// through it.
			PoolingNHttpClientConnectionManager cm = new PoolingNHttpClientConnectionManager(
					ioReactor, null, new SafeDnsResolver());
			client = HttpAsyncClients.custom().setConnectionManager(cm)
					.build();

			// The async client processes no requests until started.
			client.start();
		}

	}

	// Rejects hosts that resolve to any address deemed unsafe as an external destination
	private static final class SafeDnsResolver implements DnsResolver {

		@Override
		public InetAddress[] resolve(String host) throws UnknownHostException {
			// A host that cannot be resolved at all throws UnknownHostException from here.
			InetAddress[] allAddresses = InetAddress.getAllByName(host);

			// One flagged address rejects the whole host, even if the other addresses it resolves
			// to pass the check.
			for (InetAddress address : allAddresses) {
				if (NetworkUtil.isUnsafeExternalDestination(address)) {
					throw new UnknownHostException("Unable to resolve destination host.");
				}
			}

			return allAddresses;
		}
	}

	public static PMTSlackClient getPMTSlackClient() {
		return INSTANCE;
	}

	public void closeClient() throws IOException {

		if(client!=null){
			client.close();
			// Clearing the field lets createPMTSlackClient build a fresh client later.
			client=null;
		}

	}

	/**
	 * 
	 * @param webHookURL
	 * @param message
	 * @param notifications
	 * @throws UnsupportedEncodingException
	 */
	public void sendMessageToSlackChannel(final String webHookURL,final String message,final List<Notification> notifications) throws UnsupportedEncodingException
	{
		HttpPost httpPost = new HttpPost(webHookURL);
		StringEntity messageEntity = new StringEntity(message, "UTF-8");

		httpPost.setEntity(messageEntity);
		httpPost.setHeader("Content-type", "application/json");
		// execute returns without waiting, and exactly one of the three callback methods runs
		// later.
		client.execute(httpPost,new FutureCallback<HttpResponse>() {

			@Override
			public void failed(Exception exception) {
				// The exception's message is stored as the failure detail on each notification.
				PMTAlertNotificationUtil.updateNotificationWithFailure(FLAGNAME, notifications, exception.getMessage(), "SLACK_FAILED.message",NotificationType.SlackNotification);
				logger.error("Alert notification to slack failed:"+exception);
			}

			@Override
			public void completed(HttpResponse response) {
				// Any status but 200, such as 404 or 403 for a revoked web hook, is a failure.
				if (response.getStatusLine().getStatusCode() != 200) {
					// Non-200 replies go through the failure path, so the status line, e.g.
					// "HTTP/1.1 404 Not Found", becomes the failure detail.
					failed(new IOException(response.getStatusLine().toString()));
					return;
				}
				try {
					PMTAlertNotificationUtil.updateNotificationWithSuccess(FLAGNAME, notifications, "", "SLACK_SUCCESS.message",NotificationType.SlackNotification);
				} catch (UnsupportedOperationException e) {
					logger.error("Error occured while sending alert on slack: ", e);
				}
				logger.debug("Alert notification to slack succeeded");
			}

			@Override
			public void cancelled() {
				// A cancelled request counts as a failure with an empty detail.
				PMTAlertNotificationUtil.updateNotificationWithFailure(FLAGNAME, notifications, "", "SLACK_FAILED.message",NotificationType.SlackNotification);
			}
		});
	}
	
	/**
	 * Posts a ping payload to the webhook and waits up to {@code timeoutSeconds}
	 * for the reply. Returns true only if the reply has status 200.
	 * Throws IOException if the request fails, times out or is interrupted.
	 */
	public boolean sendPingPayload(String webHookURL, String jsonPayload, long timeoutSeconds) throws IOException {
		HttpPost httpPost = new HttpPost(webHookURL);
		httpPost.setEntity(new StringEntity(jsonPayload, "UTF-8"));
		httpPost.setHeader("Content-type", "application/json");

		// No callback is given, so the result is read only through the future.
		Future<HttpResponse> future = client.execute(httpPost, null);
		try {
			HttpResponse response = future.get(timeoutSeconds, TimeUnit.SECONDS);
			return response != null && response.getStatusLine().getStatusCode() == 200;
		} catch (ExecutionException e) {
			// The wrapped cause is rethrown so callers see the underlying network error.
			throw new IOException(e.getCause() != null ? e.getCause() : e);
		} catch (TimeoutException e) {
			// Giving up cancels the request, which releases its pooled connection.
			future.cancel(true);
			throw new IOException(e);
		} catch (InterruptedException e) {
			// The interrupt flag is restored so code further up the stack can still see it.
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
	}

}
