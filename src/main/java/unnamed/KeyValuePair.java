package unnamed;

/**
 * Parses a string input item into key-value pair
 * using a pre-defined separator
 */

public class KeyValuePair
{
	private String key;
	private String value;
	private String separator = "\u0002";

	
	/**
	 * Constructor
	 * Sets the separator to be used
	 * 
	 * @param separator String	Separator to used in order to split given item
	 */
	public KeyValuePair(String separator)
	{
		this.separator = separator;
	}
	
	
	
	/**
	 * Takes a string input item and parses it into
	 * the key-value pair 
	 * 
	 * @param item String Input String. Extracted data is accessible through key/value individually and not via this method. 
	 */	
	public void parse(String item)
	{
		if(item == null)
		{
			key = null;
			value = null;
			return;
		}
			
		int sepIndex = item.indexOf(separator);
		if(sepIndex > 0)
		{
			key = item.substring(0, sepIndex);
			try
			{
				value = item.substring(sepIndex + 1).trim();
			}
			catch(Exception e)
			{
				value = "";
			}
		}
		else
		{
			key = null;
			value = null;
		}
	}


   
	public void parseUntrimmed(String item)
	{
		if(item == null)
		{
			key = null;
			value = null;
			return;
		}
			
		int sepIndex = item.indexOf(separator);
		if(sepIndex > 0)
		{
			key = item.substring(0, sepIndex);
			try
			{
				value = item.substring(sepIndex + 1);
			}
			catch(Exception e)
			{
				value = "";
			}
		}
		else
		{
			key = null;
			value = null;
		}
	}


	/**
	 * <i>Once parsed</i>, the key of the given item
	 * can be retrieved via this method.
	 * 
	 * @return key String Key value returned once the source is parsed. 
	 */
	public String getKey()
	{
		return key;	
	}

	
	/**
	 * <i>Once parsed</i>, the String value of the given item
	 * can be retrieved via this method.
	 * 
	 * @return value String Value that belongs to the key returned once the source is parsed. 
	 */
	public String getValue()
	{
		return value;	
	}
   
   
   public void setSeparator(String separator)
   {
      this.separator = separator;
   }
	
	
} // end of Class
