/*
 * Keeps the quote state for one exchange, market and symbol as two lists of records keyed by
 * sequence number, and turns each incoming field array into an outgoing change message.
 * applyUpdate parses the fields once to learn the status and sequence number, then picks the
 * best-quote list for status 1 and the plain list otherwise. It finds or creates the entry,
 * snapshots it by cloning, applies the fields and encodes the difference against the snapshot. New
 * entries are appended and the list is re-sorted, so both lists stay in ascending sequence order.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class QuoteBook
{
    public String exchange = null;
    public String market = null;
    public String symbol = null;
    public int quoteType = 1;
    /**
     * QuoteRecord entries, unique by sequenceNumber and kept ascending by it.
     */
    private List quotes = null;
    /**
     * TaggedRecord entries for status 1 updates, under the same ordering and uniqueness rule.
     */
    private List bestQuotes = null;
    
    public QuoteBook(String exchange, String market, String symbol, int quoteType)
    {
        this.exchange = exchange;
        this.market = market;
        this.symbol = symbol;
        this.quoteType = quoteType;
        this.quotes = new ArrayList();
        this.bestQuotes = new ArrayList();
    }
    
    public String getSymbol()
    {
        return this.symbol;
    }
    
    /**
     * The lookup runs first, so a sequence number is never added twice. A new record takes this
     * book's exchange, market, symbol and quoteType, and the whole list is re-sorted after each
     * insert.
     */
    public QuoteRecord findOrAddQuote(long sequenceNumber)
    {
        QuoteRecord value = null;
        if ((value = findQuote(sequenceNumber)) != null)
        {
            return value;
        }
        value = new QuoteRecord(this.exchange, this.market, this.symbol, sequenceNumber, this.quoteType);
        this.quotes.add(value);
        sortQuotes();
        return value;
    }
    
    public TaggedRecord findOrAddBestQuote(long sequenceNumber)
    {
        TaggedRecord value = null;
        if ((value = findBestQuote(sequenceNumber)) != null)
        {
            return value;
        }
        value = new TaggedRecord(this.exchange, this.market, this.symbol, sequenceNumber, this.quoteType);
        this.bestQuotes.add(value);
        sortBestQuotes();
        return value;
    }
    
    /**
     * Linear scan that does not use the sort order; it returns null when no entry matches.
     */
    public QuoteRecord findQuote(long sequenceNumber)
    {
        QuoteRecord result = null;
        for (int i = 0; i < this.quotes.size(); ++i)
        {
            QuoteRecord q = (QuoteRecord)this.quotes.get(i);
            if (q.sequenceNumber == sequenceNumber)
            {
                return q;
            }
            result = null;
        }
        return result;
    }
    
    public TaggedRecord findBestQuote(long sequenceNumber)
    {
        TaggedRecord result = null;
        for (int i = 0; i < this.bestQuotes.size(); ++i)
        {
            TaggedRecord q = (TaggedRecord)this.bestQuotes.get(i);
            if (q.sequenceNumber == sequenceNumber)
            {
                return q;
            }
            result = null;
        }
        return result;
    }
    
    private final void sortQuotes()
    {
        // Compares explicitly rather than subtracting, since the difference of two long values can
        // overflow or not fit an int.
        Comparator comparator = new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                if (((QuoteRecord)o1).sequenceNumber == ((QuoteRecord)o2).sequenceNumber)
                {
                    return 0;
                }
                if (((QuoteRecord)o1).sequenceNumber < ((QuoteRecord)o2).sequenceNumber)
                {
                    return -1;
                }
                return 1;
            }

        };
        Collections.sort(this.quotes, comparator);
    }
    
    private final void sortBestQuotes()
    {
        Comparator comparator = new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                if (((TaggedRecord)o1).sequenceNumber == ((TaggedRecord)o2).sequenceNumber)
                {
                    return 0;
                }
                if (((TaggedRecord)o1).sequenceNumber < ((TaggedRecord)o2).sequenceNumber)
                {
                    return -1;
                }
                return 1;
            }

        };
        Collections.sort(this.bestQuotes, comparator);
    }
    
    /**
     * A field array without a TIMESTAMP_CODE entry leaves sequenceNumber at -1, so all such
     * updates share the entry keyed -1. Example: a field "i1" sets status to 1 and routes the
     * update to bestQuotes, while "i0", an unparsable status or no status field routes it to
     * quotes.
     */
    public String applyUpdate(String[] fields)
    {
        QuoteRecord quote = new QuoteRecord(this.exchange, this.market, this.symbol, -1, this.quoteType);
        quote.parseFields(fields);
        // updates with status 1 go to the best quotes
        if (quote.status == 1)
        {
            TaggedRecord q = findOrAddBestQuote(quote.sequenceNumber);
            TaggedRecord previous = null;
            try
            {
                previous = (TaggedRecord)q.clone();
            }
            catch (CloneNotSupportedException ex)
            {
                ex.printStackTrace();
            }
            q.parseFields(fields);
            return q.encodeChanges(previous, 3);
        }
        QuoteRecord q = findOrAddQuote(quote.sequenceNumber);
        QuoteRecord previous = null;
        try
        {
            // The snapshot must be taken before parseFields changes q. If cloning fails, previous
            // stays null and toUpdateString compares against a fresh record, so every set field is
            // sent.
            previous = (QuoteRecord)q.clone();
        }
        catch (CloneNotSupportedException ex)
        {
            ex.printStackTrace();
        }
        q.parseFields(fields);
        // Null when the fields changed nothing in q.
        return q.toUpdateString(previous, 3);
    }
    
    /**
     * Returns the internal list itself, so callers see later inserts, and any change they make
     * alters the book.
     */
    public List<QuoteRecord> getQuotes()
    {
        return (List<QuoteRecord>)this.quotes;
    }
    
    public List<TaggedRecord> getBestQuotes()
    {
        return (List<TaggedRecord>)this.bestQuotes;
    }
}
