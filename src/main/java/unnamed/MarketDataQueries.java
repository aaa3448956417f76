/*
 * Answers client market-data requests by turning request fields into stored-procedure calls on the
 * price, content and fund databases and formatting the rows into delimited reply strings. Most
 * methods choose, from a ServerConfig flag, between an SP_ procedure that returns an Oracle cursor
 * through an output parameter and an ESP_ procedure whose rows come straight from executeQuery.
 * Replies are either returned as strings, often led by a short numeric code and ending in (char)
 * 3, or pushed onto a ClientConnection with enqueueOutput. Symbol searches and validations consult
 * MarketDataCache first, and symbol-search cache misses are parked in PollingThread.cache under a
 * new id and queued on QueueRegistry's session queue. The single shared instance also holds
 * matchCount, which symbolEntries resets and buildSymbolEntries fills.
 */
package unnamed;

import com.pelrivo.regional.listener.SharedMethods;

import oracle.jdbc.OracleTypes;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.GregorianCalendar;

public class MarketDataQueries {
	/**
	 * Single shared instance, created by the first getInstance call and returned to every later
	 * caller.
	 */
	private static MarketDataQueries instance = null;
	/**
	 * Number of entries written by the latest buildSymbolEntries run. symbolEntries resets it to 0
	 * before the build and reads it afterwards. It lives on the shared instance, so every caller
	 * uses the same field.
	 */
	private int matchCount = 0;

	/**
	 * Creates the instance lazily on the first call; there is no locking around the null check.
	 */
	public static MarketDataQueries getInstance() {
		if (instance == null) {
			instance = new MarketDataQueries();
		}
		return instance;
	}

