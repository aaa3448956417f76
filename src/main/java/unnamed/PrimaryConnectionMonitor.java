package unnamed;

import java.net.Socket;

/**
 * Started by a connection that is linked to one of its other hosts. While that lasts, it tries
 * the primary host every minute; once the primary answers, it has the connection switch back.
 */
public class PrimaryConnectionMonitor extends Thread {

    private ServerConnector connector = null;
    private String host = null;
    private int port = 0;

    public PrimaryConnectionMonitor(ServerConnector connector, String host, int port) {
        this.connector = connector;
        this.host = host;
        this.port = port;
        start();
    }

    @Override
    public void run() {
        ThreadCounter.monitorThreads++;
        boolean running = true;
        while (running) {
            pause(60000);
            if (connector.connected && connector.hostIndex > 0) {
                Socket socket = null;
                try {
                    socket = connector.openSocket(host, port);
                    LogManager.logServer("<SC> Primary " + host + ":" + port + " is up, switching " + connector.name + " back");
                    connector.switchToPrimary();
                    connector.disconnectWithReason("Switch to Primary IP " + host);
                    running = false;
                } catch (Exception ex) {
                } finally {
                    try { if (socket != null) socket.close();
                    } catch (Exception e) {}
                }
            }
        }
        ThreadCounter.monitorThreads--;
    }

    private void pause(int duration) {
        try { Thread.sleep(duration);
        }
        catch (Exception e) {}
    }
}
