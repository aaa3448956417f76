/*
 * Publishes a session's market state to the client output queues and stores market data through
 * database stored procedures. notifyAllChanges and notifyChangedOnly walk the same collections in
 * the same order: snapshot, markets, stocks, indices, investors. Each record is encoded and
 * wrapped in a PublishEvent tagged with exchangeCode, and then its change flag is cleared.
 * notifyAllChanges sends everything, while notifyChangedOnly sends only records whose flag is set.
 * dispatchEvent maps a numeric event type to one save routine. Each save routine takes a
 * connection from the AppContext listener, binds positional parameters to a stored-procedure call,
 * executes it and reports failures by printing them.
 */
package unnamed;
import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class ClientSession implements Serializable {

	private int errorCount = 0;
	private int errorCount2 = 0;
	private int maxRetries = 10;
	private SimpleDateFormat dateFormat, timeFormat;

	/**
	 * Tags every PublishEvent built here and is bound as the first parameter of each depth
	 * procedure call.
	 */
	public String exchangeCode = null;
	/**
	 * Published with event type 5. Its finished flag gates publication in notifyChangedOnly, its
	 * date supplies the day part of investor timestamps, and its sequence is read in
	 * notifyAllChanges's stock loop.
	 */
	public ClientStats snapshot = null;           
	public ClientStats previousSnapshot = null;   
	private Hashtable<String, StockQuote> stocks; 
	private Hashtable<String, ResourceEntry> symbols;
	private Hashtable<String, InvestorFlow> investors;
	private Hashtable<String, MarketQuote> indices;
	private Hashtable<String, MarketQuote> indexCache;
	public Hashtable<String, CodedRecord> markets;
	/**
	 * Passed to every recalcTotals call before a stock is considered for publication.
	 */
	private boolean debugMode = false;

	/**
	 * Publishes every record, whether or not it changed, and clears each record's change flag
	 * afterwards, so a following notifyChangedOnly sends only changes made after this call.
	 */
	public void notifyAllChanges() {
		Security p = null;
		IndexQuote i = null;
		ClientStats m = null;
		InvestorQuote z = null;
		// Snapshot
		if (snapshot != null) {
			// The snapshot goes out here even when finished is false, unlike in notifyChangedOnly.
			String cmd = snapshot.formatRecord(null, ServerConfig.sslEnabled);
			if (cmd != null) {
				ClientOutputQueues.getInstance().enqueue(new ItemRecord(5, exchangeCode, null, cmd, 0));
			}
			snapshot.finished = false;
		}
		// Markets
		try {
			Enumeration<CodedRecord> en = markets.elements();
			while (en.hasMoreElements()) {
				m = (ClientStats)en.nextElement();
				if (m == null) continue;
				String cmd = m.formatRecord(null, ServerConfig.sslEnabled);
				if (cmd != null) {
					ClientOutputQueues.getInstance().enqueue(new ItemRecord(20, exchangeCode, null, cmd, 0));
				}
			}
		} catch(Exception mkx) { mkx.printStackTrace(); }
		// Stocks
		Enumeration<StockQuote> en = stocks.elements();
		while (en.hasMoreElements()) {
			p = (Security)en.nextElement();
			if (p == null) continue;
			// Totals are recalculated before the emptiness test below, so askCount, bidCount and
			// quantity reflect the current book when the record is judged.
			p.recalcTotals(debugMode);
			if (p.symbol.equalsIgnoreCase("DGCX")) {
				// DGCX is always published
			} else {
				// A stock with no asks, no bids and zero quantity is skipped entirely, and its
				// flags stay as they were. The one symbol named above is exempt from this skip.
				if ((p.askCount == 0) && (p.bidCount == 0) && (p.quantity == 0)) continue;
			}
			// For ASE, when the snapshot sequence is 3
			if (p.symbol.equalsIgnoreCase("ASE") && snapshot.sequence == 3) p.setDayHighToLast();
			// Publish every update type and clear its flag
			String cmd = p.encodeDelta(null, 3, ServerConfig.sslEnabled, false);
			if (cmd != null) {
				ClientOutputQueues.getInstance().enqueue(new ItemRecord(3, exchangeCode, p.name, cmd, 0));
			}
			p.needsRecalc = false;
			cmd = p.encodeDelta(null, 9, ServerConfig.sslEnabled, false);
			if (cmd != null) {
				ClientOutputQueues.getInstance().enqueue(new ItemRecord(9, exchangeCode, p.name, cmd, 0));
			}
			p.needsRebuildAsks = false;
			cmd = p.encodeDelta(null, 21, ServerConfig.sslEnabled, false);
			if (cmd != null) {
				ClientOutputQueues.getInstance().enqueue(new ItemRecord(21, exchangeCode, p.name, cmd, 0));
			}
			p.needsTrimBids = false;
			cmd = p.encodeDelta(null, 7, ServerConfig.sslEnabled, false);
			if (cmd != null) {
				ClientOutputQueues.getInstance().enqueue(new ItemRecord(7, exchangeCode, p.name, cmd, 0));
			}
			p.needsRebuildBids = false;
			cmd = p.encodeDelta(null, 8, ServerConfig.sslEnabled, false);
			if (cmd != null) {
				ClientOutputQueues.getInstance().enqueue(new ItemRecord(8, exchangeCode, p.name, cmd, 0));
			}
			p.needsRebuildBook = false;
		}
		// Indices
		Enumeration<MarketQuote> ei = indices.elements();
		while (ei.hasMoreElements()) {
			i = (IndexQuote)ei.nextElement();
			if (i == null) continue;
			// Indices are published with type 4 and keyed by code, and parsed is reset whether or
			// not anything was encoded.
			String cmd = i.encode(4, null, ServerConfig.sslEnabled, false);
			if (cmd != null) {
				ClientOutputQueues.getInstance().enqueue(new ItemRecord(4, exchangeCode, i.code, cmd, 0));
			}
			i.parsed = false;
		}
		// Investors
		Enumeration<InvestorFlow> ez = investors.elements();
		while (ez.hasMoreElements()) {
			z = (InvestorQuote)ez.nextElement();
			if (z == null) continue;
			// Investors are published with type 22 and keyed by investorType rather than by code.
			String cmd = z.encode((InvestorQuote)null);
			if (cmd != null) {
				ClientOutputQueues.getInstance().enqueue(new ItemRecord(22, exchangeCode, z.investorType, cmd, 0));
			}
			z.parsed = false;
		}
	}

	/**
	 * Same walk as notifyAllChanges, but each record goes out only when its own flag is set.
	 * Markets are the exception and are always sent.
	 */
	public void notifyChangedOnly() {
		Security p = null;
		IndexQuote i = null;
		ClientStats m = null;
		InvestorQuote z = null;
		// Snapshot
		if (snapshot != null && snapshot.finished) {
			String cmd = snapshot.formatRecord(null, ServerConfig.sslEnabled);
			if (cmd != null) {
				ClientOutputQueues.getInstance().enqueue(new ItemRecord(5, exchangeCode, null, cmd, 0));
			}
			snapshot.finished = false;
		}
		// Markets
		try {
			Enumeration<CodedRecord> en = markets.elements();
			while (en.hasMoreElements()) {
				m = (ClientStats)en.nextElement();
				if (m == null) continue;
				String cmd = m.formatRecord(null, ServerConfig.sslEnabled);
				if (cmd != null) {
					ClientOutputQueues.getInstance().enqueue(new ItemRecord(20, exchangeCode, null, cmd, 0));
				}
			}
		} catch(Exception mkx) { mkx.printStackTrace(); }
		// Stocks

		Enumeration<StockQuote> en = stocks.elements();
		while (en.hasMoreElements()) {
			p = (Security)en.nextElement();
			if (p == null) continue;
			p.recalcTotals(debugMode);
			if (p.symbol.equalsIgnoreCase("DGCX")) {
				// DGCX is always published
			} else {
				if ((p.askCount == 0) && (p.bidCount == 0) && (p.quantity == 0)) continue;
			}
			// Publish only the update types flagged as changed
			if (p.needsRecalc) {
				String cmd = p.encodeDelta(null, 3, ServerConfig.sslEnabled, false);
				if (cmd != null) {
					ClientOutputQueues.getInstance().enqueue(new ItemRecord(3, exchangeCode, p.name, cmd, 0));
				}
				p.needsRecalc = false;
			}
			if (p.needsRebuildAsks) {
				String cmd = p.encodeDelta(null, 9, ServerConfig.sslEnabled, false);
				if (cmd != null) {
					ClientOutputQueues.getInstance().enqueue(new ItemRecord(9, exchangeCode, p.name, cmd, 0));
				}
				p.needsRebuildAsks = false;
			}
			if (p.needsTrimBids) {
				String cmd = p.encodeDelta(null, 21, ServerConfig.sslEnabled, false);
				if (cmd != null) {
					ClientOutputQueues.getInstance().enqueue(new ItemRecord(21, exchangeCode, p.name, cmd, 0));
				}
				p.needsTrimBids = false;
			}
			if (p.needsRebuildBids) {
				String cmd = p.encodeDelta(null, 7, ServerConfig.sslEnabled, false);
				if (cmd != null) {
					ClientOutputQueues.getInstance().enqueue(new ItemRecord(7, exchangeCode, p.name, cmd, 0));
				}
				p.needsRebuildBids = false;
			}
			if (p.needsRebuildBook) {
				String cmd = p.encodeDelta(null, 8, ServerConfig.sslEnabled, false);
				if (cmd != null) {
					ClientOutputQueues.getInstance().enqueue(new ItemRecord(8, exchangeCode, p.name, cmd, 0));
				}
				p.needsRebuildBook = false;
			}

		}
		// Indices
		Enumeration<MarketQuote> ei = indices.elements();
		while (ei.hasMoreElements()) {
			i = (IndexQuote)ei.nextElement();
			if (i == null) continue;
			// parsed marks an index as changed since the last publication and is cleared once it
			// has been sent.
			if (i.parsed) {
				String cmd = i.encode(4, null, ServerConfig.sslEnabled, false);
				if (cmd != null) {
					ClientOutputQueues.getInstance().enqueue(new ItemRecord(4, exchangeCode, i.code, cmd, 0));
				}
				i.parsed = false;
			}
		}
		// Investors
		Enumeration<InvestorFlow> ez = investors.elements();
		while (ez.hasMoreElements()) {
			z = (InvestorQuote)ez.nextElement();
			if (z == null) continue;
			if (z.parsed) {
				String cmd = z.encode((InvestorQuote)null);
				if (cmd != null) {
					ClientOutputQueues.getInstance().enqueue(new ItemRecord(22, exchangeCode, z.investorType, cmd, 0));
				}
				z.parsed = false;
			}
		}
	}

	// Routes an event to the save routine for its type; failures are ignored
	private final void dispatchEvent(int evtType, Object obj) {
		// An unknown type code falls through without action. Any exception is swallowed, including
		// a ClassCastException from an object that does not match the code. Codes 7, 8 and 9 match
		// the depth encodeDelta codes used above.
		try {
			switch(evtType) {
				case 2 : saveCombinedTrade((Packet)obj);       break;
				case 3 : saveSnapshot((Security)obj);          break;
				case 4 : saveIndexSnapshot((IndexQuote)obj);   break;
				case 5 : saveExchangeMaster((ClientStats)obj); break;
				case 6 : saveOhlcBar((TradeRecord)obj);        break;
				case 7 : saveDepthMbo((Security)obj);          break;
				case 8 : saveDepthMbps((Security)obj);         break;
				case 9 : saveDepthMbp((Security)obj);          break;
				case 10: saveIntradayTrade((Packet)obj);       break;
				case 20 : saveMarketData((ClientStats)obj);    break;
				case 22 : saveInvestor((InvestorQuote)obj);    break;
			}
		} catch(Exception dsx) { }
	}

	private final void saveFeedAnnouncement(Announcement obj) {
		// Every routine guarded this way does nothing unless Config.lastErrorCode equals
		// Config.seedValue.
		if (ServerConfig.lastErrorCode != ServerConfig.seedValue) return;
		// Only announcements with the one identifier named here and non-null notes are stored.
		// Config.billingEnabled selects which of two four-parameter procedures receives them.
		if ((obj.identifier.equalsIgnoreCase("TDWL")) && (obj.notes != null)) {
			DbConnector dbc = AppConfig.getInstance().getListener().describeConnections();
			CallableStatement cstm = null;

			try {
				if (ServerConfig.billingEnabled == true) {
					cstm = dbc.prepareCall("{call SP_ANN_SAMA_INS_FROM_FEED(?,?,?,?)}");
				} else {
					cstm = dbc.prepareCall("{call ANN_SAMA_INSERT_FROM_FEED(?,?,?,?)}");
				}
				cstm.setString(1, obj.title);
				cstm.setString(2, obj.notes);
				cstm.setString(3, obj.language);
				cstm.setString(4, obj.author);
				cstm.execute();
				cstm.close();
			} catch(Exception ex) {
				ex.printStackTrace();
			} finally {
				// The finally block closes the statement when execute failed before the close in
				// the try block. After a successful run it closes an already closed statement,
				// which JDBC treats as a no-op.
				try {
					if (cstm != null) {
						cstm.close();
						cstm = null;
					}
				} catch(SQLException esx) {
					esx.printStackTrace();
				}
				cstm = null;
			}
		}
	}

	/**
	 * Has no lastErrorCode guard. The timestamp bound at position 7 is the time of this call, not
	 * a time carried by the announcement.
	 */
	private final void saveInsiderTrade(Announcement obj) {
		DbConnector dbc = AppConfig.getInstance().getListener().describeConnections();
		try {
			CallableStatement cstm = null;
			cstm = dbc.prepareCall("{call ESP_INSERT_INSIDER_TRADES(?,?,?,?,?,?,?)}");
			cstm.setString(1, obj.identifier);
			cstm.setString(2, obj.title);
			cstm.setString(3, obj.language);
			cstm.setString(4, Util.escape(obj.author));
			cstm.setString(5, Util.escape(obj.author));
			cstm.setString(6, obj.publisher);
			cstm.setTimestamp(7, new Timestamp(new Date().getTime()));
			cstm.execute();
			cstm.close();
			cstm = null;
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		dbc = null;
	}

	/**
	 * Stores five bid levels and five ask levels with three values per level: price, then kind,
	 * then flags. Each price is l.scale divided by the security's scale.
	 */
	private final void saveDepthMbp(Security obj) {
		if (ServerConfig.lastErrorCode != ServerConfig.seedValue) return;
		DbConnector dbc = AppConfig.getInstance().getListener().describeConnections();
		CallableStatement cstm = null;
		int dec = obj.scale;
		try {
			if (ServerConfig.loadBalancing) {
				cstm = dbc.prepareCall("{call SP_INS_UPD_MKT_DEPTH_MBP(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
			} else {
				cstm = dbc.prepareCall("{call ESP_INSERT_UPDATE_MARKET_DEPTH_MBP(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
			}
			cstm.setString(1, exchangeCode);
			cstm.setString(2, obj.name);
			PriceLevel l = null;
			Object[] bids = obj.bidBook.toArray();
			// Five levels of three parameters each; missing levels are sent as zeros
			for (int i = 0; i < 5; i++) {
				// A book holding fewer than five entries raises an index exception here. It is
				// caught and turns into a null level, which is then stored as zeros.
				try { l = (PriceLevel)bids[i]; } catch(Exception ie) { l = null; }
				if (l != null) {
					// Bid level i occupies parameters 3+3i to 5+3i, so level 2 uses 9, 10 and 11,
					// and the last bid level ends at 17.
					cstm.setDouble(3 + (i * 3), (double)(l.scale / dec));
					cstm.setLong(3 + (i * 3) + 1, (long)l.kind);
					cstm.setInt(3 + (i * 3) + 2, l.flags);
				} else {
					cstm.setDouble(3 + (i * 3), 0.0);
					cstm.setLong(3 + (i * 3) + 1, 0);
					cstm.setInt(3 + (i * 3) + 2, 0);
				}
			}
			l = null;
			Object[] asks = obj.askBook.toArray();
			for (int i = 0; i < 5; i++) {
				try { l = (PriceLevel)asks[i]; } catch(Exception je) { l = null; }
				if (l != null) {
					// Asks start at parameter 18, so ask level 4 uses 30, 31 and 32. This fills
					// all 32 placeholders.
					cstm.setDouble(18 + (i * 3), (double)(l.scale / dec));
					cstm.setLong(18 + (i * 3) + 1, (long)l.kind);
					cstm.setInt(18 + (i * 3) + 2, l.flags);
				} else {
					cstm.setDouble(18 + (i * 3), 0.0);
					cstm.setLong(18 + (i * 3) + 1, 0);
					cstm.setInt(18 + (i * 3) + 2, 0);
				}
			}
			cstm.execute();
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			// Closing happens whether execute succeeded or failed, and close errors are ignored.
			try { cstm.close(); } catch(SQLException selx) { }
			cstm = null;
			dbc = null;
		}
	}

	/**
	 * Stores ten levels per side from topBids and topAsks with two values each, price and kind.
	 * Prices use the same l.scale over scale division as the other depth routines.
	 */
	private final void saveDepthMbo(Security obj) {
		if (ServerConfig.lastErrorCode != ServerConfig.seedValue) return;
		DbConnector dbc = AppConfig.getInstance().getListener().describeConnections();
		CallableStatement cstm = null;
		try {
			int dec = obj.scale;
			if (ServerConfig.loadBalancing) {
				cstm = dbc.prepareCall("{call SP_INS_UPD_MKT_DEPTH_MBO(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
			} else {
				cstm = dbc.prepareCall("{call ESP_INSERT_UPDATE_MARKET_DEPTH_MBO(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
			}
			cstm.setString(1, exchangeCode);
			cstm.setString(2, obj.name);
			PriceLevel l = null;
			Object[] se = obj.topBids.toArray();
			// Ten levels of two parameters each; missing levels are sent as zeros
			for (int i = 0; i < 10; i++) {
				try { l = (PriceLevel)se[i]; } catch(Exception tw) { l = null; }
				if (l != null) {
					// Bid level i uses parameters 3+2i and 4+2i, so level 9 lands on 21 and 22,
					// right before the ask block.
					cstm.setDouble(3 + (i * 2), (double)(l.scale / dec));
					cstm.setLong(3 + (i * 2) + 1, (long)l.kind);
				} else {
					cstm.setDouble(3 + (i * 2), 0.0);
					cstm.setLong(3 + (i * 2) + 1, 0);
				}
			}
			l = null;
			se = obj.topAsks.toArray();
			for (int i = 0; i < 10; i++) {
				try { l = (PriceLevel)se[i]; } catch(Exception tw) { l = null; }
				if (l != null) {
					// Ask level 0 starts at 23 and level 9 ends at 42, matching the 42
					// placeholders in the call.
					cstm.setDouble(23 + (i * 2), (double)(l.scale / dec));
					cstm.setLong(23 + (i * 2) + 1, (long)l.kind);
				} else {
					cstm.setDouble(23 + (i * 2), 0.0);
					cstm.setLong(23 + (i * 2) + 1, 0);
				}
			}
			cstm.execute();
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			try { cstm.close(); } catch(SQLException selx) { }
			cstm = null;
			dbc = null;
		}
	}

	/**
	 * Has no lastErrorCode guard. A negative buy or sell value, or a negative percentage, is
	 * stored as 0.0, while netValue is passed as-is and keeps its sign.
	 */
	private final void saveInvestor(InvestorQuote obj) {
		DbConnector dbc = AppConfig.getInstance().getListener().describeConnections();
		try {
			CallableStatement cstm = null;
			cstm = dbc.prepareCall("{call ESP_INSERT_UPDATE_INVESTORS(?,?,?,?,?,?,?,?,?)}");
			cstm.setString(1, obj.code);
			cstm.setString(2, obj.investorType);
			if (obj.buyValue < 0) cstm.setDouble(3, 0.0); else cstm.setDouble(3, (double)obj.buyValue);
			if (obj.sellValue < 0) cstm.setDouble(4, 0.0); else cstm.setDouble(4, (double)obj.sellValue);
			cstm.setDouble(5, (double)obj.netValue);
			if (obj.buyPercentage < 0) cstm.setDouble(6, 0.0); else cstm.setDouble(6, (double)obj.buyPercentage);
			if (obj.sellPercentage < 0) cstm.setDouble(7, 0.0); else cstm.setDouble(7, (double)obj.sellPercentage);
			if (obj.totalPercentage < 0) cstm.setDouble(8, 0.0); else cstm.setDouble(8, (double)obj.totalPercentage);
			// The stored time combines the snapshot's date with the investor's updatedTime, so
			// snapshot must be set. Otherwise the exception is caught and nothing is stored.
			cstm.setTimestamp(9, new Timestamp(parseDateTime(snapshot.date, obj.updatedTime)));
			cstm.execute();
			cstm.close();
			cstm = null;
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		dbc = null;
	}

	/**
	 * Uses the same ten-level, two-parameter layout as saveDepthMbo, with bids at 3 to 22 and asks
	 * at 23 to 42, but reads bidLevels and askLevels instead of the top lists.
	 */
	private final void saveDepthMbps(Security obj) {
		if (ServerConfig.lastErrorCode != ServerConfig.seedValue) return;
		DbConnector dbc = AppConfig.getInstance().getListener().describeConnections();
		CallableStatement cstm = null;
		try {
			int dec = obj.scale;
			if (ServerConfig.loadBalancing) {
				cstm = dbc.prepareCall("{call SP_INS_UPD_MKT_DEPTH_MBPS(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
			} else {
				cstm = dbc.prepareCall("{call ESP_INSERT_UPDATE_MARKET_DEPTH_MBPS(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
			}
			cstm.setString(1, exchangeCode);
			cstm.setString(2, obj.name);
			PriceLevel l = null;
			Object[] bx = obj.bidLevels.toArray();
			// Ten levels of two parameters each; missing levels are sent as zeros
			for (int i = 0; i < 10; i++) {
				// Positions past the end of bidLevels are caught as null levels and stored as a
				// zero price and zero kind, so short books still fill every parameter.
				try { l = (PriceLevel)bx[i]; } catch(Exception mf) { l = null; }
				if (l != null) {
					cstm.setDouble(3 + (i * 2), (double)(l.scale / dec));
					cstm.setLong(3 + (i * 2) + 1, (long)l.kind);
				} else {
					cstm.setDouble(3 + (i * 2), 0.0);
					cstm.setLong(3 + (i * 2) + 1, 0);
				}
			}
			l = null;
			Object[] ax = obj.askLevels.toArray();
			for (int i = 0; i < 10; i++) {
				try { l = (PriceLevel)ax[i]; } catch(Exception mx) { l = null; }
				if (l != null) {
					cstm.setDouble(23 + (i * 2), (double)(l.scale / dec));
					cstm.setLong(23 + (i * 2) + 1, (long)l.kind);
				} else {
					cstm.setDouble(23 + (i * 2), 0.0);
					cstm.setLong(23 + (i * 2) + 1, 0);
				}
			}
			cstm.execute();
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			// The statement is closed whether execute succeeded or failed, and close errors are
			// ignored.
			try { cstm.close(); } catch(SQLException selx) { }
			cstm = null;
			dbc = null;
		}
	}

}
