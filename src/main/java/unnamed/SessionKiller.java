package unnamed;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

public class SessionKiller extends Thread
{
	private static Hashtable<String, TextBuffer> killedSessions = new Hashtable<String, TextBuffer>();
	
	public SessionKiller()
	{
		setPriority(Thread.NORM_PRIORITY + 2);
		start();
	}

	
	
	@Override
	public void run()
	{
		ThreadCounter.workerThreads++;

		boolean running = true;
      int c = 0;		
		while(running)
      {
         try
         {
            if(!ServerConfig.billingEnabled)
            {
               markUsersForKill(ServerConfig.cmId);
               c++;
               Object[] users = ClientRegistry.getInstance().getClients().toArray();
               for(int i = 0; i < users.length; i++)
                  markUsersForKill(((ClientConnection)users[i]).extraFour);
               if(c % 3 == 0)
               {
                  sendKillMessages();
                  c = 0;
               }
            }
         }
         catch(Exception e)
         {
         }
         pause();
		}
		
		ThreadCounter.workerThreads--;
	}


   
   
   public static void markUsersForKill(String tenantCode)
   {
      // Call stored procedure to get a list of users, which should be notified to kill their session
      ResultSet rs = null;
      Hashtable newKilledSessions = new Hashtable();
      DbConnector db = null;
      CallableStatement proc = null;
      
      try
      {
         
         if(ServerConfig.cleanupOnExit) 
         {
            proc = AppConfig.getInstance().getListener().getSmmDb().prepareCall("{call sp_smm_get_mk_for_killed_users(?,?)}");
            proc.setString(1, tenantCode);
            proc.registerOutParameter(2, oracle.jdbc.OracleTypes.CURSOR);
            rs = proc.executeQuery();

            rs = (ResultSet)proc.getObject(2);
         }
         else 
         {
            proc = AppConfig.getInstance().getListener().getSmmDb().prepareCall("{call SMM_Get_Mark_For_Killed_Users_New(?)}");
            proc.setString(1, tenantCode);
            rs = proc.executeQuery();
         }
         
         

         while(rs.next())
         {
            // Prepare session kill notification message and add it to the main bucket
            String sessionId = rs.getString("SESSION_ID");
            TextBuffer killMessage = null;
            
            if(killedSessions.get(sessionId) == null)
            {	
               killMessage = new TextBuffer();
               killMessage.append(Short.valueOf((short) 74));
               killMessage.append("\u0002");
               killMessage.append(sessionId);
               killMessage.append("\u0002");
               killMessage.append(tenantCode);
               BucketRegistry.getPrimaryBucket().add(new CodeLabel(1, killMessage.toString()));
               
               if(newKilledSessions.size() < 1000)
                  newKilledSessions.put(sessionId, killMessage);
               killMessage = null;
            }
         }

         killedSessions.putAll(newKilledSessions);
         rs.close();
      }
      catch(Exception e)
      {
         LogManager.logServer("Error at Kill Users in UserManager " + e.getMessage());
         e.printStackTrace();
      }
      finally
      {
         try { if(rs != null) rs.close(); } catch (SQLException ex) {  }
         try { proc.close(); } catch (SQLException ex) { }
      }
      
		rs = null;
      newKilledSessions = null;
      proc = null;
		
   } // end of markUsersForKill
   
   
   
	public static void sendKillMessages()
	{   
		 TextBuffer killMessage = null;
       String sessionId = null;
		try
		{   
			Enumeration keys = killedSessions.keys();
			while(keys.hasMoreElements())
			{
				
				try
				{
					   sessionId = (String) keys.nextElement();
						if(sessionId != null)
						{
							killMessage = killedSessions.get(sessionId);
							BucketRegistry.getPrimaryBucket().add(new CodeLabel(1, killMessage.toString()));
							killedSessions.remove(sessionId);
							killMessage = null;
						}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
			}
		}
		catch(Exception e)
		{
			LogManager.logServer("Error at Kill Users in UserManager " + e.getMessage());
			e.printStackTrace();
		}
		
		killMessage = null;
		sessionId = null;
	}
	

	public static void removeSession(String sessionId)
	{
		try
		{
			killedSessions.remove(sessionId);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
   
   
   public static int getKilledCount()
   {
		try
		{
			return killedSessions.size();
		}
		catch(Exception e)
		{
         return 0;
		}
   }
   

   
	private final void pause()
	{
		try 
		{			
			sleep(10000);
		} 
		catch (Exception e) 
		{
		}
	}
}
