package unnamed;


import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

public class ClientConnection extends Thread {

    public final static String LOCK_KEY = "XX";
    private static long connectionCounter = 0;
    public long connectionId = 0;
    public long connectTime = 0;
    public Socket socket = null;
    public InputStream inputStream = null;
    public OutputStream outputStream = null;
    public List<String> outQueue = null;
    public List<String> pendingQueue = null;
    public List<ZipEntry2> zipQueue = null;
    public int connectionKind = 0;
    public String sourceName = null;
    public boolean connected = false;
    public int timeout = 0;
    public long lastActivity = 0;
    public boolean ready = false;
    public boolean loggedIn = false;
    public boolean registered = false;
    public boolean closing = false;
    public boolean trusted = false;
    public boolean chunked = false;
    public boolean optionFlag = false;
    public boolean debugMode = false;
    public boolean statusFlag = false;
    public boolean stateFlag = false;
    public boolean controlFlag = false;
    public String userName = null;
    public String alias2 = null;
    public String terminalId = null;
    public int clientType = 0;
    public String clientVersion = null;
    public String extraOne = null;
    public String extraTwo = null;
    public String extraThree = null;
    public String remoteAddress = null;
    public String extraFour = null;
    public int sessionNumber = 0;
    public int sessionNumber2 = 0;
    public String clientKey = null;
    public String password = null;
    public String clientBuild = null;
    public int sessionMode = 0;
    public String remoteUser = null;
    public String responsePrefix = null;
    public boolean extendedLogin = false;
    public boolean subscriptionBased = false;
    public boolean netPlusUser = false;
    public boolean newsEnabled = false;
    public boolean announcementsEnabled = false;
    public boolean twUser = false;
    public boolean accountArrayUser = false;
    public boolean marketCheck = false;
    public boolean macCheck = false;
    public boolean compactSnapshot = false;
    public boolean flagV = false;
    public String label = "";
    public Hashtable keyTable;
    public Hashtable frameTable;
    public Hashtable exchangeTable;
    public ArrayList<String> seenNames;
    public Object writeLock = new Object();
    public int sendPriority = 0;
    public TextBuffer frameBuffer = null;
    public long timestamp = 0;
    private int sequence = 0;
    public int maxSize = 0;
    public boolean modeFlag = false;
    public boolean slowConsumer = false;
    public int pendingCount = 0;

    public ClientConnection() {
    }

    public ClientConnection(Socket socket, String sourceName, int timeout, int connectionKind, boolean writer) {
        try {
            keyTable = new Hashtable();
            frameTable = new Hashtable();
            exchangeTable = new Hashtable();
            seenNames = new ArrayList();
            this.connectionKind = connectionKind;

            outQueue = Collections.synchronizedList(new LinkedList());
            pendingQueue = Collections.synchronizedList(new LinkedList());
            zipQueue = Collections.synchronizedList(new LinkedList());

            this.socket = socket;
            this.sourceName = sourceName;
            this.timeout = timeout;
            this.lastActivity = System.currentTimeMillis();

            synchronized (LOCK_KEY) {
                this.connectionId = connectionCounter++;
            }

            inputStream = this.socket.getInputStream();
            outputStream = this.socket.getOutputStream();
            remoteAddress = this.socket.getInetAddress().toString();

            frameBuffer = new TextBuffer(64);

            // Set before the writer thread starts: its loop runs only while the client is connected.
            connected = true;

            if (this.connectionKind == 1) {
                ClientRegistry.getInstance().addClient(this);
                Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                connectTime = now.getTimeInMillis();

                if (ServerConfig.threadPoolingEnabled) {
                    ClientScheduler.getInstance().addReader(this);
                    ClientScheduler.getInstance().addWriter(this);
                } else {
                    new ClientQueueWriter(this);
                }
            } else if (this.connectionKind == 2) {
                ClientRegistry.incrementActiveConnections();
            }

            if (this.connectionKind == 2 || !ServerConfig.threadPoolingEnabled) {
                setPriority(Thread.NORM_PRIORITY + 3);
                start();
            }
        } catch (Exception e) {
            disconnect("Establish Connection Failed! - " + e.toString());
        }
    }

    public void addExchangeString(String exchange) {
        if (ServerConfig.serverType == 3 || ServerConfig.serverType == 5) {
            if (exchange != null && exchange.length() >= 1) {
                String[] splits = exchange.split(",");
                for (int i = 0; i < splits.length; i++) {
                    exchangeTable.put(splits[i], splits[i]);
                }
            }
        }
    }

    public boolean containsExchange(String exchange) {
        if (exchangeTable.get(exchange) == null) {
            return false;
        }
        return true;
    }

