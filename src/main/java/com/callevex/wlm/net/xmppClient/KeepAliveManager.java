/*
 * Keeps an XMPP connection alive by pinging the server on a timer and counting pings that get no
 * answer. Once connectionCreated attaches it to the service's connection, each state change resets
 * the counters and then either starts a new daemon timer and packet listener or tears both down.
 * Incoming packets update the receive time, which lets sendKeepAlive skip pings, and the reply to
 * the last ping clears the miss count; five misses in a row restart the service.
 */
package com.callevex.wlm.net.xmppClient;

import com.callevex.wlm.utilities.Logging;

import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;

class KeepAliveManager implements PacketListener, ConnectionListener, ConnectionCreationListener {
	private static final int KEEPALIVE_MINIMUM_INTERVAL = 8000;
	private static final int KEEPALIVE_DEFAULT_INTERVAL = 30000;
	/**
	 * Number of consecutive unanswered pings that makes sendKeepAlive restart the service.
	 */
	private static final int MAX_MISSED_PINGS = 5;
	/**
	 * Margin in ms. Traffic received within the last interval minus this margin makes
	 * sendKeepAlive skip the ping; at the default interval that window is the last 27000 ms.
	 */
	private static final int ROUND_TRIP_TIME = 3000;

	private final XmppService mService;
	
	private KeepAliveSendTask keepAliveSendTask = null;
	private Timer keepAliveTimer;
	
	private int keepAliveCheckInterval;

	private long lastSent = 0;
	private long lastReceiveActivity = 0;
	private int missed = 0;
	/**
	 * ID of the last ping still waiting for a reply, or null when none is outstanding.
	 */
	private String waitingForPacketWithID = null;
		
	private Connection connection = null;
	
	KeepAliveManager(XmppService service) {
		mService = service;
		Connection.addConnectionCreationListener(this);

		ProviderManager pm = ProviderManager.getInstance();
		// Installs the ping IQ provider unless a KeepAliveEvent provider is already registered for
		// that element.
		Object provider = pm.getIQProvider("ping", "urn:xmpp:ping");
		if (provider == null || !(provider instanceof KeepAliveEventProvider)) {
			ProviderManager.getInstance().addIQProvider("ping", "urn:xmpp:ping", new KeepAliveEventProvider());
		}
	}
	
	void onConnectionStateChanged(boolean connected) {
		// Reports connected only while the service is running, so a stopped service always tears
		// the timer down.
		_onConnectionStateChanged(mService.mServiceRunning && connected);
	}
	
	private void _onConnectionStateChanged(boolean connected) {
		Logging.d("The connection changed state to:", connected, "on", mService);

		waitingForPacketWithID = null;
		missed = 0;
		lastSent = 0;
		lastReceiveActivity = 0;
		if (connected && connection != null) {
			// Removing the listener first keeps it registered only once. The null filter lets
			// every incoming packet count as activity.
			connection.removePacketListener(this);
			connection.addPacketListener(this, null);
			
			// The previous timer is cancelled before a new one is made, so repeated connect events
			// do not stack timers.
			if (keepAliveSendTask != null) {
				keepAliveSendTask.cancel();
				keepAliveSendTask = null;
			}
			if (keepAliveTimer != null) {
				keepAliveTimer.cancel();
				keepAliveTimer = null;
			}

			keepAliveSendTask = new KeepAliveSendTask();
			
			keepAliveCheckInterval = SmackConfiguration.getKeepAliveInterval(); 
			if (keepAliveCheckInterval == 0) {
				keepAliveCheckInterval = KEEPALIVE_DEFAULT_INTERVAL;
			}
			Logging.i("Initialized with interval", keepAliveCheckInterval);
			
			keepAliveTimer = new Timer("Jabber keepalive timer for ["+ mService.getMyUserId() + "]", true);
			
			// The first ping check comes one interval after connecting and then every interval
			// after that. It runs on a daemon thread.
			keepAliveTimer.scheduleAtFixedRate(keepAliveSendTask, keepAliveCheckInterval, keepAliveCheckInterval);
		} else {
			if (connection != null) {
				connection.removePacketListener(this);
			}
			if (keepAliveSendTask != null) {
				keepAliveSendTask.cancel();
				keepAliveSendTask = null;
			}
			if (keepAliveTimer != null) {		
			keepAliveTimer.cancel();
			keepAliveTimer = null;
			}
		}
	}
	
