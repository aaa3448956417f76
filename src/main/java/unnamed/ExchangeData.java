/*
 * Keeps one exchange's market data and refreshes that exchange's zip files from the
 * HIS_TRANSACTION_ZIP and INTRADAY_OHLC_HISTORY tables through loadHistoryFromDb. Each section of
 * that method first reads a size, date or version for a row and compares it with the bytes already
 * held in a field. Only when they differ does it fetch the ZIPFILE stream, write it under
 * ./zipfiles/<kind>/<lower-case exchange>/, read the written file back into the field, and for
 * some kinds extract or unzip it. The sections run in a fixed order, share two Statement variables
 * and catch their own failures, so one failing kind does not stop the later ones.
 */
package unnamed;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Holds the data kept for one exchange and loads its zip files from the DB.
 */
public class ExchangeData implements Serializable {

    private int counter = 0;

    private int limit = 10;

    /**
     * Turns the UPDATEDTIME of the average intraday volume row into the string kept in
     * avgIntradayVolumeName and written to that kind's version.dll. It must be set before
     * loadHistoryFromDb runs, or that section throws at the format call and only logs the failure.
     */
    private SimpleDateFormat dateFormat;

    private SimpleDateFormat timeFormat;

    /**
     * the exchange this object is associated with
     */
    public String exchangeCode = null;

    public CodedRecord snapshot = null;

    /**
     * depthlist objects
     */
    private Hashtable<String, OrderStore> depthLists;

    private Hashtable<String, MarketQuote> indexCache;

    private boolean loaded = false;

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

    /**
     * archive files for this exchange read from DB
     */
    public transient Hashtable<String, byte[]> archiveFiles = null,
            /**
             * OHLC files for this exchange read from DB
             */
            ohlcFiles = null;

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
    public transient byte[] stockMasterZip = null, cashFlowZip = null, cashFlowSummaryZip = null;

    /**
     * raw zip byte array for average intraday volume for this exchange
     */
    public transient byte[] avgIntradayVolumeZip = null;

    /**
     * raw zip byte array for symbol transactions
     */
    public transient byte[] symbolHistoryZip = null;

    public transient Hashtable<String, String> attributes = null;

    /**
     * Contains current version name for average intraday volume
     */
    public String avgIntradayVolumeName = null;

    /**
     * Contains current version name for stock master
     */
    public double stockMasterVersion = 0;

    /**
     * Per-language stock master version, keyed by the upper-cased language code. loadHistoryFromDb
     * reads a missing key as version 0, so any language without an entry is compared as if at
     * version 0.
     */
    private Hashtable<String, Double> priceMap = new Hashtable<String, Double>();

