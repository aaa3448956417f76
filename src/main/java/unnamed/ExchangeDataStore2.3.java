package unnamed;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;

public class ExchangeDataStore2 implements Serializable {

    private int errorCount = 0;
    private int errorCount2 = 0;
    private int maxRetries = 10;
    private SimpleDateFormat timeFormat;
    /**
     * Copied into every record this store creates and into every published message; it stays null
     * until a caller sets it.
     */
    public String exchangeCode = null;
    public String market = null;
    /**
     * Keyed by symbol code; updateStock casts each value to StockQuote, so only StockQuote
     * instances may be stored here.
     */
    private Hashtable<String, StockQuote> stocks;
    private Hashtable<String, MarketQuote> indices;
    private Hashtable<String, MarketQuote> indexCache;
    private Hashtable<String, ExchangeMessage> optionListsByCode;
    /**
     * Per symbol, an ArrayList of MarketStats kept in ascending sequenceNo order by
     * updateTradeSeries and insertTrade.
     */
    private Hashtable<String, ArrayList> investorLists;
    private Hashtable<String, QuoteBook> currencyPairs;
    /**
     * Filled only by storePending, which maps a composite option-list key to the latest image text
     * built for that list.
     */
    private Hashtable<String, String> aliases;
    /**
     * Highest trade time seen by updateTradeSeries; it only moves forward, since an older trade
     * time never replaces it.
     */
    private long lastCheckTime = 0L;
    /**
     * The six ranked lists; serializeList ids 0 to 5 select them in declaration order, and each
     * list object is also its own lock.
     */
    public ArrayList<StockQuote> gainers = new ArrayList<StockQuote>();
    public ArrayList<StockQuote> gainersByY = new ArrayList<StockQuote>();
    public ArrayList<StockQuote> mostActive = new ArrayList<StockQuote>();
    public ArrayList<StockQuote> losersByY = new ArrayList<StockQuote>();
    public ArrayList<StockQuote> topValue = new ArrayList<StockQuote>();
    public ArrayList<StockQuote> rankLeaders = new ArrayList<StockQuote>();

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
                            textBuffer.append(stock.toRankRecord());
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
                            textBuffer.append(stock2.toRankRecord());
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
                            textBuffer.append(stock3.toRankRecord());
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
                            textBuffer.append(stock4.toRankRecord());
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
                            textBuffer.append(stock5.toRankRecord());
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
                            textBuffer.append(stock6.toRankRecord());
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
            // Only strictly positive, finite values enter gainers; a NaN percentChange fails the >
            // 0 test and is skipped as well.
            if ((parserRecord.percentChange > 0) && (parserRecord.percentChange != Double.POSITIVE_INFINITY)) {
                if (gainers.size() == 0) {
                    gainers.add(parserRecord);
                } else {
                    // One pass records the first entry that ranks below the new quote (the
                    // insertion point) and the symbol's existing entry, if there is one. Because
                    // the comparison is strict, a tie is placed after the entries that already
                    // hold the same value.
                    for (int idx = 0; idx < gainers.size(); idx++) {
                        other = (StockQuote) gainers.get(idx);
                        if ((other.percentChange < parserRecord.percentChange) && (temp < 0))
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
            // Same procedure as gainers, but keyed on netChange in descending order, and only
            // positive finite values are admitted.
            if ((parserRecord.netChange > 0) && (parserRecord.netChange != Double.POSITIVE_INFINITY)) {
                if (gainersByY.size() == 0) {
                    gainersByY.add(parserRecord);
                } else {
                    for (int idx = 0; idx < gainersByY.size(); idx++) {
                        other = (StockQuote) gainersByY.get(idx);
                        if ((other.netChange < parserRecord.netChange) && (temp < 0))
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
            // Admits only negative percentChange and orders ascending, with the most negative
            // first, because the comparison is reversed to >.
            if ((parserRecord.percentChange < 0) && (parserRecord.percentChange != Double.POSITIVE_INFINITY)) {
                if (mostActive.size() == 0) {
                    mostActive.add(parserRecord);
                } else {
                    for (int idx = 0; idx < mostActive.size(); idx++) {
                        other = (StockQuote) mostActive.get(idx);
                        if ((other.percentChange > parserRecord.percentChange) && (temp < 0))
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
            // Admits only negative netChange and orders ascending, so the largest net drop comes
            // first.
            if ((parserRecord.netChange < 0) && (parserRecord.netChange != Double.POSITIVE_INFINITY)) {
                if (losersByY.size() == 0) {
                    losersByY.add(parserRecord);
                } else {
                    for (int idx = 0; idx < losersByY.size(); idx++) {
                        other = (StockQuote) losersByY.get(idx);
                        if ((other.netChange > parserRecord.netChange) && (temp < 0))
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
            // A new quote leaves lastRecord null, which later selects publishSnapshot over
            // publishUpdate and makes buildUpdate work without a baseline.
            if (quote == null) {
                quote = new StockQuote(exchangeCode, market, symbolCode, rank);
                stocks.put(symbolCode, quote);
            } else {
                // The clone must be taken before parse overwrites the fields, because it is the
                // baseline that buildUpdate diffs against.
                lastRecord = (StockQuote) quote.clone();
                quote.setPrevious(lastRecord);
            }
            // The narrowing cast keeps only the low 8 bits, so a marketId of 200 is stored as -56.
            quote.marketId = (byte) marketId;
            quote.parse(symbolId, message.split("\u0019"));
            if (ServerConfig.notifyOnError)
                quote.notifyChanges(lastRecord);
            if (ServerConfig.portNumber != 9) {
                String text = quote.buildUpdate(lastRecord, symbolId, ServerConfig.sslEnabled, false);
                if (text != null) {
                    if (lastRecord == null) {
                        publishSnapshot(symbolId, exchangeCode, symbolCode, text, 0, aliasHash, marketId);
                    } else {
                        publishUpdate(symbolId, exchangeCode, symbolCode, text, 0, aliasHash, marketId);
                    }
                }
                // A type-3 update is rendered a second time as type 217 against the same baseline
                // and published on its own.
                if (symbolId == 3) {
                    text = quote.buildUpdate(lastRecord, 217, ServerConfig.sslEnabled, false);
                    if (text != null) {
                        if (lastRecord == null) {
                            publishSnapshot(217, exchangeCode, symbolCode, text, 0, aliasHash, marketId);
                        } else {
                            publishUpdate(217, exchangeCode, symbolCode, text, 0, aliasHash, marketId);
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
     * pair's QuoteBook. It always publishes through publishUpdate with marketId 14, never as a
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
        // A throwaway record that is parsed only to read recordType and recordId; the same tokens
        // are parsed again into the stored record.
        SymbolRecord parserRecord = new SymbolRecord(exchangeCode, market, quote.getSymbol(), -1L, rank);
        String[] messageTokens = message.split("\u0019");
        parserRecord.parse(messageTokens);
        if (parserRecord.recordType == 1) {
            quote2 = quote.getTaggedRecord(parserRecord.recordId);
            TaggedRecord lastQuote3 = null;
            try {
                // If copying fails, the trace is printed and the baseline stays null, so
                // buildUpdate runs without one.
                lastQuote3 = (TaggedRecord) quote2.copy();
            } catch (CloneNotSupportedException e1) {
                e1.printStackTrace();
            }
            quote2.parse(messageTokens);
            // Each change is rendered for both message types 3 and 217 from the same before and
            // after pair.
            text = quote2.buildUpdate(lastQuote3, 3);
            if (text != null) {
                publishUpdate(3, exchangeCode, symbolCode, text, 0, null, 14);
            }
            text = quote2.buildUpdate(lastQuote3, 217);
            if (text != null) {
                publishUpdate(217, exchangeCode, symbolCode, text, 0, null, 14);
            }
            lastQuote3 = null;
            text = null;
        } else {
            // Any recordType other than 1 is routed to the plain record lookup.
            SymbolRecord lastQuote = quote.getRecord(parserRecord.recordId);
            SymbolRecord lastQuote2 = null;
            try {
                lastQuote2 = (SymbolRecord) lastQuote.copy();
            } catch (CloneNotSupportedException e1) {
                e1.printStackTrace();
            }
            lastQuote.parse(messageTokens);
            text = lastQuote.buildUpdate(lastQuote2, 3);
            if (text != null) {
                publishUpdate(3, exchangeCode, symbolCode, text, 0, null, 14);
            }
            text = lastQuote.buildUpdate(lastQuote2, 217);
            if (text != null) {
                publishUpdate(217, exchangeCode, symbolCode, text, 0, null, 14);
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
                quote.rank = rank;
                lastRecord = (MarketQuote) quote.clone();
            }
            quote.parse(message.split("\u0019"));
            if (ServerConfig.portNumber != 9) {
                String text = quote.buildUpdate(4, lastRecord, ServerConfig.sslEnabled, false);
                if (text != null) {
                    if (lastRecord == null) {
                        // quote.marketId is fixed when the quote is created, so later calls with a
                        // different marketId do not change where it is published.
                        publishSnapshot(4, exchangeCode, symbolCode, text, 0, null, quote.marketId);
                    } else {
                        publishUpdate(4, exchangeCode, symbolCode, text, 0, null, quote.marketId);
                    }
                    text = null;
                }
                text = quote.buildUpdate(217, lastRecord, ServerConfig.sslEnabled, false);
                if (text != null) {
                    if (lastRecord == null) {
                        publishSnapshot(217, exchangeCode, symbolCode, text, 0, null, quote.marketId);
                    } else {
                        publishUpdate(217, exchangeCode, symbolCode, text, 0, null, quote.marketId);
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
            record.parse(message);
            if (ServerConfig.portNumber != 9) {
                // buildImage produces the full list rather than a diff, so each update republishes
                // the whole image.
                text = record.buildImage();
                if (text != null) {
                    QueueManager.getInstance().enqueue(new ItemRecord(112, exchangeCode, symbolCode, text, 0, record.listType, record.underlyingSymbol, record.optionType, record.expiryIndex));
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
        temp.append(msg.symbol);
        temp.append("\u0019");
        temp.append(msg.optionType);
        temp.append("\u0019");
        temp.append(msg.expiryIndex);
        temp.append("\u0019");
        temp.append(msg.listType);
        temp.append("\u0019");
        temp.append(msg.baseCode);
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
            inserted.parse(message.split("\u0019"));
            if (inserted.time > lastCheckTime)
                lastCheckTime = inserted.time;

            ArrayList trades = (ArrayList) investorLists.get(symbolCode);
            if (trades == null) {
                trades = new ArrayList();
                investorLists.put(symbolCode, trades);
                trades.add(inserted);
                if (ServerConfig.portNumber != 9) {
                    String tmp = inserted.buildUpdate(null, ServerConfig.sslEnabled);
                    if (tmp != null)
                        publishUpdate(6, exchangeCode, symbolCode, tmp, 0, null, inserted.marketId);
                    tmp = null;
                } else {
                    dispatchEvent(6, inserted);
                }
            } else {
                lastTrade = (MarketStats) trades.get(trades.size() - 1);
                // An older sequence number means the trade arrived out of order and must be placed
                // inside the list rather than appended.
                if (lastTrade.sequenceNo > inserted.sequenceNo) {
                    // out-of-order entry: find its sorted position
                    for (int k = 0; k < trades.size(); k++) {
                        current = (MarketStats) trades.get(k);
                        tradeIndex = k;
                        if (inserted.sequenceNo <= current.sequenceNo)
                            break;
                        previousTrade = current;
                    }
                    inserted.setPrevious(previousTrade);
                    if (inserted.sequenceNo > current.sequenceNo) {
                        trades.add(tradeIndex + 1, inserted);
                        broadcastTrade(inserted);
                    } else if (inserted.sequenceNo < current.sequenceNo) {
                        trades.add(tradeIndex, inserted);
                        broadcastTrade(inserted);
                    }
                } else if (lastTrade.sequenceNo < inserted.sequenceNo) {
                    inserted.setPrevious(lastTrade);
                    trades.add(inserted);
                    if (ServerConfig.portNumber != 9) {
                        String result = inserted.buildUpdate(null, ServerConfig.sslEnabled);
                        if (result != null)
                            publishUpdate(6, exchangeCode, symbolCode, result, 0, null, inserted.marketId);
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
     * appended trades call publishUpdate whatever ServerConfig.portNumber is, while out-of-order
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
                String tmp = inserted.buildUpdate(null, ServerConfig.sslEnabled);
                if (tmp != null) {
                    publishUpdate(6, exchangeCode, inserted.symbol, tmp, 0, null, inserted.marketId);
                }
                tmp = null;
            } else {
                lastTrade = (MarketStats) trades.get(trades.size() - 1);
                if (lastTrade.sequenceNo > inserted.sequenceNo) {
                    for (int k = 0; k < trades.size(); k++) {
                        current = (MarketStats) trades.get(k);
                        tradeIndex = k;
                        if (inserted.sequenceNo <= current.sequenceNo)
                            break;
                        previousTrade = current;
                    }
                    inserted.setPrevious(previousTrade);
                    if (inserted.sequenceNo > current.sequenceNo) {
                        trades.add(tradeIndex + 1, inserted);
                        broadcastTrade(inserted);
                    } else if (inserted.sequenceNo < current.sequenceNo) {
                        trades.add(tradeIndex, inserted);
                        broadcastTrade(inserted);
                    }
                } else if (lastTrade.sequenceNo < inserted.sequenceNo) {
                    inserted.setPrevious(lastTrade);
                    trades.add(inserted);
                    String result = inserted.buildUpdate(null, ServerConfig.sslEnabled);
                    if (result != null) {
                        publishUpdate(6, exchangeCode, inserted.symbol, result, 0, null, inserted.marketId);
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

        if (ServerConfig.portNumber != 9) {
            String result = quote.buildUpdate(null, ServerConfig.sslEnabled);
            if (result != null) {
                publishUpdate(6, exchangeCode, quote.symbol, result, 0, null, quote.marketId);
            }
            result = null;
        } else {
            dispatchEvent(6, quote);
        }
    }
}
