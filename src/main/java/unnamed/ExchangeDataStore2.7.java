package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

// Holds the data of one exchange and sends snapshots, trade backlogs and
// announcement lists to connected clients as zipped "data" entries.
public class ExchangeDataStore2 implements Serializable {
    private int errorCount2 = 0;
    private int maxRetries = 10;
    private SimpleDateFormat dateFormat = null;

    private SimpleDateFormat timeFormat = null;

    public String exchangeCode = null;
    public String market = null;
    public int decimalFactor = 1;

    public CodedRecord snapshot = null;
    private Hashtable<String, StockQuote> stocks;
    private Hashtable<String, InvestorFlow> investors;
    private Hashtable<String, MarketQuote> indices;
    private Hashtable<String, MarketQuote> indexCache;
    public Hashtable<String, CodedRecord> markets;
    private Hashtable<String, ArrayList> orderBooks;
    private Hashtable<String, ArrayList> investorLists;
    private Hashtable<String, Broker2> brokers;
    private Hashtable<String, QuoteBook> currencyPairs;
    private Hashtable<Integer, VasEvent2> vasEvents;

    private PagedStore dispatcher2;

    private transient ArrayList<BibliographicRecord> announcements = new ArrayList<>();
    private transient ArrayList<BibliographicRecord> pendingAnnouncements = new ArrayList<>();
    private TradeRecord currentAnnouncement = null;
    private long elapsedTime = 0;
    private boolean cacheEnabled = true;
    private boolean snapshotInProgress = false;
    private boolean loaded2 = false;
    private boolean indicesLoaded = false;
    private transient ArrayList loadQueue = new ArrayList();
    private transient ArrayList pendingFiles = new ArrayList();
    private transient ArrayList pendingAnnouncementScmas = new ArrayList();

    private transient DataCache dataCache = null;
    private transient Object zipLock = new Object();

    public transient Hashtable<String, String> attributes = null;

    private boolean includeHeaders = true;
    private boolean debugMode = false;

