package unnamed;

import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

public class ExchangeDataStore2 implements Serializable {
    private static final long serialVersionUID = 751362480001L;

    private int errorCount = 0;
    private int errorCount2 = 0;
    private int maxRetries = 10;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    public String exchangeCode = null;
    public String market = null;
    public int decimalFactor = 1;
    public CodedRecord snapshot = null;
    public CodedRecord previousSnapshot = null;
    public HistoryStore historyStore = null;

    private Hashtable<String,StockQuote> stocks;
    private Hashtable<String,ResourceEntry> symbols;
    private Hashtable<String,InvestorFlow> investors;
    private Hashtable<String,OrderData> optionMap;
    private Hashtable<String,OrderStore> depthLists;
    private Hashtable<String,StockQuote> stockCache;
    private Hashtable<String,MarketQuote> indices;
    private Hashtable<String,MarketQuote> indexCache;
    private Hashtable<String,InvestorFlow> investorCache;
    private Hashtable<String,ExchangeMessage> optionListsByCode;
    private Hashtable<String,ArrayList> listsByCode;
    public Hashtable<String,CodedRecord> markets ;

    private Hashtable<String,ArrayList> orderBooks;
    private Hashtable<String,ArrayList> investorLists;
    private Hashtable<String,MarketStats> ohlcBars;
    private Hashtable<String,MarketStats> ohlcCache;
    private Hashtable<String,Broker2> brokers;
    private Hashtable<String,Integer> counters;
    private Hashtable<String,QuoteBook> currencyPairs;
    private Hashtable<Integer,VasEvent2> vasEvents;
    private Hashtable<String,String> aliases;
    private Hashtable<String,Hashtable<String,StockQuote>> groupMap;
    private Hashtable<String,ObjectDefinition> fundamentals;
    private Hashtable<String,Hashtable> sectionsByCode;
    private Hashtable<String,Hashtable> sectionsCache;


    private String[] fieldBuffer;

    private List allTrades;

    private RecordDispatcher dispatcher;


    private transient ArrayList<BibliographicRecord> announcements = new ArrayList<BibliographicRecord>();
    private transient ArrayList<BibliographicRecord> pendingAnnouncements = new ArrayList<BibliographicRecord>();
    public long announcementsEnLength = 0L;
    public long announcementsArLength = 0L;
    private TradeRecord currentAnnouncement = null;

    private long lastChangeTime = 0;
    private long barSequence = 0L;
    private long elapsedTime = 0L;

    private long highestSeqV = 0;
    private long lastCheckTime = 0;


    private boolean fetchEnabled = true;
    private boolean alertsEnabled = true;
    private boolean cacheEnabled = true;
    private boolean liveMode = true;
    private boolean ready = true;
    private boolean loaded = false;
    private boolean initialized = false;
    private boolean snapshotInProgress = false;
    private boolean loaded2 = false;
    private boolean investorsLoaded = false;
    private boolean indicesLoaded = false;
    private boolean sessionActive = false;
    private int announcementSeq = 0;
    private int failureCount = 0;

    private transient ArrayList pendingListeners = new ArrayList();
    private transient ArrayList loadQueue = new ArrayList();
    private transient ArrayList pendingFiles = new ArrayList();

    private transient ArrayList backlog = new ArrayList();
    private transient ArrayList pendingItems = new ArrayList();

    private transient CompressedPagedStore dataCache = null;

    private transient Object tradeLock = new Object();
    private transient Object zipLock = new Object();


    public transient Hashtable<String,byte[]> archiveFiles = null;

    public transient Hashtable<String,byte[]> ohlcFiles = null;

    public transient byte[] historyZip = null;
    public transient byte[] recentHistoryZip = null;
    public transient byte[] stockMasterZip = null;

    public transient byte[] cashFlowZip = null;
    public transient byte[] cashFlowSummaryZip = null;
    public transient byte[] avgIntradayVolumeZip = null;
    public transient byte[] symbolHistoryZip = null;
    public transient Hashtable<String,String> attributes = null;
    public transient Hashtable<String,byte[]> byteTable = null;


    public String avgIntradayVolumeName =null;


    public double stockMasterVersion = 0;
    private boolean initialized2 = false;
    private boolean includeHeaders = true;
    private boolean debugMode = false;

