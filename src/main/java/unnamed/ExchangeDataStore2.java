package unnamed;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import com.pelrivo.regional.listener.Timer;

@SuppressWarnings("unchecked")
public class ExchangeDataStore2 implements Serializable {
    private static final long serialVersionUID = 751362480001L;

    /**
     * Trade count at the last file written by saveBacklog; starts at 0, so the first non-empty
     * save always writes.
     */
    private int errorCount = 0;
    private int errorCount2 = 0;
    private int maxRetries = 10;
    /**
     * loadStocks uses this to format LASTTRADEDDATE into stock.tag; it must be set before
     * loadStocks runs.
     *
     * Turns the UPDATEDTIME of the average intraday volume row into the string kept in
     * avgIntradayVolumeName and written to that kind's version.dll. It must be set before
     * loadHistoryFromDb runs, or that section throws at the format call and only logs the failure.
     */
    private SimpleDateFormat dateFormat;
    /**
     * loadStocks uses this to format LASTTRADETIME into stock.note.
     */
    private SimpleDateFormat timeFormat;
    /**
     * Copied into every record this store creates and into every published message; it stays null
     * until a caller sets it.
     *
     * Exchange key bound as the first parameter of every write. In the direct-SQL index path it
     * is also half of the row lookup and of the UPDATE's WHERE clause.
     *
     * Bound as the first procedure parameter and as the EXCHANGECODE key on the table path;
     * the single-space fallback there applies only when binding throws, not when this is
     * null.
     *
     * The key for every query below, and the exchange stamped on each StockQuote created by the
     * update methods.
     *
     * Tags every PublishEvent built here and is bound as the first parameter of each depth
     * procedure call.
     *
     * Key for every write. It is parameter 1 of each procedure call and the EXCHANGE value in
     * every SQL statement, so it must be assigned before either save method runs.
     *
     * the exchange this object is associated with
     */
    public String exchangeCode = null;
    /**
     * Used only as the EXCHANGECODE column when saveExchangeMaster inserts a new row. The UPDATE
     * path never changes that column.
     */
    public String market = null;
    /**
     * The loaders declare a local decimalFactor of their own, so they never read or change this
     * field.
     */
    public int decimalFactor = 1;
    /**
     * Exchange-wide record. sendMarketUpdate2 publishes it only after its finished flag is set, as
     * changes against previousSnapshot.
     *
     * Its date field supplies the date part of every trade timestamp in saveIntradayTrade and
     * saveCombinedTrade, so it must be assigned before either runs. If it is null, the resulting
     * exception is swallowed and nothing is written.
     *
     * Its date is combined with each quote's note to build the trade time, so it must be
     * assigned before saveSnapshot runs; if it is null, the call and update paths throw into
     * the outer catch and write nothing, while the insert path stores the epoch instead.
     *
     * mergeInfo sets or merges this; the first merged record is stored by reference.
     *
     * Published with event type 5. Its finished flag gates publication in notifyChangedOnly, its
     * date supplies the day part of investor timestamps, and its sequence is read in
     * notifyAllChanges's stock loop.
     */
    public CodedRecord snapshot = null;
    /**
     * Clone of snapshot taken right after each publish. It stays null until the first publish, so
     * the first update is encoded against a null baseline.
     */
    public CodedRecord previousSnapshot = null;
    public EntryCache historyStore = null;

    /**
     * Keyed by symbol code; updateStock casts each value to StockQuote, so only StockQuote
     * instances may be stored here.
     *
     * Keyed by security id; updateStock2 and updateStockSnapshot add an entry the first time an id
     * is seen, and applyUpdate reads it by order id.
     *
     * symbol -> symbolobject
     */
    private Hashtable<String,StockQuote> stocks;
    /**
     * Read only by loadStocks, which looks up each SYMBOL here to fill stock.code; an empty table
     * skips the lookup.
     */
    private Hashtable<String,ResourceEntry> symbols;
    private Hashtable<String,InvestorFlow> investors;
    private Hashtable<String,OrderData> optionMap;
    /**
     * Keyed by order id; updateDepth creates an entry when an id first arrives.
     *
     * depthlist objects
     */
    private Hashtable<String,OrderStore> depthLists;
    /**
     * Per-stock copies taken at the end of each updateStocks pass. They are the baseline for the
     * next pass's deltas.
     */
    private Hashtable<String,StockQuote> stockCache;
    /**
     * symbol -> indexobject
     */
    private Hashtable<String,MarketQuote> indices;
    private Hashtable<String,MarketQuote> indexCache;
    private Hashtable<String,InvestorFlow> investorCache;
    private Hashtable<String,ExchangeMessage> optionListsByCode;
    /**
     * Trade lists keyed by instrument; each list is kept sorted by typeCode ascending by addTrade.
     */
    private Hashtable<String,ArrayList> listsByCode;
    /**
     * list of TradeRecord
     *
     * marketcode -> marketobject
     */
    public Hashtable<String,CodedRecord> markets ;

    /**
     * Quote lists keyed by symbol, filled by updateQuote (ordered insert) and addLatest (plain
     * append).
     *
     * symbol -> orderlist
     */
    private Hashtable<String,ArrayList> orderBooks;
    /**
     * Per symbol, an ArrayList of MarketStats kept in ascending sequenceNo order by
     * updateTradeSeries and insertTrade.
     *
     * list of TradeRecord
     */
    private Hashtable<String,ArrayList> investorLists;
    /**
     * list of MarketStats
     *
     * Bars still building. refresh moves a bar to ohlcCache once its firstTime is at least 60000
     * ms old.
     */
    private Hashtable<String,MarketStats> ohlcBars;
    /**
     * OHLC
     *
     * Bars waiting to be handed to insertTrade by refresh.
     */
    private Hashtable<String,MarketStats> ohlcCache;
    /**
     * OHLC
     *
     * brokerCode -> Broker
     */
    private Hashtable<String,Broker2> brokers;
    private Hashtable<String,Integer> counters;
    /**
     * Broker
     */
    private Hashtable<String,QuoteBook> currencyPairs;
    /**
     * CurrencyPair
     */
    private Hashtable<Integer,VasEvent2> vasEvents;
    /**
     * Filled only by storePending, which maps a composite option-list key to the latest image text
     * built for that list.
     */
    private Hashtable<String,String> aliases;
    private Hashtable<String,Hashtable<String,StockQuote>> groupMap;
    private Hashtable<String,ObjectDefinition> fundamentals;
    private Hashtable<String,Hashtable> sectionsByCode;
    private Hashtable<String,Hashtable> sectionsCache;


    private String[] fieldBuffer;

    private List allTrades;

    private PagedStore dispatcher;


    /**
     * Transient with an initializer: an instance restored by Java deserialization holds null here,
     * since field initializers are not run for it.
     */
    private transient ArrayList<BibliographicRecord> announcements = new ArrayList<BibliographicRecord>();
    private transient ArrayList<BibliographicRecord> pendingAnnouncements = new ArrayList<BibliographicRecord>();
    public long announcementsEnLength = 0L;
    public long announcementsArLength = 0L;
    /**
     * vas events
     *
     * Announcement held back until lastChangeTime is old enough. flushPending releases it after
     * 100 ms and refresh after 900 ms; both hand it to addLatest.
     */
    private TradeRecord currentAnnouncement = null;

    /**
     * TradeRecord
     */
    private long lastChangeTime = 0;
    private long barSequence = 0L;
    private long elapsedTime = 0L;

    /**
     * Largest typeCode accepted so far by addTrade; only ever raised.
     */
    private long highestSeqV = 0;
    /**
     * Highest trade time seen by updateTradeSeries; it only moves forward, since an older trade
     * time never replaces it.
     */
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
    /**
     * This field is transient and has an initializer. Java deserialization does not run field
     * initializers of a Serializable class, so after an object is read back this list is null
     * rather than empty.
     */
    private transient ArrayList loadQueue = new ArrayList();
    /**
     * Like loadQueue, this list is null rather than empty after deserialization.
     */
    private transient ArrayList pendingFiles = new ArrayList();

    private transient ArrayList backlog = new ArrayList();
    private transient ArrayList pendingItems = new ArrayList();

    /**
     * Maps a record's typeCode to its latest formatted or raw message; a later put with the same
     * typeCode replaces the earlier text.
     */
    private transient CompressedPagedStore dataCache = null;

    private transient Object tradeLock = new Object();
    private transient Object zipLock = new Object();


    /**
     * archive files for this exchange read from DB
     */
    public transient Hashtable<String,byte[]> archiveFiles = null;

    /**
     * archive files for this exchange read from DB
     *
     * OHLC files for this exchange read from DB
     */
    public transient Hashtable<String,byte[]> ohlcFiles = null;

    /**
     * raw zip byte array for previous days transactions
     */
    public transient byte[] historyZip = null;
    /**
     * Raw bytes of recenthistory.zip. The TYPE = 3 section refreshes them when the DB size differs
     * from this array's length, and unlike the other history kinds they are never extracted.
     */
    public transient byte[] recentHistoryZip = null;
    /**
     * raw zip byte arrays for the stock master, cash flow and cash flow summary of this exchange
     */
    public transient byte[] stockMasterZip = null;

    /**
     * raw zip byte arrays for the stock master, cash flow and cash flow summary of this exchange
     */
    public transient byte[] cashFlowZip = null;
    /**
     * raw zip byte arrays for the stock master, cash flow and cash flow summary of this exchange
     */
    public transient byte[] cashFlowSummaryZip = null;
    /**
     * raw zip byte array for average intraday volume for this exchange
     */
    public transient byte[] avgIntradayVolumeZip = null;
    /**
     * raw zip byte array for symbol transactions
     */
    public transient byte[] symbolHistoryZip = null;
    /**
     * Transient, so it is not written when the store is serialized and is null after
     * deserialization.
     */
    public transient Hashtable<String,String> attributes = null;
    public transient Hashtable<String,byte[]> byteTable = null;


    /**
     * Contains current version name for average intraday volume
     */
    public String avgIntradayVolumeName =null;


    /**
     * Reported by describe together with exchangeCode.
     *
     * Contains current version name for stock master
     */
    public double stockMasterVersion = 0;
    private boolean initialized2 = false;
    /**
     * When false, writeMarkets stamps today's date into snapshot, and writeTradeLegs sends raw
     * history instead of the stored legs.
     */
    private boolean includeHeaders = true;
    /**
     * Passed to recalcTotals on every stock before it is encoded.
     *
     * Passed to every recalcTotals call before a stock is considered for publication.
     */
    private boolean debugMode = false;

    /**
     * The six ranked lists; serializeList ids 0 to 5 select them in declaration order, and each
     * list object is also its own lock.
     */
    public  ArrayList<StockQuote> gainers = new  ArrayList<StockQuote>();
    public  ArrayList<StockQuote> gainersByY = new  ArrayList<StockQuote>();
    public  ArrayList<StockQuote> mostActive = new  ArrayList<StockQuote>();
    public  ArrayList<StockQuote> losersByY = new  ArrayList<StockQuote>();
    public  ArrayList<StockQuote> topValue = new  ArrayList<StockQuote>();
    public  ArrayList<StockQuote> rankLeaders = new ArrayList<StockQuote>();
    public transient byte[] payload = null;


    /**
     * Per-language stock master version, keyed by the upper-cased language code. loadHistoryFromDb
     * reads a missing key as version 0, so any language without an entry is compared as if at
     * version 0.
     */
    private Hashtable<String,Double> priceMap = new Hashtable<String, Double>();

    /**
     * Per-language stock master zip bytes, keyed like priceMap. loadHistoryFromDb always writes an
     * entry here in the same step as its priceMap version.
     */
    private Hashtable<String,byte[]> binaryCache = new Hashtable<String,byte[]>();
	/**
	 * Local trade numbering used only on port 2; starts at 0, so the first renumbered trade gets
	 * 1.
	 */
	private  int sequenceCounter = 0;
	public  transient Hashtable<String, String> lookupTable = null;
	@SuppressWarnings("unused")
	private  int defaultSize = 10;
	private SimpleDateFormat exchFormat;
    private boolean ohlcSending = false;
    private transient ArrayList pendingOhlcClients = new ArrayList<>();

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
            QueueRegistry.getClientQueue().add("70\u0002" + exchangeCode);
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
         if (ServerConfig.netPlusMode == true) {
            return;
        }
        if(ServerConfig.serverType == 5 ){
            loadHistory(exchangeCode);
            loadHistoryFromDb();
            new TradeSummaryZipper(exchangeCode);

        }else if(ServerConfig.encryptionEnabled == true && ServerConfig.serverType != 9) {
            loadHistory(exchangeCode);
        }else if(ServerConfig.encryptionEnabled == true && ServerConfig.serverType == 9){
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
        fieldBuffer = new String[ServerConfig.recentOhlcDayCount];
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
        this.dispatcher = new PagedStore(exchangeCode,this.includeHeaders);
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
        if(ServerConfig.serverType == 3){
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
            if(ExchangeLists.contains(ServerConfig.historyExchanges,exchangeCode)){
                this.sessionActive = true;
                historyStore = new EntryCache(exchangeCode,ServerConfig.historySize);
                this.loadSymbols(ServerConfig.historySymbolType);
            }
        }
        initialized2 = true;

        loaded = false;
    }

    private final void loadStockDetails() {

        if (ServerConfig.consoleOutputEnabled)
            System.out.println("<EDS> Loading Stocks Details:" + this.exchangeCode);

        DbConnector db = AppConfig.getInstance().getListener().getPriceDb();
        CallableStatement dbStmt = null;
        ResultSet dbResult = null;
        String SymbolCode = null;
        String Symboldes  = null;
        String securityCode = null;
        ResourceEntry tempSymbol = null;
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

                tempSymbol = new ResourceEntry(this.exchangeCode,securityCode);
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
        if (ServerConfig.consoleOutputEnabled)
            System.out.println("<EDS> Loading Exchange Details :" + this.exchangeCode);

        DbConnector db = AppConfig.getInstance().getListener().getPriceDb();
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
                Timestamp lastEodDate = dbResult.getTimestamp("LAST_EOD_DATE");
                if (lastEodDate != null) {
                    this.snapshot.notes = formatTimestamp(lastEodDate.getTime());
                }
                Timestamp lastActiveDate = dbResult.getTimestamp("LAST_ACTIVE_DATE");
                if (lastActiveDate != null) {
                    this.snapshot.date = formatTimestamp(lastActiveDate.getTime());
                }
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

            if(ServerConfig.serverType != 9){
                String s = null;
                if ((s = existing.encodeDelta(prev, 3, ServerConfig.includeKeyFields,false)) != null) {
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

            if(ServerConfig.serverType != 9){
                String s = null;
                if ((s = existing.encodeDelta(prev, 3, ServerConfig.includeKeyFields,false)) != null) {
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

            if(ServerConfig.serverType != 9){
                String s = null;
                if ((s = existing.encodeDiff(prev,ServerConfig.includeKeyFields,false)) != null) {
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


            if(ServerConfig.serverType != 9){
                String s = null;
                if ((s = existing.encode(4,prev,ServerConfig.includeKeyFields,false)) != null) {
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

            if(ServerConfig.serverType != 9){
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
                if(ServerConfig.serverType == 2 && mQ != null ){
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
            if(ServerConfig.serverType != 9){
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
        ObjectDefinition existing = null;
        ObjectDefinition prev = null;
        try{

            if (key == null) {
                return;
            }

            existing = (ObjectDefinition)fundamentals.get(key);
            if (existing == null) {
                existing = new ObjectDefinition(exchangeCode,market,key,quant,subCode);
                fundamentals.put(key, existing);
                prev = null;
            }
            else {
                prev = (ObjectDefinition)existing.clone();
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




    private final void storeRecord(int eventType, String group, int statusCode, String values, int levelField, String marketName) {
        StockQuote item = null;
        Hashtable groups = null;
        StockQuote previous = null;
        String message = null;
        try {
            if (marketName == null) {
                return;
            }
            groups = groupMap.get(group);
            if (groups == null) {
                groups = new Hashtable();
                groupMap.put(group, groups);
            }
            item = (StockQuote) groups.get(marketName);
            if (item == null) {
                item = new StockQuote(exchangeCode, market, group, levelField);
                groups.put(marketName, item);
            } else {
                previous = (StockQuote) item.clone();
            }
            item.status = (byte) statusCode;
            item.market = marketName;
            item.applyFields(eventType, values.split("\u0019"));
            message = item.encodeDelta(previous, eventType, ServerConfig.includeKeyFields, false);
            if (message != null) {
                if (previous == null) {
                    forcePostEvent(eventType, exchangeCode, group, message, 0, marketName, statusCode);
                } else {
                    postEvent(eventType, exchangeCode, group, message, 0, marketName, statusCode);
                }
            }
            message = null;
            message = item.encodeDelta(previous, 3, ServerConfig.includeKeyFields, false);
            if (message != null) {
                if (previous == null) {
                    forcePostEvent(3, exchangeCode, group, message, 0, marketName, statusCode);
                } else {
                    postEvent(3, exchangeCode, group, message, 0, marketName, statusCode);
                }
            }
        }
        catch (Exception exc) {
        }
        message = null;
        previous = null;
        groups = null;
        item = null;
    }

    // Minutes since the epoch for a yyyyMMdd date and an HHmm time.
    private final long parseMinutes(String date, String time) {
        long result = 0;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(0L);
        calendar.set(Integer.parseInt(date.substring(0, 4)),
                     Integer.parseInt(date.substring(4, 6)) - 1,
                     Integer.parseInt(date.substring(6, 8)),
                     Integer.parseInt(time.substring(0, 2)),
                     Integer.parseInt(time.substring(2, 4)));
        long milliseconds = calendar.getTime().getTime();
        milliseconds = milliseconds - (milliseconds % (60 * 1000L));
        result = milliseconds / (60 * 1000L);
        calendar = null;
        return result;
    }

    private final long parseDateTime(String date, String time) {
        long result = 0;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(0L);
        if (date != null && time != null) {
            calendar.set(Integer.parseInt(date.substring(0, 4)),
                         Integer.parseInt(date.substring(4, 6)) - 1,
                         Integer.parseInt(date.substring(6, 8)),
                         Integer.parseInt(time.substring(0, 2)),
                         Integer.parseInt(time.substring(2, 4)),
                         Integer.parseInt(time.substring(4, 6)));
        }
        result = calendar.getTime().getTime();
        calendar = null;
        return result;
    }

    private final long parseFullTimestamp(String value) {
        long result = 0;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(0L);
        if (value != null) {
            calendar.set(Integer.parseInt(value.substring(0, 4)),
                         Integer.parseInt(value.substring(4, 6)) - 1,
                         Integer.parseInt(value.substring(6, 8)),
                         Integer.parseInt(value.substring(8, 10)),
                         Integer.parseInt(value.substring(10, 12)),
                         Integer.parseInt(value.substring(12, 14)));
        }
        result = calendar.getTime().getTime();
        calendar = null;
        return result;
    }

    private final long parseDate(String value) {
        long result = 0;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(0L);
        if (value != null) {
            calendar.set(Integer.parseInt(value.substring(0, 4)),
                         Integer.parseInt(value.substring(4, 6)) - 1,
                         Integer.parseInt(value.substring(6, 8)));
        }
        result = calendar.getTime().getTime();
        calendar = null;
        return result;
    }

    private final void applyTrade(String symbolText, String timeText, float priceValue, int volumeValue, int eventType, int levelValue, int statusValue, char actionType) {
        StringBuffer minuteText = new StringBuffer();
        MarketStats item = null;
        String marketText = null;
        long minuteValue = 0;
        ArrayList list = null;
        if (this.snapshot == null) {
            return;
        }
        if (this.snapshot.date == null) {
            return;
        }
        if (this.snapshot.sequence != 2) {
            return;
        }
        if (timeText == null) {
            return;
        }
        marketText = null;
        marketText = timeText.substring(0, 4);
        minuteValue = parseMinutes(this.snapshot.date, marketText);
        try {
            item = (MarketStats) this.ohlcBars.remove(symbolText);
            if (item == null) {
                item = new MarketStats(this.exchangeCode, this.market, symbolText, levelValue, statusValue);
                this.barSequence++;
                item.lastPrice = (int) this.barSequence;
                item.open = (int) minuteValue;
                item.high = priceValue;
                item.low = priceValue;
                item.close = priceValue;
                item.average = priceValue;
                if (eventType == 4) {
                    if (ServerConfig.closing) {
                        item.baseVolume = 0;
                        item.volume = 0;
                    } else {
                        item.volume = volumeValue;
                        item.turnover = volumeValue * priceValue;
                        item.sessionCount++;
                        item.weightedPrice = item.averagePrice();
                        item.addTrade(priceValue, volumeValue, actionType);
                        if (ServerConfig.licensed) {
                            applyIndexTrade(symbolText, priceValue, volumeValue, actionType);
                        }
                    }
                } else {
                    item.volume = volumeValue;
                }
                item.firstTime = System.currentTimeMillis();
                item.lastTime = Long.parseLong(this.snapshot.date + marketText);
                item.timestamp = Long.parseLong(this.snapshot.date + marketText);
            } else if (minuteValue > item.open) {
                // A new minute started: keep the finished bar and open a new one
                saveOhlcBar(item);
                ((Hashtable) this.ohlcCache).put(symbolText, item);
                int previousVolume = item.lastUpdateVolume;
                item = new MarketStats(this.exchangeCode, this.market, symbolText, levelValue, statusValue);
                this.barSequence++;
                item.lastPrice = (int) this.barSequence;
                item.open = (int) minuteValue;
                item.high = priceValue;
                item.low = priceValue;
                item.close = priceValue;
                item.average = priceValue;
                if (eventType == 4) {
                    if (ServerConfig.closing) {
                        item.baseVolume = previousVolume;
                        item.updateVolume(volumeValue, eventType);
                        item.volume = 0;
                    } else {
                        item.volume = volumeValue;
                    }
                } else {
                    item.volume = volumeValue;
                    item.turnover = volumeValue * priceValue;
                    item.sessionCount++;
                    item.weightedPrice = item.averagePrice();
                    item.addTrade(priceValue, volumeValue, actionType);
                    if (ServerConfig.licensed) {
                        applyIndexTrade(symbolText, priceValue, volumeValue, actionType);
                    }
                }
                item.firstTime = System.currentTimeMillis();
                item.lastTime = Long.parseLong(this.snapshot.date + marketText);
                item.timestamp = Long.parseLong(this.snapshot.date + marketText);
            } else if (minuteValue < item.open) {
                // A late trade: update the stored bar of its minute
                list = this.investorLists.get(item.symbol);
                for (int index = 0; index < list.size(); index++) {
                    MarketStats mbRecord = (MarketStats) list.get(index);
                    if (mbRecord.open == minuteValue) {
                        if (eventType == 4) {
                            if (ServerConfig.closing) {
                                mbRecord.updateVolume(volumeValue, eventType);
                            } else {
                                mbRecord.volume += volumeValue;
                            }
                        } else {
                            mbRecord.volume += volumeValue;
                            mbRecord.turnover += (double) (volumeValue * priceValue);
                            mbRecord.sessionCount++;
                            mbRecord.weightedPrice = mbRecord.averagePrice();
                            mbRecord.addTrade(priceValue, volumeValue, actionType);
                            if (ServerConfig.licensed) {
                                applyIndexTrade(symbolText, priceValue, volumeValue, actionType);
                            }
                        }
                        saveOhlcBar(mbRecord);
                        break;
                    }
                }
            } else {
                if (Long.parseLong(this.snapshot.date + marketText) >= item.lastTime) {
                    item.average = priceValue;
                    item.lastTime = Long.parseLong(this.snapshot.date + marketText);
                }
                if (Long.parseLong(this.snapshot.date + marketText) < item.timestamp) {
                    item.high = priceValue;
                    item.timestamp = Long.parseLong(this.snapshot.date + marketText);
                }
                if (item.low < priceValue) {
                    item.low = priceValue;
                }
                if (item.close > priceValue) {
                    item.close = priceValue;
                }
                if (eventType == 4) {
                    if (ServerConfig.closing) {
                        item.updateVolume(volumeValue, eventType);
                    } else {
                        item.volume += volumeValue;
                    }
                } else {
                    item.volume += volumeValue;
                    item.turnover += (double) (volumeValue * priceValue);
                    item.sessionCount++;
                    item.weightedPrice = item.averagePrice();
                    item.addTrade(priceValue, volumeValue, actionType);
                    if (ServerConfig.licensed) {
                        applyIndexTrade(symbolText, priceValue, volumeValue, actionType);
                    }
                }
                item.firstTime = System.currentTimeMillis();
            }
            ((Hashtable) this.ohlcBars).put(symbolText, item);
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
        list = null;
        item = null;
        minuteText = null;
    }

    private final void applyTradeBasic(String symbolText, String timeText, float priceValue, int volumeValue, int eventType, int levelField,
                                  int statusField, char tradeAction) {
        String marketText = null;
        if (snapshot == null) {
            return;
        }
        if (snapshot.date == null) {
            return;
        }
        if (snapshot.sequence != 2) {
            return;
        }
        if (timeText == null) {
            return;
        }
        marketText = timeText.substring(0, 4);
        long startTime = parseMinutes(snapshot.date, marketText);
        try {
            MarketStats bar = null;
            bar = (MarketStats) ohlcBars.remove(symbolText);
            if (bar == null) {
                bar = new MarketStats(exchangeCode, market, symbolText, levelField, statusField);
                barSequence++;
                bar.lastPrice = (int) barSequence;
                bar.open = (int) startTime;
                bar.high = priceValue;
                bar.low = priceValue;
                bar.close = priceValue;
                bar.average = priceValue;
                bar.volume = volumeValue;
                if (eventType != 4) {
                    bar.turnover = volumeValue * priceValue;
                    bar.sessionCount++;
                    bar.weightedPrice = bar.averagePrice();
                    bar.addTrade(priceValue, volumeValue, tradeAction);
                    if (ServerConfig.licensed) {
                        applyIndexTrade(symbolText, priceValue, volumeValue, tradeAction);
                    }
                }
                bar.firstTime = System.currentTimeMillis();
                bar.lastTime = Long.parseLong(snapshot.date + marketText);
                bar.timestamp = Long.parseLong(snapshot.date + marketText);
            } else if (startTime != bar.open) {
                saveOhlcBar(bar);
                ((Hashtable) ohlcCache).put(symbolText, bar);
                bar = new MarketStats(exchangeCode, market, symbolText, levelField, statusField);
                barSequence++;
                bar.lastPrice = (int) barSequence;
                bar.open = (int) startTime;
                bar.high = priceValue;
                bar.low = priceValue;
                bar.close = priceValue;
                bar.average = priceValue;
                bar.volume = volumeValue;
                bar.firstTime = System.currentTimeMillis();
                bar.lastTime = Long.parseLong(snapshot.date + marketText);
                bar.timestamp = Long.parseLong(snapshot.date + marketText);
                if (eventType != 4) {
                    bar.turnover = volumeValue * priceValue;
                    bar.sessionCount++;
                    bar.weightedPrice = bar.averagePrice();
                    bar.addTrade(priceValue, volumeValue, tradeAction);
                    if (ServerConfig.licensed) {
                        applyIndexTrade(symbolText, priceValue, volumeValue, tradeAction);
                    }
                }
            } else {
                if (Long.parseLong(snapshot.date + marketText) >= bar.lastTime) {
                    bar.average = priceValue;
                    bar.lastTime = Long.parseLong(snapshot.date + marketText);
                }
                if (Long.parseLong(snapshot.date + marketText) < bar.timestamp) {
                    bar.high = priceValue;
                    bar.timestamp = Long.parseLong(snapshot.date + marketText);
                }
                if (bar.low < priceValue) {
                    bar.low = priceValue;
                }
                if (bar.close > priceValue) {
                    bar.close = priceValue;
                }
                if (eventType == 4) {
                    bar.volume = volumeValue;
                } else {
                    bar.volume += volumeValue;
                    bar.turnover += (double) (volumeValue * priceValue);
                    bar.sessionCount++;
                    bar.weightedPrice = bar.averagePrice();
                    bar.addTrade(priceValue, volumeValue, tradeAction);
                    if (ServerConfig.licensed) {
                        applyIndexTrade(symbolText, priceValue, volumeValue, tradeAction);
                    }
                }
                bar.firstTime = System.currentTimeMillis();
            }
            ((Hashtable) ohlcBars).put(symbolText, bar);
        }
        catch (Exception exc) {
        }
        marketText = null;
    }

    // Adds the trade to the bar of the symbol's sector and to the bar of the market index.
    private final void applyIndexTrade(String symbolText, float priceValue, int volumeValue, char actionType) {
        String indexSym = null;
        MarketStats bar = null;
        indexSym = SymbolMap.getInstance().getSector(symbolText);
        if (indexSym != null) {
            bar = (MarketStats) ohlcBars.remove(indexSym);
            if (bar != null) {
                bar.turnover += (double) (volumeValue * priceValue);
                bar.sessionCount++;
                bar.weightedPrice = bar.averagePrice();
                if (actionType == 'B') {
                    bar.buyCount++;
                    bar.cashInTurnover += (double) (volumeValue * priceValue);
                    bar.cashInVolume += (long) volumeValue;
                } else if (actionType == 'S') {
                    bar.sellCount++;
                    bar.cashOutTurnover += (double) (volumeValue * priceValue);
                    bar.cashOutVolume += (long) volumeValue;
                }
                ((Hashtable) ohlcBars).put(indexSym, bar);
            }
            indexSym = null;
            bar = null;
        }
        indexSym = SymbolMap.getInstance().getImSymbol();
        if (indexSym != null) {
            bar = (MarketStats) ohlcBars.remove(indexSym);
            if (bar != null) {
                bar.turnover += (double) (volumeValue * priceValue);
                bar.sessionCount++;
                bar.weightedPrice = bar.averagePrice();
                if (actionType == 'B') {
                    bar.buyCount++;
                    bar.cashInTurnover += (double) (volumeValue * priceValue);
                    bar.cashInVolume += (long) volumeValue;
                } else if (actionType == 'S') {
                    bar.sellCount++;
                    bar.cashOutTurnover += (double) (volumeValue * priceValue);
                    bar.cashOutVolume += (long) volumeValue;
                }
                ((Hashtable) ohlcBars).put(indexSym, bar);
            }
            indexSym = null;
            bar = null;
        }
    }

    // Merges repeated records into the current one; a different record flushes the current one first.
    private final void updateCurrentRecord(TradeRecord traded) {
        if (traded == null) {
            return;
        }
        if (currentAnnouncement == null) {
            traded.repeatCount = 1;
            currentAnnouncement = traded;
            announcementSeq++;
            currentAnnouncement.typeCode = announcementSeq;
            lastChangeTime = System.currentTimeMillis();
        } else if (currentAnnouncement.loginName.equals(traded.loginName) && (currentAnnouncement.description == null ? traded.description == null : currentAnnouncement.description.equals(traded.description)) &&
                   currentAnnouncement.weight == traded.weight) {
            currentAnnouncement.level += traded.level;
            currentAnnouncement.repeatCount++;
        } else {
            addLatest(currentAnnouncement);
            traded.repeatCount = 1;
            currentAnnouncement = traded;
            announcementSeq++;
            currentAnnouncement.typeCode = announcementSeq;
            lastChangeTime = System.currentTimeMillis();
        }
    }

    private final boolean addOrReplaceItem(ArrayList list, BibliographicRecord marketItem) {
        BibliographicRecord marketItem1 = null;
        try {
            for (int i = 0; i < list.size(); i++) {
                marketItem1 = (BibliographicRecord) list.get(i);
                if (marketItem.publisher == null)
                    return false;

                if (marketItem1.publisher.equalsIgnoreCase(marketItem.publisher)) {
                    if (marketItem1.number == marketItem.number) {
                        list.set(i, marketItem);
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
        catch (Exception exc) {
            return false;
        }
        list.add(marketItem);
        marketItem1 = null;
        return true;
    }

    private final void processNewsMessage(String messageText) {
        BibliographicRecord marketItem = null;
        String sqlText = null;
        try {
            marketItem = new BibliographicRecord(exchangeCode);
            marketItem.parseFields(messageText.split("\u0019"));
            if (marketItem.number != -1) {
                if (ServerConfig.serverType != 9) {
                    boolean booleanValue = false;
                    if (marketItem.language.equals(ServerConfig.defaultLanguage)) {
                        booleanValue = addOrReplaceItem(announcements, marketItem);
                        if (ServerConfig.serverType != 3) {
                            announcementsEnLength = marketItem.number;
                        }
                    } else {
                        booleanValue = addOrReplaceItem(pendingAnnouncements, marketItem);
                        if (ServerConfig.serverType != 3) {
                            announcementsArLength = marketItem.number;
                        }
                    }
                    if (booleanValue) {
                        sqlText = marketItem.serialize();
                        if (sqlText != null) {
                            postEvent(11, exchangeCode, marketItem.language, sqlText, 0, null, marketItem.count);
                        }
                        if (ServerConfig.serverType == 3 && ServerConfig.importEnabled) {
                            insertAnnouncement(marketItem);
                        }
                    }
                }
            } else if (ServerConfig.serverType == 3) {
                if (ServerConfig.importEnabled) {
                    if (marketItem.identifier.equalsIgnoreCase("TDWL")) {
                        saveFeedAnnouncement(marketItem);
                    }
                    insertAnnouncement(marketItem);
                }
            } else if (ServerConfig.serverType == 2 || ServerConfig.serverType == 20) {
                if (ServerConfig.strictParsing &&
                    (marketItem.identifier.equalsIgnoreCase("DFM") ||
                     marketItem.identifier.equalsIgnoreCase("ADSM"))) {
                    saveInsiderTrade(marketItem);
                    LogManager.logServer("<EDS> Wrote Insider trades to the DB");
                } else {
                    sqlText = null;
                    sqlText = marketItem.serialize();
                    if (sqlText != null) {
                        postEvent(11, exchangeCode, null, sqlText, 0, null, marketItem.count);
                    }
                }
            }
        }
        catch (Exception exc) {
        }
        sqlText = null;
        marketItem = null;
    }

    private final void processVasMessage(String messageText) {
        VasEvent2 vasItem = new VasEvent2(this.exchangeCode);
        try {
            vasItem.parseFields(messageText.split("\u0019"));
            int key = vasItem.type;
            VasEvent2 item = (VasEvent2) this.vasEvents.get(key);
            VasEvent2 changes = null;
            if (item != null) {
                changes = (VasEvent2) item.clone();
            }
            ((Hashtable) this.vasEvents).put(key, vasItem);
            if (ServerConfig.serverType != 9) {
                messageText = null;
                messageText = vasItem.encodeChanges(changes);
                if (messageText != null) {
                    postEvent(107, exchangeCode, vasItem.account, messageText, 0, null, -1);
                }
            }
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
        vasItem = null;
    }

    private final boolean isMarketInit2(int prevMarketStatus, int marketStatus, String prevMarketDate, String marketDate) {
        long prevDate = 0;
        long actualDate = 0;

        if (prevMarketDate != null) {
            prevDate = Long.parseLong(prevMarketDate);
        }
        if (marketDate != null) {
            actualDate = Long.parseLong(marketDate);
        }
        if (actualDate > prevDate) {
            LogManager.logServer("<EDS> Checking at isMarketInit() : marketDate > prevMarketDate : " + actualDate + " > " + prevDate + " in " + exchangeCode + ", mkt status = " + marketStatus);
            if (marketStatus == 1 || marketStatus == 2) {
                LogManager.logServer("<<<<EDS>>>> marketDate > prevMarketDate : " + actualDate + " > " + prevDate + " in " + exchangeCode);
                return true;
            }
        }
        if (prevMarketStatus == marketStatus)
            return false;

        if (prevMarketStatus <= 0 && marketStatus > 0) {
            LogManager.logServer("<<<<EDS>>>> prevMarketStatus <= 0 : " + prevMarketStatus + " | marketStatus > 0 : " + marketStatus + " in " + exchangeCode);
            return true;
        }
        else if (prevMarketStatus == 3 && (marketStatus == 2 || marketStatus == 1 || marketStatus == 4)) {
            LogManager.logServer("<<<<EDS>>>> prevMarketStatus : " + prevMarketStatus + " | marketStatus : " + marketStatus + " in " + exchangeCode);
            return true;
        }
        return false;
    }

    public void processMarket(String messageText) {
        CodedRecord previousState = null;
        boolean isReInitialize = false;
        try {
            if (snapshot == null) {
                snapshot = new CodedRecord(exchangeCode, market, decimalFactor);
            } else {
                previousState = (CodedRecord) snapshot.clone();
            }
            snapshot.parseFields(messageText.split("\u0019"));
            if (snapshot.sequence == -1 && previousState != null) {
                snapshot.sequence = previousState.sequence;
            }
            CodedRecord newState = (CodedRecord) snapshot.clone();
            if (previousState == null) {
                initializeStores();
                snapshot = newState;
                if (ServerConfig.serverType == 3 || (ServerConfig.encryptionEnabled && ServerConfig.serverType == 9)) {
                    writeMarketStatusToDB(snapshot.sequence, snapshot.date, snapshot.credit);
                }
                if ((snapshot.sequence == 3 || snapshot.sequence == 4) && ServerConfig.serverType == 5) {
                    new TradeSummaryZipper(exchangeCode);
                }
            } else {
                if (isMarketInit2(previousState.sequence, snapshot.sequence, previousState.date, snapshot.date)) {
                    initializeStores();
                    initializeMarketMain();
                    isReInitialize = true;
                }
                if (previousState.sequence != snapshot.sequence) {
                    if (snapshot.sequence == 3 || snapshot.sequence == 4) {
                        snapshot.duration = previousState.duration;
                        snapshot.rating = previousState.rating;
                        snapshot.length = previousState.length;
                        snapshot.area = previousState.area;
                        snapshot.height = previousState.height;
                        snapshot.depth = previousState.depth;
                        snapshot.width = previousState.width;
                    }
                    LogManager.logServer("<EDS> MarketStatus Change : From " + previousState.sequence + " to " + snapshot.sequence + " in " + exchangeCode);
                    if (ServerConfig.serverType == 3 || (ServerConfig.encryptionEnabled && ServerConfig.serverType == 9)) {
                        writeMarketStatusToDB(snapshot.sequence, snapshot.date, snapshot.credit);
                    }
                    if (((snapshot.sequence == 4) || (snapshot.sequence == 3)) && ServerConfig.serverType == 5) {
                        new TradeSummaryZipper(exchangeCode);
                    }
                }
            }
            if (ServerConfig.serverType == 9) {
                dispatchEvent(5, snapshot);
            } else {
                messageText = null;
                messageText = snapshot.encodeChanges(previousState, ServerConfig.includeKeyFields);
                if (messageText != null) {
                    if (previousState == null || isReInitialize) {
                        postSimpleEvent(5, exchangeCode, null, messageText, 0);
                        QueueManager.getInstance().enqueue(new ItemRecord(1, null, null, "46\u0002" + exchangeCode, 0));
                        QueueManager.getInstance().enqueue(new ItemRecord(1, null, null, "47\u0002" + exchangeCode, 0));
                        QueueManager.getInstance().enqueue(new ItemRecord(1, null, null, "48\u0002" + exchangeCode, 0));
                    } else {
                        postEvent(5, exchangeCode, null, messageText, 0, null, -1);
                        if (snapshot.sequence != 2 && previousState.sequence != snapshot.sequence) {
                            ServerConfig.backlogSaved = false;
                        }
                    }
                }
                // Once per change to a non-open status
                if (!ServerConfig.paused && ServerConfig.serverType != 3 && previousState != null
                        && snapshot.sequence != 2 && !ServerConfig.backlogSaved) {
                    saveBacklog();
                    ServerConfig.backlogSaved = true;
                }
                if (previousState == null || previousState.sequence != snapshot.sequence) {
                    LogManager.logServer("<EDS> Sending full snapshot for " + exchangeCode);
                    notifyAllChanges();
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            LogManager.logServer("<EDS> Error at processMarket " + exc.getMessage() + ", Exchange = " + exchangeCode);
        }
        messageText = null;
        previousState = null;
        if (!loaded) {
            sendServerRequests();
        }
    }


    public String serializeList(int listId) {
        TextBuffer textBuffer = new TextBuffer();
        switch (listId) {
            case 0:
                // Takes the same lock updateRankings holds while inserting and trimming, so the
                // text reflects one consistent ordering.
                synchronized (gainers) {
                    for (int k = 0; k < gainers.size(); k++) {
                        StockQuote stock = (StockQuote) gainers.get(k);
                        if (stock != null) {
                            textBuffer.append("\u0019");
                            textBuffer.append(stock.toRecordString());
                            stock = null;
                        }
                    }
                }
                return textBuffer.toString();
            case 1:
                synchronized (gainersByY) {
                    for (int k2 = 0; k2 < gainersByY.size(); k2++) {
                        StockQuote stock2 = (StockQuote) gainersByY.get(k2);
                        if (stock2 != null) {
                            textBuffer.append("\u0019");
                            textBuffer.append(stock2.toRecordString());
                            stock2 = null;
                        }
                    }
                }
                return textBuffer.toString();
            case 2:
                synchronized (mostActive) {
                    for (int k3 = 0; k3 < mostActive.size(); k3++) {
                        StockQuote stock3 = (StockQuote) mostActive.get(k3);
                        if (stock3 != null) {
                            textBuffer.append("\u0019");
                            textBuffer.append(stock3.toRecordString());
                            stock3 = null;
                        }
                    }
                }
                return textBuffer.toString();
            case 3:
                synchronized (losersByY) {
                    for (int k4 = 0; k4 < losersByY.size(); k4++) {
                        StockQuote stock4 = (StockQuote) losersByY.get(k4);
                        if (stock4 != null) {
                            textBuffer.append("\u0019");
                            textBuffer.append(stock4.toRecordString());
                            stock4 = null;
                        }
                    }
                }
                return textBuffer.toString();
            case 4:
                synchronized (topValue) {
                    for (int k5 = 0; k5 < topValue.size(); k5++) {
                        StockQuote stock5 = (StockQuote) topValue.get(k5);
                        if (stock5 != null) {
                            textBuffer.append("\u0019");
                            textBuffer.append(stock5.toRecordString());
                            stock5 = null;
                        }
                    }
                }
                return textBuffer.toString();
            case 5:
                synchronized (rankLeaders) {
                    for (int k6 = 0; k6 < rankLeaders.size(); k6++) {
                        StockQuote stock6 = (StockQuote) rankLeaders.get(k6);
                        if (stock6 != null) {
                            textBuffer.append("\u0019");
                            textBuffer.append(stock6.toRecordString());
                            stock6 = null;
                        }
                    }
                }
                return textBuffer.toString();
            default:
                return "";
        }
    }

    // Inserts the quote into every ranked list it qualifies for, keeping each list sorted and capped.
    private final void updateRankings(StockQuote parserRecord) {
        // temp holds the insertion index, and -1 means no lower-ranked entry was found; all three
        // locals are reset before each list so one list's result never leaks into the next.
        StockQuote other = null;
        StockQuote stock = null;
        int temp = -1;
        synchronized (gainers) {
            // Only strictly positive, finite values enter gainers; a NaN changePercent fails the >
            // 0 test and is skipped as well.
            if ((parserRecord.changePercent > 0) && (parserRecord.changePercent != Double.POSITIVE_INFINITY)) {
                if (gainers.size() == 0) {
                    gainers.add(parserRecord);
                } else {
                    // One pass records the first entry that ranks below the new quote (the
                    // insertion point) and the symbol's existing entry, if there is one. Because
                    // the comparison is strict, a tie is placed after the entries that already
                    // hold the same value.
                    for (int idx = 0; idx < gainers.size(); idx++) {
                        other = (StockQuote) gainers.get(idx);
                        if ((other.changePercent < parserRecord.changePercent) && (temp < 0))
                            temp = idx;
                        if (other.symbol.equals(parserRecord.symbol))
                            stock = other;
                        other = null;
                    }
                    // Inserts before the first lower-ranked entry; if there is none, the quote is
                    // appended only while the list is below the cap.
                    if (temp > -1)
                        gainers.add(temp, parserRecord);
                    else if (gainers.size() < ServerConfig.rankListSize)
                        gainers.add(parserRecord);
                    // The old entry is removed after the insert, so the list can briefly hold one
                    // extra item. With a cap of 3, [5,3,1] plus a new 4 becomes [5,4,3,1] and is
                    // trimmed to [5,4,3]. If the 3 belonged to the same symbol, the removal gives
                    // [5,4,1] instead.
                    if (stock != null)
                        gainers.remove(stock);
                    try {
                        // Drops entries from the tail until the size equals
                        // ServerConfig.rankListSize, so the lowest-ranked entries leave first.
                        while (gainers.size() > ServerConfig.rankListSize)
                            gainers.remove(ServerConfig.rankListSize);
                    } catch (Exception e) {
                    }
                }
            }
        }
        other = null;
        stock = null;
        temp = -1;
        synchronized (gainersByY) {
            // Same procedure as gainers, but keyed on change in descending order, and only
            // positive finite values are admitted.
            if ((parserRecord.change > 0) && (parserRecord.change != Double.POSITIVE_INFINITY)) {
                if (gainersByY.size() == 0) {
                    gainersByY.add(parserRecord);
                } else {
                    for (int idx = 0; idx < gainersByY.size(); idx++) {
                        other = (StockQuote) gainersByY.get(idx);
                        if ((other.change < parserRecord.change) && (temp < 0))
                            temp = idx;
                        if (other.symbol.equals(parserRecord.symbol))
                            stock = other;
                        other = null;
                    }
                    if (temp > -1)
                        gainersByY.add(temp, parserRecord);
                    else if (gainersByY.size() < ServerConfig.rankListSize)
                        gainersByY.add(parserRecord);
                    if (stock != null)
                        gainersByY.remove(stock);
                    try {
                        while (gainersByY.size() > ServerConfig.rankListSize)
                            gainersByY.remove(ServerConfig.rankListSize);
                    } catch (Exception e) {
                    }
                }
            }
        }
        other = null;
        stock = null;
        temp = -1;
        synchronized (mostActive) {
            // Admits only negative changePercent and orders ascending, with the most negative
            // first, because the comparison is reversed to >.
            if ((parserRecord.changePercent < 0) && (parserRecord.changePercent != Double.POSITIVE_INFINITY)) {
                if (mostActive.size() == 0) {
                    mostActive.add(parserRecord);
                } else {
                    for (int idx = 0; idx < mostActive.size(); idx++) {
                        other = (StockQuote) mostActive.get(idx);
                        if ((other.changePercent > parserRecord.changePercent) && (temp < 0))
                            temp = idx;
                        if (other.symbol.equals(parserRecord.symbol))
                            stock = other;
                        other = null;
                    }
                    if (temp > -1)
                        mostActive.add(temp, parserRecord);
                    else if (mostActive.size() < ServerConfig.rankListSize)
                        mostActive.add(parserRecord);
                    if (stock != null)
                        mostActive.remove(stock);
                    try {
                        while (mostActive.size() > ServerConfig.rankListSize)
                            mostActive.remove(ServerConfig.rankListSize);
                    } catch (Exception e) {
                    }
                }
            }
        }
        other = null;
        stock = null;
        temp = -1;
        synchronized (losersByY) {
            // Admits only negative change and orders ascending, so the largest net drop comes
            // first.
            if ((parserRecord.change < 0) && (parserRecord.change != Double.POSITIVE_INFINITY)) {
                if (losersByY.size() == 0) {
                    losersByY.add(parserRecord);
                } else {
                    for (int idx = 0; idx < losersByY.size(); idx++) {
                        other = (StockQuote) losersByY.get(idx);
                        if ((other.change > parserRecord.change) && (temp < 0))
                            temp = idx;
                        if (other.symbol.equals(parserRecord.symbol))
                            stock = other;
                        other = null;
                    }
                    if (temp > -1)
                        losersByY.add(temp, parserRecord);
                    else if (losersByY.size() < ServerConfig.rankListSize)
                        losersByY.add(parserRecord);
                    if (stock != null)
                        losersByY.remove(stock);
                    try {
                        while (losersByY.size() > ServerConfig.rankListSize)
                            losersByY.remove(ServerConfig.rankListSize);
                    } catch (Exception e) {
                    }
                }
            }
        }
        other = null;
        stock = null;
        temp = -1;
        synchronized (topValue) {
            // Ordered by volume in descending order; any positive volume qualifies, and there is
            // no infinity check here.
            if ((parserRecord.volume > 0)) {
                if (topValue.size() == 0) {
                    topValue.add(parserRecord);
                } else {
                    for (int idx = 0; idx < topValue.size(); idx++) {
                        other = (StockQuote) topValue.get(idx);
                        if ((other.volume < parserRecord.volume) && (temp < 0))
                            temp = idx;
                        if (other.symbol.equals(parserRecord.symbol))
                            stock = other;
                        other = null;
                    }
                    if (temp > -1)
                        topValue.add(temp, parserRecord);
                    else if (topValue.size() < ServerConfig.rankListSize)
                        topValue.add(parserRecord);
                    if (stock != null)
                        topValue.remove(stock);
                    try {
                        while (topValue.size() > ServerConfig.rankListSize)
                            topValue.remove(ServerConfig.rankListSize);
                    } catch (Exception e) {
                    }
                }
            }
        }
        other = null;
        stock = null;
        temp = -1;
        synchronized (rankLeaders) {
            // Ordered by tradeCount in descending order; only quotes with at least one trade are
            // admitted.
            if ((parserRecord.tradeCount > 0)) {
                if (rankLeaders.size() == 0) {
                    rankLeaders.add(parserRecord);
                } else {
                    for (int idx = 0; idx < rankLeaders.size(); idx++) {
                        other = (StockQuote) rankLeaders.get(idx);
                        if ((other.tradeCount < parserRecord.tradeCount) && (temp < 0))
                            temp = idx;
                        if (other.symbol.equals(parserRecord.symbol))
                            stock = other;
                        other = null;
                    }
                    if (temp > -1)
                        rankLeaders.add(temp, parserRecord);
                    else if (rankLeaders.size() < ServerConfig.rankListSize)
                        rankLeaders.add(parserRecord);
                    if (stock != null)
                        rankLeaders.remove(stock);
                    try {
                        while (rankLeaders.size() > ServerConfig.rankListSize)
                            rankLeaders.remove(ServerConfig.rankListSize);
                    } catch (Exception e) {
                    }
                }
            }
        }
        other = null;
        stock = null;
    }

    /**
     * Parses one stock message into the quote kept under symbolCode and publishes what changed. A
     * null symbolCode returns at once, and any exception ends the update without anything being
     * reported.
     */
    private final void updateStock(int symbolId, String symbolCode, int marketId, String message, int rank, String aliasHash) {
        StockQuote quote = null;
        try {
            if (symbolCode == null)
                return;
            quote = (StockQuote) stocks.get(symbolCode);
            StockQuote lastRecord = null;
            // A new quote leaves lastRecord null, which later selects forcePostEvent over
            // postEvent and makes encodeDelta work without a baseline.
            if (quote == null) {
                quote = new StockQuote(exchangeCode, market, symbolCode, rank);
                stocks.put(symbolCode, quote);
            } else {
                // The clone must be taken before parse overwrites the fields, because it is the
                // baseline that encodeDelta diffs against.
                lastRecord = (StockQuote) quote.clone();
                quote.copyListsTo(lastRecord);
            }
            // The narrowing cast keeps only the low 8 bits, so a marketId of 200 is stored as -56.
            quote.status = (byte) marketId;
            quote.applyFields(symbolId, message.split("\u0019"));
            if (ServerConfig.notifyOnError)
                quote.updateTrend(lastRecord);
            if (ServerConfig.serverType != 9) {
                String text = quote.encodeDelta(lastRecord, symbolId, ServerConfig.includeKeyFields, false);
                if (text != null) {
                    if (lastRecord == null) {
                        forcePostEvent(symbolId, exchangeCode, symbolCode, text, 0, aliasHash, marketId);
                    } else {
                        postEvent(symbolId, exchangeCode, symbolCode, text, 0, aliasHash, marketId);
                    }
                }
                // A type-3 update is rendered a second time as type 217 against the same baseline
                // and published on its own.
                if (symbolId == 3) {
                    text = quote.encodeDelta(lastRecord, 217, ServerConfig.includeKeyFields, false);
                    if (text != null) {
                        if (lastRecord == null) {
                            forcePostEvent(217, exchangeCode, symbolCode, text, 0, aliasHash, marketId);
                        } else {
                            postEvent(217, exchangeCode, symbolCode, text, 0, aliasHash, marketId);
                        }
                    }
                }
                text = null;
            } else {
                // In this mode no text is built; the updated quote object itself is handed on.
                dispatchEvent(symbolId, quote);
            }
            lastRecord = null;
        } catch (Exception e) {
        }
        quote = null;
        symbolCode = null;
        message = null;
    }

    /**
     * Applies one currency-pair message to either a tagged record or a plain record inside the
     * pair's QuoteBook. It always publishes through postEvent with marketId 14, never as a
     * snapshot. There is no try block, so a null message or a failed lookup throws to the caller.
     */
    private final void updateCurrencyPair(int symbolId, String symbolCode, String message, int rank) {
        String text = null;
        if (symbolCode == null)
            return;
        QuoteBook quote = (QuoteBook) currencyPairs.get(symbolCode);
        TaggedRecord quote2 = null;
        if (quote == null) {
            quote = new QuoteBook(exchangeCode, market, symbolCode, rank);
            currencyPairs.put(symbolCode, quote);
        }
        // A throwaway record that is parsed only to read status and sequenceNumber; the same tokens
        // are parsed again into the stored record.
        QuoteRecord parserRecord = new QuoteRecord(exchangeCode, market, quote.getSymbol(), -1L, rank);
        String[] messageTokens = message.split("\u0019");
        parserRecord.parseFields(messageTokens);
        if (parserRecord.status == 1) {
            quote2 = quote.findOrAddBestQuote(parserRecord.sequenceNumber);
            TaggedRecord lastQuote3 = null;
            try {
                // If copying fails, the trace is printed and the baseline stays null, so
                // encodeChanges runs without one.
                lastQuote3 = (TaggedRecord) quote2.copy();
            } catch (CloneNotSupportedException e1) {
                e1.printStackTrace();
            }
            quote2.parseFields(messageTokens);
            // Each change is rendered for both message types 3 and 217 from the same before and
            // after pair.
            text = quote2.encodeChanges(lastQuote3, 3);
            if (text != null) {
                postEvent(3, exchangeCode, symbolCode, text, 0, null, 14);
            }
            text = quote2.encodeChanges(lastQuote3, 217);
            if (text != null) {
                postEvent(217, exchangeCode, symbolCode, text, 0, null, 14);
            }
            lastQuote3 = null;
            text = null;
        } else {
            // Any status other than 1 is routed to the plain record lookup.
            QuoteRecord lastQuote = quote.findOrAddQuote(parserRecord.sequenceNumber);
            QuoteRecord lastQuote2 = null;
            try {
                lastQuote2 = (QuoteRecord) lastQuote.copy();
            } catch (CloneNotSupportedException e1) {
                e1.printStackTrace();
            }
            lastQuote.parseFields(messageTokens);
            text = lastQuote.toUpdateString(lastQuote2, 3);
            if (text != null) {
                postEvent(3, exchangeCode, symbolCode, text, 0, null, 14);
            }
            text = lastQuote.toUpdateString(lastQuote2, 217);
            if (text != null) {
                postEvent(217, exchangeCode, symbolCode, text, 0, null, 14);
            }
            lastQuote2 = null;
            lastQuote = null;
            text = null;
        }
        messageTokens = null;
        symbolCode = null;
        quote = null;
        quote2 = null;
        parserRecord = null;
    }

    /**
     * Updates or creates the index quote for symbolCode and publishes it as types 4 and 217.
     * Returns the quote, or null when symbolCode is null or when any step throws.
     */
    private final MarketQuote updateIndex(String symbolCode, String message, int rank, int marketId) {
        MarketQuote quote = null;
        MarketQuote lastRecord = null;
        try {
            if (symbolCode == null)
                return null;
            quote = (MarketQuote) indices.get(symbolCode);
            if (quote == null) {
                quote = new MarketQuote(exchangeCode, market, symbolCode, rank, marketId);
                indices.put(symbolCode, quote);
                lastRecord = null;
            } else {
                // Unlike updateStock, an existing index takes the caller's rank and is not linked
                // to its clone through setPrevious.
                quote.divisor = rank;
                lastRecord = (MarketQuote) quote.clone();
            }
            quote.parseOptions(message.split("\u0019"));
            if (ServerConfig.serverType != 9) {
                String text = quote.encode(4, lastRecord, ServerConfig.includeKeyFields, false);
                if (text != null) {
                    if (lastRecord == null) {
                        // quote.marketId is fixed when the quote is created, so later calls with a
                        // different marketId do not change where it is published.
                        forcePostEvent(4, exchangeCode, symbolCode, text, 0, null, quote.scale);
                    } else {
                        postEvent(4, exchangeCode, symbolCode, text, 0, null, quote.scale);
                    }
                    text = null;
                }
                text = quote.encode(217, lastRecord, ServerConfig.includeKeyFields, false);
                if (text != null) {
                    if (lastRecord == null) {
                        forcePostEvent(217, exchangeCode, symbolCode, text, 0, null, quote.scale);
                    } else {
                        postEvent(217, exchangeCode, symbolCode, text, 0, null, quote.scale);
                    }
                    text = null;
                }
            } else {
                dispatchEvent(4, quote);
            }
        } catch (Exception e) {
            quote = null;
        }
        symbolCode = null;
        message = null;
        lastRecord = null;
        return quote;
    }


    /**
     * Parses an option-list message into the ExchangeMessage kept under symbolCode and, outside
     * mode 9, rebuilds its full image. The image is enqueued as a type-112 ItemRecord, stored with
     * storePending, and registered with registerSubscription. In mode 9 nothing is published or
     * dispatched. Exceptions are printed and the method returns.
     */
    private final void updateOptionList(String symbolCode, int marketId, String message) {
        ExchangeMessage record = null;
        String text = null;
        try {
            if (symbolCode == null)
                return;
            record = (ExchangeMessage) optionListsByCode.get(symbolCode);
            if (record == null) {
                record = new ExchangeMessage(exchangeCode, market, symbolCode, marketId);
                optionListsByCode.put(symbolCode, record);
            }
            record.decode(message);
            if (ServerConfig.serverType != 9) {
                // buildImage produces the full list rather than a diff, so each update republishes
                // the whole image.
                text = record.encode();
                if (text != null) {
                    QueueManager.getInstance().enqueue(new ItemRecord(112, exchangeCode, symbolCode, text, 0, record.retries, record.instrument, record.quantity, record.errorCode));
                    storePending(record, text);
                    registerSubscription(record);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        symbolCode = null;
        message = null;
        record = null;
        text = null;
    }

    // Keeps the latest option list image under a key built from the list's identifying fields.
    private final void storePending(ExchangeMessage msg, String image) {
        TextBuffer temp = new TextBuffer();
        temp.append((short) 112);
        temp.append("\u0019");
        temp.append(exchangeCode);
        temp.append("\u0019");
        temp.append(msg.peer);
        temp.append("\u0019");
        temp.append(msg.quantity);
        temp.append("\u0019");
        temp.append(msg.errorCode);
        temp.append("\u0019");
        temp.append(msg.retries);
        temp.append("\u0019");
        temp.append(msg.instrument);
        aliases.put(temp.toString(), image);
        msg = null;
        temp = null;
    }

    /**
     * Parses one trade into a new MarketStats and files it in the symbol's list in sequenceNo
     * order, publishing it as type 6. A null symbolCode returns early, and any exception is
     * dropped without a trace.
     */
    private final void updateTradeSeries(String symbolCode, String message, int sequence, int rank) {
        MarketStats inserted = null;
        MarketStats lastTrade = null;
        MarketStats previousTrade = null;
        MarketStats current = null;
        int tradeIndex = 0;
        try {
            if (symbolCode == null)
                return;
            // An index symbol always gets rank 7, whatever the caller passed.
            if (indices.containsKey(symbolCode))
                rank = 7;

            inserted = new MarketStats(exchangeCode, market, symbolCode, sequence, rank);
            inserted.parseFields(message.split("\u0019"));
            if (inserted.open > lastCheckTime)
                lastCheckTime = inserted.open;

            ArrayList trades = (ArrayList) investorLists.get(symbolCode);
            if (trades == null) {
                trades = new ArrayList();
                investorLists.put(symbolCode, trades);
                trades.add(inserted);
                if (ServerConfig.serverType != 9) {
                    String tmp = inserted.encode(null, ServerConfig.includeKeyFields);
                    if (tmp != null)
                        postEvent(6, exchangeCode, symbolCode, tmp, 0, null, inserted.version);
                    tmp = null;
                } else {
                    dispatchEvent(6, inserted);
                }
            } else {
                lastTrade = (MarketStats) trades.get(trades.size() - 1);
                // An older sequence number means the trade arrived out of order and must be placed
                // inside the list rather than appended.
                if (lastTrade.lastPrice > inserted.lastPrice) {
                    // out-of-order entry: find its sorted position
                    for (int k = 0; k < trades.size(); k++) {
                        current = (MarketStats) trades.get(k);
                        tradeIndex = k;
                        if (inserted.lastPrice <= current.lastPrice)
                            break;
                        previousTrade = current;
                    }
                    inserted.mergeMissing(previousTrade);
                    if (inserted.lastPrice > current.lastPrice) {
                        trades.add(tradeIndex + 1, inserted);
                        broadcastTrade(inserted);
                    } else if (inserted.lastPrice < current.lastPrice) {
                        trades.add(tradeIndex, inserted);
                        broadcastTrade(inserted);
                    }
                } else if (lastTrade.lastPrice < inserted.lastPrice) {
                    inserted.mergeMissing(lastTrade);
                    trades.add(inserted);
                    if (ServerConfig.serverType != 9) {
                        String result = inserted.encode(null, ServerConfig.includeKeyFields);
                        if (result != null)
                            postEvent(6, exchangeCode, symbolCode, result, 0, null, inserted.version);
                        result = null;
                    } else {
                        dispatchEvent(6, inserted);
                    }
                }
            }

            trades = null;
            symbolCode = null;
            message = null;
            lastTrade = null;
            inserted = null;
        } catch (Exception e) {
        }
    }

    /**
     * Files an already parsed MarketStats under its own symbol using the same ordering and
     * duplicate rules as updateTradeSeries. It does not change lastCheckTime or rank. First and
     * appended trades call postEvent whatever ServerConfig.serverType is, while out-of-order
     * trades go through broadcastTrade, which checks the mode.
     */
    private final void insertTrade(MarketStats inserted) {
        MarketStats lastTrade;
        MarketStats previousTrade = null;
        MarketStats current = null;
        int tradeIndex = 0;
        try {

            ArrayList trades = (ArrayList) investorLists.get(inserted.symbol);
            if (trades == null) {
                trades = new ArrayList();
                investorLists.put(inserted.symbol, trades);
                trades.add(inserted);
                String tmp = inserted.encode(null, ServerConfig.includeKeyFields);
                if (tmp != null) {
                    postEvent(6, exchangeCode, inserted.symbol, tmp, 0, null, inserted.version);
                }
                tmp = null;
            } else {
                lastTrade = (MarketStats) trades.get(trades.size() - 1);
                if (lastTrade.lastPrice > inserted.lastPrice) {
                    for (int k = 0; k < trades.size(); k++) {
                        current = (MarketStats) trades.get(k);
                        tradeIndex = k;
                        if (inserted.lastPrice <= current.lastPrice)
                            break;
                        previousTrade = current;
                    }
                    inserted.mergeMissing(previousTrade);
                    if (inserted.lastPrice > current.lastPrice) {
                        trades.add(tradeIndex + 1, inserted);
                        broadcastTrade(inserted);
                    } else if (inserted.lastPrice < current.lastPrice) {
                        trades.add(tradeIndex, inserted);
                        broadcastTrade(inserted);
                    }
                } else if (lastTrade.lastPrice < inserted.lastPrice) {
                    inserted.mergeMissing(lastTrade);
                    trades.add(inserted);
                    String result = inserted.encode(null, ServerConfig.includeKeyFields);
                    if (result != null) {
                        postEvent(6, exchangeCode, inserted.symbol, result, 0, null, inserted.version);
                    }
                    result = null;
                }
            }

            trades = null;
            lastTrade = null;
            inserted = null;
        } catch (Exception e) {
        }
    }

    /**
     * Renders the trade with no baseline, so the full trade text is built, and publishes it as
     * type 6; in mode 9 it passes the object to dispatchEvent instead.
     */
    private final void broadcastTrade(MarketStats quote) {

        if (ServerConfig.serverType != 9) {
            String result = quote.encode(null, ServerConfig.includeKeyFields);
            if (result != null) {
                postEvent(6, exchangeCode, quote.symbol, result, 0, null, quote.version);
            }
            result = null;
        } else {
            dispatchEvent(6, quote);
        }
    }

    /*
     * Keeps per-exchange trade and quote histories in memory and turns each incoming record into
     * outgoing events. addTrade and updateQuote parse a field-separated string into a TradeRecord and
     * insert it into a per-symbol list kept in ascending typeCode order. They then either queue a
     * formatted message through postEvent or, on port 9, hand the record to dispatchEvent. Every
     * stored trade also goes into allTrades, which the zip builders read to produce compressed
     * backlogs, either for one client from a given sequence or as a CSV file written by saveBacklog.
     * zipLock serializes backlog building for clients.
     */

	
	private final  void addTrade(String instrument, String content, int recordType, String displayTime, int market) {
		TradeRecord record = null;
		TradeRecord existing = null;
		TradeRecord previous = null;
		ArrayList<TradeRecord> matches = null;
		int position = 0;
		boolean isNew = false;
		
		String converted = null;
		try {
			record = new TradeRecord(exchangeCode, this.market, instrument, recordType, market);
			record.decodeFields(content.split("\u0019"));
			record.note = displayTime;
			// on port 2 trades are renumbered locally
			if (ServerConfig.serverType == 2){
					sequenceCounter++;
					record.typeCode = sequenceCounter;
					Timer.setTime(exchangeCode, record.description);
			}
			// Tracks the highest typeCode seen, whether it came from the feed or from the port 2
			// counter.
			if (record.typeCode > highestSeqV)
				highestSeqV = record.typeCode;
			matches = listsByCode.get(instrument);
			if (matches == null) {
				matches = new ArrayList<TradeRecord>();
				listsByCode.put(instrument, matches);
				// allTrades is in arrival order, not typeCode order; it receives each trade that
				// is stored in a per-instrument list.
				allTrades.add(record);
				matches.add(record);
				// Port 9 receives the record object through dispatchEvent; every other port gets
				// the text from encodeWithDelta(10, ...) through postEvent, and only when that text is
				// non-null.
				if (ServerConfig.serverType != 9) {
					converted = record.encodeWithDelta(10, null, ServerConfig.includeKeyFields);
					if (converted != null)
						postEvent(10, exchangeCode, instrument, converted, 0, record.note, record.revision);
				} else
					dispatchEvent(10, record);
				// On port 2 a clone goes to updateCurrentRecord; ServerConfig.closing then picks
				// applyTrade or applyTradeBasic, with the same arguments either way.
				if (ServerConfig.serverType == 2 && record!=null){
								    	TradeRecord trd = (TradeRecord) record.clone();
								    	updateCurrentRecord(trd);
								    	if(ServerConfig.closing)
								    	applyTrade(record.loginName, record.description, record.weight, record.level, 10, recordType, market, record.grade);
								    	else
								    	applyTradeBasic(record.loginName, record.description, record.weight, record.level, 10, recordType, market, record.grade);
					    	}

			} else {
				existing = (TradeRecord) matches.get(matches.size() - 1);
				// Example: the list holds typeCodes 3, 5, 8 and 6 arrives. The loop stops at f=2
				// (6<=8) with previous = the 5 entry, so 6 is filled from 5 and inserted at index
				// 2, giving 3, 5, 6, 8.
				if (existing.typeCode > record.typeCode) {
					// out of order: find the insertion point
					for (int f = 0; f < matches.size(); f++) {
						if (f > 0)
							previous = (TradeRecord) matches.get(f - 1);
						existing = (TradeRecord) matches.get(f);
						position = f;
						// The last entry is known to exceed the new typeCode, so this break is
						// always reached. If the new trade is lower than every entry, it stops at
						// f=0 and previous stays null.
						if (record.typeCode <= existing.typeCode)
							break;
						
					}
					record.fillMissingFrom(previous);
					if (record.typeCode > existing.typeCode) {
						matches.add(position + 1, record);
						allTrades.add(record);
						isNew = true;
					} else if (record.typeCode < existing.typeCode) {
						matches.add(position, record);
						allTrades.add(record);
						isNew = true;
					}
					// With throttling on, an inserted trade is posted unformatted against any
					// neighbour (previous is null). Otherwise it goes to dispatchEvent even when
					// it was a duplicate that was not stored.
					if (ServerConfig.serverType != 9 && ServerConfig.throttlingEnabled) {
						if (isNew) {
							converted = record.encodeWithDelta(10, null, ServerConfig.includeKeyFields);
							if (converted != null)
								postEvent(10, exchangeCode, instrument, converted, 0, record.note, record.revision); 
						} 
					} else
						dispatchEvent(10, record);
				} else if (existing.typeCode < record.typeCode) {
					
					// An appended trade inherits missing fields from the current last entry, which
					// is also passed to encodeWithDelta as the previous record.
					record.fillMissingFrom(existing);
					matches.add(record);
					previous = existing;
					allTrades.add(record);
					if (ServerConfig.serverType != 9) {
						converted = record.encodeWithDelta(10, previous, ServerConfig.includeKeyFields);
						if (converted != null)
							postEvent(10, exchangeCode, instrument, converted, 0, record.note, record.revision); 
					} else 
						dispatchEvent(10, record);
					if (ServerConfig.serverType == 2  && record!=null){
						TradeRecord trd = (TradeRecord) record.clone();
				    	updateCurrentRecord(trd);
				    	if(ServerConfig.closing)
				    	applyTrade(record.loginName, record.description, record.weight, record.level, 10, recordType, market, record.grade);
				    	else
				    	applyTradeBasic(record.loginName, record.description, record.weight, record.level, 10, recordType, market, record.grade);
			    	}
				}
			} 
		} catch (Exception ignore) {
		}

		return;
	}
	/**
	 * Writes the daily trade file only when snapshot.sequence is not 2, there is at least one
	 * trade, and the count has changed since the last write. errorCount holds the trade count at
	 * that last successful write, so repeated calls with no new trades write nothing.
	 */
	public void saveBacklog() {
		try {
			if (snapshot.sequence != 2 && allTrades.size() > 0 && allTrades.size() != errorCount) {
				new TradeFileWriter(exchangeCode, snapshot.date, zipDailyTrades(), allTrades.size());
				errorCount = allTrades.size();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Appends a record to the quote list under its loginName without any ordering check. Both
	 * branches do the same work once the list exists. The message from encodeWithDelta(2, ...) is cached
	 * by typeCode and posted with displayTime 0. Exceptions are swallowed.
	 */
	private final  void addLatest(TradeRecord record) {
		if (record == null)
			return;
		
		String converted = null;
		try {
			ArrayList entries = orderBooks.get(record.loginName);
			if (entries == null) {
				entries = new ArrayList<TradeRecord>();
				orderBooks.put(record.loginName, entries);
				entries.add(record);
				addRecord(record);
				converted = record.encodeWithDelta(2, null, ServerConfig.includeKeyFields);
				if (converted != null) {
					dataCache.putItem(record.typeCode, converted);
					postEvent(2, exchangeCode, record.loginName, converted, 0, record.note, record.revision);
				}
			} else {
				entries.add(record);
				addRecord(record);
				converted = record.encodeWithDelta(2, null, ServerConfig.includeKeyFields);
				if (converted != null) {
					dataCache.putItem(record.typeCode, converted);
					postEvent(2, exchangeCode, record.loginName, converted, 0, record.note, record.revision);
				}
			}
		}
		 catch (Exception ignore) {
		}

		return;
	}
	/**
	 * Quote counterpart of addTrade using orderBooks and event type 2. Unlike addTrade,
	 * out-of-order and equal-typeCode quotes still overwrite dataCache with the raw content, so
	 * the cache keeps the newest text for that typeCode even when the list is unchanged.
	 */
	private final  void updateQuote(String symbol, String content, int typeCode, String note, int market) {
		TradeRecord record = null;
		TradeRecord existing = null;
		TradeRecord appended = null;
		ArrayList items = null;
		int insertAt = 0;
		boolean added = false;
		String converted = null;
		
		try {
			if (symbol == null)
				return;
			
			record = new TradeRecord(exchangeCode, this.market, symbol, typeCode, market);
			record.decodeFields(content.split("\u0019"));
			
			record.note = note;
			
			// elapsedTime keeps the highest typeCode seen by this method, separately from
			// highestSeqV.
			if (record.typeCode > elapsedTime)
				elapsedTime = record.typeCode;
			
			items = orderBooks.get(symbol);
			if (items == null) {
				items = new ArrayList<TradeRecord>();
				orderBooks.put(symbol, items);
				addRecord(record);
				items.add(record);
				if ( ServerConfig.serverType != 9) {
					converted = record.encodeWithDelta(2, null, ServerConfig.includeKeyFields);
					if (converted != null) {
						dataCache.putItem(record.typeCode, converted);
						postEvent(2, exchangeCode, symbol, converted, record.typeCode, record.note, record.revision);
					}
				} else 
					dispatchEvent(2, record);
			} else {
				existing = (TradeRecord) items.get(items.size() - 1);
				if (existing.typeCode > record.typeCode) {
					// out of order: find the insertion point
					for (int f = 0; f < items.size(); f++) {
						if (f > 0)
							appended = (TradeRecord) items.get(f - 1);
						existing = (TradeRecord) items.get(f);
						insertAt = f;
						if (record.typeCode <= existing.typeCode)
							break;
						
					}
					record.fillMissingFrom(appended);
					dataCache.putItem(record.typeCode, record.encodeBasic(content));
					// Equal typeCode: the raw message was already cached above, and the list and
					// events are left unchanged.
					if (record.typeCode != existing.typeCode) {
						if (record.typeCode > existing.typeCode) {
							items.add(insertAt + 1, record);
							addRecord(record);
							added = true;
						} else if (record.typeCode < existing.typeCode) {
							items.add(insertAt, record);
							addRecord(record);
							added = true;
						}
						// Port 8 is excluded from the throttled path here, so on port 8 an
						// inserted quote always reaches dispatchEvent, with type 10.
						if ( ServerConfig.serverType != 9 && ServerConfig.throttlingEnabled && ServerConfig.serverType!=8) {
							if (added) {
								converted = record.encodeWithDelta(2, null, ServerConfig.includeKeyFields);
								if (converted != null)
									postEvent(2, exchangeCode, symbol, converted, record.typeCode, record.note, record.revision);
							}
						} else
							dispatchEvent(10, record);
					}
				} else if (existing.typeCode < record.typeCode) {
					
					record.fillMissingFrom(existing);
					items.add(record);
					addRecord(record);
					if ( ServerConfig.serverType != 9) {
						// With notifyOnError set, encodeWithDelta gets no previous record, so the
						// appended quote is formatted on its own.
						if (ServerConfig.notifyOnError) existing = null;
						converted = record.encodeWithDelta(2, existing, ServerConfig.includeKeyFields);
						if (converted != null) {
							dataCache.putItem(record.typeCode, converted);
							postEvent(2, exchangeCode, symbol, converted, record.typeCode, record.note, record.revision);
						}
					} else {
						dispatchEvent(2, record);
					} 
				} else 
					dataCache.putItem(record.typeCode, record.encodeBasic(content));
			} 
		} catch (Exception ignore) {
		}
		 
		 
		return;
	}

	/**
	 * Nothing is queued when the listener is disabled. With notifyOnError and realTimeFeedEnabled both
	 * set, every type is queued. With notifyOnError alone, only types 1, 2, 5, 6, 10, 11 and 100
	 * are queued; for example, type 3 is dropped. With notifyOnError off, everything is queued.
	 */
	private final  void postEvent(int type, String exchange, String symbol, String content, int displayTime, String floorCode, int grade) {
		if (!AppConfig.getInstance().getListener().isEnabled()) {
			
			return;
		}
		if (ServerConfig.notifyOnError) {
			if (ServerConfig.realTimeFeedEnabled) {
				QueueManager.getInstance().enqueue(new ItemRecord(type, exchange, symbol, content, displayTime, floorCode, grade));
			} else if (type == 1 || type == 6 || type == 10 || type == 2 || type == 11 || type == 100 || type == 5) {
				QueueManager.getInstance().enqueue(new ItemRecord(type, exchange, symbol, content, displayTime, floorCode, grade));
			} 
		} else {
			QueueManager.getInstance().enqueue(new ItemRecord(type, exchange, symbol, content, displayTime, floorCode, grade));
		} 
		return;
	}

	@SuppressWarnings("unused")
	private final  void forcePostEvent(int type, String exchange, String symbol, String content, int displayTime, String floorCode, int grade) {
		QueueManager.getInstance().enqueue(new ItemRecord(type, exchange, symbol, content, displayTime, floorCode, grade));
		
	}
	@SuppressWarnings("unused")
	private final  void postSimpleEvent(int type, String exchange, String symbol, String content, int displayTime) {
		QueueManager.getInstance().enqueue(new ItemRecord(type, exchange, symbol, content, displayTime));
	}

	/**
	 * Public entry point for other classes. The market argument is passed through as postEvent's
	 * displayTime.
	 */
	public void publish(int messageType, String exchangeCode, String gridKey, String payload, int market, String floorCode, int grade) {
		postEvent(messageType, exchangeCode, gridKey, payload, market, floorCode, grade);
	}
	
	/**
	 * Builds an in-memory zip with a single entry named data, holding every trade's type 10
	 * message followed by character 30 as a record separator. Bytes come from getBytes, so the
	 * platform default charset applies. Returns null on any failure.
	 */
	private final  byte[] zipTradeBacklog() {
		byte[] result = null;
		Object[] tradesAsArray = null;
		TradeRecord record = null;
		int charCount = 0;
		String converted = null;
		long elapsed = 0;
		long startTime = 0;
		int results = 0;
		
		ZipOutputStream zipStream = null;
		ByteArrayOutputStream outputStream = null;
		try {
			startTime = System.currentTimeMillis();
			outputStream = new ByteArrayOutputStream();
			zipStream = new ZipOutputStream(outputStream);
			zipStream.setLevel(Deflater.BEST_COMPRESSION);
			zipStream.setMethod(ZipOutputStream.DEFLATED);
			zipStream.putNextEntry(new ZipEntry("data"));
			
			// toArray takes a snapshot, so trades added while zipping are not included.
			tradesAsArray = allTrades.toArray() ;
			
			for (int f = 0; f < tradesAsArray.length; f++) {
				record = (TradeRecord) tradesAsArray[f];
				if (record != null) {
					converted = record.encodeWithDelta(10, null, ServerConfig.includeKeyFields);
					if (converted != null) {
						
						results++;
						charCount = charCount + converted.length();
						converted = converted + (char)30;
						zipStream.write(converted.getBytes());
					}
					converted = null;
					record = null;
				}
			}
			zipStream.closeEntry();
			zipStream.flush();
			// finish writes the remaining deflated data and the zip directory, so toByteArray
			// afterwards holds a complete archive.
			zipStream.finish();
			tradesAsArray = null;
			result = outputStream.toByteArray();
			zipStream.close();
			converted = null;

			elapsed = System.currentTimeMillis() - startTime;
			}
		catch (Exception e) {
			initialized = false;
			result = null;
		} 
		record = null;
		outputStream = null;
		zipStream = null;
		converted = null;

		return result;
	}
	
	/**
	 * Sends one client the zipped type 10 messages for every trade whose typeCode is at least seq,
	 * then a zero-length send with a null payload. A seq that is not an integer throws
	 * NumberFormatException before the try, so it reaches the caller.
	 */
	public  void sendBacklogSince(ClientConnection client, String seq) {
		Object[] tradesAsArray = null;
		TradeRecord record = null;
		int charCount = 0;
		String converted = null;
		long elapsed = 0;
		long startTime = 0;
		int results = 0;
		ZipOutputStream zipStream = null;
		ByteArrayOutputStream outputStream = null;
		byte[] result=null;
		int sequence = Integer.parseInt(seq);
		try {
			// Only one thread builds a backlog zip at a time through this lock; the send to the
			// client happens after the lock is released.
			synchronized(zipLock) {
			startTime = System.currentTimeMillis();
			outputStream = new ByteArrayOutputStream();
			zipStream = new ZipOutputStream(outputStream);
			zipStream.setLevel(Deflater.BEST_COMPRESSION);
			zipStream.setMethod(ZipOutputStream.DEFLATED);
			zipStream.putNextEntry(new ZipEntry("data"));
			
			tradesAsArray = allTrades.toArray() ;
			
			for (int f = 0; f < tradesAsArray.length; f++){
				record = (TradeRecord) tradesAsArray[f];
				if (record != null) {
					if (record.typeCode >= sequence) {
						converted = record.encodeWithDelta(10, null, ServerConfig.includeKeyFields);
						if (converted != null) {
							
							results++;
							charCount = charCount + converted.length();
							converted = converted + (char)30;
							zipStream.write(converted.getBytes());
						}
						converted = null;
						record = null;
					}
				}
			}
			
			zipStream.closeEntry();
			zipStream.flush();
			zipStream.finish();
			tradesAsArray = null;
			result = outputStream.toByteArray();
			zipStream.close();
			converted = null;

			elapsed = System.currentTimeMillis() - startTime;
			}
			// Holding the client's monitor keeps the data send and the empty send next to each
			// other, with no other writer on that client between them.
			synchronized(client) {
				client.sendZipRaw(result.length,	result, "sendTimeAndSalesBackLog for " + exchangeCode,0, exchangeCode);
				client.sendZipRaw(0, null, "sendTimeAndSalesBackLog",0, exchangeCode);
			}
		}
		catch (Exception e) {
			initialized = false;
		}
		record = null;
		outputStream = null;
		zipStream = null;
		converted = null;
		result = null;

	}
	
	
	/**
	 * Like the backlog zip, but its input comes from getTradeSnapshot and each record is written
	 * as its toCsvLine text with no separator added. Failures are logged and give null.
	 */
	private final  byte[] zipDailyTrades() {
		byte[] result = null;
		Object[] tradesAsArray = null;
		TradeRecord record = null;
		int charCount = 0;
		String converted = null;
		long elapsed = 0;
		long startTime = 0;
		int results = 0;
		
		ZipOutputStream zipStream = null;
		ByteArrayOutputStream outputStream = null;
		try {
			startTime = System.currentTimeMillis();
			outputStream = new ByteArrayOutputStream();
			zipStream = new ZipOutputStream(outputStream);
			zipStream.setLevel(Deflater.BEST_COMPRESSION);
			zipStream.setMethod(ZipOutputStream.DEFLATED);
			zipStream.putNextEntry(new ZipEntry("data"));
			tradesAsArray = getTradeSnapshot();
			for (int f = 0; f < tradesAsArray.length; f++) {
				record = (TradeRecord) tradesAsArray[f];
				if (record != null) {
					converted = record.toCsvLine();
					if (converted != null) {
						
						results++;
						charCount = charCount + converted.length();
						zipStream.write(converted.getBytes());
					}
					converted = null;
					record = null;
				}
			}
			zipStream.closeEntry();
			zipStream.flush();
			zipStream.finish();
			tradesAsArray = null;
			result = outputStream.toByteArray();
			zipStream.close();
			converted = null;

			elapsed = System.currentTimeMillis() - startTime;
			}
		catch (Exception e) {
			initialized = false;
			result = null;
			LogManager.logServer("<EDS> unable to getDailyTradeZip for ["+exchangeCode+"] : "+e);
			e.printStackTrace();
		} 
		record = null;
		outputStream = null;
		zipStream = null;
		converted = null;

		return result;
	}
	
	// status 1 trades replace the earlier trade with the same link id
	private final  Object[] getTradeSnapshot(){
		// Walks allTrades in arrival order. Status 0 trades are kept. A status 1 trade replaces
		// the first kept trade with the same subtype, in place. For example, kept trades A
		// (subtype 7) and B (subtype 9) followed by C (status 1, subtype 7) give C, B. A status 1
		// trade with no matching subtype is dropped, and any other status is skipped. If anything
		// fails, the result falls back to all trades unfiltered.
		List<TradeRecord> allTradesList = new ArrayList<TradeRecord>();
		Object[] allTradesArray = allTrades.toArray();
		TradeRecord record=null;
		Object[] resultAray =null;
		try {
			for (int i =0; i<allTradesArray.length;i++ ) {
				record = (TradeRecord) allTradesArray[i];
				if (record!=null) {
					
					if (record.statusCode == 0) {
						allTradesList.add(record);
					}else if(record.statusCode==1){
						try {
							for(int g=0; g<allTradesList.size(); g++){
								TradeRecord lastTrd = (TradeRecord)allTradesList.get(g);
								if ( lastTrd.subtype == record.subtype){
									allTradesList.remove(g);
									allTradesList.add(g, record);
									break;
								}
							}
						} catch ( Exception e ) {
							allTradesList.add(record);
							LogManager.logServer("<EDS> Added with out update Trade ["+	record.typeCode+"] for symbol ["+
									record.loginName+"] since error : "+ e);
						}
					}
				}
			}
			resultAray = allTradesList.toArray();
		}catch(Exception e){
			LogManager.logServer("<EDS> get the tradeLink List since error : "+ e);
			resultAray = allTrades.toArray();
		}
		allTradesList=null;
		allTradesArray=null;
		record=null;
		return resultAray;
	}


	public void sendSnapshot(ClientConnection clientOut)
	{
		initialized = true;

		long t1 = 0;
		long t2 = 0;

		int objCtr = 0;
		int stockCtr = 0;
		int indexCtr = 0;
		int ctr = 0;

		try
		{
			byte[] out;
			synchronized (zipLock)
			{
				t1 = System.currentTimeMillis();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ZipOutputStream zOut = new ZipOutputStream(baos);
				zOut.setLevel(9);
				zOut.setMethod(ZipOutputStream.DEFLATED);
				zOut.putNextEntry(new ZipEntry("data"));
				zOut.write(("43\u0002" + exchangeCode + "\u001e").getBytes());

				// #add snapshot of the exchange
				if (snapshot != null)
				{
					String e = snapshot.encodeChanges(null, ServerConfig.includeKeyFields);
					if (e != null)
					{
						objCtr++;
						ctr += e.length();
						zOut.write((e + "\u001e").getBytes());
					}

				}
				try
				{
					for (Enumeration e = markets.elements(); e.hasMoreElements();)
					{
						CodedRecord marketRecord = (CodedRecord) e.nextElement();
						if (marketRecord == null)
						{
							continue;
						}
						String encoded = marketRecord.encodeChanges(null, ServerConfig.includeKeyFields);
						if (encoded != null)
						{
							indexCtr++;
							objCtr++;
							ctr += encoded.length();
							zOut.write((encoded + "\u001e").getBytes());
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				// stock list
				for (Enumeration e = stocks.elements(); e.hasMoreElements();)
				{
					StockQuote stockQuote = (StockQuote) e.nextElement();
					if (stockQuote == null)
					{
						continue;
					}
					stockQuote.recalcTotals(debugMode);
					String encoded = stockQuote.encodeDelta(null,
							3, ServerConfig.includeKeyFields,
							true);
					if (encoded != null)
					{
						stockCtr++;
						objCtr++;
						ctr += encoded.length();

						zOut.write((encoded + "\u001e").getBytes());
					}
				}

				// #index list
				for (Enumeration e = indices.elements(); e.hasMoreElements();)
				{
					MarketQuote indexRecord = (MarketQuote) e.nextElement();
					if (indexRecord == null)
					{
						continue;
					}
					String encoded = indexRecord.encode(
							4, null,
							ServerConfig.includeKeyFields, true);
					if (encoded != null)
					{
						indexCtr++;
						objCtr++;
						ctr += encoded.length();
						zOut.write((encoded + "\u001e").getBytes());
					}
				}

				for (Enumeration e = investors.elements(); e.hasMoreElements();)
				{
					InvestorFlow investorFlow = (InvestorFlow) e.nextElement();
					if (investorFlow == null)
					{
						continue;
					}
					String encodedInvestor = investorFlow.encode((InvestorFlow) null);
					if (encodedInvestor != null)
					{
						indexCtr++;
						objCtr++;
						ctr += encodedInvestor.length();
						zOut.write((encodedInvestor + "\u001e").getBytes());
					}
				}

				// add the order books, using the last record of each
				for (Enumeration e = orderBooks.elements(); e.hasMoreElements();)
				{
					ArrayList orderBook = (ArrayList) e.nextElement();
					if (orderBook == null)
					{
						continue;
					}
					String encodedOrderBook = ((TradeRecord) orderBook
							.get(orderBook.size() - 1)).encodeWithDelta(
									2, null,
									ServerConfig.includeKeyFields);
					if (encodedOrderBook != null)
					{
						objCtr++;
						ctr += encodedOrderBook.length();
						zOut.write((encodedOrderBook + "\u001e").getBytes());
					}
				}

				for (Enumeration e = brokers.elements(); e.hasMoreElements();)
				{
					Broker2 row = (Broker2) e.nextElement();
					if (row == null)
					{
						continue;
					}
					String encoded = row.encodeChanges(null,
							ServerConfig.includeKeyFields, -1);
					if (encoded != null)
					{
						stockCtr++;
						objCtr++;
						ctr += encoded.length();
						zOut.write((encoded + "\u001e").getBytes());
					}
				}

				// F/X
				for (Enumeration e = currencyPairs.elements(); e.hasMoreElements();)
				{
					QuoteBook book = (QuoteBook) e.nextElement();
					if (book == null)
					{
						continue;
					}
					List<QuoteRecord> quotes = book.getQuotes();
					if (quotes != null)
					{
						QuoteRecord quote = null;
						for (int i = 0; i < quotes.size(); i++)
						{
							quote = quotes.get(i);

							String e2 = quote.toUpdateString(null,
									3);
							if (e2 != null)
							{
								objCtr++;
								ctr += e2.length();
								zOut.write((e2 + "\u001e").getBytes());
							}
							quote = null;
						}
					}

					List<TaggedRecord> tquotes = book.getBestQuotes();
					if (quotes != null)
					{
						TaggedRecord tquote = null;
						for (int i = 0; i < tquotes.size(); i++)
						{
							tquote = (TaggedRecord) tquotes.get(i);

							String e2 = tquote.encodeChanges(null,
									3);
							if (e2 != null)
							{
								objCtr++;
								ctr += e2.length();
								zOut.write((e2 + "\u001e").getBytes());
							}
							tquote = null;
						}

					}
				}

				for (Enumeration e = vasEvents.elements(); e.hasMoreElements();)
				{
					VasEvent2 vasEvent = (VasEvent2) e.nextElement();
					if (vasEvent == null)
					{
						continue;
					}
					String encodedVASEvent = vasEvent.encodeChanges((VasEvent2) null);
					if (encodedVASEvent != null)
					{
						objCtr++;
						ctr += encodedVASEvent.length();
						zOut.write((encodedVASEvent + "\u001e").getBytes());
					}
				}

				// #add snapshot completion signal
				TextBuffer sb = new TextBuffer();
				sb.append((short) 46);
				sb.append("\u0002");
				sb.append(exchangeCode);
				sb.append("\u001e");
				zOut.write((sb.toString()).getBytes());
				sb = null;

				if (payload != null)
				{
					sb = new TextBuffer();
					sb.append((short) 70);
					sb.append("\u0002");
					sb.append(exchangeCode);
					sb.append("\u0019");
					sb.append(payload.length);
					sb.append("\u001e");
					zOut.write((sb.toString()).getBytes());
					sb = null;
				}
				if (!ServerConfig.throttlingEnabled)
				{
					// FORMAT <MESSAGE CODE><TAG><EXCHANGE>[<DELIMITER><FILE><SIZE>]...
					sb = new TextBuffer();
					sb.append((short) 65);
					sb.append("\u0002");
					sb.append(exchangeCode);
					sb.append(TradeFileManager.getInstance().describeFiles(
							exchangeCode));
					sb.append("\u001e");

					zOut.write((sb.toString()).getBytes());
					sb = null;

				}
				if (!ServerConfig.throttlingEnabled)
				{

					sb = new TextBuffer();

					sb.append((short) 491);
					sb.append("\u0002");
					sb.append(exchangeCode);

					sb.append(describeSortedBlocks());
					sb.append("\u001e");

					zOut.write((sb.toString()).getBytes());
					sb = null;

				}

				zOut.closeEntry();
				zOut.flush();
				zOut.finish();
				out = baos.toByteArray();
				zOut.close();
				zOut = null;
				baos = null;
				t2 = System.currentTimeMillis();
				t2 -= t1;

				initialized = false;
			}

			synchronized (clientOut)
			{
				clientOut.sendZipRaw(
						out.length,
						out,
						"sendTWSnapshotZip for " + exchangeCode,
						76,
						exchangeCode);
				clientOut.sendZipRaw(
						0,
						null,
						"sendTWSnapshotZip",
						76,
						exchangeCode);
			}
			Object[] actArray = pendingListeners.toArray();
			for (int i = 0; i < actArray.length; i++)
			{
				ClientConnection clientSession = (ClientConnection) actArray[i];
				if (clientSession != null)
				{
					synchronized (clientSession)
					{
						clientSession.sendZipRaw(
								out.length,
								out,
								"sendTWSnapshotZip for " + exchangeCode,
								76,
								exchangeCode);
						clientSession.sendZipRaw(
								0,
								null,
								"sendTWSnapshotZip",
								76,
								exchangeCode);
						clientSession = null;
					}
				}
			}

			pendingListeners.clear();
		}
		catch (Exception err)
		{
			initialized = false;
		}
	}

	private final String describeSortedBlocks()
	{
		TextBuffer sb = new TextBuffer();

		if (ohlcFiles != null)
		{
			try
			{
				// get sorted ohlcFiles
				Vector<String> v = new Vector<String>(ohlcFiles.keySet());
				Collections.sort(v, new ReverseStringComparator());
				int ctr = 0;
				for (Enumeration<String> e = v.elements(); e.hasMoreElements()
						&& ctr < ServerConfig.ohlcFileCount;)
				{
					String fileName = e.nextElement();

					sb.append("\u0019");
					sb.append(fileName);
					sb.append("\u0018");
					sb.append(ohlcFiles.get(fileName).length);
					ctr++;
					fileName = null;
				}
				v = null;
			}
			catch (Exception err)
			{

			}

		}
		return sb.toString();
	}

	public String describeBlocks()
	{
		TextBuffer sb = new TextBuffer();
		if (archiveFiles != null)
		{
			try
			{
				// FORMAT <MESSAGE CODE><TAG><EXCHANGE>[<DELIMITER><FILE>,<SIZE>]...
				sb.append((short) 49);
				sb.append("\u0002");
				sb.append(exchangeCode);

				for (Enumeration e1 = archiveFiles.elements(), e2 = archiveFiles
						.keys(); e1.hasMoreElements();)
				{
					sb.append("\u0019");
					sb.append((String) e2.nextElement());
					sb.append(",");
					sb.append(((byte[]) e1.nextElement()).length);
				}

			}
			catch (Exception err)
			{
			}

		}
		return sb.toString();

	}

	public String describeCompressedBlocks()
	{
		TextBuffer sb = new TextBuffer();

		if (ohlcFiles != null)
		{
			try
			{
				// FORMAT <MESSAGE CODE><TAG><EXCHANGE>[<DELIMITER><FILE>,<SIZE>]...
				sb.append((short) 491);
				sb.append("\u0002");
				sb.append(exchangeCode);

				for (Enumeration e1 = ohlcFiles.elements(), e2 = ohlcFiles
						.keys(); e1.hasMoreElements();)
				{
					sb.append("\u0019");
					sb.append((String) e2.nextElement());
					sb.append(",");
					sb.append(((byte[]) e1.nextElement()).length);

				}

			}
			catch (Exception err)
			{
			}

		}
		return sb.toString();

	}


	/**
	 * Builds a zipped snapshot of all exchange data and sends it to the connection,
	 * and to every connection queued while a snapshot was already being built.
	 */
	public void sendServerSnapshotZip(ClientConnection connection, boolean sendHistory) {
		if (snapshotInProgress) {
			loadQueue.add(connection);
		} else {
			snapshotInProgress = true;
			ZipOutputStream out = null;
			Enumeration e = null;
			TextBuffer sb = null;
			ArrayList list = null;
			String sb2 = null;
			TradeRecord trade = null;
			TradeRecord tradeLast = null;
			MarketStats stats = null;
			MarketStats statsLast = null;
			byte[] bytes = null;
			int length = 0;
			long t = 0;
			int nrecords  = 0;
			int nstocks   = 0;
			int ntrades   = 0;
			int nmarkets  = 0;
			int nquotes   = 0;
			int nintraday = 0;
			try {
				byte[] barray = null;
				synchronized (zipLock) {
					t = System.currentTimeMillis();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					ZipOutputStream zout = new ZipOutputStream(baos);
					zout.setLevel(9);
					zout.setMethod(8);
					zout.putNextEntry(new ZipEntry("data"));
					zout.write(("43\u0002" + exchangeCode + "\u001e").getBytes());
					String delta;
					if (snapshot != null) {
						delta = snapshot.encodeChanges(null, (ServerConfig.includeKeyFields));
						if (delta != null) {
							nrecords++;
							length += delta.length();
							zout.write((delta + "\u001e").getBytes());
						}
					}
					try {
						for (e = markets.elements(); e.hasMoreElements(); ) {
							CodedRecord mkt = (CodedRecord) e.nextElement();
							if (mkt == null) continue;
							delta = mkt.encodeChanges(null, (ServerConfig.includeKeyFields));
							if (delta != null) {
								nmarkets++;
								nrecords++;
								length += delta.length();
								zout.write((delta + "\u001e").getBytes());
							}
							delta = null;
						}
					} catch (Exception ee) {
						ee.printStackTrace();
					}
					e = stocks.elements();
					while (e.hasMoreElements()) {
						StockQuote sq = (StockQuote) e.nextElement();
						if (sq == null) continue;
						sq.recalcTotals(debugMode);
						if (ServerConfig.notifyOnError) {
							delta = sq.encodeDelta(new StockQuote(), 3, (ServerConfig.includeKeyFields), true);
						} else {
							delta = sq.encodeDelta(null, 3, (ServerConfig.includeKeyFields), true);
						}
						if (delta != null) {
							nstocks++;
							nrecords++;
							length += delta.length();
							zout.write((delta + "\u001e").getBytes());
						}
						delta = null;
						if (ServerConfig.notifyOnError) {
							delta = sq.encodeDelta(new StockQuote(), 9, (ServerConfig.includeKeyFields), true);
						} else {
							delta = sq.encodeDelta(null, 9, (ServerConfig.includeKeyFields), true);
						}
						if (delta != null) {
							nquotes++;
							nrecords++;
							length += delta.length();
							zout.write((delta + "\u001e").getBytes());
						}
						delta = null;
						if (ServerConfig.notifyOnError) {
							delta = sq.encodeDelta(new StockQuote(), 21, (ServerConfig.includeKeyFields), true);
						} else {
							delta = sq.encodeDelta(null, 21, (ServerConfig.includeKeyFields), true);
						}
						if (delta != null) {
							nquotes++;
							nrecords++;
							length += delta.length();
							zout.write((delta + "\u001e").getBytes());
						}
						delta = null;
						if (ServerConfig.notifyOnError) {
							delta = sq.encodeDelta(new StockQuote(), 7, (ServerConfig.includeKeyFields), true);
						} else {
							delta = sq.encodeDelta(null, 7, (ServerConfig.includeKeyFields), true);
						}
						if (delta != null) {
							nrecords++;
							nquotes++;
							length += delta.length();
							zout.write((delta + "\u001e").getBytes());
						}
						delta = null;
						if (ServerConfig.notifyOnError) {
							delta = sq.encodeDelta(new StockQuote(), 8, (ServerConfig.includeKeyFields), true);
						} else {
							delta = sq.encodeDelta(null, 8, (ServerConfig.includeKeyFields), true);
						}
						if (delta != null) {
							nrecords++;
							nquotes++;
							length += delta.length();
							zout.write((delta + "\u001e").getBytes());
						}
						delta = null;
					}
					e = null;
					e = indices.elements();
					while (e.hasMoreElements()) {
						MarketQuote ix = (MarketQuote) e.nextElement();
						if (ix == null) continue;
						if (ServerConfig.notifyOnError) {
							delta = ix.encode(4, new MarketQuote(ix.divisor), (ServerConfig.includeKeyFields), true);
						} else {
							delta = ix.encode(4, null, (ServerConfig.includeKeyFields), true);
						}
						if (delta != null) {
							nrecords++;
							nmarkets++;
							length += delta.length();
							zout.write((delta + "\u001e").getBytes());
						}
						delta = null;
					}
					e = null;
					e = investors.elements();
					while (e.hasMoreElements()) {
						InvestorFlow iflow = (InvestorFlow) e.nextElement();
						if (iflow == null) continue;
						if (ServerConfig.notifyOnError) {
							delta = iflow.encode(new InvestorFlow());
						} else {
							delta = iflow.encode((InvestorFlow) null);
						}
						if (delta != null) {
							nrecords++;
							nmarkets++;
							length += delta.length();
							zout.write((delta + "\u001e").getBytes());
						}
						delta = null;
					}
					sb = null;
					if (!sendHistory) {
						for (e = orderBooks.elements(); e.hasMoreElements(); ) {
							ArrayList listBook = (ArrayList) e.nextElement();
							if (listBook == null) continue;
							TradeRecord trader = (TradeRecord) listBook.get(listBook.size() - 1);
							delta = trader.encodeWithDelta(2, null, (ServerConfig.includeKeyFields));
							if (delta != null) {
								nrecords++;
								length += delta.length();
								zout.write((delta + "\u001e").getBytes());
							}
							delta = null;
						}
						for (e = investorLists.elements(); e.hasMoreElements(); ) {
							ArrayList flows = (ArrayList) e.nextElement();
							if (flows == null) continue;
							MarketStats stat = (MarketStats) flows.get(flows.size() - 1);
							delta = stat.encode(null, (ServerConfig.includeKeyFields));
							if (delta != null) {
								nrecords++;
								length += delta.length();
								zout.write((delta + "\u001e").getBytes());
							}
							delta = null;
							stat = null;
						}
					} else {
						for (e = orderBooks.elements(); e.hasMoreElements(); ) {
							ArrayList listBook = (ArrayList) e.nextElement();
							if (listBook == null) continue;
							trade = null;
                            for (int i=0; i<listBook.size(); i++) {
                                TradeRecord t2 = (TradeRecord) listBook.get(i);
								if (t2 == null) continue;
								delta = t2.encodeWithDelta(2, trade, (ServerConfig.includeKeyFields));
								if (delta != null) {
									nrecords++;
									ntrades++;
									length += delta.length();
									zout.write((delta + "\u001e").getBytes());
								}
								tradeLast = trade;
								trade = t2;
								delta = null;
								tradeLast = null;
							}
							trade = null;
						}
						for (e = investorLists.elements(); e.hasMoreElements(); ) {
							ArrayList listStats = (ArrayList) e.nextElement();
							if (listStats == null) continue;
							stats = null;
                            for (int i=0; i<listStats.size(); i++) {
                                MarketStats stats2 = (MarketStats) listStats.get(i);
								if (stats2 == null) continue;
								delta = stats2.encode(null, (ServerConfig.includeKeyFields));
								if (delta != null) {
									nrecords++;
									nintraday++;
									length += delta.length();
									zout.write((delta + "\u001e").getBytes());
								}
								statsLast = stats;
								stats = stats2;
								delta = null;
								statsLast = null;
							}
							stats = null;
						}
					}
					int announcementCount = 0;
					if (sendHistory) {
						for (int i = 0; i < announcements.size(); i++) {
							BibliographicRecord ann = (BibliographicRecord) announcements.get(i);
							if(ann == null) continue;
							sb2 = ann.serialize();
							if (sb2 != null) {
								announcementCount++;
								nrecords++;
								length += sb2.length();
								zout.write((sb2 + "\u001e").getBytes());
							}
							sb2 = null;
						}
						for (int i = 0; i < pendingAnnouncements.size(); i++) {
							BibliographicRecord ann = (BibliographicRecord) pendingAnnouncements.get(i);
							if(ann == null) continue;
							sb2 = ann.serialize();
							if (sb2 != null) {
								announcementCount++;
								nrecords++;
								length += sb2.length();
								zout.write((sb2 + "\u001e").getBytes());
							}
							sb2 = null;
						}
					}
					for (e = brokers.elements(); e.hasMoreElements();) {
						Broker2 broker = (Broker2) e.nextElement();
						if (broker == null) continue;
						if (ServerConfig.notifyOnError) {
							delta = broker.encodeChanges(new Broker2(), (ServerConfig.includeKeyFields), -1);
						} else {
							delta = broker.encodeChanges(null, (ServerConfig.includeKeyFields), -1);
						}
						if (delta != null) {
							nrecords++;
							length += delta.length();
							zout.write((delta + "\u001e").getBytes());
						}
						delta = null;
					}
					for (e = currencyPairs.elements(); e.hasMoreElements();) {
						QuoteBook dp = (QuoteBook) e.nextElement();
						if (dp == null) continue;
						List quotes = dp.getQuotes();
						if (quotes != null) {
							for (int i = 0; i < quotes.size(); i++) {
								QuoteRecord qs = (QuoteRecord) quotes.get(i);
								delta = qs.toUpdateString(null, 0x03);
								if (delta != null) {
									nrecords++;
									length += delta.length();
									zout.write((delta + "\u001e").getBytes());
								}
								qs = null;
								delta = null;
							}
						}
						quotes = dp.getBestQuotes();
						if (quotes != null) {
							for (int i = 0; i < quotes.size(); i++) {
								TaggedRecord qs = (TaggedRecord) quotes.get(i);
								delta = qs.encodeChanges(null, 0x03);
								if (delta != null) {
									nrecords++;
									length += delta.length();
									zout.write((delta + "\u001e").getBytes());
								}
								qs = null;
								delta = null;
							}
						}
						quotes = null;
						dp = null;
					}
					for (e = vasEvents.elements(); e.hasMoreElements(); ) {
						VasEvent2 ve = (VasEvent2) e.nextElement();
						if (ve == null) continue;
						delta = ve.encodeChanges((VasEvent2) null);
						if (delta != null) {
							nrecords++;
							length += delta.length();
							zout.write((delta + "\u001e").getBytes());
						}
						ve = null;
						delta = null;
					}
					sb = new TextBuffer();
					sb.append(Short.valueOf((short) 46));
					sb.append("\u0002");
					sb.append(exchangeCode);
					sb.append("\u001e");
					zout.write(sb.toString().getBytes());
					sb = null;
					if (payload != null) {
						sb = new TextBuffer();
						sb.append(Short.valueOf((short) 70));
						sb.append("\u0002");
						sb.append(exchangeCode);
						sb.append("\u0019");
						sb.append(Integer.valueOf(payload.length));
						sb.append("\u001e");
						zout.write(sb.toString().getBytes());
						sb = null;
					}
					if (sendHistory) {
						sb = new TextBuffer();
						sb.append(Short.valueOf((short) 47));
						sb.append("\u0002");
						sb.append(exchangeCode);
						sb.append("\u001e");
						zout.write(sb.toString().getBytes());
						sb = null;

						sb = new TextBuffer();
						sb.append(Short.valueOf((short) 48));
						sb.append("\u0002");
						sb.append(exchangeCode);
						sb.append("\u001e");
						zout.write(sb.toString().getBytes());
						sb = null;

						sb = new TextBuffer();
						sb.append(Short.valueOf((short) 58));
						sb.append("\u0002");
						sb.append(exchangeCode);
						sb.append("\u001e");
						zout.write(sb.toString().getBytes());
						sb = null;
					}
					if (!ServerConfig.throttlingEnabled) {
						sb = new TextBuffer();
						sb.append(Short.valueOf((short) 65));
						sb.append("\u0002");
						sb.append(exchangeCode);
						sb.append(TradeFileManager.getInstance().describeFiles(exchangeCode));
						sb.append("\u001e");
						zout.write(sb.toString().getBytes());
						sb = null;
					}
					delta = describeBlocks();
					if(delta != null) {
						zout.write((delta + "\u001e").getBytes());
					}
					delta = null;
					delta = describeCompressedBlocks();
					if(delta != null) {
						zout.write((delta + "\u001e").getBytes());
					}
					delta = null;
					zout.closeEntry();
					zout.flush();
					zout.finish();
					barray = baos.toByteArray();
					zout.close();
					delta = null;
				}
				t = System.currentTimeMillis() - t;
				snapshotInProgress = false;
				synchronized (connection) {
					connection.sendZipRaw(barray.length, barray, "sendServerSnapshotZip 1 for " + exchangeCode, 76, exchangeCode);
					if (connection.getClientType() == 9 || connection.getClientType() == 3) {
						if (bytes == null) bytes = zipTradeBacklog();
						if (bytes != null) connection.sendZipRaw(bytes.length, bytes, "sendServerSnapshotZip 2 for " + exchangeCode, 76, exchangeCode);
						connection.writeFrame("45\u0002" + exchangeCode);
					}
				}
				out = null;
				e = null;
				sb = null;
				list = null;
				sb2 = null;
				trade = null;
				tradeLast = null;
				stats = null;
				statsLast = null;
				Object[] laod = loadQueue.toArray();
				ClientConnection conn = null;
				for (int n = 0; n < laod.length; n++) {
					conn = (ClientConnection) laod[n];
					if (conn != null) {
						synchronized (conn) {
							conn.sendZipRaw(barray.length, barray, "sendServerSnapshotZip 3 for " + exchangeCode, 76, exchangeCode);
							if (conn.getClientType() == 9) {
								if (bytes == null) bytes = zipTradeBacklog();
								if (bytes != null) conn.sendZipRaw(bytes.length, bytes, "sendServerSnapshotZip 4 for " + exchangeCode, 76, exchangeCode);
								conn.writeFrame("45\u0002" + exchangeCode);
							}
						}
					}
					conn = null;
				}
				loadQueue.clear();
				conn = null;
				laod = null;
				barray = null;
				bytes = null;
			} catch (Exception ex) {
				snapshotInProgress = false;
			}
		}
	}

    // Holds the data of one exchange and sends snapshots, trade backlogs and
    // announcement lists to connected clients as zipped "data" entries.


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
                    line1 = this.snapshot.encodeChanges(null, ServerConfig.includeKeyFields);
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
                        line2 = clientStats.encodeChanges(null, ServerConfig.includeKeyFields);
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
                    line2 = security.encodeDelta(null, 3, ServerConfig.includeKeyFields, true);
                    if (line2 != null) {
                        securityCount++;
                        recordCount++;
                        dataRecords += line2.length();
                        zipStream.write((line2 + "\u001e").getBytes());
                    }
                    line3 = security.encodeDelta(null, 9, ServerConfig.includeKeyFields, true);
                    if (line3 != null) {
                        quoteCount++;
                        recordCount++;
                        dataRecords += line3.length();
                        zipStream.write((line3 + "\u001e").getBytes());
                    }
                    line4 = security.encodeDelta(null, 21, ServerConfig.includeKeyFields, true);
                    if (line4 != null) {
                        quoteCount++;
                        recordCount++;
                        dataRecords += line4.length();
                        zipStream.write((line4 + "\u001e").getBytes());
                    }
                    line5 = security.encodeDelta(null, 7, ServerConfig.includeKeyFields, true);
                    if (line5 != null) {
                        recordCount++;
                        quoteCount++;
                        dataRecords += line5.length();
                        zipStream.write((line5 + "\u001e").getBytes());
                    }
                    line6 = security.encodeDelta(null, 8, ServerConfig.includeKeyFields, true);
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
                    line2 = indexQuote.encode(4, null, ServerConfig.includeKeyFields, true);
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
                    line2 = ((TradeRecord) tradeList.get(tradeList.size() - 1)).encodeWithDelta(2, null, ServerConfig.includeKeyFields);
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
                    line2 = ((MarketStats) quoteList.get(quoteList.size() - 1)).encode(null, ServerConfig.includeKeyFields);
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
                    line2 = brokerInfo.encodeChanges(null, ServerConfig.includeKeyFields, -1);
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
                            line2 = ((QuoteRecord) quotes.get(k)).toUpdateString(null, 3);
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
                        String line = ((MarketStats) quoteList.get(k)).encode(null, ServerConfig.includeKeyFields);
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
            if (errorCount2 != dispatcher.getCount()) {
                try {
                    pages = dataCache.drainCompressed();
                    errorCount2 = dispatcher.getCount();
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
                page = dispatcher.buildZip(chunkIndex);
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
            backlog.add(connection);
            return;
        }
        indicesLoaded = true;
        BibliographicRecord record = null;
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
                        record = (BibliographicRecord) this.announcements.get(k);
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
                        record = (BibliographicRecord) this.pendingAnnouncements.get(k);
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
            Object[] quoteArray = backlog.toArray();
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
            backlog.clear();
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

    /*
     * Holds one exchange's live market state in hashtables keyed by code, and turns it into encoded
     * text messages. refresh() is the periodic driver: it releases a held announcement, ages OHLC bars
     * from ohlcBars through ohlcCache into insertTrade, and then runs the publish methods. The publish
     * methods encode each record against a stored earlier copy and enqueue ItemRecords on the
     * QueueManager singleton. The write* methods instead encode whole records against a null baseline
     * straight into one ClientConnection, and the *Field variants do the same for a single code. Delta
     * state lives in stockCache, previousSnapshot and the dirty flags on each stock, so updates must
     * be applied before updateStocks takes its cache copies.
     */


	/**
	 * Sends every index to one recipient, encoded under code 4 with no baseline so the full record
	 * goes out. An entry whose encode returns null is skipped.
	 */
	private final void writeIndexes(ClientConnection recipient)
	{
		Iterator        it= null;
		MarketQuote   code= null;
		String        tmp= null;
		StringBuffer    sb= null;
		for (Enumeration e = indices.elements() ; e.hasMoreElements() ;)
		{
            code= (MarketQuote) e.nextElement();
            if (code == null)       /** safety */
            	continue;
			if ((tmp= code.encode(4,  null, ServerConfig.includeKeyFields, false)) != null)
				recipient.enqueueOutput(tmp);
         	tmp= null;
        }
		it= null;     tmp= null;      sb= null;
	}
	
	/**
	 * Sends every investor flow to one recipient, encoded against a null baseline.
	 */
	private final void writeInvestors(ClientConnection recipient)
	{
		Iterator        it= null;
		InvestorFlow    flow= null;
		String        tmp= null;
		StringBuffer    sb= null;
		for (Enumeration e = investors.elements() ; e.hasMoreElements() ;)
		{
            flow= (InvestorFlow) e.nextElement();
            if (flow == null)       /** safety */
            	continue;
			if ((tmp= flow.encode((InvestorFlow) null)) != null)
				recipient.enqueueOutput(tmp);
			flow= null;     tmp= null;
        }
		it= null;     flow= null;     tmp= null;      sb= null;
	}
	
	/**
	 * Publishes per-stock deltas. After recalcTotals, each dirty flag that is set produces one
	 * ItemRecord under that flag's type code, diffed against the stockCache copy. The flag is then
	 * cleared so the next refresh does not resend it. For example, a stock with only
	 * needsRebuildAsks set yields a single ItemRecord with code 9. The stock is then cloned into
	 * stockCache as the next baseline.
	 */
	private final void updateStocks()
	{
        Iterator        it= null;
		StockQuote      stock= null;
        StockQuote      cp= null;
        String         tmp= null;
        StringBuffer    sb= null;
        CodedRecord cState= null;
        for (Enumeration e = stocks.elements() ; e.hasMoreElements() ;)
        {
            // get stock
            stock= (StockQuote) e.nextElement();
            if (stock == null)       /** safety */
            	continue;
            stock.recalcTotals(debugMode);
            
            // Stocks with no asks, no bids and no quantity are skipped, except the one symbol
            // exempted by name. A skipped stock keeps its flags and its old cache entry, so its
            // pending deltas go out on a later pass once any count becomes non-zero.
            if (!stock.symbol.equalsIgnoreCase("DGCX") 
            	&& stock.askCount == 0 && stock.bidCount == 0 && stock.quantity == 0) 
            	continue;
            
            cp= null;
            
            cState= null;        
            
            // each set dirty flag sends a delta against the cached copy
			if (stock.needsRecalc)
			{
				// A missing cache entry passes null as the baseline, which encodes the full
				// record. A null result means nothing to send, and the flag is cleared anyway.
				if ((tmp= stock.encodeDelta((StockQuote) stockCache.get(stock.name), 3, 
											ServerConfig.includeKeyFields, false)) != null)
					QueueManager.getInstance().enqueue(new ItemRecord(3, exchangeCode,
								stock.name, tmp, 0));
				stock.needsRecalc= false;
			}

			if (stock.needsRebuildAsks)
			{
				if ((tmp= stock.encodeDelta((StockQuote) stockCache.get(stock.name), 9, 
											ServerConfig.includeKeyFields, false)) != null)
					QueueManager.getInstance().enqueue(new ItemRecord(9, 
							exchangeCode, stock.name, tmp, 0));
				stock.needsRebuildAsks= false;
			}
		
			if (stock.needsTrimBids)
			{
				if ((tmp= stock.encodeDelta((StockQuote) stockCache.get(stock.name), 21, 
											ServerConfig.includeKeyFields, false)) != null)
					QueueManager.getInstance().enqueue(new ItemRecord(21, 
						exchangeCode, stock.name,  tmp, 0));
				stock.needsTrimBids= false;
			}
			
			if (stock.needsRebuildBids)
			{
				if ((tmp= stock.encodeDelta((StockQuote) stockCache.get(stock.name), 7, 
											ServerConfig.includeKeyFields, false)) != null)
					QueueManager.getInstance().enqueue(new ItemRecord(7, exchangeCode,
								stock.name, tmp, 0));
				stock.needsRebuildBids= false;
			}
			
			if (stock.needsTrimBids)
			{
				if ((tmp= stock.encodeDelta((StockQuote) stockCache.get(stock.name), 21, 
											ServerConfig.includeKeyFields, false)) != null)
					QueueManager.getInstance().enqueue(new ItemRecord(21, 
					exchangeCode, stock.name,  tmp, 0));
				stock.needsTrimBids= false;
			}
			
			if (stock.needsRebuildBook)
			{
				if ((tmp= stock.encodeDelta((StockQuote) stockCache.get(stock.name), 8, 
											ServerConfig.includeKeyFields, false)) != null)
					QueueManager.getInstance().enqueue(new ItemRecord(8, exchangeCode, 
							stock.name,  tmp, 0));
				stock.needsRebuildBook= false;
			}
			
			
			// update cache
			try
			{
				cp= (StockQuote) stock.clone();
				stock.copyListsTo(cp);
				((Hashtable) stockCache).put(stock.name, cp);
			}
			catch (Exception e3)
			{
			}
			stock= null;     
			cp= null;        tmp= null;
        }
		it= null;   stock= null;   cp= null;    tmp= null;   sb= null;   cState= null;
	}
	
	
	/**
	 * Sends a full image of every non-empty stock to one recipient. It uses the same five type
	 * codes as updateStocks, each encoded against null, and ignores the dirty flags. Flags and
	 * stockCache are left untouched, so the recipient's image does not disturb the published delta
	 * stream.
	 */
	private final void writeStocks(ClientConnection recipient)
	{
    	Iterator        it= null;
		StockQuote      stock= null;
		String         tmp= null;
		StringBuffer    sb= null;
		for (Enumeration e = stocks.elements() ; e.hasMoreElements() ;)
		{
			stock= (StockQuote) e.nextElement();
			if (stock == null)
				continue;
			stock.recalcTotals(debugMode);
			
			if (!stock.symbol.equalsIgnoreCase("DGCX")
				&& stock.askCount == 0 && stock.bidCount == 0 && stock.quantity == 0) continue;
			
            if ((tmp= stock.encodeDelta(null, 3, 
            							ServerConfig.includeKeyFields, false)) != null) 
            	recipient.enqueueOutput(tmp);
        
			if ((tmp= stock.encodeDelta(null, 9, 
										ServerConfig.includeKeyFields, false)) != null)
				recipient.enqueueOutput(tmp);
			
			if ((tmp= stock.encodeDelta(null, 21, 
										ServerConfig.includeKeyFields, false)) != null)
				recipient.enqueueOutput(tmp);
			
			if ((tmp= stock.encodeDelta(null, 7, 
										ServerConfig.includeKeyFields, false)) != null)
				recipient.enqueueOutput(tmp);
			if ((tmp= stock.encodeDelta(null, 8, 
										ServerConfig.includeKeyFields, false)) != null)
				recipient.enqueueOutput(tmp);
			stock= null;     tmp= null;
        }
        it= null;   stock= null;   tmp= null;   sb= null;
	}
	
	
	/**
	 * Publishes the exchange snapshot only when snapshot.finished is set. It queues code 5 diffed
	 * against previousSnapshot, clones the snapshot as the new baseline, and clears finished so
	 * the same state is not resent. Then every market record goes out in full under code 20.
	 */
	public void sendMarketUpdate2()
	{      
		String         tmp= null;
		StringBuffer    sb= null;
		CodedRecord     market= null;

		if (snapshot == null)
		{
			return;
		}
			
		if (snapshot.finished)
		{
			if ((tmp= snapshot.encodeChanges(previousSnapshot, ServerConfig.includeKeyFields)) != null)
				QueueManager.getInstance().enqueue(new ItemRecord(5,
						exchangeCode, null, tmp, 0));

			try
			{
				// If the clone fails, previousSnapshot keeps the older copy, so the next diff also
				// repeats changes already sent.
				previousSnapshot= (CodedRecord) snapshot.clone();
			}
			catch (Exception ce)
			{
			}
			snapshot.finished= false;
			
			try
			{
				// This loop runs only on a finished snapshot. An exception stops the remaining
				// markets and is only printed.
				for (Enumeration e = markets.elements(); e.hasMoreElements();)
				{
					market= (CodedRecord) e.nextElement();
					if (market == null)
						continue;

					if ((tmp= market.encodeChanges(null, ServerConfig.includeKeyFields)) != null)
						QueueManager.getInstance().enqueue(new ItemRecord(20, exchangeCode,
								null, tmp, 0));
					market= null; tmp= null; sb= null;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		market= null;
	}
	
	/**
	 * Sends the snapshot and every market record in full to one recipient. A null recipient still
	 * runs the encoding but enqueues nothing.
	 */
	private final void writeMarkets(ClientConnection recipient)
	{
		String         tmp= null;
        CodedRecord        market= null;
        if (snapshot != null)
        {
        	if (!includeHeaders)
    		{
    			snapshot.date= dateFormat.format(new Date(System.currentTimeMillis()));
    		}
        	if ((tmp= snapshot.encodeChanges(null, ServerConfig.includeKeyFields)) != null && recipient != null)
        	{
        		recipient.enqueueOutput(tmp);
        	}
        }
        
        try
        {
			for (Enumeration e = markets.elements() ; e.hasMoreElements() ;)
			{
				market= (CodedRecord) e.nextElement();
				if (market == null)	
					continue;
	
				if ((tmp= market.encodeChanges(null, ServerConfig.includeKeyFields)) != null && recipient != null)
				{
					recipient.enqueueOutput(tmp);
				}
				market= null;	tmp= null;
			}
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
	}
	
	/**
	 * Sends one stock under the given type code with a null baseline. A null or unknown code sends
	 * nothing.
	 */
	private final void writeStockField(int type, ClientConnection recipient, String code)
	{                                                       
		String         tmp= null;
        StockQuote     stock= null;

        if (code != null)
        {
            stock= (StockQuote) stocks.get(code);
            if (stock ==null) return;
            if ((tmp= stock.encodeDelta(null, type, ServerConfig.includeKeyFields, false)) != null && recipient != null)
            	recipient.enqueueOutput(tmp);
            stock= null;
            tmp= null;
        }
        stock= null;
        tmp= null;
	}
	
	/**
	 * Sends one index, using the index argument as the encode code. A null or unknown code sends
	 * nothing.
	 */
	private final void writeIndexField(ClientConnection recipient, String code, int index)
	{                                                       
		String         tmp= null;
        MarketQuote          market= null;

        if (code != null)
        {
            market= (MarketQuote) indices.get(code);
            if (market ==null) return;
            if ((tmp= market.encode(index, null, ServerConfig.includeKeyFields, false)) != null && recipient != null)
            	recipient.enqueueOutput(tmp);
            market= null;
            tmp= null;
        }
        market= null;
        tmp= null;
	}
	
	/**
	 * Sends one investor flow in full. A null or unknown code sends nothing.
	 */
	private final void writeInvestorField(ClientConnection recipient, String code, int index)
	{                                                       
		String         tmp= null;
        InvestorFlow    flow= null;

        if (code != null)
        {
            flow= (InvestorFlow) investors.get(code);
            if (flow ==null) return;
            if ((tmp= flow.encode((InvestorFlow) null)) != null && recipient != null)
            	recipient.enqueueOutput(tmp);
            flow= null;
            tmp= null;
        }
        flow= null;
        tmp= null;
	}
	
	/**
	 * Sends one option entry diffed against null. A null or unknown code sends nothing.
	 */
	private final void writeOptionField(ClientConnection recipient, String code)
	{                                                       
		OrderData option= null;
		String tmp= null;
		if (code != null)
	    {
	        option= (OrderData) optionMap.get(code);
	        if (option ==null) return;
	        if ((tmp= option.encodeDiff(null, ServerConfig.includeKeyFields, false)) != null && recipient != null)
	        	recipient.enqueueOutput(tmp);
	        option= null;
	        tmp= null;
	    }
		option= null;
        tmp= null;
	}
	
	/**
	 * Replays every MarketStats entry stored under code in investorLists, in list order. The last
	 * argument is used only on the raw-history path.
	 */
	private final void writeTradeLegs(ClientConnection recipient, String code, String last)
	{       
		// Without headers, history goes through sendRawHistory only when verbose or file logging
		// is on; otherwise nothing is sent.
		if (!includeHeaders)
		{
			if (ServerConfig.verboseLogging || ServerConfig.remoteCmMode)
			{
				sendRawHistory(recipient, code);
			}
			return;
		}
        
        MarketStats     trade= null;
		ArrayList     logs= null;
        String         tmp= null;
        int            sz= 0;
        
        if (code != null)
        {
            logs= (ArrayList) investorLists.get(code);
            if (logs == null)  return;
        
            sz= logs.size();
            for (int i=0; i<sz; i++)
            {
                trade= (MarketStats) logs.get(i);
                tmp= trade.encode(null, ServerConfig.includeKeyFields);
				if (tmp!=null && recipient!=null)
				recipient.enqueueOutput(tmp);
				tmp= null;
				trade= null;
            }
            logs= null;
        }
        trade= null;
        logs= null;
        tmp= null;
	}
	
	/**
	 * Only clients of type 3 or 9 get this record. The stored list must be non-empty, because only
	 * its final element, at index size() - 1, is encoded under code 10.
	 */
	private final void writeTradeRecordField(ClientConnection recipient, String code)
	{      
		if (recipient.getClientType() != 3 
        	&& recipient.getClientType() != 9)
			return;
		
        TradeRecord         lastTrade= null;
		ArrayList     trades= null;
        String         tmp= null;
        int            sz= 0;
        
		if (code != null)
	    {
	        trades= (ArrayList) listsByCode.get(code);
	        if (trades == null)  return;
	        lastTrade= (TradeRecord) trades.get(trades.size() -1);
	        if ((tmp= lastTrade.encodeWithDelta(10, null, ServerConfig.includeKeyFields)) != null && recipient != null)
	        	recipient.enqueueOutput(tmp);
	        lastTrade= null;
	        tmp= null;
	    }
		lastTrade= null;        trades= null;        tmp= null;
	}
	
	
	/**
	 * Sends the newest order-book entry for code, encoded under code 2. It has no client-type
	 * filter, and it expects a non-empty list in the same way as writeTradeRecordField.
	 */
	private final void writeBidRecordField(ClientConnection recipient, String code)
	{      
        TradeRecord         lastTrade= null;
		ArrayList     trades= null;
        String         tmp= null;
        
		if (code != null)
	    {
	        trades= (ArrayList) orderBooks.get(code);
	        if (trades == null)  return;
	        lastTrade= (TradeRecord) trades.get(trades.size() -1);
	        if ((tmp= lastTrade.encodeWithDelta(2, null, ServerConfig.includeKeyFields)) != null && recipient != null)
	        	recipient.enqueueOutput(tmp);
	        lastTrade= null;
	        tmp= null;
	    }
		lastTrade= null;        trades= null;        tmp= null;
	}
	
	
	/**
	 * Releases the held announcement once 100 ms have passed since lastChangeTime. That is a
	 * shorter window than the 900 ms refresh uses, so calling this between refreshes releases it
	 * sooner.
	 */
	public void flushPending()
	{
		if ((System.currentTimeMillis() - lastChangeTime)
		 	>= 100L)
		{
			if (currentAnnouncement != null)
			{
				addLatest(currentAnnouncement);
			}
			currentAnnouncement= null;
		}
	}
	   
	
    /**
     * Queues every broker under code 100, keyed by the broker's symbol and encoded with -1 as the
     * type. An exception stops the remaining brokers and is only printed.
     */
    private final void sendBrokerUpdates()
    {
    	Iterator brokerList= null;
        Broker2 broker= null;
        String form= null;

        if (brokers == null)
        	return;

        try
        {
        	for (Enumeration e= brokers.elements(); e.hasMoreElements();)
            {
            	broker= (Broker2) e.nextElement();
	            if (broker == null)
	                continue;
	
	            if ((form= broker.encodeChanges(null, ServerConfig.includeKeyFields, -1)) != null)
	            	QueueManager.getInstance().enqueue(new ItemRecord(100, exchangeCode,
								  broker.symbol, form, 0));
	
	            broker= null; 
	            form= null;
            }
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        brokerList= null; 
	}
	
  
    /**
     * For each currency book, queues every quote and then every best quote under ItemRecord code
     * 3, both encoded with 106. Plain quotes use the seven-argument ItemRecord with null and 14.
     * Best quotes are keyed by their symbol, read through a QuoteRecord cast.
     */
    private final void sendCurrencyUpdates()
    {
       	Iterator brokerList= null;
        QuoteBook book= null;
        String form= null;
        List quotes= null;
        List quotes2= null;
        QuoteRecord quote= null;
        TaggedRecord quote2= null;
        
        if (currencyPairs == null) return;
       
        // A single exception ends the whole pass, so books later in the enumeration are skipped
        // until the next refresh.
        try
        {
	        for (Enumeration e = currencyPairs.elements() ; e.hasMoreElements() ;)
	        {
	        	book= (QuoteBook) e.nextElement();
	            if (book == null)
	                continue;
	
	            quotes= book.getQuotes();
				if (quotes != null)
				{
					for (int i= 0; i < quotes.size(); i++)
					{
						quote= (QuoteRecord) quotes.get(i);
						
						if ((form= quote.toUpdateString(null, 106)) != null)
				            QueueManager.getInstance().enqueue(new ItemRecord(3, exchangeCode,
									  quote.symbol, form, 0, null, 14));
				            form= null; quote= null;
					}
				}

				quotes2= null;
				quotes2= book.getBestQuotes();
				if (quotes != null)
				{
					for (int i= 0; i < quotes2.size(); i++)
					{
						quote2= (TaggedRecord) quotes2.get(i);

						if ((form= quote2.encodeChanges(null, 106)) != null)
							QueueManager.getInstance().enqueue(new ItemRecord(3,
								exchangeCode, ((QuoteRecord) quote2).symbol, form, 0));

						form= null;
						quote2= null;
					}
				} 
				quotes= null;
				quotes2= null;
					
				brokerList= null; 
	            book= null; 
	            form= null;
	        }
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        brokerList= null; 
        book= null; 
        form= null;
        quotes= null;     
	}
	
	
	/**
	 * Sends each book's quotes and then its best quotes to one recipient, encoded with 3, in the
	 * same order that sendCurrencyUpdates queues them.
	 */
	private final void writeCurrencyPairs(ClientConnection recipient) 
	{
		Iterator idx= null;
		QuoteRecord quote= null;
		QuoteBook bb= null;
		TaggedRecord quote2= null;
		List quotez2= null;
		List quotez= null;
		
		String form= null;
		int i= 0;
		for (Enumeration e = currencyPairs.elements() ; e.hasMoreElements() ;)
        {
        	bb= (QuoteBook) e.nextElement();
            if (bb == null)
                continue;
            
			quotez= bb.getQuotes();
			if (quotez != null)
			{
				for (i= 0; i < quotez.size(); i++)
				{
					quote= (QuoteRecord) quotez.get(i);
	
					if ((form= quote.toUpdateString(null, 3)) != null)
						recipient.enqueueOutput(form);
					form= null;
					quote= null;
				}
			}

			quotez2= null;
			quotez2= bb.getBestQuotes();
			if (quotez != null)
			{
				for (i= 0; i < quotez2.size(); i++)
				{
					quote2= (TaggedRecord) quotez2.get(i);
					
					if ((form= quote2.encodeChanges(null, 3)) != null)
						recipient.enqueueOutput(form);
					form= null;
					quote2= null;
				}
			}
			quotez= null;
			quotez2= null;
        	bb= null;
        }

		idx= null;   
	}
	
	
    /**
     * Sends only the plain quotes of one book, not its best quotes, encoded with the given type. A
     * null map, unknown key or null entry is skipped, and exceptions are printed.
     */
    private final void writeCurrencyField(int type, ClientConnection recipient, String key) 
    {                                                       
        Iterator idx= null;
        QuoteBook book= null;
        ArrayList quotes= new ArrayList();
        List quotes2= null;
        QuoteRecord trader= null;
        String form= null;
        
        if (currencyPairs == null) return;   
           
        try
        {
	        book= (QuoteBook) currencyPairs.get(key);
	        if (book == null)
	            return;
	
	        quotes2= book.getQuotes();
	        for (int i= 0; i < quotes2.size(); i++)
	        {
	        	trader= (QuoteRecord) quotes2.get(i);
	            if (trader == null)    /** safety */
	                continue;
	
	            form= trader.toUpdateString(null, type);
	            if (form != null)
	                recipient.enqueueOutput(form);
	
	            form= null;
	            trader= null;
	        }

            idx= null;
	        book= null; 
       	    quotes= null;
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        idx= null;   
        book= null;    
        quotes= null;
        form= null;
    }
    
    
    /**
     * Builds a ranking text from a copy of the broker values. Type 4 sorts by totalVolume, 5 by
     * sellerVolume and 6 by freq; any other type returns "". The comparators put larger values
     * first.
     */
    public String formatBrokerInfo(int type)
    {
    	String rc= "";
    	
		try
		{
		  ArrayList list= new ArrayList(brokers.values());
		  
		  boolean interrupted= false;
		  try
		  {
			  switch (type)
			  {
			  	case 4:
			  		Collections.sort(list, new Comparator<Broker2>()
					  {
						public int compare(Broker2 o1, Broker2 o2)
						{
							if ( ((Broker2) o1).totalVolume < ((Broker2) o2).totalVolume)
							   return 1;
							else if ( ((Broker2) o1).totalVolume > ((Broker2) o2).totalVolume)
						        return -1;
						    else
						    return 0;
						}
					  }
					);	
			  		break;
			  		
			  	case 5:
			  		Collections.sort(list, new Comparator<Broker2>()
					  {
						public int compare(Broker2 o1, Broker2 o2)
						{
							if ( ((Broker2) o1).sellVolume < ((Broker2) o2).sellVolume)
							   return 1;
							else if ( ((Broker2) o1).sellVolume > ((Broker2) o2).sellVolume)
						        return -1;
						    else
						    return 0;
						}
					  }
					);	
			  		break;
			  	case 6:
			  		Collections.sort(list, new Comparator<Broker2>()
					  {
						public int compare(Broker2 o1, Broker2 o2)
						{
							if ( ((Broker2) o1).freq < ((Broker2) o2).freq)
							   return 1;
							else if ( ((Broker2) o1).freq > ((Broker2) o2).freq)
						        return -1;
						    else
						    return 0;
						}
					  }
					);	
			  		break;
		  		default:
		  			interrupted= true;
			  }
		  }
		  catch (Exception e)
		  {
		  	e.printStackTrace();
		  }
	
		  if (!interrupted)
		  {
			  Broker2 broker2= null;
			  // Text is produced only when at least ServerConfig.topBrokerCount brokers exist;
			  // otherwise rc stays "". For example, with a limit of 5 and 8 brokers under type 4,
			  // the five largest totalVolume entries are concatenated, each encoded against a
			  // fresh Broker2.
			  if (ServerConfig.topBrokerCount <= list.size())
			  	for (int i= 0; i < ServerConfig.topBrokerCount; i++)
			  	{
					broker2= (Broker2) list.get(i);

					if (broker2 != null)
					{
						rc+= broker2.encodeChanges(new Broker2(), false, type);
					}

			  	}
			  	
			  broker2= null;
		  }
		  
		  list= null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LogManager.logServer("<SendBrokerInfo> = " + e);
			return "";
		} 
    	return rc;
    }             
	
	/**
	 * Queues every VAS event in full under code 107, keyed by its account.
	 */
	private final void sendVasEvents()
	{
		String form= null;
        VasEvent2 vas= null;
        
        for (Enumeration e= vasEvents.elements(); e.hasMoreElements();)
		{
			vas= (VasEvent2) e.nextElement();
			if (vas == null)
				continue;

			form= vas.encodeChanges((VasEvent2) null); // full list

			if (form != null)
				QueueManager.getInstance().enqueue(new ItemRecord(107, exchangeCode, 
							vas.account, form, 0));

			form= null;
			vas= null;
		}
	}
	
	
	/**
	 * Passing null makes parseInt throw NumberFormatException, so the minimum type becomes 0 and
	 * every event goes out.
	 */
	private final void writeVasEvents(ClientConnection recipient)
	{
		writeVasEventsSince(recipient, null);
	}
	 
	
	/**
	 * The account argument is read as a minimum event type. For example, "5" sends only events
	 * whose type is at least 5, and non-numeric text sends all events.
	 */
	private final void writeVasEventsSince(ClientConnection recipient, String account)
	{
		String form= null;
        VasEvent2 vas= null;
        
        int type= 0;
        try
        {
        	type= Integer.parseInt(account);
        }
        catch (NumberFormatException e)
        {
        	type= 0;
        }
        
        for (Enumeration e= vasEvents.elements(); e.hasMoreElements();)
		{
			vas= (VasEvent2) e.nextElement();
			if (vas == null || vas.type < type)
				continue;

			form= vas.encodeChanges((VasEvent2) null); // full list

			if (form != null && recipient != null)
				recipient.enqueueOutput(form);

			form= null;
			vas= null;
		}
		form= null;
        vas= null;
	}
	
	
	/**
	 * Builds the cash-flow text for one stock. The sample keys are sorted, and the text starts
	 * with the U+0019 character. Each sample adds its key and six formatted fields, each preceded
	 * by a comma. Entries are separated by U+0018 and the last one ends with a newline.
	 */
	public String getCashFlowInfo(String identifier)
	{
		try
		{
			StockQuote stock= (StockQuote) stocks.get(identifier);
			TextBuffer dst= null;
			
			String rc= null;
			// An exception while building leaves dst with the entries appended so far, and that
			// partial text is returned.
			try
			{
				Object[] keys= stock.cashFlows.keySet().toArray();
				if (keys.length > 0)
				{
					System.out.println(identifier + " stock.cashFlowMap.keySet().size() = " +
						stock.cashFlows.keySet().size());
					Arrays.sort(keys);
					dst= new TextBuffer(); dst.append("\u0019");
					
					System.out.println("out keys = "+keys[0]);
					ScoreRecord sample= null;
					
					for (int i= 1; i < keys.length; i++)
					{
						sample= (ScoreRecord) stock.cashFlows.get(keys[i]);
						dst.append(",").append(keys[i]); 
						dst.append(",").append(NumberCodec.format((double) sample.count));
						dst.append(",").append(NumberCodec.format((double) sample.timestamp));
						dst.append(",").append(NumberCodec.format(sample.ratio));
						dst.append(",").append(NumberCodec.format((double) sample.level));
						dst.append(",").append(NumberCodec.format((double) sample.duration));
						dst.append(",").append(NumberCodec.format(sample.weight));
						if (i == keys.length -1)
							dst.append("\n");
						else
							dst.append("\u0018");
					}
				}
			}
			catch (Exception e)
			{
			}
			
			stock= null;
	
			// With no keys, dst is still null. Then toString throws, and the outer handler logs
			// and returns "", the same as for an unknown identifier.
			return dst.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LogManager.logServer("<getCashFlowInfo> = " + e);
			return "";
		}
	}
		 
	
	/**
	 * Flushes an expired announcement, moves OHLC bars older than a minute
	 * to the cache, inserts cached bars that have expired, and then queues
	 * all pending market, stock, index, investor, broker, currency and
	 * VAS updates.
	 */
	public void refresh()
	{
		long ts= System.currentTimeMillis();
		MarketStats oldTrade= (MarketStats) null;
		Object[] keys= null;

		// Refresh uses a 900 ms quiet window for the held announcement, against 100 ms in
		// flushPending.
		if ((ts - lastChangeTime) >= 900L)
		{
			if (currentAnnouncement != null)
			{
				addLatest(currentAnnouncement);
			}
			currentAnnouncement= null;
		}
		
		MarketStats bar= null;
		
		for (Enumeration e = ohlcBars.elements() ; e.hasMoreElements() ;)
        {
			bar= (MarketStats) e.nextElement();
            if (bar == null)    /** safety */
                continue;
            
			// A bar is moved once its firstTime is a full minute old. It keeps its symbol key in
			// ohlcCache.
			if ((ts - bar.firstTime) >= 60000L)
			{
				ohlcBars.remove(bar.symbol);
				((Hashtable) ohlcCache).put(bar.symbol, bar);
			}
			bar= null;
        }
		
		for (Enumeration e = ohlcCache.elements() ; e.hasMoreElements() ;)
        {
            bar= (MarketStats) e.nextElement();
            if (bar == null)    /** safety */
                continue;
            // A bar moved in by the loop above is already past this test, so it reaches
            // insertTrade in the same refresh call.
            if ((ts - bar.firstTime) >= 900L)
			{
				ohlcCache.remove(bar.symbol);
				insertTrade(bar);
			}
			bar= null;
        }
		
		// Publishing runs after the bar ageing, so trades inserted above are in place before the
		// updates are encoded.
		sendMarketUpdate2();
					
		updateStocks();
		
		publishIndexUpdates();
		
		publishInvestorUpdates();
		
		sendBrokerUpdates();
		
		sendCurrencyUpdates();
		
		sendVasEvents();

		bar= null;      
		keys= null;
	}

    /*
     * Writes one exchange's market data to a database: index snapshots, OHLC bars, single trades and
     * combined trades. Each method first checks the shared ServerConfig state (lastErrorCode and
     * several flags), then takes a DbConnector from the AppConfig singleton's listener. It binds the
     * record's fields as positional parameters, always keyed by the exchangeCode field. Writes go
     * either through a stored procedure whose name depends on a flag, or, for indices only, through a
     * count, insert or update sequence with an explicit commit. Every failure is caught inside the
     * method, so callers never see an exception.
     */

 
    /**
     * Stores one index quote for exchangeCode and does nothing unless lastErrorCode matches
     * codeOffset or seedValue. Negative numeric fields are sent as 0, and infinite ceiling and
     * floor values are sent as 0. Slots 5 and 13 are always 0. All three write paths bind the same
     * 15 values in the same order, so a change to one mapping must be made in all of them.
     */
    @SuppressWarnings("empty-statement")
   private final void saveIndexSnapshot(MarketQuote indexQuote){
      // This is a looser gate than the other methods use: they accept only seedValue, while this
      // one also accepts codeOffset.
      if (ServerConfig.lastErrorCode == ServerConfig.codeOffset||ServerConfig.lastErrorCode == ServerConfig.seedValue){   
        
         DbConnector connection =AppConfig.getInstance().getListener().getPriceDb() ;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        CallableStatement call = null;
        // Holds the matching row count from the lookup in the direct-SQL path; 0 selects INSERT
        // and anything else selects UPDATE.
        int NO_OF_ENTITIES = 0;
    try{     
             // The stored-procedure route runs unless encryptionEnabled is true and tracingEnabled
             // is false; only that combination reaches the hand-written SQL below.
             if(!ServerConfig.encryptionEnabled){
                // billingEnabled only chooses the procedure name; both procedures receive the same
                // 15 arguments in the same order.
                if (ServerConfig.billingEnabled) {
                        call = connection.prepareCall("{call SP_INS_UPD_INDICIES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
                    } else {
                        call = connection.prepareCall("{call ESP_INSERT_UPDATE_INDICIES(?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?)}");
                    }
                    call.setString(1, exchangeCode);
                    call.setString(2, indexQuote.code);
                     // Negative values are clamped to zero rather than rejected. For example, open
                     // = -3.5 is sent as 0, while open = 0 or 12.7 passes through its getter
                     // unchanged.
                     if (indexQuote.open < 0) {
                            call.setDouble(3, 0);
                        } else {
                            call.setDouble(3, indexQuote.getOpen());
                        }
                        if (indexQuote.high < 0) {
                            call.setDouble(4, 0);
                        } else {
                            call.setDouble(4, indexQuote.getHigh());
                        }
                        // Slot 5 is never taken from the quote; it is always bound as 0.
                        call.setDouble(5, 0);
                         if (indexQuote.low < 0) {
                            call.setDouble(6, 0);
                        } else {
                            call.setDouble(6, indexQuote.getLow());
                        }
                         // This test is against positive infinity, not against a negative value,
                         // so a negative ceiling passes through unchanged while an infinite one
                         // becomes 0.
                         if (indexQuote.ceiling != Double.POSITIVE_INFINITY) {
                            call.setDouble(7, indexQuote.getCeiling());
                        } else {
                            call.setDouble(7, 0);
                        }
                         if (indexQuote.floor != Double.POSITIVE_INFINITY) {
                            call.setDouble(8, indexQuote.getFloor());
                        } else {
                            call.setDouble(8, 0);
                        }
                        if (indexQuote.lowerBound < 0) {
                            call.setDouble(9, 0);
                        } else {
                            call.setDouble(9, indexQuote.getLowerBound());
                        }
                        if (indexQuote.upperBound < 0) {
                            call.setDouble(10, 0);
                        } else {
                            call.setDouble(10, indexQuote.getUpperBound());
                        }
                        if (indexQuote.count < 0) {
                            call.setLong(11, 0);
                        } else {
                            call.setLong(11, indexQuote.count);
                        }
                        if (indexQuote.total < 0) {
                            call.setDouble(12, 0);
                        } else {
                            call.setDouble(12, indexQuote.getTotal());
                        }
                        // Slot 13 is bound as a fixed 0 in every path.
                        call.setLong(13, 0);
                        if (indexQuote.spread < 0) {
                            call.setDouble(14, 0);
                        } else {
                            call.setDouble(14, indexQuote.getSpread());
                        }
                         if (indexQuote.volume < 0) {
                            call.setDouble(15, 0);
                        } else {
                            call.setDouble(15, indexQuote.getVolume());
                        }
                          
                    // No explicit commit follows the procedure call; only the direct-SQL path
                    // calls commit itself.
                    call.execute();
        }else if (ServerConfig.tracingEnabled) {
                if (ServerConfig.billingEnabled) {
                        call = connection.prepareCall("{call SP_INS_UPD_INDICIES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
                    } else {
                        call = connection.prepareCall("{call ESP_INSERT_UPDATE_INDICIES(?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?)}");
                    }
                    call.setString(1, exchangeCode);
                      call.setString(2, indexQuote.code);
                     if (indexQuote.open < 0) {
                            call.setDouble(3, 0);
                        } else {
                            call.setDouble(3, indexQuote.getOpen());
                        }
                        if (indexQuote.high < 0) {
                            call.setDouble(4, 0);
                        } else {
                            call.setDouble(4, indexQuote.getHigh());
                        }
                        call.setDouble(5, 0);
                         if (indexQuote.low < 0) {
                            call.setDouble(6, 0);
                        } else {
                            call.setDouble(6, indexQuote.getLow());
                        }
                         if (indexQuote.ceiling != Double.POSITIVE_INFINITY) {
                            call.setDouble(7, indexQuote.getCeiling());
                        } else {
                            call.setDouble(7, 0);
                        }
                         if (indexQuote.floor != Double.POSITIVE_INFINITY) {
                            call.setDouble(8, indexQuote.getFloor());
                        } else {
                            call.setDouble(8, 0);
                        }
                        if (indexQuote.lowerBound < 0) {
                            call.setDouble(9, 0);
                        } else {
                            call.setDouble(9, indexQuote.getLowerBound());
                        }
                        if (indexQuote.upperBound < 0) {
                            call.setDouble(10, 0);
                        } else {
                            call.setDouble(10, indexQuote.getUpperBound());
                        }
                        if (indexQuote.count < 0) {
                            call.setLong(11, 0);
                        } else {
                            call.setLong(11, indexQuote.count);
                        }
                        if (indexQuote.total < 0) {
                            call.setDouble(12, 0);
                        } else {
                            call.setDouble(12, indexQuote.getTotal());
                        }
                        call.setLong(13, 0);
                        if (indexQuote.spread < 0) {
                            call.setDouble(14, 0);
                        } else {
                            call.setDouble(14, indexQuote.getSpread());
                        }
                         if (indexQuote.volume < 0) {
                            call.setDouble(15, 0);
                        } else {
                            call.setDouble(15, indexQuote.getVolume());
                        }
          call.execute();
        }else{
                    // The lookup counts existing rows for this exchange and symbol, so that one
                    // row per pair is either created or overwritten.
                    stmt = connection.getConnection().prepareStatement("SELECT count(*) FROM ESP_INDICIES WHERE EXCHANGECODE=? AND SYMBOL=?");
                    // If binding throws, a single space is bound instead so that the query can
                    // still run.
                    try {
                        stmt.setString(1, exchangeCode);
                    } catch (Exception ex) {
                        stmt.setString(1, " ");
                    }
                   try {
                        stmt.setString(2, indexQuote.code);
                    } catch (Exception ex) {
                        stmt.setString(2, " ");
                    }  
               
                      rs = stmt.executeQuery();
                    // A count(*) query returns exactly one row, so the loop leaves the count in
                    // NO_OF_ENTITIES.
                    while (rs.next()) {
                        NO_OF_ENTITIES = rs.getInt(1);
                    }
                    // The result set and statement are closed here because stmt is reassigned
                    // next; without this they would stay open until the finally block.
                    try {
                        rs.close();
                        stmt.close();
                        stmt = null;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                   
                    // A count of zero means no row exists, so a new one is inserted. Any positive
                    // count, even a duplicate, leads to UPDATE.
                    if (NO_OF_ENTITIES==0) {//INSERT
                         // The two INSERT texts differ only in how CLOSE is written; it is
                         // bracket-quoted when loadBalancing is false.
                         if (ServerConfig.loadBalancing) {
                            stmt = connection.getConnection().prepareStatement(
                                    "INSERT INTO ESP_INDICIES " + 
                                    "(EXCHANGECODE, SYMBOL,  INDEXVALUE, TODAYINTINDEX, PREVCLOSEIDXVAL, " + 
                                    "ADVPREVCLOSEIDXVAL, NETCHANGE, PERCE_CHANGE,  HIGH, " + 
                                    "LOW, VOLUME, TURNOVER, LASTSEQUENCENO, WEIGHTEDINDEXVALUE, CLOSE)  " + 
                                    "VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?)");
                        } else {
                            stmt = connection.getConnection().prepareStatement(
                                    "INSERT INTO ESP_INDICIES " + 
                                    "(EXCHANGECODE, SYMBOL,  INDEXVALUE, TODAYINTINDEX, PREVCLOSEIDXVAL, " + 
                                    "ADVPREVCLOSEIDXVAL, NETCHANGE, PERCE_CHANGE,  HIGH, " + 
                                    "LOW, VOLUME, TURNOVER, LASTSEQUENCENO, WEIGHTEDINDEXVALUE, [CLOSE])  " + 
                                    "VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?)");
                                    
                                   
                        }
                    
                      
                  
                      // The columns follow the list above. INDEXVALUE takes open, TODAYINTINDEX
                      // high, ADVPREVCLOSEIDXVAL low, NETCHANGE ceiling, PERCE_CHANGE floor, HIGH
                      // lowerBound, LOW upperBound, VOLUME count, TURNOVER total,
                      // WEIGHTEDINDEXVALUE spread and CLOSE volume.
                      stmt.setString(1, exchangeCode);
                      stmt.setString(2, indexQuote.code);
                     if (indexQuote.open < 0) {
                            stmt.setDouble(3, 0);
                        } else {
                            stmt.setDouble(3, indexQuote.getOpen());
                        }
                        if (indexQuote.high < 0) {
                            stmt.setDouble(4, 0);
                        } else {
                            stmt.setDouble(4, indexQuote.getHigh());
                        }
                        stmt.setDouble(5, 0);
                         if (indexQuote.low < 0) {
                            stmt.setDouble(6, 0);
                        } else {
                            stmt.setDouble(6, indexQuote.getLow());
                        }
                         if (indexQuote.ceiling != Double.POSITIVE_INFINITY) {
                            stmt.setDouble(7, indexQuote.getCeiling());
                        } else {
                            stmt.setDouble(7, 0);
                        }
                         if (indexQuote.floor != Double.POSITIVE_INFINITY) {
                            stmt.setDouble(8, indexQuote.getFloor());
                        } else {
                            stmt.setDouble(8, 0);
                        }
                        if (indexQuote.lowerBound < 0) {
                            stmt.setDouble(9, 0);
                        } else {
                            stmt.setDouble(9, indexQuote.getLowerBound());
                        }
                        if (indexQuote.upperBound < 0) {
                            stmt.setDouble(10, 0);
                        } else {
                            stmt.setDouble(10, indexQuote.getUpperBound());
                        }
                        if (indexQuote.count < 0) {
                            stmt.setLong(11, 0);
                        } else {
                            stmt.setLong(11, indexQuote.count);
                        }
                        if (indexQuote.total < 0) {
                            stmt.setDouble(12, 0);
                        } else {
                            stmt.setDouble(12, indexQuote.getTotal());
                        }
                        stmt.setLong(13, 0);
                        if (indexQuote.spread < 0) {
                            stmt.setDouble(14, 0);
                        } else {
                            stmt.setDouble(14, indexQuote.getSpread());
                        }
                         if (indexQuote.volume < 0) {
                            stmt.setDouble(15, 0);
                        } else {
                            stmt.setDouble(15, indexQuote.getVolume());
                        }
                         // The commit directly after the insert makes the new row visible to the
                         // next lookup for the same symbol.
                         stmt.executeUpdate();
                        connection.getConnection().commit();
                        try {
                            stmt.close();
                            stmt = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {//UPDATE
                         // As with INSERT, the loadBalancing flag only changes whether CLOSE is
                         // bracket-quoted.
                         if (ServerConfig.loadBalancing) {
                            stmt = connection.getConnection().prepareStatement(
                                    "UPDATE ESP_INDICIES SET " + 
                                    "INDEXVALUE=?, TODAYINTINDEX=?, PREVCLOSEIDXVAL=?, ADVPREVCLOSEIDXVAL=?, " + 
                                    "NETCHANGE=?, PERCE_CHANGE=?, HIGH=?, LOW=?, VOLUME=?, TURNOVER=?, " + 
                                    "LASTSEQUENCENO=?, WEIGHTEDINDEXVALUE=?, CLOSE=?  " + 
                                    "WHERE EXCHANGECODE =? AND SYMBOL =?");
                        } else {
                            stmt = connection.getConnection().prepareStatement(
                                    "UPDATE ESP_INDICIES SET " + 
                                    "INDEXVALUE=?, TODAYINTINDEX=?, PREVCLOSEIDXVAL=?, ADVPREVCLOSEIDXVAL=?, " + 
                                    "NETCHANGE=?, PERCE_CHANGE=?, HIGH=?, LOW=?, VOLUME=?, TURNOVER=?, " + 
                                    "LASTSEQUENCENO=?, WEIGHTEDINDEXVALUE=?, [CLOSE]=?  " + 
                                    "WHERE EXCHANGECODE =? AND SYMBOL =?");
                                    
                                   
                        }
                         // The value slots are shifted down by two compared with INSERT: the same
                         // thirteen values occupy 1 to 13, and the key pair moves to 14 and 15.
                         if (indexQuote.open < 0) {
                            stmt.setDouble(1, 0);
                        } else {
                            stmt.setDouble(1, indexQuote.getOpen());
                        }
                        if (indexQuote.high < 0) {
                            stmt.setDouble(2, 0);
                        } else {
                            stmt.setDouble(2, indexQuote.getHigh());
                        }
                        stmt.setDouble(3, 0);
                        if (indexQuote.low < 0) {
                            stmt.setDouble(4, 0);
                        } else {
                            stmt.setDouble(4, indexQuote.getLow());
                        }
                         if (indexQuote.ceiling != Double.POSITIVE_INFINITY) {
                            stmt.setDouble(5, indexQuote.getCeiling());
                        } else {
                            stmt.setDouble(5, 0);
                        }
                         if (indexQuote.floor != Double.POSITIVE_INFINITY) {
                            stmt.setDouble(6, indexQuote.getFloor());
                        } else {
                            stmt.setDouble(6, 0);
                        }
                        if (indexQuote.lowerBound < 0) {
                            stmt.setDouble(7, 0);
                        } else {
                            stmt.setDouble(7, indexQuote.getLowerBound());
                        }
                        if (indexQuote.upperBound < 0) {
                            stmt.setDouble(8, 0);
                        } else {
                            stmt.setDouble(8, indexQuote.getUpperBound());
                        }
                        if (indexQuote.count < 0) {
                            stmt.setLong(9, 0);
                        } else {
                            stmt.setLong(9, indexQuote.count);
                        }
                        if (indexQuote.total < 0) {
                            stmt.setDouble(10, 0);
                        } else {
                            stmt.setDouble(10, indexQuote.getTotal());
                        }
                        stmt.setLong(11, 0);
                        if (indexQuote.spread < 0) {
                            stmt.setDouble(12, 0);
                        } else {
                            stmt.setDouble(12, indexQuote.getSpread());
                        }
                         if (indexQuote.volume < 0) {
                            stmt.setDouble(13, 0);
                        } else {
                            stmt.setDouble(13, indexQuote.getVolume());
                        }
                       
                        // The key pair comes last because it fills the WHERE clause. If several
                        // rows match, all of them receive the same values.
                        stmt.setString(14, exchangeCode);
                        stmt.setString(15, indexQuote.code);
                         stmt.executeUpdate();
                        // This commit matches the one in the insert branch; the procedure paths
                        // have no explicit commit.
                        connection.getConnection().commit();
                        try {
                            stmt.close();
                            stmt = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
           
        } 
    }catch (Exception ex) {
        // Any failure in the paths above, including a failed commit, is only printed; the caller
        // gets no signal and the quote is not retried.
        ex.printStackTrace();
    }finally {
            // Whatever the lookup, insert or update left open is closed here. Each object is
            // closed only if its reference is not null.
            try {
                if (rs != null) {
                    rs.close();
                }
                if (call != null) {
                    call.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
            rs = null;
            call = null;
            stmt = null; 
        }
      }
    }
 
   /**
    * Stores one intraday OHLC bar through a stored procedure with 18 parameters. It writes only
    * when lastErrorCode equals seedValue and otherwise returns at once.
    */
   @SuppressWarnings("empty-statement")
    private final void saveOhlcBar(MarketStats intraday) {
        if (ServerConfig.lastErrorCode != ServerConfig.seedValue) {
            return;
        }
        
        DbConnector connection = AppConfig.getInstance().getListener().getPriceDb() ;
        CallableStatement call = null;
                    try {
                     // Unlike the trade writers, which choose by billingEnabled, this method
                     // chooses the procedure name by loadBalancing.
                     if (ServerConfig.loadBalancing) {
                      call = connection.prepareCall("{call SP_INS_OHLC_INTRADAY_TRADES(?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?)}");
                    } else {
                      call = connection.prepareCall("{call ESP_INSERT_OHLC_INTRADAY_TRADES(?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?)}");
                    }
                      call.setString(1, exchangeCode);
                      call.setString(2, intraday.symbol);
                      // The open field is treated as whole minutes since the epoch and converted
                      // to milliseconds. For example, open = 2 gives 120000 ms, which is two
                      // minutes after 1970-01-01 UTC.
                      call.setTimestamp(3, new Timestamp(intraday.open*60000L));
                      call.setDouble(4, intraday.getHigh());
                      call.setDouble(5, intraday.getLow());
                      call.setDouble(6, intraday.getClose());
                      call.setDouble(7, intraday.getAverage());
                      // Slots 8 to 17 carry volume, session count, turnover and weighted price,
                      // then the buy-side count, turnover and volume, then the sell-side count,
                      // turnover and volume, in that fixed order.
                      call.setLong(8, intraday.volume);
                      call.setInt(9, intraday.sessionCount);
                      call.setDouble(10, intraday.getTurnover());
                      call.setDouble(11, intraday.getWeightedPrice());
                      call.setInt(12, intraday.buyCount);
                      call.setDouble(13, intraday.getCashInTurnover());
                      call.setLong(14, intraday.cashInVolume);
                      call.setInt(15, intraday.sellCount);
                      call.setDouble(16, intraday.getCashOutTurnover());
                      call.setLong(17, intraday.cashOutVolume);
                      // The last slot is always -1 and never taken from the bar.
                      call.setLong(18, -1);
                      call.execute();
                      
                    }catch (Exception ex) {
                       // Errors are printed and swallowed, so a failed bar is not reported to the
                       // caller.
                       ex.printStackTrace();
                    }finally {
                        // The call is closed in finally so that it is released on both success and
                        // failure.
                        try{
                          call.close();
                        }catch(SQLException sql) {
                            sql.printStackTrace();
                        }
                        call = null;
                        connection =null;
                    }
      
    
    }

     /**
      * Stores a single trade through a stored procedure with 13 parameters, gated on lastErrorCode
      * equal to seedValue. Exceptions from preparing, binding or executing are discarded without
      * any output.
      */
     private final void saveIntradayTrade(TradeRecord trade) {
         
        if (ServerConfig.lastErrorCode != ServerConfig.seedValue) {
            return;
        }
        DbConnector connection = AppConfig.getInstance().getListener().getPriceDb() ;
        CallableStatement call = null;
        try {
             // billingEnabled chooses between two procedure names that take the same 13 arguments.
             if (ServerConfig.billingEnabled) {
                  call = connection.prepareCall("{call SP_INS_INTRADAY_TRADES(?,?,?,?,?,?,?,?,?,?,?, ?,?)}");
                } else {
                  call = connection.prepareCall("{call ESP_INSERT_INTRADAY_TRADES(?,?,?,?,?,?,?,?,?,?,? ,?,?)}");
                }
                 call.setString(1, exchangeCode);
                 call.setString(2, trade.loginName);
                 // The timestamp combines the date from the snapshot with the trade's description;
                 // parseDateTime's result is used as epoch milliseconds.
                 call.setTimestamp(3, new Timestamp(parseDateTime(snapshot.date, trade.description)));
                 call.setDouble(4, trade.getNormalizedWeight());
                 call.setLong(5, trade.level);
                  
                 // An infinite maxValue or minValue is sent as 0. Finite values, negative ones
                 // included, go through the normalized getters.
                 if (trade.maxValue != Double.POSITIVE_INFINITY) {
                        call.setDouble(6, trade.getNormalizedMax());
                    } else {
                        call.setDouble(6, 0);
                    }
               
                 if (trade.minValue != Double.POSITIVE_INFINITY) {
                        call.setDouble(7, trade.getNormalizedMin());
                    } else {
                        call.setDouble(7, 0);
                    }
                 
                 call.setLong(8, trade.typeCode);
                 // Slot 9 is always the literal "T" and slot 11 is always 1, whatever the trade
                 // holds.
                 call.setString(9, "T");  
                 call.setInt(10, trade.count);
                 call.setInt(11, 1);
                 // The normalized threshold and kindName fill the last two slots, and these two
                 // are what set this writer apart from saveCombinedTrade.
                 call.setDouble(12, trade.getNormalizedThreshold());  
                 call.setString(13, trade.kindName);
                 call.execute();
        }catch (Exception ex) {
        }finally {
            // The catch above is empty, so this finally block is the only work done after a
            // failure; it closes the call and drops the local references.
            try {
                call.close();
            } catch (SQLException sql) {
            }
            call = null;
            connection = null;
        }
    }
 /**
  * Stores a combined trade through a stored procedure with 12 parameters, gated on lastErrorCode
  * equal to seedValue like saveIntradayTrade. Slots 1 to 11 are bound exactly as in that method,
  * and slot 12 carries repeatCount. Exceptions are swallowed silently.
  */
 private final void saveCombinedTrade(TradeRecord trade) {
        if (ServerConfig.lastErrorCode != ServerConfig.seedValue) {
            return;
        } 
        DbConnector connection = AppConfig.getInstance().getListener().getPriceDb() ;
        CallableStatement call = null;
          try {
          // billingEnabled chooses the procedure name here too.
          if (ServerConfig.billingEnabled) {
                 call = connection.prepareCall("{call SP_INS_INTRADAY_COMBINE_TRADES(?,?,?,?,?,?,?,?,?,?,?,?)}");
               } else {
                 call = connection.prepareCall("{call ESP_INSERT_INTRADAY_COMBINE_TRADES(?,?,?,?,?,?,?,?,?,?,?,?)}");
               }
                 call.setString(1, exchangeCode);
                 call.setString(2, trade.loginName);
                 // The timestamp is built from snapshot.date and trade.description, so snapshot
                 // must already be set when this runs.
                 call.setTimestamp(3, new Timestamp(parseDateTime(snapshot.date, trade.description)));
                 call.setDouble(4, trade.getNormalizedWeight());
                 call.setLong(5, trade.level);
                  
                 // An infinite maxValue or minValue becomes 0, matching saveIntradayTrade.
                 if (trade.maxValue != Double.POSITIVE_INFINITY) {
                        call.setDouble(6, trade.getNormalizedMax());
                    } else {
                        call.setDouble(6, 0);
                    }
               
                 if (trade.minValue != Double.POSITIVE_INFINITY) {
                        call.setDouble(7, trade.getNormalizedMin());
                    } else {
                        call.setDouble(7, 0);
                    }
                 
                 call.setLong(8, trade.typeCode);
                 // The fixed "T" and 1 in slots 9 and 11 mirror saveIntradayTrade.
                 call.setString(9, "T");  
                 call.setInt(10, trade.count);
                 call.setInt(11, 1);
                 // repeatCount fills slot 12 in place of the threshold and kindName that the
                 // single-trade procedure takes.
                 call.setInt(12, trade.repeatCount);
                  call.execute();
        }catch (Exception ex) {
          }finally {
            // The call is closed whether or not it ran, and any SQLException from close is
            // ignored.
            try {
                call.close();
            } catch (SQLException sql) {
            }
            call = null;
            connection = null;
        }  
    }

    /*
     * Writes one quote's market snapshot for this object's exchange into the database, choosing among
     * three write paths by static ServerConfig flags. With encryptionEnabled off, a 65-parameter
     * stored procedure call is bound, including the trend letter and the band values, and executed.
     * Otherwise, with tracingEnabled on, the same procedure is bound with a fixed trend marker and no
     * band values. Otherwise existing rows are counted and a plain INSERT or UPDATE is run on
     * ESP_TODAYS_SNAPSHOTS and committed. Every path clamps negative or infinite readings before
     * binding, and exchangeCode and snapshot must be set before a save.
     */
    /*
     * Pairs an exchange code with the snapshot record whose date stamps every quote saved through this
     * object; saveSnapshot reads both fields on each call.
     */


 /**
  * Binds one StockQuote to whichever write path the ServerConfig flags select and runs it. It
  * returns nothing, and every exception is printed and swallowed, so a caller cannot tell whether
  * the row was written. Statement handles are locals, closed on the normal path and closed again
  * in finally if they are still set.
  */
 private final void saveSnapshot(StockQuote q) {
     // The connector comes from the application-wide singleton; every statement below is prepared
     // on this one connector and its connection.
     DbConnector dbConnector = AppConfig.getInstance().getListener().getPriceDb();
   CallableStatement stmt = null;
    ResultSet rs=null;
		PreparedStatement pstmt =null;
		// Holds the row count from the lookup query on the table path; zero selects INSERT and
		// anything else selects UPDATE.
		int rowcn=0;

    try {
        // Only this path, taken when encryptionEnabled is false, binds the band values at indexes
        // 60 to 65 and the real trend letter.
        if (ServerConfig.encryptionEnabled==false) {
         // loadBalancing only picks the procedure name; both calls declare 65 placeholders, so the
         // positional bindings below serve either procedure.
         if(ServerConfig.loadBalancing) {
           stmt = dbConnector.prepareCall("{call SP_INS_UPD_SNAPSHOTS(?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?)}");
         }
         else {
           stmt = dbConnector.prepareCall("{call ESP_INSERT_UPDATE_SNAPSHOTS(?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?)}");
         }
          // Parameters are bound strictly by position, so adding or moving a value means
          // renumbering every later index and matching the procedure's parameter list.
          stmt.setString(1, exchangeCode);

          stmt.setString(2, q.name);
          // Parameter 3 is always bound as SQL NULL, on every path that has it.
          stmt.setString(3, null);
          // The sign test reads the raw field, but the bound value comes from the getter; for
          // example price -1 binds 0, while price 12.5 binds whatever getPrice() returns.
          if (q.price < 0)
            stmt.setDouble(4, 0D);
          else
            stmt.setDouble(4, q.getPrice());

          if (q.volume < 0)
            stmt.setLong(5, 0);
          else
            stmt.setLong(5, q.volume);

          // Parameter 6 is always zero on every path.
          stmt.setInt(6,0);

          // The trade time comes from parseDateTime applied to the snapshot's date and the quote's
          // note, wrapped as a JDBC Timestamp of epoch milliseconds.
          stmt.setTimestamp(7, new Timestamp(parseDateTime(this.snapshot.date, q.note)));

          if (q.lastPrice < 0)
            stmt.setDouble(8, 0D);
          else
            stmt.setDouble(8, q.getLastPrice());
          
          if (q.tradeCount < 0)
            stmt.setLong(9, 0);
          else
            stmt.setLong(9, q.tradeCount);

          // Only the chars 'U' and 'D' pass through; any other trend value, including the zero
          // char, is stored as "N".
          if (q.trend == 'U')
        	  stmt.setString(10, "U");
          else if (q.trend == 'D')
        	  stmt.setString(10, "D"); 
          else
        	  stmt.setString(10, "N"); 
          
          if (q.quantity < 0)
            stmt.setInt(11, 0);
          else
            stmt.setInt(11, q.quantity);
          
          // Best bid and best ask fall back to 0 when negative, so a stored 0 can mean either a
          // real zero or a missing quote.
          if (q.bestBid < 0)
            stmt.setDouble(12, 0D);
          else
            stmt.setDouble(12, q.getBestBid());
          
          if (q.bestAsk < 0)
            stmt.setDouble(13, 0D);
          else
            stmt.setDouble(13, q.getBestAsk());

          // Unlike the fields around it, change is only guarded against positive infinity, so a
          // negative change is bound as is; negative infinity and NaN also pass, since neither
          // equals POSITIVE_INFINITY.
          if (q.change == Double.POSITIVE_INFINITY)
            stmt.setDouble(14, 0D);
          else
            stmt.setDouble(14, q.getChange());

          if (q.changePercent == Double.POSITIVE_INFINITY)
            stmt.setDouble(15, 0D);
          else
            stmt.setDouble(15, q.getChangePercent());

          if (q.previousClose < 0)
            stmt.setDouble(16, 0D);
          else
            stmt.setDouble(16, q.getPreviousClose());

          // The sign test reads dayLow, but the bound value comes from getDayLowScaled.
          if (q.dayLow < 0)
            stmt.setDouble(17, 0D);
          else
            stmt.setDouble(17, q.getDayLowScaled());

          if (q.turnover < 0)
            stmt.setDouble(18, 0D);
          else
            stmt.setDouble(18, q.getTurnover());

          // lotSize is bound straight from the field, not through a getter.
          if (q.lotSize < 0)
            stmt.setDouble(19, 0D);
          else
            stmt.setDouble(19, q.lotSize);

          if (q.vwap < 0)
            stmt.setDouble(20, 0D);
          else
            stmt.setDouble(20, q.getVwap());

          if (q.bidVolume < 0)
            stmt.setDouble(21, 0D);
          else
            stmt.setDouble(21, q.getBidVolume());

          if (q.highestBid < 0)
            stmt.setDouble(22, 0D);
          else
            stmt.setDouble(22, q.getHighestBid());

            // Parameters 23 and 25 are always the epoch, because new Timestamp(0) is zero
            // milliseconds after 1970-01-01T00:00:00Z.
            stmt.setTimestamp(23, new Timestamp(0));

          if (q.lowestAsk < 0)
            stmt.setDouble(24, 0D);
          else
            stmt.setDouble(24, q.getLowestAsk());

            stmt.setTimestamp(25, new Timestamp(0));

            // Parameter 26 is always false and parameter 51 always true, on every path.
            stmt.setBoolean(26, false);

            // Open and close prices, and the bid and ask values after them, are bound with no
            // clamp, so negatives reach the database.
            stmt.setDouble(27, q.getOpenPrice());
            stmt.setDouble(28, q.getClosePrice());

          stmt.setDouble(29, q.getBidValue());
          stmt.setDouble(30, q.getAskValue());


          if (q.averageBid < 0)
            stmt.setDouble(31, 0D);
          else
            stmt.setDouble(31, q.getAverageBid());

          if (q.sequence < 0)
            stmt.setLong(32, 0);
          else
            stmt.setLong(32, q.sequence);



          if (q.bookValue < 0)
            stmt.setDouble(33, 0D);
          else
            stmt.setDouble(33, q.getBookValue());

          if (q.depthLevel < 0)
            stmt.setLong(34, 0);
          else
            stmt.setLong(34, q.depthLevel);

          if (q.bidCount < 0)
            stmt.setInt(35, 0);
          else
            stmt.setInt(35, q.bidCount);

          if (q.askCount < 0)
            stmt.setInt(36, 0);
          else
            stmt.setInt(36, q.askCount);

          if (q.bidQuantity < 0)
            stmt.setLong(37,  0);
          else
            stmt.setLong(37, q.bidQuantity);

          if (q.askQuantity < 0)
            stmt.setLong(38,  0);
          else
            stmt.setLong(38, q.askQuantity);

          if (q.bidTurnover < 0)
            stmt.setDouble(39, 0D);
          else
            stmt.setDouble(39, q.getBidTurnover());

          if (q.askTurnover < 0)
            stmt.setDouble(40, 0D);
          else
            stmt.setDouble(40, q.getAskTurnover());

          if (q.bidVwap < 0)
            stmt.setDouble(41, 0D);
          else
            stmt.setDouble(41, q.getBidVwap());

          if (q.askVwap < 0)
            stmt.setDouble(42, 0D);
          else
            stmt.setDouble(42, q.getAskVwap());

          // An infinite bid/ask ratio is sent as -1, not 0; for example +Infinity binds -1.0 while
          // 0.75 binds 0.75. Other negatives are not clamped.
          if (q.bidAskRatio == Double.POSITIVE_INFINITY)
              stmt.setDouble(43, -1D);
            else
              stmt.setDouble(43, q.bidAskRatio);

          if (q.priceA < 0)
            stmt.setDouble(44, 0D);
          else
            stmt.setDouble(44, q.getPriceA());

		  if (q.priceB < 0)
            stmt.setDouble(45, 0D);
          else
            stmt.setDouble(45, q.getPriceB());

		  if (q.priceC < 0)
            stmt.setDouble(46, 0D);
          else
            stmt.setDouble(46, q.getPriceC());

		  if (q.priceD < 0)
            stmt.setDouble(47, 0D);
          else
            stmt.setDouble(47, q.getPriceD());
		  if (q.dayHigh < 0)
            stmt.setDouble(48, 0D);
          else
            stmt.setDouble(48, q.getDayHigh());
          // Parameter 49 is parsed from the quote's tag; if parseDate throws here, the whole save
          // ends in the outer catch, whereas the insert path stores the epoch instead.
          stmt.setTimestamp(49, new Timestamp(parseDate(q.tag)));

		  if (q.highPrice < 0)
            stmt.setDouble(50, 0D);
          else
            stmt.setDouble(50, q.getHighPrice());


		  stmt.setBoolean(51, true);

		  // pendingTotal, memo, limitCount, status and comment are bound without any range or null
		  // check.
		  stmt.setLong(52, q.pendingTotal);

          if (q.weight < 0)
            stmt.setDouble(53, 0D);
          else
            stmt.setDouble(53, q.getWeight());

		  if (q.ytdChange < 0)
            stmt.setDouble(54, 0D);
          else
            stmt.setDouble(54, q.getYtdChange());

          if (q.limitPrice < 0)
            stmt.setDouble(55, 0D);
          else
            stmt.setDouble(55, q.getLimitPrice());

		  stmt.setString(56, q.memo);
		  stmt.setInt(57, q.limitCount);
		  stmt.setByte(58, q.status);
		  stmt.setString(59, q.comment);

                    // Each band getter has its own try, so a getter that throws binds 0 for just
                    // that index and the remaining band values are still bound.
                    try {
                        stmt.setInt(60, q.getBandCount());
                    }
                    catch(Exception e) {
                        stmt.setInt(60, 0);
                    }
                    try {
                        stmt.setDouble(61, q.getBandAverage());
                    }
                    catch(Exception e) {
                        stmt.setDouble(61, 0);
                    }
                    try {
                        stmt.setLong(62, q.getBandVolume());
                    }
                    catch(Exception e) {
                        stmt.setLong(62, 0);
                    }
                    try {
                        stmt.setInt(63, q.getBandTrades());
                    }
                    catch(Exception e) {
                        stmt.setInt(63, 0);
                    }
                    try {
                        stmt.setDouble(64, q.getBandValue());
                    }
                    catch(Exception e) {
                        stmt.setDouble(64, 0);
                    }
                    try {
                        stmt.setLong(65, q.getBandDeals());
                    }
                    catch(Exception e) {
                        stmt.setLong(65, 0);
                    }

		  // No commit follows the call, so whether the write persists depends on the connection's
		  // auto-commit setting or on the procedure itself.
		  stmt.execute();
          stmt.close();
          // Nulling stmt keeps the finally block from closing it a second time.
          stmt = null;
        }

      else if (ServerConfig.tracingEnabled) {
        // As on the first path, loadBalancing only chooses which of the two procedure names is
        // called.
        if(ServerConfig.loadBalancing) {
          stmt = dbConnector.prepareCall("{call SP_INS_UPD_SNAPSHOTS(?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?)}");
        }
        else {
          stmt = dbConnector.prepareCall("{call ESP_INSERT_UPDATE_SNAPSHOTS(?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?)}");
        }
          // Bindings here repeat the first path index for index, except that the trend at 10 is
          // fixed and the band values are not bound.
          stmt.setString(1, exchangeCode);

          stmt.setString(2, q.name);
          stmt.setString(3, null);
          if (q.price < 0)
            stmt.setDouble(4, 0D);
          else
            stmt.setDouble(4, q.getPrice());

          if (q.volume < 0)
            stmt.setLong(5, 0);
          else
            stmt.setLong(5, q.volume);

          stmt.setInt(6,0);

          // Same trade-time rule as the first path: a failure from parseDateTime or a null
          // snapshot abandons the save.
          stmt.setTimestamp(7, new Timestamp(parseDateTime(this.snapshot.date, q.note)));

          if (q.lastPrice < 0)
            stmt.setDouble(8, 0D);
          else
            stmt.setDouble(8, q.getLastPrice());

          if (q.tradeCount < 0)
            stmt.setLong(9, 0);
          else
            stmt.setLong(9, q.tradeCount);

          // On this path the trend is always "*" instead of U, D or N.
          stmt.setString(10, "*");
                
          if (q.quantity < 0)
            stmt.setInt(11, 0);
          else
            stmt.setInt(11, q.quantity);

          if (q.bestBid < 0)
            stmt.setDouble(12, 0D);
          else
            stmt.setDouble(12, q.getBestBid());

          if (q.bestAsk < 0)
            stmt.setDouble(13, 0D);
          else
            stmt.setDouble(13, q.getBestAsk());

          if (q.change == Double.POSITIVE_INFINITY)
            stmt.setDouble(14, 0D);
          else
            stmt.setDouble(14, q.getChange());

          if (q.changePercent == Double.POSITIVE_INFINITY)
            stmt.setDouble(15, 0D);
          else
            stmt.setDouble(15, q.getChangePercent());

          if (q.previousClose < 0)
            stmt.setDouble(16, 0D);
          else
            stmt.setDouble(16, q.getPreviousClose());

          if (q.dayLow < 0)
            stmt.setDouble(17, 0D);
          else
            stmt.setDouble(17, q.getDayLowScaled());

          if (q.turnover < 0)
            stmt.setDouble(18, 0D);
          else
            stmt.setDouble(18, q.getTurnover());

          if (q.lotSize < 0)
            stmt.setDouble(19, 0D);
          else
            stmt.setDouble(19, q.lotSize);

          if (q.vwap < 0)
            stmt.setDouble(20, 0D);
          else
            stmt.setDouble(20, q.getVwap());

          if (q.bidVolume < 0)
            stmt.setDouble(21, 0D);
          else
            stmt.setDouble(21, q.getBidVolume());

          if (q.highestBid < 0)
            stmt.setDouble(22, 0D);
          else
            stmt.setDouble(22, q.getHighestBid());

            stmt.setTimestamp(23, new Timestamp(0));

          if (q.lowestAsk < 0)
            stmt.setDouble(24, 0D);
          else
            stmt.setDouble(24, q.getLowestAsk());

            stmt.setTimestamp(25, new Timestamp(0));

            stmt.setBoolean(26, false);

            stmt.setDouble(27, q.getOpenPrice());
            stmt.setDouble(28, q.getClosePrice());

          stmt.setDouble(29, q.getBidValue());
          stmt.setDouble(30, q.getAskValue());


          if (q.averageBid < 0)
            stmt.setDouble(31, 0D);
          else
            stmt.setDouble(31, q.getAverageBid());

          if (q.sequence < 0)
            stmt.setLong(32, 0);
          else
            stmt.setLong(32, q.sequence);


          if (q.bookValue < 0)
            stmt.setDouble(33, 0D);
          else
            stmt.setDouble(33, q.getBookValue());

          if (q.depthLevel < 0)
            stmt.setLong(34, 0);
          else
            stmt.setLong(34, q.depthLevel);

          if (q.bidCount < 0)
            stmt.setInt(35, 0);
          else
            stmt.setInt(35, q.bidCount);

          if (q.askCount < 0)
            stmt.setInt(36, 0);
          else
            stmt.setInt(36, q.askCount);

          if (q.bidQuantity < 0)
            stmt.setLong(37,  0);
          else
            stmt.setLong(37, q.bidQuantity);

          if (q.askQuantity < 0)
            stmt.setLong(38,  0);
          else
            stmt.setLong(38, q.askQuantity);

          if (q.bidTurnover < 0)
            stmt.setDouble(39, 0D);
          else
            stmt.setDouble(39, q.getBidTurnover());

          if (q.askTurnover < 0)
            stmt.setDouble(40, 0D);
          else
            stmt.setDouble(40, q.getAskTurnover());

          if (q.bidVwap < 0)
            stmt.setDouble(41, 0D);
          else
            stmt.setDouble(41, q.getBidVwap());

          if (q.askVwap < 0)
            stmt.setDouble(42, 0D);
          else
            stmt.setDouble(42, q.getAskVwap());

          if (q.bidAskRatio == Double.POSITIVE_INFINITY)
              stmt.setDouble(43, -1D);
            else
              stmt.setDouble(43, q.bidAskRatio);

          if (q.priceA < 0)
            stmt.setDouble(44, 0D);
          else
            stmt.setDouble(44, q.getPriceA());

		  if (q.priceB < 0)
            stmt.setDouble(45, 0D);
          else
            stmt.setDouble(45, q.getPriceB());

		  if (q.priceC < 0)
			stmt.setDouble(46, 0D);
		  else
			stmt.setDouble(46, q.getPriceC());

		  if (q.priceD < 0)
			stmt.setDouble(47, 0D);
		  else
			stmt.setDouble(47, q.getPriceD());
		  if (q.dayHigh < 0)
			stmt.setDouble(48, 0D);
		  else
			stmt.setDouble(48, q.getDayHigh());
		  stmt.setTimestamp(49, new Timestamp(parseDate(q.tag)));

		  if (q.highPrice < 0)
			stmt.setDouble(50, 0D);
		  else
			stmt.setDouble(50, q.getHighPrice());

		  stmt.setBoolean(51, true);

		  stmt.setLong(52, q.pendingTotal);

          if (q.weight < 0)
            stmt.setDouble(53, 0D);
          else
            stmt.setDouble(53, q.getWeight());

		  if (q.ytdChange < 0)
            stmt.setDouble(54, 0D);
          else
            stmt.setDouble(54, q.getYtdChange());

          if (q.limitPrice < 0)
            stmt.setDouble(55, 0D);
          else
            stmt.setDouble(55, q.getLimitPrice());

		  stmt.setString(56, q.memo);
		  stmt.setInt(57, q.limitCount);
		  stmt.setByte(58, q.status);
		  stmt.setString(59, q.comment);

		  // Executed without a commit, like the first path, and then nulled so finally skips it.
		  stmt.execute();
          stmt.close();
          stmt = null;
        }

        else {
			// Count existing rows to decide between insert and update
			pstmt =dbConnector.getConnection().prepareStatement("SELECT count(*) FROM ESP_TODAYS_SNAPSHOTS WHERE EXCHANGECODE=? AND SYMBOL=?");
			
			// If binding throws, a single space is bound instead, so the lookup matches rows keyed
			// by " " rather than failing.
			try{
			  pstmt.setString(1,exchangeCode);
			}
			catch(Exception e){
			  pstmt.setString(1," ");
			}
			try{
			  pstmt.setString(2,q.name);
			}
			catch(Exception e){
			  pstmt.setString(2," ");
			}
			rs= pstmt.executeQuery();
			// count(*) returns one row, so the loop leaves rowcn at that count; if two rows
			// already exist, rowcn is 2 and the UPDATE below rewrites both.
			while (rs.next()) {
			   rowcn=rs.getInt(1);
			}
			// pstmt is nulled so it can be reassigned below; rs is left set, so finally closes it
			// once more.
			try{
			   rs.close();
			   pstmt.close();
			   pstmt = null;
			}catch(Exception e){
			  e.printStackTrace();
			}

			// Zero means this exchange has no row yet for the symbol, so a full row is inserted;
			// otherwise the existing row is updated in place.
			if(rowcn==0){

					// The 60 listed columns pair with the placeholders purely by position, so the
					// column list and the setter indexes must change together.
					pstmt = dbConnector.getConnection().prepareStatement("INSERT INTO ESP_TODAYS_SNAPSHOTS (EXCHANGECODE, SYMBOL, SYMBOLSTATUS, "
					+ "TURNOVER, VOLUME, ASSETCLASS, LASTTRADETIME, LASTTRADEPRICE, LASTTRADEQUANTITY, TRADETICK, NOOFTRADES, HIGH, LOW, "
					+ "CHANGE, PERCENTCHANGED, PREVIOUSCLOSED, TODAYSOPEN, VWAP, AVGVOLUME, MINPRICE, MAXPRICE, HIGHPRICEOF52WEEKS, HIGHPRICEOF52WEEKSDATE, "
					+ "LOWPRICEOF52WEEKS, LOWPRICEOF52WEEKSDATE, IS52WEEKSCONSISTSOFLASTTRADE, PER, PBR, MARKETCAP, YIELD, BESTASKPRICE, BESTASKQUANTITY, "
					+ "BESTBIDPRICE, BESTBIDQUANTITY, NOOFBIDS, NOOFASKS, TOTALBIDQTY, TOTALASKQTY, HIGHASK, LOWBID, LASTASKPRICE, LASTBIDPRICE, BIDASKRATIO, "
					+ "SIMPLEAVGASK, WEIGHTEDAVGASK, SIMPLEAVGBID, WEIGHTEDAVGBID, TODAYSCLOSED, LASTTRADEDDATE, LASTTRADEDPRICE, UPDATED, LASTSEQUENCENO, LASTUPDATEDTIME, REF_PRICE, "
					+ "STRIKEPRICE, OPENINTEREST, EXPIRYDATE, OPTIONTYPE, INSTRUMENTTYPE, EQUITYSYMBOL )"
						+ "  VALUES (?,?,?,?,?,?,?,?,?,?, "
						+ "?,?,?,?,?,?,?,?,?,?, "
						+ "?,?,?,?,?,?,?,?,?,?, "
						+ "?,?,?,?,?,?,?,?,?,?, "
						+ "?,?,?,?,?,?,?,?,?,?, "
						+ "?,?,?,?,?,?,?,?,?,?)");


                        // Uses the same single-space fallback as the lookup, so the inserted key
                        // matches what the count query searched for.
                        try{
                          pstmt.setString(1,exchangeCode);
                        }
                        catch(Exception e){
                          pstmt.setString(1," ");
                        }

			try{
			  pstmt.setString(2, q.name);
			}
			catch(Exception e){
			  pstmt.setString(2," ");
			}
			  // Parameter 3, the third listed column, is always NULL on insert and is left out of
			  // the UPDATE entirely.
			  pstmt.setString(3, null);
			  if (q.price < 0)
				pstmt.setDouble(4, 0D);
			  else
				pstmt.setDouble(4, q.getPrice());

			  if (q.volume < 0)
				pstmt.setLong(5, 0);
			  else
				pstmt.setLong(5, q.volume);

			  pstmt.setInt(6,0);

                // Here a failure building the trade time stores the epoch instead of aborting the
                // insert.
                try{
                    pstmt.setTimestamp(7, new Timestamp(parseDateTime(this.snapshot.date, q.note)));
                  }
                  catch (Exception e){
                    pstmt.setTimestamp(7, new Timestamp(0));
                  }

			  if (q.lastPrice < 0)
				pstmt.setDouble(8, 0D);
			  else
				pstmt.setDouble(8, q.getLastPrice());

			  if (q.tradeCount < 0)
				pstmt.setLong(9, 0);
			  else
				pstmt.setLong(9, q.tradeCount);

                          // As on the tracing path, the trend is fixed to "*".
                          pstmt.setString(10, "*");
			  
			  if (q.quantity < 0)
				pstmt.setInt(11, 0);
			  else
				pstmt.setInt(11, q.quantity);

			  if (q.bestBid < 0)
				pstmt.setDouble(12, 0D);
			  else
				pstmt.setDouble(12, q.getBestBid());

			  if (q.bestAsk < 0)
				pstmt.setDouble(13, 0D);
			  else
				pstmt.setDouble(13, q.getBestAsk());

			  if (q.change == Double.POSITIVE_INFINITY)
				pstmt.setDouble(14, 0D);
			  else
				pstmt.setDouble(14, q.getChange());

			  if (q.changePercent == Double.POSITIVE_INFINITY)
				pstmt.setDouble(15, 0D);
			  else
				pstmt.setDouble(15, q.getChangePercent());

			  if (q.previousClose < 0)
				pstmt.setDouble(16, 0D);
			  else
				pstmt.setDouble(16, q.getPreviousClose());

			  if (q.dayLow < 0)
				pstmt.setDouble(17, 0D);
			  else
				pstmt.setDouble(17, q.getDayLowScaled());

			  if (q.turnover < 0)
				pstmt.setDouble(18, 0D);
			  else
				pstmt.setDouble(18, q.getTurnover());

			  if (q.lotSize < 0)
				pstmt.setDouble(19, 0D);
			  else
				pstmt.setDouble(19, q.lotSize);

			  if (q.vwap < 0)
				pstmt.setDouble(20, 0D);
			  else
				pstmt.setDouble(20, q.getVwap());

			  if (q.bidVolume < 0)
				pstmt.setDouble(21, 0D);
			  else
				pstmt.setDouble(21, q.getBidVolume());

			  if (q.highestBid < 0)
				pstmt.setDouble(22, 0D);
			  else
				pstmt.setDouble(22, q.getHighestBid());

				pstmt.setTimestamp(23, new Timestamp(0));

			  if (q.lowestAsk < 0)
				pstmt.setDouble(24, 0D);
			  else
				pstmt.setDouble(24, q.getLowestAsk());

				pstmt.setTimestamp(25, new Timestamp(0));

				pstmt.setBoolean(26, false);

				pstmt.setDouble(27, q.getOpenPrice());
				pstmt.setDouble(28, q.getClosePrice());

			  pstmt.setDouble(29, q.getBidValue());
			  pstmt.setDouble(30, q.getAskValue());


			  if (q.averageBid < 0)
				pstmt.setDouble(31, 0D);
			  else
				pstmt.setDouble(31, q.getAverageBid());

			  if (q.sequence < 0)
				pstmt.setLong(32, 0);
			  else
				pstmt.setLong(32, q.sequence);



			  if (q.bookValue < 0)
				pstmt.setDouble(33, 0D);
			  else
				pstmt.setDouble(33, q.getBookValue());

			  if (q.depthLevel < 0)
				pstmt.setLong(34, 0);
			  else
				pstmt.setLong(34, q.depthLevel);

			  if (q.bidCount < 0)
				pstmt.setInt(35, 0);
			  else
				pstmt.setInt(35, q.bidCount);

			  if (q.askCount < 0)
				pstmt.setInt(36, 0);
			  else
				pstmt.setInt(36, q.askCount);

			  if (q.bidQuantity < 0)
				pstmt.setLong(37,  0);
			  else
				pstmt.setLong(37, q.bidQuantity);

			  if (q.askQuantity < 0)
				pstmt.setLong(38,  0);
			  else
				pstmt.setLong(38, q.askQuantity);

			  if (q.bidTurnover < 0)
				pstmt.setDouble(39, 0D);
			  else
				pstmt.setDouble(39, q.getBidTurnover());

			  if (q.askTurnover < 0)
				pstmt.setDouble(40, 0D);
			  else
				pstmt.setDouble(40, q.getAskTurnover());

			  if (q.bidVwap < 0)
				pstmt.setDouble(41, 0D);
			  else
				pstmt.setDouble(41, q.getBidVwap());

			  if (q.askVwap < 0)
				pstmt.setDouble(42, 0D);
			  else
				pstmt.setDouble(42, q.getAskVwap());

			  if (q.bidAskRatio == Double.POSITIVE_INFINITY)
				  pstmt.setDouble(43, -1D);
				else
				  pstmt.setDouble(43, q.bidAskRatio);

			  if (q.priceA < 0)
				pstmt.setDouble(44, 0D);
			  else
				pstmt.setDouble(44, q.getPriceA());

			  if (q.priceB < 0)
				pstmt.setDouble(45, 0D);
			  else
				pstmt.setDouble(45, q.getPriceB());

			  if (q.priceC < 0)
				pstmt.setDouble(46, 0D);
			  else
				pstmt.setDouble(46, q.getPriceC());

			  if (q.priceD < 0)
				pstmt.setDouble(47, 0D);
			  else
				pstmt.setDouble(47, q.getPriceD());
			  if (q.dayHigh < 0)
				pstmt.setDouble(48, 0D);
			  else
				pstmt.setDouble(48, q.getDayHigh());

			  // Same epoch fallback for the date parsed from the tag.
			  try{
				   pstmt.setTimestamp(49, new Timestamp(parseDate(q.tag)));
			   }
			  catch (Exception e){
				  pstmt.setTimestamp(49, new Timestamp(0));
			   }

			  if (q.highPrice < 0)
				pstmt.setDouble(50, 0D);
			  else
				pstmt.setDouble(50, q.getHighPrice());


			  pstmt.setBoolean(51, true);

			  pstmt.setLong(52, q.pendingTotal);
			  
                          // Parameter 53 stamps the row with the server clock at insert time. The
                          // procedure paths have no such value, which is why weight, ytdChange,
                          // limitPrice, memo, limitCount, status and comment sit one index later
                          // here (54 to 60) than there (53 to 59).
                          try{
				   pstmt.setTimestamp(53, new Timestamp (System.currentTimeMillis()));
			   }
			  catch (Exception e){
				  pstmt.setTimestamp(53, new Timestamp(0));
			   }
 
			  if (q.weight < 0)
				pstmt.setDouble(54, 0D);
			  else
				pstmt.setDouble(54, q.getWeight());

			  if (q.ytdChange < 0)
				pstmt.setDouble(55, 0D);
			  else
				pstmt.setDouble(55, q.getYtdChange());

			  if (q.limitPrice < 0)
				pstmt.setDouble(56, 0D);
			  else
				pstmt.setDouble(56, q.getLimitPrice());

			  pstmt.setString(57, q.memo);
			  pstmt.setInt(58, q.limitCount);
			  pstmt.setByte(59, q.status);
			  pstmt.setString(60, q.comment);

			  // The insert is committed at once on the connector's connection, which commits all
			  // work pending on that connection.
			  pstmt.executeUpdate();

			  (dbConnector.getConnection()).commit();
			   // A failure while closing is ignored here without being printed.
			   try{
			   pstmt.close();
			   pstmt = null;
			}catch(Exception e){

			}

		}

        else {
          // The SET list has 57 placeholders and the WHERE key two more, 59 in all. Each SET index
          // is the insert index minus 3, since the exchange code and symbol move to the end and
          // parameter 3 drops out; for example price moves from 4 to 1 and the update stamp from
          // 53 to 50.
          pstmt = dbConnector.getConnection().prepareStatement("UPDATE ESP_TODAYS_SNAPSHOTS SET TURNOVER=?, VOLUME=?, ASSETCLASS=?, "
					   +    "LASTTRADETIME=?, LASTTRADEPRICE=?, LASTTRADEQUANTITY=?, TRADETICK=?, NOOFTRADES=?, "
                                           +    "HIGH=?, LOW=?, CHANGE=?, PERCENTCHANGED=?, PREVIOUSCLOSED=?, "    
                                           +    "TODAYSOPEN=?, VWAP=?, AVGVOLUME=?, MINPRICE=?, MAXPRICE=?, HIGHPRICEOF52WEEKS=?, "
				           +    "HIGHPRICEOF52WEEKSDATE=?, LOWPRICEOF52WEEKS=?, LOWPRICEOF52WEEKSDATE=?, IS52WEEKSCONSISTSOFLASTTRADE=?, "
					   +    "PER=?, PBR=?, MARKETCAP=?, YIELD=?, BESTASKPRICE=?, BESTASKQUANTITY=?, "
			                   +    "BESTBIDPRICE=?, BESTBIDQUANTITY=?, NOOFBIDS=?, NOOFASKS=?, TOTALBIDQTY=?, TOTALASKQTY=?, "
		                           +    "HIGHASK=?, LOWBID=?, LASTASKPRICE=?, LASTBIDPRICE=?, BIDASKRATIO=?, SIMPLEAVGASK=?, "
		 			   +    "WEIGHTEDAVGASK=?, SIMPLEAVGBID=?, WEIGHTEDAVGBID=?, TODAYSCLOSED=?, LASTTRADEDDATE=?, LASTTRADEDPRICE=?, UPDATED=?, "
			                   +    "LASTSEQUENCENO=?, LASTUPDATEDTIME=?, REF_PRICE=?, STRIKEPRICE=?, "
				           +    "OPENINTEREST=?, EXPIRYDATE=?, OPTIONTYPE=?, INSTRUMENTTYPE=?, EQUITYSYMBOL=? "
                                           +   " WHERE EXCHANGECODE =? AND SYMBOL =?");   

		  if (q.price < 0)
			pstmt.setDouble(1, 0D);
		  else
			pstmt.setDouble(1, q.getPrice());

		  if (q.volume < 0)
			pstmt.setLong(2, 0);
		  else
			pstmt.setLong(2, q.volume);

		  // Index 3 here matches insert index 6 and is always zero.
		  pstmt.setInt(3,0);
		  
		    // Unlike the insert path, a failing trade time here throws into the outer catch and
		    // the update is skipped.
		    pstmt.setTimestamp(4, new Timestamp(parseDateTime(this.snapshot.date, q.note)));

		  if (q.lastPrice < 0)
			pstmt.setDouble(5, 0D);
		  else
			pstmt.setDouble(5, q.getLastPrice());
		  
		  if (q.tradeCount < 0)
			pstmt.setLong(6, 0);
		  else
			pstmt.setLong(6, q.tradeCount);
		  
                  // The trend is fixed to "*" on the update as well.
                  pstmt.setString(7, "*");
                      		  
		  if (q.quantity < 0)
			pstmt.setInt(8, 0);
		  else
			pstmt.setInt(8, q.quantity);

		  if (q.bestBid < 0)
			pstmt.setDouble(9, 0D);
		  else
			pstmt.setDouble(9, q.getBestBid());

		  if (q.bestAsk < 0)
			pstmt.setDouble(10, 0D);
		  else
			pstmt.setDouble(10, q.getBestAsk());

		  if (q.change == Double.POSITIVE_INFINITY)
			pstmt.setDouble(11, 0D);
		  else
			pstmt.setDouble(11, q.getChange());

		  if (q.changePercent == Double.POSITIVE_INFINITY)
			pstmt.setDouble(12, 0D);
		  else
			pstmt.setDouble(12, q.getChangePercent());

		  if (q.previousClose < 0)
			pstmt.setDouble(13, 0D);
		  else
			pstmt.setDouble(13, q.getPreviousClose());

		  if (q.dayLow < 0)
			pstmt.setDouble(14, 0D);
		  else
			pstmt.setDouble(14, q.getDayLowScaled());

		  if (q.turnover < 0)
			pstmt.setDouble(15, 0D);
		  else
			pstmt.setDouble(15, q.getTurnover());

		  if (q.lotSize < 0)
			pstmt.setDouble(16, 0D);
		  else
			pstmt.setDouble(16, q.lotSize);

		  if (q.vwap < 0)
			pstmt.setDouble(17, 0D);
		  else
			pstmt.setDouble(17, q.getVwap());

			  if (q.bidVolume < 0)
			pstmt.setDouble(18, 0D);
		  else
			pstmt.setDouble(18, q.getBidVolume());

		  if (q.highestBid < 0)
			pstmt.setDouble(19, 0D);
		  else
			pstmt.setDouble(19, q.getHighestBid());

			pstmt.setTimestamp(20, new Timestamp(0));

		  if (q.lowestAsk < 0)
			pstmt.setDouble(21, 0D);
		  else
			pstmt.setDouble(21, q.getLowestAsk());

			pstmt.setTimestamp(22, new Timestamp(0));

			pstmt.setBoolean(23, false);

			pstmt.setDouble(24, q.getOpenPrice());
			pstmt.setDouble(25, q.getClosePrice());

		  pstmt.setDouble(26, q.getBidValue());
		  pstmt.setDouble(27, q.getAskValue());


		  if (q.averageBid < 0)
			pstmt.setDouble(28, 0D);
		  else
			pstmt.setDouble(28, q.getAverageBid());

		  if (q.sequence < 0)
			pstmt.setLong(29, 0);
		  else
			pstmt.setLong(29, q.sequence);



		  if (q.bookValue < 0)
			pstmt.setDouble(30, 0D);
		  else
			pstmt.setDouble(30, q.getBookValue());

		  if (q.depthLevel < 0)
			pstmt.setLong(31, 0);
		  else
			pstmt.setLong(31, q.depthLevel);

		  if (q.bidCount < 0)
			pstmt.setInt(32, 0);
		  else
			pstmt.setInt(32, q.bidCount);

		  if (q.askCount < 0)
			pstmt.setInt(33, 0);
		  else
			pstmt.setInt(33, q.askCount);

		  if (q.bidQuantity < 0)
			pstmt.setLong(34,  0);
		  else
			pstmt.setLong(34, q.bidQuantity);

		  if (q.askQuantity < 0)
			pstmt.setLong(35,  0);
		  else
			pstmt.setLong(35, q.askQuantity);

		  if (q.bidTurnover < 0)
			pstmt.setDouble(36, 0D);
		  else
			pstmt.setDouble(36, q.getBidTurnover());

		  if (q.askTurnover < 0)
			pstmt.setDouble(37, 0D);
		  else
			pstmt.setDouble(37, q.getAskTurnover());

		  if (q.bidVwap < 0)
			pstmt.setDouble(38, 0D);
		  else
			pstmt.setDouble(38, q.getBidVwap());

		  if (q.askVwap < 0)
			pstmt.setDouble(39, 0D);
		  else
			pstmt.setDouble(39, q.getAskVwap());

		  if (q.bidAskRatio == Double.POSITIVE_INFINITY)
			  pstmt.setDouble(40, -1D);
			else
			  pstmt.setDouble(40, q.bidAskRatio);

		  if (q.priceA < 0)
			pstmt.setDouble(41, 0D);
		  else
			pstmt.setDouble(41, q.getPriceA());

		  if (q.priceB < 0)
			pstmt.setDouble(42, 0D);
		  else
			pstmt.setDouble(42, q.getPriceB());

		  if (q.priceC < 0)
			pstmt.setDouble(43, 0D);
		  else
			pstmt.setDouble(43, q.getPriceC());

		  if (q.priceD < 0)
			pstmt.setDouble(44, 0D);
		  else
			pstmt.setDouble(44, q.getPriceD());
		  
                 if (q.dayHigh < 0)
			pstmt.setDouble(45, 0D);
		  else
			pstmt.setDouble(45, q.getDayHigh());
		  
                // There is no epoch fallback for the tag date on the update path either.
                pstmt.setTimestamp(46, new Timestamp(parseDate(q.tag)));


		  if (q.highPrice < 0)
			pstmt.setDouble(47, 0D);
		  else
			pstmt.setDouble(47, q.getHighPrice());


		  pstmt.setBoolean(48, true);

		  pstmt.setLong(49, q.pendingTotal);

                 // Every update refreshes this stamp with the current server time.
                 pstmt.setTimestamp(50, new Timestamp (System.currentTimeMillis()));

		  if (q.weight < 0)
			pstmt.setDouble(51, 0D);
		  else
			pstmt.setDouble(51, q.getWeight());

		  if (q.ytdChange < 0)
			pstmt.setDouble(52, 0D);
		  else
			pstmt.setDouble(52, q.getYtdChange());

		  if (q.limitPrice < 0)
			pstmt.setDouble(53, 0D);
		  else
			pstmt.setDouble(53, q.getLimitPrice());

		  pstmt.setString(54, q.memo);
		  pstmt.setInt(55, q.limitCount);
		  pstmt.setByte(56, q.status);
		  pstmt.setString(57, q.comment);
                  
                  // The key binds use the same " " fallback as the lookup, so the WHERE clause
                  // targets the rows the count found.
                  try{
			pstmt.setString(58,exchangeCode);
                      }
				  catch(Exception e){
					pstmt.setString(58," ");
				  }
                try{
				pstmt.setString(59,q.name);
				  }
				  catch(Exception e){
					pstmt.setString(59," ");
						  }
					


		  // The affected-row count this returns is ignored, so an update that matches no row
		  // raises no error.
		  pstmt.executeUpdate();

		  (dbConnector.getConnection()).commit();
			   try{
			   pstmt.close();

			   pstmt = null;
			}catch(Exception e){
			  e.printStackTrace();
			}


		}
      }
    }
    catch(Exception e) {
      // Any failure on any path, SQL or otherwise, lands here: it is printed, and the method
      // returns normally with only the work already executed in place.
      e.printStackTrace();
    }
    finally {
        // Closes whatever is still open after an early exit; handles closed on the normal path
        // were already nulled, except rs.
        try {
            if(rs != null)
               rs.close();

            if(stmt != null)
               stmt.close();

            if(pstmt != null)
               pstmt.close();
        }
        catch(SQLException ex) {
            ex.printStackTrace();
        }

        // Nulling these locals just before the method returns has no effect outside it.
        stmt = null;
	 pstmt=null;
	    rs=null;

    }
  }


    private final List<String> loadLanguages(String exc) {
        List l = new ArrayList();
        ResultSet rs = null;
        DbConnector con = AppConfig.getInstance().getListener().getPriceDb();
        CallableStatement pstmt = null;
        try {
            if (ServerConfig.billingEnabled) {
                pstmt = con.getConnection().prepareCall("{call GET_LANGUAGE_LIST_FOR_EXCHANGE(?,?) }");
                pstmt.setString(1, exc);
                // -10: cursor out parameter
                pstmt.registerOutParameter(2, -10);
                pstmt.executeQuery();
                rs = (ResultSet) pstmt.getObject(2);
            } else {
                pstmt = con.getConnection().prepareCall("{call GET_LANGUAGE_LIST_FOR_EXCHANGE(?) }");
                pstmt.setString(1, exc);
                rs = pstmt.executeQuery();
            }

            while (rs.next()) {
                String lang = rs.getString("LANGUAGE");
                l.add(lang.trim());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                rs.close();
            } catch (Exception ignore) {
            }
            try {
                pstmt.close();
            } catch (Exception ignore) {
            }
        }
        return l;
    }

    public void loadHistory(String exc) {
        if (ServerConfig.consoleOutputEnabled) {
            System.out.println("<EDS> Loading History From Files for " + exc);
        }

        File file = null;

        try {
            String[] files = listFiles("./zipfiles/archives/" + exc);

            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    archiveFiles.put(files[i].toLowerCase(), readFileBytes("./zipfiles/archives/" + exc.toLowerCase() + "/" + files[i].toLowerCase()));
                }
            }

            String[] ohlcFilesArray = listFiles("./zipfiles/ohlc/" + exc);

            if (ohlcFilesArray != null) {
                String today = formatTimestamp(System.currentTimeMillis());

                for (int i = 0; i < ohlcFilesArray.length; i++) {
                    if (isOhlcCurrent(ohlcFilesArray[i].toLowerCase(), today)) {
                        ohlcFiles.put(ohlcFilesArray[i].toLowerCase(), readFileBytes("./zipfiles/ohlc/" + exc.toLowerCase() + "/" + ohlcFilesArray[i].toLowerCase()));
                    } else {
                        File ohlcFile = new File("./zipfiles/ohlc/" + exc.toLowerCase() + "/" + ohlcFilesArray[i].toLowerCase());
                        if (ohlcFile.delete()) {
                            System.out.println("<EDS> " + ohlcFilesArray[i] + " file deleted");
                        } else {
                            System.out.println("<EDS> " + ohlcFilesArray[i] + " file not deleted");
                        }
                    }
                }
            }

            historyZip = readFileBytes("./zipfiles/history/" + exc.toLowerCase() + "/history.zip");
            recentHistoryZip = readFileBytes("./zipfiles/recenthistory/" + exc.toLowerCase() + "/recenthistory.zip");
            cashFlowZip = readFileBytes("./zipfiles/cashflow/" + exc.toLowerCase() + "/cashflow.zip");
            cashFlowSummaryZip = readFileBytes("./zipfiles/cfsummery/" + exc.toLowerCase() + "/" + "cfsummery.zip");
            avgIntradayVolumeZip = readFileBytes("./zipfiles/avgintradayvolume/" + exc.toLowerCase() + "/" + "avgintradayvolume.zip");
            symbolHistoryZip = readFileBytes("./zipfiles/symbolhistory/" + exc.toLowerCase() + "/" + "symbolhistory.zip");

            if (symbolHistoryZip != null) {
                loadSymbolHistoryFiles();
            }

            try {
                this.stockMasterVersion = Double.parseDouble((new String(readFileBytes("./zipfiles/stockmaster/" + exc.toLowerCase() + "/version.dll"))));
            } catch (Exception e) {
                this.stockMasterVersion = 0;
            }
            this.stockMasterZip = readFileBytes("./zipfiles/stockmaster/" + exc.toLowerCase() + "/stockmaster.zip");
            MarketDataCache.getInstance().setVersion(exc, (stockMasterVersion + ""));

            List languages = null;
            if (!ServerConfig.encryptionEnabled)
                languages = loadLanguages(exc);
            else if (ServerConfig.serverType != 9)
                languages = MarketDataCache.getInstance().getLanguageList();

            for (int i = 0; i < languages.size(); i++) {
                String lang = (String) languages.get(i);
                double langVersion = 0;
                try {
                    langVersion = Double.parseDouble((new String(readFileBytes("./zipfiles/stockmaster/" + exc.toLowerCase() + "/" + lang.toLowerCase() + "/version.dll"))));
                } catch (Exception e) {
                    // missing or unreadable version file leaves version 0
                }
                priceMap.put(lang.toUpperCase(), langVersion);
                binaryCache.put(lang.toUpperCase(), readFileBytes("./zipfiles/stockmaster/" + exc.toLowerCase() + "/" + lang.toLowerCase() + "/stockmaster_" + lang.toLowerCase() + ".zip"));
                MarketDataCache.getInstance().setVersion((exc + "_" + lang), (langVersion + ""));
            }


            System.out.println("<EDS> History files loaded for " + exc);

        } catch (Exception e) {
            // loading errors are ignored
        }
        file = null;
        if (ServerConfig.serverType != 5) {
            loadRecentOhlcDays();
        }
    }

    private final void loadCurrentHistory() {
        if (ServerConfig.consoleOutputEnabled) {
            System.out.println("<EDS> Loading History From Files for " + this.exchangeCode);
        }
        File file = null;
        try {
            String[] files = listFiles("./zipfiles/archives/" + this.exchangeCode);
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    archiveFiles.put(files[i].toLowerCase(), readFileBytes("./zipfiles/archives/" + this.exchangeCode.toLowerCase() + "/" + files[i].toLowerCase()));
                }
            }
            String[] ohlcFilesArray = listFiles("./zipfiles/ohlc/" + exchangeCode);

            if (ohlcFilesArray != null) {
                String today = formatTimestamp(System.currentTimeMillis());

                for (int i = 0; i < ohlcFilesArray.length; i++) {
                    if (isOhlcCurrent(ohlcFilesArray[i].toLowerCase(), today)) {
                        ohlcFiles.put(ohlcFilesArray[i].toLowerCase(), readFileBytes("./zipfiles/ohlc/" + exchangeCode.toLowerCase() + "/" + ohlcFilesArray[i].toLowerCase()));
                    } else {
                        File ohlcFile = new File("./zipfiles/ohlc/" + exchangeCode.toLowerCase() + "/" + ohlcFilesArray[i].toLowerCase());
                        if (ohlcFile.delete()) {
                            System.out.println("<EDS> " + ohlcFilesArray[i] + " file deleted");
                        } else {
                            System.out.println("<EDS> " + ohlcFilesArray[i] + " file not deleted");
                        }
                    }
                }
            }

            this.historyZip = readFileBytes("./zipfiles/history/" + exchangeCode.toLowerCase() + "/history.zip");
            this.recentHistoryZip = readFileBytes("./zipfiles/recenthistory/" + exchangeCode.toLowerCase() + "/recenthistory.zip");
            this.cashFlowZip = readFileBytes("./zipfiles/cashflow/" + exchangeCode.toLowerCase() + "/cashflow.zip");
            this.cashFlowSummaryZip = readFileBytes("./zipfiles/cfsummery/" + exchangeCode.toLowerCase() + "/" + "cfsummery.zip");
            try {
                this.stockMasterVersion = Double.parseDouble((new String(readFileBytes("./zipfiles/stockmaster/" + exchangeCode.toLowerCase() + "/version.dll"))));
            } catch (Exception e) {
                this.stockMasterVersion = 0;
            }
            this.stockMasterZip = readFileBytes("./zipfiles/stockmaster/" + exchangeCode.toLowerCase() + "/stockmaster.zip");
            MarketDataCache.getInstance().setVersion(this.exchangeCode, (stockMasterVersion + ""));
            List languages = null;
            if (!ServerConfig.encryptionEnabled)
                languages = loadLanguages(this.exchangeCode);
            else if (ServerConfig.serverType != 9)
                languages = MarketDataCache.getInstance().getLanguageList();

            for (int i = 0; i < languages.size(); i++) {
                String lang = (String) languages.get(i);
                double langVersion = 0;
                try {
                    langVersion = Double.parseDouble((new String(readFileBytes("./zipfiles/stockmaster/" + exchangeCode.toLowerCase() + "/" + lang.toLowerCase() + "/version.dll"))));
                } catch (Exception e) {
                    // missing or unreadable version file leaves version 0
                }
                priceMap.put(lang.toUpperCase(), langVersion);
                binaryCache.put(lang.toUpperCase(), readFileBytes("./zipfiles/stockmaster/" + exchangeCode.toLowerCase() + "/" + lang.toLowerCase() + "/stockmaster_" + lang.toLowerCase() + ".zip"));
                MarketDataCache.getInstance().setVersion((exchangeCode + "_" + lang), (langVersion + ""));
            }

            if (ServerConfig.consoleOutputEnabled) {
                System.out.println("<EDS> History files loaded for " + this.exchangeCode);
            }
        } catch (Exception e) {
            // loading errors are ignored
        }
        file = null;
    }

    private final boolean isOhlcCurrent(String fileName, String currentDate) {
        File f = null;
        Calendar fc = null;
        Calendar cc = null;
        int ping = ServerConfig.ohlcFileCount;
        try {
            fc = Calendar.getInstance();
            fc.set(Integer.parseInt(fileName.substring(0, 4)), Integer.parseInt(fileName.substring(4, 6)) - 1, Integer.parseInt(fileName.substring(6, 8)));
            cc = Calendar.getInstance();
            cc.set(Integer.parseInt(currentDate.substring(0, 4)), Integer.parseInt(currentDate.substring(4, 6)) - 1, Integer.parseInt(currentDate.substring(6, 8)));
            cc.add(Calendar.DATE, -ping);
            if (cc.getTime().compareTo(fc.getTime()) > 0) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void reloadStockMaster(String exchange) {
        LogManager.logClient("<ExchangeDataStore> Reloading StockMaster File for " + exchange);
        try {
            this.stockMasterVersion = Double.parseDouble((new String(readFileBytes("./zipfiles/stockmaster/" + exchange.toLowerCase() + "/version.dll"))));

        } catch (Exception e) {
            this.stockMasterVersion = 0;
        }
        this.stockMasterZip = readFileBytes("./zipfiles/stockmaster/" + exchange.toLowerCase() + "/stockmaster.zip");
        MarketDataCache.getInstance().setVersion(exchange, stockMasterVersion + "");
        List languages = loadLanguages(this.exchangeCode);
        for (int i = 0; i < languages.size(); i++) {
            String lang = (String) languages.get(i);
            double langVersion = 0;
            try {
                langVersion = Double.parseDouble((new String(readFileBytes("./zipfiles/stockmaster/" + exchangeCode.toLowerCase() + "/" + lang.toLowerCase() + "/version.dll"))));
            } catch (Exception e) {
                // missing or unreadable version file leaves version 0
            }
            priceMap.put(lang.toUpperCase(), langVersion);
            binaryCache.put(lang.toUpperCase(), readFileBytes("./zipfiles/stockmaster/" + exchangeCode.toLowerCase() + "/" + lang.toLowerCase() + "/stockmaster_" + lang.toLowerCase() + ".zip"));
            MarketDataCache.getInstance().setVersion((exchangeCode + "_" + lang), langVersion + "");
        }
        LogManager.logClient("<ExchangeDataStore> Reloading StockMaster File for " + exchange + " completed!");
    }

    public void checkArchiveFiles(String[] hashTableData) {

        if (ServerConfig.encryptionEnabled)
            if (ServerConfig.serverType == 9)
                return;

        String[] line = null;
        int count = 0;
        byte[] data = null;
        int size = 0;
        try {
            for (int i = 1; i < hashTableData.length; i++) {
                line = hashTableData[i].split(",");
                data = (byte[]) (archiveFiles.get(line[0].toLowerCase()));
                size = Integer.parseInt(line[1]);
                if ((data == null) || (data.length != size)) {
                    FileRequestProcessor.getInstance().enqueue(this.exchangeCode, "51\u0002" + this.exchangeCode + "\u0019" + line[0]);
                }
                line = null;
                data = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        line = null;
        data = null;
    }


    public void checkOhlcFiles(String[] hashTableData) {

        if (ServerConfig.encryptionEnabled)
            if (ServerConfig.serverType == 9)
                return;

        String[] line = null;
        int count = 0;
        byte[] data = null;
        String key = null;
        Hashtable temp = new Hashtable();
        int size = 0;
        for (int i = 1; i < hashTableData.length; i++) {
            line = hashTableData[i].split(",");
            try {
                size = Integer.parseInt(line[1]);
            } catch (NumberFormatException nfe) {
                size = 0;
            }
            temp.put(line[0].trim().toLowerCase(), size);
            line = null;
        }
        line = null;

        Vector keys = new Vector(temp.keySet());
        Collections.sort(keys, new ReverseStringComparator());
        Enumeration e = keys.elements();

        key = null;
        Object value = null;
        while (e.hasMoreElements()) {
            try {
                key = (String) e.nextElement();
                data = (byte[]) (ohlcFiles.get(key));
                size = ((Integer) temp.get(key)).intValue();
                if ((data == null) || (data.length != size)) {
                    LogManager.logServer("< EDS > Requesting OHLC file : " + key);
                    FileRequestProcessor.getInstance().enqueue(this.exchangeCode, "511\u0002" + this.exchangeCode + "\u0019" + key);
                }
                data = null;
                value = null;
                count = count + 1;

                // at instance level 0 only a limited number of files is checked
                if (ServerConfig.scmLevel == 0 && count == ServerConfig.ohlcFileCount) {
                    LogManager.logServer("< Break OHLC > scm Level count = " + ServerConfig.scmLevel + ":" + count);
                    break;
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                continue;
            }
        }
        line = null;
        data = null;
        key = null;
        value = null;
    }

    public void sendTradeSummary(ClientConnection cc) {
        TextBuffer buffer = null;
        try {
            if (payload != null) {
                buffer = new TextBuffer();
                buffer.append("z");
                buffer.append(Short.valueOf((short) 71));
                buffer.append("\u0002");
                buffer.append(exchangeCode);
                synchronized (cc) {
                    if (cc.getClientType() == 8)
                        cc.writeFrame(buffer.toString());
                    cc.sendZipRaw(payload.length, payload, "sendTradeSummary for " + exchangeCode, 71, this.exchangeCode);
                    cc.sendZipRaw(0, null, "sendTradeSummary", 71, this.exchangeCode);
                }
            } else {
                synchronized (cc) {
                    cc.sendZipRaw(0, null, "sendTradeSummary", 71, this.exchangeCode);
                }
            }
        } catch (Exception e) {
            synchronized (cc) {
                cc.sendZipRaw(0, null, "sendTradeSummary", 71, this.exchangeCode);
            }
        }
        buffer = null;
    }

    public void sendArchiveFile(ClientConnection cc, String fileName) {
        TextBuffer buffer = new TextBuffer();
        try {
            byte[] data = (byte[]) (archiveFiles.get(fileName));
            if (data != null) {
                buffer.append("z");
                buffer.append(Short.valueOf((short) 51));
                buffer.append("\u0002");
                buffer.append(this.exchangeCode);
                buffer.append("\u0019");
                buffer.append(fileName);
                buffer.append("\u0019");
                buffer.append(Integer.valueOf(data.length));
                synchronized (cc) {
                    if (cc.getClientType() == 8)
                        cc.writeFrame(buffer.toString());
                    cc.sendZipRaw(data.length, data, "sendArchiveFile for " + this.exchangeCode + "," + fileName, 51, this.exchangeCode);
                    cc.sendZipRaw(0, data, "sendArchiveFile", 51, this.exchangeCode);
                }
            } else {
                synchronized (cc) {
                    cc.sendZipRaw(0, data, "sendArchiveFile", 51, this.exchangeCode);
                }
            }
        } catch (Exception e) {
            synchronized (cc) {
                cc.sendZipRaw(0, null, "sendArchiveFile", 51, this.exchangeCode);
            }
        }
        buffer = null;
    }

    public void sendOhlcFile(ClientConnection cc, String fileName) {
        TextBuffer buffer = new TextBuffer();
        try {
            byte[] data = (byte[]) (ohlcFiles.get(fileName));
            if (data != null) {
                buffer.append("z");
                buffer.append(Short.valueOf((short) 511));
                buffer.append("\u0002");
                buffer.append(this.exchangeCode);
                buffer.append("\u0019");
                buffer.append(fileName);
                buffer.append("\u0019");
                buffer.append(Integer.valueOf(data.length));
                synchronized (cc) {
                    if (cc.getClientType() == 8)
                        cc.writeFrame(buffer.toString());
                    cc.sendZipRaw(data.length, data, "sendOHLCFile for " + this.exchangeCode, 511, this.exchangeCode);
                    cc.sendZipRaw(0, data, "sendOHLCFile", 511, this.exchangeCode);
                }
            } else {
                synchronized (cc) {
                    cc.sendZipRaw(0, data, "sendOHLCFile", 511, this.exchangeCode);
                }
            }
        } catch (Exception e) {
            synchronized (cc) {
                cc.sendZipRaw(0, null, "sendOHLCFile", 511, this.exchangeCode);
            }
        }
        buffer = null;
    }

    public void storeReceivedFile(byte[] data, int messageType, String name, String language) {
        storeReceivedFile(data, messageType, name, exchangeCode, language);
    }

    private static boolean isWithinFolder(String base, String dir, String name) {
        if (name == null) {
            return false;
        }
        try {
            File baseDir = new File(base).getCanonicalFile();
            File target = new File(new File(base, dir), name).getCanonicalFile();
            return !target.equals(baseDir) && target.toPath().startsWith(baseDir.toPath());
        } catch (IOException e) {
            return false;
        }
    }

    /*
     * Holds one exchange's quote state and feeds it from two sources: bulk loads from the price
     * database and per-security text updates. Each loader queries one table filtered by exchangeCode
     * and scales price columns by a per-symbol decimal factor. It encodes each row and adds it to the
     * shared QueueManager as an ItemRecord of type 1. The update methods find or create entries in the stocks
     * and depthLists tables, keyed by security or order id, and apply the split field values. They
     * then either post an encoded delta or return a AlertRule, and routeUpdate and routeQuote choose
     * the builder from stockType. extractArchive separately re-packs a zip archive on disk into one
     * small zip per entry.
     */
    // Loading of investors, indices and stocks from the price database, archive extraction, and
    // stock, quote and depth updates.


    // Re-packs every entry of the archive into its own zip file below rootPath/instrumentType[/exchange].
    private final void extractArchive(String rootPath, String instrumentType, String exchange, File archiveFile, String targetDate) {
        // A null archive makes the whole method a no-op.
        if (archiveFile == null) return;
        ZipInputStream reader = null;
        FileOutputStream fileWriter = null;

        String outputFileName = null;
        String groupFileName = null;
        String entryName = null;

        // All path parts are lowercased, so output always goes under the lowercase form of the
        // given root, type and exchange.
        rootPath = rootPath.toLowerCase();
        if (instrumentType != null) instrumentType = instrumentType.toLowerCase();
        if (exchange != null) exchange = exchange.toLowerCase();

        // File.delete only removes an empty directory, so a folder that still holds files stays,
        // and its files are overwritten one by one below; any exception here is ignored.
        try {
            File oldDirectory;
            if (exchange == null) {
                oldDirectory = new File(rootPath + "/" + instrumentType);
            } else {
                oldDirectory = new File(rootPath + "/" + instrumentType + "/" + exchange);
            }
            oldDirectory.delete();
        } catch (Exception e1) {}
        // After the first entry this array is swapped for the previous compressed bytes, so the
        // chunk size used by later reads varies from entry to entry.
        byte[] readBuffer = new byte[1024];
        ZipOutputStream archiveWriter;
        ByteArrayOutputStream archiveBuffer;

        try {
            reader = new ZipInputStream(new FileInputStream(archiveFile));
            ZipEntry entry = null;
            int bytesRead = 0;

            while (true) {
                try {
                    // The loop ends only when there are no more entries; failures inside one entry
                    // are caught below so the remaining entries are still processed.
                    if ((entry = reader.getNextEntry()) == null) break;
                    archiveBuffer = new ByteArrayOutputStream();
                    archiveWriter = new ZipOutputStream(archiveBuffer);
                    // Level 9 is maximum compression, and method 8 is ZipOutputStream.DEFLATED.
                    archiveWriter.setLevel(9);
                    archiveWriter.setMethod(8);
                    entryName = entry.getName();
                    // Only the last path component is kept, so folders inside the archive are
                    // flattened; two entries with the same file name in different folders write
                    // the same output file, and the later one wins.
                    outputFileName = new File(entryName).getName();
                    groupFileName = outputFileName;
                    int dotIndex = outputFileName.indexOf(".");
                    // With targetDate the inner entry name is the base name before the first dot
                    // plus targetDate, so "prices.txt" with "_T" becomes "prices_T". Without
                    // targetDate every inner entry is named "data".
                    if (targetDate != null) {
                        if (dotIndex > 0) archiveWriter.putNextEntry(new ZipEntry(outputFileName.substring(0, dotIndex) + targetDate));
                        else archiveWriter.putNextEntry(new ZipEntry(outputFileName + targetDate));
                    } else {
                        archiveWriter.putNextEntry(new ZipEntry("data"));
                    }
                    // "prices.txt" gives "prices.zip". A name with no dot, or one whose only dot
                    // comes first (dotIndex 0), keeps its name unchanged with no .zip suffix.
                    if (dotIndex > 0) groupFileName = outputFileName.substring(0, dotIndex) + ".zip";
                    // The first attempt fails when the target folders do not exist yet; the
                    // fallback creates the whole folder chain and then retries once.
                    try {
                        if (exchange == null) fileWriter = new FileOutputStream(rootPath + "/" + instrumentType + "/" + groupFileName, false);
                        else fileWriter = new FileOutputStream(rootPath + "/" + instrumentType + "/" + exchange + "/" + groupFileName, false);
                    } catch (Exception e) {
                        try {
                            try { new File(rootPath).mkdirs(); } catch (Exception e2) {}
                            try { new File(rootPath + "/" + instrumentType).mkdirs(); } catch (Exception e4) {}
                            if (exchange != null) try { new File(rootPath + "/" + instrumentType + "/" + exchange).mkdirs(); } catch (Exception e5) {}
                            if (exchange == null) fileWriter = new FileOutputStream(rootPath + "/" + instrumentType + "/" + groupFileName, false);
                            else fileWriter = new FileOutputStream(rootPath + "/" + instrumentType + "/" + exchange + "/" + groupFileName, false);
                        } catch (Exception e1) {
                            // If the retry also fails, fileWriter stays null, the write below
                            // throws, and the per-entry catch skips this entry.
                            fileWriter = null;
                        }
                    }
                    // The read returns -1 at the end of the current entry, not the end of the
                    // file, so only this entry's bytes are copied.
                    while ((bytesRead = reader.read(readBuffer)) != -1) {
                        archiveWriter.write(readBuffer, 0, bytesRead);
                    }
                    // The order matters: finish writes the zip central directory into
                    // archiveBuffer, so toByteArray must come after it or the saved file would
                    // lack its trailer.
                    archiveWriter.closeEntry();
                    archiveWriter.flush();
                    archiveWriter.finish();
                    reader.closeEntry();
                    readBuffer = archiveBuffer.toByteArray();
                    archiveWriter.close();
                    // The file was opened with append set to false, so an existing group file is
                    // replaced by this single write.
                    fileWriter.write(readBuffer);
                    fileWriter.close();
                    entry = null;
                    archiveBuffer = null;
                    entryName = null;
                    outputFileName = null;
                    groupFileName = null;
                    archiveWriter = null;
                    fileWriter = null;
                } catch (Exception e) {

                }
                // This pause runs after every entry, whether the entry succeeded or failed.
                pause(100);
                entry = null;
            }
            // Reached only when the entry loop ends normally.
            reader.close();
            entry = null;
            reader = null;
        } catch (Exception e2) {

        }
        reader = null;
        fileWriter = null;
        readBuffer = null;
        outputFileName = null;
        groupFileName = null;
        archiveBuffer = null;
        archiveWriter = null;
    }

    /**
     * The first record becomes the snapshot itself. Later records always overwrite value, but fill
     * id only while it is still -1 and detail only while it is still null. Example: snapshot {id
     * -1, detail null} merged with {id 7, detail "d"} gives {id 7, detail "d"}; a later record
     * with id 9 leaves id at 7.
     */
    public void mergeInfo(CodedRecord r) {
        if (snapshot == null) {
            snapshot = r;
        } else {
            if (snapshot.sequence == -1) {
                snapshot.sequence = r.sequence;
            }
            snapshot.date = r.date;
            if (snapshot.notes == null) {
                snapshot.notes = r.notes;
            }
        }
    }

    /**
     * Streams every investor row for exchangeCode to the broadcast queue. Each row's six values
     * are scaled by the decimal factor of its investor type. The connection comes from the
     * listener and is only dropped, never closed, here; only the statement and result set are
     * closed.
     */
    private final void loadInvestors() {
        DbConnector connection;
        PreparedStatement stmt = null;
        ResultSet resultSet = null;
        InvestorFlow flow = null;
        String investorType = null;
        int decimalFactor = -1;
        int count = 0;
        // Progress is printed only when ServerConfig.consoleOutputEnabled is on.
        if (ServerConfig.consoleOutputEnabled) System.out.println("<EDS> Load Investors: " + exchangeCode);
        connection = AppConfig.getInstance().getListener().getPriceDb();
        try {
            stmt = connection.getConnection().prepareStatement("SELECT * FROM ESP_INVESTORS WHERE EXCHANGECODE = ?");
            stmt.setString(1, exchangeCode);
            resultSet = stmt.executeQuery();
            while (resultSet.next()) {
                // A null column makes trim throw; the outer catch then ends the whole load, so
                // rows after the failing one are not sent.
                investorType = resultSet.getString("INVESTOR_TYPE").trim();
                decimalFactor = getDecimalFactor(investorType);
                flow = new InvestorFlow();
                flow.code = resultSet.getString("EXCHANGECODE").trim();
                flow.investorType = investorType;
                // Scaling example: BUY_VAL 12.5 with a factor of 100 gives 1250.0.
                flow.buyValue = resultSet.getFloat("BUY_VAL") * decimalFactor;
                flow.sellValue = resultSet.getFloat("SELL_VAL") * decimalFactor;
                flow.netValue = resultSet.getFloat("NET_VAL") * decimalFactor;
                flow.buyPercentage = resultSet.getFloat("BUY_PERC") * decimalFactor;
                flow.sellPercentage = resultSet.getFloat("SELL_PERC") * decimalFactor;
                flow.totalPercentage = resultSet.getFloat("TOT_PERC") * decimalFactor;
                QueueManager.getInstance().enqueue(new ItemRecord(1, null, null, flow.encode(null), 0));
                investorType = null;
                flow = null;
                decimalFactor = -1;
                // This shared static counter is bumped once for each item queued, as in the other
                // loaders.
                ClientRequestHandler.errorCount++;
                count++;
            }
            if (ServerConfig.consoleOutputEnabled) System.out.println("<EDS> Investors Loaded : " + count);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            connection = null;
            try {
                resultSet.close();
            } catch (Exception e) {

            }
            resultSet = null;
            try {
                stmt.close();
            } catch (Exception e) {

            }
            stmt = null;
            investorType = null;
            flow = null;
            connection = null;
            count = 0;
            decimalFactor = -1;
        }
    }

    /**
     * Follows the same pattern as loadInvestors, for index rows. The factor is looked up by the
     * index SYMBOL and passed to the MarketQuote constructor as well.
     */
    private final void loadIndices() {
        DbConnector connection;
        MarketQuote index = null;

        PreparedStatement stmt = null;
        ResultSet resultSet = null;
        int decimalFactor = -1;
        int count = 0;

        if (ServerConfig.consoleOutputEnabled) System.out.println("<EDS> Load Indicies: " + exchangeCode);
        connection = AppConfig.getInstance().getListener().getPriceDb();
        try {
            stmt = connection.getConnection().prepareStatement("SELECT * FROM ESP_INDICIES WHERE EXCHANGECODE = ?");
            stmt.setString(1, exchangeCode);

            resultSet = stmt.executeQuery();
            String symbol = null;
            while (resultSet.next()) {
                symbol = resultSet.getString("SYMBOL").trim();
                decimalFactor = getDecimalFactor(symbol);
                index = new MarketQuote(decimalFactor);
                // The exchange code goes into symbol and the index symbol into code. Each column
                // below lands in the field shown, whatever its name suggests, and VOLUME is the
                // only unscaled value.
                index.symbol = resultSet.getString("EXCHANGECODE").trim();
                index.code = symbol;
                index.open = resultSet.getFloat("INDEXVALUE") * decimalFactor;
                index.high = resultSet.getFloat("TODAYINTINDEX") * decimalFactor;
                index.low = resultSet.getFloat("ADVPREVCLOSEIDXVAL") * decimalFactor;
                index.ceiling = resultSet.getFloat("NETCHANGE") * decimalFactor;
                index.floor = resultSet.getFloat("PERCE_CHANGE") * decimalFactor;
                index.lowerBound = resultSet.getFloat("HIGH") * decimalFactor;
                index.upperBound = resultSet.getFloat("LOW") * decimalFactor;
                index.count = resultSet.getInt("VOLUME");
                index.total = resultSet.getFloat("TURNOVER") * decimalFactor;
                // Index rows are encoded with type 4 and queued as broadcast type 1, like the
                // other loaders.
                QueueManager.getInstance().enqueue(new ItemRecord(1, null, null, index.encode(4, null, true, true), 0));
                symbol = null;
                index = null;
                decimalFactor = -1;
                ClientRequestHandler.errorCount++;
                count++;
            }

            if (ServerConfig.consoleOutputEnabled) System.out.println("<EDS> Indicies Loaded : " + count);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            connection = null;
            try {
                resultSet.close();
            } catch (Exception e) {

            }
            resultSet = null;
            try {
                stmt.close();
            } catch (Exception e) {

            }
            stmt = null;
            index = null;
            decimalFactor = -1;
            connection = null;
            count = 0;
        }
    }

    /**
     * Applies one text update to a stock and publishes it. A stock seen for the first time is
     * created, stored and sent with forcePostEvent. For a known stock, a clone taken before the
     * change lets encodeDelta compare old and new, and the result goes out with postEvent.
     */
    private final void updateStock2(int stockType, String securityId, int securityType, String values, int dictionaryId, String securityElementId) {
        try {
            // Hashtable does not accept null keys, so a null id must return before the lookup.
            if (securityId == null) return;

            StockQuote currentStock = (StockQuote) stocks.get(securityId);
            StockQuote previousStock = null;

            if (currentStock == null) {
                currentStock = new StockQuote(exchangeCode, market, securityId, dictionaryId);
                ((Hashtable) stocks).put(securityId, currentStock);
            } else {
                // The clone must be taken before status and fields change, so that it holds the
                // pre-update state.
                previousStock = (StockQuote) currentStock.clone();
            }
            currentStock.status = (byte) securityType;
            // String.split drops trailing empty strings, so empty fields at the end of the message
            // are not passed on; a null values string throws and is caught below.
            currentStock.applyFields(stockType, values.split("\u0019"));

            // On any port other than 9 the change is encoded and posted as text; on port 9 the
            // live StockQuote object is dispatched instead.
            if (ServerConfig.serverType != 9) {
                String encodedValue = currentStock.encodeDelta(previousStock, 3, ServerConfig.includeKeyFields, false);
                // Clearing the local only; the entry stays in stocks.
                currentStock = null;
                // A null encoding means nothing is posted for this update.
                if (encodedValue != null) {
                    if (previousStock == null) {
                        forcePostEvent(3, exchangeCode, securityId, encodedValue, 0, securityElementId, securityType);
                    } else {
                        postEvent(3, exchangeCode, securityId, encodedValue, 0, securityElementId, securityType);
                    }
                }
            } else {
                dispatchEvent(3, currentStock);
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
        securityId = null;
        values = null;
        securityElementId = null;
    }

    /**
     * Loads every active snapshot row for exchangeCode, builds a full StockQuote and queues it for
     * broadcast. Each row has its own try, so a bad row is logged and skipped while the rest
     * continue. The loaded quotes are not stored in the stocks table.
     */
    private final void loadStocks() {
        if (ServerConfig.consoleOutputEnabled) System.out.println("<EDS> Loading Stocks :" + exchangeCode);
        DbConnector connection = AppConfig.getInstance().getListener().getPriceDb();
        StockQuote stock = null;
        PreparedStatement stmt = null;
        ResultSet resultSet = null;
        String symbol = null;
        String investorType = null;
        // time, investorType and status are not reset between rows, so when one of their reads
        // fails the value from earlier is used. A missing LASTTRADEDDATE, for instance, formats
        // this row's LASTTRADETIME into tag.
        long time = -1;
        int count = 0;
        int decimalFactor = -1;

        int buyQuantity = 0;
        double buyValue = 0;
        long buyVolume = 0;

        int sellQuantity = 0;
        double sellValue = 0;
        long sellVolume = 0;

        byte status = -1;
        try {
            // Only rows with IS_ACTIVE = 1 are loaded.
            stmt = connection.getConnection().prepareStatement("SELECT * FROM ESP_TODAYS_SNAPSHOTS WHERE EXCHANGECODE = ? "
                    + "AND IS_ACTIVE = 1");
            stmt.setString(1, exchangeCode);
            resultSet = stmt.executeQuery();

            while (resultSet.next()) {
                try {
                    symbol = resultSet.getString("SYMBOL").trim();
                    try {
                        // EQUITYSYMBOL is optional; it feeds the decimal factor lookup and becomes
                        // stock.comment.
                        investorType = resultSet.getString("EQUITYSYMBOL").trim();
                    } catch (Exception e) {

                    }

                    try {
                        status = resultSet.getByte("INSTRUMENTTYPE");
                    } catch (SQLException se) {

                    }
                    // The factor depends on the symbol, the equity symbol and the instrument type
                    // together.
                    decimalFactor = getDecimalFactorFor(symbol, investorType, status);
                    stock = new StockQuote(decimalFactor);
                    stock.symbol = resultSet.getString("EXCHANGECODE").trim();
                    stock.name = symbol;

                    try {
                        if (symbols.size() > 0) {
                            ResourceEntry symbolItem = (ResourceEntry) symbols.get(stock.name);
                            if (symbolItem != null) {
                                stock.code = symbolItem.extra;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Columns read without their own try are required: if any is missing or null,
                    // the whole row is dropped by the per-row catch.
                    stock.volume = resultSet.getLong("VOLUME");
                    stock.price = resultSet.getDouble("TURNOVER") * decimalFactor;

                    // A null LASTTRADETIME throws here and drops the row; note is set only for
                    // times after the epoch.
                    time = resultSet.getTimestamp("LASTTRADETIME").getTime();
                    if (time > 0) {
                        stock.note = timeFormat.format(new Date(time));
                    }
                    // The float cast applies to the column value before the multiply. Example:
                    // 12.345 with a factor of 1000 gives about 12345.0 in float precision.
                    stock.lastPrice = (float) resultSet.getDouble("LASTTRADEPRICE") * decimalFactor;
                    stock.tradeCount = (int) resultSet.getLong("LASTTRADEQUANTITY");
                    stock.quantity = resultSet.getInt("NOOFTRADES");
                    stock.bestBid = (float) resultSet.getDouble("HIGH") * decimalFactor;
                    stock.bestAsk = (float) resultSet.getDouble("LOW") * decimalFactor;
                    stock.change = (float) resultSet.getDouble("CHANGE") * decimalFactor;
                    stock.changePercent = (float) resultSet.getDouble("PERCENTCHANGED") * decimalFactor;
                    stock.previousClose = (float) resultSet.getDouble("PREVIOUSCLOSED") * decimalFactor;
                    stock.dayHigh = (float) resultSet.getDouble("TODAYSCLOSED") * decimalFactor;
                    stock.dayLow = (float) resultSet.getDouble("TODAYSOPEN") * decimalFactor;
                    // The cast here applies to the long before scaling, so AVGVOLUME is cut to int
                    // first, and a value above Integer.MAX_VALUE wraps before it is multiplied.
                    stock.lotSize = (int) resultSet.getLong("AVGVOLUME") * decimalFactor;
                    stock.turnover = (float) resultSet.getDouble("VWAP") * decimalFactor;
                    stock.vwap = (float) resultSet.getDouble("MINPRICE") * decimalFactor;

                    stock.bidVolume = (float) resultSet.getDouble("MAXPRICE") * decimalFactor;
                    stock.highestBid = (float) resultSet.getDouble("HIGHPRICEOF52WEEKS") * decimalFactor;
                    stock.lowestAsk = (float) resultSet.getDouble("LOWPRICEOF52WEEKS") * decimalFactor;
                    // Optional columns each have their own try, so a missing one leaves the field
                    // at its StockQuote default and the row still loads.
                    try {
                        stock.openPrice = (float) resultSet.getDouble("PER") * decimalFactor;
                    } catch (Exception e) {

                    }
                    try {
                        stock.closePrice = (float) resultSet.getDouble("PBR") * decimalFactor;
                    } catch (Exception e) {

                    }
                    try {
                        stock.bidValue = (float) resultSet.getDouble("MARKETCAP") * decimalFactor;
                    } catch (Exception e) {

                    }
                    try {
                        stock.askValue = (float) resultSet.getDouble("YIELD") * decimalFactor;
                    } catch (Exception e) {

                    }

                    try {
                    // LISTED_SHARES, PAID_SHARES, FACE_VALUE and COUPON_VALUE are stored unscaled.
                    stock.totalVolume = resultSet.getLong("LISTED_SHARES");} catch (Exception e) {

                    }
                    try {
                    stock.openInterest = (int) resultSet.getLong("PAID_SHARES");} catch (Exception e) {

                    }
                     try {
                    stock.settlementPrice = (float) resultSet.getDouble("FACE_VALUE");} catch (Exception e) {

                    }
                    try {
                    stock.lastSettlement = (float) resultSet.getDouble("COUPON_VALUE");} catch (Exception e) {

                    }
                    try {
                    stock.ratio = (float) resultSet.getDouble("EPS") * decimalFactor;} catch (Exception e) {

                    }
                    // Best ask and bid prices and the book totals below are required again.
                    stock.averageBid = (float) resultSet.getDouble("BESTASKPRICE") * decimalFactor;
                    stock.sequence = (int) resultSet.getLong("BESTASKQUANTITY");
                    stock.bookValue = (float) resultSet.getDouble("BESTBIDPRICE") * decimalFactor;
                    stock.depthLevel = (int) resultSet.getLong("BESTBIDQUANTITY");
                    stock.bidCount = resultSet.getInt("NOOFBIDS");
                    stock.askCount = resultSet.getInt("NOOFASKS");
                    stock.bidQuantity = (int) resultSet.getLong("TOTALBIDQTY");
                    stock.askQuantity = (int) resultSet.getLong("TOTALASKQTY");
                    stock.bidTurnover = (float) resultSet.getDouble("HIGHASK") * decimalFactor;
                    stock.askTurnover = (float) resultSet.getDouble("LOWBID") * decimalFactor;
                    stock.bidVwap = (float) resultSet.getDouble("LASTASKPRICE") * decimalFactor;
                    try {
                    stock.askVwap = (float) resultSet.getDouble("LASTBIDPRICE") * decimalFactor;} catch (Exception e) {

                    }
                    try {
                    stock.bidAskRatio = (float) resultSet.getDouble("BIDASKRATIO");} catch (Exception e) {

                    }
                    try {
                    stock.priceA = (float) resultSet.getDouble("SIMPLEAVGASK") * decimalFactor;} catch (Exception e) {

                    }
                    try {
                    stock.priceB = (float) resultSet.getDouble("WEIGHTEDAVGASK") * decimalFactor;} catch (Exception e) {

                    }
                    try {
                    stock.priceC = (float) resultSet.getDouble("SIMPLEAVGBID") * decimalFactor;} catch (Exception e) {

                    }
                    try {
                    stock.priceD = (float) resultSet.getDouble("WEIGHTEDAVGBID") * decimalFactor;} catch (Exception e) {

                    }
                    try {
                    stock.weight = (float) resultSet.getDouble("REF_PRICE") * decimalFactor;} catch (Exception e) {

                    }
                    try {
                        time = resultSet.getTimestamp("LASTTRADEDDATE").getTime();
                    } catch (Exception e) {

                    }
                    if (time > 0) {
                        try {
                            stock.tag = dateFormat.format(new Date(time));
                        } catch (Exception e) {

                        }
                    }
                    try {
                        // LASTTRADEDPRICE is stored without the decimal factor.
                        stock.highPrice = (float) resultSet.getDouble("LASTTRADEDPRICE");
                    } catch (Exception ex) {
                    }

                    try {
                        // "U" and "D" map to their own letters and any other value to 'N'; a null
                        // column throws and leaves tradeTick at its default.
                        String tradeTick = resultSet.getString("TRADETICK");
                        if (tradeTick.equals("U")) {
                            stock.trend = 'U';
                        } else if (tradeTick.equals("D")) {
                            stock.trend = 'D';
                        } else {
                            stock.trend = 'N';
                        }

                    } catch (Exception ex) {

                    }
                    try {
                        // These blocks catch only SQLException; any other exception type goes to
                        // the per-row catch and drops the row.
                        stock.ytdChange = (float) resultSet.getDouble("STRIKEPRICE") * decimalFactor;
                    } catch (SQLException sqlE) {
                    }


                    try {
                        stock.limitPrice = (float) resultSet.getDouble("OPENINTEREST") * decimalFactor;
                    } catch (SQLException sqlE) {
                    }
                    try {
                        stock.memo = resultSet.getString("EXPIRYDATE");
                    } catch (SQLException sqlE) {
                    }
                    try {
                        stock.limitCount = (int) resultSet.getInt("OPTIONTYPE");
                    } catch (SQLException sqlE) {
                    }
                    // status is the INSTRUMENTTYPE read above, and comment is the equity symbol.
                    stock.status = status;
                    stock.comment = investorType;
                    try {
                        stock.bidNote = (String) resultSet.getString("BENCHMARK");
                    } catch (SQLException sqlE) {
                    }

                    try {
                        stock.bidNotePrice = (float) resultSet.getFloat("PERFORMANCE_YTD");
                    } catch (SQLException sqlE) {
                    }
                    try {
                        stock.askNotePrice = (float) resultSet.getFloat("PERFORMANCE_12M");
                    } catch (SQLException sqlE) {
                    }
                    try {
                        stock.bidNoteValue = (float) resultSet.getFloat("PERFORMANCE_3Y");
                    } catch (SQLException sqlE) {
                    }
                    try {
                        stock.bidNoteRate = (float) resultSet.getFloat("PERFORMANCE_5Y");
                    } catch (SQLException sqlE) {
                    }
                    try {
                        stock.askNoteRate = (float) resultSet.getFloat("MANAGEMENT_FEE");
                    } catch (SQLException sqlE) {
                    }
                    try {
                        stock.tagText = resultSet.getString("DEALING_DEADLINE");
                    } catch (SQLException sqlE) {
                    }

                    // The six cash-flow columns are applied together: if any read fails, setBand
                    // is not called for this row. Only the two turnovers are scaled.
                    try {
                        buyQuantity = resultSet.getInt("CASHINNOOFORDERS");
                        buyValue = resultSet.getDouble("CASHINTURNOVER") * decimalFactor;
                        buyVolume = resultSet.getLong("CASHINVOLUME");
                        sellQuantity = resultSet.getInt("CASHOUTNOOFORDERS");
                        sellValue = resultSet.getDouble("CASHOUTTURNOVER") * decimalFactor;
                        sellVolume = resultSet.getLong("CASHOUTVOLUME");
                        stock.setBand(buyQuantity, buyValue, buyVolume, sellQuantity, sellValue, sellVolume);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // The 7, 30 and 90 day average volumes are stored unscaled in cashIn,
                        // cashOut and cashNet.
                        stock.cashIn = (double) resultSet.getDouble("AVG_VOLUME_7DAY");
                    } catch (Exception e) {
                    }

                    try {
                        stock.cashOut = (double) resultSet.getDouble("AVG_VOLUME_30DAY");
                    } catch (Exception e) {
                    }

                    try {
                        stock.cashNet = (double) resultSet.getDouble("AVG_VOLUME_90DAY");
                    } catch (Exception e) {
                    }

                    // A null previous state asks encodeDelta for the whole record rather than a
                    // difference.
                    QueueManager.getInstance().enqueue(new ItemRecord(1, null, null, stock.encodeDelta(null, 3, true, true), 0));
                    symbol = null;
                    stock = null;
                    decimalFactor = -1;
                    ClientRequestHandler.errorCount++;
                    // count includes only rows that reached the queue, so skipped rows are not
                    // counted.
                    count++;
                } catch (Exception e) {
                    // Only the message is logged for a row failure, with no stack trace.
                    LogManager.logServer("<EDS> 1. loadStocks : " + e.getMessage());
                }
            }

            if (ServerConfig.consoleOutputEnabled) System.out.println("<EDS> Stocks Loaded : " + count);
        } catch (Exception e) {
            LogManager.logServer("<EDS> 2. loadStocks : " + e.getMessage());
            e.printStackTrace();
        } finally {
            connection = null;
            try {
                resultSet.close();
            } catch (Exception e) {

            }
            resultSet = null;
            try {
                stmt.close();
            } catch (Exception e) {

            }
            stmt = null;
            symbol = null;
            investorType = null;
            status = -1;
            decimalFactor = -1;
            connection = null;
            count = 0;
        }
    }

    /**
     * Example: exchange code "X" with version 0 gives "X,0.0", because the double is printed with
     * its decimal part.
     */
    public String describe() {
        return exchangeCode + "," + stockMasterVersion;
    }

    /**
     * Finds the stock by the record's order id and applies it; an unknown id is ignored, and any
     * exception, including one from a null record, is swallowed.
     */
    public void applyUpdate(OrderRecord orderRecord) {
        try {
            StockQuote targetStock = (StockQuote) stocks.get(orderRecord.orderId);
            if (targetStock != null) {
                targetStock.applyUpdate(orderRecord);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Applies an update to the stored stock and returns a AlertRule carrying its name, symbol
     * and eight price and quantity fields. A new stock takes its factor from
     * getDecimalFactor(securityId), and an existing one saves a clone as its previous state before
     * changing. It returns null for a null id or on any exception.
     */
    private final AlertRule updateStockSnapshot(int stockType, String securityId, String values, int securityType, String securitySegmentId) {
        AlertRule update = null;
        try {
            if (securityId == null) return null;

            StockQuote currentStock = (StockQuote) stocks.get(securityId);
            if (currentStock == null) {
                currentStock = new StockQuote(exchangeCode, market, securityId, getDecimalFactor(securityId));
                ((Hashtable) stocks).put(securityId, currentStock);
            } else {
                currentStock.copyListsTo((StockQuote) currentStock.clone());
            }
            // Here status is set after the values are applied, the reverse of the order in
            // updateStock2.
            currentStock.applyFields(stockType, values.split("\u0019"));
            currentStock.status = (byte) securityType;
            update = new AlertRule(0, currentStock.name, currentStock.symbol);
            update.setAllValues(currentStock.lastPrice, currentStock.tradeCount, currentStock.change, currentStock.changePercent,
                    currentStock.averageBid, currentStock.sequence, currentStock.bookValue, currentStock.depthLevel);
        } catch (Exception e) {
        }
        return update;
    }

    /**
     * Creates an OrderStore the first time an order id is seen, then applies the record to it.
     * There is no try here, so a null record or id throws to the caller.
     */
    public void updateDepth(OrderRecord orderRecord) {
        OrderStore existingOrderStore = (OrderStore) depthLists.get(orderRecord.orderId);
        if (existingOrderStore == null) {
            existingOrderStore = new OrderStore();
            ((Hashtable) depthLists).put(orderRecord.orderId, existingOrderStore);
        }
        existingOrderStore.applyOrderUpdate(orderRecord);
        orderRecord = null;
    }

    /**
     * stockType 2 builds an order entry, 3 updates the stored snapshot and 4 builds an index
     * entry; 5, 11 and any other type return null. securitySegmentId is passed on only for types 2
     * and 3.
     */
    public AlertRule routeUpdate(int stockType, String securityId, String values, int securityType, String securitySegmentId) {
        AlertRule context = null;
        switch (stockType) {
            case 2:
                context = buildOrderEntry(securityId, values, securityType, securitySegmentId);
                break;
            case 3:
                context = updateStockSnapshot(stockType, securityId, values, securityType, securitySegmentId);
                break;
            case 4:
                context = buildIndexEntry(securityId, values, securityType);
                break;
            case 5:
            case 11:
                break;
            default:
                context = null;
                break;
        }
        return context;
    }

    /**
     * Unlike routeUpdate, type 2 builds a quote entry, 3 builds a stock entry and 22 builds an
     * investor entry; 4 still builds an index entry, and 5, 11 and any other type return null.
     */
    public AlertRule routeQuote(int stockType, String securityId, String values, int securityType) {
        AlertRule context = null;
        switch (stockType) {
            case 2:
                context = buildQuoteEntry(securityId, values, securityType);
                break;
            case 3:
                context = buildStockEntry(stockType, securityId, values, securityType);
                break;
            case 4:
                context = buildIndexEntry(securityId, values, securityType);
                break;
            case 5:
            case 11:
                break;
            case 22:
                context = buildInvestorEntry(securityId, values, securityType);
                break;
            default:
                context = null;
                break;
        }
        return context;
    }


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
                            QueueRegistry.getClientQueue().add(tb.toString());
                        }

                    } else {
                        tb.append("0");
                        QueueRegistry.getClientQueue().add(tb.toString());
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
                            QueueRegistry.getClientQueue().add(tb.toString());
                        }

                    } else {
                        tb.append("0");
                        QueueRegistry.getClientQueue().add(tb.toString());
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
                            QueueRegistry.getClientQueue().add(tb.toString());
                        }

                    } else {
                        QueueRegistry.getClientQueue().add(tb.toString());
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
                            QueueRegistry.getClientQueue().add(tb.toString());
                        }

                    } else {
                        tb.append("0");
                        QueueRegistry.getClientQueue().add(tb.toString());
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
                            QueueRegistry.getClientQueue().add(tb.toString());
                        }

                    } else {
                        tb.append("0");
                        QueueRegistry.getClientQueue().add(tb.toString());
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
                            QueueRegistry.getClientQueue().add(tb.toString());
                        }

                    } else {
                        tb.append(key);
                        QueueRegistry.getClientQueue().add(tb.toString());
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

    public InvestorFlow getInvestor(String id) {
        try {
            return (InvestorFlow) investors.get(id);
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
            ScoreRecord pb;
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
                ScoreRecord pb2 = null;
                switch (tr.grade) {
                    case 'B':
                        if (stock != null) {
                            pb = (ScoreRecord) stock.cashFlows.get(price);
                            if (pb == null) {
                                pb = new ScoreRecord();
                                pb.reset();
                                pb.score = price;
                                ((Map) stock.cashFlows).put(price, pb);
                            }
                            pb.count += 1;
                            pb.timestamp += tr.level;
                            pb.ratio += price * tr.level;
                        }
                        pb2 = (ScoreRecord) stock.cashFlows.get((double) 0.0);
                        if (pb2 == null) {
                            pb2 = new ScoreRecord();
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
                            pb = (ScoreRecord) stock.cashFlows.get(price);
                            if (pb == null) {
                                pb = new ScoreRecord();
                                pb.reset();
                                pb.score = price;
                                ((Map) stock.cashFlows).put(price, pb);
                            }
                            pb.level += 1;
                            pb.duration += tr.level;
                            pb.weight += price * tr.level;
                        }
                        pb2 = (ScoreRecord) stock.cashFlows.get((double) 0.0);
                        if (pb2 == null) {
                            pb2 = new ScoreRecord();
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
        if (ServerConfig.consoleOutputEnabled) {
            System.out.println("<EDS> Loading Symbol Decimal Details :" + exchangeCode);
        }
        DbConnector conn = AppConfig.getInstance().getListener().getPriceDb();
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
            conn = AppConfig.getInstance().getListener().getPriceDb();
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
                encoded = ms.encode(null, ServerConfig.includeKeyFields);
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
            conn = AppConfig.getInstance().getListener().getHistoryDb();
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


	private final void loadSymbols(int symbolType) {

		DbConnector dbc = AppConfig.getInstance().getListener().getPriceDb();
		ResultSet rs = null;
		CallableStatement cs = null;
		StringBuilder sb = null;
		String symbol = null;

		try {

			if (ServerConfig.loadBalancing) {
				cs = dbc.prepareCall("{call SP_GET_HIS_SYMBOL_LIST(?,?,?)}");
				cs.setString(1, this.exchangeCode);
				cs.setInt(2, symbolType);
				cs.registerOutParameter(3, -10);
				cs.executeQuery();
				rs = (ResultSet) cs.getObject(3);
			} else {
				cs = dbc.prepareCall("{call ESP_GET_HIS_SYMBOL_LIST(?,?)}");
				cs.setString(1, this.exchangeCode);
				cs.setInt(2, symbolType);
				rs = cs.executeQuery();
			}

			while (rs.next()) {

				symbol = rs.getString("SYMBOL");

				symbol = symbol.trim();

				if (symbol != null) {

					ByteArrayOutputStream zipBytes = this.fetchSymbolHistoryZip(symbol);

					if (zipBytes != null)
						this.historyStore.store(symbol, zipBytes.toByteArray());

				}

			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {

			try {
				cs.close();
			} catch (SQLException sqle) {
			} finally {
				cs = null;
			}

		}

		rs = null;
		sb = null;
		cs = null;
		dbc = null;

	}

	/**
	 * -Retrieves symbol history records from the DB, compresses and returns the compressed data. If no records are found returns null
	 * 
	 * @param symbol
	 * @return
	 */
	private final ByteArrayOutputStream fetchSymbolHistoryZip(String symbol) {

		int count = 0;
		ResultSet rs = null;
		CallableStatement cs = null;
		String dataRecord = null;
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		ZipOutputStream zipStream = null;
		ZipEntry entry = null;

		try {

			DbConnector dbc = AppConfig.getInstance().getListener().getHistoryDb();

			try {

				if (ServerConfig.allowGuest) {
					cs = dbc.prepareCall("{call SP_FETCH_SYMBOL_HISTORY(?,?,?,?,?,?,?)}");
					cs.setString(1, this.exchangeCode);
					cs.setString(2, symbol);
					cs.setString(3, "\u001c");
					cs.setString(4, "\u0002");
					cs.setString(5, "\u001e");
					cs.setInt(6, 36);
					cs.registerOutParameter(7, -10);
					cs.executeQuery();
					rs = (ResultSet) cs.getObject(7);
				} else {
					cs = dbc.prepareCall("{call ESP_FETCH_SYMBOL_HISTORY(?,?,?,?,?,?)}");
					cs.setString(1, this.exchangeCode);
					cs.setString(2, symbol);
					cs.setString(3, "\u001c");
					cs.setString(4, "\u0002");
					cs.setString(5, "\u001e");
					cs.setInt(6, 36);
					rs = cs.executeQuery();
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}

			zipStream = new ZipOutputStream(byteStream);
			zipStream.setLevel(Deflater.BEST_COMPRESSION);
			entry = new ZipEntry(symbol.toLowerCase());
			zipStream.putNextEntry(entry);

			while (rs.next()) {

				count++;
				dataRecord = rs.getString("DataRecord") + "\r\n";

				try {
					zipStream.write(dataRecord.getBytes());
				} catch (Exception ex2) {
					ex2.printStackTrace();
				}

				dataRecord = null;

			}

			rs.close();
			rs = null;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			try {
				cs.close();
			} catch (SQLException sqle) {
			} finally {
				cs = null;
			}

			try {
				zipStream.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}

		}

		entry = null;
		dataRecord = null;
		cs = null;
		rs = null;

		if (count == 0)
			byteStream = null;

		return byteStream;
	}

	/**
	 * -Processes the file list sent from the client and queues the current symbol history file size when it differs from the client's
	 */

	public void processHistoryFileList(String fileList[]) {

		String entry = null;
		String symbol = null;
		String attribute = "";
		String attributeArray[] = null;//[fileType, Symbol, fileSize, attribute]
		int maxIndex = fileList.length;
		int fileSize = 0;
		int fileType = -1;
		TextBuffer sb = null;

		for (int a = 2; a < maxIndex; a++) {

			entry = fileList[a];
			attributeArray = entry.split(",");

			try {

				fileType = Integer.parseInt(attributeArray[0]);
				symbol = attributeArray[1].toLowerCase();
				fileSize = Integer.parseInt(attributeArray[2]);

			} catch (Exception ex) {

				fileType = -1;
				fileSize = 0;
				attributeArray = null;

				continue;
			}

			switch (fileType) {

			case 512: {

				sb = new TextBuffer();
				sb.append((short) 512);
				sb.append("\u0002");
				sb.append(this.exchangeCode);
				sb.append("\u0019");

				if (this.symbolHistoryZip != null) {
					if (this.symbolHistoryZip.length != fileSize) {
						sb.append(this.symbolHistoryZip.length);
						QueueRegistry.getClientQueue().add(sb.toString());
					}
				} else {
					sb.append("0");
					QueueRegistry.getClientQueue().add(sb.toString());
				}

				sb = null;
				break;

			}

			default: {
				LogManager.logServer("<EDS> processHisAvgIntraDayVolFileList received file type " + fileType + " not processing");
			}
			}//end of switch

			entry = null;
			attribute = "";
			attributeArray = null;//[fileType, Symbol, fileSize, attribute]
			fileSize = 0;
			fileType = -1;

		}//end of for()

		fileList = null;
		entry = null;
		sb = null;
		symbol = null;
		attribute = "";
		attributeArray = null;

	}

	public String buildAvgIntradayVolumeMessage() {

		TextBuffer sb = new TextBuffer();

		if (this.avgIntradayVolumeZip != null) {

			try {

				sb.append((short) 507);
				sb.append("\u0002");
				sb.append(this.exchangeCode);
				sb.append("\u0019");
				sb.append(this.snapshot.notes);
				sb.append("\u0019");
				sb.append((short) 129);
				sb.append(",");
				sb.append("avgintradayvolume");
				sb.append(",");
				sb.append(this.avgIntradayVolumeZip.length);
				sb.append(",");
				sb.append(this.avgIntradayVolumeName);

			} catch (Exception ex) {
			}

		}

		return sb.toString();

	}

	/**
	 * -Sends the symbol history file to the client. If no file is available sends an empty message
	 * 
	 * @param client
	 * @param clientValue
	 */
	public void sendHistoryFile(ClientConnection client, String clientValue) {

		short fileType = 512;
		TextBuffer sb = new TextBuffer();
		byte[] zipBytes = this.symbolHistoryZip;

		try {

			if (zipBytes != null) {

				sb.append("z");
				sb.append(fileType);
				sb.append("\u0002");
				sb.append(this.exchangeCode);
				sb.append("\u0019");
				sb.append("symbolhistory");
				sb.append("\u0019");
				sb.append(zipBytes.length);

				synchronized (client) {

					client.sendZip(zipBytes.length, zipBytes, "sendAdvHistoryFile for " + this.exchangeCode + "," + "symbolhistory", fileType, this.exchangeCode, client.getClientType() == 8 ? true : false, sb.toString());
					client.sendZipRaw(0, zipBytes, "sendAdvHistoryFile", fileType, this.exchangeCode);

				}

			} else {

				synchronized (client) {
					client.sendZipRaw(0, zipBytes, "sendAdvHistoryFile", fileType, this.exchangeCode);
				}

			}

		} catch (Exception ex) {

			synchronized (client) {
				client.sendZipRaw(0, null, "sendAdvHistoryFile", fileType, this.exchangeCode);
			}

		}

		sb = null;
		zipBytes = null;

	}

	private final boolean deleteRecursively(File dirFile) {
		File tempFile[] = dirFile.listFiles();
		try {
			for (int a = 0; a < tempFile.length; a++) {
				if (tempFile[a].isDirectory())
					this.deleteRecursively(tempFile[a]);
				else
					tempFile[a].delete();
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * UnZip the file.
	 * 
	 * @param zipFilePath
	 *            Zip file path.
	 * @param folderPath
	 *            UnZip file path.
	 */
	public void unzip(String zipFilePath, String folderPath) {

		try {
			String zipfilePath = zipFilePath;
			String filePath = folderPath;
			File file;
			String name;
			byte[] b = new byte[1024];
			int len;
			ZipInputStream zipin = null;
			ZipEntry ze = null;
			zipin = new ZipInputStream(new FileInputStream(zipfilePath));
			for (ze = zipin.getNextEntry(); ze != null; ze = zipin.getNextEntry()) {
				name = ze.getName();
				file = new File(name);
				if (file.getParent() == null && file.isDirectory())
					break;
				if (!isInsideFolder(filePath, new File(filePath + name))) {
					zipin.closeEntry();
					continue;
				}
				FileOutputStream fileoutputstream = null;
				try {
					fileoutputstream = new FileOutputStream(filePath + name);
				} catch (FileNotFoundException e) {
					new File(folderPath).mkdirs();
					fileoutputstream = new FileOutputStream(filePath + name);
				}
				while ((len = zipin.read(b, 0, 1024)) > -1)
					fileoutputstream.write(b, 0, len);
				fileoutputstream.close();
				zipin.closeEntry();

			}
			zipin.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static boolean isInsideFolder(String folderPath, File target) throws IOException {
		String base = new File(folderPath == null || folderPath.length() == 0 ? "." : folderPath).getCanonicalPath();
		String path = target.getCanonicalPath();
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	private final void loadSymbolHistoryFiles() {

		String line = null;
		BufferedReader reader = null;
		byte[] zipFile = null;

		if (ServerConfig.consoleOutputEnabled) {
			System.out.println("<EDS> Updating Symbol History File store for " + this.exchangeCode);
		}

		line = null;

		if (this.attributes != null)
			this.attributes.clear();

		if (this.byteTable != null)
			this.byteTable.clear();

		try {

			reader = new BufferedReader(new FileReader("./zipfiles/symbolhistory/extracts/" + this.exchangeCode.toLowerCase() + "/version.dll"));
			line = null;

			while ((line = reader.readLine()) != null) {

				if (line != null) {

					try {

						String attrs[] = line.split("\\|");
						zipFile = readFileBytes("./zipfiles/symbolhistory/extracts/" + this.exchangeCode.toLowerCase() + "/" + attrs[0].toLowerCase() + ".zip");

						if (zipFile != null) {
							this.attributes.put(attrs[0], attrs[1]);
							this.byteTable.put(attrs[0], zipFile);
						}

						attrs = null;

					} catch (Exception e3) {
						e3.printStackTrace();
					}

					zipFile = null;

				}

				line = null;

			}

			reader.close();
			reader = null;

		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		line = null;
		zipFile = null;

	}

	private final void loadRecentOhlcDays() {

		String[] folders = null;

		try {
			File parent = new File("./zipfiles/ohlcextracts/" + this.exchangeCode.toLowerCase());
			folders = parent.list();
		} catch (Exception ex) {
			System.out.println("<EDS> Error loading recent OHLC days for " + this.exchangeCode + " " + ex);
			LogManager.logServer("<EDS> Error loading recent OHLC days for " + this.exchangeCode + " : " + ex);
		}

		if (folders != null) {

			Arrays.sort(folders, String.CASE_INSENSITIVE_ORDER);

			// newest day first
			List dayList = Arrays.asList(folders);
			Collections.reverse(dayList);

			for (int counter = 0; counter < folders.length; counter++) {

				try {
					this.fieldBuffer[counter] = folders[counter];
				} catch (Exception ex) {
					break;
				}

			}

		}

		folders = null;

	}

	public String buildHistoryMessage() {

		TextBuffer build = new TextBuffer();

		if (this.symbolHistoryZip != null) {

			short fileType = 512;

			try {

				build.append((short) 508);
				build.append("\u0002");
				build.append(this.exchangeCode);
				build.append("\u0019");
				build.append(this.snapshot.notes);
				build.append("\u0019");
				build.append(fileType);
				build.append(",");
				build.append("symbolhistory");
				build.append(",");
				build.append(this.symbolHistoryZip.length);

			} catch (Exception ex) {
			}

		}

		return build.toString();

	}

	public String buildAvgIntradayVolumeList(String exc, String notDate) {

		StringBuffer sb = null;
		String ddmmyy = null;
		String a = null;
		int dateCompare = -1;
		sb = new StringBuffer();
		String key = null;
		Enumeration e = null;

		e = this.attributes.keys();

		try {

			if (this.symbolHistoryZip != null) {

				while (e.hasMoreElements()) {

					key = (String) e.nextElement();

					dateCompare = getDayBucket(exc, this.attributes.get(key), 0);

					if (dateCompare == 1 || dateCompare == 3) {
						sb.append("\u0019");
						sb.append(510);
						sb.append(",");
						sb.append(key);
						sb.append(",");
						sb.append(this.byteTable.get(key).length);
					}

					dateCompare = -1;
					key = null;

				}

			}

		} catch (Exception ex) {

			LogManager.logServer("<EDS>Exception in sendAverageIntradayVolume : " + ex);

		}

		if (sb == null)
			return "";
		else
			return sb.toString();

	}

	/**
	 * Sends the specified zip file depending on the fileType parameter. If no file is available sends an empty message
	 * 
	 * @param client
	 * @param fileType
	 * @param clientValue
	 */

	public void sendZipFile(ClientConnection client, int fileType, String clientValue, String attribute) {

		TextBuffer sb = new TextBuffer();
		byte[] zipBytes = null;
		double versionDate = 0;
		boolean doSend = false;

		try {

			switch (fileType) {

			case 55: {

				if (attribute != null) {

					try {
						versionDate = this.priceMap.get(attribute.toUpperCase()).doubleValue();
						zipBytes = (byte[]) this.binaryCache.get(attribute.toUpperCase());
					} catch (Exception ex) {

						if (client.getClientType() == 8) {
							zipBytes = null;
							versionDate = 0;
						} else {
							zipBytes = this.stockMasterZip;
							versionDate = this.stockMasterVersion;
						}

					}

				} else {
					zipBytes = this.stockMasterZip;
					versionDate = this.stockMasterVersion;
				}

				sb.append("z");
				sb.append(fileType);
				sb.append("\u0002");
				sb.append(this.exchangeCode);
				sb.append("\u0019");
				sb.append(versionDate);
				sb.append("\u0019");
				sb.append(zipBytes.length);

				if (attribute != null) {
					sb.append("\u0019");
					sb.append(attribute);
				}

				if (versionDate > Double.parseDouble(clientValue))
					doSend = true;

				break;

			}

			case 52: {

				zipBytes = this.historyZip;

				sb.append("z");
				sb.append(fileType);
				sb.append("\u0002");
				sb.append(this.exchangeCode);

				if (zipBytes != null) {

					if (zipBytes.length != Integer.parseInt(clientValue))
						doSend = true;

				}

				break;

			}

			case 53: {

				zipBytes = this.recentHistoryZip;

				sb.append("z");
				sb.append(fileType);
				sb.append("\u0002");
				sb.append(this.exchangeCode);

				if (zipBytes != null) {

					if (zipBytes.length != Integer.parseInt(clientValue))
						doSend = true;

				}

				break;

			}

			case 126: {

				zipBytes = this.cashFlowSummaryZip;

				sb.append("z");
				sb.append(fileType);
				sb.append("\u0002");
				sb.append(this.exchangeCode);

				if (zipBytes != null) {

					if (zipBytes.length != Integer.parseInt(clientValue))
						doSend = true;

				}

				break;

			}

			case 512: {

				zipBytes = this.symbolHistoryZip;

				sb.append("z");
				sb.append(fileType);
				sb.append("\u0002");
				sb.append(this.exchangeCode);

				if (zipBytes != null) {

					if (zipBytes.length != Integer.parseInt(clientValue))
						doSend = true;

				}

				break;

			}

			case 127: {

				zipBytes = this.cashFlowZip;

				sb.append("z");
				sb.append(fileType);
				sb.append("\u0002");
				sb.append(this.exchangeCode);

				if (zipBytes != null) {

					if (zipBytes.length != Integer.parseInt(clientValue))
						doSend = true;

				}

				break;

			}

			case 510: {

				zipBytes = (byte[]) byteTable.get(clientValue);
				sb.append("z");
				sb.append(fileType);
				sb.append("\u0002");
				sb.append(this.exchangeCode);

				if (zipBytes != null) {
					doSend = true;
				}

				break;

			}

			default: {
			}

			}//end of switch

			if ((zipBytes != null) && (doSend)) {

				synchronized (client) {

					client.sendZip(zipBytes.length, zipBytes, "sendBackLogZipFile for " + sb.toString(), fileType, this.exchangeCode, client.getClientType() == 8 ? true : false, sb.toString());
					client.sendZipRaw(0, zipBytes, "sendBackLogZipFile", fileType, this.exchangeCode);

				}

			} else {

				synchronized (client) {
					client.sendZipRaw(0, null, "sendBackLogZipFile", fileType, this.exchangeCode);
				}

			}

		} catch (Exception ex) {

			synchronized (client) {
				client.sendZipRaw(0, null, "sendBackLogZipFile", fileType, this.exchangeCode);
			}

		}

		sb = null;
		zipBytes = null;

	}

	/**
	 * Sends the index (available file list) information for the particular exchange (history zip file, symbol history index) to the client
	 * 
	 * @param client
	 * @param symbol
	 * @param fileType
	 */
	public void sendHistoryList(ClientConnection client, String symbol, int fileType) {

		try {

			if (client != null) {
				client.extraOne = symbol;
			}

			StringBuffer sb = new StringBuffer();
			String ddmmyy = null;
			String a = null;
			int dateCompare = -1;

			sb.append(fileType);
			sb.append("\u0002");
			sb.append(this.exchangeCode);
			sb.append("\u0019");//data
			sb.append(this.snapshot.notes);

			if (!(client.flagV || canReceiveFiles())) {
				//send non-symbol data
			} else if (symbol == null) {
				this.sendFileList(client, symbol, fileType, null);
				return;
			} else if (getDayBucket(symbol, this.snapshot.notes, 30) == 1) {
				this.sendFileList(client, symbol, fileType, null);
				return;
			} else if (getDayBucket(symbol, this.snapshot.notes, 0) == 3) {
				return;
			} else if (getDayBucket(symbol, this.snapshot.notes, 30) == 2) {

				if ((getDayBucket(symbol, this.snapshot.notes, 7) == 1) && historyZip != null) {
					sb.append("\u0019");
					sb.append(52);
					sb.append(",");
					sb.append("history");
					sb.append(",");
					sb.append(this.historyZip.length);
				}

				if ((getDayBucket(symbol, this.snapshot.notes, 7) == 2) && recentHistoryZip != null) {
					sb.append("\u0019");
					sb.append(53);
					sb.append(",");
					sb.append("recenthistory");
					sb.append(",");
					sb.append(this.recentHistoryZip.length);
				}

				sb.append(this.buildAvgIntradayVolumeList(symbol, this.snapshot.notes));

			}

			if (this.ohlcFiles != null) {

				try {

					Vector vector = new Vector(this.ohlcFiles.keySet());
					Collections.sort(vector, new ReverseStringComparator());

					Enumeration en = vector.elements();

					int counter = 0;

					while ((en.hasMoreElements()) && (counter < ServerConfig.ohlcFileCount)) {

						String path = (String) en.nextElement();

						sb.append("\u0019");
						sb.append(511);
						sb.append(",");
						sb.append(path);
						sb.append(",");
						sb.append(this.ohlcFiles.get(path).length);

						counter++;

					}

				} catch (Exception ex) {
				}

			}

			if (client.connectionKind == 1) {
				client.enqueueOutput(sb.toString());
			} else {
				client.writeFrame(sb.toString());
			}

		} catch (Exception e) {
		}

		symbol = null;

	}

	/**
	 * -Processes the historical and average intraday volume short index string sent from the client and updates the client with the index string
	 */

	public void processAvgIntradayVolumeFileList(String fileList[]) {

		String entry = null;
		String symbol = null;
		String attribute = "";
		String attributeArray[] = null;//[fileType, Symbol, fileSize, attribute]
		int maxIndex = fileList.length;
		int fileSize = 0;
		int fileType = -1;
		TextBuffer sb = null;

		for (int a = 2; a < maxIndex; a++) {

			entry = fileList[a];
			attributeArray = entry.split(",");

			try {

				fileType = Integer.parseInt(attributeArray[0]);
				symbol = attributeArray[1].toLowerCase();
				fileSize = Integer.parseInt(attributeArray[2]);
				attribute = attributeArray[3];

			} catch (Exception ex) {

				fileType = -1;
				fileSize = 0;
				attributeArray = null;

				continue;
			}

			switch (fileType) {

			case 129: {

				sb = new TextBuffer();
				sb.append((short) 129);
				sb.append("\u0002");
				sb.append(this.exchangeCode);
				sb.append("\u0019");

				if (this.avgIntradayVolumeZip != null) {

					if (getDayBucket(this.avgIntradayVolumeName, attribute, 7) == 1) {
						sb.append(attribute);
						QueueRegistry.getClientQueue().add(sb.toString());
					}

				} else {
					sb.append("0");
					QueueRegistry.getClientQueue().add(sb.toString());
				}

				sb = null;
				break;

			}

			default: {
				LogManager.logServer("<EDS> processHisAvgIntraDayVolFileList received file type " + fileType + " not processing");
			}
			}//end of switch

			entry = null;
			symbol = null;
			attribute = "";
			attributeArray = null;//[fileType, Symbol, fileSize, attribute]
			fileSize = 0;
			fileType = -1;

		}//end of for()

		fileList = null;
		entry = null;
		sb = null;
		symbol = null;
		symbol = null;
		attribute = "";
		attributeArray = null;

	}

	public void sendAvgIntradayVolume(ClientConnection client, String variantType, int fileType) {

		try {

			if (client != null) {
				client.extraOne = variantType;
			}

			StringBuffer sb = new StringBuffer();

			sb.append(fileType);
			sb.append("\u0002");
			sb.append(this.exchangeCode);
			sb.append("\u0019");//data
			sb.append(this.snapshot.notes);

			if (this.avgIntradayVolumeZip != null) {
				sb.append("\u0019");
				sb.append(129);
				sb.append(",");
				sb.append("avgintradayvolume");
				sb.append(",");
				sb.append(this.avgIntradayVolumeZip.length);
				sb.append(",");
				sb.append(this.avgIntradayVolumeName);
			}

			if (client.connectionKind == 1) {
				client.enqueueOutput(sb.toString());
			} else {
				client.writeFrame(sb.toString());
			}

		} catch (Exception ex) {

			LogManager.logServer("<EDS>Exception in sendAverageIntradayVolume : " + ex);

		}

	}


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
                Enumeration enumeration = investorLists.elements();
                while (enumeration.hasMoreElements()) {
                    ArrayList list = (ArrayList) enumeration.nextElement();
                    if (list == null) {
                        continue;
                    }
                    for (int index = 0; index < list.size(); index++) {
                        MarketStats record = (MarketStats) list.get(index);
                        if (record != null) {
                            String message = record.encode(null, ServerConfig.messageFormat);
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
                builder.append(exchangeCode);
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
                client.sendZip(data.length, data, "sendOHLCBackLog for " + exchangeCode, 511, exchangeCode);
                client.sendZip(0, null, "sendOHLCBackLog", 511, exchangeCode);
            }
            Object[] pending = pendingOhlcClients.toArray();
            for (int index = 0; index < pending.length; index++) {
                client = (ClientConnection) pending[index];
                if (client != null) {
                    synchronized (client) {
                        client.sendZip(data.length, data, "sendOHLCBackLog for " + exchangeCode, 511, exchangeCode);
                        client.sendZip(0, null, "sendOHLCBackLog", 511, exchangeCode);
                        client = null;
                    }
                }
            }
            pendingOhlcClients.clear();
        } catch (Exception e) {
            client.sendZip(0, null, "sendOHLCBackLog", 511, exchangeCode);
        }
    }

    public void handleRequest(int type, ClientConnection client, String request) {
        switch (type) {
            case 1:
                if (ServerConfig.serverType == 3 && client.getClientType() == 3) {
                    if (!client.containsExchange(exchangeCode)) {
                        LogManager.logClient("<EDS> Not sending Snapshot to DM " + client.userName + " for " + exchangeCode);
                        return;
                    }
                } else if (client.containsExchange(exchangeCode)) {
                    return;
                }
                if (client.compactSnapshot) {
                    sendSnapshot(client);
                    break;
                }
                if (client.getClientType() == 8) {
                    if (client.keyTable != null && client.keyTable.get(exchangeCode) == null
                            || client.containsExchange(exchangeCode)) {
                        break;
                    }
                    LogManager.logClient("Send " + exchangeCode + " snapshot to " + client.userName);
                    sendServerSnapshotZip(client, false);
                    break;
                }
                LogManager.logClient("SendServerSnapshotZip for " + exchangeCode + " to " + client.userName + " "
                        + client.getClientType());
                sendServerSnapshot(client);
                break;
            case 12:
                if (ServerConfig.serverType == 3) {
                    LogManager.logClient("Send ALL_TRADES for " + exchangeCode + " to " + client.userName + " "
                            + client.getClientType());
                }
                if (ServerConfig.alternateTradeSend) {
                    sendTradeBacklogZip(client, request);
                    break;
                }
                sendTradeBacklog(client, request);
                break;
            case 13:
                if (ServerConfig.serverType == 3) {
                    LogManager.logClient("Send ALL_OHLC for " + exchangeCode + " to " + client.userName + " "
                            + client.getClientType());
                }
                sendOhlcBacklog(client, request);
                break;
            case 14:
                if (ServerConfig.serverType == 3) {
                    LogManager.logClient("Send HISTORY for " + exchangeCode + " to " + client.userName + " "
                            + client.getClientType());
                }
                sendHistory(client, request);
                break;
            case 15:
                if (ServerConfig.serverType == 3) {
                    LogManager.logClient("Send OHLC_HISTORY for " + exchangeCode + " to " + client.userName + " "
                            + client.getClientType());
                }
                sendOhlcHistory(client, request);
                break;
            case 16:
                if (ServerConfig.serverType == 3) {
                    LogManager.logClient("Send ALL_ANNOUNCEMENT for " + exchangeCode + " to " + client.userName + " "
                            + client.getClientType());
                }
                sendAnnouncementBacklog(client, request);
                break;
            case 18:
                if (ServerConfig.serverType == 3) {
                    LogManager.logClient("Send ALL_TIMEANDSALES for " + exchangeCode + " to " + client.userName + " "
                            + client.getClientType());
                }
                sendBacklogSince(client, request);
                break;
            case 118:
                if (ServerConfig.serverType == 3) {
                    LogManager.logClient("Send CASHFLOW_HISTORY for " + exchangeCode + " to " + client.userName + " "
                            + client.getClientType());
                }
                sendCashFlowHistory(client, request);
                break;
            case 119:
                if (ServerConfig.serverType == 3) {
                    LogManager.logClient("Send CASHFLOW_SUMMERY for " + exchangeCode + " to " + client.userName + " "
                            + client.getClientType());
                }
                sendCashFlowSummary(client, request);
                break;
            case 122:
                if (ServerConfig.serverType == 3) {
                    LogManager.logClient("Send APPLET_SNAPSHOT for " + exchangeCode + " to " + client.userName + " "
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
            zip.write(("43\u0002" + exchangeCode + "\u001e").getBytes());
            Enumeration enumeration = stocks.elements();
            while (enumeration.hasMoreElements()) {
                StockQuote stock = (StockQuote) enumeration.nextElement();
                if (stock == null) {
                    continue;
                }
                stock.recalcTotals(debugMode);
                // Inactive stocks are left out when the market is in status 2
                if (stock.status != 10 && stock.status != 68 && stock.status != 75
                        && snapshot != null && snapshot.sequence == 2 && stock.tradeCount == 0
                        && stock.volume == 0 && stock.note == null && stock.lastPrice == 0.0F) {
                    continue;
                }
                String message = stock.encodeDelta(null, 3, ServerConfig.messageFormat, true);
                if (message != null) {
                    zip.write((message + "\u001e").getBytes());
                }
            }
            TextBuffer builder = new TextBuffer();
            builder.append(Short.valueOf((short) 46));
            builder.append("\u0002");
            builder.append(exchangeCode);
            builder.append("\u001e");
            zip.write(builder.toString().getBytes());
            zip.closeEntry();
            zip.flush();
            zip.finish();
            byte[] data = stream.toByteArray();
            zip.close();
            synchronized (client) {
                client.sendZip(data.length, data, "sendAppletSnapshotZip for " + exchangeCode, 76, exchangeCode);
                client.sendZip(0, null, "sendAppletSnapshotZip", 76, exchangeCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final void sendCashFlowHistory(ClientConnection client, String request) {
        try {
            synchronized (client) {
                String base = "./zipfiles/cashflow/extracts/" + exchangeCode.toLowerCase();
                String path = base + "/" + request + ".zip";
                byte[] data = isWithin(base, path) ? readFileBytes(path) : null;
                if (data != null) {
                    client.sendZip(data.length, data, "sendCashFlowHistory for " + exchangeCode, 127, exchangeCode);
                }
                client.sendZip(0, null, "sendCashFlowHistory", 127, exchangeCode);
            }
        } catch (Exception e) {
            synchronized (client) {
                client.sendZip(0, null, "sendCashFlowHistory", 127, exchangeCode);
            }
        }
    }

    private final void sendCashFlowSummary(ClientConnection client, String request) {
        try {
            String[] entries = new File("./zipfiles/cfsummery/" + exchangeCode.toLowerCase()).list();
            synchronized (client) {
                for (int index = 0; index < entries.length; index++) {
                    byte[] data = readFileBytes(new StringBuilder().append("./zipfiles/cfsummery/").append(exchangeCode.toLowerCase())
                            .append("/").append("cfsummery").append(".zip").toString());
                    if (data != null) {
                        client.sendZip(data.length, data, "cfsummery for " + exchangeCode + entries[index], 43, exchangeCode);
                    }
                }
                client.sendZip(0, null, "cfsummery", 43, exchangeCode);
            }
        } catch (Exception e) {
            synchronized (client) {
                client.sendZip(0, null, "cfsummery", 43, exchangeCode);
            }
        }
    }

    public void subscribe(int type, ClientConnection client, String request) {
        handleSubscription(type, client, new String[]{"-1", "", request});
    }

    public void handleSubscription(int type, ClientConnection client, String[] fields) {
        switch (type) {
            case 1:
                if (ServerConfig.serverType == 3) {
                    LogManager.logClient("Send Market for " + exchangeCode + " to " + client.userName + " " + client.getClientType());
                }
                writeMarkets(client);
                if (ServerConfig.serverType == 3) {
                    LogManager.logClient("Send Stocks for " + exchangeCode + " to " + client.userName + " " + client.getClientType());
                }
                writeStocks(client);
                if (ServerConfig.serverType == 3) {
                    LogManager.logClient("Send Index for " + exchangeCode + " to " + client.userName + " " + client.getClientType());
                }
                writeIndexes(client);
                if (ServerConfig.serverType == 3) {
                    LogManager.logClient("Send Invests for " + exchangeCode + " to " + client.userName + " " + client.getClientType());
                }
                writeInvestors(client);
                if (ServerConfig.serverType == 3) {
                    LogManager.logClient("Send FORX Quote for " + exchangeCode + " to " + client.userName + " " + client.getClientType());
                }
                writeCurrencyPairs(client);
                if (ServerConfig.serverType == 3) {
                    LogManager.logClient("Send Vas Events for " + exchangeCode + " to " + client.userName + " " + client.getClientType());
                }
                writeVasEvents(client);
                break;
            case 2:
                if (ServerConfig.serverType == 3) {
                    LogManager.logClient("Send Combined Trade for " + exchangeCode + " to " + client.userName + " "
                            + client.getClientType());
                }
                writeBidRecordField(client, fields[2]);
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
                        writeCurrencyField(type, client, fields[2]);
                        break;
                    }
                    writeStockField(type, client, fields[2]);
                    break;
                }
                writeStockField(type, client, fields[2]);
                break;
            case 4:
                if (ServerConfig.serverType == 3) {
                    LogManager.logClient("Send Index for " + exchangeCode + " to " + client.userName + " " + client.getClientType());
                }
                writeIndexField(client, fields[2], 4);
                break;
            case 5:
                if (ServerConfig.serverType == 3) {
                    LogManager.logClient("Send Market for " + exchangeCode + " to " + client.userName + " " + client.getClientType());
                }
                writeMarkets(client);
                break;
            case 6:
                if (fields.length >= 4) {
                    writeTradeLegs(client, fields[2], fields[3]);
                    break;
                }
                writeTradeLegs(client, fields[2], "0");
                break;
            case 10:
                if (ServerConfig.serverType == 3) {
                    LogManager.logClient("Send TRADE for " + exchangeCode + " to " + client.userName + " " + client.getClientType());
                }
                writeTradeRecordField(client, fields[2]);
                break;
            case 22:
                if (ServerConfig.serverType == 3) {
                    LogManager.logClient("Send Invest for " + exchangeCode + " to " + client.userName + " " + client.getClientType());
                }
                writeInvestorField(client, fields[2], 22);
                break;
            case 107:
                if (ServerConfig.serverType == 3) {
                    LogManager.logClient("Send Vas Features for " + exchangeCode + " to " + client.userName + " "
                            + client.getClientType());
                }
                writeVasEventsSince(client, fields[2]);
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
                writeStockField(217, client, request);
                break;
            case 4:
                writeIndexField(client, request, 217);
                break;
            case 22:
                writeInvestorField(client, request, 217);
                break;
            case 106:
                writeCurrencyField(217, client, request);
                break;
            default:
                break;
        }
    }

    private final void sendFundamental(ClientConnection client, String symbol) {
        ObjectDefinition record = (ObjectDefinition) fundamentals.get(symbol);
        if (record != null) {
            String message = record.encodeChanges((ObjectDefinition) null);
            if (message != null) {
                client.enqueueOutput(message);
            }
        }
    }

    // Zips <path>.csv into a single "data" entry, stores it as <path>.zip and returns the bytes
    private final byte[] zipCsv(String path) {
        byte[] result;
        try {
            byte[] content = readFileBytes(path + ".csv");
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
        Hashtable hashtable = groupMap.get(group);
        if (hashtable == null) {
            hashtable = new Hashtable<>();
            groupMap.put(group, hashtable);
        }
        Enumeration enumeration = hashtable.elements();
        while (enumeration.hasMoreElements()) {
            StockQuote stock = (StockQuote) enumeration.nextElement();
            if (stock != null) {
                String message = stock.encodeDelta(null, type, ServerConfig.messageFormat, false);
                if (message != null && client != null) {
                    client.enqueueOutput(message);
                }
            }
        }
    }

    private final void sendCachedMessage(ClientConnection client, String key) {
        String message = aliases.get(key);
        if (message != null) {
            client.enqueueOutput(message);
        }
    }

    public void clearCachedMessages() {
        aliases.clear();
    }

    public String getCachedMessage(String key) {
        return aliases.get(key);
    }

    private final void sendGroupStock(int type, ClientConnection client, String group, String code) {
        Hashtable hashtable = groupMap.get(group);
        if (hashtable == null) {
            hashtable = new Hashtable<>();
            groupMap.put(group, hashtable);
        }
        StockQuote stock = (StockQuote) hashtable.get(code);
        if (stock != null) {
            String message = stock.encodeDelta(null, type, ServerConfig.messageFormat, false);
            if (message != null && client != null) {
                client.enqueueOutput(message);
            }
        }
    }

    private final void sendOhlcHistory(ClientConnection client, String symbol) {
        if (includeHeaders) {
            try {
                String[] entries = new File("./zipfiles/ohlcextracts/" + exchangeCode.toLowerCase()).list();
                synchronized (client) {
                    for (int index = 0; index < entries.length; index++) {
                        String base = "./zipfiles/ohlcextracts/" + exchangeCode.toLowerCase() + "/" + entries[index];
                        String path = base + "/" + symbol.toUpperCase() + ".zip";
                        byte[] data = isWithin(base, path) ? readFileBytes(path) : null;
                        if (data != null) {
                            client.sendZip(data.length, data,
                                    "ohlchistory for " + exchangeCode + "," + symbol + " for " + entries[index], 54, exchangeCode);
                        }
                    }
                    client.sendZip(0, null, "sendOHLCHistory", 54, exchangeCode);
                }
            } catch (Exception e) {
                synchronized (client) {
                    client.sendZip(0, null, "sendOHLCHistory", 54, exchangeCode);
                }
            }
        } else if (!ServerConfig.localHistory && !ServerConfig.localArchive) {
            // Forward the request to the upstream feed
            if (ServerConfig.serverType == 8) {
                TextBuffer builder = new TextBuffer();
                builder.append(client.label);
                builder.append(Short.valueOf((short) 7));
                builder.append("\u0002");
                builder.append(client.terminalId);
                builder.append("\u001c");
                builder.append(Short.valueOf((short) 80));
                builder.append("\u0002");
                builder.append(Byte.valueOf((byte) 37));
                builder.append("\u0019");
                builder.append(exchangeCode);
                builder.append("\u0019");
                builder.append(symbol);
                try {
                    if (ServerConfig.connectedToSecondaryScm && MarketDataCache.getInstance().getDefaultFlag(exchangeCode) != 1) {
                        QueueRegistry.getDataQueue().add(builder.toString());
                    } else {
                        QueueRegistry.getSessionQueue().add(builder.toString());
                    }
                } catch (Exception e) {
                    QueueRegistry.getDataQueue().add(builder.toString());
                }
            }
        } else {
            sendOhlcHistory2(client, symbol);
        }
    }

    private final void sendHistory(ClientConnection client, String symbol) {
        if (includeHeaders) {
            try {
                synchronized (client) {
                    String[] entries = new File("./zipfiles/archives/extracts/" + exchangeCode.toLowerCase()).list();
                    if (entries != null) {
                        for (int index = 0; index < entries.length; index++) {
                            String base = "./zipfiles/archives/extracts/" + exchangeCode.toLowerCase() + "/" + entries[index];
                            String path = base + "/" + symbol.toUpperCase() + ".zip";
                            byte[] data = isWithin(base, path) ? readFileBytes(path) : null;
                            if (data != null) {
                                client.sendZip(data.length, data, "sendHistory for " + exchangeCode, 52, exchangeCode);
                            }
                        }
                    }
                    String historyBase = "./zipfiles/history/extracts/" + exchangeCode.toLowerCase();
                    String historyPath = historyBase + "/" + symbol.toUpperCase() + ".zip";
                    byte[] data = isWithin(historyBase, historyPath) ? readFileBytes(historyPath) : null;
                    if (data != null) {
                        client.sendZip(data.length, data, "sendHistory for " + exchangeCode, 52, exchangeCode);
                    }
                    client.sendZip(0, null, "sendHistory", 52, exchangeCode);
                }
            } catch (Exception e) {
                synchronized (client) {
                    client.sendZip(0, null, "sendHistory", 52, exchangeCode);
                }
            }
        } else if (!ServerConfig.localHistory && !ServerConfig.localArchive) {
            // Forward the request to the upstream feed
            if (ServerConfig.serverType == 8) {
                TextBuffer builder = new TextBuffer();
                builder.append(client.label);
                builder.append(Short.valueOf((short) 7));
                builder.append("\u0002");
                builder.append(client.terminalId);
                builder.append("\u001c");
                builder.append(Short.valueOf((short) 80));
                builder.append("\u0002");
                builder.append(Byte.valueOf((byte) 36));
                builder.append("\u0019");
                builder.append(exchangeCode);
                builder.append("\u0019");
                builder.append(symbol);
                try {
                    if (ServerConfig.connectedToSecondaryScm && MarketDataCache.getInstance().getDefaultFlag(exchangeCode) != 1) {
                        QueueRegistry.getDataQueue().add(builder.toString());
                    } else {
                        QueueRegistry.getSessionQueue().add(builder.toString());
                    }
                } catch (Exception e) {
                    QueueRegistry.getDataQueue().add(builder.toString());
                }
            }
        } else {
            sendRawHistory(client, symbol);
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
            MarketQuote index = (MarketQuote) enumeration.nextElement();
            if (index == null) {
                continue;
            }
            if (index.parsed) {
                String message = index.encode(4, (MarketQuote) this.indexCache.get(index.symbol),
                        ServerConfig.messageFormat, false);
                if (message != null) {
                    QueueManager.getInstance().enqueue(new ItemRecord(4, exchangeCode, index.symbol, message, 0));
                }
                try {
                    MarketQuote copy = (MarketQuote) index.clone();
                    ((Hashtable) this.indexCache).put(index.symbol, copy);
                } catch (Exception e) {}
                index.parsed = false;
            }
        }
    }

    // Publishes changed investors as deltas against the last sent copy
    private final void publishInvestorUpdates() {
        Enumeration enumeration = investors.elements();
        while (enumeration.hasMoreElements()) {
            InvestorFlow investor = (InvestorFlow) enumeration.nextElement();
            if (investor == null) {
                continue;
            }
            if (investor.parsed) {
                String message = investor.encode((InvestorFlow) investorCache.get(investor.code));
                if (message != null) {
                    QueueManager.getInstance().enqueue(new ItemRecord(4, exchangeCode, investor.code, message, 0));
                }
                try {
                    InvestorFlow copy = (InvestorFlow) investor.clone();
                    ((Hashtable) investorCache).put(investor.code, copy);
                } catch (Exception e) {}
                investor.parsed = false;
            }
        }
    }

    /*
     * Publishes a session's market state to the client output queues and stores market data through
     * database stored procedures. notifyAllChanges and notifyChangedOnly walk the same collections in
     * the same order: snapshot, markets, stocks, indices, investors. Each record is encoded and
     * wrapped in a PublishEvent tagged with exchangeCode, and then its change flag is cleared.
     * notifyAllChanges sends everything, while notifyChangedOnly sends only records whose flag is set.
     * dispatchEvent maps a numeric event type to one save routine. Each save routine takes a
     * connection from the AppConfig listener, binds positional parameters to a stored-procedure call,
     * executes it and reports failures by printing them.
     */


	/**
	 * Publishes every record, whether or not it changed, and clears each record's change flag
	 * afterwards, so a following notifyChangedOnly sends only changes made after this call.
	 */
	public void notifyAllChanges() {
		StockQuote p = null;
		MarketQuote i = null;
		CodedRecord m = null;
		InvestorFlow z = null;
		// Snapshot
		if (snapshot != null) {
			// The snapshot goes out here even when finished is false, unlike in notifyChangedOnly.
			String cmd = snapshot.encodeChanges(null, ServerConfig.includeKeyFields);
			if (cmd != null) {
				QueueManager.getInstance().enqueue(new ItemRecord(5, exchangeCode, null, cmd, 0));
			}
			snapshot.finished = false;
		}
		// Markets
		try {
			Enumeration<CodedRecord> en = markets.elements();
			while (en.hasMoreElements()) {
				m = (CodedRecord)en.nextElement();
				if (m == null) continue;
				String cmd = m.encodeChanges(null, ServerConfig.includeKeyFields);
				if (cmd != null) {
					QueueManager.getInstance().enqueue(new ItemRecord(20, exchangeCode, null, cmd, 0));
				}
			}
		} catch(Exception mkx) { mkx.printStackTrace(); }
		// Stocks
		Enumeration<StockQuote> en = stocks.elements();
		while (en.hasMoreElements()) {
			p = (StockQuote)en.nextElement();
			if (p == null) continue;
			// Totals are recalculated before the emptiness test below, so askCount, bidCount and
			// quantity reflect the current book when the record is judged.
			p.recalcTotals(debugMode);
			if (p.symbol.equalsIgnoreCase("DGCX")) {
				// DGCX is always published
			} else {
				// A stock with no asks, no bids and zero quantity is skipped entirely, and its
				// flags stay as they were. The one symbol named above is exempt from this skip.
				if ((p.askCount == 0) && (p.bidCount == 0) && (p.quantity == 0)) continue;
			}
			// For ASE, when the snapshot sequence is 3
			if (p.symbol.equalsIgnoreCase("ASE") && snapshot.sequence == 3) p.setDayHighToLast();
			// Publish every update type and clear its flag
			String cmd = p.encodeDelta(null, 3, ServerConfig.includeKeyFields, false);
			if (cmd != null) {
				QueueManager.getInstance().enqueue(new ItemRecord(3, exchangeCode, p.name, cmd, 0));
			}
			p.needsRecalc = false;
			cmd = p.encodeDelta(null, 9, ServerConfig.includeKeyFields, false);
			if (cmd != null) {
				QueueManager.getInstance().enqueue(new ItemRecord(9, exchangeCode, p.name, cmd, 0));
			}
			p.needsRebuildAsks = false;
			cmd = p.encodeDelta(null, 21, ServerConfig.includeKeyFields, false);
			if (cmd != null) {
				QueueManager.getInstance().enqueue(new ItemRecord(21, exchangeCode, p.name, cmd, 0));
			}
			p.needsTrimBids = false;
			cmd = p.encodeDelta(null, 7, ServerConfig.includeKeyFields, false);
			if (cmd != null) {
				QueueManager.getInstance().enqueue(new ItemRecord(7, exchangeCode, p.name, cmd, 0));
			}
			p.needsRebuildBids = false;
			cmd = p.encodeDelta(null, 8, ServerConfig.includeKeyFields, false);
			if (cmd != null) {
				QueueManager.getInstance().enqueue(new ItemRecord(8, exchangeCode, p.name, cmd, 0));
			}
			p.needsRebuildBook = false;
		}
		// Indices
		Enumeration<MarketQuote> ei = indices.elements();
		while (ei.hasMoreElements()) {
			i = (MarketQuote)ei.nextElement();
			if (i == null) continue;
			// Indices are published with type 4 and keyed by code, and parsed is reset whether or
			// not anything was encoded.
			String cmd = i.encode(4, null, ServerConfig.includeKeyFields, false);
			if (cmd != null) {
				QueueManager.getInstance().enqueue(new ItemRecord(4, exchangeCode, i.code, cmd, 0));
			}
			i.parsed = false;
		}
		// Investors
		Enumeration<InvestorFlow> ez = investors.elements();
		while (ez.hasMoreElements()) {
			z = (InvestorFlow)ez.nextElement();
			if (z == null) continue;
			// Investors are published with type 22 and keyed by investorType rather than by code.
			String cmd = z.encode((InvestorFlow)null);
			if (cmd != null) {
				QueueManager.getInstance().enqueue(new ItemRecord(22, exchangeCode, z.investorType, cmd, 0));
			}
			z.parsed = false;
		}
	}

	/**
	 * Same walk as notifyAllChanges, but each record goes out only when its own flag is set.
	 * Markets are the exception and are always sent.
	 */
	public void notifyChangedOnly() {
		StockQuote p = null;
		MarketQuote i = null;
		CodedRecord m = null;
		InvestorFlow z = null;
		// Snapshot
		if (snapshot != null && snapshot.finished) {
			String cmd = snapshot.encodeChanges(null, ServerConfig.includeKeyFields);
			if (cmd != null) {
				QueueManager.getInstance().enqueue(new ItemRecord(5, exchangeCode, null, cmd, 0));
			}
			snapshot.finished = false;
		}
		// Markets
		try {
			Enumeration<CodedRecord> en = markets.elements();
			while (en.hasMoreElements()) {
				m = (CodedRecord)en.nextElement();
				if (m == null) continue;
				String cmd = m.encodeChanges(null, ServerConfig.includeKeyFields);
				if (cmd != null) {
					QueueManager.getInstance().enqueue(new ItemRecord(20, exchangeCode, null, cmd, 0));
				}
			}
		} catch(Exception mkx) { mkx.printStackTrace(); }
		// Stocks

		Enumeration<StockQuote> en = stocks.elements();
		while (en.hasMoreElements()) {
			p = (StockQuote)en.nextElement();
			if (p == null) continue;
			p.recalcTotals(debugMode);
			if (p.symbol.equalsIgnoreCase("DGCX")) {
				// DGCX is always published
			} else {
				if ((p.askCount == 0) && (p.bidCount == 0) && (p.quantity == 0)) continue;
			}
			// Publish only the update types flagged as changed
			if (p.needsRecalc) {
				String cmd = p.encodeDelta(null, 3, ServerConfig.includeKeyFields, false);
				if (cmd != null) {
					QueueManager.getInstance().enqueue(new ItemRecord(3, exchangeCode, p.name, cmd, 0));
				}
				p.needsRecalc = false;
			}
			if (p.needsRebuildAsks) {
				String cmd = p.encodeDelta(null, 9, ServerConfig.includeKeyFields, false);
				if (cmd != null) {
					QueueManager.getInstance().enqueue(new ItemRecord(9, exchangeCode, p.name, cmd, 0));
				}
				p.needsRebuildAsks = false;
			}
			if (p.needsTrimBids) {
				String cmd = p.encodeDelta(null, 21, ServerConfig.includeKeyFields, false);
				if (cmd != null) {
					QueueManager.getInstance().enqueue(new ItemRecord(21, exchangeCode, p.name, cmd, 0));
				}
				p.needsTrimBids = false;
			}
			if (p.needsRebuildBids) {
				String cmd = p.encodeDelta(null, 7, ServerConfig.includeKeyFields, false);
				if (cmd != null) {
					QueueManager.getInstance().enqueue(new ItemRecord(7, exchangeCode, p.name, cmd, 0));
				}
				p.needsRebuildBids = false;
			}
			if (p.needsRebuildBook) {
				String cmd = p.encodeDelta(null, 8, ServerConfig.includeKeyFields, false);
				if (cmd != null) {
					QueueManager.getInstance().enqueue(new ItemRecord(8, exchangeCode, p.name, cmd, 0));
				}
				p.needsRebuildBook = false;
			}

		}
		// Indices
		Enumeration<MarketQuote> ei = indices.elements();
		while (ei.hasMoreElements()) {
			i = (MarketQuote)ei.nextElement();
			if (i == null) continue;
			// parsed marks an index as changed since the last publication and is cleared once it
			// has been sent.
			if (i.parsed) {
				String cmd = i.encode(4, null, ServerConfig.includeKeyFields, false);
				if (cmd != null) {
					QueueManager.getInstance().enqueue(new ItemRecord(4, exchangeCode, i.code, cmd, 0));
				}
				i.parsed = false;
			}
		}
		// Investors
		Enumeration<InvestorFlow> ez = investors.elements();
		while (ez.hasMoreElements()) {
			z = (InvestorFlow)ez.nextElement();
			if (z == null) continue;
			if (z.parsed) {
				String cmd = z.encode((InvestorFlow)null);
				if (cmd != null) {
					QueueManager.getInstance().enqueue(new ItemRecord(22, exchangeCode, z.investorType, cmd, 0));
				}
				z.parsed = false;
			}
		}
	}

	// Routes an event to the save routine for its type; failures are ignored
	private final void dispatchEvent(int evtType, Object obj) {
		// An unknown type code falls through without action. Any exception is swallowed, including
		// a ClassCastException from an object that does not match the code. Codes 7, 8 and 9 match
		// the depth encodeDelta codes used above.
		try {
			switch(evtType) {
				case 2 : saveCombinedTrade((TradeRecord)obj);       break;
				case 3 : saveSnapshot((StockQuote)obj);          break;
				case 4 : saveIndexSnapshot((MarketQuote)obj);   break;
				case 5 : saveExchangeMaster((CodedRecord)obj); break;
				case 6 : saveOhlcBar((MarketStats)obj);        break;
				case 7 : saveDepthMbo((StockQuote)obj);          break;
				case 8 : saveDepthMbps((StockQuote)obj);         break;
				case 9 : saveDepthMbp((StockQuote)obj);          break;
				case 10: saveIntradayTrade((TradeRecord)obj);       break;
				case 20 : saveMarketData((CodedRecord)obj);    break;
				case 22 : saveInvestor((InvestorFlow)obj);    break;
			}
		} catch(Exception dsx) { }
	}

	private final void saveFeedAnnouncement(BibliographicRecord obj) {
		// Every routine guarded this way does nothing unless ServerConfig.lastErrorCode equals
		// ServerConfig.seedValue.
		if (ServerConfig.lastErrorCode != ServerConfig.seedValue) return;
		// Only announcements with the one identifier named here and non-null notes are stored.
		// ServerConfig.billingEnabled selects which of two four-parameter procedures receives them.
		if ((obj.identifier.equalsIgnoreCase("TDWL")) && (obj.notes != null)) {
			DbConnector dbc = AppConfig.getInstance().getListener().getPriceDb();
			CallableStatement cstm = null;

			try {
				if (ServerConfig.billingEnabled == true) {
					cstm = dbc.prepareCall("{call SP_ANN_SAMA_INS_FROM_FEED(?,?,?,?)}");
				} else {
					cstm = dbc.prepareCall("{call ANN_SAMA_INSERT_FROM_FEED(?,?,?,?)}");
				}
				cstm.setString(1, obj.title);
				cstm.setString(2, obj.notes);
				cstm.setString(3, obj.language);
				cstm.setString(4, obj.author);
				cstm.execute();
				cstm.close();
			} catch(Exception ex) {
				ex.printStackTrace();
			} finally {
				// The finally block closes the statement when execute failed before the close in
				// the try block. After a successful run it closes an already closed statement,
				// which JDBC treats as a no-op.
				try {
					if (cstm != null) {
						cstm.close();
						cstm = null;
					}
				} catch(SQLException esx) {
					esx.printStackTrace();
				}
				cstm = null;
			}
		}
	}

	/**
	 * Has no lastErrorCode guard. The timestamp bound at position 7 is the time of this call, not
	 * a time carried by the announcement.
	 */
	private final void saveInsiderTrade(BibliographicRecord obj) {
		DbConnector dbc = AppConfig.getInstance().getListener().getPriceDb();
		try {
			CallableStatement cstm = null;
			cstm = dbc.prepareCall("{call ESP_INSERT_INSIDER_TRADES(?,?,?,?,?,?,?)}");
			cstm.setString(1, obj.identifier);
			cstm.setString(2, obj.title);
			cstm.setString(3, obj.language);
			cstm.setString(4, UnicodeEscapes.escape(obj.author));
			cstm.setString(5, UnicodeEscapes.escape(obj.author));
			cstm.setString(6, obj.publisher);
			cstm.setTimestamp(7, new Timestamp(new Date().getTime()));
			cstm.execute();
			cstm.close();
			cstm = null;
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		dbc = null;
	}

	/**
	 * Stores five bid levels and five ask levels with three values per level: price, then kind,
	 * then flags. Each price is l.scale divided by the security's scale.
	 */
	private final void saveDepthMbp(StockQuote obj) {
		if (ServerConfig.lastErrorCode != ServerConfig.seedValue) return;
		DbConnector dbc = AppConfig.getInstance().getListener().getPriceDb();
		CallableStatement cstm = null;
		int dec = obj.scale;
		try {
			if (ServerConfig.loadBalancing) {
				cstm = dbc.prepareCall("{call SP_INS_UPD_MKT_DEPTH_MBP(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
			} else {
				cstm = dbc.prepareCall("{call ESP_INSERT_UPDATE_MARKET_DEPTH_MBP(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
			}
			cstm.setString(1, exchangeCode);
			cstm.setString(2, obj.name);
			SlotState l = null;
			Object[] bids = obj.bidBook.toArray();
			// Five levels of three parameters each; missing levels are sent as zeros
			for (int i = 0; i < 5; i++) {
				// A book holding fewer than five entries raises an index exception here. It is
				// caught and turns into a null level, which is then stored as zeros.
				try { l = (SlotState)bids[i]; } catch(Exception ie) { l = null; }
				if (l != null) {
					// Bid level i occupies parameters 3+3i to 5+3i, so level 2 uses 9, 10 and 11,
					// and the last bid level ends at 17.
					cstm.setDouble(3 + (i * 3), (double)(l.scale / dec));
					cstm.setLong(3 + (i * 3) + 1, (long)l.kind);
					cstm.setInt(3 + (i * 3) + 2, l.flags);
				} else {
					cstm.setDouble(3 + (i * 3), 0.0);
					cstm.setLong(3 + (i * 3) + 1, 0);
					cstm.setInt(3 + (i * 3) + 2, 0);
				}
			}
			l = null;
			Object[] asks = obj.askBook.toArray();
			for (int i = 0; i < 5; i++) {
				try { l = (SlotState)asks[i]; } catch(Exception je) { l = null; }
				if (l != null) {
					// Asks start at parameter 18, so ask level 4 uses 30, 31 and 32. This fills
					// all 32 placeholders.
					cstm.setDouble(18 + (i * 3), (double)(l.scale / dec));
					cstm.setLong(18 + (i * 3) + 1, (long)l.kind);
					cstm.setInt(18 + (i * 3) + 2, l.flags);
				} else {
					cstm.setDouble(18 + (i * 3), 0.0);
					cstm.setLong(18 + (i * 3) + 1, 0);
					cstm.setInt(18 + (i * 3) + 2, 0);
				}
			}
			cstm.execute();
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			// Closing happens whether execute succeeded or failed, and close errors are ignored.
			try { cstm.close(); } catch(SQLException selx) { }
			cstm = null;
			dbc = null;
		}
	}

	/**
	 * Stores ten levels per side from topBids and topAsks with two values each, price and kind.
	 * Prices use the same l.scale over scale division as the other depth routines.
	 */
	private final void saveDepthMbo(StockQuote obj) {
		if (ServerConfig.lastErrorCode != ServerConfig.seedValue) return;
		DbConnector dbc = AppConfig.getInstance().getListener().getPriceDb();
		CallableStatement cstm = null;
		try {
			int dec = obj.scale;
			if (ServerConfig.loadBalancing) {
				cstm = dbc.prepareCall("{call SP_INS_UPD_MKT_DEPTH_MBO(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
			} else {
				cstm = dbc.prepareCall("{call ESP_INSERT_UPDATE_MARKET_DEPTH_MBO(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
			}
			cstm.setString(1, exchangeCode);
			cstm.setString(2, obj.name);
			SlotState l = null;
			Object[] se = obj.topBids.toArray();
			// Ten levels of two parameters each; missing levels are sent as zeros
			for (int i = 0; i < 10; i++) {
				try { l = (SlotState)se[i]; } catch(Exception tw) { l = null; }
				if (l != null) {
					// Bid level i uses parameters 3+2i and 4+2i, so level 9 lands on 21 and 22,
					// right before the ask block.
					cstm.setDouble(3 + (i * 2), (double)(l.scale / dec));
					cstm.setLong(3 + (i * 2) + 1, (long)l.kind);
				} else {
					cstm.setDouble(3 + (i * 2), 0.0);
					cstm.setLong(3 + (i * 2) + 1, 0);
				}
			}
			l = null;
			se = obj.topAsks.toArray();
			for (int i = 0; i < 10; i++) {
				try { l = (SlotState)se[i]; } catch(Exception tw) { l = null; }
				if (l != null) {
					// Ask level 0 starts at 23 and level 9 ends at 42, matching the 42
					// placeholders in the call.
					cstm.setDouble(23 + (i * 2), (double)(l.scale / dec));
					cstm.setLong(23 + (i * 2) + 1, (long)l.kind);
				} else {
					cstm.setDouble(23 + (i * 2), 0.0);
					cstm.setLong(23 + (i * 2) + 1, 0);
				}
			}
			cstm.execute();
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			try { cstm.close(); } catch(SQLException selx) { }
			cstm = null;
			dbc = null;
		}
	}

	/**
	 * Has no lastErrorCode guard. A negative buy or sell value, or a negative percentage, is
	 * stored as 0.0, while netValue is passed as-is and keeps its sign.
	 */
	private final void saveInvestor(InvestorFlow obj) {
		DbConnector dbc = AppConfig.getInstance().getListener().getPriceDb();
		try {
			CallableStatement cstm = null;
			cstm = dbc.prepareCall("{call ESP_INSERT_UPDATE_INVESTORS(?,?,?,?,?,?,?,?,?)}");
			cstm.setString(1, obj.code);
			cstm.setString(2, obj.investorType);
			if (obj.buyValue < 0) cstm.setDouble(3, 0.0); else cstm.setDouble(3, (double)obj.buyValue);
			if (obj.sellValue < 0) cstm.setDouble(4, 0.0); else cstm.setDouble(4, (double)obj.sellValue);
			cstm.setDouble(5, (double)obj.netValue);
			if (obj.buyPercentage < 0) cstm.setDouble(6, 0.0); else cstm.setDouble(6, (double)obj.buyPercentage);
			if (obj.sellPercentage < 0) cstm.setDouble(7, 0.0); else cstm.setDouble(7, (double)obj.sellPercentage);
			if (obj.totalPercentage < 0) cstm.setDouble(8, 0.0); else cstm.setDouble(8, (double)obj.totalPercentage);
			// The stored time combines the snapshot's date with the investor's updatedTime, so
			// snapshot must be set. Otherwise the exception is caught and nothing is stored.
			cstm.setTimestamp(9, new Timestamp(parseDateTime(snapshot.date, obj.updatedTime)));
			cstm.execute();
			cstm.close();
			cstm = null;
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		dbc = null;
	}

	/**
	 * Uses the same ten-level, two-parameter layout as saveDepthMbo, with bids at 3 to 22 and asks
	 * at 23 to 42, but reads bidLevels and askLevels instead of the top lists.
	 */
	private final void saveDepthMbps(StockQuote obj) {
		if (ServerConfig.lastErrorCode != ServerConfig.seedValue) return;
		DbConnector dbc = AppConfig.getInstance().getListener().getPriceDb();
		CallableStatement cstm = null;
		try {
			int dec = obj.scale;
			if (ServerConfig.loadBalancing) {
				cstm = dbc.prepareCall("{call SP_INS_UPD_MKT_DEPTH_MBPS(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
			} else {
				cstm = dbc.prepareCall("{call ESP_INSERT_UPDATE_MARKET_DEPTH_MBPS(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
			}
			cstm.setString(1, exchangeCode);
			cstm.setString(2, obj.name);
			SlotState l = null;
			Object[] bx = obj.bidLevels.toArray();
			// Ten levels of two parameters each; missing levels are sent as zeros
			for (int i = 0; i < 10; i++) {
				// Positions past the end of bidLevels are caught as null levels and stored as a
				// zero price and zero kind, so short books still fill every parameter.
				try { l = (SlotState)bx[i]; } catch(Exception mf) { l = null; }
				if (l != null) {
					cstm.setDouble(3 + (i * 2), (double)(l.scale / dec));
					cstm.setLong(3 + (i * 2) + 1, (long)l.kind);
				} else {
					cstm.setDouble(3 + (i * 2), 0.0);
					cstm.setLong(3 + (i * 2) + 1, 0);
				}
			}
			l = null;
			Object[] ax = obj.askLevels.toArray();
			for (int i = 0; i < 10; i++) {
				try { l = (SlotState)ax[i]; } catch(Exception mx) { l = null; }
				if (l != null) {
					cstm.setDouble(23 + (i * 2), (double)(l.scale / dec));
					cstm.setLong(23 + (i * 2) + 1, (long)l.kind);
				} else {
					cstm.setDouble(23 + (i * 2), 0.0);
					cstm.setLong(23 + (i * 2) + 1, 0);
				}
			}
			cstm.execute();
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			// The statement is closed whether execute succeeded or failed, and close errors are
			// ignored.
			try { cstm.close(); } catch(SQLException selx) { }
			cstm = null;
			dbc = null;
		}
	}

    /*
     * Writes trading statistics from a CodedRecord object to database tables for one exchange, using
     * the session's exchangeCode as the key. Both private methods do nothing unless
     * ServerConfig.lastErrorCode equals one of three ServerConfig values. When that check passes, they choose a
     * path from two flags. If encryption is off, or on with tracing, they call a ten-parameter stored
     * procedure whose name depends on ServerConfig.billingEnabled. Otherwise they count existing rows,
     * insert or update with plain SQL, and commit. Each call fetches its DbConnector from
     * AppConfig's listener and prints and swallows every exception, so callers never see a failure.
     */


	/**
	 * Writes exchange-wide counters for exchangeCode. The parsed stats date and time is the
	 * timestamp it stores: parameter 3 of the procedure, or the three date columns on insert and
	 * Last_Active_Date on update.
	 */
	private final void saveExchangeMaster(CodedRecord stats) {
		// The whole body is skipped silently unless lastErrorCode matches one of these three
		// values. saveMarketData applies the same gate.
		if (ServerConfig.lastErrorCode == ServerConfig.codeLength
				|| ServerConfig.lastErrorCode == ServerConfig.codeOffset
				|| ServerConfig.lastErrorCode == ServerConfig.seedValue) {
			int errorCode = 0;
			ResultSet rsProc = null;
			PreparedStatement pStmt = null;
			DbConnector dbConn = AppConfig.getInstance().getListener()
					.getPriceDb();
			CallableStatement dbStmt = null;
			// This parseTimestamp call only tests for 0, which aborts after logging. Each later
			// bind calls it again with the same date and time.
			if (parseTimestamp(stats.date, stats.credit) == 0L) {
				LogManager.logServer("<EDS> LastActiveDate Not Updated 2 Ex:"
						+ exchangeCode + " Date:" + stats.date
						+ " Time:" + stats.credit);
				return;
			}
			try {
				// Both procedure branches bind ten values in this order: exchange, market status,
				// timestamp, trades, ups, downs, no-change, symbols traded, volume,
				// averageRating(). Changing a procedure signature means editing both branches.
				if (!ServerConfig.encryptionEnabled) {
					//
					// If encryption is not enabled
					//
					if (ServerConfig.billingEnabled) {
						dbStmt = dbConn
								.prepareCall("{call SP_UPD_EXCHANGE_MASTER(?,?,?,?,?,?,?,?,?,?)}");
					} else {
						dbStmt = dbConn
								.prepareCall("{call ESP_UPDATE_EXCHANGE_MASTER(?,?,?,?,?,?,?,?,?,?)}");
					}
					dbStmt.setString(1, exchangeCode);
					dbStmt.setInt(2, stats.sequence);
					dbStmt.setTimestamp(3, new java.sql.Timestamp(
							parseTimestamp(stats.date, stats.credit)));
					dbStmt.setInt(4, stats.length);
					dbStmt.setInt(5, stats.height);
					dbStmt.setInt(6, stats.depth);
					dbStmt.setInt(7, stats.area);
					dbStmt.setInt(8, stats.width);
					dbStmt.setLong(9, stats.duration);
					dbStmt.setDouble(10, stats.averageRating());
					dbStmt.execute();
					dbStmt.close();
				} else if (ServerConfig.tracingEnabled) {
					//
					// If encryption is enabled and tracing is required
					//
					if (ServerConfig.billingEnabled) {
						dbStmt = dbConn
								.prepareCall("{call SP_UPD_EXCHANGE_MASTER(?,?,?,?,?,?,?,?,?,?)}");
					} else {
						dbStmt = dbConn
								.prepareCall("{call ESP_UPDATE_EXCHANGE_MASTER(?,?,?,?,?,?,?,?,?,?)}");
					}
					dbStmt.setString(1, exchangeCode);
					dbStmt.setInt(2, stats.sequence);
					dbStmt.setTimestamp(3, new java.sql.Timestamp(
							parseTimestamp(stats.date, stats.credit)));
					dbStmt.setInt(4, stats.length);
					dbStmt.setInt(5, stats.height);
					dbStmt.setInt(6, stats.depth);
					dbStmt.setInt(7, stats.area);
					dbStmt.setInt(8, stats.width);
					dbStmt.setLong(9, stats.duration);
					dbStmt.setDouble(10, stats.averageRating());
					dbStmt.execute();
					dbStmt.close();
				} else {
					//
					// If encryption is enabled and tracing is disabled
					//
					pStmt = dbConn
							.getConnection()
							.prepareStatement(
									"SELECT count(*) FROM ESP_EXCHANGEMASTER WHERE EXCHANGE=?");
					// If binding the exchange throws, the query is run against a single space
					// instead, so the count still completes.
					try {
						pStmt.setString(1, exchangeCode);
					} catch (Exception ex) {
						pStmt.setString(1, " ");
					}
					rsProc = pStmt.executeQuery();
					// count(*) returns one row, so errorCode ends up as the number of
					// ESP_EXCHANGEMASTER rows for this exchange. A value of 0 leads to the INSERT
					// and any other value to the UPDATE.
					while (rsProc.next()) {
						errorCode = rsProc.getInt(1);
					}
					try {
						rsProc.close();
						pStmt.close();
						pStmt = null;
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (errorCode == 0) {
						pStmt = dbConn
								.getConnection()
								.prepareStatement(
										"INSERT INTO ESP_EXCHANGEMASTER (EXCHANGE, EXCHANGECODE,  DESCRIPTION_1, DESCRIPTION_2, PRIMARY_CURRENCY, MARKETSTATUS, LAST_EOD_DATE, LAST_ACTIVE_DATE,  LAST_INIT_DATE, ISDEFAULTS, IS_ACTIVE, TIMEZONECODE, PATH, COUNTRY_CODE, PARAMETERS, NOOFUPS, NOOFDOWNS, NOOFNOCHANGE, VOLUME, TURNOVER, SYMBOLS_TRADED, NOOFTRADES)  VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?)");
						// Each bind has its own try so that a failure in one parameter is printed
						// and the remaining parameters are still bound.
						try {
							pStmt.setString(1, exchangeCode);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
							pStmt.setString(2, market);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
							// DESCRIPTION_1, DESCRIPTION_2 and PRIMARY_CURRENCY have no source in
							// CodedRecord and are filled with a single space.
							pStmt.setString(3, " ");
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
							pStmt.setString(4, " ");
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
							pStmt.setString(5, " ");
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
							pStmt.setInt(6, stats.sequence);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
							// On first insert, LAST_EOD_DATE, LAST_ACTIVE_DATE and LAST_INIT_DATE
							// all receive the same parsed stats timestamp.
							pStmt.setTimestamp(7, new java.sql.Timestamp(
									parseTimestamp(stats.date,
											stats.credit)));
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
							pStmt.setTimestamp(8, new java.sql.Timestamp(
									parseTimestamp(stats.date,
											stats.credit)));
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
							pStmt.setTimestamp(9, new java.sql.Timestamp(
									parseTimestamp(stats.date,
											stats.credit)));
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
							// Fixed values with no stats source: ISDEFAULTS and IS_ACTIVE are 1,
							// TIMEZONECODE is 0 and PATH is 1. COUNTRY_CODE and PARAMETERS below
							// get a single space.
							pStmt.setInt(10, 1);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
							pStmt.setInt(11, 1);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
							pStmt.setInt(12, 0);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
							pStmt.setInt(13, 1);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
							pStmt.setString(14, " ");
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
							pStmt.setString(15, " ");
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
							pStmt.setInt(16, stats.height);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
							pStmt.setInt(17, stats.depth);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
							pStmt.setInt(18, stats.area);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
							pStmt.setLong(19, stats.duration);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
							// averageRating() is stored in TURNOVER, here and in the UPDATE. This
							// matches the value passed as parameter 10 of the procedures.
							pStmt
									.setDouble(20, stats
											.averageRating());
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
							pStmt.setInt(21, stats.width);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
							pStmt.setInt(22, stats.length);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						pStmt.executeUpdate();
						// An explicit commit is needed because this path writes through the raw
						// connection. The procedure branches issue no commit in this method.
						dbConn.getConnection().commit();
						try {
							pStmt.close();
							pStmt = null;
						} catch (Exception e) {
						}
					} else {
						// The UPDATE changes only status, Last_Active_Date and the counters.
						// Descriptions, flags and the EOD and init dates set at insert are left as
						// they were.
						pStmt = dbConn
								.getConnection()
								.prepareStatement(
										"UPDATE ESP_EXCHANGEMASTER SET marketstatus=?, Last_Active_Date=?, SYMBOLS_TRADED=?, TURNOVER=?, VOLUME=?, NOOFNOCHANGE=?, NOOFDOWNS=?, NOOFUPS=?, NOOFTRADES=?  WHERE EXCHANGE =?");
						pStmt.setInt(1, stats.sequence);
						pStmt.setTimestamp(2, new java.sql.Timestamp(
								parseTimestamp(stats.date,
										stats.credit)));
						pStmt.setInt(3, stats.width);
						pStmt.setDouble(4, stats
								.averageRating());
						pStmt.setLong(5, stats.duration);
						pStmt.setInt(6, stats.area);
						pStmt.setInt(7, stats.depth);
						pStmt.setInt(8, stats.height);
						pStmt.setInt(9, stats.length);
						pStmt.setString(10, exchangeCode);
						pStmt.executeUpdate();
						dbConn.getConnection().commit();
						try {
							pStmt.close();
							pStmt = null;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				// Closes whatever the paths above left open. The inner paths set pStmt to null
				// after their own close, so it is not closed a second time here.
				try {
					if (rsProc != null) {
						rsProc.close();
					}
					if (dbStmt != null) {
						dbStmt.close();
					}
					if (pStmt != null) {
						pStmt.close();
					}
				} catch (SQLException ex) {
					ex.printStackTrace();
				}
				dbConn = null;
				dbStmt = null;
				pStmt = null;
				rsProc = null;
			}
		}
	}

	/**
	 * Writes per-market counters for the pair exchangeCode and stats.marketCode. Unlike
	 * saveExchangeMaster, it does not parse or check the stats date and time. The SQL path stamps
	 * LAST_UPDATED with the current clock instead.
	 */
	private final void saveMarketData(CodedRecord stats) {
		int errorCode = 0;
		ResultSet rsProc = null;
		PreparedStatement pStmt = null;
		if (ServerConfig.lastErrorCode == ServerConfig.codeLength
				|| ServerConfig.lastErrorCode == ServerConfig.codeOffset
				|| ServerConfig.lastErrorCode == ServerConfig.seedValue) {
			DbConnector dbConn = AppConfig.getInstance().getListener()
					.getPriceDb();
			CallableStatement dbStmt = null;
			try {
				if (!ServerConfig.encryptionEnabled) {
					//
					// If encryption is not enabled
					//
					if (ServerConfig.billingEnabled) {
						dbStmt = dbConn
								.prepareCall("{call SP_UPD_MARKET_DATA(?,?,?,?,?,?,?,?,?,?)}");
					} else {
						dbStmt = dbConn
								.prepareCall("{call ESP_UPDATE_MARKET_DATA(?,?,?,?,?,?,?,?,?,?)}");
					}
					// In this procedure the second value is stats.marketCode and no timestamp is
					// passed. The remaining values follow the same order as the exchange
					// procedure.
					dbStmt.setString(1, exchangeCode);
					dbStmt.setString(2, stats.name);
					dbStmt.setInt(3, stats.sequence);
					dbStmt.setInt(4, stats.length);
					dbStmt.setInt(5, stats.height);
					dbStmt.setInt(6, stats.depth);
					dbStmt.setInt(7, stats.area);
					dbStmt.setInt(8, stats.width);
					dbStmt.setLong(9, stats.duration);
					dbStmt.setDouble(10, stats.averageRating());
					dbStmt.execute();
					dbStmt.close();
					dbStmt = null;
				} else if (ServerConfig.tracingEnabled) {
					//
					// If encryption is enabled and tracing is required
					//
					if (ServerConfig.billingEnabled) {
						dbStmt = dbConn
								.prepareCall("{call SP_UPD_MARKET_DATA(?,?,?,?,?,?,?,?,?,?)}");
					} else {
						dbStmt = dbConn
								.prepareCall("{call ESP_UPDATE_MARKET_DATA(?,?,?,?,?,?,?,?,?,?)}");
					}

					dbStmt.setString(1, exchangeCode);
					dbStmt.setString(2, stats.name);
					dbStmt.setInt(3, stats.sequence);
					dbStmt.setInt(4, stats.length);
					dbStmt.setInt(5, stats.height);
					dbStmt.setInt(6, stats.depth);
					dbStmt.setInt(7, stats.area);
					dbStmt.setInt(8, stats.width);
					dbStmt.setLong(9, stats.duration);
					dbStmt.setDouble(10, stats.averageRating());
					dbStmt.execute();
					dbStmt.close();
					dbStmt = null;
				} else {
					//
					// If encryption is enabled and tracing is disabled
					//
					pStmt = dbConn
							.getConnection()
							.prepareStatement(
									"SELECT count(*) FROM ESP_MARKETS WHERE EXCHANGE=? AND MARKET_CODE=?");
					// If either key fails to bind, a single space is used in its place so the
					// count can still run.
					try {
						pStmt.setString(1, exchangeCode);
					} catch (Exception ex) {
						pStmt.setString(1, " ");
					}
					try {
						pStmt.setString(2, stats.name);
					} catch (Exception ex) {
						pStmt.setString(2, " ");
					}
					rsProc = pStmt.executeQuery();
					// A count of 0 for this exchange and market pair leads to the INSERT, and
					// anything else to the UPDATE. For example, the first save for a new
					// marketCode inserts a row and the next save updates it.
					while (rsProc.next()) {
						errorCode = rsProc.getInt(1);
					}
					try {
						rsProc.close();
						pStmt.close();
						pStmt = null;
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (errorCode == 0) {
						pStmt = dbConn
								.getConnection()
								.prepareStatement(
										"INSERT INTO ESP_MARKETS (EXCHANGE, MARKET_CODE,  DESCRIPTION_1, DESCRIPTION_2, MARKETSTATUS, NOOFTRADES, NOOFUPS, NOOFDOWNS, NOOFNOCHANGE, SYMBOLS_TRADED, VOLUME, TURNOVER,  LAST_UPDATED)  VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?)");
						pStmt.setString(1, exchangeCode);
						pStmt.setString(2, stats.name);
						// CodedRecord carries no description, so marketCode fills both description
						// columns.
						pStmt.setString(3, stats.name);
						pStmt.setString(4, stats.name);
						pStmt.setInt(5, stats.sequence);
						pStmt.setInt(6, stats.length);
						pStmt.setInt(7, stats.height);
						pStmt.setInt(8, stats.depth);
						pStmt.setInt(9, stats.area);
						pStmt.setInt(10, stats.width);
						pStmt.setLong(11, stats.duration);
						pStmt
								.setDouble(12, stats
										.averageRating());
						// If binding the current time throws, the epoch, Timestamp(0), is written
						// instead. A failure in that fallback bind goes to the outer catch.
						try {
							pStmt.setTimestamp(13,
									new java.sql.Timestamp(System
											.currentTimeMillis()));
						} catch (Exception ex) {
							pStmt.setTimestamp(13, new java.sql.Timestamp(0));
						}
						pStmt.executeUpdate();
						dbConn.getConnection().commit();
						try {
							pStmt.close();
							pStmt = null;
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					} else {
						// The UPDATE refreshes status, counters and LAST_UPDATED and leaves the
						// descriptions from the insert unchanged.
						pStmt = dbConn
								.getConnection()
								.prepareStatement(
										"UPDATE ESP_MARKETS SET MARKETSTATUS=?, SYMBOLS_TRADED=?, TURNOVER=?, VOLUME=?, NOOFNOCHANGE=?, NOOFDOWNS=?, NOOFUPS=?, NOOFTRADES=?, LAST_UPDATED=?  WHERE EXCHANGE =? AND MARKET_CODE=?");
						pStmt.setInt(1, stats.sequence);
						pStmt.setInt(2, stats.width);
						pStmt.setDouble(3, stats
								.averageRating());
						pStmt.setLong(4, stats.duration);
						pStmt.setInt(5, stats.area);
						pStmt.setInt(6, stats.depth);
						pStmt.setInt(7, stats.height);
						pStmt.setInt(8, stats.length);
						try {
							pStmt.setTimestamp(9,
									new java.sql.Timestamp(System
											.currentTimeMillis()));
						} catch (Exception ex) {
							pStmt.setTimestamp(9, new java.sql.Timestamp(0));
						}
						pStmt.setString(10, exchangeCode);
						pStmt.setString(11, stats.name);
						pStmt.executeUpdate();
						// The commit covers only this UPDATE, because the count query before it is
						// read-only.
						dbConn.getConnection().commit();
						try {
							pStmt.close();
							pStmt = null;
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

				}
			} catch (Exception ex) {
				// As in saveExchangeMaster, any error is printed and swallowed, and nothing is
				// rolled back.
				ex.printStackTrace();
			} finally {
				try {
					if (rsProc != null) {
						rsProc.close();
					}
					if (dbStmt != null) {
						dbStmt.close();
					}
					if (pStmt != null) {
						pStmt.close();
					}
				} catch (SQLException ex) {
					ex.printStackTrace();
				}
				dbConn = null;
				dbStmt = null;
				pStmt = null;
				rsProc = null;
			}

		}
	}


	private final void writeMarketStatusToDB(int marketStage, String date, String time) {
		int retries = 0;
		if ((date == null)) {
			return;
		}
		if ((ServerConfig.lastErrorCode == ServerConfig.codeLength || ServerConfig.lastErrorCode == ServerConfig.codeOffset || ServerConfig.lastErrorCode == ServerConfig.seedValue) && (ServerConfig.serverType == 3 || ServerConfig.serverType == 9)) {
			LogManager.logServer("WriteMarketStatusToDB: " + exchangeCode + " " + marketStage + " " + date);
			DbConnector con = AppConfig.getInstance().getListener().getPriceDb();
			CallableStatement cstmt = null;

			if (parseTimestamp(date, time) == 0) {
				LogManager.logServer("<EDS> LastActiveDate Not Updated 1 Ex: " + exchangeCode + " Date:" + date + " Time:" + time);
				return;
			}

			// Retries up to 10 times, except on port 3 where a failure is final
			while (true) {
				try {
					if (ServerConfig.billingEnabled) {
						cstmt = con.prepareCall("{call SP_CHANGE_MARKETSTATUS(?,?,?)}");
					} else {
						cstmt = con.prepareCall("{call ESP_CHANGE_MARKETSTATUS(?,?,?)}");
					}

					cstmt.setString(1, exchangeCode);
					cstmt.setInt(2, marketStage);
					cstmt.setTimestamp(3, new Timestamp(parseTimestamp(date, time)));

					cstmt.executeUpdate();

					cstmt.close();
					cstmt = null;
					break;
				} catch (Exception e) {
					LogManager.logServer("<EDS> writeMarketStatusToDB : " + e.getMessage());
					if (ServerConfig.serverType == 3) {
						break;
					}
					retries++;
					if (retries == 10) {
						break;
					}
					pause(1000);
				} finally {
					try {
						if (cstmt != null) {
							cstmt.close();
							cstmt = null;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	private final void initializeMarketMain() {
		int retries = 0;
		if (ServerConfig.serverType == 3 || ServerConfig.serverType == 9) {
			LogManager.logServer("" + exchangeCode);
			DbConnector con = AppConfig.getInstance().getListener().getPriceDb();
			CallableStatement cstmt = null;

			// Retries up to 10 times, except on port 3 where a failure is final
			while (true) {
				try {
					if (ServerConfig.billingEnabled) {
						cstmt = con.prepareCall("{call SP_INIT_MARKET_MAIN(?)}");
					} else {
						cstmt = con.prepareCall("{call ESP_INITIALIZE_MARKET_MAIN(?)}");
					}

					cstmt.setString(1, exchangeCode);
					cstmt.executeUpdate();

					cstmt.close();
					cstmt = null;
					break;
				} catch (java.lang.Exception e) {
					if (ServerConfig.serverType == 3) {
						break;
					}
					retries++;
					if (retries == 10) {
						break;
					}
					pause(1000);
				} finally {
					try {
						if (cstmt != null) {
							cstmt.close();
							cstmt = null;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					cstmt = null;
				}
			}
		}
		onAfterInit();
	}

	private final void onAfterInit() {
	}

	public void closeAllStocks() {
		try {
			StockQuote systemEntry = null;
			
			for (Enumeration e = this.stocks.elements(); e.hasMoreElements();) {
				systemEntry = (StockQuote) e.nextElement();
				
				if (systemEntry == null)
					continue;
				
				systemEntry.initLists();
				systemEntry = null;
			}
		} catch (Exception ex) {
		}
	}

	public void clearAllStores() {
		LogManager.logServer("**** CLEAR " + exchangeCode + " DATA STORES");

		stocks.clear();
		optionMap.clear();
		indices.clear();
		investors.clear();
		depthLists.clear();
		listsByCode.clear();
		allTrades.clear();
		orderBooks.clear();
		investorLists.clear();
		ohlcBars.clear();
		ohlcCache.clear();

		stockCache.clear();
		indexCache.clear();
		investorCache.clear();

		stocks = new Hashtable<String, StockQuote>();
		optionMap = new Hashtable<String, OrderData>();
		indices = new Hashtable<String, MarketQuote>();
		investors = new Hashtable<String, InvestorFlow>();
		depthLists = new Hashtable<String, OrderStore>();
		listsByCode = new Hashtable<String, ArrayList>();
		allTrades = Collections.synchronizedList(new LinkedList());
		orderBooks = new Hashtable<String, ArrayList>();
		dispatcher = new PagedStore(exchangeCode, includeHeaders);
		investorLists = new Hashtable<String, ArrayList>();
		ohlcBars = new Hashtable<String, MarketStats>();
		ohlcCache = new Hashtable<String, MarketStats>();

		stockCache = new Hashtable<String, StockQuote>();
		indexCache = new Hashtable<String, MarketQuote>();
		investorCache = new Hashtable<String, InvestorFlow>();
		
		gainers = new ArrayList<StockQuote>();
		gainersByY = new ArrayList<StockQuote>();
		mostActive = new ArrayList<StockQuote>();
		losersByY = new ArrayList<StockQuote>();
		topValue = new ArrayList<StockQuote>();
		rankLeaders = new ArrayList<StockQuote>();

		elapsedTime = 0;
		highestSeqV = 0;
		lastCheckTime = 0;

		dataCache.clear();
	}

	/**
	 * Saves the snapshot and depth data of every stock.
	 */
	public void updateAllStocks() {
		int readCount = 0;
		Enumeration readEnum = stocks.elements();
		StockQuote contents = null;
		long startTime = System.currentTimeMillis();

		while (readEnum.hasMoreElements()) {
			contents = (StockQuote) readEnum.nextElement();

			if (contents == null)
				continue;

			saveSnapshot(contents);
			saveDepthMbo(contents);
			saveDepthMbps(contents);
			saveDepthMbp(contents);

			readCount += 4;
			contents = null;
		}

		readEnum = null;
		contents = null;
	}

	private final void initializeStores() {
		LogManager.logServer("**** Initialize ExchangeDataStore : " + exchangeCode);

		Enumeration itemIndicies = null;
		Enumeration itemStocks = null;
		Enumeration itemInvestors = null;
		Enumeration itemMarkets = null;
		
		MarketQuote quoteRecord = null;
		InvestorFlow deltaRecord = null;
		StockQuote systemEntry = null;
		CodedRecord statRecord = null;

		try {
			elapsedTime = 0;
			highestSeqV = 0;
			lastCheckTime = 0;

			if (snapshot != null) {
				snapshot.clear();
			}

			// Stocks
			try {
				LogManager.logServer("Initializing Stocks : " + exchangeCode);
				itemStocks = stocks.elements();
				
				while (itemStocks.hasMoreElements()) {
					systemEntry = (StockQuote) itemStocks.nextElement();

					if (systemEntry == null)
						continue;

					systemEntry.resetValues();

					if (ServerConfig.serverType != 20) {
						systemEntry.initLists();
					}
					
					systemEntry = null;
				}
				
				LogManager.logServer("Initializing succeeded for Stocks : " + exchangeCode
						+ " and No. of Stocks Initialized = " + stocks.size());
			} catch (Exception sond) {
				LogManager.logServer("Error at Initialize Stocks : " + exchangeCode + " " + sond.getMessage());
				sond.printStackTrace();
			}
			// Indices
			try {
				LogManager.logServer("Initializing Indicies : " + exchangeCode);
				itemIndicies = indices.elements();
				
				while (itemIndicies.hasMoreElements()) {
					quoteRecord = (MarketQuote) itemIndicies.nextElement();
					
					quoteRecord.reset();
					
					quoteRecord = null;
				}
				
				quoteRecord = null;
				LogManager.logServer("Initializing succeeded for Indicies : " + exchangeCode);
			} catch (Exception sond) {
				LogManager.logServer("Error at Initialize Indicies : " + exchangeCode + " " + sond.getMessage());
				sond.printStackTrace();
			}
			// Investors
			try {
				LogManager.logServer("Initializing Investors : " + exchangeCode);
				itemInvestors = investors.elements();
				
				while (itemInvestors.hasMoreElements()) {
					deltaRecord = (InvestorFlow) itemInvestors.nextElement();
					deltaRecord.reset();
					deltaRecord = null;
				}
				deltaRecord = null;
				LogManager.logServer("Initializing succeeded for Investors : " + exchangeCode);
			} catch (Exception sond) {
				LogManager.logServer("Error at Initialize Investors : " + exchangeCode + " " + sond.getMessage());
				sond.printStackTrace();
			}
			// Markets
			try {
				LogManager.logServer("Initializing Markets : " + exchangeCode);
				itemMarkets = markets.elements();
				while (itemMarkets.hasMoreElements()) {
					statRecord = (CodedRecord) itemMarkets.nextElement();
					statRecord.clear();
					statRecord = null;
				}
				statRecord = null;
				LogManager.logServer("Initializing succeeded for Markets : " + exchangeCode);
			} catch (Exception sond) {
				LogManager.logServer("Error at Initialize Markets : " + exchangeCode + " " + sond.getMessage());
				sond.printStackTrace();
			}

			optionMap.clear();
			depthLists.clear();
			listsByCode.clear();
			allTrades.clear();
			orderBooks.clear();
			dispatcher.clear();
			investorLists.clear();
			ohlcBars.clear();
			ohlcCache.clear();

			stockCache.clear();
			indexCache.clear();
			investorCache.clear();
			
			gainers = new ArrayList<StockQuote>();
			gainersByY = new ArrayList<StockQuote>();
			mostActive = new ArrayList<StockQuote>();
			losersByY = new ArrayList<StockQuote>();
			topValue = new ArrayList<StockQuote>();
			rankLeaders = new ArrayList<StockQuote>();

			dataCache.clear();

			errorCount = 0;
			errorCount2 = 0;
			payload = null;
		} catch (Exception ex) {
			LogManager.logServer("Error at Initialize ExchangeDataStore : " + exchangeCode + " " + ex.getMessage());
		}

		itemStocks = itemIndicies = itemInvestors = itemMarkets = null;
		systemEntry = null;
		quoteRecord = null;
		deltaRecord = null;
		statRecord = null;
		
		barSequence = 0;
		announcementSeq = 0;
		failureCount = 0;
	}

	public void initializeIntlExchange() {
		LogManager.logServer("Initialize ExchangeDataStore : " + exchangeCode);

		try {
			Enumeration itemStocks = stocks.elements();
			while (itemStocks.hasMoreElements()) {
				StockQuote systemEntry = (StockQuote) itemStocks.nextElement();

				if (systemEntry == null)
					continue;

				systemEntry.clearFields();
				String message = systemEntry.encodeDelta(null, 3, ServerConfig.snapshotFormat, false);
				if (message != null) {
					forcePostEvent(3, exchangeCode, systemEntry.symbol, message, 0, systemEntry.market, systemEntry.status);
				}
			}

			Enumeration itemIndicies = indices.elements();
			while (itemIndicies.hasMoreElements()) {
				MarketQuote quoteRecord = (MarketQuote) itemIndicies.nextElement();

				if (quoteRecord == null)
					continue;

				quoteRecord.clearMetrics();
				String message = quoteRecord.encode(4, null, ServerConfig.snapshotFormat, false);
				if (message != null) {
					forcePostEvent(4, exchangeCode, quoteRecord.code, message, 0, null, 7);
				}
			}

			Enumeration itemInvestors = investors.elements();
			while (itemInvestors.hasMoreElements()) {
				InvestorFlow deltaRecord = (InvestorFlow) itemInvestors.nextElement();

				if (deltaRecord == null)
					continue;

				deltaRecord.reset();
				String message = deltaRecord.encode((InvestorFlow) null);
				if (message != null) {
					forcePostEvent(22, exchangeCode, deltaRecord.investorType, message, 0, null, 44);
				}
			}

			Enumeration itemOptions = this.optionMap.elements();
			while (itemOptions.hasMoreElements()) {
				OrderData optionRecord = (OrderData) itemOptions.nextElement();

				if (optionRecord == null)
					continue;

				optionRecord.reset();
				String message = optionRecord.encodeDiff(null, ServerConfig.snapshotFormat, false);
				if (message != null) {
					forcePostEvent(17, exchangeCode, optionRecord.accountId, message, 0, null, 10);
				}
			}

			listsByCode.clear();
			allTrades.clear();
			orderBooks.clear();
			dispatcher.clear();
			investorLists.clear();
			ohlcBars.clear();
			ohlcCache.clear();

			stockCache.clear();
			indexCache.clear();
			investorCache.clear();

			gainers = new ArrayList<StockQuote>();
			gainersByY = new ArrayList<StockQuote>();
			mostActive = new ArrayList<StockQuote>();
			losersByY = new ArrayList<StockQuote>();
			topValue = new ArrayList<StockQuote>();
			rankLeaders = new ArrayList<StockQuote>();

			dataCache.clear();

			errorCount = 0;
			errorCount2 = 0;
			elapsedTime = 0;
			highestSeqV = 0;
			lastCheckTime = 0;
		} catch (Exception ex) {
			LogManager.logServer("Error at Initialize Intl Exchanges : " + exchangeCode + " " + ex.getMessage());
		}

		barSequence = 0;
		announcementSeq = 0;
		failureCount = 0;
	}

	public void updateMarketTotals(CodedRecord market) {
		market.length = 0;
		market.duration = 0;
		market.rating = 0.0;

		Enumeration readEnum = stocks.elements();
		while (readEnum.hasMoreElements()) {
			StockQuote contents = (StockQuote) readEnum.nextElement();

			if (contents == null)
				continue;

			if (contents.volume > 0) {
				market.duration += contents.volume;
			}
			if (contents.turnover > 0.0) {
				market.rating += contents.turnover;
			}
			if (contents.tradeCount > 0) {
				market.length += contents.tradeCount;
			}
		}
	}

	// Raises the flag that belongs to the given message type
	public void setUpdateFlag(int type) {
		switch (type) {
			case 45:
				liveMode = true;
				break;
			case 46:
				fetchEnabled = true;
				break;
			case 47:
				cacheEnabled = true;
				break;
			case 48:
				alertsEnabled = true;
				break;
			case 58:
				ready = true;
				break;
			default:
				break;
		}
	}

	public void resetAnnouncementsAndRankings() {
		announcements = new ArrayList<BibliographicRecord>();
		pendingAnnouncements = new ArrayList<BibliographicRecord>();
		announcementsEnLength = 0;
		announcementsArLength = 0;

		gainers = new ArrayList<StockQuote>();
		gainersByY = new ArrayList<StockQuote>();
		mostActive = new ArrayList<StockQuote>();
		losersByY = new ArrayList<StockQuote>();
		topValue = new ArrayList<StockQuote>();
		rankLeaders = new ArrayList<StockQuote>();
	}

	public void initializeTransientStores() {
		listsByCode = new Hashtable<String, ArrayList>();
		orderBooks = new Hashtable<String, ArrayList>();
		allTrades = Collections.synchronizedList(new LinkedList());
		dispatcher = new PagedStore(exchangeCode, includeHeaders);
		dataCache = new CompressedPagedStore(exchangeCode, includeHeaders);
	}

	public void resetFlags() {
		fetchEnabled = false;
		alertsEnabled = false;
		cacheEnabled = false;
		liveMode = false;
		ready = false;
		loaded = false;

		errorCount = 0;
		errorCount2 = 0;
	}

	public CompressedPagedStore getDataCache() {
		return dataCache;
	}

	public long getHighestSeq() {
		return highestSeqV;
	}

	private final void sendServerRequests() {
		loaded = true;

		if (ServerConfig.encryptionEnabled && ServerConfig.serverType != 9) {
			String serverRequest = "";
			String request = "";
			
			if ((stockMasterZip != null) && (stockMasterVersion != 0)) {
				request = "55" + ProtocolConstants.START_OF_TEXT + exchangeCode + ProtocolConstants.FIELD_DELIMITER + stockMasterVersion;
			} else {
				request = "55" + ProtocolConstants.START_OF_TEXT + exchangeCode + ProtocolConstants.FIELD_DELIMITER + "0";
			}

			serverRequest = request;
			
			QueueRegistry.getClientQueue().add(serverRequest);

			request = null;
			serverRequest = null;
			
			List languageList = MarketDataCache.getInstance().getLanguageList();
			
			for (int i = 0; i < languageList.size(); i++) {
				String ll = (String) languageList.get(i);
				double packageTime = 0;
				
				try {
					packageTime = priceMap.get(ll.toUpperCase()).doubleValue();
				} catch (java.lang.Exception je) {
				}
				
				request = "" + exchangeCode + "" + packageTime + "" + ll;
				
				QueueRegistry.getClientQueue().add(request);
				
				request = null;
			}

			request = "" + exchangeCode + "" + elapsedTime;
			QueueRegistry.getSessionQueue().add(request);
			request = "" + exchangeCode + "" + lastCheckTime;
			QueueRegistry.getClientQueue().add(request);
			request = "" + exchangeCode;
			QueueRegistry.getClientQueue().add(request);

			if (historyZip != null) {
				request = "" + exchangeCode + "" + historyZip.length;
			} else {
				request = "" + exchangeCode + "" + "0";
			}

			QueueRegistry.getClientQueue().add(request);

			if (recentHistoryZip != null) {
				request = "" + exchangeCode + "" + recentHistoryZip.length;
			} else {
				request = "" + exchangeCode + "" + "0";
			}
			
			QueueRegistry.getClientQueue().add(request);

			if (cashFlowZip != null) {
				request = "" + exchangeCode + "" + cashFlowZip.length;
			} else {
				request = "" + exchangeCode + "" + "0";
			}
			
			QueueRegistry.getClientQueue().add(request);

			if (cashFlowSummaryZip != null) {
				request = "" + exchangeCode + "" + cashFlowSummaryZip.length;
			} else {
				request = "" + exchangeCode + "" + "0";
			}
			
			QueueRegistry.getClientQueue().add(request);

			if (avgIntradayVolumeZip != null) {
				request = "" + exchangeCode + "" + avgIntradayVolumeZip.length;
			} else {
				request = "" + exchangeCode + "" + "0";
			}
			
			QueueRegistry.getClientQueue().add(request);

			if (symbolHistoryZip != null) {
				request = "" + exchangeCode + "" + symbolHistoryZip.length;
			} else {
				request = "" + exchangeCode + "" + "0";
			}

			request = null;
		} else if (ServerConfig.encryptionEnabled && ServerConfig.serverType == 9) {
			String serverRequest = "";
			
			if (ServerConfig.pendingUpdate) {
				String request = "";
				
				if ((stockMasterZip != null) && (stockMasterVersion != 0)) {
					request = "55" + ProtocolConstants.START_OF_TEXT + exchangeCode + ProtocolConstants.FIELD_DELIMITER + stockMasterVersion;
				} else {
					request = "55" + ProtocolConstants.START_OF_TEXT + exchangeCode + ProtocolConstants.FIELD_DELIMITER + "0";
				}

				serverRequest = request;
				LogManager.logServer("<ExchangeDataStore> Requesting Symbol Master file; " + exchangeCode
						+ ", Current Version = " + stockMasterVersion);
				QueueRegistry.getClientQueue().add(serverRequest);
				
				serverRequest = null;
				request = null;
			}
		} else if (ServerConfig.serverType == 3) {
			MessageQueue2 messageQueue = QueueRegistry.getQueue(exchangeCode);

			if (messageQueue != null) {
				String request = "";

				LogManager.logServer("**** START SERVER REQUESTS");

				request = "" + exchangeCode + "" + elapsedTime;
				messageQueue.add(request);
				LogManager.logServer("**** " + request);
				request = "" + exchangeCode + "" + lastCheckTime;
				messageQueue.add(request);
				LogManager.logServer("**** " + request);
				request = "" + exchangeCode;
				messageQueue.add(request);
				LogManager.logServer("**** " + request);
				request = "" + exchangeCode + "" + highestSeqV;
				messageQueue.add(request);
				LogManager.logServer("**** " + request);

				request = null;

				LogManager.logServer("**** END SERVER REQUESTS");
			}

			messageQueue = null;
		} else {
			if (!ServerConfig.notifyOnError) {
				String request = "";

				request = "" + exchangeCode + "" + elapsedTime;
				QueueRegistry.getSessionQueue().add(request);
				request = "" + exchangeCode + "" + lastCheckTime;
				QueueRegistry.getSessionQueue().add(request);
				request = "" + exchangeCode;
				QueueRegistry.getSessionQueue().add(request);

				if (ServerConfig.serverType == 9) {
					request = "" + exchangeCode + "" + highestSeqV;
					QueueRegistry.getSessionQueue().add(request);
				}

				request = null;
			}
		}
	}

	public void requestUpdate() {
		if (ServerConfig.serverType == 5) {
			loadHistoryFromDb();
		} else if (ServerConfig.encryptionEnabled && ServerConfig.serverType != 9) {
			loadHistory(exchangeCode);
		}
	}

    // Stores received archive, history and stock-master files, sends file and
    // notice lists to clients, and holds the date-bucket helpers.

	private final void pause(int ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {

		}
	}

	private final long parseTimestamp(String dateStr, String timeStr) {
		try {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(0);

			cal.set(Integer.parseInt(dateStr.substring(0, 4)), // year
					Integer.parseInt(dateStr.substring(4, 6)) - 1, // month (0-based)
					Integer.parseInt(dateStr.substring(6, 8)), // day
					Integer.parseInt(timeStr.substring(0, 2)), // hour
					Integer.parseInt(timeStr.substring(2, 4)), // minute
					Integer.parseInt(timeStr.substring(4, 6)) // second
			);

			return cal.getTimeInMillis();
		} catch (Exception ex) {
			return 0;
		}
	}

	public void storeReceivedFile(byte[] dataBytes, int type, String notes, String filename, String extension) {
		File f = null;
		boolean notifyClients = false;
		boolean notifySummary = false;
		boolean notifyVolume = false;

		if (ServerConfig.netPlusMode) {
			return;
		}

		switch (type) {
		case 55: {

			// for stock master files the name carries the version
			if (extension == null || extension.length() < 1) {
				stockMasterZip = dataBytes;
				stockMasterVersion = Double.parseDouble(notes);

				saveFile("./zipfiles/stockmaster", filename, "stockmaster.zip", dataBytes);
				saveFile("./zipfiles/stockmaster", filename, "version.dll", notes.getBytes());

				MarketDataCache.getInstance().setVersion(filename, stockMasterVersion + "");
			} else {
				if (!isWithinFolder("./zipfiles/stockmaster", filename.toLowerCase(), extension.toLowerCase())) {
					LogManager.logServer("<ExchangeDataStore> Invalid stock master language ignored: " + extension);
					break;
				}

				binaryCache.put(extension.toUpperCase(), dataBytes);
				priceMap.put(extension.toUpperCase(), Double.parseDouble(notes));

				saveFile("./zipfiles/stockmaster", filename.toLowerCase() + "/" + extension.toLowerCase(),
						"stockmaster_" + extension.toLowerCase() + ".zip", dataBytes);
				saveFile("./zipfiles/stockmaster", filename.toLowerCase() + "/" + extension.toLowerCase(), "version.dll",
						notes.getBytes());

				MarketDataCache.getInstance().setVersion(filename + "_" + extension, priceMap.get(extension.toUpperCase()) + "");
			}

			if (ServerConfig.encryptionEnabled == true) {
				if (ServerConfig.serverType == 9) {

					LogManager.logServer("<ExchangeDataStore> Symbol Master File Received, processing it; " + filename
							+ " " + stockMasterVersion);

					SymbolMasterWriter.getInstance()
							.extractStockMaster(new File("./zipfiles/stockmaster/" + filename + "/stockmaster.zip"),
									filename, null);
				}
			}
			break;
		}
		case 51: {
			if (!isWithinFolder("./zipfiles/archives", filename.toLowerCase(), notes)) {
				LogManager.logServer("<ExchangeDataStore> Invalid archive file name ignored: " + notes);
				break;
			}

			archiveFiles.put(notes, dataBytes);

			f = saveFile("./zipfiles/archives", filename.toLowerCase(), notes, dataBytes);

			extractZipEntries("./zipfiles/archives/extracts", filename.toLowerCase(), notes, f);

			break;
		}
		case 511: {
			if (!isWithinFolder("./zipfiles/ohlc", filename, notes)) {
				LogManager.logServer("<ExchangeDataStore> Invalid OHLC file name ignored: " + notes);
				break;
			}

			ohlcFiles.put(notes, dataBytes);

			extractZipEntries("./zipfiles/ohlcextracts", filename, notes,
					saveFile("./zipfiles/ohlc", filename, notes, dataBytes));

			loadRecentOhlcDays();

			break;
		}
		case 52: {
			historyZip = dataBytes;

			extractZipEntries("./zipfiles/history/extracts", filename, null,
					saveFile("./zipfiles/history", filename, "history.zip", dataBytes));
			notifyClients = true;
			break;
		}
		case 53: {

			recentHistoryZip = dataBytes;
			saveFile("./zipfiles/recenthistory", filename, "recenthistory.zip", dataBytes);
			notifyClients = true;
			break;
		}
		case 512: {
			symbolHistoryZip = dataBytes;
			f = saveFile("./zipfiles/symbolhistory", filename.toLowerCase(), "symbolhistory.zip", dataBytes);

			if (f != null && isWithin(new File("./zipfiles/symbolhistory/extracts"),
					new File("./zipfiles/symbolhistory/extracts/" + filename.toLowerCase()))) {
				try {
					deleteRecursively(new File("./zipfiles/symbolhistory/extracts/" + filename.toLowerCase() + "/"));
				} catch (Exception ex) {
				}

				unzip("./zipfiles/symbolhistory/" + filename.toLowerCase() + "/symbolhistory.zip",
						"./zipfiles/symbolhistory/extracts/" + filename.toLowerCase() + "/");
			}

			if (symbolHistoryZip != null) {
				loadSymbolHistoryFiles();
			}

			notifySummary = true;
			break;
		}
		case 43:
		case 126: {

			cashFlowSummaryZip = dataBytes;
			saveFile("./zipfiles/cfsummery", filename.toLowerCase(), "cfsummery.zip", dataBytes);
			notifyClients = true;
			break;
		}
		case 127: {
			cashFlowZip = dataBytes;
			f = saveFile("./zipfiles/cashflow", filename.toLowerCase(), "cashflow.zip", dataBytes);
			if (f != null) {
				extractArchive("./zipfiles/cashflow/extracts", filename.toLowerCase(), null, f, ".csv");
			}

			notifyClients = true;

			break;
		}
		case 129: {
			avgIntradayVolumeZip = dataBytes;

			f = saveFile("./zipfiles/avgintradayvolume", filename.toLowerCase(), "avgintradayvolume.zip", dataBytes);

			if (f != null) {
				extractArchive("./zipfiles/avgintradayvolume/extracts", filename.toLowerCase(), null, f, ".csv");
			}

			saveFile("./zipfiles/avgintradayvolume", filename.toLowerCase(), "version.dll",
					formatTimestamp(System.currentTimeMillis()).getBytes());

			notifyVolume = true;
			break;
		}
		case 'B': {

			TradeFileManager.getInstance().saveTradeFile(filename, dataBytes, notes);
			break;
		}
		case 'G': {
			setTradeSummaryFile(dataBytes);
			break;
		}
		}

		if (notifyClients) {
			sendFileNotice(type);
		}
		if (notifyVolume) {
			sendVolumeNotice(type);
		}
		if (notifySummary) {
			sendSymbolHistoryNotice();
		}
	}

	private final void sendFileNotice(int messageType) {
		boolean hasContent = false;
		StringBuffer msg = null;

		if (ServerConfig.serverType != 8) {
			return;
		}

		msg = new StringBuffer();
		msg.append("500");
		msg.append("\u0002");
		msg.append(exchangeCode);
		msg.append("\u0019");
		msg.append(snapshot.notes);

		switch (messageType) {
		case 52: {
			if (historyZip != null) {
				msg.append("\u0019");
				msg.append("52");
				msg.append(",");
				msg.append("history");
				msg.append(",");
				msg.append(historyZip.length);
				hasContent = true;
			}
			break;
		}
		case 53: {
			if (recentHistoryZip != null) {
				msg.append("\u0019");
				msg.append("53");
				msg.append(",");
				msg.append("recenthistory");
				msg.append(",");
				msg.append(recentHistoryZip.length);
				hasContent = true;
			}
			break;
		}
		case 127: {
			if (cashFlowZip != null) {
				msg.append("\u0019");
				msg.append("127");
				msg.append(",");
				msg.append("cashflow");
				msg.append(",");
				msg.append(cashFlowZip.length);
				hasContent = true;
			}
			break;
		}
		case 126: {
			if (cashFlowSummaryZip != null) {
				msg.append("\u0019");
				msg.append("126");
				msg.append(",");
				msg.append("cfsummery");
				msg.append(",");
				msg.append(cashFlowSummaryZip.length);
				hasContent = true;
			}
			break;
		}

		}

		if (hasContent) {
			QueueManager.getInstance().enqueue(new ItemRecord(1, null, null, msg.toString(), 0));
		}
	}

	private final void sendVolumeNotice(int messageType) {
		boolean hasContent = false;
		StringBuffer msg = null;

		if (ServerConfig.serverType != 8) {
			return;
		}

		msg = new StringBuffer();
		msg.append("507");
		msg.append("\u0002");
		msg.append(exchangeCode);
		msg.append("\u0019");
		msg.append(snapshot.notes);

		if (avgIntradayVolumeZip != null) {
			msg.append("\u0019");
			msg.append("129");
			msg.append(",");
			msg.append("avgintradayvolume");
			msg.append(",");
			msg.append(avgIntradayVolumeZip.length);
			msg.append(",");
			msg.append(avgIntradayVolumeName);
			hasContent = true;
		}

		if (hasContent) {
			QueueManager.getInstance().enqueue(new ItemRecord(1, null, null, msg.toString(), 0));
		}
	}

	private final void sendSymbolHistoryNotice() {
		boolean hasContent = false;
		StringBuffer msg = null;

		if (ServerConfig.serverType != 8) {
			return;
		}

		msg = new StringBuffer();
		msg.append("508");
		msg.append("\u0002");
		msg.append(exchangeCode);
		msg.append("\u0019");
		msg.append(snapshot.notes);

		if (symbolHistoryZip != null) {
			msg.append("\u0019");
			msg.append("510");
			msg.append(",");
			msg.append("symbolhistory");
			msg.append(",");
			msg.append(symbolHistoryZip.length);
			hasContent = true;
		}

		if (hasContent) {
			QueueManager.getInstance().enqueue(new ItemRecord(1, null, null, msg.toString(), 0));
		}
	}

	public synchronized File saveFile(String folder, String subfolder, String filename, byte[] data) {
		FileOutputStream out = null;

		folder = folder.toLowerCase();
		if (subfolder != null)
			subfolder = subfolder.toLowerCase();
		if (filename != null)
			filename = filename.toLowerCase();

		if (!isWithin(new File(folder), new File(folder + "/" + subfolder + "/" + filename))) {
			return null;
		}

		try {
			out = new FileOutputStream(folder + "/" + subfolder + "/" + filename, false);
			out.write(data);
			out.close();
		} catch (Exception e) {
			try {
				new File(folder + "/" + subfolder).mkdirs();

				out = new FileOutputStream(folder + "/" + subfolder + "/" + filename, false);
				out.write(data);
				out.close();
			} catch (Exception ex) {
			}
		}

		File f = null;
		try {
			f = new File(folder + "/" + subfolder + "/" + filename);
			return f;
		} catch (Exception e) {
			return null;
		}
	}

	private static boolean isWithin(File base, File target) {
		try {
			String b = base.getCanonicalPath();
			String t = target.getCanonicalPath();
			return t.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
		} catch (Exception e) {
			return false;
		}
	}

	public byte[] readFileBytes(String filePath) {
		byte[] rawBytes = null;
		FileInputStream is = null;

		try {
			is = new FileInputStream(filePath);
			rawBytes = new byte[is.available()];
			is.read(rawBytes);
			is.close();
		} catch (Exception e) {
			rawBytes = null;
		}
		return rawBytes;
	}

	public String[] listFiles(String directoryPath) {
		String[] fileNames = null;
		File dir = null;

		directoryPath = directoryPath.toLowerCase();
		try {
			dir = new File(directoryPath);
			fileNames = dir.list();
		} catch (Exception e) {
			fileNames = null;
		}
		return fileNames;
	}

	public void sendHistoryFileList() {
		int i = 0;
		ArrayList clients = null;
		ClientConnection c = null;

		LogManager.logClient("<EDS> Sending History File List for All");

		clients = ClientRegistry.getInstance().getClients();
		if (clients != null) {
			for (i = 0; i < clients.size(); i++) {
				c = (ClientConnection) clients.get(i);
				try {
					sendFileList(c, c.extraOne, 500, null);
				} catch (Exception ex) {
				}
			}
		}
	}

	public void sendFileList(ClientConnection client, String notes, int messageId, String extension) {
		double localVersion = 0;

		byte[] localData = null;

		StringBuffer msg = null;

		int count = 0;
		Enumeration e1, e2 = null;

		try {

			if (client != null && client != null) {
				client.extraOne = notes;
			}

			if (extension == null) {
				localVersion = stockMasterVersion;
				localData = stockMasterZip;
			} else {
				try {
					localVersion = priceMap.get(extension.toUpperCase()).doubleValue();
					localData = binaryCache.get(extension.toUpperCase());
				} catch (Exception ex) {
					localVersion = stockMasterVersion;
					localData = stockMasterZip;
				}
			}

			if (localData != null) {
				if (localVersion != 0 && client.getClientType() != 8) {
					if (client.connectionKind == 1) {
						client.enqueueOutput("55" + "\u0002" + exchangeCode + "\u0019" + String.valueOf(localVersion));
					} else {
						client.writeFrame(
								"55" + "\u0002" + exchangeCode + "\u0019" + String.valueOf(localVersion));
					}
				}
			}
			msg = new StringBuffer();
			msg.append(messageId);
			msg.append("\u0002");
			msg.append(exchangeCode);
			msg.append("\u0019");
			msg.append(snapshot.notes);

			if (client.flagV || canReceiveFiles()) {
				if ((notes == null || getWeekBucket(notes, snapshot.notes) == 1) && historyZip != null) {
					msg.append("\u0019");
					msg.append("52");
					msg.append(",");
					msg.append("history");
					msg.append(",");
					msg.append(historyZip.length);
				}

				if ((notes == null || getWeekBucket(notes, snapshot.notes) == 2) && recentHistoryZip != null) {
					msg.append("\u0019");
					msg.append("53");
					msg.append(",");
					msg.append("recenthistory");
					msg.append(",");
					msg.append(recentHistoryZip.length);
				}

				if ((notes == null || getWeekBucket(notes, snapshot.notes) == 1) && cashFlowZip != null) {
					msg.append("\u0019");
					msg.append("127");
					msg.append(",");
					msg.append("cashflow");
					msg.append(",");
					msg.append(cashFlowZip.length);
				}
			}

			if (client.flagV || (canReceiveFiles() && archiveFiles != null)) {
				try {
					e1 = archiveFiles.elements();
					e2 = archiveFiles.keys();
					while (e1.hasMoreElements()) {
						msg.append("\u0019");
						msg.append("51");
						msg.append(",");
						msg.append((String) e2.nextElement());
						msg.append(",");
						msg.append(((byte[]) e1.nextElement()).length);
					}

				} catch (Exception ex) {
				}
			}

			if (ohlcFiles != null && (messageId == 500 || messageId == 508)) {
				try {
					Vector v = new Vector(ohlcFiles.keySet());
					Collections.sort(v, new ReverseStringComparator());

					Enumeration en = v.elements();
					while (en.hasMoreElements() && count < ServerConfig.ohlcFileCount) {
						String key = (String) en.nextElement();
						msg.append("\u0019");
						msg.append("511");
						msg.append(",");
						msg.append(key);
						msg.append(",");
						msg.append(ohlcFiles.get(key).length);
						count++;
					}
				} catch (Exception ex) {
				}
			}

			if (client.connectionKind == 1) {
				client.enqueueOutput(msg.toString());
			} else {
				client.writeFrame(msg.toString());
			}

		} catch (Exception ex) {
		}
	}

	private final boolean canReceiveFiles() {
		if (snapshot != null && snapshot.sequence == 2 && ServerConfig.paused) {
			return true;
		} else if (snapshot != null && snapshot.sequence != 2) {
			return true;
		}

		return false;
	}

	public void sendSummaryList(ClientConnection client, String[] tokens, int messageId) {
		StringBuffer msg = null;

		try {

			try {
				if (client != null) {
					client.extraOne = tokens[1];
				}
			} catch (Exception ex) {
			}

			msg = new StringBuffer();
			msg.append(messageId);
			msg.append("\u0002");
			msg.append(exchangeCode);
			msg.append("\u0019");
			msg.append(snapshot.notes);

			if (payload != null) {
				msg.append("\u0019");
				msg.append("71");
				msg.append(",");
				msg.append("tradesummary");
				msg.append(",");
				msg.append(payload.length);
			}

			if (announcements != null) {
				msg.append("\u0019");
				msg.append("33");
				msg.append(",");
				msg.append("announcements_EN");
				msg.append(",");
				msg.append(announcementsEnLength);

				if (pendingAnnouncements != null) {
					msg.append("\u0019");
					msg.append("33");
					msg.append(",");
					msg.append("announcements_AR");
					msg.append(",");
					msg.append(announcementsArLength);
				} else {
					msg.append("\u0019");
					msg.append("33");
					msg.append(",");
					msg.append("announcements_AR");
					msg.append(",0");
				}
			} else {
				msg.append("\u0019");
				msg.append("33");
				msg.append(",");
				msg.append("announcements_EN");
				msg.append(",0");

				if (pendingAnnouncements != null) {
					msg.append("\u0019");
					msg.append("33");
					msg.append(",");
					msg.append("announcements_AR");
					msg.append(",");
					msg.append(announcementsArLength);
				} else {
					msg.append("\u0019");
					msg.append("33");
					msg.append(",");
					msg.append("announcements_AR");
					msg.append(",0");
				}
			}

			if (client.connectionKind == 1) {
				client.enqueueOutput(msg.toString());
			} else {
				client.writeFrame(msg.toString());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Returns 2 if the first yyyyMMdd date lies after the second date minus seven days,
	// 3 if it is that same moment, and 1 if it is earlier or a date cannot be parsed.
	private final int getWeekBucket(String historyDateStr, String currentDateStr) {
		Calendar historyCal = null;
		Calendar currentCal = null;
		Date weekAgo = null;

		try {
			historyCal = Calendar.getInstance();
			historyCal.set(Integer.parseInt(historyDateStr.substring(0, 4)),
					Integer.parseInt(historyDateStr.substring(4, 6)) - 1,
					Integer.parseInt(historyDateStr.substring(6, 8)));

			currentCal = Calendar.getInstance();

			currentCal.set(Integer.parseInt(currentDateStr.substring(0, 4)),
					Integer.parseInt(currentDateStr.substring(4, 6)) - 1,
					Integer.parseInt(currentDateStr.substring(6, 8)));

			currentCal.add(Calendar.DAY_OF_MONTH, -7);
			weekAgo = currentCal.getTime();

			if (weekAgo.compareTo(historyCal.getTime()) <= 0) {
				if (weekAgo.compareTo(historyCal.getTime()) < 0) {
					return 2;
				}
				return 3;
			}

		} catch (Exception e) {
			return 1;
		}

		return 1;
	}

	// Same buckets as getWeekBucket, measured against dateB minus daysAgo days.
	private final int getDayBucket(String dateA, String dateB, int daysAgo) {
		Calendar calBase = null;
		Calendar calCompare = null;
		Date threshold = null;

		try {

			calBase = Calendar.getInstance();
			calBase.set(Integer.parseInt(dateA.substring(0, 4)), Integer.parseInt(dateA.substring(4, 6)) - 1,
					Integer.parseInt(dateA.substring(6, 8)));

			calCompare = Calendar.getInstance();

			calCompare.set(Integer.parseInt(dateB.substring(0, 4)), Integer.parseInt(dateB.substring(4, 6)) - 1,
					Integer.parseInt(dateB.substring(6, 8)));

			calCompare.add(Calendar.DAY_OF_MONTH, -daysAgo);
			threshold = calCompare.getTime();

			if (threshold.compareTo(calBase.getTime()) <= 0) {
				if (threshold.compareTo(calBase.getTime()) < 0) {
					return 2;
				}
				return 3;
			}

		} catch (Exception e) {
			return 1;
		}

		return 1;
	}

	private final void extractZipEntries(String directory, String folder, String label, File zipFile) {
		FileOutputStream fos = null;
		byte[] buffer = new byte[1024];

		byte[] rawBytes = null;
		String filename = null;
		int i = 0;

		ZipInputStream zis = null;
		ZipEntry entry = null;
		ByteArrayOutputStream mem = null;
		ZipOutputStream cz = null;

		if (zipFile == null) {
			return;
		}

		directory = directory.toLowerCase();
		if (folder != null)
			folder = folder.toLowerCase();
		if (label != null)
			label = label.toLowerCase();

		if (!isWithin(new File(directory), label == null ? new File(directory + "/" + folder)
				: new File(directory + "/" + folder + "/" + label))) {
			return;
		}

		try {

			if (label == null) {
				new File(directory + "/" + folder).delete();
			} else {
				new File(directory + "/" + folder + "/" + label).delete();
			}
		} catch (Exception e) {
		}

		try {
			zis = new ZipInputStream(new FileInputStream(zipFile));
			while (true) {
				try {
					entry = zis.getNextEntry();
					if (entry == null) {
						break;
					}
					// Each entry is re-packed on its own as a zip holding a single "data" entry.
					mem = new ByteArrayOutputStream();
					cz = new ZipOutputStream(mem);
					cz.setLevel(9);
					cz.setMethod(ZipOutputStream.DEFLATED);
					cz.putNextEntry(new ZipEntry("data"));
					filename = new File(entry.getName()).getName();
					i = filename.indexOf(".");
					if (i > 0) {
						filename = filename.substring(0, i) + ".zip";
					}

					try {
						if (label == null) {
							fos = new FileOutputStream(directory + "/" + folder + "/" + filename, false);
						} else {
							fos = new FileOutputStream(directory + "/" + folder + "/" + label + "/" + filename,
									false);
						}
					} catch (Exception e) {
						try {

							try {
								new File(directory).mkdirs();
							} catch (Exception ex) {
							}

							try {
								new File(directory + "/" + folder).mkdirs();
							} catch (Exception ex) {
							}

							if (label != null) {
								try {
									new File(directory + "/" + folder + "/" + label).mkdirs();
								} catch (Exception ex) {
								}
							}

							if (label == null) {
								fos = new FileOutputStream(directory + "/" + folder + "/" + filename, false);
							} else {
								fos = new FileOutputStream(directory + "/" + folder + "/" + label + "/" + filename,
										false);
							}
						} catch (Exception ex) {
							fos = null;
						}
					}

					while ((i = zis.read(buffer)) != -1) {
						cz.write(buffer, 0, i);
					}

					cz.closeEntry();
					cz.flush();
					cz.finish();

					zis.closeEntry();

					rawBytes = mem.toByteArray();

					cz.close();

					fos.write(rawBytes);
					fos.close();
				} catch (Exception e) {
				}
				pause(100);
			}
			zis.close();
		} catch (Exception e) {
		}
	}



    private final AlertRule buildStockEntry(int msgType, String stockCode, String data, int status) {
        AlertRule swntQuote = null;
        try {
            if (stockCode == null) {
                return null;
            }

            StockQuote stock = (StockQuote) stocks.get(stockCode);

            if (stock == null) {
                stock = new StockQuote(exchangeCode, market, stockCode, getDecimalFactor(stockCode));
                ((Hashtable) stocks).put(stockCode, stock);
            } else {
                stock.copyListsTo((StockQuote) stock.clone());
            }

            stock.applyFields(msgType, data.split("\u0019"));
            stock.status = (byte) status;

            swntQuote = new AlertRule(0, stock.name, stock.symbol);
            swntQuote.setAllValues(stock.lastPrice, stock.tradeCount, stock.change, stock.changePercent, stock.averageBid, stock.sequence,
                    stock.bookValue, stock.depthLevel);
        } catch (Exception e) {
        }
        data = null;
        return swntQuote;
    }

    private final AlertRule buildIndexEntry(String indexCode, String data, int status) {
        AlertRule swntIndex = null;
        try {
            if (indexCode == null) {
                return null;
            }

            MarketQuote index = (MarketQuote) indices.get(indexCode);
            if (index == null) {
                index = new MarketQuote(exchangeCode, market, indexCode, getDecimalFactor(indexCode), status);
                ((Hashtable) indices).put(indexCode, index);
            }

            index.parseOptions(data.split("\u0019"));

            swntIndex = new AlertRule(7, index.code, index.symbol);
            swntIndex.setPriceLimits(index.open, index.ceiling, index.floor);
        } catch (Exception e) {

        }
        data = null;
        return swntIndex;
    }

    private final AlertRule buildInvestorEntry(String investType, String data, int status) {
        AlertRule swntInvestor = null;
        try {
            if (investType == null) {
                return null;
            }
            InvestorFlow investor = (InvestorFlow) investors.get(investType);
            if (investor == null) {
                investor = new InvestorFlow(exchangeCode, investType);
                ((Hashtable) investors).put(investType, investor);
            }
            investor.parseFields(data.split("\u0019"));

            swntInvestor = new AlertRule(44, investor.investorType, investor.code);
        } catch (Exception e) {

        }
        data = null;
        return (AlertRule) swntInvestor;
    }

    private final AlertRule buildOrderEntry(String symbol, String data, int status, String loginName) {
        TradeRecord orderEntry = null;
        TradeRecord holderTmp = null;
        int holderPos = 0;
        AlertRule swntOrder = null;

        try {
            if (symbol == null) {
                return null;
            }

            TradeRecord order = new TradeRecord(exchangeCode,market,symbol,getDecimalFactor(symbol), status);
            order.decodeFields(data.split("\u0019"));

            ArrayList book = (ArrayList) orderBooks.get(symbol);

            if (book == null) {
                book = new ArrayList();
                orderBooks.put(symbol, book);
                book.add(order);
                swntOrder = new AlertRule(1, order.loginName, order.clientCode);
                swntOrder.setPriceRanges(order.weight, order.level, order.maxValue, order.minValue);
            } else {
                TradeRecord lastTx = (TradeRecord) book.get(book.size() - 1);
                if (lastTx.typeCode > order.typeCode) {
                    /* Insert sorted */
                    TradeRecord holderPrev=null;
                    for (int i = 0; i < book.size(); i++) {
                        holderTmp = (TradeRecord) book.get(i);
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
                        swntOrder = new AlertRule(1, order.loginName, order.clientCode);
                        swntOrder.setPriceRanges(order.weight, order.level, order.maxValue, order.minValue);
                    }
                    lastTx=null;

                } else if (lastTx.typeCode < order.typeCode) {

                    order.fillMissingFrom(lastTx);
                    book.add(order);
                    swntOrder = new AlertRule(1, order.loginName, order.clientCode);
                    swntOrder.setPriceRanges(order.weight, order.level, order.maxValue, order.minValue);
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
    private final AlertRule buildQuoteEntry(String symbol, String data, int status) {
        TradeRecord quoteEntry = null;
        TradeRecord quoteTmp = null;
        int holderPos = 0;
        AlertRule swntQuote = null;

        try {
            if (symbol == null) {
                return null;
            }

            TradeRecord quotePacket = new TradeRecord(exchangeCode,market,symbol,getDecimalFactor(symbol), status);
            quotePacket.decodeFields(data.split("\u0019"));

            ArrayList book = (ArrayList) orderBooks.get(symbol);

            if (book == null) {
                book = new ArrayList();
                orderBooks.put(symbol, book);
                book.add(quotePacket);
                swntQuote = new AlertRule(1, quotePacket.loginName, quotePacket.clientCode);
                swntQuote.setPriceRanges(quotePacket.weight, quotePacket.level, quotePacket.maxValue, quotePacket.minValue);
            } else {
                TradeRecord lastTx = (TradeRecord) book.get(book.size() - 1);
                if (lastTx.typeCode > quotePacket.typeCode) {
                    /* Insert sorted */
                    TradeRecord holderPrev=null;
                    for (int i = 0; i < book.size(); i++) {
                        quoteTmp = (TradeRecord) book.get(i);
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
                        swntQuote = new AlertRule(1, quotePacket.loginName, quotePacket.clientCode);
                        swntQuote.setPriceRanges(quotePacket.weight, quotePacket.level, quotePacket.maxValue, quotePacket.minValue);
                    }
                    lastTx=null;

                } else if (lastTx.typeCode < quotePacket.typeCode) {

                    quotePacket.fillMissingFrom(lastTx);
                    book.add(quotePacket);
                    swntQuote = new AlertRule(1, quotePacket.loginName, quotePacket.clientCode);
                    swntQuote.setPriceRanges(quotePacket.weight, quotePacket.level, quotePacket.maxValue, quotePacket.minValue);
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

    public Hashtable<String,Broker2> getBrokers() {
          return (Hashtable<String,Broker2>) (Hashtable) brokers;
    }

    private final void loadMarkets() {
        if (ServerConfig.consoleOutputEnabled) {
            System.out.println("<ExchangeDataStore> Load Market Details for :" + exchangeCode);
        }

        DbConnector dbConn = AppConfig.getInstance().getListener().getPriceDb();
        PreparedStatement stmt = null;
        ResultSet result = null;
        CodedRecord history = null;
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
                history = new CodedRecord(exchangeCode, market, code, getDecimalFactor(code));
                history.sequence=result.getInt("MARKETSTATUS");
                history.height=result.getInt("NOOFUPS");
                history.depth=result.getInt("NOOFDOWNS");
                history.area=result.getInt("NOOFNOCHANGE");
                history.duration=result.getLong("VOLUME");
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
        Broker2 history = null;
        String msg=null;
        Broker2 oldVal = null;
        try {

            if (code == null) {
                return;
            }

            history = (Broker2) brokers.get(code);

            if (history == null) {
                history = new Broker2(code,exchangeCode, market);
                ((Hashtable) brokers).put(code, history);
            }else{
                oldVal = (Broker2) history.clone();
            }

            history.parseFields(params.split("\u0019"));

            if (ServerConfig.serverType!=9) {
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
                dispatchEvent(100, history);
            }

        } catch (Exception e) {
        }
        params = null;
        code = null;
    }

    public void updateMarket(String code, String params) {
        CodedRecord history = null;
        String msg=null;
        CodedRecord oldVal = null;
        try {

            if (code == null) {
                return;
            }

            history = (CodedRecord) markets.get(code);

            if (history == null) {
                history = new CodedRecord(exchangeCode, market, code, decimalFactor);
                ((Hashtable) markets).put(code, history);
            }else{
                oldVal = (CodedRecord) history.clone();
            }

            history.parseFields(params.split("\u0019"));

            if (ServerConfig.serverType!=9) {
                msg = history.encodeChanges(oldVal,ServerConfig.includeKeyFields);
                if (msg== null){
                    return;
                }
                if (history == null) {
                    forcePostEvent(20, exchangeCode, code,msg,0, null, -1);
                } else {
                    postEvent(20, exchangeCode, code,msg,0, null, -1);
                }
            } else {
                dispatchEvent(20, history);
            }

        } catch (Exception e) {
        }
        params = null;
        code = null;
    }

    /* ------------------------------------ Announcement Helper Functions --------------------------------*/

    private final void insertAnnouncement(BibliographicRecord ann) {
        
        if (ServerConfig.lastErrorCode != ServerConfig.seedValue) {
            return;
        }

        DbConnector dbConn = AppConfig.getInstance().getListener().getContentDb();
        CallableStatement stmt = null;

        try {
            if (ServerConfig.oracleContentDb) {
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

    private final int announcementExists(BibliographicRecord ann) {
        int returnCode = 0;

        DbConnector dbConn = AppConfig.getInstance().getListener().getContentDb();
        CallableStatement stmt = null;
        ResultSet result = null;
        int count = 0;

        try {
            if (ServerConfig.oracleContentDb) {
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
        TradeRecord orderEntry = null;
        String msg = null;

        try {
            symbols = orderBooks.keys();
            while (symbols.hasMoreElements()) {
                symbol = (String) symbols.nextElement();
                orderBook = orderBooks.get(symbol);

                if (orderBook != null) {
                    orderEntry = (TradeRecord) orderBook.get(orderBook.size() - 1);
                    msg = orderEntry.encodeWithDelta(2, null, ServerConfig.includeKeyFields);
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
        
        QueueRegistry.getClientQueue().add(msg3);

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

    /*
     * Keeps one exchange's market data and refreshes that exchange's zip files from the
     * HIS_TRANSACTION_ZIP and INTRADAY_OHLC_HISTORY tables through loadHistoryFromDb. Each section of
     * that method first reads a size, date or version for a row and compares it with the bytes already
     * held in a field. Only when they differ does it fetch the ZIPFILE stream, write it under
     * ./zipfiles/<kind>/<lower-case exchange>/, read the written file back into the field, and for
     * some kinds extract or unzip it. The sections run in a fixed order, share two Statement variables
     * and catch their own failures, so one failing kind does not stop the later ones.
     */
    /*
     * Holds the data kept for one exchange and loads its zip files from the DB.
     */


    /*
     * this method reads the archive, ohlc, history, cash flow, intraday volume,
     * symbol history and stock master zips from DB and saves them in to local file system
     */
    private final void loadHistoryFromDb() {

        // Every section below stands alone: it opens its own Statements, catches its own
        // exceptions and closes statements in finally, so a failure in one kind of file leaves the
        // others to load. archiveFiles and ohlcFiles must be non-null before this runs. A null
        // archiveFiles abandons the archive section, and a null ohlcFiles ends the whole method at
        // the unguarded OHLC cleanup loop.
        System.out.println("<EDS> LOAD History From DB");
        // stmt serves each section's listing query and stmt1 the per-file ZIPFILE query. Both are
        // set to null after closing, so the finally blocks only close what is still open.
        Statement stmt = null;
        Statement stmt1 = null;
        // count counts every listed row, including rows skipped because the held copy already
        // matches, and it is reset after each report.
        int count = 0;
        // db.getConnection() is called afresh for every statement created below, and all sections
        // use this one DbConnector.
        DbConnector db = AppConfig.getInstance().getListener().getHistoryDb();

        //
        // --- ZZZZ ---- || read files from archive table and saves them
        try {
            stmt = db.getConnection().createStatement();
            // Lists the TYPE = 1 rows for this exchange with their stored sizes, so each size can
            // be compared before the heavier ZIPFILE column is fetched.
            ResultSet rs = stmt.executeQuery("SELECT NAME, ZIPFILESIZE FROM HIS_TRANSACTION_ZIP WHERE EXCHANGE = '" + exchangeCode + "' AND TYPE = 1");

            while (rs.next()) {
                count++;
                // Names are trimmed and lower-cased before the lookup, so archiveFiles keys and
                // the file names written to disk are lower case.
                String fileName = rs.getString("NAME").trim().toLowerCase();
                int fileSize = rs.getInt("ZIPFILESIZE");
                byte[] tmp = archiveFiles.get(fileName);

                // A zip is fetched only when the DB size is non-zero and the held copy is missing
                // or has a different length. For example, a held copy of 2048 bytes against a
                // ZIPFILESIZE of 4096 reloads, 4096 against 4096 skips, and a size of 0 is always
                // skipped.
                if (fileSize != 0 && (tmp == null || tmp.length != fileSize)) {
                    if (ServerConfig.consoleOutputEnabled) {
                        System.out.println("\tLoading Archive Zip.. .");
                    }
                    // A second Statement is needed because rs from stmt is still being iterated;
                    // executing another query on stmt would close rs under JDBC rules.
                    stmt1 = db.getConnection().createStatement();
                    ResultSet rs1 = stmt1.executeQuery("SELECT ZIPFILE FROM HIS_TRANSACTION_ZIP WHERE EXCHANGE = '" + exchangeCode + "' AND TYPE = 1 AND NAME = '" + fileName + "'");
                    if (rs1.next()) {
                        // Retrieve the zip.
                        InputStream stream = rs1.getBinaryStream(1);
                        byte[] buf = new byte[1024];
                        int len = 0;

                        FileOutputStream fos = null;

                        // The first open fails when the exchange directory does not exist yet. The
                        // catch creates it and retries once, and a second failure propagates to
                        // the section's catch.
                        try {
                            fos = new FileOutputStream("./zipfiles/archives/" + exchangeCode.toLowerCase()
                                    + "/" + fileName, false);
                        } catch (Exception f) {
                            new File("./zipfiles/archives/" + exchangeCode.toLowerCase()).mkdirs();
                            fos = new FileOutputStream("./zipfiles/archives/" + exchangeCode.toLowerCase()
                                    + "/" + fileName, false);
                        }

                        // JDBC returns a null stream for a SQL NULL column. The file opened above
                        // then stays empty, and it is still read back and extracted below.
                        try {
                            if (stream != null) {
                                while ((len = stream.read(buf)) != -1) {
                                    fos.write(buf, 0, len);
                                    buf = new byte[1024];
                                }
                                buf = null;
                            }
                        } finally {
                            fos.close();
                        }

                        // The held bytes come from reading the written file back, so their length
                        // matches the file on disk and feeds the next run's size comparison.
                        archiveFiles.put(fileName, readFileBytes("./zipfiles/archives/"
                                + exchangeCode.toLowerCase() + "/" + fileName));
                        // Only the extractor's construction is used; the object is not kept. It is
                        // given the extracts root, the exchange, this file's name and the zip just
                        // written.
                        new ZipFileExtractor("./zipfiles/archives/extracts", exchangeCode, fileName,
                                new File("./zipfiles/archives/" + exchangeCode.toLowerCase() + "/" + fileName));
                        fos = null;
                        buf = null;
                    }
                    rs1.close();
                    stmt1.close();
                }
                // stmt1 is cleared on every row, so the finally below never closes a statement
                // already closed at the end of a row. If a row throws before that point, stmt1
                // stays set and finally closes it.
                stmt1 = null;
            }
            rs.close();
            stmt.close();

            System.out.println("<EDS> " + count + " Archive Zips loaded for " + exchangeCode);
            count = 0;
            rs = null;
            stmt = null;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
                if (stmt1 != null) {
                    stmt1.close();
                    stmt1 = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //
        // --- ZZZZ ---- || ohlc files load
        Hashtable<String, byte[]> newOhlc = new Hashtable<String, byte[]>();
        try {
            stmt = db.getConnection().createStatement();

            // Execute a query and generate a ResultSet instance.
            ResultSet rs;
            // Both branches ask for at most ServerConfig.ohlcFileCount rows, ordered by
            // FILE_NAME descending. When ServerConfig.allowGuest is true the cap is a ROWNUM
            // condition in the WHERE clause; otherwise it is SELECT TOP.
            if (ServerConfig.allowGuest) {
                rs = stmt.executeQuery("SELECT FILE_NAME, FILE_SIZE FROM INTRADAY_OHLC_HISTORY WHERE EXCHANGE = '" +
                        exchangeCode + "' AND ROWNUM <=" + ServerConfig.ohlcFileCount + " ORDER BY FILE_NAME DESC");
            } else {
                rs = stmt.executeQuery("SELECT TOP " + ServerConfig.ohlcFileCount + " FILE_NAME, FILE_SIZE FROM INTRADAY_OHLC_HISTORY WHERE EXCHANGE = '" +
                        exchangeCode + "' ORDER BY FILE_NAME DESC");
            }

            while (rs.next()) {
                count++;
                String fileName = rs.getString("FILE_NAME").trim().toLowerCase();
                int fileSize = rs.getInt("FILE_SIZE");
                // The code uses remove rather than get, so every listed name is taken out of the
                // old map and only names the listing no longer returns remain there. Example: held
                // {a, b, c} with listing {b, c, d} leaves only a behind for deletion, while b, c
                // and d end up in newOhlc.
                byte[] tmp = ohlcFiles.remove(fileName);

                // The per-file try keeps one failing file from ending the listing loop; the loop
                // goes on with the next row.
                try {
                    // This is the same size rule as the archive section: download only when the
                    // size is non-zero and differs from the held copy, or when no copy is held.
                    if (fileSize != 0 && (tmp == null || tmp.length != fileSize)) {
                        stmt1 = db.getConnection().createStatement();
                        // Execute a query and generate a ResultSet instance.
                        ResultSet rs1 = stmt1.executeQuery("SELECT ZIP_FILE FROM INTRADAY_OHLC_HISTORY WHERE EXCHANGE = '" + exchangeCode + "' AND FILE_NAME = '" + fileName + "'");
                        if (rs1.next()) {
                            // Retrieve the zip.
                            InputStream stream = rs1.getBinaryStream(1);

                            int len = 0;

                            FileOutputStream fos = null;

                            // The file may be opened up to three times, with more of the directory
                            // path created before each retry.
                            try {
                                fos = new FileOutputStream("./zipfiles/ohlc/" + exchangeCode.toLowerCase() + "/" + fileName, false);
                            } catch (Exception f) {
                                try {
                                    new File("./zipfiles/ohlc/" + exchangeCode.toLowerCase()).mkdirs();
                                    fos = new FileOutputStream("./zipfiles/ohlc/" + exchangeCode.toLowerCase() + "/" + fileName, false);
                                } catch (Exception g) {
                                    new File("./zipfiles/ohlc").mkdirs();
                                    new File("./zipfiles/ohlc/" + exchangeCode.toLowerCase()).mkdirs();
                                    fos = new FileOutputStream("./zipfiles/ohlc/" + exchangeCode.toLowerCase() + "/" + fileName, false);
                                }
                            }

                            // tmp is reused as the read buffer
                            try {
                                if (stream != null) {
                                    tmp = new byte[1024];
                                    while ((len = stream.read(tmp)) != -1) {
                                        fos.write(tmp, 0, len);
                                        tmp = null;
                                        tmp = new byte[1024];
                                    }
                                    tmp = null;
                                }
                            } finally {
                                fos.close();
                            }

                            // The read-back bytes go into newOhlc, not ohlcFiles, so a downloaded
                            // file survives the swap below.
                            newOhlc.put(fileName, readFileBytes("./zipfiles/ohlc/" + exchangeCode.toLowerCase() + "/" + fileName));
                            // Extracts go under ./zipfiles/ohlcextracts, the same tree from which
                            // the cleanup below removes stale directories.
                            new ZipFileExtractor("./zipfiles/ohlcextracts", exchangeCode, fileName, new File("./zipfiles/ohlc/" + exchangeCode.toLowerCase() + "/" + fileName));
                            fos = null;
                        }
                        rs1.close();
                        stmt1.close();
                    } else {
                        // The size matched, so the held bytes are carried over unchanged into the
                        // new map.
                        if (tmp != null) {
                            newOhlc.put(fileName, tmp);
                        }
                    }
                    tmp = null;
                    stmt1 = null;
                } catch (Exception e) {
                    // keep what is still held for this file when loading it fails
                    if (tmp != null) {
                        newOhlc.put(fileName, tmp);
                    }
                    tmp = null;
                }
            }
            rs.close();
            stmt.close();

            System.out.println("<EDS> " + count + " OHLC Zips loaded for " + exchangeCode);
            count = 0;
            stmt = null;

        } catch (Exception e) {
            // If the listing query itself fails, no row is moved out of ohlcFiles. The cleanup
            // below then deletes every previously held OHLC zip, and the swap leaves an empty map.
            e.printStackTrace();
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            } catch (Exception e) {
            }

            try {
                if (stmt1 != null) {
                    stmt1.close();
                    stmt1 = null;
                }
            } catch (Exception e) {
            }
        }

        // delete old zips
        {
            // This block runs outside any try, so a null ohlcFiles throws here and ends the method
            // before the later sections.
            Enumeration keys = ohlcFiles.keys();

            while (keys.hasMoreElements()) {
                String key = ((String) keys.nextElement()).toLowerCase();

                try {
                    // delete zip file
                    new File("./zipfiles/ohlc/" + exchangeCode.toLowerCase() + "/" + key).delete();
                } catch (Exception io) {
                }

                try {
                    // File.list returns null when the extract directory does not exist. The
                    // resulting NullPointerException is swallowed, so in that case only the zip
                    // itself is deleted.
                    String optExtracts[] =
                            new File("./zipfiles/ohlcextracts/" + exchangeCode.toLowerCase() + "/" + key).list();
                    // Only direct children are deleted. File.delete does not remove a non-empty
                    // directory, so a nested subdirectory keeps the key's directory on disk.
                    for (int s = 0; s < optExtracts.length; s++) {
                        // delete subfiles
                        new File("./zipfiles/ohlcextracts/" + exchangeCode.toLowerCase() + "/" + key + "/"
                                + optExtracts[s]).delete();
                    }
                    // delete directory now
                    new File("./zipfiles/ohlcextracts/" + exchangeCode.toLowerCase() + "/" + key).delete();
                } catch (Exception io) {
                }
            }
        }

        // The swap happens only after the cleanup, so the deletion loop walks the old map and no
        // stale key reaches the new one.
        ohlcFiles = newOhlc;
        newOhlc = null;

        // This call comes after the swap, so any use it makes of ohlcFiles sees the refreshed set.
        loadRecentOhlcDays();

        //
        // --- ZZZZ ---- || history file load
        try {
            // Create a Statement instance.
            stmt = db.getConnection().createStatement();

            // Execute a query and generate a ResultSet instance.
            ResultSet rs = stmt.executeQuery("SELECT ZIPFILESIZE FROM HIS_TRANSACTION_ZIP WHERE EXCHANGE = '" + exchangeCode + "' AND TYPE = 2");
            // Only the first TYPE = 2 row is used, and its zip is always stored under the fixed
            // name history.zip.
            if (rs.next()) {
                String fileName = "history.zip";
                int fileSize = rs.getInt("ZIPFILESIZE");

                if (ServerConfig.consoleOutputEnabled) {
                    System.out.println("<EDS> History Zip Name : " + exchangeCode + " " + fileName + " Size : " + fileSize);
                }

                // The length of the held historyZip is checked against ZIPFILESIZE with the same
                // rule as the archive section.
                byte[] tmp = this.historyZip;

                if (fileSize != 0 && (tmp == null || tmp.length != fileSize)) {
                    if (ServerConfig.consoleOutputEnabled) {
                        System.out.println("\tLoading Hisotry Zip ");
                    }
                    stmt1 = db.getConnection().createStatement();
                    // This query has no NAME filter, so when several TYPE = 2 rows exist only the
                    // first one returned is written.
                    ResultSet rs1 = stmt1.executeQuery("SELECT ZIPFILE FROM HIS_TRANSACTION_ZIP WHERE EXCHANGE = '" + exchangeCode + "' AND TYPE = 2");
                    if (rs1.next()) {
                        // Retrieve the zip.
                        InputStream stream = rs1.getBinaryStream(1);
                        byte[] buf = new byte[1024];
                        int len = 0;

                        FileOutputStream fos = null;

                        try {
                            fos = new FileOutputStream("./zipfiles/history/" + exchangeCode.toLowerCase() + "/" + fileName, false);
                        } catch (Exception f) {
                            new File("./zipfiles/history/" + exchangeCode.toLowerCase()).mkdirs();
                            fos = new FileOutputStream("./zipfiles/history/" + exchangeCode.toLowerCase() + "/" + fileName, false);
                        }

                        try {
                            if (stream != null) {
                                while ((len = stream.read(buf)) != -1) {
                                    fos.write(buf, 0, len);
                                    buf = null;
                                    buf = new byte[1024];
                                }
                                buf = null;
                            }
                        } finally {
                            fos.close();
                        }

                        // historyZip is replaced only after the write has finished and the file is
                        // closed, so a failed download leaves the previous bytes in place.
                        this.historyZip = readFileBytes("./zipfiles/history/" + exchangeCode.toLowerCase() + "/history.zip");
                        new ZipFileExtractor("./zipfiles/history/extracts", exchangeCode, null, new File("./zipfiles/history/" + exchangeCode.toLowerCase() + "/" + fileName));
                    }
                    rs1.close();
                    stmt1.close();
                    stmt1 = null;
                }
            }
            rs.close();
            stmt.close();
            rs = null;
            stmt = null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (stmt1 != null) {
                    stmt1.close();
                    stmt1 = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //
        // --- ZZZZ ---- || recent history file load
        try {
            // Create a Statement instance.
            stmt = db.getConnection().createStatement();

            // Execute a query and generate a ResultSet instance.
            ResultSet rs = stmt.executeQuery("SELECT ZIPFILESIZE FROM HIS_TRANSACTION_ZIP WHERE EXCHANGE = '" + exchangeCode + "' AND TYPE = 3");
            // This section follows the history pattern with TYPE = 3 and recenthistory.zip, but
            // nothing is extracted.
            if (rs.next()) {
                String fileName = "recenthistory.zip";
                int fileSize = rs.getInt("ZIPFILESIZE");

                if (ServerConfig.consoleOutputEnabled) {
                    System.out.println("<EDS> Recent History Zip Name : " + exchangeCode + " " + fileName + " Size : " + fileSize);
                }

                byte[] tmp = this.recentHistoryZip;

                if (fileSize != 0 && (tmp == null || tmp.length != fileSize)) {
                    if (ServerConfig.consoleOutputEnabled) {
                        System.out.println("\tRecent History Loading Zip");
                    }
                    stmt1 = db.getConnection().createStatement();
                    ResultSet rs1 = stmt1.executeQuery("SELECT ZIPFILE FROM HIS_TRANSACTION_ZIP WHERE EXCHANGE = '" + exchangeCode + "' AND TYPE = 3");
                    if (rs1.next()) {
                        // Retrieve the zip.
                        InputStream stream = rs1.getBinaryStream(1);
                        byte[] buf = new byte[1024];
                        int len = 0;

                        FileOutputStream fos = null;

                        try {
                            fos = new FileOutputStream("./zipfiles/recenthistory/" + exchangeCode.toLowerCase() + "/" + fileName, false);
                        } catch (Exception f) {
                            new File("./zipfiles/recenthistory/" + exchangeCode.toLowerCase()).mkdirs();
                            fos = new FileOutputStream("./zipfiles/recenthistory/" + exchangeCode.toLowerCase() + "/" + fileName, false);
                        }

                        try {
                            if (stream != null) {
                                while ((len = stream.read(buf)) != -1) {
                                    fos.write(buf, 0, len);
                                    buf = null;
                                    buf = new byte[1024];
                                }
                                buf = null;
                            }
                        } finally {
                            fos.close();
                        }

                        this.recentHistoryZip = readFileBytes("./zipfiles/recenthistory/" + exchangeCode.toLowerCase() + "/recenthistory.zip");

                    }
                    rs1.close();
                    stmt1.close();
                    stmt1 = null;
                }
            }
            rs.close();
            stmt.close();
            rs = null;
            stmt = null;
        } catch (Exception e) {
        } finally {
            // The catch above is empty, so a failure in this section leaves recentHistoryZip
            // unchanged and prints nothing.
            try {
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (stmt1 != null) {
                    stmt1.close();
                    stmt1 = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


        //
        //---ZZZZZ--loading Cash Flow History Data
        try {
            stmt = db.getConnection().createStatement();
            // Execute a query and generate a ResultSet instance.
            ResultSet rs = stmt.executeQuery("SELECT ZIPFILESIZE FROM HIS_TRANSACTION_ZIP WHERE EXCHANGE = '" + exchangeCode + "' AND TYPE = 9");
            // Cash flow uses TYPE = 9 and the fixed name cashflow.zip under ./zipfiles/cashflow,
            // with the usual size rule against cashFlowZip.
            if (rs.next()) {
                String fileName = "cashflow.zip";
                int fileSize = rs.getInt("ZIPFILESIZE");

                if (ServerConfig.consoleOutputEnabled) {
                    System.out.println("<EDS> CashFlow Zip Name : " + exchangeCode + " " + fileName + " Size : " + fileSize);
                }

                byte[] tmp = cashFlowZip;

                if (fileSize != 0 && (tmp == null || tmp.length != fileSize)) {
                    if (ServerConfig.consoleOutputEnabled) {
                        System.out.println("\tLoading CashFlow Zip ");
                    }
                    stmt1 = db.getConnection().createStatement();
                    ResultSet rs1 = stmt1.executeQuery("SELECT ZIPFILE FROM HIS_TRANSACTION_ZIP WHERE EXCHANGE = '" + exchangeCode + "' AND TYPE = 9");
                    if (rs1.next()) {
                        // Retrieve the zip.
                        InputStream stream = rs1.getBinaryStream(1);
                        byte[] buf = new byte[1024];
                        int len = 0;
                        FileOutputStream fos = null;

                        try {
                            fos = new FileOutputStream("./zipfiles/cashflow/" + exchangeCode.toLowerCase() + "/" + fileName, false);
                        } catch (Exception f) {
                            new File("./zipfiles/cashflow/" + exchangeCode.toLowerCase()).mkdirs();
                            fos = new FileOutputStream("./zipfiles/cashflow/" + exchangeCode.toLowerCase() + "/" + fileName, false);
                        }
                        try {
                            if (stream != null) {
                                while ((len = stream.read(buf)) != -1) {
                                    fos.write(buf, 0, len);
                                    buf = null;
                                    buf = new byte[1024];
                                }
                                buf = null;
                            }
                        } finally {
                            fos.close();
                        }
                        this.cashFlowZip = readFileBytes("./zipfiles/cashflow/" + exchangeCode.toLowerCase() + "/cashflow.zip");
                        System.out.println("<loadHistoryFromDB>cashflowHistoryData.length = " + cashFlowZip.length);
                        // The extra ".csv" argument is passed to the extractor only here and in
                        // the average intraday volume section.
                        new ZipFileExtractor("./zipfiles/cashflow/extracts", exchangeCode, null, new File("./zipfiles/cashflow/" + exchangeCode.toLowerCase() + "/" + fileName), ".csv");
                    }
                    rs1.close();
                    stmt1.close();
                    stmt1 = null;
                }
            }
            rs.close();
            stmt.close();
            rs = null;
            stmt = null;
        } catch (Exception e) {
        } finally {
            // These closes run without null checks. A NullPointerException when a statement was
            // never created is swallowed, and closing a JDBC Statement that is already closed has
            // no effect.
            try {
                stmt.close();
            } catch (Exception io) {
            }
            try {
                stmt1.close();
            } catch (Exception io) {
            }
        }

        //
        //---ZZZZZ--loading Cash Flow summery Data
        try {
            stmt = db.getConnection().createStatement();
            // Execute a query and generate a ResultSet instance.
            ResultSet rs = stmt.executeQuery("SELECT ZIPFILESIZE FROM HIS_TRANSACTION_ZIP WHERE EXCHANGE = '" + exchangeCode + "' AND TYPE = 10");
            // Cash flow summary uses TYPE = 10 and is stored as cfsummery.zip. Like recent history
            // it is kept as bytes only, with no extraction.
            if (rs.next()) {
                String fileName = "cfsummery.zip";
                int fileSize = rs.getInt("ZIPFILESIZE");

                if (ServerConfig.consoleOutputEnabled) {
                    System.out.println("<EDS>  Cash flow summery Zip Name : " + exchangeCode + " " + fileName + " Size : " + fileSize);
                }

                byte[] tmp = cashFlowSummaryZip;

                // The size rule is the same as in the other size-checked sections, compared here
                // against cashFlowSummaryZip.
                if (fileSize != 0 && (tmp == null || tmp.length != fileSize)) {
                    if (ServerConfig.consoleOutputEnabled) {
                        System.out.println("\t Cash Flow Summery Loading Zip");
                    }
                    stmt1 = db.getConnection().createStatement();
                    ResultSet rs1 = stmt1.executeQuery("SELECT ZIPFILE FROM HIS_TRANSACTION_ZIP WHERE EXCHANGE = '" + exchangeCode + "' AND TYPE = 10");
                    if (rs1.next()) {
                        // Retrieve the zip.
                        InputStream stream = rs1.getBinaryStream(1);
                        byte[] buf = new byte[1024];
                        int len = 0;
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream("./zipfiles/cfsummery/" + exchangeCode.toLowerCase() + "/" + fileName, false);
                        } catch (Exception f) {
                            new File("./zipfiles/cfsummery/" + exchangeCode.toLowerCase()).mkdirs();
                            fos = new FileOutputStream("./zipfiles/cfsummery/" + exchangeCode.toLowerCase() + "/" + fileName, false);
                        }
                        try {
                            if (stream != null) {
                                while ((len = stream.read(buf)) != -1) {
                                    fos.write(buf, 0, len);
                                    buf = null;
                                    buf = new byte[1024];
                                }
                                buf = null;
                            }
                        } finally {
                            fos.close();
                        }
                        this.cashFlowSummaryZip = readFileBytes("./zipfiles/cfsummery/" + exchangeCode.toLowerCase() + "/cfsummery.zip");
                        fos = null;
                        buf = null;
                    }
                    rs1.close();
                    stmt1.close();
                    stmt1 = null;
                }
            }
            rs.close();
            stmt.close();
            rs = null;
            stmt = null;
        } catch (Exception e) {
        } finally {
            try {
                stmt.close();
            } catch (Exception io) {
            }
            try {
                stmt1.close();
            } catch (Exception io) {
            }
        }

        //
        //---ZZZZZ--loading Avarage Intrady volume Data
        try {
            stmt = db.getConnection().createStatement();
            // fileName stays empty unless a TYPE = 11 row exists.
            String fileName = "";
            // Execute a query and generate a ResultSet instance.
            ResultSet rs = stmt.executeQuery("SELECT UPDATEDTIME FROM HIS_TRANSACTION_ZIP WHERE EXCHANGE = '" + exchangeCode + "' AND TYPE = 11");
            if (rs.next()) {
                fileName = "avgintradayvolume.zip";
                java.sql.Date lastUpdate = rs.getDate("UPDATEDTIME");
                // The formatted date becomes the version string. A null UPDATEDTIME or an unset
                // dateFormat throws here, and the section only logs the failure.
                String updatedDate = dateFormat.format(lastUpdate);
                if (ServerConfig.consoleOutputEnabled) {
                    System.out.println("<EDS> Average Intraday Volume Zip Name : " + exchangeCode + " " + fileName + " Last Update  : " + updatedDate);
                }
                if (ServerConfig.consoleOutputEnabled) {
                    System.out.println("\tAverage Intrady Volume Loading Zip");
                }
                stmt1 = db.getConnection().createStatement();
                ResultSet rs1 = stmt1.executeQuery("SELECT ZIPFILE FROM HIS_TRANSACTION_ZIP WHERE EXCHANGE = '" + exchangeCode + "' AND TYPE = 11");
                if (rs1.next()) {
                    // Retrieve the zip.
                    InputStream stream = rs1.getBinaryStream(1);
                    byte[] buf = new byte[1024];
                    int len = 0;
                    FileOutputStream fos = null;

                    try {
                        fos = new FileOutputStream("./zipfiles/avgintradayvolume/" + exchangeCode.toLowerCase() + "/" + fileName, false);
                    } catch (Exception f) {
                        new File("./zipfiles/avgintradayvolume/" + exchangeCode.toLowerCase()).mkdirs();
                        fos = new FileOutputStream("./zipfiles/avgintradayvolume/" + exchangeCode.toLowerCase() + "/" + fileName, false);
                    }
                    try {
                        if (stream != null) {
                            while ((len = stream.read(buf)) != -1) {
                                fos.write(buf, 0, len);
                                buf = null;
                                buf = new byte[1024];
                            }
                            buf = null;
                        }
                    } finally {
                        fos.close();
                    }
                    // version.dll receives the date string only after the zip has been written and
                    // closed.
                    saveFile("./zipfiles/avgintradayvolume", exchangeCode, "version.dll", ("" + updatedDate).getBytes());
                    // The name and the bytes are updated together, once the file is on disk.
                    this.avgIntradayVolumeName = updatedDate;
                    this.avgIntradayVolumeZip = readFileBytes("./zipfiles/avgintradayvolume/"
                            + exchangeCode.toLowerCase() + "/avgintradayvolume.zip");

                    new ZipFileExtractor("./zipfiles/avgintradayvolume/extracts", exchangeCode, null,
                            new File("./zipfiles/avgintradayvolume/" + exchangeCode.toLowerCase() + "/" + fileName), ".csv");

                    fos = null;
                    buf = null;
                }

                rs1.close();
                stmt1.close();
                stmt1 = null;
            }

            rs.close();
            stmt.close();

            rs = null;
            stmt = null;

        } catch (Exception e) {
            // Unlike most sections, this one reports failures through LogManager rather than the
            // console.
            LogManager.logServer("<EDS> Exception in Loading average intraday volume from DB : " + e);
        } finally {
            try {
                stmt.close();
            } catch (Exception io) {
            }
            try {
                stmt1.close();
            } catch (Exception io) {
            }
        }
        //
        //---ZZZZZ--loading Symbol History
        try {
            // Create a Statement instance.
            stmt = db.getConnection().createStatement();

            // Execute a query and generate a ResultSet instance.
            ResultSet rs = stmt.executeQuery("SELECT ZIPFILESIZE FROM HIS_TRANSACTION_ZIP WHERE EXCHANGE = '" + exchangeCode + "' AND TYPE = 12");
            // Symbol history uses TYPE = 12 and is stored as symbolhistory.zip, with the usual
            // size rule against symbolHistoryZip.
            if (rs.next()) {
                String fileName = "symbolhistory.zip";
                int fileSize = rs.getInt("ZIPFILESIZE");

                if (ServerConfig.consoleOutputEnabled) {
                    System.out.println("<EDS> History Zip Name : " + exchangeCode + " " + fileName + " Size : " + fileSize);
                }

                byte[] tmp = this.symbolHistoryZip;

                if (fileSize != 0 && (tmp == null || tmp.length != fileSize)) {
                    if (ServerConfig.consoleOutputEnabled) {
                        System.out.println("\tLoading SymbolHisotry Zip ");
                    }
                    stmt1 = db.getConnection().createStatement();
                    ResultSet rs1 = stmt1.executeQuery("SELECT ZIPFILE FROM HIS_TRANSACTION_ZIP WHERE EXCHANGE = '" + exchangeCode + "' AND TYPE = 12");
                    if (rs1.next()) {
                        // Retrieve the zip.
                        InputStream stream = rs1.getBinaryStream(1);
                        byte[] buf = new byte[1024];
                        int len = 0;

                        FileOutputStream fos = null;

                        try {
                            fos = new FileOutputStream("./zipfiles/symbolhistory/" + exchangeCode.toLowerCase()
                                    + "/" + fileName, false);
                        } catch (Exception f) {
                            new File("./zipfiles/symbolhistory/" + exchangeCode.toLowerCase()).mkdirs();
                            fos = new FileOutputStream("./zipfiles/symbolhistory/" + exchangeCode.toLowerCase()
                                    + "/" + fileName, false);
                        }

                        try {
                            if (stream != null) {
                                while ((len = stream.read(buf)) != -1) {
                                    fos.write(buf, 0, len);
                                    buf = null;
                                    buf = new byte[1024];
                                }
                                buf = null;
                            }
                        } finally {
                            fos.close();
                        }

                        this.symbolHistoryZip = readFileBytes("./zipfiles/symbolhistory/" + exchangeCode.toLowerCase() + "/" + fileName);
                        buf = null;
                        // delete old extracts
                        try {
                            // Old extracts are removed first, so files dropped from the new zip do
                            // not remain. Failures here are ignored and the unzip still runs.
                            File sectoryF = new File("./zipfiles/symbolhistory/extracts/" + exchangeCode.toLowerCase() + "/");
                            deleteRecursively(sectoryF);
                        } catch (Exception e) {
                        }

                        // The order is delete, then unzip into the cleared directory, then
                        // loadSymbolHistoryFiles, so that call only runs after unzip has finished.
                        unzip("./zipfiles/symbolhistory/" + exchangeCode.toLowerCase()+ "/symbolhistory.zip", "./zipfiles/symbolhistory/extracts/" + exchangeCode.toLowerCase()+ "/");
                        if (symbolHistoryZip != null) {
                            loadSymbolHistoryFiles();
                        }
                    }
                    rs1.close();
                    stmt1.close();
                    stmt1 = null;
                }
            }
            rs.close();
            stmt.close();
            rs = null;
            stmt = null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (stmt1 != null) {
                    stmt1.close();
                    stmt1 = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //
        // --- ZZZZ ---- || stock master file load
        try {
            // Create a Statement instance.
            stmt = db.getConnection().createStatement();

            // Execute a query and generate a ResultSet instance.
            ResultSet rs = stmt.executeQuery("SELECT VERSION FROM HIS_TRANSACTION_ZIP WHERE EXCHANGE = '"
                    + exchangeCode + "' AND TYPE = 5 AND NAME = 'stockmaster'");
            // Stock master compares versions rather than sizes. The zip reloads when none is held
            // or when the DB VERSION is greater than stockMasterVersion: a held 3.0 against DB 3.5
            // reloads, while DB 3.0 or 2.0 skips.
            if (rs.next()) {
                String fileName = "stockmaster.zip";
                double version = rs.getDouble("VERSION");

                if (ServerConfig.consoleOutputEnabled) {
                    System.out.println("<EDS> Zip Name : " + fileName + " Version : " + version);
                }

                byte[] tmp = this.stockMasterZip;

                if (tmp == null || this.stockMasterVersion < version) {
                    if (ServerConfig.consoleOutputEnabled) {
                        System.out.println("\tLoading Zip");
                    }
                    stmt1 = db.getConnection().createStatement();
                    ResultSet rs1 = stmt1.executeQuery("SELECT ZIPFILE FROM HIS_TRANSACTION_ZIP WHERE EXCHANGE = '"
                            + exchangeCode + "' AND TYPE = 5 AND NAME = 'stockmaster'");

                    if (rs1.next()) {

                        // Retrieve the zip.
                        InputStream stream = rs1.getBinaryStream(1);

                        byte[] buf = new byte[1024];
                        int len = 0;

                        FileOutputStream fos = null;

                        try {
                            fos = new FileOutputStream("./zipfiles/stockmaster/" + exchangeCode.toLowerCase() + "/" + fileName, false);
                        } catch (Exception f) {
                            new File("./zipfiles/stockmaster/" + exchangeCode.toLowerCase()).mkdirs();
                            fos = new FileOutputStream("./zipfiles/stockmaster/" + exchangeCode.toLowerCase() + "/" + fileName, false);
                        }

                        try {
                            if (stream != null) {
                                while ((len = stream.read(buf)) != -1) {
                                    fos.write(buf, 0, len);
                                    buf = null;
                                    buf = new byte[1024];
                                }
                                buf = null;
                            }
                        } finally {
                            fos.close();
                        }

                        // The version goes to version.dll first, then stockMasterVersion,
                        // stockMasterZip and VersionCache are updated, all after the zip file is
                        // closed.
                        saveFile("./zipfiles/stockmaster", exchangeCode, "version.dll", ("" + version).getBytes());

                        this.stockMasterVersion = version;
                        this.stockMasterZip = readFileBytes("./zipfiles/stockmaster/" + exchangeCode.toLowerCase()
                                + "/stockmaster.zip");
                        // Here VersionCache is keyed by the exchange code alone; the per-language
                        // entries below use the exchange, an underscore and the language.
                        MarketDataCache.getInstance().setVersion(exchangeCode, "" + stockMasterVersion);
                    }
                    rs1.close();
                    stmt1.close();
                    stmt1 = null;
                }
            }
            rs.close();
            stmt.close();
            rs = null;
            stmt = null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (stmt1 != null) {
                    stmt1.close();
                    stmt1 = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //
        // --- ZZZZ ---- || stock master file load per language
        List<String> commonLangs = loadLanguages(exchangeCode);
        // Each language repeats the stock master check with NAME 'stockmaster_' plus the
        // lower-cased language, writing into its own subdirectory under the exchange.
        for (int a = 0; a < commonLangs.size(); a++) {
            String lang = commonLangs.get(a);
            try {
                // Create a Statement instance.
                stmt = db.getConnection().createStatement();

                // Execute a query and generate a ResultSet instance.
                ResultSet rs = stmt.executeQuery("SELECT VERSION FROM HIS_TRANSACTION_ZIP WHERE EXCHANGE = '" + exchangeCode + "' AND TYPE = 5 AND NAME ='stockmaster_" + lang.toLowerCase() + "'");
                if (rs.next()) {
                    String fileName = "stockmaster_" + lang.toLowerCase() + ".zip";
                    double version = rs.getDouble("VERSION");

                    if (ServerConfig.consoleOutputEnabled) {
                        System.out.println("<EDS> Zip Name : " + fileName + " Version : " + version);
                    }

                    // The per-language caches are keyed by the upper-cased language, while names
                    // and paths use lower case. Both forms must stay consistent when keys change.
                    byte[] tmp = binaryCache.get(lang.toUpperCase());
                    double maxVersion = 0;
                    // priceMap.get returns null for a language not yet loaded. Unboxing that null
                    // throws, and the catch turns it into version 0.
                    try {
                        maxVersion = priceMap.get(lang.toUpperCase());
                    }catch(Exception e) {maxVersion = 0;}

                    // The zip reloads when no bytes are held for the language or when the DB
                    // version is higher; a held 2.0 against DB 2.0 fetches nothing.
                    if (tmp == null || (maxVersion < version)) {
                        if (ServerConfig.consoleOutputEnabled) {
                            System.out.println("\tLoading Zip :" + fileName + " For Exchange :" + exchangeCode);
                        }
                        stmt1 = db.getConnection().createStatement();
                        ResultSet rs1 = stmt1.executeQuery("SELECT ZIPFILE FROM HIS_TRANSACTION_ZIP WHERE EXCHANGE = '" + exchangeCode + "' AND TYPE = 5 AND NAME ='stockmaster_" + lang.toLowerCase() + "'");

                        // This is a while, not an if: every returned row is written to the same
                        // path and overwrites the cache entries, so the last row wins.
                        while (rs1.next()) {
                            // Retrieve the zip.
                            InputStream stream = rs1.getBinaryStream(1);
                            byte[] buf = new byte[1024];
                            int len = 0;
                            FileOutputStream fos = null;

                            try {
                                fos = new FileOutputStream("./zipfiles/stockmaster/" + exchangeCode.toLowerCase() + "/" + lang.toLowerCase() + "/" + fileName, false);
                            } catch (Exception f) {
                                new File("./zipfiles/stockmaster/" + exchangeCode.toLowerCase() + "/" + lang.toLowerCase()).mkdirs();
                                fos = new FileOutputStream("./zipfiles/stockmaster/" + exchangeCode.toLowerCase() + "/" + lang.toLowerCase() + "/" + fileName, false);
                            }

                            try {
                                if (stream != null) {
                                    while ((len = stream.read(buf)) != -1) {
                                        fos.write(buf, 0, len);
                                        buf = null;
                                        buf = new byte[1024];
                                    }
                                    buf = null;
                                }
                            } finally {
                                fos.close();
                            }
                            // The exchange code and language, joined with '/', are passed in place
                            // of the exchange code for this language's version.dll.
                            saveFile("./zipfiles/stockmaster", exchangeCode.toLowerCase() + "/" + lang.toLowerCase(), "version.dll", ("" + version).getBytes());

                            // The version and the bytes are stored together, so the next run
                            // compares against the version that matches binaryCache.
                            priceMap.put(lang.toUpperCase(), version);
                            binaryCache.put(lang.toUpperCase(), readFileBytes("./zipfiles/stockmaster/" + exchangeCode.toLowerCase() + "/" + lang.toLowerCase() + "/stockmaster_" + lang.toLowerCase() + ".zip"));
                            // The VersionCache key uses the language as returned by loadLanguages,
                            // without changing its case.
                            MarketDataCache.getInstance().setVersion(exchangeCode + "_" + lang, "" + version);
                        }
                        rs1.close();
                        stmt1.close();
                        stmt1 = null;
                    }
                }
                rs.close();
                stmt.close();
                rs = null;
                stmt = null;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // This cleanup runs on every iteration, so stmt and stmt1 are closed and cleared
                // before the next language opens new statements.
                try {
                    if (stmt != null) {
                        stmt.close();
                        stmt = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if (stmt1 != null) {
                        stmt1.close();
                        stmt1 = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