    public void setSendPriority(int priority) {
        this.sendPriority = priority;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public boolean isLoggedIn() {
        return this.loggedIn;
    }

    public void markLoggedIn() {
        loggedIn = true;
    }

    public void onAuthenticated(boolean trusted) {
        this.loggedIn = trusted;
        if (this.loggedIn) {
            String exchanges = MarketDataCache.getInstance().getExchangeSpecs();
            if (exchanges != null)
                writeFrame("57\u0002" + exchanges);
            if (!this.trusted && this.getClientType() != 6) {
                MarketDataCache.getInstance().sendAllSnapshots(this);
            }
            if (this.getClientType() == 6)
                AppConfig.getInstance().getListener().getDataList().add(this);
            else if (this.getClientType() == 8)
                ClientRegistry.getInstance().incrementScmCount();
            registered = true;

            if (ServerConfig.threadPoolingEnabled && connectionKind == 1) {
                try {
                    socket.setSoTimeout(ServerConfig.clientSoTimeoutMs);
                } catch (SocketException se) {
                    se.printStackTrace();
                }
            }
        } else {
            disconnect("Authentication Failed, for " + userName);
        }
    }

    public void markRegistered() {
        registered = true;
    }

    public void setClientType(int type) {
        this.clientType = type;
    }

    public int getClientType() {
        return clientType;
    }

    @Override
    public void run() {
        int counter = 0;

        if (connectionKind == 1)
            ThreadCounter.clientCount++;
        else if (connectionKind == 2)
            ThreadCounter.serverCount++;
        else
            ThreadCounter.otherCount++;

        try {
            String frame = null;

            if (connected) {
                try {
                    frameBuffer = new TextBuffer(64);
                    frame = readFrame();
                    if (connectionKind == 1) {
                        AppConfig.getInstance().getListener().authenticateRealTime(frame, this);
                    } else if (connectionKind == 2) {
                        AppConfig.getInstance().getListener().authenticateBackLog(frame, this);
                    } else
                        disconnect("Invalid Client:");
                } catch (Exception e) {
                    disconnect("Client.Read Error 2 - " + e.toString());
                }
            }

            while (connectionKind == 1 && connected && !loggedIn) {
                sleepQuietly(5);
                counter++;
                if (counter >= 12000) {
                    disconnect("Authentication Timeout");
                    break;
                }
            }

            frame = null;
            while (connected && loggedIn) {
                try {
                    frameBuffer = new TextBuffer(64);
                    frame = readFrame();
                } catch (Exception ex) {
                    disconnect("Client.Read Error 1 - " + connectionKind + ", " + userName + ", " + ex.toString());
                    continue;
                }
                if (connectionKind == 1) {
                    AppConfig.getInstance().getListener().dispatchRequest(frame, this);
                } else if (connectionKind == 2) {
                    AppConfig.getInstance().getListener().dispatchLegacyRequest(frame, this);
                }
            }
        } catch (Exception e) {
        }

        if (connectionKind == 1)
            ThreadCounter.clientCount--;
        else if (connectionKind == 2)
            ThreadCounter.serverCount--;
        else
            ThreadCounter.otherCount--;

    }

    public void checkTimeout() {
        long currentTime = System.currentTimeMillis();
        if (clientType == 8) {
            if (currentTime - lastActivity >= timeout * 3) {
                disconnect("Read Time Out " + (currentTime - lastActivity) + " " + userName);
            }
        } else if (chunked) {
            if (currentTime - lastActivity >= timeout) {
                disconnect("Read Time Out " + (currentTime - lastActivity) + " " + userName);
            } else if (getOutQueueSize() >
                    ServerConfig.outQueueLimit) {
                disconnect("<checkTimer> Out Box Size exceeded.  " + userName);
            }
        } else if (currentTime - lastActivity >= timeout) {
            disconnect("Read Time Out " + (currentTime - lastActivity) + " " + userName);
        }
    }

    public String readFrame() throws Exception {
        int count = 0;
        try {
            if (inputStream == null)
                throw new IOException();

            int iii = inputStream.read();
            if (iii == -1) {
                throw new IOException();
            }

            char ggg = (char) iii;

            // 'R' starts a binary chunk frame
            if (ggg == 'R') {
                readZipFrame();
                return null;
            }

            while (ggg != '\n') {
                count++;
                frameBuffer.append(ggg);
                iii = inputStream.read();
                ggg = (char) iii;
                if (iii == -1) {
                    throw new IOException();
                }
                if (inputStream == null)
                    throw new IOException();
                if (count > 10000) {
                    LogManager.logClient("Invalid Frame Recieved " + frameBuffer.toString());
                    throw new IOException("Invalid Frame Exception");
                }
            }

        } catch (Exception e) {
            throw e;
        }

        lastActivity = System.currentTimeMillis();

        return frameBuffer.toString();
    }

    private final void readZipFrame() throws IOException {
        byte[] tempBuffer = new byte[4];
        byte[] lengthBuff = null;
        int startLength = 0;
        int userLength = 0;

        try {
            for (int i = 0; i < tempBuffer.length; i++)
                tempBuffer[i] = (byte) inputStream.read();
            startLength = ByteConverter.bytesToInt(tempBuffer, 0, 4);
            lastActivity = System.currentTimeMillis();

            tempBuffer = new byte[4];
            for (int i = 0; i < tempBuffer.length; i++)
                tempBuffer[i] = (byte) inputStream.read();
            userLength = ByteConverter.bytesToInt(tempBuffer, 0, 4);
            lastActivity = System.currentTimeMillis();

            long totalLength = (long) startLength + (long) userLength;
            if (startLength < 0 || userLength < 0 || totalLength > Integer.MAX_VALUE) {
                disconnect("Invalid Zip Frame Length " + startLength + ", " + userLength);
                return;
            }
            int remaining = (int) totalLength;
            ByteArrayOutputStream received = new ByteArrayOutputStream(Math.min(remaining, 8192));
            byte[] block = new byte[8192];
            while (remaining > 0) {
                int count = inputStream.read(block, 0, Math.min(block.length, remaining));
                if (count == -1)
                    throw new IOException();
                received.write(block, 0, count);
                remaining -= count;
            }
            lengthBuff = received.toByteArray();
            lastActivity = System.currentTimeMillis();

            ChunkInfo chunk = new ChunkInfo(startLength, userLength, lengthBuff);
            chunk.decrementDepth();

            if (chunk.getDepth() > 0) {
                QueueRegistry.getClientQueue().add(chunk.toBytes());
            } else
                AppConfig.getInstance().getListener().getDataStore().onStatus(chunk);

        } catch (IOException e1) {
        }
    }

    public void enqueueOutput(String value) {
        if (loggedIn && connected) {
            try {
                outQueue.add(value);
                if (connectionKind == 1 && registered &&
                        (clientType == 1 ||
                                clientType == 30 ||
                                clientType == 15 ||
                                clientType == 25 ||
                                clientType == 18)) {
                    if (getOutQueueSize() >
                            ServerConfig.outQueueLimit) {
                        LogManager.logClient("<addToOutBox> Closing client. Exceeded allowed Queue limit =" + ServerConfig.outQueueLimit + " for " + userName);
                        disconnect("Client queue size too big");
                    }
                } else if (clientType == 8 && getOutQueueSize() >
                        ServerConfig.outQueueLimit * 3) {
                    LogManager.logClient("<addToOutBox> Closing client. Exceeded allowed Queue limit =" + ServerConfig.outQueueLimit + " for " + userName);
                    disconnect("Client queue size too big");
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public int getOutQueueSize() {
        try {
            if (outQueue == null)
                return -1;
            return outQueue.size();
        } catch (Exception e) {
            return -1;
        }

    }

    public String pollOutput() {
        try {
            return outQueue.remove(0);
        } catch (Exception ex) {
            return null;
        }

    }

    public int getPendingSize() {
        try {
            if (pendingQueue == null)
                return -1;
            return pendingQueue.size();
        } catch (Exception e) {
            return -1;
        }

    }

    public String pollPending() {
        try {
            return pendingQueue.remove(0);
        } catch (Exception ex) {
            return null;
        }

    }

    public void addPending(String entry) {
        try {
            pendingQueue.add(entry);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public int getZipQueueSize() {
        try {
            if (zipQueue == null)
                return -1;
            return zipQueue.size();
        } catch (Exception e) {
            return -1;
        }

    }

    public ZipEntry2 pollZip() {
        try {
            return (ZipEntry2) zipQueue.remove(0);
        } catch (Exception ex) {
            return null;
        }

    }

    public void saveSupportMail(String requestIdentifier, String[] data) {
        PreparedStatement pstmt = null;
        try {
            pstmt = ((AppConfig.getInstance().getListener().getPriceDb().getConnection())).prepareStatement
                    ("INSERT INTO ESP_SUPPORT_MAIL(" +
                            " Username," +
                            "Name," +
                            "ContactNumber," +
                            "Email," +
                            "Category," +
                            "MessageBody," +
                            "InsertDate," +
                            "SendStatus)" +
                            " VALUES" +
                            "(?,?,?,?,?,?,?,?)");

            pstmt.setString(1, UnicodeEscapes.unescape(data[0]));
            pstmt.setString(2, UnicodeEscapes.unescape(data[1]));
            pstmt.setString(3, UnicodeEscapes.unescape(data[2]));
            pstmt.setString(4, UnicodeEscapes.unescape(data[3]));
            pstmt.setString(5, UnicodeEscapes.unescape(data[4]));
            pstmt.setString(6, UnicodeEscapes.unescape(data[5]));
            pstmt.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
            pstmt.setInt(8, 0);

            pstmt.executeUpdate();
            enqueueOutput(requestIdentifier + 73 + "\u0002" + "1");

        } catch (Exception e) {
            enqueueOutput(requestIdentifier + 73 + "\u0002" + "0");

        } finally {
            try {
                pstmt.close();
            } catch (Exception ex) {
            }
        }
        pstmt = null;
    }

    public void writeFrame(String frame) {

        if (frame == null)
            return;

        if (connected) {
            String tempStr = frame + "\n";

            synchronized (writeLock) {
                try {

                    outputStream.write(tempStr.getBytes());
                    outputStream.flush();
                } catch (Exception e) {
                    disconnect("Write Error - " + e.toString());
                }
            }
        }
    }

    public void writeAuthFrame(String frame) {

        if (frame == null)
            return;
        LogManager.logClient(" **** " + userName + " Writing Autheticate Frame " + frame);
        if (connected) {
            String tempStr = frame + "\n";

            synchronized (writeLock) {
                try {
                    outputStream.write(tempStr.getBytes());
                    LogManager.logClient(" **** " + userName + " Writing Autheticate Frame Succesful.");
                    outputStream.flush();
                } catch (Exception e) {
                    disconnect("Write Error - " + e.toString());
                }
            }

        } else
            LogManager.logClient(" **** " + userName + " Error writing Autheticate Frame ");
    }

    public void flushOutput() {
        try {
            outputStream.flush();
        } catch (Exception ex) {
            disconnect("Flush Error - " + ex.toString());
        }
    }

    public void disconnect(String message) {

        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception ex) {
            }

        }
        inputStream = null;
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception ex) {
            }
        }
        outputStream = null;

        if (socket != null) {
            try {
                socket.close();
            } catch (Exception ex) {
            }
        }

        if (connected) {
            connected = false;
            if (outQueue != null)
                outQueue.clear();
            outQueue = null;
            if (pendingQueue != null)
                pendingQueue.clear();
            pendingQueue = null;
            zipQueue = null;

            if (connectionKind == 1) {
                if (loggedIn)
                    LogManager.logClient("RT : Close Connection : " + sourceName + " : " + userName + " : " + remoteAddress + ":" + message);
                if (!ServerConfig.traceEnabled && terminalId != null) {
                    if (getClientType() == 6) {
                        AppConfig.getInstance().getListener().getDataList().remove(this);

                    }

                    if (trusted) {
                        clientType = 0;
                    } else
                        clientType = 1;

                    if (ServerConfig.remoteCmMode) {
                        if (AppConfig.getInstance().newsConnection.isConnected())
                            QueueRegistry.getAuthQueue().add(
                                    "62\u0002" + terminalId + "\u0019" + clientType + "\u0019" + sessionNumber2);
                    } else if (ServerConfig.verboseLogging)
                        SubscriptionAuthenticator.getInstance().userLogout(terminalId, clientType, sessionNumber2);
                    else if (ServerConfig.encryptionEnabled) {
                        if (ServerConfig.localAuthServerEnabled && AppConfig.getInstance().newsConnection.isConnected())
                            QueueRegistry.getAuthQueue().add(
                                    "62\u0002" + terminalId + "\u0019" + clientType + "\u0019" + sessionNumber2);
                        else
                            QueueRegistry.getSessionQueue().add(
                                    "62\u0002" + terminalId + "\u0019" + clientType + "\u0019" + sessionNumber2);
                    }
                }

                ClientRegistry.getInstance().removeClient(this);
                if (ServerConfig.threadPoolingEnabled) {
                    ClientScheduler.getInstance().removeReader(this);
                    ClientScheduler.getInstance().removeWriter(this);
                }
            } else {
                ClientRegistry.decrementActiveConnections();
                ClientRegistry.getInstance().removeBySecondaryKey(clientKey);
            }
            loggedIn = false;
            outQueue = null;
            pendingQueue = null;

            socket = null;
            sourceName = null;
        } else if (connectionKind == 1) {
            ClientRegistry.getInstance().removeClient(this);
            if (ServerConfig.threadPoolingEnabled) {
                ClientScheduler.getInstance().removeReader(this);
                ClientScheduler.getInstance().removeWriter(this);
            }

        } else
            ClientRegistry.decrementActiveConnections();
    }

    public void sleepQuietly(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ex) {
        }
    }

    public String getUserName() {
        return userName;
    }

    public void addExchanges(String[] params) {
        ClientRegistry.getInstance().removeByKey(terminalId);
        if (getClientType() == 8)
            keyTable = null;

        KeyValuePair parser = new KeyValuePair("\u0002");
        boolean authenticated = false;
        for (int i = 0; i < params.length; i++) {
            parser.parse(params[i]);
            int tag = Integer.parseInt(parser.getKey());
            String value = parser.getValue();
            switch (tag) {
                case 20:
                    userName = value;
                    break;

                case 22:
                    terminalId = value;
                    break;

                case 30:

                    if (Integer.parseInt(value) == 1) {
                        authenticated = true;
                    } else if (Integer.parseInt(value) == 2 || ServerConfig.safeModeTriggered) {
                        authenticated = true;
                    } else
                        authenticated = false;

                    break;

                case 33:
                    if (getClientType() == 8) {
                        keyTable = new Hashtable();
                        String[] markets = value.split(",");
                        for (int j = 0; j < markets.length; j++) {
                            keyTable.put(markets[j], markets[j]);
                        }
                    }
                    break;

                case 35:
                    sessionNumber2 = Integer.parseInt(value);
                    break;

                case 103:
                    try {
                        outputStream = new CompressingOutputStream(outputStream,
                                ServerConfig.maxCompressedBufferSize);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        disconnect("Could not establish the Compressed Out Stream");
                    }
                    break;

                case 113:
                    extraTwo = value;
                    break;
            }
        }

        if (terminalId != null) ClientRegistry.getInstance().registerKey(terminalId, this);
        if (sessionNumber2 > 0) ClientRegistry.getInstance().registerKey("" + sessionNumber2, this);
        if (userName != null) ClientRegistry.getInstance().registerKey("" + userName, this);
        if (ServerConfig.verboseLogging && !ServerConfig.traceEnabled) {
            SessionKeepAlive.getInstance().addSession(terminalId);
        }

        onAuthenticated(authenticated);

        parser = null;
    }

    /**
     * The first field of the source key selects what kind of key it is,
     * the second field identifies the key itself.
     */
    public void hasKeyHandler(String sourceKey) {
        String[] spls = sourceKey.split("\u0019");
        int tag = Integer.parseInt(spls[0]);
        TextBuffer message = null;
        switch (tag) {
            case 1:
                if (chunked) {
                    if (ServerConfig.dirtyFlag) return;
                    keyTable.put(sourceKey, sourceKey);
                    if (ServerConfig.serverType == 8 && pendingCount <= 0) {
                        StatusRegistry.getInstance().subscribeDirect(sourceKey);
                        pendingCount++;
                    }
                    try {
                        MarketDataCache.getInstance().sendExchangeStatus(spls[1], this);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                } else if (trusted) {
                    keyTable.put(sourceKey, sourceKey);
                }
                break;

            case 17:
                keyTable.put(sourceKey, sourceKey);
                break;

            case 27:
                message = new TextBuffer();
                message.append(Short.valueOf((short) 11));
                message.append("\u0019");
                message.append(spls[1]);
                message.append("\u0019");
                message.append(spls[2]);
                frameTable.put(message.toString(), message.toString());
                break;

            case 28:
                MarketDataCache.getInstance().sendSnapshot(this, 1, spls[1], (String) null);
                keyTable.put(sourceKey, sourceKey);
                if (clientType == 8) keyTable.put(spls[1], spls[1]);
                break;

            case 32:
                MarketDataCache.getInstance().sendExchangeData(this, 5, spls[1], (String) null);
                message = new TextBuffer();
                message.append(Short.valueOf((short) 5));
                message.append("\u0019");
                message.append(spls[1]);
                frameTable.put(message.toString(), message.toString());
                break;

            case 33:
                try {
                    if (spls.length > 2)
                        MarketDataCache.getInstance().sendSnapshot(this, 16, spls[1], spls[2]);
                    else
                        MarketDataCache.getInstance().sendSnapshot(this, 16, spls[1], (String) null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    MarketDataCache.getInstance().sendSnapshot(this, 16, spls[1], (String) null);
                }
                break;

            case 34:
                MarketDataCache.getInstance().sendSnapshot(this, 12, spls[1], spls[2]);
                break;

            case 35:
                MarketDataCache.getInstance().sendSnapshot(this, 13, spls[1], spls[2]);
                break;

            case 38:
                MarketDataCache.getInstance().sendSnapshot(this, 18, spls[1], spls[2]);
                break;

            case 43:
                MarketDataCache.getInstance().sendSnapshot(this, 119, spls[1], (String) null);
                break;

            case 128:
                message = new TextBuffer();
                message.append(Byte.valueOf((byte) 28));
                message.append("\u0019");
                message.append(spls[1]);
                keyTable.put(message.toString(), message.toString());
                MarketDataCache.getInstance().sendSnapshot(this, 122, spls[1], (String) null);
                break;
        }
        spls = null;
        message = null;
    }

    public String handleLookupRequest(String data) {
        String[] fields = data.split("\u0019");
        int frameNo = 0;
        String symbol = SymbolCodes.defaultValue();
        String key = SymbolCodes.toKey(fields[0]);

        TextBuffer message = null;
        if (fields.length > 4) {
            frameNo = Integer.parseInt(fields[4]);
            if (fields.length > 5)
                symbol = fields[5];
            message = new TextBuffer();
            message.append(Short.valueOf((short) 112));
            message.append("\u0019");
            message.append(key);
            message.append("\u0019");
            message.append(fields[1]);
            message.append("\u0019");
            message.append(fields[2]);
            message.append("\u0019");
            message.append(fields[3]);
            message.append("\u0019");
            message.append(Integer.valueOf(frameNo));
            message.append("\u0019");
            message.append(symbol);
        } else {
            message = new TextBuffer();
            message.append(Short.valueOf((short) 112));
            message.append("\u0019");
            message.append(key);
            message.append("\u0019");
            message.append(fields[1]);
            message.append("\u0019");
            message.append(fields[2]);
            message.append("\u0019");
            message.append(fields[3]);
            message.append("\u0019");
            message.append(Integer.valueOf(frameNo));
            message.append("\u0019");
            message.append(symbol);
        }

        frameTable.put(message.toString(), message.toString());

        try {
            String val = MarketDataCache.getInstance().getDataStoreValue(key, message.toString());
            if (val != null) return val;

            sendRealtimeFrame(fields[0], fields[1], fields[2], frameNo, symbol, fields[3]);

        } catch (Exception ex) {
            ex.printStackTrace();
            sendRealtimeFrame(fields[0], fields[1], fields[2], frameNo, symbol, fields[3]);
        }
        fields = null;
        return null;

    }

    public void handleSubscribe(String data) {
        String[] fields = data.split("\u0019");
        int tag = Integer.parseInt(fields[0]);
        TextBuffer message;
        switch (tag) {

            case 0:
            case 2:
            case 10:
                MarketDataCache.getInstance().dispatchToExchange(this, 3, fields[1], fields);
                message = new TextBuffer();
                message.append(Short.valueOf((short) 3));
                message.append("\u0019");
                message.append(fields[1]);
                message.append("\u0019");
                message.append(fields[2]);
                if (fields.length > 3) {
                    message.append("\u0019");
                    message.append(fields[3]);
                }
                if (fields.length > 4) {
                    message.append("\u0019");
                    message.append(fields[4]);
                }
                frameTable.put(message.toString(), message.toString());
                break;

            case 1:
                if (chunked) {
                    if (ServerConfig.dirtyFlag) return;
                    MarketDataCache.getInstance().sendExchangeData(this, 2, fields[1], fields[2]);
                    message = new TextBuffer();
                    message.append(Short.valueOf((short) 2));
                    message.append("\u0019");
                    message.append(fields[1]);
                    message.append("\u0019");
                    message.append(fields[2]);
                    if (fields.length > 3) {
                        message.append("\u0019");
                        message.append(fields[3]);
                    }
                    frameTable.put(message.toString(), message.toString());
                    break;
                }
                if (clientType == 1 || clientType == 25 || clientType == 18) {
                    break;
                }
                MarketDataCache.getInstance().sendExchangeData(this, 2, fields[1], fields[2]);
                message = new TextBuffer();
                message.append(Short.valueOf((short) 2));
                message.append("\u0019");
                message.append(fields[1]);
                message.append("\u0019");
                message.append(fields[2]);
                if (fields.length > 3) {
                    message.append("\u0019");
                    message.append(fields[3]);
                }
                frameTable.put(message.toString(), message.toString());
                break;

            case 7:
                MarketDataCache.getInstance().sendExchangeData(this, 4, fields[1], fields[2]);
                message = new TextBuffer();
                message.append(Short.valueOf((short) 4));
                message.append("\u0019");
                message.append(fields[1]);
                message.append("\u0019");
                message.append(fields[2]);
                if (fields.length > 3) {
                    message.append("\u0019");
                    message.append(fields[3]);
                }
                frameTable.put(message.toString(), message.toString());
                break;

            case 13:
                MarketDataCache.getInstance().sendExchangeData(this, 110, fields[1], fields[2]);
                message = new TextBuffer();
                message.append(Short.valueOf((short) 110));
                message.append("\u0019");
                message.append(fields[1]);
                message.append("\u0019");
                message.append(fields[2]);
                if (fields.length > 3) {
                    message.append("\u0019");
                    message.append(fields[3]);
                }
                frameTable.put(message.toString(), message.toString());
                break;

            case 14:
                MarketDataCache.getInstance().dispatchToExchange(this, 3, fields[1], fields);
                message = new TextBuffer();
                message.append(Short.valueOf((short) 3));
                message.append("\u0019");
                message.append(fields[1]);
                message.append("\u0019");
                message.append(fields[2]);
                if (fields.length > 3) {
                    message.append("\u0019");
                    message.append(fields[3]);
                }
                frameTable.put(message.toString(), message.toString());
                break;

            case 17:
                if (connectionKind == 1)
                    MarketDataCache.getInstance().dispatchToExchange(this, 6, fields[1], fields);
                message = new TextBuffer();
                message.append(Short.valueOf((short) 6));
                message.append("\u0019");
                message.append(fields[1]);
                message.append("\u0019");
                message.append(fields[2]);
                if (fields.length > 3) {
                    message.append("\u0019");
                    message.append(fields[3]);
                }
                frameTable.put(message.toString(), message.toString());
                break;

            case 29:
                MarketDataCache.getInstance().sendExchangeData(this, 7, fields[1], fields[2]);
                message = new TextBuffer();
                message.append(Short.valueOf((short) 7));
                message.append("\u0019");
                message.append(fields[1]);
                message.append("\u0019");
                message.append(fields[2]);
                if (fields.length > 3) {
                    message.append("\u0019");
                    message.append(fields[3]);
                }
                frameTable.put(message.toString(), message.toString());
                break;

            case 30:
                MarketDataCache.getInstance().sendExchangeData(this, 9, fields[1], fields[2]);
                message = new TextBuffer();
                message.append(Short.valueOf((short) 9));
                message.append("\u0019");
                message.append(fields[1]);
                message.append("\u0019");
                message.append(fields[2]);
                if (fields.length > 3) {
                    message.append("\u0019");
                    message.append(fields[3]);
                }
                frameTable.put(message.toString(), message.toString());
                break;

            case 31:
                MarketDataCache.getInstance().sendExchangeData(this, 8, fields[1], fields[2]);
                message = new TextBuffer();
                message.append(Short.valueOf((short) 8));
                message.append("\u0019");
                message.append(fields[1]);
                message.append("\u0019");
                message.append(fields[2]);
                if (fields.length > 3) {
                    message.append("\u0019");
                    message.append(fields[3]);
                }
                frameTable.put(message.toString(), message.toString());
                break;

            case 36:
                if (connectionKind == 2) {
                    MarketDataCache.getInstance().sendSnapshot(this, 14, fields[1], fields[2]);
                }
                break;

            case 37:
                if (connectionKind == 2) {
                    MarketDataCache.getInstance().sendSnapshot(this, 15, fields[1], fields[2]);
                }
                break;

            case 39:
                message = new TextBuffer();
                message.append(Short.valueOf((short) 6));
                message.append("\u0019");
                message.append(fields[1]);
                message.append("\u0019");
                message.append(fields[2]);
                if (fields.length > 3) {
                    message.append("\u0019");
                    message.append(fields[3]);
                }
                frameTable.put(message.toString(), message.toString());
                break;

            case 40:
                MarketDataCache.getInstance().sendExchangeData(this, 21, fields[1], fields[2]);
                message = new TextBuffer();
                message.append(Short.valueOf((short) 21));
                message.append("\u0019");
                message.append(fields[1]);
                message.append("\u0019");
                message.append(fields[2]);
                if (fields.length > 3) {
                    message.append("\u0019");
                    message.append(fields[3]);
                }
                frameTable.put(message.toString(), message.toString());
                break;

            case 41:
                MarketDataCache.getInstance().sendSnapshot(this, 118, fields[1], fields[2]);
                break;

            case 44:
                MarketDataCache.getInstance().sendExchangeData(this, 22, fields[1], fields[2]);
                message = new TextBuffer();
                message.append(Short.valueOf((short) 22));
                message.append("\u0019");
                message.append(fields[1]);
                message.append("\u0019");
                message.append(fields[2]);
                if (fields.length > 3) {
                    message.append("\u0019");
                    message.append(fields[3]);
                }
                frameTable.put(message.toString(), message.toString());
                break;

            case 111:
                MarketDataCache.getInstance().sendExchangeData(this, 111, fields[1], fields[2]);
                message = new TextBuffer();
                message.append(Short.valueOf((short) 111));
                message.append("\u0019");
                message.append(fields[1]);
                message.append("\u0019");
                message.append(fields[2]);
                if (fields.length > 3) {
                    message.append("\u0019");
                    message.append(fields[3]);
                }
                frameTable.put(message.toString(), message.toString());
                break;
        }
        fields = null;
    }

    public void handleUnsubscribe(String exchString) {

        if (getClientType() == 8) {
            keyTable.remove(exchString);
        } else {
            String[] fields = exchString.split("\u0019");
            int tag = Integer.parseInt(fields[0]);
            switch (tag) {
                case 1:
                    keyTable.remove(exchString);
                    if (ServerConfig.serverType == 8) {
                        StatusRegistry.getInstance().unsubscribeDirect(exchString);
                        pendingCount--;
                    }
                    break;

                case 17:
                    keyTable.remove(exchString);
                    break;

                case 28:
                    keyTable.remove(exchString);
                    break;

                case 32:
                    String str = "5\u0019" + fields[1];
                    frameTable.remove(str);
                    str = null;
                    break;

            }
            fields = null;
        }
    }

    public void handleRemoveSubscribe(String frame) {
        String[] fields = frame.split("\u0019");
        int tag = Integer.parseInt(fields[0]);
        TextBuffer message = null;
        switch (tag) {
            case 0:
            case 2:
            case 10:
                message = new TextBuffer();
                message.append(Short.valueOf((short) 3));
                message.append("\u0019");
                message.append(fields[1]);
                message.append("\u0019");
                message.append(fields[2]);
                if (fields.length > 3) {
                    message.append("\u0019");
                    message.append(fields[3]);
                }
                if (fields.length > 4) {
                    message.append("\u0019");
                    message.append(fields[4]);
                }
                frameTable.remove(message.toString());
                break;

            case 1:
                message = new TextBuffer();
                message.append(Short.valueOf((short) 2));
                message.append("\u0019");
                message.append(fields[1]);
                message.append("\u0019");
                message.append(fields[2]);
                if (fields.length > 3) {
                    message.append("\u0019");
                    message.append(fields[3]);
                }
                frameTable.remove(message.toString());
                break;

            case 7:
                message = new TextBuffer();
                message.append(Short.valueOf((short) 4));
                message.append("\u0019");
                message.append(fields[1]);
                message.append("\u0019");
                message.append(fields[2]);
                if (fields.length > 3) {
                    message.append("\u0019");
                    message.append(fields[3]);
                }
                frameTable.remove(message.toString());
                break;

            case 13:
                message = new TextBuffer();
                message.append(Short.valueOf((short) 110));
                message.append("\u0019");
                message.append(fields[1]);
                message.append("\u0019");
                message.append(fields[2]);
                if (fields.length > 3) {
                    message.append("\u0019");
                    message.append(fields[3]);
                }
                frameTable.remove(message.toString());
                break;

            case 14:
                message = new TextBuffer();
                message.append(Short.valueOf((short) 3));
                message.append("\u0019");
                message.append(fields[1]);
                message.append("\u0019");
                message.append(fields[2]);
                if (fields.length > 3) {
                    message.append("\u0019");
                    message.append(fields[3]);
                }
                frameTable.remove(message.toString());
                break;

            case 17:
                message = new TextBuffer();
                message.append(Short.valueOf((short) 6));
                message.append("\u0019");
                message.append(fields[1]);
                message.append("\u0019");
                message.append(fields[2]);
                if (fields.length > 3) {
                    message.append("\u0019");
                    message.append(fields[3]);
                }
                frameTable.remove(message.toString());
                break;

            case 29:
                message = new TextBuffer();
                message.append(Short.valueOf((short) 7));
                message.append("\u0019");
                message.append(fields[1]);
                message.append("\u0019");
                message.append(fields[2]);
                if (fields.length > 3) {
                    message.append("\u0019");
                    message.append(fields[3]);
                }
                frameTable.remove(message.toString());
                break;

            case 30:
                message = new TextBuffer();
                message.append(Short.valueOf((short) 9));
                message.append("\u0019");
                message.append(fields[1]);
                message.append("\u0019");
                message.append(fields[2]);
                if (fields.length > 3) {
                    message.append("\u0019");
                    message.append(fields[3]);
                }
                frameTable.remove(message.toString());
                break;

            case 31:
                message = new TextBuffer();
                message.append(Short.valueOf((short) 8));
                message.append("\u0019");
                message.append(fields[1]);
                message.append("\u0019");
                message.append(fields[2]);
                if (fields.length > 3) {
                    message.append("\u0019");
                    message.append(fields[3]);
                }
                frameTable.remove(message.toString());
                break;

            case 40:
                message = new TextBuffer();
                message.append(Short.valueOf((short) 21));
                message.append("\u0019");
                message.append(fields[1]);
                message.append("\u0019");
                message.append(fields[2]);
                if (fields.length > 3) {
                    message.append("\u0019");
                    message.append(fields[3]);
                }
                frameTable.remove(message.toString());
                break;

            case 39:
                message = new TextBuffer();
                message.append(Short.valueOf((short) 6));
                message.append("\u0019");
                message.append(fields[1]);
                message.append("\u0019");
                message.append(fields[2]);
                if (fields.length > 3) {
                    message.append("\u0019");
                    message.append(fields[3]);
                }
                frameTable.remove(message.toString());
                break;

            case 44:
                message = new TextBuffer();
                message.append(Short.valueOf((short) 22));
                message.append("\u0019");
                message.append(fields[1]);
                message.append("\u0019");
                message.append(fields[2]);
                if (fields.length > 3) {
                    message.append("\u0019");
                    message.append(fields[3]);
                }
                frameTable.remove(message.toString());
                break;

            case 111:
                message = new TextBuffer();
                message.append(Short.valueOf((short) 111));
                message.append("\u0019");
                message.append(fields[1]);
                message.append("\u0019");
                message.append(fields[2]);
                if (fields.length > 3) {
                    message.append("\u0019");
                    message.append(fields[3]);
                }
                frameTable.remove(message.toString());
                break;
        }
        fields = null;
    }

    public void handleBulkSubscribe(String frame) {
        String[] fields = frame.split("\u0019");
        int tag = Integer.parseInt(fields[0]);
        String exchange = fields[1];
        String[] fi = fields[2].split(",");
        for (int i = 0; i < fi.length; i++) {
            String[] jj = fi[i].split(":");
            String symbol = jj[0].trim();
            int rid = Integer.parseInt(jj[1]);
            TextBuffer message;
            switch (tag) {

                case 0:
                case 2:
                case 10:
                    MarketDataCache.getInstance().sendExchangeData(this, 3, fields[1], symbol);
                    message = new TextBuffer();
                    message.append(Short.valueOf((short) 3));
                    message.append("\u0019");
                    message.append(exchange);
                    message.append("\u0019");
                    message.append(symbol);
                    message.append("\u0019");
                    message.append(Integer.valueOf(rid));
                    frameTable.put(message.toString(), message.toString());
                    break;

                case 7:
                    MarketDataCache.getInstance().sendExchangeData(this, 4, exchange, symbol);
                    message = new TextBuffer();
                    message.append(Short.valueOf((short) 4));
                    message.append("\u0019");
                    message.append(exchange);
                    message.append("\u0019");
                    message.append(symbol);
                    message.append("\u0019");
                    message.append(Integer.valueOf(rid));
                    frameTable.put(message.toString(), message.toString());
                    break;

                case 14:
                    MarketDataCache.getInstance().dispatchToExchange(this, 3, fields[1], fields);
                    message = new TextBuffer();
                    message.append(Short.valueOf((short) 3));
                    message.append("\u0019");
                    message.append(exchange);
                    message.append("\u0019");
                    message.append(symbol);
                    message.append("\u0019");
                    message.append(Integer.valueOf(rid));
                    frameTable.put(message.toString(), message.toString());
                    break;

                case 44:
                    MarketDataCache.getInstance().sendExchangeData(this, 22, exchange, symbol);
                    message = new TextBuffer();
                    message.append(Short.valueOf((short) 22));
                    message.append("\u0019");
                    message.append(exchange);
                    message.append("\u0019");
                    message.append(symbol);
                    message.append("\u0019");
                    message.append(Integer.valueOf(rid));
                    frameTable.put(message.toString(), message.toString());
                    break;

            }
            message = null;
        }
    }

    public void handleBulkUnsubscribe(String frame) {
        String[] fields = frame.split("\u0019");
        int tag = Integer.parseInt(fields[0]);
        String exchange = fields[1];
        String[] fl = fields[2].split(",");
        for (int i = 0; i < fl.length; i++) {
            String[] jj = fl[i].split(":");
            String symbol = jj[0].trim();
            int rid = Integer.parseInt(jj[1]);
            TextBuffer message;
            switch (tag) {
                case 0:
                case 2:
                case 10:
                    message = new TextBuffer();
                    message.append(Short.valueOf((short) 3));
                    message.append("\u0019");
                    message.append(fields[1]);
                    message.append("\u0019");
                    message.append(symbol);
                    message.append("\u0019");
                    message.append(Integer.valueOf(rid));
                    frameTable.remove(message.toString());
                    break;

                case 7:
                    message = new TextBuffer();
                    message.append(Short.valueOf((short) 4));
                    message.append("\u0019");
                    message.append(exchange);
                    message.append("\u0019");
                    message.append(symbol);
                    message.append("\u0019");
                    message.append(Integer.valueOf(rid));
                    frameTable.remove(message.toString());
                    break;

                case 14:
                    message = new TextBuffer();
                    message.append(Short.valueOf((short) 3));
                    message.append("\u0019");
                    message.append(fields[1]);
                    message.append("\u0019");
                    message.append(symbol);
                    message.append("\u0019");
                    message.append(Integer.valueOf(rid));
                    frameTable.remove(message.toString());
                    break;

                case 44:
                    message = new TextBuffer();
                    message.append(Short.valueOf((short) 22));
                    message.append("\u0019");
                    message.append(exchange);
                    message.append("\u0019");
                    message.append(symbol);
                    message.append("\u0019");
                    message.append(Integer.valueOf(rid));
                    frameTable.remove(message.toString());
                    break;

            }
            message = null;
        }

    }

    public boolean hasKey(String roomKey) {
        if (keyTable.get(roomKey) == null)
            return false;
        else
            return true;
    }

    public boolean hasSubscription(String identifier) {
        if (frameTable.get(identifier) == null)
            return false;
        else
            return true;
    }

    public void sendZip(int length, byte[] burr, String identifier, int messageNumber, String exchange, boolean sendFrame, String frame) {
        if (connected) {
            if (isBlocked(messageNumber)) return;
            if (ServerConfig.threadPoolingEnabled && ClientScheduler.getInstance().isReady()) {
                ZipEntry2 zip = new ZipEntry2();
                zip.name = identifier;
                zip.total = length;
                zip.size = messageNumber;
                zip.data = burr;
                if (sendFrame && frame != null) {
                    zip.frame = frame;
                }
                ((List) zipQueue).add(zip);
                zip = null;
                return;

            }
            if (getClientType() == 8) {
                writeFrame(frame);
            }
            synchronized (writeLock) {
                try {
                    try {
                        if (ServerConfig.serverType == 3 && clientType == 3 && !containsExchange(exchange)) {
                            LogManager.logClient("Not sending Zip " + userName + " " + getClientType() + " " + length + ", Exchange = " + exchange);
                            return;
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    outputStream.write("Z".getBytes());
                    outputStream.write(ByteConverter.intToBytes(length));
                    if (length > 0) {
                        if (chunked)
                            writeChunked(burr);
                        else
                            outputStream.write(burr);
                    }
                    outputStream.flush();

                    if (ServerConfig.serverType == 3 && length > 0) {
                        LogManager.logClient("Send " + identifier + " to " + userName + " " + getClientType() + " " + length);
                    }
                } catch (Exception e) {
                    disconnect("Write Zip Error - " + identifier + " : " + e.toString());
                }

            }
        }
    }

    public void sendZip(int length, byte[] burr, String identifier, int messageNumber, String exchange) {
        sendZip(length, burr, identifier, messageNumber, exchange, false, null);
    }

    public void sendZipRaw(int length, byte[] burr, String identifier, int messageNumber, String exchange) {

        if (connected) {
            if (isBlocked(messageNumber)) return;
            synchronized (writeLock) {
                try {
                    try {
                        if (ServerConfig.serverType == 3 && clientType == 3 && !containsExchange(exchange)) {
                            LogManager.logClient("Not sending Zip " + userName + " " + getClientType() + " " + length + ", Exchange = " + exchange);
                            return;
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    outputStream.write("Z".getBytes());
                    outputStream.write(ByteConverter.intToBytes(length));
                    if (length > 0) {
                        if (chunked)
                            writeChunked(burr);
                        else
                            outputStream.write(burr);
                    }
                    outputStream.flush();

                    if (ServerConfig.serverType == 3 && length > 0) {
                        LogManager.logClient("Send " + identifier + " to " + userName + " " + getClientType() + " " + length);
                    }
                } catch (Exception e) {
                    disconnect("Write Zip Error - " + identifier + " : " + e.toString());
                }

            }
        }
    }

    public void writeZipRaw(byte[] zipEntry, int priority, int messageNumber) {

        if (isBlocked(messageNumber)) return;

        synchronized (writeLock) {
            try {
                outputStream.write("Z".getBytes());
                outputStream.write(ByteConverter.intToBytes(priority));
                if (priority > 0) {
                    if (chunked)
                        writeChunked(zipEntry);
                    else
                        outputStream.write(zipEntry);
                }
                outputStream.flush();
            } catch (Exception e) {
                disconnect("Write Zip Error -  : " + e.toString());
            }

        }

    }

    private final boolean isNoRetryCode(int messageNumber) {
        boolean response = false;
        switch (messageNumber) {
            case 55:
            case 56:
                return true;

        }
        return response;
    }

    private final boolean isBlocked(int messageNumber) {
        boolean response = false;
        if (ServerConfig.netPlusMode) return response;

        if (clientType == 15) {
            return true;
        } else if (clientType == 16) {
            switch (messageNumber) {
                case 27:
                case 76:
                    return false;
                default:
                    return true;
            }
        }

        return response;
    }

    private final boolean isRestricted() {
        boolean response = false;

        if (clientType == 15 || clientType == 16)
            return true;

        return response;
    }

    public void writeChunked(byte[] buffer) throws Exception {

        if (!connected) return;

        try {
            int split = 1024;
            int offset = 0;
            ClientConnection tempConnection = null;
            if (buffer.length < split) {
                outputStream.write(buffer);
                outputStream.flush();
            } else {
                while ((buffer.length - offset) > split) {

                    outputStream.write(buffer, offset, split);
                    outputStream.flush();
                    offset = offset + split;

                    try {
                        if (tempConnection == null)
                            tempConnection = ClientRegistry.getInstance().findClient(userName);

                        // wait while the client's out box is over the limit
                        if (tempConnection != null && tempConnection.getOutQueueSize() >= ServerConfig.outQueueWaitLimit) {
                            while (tempConnection.getOutQueueSize() >= ServerConfig.outQueueWaitLimit) {
                                sleepMillis(10);
                            }
                        } else
                            sleepMillis(2);
                    } catch (Exception ex) {
                        sleepMillis(2);
                    }

                }

                outputStream.write(buffer, offset, (buffer.length - offset));
                outputStream.flush();
                tempConnection = null;

            }

        } catch (Exception e) {
            throw new Exception("writeFileToClient : " + e.toString());
        }

    }

    private final void sleepMillis(long milis) {
        try {
            Thread.sleep(milis);
        } catch (InterruptedException e) {
        }
    }

    public long getConnectionId() {
        return connectionId;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public String getAlias() {
        return clientVersion;
    }

    public String readLine() throws Exception {

        int count = 0;
        try {
            if (inputStream == null)
                throw new IOException();

            int iii = inputStream.read();
            if (iii == -1) {
                throw new IOException();
            }
            char ggg = (char) iii;
            while (ggg != '\n') {
                count++;
                frameBuffer.append(ggg);
                iii = inputStream.read();
                ggg = (char) iii;
                if (iii == -1) {
                    throw new IOException();
                }
                if (inputStream == null)
                    throw new IOException();
                if (count > 30000) {
                    LogManager.logClient("Invalid Frame Recieved");
                    throw new IOException("Invalid Frame Exception");
                }
            }
        } catch (SocketTimeoutException ex) {
            throw ex;
        } catch (Exception e) {
            throw e;
        }

        lastActivity = System.currentTimeMillis();
        return frameBuffer.toString();
    }

    public void sendPing(String fsymbol) {
        String[] fields = fsymbol.split("\u0002");
        String exchange = fields[0];
        try {
            ExchangeDataStore2 dataStore = MarketDataCache.getInstance().getDataStore(exchange);
            if (dataStore == null) return;
            String sequence = "" + dataStore.getHighestSeq();
            if (Integer.parseInt(sequence) > 0) {
                StringBuffer message = new StringBuffer();
                message.append(90);
                message.append("\u0002");
                message.append(exchange);
                message.append("\u0019");
                message.append(sequence);
                writeFrame(message.toString());
                message = null;
            }
        } catch (Exception ex) {
        }

    }

    public void sendNotice(String valK) {
        try {
            StringBuffer message = new StringBuffer();
            message.append(91);
            message.append("\u0002");
            message.append(valK);
            message.append("\u0019");
            message.append(ServerConfig.idleLimitSec);
            writeFrame(message.toString());
            message = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void sendSecureToken(String reqIdL, String valK) {
        try {
            StringBuffer message = new StringBuffer();
            message.append(reqIdL);
            message.append(113);
            message.append("\u0002");
            message.append(SubscriptionAuthenticator.getInstance().getExchangeList(valK));
            writeFrame(message.toString());
            message = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private final void sendRealtimeFrame(String exchange, String symbol, String requestID, int frameNo, String symbol2, String market) {

        StringBuffer message = new StringBuffer();
        String key = SymbolCodes.toKey(exchange);
        message.append(112);
        message.append("\u0002");
        message.append(exchange);
        message.append("\u0019");
        message.append(symbol);
        message.append("\u0019");
        message.append(requestID);
        message.append("\u0019");
        message.append(market);
        message.append("\u0019");
        message.append(frameNo);
        message.append("\u0019");
        message.append(symbol2);

        if (MarketDataCache.getInstance().getDefaultFlag(exchange) != 1) {
            if (ServerConfig.serverType == 5) {
                QueueRegistry.getNamedQueue(key + "|" + SymbolCodes.toSuffix(market)).add(message.toString());
                QueueRegistry.getTable(key + "|" + SymbolCodes.toSuffix(market)).put(message.toString(), (short) 112);
            } else if (ServerConfig.serverType == 3) {
                QueueRegistry.getQueue(SymbolCodes.toKey(exchange) + "|" + SymbolCodes.toSuffix(market)).add(message.toString());
            } else if (ServerConfig.serverType == 8) {
                if (ServerConfig.connectedToSecondaryScm) {
                    QueueRegistry.getDataQueue().add(message.toString());
                    QueueRegistry.getTable("SEC_REALTIME").put(message.toString(), (short) 112);
                } else {
                    QueueRegistry.getSessionQueue().add(message.toString());
                    QueueRegistry.getTable("REALTIME").put(message.toString(), (short) 112);
                }
            } else {
                QueueRegistry.getSessionQueue().add(message.toString());
                QueueRegistry.getTable("REALTIME").put(message.toString(), (short) 112);
            }
        } else {
            QueueRegistry.getSessionQueue().add(message.toString());
        }

        message = null;
    }

    public String handleQueryRequest(String data) {
        TextBuffer message = new TextBuffer();
        String[] fields = data.split("\u0019");
        String key = SymbolCodes.toKey(fields[0]);
        String stock = fields[1];
        String symbol = fields[2];
        String exchange = fields[3];
        String dataStatus = null;

        int sequence = Integer.parseInt(fields[4].trim());
        byte status = 0;

        message.append("216\u0002" + data);
        dataStatus = MarketDataCache.getInstance().getExchangeField(key, stock, symbol, exchange, sequence);
        if (dataStatus == null || dataStatus.equalsIgnoreCase("")) {
            try {
                status = MarketDataCache.getInstance().getDataStore(fields[0]).getStockQuote(stock).flag;
            } catch (Exception e) {
                e.printStackTrace();
            }
            frameTable.put(message.toString(), message.toString());
            try {
                sendRealtimeFrame(fields[0], stock, "" + status, 0, symbol, "0");

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } else message.append(dataStatus);

        return message.toString();
    }

    private final void sendRealtimeFrameExt(String exchange, String symbol, String requestID, int frameNo, String symbol2, String market, String fsymbol) {

        StringBuffer message = new StringBuffer();
        String key = SymbolCodes.toKey(exchange);
        message.append(112);
        message.append("\u0002");
        message.append(exchange);
        message.append("\u0019");
        message.append(symbol);
        message.append("\u0019");
        message.append(requestID);
        message.append("\u0019");
        message.append(market);
        message.append("\u0019");
        message.append(frameNo);
        message.append("\u0019");
        message.append(symbol2);
        message.append("\u0019");
        message.append(fsymbol);

        if (MarketDataCache.getInstance().getDefaultFlag(exchange) != 1) {
            if (ServerConfig.serverType == 5) {
                QueueRegistry.getNamedQueue(key + "|" + SymbolCodes.toSuffix(market)).add(message.toString());
                QueueRegistry.getTable(key + "|" + SymbolCodes.toSuffix(market)).put(message.toString(), (short) 112);
            } else if (ServerConfig.serverType == 3) {
                QueueRegistry.getQueue(SymbolCodes.toKey(exchange) + "|" + SymbolCodes.toSuffix(market)).add(message.toString());
            } else if (ServerConfig.serverType == 8) {
                if (ServerConfig.connectedToSecondaryScm) {
                    QueueRegistry.getDataQueue().add(message.toString());
                    QueueRegistry.getTable("SEC_REALTIME").put(message.toString(), (short) 112);
                } else {
                    QueueRegistry.getSessionQueue().add(message.toString());
                    QueueRegistry.getTable("REALTIME").put(message.toString(), (short) 112);
                }
            } else {
                QueueRegistry.getSessionQueue().add(message.toString());
                QueueRegistry.getTable("REALTIME").put(message.toString(), (short) 112);
            }
        } else {
            QueueRegistry.getSessionQueue().add(message.toString());
        }

        message = null;
    }

    public void handleStatusSubscribe(String data) {
        String[] fields = data.split("\u0019");
        int fn = SymbolCodes.parseCode(fields[2]);
        TextBuffer message;
        switch (fn) {
            case 0:
                MarketDataCache.getInstance().dispatchExchangeFields(this, 3, fields[0], fields);
                message = new TextBuffer();
                message.append(Short.valueOf((short) 217));
                message.append("\u0019");
                message.append(fields[0]);
                message.append("\u0019");
                message.append(fields[1]);
                message.append("\u0019");
                message.append(fields[2]);
                frameTable.put(message.toString(), message.toString());
                break;
            case 7:
                MarketDataCache.getInstance().dispatchExchangeFields(this, 4, fields[0], fields);
                message = new TextBuffer();
                message.append(Short.valueOf((short) 217));
                message.append("\u0019");
                message.append(fields[0]);
                message.append("\u0019");
                message.append(fields[1]);
                message.append("\u0019");
                message.append(fields[2]);
                frameTable.put(message.toString(), message.toString());
                break;
            case 14:
                MarketDataCache.getInstance().dispatchExchangeFields(this, 106, fields[0], fields);
                message = new TextBuffer();
                message.append(Short.valueOf((short) 217));
                message.append("\u0019");
                message.append(fields[0]);
                message.append("\u0019");
                message.append(fields[1]);
                message.append("\u0019");
                message.append(fields[2]);
                frameTable.put(message.toString(), message.toString());
                break;
            case 44:
                MarketDataCache.getInstance().dispatchExchangeFields(this, 22, fields[0], fields);
                message = new TextBuffer();
                message.append(Short.valueOf((short) 217));
                message.append("\u0019");
                message.append(fields[0]);
                message.append("\u0019");
                message.append(fields[1]);
                message.append("\u0019");
                message.append(fields[2]);
                frameTable.put(message.toString(), message.toString());
                break;
        }
        fields = null;
    }

    public void handleStatusUnsubscribe(String data) {
        String[] fields = data.split("\u0019");
        TextBuffer message = new TextBuffer();
        message.append(Short.valueOf((short) 217));
        message.append("\u0019");
        message.append(fields[0]);
        message.append("\u0019");
        message.append(fields[1]);
        message.append("\u0019");
        message.append(fields[2]);
        frameTable.remove(message.toString());
        fields = null;
    }

    public void addSeenName(String name) {
        seenNames.add(name);
    }

    public boolean isSeenName(String name) {
        return seenNames.contains(name);
    }

}
