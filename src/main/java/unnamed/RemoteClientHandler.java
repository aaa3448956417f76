package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class RemoteClientHandler extends Thread
{
    public Socket socket = null;
    public InputStream input = null;
    public OutputStream output = null;
    public int timeout = 0;
    public boolean connected = false;
    public String remoteAddress = null;
    public StringBuilder lineBuffer = null;
    public long lastActivity = 0L;
    public Object lock = new Object();
    private long connectTime = 0L;
    public MessageQueue outQueue = null;
    public MessageQueue inQueue = null;
    public boolean closed = false;
    public String label = null;
    public int zipMode = 0;
    public String clientName = null;
    public long lastPingTime = 0L;
    public long createdTime = 0L;
    public boolean flagged = false;
    public int counter = 0;

    public RemoteClientHandler(Socket socket, String clientName, int timeout)
    {
        try
        {
            this.socket = socket;
            this.timeout = timeout;
            input = this.socket.getInputStream();
            output = this.socket.getOutputStream();
            remoteAddress = this.socket.getInetAddress().toString();
            connected = true;
            inQueue = new MessageQueue();
            outQueue = new MessageQueue();
            resetConnectTime();
            createdTime = System.currentTimeMillis();
            new RemoteSender(this);
            enqueue(ConsoleCommands.getBuildTag());
            setPriority(9);
            setName("<Authentication RemoteClient> RemoteClient");
            start();
        }
        catch(Exception e)
        {
            LogManager.logClient("<ERROR><RemoteClient><constructor()> " + e.toString());
            connected = false;
            LogManager.logClient("<DEBUG> RemoteClient Removed");
        }
    }

    public String readLine()
        throws Exception
    {
        char data = '\0';
        char eolByte = '\n';
        int length = 0;
        try
        {
            if (input == null)
                throw new IOException();
            int read = input.read();
            if (read == -1)
                throw new IOException();
            data = (char)read;
            while (data != eolByte) 
            {
                length++;
                lineBuffer.append(data);
                read = input.read();
                data = (char)read;
                if (read == -1)
                    throw new IOException();
                if (input == null)
                    throw new IOException();
                if (length > 700)
                    throw new IOException("Invalid Frame Exception");
            }
        }
        catch(Exception e)
        {
            disconnect();
            throw e;
        }
        lastActivity = System.currentTimeMillis();
        return lineBuffer.toString();
    }

    public synchronized String readFrame()
        throws Exception
    {
        char data = '\0';
        char eolByte = '\n';
        int length = 0;
        try
        {
            if (input == null)
                throw new IOException();
            int read = input.read();
            if (read == -1)
                throw new IOException();
            data = (char)read;
            while (data != eolByte) 
            {
                length++;
                lineBuffer.append(data);
                read = input.read();
                data = (char)read;
                if (read == -1)
                    throw new IOException();
                if (input == null)
                    throw new IOException();
                if (length > 1000)
                {
                    LogManager.logServer("Invalid Frame Recieved " + lineBuffer.toString());
                    throw new IOException("Invalid Frame Exception");
                }
            }
        }
        catch(Exception e)
        {
            throw e;
        }
        lastActivity = System.currentTimeMillis();
        return lineBuffer.toString();
    }

    private final void readChunk()
        throws IOException
    {
        byte term[] = new byte[4];
        for (int i = 0; i < term.length; i++)
            term[i] = (byte)input.read();

        int requestId = ByteConverter.bytesToInt(term, 0, 4);
        lastActivity = System.currentTimeMillis();
        byte sequence[] = new byte[4];
        for (int i = 0; i < sequence.length; i++)
            sequence[i] = (byte)input.read();

        int dataLen = ByteConverter.bytesToInt(sequence, 0, 4);
        lastActivity = System.currentTimeMillis();
        if (requestId < 0 || dataLen < 0 || dataLen > Integer.MAX_VALUE - requestId)
            throw new IOException("Invalid Frame Exception");
        byte data[] = readBytes(requestId + dataLen);
        lastActivity = System.currentTimeMillis();
        System.out.println("Remote File Data [" + requestId + "] [" + dataLen + "]");
        ChunkInfo msg = new ChunkInfo(requestId, dataLen, data);
        msg.decrementDepth();
        if (msg.getDepth() > 0)
            QueueRegistry.getClientQueue().add(msg.toBytes());
    }

    private final byte[] readBytes(int length)
        throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
        byte buf[] = new byte[8192];
        int remaining = length;
        while (remaining > 0)
        {
            int count = input.read(buf, 0, Math.min(remaining, buf.length));
            if (count == -1)
                throw new IOException();
            out.write(buf, 0, count);
            remaining -= count;
        }
        return out.toByteArray();
    }

    public void writeLine(String msg)
    {
        if (msg == null)
            return;
        if (connected)
        {
            msg = msg + "\n";
            synchronized (lock)
            {
                try
                {
                    output.write(msg.getBytes());
                    output.flush();
                }
                catch(Exception e)
                {
                    disconnect();
                }
            }
        }
    }

    public void writeBytes(byte buff[])
    {
        if (buff == null)
            return;
        if (connected)
            synchronized (lock)
            {
                try
                {
                    output.write(buff);
                    output.flush();
                }
                catch(Exception e)
                {
                    disconnect();
                }
            }
    }

    @Override
    public void run()
    {
        ConsoleCommandHandler sortType = null;
        sortType = new ConsoleCommandHandler(this);
        while (connected && socket != null) 
        {
            try
            {
                lineBuffer = new StringBuilder(64);
                String data = readFrame();
                if (data != null && data.trim().length() > 0 && !data.equalsIgnoreCase("null") && data != null && !data.equals(0)){
                    sortType.execute(data.toUpperCase());
                }
            }
            catch(Exception e)
            {
                disconnect();
                LogManager.logClient("<ERROR><AuthClient><RemoteClient> - run()2> " + e.toString());
            }
        }
        System.out.println("end");
    }

    public void sendKeepAlive()
    {
        long now = System.currentTimeMillis();
        if (now - lastPingTime >= 1000L || now < lastPingTime)
        {
            String frame = "0\002" + System.currentTimeMillis();
            writeLine(frame);
            lastPingTime = System.currentTimeMillis();
        }
    }

    public void setZipMode(int sortType)
    {
        zipMode = sortType;
    }

    private final synchronized void markClosed()
    {
        closed = true;
    }

    public synchronized boolean isClosed()
    {
        return closed;
    }

    private final void pause(int millis)
    {
        try
        {
            sleep(millis);
        }
        catch(Exception localException) { }
    }

    public void disconnect()
    {
        connected = false;
        try
        {
            input.close();
        }
        catch(Exception localException) { }
        try
        {
            output.close();
        }
        catch(Exception localException1) { }
        if (socket != null)
            try
            {
                socket.close();
            }
            catch(Exception localException2) { }
        RemoteConsoleListener.getInstance().removeClient(this);
        input = null;
        output = null;
        socket = null;
        connectTime = 0L;
    }

    public int getPendingCount()
    {
        try
        {
            if (outQueue == null)
                return -1;
            else
                return outQueue.size();
        }
        catch(Exception e)
        {
            return -1;
        }
    }

    public MessageQueue getInQueue()
    {
        return inQueue;
    }

    public MessageQueue getOutQueue()
    {
        return outQueue;
    }

    private final void resetConnectTime()
    {
        connectTime = System.currentTimeMillis();
    }

    public String getConnectKey()
    {
        String tmp = null;
        StringBuilder buf = new StringBuilder();
        buf.append(connectTime);
        tmp = buf.toString();
        return tmp;
    }

    public void enqueue(Object obj)
    {
        outQueue.enqueue(obj);
    }

    public void writeZip(int len, byte buff[], String from, int type, String userId)
    {
        System.out.println("-----------inside writeZip-------------------");
        if (connected)
            synchronized (lock)
            {
                try
                {
                    zipMode = 1;
                    output.write("Z".getBytes());
                    byte b[] = ByteConverter.intToBytes(len);
                    output.write(b);
                    if (len > 0)
                    {
                        System.out.println("**********************");
                        if (zipMode == 1)
                        {
                            System.out.println("<RemoteClient> Write Zip File : type = " + type + " from = " + from + " length = " + len);
                            writeFileToClient(buff);
                        } else
                        {
                            output.write(buff);
                        }
                    }
                    output.flush();
                }
                catch(Exception e)
                {
                    LogManager.logClient("Write Zip Error - " + from + " : " + e.toString());
                    disconnect();
                }
            }
    }

    public void writeFileToClient(byte bytes[])
        throws Exception
    {
        if (!connected)
            return;
        try
        {
            int chunkSize = 1024;
            int offset = 0;
            if (bytes.length < chunkSize)
            {
                output.write(bytes);
                output.flush();
            } else
            {
                while (bytes.length - offset > chunkSize) 
                {
                    output.write(bytes, offset, chunkSize);
                    output.flush();
                    offset += chunkSize;
                }
                int remainingLength = bytes.length - offset;
                output.write(bytes, offset, remainingLength);
                output.flush();
            }
        }
        catch(Exception e)
        {
            connected = false;
            throw new Exception("writeFileToClient : " + e.toString());
        }
    }
}
