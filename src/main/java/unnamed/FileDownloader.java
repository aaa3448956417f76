/*
 * A singleton thread that checks the GMT time of day every 10 seconds against the configured
 * critical period. Outside that period it calls FileRequestProcessor.processNext once at the start
 * of each stretch, and again on every pass while the processor's processedCount is 0. The first
 * getInstance call builds the object and starts the thread.
 */
package unnamed;

import java.util.Calendar;
import java.util.TimeZone;

public class FileDownloader extends Thread
{
	private static FileDownloader instance = null;

	private boolean running = false;
	private boolean outsideWindow = false;
	private boolean downloadTriggered = false;
	
	public static FileDownloader getInstance()
	{
		if (instance == null) instance = new FileDownloader();
		return instance;
	}
	
	private FileDownloader()
	{
		this.setName(this.getName() + "-FileDownloader");
		running = true;
		this.start();
	}
	
	public void run()
	{
		// Times are minutes since midnight; a start of 09:15 gives 9*60+15 = 555.
		int start = ServerConfig.criticalPeriodStartHour*60+ServerConfig.criticalPeriodStartMinute;
		int end = ServerConfig.criticalPeriodEndHour*60+ServerConfig.criticalPeriodEndMinute;

		ThreadCounter.count++;

		LogManager.logServer("<FD> Starting file downloader, critical period start " + start + ", end " + end);

		Calendar now;
		int time;
		while (running)
		{
			now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			time = now.get(Calendar.HOUR_OF_DAY)*60 + now.get(Calendar.MINUTE);

			// Both ends are inclusive: with a start of 540 and an end of 960, 16:00 (960) still
			// counts as inside.
			if (time>=start&&time<=end)
			{
				// inside the critical period: defer file requests
				outsideWindow = false;
				// Clearing the trigger here makes the first pass after the period ends process one
				// request.
				downloadTriggered = false;
			}
			else
			{
				outsideWindow  = true;
				if (!downloadTriggered||FileRequestProcessor.getInstance().processedCount==0)
				{
					FileRequestProcessor.getInstance().processNext();
					downloadTriggered = true;
				}
			}
			
			now = null;
			pause(10000);
		}
	}

	private final void pause(long ms)
	{
		try{Thread.sleep(ms);}catch (InterruptedException ex){}
	}
	
	public void runPendingDownloads()
	{
		// Processes a request only if the most recent poll found the time outside the critical
		// period.
		if (outsideWindow) FileRequestProcessor.getInstance().processNext();
	}
}
