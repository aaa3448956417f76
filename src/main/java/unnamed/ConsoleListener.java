/*
 * Runs a background thread that reads administrative commands typed on the server's standard input
 * and applies them to shared server state or prints diagnostics. Each line is uppercased and then
 * matched against the command fields, either exactly or by prefix, in a fixed if/else order.
 * Arguments are taken from fixed positions after splitting on single spaces. Most commands read or
 * set static fields on ServerConfig and ClientScheduler, or call singletons such as
 * MarketDataCache, ClientRegistry and FileRequestProcessor; the private helpers format the heap,
 * stock, investor, decimal factor and market status reports. The loop only ends when EXIT is
 * confirmed, which closes the logs and stops the JVM.
 */
package unnamed;

import java.io.DataInputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.util.Enumeration;
import java.util.List;

public class ConsoleListener extends Thread {
	
	//-----------------------------------
	// Fields
	//-----------------------------------
	private String sendHistoryCommand       = "SEND HISTORY";
	/**
	 * Input is uppercased before it is compared, so every command text here must stay uppercase to
	 * be reachable. For prefix-matched commands the number of words in the text fixes where the
	 * arguments sit: THREAD POOL is two words, so its value is token 2 after splitting.
	 */
	private String cleanCommand				= "CLEAN";
	private String helpCommand    			= "HELP";
	private String advancedHelpCommand		= "HELP ADV";	
	private String queuesCommand 			= "QUEUES";
	private String disableCommand 			= "DISABLE";
	private String enableCommand 			= "ENABLE";
	private String connectionsCommand 		= "CONN";
	private String usersCommand 			= "USERS";
	private String scmsCommand 			    = "SCMS";
	private String enableRemoteCommand 		= "ENABLE REMOTE";	
	private String disableRemoteCommand 	= "DISABLE REMOTE";
	private String threadPoolCommand		= "THREAD POOL";
	private String socketTimeoutCommand		= "SO TIMEOUT";
	private String statusCommand			= "STATUS";
	private String threadPoolStatusCommand	= "TP STATUS";
	private String heapCommand				= "HEAP";
	private String exitCommand				= "EXIT";
	private String filesCommand				= "FILES";
	private String requestsCommand			= "REQUESTS";
	private String enableRealFeedCommand 	= "ENABLE REAL FEED";
	private String disableRealFeedCommand  	= "DISABLE REAL FEED";
	private String serversCommand			= "SERVERS";
	private String stockCommand 			= "STOCK";
	private String factorCommand			= "FACTOR";
	private String announcementsCommand		= "ANNOUNCEMENTS";
	private String loadFileCommand			= "LOAD FILE";
	private String clientsLimitCommand		= "CLIENTS LIMIT";
	private String paramsCommand            = "PARAMS";
	private String summaryCommand			= "SUMMARY";
	private String setStatusCommand			= "SET STATUS";
	private String marketStatusCommand  	= "MKT STATUS";	
	private String statusValuesCommand      = "STATUS VALUES";	
	private String updatesCommand 			= "UPDATES";
	private String versionCommand 			= "VERSION";	
	private String investorCommand 			= "INVESTOR";
	private String setFdCommand 			= "SET FD";
	private String getFdStatusCommand 		= "GET FD STATUS";
	private String processDelayCommand 		= "PROCESS DELAY";
	/**
	 * Created in run and reused by the EXIT branch to read the confirmation line from the same
	 * stream as the commands.
	 */
	private DataInputStream consoleInput;

	//-----------------------------------
	// Constructor
	//-----------------------------------
	public ConsoleListener() {

        // The thread starts as soon as the object is built, so constructing it is enough to begin
        // reading the console; calling start again on the same instance would throw
        // IllegalThreadStateException.
        start();
	}
	
