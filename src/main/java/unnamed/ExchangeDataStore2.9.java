/*
 * Writes one exchange's market data to a database: index snapshots, OHLC bars, single trades and
 * combined trades. Each method first checks the shared ServerConfig state (lastErrorCode and
 * several flags), then takes a DbConnector from the AppConfig singleton's listener. It binds the
 * record's fields as positional parameters, always keyed by the exchangeCode field. Writes go
 * either through a stored procedure whose name depends on a flag, or, for indices only, through a
 * count, insert or update sequence with an explicit commit. Every failure is caught inside the
 * method, so callers never see an exception.
 */
package unnamed;
import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class ExchangeDataStore2  implements Serializable{
 
     /**
      * Exchange key bound as the first parameter of every write. In the direct-SQL index path it
      * is also half of the row lookup and of the UPDATE's WHERE clause.
      */
     public String exchangeCode = null;
  
    /**
     * Its date field supplies the date part of every trade timestamp in saveIntradayTrade and
     * saveCombinedTrade, so it must be assigned before either runs. If it is null, the resulting
     * exception is swallowed and nothing is written.
     */
    public CodedRecord snapshot = null;
    
      private SimpleDateFormat timeFormat;
    private SimpleDateFormat dateFormat;
    
    private int maxRetries = 10;
    private int errorCount = 0;
 
    /**
     * Stores one index quote for exchangeCode and does nothing unless lastErrorCode matches
     * codeOffset or seedValue. Negative numeric fields are sent as 0, and infinite ceiling and
     * floor values are sent as 0. Slots 5 and 13 are always 0. All three write paths bind the same
     * 15 values in the same order, so a change to one mapping must be made in all of them.
     */
    @SuppressWarnings("empty-statement")
   private final void saveIndexSnapshot(MarketQuote indexQuote){
      // This is a looser gate than the other methods use: they accept only seedValue, while this
      // one also accepts codeOffset.
      if (ServerConfig.lastErrorCode == ServerConfig.codeOffset||ServerConfig.lastErrorCode == ServerConfig.seedValue){   
        
         DbConnector connection =AppConfig.getInstance().getListener().getConnector() ;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        CallableStatement call = null;
        // Holds the matching row count from the lookup in the direct-SQL path; 0 selects INSERT
        // and anything else selects UPDATE.
        int NO_OF_ENTITIES = 0;
    try{     
             // The stored-procedure route runs unless encryptionEnabled is true and tracingEnabled
             // is false; only that combination reaches the hand-written SQL below.
             if(!ServerConfig.encryptionEnabled){
                // billingEnabled only chooses the procedure name; both procedures receive the same
                // 15 arguments in the same order.
                if (ServerConfig.billingEnabled) {
                        call = connection.prepareCall("{call SP_INS_UPD_INDICIES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
                    } else {
                        call = connection.prepareCall("{call ESP_INSERT_UPDATE_INDICIES(?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?)}");
                    }
                    call.setString(1, exchangeCode);
                    call.setString(2, indexQuote.code);
                     // Negative values are clamped to zero rather than rejected. For example, open
                     // = -3.5 is sent as 0, while open = 0 or 12.7 passes through its getter
                     // unchanged.
                     if (indexQuote.open < 0) {
                            call.setDouble(3, 0);
                        } else {
                            call.setDouble(3, indexQuote.getOpen());
                        }
                        if (indexQuote.high < 0) {
                            call.setDouble(4, 0);
                        } else {
                            call.setDouble(4, indexQuote.getHigh());
                        }
                        // Slot 5 is never taken from the quote; it is always bound as 0.
                        call.setDouble(5, 0);
                         if (indexQuote.low < 0) {
                            call.setDouble(6, 0);
                        } else {
                            call.setDouble(6, indexQuote.getLow());
                        }
                         // This test is against positive infinity, not against a negative value,
                         // so a negative ceiling passes through unchanged while an infinite one
                         // becomes 0.
                         if (indexQuote.ceiling != Double.POSITIVE_INFINITY) {
                            call.setDouble(7, indexQuote.getCeiling());
                        } else {
                            call.setDouble(7, 0);
                        }
                         if (indexQuote.floor != Double.POSITIVE_INFINITY) {
                            call.setDouble(8, indexQuote.getFloor());
                        } else {
                            call.setDouble(8, 0);
                        }
                        if (indexQuote.lowerBound < 0) {
                            call.setDouble(9, 0);
                        } else {
                            call.setDouble(9, indexQuote.getLowerBound());
                        }
                        if (indexQuote.upperBound < 0) {
                            call.setDouble(10, 0);
                        } else {
                            call.setDouble(10, indexQuote.getUpperBound());
                        }
                        if (indexQuote.count < 0) {
                            call.setLong(11, 0);
                        } else {
                            call.setLong(11, indexQuote.count);
                        }
                        if (indexQuote.total < 0) {
                            call.setDouble(12, 0);
                        } else {
                            call.setDouble(12, indexQuote.getTotal());
                        }
                        // Slot 13 is bound as a fixed 0 in every path.
                        call.setLong(13, 0);
                        if (indexQuote.spread < 0) {
                            call.setDouble(14, 0);
                        } else {
                            call.setDouble(14, indexQuote.getSpread());
                        }
                         if (indexQuote.volume < 0) {
                            call.setDouble(15, 0);
                        } else {
                            call.setDouble(15, indexQuote.getVolume());
                        }
                          
                    // No explicit commit follows the procedure call; only the direct-SQL path
                    // calls commit itself.
                    call.execute();
        }else if (ServerConfig.tracingEnabled) {
                if (ServerConfig.billingEnabled) {
                        call = connection.prepareCall("{call SP_INS_UPD_INDICIES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
                    } else {
                        call = connection.prepareCall("{call ESP_INSERT_UPDATE_INDICIES(?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?)}");
                    }
                    call.setString(1, exchangeCode);
                      call.setString(2, indexQuote.code);
                     if (indexQuote.open < 0) {
                            call.setDouble(3, 0);
                        } else {
                            call.setDouble(3, indexQuote.getOpen());
                        }
                        if (indexQuote.high < 0) {
                            call.setDouble(4, 0);
                        } else {
                            call.setDouble(4, indexQuote.getHigh());
                        }
                        call.setDouble(5, 0);
                         if (indexQuote.low < 0) {
                            call.setDouble(6, 0);
                        } else {
                            call.setDouble(6, indexQuote.getLow());
                        }
                         if (indexQuote.ceiling != Double.POSITIVE_INFINITY) {
                            call.setDouble(7, indexQuote.getCeiling());
                        } else {
                            call.setDouble(7, 0);
                        }
                         if (indexQuote.floor != Double.POSITIVE_INFINITY) {
                            call.setDouble(8, indexQuote.getFloor());
                        } else {
                            call.setDouble(8, 0);
                        }
                        if (indexQuote.lowerBound < 0) {
                            call.setDouble(9, 0);
                        } else {
                            call.setDouble(9, indexQuote.getLowerBound());
                        }
                        if (indexQuote.upperBound < 0) {
                            call.setDouble(10, 0);
                        } else {
                            call.setDouble(10, indexQuote.getUpperBound());
                        }
                        if (indexQuote.count < 0) {
                            call.setLong(11, 0);
                        } else {
                            call.setLong(11, indexQuote.count);
                        }
                        if (indexQuote.total < 0) {
                            call.setDouble(12, 0);
                        } else {
                            call.setDouble(12, indexQuote.getTotal());
                        }
                        call.setLong(13, 0);
                        if (indexQuote.spread < 0) {
                            call.setDouble(14, 0);
                        } else {
                            call.setDouble(14, indexQuote.getSpread());
                        }
                         if (indexQuote.volume < 0) {
                            call.setDouble(15, 0);
                        } else {
                            call.setDouble(15, indexQuote.getVolume());
                        }
          call.execute();
        }else{
                    // The lookup counts existing rows for this exchange and symbol, so that one
                    // row per pair is either created or overwritten.
                    stmt = connection.getConnection().prepareStatement("SELECT count(*) FROM ESP_INDICIES WHERE EXCHANGECODE=? AND SYMBOL=?");
                    // If binding throws, a single space is bound instead so that the query can
                    // still run.
                    try {
                        stmt.setString(1, exchangeCode);
                    } catch (Exception ex) {
                        stmt.setString(1, " ");
                    }
                   try {
                        stmt.setString(2, indexQuote.code);
                    } catch (Exception ex) {
                        stmt.setString(2, " ");
                    }  
               
                      rs = stmt.executeQuery();
                    // A count(*) query returns exactly one row, so the loop leaves the count in
                    // NO_OF_ENTITIES.
                    while (rs.next()) {
                        NO_OF_ENTITIES = rs.getInt(1);
                    }
                    // The result set and statement are closed here because stmt is reassigned
                    // next; without this they would stay open until the finally block.
                    try {
                        rs.close();
                        stmt.close();
                        stmt = null;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                   
                    // A count of zero means no row exists, so a new one is inserted. Any positive
                    // count, even a duplicate, leads to UPDATE.
                    if (NO_OF_ENTITIES==0) {//INSERT
                         // The two INSERT texts differ only in how CLOSE is written; it is
                         // bracket-quoted when loadBalancing is false.
                         if (ServerConfig.loadBalancing) {
                            stmt = connection.getConnection().prepareStatement(
                                    "INSERT INTO ESP_INDICIES " + 
                                    "(EXCHANGECODE, SYMBOL,  INDEXVALUE, TODAYINTINDEX, PREVCLOSEIDXVAL, " + 
                                    "ADVPREVCLOSEIDXVAL, NETCHANGE, PERCE_CHANGE,  HIGH, " + 
                                    "LOW, VOLUME, TURNOVER, LASTSEQUENCENO, WEIGHTEDINDEXVALUE, CLOSE)  " + 
                                    "VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?)");
                        } else {
                            stmt = connection.getConnection().prepareStatement(
                                    "INSERT INTO ESP_INDICIES " + 
                                    "(EXCHANGECODE, SYMBOL,  INDEXVALUE, TODAYINTINDEX, PREVCLOSEIDXVAL, " + 
                                    "ADVPREVCLOSEIDXVAL, NETCHANGE, PERCE_CHANGE,  HIGH, " + 
                                    "LOW, VOLUME, TURNOVER, LASTSEQUENCENO, WEIGHTEDINDEXVALUE, [CLOSE])  " + 
                                    "VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?)");
                                    
                                   
                        }
                    
                      
                  
                      // The columns follow the list above. INDEXVALUE takes open, TODAYINTINDEX
                      // high, ADVPREVCLOSEIDXVAL low, NETCHANGE ceiling, PERCE_CHANGE floor, HIGH
                      // lowerBound, LOW upperBound, VOLUME count, TURNOVER total,
                      // WEIGHTEDINDEXVALUE spread and CLOSE volume.
                      stmt.setString(1, exchangeCode);
                      stmt.setString(2, indexQuote.code);
                     if (indexQuote.open < 0) {
                            stmt.setDouble(3, 0);
                        } else {
                            stmt.setDouble(3, indexQuote.getOpen());
                        }
                        if (indexQuote.high < 0) {
                            stmt.setDouble(4, 0);
                        } else {
                            stmt.setDouble(4, indexQuote.getHigh());
                        }
                        stmt.setDouble(5, 0);
                         if (indexQuote.low < 0) {
                            stmt.setDouble(6, 0);
                        } else {
                            stmt.setDouble(6, indexQuote.getLow());
                        }
                         if (indexQuote.ceiling != Double.POSITIVE_INFINITY) {
                            stmt.setDouble(7, indexQuote.getCeiling());
                        } else {
                            stmt.setDouble(7, 0);
                        }
                         if (indexQuote.floor != Double.POSITIVE_INFINITY) {
                            stmt.setDouble(8, indexQuote.getFloor());
                        } else {
                            stmt.setDouble(8, 0);
                        }
                        if (indexQuote.lowerBound < 0) {
                            stmt.setDouble(9, 0);
                        } else {
                            stmt.setDouble(9, indexQuote.getLowerBound());
                        }
                        if (indexQuote.upperBound < 0) {
                            stmt.setDouble(10, 0);
                        } else {
                            stmt.setDouble(10, indexQuote.getUpperBound());
                        }
                        if (indexQuote.count < 0) {
                            stmt.setLong(11, 0);
                        } else {
                            stmt.setLong(11, indexQuote.count);
                        }
                        if (indexQuote.total < 0) {
                            stmt.setDouble(12, 0);
                        } else {
                            stmt.setDouble(12, indexQuote.getTotal());
                        }
                        stmt.setLong(13, 0);
                        if (indexQuote.spread < 0) {
                            stmt.setDouble(14, 0);
                        } else {
                            stmt.setDouble(14, indexQuote.getSpread());
                        }
                         if (indexQuote.volume < 0) {
                            stmt.setDouble(15, 0);
                        } else {
                            stmt.setDouble(15, indexQuote.getVolume());
                        }
                         // The commit directly after the insert makes the new row visible to the
                         // next lookup for the same symbol.
                         stmt.executeUpdate();
                        connection.getConnection().commit();
                        try {
                            stmt.close();
                            stmt = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {//UPDATE
                         // As with INSERT, the loadBalancing flag only changes whether CLOSE is
                         // bracket-quoted.
                         if (ServerConfig.loadBalancing) {
                            stmt = connection.getConnection().prepareStatement(
                                    "UPDATE ESP_INDICIES SET " + 
                                    "INDEXVALUE=?, TODAYINTINDEX=?, PREVCLOSEIDXVAL=?, ADVPREVCLOSEIDXVAL=?, " + 
                                    "NETCHANGE=?, PERCE_CHANGE=?, HIGH=?, LOW=?, VOLUME=?, TURNOVER=?, " + 
                                    "LASTSEQUENCENO=?, WEIGHTEDINDEXVALUE=?, CLOSE=?  " + 
                                    "WHERE EXCHANGECODE =? AND SYMBOL =?");
                        } else {
                            stmt = connection.getConnection().prepareStatement(
                                    "UPDATE ESP_INDICIES SET " + 
                                    "INDEXVALUE=?, TODAYINTINDEX=?, PREVCLOSEIDXVAL=?, ADVPREVCLOSEIDXVAL=?, " + 
                                    "NETCHANGE=?, PERCE_CHANGE=?, HIGH=?, LOW=?, VOLUME=?, TURNOVER=?, " + 
                                    "LASTSEQUENCENO=?, WEIGHTEDINDEXVALUE=?, [CLOSE]=?  " + 
                                    "WHERE EXCHANGECODE =? AND SYMBOL =?");
                                    
                                   
                        }
                         // The value slots are shifted down by two compared with INSERT: the same
                         // thirteen values occupy 1 to 13, and the key pair moves to 14 and 15.
                         if (indexQuote.open < 0) {
                            stmt.setDouble(1, 0);
                        } else {
                            stmt.setDouble(1, indexQuote.getOpen());
                        }
                        if (indexQuote.high < 0) {
                            stmt.setDouble(2, 0);
                        } else {
                            stmt.setDouble(2, indexQuote.getHigh());
                        }
                        stmt.setDouble(3, 0);
                        if (indexQuote.low < 0) {
                            stmt.setDouble(4, 0);
                        } else {
                            stmt.setDouble(4, indexQuote.getLow());
                        }
                         if (indexQuote.ceiling != Double.POSITIVE_INFINITY) {
                            stmt.setDouble(5, indexQuote.getCeiling());
                        } else {
                            stmt.setDouble(5, 0);
                        }
                         if (indexQuote.floor != Double.POSITIVE_INFINITY) {
                            stmt.setDouble(6, indexQuote.getFloor());
                        } else {
                            stmt.setDouble(6, 0);
                        }
                        if (indexQuote.lowerBound < 0) {
                            stmt.setDouble(7, 0);
                        } else {
                            stmt.setDouble(7, indexQuote.getLowerBound());
                        }
                        if (indexQuote.upperBound < 0) {
                            stmt.setDouble(8, 0);
                        } else {
                            stmt.setDouble(8, indexQuote.getUpperBound());
                        }
                        if (indexQuote.count < 0) {
                            stmt.setLong(9, 0);
                        } else {
                            stmt.setLong(9, indexQuote.count);
                        }
                        if (indexQuote.total < 0) {
                            stmt.setDouble(10, 0);
                        } else {
                            stmt.setDouble(10, indexQuote.getTotal());
                        }
                        stmt.setLong(11, 0);
                        if (indexQuote.spread < 0) {
                            stmt.setDouble(12, 0);
                        } else {
                            stmt.setDouble(12, indexQuote.getSpread());
                        }
                         if (indexQuote.volume < 0) {
                            stmt.setDouble(13, 0);
                        } else {
                            stmt.setDouble(13, indexQuote.getVolume());
                        }
                       
                        // The key pair comes last because it fills the WHERE clause. If several
                        // rows match, all of them receive the same values.
                        stmt.setString(14, exchangeCode);
                        stmt.setString(15, indexQuote.code);
                         stmt.executeUpdate();
                        // This commit matches the one in the insert branch; the procedure paths
                        // have no explicit commit.
                        connection.getConnection().commit();
                        try {
                            stmt.close();
                            stmt = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
           
        } 
    }catch (Exception ex) {
        // Any failure in the paths above, including a failed commit, is only printed; the caller
        // gets no signal and the quote is not retried.
        ex.printStackTrace();
    }finally {
            // Whatever the lookup, insert or update left open is closed here. Each object is
            // closed only if its reference is not null.
            try {
                if (rs != null) {
                    rs.close();
                }
                if (call != null) {
                    call.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
            rs = null;
            call = null;
            stmt = null; 
        }
      }
    }
 
   /**
    * Stores one intraday OHLC bar through a stored procedure with 18 parameters. It writes only
    * when lastErrorCode equals seedValue and otherwise returns at once.
    */
   @SuppressWarnings("empty-statement")
    private final void saveOhlcBar(MarketStats intraday) {
        if (ServerConfig.lastErrorCode != ServerConfig.seedValue) {
            return;
        }
        
        DbConnector connection = AppConfig.getInstance().getListener().getConnector() ;
        CallableStatement call = null;
                    try {
                     // Unlike the trade writers, which choose by billingEnabled, this method
                     // chooses the procedure name by loadBalancing.
                     if (ServerConfig.loadBalancing) {
                      call = connection.prepareCall("{call SP_INS_OHLC_INTRADAY_TRADES(?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?)}");
                    } else {
                      call = connection.prepareCall("{call ESP_INSERT_OHLC_INTRADAY_TRADES(?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?)}");
                    }
                      call.setString(1, exchangeCode);
                      call.setString(2, intraday.symbol);
                      // The open field is treated as whole minutes since the epoch and converted
                      // to milliseconds. For example, open = 2 gives 120000 ms, which is two
                      // minutes after 1970-01-01 UTC.
                      call.setTimestamp(3, new Timestamp(intraday.open*60000L));
                      call.setDouble(4, intraday.getHigh());
                      call.setDouble(5, intraday.getLow());
                      call.setDouble(6, intraday.getClose());
                      call.setDouble(7, intraday.getAverage());
                      // Slots 8 to 17 carry volume, session count, turnover and weighted price,
                      // then the buy-side count, turnover and volume, then the sell-side count,
                      // turnover and volume, in that fixed order.
                      call.setLong(8, intraday.volume);
                      call.setInt(9, intraday.sessionCount);
                      call.setDouble(10, intraday.getTurnover());
                      call.setDouble(11, intraday.getWeightedPrice());
                      call.setInt(12, intraday.buyCount);
                      call.setDouble(13, intraday.getCashInTurnover());
                      call.setLong(14, intraday.cashInVolume);
                      call.setInt(15, intraday.sellCount);
                      call.setDouble(16, intraday.getCashOutTurnover());
                      call.setLong(17, intraday.cashOutVolume);
                      // The last slot is always -1 and never taken from the bar.
                      call.setLong(18, -1);
                      call.execute();
                      
                    }catch (Exception ex) {
                       // Errors are printed and swallowed, so a failed bar is not reported to the
                       // caller.
                       ex.printStackTrace();
                    }finally {
                        // The call is closed in finally so that it is released on both success and
                        // failure.
                        try{
                          call.close();
                        }catch(SQLException sql) {
                            sql.printStackTrace();
                        }
                        call = null;
                        connection =null;
                    }
      
    
    }

     /**
      * Stores a single trade through a stored procedure with 13 parameters, gated on lastErrorCode
      * equal to seedValue. Exceptions from preparing, binding or executing are discarded without
      * any output.
      */
     private final void saveIntradayTrade(TradeRecord trade) {
         
        if (ServerConfig.lastErrorCode != ServerConfig.seedValue) {
            return;
        }
        DbConnector connection = AppConfig.getInstance().getListener().getConnector() ;
        CallableStatement call = null;
        try {
             // billingEnabled chooses between two procedure names that take the same 13 arguments.
             if (ServerConfig.billingEnabled) {
                  call = connection.prepareCall("{call SP_INS_INTRADAY_TRADES(?,?,?,?,?,?,?,?,?,?,?, ?,?)}");
                } else {
                  call = connection.prepareCall("{call ESP_INSERT_INTRADAY_TRADES(?,?,?,?,?,?,?,?,?,?,? ,?,?)}");
                }
                 call.setString(1, exchangeCode);
                 call.setString(2, trade.loginName);
                 // The timestamp combines the date from the snapshot with the trade's description;
                 // parseDateTime's result is used as epoch milliseconds.
                 call.setTimestamp(3, new Timestamp(parseDateTime(snapshot.date, trade.description)));
                 call.setDouble(4, trade.getNormalizedWeight());
                 call.setLong(5, trade.level);
                  
                 // An infinite maxValue or minValue is sent as 0. Finite values, negative ones
                 // included, go through the normalized getters.
                 if (trade.maxValue != Double.POSITIVE_INFINITY) {
                        call.setDouble(6, trade.getNormalizedMax());
                    } else {
                        call.setDouble(6, 0);
                    }
               
                 if (trade.minValue != Double.POSITIVE_INFINITY) {
                        call.setDouble(7, trade.getNormalizedMin());
                    } else {
                        call.setDouble(7, 0);
                    }
                 
                 call.setLong(8, trade.typeCode);
                 // Slot 9 is always the literal "T" and slot 11 is always 1, whatever the trade
                 // holds.
                 call.setString(9, "T");  
                 call.setInt(10, trade.count);
                 call.setInt(11, 1);
                 // The normalized threshold and kindName fill the last two slots, and these two
                 // are what set this writer apart from saveCombinedTrade.
                 call.setDouble(12, trade.getNormalizedThreshold());  
                 call.setString(13, trade.kindName);
                 call.execute();
        }catch (Exception ex) {
        }finally {
            // The catch above is empty, so this finally block is the only work done after a
            // failure; it closes the call and drops the local references.
            try {
                call.close();
            } catch (SQLException sql) {
            }
            call = null;
            connection = null;
        }
    }
 /**
  * Stores a combined trade through a stored procedure with 12 parameters, gated on lastErrorCode
  * equal to seedValue like saveIntradayTrade. Slots 1 to 11 are bound exactly as in that method,
  * and slot 12 carries repeatCount. Exceptions are swallowed silently.
  */
 private final void saveCombinedTrade(TradeRecord trade) {
        if (ServerConfig.lastErrorCode != ServerConfig.seedValue) {
            return;
        } 
        DbConnector connection = AppConfig.getInstance().getListener().getConnector() ;
        CallableStatement call = null;
          try {
          // billingEnabled chooses the procedure name here too.
          if (ServerConfig.billingEnabled) {
                 call = connection.prepareCall("{call SP_INS_INTRADAY_COMBINE_TRADES(?,?,?,?,?,?,?,?,?,?,?,?)}");
               } else {
                 call = connection.prepareCall("{call ESP_INSERT_INTRADAY_COMBINE_TRADES(?,?,?,?,?,?,?,?,?,?,?,?)}");
               }
                 call.setString(1, exchangeCode);
                 call.setString(2, trade.loginName);
                 // The timestamp is built from snapshot.date and trade.description, so snapshot
                 // must already be set when this runs.
                 call.setTimestamp(3, new Timestamp(parseDateTime(snapshot.date, trade.description)));
                 call.setDouble(4, trade.getNormalizedWeight());
                 call.setLong(5, trade.level);
                  
                 // An infinite maxValue or minValue becomes 0, matching saveIntradayTrade.
                 if (trade.maxValue != Double.POSITIVE_INFINITY) {
                        call.setDouble(6, trade.getNormalizedMax());
                    } else {
                        call.setDouble(6, 0);
                    }
               
                 if (trade.minValue != Double.POSITIVE_INFINITY) {
                        call.setDouble(7, trade.getNormalizedMin());
                    } else {
                        call.setDouble(7, 0);
                    }
                 
                 call.setLong(8, trade.typeCode);
                 // The fixed "T" and 1 in slots 9 and 11 mirror saveIntradayTrade.
                 call.setString(9, "T");  
                 call.setInt(10, trade.count);
                 call.setInt(11, 1);
                 // repeatCount fills slot 12 in place of the threshold and kindName that the
                 // single-trade procedure takes.
                 call.setInt(12, trade.repeatCount);
                  call.execute();
        }catch (Exception ex) {
          }finally {
            // The call is closed whether or not it ran, and any SQLException from close is
            // ignored.
            try {
                call.close();
            } catch (SQLException sql) {
            }
            call = null;
            connection = null;
        }  
    }
}
