/*
 * Runs a reader thread beside each ServerConnector. While the connector is authenticated it reads
 * one line at a time and posts each text line to the primary bucket as a CodeLabel of kind 1;
 * otherwise it sleeps one second. A read failure disconnects the connector, whose own thread
 * handles reconnecting.
 */
package unnamed;

public class ServerReader extends Thread {

    public ServerConnector connector = null;

    public ServerReader(ServerConnector connector) {
        this.connector = connector;
        setPriority(MAX_PRIORITY - 2);
        start();
    }

    @Override
    public void run() {
        int tickCount = 0;
        ThreadCounter.count++;
        boolean running = true;
        while (running) {
            try {
                if (connector.isAuthenticated()) {                 
                    readAndDispatch();
                } else {
                    pause(1000);
                }
            } catch (Exception ex) {
                    ex.printStackTrace();
            pause(1000);
            }
        }
        ThreadCounter.count--;
    }

   /**
    * Zip frames come back as null from readLine and are skipped here.
    */
   private final void readAndDispatch() {
        String line = null;
        try {
            line = connector.readLine();
        }
        catch (Exception ex) {
            connector.disconnectWithReason(
                "Read Error - "
                    + connector.label
                    + " - "
                    + ex.toString());
            return;
        }

        if (line != null) {
            BucketRegistry.getPrimaryBucket().add(new CodeLabel(1, line));
            // Incremented once for every text line delivered.
            ClientRequestHandler.errorCount++;
        }

        line = null;

    }

    private final void pause(int duration) {
        try { Thread.sleep(duration);
        }
        catch (Exception e) {}
    }
}
