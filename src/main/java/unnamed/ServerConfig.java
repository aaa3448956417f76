/*
 * Holds the server's settings as one shared Properties table loaded from a file, plus a large set
 * of public static fields that other code reads and assigns directly. loadSettings must run first;
 * until then the table is null and each getter reacts as if the key were missing. The strict
 * getters (getString, getInt, getLong) log the problem, close the server, client, DB and default
 * logs and end the process when a key is absent or malformed. The OrNull, OrMinusOne and OrDefault
 * variants return a fallback instead. saveSettings writes the table back and reloads it, and
 * nextSequence hands out increasing numbers.
 */
package unnamed;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class ServerConfig{

	/**
	 * A fresh table replaces this one on every loadSettings, so values added through setSetting
	 * and not yet saved are dropped by a reload.
	 */
	private static Properties settings;

	/**
	 * Set before the file is opened, so it keeps the path even when loading fails. saveSettings
	 * writes back to this same path.
	 */
	private static String configPath;

	/**
	 * Like every public field here, its initializer holds until other code assigns it.
	 * loadSettings fills only the Properties table and sets none of these fields.
	 */
	public static String hostAddress=null;

	/**
	 * Changed only inside nextSequence, under the class lock. It starts at 0 on each run and is
	 * not stored in the settings file.
	 */
	private static long sequenceCounter=0;

	public static int cbsHostPort=0;
	public static int delayTime=0;
	public static int loopDelay=0;
	public static int connectTimeout=0;
	public static int heartbeat=5;

	public static String versionNum="0.0";

	public static boolean logCbsHost=false;

	public static int clientCount=0;

	public static long startTime=0;
	public static long serverTime=0;

	public static byte pingStatus=0;

	public static String masterHost=null;
	public static String masterAlias=null;
	public static String masterDesc=null;

	public static int stage=0;
	public static String serviceNameJDBC=null;

	public static int sleepBasic=100;
	public static int pageTimeout=5000;
	public static int actionTimeout=30000;
	public static int socketTimeout=30000;
	public static int chunkSize=100;
	public static int keepAliveTime=30;
	public static int HOME_SESSION_TIME_OUT=300;
	public static int debugTime=4;
	public static int uas2AthTimeout=60000;

	public static String branchIDNumber=null;
	public static String isOnline=null;

	public static boolean useProtocol=true;
	public static boolean debugOn=false;
	public static boolean useProvider=false;
	public static boolean debugMode=false;
	public static boolean userNoSSO=true;
	public static boolean feModern=false;
	public static boolean sslDebug=false;
	public static boolean locCBS=false;
	public static boolean runAS=false;
	public static boolean noBylName=false;
	public static boolean noClientHandShake=false;
	public static boolean safeMode=false;
	public static boolean encryptedFlag=false;
	public static boolean testModeFlag=false;
	public static boolean useMember=false;
	public static boolean totSafe=false;
	public static boolean locMW=true;
	public static boolean watchDogFlag=false;
	public static boolean stopFlag=false;
	public static boolean thVerbose=false;
	public static boolean wcbsSec=false;
	public static boolean waeFlag=false;
	public static boolean crm=false;
	public static boolean nankiMode=false;
	public static boolean updateNrcDtls=false;
	public static boolean isTimeOut=false;
	public static boolean onlineMode=false;
	public static boolean ussdMm=false;
	public static boolean refNumOn=true;
	public static boolean blockOnNull=false;
	public static boolean useSystem=false;
	public static boolean dumpReqResp=false;
	public static boolean dbAvail=false;
	public static boolean validatePayeeAcc=false;
	public static boolean validateSrcRnd=false;
	public static boolean validateRcvRnd=false;
	public static boolean validateBida=false;
	public static boolean validateIpad=false;
	public static boolean mailLog=false;
	public static boolean dbgLogOn=false;

	public static String cmId="XXX";

	public static int errorCount=0;

	public static int scmLevel=1;

	public static String nodeId=null;

	public static String anyWildCard="*";

	public static String protocolVersion="7.0";
	public static String clientProtocolVersion="7.0";
	public static String serverProtocolVersion="7.0";

	public static double cbsMaxResponseTime=15000.0;

	public static String defaultLine=null;
	public static String defaultChannel=null;

	public static int cbsMaxConnections=0;

	public static String cbsHost=null;
	public static String rawLogFile=null;
	public static String supportEmail=null;
	public static String outMailServer=null;

	public static String defaultLang="EN";
	public static String arabicLang="AR";
	public static String defaultMask="%%%";

	public static String bidSrcAccId4=null;

	public static int defPosLen=0;

	public static String defIntCbsHost=null;
	public static String reasonCode=null;

	public static int defAmnt=0;

	/**
	 * As a float, 0.8f is stored as the nearest binary value, slightly off from exactly 0.8.
	 */
	public static float cpuUtilAt=0.8f;

	public static int reqPineCount=0;
	public static int pageRowCount=10;

	public static String isoCur="XXX";

	public static String channelUserId=null;
	public static String clientId=null;
	public static String canvFooter=null;
	public static String secondKeyAlias=null;
	public static String serviceCodeNonHajj=null;
	public static String serviceCodeHajj=null;
	public static String lnrService=null;
	public static String cbsTxAmtTransHost=null;
	public static String dbHost=null;
	public static String dbAlias=null;
	public static String serviceName=null;
	public static String dbUser=null;
	public static String dbUserName=null;
	public static String dbDesc=null;
	public static String hostMode=null;
	public static String bankId=null;
	public static String bankName=null;
	public static String bankLogo=null;
	public static String bankSlogan=null;

	public static int noPosAccUpd=10;

	public static String ipayHost=null;
	public static int ipayPort=0;
	public static String ivrHost=null;
	public static int ivrPort=0;
	public static String halaHost=null;
	public static int halaPort=0;
	public static String emailHost=null;
	public static int emailPort=0;
	public static String balEnqHost=null;
	public static int balEnqPort=0;
	public static String pinHost=null;
	public static int pinPort=0;

	public static int dbIdleTimeout=1000;
	public static int serverPort=12006;
	public static int authServerPort=12005;
	public static int bufferSize=1024;
	public static int clntRetryLimit=5;
	public static int poolId=0;
	public static int cbsConpoolSize=1;
	public static int maxCopyCount=2;
	public static int magType=22;
	public static int otpType=26;
	public static int workerThreads=5;
	public static int timeoutLoop=1;
	public static int recoverInSec=15;
	public static int maxClients=20;
	public static int maxLogins=10;
	public static int waitTimeoutSeconds=4;
	public static int operTimeoutSeconds=4;
	public static int tstId=0;
	public static int mcfCbs=0;
	public static int defTxnCom=0;
	public static int serverTimeout=0;
	public static int txnTimeoutSeconds=10;

	public static String issBnk=null;

	public static int activeChannels=0;
	public static int loopIn=0;
	public static int numChannels=0;

	public static int totalSize_1=11;
	public static int totalSize_2=23;
	public static int totalSize_3=37;

	public static int utilDbCount=0;

	public static boolean forceCardList=false;
	public static boolean lastFollowDate=false;
	public static boolean optout=false;
	public static boolean oricomm=false;
	public static boolean incSkipPos=false;
	public static boolean osmMode=true;
	public static boolean isModulator=false;
	public static boolean wrapAES=false;
	public static boolean skipProcBtn=false;

	/**
	 * Initialised to an empty string rather than null, so string methods can be called on it
	 * before any assignment.
	 */
	public static String unList="";

	public static boolean skipCardSelect=false;

	public static int maxIter=100;
	public static int shutDownTimeout=120;
	public static int runnerIntervalForController=30;

	public static String defaultExchange="TDWL";

	public static String appVer="8.20.006";
	public static String dwhVer="8.20.006";
	public static String commonVer="8.02.034";

	public static String finTxn=null;

	public static int refCount=0;

	public static String servRoot=null;

	public static int appServerPort=0;
	public static int aspServerPort=9010;
	public static int autoCnt=5;
	public static int autoCm=-1;
	public static int sequenceRange=1;

	public static boolean sslMwTds=false;

	public static String uasWebRoot=null;

	public static int reReqRetry=10;
	public static int nioPort=9008;

	public static String hostBa="";
	public static String hostBc="";
	public static String apiAlias="";
	public static String shorName="";

	public static String primaryDb=null;
	public static String cursorsDb=null;
	public static String defaultSchema=null;
	public static String defaultDb=null;
	public static String servicePrincipal=null;
	public static String appServerHost=null;
	public static String notFoundReason=null;
	public static String cbsIdentifier=null;
	public static String truststorePass=null;
	public static String keystorePass=null;
	public static String cbsTrueSecureURL=null;
	public static String defIv=null;
	public static String defHash=null;

	public static boolean memSort=false;
	public static boolean useTbls=false;
	public static boolean validateDates=false;
	public static boolean sslAuth=false;
	public static boolean dbConfig=false;

	public static int serverAInputPort=0;
	public static int openPort=0;
	public static int pinPadSel=0;
	public static int paymentCurrencyCode=0;

	public static int reReqInt=1000;

	public static String componentID=null;

	public static int connRetryCount=1;
	public static int monitorPort=9020;

	public static boolean mrEnabled=false;
	public static boolean openUat=false;

	/**
	 * Null until assigned, so any reader has to check for null before indexing.
	 */
	public static String[] ipList=null;

	public static int maxRecords=100;
	public static int defRowsRet=50;
	public static int defaultIndex=-1;

	public static String typeList="1,2";

	/**
	 * These four are bytes and can hold only -128 to 127. A larger value assigned through a cast
	 * wraps, so (byte)200 becomes -56.
	 */
	public static byte connRetryLimit=10;
	public static byte rdbmsCount=5;
	public static byte connRetryDelay=5;
	public static byte topBrokerCount=10;

	public static boolean guiFlg=false;

	public static String prodMsg=null;

	public static boolean simulationMode=false;

	public static int maxCompressedBufferSize=8192;
	public static int maxQueueSize=50;

	public static boolean restartOnExit=true;

	public static String defaultSignature=null;

	// Fields read and written by the server's classes; values are set at start-up or by the links.
	public static int accountArrayMode;
	/**
	 * Fields with no initializer start at the Java defaults of 0, false or null and keep them
	 * until assigned.
	 */
	public static int criticalPeriodEndHour;
	public static int upHour;
	public static int backlogZipCount;
	public static int clientSoTimeoutMs;
	public static int codeLength;
	public static int codeOffset;
	public static int outQueueLimit;
	public static int contentPort;
	public static int ddeUser;
	public static int backlogConnectorPort;
	public static int criticalPeriodEndMinute;
	public static int recentOhlcDayCount;
	public static int historySize;
	public static int idleLimitSec;
	public static int lastErrorCode;
	public static int upMinute;
	public static int clientsLimit;
	// Queued lines joined into one client frame; MAX_COLLECTING_FRAMES raises it when compression is on.
	public static int maxCollectingFrames=1;
	public static int broadcastPollDelayMs;
	public static int ohlcFileCount;
	public static int downHour;
	public static int outQueueWaitLimit;
	public static int serverType;
	public static int netMonUpdateInterval;
	public static int pendingFileType;
	public static int rankListSize;
	public static int serverTimeoutMs;
	public static int criticalPeriodStartMinute;
	public static int useProxy;
	public static int decryptionServerPort;
	public static int downMinute;
	public static int seedValue;
	public static int criticalPeriodStartHour;
	public static int proxySocksPort;
	public static int netMonPort;
	public static int headlessMode;
	public static int tradeUpdateSecond;
	public static int historySymbolType;
	public static int clientTimeoutMs;
	public static boolean allowGuest;
	public static boolean alternateTradeSend;
	public static boolean analyzerLocal;
	public static boolean consoleOutputEnabled;
	public static boolean fileDownloadDuringSession;
	public static boolean billingEnabled;
	public static boolean cleanupOnExit;
	public static boolean closing;
	public static boolean realTimeFeedEnabled;
	public static boolean printCompressionStats;
	public static boolean realTimeAuthenticated;
	public static boolean connected;
	public static boolean debugSql;
	public static boolean dirtyFlag;
	public static boolean dumpRequests;
	public static boolean encryptionEnabled;
	public static boolean localAuthServerEnabled;
	public static boolean failoverEnabled;
	public static boolean backlogSaved;
	public static boolean remoteCmMode;
	public static boolean dataCompressionEnabled;
	public static boolean forwardToMap;
	public static boolean netMonEnabled;
	public static boolean importEnabled;
	public static boolean licensed;
	public static boolean safeModeTriggered;
	public static boolean loadBalancing;
	public static boolean localArchive;
	public static boolean localAuthentication;
	public static boolean localHistory;
	public static boolean localMode;
	public static boolean oracleContentDb;
	public static boolean netPlusMode;
	public static boolean messageFormat;
	public static boolean notifyOnError;
	public static boolean oracleMainDb;
	public static boolean oracleMode;
	public static boolean paused;
	public static boolean pendingUpdate;
	public static boolean connectedToSecondaryScm;
	public static boolean updateOnExit;
	public static boolean threadPoolingEnabled;
	public static boolean directExchangeConnected;
	public static boolean connectedToLocalAnalyzer;
	public static boolean safeModeDiagnostics;
	public static boolean connectedToLocalDataManager;
	public static boolean serverLinkEnabled;
	public static boolean snapshotFormat;
	public static boolean includeKeyFields;
	public static boolean criticalPeriodEnabled;
	public static boolean strictParsing;
	public static boolean throttlingEnabled;
	public static boolean traceEnabled;
	public static boolean tracingEnabled;
	public static boolean useCache;
	public static boolean validateInput;
	public static boolean verboseLogging;
	// ConnectionAcceptor closes every accepted socket while this is false.
	public static boolean keepAlive=true;
	public static float heapUsageThreshold;
	// Market-depth row limits: by price (9), by order (7), odd lot (21), special order (8).
	public static byte priceDepthLimit=5;
	public static byte orderDepthLimit=10;
	public static byte oddLotDepthLimit=5;
	public static byte specialOrderDepthLimit=10;
	public static String historyExchanges;
	public static String analyzerSymbols;
	public static String autocompleteUrl;
	public static String backlogZipDir;
	public static String backlogZipFile;
	public static String pendingFileLength;
	public static String clientKey;
	public static String clientVersion;
	public static String pendingFileLanguage;
	public static String authFailureReason;

	public static String defaultContentHost;
	public static String defaultLanguage;
	public static String enabledChannels;
	public static String sessionCheckExchange;
	public static String secondarySymbolDrivenCmIp;
	public static String decryptionServerHost;
	public static String institutionCode;
	public static String pendingUpdateVersion;
	public static String logoutUrl;
	public static String authClientKey;
	/**
	 * Unlike most of the strings around it, this and minMarketCheckVersion start empty rather than
	 * null.
	 */
	public static String minMacCheckVersion="";
	public static String minMarketCheckVersion="";
	public static String minPrimeVersion;
	public static String parentServerId;
	public static String proxyHost;
	public static String primaryHost;
	public static String pendingFileVersion;
	public static String localIp;
	public static String secondaryHost;
	public static String secondaryLanguage;
	public static String regionalContentProviderCmIp;
	public static String netMonHost;
	public static String settingsVersion;
	public static String slimModelsUrl;
	public static String secondaryContentProviderCmIp;
	public static String globalNewsContentProviderCmIp;
	public static String pendingFileExchange;
	public static String userId="";
	public static String directExchangeList="";
	/**
	 * Connection settings for six databases, each with a URL, user, password and driver string.
	 * All stay null until assigned.
	 */
	public static String priceDbUrl;
	public static String priceDbUser;
	public static String priceDbPassword;
	public static String priceDbDriver;
	public static String fundDbUrl;
	public static String fundDbUser;
	public static String fundDbPassword;
	public static String fundDbDriver;
	public static String smmDbUrl;
	public static String smmDbUser;
	public static String smmDbPassword;
	public static String smmDbDriver;
	public static String vasDbUrl;
	public static String vasDbUser;
	public static String vasDbPassword;
	public static String vasDbDriver;
	public static String historyDbUrl;
	public static String historyDbUser;
	public static String historyDbPassword;
	public static String historyDbDriver;
	public static String contentDbUrl;
	public static String contentDbUser;
	public static String contentDbPassword;
	public static String contentDbDriver;

	/**
	 * Properties.load accepts key=value or key:value lines, with # or ! comments. Any failure,
	 * such as a missing file, takes the catch below, which ends the JVM with status 0.
	 */
	public static void loadSettings(String filePath){
		try{
			configPath=filePath;

			settings=new Properties();

			InputStream in=new FileInputStream(configPath);

			settings.load(in);

			in.close();

		}
		catch(Exception e){

			// LogManager.logServer does nothing unless the server log is open, so a failure this
			// early may leave no log line at all.
			LogManager.logServer("SERVER EXIT LOADING "+configPath);

			LogManager.closeServerLog();
			LogManager.closeClientLog();
			LogManager.closeDbAndDefault();

			System.exit(0);
		}
	}

	/**
	 * A missing key is turned into a NullPointerException so it takes the same exit path as an
	 * uninitialised table. A key present with an empty value is returned as is and does not exit.
	 */
	public static String getString(String key){

		try{
			String lastValue=settings.getProperty(key);

			if(lastValue ==null){
				throw new NullPointerException();
			}

			return lastValue;
		}
		catch(Exception e){
			// The message goes to standard output first, because the server log may not be open
			// yet.
			System.out.println("SERVER EXIT LOADING SETTINGS STRING "+key+" : "+e.toString());

			LogManager.logServer("SERVER EXIT LOADING SETTINGS STRING "+key+" : "+e.toString());
			LogManager.closeServerLog();
			LogManager.closeClientLog();
			LogManager.closeDbAndDefault();

			System.exit(0);

			// Never reached, because System.exit does not return. It is here only because the
			// method must return a value.
			return null;
		}
	}

	/**
	 * Returns null both for a missing key and when loadSettings has not run yet, so callers cannot
	 * tell the two apart.
	 */
	public static String getStringOrNull(String key){
		try{

                    return settings.getProperty(key);

		}
		catch(Exception e){

			return null;
		}
	}


	/**
	 * Integer.parseInt reads base-10 text only. A value of 30 gives 30, while 30.5, 0x1E or a
	 * missing key (parseInt of null) throws and ends the process through the same log-and-exit
	 * path as getString.
	 */
	public static int getInt(String key){

		try{
			String lastValue=settings.getProperty(key);

			return Integer.parseInt(lastValue);
		}
		catch(Exception e){
			System.out.println("SERVER EXIT LOADING SETTINGS INT "+key+" : "+e.toString());
                            
			LogManager.logServer("SERVER EXIT LOADING SETTINGS INT "+key+" : "+e.toString());
			LogManager.closeServerLog();
			LogManager.closeClientLog();
			LogManager.closeDbAndDefault();

			System.exit(0);

			return 0;
		}

	}

	/**
	 * Any failure returns -1, so a stored value of -1 looks the same as a missing or malformed
	 * key.
	 */
	public static int getIntOrMinusOne(String key){

		try{
			String lastValue=settings.getProperty(key);

			return Integer.parseInt(lastValue);
		}
		catch(Exception e){
			return -1;
		}

	}

	/**
	 * Falls back to the given value when the key is missing, the text is unparsable or the table
	 * is still null. For example, a value of abc with a default of 10 returns 10.
	 */
	public static int getIntOrDefault(String key,int value){
		try{
			String lastValue=settings.getProperty(key);

			return Integer.parseInt(lastValue);
		}
		catch(Exception e){
			return value;
		}
	}

	/**
	 * Long.parseLong accepts values beyond the int range, up to 9223372036854775807. Failures take
	 * the same log-and-exit path as getInt.
	 */
	private static long getLong(String key){

		try{
			String lastValue=settings.getProperty(key);        		

			return Long.parseLong(lastValue);
		}
		catch(Exception e){
			System.out.println("SERVER EXIT LOADING SETTINGS INT "+key+" : "+e.toString());

			LogManager.logServer("SERVER EXIT LOADING SETTINGS INT "+key+" : "+e.toString());
			LogManager.closeServerLog();
			LogManager.closeClientLog();
			LogManager.closeDbAndDefault();

			System.exit(0);

			return 0;
		}

	  
	}

	/**
	 * Changes only the in-memory table; the file stays as it is until saveSettings runs. There is
	 * no catch here. A null key or value makes Properties throw NullPointerException to the
	 * caller, and the same happens before loadSettings while settings is null.
	 */
	public static void setSetting(String key,String val){
		settings.setProperty(key, val);
	}

	/**
	 * Opening the output stream empties the file before store writes it. store adds the header and
	 * a timestamp comment and keeps neither the file's earlier comments nor its key order. The
	 * finally closes the file even when store fails, and any error here is swallowed.
	 */
	public static void saveSettings(){

		try{
			OutputStream out=new FileOutputStream(configPath);

			try{
				settings.store(out, "Server Configurations. Do not change manually");
			}
			finally{
				out.close();
			}

			// Reloading replaces the table with what was just written. If the file cannot be read
			// back, loadSettings ends the process.
			loadSettings(configPath);
		}
		catch(Exception e){}
	}
        
         /**
          * Synchronized on the class, so two threads never receive the same number. The first call
          * returns 1, then 2, 3 and so on.
          */
         public static synchronized long nextSequence(){ 
            sequenceCounter++;
            
            return sequenceCounter; 
         }

}