    /**
     * Per-language stock master zip bytes, keyed like priceMap. loadHistoryFromDb always writes an
     * entry here in the same step as its priceMap version.
     */
    private Hashtable<String, byte[]> binaryCache = new Hashtable();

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
        DbConnector db = AppConfig.getInstance().getListener().getDbConnector();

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
                    if (ServerConfig.autoFlush) {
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
                        if (stream != null) {
                            while ((len = stream.read(buf)) != -1) {
                                fos.write(buf, 0, len);
                                buf = new byte[1024];
                            }
                            buf = null;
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
                        fos.close();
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
            // Both branches ask for at most ServerConfig.pingIntervalSec rows, ordered by
            // FILE_NAME descending. When ServerConfig.allowGuest is true the cap is a ROWNUM
            // condition in the WHERE clause; otherwise it is SELECT TOP.
            if (ServerConfig.allowGuest) {
                rs = stmt.executeQuery("SELECT FILE_NAME, FILE_SIZE FROM INTRADAY_OHLC_HISTORY WHERE EXCHANGE = '" +
                        exchangeCode + "' AND ROWNUM <=" + ServerConfig.pingIntervalSec + " ORDER BY FILE_NAME DESC");
            } else {
                rs = stmt.executeQuery("SELECT TOP " + ServerConfig.pingIntervalSec + " FILE_NAME, FILE_SIZE FROM INTRADAY_OHLC_HISTORY WHERE EXCHANGE = '" +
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
                            if (stream != null) {
                                tmp = new byte[1024];
                                while ((len = stream.read(tmp)) != -1) {
                                    fos.write(tmp, 0, len);
                                    tmp = null;
                                    tmp = new byte[1024];
                                }
                                tmp = null;
                            }
                            fos.close();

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

                if (ServerConfig.autoFlush) {
                    System.out.println("<EDS> History Zip Name : " + exchangeCode + " " + fileName + " Size : " + fileSize);
                }

                // The length of the held historyZip is checked against ZIPFILESIZE with the same
                // rule as the archive section.
                byte[] tmp = this.historyZip;

                if (fileSize != 0 && (tmp == null || tmp.length != fileSize)) {
                    if (ServerConfig.autoFlush) {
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

                        if (stream != null) {
                            while ((len = stream.read(buf)) != -1) {
                                fos.write(buf, 0, len);
                                buf = null;
                                buf = new byte[1024];
                            }
                            buf = null;
                        }
                        fos.close();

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

                if (ServerConfig.autoFlush) {
                    System.out.println("<EDS> Recent History Zip Name : " + exchangeCode + " " + fileName + " Size : " + fileSize);
                }

                byte[] tmp = this.recentHistoryZip;

                if (fileSize != 0 && (tmp == null || tmp.length != fileSize)) {
                    if (ServerConfig.autoFlush) {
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

                        if (stream != null) {
                            while ((len = stream.read(buf)) != -1) {
                                fos.write(buf, 0, len);
                                buf = null;
                                buf = new byte[1024];
                            }
                            buf = null;
                        }
                        fos.close();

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

                if (ServerConfig.autoFlush) {
                    System.out.println("<EDS> CashFlow Zip Name : " + exchangeCode + " " + fileName + " Size : " + fileSize);
                }

                byte[] tmp = cashFlowZip;

                if (fileSize != 0 && (tmp == null || tmp.length != fileSize)) {
                    if (ServerConfig.autoFlush) {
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
                        if (stream != null) {
                            while ((len = stream.read(buf)) != -1) {
                                fos.write(buf, 0, len);
                                buf = null;
                                buf = new byte[1024];
                            }
                            buf = null;
                        }
                        fos.close();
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

                if (ServerConfig.autoFlush) {
                    System.out.println("<EDS>  Cash flow summery Zip Name : " + exchangeCode + " " + fileName + " Size : " + fileSize);
                }

                byte[] tmp = cashFlowSummaryZip;

                // The size rule is the same as in the other size-checked sections, compared here
                // against cashFlowSummaryZip.
                if (fileSize != 0 && (tmp == null || tmp.length != fileSize)) {
                    if (ServerConfig.autoFlush) {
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
                        if (stream != null) {
                            while ((len = stream.read(buf)) != -1) {
                                fos.write(buf, 0, len);
                                buf = null;
                                buf = new byte[1024];
                            }
                            buf = null;
                        }
                        fos.close();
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
                if (ServerConfig.autoFlush) {
                    System.out.println("<EDS> Average Intraday Volume Zip Name : " + exchangeCode + " " + fileName + " Last Update  : " + updatedDate);
                }
                if (ServerConfig.autoFlush) {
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
                    if (stream != null) {
                        while ((len = stream.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                            buf = null;
                            buf = new byte[1024];
                        }
                        buf = null;
                    }
                    fos.close();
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

                if (ServerConfig.autoFlush) {
                    System.out.println("<EDS> History Zip Name : " + exchangeCode + " " + fileName + " Size : " + fileSize);
                }

                byte[] tmp = this.symbolHistoryZip;

                if (fileSize != 0 && (tmp == null || tmp.length != fileSize)) {
                    if (ServerConfig.autoFlush) {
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

                        if (stream != null) {
                            while ((len = stream.read(buf)) != -1) {
                                fos.write(buf, 0, len);
                                buf = null;
                                buf = new byte[1024];
                            }
                            buf = null;
                        }
                        fos.close();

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

                if (ServerConfig.autoFlush) {
                    System.out.println("<EDS> Zip Name : " + fileName + " Version : " + version);
                }

                byte[] tmp = this.stockMasterZip;

                if (tmp == null || this.stockMasterVersion < version) {
                    if (ServerConfig.autoFlush) {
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

                        if (stream != null) {
                            while ((len = stream.read(buf)) != -1) {
                                fos.write(buf, 0, len);
                                buf = null;
                                buf = new byte[1024];
                            }
                            buf = null;
                        }
                        fos.close();

                        // The version goes to version.dll first, then stockMasterVersion,
                        // stockMasterZip and VersionCache are updated, all after the zip file is
                        // closed.
                        saveFile("./zipfiles/stockmaster", exchangeCode, "version.dll", ("" + version).getBytes());

                        this.stockMasterVersion = version;
                        this.stockMasterZip = readFileBytes("./zipfiles/stockmaster/" + exchangeCode.toLowerCase()
                                + "/stockmaster.zip");
                        // Here VersionCache is keyed by the exchange code alone; the per-language
                        // entries below use the exchange, an underscore and the language.
                        VersionCache.getInstance().setVersion(exchangeCode, "" + stockMasterVersion);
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

                    if (ServerConfig.autoFlush) {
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
                        if (ServerConfig.autoFlush) {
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

                            if (stream != null) {
                                while ((len = stream.read(buf)) != -1) {
                                    fos.write(buf, 0, len);
                                    buf = null;
                                    buf = new byte[1024];
                                }
                                buf = null;
                            }
                            fos.close();
                            // The exchange code and language, joined with '/', are passed in place
                            // of the exchange code for this language's version.dll.
                            saveFile("./zipfiles/stockmaster", exchangeCode.toLowerCase() + "/" + lang.toLowerCase(), "version.dll", ("" + version).getBytes());

                            // The version and the bytes are stored together, so the next run
                            // compares against the version that matches binaryCache.
                            priceMap.put(lang.toUpperCase(), version);
                            binaryCache.put(lang.toUpperCase(), readFileBytes("./zipfiles/stockmaster/" + exchangeCode.toLowerCase() + "/" + lang.toLowerCase() + "/stockmaster_" + lang.toLowerCase() + ".zip"));
                            // The VersionCache key uses the language as returned by loadLanguages,
                            // without changing its case.
                            VersionCache.getInstance().setVersion(exchangeCode + "_" + lang, "" + version);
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
