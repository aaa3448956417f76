/*
 * Appends timestamped lines for one log kind to a file named prefix plus dd-MM-yyyy.txt.
 * Construction creates the day's file, deletes the same-prefix file dated 30 days back and writes
 * a restart banner. Each write then opens, appends to and closes its own stream.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogWriter{
    
    private String logPrefix=null;
    
    private DataOutputStream stream;
    
    private String currentFile;
    
    public LogWriter(String logPrefix){
        
        this.logPrefix=logPrefix;
        
        openLogFile();
    }
    
    
    private final void openLogFile(){
        
        currentFile=logPrefix+todayFileName();
        
        try{
            stream=new DataOutputStream(new FileOutputStream(currentFile,true));
            
            stream.close();
        }
        catch(Exception e){}
        
        // removes the log file from 30 days ago
        deleteFile(logPrefix+yesterdayFileName());
        
        logLine("####################################################################################");
        logLine("Server Restarted...");
    }
    
    /**
     * Writes to currentFile as last set, so until the first line of a new day, a stack trace still
     * lands in the previous day's file.
     */
    public void logException(Exception e){
        try{
            PrintWriter w=new PrintWriter(new DataOutputStream(new FileOutputStream(currentFile,true)));
            
            e.printStackTrace(w);
            
            w.close();
        }
        catch(Exception ex){}
    }
    
    public void logLine(String line){
        
        // Rebuilding the name on each call moves lines to the new day's file after midnight, with
        // no reopen step.
        currentFile=logPrefix+todayFileName();
        
        Date d=new Date(System.currentTimeMillis());
        
        PrintStream p=null;
        
        try{
            p=new PrintStream(new DataOutputStream(new FileOutputStream(currentFile,true)));
            
            p.println(line+","+d.toString());
            
            p.close();
        }
        catch(Exception e){}
        
        p=null;
        d=null;
    }
    
    public String todayFileName(){
        SimpleDateFormat simpledw=new SimpleDateFormat("dd-MM-yyyy");
        
        return simpledw.format(new Date())+".txt";
    }
    
    public String yesterdayFileName(){
        SimpleDateFormat simpledw=new SimpleDateFormat("dd-MM-yyyy");
        
        // 86400000 ms is one day, so only the file from exactly 30 days back is matched.
        return simpledw.format(new Date(System.currentTimeMillis()-(86400000L*30)))+".txt";
    }
    
    public void deleteFile(String fileName){
        
     
            try{
                new File(fileName).delete();
            }
            catch(Exception e){}
        
    }
    
    /**
     * Later writes use their own streams, so this call does not stop logging.
     */
    public void closeStream(){
        try{
            stream.close();
        }
        catch(Exception e){}
    }
    
}
