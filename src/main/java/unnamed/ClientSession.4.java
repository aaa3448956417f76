package unnamed;

import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

public class ClientSession implements Serializable {
	private int errorCount = 0;
	private int errorCount2 = 0;
	private int maxRetries = 10;
	
	private SimpleDateFormat dateFormat, timeFormat;

	public String exchangeCode = null;
	public int decimalFactor = 1;
	public ClientStats snapshot = null;
	
	private Hashtable<String, StockQuote> stocks;
	private Hashtable<String, InvestorFlow> investors;
	private Hashtable<String, OrderData> optionMap;
	private Hashtable<String, OrderStore> depthLists;
	
	private Hashtable<String, StockQuote> stockCache;
	private Hashtable<String, MarketQuote> indices;
	private Hashtable<String, MarketQuote> indexCache;
	private Hashtable<String, InvestorFlow> investorCache;
	private Hashtable<String, ExchangeMessage> optionListsByCode;
	private Hashtable<String, ArrayList> listsByCode;
	public Hashtable<String, CodedRecord> markets;
	
	private Hashtable<String, ArrayList> orderBooks;
	private Hashtable<String, ArrayList> investorLists;
	private Hashtable<String, MarketStats> ohlcBars;
	private Hashtable<String, MarketStats> ohlcCache;
	
	private List allTrades;

	private PagedStore dispatcher;
	
	private transient ArrayList<BibliographicRecord> announcements = new ArrayList<BibliographicRecord>();
	private transient ArrayList<BibliographicRecord> pendingAnnouncements = new ArrayList<BibliographicRecord>();
	public long announcementsEnLength = 0;
	public long announcementsArLength = 0;

	private long barSequence = 0;

	private long elapsedTime = 0;

	private long highestSeqV = 0;

	private long lastCheckTime = 0;
	
	private boolean fetchEnabled = true;
	private boolean alertsEnabled = true;
	private boolean cacheEnabled = true;
	private boolean liveMode = true;
	private boolean ready = true;
	private boolean loaded = false;
	
	private int announcementSeq = 0;
	private int failureCount = 0;
	
	private transient DataCache dataCache = null;

	public transient byte[] historyZip = null;
	public transient byte[] recentHistoryZip = null;
	public transient byte[] stockMasterZip = null;
	public transient byte[] cashFlowZip = null;
	public transient byte[] cashFlowSummaryZip = null;
	public transient byte[] avgIntradayVolumeZip = null;
	public transient byte[] symbolHistoryZip = null;
	public double stockMasterVersion = 0.0;
	
	private boolean includeHeaders = true;
	
	public ArrayList<StockQuote> gainers = new ArrayList<StockQuote>();
	public ArrayList<StockQuote> gainersByY = new ArrayList<StockQuote>();
	public ArrayList<StockQuote> mostActive = new ArrayList<StockQuote>();
	public ArrayList<StockQuote> losersByY = new ArrayList<StockQuote>();
	public ArrayList<StockQuote> topValue = new ArrayList<StockQuote>();
	public ArrayList<StockQuote> rankLeaders = new ArrayList<StockQuote>();
	
	public transient byte[] payload = null;
	
	private Hashtable<String, Double> priceMap = new Hashtable<String, Double>();

