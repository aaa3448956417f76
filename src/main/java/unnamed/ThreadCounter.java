package unnamed;

/**
 * Counts of the server's running threads, by kind. Each thread raises its count when it starts
 * and lowers it when it ends.
 */
public class ThreadCounter {

    public static int count = 0;
    public static int activeThreads = 0;
    public static int threadCount = 0;
    public static int listenerThreads = 0;
    public static int readerThreads = 0;
    public static int writerThreads = 0;
    public static int workerThreads = 0;
    public static int monitorThreads = 0;
    public static int clientCount = 0;
    public static int serverCount = 0;
    public static int otherCount = 0;
}
