/*
 * Joins a configured multicast group and port, starts a MultiCastMessageReceiver on a single
 * background thread, and announces this node with an APS_UP datagram. The constructor loads the
 * ids of known nodes into a set, which is shared with the receiver through getScannedCFNodes.
 * stopMulticastService undoes the start: it stops the receiver, leaves the group and closes the
 * socket.
 */
package com.adobe.pms.discovery;

import com.adobe.pms.bean.InstanceHeartbeat;
import com.adobe.pms.dao.DaoFactory;
import com.adobe.pms.dao.InstanceDao;
import com.adobe.pms.runtime.ServiceFactory;
import com.adobe.pms.service.exception.PMTGenericException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MultiCastService {

	private InetAddress multicastGroup;
	private MulticastSocket mcSocket;
	private String multiCastGroupIp;
	private int multiCastPort;
	ExecutorService receiverExecutor;
	private MultiCastMessageReceiver multiCastMessageReceiver;
	static final Logger LOG = LogManager.getLogger(MultiCastService.class);
	/**
	 * Instance ids already seen. The receiver thread adds to this set, and it is not synchronized.
	 */
	private Set<String> cfNodes = new HashSet<>();
	public static byte APS_MAGIC_BYTE = 0x11;
	private String APSUPMESSAGE = "APS_UP";
	private InstanceDao instanceDao = (InstanceDao) DaoFactory.getDao("instance");

	public MultiCastService() {
		this.multiCastGroupIp = ServiceFactory.getConfigService().getPMSConfig().getMultiCastGroupIp();
		this.multiCastPort = ServiceFactory.getConfigService().getPMSConfig().getMultiCastPort();
		List<InstanceHeartbeat> allCFNodes = instanceDao.getAllCFNodes();
		if (allCFNodes != null && !allCFNodes.isEmpty()) {
			allCFNodes.stream().forEach((node) -> cfNodes.add(node.getInstanceId()));
		}
	}

	public Set<String> getScannedCFNodes() {
		return cfNodes;
	}

	public boolean startMulticastService() throws PMTGenericException {
		LOG.info(Messages.getString("MulticastServiceStarting"));
		boolean multicastStarted = false;
		try {
			// Name resolution fails before any socket exists, so nothing needs closing on this
			// path.
			this.multicastGroup = InetAddress.getByName(multiCastGroupIp);
		} catch (IOException e) {
			LOG.error(Messages.getString("MulticastGroupNametNotFree"), multiCastGroupIp);
			LOG.error(e);
			throw new PMTGenericException(Messages.getString("MulticastError"));
		}
		try {
			this.mcSocket = new MulticastSocket(multiCastPort);
			this.mcSocket.joinGroup(multicastGroup);
			multicastStarted = true;
			// The receiver and the announcement share one socket, and the receiver is running
			// before the announcement goes out.
			startListeningForMessages();
			broadcastNodeUpMessage();
		} catch (IOException e) {
			LOG.error(Messages.getString("MulticastPortNotFree"), multiCastPort);
			LOG.error(e);
			// Closes the socket when joining or starting fails, which frees the port before the
			// error is rethrown.
			if (mcSocket != null) {
				mcSocket.close();
			}
			throw new PMTGenericException(Messages.getString("MulticastError"));
		}
		return multicastStarted;
	}

	/**
	 * The payload is APS_MAGIC_BYTE followed by the APS_UP bytes, seven bytes under a single-byte
	 * charset. Its first byte differs from CF_MAGIC_BYTE as initialized, so the receiver does not
	 * parse it.
	 */
	private void broadcastNodeUpMessage() {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		bout.write(APS_MAGIC_BYTE);
		DatagramPacket dp = null;
		try {
			bout.write(APSUPMESSAGE.getBytes());
			bout.flush();
			dp = new DatagramPacket(bout.toByteArray(), bout.size(), multicastGroup,
					multiCastPort);
			bout.close();
		} catch (IOException e) {
			LOG.error(Messages.getString("MulticastNodeUpBroadcastError"), e);
		}

		// A failed send is only logged, so the start still reports success.
		try {
			mcSocket.send(dp);
		} catch (Exception e) {
			LOG.error(Messages.getString("MulticastNodeUpBroadcastError"), e);
		}

	}

	public void stopMulticastService() {
		LOG.info(Messages.getString("MulticastServiceStopping"));
		try {
			// multicastGroup is cleared below, so a repeated stop, or a stop when the group lookup
			// failed on first start, does nothing.
			if (multicastGroup != null) {
				if (multiCastMessageReceiver != null) {
					multiCastMessageReceiver.stopListening();
				}

				if (receiverExecutor != null) {
					// shutdownNow interrupts the receiver thread, but a blocked receive ends only
					// when the socket is closed below.
					receiverExecutor.shutdownNow();
				}

				mcSocket.leaveGroup(multicastGroup);
				multicastGroup = null;
				mcSocket.close();
			}
		} catch (IOException e) {
			LOG.error(Messages.getString("MulticastSocketStopError"), e);
		}
	}

	/**
	 * Each call makes a new executor and receiver, both bound to the current mcSocket.
	 */
	public void startListeningForMessages() {
		receiverExecutor = Executors.newSingleThreadExecutor();
		multiCastMessageReceiver = new MultiCastMessageReceiver(mcSocket);
		receiverExecutor.submit(multiCastMessageReceiver);
	}
}
