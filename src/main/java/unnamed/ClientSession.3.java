/*
 * Writes trading statistics from a ClientStats object to database tables for one exchange, using
 * the session's exchangeCode as the key. Both private methods do nothing unless
 * Config.lastErrorCode equals one of three Config values. When that check passes, they choose a
 * path from two flags. If encryption is off, or on with tracing, they call a ten-parameter stored
 * procedure whose name depends on Config.billingEnabled. Otherwise they count existing rows,
 * insert or update with plain SQL, and commit. Each call fetches its DbConnection from
 * AppContext's listener and prints and swallows every exception, so callers never see a failure.
 */
package unnamed;
import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;

public class ClientSession implements Serializable {
	private int maxRetries = 10;
	private SimpleDateFormat dateFormat;
	private SimpleDateFormat timeFormat;
	/**
	 * Key for every write. It is parameter 1 of each procedure call and the EXCHANGE value in
	 * every SQL statement, so it must be assigned before either save method runs.
	 */
	public String exchangeCode = null;
	/**
	 * Used only as the EXCHANGECODE column when saveExchangeMaster inserts a new row. The UPDATE
	 * path never changes that column.
	 */
	public String market = null;
	public int decimalFactor = 1;
	public ClientStats snapshot = null;

	/**
	 * Writes exchange-wide counters for exchangeCode. The parsed stats date and time is the
	 * timestamp it stores: parameter 3 of the procedure, or the three date columns on insert and
	 * Last_Active_Date on update.
	 */
	private final void saveExchangeMaster(ClientStats stats) {
		// The whole body is skipped silently unless lastErrorCode matches one of these three
		// values. saveMarketData applies the same gate.
		if (ServerConfig.lastErrorCode == ServerConfig.codeLength
				|| ServerConfig.lastErrorCode == ServerConfig.codeOffset
				|| ServerConfig.lastErrorCode == ServerConfig.seedValue) {
			int errorCode = 0;
			ResultSet rsProc = null;
			PreparedStatement pStmt = null;
			DbConnector dbConn = AppConfig.getInstance().getListener()
					.getDbConnection();
			CallableStatement dbStmt = null;
			// This parseTimestamp call only tests for 0, which aborts after logging. Each later
			// bind calls it again with the same date and time.
			if (parseTimestamp(stats.date, stats.time) == 0L) {
				LogManager.logServer("<EDS> LastActiveDate Not Updated 2 Ex:"
						+ exchangeCode + " Date:" + stats.date
						+ " Time:" + stats.time);
				return;
			}
			try {
				// Both procedure branches bind ten values in this order: exchange, market status,
				// timestamp, trades, ups, downs, no-change, symbols traded, volume,
				// averageRating(). Changing a procedure signature means editing both branches.
				if (!ServerConfig.encryptionEnabled) {
					//
					// If encryption is not enabled
					//
					if (ServerConfig.billingEnabled) {
						dbStmt = dbConn
								.prepareCall("{call SP_UPD_EXCHANGE_MASTER(?,?,?,?,?,?,?,?,?,?)}");
					} else {
						dbStmt = dbConn
								.prepareCall("{call ESP_UPDATE_EXCHANGE_MASTER(?,?,?,?,?,?,?,?,?,?)}");
					}
					dbStmt.setString(1, exchangeCode);
					dbStmt.setInt(2, stats.marketStatus);
					dbStmt.setTimestamp(3, new java.sql.Timestamp(
							parseTimestamp(stats.date, stats.time)));
					dbStmt.setInt(4, stats.noOfTrades);
					dbStmt.setInt(5, stats.noOfUps);
					dbStmt.setInt(6, stats.noOfDowns);
					dbStmt.setInt(7, stats.noOfNoChange);
					dbStmt.setInt(8, stats.symbolsTraded);
					dbStmt.setLong(9, stats.volume);
					dbStmt.setDouble(10, stats.averageRating());
					dbStmt.execute();
					dbStmt.close();
				} else if (ServerConfig.tracingEnabled) {
					//
					// If encryption is enabled and tracing is required
					//
					if (ServerConfig.billingEnabled) {
						dbStmt = dbConn
								.prepareCall("{call SP_UPD_EXCHANGE_MASTER(?,?,?,?,?,?,?,?,?,?)}");
					} else {
						dbStmt = dbConn
								.prepareCall("{call ESP_UPDATE_EXCHANGE_MASTER(?,?,?,?,?,?,?,?,?,?)}");
					}
					dbStmt.setString(1, exchangeCode);
					dbStmt.setInt(2, stats.marketStatus);
					dbStmt.setTimestamp(3, new java.sql.Timestamp(
							parseTimestamp(stats.date, stats.time)));
					dbStmt.setInt(4, stats.noOfTrades);
					dbStmt.setInt(5, stats.noOfUps);
					dbStmt.setInt(6, stats.noOfDowns);
					dbStmt.setInt(7, stats.noOfNoChange);
					dbStmt.setInt(8, stats.symbolsTraded);
					dbStmt.setLong(9, stats.volume);
					dbStmt.setDouble(10, stats.averageRating());
					dbStmt.execute();
					dbStmt.close();
				} else {
					//
					// If encryption is enabled and tracing is disabled
					//
					pStmt = dbConn
							.getConnection()
							.prepareStatement(
									"SELECT count(*) FROM ESP_EXCHANGEMASTER WHERE EXCHANGE=?");
					// If binding the exchange throws, the query is run against a single space
					// instead, so the count still completes.
					try {
						pStmt.setString(1, exchangeCode);
					} catch (Exception ex) {
						pStmt.setString(1, " ");
					}
					rsProc = pStmt.executeQuery();
					// count(*) returns one row, so errorCode ends up as the number of
					// ESP_EXCHANGEMASTER rows for this exchange. A value of 0 leads to the INSERT
					// and any other value to the UPDATE.
					while (rsProc.next()) {
						errorCode = rsProc.getInt(1);
					}
					try {
						rsProc.close();
						pStmt.close();
						pStmt = null;
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (errorCode == 0) {
						pStmt = dbConn
								.getConnection()
								.prepareStatement(
										"INSERT INTO ESP_EXCHANGEMASTER (EXCHANGE, EXCHANGECODE,  DESCRIPTION_1, DESCRIPTION_2, PRIMARY_CURRENCY, MARKETSTATUS, LAST_EOD_DATE, LAST_ACTIVE_DATE,  LAST_INIT_DATE, ISDEFAULTS, IS_ACTIVE, TIMEZONECODE, PATH, COUNTRY_CODE, PARAMETERS, NOOFUPS, NOOFDOWNS, NOOFNOCHANGE, VOLUME, TURNOVER, SYMBOLS_TRADED, NOOFTRADES)  VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?)");
						// Each bind has its own try so that a failure in one parameter is printed
						// and the remaining parameters are still bound.
						try {
							pStmt.setString(1, exchangeCode);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
							pStmt.setString(2, market);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
							// DESCRIPTION_1, DESCRIPTION_2 and PRIMARY_CURRENCY have no source in
							// ClientStats and are filled with a single space.
							pStmt.setString(3, " ");
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
							pStmt.setString(4, " ");
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
							pStmt.setString(5, " ");
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
							pStmt.setInt(6, stats.marketStatus);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
							// On first insert, LAST_EOD_DATE, LAST_ACTIVE_DATE and LAST_INIT_DATE
							// all receive the same parsed stats timestamp.
							pStmt.setTimestamp(7, new java.sql.Timestamp(
									parseTimestamp(stats.date,
											stats.time)));
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
							pStmt.setTimestamp(8, new java.sql.Timestamp(
									parseTimestamp(stats.date,
											stats.time)));
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
							pStmt.setTimestamp(9, new java.sql.Timestamp(
									parseTimestamp(stats.date,
											stats.time)));
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
							// Fixed values with no stats source: ISDEFAULTS and IS_ACTIVE are 1,
							// TIMEZONECODE is 0 and PATH is 1. COUNTRY_CODE and PARAMETERS below
							// get a single space.
							pStmt.setInt(10, 1);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
							pStmt.setInt(11, 1);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
							pStmt.setInt(12, 0);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
							pStmt.setInt(13, 1);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
							pStmt.setString(14, " ");
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
							pStmt.setString(15, " ");
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
							pStmt.setInt(16, stats.noOfUps);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
							pStmt.setInt(17, stats.noOfDowns);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
							pStmt.setInt(18, stats.noOfNoChange);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
							pStmt.setLong(19, stats.volume);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
							// averageRating() is stored in TURNOVER, here and in the UPDATE. This
							// matches the value passed as parameter 10 of the procedures.
							pStmt
									.setDouble(20, stats
											.averageRating());
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
							pStmt.setInt(21, stats.symbolsTraded);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
							pStmt.setInt(22, stats.noOfTrades);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						pStmt.executeUpdate();
						// An explicit commit is needed because this path writes through the raw
						// connection. The procedure branches issue no commit in this method.
						dbConn.getConnection().commit();
						try {
							pStmt.close();
							pStmt = null;
						} catch (Exception e) {
						}
					} else {
						// The UPDATE changes only status, Last_Active_Date and the counters.
						// Descriptions, flags and the EOD and init dates set at insert are left as
						// they were.
						pStmt = dbConn
								.getConnection()
								.prepareStatement(
										"UPDATE ESP_EXCHANGEMASTER SET marketstatus=?, Last_Active_Date=?, SYMBOLS_TRADED=?, TURNOVER=?, VOLUME=?, NOOFNOCHANGE=?, NOOFDOWNS=?, NOOFUPS=?, NOOFTRADES=?  WHERE EXCHANGE =?");
						pStmt.setInt(1, stats.marketStatus);
						pStmt.setTimestamp(2, new java.sql.Timestamp(
								parseTimestamp(stats.date,
										stats.time)));
						pStmt.setInt(3, stats.symbolsTraded);
						pStmt.setDouble(4, stats
								.averageRating());
						pStmt.setLong(5, stats.volume);
						pStmt.setInt(6, stats.noOfNoChange);
						pStmt.setInt(7, stats.noOfDowns);
						pStmt.setInt(8, stats.noOfUps);
						pStmt.setInt(9, stats.noOfTrades);
						pStmt.setString(10, exchangeCode);
						pStmt.executeUpdate();
						dbConn.getConnection().commit();
						try {
							pStmt.close();
							pStmt = null;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				// Closes whatever the paths above left open. The inner paths set pStmt to null
				// after their own close, so it is not closed a second time here.
				try {
					if (rsProc != null) {
						rsProc.close();
					}
					if (dbStmt != null) {
						dbStmt.close();
					}
					if (pStmt != null) {
						pStmt.close();
					}
				} catch (SQLException ex) {
					ex.printStackTrace();
				}
				dbConn = null;
				dbStmt = null;
				pStmt = null;
				rsProc = null;
			}
		}
	}

	/**
	 * Writes per-market counters for the pair exchangeCode and stats.marketCode. Unlike
	 * saveExchangeMaster, it does not parse or check the stats date and time. The SQL path stamps
	 * LAST_UPDATED with the current clock instead.
	 */
	private final void saveMarketData(ClientStats stats) {
		int errorCode = 0;
		ResultSet rsProc = null;
		PreparedStatement pStmt = null;
		if (ServerConfig.lastErrorCode == ServerConfig.codeLength
				|| ServerConfig.lastErrorCode == ServerConfig.codeOffset
				|| ServerConfig.lastErrorCode == ServerConfig.seedValue) {
			DbConnector dbConn = AppConfig.getInstance().getListener()
					.getDbConnection();
			CallableStatement dbStmt = null;
			try {
				if (!ServerConfig.encryptionEnabled) {
					//
					// If encryption is not enabled
					//
					if (ServerConfig.billingEnabled) {
						dbStmt = dbConn
								.prepareCall("{call SP_UPD_MARKET_DATA(?,?,?,?,?,?,?,?,?,?)}");
					} else {
						dbStmt = dbConn
								.prepareCall("{call ESP_UPDATE_MARKET_DATA(?,?,?,?,?,?,?,?,?,?)}");
					}
					// In this procedure the second value is stats.marketCode and no timestamp is
					// passed. The remaining values follow the same order as the exchange
					// procedure.
					dbStmt.setString(1, exchangeCode);
					dbStmt.setString(2, stats.marketCode);
					dbStmt.setInt(3, stats.marketStatus);
					dbStmt.setInt(4, stats.noOfTrades);
					dbStmt.setInt(5, stats.noOfUps);
					dbStmt.setInt(6, stats.noOfDowns);
					dbStmt.setInt(7, stats.noOfNoChange);
					dbStmt.setInt(8, stats.symbolsTraded);
					dbStmt.setLong(9, stats.volume);
					dbStmt.setDouble(10, stats.averageRating());
					dbStmt.execute();
					dbStmt.close();
					dbStmt = null;
				} else if (ServerConfig.tracingEnabled) {
					//
					// If encryption is enabled and tracing is required
					//
					if (ServerConfig.billingEnabled) {
						dbStmt = dbConn
								.prepareCall("{call SP_UPD_MARKET_DATA(?,?,?,?,?,?,?,?,?,?)}");
					} else {
						dbStmt = dbConn
								.prepareCall("{call ESP_UPDATE_MARKET_DATA(?,?,?,?,?,?,?,?,?,?)}");
					}

					dbStmt.setString(1, exchangeCode);
					dbStmt.setString(2, stats.marketCode);
					dbStmt.setInt(3, stats.marketStatus);
					dbStmt.setInt(4, stats.noOfTrades);
					dbStmt.setInt(5, stats.noOfUps);
					dbStmt.setInt(6, stats.noOfDowns);
					dbStmt.setInt(7, stats.noOfNoChange);
					dbStmt.setInt(8, stats.symbolsTraded);
					dbStmt.setLong(9, stats.volume);
					dbStmt.setDouble(10, stats.averageRating());
					dbStmt.execute();
					dbStmt.close();
					dbStmt = null;
				} else {
					//
					// If encryption is enabled and tracing is disabled
					//
					pStmt = dbConn
							.getConnection()
							.prepareStatement(
									"SELECT count(*) FROM ESP_MARKETS WHERE EXCHANGE=? AND MARKET_CODE=?");
					// If either key fails to bind, a single space is used in its place so the
					// count can still run.
					try {
						pStmt.setString(1, exchangeCode);
					} catch (Exception ex) {
						pStmt.setString(1, " ");
					}
					try {
						pStmt.setString(2, stats.marketCode);
					} catch (Exception ex) {
						pStmt.setString(2, " ");
					}
					rsProc = pStmt.executeQuery();
					// A count of 0 for this exchange and market pair leads to the INSERT, and
					// anything else to the UPDATE. For example, the first save for a new
					// marketCode inserts a row and the next save updates it.
					while (rsProc.next()) {
						errorCode = rsProc.getInt(1);
					}
					try {
						rsProc.close();
						pStmt.close();
						pStmt = null;
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (errorCode == 0) {
						pStmt = dbConn
								.getConnection()
								.prepareStatement(
										"INSERT INTO ESP_MARKETS (EXCHANGE, MARKET_CODE,  DESCRIPTION_1, DESCRIPTION_2, MARKETSTATUS, NOOFTRADES, NOOFUPS, NOOFDOWNS, NOOFNOCHANGE, SYMBOLS_TRADED, VOLUME, TURNOVER,  LAST_UPDATED)  VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?)");
						pStmt.setString(1, exchangeCode);
						pStmt.setString(2, stats.marketCode);
						// ClientStats carries no description, so marketCode fills both description
						// columns.
						pStmt.setString(3, stats.marketCode);
						pStmt.setString(4, stats.marketCode);
						pStmt.setInt(5, stats.marketStatus);
						pStmt.setInt(6, stats.noOfTrades);
						pStmt.setInt(7, stats.noOfUps);
						pStmt.setInt(8, stats.noOfDowns);
						pStmt.setInt(9, stats.noOfNoChange);
						pStmt.setInt(10, stats.symbolsTraded);
						pStmt.setLong(11, stats.volume);
						pStmt
								.setDouble(12, stats
										.averageRating());
						// If binding the current time throws, the epoch, Timestamp(0), is written
						// instead. A failure in that fallback bind goes to the outer catch.
						try {
							pStmt.setTimestamp(13,
									new java.sql.Timestamp(System
											.currentTimeMillis()));
						} catch (Exception ex) {
							pStmt.setTimestamp(13, new java.sql.Timestamp(0));
						}
						pStmt.executeUpdate();
						dbConn.getConnection().commit();
						try {
							pStmt.close();
							pStmt = null;
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					} else {
						// The UPDATE refreshes status, counters and LAST_UPDATED and leaves the
						// descriptions from the insert unchanged.
						pStmt = dbConn
								.getConnection()
								.prepareStatement(
										"UPDATE ESP_MARKETS SET MARKETSTATUS=?, SYMBOLS_TRADED=?, TURNOVER=?, VOLUME=?, NOOFNOCHANGE=?, NOOFDOWNS=?, NOOFUPS=?, NOOFTRADES=?, LAST_UPDATED=?  WHERE EXCHANGE =? AND MARKET_CODE=?");
						pStmt.setInt(1, stats.marketStatus);
						pStmt.setInt(2, stats.symbolsTraded);
						pStmt.setDouble(3, stats
								.averageRating());
						pStmt.setLong(4, stats.volume);
						pStmt.setInt(5, stats.noOfNoChange);
						pStmt.setInt(6, stats.noOfDowns);
						pStmt.setInt(7, stats.noOfUps);
						pStmt.setInt(8, stats.noOfTrades);
						try {
							pStmt.setTimestamp(9,
									new java.sql.Timestamp(System
											.currentTimeMillis()));
						} catch (Exception ex) {
							pStmt.setTimestamp(9, new java.sql.Timestamp(0));
						}
						pStmt.setString(10, exchangeCode);
						pStmt.setString(11, stats.marketCode);
						pStmt.executeUpdate();
						// The commit covers only this UPDATE, because the count query before it is
						// read-only.
						dbConn.getConnection().commit();
						try {
							pStmt.close();
							pStmt = null;
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

				}
			} catch (Exception ex) {
				// As in saveExchangeMaster, any error is printed and swallowed, and nothing is
				// rolled back.
				ex.printStackTrace();
			} finally {
				try {
					if (rsProc != null) {
						rsProc.close();
					}
					if (dbStmt != null) {
						dbStmt.close();
					}
					if (pStmt != null) {
						pStmt.close();
					}
				} catch (SQLException ex) {
					ex.printStackTrace();
				}
				dbConn = null;
				dbStmt = null;
				pStmt = null;
				rsProc = null;
			}

		}
	}

}
