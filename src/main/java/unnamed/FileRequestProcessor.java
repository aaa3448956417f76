/*
 * Runs a background pass that builds a per-exchange catalogue of downloadable files from
 * MarketDataCache, and keeps a queue of file requests. enqueue appends to the queue's tail, and
 * processNext, driven by FileDownloader, routes the head. A catalogue key, once recorded for an
 * exchange, is never replaced, so its size and version stay as first seen. describeCache and
 * writeArchivesXml only read the catalogue, printing it or writing it out as XML. clear empties
 * the queue and resets processedCount, which FileDownloader reads to decide whether to keep
 * calling processNext.
 */
package unnamed;

import com.pelrivo.regional.common.FileRequest;
import nanoxml.XMLElement;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * Singleton background thread. Every 20 seconds it records each exchange's downloadable files as
 * FileEntry objects in a per-exchange cache. It also keeps a FIFO of pending file requests,
 * which processNext drains one at a time.
 */
public class FileRequestProcessor extends Thread
{
	private static FileRequestProcessor instance = null;

	private boolean running = false;
	/**
	 * Maps an exchange code to a Hashtable that maps a file key to its FileEntry.
	 */
	private Hashtable cache = null;
	/**
	 * The synchronized wrapper makes each single list call atomic, so other threads can enqueue
	 * while this one drains.
	 */
	private List<FileRequest> requests = null;
	
	/**
	 * Counts requests taken off the queue, including dropped ones; only clear resets it.
	 */
	public int processedCount = 0;
	
	public static FileRequestProcessor getInstance()
	{
		if (instance == null) instance = new FileRequestProcessor();
		return instance;
	}
	
	private FileRequestProcessor()
	{
		requests = Collections.synchronizedList(new LinkedList<FileRequest>());

		running = true;
		cache = new Hashtable();
		this.start();
	}
	
