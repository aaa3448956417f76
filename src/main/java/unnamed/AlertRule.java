/*
 * Holds a set of ExpiryRecord items keyed by their group string, plus eight numeric reference
 * values set by the setters or copied from another rule. collectTriggered walks the items and
 * picks one reference value per item from its level. It then asks matches to compare that value
 * with the item's weight, using the item's count as the operator code. Each item that matches gets
 * the value as its ratio, is appended to the caller's list and is dropped from the map, so it
 * fires once unless added again.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

public class AlertRule {
	// Instance fields
	public Hashtable itemsTable;
	/**
	 * Keyed by ExpiryRecord.getGroup(), so a second record with the same group replaces the first.
	 */
	public HashMap items;
	
	private int kind = -1;
	private String label = null;
	private String group = null;
	/**
	 * -1 and positive infinity are the starting values here; collectTriggered compares them like
	 * any other number.
	 */
	private double priceBase = -1;
	private long   volumeBase = -1;
	private double priceHigh = Double.POSITIVE_INFINITY;
	private double priceLow = Double.POSITIVE_INFINITY;
	private double thresholdA = -1;
	private long volumeA = -1;
	private double thresholdB = -1;
	private long volumeB = -1;

	
	/**
	 * Codes 1 to 5 are the operator codes matches reads; with 6, 8 and 9 they are also the level
	 * codes collectTriggered maps to a reference value.
	 */
	private final int OP_EQUAL =         1;
	private final int OP_GREATER =       2;
	private final int OP_LESS =          3;
	private final int CODE_9 =           9;
	private final int OP_LESS_EQUAL =   5;
	private final int OP_GREATER_EQUAL =     4;
	private final int CODE_8 =           8;
    private final int CODE_6 =           6;
	
	// Methods
	public AlertRule(int kind, String label, String group) 	{
		this.kind = kind;
		this.label = label;
		this.group = group;
		itemsTable = new Hashtable();
		items = new HashMap(); 
	}
	  public void addItem(ExpiryRecord item){
	      items.put(item.getGroup(),item);
	  }

	  public ExpiryRecord getItem(String ID){
	      return (ExpiryRecord)items.get(ID);
	  }

	  public ExpiryRecord removeItem (String ID){
	      return (ExpiryRecord)items.remove(ID);
	  }

	  public void storeItem (ExpiryRecord item){
	      items.put(item.getGroup(),item);
	  }

	public void setPriceRanges(double priceBase, long volumeBase, double priceHigh, double priceLow)
	{
		this.priceBase = priceBase;
		this.volumeBase = volumeBase;
		this.priceHigh = priceHigh;
		this.priceLow = priceLow;
	}
	
	/**
	 * Unlike setPriceRanges, this leaves volumeBase and the A/B thresholds and volumes unchanged.
	 */
	public void setPriceLimits(double priceBase, double priceHigh, double priceLow)
	{
		this.priceBase = priceBase;
		this.priceHigh = priceHigh;
		this.priceLow = priceLow;
	}
	
	public void setAllValues(double priceBase, long volumeBase, double priceHigh, double priceLow, double thresholdA, long volumeA, double thresholdB, long volumeB)
	{
		this.priceBase = priceBase;
		this.volumeBase = volumeBase;
		this.priceHigh = priceHigh;
		this.priceLow = priceLow;
		this.thresholdA = thresholdA;
		this.volumeA = volumeA;
		this.thresholdB = thresholdB;
		this.volumeB = volumeB;
	}
	
	/**
	 * Copies only the eight numeric values; kind, label, group and the item map stay as they are.
	 */
	public void copyValuesFrom(AlertRule alertRule)
	{
		priceBase = alertRule.priceBase;
		volumeBase = alertRule.volumeBase;
		priceHigh = alertRule.priceHigh;
		priceLow = alertRule.priceLow;
		thresholdA = alertRule.thresholdA;
		volumeA = alertRule.volumeA;
		thresholdB = alertRule.thresholdB;
		volumeB = alertRule.volumeB;
	}
	
	public int getKind()
	{
		return kind;
	}
	
	public void setKind(int kind) 	{this.kind = kind;}
	public String getLabel() 		{return label;}
	public void setLabel(String label) 	{this.label = label;}
	public String getGroup() 	{return group;}
	public void setGroup(String group) 		{this.group = group;}
	 
	  public boolean hasItems(){
	      if (items.size()>0) return true;
	      else return false;
	  }

	  public void collectTriggered (ArrayList output){
	      ArrayList processed = new ArrayList();
	      Iterator iter = items.values().iterator();
	      ExpiryRecord record = null;
	      int type = -1; int count = -1; 

	      float value = -1, weight= -1;
	      
	      while(iter.hasNext()){
	    	  record  = (ExpiryRecord)iter.next();
	    	  type = record.getLevel();
	    	  value = -1;

	          // Level picks the value: 1 thresholdB, 2 thresholdA, 3 priceBase, 4 volumeBase, 5
	          // volumeA, 6 volumeB, 8 priceHigh, 9 priceLow; any other level keeps -1. Long
	          // volumes become float, so values above 2^24 may round.
	          switch(type){
	              case OP_EQUAL:
	            	  value = (float)thresholdB;
	            	  break;
	              case OP_GREATER:
	                  value = (float)thresholdA;
	                  break;
                case OP_LESS:
	            	  value = (float)priceBase;
                	  break;
	              case OP_GREATER_EQUAL:
	            	  value = volumeBase;
	            	  break;
	              case OP_LESS_EQUAL:
	                  value = volumeA;
	                  break;
	              case CODE_6:
	                  value = volumeB;
	                  break;
	              case CODE_9:
	                  value = (float)priceLow;
	                  break;
	              case CODE_8:
	                  value = (float)priceHigh;
	                  break;
	          }

	          weight = record.getWeight();
	          count = record.getCount();
	          
	          // Example: weight 10, picked value 12 and count 2 give 12 > 10, so the record
	          // triggers and its ratio becomes 12.
	          if(matches(weight,value,count)){
	              processed.add(record.getGroup());
	              record.setRatio(value);
	              output.add(record);
	          }
	      }

	      // Removal waits until after the loop because removing from the HashMap while its values
	      // iterator is open would make the next call to next throw
	      // ConcurrentModificationException.
	      for(int i=0; i<processed.size(); i++)
	          removeItem ((String)processed.get(i));

	      iter = null;
	      processed = null;
	      record = null;
	      value = -1;
	      weight = -1; 
	      count = -1;
	  }

	  /**
	   * input1 is the record's weight and input2 the picked value, tested as value op weight: 1
	   * equal, 2 greater, 3 less, 4 greater or equal, 5 less or equal; any other count returns
	   * false. Code 1 compares floats exactly, so a double threshold must round to the same float
	   * as the weight.
	   */
	  public boolean matches (float input1, float input2, int count){
	      switch(count){
	          case OP_EQUAL:
	              if (input2 == input1) return true;
	              break;
	          case OP_GREATER:
	              if (input2 > input1) return true;
	              break;
	          case OP_LESS:
	              if (input2 < input1) return true;
	              break;
	          case OP_GREATER_EQUAL:
	              if (input2 >= input1) return true;
	              break;
	          case OP_LESS_EQUAL:
	              if (input2 <= input1) return true;
	              break;
	      }
	      return false;
	  }
	
	/**
	 * Emits eleven fields in fixed order, kind, label, group, then priceBase, volumeBase,
	 * priceHigh, priceLow, thresholdA, volumeA, thresholdB, volumeB, comma-separated with none at
	 * the end; any reader depends on this order.
	 */
	public String toCsv()
	{
        TextBuffer text = null;
        text = new TextBuffer();
        text.append(kind);
        text.append(",");
        text.append(label);
        text.append(",");
        text.append(group);
        text.append(",");
        text.append(priceBase);
        text.append(",");
        text.append(volumeBase);
        text.append(",");
        text.append(priceHigh);
        text.append(",");
        text.append(priceLow);
        text.append(",");
        text.append(thresholdA);
        text.append(",");
        text.append(volumeA);
        text.append(",");
        text.append(thresholdB);
        text.append(",");
        text.append(volumeB);
        
        return text.toString();
	}
}
