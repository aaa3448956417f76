/*
 * Keeps a static table of LogWriter instances, one per log kind, and runs a background thread that
 * rotates the ./logs directory. An open method stores a writer under a fixed key. The matching log
 * method looks that key up and writes nothing until that kind is opened. Constructing a LogManager
 * records today's date and starts its thread. The thread checks once a minute and, when the
 * dd-MM-yyyy date has changed, deletes files older than one month and then rebuilds ./logs/backup
 * with one zip per remaining log file.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogManager extends Thread{

	/**
	 * A second open call for the same key replaces the earlier writer, and Hashtable's
	 * synchronized methods let many threads look writers up.
	 */
	private static Hashtable loggers=new Hashtable();

	/**
	 * The constructor overwrites this initial value with today's date before starting the thread,
	 * so the first check matches and no rotation runs at start-up.
	 */
	private static String currentDate="*";

	private static boolean enabled=false;


	/**
	 * The argument goes only to the shared enabled flag. All fields are static, so each new
	 * instance resets them and starts one more rotation thread.
	 */
	public LogManager(boolean clearLogs){
		enabled=clearLogs;

		currentDate=formatToday();

		setPriority(Thread.NORM_PRIORITY+2);
		start();
	}

	public String formatToday(){
		SimpleDateFormat simpledw=new SimpleDateFormat("dd-MM-yyyy");

		return simpledw.format(new Date());
	}

	public void run(){

		// The counter is lowered only after the loop, and the loop ends only when an exception
		// escapes it.
		ThreadCounter.count++;

		try{
			while (true){
				// on date change: purge old logs, then zip the current ones into ./logs/backup
				if(!currentDate.equals(formatToday())){
					deleteOldLogs();

					zipLogs();
					

					currentDate=formatToday();
				}

                                sleepQuietly(60000);
			}
		}
		catch (Exception e) {
		}

		ThreadCounter.count--;
	}

	/**
	 * Calendar.add with MONTH keeps the day of month, clamped to the shorter month, so the cutoff
	 * is not always exactly 30 days back.
	 */
	public void deleteOldLogs(){

		Calendar cal=Calendar.getInstance();

		cal.add(Calendar.MONTH, -1);

		long since=cal.getTime().getTime();

		try{
			// listFiles returns null when ./logs is missing, and the check turns that into a
			// no-op. Subdirectories such as backup are passed to delete too, and File.delete
			// removes a directory only when it is empty.
			File[] serverLogs=new File("./logs").listFiles();

			if(serverLogs!=null){
				for(int i=0;i<serverLogs.length;i++){
					if(serverLogs[i].lastModified()<since){
						serverLogs[i].delete();
					}
				}
			}

			serverLogs=null;
		}
		catch(Exception e){
		}

		cal=null;
	}

        private final void sleepQuietly(int ms){
            try{
                Thread.sleep(ms);
            }
            catch(Exception e){}
        }

	/**
	 * Everything sits in one try, so a failure on any file stops the files after it, while both
	 * progress lines still print.
	 */
	public void zipLogs(){

		System.out.println("Start Zipping Log Files : "+new Date());

		FileInputStream datain;
		FileOutputStream dataout;
		
		ZipOutputStream zipstream;

		try{
			File dir=new File("./logs");
			
			File backup=new File("./logs/backup");
			
			try{
				// When backup is absent, listFiles returns null and reading its length throws
				// NullPointerException. That sends control to the catch, which creates the folder.
				File[] oldFiles=backup.listFiles();
				
				
				for(int i=0;i<oldFiles.length;i++){
					
					oldFiles[i].delete();
					
				}
			}
			catch(Exception e){
				
				new File("./logs/backup").mkdirs();
			}
			

			File[] files=dir.listFiles();


			// Only regular files are zipped, each to its own archive holding one entry under the
			// original name. If ./logs is missing, files is null and the loop throws at once.
			for(int i=0;i<files.length;i++){
				if(!files[i].isDirectory()){
					datain=new FileInputStream(files[i]);

					// A name like app-S-dd-MM-yyyy.txt becomes app-S-dd-MM-yyyy.zip.
					String name=files[i].getName().replaceAll("\\.txt", ".zip");

 

					dataout=new FileOutputStream("./logs/backup/"+name, false);

					zipstream=new ZipOutputStream(dataout);

					zipstream.setLevel(9);
					zipstream.setMethod(ZipOutputStream.DEFLATED);

					zipstream.putNextEntry(new ZipEntry(files[i].getName()));

					byte[] buffer=null;
					// The copy length comes from available() before reading. For 150000 bytes the
					// loop writes two 65536-byte chunks, 131072 bytes, and the last step writes
					// the remaining 18928.
					int bufferSize=datain.available();

					while(bufferSize>65536){
						buffer=new byte[65536];
						datain.read(buffer);
						zipstream.write(buffer);

						bufferSize-=65536;
					}

					buffer=new byte[bufferSize];
					datain.read(buffer);
					zipstream.write(buffer);

					zipstream.closeEntry();
					zipstream.flush();
					zipstream.finish();
					zipstream.close();

					dataout.close();

					datain=null;
					buffer=null;
					zipstream=null;
				}
			}

			dir=null;
		}
		catch (Exception e) {
		}

		datain=null;
		dataout=null;
		zipstream=null;

		System.out.println("Finish Zipping Log Files : "+new Date());
	}
	
	
	/**
	 * Each open method builds a writer with the prefix ./logs/<suffix>-<tag>-, giving files such
	 * as <suffix>-S-dd-MM-yyyy.txt. Building the writer creates the file and writes a restart
	 * banner.
	 */
	public static void openServerLog(String suffix){
		loggers.put("SERVER_LOG", new LogWriter("./logs/"+suffix+"-S-"));

	}
	
	public static void openClientLog(String suffix){
		loggers.put("CLIENT_LOG", new LogWriter("./logs/"+suffix+"-C-"));
	}
	
	public static void openFileLog(String suffix){
		loggers.put("FILE_LOG", new LogWriter("./logs/"+suffix+"-F-"));

	}
	 

	public static void openSsoLog(String suffix){
		loggers.put("SSO_LOG", new LogWriter("./logs/"+suffix+"-SSO-"));

	}
	
	public static void openDbLog(String suffix){
	    loggers.put("DB_LOG", new LogWriter("./logs/"+suffix+"-DB-"));

	 }

	public static void openDefaultLog(String suffix){
	    loggers.put("DEFAULT_LOG", new LogWriter("./logs/"+suffix+"-DEFAULT-"));

	 }
	
	public static void openInLog(String suffix){
	    loggers.put("IN_LOG", new LogWriter("./logs/"+suffix+"-IN-"));
	}
	
	public static void openOutLog(String suffix){
	    loggers.put("OUT_LOG", new LogWriter("./logs/"+suffix+"-OUT-"));
	}
	
	public static void openRequestLog(String suffix){
	    loggers.put("REQ_LOG", new LogWriter("./logs/"+suffix+"-REQ-"));
	}

	public static void logServer(String msg){
		LogWriter logger=(LogWriter) loggers.get("SERVER_LOG");
		if(logger!=null){   			
				  logger.logLine(msg);
		      
		}
	}

	public static void logServerException(Exception e){
		LogWriter logger=(LogWriter) loggers.get("SERVER_LOG");
		if(logger!=null){
			logger.logException(e);
		}
	}

	public static void logClient(String msg){
		LogWriter logger=(LogWriter) loggers.get("CLIENT_LOG");
		if(logger!=null){   		
			logger.logLine(msg);		      
		}
	}

	public static void logFile(String msg){
		LogWriter logger=(LogWriter) loggers.get("FILE_LOG");
		if(logger!=null){
			logger.logLine(msg);
		}
	}

	public static void logFileException(Exception e){
		LogWriter logger=(LogWriter) loggers.get("FILE_LOG");
		if(logger!=null){
			logger.logException(e);
		}
	}

	
		public static void logSso(String msg){
			LogWriter logger=(LogWriter) loggers.get("SSO_LOG");
			if(logger!=null){   			
					  logger.logLine(msg);
			      
			}
		}

		public static void logDb(String msg){
			LogWriter logger=(LogWriter) loggers.get("DB_LOG");
			if(logger!=null){   			
					  logger.logLine(msg);
			      
			}
		}

		public static void logDefault(String msg){
			LogWriter logger=(LogWriter) loggers.get("DEFAULT_LOG");
			if(logger!=null){   			
					  logger.logLine(msg);
			      
			}
		}
		public static void logIn(String msg){
			LogWriter logger=(LogWriter) loggers.get("IN_LOG");
			if(logger!=null){   			
					  logger.logLine(msg);
			      
			}
		}

		public static void logOut(String msg){
			LogWriter logger=(LogWriter) loggers.get("OUT_LOG");
			if(logger!=null){   			
					  logger.logLine(msg);
			      
			}
		}

		public static void logRequest(String msg){
			LogWriter logger=(LogWriter) loggers.get("REQ_LOG");
			if(logger!=null){   			
					  logger.logLine(msg);
			      
			}
		}
		
		/**
		 * Close methods leave the writer in the table, and logLine opens its own stream on each
		 * call, so later log calls for that key still write.
		 */
		public static void closeRequestLog(){
			LogWriter logger=(LogWriter) loggers.get("REQ_LOG");
			if(logger!=null){
				logger.closeStream();
			}	
		}		
		
		public static void closeServerLog(){
			LogWriter logger=(LogWriter) loggers.get("SERVER_LOG");
			if(logger!=null){
				logger.closeStream();
			}
		}

		public static void closeClientLog(){
			LogWriter logger=(LogWriter) loggers.get("CLIENT_LOG");
			if(logger!=null){
				logger.closeStream();
			}
			
				
		}

		public static void closeDbAndDefault(){
		LogWriter logger=(LogWriter) loggers.get("DB_LOG");
		if(logger!=null){
			logger.closeStream();
		}

		LogWriter logger2=(LogWriter) loggers.get("DEFAULT_LOG");
		if(logger2!=null){
			logger2.closeStream();
		}
	}

		
		public static void closeInLog(){
			LogWriter logger=(LogWriter) loggers.get("IN_LOG");
			if(logger!=null){
				logger.closeStream();
			}
		}
		public static void closeOutLog(){
			LogWriter logger=(LogWriter) loggers.get("OUT_LOG");
			if(logger!=null){
				logger.closeStream();
			}
		}

	public static File[] listFiles2(String str) throws Exception
	{
	  return new File(str).listFiles();
	}
}
