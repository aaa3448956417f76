package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ExchangeDataStore2 implements Serializable {

    private SimpleDateFormat timeFormat;
    private int errorCount = 0;
    public String exchangeCode = null;
    public String market = null;

    public int decimalFactor = 1;
    private Hashtable<String, StockQuote> stocks;
    private Hashtable<String, InvestorFlow> investors;
    private Hashtable<String, OrderData> optionMap;
    private Hashtable<String, MarketQuote> indices;
    private Hashtable<String, MarketQuote> indexCache;
    private Hashtable<String, MarketStats> ohlcBars;
    private Hashtable<String, Integer> counters;
    private Hashtable<String, QuoteBook> currencyPairs;
    private Hashtable<Integer, VasEvent2> vasEvents;

    private Hashtable<String, String> aliases;
    private Hashtable<String, Hashtable<String, StockQuote>> groupMap;

    private Hashtable<String, Hashtable> sectionsByCode;
    private Hashtable<String, Hashtable> sectionsCache;

    private transient ArrayList<BibliographicRecord> announcements = new ArrayList<BibliographicRecord>();
    private transient ArrayList<BibliographicRecord> pendingAnnouncements = new ArrayList<BibliographicRecord>();
    public long announcementsEnLength = 0;
    public long announcementsArLength = 0;

    public CodedRecord snapshot = null;
    public CodedRecord previousSnapshot = null;

    public HistoryCache historyStore = null;
    private boolean sessionActive = false;
    private transient ArrayList pendingListeners = new ArrayList();

    public transient Hashtable<String, byte[]> archiveFiles = null;
    public transient Hashtable<String, byte[]> ohlcFiles = null;
    public transient byte[] historyZip = null;
    public transient byte[] recentHistoryZip = null;
    public transient byte[] cashFlowZip = null;
    public transient byte[] cashFlowSummaryZip = null;
    public transient Hashtable<String, String> attributes = null;
    private boolean includeHeaders = true;

    public void processHistoryFiles(String fileList[]) {
        String record[];
        int size, i, fileType = -1;
        byte localZip[];
        TextBuffer tb;
        String key;
        for (i = 2; i < fileList.length; i++) {
            record = fileList[i].split(",");
            try {
                fileType = Integer.parseInt(record[0]);
                key = record[1].toLowerCase();
                size = Integer.parseInt(record[2]);
            } catch (Exception e) {
                continue;
            }
            tb = null;
            localZip = null;
            switch (fileType) {
                case 43:
                    tb = new TextBuffer();
                    tb.append(Byte.valueOf((byte) 43));
                    tb.append("\u0002");
                    tb.append(exchangeCode);
                    tb.append("\u0019");
                    if (cashFlowSummaryZip != null) {
                        localZip = cashFlowSummaryZip;
                        if (localZip.length != size) {
                            tb.append(Integer.valueOf(localZip.length));
                            ClientQueue.getClientQueue().push(tb.toString());
                        }

                    } else {
                        tb.append("0");
                        ClientQueue.getClientQueue().push(tb.toString());
                    }
                    localZip = null;
                    break;

                case 127:
                    tb = new TextBuffer();
                    tb.append(Byte.valueOf((byte) 127));
                    tb.append("\u0002");
                    tb.append(exchangeCode);
                    tb.append("\u0019");
                    if (cashFlowZip != null) {
                        localZip = cashFlowZip;
                        if (localZip.length != size) {
                            tb.append(Integer.valueOf(localZip.length));
                            ClientQueue.getClientQueue().push(tb.toString());
                        }

                    } else {
                        tb.append("0");
                        ClientQueue.getClientQueue().push(tb.toString());
                    }
                    localZip = null;
                    break;

                case 51:
                    tb = new TextBuffer();
                    tb.append(Short.valueOf((short) 51));
                    tb.append("\u0002");
                    tb.append(exchangeCode);
                    tb.append("\u0019");
                    tb.append(key);
                    localZip = archiveFiles.get(key);
                    if (localZip != null) {
                        if (localZip.length != size) {
                            ClientQueue.getClientQueue().push(tb.toString());
                        }

                    } else {
                        ClientQueue.getClientQueue().push(tb.toString());
                    }
                    localZip = null;
                    break;

                case 52:
                    tb = new TextBuffer();
                    tb.append(Short.valueOf((short) 52));
                    tb.append("\u0002");
                    tb.append(exchangeCode);
                    tb.append("\u0019");
                    if (historyZip != null) {
                        localZip = historyZip;
                        if (localZip.length != size) {
                            tb.append(Integer.valueOf(localZip.length));
                            ClientQueue.getClientQueue().push(tb.toString());
                        }

                    } else {
                        tb.append("0");
                        ClientQueue.getClientQueue().push(tb.toString());
                    }
                    localZip = null;
                    break;

                case 53:
                    tb = new TextBuffer();
                    tb.append(Short.valueOf((short) 53));
                    tb.append("\u0002");
                    tb.append(exchangeCode);
                    tb.append("\u0019");
                    if (recentHistoryZip != null) {
                        localZip = recentHistoryZip;
                        if (localZip.length != size) {
                            tb.append(Integer.valueOf(localZip.length));
                            ClientQueue.getClientQueue().push(tb.toString());
                        }

                    } else {
                        tb.append("0");
                        ClientQueue.getClientQueue().push(tb.toString());
                    }
                    localZip = null;
                    break;

                case 511:
                    tb = new TextBuffer();
                    tb.append(Short.valueOf((short) 511));
                    tb.append("\u0002");
                    tb.append(exchangeCode);
                    localZip = ohlcFiles.get(key);
                    if (localZip != null) {
                        if (localZip.length != size) {
                            tb.append(key);
                            ClientQueue.getClientQueue().push(tb.toString());
                        }

                    } else {
                        tb.append(key);
                        ClientQueue.getClientQueue().push(tb.toString());
                    }
                    localZip = null;
                    break;

                default:
                    LogManager.logServer("<EDS> processHisFileList received file type " + fileType + " not processing");
                    break;
            }
        }
    }

    public Hashtable<String, StockQuote> getStockQuotes() {
        return (Hashtable<String, StockQuote>) ((Hashtable) stocks);
    }

    public StockQuote getStockQuote(String symbol) {
        try {
            return (StockQuote) stocks.get(symbol);
        } catch (Exception e) {
            return null;
        }
    }

    public InvestorEntry getInvestor(String id) {
        try {
            return (InvestorEntry) investors.get(id);
        } catch (Exception e) {
            return null;
        }
    }

    private final void applyTrade(TradeRecord tr) {
        StockQuote stock = (StockQuote) stocks.get(tr.loginName);
        String symbolname = tr.loginName;
        double price = tr.weight;
        double mixedPrice = 0.0f;
        float lastPrice = 0.0f;
        try {
            lastPrice = stock.lastPrice;
            PriceBucket pb;
            // classify the trade as buyer ('B') or seller ('S') initiated
            if (lastPrice <= 0.0f) {
                if (tr.weight >= stock.previousClose) {
                    tr.grade = 'B';
                } else {
                    tr.grade = 'S';
                }
            } else {
                if (stock.bookValue == 0.0f) {
                    if (price == stock.averageBid) {
                        tr.grade = 'B';
                    }
                } else {
                    if (price <= stock.bookValue) {
                        tr.grade = 'S';
                    }
                }

                if (stock.averageBid == 0.0f) {
                    if (price == stock.bookValue) {
                        tr.grade = 'S';
                    }
                } else {
                    if (price >= stock.averageBid) {
                        tr.grade = 'B';
                    }
                }

                if (price > stock.bookValue && price < stock.averageBid) {
                    if (price >= lastPrice) {
                        tr.grade = 'B';
                    } else {
                        tr.grade = 'S';
                    }
                }
            }
            try {
                pb = null;
                PriceBucket pb2 = null;
                switch (tr.grade) {
                    case 'B':
                        if (stock != null) {
                            pb = (PriceBucket) stock.cashFlows.get(price);
                            if (pb == null) {
                                pb = new PriceBucket();
                                pb.reset();
                                pb.score = price;
                                ((Map) stock.cashFlows).put(price, pb);
                            }
                            pb.count += 1;
                            pb.timestamp += tr.level;
                            pb.ratio += price * tr.level;
                        }
                        pb2 = (PriceBucket) stock.cashFlows.get((double) 0.0);
                        if (pb2 == null) {
                            pb2 = new PriceBucket();
                            pb2.reset();
                            pb2.score = 0;
                            ((Map) stock.cashFlows).put((double) 0.0, pb2);
                        }
                        pb2.count += 1;
                        pb2.timestamp += tr.level;
                        pb2.ratio += price * tr.level;
                        stock.priceChanged = true;
                        break;

                    case 'S':
                        if (stock != null) {
                            pb = (PriceBucket) stock.cashFlows.get(price);
                            if (pb == null) {
                                pb = new PriceBucket();
                                pb.reset();
                                pb.score = price;
                                ((Map) stock.cashFlows).put(price, pb);
                            }
                            pb.level += 1;
                            pb.duration += tr.level;
                            pb.weight += price * tr.level;
                        }
                        pb2 = (PriceBucket) stock.cashFlows.get((double) 0.0);
                        if (pb2 == null) {
                            pb2 = new PriceBucket();
                            pb2.reset();
                            pb2.score = 0;
                            ((Map) stock.cashFlows).put((double) 0.0, pb2);
                        }
                        pb2.level += 1;
                        pb2.duration += tr.level;
                        pb2.weight += price * tr.level;
                        stock.depthChanged = true;
                        break;
                }
                pb = null;
                pb2 = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final void loadDecimalFactors() {
        if (ServerConfig.autoFlush) {
            System.out.println("<EDS> Loading Symbol Decimal Details :" + exchangeCode);
        }
        DbConnector conn = AppConfig.getInstance().getListener().getDbConnector();
        PreparedStatement ps = null;
        ResultSet rs = null;
        int factor;
        String localSymbol = null;
        long mem = 0;
        int loaded = 0;
        try {
            ps = conn.getConnection().prepareStatement("SELECT SYMBOL, DEC_CORRECTION_FACTOR FROM ESP_SYMBOLMAP WHERE EXCHANGE = ? AND IS_ACTIVE = 1");
            ps.setString(1, exchangeCode);
            rs = ps.executeQuery();
            while (rs.next()) {
                try {
                    factor = rs.getInt("DEC_CORRECTION_FACTOR");
                    localSymbol = rs.getString("SYMBOL");
                    if (!counters.containsKey(localSymbol)) {
                        counters.put(localSymbol, new Integer(factor));
                    }
                    loaded++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                rs.close();
            } catch (Exception e) {
            }
            try {
                ps.close();
            } catch (Exception e) {
            }
            ps = null;
            rs = null;
            localSymbol = null;
        }
        LogManager.logServer("<EDS> No of Decimal Correction Factors Loaded = " + loaded + ", for " + exchangeCode);
    }

    private final int getDecimalFactorFor(String symbol, String securityCode, byte securityType) {
        int localCounter = -1;

        try {
            if (securityType == 68 || securityType == 10) {
                localCounter = counters.get(securityCode).intValue();
            } else {
                localCounter = counters.get(symbol).intValue();
            }
            if (localCounter < 0) {
                localCounter = decimalFactor;
            }
        } catch (Exception e) {
            localCounter = decimalFactor;
        }
        return localCounter;
    }

    public int getDecimalFactor(String symbol) {
        int localCounter = -1;

        try {
            localCounter = counters.get(symbol).intValue();
            if (localCounter < 0) {
                localCounter = decimalFactor;
            }
        } catch (Exception e) {
            localCounter = decimalFactor;
        }
        return localCounter;
    }

    public String describeAnnouncements() {
        TextBuffer tb = new TextBuffer();
        tb.append("\n<EDS> Announcements details for ").append(exchangeCode);
        tb.append("\n\tEnglish Announcements : Size = ").append(Integer.valueOf(announcements.size())).append(", Last Seq No = " + announcementsEnLength);
        tb.append("\n\tArabic Announcements : Size = ").append(Integer.valueOf(pendingAnnouncements.size())).append(", Last Seq No = " + announcementsArLength);
        return tb.toString();
    }

    public VasEvent2 getVasEvent(int id) {
        return (VasEvent2) vasEvents.get(id);
    }

    public Hashtable<Integer, VasEvent2> getVasEvents() {
        return (Hashtable<Integer, VasEvent2>) ((Hashtable) vasEvents);
    }

    public void sendIntradayHistory(ClientConnection client, String symbol, String window) {
        CallableStatement upstream = null;
        ResultSet rs = null;
        DbConnector conn;
        MarketStats ms;
        String encoded;
        int windowLength;
        int counter = 0;
        long timestamp = 0;
        try {
            conn = AppConfig.getInstance().getListener().getDbConnector();
            windowLength = Integer.parseInt(window);
            try {
                if (ServerConfig.allowGuest) {
                    upstream = conn.prepareCall("{call SP_READ_OHLC_INTRADAY_HISTORY(?,?,?)}");
                    upstream.setString(1, exchangeCode);
                    upstream.setString(2, symbol);
                    // -10: Oracle ref cursor
                    upstream.registerOutParameter(3, -10);
                    upstream.executeQuery();
                    rs = (ResultSet) upstream.getObject(3);
                } else {
                    upstream = conn.prepareCall("{call ESP_READ_OHLC_INTRADAY_HISTORY(?,?)}");
                    upstream.setString(1, exchangeCode);
                    upstream.setString(2, symbol);
                    rs = upstream.executeQuery();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            while (rs.next()) {
                ms = new MarketStats(exchangeCode, market, symbol, decimalFactor, windowLength);
                ms.open = (int) (rs.getTimestamp("TRADE_MIN").getTime() / 60000);
                ms.high = rs.getFloat("OPEN") * decimalFactor;
                ms.low = rs.getFloat("HIGH") * decimalFactor;
                ms.close = rs.getFloat("LOW") * decimalFactor;
                ms.average = rs.getFloat("CLOSE") * decimalFactor;
                ms.volume = rs.getInt("VOLUME");
                ms.side = '\u0011';
                encoded = ms.encode(null, ServerConfig.sslEnabled);
                if (encoded != null) {
                    client.enqueueOutput(encoded);
                    counter++;
                }
                ms = null;
            }
            rs.close();
            rs = null;
            encoded = null;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            try {
                upstream.close();
            } catch (SQLException e) {
            }
            upstream = null;
        }
    }

    public void sendOhlcHistory2(ClientConnection client, String symbol) {
        CallableStatement upstream = null;
        ResultSet rs = null;
        DbConnector conn;
        int counter = 0;
        long timestamp = 0;
        StringBuffer sb;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ZipOutputStream zos = null;
        try {
            conn = AppConfig.getInstance().getListener().getHistoryDbConnector();
            try {
                if (ServerConfig.allowGuest) {
                    upstream = conn.prepareCall("{call SP_READ_OHLC_HISTORY(?,?,?)}");
                    upstream.setString(1, exchangeCode);
                    upstream.setString(2, symbol);
                    // -10: Oracle ref cursor
                    upstream.registerOutParameter(3, -10);
                    upstream.executeQuery();
                    rs = (ResultSet) upstream.getObject(3);
                } else {
                    upstream = conn.prepareCall("{call ESP_READ_OHLC_HISTORY(?,?)}");
                    upstream.setString(1, exchangeCode);
                    upstream.setString(2, symbol);
                    rs = upstream.executeQuery();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            zos = new ZipOutputStream(baos);
            zos.setLevel(9);
            zos.putNextEntry(new ZipEntry("data"));
            while (rs.next()) {
                counter++;
                sb = new StringBuffer();
                sb.append((int) (rs.getTimestamp("TRADE_MIN").getTime() / 60000));
                sb.append("\u001c");
                sb.append(rs.getDouble("OPEN"));
                sb.append("\u001c");
                sb.append(rs.getDouble("HIGH"));
                sb.append("\u001c");
                sb.append(rs.getDouble("LOW"));
                sb.append("\u001c");
                sb.append(rs.getDouble("CLOSE"));
                sb.append("\u001c");
                sb.append(rs.getLong("VOLUME"));
                sb.append("\r\n");

                zos.write(sb.toString().getBytes());
                sb = null;
            }
            rs.close();
            rs = null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                upstream.close();
            } catch (SQLException e) {
            }
            upstream = null;
        }
        if (counter > 0) {
            sb = new StringBuffer();
            try {
                zos.close();
                sb.append("z").append(client.label).append(37);
                sb.append("\u0002");
                sb.append(exchangeCode);
                sb.append("\u0019");
                sb.append(symbol);
                sb.append("\u0019");
                sb.append(baos.size());

                synchronized (client) {
                    if (client.getClientType() == 8) {
                        client.writeFrame(sb.toString());
                    }
                    client.sendZipRaw(baos.size(), baos.toByteArray(), "sendHistory for " + exchangeCode, 37, exchangeCode);
                    client.sendZipRaw(0, null, "sendHistory for " + exchangeCode, 37, exchangeCode);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            sb = null;
        }
        sb = null;
        rs = null;
        upstream = null;
        conn = null;
    }

    public void sendRawHistory(ClientConnection client, String symbol) {
        byte[] data = null;
        try {
            if (sessionActive) {
                data = historyStore.fetch(symbol);
                if (data == null) {
                    data = fetchSymbolHistoryZip(symbol).toByteArray();
                    historyStore.store(symbol, data);
                } else {
                    historyStore.evict(symbol);
                }
            } else {
                data = fetchSymbolHistoryZip(symbol).toByteArray();
            }
        } catch (Exception e) {
        }
        if (data != null) {
            StringBuffer sb = new StringBuffer();
            try {
                sb.append("z").append(client.label).append(36);
                sb.append("\u0002");
                sb.append(exchangeCode);
                sb.append("\u0019");
                sb.append(symbol);
                sb.append("\u0019");
                sb.append(data.length);

                if (client.getClientType() == 8) {
                    client.writeFrame(sb.toString());
                }

                synchronized (client) {
                    client.sendZipRaw(data.length, data, "sendHistory for " + exchangeCode, 36, exchangeCode);
                    client.sendZipRaw(0, null, "sendHistory for " + exchangeCode, 36, exchangeCode);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            sb = null;
        }
        data = null;
    }

    public boolean isReady() {
        return includeHeaders;
    }

    public void registerSubscription(ExchangeMessage msg) {
        String record[], entity, value1, value2;
        Hashtable section, chunk;
        TextBuffer tb, tb2;
        try {
            record = msg.comment2.split(",");
            for (int i = 0; i < record.length; i++) {
                entity = null;
                value1 = null;
                value2 = null;
                String recordA[] = record[i].split("\\|");
                entity = recordA[0];
                value1 = recordA[1];
                value2 = recordA[2];
                section = null;
                chunk = null;
                tb = null;
                tb2 = null;
                section = sectionsCache.get(msg.peer);
                if (section == null) {
                    section = new Hashtable();
                    sectionsCache.put(msg.peer, section);
                }
                chunk = (Hashtable) section.get(msg.instrument);
                if (chunk == null) {
                    chunk = new Hashtable();
                    section.put(msg.instrument, chunk);
                }
                chunk.put(entity, value1);

                tb = new TextBuffer();
                tb.append(Short.valueOf((short) 216));
                tb.append("\u0002");
                tb.append(msg.stateCode);
                tb.append("\u0019");
                tb.append(msg.peer);
                tb.append("\u0019");
                tb.append(msg.instrument);
                tb.append("\u0019");
                tb.append(entity);
                tb.append("\u0019");
                tb.append(Integer.valueOf(0));

                tb2 = new TextBuffer();
                tb2.append(tb);
                tb2.append("\u0019");
                tb2.append(exchangeCode);
                tb2.append("\u0019");
                tb2.append(value1);
                tb2.append("\u0019");
                tb2.append(Integer.valueOf(msg.msgType));
                tb2.append("\u0019");

                QueueManager.getInstance().enqueue(
                        new ItemRecord(216, msg.stateCode, msg.peer, tb2.toString(), 0, msg.sideCode, entity, 0));

                section = null;
                chunk = null;
                tb = null;
                tb2 = null;
                section = sectionsByCode.get(msg.peer);
                if (section == null) {
                    section = new Hashtable();
                    sectionsByCode.put(msg.peer, section);
                }
                chunk = (Hashtable) section.get(msg.instrument);
                if (chunk == null) {
                    chunk = new Hashtable();
                    section.put(msg.instrument, chunk);
                }
                chunk.put(entity, value2);

                tb = new TextBuffer();
                tb.append(Short.valueOf((short) 216));
                tb.append("\u0002");
                tb.append(msg.stateCode);
                tb.append("\u0019");
                tb.append(msg.peer);
                tb.append("\u0019");
                tb.append(msg.instrument);
                tb.append("\u0019");
                tb.append(entity);
                tb.append("\u0019");
                tb.append(Integer.valueOf(1));

                tb2 = new TextBuffer();
                tb2.append(tb);
                tb2.append("\u0019");
                tb2.append(exchangeCode);
                tb2.append("\u0019");
                tb2.append(value2);
                tb2.append("\u0019");
                tb2.append(Integer.valueOf(msg.msgType));
                tb2.append("\u0019");

                QueueManager.getInstance().enqueue(
                        new ItemRecord(216, msg.stateCode, msg.peer, tb2.toString(), 0, msg.sideCode, entity, 1));
            }
        } catch (Exception e) {

        }
    }

    public String lookupText(String symbol, String code, String symbolCode, int type) {
        TextBuffer tb = new TextBuffer();
        Hashtable section, chunk;
        String item;
        section = null;
        chunk = null;
        item = null;
        try {
            if (symbol == null) {
                return "";
            }

            if (type == 1) {
                section = sectionsByCode.get(symbol);
            } else {
                section = sectionsCache.get(symbol);
            }

            if (section != null) {
                chunk = (Hashtable) section.get(code);
                if (chunk != null) {
                    item = (String) chunk.get(symbolCode);
                    if (item != null) {
                        tb.append("\u0019");
                        tb.append(exchangeCode);
                        tb.append("\u0019");
                        tb.append(item);
                        tb.append("\u0019");
                        tb.append(Byte.valueOf((byte) 10));
                        tb.append("\u0019");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            tb = new TextBuffer();
        }
        section = null;
        chunk = null;
        item = null;
        return tb.toString();
    }
}
