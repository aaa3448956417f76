package unnamed;

/*
 * Queues publish events for later dispatch.
 */

public class QueueManager {
	private static MessageQueue2 queue		= null;
	private static QueueManager instance	= null;

	/**
	 * Every new instance replaces the shared static queue.
	 */
	public QueueManager() {
		queue = new MessageQueue2();
	}

	public static QueueManager getInstance() {
		if (instance == null) {
			instance = new QueueManager();
		}
		return instance;
	}

	public void enqueue(ItemRecord pe) {
		// Events are dropped while ServerConfig.serverType is 9.
		if(ServerConfig.serverType!=9)	queue.add(pe);
	}

	public int size() {
		return queue.size();
	}

	public Object dequeue() {
		return queue.remove();
	}
	
}
