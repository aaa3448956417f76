package unnamed;

public class VasEvent2 implements Cloneable {

    public String account = null;
    public String symbol = null;
    public String remark = null;

    public int type = -1;
    public int status = -1;
    public int priority = -1;

    public long amount = -1;
    public long volume = -1;
    public long totalAmount = -1;

    public String detailA = null;
    public String detailB = null;
    public String reference = null;
    public String note = null;
    public String reason = null;

    public static final char TAG_A = 'A';  // Event Type
    public static final char TAG_B = 'B';  // Event Account
    public static final char TAG_C = 'C';  // Status
    public static final char TAG_D = 'D';  // Priority
    public static final char TAG_E = 'E';  // DetailA
    public static final char TAG_F = 'F';  // DetailB
    public static final char TAG_G = 'G';  // Amount
    public static final char TAG_H = 'H';  // Volume
    public static final char TAG_I = 'I';  // Reference
    public static final char TAG_J = 'J';  // Note
    public static final char TAG_K = 'K';  // Reason
    public static final char TAG_L = 'L';  // Total Amount

    public VasEvent2(String symbol) {
        this.symbol = symbol;
    }

    public VasEvent2(String symbol, int type) {
        this.symbol = symbol;
        this.type = type;
    }

    public void parseFields(String[] fields) throws Exception {

        if (fields == null) {
            return;
        }

        for (int i = 0; i < fields.length; i++) {

            if ((fields[i] == null) || (fields[i].length() <= 1)) {
                continue;
            }

            char ch = fields[i].charAt(0);
            String data = fields[i].substring(1);

            switch (ch) {
                case TAG_A:
                    type = Integer.parseInt(data);
                    break;
                case TAG_B:
                    account = data;
                    break;
                case TAG_C:
                    status = Integer.parseInt(data);
                    break;
                case TAG_D:
                    priority = Integer.parseInt(data);
                    break;
                case TAG_E:
                    detailA = data;
                    break;
                case TAG_F:
                    detailB = data;
                    break;
                case TAG_G:
                    amount = (NumberCodec.parseLong(data));
                    break;
                case TAG_H:
                    volume = (NumberCodec.parseLong(data));
                    break;
                case TAG_I:
                    reference = data;
                    break;
                case TAG_J:
                    note = data;
                    break;
                case TAG_K:
                    reason = data;
                    break;
                case TAG_L:
                    totalAmount = (NumberCodec.parseLong(data));
                    break;
                default:
                    break;
            }

        }

    }

    public String encodeChanges(VasEvent2 tickerRec) {

        int updates = 0;
        TextBuffer _TB = new TextBuffer();

        _TB.append(Short.valueOf((short) 2));
        _TB.append("\u0002");
        _TB.append(Short.valueOf((short) 107));
        _TB.append("\u001c");

        _TB.append(Short.valueOf((short) 5));
        _TB.append("\u0002");
        _TB.append(symbol);
        _TB.append("\u001c");

        if (tickerRec == null) {
            tickerRec = new VasEvent2(symbol);
        }

        _TB.append(Short.valueOf((short) 3));
        _TB.append("\u0002");

        // the event type is always written, the rest only when changed
        _TB.append("\u0019");
        _TB.append(VasEvent2.TAG_A);
        _TB.append(Integer.valueOf(type));

        if (account != null && !account.equals(tickerRec.account)) {
            _TB.append("\u0019");
            _TB.append(VasEvent2.TAG_B);
            _TB.append(account);
            updates++;
        }
        if (status != tickerRec.status) {
            _TB.append("\u0019");
            _TB.append(VasEvent2.TAG_C);
            _TB.append(Integer.valueOf(status));
            updates++;
        }

        if (priority != tickerRec.priority) {
            _TB.append("\u0019");
            _TB.append(VasEvent2.TAG_D);
            _TB.append(Integer.valueOf(priority));
            updates++;
        }

        if (detailA != null && !detailA.equals(tickerRec.detailA)) {
            _TB.append("\u0019");
            _TB.append(VasEvent2.TAG_E);
            _TB.append(detailA);
            updates++;
        }

        if (detailB != null && !detailB.equals(tickerRec.detailB)) {
            _TB.append("\u0019");
            _TB.append(VasEvent2.TAG_F);
            _TB.append(detailB);
            updates++;
        }

        if (amount != tickerRec.amount) {
            _TB.append("\u0019");
            _TB.append(VasEvent2.TAG_G);
            _TB.append(NumberCodec.format((double) amount));
            updates++;
        }

        if (volume != tickerRec.volume) {
            _TB.append("\u0019");
            _TB.append(VasEvent2.TAG_H);
            _TB.append(NumberCodec.format((double) volume));
            updates++;
        }

        if (reference != null && !reference.equals(tickerRec.reference)) {
            _TB.append("\u0019");
            _TB.append(VasEvent2.TAG_I);
            _TB.append(reference);
            updates++;
        }

        if (note != null && !note.equals(tickerRec.note)) {
            _TB.append("\u0019");
            _TB.append(VasEvent2.TAG_J);
            _TB.append(note);
            updates++;
        }

        if (reason != null && !reason.equals(tickerRec.reason)) {
            _TB.append("\u0019");
            _TB.append(VasEvent2.TAG_K);
            _TB.append(reason);
            updates++;
        }

        if (totalAmount != tickerRec.totalAmount) {
            _TB.append("\u0019");
            _TB.append(VasEvent2.TAG_L);
            _TB.append(NumberCodec.format((double) totalAmount));
            updates++;
        }

        if (updates > 0) {
            return _TB.toString();
        }
        return null;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public String toString() {
        StringBuffer sBuff = new StringBuffer("Vas Event : ");
        sBuff.append(account).append(",")
                .append(symbol).append(",")
                .append(type).append(",")
                .append(status).append(",")
                .append(priority).append(",")
                .append(detailA).append(",")
                .append(detailB).append(",")
                .append(amount).append(",")
                .append(volume).append(",")
                .append(reference).append(",")
                .append(note).append(",")
                .append(reason);
        return sBuff.toString();
    }
}
