/*
 * Adds four optional text tags, A to D, to the quote record it extends. When encoding, it writes
 * the tag changes after the base record's change string. When parsing, the base record reads the
 * fields first and then the same array is scanned again for the four tags.
 */
package unnamed;

public class TaggedRecord extends QuoteRecord {

    public String tagA;
    public String tagB;
    public String tagC;
    public String tagD;

    public static final char TAG_A = 'A';
    public static final char TAG_B = 'B';
    public static final char TAG_C = 'C';
    public static final char TAG_D = 'D';

    public TaggedRecord(String exchange, String symbol, String marketCode, int type) {
        super(exchange, symbol, marketCode, type);
        // Both constructors set status to 1 after the base constructor runs.
        status = 1;
    }

    public TaggedRecord(String exchange, String symbol, String marketCode, long gTS, int type) {
        super(exchange, symbol, marketCode, gTS, type);
        status = 1;
    }

    public String encodeChanges(TaggedRecord cRec, int updateType) {

        String baseChanges = super.toUpdateString(cRec, updateType);
        // If the base finds no changes, the method returns null, so a change in the tags alone is
        // never sent.
        if (baseChanges != null) {
            if (cRec == null) {
                // compare against a blank record of the same identity
                cRec = new TaggedRecord(super.exchange, super.symbol, super.market, quoteType);
            }
            StringBuffer sBuff = new StringBuffer(baseChanges);

            // A tag that is null is never written. For example, tagA "X" against "X" is skipped,
            // while tagA "Y" against "X" appends the separator, 'A' and "Y".
            if (tagA != null && !tagA.equals(cRec.tagA)) {
                sBuff.append("\u0019");
                sBuff.append(TAG_A);
                sBuff.append(tagA);
            }
            if (tagB != null && !tagB.equals(cRec.tagB)) {
                sBuff.append("\u0019");
                sBuff.append(TAG_B);
                sBuff.append(tagB);
            }
            if (tagC != null && !tagC.equals(cRec.tagC)) {
                sBuff.append("\u0019");
                sBuff.append(TAG_C);
                sBuff.append(tagC);
            }
            if (tagD != null && !tagD.equals(cRec.tagD)) {
                sBuff.append("\u0019");
                sBuff.append(TAG_D);
                sBuff.append(tagD);
            }

            return sBuff.toString();
        }

        return null;
    }

    @Override
    public void parseFields(String[] fields) {

        // The base parses first, and then this loop reads the same fields again; fields of length
        // 0 or 1 carry no value and are skipped.
        super.parseFields(fields);

        for (int i = 0; i < fields.length; i++) {
            if (fields[i] != null && fields[i].length() > 1) {

                switch (fields[i].charAt(0)) {
                    case TAG_A:
                        tagA = (fields[i].substring(1));
                        break;
                    case TAG_B:
                        tagB = (fields[i].substring(1));
                        break;
                    case TAG_C:
                        tagC = (fields[i].substring(1));
                        break;
                    case TAG_D:
                        tagD = (fields[i].substring(1));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public Object copy() throws CloneNotSupportedException {
        // Returns whatever clone returns, typed as Object.
        return clone();
    }
}
