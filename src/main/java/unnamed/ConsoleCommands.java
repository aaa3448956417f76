package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The remote admin console's commands (ConsoleCommandHandler). Each returns the text that
 * ConsoleListener prints for the same command on standard input.
 */
public class ConsoleCommands {

	public static boolean enabled = false;

	public static void refreshMarketData() {
		MarketDataCache.getInstance().refreshAllExchanges();
	}

	public static String queueSizes() {
		StringBuilder sb = new StringBuilder("<ConsoleListener> Available Queue Sizes");
		sb.append("\n\tServer Request Queues (ToServer)");
		sb.append("\n\t\tReal Time Request Queue = ").append(QueueRegistry.getSessionQueue().size());
		sb.append("\n\t\tSec RT Request Queue    = ").append(QueueRegistry.getDataQueue().size());
		sb.append("\n\t\tBacklog Request Queue   = ").append(QueueRegistry.getClientQueue().size());
		sb.append("\n\t\tSec BL Request Queue    = ").append(QueueRegistry.getListQueue().size());
		sb.append("\n\t\tAuthentication Queue    = ").append(QueueRegistry.getAuthQueue().size());
		sb.append("\n\t\tAlertMessages Queue     = ").append(QueueRegistry.getAlertQueue().size());
		sb.append("\n\t\tNetmon Messages Queue   = ").append(QueueRegistry.getNetMonQueue().size());
		sb.append("\n\tServer Response Queues (FromServer)");
		sb.append("\n\t\tReal Time Frames Queue  = ").append(BucketRegistry.getPrimaryBucket().size());
		sb.append("\n\t\tReal Time Zip Queue     = ").append(BucketRegistry.getSecondaryBucket().size());
		sb.append("\n\t\tBacklog Zip Queue       = ").append(BucketRegistry.getTertiaryBucket().size());
		sb.append("\n\tClient Output Queues (ToClients)");
		sb.append("\n\t\tDefault Client Output Queue = ").append(QueueManager.getInstance().size());
		return sb.toString();
	}

	public static void enableConsoleOutput() {
		ServerConfig.consoleOutputEnabled = true;
	}

	public static void disableConsoleOutput() {
		ServerConfig.consoleOutputEnabled = false;
	}

	public static String getConnectionDetails() {
		return ClientRegistry.getInstance().buildScmListReport();
	}

	public static String connectionCounts() {
		return "\tNo of Users                   = " + ClientRegistry.getInstance().clientCount()
				+ "\n\tNo of BackLog Connections     = " + ClientRegistry.getActiveConnections();
	}

	public static void enableSafeMode() {
		ServerConfig.safeModeTriggered = true;
	}

	public static void disableSafeMode() {
		ServerConfig.safeModeTriggered = false;
	}

	public static String heapStatus() {
		StringBuilder sb = new StringBuilder("<ConsoleListener> Heap Status\n");
		double[] heap = new double[4];
		double[] nonHeap = new double[4];
		double mb = 1024 * 1024;
		sb.append("---------------------------------------\n");
		sb.append("Name            init  used  comitd  max\n");
		sb.append("---------------------------------------\n");
		for (MemoryPoolMXBean memPool : ManagementFactory.getMemoryPoolMXBeans()) {
			double[] usage = {memPool.getUsage().getInit(), memPool.getUsage().getUsed(), memPool.getUsage().getCommitted(), memPool.getUsage().getMax()};
			sb.append(String.format("%-14s %5.1f %5.1f %5.1f %6.1f\n", memPool.getName(), usage[0] / mb, usage[1] / mb, usage[2] / mb, usage[3] / mb));
			double[] total = (memPool.getType() == MemoryType.HEAP) ? heap : nonHeap;
			for (int i = 0; i < 4; i++) {
				total[i] += usage[i];
			}
		}
		sb.append("---------------------------------------\n");
		sb.append(String.format("%-14s %5.1f %5.1f %5.1f %6.1f\n", "Total Heap", heap[0] / mb, heap[1] / mb, heap[2] / mb, heap[3] / mb));
		sb.append(String.format("%-14s %5.1f %5.1f %5.1f %6.1f\n", "Total NonHeap", nonHeap[0] / mb, nonHeap[1] / mb, nonHeap[2] / mb, nonHeap[3] / mb));
		sb.append("---------------------------------------");
		return sb.toString();
	}

