/*
 * Holds process-wide settings and named server connections through one lazily created shared
 * instance. It also has static helpers that start batch scripts and read build information.
 * Connections are registered by name in the servers table, which describeConnections walks to
 * report each connection's authentication state. The static buildDate and version start with
 * built-in values, which loadBuildInfo replaces from a key=value file in the config directory.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class AppConfig
{
	private static AppConfig instance = null;
	public static String buildDate = "2009-05-15";
	public static String version = "9.00.006.15052009.1";
	public static String dataDir = null;
	private ClientRequestHandler listener = null;
	public ServerConnector quoteConnection = null;
	public ServerConnector tradeConnection = null;
	public ServerConnector newsConnection = null;
	public ServerConnector chartConnection = null;
	public ServerConnector accountConnection = null;
	public ServerConnector[] connections = null;
	public ServerConnector backupConnection = null;
	public ServerConnector monitorConnection = null;
	public ServerConnector logConnection = null;
	public ServerConnector alertLink = null;
	public ServerConnector dispatchLink = null;
	/**
	 * Maps a connection name (String key) to its ServerConnector; describeConnections casts both,
	 * so a key or value of another type ends its walk early.
	 */
	public Hashtable servers = new Hashtable();
	
	public AppConfig()
	{
		servers = new Hashtable();
	}
	
	public Hashtable getServers()
	{
		return servers;
	}
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static AppConfig getInstance()
	{
		if (instance == null)
		{
			instance = new AppConfig();
		}
		return instance;
	}
	
	public void setListener(ClientRequestHandler listener)
	{
		this.listener = listener;
	}
	
	public ClientRequestHandler getListener()
	{
		return this.listener;
	}
	
	/**
	 * This runs only when ServerConfig.headlessMode is 0. Any failure to start the script is ignored
	 * without a trace.
	 */
	public static void launchUpdater()
	{
		try
		{
			if (ServerConfig.headlessMode == 0)
			{
				Runtime.getRuntime().exec("cmd /c start \"\" \"" + System.getProperties().get("user.dir") + "/autoupdate/PROCESS_UPDATE.bat\"");
			}
		}
		catch( Exception ex )
		{
			// ignore
		}
	}

	/**
	 * Starts one batch file from the working directory, chosen by ServerConfig.serverType, and
	 * only when headlessMode is 0. Types 2, 3, 8 and 9 each have their own script, 5 and 6 share
	 * cm.bat, and any other value starts nothing. The cmd /c start form returns without waiting
	 * for the script, and any exception from exec is dropped.
	 */
	public static void launchApplication()
	{
		try
		{
			if (ServerConfig.headlessMode == 0)
			{
				switch (ServerConfig.serverType)
				{
					case 2:
						Runtime.getRuntime().exec("cmd /c start \"\" \"" + System.getProperties().get("user.dir") + "/analyser.bat\"");
						break;

					case 3:
						Runtime.getRuntime().exec("cmd /c start \"\" \"" + System.getProperties().get("user.dir") + "/datamanager.bat\"");
						break;

					case 5:
					case 6:
						Runtime.getRuntime().exec("cmd /c start \"\" \"" + System.getProperties().get("user.dir") + "/cm.bat\"");
						break;
						
					case 8:
						Runtime.getRuntime().exec("cmd /c start \"\" \"" + System.getProperties().get("user.dir") + "/scm.bat\"");
						break;

					case 9:
						Runtime.getRuntime().exec("cmd /c start \"\" \"" + System.getProperties().get("user.dir") + "/dbmanager.bat\"");
						break;

					default:
						break;				
				}
			}
		}
		catch( Exception ex )
		{
			//ignore
		}
	}
	
	/**
	 * Builds one tab-indented line per registered connection with its name and isAuthenticated()
	 * result, then prints the text and returns it. Hashtable order is unspecified, and an
	 * exception stops the walk with whatever was appended so far.
	 */
	public String describeConnections()
	{
		ServerConnector s = null;
		TextBuffer buffer = new TextBuffer();
		
		try
		{
			Enumeration enumeration = this.servers.keys();

			while (enumeration.hasMoreElements())
			{
				String name = (String)enumeration.nextElement();
				s = (ServerConnector)servers.get(name);
				buffer.append("\n\tServer Conn = ").append(name + ", Status = ").append(s.isAuthenticated());
				s = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		System.out.println(buffer.toString());
		return buffer.toString();
	}
	
	/**
	 * Replaces buildDate and version from ./config/vr.msf split on '='. On an exception the
	 * message is printed and the fields keep their earlier values, except that a failure after
	 * buildDate is set leaves the new buildDate beside the old version.
	 */
	public static void loadBuildInfo()
	{
		try
		{
			DelimitedProperties properties = new DelimitedProperties("=");
			properties.loadFromString("./config/vr.msf");
			buildDate = properties.getProperty("BUILD_DATE");
			version = properties.getProperty("VERSION");
		}
		catch (IOException ex)
		{
			System.out.println("IOException occured : " + ex);
		}
		catch (Exception ex)
		{
			System.out.println("Exception occured : " + ex);
		}
	}
}
