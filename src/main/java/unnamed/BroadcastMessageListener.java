/*
 * Runs one background thread that polls the price database for broadcast messages and posts those
 * that qualify to the primary bucket as notifications. Each pass of run calls readBroadcasts,
 * which reads rows from a stored procedure and routes each one by delivery type: immediate rows go
 * straight to dispatchMessage, while scheduled rows are either dispatched or marked expired or
 * invalid through updateStatus. dispatchMessage filters by message type and tenant, then
 * serialises a BroadcastMessage into a CodeLabel. The thread starts as soon as getInstance first
 * builds the instance.
 */
package unnamed;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BroadcastMessageListener extends Thread
{
   /**
    * Created on the first getInstance call; getInstance is synchronized so concurrent first calls
    * cannot start two polling threads.
    */
   private static BroadcastMessageListener instance = null;
   /**
    * Formats the current day as yyyyMMdd so it can be parsed to an int and compared with a row's
    * ExpDate; yyyyMMdd digits grow with the calendar, so the int comparison orders days correctly.
    */
   private Format dateFormat;

   /**
    * Used both as status codes written by updateStatus and, in readBroadcasts, as the message
    * types that scheduled delivery rejects.
    */
   public static final int STATUS_SENT		 = 1;
   public static final int STATUS_READ       = 2;
   public static final int STATUS_EXPIRED    = 3;
   public static final int STATUS_INVALID    = 4;

   /**
    * Values of a row's DeliveryType column; any other value leaves the row neither dispatched nor
    * updated.
    */
   private static final int DELIVERY_IMMEDIATE = 1;
   private static final int DELIVERY_SCHEDULED = 2;

   private int loopCount = 0;


   public static synchronized BroadcastMessageListener getInstance()
   {
      if(instance == null)
         instance = new BroadcastMessageListener();
       
      return instance;
   }
    
   private BroadcastMessageListener()
   {
      dateFormat = new SimpleDateFormat("yyyyMMdd");
      start();
   }

	
   @Override
   public void run()
   {
      LogManager.logServer("BroadcastMessageListener Thread started");
      while(true)
      {
         // With the increment below, housekeep first runs on pass 12 and then every 11 passes:
         // passes 1 to 11 raise loopCount to 11, so the check on pass 12 is true.
         if(loopCount > 10)
         {
            loopCount = 0;
            housekeep();
         }
         readBroadcasts();
         // The sleep between polls is ServerConfig.broadcastPollDelayMs milliseconds.
         pause(ServerConfig.broadcastPollDelayMs);
         loopCount++;
      }
   }
    
   private final void housekeep()
   {
   }
   
   private final void readBroadcasts()
   {
      // read the messages that are intended for this tenant
      // in case of scheduled delivery, if delivery date has arrived, post messages to the bucket
      DbConnector db = AppConfig.getInstance().getListener().getPriceDb();
      CallableStatement proc = null;
      ResultSet rs = null;
      Date dt = new Date();
      int nowTime = Integer.parseInt(dateFormat.format(dt));
      dt = null;
      String[] msgParams = null;
      int messageId = 0;
      int expDate = 0;
      int msgType = 0;
      int deliveryType = 0;
      try
      {
         // The Oracle procedure returns rows through a cursor out-parameter read with getObject;
         // the other procedure returns them directly from executeQuery.
         if(ServerConfig.oracleMainDb)
         {
            proc = db.prepareCall("{call SP_NM_READ_BRDCAST_MSG(?)}");
            proc.registerOutParameter(1, oracle.jdbc.OracleTypes.CURSOR);
            proc.executeQuery();
            rs = (ResultSet)proc.getObject(1);
         }
         else
         {
            proc = db.prepareCall("{call NM_READ_BROADCAST_MESSAGE()}");
            rs = proc.executeQuery();
         }

         while(rs.next())
         {
            msgParams = new String[6];
            msgParams[0] = rs.getString("MessageId");
            // Only the two text fields are escaped; the others stay raw strings because
            // BroadcastMessage parses them to ints again.
            msgParams[1] = UnicodeEscapes.escape(rs.getString("Message_1"));
            msgParams[2] = UnicodeEscapes.escape(rs.getString("Message_2"));
            msgParams[3] = rs.getString("ExpDate");
            msgParams[4] = rs.getString("DestComp");
            msgParams[5] = rs.getString("MsgType");

            // A non-numeric MessageId, ExpDate or MsgType skips only that row.
            // The remaining rows are still processed in this pass.
            try
            {
               messageId = Integer.parseInt(msgParams[0]);
               expDate = Integer.parseInt(msgParams[3]);
               msgType = Integer.parseInt(msgParams[5]);
            }
            catch(NumberFormatException e)
            {
               LogManager.logServer("<BroadcastMessageListener> Skipping message with non-numeric field " + e.toString());
               continue;
            }
            deliveryType = rs.getInt("DeliveryType");

            if(deliveryType == DELIVERY_IMMEDIATE)
               dispatchMessage(msgParams, msgType);
            else if(deliveryType == DELIVERY_SCHEDULED)
            {
               // Scheduled rows with message type 1, 2 or 4 are marked invalid. Other types go to
               // the expiry check, where an ExpDate equal to today still counts as live; of those,
               // dispatchMessage only sends type 3.
               if(msgType == STATUS_READ || msgType == STATUS_INVALID || msgType == STATUS_SENT)
               {
                  LogManager.logClient("<BroadcastMessageListener> Invalid delivery type with msg type");
                  updateStatus(messageId, STATUS_INVALID);
               }
               else if(expDate >= nowTime)
                  dispatchMessage(msgParams, msgType);
               else
               {
                  LogManager.logClient("<BroadcastMessageListener> Message has expired ");
                  updateStatus(messageId, STATUS_EXPIRED);
               }
            }
            msgParams = null;
            msgType = 0;
            messageId = 0;
         }
      }
      catch(SQLException e1)
      {
         // Either failure only ends this pass; run sleeps and tries again.
         LogManager.logServer("<BroadcastMessageListener> Failed to read broadcast messages " + e1.toString());
      }
      catch(Exception e2)
      {
         LogManager.logServer("<BroadcastMessageListener> Failed get callable stmt " + e2.toString());
      }
      finally
      {
         // Each close has its own try, so a failure closing the result set still closes the
         // statement.
         try{rs.close();}catch(Exception e){e.printStackTrace();}
         try{proc.close();}catch(Exception e){e.printStackTrace();}
      }
      rs = null;
      proc = null;
      msgParams = null;
      messageId = 0;
      expDate = 0;
      msgType = 0;
      deliveryType = 0;
   }

   private final void dispatchMessage(String[] msgParams, int msgType)
   {
      boolean done = false;
      BroadcastMessage brMsg = null;
      switch(msgType)
      {
         // Types 1 to 3 fall through and reach every tenant. Type 4 is sent only when DestComp
         // matches cmId, ignoring case and surrounding spaces. All other types are dropped.
         case 1:{}
         case 2:{}
         case 3:   // for all tenants
            done = true;
            break;
         case 4:   // for selected tenant
            // Both sides are trimmed and compared ignoring case, so a DestComp of " ABC " matches
            // a cmId of "abc".
            if(ServerConfig.cmId.trim().equalsIgnoreCase(msgParams[4].trim()))
               done = true;
            break;
         default:
            break;
      }
      if(done)
      {
         brMsg = new BroadcastMessage(msgParams);
         String msg = brMsg.serialize();
         // The serialised message is wrapped with code 1 and appended to the primary bucket.
         CodeLabel notification = new CodeLabel(1, msg);
         BucketRegistry.getPrimaryBucket().add(notification);
      }
      done = false;
      brMsg = null;
   }

   private final void pause(long ms)
   {
      // An interrupt only cuts the sleep short; the polling loop carries on.
      try { sleep(ms); } catch(InterruptedException e) { }
   }

   /**
    * Picks the procedure by the same database flag as readBroadcasts. The inner catch handles a
    * failed update and the outer one a failure to prepare the call; both only log, so the caller's
    * row loop continues.
    */
   public void updateStatus(int msgId, int status)
   {
      DbConnector db = AppConfig.getInstance().getListener().getPriceDb();
      CallableStatement proc = null;
      try
      {
         if(ServerConfig.oracleMainDb)
            proc = db.prepareCall("{call SP_NM_UPD_BRDCAST_MSG_STATUS(?,?)}");
         else
            proc = db.prepareCall("{call NM_UPDATE_BROADCAST_MESSAGE_STATUS(?,?)}");
         try
         {
            proc.setInt(1, msgId);
            proc.setInt(2, status);
            proc.executeUpdate();
         }
         catch(SQLException e)
         {
            e.printStackTrace();
            LogManager.logServer("<BroadcastMessageListener> Failed to update status of the message " + e.toString());
         }
      }
      catch(Exception e)
      {
         LogManager.logServer("<BroadcastMessageListener> Failed get callable stmt " + e.toString());
         e.printStackTrace();
      }
      finally
      {
         try{if(proc != null) proc.close();}catch(SQLException e){e.printStackTrace();}
      }
      proc = null;
   }
}
