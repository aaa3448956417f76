package unnamed;

public class BroadcastMessage
{
   public int    messageId = 0;
   public String message1 = null;
   public String message2 = null;
   public int    expDate = 0;
   public String destComp = null;
   public int    msgType = 0;

	
   public BroadcastMessage()
   {
   }
    
   public BroadcastMessage(String[] msgParams)
   {
      messageId = Integer.parseInt(msgParams[0]);
      message1 = msgParams[1];
      message2 = msgParams[2];
      expDate = Integer.parseInt(msgParams[3]);
      destComp = msgParams[4];
      msgType = Integer.parseInt(msgParams[5]);
   }
    
   public String serialize()
   {
      TextBuffer strMsg = new TextBuffer(64);
      strMsg.append("85\u0002");
      strMsg.append(messageId + "\u0019");
      if(message1 != null)
         strMsg.append(message1 + "\u0019");
      else
         strMsg.append("\u0019");
      if(message2 != null)
         strMsg.append(message2 + "\u0019");
      else
         strMsg.append("\u0019");
      strMsg.append(expDate + "\u0019");
      if(destComp != null)
         strMsg.append(destComp + "\u0019");
      else
         strMsg.append("\u0019");
      strMsg.append(msgType + "\u0019");

      return strMsg.toString();
   }
}
