package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

// Stores received archive, history and stock-master files, sends file and
// notice lists to clients, and holds the date-bucket helpers.
public class ClientSession implements Serializable {

	private int errorCount = 0;
	private int maxRetries = 10;
	private final void pause(int ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {

		}
	}

	private SimpleDateFormat timeFormat;

	public String exchangeCode = null;
	public String market = null;
	public int decimalFactor = 1;

	public ClientStats snapshot = null;
	public Hashtable<String, CodedRecord> markets;

	private transient ArrayList<BibliographicRecord> announcements = new ArrayList<>();
	private transient ArrayList<BibliographicRecord> pendingAnnouncements = new ArrayList<>();

	public long announcementsEnLength = 0;
	public long announcementsArLength = 0;
	private boolean snapshotInProgress = false;

	private boolean loaded2 = false;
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

	public String avgIntradayVolumeName = null;

	public double stockMasterVersion = 0;

	public transient byte[] payload = null;

	private Hashtable<String, Double> priceMap = new Hashtable<>();
	private Hashtable<String, byte[]> binaryCache = new Hashtable<>();

	private final long parseTimestamp(String dateStr, String timeStr) {
		try {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(0);

			cal.set(Integer.parseInt(dateStr.substring(0, 4)), // year
					Integer.parseInt(dateStr.substring(4, 6)) - 1, // month (0-based)
					Integer.parseInt(dateStr.substring(6, 8)), // day
					Integer.parseInt(timeStr.substring(0, 2)), // hour
					Integer.parseInt(timeStr.substring(2, 4)), // minute
					Integer.parseInt(timeStr.substring(4, 6)) // second
			);

			return cal.getTimeInMillis();
		} catch (Exception ex) {
			return 0;
		}
	}

