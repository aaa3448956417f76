/*
 * Runs a background thread that starts itself when constructed and sweeps the client registry's
 * list of sessions in a loop. It disconnects sessions that have been idle past a timeout, whose
 * out queue is too large or negative, or that report they are not connected. Idle timeouts apply
 * only to trusted sessions. Each session is checked in its own try block, so one failing session
 * does not stop the sweep.
 */
package unnamed;

import java.util.ArrayList;

public class ClientKiller extends Thread {

	private long lastSweep = 0;

	public ClientKiller() {
		// The sweep begins as soon as the object is built, so callers must not call start again; a
		// second start throws IllegalThreadStateException.
		start();
	}

	@Override
	public void run() {
		boolean loop = true;
		int n = 0;
		// Nothing sets loop to false, so sweeps repeat for the thread's lifetime. If checkSessions
		// throws, pause is skipped and the next sweep follows at once.
		while (loop) {
			try {
				checkSessions();
				pause();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// Disconnects sessions that have expired, whose out queue is too large or
	// invalid, or that are no longer active.
	private final void checkSessions() {
		int n = 0;
		ClientConnection session = null;
		ArrayList sessions = ClientRegistry.getInstance().getClients();
		int clientTimeout = ServerConfig.clientTimeoutMs;
		if (sessions != null) {
			// Size is re-read on each pass, so the loop follows the list's current length.
			for (int i = 0; i < sessions.size(); i++) {
				try {
					session = (ClientConnection) sessions.get(i);
					if (session.trusted) {
						int timeout;
						// Registered sessions expire after three write timeouts, others after six.
						// With clientTimeoutMs of 10000 that is 30 or 60 seconds idle.
						if (session.registered) {
							timeout = ServerConfig.clientTimeoutMs * 3;
						} else {
							timeout = ServerConfig.clientTimeoutMs * 6;
						}
						// Kind 1 is dropped on expiry outright. Other kinds are dropped only with
						// an empty out queue. For example, with 10000 ms, a registered kind-2
						// session idle 31 s with 5 queued items is only logged, and is checked
						// again next sweep.
						if (session.connectionKind == 1) {
							if (System.currentTimeMillis()
									- session.lastActivity > timeout) {
								session
										.disconnect("Removed by Client Killer due to Session Expiration");
								session = null;
								// Skips the queue and connectivity checks for this session in this
								// sweep.
								continue;
							}
						} else {
							if (System.currentTimeMillis()
									- session.lastActivity > timeout) {
								if (session.getOutQueueSize() == 0) {
									session
											.disconnect("[BackLog Path] Removed by Client Killer due to Session Expiration");
								} else {
									LogManager
											.logClient("[Backlog Path] Timed out occurred but cannot disconnect since out queue has data "
													+ session.getOutQueueSize());
								}
								session = null;
								continue;
							}
						}
						// The queue limit is taken from outQueueLimit. Sessions not marked
						// trusted get five times this limit.
						if (session.getOutQueueSize() >= ServerConfig.outQueueLimit) {
							LogManager
									.logClient(session.userName
											+ ","
											+ session.remoteAddress
											+ " : making inActive by client killer because out queue too large, "
											+ session.getOutQueueSize());
							session
									.disconnect("Removed by Client Killer due to Exceeded Out Queue");
						} else if (session.getOutQueueSize() < 0) {
							LogManager
									.logClient(session.userName
											+ ","
											+ session.remoteAddress
											+ " : making inActive by client killer because out queue is null."
											+ session.terminalId
											+ ", "
											+ session.connectTime);
							session
									.disconnect("Removed by Client Killer due to Invalid Out Queue");
						}
					} else {
						if (session.getOutQueueSize() >= ServerConfig.outQueueLimit * 5) {
							LogManager
									.logClient(session.userName
											+ ","
											+ session.remoteAddress
											+ " : making inActive by client killer because out queue too large, "
											+ session.getOutQueueSize());
							session
									.disconnect("Removed by Client Killer due to Exceeded Out Queue");
						} else if (session.getOutQueueSize() < 0) {
							LogManager
									.logClient(session.userName
											+ ","
											+ session.remoteAddress
											+ " : making inActive by client killer because out queue is null."
											+ session.terminalId + ", "
											+ session.connectTime);
							session
									.disconnect("Removed by Client Killer due to Invalid Out Queue");
						}
					}
					// Reached by every session not skipped by an expiry continue, including one
					// just disconnected above.
					if (!session.isConnected()) {
						session
								.disconnect("Removed by Client Killer since not Active");
					}
					session = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			sessions = null;
		}
	}

	private final void pause() {
		try {
			// Sweeps are 20 seconds apart. An interrupt only cuts this pause short and is
			// otherwise ignored.
			Thread.sleep(20000);
		} catch (Exception e) {
		}
	}

}
