package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class MarketDataCache
        implements Serializable
{
    private static MarketDataCache instance = null;
    private Hashtable<String, String> exchangeByCode;
    private Hashtable<String, String> codeByExchange;
    private Hashtable<String, ExchangeDataStore2> dataStores;
    private Hashtable<String, String> exchangeSpecs;
    private Hashtable<String, String> versions;
    private Hashtable<String, String> details;
    private Hashtable<String, String> values;
    private Hashtable<String, Integer> decimalFactors;
    private Hashtable<String, String> subscribedExchanges;
    private Hashtable<String, String> languages;
    private Hashtable<String, Integer> languageVersions;
    private Hashtable<String, byte[]> languageZips;
    private Hashtable<String, Integer> exchangeVersions;
    private Hashtable<String, byte[]> exchangeZips;
    private Hashtable<String, byte[]> exchangeBytes;
    private Hashtable<String, String> parameters;
    private Hashtable<String,Integer> defaultFlags;
    private Hashtable<String,Integer> ownProviderFlags;
    private Hashtable<String,String> newsContentIps;
    private Hashtable<String,Integer> fullOrderBookExchanges;
    private Statement statement = null;
    private Statement exchangeStatement = null;
    public byte[] propertiesZip = null;
    public double propertiesVersion = 0;
    private String supportedLanguages = "EN";

    public MarketDataCache()
    {
        propertiesZip = null;
        propertiesVersion = 0;
        exchangeByCode = new Hashtable<String, String>();
        codeByExchange = new Hashtable<String, String>();
        dataStores = new Hashtable<String, ExchangeDataStore2>();
        exchangeSpecs = new Hashtable<String, String>();
        versions = new Hashtable<String, String>();
        details = new Hashtable<String, String>();
        values = new Hashtable<String, String>();
        decimalFactors = new Hashtable<String, Integer>();
        subscribedExchanges = new Hashtable<String, String>();
        languages = new Hashtable<String, String>();
        languageVersions = new Hashtable<String, Integer>();
        languageZips = new Hashtable<String, byte[]>();
        exchangeVersions = new Hashtable<String, Integer>();
        exchangeZips = new Hashtable<String, byte[]>();
        exchangeBytes = new Hashtable<String, byte[]>();
        defaultFlags = new Hashtable<String, Integer>();
        ownProviderFlags = new Hashtable<String, Integer>();
        parameters = new Hashtable<String, String>();
        fullOrderBookExchanges = new Hashtable<String, Integer>();
        newsContentIps = new Hashtable<String, String>();
    }

    public String getValue(String key){
        return values.get(key);
    }

    public void putValue(String key, String value){
        values.put(key, value);
    }

    public void setExchangeBytes(String key, byte[] data){
        exchangeBytes.put(key, data);
    }

    public void loadFromDatabase()
    {
        loadPropertiesFromFiles();
        if (!ServerConfig.encryptionEnabled){
            ResultSet languageList = queryLanguageList();
            ResultSet exchangeList = queryExchangeList();
            try{
                while (languageList.next()) {
                    String languageCode = languageList.getString("LANGUAGE_CODE");
                    loadLanguagePropertiesFromFiles(languageCode);
                    loadLanguagePropertiesFromDb(languageCode);
                    addLanguage(languageCode);
                }
                while(exchangeList.next()){
                    String exchangeCode = exchangeList.getString("Exchange");
                    languageList.beforeFirst();
                    while(languageList.next()){
                        String language = languageList.getString("LANGUAGE_CODE");
                        loadExchangePropertiesFromFiles(exchangeCode, language);
                        loadExchangePropertiesFromDb(exchangeCode, language);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            System.out.println("Supported Language List : "+ getSupportedLanguages());
            try {
                languageList.close();
                exchangeList.close();
                statement.close();
                exchangeStatement.close();
            }catch (Exception ex){}
            loadPropertiesFromDb();
            loadExchangeDetails2();
            loadNonDefaultExchanges(true);
            loadNewsBaseCategories();
            loadNewsContentIps();
        }
        loadStockVersionsFromFiles();
    }

    /*
    * Loads the language and exchange property files from files
    * */
    public void loadFromFiles(){
        // Load language wise property files
        Enumeration<String> langList = languages.keys();
        while (langList.hasMoreElements()) {
            String lang = langList.nextElement();
            loadLanguagePropertiesFromFiles(lang);
        }
        // Load exchange wise property files
        Enumeration<String> exchangeList = subscribedExchanges.keys();
        while(exchangeList.hasMoreElements()){
            String exchange = exchangeList.nextElement();
            Enumeration<String> langList2 = languages.keys();
            while(langList2.hasMoreElements()){
                String lang = langList2.nextElement();
                loadExchangePropertiesFromFiles(exchange, lang);
            }
        }
    }

    private final void loadExchangePropertiesFromDb(String exchange, String language){
        Statement stmt = null;
        Statement stmt1 = null;
        String FUNCTION_NAME = "<MDS:loadExchangePropertyFilesFromDB>";
        LogManager.logServer(FUNCTION_NAME + " Loading Exchange Propoerty for "+exchange+","+language);
        DbConnector pdb = AppConfig.getInstance().getListener().getHistoryDb();

        try{
            PreparedStatement versionStmt = pdb.getConnection().prepareStatement("SELECT VERSION FROM HIS_TRANSACTION_ZIP WHERE TYPE = 6 AND Name = ? AND Exchange = ?");
            stmt = versionStmt;
            versionStmt.setString(1, "excgproperty_"+language.toLowerCase());
            versionStmt.setString(2, exchange);
            ResultSet rs = versionStmt.executeQuery();
            String zipName = null;
            double version = 0;
            while(rs.next())
            {
                zipName = "excgproperties_"+language.toLowerCase()+".zip";
                version = rs.getDouble("VERSION");
                LogManager.logServer("<MDS> Zip Name : "+zipName+" version: "+version);
                // a missing version counts as 0
                int loadedVersion = 0;
                try {
                    loadedVersion = exchangeVersions.get(((exchange+"_"+language)).toUpperCase());
                } catch (Exception e) {}
                if (exchangeZips.get((exchange+"_"+language).toUpperCase()) == null
                        || loadedVersion < version) {
                    //Load the file
                    PreparedStatement zipStmt = pdb.getConnection().prepareStatement("SELECT ZIPFILE FROM HIS_TRANSACTION_ZIP WHERE TYPE = 6 AND Name = ? AND Exchange = ?");
                    stmt1 = zipStmt;
                    zipStmt.setString(1, "excgproperty_"+language.toLowerCase());
                    zipStmt.setString(2, exchange);
                    ResultSet rs1 = zipStmt.executeQuery();
                    if(rs1.next()) {
                        InputStream in = rs1.getBinaryStream(1);
                        int      size = 0;
                        byte[]   buffer = new byte[1024];
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream("./zipfiles/propertyfiles/"+exchange.toLowerCase()+"/"+language.toLowerCase()+"/"+zipName, false);
                        } catch (FileNotFoundException e) {
                            try {
                                new File("./zipfiles/propertyfiles/"+exchange.toLowerCase()+"/"+language.toLowerCase()).mkdirs();
                            } catch (Exception e2) {}
                            fos = new FileOutputStream("./zipfiles/propertyfiles/"+exchange.toLowerCase()+"/"+language.toLowerCase()+"/"+zipName, false);
                        }
                        try {
                            if (in != null) {
                                while ((size = in.read(buffer)) != -1) {
                                    fos.write(buffer,0,size);
                                    buffer = new byte[1024];
                                }
                                in = null;
                            }
                        } finally {
                            fos.close();
                        }
                        this.writeFile("./zipfiles/propertyfiles/"+exchange.toLowerCase()+"/"+language.toLowerCase(), "version.dll", ("" + version).getBytes());
                        exchangeZips.put(
                                (exchange+"_"+language).toUpperCase(),
                                readFileBytes("./zipfiles/propertyfiles/"+exchange.toLowerCase()+"/"+language.toLowerCase()+"/excgproperties_"+language.toLowerCase()+".zip"));
                        exchangeVersions.put(((exchange+"_"+language)).toUpperCase(), (int) version);
                        setParameter(((exchange+"_"+language)).toUpperCase(), ""+version);
                    }
                    rs1.close();
                    stmt1.close();
                }
            }
            rs.close();
            stmt.close();
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            try{stmt.close();}catch(Exception e){}
            try{stmt1.close();}catch(Exception e){}
        }
        stmt = null;
        stmt1 = null;
        pdb = null;
    }

    /*
   * Loads the exchange property from file
   * */
    private final void loadExchangePropertiesFromFiles(String exchange, String language) {
        String FUNCTION_NAME  = "<MDS:loadExchangePropertyFilesFromFiles>";
        float version = 0;
        String key = (exchange+"_"+language).toUpperCase();
        try {
            LogManager.logServer(FUNCTION_NAME + " Loading Exchange Property for "+exchange+","+language);
            version = Float.parseFloat(new String(readFileBytes("./zipfiles/propertyfiles/"+exchange.toLowerCase()+"/"+language.toLowerCase()+"/version.dll")));
            exchangeVersions.put(key, (int)version);
            exchangeZips.put(key, readFileBytes("./zipfiles/propertyfiles/"+exchange.toLowerCase()+"/"+language.toLowerCase()+"/excgproperties_"+language.toLowerCase()+".zip"));
            setParameter(key, ""+version);
            LogManager.logServer(FUNCTION_NAME + " Loaded Exchange Property for "+exchange+","+language);
        } catch (Exception ex) {
            if (exchangeVersions.containsKey(key) && !exchangeZips.containsKey(key)) {
                exchangeVersions.remove(key);
                LogManager.logServer(FUNCTION_NAME + " Removed Exchange Property for " + exchange + "," + language);
            }
            LogManager.logServerException(ex);
        }
    }

    private final void loadLanguagePropertiesFromFiles(String language) {
        String FUNCTION_NAME  = "<MDS:loadLaguagePropertyFileZipFromFiles>";
        try {
            LogManager.logServer(FUNCTION_NAME + " Loading Language Property for "+language);
            float version = Float.parseFloat(new String(readFileBytes("./zipfiles/propertyfiles/"+language.toLowerCase()+"/version.dll")));
            languageVersions.put(language.toUpperCase(), (int)version);
            languageZips.put(language.toUpperCase(), readFileBytes("./zipfiles/propertyfiles/"+language.toLowerCase()+"/properties_"+language.toLowerCase()+".zip"));
            setVersion("SYS_" + language, "" + version);
            LogManager.logServer(FUNCTION_NAME + " Loaded Language Property for "+language);
        } catch (Exception ex) {
            if (languageVersions.containsKey(language.toUpperCase()) && !languageZips.containsKey(language.toUpperCase())) {
                languageVersions.remove(language.toUpperCase());
                LogManager.logServer(FUNCTION_NAME + " Removed Language Property for " + language);
            }
            LogManager.logServerException(ex);
        }
    }

    /*
    * Stores a value in the parameters table under the upper-cased key
    * */
    public void setParameter(String key, String value){
        parameters.put(key.toUpperCase(), value);
    }
    private final ResultSet queryExchangeList(){
        ResultSet rs = null;
        CallableStatement stmt = null;
        DbConnector pdb = AppConfig.getInstance().getListener().getPriceDb();
        try{
            if(ServerConfig.billingEnabled){
                stmt = pdb.getConnection().prepareCall("{call GET_EXCHANGE_LIST(?) }");
                //registering the result set (-10 is the Oracle cursor type)
                stmt.registerOutParameter(1, -10);
                //starting the query execution
                stmt.executeQuery();
                //getting the returned resultset
                rs = (ResultSet)stmt.getObject(1);
                exchangeStatement = stmt;
                stmt = null;
            }else{
                stmt = pdb.getConnection().prepareCall("{call GET_EXCHANGE_LIST() }");
                rs = stmt.executeQuery();
                exchangeStatement = stmt;
                stmt = null;
            }
        }catch(Exception e){
            e.printStackTrace();
            LogManager.logServerException(e);
        }
        return rs;
    }

    private final ResultSet queryLanguageList(){
        ResultSet languageList = null;
        DbConnector pdb = AppConfig.getInstance().getListener().getPriceDb();
        try {
            statement = pdb.getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            languageList = statement
                    .executeQuery("SELECT LANGUAGE_CODE, LANGUAGE_NAME FROM ESP_LANGUAGE_MASTER ");

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return languageList;

    }

    private final void loadLanguagePropertiesFromDb(String language)
    {
        Statement stmt = null;
        Statement stmt1 = null;
        DbConnector pdb = AppConfig.getInstance().getListener().getHistoryDb();

        try
        {
            PreparedStatement versionStmt = pdb.getConnection().prepareStatement("SELECT VERSION FROM HIS_TRANSACTION_ZIP WHERE TYPE = 6 AND Name = ?");
            stmt = versionStmt;
            versionStmt.setString(1, "property_"+language.toLowerCase());
            ResultSet rs = versionStmt.executeQuery();
            String zipName = null;
            double version = 0;
            while(rs.next())
            {
                zipName = "properties_"+language.toLowerCase()+".zip";
                version = rs.getDouble("VERSION");
                LogManager.logServer("<MDS> Zip Name : "+zipName+" version: "+version);
                // a missing version counts as 0
                int loadedVersion = 0;
                try {
                    loadedVersion = languageVersions.get(language.toUpperCase());
                } catch (Exception e) {}
                if (languageZips.get(language.toUpperCase()) == null
                        || loadedVersion < version) {
                    //Load the file
                    PreparedStatement zipStmt = pdb.getConnection().prepareStatement("SELECT ZIPFILE FROM HIS_TRANSACTION_ZIP WHERE TYPE = 6 AND Name = ?");
                    stmt1 = zipStmt;
                    zipStmt.setString(1, "property_"+language.toLowerCase());
                    ResultSet rs1 = zipStmt.executeQuery();
                    if(rs1.next()) {
                        InputStream in = rs1.getBinaryStream(1);
                        int      size = 0;
                        byte[]   buffer = new byte[1024];
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream("./zipfiles/propertyfiles/"+language.toLowerCase()+"/"+zipName, false);
                        } catch (FileNotFoundException e) {
                            new File("./zipfiles/propertyfiles/"+language.toLowerCase()).mkdirs();
                            fos = new FileOutputStream("./zipfiles/propertyfiles/"+language.toLowerCase()+"/"+zipName, false);
                        }
                        try {
                            if (in != null) {
                                while ((size = in.read(buffer)) != -1) {
                                    fos.write(buffer,0,size);
                                    buffer = new byte[1024];
                                }
                                in = null;
                            }
                        } finally {
                            fos.close();
                        }
                        this.writeFile("./zipfiles/propertyfiles/"+language.toLowerCase(), "version.dll", ("" + version).getBytes());
                        languageZips.put(language.toUpperCase(), readFileBytes("./zipfiles/propertyfiles/"+language.toLowerCase()+"/properties_"+language.toLowerCase()+".zip"));
                        languageVersions.put(language.toUpperCase(), (int) version);
                        setVersion("SYS_" + language, "" + version);
                    }
                    rs1.close();
                    stmt1.close();
                }
            }
            rs.close();
            stmt.close();
        }
        catch(Exception ex)
        {
            LogManager.logServerException(ex);
        }
        finally
        {
            try{stmt.close();}catch(Exception e){}
            try{stmt1.close();}catch(Exception e){}
        }
        stmt = null;
        stmt1 = null;
        pdb = null;
    }
    public void loadExchangeDetails2()
    {
        DbConnector pdb = AppConfig.getInstance().getListener().getPriceDb();
        Statement stmt = null;
        ResultSet rs = null;
        int time = 1;
        try
        {
            stmt = pdb.getConnection().createStatement();
            rs = stmt.executeQuery("SELECT EXCHANGE, PARAMETERS, CONTENT_SERVER_IP, ISDEFAULTS, DEC_CORRECTION_FACTOR FROM ESP_EXCHANGEMASTER WHERE IS_ACTIVE = 1");
            while(rs.next())
            {
                String details = null;
                String key = rs.getString("EXCHANGE");
                String parameters = rs.getString("PARAMETERS");
                String contentIps = rs.getString("CONTENT_SERVER_IP");
                int deci = rs.getInt("DEC_CORRECTION_FACTOR");
                if(parameters != null && key != null)
                {
                    if(contentIps != null)
                    {
                        details = parameters + "," + contentIps;
                    }
                    else
                    {
                        details = parameters + ",";
                    }
                    setDetails(key, details);
                }
                setDefaultFlag(key, rs.getInt("ISDEFAULTS"));
                decimalFactors.put(key, deci);
            }
        }
        catch(Exception ex)
        {
            LogManager.logDb("<MDS> loadExchangeDetails() : "+ex.getMessage());
        }
        finally
        {
            try{rs.close();}catch(Exception e){}
            try{stmt.close();}catch(Exception e){}
            stmt = null;
            rs = null;
        }
        pdb = null;
        stmt = null;
        rs = null;
    }

    public void loadNonDefaultExchanges(boolean newSymbolChange)
    {
        DbConnector pdb = AppConfig.getInstance().getListener().getPriceDb();
        Statement stmt = null;
        ResultSet rs = null;
        int time = 1;
        try
        {
            stmt = pdb.getConnection().createStatement();
            rs = stmt.executeQuery("SELECT EXCHANGE, EXCHANGECODE, DEC_CORRECTION_FACTOR," +
                    " MARKETSTATUS, LAST_EOD_DATE, LAST_ACTIVE_DATE, NOOFUPS, " +
                    "NOOFDOWNS, NOOFNOCHANGE, VOLUME, TURNOVER, " +
                    "SYMBOLS_TRADED, NOOFTRADES " +
                    "FROM ESP_EXCHANGEMASTER WHERE IS_ACTIVE = 1 AND ISDEFAULTS = 0");
            while(rs.next())
            {
                CodedRecord cs = new CodedRecord(rs.getInt("DEC_CORRECTION_FACTOR"));
                cs.title = rs.getString("EXCHANGE");
                cs.name = rs.getString("EXCHANGECODE");
                Timestamp lastActiveDate = rs.getTimestamp("LAST_ACTIVE_DATE");
                if (lastActiveDate != null) {
                    cs.date = formatDate(lastActiveDate.getTime());
                }
                int deci = rs.getInt("DEC_CORRECTION_FACTOR");
                MarketDataCache.getInstance().setDefaultFlag(cs.title, 0);
                MarketDataCache.getInstance().updateExchangeDetails(cs, newSymbolChange);
                decimalFactors.put(cs.title, deci);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            LogManager.logDb("<MDS> load Non Default ExchangeDetails() : "+ex.getMessage());
        }
        finally
        {
            try{rs.close();}catch(Exception e){}
            try{stmt.close();}catch(Exception e){}
            stmt = null;
            rs = null;
        }
        pdb = null;
        stmt = null;
        rs = null;
    }

    public void setVersion(String key, String value){
        versions.put(key.toUpperCase(), value);
    }

    public void setDetails(String key, String value)
    {
        details.put(key.toUpperCase(), value);
    }

    private final void loadStockVersionsFromFiles(){
        try{
            File file = new File("./zipfiles/stockmaster");
            String[] exchangeFolders = file.list();
            for(int i = 0; i < exchangeFolders.length; i++){
                try{
                    double stockMasterVersion = Double.parseDouble(new String(readFileBytes("./zipfiles/stockmaster/"+exchangeFolders[i]+"/version.dll")));
                    versions.put(exchangeFolders[i].toUpperCase(), ""+stockMasterVersion);
                }catch(Exception ex){
                    LogManager.logServerException(ex);
                }
            }
        }catch(Exception e){

        }
    }

    public Hashtable getDataStores(){
        return this.dataStores;
    }

    private final void loadPropertiesFromDb()
    {
        Statement stmt = null;
        Statement stmt1 = null;
        DbConnector pdb = AppConfig.getInstance().getListener().getHistoryDb();

        try
        {
            stmt = pdb.getConnection().createStatement();
            ResultSet rs = stmt.executeQuery("SELECT VERSION FROM HIS_TRANSACTION_ZIP WHERE TYPE = 6 AND NAME='property'");
            String zipName = null;
            double version = 0;
            if(rs.next())
            {
                zipName = "properties.zip";
                version = rs.getDouble("VERSION");
                if (ServerConfig.consoleOutputEnabled) System.out.println("Zip Name : "+zipName+" version : "+version);
                if (propertiesZip == null || propertiesVersion < version)
                {
                    if (ServerConfig.consoleOutputEnabled) System.out.println("Loading Zip");
                    stmt1 = pdb.getConnection().createStatement();
                    ResultSet rs1 = stmt1.executeQuery("SELECT ZIPFILE FROM HIS_TRANSACTION_ZIP WHERE TYPE = 6 AND NAME='property'");
                    if(rs1.next())
                    {
                        InputStream in = rs1.getBinaryStream(1);
                        int      size = 0;
                        byte[]   buffer = new byte[1024];
                        FileOutputStream fos = new FileOutputStream("./zipfiles/propertyfiles/"+zipName, false);
                        try
                        {
                            if (in != null)
                            {
                                while ((size = in.read(buffer)) != -1)
                                {
                                    fos.write(buffer,0,size);
                                    buffer = new byte[1024];
                                }
                                in = null;
                            }
                        }
                        finally
                        {
                            fos.close();
                        }
                        writeFile("./zipfiles/propertyfiles", "version.dll", (""+version).getBytes());
                        this.propertiesVersion = version;
                        this.propertiesZip = readFileBytes("./zipfiles/propertyfiles/properties.zip");
                        setVersion("SYS", ""+this.propertiesVersion);
                    }
                    rs1.close();
                    stmt1.close();
                }
            }
            rs.close();
            stmt.close();
        }
        catch(Exception ex)
        {
            LogManager.logServerException(ex);
        }
        finally
        {
            try{stmt.close();}catch(Exception e){}
            try{stmt1.close();}catch(Exception e){}
        }
        stmt = null;
        stmt1 = null;
        pdb = null;
    }

    private final void loadPropertiesFromFiles(){
        try{
            propertiesVersion = Double.parseDouble(new String(readFileBytes("./zipfiles/propertyfiles/version.dll")));
            propertiesZip = readFileBytes("./zipfiles/propertyfiles/properties.zip");
            setVersion("SYS", ""+propertiesVersion);
        }catch(Exception e){
            propertiesZip = null;
            propertiesVersion = 0;
        }
    }

    /*
    * Reads a file into a byte array, returns null if it cannot be read
    * */
    public byte[] readFileBytes(String name)
    {
        byte[] fileData = null;
        name = name.toLowerCase();
        try
        {
            FileInputStream fs = new FileInputStream(name);
            fileData = new byte[fs.available()];
            fs.read(fileData);
            fs.close();
            fs = null;
        }
        catch(Exception ex)
        {
            fileData = null;
        }
        name = null;
        return fileData;
    }

    public void publishVersions(){
        String message = null;
        if (ServerConfig.encryptionEnabled && ServerConfig.serverType != 9){
            if (propertiesZip != null && propertiesVersion != 0) {
                message = "56\u0002" + propertiesVersion;
            } else {
                message = "56\u00020";
            }
            QueueRegistry.getClientQueue().add(message);
            message = null;

            Enumeration<String> langList = languages.keys();
            while (langList.hasMoreElements()) {
                String lang = langList.nextElement();
                int version = 0;
                if (languageVersions.containsKey(lang.toUpperCase())) {
                    version = languageVersions.get(lang.toUpperCase());
                }
                message = "56\u0002" + version + "\u0019" + lang;
                QueueRegistry.getClientQueue().add(message);
                message = null;
            }
            Enumeration<String> exchangeList = subscribedExchanges.keys();
            while (exchangeList.hasMoreElements()) {
                String code = exchangeList.nextElement();
                Enumeration<String> langList2 = languages.keys();
                while (langList2.hasMoreElements()) {
                    String lang = langList2.nextElement();
                    int version = 0;
                    if (exchangeVersions.containsKey((code+"_"+lang).toUpperCase())) {
                        version = exchangeVersions.get((code+"_"+lang).toUpperCase());
                    }
                    message = "208\u0002" + code + "\u0019" + version + "\u0019" + lang;
                    try {
                        if (ServerConfig.connectedToSecondaryScm && getDefaultFlag(code) != 1){
                            QueueRegistry.getListQueue().add(message);
                        }else{
                            QueueRegistry.getClientQueue().add(message);
                        }
                    } catch (Exception e) {
                        QueueRegistry.getClientQueue().add(message);
                    }
                    message = null;
                }
            }
        }
        message = null;
    }

    public synchronized ExchangeDataStore2 getOrCreateDataStore(String exchangeKey, boolean isDefault) {
        if(exchangeKey == null) return null;
        String exchange = exchangeKey;
        ExchangeDataStore2 ds = (ExchangeDataStore2) dataStores.get(exchange.trim());
        if (ds == null){
            System.out.println("<MDS> Creating EDS for "+exchange);
            ds = new ExchangeDataStore2(exchange, this.getCodeByExchange(exchange), isDefault, isFullOrderBookExchange(exchange));
            if (decimalFactors.get(ds.exchangeCode) != null) {
                ds.decimalFactor = decimalFactors.get(ds.exchangeCode);
            }
            if (decimalFactors.get(ds.market) != null) {
                ds.decimalFactor = decimalFactors.get(ds.market);
            }
            ((Hashtable) dataStores).put(exchange.trim(),ds);
            if (isDefault) {
                System.out.println("<MDS> Adding Default Exchange: " + exchange);
            } else {
                System.out.println("<MDS> Adding Non Default Exchange: " + exchange);
            }
        }
        try {
            ds.decimalFactor = decimalFactors.get(ds.exchangeCode);
        } catch (Exception e) { }
        return ds;
    }

    public ExchangeDataStore2 getDataStore(String exchangeKey) {
        if (exchangeKey == null) return null;
        try {
            return (ExchangeDataStore2) dataStores.get(exchangeKey.trim());
        } catch (Exception e) {
        }
        return null;
    }

    public void updateExchangeDetails(CodedRecord cs, boolean newSymbolChange) {
        if (cs == null) return;
        if (cs.title != null && cs.name != null) {
            putExchangeCode(cs.name, cs.title);
        }
        getOrCreateDataStore(cs.title, isDefaultExchange(cs.title)).mergeInfo(cs);
    }

    public static MarketDataCache getInstance(){
        if(instance == null) instance = new MarketDataCache();
        return instance;
    }

    public void setExchangeSpecs(String specs){
        String[] exchangeSpecifications = specs.split("\\|");
        synchronized (exchangeSpecs) {
            for(int i = 0; i < exchangeSpecifications.length; i++){
                String[] exchangeDetails = exchangeSpecifications[i].split(",");
                exchangeSpecs.put(exchangeDetails[0] + "," + exchangeDetails[1], exchangeSpecifications[i]);
            }
        }
    }

    public String getExchangeSpecs(){
        String specs = null;
        synchronized(exchangeSpecs){
            if(exchangeSpecs.size() > 0){
                specs = "";
                Enumeration<String> e = exchangeSpecs.elements();
                while(e.hasMoreElements()){
                    specs += e.nextElement()+"|";
                }
                e = null;
            }
        }
        return specs;
    }

    public void putExchangeCode(String code, String exchange) {
        exchangeByCode.put(code, exchange);
        codeByExchange.put(exchange, code);
    }

    public String getExchangeByCode(String code) {
        return exchangeByCode.get(code);
    }

    public String getCodeByExchange(String exchange) {
        return codeByExchange.get(exchange);
    }

    public String resolveExchangeCode(String exchange, String code) {
        if(exchange == null && code == null) return null;
        // 2 way mapping
        if(exchange != null && code != null) putExchangeCode(code, exchange);
        else if(exchange == null) exchange = getExchangeByCode(code);
        else if(code == null) code = getCodeByExchange(exchange);
        return exchange;
    }

    public void updateExchange(int type, String exchangeKey, String exchangeCode, String code, int level, String messageKey, int datum, String message) {
        if(exchangeKey == null && exchangeCode == null) return;
        // 2 way mapping
        if(exchangeKey != null && exchangeCode != null) putExchangeCode(exchangeCode, exchangeKey);
        else if(exchangeKey == null) exchangeKey = getExchangeByCode(exchangeCode);
        else if(exchangeCode == null) exchangeCode = getCodeByExchange(exchangeKey);
        String exchange = exchangeKey;
        ExchangeDataStore2 ds = getOrCreateDataStore(exchange,isDefaultExchange(exchange));
        if(ds == null) return;
        ds.dispatchMessage(type,code,level, messageKey, datum, message);
        ds = null;
    }

    public void applyExchangeUpdate(int type, String[] arguments) {
        arguments[0] = MarketFormats.exchangeNameForCode(Integer.parseInt(arguments[0]));
        if(arguments[0] == null) return;
        ExchangeDataStore2 ds = getOrCreateDataStore(arguments[0],false);
        if(ds == null) return;
        ds.handleMessage(type,arguments);
        ds = null;
    }

    public void sendExchangeData(ClientConnection connection, int type, String exchangeKey, String exchangeCode) {
        try{
            ExchangeDataStore2 ds = (ExchangeDataStore2) dataStores.get(exchangeKey);
            if(ds == null) return;
            ds.subscribe(type,connection, exchangeCode);
            ds = null;
        }catch(Exception e){}
    }

    public String getDataStoreValue(String exchangeKey, String key) {
        try{
            ExchangeDataStore2 ds = (ExchangeDataStore2) dataStores.get(exchangeKey);
            if(ds == null) return null;
            return ds.getCachedMessage(key);
        }catch(Exception e){
            return null;
        }
    }

    public void closeAll(){
        try{
            Enumeration e = dataStores.elements();
            while(e.hasMoreElements()){
                ExchangeDataStore2 ds = (ExchangeDataStore2) e.nextElement();
                if(ds == null) continue;
                ds.closeAllStocks();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void sendExchangeSnapshot(ClientConnection connection, String exchangeKey) {
        try{
            ExchangeDataStore2 ds = (ExchangeDataStore2) dataStores.get(exchangeKey);
            if(ds == null) return;
            ds.sendTradeSummary(connection);
            ds = null;
        }catch(Exception e){}
    }

    public void sendExchangeField(ClientConnection connection, String[] arguments) {
        try{
            ExchangeDataStore2 ds = (ExchangeDataStore2) dataStores.get(arguments[0]);
            if(ds == null) return;
            ds.sendArchiveFile(connection, arguments[1]);
            ds = null;
        }catch(Exception e){}
    }

    public void sendExchangeArchiveList(ClientConnection connection, String[] arguments) {
        try{
            ExchangeDataStore2 ds = (ExchangeDataStore2) dataStores.get(arguments[0]);
            if(ds == null) return;
            ds.sendOhlcFile(connection, arguments[1]);
            ds = null;
        }catch(Exception e){}
    }

    public void sendExchangeRange(ClientConnection connection, String[] arguments, int type) {
        try{
            ExchangeDataStore2 ds = (ExchangeDataStore2) dataStores.get(arguments[0]);
            if(ds == null) return;
            String rangeClass = null;
            try { rangeClass = arguments[2].trim(); } catch (Exception e) {}
            ds.sendFileList(connection, arguments[1], type, rangeClass);
            ds = null;
            rangeClass = null;
        }catch(Exception e){}
    }

    public void sendExchangeFiles(ClientConnection connection, String[] arguments, int type) {
        try{
            ExchangeDataStore2 ds = (ExchangeDataStore2) dataStores.get(arguments[0]);
            if(ds == null) return;
            ds.sendSummaryList(connection, arguments, type);
            ds = null;
        }catch(Exception e){}
    }

    public void dispatchToExchange(ClientConnection connection, int type, String exchangeKey, String[] arguments) {
        try{
            ExchangeDataStore2 ds = (ExchangeDataStore2) dataStores.get(exchangeKey);
            if(ds == null) return;
            ds.handleSubscription(type, connection, arguments);
            ds = null;
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void dispatchExchangeFields(ClientConnection connection, int type, String exchangeKey, String[] arguments) {
        try{
            ExchangeDataStore2 ds = (ExchangeDataStore2) dataStores.get(exchangeKey);
            if(ds == null) return;
            ds.handleSecondaryRequest(type, connection, arguments[1], arguments[2]);
            ds = null;
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void resetExchange(String exchangeKey) {
        try{
            ExchangeDataStore2 ds = (ExchangeDataStore2) dataStores.get(exchangeKey);
            if(ds == null) return;
            ds.initializeIntlExchange();
            ds = null;
        }catch(Exception e){}
    }

    public void sendSnapshot(ClientConnection connection, int type, String exchangeKey, String exchangeCode) {
        try{
            ExchangeDataStore2 ds = (ExchangeDataStore2) dataStores.get(exchangeKey);
            if(ds == null){
                connection.sendZipRaw(0, null, "MDS.sendSnapshotZip", 0, exchangeKey);
                return;
            }
            ds.handleRequest(type,connection, exchangeCode);
            ds = null;
        }catch(Exception e){}
    }

    public void setExchangeLevel(int type, String exchangeKey) {
        try{
            ExchangeDataStore2 ds = (ExchangeDataStore2) dataStores.get(exchangeKey);
            if(ds == null) return;
            ds.setUpdateFlag(type);
            ds = null;
        }catch(Exception e){}
    }

    public void setExchangeDetails(String exchangeKey, CodedRecord cs) {
        try{
            ExchangeDataStore2 ds = (ExchangeDataStore2) dataStores.get(exchangeKey);
            if(ds == null) return;
            ds.updateMarketTotals(cs);
            ds = null;
        }catch(Exception e){}
    }

    public void startExchange(String exchangeKey) {
        try{
            ExchangeDataStore2 ds = (ExchangeDataStore2) dataStores.get(exchangeKey);
            if(ds == null) return;
            ds.requestUpdate();
            ds = null;
        }catch(Exception e){}
    }

    public void stopExchange(String exchangeKey) {
        try{
            ExchangeDataStore2 ds = (ExchangeDataStore2) dataStores.get(exchangeKey);
            if(ds == null) return;
            ds.resetFlags();
            ds = null;
        }catch(Exception e){}
    }

    public void sendExchangeCommand(String exchangeKey, OrderRecord command) {
        try{
            ExchangeDataStore2 ds = (ExchangeDataStore2) dataStores.get(exchangeKey);
            if(ds == null) return;
            ds.applyUpdate(command);
            ds = null;
            command = null;
        }catch(Exception e){}
    }

    public void sendAllSnapshots(ClientConnection connection) {
        try{
            Enumeration e = dataStores.elements();
            while(e.hasMoreElements()){
                ExchangeDataStore2 ds = (ExchangeDataStore2) e.nextElement();
                if(ds == null || !ds.isReady()) continue;
                ds.handleRequest(1, connection, (String) null);
            }
            e = null;
        }catch(Exception e){}

        // the news index snapshot is sent to all but client type 3
        if (connection.clientType != 3){
            NewsStore.getInstance().sendAllNews(connection);
        }
    }

    public void flushAll(){
        try{
            Enumeration e = dataStores.elements();
            while(e.hasMoreElements()){
                ExchangeDataStore2 ds = (ExchangeDataStore2) e.nextElement();
                if(ds == null) continue;
                ds.updateAllStocks();
                ds = null;
            }
            e = null;
        }catch(Exception e){}
    }

    public void syncAll(){
        try{
            Enumeration e = dataStores.elements();
            while(e.hasMoreElements()){
                ExchangeDataStore2 ds = (ExchangeDataStore2) e.nextElement();
                if(ds == null) continue;
                ds.saveBacklog();
                ds = null;
            }
            e = null;
        }catch(Exception e){}
    }

    public void resetAll(){
        try{
            Enumeration e = dataStores.elements();
            while(e.hasMoreElements()){
                ExchangeDataStore2 ds = (ExchangeDataStore2) e.nextElement();
                if(ds == null) continue;
                ds.refresh();
                ds = null;
            }
            e = null;
        }catch(Exception e){}
    }

    public void notifyAllChanges(){
        try{
            Enumeration e = dataStores.elements();
            while(e.hasMoreElements()){
                ExchangeDataStore2 ds = (ExchangeDataStore2) e.nextElement();
                if(ds == null) continue;
                ds.initializeTransientStores();
                ds = null;
            }
            e = null;
        }catch(Exception e){}
    }

    public void refreshAllExchanges(){
        try{
            Enumeration e = dataStores.elements();
            while(e.hasMoreElements()){
                ExchangeDataStore2 ds = (ExchangeDataStore2) e.nextElement();
                if(ds == null) continue;
                ds.resetAnnouncementsAndRankings();
                ds = null;
            }
            e = null;
        }catch(Exception e){}
    }

    public void resetAllExchanges(){
        try{
            Enumeration e = dataStores.elements();
            while(e.hasMoreElements()){
                ExchangeDataStore2 ds = (ExchangeDataStore2) e.nextElement();
                if(ds == null) continue;
                ds.notifyAllChanges();
                ds = null;
            }
            e = null;
        }catch(Exception e){}
    }

    public void processExchangeData(String exchangeKey, byte[] data) {
        try{
            ExchangeDataStore2 ds = (ExchangeDataStore2) dataStores.get(exchangeKey);
            if(ds == null) return;
            ds.setTradeSummaryFile(data);
        }catch(Exception e){}
    }

    public void applyExchangeCode(String[] arguments) {
        try{
            ExchangeDataStore2 ds = (ExchangeDataStore2) dataStores.get(arguments[0]);
            if(ds == null) return;
            ds.requestSummaryFile(Integer.parseInt(arguments[1]));
        }catch(Exception e){}
    }

    public void prepareAll(){
        try{
            Enumeration e = dataStores.elements();
            while(e.hasMoreElements()){
                ExchangeDataStore2 ds = (ExchangeDataStore2) e.nextElement();
                if(ds == null) continue;
                ds.flushPending();
            }
        }catch(Exception e){}
    }

    public void initializeAll(){
        try{
            Enumeration e = dataStores.elements();
            while(e.hasMoreElements()){
                ExchangeDataStore2 ds = (ExchangeDataStore2) e.nextElement();
                if(ds == null) continue;
                ds.reset();
            }
        }catch(Exception e){}
    }

    public void updateAll(){
        try{
            Enumeration e = dataStores.elements();
            while(e.hasMoreElements()){
                ExchangeDataStore2 ds = (ExchangeDataStore2) e.nextElement();
                if(ds == null) continue;
                ds.notifyChangedOnly();
            }
        }catch(Exception e){}
    }

    public void loadDataStoresFromFile(){
        if (ServerConfig.serverType != 2) return;
        if (ServerConfig.consoleOutputEnabled) System.out.println("LoadExchangeDataStores");
        try{
            FileInputStream fis = new FileInputStream(ServerConfig.serverType + "_eds.dat");
            dataStores = (Hashtable) new ObjectInputStream(fis).readObject();
            if (dataStores == null) {
                dataStores = new Hashtable<String, ExchangeDataStore2>();
            }
            fis.close();
            initializeAll();
            deleteFile(ServerConfig.serverType + "_eds.dat");
        }catch(Exception e){
            System.out.println("Error Loading ExchangeDataStores from File : " + e.toString());
        }
    }

    public void saveDataStoresToFile(){
        if (ServerConfig.serverType != 2) return;
        // not saved while the default exchange is in status 3 or 4
        if (getExchangeStatus(ServerConfig.defaultExchange) != 3 && getExchangeStatus(ServerConfig.defaultExchange) != 4) {
            try{
                FileOutputStream fos = new FileOutputStream(ServerConfig.serverType + "_eds.dat");
                ObjectOutputStream out = new ObjectOutputStream(fos);
                out.writeObject(dataStores);
                out.close();
            }catch(Exception e){}
        }
    }

    public void handleExchangeData(String[] arguments) {
        try{
            if (!isSubscribed(arguments[0])) return;
            ExchangeDataStore2 ds = (ExchangeDataStore2) dataStores.get(arguments[0]);
            if(ds == null) return;
            ds.processHistoryFiles(arguments);
        }catch(Exception e){}
    }

    public boolean isSubscribed(String exchange) {
        if (ServerConfig.serverType != 8) return true;
        return subscribedExchanges.get(exchange) != null;
    }

    public void handleExchangeEvent(String[] arguments) {
        try{
            if (!isSubscribed(arguments[0])) return;
            ExchangeDataStore2 ds = (ExchangeDataStore2) dataStores.get(arguments[0]);
            if(ds == null) return;
            ds.checkArchiveFiles(arguments);
        }catch(Exception e){}
    }

    public String requestExchangeData(String[] arguments, ClientConnection connection) {
        String response = null;
        try{
            if (dataStores.get(arguments[0]) == null) return "";
            TextBuffer buffer = new TextBuffer();
            buffer.append(Short.valueOf((short) 64));
            buffer.append("\u0002");
            buffer.append(arguments[0]);
            buffer.append("\u0019");
            buffer.append(arguments[1]);
            response = TopStockLoader.getInstance().lookup(buffer.toString());
        }catch(Exception e){
            e.printStackTrace();
        }
        return response;
    }

    public String getExchangeInfoByIndex(String[] arguments) {
        try{
            ExchangeDataStore2 ds = (ExchangeDataStore2) dataStores.get(arguments[0]);
            if(ds == null) return "";
            return ds.serializeList(Integer.parseInt(arguments[1]));
        }catch(Exception e){
            return "";
        }
    }

    public String getExchangeInfoByKey(String[] arguments) {
        try{
            ExchangeDataStore2 ds = (ExchangeDataStore2) dataStores.get(arguments[0]);
            if(ds == null) return "";
            return ds.getCashFlowInfo(arguments[1]);
        }catch(Exception e){
            return "";
        }
    }

    public int getExchangeStatus(String exchangeKey) {
        try{
            ExchangeDataStore2 ds = (ExchangeDataStore2) dataStores.get(exchangeKey);
            if(ds == null) return -1;
            return ds.getMarketStatus();
        }catch(Exception e){
            return -1;
        }
    }

    public String getExchangeStatusText(String exchangeKey) {
        try{
            ExchangeDataStore2 ds = (ExchangeDataStore2) dataStores.get(exchangeKey);
            if(ds == null) return "N/A";
            return ds.getLastActiveDate();
        }catch(Exception e){
            return "N/A";
        }
    }

    public CodedRecord getExchangeStats(String exchangeKey) {
        try{
            ExchangeDataStore2 ds = (ExchangeDataStore2) dataStores.get(exchangeKey);
            if(ds == null) return null;
            return ds.getMarket();
        }catch(Exception e){
            return null;
        }
    }

    public void reloadAll(){
        try{
            Enumeration<String> e = dataStores.keys();
            while(e.hasMoreElements()){
                String exchange = e.nextElement();
                ExchangeDataStore2 ds = (ExchangeDataStore2) dataStores.get(exchange);
                if(ds == null) return;
                ds.reloadStockMaster(exchange);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void setMarketStatus(int status) {
        try{
            ExchangeDataStore2 ds = (ExchangeDataStore2) dataStores.get(ServerConfig.defaultExchange);
            if(ds == null) return;
            CodedRecord cs = ds.getMarket();
            if (cs == null) {
                cs = new CodedRecord(ServerConfig.defaultExchange, null, ds.decimalFactor);
            }
            cs.sequence = status;
            cs.date = MarketFormats.dateFormat.format(new Date());
            cs.credit = MarketFormats.timeFormat.format(new Date());
            ds.processMarket(cs.encodeChanges(null, false));
            LogManager.logServer("<MDS> Market Status has been changed Manually to " + cs.sequence);
        }catch(Exception e){}
    }

    public void setMarketStatus(String exchange, int status) {
        try{
            ExchangeDataStore2 ds = (ExchangeDataStore2) dataStores.get(exchange);
            if(ds == null) return;
            CodedRecord cs = ds.getMarket();
            if (cs == null) {
                cs = new CodedRecord(ds.exchangeCode, null, ds.decimalFactor);
            }
            cs.sequence = status;
            cs.date = MarketFormats.dateFormat.format(new Date());
            cs.credit = MarketFormats.timeFormat.format(new Date());
            String message = cs.encodeChanges(null, false);
            ds.processMarket(message);
            QueueManager.getInstance().enqueue(new ItemRecord(5, exchange, null, message, 0));
            LogManager.logServer("<MDS> Market Status has been changed Manually for " + exchange + " to " + cs.sequence);
        }catch(Exception e){}
    }

    public void sendBacklogZip(ClientConnection connection, int type, String[] arguments) {
        try{
            ExchangeDataStore2 ds = (ExchangeDataStore2) dataStores.get(arguments[0]);
            if(ds == null){
                if (connection != null) {
                    synchronized (connection) {
                        connection.sendZipRaw(0, null, "MDS.sendBackLogZipFile", type, arguments[0]);
                        return;
                    }
                }
                return;
            }
            String rangeClass = null;
            try { rangeClass = arguments[2]; } catch (Exception e) {}
            ds.sendZipFile(connection, type, arguments[1], rangeClass);
        }catch(Exception e){}
    }

    public void receiveZip(byte[] data, int type, String exchange, String version, String language) {
        LogManager.logFile("Start Backlog Zip :  " + ServerConfig.backlogZipDir + " " + ServerConfig.backlogZipFile + " " + ServerConfig.backlogZipCount);
        // types 56 and 208 carry property files
        if (type != 56 && type != 208) {
            try{
                ExchangeDataStore2 ds = (ExchangeDataStore2) dataStores.get(exchange.toUpperCase());
                if(ds == null) return;
                ds.storeReceivedFile(data, type, version, language);
            }catch(Exception e){}
            LogManager.logFile("End Backlog Zip :  " + ServerConfig.backlogZipDir + " " + ServerConfig.backlogZipFile + " " + ServerConfig.backlogZipCount);
            return;
        }
        savePropertyZip(data, version, language, exchange);
    }

    /*
    * Stores a received property zip; "*" as exchange means a language property file
    * */
    public void savePropertyZip(byte[] zip, String version, String language, String exchange) {
        if (language != null && language.length() >= 1) {
            if (exchange.trim().equals("*")) {
                String folder = "./zipfiles/propertyfiles/" + language.toLowerCase();
                if (!isInsidePropertyFolder(folder, "version.dll")
                        || !isInsidePropertyFolder(folder, "properties_" + language.toLowerCase() + ".zip")) {
                    LogManager.logServer("<MDS> Ignoring property zip with invalid language " + language);
                    return;
                }
                languageVersions.put(language.toUpperCase(), Integer.parseInt(String.valueOf(Math.round(Double.parseDouble(version)))));
                languageZips.put(language.toUpperCase(), zip);
                writeFile("./zipfiles/propertyfiles/" + language.toLowerCase(), "version.dll", version.getBytes());
                writeFile("./zipfiles/propertyfiles/" + language.toLowerCase(), "properties_" + language.toLowerCase() + ".zip", zip);
            } else {
                String folder = "./zipfiles/propertyfiles/" + exchange.toLowerCase() + "/" + language.toLowerCase();
                if (!isInsidePropertyFolder(folder, "version.dll")
                        || !isInsidePropertyFolder(folder, "excgproperties_" + language.toLowerCase() + ".zip")) {
                    LogManager.logServer("<MDS> Ignoring property zip with invalid exchange or language " + exchange + "," + language);
                    return;
                }
                exchangeVersions.put((exchange + "_" + language).toUpperCase(),
                        Integer.parseInt(String.valueOf(Math.round(Double.parseDouble(version)))));
                exchangeZips.put((exchange + "_" + language).toUpperCase(), zip);
                writeFile("./zipfiles/propertyfiles/" + exchange.toLowerCase() + "/" + language.toLowerCase(), "version.dll", version.getBytes());
                writeFile("./zipfiles/propertyfiles/" + exchange.toLowerCase() + "/" + language.toLowerCase(),
                        "excgproperties_" + language.toLowerCase() + ".zip", zip);
            }
        } else {
            this.propertiesZip = zip;
            propertiesVersion = Double.parseDouble(version);
            writeFile("./zipfiles/propertyfiles", "version.dll", version.getBytes());
            writeFile("./zipfiles/propertyfiles", "properties.zip", zip);
        }
    }

    /*
    * Returns true if the file lies inside the property files folder
    * */
    private boolean isInsidePropertyFolder(String folder, String fileName) {
        try {
            String base = new File("./zipfiles/propertyfiles").getCanonicalPath();
            String target = new File(folder.toLowerCase(), fileName.toLowerCase()).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (Exception e) {
            return false;
        }
    }

    /*
    * Writes the data to the file, creating the folder if needed
    * */
    public void writeFile(String folder, String fileName, byte[] data) {
        String path = folder.toLowerCase();
        String name = fileName.toLowerCase();
        try {
            FileOutputStream fos = new FileOutputStream(path + "/" + name, false);
            fos.write(data);
            fos.close();
        } catch (Exception e) {
            try {
                new File(path).mkdirs();
                FileOutputStream fos = new FileOutputStream(path + "/" + name, false);
                fos.write(data);
                fos.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    public void sendPropertyFile(ClientConnection connection, String[] arguments) {
        double clientVersion = Double.parseDouble(arguments[0]);
        String language = "";
        try {
            language = arguments[1].trim();
        } catch (Exception e) {}
        TextBuffer buffer = new TextBuffer();
        try {
            byte[] zip;
            double version;
            if (language.length() > 0) {
                zip = languageZips.get(language.toUpperCase());
                // fall back to the common property file
                if (zip == null) {
                    version = propertiesVersion;
                    zip = propertiesZip;
                } else {
                    version = languageVersions.get(language.toUpperCase()).intValue();
                }
            } else {
                version = propertiesVersion;
                zip = propertiesZip;
            }
            if (zip != null && version > clientVersion) {
                buffer.append("z");
                buffer.append(Short.valueOf((short) 56));
                buffer.append("\u0002");
                buffer.append("*");
                buffer.append("\u0019");
                buffer.append(Double.valueOf(version));
                buffer.append("\u0019");
                buffer.append(Integer.valueOf(zip.length));
                buffer.append("\u0019");
                buffer.append(language);
                synchronized (connection) {
                    if (connection.getClientType() == 8) {
                        connection.writeFrame(buffer.toString());
                    }
                    connection.sendZipRaw(zip.length, zip, "MDS.sendPropertyFile", 56, null);
                    connection.sendZipRaw(0, zip, "sendPropertyFile", 56, null);
                }
            } else {
                synchronized (connection) {
                    connection.sendZipRaw(0, null, "sendPropertyFile", 56, null);
                }
            }
        } catch (Exception e) {
            synchronized (connection) {
                connection.sendZipRaw(0, null, "sendPropertyFile", 56, null);
            }
        }
    }

    public void sendExchangePropertyFile(ClientConnection connection, String[] arguments) {
        double clientVersion = Double.parseDouble(arguments[1]);
        String language = "";
        String exchange = "";
        try {
            language = arguments[2].trim();
            exchange = arguments[0].trim();
        } catch (Exception e) {}
        TextBuffer buffer = new TextBuffer();
        try {
            byte[] zip;
            double version;
            if (language.length() > 0 && exchange.length() > 0) {
                zip = exchangeZips.get((exchange + "_" + language).toUpperCase());
                // fall back to the common property file
                if (zip == null) {
                    version = propertiesVersion;
                    zip = propertiesZip;
                } else {
                    version = exchangeVersions.get((exchange + "_" + language).toUpperCase()).intValue();
                }
            } else {
                version = propertiesVersion;
                zip = propertiesZip;
            }
            if (zip != null && version > clientVersion) {
                buffer.append("z");
                buffer.append(Short.valueOf((short) 208));
                buffer.append("\u0002");
                buffer.append(exchange);
                buffer.append("\u0019");
                buffer.append(Double.valueOf(version));
                buffer.append("\u0019");
                buffer.append(Integer.valueOf(zip.length));
                buffer.append("\u0019");
                buffer.append(language);
                synchronized (connection) {
                    if (connection.getClientType() == 8) {
                        connection.writeFrame(buffer.toString());
                    }
                    connection.sendZipRaw(zip.length, zip, "MDS.sendExcgPropertyFile", 208, null);
                    connection.sendZipRaw(0, zip, "sendExcgPropertyFile", 208, null);
                }
            } else {
                synchronized (connection) {
                    connection.sendZipRaw(0, null, "sendExcgPropertyFile", 208, null);
                }
            }
        } catch (Exception e) {
            synchronized (connection) {
                connection.sendZipRaw(0, null, "sendExcgPropertyFile", 208, null);
            }
        }
    }

    public String getVersion(String key) {
        String version = versions.get(key);
        if (version == null) return "0";
        return version;
    }

    public String getVersionFor(String key, String language) {
        String version;
        if (language == null) {
            version = versions.get(key.toUpperCase());
        } else {
            version = versions.get((key + "_" + language).toUpperCase());
        }
        if (version == null) {
            version = versions.get(key.toUpperCase());
        }
        if (version == null) return "0";
        return version;
    }

    public String getParameter(String key, String language) {
        String value;
        if (language == null) {
            value = parameters.get(key.toUpperCase());
        } else {
            value = parameters.get((key + "_" + language).toUpperCase());
        }
        if (value == null) {
            value = parameters.get(key.toUpperCase());
        }
        if (value == null) return "0";
        return value;
    }

    public String getDetails(String exchange) {
        return details.get(exchange);
    }

    public String getVersionList() {
        String list = "SYS," + propertiesVersion;
        try {
            Enumeration<String> e = versions.keys();
            while (e.hasMoreElements()) {
                String key = e.nextElement();
                String version = versions.get(key);
                if (version == null) continue;
                list = list + "|" + key + "," + version;
            }
        } catch (Exception e) {}
        return list;
    }

    public void clearAll(){
        try{
            Enumeration e = dataStores.elements();
            while(e.hasMoreElements()){
                ExchangeDataStore2 ds = (ExchangeDataStore2) e.nextElement();
                if(ds == null) continue;
                ds.clearAllStores();
            }
        }catch(Exception e){}
    }

    public AlertRule getMarketEntry(int type, String exchangeKey, String exchangeCode, String symbol, String field, int level, String value) {
        if(exchangeKey == null && exchangeCode == null) return null;
        // 2 way mapping
        if(exchangeKey != null && exchangeCode != null) putExchangeCode(exchangeCode, exchangeKey);
        else if(exchangeKey == null) exchangeKey = getExchangeByCode(exchangeCode);
        else if(exchangeCode == null) exchangeCode = getCodeByExchange(exchangeKey);
        ExchangeDataStore2 ds = getOrCreateDataStore(exchangeKey.trim(), isDefaultExchange(exchangeKey));
        if(ds == null) return null;
        return ds.routeUpdate(type, symbol, field, level, value);
    }

    public AlertRule getMarketEntry(int type, String exchangeKey, String exchangeCode, String symbol, String field, int level) {
        if(exchangeKey == null && exchangeCode == null) return null;
        // 2 way mapping
        if(exchangeKey != null && exchangeCode != null) putExchangeCode(exchangeCode, exchangeKey);
        else if(exchangeKey == null) exchangeKey = getExchangeByCode(exchangeCode);
        else if(exchangeCode == null) exchangeCode = getCodeByExchange(exchangeKey);
        ExchangeDataStore2 ds = getOrCreateDataStore(exchangeKey.trim(), isDefaultExchange(exchangeKey));
        if(ds == null) return null;
        return ds.routeQuote(type, symbol, field, level);
    }

    public void printSubscribedExchanges() {
        System.out.println("\tSubscribed Exchanges : ");
        try{
            Enumeration e = dataStores.elements();
            System.out.println("en.hasMoreElements() = " + e.hasMoreElements());
            while(e.hasMoreElements()){
                ExchangeDataStore2 ds = (ExchangeDataStore2) e.nextElement();
                if(ds == null) continue;
                System.out.println("  " + ds.exchangeCode + " [ " + ds.market + " ]");
                ds.describe();
                System.out.println("");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public String describeExchange(String exchange) {
        TextBuffer buffer = new TextBuffer();
        try{
            ExchangeDataStore2 ds = (ExchangeDataStore2) dataStores.get(exchange);
            if (ds != null) {
                buffer.append(ds.describe());
                buffer.append("\n");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        System.out.println(buffer.toString());
        return buffer.toString();
    }

    public void sendExchangeStatus(String exchange, ClientConnection connection) {
        try{
            ExchangeDataStore2 ds = (ExchangeDataStore2) dataStores.get(exchange);
            if(ds == null) return;
            ds.publishDepth(connection);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void startAll(){
        try{
            Enumeration e = dataStores.elements();
            while(e.hasMoreElements()){
                ExchangeDataStore2 ds = (ExchangeDataStore2) e.nextElement();
                if(ds == null) continue;
                ds.sendMarketUpdate();
            }
        }catch(Exception e){}
    }

    public void resetExchangeData(String exchange) {
        try{
            ExchangeDataStore2 ds = (ExchangeDataStore2) dataStores.get(exchange);
            if(ds == null) return;
            ds.initializeMarket();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void deleteFile(String path) {
        try {
            if (new File(path).delete()) {
                System.out.println("File:" + path + " Deleted");
            } else {
                System.out.println("Not Deleted file:" + path);
            }
        } catch (Exception e) {
            System.out.println("Error in deleting File:" + path + ":" + e.getMessage());
        }
    }

    public void stopAll(){
        try{
            Enumeration e = dataStores.elements();
            while(e.hasMoreElements()){
                ExchangeDataStore2 ds = (ExchangeDataStore2) e.nextElement();
                if(ds == null) continue;
                ds.clearCachedMessages();
            }
        }catch(Exception e){}
    }

    public void reloadExchange(String exchange) {
        if (exchange == null) return;
        ExchangeDataStore2 ds = (ExchangeDataStore2) dataStores.get(exchange.trim());
        if (ds != null) {
            ds.reloadStockMaster(exchange);
        }
    }

    public void handleExchangeFileList(String[] arguments) {
        String exchange = arguments[0];
        try {
            if (!isSubscribed(exchange)) {
                LogManager.logServer("<MDS> Ignoring, since not subscribed to " + exchange);
                return;
            }
            ExchangeDataStore2 session = (ExchangeDataStore2) dataStores.get(exchange.trim());
            if (session != null) {
                session.checkOhlcFiles(arguments);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setDecimalFactor(String exchange, int deci){
        if(deci == 1 || deci <= 0) return;
        decimalFactors.put(exchange, deci);
    }

    public String getExchangeCodeMap() {
        TextBuffer buffer = new TextBuffer();
        Enumeration<String> e = codeByExchange.keys();
        while (e.hasMoreElements()) {
            String exchange = e.nextElement();
            String code = codeByExchange.get(exchange);
            buffer.append(exchange);
            buffer.append(",");
            buffer.append(code);
            buffer.append("|");
        }
        // drop the trailing separator
        if (buffer.length() > 0) {
            buffer.deleteCharAt(buffer.length() - 1);
        }
        return buffer.toString();
    }

    public String getAllSymbols() {
        TextBuffer buffer = new TextBuffer();
        Enumeration<String> e = dataStores.keys();
        while (e.hasMoreElements()) {
            buffer.append(e.nextElement());
            if (e.hasMoreElements()) {
                buffer.append(",");
            }
        }
        return buffer.toString();
    }

    public void setSubscribedExchanges(String exchangeList){
        if (exchangeList == null) return;
        if(ServerConfig.serverType == 8){
            String[] exchages =  exchangeList.split(",");
            for (int i = 0; i < exchages.length; i++) {
                subscribedExchanges.put(exchages[i], exchages[i]);
            }
        }
    }

    public void setDefaultFlags(String defaultFlagList){
        if (defaultFlagList == null) return;
        if(ServerConfig.serverType == 8){
            try{
                String[] temp = defaultFlagList.split("\\|");
                for (int i = 0; i < temp.length; i++) {
                    String[] details = temp[i].split(",");
                    setDefaultFlag(details[0], Integer.parseInt(details[2]));
                }
                temp = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void setLanguages(String languageList){
        if (languageList == null) return;
        if(ServerConfig.serverType == 8){
            String[] languageArray =  languageList.split("\\|");
            for (int i = 0; i < languageArray.length; i++) {
                languages.put(languageArray[i], languageArray[i]);
            }
        }
    }

    public void setOwnProviderFlags(String fieldList){
        if (fieldList == null) return;
        if(ServerConfig.serverType == 5){
            try{
                String[] temp = fieldList.split("\\|");
                for (int i = 0; i < temp.length; i++) {
                    String[] details = temp[i].split(",");
                    for(int j = 1; j < details.length; j++){
                        if(details[j].contains("Pelrivo") || details[j].contains("PELRIVO")){
                            ownProviderFlags.put(details[j], 1);
                        }else{
                            ownProviderFlags.put(details[j], 0);
                        }
                    }
                }
                temp = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }else if(ServerConfig.serverType == 8){
            try{
                String[] temp = fieldList.split("\\|");
                for (int i = 0; i < temp.length; i++) {
                    String[] details = temp[i].split(",");
                    for(int j = 1; j < details.length; j++){
                        NewsStore.getInstance().addToIndex(details[0], details[j]);
                        if(details[j].contains("Pelrivo") || details[j].contains("PELRIVO")){
                            ownProviderFlags.put(details[j], 1);
                        }else{
                            ownProviderFlags.put(details[j], 0);
                        }
                    }
                }
                temp = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public Hashtable<String, Integer> getDecimalFactors(){
        return decimalFactors;
    }

    public String getExchangeDetailsText() {
        TextBuffer buffer = new TextBuffer();
        Enumeration<String> e = details.keys();
        buffer.append("\n\tExchange Details");
        while(e.hasMoreElements()){
            String exchange = e.nextElement();
            try {
                buffer.append("\n\t\t Exchange = ").append(exchange).append(", Details = ").append(details.get(exchange)).append(", Parameters = ").append(versions.get(exchange));
            } catch (Exception ex) {
            }
        }
        e = null;
        System.out.println(buffer.toString());
        return buffer.toString();
    }

    public String getExchangeDetailsDump(){
        Enumeration e =null;
        TextBuffer buffer = new TextBuffer();
        try{
            e = dataStores.elements();
            while(e.hasMoreElements()){
                ExchangeDataStore2 ds = (ExchangeDataStore2) e.nextElement();
                if(ds == null) continue;
                buffer.append(ds.describeAnnouncements()).append("\n");
                ds = null;
            }
        }catch(Exception e2){
            e2.printStackTrace();
        }
        e = null;
        System.out.println(buffer.toString());
        return buffer.toString();
    }

    public String getSupportedLanguages(){
        return supportedLanguages;
    }

    public void addLanguage(String language){
        if (!supportedLanguages.contains(language)) {
            supportedLanguages = supportedLanguages + "|" + language;
        }
    }

    public List<String> getLanguageList(){
        List<String> languageList = new ArrayList<String>();
        Enumeration<String> enu = this.languages.keys();
        for(;enu.hasMoreElements();){
            languageList.add(enu.nextElement());
        }
        return languageList;
    }

    public void setDefaultFlag(String exchange, int p)
    {
        defaultFlags.put(exchange, p);
    }
    public int getDefaultFlag(String exchange)
    {
        return defaultFlags.get(exchange);
    }

    public boolean containsDefaultExchange(String exList)
    {
        String[] list = exList.split(",");
        for(int i = 0; i < list.length; i++)
        {
            try {
            if(defaultFlags.get(list[i].trim()) == 1)
            {
                return true;
            }
            } catch (Exception e) {

            }
        }
        return false;
    }

    public boolean containsExternalProvider(String exList)
    {
        String[] list = exList.split(",");
        for(int i = 0; i < list.length; i++)
        {
            try {
            if(ownProviderFlags.get(list[i].trim()) == 0)
            {
                return true;
            }
            } catch (Exception e) {

            }
        }
        return false;
    }

    public int getOwnProviderFlag(String fieldName){
        return ownProviderFlags.get(fieldName);
    }
    public void setOwnProviderFlag(String field, int flag){
        ownProviderFlags.put(field, flag);
    }

    public boolean isDefaultExchange(String exchange) {
        boolean defaultEx = false;
        try {
            if(defaultFlags.get(exchange) == 1)
            {
                defaultEx = true;
            }
        } catch (Exception ex) {
            // FOR NULL HASHES
            defaultEx = false;
        }
        return defaultEx;
    }


    private final String formatDate(long time){
        Date date = new Date(time);
        return MarketFormats.dateFormat.format(date);
    }

    private final void loadNewsBaseCategories(){
        ResultSet rs = null;
        DbConnector pdb = AppConfig.getInstance().getListener().getContentDb();
        CallableStatement stmt = null;
        try {
            if (ServerConfig.oracleContentDb) {
                stmt = pdb.prepareCall("{call SP_GET_NEWS_BASECATEGORIES(?)}");
                // -10 is the Oracle cursor type
                stmt.registerOutParameter(1, -10);
                stmt.executeQuery();
                rs	= (ResultSet)stmt.getObject(1);
            } else {
                stmt = pdb.prepareCall("{call ESP_GET_NEWS_BASECATEGORIES()}");
                rs = stmt.executeQuery();
            }

            while(rs.next()){
                NewsStore.getInstance().addToIndex(rs.getString("BASEPROVIDER"), rs.getString("NEWSCATEGORY"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally{
            try {
                stmt.close();
            } catch (Exception e) {

            }
            stmt = null;
            rs = null;
        }
    }

    public Hashtable<String, Integer> getDefaultFlags() {
        return defaultFlags;
    }

    private final void sleep(int p)
    {
        try
        {
            Thread.sleep(p);
        }
        catch(Exception Ex)
        {
        }
    }

    public String getExchangeField(String exchange, String symbol, String field, String marketSubType, int marketSubType2) {
        String value = null;
        ExchangeDataStore2 session = (ExchangeDataStore2) dataStores.get(exchange);
        try{
            if (session != null) {
                value = session.lookupText(symbol, field, marketSubType, marketSubType2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        session = null;
        return value;
    }


    /*
    * Sends a snapshot packet manually
     * */
    public void sendFullSnapshot(String exchange){
        try {
            ExchangeDataStore2 session = (ExchangeDataStore2) this.dataStores.get(exchange);
            if (session == null) {
                return;
            }
            session.notifyAllChanges();
            LogManager.logServer("<MDS> Sent full snapshot manually for " + exchange);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
    * Sets the full order book based exchange list
    * */
    public void setFullOrderBookExchanges(String exchanges) {
        StringBuffer buffer = new StringBuffer();
        if (exchanges != null) {
            String[] exList = exchanges.split("[,]");
            for(int i = 0; i < exList.length; i++) {
                try {
                    fullOrderBookExchanges.put(exList[i].trim().toLowerCase(), 1);
                    buffer.append(exList[i].trim()).append(", ");
                } catch (Exception e) {
                }
            }
            LogManager.logServer("<MDS> Full Order book based Exchanges = " + buffer.toString());
        }
    }

    /*
    * Returns true if the exchange is a full order book exchange
    * */
    public boolean isFullOrderBookExchange(String exchange) {
        if(exchange != null) {
            return fullOrderBookExchanges.containsKey(exchange.trim().toLowerCase());
        } else {
            return false;
        }
    }

    /*
     * Checks the status of the seq number for an exchange
     * */
    public boolean isExchangeActive(String exchange) {
        if (exchange == null) {
            return false;
        } else {
            try {
                return (((ExchangeDataStore2) dataStores.get(exchange)).snapshot.sequence == 2);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    public void handleExchangeQuote(String[] arguments) {
        String exchange = arguments[0];
        try {
            if (!isSubscribed(exchange)) {
                LogManager.logServer("<MDS> Ignoring, since not subscribed to " + exchange);
                return;
            }
            ExchangeDataStore2 session = (ExchangeDataStore2) dataStores.get(exchange.trim());
            if (session != null) {
                session.processHistoryFileList(arguments);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendOhlcHistory(ClientConnection con,String[] message, int ohlcType) {
        try{
            ExchangeDataStore2 session = (ExchangeDataStore2) dataStores.get(message[0]);
            if (session == null) {
                return;
            }
            String rangeClass = null;
            try {
                rangeClass = message[1];
            } catch (Exception e) { }
            session.sendHistoryList(con, rangeClass , ohlcType);
        }catch(Exception ex){
            LogManager.logServer("<MDS> Exception in Send Advanced OHLC history file list " + ex);
        }
    }

    public String getNewsContentIp(String providerId){
        return this.newsContentIps.get(providerId);
    }

    private final void loadNewsContentIps(){
        ResultSet rs = null;
        DbConnector pdb = AppConfig.getInstance().getListener().getContentDb();
        CallableStatement stmt = null;
        try {
            if (ServerConfig.oracleContentDb) {
                stmt = pdb.prepareCall("{call SP_GET_NEWS_CONTENT_IPS(?)}");
                // -10 is the Oracle cursor type
                stmt.registerOutParameter(1, -10);
                stmt.executeQuery();
                rs	= (ResultSet)stmt.getObject(1);
            } else {
                stmt = pdb.prepareCall("{call ESP_GET_NEWS_CONTENT_IPS()}");
                rs = stmt.executeQuery();
            }

            while(rs.next()){
                try{
                    this.newsContentIps.put(rs.getString("PROVIDER_ID"), rs.getString("CONTENT_IP"));
                }catch (SQLException ex) {
                    // if provider id or content ip is not available, it will generate SQL exception,
                    // ignore this exception
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally{
            try {
                stmt.close();
            } catch (Exception e) {

            }
            stmt = null;
            rs = null;
        }
    }

    /*
    * Sends a history file of an exchange to the connection
    * */
    public void sendExchangeHeader(ClientConnection connection, String[] arguments) {
        try {
            ExchangeDataStore2 ds = (ExchangeDataStore2) dataStores.get(arguments[0]);
            if (ds == null) return;
            ds.sendHistoryFile(connection, arguments[1]);
            ds = null;
        } catch (Exception e) {
        }
    }

    public void handleExchangeTick(String[] arguments) {
        String exchange = arguments[0];
        try {
            if (!isSubscribed(exchange)) {
                LogManager.logServer("<MDS> Ignoring, since not subscribed to " + exchange);
                return;
            }
            ExchangeDataStore2 session = (ExchangeDataStore2) dataStores.get(exchange.trim());
            if (session != null) {
                session.processAvgIntradayVolumeFileList(arguments);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendAvgOhlcHistory(ClientConnection con,String[] message, int ohlcType) {
        try{
            ExchangeDataStore2 session = (ExchangeDataStore2) dataStores.get(message[0]);
            if (session == null) {
                return;
            }
            String rangeClass = null;
            try {
                rangeClass = message[1];
            } catch (Exception e) { }
            session.sendAvgIntradayVolume(con, rangeClass , ohlcType);
        }catch(Exception ex){
            LogManager.logServer("<MDS> Exception in Send Avg OHLC history file list " + ex);
        }
    }

}
