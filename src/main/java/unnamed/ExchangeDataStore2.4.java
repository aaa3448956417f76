/*
 * Keeps per-exchange trade and quote histories in memory and turns each incoming record into
 * outgoing events. addTrade and updateQuote parse a field-separated string into a TradeRecord and
 * insert it into a per-symbol list kept in ascending typeCode order. They then either queue a
 * formatted message through postEvent or, on port 9, hand the record to dispatchEvent. Every
 * stored trade also goes into allTrades, which the zip builders read to produce compressed
 * backlogs, either for one client from a given sequence or as a CSV file written by saveBacklog.
 * zipLock serializes backlog building for clients.
 */
package unnamed;

import com.pelrivo.regional.listener.Timer;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ExchangeDataStore2 implements Serializable{
	
	/**
	 * Not read by any method in this class.
	 */
	private  SimpleDateFormat timeFormat;
	public  String exchangeCode = null;
	public  String market = null;
	public CodedRecord snapshot = null;
	private  Hashtable<String, MarketQuote> indexCache;
	/**
	 * Trade lists keyed by instrument; each list is kept sorted by typeCode ascending by addTrade.
	 */
	private  Hashtable<String, ArrayList> listsByCode;
	/**
	 * Quote lists keyed by symbol, filled by updateQuote (ordered insert) and addLatest (plain
	 * append).
	 */
	private  Hashtable<String, ArrayList> orderBooks;
	/**
	 * Transient with an initializer: an instance restored by Java deserialization holds null here,
	 * since field initializers are not run for it.
	 */
	private  transient ArrayList<BibliographicRecord> announcements = new ArrayList<BibliographicRecord>();
	private  transient ArrayList<BibliographicRecord> pendingAnnouncements = new ArrayList<BibliographicRecord>();
	public  long announcementsEnLength = 0;
	/**
	 * Largest typeCode accepted so far by addTrade; only ever raised.
	 */
	private  long highestSequence = 0;
	/**
	 * Local trade numbering used only on port 2; starts at 0, so the first renumbered trade gets
	 * 1.
	 */
	private  int sequenceCounter = 0;
	/**
	 * Maps a record's typeCode to its latest formatted or raw message; a later put with the same
	 * typeCode replaces the earlier text.
	 */
	private  transient CompressedPagedStore dataCache = null;
	private  transient Object zipLock = new Object();
	public  transient Hashtable<String, String> lookupTable = null;
	
	private final  void addTrade(String instrument, String content, int recordType, String displayTime, int market) {
		TradeRecord record = null;
		TradeRecord existing = null;
		TradeRecord previous = null;
		ArrayList<TradeRecord> matches = null;
		int position = 0;
		boolean isNew = false;
		
		String converted = null;
		try {
			record = new TradeRecord(exchangeCode, this.market, instrument, recordType, market);
			record.parseFields(content.split("\u0019"));
			record.note = displayTime;
			// on port 2 trades are renumbered locally
			if (ServerConfig.portNumber == 2){
					sequenceCounter++;
					record.typeCode = sequenceCounter;
					Timer.setTime(exchangeCode, record.description);
			}
			// Tracks the highest typeCode seen, whether it came from the feed or from the port 2
			// counter.
			if (record.typeCode > highestSequence)
				highestSequence = record.typeCode;
			matches = listsByCode.get(instrument);
			if (matches == null) {
				matches = new ArrayList<TradeRecord>();
				listsByCode.put(instrument, matches);
				// allTrades is in arrival order, not typeCode order; it receives each trade that
				// is stored in a per-instrument list.
				allTrades.add(record);
				matches.add(record);
				// Port 9 receives the record object through dispatchEvent; every other port gets
				// the text from toMessage(10, ...) through postEvent, and only when that text is
				// non-null.
				if (ServerConfig.portNumber != 9) {
					converted = record.toMessage(10, null, ServerConfig.sslEnabled);
					if (converted != null)
						postEvent(10, exchangeCode, instrument, converted, 0, record.note, record.revision);
				} else
					dispatchEvent(10, record);
				// On port 2 a clone goes to updateCurrentRecord; ServerConfig.closing then picks
				// applyTrade or applyTradeBasic, with the same arguments either way.
				if (ServerConfig.portNumber == 2 && record!=null){
								    	TradeRecord trd = (TradeRecord) record.clone();
								    	updateCurrentRecord(trd);
								    	if(ServerConfig.closing)
								    	applyTrade(record.loginName, record.description, record.weight, record.level, 10, recordType, market, record.grade);
								    	else
								    	applyTradeBasic(record.loginName, record.description, record.weight, record.level, 10, recordType, market, record.grade);
					    	}

			} else {
				existing = (TradeRecord) matches.get(matches.size() - 1);
				// Example: the list holds typeCodes 3, 5, 8 and 6 arrives. The loop stops at f=2
				// (6<=8) with previous = the 5 entry, so 6 is filled from 5 and inserted at index
				// 2, giving 3, 5, 6, 8.
				if (existing.typeCode > record.typeCode) {
					// out of order: find the insertion point
					for (int f = 0; f < matches.size(); f++) {
						if (f > 0)
							previous = (TradeRecord) matches.get(f - 1);
						existing = (TradeRecord) matches.get(f);
						position = f;
						// The last entry is known to exceed the new typeCode, so this break is
						// always reached. If the new trade is lower than every entry, it stops at
						// f=0 and previous stays null.
						if (record.typeCode <= existing.typeCode)
							break;
						
					}
					record.fillMissingFrom(previous);
					if (record.typeCode > existing.typeCode) {
						matches.add(position + 1, record);
						allTrades.add(record);
						isNew = true;
					} else if (record.typeCode < existing.typeCode) {
						matches.add(position, record);
						allTrades.add(record);
						isNew = true;
					}
					// With throttling on, an inserted trade is posted unformatted against any
					// neighbour (previous is null). Otherwise it goes to dispatchEvent even when
					// it was a duplicate that was not stored.
					if (ServerConfig.portNumber != 9 && ServerConfig.throttlingEnabled) {
						if (isNew) {
							converted = record.toMessage(10, null, ServerConfig.sslEnabled);
							if (converted != null)
								postEvent(10, exchangeCode, instrument, converted, 0, record.note, record.revision); 
						} 
					} else
						dispatchEvent(10, record);
				} else if (existing.typeCode < record.typeCode) {
					
					// An appended trade inherits missing fields from the current last entry, which
					// is also passed to toMessage as the previous record.
					record.fillMissingFrom(existing);
					matches.add(record);
					previous = existing;
					allTrades.add(record);
					if (ServerConfig.portNumber != 9) {
						converted = record.toMessage(10, previous, ServerConfig.sslEnabled);
						if (converted != null)
							postEvent(10, exchangeCode, instrument, converted, 0, record.note, record.revision); 
					} else 
						dispatchEvent(10, record);
					if (ServerConfig.portNumber == 2  && record!=null){
						TradeRecord trd = (TradeRecord) record.clone();
				    	updateCurrentRecord(trd);
				    	if(ServerConfig.closing)
				    	applyTrade(record.loginName, record.description, record.weight, record.level, 10, recordType, market, record.grade);
				    	else
				    	applyTradeBasic(record.loginName, record.description, record.weight, record.level, 10, recordType, market, record.grade);
			    	}
				}
			} 
		} catch (Exception ignore) {
		}

		return;
	}
	private List allTrades;
	private  long elapsedTime = 0;
	@SuppressWarnings("unused")
	private  boolean initialized = false;
	@SuppressWarnings("unused")
	private  int failureCount = 0;
	@SuppressWarnings("unused")
	private  int defaultSize = 10;
	/**
	 * Writes the daily trade file only when snapshot.sequence is not 2, there is at least one
	 * trade, and the count has changed since the last write. errorCount holds the trade count at
	 * that last successful write, so repeated calls with no new trades write nothing.
	 */
	public void saveBacklog() {
		try {
			if (snapshot.sequence != 2 && allTrades.size() > 0 && allTrades.size() != errorCount) {
				new TradeFileWriter(exchangeCode, snapshot.date, zipDailyTrades(), allTrades.size());
				errorCount = allTrades.size();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Appends a record to the quote list under its loginName without any ordering check. Both
	 * branches do the same work once the list exists. The message from toMessage(2, ...) is cached
	 * by typeCode and posted with displayTime 0. Exceptions are swallowed.
	 */
	private final  void addLatest(TradeRecord record) {
		if (record == null)
			return;
		
		String converted = null;
		try {
			ArrayList entries = orderBooks.get(record.loginName);
			if (entries == null) {
				entries = new ArrayList<TradeRecord>();
				orderBooks.put(record.loginName, entries);
				entries.add(record);
				addRecord(record);
				converted = record.toMessage(2, null, ServerConfig.sslEnabled);
				if (converted != null) {
					dataCache.put(record.typeCode, converted);
					postEvent(2, exchangeCode, record.loginName, converted, 0, record.note, record.revision);
				}
			} else {
				entries.add(record);
				addRecord(record);
				converted = record.toMessage(2, null, ServerConfig.sslEnabled);
				if (converted != null) {
					dataCache.put(record.typeCode, converted);
					postEvent(2, exchangeCode, record.loginName, converted, 0, record.note, record.revision);
				}
			}
		}
		 catch (Exception ignore) {
		}

		return;
	}
	/**
	 * Quote counterpart of addTrade using orderBooks and event type 2. Unlike addTrade,
	 * out-of-order and equal-typeCode quotes still overwrite dataCache with the raw content, so
	 * the cache keeps the newest text for that typeCode even when the list is unchanged.
	 */
	private final  void updateQuote(String symbol, String content, int typeCode, String note, int market) {
		TradeRecord record = null;
		TradeRecord existing = null;
		TradeRecord appended = null;
		ArrayList items = null;
		int insertAt = 0;
		boolean added = false;
		String converted = null;
		
		try {
			if (symbol == null)
				return;
			
			record = new TradeRecord(exchangeCode, this.market, symbol, typeCode, market);
			record.parseFields(content.split("\u0019"));
			
			record.note = note;
			
			// elapsedTime keeps the highest typeCode seen by this method, separately from
			// highestSequence.
			if (record.typeCode > elapsedTime)
				elapsedTime = record.typeCode;
			
			items = orderBooks.get(symbol);
			if (items == null) {
				items = new ArrayList<TradeRecord>();
				orderBooks.put(symbol, items);
				addRecord(record);
				items.add(record);
				if ( ServerConfig.portNumber != 9) {
					converted = record.toMessage(2, null, ServerConfig.sslEnabled);
					if (converted != null) {
						dataCache.put(record.typeCode, converted);
						postEvent(2, exchangeCode, symbol, converted, record.typeCode, record.note, record.revision);
					}
				} else 
					dispatchEvent(2, record);
			} else {
				existing = (TradeRecord) items.get(items.size() - 1);
				if (existing.typeCode > record.typeCode) {
					// out of order: find the insertion point
					for (int f = 0; f < items.size(); f++) {
						if (f > 0)
							appended = (TradeRecord) items.get(f - 1);
						existing = (TradeRecord) items.get(f);
						insertAt = f;
						if (record.typeCode <= existing.typeCode)
							break;
						
					}
					record.fillMissingFrom(appended);
					dataCache.put(record.typeCode, record.toRawMessage(content));
					// Equal typeCode: the raw message was already cached above, and the list and
					// events are left unchanged.
					if (record.typeCode != existing.typeCode) {
						if (record.typeCode > existing.typeCode) {
							items.add(insertAt + 1, record);
							addRecord(record);
							added = true;
						} else if (record.typeCode < existing.typeCode) {
							items.add(insertAt, record);
							addRecord(record);
							added = true;
						}
						// Port 8 is excluded from the throttled path here, so on port 8 an
						// inserted quote always reaches dispatchEvent, with type 10.
						if ( ServerConfig.portNumber != 9 && ServerConfig.throttlingEnabled && ServerConfig.portNumber!=8) {
							if (added) {
								converted = record.toMessage(2, null, ServerConfig.sslEnabled);
								if (converted != null)
									postEvent(2, exchangeCode, symbol, converted, record.typeCode, record.note, record.revision);
							}
						} else
							dispatchEvent(10, record);
					}
				} else if (existing.typeCode < record.typeCode) {
					
					record.fillMissingFrom(existing);
					items.add(record);
					addRecord(record);
					if ( ServerConfig.portNumber != 9) {
						// With notifyOnError set, toMessage gets no previous record, so the
						// appended quote is formatted on its own.
						if (ServerConfig.notifyOnError) existing = null;
						converted = record.toMessage(2, existing, ServerConfig.sslEnabled);
						if (converted != null) {
							dataCache.put(record.typeCode, converted);
							postEvent(2, exchangeCode, symbol, converted, record.typeCode, record.note, record.revision);
						}
					} else {
						dispatchEvent(2, record);
					} 
				} else 
					dataCache.put(record.typeCode, record.toRawMessage(content));
			} 
		} catch (Exception ignore) {
		}
		 
		 
		return;
	}

	/**
	 * Nothing is queued when the listener is disabled. With notifyOnError and compactLogs both
	 * set, every type is queued. With notifyOnError alone, only types 1, 2, 5, 6, 10, 11 and 100
	 * are queued; for example, type 3 is dropped. With notifyOnError off, everything is queued.
	 */
	private final  void postEvent(int type, String exchange, String symbol, String content, int displayTime, String floorCode, int grade) {
		if (!AppConfig.getInstance().getListener().isEnabled()) {
			
			return;
		}
		if (ServerConfig.notifyOnError) {
			if (ServerConfig.compactLogs) {
				QueueManager.getInstance().enqueue(new ItemRecord(type, exchange, symbol, content, displayTime, floorCode, grade));
			} else if (type == 1 || type == 6 || type == 10 || type == 2 || type == 11 || type == 100 || type == 5) {
				QueueManager.getInstance().enqueue(new ItemRecord(type, exchange, symbol, content, displayTime, floorCode, grade));
			} 
		} else {
			QueueManager.getInstance().enqueue(new ItemRecord(type, exchange, symbol, content, displayTime, floorCode, grade));
		} 
		return;
	}

	@SuppressWarnings("unused")
	private final  void forcePostEvent(int type, String exchange, String symbol, String content, int displayTime, String floorCode, int grade) {
		QueueManager.getInstance().enqueue(new ItemRecord(type, exchange, symbol, content, displayTime, floorCode, grade));
		
	}
	@SuppressWarnings("unused")
	private final  void postSimpleEvent(int type, String exchange, String symbol, String content, int displayTime) {
		QueueManager.getInstance().enqueue(new ItemRecord(type, exchange, symbol, content, displayTime));
	}

	/**
	 * Public entry point for other classes. The market argument is passed through as postEvent's
	 * displayTime.
	 */
	public void publish(int messageType, String exchangeCode, String gridKey, String payload, int market, String floorCode, int grade) {
		postEvent(messageType, exchangeCode, gridKey, payload, market, floorCode, grade);
	}

	/**
	 * Trade count at the last file written by saveBacklog; starts at 0, so the first non-empty
	 * save always writes.
	 */
	private int errorCount = 0;
	
	/**
	 * Builds an in-memory zip with a single entry named data, holding every trade's type 10
	 * message followed by character 30 as a record separator. Bytes come from getBytes, so the
	 * platform default charset applies. Returns null on any failure.
	 */
	private final  byte[] zipTradeBacklog() {
		byte[] result = null;
		Object[] tradesAsArray = null;
		TradeRecord record = null;
		int charCount = 0;
		String converted = null;
		long elapsed = 0;
		long startTime = 0;
		int results = 0;
		
		ZipOutputStream zipStream = null;
		ByteArrayOutputStream outputStream = null;
		try {
			startTime = System.currentTimeMillis();
			outputStream = new ByteArrayOutputStream();
			zipStream = new ZipOutputStream(outputStream);
			zipStream.setLevel(Deflater.BEST_COMPRESSION);
			zipStream.setMethod(ZipOutputStream.DEFLATED);
			zipStream.putNextEntry(new ZipEntry("data"));
			
			// toArray takes a snapshot, so trades added while zipping are not included.
			tradesAsArray = allTrades.toArray() ;
			
			for (int f = 0; f < tradesAsArray.length; f++) {
				record = (TradeRecord) tradesAsArray[f];
				if (record != null) {
					converted = record.toMessage(10, null, ServerConfig.sslEnabled);
					if (converted != null) {
						
						results++;
						charCount = charCount + converted.length();
						converted = converted + (char)30;
						zipStream.write(converted.getBytes());
					}
					converted = null;
					record = null;
				}
			}
			zipStream.closeEntry();
			zipStream.flush();
			// finish writes the remaining deflated data and the zip directory, so toByteArray
			// afterwards holds a complete archive.
			zipStream.finish();
			tradesAsArray = null;
			result = outputStream.toByteArray();
			zipStream.close();
			converted = null;

			elapsed = System.currentTimeMillis() - startTime;
			}
		catch (Exception e) {
			initialized = false;
			result = null;
		} 
		record = null;
		outputStream = null;
		zipStream = null;
		converted = null;

		return result;
	}
	
	/**
	 * Sends one client the zipped type 10 messages for every trade whose typeCode is at least seq,
	 * then a zero-length send with a null payload. A seq that is not an integer throws
	 * NumberFormatException before the try, so it reaches the caller.
	 */
	public  void sendBacklogSince(ClientSession client, String seq) {
		Object[] tradesAsArray = null;
		TradeRecord record = null;
		int charCount = 0;
		String converted = null;
		long elapsed = 0;
		long startTime = 0;
		int results = 0;
		ZipOutputStream zipStream = null;
		ByteArrayOutputStream outputStream = null;
		byte[] result=null;
		int sequence = Integer.parseInt(seq);
		try {
			// Only one thread builds a backlog zip at a time through this lock; the send to the
			// client happens after the lock is released.
			synchronized(zipLock) {
			startTime = System.currentTimeMillis();
			outputStream = new ByteArrayOutputStream();
			zipStream = new ZipOutputStream(outputStream);
			zipStream.setLevel(Deflater.BEST_COMPRESSION);
			zipStream.setMethod(ZipOutputStream.DEFLATED);
			zipStream.putNextEntry(new ZipEntry("data"));
			
			tradesAsArray = allTrades.toArray() ;
			
			for (int f = 0; f < tradesAsArray.length; f++){
				record = (TradeRecord) tradesAsArray[f];
				if (record != null) {
					if (record.typeCode >= sequence) {
						converted = record.toMessage(10, null, ServerConfig.sslEnabled);
						if (converted != null) {
							
							results++;
							charCount = charCount + converted.length();
							converted = converted + (char)30;
							zipStream.write(converted.getBytes());
						}
						converted = null;
						record = null;
					}
				}
			}
			
			zipStream.closeEntry();
			zipStream.flush();
			zipStream.finish();
			tradesAsArray = null;
			result = outputStream.toByteArray();
			zipStream.close();
			converted = null;

			elapsed = System.currentTimeMillis() - startTime;
			}
			// Holding the client's monitor keeps the data send and the empty send next to each
			// other, with no other writer on that client between them.
			synchronized(client) {
				client.sendData(result.length,	result, "sendTimeAndSalesBackLog for " + exchangeCode,0, exchangeCode);
				client.sendData(0, null, "sendTimeAndSalesBackLog",0, exchangeCode);
			}
		}
		catch (Exception e) {
			initialized = false;
		}
		record = null;
		outputStream = null;
		zipStream = null;
		converted = null;
		result = null;

	}
	
	
	/**
	 * Like the backlog zip, but its input comes from getTradeSnapshot and each record is written
	 * as its toCsvLine text with no separator added. Failures are logged and give null.
	 */
	private final  byte[] zipDailyTrades() {
		byte[] result = null;
		Object[] tradesAsArray = null;
		TradeRecord record = null;
		int charCount = 0;
		String converted = null;
		long elapsed = 0;
		long startTime = 0;
		int results = 0;
		
		ZipOutputStream zipStream = null;
		ByteArrayOutputStream outputStream = null;
		try {
			startTime = System.currentTimeMillis();
			outputStream = new ByteArrayOutputStream();
			zipStream = new ZipOutputStream(outputStream);
			zipStream.setLevel(Deflater.BEST_COMPRESSION);
			zipStream.setMethod(ZipOutputStream.DEFLATED);
			zipStream.putNextEntry(new ZipEntry("data"));
			tradesAsArray = getTradeSnapshot();
			for (int f = 0; f < tradesAsArray.length; f++) {
				record = (TradeRecord) tradesAsArray[f];
				if (record != null) {
					converted = record.toCsvLine();
					if (converted != null) {
						
						results++;
						charCount = charCount + converted.length();
						zipStream.write(converted.getBytes());
					}
					converted = null;
					record = null;
				}
			}
			zipStream.closeEntry();
			zipStream.flush();
			zipStream.finish();
			tradesAsArray = null;
			result = outputStream.toByteArray();
			zipStream.close();
			converted = null;

			elapsed = System.currentTimeMillis() - startTime;
			}
		catch (Exception e) {
			initialized = false;
			result = null;
			LogManager.logServer("<EDS> unable to getDailyTradeZip for ["+exchangeCode+"] : "+e);
			e.printStackTrace();
		} 
		record = null;
		outputStream = null;
		zipStream = null;
		converted = null;

		return result;
	}
	
	// status 1 trades replace the earlier trade with the same link id
	private final  Object[] getTradeSnapshot(){
		// Walks allTrades in arrival order. Status 0 trades are kept. A status 1 trade replaces
		// the first kept trade with the same subtype, in place. For example, kept trades A
		// (subtype 7) and B (subtype 9) followed by C (status 1, subtype 7) give C, B. A status 1
		// trade with no matching subtype is dropped, and any other status is skipped. If anything
		// fails, the result falls back to all trades unfiltered.
		List<TradeRecord> allTradesList = new ArrayList<TradeRecord>();
		Object[] allTradesArray = allTrades.toArray();
		TradeRecord record=null;
		Object[] resultAray =null;
		try {
			for (int i =0; i<allTradesArray.length;i++ ) {
				record = (TradeRecord) allTradesArray[i];
				if (record!=null) {
					
					if (record.statusCode == 0) {
						allTradesList.add(record);
					}else if(record.statusCode==1){
						try {
							for(int g=0; g<allTradesList.size(); g++){
								TradeRecord lastTrd = (TradeRecord)allTradesList.get(g);
								if ( lastTrd.subtype == record.subtype){
									allTradesList.remove(g);
									allTradesList.add(g, record);
									break;
								}
							}
						} catch ( Exception e ) {
							allTradesList.add(record);
							LogManager.logServer("<EDS> Added with out update Trade ["+	record.typeCode+"] for symbol ["+
									record.loginName+"] since error : "+ e);
						}
					}
				}
			}
			resultAray = allTradesList.toArray();
		}catch(Exception e){
			LogManager.logServer("<EDS> get the tradeLink List since error : "+ e);
			resultAray = allTrades.toArray();
		}
		allTradesList=null;
		allTradesArray=null;
		record=null;
		return resultAray;
	}

}