	//-----------------------------------
	// Functions
	//-----------------------------------
	@Override
	public void run() {
		
		System.out.println("<ConsoleListener> Thread starting");
		
		String command = null;

		// The stream wraps System.in directly, and each readLine call blocks this thread until a
		// full line or the end of input arrives.
		consoleInput = new DataInputStream(System.in);
		
		// There is no normal exit from this loop; only the confirmed EXIT path leaves it, by
		// ending the whole process.
		while (true) {
			
			try {

				// readLine returns null at end of input; no branch runs in that case and the loop
				// sleeps one second before trying again.
				command = consoleInput.readLine();
				
				if (command != null) {

                    // Uppercasing here makes every match below case-insensitive, and it also
                    // uppercases arguments such as exchange names and symbols before they are
                    // passed on.
                    command = command.toUpperCase();

                    if (command.equals(sendHistoryCommand)) {
                        // Accepted on any server type, although the advanced help lists it only
                        // when serverType is 5.
                        MarketDataCache.getInstance().refreshAllExchanges();
                    }
					else if (command.equals(queuesCommand)) {					
						
						// Each size is read at the moment its line prints, so the figures come
						// from successive readings rather than one snapshot.
						System.out.println("\n<ConsoleListener> Available Queue Sizes");						
						System.out.println("\tServer Request Queues (ToServer)");
						System.out.println("\t\tReal Time Request Queue = " + QueueRegistry.getSessionQueue().size());
						System.out.println("\t\tSec RT Request Queue    = " + QueueRegistry.getDataQueue().size());
						System.out.println("\t\tBacklog Request Queue   = " + QueueRegistry.getClientQueue().size());
						System.out.println("\t\tSec BL Request Queue    = " + QueueRegistry.getListQueue().size());
						System.out.println("\t\tAuthentication Queue    = " + QueueRegistry.getAuthQueue().size());
						System.out.println("\t\tAlertMessages Queue     = " + QueueRegistry.getAlertQueue().size());	
						System.out.println("\t\tNetmon Messages Queue   = " + QueueRegistry.getNetMonQueue().size());						
						System.out.println("\tServer Response Queues (FromServer)");
						System.out.println("\t\tReal Time Frames Queue  = " + BucketRegistry.getPrimaryBucket().size());
						System.out.println("\t\tReal Time Zip Queue     = " + BucketRegistry.getSecondaryBucket().size());
						System.out.println("\t\tBacklog Zip Queue       = " + BucketRegistry.getTertiaryBucket().size());						
						System.out.println("\n\tClient Output Queues (ToClients)");
						System.out.println("\t\tDefault Client Output Queue = " + QueueManager.getInstance().size());
						System.out.println("");																					
					}
					else if (command.equals(enableCommand)) {						

						System.out.println("<ConsoleListener> Console Outputs Enabled");						
						// Sets the static console output flag on ServerConfig; the flag stays set
						// until DISABLE is entered.
						ServerConfig.consoleOutputEnabled = true;						
					}
					else if (command.equals(disableCommand)) {
						
						System.out.println("<ConsoleListener> Console Outputs Disabled");
						ServerConfig.consoleOutputEnabled = false;						
					}
					else if (command.equals(usersCommand)) {
						
						System.out.println("<ConsoleListener> Listing connected users");
						ClientRegistry.getInstance().buildUserListReport();
					}
					else if (command.equals(scmsCommand)) {
						
						System.out.println("<ConsoleListener> Listing connected SCMs");
						ClientRegistry.getInstance().buildScmListReport();
					}
					else if (command.equals(connectionsCommand)) { 

						System.out.println("<ConsoleListener> No of Connections"); 						
						// Users come from the registry's client count, while the backlog figure
						// comes from a separate static counter, so the two numbers are gathered
						// independently.
						System.out.println("\tNo of Users                   = " + ClientRegistry.getInstance().clientCount());
						System.out.println("\tNo of BackLog Connections     = " + ClientRegistry.getActiveConnections());
					}
										
					else if (command.equals(helpCommand)) {

						System.out.println("");	
						// Both the uppercase and lowercase form of each command are shown because
						// input is uppercased before matching, so either form works.
						System.out.println("<ConsoleListener> Supported Commands");						
						System.out.println("\tDisplay Help                          = " + helpCommand + " / " + helpCommand.toLowerCase());
						System.out.println("\tCall Garbage Collector                = " + cleanCommand + " / " + cleanCommand.toLowerCase());
						System.out.println("\tEnable Console Outputs                = " + enableCommand + " / " + enableCommand.toLowerCase());
						System.out.println("\tDisable Console Outputs               = " + disableCommand + " / " + disableCommand.toLowerCase());						
						System.out.println("\tDisplay No of Connections             = " + usersCommand + " / " + usersCommand.toLowerCase());
						System.out.println("\tDisplay Heap Status                   = " + heapCommand + " / "  + heapCommand.toLowerCase());
						System.out.println("\tShut Down Server                      = " + exitCommand + " / " + exitCommand.toLowerCase());						
                        // These lines appear only when serverType is 5; the commands themselves
                        // are accepted on any port.
                        if (ServerConfig.serverType == 5) {
                            System.out.println("\tDisplay CM Status                     = " + statusCommand + " / " + statusCommand.toLowerCase());
                            System.out.println("\tEnable Remote CM Mode (Only for CMs)  = " + enableRemoteCommand + " / " + enableRemoteCommand.toLowerCase());
                            System.out.println("\tDisable Remote CM Mode (Only for CMs) = " + disableRemoteCommand + " / " + disableRemoteCommand.toLowerCase());
                        }
						System.out.println("");
					}
					else if (command.equals(advancedHelpCommand)) {

						System.out.println("");	
						System.out.println("<ConsoleListener> Advanced Help Mode - Supported Commands");						
						System.out.println("\tDisplay Help                          = " + helpCommand + " / " + helpCommand.toLowerCase());
						System.out.println("\tDisplay Advanced Help                 = " + advancedHelpCommand + " / " + advancedHelpCommand.toLowerCase());						
						System.out.println("\tCall Garbage Collector                = " + cleanCommand + " / " + cleanCommand.toLowerCase());
						System.out.println("\tEnable Console Outputs                = " + enableCommand + " / " + enableCommand.toLowerCase());
						System.out.println("\tDisable Console Outputs               = " + disableCommand + " / " + disableCommand.toLowerCase());						
						System.out.println("\tDisplay No of Connections             = " + connectionsCommand + " / " + connectionsCommand.toLowerCase());
                        System.out.println("\tDisplay Connected Users               = " + usersCommand + " / " + usersCommand.toLowerCase());						
                        // MKT STATUS takes its exchange as the third token, for example "mkt
                        // status abc", which becomes exchange "ABC".
                        System.out.println("\tDisplay Market Status                 = " + marketStatusCommand + " <EXCHANGE> / " + marketStatusCommand.toLowerCase() + " <exchange>");
                        System.out.println("\tDisplay Market Status Values          = " + statusValuesCommand + " / " + statusValuesCommand.toLowerCase());                        

                        // SCM, socket timeout and thread pool lines are listed only when
                        // serverType is 5 or 8, and the set-status line only when it is 3.
                        if (ServerConfig.serverType == 5 || ServerConfig.serverType == 8) {
                            System.out.println("\tDisplay Connected SCMs                = " + scmsCommand + " / " + scmsCommand.toLowerCase());
                            System.out.println("\tDisplay Socket Timeout Detail         = " + socketTimeoutCommand + " / " + socketTimeoutCommand.toLowerCase());                            
                            System.out.println("\tDisplay Thread Pool Details           = " + threadPoolStatusCommand + " / " + threadPoolStatusCommand.toLowerCase());
                            System.out.println("\tSet Thread Pool Size                  = " + threadPoolCommand + " / " + threadPoolCommand.toLowerCase());
                        }
                        else if (ServerConfig.serverType == 3) {

                            System.out.println("\tSet Market Status Manually            = " + setStatusCommand + " <EXCHANGE> <STATUS> / " + setStatusCommand.toLowerCase() + " <exchange> <status>");                            
                        }
						
						System.out.println("\tDisplay System Queue Details          = " + queuesCommand + " / " + queuesCommand.toLowerCase());   														

						System.out.println("\tDisplay Heap Status                   = " + heapCommand + " / "  + heapCommand.toLowerCase());
						System.out.println("\tShut Down Server                      = " + exitCommand + " / " + exitCommand.toLowerCase());

						if (ServerConfig.serverType == 5) {
							System.out.println("\tDisplay CM Status                     = " + statusCommand + " / " + statusCommand.toLowerCase());
							System.out.println("\tEnable Remote CM Mode (Only for CMs)  = " + enableRemoteCommand + " / " + enableRemoteCommand.toLowerCase());
							System.out.println("\tDisable Remote CM Mode (Only for CMs) = " + disableRemoteCommand + " / " + disableRemoteCommand.toLowerCase());
							System.out.println("\tSend History Files to Clients         = " + sendHistoryCommand + " / " + sendHistoryCommand.toLowerCase());
						}


						// The real time feed toggles are listed only when serverType is 2, but
						// ENABLE REAL FEED and DISABLE REAL FEED are accepted on any type.
						if (ServerConfig.serverType == 2) {
							System.out.println("\tListener Feed Status");
                            System.out.println("\tEnable Real Time Feed   = " + enableRealFeedCommand + " / " + enableRealFeedCommand.toLowerCase());
                            System.out.println("\tDisable Real Time Feed  = " + disableRealFeedCommand + " / " + disableRealFeedCommand.toLowerCase());
                        }
						
						System.out.println("");												
					}
					else if (command.startsWith(threadPoolCommand)) { 
					    
						// The current value prints before parsing, so an entry with a missing or
						// bad number still shows the pool size while leaving it unchanged.
						System.out.println("<ConsoleListener> Set Thread Pool SIze - Current Pool Size = " + ClientScheduler.MAX_QUEUE);
						int MaxQSize = -1;
						// Splitting on a single space makes a doubled space yield an empty token:
						// "THREAD POOL  20" gives parts[2] = "", which fails to parse, so nothing
						// changes.
						String[] parts = command.split("\\ ");

						try {

							// With "THREAD POOL 20" the parts are THREAD, POOL and 20, so
							// MAX_QUEUE becomes 20; a missing third token throws and falls back to
							// -1.
							MaxQSize = Integer.parseInt(parts[2]);
						}
						catch (Exception e) {

							MaxQSize = -1;
						}
					    
						// If the new value is positive, change the value; else do nothing
						if (MaxQSize > 0) {
						
							ClientScheduler.MAX_QUEUE = MaxQSize;
							
							System.out.println("<ConsoleListener> New Thread Pool SIze = " + ClientScheduler.MAX_QUEUE);
						}
					}
					else if (command.startsWith(socketTimeoutCommand)) { 
					    
						// The stored value is in milliseconds, the same field STATUS prints as the
						// socket timeout.
						System.out.println("<ConsoleListener> Set Socket Timeout (Used for Thread Pooling) - Current So Timeout = " + ServerConfig.clientSoTimeoutMs);
						int socketTimeout = -1;
						String[] parts = command.split("\\ ");

						try {

							// For "SO TIMEOUT 30000" the third token is 30000, which is stored;
							// zero, a negative number or a non-number leaves the old value.
							socketTimeout = Integer.parseInt(parts[2]);
						}
						catch (Exception e) {

							socketTimeout = -1;
						}
					    
						// If the new value is positive, change the value; else do nothing
						if (socketTimeout > 0) {
						
							ServerConfig.clientSoTimeoutMs = socketTimeout;
							
							System.out.println("<ConsoleListener> New Socket Timeout Value = " + ServerConfig.clientSoTimeoutMs);
						}
					}										
					else if (command.equals(announcementsCommand)) {

                        System.out.println("<ConsoleListener> Existing Announcement Details");
						// ANNOUNCEMENTS prints a header and then calls the dump method; the dump
						// itself is produced by MarketDataCache.
						MarketDataCache.getInstance().getExchangeDetailsDump();
					}
					else if (command.equals(paramsCommand)) {

                        System.out.println("<ConsoleListener> Current Exchange Parameters");
						MarketDataCache.getInstance().getExchangeDetailsText();
					}					
					else if (command.equals(serversCommand)) {

						System.out.println("<ConsoleListener> Server Connection Details");
						// The connection details are produced by AppConfig; this branch only adds
						// the header.
						AppConfig.getInstance().describeConnections();
					}
					else if (command.equals(enableRemoteCommand)) {

                        System.out.println("<ConsoleListener> Enable Remote CM Functionality");
						// remoteCmMode is the flag STATUS reads on port 5 to report remote
						// CM mode.
						ServerConfig.remoteCmMode = true;
					}
					else if (command.equals(disableRemoteCommand)) {

                        System.out.println("<ConsoleListener> Disable Remote CM Functionality");
						ServerConfig.remoteCmMode = false;					
					}
					else if (command.equals(enableRealFeedCommand)) {

                        System.out.println("<ConsoleListener> Enable Real Time Feed");
						// Sets the static real time feed flag on ServerConfig; it stays set until
						// DISABLE REAL FEED is entered.
						ServerConfig.realTimeFeedEnabled = true;
					}
					else if (command.equals(disableRealFeedCommand)) {

                        System.out.println("<ConsoleListener> Disable Real Time Feed");
						ServerConfig.realTimeFeedEnabled = false;					
					}
					
					else if (command.equals(exitCommand)) {
						
						// print rather than println keeps the prompt on the same line as the reply
						// the operator types.
						System.out.print("<ConsoleListener> Confirm Exit (y/n) = ");
						
						String confirmation = consoleInput.readLine();
						
						// Only "y" or "Y" exits; any other reply returns to the loop and the
						// server keeps running.
						if (confirmation.equalsIgnoreCase("y")) {

							// Log server exit entry
							LogManager.logServer("SERVER EXIT FROM CONSOLE ADMIN");
							
							// The exit entry is written before the server log is closed, so it is
							// the last record in that log; the client log and then the database
							// and default logs are closed after it.
							LogManager.closeServerLog();				
							LogManager.closeClientLog();				
							
							LogManager.closeDbAndDefault();				
							
							// Ends the JVM with status 0, which stops this loop and every other
							// thread.
							System.exit(0);						
						}
					}
					else if (command.equals(threadPoolStatusCommand)) {

                        System.out.println("<ConsoleListener> Thread Pool Status");
						// The thread pool statistics are read only while threadPoolingEnabled is set, the
						// same flag STATUS shows as "Thread Pooling Enabled".
						if (ServerConfig.threadPoolingEnabled)
							ClientScheduler.getInstance().getStatistics();
						else
							System.out.println("\tThread Pooling is not active");
					}					
					else if (command.equals(statusCommand)) {
											
						System.out.println("");	
						System.out.println("----------------------------------------------------------------------------");
						System.out.println("<ConsoleListener> Connection Manager Status");
						
						// Subscribed exchanges are listed first, followed by the authentication
						// lines that apply only when serverType is 5 or 8.
						MarketDataCache.getInstance().printSubscribedExchanges();
																		
						if (ServerConfig.serverType == 5) {

							if (ServerConfig.remoteCmMode)	// Remote CM									
								System.out.println("\tAuthentication Mode = Working as Remote CM and connected to " + AppConfig.getInstance().newsConnection.currentHost);
							else
								System.out.println("\tAuthentication Mode = Central CM with Local Authentition enabled");
						}
						
						if (ServerConfig.serverType == 8) {

						    if (ServerConfig.localAuthServerEnabled)
								System.out.println("\tAuthentication Mode = Primary : Local Authentication Server; Secondary = Central CM");
							else
							    System.out.println("\tAuthentication Mode = Using Central CM at " + AppConfig.getInstance().quoteConnection.currentHost);		    
						}						
																
						// The remaining lines print every time, whatever the server type, and read
						// the static pooling and timeout settings that THREAD POOL and SO TIMEOUT
						// change.
						System.out.println("\tSafe Mode Triggerred              = " + ServerConfig.safeModeTriggered);
						System.out.println("\tThread Pooling Enabled            = " + ServerConfig.threadPoolingEnabled);
						System.out.println("\t\tMaximum Allowable Threads       = " + ClientScheduler.MAX_QUEUE);
						System.out.println("\t\tMaximum Connections per a Thread= " + ClientScheduler.WRITE_BURST);
						System.out.println("\t\tMaximum reads in a single try   = " + ClientScheduler.READ_BURST);
						System.out.println("\t\tMaximum writes in a single try  = " + ClientScheduler.SLICE_COUNT);
						System.out.println("\tNo of Registered Killable Sessions= " + SessionKiller.getKilledCount());						
						System.out.println("\tSocket Timeout (milli seconds)    = " + ServerConfig.clientSoTimeoutMs);

						System.out.println("----------------------------------------------------------------------------");
					}
					else if (command.equals(heapCommand)) {												

						printHeapStatus();
					}
					else if (command.equals(cleanCommand)) {
						
						System.out.println("<ConsoleListener> Garbage Collector Activating");
						
						// Each System.gc call only requests a collection and the JVM may ignore
						// it, so the finished message does not confirm that any memory was freed.
						System.gc();
						System.gc();
						System.gc();
					
						System.out.println("<ConsoleListener> Garbage Collection Finished");
					}
					else if (command.toUpperCase().startsWith(loadFileCommand)) {

						try {

							// The exchange is token 2 because LOAD FILE is two words; "LOAD FILE"
							// alone throws on the index and prints the usage line.
							String exchange = command.split(" ")[2];
							loadFile(exchange);
						}
						catch (Exception e) {

                            System.out.println("Invalid format; try again; Usage : " + loadFileCommand + " <Exchange> ");
						}
					}
					else if (command.toUpperCase().startsWith(clientsLimitCommand)) {
												
						try {
							
							String newLimit = "";
							
							try {
								
								// A missing third token means there is no new limit to apply, so
								// the catch below reports the current limit.
								newLimit = command.split(" ")[2];
							}
							catch (Exception e) {
								
								System.out.println("");
								System.out.println("Current clients limit is " + ServerConfig.clientsLimit);
								System.out.println("");
								// no new limit given: show the current one and read the next line at once
								continue;
							}
							
							// set limit
							setClientsLimit(newLimit);
						}
						catch (Exception e) {
							
							System.out.println("Invalid format; try again; Usage : " + clientsLimitCommand + " <New Limit> ");							
						}
					}
					else if (command.toUpperCase().startsWith(stockCommand)) {
						
						try {

							// The ';' printed right after the command makes any trailing spaces in
							// the echoed line visible.
							System.out.println("Command =" + command + ';');
							String[] lineArray = command.split(" ");
							// Tokens 1 and 2 hold the exchange and the symbol; a missing token
							// throws and prints the usage line.
							String exc = lineArray[1];
							String symbol = lineArray[2];	
							printStockDetails(exc, symbol);
						}
						catch (Exception e) {

                            System.out.println("Invalid format; try again; Usage : " + stockCommand + " <Exchange> <Symbol>");
						}
					}
					else if (command.toUpperCase().startsWith(factorCommand)) {
						
						try {

							System.out.println("Command =" + command + ';');
							String[] lineArray = command.split(" ");
							String exc = lineArray[1];
							// ALL walks every data store key, and MDS prints the cache-wide
							// decimal factor map; any other word is taken as an exchange name.
							if(exc.trim().equalsIgnoreCase("ALL")){

								// Keys come from the data store table and are cast to String; each
								// key produces one printDecimalFactor line.
								Enumeration en = MarketDataCache.getInstance().getDataStores().keys();
								while(en.hasMoreElements()){
									
									String exch =(String)en.nextElement();
									printDecimalFactor(exch);
									
								}
								
							}else if(exc.trim().equalsIgnoreCase("MDS")) {
							    System.out.println("Decimal Correction Factor values in Market Data Store : " + MarketDataCache.getInstance().getDecimalFactors().toString());
							}
							else{
								
								// A symbol is optional: "FACTOR ABC XYZ" reports the per-symbol
								// factors, and "FACTOR ABC" reports only the exchange factor.
								if(lineArray.length > 2){
									String symbol = lineArray[2];
									printDecimalFactorDetails(exc.trim(), symbol.trim());
									
								}else{
									
									printDecimalFactor(exc.trim());	
								}
								
							}
						}
						catch (Exception e) {

                            System.out.println("Invalid format; try again; Usage : " + factorCommand + " <Exchange> / ALL");
						}
					}
					else if (command.toUpperCase().startsWith(requestsCommand)) {
						
						// Any line that starts with REQUESTS reaches this branch, and text after
						// the keyword is ignored.
						FileRequestProcessor.getInstance().describeQueue();
					}
					else if (command.toUpperCase().startsWith(filesCommand)) {
						
						String exchange = "*";
						
						try {
							
							// "FILES ABC" describes the cache for ABC; "FILES" alone has no token
							// 1 and keeps the "*" default.
							exchange = command.split(" ")[1];
						}
						catch (Exception e) {
							
							exchange = "*";
						}
						
						FileRequestProcessor.getInstance().describeCache(exchange);
					}
					else if (command.equals(summaryCommand)) {
						
						ClientRegistry.getInstance().buildConnectedUsersReport(true);
					}
					else if (command.startsWith(marketStatusCommand)) {

                        String exchange = null;
						try {
							
							// The header prints only after token 2 has been read, so a missing
							// exchange prints just the usage line.
							exchange = command.split(" ")[2];

							System.out.println("");
							System.out.println("----------------------------------------------------------------------------");							
							System.out.println("<ConsoleListener> Market Status " + exchange);
							
							MarketDataCache.getInstance().describeExchange(exchange);
						}
						catch (Exception e) {

                            System.out.println("Invalid format; try again; Usage : " + marketStatusCommand + " <Exchange>");
						}
					}
					else if (command.equals(statusValuesCommand)) {

                        printMarketStatusValues();
					}
					else if (command.startsWith(setStatusCommand)) {

                        // SET STATUS has an effect only when serverType is 3, matching the
                        // advanced help; on any other port the command is silently ignored.
                        if (ServerConfig.serverType == 3) {

                            String exchange = null;
                            int mktStatus = -1;

                            try {

                                // "SET STATUS ABC 2" gives exchange ABC and status 2; a missing
                                // token or a non-numeric status throws and prints the usage line.
                                exchange = command.split(" ")[2];

                                mktStatus = Integer.parseInt(command.split(" ")[3]);

                                // The accepted values are exactly the four that
                                // printMarketStatusValues lists; any other integer prints that
                                // list instead of changing anything.
                                if ((mktStatus == 1) || (mktStatus == 2) || (mktStatus == 4) || (mktStatus == 3)) {

                                    System.out.println("");
                                    System.out.println("<ConsoleListener> Set Market Status " + exchange + " To " + mktStatus);

                                    MarketDataCache.getInstance().setMarketStatus(exchange, mktStatus);

                                    System.out.println("");
                                    System.out.println("Updated Market Status for " + exchange);
                                    // The exchange is described again after the change so the
                                    // operator can see the stored result.
                                    MarketDataCache.getInstance().describeExchange(exchange);
                                } else {
                                    System.out.println("Invalid Market Status; Please Refer Following Values");
                                    printMarketStatusValues();
                                }
                            } catch (Exception e) {
                                System.out.println("Invalid format; try again; Usage : " + setStatusCommand + " <Exchange> <Status(integer value)>");
                            }
                        }
                    }
					else if (command.equals(updatesCommand)) {
						
						// Only the key sets of the three UpdateManager hash maps are printed, not
						// their values.
						System.out.println("AutoupdatesLoader pronetHashlist = " + UpdateManager.pronetHashes.keySet());
						System.out.println("AutoupdatesLoader twHashlist = " + UpdateManager.twHashes.keySet());
						System.out.println("AutoupdatesLoader scmHashlist = " + UpdateManager.scmHashes.keySet());
					}
                    else if (command.equalsIgnoreCase(versionCommand)) {

					    // The version and build date are read from static fields on AppConfig.
					    System.out.println("Running Version : " + AppConfig.version);
					    System.out.println("Build Date      : " + AppConfig.buildDate);
                    }
                    else if (command.toUpperCase().startsWith(investorCommand)) {

                        try {

                            System.out.println("Command =" + command + ';');
                            String[] lineArray = command.split(" ");
                            // Tokens 1 and 2 hold the exchange and the investor type, both already
                            // uppercased.
                            String exc = lineArray[1];
                            String investorType = lineArray[2];
                            printInvestorDetails(exc, investorType);
                        }
                        catch (Exception e) {

                            System.out.println("Invalid format; try again; Usage : " + investorCommand + " <Exchange> <InvestorType>");
                        }
                    }
                    else if (command.toUpperCase().startsWith(setFdCommand)) {

                        try {

                            System.out.println("Command =" + command + ';');
                            String[] lineArray = command.split(" ");
                            // The option is token 2 because SET FD is two words; for example, "SET
                            // FD 0 ABC" disables download during session and sets ABC as the main
                            // exchange.
                            String opt = lineArray[2];

                            if(opt.equalsIgnoreCase("1") || opt.equalsIgnoreCase("TRUE") || opt.equalsIgnoreCase("ENABLE")){
                                // The enable path leaves sessionCheckExchange as it was; only the disable
                                // path sets the main exchange.
                                ServerConfig.fileDownloadDuringSession = true;

                            }else if(opt.equalsIgnoreCase("0") || opt.equalsIgnoreCase("FALSE") || opt.equalsIgnoreCase("DISABLE")){
                                // fileDownloadDuringSession is cleared before lineArray[3] is read, so "SET FD 0"
                                // without a main exchange still disables it, then prints the usage
                                // because of the missing index.
                                ServerConfig.fileDownloadDuringSession = false;
                                ServerConfig.sessionCheckExchange = lineArray[3].toUpperCase();

                            }else {
                                // Any other option, such as "YES", is rejected here so that it
                                // reaches the usage message.
                                throw new Exception("Invalid Param");
                            }
                        }
                        catch (Exception e) {

                            System.out.println("Invalid format; try again; Usage : " + setFdCommand + " <1/0> <Main Exchange> {1 - enable, 0 - disable}");
                        }
                    }
                    else if (command.toUpperCase().startsWith(getFdStatusCommand)) {

                        // Shows the two settings that SET FD changes, as they stand at this
                        // moment.
                        System.out.println("Main Exchange for Checking session [" + ServerConfig.sessionCheckExchange + "]");
                        System.out.println("File Download During Session status ["+ ServerConfig.fileDownloadDuringSession + "]");
                    }
                    else if(command.toUpperCase().startsWith(processDelayCommand)){

                        boolean showDump = false;

                        try {
                            // The DUMP flag is optional; a missing third token throws, the empty
                            // catch swallows it, and showDump stays false.
                            String opt = command.split(" ")[2];

                            if(opt.equalsIgnoreCase("DUMP")){
                                showDump = true;
                            }

                        }catch(Exception e){}
                        // The report text comes from FrameProcessor; this branch only chooses
                        // whether to ask for the dump form.
                        System.out.println(FrameProcessor.getProcessReport(showDump));
                    }
				}
				
				// The pause follows every handled or empty line, so input is processed at about
				// one line per second; a continue or an exception skips it.
				Thread.sleep(1000);				
			}
			catch (Exception e) {

                // Any exception a branch does not catch lands here; the trace is printed and the
                // loop goes on to read the next line.
                e.printStackTrace();
			}
		}	
	}

