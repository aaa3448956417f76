package unnamed;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ExchangeDataStore2 implements Serializable
{
	private int errorCount = 0;
	private SimpleDateFormat exchFormat;

	public String exchangeCode = null;
	public String market = null;

	public CodedRecord snapshot = null;

	private Hashtable<String, StockQuote> stocks;
	private Hashtable<String, InvestorFlow> investors;
	private Hashtable<String, MarketQuote> indices;
	private Hashtable<String, MarketQuote> indexCache;

	public Hashtable<String, CodedRecord> markets;

	private Hashtable<String, ArrayList> orderBooks;

	private Hashtable<String, Broker2> brokers;
	private Hashtable<String, QuoteBook> currencyPairs;
	private Hashtable<Integer, VasEvent2> vasEvents;

	public long announcementsArLength = 0;
	private boolean initialized = false;

	private transient ArrayList pendingListeners = new ArrayList();
	private transient Object zipLock = new Object();

	public transient Hashtable<String, byte[]> archiveFiles = null;
	public transient Hashtable<String, byte[]> ohlcFiles = null;

	public transient Hashtable<String, String> attributes = null;

	private boolean debugMode = false;
	public transient byte[] payload = null;

	public void sendSnapshot(ClientSession clientOut)
	{
		initialized = true;

		long t1 = 0;
		long t2 = 0;

		int objCtr = 0;
		int stockCtr = 0;
		int indexCtr = 0;
		int ctr = 0;

		try
		{
			byte[] out;
			synchronized (zipLock)
			{
				t1 = System.currentTimeMillis();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ZipOutputStream zOut = new ZipOutputStream(baos);
				zOut.setLevel(9);
				zOut.setMethod(ZipOutputStream.DEFLATED);
				zOut.putNextEntry(new ZipEntry("data"));
				zOut.write(("43\u0002" + exchangeCode + "\u001e").getBytes());

				// #add snapshot of the exchange
				if (snapshot != null)
				{
					String e = snapshot.encodeFor(null, ServerConfig.sslEnabled);
					if (e != null)
					{
						objCtr++;
						ctr += e.length();
						zOut.write((e + "\u001e").getBytes());
					}

				}
				try
				{
					for (Enumeration e = markets.elements(); e.hasMoreElements();)
					{
						CodedRecord marketRecord = (CodedRecord) e.nextElement();
						if (marketRecord == null)
						{
							continue;
						}
						String encoded = marketRecord.encodeFor(null, ServerConfig.sslEnabled);
						if (encoded != null)
						{
							indexCtr++;
							objCtr++;
							ctr += encoded.length();
							zOut.write((encoded + "\u001e").getBytes());
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				// stock list
				for (Enumeration e = stocks.elements(); e.hasMoreElements();)
				{
					StockQuote stockQuote = (StockQuote) e.nextElement();
					if (stockQuote == null)
					{
						continue;
					}
					stockQuote.recalcTotals(debugMode);
					String encoded = stockQuote.encodeFields(null,
							3, ServerConfig.sslEnabled,
							true);
					if (encoded != null)
					{
						stockCtr++;
						objCtr++;
						ctr += encoded.length();

						zOut.write((encoded + "\u001e").getBytes());
					}
				}

				// #index list
				for (Enumeration e = indices.elements(); e.hasMoreElements();)
				{
					MarketQuote indexRecord = (MarketQuote) e.nextElement();
					if (indexRecord == null)
					{
						continue;
					}
					String encoded = indexRecord.encode(
							4, null,
							ServerConfig.sslEnabled, true);
					if (encoded != null)
					{
						indexCtr++;
						objCtr++;
						ctr += encoded.length();
						zOut.write((encoded + "\u001e").getBytes());
					}
				}

				for (Enumeration e = investors.elements(); e.hasMoreElements();)
				{
					InvestorFlow investorFlow = (InvestorFlow) e.nextElement();
					if (investorFlow == null)
					{
						continue;
					}
					String encodedInvestor = investorFlow.encode((InvestorFlow) null);
					if (encodedInvestor != null)
					{
						indexCtr++;
						objCtr++;
						ctr += encodedInvestor.length();
						zOut.write((encodedInvestor + "\u001e").getBytes());
					}
				}

				// add the order books, using the last record of each
				for (Enumeration e = orderBooks.elements(); e.hasMoreElements();)
				{
					ArrayList orderBook = (ArrayList) e.nextElement();
					if (orderBook == null)
					{
						continue;
					}
					String encodedOrderBook = ((TradeRecord) orderBook
							.get(orderBook.size() - 1)).encodeWithDelta(
									2, null,
									ServerConfig.sslEnabled);
					if (encodedOrderBook != null)
					{
						objCtr++;
						ctr += encodedOrderBook.length();
						zOut.write((encodedOrderBook + "\u001e").getBytes());
					}
				}

				for (Enumeration e = brokers.elements(); e.hasMoreElements();)
				{
					Broker2 row = (Broker2) e.nextElement();
					if (row == null)
					{
						continue;
					}
					String encoded = row.encodeChanges(null,
							ServerConfig.sslEnabled, -1);
					if (encoded != null)
					{
						stockCtr++;
						objCtr++;
						ctr += encoded.length();
						zOut.write((encoded + "\u001e").getBytes());
					}
				}

				// F/X
				for (Enumeration e = currencyPairs.elements(); e.hasMoreElements();)
				{
					QuoteBook book = (QuoteBook) e.nextElement();
					if (book == null)
					{
						continue;
					}
					List<TradeRecordBook> quotes = book.getQuotes();
					if (quotes != null)
					{
						TradeRecordBook quote = null;
						for (int i = 0; i < quotes.size(); i++)
						{
							quote = quotes.get(i);

							String e2 = quote.toUpdateString(null,
									3);
							if (e2 != null)
							{
								objCtr++;
								ctr += e2.length();
								zOut.write((e2 + "\u001e").getBytes());
							}
							quote = null;
						}
					}

					List<TaggedRecord> tquotes = book.getBestQuotes();
					if (quotes != null)
					{
						TaggedRecord tquote = null;
						for (int i = 0; i < tquotes.size(); i++)
						{
							tquote = (TaggedRecord) tquotes.get(i);

							String e2 = tquote.encodeChanges(null,
									3);
							if (e2 != null)
							{
								objCtr++;
								ctr += e2.length();
								zOut.write((e2 + "\u001e").getBytes());
							}
							tquote = null;
						}

					}
				}

				for (Enumeration e = vasEvents.elements(); e.hasMoreElements();)
				{
					VasEvent2 vasEvent = (VasEvent2) e.nextElement();
					if (vasEvent == null)
					{
						continue;
					}
					String encodedVASEvent = vasEvent.encodeChanges((VasEvent2) null);
					if (encodedVASEvent != null)
					{
						objCtr++;
						ctr += encodedVASEvent.length();
						zOut.write((encodedVASEvent + "\u001e").getBytes());
					}
				}

				// #add snapshot completion signal
				TextBuffer sb = new TextBuffer();
				sb.append((short) 46);
				sb.append("\u0002");
				sb.append(exchangeCode);
				sb.append("\u001e");
				zOut.write((sb.toString()).getBytes());
				sb = null;

				if (payload != null)
				{
					sb = new TextBuffer();
					sb.append((short) 70);
					sb.append("\u0002");
					sb.append(exchangeCode);
					sb.append("\u0019");
					sb.append(payload.length);
					sb.append("\u001e");
					zOut.write((sb.toString()).getBytes());
					sb = null;
				}
				if (!ServerConfig.throttlingEnabled)
				{
					// FORMAT <MESSAGE CODE><TAG><EXCHANGE>[<DELIMITER><FILE><SIZE>]...
					sb = new TextBuffer();
					sb.append((short) 65);
					sb.append("\u0002");
					sb.append(exchangeCode);
					sb.append(TradeFileManager.getInstance().describeFiles(
							exchangeCode));
					sb.append("\u001e");

					zOut.write((sb.toString()).getBytes());
					sb = null;

				}
				if (!ServerConfig.throttlingEnabled)
				{

					sb = new TextBuffer();

					sb.append((short) 491);
					sb.append("\u0002");
					sb.append(exchangeCode);

					sb.append(describeSortedBlocks());
					sb.append("\u001e");

					zOut.write((sb.toString()).getBytes());
					sb = null;

				}

				zOut.closeEntry();
				zOut.flush();
				zOut.finish();
				out = baos.toByteArray();
				zOut.close();
				zOut = null;
				baos = null;
				t2 = System.currentTimeMillis();
				t2 -= t1;

				initialized = false;
			}

			synchronized (clientOut)
			{
				clientOut.sendZipRaw(
						out.length,
						out,
						"sendTWSnapshotZip for " + exchangeCode,
						76,
						exchangeCode);
				clientOut.sendZipRaw(
						0,
						null,
						"sendTWSnapshotZip",
						76,
						exchangeCode);
			}
			Object[] actArray = pendingListeners.toArray();
			for (int i = 0; i < actArray.length; i++)
			{
				ClientSession clientSession = (ClientSession) actArray[i];
				if (clientSession != null)
				{
					synchronized (clientSession)
					{
						clientSession.sendZipRaw(
								out.length,
								out,
								"sendTWSnapshotZip for " + exchangeCode,
								76,
								exchangeCode);
						clientSession.sendZipRaw(
								0,
								null,
								"sendTWSnapshotZip",
								76,
								exchangeCode);
						clientSession = null;
					}
				}
			}

			pendingListeners.clear();
		}
		catch (Exception err)
		{
			initialized = false;
		}
	}

	private final String describeSortedBlocks()
	{
		TextBuffer sb = new TextBuffer();

		if (ohlcFiles != null)
		{
			try
			{
				// get sorted ohlcFiles
				Vector<String> v = new Vector<String>(ohlcFiles.keySet());
				Collections.sort(v, new ReverseStringComparator());
				int ctr = 0;
				for (Enumeration<String> e = v.elements(); e.hasMoreElements()
						&& ctr < ServerConfig.pingIntervalSec;)
				{
					String fileName = e.nextElement();

					sb.append("\u0019");
					sb.append(fileName);
					sb.append("\u0018");
					sb.append(ohlcFiles.get(fileName).length);
					ctr++;
					fileName = null;
				}
				v = null;
			}
			catch (Exception err)
			{

			}

		}
		return sb.toString();
	}

	public String describeBlocks()
	{
		TextBuffer sb = new TextBuffer();
		if (archiveFiles != null)
		{
			try
			{
				// FORMAT <MESSAGE CODE><TAG><EXCHANGE>[<DELIMITER><FILE>,<SIZE>]...
				sb.append((short) 49);
				sb.append("\u0002");
				sb.append(exchangeCode);

				for (Enumeration e1 = archiveFiles.elements(), e2 = archiveFiles
						.keys(); e1.hasMoreElements();)
				{
					sb.append("\u0019");
					sb.append((String) e2.nextElement());
					sb.append(",");
					sb.append(((byte[]) e1.nextElement()).length);
				}

			}
			catch (Exception err)
			{
			}

		}
		return sb.toString();

	}

	public String describeCompressedBlocks()
	{
		TextBuffer sb = new TextBuffer();

		if (ohlcFiles != null)
		{
			try
			{
				// FORMAT <MESSAGE CODE><TAG><EXCHANGE>[<DELIMITER><FILE>,<SIZE>]...
				sb.append((short) 491);
				sb.append("\u0002");
				sb.append(exchangeCode);

				for (Enumeration e1 = ohlcFiles.elements(), e2 = ohlcFiles
						.keys(); e1.hasMoreElements();)
				{
					sb.append("\u0019");
					sb.append((String) e2.nextElement());
					sb.append(",");
					sb.append(((byte[]) e1.nextElement()).length);

				}

			}
			catch (Exception err)
			{
			}

		}
		return sb.toString();

	}

}
