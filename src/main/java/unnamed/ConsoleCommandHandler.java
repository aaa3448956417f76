/*
 * Turns one text command from a remote console client into an action and a reply. execute tests
 * the command against a fixed chain of exact names and prefixes, calls the matching helper on
 * ConsoleCommands, LogManager, MarketDataCache or the connector, and queues the result text on the
 * client handler given to the constructor. Replies go through output.enqueue, except the EXIT
 * prompt, which is written with writeLine and answered by a blocking readFrame on the same
 * handler. An exception thrown by a command is caught, printed and reported back as a failure
 * line, so it does not propagate out of execute.
 */
package unnamed;

import java.util.StringTokenizer;

public class ConsoleCommandHandler extends DataStoreImpl {
	/**
	 * A separate DataStoreImpl instance, distinct from this object's inherited state, used only by
	 * the CONNECT branch to route the request.
	 */
	private DataStoreImpl connector = new DataStoreImpl();
	/**
	 * The client that replies are queued on. The constructor sets it and execute dereferences it
	 * in almost every branch, so it must not be null.
	 */
	private RemoteClientHandler output = null;

	public ConsoleCommandHandler(RemoteClientHandler output) {

		this.output = output;
	}

	/**
	 * The first branch that matches wins, so order matters. Commands tested with startsWith
	 * (THREAD POOL, SO TIMEOUT, MKT STATUS, SET STATUS, GET LOG, GET CONF, SENDTOALL, CONNECT),
	 * and the upper-cased prefixes (LOAD FILE, CLIENTS LIMIT, STOCK, FACTOR, REQUESTS, LIST
	 * FILES), catch any later command that shares their prefix. The rest match only exactly and
	 * case-sensitively. A null command throws inside the try and is reported as a failure, and an
	 * unknown command gets "N/A".
	 */
	public void execute(String command) {
		String[] commands = null;
		try {
			if (command.equals("SEND HISTORY")) {
				output.enqueue("History file send starts");
				// The two messages bracket the refresh. If refreshMarketData throws, the client
				// sees the start line followed by the failure line instead of the completion line.
				ConsoleCommands.refreshMarketData();
				output.enqueue("History file send completed.");
			} else if (command.equals("QUEUES")) {
				output.enqueue(ConsoleCommands.queueSizes());
			} else if (command.equals("ENABLE")) {

				output.enqueue("<ConsoleListener> Console Outputs Enabled");
				ConsoleCommands.enableConsoleOutput();

			} else if (command.equals("DISABLE")) {

				output.enqueue("<ConsoleListener> Console Outputs Disabled");
				ConsoleCommands.disableConsoleOutput();

			} else if (command.equals("SCMS")) {
				output.enqueue(ConsoleCommands.getConnectionDetails());
			} else if (command.equals("CONN")) {
				output.enqueue("<ConsoleListener> No of Connections");
				output.enqueue(ConsoleCommands.connectionCounts());
			} else if (command.equals("ENABLE SAFE MODE")) {

				output.enqueue("<ConsoleListener> SAFE MODE Enabled");
				ConsoleCommands.enableSafeMode();

			} else if (command.equals("DISABLE SAFE MODE")) {

				output.enqueue("<ConsoleListener> SAFE MODE Disabled");
				ConsoleCommands.disableSafeMode();

			} else if (command.equals("HEAP")) {
				// This heading goes to the server's standard output, not to the client; only the
				// heap status text is queued.
				System.out.println("<ConsoleListener> Heap Size");
				output.enqueue(ConsoleCommands.heapStatus());
			} else if (command.equals("PRT SC")) {
				// Only prints on the server console; the client receives nothing for this command.
				System.out.println("<ConsoleListener>ScreenShot");
			} else if (command.equals("EXIT")) {
				System.out.print("<ConsoleListener> Confirm Exit (y/n) = ");
				// The prompt is written directly rather than queued, then the client's line buffer
				// is replaced with an empty one and readFrame blocks until the reply arrives.
				output.writeLine("<ConsoleListener> Confirm Exit (y/n) = ");
				output.lineBuffer = new StringBuilder(64);
				String tmpCmd = output.readFrame();
				System.out.print("\nexit read = " + tmpCmd);
				// Only y or Y confirms; any other reply ends the branch with nothing queued. On
				// confirmation the branch logs the exit, closes the server and client logs and
				// reports success, but it makes no exit call itself.
				if (tmpCmd.equalsIgnoreCase("y")) {
					LogManager.logServer("SERVER EXIT FROM R CONSOLE ADMIN");
					LogManager.closeServerLog();
					LogManager.closeClientLog();
					output.enqueue("EXIT SUCCEEDED...");
				}
			} else if (command.equals("CLEAN")) {
				output.enqueue("<ConsoleListener> Garbage Collector Activating");
				ConsoleCommands.runGarbageCollector();
				output.enqueue("<ConsoleListener> Garbage Collection Finished");
			} else if (command.equals("USERS")) {
				output.enqueue("<ConsoleListener> Listing connected users");
				output.enqueue(ConsoleCommands.getConnectionInfo());
			} else if (command.equals("HELP")) {
				output.enqueue(ConsoleCommands.commandList(false));
			} else if (command.equals("HELP ADV")) {
				output.enqueue(ConsoleCommands.commandList(true));
			} else if (command.startsWith("THREAD POOL")) {
				// The whole command, prefix included, is passed on, so the helper parses its own
				// arguments.
				output.enqueue(ConsoleCommands.setThreadPoolSize(command));
			} else if (command.startsWith("SO TIMEOUT")) {
				output.enqueue(ConsoleCommands.setSocketTimeout(command));
			} else if (command.equals("ANNOUNCEMENTS")) {
				output.enqueue("<ConsoleListener> Existing Announcement Details");
				output.enqueue(ConsoleCommands.getStoreSummary());
			} else if (command.equals("PARAMS")) {
				output.enqueue("<ConsoleListener> Current Exchange Parameters");
				output.enqueue(MarketDataCache.getInstance()
						.getExchangeDetailsText());
			} else if (command.equals("ENABLE REMOTE")) {
				output.enqueue("<ConsoleListener> Enable Remote CM Functionality");
				ConsoleCommands.setRemoteCmMode(true);
			} else if (command.equals("DISABLE REMOTE")) {
				output.enqueue("<ConsoleListener> Disable Remote CM Functionality");
				ConsoleCommands.setRemoteCmMode(false);
			} else if (command.equals("ENABLE REAL FEED")) {
				output.enqueue("<ConsoleListener> Enable Real Time Feed");
				ConsoleCommands.setRealTimeFeed(true);
			} else if (command.equals("DISABLE REAL FEED")) {
				output.enqueue("<ConsoleListener> Disable Real Time Feed");
				ConsoleCommands.setRealTimeFeed(false);
			} else if (command.equals("TP STATUS")) {
				output.enqueue(ConsoleCommands.threadPoolStatus());
			} else if (command.equals("STATUS")) {
				output.enqueue(ConsoleCommands.connectionManagerStatus());
			} else if (command.toUpperCase().startsWith("LOAD FILE")) {
				output.enqueue("Loading files");
				ConsoleCommands.loadExchangeFile(command);
				output.enqueue("Loading files completed...");
			} else if (command.toUpperCase().startsWith("CLIENTS LIMIT")) {
				output.enqueue(ConsoleCommands.clientsLimitCommand(command));
				// This is queued after the helper's reply whatever that reply says, as long as the
				// helper does not throw.
				output.enqueue("Client limit was set");
			} else if (command.toUpperCase().startsWith("STOCK")) {
				output.enqueue(ConsoleCommands.stockCommand(command));
			} else if (command.toUpperCase().startsWith("FACTOR")) {
				output.enqueue(ConsoleCommands.factorCommand(command));
			} else if (command.toUpperCase().startsWith("REQUESTS")) {
				output.enqueue(ConsoleCommands.getRequests());
			} else if (command.toUpperCase().startsWith("LIST FILES")) {
				output.enqueue(ConsoleCommands.getRequestsFor(command));
			} else if (command.equals("SUMMARY")) {
				output.enqueue(ConsoleCommands.getUserSummary(true));
			} else if (command.startsWith("MKT STATUS")) {
				output.enqueue(ConsoleCommands.marketStatusCommand(command));
			} else if (command.equals("STATUS VALUES")) {
				output.enqueue(ConsoleCommands.marketStatusValues());
			} else if (command.startsWith("SET STATUS")) {
				output.enqueue(ConsoleCommands.setMarketStatusCommand(command));
			} else if (command.equals("RUSERS")) {
				output.enqueue("<ConsoleListener> Listing connected remote users");
				output.enqueue(ConsoleCommands.remoteClientList());
			} else if (command.equals("LIST LOGS")) {
				output.enqueue("<ConsoleListener> Listing Log files");
				output.enqueue(ConsoleCommands.listLogFiles());
			} else if (command.equals("LIST CONF")) {
				output.enqueue("<ConsoleListener> Listing Config files");
				output.enqueue(ConsoleCommands.listConfigFiles());
			} else if (command.startsWith("GET LOG")) {
				// GET LOG and GET CONF both end in sendPropertyFile with the text left after their
				// prefix; they differ only in the prefix that is stripped.
				String args = ConsoleCommands.substringAfter(command, "GET LOG");
				ConsoleCommands.sendPropertyFile(output, args);
			} else if (command.startsWith("GET CONF")) {
				String args = ConsoleCommands.substringAfter(command, "GET CONF");
				ConsoleCommands.sendPropertyFile(output, args);
			} else if (command.startsWith("SENDTOALL")) {
				String args = ConsoleCommands.substringAfter(command, "SENDTOALL");
				ConsoleCommands.broadcastToOthers(output, args);
			} else if (command.equals("SERVER NAME")) {
				output.enqueue(ConsoleCommands.getBuildTag());
			} else if (command.equals("SERVERS")) {
				output.enqueue("<ConsoleListener> Server Connection Details");
				output.enqueue(ConsoleCommands.getSessionInfo());
			} else if (command.startsWith("CONNECT")) {
				// The text left after CONNECT is split on ':', so an argument written as h:9000
				// reaches onRoute as two elements.
				String[] args = ConsoleCommands.substringAfter(command, "CONNECT").split(":");
				connector.onRoute(output, args);
			} else if (command.equals("HEALTH")) {
				output.enqueue(ConsoleCommands.getSystemInfo());
			} else {
				output.enqueue("N/A");
			}
		} catch (Exception e) {
			// The stack trace goes to the server's output, and the client gets the exception's
			// toString text.
			e.printStackTrace();
			output.enqueue("<ConsoleListener> Command failed: " + e.toString());
		}

	}

	/**
	 * Queues m on the client unchanged, with no prefix.
	 */
	public void respond(String m) {
		output.enqueue(m);
	}

	/**
	 * Returns the text after the last '|': "a|b|c" gives "c", and "a|b|" gives "b" because the
	 * tokenizer skips empty tokens. An empty string, or one made only of '|', gives the initial
	 * single space.
	 */
	private final String lastToken(String s) {
		String token = " ";
		StringTokenizer st = new StringTokenizer(s, "|");
		while (st.hasMoreTokens())
			token = st.nextToken();
		return token;
	}

}