	/**
	 * Parses the trimmed value and stores it directly with no range check, so zero or a negative
	 * number such as -5 is accepted as the new limit. A value that does not parse prints a message
	 * and leaves the limit as it was.
	 */
	private final void setClientsLimit (String value) {
		
		int newLimit = 0;
		
		try {
			
			newLimit = Integer.parseInt(value.trim());
		}
		catch (NumberFormatException nfe) {
			
			System.out.println("Invalid new clients limit : " + value);
			return;
		}

		System.out.println("Current clients limit is " + ServerConfig.clientsLimit);
		
		// set limit
		ServerConfig.clientsLimit = newLimit;
		
		System.out.println("New clients limit set to " + ServerConfig.clientsLimit);
		System.out.println("");		
	}
	
	/**
	 * Looks up the exchange's data store and, when one exists, asks it for an update and then
	 * sends a full snapshot for that exchange. An unknown exchange, meaning a null store, does
	 * nothing, and any exception is printed without stopping the console.
	 */
	private final void loadFile(String exchange) {
		
		try {
			
			ExchangeDataStore2 store = MarketDataCache.getInstance().getDataStore(exchange.trim());
			
			if (store != null) {
				
				// The update request comes before the snapshot call, so the snapshot is sent after
				// the store has been asked to refresh.
				store.requestUpdate();
				
				MarketDataCache.getInstance().sendFullSnapshot(exchange);
			}
		}
		catch (Exception e) {			
			
			e.printStackTrace();
		}
	}
	