	public void run()
	{
		Hashtable ofiles = null, afiles = null;
		Hashtable entries = null;
		Enumeration keys = null;
		byte[] data = null;
		
		try
		{
			while(running)
			{
				Enumeration exchanges = MarketDataCache.getInstance().getDataStores().elements();
				while (exchanges.hasMoreElements())
				{
					ExchangeDataStore2 exchange = (ExchangeDataStore2)exchanges.nextElement();
					
					// The cache maps exchange code to a Hashtable, and that Hashtable maps file
					// key to FileEntry.
					entries = (Hashtable)cache.get(exchange.exchangeCode);
					if (entries==null)
					{
						entries = new Hashtable();
						cache.put(exchange.exchangeCode,entries);
					}
					
					// The properties file is shared by all exchanges: it is recorded under every
					// exchange with source "*", its zip length as size, and propertiesVersion as
					// its version.
					if (!entries.containsKey("properties")&&MarketDataCache.getInstance().propertiesZip!=null)
					{
						FileEntry e = new FileEntry("properties","*",MarketDataCache.getInstance().propertiesZip.length);
						e.setRatio(MarketDataCache.getInstance().propertiesVersion);
						entries.put("properties",e);
					}
					
					// History and recent-history entries get no version set; only properties and
					// stockmaster carry one.
					if (!entries.containsKey("history")&&exchange.historyZip!=null)
					{
						FileEntry e = new FileEntry("history",exchange.exchangeCode,exchange.historyZip.length);
						entries.put("history",e);
					}
                    if (!entries.containsKey("recenthistory")&&exchange.recentHistoryZip!=null)
                    {
                        FileEntry e = new FileEntry("recenthistory",exchange.exchangeCode,exchange.recentHistoryZip.length);
                        entries.put("recenthistory",e);
                    }
					
					if (!entries.containsKey("stockmaster")&&exchange.stockMasterZip!=null)
					{
						FileEntry e = new FileEntry("stockmaster",exchange.exchangeCode,exchange.stockMasterZip.length);
						e.setRatio(exchange.stockMasterVersion);
						entries.put("stockmaster",e);
					}

					// Each archive key whose byte array is non-null becomes an entry named after
					// the key, with the array length as its size. A key already present, including
					// one of the fixed names above, is skipped.
					afiles = exchange.archiveFiles;
					if (afiles!=null)
					{
						keys = afiles.keys();
						while (keys.hasMoreElements())
						{
							Object o = keys.nextElement();
                            
							if (o!=null&&!entries.containsKey((String)o))
							{
								data = (byte[])afiles.get((String)o);
								if (data!=null)
								{
									FileEntry e = new FileEntry(o.toString(),exchange.exchangeCode,data.length);
									entries.put((String)o,e);
								}
							}
						}
					}
					
					// OHLC files follow the same rule as the archives, and they share the same
					// per-exchange table, so a name already taken by an archive is not added
					// again.
					ofiles = exchange.ohlcFiles;
					if (ofiles!=null)
					{
						keys = ofiles.keys();
						while (keys.hasMoreElements())
						{
							Object o = keys.nextElement();
							if (o!=null&&!entries.containsKey((String)o))
							{
								data = (byte[])ofiles.get((String)o);
								if (data!=null)
								{
									FileEntry e = new FileEntry(o.toString(),exchange.exchangeCode,data.length);
									entries.put((String)o,e);
								}
							}
						}
					}
					
					ofiles = null;
					afiles = null;
					keys = null;
					entries = null;
					data = null;
				}

				exchanges = null;
				
				ofiles = null;
				afiles = null;
				keys = null;
				entries = null;
				data = null;
				
				// The catalogue is refreshed every 20 seconds.
				pause(20000);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * The filter matches exchange codes case-insensitively, or "*" matches all; it must not be
	 * null. The header counts every exchange even when the filter hides some. File keys are
	 * printed in sorted order, and the text is both printed and returned.
	 */
	public String describeCache(String filter)
	{
		Hashtable entries = null;
		
		StringBuilder sb = new StringBuilder("Number of Exchanges = ");
		entries = null;
		String exchange = "";
		
		sb.append(cache.size());
		
		Enumeration outerKeys = cache.keys();
		while (outerKeys.hasMoreElements())
		{
			exchange = (String)outerKeys.nextElement();
			
			if (exchange.equalsIgnoreCase(filter)||filter.equalsIgnoreCase("*"))
			{
				entries = (Hashtable)cache.get(exchange);
				Vector v = new Vector(entries.keySet());
				Collections.sort(v);
				
				sb.append("\n\t").append(exchange);
				sb.append("\n\t------------------------");
				
				Enumeration innerKeys = v.elements();
				while (innerKeys.hasMoreElements())
				{
					String k = (String)innerKeys.nextElement();
					FileEntry e = (FileEntry)entries.get(k);
					sb.append("\n\t\t").append(e.toString());
				}
				
				entries = null;
			}
		}
		
		System.out.println(sb.toString());
		return sb.toString();
	}
	
	/**
	 * Writes one file element per catalogued entry, across all exchanges, with its name, exchange,
	 * size and version. The output goes to zipfiles/archives.xml under the working directory,
	 * replacing that file.
	 */
	public void writeArchivesXml()
	{
		XMLElement archives = null;
		Enumeration outerKeys = null;
		Enumeration innerKeys = null;
		Hashtable entries = null;
		FileEntry se = null;
		String exchange = "";
        Writer writer = null;
		
		archives = new XMLElement();
		archives.setTagName("Archives");

		outerKeys = cache.keys();
		while (outerKeys.hasMoreElements())
		{
			exchange = (String)outerKeys.nextElement();
			entries = (Hashtable)cache.get(exchange);
			
			innerKeys = entries.elements();
			while (innerKeys.hasMoreElements())
			{
				se = (FileEntry)innerKeys.nextElement();

				XMLElement node = new XMLElement();
				node.setTagName("file");
				node.setAttribute("name",(Object)se.getName());
				node.setAttribute("exchange",(Object)se.getValue());
				node.setAttribute("size",Integer.valueOf(se.getCount()));  
				node.setAttribute("version",Double.valueOf(se.getRatio()));
				archives.addChild(node);
				
				node = null;
			}
			
			entries = null;
		}
		
		try
		{
			writer = new BufferedWriter(new FileWriter("./zipfiles/archives.xml"));
			archives.write(writer);
			writer.flush();
		}
		catch (IOException ex)
		{
			// A write failure is only printed; the finally block still closes the writer.
			ex.printStackTrace();
		}
		finally
		{
			if (writer != null)
			{
				try { writer.close(); } catch (IOException ex) { ex.printStackTrace(); }
			}
		}
	}

	private final void pause(long ms)
	{
		try
		{
            Thread.sleep(ms);
        }
        catch (InterruptedException ex)
		{
        	ex.printStackTrace();
        }
	}
	
	/**
	 * Appends at the tail; processNext takes from the head, so requests are handled first-in,
	 * first-out.
	 */
	public void enqueue(String name, String src)
	{
		((List)requests).add(new FileRequest(name,src));
	}
	
	/**
	 * Removes at most one request per call. With ping enabled, a name whose default flag is not 1
	 * goes to the list queue. Every other request goes to the client queue, unless the export
	 * exchange is active and fileDownloadDuringSession is off; then it is dropped and logged.
	 */
	public void processNext()
	{
		FileRequest curr = null;
		try
		{
			// With an empty queue nothing happens and processedCount is unchanged.
			if (requests.size()>0)
			{
				curr = (FileRequest)((List)requests).get(0);
				// The request leaves the queue before it is routed, so a request dropped during a
				// session is gone.
				requests.remove(0);
				try{
				
				if(ServerConfig.connectedToSecondaryScm){
					if((MarketDataCache.getInstance().getDefaultFlag(curr.getName())!=1)){
						QueueRegistry.getListQueue().add(curr.getRequest());
					}else{
						if(MarketDataCache.getInstance().isExchangeActive(ServerConfig.sessionCheckExchange)){
							
							if(ServerConfig.fileDownloadDuringSession)
							{
								QueueRegistry.getClientQueue().add(curr.getRequest());
							}else{
								LogManager.logFile("Request["+curr.getRequest()+"] ignored since market open");	
							}
						}else{
							QueueRegistry.getClientQueue().add(curr.getRequest());
						}
					}
				}else{
					if(MarketDataCache.getInstance().isExchangeActive(ServerConfig.sessionCheckExchange)){
						
						if(ServerConfig.fileDownloadDuringSession)
						{
							QueueRegistry.getClientQueue().add(curr.getRequest());
						}else{
							LogManager.logFile("Request["+curr.getRequest()+"] ignored since market open");	
						}
					}else{
						QueueRegistry.getClientQueue().add(curr.getRequest());
					}
					
				}
				
				}catch (Exception ex) {
					QueueRegistry.getClientQueue().add(curr.getRequest());
				}
				
				processedCount++;
			}
		}
		catch (Exception ex)
		{
			LogManager.logServer("<FR> File Request Failed "+ curr.getRequest());
			ex.printStackTrace();
		}
	}
	
	/**
	 * Entries are numbered from 0 in queue order; the text is printed and also returned.
	 */
	public String describeQueue()
	{
		StringBuilder sb = new StringBuilder("<FR> Queued File Requests");
		for (int i=0;i<requests.size();i++)
		{
			sb.append("\n(").append(i).append(") ").append(((FileRequest)((List)requests).get(i)).getRequest());
		}
		
		System.out.println(sb.toString());
		return sb.toString();
	}
	
	/**
	 * Resetting the count to 0 makes FileDownloader call processNext on every pass outside the
	 * critical period.
	 */
	public void clear()
	{
		LogManager.logServer("<FR> Clearing File Queued File Requests");
		requests.clear();
		processedCount = 0;
	}
}
