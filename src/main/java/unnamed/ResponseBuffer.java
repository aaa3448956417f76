package unnamed;

import java.util.Hashtable;

/**
 * A remote-console request waiting for its reply, and the table of those waiting, keyed by
 * request id (read by RequestDispatcher).
 */
public class ResponseBuffer
{
    public static Hashtable<Integer, ResponseBuffer> pendingRecords = new Hashtable<Integer, ResponseBuffer>();

    public int requestId;
    public int status;
    public String clientKey;
    public String reply;
}
