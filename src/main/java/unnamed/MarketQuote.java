package unnamed;

import java.io.Serializable;

/**
 * Quote record whose fields are parsed from and encoded to code-prefixed segments.
 */
public class MarketQuote implements Serializable, Cloneable {

	private static final long serialVersionUID = 751362480004L;

	// separator between a field tag and its value
	private static final String SEP_FIELD = "\u0002";

	// separator after each tagged field
	private static final String SEP_RECORD = "\u001c";

	// prefix of each code-prefixed data segment
	private static final String SEP_DATA = "\u0019";
	
	public String code = null;
	
	public String symbol = null;
	
	public String exchange = null;

	public String category = null;
	
	public String label = null;
	
	public float open = -1f;
	
	public float high = -1f;
	
	public float low = -1f;
	
	public float ceiling = Float.POSITIVE_INFINITY;
	
	public float floor = Float.POSITIVE_INFINITY;
	
	public float lowerBound = -1f;
	
	public float upperBound = -1f;
	
	public int count = 0;
	
	public double total = -1d;
	
	public String note = null;
	
	public float spread = -1f;
	
	public float volume = -1f;
	
	// divisor applied by the getters
	public int divisor = 1;
	
	public int scale = 1;
	
	public char type = 'N';
	
	public static final char CODE_OPEN = 'F';
	
	public static final char CODE_RANGE = 'R';
	
	public static final char CODE_BASE = 'B';
	
	public static final char CODE_PRICE = 'P';
	
	public static final char CODE_LOW = 'L';
	public static final char CODE_MID = 'M';

	public static final char CODE_OVERRIDE = 'O';
	public static final char CODE_NONE = 'N';
	
	public static final char CODE_CLOSE = 'C';
	
	public static final char CODE_DELTA = 'D';
	
	public static final char CODE_END = 'E';

	public static final char CODE_SPREAD = 'S';
	
	public static final char CODE_QUANTITY = 'Q';
	
	public static final char CODE_WEIGHT	 = 'W';

	public boolean parsed = false;
	
	public boolean modified = false;
	
	public boolean loaded = false;

	// constructs a market quote
	public MarketQuote(int divisor) {
		
		this.divisor = divisor;
		
	}
	
	// constructs a market quote
	public MarketQuote() {
		super();
	}
	
	// constructs a market quote instance
	public MarketQuote(String symbol, String code, String type, int divisor, int scale) {
		this();
		
		this.symbol = symbol;
		this.exchange = code;
		this.code = type;
		this.divisor = divisor;
		this.scale = scale;
	}
	
	// clones a market quote instance
	@Override
	public Object clone() throws CloneNotSupportedException {
		
		return super.clone();
	}
	
	public void parseValues(String[] segments, String symbol) throws Exception {
		
		if (segments == null) {
			return;
		}
		
		this.category = symbol;
		
		for (int i = 0; i < segments.length; i++) {
			
			if (segments[i] != null && segments[i].length() > 1) {
				
				switch (segments[i].charAt(0)) {

				case 'B':
					open = (float) NumberCodec.parseDouble(segments[i].substring(1));
					break;

				case 'C':
					high = (float) NumberCodec.parseDouble(segments[i].substring(1));
					break;
					
				case 'E':
					low = (float) NumberCodec.parseDouble(segments[i].substring(1));
					break;
					
				case 'F':
					lowerBound = (float) NumberCodec.parseDouble(segments[i].substring(1));
					break;
					
				case 'G':
					upperBound = (float) NumberCodec.parseDouble(segments[i].substring(1));
					break;
					
				case 'H':
					floor = (float) NumberCodec.parseDouble(segments[i].substring(1));
					break;
					
				case 'I':
					ceiling = (float) NumberCodec.parseDouble(segments[i].substring(1));
					break;
					
				case 'J':
					total = NumberCodec.parseDouble(segments[i].substring(1));
					break;
					
				case 'K':
					count = (int) NumberCodec.parseLong(segments[i].substring(1));
					break;
				}
			}
		}
		
		parsed = true;
	}
	
