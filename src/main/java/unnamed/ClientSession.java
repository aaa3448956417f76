package unnamed;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ClientSession implements Serializable {
    private int state = 0;
    private int counter = 0;
    private int interval = 10;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    public String exchange = null;
    public String displayName = null;
    public int mode = 1;
    public MarketStatus marketStatus = null;
    public MarketStatus previousMarketStatus = null;
    public ExchangeConfig config = null;
    private Hashtable<String, StockQuote> stocks;
    private Hashtable<String, ResourceEntry> symbols;
    private Hashtable<String, InvestorFlow> investors;
    private Hashtable<String, OrderData> options;
    private Hashtable<String, OrderStore> depthLists;
    private Hashtable<String, MarketQuote> indices;
    private Hashtable<String, MarketQuote> lastSentIndices;
    private Hashtable<String, InvestorFlow> lastSentInvestors;
    private Hashtable<String, ArrayList> ohlcLists;
    private Hashtable<String, String> cachedMessages;
    private Hashtable<String, Hashtable<String, StockQuote>> stocksByGroup;
    private Hashtable<String, ObjectDefinition> fundamentals;
    private long lastUpdateTime = 0L;
    private long lastPublishTime = 0L;
    private boolean ohlcSending = false;
    private transient ArrayList pendingOhlcClients = new ArrayList<>();
    private transient Object zipLock = new Object();
    public transient Hashtable<String, String> properties = null;
    private boolean serveFromFiles = true;
    private boolean extendedSnapshot = false;

    public void sendOhlcBacklog(ClientConnection client, String request) {
        // Only one backlog is built at a time; clients asking meanwhile get the same result
        if (ohlcSending) {
            pendingOhlcClients.add(client);
            return;
        }
        ohlcSending = true;
        Integer.parseInt(request);
        int totalLength = 0;
        int recordCount = 0;
        try {
            long startTime;
            byte[] data;
            synchronized (zipLock) {
                startTime = System.currentTimeMillis();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                ZipOutputStream zip = new ZipOutputStream(stream);
                zip.setLevel(9);
                zip.setMethod(8);
                zip.putNextEntry(new ZipEntry("data"));
                Enumeration enumeration = ohlcLists.elements();
                while (enumeration.hasMoreElements()) {
                    ArrayList list = (ArrayList) enumeration.nextElement();
                    if (list == null) {
                        continue;
                    }
                    for (int index = 0; index < list.size(); index++) {
                        OhlcRecord record = (OhlcRecord) list.get(index);
                        if (record != null) {
                            String message = record.toMessage(null, ServerConfig.messageFormat);
                            if (message != null) {
                                recordCount++;
                                totalLength += message.length();
                                zip.write((message + "\u001e").getBytes());
                            }
                        }
                    }
                }
                TextBuffer builder = new TextBuffer();
                builder.append(Short.valueOf((short) 48));
                builder.append("\u0002");
                builder.append(exchange);
                builder.append("\u001e");
                zip.write(builder.toString().getBytes());
                zip.closeEntry();
                zip.flush();
                zip.finish();
                data = stream.toByteArray();
                zip.close();
            }
            long elapsed = System.currentTimeMillis() - startTime;
            ohlcSending = false;
            synchronized (client) {
                client.sendZip(data.length, data, "sendOHLCBackLog for " + exchange, 511, exchange);
                client.sendZip(0, null, "sendOHLCBackLog", 511, exchange);
            }
            Object[] pending = pendingOhlcClients.toArray();
            for (int index = 0; index < pending.length; index++) {
                client = (ClientConnection) pending[index];
                if (client != null) {
                    synchronized (client) {
                        client.sendZip(data.length, data, "sendOHLCBackLog for " + exchange, 511, exchange);
                        client.sendZip(0, null, "sendOHLCBackLog", 511, exchange);
                        client = null;
                    }
                }
            }
            pendingOhlcClients.clear();
        } catch (Exception e) {
            client.sendZip(0, null, "sendOHLCBackLog", 511, exchange);
        }
    }

    public void handleRequest(int type, ClientConnection client, String request) {
        switch (type) {
            case 1:
                if (ServerConfig.portNumber == 3 && client.getClientType() == 3) {
                    if (!client.isExchangeMarked(exchange)) {
                        LogManager.log("<EDS> Not sending Snapshot to DM " + client.clientName + " for " + exchange);
                        return;
                    }
                } else if (client.isExchangeMarked(exchange)) {
                    return;
                }
                if (client.compactSnapshot) {
                    sendCompactSnapshot(client);
                    break;
                }
                if (client.getClientType() == 8) {
                    if (client.allowedExchanges != null && client.allowedExchanges.get(exchange) == null
                            || client.isExchangeMarked(exchange)) {
                        break;
                    }
                    LogManager.log("Send " + exchange + " snapshot to " + client.clientName);
                    sendSnapshot(client, false);
                    break;
                }
                LogManager.log("SendServerSnapshotZip for " + exchange + " to " + client.clientName + " "
                        + client.getClientType());
                sendServerSnapshotZip(client);
                break;
            case 12:
                if (ServerConfig.portNumber == 3) {
                    LogManager.log("Send ALL_TRADES for " + exchange + " to " + client.clientName + " "
                            + client.getClientType());
                }
                if (ServerConfig.alternateTradeSend) {
                    sendAllTradesZip(client, request);
                    break;
                }
                sendAllTrades(client, request);
                break;
            case 13:
                if (ServerConfig.portNumber == 3) {
                    LogManager.log("Send ALL_OHLC for " + exchange + " to " + client.clientName + " "
                            + client.getClientType());
                }
                sendOhlcBacklog(client, request);
                break;
            case 14:
                if (ServerConfig.portNumber == 3) {
                    LogManager.log("Send HISTORY for " + exchange + " to " + client.clientName + " "
                            + client.getClientType());
                }
                sendHistory(client, request);
                break;
            case 15:
                if (ServerConfig.portNumber == 3) {
                    LogManager.log("Send OHLC_HISTORY for " + exchange + " to " + client.clientName + " "
                            + client.getClientType());
                }
                sendOhlcHistory(client, request);
                break;
            case 16:
                if (ServerConfig.portNumber == 3) {
                    LogManager.log("Send ALL_ANNOUNCEMENT for " + exchange + " to " + client.clientName + " "
                            + client.getClientType());
                }
                sendAllAnnouncements(client, request);
                break;
            case 18:
                if (ServerConfig.portNumber == 3) {
                    LogManager.log("Send ALL_TIMEANDSALES for " + exchange + " to " + client.clientName + " "
                            + client.getClientType());
                }
                sendAllTimeAndSales(client, request);
                break;
            case 118:
                if (ServerConfig.portNumber == 3) {
                    LogManager.log("Send CASHFLOW_HISTORY for " + exchange + " to " + client.clientName + " "
                            + client.getClientType());
                }
                sendCashFlowHistory(client, request);
                break;
            case 119:
                if (ServerConfig.portNumber == 3) {
                    LogManager.log("Send CASHFLOW_SUMMERY for " + exchange + " to " + client.clientName + " "
                            + client.getClientType());
                }
                sendCashFlowSummary(client, request);
                break;
            case 122:
                if (ServerConfig.portNumber == 3) {
                    LogManager.log("Send APPLET_SNAPSHOT for " + exchange + " to " + client.clientName + " "
                            + client.getClientType());
                }
                sendAppletSnapshotZip(client);
                break;
            default:
                break;
        }
    }

    private final void sendAppletSnapshotZip(ClientConnection client) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(stream);
            zip.setLevel(9);
            zip.setMethod(8);
            zip.putNextEntry(new ZipEntry("data"));
            zip.write(("43\u0002" + exchange + "\u001e").getBytes());
            Enumeration enumeration = stocks.elements();
            while (enumeration.hasMoreElements()) {
                StockRecord stock = (StockRecord) enumeration.nextElement();
                if (stock == null) {
                    continue;
                }
                stock.setExtendedMode(extendedSnapshot);
                // Inactive stocks are left out when the market is in status 2
                if (stock.instrumentType != 10 && stock.instrumentType != 68 && stock.instrumentType != 75
                        && marketStatus != null && marketStatus.status == 2 && stock.tradeCount == 0
                        && stock.volume == 0 && stock.lastTradeTime == 0 && stock.lastTradePrice == 0.0F) {
                    continue;
                }
                String message = stock.toMessage(null, 3, ServerConfig.messageFormat, true);
                if (message != null) {
                    zip.write((message + "\u001e").getBytes());
                }
            }
            TextBuffer builder = new TextBuffer();
            builder.append(Short.valueOf((short) 46));
            builder.append("\u0002");
            builder.append(exchange);
            builder.append("\u001e");
            zip.write(builder.toString().getBytes());
            zip.closeEntry();
            zip.flush();
            zip.finish();
            byte[] data = stream.toByteArray();
            zip.close();
            synchronized (client) {
                client.sendZip(data.length, data, "sendAppletSnapshotZip for " + exchange, 76, exchange);
                client.sendZip(0, null, "sendAppletSnapshotZip", 76, exchange);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final void sendCashFlowHistory(ClientConnection client, String request) {
        try {
            synchronized (client) {
                String base = "./zipfiles/cashflow/extracts/" + exchange.toLowerCase();
                String path = base + "/" + request + ".zip";
                byte[] data = isWithin(base, path) ? readFile(path) : null;
                if (data != null) {
                    client.sendZip(data.length, data, "sendCashFlowHistory for " + exchange, 127, exchange);
                }
                client.sendZip(0, null, "sendCashFlowHistory", 127, exchange);
            }
        } catch (Exception e) {
            synchronized (client) {
                client.sendZip(0, null, "sendCashFlowHistory", 127, exchange);
            }
        }
    }

    private final void sendCashFlowSummary(ClientConnection client, String request) {
        try {
            String[] entries = new File("./zipfiles/cfsummery/" + exchange.toLowerCase()).list();
            synchronized (client) {
                for (int index = 0; index < entries.length; index++) {
                    byte[] data = readFile(new StringBuilder().append("./zipfiles/cfsummery/").append(exchange.toLowerCase())
                            .append("/").append("cfsummery").append(".zip").toString());
                    if (data != null) {
                        client.sendZip(data.length, data, "cfsummery for " + exchange + entries[index], 43, exchange);
                    }
                }
                client.sendZip(0, null, "cfsummery", 43, exchange);
            }
        } catch (Exception e) {
            synchronized (client) {
                client.sendZip(0, null, "cfsummery", 43, exchange);
            }
        }
    }

    public void subscribe(int type, ClientConnection client, String request) {
        handleSubscription(type, client, new String[]{"-1", "", request});
    }

    public void handleSubscription(int type, ClientConnection client, String[] fields) {
        switch (type) {
            case 1:
                if (ServerConfig.portNumber == 3) {
                    LogManager.log("Send Market for " + exchange + " to " + client.clientName + " " + client.getClientType());
                }
                sendMarket(client);
                if (ServerConfig.portNumber == 3) {
                    LogManager.log("Send Stocks for " + exchange + " to " + client.clientName + " " + client.getClientType());
                }
                sendStocks(client);
                if (ServerConfig.portNumber == 3) {
                    LogManager.log("Send Index for " + exchange + " to " + client.clientName + " " + client.getClientType());
                }
                sendIndices(client);
                if (ServerConfig.portNumber == 3) {
                    LogManager.log("Send Invests for " + exchange + " to " + client.clientName + " " + client.getClientType());
                }
                sendInvestors(client);
                if (ServerConfig.portNumber == 3) {
                    LogManager.log("Send FORX Quote for " + exchange + " to " + client.clientName + " " + client.getClientType());
                }
                sendForexQuotes(client);
                if (ServerConfig.portNumber == 3) {
                    LogManager.log("Send Vas Events for " + exchange + " to " + client.clientName + " " + client.getClientType());
                }
                sendVasEvents(client);
                break;
            case 2:
                if (ServerConfig.portNumber == 3) {
                    LogManager.log("Send Combined Trade for " + exchange + " to " + client.clientName + " "
                            + client.getClientType());
                }
                sendCombinedTrade(client, fields[2]);
                break;
            case 3:
            case 7:
            case 8:
            case 9:
            case 21:
                if (fields.length == 5) {
                    String code = fields[4];
                    sendGroupStock(type, client, fields[2], code);
                    break;
                }
                if (fields.length == 4) {
                    if (Integer.parseInt(fields[3]) == 14) {
                        sendDepthSnapshot(type, client, fields[2]);
                        break;
                    }
                    sendStock(type, client, fields[2]);
                    break;
                }
                sendStock(type, client, fields[2]);
                break;
            case 4:
                if (ServerConfig.portNumber == 3) {
                    LogManager.log("Send Index for " + exchange + " to " + client.clientName + " " + client.getClientType());
                }
                sendIndex(client, fields[2], 4);
                break;
            case 5:
                if (ServerConfig.portNumber == 3) {
                    LogManager.log("Send Market for " + exchange + " to " + client.clientName + " " + client.getClientType());
                }
                sendMarket(client);
                break;
            case 6:
                if (fields.length >= 4) {
                    sendMarketDepth(client, fields[2], fields[3]);
                    break;
                }
                sendMarketDepth(client, fields[2], "0");
                break;
            case 10:
                if (ServerConfig.portNumber == 3) {
                    LogManager.log("Send TRADE for " + exchange + " to " + client.clientName + " " + client.getClientType());
                }
                sendTrades(client, fields[2]);
                break;
            case 22:
                if (ServerConfig.portNumber == 3) {
                    LogManager.log("Send Invest for " + exchange + " to " + client.clientName + " " + client.getClientType());
                }
                sendInvestor(client, fields[2], 22);
                break;
            case 107:
                if (ServerConfig.portNumber == 3) {
                    LogManager.log("Send Vas Features for " + exchange + " to " + client.clientName + " "
                            + client.getClientType());
                }
                sendVasFeatures(client, fields[2]);
                break;
            case 110:
                sendFundamental(client, fields[2]);
                break;
            case 111:
                sendGroupStocks(type, client, fields[2]);
                break;
            case 112:
                sendCachedMessage(client, fields[2]);
                break;
            default:
                break;
        }
    }

    public void handleSecondaryRequest(int type, ClientConnection client, String request, String extra) {
        switch (type) {
            case 3:
                sendStock(217, client, request);
                break;
            case 4:
                sendIndex(client, request, 217);
                break;
            case 22:
                sendInvestor(client, request, 217);
                break;
            case 106:
                sendDepthSnapshot(217, client, request);
                break;
            default:
                break;
        }
    }

    private final void sendFundamental(ClientConnection client, String symbol) {
        FundamentalRecord record = (FundamentalRecord) fundamentals.get(symbol);
        if (record != null) {
            String message = record.toMessage((FundamentalRecord) null);
            if (message != null) {
                client.send(message);
            }
        }
    }

    // Zips <path>.csv into a single "data" entry, stores it as <path>.zip and returns the bytes
    private final byte[] zipCsv(String path) {
        byte[] result;
        try {
            byte[] content = readFile(path + ".csv");
            if (content != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                ZipOutputStream zip = new ZipOutputStream(stream);
                zip.setLevel(9);
                zip.setMethod(8);
                zip.putNextEntry(new ZipEntry("data"));
                zip.write(content);
                zip.closeEntry();
                zip.flush();
                zip.finish();
                result = stream.toByteArray();
                zip.close();
                FileOutputStream output = new FileOutputStream(path + ".zip", false);
                output.write(result);
                output.close();
            } else {
                result = null;
            }
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    private final void sendGroupStocks(int type, ClientConnection client, String group) {
        Hashtable hashtable = stocksByGroup.get(group);
        if (hashtable == null) {
            hashtable = new Hashtable<>();
            stocksByGroup.put(group, hashtable);
        }
        Enumeration enumeration = hashtable.elements();
        while (enumeration.hasMoreElements()) {
            StockRecord stock = (StockRecord) enumeration.nextElement();
            if (stock != null) {
                String message = stock.toMessage(null, type, ServerConfig.messageFormat, false);
                if (message != null && client != null) {
                    client.send(message);
                }
            }
        }
    }

    private final void sendCachedMessage(ClientConnection client, String key) {
        String message = cachedMessages.get(key);
        if (message != null) {
            client.send(message);
        }
    }

    public void clearCachedMessages() {
        cachedMessages.clear();
    }

    public String getCachedMessage(String key) {
        return cachedMessages.get(key);
    }

    private final void sendGroupStock(int type, ClientConnection client, String group, String code) {
        Hashtable hashtable = stocksByGroup.get(group);
        if (hashtable == null) {
            hashtable = new Hashtable<>();
            stocksByGroup.put(group, hashtable);
        }
        StockRecord stock = (StockRecord) hashtable.get(code);
        if (stock != null) {
            String message = stock.toMessage(null, type, ServerConfig.messageFormat, false);
            if (message != null && client != null) {
                client.send(message);
            }
        }
    }

    private final void sendOhlcHistory(ClientConnection client, String symbol) {
        if (serveFromFiles) {
            try {
                String[] entries = new File("./zipfiles/ohlcextracts/" + exchange.toLowerCase()).list();
                synchronized (client) {
                    for (int index = 0; index < entries.length; index++) {
                        String base = "./zipfiles/ohlcextracts/" + exchange.toLowerCase() + "/" + entries[index];
                        String path = base + "/" + symbol.toUpperCase() + ".zip";
                        byte[] data = isWithin(base, path) ? readFile(path) : null;
                        if (data != null) {
                            client.sendZip(data.length, data,
                                    "ohlchistory for " + exchange + "," + symbol + " for " + entries[index], 54, exchange);
                        }
                    }
                    client.sendZip(0, null, "sendOHLCHistory", 54, exchange);
                }
            } catch (Exception e) {
                synchronized (client) {
                    client.sendZip(0, null, "sendOHLCHistory", 54, exchange);
                }
            }
        } else if (!ServerConfig.localHistory && !ServerConfig.localArchive) {
            // Forward the request to the upstream feed
            if (ServerConfig.portNumber == 8) {
                TextBuffer builder = new TextBuffer();
                builder.append(client.routingHeader);
                builder.append(Short.valueOf((short) 7));
                builder.append("\u0002");
                builder.append(client.sessionId);
                builder.append("\u001c");
                builder.append(Short.valueOf((short) 80));
                builder.append("\u0002");
                builder.append(Byte.valueOf((byte) 37));
                builder.append("\u0019");
                builder.append(exchange);
                builder.append("\u0019");
                builder.append(symbol);
                try {
                    if (ServerConfig.multiFeed && ExchangeRegistry.getInstance().getFeedSource(exchange) != 1) {
                        FeedRouter.backup().send(builder.toString());
                    } else {
                        FeedRouter.primary().send(builder.toString());
                    }
                } catch (Exception e) {
                    FeedRouter.backup().send(builder.toString());
                }
            }
        } else {
            sendLocalOhlcHistory(client, symbol);
        }
    }

    private final void sendHistory(ClientConnection client, String symbol) {
        if (serveFromFiles) {
            try {
                synchronized (client) {
                    String[] entries = new File("./zipfiles/archives/extracts/" + exchange.toLowerCase()).list();
                    if (entries != null) {
                        for (int index = 0; index < entries.length; index++) {
                            String base = "./zipfiles/archives/extracts/" + exchange.toLowerCase() + "/" + entries[index];
                            String path = base + "/" + symbol.toUpperCase() + ".zip";
                            byte[] data = isWithin(base, path) ? readFile(path) : null;
                            if (data != null) {
                                client.sendZip(data.length, data, "sendHistory for " + exchange, 52, exchange);
                            }
                        }
                    }
                    String historyBase = "./zipfiles/history/extracts/" + exchange.toLowerCase();
                    String historyPath = historyBase + "/" + symbol.toUpperCase() + ".zip";
                    byte[] data = isWithin(historyBase, historyPath) ? readFile(historyPath) : null;
                    if (data != null) {
                        client.sendZip(data.length, data, "sendHistory for " + exchange, 52, exchange);
                    }
                    client.sendZip(0, null, "sendHistory", 52, exchange);
                }
            } catch (Exception e) {
                synchronized (client) {
                    client.sendZip(0, null, "sendHistory", 52, exchange);
                }
            }
        } else if (!ServerConfig.localHistory && !ServerConfig.localArchive) {
            // Forward the request to the upstream feed
            if (ServerConfig.portNumber == 8) {
                TextBuffer builder = new TextBuffer();
                builder.append(client.routingHeader);
                builder.append(Short.valueOf((short) 7));
                builder.append("\u0002");
                builder.append(client.sessionId);
                builder.append("\u001c");
                builder.append(Short.valueOf((short) 80));
                builder.append("\u0002");
                builder.append(Byte.valueOf((byte) 36));
                builder.append("\u0019");
                builder.append(exchange);
                builder.append("\u0019");
                builder.append(symbol);
                try {
                    if (ServerConfig.multiFeed && ExchangeRegistry.getInstance().getFeedSource(exchange) != 1) {
                        FeedRouter.backup().send(builder.toString());
                    } else {
                        FeedRouter.primary().send(builder.toString());
                    }
                } catch (Exception e) {
                    FeedRouter.backup().send(builder.toString());
                }
            }
        } else {
            sendLocalHistory(client, symbol);
        }
    }

    // Tells whether path resolves to a location inside the folder base
    private static boolean isWithin(String base, String path) {
        try {
            String basePath = new File(base).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    // Publishes changed indices as deltas against the last sent copy
    private final void publishIndexUpdates() {
        Enumeration enumeration = indices.elements();
        while (enumeration.hasMoreElements()) {
            IndexRecord index = (IndexRecord) enumeration.nextElement();
            if (index == null) {
                continue;
            }
            if (index.changed) {
                String message = index.toMessage(4, (IndexRecord) this.lastSentIndices.get(index.symbol),
                        ServerConfig.messageFormat, false);
                if (message != null) {
                    UpdateDispatcher.getInstance().dispatch(new UpdateEvent(4, exchange, index.symbol, message, 0));
                }
                try {
                    IndexRecord copy = (IndexRecord) index.clone();
                    ((Hashtable) this.lastSentIndices).put(index.symbol, copy);
                } catch (Exception e) {}
                index.changed = false;
            }
        }
    }

    // Publishes changed investors as deltas against the last sent copy
    private final void publishInvestorUpdates() {
        Enumeration enumeration = investors.elements();
        while (enumeration.hasMoreElements()) {
            InvestorRecord investor = (InvestorRecord) enumeration.nextElement();
            if (investor == null) {
                continue;
            }
            if (investor.changed) {
                String message = investor.toMessage((InvestorRecord) lastSentInvestors.get(investor.code));
                if (message != null) {
                    UpdateDispatcher.getInstance().dispatch(new UpdateEvent(4, exchange, investor.code, message, 0));
                }
                try {
                    InvestorRecord copy = (InvestorRecord) investor.clone();
                    ((Hashtable) lastSentInvestors).put(investor.code, copy);
                } catch (Exception e) {}
                investor.changed = false;
            }
        }
    }
}