	public void storeReceivedFile(byte[] dataBytes, int type, String notes, String filename, String extension) {
		File f = null;
		boolean notifyClients = false;
		boolean notifySummary = false;
		boolean notifyVolume = false;

		if (ServerConfig.maintenanceMode) {
			return;
		}

		switch (type) {
		case 55: {

			if (extension == null || extension.length() < 1) {
				stockMasterZip = dataBytes;
				stockMasterVersion = Double.parseDouble(notes);

				saveFile("./zipfiles/stockmaster", filename, "stockmaster.zip", dataBytes);
				saveFile("./zipfiles/stockmaster", filename, "version.dll", notes.getBytes());

				CommanderPlane.getInstance().setVersion(filename, stockMasterVersion + "");
			} else {

				binaryCache.put(extension.toUpperCase(), dataBytes);
				priceMap.put(extension.toUpperCase(), Double.parseDouble(notes));

				saveFile("./zipfiles/stockmaster", filename.toLowerCase() + "/" + extension.toLowerCase(),
						"stockmaster_" + extension.toLowerCase() + ".zip", dataBytes);
				saveFile("./zipfiles/stockmaster", filename.toLowerCase() + "/" + extension.toLowerCase(), "version.dll",
						notes.getBytes());

				CommanderPlane.getInstance().setVersion(filename + "_" + extension, stockMasterVersion + "");
			}

			if (ServerConfig.encryptionEnabled == true) {
				if (ServerConfig.portNumber == 9) {

					LogManager.logServer("<ExchangeDataStore> Symbol Master File Received, processing it; " + filename
							+ " " + stockMasterVersion);

					SymbolMasterWriter.getInstance()
							.extractStockMaster(new File("./zipfiles/stockmaster/" + filename + "/stockmaster.zip"),
									filename, null);
				}
			}
			break;
		}
		case 51: {

			archiveFiles.put(notes, dataBytes);

			f = saveFile("./zipfiles/archives", filename.toLowerCase(), notes, dataBytes);

			extractZipEntries("./zipfiles/archives/extracts", filename.toLowerCase(), notes, f);

			break;
		}
		case 511: {

			ohlcFiles.put(notes, dataBytes);

			extractZipEntries("./zipfiles/ohlcextracts", filename, notes,
					saveFile("./zipfiles/ohlc", filename, notes, dataBytes));

			loadRecentOhlcDays();

			break;
		}
		case 52: {
			historyZip = dataBytes;

			extractZipEntries("./zipfiles/history/extracts", filename, null,
					saveFile("./zipfiles/history", filename, "history.zip", dataBytes));
			notifyClients = true;
			break;
		}
		case 53: {

			recentHistoryZip = dataBytes;
			saveFile("./zipfiles/recenthistory", filename, "recenthistory.zip", dataBytes);
			notifyClients = true;
			break;
		}
		case 512: {
			symbolHistoryZip = dataBytes;
			f = saveFile("./zipfiles/symbolhistory", filename.toLowerCase(), "symbolhistory.zip", dataBytes);

			if (f != null && isWithin(new File("./zipfiles/symbolhistory/extracts"),
					new File("./zipfiles/symbolhistory/extracts/" + filename.toLowerCase()))) {
				try {
					deleteRecursively(new File("./zipfiles/symbolhistory/extracts/" + filename.toLowerCase() + "/"));
				} catch (Exception ex) {
				}

				unzip("./zipfiles/symbolhistory/" + filename.toLowerCase() + "/symbolhistory.zip",
						"./zipfiles/symbolhistory/extracts/" + filename.toLowerCase() + "/");
			}

			if (symbolHistoryZip != null) {
				loadSymbolHistoryFiles();
			}

			notifySummary = true;
			break;
		}
		case 126: {

			cashFlowSummaryZip = dataBytes;
			saveFile("./zipfiles/cfsummery", filename.toLowerCase(), "cfsummery.zip", dataBytes);
			notifyClients = true;
			break;
		}
		case 127: {
			cashFlowZip = dataBytes;
			f = saveFile("./zipfiles/cashflow", filename.toLowerCase(), "cashflow.zip", dataBytes);
			if (f != null) {
				extractArchive("./zipfiles/cashflow/extracts", filename.toLowerCase(), null, f, ".csv");
			}

			notifyClients = true;

			break;
		}
		case 129: {
			avgIntradayVolumeZip = dataBytes;

			f = saveFile("./zipfiles/avgintradayvolume", filename.toLowerCase(), "avgintradayvolume.zip", dataBytes);

			if (f != null) {
				extractArchive("./zipfiles/avgintradayvolume/extracts", filename.toLowerCase(), null, f, ".csv");
			}

			saveFile("./zipfiles/avgintradayvolume", filename.toLowerCase(), "version.dll",
					formatTimestamp(System.currentTimeMillis()).getBytes());

			notifyVolume = true;
			break;
		}
		case 'B': {

			CryptoHelper.getInstance().saveTradeFile(filename, dataBytes, notes);
			break;
		}
		case 'G': {
			setTradeSummaryFile(dataBytes);
			break;
		}
		}

		if (notifyClients) {
			sendFileNotice(type);
		}
		if (notifyVolume) {
			sendVolumeNotice(type);
		}
		if (notifySummary) {
			sendSymbolHistoryNotice();
		}
	}

