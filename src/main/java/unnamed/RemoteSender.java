/*
 * Background thread that drains the client's outbound queue and writes each item to the client
 * until the client is no longer connected.
 */
package unnamed;

public class RemoteSender
  extends Thread {

  private RemoteClientHandler  client       = null;
  private MessageQueue  currentQueue = null;
  private MessageQueue  nextQueue    = null;
  private Object       item           = null;
  private int          count          = 0;

  public RemoteSender(RemoteClientHandler client) {
    super();
    this.client = client;
    this.setName("<Authentication RemoteClient> RemoteSender");
    this.setPriority(MAX_PRIORITY);
    this.start();
  }

  public void run() {
    boolean on = true;
    int cnt = 0;
    this.currentQueue = this.client.getOutQueue();
    while(on == true && this.client.connected) {
      try {
        // When the queue is empty it polls again after 50 ms rather than blocking.
        if(this.currentQueue.size() > 0) {
          this.item = this.currentQueue.dequeue();
          if(this.item != null) {
            this.send(item);
            cnt++;
          }
        } else {
          this.pause(50);
        }
      } catch(Exception e) {
        LogManager.logClient("<ERROR><RemoteSender><run()> " + e.toString());
      }
      // Runs every pass: after each 100 sends cnt resets and the thread yields 20 ms, and the same
      // pause happens on any pass where cnt is still 0.
      if(cnt % 100 == 0) {
        cnt = 0;
        this.pause(20);
      }
    }
    this.currentQueue = null;
  }


  public final void send(Object o) {
    try {
      // Strings go out through writeLine and byte arrays through writeBytes; any other object is
      // skipped.
      if(o instanceof String) {
        this.client.writeLine((String) o);
      } else if(o instanceof byte[]) {
        this.client.writeBytes((byte[]) o);
      }
    } catch(Exception e) {
      e.printStackTrace();
      // A write failure disconnects the client; the exception is printed, not rethrown.
      this.client.disconnect();
    }
  }

  private final void pause(int num) {
    try {
      Thread.sleep(num);
    } catch(Exception e) {}
  }

}
