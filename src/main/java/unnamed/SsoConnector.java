package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;

public class SsoConnector extends Thread
{
	public static SsoConnector instance;

	private Socket socket = null;
	private InputStream input = null;
	private OutputStream output = null;

	private Hashtable institutionPrefixes = new Hashtable();

	private boolean connected;
	private boolean institutionsLoaded;

	public SsoConnector()
	{
		loadInstitutions();
		start();

		// store a reference to this connector instance to static variable
		instance = this;
	}

	// load institution data into a hashtable so we don't have
	// to query the database for each request
	private final void loadInstitutions()
	{
		// request a database connection
		DbConnector dbConnector = AppConfig.getInstance().getListener().getSmmDb();

		java.sql.Connection con = null;
		java.sql.Statement st = null;
		java.sql.ResultSet rs = null;

		try {
			con = dbConnector.getConnection();
			st = con.createStatement();
			rs = st.executeQuery("SELECT INSTITUTION_ID, INSTITUTION_PREFIX FROM SSO_INSTITUTIONS");

			String institutionId;
			String prefix;
			while (rs.next()) {
				institutionId = rs.getInt("INSTITUTION_ID") + "";
				prefix = rs.getString("INSTITUTION_PREFIX");
				if (institutionId != null && prefix != null) {
					institutionPrefixes.put(institutionId, prefix);
				}
			}
			System.out.println("<SSOConnector> SSO Institution Mappings Loaded");
			institutionsLoaded = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				rs.close();
			} catch (Exception e) {
			}
			try {
				st.close();
			} catch (Exception e) {
			}
		}
	}

	public static synchronized SsoConnector getInstance()
	{
		return instance;
	}

	/**
	 * Infinite loop trying to re-establish the connection
	 */
	public void run()
	{
		while (true) {
			synchronized (this) {
				if (!connected) {
					connect();
				}
			}
			pause(1000);
		}
	}

	/**
	 * Sends a ONE-SHOT message to the server and waits for the decrypted response.
	 * 
	 * @param etypeId the encryption type identifier for the data
	 * @param instId the identifier of the institution
	 * @param data a String encoding of the data to decrypt
	 * @return If successful, the plain text equivalent of the data encoded in <TT>data</TT>.
	 * 		Otherwise, the return value is <I>null</I>.
	 */
	public synchronized String decrypt(int etypeId, 	// encryption type identifier
									   int instId, 		// institution id
									   String data) 	// encrypted data
	{
		// check to see if institutions are loaded yet (if not, try loading again, then exit on failure)
		if (!institutionsLoaded) {
			loadInstitutions();
			if (!institutionsLoaded) {
				return null;
			}
		}

		// get the prefix for the institution
		String prefix = getPrefix(instId + "");
		if (prefix == null) {
			return null;
		}

		String response = null;

		// build the request: fields separated by \u0002
		TextBuffer buff = new TextBuffer("");
		buff.append(etypeId);
		buff.append("\u0002");
		buff.append(instId);
		buff.append("\u0002");
		buff.append(data);
		buff.append("\u0002");
		buff.append(prefix);

		// try 3 times to send/receive a response to/from the server
		for (int i = 0; i < 3; i++) {
			if (!connected) {
				// try to reconnect
				connect();
			}
			response = exchange(buff.toString());

			// if response is received, break out of the loop
			if (response != null) {
				break;
			}
		}

		// interpret the response
		try {
			// make sure response is not empty
			if (response == null || response.trim().length() == 0) {
				return null;
			}
			// extract status code
			int status = Integer.parseInt(response.substring(0, response.indexOf("\u0002")));
			if (status != 1) { // status not OK
				return null;
			} else {
				// success! now return plain text
				return response.substring(response.indexOf("\u0002") + 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Return the prefix given an identifier
	 */
	private final String getPrefix(String ident)
	{
		try {
			return (String) institutionPrefixes.get(ident);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Attemps to establish the socket with the decrption server.
	 */
	private final void connect()
	{
		// make sure to disconnect before trying to connect
		disconnect();

		try {
			if (ServerConfig.consoleOutputEnabled) {
				System.out.println("<SSOConnector> Connecting to Decryption Server at "
								   + ServerConfig.decryptionServerHost + " & Port " + ServerConfig.decryptionServerPort);
			}
			socket = new Socket(ServerConfig.decryptionServerHost, ServerConfig.decryptionServerPort);
			input = socket.getInputStream();
			output = socket.getOutputStream();
			connected = true;
		} catch (Exception e) {
			e.printStackTrace();
			connected = false;
		}
	}

	/**
	 * Closes the socket
	 */
	private final void disconnect()
	{
		if (ServerConfig.consoleOutputEnabled) {
			System.out.println("<SSOConnector> Closing decryption server connection");
		}
		// close the input stream
		try {
			input.close();
		} catch (Exception e) {
		}

		// close the output stream
		try {
			output.close();
		} catch (Exception e) {
		}

		// close the socket
		try {
			socket.close();
		} catch (Exception e) {
		}

		connected = false;
	}

	/**
	 * Writes a string to the socket and returns the response
	 */
	private final String exchange(String text)
	{
		if (!connected)
			return null;

		try {
			output.write((text + "\n").getBytes());
			output.flush();

			return readLine();
		} catch (Exception e) {
			if (ServerConfig.consoleOutputEnabled) {
				System.out.println("<SSOConnector> Decryption server not started");
			}
			connected = false;
			return null;
		}
	}

	/**
	 * Reads the input stream until a newline character is reached and return
	 * String equivalent of all the characters read into the buffer.
	 */
	private final String readLine() throws Exception
	{
		TextBuffer buff = new TextBuffer("");
		if (input == null) {
			throw new IOException();
		}
		int i = input.read();
		if (i == -1) {
			throw new IOException();
		}
		char c = (char) i;

		while (c != '\n') {
			buff.append(c);
			i = input.read();
			if (i == -1) {
				throw new IOException();
			}
			c = (char) i;
		}

		return buff.toString();
	}

	private final void pause(long millis)
	{
		try {
			sleep(millis);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