	// parse record options/directives
	public void parseOptions(String[] segments) throws Exception {
	
		if (segments == null) {
			return;
		}
		
		for (int i = 0; i < segments.length; i++) {
			
			if (segments[i] != null && segments[i].length() > 1) {
				
				switch (segments[i].charAt(0)) {
				
				case 'C':
					double _total = NumberCodec.parseDouble(segments[i].substring(1));
					if (_total > 0) {
						total = _total;
					}
					break;

                case 'D':
                    int _count = (int) NumberCodec.parseLong(segments[i].substring(1));
                    if (_count > 0) {
                        count = _count;
                    }
                    break;

                case 'W':
                    label = segments[i].substring(1);
                    break;

				case 'E':
					note = segments[i].substring(1);
					break;
					
				case 'F':
					open = (float) NumberCodec.parseDouble(segments[i].substring(1));
					break;
					
				case 'L':
					float _range0 = (float) NumberCodec.parseDouble(segments[i].substring(1));
					if (_range0 > 0) {
						lowerBound = _range0;
					}
					break;
					
				case 'M':
					float _range1 = (float) NumberCodec.parseDouble(segments[i].substring(1));
					if (_range1 > 0) {
						upperBound = _range1;
					}
					break;
					
				case 'N':
					ceiling = (float) NumberCodec.parseDouble(segments[i].substring(1));
					break;
					
				case 'O':
					floor = (float) NumberCodec.parseDouble(segments[i].substring(1));
					break;
					
				case 'P':
					float _bid = (float) NumberCodec.parseDouble(segments[i].substring(1));
					if (_bid > 0) {
						low = _bid;
					}
					break;
					
					
				case 'Q':
					float _volume = (float) NumberCodec.parseDouble(segments[i].substring(1));
					if (_volume > 0) {
						volume = _volume;
					}
					break;

				case 'R':
					float _offer = (float) NumberCodec.parseDouble(segments[i].substring(1));
					if (_offer > 0) {
						high = _offer;
					} else {
						if (low > 0) {
							high = low;
						}
					}
					break;
					
				case 'S':
					spread = (float) NumberCodec.parseDouble(segments[i].substring(1));
					break;
				}
			}
		}
		
		parsed = true;
	}
	