	/**
	 * Looks up a company profile on the content database using the first two pieces of sParameter.
	 * Returns the request text, then the profile message, then the terminator (char) 3.
	 */
	public String getCompanyProfile(String sParameter) {
		String[] tokens = sParameter.split("");
		TextBuffer out = null;
		DbConnector dbc = null;
		ResultSet rs = null;
		String sCompProfile = "";
		CallableStatement s = null;
		dbc = AppConfig.getInstance().getListener().getContentDb();

		out = new TextBuffer("" + sParameter);
		try {
			// With oracleContentDb the procedure returns its rows as a cursor in output parameter
			// 3, which must be registered before executing and is fetched with getObject.
			// Otherwise the ESP_ procedure's result set comes straight from executeQuery.
			if (ServerConfig.oracleContentDb) {
				s = dbc.prepareCall("{call SP_GET_COMP_PROFILE(?,?,?)}");
				s.setString(1, tokens[0]);
				s.setString(2, tokens[1]);
				s.registerOutParameter(3, OracleTypes.CURSOR);
				s.executeQuery();
				rs = (ResultSet) s.getObject(3);
			} else {
				s = dbc.prepareCall("{call ESP_GET_COMP_PROFILE(?,?)}");
				s.setString(1, tokens[0]);
				s.setString(2, tokens[1]);
				rs = s.executeQuery();
			}
			// Only the first row is used. Newlines are removed from its MSG value before
			// escapeGrouped, and a null result from escapeGrouped is replaced by a single space,
			// so a non-null MSG always adds text.
			if (rs.next()) {
				sCompProfile = rs.getString("MSG");

				if (sCompProfile != null) {
					if (sCompProfile.indexOf("\n") > -1) {
						sCompProfile = sCompProfile.replaceAll("\n", "");
					}
					sCompProfile = UnicodeEscapes.escapeGrouped(sCompProfile);

					if (sCompProfile == null) {
						sCompProfile = " ";
					}
					out.append("" + sCompProfile);
				} else {
					out.append("");
				}
			}
		} catch (Exception e) {
			// Any failure, including too few pieces in tokens, is printed and swallowed; the reply
			// still carries the echoed request and the terminator.
			e.printStackTrace();
		} finally {
			try {
				// Only the statement is closed here; rs is not closed separately.
				if (s != null) s.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		out.append((char) 3);
		s = null;
		rs = null;
		dbc = null;
		sCompProfile = null;
		return out.toString();
	}

	/**
	 * Answers a symbol search from MarketDataCache when pParam[0] is cached; otherwise registers a
	 * pending record and queues the request.
	 */
	public void queueSymbolSearch(ClientConnection pCSP, String pHeader,
			String[] pParam) {
		String description = MarketDataCache.getInstance()
				.getValue(pParam[0]);
		// On a cache hit the reply is sent at once as pHeader, pParam[1] and the cached
		// description, without touching the database or the queue.
		if (description != null) {
			description = "" + pParam[1] + description;
			pCSP.enqueueOutput(pHeader + description);
		} else {
			SubscriptionRecord pc = new SubscriptionRecord();
			String reqId = "" + PollingThread.nextId();

			pc.name = pHeader;
			pc.value = pParam[1];
			pc.info = pCSP;

			// The record is stored under reqId before the request text containing reqId is added
			// to the session queue, so the entry already exists by the time the queued request can
			// be seen.
			PollingThread.cache.put(reqId, pc);

			QueueRegistry.getSessionQueue().add(
					"" + pParam[0] + "" + reqId  + "");
			pc = null;
		}
	}

	/**
	 * Runs a symbol search on the price database and returns a flag, 1 when more rows exist than
	 * the limit, followed by one block of fields per row. pParam[1], pParam[3] and pParam[4] must
	 * parse as integers, and pParam[2] is unescaped before it is bound.
	 */
	public String symbolSearch(String[] pParam) {
		TextBuffer tbOut = new TextBuffer(16);
		TextBuffer tbResults = new TextBuffer(16);
		DbConnector dbc = null;
		CallableStatement s = null;
		ResultSet rs = null;
		int resultNo = 0;
		boolean moreResults = false;
		int number;
		number = 0;
		dbc = AppConfig.getInstance().getListener().getPriceDb();
		try {
			// The billingEnabled flag selects the SP_ procedure, which has an extra cursor in
			// output parameter 8. Both procedures return the row limit in output parameter 7.
			if (ServerConfig.billingEnabled) {
				s = dbc.prepareCall("{call SP_SYMBOL_SEARCH(?,?,?,?,?,?,?,?)}");
				s.setString(1, pParam[0]);
				s.setInt(2, Integer.parseInt(pParam[1]));
				s.setString(3, UnicodeEscapes.unescape(pParam[2]));
				s.setInt(4, Integer.parseInt(pParam[3]));
				s.setInt(5, Integer.parseInt(pParam[4]));
				s.setString(6, pParam[5]);
				s.registerOutParameter(7, java.sql.Types.INTEGER);
				s.registerOutParameter(8, OracleTypes.CURSOR);
				s.executeQuery();
				rs = (ResultSet) s.getObject(8);
			} else {
				s = dbc.prepareCall("{call ESP_SYMBOL_SEARCH(?,?,?,?,?,?,?)}");
				s.setString(1, pParam[0]);
				s.setInt(2, Integer.parseInt(pParam[1]));
				s.setString(3, UnicodeEscapes.unescape(pParam[2]));
				s.setInt(4, Integer.parseInt(pParam[3]));
				s.setInt(5, Integer.parseInt(pParam[4]));
				s.setString(6, pParam[5]);
				s.registerOutParameter(7, java.sql.Types.INTEGER);
				rs = s.executeQuery();
			}
			// The limit from output 7 caps how many rows are written. With a limit of 20 and 21
			// rows, rows 1 to 20 are written, row 21 sets moreResults and stops the loop, and the
			// reply starts with 1.
			int nColumnCount = s.getInt(7);

			while (rs.next()) {
				resultNo++;
				if (resultNo > nColumnCount) {
					moreResults = true;
					break;
				}
				tbResults.append("");

				// Field order per row is exchange, symbol, instrument type, category, description,
				// sector, currency, symbol code and short description. A null category, sector or
				// currency adds no text but keeps its place in the sequence.
				String s1 = rs.getString("Exchange");
				tbResults.append(s1);

				tbResults.append("");

				// we need to pass symbol to short description if short
				// description field is not filled.
				String symbol = rs.getString("Symbol");
				tbResults.append(symbol);

				tbResults.append("");

				s1 = rs.getString("InstrumentType");
				tbResults.append(s1);

				tbResults.append("");

				// Category
				String sCategory = rs.getString("Category");
				if (sCategory != null) {
					tbResults.append(sCategory);
				}

				tbResults.append("");

				// Company

				s1 = rs.getString("Description_1");
				tbResults.append(s1);

				tbResults.append("");

				// Sector
				String sSector = rs.getString("Sector");
				if (sSector != null) {
					tbResults.append(sSector);
				}

				tbResults.append("");

				// Currency
				String sCurrency = rs.getString("Currency");
				if (sCurrency != null) {
					tbResults.append(sCurrency);
				}

				tbResults.append("");

				// symbol code
				String symbolCode = rs.getString("SymbolCode");
				// A missing SymbolCode is filled with the symbol, so the field is never left
				// without a value.
				if (symbolCode != null) {
					tbResults.append(symbolCode);
				} else {
					// put symbol in symbol code field
					tbResults.append(symbol);
				}

				tbResults.append("");

				// put short description to short description field
				String shortDescription = rs
						.getString("ShortDescription_1");
				// A missing ShortDescription becomes the symbol twice joined by a pipe; for
				// example, ABC becomes ABC|ABC.
				if (shortDescription != null) {
					tbResults.append(shortDescription);
				} else {
					tbResults.append(symbol + "|" + symbol);
					// put symbol in desc field
				}

			}
		} catch (Exception e) {
			// On any error the partial results are discarded and the flag is forced to 0, so the
			// caller gets 0 with no rows rather than a half-built list.
			e.printStackTrace();
			LogManager.logDb("<CMH> Error at symbolSearch : "
					+ e.getMessage());
			moreResults = false;
			tbResults = new TextBuffer(16);
		} finally {
			try {
				if (rs != null) rs.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			try {
				if (s != null) s.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			s = null;
			dbc = null;
			rs = null;
		}
		// The flag is written before the rows, so the reader knows whether more results exist
		// before parsing them.
		tbOut.append("" + (moreResults ? 1 : 0));
		tbOut.append(tbResults.toString());
		tbResults = null;
		s = null;
		dbc = null;
		rs = null;
		tbResults = null;
		return tbOut.toString();
	}

	/**
	 * sends response for the international symbol search request
	 * 
	 * @param pCSP
	 *            the client session pushing the request
	 * @param pHeader
	 *            header of the expected reply
	 * @param pParam
	 *            parameters for call to SP
	 */
	public void queueIntlSymbolSearch(ClientConnection pCSP, String pHeader,
			String[] pParam) {
		// Unlike queueSymbolSearch there is no cache check; every international search is
		// registered under a fresh id and queued.
		SubscriptionRecord pc = new SubscriptionRecord();
		String reqId = "" + PollingThread.nextId();

		pc.name = pHeader;
		pc.value = pParam[1];
		pc.info = pCSP;

		PollingThread.cache.put(reqId, pc);
		try {
			// The queued text carries reqId first, then pParam[3], pParam[0], pParam[1], the
			// escaped pParam[2], pParam[5] and pParam[4], in that order.
			QueueRegistry.getSessionQueue()
					.add(
							"" + reqId + "" + pParam[3] + ""
									+ pParam[0] + "" + pParam[1]

									+ "" + UnicodeEscapes.escape(pParam[2])
									+ "" + pParam[5] + "" + pParam[4]
									+ "");
		} catch (Exception e) {
			// If queueing fails, the error is logged but the record already put into
			// PollingThread.cache stays in place.
			LogManager
					.logDb("<CMH> Error at INTLSymbolSearch : "
							+ e.getMessage());
		}
		pc = null;

	}

	/**
	 * Symbol checking mechanism
	 * 
	 * @param params
	 *            the request parameters
	 */
	public String validateSymbolRequest(String[] params) {
		String sType = null;
		String sSymbol = null;
		String sLanguage = null;
		String sMainExDesc = null;
		String sCorpActions = null;
		String sVas = null;
		int cType = 0;
		TextBuffer out = new TextBuffer();
		int indexOf = 0;
		// The last dot splits params[0] into a symbol and a suffix. A dot at position 0, or no dot
		// at all, leaves the whole text as the symbol.
		int dotIndex = params[0].lastIndexOf(".");
		// params[3] and params[4] are optional. A short array, or a non-numeric params[4], leaves
		// sMainExDesc null and cType 0. validateSymbol leaves the corporate-action part out of its
		// cache key only for -1, so the default 0 is still added to the key and passed to the
		// procedure.
		try {
			sMainExDesc = params[3];
		} catch (Exception e) {
		}
		try {
			cType = Integer.parseInt(params[4]);
		} catch (Exception e) {
		}
		// params[2] is required and is trimmed; a missing or null entry throws out of this method.
		sVas = params[2].trim();

		if (dotIndex > 0) {
			sType = params[0].substring(dotIndex + 1).toLowerCase();
			sSymbol = params[0].substring(0, dotIndex);
			// The split is kept only when isEmptyValue accepts the lowercased suffix; otherwise
			// the full text becomes the symbol again and no exchange is sent. For ABC.xyz the
			// split gives symbol ABC and suffix xyz, and if isEmptyValue("xyz") is false the
			// symbol reverts to ABC.xyz.
			if (!isEmptyValue(sType)) {
				sSymbol = params[0];
				sType = null;
			}
		} else {
			sSymbol = params[0];
		}
		out.append(validateSymbol(sSymbol, params[1], sType, sMainExDesc,
				sVas, cType));
		return out.toString();
	}

	/**
	 * Symbol checking mechanism
	 */

	public String validateSymbol(String pSymbol, String pLanguage, String pMainEx,
			String pMainExDesc, String pVas, int pCorpAction) {
		TextBuffer out = null;
		DbConnector dbc = null;
		ResultSet rs = null;
		String sCachedSymbols="";
		CallableStatement s = null;
		dbc = null;
		out= null;
		rs = null;
		sCachedSymbols = "";
		s = null;
		// The cache key joins the symbol, then "." and the exchange when one is given, then the
		// description, value-added-services text and corporate-action number when present. Each
		// distinct combination is therefore cached separately.
		TextBuffer sbKey = new TextBuffer();
		sbKey.append(pSymbol);
		if (pMainEx != null) {
			sbKey.append(".");
			sbKey.append(pMainEx);
		}
		if (pMainExDesc != null) {
			sbKey.append("");
			sbKey.append(pMainExDesc);
			// A description of "*" still goes into the key but is sent to the procedure as null.
			if (pMainExDesc.equalsIgnoreCase("*")) {
				pMainExDesc = null;
			}
		}

		if (pVas != null) {
			sbKey.append("");
			sbKey.append(pVas);
		}
		// -1 is the only corporate-action value left out of the key.
		if (pCorpAction != -1) {
			sbKey.append("");
			sbKey.append(pCorpAction);
		}
		out = new TextBuffer();
		// The reply always starts with the language, followed by the symbol list from the cache or
		// the database.
		out.append("" + pLanguage);
		sCachedSymbols = MarketDataCache.getInstance().getValue(
				sbKey.toString());

		// On a cache miss the price database is queried and the result is stored under the same
		// key, even when no rows came back, so a later identical request is answered from the
		// cache.
		if (sCachedSymbols == null) {
			dbc = AppConfig.getInstance().getListener().getPriceDb();
			s = null;
			rs = null;
			sCachedSymbols = "";
			try {
				if (ServerConfig.billingEnabled) {
					s = dbc.prepareCall("{call SP_VALIDATE_SYMBOL(?,?,?,?,?, ?,?)}");
					s.setString(1, "");
					s.setString(2, pSymbol);
					s.setString(3, pMainEx);
					s.setString(4, pMainExDesc);
					s.setString(5, pVas);
					s.setInt(6, pCorpAction);
					s.registerOutParameter(7, OracleTypes.CURSOR);
					s.executeQuery();
					rs = (ResultSet) s.getObject(7);
				} else {
					s = dbc.prepareCall("{call ESP_VALIDATE_SYMBOL(?,?,?,?,?, ?)}");
					s.setString(1, "");
					s.setString(2, pSymbol);
					s.setString(3, pMainEx);
					s.setString(4, pMainExDesc);
					s.setString(5, pVas);
					s.setInt(6, pCorpAction);
					rs = s.executeQuery();
				}
				// The first column of every row is appended in row order to build one string.
				while (rs.next()) {
					TextBuffer sbValidate = new TextBuffer();
					sbValidate.append(sCachedSymbols);
					sbValidate.append("");
					sbValidate.append(rs.getString(1));
					sCachedSymbols = sbValidate.toString();
					sbValidate = null;
				}
				MarketDataCache.getInstance().putValue(
						sbKey.toString(), sCachedSymbols);

				out.append(sCachedSymbols);

			} catch (Exception e) {
				// On failure nothing is cached and the reply carries only the language.
				e.printStackTrace();
				LogManager.logDb("<CMH> Error at validateSymbol : "
						+ e.getMessage());
			} finally {
				try {
					if (rs != null) rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				try {
					if (s != null) s.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				s = null;
				dbc = null;
				rs = null;
				sCachedSymbols = null;
			}
			s = null;
			rs = null;
			dbc = null;
			sCachedSymbols = null;
		} else {
			out.append(sCachedSymbols);
		}
		s = null;
		rs = null;
		dbc = null;
		sCachedSymbols = null;

		return out.toString();
	}

	/**
	 * Returns the announcement description for the given exchange and ID
	 * 
	 * @param pParam
	 *            the parameters for the query
	 */
	public String processAnnouncementBody(String[] pParam) {
		DbConnector dbc = null;
		String sHeadline = "";
		PreparedStatement s = null;
		ResultSet rs = null;
		dbc = null;
		sHeadline = "";
		s = null;
		rs = null;
		dbc = AppConfig.getInstance().getListener().getPriceDb();
		try {
			String sHeadlineField = "";
			// Requests in the default language read AnnDescription_1 and all others read
			// AnnDescription_2. The column name is kept so that rs.getString reads the same column
			// that was selected.
			if (pParam[2].equals(ServerConfig.defaultLanguage)) {
				s = dbc.getConnection().prepareStatement("SELECT AnnDescription_1 FROM ESP_ANNOUNCEMENTS_HISTORY_VIEW "
						+ "WHERE ExchangeCode = ? AND ID = ?");
				sHeadlineField = "AnnDescription_1";
			} else {
				s = dbc.getConnection().prepareStatement("SELECT AnnDescription_2 FROM ESP_ANNOUNCEMENTS_HISTORY_VIEW "
						+ "WHERE ExchangeCode = ? AND ID = ?");

				sHeadlineField = "AnnDescription_2";
			}
			// Both the exchange code and the ID are bound as strings through placeholders.
			s.setString(1, pParam[0]);
			s.setString(2, pParam[1]);
			rs = s.executeQuery();

			// At most the first row is read; with no row, sHeadline keeps its initial value.
			if (rs.next()) {
				sHeadline = rs.getString(sHeadlineField);
				sHeadline = UnicodeEscapes.escape(sHeadline);
			}

		} catch (Exception e) {
			// Query errors are only logged, and the reply below is still built from the request
			// fields.
			LogManager.logDb("<CMH> Error at processAnnouncementBodyRequest : "
					+ e.getMessage());
		} finally {
			// Close failures are ignored, including the NullPointerException raised when preparing
			// the statement failed and rs or s is still null.
			try {
				rs.close();
			} catch (Exception ex) {
			}
			try {
				s.close();
			} catch (Exception ex) {
			}
		}

		rs = null;
		s = null;
		dbc = null;
		// Reply layout: the code 60, the exchange, the ID and the escaped description.
		TextBuffer out = new TextBuffer();
		out.append((short) 60);
		out.append("");
		out.append(pParam[0]);
		out.append("");
		out.append(pParam[1]);
		out.append("");
		out.append(sHeadline);
		sHeadline = null;
		return out.toString();
	}

	/**
	 * Returns the original Announcement body as it is when requested.
	 * 
	 * @param sParam
	 *            the parameters for the procedure call
	 */
	public String sendAnnouncementBody(String[] sParam) {
		DbConnector dbc = null;
		String sHeadline = " ";
		CallableStatement s = null;

		ResultSet rs = null;
		dbc = null;
		sHeadline = " ";
		s = null;
		rs = null;
		dbc = AppConfig.getInstance().getListener().getContentDb();
		try {
			// The procedure receives sParam[2], sParam[0] and sParam[1], in that order and all
			// trimmed. sParam[1] must parse as a long, otherwise the catch below runs.
			if (ServerConfig.oracleContentDb) {
				s = dbc.prepareCall("{call SP_GET_ANN_BODY(?,?,?,?)}");
				s.setString(1, sParam[2].trim());
				s.setString(2, sParam[0].trim());
				s.setLong(3, Long.parseLong(sParam[1].trim()));
				s.registerOutParameter(4, OracleTypes.CURSOR);
				s.executeQuery();
				rs = (ResultSet) s.getObject(4);
			} else {
				s = dbc.prepareCall("{call ESP_GET_ANN_BODY(?,?,?)}");
				s.setString(1, sParam[2].trim());
				s.setString(2, sParam[0].trim());
				s.setLong(3, Long.parseLong(sParam[1].trim()));
				rs = s.executeQuery();
			}
			if (rs.next()) {
				// escapeGrouped is applied to the BODY column of the first row only.
				sHeadline = UnicodeEscapes.escapeGrouped(rs.getString("BODY"));
			}
		} catch (Exception e) {
			// Any failure replaces the body with a single space; a null from escapeGrouped is
			// handled the same way below, so the last field of the reply is never null.
			sHeadline = " ";
			LogManager.logDb("<CMH> Error at sendAnnouncementBody : "
					+ e.getMessage());
		} finally {
			try {
				rs.close();
			} catch (Exception ex) {

			}
			try {
				s.close();
			} catch (Exception ex) {

			}
		}

		rs = null;
		s = null;
		dbc = null;
		if (sHeadline == null) {
			sHeadline = " ";
		}
		// Reply layout: the code 82, sParam[0], sParam[1] and the body.
		TextBuffer out = new TextBuffer();
		out.append((short) 82);
		out.append("");
		out.append(sParam[0]);
		out.append("");
		out.append(sParam[1]);

		out.append("");
		out.append(sHeadline);
		s = null;
		rs = null;
		dbc = null;
		sHeadline = null;
		return out.toString();
	}

	/**
	 * Processes announcement search requests and returns the result.
	 * 
	 * @param pParam
	 *            the parameters for the procedure call
	 */
	public String announcementSearch(String[] pParam) {
		TextBuffer tbOut = new TextBuffer();
		TextBuffer tbResults = new TextBuffer();
		boolean moreResults = false;
		DbConnector dbc = null;
		CallableStatement s = null;
		ResultSet rs = null;
		int page = 0;
		Timestamp startDate;
		Timestamp endDate;
		dbc = null;
		page = 0;
		// pParam[6] is both the search keyword passed to the procedure and the text echoed back in
		// every result row.
		String sKeyword = pParam[6];
		dbc = AppConfig.getInstance().getListener().getContentDb();
		try {
			// Both procedures take the same seven inputs and return the row limit in output 8; the
			// SP_ procedure adds a cursor in output 9. pParam[3] and pParam[4] go through
			// toTimestamp, so the search starts at 00:00:00 of the start day and runs to 23:59:59
			// of the end day.
			if (ServerConfig.billingEnabled) {
				s = dbc.prepareCall("{call SP_ANN_SEARCH (?,?,?,?,?,?,?,?,?)}");
				s.setInt(1, Integer.parseInt(pParam[0]));
				s.setString(2, pParam[6]);
				s.setString(3, pParam[1]);
				s.setString(4, pParam[2]);
				startDate = toTimestamp(pParam[3].trim(), 0);
				s.setTimestamp(5, startDate);

				endDate = toTimestamp(pParam[4].trim(), 1);
				s.setTimestamp(6, endDate);

				s.setInt(7, Integer.parseInt(pParam[5]));
				s.registerOutParameter(8, java.sql.Types.INTEGER);
				s.registerOutParameter(9, OracleTypes.CURSOR);
				s.executeQuery();
				rs = (ResultSet) s.getObject(9);
			} else {
				s = dbc.prepareCall("{call ESP_ANNOUNCEMENT_SEARCH (?,?,?,?,?,?,?,?)}");
				s.setInt(1, Integer.parseInt(pParam[0]));
				s.setString(2, pParam[6]);
				s.setString(3, pParam[1]);
				s.setString(4, pParam[2]);
				startDate = toTimestamp(pParam[3].trim(), 0);
				s.setTimestamp(5, startDate);

				endDate = toTimestamp(pParam[4].trim(), 1);
				s.setTimestamp(6, endDate);
				s.setInt(7, Integer.parseInt(pParam[5]));
				s.registerOutParameter(8, java.sql.Types.INTEGER);
				rs = s.executeQuery();
			}

			// The limit is read before the loop; rows past it are not written.
			int maxRecords = s.getInt(8);
			int counter = 0;

			while (rs.next()) {
				counter++;

				// The counter is stepped back when the limit is passed, so it ends equal to the
				// number of rows read within the limit. With a limit of 10 and 11 rows it ends at
				// 10 and moreResults is true.
				if (counter > maxRecords) {
					moreResults = true;
					counter--;
					break;
				}

				int announcementId = rs.getInt("");
				String exchange = rs.getString("EXCHANGECODE");

				String symbol = rs.getString("SYMBOL");
				if (symbol != null) {
					symbol = symbol.trim();
				}

				String company = UnicodeEscapes.escape(rs
						.getString("COMPANY_NAME"));

				if (company != null) {
					company = company.trim();
				}

				long time = 0;
				// Both branches read TIME the same way, as milliseconds since the epoch.
				if (exchange.equalsIgnoreCase("CASE")) {
					time = rs.getTimestamp("TIME").getTime();
				} else {
					time = rs.getTimestamp("TIME").getTime();
				}
				String headline = UnicodeEscapes.escape(rs
						.getString("HEADING"));

				// Rows whose headline is null are left out of the results, but they have already
				// been counted by counter.
				if (headline != null) {
					// Each written row carries, in order, the exchange, symbol, company,
					// announcement id, time, headline, keyword and page number.
					tbResults.append("");
					tbResults.append(exchange);
					tbResults.append("");

					if (symbol != null) {
						tbResults.append(symbol);
					}

					tbResults.append("");

					if (company != null) {
						tbResults.append(company);
					}

					tbResults.append("");

					tbResults.append(announcementId);

					tbResults.append("");
					tbResults.append(time);
					tbResults.append("");

					tbResults.append(headline);
					tbResults.append("");

					// The search text used while searching for the
					// announcements.
					tbResults.append(sKeyword);
					// Page no. is sent with the search result.
					tbResults.append("");
					// page is never changed from 0 in this method, so every row carries 0.
					tbResults.append(page);
				}
				exchange = null;
				symbol = null;
				company = null;
				headline = null;
			}
			// Reply layout: the code 67, the counted rows, the more-results flag as 1 or 0, then
			// the rows.
			tbOut = new TextBuffer();
			tbOut.append((short) 67);

			tbOut.append("");
			tbOut.append(counter);
			tbOut.append("");
			tbOut.append((moreResults ? 1 : 0));

			tbOut.append(tbResults.toString());
		} catch (Exception e) {
			// On any error, including a bad date or number in pParam, the reply is the code 67
			// with a count of 0 and a flag of 0.
			LogManager.logDb("<CMH> Error at announcementSearch : "
					+ e.getMessage());
			tbOut = new TextBuffer();
			tbOut.append((short) 67);
			tbOut.append("");
			tbOut.append(0);
			tbOut.append("");
			tbOut.append(0);
		} finally {
			try {
				if (rs != null) rs.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			try {
				if (s != null) s.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			s = null;
			dbc = null;
			rs = null;
			sKeyword = null;
			startDate = null;
			endDate = null;
		}

		s = null;
		dbc = null;
		rs = null;
		sKeyword = null;
		startDate = null;
		endDate = null;
		return tbOut.toString();
	}

	/**
	 * Transforms the date string in the format of YYYYMMDD to Timestamp 00:00:00
	 * if it is start date, 23:59:59 if it is end date.
	 * 
	 * @param sDate
	 *            the date in the YYYYMMDD format.
	 * @param pEndDate
	 *            set if it is an endDate
	 */
	private final Timestamp toTimestamp(String sDate, int pEndDate) {
		// sDate must hold at least eight digits: characters 0-3 give the year, 4-5 the month and
		// 6-7 the day. A shorter or non-numeric string throws to the caller.
		int year = Integer.parseInt(sDate.substring(0, 4));
		int month = Integer.parseInt(sDate.substring(4, 6));
		int day = Integer.parseInt(sDate.substring(6, 8));
		GregorianCalendar c;
		// if it is startDate
		if (pEndDate == 0) {
			// GregorianCalendar counts months from 0, so month 3 in the string becomes 2 here. Any
			// pEndDate other than 0 selects 23:59:59, and the calendar uses the default time zone.
			c = new GregorianCalendar(year, month - 1, day, 0, 0, 0);
		} else {
			c = new GregorianCalendar(year, month - 1, day, 23, 59, 59);
		}
		Timestamp d = new Timestamp(c.getTime().getTime());
		// Clearing the nanos leaves the Timestamp at whole seconds.
		d.setNanos(0);
		c = null;
		year = 0;
		month = 0;
		day = 0;
		return d;
	}

	/**
	 * return a symbol detail field.
	 * 
	 * @param pParam
	 *            the request parameters
	 */
	public String symbolDetail(String[] pParam) {
		String sValue = "";
		String symbol = null;
		symbol = pParam[0];
		// pParam[1] and pParam[2] must parse as integers; a bad value throws to the caller before
		// any reply is built.
		int type = Integer.parseInt(pParam[1]);
		int account = Integer.parseInt(pParam[2]);
		String language = pParam[3];

		// Only type 2 looks up a value; any other type gives a reply carrying the initial sValue.
		switch (type) {

		case 2: {
			// The symbol is passed as the data-store key, and the account number selects the event
			// within that store.
			sValue = getSymbolFieldValue(symbol, account, language);
			break;
		}
		default:
			break;
		}

		TextBuffer out = new TextBuffer();

		// Reply layout: the code 101, then symbol, type, account, language and the value.
		out.append((short) 101);
		out.append("");
		out.append(symbol);
		out.append("");
		out.append(type);
		out.append("");
		out.append(account);
		out.append("");
		out.append(language);
		out.append("");
		out.append(sValue);

		return out.toString();
	}

	/**
	 * Returns the note of the store's event for pAccount when pLanguage is the secondary language,
	 * and its reference otherwise. A missing store or event leaves out at its initial value.
	 * Errors while reading the event, such as a null pLanguage, are swallowed and leave the same
	 * result.
	 */
	private final String getSymbolFieldValue(String pExchange, int pAccount,
			String pLanguage) {
		String out = "";
		VasEvent2 md = null;
		ExchangeDataStore2 dataStore = MarketDataCache.getInstance()
				.getDataStore(pExchange);
		if (dataStore != null) {
			md = dataStore.getVasEvent(pAccount);
			if (md != null) {
				try {
					if (pLanguage.equals(ServerConfig.secondaryLanguage)) {
						out = md.note;
					} else {
						out = md.reference;
					}
				} catch (Exception e) {
				}
			}
		}
		md = null;
		dataStore = null;
		return out;
	}

	/**
	 * Builds the entries reply for an exchange code, a value matched against each event's account,
	 * and a language. matchCount is reset before buildSymbolEntries runs and read after it, so the
	 * count written is the number of entries that build finished. The reply starts with the code
	 * 102, then the three request fields and the count, then the entries.
	 */
	public String symbolEntries(String[] pParam) {
		TextBuffer tb = new TextBuffer();
		String rc = null;

		String sExCode = pParam[0];
		String sSymbol = pParam[1];
		String sLang = pParam[2];
		matchCount = 0;

		tb.append(buildSymbolEntries(sExCode, sSymbol, sLang));
		TextBuffer out = new TextBuffer();

		out.append((short) 102);
		out.append("");
		out.append(sExCode);
		out.append("");
		out.append(sSymbol);
		out.append("");
		out.append(sLang);
		out.append("");
		out.append(matchCount);
		out.append(tb);

		rc = out.toString();
		out = null;
		tb = null;

		return rc;
	}

	/**
	 * Walks every event in the data store keyed by the first argument, named symbol. For each
	 * event whose account equals pAccount it writes the constant 2, the event type, detailB for
	 * the secondary language or detailA otherwise, and the total amount. matchCount is raised only
	 * after an entry's last field is appended, and with no store the result is empty and
	 * matchCount stays 0.
	 */
	private final String buildSymbolEntries(String symbol, String pAccount,
			String pLanguage) {
		TextBuffer tb = new TextBuffer();
		String rc = null;
		ExchangeDataStore2 dataStore = MarketDataCache.getInstance()
				.getDataStore(symbol);
		if (dataStore != null) {
			Enumeration entries = dataStore.getVasEvents().elements();
			while (entries.hasMoreElements()) {
				VasEvent2 ve = (VasEvent2) entries.nextElement();
				if (ve != null && ve.account.equals(pAccount)) {
					try {
						tb.append("");
						tb.append(2);

						tb.append("");
						tb.append(ve.type);

						tb.append("");

						if (pLanguage.equals(ServerConfig.secondaryLanguage)) {
							tb.append(ve.detailB);
						} else {
							tb.append(ve.detailA);
						}

						tb.append("");
						tb.append(ve.totalAmount);
						matchCount++;
					} catch (Exception e) {
					}
				}
			}
			entries = null;
		}

		rc = tb.toString();
		tb = null;
		dataStore = null;

		return rc;
	}

	/**
	 * Used to send StockReport Info as a response to the stock reports search
	 * request.
	 * 
	 * @param pHeader
	 *            the header of the response
	 * @param pCSP
	 *            the client session
	 * @param pParam
	 *            the parameters for the procedure call
	 */
	public void sendStockReports(String pHeader, ClientConnection pCSP, String pParam) {
		// tokens[0] is read outside the try, so a failure there throws to the caller and nothing
		// is sent. tokens[1] is read inside it, and a failure there is swallowed. The symbol is
		// the first piece of the first token.
		String[] tokens = pParam.split("");
		String symbol = tokens[0].split("")[0];
		String exchangeCode = null;
		TextBuffer data = new TextBuffer("");
		TextBuffer mainData = new TextBuffer();
		TextBuffer lastPart = new TextBuffer();
		DbConnector dbc = null;
		ResultSet rs = null;
		String sKeyWord = "";
		String sResponse = "";
		String puprose = "";
		String sUrl = "";
		String sType = "";
		dbc = null;
		rs = null;
		sKeyWord = "";
		sResponse = "";
		puprose = "";
		sUrl = "";
		sType = "";
		long lReportId = 0;
		dbc = AppConfig.getInstance().getListener().getFundDb();
		int paramSize = 0;
		int responseCount = 0;
		try {
			CallableStatement s = null;
			// useCache selects the SP_ procedure, which returns a cursor in output 4; otherwise
			// the ESP_ procedure's rows come from executeQuery. Both receive sKeyWord, which is
			// not changed in this method.
			if (ServerConfig.useCache) {
				s = dbc.prepareCall("{call SP_STOCK_REPORTS_SEARCH(?,?,?,?)}");
				s.setString(1, symbol);
				s.setString(2, tokens[1]);
				s.setString(3, sKeyWord);
				s.registerOutParameter(4, OracleTypes.CURSOR);
				s.executeQuery();
				rs = (ResultSet) s.getObject(4);
			} else {
				s = dbc.prepareCall("{call ESP_STOCK_REPORTS_SEARCH(?,?,?)}");
				s.setString(1, symbol);
				s.setString(2, tokens[1]);
				s.setString(3, sKeyWord);
				rs = s.executeQuery();
			}

			// The reply data starts with the symbol and tokens[1], then holds the type
			// description, report id and URL for each row.
			data.append(symbol);
			data.append("");
			data.append(tokens[1]);
			data.append("");

			while (rs.next()) {
				// A failure on one row is printed and the loop moves on, so that row's entry may
				// stop after its first fields.
				try {

					puprose = rs.getString("TYPEDESCRIPTION");
					lReportId = rs.getLong("");
					sUrl = rs.getString("URL");

					data.append(puprose);
					data.append("");

					data.append(lReportId);
					data.append("");

					data.append(sUrl);
					data.append("");

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Any failure before this point jumps to the outer catch, which ignores it, and the
			// reply is still sent with whatever data holds.
			try {
				rs.close();
				s.close();
			} catch (Exception e) {
				LogManager.logDb("<CMH> Error at StockReportSearch : "
						+ e.getMessage());
			}
		} catch (Exception e) {
		}
		// mainData and lastPart are not filled in this method, so the message carries the header,
		// data and the (char) 3 terminator.
		pCSP.enqueueOutput(pHeader + data.toString() + mainData.toString()
				+ lastPart.toString() + (char) 3);
		data = null;
		lastPart = null;
		mainData = null;
	}

	/**
	 * Returns false for null, and true only when s equals one of the fixed strings listed.
	 * validateSymbolRequest uses it to decide whether a dotted suffix is kept as the exchange.
	 */
	private final boolean isEmptyValue(String s) {

		if (s == null)
			return false;
		if (s.equals("") || s.equals("") || s.equals("")
				|| s.equals("") || s.equals("") || s.equals("")
				|| s.equals("") || s.equals("") || s.equals("")
				|| s.equals("") || s.equals("") || s.equals("")
				|| s.equals(""))
			return true;
		return false;
	}


	/**
	 * Submits CorpActionSearch Request and gets the results
	 * 
	 * @param pParam
	 *            the parameters for the procedure call
	 */
	public String corpActionSearch(String[] pParam) {
		TextBuffer tbOut = new TextBuffer();
		TextBuffer tbResults = new TextBuffer();
		DbConnector dbc = null;
		int maxRecords = 0;
		dbc = AppConfig.getInstance().getListener().getContentDb();
		CallableStatement call = null;
		ResultSet rs = null;
		try {
			// Inputs are the type, symbol, an integer, a start date, an end date and a page
			// number. Output 7 returns the row limit, and the SP_ procedure adds a cursor in
			// output 8.
			if (ServerConfig.oracleContentDb) {
				call = dbc
						.prepareCall("{call SP_CORP_ACTION_SEARCH(?,?,?,?,?,?,?,?)}");
				// type
				call.setString(1, pParam[0]);
				// symbol
				call.setString(2, pParam[1]);
				try {
					// A non-numeric pParam[2] is only printed, leaving parameter 3 without a
					// value.
					call.setInt(3, Integer.parseInt(pParam[2]));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// search start date
				try {
					// toTimestamp is called with 0 for both dates here, so each date is taken at
					// 00:00:00 of its day; an unreadable date is sent as null.
					call.setTimestamp(4, toTimestamp(pParam[3].trim(), 0));
				} catch (Exception ex) {
					call.setTimestamp(4, null);
				}
				// search end date
				try {
					call.setTimestamp(5, toTimestamp(pParam[4].trim(), 0));
				} catch (Exception ex) {
					call.setTimestamp(5, null);
				}
				// page number
				try {
					// A bad or missing page number falls back to page 0.
					call.setInt(6, Integer.parseInt(pParam[5]));
				} catch (Exception ex) {
					call.setInt(6, 0);
				}
				// maximum number of results expected
				call.registerOutParameter(7, java.sql.Types.INTEGER);
				call.registerOutParameter(8, OracleTypes.CURSOR);
				call.executeQuery();
				rs = (ResultSet) call.getObject(8);
			} else {
				call = dbc
						.prepareCall("{call ESP_CORP_ACTION_SEARCH(?,?,?,?,?, ?,?)}");
				// type
				call.setString(1, pParam[0]);
				// symbol
				call.setString(2, pParam[1]);
				try {
					call.setInt(3, Integer.parseInt(pParam[2]));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// search start date
				try {
					// This branch parses the dates with SharedMethods.yyyyMMddFormat instead of
					// toTimestamp, and sends null when parsing fails.
					call.setTimestamp(4,
							new Timestamp(SharedMethods.yyyyMMddFormat.parse(
									pParam[3]).getTime()));
				} catch (Exception ex) {
					ex.printStackTrace();
					call.setTimestamp(4, null);
				}
				// search end date
				try {
					call.setTimestamp(5,
							new Timestamp(SharedMethods.yyyyMMddFormat.parse(
									pParam[4]).getTime()));
				} catch (Exception ex) {
					ex.printStackTrace();
					call.setTimestamp(5, null);
				}

				// page number
				try {
					call.setInt(6, Integer.parseInt(pParam[5]));
				} catch (Exception ex) {
					call.setInt(6, 0);
				}

				// maximum number of results expected
				call.registerOutParameter(7, java.sql.Types.INTEGER);
				rs = call.executeQuery();
			}

			maxRecords = call.getInt(7);
			boolean morePage = false;
			int counter = 0;

			while (rs.next()) {
				counter++;
				// This follows the same limit rule as announcementSearch: the counter is stepped
				// back on the extra row. With a limit of 5 and 6 rows it ends at 5 and morePage is
				// true.
				if (counter > maxRecords) {
					morePage = true;
					counter--;
					break;
				}
				long corpId = rs.getLong("CORP_ID");
				String exchange = rs.getString("EXCHANGECODE");
				String symbol = rs.getString("SYMBOL");
				// A null EFFECTIVE_DATE throws here and sends the whole search to the error reply.
				long date = rs.getTimestamp("EFFECTIVE_DATE").getTime();
				int type = rs.getInt("");
				// Each row carries the exchange, symbol, corporate-action id, type and effective
				// date in milliseconds.
				tbResults.append("");
				tbResults.append(exchange);

				tbResults.append("");
				tbResults.append(symbol);

				tbResults.append("");
				tbResults.append(corpId);

				tbResults.append("");
				tbResults.append(type);

				tbResults.append("");
				tbResults.append(date);

				exchange = null;
				symbol = null;
				date = 0;
				type = 0;
			}
			tbOut = new TextBuffer();
			// Reply layout: the code 205, the row count, the more-pages flag, then the rows.
			tbOut.append((short) 205);
			tbOut.append("");
			tbOut.append(counter);

			tbOut.append("");
			tbOut.append((morePage ? 1 : 0));

			tbOut.append(tbResults.toString());

			rs.close();
			call.close();
		} catch (Exception e) {
			// On any error the reply is the code 205 with a count of 0 and a flag of 0.
			LogManager.logDb("<CMH> Error at CorpActionSearch : "
					+ e.getMessage());
			tbOut = new TextBuffer();
			tbOut.append((short) 205);
			tbOut.append("");
			tbOut.append(0);
			tbOut.append("");
			tbOut.append(0);

		}
		// The terminator is appended on both the success path and the error path.
		tbOut.append((char) 3);
		rs = null;
		call = null;
		dbc = null;
		return tbOut.toString();
	}

	/**
	 * Submits CorpActionSearchBody Request and gets the results
	 * 
	 * @param pParam
	 *            the parameters for the procedure call
	 */
	public String corpActionBody(String[] pParam) {
		TextBuffer tbResults = new TextBuffer();
		TextBuffer out = new TextBuffer();
		DbConnector dbc = null;
		dbc = AppConfig.getInstance().getListener().getContentDb();
		CallableStatement call = null;
		ResultSet rs = null;
		try {
			if (ServerConfig.oracleContentDb) {
				// The content database returns the rows for the id in pParam[0], through a cursor
				// in output 2 for Oracle or directly otherwise.
				call = dbc.prepareCall("{call SP_CORP_ACTION_GET_BODY(?,?)}");
				call.setString(1, pParam[0]);
				call.registerOutParameter(2, OracleTypes.CURSOR);
				call.executeQuery();
				rs = (ResultSet) call.getObject(2);
			} else {
				call = dbc.prepareCall("{call ESP_CORP_ACTION_GET_BODY(?)}");
				call.setString(1, pParam[0]);
				rs = call.executeQuery();
			}
			// Every row is written as a fixed sequence of fields. The effective date goes through
			// FormatUtils.formatDate, the dividend price, split factor and adjustment factor are
			// written as doubles, and string columns are appended without null checks.
			while (rs.next()) {
				tbResults.append("");
				tbResults.append(rs.getInt("CORP_DATA_TYPE"));
				tbResults.append("");
				tbResults.append(FormatUtils.formatDate(rs
						.getTimestamp("EFFECTIVE_DATE").getTime()));
				tbResults.append("");
				tbResults.append(rs.getString(""));
				tbResults.append("");
				tbResults.append(rs.getString("PREV_SYMBOL"));
				tbResults.append("");
				tbResults.append(rs.getString("COMPANY_NAME"));
				tbResults.append("");
				tbResults.append(rs.getString("PREV_COMPANY_NAME"));
				tbResults.append("");
				tbResults.append(rs.getString("CUSIP"));
				tbResults.append("");
				tbResults.append(rs.getString("PREV_CUSIP"));
				tbResults.append("");
				tbResults.append(rs.getString("EXCHANGE_NAME"));
				tbResults.append("");
				tbResults.append(rs.getString("MARKET_CENTER"));
				tbResults.append("");
				tbResults.append(rs.getString("PREV_EXCHANGE_NAME"));
				tbResults.append("");
				tbResults.append(rs.getString("SYMBOL_IPO"));
				tbResults.append("");
				tbResults.append(rs.getString("SYMBOL_DELISTED"));
				tbResults.append("");
				tbResults.append(rs.getString("SYMBOL_RESUMED"));
				tbResults.append("");
				tbResults.append(rs.getString("SYMBOL_SUSPENDED"));
				tbResults.append("");

				tbResults.append(rs.getDouble("DIVIDEND_PRICE"));
				tbResults.append("");

				tbResults.append(rs.getString("DIVIDEND_PCT"));
				tbResults.append("");

				tbResults.append(rs.getDouble("SPLIT_FACTOR"));
				tbResults.append("");

				tbResults.append(rs.getString("SPLIT_RATIO"));
				tbResults.append("");

				tbResults.append(rs.getDouble("ADJ_FACTOR"));

				tbResults.append("");
				tbResults.append(rs.getString("COMMENT_A"));

			}
			// Reply layout on success: the code 206 followed by all rows.
			out.append((short) 206);
			out.append("");
			out.append(tbResults.toString());

			rs.close();
			call.close();
		} catch (Exception e) {
			LogManager.logDb("<CMH> Error at CorpActionBody : "
					+ e.getMessage());
			// On failure the reply instead starts with 205 and a 0, then the terminator.
			out.append((short) 205);
			out.append("");
			out.append(0);

		}
		out.append((char) 3);
		tbResults = null;
		call = null;
		dbc = null;
		return out.toString();
	}

	/**
	 * Looks up calendar information for the integer in the first token of sParameter, then sends
	 * cpl the trimmed request text, the message and (char) 3.
	 */
	public void sendCalendarInfo(String header, ClientConnection cpl, String sParameter) {
		String[] tokens = sParameter.split("");
		DbConnector dbc = null;
		CallableStatement cs = null;
		ResultSet rs = null;
		String sCalender = " ";
		TextBuffer sbOutParams = null;
		TextBuffer sb = null;
		String exCode = null;
		dbc = AppConfig.getInstance().getListener().getContentDb();
		try {
			// The echoed request is built before the query, so it is part of the reply even when
			// the query fails.
			sb = new TextBuffer("" + sParameter.trim());

			if (ServerConfig.oracleContentDb) {
				cs = dbc.prepareCall("{call SP_GET_CALENDAR_INFORMATION(?,?)}");
				cs.setInt(1, Integer.parseInt(tokens[0].trim()));
				cs.registerOutParameter(2, OracleTypes.CURSOR);
				cs.executeQuery();
				rs = (ResultSet) cs.getObject(2);
			} else {
				cs = dbc.prepareCall("{call ESP_GET_CALENDAR_INFORMATION(?)}");
				cs.setInt(1, Integer.parseInt(tokens[0].trim()));
				rs = cs.executeQuery();
			}
			// Only the first row's MESSAGE is used. A null MESSAGE makes trim throw, and the catch
			// below turns that into a single space.
			if (rs.next()) {
				sCalender = rs.getString("MESSAGE").trim();
			}

			// Newlines are removed before escapeGrouped, and a null from escapeGrouped becomes a
			// single space.
			if (sCalender.indexOf("\n") > -1) {
				sCalender = sCalender.replaceAll("\n", "");
			}
			sCalender = UnicodeEscapes.escapeGrouped(sCalender);
			if (sCalender == null) {
				sCalender = " ";
			}
		} catch (Exception e) {
			LogManager.logDb("<CMH> Error at Calender Info : " + e.getMessage());
			sCalender = " ";
		} finally {
			try {
				if (cs != null) cs.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		// sb is null only if building it threw, in which case the reply carries just the message.
		if (sb == null) {
			sb = new TextBuffer();
		}
		sb.append("" + sCalender);
		cpl.enqueueOutput(header + sb.toString() + (char) 3);
		sCalender = null;
		header = null;
		sb = null;
		cpl= null;
		dbc = null;
		cs = null;
		rs = null;
		tokens = null;
	}

	/**
	 * Searches the price database for an option symbol, then sends cpl the echoed params, the
	 * procedure's text result and (char) 3.
	 */
	public void sendOptionSymbolSearch(String header, ClientConnection cpl, String params) {
		// All five parameters are parsed before the try, so a missing piece or a value that is not
		// a number throws to the caller and nothing is sent.
		String[] parameters = params.split("");
		TextBuffer sb = new TextBuffer();
		DbConnector dbc = null;
		CallableStatement cs = null;
		String sCodes = "";
		String sCode = null;
		String sMaturity = "";
		// The first piece goes through FormatUtils.convertOptionType before being bound as input
		// 2.
		String sPut = FormatUtils.convertOptionType(parameters[0]);
		String sUnderlyingSymbol = parameters[1];
		String sDeliveryMonth = parameters[2];
		float nStrikePrice = Float.parseFloat(parameters[3]);
		int nTruncation = Integer.parseInt(parameters[4].trim());
		dbc = AppConfig.getInstance().getListener().getPriceDb();
		sb.append("" + params);
		try {
			// Both branches bind the same six inputs and read output 7 as VARCHAR; only the
			// procedure name differs. The name is chosen by oracleContentDb even though the
			// connection is the price database.
			if (ServerConfig.oracleContentDb) {
				cs = dbc.prepareCall("{call SP_OPTION_SYMBOL_SEARCH(?,?,?,?,?,?,?)}");

				cs.setString(1, "");
				cs.setString(2, sPut);
				cs.setString(3, sUnderlyingSymbol);
				cs.setString(4, sDeliveryMonth);
				cs.setInt(5, nTruncation);
				// The float strike price is widened to double for setDouble.
				cs.setDouble(6, nStrikePrice);
				cs.registerOutParameter(7, OracleTypes.VARCHAR);
			} else {
				cs = dbc.prepareCall("{call ESP_OPTION_SYMBOL_SEARCH(?,?,?,?,?, ?,?)}");

				cs.setString(1, "");
				cs.setString(2, sPut);
				cs.setString(3, sUnderlyingSymbol);
				cs.setString(4, sDeliveryMonth);
				cs.setInt(5, nTruncation);
				cs.setDouble(6, nStrikePrice);
				cs.registerOutParameter(7, OracleTypes.VARCHAR);
			}
			cs.executeQuery();
			sMaturity = cs.getString(7);
		} catch (Exception e) {
			LogManager.logDb("<CMH> Error at Option Symbol Search : " + e.getMessage());
			// On failure sMaturity is set to null, so only the echoed params are sent.
			sMaturity = null;
		} finally {
			try {
				if (cs != null) cs.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		if (sMaturity != null) {
			sb.append(sMaturity);
		}
		cpl.enqueueOutput(header + sb.toString() + (char) 3);
		header = null;
		sb = null;
		dbc = null;
		cs = null;
		cpl= null;

	}
}
