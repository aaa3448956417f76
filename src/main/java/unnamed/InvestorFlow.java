package unnamed;

import java.io.Serializable;

/**
 * Investor flow record with field-coded parsing and delta encoding.
 */
public class InvestorFlow implements Serializable, Cloneable {

	// separator between a field tag and its value
	private static final String SEP_FIELD = "\u0002";

	// separator after each tagged field
	private static final String SEP_RECORD = "\u001c";

	// prefix of each code-prefixed data segment
	private static final String SEP_DATA = "\u0019";

	public String code = null;
	
	public String alternateCode = null;
	
	// investor code
	public String investorType = null;
	
	// buy value
	public float buyValue = 0f;
	
	// sell value
	public float sellValue = 0f;
	
	// net value
	public float netValue = Float.POSITIVE_INFINITY;
	
	// buy percentage
	public float buyPercentage = 0f;
	
	// sell percentage
	public float sellPercentage = 0f;
	
	// total percentage
	public float totalPercentage = 0f;
	
	public String updatedTime = null;
	
	// field code investor type
	public static final char CODE_INVESTOR 	= 'A';
	
	// field code buy value
	public static final char CODE_BUY_VALUE 	= 'B';
	
	// field code sell value
	public static final char CODE_SELL_VALUE 	= 'C';
	
	// field code net value
	public static final char CODE_NET_VALUE 	= 'D';
	
	// field code buy percentage
	public static final char CODE_BUY_PERCENT 	= 'E';
	
	// field code sell percentage
	public static final char CODE_SELL_PERCENT	= 'F';
	
	// field code total percentage
	public static final char CODE_TOTAL_PERCENT = 'G';
	
	// field code updated time
	public static final char CODE_TIME 	= 'H';
	
	// set by reset()
	public boolean parsed = false;
	
	public InvestorFlow(String code, String investorType) {
		this();
		
		this.code = code;
		this.investorType = investorType;
	}
	
	public InvestorFlow() {
		super();
	}
	
	public void reset() {
		
		buyValue = 0f;
		sellValue = 0f;
		netValue = Float.POSITIVE_INFINITY;
		buyPercentage = 0f;
		sellPercentage = 0f;
		totalPercentage = 0f;
		updatedTime = null;
		
		parsed = true;
		
	}
	
	public void parseFields(String[] tokens) {	
		
		if (tokens == null) {
			return;
		}
		
		try {

			for (int i = 0; i < tokens.length; i++) {
				
				if (tokens[i] != null && tokens[i].length() > 1) {
					
					switch (tokens[i].charAt(0)) {
					
					case 'A':
						investorType = tokens[i].substring(1);
						break;
						
					case 'B':
						buyValue = (float) NumberCodec.parseDouble(tokens[i].substring(1));
						break;
						
					case 'C':
						sellValue = (float) NumberCodec.parseDouble(tokens[i].substring(1));
						break;
					
					case 'D':
						netValue = (float) NumberCodec.parseDouble(tokens[i].substring(1));
						break;
					
					case 'E':
						buyPercentage = (float) NumberCodec.parseDouble(tokens[i].substring(1));
						break;
					
					case 'F':
						sellPercentage = (float) NumberCodec.parseDouble(tokens[i].substring(1));
						break;
						
					case 'G':
						totalPercentage = (float) NumberCodec.parseDouble(tokens[i].substring(1));
						break;
						
					case 'H':
						updatedTime = tokens[i].substring(1);
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		
		return super.clone();
	}
	
	public String encode(InvestorFlow source) {
		
		boolean modified = false;
		TextBuffer bufTypeInfo = new TextBuffer("2" + SEP_FIELD
				+ "22" + SEP_RECORD);
		
		try {
		
			if (alternateCode != null) {	
				bufTypeInfo.append("6" + SEP_FIELD + alternateCode + SEP_RECORD);
			}
			
			bufTypeInfo.append("5" + SEP_FIELD + code + SEP_RECORD);
			bufTypeInfo.append("1" + SEP_FIELD + investorType + SEP_RECORD);
			bufTypeInfo.append("3" + SEP_FIELD);
			
			if (source == null) {
				source = new InvestorFlow();
			}
			
			// compare investor type
			if (investorType != null && !investorType.equals(source.investorType)) {
				
				bufTypeInfo.append(SEP_DATA + CODE_INVESTOR + investorType);
				modified = true;
				
			}
			
			// compare buy value
			if (buyValue != source.buyValue) {
				
				bufTypeInfo.append(SEP_DATA + CODE_BUY_VALUE + NumberCodec.format(buyValue));
				modified = true;
				
			}
	
			// compare sell value
			if (sellValue != source.sellValue) {
				
				bufTypeInfo.append(SEP_DATA + CODE_SELL_VALUE + NumberCodec.format(sellValue));
				modified = true;
				
			}
			
			// compare net value
			if (netValue != source.netValue) {
				
				bufTypeInfo.append(SEP_DATA + CODE_NET_VALUE + NumberCodec.format(netValue));
				modified = true;
				
			}
			
			// compare buy percentage
			if (buyPercentage != source.buyPercentage) {
				
				bufTypeInfo.append(SEP_DATA + CODE_BUY_PERCENT + NumberCodec.format(buyPercentage));
				modified = true;
				
			}
			
			// compare sell percentage
			if (sellPercentage != source.sellPercentage) {
				
				bufTypeInfo.append(SEP_DATA + CODE_SELL_PERCENT + NumberCodec.format(sellPercentage));
				modified = true;
				
			}
			
			// compare total percentage
			if (totalPercentage != source.totalPercentage) {
				
				bufTypeInfo.append(SEP_DATA + CODE_TOTAL_PERCENT + NumberCodec.format(totalPercentage));
				modified = true;
				
			}
			
			// compare updated time
			if (updatedTime != null && !updatedTime.equals(source.updatedTime)) {
				
				bufTypeInfo.append(SEP_DATA + CODE_TIME + updatedTime);
				modified = true;
				
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ((modified) ? bufTypeInfo.toString() : null);
	}
	
	public String describe() {
		
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("Investor Type    = ").append(investorType).append("\n");
		buffer.append("Buy Value        = ").append(buyValue).append("\n");
		buffer.append("Sell Value       = ").append(sellValue).append("\n");
		buffer.append("Net Value        = ").append(netValue).append("\n");
		buffer.append("Buy Percentage   = ").append(buyPercentage).append("\n");
		buffer.append("Sell Percentage  = ").append(sellPercentage).append("\n");
		buffer.append("Total Percentage = ").append(totalPercentage).append("\n");
		buffer.append("Updated Time     = ").append(updatedTime).append("\n");
		buffer.append(" ");
		
		return buffer.toString();
	}
	
	private final char messageId(String message) throws Exception {

		if (message == null) {
			throw new Exception();
		}

		return message.charAt(0);
	}
}
