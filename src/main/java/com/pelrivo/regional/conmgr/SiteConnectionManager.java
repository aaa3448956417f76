package com.pelrivo.regional.conmgr;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Hashtable;

import unnamed.AppConfig;
import unnamed.ClientConnection;
import unnamed.ClientKiller;
import unnamed.ClientRequestHandler;
import unnamed.ConnectionAcceptor;
import unnamed.ConsoleListener;
import unnamed.FileDownloader;
import unnamed.FileRequestProcessor;
import unnamed.FrameProcessor;
import unnamed.ItemRecord;
import unnamed.LogManager;
import unnamed.MainFrame;
import unnamed.MarketDataCache;
import unnamed.MessagePusher;
import unnamed.MessageQueue2;
import unnamed.NetMonClient;
import unnamed.QueueRegistry;
import unnamed.RemoteConsoleListener;
import unnamed.RestartTimer;
import unnamed.ServerConfig;
import unnamed.ServerConnector;
import unnamed.TextBuffer;
import unnamed.TradeFileManager;

public class SiteConnectionManager extends ClientRequestHandler {

	private int videoPort = 0;
	private int replayPort = 0;
	
	public SiteConnectionManager() {
		super();
		AppConfig.buildDate = "2009-05-15";
		AppConfig.version = "9.00.006";
		AppConfig.loadBuildInfo();
		loadSettings();
		startServices();
	}
	
	private final void loadSettings() {
		ServerConfig.serverType = 8;
		ServerConfig.protocolVersion = AppConfig.version ;
		AppConfig.getInstance().setListener(this);
		registerShutdownHook();
		if (System.getProperty("LinuxServer") != null) {
			ServerConfig.headlessMode = 1;
			if (System.getProperty("RedirectOut") != null) {
				try {
					PrintStream stream = new PrintStream(new FileOutputStream("cm.out"));
					System.setOut(stream);
					System.setErr(stream);
				} catch (Exception e) {}
			}
			ServerConfig.connected = true;
		}
		ServerConfig.loadSettings("./config/scm.ini");
		new LogManager(false);
		LogManager.openServerLog("SCM");
		LogManager.openClientLog("SCM");
		LogManager.openFileLog("SCM");
		ServerConfig.cmId = ServerConfig.getString("CM_ID");
		this.videoPort = 9006;
		this.replayPort = 9005;
		ServerConfig.upHour = ServerConfig.getInt("UP_HOUR");
		ServerConfig.downHour = ServerConfig.getInt("DOWN_HOUR");
		ServerConfig.downMinute = ServerConfig.getInt("DOWN_MINUTES");
		ServerConfig.upMinute = ServerConfig.getInt("UP_MINUTES");
		ServerConfig.outQueueWaitLimit = 5000;
		ServerConfig.outQueueLimit = 15000;
		ServerConfig.criticalPeriodEnabled = (ServerConfig.getIntOrMinusOne("CRTICAL_PERIOD_STATUS") == 1);
		if (ServerConfig.criticalPeriodEnabled) {
			ServerConfig.criticalPeriodStartHour = ServerConfig.getInt("CRTICAL_PERIOD_START_HOUR");
			ServerConfig.criticalPeriodStartMinute = ServerConfig.getInt("CRTICAL_PERIOD_START_MINUTES");
			ServerConfig.criticalPeriodEndHour = ServerConfig.getInt("CRTICAL_PERIOD_END_HOUR");
			ServerConfig.criticalPeriodEndMinute = ServerConfig.getInt("CRTICAL_PERIOD_END_MINUTES");
		}
		ServerConfig.serverTimeoutMs = ServerConfig.getIntOrMinusOne("SERVER_TIME_OUT") * 1000;
		ServerConfig.clientTimeoutMs = ServerConfig.getIntOrMinusOne("CLIENT_TIME_OUT") * 1000;
		if (ServerConfig.serverTimeoutMs <= 0) {
			ServerConfig.serverTimeoutMs = 60000;
		}
		if (ServerConfig.clientTimeoutMs <= 0) {
			ServerConfig.clientTimeoutMs = 30000;
		}
		ServerConfig.ohlcFileCount = ServerConfig.getInt("NO_OF_OHLC_FILES");
		ServerConfig.clientsLimit = ServerConfig.getIntOrMinusOne("CLIENTS_LIMIT");
		if (ServerConfig.clientsLimit < 0) {
			ServerConfig.clientsLimit = 1000;
		}
		ServerConfig.netMonEnabled = (ServerConfig.getInt("NET_MON_ENABLED") == 1);
		ServerConfig.dataCompressionEnabled = (ServerConfig.getInt("DATA_COMPRESSION_ENABLED") == 1);
		if (ServerConfig.dataCompressionEnabled) {
			ServerConfig.maxCompressedBufferSize = ServerConfig.getInt("MAX_COMPRESSED_BUFFER_SIZE");
			ServerConfig.maxCollectingFrames = ServerConfig.getInt("MAX_COLLECTING_FRAMES");
		}
		ServerConfig.defaultExchange = ServerConfig.getString("DEFAULT_EXCHANGE");
		ServerConfig.validateInput = false;
		ServerConfig.includeKeyFields = false;
		ServerConfig.encryptionEnabled = true;
		ServerConfig.localAuthServerEnabled = (ServerConfig.getIntOrMinusOne("CONNECTED_TO_LOCAL_AUTH_SERVER") == 1);
		ServerConfig.connectedToLocalAnalyzer = (ServerConfig.getIntOrMinusOne("CONNECTED_TO_LOCAL_ANALYZER") == 1);
		ServerConfig.connectedToLocalDataManager = (ServerConfig.getIntOrMinusOne("CONNECTED_TO_LOCAL_DATAMANAGER") == 1);
		ServerConfig.connectedToSecondaryScm = (ServerConfig.getIntOrMinusOne("CONNECTED_TO_SEC_SCM") == 1);
		if (ServerConfig.connectedToLocalAnalyzer || ServerConfig.connectedToLocalDataManager) {
			exchangeNames = new ArrayList();
			exchangeQueues = new Hashtable();
		}
		ServerConfig.minPrimeVersion = ServerConfig.getString("SUBS_BASED_SCMS_START_WITH");
		ServerConfig.secondarySymbolDrivenCmIp = ServerConfig.getString("IP_SECONDARY_SYMBOL_DRIVEN_CM");
		ServerConfig.secondaryContentProviderCmIp = ServerConfig.getString("IP_SECONDARY_CONTENT_PROVIDER_CM");
		ServerConfig.regionalContentProviderCmIp = ServerConfig.getString("IP_REGIONAL_CONTENT_PROVIDER_CM");
		ServerConfig.globalNewsContentProviderCmIp = ServerConfig.getString("IP_GLOBAL_NEWS_CONTENT_PROVIDER_CM");
		ServerConfig.priceDepthLimit = (byte)ServerConfig.getIntOrDefault("MARKET_DEPTH_BY_PRICE_UPPER_LIMIT", 5);
		ServerConfig.orderDepthLimit = (byte)ServerConfig.getIntOrDefault("MARKET_DEPTH_BY_ORDER_UPPER_LIMIT", 10);
		ServerConfig.oddLotDepthLimit = (byte)ServerConfig.getIntOrDefault("MARKET_DEPTH_BY_ORDER_ODDLOT_UPPER_LIMIT", 5);
		ServerConfig.specialOrderDepthLimit = (byte)ServerConfig.getIntOrDefault("MARKET_DEPTH_BY_SPECIAL_ORDER_UPPER_LIMIT", 10);
		ServerConfig.fileDownloadDuringSession = (ServerConfig.getIntOrMinusOne("ENABLE_FILE_DOWNLOAD_DURING_SESSION") == 1);
		if (!ServerConfig.fileDownloadDuringSession) {
			ServerConfig.sessionCheckExchange = ServerConfig.getString("MAIN_EXCHANGE_FOR_SESSION_CHECK").toUpperCase();
		}
		System.out.println("Settings.MARKET_DEPTH_BY_PRICE_UPPER_LIMIT = " + ServerConfig.priceDepthLimit);
		MarketDataCache.getInstance().setFullOrderBookExchanges(ServerConfig.getString("FULL_ORDERBOOK_BASED_EXCHANGES"));
		MarketDataCache.getInstance().loadDataStoresFromFile();
	}
	
