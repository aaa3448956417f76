/*
 * Writes one quote's market snapshot for this object's exchange into the database, choosing among
 * three write paths by static ServerConfig flags. With encryptionEnabled off, a 65-parameter
 * stored procedure call is bound, including the trend letter and the band values, and executed.
 * Otherwise, with tracingEnabled on, the same procedure is bound with a fixed trend marker and no
 * band values. Otherwise existing rows are counted and a plain INSERT or UPDATE is run on
 * ESP_TODAYS_SNAPSHOTS and committed. Every path clamps negative or infinite readings before
 * binding, and exchangeCode and snapshot must be set before a save.
 */
package unnamed;
import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Hashtable;

/**
 * Pairs an exchange code with the snapshot record whose date stamps every quote saved through this
 * object; saveSnapshot reads both fields on each call.
 */
public class ExchangeDataStore2 implements Serializable {
          /**
           * Bound as the first procedure parameter and as the EXCHANGECODE key on the table path;
           * the single-space fallback there applies only when binding throws, not when this is
           * null.
           */
          public String         exchangeCode = null;
        /**
         * Its date is combined with each quote's note to build the trade time, so it must be
         * assigned before saveSnapshot runs; if it is null, the call and update paths throw into
         * the outer catch and write nothing, while the insert path stores the epoch instead.
         */
        public CodedRecord    snapshot = null;

  private SimpleDateFormat timeFormat;
  private Hashtable<String, StockQuote> stocks;

