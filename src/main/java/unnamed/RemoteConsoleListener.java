package unnamed;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public class RemoteConsoleListener extends Thread
{
    private static RemoteConsoleListener instance = null;
    public int port = 9020;
    public int timeoutMillis = 30000;
    public ServerSocket serverSocket = null;
    public boolean running = false;
    public ArrayList<RemoteClientHandler> clients = null;
    public ArrayList<RemoteClientHandler> clientsBackup = null;

    public RemoteConsoleListener(int port, int timeout, boolean enabled)
    {
        System.out.println("RemoteConsoleListener=" + port);
        ConsoleCommands.enabled = enabled;
        this.port = port;
        timeoutMillis = timeout;
        clients = new ArrayList<RemoteClientHandler>();
        clientsBackup = new ArrayList<RemoteClientHandler>(30);
        setName("<> Remote Console Listener");
        instance = this;
        initServerSocket();
        start();
    }

    public void initServerSocket()
    {
        if (serverSocket != null)
        {
            running = true;
            return;
        }
        do
        {
            if (serverSocket != null)
                break;
            try
            {
                serverSocket = new ServerSocket(port);
                LogManager.logServer(getName() + " Server Connection Socket is Ready.");
                running = true;
                continue;
            }
            catch(IOException e)
            {
                serverSocket = null;
                running = false;
                LogManager.logServer("Error @ " + getName() + " -initializeServerSocket- " + e.getMessage() + "\n");
            }
            pause(5000);
        } while (true);
    }

    public boolean acceptClient()
    {
        if (serverSocket == null)
            return false;
        Socket socket;
        try
        {
            socket = serverSocket.accept();
        }
        catch(Exception e)
        {
            return false;
        }
        if (socket != null)
            try
            {
                addClient(socket);
            }
            catch(Exception e)
            {
                LogManager.logServer("Error @ " + getName() + " -EstablishConnection- " + e.getMessage() + "\n");
            }
        return true;
    }

    public void addClient(Socket socket)
    {
        ((ArrayList) clients).add((Object) new RemoteClientHandler(socket, "REMOTE_LISTENER", timeoutMillis));
    }

    public void run()
    {
        while (true)
            try
            {
                if (!acceptClient())
                {
                    closeServerSocket();
                    initServerSocket();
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

    public void closeServerSocket()
    {
        if (serverSocket != null)
            try
            {
                serverSocket.close();
            }
            catch(Exception localException) { }
        serverSocket = null;
    }

    public static RemoteConsoleListener getInstance()
    {
        return instance;
    }

    public void removeClient(RemoteClientHandler remoteClient)
    {
        clients.remove(remoteClient);
        LogManager.logClient("Remote remoteClient removed = " + String.valueOf(remoteClient.createdTime) + ", name = " + remoteClient.clientName);
    }

    public void sendMessage(String key, String message)
    {
        RemoteClientHandler remoteClient = null;
        if (clients.size() < 100)
        {
            for (int i = 0; i < clients.size(); i++)
                try
                {
                    remoteClient = (RemoteClientHandler)clients.get(i);
                    if (remoteClient.getConnectKey().equalsIgnoreCase(key.trim()))
                        remoteClient.getOutQueue().enqueue(ConsoleCommands.colonToLines(message));
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

        }
    }

    public void sendZipRequest(String key, String message)
    {
        System.out.println("New Zip File request written to Remote Client.....");
        System.out.println("msg.length() = " + message.length());
        RemoteClientHandler remoteClient = null;
        if (clients.size() < 100)
        {
            for (int i = 0; i < clients.size(); i++)
                try
                {
                    remoteClient = (RemoteClientHandler)clients.get(i);
                    if (remoteClient.getConnectKey().equalsIgnoreCase(key.trim()))
                        remoteClient.getOutQueue().enqueue(ConsoleCommands.dollarToLines(message));
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

        }
    }

    public void sendObject(String key, Object object)
    {
        System.out.println("New Zip File request written to Remote Client.....");
        RemoteClientHandler remoteClient = null;
        if (clients.size() < 100)
        {
            for (int i = 0; i < clients.size(); i++)
                try
                {
                    remoteClient = (RemoteClientHandler)clients.get(i);
                    if (remoteClient.getConnectKey().equalsIgnoreCase(key.trim()))
                        remoteClient.getOutQueue().enqueue(object);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

        }
    }

    public void sendZipFile(String key, byte zipBuff[])
    {
        RemoteClientHandler remoteClient = null;
        if (clients.size() < 100)
        {
            for (int i = 0; i < clients.size(); i++)
                try
                {
                    remoteClient = (RemoteClientHandler)clients.get(i);
                    if (remoteClient.getConnectKey().equalsIgnoreCase(key.trim()))
                    {
                        System.out.println("Writing zip file to remote client..>>>");
                        remoteClient.writeZip(zipBuff.length, zipBuff, "from a Client", 56, null);
                        if (zipBuff != null)
                            synchronized (remoteClient)
                            {
                                remoteClient.writeZip(zipBuff.length, zipBuff, "MDS.sendPropertyFile", 56, null);
                                remoteClient.writeZip(0, zipBuff, "sendPropertyFile", 56, null);
                            }
                        else
                            synchronized (remoteClient)
                            {
                                remoteClient.writeZip(0, null, "sendPropertyFile", 56, null);
                            }
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

        }
    }
}