	public static void runGarbageCollector() {
		System.gc();
		System.gc();
		System.gc();
	}

	public static String getConnectionInfo() {
		return ClientRegistry.getInstance().buildUserListReport();
	}

	public static String commandList(boolean advanced) {
		StringBuilder sb = new StringBuilder("<ConsoleListener> Supported Commands");
		sb.append("\n\tDisplay Help                          = HELP / HELP ADV");
		sb.append("\n\tCall Garbage Collector                = CLEAN");
		sb.append("\n\tEnable / Disable Console Outputs      = ENABLE / DISABLE");
		sb.append("\n\tDisplay No of Connections             = CONN");
		sb.append("\n\tDisplay Connected Users               = USERS");
		sb.append("\n\tDisplay Heap Status                   = HEAP");
		sb.append("\n\tDisplay System Health                 = HEALTH");
		sb.append("\n\tShut Down Server                      = EXIT");
		if (advanced) {
			sb.append("\n\tDisplay Connected SCMs                = SCMS");
			sb.append("\n\tDisplay Connected Remote Users        = RUSERS");
			sb.append("\n\tDisplay System Queue Details          = QUEUES");
			sb.append("\n\tDisplay CM Status                     = STATUS");
			sb.append("\n\tDisplay Thread Pool Details           = TP STATUS");
			sb.append("\n\tSet Thread Pool Size                  = THREAD POOL <Size>");
			sb.append("\n\tSet Socket Timeout                    = SO TIMEOUT <mS>");
			sb.append("\n\tEnable / Disable Safe Mode            = ENABLE SAFE MODE / DISABLE SAFE MODE");
			sb.append("\n\tEnable / Disable Remote CM Mode       = ENABLE REMOTE / DISABLE REMOTE");
			sb.append("\n\tEnable / Disable Real Time Feed       = ENABLE REAL FEED / DISABLE REAL FEED");
			sb.append("\n\tSend History Files to Clients         = SEND HISTORY");
			sb.append("\n\tDisplay Announcements / Parameters    = ANNOUNCEMENTS / PARAMS");
			sb.append("\n\tDisplay Server Connections            = SERVERS / SERVER NAME");
			sb.append("\n\tLoad Exchange Files                   = LOAD FILE <Exchange>");
			sb.append("\n\tSet Clients Limit                     = CLIENTS LIMIT <New Limit>");
			sb.append("\n\tDisplay Stock / Decimal Factor        = STOCK <Exchange> <Symbol> / FACTOR <Exchange> [<Symbol>] / ALL / MDS");
			sb.append("\n\tDisplay File Requests / Files         = REQUESTS / LIST FILES [<Exchange>]");
			sb.append("\n\tDisplay User Summary                  = SUMMARY");
			sb.append("\n\tDisplay Market Status / Values        = MKT STATUS <Exchange> / STATUS VALUES");
			sb.append("\n\tSet Market Status Manually            = SET STATUS <Exchange> <Status>");
			sb.append("\n\tList / Get Log and Config Files       = LIST LOGS / LIST CONF / GET LOG <File> / GET CONF <File>");
			sb.append("\n\tSend Message to Other Remote Users    = SENDTOALL <Message>");
			sb.append("\n\tConnect to Another Server             = CONNECT <Host>:<Port>");
		}
		return sb.toString();
	}

	// "THREAD POOL 20": a positive third word becomes the new maximum pool size.
	public static String setThreadPoolSize(String command) {
		String text = "<ConsoleListener> Set Thread Pool SIze - Current Pool Size = " + ClientScheduler.MAX_QUEUE;
		int size = argument(command, 2);
		if (size > 0) {
			ClientScheduler.MAX_QUEUE = size;
			text += "\n<ConsoleListener> New Thread Pool SIze = " + ClientScheduler.MAX_QUEUE;
		}
		return text;
	}

	// "SO TIMEOUT 3000": a positive third word becomes the socket timeout in milliseconds.
	public static String setSocketTimeout(String command) {
		String text = "<ConsoleListener> Set Socket Timeout (Used for Thread Pooling) - Current So Timeout = " + ServerConfig.clientSoTimeoutMs;
		int timeout = argument(command, 2);
		if (timeout > 0) {
			ServerConfig.clientSoTimeoutMs = timeout;
			text += "\n<ConsoleListener> New Socket Timeout Value = " + ServerConfig.clientSoTimeoutMs;
		}
		return text;
	}

