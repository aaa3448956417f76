package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.jdbc.OracleTypes;

/*
 * 	Maintains daily trade files: lists them from the database, loads changed ones and keeps a Hashtable of files per exchange
 */
public class TradeFileManager extends Thread {
	public Hashtable	files		= null;
	private static TradeFileManager instance	= null;
	private boolean		scanned		= false;

	public class TradeFile {
		public byte[]	data		= null;
		public int		size		= 0;
		public String	fileName	= null;
		public String	exchange	= null;

		public TradeFile() {
		}

		public TradeFile(byte[] data, int size, String fileName, String exchange) {
			this.data = data;
			this.size = size;
			this.fileName = fileName;
			this.exchange = exchange;
		}
	}

	public TradeFileManager() {
		scanned = false;
		this.files = new Hashtable();
	}

	public void refresh() {
		scanLocalFiles();
	}

	public void startPolling() {
		setPriority(Thread.NORM_PRIORITY + 3);
		start();
	}

	public static TradeFileManager getInstance() {
		if (instance == null) {
			instance = new TradeFileManager();
		}
		return instance;
	}

	public String describeFiles(String exchange) {
		TextBuffer sb = new TextBuffer("");
		Hashtable t = null;
		try {
			Enumeration e = (((Hashtable) this.files.get(exchange.toUpperCase())).elements());
			TradeFile tf = null;
			while (e.hasMoreElements()) {
				tf = (TradeFile) e.nextElement();
				if(tf==null)	continue;
				sb.append("\u0019");
				sb.append(tf.fileName);
				sb.append("\u0018");
				sb.append(tf.size);
			}
		} catch (Exception ex) {
			sb = new TextBuffer("");
		}
		t = null;
		return sb.toString();
	}

	public void run() {
		ThreadCounter.count++;
		boolean loop = true;
		while (loop)
			try {
				loadFileList();
				pause(60000);
			} catch (Exception ex) {
				loop = false;
			}
		ThreadCounter.count--;
	}

	public void saveTradeFile(String exchange, byte[] data, String fileName) {
		TradeFile tf = new TradeFile(data, data.length, fileName, exchange);
		writeFile("./zipfiles/trades", exchange, fileName, data);
		putFile(exchange, fileName, tf);
		QueueManager.getInstance().enqueue(new ItemRecord(1, null, null, "65\u0002" + exchange + "\u0019" + fileName + "\u0018" + data.length, 0));
		data = null;
	}

	public void sendTradeFile(ClientConnection session, String[] data) {
		TradeFile tf = readFile("./zipfiles/trades", data[0], data[1]);
		data = null;
		synchronized (session) {
			if (tf.data != null) {
				TextBuffer tb = new TextBuffer();
				tb.append("z");	tb.append((short) 66); 	tb.append("\u0002");		tb.append(tf.exchange.toLowerCase()); 	tb.append("\u0019"); 	tb.append(tf.fileName); 
				 	tb.append("\u0019");		tb.append(tf.data.length);
				// the text header goes only to sessions of client type 8
				if (session.getClientType() == 8) session.writeFrame(tb.toString());
				session.sendZipRaw(tf.data.length, tf.data, "sendTradeFile for " + tf.exchange + "," + tf.fileName, 66, tf.exchange);
				session.sendZipRaw(0, null, "sendTradeFile", 66, tf.exchange);
				tb = null;
			}else  
			{
				session.sendZipRaw(0, null, "sendTradeFile", 66, tf.exchange);
			}
		}
		tf = null;
	}

	private final void scanLocalFiles() {
		String[] exchanges = null;
		String[] list = null;
		TradeFile tf = null;
		try {
			exchanges = new java.io.File("./zipfiles/trades/").list();
			if (exchanges != null) {
				for (int i = 0; i < exchanges.length; i++) {
					// get a list of all files
					list = new java.io.File("./zipfiles/trades/" + exchanges[i]).list();
					if (list != null) {
						for (int j = 0; j < list.length; j++) {
							// now read these files, and add them to the Hashtable
							tf = readFile("./zipfiles/trades", exchanges[i], list[j]);
							if (tf != null) {
								tf.data = null;
								putFile(exchanges[i], list[j], tf);								
							}
						}
					}
				}
			}
		} catch (Exception ex) 	{			ex.printStackTrace();		}
		tf = null;		exchanges = null;		list = null;
		scanned = true;
	}

	private final void putFile(String exchange, String fileName, TradeFile tf) 
	{
		Hashtable t = (Hashtable) files.get(exchange.toUpperCase());
		if (t == null)
		{
			t = new Hashtable();
			files.put(exchange.toUpperCase(), t);
		}
		t.put(fileName, tf);
		t = null;
	}