    public void sendServerSnapshot(
            ClientConnection connection
    ) {
        if (snapshotInProgress) {
            loadQueue.add(connection);
            return;
        }
        snapshotInProgress = true;
        ByteArrayOutputStream byteStream = null;
        ZipOutputStream zipStream = null;
        byte[] zipBytes = null;
        CodedRecord clientStats = null;
        StockQuote security = null;
        MarketQuote indexQuote = null;
        InvestorFlow investorQuote = null;
        ArrayList tradeList = null;
        ArrayList quoteList = null;
        Broker2 brokerInfo = null;
        String line = null;
        long startMillis = 0L;
        long elapsed = 0L;
        int totalLength = 0;
        long payloadLength = 0;

        try {
            String line1 = null;
            String line2 = null;
            String line3 = null;
            String line4 = null;
            String line5 = null;
            String line6 = null;
            int recordCount = 0;
            int securityCount = 0;
            int quoteCount1 = 0;
            int otherCount = 0;
            int quoteCount = 0;
            int dataRecords = 0;
            int tradeCount = 0;
            synchronized (zipLock) {
                startMillis = System.currentTimeMillis();
                byteStream = new ByteArrayOutputStream();
                zipStream = new ZipOutputStream(byteStream);
                zipStream.setLevel(9);
                zipStream.setMethod(8);
                zipStream.putNextEntry(new ZipEntry("data"));
                line = "43\u0002" + exchangeCode + "\u001e";
                zipStream.write(line.getBytes());
                if (this.snapshot != null) {
                    line1 = this.snapshot.encode(null, ServerConfig.sslEnabled);
                    if (line1 != null) {
                        recordCount++;
                        dataRecords += line1.length();
                        zipStream.write((line1 + "\u001e").getBytes());
                    }
                }

                try {
                    Enumeration clientEnum = markets.elements();
                    while (clientEnum.hasMoreElements()) {
                        clientStats = (CodedRecord) clientEnum.nextElement();
                        if (clientStats == null) continue;
                        line2 = clientStats.encode(null, ServerConfig.sslEnabled);
                        if (line2 != null) {
                            otherCount++;
                            recordCount++;
                            dataRecords += line2.length();
                            zipStream.write((line2 + "\u001e").getBytes());
                        }
                        line2 = null;
                        clientStats = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Enumeration stockEnum = this.stocks.elements();
                while (stockEnum.hasMoreElements()) {
                    security = (StockQuote) stockEnum.nextElement();
                    if (security == null) continue;
                    security.recalcTotals(debugMode);
                    line2 = security.encodeDelta(null, 3, ServerConfig.sslEnabled, true);
                    if (line2 != null) {
                        securityCount++;
                        recordCount++;
                        dataRecords += line2.length();
                        zipStream.write((line2 + "\u001e").getBytes());
                    }
                    line3 = security.encodeDelta(null, 9, ServerConfig.sslEnabled, true);
                    if (line3 != null) {
                        quoteCount++;
                        recordCount++;
                        dataRecords += line3.length();
                        zipStream.write((line3 + "\u001e").getBytes());
                    }
                    line4 = security.encodeDelta(null, 21, ServerConfig.sslEnabled, true);
                    if (line4 != null) {
                        quoteCount++;
                        recordCount++;
                        dataRecords += line4.length();
                        zipStream.write((line4 + "\u001e").getBytes());
                    }
                    line5 = security.encodeDelta(null, 7, ServerConfig.sslEnabled, true);
                    if (line5 != null) {
                        recordCount++;
                        quoteCount++;
                        dataRecords += line5.length();
                        zipStream.write((line5 + "\u001e").getBytes());
                    }
                    line6 = security.encodeDelta(null, 8, ServerConfig.sslEnabled, true);
                    if (line6 != null) {
                        recordCount++;
                        quoteCount++;
                        dataRecords += line6.length();
                        zipStream.write((line6 + "\u001e").getBytes());
                    }
                    line2 = null;
                    security = null;
                }

                Enumeration indexEnum = indices.elements();
                while (indexEnum.hasMoreElements()) {
                    indexQuote = (MarketQuote) indexEnum.nextElement();
                    if (indexQuote == null) continue;
                    line2 = indexQuote.encode(4, null, ServerConfig.sslEnabled, true);
                    if (line2 != null) {
                        recordCount++;
                        otherCount++;
                        dataRecords += line2.length();
                        zipStream.write((line2 + "\u001e").getBytes());
                    }
                    line2 = null;
                    indexQuote = null;
                }

                Enumeration investorEnum = investors.elements();
                while (investorEnum.hasMoreElements()) {
                    investorQuote = (InvestorFlow) investorEnum.nextElement();
                    if (investorQuote == null) continue;
                    line2 = investorQuote.encode((InvestorFlow) null);
                    if (line2 != null) {
                        recordCount++;
                        otherCount++;
                        dataRecords += line2.length();
                        zipStream.write((line2 + "\u001e").getBytes());
                    }
                    line2 = null;
                    investorQuote = null;
                }

                Enumeration tradeListEnum = orderBooks.elements();
                while (tradeListEnum.hasMoreElements()) {
                    tradeList = (ArrayList) tradeListEnum.nextElement();
                    if (tradeList == null) continue;
                    line2 = ((TradeRecord) tradeList.get(tradeList.size() - 1)).encodeWithDelta(2, null, ServerConfig.sslEnabled);
                    if (line2 != null) {
                        recordCount++;
                        dataRecords += line2.length();
                        zipStream.write((line2 + "\u001e").getBytes());
                    }
                    line2 = null;
                    tradeList = null;
                    quoteList = null;
                }

                Enumeration investorListEnum = this.investorLists.elements();
                while (investorListEnum.hasMoreElements()) {
                    quoteList = (ArrayList) investorListEnum.nextElement();
                    if (quoteList == null) continue;
                    line2 = ((MarketStats) quoteList.get(quoteList.size() - 1)).encode(null, ServerConfig.sslEnabled);
                    if (line2 != null) {
                        recordCount++;
                        dataRecords += line2.length();
                        zipStream.write((line2 + "\u001e").getBytes());
                    }
                    line2 = null;
                    tradeList = null;
                    quoteList = null;
                }

                Enumeration brokerEnum = this.brokers.elements();
                while (brokerEnum.hasMoreElements()) {
                    brokerInfo = (Broker2) brokerEnum.nextElement();
                    if (brokerInfo == null) continue;
                    line2 = brokerInfo.encodeChanges(null, ServerConfig.sslEnabled, -1);
                    if (line2 != null) {
                        recordCount++;
                        dataRecords += line2.length();
                        zipStream.write((line2 + "\u001e").getBytes());
                    }
                    line2 = null;
                    tradeList = null;
                    quoteList = null;
                }

                QuoteBook quoteBook = null;
                Enumeration currencyEnum = this.currencyPairs.elements();
                while (currencyEnum.hasMoreElements()) {
                    quoteBook = (QuoteBook) currencyEnum.nextElement();
                    if (quoteBook == null) continue;
                    List quotes = quoteBook.getQuotes();
                    if (quotes != null) {
                        for (int k = 0; k < quotes.size(); k++) {
                            line2 = ((QuoteEntry) quotes.get(k)).toUpdateString(null, 3);
                            if (line2 != null) {
                                recordCount++;
                                dataRecords += line2.length();
                                zipStream.write((line2 + "\u001e").getBytes());
                            }
                            line2 = null;
                        }
                    }
                    List bestQuotes = quoteBook.getBestQuotes();
                    if (quotes != null) {
                        for (int k = 0; k < bestQuotes.size(); k++) {
                            line2 = ((TaggedRecord) bestQuotes.get(k)).encodeChanges(null, 3);
                            if (line2 != null) {
                                recordCount++;
                                dataRecords += line2.length();
                                zipStream.write((line2 + "\u001e").getBytes());
                            }
                            line2 = null;
                        }
                    }
                    line2 = null;
                    quotes = null;
                    quoteBook = null;
                }

                VasEvent2 vasEvent = null;
                Enumeration vasEnum = vasEvents.elements();
                while (vasEnum.hasMoreElements()) {
                    vasEvent = (VasEvent2) vasEnum.nextElement();
                    if (vasEvent == null) continue;
                    line2 = vasEvent.encodeChanges((VasEvent2) null);
                    if (line2 != null) {
                        recordCount++;
                        dataRecords += line2.length();
                        zipStream.write((line2 + "\u001e").getBytes());
                    }
                    line2 = null;
                    vasEvent = null;
                }
                vasEvent = null;
                TextBuffer line9 = new TextBuffer();
                line9.append((short) 46);
                line9.append("\u0002");
                line9.append(exchangeCode);
                line9.append("\u001e");
                line2 = line9.toString();
                zipStream.write(line2.getBytes());
                line2 = null;
                if (!ServerConfig.throttlingEnabled) {
                    TextBuffer line10 = new TextBuffer();
                    line10.append((short) 65);
                    line10.append("\u0002");
                    line10.append(exchangeCode);
                    line10.append(TradeFileManager.getInstance().describeFiles(exchangeCode));
                    line10.append("\u001e");
                    line2 = line10.toString();
                    zipStream.write(line2.getBytes());
                    line2 = null;
                }
                line2 = this.describeBlocks();
                if (line2 != null) {
                    zipStream.write((line2 + "\u001e").getBytes());
                }
                line2 = this.describeCompressedBlocks();
                if (line2 != null) {
                    zipStream.write((line2 + "\u001e").getBytes());
                }
                zipStream.closeEntry();
                zipStream.flush();
                zipStream.finish();
                zipBytes = byteStream.toByteArray();
                zipStream.close();
            }
            payloadLength = System.currentTimeMillis() - startMillis;
            snapshotInProgress = false;
            LogManager.logClient("<EDS> SNAPSHOT Zipping success ");
            synchronized (connection) {
                connection.sendZipRaw(zipBytes.length, zipBytes, "sendServerSnapshotZip 5 for " + exchangeCode, 76, exchangeCode);
            }
            Object[] loadQueueArray = loadQueue.toArray();
            for (int k = 0; k < loadQueueArray.length; k++) {
                connection = (ClientConnection) loadQueueArray[k];
                if (connection != null) {
                    synchronized (connection) {
                        connection.sendZipRaw(zipBytes.length, zipBytes, "sendServerSnapshotZip 6 for " + exchangeCode, 76, exchangeCode);
                        connection = null;
                    }
                }
            }
            loadQueue.clear();
        } catch (Exception e) {
            snapshotInProgress = false;
            e.printStackTrace();
            LogManager.logClient("<EDS> sendServerSnapshotZip error " + e);
        }

        byteStream = null;
        zipStream = null;
        zipBytes = null;
        clientStats = null;
        security = null;
        indexQuote = null;
        investorQuote = null;
        tradeList = null;
        brokerInfo = null;
        line = null;
    }

    private final byte[] buildIndexBacklogZip() {
        if (!includeHeaders) {
            return null;
        }
        ByteArrayOutputStream byteStream = null;
        ZipOutputStream zipStream = null;
        byte[] zipBytes = null;

        try {
            long startMillis = 0L;
            ArrayList quoteList = null;
            try {
                startMillis = System.currentTimeMillis();
                byteStream = new ByteArrayOutputStream();
                zipStream = new ZipOutputStream(byteStream);
                zipStream.setLevel(9);
                zipStream.setMethod(8);
                zipStream.putNextEntry(new ZipEntry("data"));

                MarketQuote indexQuote = null;
                Enumeration indexEnum = indices.elements();
                while (indexEnum.hasMoreElements()) {
                    indexQuote = (MarketQuote) indexEnum.nextElement();
                    if (indexQuote == null) continue;
                    quoteList = investorLists.get(indexQuote.code);
                    if (quoteList == null) continue;
                    for (int k = 0; k < quoteList.size(); k++) {
                        String line = ((MarketStats) quoteList.get(k)).encode(null, ServerConfig.sslEnabled);
                        if (line != null) {
                            zipStream.write((line + "\u001e").getBytes());
                        }
                        line = null;
                    }
                    indexQuote = null;
                    quoteList = null;
                }
                zipStream.closeEntry();
                zipStream.flush();
                zipStream.finish();
                zipBytes = byteStream.toByteArray();
                zipStream.close();
                zipStream = null;
                quoteList = null;
                startMillis = System.currentTimeMillis() - startMillis;
            } catch (Exception err) {
            }

        } catch (Exception e) {
        }

        byteStream = null;
        zipStream = null;
        return zipBytes;
    }

    public void sendTradeBacklogZip(ClientConnection connection, String chunkIndex) {
        byte[] idxBytes = null;
        int pause = 0;
        while (true) {
            pause++;
            if (this.cacheEnabled || ServerConfig.notifyOnError) {
                break;
            }
            if (connection.isConnected() == false) {
                return;
            }
            if (connection.clientType == 8) {
                if (pause >= 100) {
                    TextBuffer line = new TextBuffer();
                    line.append((short) 0);
                    line.append("\u0002");
                    line.append(System.currentTimeMillis());
                    connection.writeFrame(line.toString());
                    line = null;
                    pause = 0;
                }
            }
            pause(50);
        }
        if (loaded2) {
            pendingFiles.add(connection);
            pendingFiles.add(chunkIndex);
            return;
        }
        loaded2 = true;
        ArrayList pages = null;
        ByteArrayOutputStream byteStream = null;
        ZipOutputStream zipStream = null;
        byte[] pageBytes = null;
        synchronized (zipLock) {
            if (errorCount2 != dispatcher2.getCount()) {
                try {
                    pages = dataCache.drainCompressed();
                    errorCount2 = dispatcher2.getCount();
                } catch (Exception err) {
                    pages = null;
                }
            } else {
                pages = dataCache.getCompressedPages();
            }
            idxBytes = buildIndexBacklogZip();
            loaded2 = false;
        }
        if (pages != null) {
            try {
                int start = Integer.parseInt(chunkIndex);
                if (start > elapsedTime) {
                    start = 0;
                }
                int remaining2 = 0;
                synchronized (connection) {
                    if (idxBytes != null) {
                        TextBuffer line = new TextBuffer();
                        line.append(exchangeCode);
                        line.append(" IndexOHLCBacklog for ");
                        line.append(exchangeCode);
                        connection.sendZipRaw(idxBytes.length, idxBytes, line.toString(), 0, exchangeCode);
                        line = null;
                    }
                    for (int k = 0; k < pages.size(); k++) {
                        remaining2 += dataCache.pageSize;
                        if (start <= remaining2) {
                            byte[] page = (byte[]) pages.get(k);
                            TextBuffer line = new TextBuffer();
                            line.append(exchangeCode);
                            line.append(" TradeBacklog ");
                            line.append(k);
                            line.append(" for ");
                            line.append(exchangeCode);
                            connection.sendZipRaw(page.length, page, line.toString(), 0, exchangeCode);
                            line = null;
                            page = null;
                        }
                    }
                    connection.sendZipRaw(0, null, exchangeCode + " TradeBacklog End.", 0, exchangeCode);
                    connection.writeFrame("47\u0002" + exchangeCode);
                }
                // queued requests are stored as (connection, chunk index) pairs
                Object[] pendingArray = pendingFiles.toArray();
                int k = 0;
                while (k < pendingArray.length) {
                    connection = (ClientConnection) pendingArray[k];
                    int start2 = Integer.parseInt((String) pendingArray[k + 1]);
                    if (start2 > elapsedTime) {
                        start2 = 0;
                    }
                    int remaining3 = 0;
                    synchronized (connection) {
                        if (idxBytes != null) {
                            TextBuffer line = new TextBuffer();
                            line.append(exchangeCode);
                            line.append(" IndexOHLCBacklog for ");
                            line.append(exchangeCode);
                            connection.sendZipRaw(idxBytes.length, idxBytes, line.toString(), 0, exchangeCode);
                            line = null;
                        }
                        for (int k2 = 0; k2 < pages.size(); k2++) {
                            remaining3 += dataCache.pageSize;
                            if (start2 <= remaining3) {
                                byte[] page = (byte[]) pages.get(k2);
                                TextBuffer line = new TextBuffer();
                                line.append(exchangeCode);
                                line.append(" TradeBacklog ");
                                line.append(k2);
                                line.append(" for ");
                                line.append(exchangeCode);
                                connection.sendZipRaw(page.length, page, line.toString(), 0, exchangeCode);
                                line = null;
                                page = null;
                            }
                        }
                        connection.sendZipRaw(0, null, exchangeCode + " TradeBacklog End.", 0, exchangeCode);
                        connection.writeFrame("47\u0002" + exchangeCode);
                        connection = null;
                        k += 2;
                    }
                }
                pendingFiles.clear();
            } catch (Exception e) {
                connection.sendZipRaw(0, null, "sendTradeBackLogZip", 0, exchangeCode);
            }
        } else {
            connection.sendZipRaw(0, null, "sendTradeBackLogZip", 0, exchangeCode);
        }
        pages = null;
        byteStream = null;
        zipStream = null;
        pageBytes = null;
    }

    public void sendTradeBacklog(ClientConnection connection, String chunkIndex) {
        int start = Integer.parseInt(chunkIndex);
        byte[] page = null;
        int k = 0;
        long startMillis = 0L;
        try {
            synchronized (zipLock) {
                page = dispatcher2.buildZip(chunkIndex);
            }
            synchronized (connection) {
                connection.sendZipRaw(page.length, page, "sendTradeBackLog for " + exchangeCode, 0, exchangeCode);
            }
        } catch (Exception e) {
        }
        page = null;
    }

    public void sendAnnouncementBacklog(ClientConnection connection, String language) {
        if (indicesLoaded) {
            pendingAnnouncementScmas.add(connection);
            return;
        }
        indicesLoaded = true;
        AnnouncementRecord record = null;
        ByteArrayOutputStream byteStream = null;
        ZipOutputStream zipStream = null;
        byte[] zipBytes = null;
        String line = null;
        long startMillis = 0L;
        int totalLength = 0;
        long payloadLength = 0;
        boolean trustedClient = false;
        boolean englishOnly = false;
        int recordCount = 0;
        try {
            synchronized (zipLock) {
                startMillis = System.currentTimeMillis();
                byteStream = new ByteArrayOutputStream();
                zipStream = new ZipOutputStream(byteStream);
                zipStream.setLevel(9);
                zipStream.setMethod(8);
                zipStream.putNextEntry(new ZipEntry("data"));
                if (!connection.trusted && !connection.chunked) {
                    trustedClient = true;
                } else if (language != null) {
                    if (language.equalsIgnoreCase("EN")) {
                        englishOnly = true;
                    } else {
                        englishOnly = false;
                    }
                } else {
                    trustedClient = true;
                }
                if (trustedClient || englishOnly) {
                    for (int k = 0; k < this.announcements.size(); k++) {
                        record = (AnnouncementRecord) this.announcements.get(k);
                        if (record != null) {
                            line = record.serialize();
                            if (line != null) {
                                recordCount++;
                                totalLength += line.length();
                                zipStream.write((line + "\u001e").getBytes());
                            }
                            line = null;
                            record = null;
                        }
                    }
                }
                if (trustedClient || !englishOnly) {
                    for (int k = 0; k < this.pendingAnnouncements.size(); k++) {
                        record = (AnnouncementRecord) this.pendingAnnouncements.get(k);
                        if (record != null) {
                            line = record.serialize();
                            if (line != null) {
                                recordCount++;
                                totalLength += line.length();
                                zipStream.write((line + "\u001e").getBytes());
                            }
                            line = null;
                            record = null;
                        }
                    }
                }
                TextBuffer lineBuffer = new TextBuffer();
                lineBuffer.append((short) 58);
                lineBuffer.append("\u0002");
                lineBuffer.append(exchangeCode);
                lineBuffer.append("\u001e");
                line = lineBuffer.toString();
                zipStream.write(line.getBytes());
                line = null;
                zipStream.closeEntry();
                zipStream.flush();
                zipStream.finish();
                zipBytes = byteStream.toByteArray();
                zipStream.close();
            }
            payloadLength = System.currentTimeMillis() - startMillis;
            indicesLoaded = false;
            synchronized (connection) {
                connection.sendZipRaw(zipBytes.length, zipBytes, "sendAnnouncementBackLog for " + exchangeCode, 27, exchangeCode);
                connection.sendZipRaw(0, null, "sendAnnouncementBackLog", 27, exchangeCode);
            }
            Object[] quoteArray = pendingAnnouncementScmas.toArray();
            for (int k = 0; k < quoteArray.length; k++) {
                connection = (ClientConnection) quoteArray[k];
                if (connection != null) {
                    synchronized (connection) {
                        connection.sendZipRaw(zipBytes.length, zipBytes, "sendAnnouncementBackLog for " + exchangeCode, 27, exchangeCode);
                        connection.sendZipRaw(0, null, "sendAnnouncementBackLog", 27, exchangeCode);
                        connection = null;
                    }
                }
            }
            pendingAnnouncementScmas.clear();
        } catch (Exception e) {
            indicesLoaded = false;
            connection.sendZipRaw(0, null, "sendAnnouncementBackLog", 27, exchangeCode);
        }
        record = null;
        byteStream = null;
        zipStream = null;
        zipBytes = null;
        line = null;
    }
}
