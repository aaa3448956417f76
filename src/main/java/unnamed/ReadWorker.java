/*
 * Runs a thread that cycles through its clients and reads one line at a time. For a client that is
 * not logged in, the line goes to the listener's authenticateRealTime (kind 1) or
 * authenticateBackLog (kind 2), and any other kind is disconnected. For a logged-in client, the
 * line goes to dispatchRequest (kind 1) or dispatchLegacyRequest (kind 2). A client's turn ends
 * after READ_BURST lines, or on a null line, disconnection, socket timeout or error. Any error
 * other than a timeout disconnects the client. The list, clientCount and compareTo follow the same
 * scheme as the writer workers.
 */
package unnamed;


import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class ReadWorker extends WorkerThread implements Comparable{

    private ArrayList<ClientConnection> clients = null;
    private int weight = 1;

    public ReadWorker() {
        clients = new ArrayList<ClientConnection>();
        setPriority(Thread.MAX_PRIORITY - 2);
        start();
    }

    public void run() {
        int readCount = 0;
        ClientConnection client = null;
        String line = null;
        try {
            while (true) {
                // There is no bound in the header. The size check inside the lock ends the pass,
                // so a client removed mid-pass is never read past the list's end.
                for (int i = 0; ; i++) {
                    synchronized (clients) {
                        if (i >= clients.size()) {
                            break;
                        }
                        client = (ClientConnection) clients.get(i);
                    }
                    while (true) {
                        try {
                            if (client.isConnected()) {
                                line = client.readLine();
                                if (line != null) {
                                    if (!client.isLoggedIn()) {
                                        if (client.connectionKind == 1) {
                                            AppConfig.getInstance().getListener().authenticateRealTime(line, client);
                                        } else if (client.connectionKind == 2) {
                                            AppConfig.getInstance().getListener().authenticateBackLog(line, client);
                                        } else {
                                            client.disconnect("Invalid Client : ");
                                        }
                                    } else {
                                        if (client.connectionKind == 1) {
                                            AppConfig.getInstance().getListener().dispatchRequest(line, client);
                                        } else if (client.connectionKind == 2) {
                                            AppConfig.getInstance().getListener().dispatchLegacyRequest(line, client);
                                        }
                                    }
                                    // After each handled line, the client is given a fresh
                                    // TextBuffer(64) as its frameBuffer.
                                    client.frameBuffer = new TextBuffer(64);
                                    line = null;
                                    ++readCount;
                                } else {
                                    readCount = 0;
                                    break;
                                }
                            } else {
                                readCount = 0;
                                break;
                            }
                        } catch (SocketTimeoutException ex) {
                            // A read timeout is not an error. The client only gets a checkTimeout
                            // call and stays registered, and the worker moves on to the next
                            // client.
                            client.checkTimeout();
                            readCount = 0;
                            break;
                        } catch (Exception ex) {
                            readCount = 0;
                            if (client != null) {
                                client.disconnect("Client.Read Error 1 - " + ex.toString());
                            }
                            break;
                        } finally {
                            line = null;
                        }
                        // With READ_BURST at 1, each client gets exactly one line per turn, so a
                        // client with three buffered lines needs three passes.
                        if (readCount >= ClientScheduler.READ_BURST) {
                            client = null;
                            readCount = 0;
                            break;
                        }
                        sleepFor(20);
                    }
                    client = null;
                    line = null;

                    sleepFor(20);
                }

                sleepFor(20);
            }
        } catch (Exception e) {
            return;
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

    private final void sleepFor(int nSecond) {
        try {
            Thread.sleep(nSecond);
        } catch (InterruptedException e) {
        }
    }

}
