package unnamed;

import java.util.Hashtable;

public class EntryCache {
  // Internal fields

  private int capacity = 150;
  private String name = null;

  // Cache related entries
  private MessageQueue2 keys = new MessageQueue2();
  private Hashtable<String, byte[]> entries = new Hashtable<String, byte[]>();

  public EntryCache(String cname, int size) {
    this.name = cname;
    this.capacity = size;
  }

  /**
   * Store data into cache
   *
   * @param key
   *          the key
   * @param data
   *          the data
   */
  public void store(String key, byte[] data) {
    // Checked before adding, so the queue can hold capacity + 1 keys. The dropped key's data is
    // removed from entries as well.
    if (keys.size() > this.capacity) {
      entries.remove(keys.remove());
    }
    entries.put(key, data);
    // Storing an existing key again adds a second copy to the queue.
    keys.add(key);
  }

  /**
   * Fetch data from cache
   *
   * @param key
   *          the key
   * @return The data
   */
  public byte[] fetch(String key) {
    byte[] bs = (byte[]) entries.get(key);
    return bs;
  }

  /**
   * Moves the key to the end of the key queue
   *
   * @param key
   *          the key
   */
  public void evict(String key) {
    int i = keys.indexOfItem(key);
    keys.removeAt(i);
    keys.add(key);
  }
}
