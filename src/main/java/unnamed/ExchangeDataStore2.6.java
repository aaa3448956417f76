package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ExchangeDataStore2 implements Serializable
{
	private int errorCount = 0;

	private SimpleDateFormat timeFormat;
    public  String    exchangeCode     = null;
    public  String    market = null;
    public  CodedRecord               snapshot = null;
    private Hashtable<String,StockQuote>   stocks   ;
    private Hashtable<String,InvestorFlow> investors;
	private Hashtable<String,MarketQuote>   indices  ;
	private Hashtable<String,MarketQuote>   indexCache;

    public  Hashtable<String,CodedRecord>  markets;
	private Hashtable<String,ArrayList> orderBooks;
	private Hashtable<String,ArrayList> investorLists;
	private Hashtable<String,Broker2>    brokers;
    private Hashtable<String,QuoteBook>   currencyPairs;

	private Hashtable<Integer,VasEvent2> vasEvents;

	private transient ArrayList<BibliographicRecord> announcements = new ArrayList<BibliographicRecord>();
	private transient ArrayList<BibliographicRecord> pendingAnnouncements = new ArrayList<BibliographicRecord>();

	private boolean snapshotInProgress = false;

	private transient ArrayList loadQueue = new ArrayList();

	private transient Object zipLock = new Object();

	public transient Hashtable<String, String> attributes = null;
	private boolean debugMode = false;

	public transient byte[] payload = null;

	/**
	 * Builds a zipped snapshot of all exchange data and sends it to the connection,
	 * and to every connection queued while a snapshot was already being built.
	 */
	public void sendServerSnapshotZip(ClientConnection connection, boolean sendHistory) {
		if (snapshotInProgress) {
			loadQueue.add(connection);
		} else {
			snapshotInProgress = true;
			ZipOutputStream out = null;
			Enumeration e = null;
			TextBuffer sb = null;
			ArrayList list = null;
			String sb2 = null;
			TradeRecord trade = null;
			TradeRecord tradeLast = null;
			MarketStats stats = null;
			MarketStats statsLast = null;
			byte[] bytes = null;
			int length = 0;
			long t = 0;
			int nrecords  = 0;
			int nstocks   = 0;
			int ntrades   = 0;
			int nmarkets  = 0;
			int nquotes   = 0;
			int nintraday = 0;
			try {
				byte[] barray = null;
				synchronized (zipLock) {
					t = System.currentTimeMillis();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					ZipOutputStream zout = new ZipOutputStream(baos);
					zout.setLevel(9);
					zout.setMethod(8);
					zout.putNextEntry(new ZipEntry("data"));
					zout.write(("43\u0002" + exchangeCode + "\u001e").getBytes());
					String delta;
					if (snapshot != null) {
						delta = snapshot.encodeDelta(null, (ServerConfig.sslEnabled));
						if (delta != null) {
							nrecords++;
							length += delta.length();
							zout.write((delta + "\u001e").getBytes());
						}
					}
					try {
						for (e = markets.elements(); e.hasMoreElements(); ) {
							CodedRecord mkt = (CodedRecord) e.nextElement();
							if (mkt == null) continue;
							delta = mkt.encodeDelta(null, (ServerConfig.sslEnabled));
							if (delta != null) {
								nmarkets++;
								nrecords++;
								length += delta.length();
								zout.write((delta + "\u001e").getBytes());
							}
							delta = null;
						}
					} catch (Exception ee) {
						ee.printStackTrace();
					}
					e = stocks.elements();
					while (e.hasMoreElements()) {
						StockQuote sq = (StockQuote) e.nextElement();
						if (sq == null) continue;
						sq.recalcTotals(debugMode);
						if (ServerConfig.notifyOnError) {
							delta = sq.encodeDelta(new StockQuote(), 3, (ServerConfig.sslEnabled), true);
						} else {
							delta = sq.encodeDelta(null, 3, (ServerConfig.sslEnabled), true);
						}
						if (delta != null) {
							nstocks++;
							nrecords++;
							length += delta.length();
							zout.write((delta + "\u001e").getBytes());
						}
						delta = null;
						if (ServerConfig.notifyOnError) {
							delta = sq.encodeDelta(new StockQuote(), 9, (ServerConfig.sslEnabled), true);
						} else {
							delta = sq.encodeDelta(null, 9, (ServerConfig.sslEnabled), true);
						}
						if (delta != null) {
							nquotes++;
							nrecords++;
							length += delta.length();
							zout.write((delta + "\u001e").getBytes());
						}
						delta = null;
						if (ServerConfig.notifyOnError) {
							delta = sq.encodeDelta(new StockQuote(), 21, (ServerConfig.sslEnabled), true);
						} else {
							delta = sq.encodeDelta(null, 21, (ServerConfig.sslEnabled), true);
						}
						if (delta != null) {
							nquotes++;
							nrecords++;
							length += delta.length();
							zout.write((delta + "\u001e").getBytes());
						}
						delta = null;
						if (ServerConfig.notifyOnError) {
							delta = sq.encodeDelta(new StockQuote(), 7, (ServerConfig.sslEnabled), true);
						} else {
							delta = sq.encodeDelta(null, 7, (ServerConfig.sslEnabled), true);
						}
						if (delta != null) {
							nrecords++;
							nquotes++;
							length += delta.length();
							zout.write((delta + "\u001e").getBytes());
						}
						delta = null;
						if (ServerConfig.notifyOnError) {
							delta = sq.encodeDelta(new StockQuote(), 8, (ServerConfig.sslEnabled), true);
						} else {
							delta = sq.encodeDelta(null, 8, (ServerConfig.sslEnabled), true);
						}
						if (delta != null) {
							nrecords++;
							nquotes++;
							length += delta.length();
							zout.write((delta + "\u001e").getBytes());
						}
						delta = null;
					}
					e = null;
					e = indices.elements();
					while (e.hasMoreElements()) {
						IndexQuote ix = (IndexQuote) e.nextElement();
						if (ix == null) continue;
						if (ServerConfig.notifyOnError) {
							delta = ix.encode(4, new IndexQuote(ix.divisor), (ServerConfig.sslEnabled), true);
						} else {
							delta = ix.encode(4, null, (ServerConfig.sslEnabled), true);
						}
						if (delta != null) {
							nrecords++;
							nmarkets++;
							length += delta.length();
							zout.write((delta + "\u001e").getBytes());
						}
						delta = null;
					}
					e = null;
					e = investors.elements();
					while (e.hasMoreElements()) {
						InvestorFlow iflow = (InvestorFlow) e.nextElement();
						if (iflow == null) continue;
						if (ServerConfig.notifyOnError) {
							delta = iflow.encode(new InvestorFlow());
						} else {
							delta = iflow.encode((InvestorFlow) null);
						}
						if (delta != null) {
							nrecords++;
							nmarkets++;
							length += delta.length();
							zout.write((delta + "\u001e").getBytes());
						}
						delta = null;
					}
					sb = null;
					if (!sendHistory) {
						for (e = orderBooks.elements(); e.hasMoreElements(); ) {
							ArrayList listBook = (ArrayList) e.nextElement();
							if (listBook == null) continue;
							TradeRecord trader = (TradeRecord) listBook.get(listBook.size() - 1);
							delta = trader.encodeWithDelta(2, null, (ServerConfig.sslEnabled));
							if (delta != null) {
								nrecords++;
								length += delta.length();
								zout.write((delta + "\u001e").getBytes());
							}
							delta = null;
						}
						for (e = investorLists.elements(); e.hasMoreElements(); ) {
							ArrayList flows = (ArrayList) e.nextElement();
							if (flows == null) continue;
							MarketStats stat = (MarketStats) flows.get(flows.size() - 1);
							delta = stat.encode(null, (ServerConfig.sslEnabled));
							if (delta != null) {
								nrecords++;
								length += delta.length();
								zout.write((delta + "\u001e").getBytes());
							}
							delta = null;
							stat = null;
						}
					} else {
						for (e = orderBooks.elements(); e.hasMoreElements(); ) {
							ArrayList listBook = (ArrayList) e.nextElement();
							if (listBook == null) continue;
							trade = null;
                            for (int i=0; i<listBook.size(); i++) {
                                TradeRecord t2 = (TradeRecord) listBook.get(i);
								if (t2 == null) continue;
								delta = t2.encodeWithDelta(2, trade, (ServerConfig.sslEnabled));
								if (delta != null) {
									nrecords++;
									ntrades++;
									length += delta.length();
									zout.write((delta + "\u001e").getBytes());
								}
								tradeLast = trade;
								trade = t2;
								delta = null;
								tradeLast = null;
							}
							trade = null;
						}
						for (e = investorLists.elements(); e.hasMoreElements(); ) {
							ArrayList listStats = (ArrayList) e.nextElement();
							if (listStats == null) continue;
							stats = null;
                            for (int i=0; i<listStats.size(); i++) {
                                MarketStats stats2 = (MarketStats) listStats.get(i);
								if (stats2 == null) continue;
								delta = stats2.encode(null, (ServerConfig.sslEnabled));
								if (delta != null) {
									nrecords++;
									nintraday++;
									length += delta.length();
									zout.write((delta + "\u001e").getBytes());
								}
								statsLast = stats;
								stats = stats2;
								delta = null;
								statsLast = null;
							}
							stats = null;
						}
					}
					int announcementCount = 0;
					if (sendHistory) {
						for (int i = 0; i < announcements.size(); i++) {
							FeedAnnouncement ann = (FeedAnnouncement) announcements.get(i);
							if(ann == null) continue;
							sb2 = ann.serialize();
							if (sb2 != null) {
								announcementCount++;
								nrecords++;
								length += sb2.length();
								zout.write((sb2 + "\u001e").getBytes());
							}
							sb2 = null;
						}
						for (int i = 0; i < pendingAnnouncements.size(); i++) {
							FeedAnnouncement ann = (FeedAnnouncement) pendingAnnouncements.get(i);
							if(ann == null) continue;
							sb2 = ann.serialize();
							if (sb2 != null) {
								announcementCount++;
								nrecords++;
								length += sb2.length();
								zout.write((sb2 + "\u001e").getBytes());
							}
							sb2 = null;
						}
					}
					for (e = brokers.elements(); e.hasMoreElements();) {
						Broker2 broker = (Broker2) e.nextElement();
						if (broker == null) continue;
						if (ServerConfig.notifyOnError) {
							delta = broker.encodeChanges(new Broker2(), (ServerConfig.sslEnabled), -1);
						} else {
							delta = broker.encodeChanges(null, (ServerConfig.sslEnabled), -1);
						}
						if (delta != null) {
							nrecords++;
							length += delta.length();
							zout.write((delta + "\u001e").getBytes());
						}
						delta = null;
					}
					for (e = currencyPairs.elements(); e.hasMoreElements();) {
						QuoteBook dp = (QuoteBook) e.nextElement();
						if (dp == null) continue;
						List quotes = dp.getQuotes();
						if (quotes != null) {
							for (int i = 0; i < quotes.size(); i++) {
								MarketUpdate qs = (MarketUpdate) quotes.get(i);
								delta = qs.toUpdateString(null, 0x03);
								if (delta != null) {
									nrecords++;
									length += delta.length();
									zout.write((delta + "\u001e").getBytes());
								}
								qs = null;
								delta = null;
							}
						}
						quotes = dp.getBestQuotes();
						if (quotes != null) {
							for (int i = 0; i < quotes.size(); i++) {
								TaggedRecord qs = (TaggedRecord) quotes.get(i);
								delta = qs.encodeChanges(null, 0x03);
								if (delta != null) {
									nrecords++;
									length += delta.length();
									zout.write((delta + "\u001e").getBytes());
								}
								qs = null;
								delta = null;
							}
						}
						quotes = null;
						dp = null;
					}
					for (e = vasEvents.elements(); e.hasMoreElements(); ) {
						VasEvent2 ve = (VasEvent2) e.nextElement();
						if (ve == null) continue;
						delta = ve.encodeChanges((VasEvent2) null);
						if (delta != null) {
							nrecords++;
							length += delta.length();
							zout.write((delta + "\u001e").getBytes());
						}
						ve = null;
						delta = null;
					}
					sb = new TextBuffer();
					sb.append(Short.valueOf((short) 46));
					sb.append("\u0002");
					sb.append(exchangeCode);
					sb.append("\u001e");
					zout.write(sb.toString().getBytes());
					sb = null;
					if (payload != null) {
						sb = new TextBuffer();
						sb.append(Short.valueOf((short) 70));
						sb.append("\u0002");
						sb.append(exchangeCode);
						sb.append("\u0019");
						sb.append(Integer.valueOf(payload.length));
						sb.append("\u001e");
						zout.write(sb.toString().getBytes());
						sb = null;
					}
					if (sendHistory) {
						sb = new TextBuffer();
						sb.append(Short.valueOf((short) 47));
						sb.append("\u0002");
						sb.append(exchangeCode);
						sb.append("\u001e");
						zout.write(sb.toString().getBytes());
						sb = null;

						sb = new TextBuffer();
						sb.append(Short.valueOf((short) 48));
						sb.append("\u0002");
						sb.append(exchangeCode);
						sb.append("\u001e");
						zout.write(sb.toString().getBytes());
						sb = null;

						sb = new TextBuffer();
						sb.append(Short.valueOf((short) 58));
						sb.append("\u0002");
						sb.append(exchangeCode);
						sb.append("\u001e");
						zout.write(sb.toString().getBytes());
						sb = null;
					}
					if (!ServerConfig.throttlingEnabled) {
						sb = new TextBuffer();
						sb.append(Short.valueOf((short) 65));
						sb.append("\u0002");
						sb.append(exchangeCode);
						sb.append(TradeFileManager.getInstance().describeFiles(exchangeCode));
						sb.append("\u001e");
						zout.write(sb.toString().getBytes());
						sb = null;
					}
					delta = describeBlocks();
					if(delta != null) {
						zout.write((delta + "\u001e").getBytes());
					}
					delta = null;
					delta = describeCompressedBlocks();
					if(delta != null) {
						zout.write((delta + "\u001e").getBytes());
					}
					delta = null;
					zout.closeEntry();
					zout.flush();
					zout.finish();
					barray = baos.toByteArray();
					zout.close();
					delta = null;
				}
				t = System.currentTimeMillis() - t;
				snapshotInProgress = false;
				synchronized (connection) {
					connection.sendZipRaw(barray.length, barray, "sendServerSnapshotZip 1 for " + exchangeCode, 76, exchangeCode);
					if (connection.getClientType() == 9 || connection.getClientType() == 3) {
						if (bytes == null) bytes = zipTradeBacklog();
						if (bytes != null) connection.sendZipRaw(bytes.length, bytes, "sendServerSnapshotZip 2 for " + exchangeCode, 76, exchangeCode);
						connection.writeFrame("45\u0002" + exchangeCode);
					}
				}
				out = null;
				e = null;
				sb = null;
				list = null;
				sb2 = null;
				trade = null;
				tradeLast = null;
				stats = null;
				statsLast = null;
				Object[] laod = loadQueue.toArray();
				ClientConnection conn = null;
				for (int n = 0; n < laod.length; n++) {
					conn = (ClientConnection) laod[n];
					if (conn != null) {
						synchronized (conn) {
							conn.sendZipRaw(barray.length, barray, "sendServerSnapshotZip 3 for " + exchangeCode, 76, exchangeCode);
							if (conn.getClientType() == 9) {
								if (bytes == null) bytes = zipTradeBacklog();
								if (bytes != null) conn.sendZipRaw(bytes.length, bytes, "sendServerSnapshotZip 4 for " + exchangeCode, 76, exchangeCode);
								conn.writeFrame("45\u0002" + exchangeCode);
							}
						}
					}
					conn = null;
				}
				loadQueue.clear();
				conn = null;
				laod = null;
				barray = null;
				bytes = null;
			} catch (Exception ex) {
				snapshotInProgress = false;
			}
		}
	}
}
