/*
 * Background thread that starts itself on construction, then every 30 seconds reads the GMT time
 * of day as minutes since midnight and ends the process, after closing the logs, once that time
 * reaches the configured down time. Server types 11, 3, 5, 14, 8 and 9 exit only between the down
 * and up times, while types 12, 2, 20 and 10 exit at any time from the down time on.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class RestartTimer extends Thread {

	public RestartTimer() {
		System.out.println("Creating RestartTimer");
		setPriority(Thread.NORM_PRIORITY + 3);
		// Starting here means creating the object is enough to arm the timer.
		start();
	}

	@Override
	public void run() {
		// Minutes since midnight, so a down time of 22:30 gives 1350.
		int ExitHour = (ServerConfig.downHour * 60 + ServerConfig.downMinute);
		int iStartHour = (ServerConfig.upHour * 60 + ServerConfig.upMinute);
		System.out.println("Starting RestartTimer with ExitHour = " + ExitHour + " & iStartHour=" + iStartHour);
		ThreadCounter.count++;
		int iNow;

		boolean bgo = true;
		try {
			while (bgo) {
				Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				iNow = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
				try {
					// Both bounds are inclusive, so a down time of 1350 and an up time of 1380
					// match from 22:30 to 23:00 GMT.
					if (iNow >= ExitHour && iNow <= iStartHour
							&& (ServerConfig.serverType == 11 || ServerConfig.serverType == 3
									|| ServerConfig.serverType == 5 || ServerConfig.serverType == 14
									|| ServerConfig.serverType == 8 || ServerConfig.serverType == 9)) {
						System.out.println("Shutting Down Server from RestartTimer. " + new Date());
						LogManager.logServer("Shutting Down Server from RestartTimer. " + new Date());
						LogManager.logServer("iNow=" + iNow + " iExitHour=" + ExitHour + " iStartHour=" + iStartHour);
						LogManager.closeServerLog();
						LogManager.closeClientLog();
						LogManager.closeDbAndDefault();
						System.exit(0);
					}
					else if (iNow >= ExitHour
							&& (ServerConfig.serverType == 12 || ServerConfig.serverType == 2
									|| ServerConfig.serverType == 20 || ServerConfig.serverType == 10)) {
						System.out.println("Shutting Down Server from RestartTimer. " + new Date());
						LogManager.logServer("Shutting Down Server from RestartTimer. " + new Date());
						LogManager.closeServerLog();
						LogManager.closeClientLog();
						LogManager.closeDbAndDefault();
						System.exit(0);
					}
					else
						pause(30000);
				}
				catch (Exception expn) {}
				calendar = null;
			}
		}
		catch (Exception zexp) {}
		ThreadCounter.count--;
	}

	/**
	 * An interrupted sleep just returns early, and the loop checks the time again.
	 */
	private final void pause(int ms) {
		try {
			Thread.sleep(ms);
		}
		catch (Exception e) {}
	}
}
