package unnamed;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ExchangeDataStore2 implements Serializable {

	private int errorCount = 0;
	private int errorCount2 = 0;
	private int maxRetries = 10;
	private SimpleDateFormat dateFormat;
	private SimpleDateFormat timeFormat;
	public String exchangeCode = null;
	public ClientStats snapshot = null;
	public ClientStats previousSnapshot = null;
	public ByteStore historyStore = null;

	private Hashtable<String, MarketQuote> indices;

	private Hashtable<String, MarketQuote> indexCache;
	private Hashtable<String, ObjectDefinition> fundamentals;
	private Hashtable<String, Hashtable> sectionsByCode;

	private String[] fieldBuffer;
	private boolean loaded2 = false;
	private transient ArrayList loadQueue = new ArrayList();
	private transient ArrayList pendingFiles = new ArrayList();
	public transient Hashtable<String, byte[]> ohlcFiles = null;
	public transient byte[] historyZip = null;
	public transient byte[] recentHistoryZip = null;
	public transient byte[] stockMasterZip = null;
	public transient byte[] cashFlowZip = null;
	public transient byte[] cashFlowSummaryZip = null;
	public transient byte[] avgIntradayVolumeZip = null;
	public transient byte[] symbolHistoryZip = null;
	public transient Hashtable<String, String> attributes = null;
	public transient Hashtable<String, byte[]> byteTable = null;

	public String avgIntradayVolumeName = null;
	public double stockMasterVersion = 0;
	private Hashtable<String, Double> priceMap = new Hashtable<String, Double>();
	private Hashtable<String, byte[]> binaryCache = new Hashtable<String, byte[]>();

	private final void loadSymbols(int symbolType) {

		DbConnector dbc = AppConfig.getInstance().getListener().getDbConnection();
		ResultSet rs = null;
		CallableStatement cs = null;
		StringBuilder sb = null;
		String symbol = null;

		try {

			if (ServerConfig.loadBalancing) {
				cs = dbc.prepareCall("{call SP_GET_HIS_SYMBOL_LIST(?,?,?)}");
				cs.setString(1, this.exchangeCode);
				cs.setInt(2, symbolType);
				cs.registerOutParameter(3, -10);
				cs.executeQuery();
				rs = (ResultSet) cs.getObject(3);
			} else {
				cs = dbc.prepareCall("{call ESP_GET_HIS_SYMBOL_LIST(?,?)}");
				cs.setString(1, this.exchangeCode);
				cs.setInt(2, symbolType);
				rs = cs.executeQuery();
			}

			while (rs.next()) {

				symbol = rs.getString("SYMBOL");

				symbol = symbol.trim();

				if (symbol != null) {

					ByteArrayOutputStream zipBytes = this.fetchSymbolHistoryZip(symbol);

					if (zipBytes != null)
						this.historyStore.store(symbol, zipBytes.toByteArray());

				}

			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {

			try {
				cs.close();
			} catch (SQLException sqle) {
			} finally {
				cs = null;
			}

		}

		rs = null;
		sb = null;
		cs = null;
		dbc = null;

	}

	/**
	 * -Retrieves symbol history records from the DB, compresses and returns the compressed data. If no records are found returns null
	 * 
	 * @param symbol
	 * @return
	 */
	private final ByteArrayOutputStream fetchSymbolHistoryZip(String symbol) {

		int count = 0;
		ResultSet rs = null;
		CallableStatement cs = null;
		String dataRecord = null;
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		ZipOutputStream zipStream = null;
		ZipEntry entry = null;

		try {

			DbConnector dbc = AppConfig.getInstance().getListener().getSecondaryDbConnection();

			try {

				if (ServerConfig.allowGuest) {
					cs = dbc.prepareCall("{call SP_FETCH_SYMBOL_HISTORY(?,?,?,?,?,?,?)}");
					cs.setString(1, this.exchangeCode);
					cs.setString(2, symbol);
					cs.setString(3, "\u001c");
					cs.setString(4, "\u0002");
					cs.setString(5, "\u001e");
					cs.setInt(6, 36);
					cs.registerOutParameter(7, -10);
					cs.executeQuery();
					rs = (ResultSet) cs.getObject(7);
				} else {
					cs = dbc.prepareCall("{call ESP_FETCH_SYMBOL_HISTORY(?,?,?,?,?,?)}");
					cs.setString(1, this.exchangeCode);
					cs.setString(2, symbol);
					cs.setString(3, "\u001c");
					cs.setString(4, "\u0002");
					cs.setString(5, "\u001e");
					cs.setInt(6, 36);
					rs = cs.executeQuery();
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}

			zipStream = new ZipOutputStream(byteStream);
			zipStream.setLevel(Deflater.BEST_COMPRESSION);
			entry = new ZipEntry(symbol.toLowerCase());
			zipStream.putNextEntry(entry);

			while (rs.next()) {

				count++;
				dataRecord = rs.getString("DataRecord") + "\r\n";

				try {
					zipStream.write(dataRecord.getBytes());
				} catch (Exception ex2) {
					ex2.printStackTrace();
				}

				dataRecord = null;

			}

			rs.close();
			rs = null;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			try {
				cs.close();
			} catch (SQLException sqle) {
			} finally {
				cs = null;
			}

			try {
				zipStream.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}

		}

		entry = null;
		dataRecord = null;
		cs = null;
		rs = null;

		if (count == 0)
			byteStream = null;

		return byteStream;
	}

	/**
	 * -Processes the file list sent from the client and queues the current symbol history file size when it differs from the client's
	 */

	public void processHistoryFileList(String fileList[]) {

		String entry = null;
		String symbol = null;
		String attribute = "";
		String attributeArray[] = null;//[fileType, Symbol, fileSize, attribute]
		int maxIndex = fileList.length;
		int fileSize = 0;
		int fileType = -1;
		TextBuffer sb = null;

		for (int a = 2; a < maxIndex; a++) {

			entry = fileList[a];
			attributeArray = entry.split(",");

			try {

				fileType = Integer.parseInt(attributeArray[0]);
				symbol = attributeArray[1].toLowerCase();
				fileSize = Integer.parseInt(attributeArray[2]);

			} catch (Exception ex) {

				fileType = -1;
				fileSize = 0;
				attributeArray = null;

				continue;
			}

			switch (fileType) {

			case 512: {

				sb = new TextBuffer();
				sb.append((short) 512);
				sb.append("\u0002");
				sb.append(this.exchangeCode);
				sb.append("\u0019");

				if (this.symbolHistoryZip != null) {
					if (this.symbolHistoryZip.length != fileSize) {
						sb.append(this.symbolHistoryZip.length);
						QueueRegistry.getClientQueue().enqueue(sb.toString());
					}
				} else {
					sb.append("0");
					QueueRegistry.getClientQueue().enqueue(sb.toString());
				}

				sb = null;
				break;

			}

			default: {
				LogManager.logServer("<EDS> processHisAvgIntraDayVolFileList received file type " + fileType + " not processing");
			}
			}//end of switch

			entry = null;
			attribute = "";
			attributeArray = null;//[fileType, Symbol, fileSize, attribute]
			fileSize = 0;
			fileType = -1;

		}//end of for()

		fileList = null;
		entry = null;
		sb = null;
		symbol = null;
		attribute = "";
		attributeArray = null;

	}

	public String buildAvgIntradayVolumeMessage() {

		TextBuffer sb = new TextBuffer();

		if (this.avgIntradayVolumeZip != null) {

			try {

				sb.append((short) 507);
				sb.append("\u0002");
				sb.append(this.exchangeCode);
				sb.append("\u0019");
				sb.append(this.snapshot.notes);
				sb.append("\u0019");
				sb.append((short) 129);
				sb.append(",");
				sb.append("avgintradayvolume");
				sb.append(",");
				sb.append(this.avgIntradayVolumeZip.length);
				sb.append(",");
				sb.append(this.avgIntradayVolumeName);

			} catch (Exception ex) {
			}

		}

		return sb.toString();

	}

	/**
	 * -Sends the symbol history file to the client. If no file is available sends an empty message
	 * 
	 * @param client
	 * @param clientValue
	 */
	public void sendHistoryFile(ClientSession client, String clientValue) {

		short fileType = 512;
		TextBuffer sb = new TextBuffer();
		byte[] zipBytes = this.symbolHistoryZip;

		try {

			if (zipBytes != null) {

				sb.append("z");
				sb.append(fileType);
				sb.append("\u0002");
				sb.append(this.exchangeCode);
				sb.append("\u0019");
				sb.append("symbolhistory");
				sb.append("\u0019");
				sb.append(zipBytes.length);

				synchronized (client) {

					client.sendZip(zipBytes.length, zipBytes, "sendAdvHistoryFile for " + this.exchangeCode + "," + "symbolhistory", fileType, this.exchangeCode, client.getClientType() == 8 ? true : false, sb.toString());
					client.sendZipRaw(0, zipBytes, "sendAdvHistoryFile", fileType, this.exchangeCode);

				}

			} else {

				synchronized (client) {
					client.sendZipRaw(0, zipBytes, "sendAdvHistoryFile", fileType, this.exchangeCode);
				}

			}

		} catch (Exception ex) {

			synchronized (client) {
				client.sendZipRaw(0, null, "sendAdvHistoryFile", fileType, this.exchangeCode);
			}

		}

		sb = null;
		zipBytes = null;

	}

	private final boolean deleteRecursively(File dirFile) {
		File tempFile[] = dirFile.listFiles();
		try {
			for (int a = 0; a < tempFile.length; a++) {
				if (tempFile[a].isDirectory())
					this.deleteRecursively(tempFile[a]);
				else
					tempFile[a].delete();
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * UnZip the file.
	 * 
	 * @param zipFilePath
	 *            Zip file path.
	 * @param folderPath
	 *            UnZip file path.
	 */
	public void unzip(String zipFilePath, String folderPath) {

		try {
			String zipfilePath = zipFilePath;
			String filePath = folderPath;
			File file;
			String name;
			byte[] b = new byte[1024];
			int len;
			ZipInputStream zipin = null;
			ZipEntry ze = null;
			zipin = new ZipInputStream(new FileInputStream(zipfilePath));
			for (ze = zipin.getNextEntry(); ze != null; ze = zipin.getNextEntry()) {
				name = ze.getName();
				file = new File(name);
				if (file.getParent() == null && file.isDirectory())
					break;
				if (!isInsideFolder(filePath, new File(filePath + name))) {
					zipin.closeEntry();
					continue;
				}
				FileOutputStream fileoutputstream = null;
				try {
					fileoutputstream = new FileOutputStream(filePath + name);
				} catch (FileNotFoundException e) {
					new File(folderPath).mkdirs();
					fileoutputstream = new FileOutputStream(filePath + name);
				}
				while ((len = zipin.read(b, 0, 1024)) > -1)
					fileoutputstream.write(b, 0, len);
				fileoutputstream.close();
				zipin.closeEntry();

			}
			zipin.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static boolean isInsideFolder(String folderPath, File target) throws IOException {
		String base = new File(folderPath == null || folderPath.length() == 0 ? "." : folderPath).getCanonicalPath();
		String path = target.getCanonicalPath();
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	private final void loadSymbolHistoryFiles() {

		String line = null;
		BufferedReader reader = null;
		byte[] zipFile = null;

		if (ServerConfig.autoFlush) {
			System.out.println("<EDS> Updating Symbol History File store for " + this.exchangeCode);
		}

		line = null;

		if (this.attributes != null)
			this.attributes.clear();

		if (this.byteTable != null)
			this.byteTable.clear();

		try {

			reader = new BufferedReader(new FileReader("./zipfiles/symbolhistory/extracts/" + this.exchangeCode.toLowerCase() + "/version.dll"));
			line = null;

			while ((line = reader.readLine()) != null) {

				if (line != null) {

					try {

						String attrs[] = line.split("\\|");
						zipFile = readFileBytes("./zipfiles/symbolhistory/extracts/" + this.exchangeCode.toLowerCase() + "/" + attrs[0].toLowerCase() + ".zip");

						if (zipFile != null) {
							this.attributes.put(attrs[0], attrs[1]);
							this.byteTable.put(attrs[0], zipFile);
						}

						attrs = null;

					} catch (Exception e3) {
						e3.printStackTrace();
					}

					zipFile = null;

				}

				line = null;

			}

			reader.close();
			reader = null;

		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		line = null;
		zipFile = null;

	}

	private final void loadRecentOhlcDays() {

		String[] folders = null;

		try {
			File parent = new File("./zipfiles/ohlcextracts/" + this.exchangeCode.toLowerCase());
			folders = parent.list();
		} catch (Exception ex) {
			System.out.println("<EDS> Error loading recent OHLC days for " + this.exchangeCode + " " + ex);
			LogManager.logServer("<EDS> Error loading recent OHLC days for " + this.exchangeCode + " : " + ex);
		}

		if (folders != null) {

			Arrays.sort(folders, String.CASE_INSENSITIVE_ORDER);

			// newest day first
			List dayList = Arrays.asList(folders);
			Collections.reverse(dayList);

			for (int counter = 0; counter < folders.length; counter++) {

				try {
					this.fieldBuffer[counter] = folders[counter];
				} catch (Exception ex) {
					break;
				}

			}

		}

		folders = null;

	}

	public String buildHistoryMessage() {

		TextBuffer build = new TextBuffer();

		if (this.symbolHistoryZip != null) {

			short fileType = 512;

			try {

				build.append((short) 508);
				build.append("\u0002");
				build.append(this.exchangeCode);
				build.append("\u0019");
				build.append(this.snapshot.notes);
				build.append("\u0019");
				build.append(fileType);
				build.append(",");
				build.append("symbolhistory");
				build.append(",");
				build.append(this.symbolHistoryZip.length);

			} catch (Exception ex) {
			}

		}

		return build.toString();

	}

	public String buildAvgIntradayVolumeList(String exc, String notDate) {

		StringBuffer sb = null;
		String ddmmyy = null;
		String a = null;
		int dateCompare = -1;
		sb = new StringBuffer();
		String key = null;
		Enumeration e = null;

		e = this.attributes.keys();

		try {

			if (this.symbolHistoryZip != null) {

				while (e.hasMoreElements()) {

					key = (String) e.nextElement();

					dateCompare = getDayBucket(exc, this.attributes.get(key), 0);

					if (dateCompare == 1 || dateCompare == 3) {
						sb.append("\u0019");
						sb.append(510);
						sb.append(",");
						sb.append(key);
						sb.append(",");
						sb.append(this.byteTable.get(key).length);
					}

					dateCompare = -1;
					key = null;

				}

			}

		} catch (Exception ex) {

			LogManager.logServer("<EDS>Exception in sendAverageIntradayVolume : " + ex);

		}

		if (sb == null)
			return "";
		else
			return sb.toString();

	}

	/**
	 * Sends the specified zip file depending on the fileType parameter. If no file is available sends an empty message
	 * 
	 * @param client
	 * @param fileType
	 * @param clientValue
	 */

	public void sendZipFile(ClientSession client, int fileType, String clientValue, String attribute) {

		TextBuffer sb = new TextBuffer();
		byte[] zipBytes = null;
		double versionDate = 0;
		boolean doSend = false;

		try {

			switch (fileType) {

			case 55: {

				if (attribute != null) {

					try {
						versionDate = this.priceMap.get(attribute.toUpperCase()).doubleValue();
						zipBytes = (byte[]) this.binaryCache.get(attribute.toUpperCase());
					} catch (Exception ex) {

						if (client.getClientType() == 8) {
							zipBytes = null;
							versionDate = 0;
						} else {
							zipBytes = this.stockMasterZip;
							versionDate = this.stockMasterVersion;
						}

					}

				} else {
					zipBytes = this.stockMasterZip;
					versionDate = this.stockMasterVersion;
				}

				sb.append("z");
				sb.append(fileType);
				sb.append("\u0002");
				sb.append(this.exchangeCode);
				sb.append("\u0019");
				sb.append(versionDate);
				sb.append("\u0019");
				sb.append(zipBytes.length);

				if (attribute != null) {
					sb.append("\u0019");
					sb.append(attribute);
				}

				if (versionDate > Double.parseDouble(clientValue))
					doSend = true;

				break;

			}

			case 52: {

				zipBytes = this.historyZip;

				sb.append("z");
				sb.append(fileType);
				sb.append("\u0002");
				sb.append(this.exchangeCode);

				if (zipBytes != null) {

					if (zipBytes.length != Integer.parseInt(clientValue))
						doSend = true;

				}

				break;

			}

			case 53: {

				zipBytes = this.recentHistoryZip;

				sb.append("z");
				sb.append(fileType);
				sb.append("\u0002");
				sb.append(this.exchangeCode);

				if (zipBytes != null) {

					if (zipBytes.length != Integer.parseInt(clientValue))
						doSend = true;

				}

				break;

			}

			case 126: {

				zipBytes = this.cashFlowSummaryZip;

				sb.append("z");
				sb.append(fileType);
				sb.append("\u0002");
				sb.append(this.exchangeCode);

				if (zipBytes != null) {

					if (zipBytes.length != Integer.parseInt(clientValue))
						doSend = true;

				}

				break;

			}

			case 512: {

				zipBytes = this.symbolHistoryZip;

				sb.append("z");
				sb.append(fileType);
				sb.append("\u0002");
				sb.append(this.exchangeCode);

				if (zipBytes != null) {

					if (zipBytes.length != Integer.parseInt(clientValue))
						doSend = true;

				}

				break;

			}

			case 127: {

				zipBytes = this.cashFlowZip;

				sb.append("z");
				sb.append(fileType);
				sb.append("\u0002");
				sb.append(this.exchangeCode);

				if (zipBytes != null) {

					if (zipBytes.length != Integer.parseInt(clientValue))
						doSend = true;

				}

				break;

			}

			case 510: {

				zipBytes = (byte[]) byteTable.get(clientValue);
				sb.append("z");
				sb.append(fileType);
				sb.append("\u0002");
				sb.append(this.exchangeCode);

				if (zipBytes != null) {
					doSend = true;
				}

				break;

			}

			default: {
			}

			}//end of switch

			if ((zipBytes != null) && (doSend)) {

				synchronized (client) {

					client.sendZip(zipBytes.length, zipBytes, "sendBackLogZipFile for " + sb.toString(), fileType, this.exchangeCode, client.getClientType() == 8 ? true : false, sb.toString());
					client.sendZipRaw(0, zipBytes, "sendBackLogZipFile", fileType, this.exchangeCode);

				}

			} else {

				synchronized (client) {
					client.sendZipRaw(0, null, "sendBackLogZipFile", fileType, this.exchangeCode);
				}

			}

		} catch (Exception ex) {

			synchronized (client) {
				client.sendZipRaw(0, null, "sendBackLogZipFile", fileType, this.exchangeCode);
			}

		}

		sb = null;
		zipBytes = null;

	}

	/**
	 * Sends the index (available file list) information for the particular exchange (history zip file, symbol history index) to the client
	 * 
	 * @param client
	 * @param symbol
	 * @param fileType
	 */
	public void sendHistoryList(ClientSession client, String symbol, int fileType) {

		try {

			if (client != null) {
				client.extraOne = symbol;
			}

			StringBuffer sb = new StringBuffer();
			String ddmmyy = null;
			String a = null;
			int dateCompare = -1;

			sb.append(fileType);
			sb.append("\u0002");
			sb.append(this.exchangeCode);
			sb.append("\u0019");//data
			sb.append(this.snapshot.notes);

			if (!(client.flagV || canReceiveFiles())) {
				//send non-symbol data
			} else if (symbol == null) {
				this.sendFileList(client, symbol, fileType, null);
				return;
			} else if (getDayBucket(symbol, this.snapshot.notes, 30) == 1) {
				this.sendFileList(client, symbol, fileType, null);
				return;
			} else if (getDayBucket(symbol, this.snapshot.notes, 0) == 3) {
				return;
			} else if (getDayBucket(symbol, this.snapshot.notes, 30) == 2) {

				if ((getDayBucket(symbol, this.snapshot.notes, 7) == 1) && historyZip != null) {
					sb.append("\u0019");
					sb.append(52);
					sb.append(",");
					sb.append("history");
					sb.append(",");
					sb.append(this.historyZip.length);
				}

				if ((getDayBucket(symbol, this.snapshot.notes, 7) == 2) && recentHistoryZip != null) {
					sb.append("\u0019");
					sb.append(53);
					sb.append(",");
					sb.append("recenthistory");
					sb.append(",");
					sb.append(this.recentHistoryZip.length);
				}

				sb.append(this.buildAvgIntradayVolumeList(symbol, this.snapshot.notes));

			}

			if (this.ohlcFiles != null) {

				try {

					Vector vector = new Vector(this.ohlcFiles.keySet());
					Collections.sort(vector, new ReverseStringComparator());

					Enumeration en = vector.elements();

					int counter = 0;

					while ((en.hasMoreElements()) && (counter < ServerConfig.pingIntervalSec)) {

						String path = (String) en.nextElement();

						sb.append("\u0019");
						sb.append(511);
						sb.append(",");
						sb.append(path);
						sb.append(",");
						sb.append(this.ohlcFiles.get(path).length);

						counter++;

					}

				} catch (Exception ex) {
				}

			}

			if (client.connectionKind == 1) {
				client.enqueueOutput(sb.toString());
			} else {
				client.writeFrame(sb.toString());
			}

		} catch (Exception e) {
		}

		symbol = null;

	}

	/**
	 * -Processes the historical and average intraday volume short index string sent from the client and updates the client with the index string
	 */

	public void processAvgIntradayVolumeFileList(String fileList[]) {

		String entry = null;
		String symbol = null;
		String attribute = "";
		String attributeArray[] = null;//[fileType, Symbol, fileSize, attribute]
		int maxIndex = fileList.length;
		int fileSize = 0;
		int fileType = -1;
		TextBuffer sb = null;

		for (int a = 2; a < maxIndex; a++) {

			entry = fileList[a];
			attributeArray = entry.split(",");

			try {

				fileType = Integer.parseInt(attributeArray[0]);
				symbol = attributeArray[1].toLowerCase();
				fileSize = Integer.parseInt(attributeArray[2]);
				attribute = attributeArray[3];

			} catch (Exception ex) {

				fileType = -1;
				fileSize = 0;
				attributeArray = null;

				continue;
			}

			switch (fileType) {

			case 129: {

				sb = new TextBuffer();
				sb.append((short) 129);
				sb.append("\u0002");
				sb.append(this.exchangeCode);
				sb.append("\u0019");

				if (this.avgIntradayVolumeZip != null) {

					if (getDayBucket(this.avgIntradayVolumeName, attribute, 7) == 1) {
						sb.append(attribute);
						QueueRegistry.getClientQueue().enqueue(sb.toString());
					}

				} else {
					sb.append("0");
					QueueRegistry.getClientQueue().enqueue(sb.toString());
				}

				sb = null;
				break;

			}

			default: {
				LogManager.logServer("<EDS> processHisAvgIntraDayVolFileList received file type " + fileType + " not processing");
			}
			}//end of switch

			entry = null;
			symbol = null;
			attribute = "";
			attributeArray = null;//[fileType, Symbol, fileSize, attribute]
			fileSize = 0;
			fileType = -1;

		}//end of for()

		fileList = null;
		entry = null;
		sb = null;
		symbol = null;
		symbol = null;
		attribute = "";
		attributeArray = null;

	}

	public void sendAvgIntradayVolume(ClientSession client, String variantType, int fileType) {

		try {

			if (client != null) {
				client.extraOne = variantType;
			}

			StringBuffer sb = new StringBuffer();

			sb.append(fileType);
			sb.append("\u0002");
			sb.append(this.exchangeCode);
			sb.append("\u0019");//data
			sb.append(this.snapshot.notes);

			if (this.avgIntradayVolumeZip != null) {
				sb.append("\u0019");
				sb.append(129);
				sb.append(",");
				sb.append("avgintradayvolume");
				sb.append(",");
				sb.append(this.avgIntradayVolumeZip.length);
				sb.append(",");
				sb.append(this.avgIntradayVolumeName);
			}

			if (client.connectionKind == 1) {
				client.enqueueOutput(sb.toString());
			} else {
				client.writeFrame(sb.toString());
			}

		} catch (Exception ex) {

			LogManager.logServer("<EDS>Exception in sendAverageIntradayVolume : " + ex);

		}

	}

}
