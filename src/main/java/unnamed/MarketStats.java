package unnamed;

import java.io.Serializable;

public class MarketStats implements Serializable, Cloneable
{
	private static final long serialVersionUID = 751362480006l;
	
	public String symbol = null;
	public String exchange = null;
	public String board = null;
	public int open = -1;
	public float high = -1;
	public float low = -1;
	public float close = -1;
	public float average = -1;
	public int baseVolume = 0;
	public int volume = 0;
	public int lastUpdateVolume = -1;
	public char side = ' ';
	public int lastPrice = -1;
	public long firstTime = 0;
	public long lastTime = 0;
	public long timestamp = 0;
	public int sampleCount = 1;
	
	public int version = 0;
	public int sessionCount = 0;
	public double turnover = 0;
	public float weightedPrice = -1;
	public int buyCount = 0;
	public long cashInVolume = 0;
	public double cashInTurnover = 0;
	public int sellCount = 0;
	public long cashOutVolume = 0;
	public double cashOutTurnover = 0;
	
	public static final char SIDE_CODE = 'B';
	public static final char OPEN_CODE = 'C';
	public static final char HIGH_CODE = 'D';
	public static final char LOW_CODE = 'E';	
	public static final char CLOSE_CODE = 'F';
	public static final char AVERAGE_CODE = 'G';
	public static final char VOLUME_CODE = 'H';
	public static final char BID_CODE = 'J';
	public static final char BASE_CODE = 'K';
	public static final char LOW_ALIAS_CODE = 'E';
	public static final char INDEX_CODE = 'I';
	public static final char COUNT_CODE = 'L';
	public static final char TURNOVER_CODE = 'M';
	public static final char WEIGHTED_CODE = 'N';
	public static final char BUY_COUNT_CODE = 'O';
	public static final char CASH_IN_VOLUME_CODE = 'P'; 
	public static final char CASH_IN_TURNOVER_CODE = 'Q'; 
	public static final char SELL_COUNT_CODE = 'R'; 
	public static final char CASH_OUT_VOLUME_CODE = 'S'; 
	public static final char CASH_OUT_TURNOVER_CODE = 'T'; 
	
	public MarketStats()
	{
	}
	
