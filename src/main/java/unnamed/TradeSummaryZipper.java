/*
 * Builds a zip archive in memory holding one summary row per symbol for a trade date, read from
 * the price database, and hands the bytes to MarketDataCache for that date. Each instance starts
 * its own thread from the constructor, and the shared static lock makes runs take turns, so only
 * one summary is built at a time.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import oracle.jdbc.OracleTypes;

public class TradeSummaryZipper extends Thread
{
	private String tradeDate = null;
	public static Object lock = new Object();

	public TradeSummaryZipper(String tradeDate) {
		this.tradeDate = tradeDate;
		setPriority(Thread.NORM_PRIORITY+3);
		start();
	}

	public void run() {
		ThreadCounter.count++;
		try {
			synchronized(lock)
			{
				CallableStatement cs = null;
				ResultSet rs = null;
				ByteArrayOutputStream byteOut = null;
				ZipOutputStream zout = null;
				byte[] zipped = null;
				try	{
						if(ServerConfig.consoleOutputEnabled)	System.out.println("Start Zipping Trade Summary : " + tradeDate);
						byteOut = new ByteArrayOutputStream();
						zout = new ZipOutputStream(byteOut);
						//deflate the file
						zout.setLevel(Deflater.BEST_COMPRESSION);
						
						zout.putNextEntry(new ZipEntry(new String("TradesSummary.csv")));
						
						// The billing path returns rows through an Oracle cursor out-parameter at
						// index 2; the other path returns them as the call's own result set.
						if(ServerConfig.billingEnabled)	{
							cs = AppConfig.getInstance().getListener().getPriceDb().prepareCall("{Call SP_GET_TODAYS_TRADES_SUMMARY(?,?)}");
							cs.setString(1,this.tradeDate);		cs.registerOutParameter(2, OracleTypes.CURSOR);
							cs.executeQuery();					rs = (ResultSet)cs.getObject(2);
						}else   {
							cs = AppConfig.getInstance().getListener().getPriceDb().prepareCall("{Call ESP_GET_TODAYS_TRADES_SUMMARY(?)}");
							cs.setString(1,this.tradeDate);      rs = cs.executeQuery();
						}
						
						String symbol,	separator = ",",	terminator = "\u001e";
						
						while (rs.next())
						{
							 // A bad row is logged and skipped, so it does not abort the archive.
							 try	{
								 symbol = rs.getString("SYMBOL");
								 zout.write((symbol + separator + rs.getDouble("LASTTRADEPRICE") + separator + rs.getInt("VOLUME") + separator + rs.getInt("SPLITS") + terminator).getBytes());				
							}catch (Exception ex)	{				ex.printStackTrace();			}
						}
						// Closing before toByteArray is needed so the last deflated data and the
						// central directory are in the buffer.
						zout.close();
						
						zipped = byteOut.toByteArray();
						if(ServerConfig.consoleOutputEnabled)  System.out.println("Finish Zipping Trade Summary : " + tradeDate);
					}catch (Exception ex)	{zipped = null;		ex.printStackTrace();}
					finally {		if(rs!=null) rs.close();		rs=null;		if(cs!=null) cs.close();		cs=null;		byteOut=null;			zout=null;		}
					
				// Any failure above leaves zipped null, so the cache is not updated.
				if (zipped != null)	{		MarketDataCache.getInstance().setExchangeBytes(this.tradeDate, zipped);		}
				zipped = null;				byteOut=null;			zout=null;			rs=null;		
			}
		} catch (Exception e)	{		}
		ThreadCounter.count--;
	}

}
