package unnamed;


import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;

public class NewsStore implements Serializable {

	private static NewsStore instance	= null;

	private static int maxItemsPerSymbol	= 25;

	public Hashtable<String, ArrayList<RecordEntry>> newsBySymbol = new Hashtable<String, ArrayList<RecordEntry>>();

	public Hashtable<String, ArrayList<String>> symbolIndex = new Hashtable<String, ArrayList<String>>();

	public Hashtable<String, String> attributes = new Hashtable<String, String>();

	public static synchronized NewsStore getInstance() {

		if (instance == null) {
			instance = new NewsStore();
		}
		return instance;
	}

	public void ensureSymbolKey(String symbol) {

		ArrayList listNews = (ArrayList) newsBySymbol.get(symbol.toUpperCase());

		if (listNews == null) {
			listNews = new ArrayList();
			newsBySymbol.put(symbol.toUpperCase(), listNews);
		}

		listNews = null;
	}

	public void addToIndex(String title, String symbol) {

		ArrayList<String> lst = (ArrayList<String>) symbolIndex.get(title.toUpperCase());

		if (lst == null) {
			lst = new ArrayList();
		}

		lst.add(symbol.toUpperCase());
		symbolIndex.put(title.toUpperCase(), lst);

		lst = null;
	}

	public void storeRecord(RecordEntry record, boolean sendToAllClients) {

		String[] symbolArr = null;
		ArrayList lstRecords = null;
		RecordEntry currentRecord = null;

		boolean isNewItem = true;
		String symbol = "";
		String str = null;

		try {
			symbolArr = record.orderNo.split(",");
		}
		catch (Exception npe) {
			symbolArr = new String[1];
			symbolArr[0] = record.code.toUpperCase();
		}

		for (int i = 0; i < symbolArr.length; i++) {
			symbol = symbolArr[i].toUpperCase();

			lstRecords = (ArrayList) newsBySymbol.get(symbol);
			isNewItem = true;

			if (lstRecords == null) {
				lstRecords = new ArrayList();
				newsBySymbol.put(symbol, lstRecords);
			}

			for (int j = 0; j < lstRecords.size(); j++) {
				currentRecord = (RecordEntry) lstRecords.get(j);

				if (currentRecord.title.trim().equalsIgnoreCase(record.title.trim())) {
					lstRecords.set(j, record);
					isNewItem = false;
					break;
				}
			}

			if (isNewItem) {
				lstRecords.add(record);

				if (sendToAllClients) {
					if (record.grade != 1) {
						record.grade = 0;
					}
				}
			}
			else {
				if (sendToAllClients) {
					if (record.grade != 1) {
						record.grade = 1;
					}
				}
			}

			if (lstRecords.size() > maxItemsPerSymbol) {
				lstRecords.remove(0);
			}

			lstRecords = null;
		}

		str = record.serialize();

		if (str != null) {
			QueueManager.getInstance().enqueue(
					new ItemRecord(77, record.code, null, str, 0, record.orderNo, record.title));
		}

		symbolArr = null;
		str = null;
	}

	public void sendNewsForSymbol(ClientConnection cc, String str) {

		String symbol = null;
		ArrayList lstNews = null;
		RecordEntry record = null;
		TextBuffer transferBuffer = null;
		int counter = 0;

		String[] strTemp = null;

		strTemp = str.split("\u0019");
		symbol = strTemp[0].toUpperCase();

		strTemp = null;

		if (symbol == null)
			return;

		transferBuffer = new TextBuffer();
		transferBuffer.append(Short.valueOf((short) 77));
		transferBuffer.append("\u0019");
		transferBuffer.append(symbol);

		if (!cc.keyTable.containsKey(transferBuffer.toString())) {
			lstNews = (ArrayList) newsBySymbol.get(symbol);
			cc.keyTable.put(transferBuffer.toString(), transferBuffer.toString());

			if (lstNews != null) {
				for (int i = 0; i < lstNews.size(); i++) {
					record = (RecordEntry) lstNews.get(i);
					if (record != null) {
						cc.enqueueOutput(record.serialize());
						cc.addSeenName(record.title);
						counter++;
					}
				}
			}
		}

		lstNews = null;
		record = null;
		symbol = null;
		transferBuffer = null;
	}

