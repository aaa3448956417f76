package unnamed;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Hashtable;

import oracle.jdbc.driver.OracleConnection;

/*
 * Class that manages connections to the Database. It creates a connection and
 * also ensures that the connection stays
 * alive.
 */

public class DbConnector extends Thread {
	private Connection				connection;
	private boolean					connected	= false;
	private boolean					oracleMode	= false;
	private String					driverClass;
	private String					url;
	private String					user;
	private String					password;
	private String					label;
	private Hashtable				cache;

	/**
	 * Blocks, polling every 100 ms with no time limit, until the monitor thread has connected. The
	 * statement is created while holding the connection's monitor and gets a 10-second query
	 * timeout.
	 */
	public CallableStatement prepareCall(String sql) throws Exception	{
		Connection conn = getConnection();
		synchronized (conn)
		{
			CallableStatement cs = conn.prepareCall(sql);
			cs.setQueryTimeout(10);
			return cs;
		}
	}

	/**
	 * Starts the monitor thread and does not return until the first connect succeeds, so it keeps
	 * waiting while every attempt fails.
	 */
	public DbConnector(String driver, String label, String url, String user, String password, boolean oracleMode) {
		super();
		this.connected = false;
		this.connection = null;
		this.cache = new Hashtable();
		driverClass = driver;
		this.url = url;
		this.user = user;
		this.password = password;
		this.label = label;
		this.oracleMode = oracleMode;
		// NORM_PRIORITY + 3 gives priority 8.
		setPriority(Thread.NORM_PRIORITY + 3);
		start();
		// block this thread until the connection is established
		while(!isConnected())
		{
			pause(100);
		}
	}

	public String toString() {
		return "DBConnector created for " + label + "\nDriver : " + driverClass + "\nURL : " + url + "\nUser : " + user;
	}

	/**
	 * Once per second it connects if down and probes the connection otherwise. The loop only ends
	 * if an exception escapes, and ThreadCounter.count is decremented after that.
	 */
	public void run() {
		ThreadCounter.count++;
		boolean loop = true;
		try {
			while(loop)	{
				if(connected==false)	connect();
				else checkConnection();
				pause(1000);
			}
		} catch (Exception e) {
		}
		ThreadCounter.count--;
	}
	
	/**
	 * Oracle needs FROM DUAL for a constant select. Any failure resets the connection so the next
	 * cycle of run() reconnects.
	 */
	private final void checkConnection()	{
			String testSQL = null;
			if (oracleMode) {
				testSQL = "SELECT 1 FROM DUAL";
			} else {
				testSQL = "SELECT 1";
			}
			Statement stmt = null;
			try	{
				
				stmt = connection.createStatement();
				stmt.executeQuery(testSQL);
				stmt.close();
				stmt = null;
				
			} catch (Exception e)	{				resetConnection(e.getMessage()); 		}
	}

	/**
	 * @return true if connected, false otherwise
	 */
	public boolean isConnected() {
		return connected;
	}

	/**
	 * Disconnects and issues the connection close command
	 */
	public void resetConnection(String cause) {
		// This is a no-op unless connected is true. The statement cache is cleared together with
		// the connection.
		if (connected) {
			try {
				connection.close(); // ignore the exception, because there is
				// nothing much to do, other than resetting
			} catch (Exception e) {
			}
			connection = null; // make it null, so that it is recreated
			connected = false; // next cycle, the thread will recover from this
			cache.clear();
			LogManager.logDb("<DBConnector> " + label + " Reset... : " + cause);
		}
	}

	/**
	 * Waits like prepareCall, then returns the shared connection without locking it.
	 */
	public Connection getConnection() 
	{
		Connection conn = null;
		while(!isConnected() || (conn = connection) == null)
		{
			pause(100);
		}
		return conn;
	}

	private final void connect() {
		try {
			LogManager.logServer("Trying to Connect to " + label);
			// A new driver instance is registered on every attempt.
			DriverManager.registerDriver((Driver) Class.forName(driverClass).newInstance());

			this.connection = DriverManager.getConnection(url, user, password);
			this.connection.setAutoCommit(true);
			// Oracle mode casts to OracleConnection, so it requires the Oracle driver. It enables
			// an implicit statement cache of 50.
			if (oracleMode) {
				((OracleConnection) this.connection).setImplicitCachingEnabled(true);
				((OracleConnection) this.connection).setStatementCacheSize(50);
				LogManager.logServer("getImplicitCachingEnabled() = "
					+ ((OracleConnection) this.connection).getImplicitCachingEnabled());
				LogManager.logServer("getStatementCacheSize() = "
					+ ((OracleConnection) this.connection).getStatementCacheSize());
			}
			connected = true;
			// ServerConfig.safeModeTriggered is always set to the opposite of connected here.
			ServerConfig.safeModeTriggered = false;
			LogManager.logServer(label + " Connection Success!");
		} catch (Exception e) {
			// resetConnection only acts when connected is already true, so the flag is also
			// cleared explicitly.
			resetConnection(e.getMessage());
			connected = false;
			ServerConfig.safeModeTriggered = true;
			LogManager.logServer(label + " Connection Failed!" + e.toString());
		}
	}
	
	private final void pause(int time) {
		try {
			Thread.sleep(time);
		} catch (Exception e) {
		}
	}
	
}
