package unnamed;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

public class NetMonClient extends Thread {

	private static NetMonClient instance = null;
	private String serverHost = null;
	private int serverPort;
	private int updateFrequency;
	private boolean running = false;
	private boolean connected = false;
	private volatile boolean resendPending = true;
	private Hashtable sessions;
	private String currentKey;
	private long metaUpdateInterval = 300000L;
	private long updateTimeout = 300000L;
	private Socket socket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private String localIpList = "";
	private boolean wmiQueryEnabled;

	public static NetMonClient getInstance() {
		if (instance == null) {
			instance = new NetMonClient();
		}
		return instance;
	}

	private NetMonClient() {
		sessions = new Hashtable();
	}

	public void initialize(String configName) {
		running = true;
		localIpList = ServerConfig.getString("MY_IP");

		if (!ServerConfig.encryptionEnabled) {
			updateFrequency = ServerConfig.getInt("NETMON_UPDATE_FREQUENCY");
			metaUpdateInterval = ServerConfig.getInt("NETMON_META_UPDATE_FREQUENCY") * 1000 * 60;
			ServerConfig.heapUsageThreshold = ServerConfig.getInt("HEAP_THRESHOLD_PCT") / 100F;
			wmiQueryEnabled = ServerConfig.getInt("WMI_QUERY_ENABLED") == 1;
			serverHost = ServerConfig.getString("NET_MON_IP");
			serverPort = ServerConfig.getInt("NET_MON_PORT");
			ServerConfig.netMonHost = serverHost;
			ServerConfig.netMonPort = serverPort;
		} else {
			updateFrequency = 20;
			ServerConfig.heapUsageThreshold = 0.80F;
			wmiQueryEnabled = true;
		}

		ServerConfig.netMonUpdateInterval = updateFrequency;
		ServerConfig.localIp = getLocalIp();
		String configData = loadConfigFile(configName);
		registerSession(configData);

		connectSocket();

		new StatsUpdateThread();
		if (wmiQueryEnabled) {
			WmiQueryThread.getInstance();
		}
		start();
	}

	@Override
	public void run() {
		int cycle = -1;

		while (running) {
			if (!ServerConfig.encryptionEnabled) {
				cycle++;
				boolean resend = takeResendPending();
				try {

					Enumeration elements = sessions.elements();
					while (elements.hasMoreElements()) {
						Component session = (Component) elements.nextElement();
						// skip foreign sessions that have not been updated for 30 seconds
						if (!session.getComponentId().equalsIgnoreCase(currentKey)
								&& session.getTimestamp() + 30000L <= System.currentTimeMillis()) {
							continue;
						}
						if (cycle >= updateFrequency || resend) {
							if (resend) {
								session.markAllDirty();
							}

							sendText(session.encodeRaw());
							session.setEnabled(true);
							sendText(session.encodeComponent());
							session.setHeaderDirty(false);
							sendText(session.encodeChanges());
							sendText(session.encodeConnectionChanges());
							sendText(session.encodeStatus());
							sendText(session.encodeHostChanges());
						}
						sendText(session.encodeMarketChanges());
					}
					if (cycle >= updateFrequency) {
						cycle = 0;
					}
				} catch (Exception ex) {
					closeSocket();
					System.out.println("Trying to connect NetMon Server");
				}

				sleepMillis(1000L);
				if (!connected) {
					connectSocket();
				}
				continue;
			} else {
				cycle++;
				boolean resend = takeResendPending();
				String text = null;
				Enumeration elements = null;
				elements = sessions.elements();

				while (elements.hasMoreElements()) {
					Component session = (Component) elements.nextElement();
					if (cycle >= updateFrequency || resend) {
						if (resend) {
							session.markAllDirty();
						}

						text = session.encodeRaw();
						if (text != null && text.length() > 1) {
							QueueRegistry.getSessionQueue().add("93\u0002" + text + '\034');
						}
						text = session.encodeComponent();
						if (text != null && text.length() > 1) {
							QueueRegistry.getSessionQueue().add("93\u0002" + text + '\034');
						}
						session.setHeaderDirty(false);
						text = session.encodeChanges();
						if (text != null && text.length() > 1) {
							QueueRegistry.getSessionQueue().add("93\u0002" + text + '\034');
						}
						String msgs[] = session.encodeConnectionChanges().split("\n");
						for (int i = 0; i < msgs.length; i++) {
							if (msgs[i] != null && msgs[i].length() > 1) {
								QueueRegistry.getSessionQueue().add("93\u0002" + msgs[i] + '\034');
							}
						}
						msgs = null;
						msgs = session.encodeHostChanges().split("\n");
						for (int i = 0; i < msgs.length; i++) {
							if (msgs[i] != null && msgs[i].length() > 1) {
								QueueRegistry.getSessionQueue().add("93\u0002" + msgs[i] + '\034');
							}
						}

						msgs = null;
					}
					String marketDataMsgs[] = session.encodeMarketChanges().split("\n");
					for (int i = 0; i < marketDataMsgs.length; i++) {
						if (marketDataMsgs[i] != null && marketDataMsgs[i].length() > 1) {
							QueueRegistry.getSessionQueue().add("93\u0002" + marketDataMsgs[i] + '\034');
						}
					}
					marketDataMsgs = null;
				}
				if (cycle >= updateFrequency) {
					cycle = 0;
				}

				text = null;
				elements = null;

				sleepMillis(1000L);
			}
		}
	}

	private final void sleepMillis(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}

	private final void sendText(String text) throws IOException {
		if (text == null || text.equals("")) {
			return;
		}

		outputStream.write(text.getBytes());
		return;

	}

