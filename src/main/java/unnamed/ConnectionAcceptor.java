/*
 * Listens on one TCP port on its own thread and hands each accepted socket to a new
 * ClientConnection. The constructor tries to open the ServerSocket (when serverType is 5, only
 * while connected) and then starts run(). run() loops over acceptConnection(). Whenever that
 * returns false, because no socket is open or accept failed, run() reports the port as down to the
 * network monitor and reopens the socket. openServerSocket() retries every five seconds on general
 * failures and ends the process on a BindException.
 */
package unnamed;

import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts incoming connections on a port and delegates processing to separate
 * thread This is main per-port thread, that is started for a specified port and
 * exists while system is running
 */

public class ConnectionAcceptor extends Thread {

    /**
     * Null whenever no socket is open; acceptConnection() then returns false, which makes run()
     * try to open it again.
     */
    public ServerSocket serverSocket = null;
    public int port = 0;
    /**
     * Set true once a socket is open, and false after a failed open or markNotReady(); nothing in
     * this class reads it.
     */
    public boolean ready = false;
    public boolean webPort = false;
    public String label = null;
    /**
     * Only the values 1 and 2 lead handleSocket() to create a ClientConnection, labelled REAL_TIME
     * and BACK_LOG respectively.
     */
    public int mode = 0;
    public String portKey = null;
    public String bindAddress = null;

    /*
     * Start Server Socket
     */
    public ConnectionAcceptor(int port, String label, int mode) {
        this(port, label, mode, null);
    }

    /**
     * portKey is the port followed by ":1". When serverType is 5 the socket is opened only while
     * connected. Otherwise the constructor blocks until the bind succeeds, then starts the thread.
     */
    public ConnectionAcceptor(int port, String label, int mode, String bindAddress) {
        this.mode = mode;
        this.port = port;
        this.label = label;
        this.bindAddress = bindAddress;
        this.portKey = this.port + ":" + 1;

        // Ports 80 and 443 are flagged so that each ClientConnection for them receives webPort
        // true.
        webPort = (this.port == 80 || this.port == 443);

        // With serverType 5 and no connection, the acceptor starts without a socket, and run()
        // retries the open on each pass once connected is true.
        if (ServerConfig.serverType == 5) {
            if (ServerConfig.connected) {
                openServerSocket();
            }
        } else {
            openServerSocket();
        }

        // NORM_PRIORITY + 3 is priority 8. start() runs after the open attempt, so run() can begin
        // with a socket already in place.
        setPriority(Thread.NORM_PRIORITY + 3);
        start();
    }

    /**
     * This function establishes server socket for the port number. This needs
     * to be done on startup to establish listening on the port
     */
    private final void openServerSocket() {
        // Initialize Server Socket
        if (serverSocket != null) {
            // An already open socket is reused instead of binding the port a second time.
            ready = true;
            return;
        }
        // General failures wait five seconds and loop again, while a BindException ends the whole
        // process instead of retrying.
        while (serverSocket == null) {
            try {
                if (this.bindAddress != null) {
                    try {
                        serverSocket = new ServerSocket(this.port, 0, InetAddress.getByName(this.bindAddress));
                        LogManager.logServer("Server Bind to IP [" + this.bindAddress + "]");
                        System.out.println("Server Bind to IP [" + this.bindAddress + "]");
                    } catch (BindException ex) {
                        LogManager.logServer("Server BindException. May be Due to binding [" + this.bindAddress + "]. Creating genaral Server socket " + ex);
                        serverSocket = new ServerSocket(this.port);
                    }
                } else {
                    serverSocket = new ServerSocket(this.port);
                }
                LogManager.logServer(label + " Server Connection Socket is Ready.");
                ready = true;
                // On success the monitor receives 1 as the last argument; the failure path below
                // sends 0 for the same port.
                if (ServerConfig.netMonEnabled) {
                    Component status = NetMonClient.getInstance().getCurrentSession();
                    if (status != null) {
                        status.updateConnection(ServerConfig.localIp, this.port, 1, 1);
                    }
                }
            } catch (BindException e) {
                serverSocket = null;
                ready = false;
                LogManager.logServer("Error @ " + label + " -initializeServerSocket- " + e.getMessage() + "\n");
                LogManager.logServer("Error @ " + label + " - Shutting Down Due to BindException" + "\n");
                LogManager.closeServerLog();
                LogManager.closeClientLog();
                System.exit(0);
            } catch (Exception e) {
                serverSocket = null;
                ready = false;
                LogManager.logServer("Error @ " + label + " -initializeServerSocket- " + e.getMessage() + "\n");
                if (ServerConfig.netMonEnabled) {
                    Component status = NetMonClient.getInstance().getCurrentSession();
                    if (status != null) {
                        status.updateConnection(ServerConfig.localIp, this.port, 1, 0);
                    }
                }
                // Other failures, such as a bind address that cannot be resolved, leave
                // serverSocket null and retry after five seconds.
                pause(5000);
            }
        }
    }