	private static int argument(String command, int index) {
		try {
			return Integer.parseInt(command.split("\\ ")[index]);
		} catch (Exception e) {
			return -1;
		}
	}

	public static String getStoreSummary() {
		return MarketDataCache.getInstance().getExchangeDetailsDump();
	}

	public static void setRemoteCmMode(boolean on) {
		ServerConfig.remoteCmMode = on;
	}

	public static void setRealTimeFeed(boolean on) {
		ServerConfig.realTimeFeedEnabled = on;
	}

	public static String threadPoolStatus() {
		if (ServerConfig.threadPoolingEnabled)
			return "<ConsoleListener> Thread Pool Status\n" + ClientScheduler.getInstance().getStatistics();
		return "<ConsoleListener> Thread Pool Status\n\tThread Pooling is not active";
	}

	public static String connectionManagerStatus() {
		StringBuilder sb = new StringBuilder("----------------------------------------------------------------------------");
		sb.append("\n<ConsoleListener> Connection Manager Status");
		sb.append("\n\tSubscribed Exchanges : ");
		Enumeration e = MarketDataCache.getInstance().getDataStores().elements();
		while (e.hasMoreElements()) {
			ExchangeDataStore2 ds = (ExchangeDataStore2) e.nextElement();
			sb.append("\n  ").append(ds.exchangeCode).append(" [ ").append(ds.market).append(" ]");
		}
		if (ServerConfig.serverType == 5) {
			if (ServerConfig.remoteCmMode)
				sb.append("\n\tAuthentication Mode = Working as Remote CM and connected to " + AppConfig.getInstance().newsConnection.currentHost);
			else
				sb.append("\n\tAuthentication Mode = Central CM with Local Authentition enabled");
		}
		if (ServerConfig.serverType == 8) {
			if (ServerConfig.localAuthServerEnabled)
				sb.append("\n\tAuthentication Mode = Primary : Local Authentication Server; Secondary = Central CM");
			else
				sb.append("\n\tAuthentication Mode = Using Central CM at " + AppConfig.getInstance().quoteConnection.currentHost);
		}
		sb.append("\n\tSafe Mode Triggerred              = ").append(ServerConfig.safeModeTriggered);
		sb.append("\n\tThread Pooling Enabled            = ").append(ServerConfig.threadPoolingEnabled);
		sb.append("\n\t\tMaximum Allowable Threads       = ").append(ClientScheduler.MAX_QUEUE);
		sb.append("\n\t\tMaximum Connections per a Thread= ").append(ClientScheduler.WRITE_BURST);
		sb.append("\n\t\tMaximum reads in a single try   = ").append(ClientScheduler.READ_BURST);
		sb.append("\n\t\tMaximum writes in a single try  = ").append(ClientScheduler.SLICE_COUNT);
		sb.append("\n\tNo of Registered Killable Sessions= ").append(SessionKiller.getKilledCount());
		sb.append("\n\tSocket Timeout (milli seconds)    = ").append(ServerConfig.clientSoTimeoutMs);
		sb.append("\n----------------------------------------------------------------------------");
		return sb.toString();
	}

	// "LOAD FILE X": reloads exchange X's files, then sends its snapshot again.
	public static void loadExchangeFile(String command) {
		String exchange = command.split(" ")[2].trim();
		ExchangeDataStore2 store = MarketDataCache.getInstance().getDataStore(exchange);
		if (store != null) {
			store.requestUpdate();
			MarketDataCache.getInstance().sendFullSnapshot(exchange);
		}
	}

	// "CLIENTS LIMIT 500" sets the limit; without a number the current one is shown.
	public static String clientsLimitCommand(String command) {
		String[] parts = command.split(" ");
		if (parts.length < 3) {
			return "Current clients limit is " + ServerConfig.clientsLimit;
		}
		String text = "Current clients limit is " + ServerConfig.clientsLimit;
		try {
			ServerConfig.clientsLimit = Integer.parseInt(parts[2].trim());
		} catch (NumberFormatException nfe) {
			return "Invalid new clients limit : " + parts[2];
		}
		return text + "\nNew clients limit set to " + ServerConfig.clientsLimit;
	}

