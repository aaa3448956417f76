/*
 * Runs a thread that loops forever over its registered clients and sends each client's queued zip
 * chunks through writeZipRaw. Each turn with a client sends at most two chunks and then moves on
 * to the next client. When a client's zip queue is empty, the thread calls checkTimeout and queues
 * the client's output queue size to NetMonConnector under key "27". addClient and removeClient
 * change the list under its lock and refresh the inherited clientCount. compareTo compares
 * clientCount values, which the scheduler uses to sort its pools.
 */
package unnamed;


import java.util.ArrayList;

public class BookWriteWorker extends WorkerThread implements Comparable{
    
    /**
     * Every structural change and every get happens under this list's own monitor, because the
     * scheduler adds and removes clients from another thread while run iterates.
     */
    private ArrayList<ClientConnection> clients = null;
    private int weight = 1;

    /**
     * The thread starts at construction, before any client is assigned. With an empty list, each
     * pass just sleeps 20 ms.
     */
    public BookWriteWorker() {
        clients = new ArrayList<ClientConnection>();
        setPriority(Thread.MAX_PRIORITY - 2);
        start();
    }

    public void run() {
        ZipEntry2 chunk = null;
        int writeCount = 0;
        ClientConnection client = null;
        while (true) {
            // size() is read here without the lock and checked again inside it, because
            // removeClient may shrink the list between the two reads.
            for (int i = 0; i < clients.size(); i++) {
                synchronized (clients) {
                    if (i >= clients.size()) {
                        break;
                    }
                    client = (ClientConnection) clients.get(i);
                }
                while (true) {
                    try {
                        if (client.isConnected()) {
                            try {
                                if (client.getZipQueueSize() > 0) {
                                    chunk = client.pollZip();
                                    if (chunk != null) {
                                        client.writeZipRaw(chunk.data, chunk.total, chunk.size);
                                    }
                                    chunk = null;
                                    // The count rises even when pollZip returned null, so an empty
                                    // poll still uses up part of the burst.
                                    writeCount++;
                                    if (writeCount % 10 == 0) {
                                        sleepFor(5);
                                    }
                                    // Ends this client's turn after two chunks so that one busy
                                    // client cannot hold the thread. For example, five queued
                                    // chunks take three turns: 2, 2, then 1.
                                    if (writeCount == 2) {
                                        client = null;
                                        chunk = null;
                                        writeCount = 0;
                                        break;
                                    }
                                } else {
                                    writeCount = 0;
                                    chunk = null;
                                    try {
                                        client.checkTimeout();
                                        StringBuilder sb = new StringBuilder();
                                        // Builds "17;27;<output queue size>;0", so a client with
                                        // four queued lines yields "17;27;4;0".
                                        sb.append(17).append(";").append(27).append(";").
                                                append(client.getOutQueueSize()).append(";").append(0);
                                        NetMonConnector.getInstance()
                                                .queueValue("27", sb.toString());                                            
                                        sb = null;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                }
                                
                            } catch (Exception e) {
                                // A failed write is printed, followed by a 20 ms pause, and then
                                // the inner loop retries the same client.
                                e.printStackTrace();
                                sleepFor(20);
                            }
                        } else {
                            writeCount = 0;
                            chunk = null;
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        sleepFor(20);
                    }
                }
                client = null;
                chunk = null;
                sleepFor(20);
            }
            sleepFor(20);
        }
    }

    public void addClient(ClientConnection client) {
        synchronized (clients) {
            ((ArrayList) clients).add(client);
            clientCount = clients.size();
        }
    }

    public boolean removeClient(ClientConnection client) {
        boolean removed = false;
        synchronized (clients) {
            removed = clients.remove(client);
            clientCount = clients.size();
        }
        return removed;
    }

    /**
     * The argument is milliseconds for Thread.sleep. An interrupt is ignored, so the loop keeps
     * running.
     */
    private final void sleepFor(int nSecond) {
        try {
            Thread.sleep(nSecond);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Returns a positive value when the other worker has more clients, so Arrays.sort orders
     * workers from most to fewest clients. For example, counts 3,1,2 sort to 3,2,1.
     */
    public int compareTo(Object b) {

        WorkerThread bb = (WorkerThread) b;
        if (bb.getClientCount() > this.getClientCount()) {
            return weight;
        } else if (bb.getClientCount() < this.getClientCount()) {
            return -1 * weight;
        } else {
            return 0;
        }

    }

}
