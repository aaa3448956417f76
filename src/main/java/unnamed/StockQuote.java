package unnamed;

import com.pelrivo.regional.listener.sne.SNEDepthAnalyzer;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class StockQuote implements Serializable, Cloneable {
	private int sellSortOrder = 1;
	private int buySortOrder = -1;
	private boolean sortDescending = false;

	private static final long serialVersionUID = 751362480007L;

	public String name = null;
	public String shortName = null;
	public String symbol = null;
	public String group = null;
	public String market = null;

	public byte status = 0;

	public int scale = 1;
	public String session = null;

	public double price = -1;
	public long volume = -1;
	public String note = null;

	public float lastPrice = -1;
	public int tradeCount = -1;
	public char trend = 'N';
	public int quantity = -1;
	public float averagePrice = -1;
	public float highPrice = -1;
	public String tag = null;
	public float bestBid = -1;
	public float bestAsk = -1;

	public float change = Float.POSITIVE_INFINITY;
	public float changePercent = Float.POSITIVE_INFINITY;
	public float previousClose = -1;
	public float dayLow = -1;
	public float dayHigh = -1;
	public float turnover = -1;
	public int lotSize = -1;

	public float vwap = -1;
	public float bidVolume = -1;
	public float weight = -1;

	public float highestBid = -1;
	public float lowestAsk = -1;
	public float openPrice = -1;
	public float closePrice = -1;
	public float bidValue = -1;
	public float askValue = -1;
	public long totalVolume = -1;
	public int dealCount = -1;
	public int openInterest = -1;
	public float settlementPrice = -1;
	public float lastSettlement = -1;
	public String type = null;
	public float ratio = -1;
	public String label = null;
	public float extraRatio = -1;
	public String category = null;
	public float averageBid = -1;
	public int sequence = -1;
	public float bookValue = -1;
	public int depthLevel = -1;
	public String code = null;

	public int bidDealCount = -1;
	public byte flag = 0;
	public int bidDepth = -1;
	public String bidText = null;
	public String askText = null;
	public int sideFlag = -1;

	public int extraCount = -1;
	public float minPrice = Float.POSITIVE_INFINITY;
	public float maxPrice = Float.POSITIVE_INFINITY;

	public List<SlotState> topBids = Collections
			.synchronizedList(new LinkedList<SlotState>());
	public List<SlotState> topAsks = Collections
			.synchronizedList(new LinkedList<SlotState>());
	public List<SlotState> bidLevels = Collections
			.synchronizedList(new LinkedList<SlotState>());
	public List<SlotState> askLevels = Collections
			.synchronizedList(new LinkedList<SlotState>());
	public List<SlotState> bidBook = Collections
			.synchronizedList(new LinkedList<SlotState>());
	public List<SlotState> askBook = Collections
			.synchronizedList(new LinkedList<SlotState>());
	public List<SlotState> bidSecondary = Collections
			.synchronizedList(new LinkedList<SlotState>());
	public List<SlotState> askSecondary = Collections
			.synchronizedList(new LinkedList<SlotState>());

	// price band, stored under key 0.0
	public Map<Double, ScoreRecord> cashFlows = Collections
			.synchronizedMap(new HashMap<Double, ScoreRecord>());

	public char bookTrend = 'N';
	public int bidCount = -1;
	public int askCount = -1;
	public int bidQuantity = -1;
	public int askQuantity = -1;
	public float bidAskRatio = -1;
	public float bidTurnover = -1;
	public float askTurnover = -1;
	public float bidVwap = -1;
	public float askVwap = -1;
	public int bidOrders = -1;
	public int askOrders = -1;

	public float priceA = -1;
	public float priceB = -1;
	public float priceC = -1;
	public float priceD = -1;

	public int pendingCount, pendingTotal;
	public boolean isSnapshot = false;
	public boolean isDelayed = false;
	public int updateCount = 0;
	public int errorCount = 0;
	public byte level = 0;

	public String comment = null;
	public String memo = null;
	public float ytdChange = -1;
	public int limitCount = -1;
	public float limitPrice = -1;

	public String bidNote = null;
	public float bidNotePrice = -1;
	public float askNotePrice = -1;
	public float bidNoteValue = -1;
	public float bidNoteRate = -1;
	public float askNoteRate = -1;
	public String tagText = null;
	public String tagBid = null;
	public String tagAsk = null;
	public String tagName = null;
	public float noteA = -1;
	public float noteB = -1;
	public float noteC = -1;
	public float noteD = -1;
	public long noteLong = -1;
	public float noteE = -1;
	public float noteF = -1;
	public long noteLong2 = -1;
	public double noteDouble = -1;

	public double cashIn = 0;
	public double cashOut = 0;
	public double cashNet = 0;

	public static final char CODE_B = 'B'; // session
	public static final char CODE_C = 'C'; // price
	public static final char CODE_D = 'D'; // volume
	public static final char CODE_E = 'E'; // note
	public static final char CODE_F = 'F'; // last price
	public static final char CODE_G = 'G'; // trade count
	public static final char CODE_H = 'H'; // trend
	public static final char CODE_I = 'I'; // quantity
	public static final char CODE_J = 'J'; // tag
	public static final char CODE_K = 'K'; // high price
	public static final char CODE_L = 'L'; // best bid
	public static final char CODE_M = 'M'; // best ask
	public static final char CODE_N = 'N'; // change
	public static final char CODE_O = 'O'; // percent change
	public static final char CODE_P = 'P'; // previous close
	public static final char CODE_Q = 'Q'; // high
	public static final char CODE_R = 'R'; // low
	public static final char CODE_S = 'S'; // turnover
	public static final char CODE_T = 'T'; // lot size
	public static final char CODE_U = 'U'; // bid volume
	public static final char CODE_V = 'V'; // vwap
	public static final char CODE_W = 'W'; // high bid
	public static final char CODE_X = 'X';
	public static final char CODE_Y = 'Y'; // low ask
	public static final char CODE_Z = 'Z';

	public static final char CODE_LOWER_A = 'a';
	public static final char CODE_LOWER_B = 'b';
	public static final char CODE_LOWER_C = 'c';
	public static final char CODE_LOWER_D = 'd';
	public static final char CODE_LOWER_E = 'e';
	public static final char CODE_LOWER_F = 'f';
	public static final char CODE_LOWER_G = 'g';
	public static final char CODE_LOWER_H = 'h';
	public static final char CODE_LOWER_I = 'i';
	public static final char CODE_LOWER_J = 'j';
	public static final char CODE_LOWER_K = 'k';
	public static final char CODE_LOWER_L = 'l';
	public static final char CODE_LOWER_M = 'm';
	public static final char CODE_LOWER_N = 'n';
	public static final char CODE_LOWER_O = 'o';
	public static final char CODE_LOWER_P = 'p';
	public static final char CODE_LOWER_Q = 'q';
	public static final char CODE_LOWER_R = 'r';
	public static final char CODE_LOWER_S = 's';
	public static final char CODE_LOWER_T = 't';
	public static final char CODE_LOWER_U = 'u';
	public static final char CODE_LOWER_V = 'v';
	public static final char CODE_LOWER_W = 'w';
	public static final char CODE_LOWER_X = 'x';
	public static final char CODE_LOWER_Y = 'y';
	public static final char CODE_LOWER_Z = 'z';

	public static final char CODE_DIGIT_0 = '0';
	public static final char CODE_DIGIT_1 = '1';
	public static final char CODE_DIGIT_2 = '2';
	public static final char CODE_DIGIT_3 = '3';
	public static final char CODE_DIGIT_4 = '4';
	public static final char CODE_DIGIT_5 = '5';
	public static final char CODE_DIGIT_6 = '6';
	public static final char CODE_DIGIT_7 = '7';
	public static final char CODE_DIGIT_8 = '8';
	public static final char CODE_DIGIT_9 = '9';

	public static final char CODE_COLON = ':';
	public static final char CODE_SEMICOLON = ';';
	public static final char CODE_LESS = '<';
	public static final char CODE_EQUALS = '=';
	public static final char CODE_GREATER = '>';
	public static final char CODE_HASH = '#';
	public static final char CODE_TILDE = '~';
	public static final char CODE_DOLLAR = '$';
	public static final char CODE_PERCENT = '%';
	public static final char CODE_AMP = '&';
	public static final char CODE_STAR = '*';
	public static final char CODE_QUESTION = '?';

	public static final char CODE_LPAREN = '(';
	public static final char CODE_DOT = '.';
	public static final char CODE_LBRACE = '{';
	public static final char CODE_RPAREN = ')';
	public static final char CODE_CARET = '^';
	public static final char CODE_BANG = '!';

	public static final char CODE_COMMA = ',';
	public static final char CODE_APOS = '\'';
	public static final char CODE_SLASH = '/';
	public static final char CODE_AT = '@';
	public static final char CODE_BACKSLASH = '\\';

	public static final char CODE_RBRACE = '}';
	public static final char CODE_LBRACKET = '[';
	public static final char CODE_RBRACKET = ']';
	public static final char CODE_QUESTION_2 = '?';
	public static final char CODE_BACKTICK = '`';

	public static final char CODE_AT_2 = '@';
	public static final char CODE_HASH_2 = '#';
	public static final char CODE_B_2 = 'B';
	public static final char CODE_F_2 = 'F';
	public static final char CODE_LOWER_B_2 = 'b';

	public static final char CODE_LOWER_A_2 = 'a';
	public static final char CODE_LOWER_C_2 = 'c';
	public static final char CODE_LOWER_D_2 = 'd';
	public static final char CODE_LOWER_E_2 = 'e';
	public static final char CODE_LOWER_F_2 = 'f';

	public static final char CODE_LOWER_G_2 = 'g';
	public static final char CODE_LOWER_H_2 = 'h';

	public static final char CODE_LBRACKET_2 = '[';
	public static final char CODE_RBRACKET_2 = ']';

	public static final char CODE_A = 'A'; // bid text
	public static final char CODE_B_3 = 'B'; // ask text

	public boolean needsRecalc = false;
	public boolean needsRebuildBids = false;
	public boolean needsRebuildAsks = false;
	public boolean needsRebuildBook = false;
	public boolean needsReset = false;
	public boolean needsSave = false;
	public boolean needsTrimBids = false;
	public boolean priceChanged = false;
	public boolean depthChanged = false;

	private static final String FIELD_SEPARATOR = ",";
	private static final String PAIR_SEPARATOR = "|";

	// sub-codes of the bounds field ('}')
	public static final char CODE_BOUNDS = '}';
	public static final char CODE_CASH_IN = 'a';
	public static final char CODE_CASH_OUT = 'b';
	public static final char CODE_CASH_NET = 'c';
	public static final char CODE_MIN_PRICE = 'p';
	public static final char CODE_MAX_PRICE = 'q';

	public StockQuote() {
		super();
	}

	public StockQuote(int s) {
		scale = s;
	}

	public StockQuote(String symbol, String group, String name, int scale) {
		this.symbol = symbol;
		this.group = group;
		this.name = name;
		this.scale = scale;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Applies the encoded fields of the given command to this quote.
	 * 
	 * @param cmd
	 * @param fields
	 */
	public void applyFields(int cmd, String[] fields) throws Exception {
		if (fields == null)
			return;
		SlotState level1 = null, level2 = null;
		List list = null, list1 = null;
		int index = 0;
		try {
			if (cmd == 3) {
				for (int i = 0; i < fields.length; i++) {
					if (fields[i] != null && fields[i].length() > 1) {
						switch (fields[i].charAt(0)) {
						case CODE_HASH:
							code = fields[i].substring(1);
							break;
						case CODE_DOLLAR:
							limitPrice = (float) NumberCodec.parseDouble(fields[i]
									.substring(1));
							break;
						case CODE_PERCENT:
							memo = fields[i].substring(1);
							break;
						case CODE_AMP:
							ytdChange = (float) NumberCodec.parseDouble(fields[i]
									.substring(1));
							break;
						case CODE_STAR:
							comment = fields[i].substring(1);
							break;
						case CODE_DIGIT_0:
							priceA = (float) NumberCodec.parseDouble(fields[i]
									.substring(1));
							break;
						case CODE_DIGIT_1:
							priceB = (float) NumberCodec.parseDouble(fields[i]
									.substring(1));
							break;
						case CODE_DIGIT_2:
							priceC = (float) NumberCodec.parseDouble(fields[i]
									.substring(1));
							break;
						case CODE_DIGIT_3:
							priceD = (float) NumberCodec.parseDouble(fields[i]
									.substring(1));
							break;
						case CODE_QUESTION:
							limitCount = (int) NumberCodec.parseLong(fields[i]
									.substring(1));
							break;
						case CODE_AT:
							closePrice = (float) NumberCodec.parseDouble(fields[i]
									.substring(1));
							break;
						case CODE_B:
							session = fields[i].substring(1);
							break;
						case CODE_C:
							price = NumberCodec.parseDouble(fields[i]
									.substring(1));
							break;
						case CODE_D:
							volume = NumberCodec.parseLong(fields[i]
									.substring(1));
							break;
						case CODE_E:
							note = fields[i].substring(1);
							break;
						case CODE_F:
							lastPrice = (float) NumberCodec.parseDouble(fields[i]
									.substring(1));
							break;
						case CODE_G:
							tradeCount = (int) NumberCodec.parseLong(fields[i]
									.substring(1));
							break;
						case CODE_H:
							trend = fields[i].charAt(1);
							break;
						case CODE_I:
							quantity = (int) NumberCodec.parseLong(fields[i]
									.substring(1));
							break;
						case CODE_J:
							tag = fields[i].substring(1);
							break;
						case CODE_K:
							highPrice = (float) NumberCodec.parseDouble(fields[i]
									.substring(1));
							break;
						case CODE_L:
							bestBid = (float) NumberCodec.parseDouble(fields[i]
									.substring(1));
							break;
						case CODE_M:
							bestAsk = (float) NumberCodec.parseDouble(fields[i]
									.substring(1));
							break;
						case CODE_N:
							change = (float) NumberCodec.parseDouble(fields[i]
									.substring(1));
							break;
						case CODE_O:
							changePercent = (float) NumberCodec
									.parseDouble(fields[i].substring(1));
							break;
						case CODE_P:
							previousClose = (float) NumberCodec
									.parseDouble(fields[i].substring(1));
							break;
						case CODE_Q:
							dayHigh = (float) NumberCodec.parseDouble(fields[i]
									.substring(1));
							break;
						case CODE_R:
							dayLow = (float) NumberCodec.parseDouble(fields[i]
									.substring(1));
							break;
						case CODE_S:
							turnover = (float) NumberCodec.parseDouble(fields[i]
									.substring(1));
							break;
						case CODE_T:
							lotSize = (int) NumberCodec.parseLong(fields[i]
									.substring(1));
							break;
						case CODE_U:
							bidVolume = (float) NumberCodec.parseDouble(fields[i]
									.substring(1));
							break;
						case CODE_V:
							vwap = (float) NumberCodec.parseDouble(fields[i]
									.substring(1));
							break;
						case CODE_W:
							highestBid = (float) NumberCodec.parseDouble(fields[i]
									.substring(1));
							break;
						case CODE_Y:
							lowestAsk = (float) NumberCodec.parseDouble(fields[i]
									.substring(1));
							break;

						// Price Bands
						case CODE_LBRACKET: {
							String v[] = fields[i].substring(1).split(
									"[" + FIELD_SEPARATOR + "]");
							ScoreRecord b = (ScoreRecord) ((Map) cashFlows).get(0.0);
							for (int z = 0; z < v.length; z++) {
								try {
									String s = v[z];
									// an empty slot is a value left unchanged
									if (s.length() == 0)
										continue;
									switch (z) {
									case 0: {
										int priceBandCount = -1;
										try {
											priceBandCount = (int) NumberCodec
													.parseLong(s);
										} catch (Exception e) {
										}

										if (priceBandCount > 0) {
											if (b == null) {
												b = new ScoreRecord();
												b.reset();
											}
											b.count = priceBandCount;
										} else
											z = z + 2;
										break;
									}
									case 1:
										b.timestamp = NumberCodec.parseLong(s);
										break;
									case 2:
										b.ratio = NumberCodec.parseDouble(s);
										break;
									case 3: {
										int priceBandTradeCount = -1;
										try {
											priceBandTradeCount = (int) NumberCodec
													.parseLong(s);
										} catch (Exception e) {
										}

										if (priceBandTradeCount > 0) {
											if (b == null) {
												b = new ScoreRecord();
												b.reset();
											}
											b.level = priceBandTradeCount;
										} else
											z = z + 2;
										break;
									}
									case 4:
										b.duration = NumberCodec.parseLong(s);
										break;
									case 5:
										b.weight = NumberCodec.parseDouble(s);
										break;
									}
								} catch (Exception ex) {
									ex.printStackTrace();
									LogManager
											.logServer("<Stock> PF : Error "
													+ ex.getMessage());
								}
							}

							if (b != null) {
								b.score = 0.0;
								((Map) cashFlows).put(0.0, b);
							}

							break;
						}

						case CODE_RBRACKET: {
							StringTokenizer st = new StringTokenizer(
									fields[i].substring(1), FIELD_SEPARATOR);
							String k;
							int category;
							try {
								while (st.hasMoreTokens()) {
									k = st.nextToken();
									// entries are "<category>|<value>[|<value>]"
									if (k != null && k.indexOf(PAIR_SEPARATOR) != -1) {
										String subTokens[] = k.split("[|]");
										category = Integer
												.parseInt(subTokens[0]);
										k = subTokens[1];
										switch (category) {
										case 1:
											try {
												bidDealCount = Integer
														.parseInt(k);
											} catch (Exception e) {
											}
											break;
										case 2:
											try {
												bidDepth = Integer.parseInt(k);
											} catch (Exception e) {
											}
											break;
										case 3:
											try {
												bidText = k;
											} catch (Exception e) {
											}
											try {
												askText = subTokens[2];
											} catch (Exception e) {
											}
											break;
										case 4:
											try {
												sideFlag = Integer.parseInt(k);
											} catch (Exception e) {
											}
											break;
										case 5:
											try {
												extraCount = Integer
														.parseInt(k);
											} catch (Exception e) {
											}
											break;
										case 6:
											try {
												flag = Byte.parseByte(k);
											} catch (Exception e) {
											}
											break;
										}
									}

								}
							} catch (NumberFormatException ex) {
								ex.printStackTrace();
							}

							break;
						}

						case CODE_BACKTICK:
							dealCount = (int) NumberCodec.parseLong(fields[i]
									.substring(1));
							break;
						// status 2 reuses several codes for an alternate field set
						case CODE_LOWER_A:
							if (status == 2) {
								bidNote = fields[i].substring(1);
							} else
								openPrice = (float) NumberCodec
										.parseDouble(fields[i].substring(1));
							break;
						case CODE_LOWER_B:
							bidValue = (float) NumberCodec.parseDouble(fields[i]
									.substring(1));
							break;
						case CODE_LOWER_C:
							if (status == 2) {
								bidNotePrice = (float) NumberCodec
										.parseDouble(fields[i].substring(1));
							} else
								askValue = (float) NumberCodec
										.parseDouble(fields[i].substring(1));
							break;
						case CODE_LOWER_D:
							settlementPrice = (float) NumberCodec
									.parseDouble(fields[i].substring(1));
							break;
						case CODE_LOWER_E:
							if (status == 2) {
								bidNoteValue = (float) NumberCodec
										.parseDouble(fields[i].substring(1));
							} else
								totalVolume = NumberCodec.parseLong(fields[i]
										.substring(1));
							break;
						case CODE_LOWER_F:
							if (status == 2) {
								bidNoteRate = (float) NumberCodec
										.parseDouble(fields[i].substring(1));
							} else
								openInterest = (int) NumberCodec.parseLong(fields[i]
										.substring(1));
							break;
						case CODE_LOWER_G:
							if (status == 2) {
								askNoteRate = (float) NumberCodec
										.parseDouble(fields[i].substring(1));
							} else
								lastSettlement = (float) NumberCodec
										.parseDouble(fields[i].substring(1));
							break;
						case CODE_LOWER_H:
							if (status == 2) {
								tagText = fields[i].substring(1);
							} else
								type = fields[i].substring(1);
							break;
						case CODE_LOWER_I:
							ratio = (float) NumberCodec.parseDouble(fields[i]
									.substring(1));
							break;
						case CODE_LOWER_J:
							label = fields[i].substring(1);
							break;
						case CODE_LOWER_K:
							extraRatio = (float) NumberCodec.parseDouble(fields[i]
									.substring(1));
							break;
						case CODE_LOWER_L:
							category = fields[i].substring(1);
							break;
						case CODE_LOWER_M:
							if (status == 2) {
								askNotePrice = (float) NumberCodec
										.parseDouble(fields[i].substring(1));
							} else
								averageBid = (float) NumberCodec
										.parseDouble(fields[i].substring(1));
							break;
						case CODE_LOWER_N:
							if (status == 2) {
								tagBid = fields[i].substring(1);
							} else
								sequence = (int) NumberCodec.parseLong(fields[i]
										.substring(1));
							break;
						case CODE_LOWER_O:
							if (status == 2) {
								tagAsk = fields[i].substring(1);
							} else
								bookValue = (float) NumberCodec
										.parseDouble(fields[i].substring(1));
							break;
						case CODE_LOWER_P:
							if (status == 2) {
								tagName = fields[i].substring(1);
							} else
								depthLevel = (int) NumberCodec.parseLong(fields[i]
										.substring(1));
							break;
						case CODE_LOWER_Q:
							if (status == 2) {
								noteA = (float) NumberCodec
										.parseDouble(fields[i].substring(1));
							} else
								askCount = (int) NumberCodec.parseLong(fields[i]
										.substring(1));
							break;
						case CODE_LOWER_R:
							if (status == 2) {
								noteB = (float) NumberCodec
										.parseDouble(fields[i].substring(1));
							} else
								bidCount = (int) NumberCodec.parseLong(fields[i]
										.substring(1));
							break;
						case CODE_LOWER_S:
							if (status == 2) {
								noteC = (float) NumberCodec
										.parseDouble(fields[i].substring(1));
							} else
								bidQuantity = (int) NumberCodec.parseLong(fields[i]
										.substring(1));
							break;
						case CODE_LOWER_T:
							if (status == 2) {
								noteD = (float) NumberCodec
										.parseDouble(fields[i].substring(1));
							} else
								askQuantity = (int) NumberCodec.parseLong(fields[i]
										.substring(1));
							break;
						case CODE_LOWER_U:
							if (status == 2) {
								noteLong = NumberCodec.parseLong(fields[i]
										.substring(1));
							} else
								bidTurnover = (float) NumberCodec
										.parseDouble(fields[i].substring(1));
							break;
						case CODE_LOWER_V:
							if (status == 2) {
								noteE = (float) NumberCodec
										.parseDouble(fields[i].substring(1));
							} else
								askTurnover = (float) NumberCodec
										.parseDouble(fields[i].substring(1));
							break;
						case CODE_LOWER_W:
							if (status == 2) {
								noteF = (float) NumberCodec
										.parseDouble(fields[i].substring(1));
							} else
								bidVwap = (float) NumberCodec
										.parseDouble(fields[i].substring(1));
							break;
						case CODE_LOWER_X:
							if (status == 2) {
								noteLong2 = NumberCodec.parseLong(fields[i]
										.substring(1));
							} else
								askVwap = (float) NumberCodec
										.parseDouble(fields[i].substring(1));
							break;
						case CODE_LOWER_Y:
							if (status == 2) {
								noteDouble = NumberCodec.parseDouble(fields[i]
										.substring(1));
							} else
								bidOrders = (int) NumberCodec.parseLong(fields[i]
										.substring(1));
							break;
						case CODE_LOWER_Z:
							askOrders = (int) NumberCodec.parseLong(fields[i]
									.substring(1));
							break;
						case CODE_BOUNDS: {
							String v1[] = fields[i].substring(1).split("\u0018");

							try {
								for (int z = 0; z < v1.length; z++) {
									if (v1[z] == null || v1[z].length() <= 1)
										continue;
									switch (v1[z].charAt(0)) {
									case CODE_CASH_IN:
										cashIn = NumberCodec
												.parseDouble(v1[z].substring(1));
										break;
									case CODE_CASH_OUT:
										cashOut = NumberCodec.parseDouble(v1[z]
												.substring(1));
										break;
									case CODE_CASH_NET:
										cashNet = NumberCodec.parseDouble(v1[z]
												.substring(1));
										break;
									case CODE_MIN_PRICE:
										minPrice = (float) NumberCodec
												.parseDouble(v1[z].substring(1));
										break;
									case CODE_MAX_PRICE:
										maxPrice = (float) NumberCodec
												.parseDouble(v1[z].substring(1));
										break;
									}
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							break;
						}
						case CODE_TILDE:
							weight = (float) NumberCodec.parseDouble(fields[i]
									.substring(1));
							break;
						}
					}
				}
			} else {
				// Extract Bid/Ask depth
				for (int i = 0; i < fields.length; i++) {
					if (fields[i] != null && fields[i].length() > 1) {
						switch (fields[i].charAt(0)) {

						case CODE_BANG:
							if (level2 != null)
								level2.offset = NumberCodec.parseLong(fields[i]
										.substring(1));
							break;

						case CODE_APOS:
							if (level1 != null)
								level1.limit = NumberCodec.parseInt(fields[i].substring(1));
							break;

						case CODE_LPAREN:
							if (level2 != null)
								level2.startTime = NumberCodec
										.parseLong(fields[i].substring(1));
							break;

						case CODE_RPAREN:
							if (level2 != null)
								level2.index = NumberCodec.parseInt(fields[i].substring(1));
							break;

						case CODE_COMMA:
							if (level1 != null)
								level1.index = NumberCodec.parseInt(fields[i].substring(1));
							break;

						case CODE_DOT:
							if (level1 != null)
								level1.startTime = NumberCodec.parseLong(fields[i]
										.substring(1));
							break;

						case CODE_SLASH:
							if (level1 != null)
								level1.offset = NumberCodec.parseLong(fields[i]
										.substring(1));
							break;

						case CODE_DIGIT_4:
							// row index: select (and grow if needed) the level on both sides
							index = NumberCodec.parseInt(fields[i].substring(1));
							if (index < 0 || index >= maxDepthRows(cmd)) {
								level1 = null;
								level2 = null;
								break;
							}
							if (cmd == 9)
								list = bidBook;
							else if (cmd == 21)
								list = bidSecondary;
							else if (cmd == 8)
								list = bidLevels;
							else if (cmd == 7)
								list = topBids;

							if (list != null) {
								if (list.size() < index + 1) {
									for (int j = index; j < index + 1; j++) {
										list.add(new SlotState());
									}
								}
								while (true) {
									try {
										level1 = (SlotState) list.get(index);
										break;
									} catch (Exception ex) {
										if (list.size() < index + 1) {
											for (int j = index; j < index + 1; j++) {
												list.add(new SlotState());
											}
										}
									}
								}

							} else
								level1 = null;

							if (cmd == 9)
								list1 = this.askBook;
							else if (cmd == 21)
								list1 = this.askSecondary;
							else if (cmd == 8)
								list1 = this.askLevels;
							else if (cmd == 7)
								list1 = this.topAsks;

							if (list1 != null) {
								if (list1.size() < index + 1) {
									for (int j = index; j < index + 1; j++) {
										list1.add(new SlotState());
									}
								}
								while (true) {
									try {
										level2 = (SlotState) list1.get(index);
										break;
									} catch (Exception ex) {
										if (list1.size() < index + 1) {
											for (int j = index; j < index + 1; j++) {
												list1.add(new SlotState());
											}
										}
									}
								}

							} else
								level2 = null;
							break;
						case CODE_DIGIT_5:
							if (level2 != null)
								level2.scale = (float) NumberCodec
										.parseDouble(fields[i].substring(1));
							break;
						case CODE_DIGIT_6:
							if (level1 != null)
								level1.scale = (float) NumberCodec
										.parseDouble(fields[i].substring(1));
							break;
						case CODE_DIGIT_7:
							if (level2 != null)
								level2.scale = (float) NumberCodec
										.parseDouble(fields[i].substring(1));
							if (level1 != null)
								level1.scale = (float) NumberCodec
										.parseDouble(fields[i].substring(1));
							break;

						case CODE_DIGIT_8:
							if (level2 != null)
								level2.kind = (int) NumberCodec.parseLong(fields[i]
										.substring(1));
							break;
						case CODE_DIGIT_9:
							if (level1 != null)
								level1.kind = (int) NumberCodec.parseLong(fields[i]
										.substring(1));
							break;
						case CODE_COLON:
							if (level2 != null)
								level2.kind = (int) NumberCodec.parseLong(fields[i]
										.substring(1));
							if (level1 != null)
								level1.kind = (int) NumberCodec.parseLong(fields[i]
										.substring(1));

							break;

						case CODE_SEMICOLON:
							if (level2 != null)
								level2.flags = NumberCodec.parseInt(fields[i].substring(1));
							break;

						case CODE_LESS:
							if (level1 != null)
								level1.flags = NumberCodec.parseInt(fields[i].substring(1));
							break;

						case CODE_EQUALS:
							if (level2 != null)
								level2.flags = NumberCodec.parseInt(fields[i].substring(1));
							if (level1 != null)
								level1.flags = NumberCodec.parseInt(fields[i].substring(1));

							break;

						case CODE_QUESTION:
							if (level2 != null)
								level2.slot = NumberCodec.parseInt(fields[i].substring(1));

							if (level1 != null)
								level1.slot = NumberCodec.parseInt(fields[i].substring(1));

							break;

						case CODE_AT:
							if (level2 != null)
								level2.slot = NumberCodec.parseInt(fields[i].substring(1));
							break;

						case CODE_LBRACKET:
							if (level2 != null)
								level2.limit = NumberCodec.parseInt(fields[i].substring(1));
							if (level1 != null)
								level1.limit = NumberCodec.parseInt(fields[i].substring(1));

							break;

						case CODE_BACKSLASH:
							if (level1 != null)
								level1.slot = NumberCodec.parseInt(fields[i].substring(1));
							break;

						case CODE_RBRACKET:
							if (level2 != null)
								level2.offset = NumberCodec.parseLong(fields[i]
										.substring(1));

							if (level1 != null)
								level1.offset = NumberCodec.parseLong(fields[i]
										.substring(1));

							break;

						case CODE_CARET:
							if (level2 != null)
								level2.limit = NumberCodec.parseInt(fields[i].substring(1));
							break;

						case CODE_LBRACE:
							if (level2 != null)
								level2.startTime = NumberCodec
										.parseLong(fields[i].substring(1));
							if (level1 != null)
								level1.startTime = NumberCodec.parseLong(fields[i]
										.substring(1));

							break;

						case CODE_RBRACE:
							if (level2 != null)
								level2.index = NumberCodec.parseInt(fields[i].substring(1));
							if (level1 != null)
								level1.index = NumberCodec.parseInt(fields[i].substring(1));

							break;

						}
					}
				} // end for
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (change == 0)
			changePercent = 0;

		if (minPrice == 0)
			maxPrice = 0;

		clipEmptyDepth(cmd);

		switch (cmd) {
		case 3:
			clampHighestBid();
			needsRecalc = true;
			break;
		case 7:
			needsRebuildBids = true;
			break;
		case 8:
			needsRebuildBook = true;
			break;
		case 9:
			needsRebuildAsks = true;
			break;
		case 21:
			needsTrimBids = true;
			break;
		}
	}

	// deltas for anything with a stock record
	public String encodeDelta(StockQuote stock, int type, boolean enc1, boolean enc2) {
		boolean isNew = (stock == null);
		boolean changed = false;
		StockQuote orig = stock;
		TextBuffer buffer = new TextBuffer();
		buffer.append(Short.valueOf((short) 2));
		buffer.append("\u0002");
		buffer.append(Integer.valueOf(type));
		buffer.append("\u001c");

		if (enc1) {
			buffer.append(Short.valueOf((short) 5));
			buffer.append("\u0002");
			buffer.append(symbol);
			buffer.append("\u001c");
			buffer.append(Short.valueOf((short) 1));
			buffer.append("\u0002");
			buffer.append(name);
			buffer.append("\u001c");
		} else if (isNew) {
			if (group != null) {
				buffer.append(Short.valueOf((short) 6));
				buffer.append("\u0002");
				buffer.append(group);
				buffer.append("\u001c");
			}

			buffer.append(Short.valueOf((short) 5));
			buffer.append("\u0002");
			buffer.append(symbol);
			buffer.append("\u001c");
			buffer.append(Short.valueOf((short) 1));
			buffer.append("\u0002");
			buffer.append(name);
			buffer.append("\u001c");
			buffer.append(Short.valueOf((short) 8));
			buffer.append("\u0002");
			buffer.append("1");
			buffer.append("\u001c");
		} else {
			if (group != null) {
				buffer.append(Short.valueOf((short) 6));
				buffer.append("\u0002");
				buffer.append(group);
				buffer.append("\u001c");
			} else {
				buffer.append(Short.valueOf((short) 5));
				buffer.append("\u0002");
				buffer.append(symbol);
				buffer.append("\u001c");
			}

			buffer.append(Short.valueOf((short) 1));
			buffer.append("\u0002");
			buffer.append(name);
			buffer.append("\u001c");
		}

		// Status
		buffer.append(Short.valueOf((short) 10));
		buffer.append("\u0002");
		buffer.append(Byte.valueOf(status));
		buffer.append("\u001c");

		if (scale != 1) {
			buffer.append(Short.valueOf((short) 11));
			buffer.append("\u0002");
			buffer.append(Integer.valueOf(scale));
			buffer.append("\u001c");
		}

		if (market != null) {
			buffer.append(Short.valueOf((short) 12));
			buffer.append("\u0002");
			buffer.append(market);
			buffer.append("\u001c");
		}

		buffer.append(Short.valueOf((short) 3));
		buffer.append("\u0002");

		if (orig == null)
			orig = new StockQuote();

		if (type == 3) {
			if (session != null && !session.equals(orig.session)) {
				buffer.append("\u0019");
				buffer.append(CODE_B);
				buffer.append(session);
				changed = true;
			}

			if (price != orig.price) {
				buffer.append("\u0019");
				buffer.append(CODE_C);
				buffer.append(NumberCodec.format(price));
				changed = true;
			}

			if (volume != orig.volume) {
				buffer.append("\u0019");
				buffer.append(CODE_D);
				buffer.append(NumberCodec.format((double) volume));
				changed = true;
			}

			if (note != null && !note.equals(orig.note)) {
				buffer.append("\u0019");
				buffer.append(CODE_E);
				buffer.append(note);
				changed = true;
			}
			if (lastPrice != orig.lastPrice) {
				buffer.append("\u0019");
				buffer.append(CODE_F);
				buffer.append(NumberCodec.format(lastPrice));
				changed = true;
			} else if (enc2) {
				if (lastPrice == -1) {
					buffer.append("\u0019");
					buffer.append(CODE_F);
					buffer.append(NumberCodec.format(0.0));
				} else {
					buffer.append("\u0019");
					buffer.append(CODE_F);
					buffer.append(NumberCodec.format(lastPrice));
				}
				changed = true;
			}
			if (tradeCount != orig.tradeCount) {
				buffer.append("\u0019");
				buffer.append(CODE_G);
				buffer.append(NumberCodec.format((double) tradeCount));
				changed = true;
			}
			if (trend != orig.trend) {
				buffer.append("\u0019");
				buffer.append(CODE_H);
				buffer.append(trend);
				changed = true;
			}
			if (quantity != orig.quantity) {
				buffer.append("\u0019");
				buffer.append(CODE_I);
				buffer.append(NumberCodec.format((double) quantity));
				changed = true;
			}
			if (tag != null && !tag.equals(orig.tag)) {
				buffer.append("\u0019");
				buffer.append(CODE_J);
				buffer.append(tag);
				changed = true;
			}
			if (highPrice != orig.highPrice) {
				buffer.append("\u0019");
				buffer.append(CODE_K);
				buffer.append(NumberCodec.format(highPrice));
				changed = true;
			}
			if (bestBid >= 0 && bestBid != orig.bestBid) {
				buffer.append("\u0019");
				buffer.append(CODE_L);
				buffer.append(NumberCodec.format(bestBid));
				changed = true;
			}

			if (bestAsk >= 0 && bestAsk != orig.bestAsk) {
				buffer.append("\u0019");
				buffer.append(CODE_M);
				buffer.append(NumberCodec.format(bestAsk));
				changed = true;
			}

			if (change != orig.change) {
				buffer.append("\u0019");
				buffer.append(CODE_N);
				buffer.append(NumberCodec.format(change));
				changed = true;
			}

			if (changePercent != orig.changePercent) {
				buffer.append("\u0019");
				buffer.append(CODE_O);
				buffer.append(NumberCodec.format(changePercent));
				changed = true;
			}
			if (previousClose != orig.previousClose) {
				buffer.append("\u0019");
				buffer.append(CODE_P);
				buffer.append(NumberCodec.format(previousClose));
				changed = true;
			}

			if (dayHigh != orig.dayHigh) {
				buffer.append("\u0019");
				buffer.append(CODE_Q);
				buffer.append(NumberCodec.format(dayHigh));
				changed = true;
			}

			if (dayLow >= 0 & dayLow != orig.dayLow) {
				buffer.append("\u0019");
				buffer.append(CODE_R);
				buffer.append(NumberCodec.format(dayLow));
				changed = true;
			}

			if (turnover != orig.turnover) {
				buffer.append("\u0019");
				buffer.append(CODE_S);
				buffer.append(NumberCodec.format(turnover));
				changed = true;
			}
			if (lotSize != orig.lotSize) {
				buffer.append("\u0019");
				buffer.append(CODE_T);
				buffer.append(NumberCodec.format((double) lotSize));
				changed = true;
			}
			if (bidVolume != orig.bidVolume) {
				buffer.append("\u0019");
				buffer.append(CODE_U);
				buffer.append(NumberCodec.format(bidVolume));
				changed = true;
			}

			if (weight != orig.weight) {
				buffer.append("\u0019");
				buffer.append(CODE_TILDE);
				buffer.append(NumberCodec.format(weight));
				changed = true;
			}

			if (vwap != orig.vwap) {
				buffer.append("\u0019");
				buffer.append(CODE_V);
				buffer.append(NumberCodec.format(vwap));
				changed = true;
			}

			if (highestBid != orig.highestBid) {
				buffer.append("\u0019");
				buffer.append(CODE_W);
				buffer.append(NumberCodec.format(highestBid));
				changed = true;
			}

			if (lowestAsk != orig.lowestAsk) {
				buffer.append("\u0019");
				buffer.append(CODE_Y);
				buffer.append(NumberCodec.format(lowestAsk));
				changed = true;
			}
			if (status == 2) {
				if (bidNote != null && !bidNote.equalsIgnoreCase(orig.bidNote)) {
					buffer.append("\u0019");
					buffer.append(CODE_LOWER_A);
					buffer.append(bidNote);
					changed = true;
				}
			} else if (openPrice != orig.openPrice) {
				buffer.append("\u0019");
				buffer.append(CODE_LOWER_A);
				buffer.append(NumberCodec.format(openPrice));
				changed = true;
			}
			if (bidValue != orig.bidValue) {
				buffer.append("\u0019");
				buffer.append(CODE_LOWER_B);
				buffer.append(NumberCodec.format(bidValue));
				changed = true;
			}
			if (status == 2) {
				if (bidNotePrice != orig.bidNotePrice) {
					buffer.append("\u0019");
					buffer.append(CODE_LOWER_C);
					buffer.append(NumberCodec.format(bidNotePrice));
					changed = true;
				}
			} else if (askValue != orig.askValue) {
				buffer.append("\u0019");
				buffer.append(CODE_LOWER_C);
				buffer.append(NumberCodec.format(askValue));
				changed = true;
			}
			if (settlementPrice != orig.settlementPrice) {
				buffer.append("\u0019");
				buffer.append(CODE_LOWER_D);
				buffer.append(NumberCodec.format(settlementPrice));
				changed = true;
			}

			if (status == 2) {
				if (bidNoteValue != orig.bidNoteValue) {
					buffer.append("\u0019");
					buffer.append(CODE_LOWER_E);
					buffer.append(NumberCodec.format(bidNoteValue));
					changed = true;
				}
			} else if (totalVolume != orig.totalVolume) {
				buffer.append("\u0019");
				buffer.append(CODE_LOWER_E);
				buffer.append(NumberCodec.format((double) totalVolume));
				changed = true;
			}
			if (dealCount != orig.dealCount) {
				buffer.append("\u0019");
				buffer.append(CODE_BACKTICK);
				buffer.append(NumberCodec.format((double) dealCount));
				changed = true;
			}

			if (status == 2) {
				if (bidNoteRate != orig.bidNoteRate) {
					buffer.append("\u0019");
					buffer.append(CODE_LOWER_F);
					buffer.append(NumberCodec.format(bidNoteRate));
					changed = true;
				}
			} else if (openInterest != orig.openInterest) {
				buffer.append("\u0019");
				buffer.append(CODE_LOWER_F);
				buffer.append(NumberCodec.format((double) openInterest));
				changed = true;
			}
			if (status == 2) {
				if (askNoteRate != orig.askNoteRate) {
					buffer.append("\u0019");
					buffer.append(CODE_LOWER_G);
					buffer.append(NumberCodec.format(askNoteRate));
					changed = true;
				}
			} else if (lastSettlement != orig.lastSettlement) {
				buffer.append("\u0019");
				buffer.append(CODE_LOWER_G);
				buffer.append(NumberCodec.format(lastSettlement));
				changed = true;
			}
			if (status == 2) {
				if (tagText != null
						&& !tagText.equalsIgnoreCase(orig.tagText)) {
					buffer.append("\u0019");
					buffer.append(CODE_LOWER_H);
					buffer.append(tagText);
					changed = true;
				}
			} else if (this.type != null && !this.type.equals(orig.type)) {
				buffer.append("\u0019");
				buffer.append(CODE_LOWER_H);
				buffer.append(this.type);
				changed = true;
			}
			if (ratio != orig.ratio) {
				buffer.append("\u0019");
				buffer.append(CODE_LOWER_I);
				buffer.append(NumberCodec.format(ratio));
				changed = true;
			}
			if (label != null && !label.equals(orig.label)) {
				buffer.append("\u0019");
				buffer.append(CODE_LOWER_J);
				buffer.append(label);
				changed = true;
			}

			if (extraRatio != orig.extraRatio) {
				buffer.append("\u0019");
				buffer.append(CODE_LOWER_K);
				buffer.append(NumberCodec.format(extraRatio));
				changed = true;
			}
			if (category != null && !category.equals(orig.category)) {
				buffer.append("\u0019");
				buffer.append(CODE_LOWER_L);
				buffer.append(category);
				changed = true;
			}

			if (status == 2) {
				if (askNotePrice != orig.askNotePrice) {
					buffer.append("\u0019");
					buffer.append(CODE_LOWER_M);
					buffer.append(NumberCodec.format(askNotePrice));
					changed = true;
				}
			} else if (averageBid != orig.averageBid) {
				buffer.append("\u0019");
				buffer.append(CODE_LOWER_M);
				buffer.append(NumberCodec.format(averageBid));
				changed = true;
			}
			if (status == 2) {
				if (tagBid != null && !tagBid.equals(orig.tagBid)) {
					buffer.append("\u0019");
					buffer.append(CODE_LOWER_N);
					buffer.append(tagBid);
					changed = true;
				}
			} else if (sequence != orig.sequence) {
				buffer.append("\u0019");
				buffer.append(CODE_LOWER_N);
				buffer.append(NumberCodec.format((double) sequence));
				changed = true;
			}
			if (status == 2) {
				if (tagAsk != null && !tagAsk.equals(orig.tagAsk)) {
					buffer.append("\u0019");
					buffer.append(CODE_LOWER_O);
					buffer.append(tagAsk);
					changed = true;
				}
			} else if (bookValue != orig.bookValue) {
				buffer.append("\u0019");
				buffer.append(CODE_LOWER_O);
				buffer.append(NumberCodec.format(bookValue));
				changed = true;
			}
			if (status == 2) {
				if (tagName != null && !tagName.equals(orig.tagName)) {
					buffer.append("\u0019");
					buffer.append(CODE_LOWER_P);
					buffer.append(tagName);
					changed = true;
				}
			} else if (depthLevel != orig.depthLevel) {
				buffer.append("\u0019");
				buffer.append(CODE_LOWER_P);
				buffer.append(NumberCodec.format((double) depthLevel));
				changed = true;
			}
			if (status == 2) {
				if (noteA != orig.noteA) {
					buffer.append("\u0019");
					buffer.append(CODE_LOWER_Q);
					buffer.append(NumberCodec.format(noteA));
					changed = true;
				}
			} else if (askCount != orig.askCount) {
				buffer.append("\u0019");
				buffer.append(CODE_LOWER_Q);
				buffer.append(NumberCodec.format((double) askCount));
				changed = true;
			}
			if (status == 2) {
				if (noteB != orig.noteB) {
					buffer.append("\u0019");
					buffer.append(CODE_LOWER_R);
					buffer.append(NumberCodec.format(noteB));
					changed = true;
				}
			} else if (bidCount != orig.bidCount) {
				buffer.append("\u0019");
				buffer.append(CODE_LOWER_R);
				buffer.append(NumberCodec.format((double) bidCount));
				changed = true;
			}
			if (status == 2) {
				if (noteC != orig.noteC) {
					buffer.append("\u0019");
					buffer.append(CODE_LOWER_S);
					buffer.append(NumberCodec.format(noteC));
					changed = true;
				}
			} else if (bidQuantity != orig.bidQuantity) {
				buffer.append("\u0019");
				buffer.append(CODE_LOWER_S);
				buffer.append(NumberCodec.format((double) bidQuantity));
				changed = true;
			}
			if (status == 2) {
				if (noteD != orig.noteD) {
					buffer.append("\u0019");
					buffer.append(CODE_LOWER_T);
					buffer.append(NumberCodec.format(noteD));
					changed = true;
				}
			} else if (askQuantity != orig.askQuantity) {
				buffer.append("\u0019");
				buffer.append(CODE_LOWER_T);
				buffer.append(NumberCodec.format((double) askQuantity));
				changed = true;
			}
			if (status == 2) {
				if (noteLong != orig.noteLong) {
					buffer.append("\u0019");
					buffer.append(CODE_LOWER_U);
					buffer.append(NumberCodec.format((double) noteLong));
					changed = true;
				}
			} else if (bidTurnover != orig.bidTurnover) {
				buffer.append("\u0019");
				buffer.append(CODE_LOWER_U);
				buffer.append(NumberCodec.format(bidTurnover));
				changed = true;
			}
			if (status == 2) {
				if (noteE != orig.noteE) {
					buffer.append("\u0019");
					buffer.append(CODE_LOWER_V);
					buffer.append(NumberCodec.format(noteE));
					changed = true;
				}
			} else if (askTurnover != orig.askTurnover) {
				buffer.append("\u0019");
				buffer.append(CODE_LOWER_V);
				buffer.append(NumberCodec.format(askTurnover));
				changed = true;
			}
			if (status == 2) {
				if (noteF != orig.noteF) {
					buffer.append("\u0019");
					buffer.append(CODE_LOWER_W);
					buffer.append(NumberCodec.format(noteF));
					changed = true;
				}
			} else if (bidVwap != orig.bidVwap) {
				buffer.append("\u0019");
				buffer.append(CODE_LOWER_W);
				buffer.append(NumberCodec.format(bidVwap));
				changed = true;
			}
			if (status == 2) {
				if (noteLong2 != orig.noteLong2) {
					buffer.append("\u0019");
					buffer.append(CODE_LOWER_X);
					buffer.append(NumberCodec.format((double) noteLong2));
					changed = true;
				}
			} else if (askVwap != orig.askVwap) {
				buffer.append("\u0019");
				buffer.append(CODE_LOWER_X);
				buffer.append(NumberCodec.format(askVwap));
				changed = true;
			}
			if (status == 2) {
				if (noteDouble != orig.noteDouble) {
					buffer.append("\u0019");
					buffer.append(CODE_LOWER_Y);
					buffer.append(NumberCodec.format(noteDouble));
					changed = true;
				}
			} else if (bidOrders != orig.bidOrders) {
				buffer.append("\u0019");
				buffer.append(CODE_LOWER_Y);
				buffer.append(NumberCodec.format((double) bidOrders));
				changed = true;
			}
			if (askOrders != orig.askOrders) {
				buffer.append("\u0019");
				buffer.append(CODE_LOWER_Z);
				buffer.append(NumberCodec.format((double) askOrders));
				changed = true;
			}

			if (priceA != orig.priceA) {
				buffer.append("\u0019");
				buffer.append(CODE_DIGIT_0);
				buffer.append(NumberCodec.format(priceA));
				changed = true;
			}
			if (priceB != orig.priceB) {
				buffer.append("\u0019");
				buffer.append(CODE_DIGIT_1);
				buffer.append(NumberCodec.format(priceB));
				changed = true;
			}

			if (priceC != orig.priceC) {
				buffer.append("\u0019");
				buffer.append(CODE_DIGIT_2);
				buffer.append(NumberCodec.format(priceC));
				changed = true;
			}
			if (priceD != orig.priceD) {
				buffer.append("\u0019");
				buffer.append(CODE_DIGIT_3);
				buffer.append(NumberCodec.format(priceD));
				changed = true;
			}

			if (code != null && !code.equals(orig.code)) {
				buffer.append("\u0019");
				buffer.append(CODE_HASH);
				buffer.append(code);
				changed = true;
			}

			if (memo != null && !memo.equals(orig.memo)) {
				buffer.append("\u0019");
				buffer.append(CODE_PERCENT);
				buffer.append(memo);
				changed = true;
			}
			if (ytdChange != orig.ytdChange) {
				buffer.append("\u0019");
				buffer.append(CODE_AMP);
				buffer.append(NumberCodec.format(ytdChange));
				changed = true;
			}
			if (limitPrice != orig.limitPrice) {
				buffer.append("\u0019");
				buffer.append(CODE_DOLLAR);
				buffer.append(NumberCodec.format(limitPrice));
				changed = true;
			}

			if (comment != null && !comment.equals(orig.comment)) {
				buffer.append("\u0019");
				buffer.append(CODE_STAR);
				buffer.append(comment);
				changed = true;
			}

			if (limitCount != orig.limitCount) {
				buffer.append("\u0019");
				buffer.append(CODE_QUESTION);
				buffer.append(NumberCodec.format((double) limitCount));
				changed = true;
			}
			if (closePrice != orig.closePrice) {
				buffer.append("\u0019");
				buffer.append(CODE_AT);
				buffer.append(NumberCodec.format(closePrice));
				changed = true;
			}
			String meta = encodeMeta(orig);
			if (meta != null && meta.length() > 0) {
				buffer.append("\u0019");
				buffer.append(CODE_RBRACKET);
				buffer.append(meta);
				changed = true;
			}

			// price band: only changed parts are written, positions kept by separators
			TextBuffer builder1 = null;
			boolean canChange = false;

			if (cashFlows.containsKey(0.0)) {
				builder1 = new TextBuffer();
				builder1.append("\u0019");
				builder1.append(CODE_LBRACKET);

				ScoreRecord a1 = (ScoreRecord) ((Map) cashFlows).get(0.0);
				ScoreRecord a2 = (ScoreRecord) ((Map) orig.cashFlows).get(0.0);

				if (a1 != null) {
					if (a2 == null || (a1.count != a2.count) || priceChanged) {
						canChange = true;
						builder1.append(NumberCodec.format((double) a1.count));
					}
					builder1.append(FIELD_SEPARATOR);
					if (a2 == null || (a1.timestamp != a2.timestamp) || priceChanged) {
						canChange = true;
						builder1.append(NumberCodec.format((double) a1.timestamp));
					}
					builder1.append(FIELD_SEPARATOR);
					if (a2 == null || (a1.ratio != a2.ratio) || priceChanged) {
						canChange = true;
						builder1.append(NumberCodec.format(a1.ratio));
					}
					builder1.append(FIELD_SEPARATOR);
					if (a2 == null || (a1.level != a2.level) || depthChanged) {
						canChange = true;
						builder1.append(NumberCodec.format((double) a1.level));
					}
					builder1.append(FIELD_SEPARATOR);
					if (a2 == null || (a1.duration != a2.duration) || depthChanged) {
						canChange = true;
						builder1.append(NumberCodec.format((double) a1.duration));
					}
					builder1.append(FIELD_SEPARATOR);
					if (a2 == null || (a1.weight != a2.weight) || depthChanged) {
						canChange = true;
						builder1.append(NumberCodec.format(a1.weight));
					}
					priceChanged = false;
					depthChanged = false;
				} else {
					builder1.append(FIELD_SEPARATOR);
					builder1.append(FIELD_SEPARATOR);
					builder1.append(FIELD_SEPARATOR);
					builder1.append(FIELD_SEPARATOR);
					builder1.append(FIELD_SEPARATOR);
				}
			}

			if (canChange) {
				buffer.append(builder1);
			}

			String bounds = encodeBounds(orig);
			if (bounds != null && bounds.length() > 0) {
				buffer.append("\u0019");
				buffer.append(CODE_RBRACE);
				buffer.append(bounds);
				changed = true;
			}

			if (changed) {
				return buffer.toString();
			} else {
				return null;
			}
		} else if (type == 217) {
			if (lastPrice != orig.lastPrice) {
				buffer.append("\u0019");
				buffer.append(CODE_F);
				buffer.append(NumberCodec.format(lastPrice));
				changed = true;
			}
			if (change != orig.change) {
				buffer.append("\u0019");
				buffer.append(CODE_N);
				buffer.append(NumberCodec.format(change));
				changed = true;
			}
			if (changePercent != orig.changePercent) {
				buffer.append("\u0019");
				buffer.append(CODE_O);
				buffer.append(NumberCodec.format(changePercent));
				changed = true;
			}

			if (changed) {
				return buffer.toString();
			} else {
				return null;
			}
		} else if (type == 111) {
			if (price != orig.price) {
				buffer.append("\u0019");
				buffer.append(CODE_C);
				buffer.append(NumberCodec.format(price));
				changed = true;
			}
			if (volume != orig.volume) {
				buffer.append("\u0019");
				buffer.append(CODE_D);
				buffer.append(NumberCodec.format((double) volume));
				changed = true;
			}

			if (note != null && !note.equals(orig.note)) {
				buffer.append("\u0019");
				buffer.append(CODE_E);
				buffer.append(note);
				changed = true;
			}
			if (lastPrice != orig.lastPrice) {
				buffer.append("\u0019");
				buffer.append(CODE_F);
				buffer.append(NumberCodec.format(lastPrice));
				changed = true;
			}
			if (tradeCount != orig.tradeCount) {
				buffer.append("\u0019");
				buffer.append(CODE_G);
				buffer.append(NumberCodec.format((double) tradeCount));
				changed = true;
			}
			if (change != orig.change) {
				buffer.append("\u0019");
				buffer.append(CODE_N);
				buffer.append(NumberCodec.format(change));
				changed = true;
			}
			if (dayHigh != orig.dayHigh) {
				buffer.append("\u0019");
				buffer.append(CODE_Q);
				buffer.append(NumberCodec.format(dayHigh));
				changed = true;
			}
			if (averageBid != orig.averageBid) {
				buffer.append("\u0019");
				buffer.append(CODE_LOWER_M);
				buffer.append(NumberCodec.format(averageBid));
				changed = true;
			}
			if (sequence != orig.sequence) {
				buffer.append("\u0019");
				buffer.append(CODE_LOWER_N);
				buffer.append(NumberCodec.format((double) sequence));
				changed = true;
			}
			if (bookValue != orig.bookValue) {
				buffer.append("\u0019");
				buffer.append(CODE_LOWER_O);
				buffer.append(NumberCodec.format(bookValue));
				changed = true;
			}
			if (depthLevel != orig.depthLevel) {
				buffer.append("\u0019");
				buffer.append(CODE_LOWER_P);
				buffer.append(NumberCodec.format((double) depthLevel));
				changed = true;
			}

			if (bestBid >= 0 && bestBid != orig.bestBid) {
				buffer.append("\u0019");
				buffer.append(CODE_L);
				buffer.append(NumberCodec.format(bestBid));
				changed = true;
			}

			if (bestAsk >= 0 && bestAsk != orig.bestAsk) {
				buffer.append("\u0019");
				buffer.append(CODE_M);
				buffer.append(NumberCodec.format(bestAsk));
				changed = true;
			}
			if (dayLow >= 0 && dayLow != orig.dayLow) {
				buffer.append("\u0019");
				buffer.append(CODE_R);
				buffer.append(NumberCodec.format(dayLow));
				changed = true;
			}

			if (limitPrice >= 0 && limitPrice != orig.limitPrice) {
				buffer.append("\u0019");
				buffer.append(CODE_DOLLAR);
				buffer.append(NumberCodec.format(limitPrice));
				changed = true;
			}
			if (previousClose >= 0 && previousClose != orig.previousClose) {
				buffer.append("\u0019");
				buffer.append(CODE_P);
				buffer.append(NumberCodec.format(previousClose));
				changed = true;
			}
			if (changed) {
				return buffer.toString();
			} else {
				return null;
			}
		}

		// depth: compare both sides row by row against the previous snapshot
		SlotState o1 = null, o2 = null;
		List list2 = null, list3 = null;
		List b1List, b0List;
		int maxRows;
		new TextBuffer("");
		if (type == 9) {
			b1List = askBook;
			b0List = bidBook;
			maxRows = ServerConfig.priceDepthLimit * 2;
		} else if (type == 21) {
			b1List = askSecondary;
			b0List = bidSecondary;
			maxRows = ServerConfig.oddLotDepthLimit * 2;
		} else if (type == 8) {
			b1List = askLevels;
			b0List = bidLevels;
			maxRows = ServerConfig.specialOrderDepthLimit * 2;
		} else {
			b1List = topAsks;
			b0List = topBids;
			maxRows = ServerConfig.orderDepthLimit * 2;
		}

		if (orig != null) {
			if (type == 9) {
				list2 = orig.askBook;
				list3 = orig.bidBook;
			} else if (type == 21) {
				list2 = orig.askSecondary;
				list3 = orig.bidSecondary;
			} else if (type == 8) {
				list2 = orig.askLevels;
				list3 = orig.bidLevels;
			} else {
				list2 = orig.topAsks;
				list3 = orig.topBids;
			}
		}

		TextBuffer buf = new TextBuffer("");
		int size1 = Math.min(Math.max(Math.max(b1List.size(), b0List.size()) + 1, Math.max(list2.size(), list3.size())), maxRows);

		boolean finished = false;
		for (int i = 0; i < size1; i++) {
			SlotState b2;
			try {
				b2 = (SlotState) b1List.get(i);
			} catch (Exception ex) {
				b2 = null;
			}
			SlotState b0;
			try {
				b0 = (SlotState) b0List.get(i);
			} catch (Exception ex) {
				b0 = null;
			}

			if (orig != null) {
				try {
					o1 = (SlotState) list2.get(i);
				} catch (Exception ex) {
					o1 = null;
				}
				try {
					o2 = (SlotState) list3.get(i);
				} catch (Exception ex) {
					o2 = null;
				}

			}
			if (o1 == null)
				o1 = new SlotState(-1.0F);
			if (o2 == null)
				o2 = new SlotState(-1.0F);
			if (b2 == null && b0 == null) {
				finished = true;
			}
			if (b2 == null)
				b2 = new SlotState();
			if (b0 == null)
				b0 = new SlotState();

			// equal values on both sides share one code, otherwise each side gets its own
			if (b2.scale == b0.scale) {
				if (o1.scale == o2.scale) {
					if (b2.scale != o1.scale) {
						buf.append("\u0019");
						buf.append(CODE_DIGIT_7);
						buf.append(NumberCodec.format(b2.scale));
						changed = true;
					}
				} else {
					buf.append("\u0019");
					buf.append(CODE_DIGIT_7);
					buf.append(NumberCodec.format(b2.scale));
					changed = true;
				}
			} else {
				if (b2.scale != o1.scale) {
					buf.append("\u0019");
					buf.append(CODE_DIGIT_5);
					buf.append(NumberCodec.format(b2.scale));
					changed = true;
				}
				if (b0.scale != o2.scale) {
					buf.append("\u0019");
					buf.append(CODE_DIGIT_6);
					buf.append(NumberCodec.format(b0.scale));
					changed = true;
				}
			}

			if (b2.kind == b0.kind) {
				if (o1.kind == o2.kind) {
					if (b2.kind != o1.kind) {
						buf.append("\u0019");
						buf.append(CODE_COLON);
						buf.append(NumberCodec.format((double) b2.kind));
						changed = true;
					}
				} else {
					buf.append("\u0019");
					buf.append(CODE_COLON);
					buf.append(NumberCodec.format((double) b2.kind));
					changed = true;
				}
			} else {
				if (b2.kind != o1.kind) {
					buf.append("\u0019");
					buf.append(CODE_DIGIT_8);
					buf.append(NumberCodec.format((double) b2.kind));
					changed = true;
				}
				if (b0.kind != o2.kind) {
					buf.append("\u0019");
					buf.append(CODE_DIGIT_9);
					buf.append(NumberCodec.format((double) b0.kind));
					changed = true;
				}
			}

			if (b2.flags == b0.flags) {
				if (o1.flags == o2.flags) {
					if (b2.flags != o1.flags) {
						buf.append("\u0019");
						buf.append(CODE_EQUALS);
						buf.append(Integer.valueOf(b2.flags));
						changed = true;
					}
				} else {
					buf.append("\u0019");
					buf.append(CODE_EQUALS);
					buf.append(Integer.valueOf(b2.flags));
					changed = true;
				}
			} else {
				if (b2.flags != o1.flags) {
					buf.append("\u0019");
					buf.append(CODE_SEMICOLON);
					buf.append(Integer.valueOf(b2.flags));
					changed = true;
				}
				if (b0.flags != o2.flags) {
					buf.append("\u0019");
					buf.append(CODE_LESS);
					buf.append(Integer.valueOf(b0.flags));
					changed = true;
				}
			}

			if (b2.offset == b0.offset) {
				if (o1.offset == o2.offset) {
					if (b2.offset != o1.offset) {
						buf.append("\u0019]" + NumberCodec.format((double) b2.offset));
						changed = true;
					}
				} else {
					buf.append("\u0019]" + NumberCodec.format((double) b2.offset));
					changed = true;
				}
			} else {
				if (b2.offset != o1.offset) {
					buf.append("\u0019!" + NumberCodec.format((double) b2.offset));
					changed = true;
				}
				if (b0.offset != o2.offset) {
					buf.append("\u0019/" + NumberCodec.format((double) b0.offset));
					changed = true;
				}
			}

			if (b2.index == b0.index) {
				if (o1.index == o2.index) {
					if (b2.index != o1.index) {
						buf.append("\u0019}" + b2.index);
						changed = true;
					}
				} else {
					buf.append("\u0019}" + b2.index);
					changed = true;
				}
			} else {
				if (b2.index != o1.index) {
					buf.append("\u0019)" + b2.index);
					changed = true;
				}
				if (b0.index != o2.index) {
					buf.append("\u0019," + b0.index);
					changed = true;
				}
			}

			if (b2.limit == b0.limit) {
				if (o1.limit == o2.limit) {
					if (b2.limit != o1.limit) {
						buf.append("\u0019[" + b2.limit);
						changed = true;
					}
				} else {
					buf.append("\u0019[" + b2.limit);
					changed = true;
				}
			} else {
				if (b2.limit != o1.limit) {
					buf.append("\u0019^" + b2.limit);
					changed = true;
				}
				if (b0.limit != o2.limit) {
					buf.append("\u0019'" + b0.limit);
					changed = true;
				}
			}

			if (b2.startTime == b0.startTime) {
				if (o1.startTime == o2.startTime) {
					if (b2.startTime != o1.startTime) {
						buf.append("\u0019{" + b2.startTime);
						changed = true;
					}
				} else {
					buf.append("\u0019{" + b2.startTime);
					changed = true;
				}
			} else {
				if (b2.startTime != o1.startTime) {
					buf.append("\u0019(" + b2.startTime);
					changed = true;
				}
				if (b0.startTime != o2.startTime) {
					buf.append("\u0019." + b0.startTime);
					changed = true;
				}
			}

			if (b2.slot == b0.slot) {
				if (o1.slot == o2.slot) {
					if (b2.slot != o1.slot) {
						buf.append("\u0019?" + b2.slot);
						changed = true;
					}
				} else {
					buf.append("\u0019?" + b2.slot);
					changed = true;
				}
			} else {
				if (b2.slot != o1.slot) {
					buf.append("\u0019@" + b2.slot);
					changed = true;
				}
				if (b0.slot != o2.slot) {
					buf.append("\u0019\\" + b0.slot);
					changed = true;
				}
			}

			if (buf.length() > 1) {
				buffer.append(CODE_DIGIT_4);
				buffer.append("" + i);
				buffer.append(buf.toString());
				buffer.append("\u0019");
				buf = new TextBuffer();
			}

			if (finished)
				break;
		}

		if (!changed && !enc2) {
			return null;
		}
		return buffer.toString();
	}

	private final String encodeBounds(StockQuote orig) {
		TextBuffer sb = new TextBuffer();
		boolean changed = false;

		if (cashIn != 0 && cashIn != orig.cashIn) {
			sb.append("\u0018");
			sb.append(CODE_CASH_IN);
			sb.append(NumberCodec.format(cashIn));
			changed = true;
		}

		if (cashOut != 0 && cashOut != orig.cashOut) {
			sb.append("\u0018");
			sb.append(CODE_CASH_OUT);
			sb.append(NumberCodec.format(cashOut));
			changed = true;
		}

		if (cashNet != 0 && cashNet != orig.cashNet) {
			sb.append("\u0018");
			sb.append(CODE_CASH_NET);
			sb.append(NumberCodec.format(cashNet));
			changed = true;
		}

		if (minPrice != orig.minPrice) {
			sb.append("\u0018");
			sb.append(CODE_MIN_PRICE);
			sb.append(NumberCodec.format(minPrice));
			changed = true;
		}

		if (maxPrice != orig.maxPrice) {
			sb.append("\u0018");
			sb.append(CODE_MAX_PRICE);
			sb.append(NumberCodec.format(maxPrice));
			changed = true;
		}

		if (changed)
			return sb.toString();
		else
			return null;
	}

	private final String encodeMeta(StockQuote orig) {
		StringBuffer sb = new StringBuffer();
		boolean changed = false;
		if (bidDealCount != orig.bidDealCount) {
			sb.append(1).append(PAIR_SEPARATOR).append(bidDealCount);
			changed = true;
		}
		if (bidDepth != orig.bidDepth) {
			if (changed)
				sb.append(FIELD_SEPARATOR);
			sb.append(2).append(PAIR_SEPARATOR).append(bidDepth);
			changed = true;
		}
		if (bidText != null && (!bidText.equals(orig.bidText)
				|| (askText != null && !askText.equals(orig.askText)))) {
			if (changed)
				sb.append(FIELD_SEPARATOR);
			sb.append(3).append(PAIR_SEPARATOR).append(bidText)
					.append(PAIR_SEPARATOR);
			if (askText != null && !askText.equals(orig.askText))
				sb.append(askText);
			changed = true;
		}

		if (sideFlag != orig.sideFlag) {
			if (changed)
				sb.append(FIELD_SEPARATOR);
			sb.append(4).append(PAIR_SEPARATOR).append(sideFlag);
			changed = true;
		}

		if (extraCount != orig.extraCount) {
			if (changed)
				sb.append(FIELD_SEPARATOR);
			sb.append(5).append(PAIR_SEPARATOR).append(extraCount);
			changed = true;
		}

		if (flag != orig.flag) {
			if (changed)
				sb.append(FIELD_SEPARATOR);
			sb.append(6).append(PAIR_SEPARATOR).append(flag);
			changed = true;
		}

		return sb.toString();
	}

	public void copyListsTo(StockQuote stock) {
		stock.topBids = Collections.synchronizedList(new LinkedList<SlotState>());
		stock.topAsks = Collections.synchronizedList(new LinkedList<SlotState>());
		stock.bidLevels = Collections
				.synchronizedList(new LinkedList<SlotState>());
		stock.askLevels = Collections
				.synchronizedList(new LinkedList<SlotState>());
		stock.bidBook = Collections.synchronizedList(new LinkedList<SlotState>());
		stock.askBook = Collections.synchronizedList(new LinkedList<SlotState>());
		stock.bidSecondary = Collections
				.synchronizedList(new LinkedList<SlotState>());
		stock.askSecondary = Collections
				.synchronizedList(new LinkedList<SlotState>());
		stock.cashFlows = Collections.synchronizedMap(new HashMap<Double, ScoreRecord>());

		for (int i = 0; i < topBids.size(); i++) {
			((List) stock.topBids).add(cloneLevel((SlotState) ((List) topBids).get(i)));
		}
		for (int i = 0; i < topAsks.size(); i++) {
			((List) stock.topAsks).add(cloneLevel((SlotState) ((List) topAsks).get(i)));
		}

		for (int i = 0; i < bidLevels.size(); i++) {
			((List) stock.bidLevels).add(cloneLevel((SlotState) ((List) bidLevels).get(i)));
		}
		for (int i = 0; i < askLevels.size(); i++) {
			((List) stock.askLevels).add(cloneLevel((SlotState) ((List) askLevels).get(i)));
		}

		for (int i = 0; i < bidBook.size(); i++) {
			((List) stock.bidBook).add(cloneLevel((SlotState) ((List) bidBook).get(i)));
		}
		for (int i = 0; i < askBook.size(); i++) {
			((List) stock.askBook).add(cloneLevel((SlotState) ((List) askBook).get(i)));
		}

		for (int i = 0; i < bidSecondary.size(); i++) {
			((List) stock.bidSecondary).add(cloneLevel((SlotState) ((List) bidSecondary).get(i)));
		}
		for (int i = 0; i < askSecondary.size(); i++) {
			((List) stock.askSecondary).add(cloneLevel((SlotState) ((List) askSecondary).get(i)));
		}

		for (Object o : cashFlows.keySet()) {
			double key = Double.parseDouble(o.toString());
			try {
				((Map) stock.cashFlows).put(key,
						(ScoreRecord) ((ScoreRecord) ((Map) cashFlows).get(key)).clone());
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
	}

	private final int maxDepthRows(int cmd) {
		if (cmd == 9)
			return ServerConfig.priceDepthLimit * 2;
		else if (cmd == 21)
			return ServerConfig.oddLotDepthLimit * 2;
		else if (cmd == 8)
			return ServerConfig.specialOrderDepthLimit * 2;
		return ServerConfig.orderDepthLimit * 2;
	}

	private final SlotState cloneLevel(SlotState source) {
		try {
			return (SlotState) source.clone();
		} catch (Exception ex) {
			return null;
		}
	}

	// drops every level after the first empty one
	private final void clipEmptyDepth(int cmd) {
		List l1, l2;
		SlotState b;

		switch (cmd) {
		case 3:
			return;
		case 7:
			l1 = topAsks;
			l2 = topBids;
			break;
		case 8:
			l1 = askLevels;
			l2 = bidLevels;
			break;
		case 9:
			l1 = askBook;
			l2 = bidBook;
			break;
		case 21:
			l1 = askSecondary;
			l2 = bidSecondary;
			break;
		default:
			return;
		}

		for (int i = 0; i < l1.size(); i++) {
			try {
				b = (SlotState) l1.get(i);
				if (b.kind == 0) {
					b.scale = 0;
					b.flags = 0;
					while (l1.size() > (i + 1))
						l1.remove(i + 1);
				}

				if (cmd == 9 || cmd == 21) {
					if (b.flags == 0) {
						b.scale = 0;
						b.kind = 0;
						while (l1.size() > (i + 1))
							l1.remove(i + 1);
					}
				}
			} catch (Exception ex) {
				break;
			}
		}

		for (int i = 0; i < l2.size(); i++) {
			try {
				b = (SlotState) l2.get(i);
				if (b.kind == 0) {
					b.scale = 0;
					b.flags = 0;
					while (l2.size() > (i + 1))
						l2.remove(i + 1);
				}

				if (cmd == 9 || cmd == 21) {
					if (b.flags == 0) {
						b.scale = 0;
						b.kind = 0;
						while (l2.size() > (i + 1))
							l2.remove(i + 1);
					}
				}
			} catch (Exception ex) {
				break;
			}
		}
	}

	public void initLists() {
		topBids = Collections.synchronizedList(new LinkedList<SlotState>());
		topAsks = Collections.synchronizedList(new LinkedList<SlotState>());
		bidLevels = Collections
				.synchronizedList(new LinkedList<SlotState>());
		askLevels = Collections
				.synchronizedList(new LinkedList<SlotState>());
		bidBook = Collections.synchronizedList(new LinkedList<SlotState>());
		askBook = Collections.synchronizedList(new LinkedList<SlotState>());
		bidSecondary = Collections
				.synchronizedList(new LinkedList<SlotState>());
		askSecondary = Collections
				.synchronizedList(new LinkedList<SlotState>());
		cashFlows = Collections.synchronizedMap(new HashMap<Double, ScoreRecord>());
	}

	public void resetValues() {
		try {
			price = 0;
			volume = 0;
			note = null;

			lastPrice = 0;
			tradeCount = 0;
			trend = 'N'; // N=No trend, U=Upwards, D=Downwards
			quantity = 0;
			averagePrice = 0;
			highPrice = 0;
			bestBid = 0;
			bestAsk = 0;

			change = 0;
			changePercent = 0;
			dayLow = 0;
			dayHigh = 0;
			turnover = 0;
			lotSize = 0;

			averageBid = 0;
			sequence = 0;
			bookValue = 0;
			depthLevel = 0;
			bidCount = 0;
			askCount = 0;
			bidQuantity = 0;
			askQuantity = 0;
			bidAskRatio = 0;
			bidTurnover = 0;
			askTurnover = 0;
			bidVwap = 0;
			askVwap = 0;
			bidOrders = 0;
			askOrders = 0;
			priceA = 0;
			priceB = 0;
			priceC = 0;
			priceD = 0;

			needsRecalc = true;
			needsRebuildBids = true;
			needsRebuildAsks = true;
			needsTrimBids = false;
			needsRebuildBook = false;

			// These are cleared only here
			ytdChange = 0;
			limitPrice = 0;

			minPrice = 0;
			maxPrice = 0;
		} catch (Exception ex) {
			LogManager.logServer("Error at Stock Initialize : " + symbol + " "
					+ name + " " + ex.getMessage());
		}
	}

	public void clearFields() {
		price = 0;
		volume = 0;
		note = null;

		lastPrice = 0;
		tradeCount = 0;
		trend = 'N'; // N=No trend, U=Upwards, D=Downwards
		quantity = 0;
		averagePrice = 0;
		highPrice = 0;
		bestBid = 0;
		bestAsk = 0;

		change = 0;
		changePercent = 0;
		dayLow = 0;
		dayHigh = 0;
		turnover = 0;
		lotSize = 0;

		bidCount = 0;
		askCount = 0;
		bidQuantity = 0;
		askQuantity = 0;
		bidAskRatio = 0;
		bidTurnover = 0;
		askTurnover = 0;
		bidVwap = 0;
		askVwap = 0;

		bidOrders = 0;
		askOrders = 0;
		priceA = 0;
		priceB = 0;
		priceC = 0;
		priceD = 0;
		minPrice = 0;
		maxPrice = 0;
		needsRecalc = true;
		needsRebuildBids = true;
		needsRebuildAsks = true;
		needsTrimBids = true;
		needsRebuildBook = true;
	}

	public void recalcTotals(boolean pure) {
		if (pure)
			return;

		SlotState a = null;
		bidQuantity = 0;
		askQuantity = 0;
		bidCount = 0;
		askCount = 0;

		try {
			// Bids
			for (int i = 0; i < bidBook.size(); i++) {
				a = (SlotState) ((List) bidBook).get(i);
				if (a != null && a.scale > 0) {
					bidQuantity += a.kind;
					try {
						bidCount += a.flags;
					} catch (Exception ex) {
					}
				}
			}
		} catch (Exception ex) {
		}

		try {
			// Asks
			for (int i = 0; i < askBook.size(); i++) {
				a = (SlotState) ((List) askBook).get(i);
				if (a != null && a.scale > 0) {
					askQuantity += a.kind;
					try {
						askCount += a.flags;
					} catch (Exception ex) {
					}
				}
			}
		} catch (Exception ex) {
		}

		try {
			if (bidQuantity == 0 && askQuantity == 0)
				bidAskRatio = -1;
			else if (bidQuantity == 0)
				bidAskRatio = 0;
			else if (askQuantity == 0)
				bidAskRatio = Float.POSITIVE_INFINITY;
			else {
				// truncated to three decimals
				bidAskRatio = bidQuantity * 1000L / askQuantity;
				bidAskRatio /= 1000;
			}
		} catch (Exception ex) {
		}
	}

	public void set(String[] values, String group) throws Exception {
		if (values == null)
			return;
		this.session = group;
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null && values[i].length() > 1) {
				switch (values[i].charAt(0)) {
				case CODE_HASH:
					code = values[i].substring(1);
					break;
				case CODE_DIGIT_0:
					priceA = (float) NumberCodec.parseDouble(values[i]
							.substring(1));
					break;
				case CODE_DIGIT_1:
					priceB = (float) NumberCodec.parseDouble(values[i]
							.substring(1));
					break;
				case CODE_DIGIT_2:
					priceC = (float) NumberCodec.parseDouble(values[i]
							.substring(1));
					break;
				case CODE_DIGIT_3:
					priceD = (float) NumberCodec.parseDouble(values[i]
							.substring(1));
					break;
				case CODE_AT:
					closePrice = (float) NumberCodec.parseDouble(values[i]
							.substring(1));
					break;
				case CODE_C:
					price = NumberCodec.parseDouble(values[i].substring(1));
					break;
				case CODE_D:
					volume = NumberCodec.parseLong(values[i].substring(1));
					break;
				case CODE_E:
					note = values[i].substring(1);
					break;
				case CODE_F:
					lastPrice = (float) NumberCodec.parseDouble(values[i]
							.substring(1));
					break;
				case CODE_G:
					tradeCount = (int) NumberCodec.parseLong(values[i]
							.substring(1));
					break;
				case CODE_H:
					trend = values[i].charAt(1);
					break;
				case CODE_I:
					quantity = (int) NumberCodec.parseLong(values[i]
							.substring(1));
					break;
				case CODE_J:
					tag = values[i].substring(1);
					break;
				case CODE_K:
					highPrice = (float) NumberCodec.parseDouble(values[i]
							.substring(1));
					break;
				case CODE_L:
					bestBid = (float) NumberCodec.parseDouble(values[i]
							.substring(1));
					break;
				case CODE_M:
					bestAsk = (float) NumberCodec.parseDouble(values[i]
							.substring(1));
					break;
				case CODE_N:
					change = (float) NumberCodec.parseDouble(values[i]
							.substring(1));
					break;
				case CODE_O:
					changePercent = (float) NumberCodec.parseDouble(values[i]
							.substring(1));
					break;
				case CODE_P:
					previousClose = (float) NumberCodec.parseDouble(values[i]
							.substring(1));
					break;
				case CODE_Q:
					dayHigh = (float) NumberCodec.parseDouble(values[i]
							.substring(1));
					break;
				case CODE_R:
					dayLow = (float) NumberCodec.parseDouble(values[i]
							.substring(1));
					break;
				case CODE_S:
					turnover = (float) NumberCodec.parseDouble(values[i]
							.substring(1));
					break;
				case CODE_T:
					lotSize = (int) NumberCodec.parseLong(values[i]
							.substring(1));
					break;

				case CODE_U:
					bidVolume = (float) NumberCodec.parseDouble(values[i]
							.substring(1));
					break;
				case CODE_V:
					vwap = (float) NumberCodec.parseDouble(values[i]
							.substring(1));
					break;
				case CODE_W:
					highestBid = (float) NumberCodec.parseDouble(values[i]
							.substring(1));
					break;

				case CODE_Y:
					lowestAsk = (float) NumberCodec.parseDouble(values[i]
							.substring(1));
					break;
				case CODE_BACKTICK:
					dealCount = (int) NumberCodec.parseLong(values[i]
							.substring(1));
					break;

				case CODE_LOWER_A:
					openPrice = (float) NumberCodec.parseDouble(values[i]
							.substring(1));
					break;
				case CODE_LOWER_B:
					bidValue = (float) NumberCodec.parseDouble(values[i]
							.substring(1));
					break;
				case CODE_LOWER_C:
					askValue = (float) NumberCodec.parseDouble(values[i]
							.substring(1));
					break;
				case CODE_LOWER_D:
					settlementPrice = (float) NumberCodec
							.parseDouble(values[i].substring(1));
					break;
				case CODE_LOWER_E:
					totalVolume = NumberCodec.parseLong(values[i]
							.substring(1));
					break;
				case CODE_LOWER_F:
					openInterest = (int) NumberCodec.parseLong(values[i]
							.substring(1));
					break;
				case CODE_LOWER_G:
					lastSettlement = (float) NumberCodec.parseDouble(values[i]
							.substring(1));
					break;
				case CODE_LOWER_H:
					type = values[i].substring(1);
					break;
				case CODE_LOWER_I:
					ratio = (float) NumberCodec.parseDouble(values[i]
							.substring(1));
					break;
				case CODE_LOWER_J:
					label = values[i].substring(1);
					break;
				case CODE_LOWER_K:
					extraRatio = (float) NumberCodec.parseDouble(values[i]
							.substring(1));
					break;
				case CODE_LOWER_L:
					category = values[i].substring(1);
					break;
				case CODE_LOWER_M:
					averageBid = (float) NumberCodec.parseDouble(values[i]
							.substring(1));
					break;
				case CODE_LOWER_N:
					sequence = (int) NumberCodec.parseLong(values[i]
							.substring(1));
					break;
				case CODE_LOWER_O:
					bookValue = (float) NumberCodec.parseDouble(values[i]
							.substring(1));
					break;
				case CODE_LOWER_P:
					depthLevel = (int) NumberCodec.parseLong(values[i]
							.substring(1));
					break;
				case CODE_LOWER_Q:
					askCount = (int) NumberCodec.parseLong(values[i]
							.substring(1));
					break;
				case CODE_LOWER_R:
					bidCount = (int) NumberCodec.parseLong(values[i]
							.substring(1));
					break;
				case CODE_LOWER_S:
					bidQuantity = (int) NumberCodec.parseLong(values[i]
							.substring(1));
					break;
				case CODE_LOWER_T:
					askQuantity = (int) NumberCodec.parseLong(values[i]
							.substring(1));
					break;
				case CODE_LOWER_U:
					bidTurnover = (float) NumberCodec.parseDouble(values[i]
							.substring(1));
					break;
				case CODE_LOWER_V:
					askTurnover = (float) NumberCodec.parseDouble(values[i]
							.substring(1));
					break;
				case CODE_LOWER_W:
					bidVwap = (float) NumberCodec.parseDouble(values[i]
							.substring(1));
					break;
				case CODE_LOWER_X:
					askVwap = (float) NumberCodec.parseDouble(values[i]
							.substring(1));
					break;
				case CODE_LOWER_Y:
					bidOrders = (int) NumberCodec.parseLong(values[i]
							.substring(1));
					break;
				case CODE_LOWER_Z:
					askOrders = (int) NumberCodec.parseLong(values[i]
							.substring(1));
					break;

				case CODE_TILDE:
					weight = (float) NumberCodec.parseDouble(values[i]
							.substring(1));
					break;

				}
			}
		}

		needsRecalc = true;

		if (change == 0)
			changePercent = 0;
	}

	// builds a compact record string of selected fields
	public String toRecordString() {
		TextBuffer sb = new TextBuffer();

		sb.append(name);
		sb.append("\u0018");
		sb.append(NumberCodec.format(lastPrice));
		sb.append("\u0018");
		sb.append(NumberCodec.format(change));
		sb.append("\u0018");
		sb.append(NumberCodec.format(changePercent));
		sb.append("\u0018");
		sb.append(NumberCodec.format((double) volume));
		sb.append("\u0018");
		sb.append(NumberCodec.format((double) quantity));
		sb.append("\u0018");
		sb.append("\u0018");
		sb.append(Byte.valueOf(status));
		sb.append("\u0018");
		sb.append(Integer.valueOf(scale));

		return sb.toString();
	}

	public void applyUpdate(OrderRecord update) {
		SlotState lvl = new SlotState();
		lvl.scale = update.price;
		lvl.kind = update.filledLots;
		lvl.startTime = (int) update.quantity;
		lvl.lastSeen = update.timestamp;

		// bids holds the individual orders, asks the aggregated price levels of the same side
		List bids, asks;
		if (update.side == 'B') {
			bids = topBids;
			asks = bidBook;
			SNEDepthAnalyzer
					.getSharedInstance()
					.getDepthByOrderComparator()
					.setSortOrder(this.buySortOrder, this.sortDescending);
			SNEDepthAnalyzer.getSharedInstance()
					.getDepthByPriceComparator().setSortOrder(buySortOrder);
		} else {
			bids = topAsks;
			asks = askBook;
			SNEDepthAnalyzer
					.getSharedInstance()
					.getDepthByOrderComparator()
					.setSortOrder(this.sellSortOrder, this.sortDescending);
			SNEDepthAnalyzer.getSharedInstance()
					.getDepthByPriceComparator().setSortOrder(sellSortOrder);
		}

		// previous price of the order we are updating, if any.
		float resetPrice = -1;

		switch (update.status) {
		case 1:
		case 2:
			if ((resetPrice = replaceLevel(lvl, bids)) > 0)
				refreshPriceLevels(asks, bids, update.price, resetPrice);
			else {
				insertLevel(lvl, bids);
				refreshPriceLevels(asks, bids, update.price, -1);
			}

			break;
		case 3:
			resetPrice = removeLevel(lvl, bids);
			refreshPriceLevels(asks, bids, update.price, resetPrice);

			break;
		}
	}

	private final float removeLevel(SlotState lvl, List bids) {
		SlotState order = null;
		float oldPrice = -1;
		for (int i = 0; i < bids.size(); i++) {
			order = (SlotState) bids.get(i);
			if (order.startTime == lvl.startTime) {
				oldPrice = order.scale;
				bids.remove(i);
				break;
			}
		}
		return oldPrice;
	}

	private final void insertLevel(SlotState lvl, List bids) {
		int index = Collections.binarySearch(bids, lvl, SNEDepthAnalyzer
				.getSharedInstance().getDepthByOrderComparator());
		if (index >= 0)
			bids.add(index, lvl);
		else
			bids.add(-(index + 1), lvl);
	}

	private final float replaceLevel(SlotState lvl, List bids) {
		SlotState order = null;
		float oldPrice = -1;
		for (int i = 0; i < bids.size(); i++) {
			order = (SlotState) bids.get(i);
			if (order.startTime == lvl.startTime) {
				oldPrice = order.scale;
				bids.set(i, lvl);
				// sort it again, price/qty may have changed
				Collections.sort(bids, SNEDepthAnalyzer.getSharedInstance()
						.getDepthByOrderComparator());
				break;
			}
		}
		return oldPrice;
	}

	private final void refreshPriceLevels(List asks, List bids,
			float price1, float price2) {
		SlotState lvl = aggregateAtPrice(bids, price1);
		if (price1 > 0) {
			if (lvl.kind <= 0) {
				int index = Collections.binarySearch(asks, lvl, SNEDepthAnalyzer
						.getSharedInstance().getDepthByPriceComparator());
				if (index >= 0) {
					asks.remove(index);
				}
			} else {
				int index = Collections.binarySearch(asks, lvl, SNEDepthAnalyzer
						.getSharedInstance().getDepthByPriceComparator());
				if (index >= 0) {
					asks.set(index, lvl);
				} else {
					asks.add(-(index + 1), lvl);
				}
			}
		}
		if (price2 > 0) {
			SlotState lvl2 = aggregateAtPrice(bids, price2);
			if (lvl2.kind <= 0) {
				int index = Collections.binarySearch(asks, lvl2, SNEDepthAnalyzer
						.getSharedInstance().getDepthByPriceComparator());
				if (index >= 0) {
					asks.remove(index);
				}
			} else {
				int index = Collections.binarySearch(asks, lvl2, SNEDepthAnalyzer
						.getSharedInstance().getDepthByPriceComparator());
				if (index >= 0) {
					asks.set(index, lvl2);
				} else {
					asks.add(-(index + 1), lvl2);
				}
			}
		}
	}

	private final SlotState aggregateAtPrice(List heap, float price) {
		// quantity and order count of all orders at the given price
		SlotState lvl = new SlotState();
		SlotState order = null;
		lvl.scale = price;
		for (int i = 0; i < heap.size(); i++) {
			order = (SlotState) heap.get(i);
			if (order.scale == price) {
				lvl.kind += order.kind;
				lvl.flags++;
			}
		}

		return lvl;
	}

	private final char firstCharOrThrow(String field) throws Exception {
		if (field == null) {
			throw new Exception();
		}
		return field.charAt(0);
	}

	/**
	 * Extract Market Records; fields appear in code order and absent codes are skipped.
	 * 
	 * @param fields
	 */
	public void parseRecordA(String[] fields) {
		int index = 2;
		try {
			char c = firstCharOrThrow(fields[index]);

			if (c == CODE_A) {
				this.session = fields[index].substring(1);
				c = firstCharOrThrow(fields[++index]);
			}
			if (c == CODE_B)
				c = firstCharOrThrow(fields[++index]);
			if (c == CODE_C)
				c = firstCharOrThrow(fields[++index]);
			if (c == CODE_D) {
				averageBid = Float.parseFloat(fields[index].substring(1));
				c = firstCharOrThrow(fields[++index]);
			}
			if (c == CODE_E) {
				sequence = ValueCodec
						.parseScaledInt(fields[index]);
				c = firstCharOrThrow(fields[++index]);
			}
			if (c == CODE_F) {
				bookValue = Float.parseFloat(fields[index].substring(1));

				c = firstCharOrThrow(fields[++index]);
			}
			if (c == CODE_G) {
				depthLevel = ValueCodec
						.parseScaledInt(fields[index]);
				c = firstCharOrThrow(fields[++index]);
			}
			if (c == CODE_H) {
				lastPrice = Float.parseFloat(fields[index].substring(1));
				c = firstCharOrThrow(fields[++index]);
			}
			if (c == CODE_I) {
				tradeCount = ValueCodec.parseScaledInt(fields[index]);
				c = firstCharOrThrow(fields[++index]);
			}
			if (c == CODE_J) {
				note = fields[index].substring(1);
				c = firstCharOrThrow(fields[++index]);
			}
			if (c == CODE_K) {
				change = Float.parseFloat(fields[index].substring(1));
				c = firstCharOrThrow(fields[++index]);
			}
			if (c == CODE_L) {
				volume = ValueCodec.parseScaledLong(fields[index]);
				c = firstCharOrThrow(fields[++index]);
			}
			if (c == CODE_M) {
				dayLow = Float.parseFloat(fields[index].substring(1));
				c = firstCharOrThrow(fields[++index]);
			}
			if (c == CODE_N) {
				bestBid = Float.parseFloat(fields[index].substring(1));
				c = firstCharOrThrow(fields[++index]);
			}
			if (c == CODE_O) {
				bestAsk = Float.parseFloat(fields[index].substring(1));
				c = firstCharOrThrow(fields[++index]);
			}
			if (c == CODE_P) {
				dayHigh = Float.parseFloat(fields[index].substring(1));
				c = firstCharOrThrow(fields[++index]);
			}
			if (c == CODE_Q) {
				if (lastPrice == -1)
					lastPrice = Float.parseFloat(fields[index].substring(1));
				c = firstCharOrThrow(fields[++index]);
			}
			if (c == CODE_R)
				c = firstCharOrThrow(fields[++index]);
			if (c == CODE_S) {
				previousClose = Float.parseFloat(fields[index].substring(1));
				c = firstCharOrThrow(fields[++index]);
			}
			if (c == CODE_T) {

				c = firstCharOrThrow(fields[++index]);
			}
			if (c == CODE_U) {
				highestBid = Float.parseFloat(fields[index].substring(1));
				c = firstCharOrThrow(fields[++index]);
			}
			if (c == CODE_V) {

				c = firstCharOrThrow(fields[++index]);
			}
			if (c == CODE_W) {
				lowestAsk = Float.parseFloat(fields[index].substring(1));
				c = firstCharOrThrow(fields[++index]);
			}
			if (c == CODE_X)
				c = firstCharOrThrow(fields[++index]);
			if (c == CODE_Y)
				c = firstCharOrThrow(fields[++index]);
			if (c == CODE_Z)

				c = firstCharOrThrow(fields[++index]);
			if (c == CODE_LBRACKET)

				c = firstCharOrThrow(fields[++index]);
			if (c == CODE_BACKSLASH)
				c = firstCharOrThrow(fields[++index]);
			if (c == CODE_RBRACKET) {
				changePercent = Float.parseFloat(fields[index].substring(1));
				c = firstCharOrThrow(fields[++index]);
			}

			if (c == CODE_CARET)
				c = firstCharOrThrow(fields[++index]);

		} catch (Exception ignore) {
		}

		if (change == 0)
			changePercent = 0;
		needsRecalc = true;
	}

	public void parseRecordB(String[] fields) {

		try {
			if (fields[5].length() > 0)
				openPrice = parseFloatSafe(fields[5]);
			else
				openPrice = 0;
			if (fields[7].length() > 0)
				highestBid = parseFloatSafe(fields[7]);
			else
				highestBid = 0;

			if (fields[8].length() > 0)
				lowestAsk = parseFloatSafe(fields[8]);
			else
				lowestAsk = 0;

			if (fields[11].length() > 0)
				askValue = parseFloatSafe(fields[11]);
			else
				askValue = 0;

			if (fields[21].length() > 0)
				extraRatio = parseFloatSafe(fields[21]);
			else
				extraRatio = 0;

			if (fields[43].length() > 0 && !fields[43].equals("null"))
				bidValue = (float) Double.parseDouble(fields[43]);
			else
				bidValue = 0;

		} catch (Exception exx) {
			// must be from some invalid data
		}

		needsRecalc = true;
	}

	// parses the longest parsable prefix, dropping trailing characters
	private final float parseFloatSafe(String raw) {
		if (raw == null)
			return 0;
		float val = 0;
		while (true) {
			try {
				val = Float.parseFloat(raw);
				break;
			} catch (Exception ex) {
				if (raw.length() > 1)
					raw = raw.substring(0, raw.length() - 1);
				else
					break;
			}
		}

		return val;
	}

	public void updateTrend(StockQuote oldstock) {
		if (oldstock == null) {
			if (lastPrice == previousClose) {
				trend = 'N';
			} else if (lastPrice > previousClose) { // increased
				trend = 'U';
			} else if (lastPrice < previousClose) { // dropped
				trend = 'D';
			}
		} else {
			if (lastPrice == oldstock.lastPrice) {
				trend = 'N';
			} else if (lastPrice > oldstock.lastPrice) {
				trend = 'U';
			} else if (lastPrice < oldstock.lastPrice) {
				trend = 'D';
			}
		}
	}

	public String toKey() {
		return group + "|" + name + "|" + lastPrice + "|" + tradeCount + "|"
				+ bidVwap + "|" + askVwap + "|" + volume + "|" + price + "|"
				+ bestBid + "|" + bestAsk + "|" + previousClose;
	}

	public void computeChanges() {
		if (lastPrice == 0) {
			change = 0;
			changePercent = 0;
		} else if (previousClose > 0) {
			change = lastPrice - previousClose;
			changePercent = (lastPrice - previousClose) / previousClose * 100;
		} else {
			change = 0;
			changePercent = 0;
		}
	}

	public void fillEmptyLevels() {
		for (int i = 0; i < 5; i++) {
			((List) topBids).add(new SlotState());
			((List) topAsks).add(new SlotState());
			((List) bidBook).add(new SlotState());
			((List) askBook).add(new SlotState());
			((List) bidSecondary).add(new SlotState());
			((List) askSecondary).add(new SlotState());
		}
	}

	/** GETTER METHODS */
	public float getLastPrice() {
		return (float) this.lastPrice / this.scale;
	}

	public float getBestBid() {
		return (float) this.bestBid / this.scale;
	}

	public float getBestAsk() {
		return (float) this.bestAsk / this.scale;
	}

	public float getDayLow() {
		return (float) this.dayLow / this.scale;
	}

	public float getDayHigh() {
		return (float) this.dayHigh / this.scale;
	}

	public double getPrice() {
		return (double) this.price / this.scale;
	}

	public float getChange() {
		return (float) this.change / this.scale;
	}

	public float getChangePercent() {
		return (float) this.changePercent / this.scale;
	}

	public float getPreviousClose() {
		return (float) this.previousClose / this.scale;
	}

	public float getDayLowScaled() {
		return (float) this.dayLow / this.scale;
	}

	public float getTurnover() {
		return (float) this.turnover / this.scale;
	}

	public float getVwap() {
		return (float) this.vwap / this.scale;
	}

	public float getBidVolume() {
		return (float) this.bidVolume / this.scale;
	}

	public float getHighestBid() {
		return (float) this.highestBid / this.scale;
	}

	public float getLowestAsk() {
		return (float) this.lowestAsk / this.scale;
	}

	public float getOpenPrice() {
		return (float) this.openPrice / this.scale;
	}

	public float getClosePrice() {
		return (float) this.closePrice / this.scale;
	}

	public float getBidValue() {
		return (float) this.bidValue / this.scale;
	}

	public float getAskValue() {
		return (float) this.askValue / this.scale;
	}

	public float getAverageBid() {
		return (float) this.averageBid / this.scale;
	}

	public float getBookValue() {
		return (float) this.bookValue / this.scale;
	}

	public float getBidTurnover() {
		return (float) this.bidTurnover / this.scale;
	}

	public float getAskTurnover() {
		return (float) this.askTurnover / this.scale;
	}

	public float getBidVwap() {
		return (float) this.bidVwap / this.scale;
	}

	public float getAskVwap() {
		return (float) this.askVwap / this.scale;
	}

	public float getPriceA() {
		return (float) this.priceA / this.scale;
	}

	public float getPriceB() {
		return (float) this.priceB / this.scale;
	}

	public float getPriceC() {
		return (float) this.priceC / this.scale;
	}

	public float getPriceD() {
		return (float) this.priceD / this.scale;
	}

	public float getYtdChange() {
		return (float) this.ytdChange / this.scale;
	}

	public float getHighPrice() {
		return (float) this.highPrice / this.scale;
	}

	public float getLimitPrice() {
		return (float) this.limitPrice / this.scale;
	}

	public float getWeight() {
		return (float) this.weight / this.scale;
	}

	public int getBandCount() {
		return ((ScoreRecord) ((Map) this.cashFlows).get(0.0)).count;
	}

	public double getBandAverage() {
		return ((ScoreRecord) ((Map) this.cashFlows).get(0.0)).ratio / this.scale;
	}

	public long getBandVolume() {
		return ((ScoreRecord) ((Map) this.cashFlows).get(0.0)).timestamp;
	}

	public int getBandTrades() {
		return ((ScoreRecord) ((Map) this.cashFlows).get(0.0)).level;
	}

	public double getBandValue() {
		return ((ScoreRecord) ((Map) this.cashFlows).get(0.0)).weight / this.scale;
	}

	public long getBandDeals() {
		return ((ScoreRecord) ((Map) this.cashFlows).get(0.0)).duration;
	}

	public float getMinPrice() {
		return (float) this.minPrice / this.scale;
	}

	public float getMaxPrice() {
		return (float) this.maxPrice / this.scale;
	}

	/** SETTER METHODS */
	public void setBand(int count, double ave, long vol, int trades,
			double value, long deals) {
		ScoreRecord band = new ScoreRecord();
		band.count = count;
		band.ratio = ave;
		band.timestamp = vol;
		band.level = trades;
		band.weight = value;
		band.duration = deals;
		((Map) this.cashFlows).put(0.0, band);
	}

	public void setDayHighToLast() {
		this.dayHigh = lastPrice;
	}

	public void set(int cmd, String[] data) throws Exception {
		if (data == null)
			return;
		for (int i = 0; i < data.length; i++) {
			if (data[i] != null && data[i].length() > 1) {
				switch (data[i].charAt(0)) {
				case CODE_A:
					bidText = data[i].substring(1);
					break;

				case CODE_B_3:
					askText = data[i].substring(1);
					break;
				}
			}
		}
	}

	/**
	 * Widens the highest bid and lowest ask to the current best bid and ask
	 */
	private final void clampHighestBid() {
		if (highestBid > 0 && bestBid > highestBid) {
			highestBid = bestBid;
		}

		if (lowestAsk > 0 && bestAsk > 0 && bestAsk < lowestAsk) {
			lowestAsk = bestAsk;
		}
	}
}