	public String encode(int version, MarketQuote source, boolean indexed, boolean nullfix) {
		
		boolean modified = false;
		boolean partial = ((source == null) ? true : false);
		
		TextBuffer bufRecord = new TextBuffer();
		
		// append quote record head tag and record separator/delimiter
		bufRecord.append(Short.valueOf((short) 2));
		bufRecord.append(SEP_FIELD);
		
		bufRecord.append(Integer.valueOf(version));
		bufRecord.append(SEP_RECORD);
	
		if (indexed) {
			bufRecord.append(Short.valueOf((short) 5));
			bufRecord.append(SEP_FIELD);
			
			bufRecord.append(symbol);
			bufRecord.append(SEP_RECORD);
			
			// append record's code field
			bufRecord.append(Short.valueOf((short) 1));
			bufRecord.append(SEP_FIELD);
			
			bufRecord.append(code);
			bufRecord.append(SEP_RECORD);
		} else if (partial) {
			
			if (exchange != null) {
				bufRecord.append(Short.valueOf((short) 6));
				bufRecord.append(SEP_FIELD);
				
				bufRecord.append(exchange);
				bufRecord.append(SEP_RECORD);
			}
			
			// append record's symbol label field
			bufRecord.append(Short.valueOf((short) 5));
			bufRecord.append(SEP_FIELD);
			
			bufRecord.append(symbol);
			bufRecord.append(SEP_RECORD);
			
			// append record's code field
			bufRecord.append(Short.valueOf((short) 1));
			bufRecord.append(SEP_FIELD);
			
			bufRecord.append(code);
			bufRecord.append(SEP_RECORD);
		} else {
			
			if (exchange != null) {
				bufRecord.append(Short.valueOf((short) 6));
				bufRecord.append(SEP_FIELD);
				
				bufRecord.append(exchange);
				bufRecord.append(SEP_RECORD);
			} else {
				bufRecord.append(Short.valueOf((short) 5));
				bufRecord.append(SEP_FIELD);
				bufRecord.append(symbol);
				bufRecord.append(SEP_RECORD);
			}
			
			// append record's code field
			bufRecord.append(Short.valueOf((short) 1));
			bufRecord.append(SEP_FIELD);
			
			bufRecord.append(code);
			bufRecord.append(SEP_RECORD);
		}
		
		// divisor field, only when not the default
		if (divisor != 1) {
			bufRecord.append(Short.valueOf((short) 11));
			bufRecord.append(SEP_FIELD);
			bufRecord.append(Integer.valueOf(divisor));
			bufRecord.append(SEP_RECORD);
		}
		
		bufRecord.append(Short.valueOf((short) 10));
		bufRecord.append(SEP_FIELD);
		bufRecord.append(Byte.valueOf((byte) 7));
		bufRecord.append(SEP_RECORD);
		  
		// begin data record and append field separator
		bufRecord.append(Short.valueOf((short) 3));
		bufRecord.append(SEP_FIELD);
		
		if (source == null) {
			source = new MarketQuote(this.divisor);
		}
		
		// compare open prices
		if (nullfix) {
			
			// an unset open price is sent as zero
			if (open == -1) {
				bufRecord.append(SEP_DATA);
				bufRecord.append(CODE_OPEN);
				bufRecord.append(NumberCodec.format(0d));
			} else {	
				bufRecord.append(SEP_DATA);
				bufRecord.append(CODE_OPEN);
				bufRecord.append(NumberCodec.format(open));
			}
			
			modified = true;
			
		} else {
			
			// the open price is always included
			bufRecord.append(SEP_DATA);
			bufRecord.append(CODE_OPEN);
			bufRecord.append(NumberCodec.format(open));
			
			modified = true;
		}
		
		// compare high
		if (high != source.high) {
			
			bufRecord.append(SEP_DATA);
			bufRecord.append(CODE_RANGE);
			bufRecord.append(NumberCodec.format(high));
			modified = true;
			
		}
		
		// compare category
		if (category != null && !category.equals(source.category)) {
			
			bufRecord.append(SEP_DATA);
			bufRecord.append(CODE_BASE);
			bufRecord.append(category);
			modified = true;
			
		}
		
		// compare low
		if (low != source.low) {
			
			bufRecord.append(SEP_DATA);
			bufRecord.append(CODE_PRICE);
			bufRecord.append(NumberCodec.format(low));
			modified = true;
			
		}	
		
		if (lowerBound != source.lowerBound) {
			
			bufRecord.append(SEP_DATA);
			bufRecord.append(CODE_LOW);
			bufRecord.append(NumberCodec.format(lowerBound));
			modified = true;
			
		}
		
		if (upperBound != source.upperBound) {
			
			bufRecord.append(SEP_DATA);
			bufRecord.append(CODE_MID);
			bufRecord.append(NumberCodec.format(upperBound));
			modified = true;
			
		}
		
		if (floor != source.floor) {
			
			bufRecord.append(SEP_DATA);
			bufRecord.append(CODE_OVERRIDE);
			bufRecord.append(NumberCodec.format(floor));
			modified = true;
			
		}
		
		if (ceiling != source.ceiling) {
			
			bufRecord.append(SEP_DATA);
			bufRecord.append(CODE_NONE);
			bufRecord.append(NumberCodec.format(ceiling));
			modified = true;
			
		}
		
		// compare total
		if (total != source.total) {
			
			bufRecord.append(SEP_DATA);
			bufRecord.append(CODE_CLOSE);
			bufRecord.append(NumberCodec.format(total));
			modified = true;
			
		}
		
		// compare count
		if (count != source.count) {
			
			bufRecord.append(SEP_DATA);
			bufRecord.append(CODE_DELTA);
			bufRecord.append(NumberCodec.format((double) count));
			modified = true;
			
		}
		
		// compare notes; a note alone does not mark the record modified
		if (note != null && !note.equals(source.note)) {
			
			bufRecord.append(SEP_DATA);
			bufRecord.append(CODE_END);
			bufRecord.append(note);
		}	
		
		// compare and append spread; a spread alone does not mark the record modified
		if (spread != source.spread) {
			bufRecord.append(SEP_DATA);
			bufRecord.append(CODE_SPREAD);
			bufRecord.append(NumberCodec.format(spread));
		}	
		
		// compare and append volume
		if (volume != source.volume) {
			
			bufRecord.append(SEP_DATA);
			bufRecord.append(CODE_QUANTITY);
			bufRecord.append(NumberCodec.format(volume));
			modified = true;
			
		}
		
		return ((modified) ? bufRecord.toString() : null);
	}
	
