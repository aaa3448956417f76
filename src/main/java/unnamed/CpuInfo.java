/*
 * Holds one CPU's name and load together with a change flag for each. Setters raise a flag only
 * when the value actually differs, and serializeChanges emits and clears whichever flags are
 * raised.
 */
package unnamed;

public class CpuInfo
{
	private final ComputerInfo owner;
	private String name;
	private float load;
	private int total;
	private int remaining;
	private boolean nameChanged;
	private boolean loadChanged;

	public CpuInfo(ComputerInfo owner, String name)
	{
		this.owner = owner;
		this.name = name;
		this.nameChanged = true;
	}
	
	public float getLoad()
	{
		return load;
	}
	
	public void setLoad(float value)
	{
		if (this.load!=value)
		{
			this.load = value;
			loadChanged = true;
		}
	}
	
	public void setName(String name)
	{
		// The comparison ignores case, so renaming "cpu0" to "CPU0" keeps the old spelling and
		// raises no flag. The current name must not be null.
		if (!this.name.equalsIgnoreCase(name))
		{
			this.name = name;
			this.nameChanged = true;
		}
	}

	public String getName()
	{
		return this.name;
	}

	/**
	 * Zeroes both counters. decrementRemaining then counts down from 0 with no lower bound.
	 */
	public void resetCounters()
	{
		total = 0;
		remaining = 0;
	}
	
	public int getRemaining()
	{
		return remaining;
	}
	
	public void decrementRemaining()
	{
		remaining--;
	}

	/**
	 * Tag B carries the name and tag C the load in float text form, for example 42.5. Each is
	 * preceded by character 25.
	 */
	public String serializeChanges()
	{
		StringBuilder l = new StringBuilder();
		
		if (nameChanged)
		{
			l.append((char)25);
			l.append('B');
			l.append(getName());
			nameChanged = false;
		}
		
		if (loadChanged)
		{
			l.append((char)25);
			l.append('C');
			l.append(getLoad());
			loadChanged = false;
		}

		String output = l.toString();
		l = null;
		return output;
	}

	public void markAllChanged()
	{
		this.loadChanged = true;
		this.nameChanged = true;
	}
}