	private final TradeFile findFile(String exchange, String fileName) 
	{
		Hashtable t = (Hashtable) files.get(exchange.toUpperCase());
		if (t == null) 
		{
			return null;
		}
		else 
		{
			return (TradeFile) t.get(fileName);
		}
	}

	private final void loadFileList() 
	{
		DbConnector dbc = AppConfig.getInstance().getListener().getHistoryDb();
		CallableStatement cstmt = null;
		ResultSet rs = null;
		TradeFile tf = null;
		
		try {
			// files stays readable during the reload; old is the copy that tells which files went unlisted
			Hashtable old = new Hashtable();
			for (Enumeration en = files.keys(); en.hasMoreElements();) {	Object exchange = en.nextElement();	old.put(exchange, new Hashtable((Hashtable) files.get(exchange)));	}
			if(ServerConfig.billingEnabled)			{
				cstmt = dbc.prepareCall("{call SP_GET_DAILY_TRADES_FILE_LIST(?)}");
				cstmt.registerOutParameter(1, OracleTypes.CURSOR);
				cstmt.executeQuery();
				rs = (ResultSet) cstmt.getObject(1);
			}	else   {
				cstmt = dbc.prepareCall("{call ESP_GET_DAILY_TRADES_FILE_LIST()}");
				rs = cstmt.executeQuery();
			}
			
			Hashtable t = null;
			
			while (rs.next()) 
			{
				tf = new TradeFile();
				tf.exchange = rs.getString("EXCHANGE");
				tf.fileName = rs.getString("FILE_NAME");
				tf.size = rs.getInt("FILE_SIZE");
				t = (Hashtable) old.get(tf.exchange);
				TradeFile d = null;
				if (t == null)					d = null;
				else		d = (TradeFile) t.remove(tf.fileName + ".zip");
				
				if (d == null || d.size != tf.size) loadFromDatabase(tf);
				else 	putFile(tf.exchange, tf.fileName + ".zip", d);
				tf = null;				t = null;	d = null;
			}
			deleteUnlisted(old);
		}catch (Exception e)	{		e.printStackTrace();			}
		finally {
			try {if (rs != null) rs.close();			} catch (SQLException f) {	f.printStackTrace();				}
			rs = null;
			try {		if (cstmt != null) cstmt.close();		} catch (SQLException f)		{			f.printStackTrace();		}
			tf = null;
		}
		tf = null;		rs = null;		cstmt = null;		dbc = null;
	}

	private final void deleteUnlisted(Hashtable t) {
		try {
			TradeFile tf = null;
			for (Enumeration en = t.elements(); en.hasMoreElements();)	{
				for (Enumeration e = ((Hashtable) en.nextElement()).elements(); e.hasMoreElements();)	{
					tf = (TradeFile) e.nextElement();
					deleteFile(tf.exchange, tf.fileName);
					((Hashtable) files.get(tf.exchange.toUpperCase())).remove(tf.fileName);
				}
			}
			tf = null;
		} catch (Exception ex) {			}
		t = null; 
	}

	private final void loadFromDatabase(TradeFile tf)	{
		DbConnector dbc = AppConfig.getInstance().getListener().getHistoryDb();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		byte[] b = null;
		InputStream is = null;		
		try {
			stmt = dbc.getConnection().prepareStatement("SELECT Zip_File FROM HIS_DAILY_TRADES_ZIPS WHERE EXCHANGE = ? AND FILE_NAME = ?");
			stmt.setString(1, tf.exchange);
			stmt.setString(2, tf.fileName);
			rs = stmt.executeQuery();
			if(rs.next())	{
				if(ServerConfig.allowGuest)	{
					Blob blob = rs.getBlob(1);
					is = blob.getBinaryStream();		tf.size = (int) blob.length();
					b = is.readNBytes(tf.size);
				}		else 	{
					is = rs.getBinaryStream(1);			b = is.readAllBytes();		tf.size = b.length;
				}
				tf.data = b;
				if (b.length < tf.size) {	throw new Exception("All Bytes not Read");}
				tf.fileName += ".zip";
			}
			saveTradeFile(tf.exchange.trim(), tf.data, tf.fileName);
		} catch (Exception ex) {
		}finally {
			try	{				rs.close();		stmt.close();			} catch (Exception ex) {	}
		}
				tf = null;		stmt = null;	rs = null;			b = null;		dbc = null;		is = null;
	}

	private final void pause(int time) {
		try {
			Thread.sleep(time);
		} catch (Exception ex) {		}
	}