    public  ArrayList<StockQuote> gainers = new  ArrayList<StockQuote>();
    public  ArrayList<StockQuote> gainersByY = new  ArrayList<StockQuote>();
    public  ArrayList<StockQuote> mostActive = new  ArrayList<StockQuote>();
    public  ArrayList<StockQuote> losersByY = new  ArrayList<StockQuote>();
    public  ArrayList<StockQuote> topValue = new  ArrayList<StockQuote>();
    public  ArrayList<StockQuote> rankLeaders = new ArrayList<StockQuote>();
    public transient byte[] payload = null;


    private Hashtable<String,Double> priceMap = new Hashtable<String, Double>();

    private Hashtable<String,byte[]> binaryCache = new Hashtable<String,byte[]>();

    public void reset(){
        errorCount = 0;
        errorCount2 = 0;
        archiveFiles = new Hashtable<String,byte[]>();
        ohlcFiles = new Hashtable<String,byte[]>();
        historyZip = null;
        recentHistoryZip = null;
        stockMasterZip = null;
        cashFlowZip = null;
        cashFlowSummaryZip = null;
        avgIntradayVolumeZip = null;
        symbolHistoryZip = null;
        symbols = new Hashtable<String, ResourceEntry>();
        announcements = new ArrayList<BibliographicRecord>();
        pendingAnnouncements = new ArrayList<BibliographicRecord>();
        announcementsEnLength = 0L;
        announcementsArLength = 0L;
        pendingListeners = new ArrayList();
        loadQueue = new ArrayList();
        pendingFiles = new ArrayList();
        backlog = new ArrayList();
        pendingItems = new ArrayList();
        tradeLock = new Object();
        zipLock = new Object();
        initialized = false;
        snapshotInProgress = false;
        loaded2 = false;
        investorsLoaded = false;
        indicesLoaded = false;
        loaded = false;
        byteTable = new Hashtable<String,byte[]>();
        attributes = new Hashtable<String,String>();
         if(includeHeaders) {
            this.loadInitialData();
        }else{
             initializeStores();
        }
        initialized2 = true;
        this.initScheduler();


    }
    public int getMarketStatus(){
        if(snapshot != null) {
            return snapshot.sequence;
        }else{
            return -1;
        }
    }

    public CodedRecord getMarket(){
        return this.snapshot;
    }

    public String getLastActiveDate(){
        if(snapshot != null) {
            return this.snapshot.date;
        }else{
            return "N/A";
        }
    }

    // Asks for the trade summary file when none is held or the held one has another size.
    public void requestSummaryFile(int type){

        if(this.payload == null || this.payload.length != type){
            QueueRegistry.getClientQueue().send("70\u0002" + exchangeCode);
        }
    }

    public void setTradeSummaryFile(byte[] payload){
        this.payload = payload;


        if(this.payload != null){
            LogManager.logServer("Sending Trade Summery File  for " +   exchangeCode+ " Size " + this.payload.length);
            QueueManager.getInstance().enqueue(new ItemRecord(1,null,null,"70\u0002" + exchangeCode + "\u0019" + this.payload.length, 0));
        }
    }

    private final void initScheduler(){
        dataCache = new CompressedPagedStore(this.exchangeCode, includeHeaders);
        dispatcher.publishAll();
    }




    public void addRecord(TradeRecord tr){
        this.dispatcher.putItem(tr.typeCode,tr);
    }




    private final void loadInitialData(){
         if (ServerConfig.maintenanceMode == true) {
            return;
        }
        if(ServerConfig.portNumber == 5 ){
            loadHistory(exchangeCode);
            loadHistoryFromDb();
            new ExchangeInitializer(exchangeCode);

        }else if(ServerConfig.encryptionEnabled == true && ServerConfig.portNumber != 9) {
            loadHistory(exchangeCode);
        }else if(ServerConfig.encryptionEnabled == true && ServerConfig.portNumber == 9){
           reloadStockMaster(exchangeCode);
        }

        if(!ServerConfig.throttlingEnabled){
            QueueManager.getInstance().enqueue(new ItemRecord(1,null,null,"65\u0002" + exchangeCode + TradeFileManager.getInstance().describeFiles(exchangeCode), 0));
        }

    }

