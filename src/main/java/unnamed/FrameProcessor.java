package unnamed;

import java.io.ByteArrayInputStream;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipInputStream;

public class FrameProcessor extends Thread {
   private static long realtimeZipMs, realtimeMs, backlogZipMs;

   private static long maxRealtimeZipMs, maxRealtimeMs, maxBacklogZipMs;

   private static int realtimeZipSize, realtimeFrameSize, backlogSize;

   private static String currentRealtimeFrame, maxRealtimeFrame;

   public FrameProcessor() {
      this.setPriority(Thread.NORM_PRIORITY + 3);
      start();
   }

   @Override
   public void run() {
      SymbolMasterData symbolMasterMessage = null;
      Object backlogFrame = null;
      ThreadCounter.count++;
      boolean flag = true;
      CodeLabel message;
      long ms;

      while (flag) {
         try {
            if (BucketRegistry.getSecondaryBucket().size()>0) {
               ms = System.currentTimeMillis();
               symbolMasterMessage = (SymbolMasterData)BucketRegistry.getSecondaryBucket().remove();
               symbolMasterMessage.map.processedTime = System.currentTimeMillis();
               processZip(symbolMasterMessage.data);
               recordRealtimeZip(ms, symbolMasterMessage.data);
               symbolMasterMessage = null;
            } else {
               if (BucketRegistry.getTertiaryBucket().size()>0) {
                  ms = System.currentTimeMillis();
                  backlogFrame = BucketRegistry.getTertiaryBucket().remove();
                  try {
                     byte b[] = (byte[]) backlogFrame;
                     if (ServerConfig.pendingFileType == 0) {
                        processZip(b);
                     } else if (ServerConfig.pendingFileType == 75) {
                        UpdateManager.applyScmUpdate(b);
                     } else if (ServerConfig.pendingFileType == 72) {
                        UpdateManager.storeProductUpdate(b, 72);
                     } else if (ServerConfig.pendingFileType == 513) {
                        UpdateManager.storeProductUpdate(b, 513);
                     } else if (ServerConfig.pendingFileType == 212) {
                        UpdateManager.storeProductUpdate(b, 212); 
                     } else if (ServerConfig.pendingFileType == 37 || ServerConfig.pendingFileType == 36) {
                        ClientConnection history_connection = ClientRegistry.getInstance().getBySecondaryKey(ServerConfig.authClientKey);
                        try {
                           synchronized (history_connection) {
                               history_connection.sendZipRaw(b.length, b, "sendHistory for " + ServerConfig.pendingFileExchange, ServerConfig.pendingFileType, ServerConfig.pendingFileExchange);
                               history_connection.sendZipRaw(0, null, "sendHistory for " + ServerConfig.pendingFileExchange, ServerConfig.pendingFileType, ServerConfig.pendingFileExchange);
                           }
                       } catch (Exception e) {
                          LogManager.logServer("<FA> Sending history failed for " + ServerConfig.pendingFileExchange + ", " + ServerConfig.pendingFileType + " : " + e);
                       }
                       history_connection = null; 
                     } else {
                        boolean verified = verifyFile(ServerConfig.pendingFileLength, b, ServerConfig.pendingFileType);
                        if (verified)
                           MarketDataCache.getInstance().receiveZip(b, ServerConfig.pendingFileType, ServerConfig.pendingFileExchange, ServerConfig.pendingFileVersion, ServerConfig.pendingFileLanguage);
                        else {
                           LogManager.logServer("<FA> File verification failed! " + ServerConfig.pendingFileExchange + ", " + ServerConfig.pendingFileVersion + ", " + ServerConfig.pendingFileType);
                           if (ServerConfig.pendingFileType == 56) {
                              MarketDataCache.getInstance().publishVersions();
                           } else if (ServerConfig.pendingFileType == 55) {
                              MarketDataCache.getInstance().getDataStore(ServerConfig.pendingFileExchange).sendMarketUpdate();
                           } else if (ServerConfig.pendingFileType == 51) {
                              StringBuffer sb = new StringBuffer();
                              sb.append(ServerConfig.pendingFileType);
                              sb.append("\u0002");
                              sb.append(ServerConfig.pendingFileExchange);
                              sb.append("\u0019");
                              sb.append(ServerConfig.pendingFileVersion);
                              QueueRegistry.getClientQueue().add(sb.toString());
                              sb = null;
                           } else if (ServerConfig.pendingFileType == 511 ) {
                           } else if (ServerConfig.pendingFileType == 512 ) {
                              StringBuffer sb = new StringBuffer();
                              sb.append(ServerConfig.pendingFileType);
                              sb.append("\u0002");
                              sb.append(ServerConfig.pendingFileExchange);
                              sb.append("\u0019");
                              sb.append("0");
                              QueueRegistry.getClientQueue().add(sb.toString());
                            sb = null;
                           }

                        }
                     }
                     ServerConfig.pendingFileType = 0;
                     ServerConfig.pendingFileExchange = null;
                     ServerConfig.pendingFileVersion = null;
                     ServerConfig.pendingFileLength = null;
                     ServerConfig.pendingFileLanguage = null;
                     ServerConfig.pendingUpdateVersion = null;
                  } catch (ClassCastException e) {
                     processMessage(new CodeLabel(1, (String) backlogFrame));
                  }
                  recordBacklogZip(ms, backlogFrame);
               } else {
                  if (BucketRegistry.getPrimaryBucket().size()>0) {
                     ms = System.currentTimeMillis();
                     message = (CodeLabel)BucketRegistry.getPrimaryBucket().remove();
                     processMessage(message);
                     recordRealtimeFrame(ms, message.label);
                  } else {
                     pause(5);
                  }
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
      ThreadCounter.count--;
   }

   private final void recordRealtimeZip(final long s, byte[] data) {
      realtimeZipMs = System.currentTimeMillis() - s;
      if (maxRealtimeZipMs < realtimeZipMs) {
         maxRealtimeZipMs = realtimeZipMs;
         realtimeZipSize = (data != null) ? data.length : 0;
      }
   }

   private final void recordBacklogZip(final long s, Object data) {
      backlogZipMs = System.currentTimeMillis() - s;
      if (maxBacklogZipMs < backlogZipMs) {
         maxBacklogZipMs = backlogZipMs;
         if (data instanceof byte[]) {
            backlogSize = (data != null) ? ((byte[])data).length : 0;
         } else if (data instanceof String) {
            backlogSize = (data != null) ? ((String)data).length() : 0;
         } else {
            backlogSize = 0;
         }
      }
   }
   private final void recordRealtimeFrame(final long s, final String frame) {
      realtimeMs = System.currentTimeMillis() - s;
      currentRealtimeFrame = frame;
      if (maxRealtimeMs < realtimeMs) {
         maxRealtimeMs = realtimeMs;
         maxRealtimeFrame = currentRealtimeFrame;
         realtimeFrameSize = currentRealtimeFrame.length();
      }
   }

   public static String getProcessReport(final boolean addMaxFrameToServerLog) {
      StringBuffer returnString = new StringBuffer();
      returnString.append("Process       ").append("\t").append("Current (mS)").append("\t").append("Maximum (mS)").append("\t").append("Size (Bytes)").append("\n");
      returnString.append("==============").append("\t").append("============").append("\t").append("============").append("\t").append("=============").append("\n");
      returnString.append("Realtime     ").append("\t").append(realtimeMs).append("\t\t").append(maxRealtimeMs).append("\t\t").append(realtimeFrameSize).append("\n");
      returnString.append("Realtime Zip ").append("\t").append(realtimeZipMs).append("\t\t").append(maxRealtimeZipMs).append("\t\t").append(realtimeZipSize).append("\n");
      returnString.append("Backlog Zip  ").append("\t").append(backlogZipMs).append("\t\t").append(maxBacklogZipMs).append("\t\t").append(backlogSize).append("\n");
      returnString.append("\n");
      if (addMaxFrameToServerLog) {
         returnString.append("Added Last Frame and Max Frame dump to server log with Tag <PROCESS DELAY FRAME>").append("\n");
         LogManager.logServer("<PROCESS DELAY FRAME> Current Realtime Frame = " + currentRealtimeFrame);
         LogManager.logServer("<PROCESS DELAY FRAME> Max Realtime Frame     = " + maxRealtimeFrame);
      }
      returnString.append("\n");
      return returnString.toString();
   }

   public static String getRealtimeStats() {
      StringBuffer returnString = new StringBuffer();
      returnString.append(realtimeMs).append("/").append(maxRealtimeMs).append("/").append(realtimeFrameSize);
      return returnString.toString();
   }

   public static String getRealtimeZipStats() {
      StringBuffer returnString = new StringBuffer();
      returnString.append(realtimeZipMs).append("/").append(maxRealtimeZipMs).append("/").append(realtimeZipSize);
      return returnString.toString();
   }

   public static String getBacklogZipStats() {
      StringBuffer returnString = new StringBuffer();
      returnString.append(backlogZipMs).append("/").append(maxBacklogZipMs).append("/").append(backlogSize);
      return returnString.toString();
   }

   private final boolean verifyFile(final String channel, final byte[] downloadedBytes, final int queueType) {
      try {
         int reportedLength =  SymbolCodes.parseLength(channel);
         // only these file types are checked against the reported length, when one was announced (510 gives none)
         switch (queueType) {
            case 51:
            case 55:
            case 56:
            case 66:
            case 208:
            case 510:
            case 511:
            case 512:
               LogManager.logServer("<FA> Received File length = " + channel + ", Calculated = " + downloadedBytes.length + ", for " + ServerConfig.pendingFileExchange + ", " + ServerConfig.pendingFileVersion + ", " + ServerConfig.pendingFileType);
               if (channel != null && reportedLength != downloadedBytes.length)
                  return false;
               break;
            default:
               break;
         }
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
      return true;
   }

   public void processZip(byte data[]) {
      if (ServerConfig.pendingFileExchange != null) LogManager.logFile("Start Process Zip :  " + ServerConfig.pendingFileType + " " + ServerConfig.pendingFileExchange + " " + ServerConfig.pendingFileVersion);
      if (null == data || data.length < 2) {
         return;
      }

      final String RECORD_SEPARATOR = "\u001e";
      final char RECORD_SEPARATOR_CHAR = RECORD_SEPARATOR.charAt(0);

      int value;
      TextBuffer b = new TextBuffer();
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      ZipInputStream zin = new ZipInputStream(bais);
      try {
         if (zin.getNextEntry() != null) {// assume we have a single zipped file
            while ((value = zin.read()) != -1) {
               if (value == RECORD_SEPARATOR_CHAR) {
                  if (null != b && b.length() != 0) {
                     processMessage(new CodeLabel(1, b.toString()));
                     b = null;
                     b = new TextBuffer();
                  }
               } else {
                  b.append((char) value);
               }
            }
            if (null != b && b.length() != 0) {
               processMessage(new CodeLabel(1, b.toString()));
               b = null;
            }
            zin.closeEntry();
            zin = null;
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
          bais = null;
          data = null;
          b = null;
      }
      if (ServerConfig.pendingFileExchange != null) LogManager.logFile("End Process Zip :  " + ServerConfig.pendingFileType + " " + ServerConfig.pendingFileExchange + " " + ServerConfig.pendingFileVersion);
   }     // end method processZip

   public void pause(final int ms) {
      try {
         Thread.sleep(ms);
      } catch (Exception e) {

      }
   }

   public void processMessage(CodeLabel fm) {
      if (null == fm.label || fm.label.length() <= 1) {
         return;
      }
      KeyValuePair pair = new KeyValuePair("\u0002");
      int itemType = 0;
      int decimalFactor = 1;
      ClientConnection client = null;
      Alert alert = null;
      String requestId = null;
      String labelName = null;
      String tick = null;
      String messageType = null;
      RecordEntry recordEntry;
      int messageId = 0;
      BroadcastMessage message = null;
      TradeFileManager tfm = null;
      TopStockLoader topStockLoader = null;
      MessageFrame frame = null;
      TaggedMessage taggedMsg = null;
      ArrayList clientArrayList;
      try {
         String[] keyValuePairs = fm.label.split("\u001c");
         int pos;
         String str;
         String newStr;
         String[] components;
         for (int i = 0; i < keyValuePairs.length; i++) {
            pair.parse(keyValuePairs[i]);
            str = pair.getKey();
            if (null != str) {
               pos = Integer.parseInt(str);
               str = pair.getValue();
               switch (pos) {
                  case 1: {
                     tick = str;
                     break;
                  }
                  case 2: {
                     itemType = Integer.parseInt(str);
                     break;
                  }
                  case 3: {
                     dispatchRecord(itemType, labelName, messageType, tick, messageId, str, decimalFactor, requestId);
                     break;
                  }
                  case 5: {
                     labelName = str;
                     break;
                  }
                  case 6: {
                     messageType = str;
                     break;
                  }
                  case 7: { // rewrite the auth response for a connected client
                        client = ClientRegistry.getInstance().getByKey(str);
                        if (null == client) {
                           client = ClientRegistry.getInstance().getBySecondaryKey(str);
                        }

                        if (client != null) {

                        ServerConfig.authClientKey = str;

                        String headerTag;
                        TextBuffer buffer = new TextBuffer();
                        TextBuffer entryBuffer;
                        Hashtable hashtable = new Hashtable();

                        if (ServerConfig.remoteCmMode || ServerConfig.failoverEnabled) {
                           hashtable.put("115", MarketDataCache.getInstance().getSupportedLanguages());
                           hashtable.put("150", ServerConfig.enabledChannels);
                        }

                        if (ServerConfig.failoverEnabled) {
                           hashtable.put("114", ServerConfig.secondarySymbolDrivenCmIp);
                           hashtable.put("116", ServerConfig.secondaryContentProviderCmIp);
                           hashtable.put("118", ServerConfig.regionalContentProviderCmIp);
                        }

                        components = null;
                        for (int j = 1; j < keyValuePairs.length; j++) {
                           headerTag = keyValuePairs[j].split("\u0002")[0];
                           if (hashtable.containsKey(headerTag)) {
                              keyValuePairs[j] = headerTag + "\u0002" + (String)hashtable.get(headerTag);
                              hashtable.remove(headerTag);
                           } else if (ServerConfig.serverType == 8 && client.clientType != 8) {
                              entryBuffer = new TextBuffer();
                              try {
                                 switch (Integer.parseInt(headerTag)) {
                                        case 33: {
                                           components = keyValuePairs[j].split("\u0002")[1].split("\\|");
                                           for (int subCount=0;subCount<components.length;subCount++){
                                              String[] params = components[subCount].split(",");
                                              if (params.length>5)
                                                 params[5] = "";
                                              if ((params.length >4 && !params[4].equalsIgnoreCase("null")) && params[4] != null) {
                                                  String temp = "1";
                                                  params[4] = temp;
                                              }

                                              TextBuffer param = new TextBuffer();

                                              for (int k=0;k<params.length;k++) {
                                                  param.append(params[k]);
                                                  if (k<params.length-1)
                                                     param.append(",");
                                              }
                                              entryBuffer.append(param);
                                              param = null;
                                              if (subCount<components.length-1)
                                                  entryBuffer.append("|");

                                              keyValuePairs[j] = headerTag + "\u0002" + entryBuffer.toString();
                                           } // for end
                                           components = null;
                                           entryBuffer = null;
                                           break;
                                        }

                                        case 36:
                                        case 37: {
                                                 newStr = keyValuePairs[j].split("\u0002")[1];
                                                 try {
                                                       components = newStr.split("\u0019");
                                                       ServerConfig.pendingFileType = Integer.parseInt(headerTag);
                                                       labelName = components[0];
                                                       tick = components[1];
                                                       ServerConfig.pendingFileLength = components[2];
                                                       if (client.getClientType() != 8) {
                                                           return;
                                                       }
                                                 } catch (Exception e) {
                                                 }
                                                 break;
                                        }

                                        case 114:
                                           keyValuePairs[j] = headerTag + "\u0002" + ServerConfig.secondarySymbolDrivenCmIp;
                                           break;
                                        case 116:
                                           keyValuePairs[j] = headerTag + "\u0002" + ServerConfig.secondaryContentProviderCmIp;
                                           break;

                                        case 118:
                                           keyValuePairs[j] = headerTag + "\u0002" + ServerConfig.regionalContentProviderCmIp;
                                           break;

                                        case 119:
                                           components = keyValuePairs[j].split("\u0002")[1].split("\\|");
                                           for (int subCount=0;subCount<components.length; subCount++) {
                                               String[] params = components[subCount].split(",");
                                               if (params.length > 1) {
                                                    params[1]="";
                                               }
                                               TextBuffer param = new TextBuffer();
                                               for (int k=0;k<params.length;k++) {
                                                  param.append(params[k]);
                                                  param.append(",");
                                               }
                                               entryBuffer.append(param);
                                               entryBuffer.append("|");
                                               param = null;
                                               keyValuePairs[j] = headerTag + "\u0002" + entryBuffer.toString();
                                           }
                                           break;
                                        case 128:
                                           keyValuePairs[j] = headerTag + "\u0002" + ServerConfig.globalNewsContentProviderCmIp;
                                           break;

                                        default:
                                           break;
                                 }

                              }catch(Exception ex) {
                                 LogManager.logClient("Error in replacing Local IPs to Auth response : "+ex);
                              }
                           }
                           buffer.append(keyValuePairs[j]);
                           buffer.append("\u001c");
                        }

                        components = null;
                        Enumeration enumeration = hashtable.keys();
                        while (enumeration.hasMoreElements()) {
                           headerTag = (String)enumeration.nextElement();
                           buffer.append(headerTag);
                           buffer.append("\u0002");
                           buffer.append((String)hashtable.get(headerTag));
                           buffer.append("\u001c");
                        }
                        enumeration = null;
                        hashtable.clear();

                        if (!client.isLoggedIn()) {
                           if (client.extendedLogin && ServerConfig.dataCompressionEnabled) {
                              buffer.append(Short.valueOf((short) 103));
                              buffer.append("\u0002");
                              buffer.append(Short.valueOf((short) 1));
                              buffer.append("\u001c");
                              client.writeAuthFrame(buffer.toString());
                              String[] refreshTags = new String[keyValuePairs.length+1];
                              System.arraycopy(keyValuePairs, 0, refreshTags, 0, keyValuePairs.length);
                              refreshTags[refreshTags.length-1] = "103\u00021";
                              client.addExchanges(refreshTags);
                              refreshTags = null;
                           } else {
                              client.writeAuthFrame(buffer.toString());
                              client.addExchanges(keyValuePairs);
                           }
                        } else if (client.registered) {
                           client.addPending(buffer.toString());
                        } else {
                           client.writeFrame(buffer.toString());
                        }


                    } else {
                        client = null;
                        return;
                     }
                     break;
                  }
                  case 10: {
                     messageId = Integer.parseInt(str);
                     break;
                  }
                  case 11: { // decimal factor
                     decimalFactor = Integer.parseInt(str);
                     break;
                  }
                  case 12: {
                     requestId = str;
                     break;
                  }
                  case 13: {
                     frame = new MessageFrame();
                     frame.parseFrame(str);

                     String dispatchKey = frame.takeNextHop();
                     if (null != dispatchKey) {
                        client = ClientRegistry.getInstance().getByKey(dispatchKey);
                        if (null == client) {
                           frame.markFlagged();
                           QueueRegistry.getSessionQueue().add(frame.serialize());
                           return;
                        } else {
                           frame.incrementRetries();
                           client.writeFrame(frame.serialize());
                           return;
                        }
                     } else {
                        AppConfig.getInstance().getListener().getDataStore().onMessage(frame); // default handling
                     }
                     break;
                  }
                  case 43: {
                     MarketDataCache.getInstance().stopExchange(str);
                     break;
                  }
                  case 45:
                  case 46:
                  case 47:
                  case 48:
                  case 58: {
                     MarketDataCache.getInstance().setExchangeLevel(pos, str);
                     break;
                  }

                  case 49: {
                     if (!ServerConfig.netPlusMode && ServerConfig.encryptionEnabled && ServerConfig.serverType != 9) {
                        MarketDataCache.getInstance().handleExchangeEvent(str.split("\u0019"));
                     }
                     break;
                  }
                  case 51:
                  case 55:
                  case 56:
                  case 66:
                  case 208:
                  case 511:
                  case 512: {
                     newStr = str;
                     components = null;
                     components = newStr.split("\u0019");
                     ServerConfig.pendingFileType = pos;
                     ServerConfig.pendingFileExchange = components[0];
                     ServerConfig.pendingFileVersion = components[1];
                     ServerConfig.pendingFileLength = components[2];
                     try {
                        ServerConfig.pendingFileLanguage = components[3];
                     } catch (Exception e) {
                        ServerConfig.pendingFileLanguage = null;
                     }
                     components = null;

                     FileDownloader.getInstance().runPendingDownloads();
                     break;
                  }
                  case 52:
                  case 53:
                  case 54:
                  case 126:
                  case 127:
                  case 129:
                  case 510: {
                     newStr = str;
                     ServerConfig.pendingFileType = pos;
                     ServerConfig.pendingFileExchange = newStr;
                     ServerConfig.pendingFileVersion = null;
                     ServerConfig.pendingFileLanguage = null;

                     FileDownloader.getInstance().runPendingDownloads();
                     break;
                  }
                  case 57: {
                     MarketDataCache.getInstance().setExchangeSpecs(str);
                     QueueManager.getInstance().enqueue(new ItemRecord(1, null, null, "57\u0002" + str, 0));
                     break;
                  }
                  case 64: {
                     topStockLoader = TopStockLoader.getInstance();
                     topStockLoader.store(str);
                     break;
                  }
                  case 65: {
                     if (!ServerConfig.netPlusMode && !(ServerConfig.encryptionEnabled && ServerConfig.serverType == 9)) {
                        tfm = TradeFileManager.getInstance();
                        tfm.processListing(str.split("\u0019"));
                     }
                     break;
                  }
                  case 68: {
                     alert = new Alert(str.split("\\|", 100));
                     if (null == alert.getPath() || alert.getPath().length() <= 1) {
                           client = ClientRegistry.getInstance().getByKey("" + alert.getLoginId());
                           if (null != client) {
                              client.enqueueOutput(fm.label);
                           } else {
                              clientArrayList = ClientRegistry.getInstance().getClients();
                              for (int j = 0; j < clientArrayList.size(); j++) {
                                 client = (ClientConnection)clientArrayList.get(j);
                                 if (client.getClientType() == 8) {
                                    client.enqueueOutput(fm.label);
                                 }
                              }
                           }
                     }
                     break;
                  }
                  case 70: {
                     if (!ServerConfig.encryptionEnabled || ServerConfig.serverType != 9) {
                        MarketDataCache.getInstance().applyExchangeCode(str.split("\u0019"));
                     }
                     break;
                  }
                  case 71: {
                     newStr = str;
                     ServerConfig.pendingFileType = pos;
                     ServerConfig.pendingFileExchange = newStr;
                     ServerConfig.pendingFileVersion = null;
                     ServerConfig.pendingFileLanguage = null;
                     components = null;
                     break;
                  }
                  case 72: {
                     ServerConfig.pendingFileType = pos;
                     if (str.indexOf("\u0019") > -1) {
                        ServerConfig.pendingUpdateVersion = str.split("\u0019")[1];
                     }
                     break;
                  }
                  case 74: {
                     try {
                        components = null;
                        newStr = null;
                        String matchComp;
                        String matchType;
                        if (str != null) {
                           components = str.split("\u0002");
                        }
                        try {
                           newStr = components[0].trim();
                           client = ClientRegistry.getInstance().getByKey(newStr);
                        } catch (Exception e) {
                           newStr = "";
                        }
                        try {
                           matchComp = components[1].trim();
                        } catch (Exception e) {
                           matchComp = "";
                        }
                        try {
                           matchType = components[2].trim();
                        } catch (Exception e) {
                           matchType = "";
                        }
                        if (client != null) {
                           client.disconnect("KILLED DUE TO MARKED FOR DELETE SESSION");
                        } else {
                           MessagePusher.sendToMatching("74\u0002" + newStr, matchComp, matchType);
                        }
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                     break;
                  }
                  case 75: {
                     ServerConfig.pendingFileType = pos;
                     if (str.indexOf("\u0019") > -1) {
                        ServerConfig.pendingUpdateVersion = str.split("\u0019")[1];
                     }
                     break;
                  }
                  case 77: {
                     if (!ServerConfig.netPlusMode) {
                        recordEntry = new RecordEntry();
                        recordEntry.parseFields(str.split("\u0019"));
                        NewsStore.getInstance().storeRecord(recordEntry, false);
                     }
                     break;
                  }
                  case 85: {
                     message = new BroadcastMessage(str.split("\u0019"));
                     if (null != message.destComp && !message.destComp.equals("*")){
                          if (message.destComp.equalsIgnoreCase(ServerConfig.cmId)){
                            message.destComp = "*";
                            MessagePusher.broadcast(new ItemRecord(1, null, null, message.serialize(), 0));
                            if (ServerConfig.serverType == 5){
                              BroadcastMessageListener.getInstance().updateStatus(message.messageId , 1);
                            }

                          } else if (!message.destComp.equals("*")){
                            MessagePusher.routeMessage(new ItemRecord(1, null, null, message.serialize(), 0), message);
                          }
                        }else {
                          MessagePusher.broadcast(new ItemRecord(1, null, null, fm.label, 0));
                          if (ServerConfig.serverType == 5){
                            BroadcastMessageListener.getInstance().updateStatus(message.messageId , 1);
                          }
                     }
                     break;
                  }
                  case 88: {
                     if (ServerConfig.cmId.equalsIgnoreCase(str.trim())) {
                        AppConfig.getInstance().quoteConnection.disconnectWithReason("SERVER RECONNECT DUE TO ADMIN KICK REQUEST");
                     } else {
                        MessagePusher.broadcast(new ItemRecord(1, null, null, fm.label, 0));
                     }
                     break;
                  }
                  case 89: {
                     if (ServerConfig.cmId.equalsIgnoreCase(str.trim())) {
                        ServerConfig.restartOnExit = true;
                        LogManager.logServer("SERVER EXIT TO RESTART");
                        LogManager.closeServerLog();
                        LogManager.closeClientLog();
                        System.exit(0);
                     } else {
                        MessagePusher.broadcast(new ItemRecord(1, null, null, fm.label, 0));
                     }
                     break;
                  }
                  case 94: {
                     if (ServerConfig.cmId.equalsIgnoreCase(str.trim())) {
                        if (ServerConfig.netMonEnabled) {
                           NetMonClient.getInstance().sendCurrentMessage();
                        }
                     } else {
                        MessagePusher.broadcast(new ItemRecord(1, null, null, fm.label, 0));
                     }
                     break;
                  }
                  case 95: {
                     if (ServerConfig.encryptionEnabled && ServerConfig.netMonEnabled) {
                        NetMonClient.getInstance().requestResync();
                        ClientRegistry.getInstance().broadcastToScm();
                     }
                     break;
                  }
                  case 98: {
                     MessagePusher.processCommand(str);
                     break;
                  }
                  case 201: {
                     sendSms(str);
                     break;
                  }
                  case 212: {
                     ServerConfig.pendingFileType = pos;
                     if (str.indexOf("\u0019") > -1) {
                        ServerConfig.pendingUpdateVersion = str.split("\u0019")[1];
                     }
                     break;
                  }
                  case 220: {
                     taggedMsg = new TaggedMessage();
                     taggedMsg.parseTags(str.split("\u0019"));
                     if (null != taggedMsg.getRawText() && taggedMsg.getRawText().length() > 1) {
                     } else {
                        client = ClientRegistry.getInstance().getByKey(taggedMsg.getTagI());
                        if (null != client) {
                            client.enqueueOutput(fm.label);
                        } else {
                              clientArrayList = ClientRegistry.getInstance().getClients();
                              for (int j = 0; j < clientArrayList.size(); j++) {
                                 client = (ClientConnection)clientArrayList.get(j);
                                 if (client.getClientType() == 8) {
                                     client.enqueueOutput(fm.label);
                                 }
                              }
                        }
                     }
                     taggedMsg = null;
                     break;
                  }
                  case 491: {
                     if (!ServerConfig.netPlusMode && ServerConfig.encryptionEnabled && ServerConfig.serverType != 9) {
                        LogManager.logServer("<FA> OHLC file list received : " + str);
                        MarketDataCache.getInstance().handleExchangeFileList(str.split("\u0019"));
                     }
                     break;
                  }
                  case 500: {
                     if (ServerConfig.serverType == 8) {
                        LogManager.logServer("<FA> History File List received : " + str);
                        try {
                           MarketDataCache.getInstance().handleExchangeData(str.split("\u0019"));
                        } catch (Exception e) {
                           e.printStackTrace();
                        }
                     }
                     break;
                  }
                  case 507: {
                     if (ServerConfig.serverType == 8) {
                        try {
                           MarketDataCache.getInstance().handleExchangeTick(str.split("\u0019"));
                        } catch (Exception e) {
                           e.printStackTrace();
                        }
                     }
                     break;
                  }
                  case 508: {
                     if (ServerConfig.serverType == 8) {
                        try {
                           MarketDataCache.getInstance().handleExchangeQuote(str.split("\u0019"));
                        } catch (Exception e) {
                           e.printStackTrace();
                        }
                     }
                     break;
                  }
                  case 513: {
                     ServerConfig.pendingFileType = pos;
                     if (str.indexOf("\u0019") > -1) {
                        ServerConfig.pendingUpdateVersion = str.split("\u0019")[1];
                     }
                     break;
                  }
                  default:
                     break;
               }
               str = null;
            }
         }
         keyValuePairs = null;
      } catch (Exception e) {
         e.printStackTrace();
      }

      recordEntry = null;
      frame = null;
      taggedMsg = null;
      clientArrayList  = null;
  }

   public void dispatchRecord(int itemType, String labelName, String messageType, String tick, int messageId, String pairsAsString, int decimalFactor, String requestId) {
      if (null != labelName) {
         MarketDataCache.getInstance().setDecimalFactor(labelName, decimalFactor);
      }
      if (null != messageType) {
         MarketDataCache.getInstance().setDecimalFactor(messageType, decimalFactor);
      }

      MarketDataCache.getInstance().updateExchange(itemType, labelName, messageType, tick, messageId, pairsAsString, decimalFactor, requestId);
   }

   public static void sendSms(String value) {
      final DbConnector dbc = AppConfig.getInstance().getListener().getPriceDb();
      CallableStatement cs = null;
      LogManager.logServer(value);
      try {
         cs = dbc.prepareCall("{call MON_SEND_SMS(?)}");
         cs.setString(1, value);
         cs.executeUpdate();
         LogManager.logServer("SMS Sent @ Frame Analyser.");
      } catch (Exception e) {
         LogManager.logServer("Error Sending SMS @ Frame Analyser : " + e.toString());
      } finally {
         try {
            if (cs != null) {
               cs.close();
            }
         } catch (SQLException sqle) {

         }
         cs = null;
         value = null;
      }
   }
}