	// "STOCK X S"
	public static String stockCommand(String command) {
		try {
			String[] lineArray = command.split(" ");
			StockQuote stock = MarketDataCache.getInstance().getDataStore(lineArray[1]).getStockQuote(lineArray[2]);
			return "Stock Details for " + lineArray[1] + ", " + lineArray[2]
					+ "\n\tPrice = " + stock.lastPrice + ", Best Bid = " + stock.bookValue + ", Best Bid Qty = " + stock.depthLevel
					+ "\n\tQty = " + stock.tradeCount + ", Best Offer = " + stock.averageBid + ", Best Offer Qty = " + stock.sequence;
		} catch (Exception e) {
			return "Invalid format; try again; Usage : STOCK <Exchange> <Symbol>";
		}
	}

	// "FACTOR ALL", "FACTOR MDS", "FACTOR X" or "FACTOR X S", as on the standard input console.
	public static String factorCommand(String command) {
		try {
			String[] lineArray = command.split(" ");
			String exc = lineArray[1].trim();
			if (exc.equalsIgnoreCase("ALL")) {
				StringBuilder sb = new StringBuilder();
				Enumeration en = MarketDataCache.getInstance().getDataStores().keys();
				while (en.hasMoreElements()) {
					sb.append(decimalFactor((String) en.nextElement())).append("\n");
				}
				return sb.toString();
			} else if (exc.equalsIgnoreCase("MDS")) {
				return "Decimal Correction Factor values in Market Data Store : " + MarketDataCache.getInstance().getDecimalFactors().toString();
			} else if (lineArray.length > 2) {
				String symbol = lineArray[2].trim();
				try {
					ExchangeDataStore2 store = MarketDataCache.getInstance().getDataStore(exc);
					return "Decimal Correction Factor for " + exc + " : " + symbol + " [ " + store.getStockQuote(symbol).scale + "]"
							+ "\nDecimal Correction Factor in store for  " + exc + " : " + symbol + " [ " + store.getDecimalFactor(symbol) + "]";
				} catch (Exception e) {
					return "Invalid exchange [" + exc + "]";
				}
			}
			return decimalFactor(exc);
		} catch (Exception e) {
			return "Invalid format; try again; Usage : FACTOR <Exchange> / ALL";
		}
	}

	private static String decimalFactor(String exc) {
		try {
			return "Decimal Correction Factor for " + exc + " [ " + MarketDataCache.getInstance().getDataStore(exc).decimalFactor + "]";
		} catch (Exception e) {
			return "Invalid exchange [" + exc + "]";
		}
	}

	public static String getRequests() {
		return FileRequestProcessor.getInstance().describeQueue();
	}

	// "LIST FILES [X]": the file cache of exchange X, or of all exchanges.
	public static String getRequestsFor(String command) {
		String[] parts = command.split(" ");
		return FileRequestProcessor.getInstance().describeCache(parts.length > 2 ? parts[2] : "*");
	}

	public static String getUserSummary(boolean print) {
		return ClientRegistry.getInstance().buildConnectedUsersReport(print);
	}

	// "MKT STATUS X"
	public static String marketStatusCommand(String command) {
		try {
			String exchange = command.split(" ")[2];
			return "<ConsoleListener> Market Status " + exchange + "\n" + MarketDataCache.getInstance().describeExchange(exchange);
		} catch (Exception e) {
			return "Invalid format; try again; Usage : MKT STATUS <Exchange>";
		}
	}

	public static String marketStatusValues() {
		return "<ConsoleListener> Market Status Values\n\t 1 - Pre Open\n\t 2 - Open\n\t 4 - Pre Close\n\t 3 - Closed";
	}

	// "SET STATUS X 2"; as on the standard input console it acts only when serverType is 3.
	public static String setMarketStatusCommand(String command) {
		if (ServerConfig.serverType != 3) {
			return "N/A";
		}
		try {
			String exchange = command.split(" ")[2];
			int mktStatus = Integer.parseInt(command.split(" ")[3]);
			if (mktStatus < 1 || mktStatus > 4) {
				return "Invalid Market Status; Please Refer Following Values\n" + marketStatusValues();
			}
			MarketDataCache.getInstance().setMarketStatus(exchange, mktStatus);
			return "Updated Market Status for " + exchange + "\n" + MarketDataCache.getInstance().describeExchange(exchange);
		} catch (Exception e) {
			return "Invalid format; try again; Usage : SET STATUS <Exchange> <Status(integer value)>";
		}
	}

