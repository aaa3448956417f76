package unnamed;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

public class ExchangeDataStore2
        implements Serializable {

    private int errorCount = 0;
    private int errorCount2 = 0;
    private int maxRetries = 10;

    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;


    public String exchangeCode = null;

    public String market = null;
    public int decimalFactor = 1;

    public CodedRecord snapshot = null;
    public CacheStore historyStore = null;

    private Hashtable<String, StockQuote> stocks;
    private Hashtable<String, ResourceEntry> symbols;
    private Hashtable<String, InvestorFlow> investors;

    public Hashtable<String, CodedRecord> markets;
    private Hashtable<String, ArrayList> investorLists;

    private Hashtable<String, MarketStats> ohlcBars;
    private Hashtable<String, MarketStats> ohlcCache;

    private Hashtable<Integer, VasEvent2> vasEvents;

    private Hashtable<String, Hashtable<String, StockQuote>> groupMap;

    private transient ArrayList<BibliographicRecord> announcements = new ArrayList<BibliographicRecord>();
    private transient ArrayList<BibliographicRecord> pendingAnnouncements = new ArrayList<BibliographicRecord>();

    public long announcementsEnLength = 0;
    public long announcementsArLength = 0;

    private TradeRecord currentAnnouncement = null;

    private long lastChangeTime = 0;
    private long barSequence = 0;

    private boolean alertsEnabled = true;
    private boolean liveMode = true;
    private boolean ready = true;
    private boolean loaded = false;

    private int announcementSeq = 0;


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
            message = item.encodeDelta(previous, eventType, ServerConfig.sslEnabled, false);
            if (message != null) {
                if (previous == null) {
                    forcePostEvent(eventType, exchangeCode, group, message, 0, marketName, statusCode);
                } else {
                    postEvent(eventType, exchangeCode, group, message, 0, marketName, statusCode);
                }
            }
            message = null;
            message = item.encodeDelta(previous, 3, ServerConfig.sslEnabled, false);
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
                storeOhlcBar(item);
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
                        storeOhlcBar(mbRecord);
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
                storeOhlcBar(bar);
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
        } else if (currentAnnouncement.loginName.equals(traded.loginName) && currentAnnouncement.description.equals(traded.description) &&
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

    private final boolean addOrReplaceItem(ArrayList list, BookRecord marketItem) {
        BookRecord marketItem1 = null;
        try {
            for (int i = 0; i < list.size(); i++) {
                marketItem1 = (BookRecord) list.get(i);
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
        BookRecord marketItem = null;
        String sqlText = null;
        try {
            marketItem = new BookRecord(exchangeCode);
            marketItem.parseFields(messageText.split("\u0019"));
            if (marketItem.number != -1) {
                if (ServerConfig.portNumber != 9) {
                    boolean booleanValue = false;
                    if (marketItem.language.equals(ServerConfig.defaultLanguage)) {
                        booleanValue = addOrReplaceItem(announcements, marketItem);
                        if (ServerConfig.portNumber != 3) {
                            announcementsEnLength = marketItem.number;
                        }
                    } else {
                        booleanValue = addOrReplaceItem(pendingAnnouncements, marketItem);
                        if (ServerConfig.portNumber != 3) {
                            announcementsArLength = marketItem.number;
                        }
                    }
                    if (booleanValue) {
                        sqlText = marketItem.serialize();
                        if (sqlText != null) {
                            postEvent(11, exchangeCode, marketItem.language, sqlText, 0, null, marketItem.count);
                        }
                        if (ServerConfig.portNumber == 3 && ServerConfig.importEnabled) {
                            insertAnnouncement(marketItem);
                        }
                    }
                }
            } else if (ServerConfig.portNumber == 3) {
                if (ServerConfig.importEnabled) {
                    if (marketItem.identifier.equalsIgnoreCase("TDWL")) {
                        saveFeedAnnouncement(marketItem);
                    }
                    insertAnnouncement(marketItem);
                }
            } else if (ServerConfig.portNumber == 2 || ServerConfig.portNumber == 20) {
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
            if (ServerConfig.portNumber != 9) {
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
                if (ServerConfig.portNumber == 3 || (ServerConfig.encryptionEnabled && ServerConfig.portNumber == 9)) {
                    writeMarketStatusToDB(snapshot.sequence, snapshot.date, snapshot.credit);
                }
                if ((snapshot.sequence == 3 || snapshot.sequence == 4) && ServerConfig.portNumber == 5) {
                    new TradeDateHolder(exchangeCode);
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
                    if (ServerConfig.portNumber == 3 || (ServerConfig.encryptionEnabled && ServerConfig.portNumber == 9)) {
                        writeMarketStatusToDB(snapshot.sequence, snapshot.date, snapshot.credit);
                    }
                    if (((snapshot.sequence == 4) || (snapshot.sequence == 3)) && ServerConfig.portNumber == 5) {
                        new TradeDateHolder(exchangeCode);
                    }
                }
            }
            if (ServerConfig.portNumber == 9) {
                storeMarketRecord(5, snapshot);
            } else {
                messageText = null;
                messageText = snapshot.compareWith(previousState, ServerConfig.sslEnabled);
                if (messageText != null) {
                    if (previousState == null || isReInitialize) {
                        postSimpleEvent(5, exchangeCode, null, messageText, 0);
                        QueueManager.getInstance().enqueue(new ItemRecord(1, null, null, "46\u0002" + exchangeCode, 0));
                        QueueManager.getInstance().enqueue(new ItemRecord(1, null, null, "47\u0002" + exchangeCode, 0));
                        QueueManager.getInstance().enqueue(new ItemRecord(1, null, null, "48\u0002" + exchangeCode, 0));
                    } else {
                        postEvent(5, exchangeCode, null, messageText, 0, null, -1);
                        if (snapshot.sequence != 2 && previousState.sequence != snapshot.sequence) {
                            ServerConfig.fatalError = false;
                        }
                    }
                }
                // Once per change to a non-open status
                if (!ServerConfig.paused && ServerConfig.portNumber != 3 && previousState != null
                        && snapshot.sequence != 2 && !ServerConfig.fatalError) {
                    handleMarketClose();
                    ServerConfig.fatalError = true;
                }
                if (previousState == null || previousState.sequence != snapshot.sequence) {
                    LogManager.logServer("<EDS> Sending full snapshot for " + exchangeCode);
                    sendFullSnapshot();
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

}
