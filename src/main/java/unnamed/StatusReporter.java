/*
 * Collects status values in a static table. On its own thread it refreshes three heap figures and
 * queues every entry to NetMonConnector every 20 seconds. getInstance creates and starts the
 * reporter on its first call. setValue writes to the same table from any thread but does nothing
 * before that call, while the table is still null.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public class StatusReporter extends Thread{

	private SortedList queue=new SortedList(4);

	private static StatusReporter instance=null;

	private static Hashtable values;


	private StatusReporter(){

		values=new Hashtable();

		initDefaults();

		setPriority(MAX_PRIORITY - 2);

		start();
	}

	private final void initDefaults(){
		values.put("LIST","\n");

		values.put("PROP;DTM","0\n");
		values.put("PROP;DB","0\n");
		values.put("PROP;DTM_IP","N/A\n");

	}

	public static StatusReporter getInstance(){
		if(instance==null){
			instance=new StatusReporter();
		}

		return instance;
	}


	public void sleepInterval(){
		try{
			Thread.sleep(20000);
		}catch(InterruptedException e){
			e.printStackTrace();
		}
	}

	public void run(){

		do{
			try{
				reportHeapUsage();
				sendAll();

			}catch(Exception e){
				e.printStackTrace();
			}

			sleepInterval();

		}while(true);
	}


	/**
	 * LIST and SCM values become params[0];7;value or params[0];6;value plus a newline, and a null
	 * value for those keys is ignored. Other keys store the value as given; a null there makes
	 * Hashtable throw, which is caught and printed.
	 */
	public static void setValue(String key,Object value,Object[] params){

		try{
			if(values!=null){

				if(key.equals("LIST")){
					StringBuffer buf=new StringBuffer();

					if(value!=null){
						buf.append((String)params[0]);
						buf.append(";");
						buf.append("7");
						buf.append(";");
						buf.append(value);
						buf.append("\n");

						values.put(key,buf.toString());

						buf=null;
					}
				}
				else if(key.equals("SCM")){
					StringBuffer buf=new StringBuffer();

					if(value!=null){
						buf.append((String)params[0]);
						buf.append(";");
						buf.append("6");
						buf.append(";");
						buf.append(value);
						buf.append("\n");

						values.put(key,buf.toString());

						buf=null;
					}
				}
				else{
					values.put(key,value);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	 

	/**
	 * Each key is queued as TERM;<cmId>;<key>. The value text is the Byte 34, the key and the
	 * stored value, joined by semicolons.
	 */
	private final void sendAll(){
		Enumeration keys=values.keys();

		String k=null;

		while(keys.hasMoreElements()){

			k=(String)keys.nextElement();

			TextBuffer netKey=new TextBuffer();

			netKey.append("TERM;");
			netKey.append(ServerConfig.cmId);
			netKey.append(";");
			netKey.append(k);

			TextBuffer netValue=new TextBuffer();

			netValue.append(Byte.valueOf((byte) 34));
			netValue.append(";");
			netValue.append(k);
			netValue.append(";");
			netValue.append(values.get(k));

			NetMonConnector.getInstance().queueValue(netKey.toString(),netValue.toString());
                        
                        netKey=null;
                        netValue=null;
		}

		keys=null;
	}

	public static void sendCmDownNotice(){
		System.out.println("Sending CM Down Notice to NetMon");
		NetMonConnector.getInstance().queueValue("CM-DOWN;"+ServerConfig.cmId," ");
	}

	private final void reportHeapUsage(){
		TextBuffer property=null;
		float totalHeap=Runtime.getRuntime().totalMemory();
		// freeMemoryPercentage holds the used share of the allocated heap. With 200 MB allocated
		// and 50 MB free, it gives 150 * 100 / 200 = 75.
		float freeMemoryPercentage=((totalHeap-Runtime.getRuntime().freeMemory()) * 100f)/(totalHeap);

		try{

			property=new TextBuffer();

			property.append("PROP");
			property.append(";");
			property.append("HEAP_TOT");

			// HEAP_TOT is the maximum heap and HEAP_ALOC the allocated heap, each in mebibytes.
			// Both are stored as double text ending in a newline, like the defaults.
			values.put(property.toString(), (Runtime.getRuntime().maxMemory()/(1024.0*1024.0))+"\n");

			property=null;
			property=new TextBuffer();

			property.append("PROP");
			property.append(";");
			property.append("HEAP_ALOC");

			values.put(property.toString(), (Runtime.getRuntime().totalMemory()/(1024.0*1024.0))+"\n");

			property=null;

			values.put("PROP;HEAP_UTIL", freeMemoryPercentage+"\n");		

		}
		catch(Exception e){
			// On failure all three figures become 0, so the next send still carries every key.
			property=new TextBuffer();

			property.append("PROP");
			property.append(";");
			property.append("HEAP_TOT");

			values.put(property.toString(), "0\n");

			property=null;
			property=new TextBuffer();

			property.append("PROP");
			property.append(";");
			property.append("HEAP_ALOC");

			values.put(property.toString(), "0\n");

			property=null;
			property=new TextBuffer();

			property.append("PROP");
			property.append(";");
			property.append("HEAP_UTIL");

			values.put(property.toString(), "0\n");

			property=null;
		}
	}

	
}