	public static String remoteClientList() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < RemoteConsoleListener.getInstance().clients.size(); i++) {
			RemoteClientHandler client = RemoteConsoleListener.getInstance().clients.get(i);
			sb.append("\n\tRemote User = ").append(client.remoteAddress).append(", Key = ").append(client.getConnectKey())
					.append(", Connected = ").append(client.connected).append(", Queue Size = ").append(client.getPendingCount());
		}
		return sb.toString();
	}

	public static String listLogFiles() {
		return listFiles("./logs");
	}

	public static String listConfigFiles() {
		return listFiles("./config");
	}

	private static String listFiles(String folder) {
		StringBuilder sb = new StringBuilder();
		try {
			for (File file : LogManager.listFiles2(folder)) {
				if (file.isFile()) {
					sb.append("\n\t").append(file.getName()).append(" (").append(file.length()).append(")");
				}
			}
		} catch (Exception e) {
			sb.append("\n\tNo files in ").append(folder);
		}
		return sb.toString();
	}

	public static String substringAfter(String text, String prefix) {
		return text.substring(text.indexOf(prefix) + prefix.length()).trim();
	}

	/**
	 * Sends the named file of ./logs or ./config as a zip frame (type 56). Commands arrive upper
	 * cased, so the name is matched without case, and only against files listed in those folders.
	 */
	public static void sendPropertyFile(RemoteClientHandler output, String name) {
		byte[] zip = null;
		try {
			for (String folder : new String[] {"./logs", "./config"}) {
				for (File file : LogManager.listFiles2(folder)) {
					if (zip == null && file.isFile() && file.getName().equalsIgnoreCase(name)) {
						zip = zipFile(file);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (zip == null) {
			output.enqueue("File not found : " + name);
			return;
		}
		synchronized (output) {
			output.writeZip(zip.length, zip, "sendPropertyFile", 56, null);
			output.writeZip(0, null, "sendPropertyFile", 56, null);
		}
	}

	private static byte[] zipFile(File file) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry(file.getName()));
		FileInputStream in = new FileInputStream(file);
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			zip.write(buffer, 0, count);
		}
		in.close();
		zip.closeEntry();
		zip.close();
		return bytes.toByteArray();
	}

	public static void broadcastToOthers(RemoteClientHandler sender, String message) {
		for (int i = 0; i < RemoteConsoleListener.getInstance().clients.size(); i++) {
			RemoteClientHandler client = RemoteConsoleListener.getInstance().clients.get(i);
			if (client != sender) {
				client.enqueue(message);
			}
		}
	}

	public static String getBuildTag() {
		return "<SCM> Server ID [" + ServerConfig.cmId + "] Version " + AppConfig.version + " build on " + AppConfig.buildDate;
	}

	public static String getSessionInfo() {
		return AppConfig.getInstance().describeConnections();
	}

	public static String getSystemInfo() {
		Runtime runtime = Runtime.getRuntime();
		double mb = 1024 * 1024;
		return "\tOS                 = " + System.getProperty("os.name") + " " + System.getProperty("os.version")
				+ "\n\tJava               = " + System.getProperty("java.version")
				+ "\n\tProcessors         = " + runtime.availableProcessors()
				+ "\n\tUp Time (S)        = " + ManagementFactory.getRuntimeMXBean().getUptime() / 1000
				+ "\n\tMax Heap (MB)      = " + String.format("%.2f", runtime.maxMemory() / mb)
				+ "\n\tHeap Alloc. (MB)   = " + String.format("%.2f", runtime.totalMemory() / mb)
				+ "\n\tHeap Used (MB)     = " + String.format("%.2f", (runtime.totalMemory() - runtime.freeMemory()) / mb)
				+ "\n\tThreads            = " + Thread.activeCount()
				+ "\n\tClients            = " + ClientRegistry.getInstance().clientCount();
	}

	public static String colonToLines(String message) {
		return message.replace(':', '\n');
	}

	public static String dollarToLines(String message) {
		return message.replace('$', '\n');
	}
}
