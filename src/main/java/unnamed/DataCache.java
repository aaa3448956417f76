/*
 * Keeps one process-wide table of string arrays keyed by id and feeds lines built from them into
 * the session queue, once when an id is first stored and again for every entry on flush.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public class DataCache {

  private static DataCache instance = null;

  private Hashtable cache = new Hashtable();

  /**
   * Created lazily on the first call; later calls return the same table.
   */
  public static DataCache getInstance() {
    if(instance == null) {
      instance = new DataCache();
    }
    return instance;
    
  }

  public void put(String cpid, String[] data) {
    // Only the first array stored for an id is kept and queued; a repeat put for that id is
    // ignored.
    if(cache.get(cpid) == null) {
      cache.put(cpid, data);
      if(ServerConfig.verboseLogging) {
    	  QueueRegistry.getSessionQueue().add("" + data[0] + "" + data[1] + "" + data[2] + "");
      }else {
    	  QueueRegistry.getSessionQueue().add("" + cpid + "");
      }
    }
  }

  /**
   * Function Name: flush
   * Description  : Re-sends every cached entry
   */
  public void flush() {
    Enumeration e = this.cache.elements();
    while(e.hasMoreElements()) {
      String[] q = (String[]) e.nextElement();
      
       if(q == null) { continue;}
       if(ServerConfig.verboseLogging) {
    	   QueueRegistry.getSessionQueue().add("" + q[0] + "" + q[1] + "" + q[2] + "");
       }else {
    	   QueueRegistry.getSessionQueue().add("" + q[0] + "" + q[1] + "" + q[2]);
       }
    }
    e = null;
  }
}
