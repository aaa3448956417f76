/*
 * Holds one quote keyed by sequence number and converts between a field array and a delimited
 * change message. parseFields reads each entry as a one-character FieldCodes code followed by its
 * value and stores it in a field. toUpdateString writes back, under the same code, only the values
 * that differ from a previous record, then the sequence number and status. Callers clone a record
 * before parsing into it so the clone can serve as the previous state.
 */
package unnamed;

/**
 *	An object to hold the data associated with a quote update.
 */

public class QuoteRecord implements Cloneable, FieldCodes
{
    public String exchange = null;
    public String market = null;
    public String symbol = null;
    public String description = null;
    public String category = null;
    public String note = null;
    public String tag = null;
    public String label = null;
    public String comment = null;
    public String name= null;
    public int quoteType = 1;
    /**
     * Read from the NOTE_CODE field; it falls to 0 when that value is not a decimal integer.
     */
    public int status = 0;
    public int flags = 0;
    /**
     * Stays -1 unless set by the second constructor or a TIMESTAMP_CODE field.
     */
    public long sequenceNumber = -1;
    /**
     * Prices start at -1, the same value a fresh baseline holds, so a price never set is not sent
     * by toUpdateString.
     */
    public double bidPrice = -1;
    public double askPrice = -1;
    public double openPrice = -1;
    public double closePrice = -1;
    public double highPrice = -1;
    public double lowPrice = -1;
    
    /**
     * Leaves sequenceNumber at -1; toUpdateString uses this form to build an empty baseline.
     */
    public QuoteRecord(String exchange, String market, String symbol, int quoteType)
    {
        this.exchange = exchange;
        this.market = market;
        this.symbol = symbol;
        this.quoteType = quoteType;
    }
    
    public QuoteRecord(String exchange, String market, String symbol, long sequenceNumber, int quoteType)
    {
        this(exchange, market, symbol, quoteType);
        this.sequenceNumber = sequenceNumber;
    }
    
    /**
     * The header is a run of number, \002, value and \034 entries carrying updateType, market,
     * exchange, symbol and the fixed value 14 under key 10. quoteType is added under key 11 only
     * when it is not 1, and the field list follows key 3.
     */
    public String toUpdateString(QuoteRecord previous, int updateType)
    {
        boolean changes = false;
        StringBuffer buffer = new StringBuffer();
        buffer.append(2);
        buffer.append("\002");
        buffer.append(updateType);
        buffer.append("\034");
        buffer.append(6);
        buffer.append("\002");
        buffer.append(market);
        buffer.append("\034");
        buffer.append(5);
        buffer.append("\002");
        buffer.append(exchange);
        buffer.append("\034");
        buffer.append(1);
        buffer.append("\002");
        buffer.append(symbol);
        buffer.append("\034");
        buffer.append(10);
        buffer.append("\002");
        buffer.append(14);
        buffer.append("\034");
        if (quoteType != 1)
        {
            buffer.append(11);
            buffer.append("\002");
            buffer.append(quoteType);
            buffer.append("\034");
        }
        buffer.append(3);
        buffer.append("\002");
        // A null previous becomes a record with only its identity set. Every non-null string,
        // every price other than -1 and any non-zero flags are then emitted.
        if (previous == null)
        {
            previous = new QuoteRecord(this.exchange, this.market, this.symbol, this.quoteType);
        }
        // String fields are sent only when non-null and unequal to the previous value, so a field
        // that went back to null is never reported.
        if (this.label != null && !this.label.equals(previous.label))
        {
            buffer.append("\031");
            buffer.append(NAME_CODE);
            buffer.append(this.label);
            changes = true;
        }
        if (this.description != null && !this.description.equals(previous.description))
        {
            buffer.append("\031");
            buffer.append(DESCRIPTION_CODE);
            buffer.append(this.description);
            changes = true;
        }
        if (this.category != null && !this.category.equals(previous.category))
        {
            buffer.append("\031");
            buffer.append(CATEGORY_CODE);
            buffer.append(this.category);
            changes = true;
        }
        // The codes here mirror parseFields (label under NAME_CODE, note under LABEL_CODE, comment
        // under STATUS_CODE, and so on), so parsing this output restores the same fields.
        if (this.note != null && !this.note.equals(previous.note))
        {
            buffer.append("\031");
            buffer.append(LABEL_CODE);
            buffer.append(this.note);
            changes = true;
        }
        if (this.comment != null && !this.comment.equals(previous.comment))
        {
            buffer.append("\031");
            buffer.append(STATUS_CODE);
            buffer.append(this.comment);
            changes = true;
        }
        // Prices compare with != and are written through NumberCodec.format, so a move from -1 to
        // any real price is sent.
        if (this.bidPrice != previous.bidPrice)
        {
            buffer.append("\031");
            buffer.append(BID_CODE);
            buffer.append(NumberCodec.format(this.bidPrice));
            changes = true;
        }
        if (this.askPrice != previous.askPrice)
        {
            buffer.append("\031");
            buffer.append(ASK_CODE);
            buffer.append(NumberCodec.format(this.askPrice));
            changes = true;
        }
        if (this.openPrice != previous.openPrice)
        {
            buffer.append("\031");
            buffer.append(TRADE_CODE);
            buffer.append(NumberCodec.format(this.openPrice));
            changes = true;
        }
        if (this.highPrice != previous.highPrice)
        {
            buffer.append("\031");
            buffer.append(SUBTOTAL_CODE);
            buffer.append(NumberCodec.format(this.highPrice));
            changes = true;
        }
        if (this.lowPrice != previous.lowPrice)
        {
            buffer.append("\031");
            buffer.append(TOTAL_CODE);
            buffer.append(NumberCodec.format(this.lowPrice));
            changes = true;
        }
        if (this.name != null && !this.name.equals(previous.name))
        {
            buffer.append("\031");
            buffer.append(ORDER_CODE);
            buffer.append(this.name);
            changes = true;
        }
        if (this.closePrice != previous.closePrice)
        {
            buffer.append("\031");
            buffer.append(PRICE_CODE);
            buffer.append(NumberCodec.format(this.closePrice));
            changes = true;
        }
        // Flags are written as a plain decimal int, not through NumberCodec, matching the
        // Integer.parseInt used when reading them.
        if (this.flags != previous.flags)
        {
            buffer.append("\031");
            buffer.append(FLAGS_CODE);
            buffer.append(this.flags);
            changes = true;
        }
        // Sequence number and status are appended only when some field changed; otherwise the
        // method returns null, which callers must expect. Example: if only bidPrice differs, the
        // body is \031, BID_CODE and the formatted bid, then the TIMESTAMP_CODE and NOTE_CODE
        // entries.
        if (changes)
        {
            buffer.append("\031");
            buffer.append(TIMESTAMP_CODE);
            buffer.append(NumberCodec.format((double) this.sequenceNumber));
            buffer.append("\031");
            buffer.append(NOTE_CODE);
            buffer.append(this.status);
            return buffer.toString();
        }
        return null;
    }
    