	private final void startServices() {
		int number = 0;
		LogManager.logServer("<SCM>--------------------------------------------------------------------  ");
		LogManager.logServer("<SCM> Server ID [" + ServerConfig.cmId + "] Version " + AppConfig.version + " build on " + AppConfig.buildDate + "\t\t");
		LogManager.logServer("<SCM>--------------------------------------------------------------------  ");
		TradeFileManager.getInstance().refresh();
		if (ServerConfig.netMonEnabled) {
			NetMonClient.getInstance().initialize("CM");
		}
		new ConnectionAcceptor(this.videoPort, "REAL_TIME_SERVER", 1);
		new ConnectionAcceptor(this.replayPort, "BACK_LOG_SERVER", 2);
		new ClientKiller();
		new MessagePusher();
		if (ServerConfig.connectedToLocalAnalyzer || ServerConfig.connectedToLocalDataManager) {
			number = ServerConfig.getInt("EXCHANGE_CONNECTIONS");
			AppConfig.getInstance().connections = new ServerConnector[number];
			for (int index = 0; index < number; index++) {
				AppConfig.getInstance().connections[index] =
					new ServerConnector(
							ServerConfig.getString(new StringBuilder("EXCHANGE_IP_").append(index).toString()).split(","), //$NON-NLS-1$
							ServerConfig.getInt(new StringBuilder("EXCHANGE_PORT_").append(index).toString()), //$NON-NLS-1$
							ServerConfig.getString(new StringBuilder("EXCHANGE_DESC_").append(index).toString()), //$NON-NLS-1$
							ServerConfig.clientTimeoutMs,
							1,
							registerExchanges(ServerConfig.getString(new StringBuilder("EXCHANGE_").append(index).toString()),true), //$NON-NLS-1$
							ServerConfig.getString(new StringBuilder("EXCHANGE_").append(index).toString())); //$NON-NLS-1$
			}
		}
		AppConfig.getInstance().quoteConnection =
			 new ServerConnector(
					 ServerConfig.getString("SERVER_IP").split(","),
					 this.videoPort,
					 "CM-R",
					 ServerConfig.serverTimeoutMs,
					 1,
					 null,
					 buildExchangePrefs("REALTIME")); //$NON-NLS-1$
		AppConfig.getInstance().tradeConnection =
			new ServerConnector(
					ServerConfig.getString("SERVER_IP").split(","),
					this.replayPort,
					"CM-B",
					ServerConfig.serverTimeoutMs,
					2,
					null); //$NON-NLS-1$
		if (ServerConfig.localAuthServerEnabled) {
			AppConfig.getInstance().newsConnection =
				new ServerConnector(
						ServerConfig.getString("AUTH_SERVER_IP").split(","),
						ServerConfig.authServerPort,
						"AUTH",
						ServerConfig.serverTimeoutMs,
						4,
						null); //$NON-NLS-1$
		}
		if (ServerConfig.connectedToSecondaryScm) {
			AppConfig.getInstance().backupConnection =
				new ServerConnector(
						ServerConfig.getString("SEC_SERVER_IP").split(","),
						this.videoPort,
						"CM-R-SEC",
						ServerConfig.serverTimeoutMs,
						1,
						null,
						buildExchangePrefs("SEC_REALTIME"),true); //$NON-NLS-1$
			AppConfig.getInstance().monitorConnection =
				new ServerConnector(
						ServerConfig.getString("SEC_SERVER_IP").split(","),
						this.replayPort,
						"CM-B-SEC",
						ServerConfig.serverTimeoutMs,
						2,
						null,true); //$NON-NLS-1$
		}
		if (ServerConfig.headlessMode == 0) {
			if (ServerConfig.connectedToLocalAnalyzer || ServerConfig.connectedToLocalDataManager) {
				new MainFrame(number);
			} else {
				new MainFrame();
			}
		}
		MarketDataCache.getInstance().loadFromDatabase();
		new FrameProcessor();
		new ConsoleListener();
		new RestartTimer();
		FileDownloader.getInstance();
		FileRequestProcessor.getInstance();
		new RemoteConsoleListener(ServerConfig.monitorPort, ServerConfig.clientTimeoutMs, true);
	}
	
