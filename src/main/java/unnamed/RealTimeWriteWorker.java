/*
 * Runs a thread that writes outgoing frames for each registered client, taking the pending queue
 * before the output queue, and only while the client's registered flag is set. A client's turn is
 * limited to a slice: SLICE_COUNT writes normally, or the client's maxSize when slowConsumer is
 * set. After every tenth write, the time since the previous check is measured. If it reached
 * LAG_LIMIT_MS, the turn ends and maxSize becomes half the slice. Otherwise slowConsumer is
 * cleared and the slice returns to SLICE_COUNT. With nothing to send, the thread runs checkTimeout
 * and, when netMonEnabled is set, reports the output queue size to the current session.
 */
package unnamed;


import java.util.ArrayList;

public class RealTimeWriteWorker extends WorkerThread implements Comparable{

    private ArrayList<ClientConnection> clients = null;
    private int weight = 1;

    public RealTimeWriteWorker() {
        clients = new ArrayList<ClientConnection>();
        setPriority(Thread.MAX_PRIORITY - 2);
        start();
    }

    public void run() {
        String line = null;
        int writeCount = 0;
        int slice = 0;
        int messageCount = 0;
        long timeLast = 0;
        long timeNow = 0;
        ClientConnection client = null;
        while (true) {
            for (int i = 0; i < clients.size(); i++){
                synchronized (clients) {
                    if (i >= clients.size()) break;
                    client = (ClientConnection) clients.get(i);
                }
                // A slow consumer with maxSize 40 gets a slice of 40 writes. Any other client gets
                // SLICE_COUNT, which is 100 by default.
                slice = client.slowConsumer ? client.maxSize : ClientScheduler.SLICE_COUNT;
                timeLast = System.currentTimeMillis();
                
                while(true){
                    try {
                        if(client.isConnected()){
                            try {
                                // Pending frames always go before output-queue lines. The
                                // writeCount counter is shared by both branches, so both kinds of
                                // write count toward the slice.
                                if (client.getPendingSize() > 0 && client.registered) {
                                    client.writeFrame(client.pollPending());
                                    line = null;
                                    writeCount++;
                                    // Pauses 2 ms every 40 pending writes.
                                    if(writeCount % 40 == 0){
                                        sleepFor(2);
                                    }
                                } else if (client.getOutQueueSize() > 0 && client.registered) {
                                    line = client.pollOutput();
                                    if (line != null) {
                                        client.writeFrame(line);
                                    }
                                    line = null;
                                    writeCount++;
                                    if (writeCount % 10 == 0) {
                                        // For example, if ten writes took 120 ms against the 100
                                        // ms limit, maxSize becomes 100/2 = 50 and the turn ends.
                                        // If they took 30 ms, slowConsumer is cleared and the
                                        // slice returns to 100.
                                        timeNow = System.currentTimeMillis() - timeLast;
                                        timeLast = System.currentTimeMillis();
                                        // writing is lagging: halve this client's slice
                                        if (timeNow >= ClientScheduler.LAG_LIMIT_MS) {
                                            writeCount = 0;
                                            messageCount = 0;
                                            client.maxSize = slice / 2;
                                            sleepFor(1);
                                            break;
                                        } else {
                                            client.slowConsumer = false;
                                            slice = ClientScheduler.SLICE_COUNT;
                                        }
                                    }
                                } else{
                                    writeCount = 0;
                                    line = null;
                                    try {
                                        client.checkTimeout();
                                          if(ServerConfig.netMonEnabled){
                                            Component session = NetMonClient.getInstance()
                                                    .getCurrentSession();
                                            if(session != null)
                                                session.setOutQueue(client.getOutQueueSize());
                                        }                                            
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    sleepFor(1);
                                    break;
                                }
                                // Once the slice is used up, the turn ends and the next client is
                                // served. For example, a client with 250 queued lines and a slice
                                // of 100 needs three turns.
                                if (writeCount >= slice) {
                                    client = null;
                                    line = null;
                                    writeCount = 0;
                                    sleepFor(1);
                                    break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                sleepFor(2);
                            }
                        } else {
                            writeCount = 0;
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        sleepFor(2);
                    }
                }   
                client = null;
                line = null;
                sleepFor(2);
            }
            // Each full pass over the clients ends with a 20 ms pause before the next pass starts.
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

    private final void sleepFor(int nSecond) {
        try {
            Thread.sleep(nSecond);
        } catch (InterruptedException e) {
        }
    }

    public int compareTo(Object b) {

        WorkerThread bb = (WorkerThread) b;
        if (bb.getClientCount() > this.getClientCount()) {
            return weight;
        } else if (bb.getClientCount() < this.getClientCount()){
            return -1 * weight;
        } else {
            return 0;
        }

    }

}