	private final void closeSocket() {
		try {
			socket.close();
			this.connected = false;
		} catch (Exception ex) {
			return;
		}

		return;
	}

	private final void connectSocket() {
		if (!ServerConfig.encryptionEnabled) {
			try {
				System.out.println("Connecting to NetMon server at " + serverHost + ":" + serverPort);
				socket = new Socket(serverHost, serverPort);
				inputStream = socket.getInputStream();
				outputStream = socket.getOutputStream();

				System.out.println("Netmon Server Connected !!");

				connected = true;
				resendPending = true;
			} catch (IOException ex) {
				connected = false;
			}
		} else {
			System.out.println("Not connecting to socket, since a remote server");
			connected = true;
			resendPending = true;
		}

		return;

	}

	public void registerSession(String data) {
		Component session = new Component();
		session.parseData(data);

		session.setIp(getLocalIp());

		session.setLocation(ServerConfig.cmId);
		session.setLabel(AppConfig.version);
		session.setDescription(AppConfig.buildDate);
		session.setTimestamp(System.currentTimeMillis());

		sessions.put(session.getComponentId(), session);

		currentKey = session.getComponentId();

		return;

	}

	private final String getLocalIp() {
		return localIpList.split(",")[0];
	}

	private final String loadConfigFile(String name) {
		DataInputStream stream = null;
		String line;
		TextBuffer builder = null;

		try {
			builder = new TextBuffer(1000);
			stream = new DataInputStream(new FileInputStream("./netmon/" + name + ".xml"));
			do {
				line = stream.readLine();
				if (line == null) {
					break;
				}
				builder.append(line);
			} while (true);

			stream.close();
			stream = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		stream = null;

		return builder.toString();
	}

	public Component getCurrentSession() {
		return (Component) sessions.get(currentKey);
	}

	public void processMessages(String message) {
		String splitLines[] = message.split("\035");
		String key;
		int index;
		KeyValuePair field = new KeyValuePair("\003");
		for (int i = 0; i < splitLines.length; i++) {
			index = 0;

			field.parse(splitLines[i]);
			key = field.getKey();
			try {
				index = Integer.parseInt(key.trim());
			} catch (NumberFormatException ex) {
				ex.printStackTrace();
				continue;
			}
			String value = field.getValue();
			switch (index) {
			case 2: // '\002'
				createSessionFromLine(value, message);
				break;

			case 3: // '\003'
				updateSession(value, message);
				break;

			case 4: // '\004'
				updateConnection(value, message);
				break;

			case 5: // '\005'
				updateMarket(value, message);
				break;

			case 6: // '\006'
				updateStatus(value, message);
				break;

			case 7: // '\007'
				updateHost(value, message);
				break;

			case 8: // '\b'
				updateHostDoubles(value, message);
				break;

			case 9: // '\t'
				updateHostMetrics(value, message);
				break;

			}
		}

	}

	private final void updateHostDoubles(String key, String message) {
		Component session = (Component) sessions.get(key.trim());
		if (session != null) {
			session.parseHostDoubles(message);
			session.setTimestamp(System.currentTimeMillis());
		}

		return;

	}

	private final void updateHostMetrics(String key, String message) {
		Component session = (Component) sessions.get(key.trim());
		if (session != null) {
			session.parseHostMetrics(message);
			session.setTimestamp(System.currentTimeMillis());
		}

		return;

	}

	private final void updateHost(String key, String message) {
		Component session = (Component) sessions.get(key.trim());
		if (session != null) {
			session.parseHost(message);
			session.setTimestamp(System.currentTimeMillis());
		}

		return;

	}

	private final void createSessionFromLine(String key, String message) {
		Component session = new Component();
		session.parseData(message.split("\035")[1].split("\003")[1]);
		session.setLocation(ServerConfig.cmId);
		session.setTimestamp(System.currentTimeMillis());
		sessions.put(key.trim(), session);

		return;

	}

	private final void updateSession(String key, String message) {
		Component session = (Component) sessions.get(key.trim());
		if (session != null) {
			session.parseUpdate(message);
			session.setTimestamp(System.currentTimeMillis());
		}

		return;

	}

	private final void updateConnection(String key, String message) {
		Component session = (Component) sessions.get(key.trim());
		if (session != null) {
			session.parseConnection(message);
			session.setTimestamp(System.currentTimeMillis());
		}

		return;
	}

	private final void updateMarket(String key, String message) {
		Component session = (Component) sessions.get(key.trim());
		if (session != null) {
			session.parseMarket(message);
			session.setTimestamp(System.currentTimeMillis());
		}

		return;
	}

	private final void updateStatus(String key, String message) {
		Component session = (Component) sessions.get(key.trim());
		if (session != null) {
			session.parseStatus(message);
			session.setTimestamp(System.currentTimeMillis());
		}

		return;
	}

	public void requestResync() {
		Component session = getCurrentSession();
		if (session != null) {
			session.setHeaderDirty(true);
			synchronized (this) {
				resendPending = true;
			}
		}

		return;
	}

	private synchronized boolean takeResendPending() {
		boolean pending = resendPending;
		resendPending = false;
		return pending;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public void sendCurrentMessage() {
		Component session = getCurrentSession();
		if (session == null) {
			return;
		}
		String text = session.encodeStatus();
		if (text != null && text.length() > 1) {
			QueueRegistry.getSessionQueue().add("93\u0002" + text + '\034');
		}

	}

	public void dispatchCommand(ComputerInfo host) {
		Component session = getCurrentSession();
		if (session == null) {
			return;
		}
		session.setHost(host);
	}

}