	private final void sendFileNotice(int messageType) {
		boolean hasContent = false;
		StringBuffer msg = null;

		if (ServerConfig.portNumber != 8) {
			return;
		}

		msg = new StringBuffer();
		msg.append("500");
		msg.append("\u0002");
		msg.append(exchangeCode);
		msg.append("\u0019");
		msg.append(snapshot.notes);

		switch (messageType) {
		case 52: {
			if (historyZip != null) {
				msg.append("\u0019");
				msg.append("52");
				msg.append(",");
				msg.append("history");
				msg.append(",");
				msg.append(historyZip.length);
				hasContent = true;
			}
			break;
		}
		case 53: {
			if (recentHistoryZip != null) {
				msg.append("\u0019");
				msg.append("53");
				msg.append(",");
				msg.append("recenthistory");
				msg.append(",");
				msg.append(recentHistoryZip.length);
				hasContent = true;
			}
			break;
		}
		case 127: {
			if (cashFlowZip != null) {
				msg.append("\u0019");
				msg.append("127");
				msg.append(",");
				msg.append("cashflow");
				msg.append(",");
				msg.append(cashFlowZip.length);
				hasContent = true;
			}
			break;
		}
		case 126: {
			if (cashFlowSummaryZip != null) {
				msg.append("\u0019");
				msg.append("126");
				msg.append(",");
				msg.append("cfsummery");
				msg.append(",");
				msg.append(cashFlowSummaryZip.length);
				hasContent = true;
			}
			break;
		}

		}

		if (hasContent) {
			ClientOutputQueues.getInstance().enqueue(new ItemRecord(1, null, null, msg.toString(), 0));
		}
	}

	private final void sendVolumeNotice(int messageType) {
		boolean hasContent = false;
		StringBuffer msg = null;

		if (ServerConfig.portNumber != 8) {
			return;
		}

		msg = new StringBuffer();
		msg.append("507");
		msg.append("\u0002");
		msg.append(exchangeCode);
		msg.append("\u0019");
		msg.append(snapshot.notes);

		if (avgIntradayVolumeZip != null) {
			msg.append("\u0019");
			msg.append("129");
			msg.append(",");
			msg.append("avgintradayvolume");
			msg.append(",");
			msg.append(avgIntradayVolumeZip.length);
			msg.append(",");
			msg.append(avgIntradayVolumeName);
			hasContent = true;
		}

		if (hasContent) {
			ClientOutputQueues.getInstance().enqueue(new ItemRecord(1, null, null, msg.toString(), 0));
		}
	}

	private final void sendSymbolHistoryNotice() {
		boolean hasContent = false;
		StringBuffer msg = null;

		if (ServerConfig.portNumber != 8) {
			return;
		}

		msg = new StringBuffer();
		msg.append("508");
		msg.append("\u0002");
		msg.append(exchangeCode);
		msg.append("\u0019");
		msg.append(snapshot.notes);

		if (symbolHistoryZip != null) {
			msg.append("\u0019");
			msg.append("510");
			msg.append(",");
			msg.append("symbolhistory");
			msg.append(",");
			msg.append(symbolHistoryZip.length);
			hasContent = true;
		}

		if (hasContent) {
			ClientOutputQueues.getInstance().enqueue(new ItemRecord(1, null, null, msg.toString(), 0));
		}
	}

	public synchronized File saveFile(String folder, String subfolder, String filename, byte[] data) {
		FileOutputStream out = null;

		folder = folder.toLowerCase();
		if (subfolder != null)
			subfolder = subfolder.toLowerCase();
		if (filename != null)
			filename = filename.toLowerCase();

		if (!isWithin(new File(folder), new File(folder + "/" + subfolder + "/" + filename))) {
			return null;
		}

		try {
			out = new FileOutputStream(folder + "/" + subfolder + "/" + filename, false);
			out.write(data);
			out.close();
		} catch (Exception e) {
			try {
				new File(folder + "/" + subfolder).mkdirs();

				out = new FileOutputStream(folder + "/" + subfolder + "/" + filename, false);
				out.write(data);
				out.close();
			} catch (Exception ex) {
			}
		}

		File f = null;
		try {
			f = new File(folder + "/" + subfolder + "/" + filename);
			return f;
		} catch (Exception e) {
			return null;
		}
	}

	private static boolean isWithin(File base, File target) {
		try {
			String b = base.getCanonicalPath();
			String t = target.getCanonicalPath();
			return t.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
		} catch (Exception e) {
			return false;
		}
	}

	public byte[] readFileBytes(String filePath) {
		byte[] rawBytes = null;
		FileInputStream is = null;

		try {
			is = new FileInputStream(filePath);
			rawBytes = new byte[is.available()];
			is.read(rawBytes);
			is.close();
		} catch (Exception e) {
			rawBytes = null;
		}
		return rawBytes;
	}

