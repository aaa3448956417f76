package unnamed;


import java.util.Hashtable;

/**
 * Static holder of queues and tables shared across the process. Every map and queue is created on
 * first use, so callers never see a null container.
 */
public class QueueRegistry {
	private static Hashtable<String, MessageQueue2> queuesByKey = null;
	private static Hashtable<String, MessageQueue2> queuesByName = null;
	private static Hashtable<String, Hashtable> tablesByKey = null;
	private static Hashtable<String, String> stringsByKey = null;
	
	private static MessageQueue2 sessionQueue = null;
	private static MessageQueue2 clientQueue = null;
	private static MessageQueue2 dataQueue = null;
	private static MessageQueue2 listQueue = null;
	private static MessageQueue2 alertQueue = null;
	private static MessageQueue2 netMonQueue = null;
	private static MessageQueue2 authQueue = null;
	private static MessageQueue2 commandQueue = null;
	private static MessageQueue2 dispatchQueue = null;

	/**
	 * Places passed reference in Hashtable with key passed
	 */
	public static synchronized void putQueue(String key, MessageQueue2 quth) {
		// The map is declared with PelrivoQueue values but holds MessageQueue2, so the put goes
		// through a raw Hashtable. Hashtable rejects a null key or queue with
		// NullPointerException.
		if (queuesByKey == null) {
			queuesByKey = new Hashtable<String, MessageQueue2>();
		}
		((Hashtable) queuesByKey).put(key, quth);
	}

	/**
	 * Returns the queue with key passed
	 */
	public static synchronized MessageQueue2 getQueue(String key) {
		if (queuesByKey == null) {
			queuesByKey = new Hashtable<String, MessageQueue2>();
		}
		// Returns null for a key that was never put. The cast matches what putQueue stores.
		return (MessageQueue2) queuesByKey.get(key);
	}

	/**
	 * Returns global Session Queue
	 */
	public static synchronized MessageQueue2 getSessionQueue() {
		// After the first call, each getter returns the same instance, so all producers and
		// consumers share one queue.
		if (sessionQueue == null) {
			sessionQueue = new MessageQueue2();
		}
		return sessionQueue;
	}

	/**
	 * Returns global Dispatch Queue
	 */
	public static synchronized MessageQueue2 getDispatchQueue() {
		if (dispatchQueue == null) {
			dispatchQueue = new MessageQueue2();
		}
		return dispatchQueue;
	}

	/**
	 * Returns global Client Queue
	 */
	public static synchronized MessageQueue2 getClientQueue() {
		if (clientQueue == null) {
			clientQueue = new MessageQueue2();
		}

		return clientQueue;
	}

	/**
	 * Returns global Data Queue
	 */
	public static synchronized MessageQueue2 getDataQueue() {
		if (dataQueue == null) {
			dataQueue = new MessageQueue2();
		}
		return dataQueue;
	}

	/**
	 * Returns global list Queue
	 */
	public static synchronized MessageQueue2 getListQueue() {
		if (listQueue == null) {
			listQueue = new MessageQueue2();
		}
		return listQueue;
	}

	/**
	 * Returns global authentication Queue
	 */
	public static synchronized MessageQueue2 getAuthQueue() {
		if (authQueue == null) {
			authQueue = new MessageQueue2();
		}
		return authQueue;
	}

	/**
	 * Returns global net-monitor Queue
	 */
	public static synchronized MessageQueue2 getNetMonQueue() {
		if (netMonQueue == null) {
			netMonQueue = new MessageQueue2();
		}
		return netMonQueue;
	}

	/**
	 * Returns global alert Queue
	 */
	public static synchronized MessageQueue2 getAlertQueue() {
		if (alertQueue == null) {
			alertQueue = new MessageQueue2();
		}
		return alertQueue;
	}

	/**
	 * Places passed reference in Hashtable with name passed
	 */
	public static synchronized void putNamedQueue(String name, MessageQueue2 quth) {
		// Names live in a separate map from keys, so the same string can map to different queues
		// here and in putQueue.
		if (queuesByName == null) {
			queuesByName = new Hashtable<String, MessageQueue2>();
		}
		((Hashtable) queuesByName).put(name, quth);
	}

	/**
	 * Returns the queue with name passed
	 */
	public static synchronized MessageQueue2 getNamedQueue(String name) {
		if (queuesByName == null) {
			queuesByName = new Hashtable<String, MessageQueue2>();
		}
		return (MessageQueue2) queuesByName.get(name);
	}

	/**
	 * Places passed reference in Hashtable with key passed
	 */
	public static synchronized void putTable(String key, Hashtable table) {
		if (tablesByKey == null) {
			tablesByKey = new Hashtable<String, Hashtable>();
		}
		tablesByKey.put(key, table);
	}

	/**
	 * Returns Hashtable with key passed
	 */
	public static synchronized Hashtable getTable(String key) {
		if (tablesByKey == null) {
			tablesByKey = new Hashtable<String, Hashtable>();
		}
		// Returns null when no table was put under this key.
		return tablesByKey.get(key);
	}

	public static synchronized MessageQueue2 getCommandQueue() {
		if (commandQueue == null) {
			commandQueue = new MessageQueue2();
		}
		return commandQueue;
	}

}