	public void deleteFile(String exchange, String fileName) 
	{
		exchange = exchange.toLowerCase();
		fileName = fileName.toLowerCase();
		File f = null;
		try 
		{
			f = new File("./zipfiles/trades/" + exchange + "/" + fileName);
			if (f != null) 
			{
				f.delete();
				f = null;
				if(ServerConfig.consoleOutputEnabled)  System.out.println("Trade File Deleted : " + exchange + " " + fileName);
			}
		}	catch (Exception ex)	{	ex.printStackTrace();				}
		f = null;
	}

	public TradeFile readFile(String fileDirectory, String exchange, String fileName) {
		fileDirectory = fileDirectory.toLowerCase();
		exchange = exchange.toLowerCase();
		fileName = fileName.toLowerCase();
		byte[] bytes = null;		int bytesRead = 0;
		FileInputStream f = null;
		try {
			String path = fileDirectory + "/" + exchange + "/" + fileName;
			if (!isInsideDirectory(fileDirectory, path)) throw new IOException("Invalid trade file path");
			f = new FileInputStream(path);
			bytes = new byte[f.available()];
			bytesRead = f.read(bytes);
			f.close();
			f = null;            
		}catch (Exception ex)	{		f=null;			bytes = null; 	bytesRead = 0;		}
		return new TradeFile(bytes, bytesRead, fileName, exchange);
	}

	public void writeFile(String fileDirectory, String exchange, String fileName, byte[] data) {
		fileDirectory = fileDirectory.toLowerCase();
		exchange = exchange.toLowerCase();
		fileName = fileName.toLowerCase();

		FileOutputStream f = null;
		try {
			if (!isInsideDirectory(fileDirectory, fileDirectory + "/" + exchange + "/" + fileName)) return;
		} catch (IOException ex) {
			return;
		}
		try {
			f = new FileOutputStream(fileDirectory + "/" + exchange + "/" + fileName, false);
			f.write(data);
			f.close();
			f = null;
		} catch (Exception ex) {
			try {
				new File(fileDirectory + "/" + exchange).mkdirs();
				f = new FileOutputStream(fileDirectory + "/" + exchange + "/" + fileName, false);
				f.write(data);
				f.close();
				f = null;
			} catch (Exception ex1) {			}
			f = null;
		}
		f = null;
	} 

	private static boolean isInsideDirectory(String directory, String path) throws IOException {
		String base = new File(directory).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}

	public void processListing(String[] data) {
		String exchange = data[0].trim(), fileName = null;
		LogManager.logServer("\t<TFL>  Daily Trades for " + exchange);
		int size = 0;
		if (!MarketDataCache.getInstance().isSubscribed(exchange)) {
			LogManager.logServer("\t<TFL> Ignoring, since not subscribed to " + exchange);
			return;
		}
		Hashtable h = new Hashtable();
		String temp[] = null;
		for (int i = 1; i < data.length; i++) {
			temp = data[i].split("\u0018");
			try { size = Integer.parseInt(temp[1]); } catch (NumberFormatException nfe) {size = 0;	 }
			h.put(temp[0].trim().toLowerCase(), size);
			temp = null;
		}
		temp = null;
		Vector v = new Vector(h.keySet());
		Collections.sort(v, new ReverseStringComparator());
		Enumeration e = v.elements();
		fileName = null;
		int count = 0;
		while (e.hasMoreElements()) 
		{
			fileName = (String) e.nextElement();
			size = (Integer) h.get(fileName);
			TradeFile tf = findFile(exchange, fileName);
			LogManager.logServer("\t<TFL> Checking File " + fileName + ", Size " + size);
			if (tf != null)
			{
				if (tf.size != size) 
				{
				  LogManager.logServer("\t\t Local file size mismatch,("+tf.size+") REQUESTING " + 65	+ "\u0002" + exchange + "\u0019" + fileName);
							FileRequestProcessor.getInstance().enqueue(exchange, "65\u0002" + exchange + "\u0019" + fileName);
				}
				else	LogManager.logServer("\t\t file size matched; NOT DOWN LOADING, ("+tf.size+", Name "+fileName+")");
			}
			else
			{
				LogManager.logServer("\t\t Local file null, REQUESTING 65\u0002" + exchange + "\u0019" + fileName);
				FileRequestProcessor.getInstance().enqueue(exchange, "65\u0002" + exchange + "\u0019" + fileName);
			}
			tf = null;
			count++;
			if (ServerConfig.scmLevel == 0 && count == 10) 	{			break;			}
		} 
		   h = null;            fileName = null;            e = null;            v = null;            temp = null;
	}  
}
