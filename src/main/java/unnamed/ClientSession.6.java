package unnamed;
import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;

public class ClientSession implements Serializable {
    private int errorCount = 0;
    private int errorCount2 = 0;

    private int errorLimit = 10;

    private java.text.SimpleDateFormat dateFormat,  timeFormat;
    public String exchangeCode = null;
    public String market = null;
    public int decimalFactor = 1;
    public ClientStats snapshot = null;
    public ClientStats previousSnapshot = null;

    // symbol -> symbolobject
    private Hashtable<String, StockQuote> stocks;
    private Hashtable<String, InvestorFlow> investors;
    private Hashtable<String, StockQuote> stockCache;
    // symbol -> indexobject
    private Hashtable<String, MarketQuote> indices;
    private Hashtable<String, MarketQuote> indexCache;
    // marketcode -> marketobject
    public Hashtable<String, CodedRecord> markets;
    // symbol -> orderlist
    private Hashtable<String, ArrayList> orderBooks;
    private Hashtable<String, ArrayList> investorLists;
    private Hashtable<String, MarketStats> ohlcBars;
    private Hashtable<String, MarketStats> ohlcCache;
    // brokerCode -> Broker
    private Hashtable<String, Broker2> brokers;

    private Hashtable<String, Integer> counters;

    private boolean alertsEnabled = true;
    private boolean liveMode = true;

    private int announcementSeq=0;

    private int failureCount = 0;

	public transient byte[] stockMasterZip=null;
    public double stockMasterVersion=0;


    private final AlertItem buildStockEntry(int msgType, String stockCode, String data, int status) {
        AlertItem swntQuote = null;
        try {
            if (stockCode == null) {
                return null;
            }

            Security stock = (Security) stocks.get(stockCode);

            if (stock == null) {
                stock = new Security(exchangeCode, market, stockCode, getDecimalFactor(stockCode));
                ((Hashtable) stocks).put(stockCode, stock);
            } else {
                stock.setPrevious((Security) stock.clone());
            }

            stock.applyFields(msgType, data.split("\u0019"));
            stock.status = (byte) status;

            swntQuote = new AlertItem(0, stock.name, stock.symbol);
            swntQuote.setAllValues(stock.lastPrice, stock.tradeCount, stock.change, stock.changePercent, stock.averageBid, stock.sequence,
                    stock.bookValue, stock.depthLevel);
        } catch (Exception e) {
        }
        data = null;
        return swntQuote;
    }

    private final AlertItem buildIndexEntry(String indexCode, String data, int status) {
        AlertItem swntIndex = null;
        try {
            if (indexCode == null) {
                return null;
            }

            IndexQuote index = (IndexQuote) indices.get(indexCode);
            if (index == null) {
                index = new IndexQuote(exchangeCode, market, indexCode, getDecimalFactor(indexCode), status);
                ((Hashtable) indices).put(indexCode, index);
            }

            index.parseOptions(data.split("\u0019"));

            swntIndex = new AlertItem(7, index.code, index.symbol);
            swntIndex.setPriceLimits(index.open, index.ceiling, index.floor);
        } catch (Exception e) {

        }
        data = null;
        return swntIndex;
    }

    private final AlertItem buildInvestorEntry(String investType, String data, int status) {
        AlertItem swntInvestor = null;
        try {
            if (investType == null) {
                return null;
            }
            InvestorQuote investor = (InvestorQuote) investors.get(investType);
            if (investor == null) {
                investor = new InvestorQuote(exchangeCode, investType);
                ((Hashtable) investors).put(investType, investor);
            }
            investor.parseFields(data.split("\u0019"));

            swntInvestor = new AlertItem(44, investor.investorType, investor.code);
        } catch (Exception e) {

        }
        data = null;
        return (AlertItem) swntInvestor;
    }

