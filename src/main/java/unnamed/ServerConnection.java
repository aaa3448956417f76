package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class ServerConnection extends Thread
{
    public String hosts[] = null;
    public int port = 0;
    public String name = null;
    public int hostIndex = -1;
    public Socket socket = null;
    public InputStream input = null;
    public OutputStream output = null;
    public int readTimeoutMillis = 0;
    public long lastReadTime = 0L;
    public long startTime = 0L;
    public boolean connected = false;
    public String description = null;
    public boolean authenticated = false;
    public boolean running = true;
    public LoginSession listener = null;

    public ServerConnection(String hosts[], int port, String name, int readTimeout)
    {
        this.hosts = hosts;
        this.port = port;
        this.name = name;
        readTimeoutMillis = readTimeout;
        connected = false;
        setPriority(8);
        start();
        new MarketDataReader(this);
    }

    @Override
    public void run()
    {
        ThreadCounter.count++;
        while (true)
            if (!connected)
                connect();
            else
            {
                flushOutgoing();
                pause(100);
            }
    }

    public void flushOutgoing()
    {
        while (QueueRegistry.getSessionQueue().size() > 0)
        {
            String line = (String)QueueRegistry.getSessionQueue().remove();
            System.out.println("<RTC> toServer " + line);
            sendLine(line);
        }
    }

    private final void clearState()
    {
    }

    public void setAuthenticated(boolean authenticated)
    {
        this.authenticated = authenticated;
        running = false;
    }

    public void connect()
    {
        int attempts = 0;
        String address = nextHost();
        try
        {
            socket = new Socket(address, port);
            input = socket.getInputStream();
            output = socket.getOutputStream();
            lastReadTime = System.currentTimeMillis();
            connected = true;
            description = name + " @ " + address + ":" + port;
            LogManager.logServer(description + " Connected");
            running = true;
            sendLine(buildLoginFrame());
            while (attempts < 600 && running)
            {
                attempts++;
                pause(100);
            }
            MarketDataCache.getInstance().startAll();
            ServerConfig.realTimeAuthenticated = authenticated;
            if (authenticated)
            {
                if (ServerConfig.consoleOutputEnabled)
                    System.out.println("Authentication Successful !!! ");
                DataCache.getInstance().flush();
            } else
            {
                disconnect("Authentication Failed... ");
            }
        }
        catch(Exception e)
        {
            String reason = "Error Connecting to Server " + name + " @ " + address + ":" + port + ". - " + e.toString();
            if (connected)
                disconnect(reason);
            else
            {
                LogManager.logServer(reason);
                pause(5000);
            }
        }
    }

    private final String buildLoginFrame()
    {
        StringBuilder builder = new StringBuilder();
        builder.append('\033');
        builder.append("82");
        builder.append('\031');
        builder.append(ServerConfig.cmId);
        builder.append('\031');
        builder.append(ServerConfig.cmId);
        builder.append('\031');
        builder.append(0);
        builder.append('\031');
        builder.append(ServerConfig.protocolVersion);
        builder.append('\031');
        builder.append(ServerConfig.clientVersion);
        builder.append('\031');
        builder.append("ABCDEFGHIJKL");
        builder.append('\031');
        builder.append(ServerConfig.userId);
        builder.append('\032');
        return builder.toString();
    }

    public void checkReadTimeout()
    {
        long now = System.currentTimeMillis();
        if (now - lastReadTime >= readTimeoutMillis)
            disconnect(description + " Read Time Out " + (now - lastReadTime));
    }

    public void disconnect(String reason)
    {
        if (connected)
        {
            LogManager.logServer(reason);
            connected = false;
            authenticated = false;
            MarketDataCache.getInstance().startAll();
            ServerConfig.realTimeAuthenticated = authenticated;
            if (listener != null)
                listener.disconnect(reason);
            listener = null;
            if (input != null)
                try
                {
                    input.close();
                }
                catch(Exception localException) { }
            input = null;
            if (output != null)
                try
                {
                    output.close();
                }
                catch(Exception localException1) { }
            output = null;
            if (socket != null)
                try
                {
                    socket.close();
                }
                catch(Exception localException2) { }
            socket = null;
            pause(5000);
        }
    }

    public void pause(int time)
    {
        try
        {
            sleep(time);
        }
        catch(Exception localException) { }
    }

    public void sendLine(String str)
    {
        if (str == null)
            return;
        str = str + "\n";
        try
        {
            output.write(str.getBytes());
        }
        catch(Exception e)
        {
            disconnect("Write Error - " + description + " - " + e.toString());
        }
    }

    public String nextHost()
    {
        hostIndex++;
        try
        {
            if (hostIndex == hosts.length)
                hostIndex = 0;
            ServerConfig.primaryHost = hosts[hostIndex];
            return ServerConfig.primaryHost;
        }
        catch(Exception localException) { }
        return null;
    }

    public int readByte()
        throws IOException
    {
        if (input == null)
            throw new IOException();
        int data = input.read();
        if (data == -1)
            throw new IOException();
        else
            return data;
    }

    public boolean isAuthenticated()
    {
        if (listener == null)
            return false;
        else
            return listener.ready;
    }
}
