/*
 * Holds one exchange's live market state in hashtables keyed by code, and turns it into encoded
 * text messages. refresh() is the periodic driver: it releases a held announcement, ages OHLC bars
 * from ohlcBars through ohlcCache into insertTrade, and then runs the publish methods. The publish
 * methods encode each record against a stored earlier copy and enqueue ItemRecords on the
 * QueueManager singleton. The write* methods instead encode whole records against a null baseline
 * straight into one ClientSession, and the *Field variants do the same for a single code. Delta
 * state lives in stockCache, previousSnapshot and the dirty flags on each stock, so updates must
 * be applied before updateStocks takes its cache copies.
 */
package unnamed;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class ExchangeDataStore2 implements Serializable
{
	private int errorCount= 0;
	private int errorCount2= 0;
	private int maxRetries= 10;
	
	private SimpleDateFormat dateFormat;
	private SimpleDateFormat timeFormat;
	
	public String exchangeCode= null;
	public String market= null;
	public int decimalFactor= 1;
	
	/**
	 * Exchange-wide record. sendMarketUpdate2 publishes it only after its finished flag is set, as
	 * changes against previousSnapshot.
	 */
	public CodedRecord snapshot= null;
	/**
	 * Clone of snapshot taken right after each publish. It stays null until the first publish, so
	 * the first update is encoded against a null baseline.
	 */
	public CodedRecord previousSnapshot= null;
	
	public CacheStore historyStore= null;
	
	private Hashtable<String, StockQuote> stocks;
	
	
	private Hashtable<String, InvestorFlow> investors;	
	
	private Hashtable<String, OrderData> optionMap;
	
	/**
	 * Per-stock copies taken at the end of each updateStocks pass. They are the baseline for the
	 * next pass's deltas.
	 */
	private Hashtable<String, StockQuote> stockCache;
	
	
	private Hashtable<String, MarketQuote> indices;	
	
	private Hashtable<String, MarketQuote> indexCache;
		
	private Hashtable<String, InvestorFlow> investorCache;
	
	private Hashtable<String, ArrayList> listsByCode;  // list of TradeRecord
	
	public Hashtable<String, CodedRecord> markets;
	
	private Hashtable<String, ArrayList> orderBooks;  // list of TradeRecord
	
	private Hashtable<String, ArrayList> investorLists;	 // list of MarketStats
	
	/**
	 * Bars still building. refresh moves a bar to ohlcCache once its firstTime is at least 60000
	 * ms old.
	 */
	private Hashtable<String, MarketStats> ohlcBars;	 // OHLC
	
	/**
	 * Bars waiting to be handed to insertTrade by refresh.
	 */
	private Hashtable<String, MarketStats> ohlcCache;	 // OHLC
	
	private Hashtable<String, Broker2> brokers;	 // Broker

	private Hashtable<String, QuoteBook> currencyPairs;	// CurrencyPair

	private Hashtable<Integer, VasEvent2> vasEvents; // vas events
	
	
	/**
	 * Announcement held back until lastChangeTime is old enough. flushPending releases it after
	 * 100 ms and refresh after 900 ms; both hand it to addLatest.
	 */
	private TradeRecord currentAnnouncement= null; // TradeRecord
	
	private long lastChangeTime= 0;

	private long barSequence= 0;
	
	private long elapsedTime= 0;
	
	private long highestSeqV= 0;
	
	private long lastCheckTime= 0;
	
	private boolean fetchEnabled= true;
	
	/**
	 * When false, writeMarkets stamps today's date into snapshot, and writeTradeLegs sends raw
	 * history instead of the stored legs.
	 */
	private boolean includeHeaders= true;

	/**
	 * Passed to recalcTotals on every stock before it is encoded.
	 */
	private boolean debugMode= false;

	/**
	 * Sends every index to one recipient, encoded under code 4 with no baseline so the full record
	 * goes out. An entry whose encode returns null is skipped.
	 */
	private final void writeIndexes(ClientSession recipient)
	{
		Iterator        it= null;
		MarketQuote   code= null;
		String        tmp= null;
		StringBuffer    sb= null;
		for (Enumeration e = indices.elements() ; e.hasMoreElements() ;)
		{
            code= (MarketQuote) e.nextElement();
            if (code == null)       /** safety */
            	continue;
			if ((tmp= code.encode(4,  null, ServerConfig.sslEnabled, false)) != null)
				recipient.enqueueOutput(tmp);
         	tmp= null;
        }
		it= null;     tmp= null;      sb= null;
	}
	
	/**
	 * Sends every investor flow to one recipient, encoded against a null baseline.
	 */
	private final void writeInvestors(ClientSession recipient)
	{
		Iterator        it= null;
		InvestorFlow    flow= null;
		String        tmp= null;
		StringBuffer    sb= null;
		for (Enumeration e = investors.elements() ; e.hasMoreElements() ;)
		{
            flow= (InvestorFlow) e.nextElement();
            if (flow == null)       /** safety */
            	continue;
			if ((tmp= flow.encode((InvestorFlow) null)) != null)
				recipient.enqueueOutput(tmp);
			flow= null;     tmp= null;
        }
		it= null;     flow= null;     tmp= null;      sb= null;
	}
	
	/**
	 * Publishes per-stock deltas. After recalcTotals, each dirty flag that is set produces one
	 * ItemRecord under that flag's type code, diffed against the stockCache copy. The flag is then
	 * cleared so the next refresh does not resend it. For example, a stock with only
	 * needsRebuildAsks set yields a single ItemRecord with code 9. The stock is then cloned into
	 * stockCache as the next baseline.
	 */
	private final void updateStocks()
	{
        Iterator        it= null;
		StockQuote      stock= null;
        StockQuote      cp= null;
        String         tmp= null;
        StringBuffer    sb= null;
        CodedRecord cState= null;
        for (Enumeration e = stocks.elements() ; e.hasMoreElements() ;)
        {
            // get stock
            stock= (StockQuote) e.nextElement();
            if (stock == null)       /** safety */
            	continue;
            stock.recalcTotals(debugMode);
            
            // Stocks with no asks, no bids and no quantity are skipped, except the one symbol
            // exempted by name. A skipped stock keeps its flags and its old cache entry, so its
            // pending deltas go out on a later pass once any count becomes non-zero.
            if (!stock.symbol.equalsIgnoreCase("DGCX") 
            	&& stock.askCount == 0 && stock.bidCount == 0 && stock.quantity == 0) 
            	continue;
            
            cp= null;
            
            cState= null;        
            
            // each set dirty flag sends a delta against the cached copy
			if (stock.needsRecalc)
			{
				// A missing cache entry passes null as the baseline, which encodes the full
				// record. A null result means nothing to send, and the flag is cleared anyway.
				if ((tmp= stock.encodeDelta((StockQuote) stockCache.get(stock.name), 3, 
											ServerConfig.sslEnabled, false)) != null)
					QueueManager.getInstance().enqueue(new ItemRecord(3, exchangeCode,
								stock.name, tmp, 0));
				stock.needsRecalc= false;
			}

			if (stock.needsRebuildAsks)
			{
				if ((tmp= stock.encodeDelta((StockQuote) stockCache.get(stock.name), 9, 
											ServerConfig.sslEnabled, false)) != null)
					QueueManager.getInstance().enqueue(new ItemRecord(9, 
							exchangeCode, stock.name, tmp, 0));
				stock.needsRebuildAsks= false;
			}
		
			if (stock.needsTrimBids)
			{
				if ((tmp= stock.encodeDelta((StockQuote) stockCache.get(stock.name), 21, 
											ServerConfig.sslEnabled, false)) != null)
					QueueManager.getInstance().enqueue(new ItemRecord(21, 
						exchangeCode, stock.name,  tmp, 0));
				stock.needsTrimBids= false;
			}
			
			if (stock.needsRebuildBids)
			{
				if ((tmp= stock.encodeDelta((StockQuote) stockCache.get(stock.name), 7, 
											ServerConfig.sslEnabled, false)) != null)
					QueueManager.getInstance().enqueue(new ItemRecord(7, exchangeCode,
								stock.name, tmp, 0));
				stock.needsRebuildBids= false;
			}
			
			if (stock.needsTrimBids)
			{
				if ((tmp= stock.encodeDelta((StockQuote) stockCache.get(stock.name), 21, 
											ServerConfig.sslEnabled, false)) != null)
					QueueManager.getInstance().enqueue(new ItemRecord(21, 
					exchangeCode, stock.name,  tmp, 0));
				stock.needsTrimBids= false;
			}
			
			if (stock.needsRebuildBook)
			{
				if ((tmp= stock.encodeDelta((StockQuote) stockCache.get(stock.name), 8, 
											ServerConfig.sslEnabled, false)) != null)
					QueueManager.getInstance().enqueue(new ItemRecord(8, exchangeCode, 
							stock.name,  tmp, 0));
				stock.needsRebuildBook= false;
			}
			
			
			// update cache
			try
			{
				cp= (StockQuote) stock.clone();
				stock.copyListsTo(cp);
				((Hashtable) stockCache).put(stock.name, cp);
			}
			catch (Exception e3)
			{
			}
			stock= null;     
			cp= null;        tmp= null;
        }
		it= null;   stock= null;   cp= null;    tmp= null;   sb= null;   cState= null;
	}
	
	
	/**
	 * Sends a full image of every non-empty stock to one recipient. It uses the same five type
	 * codes as updateStocks, each encoded against null, and ignores the dirty flags. Flags and
	 * stockCache are left untouched, so the recipient's image does not disturb the published delta
	 * stream.
	 */
	private final void writeStocks(ClientSession recipient)
	{
    	Iterator        it= null;
		StockQuote      stock= null;
		String         tmp= null;
		StringBuffer    sb= null;
		for (Enumeration e = stocks.elements() ; e.hasMoreElements() ;)
		{
			stock= (StockQuote) e.nextElement();
			if (stock == null)
				continue;
			stock.recalcTotals(debugMode);
			
			if (!stock.symbol.equalsIgnoreCase("DGCX")
				&& stock.askCount == 0 && stock.bidCount == 0 && stock.quantity == 0) continue;
			
            if ((tmp= stock.encodeDelta(null, 3, 
            							ServerConfig.sslEnabled, false)) != null) 
            	recipient.enqueueOutput(tmp);
        
			if ((tmp= stock.encodeDelta(null, 9, 
										ServerConfig.sslEnabled, false)) != null)
				recipient.enqueueOutput(tmp);
			
			if ((tmp= stock.encodeDelta(null, 21, 
										ServerConfig.sslEnabled, false)) != null)
				recipient.enqueueOutput(tmp);
			
			if ((tmp= stock.encodeDelta(null, 7, 
										ServerConfig.sslEnabled, false)) != null)
				recipient.enqueueOutput(tmp);
			if ((tmp= stock.encodeDelta(null, 8, 
										ServerConfig.sslEnabled, false)) != null)
				recipient.enqueueOutput(tmp);
			stock= null;     tmp= null;
        }
        it= null;   stock= null;   tmp= null;   sb= null;
	}
	
	
	/**
	 * Publishes the exchange snapshot only when snapshot.finished is set. It queues code 5 diffed
	 * against previousSnapshot, clones the snapshot as the new baseline, and clears finished so
	 * the same state is not resent. Then every market record goes out in full under code 20.
	 */
	public void sendMarketUpdate2()
	{      
		String         tmp= null;
		StringBuffer    sb= null;
		CodedRecord     market= null;

		if (snapshot == null)
		{
			return;
		}
			
		if (snapshot.finished)
		{
			if ((tmp= snapshot.encodeChanges(previousSnapshot, ServerConfig.sslEnabled)) != null)
				QueueManager.getInstance().enqueue(new ItemRecord(5,
						exchangeCode, null, tmp, 0));

			try
			{
				// If the clone fails, previousSnapshot keeps the older copy, so the next diff also
				// repeats changes already sent.
				previousSnapshot= (CodedRecord) snapshot.clone();
			}
			catch (Exception ce)
			{
			}
			snapshot.finished= false;
			
			try
			{
				// This loop runs only on a finished snapshot. An exception stops the remaining
				// markets and is only printed.
				for (Enumeration e = markets.elements(); e.hasMoreElements();)
				{
					market= (CodedRecord) e.nextElement();
					if (market == null)
						continue;

					if ((tmp= market.encodeChanges(null, ServerConfig.sslEnabled)) != null)
						QueueManager.getInstance().enqueue(new ItemRecord(20, exchangeCode,
								null, tmp, 0));
					market= null; tmp= null; sb= null;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		market= null;
	}
	
	/**
	 * Sends the snapshot and every market record in full to one recipient. A null recipient still
	 * runs the encoding but enqueues nothing.
	 */
	private final void writeMarkets(ClientSession recipient)
	{
		String         tmp= null;
        CodedRecord        market= null;
        if (snapshot != null)
        {
        	if (!includeHeaders)
    		{
    			snapshot.date= dateFormat.format(new Date(System.currentTimeMillis()));
    		}
        	if ((tmp= snapshot.encodeChanges(null, ServerConfig.sslEnabled)) != null && recipient != null)
        	{
        		recipient.enqueueOutput(tmp);
        	}
        }
        
        try
        {
			for (Enumeration e = markets.elements() ; e.hasMoreElements() ;)
			{
				market= (CodedRecord) e.nextElement();
				if (market == null)	
					continue;
	
				if ((tmp= market.encodeChanges(null, ServerConfig.sslEnabled)) != null && recipient != null)
				{
					recipient.enqueueOutput(tmp);
				}
				market= null;	tmp= null;
			}
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
	}
	
	/**
	 * Sends one stock under the given type code with a null baseline. A null or unknown code sends
	 * nothing.
	 */
	private final void writeStockField(int type, ClientSession recipient, String code)
	{                                                       
		String         tmp= null;
        StockQuote     stock= null;

        if (code != null)
        {
            stock= (StockQuote) stocks.get(code);
            if (stock ==null) return;
            if ((tmp= stock.encodeDelta(null, type, ServerConfig.sslEnabled, false)) != null && recipient != null)
            	recipient.enqueueOutput(tmp);
            stock= null;
            tmp= null;
        }
        stock= null;
        tmp= null;
	}
	
	/**
	 * Sends one index, using the index argument as the encode code. A null or unknown code sends
	 * nothing.
	 */
	private final void writeIndexField(ClientSession recipient, String code, int index)
	{                                                       
		String         tmp= null;
        MarketQuote          market= null;

        if (code != null)
        {
            market= (MarketQuote) indices.get(code);
            if (market ==null) return;
            if ((tmp= market.encode(index, null, ServerConfig.sslEnabled, false)) != null && recipient != null)
            	recipient.enqueueOutput(tmp);
            market= null;
            tmp= null;
        }
        market= null;
        tmp= null;
	}
	
	/**
	 * Sends one investor flow in full. A null or unknown code sends nothing.
	 */
	private final void writeInvestorField(ClientSession recipient, String code, int index)
	{                                                       
		String         tmp= null;
        InvestorFlow    flow= null;

        if (code != null)
        {
            flow= (InvestorFlow) investors.get(code);
            if (flow ==null) return;
            if ((tmp= flow.encode((InvestorFlow) null)) != null && recipient != null)
            	recipient.enqueueOutput(tmp);
            flow= null;
            tmp= null;
        }
        flow= null;
        tmp= null;
	}
	
	/**
	 * Sends one option entry diffed against null. A null or unknown code sends nothing.
	 */
	private final void writeOptionField(ClientSession recipient, String code)
	{                                                       
		OrderData option= null;
		String tmp= null;
		if (code != null)
	    {
	        option= (OrderData) optionMap.get(code);
	        if (option ==null) return;
	        if ((tmp= option.encodeDiff(null, ServerConfig.sslEnabled, false)) != null && recipient != null)
	        	recipient.enqueueOutput(tmp);
	        option= null;
	        tmp= null;
	    }
		option= null;
        tmp= null;
	}
	
	/**
	 * Replays every MarketStats entry stored under code in investorLists, in list order. The last
	 * argument is used only on the raw-history path.
	 */
	private final void writeTradeLegs(ClientSession recipient, String code, String last)
	{       
		// Without headers, history goes through sendRawHistory only when verbose or file logging
		// is on; otherwise nothing is sent.
		if (!includeHeaders)
		{
			if (ServerConfig.verboseLogging || ServerConfig.fileLoggingEnabled)
			{
				sendRawHistory(recipient, code, last);
			}
			return;
		}
        
        MarketStats     trade= null;
		ArrayList     logs= null;
        String         tmp= null;
        int            sz= 0;
        
        if (code != null)
        {
            logs= (ArrayList) investorLists.get(code);
            if (logs == null)  return;
        
            sz= logs.size();
            for (int i=0; i<sz; i++)
            {
                trade= (MarketStats) logs.get(i);
                tmp= trade.encode(null, ServerConfig.sslEnabled);
				if (tmp!=null && recipient!=null)
				recipient.enqueueOutput(tmp);
				tmp= null;
				trade= null;
            }
            logs= null;
        }
        trade= null;
        logs= null;
        tmp= null;
	}
	
	/**
	 * Only clients of type 3 or 9 get this record. The stored list must be non-empty, because only
	 * its final element, at index size() - 1, is encoded under code 10.
	 */
	private final void writeTradeRecordField(ClientSession recipient, String code)
	{      
		if (recipient.getClientType() != 3 
        	&& recipient.getClientType() != 9)
			return;
		
        TradeRecord         lastTrade= null;
		ArrayList     trades= null;
        String         tmp= null;
        int            sz= 0;
        
		if (code != null)
	    {
	        trades= (ArrayList) listsByCode.get(code);
	        if (trades == null)  return;
	        lastTrade= (TradeRecord) trades.get(trades.size() -1);
	        if ((tmp= lastTrade.encodeBasic(10, null, ServerConfig.sslEnabled)) != null && recipient != null)
	        	recipient.enqueueOutput(tmp);
	        lastTrade= null;
	        tmp= null;
	    }
		lastTrade= null;        trades= null;        tmp= null;
	}
	
	
	/**
	 * Sends the newest order-book entry for code, encoded under code 2. It has no client-type
	 * filter, and it expects a non-empty list in the same way as writeTradeRecordField.
	 */
	private final void writeBidRecordField(ClientSession recipient, String code)
	{      
        TradeRecord         lastTrade= null;
		ArrayList     trades= null;
        String         tmp= null;
        
		if (code != null)
	    {
	        trades= (ArrayList) orderBooks.get(code);
	        if (trades == null)  return;
	        lastTrade= (TradeRecord) trades.get(trades.size() -1);
	        if ((tmp= lastTrade.encodeBasic(2, null, ServerConfig.sslEnabled)) != null && recipient != null)
	        	recipient.enqueueOutput(tmp);
	        lastTrade= null;
	        tmp= null;
	    }
		lastTrade= null;        trades= null;        tmp= null;
	}
	
	
	/**
	 * Releases the held announcement once 100 ms have passed since lastChangeTime. That is a
	 * shorter window than the 900 ms refresh uses, so calling this between refreshes releases it
	 * sooner.
	 */
	public void flushPending()
	{
		if ((System.currentTimeMillis() - lastChangeTime)
		 	>= 100L)
		{
			if (currentAnnouncement != null)
			{
				addLatest(currentAnnouncement);
			}
			currentAnnouncement= null;
		}
	}
	   
	
    /**
     * Queues every broker under code 100, keyed by the broker's symbol and encoded with -1 as the
     * type. An exception stops the remaining brokers and is only printed.
     */
    private final void sendBrokerUpdates()
    {
    	Iterator brokerList= null;
        Broker2 broker= null;
        String form= null;

        if (brokers == null)
        	return;

        try
        {
        	for (Enumeration e= brokers.elements(); e.hasMoreElements();)
            {
            	broker= (Broker2) e.nextElement();
	            if (broker == null)
	                continue;
	
	            if ((form= broker.encodeChanges(null, ServerConfig.sslEnabled, -1)) != null)
	            	QueueManager.getInstance().enqueue(new ItemRecord(100, exchangeCode,
								  broker.symbol, form, 0));
	
	            broker= null; 
	            form= null;
            }
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        brokerList= null; 
	}
	
  
    /**
     * For each currency book, queues every quote and then every best quote under ItemRecord code
     * 3, both encoded with 106. Plain quotes use the seven-argument ItemRecord with null and 14.
     * Best quotes are keyed by their symbol, read through a QuoteRecord cast.
     */
    private final void sendCurrencyUpdates()
    {
       	Iterator brokerList= null;
        QuoteBook book= null;
        String form= null;
        List quotes= null;
        List quotes2= null;
        QuoteRecord quote= null;
        TaggedRecord quote2= null;
        
        if (currencyPairs == null) return;
       
        // A single exception ends the whole pass, so books later in the enumeration are skipped
        // until the next refresh.
        try
        {
	        for (Enumeration e = currencyPairs.elements() ; e.hasMoreElements() ;)
	        {
	        	book= (QuoteBook) e.nextElement();
	            if (book == null)
	                continue;
	
	            quotes= book.getQuotes();
				if (quotes != null)
				{
					for (int i= 0; i < quotes.size(); i++)
					{
						quote= (QuoteRecord) quotes.get(i);
						
						if ((form= quote.toUpdateString(null, 106)) != null)
				            QueueManager.getInstance().enqueue(new ItemRecord(3, exchangeCode,
									  quote.symbol, form, 0, null, 14));
				            form= null; quote= null;
					}
				}

				quotes2= null;
				quotes2= book.getBestQuotes();
				if (quotes != null)
				{
					for (int i= 0; i < quotes2.size(); i++)
					{
						quote2= (TaggedRecord) quotes2.get(i);

						if ((form= quote2.encodeChanges(null, 106)) != null)
							QueueManager.getInstance().enqueue(new ItemRecord(3,
								exchangeCode, ((QuoteRecord) quote2).symbol, form, 0));

						form= null;
						quote2= null;
					}
				} 
				quotes= null;
				quotes2= null;
					
				brokerList= null; 
	            book= null; 
	            form= null;
	        }
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        brokerList= null; 
        book= null; 
        form= null;
        quotes= null;     
	}
	
	
	/**
	 * Sends each book's quotes and then its best quotes to one recipient, encoded with 3, in the
	 * same order that sendCurrencyUpdates queues them.
	 */
	private final void writeCurrencyPairs(ClientSession recipient) 
	{
		Iterator idx= null;
		QuoteRecord quote= null;
		QuoteBook bb= null;
		TaggedRecord quote2= null;
		List quotez2= null;
		List quotez= null;
		
		String form= null;
		int i= 0;
		for (Enumeration e = currencyPairs.elements() ; e.hasMoreElements() ;)
        {
        	bb= (QuoteBook) e.nextElement();
            if (bb == null)
                continue;
            
			quotez= bb.getQuotes();
			if (quotez != null)
			{
				for (i= 0; i < quotez.size(); i++)
				{
					quote= (QuoteRecord) quotez.get(i);
	
					if ((form= quote.toUpdateString(null, 3)) != null)
						recipient.enqueueOutput(form);
					form= null;
					quote= null;
				}
			}

			quotez2= null;
			quotez2= bb.getBestQuotes();
			if (quotez != null)
			{
				for (i= 0; i < quotez2.size(); i++)
				{
					quote2= (TaggedRecord) quotez2.get(i);
					
					if ((form= quote2.encodeChanges(null, 3)) != null)
						recipient.enqueueOutput(form);
					form= null;
					quote2= null;
				}
			}
			quotez= null;
			quotez2= null;
        	bb= null;
        }

		idx= null;   
	}
	
	
    /**
     * Sends only the plain quotes of one book, not its best quotes, encoded with the given type. A
     * null map, unknown key or null entry is skipped, and exceptions are printed.
     */
    private final void writeCurrencyField(int type, ClientSession recipient, String key) 
    {                                                       
        Iterator idx= null;
        QuoteBook book= null;
        ArrayList quotes= new ArrayList();
        List quotes2= null;
        QuoteRecord trader= null;
        String form= null;
        
        if (currencyPairs == null) return;   
           
        try
        {
	        book= (QuoteBook) currencyPairs.get(key);
	        if (book == null)
	            return;
	
	        quotes2= book.getQuotes();
	        for (int i= 0; i < quotes2.size(); i++)
	        {
	        	trader= (QuoteRecord) quotes2.get(i);
	            if (trader == null)    /** safety */
	                continue;
	
	            form= trader.toUpdateString(null, type);
	            if (form != null)
	                recipient.enqueueOutput(form);
	
	            form= null;
	            trader= null;
	        }

            idx= null;
	        book= null; 
       	    quotes= null;
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        idx= null;   
        book= null;    
        quotes= null;
        form= null;
    }
    
    
    /**
     * Builds a ranking text from a copy of the broker values. Type 4 sorts by totalVolume, 5 by
     * sellerVolume and 6 by freq; any other type returns "". The comparators put larger values
     * first.
     */
    public String formatBrokerInfo(int type)
    {
    	String rc= "";
    	
		try
		{
		  ArrayList list= new ArrayList(brokers.values());
		  
		  boolean interrupted= false;
		  try
		  {
			  switch (type)
			  {
			  	case 4:
			  		Collections.sort(list, new Comparator<Broker2>()
					  {
						public int compare(Broker2 o1, Broker2 o2)
						{
							if ( ((Broker2) o1).totalVolume < ((Broker2) o2).totalVolume)
							   return 1;
							else if ( ((Broker2) o1).totalVolume > ((Broker2) o2).totalVolume)
						        return -1;
						    else
						    return 0;
						}
					  }
					);	
			  		break;
			  		
			  	case 5:
			  		Collections.sort(list, new Comparator<Broker2>()
					  {
						public int compare(Broker2 o1, Broker2 o2)
						{
							if ( ((Broker2) o1).sellerVolume < ((Broker2) o2).sellerVolume)
							   return 1;
							else if ( ((Broker2) o1).sellerVolume > ((Broker2) o2).sellerVolume)
						        return -1;
						    else
						    return 0;
						}
					  }
					);	
			  		break;
			  	case 6:
			  		Collections.sort(list, new Comparator<Broker2>()
					  {
						public int compare(Broker2 o1, Broker2 o2)
						{
							if ( ((Broker2) o1).freq < ((Broker2) o2).freq)
							   return 1;
							else if ( ((Broker2) o1).freq > ((Broker2) o2).freq)
						        return -1;
						    else
						    return 0;
						}
					  }
					);	
			  		break;
		  		default:
		  			interrupted= true;
			  }
		  }
		  catch (Exception e)
		  {
		  	e.printStackTrace();
		  }
	
		  if (!interrupted)
		  {
			  Broker2 broker2= null;
			  // Text is produced only when at least ServerConfig.maxRetryCount brokers exist;
			  // otherwise rc stays "". For example, with a limit of 5 and 8 brokers under type 4,
			  // the five largest totalVolume entries are concatenated, each encoded against a
			  // fresh Broker2.
			  if (ServerConfig.maxRetryCount <= list.size())
			  	for (int i= 0; i < ServerConfig.maxRetryCount; i++)
			  	{
					broker2= (Broker2) list.get(i);

					if (broker2 != null)
					{
						rc+= broker2.encodeChanges(new Broker2(), false, type);
					}

			  	}
			  	
			  broker2= null;
		  }
		  
		  list= null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LogManager.logServer("<SendBrokerInfo> = " + e);
			return "";
		} 
    	return rc;
    }             
	
	/**
	 * Queues every VAS event in full under code 107, keyed by its account.
	 */
	private final void sendVasEvents()
	{
		String form= null;
        VasEvent2 vas= null;
        
        for (Enumeration e= vasEvents.elements(); e.hasMoreElements();)
		{
			vas= (VasEvent2) e.nextElement();
			if (vas == null)
				continue;

			form= vas.encodeChanges((VasEvent2) null); // full list

			if (form != null)
				QueueManager.getInstance().enqueue(new ItemRecord(107, exchangeCode, 
							vas.account, form, 0));

			form= null;
			vas= null;
		}
	}
	
	
	/**
	 * Passing null makes parseInt throw NumberFormatException, so the minimum type becomes 0 and
	 * every event goes out.
	 */
	private final void writeVasEvents(ClientSession recipient)
	{
		writeVasEventsSince(recipient, null);
	}
	 
	
	/**
	 * The account argument is read as a minimum event type. For example, "5" sends only events
	 * whose type is at least 5, and non-numeric text sends all events.
	 */
	private final void writeVasEventsSince(ClientSession recipient, String account)
	{
		String form= null;
        VasEvent2 vas= null;
        
        int type= 0;
        try
        {
        	type= Integer.parseInt(account);
        }
        catch (NumberFormatException e)
        {
        	type= 0;
        }
        
        for (Enumeration e= vasEvents.elements(); e.hasMoreElements();)
		{
			vas= (VasEvent2) e.nextElement();
			if (vas == null || vas.type < type)
				continue;

			form= vas.encodeChanges((VasEvent2) null); // full list

			if (form != null && recipient != null)
				recipient.enqueueOutput(form);

			form= null;
			vas= null;
		}
		form= null;
        vas= null;
	}
	
	
	/**
	 * Builds the cash-flow text for one stock. The sample keys are sorted, and the text starts
	 * with the U+0019 character. Each sample adds its key and six formatted fields, each preceded
	 * by a comma. Entries are separated by U+0018 and the last one ends with a newline.
	 */
	public String getCashFlowInfo(String identifier)
	{
		try
		{
			StockQuote stock= (StockQuote) stocks.get(identifier);
			TextBuffer dst= null;
			
			String rc= null;
			// An exception while building leaves dst with the entries appended so far, and that
			// partial text is returned.
			try
			{
				Object[] keys= stock.cashFlows.keySet().toArray();
				if (keys.length > 0)
				{
					System.out.println(identifier + " stock.cashFlowMap.keySet().size() = " +
						stock.cashFlows.keySet().size());
					Arrays.sort(keys);
					dst= new TextBuffer(); dst.append("\u0019");
					
					System.out.println("out keys = "+keys[0]);
					CashFlowSample sample= null;
					
					for (int i= 1; i < keys.length; i++)
					{
						sample= (CashFlowSample) stock.cashFlows.get(keys[i]);
						dst.append(",").append(keys[i]); 
						dst.append(",").append(ValueFormatter.format((double) sample.count));
						dst.append(",").append(ValueFormatter.format((double) sample.timestamp));
						dst.append(",").append(ValueFormatter.format(sample.ratio));
						dst.append(",").append(ValueFormatter.format((double) sample.level));
						dst.append(",").append(ValueFormatter.format((double) sample.duration));
						dst.append(",").append(ValueFormatter.format(sample.weight));
						if (i == keys.length -1)
							dst.append("\n");
						else
							dst.append("\u0018");
					}
				}
			}
			catch (Exception e)
			{
			}
			
			stock= null;
	
			// With no keys, dst is still null. Then toString throws, and the outer handler logs
			// and returns "", the same as for an unknown identifier.
			return dst.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LogManager.logServer("<getCashFlowInfo> = " + e);
			return "";
		}
	}
		 
	
	/**
	 * Flushes an expired announcement, moves OHLC bars older than a minute
	 * to the cache, inserts cached bars that have expired, and then queues
	 * all pending market, stock, index, investor, broker, currency and
	 * VAS updates.
	 */
	public void refresh()
	{
		long ts= System.currentTimeMillis();
		MarketStats oldTrade= (MarketStats) null;
		Object[] keys= null;

		// Refresh uses a 900 ms quiet window for the held announcement, against 100 ms in
		// flushPending.
		if ((ts - lastChangeTime) >= 900L)
		{
			if (currentAnnouncement != null)
			{
				addLatest(currentAnnouncement);
			}
			currentAnnouncement= null;
		}
		
		MarketStats bar= null;
		
		for (Enumeration e = ohlcBars.elements() ; e.hasMoreElements() ;)
        {
			bar= (MarketStats) e.nextElement();
            if (bar == null)    /** safety */
                continue;
            
			// A bar is moved once its firstTime is a full minute old. It keeps its symbol key in
			// ohlcCache.
			if ((ts - bar.firstTime) >= 60000L)
			{
				ohlcBars.remove(bar.symbol);
				((Hashtable) ohlcCache).put(bar.symbol, bar);
			}
			bar= null;
        }
		
		for (Enumeration e = ohlcCache.elements() ; e.hasMoreElements() ;)
        {
            bar= (MarketStats) e.nextElement();
            if (bar == null)    /** safety */
                continue;
            // A bar moved in by the loop above is already past this test, so it reaches
            // insertTrade in the same refresh call.
            if ((ts - bar.firstTime) >= 900L)
			{
				ohlcCache.remove(bar.symbol);
				insertTrade(bar);
			}
			bar= null;
        }
		
		// Publishing runs after the bar ageing, so trades inserted above are in place before the
		// updates are encoded.
		sendMarketUpdate2();
					
		updateStocks();
		
		publishPendingIndexes();
		
		publishPendingInvestors();
		
		sendBrokerUpdates();
		
		sendCurrencyUpdates();
		
		sendVasEvents();

		bar= null;      
		keys= null;
	}
}