	public String[] listFiles(String directoryPath) {
		String[] fileNames = null;
		File dir = null;

		directoryPath = directoryPath.toLowerCase();
		try {
			dir = new File(directoryPath);
			fileNames = dir.list();
		} catch (Exception e) {
			fileNames = null;
		}
		return fileNames;
	}

	public void sendHistoryFileList() {
		int i = 0;
		ArrayList clients = null;
		ClientConnection c = null;

		LogManager.logClient("<EDS> Sending History File List for All");

		clients = ClientRegistry.getInstance().getClients();
		if (clients != null) {
			for (i = 0; i < clients.size(); i++) {
				c = (ClientConnection) clients.get(i);
				try {
					sendFileList(c, c.extraOne, 500, null);
				} catch (Exception ex) {
				}
			}
		}
	}

	public void sendFileList(ClientConnection client, String notes, int messageId, String extension) {
		double localVersion = 0;

		byte[] localData = null;

		StringBuffer msg = null;

		int count = 0;
		Enumeration e1, e2 = null;

		try {

			if (client != null && client != null) {
				client.extraOne = notes;
			}

			if (extension == null) {
				localVersion = stockMasterVersion;
				localData = stockMasterZip;
			} else {
				try {
					localVersion = priceMap.get(extension.toUpperCase()).doubleValue();
					localData = binaryCache.get(extension.toUpperCase());
				} catch (Exception ex) {
					localVersion = stockMasterVersion;
					localData = stockMasterZip;
				}
			}

			if (localData != null) {
				if (localVersion != 0 && client.getClientType() != 8) {
					if (client.connectionKind == 1) {
						client.enqueueOutput("55" + "\u0002" + exchangeCode + "\u0019" + String.valueOf(localVersion));
					} else {
						client.writeFrame(
								"55" + "\u0002" + exchangeCode + "\u0019" + String.valueOf(localVersion));
					}
				}
			}
			msg = new StringBuffer();
			msg.append(messageId);
			msg.append("\u0002");
			msg.append(exchangeCode);
			msg.append("\u0019");
			msg.append(snapshot.notes);

			if (client.flagV || canReceiveFiles()) {
				if ((notes == null || getWeekBucket(notes, snapshot.notes) == 1) && historyZip != null) {
					msg.append("\u0019");
					msg.append("52");
					msg.append(",");
					msg.append("history");
					msg.append(",");
					msg.append(historyZip.length);
				}

				if ((notes == null || getWeekBucket(notes, snapshot.notes) == 2) && recentHistoryZip != null) {
					msg.append("\u0019");
					msg.append("53");
					msg.append(",");
					msg.append("recenthistory");
					msg.append(",");
					msg.append(recentHistoryZip.length);
				}

				if ((notes == null || getWeekBucket(notes, snapshot.notes) == 1) && cashFlowZip != null) {
					msg.append("\u0019");
					msg.append("127");
					msg.append(",");
					msg.append("cashflow");
					msg.append(",");
					msg.append(cashFlowZip.length);
				}
			}

			if (client.flagV || (canReceiveFiles() && archiveFiles != null)) {
				try {
					e1 = archiveFiles.elements();
					e2 = archiveFiles.keys();
					while (e1.hasMoreElements()) {
						msg.append("\u0019");
						msg.append("51");
						msg.append(",");
						msg.append((String) e2.nextElement());
						msg.append(",");
						msg.append(((byte[]) e1.nextElement()).length);
					}

				} catch (Exception ex) {
				}
			}

			if (ohlcFiles != null && (messageId == 500 || messageId == 508)) {
				try {
					Vector v = new Vector(ohlcFiles.keySet());
					Collections.sort(v, new ReverseStringComparator());

					Enumeration en = v.elements();
					while (en.hasMoreElements() && count < ServerConfig.pingIntervalSec) {
						String key = (String) en.nextElement();
						msg.append("\u0019");
						msg.append("511");
						msg.append(",");
						msg.append(key);
						msg.append(",");
						msg.append(ohlcFiles.get(key).length);
						count++;
					}
				} catch (Exception ex) {
				}
			}

			if (client.connectionKind == 1) {
				client.enqueueOutput(msg.toString());
			} else {
				client.writeFrame(msg.toString());
			}

		} catch (Exception ex) {
		}
	}

