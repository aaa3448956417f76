/*
 * Saves one exchange file on its own thread. The constructor records the inputs and starts the
 * thread at once, and run writes the bytes to a local .dat file, stores a row and then the file
 * contents in HIS_DAILY_TRADES_ZIPS, and deletes the file. ThreadCounter.count is raised while
 * each writer runs. Callers should not rely on the fields after construction, since run clears
 * them.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class TradeFileWriter extends Thread {
    public String exchange = null;
    public String fileName = null;
    public byte[] data     = null;
    public int tradeCount  = 0;

    public SimpleDateFormat dateFormat = null;
    public TradeFileWriter (String exchange, String fileName,byte [] data,int tradeCount) {
        dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss");

        // trim runs before start, so a null exchange throws here and no thread starts.
        this.exchange = exchange.trim();
        this.fileName = fileName;
        this.data     = data;
        this.tradeCount = tradeCount;
        // NORM_PRIORITY + 3 is 8 on the 1 to 10 thread priority scale.
        setPriority(Thread.NORM_PRIORITY+3);
        start();
    }

    public void run (){
        synchronized (ThreadCounter.class) {
            ThreadCounter.count++;
        }

        try{
            LogManager.logClient("Run TradeFileWriter : "+exchange+" "+fileName+" "+tradeCount+" "+data.length);
            // Order matters: saveToDatabase reads the file written here, and deleteFile runs only
            // if the save did not throw, so a failed save leaves the .dat file on disk.
            writeFile(exchange+fileName+".dat",data);
            saveToDatabase(); 
            deleteFile(exchange+fileName+".dat", data);
        }catch(Exception ex){
            LogManager.logClient("TradeFileWriter failed : "+exchange+" "+fileName+" "+ex);
        }

        exchange      = null;
        fileName  = null;
        data   = null;
         
        // Reached even when a step above throws, since the catch logs and does not rethrow, so the
        // counter stays balanced.
        synchronized (ThreadCounter.class) {
            ThreadCounter.count--;
        }
        
    }
    private final void saveToDatabase(){
      DbConnector dbConn = AppConfig.getInstance().getListener().getHistoryDb();

      PreparedStatement pStmt = null;
      try {

          // Any failure of this insert is swallowed, so the update below still runs whether or not
          // the row was added.
          pStmt = dbConn.getConnection().prepareStatement(
            "INSERT INTO HIS_DAILY_TRADES_ZIPS (Exchange, File_Name) VALUES (?,?)");

          pStmt.setString(1,exchange);
          pStmt.setString(2,fileName);
          pStmt.executeUpdate();
          pStmt.close();

      } catch (Exception ex) {
      }

      //Save zip file content
      FileInputStream fin = null;
      try{
        // This is the file writeFile created, since that path is the lower-cased name under ./ and
        // ".dat" is already lower case.
        fin = new FileInputStream(exchange.toLowerCase()+fileName.toLowerCase()+".dat");
        pStmt =
         dbConn.getConnection().prepareStatement
         ("UPDATE HIS_DAILY_TRADES_ZIPS SET Zip_File = ?, File_Size = ?, No_Of_Trades = ?, Created_Date = ? "+
          "WHERE Exchange = ? AND File_Name = ?");
         // available() is taken as the whole file size and used both as the stream length and as
         // File_Size.
         int length = fin.available();
         pStmt.setBinaryStream(1,fin,length);
         pStmt.setInt(2,length);
         pStmt.setInt(3,tradeCount);
         pStmt.setTimestamp(4,new Timestamp(System.currentTimeMillis()));
         pStmt.setString(5,exchange);
         pStmt.setString(6,fileName);
         pStmt.executeUpdate();

         dbConn.getConnection().commit();
         pStmt.close();
         fin.close();
      }catch(Exception ex){
          ex.printStackTrace();
          // Wrapped so that run's catch logs it and the file is not deleted.
          throw new RuntimeException(ex);
      }finally{
          try{if(pStmt != null) pStmt.close();}catch(SQLException sqle){}
          try{if(fin != null) fin.close();}catch(Exception e){}
          pStmt = null;
      }

      dbConn = null;
      pStmt = null;
    }

    public void writeFile (String fileName,byte[] data){
        FileOutputStream fout = null;
        try{
            fout = new FileOutputStream("./" + fileName.toLowerCase(),false);
            fout.write(data);
            fout.close();
        }catch(Exception ex){
            throw new RuntimeException(ex);
        }finally{
            try{if(fout != null) fout.close();}catch(Exception e){}
        }
    }

    public void deleteFile(String fileName, byte[] data){
        try{
            // The result of delete is not checked, so a file that cannot be removed stays without
            // any log.
            File file = new File("./"+fileName.toLowerCase());
            file.delete();
        }catch(Exception ex){
        }
    }
}
