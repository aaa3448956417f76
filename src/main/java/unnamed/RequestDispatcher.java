package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class RequestDispatcher extends Thread
{
    private static ResponseBuffer pendingRequest = null;
    private static StringBuffer buffer = new StringBuffer();

    public RequestDispatcher()
    {
        start();
    }

    public synchronized void run()
    {
        for (boolean running = true; running; )
        {
            if (ResponseBuffer.pendingRecords.size() > 0)
            {
                String clientKey = null;
                ResponseBuffer mr = null;
                int key;
                for (Enumeration e = ResponseBuffer.pendingRecords.keys(); e.hasMoreElements(); )
                {
                    key = ((Integer)e.nextElement()).intValue();
                    if (pendingRequest != null && pendingRequest.requestId == key && pendingRequest.status == 0)
                    {
                        mr = (ResponseBuffer)ResponseBuffer.pendingRecords.remove(Integer.valueOf(key));
                        clientKey = mr.clientKey;
                        sendMessage(clientKey, "<RP>!--Reply Returned Successfully--! ");
                        sendMessage(clientKey, pendingRequest.reply);
                        pendingRequest = null;
                        continue;
                    }
                    if (pendingRequest != null && pendingRequest.requestId == key)
                    {
                        clientKey = ((ResponseBuffer)ResponseBuffer.pendingRecords.remove(Integer.valueOf(key))).clientKey;
                        sendMessage(clientKey, "<RP>The Client is not availble at the time try again later");
                        pendingRequest = null;
                        continue;
                    }
                    pause(5);
                }

            } else
            {
                pause(5);
            }
        }

    }

    private final void extractZip(byte zipBuff[])
    {
        try
        {
            ZipInputStream zIn = null;
            ZipEntry zentry = null;
            zIn = new ZipInputStream(new BufferedInputStream(new ByteArrayInputStream(zipBuff)));
            while ((zentry = zIn.getNextEntry()) != null)
            {
                byte data[] = new byte[1000];
                BufferedOutputStream zOut = new BufferedOutputStream(new FileOutputStream("TESTout.txt"), 1000);
                int count = 0;
                while ((count = zIn.read(data, 0, 1000)) != -1) 
                    zOut.write(data, 0, count);
                zOut.flush();
                zOut.close();
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private final void pause(int time)
    {
        try
        {
            sleep(time);
        }
        catch(Exception localException) { }
    }

    private final void sendMessage(String clientKey, String message)
    {
        RemoteConsoleListener.getInstance().sendMessage(clientKey, message);
    }

    private final void sendZipFile(String senderName, byte zipBuff[])
    {
        RemoteConsoleListener.getInstance().sendZipFile(senderName, zipBuff);
    }

    private final void sendZipRequest(String senderName, String message, boolean compressed)
    {
        RemoteConsoleListener.getInstance().sendZipRequest(senderName, message);
    }

    public static void setPendingRequest(ResponseBuffer request)
    {
        pendingRequest = request;
    }
}