	public static void main(String args[]) {
		new SiteConnectionManager();
	}
	
	@Override
	public String createTimestampToken() {
		if (!ServerConfig.connectedToLocalDataManager && ServerConfig.directExchangeConnected) {
			return new StringBuilder()
				.append("20\u0002").append(ServerConfig.cmId)
				.append("\u001c").append(22)
				.append("\u0002").append(ServerConfig.userId)
				.append("\u001c").append(23)
				.append("\u0002").append(ServerConfig.protocolVersion)
				.append("\u001c").append(24)
				.append("\u0002").append(8)
				.append("\u001c").append(25)
				.append("\u0002").append("SCM")
				.append("\u001c").append(33)
				.append("\u0002").append(ServerConfig.directExchangeList)
				.toString();
		} else {
			return new StringBuilder()
				.append("20\u0002").append(ServerConfig.cmId)
				.append("\u001c").append(22)
				.append("\u0002").append(ServerConfig.userId)
				.append("\u001c").append(23)
				.append("\u0002").append(ServerConfig.protocolVersion)
				.append("\u001c").append(24)
				.append("\u0002").append(8)
				.append("\u001c").append(25)
				.append("\u0002").append("SCM")
				.toString();
		}
	}
	
	@Override
	public String getUserIdRequest() {
		return new StringBuilder()
			.append("20\u0002").append(ServerConfig.cmId)
			.append("\u001c").append(22)
			.append("\u0002").append(ServerConfig.userId)
			.append("\u001c").append(23)
			.append("\u0002").append(ServerConfig.protocolVersion)
			.append("\u001c").append(24)
			.append("\u0002").append(6)
			.append("\u001c").append(25)
			.append("\u0002").append("SCM")
			.toString();
	}
	
	@Override
	public String getUserIdMessage() {
		return new StringBuilder()
			.append("22\u0002").append(ServerConfig.userId)
			.append("\u001c").append(24).append("\u0002").append(8)
			.toString();
	}
	
