package unnamed;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class ExchangeDataStore2 implements Serializable {

    private int errorCount = 0;
    private int maxRetries = 10;

    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;

    public String exchangeCode = null;
    public String market = null;
    public CodedRecord snapshot = null;

    private Hashtable<String, OrderStore> depthLists;
    private Hashtable<String, MarketQuote> indexCache;
    private boolean initialized = false;

    private transient ArrayList loadQueue = new ArrayList();
    private transient ArrayList pendingFiles = new ArrayList();

    public transient Hashtable<String, byte[]> archiveFiles = null;
    public transient Hashtable<String, byte[]> ohlcFiles = null;
    public transient byte[] historyZip = null;
    public transient byte[] recentHistoryZip = null;
    public transient byte[] stockMasterZip = null;
    public transient byte[] cashFlowZip = null;
    public transient byte[] cashFlowSummaryZip = null;
    public transient byte[] avgIntradayVolumeZip = null;
    public transient byte[] symbolHistoryZip = null;

    public transient Hashtable<String, String> attributes = null;
    public double stockMasterVersion = 0;
    public transient byte[] payload = null;

    private Hashtable<String, Double> priceMap = new Hashtable<>();
    private Hashtable<String, byte[]> binaryCache = new Hashtable<>();

    private final List<String> loadLanguages(String exc) {
        List l = new ArrayList();
        ResultSet rs = null;
        DbConnector con = AppConfig.getInstance().getListener().describeConnections();
        CallableStatement pstmt = null;
        try {
            if (ServerConfig.billingEnabled) {
                pstmt = con.getConnection().prepareCall("{call GET_LANGUAGE_LIST_FOR_EXCHANGE(?,?) }");
                pstmt.setString(1, exc);
                // -10: cursor out parameter
                pstmt.registerOutParameter(2, -10);
                pstmt.executeQuery();
                rs = (ResultSet) pstmt.getObject(2);
                pstmt.close();
            } else {
                pstmt = con.getConnection().prepareCall("{call GET_LANGUAGE_LIST_FOR_EXCHANGE(?) }");
                pstmt.setString(1, exc);
                rs = pstmt.executeQuery();
                pstmt = null;
            }

            while (rs.next()) {
                String lang = rs.getString("LANGUAGE");
                l.add(lang.trim());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return l;
    }

    public void loadHistory(String exc) {
        if (ServerConfig.autoFlush) {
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
            else if (ServerConfig.portNumber != 9)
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
        if (ServerConfig.portNumber != 5) {
            loadRecentOhlcDays();
        }
    }

    private final void loadCurrentHistory() {
        if (ServerConfig.autoFlush) {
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
            else if (ServerConfig.portNumber != 9)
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

            if (ServerConfig.autoFlush) {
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
        int ping = ServerConfig.pingIntervalSec;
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
            if (ServerConfig.portNumber == 9)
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
                    RequestQueue.getInstance().enqueue(this.exchangeCode, "51\u0002" + this.exchangeCode + "\u0019" + line[0]);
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
            if (ServerConfig.portNumber == 9)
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
                    RequestQueue.getInstance().enqueue(this.exchangeCode, "511\u0002" + this.exchangeCode + "\u0019" + key);
                }
                data = null;
                value = null;
                count = count + 1;

                // at instance level 0 only a limited number of files is checked
                if (ServerConfig.instanceId == 0 && count == ServerConfig.pingIntervalSec) {
                    LogManager.logServer("< Break OHLC > scm Level count = " + ServerConfig.instanceId + ":" + count);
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
        if (ServerConfig.maintenanceMode)
            return;

        File file = null;
        switch (messageType) {
            case 43:
                this.cashFlowSummaryZip = data;
                saveFile("./zipfiles/cfsummery", exchangeCode.toLowerCase(), "cfsummery.zip", data);
                break;

            case 51:
                if (!isWithinFolder("./zipfiles/archives", exchangeCode.toLowerCase(), name)) {
                    LogManager.logServer("<ExchangeDataStore> Invalid archive file name ignored: " + name);
                    break;
                }
                archiveFiles.put(name, data);
                file = saveFile("./zipfiles/archives", exchangeCode.toLowerCase(), name, data);
                extractZipEntries("./zipfiles/archives/extracts", exchangeCode.toLowerCase(), name, file);
                break;

            case 52:
                this.historyZip = data;
                file = saveFile("./zipfiles/history", this.exchangeCode, "history.zip", data);
                extractZipEntries("./zipfiles/history/extracts", this.exchangeCode, null, file);
                break;

            case 53:
                this.recentHistoryZip = data;
                saveFile("./zipfiles/recenthistory", this.exchangeCode, "recenthistory.zip", data);
                break;

            case 55:
                // for stock master files the name carries the version
                if (language != null && language.length() >= 1) {
                    if (!isWithinFolder("./zipfiles/stockmaster", exchangeCode.toLowerCase(), language.toLowerCase())) {
                        LogManager.logServer("<ExchangeDataStore> Invalid stock master language ignored: " + language);
                        break;
                    }
                    binaryCache.put(language.toUpperCase(), data);
                    priceMap.put(language.toUpperCase(), Double.parseDouble(name));
                    saveFile("./zipfiles/stockmaster", exchangeCode.toLowerCase() + "/" + language.toLowerCase(), "stockmaster_" + language.toLowerCase() + ".zip", data);
                    saveFile("./zipfiles/stockmaster", exchangeCode.toLowerCase() + "/" + language.toLowerCase(), "version.dll", name.getBytes());
                    MarketDataCache.getInstance().setVersion(exchangeCode + "_" + language, priceMap.get(language.toUpperCase()) + "");
                } else {
                    this.stockMasterZip = data;
                    this.stockMasterVersion = Double.parseDouble(name);
                    saveFile("./zipfiles/stockmaster", this.exchangeCode, "stockmaster.zip", data);
                    saveFile("./zipfiles/stockmaster", this.exchangeCode, "version.dll", name.getBytes());
                    MarketDataCache.getInstance().setVersion(this.exchangeCode, stockMasterVersion + "");
                }
                if (ServerConfig.encryptionEnabled)
                    if (ServerConfig.portNumber == 9) {
                        LogManager.logServer("<ExchangeDataStore> Symbol Master File Received, processing it; " + this.exchangeCode + " " + stockMasterVersion);
                        SymbolMasterWriter.getInstance().extractAndReloadStockMaster(new File("./zipfiles/stockmaster/" + this.exchangeCode + "/stockmaster.zip"), exchangeCode);
                    }
                break;

            case 66:
                TradeFileManager.getInstance().saveTradeFile(this.exchangeCode, data, name);
                break;

            case 71:
                updateTradeSummary(data);
                break;

            case 127:
                this.cashFlowZip = data;
                file = saveFile("./zipfiles/cashflow", this.exchangeCode.toLowerCase(), "cashflow.zip", data);
                extractZipEntries("./zipfiles/cashflow/extracts", this.exchangeCode.toLowerCase(), null, file);
                break;

            case 511:
                if (!isWithinFolder("./zipfiles/ohlc", this.exchangeCode, name)) {
                    LogManager.logServer("<ExchangeDataStore> Invalid OHLC file name ignored: " + name);
                    break;
                }
                ohlcFiles.put(name, data);
                file = saveFile("./zipfiles/ohlc", this.exchangeCode, name, data);
                extractZipEntries("./zipfiles/ohlcextracts", this.exchangeCode, name, file);
                break;

            default:
                break;
        }
        data = null;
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
}
