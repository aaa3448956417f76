/*
 * Keeps one socket link to a server alive on a dedicated thread. While not connected, it picks a
 * host, opens a socket (through a SOCKS proxy when configured), sends a path-specific handshake
 * line and parses the one-line reply. While connected, it drains the queue that matches its
 * numeric path, sends keep-alives and drops the link when nothing has been read within
 * readTimeout. Each full constructor starts this thread and a companion ServerReader, which calls
 * readLine once authenticated; readLine also diverts 'Z' and 'z' frames into zip payloads and
 * headers placed in BucketRegistry buckets. Both threads share the public fields connected,
 * authenticated, lastUpdated, input and output, and disconnectWithReason resets them so that run
 * reconnects.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

import socks.Proxy;
import socks.SocksSocket;

public class ServerConnector extends Thread {

    public String[] hosts = null;
    public int port = 0;
    public String name = null;
    public String currentHost = null;
    public String dmAuthString = null;
    /**
     * Starts at -1 so the first nextHost call advances it to 0, the first host in the list.
     */
    public int hostIndex = -1;
    public Socket socket = null;
    public InputStream input = null;
    public OutputStream output = null;
    /**
     * Chooses both the handshake in connect and the queue drained in run: 1 session or data lines,
     * 2 backlog requests, 3 alerts, 4 auth, 5 commands, 6 dispatch.
     */
    public int path = 0;
    public int readTimeout = 0;
    /**
     * Set on connect and on every completed read; checkReadTimeout measures the silence from this
     * value.
     */
    public long lastUpdated = 0;
    public long lastPingTime = 0;
    public long processedTime = 0;
    public boolean connected = false;
    public String label = null;
    public boolean authenticated = false;
    public TextBuffer lineBuffer = null;
    public MessageQueue2 queue = null;
    public int linesRead = 0;
    /**
     * Only a non-null key makes disconnectWithReason report to the network monitor, so a connector
     * built with the no-argument constructor never reports there.
     */
    public String key = null;
    public String exchange = null;
    /**
     * wasConnected and firstTime flip together: the first authenticated connect sets them to
     * true/false, and the next disconnect sets them back to false/true.
     */
    public boolean wasConnected = false;
    public boolean firstTime = true;
    public boolean secondary = false;

    public int connectCount = 0;
    public int errorCount = 0;

    /**
     * True once the main quote connection has been asked to take over this exchange after the
     * direct link dropped; this stops the add request from being sent twice and is cleared when
     * the direct link authenticates again.
     */
    private boolean exchangeActive = false;
    /**
     * Created at most once, when path 1 authenticates on a host other than hosts[0];
     * switchToPrimary clears it so a later fallback can create a new one.
     */
    private PrimaryConnectionMonitor retryTask = null;

    /**
     * Only the keys are used: each is resent as a line after every path 1 authentication.
     */
    public Hashtable<String, String> snapshotRequests = null;

    /**
     * Starts no threads and leaves key null.
     */
    public ServerConnector() {
    }

    public ServerConnector(
            String[] hosts,
            int port,
            String name,
            int readTimeout,
            int path,
            MessageQueue2 queue) {
        super();
        this.path = path;
        this.hosts = hosts;
        this.port = port;
        this.name = name;
        this.readTimeout = readTimeout;
        this.queue = queue;
        connected = false;

        // The trailing 0 is a fixed suffix, so connectors with the same name and port get equal
        // keys.
        key = this.name + ":" + this.port + ":" + 0;

        // This thread is started before the ServerReader exists; the reader only reads after
        // authenticated turns true, so the order is harmless.
        setPriority(MAX_PRIORITY - 2);
        start();
        new ServerReader(this);
    }

    public ServerConnector(
        String[] hosts,
        int port,
        String name,
        int readTimeout,
        int path,
        MessageQueue2 queue,
        boolean secondary) {
        super();
        this.path = path;
        this.hosts = hosts;
        this.port = port;
        this.name = name;
        this.readTimeout = readTimeout;
        this.queue = queue;
        connected = false;
        this.secondary = secondary;

        key = this.name + ":" + this.port + ":" + 0;

        setPriority(MAX_PRIORITY - 2);
        start();
        new ServerReader(this);
    }

    public ServerConnector(
        String[] hosts,
        int port,
        String name,
        int readTimeout,
        int path,
        MessageQueue2 queue,
        Hashtable<String, String> snapshotRequests) {
        super();
        this.path = path;
        this.hosts = hosts;
        this.port = port;
        this.name = name;
        this.readTimeout = readTimeout;
        this.queue = queue;
        this.snapshotRequests = snapshotRequests;
        connected = false;

        key = this.name + ":" + this.port + ":" + 0;

        setPriority(MAX_PRIORITY - 2);
        start();
        new ServerReader(this);
    }

    public ServerConnector(
        String[] hosts,
        int port,
        String name,
        int readTimeout,
        int path,
        MessageQueue2 queue,
        Hashtable<String, String> snapshotRequests,
        boolean secondary) {
        super();
        this.path = path;
        this.hosts = hosts;
        this.port = port;
        this.name = name;
        this.readTimeout = readTimeout;
        this.queue = queue;
        this.snapshotRequests = snapshotRequests;
        connected = false;
        this.secondary = secondary;

        key = this.name + ":" + this.port + ":" + 0;

        setPriority(MAX_PRIORITY - 2);
        start();
        new ServerReader(this);
    }

    /**
     * Variant for a direct exchange link: on server type 8 its path 1 authentication asks the main
     * quote connection to drop this exchange, and its loss asks it to add the exchange back.
     */
    public ServerConnector(String[] hosts, int port, String name, int readTimeout, int path,
                           MessageQueue2 queue, String excg){
        super();
        this.path = path;
        this.hosts = hosts;
        this.port = port;
        this.name = name;
        this.readTimeout = readTimeout;
        this.queue = queue;
        this.exchange = excg;
        connected = false;

        key = this.name + ":" + this.port + ":" + 0;

        setPriority(MAX_PRIORITY - 2);
        start();

        new ServerReader(this);
    }

    public String getServerName() {
        return name;
    }

    /**
     * Shows the real host only when connected and a host was picked through nextHost; path 2
     * connectors never advance hostIndex, so they stay at -1 and show the mask.
     */
    public String getDisplayAddress() {
        if (connected) {
            if (hostIndex >= 0) return hosts[hostIndex];
            return "***.***.***.***";
        }
        return "***.***.***.***";
    }

    public void setHosts(String[] str) {
        this.hosts = str;
    }

    @Override
    public void run() {

        // Counts live connector and reader threads; this loop has no exit, so the decrement below
        // is not reached.
        ThreadCounter.count++;

        Component app = null;
        boolean running = true;
        boolean tryAgain = true;

        while (running) {

            try {

                if (!connected) {

                    if (ServerConfig.netMonEnabled) {
                        app = NetMonClient.getInstance().getCurrentSession();
                        if (app != null) {
                            // Reports the link as down (state 0) from the local IP before each
                            // attempt.
                            app.updateConnectionWithLabel(ServerConfig.localIp, port, 0, 0,
                            		name);
                        }
                    }

                    // tryAgain is true only before the first attempt, so the first connect is
                    // immediate and every later one waits 5 seconds.
                    if (!tryAgain) pause(5000);
                    connect();
                    tryAgain = false;

                }
                else {
                    // send whatever is queued for this connection's path
                    switch(path) {
                        case 1: {
                            sendQueuedLines();
                            break;
                        }
                        case 2: {
                            if (ServerConfig.realTimeAuthenticated){
                                sendBacklogRequests();
                            }
                            else {
                                // The realtime path depends on path 1 being authenticated; after
                                // the disconnect, continue skips keep-alive and timeout checks and
                                // the next pass goes to reconnect.
                                disconnectWithReason("Since RealtTime path is closed");
                                continue;
                            }
                            break;
                        }
                        case 3: {
                            sendAlertQueue();
                            break;
                        }
                        case 4: {
                            sendAuthQueue();
                            break;
                        }
                        case 5: {
                            sendCommandQueue();
                            break;
                        }
                        case 6: {
                            sendBacklogQueue();
                            break;
                        }
                    }

                    // Runs after the drain on every pass; the 100 ms pause sets the polling rate
                    // for the queues.
                    sendKeepAlive();
                    checkReadTimeout();
                    pause(100);
                }
            }
            catch (Exception ex) {
                // Any exception is printed and the loop carries on, so the thread survives a
                // failed pass.
                ex.printStackTrace();
            }
        }

        ThreadCounter.count--;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    /**
     * Sends "0", START_OF_TEXT and the current time at most once per 5000 ms. For example, with
     * lastPingTime at 10000, a now of 14999 sends nothing and 15000 sends. The now < lastPingTime
     * test resends if the clock moves backwards.
     */
    public void sendKeepAlive() {
        if (!authenticated) return;
        long now = System.currentTimeMillis();
        if (now - lastPingTime >= 5000 || now < lastPingTime) {
            writeLine("0" + ProtocolConstants.START_OF_TEXT + System.currentTimeMillis());
            lastPingTime = System.currentTimeMillis();
        }
    }

    /**
     * Uses this connector's own queue when one was given; otherwise the quote connection drains
     * the shared session queue and any other connector drains the shared data queue. Every line
     * sent is logged with the label.
     */
    public void sendQueuedLines() {
        String line = null;
        if  (queue != null) {
            while (queue.size() > 0) {
                line = (String) queue.remove();
                writeLine(line);
                LogManager.logRequest("" + label + " : " + line);
                line = null;
             }
        } else {
            if(AppConfig.getInstance().quoteConnection == this) {
                while (QueueRegistry.getSessionQueue().size() > 0) {
                line = (String) QueueRegistry.getSessionQueue().remove();
                writeLine(line);
                LogManager.logRequest("" + label + " : " + line);
                line = null;
                }
            } else {
                while (QueueRegistry.getDataQueue().size() > 0) {
                    line = (String) QueueRegistry.getDataQueue().remove();
                    writeLine(line);
                    LogManager.logRequest("" + label + " : " + line);
                    line = null;
                }
            }
        }
        line = null;
    }

    /**
     * Each of these drains removes and writes lines until its shared queue reports size 0.
     */
    public void sendAuthQueue() {

        while (QueueRegistry.getAuthQueue().size() > 0) {
            writeLine((String) QueueRegistry.getAuthQueue().remove());
        }
    }

    public void sendAlertQueue() {
        while (QueueRegistry.getAlertQueue().size() > 0) {
            writeLine((String) QueueRegistry.getAlertQueue().remove());
        }
    }

    public void sendBacklogQueue() {
        while (QueueRegistry.getDispatchQueue().size() > 0) {
            writeLine((String) QueueRegistry.getDispatchQueue().remove());
        }
    }

    public void sendCommandQueue() {
        while (QueueRegistry.getCommandQueue().size() > 0) {
            writeLine((String) QueueRegistry.getCommandQueue().remove());
        }
    }

    /**
     * The trade connection drains the client queue and every other path 2 connector drains the
     * list queue. String entries go out as newline-terminated lines, byte arrays go out raw with
     * no newline, and any other type is logged and discarded.
     */
    public void sendBacklogRequests() {

        Object obj = null;

        if (AppConfig.getInstance().tradeConnection == this){
            while (QueueRegistry.getClientQueue().size() > 0) {
                obj = QueueRegistry.getClientQueue().remove();
                if (obj instanceof String) {
                    String str = (String)obj;
                    writeLine(str);
                    LogManager.logFile("<ServerConnector> Backlog Request " + str);
                    str = null;
                } else if (obj instanceof byte[]) {
                	writeBytes((byte[])obj);
                } else {
                	LogManager.logServer("Type not identified in the backlog request queue");
                }
            }
        }
        else {
            while (QueueRegistry.getListQueue().size() > 0) {
                obj = QueueRegistry.getListQueue().remove();
                if (obj instanceof String) {
                    writeLine((String)obj);
                    obj = null;
                } else if (obj instanceof byte[]) {
                	writeBytes((byte[])obj);
                } else {
                	LogManager.logServer("Type not identified in the backlog request queue");
                }
            }
        }

        obj = null;
    }

    /**
     * Writes the bytes exactly as given and does nothing while disconnected; a write failure tears
     * the link down through disconnectWithReason.
     */
    private final void writeBytes(byte[] data) {
        if (data == null) return;
        if (connected) {
            try {
            	output.write(data);
            }
            catch (Exception ex) {
                disconnectWithReason(
                    "Write byte Error - "
                        + label
                        + " - "
                        + ex.toString());
            }
        }
   }

    /**
     * Appends one newline and encodes with the platform default charset; nothing is flushed here,
     * and the call does nothing while not connected or for null.
     */
    public void writeLine(String str) {
        if (str == null) return;
        if (connected) {
            str += "\n";
            try {
                output.write(str.getBytes());
            }
            catch (Exception ex) {
                disconnectWithReason(
                    "Write Error - "
                        + label
                        + " - "
                        + ex.toString());
            }
        }
    }

    /**
     * Any flush failure closes the link the same way a write failure does.
     */
    public void flushOutput() {
        try {
            output.flush();
        }
        catch (Exception ex) {
            disconnectWithReason(
                "Flush Error - "
                    + label
                    + " - "
                    + ex.toString());
        }
    }

    /**
     * Rotates round-robin: with two hosts, the index goes -1→0, 0→1 and 1→2, which wraps to 0. A
     * null or empty host list lands in the catch and yields null.
     */
    public String nextHost() {
        hostIndex++;
        try {
            if (hostIndex == hosts.length) hostIndex = 0;

            if (path == 1) {
                // Path 2 connectors read these fields in connect, so the realtime link follows
                // whichever host path 1 last chose.
                if (!secondary) ServerConfig.primaryHost = hosts[hostIndex];
                else ServerConfig.secondaryHost = hosts[hostIndex];
            }
            return hosts[hostIndex];
        } catch (Exception ex) {}
        return null;
    }

    public void connect() {

        // Path 2 waits in 100 ms steps until path 1 has authenticated; run adds its 5 second pause
        // between tries.
        if (path == 2 && !ServerConfig.realTimeAuthenticated) {
            pause(100);
            return;
        }

        // Path 2 never uses its own host list: it copies the quote connection's host when a local
        // analyzer or data manager is in use, and otherwise the primary or secondary host
        // published by path 1.
        if (path == 2){
            if (ServerConfig.connectedToLocalAnalyzer || ServerConfig.connectedToLocalDataManager) {
                currentHost = AppConfig.getInstance().quoteConnection.currentHost;
            }
            else {
                if (!secondary) currentHost = ServerConfig.primaryHost;
                else currentHost = ServerConfig.secondaryHost;
            }
        }
        else {
            currentHost = nextHost();
        }

        String lastMessage = null;
        Component app = null;

        try {
            // Any connect failure jumps to the catch below, which counts the error and marks the
            // link down.
            socket = openSocket(currentHost, port);
            input = socket.getInputStream();
            output = socket.getOutputStream();
            // Starting the timeout clock here gives the handshake a full readTimeout before
            // checkReadTimeout can fire.
            lastUpdated = System.currentTimeMillis();
            // Must be set before the handshake, because writeLine discards output while connected
            // is false.
            connected = true;
            linesRead = 0;

            label = name + " @ " + currentHost + ":" + port;
            LogManager.logServer(label + " Connected");

            if (ServerConfig.netMonEnabled) {
                app = NetMonClient.getInstance().getCurrentSession();
                if (app != null) {
                    // With encryption on, a new path 1 link makes the monitor session mark
                    // everything dirty so it is resent.
                    if (ServerConfig.encryptionEnabled && path == 1)
                        app.markAllDirty();
                    app.updateConnectionWithLabel(currentHost, port, 0, 1,
                    		name);
                }
            }

            // Each path writes one handshake line and reads one reply, which parseAuthResponse
            // turns into the authenticated flag. If the reply starts with Z or z, readLine
            // consumes a zip frame and passes null instead.
            switch(path) {
                case 2: {
                    writeLine(AppConfig.getInstance().getListener().getUserIdMessage());
                    authenticated = AppConfig.getInstance().getListener()
                        .parseAuthResponse(readLine());
                    break;
                }
                case 1: {
                    // Server type 3 with a stored DM auth string sends a token built from that
                    // string instead of the plain timestamp token.
                    if (ServerConfig.serverType == 3 && dmAuthString != null) {
                        writeLine(AppConfig.getInstance().getListener().createTimestampTokenFor(dmAuthString));
                        LogManager.logServer("***** <SC> DM Auth String sent");
                    } else {
                        writeLine(AppConfig.getInstance().getListener().createTimestampToken());
                    }
                    authenticated = AppConfig.getInstance().getListener()
                        .parseAuthResponse(readLine());
                    LogManager.logServer("<SC> Authenticated From " + label + ", Path = " + path);

                    if (ServerConfig.netMonEnabled) {
                        if (ServerConfig.encryptionEnabled){
                            NetMonClient.getInstance().requestResync();
                            ClientRegistry.getInstance().broadcastToScm();
                        }
                    }
                    // A successful path 1 login on server type 8 reloads the market data cache
                    // from files and syncs it.
                    if(authenticated && ServerConfig.serverType == 8) {
                        MarketDataCache.getInstance().loadFromFiles();
                        MarketDataCache.getInstance().syncAll();
                    }

                    break;
                }
                case 3:
                case 6:
                    writeLine(AppConfig.getInstance().getListener().createTimestampToken());
                    // the response is consumed, but these paths are always treated as authenticated
                    authenticated = AppConfig.getInstance().getListener()
                        .parseAuthResponse(readLine());
                    authenticated = true;
                    break;
                case 5: {
                    writeLine(AppConfig.getInstance().getListener().createTimestampTokenAlt());
                    authenticated = AppConfig.getInstance().getListener()
                        .parseAuthResponse(readLine());
                    break;
                }
                case 4: {
                    writeLine(AppConfig.getInstance().getListener().getUserIdRequest());
                    authenticated = AppConfig.getInstance().getListener()
                        .parseAuthResponse(readLine());
                    LogManager.logServer("<SC> Authentication Server Connection Success " + authenticated);
                    break;
                }
            }

            // Publishes the path 1 result globally; path 2 connect and run both gate on this flag.
            if (path == 1) {

                ServerConfig.realTimeAuthenticated = authenticated;

                if (authenticated) {
                    // Logged in on a fallback host, so a monitor is started for hosts[0] unless
                    // notifyOnError is set.
                    if ((hostIndex != 0 && retryTask == null) && !ServerConfig.notifyOnError) {
                        retryTask = new PrimaryConnectionMonitor(this, hosts[0], port);
                    }

                    // A direct exchange link is up, so message type 41 asks the main quote
                    // connection to stop carrying this exchange, and the name is appended to the
                    // comma-separated directExchangeList.
                    if (exchange != null && ServerConfig.serverType == 8) {
                    		
                    	if(AppConfig.getInstance().quoteConnection != null && AppConfig.getInstance().quoteConnection.connected) {
	                        LogManager.logServer("<SC> Sending Remove Excg Request to Main CM since Excg Conn Established " + exchange);
	                        AppConfig.getInstance().quoteConnection.sendExchangeList((short) 41, exchange);
	                        exchangeActive = false;
                    	}
                        
                        ServerConfig.directExchangeConnected = true;
                        ServerConfig.directExchangeList += "," + exchange;
                    }
                    
                    // When the quote connection itself re-authenticates while direct links are up,
                    // it resends type 41 for every connector that has an exchange; each entry in
                    // connections must be non-null for this loop.
                    if (AppConfig.getInstance().quoteConnection == this && 
                    		ServerConfig.serverType == 8 &&
                    			ServerConfig.directExchangeConnected){
                    	for(int i = 0; i < AppConfig.getInstance().connections.length; i++){
                    		if(AppConfig.getInstance().connections[i].exchange != null){
                    			AppConfig.getInstance().quoteConnection.sendExchangeList(
                    					(short) 41,
                    						AppConfig.getInstance().connections[i].exchange);
                    			LogManager.logServer("<SC> Remove exchange request sent for " + AppConfig.getInstance().connections[i].exchange + " since analyzer is localy connected");
                    		}
                        }
                    }
                   
                    // Resends every snapshot request key after each path 1 login; a failure here
                    // is only logged and does not undo the login.
                    if(snapshotRequests != null) {
                        String str = null;
                        Enumeration e = null;
                        try {
                            e = snapshotRequests.keys();

                            while (e.hasMoreElements()) {
                                str  = (String)e.nextElement();
                                writeLine(str);
                                LogManager.logRequest("<SC> Sending Snapshot Request to : " + label +
                                  " : " + str);
                            }

                        } catch (Exception er) {
                            LogManager.logRequest("<SC> Error in sending snapshot requests to server: " + label +
                                     " - " + er);
                        }
                        e = null;
                        str = null;
                    }
                }
            }

            // Re-registers this connector under "host:port" after first removing any other key
            // that maps to it. For example, reconnecting from a:80 to b:80 removes a:80 and adds
            // b:80.
            if (authenticated) {
            	try{
		            if(AppConfig.getInstance().getServers().containsValue(this)){
		            	Enumeration en = AppConfig.getInstance().getServers().keys();
		            	while(en.hasMoreElements()){
		            		String key = (String)en.nextElement();
		            		if(AppConfig.getInstance().getServers().get(key).equals(this)){
		            			AppConfig.getInstance().getServers().remove(key);
		            		}
		            	}
		            }
		            AppConfig.getInstance().getServers().put(((currentHost + ":"+port)),this);
            	} catch(Exception e){
            		LogManager.logServer("<SC> Error putting server connector to the hashtable");
            	}
            	
                // Only a path 2 login with encryption on and a server type other than 9 publishes
                // cache versions.
                if (path == 2 && ServerConfig.encryptionEnabled
                        && ServerConfig.serverType != 9)
                    MarketDataCache.getInstance().publishVersions();

                if (!wasConnected && firstTime) {
                    wasConnected = true;
                    firstTime = false;
                }

                // Counts only authenticated connections; failed attempts go to errorCount instead.
                connectCount++;
            }
            else {
                // A rejected login closes the socket at once, and run retries after its 5 second
                // pause.
                disconnectWithReason("Authentication Failed.. "
                		+ ServerConfig.authFailureReason);
            }
        }
        catch (Exception ex) {
            errorCount++;

            // Reports state 0 for the host that was tried, so the monitor shows this attempt as
            // down.
            if (ServerConfig.netMonEnabled) {
                app = NetMonClient.getInstance().getCurrentSession();
                if (app != null) {
                    app.updateConnectionWithLabel(currentHost, port, 0, 0,
                    		name);
                }
            }
            String reason = "Error Connecting to Server "
                    + name
                    + " @ "
                    + currentHost
                    + ":"
                    + port
                    + ". - "
                    + ex.toString();
            // disconnectWithReason logs only a connected link on path 1
            if (!connected)
                LogManager.logServer(reason);
            disconnectWithReason(reason);
        }

        lastMessage = null;
    }

    /**
     * Only a connected link is torn down, so repeated calls after the first just reset flags and
     * report the down state again. Path 1 also logs the reason and republishes the realtime flag
     * from this connector's authenticated value at call time.
     */
    public void disconnectWithReason(String msg) {

        if (wasConnected && !firstTime) {
            wasConnected = false;
            firstTime = true;
        }

        Component app = null;
        if (key != null && ServerConfig.netMonEnabled) {
            app = NetMonClient.getInstance().getCurrentSession();
            if (app != null) {
                app.updateConnectionWithLabel(currentHost, port, 0, 0,
                		name);
            }
        }

        if (connected) {

            if (path == 1) {
                LogManager.logServer(msg);
                ServerConfig.realTimeAuthenticated = authenticated;

                // The direct exchange link dropped, so message type 40 asks the main quote
                // connection to carry the exchange again, and the realtime path is kept open
                // meanwhile.
                if ((exchange != null && ServerConfig.serverType == 8) && !exchangeActive){
                    LogManager.logServer("<SC> Sending Add Excg Request to Main CM since Excg Conn DOWN " + exchange);
                    AppConfig.getInstance().quoteConnection.sendExchangeList((short) 40, exchange);
                    ServerConfig.realTimeAuthenticated = true;
                    exchangeActive = true;
                    ServerConfig.directExchangeConnected = false;
                }              

                // Losing the quote connection on server type 8 clears pending file requests.
                if(AppConfig.getInstance().quoteConnection == this
                		&& ServerConfig.serverType == 8) {
                     FileRequestProcessor.getInstance().clear();
                }
                // On server type 8, losing any path 1 link other than the quote connection keeps
                // the realtime path marked as authenticated.
                if(AppConfig.getInstance().quoteConnection != this
                		&& ServerConfig.serverType == 8) {
                    ServerConfig.realTimeAuthenticated = true;
                }
            }

            // Clearing both flags makes run reconnect on its next pass and makes ServerReader stop
            // reading.
            connected = false;
            authenticated = false;

            // Close failures are ignored, and each reference is nulled so nothing reuses a closed
            // stream.
            if (input != null) {
                try { input.close();
                } catch (Exception e000) { }
            }
            input = null;

            if (output != null) {
                try { output.close();
                } catch (Exception e002) { }
            }
            output = null;

            if (socket != null) {
                try { socket.close();
                } catch (Exception e005) { }
            }
            socket = null;
        }

        app = null;
    }

    public void pause(int duration) {
        try { Thread.sleep(duration);
        }
        catch (Exception e) {}
    }

    /**
     * Reads a 4-byte size with ByteConverter.bytesToInt and then exactly that many bytes, in
     * chunks of up to 1000. For example, 2500 bytes arrive as reads of 1000, 1000 and 500. Path 1
     * wraps the result in SymbolMasterData, which points back to this connector, and adds it to
     * the secondary bucket; other paths add the raw bytes to the tertiary bucket.
     */
    public void readZipData() throws Exception {
        byte[] data = null;
        byte[] tmpData = new byte[4];
        //add the next 4 bytes to tmpData to get the word which gives the size of the zip file
        //to be read
        for (int i = 0; i < tmpData.length; i++) {
        		tmpData[i] = (byte) input.read();            
        }

        int totLength = ByteConverter.bytesToInt(tmpData, 0, 4);

        // A negative size aborts the read with an IOException, which reaches readLine's caller.
        if (totLength < 0) throw new IOException("Invalid ZIP size " + totLength);

        // A size of zero still posts a one-byte array, so consumers of the bucket see an entry.
        if(totLength == 0){
            if(path == 1) {
                SymbolMasterData smData = new SymbolMasterData();
                smData.map = this;
                smData.data = new byte[1];
                BucketRegistry.getSecondaryBucket().add(smData);
                data = null;
            }else {
                BucketRegistry.getTertiaryBucket().add(new byte[1]);
            }
            return;
        }

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] tmpBuf = new byte[1000];

        int pos = 0;
        int iterator = 0;

        LogManager.logFile("<ServerConnector> ZIP Size : " + totLength + " bytes start download "
                + ServerConfig.pendingFileType+" "+ServerConfig.pendingFileExchange
                +" "+ServerConfig.pendingFileVersion);

        while (true) {

            if (pos >= totLength) break;

            // Asking for at most the remaining count keeps the read from consuming bytes that
            // belong to the next frame.
            int len = input.read(tmpBuf, 0, Math.min(tmpBuf.length, totLength - pos));

            if (len == -1) throw new Exception("IO Stream disconnected.");

            buffer.write(tmpBuf, 0, len);

            pos += len;

            // Refreshing lastUpdated per chunk keeps a long download from tripping the read
            // timeout on the other thread.
            lastUpdated = System.currentTimeMillis();

            if (pos == totLength) break;

            iterator++;
            // Sleeps 10 ms after every 10 chunks.
            if (iterator >= 10) {
                pause(10);
                iterator = 0;
            }
        }

        data = buffer.toByteArray();
        buffer = null;

        if(path == 1) {
            SymbolMasterData smData = new SymbolMasterData();
            smData.map = this;
            smData.data = data;
            BucketRegistry.getSecondaryBucket().add(smData);
        } else {
            BucketRegistry.getTertiaryBucket().add(data);
        }

        LogManager.logFile("<ServerConnector> ZIP Size : " + totLength + " bytes end download "
                + ServerConfig.pendingFileType+" "+ServerConfig.pendingFileExchange
                +" "+ServerConfig.pendingFileVersion);
        data = null;
        tmpBuf = null;
    }

    /**
     * Reads header text up to the newline, which is dropped, and adds it as a String to the
     * tertiary bucket; end of stream before the newline raises an IOException.
     */
    public void readZipHeader() throws Exception {
        lineBuffer = new TextBuffer(64);
        if (input == null) throw new IOException();

        int ch = input.read();
        if (ch == -1) throw new IOException();

        while (((char) ch) != '\n') {
            lineBuffer.append((char) ch);
            ch = input.read();
            if (ch == -1) throw new IOException();
        }

        lastUpdated = System.currentTimeMillis();

        BucketRegistry.getTertiaryBucket().add(lineBuffer.toString());
        if(ServerConfig.serverType == 3)
            LogManager.logServer("ZIP Header " + lineBuffer.toString());

        LogManager.logFile("ZIP Header " + lineBuffer.toString());
        lineBuffer = null; 
    }

    /**
     * The first byte picks the frame: 'Z' reads a zip payload and 'z' reads a zip header, and both
     * return null so callers skip them. Anything else is collected up to the newline, which is
     * dropped, with each byte mapped straight to one char. End of stream raises an IOException.
     */
    public String readLine() throws Exception {

        int ch = input.read();
        if(ch == -1) throw new IOException();
        char chr = (char)ch;

        if(chr == 'Z'){
            readZipData();
            return null;
        } else if(chr == 'z'){
            readZipHeader();
            return null;
        }

        lineBuffer = new TextBuffer(64);

        while (chr != '\n') {
            lineBuffer.append(chr);
            ch = input.read();
            if (ch == -1) throw new IOException();
            if (input == null) throw new IOException();
            chr = (char) ch;
        }

        lastUpdated = System.currentTimeMillis();
        // Counts text lines only; zip frames return before reaching this line.
        linesRead++;

        return lineBuffer.toString();
    }

    /**
     * For example, with readTimeout 30000 and lastUpdated 100000, a check at 130000 disconnects
     * and one at 129999 does not.
     */
    public void checkReadTimeout() {
        long now = System.currentTimeMillis();
        if (now - lastUpdated >= readTimeout) {
            disconnectWithReason(
                label
                    + " Read Time Out "
                    + (now - lastUpdated)
                    + ", Now = "
                    + now
                    + ", getLastUpdated() = "
                    + lastUpdated);
        }
    }

    /**
     * With useProxy set to 1, the SOCKS proxy is installed as the process-wide default before the
     * socket is built.
     */
    public Socket openSocket(String host, int port) throws Exception {
        if (ServerConfig.useProxy == 1) {
            Proxy.setDefaultProxy(ServerConfig.proxyHost, ServerConfig.proxySocksPort);
            return new SocksSocket(host, port);
        }
        return new Socket(host, port);
    }

    /**
     * Acts only when dumpRequests is set: with notifyOnError it broadcasts the message as an
     * ItemRecord, and otherwise, on server type 3 only, it parses the message as a key-value pair
     * and sends the value by SMS.
     */
    public void logMessage(String msg){
            KeyValuePair kvp = null;
            if (ServerConfig.dumpRequests) {
                if (ServerConfig.notifyOnError){
                    MessagePusher.broadcast(new ItemRecord
                                         (1, null, null, msg, 0));
                    LogManager.logServer(msg);
                }
                else {
                    if (ServerConfig.serverType == 3){
                        kvp = new KeyValuePair("");
                        kvp.parse(msg);
                        FrameProcessor.sendSms(kvp.getValue());
                        LogManager.logServer(msg);

                        kvp = null;
                    }
                }
            }
    }

    /**
     * Resetting hostIndex to -1 makes the next nextHost call return hosts[0]; the disconnect hits
     * the trade connection, which may not be this connector.
     */
    public void switchToPrimary(){
        hostIndex = -1;
        retryTask = null;
        if (AppConfig.getInstance().tradeConnection != null)
            AppConfig.getInstance().tradeConnection.disconnectWithReason("Switch to Primary IP");
    }

    /**
     * Acts only with a local analyzer or data manager. For each of the EXCHANGE_CONNECTIONS
     * configured names EXCHANGE_i, type 40 writes the bare name once and any other type writes it
     * twice, logged as a remove and then an add announcement.
     */
    public void sendExchangeRequests(short msgType){
        Object obj = null;
        if((ServerConfig.connectedToLocalAnalyzer || ServerConfig.connectedToLocalDataManager)) {
            int connections = ServerConfig.getInt("EXCHANGE_CONNECTIONS");
            for(int i = 0; i < connections; i++) {
                if(msgType == 40){
                    obj = "" + ServerConfig.getString("EXCHANGE_" + i);
                    LogManager.logServer("<SC> Sending Add Exchange Request for " + ServerConfig.getString("EXCHANGE_" + i));
                    writeLine((String)obj);
                } else {
                    obj = "" + ServerConfig.getString("EXCHANGE_" + i);
                    LogManager.logServer("<SC> Sending Remove Exchange Request for " + ServerConfig.getString("EXCHANGE_" + i));
                    writeLine((String)obj);
                    obj = "" + ServerConfig.getString("EXCHANGE_" + i);
                    LogManager.logServer("<SC> Sending Add Exchange Announcement Request for " + ServerConfig.getString("EXCHANGE_" + i));
                    writeLine((String)obj);
                }
                obj = null;
            }
        }
    }

    /**
     * Same as sendExchangeRequests, but the names come from splitting the comma-separated
     * argument. For example, "A,B" with type 41 writes A, A, B and B.
     */
    public void sendExchangeList(short msgType, String cachedExchg){
        Object obj = null;
        String[] excgNames = cachedExchg.split(",");
        if((ServerConfig.connectedToLocalAnalyzer || ServerConfig.connectedToLocalDataManager)) {
            for(int i = 0; i < excgNames.length; i++) {
                if(msgType == 40){
                    obj = "" + excgNames[i];
                    LogManager.logServer("<SC> Sending Add Exchange Request for " + excgNames[i]);
                    writeLine((String)obj);
                } else {
                    obj = "" + excgNames[i];
                    LogManager.logServer("<SC> Sending Remove Exchange Request for " + excgNames[i]);
                    writeLine((String)obj);
                    obj = "" + excgNames[i];
                    LogManager.logServer("<SC> Sending Add Exchange Announcement Request for " + excgNames[i]);
                    writeLine((String)obj);
                }
                obj = null;
            }
        }
        obj = null;
        excgNames = null;
    }
}