    private final AlertItem buildOrderEntry(String symbol, String data, int status, String loginName) {
        Packet orderEntry = null;
        Packet holderTmp = null;
        int holderPos = 0;
        AlertItem swntOrder = null;

        try {
            if (symbol == null) {
                return null;
            }

            Packet order = new Packet(exchangeCode,market,symbol,getDecimalFactor(symbol), status);
            order.decodeFields(data.split("\u0019"));

            ArrayList book = (ArrayList) orderBooks.get(symbol);

            if (book == null) {
                book = new ArrayList();
                orderBooks.put(symbol, book);
                book.add(order);
                swntOrder = new AlertItem(1, order.loginName, order.clientCode);
                swntOrder.setOrderValues(order.weight, order.level, order.maxValue, order.minValue);
            } else {
                Packet lastTx = (Packet) book.get(book.size() - 1);
                if (lastTx.typeCode > order.typeCode) {
                    /* Insert sorted */
                    Packet holderPrev=null;
                    for (int i = 0; i < book.size(); i++) {
                        holderTmp = (Packet) book.get(i);
                        holderPos = i;
                        if (order.typeCode > holderTmp.typeCode) {
                            holderPrev=holderTmp;
                        } else {
                            break;
                        }
                    }
                    //merge prev tx with current tx
                    order.fillMissingFrom(holderPrev);

                    if (order.typeCode != holderTmp.typeCode) { // ignore duplicates
                        if (order.typeCode > holderTmp.typeCode) {
                            book.add(holderPos + 1, order);
                        } else if (order.typeCode < holderTmp.typeCode) {
                            book.add(holderPos, order);
                        }
                        swntOrder = new AlertItem(1, order.loginName, order.clientCode);
                        swntOrder.setOrderValues(order.weight, order.level, order.maxValue, order.minValue);
                    }
                    lastTx=null;

                } else if (lastTx.typeCode < order.typeCode) {

                    order.fillMissingFrom(lastTx);
                    book.add(order);
                    swntOrder = new AlertItem(1, order.loginName, order.clientCode);
                    swntOrder.setOrderValues(order.weight, order.level, order.maxValue, order.minValue);
                    lastTx=null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        data = null;
        return swntOrder;
    }

    /**
     * build  quote entry.
     * @param symbol      symbol code
     * @param data        quote data
     * @param status      status of the symbol
     */
    private final AlertItem buildQuoteEntry(String symbol, String data, int status) {
        Packet quoteEntry = null;
        Packet quoteTmp = null;
        int holderPos = 0;
        AlertItem swntQuote = null;

        try {
            if (symbol == null) {
                return null;
            }

            Packet quotePacket = new Packet(exchangeCode,market,symbol,getDecimalFactor(symbol), status);
            quotePacket.decodeFields(data.split("\u0019"));

            ArrayList book = (ArrayList) orderBooks.get(symbol);

            if (book == null) {
                book = new ArrayList();
                orderBooks.put(symbol, book);
                book.add(quotePacket);
                swntQuote = new AlertItem(1, quotePacket.loginName, quotePacket.clientCode);
                swntQuote.setOrderValues(quotePacket.weight, quotePacket.level, quotePacket.maxValue, quotePacket.minValue);
            } else {
                Packet lastTx = (Packet) book.get(book.size() - 1);
                if (lastTx.typeCode > quotePacket.typeCode) {
                    /* Insert sorted */
                    Packet holderPrev=null;
                    for (int i = 0; i < book.size(); i++) {
                        quoteTmp = (Packet) book.get(i);
                        holderPos = i;
                        if (quotePacket.typeCode > quoteTmp.typeCode) {
                            holderPrev=quoteTmp;
                        } else {
                            break;
                        }
                    }
                    //merge prev tx with current tx
                    quotePacket.fillMissingFrom(holderPrev);

                    if (quotePacket.typeCode != quoteTmp.typeCode) { // ignore duplicates
                        if (quotePacket.typeCode > quoteTmp.typeCode) {
                            book.add(holderPos + 1, quotePacket);
                        } else if (quotePacket.typeCode < quoteTmp.typeCode) {
                            book.add(holderPos, quotePacket);
                        }
                        swntQuote = new AlertItem(1, quotePacket.loginName, quotePacket.clientCode);
                        swntQuote.setOrderValues(quotePacket.weight, quotePacket.level, quotePacket.maxValue, quotePacket.minValue);
                    }
                    lastTx=null;

                } else if (lastTx.typeCode < quotePacket.typeCode) {

                    quotePacket.fillMissingFrom(lastTx);
                    book.add(quotePacket);
                    swntQuote = new AlertItem(1, quotePacket.loginName, quotePacket.clientCode);
                    swntQuote.setOrderValues(quotePacket.weight, quotePacket.level, quotePacket.maxValue, quotePacket.minValue);
                    lastTx=null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        data = null;
        return swntQuote;
    }

    public Hashtable getIndices() {
        return indices;
    }

    public Hashtable<String,BrokerInfo> getBrokers() {
          return (Hashtable<String,BrokerInfo>) (Hashtable) brokers;
    }

    private final void loadMarkets() {
        if (ServerConfig.autoFlush) {
            System.out.println("<ExchangeDataStore> Load Market Details for :" + exchangeCode);
        }

        DbConnector dbConn = AppConfig.getInstance().getListener().getMarketDb();
        PreparedStatement stmt = null;
        ResultSet result = null;
        ClientStats history = null;
        String query = null;


        String code = null;

        long expiredTime=0;
        int cntr = 0;

        try {
            query = "SELECT MARKETSTATUS, MARKET_CODE, NOOFUPS, NOOFDOWNS, NOOFNOCHANGE, VOLUME, TURNOVER, SYMBOLS_TRADED, NOOFTRADES "
                    + "FROM ESP_MARKETS WHERE EXCHANGE = ?";
            stmt = dbConn.getConnection().prepareStatement(query);
            stmt.setString(1, exchangeCode);
            result = stmt.executeQuery();

            if (markets.size()>0) {
                markets.clear();
            }

            while (result.next()) {
                code = result.getString("MARKET_CODE");
                history = new ClientStats(exchangeCode, market, code, getDecimalFactor(code));
                history.sequence=result.getInt("MARKETSTATUS");
                history.height=result.getInt("NOOFUPS");
                history.depth=result.getInt("NOOFDOWNS");
                history.area=result.getInt("NOOFNOCHANGE");
                history.volume=result.getLong("VOLUME");
                history.rating=result.getDouble("TURNOVER") * getDecimalFactor(code);
                history.width=result.getInt("SYMBOLS_TRADED");
                history.length=result.getInt("NOOFTRADES");

                ((Hashtable) markets).put(code, history);
                code=null;
                history=null;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        } finally {
            try {
                result.close();
                result=null;
            } catch (Exception e1) {
            }
            try {
                stmt.close();
                stmt=null;
            } catch (Exception e1) {
            }
            query = null;
        }
    }

    public void updateBroker(String code, String params) {
        BrokerInfo history = null;
        String msg=null;
        BrokerInfo oldVal = null;
        try {

            if (code == null) {
                return;
            }

            history = (BrokerInfo) brokers.get(code);

            if (history == null) {
                history = new BrokerInfo(code,exchangeCode, market);
                ((Hashtable) brokers).put(code, history);
            }else{
                oldVal = (BrokerInfo) history.clone();
            }

            history.parseFields(params.split("\u0019"));

            if (ServerConfig.portNumber!=9) {
                msg = history.encodeChanges(oldVal,true,-1);
                if (msg== null){
                    return;
                }
                if (history == null) {
                    forcePostEvent(100, exchangeCode, code,msg,0, null, -1);
                } else {
                    postEvent(100, exchangeCode, code,msg,0, null, -1);
                }
            } else {
                publishBrokerInfo(100, history);
            }

        } catch (Exception e) {
        }
        params = null;
        code = null;
    }

    public void updateMarket(String code, String params) {
        ClientStats history = null;
        String msg=null;
        ClientStats oldVal = null;
        try {

            if (code == null) {
                return;
            }

            history = (ClientStats) markets.get(code);

            if (history == null) {
                history = new ClientStats(exchangeCode, market, code, decimalFactor);
                ((Hashtable) markets).put(code, history);
            }else{
                oldVal = (ClientStats) history.clone();
            }

            history.parseFields(params.split("\u0019"));

            if (ServerConfig.portNumber!=9) {
                msg = history.encodeChanges(oldVal,ServerConfig.sslEnabled);
                if (msg== null){
                    return;
                }
                if (history == null) {
                    forcePostEvent(20, exchangeCode, code,msg,0, null, -1);
                } else {
                    postEvent(20, exchangeCode, code,msg,0, null, -1);
                }
            } else {
                publishMarketStats(20, history);
            }

        } catch (Exception e) {
        }
        params = null;
        code = null;
    }

    /* ------------------------------------ Announcement Helper Functions --------------------------------*/

    private final void insertAnnouncement(Announcement ann) {
        
        if (ServerConfig.lastErrorCode != ServerConfig.seedValue) {
            return;
        }

        DbConnector dbConn = AppConfig.getInstance().getListener().getAnnouncementDb();
        CallableStatement stmt = null;

        try {
            if (ServerConfig.logRotation) {
                stmt = dbConn.prepareCall("{call SP_ANN_INS_ANNOUNCEMENT(?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?)}");
            } else {
                stmt = dbConn.prepareCall("{call ANN_INSERT_ANNOUNCEMENT(?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?)}");
            }

            stmt.setString(1, ann.language);
            stmt.setString(2, ann.title);
            stmt.setString(3, ann.identifier);
            stmt.setString(4, ann.publisher);
            try {
                stmt.setTimestamp(5, parseTimestamp(ann.date));
            } catch (Exception e) {
                stmt.setTimestamp(5, currentTimestamp());
            }
            if (ann.author != null) {
                stmt.setString(6, UnicodeEscapes.unescape(ann.author));
            } else {
                stmt.setString(6, " ");
            }
            if (ann.author != null) {
                stmt.setString(7, UnicodeEscapes.unescape(ann.author));
            } else {
                stmt.setString(7, " ");
            }
            if (ann.editor != null) {
                stmt.setString(8, UnicodeEscapes.unescape(ann.editor));
            } else {
                stmt.setString(8, " ");
            }
            if (ann.editor != null) {
                stmt.setString(9, UnicodeEscapes.unescape(ann.editor));
            } else {
                stmt.setString(9, " ");
            }
            stmt.setString(10, ann.notes);
            if (ann.subject != null) {
                stmt.setString(11, UnicodeEscapes.unescape(ann.subject));
            } else {
                stmt.setString(11, ann.subject);
            }
            if (ann.subject != null) {
                stmt.setString(12, UnicodeEscapes.unescape(ann.subject));
            } else {
                stmt.setString(12, ann.subject);
            }
            if (ann.keywords != null) {
                stmt.setString(13, UnicodeEscapes.unescape(ann.keywords));
            } else {
                stmt.setString(13, ann.keywords);
            }
            if (ann.keywords != null) {
                stmt.setString(14, UnicodeEscapes.unescape(ann.keywords));
            } else {
                stmt.setString(14, ann.keywords);
            }
            try {
                stmt.setTimestamp(15, new Timestamp(System.currentTimeMillis()));
            } catch (Exception e) {
                stmt.setTimestamp(15, currentTimestamp());
            }
            if (ann.summary != null) {
                stmt.setString(16, UnicodeEscapes.unescape(ann.summary));
            } else {
                stmt.setString(16, ann.summary);
            }
            if (ann.series != null) {
                stmt.setString(17, UnicodeEscapes.unescape(ann.series));
            } else {
                stmt.setString(17, ann.series);
            }
            stmt.setInt(18, ann.pageCount);
            stmt.setInt(19, ann.number);


            stmt.executeUpdate();
            dbConn.getConnection().commit();
            LogManager.logServer("<EDS> Ann updated...."+ann.identifier+" "+ann.number);

        } catch (Exception e) {
            e.printStackTrace();
            LogManager.logServer("<EDS> Error Ann update...." +ann.identifier+" "+ann.number+" "+e);
        } finally {
            try {
                stmt.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            ann = null;

        }
    }

    private final int announcementExists(Announcement ann) {
        int returnCode = 0;

        DbConnector dbConn = AppConfig.getInstance().getListener().getAnnouncementDb();
        CallableStatement stmt = null;
        ResultSet result = null;
        int count = 0;

        try {
            if (ServerConfig.logRotation) {
                stmt = dbConn.prepareCall("{call SP_ANN_EXISTS(?,?)}");
                stmt.setString(1, ann.publisher);
                stmt.registerOutParameter(2, 4);
                result = stmt.executeQuery();
                result = (ResultSet) stmt.getObject(2);
            } else {
                stmt = dbConn.prepareCall("{call ANN_IS_ANN_EXISTS(?)}");
                stmt.setString(1, ann.publisher);
                result = stmt.executeQuery();
            }
            if (result.next()) {
                count = result.getInt(1);
            }
            if (count == 0) {
                returnCode = 0;
            } else {
                returnCode = 1;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            try {
                result.close();
            } catch (Exception e) {
            }
            try {
                stmt.close();
            } catch (Exception e) {
            }
            ann = null;
        }

        return returnCode;
    }

    private final Timestamp parseTimestamp(String dateTime) throws Exception {
        // dateTime format : ("yyyyMMddHHmm");

        int year = Integer.parseInt(dateTime.substring(0, 4));
        int month = Integer.parseInt(dateTime.substring(4, 6));
        int day = Integer.parseInt(dateTime.substring(6, 8));
        int hour = Integer.parseInt(dateTime.substring(8, 10));
        int minute = Integer.parseInt(dateTime.substring(10, 12));
        java.util.Calendar toDay = new java.util.GregorianCalendar(year,  month - 1, day, hour, minute, 0);
        Timestamp ts = new Timestamp(toDay.getTime().getTime());
        ts.setNanos(0);

        return ts;
    }

    private final Timestamp currentTimestamp() {
        java.util.Calendar toDay = java.util.Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        int year = toDay.get(toDay.YEAR);
        int month = toDay.get(toDay.MONTH);
        int day = toDay.get(toDay.DAY_OF_MONTH);
        int hour = toDay.get(toDay.HOUR_OF_DAY);
        int minute = toDay.get(toDay.MINUTE);
        toDay = new java.util.GregorianCalendar(year, month , day, hour, minute, 0);
        Timestamp ts = new Timestamp(toDay.getTime().getTime());
        ts.setNanos(0);

        return ts;
    }

    public void publishDepth(ClientConnection conn) {
        Enumeration symbols = null;
        String symbol = null;
        ArrayList orderBook = null;
        Packet orderEntry = null;
        String msg = null;

        try {
            symbols = orderBooks.keys();
            while (symbols.hasMoreElements()) {
                symbol = (String) symbols.nextElement();
                orderBook = orderBooks.get(symbol);

                if (orderBook != null) {
                    orderEntry = (Packet) orderBook.get(orderBook.size() - 1);
                    msg = orderEntry.encodeMessage(2, null, ServerConfig.sslEnabled);
                    if (msg != null) {
                        conn.enqueueOutput(msg);
                    }
                    msg = null;
                    orderEntry = null;
                }
                orderBook = null;
                symbol = null;
            }
            symbols = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void sendMarketUpdate() {

        final String msg3;
        if (stockMasterZip!=null && stockMasterVersion!=0) {
         msg3="55\u0002"+exchangeCode+"\u0019"+stockMasterVersion;
        } else {
         msg3="55\u0002"+exchangeCode+"\u0019"+"0";
        }
        
        QueueRegistry.getClientQueue().enqueue(msg3);

    }

    public void initializeMarket() {
        initializeStores();
        initializeMarketMain();
        LogManager.logServer("<EDS> Market Initialized From GUI - " + exchangeCode);
    }

    public String describeStatus() {
        TextBuffer buffer = new TextBuffer();
        if (snapshot != null) {
            buffer.append("\n\tStatus = ").append(snapshot.sequence).append(", Date = ").append(snapshot.date)
                    .append(", Time = ").append(snapshot.credit).append(", Trades = ").append(snapshot.length);
        } else {
            buffer.append("\nMarket object is NULL for ").append(exchangeCode);
        }
        return buffer.toString();
    }

}
