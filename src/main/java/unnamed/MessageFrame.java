package unnamed;

public class MessageFrame {
  public String token;
  public String label;
  public String body;
  public String path;
  public String sender;
  public int hops;
  public int priority;
  public int retries;
  public int flag;
  public String extra;
  public static final char TAG_RETRIES = 66;
  public static final char TAG_PATH = 67;
  public static final char TAG_HOPS = 68;
  public static final char TAG_SENDER = 69;

  public static final char TAG_FLAG = 70;
  public static final char TAG_SOURCE = 71;
  public static final char TAG_PRIORITY = 72;
  public static final char TAG_TOKEN = 73;
  public static final char TAG_EXTRA = 74;
  public static final char TAG_BODY = 75;
  public static final int MODE_PLAIN = 0;
  public static final int MODE_ENCODED = 1;
  
  public MessageFrame(){}
  public MessageFrame(String path,int hops, String sender,int priority,int retries,int flg,String token,String extra,String body) {
    this.path = path;
    this.hops = hops;
    this.sender = sender;
    this.priority = priority;
    this.retries = retries;
    this.flag = flg;
    this.token = token;
    this.extra = extra;
    this.body = body;
  }

  public void parseFrame(String frameStr){
    String[] child;
    if (frameStr == null) {
      return;
    }
    System.out.println("<MCM> frame = " + frameStr.toString());
    System.out.println("frame.length() = " + frameStr.length());
   
    child = frameStr.split("" + (char) 25);
    if (child == null) {
      return;
    }
    for (int i = 0; i < child.length; i++) {
      if (child[i] == null || child[i].length() <= 1){
        continue;
      }
      switch (child[i].charAt(0)) {
      case TAG_PRIORITY: 
        priority = Integer.parseInt(child[i].substring(1));
        break;
      case TAG_RETRIES:
        retries = Integer.parseInt(child[i].substring(1));
        break;
      case TAG_HOPS:
        hops = Integer.parseInt(child[i].substring(1));
        break;
      case TAG_SENDER:
        sender = (child[i].substring(1));
        break;
      case TAG_PATH:
        path = (child[i].substring(1));
        break;
      case TAG_FLAG:
        flag = Integer.parseInt(child[i].substring(1));
        break;
      case TAG_TOKEN:
        token = (child[i].substring(1));
        break;
      case TAG_EXTRA:
        extra = (child[i].substring(1));
        break;
      case TAG_BODY:
        this.body = (child[i].substring(1));
        break;
      default: 
        break;
      }
      continue;
    }
  }
  
  public String serialize(){
    short messageType = 13;
    TextBuffer msg = new TextBuffer();
    msg.append(Short.valueOf(messageType));
    msg.append("\u0002");
    if(this.path != null){
      msg.append("\u0019");
      msg.append(TAG_PATH);
      msg.append(this.path);
    }
    if(this.hops != -1){
      msg.append("\u0019");
      msg.append(TAG_HOPS);
      msg.append(Integer.valueOf(hops));
    }
    if(this.retries != -1){
      msg.append("\u0019");
      msg.append(TAG_RETRIES);
      msg.append(Integer.valueOf(retries));
    }
    if(this.sender != null){
      msg.append("\u0019");
      msg.append(TAG_SENDER);
      msg.append(this.sender);
    }
    if(this.flag != -1){
      msg.append("\u0019");
      msg.append(TAG_FLAG);
      msg.append(Integer.valueOf(this.flag));
    }
    if(this.priority != -1){
      msg.append("\u0019");
      msg.append(TAG_PRIORITY);
      msg.append(Integer.valueOf(this.priority));
    }
    if(this.token != null){
      msg.append("\u0019");
      msg.append(TAG_TOKEN);
      msg.append(this.token);
    }
    if(this.extra != null){
      msg.append("\u0019");
      msg.append(TAG_EXTRA);
      msg.append(this.extra);
    }
    if(this.body != null){
      msg.append("\u0019");
      msg.append(TAG_BODY);
      msg.append(this.body);
    }
    System.out.println("<getFrame>msg.toString() = " + msg.toString());
    return msg.toString();
  }
  
  public String takeNextHop(){
    if(path == null){
      return null;
    }
    System.out.println("<get Next Hop >path = "+ path);
    int pipePos = path.indexOf('|');
    String nextHop=null;
    if(pipePos > 0){
      nextHop = path.substring(0,pipePos);
      path = path.substring(pipePos+1,path.length());
    }else if(path.length() > 0){
      nextHop = path;
      path = "";
    }
    return nextHop;
  }
  
  public void incrementRetries(){
    retries++;
  }
  
  public void decrementRetries(){
    retries--;
  }

  public void markFlagged(){
    flag = 1;
  }

}
