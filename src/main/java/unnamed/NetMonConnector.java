/*
 * A singleton thread that reports to a network monitoring server over TCP, sending
 * newline-terminated text. initialize must run first: it reads the settings, opens the socket,
 * creates a StatsReporter and starts the thread. Each pass sends the settings XML and a meta line
 * when the meta interval has elapsed or after a reconnect, then sends every queued id|value pair.
 * A send failure closes the socket, and the pass after the next pause reconnects.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

public class NetMonConnector extends Thread
{
	/**
	 * Holds the latest value for each id. Nothing removes entries, so every pass resends all of
	 * them.
	 */
	private Hashtable pendingValues = null;

	private static NetMonConnector instance = null;
	
	private String monitorName = null;
	private String localIp = null;
	private String serverHost = null;
	private int serverPort = 0;
	private int updateIntervalMs = 0;
	private String settingsXml = null;
	
	private boolean running = false;
	private boolean connected = false;
	private boolean forceSend = false;

	private long metaIntervalMs = 300000;
	/**
	 * Starting at the interval length (a point close to the epoch) makes the first pass's elapsed
	 * time far exceed the interval, so settings and meta are sent at once.
	 */
	private long lastMetaSent = metaIntervalMs;
	
	private Hashtable metaCache = null;
	
	private Socket socket = null;
	private InputStream input = null;
	private OutputStream output = null;
	private String localIps = "";
	
	private NetMonConnector(){}
	
	public static NetMonConnector getInstance()
	{
		if (instance == null) instance = new NetMonConnector();
		return instance;
	}

	private final void resolveLocalIp()
	{
		// MY_IP holds a comma-separated list, and only the first element becomes localIp: "a,b"
		// gives "a".
		String ips[] = localIps.split(",");
		this.localIp = ips[0];
		ips = null;
	}
	
	/**
	 * Joins the monitor name, local IP, some fixed fields and the full IP list with ';' and ends
	 * with a newline. send appends a second newline.
	 */
	public String buildMetaMessage()
	{
		TextBuffer message = null;

		message = new TextBuffer();
		message.append(monitorName);
		message.append(";");
		message.append(localIp);
		message.append(";");
		message.append((byte)39);  // '
		message.append("|");
		message.append(17);
		message.append(";");
		message.append((byte)39);  // '
		message.append(";");
		message.append(this.localIps);
		message.append(";");
		message.append((byte)0);
		message.append("\n");
		
		String output = message.toString();
		message = null;
		
		return output;
	}
	
	/**
	 * Any failure while reading the settings ends the JVM. A failed connection only leaves
	 * connected false, and the loop retries after its first pause.
	 */
	public void initialize(String monitor)
	{
		instance = this;
		running = true;
		
		try
		{
			pendingValues = new Hashtable();
			metaCache = new Hashtable();
			
			this.monitorName = monitor;
			this.serverHost = ServerConfig.getString("NET_MON_IP");
			ServerConfig.netMonHost = serverHost;
			this.serverPort = ServerConfig.getInt("NET_MON_PORT");
			ServerConfig.netMonPort = serverPort;
			// Config values are converted to milliseconds: an update frequency of 5 seconds gives
			// 5000, and a meta frequency of 5 minutes gives 300000.
			this.updateIntervalMs = ServerConfig.getInt("NETMON_UPDATE_FREQUENCY")*1000;
			this.metaIntervalMs = ServerConfig.getInt("NETMON_META_UPDATE_FREQUENCY")*1000*60;
			ServerConfig.netMonUpdateInterval = this.updateIntervalMs;
			
			this.localIps = ServerConfig.getString("MY_IP");
			this.resolveLocalIp();
			ServerConfig.localIp = this.localIp;

			// The percentage becomes a fraction: 85 gives 0.85.
			ServerConfig.heapUsageThreshold = ((float)ServerConfig.getInt("HEAP_THRESHOLD_PCT")/100f);
			settingsXml = loadSettingsXml();
		}
		catch (Exception ex)
		{
			LogManager.logServer("Error Loading Net Mon Settings "+ ex.toString());
			System.exit(0);
		}
		
		try
		{

			if (ServerConfig.consoleOutputEnabled) System.out.println("Network Monitoring server connector");
			if (ServerConfig.consoleOutputEnabled) System.out.println("NET_MON_IP : "+ serverHost+"  NET_MON_PORT : "+serverPort);
			
			socket = new Socket(serverHost, serverPort);
			input = socket.getInputStream();
			output = socket.getOutputStream();
			connected = true;
		}
		catch (Exception ex)
		{
			connected = false;
				ex.printStackTrace();
			
		}
		
		new StatsReporter();
		this.start();
	}

	/**
	 * On success, forceSend makes the next pass resend the settings XML and the meta line. On an
	 * IOException the flag stays false, and the next pass tries again.
	 */
	private final void reconnect()
	{
		try
		{	
		if (ServerConfig.consoleOutputEnabled) System.out.println("Reconnecting to NetMon Server");
		socket = new Socket(serverHost, serverPort);
		input = socket.getInputStream();
		output = socket.getOutputStream();
		if (ServerConfig.consoleOutputEnabled) System.out.println("Netmon Server Connected !!");
		connected = true;
		forceSend = true;
				
		}
		catch (IOException ex){
		System.out.println("Error : "+ex.getMessage());
		}
	}

	/**
	 * Reads netmon/<monitor>.xml line by line and joins the lines with no separators. If reading
	 * fails, whatever was read so far is returned.
	 */
	private final String loadSettingsXml()
	{
		TextBuffer xml = null;
		DataInputStream dis = null;
		String temp = null;
		
		try
		{
			xml = new TextBuffer(1000);
			dis = new DataInputStream(new FileInputStream("./netmon/" + monitorName + ".xml"));
			while (true)
			{
				temp = dis.readLine();
				if (temp == null)
				{
					dis.close();
					dis = null;
					break;
				}
				xml.append(temp);
				temp = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		temp = null;
		dis = null;
		String output = xml.toString();
		xml = null;
		
		return output;
	}

	public void run()
	{
		TextBuffer message = null;

		ThreadCounter.count++;
		
		try
		{
			while (running)
			{
				try
				{
					if (System.currentTimeMillis()-lastMetaSent>metaIntervalMs||forceSend)
					{
						send(buildXmlRequest());
						send(buildMetaMessage());
						lastMetaSent = System.currentTimeMillis();
						forceSend = false;
					}
					// Values are sent only once both the monitor name and the local IP are known.
					if (localIp!=null&&monitorName!=null)
					{
						Enumeration e = pendingValues.keys();
						while (e.hasMoreElements())
						{
							String key = (String)e.nextElement();
							message = new TextBuffer();
							message.append(key);
							message.append("|");
							message.append((String)pendingValues.get(key));
							send(message.toString());
							key = null;
							message = null;
						}
						
						e = null;
						message = null;
					}
				}
				catch (Exception ex){
				// Closing marks the connection as down, so after the pause reconnect runs; the
				// remaining values of this pass are skipped.
				closeSocket();
				System.out.println("Trying to reconect to Network Monitoring server");
				}
				pause(updateIntervalMs);
				
				// Reconnecting happens after the pause, so there is at most one attempt per update
				// interval.
				if(!connected){
				reconnect();
				}
					
			}
		}
		catch (Exception e)
		{
		}

		ThreadCounter.count--;
	}
	
	public InputStream getInput()
	{
		return this.input;
	}

	private final void closeSocket()
	{
		try
		{
			this.socket.close();
			connected = false;
			// Clears forceSend; a successful reconnect raises it again.
			forceSend = false;
		}
		catch (Exception e)
		{
		}
	}
	
	private final void pause(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * The format is "monitor:ip;XML|" followed by the settings text. Note the colon after the
	 * monitor name, where the meta line uses ';'.
	 */
	private final String buildXmlRequest()
	{
		TextBuffer message = null;
		
		message = new TextBuffer();
		message.append(this.monitorName);
		message.append(":");
		message.append(localIp);
		message.append(";");
		message.append("XML");
		message.append("|");

		message.append(settingsXml);

		String output = message.toString();
		message = null;
		
		return output;
	}

	public void queueValue(String id, String value)
	{
		// Before initialize sets running, values are ignored. A repeated id overwrites the earlier
		// value, and a null id or value makes Hashtable throw, which is swallowed.
		if (running)
		{
			try
			{
				this.pendingValues.put(id, value);
			}
			catch (Exception e)
			{
			}
		}
	}

	private final void send(String message) throws Exception
	{
		// A null message is skipped. Otherwise a newline is appended and the text is written as
		// bytes in the platform's default charset. Write errors propagate to run.
		if (message == null) return;
		message = message + "\n";
		try
		{
			output.write(message.getBytes());
		}
		catch (Exception e)
		{
			throw e;
		}
	}
}
