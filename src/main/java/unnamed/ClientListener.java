package unnamed;

public interface ClientListener {

  void onMessage(OrderEntry bytes);
  void onReply(OrderEntry bytes);
  void onText(String text);
  void onNotice(OrderEntry bytes);
  void onRoute(RemoteClient2 remote, String[] fields);
  void onStatus(ChunkInfo chunk);

}
