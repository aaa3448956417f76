/*
 * Holds one exchange's quote state and feeds it from two sources: bulk loads from the price
 * database and per-security text updates. Each loader queries one table filtered by exchangeCode
 * and scales price columns by a per-symbol decimal factor. It encodes each row and adds it to the
 * shared BroadcastQueue as item type 1. The update methods find or create entries in the stocks
 * and depthLists tables, keyed by security or order id, and apply the split field values. They
 * then either post an encoded delta or return a QuoteUpdate, and routeUpdate and routeQuote choose
 * the builder from stockType. extractArchive separately re-packs a zip archive on disk into one
 * small zip per entry.
 */
package unnamed;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

// Loading of investors, indices and stocks from the price database, archive extraction, and
// stock, quote and depth updates. Members used here that are declared in the other parts:
// public void pause(int)
// public int getDecimalFactor(String)
// private final int getDecimalFactorFor(String, String, byte)
// private final void dispatchEvent(int, StockQuote)
// private final void forcePostEvent(int, String, String, String, int, String, int)
// private final void postEvent(int, String, String, String, int, String, int)
// private final QuoteUpdate buildOrderEntry(String, String, int, String)
// private final QuoteUpdate buildIndexEntry(String, String, int)
// private final QuoteUpdate buildQuoteEntry(String, String, int)
// private final QuoteUpdate buildStockEntry(int, String, String, int)
// private final QuoteUpdate buildInvestorEntry(String, String, int)
@SuppressWarnings("unchecked")
public class ExchangeDataStore2 implements Serializable {

    private int errorCount = 0;
    private int errorCount2 = 0;
    private int maxRetries = 10;
    /**
     * loadStocks uses this to format LASTTRADEDDATE into stock.tag; it must be set before
     * loadStocks runs.
     */
    private SimpleDateFormat dateFormat;
    /**
     * loadStocks uses this to format LASTTRADETIME into stock.note.
     */
    private SimpleDateFormat timeFormat;
    /**
     * The key for every query below, and the exchange stamped on each StockQuote created by the
     * update methods.
     */
    public String exchangeCode = null;
    public String market = null;
    /**
     * The loaders declare a local decimalFactor of their own, so they never read or change this
     * field.
     */
    public int decimalFactor = 1;
    /**
     * mergeInfo sets or merges this; the first merged record is stored by reference.
     */
    public CodedRecord snapshot = null;
    public CodedRecord previousSnapshot = null;

    /**
     * Keyed by security id; updateStock2 and updateStockSnapshot add an entry the first time an id
     * is seen, and applyUpdate reads it by order id.
     */
    private Hashtable<String, StockQuote> stocks;
    /**
     * Read only by loadStocks, which looks up each SYMBOL here to fill stock.code; an empty table
     * skips the lookup.
     */
    private Hashtable<String, ResourceEntry> symbols;
    /**
     * Keyed by order id; updateDepth creates an entry when an id first arrives.
     */
    private Hashtable<String, OrderStore> depthLists;
    private Hashtable<String, MarketQuote> indices;
    private Hashtable<String, ArrayList> orderBooks;

    private boolean investorsLoaded = false;
    private boolean indicesLoaded = false;
    private boolean sessionActive = false;

    /**
     * Transient, so it is not written when the store is serialized and is null after
     * deserialization.
     */
    public transient Hashtable<String, String> attributes = null;
    /**
     * Reported by describe together with exchangeCode.
     */
    public double stockMasterVersion = 0;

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
            if (snapshot.id == -1) {
                snapshot.id = r.id;
            }
            snapshot.value = r.value;
            if (snapshot.detail == null) {
                snapshot.detail = r.detail;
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
        Connection connection;
        PreparedStatement stmt = null;
        ResultSet resultSet = null;
        InvestorFlow flow = null;
        String investorType = null;
        int decimalFactor = -1;
        int count = 0;
        // Progress is printed only when ServerConfig.autoFlush is on.
        if (ServerConfig.autoFlush) System.out.println("<EDS> Load Investors: " + exchangeCode);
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
                BroadcastQueue.getInstance().add(new BroadcastItem(1, flow.encode(null)));
                investorType = null;
                flow = null;
                decimalFactor = -1;
                // This shared static counter is bumped once for each item queued, as in the other
                // loaders.
                ClientRequestHandler.errorCount++;
                count++;
            }
            if (ServerConfig.autoFlush) System.out.println("<EDS> Investors Loaded : " + count);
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
        Connection connection;
        MarketQuote index = null;

