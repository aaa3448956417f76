/*
 * Plain holder that pairs a ServerConnector with a raw byte array.
 */
package unnamed;

public class SymbolMasterData {
  public ServerConnector map;
  public byte[] data;
}
