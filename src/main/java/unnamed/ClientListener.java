/*
 * Callbacks through which a client handler receives frames, text, route fields and chunk status.
 */
package unnamed;

public interface ClientListener {

  void onMessage(MessageFrame bytes);
  void onReply(MessageFrame bytes);
  void onText(String text);
  void onNotice(MessageFrame bytes);
  void onRoute(RemoteClientHandler remote, String[] fields);
  void onStatus(ChunkInfo chunk);

}
