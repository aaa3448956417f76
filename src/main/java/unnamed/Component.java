package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public class Component {
  private long timestamp;
  private boolean marked;
  private int type;
  private String componentId;
  private String ip;
  private String machineName;
  private String location;
  private String rawData;
  
  private boolean headerDirty;
  
  private String maxHeap;
  private boolean maxHeapDirty;
  
  private String heapAlloc;
  private boolean heapAllocDirty;
  
  private String heapUtil;
  private boolean heapUtilDirty;
  
  private int clientCount;
  private boolean clientCountDirty;
  
  private int inQueue;
  private boolean inQueueDirty;
  
  private int outQueue;
  private boolean outQueueDirty;
  
  private int frameReceived;
  private boolean frameReceivedDirty;
  
  private int flowLimit;
  private boolean flowLimitDirty;
  
  private int errors;
  private boolean errorsDirty;
  
  private int priority;
  private boolean priorityDirty;
  
  private int weight;
  private boolean weightDirty;
  
  private int rank;
  private boolean rankDirty;
  
  private int state;
  private boolean stateDirty;
  
  private String label;
  private boolean labelDirty;
  
  private String description;
  private boolean descriptionDirty;
  
  private Hashtable connections;
  private Hashtable markets;
  
  private Status status;
  private ComputerInfo host;
  
  /** The enabled is set to false by default */
  private boolean enabled = false;
  
  public void setTimestamp(long nValue) {
    timestamp = nValue;
  }
  
  public long getTimestamp() {
    return this.timestamp;
  }
  
  public void setType(int nValue) {
    type = nValue;
  }
  
  public void setComponentId(String nValue) {
    componentId = nValue;
  }
  
  public void setIp(String nValue) {
    ip = nValue;
  }

  public void setMachineName(String sName) {
    machineName = sName;
  }
  
  public void parseData(String sData) {
    rawData = sData;
    parseHeader();
    headerDirty = true;
  }
  
  private final void parseHeader() {
    Node oTemp = null;
    Node oTemps = new Node();
    oTemps.parse(rawData);
    
    String sType = oTemps.getAttribute("type").trim();
    type = Integer.parseInt(sType);
    componentId = oTemps.getAttribute("cmpid").trim();
    
    Enumeration elements = oTemps.getChildren();
    while (elements.hasMoreElements()) {
      oTemp = (Node)elements.nextElement();
      if (oTemp.getName().equalsIgnoreCase("att") &&
          oTemp.getAttribute("id").trim().equalsIgnoreCase("0")) {
        machineName = oTemp.getAttribute("de").trim();
        break;
      }
      oTemp = null;
    }
    oTemp = null;
  }
  
  public void setMaxHeap(String sValue) {
    if (maxHeap != null) {
      if (!maxHeap.equalsIgnoreCase(sValue)) {
        maxHeap = sValue;
        maxHeapDirty = true;
      }
    } else {
      maxHeap = sValue;
      maxHeapDirty = true;
    }
  }
  
  public void setHeapAlloc(String sValue) {
    if (heapAlloc != null) {
      if (!heapAlloc.equalsIgnoreCase(sValue)) {
        heapAlloc = sValue;
        heapAllocDirty = true;
      }
    } else {
      heapAlloc = sValue;
      heapAllocDirty = true;
    }
  }
  
  public void setHeapUtil(String sValue) {
    if (heapUtil != null) {
      if (!heapUtil.equalsIgnoreCase(sValue)) {
        heapUtil = sValue;
        heapUtilDirty = true;
      }
    } else {
      heapUtil = sValue;
      heapUtilDirty = true;
    }
  }
  
  public void setClientCount(int nValue) {
    if (clientCount != nValue) {
      clientCount = nValue;
      clientCountDirty = true;
    }
  }
  
  public void setInQueue(int nValue) {
    if (inQueue != nValue) {
      inQueue = nValue;
      inQueueDirty = true;
    }
  }
  
  public void setOutQueue(int nValue) {
    if (outQueue != nValue) {
      outQueue = nValue;
      outQueueDirty = true;
    }
  }
  
  public void setFrameReceived(int nValue) {
    if (frameReceived != nValue) {
      frameReceived = nValue;
      frameReceivedDirty = true;
    }
  }
  
  public void setFlowLimit(int nValue) {
    if (flowLimit != nValue) {
      flowLimit = nValue;
      flowLimitDirty = true;
    }
  }
  
  public void setErrors(int nValue) {
    if (errors != nValue) {
      errors = nValue;
      errorsDirty = true;
    }
  }
  
  public void setPriority(int nValue) {
    if (priority != nValue) {
      priority = nValue;
      priorityDirty = true;
    }
  }
  
  public void setWeight(int nValue) {
    if (weight != nValue) {
      weight = nValue;
      weightDirty = true;
    }
  }
  
  public void setRank(int nValue) {
    if (rank != nValue) {
      rank = nValue;
      rankDirty = true;
    }
  }
  
  public void setState(int nValue) {
    if (state != nValue) {
      state = nValue;
      stateDirty = true;
    }
  }
  
  public String getComponentId() {
    return componentId;
  }
  
  public void setDescription(String sValue) {
    description = sValue;
  }
  
  public void setLabel(String sValue) {
    label = sValue;
  }
  
  public String encodeMarketChanges() {
    
    if (!enabled) return "";
    
    StringBuilder oSB = new StringBuilder();
    
    Enumeration elements = markets.elements();
    while (elements.hasMoreElements()) {
      Quote oMarket = (Quote)elements.nextElement();
      if (oMarket.getActive()) {
        oSB.append(5).append("\u0003");
        oSB.append(componentId).append("\u001d");
        oSB.append(34).append("\u0003");
        oSB.append(oMarket.serialize());
        oSB.append("\n");
        oMarket.setActive(false);
      }
    }
    return oSB.toString();
  }
  
  public String encodeConnectionChanges() {
    StringBuilder oStringBuilder = new StringBuilder();
    
    Enumeration elements = connections.elements();
    while (elements.hasMoreElements()) {
      ServerEntry oConnection = (ServerEntry)elements.nextElement();
      if (oConnection.isEnabled()) {
        oStringBuilder.append(4).append("\u0003");
        oStringBuilder.append(componentId).append("\u001d");
        oStringBuilder.append(34).append("\u0003");
        oStringBuilder.append(oConnection.serialize());
        oStringBuilder.append("\n");
        oConnection.setEnabled(false);
      }
    }
    return oStringBuilder.toString();
  }
  
  public String encodeRaw() {
    StringBuilder oSB = new StringBuilder();
    
    if (headerDirty) {
      oSB.append(2).append("\u0003");
      oSB.append(componentId).append("\u001d");
      oSB.append(34).append("\u0003");;
      oSB.append(rawData);
      oSB.append("\n");
      
      return oSB.toString();
    } else {
      return "";
    }
  }
  
  public String encodeChanges() {
    StringBuilder oSB = new StringBuilder();
    
    // Each changed field is written as a separator, a one-letter code and its value
    if (maxHeapDirty) {
      oSB.append("\u0019").append('A').append(maxHeap);
      maxHeapDirty = false;
    }
    
    if (frameReceivedDirty) {
      oSB.append('\u0019').append('B').append(frameReceived);
      frameReceivedDirty = false;
    }
    
    if (heapAllocDirty) {
      oSB.append("\u0019").append('C').append(heapAlloc);
      heapAllocDirty = false;
    }
    
    if (heapUtilDirty) {
      oSB.append("\u0019").append('D').append(heapUtil);
      heapUtilDirty = false;
    }
    
    if (inQueueDirty) {
      oSB.append("\u0019").append('E').append(inQueue);
      inQueueDirty = false;
    }
    
    if (clientCountDirty) {
      oSB.append("\u0019").append('F').append(clientCount);
      clientCountDirty = false;
    }
    
    if (outQueueDirty) {
      oSB.append("\u0019").append('G').append(outQueue);
      outQueueDirty = false;
    }
    
    if (errorsDirty) {
      oSB.append("\u0019").append('I').append(errors);
      errorsDirty = false;
    }
    
    if (flowLimitDirty) {
      oSB.append("\u0019").append('J').append(flowLimit);
      flowLimitDirty = false;
    }
    
    
    if (priorityDirty) {
      oSB.append("\u0019").append('O').append(priority);
      priorityDirty = false;
    }
    
    if (weightDirty) {
      oSB.append("\u0019").append('Q').append(weight);
      weightDirty = false;
    }
    
    if (rankDirty) {
      oSB.append("\u0019").append('R').append(rank);
      rankDirty = false;
    }
    
    if (stateDirty) {
      oSB.append("\u0019").append('P').append(state);
      stateDirty = false;
    }
    
    if (labelDirty) {
      oSB.append("\u0019").append('M').append(label);
      labelDirty = false;
    }
    
    if (descriptionDirty) {
      oSB.append("\u0019").append('N').append(description);
      descriptionDirty = false;
    }
    
    
    
    StringBuilder oParent = new StringBuilder();
    
    if (oSB.length() > 1) {
      oParent.append(3).append("\u0003");
      oParent.append(componentId).append("\u001d");
      oParent.append(34).append("\u0003");
      oParent.append(oSB.toString());
      oParent.append("\n");
    }
    
    oSB = null;
    
    return oParent.toString();
  }
  
  public void setHeaderDirty(boolean nValue) {
    headerDirty = nValue;    
  }
  
  public void updateConnection(String sHost, int nPort, int nMode, int nState) {
    String sKey = sHost + nPort + nMode;
    
    ServerEntry oConnection = (ServerEntry)connections.get(sKey);
    if (oConnection == null) {
      oConnection = new ServerEntry(sHost, nPort, nMode, nState);
      oConnection.setEnabled(true);
      connections.put(sKey, oConnection);
    } else {
      if (oConnection.getMode() != nMode) {
        oConnection.setMode(nMode);
        oConnection.setEnabled(true);
      }
      
      if (oConnection.getState() != nState) {
        oConnection.setState(nState);
        oConnection.setEnabled(true);
      }
    }
    
    oConnection = null;
    
  }
  
  public void updateConnectionWithLabel(String sHost, int nPort, int nMode, int nState, String sLabel) {
    String sKey = sHost + nPort + nMode;
    
    ServerEntry oConnection = (ServerEntry)connections.get(sKey);
    if (oConnection == null) {
      oConnection = new ServerEntry(sHost, nPort, nMode, nState);
      oConnection.setDetail(sLabel);
      oConnection.setEnabled(true);
      connections.put(sKey, oConnection);
    } else {
      if (oConnection.getMode() != nMode) {
        oConnection.setMode(nMode);
        oConnection.setEnabled(true);
      }
      
      if (oConnection.getState() != nState) {
        oConnection.setState(nState);
        oConnection.setEnabled(true);
      }
      
      if (!oConnection.getDetail().equalsIgnoreCase(sLabel)) {
        oConnection.setDetail(sLabel);
        oConnection.setEnabled(true);
      }
    }
  }
  
  public void updateMarket(String sMarket, int nHigh, int nLow) {
    Quote oMarket = (Quote)markets.get(sMarket);
    if (oMarket == null) {
      oMarket = new Quote(sMarket, nHigh, nLow);
      oMarket.setActive(true);
      markets.put(sMarket, oMarket);
    } else {
      if (oMarket.getHigh() != nHigh) {
        oMarket.setHigh(nHigh);
        oMarket.setActive(true);
      }
      
      if (oMarket.getLow() != nLow) {
        oMarket.setLow(nLow);
        oMarket.setActive(true);
      }
    }    
  }
  
  public Component() {
    connections = new Hashtable();
    markets = new Hashtable();
    marked = false;
  }

  public void parseUpdate(String sData) {
    String sAuxData[] = sData.split("\u001d");
    KeyValuePair oKeyValuePair = new KeyValuePair("\u0003");
    
    if (sAuxData.length <= 1) {
      return;
    }
    
    oKeyValuePair.parse(sAuxData[1]);
    sAuxData = oKeyValuePair.getValue().split("\u0019");
    
    for (int nIndex = 0; nIndex < sAuxData.length; nIndex++) {
      if (sAuxData[nIndex] != null && sAuxData[nIndex].length() > 1) {
        switch(sAuxData[nIndex].charAt(0)) {
          case 'A' : maxHeap = sAuxData[nIndex].substring(1); maxHeapDirty = true; break;
          case 'B' : frameReceived = parseIntValue(sAuxData[nIndex].substring(1)); frameReceivedDirty = true; break;
          case 'C' : heapAlloc = sAuxData[nIndex].substring(1); heapAllocDirty = true; break;
          case 'D' : heapUtil = sAuxData[nIndex].substring(1); heapUtilDirty = true; break;
          case 'E' : inQueue = parseIntValue(sAuxData[nIndex].substring(1)); inQueueDirty = true; break;
          case 'F' : clientCount = parseIntValue(sAuxData[nIndex].substring(1)); clientCountDirty = true; break;
          case 'G' : outQueue = parseIntValue(sAuxData[nIndex].substring(1)); outQueueDirty = true; break;
          case 'H' : ip = sAuxData[nIndex].substring(1); break;
          case 'I' : errors = parseIntValue(sAuxData[nIndex].substring(1)); errorsDirty = true; break;
          case 'J' : flowLimit = parseIntValue(sAuxData[nIndex].substring(1)); flowLimitDirty = true; break;
          case 'K' : type = parseIntValue(sAuxData[nIndex].substring(1)); break;
          case 'M' : label = sAuxData[nIndex].substring(1); labelDirty = true; break;
          case 'N' : description = sAuxData[nIndex].substring(1); descriptionDirty = true; break;
          case 'O' : priority = parseIntValue(sAuxData[nIndex].substring(1)); priorityDirty = true; break;
          case 'P' : state = parseIntValue(sAuxData[nIndex].substring(1)); stateDirty = true; break;
          case 'Q' : weight = parseIntValue(sAuxData[nIndex].substring(1)); weightDirty = true; break;
          case 'R' : rank = parseIntValue(sAuxData[nIndex].substring(1)); rankDirty = true; break;
        }
      }
    }
    
    sAuxData = null;
    oKeyValuePair = null;
    
  }
  
  public void parseConnection(String sData) {
    String sAuxData[] = sData.split("\u001d");
    KeyValuePair oKeyValuePair = new KeyValuePair("\u0003");
    
    if (sAuxData.length <= 1) {
      return;
    }
    
    oKeyValuePair.parse(sAuxData[1]);
    sAuxData = oKeyValuePair.getValue().split("\u0019");
    
    ServerEntry oConnection = new ServerEntry();
    
    for (int nIndex = 0; nIndex < sAuxData.length; nIndex++) {
      if (sAuxData[nIndex] != null && sAuxData[nIndex].length() > 1) {
        switch (sAuxData[nIndex].charAt(0)) {
          case 'A' : oConnection.setHost(sAuxData[nIndex].substring(1)); break;
          case 'B' : oConnection.setPort(parseIntValue(sAuxData[nIndex].substring(1))); break;
          case 'C' : oConnection.setMode(parseIntValue(sAuxData[nIndex].substring(1))); break;
          case 'D' : oConnection.setState(parseIntValue(sAuxData[nIndex].substring(1))); break;
          case 'E' : oConnection.setDetail(sAuxData[nIndex].substring(1)); break;
        }
      }
    }
    
    oConnection.setEnabled(true);
    ServerEntry oOldConnection = (ServerEntry)connections.put(oConnection.getHost() + oConnection.getPort() + oConnection.getMode(), oConnection);
    if (oOldConnection != null) {
      oOldConnection = null;
    }
    sAuxData = null;
    oKeyValuePair = null;
    oConnection = null;
    
  }

  public void parseMarket(String sData) {
    String sAuxData[] = sData.split("\u001d");
    KeyValuePair oKeyValuePair = new KeyValuePair("\u0003");
    
    if (sAuxData.length <= 1) {
      return;
    }
    
    oKeyValuePair.parse(sAuxData[1]);
    sAuxData = oKeyValuePair.getValue().split("\u0019");
    
    Quote oMarket = new Quote();
    
    for (int nIndex = 0; nIndex < sAuxData.length; nIndex++) {
      if (sAuxData[nIndex] != null && sAuxData[nIndex].length() > 1) {
        switch (sAuxData[nIndex].charAt(0)) {
          case 'A' : oMarket.setSymbol(sAuxData[nIndex].substring(1)); break;
          case 'B' : oMarket.setHigh(parseIntValue(sAuxData[nIndex].substring(1))); break;
          case 'C' : oMarket.setLow(parseIntValue(sAuxData[nIndex].substring(1))); break;
          case 'D' : oMarket.setLast(parseIntValue(sAuxData[nIndex].substring(1))); break;
        }
      }
    }
    
    oMarket.setActive(true);
    Quote oOldMarket = (Quote)markets.put(oMarket.getSymbol(), oMarket);
    if (oOldMarket != null) {
      oOldMarket = null;
    }
    sAuxData = null;
    oKeyValuePair = null;
    oMarket = null;
    
  }
  
  public void markAllDirty() {
    headerDirty = true;
    
    maxHeapDirty = true;
    frameReceivedDirty = true;
    heapAllocDirty = true;
    heapUtilDirty = true;
    inQueueDirty = true;
    clientCountDirty = true;
    outQueueDirty = true;
    errorsDirty = true;
    priorityDirty = true;
    weightDirty = true;
    rankDirty = true;
    stateDirty = true;
    flowLimitDirty = true;
    
    Enumeration elements = connections.elements();
    while (elements.hasMoreElements()) {
      ServerEntry oConnection = (ServerEntry)elements.nextElement();
      oConnection.setEnabled(true);
    }
    elements = null;
    
    Enumeration elements1 = markets.elements();
    while (elements1.hasMoreElements()) {
      Quote oMarket = (Quote)elements1.nextElement();
      oMarket.markAllChanged();
    }
    elements1 = null;
    
    if (status != null) status.markAllChanged();
    
    if (host != null) host.markAllChanged();
  }
  
  public String encodeComponent() {
    StringBuilder oSB = new StringBuilder();
    
    if (headerDirty) {
      oSB.append(3).append("\u0003");
      oSB.append(componentId).append("\u001d");
      oSB.append(34).append("\u0003");
      oSB.append('\u0019').append('H').append(ip);
      oSB.append('\u0019').append('K').append(type);
      oSB.append('\u0019').append('L').append(location);
      oSB.append('\u0019').append('M').append(label);
      oSB.append('\u0019').append('N').append(description);
      oSB.append("\n");
    } else {
      return "";
    }
    return oSB.toString();
  }
  
  private final int parseIntValue(String sValue) {
    try {
      return Integer.parseInt(sValue);
    } catch (Exception oException) {
      return 0;
    }
  }
  
  @Override
  public String toString() {
    StringBuilder oSB = new StringBuilder();
    oSB.append("Component [").append(componentId).append("]");
    oSB.append("\n------------------------");
    oSB.append("\n\tIP\t\t").append(ip);
    oSB.append("\n\tMachine name\t").append(machineName);
    oSB.append("\n\tMax heap\t").append(maxHeap);
    oSB.append("\n\tHeap alloc.\t").append(heapAlloc);
    oSB.append("\n\tHeap util.\t").append(heapUtil);
    oSB.append("\n\tNo. cliets\t").append(clientCount);
    oSB.append("\n\tIn queue\t").append(inQueue);
    oSB.append("\n\tOut queue\t").append(outQueue);
    oSB.append("\n\tFrame rece.\t").append(frameReceived);
    
    
    oSB.append("\n\tConnection(s)");
    oSB.append("\n\t\t");
    Enumeration elements = connections.elements();
    while (elements.hasMoreElements()) {
      oSB.append(((ServerEntry)elements.nextElement()).toString());
      oSB.append("\n\t\t");
    }
    
    oSB.append("\n\tMarket(s)");
    oSB.append("\n\t\t");
    Enumeration elements1 = markets.elements();
    while (elements1.hasMoreElements()) {
      oSB.append(((Quote)elements1.nextElement()).toString());
      oSB.append("\n\t\t");
    }
    
    if (host != null) {
      oSB.append(host.toString());
    }
    
    oSB.append("\n");
    
    return oSB.toString();
  }
  
  public Status getStatus() {
    if (status == null) status = new Status();
    return status;
  }
  
  public void markForSending() {
    marked = true;
  }
  
  public boolean isMarkedForSending() {
    return marked;
  }
  
  public String encodeFlag() {
    if (marked) {
      StringBuffer oSB = new StringBuffer();
      oSB.append(3).append("\u0003");
      oSB.append(componentId).append("\u001d");
      oSB.append(34).append("\u0003");
      oSB.append("I1");
      oSB.append("\n");
      
      return oSB.toString();
    } else {
      return "";
    }
  }
  
  public void parseStatus(String sData) {
    if (status == null) status = new Status();
    
    String sAuxData[] = sData.split("\u001d");
    KeyValuePair oKeyValuePair = new KeyValuePair("\u0003");
    
    if (sAuxData.length <= 1) {
      return;
    }
    
    oKeyValuePair.parse(sAuxData[1]);
    sAuxData = oKeyValuePair.getValue().split("\u0019");
    
    for (int nIndex = 0; nIndex < sAuxData.length; nIndex++) {
      if (sAuxData[nIndex] != null && sAuxData[nIndex].length() > 1) {
        switch(sAuxData[nIndex].charAt(0)) {
          case 'A' : status.setType(parseIntValue(sAuxData[nIndex].substring(1))); break;
          case 'B' : status.setStatus(parseIntValue(sAuxData[nIndex].substring(1))); break; 
          case 'C' : status.setCode(sAuxData[nIndex].substring(1)); break;
          case 'D' : status.setQuantity(parseIntValue(sAuxData[nIndex].substring(1))); break;
          case 'E' : status.setPrice(parseIntValue(sAuxData[nIndex].substring(1))); break;
          case 'F' : status.setName(sAuxData[nIndex].substring(1)); break;
          case 'G' : status.setDescription(sAuxData[nIndex].substring(1)); break;
        }
      }
    }
  }
  
  public String encodeStatus() {
    StringBuilder oSB = new StringBuilder();
    
    if (status != null) {
      String sChanges = status.serializeChanges();
      if (sChanges != null && sChanges.length() > 1) {
        oSB.append(6).append("\u0003");
        oSB.append(componentId).append("\u001d");
        oSB.append(34).append("\u0003");
        oSB.append(sChanges);
        oSB.append("\n");
      }
    }
    
    return oSB.toString();
  }
  
  public String getLocation() {
    return location;
  }
  
  public void setLocation(String nNewValue) {
    this.location = nNewValue;
  }
  
  public String encodeHostChanges() {
    StringBuilder oSB = new StringBuilder();
    
    String sChanges = null;
    Product[] oHdds = null;
    CpuInfo[] oCpus = null;
    
    if (host != null) {
      sChanges = host.serializeChanges();
      
      if (sChanges != null && sChanges.length() > 1) {
        oSB.append(7).append("\u0003");
        oSB.append(this.componentId).append("\u001d");
        oSB.append(34).append("\u0003");
        oSB.append(sChanges);
        oSB.append("\n");
      }
      sChanges = null;
      
      oCpus = host.getCpus();
      if (oCpus != null) {
        for (int nIndex = 0; nIndex < oCpus.length; nIndex++) {
          if (oCpus[nIndex] != null) {
            sChanges = oCpus[nIndex].serializeChanges();
            if (sChanges != null && sChanges.length() > 1) {
              oSB.append(9).append("\u0003");
              oSB.append(this.componentId).append("\u001d");
              oSB.append(34).append("\u0003");
              oSB.append('\u0019').append('A').append(nIndex);
              oSB.append(sChanges);
              oSB.append("\n");
            }
            sChanges = null;
          }
        }
      }
      oCpus = null;
      
      oHdds = host.getHdds();
      if (oHdds != null) {
        for (int nIndex = 0; nIndex < oHdds.length; nIndex++) {
          if (oHdds[nIndex] != null) {
            sChanges = oHdds[nIndex].encodeChanges();
            if (sChanges != null && sChanges.length() > 1) {
              oSB.append(8).append("\u0003");
              oSB.append(this.componentId).append("\u001d");
              oSB.append(34).append("\u0003");
              oSB.append('\u0019').append('E').append(nIndex);
              oSB.append(sChanges);
              oSB.append("\n");
            }
            sChanges = null;
          }
        }
      }
      oHdds = null;
    }   
    return oSB.toString();
  }
  
  public void setHost(ComputerInfo nNewHost) {
    this.host = nNewHost;
  }
  
  public void parseHost(String sData) {
    String sAuxData[] = sData.split("\u001d");
    KeyValuePair oKeyValuePair = new KeyValuePair("\u0003");
    
    if (sAuxData.length <= 1) {
      return;
    }
    
    String sModelName = null;
    int nQuantity = -1, nSpeed = -1;
    int nLatency = -1, nHostId = -1;
    
    oKeyValuePair.parse(sAuxData[1]);
    sAuxData = oKeyValuePair.getValue().split("\u0019");
    
    for (int nIndex = 0; nIndex < sAuxData.length; nIndex++) {
      if (sAuxData[nIndex] != null && sAuxData[nIndex].length() > 1) {
        switch(sAuxData[nIndex].charAt(0)) {
          case 'A' : sModelName = sAuxData[nIndex].substring(1); break;
          case 'B' : nQuantity = parseIntValue(sAuxData[nIndex].substring(1)); break; 
          case 'C' : nSpeed = parseIntValue(sAuxData[nIndex].substring(1)); break;
          case 'D' : nHostId = parseIntValue(sAuxData[nIndex].substring(1)); break;
          case 'E' : nLatency = parseIntValue(sAuxData[nIndex].substring(1)); break;
        }
      }
    }
    
    if (host == null) {
      if (nHostId != -1 && sModelName != null && nSpeed != -1 && nQuantity != -1) {
        host = new ComputerInfo(ip, nHostId, sModelName, nSpeed, nQuantity);
        host.setFreeMemory(nLatency);
      }
    } else if (nLatency != -1) {
      host.setFreeMemory(nLatency);
    }
  }
  
  public void parseHostMetrics(String sData) {
    String sAuxData[] = sData.split("\u001d");
    KeyValuePair oKeyValuePair = new KeyValuePair("\u0003");
    
    if (sAuxData.length <= 1) {
      return;
    }
    
    String sCpuModel = null;
    int nCpuIndex = -1;
    float nCpuSpeed = -1.0f;
    
    oKeyValuePair.parse(sAuxData[1]);
    sAuxData = oKeyValuePair.getValue().split("\u0019");
    
    for (int nIndex = 0; nIndex < sAuxData.length; nIndex++) {
      if (sAuxData[nIndex] != null && sAuxData[nIndex].length() > 1) {
        switch(sAuxData[nIndex].charAt(0)) {
          case 'A' : nCpuIndex = parseIntValue(sAuxData[nIndex].substring(1)); break;
          case 'B' : sCpuModel = sAuxData[nIndex].substring(1); break; 
          case 'C' : nCpuSpeed = parseFloatValue(sAuxData[nIndex].substring(1)); break;
        }
      }
    }
    
    if (host != null) {
      if (nCpuIndex != -1 && sCpuModel != null) {
        host.createCpu(nCpuIndex, sCpuModel);
      }
      
      if (nCpuIndex != -1 && nCpuSpeed != -1.0f) {
        host.setCpuLoad(nCpuIndex, nCpuSpeed);
      }
    }
  }
  
  private final float parseFloatValue(String sValue) {
    try {
      return Float.parseFloat(sValue);
    } catch (Exception oException) {
      oException.printStackTrace();
      return 0.0f;
    }
  }
    
  public void parseHostDoubles(String sData) {
    String sAuxData[] = sData.split("\u001d");
    KeyValuePair oKeyValuePair = new KeyValuePair("\u0003");
    
    if (sAuxData.length <= 1) {
      return;
    }
    
    int nHddTimestamp = -1;
    String sHddName = null;
    String sHddMount = "";
    double nDblSize = -1.0;
    double nDblUsage = -1.0;
    
    oKeyValuePair.parse(sAuxData[1]);
    sAuxData = oKeyValuePair.getValue().split("\u0019");
    
    for (int nIndex = 0; nIndex < sAuxData.length; nIndex++) {
      if (sAuxData[nIndex] != null && sAuxData[nIndex].length() > 1) {
        switch(sAuxData[nIndex].charAt(0)) {
          case 'A' : sHddName = sAuxData[nIndex].substring(1); break;
          case 'B' : sHddMount = sAuxData[nIndex].substring(1); break; 
          case 'C' : nDblSize = parseDoubleValue(sAuxData[nIndex].substring(1)); break;
          case 'D' : nDblUsage = parseDoubleValue(sAuxData[nIndex].substring(1)); break; 
          case 'E' : nHddTimestamp = parseIntValue(sAuxData[nIndex].substring(1)); break;
        }
      }
    }
    
    if (host != null) {
      if (nHddTimestamp != -1 && sHddName != null && sHddMount != null && nDblSize != -1.0) {
        host.createHdd(nHddTimestamp, sHddName, sHddMount, nDblSize);
      }
      
      if (nHddTimestamp != -1 && nDblUsage != -1.0) {
        host.setHddUsage(nHddTimestamp, nDblUsage);
      }
    }
  }
  
  private final double parseDoubleValue(String sValue) {
    try {
      return Double.parseDouble(sValue);
    } catch (Exception oException) {
      oException.printStackTrace();
      return 0.0;
    }
  }
  
  public void updateMarketValue(String sSymbol, int nPrice) {
    Quote oMarket = (Quote)markets.get(sSymbol);
    if (oMarket != null) {
      if (oMarket.getLast() != nPrice) {
        oMarket.setLast(nPrice);
        oMarket.setActive(true);
      }
    }    
  }
  
  public void setEnabled(boolean nNewValue) {
    this.enabled = nNewValue;
  }

}