    public ExchangeDataStore2(String code, String calendar, boolean bistiMode, boolean encrypted) {
        errorCount = 0;
        errorCount2 = 0;
        includeHeaders = bistiMode;
        boolean encryptedFlag = encrypted;
        dateFormat = new SimpleDateFormat("yyyyMMdd");
        timeFormat = new SimpleDateFormat("HHmmss");
        announcementsEnLength = 0L;
        announcementsArLength = 0L;
        archiveFiles = new Hashtable<String,byte[]>();
        ohlcFiles = new Hashtable<String,byte[]>();
        byteTable = new Hashtable<String,byte[]>();
        attributes = new Hashtable<String,String>();
        historyZip = null;
        recentHistoryZip = null;
        stockMasterZip = null;
        cashFlowZip = null;
        cashFlowSummaryZip = null;
        avgIntradayVolumeZip = null;
        symbolHistoryZip = null;
        fieldBuffer = new String[ServerConfig.flushInterval];
        announcementSeq = 0;
        failureCount = 0;
        exchangeCode = code;
        market = calendar;
        this.snapshot = null;


        symbols = new Hashtable<String,ResourceEntry>();

        stocks = new Hashtable<String,StockQuote>();
        investors = new Hashtable<String,InvestorFlow>();
        optionMap = new Hashtable<String,OrderData>();

        depthLists = new Hashtable<String,OrderStore>();
        stockCache = new Hashtable<String,StockQuote>();
        indices = new Hashtable<String,MarketQuote>();
        brokers = new Hashtable<String,Broker2>();
        markets = new Hashtable<String,CodedRecord>();

        indexCache = new Hashtable<String,MarketQuote>();
        investorCache = new Hashtable<String,InvestorFlow>();
        counters = new Hashtable<String,Integer>();

        listsByCode = new Hashtable<String,ArrayList>();
        allTrades = Collections.synchronizedList(new LinkedList());
        this.dispatcher = new RecordDispatcher(exchangeCode,this.includeHeaders);
        investorLists = new Hashtable<String,ArrayList>();

        ohlcBars = new Hashtable<String,MarketStats>();
        ohlcCache = new Hashtable<String,MarketStats>();
        orderBooks = new Hashtable<String,ArrayList>();
        currencyPairs = new Hashtable<String,QuoteBook>();
        vasEvents = new Hashtable<Integer,VasEvent2>();
        announcements = new ArrayList<BibliographicRecord>();
        pendingAnnouncements = new ArrayList<BibliographicRecord>();
        gainers = new ArrayList<StockQuote>();
        gainersByY = new ArrayList<StockQuote>();
        mostActive = new ArrayList<StockQuote>();
        losersByY = new ArrayList<StockQuote>();
        topValue = new ArrayList<StockQuote>();
        rankLeaders = new ArrayList<StockQuote>();
        groupMap = new Hashtable<String,Hashtable<String,StockQuote>>();
        optionListsByCode = new Hashtable<String,ExchangeMessage>();
        aliases = new Hashtable<String,String>();
        fundamentals = new Hashtable<String,ObjectDefinition>();

        this.barSequence = 0L;
        initialized = false;
        snapshotInProgress = false;
        loaded2 = false;
        investorsLoaded = false;
        loaded = false;
        indicesLoaded = false;
        dataCache = new CompressedPagedStore(exchangeCode, includeHeaders);
        if(ServerConfig.portNumber == 3){
            loadExchangeDetails();
            loadStockDetails();
            loadDecimalFactors();
            loadMarkets();
            loadStocks();
            loadIndices();
            loadInvestors();
        }

        if(includeHeaders) {
            this.loadInitialData();
        }else{
            sectionsCache = new Hashtable<String,Hashtable>();
            sectionsByCode = new Hashtable<String,Hashtable>();
            if(ExchangeLists.contains(ServerConfig.allowedHosts,exchangeCode)){
                this.sessionActive = true;
                historyStore = new HistoryStore(exchangeCode,ServerConfig.historySize);
                this.loadSymbols(ServerConfig.windowSize);
            }
        }
        initialized2 = true;

        loaded = false;
    }

