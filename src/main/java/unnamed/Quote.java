/*
 * Holds a symbol's high, low and last values as ints, with a change flag for each that every
 * setter raises even when the value is unchanged. serialize always writes all four fields,
 * whatever the flags say.
 */
package unnamed;

public class Quote
{
	private String symbol;
	private int high, low, last;
	private boolean active, highChanged, lowChanged, lastChanged;
	
	/**
	 * last stays 0, and its flag stays lowered, until setLast is called.
	 */
	public Quote(String key, int high, int low)
	{
		this.symbol = key;
		this.high = high;
		this.low = low;
		highChanged = true;
		lowChanged = true;
	}
	
	/**
	 * Leaves symbol null, so serialize writes "null" for it.
	 */
	public Quote()
	{
	}
	
	public String getSymbol()
	{
		return symbol;
	}
	
	public int getHigh()
	{
		return high;
	}
	
	public int getLow()
	{
		return low;
	}
	
	public int getLast()
	{
		return last;
	}
	
	public boolean getActive()
	{
		return active;
	}
	
	public void setHigh(int high)
	{
		this.high = high;
		this.highChanged = true;
	}
	
	public void setLow(int low)
	{
		this.low = low;
		this.lowChanged = true;
	}
	
	public void setLast(int last)
	{
		this.last = last;
		this.lastChanged = true;
	}
	
	public void setActive(boolean active)
	{
		this.active = active;
	}
	
	public void setSymbol(String symbol)
	{
		this.symbol = symbol;
	}
	
	public String serialize()
	{
		StringBuilder sb = new StringBuilder();
		sb.append((char)25);
		sb.append('A');
		sb.append(symbol);
		sb.append((char)25);
		sb.append('B');
		sb.append(high);
		sb.append((char)25);
		sb.append('C');
		sb.append(low);
		sb.append((char)25);
		sb.append('D');
		sb.append(last);
	
		return sb.toString();
	}
	
	public void markAllChanged()
	{
		this.highChanged = true;
		this.lowChanged = true;
		this.lastChanged = true;
		// Besides raising the three flags, this also marks the quote active.
		setActive(true);
	}
	
	/**
	 * Tab-separated symbol, high, low and last.
	 */
	public String toString()
	{
		return symbol + "\t" + high + "\t" + low + "\t" + last;
	}
}