 /**
  * Binds one StockQuote to whichever write path the ServerConfig flags select and runs it. It
  * returns nothing, and every exception is printed and swallowed, so a caller cannot tell whether
  * the row was written. Statement handles are locals, closed on the normal path and closed again
  * in finally if they are still set.
  */
 private final void saveSnapshot(StockQuote q) {
     // The connector comes from the application-wide singleton; every statement below is prepared
     // on this one connector and its connection.
     DbConnector dbConnector = AppConfig.getInstance().getListener().getDbConnector();
   CallableStatement stmt = null;
    ResultSet rs=null;
		PreparedStatement pstmt =null;
		// Holds the row count from the lookup query on the table path; zero selects INSERT and
		// anything else selects UPDATE.
		int rowcn=0;

    try {
        // Only this path, taken when encryptionEnabled is false, binds the band values at indexes
        // 60 to 65 and the real trend letter.
        if (ServerConfig.encryptionEnabled==false) {
         // loadBalancing only picks the procedure name; both calls declare 65 placeholders, so the
         // positional bindings below serve either procedure.
         if(ServerConfig.loadBalancing) {
           stmt = dbConnector.prepareCall("{call SP_INS_UPD_SNAPSHOTS(?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?)}");
         }
         else {
           stmt = dbConnector.prepareCall("{call ESP_INSERT_UPDATE_SNAPSHOTS(?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?)}");
         }
          // Parameters are bound strictly by position, so adding or moving a value means
          // renumbering every later index and matching the procedure's parameter list.
          stmt.setString(1, exchangeCode);

          stmt.setString(2, q.name);
          // Parameter 3 is always bound as SQL NULL, on every path that has it.
          stmt.setString(3, null);
          // The sign test reads the raw field, but the bound value comes from the getter; for
          // example price -1 binds 0, while price 12.5 binds whatever getPrice() returns.
          if (q.price < 0)
            stmt.setDouble(4, 0D);
          else
            stmt.setDouble(4, q.getPrice());

          if (q.volume < 0)
            stmt.setLong(5, 0);
          else
            stmt.setLong(5, q.volume);

          // Parameter 6 is always zero on every path.
          stmt.setInt(6,0);

          // The trade time comes from parseDateTime applied to the snapshot's date and the quote's
          // note, wrapped as a JDBC Timestamp of epoch milliseconds.
          stmt.setTimestamp(7, new Timestamp(parseDateTime(this.snapshot.date, q.note)));

          if (q.lastPrice < 0)
            stmt.setDouble(8, 0D);
          else
            stmt.setDouble(8, q.getLastPrice());
          
          if (q.tradeCount < 0)
            stmt.setLong(9, 0);
          else
            stmt.setLong(9, q.tradeCount);

          // Only the chars 'U' and 'D' pass through; any other trend value, including the zero
          // char, is stored as "N".
          if (q.trend == 'U')
        	  stmt.setString(10, "U");
          else if (q.trend == 'D')
        	  stmt.setString(10, "D"); 
          else
        	  stmt.setString(10, "N"); 
          
          if (q.quantity < 0)
            stmt.setInt(11, 0);
          else
            stmt.setInt(11, q.quantity);
          
          // Best bid and best ask fall back to 0 when negative, so a stored 0 can mean either a
          // real zero or a missing quote.
          if (q.bestBid < 0)
            stmt.setDouble(12, 0D);
          else
            stmt.setDouble(12, q.getBestBid());
          
          if (q.bestAsk < 0)
            stmt.setDouble(13, 0D);
          else
            stmt.setDouble(13, q.getBestAsk());

          // Unlike the fields around it, change is only guarded against positive infinity, so a
          // negative change is bound as is; negative infinity and NaN also pass, since neither
          // equals POSITIVE_INFINITY.
          if (q.change == Double.POSITIVE_INFINITY)
            stmt.setDouble(14, 0D);
          else
            stmt.setDouble(14, q.getChange());

          if (q.changePercent == Double.POSITIVE_INFINITY)
            stmt.setDouble(15, 0D);
          else
            stmt.setDouble(15, q.getChangePercent());

          if (q.previousClose < 0)
            stmt.setDouble(16, 0D);
          else
            stmt.setDouble(16, q.getPreviousClose());

          // The sign test reads dayLow, but the bound value comes from getDayLowScaled.
          if (q.dayLow < 0)
            stmt.setDouble(17, 0D);
          else
            stmt.setDouble(17, q.getDayLowScaled());

          if (q.turnover < 0)
            stmt.setDouble(18, 0D);
          else
            stmt.setDouble(18, q.getTurnover());

          // lotSize is bound straight from the field, not through a getter.
          if (q.lotSize < 0)
            stmt.setDouble(19, 0D);
          else
            stmt.setDouble(19, q.lotSize);

          if (q.vwap < 0)
            stmt.setDouble(20, 0D);
          else
            stmt.setDouble(20, q.getVwap());

          if (q.bidVolume < 0)
            stmt.setDouble(21, 0D);
          else
            stmt.setDouble(21, q.getBidVolume());

          if (q.highestBid < 0)
            stmt.setDouble(22, 0D);
          else
            stmt.setDouble(22, q.getHighestBid());

            // Parameters 23 and 25 are always the epoch, because new Timestamp(0) is zero
            // milliseconds after 1970-01-01T00:00:00Z.
            stmt.setTimestamp(23, new Timestamp(0));

          if (q.lowestAsk < 0)
            stmt.setDouble(24, 0D);
          else
            stmt.setDouble(24, q.getLowestAsk());

            stmt.setTimestamp(25, new Timestamp(0));

            // Parameter 26 is always false and parameter 51 always true, on every path.
            stmt.setBoolean(26, false);

            // Open and close prices, and the bid and ask values after them, are bound with no
            // clamp, so negatives reach the database.
            stmt.setDouble(27, q.getOpenPrice());
            stmt.setDouble(28, q.getClosePrice());

          stmt.setDouble(29, q.getBidValue());
          stmt.setDouble(30, q.getAskValue());


          if (q.averageBid < 0)
            stmt.setDouble(31, 0D);
          else
            stmt.setDouble(31, q.getAverageBid());

          if (q.sequence < 0)
            stmt.setLong(32, 0);
          else
            stmt.setLong(32, q.sequence);



          if (q.bookValue < 0)
            stmt.setDouble(33, 0D);
          else
            stmt.setDouble(33, q.getBookValue());

          if (q.depthLevel < 0)
            stmt.setLong(34, 0);
          else
            stmt.setLong(34, q.depthLevel);

          if (q.bidCount < 0)
            stmt.setInt(35, 0);
          else
            stmt.setInt(35, q.bidCount);

          if (q.askCount < 0)
            stmt.setInt(36, 0);
          else
            stmt.setInt(36, q.askCount);

          if (q.bidQuantity < 0)
            stmt.setLong(37,  0);
          else
            stmt.setLong(37, q.bidQuantity);

          if (q.askQuantity < 0)
            stmt.setLong(38,  0);
          else
            stmt.setLong(38, q.askQuantity);

          if (q.bidTurnover < 0)
            stmt.setDouble(39, 0D);
          else
            stmt.setDouble(39, q.getBidTurnover());

          if (q.askTurnover < 0)
            stmt.setDouble(40, 0D);
          else
            stmt.setDouble(40, q.getAskTurnover());

          if (q.bidVwap < 0)
            stmt.setDouble(41, 0D);
          else
            stmt.setDouble(41, q.getBidVwap());

          if (q.askVwap < 0)
            stmt.setDouble(42, 0D);
          else
            stmt.setDouble(42, q.getAskVwap());

          // An infinite bid/ask ratio is sent as -1, not 0; for example +Infinity binds -1.0 while
          // 0.75 binds 0.75. Other negatives are not clamped.
          if (q.bidAskRatio == Double.POSITIVE_INFINITY)
              stmt.setDouble(43, -1D);
            else
              stmt.setDouble(43, q.bidAskRatio);

          if (q.priceA < 0)
            stmt.setDouble(44, 0D);
          else
            stmt.setDouble(44, q.getPriceA());

		  if (q.priceB < 0)
            stmt.setDouble(45, 0D);
          else
            stmt.setDouble(45, q.getPriceB());

		  if (q.priceC < 0)
            stmt.setDouble(46, 0D);
          else
            stmt.setDouble(46, q.getPriceC());

		  if (q.priceD < 0)
            stmt.setDouble(47, 0D);
          else
            stmt.setDouble(47, q.getPriceD());
		  if (q.dayHigh < 0)
            stmt.setDouble(48, 0D);
          else
            stmt.setDouble(48, q.getDayHigh());
          // Parameter 49 is parsed from the quote's tag; if parseDate throws here, the whole save
          // ends in the outer catch, whereas the insert path stores the epoch instead.
          stmt.setTimestamp(49, new Timestamp(parseDate(q.tag)));

		  if (q.highPrice < 0)
            stmt.setDouble(50, 0D);
          else
            stmt.setDouble(50, q.getHighPrice());


		  stmt.setBoolean(51, true);

		  // pendingTotal, memo, limitCount, status and comment are bound without any range or null
		  // check.
		  stmt.setLong(52, q.pendingTotal);

          if (q.weight < 0)
            stmt.setDouble(53, 0D);
          else
            stmt.setDouble(53, q.getWeight());

		  if (q.ytdChange < 0)
            stmt.setDouble(54, 0D);
          else
            stmt.setDouble(54, q.getYtdChange());

          if (q.limitPrice < 0)
            stmt.setDouble(55, 0D);
          else
            stmt.setDouble(55, q.getLimitPrice());

		  stmt.setString(56, q.memo);
		  stmt.setInt(57, q.limitCount);
		  stmt.setByte(58, q.status);
		  stmt.setString(59, q.comment);

                    // Each band getter has its own try, so a getter that throws binds 0 for just
                    // that index and the remaining band values are still bound.
                    try {
                        stmt.setInt(60, q.getBandCount());
                    }
                    catch(Exception e) {
                        stmt.setInt(60, 0);
                    }
                    try {
                        stmt.setDouble(61, q.getBandAverage());
                    }
                    catch(Exception e) {
                        stmt.setDouble(61, 0);
                    }
                    try {
                        stmt.setLong(62, q.getBandVolume());
                    }
                    catch(Exception e) {
                        stmt.setLong(62, 0);
                    }
                    try {
                        stmt.setInt(63, q.getBandTrades());
                    }
                    catch(Exception e) {
                        stmt.setInt(63, 0);
                    }
                    try {
                        stmt.setDouble(64, q.getBandValue());
                    }
                    catch(Exception e) {
                        stmt.setDouble(64, 0);
                    }
                    try {
                        stmt.setLong(65, q.getBandDeals());
                    }
                    catch(Exception e) {
                        stmt.setLong(65, 0);
                    }

		  // No commit follows the call, so whether the write persists depends on the connection's
		  // auto-commit setting or on the procedure itself.
		  stmt.execute();
          stmt.close();
          // Nulling stmt keeps the finally block from closing it a second time.
          stmt = null;
        }

      else if (ServerConfig.tracingEnabled) {
        // As on the first path, loadBalancing only chooses which of the two procedure names is
        // called.
        if(ServerConfig.loadBalancing) {
          stmt = dbConnector.prepareCall("{call SP_INS_UPD_SNAPSHOTS(?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?)}");
        }
        else {
          stmt = dbConnector.prepareCall("{call ESP_INSERT_UPDATE_SNAPSHOTS(?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?,?,?,?,?,?, "
          + "?,?,?,?,?)}");
        }
          // Bindings here repeat the first path index for index, except that the trend at 10 is
          // fixed and the band values are not bound.
          stmt.setString(1, exchangeCode);

          stmt.setString(2, q.name);
          stmt.setString(3, null);
          if (q.price < 0)
            stmt.setDouble(4, 0D);
          else
            stmt.setDouble(4, q.getPrice());

          if (q.volume < 0)
            stmt.setLong(5, 0);
          else
            stmt.setLong(5, q.volume);

          stmt.setInt(6,0);

          // Same trade-time rule as the first path: a failure from parseDateTime or a null
          // snapshot abandons the save.
          stmt.setTimestamp(7, new Timestamp(parseDateTime(this.snapshot.date, q.note)));

          if (q.lastPrice < 0)
            stmt.setDouble(8, 0D);
          else
            stmt.setDouble(8, q.getLastPrice());

          if (q.tradeCount < 0)
            stmt.setLong(9, 0);
          else
            stmt.setLong(9, q.tradeCount);

          // On this path the trend is always "*" instead of U, D or N.
          stmt.setString(10, "*");
                
          if (q.quantity < 0)
            stmt.setInt(11, 0);
          else
            stmt.setInt(11, q.quantity);

          if (q.bestBid < 0)
            stmt.setDouble(12, 0D);
          else
            stmt.setDouble(12, q.getBestBid());

          if (q.bestAsk < 0)
            stmt.setDouble(13, 0D);
          else
            stmt.setDouble(13, q.getBestAsk());

          if (q.change == Double.POSITIVE_INFINITY)
            stmt.setDouble(14, 0D);
          else
            stmt.setDouble(14, q.getChange());

          if (q.changePercent == Double.POSITIVE_INFINITY)
            stmt.setDouble(15, 0D);
          else
            stmt.setDouble(15, q.getChangePercent());

          if (q.previousClose < 0)
            stmt.setDouble(16, 0D);
          else
            stmt.setDouble(16, q.getPreviousClose());

          if (q.dayLow < 0)
            stmt.setDouble(17, 0D);
          else
            stmt.setDouble(17, q.getDayLowScaled());

          if (q.turnover < 0)
            stmt.setDouble(18, 0D);
          else
            stmt.setDouble(18, q.getTurnover());

          if (q.lotSize < 0)
            stmt.setDouble(19, 0D);
          else
            stmt.setDouble(19, q.lotSize);

          if (q.vwap < 0)
            stmt.setDouble(20, 0D);
          else
            stmt.setDouble(20, q.getVwap());

          if (q.bidVolume < 0)
            stmt.setDouble(21, 0D);
          else
            stmt.setDouble(21, q.getBidVolume());

          if (q.highestBid < 0)
            stmt.setDouble(22, 0D);
          else
            stmt.setDouble(22, q.getHighestBid());

            stmt.setTimestamp(23, new Timestamp(0));

          if (q.lowestAsk < 0)
            stmt.setDouble(24, 0D);
          else
            stmt.setDouble(24, q.getLowestAsk());

            stmt.setTimestamp(25, new Timestamp(0));

            stmt.setBoolean(26, false);

            stmt.setDouble(27, q.getOpenPrice());
            stmt.setDouble(28, q.getClosePrice());

          stmt.setDouble(29, q.getBidValue());
          stmt.setDouble(30, q.getAskValue());


          if (q.averageBid < 0)
            stmt.setDouble(31, 0D);
          else
            stmt.setDouble(31, q.getAverageBid());

          if (q.sequence < 0)
            stmt.setLong(32, 0);
          else
            stmt.setLong(32, q.sequence);


          if (q.bookValue < 0)
            stmt.setDouble(33, 0D);
          else
            stmt.setDouble(33, q.getBookValue());

          if (q.depthLevel < 0)
            stmt.setLong(34, 0);
          else
            stmt.setLong(34, q.depthLevel);

          if (q.bidCount < 0)
            stmt.setInt(35, 0);
          else
            stmt.setInt(35, q.bidCount);

          if (q.askCount < 0)
            stmt.setInt(36, 0);
          else
            stmt.setInt(36, q.askCount);

          if (q.bidQuantity < 0)
            stmt.setLong(37,  0);
          else
            stmt.setLong(37, q.bidQuantity);

          if (q.askQuantity < 0)
            stmt.setLong(38,  0);
          else
            stmt.setLong(38, q.askQuantity);

          if (q.bidTurnover < 0)
            stmt.setDouble(39, 0D);
          else
            stmt.setDouble(39, q.getBidTurnover());

          if (q.askTurnover < 0)
            stmt.setDouble(40, 0D);
          else
            stmt.setDouble(40, q.getAskTurnover());

          if (q.bidVwap < 0)
            stmt.setDouble(41, 0D);
          else
            stmt.setDouble(41, q.getBidVwap());

          if (q.askVwap < 0)
            stmt.setDouble(42, 0D);
          else
            stmt.setDouble(42, q.getAskVwap());

          if (q.bidAskRatio == Double.POSITIVE_INFINITY)
              stmt.setDouble(43, -1D);
            else
              stmt.setDouble(43, q.bidAskRatio);

          if (q.priceA < 0)
            stmt.setDouble(44, 0D);
          else
            stmt.setDouble(44, q.getPriceA());

		  if (q.priceB < 0)
            stmt.setDouble(45, 0D);
          else
            stmt.setDouble(45, q.getPriceB());

		  if (q.priceC < 0)
			stmt.setDouble(46, 0D);
		  else
			stmt.setDouble(46, q.getPriceC());

		  if (q.priceD < 0)
			stmt.setDouble(47, 0D);
		  else
			stmt.setDouble(47, q.getPriceD());
		  if (q.dayHigh < 0)
			stmt.setDouble(48, 0D);
		  else
			stmt.setDouble(48, q.getDayHigh());
		  stmt.setTimestamp(49, new Timestamp(parseDate(q.tag)));

		  if (q.highPrice < 0)
			stmt.setDouble(50, 0D);
		  else
			stmt.setDouble(50, q.getHighPrice());

		  stmt.setBoolean(51, true);

		  stmt.setLong(52, q.pendingTotal);

          if (q.weight < 0)
            stmt.setDouble(53, 0D);
          else
            stmt.setDouble(53, q.getWeight());

		  if (q.ytdChange < 0)
            stmt.setDouble(54, 0D);
          else
            stmt.setDouble(54, q.getYtdChange());

          if (q.limitPrice < 0)
            stmt.setDouble(55, 0D);
          else
            stmt.setDouble(55, q.getLimitPrice());

		  stmt.setString(56, q.memo);
		  stmt.setInt(57, q.limitCount);
		  stmt.setByte(58, q.status);
		  stmt.setString(59, q.comment);

		  // Executed without a commit, like the first path, and then nulled so finally skips it.
		  stmt.execute();
          stmt.close();
          stmt = null;
        }

        else {
			// Count existing rows to decide between insert and update
			pstmt =dbConnector.getConnection().prepareStatement("SELECT count(*) FROM ESP_TODAYS_SNAPSHOTS WHERE EXCHANGECODE=? AND SYMBOL=?");
			
			// If binding throws, a single space is bound instead, so the lookup matches rows keyed
			// by " " rather than failing.
			try{
			  pstmt.setString(1,exchangeCode);
			}
			catch(Exception e){
			  pstmt.setString(1," ");
			}
			try{
			  pstmt.setString(2,q.name);
			}
			catch(Exception e){
			  pstmt.setString(2," ");
			}
			rs= pstmt.executeQuery();
			// count(*) returns one row, so the loop leaves rowcn at that count; if two rows
			// already exist, rowcn is 2 and the UPDATE below rewrites both.
			while (rs.next()) {
			   rowcn=rs.getInt(1);
			}
			// pstmt is nulled so it can be reassigned below; rs is left set, so finally closes it
			// once more.
			try{
			   rs.close();
			   pstmt.close();
			   pstmt = null;
			}catch(Exception e){
			  e.printStackTrace();
			}

			// Zero means this exchange has no row yet for the symbol, so a full row is inserted;
			// otherwise the existing row is updated in place.
			if(rowcn==0){

					// The 60 listed columns pair with the placeholders purely by position, so the
					// column list and the setter indexes must change together.
					pstmt = dbConnector.getConnection().prepareStatement("INSERT INTO ESP_TODAYS_SNAPSHOTS (EXCHANGECODE, SYMBOL, SYMBOLSTATUS, "
					+ "TURNOVER, VOLUME, ASSETCLASS, LASTTRADETIME, LASTTRADEPRICE, LASTTRADEQUANTITY, TRADETICK, NOOFTRADES, HIGH, LOW, "
					+ "CHANGE, PERCENTCHANGED, PREVIOUSCLOSED, TODAYSOPEN, VWAP, AVGVOLUME, MINPRICE, MAXPRICE, HIGHPRICEOF52WEEKS, HIGHPRICEOF52WEEKSDATE, "
					+ "LOWPRICEOF52WEEKS, LOWPRICEOF52WEEKSDATE, IS52WEEKSCONSISTSOFLASTTRADE, PER, PBR, MARKETCAP, YIELD, BESTASKPRICE, BESTASKQUANTITY, "
					+ "BESTBIDPRICE, BESTBIDQUANTITY, NOOFBIDS, NOOFASKS, TOTALBIDQTY, TOTALASKQTY, HIGHASK, LOWBID, LASTASKPRICE, LASTBIDPRICE, BIDASKRATIO, "
					+ "SIMPLEAVGASK, WEIGHTEDAVGASK, SIMPLEAVGBID, WEIGHTEDAVGBID, TODAYSCLOSED, LASTTRADEDDATE, LASTTRADEDPRICE, UPDATED, LASTSEQUENCENO, LASTUPDATEDTIME, REF_PRICE, "
					+ "STRIKEPRICE, OPENINTEREST, EXPIRYDATE, OPTIONTYPE, INSTRUMENTTYPE, EQUITYSYMBOL )"
						+ "  VALUES (?,?,?,?,?,?,?,?,?,?, "
						+ "?,?,?,?,?,?,?,?,?,?, "
						+ "?,?,?,?,?,?,?,?,?,?, "
						+ "?,?,?,?,?,?,?,?,?,?, "
						+ "?,?,?,?,?,?,?,?,?,?, "
						+ "?,?,?,?,?,?,?,?,?,?)");


                        // Uses the same single-space fallback as the lookup, so the inserted key
                        // matches what the count query searched for.
                        try{
                          pstmt.setString(1,exchangeCode);
                        }
                        catch(Exception e){
                          pstmt.setString(1," ");
                        }

			try{
			  pstmt.setString(2, q.name);
			}
			catch(Exception e){
			  pstmt.setString(2," ");
			}
			  // Parameter 3, the third listed column, is always NULL on insert and is left out of
			  // the UPDATE entirely.
			  pstmt.setString(3, null);
			  if (q.price < 0)
				pstmt.setDouble(4, 0D);
			  else
				pstmt.setDouble(4, q.getPrice());

			  if (q.volume < 0)
				pstmt.setLong(5, 0);
			  else
				pstmt.setLong(5, q.volume);

			  pstmt.setInt(6,0);

                // Here a failure building the trade time stores the epoch instead of aborting the
                // insert.
                try{
                    pstmt.setTimestamp(7, new Timestamp(parseDateTime(this.snapshot.date, q.note)));
                  }
                  catch (Exception e){
                    pstmt.setTimestamp(7, new Timestamp(0));
                  }

			  if (q.lastPrice < 0)
				pstmt.setDouble(8, 0D);
			  else
				pstmt.setDouble(8, q.getLastPrice());

			  if (q.tradeCount < 0)
				pstmt.setLong(9, 0);
			  else
				pstmt.setLong(9, q.tradeCount);

                          // As on the tracing path, the trend is fixed to "*".
                          pstmt.setString(10, "*");
			  
			  if (q.quantity < 0)
				pstmt.setInt(11, 0);
			  else
				pstmt.setInt(11, q.quantity);

			  if (q.bestBid < 0)
				pstmt.setDouble(12, 0D);
			  else
				pstmt.setDouble(12, q.getBestBid());

			  if (q.bestAsk < 0)
				pstmt.setDouble(13, 0D);
			  else
				pstmt.setDouble(13, q.getBestAsk());

			  if (q.change == Double.POSITIVE_INFINITY)
				pstmt.setDouble(14, 0D);
			  else
				pstmt.setDouble(14, q.getChange());

			  if (q.changePercent == Double.POSITIVE_INFINITY)
				pstmt.setDouble(15, 0D);
			  else
				pstmt.setDouble(15, q.getChangePercent());

			  if (q.previousClose < 0)
				pstmt.setDouble(16, 0D);
			  else
				pstmt.setDouble(16, q.getPreviousClose());

			  if (q.dayLow < 0)
				pstmt.setDouble(17, 0D);
			  else
				pstmt.setDouble(17, q.getDayLowScaled());

			  if (q.turnover < 0)
				pstmt.setDouble(18, 0D);
			  else
				pstmt.setDouble(18, q.getTurnover());

			  if (q.lotSize < 0)
				pstmt.setDouble(19, 0D);
			  else
				pstmt.setDouble(19, q.lotSize);

			  if (q.vwap < 0)
				pstmt.setDouble(20, 0D);
			  else
				pstmt.setDouble(20, q.getVwap());

			  if (q.bidVolume < 0)
				pstmt.setDouble(21, 0D);
			  else
				pstmt.setDouble(21, q.getBidVolume());

			  if (q.highestBid < 0)
				pstmt.setDouble(22, 0D);
			  else
				pstmt.setDouble(22, q.getHighestBid());

				pstmt.setTimestamp(23, new Timestamp(0));

			  if (q.lowestAsk < 0)
				pstmt.setDouble(24, 0D);
			  else
				pstmt.setDouble(24, q.getLowestAsk());

				pstmt.setTimestamp(25, new Timestamp(0));

				pstmt.setBoolean(26, false);

				pstmt.setDouble(27, q.getOpenPrice());
				pstmt.setDouble(28, q.getClosePrice());

			  pstmt.setDouble(29, q.getBidValue());
			  pstmt.setDouble(30, q.getAskValue());


			  if (q.averageBid < 0)
				pstmt.setDouble(31, 0D);
			  else
				pstmt.setDouble(31, q.getAverageBid());

			  if (q.sequence < 0)
				pstmt.setLong(32, 0);
			  else
				pstmt.setLong(32, q.sequence);



			  if (q.bookValue < 0)
				pstmt.setDouble(33, 0D);
			  else
				pstmt.setDouble(33, q.getBookValue());

			  if (q.depthLevel < 0)
				pstmt.setLong(34, 0);
			  else
				pstmt.setLong(34, q.depthLevel);

			  if (q.bidCount < 0)
				pstmt.setInt(35, 0);
			  else
				pstmt.setInt(35, q.bidCount);

			  if (q.askCount < 0)
				pstmt.setInt(36, 0);
			  else
				pstmt.setInt(36, q.askCount);

			  if (q.bidQuantity < 0)
				pstmt.setLong(37,  0);
			  else
				pstmt.setLong(37, q.bidQuantity);

			  if (q.askQuantity < 0)
				pstmt.setLong(38,  0);
			  else
				pstmt.setLong(38, q.askQuantity);

			  if (q.bidTurnover < 0)
				pstmt.setDouble(39, 0D);
			  else
				pstmt.setDouble(39, q.getBidTurnover());

			  if (q.askTurnover < 0)
				pstmt.setDouble(40, 0D);
			  else
				pstmt.setDouble(40, q.getAskTurnover());

			  if (q.bidVwap < 0)
				pstmt.setDouble(41, 0D);
			  else
				pstmt.setDouble(41, q.getBidVwap());

			  if (q.askVwap < 0)
				pstmt.setDouble(42, 0D);
			  else
				pstmt.setDouble(42, q.getAskVwap());

			  if (q.bidAskRatio == Double.POSITIVE_INFINITY)
				  pstmt.setDouble(43, -1D);
				else
				  pstmt.setDouble(43, q.bidAskRatio);

			  if (q.priceA < 0)
				pstmt.setDouble(44, 0D);
			  else
				pstmt.setDouble(44, q.getPriceA());

			  if (q.priceB < 0)
				pstmt.setDouble(45, 0D);
			  else
				pstmt.setDouble(45, q.getPriceB());

			  if (q.priceC < 0)
				pstmt.setDouble(46, 0D);
			  else
				pstmt.setDouble(46, q.getPriceC());

			  if (q.priceD < 0)
				pstmt.setDouble(47, 0D);
			  else
				pstmt.setDouble(47, q.getPriceD());
			  if (q.dayHigh < 0)
				pstmt.setDouble(48, 0D);
			  else
				pstmt.setDouble(48, q.getDayHigh());

			  // Same epoch fallback for the date parsed from the tag.
			  try{
				   pstmt.setTimestamp(49, new Timestamp(parseDate(q.tag)));
			   }
			  catch (Exception e){
				  pstmt.setTimestamp(49, new Timestamp(0));
			   }

			  if (q.highPrice < 0)
				pstmt.setDouble(50, 0D);
			  else
				pstmt.setDouble(50, q.getHighPrice());


			  pstmt.setBoolean(51, true);

			  pstmt.setLong(52, q.pendingTotal);
			  
                          // Parameter 53 stamps the row with the server clock at insert time. The
                          // procedure paths have no such value, which is why weight, ytdChange,
                          // limitPrice, memo, limitCount, status and comment sit one index later
                          // here (54 to 60) than there (53 to 59).
                          try{
				   pstmt.setTimestamp(53, new Timestamp (System.currentTimeMillis()));
			   }
			  catch (Exception e){
				  pstmt.setTimestamp(53, new Timestamp(0));
			   }
 
			  if (q.weight < 0)
				pstmt.setDouble(54, 0D);
			  else
				pstmt.setDouble(54, q.getWeight());

			  if (q.ytdChange < 0)
				pstmt.setDouble(55, 0D);
			  else
				pstmt.setDouble(55, q.getYtdChange());

			  if (q.limitPrice < 0)
				pstmt.setDouble(56, 0D);
			  else
				pstmt.setDouble(56, q.getLimitPrice());

			  pstmt.setString(57, q.memo);
			  pstmt.setInt(58, q.limitCount);
			  pstmt.setByte(59, q.status);
			  pstmt.setString(60, q.comment);

			  // The insert is committed at once on the connector's connection, which commits all
			  // work pending on that connection.
			  pstmt.executeUpdate();

			  (dbConnector.getConnection()).commit();
			   // A failure while closing is ignored here without being printed.
			   try{
			   pstmt.close();
			   pstmt = null;
			}catch(Exception e){

			}

		}

        else {
          // The SET list has 57 placeholders and the WHERE key two more, 59 in all. Each SET index
          // is the insert index minus 3, since the exchange code and symbol move to the end and
          // parameter 3 drops out; for example price moves from 4 to 1 and the update stamp from
          // 53 to 50.
          pstmt = dbConnector.getConnection().prepareStatement("UPDATE ESP_TODAYS_SNAPSHOTS SET TURNOVER=?, VOLUME=?, ASSETCLASS=?, "
					   +    "LASTTRADETIME=?, LASTTRADEPRICE=?, LASTTRADEQUANTITY=?, TRADETICK=?, NOOFTRADES=?, "
                                           +    "HIGH=?, LOW=?, CHANGE=?, PERCENTCHANGED=?, PREVIOUSCLOSED=?, "    
                                           +    "TODAYSOPEN=?, VWAP=?, AVGVOLUME=?, MINPRICE=?, MAXPRICE=?, HIGHPRICEOF52WEEKS=?, "
				           +    "HIGHPRICEOF52WEEKSDATE=?, LOWPRICEOF52WEEKS=?, LOWPRICEOF52WEEKSDATE=?, IS52WEEKSCONSISTSOFLASTTRADE=?, "
					   +    "PER=?, PBR=?, MARKETCAP=?, YIELD=?, BESTASKPRICE=?, BESTASKQUANTITY=?, "
			                   +    "BESTBIDPRICE=?, BESTBIDQUANTITY=?, NOOFBIDS=?, NOOFASKS=?, TOTALBIDQTY=?, TOTALASKQTY=?, "
		                           +    "HIGHASK=?, LOWBID=?, LASTASKPRICE=?, LASTBIDPRICE=?, BIDASKRATIO=?, SIMPLEAVGASK=?, "
		 			   +    "WEIGHTEDAVGASK=?, SIMPLEAVGBID=?, WEIGHTEDAVGBID=?, TODAYSCLOSED=?, LASTTRADEDDATE=?, LASTTRADEDPRICE=?, UPDATED=?, "
			                   +    "LASTSEQUENCENO=?, LASTUPDATEDTIME=?, REF_PRICE=?, STRIKEPRICE=?, "
				           +    "OPENINTEREST=?, EXPIRYDATE=?, OPTIONTYPE=?, INSTRUMENTTYPE=?, EQUITYSYMBOL=? "
                                           +   " WHERE EXCHANGECODE =? AND SYMBOL =?");   

		  if (q.price < 0)
			pstmt.setDouble(1, 0D);
		  else
			pstmt.setDouble(1, q.getPrice());

		  if (q.volume < 0)
			pstmt.setLong(2, 0);
		  else
			pstmt.setLong(2, q.volume);

		  // Index 3 here matches insert index 6 and is always zero.
		  pstmt.setInt(3,0);
		  
		    // Unlike the insert path, a failing trade time here throws into the outer catch and
		    // the update is skipped.
		    pstmt.setTimestamp(4, new Timestamp(parseDateTime(this.snapshot.date, q.note)));

		  if (q.lastPrice < 0)
			pstmt.setDouble(5, 0D);
		  else
			pstmt.setDouble(5, q.getLastPrice());
		  
		  if (q.tradeCount < 0)
			pstmt.setLong(6, 0);
		  else
			pstmt.setLong(6, q.tradeCount);
		  
                  // The trend is fixed to "*" on the update as well.
                  pstmt.setString(7, "*");
                      		  
		  if (q.quantity < 0)
			pstmt.setInt(8, 0);
		  else
			pstmt.setInt(8, q.quantity);

		  if (q.bestBid < 0)
			pstmt.setDouble(9, 0D);
		  else
			pstmt.setDouble(9, q.getBestBid());

		  if (q.bestAsk < 0)
			pstmt.setDouble(10, 0D);
		  else
			pstmt.setDouble(10, q.getBestAsk());

		  if (q.change == Double.POSITIVE_INFINITY)
			pstmt.setDouble(11, 0D);
		  else
			pstmt.setDouble(11, q.getChange());

		  if (q.changePercent == Double.POSITIVE_INFINITY)
			pstmt.setDouble(12, 0D);
		  else
			pstmt.setDouble(12, q.getChangePercent());

		  if (q.previousClose < 0)
			pstmt.setDouble(13, 0D);
		  else
			pstmt.setDouble(13, q.getPreviousClose());

		  if (q.dayLow < 0)
			pstmt.setDouble(14, 0D);
		  else
			pstmt.setDouble(14, q.getDayLowScaled());

		  if (q.turnover < 0)
			pstmt.setDouble(15, 0D);
		  else
			pstmt.setDouble(15, q.getTurnover());

		  if (q.lotSize < 0)
			pstmt.setDouble(16, 0D);
		  else
			pstmt.setDouble(16, q.lotSize);

		  if (q.vwap < 0)
			pstmt.setDouble(17, 0D);
		  else
			pstmt.setDouble(17, q.getVwap());

			  if (q.bidVolume < 0)
			pstmt.setDouble(18, 0D);
		  else
			pstmt.setDouble(18, q.getBidVolume());

		  if (q.highestBid < 0)
			pstmt.setDouble(19, 0D);
		  else
			pstmt.setDouble(19, q.getHighestBid());

			pstmt.setTimestamp(20, new Timestamp(0));

		  if (q.lowestAsk < 0)
			pstmt.setDouble(21, 0D);
		  else
			pstmt.setDouble(21, q.getLowestAsk());

			pstmt.setTimestamp(22, new Timestamp(0));

			pstmt.setBoolean(23, false);

			pstmt.setDouble(24, q.getOpenPrice());
			pstmt.setDouble(25, q.getClosePrice());

		  pstmt.setDouble(26, q.getBidValue());
		  pstmt.setDouble(27, q.getAskValue());


		  if (q.averageBid < 0)
			pstmt.setDouble(28, 0D);
		  else
			pstmt.setDouble(28, q.getAverageBid());

		  if (q.sequence < 0)
			pstmt.setLong(29, 0);
		  else
			pstmt.setLong(29, q.sequence);



		  if (q.bookValue < 0)
			pstmt.setDouble(30, 0D);
		  else
			pstmt.setDouble(30, q.getBookValue());

		  if (q.depthLevel < 0)
			pstmt.setLong(31, 0);
		  else
			pstmt.setLong(31, q.depthLevel);

		  if (q.bidCount < 0)
			pstmt.setInt(32, 0);
		  else
			pstmt.setInt(32, q.bidCount);

		  if (q.askCount < 0)
			pstmt.setInt(33, 0);
		  else
			pstmt.setInt(33, q.askCount);

		  if (q.bidQuantity < 0)
			pstmt.setLong(34,  0);
		  else
			pstmt.setLong(34, q.bidQuantity);

		  if (q.askQuantity < 0)
			pstmt.setLong(35,  0);
		  else
			pstmt.setLong(35, q.askQuantity);

		  if (q.bidTurnover < 0)
			pstmt.setDouble(36, 0D);
		  else
			pstmt.setDouble(36, q.getBidTurnover());

		  if (q.askTurnover < 0)
			pstmt.setDouble(37, 0D);
		  else
			pstmt.setDouble(37, q.getAskTurnover());

		  if (q.bidVwap < 0)
			pstmt.setDouble(38, 0D);
		  else
			pstmt.setDouble(38, q.getBidVwap());

		  if (q.askVwap < 0)
			pstmt.setDouble(39, 0D);
		  else
			pstmt.setDouble(39, q.getAskVwap());

		  if (q.bidAskRatio == Double.POSITIVE_INFINITY)
			  pstmt.setDouble(40, -1D);
			else
			  pstmt.setDouble(40, q.bidAskRatio);

		  if (q.priceA < 0)
			pstmt.setDouble(41, 0D);
		  else
			pstmt.setDouble(41, q.getPriceA());

		  if (q.priceB < 0)
			pstmt.setDouble(42, 0D);
		  else
			pstmt.setDouble(42, q.getPriceB());

		  if (q.priceC < 0)
			pstmt.setDouble(43, 0D);
		  else
			pstmt.setDouble(43, q.getPriceC());

		  if (q.priceD < 0)
			pstmt.setDouble(44, 0D);
		  else
			pstmt.setDouble(44, q.getPriceD());
		  
                 if (q.dayHigh < 0)
			pstmt.setDouble(45, 0D);
		  else
			pstmt.setDouble(45, q.getDayHigh());
		  
                // There is no epoch fallback for the tag date on the update path either.
                pstmt.setTimestamp(46, new Timestamp(parseDate(q.tag)));


		  if (q.highPrice < 0)
			pstmt.setDouble(47, 0D);
		  else
			pstmt.setDouble(47, q.getHighPrice());


		  pstmt.setBoolean(48, true);

		  pstmt.setLong(49, q.pendingTotal);

                 // Every update refreshes this stamp with the current server time.
                 pstmt.setTimestamp(50, new Timestamp (System.currentTimeMillis()));

		  if (q.weight < 0)
			pstmt.setDouble(51, 0D);
		  else
			pstmt.setDouble(51, q.getWeight());

		  if (q.ytdChange < 0)
			pstmt.setDouble(52, 0D);
		  else
			pstmt.setDouble(52, q.getYtdChange());

		  if (q.limitPrice < 0)
			pstmt.setDouble(53, 0D);
		  else
			pstmt.setDouble(53, q.getLimitPrice());

		  pstmt.setString(54, q.memo);
		  pstmt.setInt(55, q.limitCount);
		  pstmt.setByte(56, q.status);
		  pstmt.setString(57, q.comment);
                  
                  // The key binds use the same " " fallback as the lookup, so the WHERE clause
                  // targets the rows the count found.
                  try{
			pstmt.setString(58,exchangeCode);
                      }
				  catch(Exception e){
					pstmt.setString(58," ");
				  }
                try{
				pstmt.setString(59,q.name);
				  }
				  catch(Exception e){
					pstmt.setString(59," ");
						  }
					


		  // The affected-row count this returns is ignored, so an update that matches no row
		  // raises no error.
		  pstmt.executeUpdate();

		  (dbConnector.getConnection()).commit();
			   try{
			   pstmt.close();

			   pstmt = null;
			}catch(Exception e){
			  e.printStackTrace();
			}


		}
      }
    }
    catch(Exception e) {
      // Any failure on any path, SQL or otherwise, lands here: it is printed, and the method
      // returns normally with only the work already executed in place.
      e.printStackTrace();
    }
    finally {
        // Closes whatever is still open after an early exit; handles closed on the normal path
        // were already nulled, except rs.
        try {
            if(rs != null)
               rs.close();

            if(stmt != null)
               stmt.close();

            if(pstmt != null)
               pstmt.close();
        }
        catch(SQLException ex) {
            ex.printStackTrace();
        }

        // Nulling these locals just before the method returns has no effect outside it.
        stmt = null;
	 pstmt=null;
	    rs=null;

    }
  }
 
}