    /**
     * This function establishes server connection for this object
     */
    public boolean acceptConnection() {
        // A false result, here or after an accept failure, is the signal run() uses to reopen the
        // socket; true means the pass finished even if nothing was accepted.
        if (serverSocket == null) {
            return false;
        }

        Socket socket = null;
        try {
            // For serverType 5 and 8, accept() is skipped while disconnected or at the client
            // limit, leaving socket null and returning true, so run() repeats the check without
            // blocking.
            if (ServerConfig.serverType == 5 || ServerConfig.serverType == 8) {
                if (ServerConfig.connected && belowConnectionLimit()) {
                    socket = serverSocket.accept();
                } else {
                    socket = null;
                }
            } else {
                socket = serverSocket.accept();
            }
        } catch (Exception e) {
            LogManager.logServer(label + " Error in Accepting Client " + e.getMessage());
            socket = null;
            return false;
        }

        if (socket != null) {
            try {
                // A socket is closed unless it passes both checks: when throttling is off the
                // client must be allowed, and keepAlive must be on. Only then does it go to
                // handleSocket().
                if (!ServerConfig.throttlingEnabled && !isClientAllowed()) {
                    socket.close();
                } else if (!ServerConfig.keepAlive) {
                    socket.close();
                } else {
                    handleSocket(socket);
                }
            } catch (Exception e) {
                LogManager.logServer("Error @ " + label + " -EstablishConnection- " + e.getMessage() + "\n");
            }
        }
        socket = null;
        return true;
    }

    /**
     * Sums the client type counts at indexes 0, 2, 3, 4 and 5, leaving out index 1. Example:
     * counts {3,7,1,0,0,2} give 6, so with clientsLimit 6 no new connection is accepted.
     */
    private final boolean belowConnectionLimit() {
        boolean accept = true;
        int[] counters = ClientRegistry.getInstance().getClientTypeCounts();
        int totalConnection = counters[0] + counters[2] + counters[3] + counters[4] + counters[5];
        if (totalConnection >= ServerConfig.clientsLimit) { //ServerConfig.clientsLimit = max connection limt
            accept = false;
        }
        return accept;
    }

    /**
     * The news connection is checked only when the local auth server is enabled; otherwise an
     * authenticated quote connection or debugSql allows the client.
     */
    private final boolean isClientAllowed() {
        boolean allowed = false;
        if (ServerConfig.localAuthServerEnabled && AppConfig.getInstance().newsConnection.authenticated) {
            allowed = true;
        } else if (AppConfig.getInstance().quoteConnection.authenticated || ServerConfig.debugSql) {
            allowed = true;
        }
        return allowed;
    }

    /**
     * Any mode other than 1 or 2 creates no ClientConnection for the socket.
     */
    public void handleSocket(Socket socket) {
        if (mode == 1) {
            new ClientConnection(socket, "REAL_TIME", ServerConfig.clientTimeoutMs, mode, webPort);
        } else if (mode == 2) {
            new ClientConnection(socket, "BACK_LOG", ServerConfig.clientTimeoutMs, mode, webPort);
        }
    }

    /**
     * Main listener proccessing loop
     */
    @Override
    public void run() {
        // The shared thread count is changed under the ThreadCounter class lock.
        synchronized (ThreadCounter.class) {
            ThreadCounter.count++;
        }
        // handled is never changed, so the loop ends only when an exception escapes the loop body.
        int handled = 1;
        int errors = 0;
        try {
            while (handled != 0) {
                if (!acceptConnection()) {
                    if (ServerConfig.netMonEnabled) {
                        Component status = NetMonClient.getInstance().getCurrentSession();
                        if (status != null) {
                            status.updateConnection(ServerConfig.localIp, this.port, 1, 0);
                        }
                    }
                    if (ServerConfig.serverType == 5) {
                        if (ServerConfig.connected) {
                            openServerSocket();
                        }
                    } else {
                        openServerSocket();
                    }
                }
                // errors counts passes, not failures: about once every 101 passes the thread
                // sleeps 10 ms, which limits spinning when acceptConnection() returns without
                // blocking.
                if (errors > 100) {
                    errors = 0;
                    pause(10);
                }
                errors++;
            }
        } catch (Exception e) {
            LogManager.logServer("Error @ " + label + " -run- " + e.getMessage() + "\n");
        }

        synchronized (ThreadCounter.class) {
            ThreadCounter.count--;
        }
    }

    public void markNotReady() {
        ready = false;
    }

    /**
     * Clearing the field makes the next acceptConnection() return false, so run() opens a new
     * socket unless serverType is 5 and not connected. Closing also makes a pending accept()
     * throw, which takes the same path.
     */
    public void closeServerSocket() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (Exception e) {
            }
        }
        serverSocket = null;
    }

    /**
     * Interruptions are ignored and the caller continues at once.
     */
    private final void pause(int time) {
        try {
            Thread.sleep(time);
        } catch (Exception e) {
        }
    }
}
