/*
 * Runs one background connection: the constructor registers the session as the owner's listener
 * and starts the thread, which opens a socket, sends the stored query line, then reads framed
 * replies until disconnected. Replies of type 45 become status lines queued to the subscriber
 * taken from PollingThread.cache; other types are read and dropped. disconnect is the single
 * teardown path: it clears connected, which ends the read loop, restarts MarketDataCache and tells
 * the owner once.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class LoginSession extends Thread {

    private       boolean  connected      = false;
    private       ServerConnection owner        = null;
    private       String   query          = null;
    public        String   endpoint       = null;
    private       Socket   socket         = null;
    private       InputStream    input          = null;
    private       OutputStream    output         = null;
    public        String   name           = null;
    public        long     connectTime    = 0L;
    public        boolean  ready          = false;


    public LoginSession(ServerConnection owner, String query) {
        super();
        this.name = "BackLogConnector";
        this.owner = owner;

        // Registered before start() so the owner can reach this session as soon as the thread
        // runs.
        this.owner.listener = this;

        this.query = query;
        this.connected = false;
        this.setPriority(8);
        this.start();
    }


    public void run() {
        // The shared counter tracks live threads; it is decremented only after the read loop ends
        // and a five second wait.
        ThreadCounter.count++;
        this.connect();
        this.readLoop();
        this.pause(5000);
        ThreadCounter.count--;
    }


    public void connect() {
        String address = ServerConfig.primaryHost;

        // Integer division makes both bounds 0, so the body runs exactly once with i equal to 0;
        // case 0 then falls into the empty default.
        for (int i = (1/2); i == (2/4); i++) {
        	switch(i) {      
        	case 0 : {
            	try {
                    socket = new Socket(address, ServerConfig.backlogConnectorPort);
                    this.input = socket.getInputStream();
                    this.output = socket.getOutputStream();
                    connectTime = System.currentTimeMillis();
                    // connected is set only after both streams exist, so the catch can tell
                    // whether the full disconnect path is needed.
                    connected = true;
                    endpoint = name + " @ " + address + ":" + ServerConfig.backlogConnectorPort;
                    LogManager.logServer(endpoint + " Connected");
                    send(getQuery());
                }
                catch(Exception e) {
                    String reason = "Error Connecting to Server " + name + " @ " + address + ":" + ServerConfig.backlogConnectorPort + ". - " + e.toString();
                    // Before connected is set, disconnect would do nothing, so the socket is
                    // closed and the owner notified directly.
                    if (connected)
                        disconnect(reason);
                    else {
                        LogManager.logServer(reason);
                        if (socket != null) try { socket.close(); } catch(Exception x) {}
                        if (owner != null) owner.disconnect(reason);
                    }
                }
            }
        	default : {}
        	}
        }
        address = null;
    }


    private final void pause(int n) {
        try { Thread.sleep(n); } catch(Exception e) {}
    }


    public void disconnect(String reason) {

        // Guarded by connected so repeated calls, from send and from the read loop, tear down only
        // once.
        if(connected) {
            ready = false;
            LogManager.logServer(reason);
            connected = false;

            MarketDataCache.getInstance().startAll();

            if(owner != null) {
                owner.disconnect(reason);
            }
            owner = null;

            if(input != null) {
                try { input.close(); } catch(Exception e) {}
            }
            input = null;

            if(output != null) {
                try { output.close(); } catch(Exception e) {}
            }
            output = null;

            if(socket != null) {
                try { socket.close(); } catch(Exception e) {}
            }
            socket = null;

            // The five second sleep runs on the caller's thread, including the read thread.
            this.pause(5000);
        }

    }


    public void send(String line) {
        if(line == null) {
            return;
        }
        line = line + "\n";
        try {
            output.write(line.getBytes());
        }
        catch(Exception e) {
            this.disconnect("Write Error - " + this.endpoint + " - " + e.toString());
        }
    }


    private final String getQuery() {
        return "" + query + "";
    }

	
	// Byte 27 starts a message, 25 separates fields and 26 ends the message body.
	private final void readLoop() {
	
  
		if (ServerConfig.consoleOutputEnabled){System.out.println("Start Reading Data from Graph Data Port...");}
	
		// Bytes before a 27 are skipped, so after a bad frame the loop resynchronises on the next
		// message start.
		while(connected) {
		  
			try {
			  
				if(readByte() == 27) {
  
					// The type arrives as decimal digits terminated by 25; for example the bytes
					// '4', '5', 25 give type 45.
					int type = readByte();
	  
					TextBuffer temp = new TextBuffer();
					
					while(type != 25) {
						temp.append((char) type);
						type = readByte();
					}
	  
					type = Integer.parseInt(temp.toString());
					ready = true;
					temp = null;
					
					// Same once-only loop as in connect: the switch runs a single time and the
					// trailing break leaves the loop.
					for(int loop = (1/2); loop == (2/4); loop++) {
						switch(type) {
							case 45 : {
								temp = new TextBuffer();
								int i = readByte();
								while(i != 26) {
									temp.append((char) i);
									i = readByte();
								}
								handleRecord(temp.toString());
								
								break;
							}
							case 103 : {
								temp = new TextBuffer();
								int i = readByte();
								while(i != 25) {
									temp.append((char) i);
									i = readByte();
								}
	  
								temp = null;
								temp = new TextBuffer();
								i = readByte();
								while((i != 25) && (i != 26)) {
									temp.append((char) i);
									i = readByte();
								}
								int size = Integer.parseInt(temp.toString());
								byte[] data = null;
								temp = null;
	  
								// Reads exactly size raw bytes; a size of 0 or less reads nothing
								// and leaves data null.
								if (size > 0) {
									ByteArrayOutputStream buffer = new ByteArrayOutputStream();
									int n;
									for(n = 0; n < size; n++) {
										buffer.write(readByte());
										// Progress is printed every 1000 bytes; for size 5000 at n
										// = 1000 it shows 20%, and after the loop n equals size,
										// giving 100%.
										if (n%1000 == 0 && ServerConfig.consoleOutputEnabled) {System.out.print("\b\b\b\b\b\b" + ((n*100)/size) + "%");}
									}
									if (ServerConfig.consoleOutputEnabled) {System.out.println("\b\b\b\b\b\b" + ((n*100)/size) + "%");}
									data = buffer.toByteArray();
								}
	
								break;
							}
							case 104 : {
								temp = new TextBuffer();
								int i = readByte();
								while(i != 26) {
									temp.append((char) i);
									i = readByte();
								}
	
								break;
							}
							default : {
								temp = new TextBuffer();
								int i = readByte();
								while(i != 26) {
									temp.append((char) i);
									i = readByte();
								}
								break;
							}
						}
						break;
					}
				}
			}
	
			catch(IOException e) {
				// Reached on end of stream or a missing input; disconnect clears connected and
				// ends the loop.
				this.disconnect("IO EXCEPTION while Reading Data from Server Graph Data Port");
			}
			catch(Exception e) {
				// Other errors, such as a non-numeric type or size or a short record in
				// handleRecord, are only logged and reading continues.
				LogManager.logServer("Error - Formating data from Server Graph Data Port.");
			}
		}
		
		System.out.println("Finish Reading Data from Graph Data Port...");
  
	}


    /**
     * Turns end of stream and a missing input into IOException so callers never see -1.
     */
    public int readByte() throws IOException {
      if(this.input == null) {
        throw new IOException();
      }

      int val = input.read();

      if(val == -1) {
        throw new IOException();
      }

      return val;
    }


    private final void handleRecord(String data) {
        String[] fields = data.split("");
        data = null;

        // Removing the entry means each pending subscription receives at most one reply; a later
        // record with the same key finds nothing and is dropped.
        SubscriptionRecord entry = (SubscriptionRecord) PollingThread.cache.remove(fields[0]);

        int status = 0;
        // Status is 1 only when the second field is exactly 99, otherwise 0.
        if(fields[1].equals("99")) {
            status = 1;
        }

        TextBuffer sb = new TextBuffer(16);

        TextBuffer sb2 = new TextBuffer(16);

        for(int i = 2; i < fields.length; i++) {
            String[] temp = fields[i].split("");
            sb2.append("");
            /* 0 */
            sb2.append(temp[0]);
            sb2.append("");
            /* 1 */
            sb2.append(temp[1]);
            sb2.append("");
            /* 2 */
            sb2.append(temp[5]);
            sb2.append("");
                /* 3 skip */
            sb2.append("");
            /* 4 */
            sb2.append(temp[2] + "|" + temp[2]);
            sb2.append("");
                /* 5 skip */
            sb2.append("");
                /* 6 skip */
            sb2.append("");
                /* 7 skip */
            sb2.append("");
                /* 8 */
            sb2.append(temp[1]);
            sb2.append("");
                /* 9 */
            sb2.append(temp[1] + "|" + temp[1]);

            temp = null;
        }

        sb.append("" + status);
        sb.append(sb2.toString());
        // Output goes to the subscriber's queue, prefixed by its name, then the status digit and
        // the rebuilt fields.
        if (entry != null)
            entry.info.enqueueOutput(entry.name + sb.toString());

        sb = null;
        sb2 = null;
        fields = null;
    }
}