	public void sendNewsBodyToClient(String additionalParameter, ClientConnection cc, String rawNewsId) {

		TextBuffer transferBuffer = null;
		ResultSet rs = null;
		CallableStatement cst = null;
		DbConnector connection = null;
		String newsId = null;
		String providerName = null;
		String[] strTemp = null;

		strTemp = rawNewsId.split("\u0019");

		transferBuffer = new TextBuffer("78\u0002" + rawNewsId);
		connection = AppConfig.getInstance().getListener().getContentDb();

		try {
			newsId = strTemp[0];
			providerName = strTemp[1];

			if (ServerConfig.billingEnabled) {
				cst = connection.prepareCall("{call SP_READ_NEWS_BODY(?,?,?)}");
				cst.setString(1, newsId);
				cst.setInt(2, Integer.parseInt(providerName));
				cst.registerOutParameter(3, oracle.jdbc.OracleTypes.CURSOR);
				cst.executeQuery();
				rs = (ResultSet) cst.getObject(3);
			}
			else {
				cst = connection.prepareCall("{call ESP_READ_NEWS_BODY(?,?)}");
				cst.setString(1, newsId);
				cst.setInt(2, Integer.parseInt(providerName));
				rs = cst.executeQuery();
			}

			if (rs.next()) {
				transferBuffer.append("\u0019" + rs.getString("BODY").trim());
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			LogManager.logServer("<NewsStore> Error at sendNewsBodyToClient : " + e.getMessage());
		}
		finally {
			try {
				if (rs != null) {
					rs.close();
				}
			}
			catch (SQLException sqle) {}

			try {
				if (cst != null) {
					cst.close();
				}
			}
			catch (SQLException sqle) {}

			strTemp = null;
			rs = null;
			cst = null;
			connection = null;
		}

		if (cc.connectionKind == 1) {
			cc.enqueueOutput(additionalParameter + transferBuffer.toString());
		}
		else {
			cc.writeFrame(additionalParameter + transferBuffer.toString());
		}

		transferBuffer = null;
		rawNewsId = null;
	}

	public void sendNewsBody(String additionalParameter, ClientConnection cc, String rawNewsId) {

		TextBuffer transferBuffer = null;
		ResultSet rs = null;
		CallableStatement cst = null;
		DbConnector connection = null;
		String newsId = null;
		String[] strTemp = null;
		String strBody = null;

		strTemp = rawNewsId.split("\u0019");
		connection = AppConfig.getInstance().getListener().getContentDb();
		strBody = " ";

		try {

			if (strTemp[0] == null || strTemp[0].trim().equals("")) {
				transferBuffer = new TextBuffer("79\u0002" + "N/A"
						+ "\u0019" + strTemp[1].trim() + "\u0019" + strTemp[2].trim());
			}
			else {
				transferBuffer = new TextBuffer("79\u0002"
						+ rawNewsId.trim());
			}

			newsId = strTemp[1];
			strTemp = null;

			if (ServerConfig.oracleContentDb) {
				cst = connection.prepareCall("{call SP_GET_NEWS_BODY(?,?)}");
				cst.setLong(1, Long.parseLong(newsId.trim()));
				cst.registerOutParameter(2, oracle.jdbc.OracleTypes.CURSOR);
				cst.executeQuery();
				rs = (ResultSet) cst.getObject(2);
			}
			else {
				cst = connection.prepareCall("{call ESP_GET_NEWS_BODY(?)}");
				cst.setInt(1, Integer.parseInt(newsId.trim()));
				rs = cst.executeQuery();
			}

			if (rs.next()) {
				strBody = rs.getString("BODY").trim();
			}

			if (strBody.indexOf("\n") > -1) {
				strBody = strBody.replace('\n', ' ');
			}

			strBody = UnicodeEscapes.escapeGrouped(strBody);

			if (strBody == null) {
				strBody = " ";
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			strBody = " ";
			LogManager.logServer("<NewsStore> Error at sendNewsBody : " + e.getMessage());

			if (transferBuffer == null) {
				transferBuffer = new TextBuffer("79\u0002" + rawNewsId.trim());
			}
		}
		finally {
			try {
				if (rs != null) {
					rs.close();
				}
			}
			catch (SQLException sqle) {}

			try {
				if (cst != null) {
					cst.close();
				}
			}
			catch (SQLException sqle) {}

			strTemp = null;
			rs = null;
			cst = null;
			connection = null;
		}

		transferBuffer.append("\u0019" + strBody);

		if (cc.connectionKind == 1) {
			cc.enqueueOutput(additionalParameter + transferBuffer.toString());
		}
		else {
			cc.writeFrame(additionalParameter + transferBuffer.toString());
		}

		transferBuffer = null;
		rawNewsId = null;
		strBody = null;
	}

	public void sendNewsSearchForSymbol(String additionalParameter, ClientConnection cc, String msg) {

		String[] strTemp = null;
		String category = null;
		String headline = null;
		String symbol = null;
		String keywords = null;
		TextBuffer temp = null;
		int i2IN = 0;
		int itemCount = 0;
		int itemLimit = 0;
		DbConnector connection = null;
		ResultSet rs = null;
		CallableStatement cst = null;

		strTemp = msg.split("\u0019");

		symbol = strTemp[0].split("\u0002")[0];

		TextBuffer mainBuffer = new TextBuffer("83\u0002" + msg);
		TextBuffer transferBuffer = new TextBuffer(64);

		connection = AppConfig.getInstance().getListener().getContentDb();

		try {

			if (ServerConfig.oracleContentDb) {
				cst = connection.prepareCall("{call SP_NEWS_SEARCH_FOR_SYMBOL(?,?,?,?,?)}");
				cst.setString(1, symbol);
				cst.setString(2, strTemp[1]);
				cst.setLong(3, Long.parseLong(strTemp[2]));
				cst.registerOutParameter(4, java.sql.Types.INTEGER);
				cst.registerOutParameter(5, oracle.jdbc.OracleTypes.CURSOR);
				cst.executeQuery();
				rs = (ResultSet) cst.getObject(5);
			}
			else {
				cst = connection.prepareCall("{call ESP_NEWS_SEARCH(?,?,?,?)}");
				cst.setString(1, symbol);
				cst.setString(2, strTemp[1]);
				cst.setLong(3, Long.parseLong(strTemp[2]));
				cst.registerOutParameter(4, java.sql.Types.INTEGER);
				rs = cst.executeQuery();
			}

			itemLimit = cst.getInt(4);

			while (rs.next()) {
				if (++itemCount <= itemLimit) {

					temp = new TextBuffer("\u0019");

					temp.append("D" + rs.getLong("NEWS_ID") + "\u0018");

					try {
						temp.append("E" + rs.getString("NEWSDATE").trim() + "\u0018");
					}
					catch (Exception e) {}

					try {
						temp.append("F" + rs.getString("LANGUAGE").trim() + "\u0018");
					}
					catch (Exception e) {}

					if (symbol != null) {
						temp.append("K" + symbol + "\u0018");
					}

					try {
						headline = UnicodeEscapes.escapeGrouped(rs.getString("HEADLINE"));

						if (headline != null) {
							temp.append("G" + headline.trim() + "\u0018");
						}
					}
					catch (Exception e) {}

					try {
						keywords = UnicodeEscapes.escapeGrouped(rs.getString("KEYWORDS"));

						if (keywords != null) {
							temp.append("I" + keywords.trim() + "\u0018");
						}
					}
					catch (Exception e) {}

					try {
						category = UnicodeEscapes.escapeGrouped(rs.getString("SOURCE"));

						if (category != null) {
							temp.append("J" + category.trim() + "\u0018");
						}
					}
					catch (Exception e) {}

					try {
						temp.append("A" + rs.getString("NEWSPROVIDER").trim() + "\u0018");
					}
					catch (Exception e) {}

					transferBuffer.append(temp.toString());
				}
			}

			if (itemCount > itemLimit) {
				mainBuffer.append("\u0019" + "1");
			}
			else {
				mainBuffer.append("\u0019" + "0");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			transferBuffer = new TextBuffer(64);
			mainBuffer.append("\u0019" + "0");
		}
		finally {
			try {
				if (rs != null) {
					rs.close();
				}
			}
			catch (SQLException sqle) {
				sqle.printStackTrace();
			}

			try {
				if (cst != null) {
					cst.close();
				}
			}
			catch (SQLException sqle) {
				sqle.printStackTrace();
			}
		}

		if (cc.connectionKind == 1) {
			cc.enqueueOutput(additionalParameter + mainBuffer.toString() + transferBuffer.toString());
		}
		else {
			cc.writeFrame(additionalParameter + mainBuffer.toString() + transferBuffer.toString());
		}

		strTemp = null;
		temp = null;
		rs = null;
		cst = null;
		connection = null;
		msg = null;
		headline = null;
		mainBuffer = null;
		transferBuffer = null;
	}

	public void sendAllNews(ClientConnection cc) {

		RecordEntry re = null;
		ArrayList lstRecords = null;

		Enumeration lstNGs = newsBySymbol.elements();

		while (lstNGs.hasMoreElements()) {
			try {
				lstRecords = (ArrayList) lstNGs.nextElement();

				if (lstRecords != null) {
					for (int i = 0; i < lstRecords.size(); i++) {
						re = (RecordEntry) lstRecords.get(i);

						if (re != null) {
							cc.enqueueOutput(re.serialize());
						}
					}
				}
			}
			catch (Exception e) {}
		}

		re = null;
		lstNGs = null;
		lstRecords = null;
	}

	private final String buildKeyList(ClientConnection clientConnection) {

		Hashtable keyTable = clientConnection.keyTable;
		String strTemp = "";
		Enumeration en = keyTable.keys();
		String key = null;
		String[] tokenString = null;

		if (clientConnection.trusted) {
			while (en.hasMoreElements()) {
				try {
					key = (String) en.nextElement();

					if (key != null) {
						tokenString = ((String) keyTable.get(key)).split("\u0019");

						if (28 == Integer.parseInt(tokenString[0])) {
							strTemp += "'" + tokenString[1] + "'" + ",";
						}

						continue;
					}

					break;
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

			try {
				strTemp = strTemp.substring(0, strTemp.lastIndexOf(","));
			}
			catch (Exception e) {}
		}
		else if (clientConnection.clientType == 8) {
			while (en.hasMoreElements()) {
				key = (String) en.nextElement();

				if (key != null) {
					strTemp += "'" + key.trim() + "'" + ",";
				}
			}

			try {
				strTemp = strTemp.substring(0, strTemp.lastIndexOf(","));
			}
			catch (Exception e) {}
		}

		return strTemp;
	}

	public void sendNewsSearch(String additionalParameter, ClientConnection cc, String msg) {

		String[] strTemp = null;
		String orderNo = null;
		String startFrom = null;

		String exchangeCode = null;

		String symbol = null;
		String newsId = null;
		String newsDate = null;
		String language = null;
		String headline = null;
		String keyword = null;
		String newsProvider = null;
		String source = null;

		int i2IN = 0;
		int itemCount = 0;
		int itemLimit = 0;
		DbConnector connection = null;
		ResultSet rs = null;
		CallableStatement cst = null;

		strTemp = msg.split("\u0019");
		orderNo = strTemp[0];
		startFrom = null;

		try {
			startFrom = strTemp[7];
		}
		catch (Exception e) {
			startFrom = null;
		}

		TextBuffer pivotBuffer = new TextBuffer();

		try {
			if (startFrom != null) {
				pivotBuffer.append("84\u0002" + startFrom
						+ "\u0018");
			}
			else {
				pivotBuffer.append("84\u0002");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		TextBuffer statusBuffer = new TextBuffer();
		TextBuffer newsBuffer = new TextBuffer();

		connection = AppConfig.getInstance().getListener().getContentDb();

		try {
			if (ServerConfig.oracleContentDb) {
				cst = connection.prepareCall("{call SP_NEWS_SEARCH_GENERAL(?,?,?,?,?,?,?,?,?,?)}");
				cst.setString(1, orderNo);
				cst.setString(2, strTemp[1]);
				cst.setString(3, strTemp[2]);
				cst.setTimestamp(4, parseDate(strTemp[4].trim(), DAY_LOWER_LIMIT));
				cst.setTimestamp(5, parseDate(strTemp[5].trim(), DAY_UPPER_LIMIT));

				try {
					cst.setLong(6, Long.parseLong(strTemp[6]));
				}
				catch (Exception e) {
					cst.setLong(6, 0);
				}

				cst.setString(7, orderNo);
				cst.setString(8, UnicodeEscapes.unescape(strTemp[3]));
				cst.registerOutParameter(9, java.sql.Types.INTEGER);
				cst.registerOutParameter(10, oracle.jdbc.OracleTypes.CURSOR);
				cst.executeQuery();
				rs = (ResultSet) cst.getObject(10);
			}
			else {
				cst = connection.prepareCall("{call ESP_NEWS_SEARCH_BYDATE_KEYWORD(?,?,?,?,?,?,?,?,?)}");
				cst.setString(1, orderNo);
				cst.setString(2, strTemp[1]);
				cst.setString(3, strTemp[2]);
				cst.setTimestamp(4, parseDate(strTemp[4].trim(), DAY_LOWER_LIMIT));
				cst.setTimestamp(5, parseDate(strTemp[5].trim(), DAY_UPPER_LIMIT));

				try {
					cst.setLong(6, Long.parseLong(strTemp[6]));
				}
				catch (Exception e) {
					cst.setLong(6, 0);
				}

				cst.setString(7, orderNo);
				cst.setString(8, UnicodeEscapes.unescape(strTemp[3]));
				cst.registerOutParameter(9, java.sql.Types.INTEGER);
				rs = cst.executeQuery();
			}

			itemLimit = cst.getInt(9);

			while (rs.next()) {
				if (++itemCount <= itemLimit) {

					newsBuffer.append("\u0019");

					exchangeCode = rs.getString("EXCHANGECODE");
					if (exchangeCode != null) {
						newsBuffer.append(exchangeCode.trim() + "\u0018");
					}
					else {
						newsBuffer.append(" " + "\u0018");
					}

					symbol = rs.getString("SYMBOL");

					if (symbol != null) {
						newsBuffer.append(symbol.trim() + "\u0018");
					}
					else {
						newsBuffer.append(" " + "\u0018");
					}

					newsId = rs.getString("NEWS_ID");
					newsBuffer.append(newsId.trim() + "\u0018");

					newsDate = rs.getString("NEWSDATE");

					if (newsDate != null) {
						newsBuffer.append(newsDate.trim() + "\u0018");
					}
					else {
						newsBuffer.append(" " + "\u0018");
					}

					language = rs.getString("LANGUAGE");
					if (language != null) {
						newsBuffer.append(language.trim() + "\u0018");
					}

					try {
						headline = UnicodeEscapes.escapeGrouped(rs.getString("HEADLINE"));

						if (headline != null) {
							newsBuffer.append(headline.trim() + "\u0018");
						}
						else {
							newsBuffer.append(" " + "\u0018");
						}
					}
					catch (Exception e) {
						newsBuffer.append(" " + "\u0018");
					}

					try {
						keyword = UnicodeEscapes.escapeGrouped(rs.getString("KEYWORDS"));
						if (keyword != null) {
							newsBuffer.append(keyword.trim() + "\u0018");
						}
						else {
							newsBuffer.append(" " + "\u0018");
						}
					}
					catch (Exception e) {
						newsBuffer.append(" " + "\u0018");
					}

					newsProvider = rs.getString("NEWSPROVIDER");
					if (newsProvider != null) {
						newsBuffer.append(newsProvider + "\u0018");
					}
					else {
						newsBuffer.append(" " + "\u0018");
					}

					try {
						source = UnicodeEscapes.escapeGrouped(rs.getString("SOURCE"));
						if (source != null) {
							newsBuffer.append(source.trim() + "\u0018");
						}
						else {
							newsBuffer.append(" " + "\u0018");
						}
					}
					catch (Exception e) {
						newsBuffer.append(" " + "\u0018");
					}

				}
			}

			if (itemCount > itemLimit) {
				statusBuffer.append("1");
			}
			else {
				statusBuffer.append("0");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			LogManager.logServer("<NewsStore> Error at sendNewsSearch : " + e.getMessage());
			newsBuffer = new TextBuffer();
			statusBuffer.append("0");
		}
		finally {
			try {
				if (rs != null) {
					rs.close();
				}
			}
			catch (SQLException sqle) {
				sqle.printStackTrace();
			}

			try {
				if (cst != null) {
					cst.close();
				}
			}
			catch (SQLException sqle) {
				sqle.printStackTrace();
			}
		}

		if (cc.connectionKind == 1) {
			cc.enqueueOutput(additionalParameter + pivotBuffer.toString() + statusBuffer.toString()
					+ newsBuffer.toString());
		}
		else {
			cc.writeFrame(additionalParameter + pivotBuffer.toString() + statusBuffer.toString() + newsBuffer.toString());
		}

		strTemp = null;
		orderNo = null;
		startFrom = null;

		exchangeCode = null;

		symbol = null;
		newsId = null;
		newsDate = null;
		language = null;
		headline = null;
		keyword = null;
		newsProvider = null;
		source = null;

		pivotBuffer = null;
		rs = null;
		cst = null;
		connection = null;
		msg = null;
		statusBuffer = null;
		newsBuffer = null;

	}

	private final static short DAY_LOWER_LIMIT = 0;
	private final static short DAY_UPPER_LIMIT = 1;

	private final Timestamp parseDate(String strDate, int limit) {

		java.util.Date dtTemp = null;

		int year = Integer.parseInt(strDate.substring(0,4));
		int month = Integer.parseInt(strDate.substring(4,6));
		int day = Integer.parseInt(strDate.substring(6,8));
		int hours = 0;
		int minutes = 0;
		int seconds = 0;

		try {
			hours = Integer.parseInt(strDate.substring(8,10));
			minutes = Integer.parseInt(strDate.substring(10,12));
			seconds = Integer.parseInt(strDate.substring(12,14));
		}
		catch (Exception e) {
			if (limit == DAY_LOWER_LIMIT) { // lowerBound
				hours = minutes = seconds = 0;
			}
			else {
				hours = 23;
				minutes = seconds = 59;
			}
		}

		GregorianCalendar gc = new GregorianCalendar(year, month - 1, day, hours, minutes, seconds);

		dtTemp = gc.getTime();

		Timestamp toSend = new Timestamp(dtTemp.getTime());
		toSend.setNanos(0);

		dtTemp = null;
		gc = null;

		return toSend;
	}

	public String findSymbolFor(String title) {

		if (title == null)
			return null;

		String toReturn = null;
		Enumeration enumeration = symbolIndex.keys();
		String symbol = null;
		ArrayList lst = null;

		while (enumeration.hasMoreElements()) {
			symbol = (String) enumeration.nextElement();

			lst = (ArrayList) symbolIndex.get(symbol.toUpperCase());

			try {
				if (lst.contains(title.toUpperCase())) {
					toReturn = symbol;
					break;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		enumeration = null;
		symbol = null;
		lst = null;

		return toReturn;
	}

	public void putAttribute(String key, String value) {
		attributes.put(key, value);
	}

	public String getAttribute(String key) {
		return (String) attributes.get(key);
	}
}
