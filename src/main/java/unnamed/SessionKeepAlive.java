/*
 * Keeps a set of session IDs alive by calling SMM_UPDATE_SESSION for each one on the SMM database
 * every 30 seconds from a background thread. Callers add and remove IDs; the constructor starts
 * the thread, and getInstance creates the instance on first use.
 */
package unnamed;

import java.sql.CallableStatement;
import java.util.Enumeration;
import java.util.Hashtable;

public class SessionKeepAlive extends Thread
{
	private static SessionKeepAlive instance = null;
	
	private Hashtable sessions = null;
	
	
	
	public static SessionKeepAlive getInstance()
	{
		if(instance == null)
			instance = new SessionKeepAlive();
		
		return instance;
	}


	
	public SessionKeepAlive()
	{
		sessions = new Hashtable();
		setPriority(Thread.NORM_PRIORITY);
		start();	
	}


	
	public void addSession(String sessionId)
	{
		// The ID is both key and value, so adding it twice keeps one entry, and touchSessions
		// reads the values.
		sessions.put(sessionId, sessionId);
	}

	
	
	public void removeSession(String sessionId)
	{
		sessions.remove(sessionId);
	}

	

	@Override
	public void run()
	{
		ThreadCounter.workerThreads++;
		
		boolean running = true;
		
		try
		{
			while(running)
			{
				touchSessions();
				pause(30000);
			}
		}
		catch(Exception e)
		{
		}
		
		ThreadCounter.workerThreads--;
	}

	
	
	private final void touchSessions()
	{
		String sessionId = null;
		Enumeration elements = null;
		try
		{
			elements = sessions.elements();
			while(elements.hasMoreElements())
			{
				sessionId = (String)elements.nextElement();
				if(sessionId == null)
					continue;

				updateSession(sessionId);
				
				sessionId = null;
				
			}
		}
		catch(Exception e)
		{
		}
		
		elements = null;
		sessionId = null;
	}
	
	
	
	/**
	 * Errors are swallowed per session, so one failed update does not stop the rest of the pass.
	 */
	private final void updateSession(String sessionId)
	{
		DbConnector db = AppConfig.getInstance().getListener().getSmmDb();
		CallableStatement updSession = null;
		try
		{	
			updSession = db.prepareCall("{call SMM_UPDATE_SESSION(?)}");
			updSession.setString(1, sessionId);
			updSession.execute();
		}
		catch(Exception e1)
		{
		}
		finally
		{
			try { updSession.close(); } catch(Exception e) { }
			db = null;
			updSession = null;
		}
	}
	
	
	
	private final void pause(int ms)
	{
		try
		{ 
			this.sleep(ms); 
		} 
		catch(Exception e) 
		{
		}
	}
}