	private static void registerShutdownHook() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				MarketDataCache.getInstance().saveDataStoresToFile();
				int total = 0;
				try {
					for (total = 0; total < 10; total++) { //Thread.sleep for 10 secs
						System.out.print("."); //$NON-NLS-1$
						Thread.sleep(1000);
					}
				} catch (Exception exc) {
				}
				if (ServerConfig.updateOnExit) {
					AppConfig.launchUpdater();
				}
				if (ServerConfig.restartOnExit) {
					AppConfig.launchApplication();
					ServerConfig.restartOnExit = false;
				}
			}
		};
		Runtime.getRuntime().addShutdownHook(thread);
	}
	
	// Forwards the record to the client when the client holds a matching key or subscription.
	@Override
	public void routePacket(ClientConnection handler, ItemRecord record) {
		try {
			if (handler.getClientType() == 8) {
				if (handler.keyTable == null) {
					handler.enqueueOutput(record.venue);
					return;
				}
				if (record.kind != 1 && record.kind != 77 && record.kind != 11) {
					if (handler.keyTable.get(record.title) != null) {
						if (handler.subscriptionBased) {
							switch (record.kind) {
								case 2: {
									TextBuffer exchangeKey = new TextBuffer();
									exchangeKey.append(Byte.valueOf((byte) 1));
									exchangeKey.append("\u0019");
									exchangeKey.append(record.title);
									TextBuffer symbolKey = new TextBuffer();
									symbolKey.append(Integer.valueOf(record.kind));
									symbolKey.append("\u0019");
									symbolKey.append(record.title);
									symbolKey.append("\u0019");
									symbolKey.append(record.subtitle);
									if (handler.hasKey(exchangeKey.toString())) {
										handler.enqueueOutput(record.venue);
									} else {
										if (handler.hasSubscription(symbolKey.toString())) {
											handler.enqueueOutput(record.venue);
										}
									}
									exchangeKey = null;
									symbolKey = null;
									return;
								}
								case 7:
								case 8:
								case 9:
								case 21: {
									TextBuffer compKey = new TextBuffer();
									compKey.append(Integer.valueOf(record.kind));
									compKey.append("\u0019");
									compKey.append(record.title);
									compKey.append("\u0019");
									compKey.append(record.subtitle);
									if (handler.hasSubscription(compKey.toString())) {
										handler.enqueueOutput(record.venue);
									}
									compKey = null;
									return;
								}
								default:
									handler.enqueueOutput(record.venue);
									return;
							}
						}
						if (MarketDataCache.getInstance().isDefaultExchange(record.title)) {
							handler.enqueueOutput(record.venue);
							return;
						}
						switch (record.kind) {
							case 2: {
								if (ServerConfig.dirtyFlag) {
									return;
								}
								TextBuffer exchangeKey = new TextBuffer();
								exchangeKey.append(Byte.valueOf((byte) 1));
								exchangeKey.append("\u0019");
								exchangeKey.append(record.title);
								TextBuffer symbolKey = new TextBuffer();
								symbolKey.append(Integer.valueOf(record.kind));
								symbolKey.append("\u0019");
								symbolKey.append(record.title);
								symbolKey.append("\u0019");
								symbolKey.append(record.subtitle);
								TextBuffer pageKey = new TextBuffer();
								pageKey.append(Integer.valueOf(record.kind));
								pageKey.append("\u0019");
								pageKey.append(record.title);
								pageKey.append("\u0019");
								pageKey.append(record.subtitle);
								pageKey.append("\u0019");
								pageKey.append(Integer.valueOf(record.startPage));
								if (handler.hasKey(exchangeKey.toString())) {
									handler.enqueueOutput(record.venue);
								} else {
									if (handler.hasSubscription(symbolKey.toString())) {
										handler.enqueueOutput(record.venue);
									} else {
										if (handler.hasSubscription(pageKey.toString())) {
											handler.enqueueOutput(record.venue);
										}
									}
								}
								exchangeKey = null;
								symbolKey = null;
								pageKey = null;
								return;
							}
							case 3:
							case 4:
							case 22: {
								TextBuffer exchangeKey = new TextBuffer();
								exchangeKey.append(Byte.valueOf((byte) 28));
								exchangeKey.append("\u0019");
								exchangeKey.append(record.title);
								TextBuffer symbolKey = new TextBuffer();
								symbolKey.append(Integer.valueOf(record.kind));
								symbolKey.append("\u0019");
								symbolKey.append(record.title);
								symbolKey.append("\u0019");
								symbolKey.append(record.subtitle);
								TextBuffer pageKey = new TextBuffer();
								pageKey.append(Integer.valueOf(record.kind));
								pageKey.append("\u0019");
								pageKey.append(record.title);
								pageKey.append("\u0019");
								pageKey.append(record.subtitle);
								pageKey.append("\u0019");
								pageKey.append(Integer.valueOf(record.startPage));
								TextBuffer editionKey = new TextBuffer();
								editionKey.append(Integer.valueOf(record.kind));
								editionKey.append("\u0019");
								editionKey.append(record.title);
								editionKey.append("\u0019");
								editionKey.append(record.subtitle);
								editionKey.append("\u0019");
								editionKey.append(Integer.valueOf(record.startPage));
								editionKey.append("\u0019");
								editionKey.append(record.edition);
								if (handler.hasKey(exchangeKey.toString())) {
									handler.enqueueOutput(record.venue);
								} else {
									if (handler.hasSubscription(symbolKey.toString())) {
										handler.enqueueOutput(record.venue);
									} else {
										if (handler.hasSubscription(pageKey.toString()) && record.edition == null) {
											handler.enqueueOutput(record.venue);
										} else {
											if (handler.hasSubscription(editionKey.toString())) {
												handler.enqueueOutput(record.venue);
											}
										}
									}
								}
								exchangeKey = null;
								symbolKey = null;
								pageKey = null;
								editionKey = null;
								return;
							}
							case 5: {
								TextBuffer exchangeKey = new TextBuffer();
								exchangeKey.append(Byte.valueOf((byte) 28));
								exchangeKey.append("\u0019");
								exchangeKey.append(record.title);
								TextBuffer typeKey = new TextBuffer();
								typeKey.append(Integer.valueOf(record.kind));
								typeKey.append("\u0019");
								typeKey.append(record.title);
								if (handler.hasKey(exchangeKey.toString())) {
									handler.enqueueOutput(record.venue);
								} else {
									if (handler.hasSubscription(typeKey.toString())) {
										handler.enqueueOutput(record.venue);
									}
								}
								exchangeKey = null;
								typeKey = null;
								return;
							}
							case 6: {
								TextBuffer exchangeKey = new TextBuffer();
								exchangeKey.append(Byte.valueOf((byte) 17));
								exchangeKey.append("\u0019");
								exchangeKey.append(record.title);
								TextBuffer symbolKey = new TextBuffer();
								symbolKey.append(Integer.valueOf(record.kind));
								symbolKey.append("\u0019");
								symbolKey.append(record.title);
								symbolKey.append("\u0019");
								symbolKey.append(record.subtitle);
								TextBuffer pageKey = new TextBuffer();
								pageKey.append(Integer.valueOf(record.kind));
								pageKey.append("\u0019");
								pageKey.append(record.title);
								pageKey.append("\u0019");
								pageKey.append(record.subtitle);
								pageKey.append("\u0019");
								pageKey.append(Integer.valueOf(record.startPage));
								if (handler.hasKey(exchangeKey.toString())) {
									handler.enqueueOutput(record.venue);
								} else {
									if (handler.hasSubscription(symbolKey.toString())) {
										handler.enqueueOutput(record.venue);
									} else {
										if (handler.hasSubscription(pageKey.toString())) {
											handler.enqueueOutput(record.venue);
										}
									}
								}
								exchangeKey = null;
								symbolKey = null;
								return;
							}
							case 7:
							case 8:
							case 9:
							case 21: {
								TextBuffer statsKey01 = new TextBuffer();
								statsKey01.append(Integer.valueOf(record.kind));
								statsKey01.append("\u0019");
								statsKey01.append(record.title);
								statsKey01.append("\u0019");
								statsKey01.append(record.subtitle);
								TextBuffer statsKey02 = new TextBuffer();
								statsKey02.append(Integer.valueOf(record.kind));
								statsKey02.append("\u0019");
								statsKey02.append(record.title);
								statsKey02.append("\u0019");
								statsKey02.append(record.subtitle);
								statsKey02.append("\u0019");
								statsKey02.append(Integer.valueOf(record.startPage));
								if (handler.hasSubscription(statsKey01.toString())) {
									handler.enqueueOutput(record.venue);
								} else {
									if (handler.hasSubscription(statsKey02.toString())) {
										handler.enqueueOutput(record.venue);
									}
								}
								statsKey01 = null;
								statsKey02 = null;
								return;
							}
							case 110: {
								TextBuffer indicekey = new TextBuffer();
								indicekey.append(Integer.valueOf(record.kind));
								indicekey.append("\u0019");
								indicekey.append(record.title);
								indicekey.append("\u0019");
								indicekey.append(record.subtitle);
								indicekey.append("\u0019");
								indicekey.append(Integer.valueOf(record.startPage));
								if (handler.hasSubscription(indicekey.toString())) {
									handler.enqueueOutput(record.venue);
								}
								indicekey = null;
								return;
							}
							case 111: {
								TextBuffer freqKey = new TextBuffer();
								freqKey.append(Integer.valueOf(record.kind));
								freqKey.append("\u0019");
								freqKey.append(record.title);
								freqKey.append("\u0019");
								freqKey.append(record.subtitle);
								TextBuffer freqKeyWithTime = new TextBuffer();
								freqKeyWithTime.append(Integer.valueOf(record.kind));
								freqKeyWithTime.append("\u0019");
								freqKeyWithTime.append(record.title);
								freqKeyWithTime.append("\u0019");
								freqKeyWithTime.append(record.subtitle);
								freqKeyWithTime.append("\u0019");
								freqKeyWithTime.append(Integer.valueOf(record.startPage));
								if (handler.hasSubscription(freqKey.toString())) {
									handler.enqueueOutput(record.venue);
								} else {
									if (handler.hasSubscription(freqKeyWithTime.toString())) {
										handler.enqueueOutput(record.venue);
									}
								}
								freqKey = null;
								freqKeyWithTime = null;
								return;
							}
							case 112: {
								TextBuffer priceKey = new TextBuffer();
								priceKey.append(Integer.valueOf(record.kind));
								priceKey.append("\u0019");
								priceKey.append(record.title);
								priceKey.append("\u0019");
								priceKey.append(record.subtitle);
								priceKey.append("\u0019");
								priceKey.append(Integer.valueOf(record.startPage));
								priceKey.append("\u0019");
								priceKey.append(Integer.valueOf(record.endPage));
								priceKey.append("\u0019");
								priceKey.append(Integer.valueOf(record.volume));
								priceKey.append("\u0019");
								priceKey.append(record.series);
								if (handler.hasSubscription(priceKey.toString())) {
									handler.enqueueOutput(record.venue);
									handler.frameTable.remove(priceKey.toString());
									System.out.println("<CM> Option Response Sent to " + handler.userName); //$NON-NLS-1$
								}
								priceKey = null;
								return;
							}
							case 216: {
								TextBuffer topKey = new TextBuffer();
								topKey.append(Integer.valueOf(record.kind));
								topKey.append("\u0019");
								topKey.append(record.title);
								topKey.append("\u0019");
								topKey.append(record.subtitle);
								topKey.append("\u0019");
								topKey.append(record.series);
								topKey.append("\u0019");
								topKey.append(record.reference);
								topKey.append("\u0019");
								topKey.append(Integer.valueOf(record.number));
								if (handler.hasSubscription(topKey.toString())) {
									handler.enqueueOutput(record.venue);
									handler.frameTable.remove(topKey.toString());
									System.out.println("<CM> Option Symbol Search Response Sent to : " + handler.userName); //$NON-NLS-1$
								}
								topKey = null;
								return;
							}
							case 217: {
								TextBuffer topDetKey = new TextBuffer();
								topDetKey.append(Integer.valueOf(record.kind));
								topDetKey.append("\u0019");
								topDetKey.append(record.title);
								topDetKey.append("\u0019");
								topDetKey.append(record.subtitle);
								topDetKey.append("\u0019");
								topDetKey.append(Integer.valueOf(record.startPage));
								if (handler.hasSubscription(topDetKey.toString())) {
									handler.enqueueOutput(record.venue);
								}
								return;
							}
							default:
								return;
						}
					}
					return;
				}
				handler.enqueueOutput(record.venue);
				return;
			}
			if (!handler.isLoggedIn()) {
				return;
			}
			switch (record.kind) {
				case 1:
					handler.enqueueOutput(record.venue);
					return;
				case 2: {
					if (ServerConfig.dirtyFlag) {
						return;
					}
					TextBuffer exchangeKey = new TextBuffer();
					exchangeKey.append(Byte.valueOf((byte) 1));
					exchangeKey.append("\u0019");
					exchangeKey.append(record.title);
					TextBuffer symbolKey = new TextBuffer();
					symbolKey.append(Integer.valueOf(record.kind));
					symbolKey.append("\u0019");
					symbolKey.append(record.title);
					symbolKey.append("\u0019");
					symbolKey.append(record.subtitle);
					TextBuffer pageKey = new TextBuffer();
					pageKey.append(Integer.valueOf(record.kind));
					pageKey.append("\u0019");
					pageKey.append(record.title);
					pageKey.append("\u0019");
					pageKey.append(record.subtitle);
					pageKey.append("\u0019");
					pageKey.append(Integer.valueOf(record.startPage));
					if (handler.hasKey(exchangeKey.toString())) {
						handler.enqueueOutput(record.venue);
					} else {
						if (handler.hasSubscription(symbolKey.toString())) {
							handler.enqueueOutput(record.venue);
						} else {
							if (handler.hasSubscription(pageKey.toString())) {
								handler.enqueueOutput(record.venue);
							}
						}
					}
					exchangeKey = null;
					symbolKey = null;
					pageKey = null;
					return;
				}
				case 3:
				case 4:
				case 22: {
					TextBuffer exchangeKey = new TextBuffer();
					exchangeKey.append(Byte.valueOf((byte) 28));
					exchangeKey.append("\u0019");
					exchangeKey.append(record.title);
					TextBuffer symbolKey = new TextBuffer();
					symbolKey.append(Integer.valueOf(record.kind));
					symbolKey.append("\u0019");
					symbolKey.append(record.title);
					symbolKey.append("\u0019");
					symbolKey.append(record.subtitle);
					TextBuffer pageKey = new TextBuffer();
					pageKey.append(Integer.valueOf(record.kind));
					pageKey.append("\u0019");
					pageKey.append(record.title);
					pageKey.append("\u0019");
					pageKey.append(record.subtitle);
					pageKey.append("\u0019");
					pageKey.append(Integer.valueOf(record.startPage));
					TextBuffer editionKey = new TextBuffer();
					editionKey.append(Integer.valueOf(record.kind));
					editionKey.append("\u0019");
					editionKey.append(record.title);
					editionKey.append("\u0019");
					editionKey.append(record.subtitle);
					editionKey.append("\u0019");
					editionKey.append(Integer.valueOf(record.startPage));
					editionKey.append("\u0019");
					editionKey.append(record.edition);
					TextBuffer seriesKey = new TextBuffer();
					seriesKey.append(Short.valueOf((short) 128));
					seriesKey.append("\u0019");
					seriesKey.append(record.title);
					if (handler.hasKey(exchangeKey.toString())) {
						handler.enqueueOutput(record.venue);
					} else {
						if (handler.hasSubscription(symbolKey.toString())) {
							handler.enqueueOutput(record.venue);
						} else {
							if (handler.hasSubscription(pageKey.toString()) && record.edition == null) {
								handler.enqueueOutput(record.venue);
							} else {
								if (handler.hasSubscription(editionKey.toString())) {
									handler.enqueueOutput(record.venue);
								}
							}
						}
					}
					exchangeKey = null;
					symbolKey = null;
					pageKey = null;
					editionKey = null;
					seriesKey = null;
					return;
				}
				case 5: {
					TextBuffer exchangeKey = new TextBuffer();
					exchangeKey.append(Byte.valueOf((byte) 28));
					exchangeKey.append("\u0019");
					exchangeKey.append(record.title);
					TextBuffer typeKey = new TextBuffer();
					typeKey.append(Integer.valueOf(record.kind));
					typeKey.append("\u0019");
					typeKey.append(record.title);
					if (handler.hasKey(exchangeKey.toString())) {
						handler.enqueueOutput(record.venue);
					} else {
						if (handler.hasSubscription(typeKey.toString())) {
							handler.enqueueOutput(record.venue);
						}
					}
					exchangeKey = null;
					typeKey = null;
					return;
				}
				case 6: {
					TextBuffer exchangeKey = new TextBuffer();
					exchangeKey.append(Byte.valueOf((byte) 17));
					exchangeKey.append("\u0019");
					exchangeKey.append(record.title);
					TextBuffer symbolKey = new TextBuffer();
					symbolKey.append(Integer.valueOf(record.kind));
					symbolKey.append("\u0019");
					symbolKey.append(record.title);
					symbolKey.append("\u0019");
					symbolKey.append(record.subtitle);
					TextBuffer pageKey = new TextBuffer();
					pageKey.append(Integer.valueOf(record.kind));
					pageKey.append("\u0019");
					pageKey.append(record.title);
					pageKey.append("\u0019");
					pageKey.append(record.subtitle);
					pageKey.append("\u0019");
					pageKey.append(Integer.valueOf(record.startPage));
					if (handler.hasKey(exchangeKey.toString())) {
						handler.enqueueOutput(record.venue);
					} else {
						if (handler.hasSubscription(symbolKey.toString())) {
							handler.enqueueOutput(record.venue);
						} else {
							if (handler.hasSubscription(pageKey.toString())) {
								handler.enqueueOutput(record.venue);
							}
						}
					}
					exchangeKey = null;
					symbolKey = null;
					return;
				}
				case 7:
				case 8:
				case 9:
				case 21: {
					TextBuffer statsKey01 = new TextBuffer();
					statsKey01.append(Integer.valueOf(record.kind));
					statsKey01.append("\u0019");
					statsKey01.append(record.title);
					statsKey01.append("\u0019");
					statsKey01.append(record.subtitle);
					TextBuffer statsKey02 = new TextBuffer();
					statsKey02.append(Integer.valueOf(record.kind));
					statsKey02.append("\u0019");
					statsKey02.append(record.title);
					statsKey02.append("\u0019");
					statsKey02.append(record.subtitle);
					statsKey02.append("\u0019");
					statsKey02.append(Integer.valueOf(record.startPage));
					if (handler.hasSubscription(statsKey01.toString())) {
						handler.enqueueOutput(record.venue);
					} else {
						if (handler.hasSubscription(statsKey02.toString())) {
							handler.enqueueOutput(record.venue);
						}
					}
					statsKey01 = null;
					statsKey02 = null;
					return;
				}
				case 11: {
					TextBuffer oddKey01 = new TextBuffer();
					oddKey01.append(Byte.valueOf((byte) 28));
					oddKey01.append("\u0019");
					oddKey01.append(record.title);
					TextBuffer oddKey02 = new TextBuffer();
					oddKey02.append(Integer.valueOf(record.kind));
					oddKey02.append("\u0019");
					oddKey02.append(record.title);
					oddKey02.append("\u0019");
					oddKey02.append(record.subtitle);
					if (handler.hasKey(oddKey01.toString())) {
						handler.enqueueOutput(record.venue);
					} else {
						if (handler.hasSubscription(oddKey02.toString())) {
							handler.enqueueOutput(record.venue);
						}
					}
					oddKey01 = null;
					oddKey02 = null;
					return;
				}
				case 20: {
					TextBuffer exchangeKey = new TextBuffer();
					exchangeKey.append(Byte.valueOf((byte) 28));
					exchangeKey.append("\u0019");
					exchangeKey.append(record.title);
					TextBuffer typeKey = new TextBuffer();
					typeKey.append(Integer.valueOf(record.kind));
					typeKey.append("\u0019");
					typeKey.append(record.title);
					if (handler.hasKey(exchangeKey.toString())) {
						handler.enqueueOutput(record.venue);
					} else {
						if (handler.hasSubscription(typeKey.toString())) {
							handler.enqueueOutput(record.venue);
						}
					}
					exchangeKey = null;
					typeKey = null;
					return;
				}
				case 77: {
					TextBuffer filingsKey = new TextBuffer();
					filingsKey.append(Short.valueOf((short) 77));
					filingsKey.append("\u0019");
					filingsKey.append(record.title);
					if (handler.hasKey(filingsKey.toString()) && !handler.isSeenName(record.note)) {
						handler.enqueueOutput(record.venue);
					} else {
						if (record.extra != null) {
							String sources[] = record.extra.split(",");
							for (int index = 0; index < sources.length; index++) {
								TextBuffer filingsSource = new TextBuffer();
								filingsSource.append(Short.valueOf((short) 77));
								filingsSource.append("\u0019");
								filingsSource.append(sources[index]);
								if (handler.hasKey(filingsSource.toString())) {
									handler.enqueueOutput(record.venue);
									break;
								}
							}
						}
					}
					filingsKey = null;
					return;
				}
				case 100: {
					TextBuffer identityKey = new TextBuffer();
					identityKey.append(Byte.valueOf((byte) 28));
					identityKey.append("\u0019");
					identityKey.append(record.title);
					TextBuffer titleKey = new TextBuffer();
					titleKey.append(Integer.valueOf(record.kind));
					titleKey.append("\u0019");
					titleKey.append(record.title);
					titleKey.append("\u0019");
					titleKey.append(record.subtitle);
					if (handler.hasKey(identityKey.toString())) {
						handler.enqueueOutput(record.venue);
					} else {
						if (handler.hasSubscription(titleKey.toString())) {
							handler.enqueueOutput(record.venue);
						}
					}
					identityKey = null;
					titleKey = null;
					return;
				}
				case 110: {
					TextBuffer indiceKey01 = new TextBuffer();
					indiceKey01.append(Integer.valueOf(record.kind));
					indiceKey01.append("\u0019");
					indiceKey01.append(record.title);
					indiceKey01.append("\u0019");
					indiceKey01.append(record.subtitle);
					indiceKey01.append("\u0019");
					indiceKey01.append(Integer.valueOf(record.startPage));
					if (handler.hasSubscription(indiceKey01.toString())) {
						handler.enqueueOutput(record.venue);
					}
					indiceKey01 = null;
					return;
				}
				case 111: {
					TextBuffer freqKey01 = new TextBuffer();
					freqKey01.append(Integer.valueOf(record.kind));
					freqKey01.append("\u0019");
					freqKey01.append(record.title);
					freqKey01.append("\u0019");
					freqKey01.append(record.subtitle);
					TextBuffer freqKey02 = new TextBuffer();
					freqKey02.append(Integer.valueOf(record.kind));
					freqKey02.append("\u0019");
					freqKey02.append(record.title);
					freqKey02.append("\u0019");
					freqKey02.append(record.subtitle);
					freqKey02.append("\u0019");
					freqKey02.append(Integer.valueOf(record.startPage));
					if (handler.hasSubscription(freqKey01.toString())) {
						handler.enqueueOutput(record.venue);
					} else {
						if (handler.hasSubscription(freqKey02.toString())) {
							handler.enqueueOutput(record.venue);
						}
					}
					freqKey01 = null;
					freqKey02 = null;
					return;
				}
				case 112: {
					TextBuffer priceKey = new TextBuffer();
					priceKey.append(Integer.valueOf(record.kind));
					priceKey.append("\u0019");
					priceKey.append(record.title);
					priceKey.append("\u0019");
					priceKey.append(record.subtitle);
					priceKey.append("\u0019");
					priceKey.append(Integer.valueOf(record.startPage));
					priceKey.append("\u0019");
					priceKey.append(Integer.valueOf(record.endPage));
					priceKey.append("\u0019");
					priceKey.append(Integer.valueOf(record.volume));
					priceKey.append("\u0019");
					priceKey.append(record.series);
					if (handler.hasSubscription(priceKey.toString())) {
						handler.enqueueOutput(record.venue);
						handler.frameTable.remove(priceKey.toString());
					}
					priceKey = null;
					return;
				}
				case 216: {
					TextBuffer topKey = new TextBuffer();
					topKey.append(Integer.valueOf(record.kind));
					topKey.append("\u0019");
					topKey.append(record.title);
					topKey.append("\u0019");
					topKey.append(record.subtitle);
					topKey.append("\u0019");
					topKey.append(record.series);
					topKey.append("\u0019");
					topKey.append(record.reference);
					topKey.append("\u0019");
					topKey.append(Integer.valueOf(record.number));
					if (handler.hasSubscription(topKey.toString())) {
						handler.enqueueOutput(record.venue);
						handler.frameTable.remove(topKey.toString());
					}
					topKey = null;
					return;
				}
				case 217: {
					TextBuffer topDetKey = new TextBuffer();
					topDetKey.append(Integer.valueOf(record.kind));
					topDetKey.append("\u0019");
					topDetKey.append(record.title);
					topDetKey.append("\u0019");
					topDetKey.append(record.subtitle);
					topDetKey.append("\u0019");
					topDetKey.append(Integer.valueOf(record.startPage));
					if (handler.hasSubscription(topDetKey.toString())) {
						handler.enqueueOutput(record.venue);
					}
					return;
				}
				default:
					return;
			}
		} catch(Exception exc) {
			exc.printStackTrace();
		}
	}
	
	private final MessageQueue2 registerExchanges(String list, boolean isRealTime) {
		String symbols[] = list.split(",");
		MessageQueue2 queue = new MessageQueue2();
		for (int index = 0; index < symbols.length; index++) {
			QueueRegistry.putQueue(symbols[index], queue);
			if(isRealTime){
			exchangeNames.add(symbols[index]);
			}
			exchangeQueues.put(symbols[index],symbols[index]);
		}
		symbols = null;
		return queue;
	}
	
	private final Hashtable<String, String> buildExchangePrefs(String list) {
		String symbols[] = list.split(",");
		Hashtable<String, String> prefs = new Hashtable<String, String>();
		for (int index = 0; index < symbols.length; index++) {
			QueueRegistry.putTable(symbols[index], prefs);
			System.out.println("<CM> Initializing Exchange Pref Queues: " + symbols[index]); //$NON-NLS-1$
		}
		symbols = null;
		return prefs;
	}
	
	public static ArrayList exchangeNames = null;
	public static Hashtable exchangeQueues = null;
	public static String A_B_C_D(final String data) {
    	char[] buffer = new char[data.length()];
    	data.getChars(0, data.length(), buffer, 0);
    	char index = 0;
    	for (int pos = 0; pos < buffer.length; pos++) {
    		buffer[pos] = (char)((int)buffer[pos] - 1 ^ (int)index++);
    	}
    	return new String(buffer);
    }
}