	public void reset() {
		
		open = 0f;
		high = 0f;
		low = 0f;
		ceiling = Float.POSITIVE_INFINITY;
		floor = Float.POSITIVE_INFINITY;
		lowerBound = 0f;
		upperBound = 0f;
		volume = 0f;
		count = 0;
		total = 0d;
		note = null;

		parsed = true;
	}
	
	public void clearMetrics() {
		
		high = 0f;
		ceiling = 0f;
		floor = 0f;
		lowerBound = 0f;
		upperBound = 0f;
		count = 0;
		total = 0d;
		note = null;
		
		parsed = true;
	}
	
	private final char messageId(String message) throws Exception {

		if (message == null) {
			throw new Exception();
		}
		
		return message.charAt(0);
	}
	
	public void parseLegacy(String[] tokens) {
		
		char header;
		int indexer = 3;
	
		try {
			header = messageId(tokens[indexer]);
			
			if (header == 'A') {
				header = messageId(tokens[++indexer]);
			}
			
			if (header == 'B') {
				header = messageId(tokens[++indexer]);
			}
			
			if (header == 'C') {
				open = Float.parseFloat(tokens[indexer].substring(1));
				header = messageId(tokens[++indexer]);
			}
			
			if (header == 'D') {
				lowerBound = Float.parseFloat(tokens[indexer].substring(1));
				header = messageId(tokens[++indexer]);
			}
			
			if (header == 'E') {
				upperBound = Float.parseFloat(tokens[indexer].substring(1));
				header = messageId(tokens[++indexer]);
			}
			
			if (header == 'F') {
				ceiling = Float.parseFloat(tokens[indexer].substring(1));
				header = messageId(tokens[++indexer]);
			}
			
			if (header == 'G') {
				high = Float.parseFloat(tokens[indexer].substring(1));
				header = messageId(tokens[++indexer]);
			}
			
			if (header == 'H') {
				floor = Float.parseFloat(tokens[indexer].substring(1));
				header = messageId(tokens[++indexer]);
			}
			
			if (header == 'I') {
				low = Float.parseFloat(tokens[indexer].substring(1));
				header = messageId(tokens[++indexer]);
			}
			
			if (header == 'J') {
				count = (int) ValueCodec.parseScaledLong(tokens[indexer]);
				header = messageId(tokens[++indexer]);
			}
			
			if (header == 'K') {
				this.note = tokens[indexer].substring(1);
				header =  messageId(tokens[indexer]);
			}
			
			if (header == 'L') {
				header = messageId(tokens[++indexer]);
			}
			
			if (header == 'M') {
				header = messageId(tokens[++indexer]);
			}
			
			if (header == 'N') {
				header = messageId(tokens[++indexer]);
			}
			
			if (header == 'O') {
				header = messageId(tokens[++indexer]);
			}
			
			if (header == 'P') {
				header = messageId(tokens[++indexer]);
			}
		} catch (Exception e) {
			// running past the last token ends parsing
		}
		
		parsed = true;
	}
	
	public float getOpen() { 
		return open / divisor;
	}
	
	public float getHigh() {
		return high / divisor;
	}
	
	public float getLow() {
		return low / divisor;
	}
	
	public float getCeiling() {
		return ceiling / divisor;
	}
	
	public float getFloor() {
		return floor / divisor;
	}
	
	public float getLowerBound() {
		return lowerBound / divisor;
	}
	
	public float getUpperBound() {
		return upperBound / divisor;
	}
	
	public double getTotal() {
		return total / divisor;
	}
	
	public float getSpread() {
		return spread / divisor;
	}
	
	public float getVolume() {
		return volume / divisor;
	}
}