	private final void writeMarketStatusToDB(int marketStage, String date, String time) {
		int retries = 0;
		if ((date == null)) {
			return;
		}
		if ((ServerConfig.lastErrorCode == ServerConfig.codeLength || ServerConfig.lastErrorCode == ServerConfig.codeOffset || ServerConfig.lastErrorCode == ServerConfig.seedValue) && (ServerConfig.portNumber == 3 || ServerConfig.portNumber == 9)) {
			LogManager.logServer("WriteMarketStatusToDB: " + exchangeCode + " " + marketStage + " " + date);
			DbConnector con = AppConfig.getInstance().getListener().getDbConnection();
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
					if (ServerConfig.portNumber == 3) {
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
		if (ServerConfig.portNumber == 3 || ServerConfig.portNumber == 9) {
			LogManager.logServer("" + exchangeCode);
			DbConnector con = AppConfig.getInstance().getListener().getDbConnection();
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
					if (ServerConfig.portNumber == 3) {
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
			Security systemEntry = null;
			
			for (Enumeration e = this.stocks.elements(); e.hasMoreElements();) {
				systemEntry = (Security) e.nextElement();
				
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
		Security contents = null;
		long startTime = System.currentTimeMillis();

		while (readEnum.hasMoreElements()) {
			contents = (Security) readEnum.nextElement();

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
		
		IndexQuote quoteRecord = null;
		InvestorQuote deltaRecord = null;
		Security systemEntry = null;
		ClientStats statRecord = null;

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
					systemEntry = (Security) itemStocks.nextElement();

					if (systemEntry == null)
						continue;

					systemEntry.resetValues();

					if (ServerConfig.portNumber != 20) {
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
					quoteRecord = (IndexQuote) itemIndicies.nextElement();
					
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
					deltaRecord = (InvestorQuote) itemInvestors.nextElement();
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
					statRecord = (ClientStats) itemMarkets.nextElement();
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
				Security systemEntry = (Security) itemStocks.nextElement();

				if (systemEntry == null)
					continue;

				systemEntry.resetSession();
				String message = systemEntry.getSnapshot(null, 3, ServerConfig.snapshotFormat, false);
				if (message != null) {
					forcePostEvent(3, exchangeCode, systemEntry.symbol, message, 0, systemEntry.marketId, systemEntry.instrumentType);
				}
			}

			Enumeration itemIndicies = indices.elements();
			while (itemIndicies.hasMoreElements()) {
				IndexQuote quoteRecord = (IndexQuote) itemIndicies.nextElement();

				if (quoteRecord == null)
					continue;

				quoteRecord.resetSession();
				String message = quoteRecord.getSnapshot(4, null, ServerConfig.snapshotFormat, false);
				if (message != null) {
					forcePostEvent(4, exchangeCode, quoteRecord.indexCode, message, 0, null, 7);
				}
			}

			Enumeration itemInvestors = investors.elements();
			while (itemInvestors.hasMoreElements()) {
				InvestorQuote deltaRecord = (InvestorQuote) itemInvestors.nextElement();

				if (deltaRecord == null)
					continue;

				deltaRecord.reset();
				String message = deltaRecord.getSnapshot((InvestorQuote) null);
				if (message != null) {
					forcePostEvent(22, exchangeCode, deltaRecord.investorCode, message, 0, null, 44);
				}
			}

			Enumeration itemOptions = this.optionMap.elements();
			while (itemOptions.hasMoreElements()) {
				OptionData optionRecord = (OptionData) itemOptions.nextElement();

				if (optionRecord == null)
					continue;

				optionRecord.reset();
				String message = optionRecord.getSnapshot(null, ServerConfig.snapshotFormat, false);
				if (message != null) {
					forcePostEvent(17, exchangeCode, optionRecord.optionCode, message, 0, null, 10);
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

	public void updateMarketTotals(ClientStats market) {
		market.totalTrades = 0;
		market.totalVolume = 0;
		market.totalTurnover = 0.0;

		Enumeration readEnum = stocks.elements();
		while (readEnum.hasMoreElements()) {
			Security contents = (Security) readEnum.nextElement();

			if (contents == null)
				continue;

			if (contents.volume > 0) {
				market.totalVolume += contents.volume;
			}
			if (contents.turnover > 0.0) {
				market.totalTurnover += contents.turnover;
			}
			if (contents.trades > 0) {
				market.totalTrades += contents.trades;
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
		dataCache = new DataCache(exchangeCode, includeHeaders);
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

	public DataCache getDataCache() {
		return dataCache;
	}

	private final void sendServerRequests() {
		loaded = true;

		if (ServerConfig.encryptionEnabled && ServerConfig.portNumber != 9) {
			String serverRequest = "";
			String request = "";
			
			if ((stockMasterZip != null) && (stockMasterVersion != 0)) {
				request = "" + exchangeCode + "" + stockMasterVersion;
			} else {
				request = "" + exchangeCode + "" + "0";
			}

			serverRequest = request;
			
			QueueRegistry.getClientQueue().add(serverRequest);

			request = null;
			serverRequest = null;
			
			List languageList = MarketDataStore.getInstance().getLanguageList();
			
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
		} else if (ServerConfig.encryptionEnabled && ServerConfig.portNumber == 9) {
			String serverRequest = "";
			
			if (ServerConfig.pendingUpdate) {
				String request = "";
				
				if ((stockMasterZip != null) && (stockMasterVersion != 0)) {
					request = "" + exchangeCode + "" + stockMasterVersion;
				} else {
					request = "" + exchangeCode + "" + "0";
				}

				serverRequest = request;
				LogManager.logServer("<ExchangeDataStore> Requesting Symbol Master file; " + exchangeCode
						+ ", Current Version = " + stockMasterVersion);
				QueueRegistry.getClientQueue().add(serverRequest);
				
				serverRequest = null;
				request = null;
			}
		} else if (ServerConfig.portNumber == 3) {
			ServerChannel messageQueue = QueueRegistry.getQueue(exchangeCode);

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

				if (ServerConfig.portNumber == 9) {
					request = "" + exchangeCode + "" + highestSeqV;
					QueueRegistry.getSessionQueue().add(request);
				}

				request = null;
			}
		}
	}

	public void requestUpdate() {
		if (ServerConfig.portNumber == 5) {
			loadHistoryFromDb();
		} else if (ServerConfig.encryptionEnabled && ServerConfig.portNumber != 9) {
			loadHistory(exchangeCode);
		}
	}
}