	public MarketStats(String exchange, String board, String symbol, int sampleCount, int version)
	{
		this.exchange = exchange;
		this.board = board;
		this.symbol = symbol;
		this.sampleCount = sampleCount;
		this.version = version;
	}
	
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}	
	
	// parse a field attribute and update the data record
	public void parseFields(String[] fields) throws Exception
	{
		if (fields == null)
			return;
		else
		{
			for (int i = 0; i<fields.length; i++)
			{
				if ((fields[i] == null) || fields[i].length() <= 1)
					continue;
				
				switch (fields[i].charAt(0))
				{
					case SIDE_CODE:
						side = fields[i].charAt(1);
						break;

					case SELL_COUNT_CODE:
						sellCount = (int)NumberCodec.parseLong(fields[i].substring(1));
						break;
					
					case BUY_COUNT_CODE:
						buyCount = (int)NumberCodec.parseLong(fields[i].substring(1));
						break;

					case OPEN_CODE:
						// get the open for this quote
						open = (int)NumberCodec.parseLong(fields[i].substring(1));
						break;				

					case HIGH_CODE:
						high =  (float)NumberCodec.parseDouble(fields[i].substring(1));
						break;				

					case LOW_CODE:
						low =  (float)NumberCodec.parseDouble(fields[i].substring(1));
						break;				

					case CLOSE_CODE:
						// closing price for this quote
						close =  (float)NumberCodec.parseDouble(fields[i].substring(1));
						break;				

					case AVERAGE_CODE:
						// average price for this quote
						average =  (float)NumberCodec.parseDouble(fields[i].substring(1));
						break;				

					case COUNT_CODE:
						sessionCount =  (int)NumberCodec.parseLong(fields[i].substring(1));
						break;				

					case WEIGHTED_CODE:
						// weighted price for this quote
						this.weightedPrice =  (float)NumberCodec.parseDouble(fields[i].substring(1));
						break;				

					case BASE_CODE:
						this.baseVolume =  (int)NumberCodec.parseLong(fields[i].substring(1));
						break;				

					case VOLUME_CODE:
						volume = (int)NumberCodec.parseLong(fields[i].substring(1));
						break;				

					case CASH_IN_VOLUME_CODE:
						cashInVolume = NumberCodec.parseLong(fields[i].substring(1));
						break;				

					case CASH_OUT_VOLUME_CODE:
						cashOutVolume = NumberCodec.parseLong(fields[i].substring(1));
						break;				

					case TURNOVER_CODE:
						turnover = NumberCodec.parseDouble(fields[i].substring(1));
						break;

					case CASH_IN_TURNOVER_CODE:
						cashInTurnover = NumberCodec.parseDouble(fields[i].substring(1));
						break;

					case CASH_OUT_TURNOVER_CODE:
						cashOutTurnover = NumberCodec.parseDouble(fields[i].substring(1));
						break;

					case BID_CODE:
						lastPrice = (int)NumberCodec.parseLong(fields[i].substring(1));
						break;				
					
					default:
						break;				
				}
			}
		}
	}
	
	// used to update the volume, depending on phase of trade date
	public void updateVolume(int tradeVolume, int phase)
	{
		if (phase == 4)
		{
			if (ServerConfig.closing && (tradeVolume >= baseVolume))
			{
				volume = tradeVolume - baseVolume;
				lastUpdateVolume = tradeVolume; 
			}
			else
				volume = tradeVolume;
		}
		else
			volume = tradeVolume;
		
	}

	public String encode(MarketStats previous, boolean isSession)
	{
    	boolean noPrevious = (previous == null);
		TextBuffer text = new TextBuffer("2\u00026\u001c");
		
		if (isSession)
		{
			text.append("5\002"+this.exchange+"\034");
			text.append("1\002"+this.symbol+"\034");
		}
		else if (noPrevious)
		{
			if (this.board != null)
				text.append("6\002"+this.board+"\034");
			
			text.append("5\002"+this.exchange+"\034");
			text.append("1\002"+this.symbol+"\034");
		}
		else
		{
			if (this.board != null)
				text.append("6\002"+this.board+"\034");
			else
				text.append("5\002"+this.exchange+"\034");
			
			text.append("1\002"+this.symbol+"\034");
		}
		
		if (this.sampleCount != 1)
		{
			text.append((short) 11);
			text.append("\002");
			text.append(this.sampleCount);
			text.append("\034");
		}
		
		text.append((short) 10);
		text.append("\002");
		text.append(this.version);
		text.append("\034");
		text.append("3\002");
		
		if (previous == null)
			previous = new MarketStats();
		
		// SIDE CODE
		text.append(SIDE_CODE+""+this.side);
		
		text.append("\031" + BID_CODE + NumberCodec.format((double) this.lastPrice));
		
		if (this.open != previous.open)
		{
			text.append("\031" + OPEN_CODE + NumberCodec.format((double) this.open));
		}
		
		if (this.high != previous.high)
		{
			text.append("\031" + HIGH_CODE + NumberCodec.format(this.high));
		}
		
		if (this.low != previous.low)
		{
			text.append("\031" + LOW_ALIAS_CODE + NumberCodec.format(this.low));
		}
		
		if (this.close != previous.close)
		{
			text.append("\031" + CLOSE_CODE + NumberCodec.format(this.close));
		}
		
		if (this.average != previous.average)
		{
			text.append("\031" + AVERAGE_CODE + NumberCodec.format(this.average));
		}
		
		if (this.volume != previous.volume)
		{
			text.append("\031" + VOLUME_CODE + NumberCodec.format((double) this.volume));
		}
		
		if (this.sessionCount != previous.sessionCount)
		{
			text.append("\031" + COUNT_CODE + NumberCodec.format((double) this.sessionCount));
		}
		
		if (this.turnover != previous.turnover)
		{
			text.append("\031" + TURNOVER_CODE + NumberCodec.format(this.turnover));
		}
		
		if (this.weightedPrice != previous.weightedPrice)
		{
			text.append("\031" + WEIGHTED_CODE + NumberCodec.format(this.weightedPrice));
		}

		if (this.buyCount != previous.buyCount)
		{
			text.append("\031" + BUY_COUNT_CODE + NumberCodec.format((double) this.buyCount));
		}

		if (this.cashInTurnover != previous.cashInTurnover)
		{
			text.append("\031" + CASH_IN_TURNOVER_CODE + NumberCodec.format(this.cashInTurnover));
		}
		
		if (this.cashInVolume != previous.cashInVolume)
		{
			text.append("\031" + CASH_IN_VOLUME_CODE + NumberCodec.format((double) this.cashInVolume));
		}
		
		if (this.sellCount != previous.sellCount)
		{
			text.append("\031" + SELL_COUNT_CODE + NumberCodec.format((double) this.sellCount));
		}

		if (this.cashOutTurnover != previous.cashOutTurnover)
		{
			text.append("\031" + CASH_OUT_TURNOVER_CODE + NumberCodec.format(this.cashOutTurnover));
		}
		
		if (this.cashOutVolume != previous.cashOutVolume)
		{
			text.append("\031" + CASH_OUT_VOLUME_CODE + NumberCodec.format((double) this.cashOutVolume));
		}
		return text.toString();
	}

	public void mergeMissing(MarketStats sample)
	{
		if (sample == null)
			return;
		
		if (this.open == -1)
			this.open = sample.open;
		if (this.high == -1)
			this.high = sample.high;
		if (this.low == -1)
			this.low = sample.low;
		if (this.close == -1)
			this.close = sample.close;
		if (this.average == -1)
			this.average = sample.average;
		if (this.volume == 0)
			this.volume = sample.volume;
		
		if (this.sessionCount == -1)
			this.sessionCount = sample.sessionCount;
		if (this.turnover == -1)
			this.turnover = sample.turnover;
		if (this.weightedPrice == -1)
			this.weightedPrice = sample.weightedPrice;
		if (this.buyCount == -1)
			this.buyCount = sample.buyCount;
		if (this.cashInTurnover == -1)
			this.cashInTurnover = sample.cashInTurnover;
		if (this.cashInVolume == -1)
			this.cashInVolume = sample.cashInVolume;
		if (this.sellCount == -1)
			this.sellCount = sample.sellCount;
		if (this.cashOutTurnover == -1)
			this.cashOutTurnover = sample.cashOutTurnover;
		if (this.cashOutVolume == -1)
			this.cashOutVolume = sample.cashOutVolume;
	}
	
	public float averagePrice()
	{
		try
		{
			if (this.volume <= 0)
				return -1;
			else
				return (float)this.turnover / this.volume;
		}
		catch (Exception e)
		{
			return -1;
		}
	}
	
	// 'B' adds to the buy totals, 'S' to the sell totals
	public void addTrade(float price, int amount, char side)
	{
		if (side == 'B')
		{
			this.buyCount ++;
			this.cashInTurnover += (amount * price);
			this.cashInVolume += amount;
		}
		else if (side == 'S')
		{
			this.sellCount ++;
			this.cashOutTurnover += (amount * price);
			this.cashOutVolume += amount;
		}
	}
	
	public float getHigh()
	{
		return this.high / sampleCount;
	}

	public float getLow()
	{
		return this.low / sampleCount;
	}

	public float getClose()
	{
		return this.close / sampleCount;
	}

	public float getAverage()
	{
		return this.average / sampleCount;
	}

	public float getWeightedPrice()
	{
		return this.weightedPrice / sampleCount;
	}
	
	public double getTurnover()
	{
		return this.turnover / sampleCount;
	}

	public double getCashInTurnover()
	{
		return this.cashInTurnover / sampleCount;
	}

	public double getCashOutTurnover()
	{
		return this.cashOutTurnover / sampleCount;
	}
	
	public String describe(String prefix)
	{
		StringBuffer text = new StringBuffer();
		text.append(prefix).append(" ");

		text.append(" Symbol ").append(this.symbol);
		text.append(" volume ").append(this.volume);
		text.append(" turnover ").append(this.turnover);

		text.append(" cashInTurnover ").append(this.cashInTurnover);
		text.append(" cashInVolume ").append(this.cashInVolume);
		text.append("\n");	
		return text.toString();
	}
}