	/**
	 * Prints one row per JVM memory pool in mebibytes, then adds heap pools and non-heap pools
	 * into separate totals. Failures from the management API are printed, and the blank trailing
	 * line still follows.
	 */
	private final void printHeapStatus() {
		
		System.out.println("");
		System.out.println("<ConsoleListener> Heap Status");
	    
		try {
			double heapInit		= 0;
			double heapCommitted = 0;
			double heapUsed 	 = 0;
			double heapMax 		 = 0;
			
			double nonHeapInit 	    = 0;
			double nonHeapCommitted 	= 0;
			double nonHeapUsed 	= 0;
			double nonHeapMax 	= 0;

			// The pool list comes from the platform MXBeans, so which names and how many rows
			// appear depend on the JVM and its collector.
			List<MemoryPoolMXBean> memoryPools = ManagementFactory.getMemoryPoolMXBeans();
	    	
            System.out.printf ("---------------------------------------\n\r");
            System.out.printf ("Name            init  used  comitd  max\n\r");
            System.out.printf ("---------------------------------------\n\r");

        	// getUsage is called again for every figure, so a row and the totals can come from
        	// slightly different readings of a busy pool.
        	for (MemoryPoolMXBean memPool : memoryPools) {
        		
        		// Bytes are divided by 1024 * 1024, so 52,428,800 used bytes print as 50.0. A pool
        		// with no defined init or max reports -1, which prints as -0.0.
        		System.out.printf ("%-14s %5.1f %5.1f %5.1f %6.1f\n\r", memPool.getName(), (double)memPool.getUsage().getInit()/ ((1024) * (1024)), 
        				(double)memPool.getUsage().getUsed() / ((1024) * (1024)), 
        				(double)memPool.getUsage().getCommitted() / ((1024) * (1024)), 
        				(double)memPool.getUsage().getMax() / ((1024) * (1024)));
        		
        	    // Pools typed HEAP go to the heap totals and every other pool goes to the non-heap
        	    // totals, so each pool is counted exactly once.
        	    if (memPool.getType() == MemoryType.HEAP) {

        	    	heapInit 		+= memPool.getUsage().getInit();
        	    	heapUsed 		+= memPool.getUsage().getUsed();
        	    	heapCommitted 	+= memPool.getUsage().getCommitted();
        	    	heapMax 		+= memPool.getUsage().getMax();
        	    }

                else {
                    
                	nonHeapInit 	+= memPool.getUsage().getInit();
                    nonHeapUsed 	+= memPool.getUsage().getUsed();
                    nonHeapCommitted += memPool.getUsage().getCommitted();
                    nonHeapMax 		+= memPool.getUsage().getMax();
                }
        	}
        	
            System.out.printf ("---------------------------------------\n\r");
            // Totals are converted the same way as the rows. An undefined -1 max in any pool is
            // summed like any other value and lowers the total max by one byte.
            System.out.printf ("%-14s %5.1f %5.1f %5.1f %6.1f\n\r", "Total Heap", (double)heapInit / ((1024) * (1024)), 
    				(double)heapUsed / ((1024) * (1024)), 
    				(double)heapCommitted / ((1024) * (1024)), 
    				(double)heapMax / ((1024) * (1024)));            
            System.out.printf ("%-14s %5.1f %5.1f %5.1f %6.1f\n\r", "Total NonHeap", (double)nonHeapInit / ((1024) * (1024)), 
    				(double)nonHeapUsed / ((1024) * (1024)), 
    				(double)nonHeapCommitted / ((1024) * (1024)), 
    				(double)nonHeapMax / ((1024) * (1024)));            
            System.out.printf ("---------------------------------------\n\r");			
		}
		catch (Exception e) {
			
            e.printStackTrace();
		}
	    
		System.out.println("");		
	}
	