    /**
     * fields must be non-null. Entries are read in order, so a repeated code keeps its last value.
     * Null entries and one-character entries are skipped, so a code with an empty value never
     * clears a field, and unknown codes are ignored.
     */
    public void parseFields(String[] fields)
    {
        for (int i = 0; i < fields.length; ++i)
        {
            if (fields[i] == null || fields[i].length() <= 1)
                continue;
            switch (fields[i].charAt(0))
            {
                case NAME_CODE:
                    this.label = fields[i].substring(1);
                    break;
                    
                case DESCRIPTION_CODE:
                    this.description = fields[i].substring(1);
                    break;
                    
                case CATEGORY_CODE:
                    this.category = fields[i].substring(1);
                    break;
                    
                case LABEL_CODE:
                    this.note = fields[i].substring(1);
                    break;
                    
                case STATUS_CODE:
                    this.comment = fields[i].substring(1);
                    break;
                    
                // status and flags fall back to 0 on a malformed number rather than keeping their
                // old value.
                case NOTE_CODE:
                    try {
                        this.status = Integer.parseInt(fields[i].substring(1));
                    } catch (Exception ex) {
                        this.status = 0;
                    }
                    break;
                    
                case FLAGS_CODE:
                    try {
                        this.flags = Integer.parseInt(fields[i].substring(1));
                    } catch (Exception ex) {
                        this.flags = 0;
                    }
                    break;
                    
                // This case and the price cases go through NumberCodec, whose exceptions are not
                // caught here and leave the remaining entries unread.
                case TIMESTAMP_CODE:
                    this.sequenceNumber = NumberCodec.parseLong(fields[i].substring(1));
                    break;
                    
                case unnamed.FieldCodes.BID_CODE:
                    this.bidPrice = NumberCodec.parseDouble(fields[i].substring(1));
                    break;
                    
                case unnamed.FieldCodes.ASK_CODE:
                    this.askPrice = NumberCodec.parseDouble(fields[i].substring(1));
                    break;
                    
                case TRADE_CODE:
                    this.openPrice = NumberCodec.parseDouble(fields[i].substring(1));
                    break;
                    
                case TOTAL_CODE:
                    this.lowPrice = NumberCodec.parseDouble(fields[i].substring(1));
                    break;
                    
                case SUBTOTAL_CODE:
                    this.highPrice = NumberCodec.parseDouble(fields[i].substring(1));
                    break;
                    
                case ORDER_CODE:
                    this.name = fields[i].substring(1);
                    break;
                    
                case PRICE_CODE:
                    this.closePrice = NumberCodec.parseDouble(fields[i].substring(1));
                    break;
                    
                default:
                    break;
            }
        }
    }
    
    /**
     * Field-by-field copy via Object.clone. String fields point at the same objects, which
     * parseFields only replaces and never edits.
     */
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
    
    public Object copy() throws CloneNotSupportedException
    {
        return clone();
    }
    
    /**
     * Fields are colon-separated up to lowPrice; name, closePrice and flags follow with no
     * separator.
     */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer("Quote values : ");
        buffer.append(symbol).append(":").append(label).append(":");
        buffer.append(sequenceNumber).append(":").append(quoteType).append(":");
        buffer.append(bidPrice).append(":");
        buffer.append(askPrice).append(":");
        buffer.append(openPrice).append(":");
        buffer.append(highPrice).append(":");
        buffer.append(lowPrice);
        buffer.append(name);
        buffer.append(closePrice);
        buffer.append(flags);
        
        return buffer.toString();
    }
}
