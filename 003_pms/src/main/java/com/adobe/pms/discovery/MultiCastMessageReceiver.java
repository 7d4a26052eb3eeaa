/*
 * Runs on its own thread, reading datagrams from a multicast socket it is given and parsing those
 * that start with CF_MAGIC_BYTE as JSON heartbeats. Each accepted heartbeat is indexed. The first
 * one from an instance id not yet seen, with esPort 0, raises a discovery alert. Seen ids are kept
 * in the set owned by the multicast service, which this thread reads and adds to.
 */
package com.adobe.pms.discovery;

import com.adobe.pms.bean.InstanceHeartbeat;
import com.adobe.pms.bean.Notification;
import com.adobe.pms.dao.AlertsDao;
import com.adobe.pms.dao.DaoFactory;
import com.adobe.pms.es.client.ElasticSearchClient;
import com.adobe.pms.es.client.JSONConverter;
import com.adobe.pms.runtime.ServiceFactory;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.MulticastSocket;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MultiCastMessageReceiver implements Runnable {

	private MulticastSocket multicastSocket;
	/**
	 * Volatile, so that a stopListening call from another thread is seen by the receive loop.
	 */
	private volatile boolean listen = true;
	public static byte CF_MAGIC_BYTE = 0;
	static final Logger LOG = LogManager.getLogger(MultiCastMessageReceiver.class);
	AlertsDao alertsDao = (AlertsDao) DaoFactory.getDao("alerts");

	public MultiCastMessageReceiver(MulticastSocket multicastSocket) {
		this.multicastSocket = multicastSocket;
	}

	@Override
	public void run() {
		LOG.debug(Messages.getString("MulticastRecieverStartMessage"));
		// The flag is checked only between receives. A thread blocked in receive leaves the loop
		// only after the next datagram arrives, or after the socket is closed and receive throws.
		while (listen) {
			try {
				// A fresh 2048-byte buffer is used for each datagram. Longer datagrams are cut to
				// that size.
				byte[] inbuf = new byte[2048];
				DatagramPacket packet = new DatagramPacket(inbuf, inbuf.length);
				multicastSocket.receive(packet);
				parseMessage(packet);
			} catch (Exception e) {
				LOG.debug(Messages.getString("MulticastNotificationReceiveError"), e);
			}
		}
	}

	public void stopListening() {
		listen = false;
	}

	void parseMessage(DatagramPacket packet) {

		String data = null;
		byte[] dataInput = packet.getData();
		if (dataInput != null && dataInput[0] == CF_MAGIC_BYTE) {
			// Skips the marker byte, so a 10-byte datagram decodes bytes 1 to 9 with the platform
			// default charset. A 1-byte datagram gives an empty string, which the next check
			// rejects.
			data = new String(dataInput, 1, packet.getLength() - 1);
		}

		if (dataInput[0] == CF_MAGIC_BYTE && data != null && !data.isEmpty()) // cold fusion
																				// message
		{
			LOG.debug("Message from ColdFusion Node: " + data);
			InstanceHeartbeat instance = null;
			try {
				instance = JSONConverter.INSTANCE.getMapper().readValue(data,
						InstanceHeartbeat.class);
			} catch (IOException e) {
				// A malformed payload leaves instance null, so nothing is indexed or alerted.
				LOG.error("Error parsing incoming CF message " + e);
			}

			Set<String> scannedCFNodes = ServiceFactory.getMultiCastService().getScannedCFNodes();

			// Heartbeats with port 0, or with the literal $HOSTNAME$ host, are ignored.
			if (instance != null && instance.getPort() != 0
					&& !"$HOSTNAME$".equals(instance.getHost())) {
				// A non-numeric esPort throws here, before indexing, and the exception is caught
				// in run.
				int esPort = Integer.parseInt(instance.getEsPort());
				ElasticSearchClient.INSTANCE.index(data, "misc_data", "instance-heartbeat",
						instance.getInstanceId());
				// Alerts once per instance id and only when esPort is 0. Ids loaded when the
				// service was built never alert.
				if (!scannedCFNodes.contains(instance.getInstanceId()) && esPort == 0) {
					scannedCFNodes.add(instance.getInstanceId());
					sendNodeDiscoveredAlert(instance);
				}
			}
		}

	}

	private void sendNodeDiscoveredAlert(InstanceHeartbeat instance) {
		Notification notification = new Notification();
		notification.setAlertId(UUID.randomUUID());
		notification.setInstanceId(instance.getInstanceId());
		notification.setCriterion("Instance discovered");
		notification.setMessage(Messages.getString("NewNodeDiscovered") + " " + instance.getInstanceId());
		notification.setName(Messages.getString("DiscoveryAlertName"));
		notification.setRead(false);
		notification.setTimeStamp(System.currentTimeMillis());
		notification.setAlertState("Active");
		notification.setType("recovery");
		notification.setRecoveryAlert(true);
		alertsDao.raiseAlert(notification);
	}
}
