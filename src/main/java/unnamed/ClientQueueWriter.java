/*
 * Drains one connected client's outgoing data on its own thread, started by the constructor at
 * raised priority. Each loop pass writes at most one frame: a single pending frame if any,
 * otherwise a batch of queued output lines joined into one frame, and only while the client is
 * registered. With nothing to send, it checks the client's timeout, reports queue size to the
 * network monitor and sleeps 5 ms. The shared ThreadCounter.writerThreads count is raised on entry
 * and lowered on exit.
 */
package unnamed;

public class ClientQueueWriter extends Thread
{
   private ClientConnection client = null;

   public ClientQueueWriter(ClientConnection client)
   {
      this.client = client;
      setPriority(Thread.NORM_PRIORITY + 3);
      start();
   }

   @Override
   public void run()
   {
      int cnt = 0;
      String message = null;
      StringBuilder str = new StringBuilder(4096);
      boolean added;

      // Locking the class keeps increments and decrements from concurrent writer threads from
      // being lost.
      synchronized(ThreadCounter.class)
      {
         ThreadCounter.writerThreads++;
      }

      try
      {
         while(client.isConnected())
         {
            try
            {
               added = false;
               // Pending frames take priority over the output queue; an unregistered client falls
               // through to the idle branch, so nothing is written until registration.
               if(client.getPendingSize() > 0 && client.registered)
               {
                  message = client.pollPending();
                  client.writeFrame(message);
                  message = null;
                  cnt++;
                  // After every 40 frames written without an idle pass in between, the thread
                  // sleeps 2 ms, for example after the 40th and 80th consecutive writes.
                  if(cnt % 40 == 0)
                  {
                     pause(2);
                     cnt = 0;
                  }
               }
               else if(client.getOutQueueSize() > 0 && client.registered)
               {
                  // fetch messages from client queue
                  int queueCnt = Math.min(ServerConfig.maxCollectingFrames, client.getOutQueueSize());
                  StringBuilder sb = new StringBuilder(4096);
                  // Joins up to ServerConfig.maxCollectingFrames queued lines into one frame, with a newline
                  // between lines and none after the last. Three lines a, b, c give "a\nb\nc".
                  while(queueCnt > 0)
                  {
                     added = true;
                     sb.append(client.pollOutput());
                     if(queueCnt > 1)
                        sb.append("\n");	
                     queueCnt--;
                  }
                  
                  // added stays false only when maxCollectingFrames is zero or less; in that case
                  // the loop above never runs and no frame is written.
                  if(added)
                  {
                     client.writeFrame(sb.toString());
                     message = null;
                  }
                  added = false;
                  sb = null;
                  
                  cnt++;
                  if(cnt % 40 == 0)
                  {
                     pause(2);
                     cnt = 0;              
                  }
                     
               }
               else
               {
                  // An idle pass restarts the 40-write count.
                  cnt = 0;
                  try
                  {
                     client.checkTimeout();
                     if(ServerConfig.netMonEnabled)
                     {
                        Component instStatus = NetMonClient.getInstance().getCurrentSession();
                        if(instStatus != null)
                           instStatus.setOutQueue(client.getOutQueueSize());
                     }
                  }
                  catch(Exception e)
                  {
                     e.printStackTrace();   
                  }
                  pause(5);
               }
                  
               // Runs after every branch, including the idle one.
               if(client.trusted)
               {
                  // A trusted client whose output queue exceeds ServerConfig.outQueueLimit is
                  // disconnected and the loop ends.
                  if(client.getOutQueueSize() > ServerConfig.outQueueLimit)
                  {
                     LogManager.logClient("<run> Closing client. Exceeded allowed Queue limit =" + ServerConfig.outQueueLimit + " for " + client.userName);
                     client.disconnect("Client queue size too big");
                     break;
                  }
               }
            }
            catch(Exception e1)
            {
               // A failure in one pass is printed and followed by a 5 ms pause; the loop continues
               // while the client stays connected.
               e1.printStackTrace();
               pause(5);
            }
         } // end of while
      }
      catch(Exception e)
      {
      }

      str = null;
      
      synchronized(ThreadCounter.class)
      {
         ThreadCounter.writerThreads--;
      }
   }


   private final void pause(int ms)
   {
      try
      {
         sleep(ms);
      }
      catch(Exception e)
      {
      }
   }
}