    private final void loadStockDetails() {

        if (ServerConfig.autoFlush)
            System.out.println("<EDS> Loading Stocks Details:" + this.exchangeCode);

        DbConnector db = AppConfig.getInstance().getListener().getConnector();
        CallableStatement dbStmt = null;
        ResultSet dbResult = null;
        String SymbolCode = null;
        String Symboldes  = null;
        String securityCode = null;
        SymbolDescription tempSymbol = null;
        int totalSymbols = 0;



        try {
            if(ServerConfig.billingEnabled){
                dbStmt = db.prepareCall("{call SP_LOAD_SYMBOL_DESCRIPTIONS (?)}");
                dbStmt.setString(1, this.exchangeCode);
                dbResult = dbStmt.executeQuery();
            }else{
                dbStmt = db.prepareCall("{call ESP_LOAD_SYMBOL_DESCRIPTIONS (?)}");
                dbStmt.setString(1, this.exchangeCode);

                dbResult = dbStmt.executeQuery();
            }
            while (dbResult.next()) {


                securityCode = dbResult.getString("REUTER_CODE").trim();
                SymbolCode = dbResult.getString("SYMBOL").trim();

                tempSymbol = new SymbolDescription(this.exchangeCode,securityCode);
                tempSymbol.extra = SymbolCode;

                if(this.symbols == null){
                    this.symbols = new Hashtable<String,ResourceEntry>();
                }

                this.symbols.put(securityCode,tempSymbol);
                totalSymbols++;
            }
            securityCode = null;
            SymbolCode = null;
            Symboldes = null;
            tempSymbol = null;

            System.out.println("Symbol Details Loaded For = "+ totalSymbols +" Stocks");

        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (dbResult != null)
                    dbResult.close();
                if (dbStmt != null)
                    dbStmt.close();
            } catch (SQLException sqlex) {
                sqlex.printStackTrace();
            }
            db = null;
            dbStmt = null;
        }

    }


    private final String formatTimestamp(long timestamp) {
        java.util.Date date = new Date(timestamp);
        return this.dateFormat.format(date);
    }

    private final void loadExchangeDetails() {
        if (ServerConfig.autoFlush)
            System.out.println("<EDS> Loading Exchange Details :" + this.exchangeCode);

        DbConnector db = AppConfig.getInstance().getListener().getConnector();
        PreparedStatement dbStmt = null;
        ResultSet dbResult = null;
        long volume = 0;
        int numTrades = 0;

        try {

            dbStmt = db.getConnection().prepareStatement("SELECT MARKETSTATUS, LAST_EOD_DATE, LAST_ACTIVE_DATE, NOOFUPS, NOOFDOWNS, NOOFNOCHANGE, VOLUME, TURNOVER, SYMBOLS_TRADED, NOOFTRADES, DEC_CORRECTION_FACTOR FROM ESP_EXCHANGEMASTER WHERE EXCHANGE = ?");
            dbStmt.setString(1, this.exchangeCode);
            dbResult = dbStmt.executeQuery();

            if (dbResult.next()) {
                this.decimalFactor = dbResult.getInt("DEC_CORRECTION_FACTOR");
                this.snapshot = new CodedRecord(this.exchangeCode, this.market, this.decimalFactor);
                this.snapshot.sequence = dbResult.getInt("MARKETSTATUS");
                this.snapshot.notes = formatTimestamp(dbResult.getTimestamp("LAST_EOD_DATE").getTime());
                this.snapshot.date = formatTimestamp(dbResult.getTimestamp("LAST_ACTIVE_DATE").getTime());
                this.snapshot.height = dbResult.getInt("NOOFUPS");
                this.snapshot.depth = dbResult.getInt("NOOFDOWNS");
                this.snapshot.area = dbResult.getInt("NOOFNOCHANGE");
                this.snapshot.duration = dbResult.getLong("VOLUME");
                this.snapshot.rating = dbResult.getDouble("TURNOVER") * decimalFactor;
                this.snapshot.width = dbResult.getInt("SYMBOLS_TRADED");
                this.snapshot.length = dbResult.getInt("NOOFTRADES");

            }
        } catch (java.lang.Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                dbResult.close();
            } catch (java.lang.Exception ignore) {
            }
            try {
                dbStmt.close();
            } catch (java.lang.Exception ignore) {
            }
            db = null;
            dbResult = null;
            dbStmt = null;
        }

    }


    public void handleMessage(int type, String[] list) {
        switch (type) {
        case 0:  handleStockRecord(list); break;
        case 6:  handleStockDelta(list);break;
        case 7:   handleIndexUpdate(list); break;
        case 10:   handleOptionUpdate(list); break;
        case 44:    handleInvestorUpdate(list); break;
        }
    }

    public void handleStockRecord(String[] arr) {
        try {
            String id = arr[1];
            if (id == null) {
                return;
            }

            StockQuote existing = null;
            StockQuote prev = null;


            existing = (StockQuote)stocks.get(id);
            if (existing == null) {
                existing = new StockQuote(exchangeCode, null, id, decimalFactor);
                stocks.put(id, existing);
                prev = null;
            }
            else {
                prev = (StockQuote)existing.clone();
                existing.copyListsTo(prev);
            }
            existing.parseRecordA(arr);

            if(ServerConfig.portNumber != 9){
                String s = null;
                if ((s = existing.encodeDelta(prev, 3, ServerConfig.sslEnabled,false)) != null) {
                    if(prev == null)
                        this.forcePostEvent(3,exchangeCode, id,s, 0, existing.market,existing.status);
                    else
                        this.postEvent(3,exchangeCode, id,s, 0, existing.market,existing.status);
                }
            }else{
                this.dispatchEvent(3,existing);
            }
        }
        catch (Exception ex) {
            // a record that cannot be handled is dropped
        }
    }

    public void handleStockDelta(String[] arr) {
        try {
            String id = arr[1];
            if (id == null) {
                return;
            }

            StockQuote existing = null;
            StockQuote prev = null;


            existing = (StockQuote)stocks.get(id);
            if (existing == null) {
                existing = new StockQuote(exchangeCode, null, id, decimalFactor);
                stocks.put(id, existing);
                prev = null;
            }
            else {
                prev = (StockQuote)existing.clone();
                existing.copyListsTo(prev);
            }
            existing.parseRecordB(arr);

            if(ServerConfig.portNumber != 9){
                String s = null;
                if ((s = existing.encodeDelta(prev, 3, ServerConfig.sslEnabled,false)) != null) {
                    if(prev == null)
                        this.forcePostEvent(3,exchangeCode, id,s, 0, existing.market,existing.status);
                    else
                        this.postEvent(3,exchangeCode, id,s, 0, existing.market,existing.status);
                }
            }else{
                this.dispatchEvent(3,existing);
            }
        }
        catch (Exception ex) {
            // a record that cannot be handled is dropped
        }
    }

    public void handleOptionUpdate(String[] arr) {
        try{
            String id = (String)arr[1];
            if (id == null) {
                return;
            }

            OrderData existing = null;
            OrderData prev = null;

            existing = (OrderData)optionMap.get(id);
            if (existing == null) {
                existing = new OrderData(this.exchangeCode, null, id);
                optionMap.put(id, existing);

                prev = null;
            }
            else {
                prev = (OrderData)existing.clone();
            }

            existing.parseFields(arr);

            if(ServerConfig.portNumber != 9){
                String s = null;
                if ((s = existing.encodeDiff(prev,ServerConfig.sslEnabled,false)) != null) {
                    if(prev == null)
                        this.forcePostEvent(17, this.exchangeCode, id,s, 0,null,10);
                    else
                        this.postEvent(17, this.exchangeCode,id,s, 0,null,10);
                }
            }else{
                this.dispatchEvent(17,existing);
            }
        }catch(Exception ex){

        }

    }
    public void handleIndexUpdate(String[] arr) {
         MarketQuote existing=null;
         try{
            String id = (String)arr[1];
            if (id == null)
                return;

            MarketQuote prev= null;

            existing = (MarketQuote)indices.get(id);
            if (existing == null) {
                existing = new MarketQuote(exchangeCode, null, id, decimalFactor, 7);
                indices.put(id, existing);
                prev = null;
            }
            else {
                prev = (MarketQuote)existing.clone();
            }

              existing.parseLegacy(arr);


            if(ServerConfig.portNumber != 9){
                String s = null;
                if ((s = existing.encode(4,prev,ServerConfig.sslEnabled,false)) != null) {
                    if(existing == null)
                        this.forcePostEvent(4,this.exchangeCode, id,s, 0,null,7);
                    else
                        this.postEvent(4,this.exchangeCode,id,s,0,null,7);
                }
            }else{
                this.dispatchEvent(4,existing);
            }
        }catch(Exception ex){

        }
        arr = null;
        existing = null;

    }

    public void handleInvestorUpdate(String[] arr) {
         InvestorFlow existing=null;
         try{
            String id = (String)arr[1];
            if (id == null)
                return;

            InvestorFlow prev= null;

            existing = (InvestorFlow)investors.get(id);
            if (existing == null) {
                existing = new InvestorFlow(exchangeCode, id);
                investors.put(id, existing);
                prev = null;
            }
            else {
                prev = (InvestorFlow)existing.clone();
            }

            if(ServerConfig.portNumber != 9){
                String s = null;
                if ((s = existing.encode(prev)) != null) {
                    if(existing == null)
                        this.forcePostEvent(22,this.exchangeCode, id,s, 0,null,44);
                    else
                        this.postEvent(22,this.exchangeCode,id,s,0,null,44);
                }
            }else{
                this.dispatchEvent(22,existing);
            }
        }catch(Exception ex){

        }
        arr = null;
        existing = null;

    }

    public void dispatchMessage(int method, String key, int subCode, String data, int quant, String note){
        switch(method){
            case 2:  addTrade(key, data, quant, note,subCode);     break;
            case 3:
                if (note != null) {
                    storeRecord(method, key, subCode, data, quant, note);
                    break;
                }
                if (subCode == 14) {
                    updateCurrencyPair(method, key, data, quant);
                    break;
                }
                updateStock(method, key,subCode, data, quant, note);
                break;
            case 4:
                MarketQuote mQ = updateIndex(key, data, quant,subCode);
                if(ServerConfig.portNumber == 2 && mQ != null ){
                    if(ServerConfig.closing == true){
                        applyTrade(mQ.code, mQ.note, mQ.open, mQ.count, 4,quant,subCode,mQ.type);
                    }else{
                        applyTradeBasic(mQ.code, mQ.note, mQ.open, mQ.count, 4,quant,subCode,mQ.type);
                    }
                }
                mQ = null;
            break;
            case 5: processMarket(data); break;
            case 6:  updateTradeSeries(key, data, quant,subCode); break;
            case 7:
            case 8:
            case 9:
            case 21:  updateStock(method, key,subCode, data, quant, note);break;
            case 10: updateQuote(key, data, quant, note,subCode);     break;
            case 11:  processNewsMessage(data);  break;
            case 20:  updateMarket(key, data);    break;
            case 22:  handleInvestorRecord(method,key,data,quant,note,subCode);break;
            case 100:  updateBroker(key, data);    break;
            case 107:  processVasMessage(data);    break;
            case 110:  handleFundamentalRecord(method,key,subCode,data,quant); break;
            case 111:  storeRecord(method,key,subCode,data,quant,note);break;
            case 112:  updateOptionList(key,subCode, data);break;
            case 214:  updateStock2(method,key,subCode,data,quant,note); break;
        }
        key = null;
    }

    private final void handleInvestorRecord(int method,String key,String data,int quant, String note, int subCode){
         InvestorFlow existing=null;
         try{

            if (key == null)
                return;

            InvestorFlow prev= null;

            existing = (InvestorFlow)investors.get(key);
            if (existing == null) {
                existing = new InvestorFlow(exchangeCode, key);
                investors.put(key, existing);
                prev = null;
            }
            else {
                prev = (InvestorFlow)existing.clone();
            }
            String[] rawData = data.split("\u0019");
            existing.parseFields(rawData);
            if(ServerConfig.portNumber != 9){
                String s = null;
                if ((s = existing.encode(prev)) != null) {
                    if(prev == null)
                        this.forcePostEvent(method,this.exchangeCode,key,s, 0,note,subCode);
                    else
                        this.postEvent(method,this.exchangeCode,key,s,0,note,subCode);
                }
            }else{
                this.dispatchEvent(method,existing);
            }
            rawData = null;
        }catch(Exception ex){
        ex.printStackTrace();
        }
        key = null;


    }

    private final void handleFundamentalRecord(int method, String key, int subCode, String data, int quant){
        FundamentalRecord existing = null;
        FundamentalRecord prev = null;
        try{

            if (key == null) {
                return;
            }

            existing = (FundamentalRecord)fundamentals.get(key);
            if (existing == null) {
                existing = new FundamentalRecord(exchangeCode,market,key,quant,subCode);
                fundamentals.put(key, existing);
                prev = null;
            }
            else {
                prev = (FundamentalRecord)existing.clone();
            }
            String[] rawData = data.split("\u0019");

            existing.parseEntries(rawData);

            String changed = existing.encodeChanges(prev);
            if(changed != null){
                if(prev == null)
                    this.forcePostEvent(method,exchangeCode,key,changed, 0,null,subCode);
                else
                    this.postEvent(method,exchangeCode,key,changed, 0,null,subCode);
            }

        }catch(Exception ex){
            ex.printStackTrace();
        }
        prev = null;
        existing = null;
    }


}