	/**
	 * Fetches the quote for the exchange and symbol and prints six of its fields on two lines.
	 * Every exception is swallowed, so a failed store lookup prints nothing; a null quote prints
	 * only the heading before the dereference throws.
	 */
	private final void printStockDetails(String exc, String symbol) {
		
		try {
			
			StockQuote stock = MarketDataCache.getInstance().getDataStore(exc).getStockQuote(symbol);

			System.out.println("Stock Details for " + exc + ", " + symbol);
			System.out.println("\tPrice = " + stock.lastPrice + ", Best Bid = " + stock.bookValue + ", Best Bid Qty = " + stock.depthLevel);
			System.out.println("\tQty = " + stock.tradeCount + ", Best Offer = " + stock.averageBid + ", Best Offer Qty = " + stock.sequence);
			System.out.println("");
		}
		catch (Exception e) {

		}
	}

    /**
     * Prints a heading and then either the investor's describe text or "Investor not found" when
     * the store returns null. Exceptions, such as a failed store lookup, are swallowed silently.
     */
    private final void printInvestorDetails(String exc, String investorType) {

        try {

            InvestorFlow investor = MarketDataCache.getInstance().getDataStore(exc).getInvestor(investorType);

            System.out.println("Invest Details for " + exc + ", " + investorType);
            if(investor != null) {
                System.out.println(investor.describe());
            }else {
                System.out.println("Investor not found");
            }
        }
        catch (Exception e) {

        }
    }

/**
 * Reads the exchange-wide decimalFactor field from the data store. Any failure, including a null
 * store for an unknown name, is reported as an invalid exchange.
 */
private final void printDecimalFactor(String exc) {
		
		try {
			
			int dims = MarketDataCache.getInstance().getDataStore(exc).decimalFactor;

			System.out.println("Decimal Correction Factor for " + exc + " [ " + dims + "]");
			System.out.println("");
		}
		catch (Exception e) {

            System.out.println("Invalid exchange [" + exc + "]");
		}
	}
/**
 * Prints both the scale held on the stock quote and the factor the store returns for the symbol,
 * so the two can be compared. If the quote lookup yields null, the dereference lands in the same
 * catch, so the invalid exchange message also covers an unknown symbol.
 */
private final void printDecimalFactorDetails(String exc, String Symbol) {
	
	try {

		StockQuote stk = MarketDataCache.getInstance().getDataStore(exc).getStockQuote(Symbol);
		
		System.out.println("Decimal Correction Factor for " + exc + " : " + Symbol + " [ " + stk.scale + "]");
		int dims = MarketDataCache.getInstance().getDataStore(exc).getDecimalFactor(Symbol);
		System.out.println("Decimal Correction Factor in store for  " + exc + " : " + Symbol + " [ " + dims + "]");

		System.out.println("");
	}
	catch (Exception e) {

        System.out.println("Invalid exchange [" + exc + "]");
	}
}

/**
 * Lists the four values SET STATUS accepts, with each number beside its label; the numbers are not
 * in ascending order.
 */
private final void printMarketStatusValues(){
	
	System.out.println("");
	System.out.println("----------------------------------------------------------------------------");
	System.out.println("<ConsoleListener> Market Status Values");
	System.out.println("");
	System.out.println("\t 1 - Pre Open");
	System.out.println("\t 2 - Open");
	System.out.println("\t 4 - Pre Close");
	System.out.println("\t 3 - Closed");			
	System.out.println("");	
}

}
