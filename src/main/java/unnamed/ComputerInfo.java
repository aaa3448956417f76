/*
 * Holds one monitored machine's state (identity, priority, free memory, average CPU load, and
 * arrays of CPU and disk objects) along with one change flag per field. The constructor and the
 * value-comparing setters raise those flags. serializeChanges emits a tagged field only for each
 * raised flag and clears it, so a second call with nothing changed returns an empty string.
 * markAllChanged raises every flag here and on each created CPU and disk, which makes the next
 * serialization carry everything again. The CPU and disk arrays are sized at construction, and
 * their slots stay null until createCpu and createHdd fill them.
 */
package unnamed;

public class ComputerInfo
{
	private String id;
	private String name;
	private int priority;
	private int freeMemory;
	private float averageCpu;
	/**
	 * Length fixed by the constructor's cpuCount; getCpus hands out this same array.
	 */
	private CpuInfo cpus[];
	/**
	 * Length fixed by hddCount; setHddUsage, resetHdd and buildComXml assume the slot they touch
	 * has been created.
	 */
	private Product hdds[];
	private long expiryTime;
	
	private boolean active;

	private boolean indexChanged;
	private int pendingIndex;
	private boolean needsRefresh;
	private boolean countersDirty;
	private int counter;
	private boolean online;
	private boolean pendingAll;
	private boolean nameChanged;
	private boolean priorityChanged;
	private boolean cpusChanged;
	private boolean hddsChanged;
	private boolean freeMemoryChanged;
	
	public ComputerInfo(String id, int priority, String name, int cpuCount, int hddCount)
	{
		this.id = id;
		// Every flag except freeMemoryChanged starts raised. The first serializeChanges therefore
		// sends name, priority, CPU count and disk count, and free memory only after setFreeMemory
		// changes it from 0.
		this.pendingAll = true;
		this.priority = priority;
		this.priorityChanged = true;
		this.name = name;
		this.nameChanged = true;
		this.cpus = new CpuInfo[cpuCount];
		this.cpusChanged = true;
		this.hdds = new Product[hddCount];
		this.hddsChanged = true;
	}
	
	public void refreshExpiry()
	{
		// Expiry is the current time in milliseconds plus a fixed offset parsed from a string
		// constant.
		this.expiryTime = (System.currentTimeMillis() + (new Long("1120")));
	}
	
	public CpuInfo[] getCpus()
	{
		return this.cpus;
	}
	
	public void createCpu(int index, String name)
	{
		// Replaces whatever CPU object was at the index; an index outside the array throws.
		this.cpus[index] = new CpuInfo(this, name);
	}
	
	public int getFreeMemory()
	{
		return freeMemory;
	}
	
	public void setFreeMemory(int value)
	{
		// Only a different value raises the flag, so repeating the current value queues nothing to
		// send.
		if (this.freeMemory!=value)
		{
			this.freeMemory = value;
			this.freeMemoryChanged = true;
		}
	}

	public void setCpuLoad(int index, float value)
	{
		// The CPU at this index must already exist, created with createCpu.
		cpus[index].setLoad(value);	
		// the average is recalculated once the last CPU has been updated
		if (index==cpus.length-1)
		{
			float average = 0;
			for (int i=0;i<cpus.length;i++)
			{
				average += cpus[i].getLoad();
			}
			setAverageCpu(average/cpus.length);
		}
	}
	
	public float getAverageCpu()
	{
		return this.averageCpu;
	}

	public void setAverageCpu(float value)
	{
		// Truncates toward zero to one decimal place: 21.666 becomes 216.66, then (int) 216, then
		// 21.6; a value of -1.25 becomes -1.2.
		this.averageCpu = (int)(value*10)/10f;		
	}

	public void resetCounter()
	{	
		this.counter = 0;
	}
	
	public void incrementCounter()
	{
		this.counter++;
	}
	
	public int getCounter()
	{
		return this.counter;
	}
	
	public boolean getOnline()
	{
		return online;
	}
	
	public void setOnline(boolean online)
	{
		this.online = online;
	}
	
	public void setPendingIndex(int pendingIndex)
	{
		// The flag rises only on a real change. After clearPendingIndex resets the index to 0,
		// calling setPendingIndex(0) raises nothing.
		if (this.pendingIndex!=pendingIndex)
		{
			this.indexChanged = true;
			this.pendingIndex = pendingIndex;
		}
	}
	