	@Override
	public void processPacket(Packet packet) {
		lastReceiveActivity = System.currentTimeMillis();
		if (waitingForPacketWithID != null && waitingForPacketWithID.equals(packet.getPacketID())) {
			Logging.v("keep alive response after", lastReceiveActivity - lastSent, "ms");
			waitingForPacketWithID = null;
			missed = 0;
		}

		// Answer ping packets coming from the server.
		if (packet instanceof KeepAliveEvent) {
			KeepAliveEvent ping = (KeepAliveEvent) packet;
			// Server pings are answered only once the connection is authenticated and only when
			// they come from the connection's service name.
			if (connection.isAuthenticated() && connection.getServiceName().equals(ping.getFrom())) {
				connection.sendPacket(IQ.createResultIQ(ping));
			}
		}
	}
			
	// ---------------------------------------------------------------------------------------------------
	/**
	 * This method is called when the connection is closed
	 */
	@Override
	public void connectionClosed() {
		onConnectionStateChanged(false);
		Logging.i("connectionClosed on", mService);
	}
	
	@Override
	public void connectionClosedOnError(Exception e) {
		onConnectionStateChanged(false);
	}
		
	@Override
	public void reconnectingIn(int seconds) {
		onConnectionStateChanged(false);	
	}

	@Override
	public void reconnectionSuccessful() {
	    onConnectionStateChanged(true);
	}
	
	@Override
	public void reconnectionFailed(Exception e) {
		onConnectionStateChanged(false);
	}

	@Override
	public void connectionCreated(Connection connection) {
		if (mService.mServiceRunning) {
			Logging.i("Connection created on", mService);
			this.connection = mService.getConnection();
			this.connection.addConnectionListener(this);
			onConnectionStateChanged(true);
		}
	}
	
	// ---------------------------------------------------------------------------------------------------------------
	private class KeepAliveSendTask extends TimerTask {
		/**
		 * Task run by a timer. Sends ping to server.
		 */
		@Override
		public void run() {
			if (mService.mServiceRunning) {
				sendKeepAlive();
			} else {
				connectionClosed();
			}
		}
	};

	// Sends a ping unless there was recent traffic; restarts the service after too many missed answers.
	private void sendKeepAlive() {
		// Cutoff is one interval ago. With an interval of 30000 and now at 100000, a ping goes out
		// only if lastSent <= 70000 (or the last ping is still unanswered, as for the extra ping)
		// and lastReceiveActivity <= 73000.
		long lastActivity = System.currentTimeMillis() - keepAliveCheckInterval;
		if (!mService.mServiceRunning) {
			return;
		}
		if ((lastActivity >= lastSent || waitingForPacketWithID != null) && lastActivity >= lastReceiveActivity - ROUND_TRIP_TIME) {
			
			try {
				Connection conn = connection;
				
				// Reaching this point with a ping still outstanding counts as a miss.
				if (waitingForPacketWithID != null) {
					missed++;
					Logging.w("Lost keepalive", waitingForPacketWithID, "We missed", missed, "in a row on", mService );
					if (missed >= MAX_MISSED_PINGS) {
						XmppService.restartService();
						return;
					}
					// Retries come sooner as misses grow. With an interval of 30000, one miss
					// waits 15000, two wait 10000, and three or four are held at the 8000 minimum.
					// This one-off task runs in addition to the fixed-rate one.
					int exceptionalDelay = Math.max(KEEPALIVE_MINIMUM_INTERVAL, keepAliveCheckInterval/(missed+1));
					keepAliveTimer.schedule(new KeepAliveSendTask(), exceptionalDelay);
				}

				KeepAliveEvent out = new KeepAliveEvent(conn.getUser(), conn.getServiceName());
				// The ID and send time are recorded before sending, so processPacket can match the
				// reply and time it.
				waitingForPacketWithID = out.getPacketID();
				lastSent = System.currentTimeMillis();
				
				conn.sendPacket(out);
			} catch (Exception e) {
				// Any failure here is reported to the service as a connection error, and no ping
				// is left outstanding.
				waitingForPacketWithID = null;
					mService.connectionClosedOnError(e);
			}
		}
	}
}
