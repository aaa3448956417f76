package unnamed;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

public class TopStockLoader extends Thread {

  private static TopStockLoader instance = null;

  private Hashtable<String,String> cache = new Hashtable<String,String>();


  public TopStockLoader() {
      instance = this;
      if(ServerConfig.serverType == 3) {
          this.setPriority(Thread.NORM_PRIORITY + 3);
          this.start();
      }
  }

  public static TopStockLoader getInstance() {
      if(instance == null) {
          instance = new TopStockLoader();
      }
      return instance;
  }

  /* TOP STOCK LOADER */

  public void run() {
    LogManager.logServer("<TSL> Top Stock Loader Thread Started...");
    ThreadCounter.count++;
    boolean on = true;
    while(on) {
      try {
        this.loadTopStocks();
      } catch(Exception e) { }
      pause(60000);
    }
    ThreadCounter.count--;
  }


  private final void loadTopStocks() {
    // load the top stocks and publish them per market
    DbConnector connection = AppConfig.getInstance().getListener().getPriceDb();

    CallableStatement exe = null;
    ResultSet rs = null;
    TextBuffer sb = new TextBuffer();
    TextBuffer temp = null;

    int i = 3;

    String line = null;
    String exchangeCode = null;
    String marketCode = null;
    String keyC = null;

    try {
      if (ServerConfig.loadBalancing) {
        exe = connection.prepareCall("{call PKG_TOPSTOCKS.SP_GET_TOPSTOCKS (?)}");
  
        // -10 is the Oracle cursor type
        exe.registerOutParameter(1, -10);
        exe.executeQuery();
        rs = (ResultSet) exe.getObject(1);
      }
      else {
        exe = connection.prepareCall("{call ESP_GET_TOPSTOCKS()}");
        rs = exe.executeQuery();
      }

      while(rs.next()) {
        exchangeCode = rs.getString("EXCHANGECODE");
        marketCode   = rs.getString("MARKET_CODE");
        int status   = rs.getInt("MARKETSTATUS");

        if(marketCode == null){
            marketCode = "";
        }

        keyC = "" + exchangeCode + "" + rs.getString("TYPE") + "" + marketCode + "";
        if(line != null) {
          if (!keyC.equalsIgnoreCase(line)) {
            // market key is different, change in market
            if (status == 1) {
              // market closed, clear out list
              QueueManager.getInstance().enqueue(new ItemRecord((short) 64, exchangeCode, null, sb.toString(), (1/2)));
              sb  = new TextBuffer();
              sb.append(keyC);
              sb.append("0");
            } else {
              QueueManager.getInstance().enqueue(new ItemRecord((short) 64, exchangeCode, null, sb.toString(), (1/2)));
              sb  = new TextBuffer();
              sb.append(keyC);

              int decFactor = rs.getInt("DECFACTOR");

              sb.append(rs.getString("SYMBOL"));
              sb.append("");
              sb.append(NumberCodec.format(rs.getFloat("LASTTRADEPRICE") * decFactor));
              sb.append("");
              sb.append(NumberCodec.format(rs.getFloat("CHANGE") * decFactor));
              sb.append("");
              sb.append(NumberCodec.format(rs.getFloat("PERCENTCHANGED") * decFactor));
              sb.append("");
              sb.append(NumberCodec.format((double)rs.getLong("VOLUME")));
              sb.append("");
              sb.append(NumberCodec.format((double)rs.getInt("NOOFTRADES")));
              sb.append("");
              sb.append(rs.getInt("DECIMALPLACES"));
              sb.append("");
              sb.append(rs.getInt("INSTRUMENTTYPE"));
              sb.append("");
              sb.append(decFactor);
              sb.append("");
              sb.append(rs.getString("DESCRIPTION"));
              sb.append("");
              sb.append(NumberCodec.format(rs.getFloat("") * decFactor));
              sb.append("");
              sb.append(NumberCodec.format(rs.getFloat("") * decFactor));
            }
          } else {
            // key is same as last
            if (status != 1) {
              int decFactor = rs.getInt("DECFACTOR");

              sb.append("");
              sb.append(rs.getString("SYMBOL"));
              sb.append("");
              sb.append(NumberCodec.format(rs.getFloat("LASTTRADEPRICE") * decFactor));
              sb.append("");
              sb.append(NumberCodec.format(rs.getFloat("CHANGE") * decFactor));
              sb.append("");
              sb.append(NumberCodec.format(rs.getFloat("PERCENTCHANGED") * decFactor));
              sb.append("");
              sb.append(NumberCodec.format((double)rs.getLong("VOLUME")));
              sb.append("");
              sb.append(NumberCodec.format((double)rs.getInt("NOOFTRADES")));
              sb.append("");
              sb.append(rs.getInt("DECIMALPLACES"));
              sb.append("");
              sb.append(rs.getInt("INSTRUMENTTYPE"));
              sb.append("");
              sb.append(decFactor);
              sb.append("");
              sb.append(rs.getString("DESCRIPTION"));
              sb.append("");
              sb.append(NumberCodec.format(rs.getFloat("") * decFactor));
              sb.append("");
              sb.append(NumberCodec.format(rs.getFloat("") * decFactor));
            }
          }
        } else {
          // first row of this run
          if(status == 1) {
            // market closed, clear out list
            sb.append(keyC);
            sb.append("0");
          } else {
            sb.append(keyC);

            int decFactor = rs.getInt("DECFACTOR");

            sb.append(rs.getString("SYMBOL"));
            sb.append("");
            sb.append(NumberCodec.format(rs.getFloat("LASTTRADEPRICE") * decFactor));
            sb.append("");
            sb.append(NumberCodec.format(rs.getFloat("CHANGE") * decFactor));
            sb.append("");
            sb.append(NumberCodec.format(rs.getFloat("PERCENTCHANGED") * decFactor));
            sb.append("");
            sb.append(NumberCodec.format((double)rs.getLong("VOLUME")));
            sb.append("");
            sb.append(NumberCodec.format((double)rs.getInt("NOOFTRADES")));
            sb.append("");
            sb.append(rs.getInt("DECIMALPLACES"));
            sb.append("");
            sb.append(rs.getInt("INSTRUMENTTYPE"));
            sb.append("");
            sb.append(decFactor);
            sb.append("");
            sb.append(rs.getString("DESCRIPTION"));
            sb.append("");
            sb.append(NumberCodec.format(rs.getFloat("") * decFactor));
            sb.append("");
            sb.append(NumberCodec.format(rs.getFloat("") * decFactor));
          }
        }

        line = keyC;
        temp = null;
      }
      QueueManager.getInstance().enqueue(new ItemRecord((short) 64, exchangeCode, null, sb.toString(), (1/2)));
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    finally {
      try { if (rs != null) rs.close();   } catch(SQLException sqle) { sqle.printStackTrace(); }
      try { if (exe != null) exe.close(); } catch(SQLException sqle) { sqle.printStackTrace(); }

      rs = null;
      exe = null;
    }

    sb = null;
    line = null;
  }

  /* CLIENT DATA REQUEST */

  public String buildRequest(String[] msg, ClientConnection cc) {
    String data = null;

    try {
      TextBuffer sb = new TextBuffer();

      sb.append(Short.valueOf((short) 64));
      sb.append("");
      sb.append(msg[0]);
      sb.append("");
      sb.append(msg[1]);
      sb.append("");
			if(msg[2].equalsIgnoreCase("-1") || msg[2]==null||msg[2].equalsIgnoreCase("")){msg[2] = ":";}
      sb.append(msg[2]);

      data = this.getInstance().lookup(sb.toString());

      sb = null;

    } catch(Exception e ) { e.printStackTrace(); }

    return data;
  }


  public String lookup(String cpid) {
      return this.cache.get(cpid);
  }


  private final void pause(int num) {
    try {
      Thread.sleep(num);
    } catch(Exception e) {}
  }

  public void store(String msg) {
    try {
      String[] sa = msg.split("");

      StringBuffer key = new StringBuffer();
      StringBuffer data = new StringBuffer();
      data.append(""); 

      key.append(64);
      key.append("");
      key.append(sa[0]); // exchange
      key.append("");
      key.append(sa[1]); // type
      key.append("");
			if(sa[2].equalsIgnoreCase("-1") || sa[2]==null||sa[2].equalsIgnoreCase("")){key.append(":");}else{key.append(sa[2]);}

      int i = 3;
      if(sa.length != 4) {
        for(i = 3; i < sa.length; i++) {
          data.append("");
          data.append(sa[i]);
        }
      }
      this.cache.put(key.toString(), data.toString());

      sa = null;
      key = null;
      data = null;

    } catch(Exception e) {
      e.printStackTrace();
    }
  }
}