	public void clearPendingIndex()
	{
		this.indexChanged = false;
		this.pendingIndex = 0;
	}
	
	public Product[] getHdds()
	{
		return this.hdds;
	}

	public void createHdd(int index, String code, String name, double size)
	{
		hdds[index] = new Product(this, code, name, size);
	}
	
	public void setHddUsage(int id, double usage)
	{
		// Ids outside the array are ignored silently. The usage is handed to the disk object's
		// setPrice.
		if (id<0||id>=hdds.length) return;
		hdds[id].setPrice(usage);
	}
	
	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public int getPriority()
	{
		return priority;
	}

	public void setPriority(int priority)
	{
		this.priority = priority;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean getActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public boolean getCountersDirty()
	{
		return this.countersDirty;
	}

	public boolean getNeedsRefresh()
	{
		return needsRefresh;
	}

	public void clearNeedsRefresh()
	{
		this.needsRefresh = false;
	}

	public boolean getIndexChanged()
	{
		return this.indexChanged;
	}

	public void resetHdd(int index)
	{
		this.hdds[index].reset();
	}

	public void clearCountersDirty()
	{
		this.countersDirty = false;
	}
	
	public void resetCpu(int index)
	{
		this.cpus[index].resetCounters();
	}
	
	
	/**
	 * Emits one COM element carrying fixed attributes 100 and 101, then one per disk at 140+i,
	 * then the CPU average at 130, then one per CPU at 131+i. With 2 disks and 2 CPUs the ids come
	 * out in the order 100, 101, 140, 141, 130, 131, 132. Every disk slot must exist because
	 * getCode is called on each.
	 */
	public String buildComXml()
	{
		
		String xml="";
		String rees = "";
		
			rees+="<COM de='"+this.name+"' id='COM:"+this.id+"' type='DTMGR'>";
			rees += "<att de='Memory' id='100' />";
			rees += "<att de='Free Mem' id='101' />";
			
		
		String temp1 = "";
		for(int i=0; i<hdds.length; i++){
		 	temp1 += "<att de='HDD "+hdds[i].getCode()+"' id='" +(140 + i)+"' />";
		 	}
	
			
			String temp2= "";
			rees+=temp1;
			temp2= "<att de='CPU (Avg)' id='130' />";
			rees+=temp2;
		for(int i=0; i<cpus.length; i++){
			temp1="";
			temp1 = "<att de='CPU "+(1+i)+"' id='" + (131 + i)+"' />";
			rees+=temp1;
			
		
		}
		rees+="</COM>";
		 xml = rees;
		 rees="";
		return xml;
	}
	
	public String serializeChanges()
	{
		StringBuilder l = new StringBuilder();
		
		if (nameChanged)
		{
			l.append((char)25);
			l.append('A');
			l.append(getName());
			nameChanged = false;
		}
		
		if (priorityChanged)
		{
			l.append((char)25);
			l.append('D');
			l.append(getPriority());
			priorityChanged = false;
		}

		if (freeMemoryChanged)
		{
			l.append((char)25);
			l.append('E');
			l.append(getFreeMemory());
			freeMemoryChanged = false;
		}
		
		if (cpusChanged)
		{
			l.append((char)25);
			l.append('C');
			l.append(getCpus().length);
			cpusChanged = false;
		}

		if (hddsChanged)
		{
			l.append((char)25);
			l.append('B');
			l.append(getHdds().length);
			hddsChanged = false;
		}
		
		return l.toString();
	}

	public void markAllChanged()
	{
		this.freeMemoryChanged = true;
		this.nameChanged = true;
		this.cpusChanged = true;
		this.hddsChanged = true;
		this.priorityChanged = true;
		this.pendingAll = true;

		// Null checks skip CPU and disk slots that have not been created yet.
		if (cpus!=null)
		{
			for (int i=0;i<cpus.length;i++)
			{
				if (cpus[i]!=null) cpus[i].markAllChanged();
			}
		}

		if (hdds!=null)
		{
			for (int i=0;i<hdds.length;i++)
			{
				if (hdds[i]!=null) hdds[i].markAllChanged();
			}
		}
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("\n\tPC");
		sb.append("\n\t\tNo. of CPU(s)\t");
		sb.append(this.cpus.length);
		sb.append("\n\t\tNo. of HDD(s)\t");
		sb.append(this.hdds.length);
		return sb.toString();
	}
}