	private final boolean canReceiveFiles() {
		if (snapshot != null && snapshot.sequence == 2 && ServerConfig.paused) {
			return true;
		} else if (snapshot != null && snapshot.sequence != 2) {
			return true;
		}

		return false;
	}

	public void sendSummaryList(ClientConnection client, String[] tokens, int messageId) {
		StringBuffer msg = null;

		try {

			try {
				if (client != null) {
					client.extraOne = tokens[1];
				}
			} catch (Exception ex) {
			}

			msg = new StringBuffer();
			msg.append(messageId);
			msg.append("\u0002");
			msg.append(exchangeCode);
			msg.append("\u0019");
			msg.append(snapshot.notes);

			if (payload != null) {
				msg.append("\u0019");
				msg.append("71");
				msg.append(",");
				msg.append("tradesummary");
				msg.append(",");
				msg.append(payload.length);
			}

			if (announcements != null) {
				msg.append("\u0019");
				msg.append("33");
				msg.append(",");
				msg.append("announcements_EN");
				msg.append(",");
				msg.append(announcementsEnLength);

				if (pendingAnnouncements != null) {
					msg.append("\u0019");
					msg.append("33");
					msg.append(",");
					msg.append("announcements_AR");
					msg.append(",");
					msg.append(announcementsArLength);
				} else {
					msg.append("\u0019");
					msg.append("33");
					msg.append(",");
					msg.append("announcements_AR");
					msg.append(",0");
				}
			} else {
				msg.append("\u0019");
				msg.append("33");
				msg.append(",");
				msg.append("announcements_EN");
				msg.append(",0");

				if (pendingAnnouncements != null) {
					msg.append("\u0019");
					msg.append("33");
					msg.append(",");
					msg.append("announcements_AR");
					msg.append(",");
					msg.append(announcementsArLength);
				} else {
					msg.append("\u0019");
					msg.append("33");
					msg.append(",");
					msg.append("announcements_AR");
					msg.append(",0");
				}
			}

			if (client.connectionKind == 1) {
				client.enqueueOutput(msg.toString());
			} else {
				client.writeFrame(msg.toString());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Returns 2 if the first yyyyMMdd date lies after the second date minus seven days,
	// 3 if it is that same moment, and 1 if it is earlier or a date cannot be parsed.
	private final int getWeekBucket(String historyDateStr, String currentDateStr) {
		Calendar historyCal = null;
		Calendar currentCal = null;
		Date weekAgo = null;

		try {
			historyCal = Calendar.getInstance();
			historyCal.set(Integer.parseInt(historyDateStr.substring(0, 4)),
					Integer.parseInt(historyDateStr.substring(4, 6)) - 1,
					Integer.parseInt(historyDateStr.substring(6, 8)));

			currentCal = Calendar.getInstance();

			currentCal.set(Integer.parseInt(currentDateStr.substring(0, 4)),
					Integer.parseInt(currentDateStr.substring(4, 6)) - 1,
					Integer.parseInt(currentDateStr.substring(6, 8)));

			currentCal.add(Calendar.DAY_OF_MONTH, -7);
			weekAgo = currentCal.getTime();

			if (weekAgo.compareTo(historyCal.getTime()) <= 0) {
				if (weekAgo.compareTo(historyCal.getTime()) < 0) {
					return 2;
				}
				return 3;
			}

		} catch (Exception e) {
			return 1;
		}

		return 1;
	}

	// Same buckets as getWeekBucket, measured against dateB minus daysAgo days.
	private final int getDayBucket(String dateA, String dateB, int daysAgo) {
		Calendar calBase = null;
		Calendar calCompare = null;
		Date threshold = null;

		try {

			calBase = Calendar.getInstance();
			calBase.set(Integer.parseInt(dateA.substring(0, 4)), Integer.parseInt(dateA.substring(4, 6)) - 1,
					Integer.parseInt(dateA.substring(6, 8)));

			calCompare = Calendar.getInstance();

			calCompare.set(Integer.parseInt(dateB.substring(0, 4)), Integer.parseInt(dateB.substring(4, 6)) - 1,
					Integer.parseInt(dateB.substring(6, 8)));

			calCompare.add(Calendar.DAY_OF_MONTH, -daysAgo);
			threshold = calCompare.getTime();

			if (threshold.compareTo(calBase.getTime()) <= 0) {
				if (threshold.compareTo(calBase.getTime()) < 0) {
					return 2;
				}
				return 3;
			}

		} catch (Exception e) {
			return 1;
		}

		return 1;
	}

	private final void extractZipEntries(String directory, String folder, String label, File zipFile) {
		FileOutputStream fos = null;
		byte[] buffer = new byte[1024];

		byte[] rawBytes = null;
		String filename = null;
		int i = 0;

		ZipInputStream zis = null;
		ZipEntry entry = null;
		ByteArrayOutputStream mem = null;
		ZipOutputStream cz = null;

		if (zipFile == null) {
			return;
		}

		directory = directory.toLowerCase();
		if (folder != null)
			folder = folder.toLowerCase();
		if (label != null)
			label = label.toLowerCase();

		if (!isWithin(new File(directory), label == null ? new File(directory + "/" + folder)
				: new File(directory + "/" + folder + "/" + label))) {
			return;
		}

		try {

			if (label == null) {
				new File(directory + "/" + folder).delete();
			} else {
				new File(directory + "/" + folder + "/" + label).delete();
			}
		} catch (Exception e) {
		}

		try {
			zis = new ZipInputStream(new FileInputStream(zipFile));
			while (true) {
				try {
					entry = zis.getNextEntry();
					if (entry == null) {
						break;
					}
					// Each entry is re-packed on its own as a zip holding a single "data" entry.
					mem = new ByteArrayOutputStream();
					cz = new ZipOutputStream(mem);
					cz.setLevel(9);
					cz.setMethod(ZipOutputStream.DEFLATED);
					cz.putNextEntry(new ZipEntry("data"));
					filename = new File(entry.getName()).getName();
					i = filename.indexOf(".");
					if (i > 0) {
						filename = filename.substring(0, i) + ".zip";
					}

					try {
						if (label == null) {
							fos = new FileOutputStream(directory + "/" + folder + "/" + filename, false);
						} else {
							fos = new FileOutputStream(directory + "/" + folder + "/" + label + "/" + filename,
									false);
						}
					} catch (Exception e) {
						try {

							try {
								new File(directory).mkdirs();
							} catch (Exception ex) {
							}

							try {
								new File(directory + "/" + folder).mkdirs();
							} catch (Exception ex) {
							}

							if (label != null) {
								try {
									new File(directory + "/" + folder + "/" + label).mkdirs();
								} catch (Exception ex) {
								}
							}

							if (label == null) {
								fos = new FileOutputStream(directory + "/" + folder + "/" + filename, false);
							} else {
								fos = new FileOutputStream(directory + "/" + folder + "/" + label + "/" + filename,
										false);
							}
						} catch (Exception ex) {
							fos = null;
						}
					}

					while ((i = zis.read(buffer)) != -1) {
						cz.write(buffer, 0, i);
					}

					cz.closeEntry();
					cz.flush();
					cz.finish();

					zis.closeEntry();

					rawBytes = mem.toByteArray();

					cz.close();

					fos.write(rawBytes);
					fos.close();
				} catch (Exception e) {
				}
				pause(100);
			}
			zis.close();
		} catch (Exception e) {
		}
	}

}