        PreparedStatement stmt = null;
        ResultSet resultSet = null;
        int decimalFactor = -1;
        int count = 0;

        if (ServerConfig.autoFlush) System.out.println("<EDS> Load Indicies: " + exchangeCode);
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
                BroadcastQueue.getInstance().add(new BroadcastItem(1, index.encode(4, null, true, true)));
                symbol = null;
                index = null;
                decimalFactor = -1;
                ClientRequestHandler.errorCount++;
                count++;
            }

            if (ServerConfig.autoFlush) System.out.println("<EDS> Indicies Loaded : " + count);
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
            currentStock.applyTextFields(stockType, values.split("\u0019"));

            // On any port other than 9 the change is encoded and posted as text; on port 9 the
            // live StockQuote object is dispatched instead.
            if (ServerConfig.portNumber != 9) {
                String encodedValue = currentStock.encodeDelta(previousStock, 3, ServerConfig.sslEnabled, false);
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
        if (ServerConfig.autoFlush) System.out.println("<EDS> Loading Stocks :" + exchangeCode);
        Connection connection = AppConfig.getInstance().getListener().getPriceDb();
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
                            SymbolInfo symbolItem = (SymbolInfo) symbols.get(stock.name);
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
                    stock.eps = (float) resultSet.getDouble("EPS") * decimalFactor;} catch (Exception e) {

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
                            stock.tradeTick = 'U';
                        } else if (tradeTick.equals("D")) {
                            stock.tradeTick = 'D';
                        } else {
                            stock.tradeTick = 'N';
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
                    BroadcastQueue.getInstance().add(new BroadcastItem(1, stock.encodeDelta(null, 3, true, true)));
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

            if (ServerConfig.autoFlush) System.out.println("<EDS> Stocks Loaded : " + count);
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
     * Applies an update to the stored stock and returns a QuoteUpdate carrying its name, symbol
     * and eight price and quantity fields. A new stock takes its factor from
     * getDecimalFactor(securityId), and an existing one saves a clone as its previous state before
     * changing. It returns null for a null id or on any exception.
     */
    private final QuoteUpdate updateStockSnapshot(int stockType, String securityId, String values, int securityType, String securitySegmentId) {
        QuoteUpdate update = null;
        try {
            if (securityId == null) return null;

            StockQuote currentStock = (StockQuote) stocks.get(securityId);
            if (currentStock == null) {
                currentStock = new StockQuote(exchangeCode, market, securityId, getDecimalFactor(securityId));
                ((Hashtable) stocks).put(securityId, currentStock);
            } else {
                currentStock.setPreviousState((StockQuote) currentStock.clone());
            }
            // Here status is set after the values are applied, the reverse of the order in
            // updateStock2.
            currentStock.applyValues(stockType, values.split("\u0019"));
            currentStock.status = (byte) securityType;
            update = new QuoteUpdate(0, currentStock.name, currentStock.symbol);
            update.setPrices(currentStock.lastPrice, currentStock.tradeCount, currentStock.change, currentStock.changePercent,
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
    public QuoteUpdate routeUpdate(int stockType, String securityId, String values, int securityType, String securitySegmentId) {
        QuoteUpdate context = null;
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
    public QuoteUpdate routeQuote(int stockType, String securityId, String values, int securityType) {
        QuoteUpdate context = null;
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
}
