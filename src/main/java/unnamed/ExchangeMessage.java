package unnamed;

public class ExchangeMessage {

    public String peer = null;
    public String sessionId = null;
    public String channel = null;

    public String clientOrderId = null;
    public int quantity = 0;
    public String instrument = null;
    public String sideCode = null;
    public String comment1 = null;
    public String comment2 = null;
    public String refCode = null;
    public String stateCode = null;

    public int errorCode = -1;
    public int msgType = 0;
    public int retries = 0;
    public String text = null;

    public static final char TAG_C = 'C';
    public static final char TAG_D = 'D';
    public static final char TAG_LOWER_C = 'c';
    public static final char TAG_LOWER_D = 'd';
    public static final char TAG_LOWER_E = 'e';
    public static final char TAG_LOWER_G = 'g';
    public static final char TAG_LOWER_H = 'h';
    public static final char TAG_LOWER_I = 'i';
    public static final char TAG_LOWER_J = 'j';
    public static final char TAG_LOWER_K = 'k';

    public ExchangeMessage(String sessionId, String channel, String peer, int msgType) {
        this.sessionId = sessionId;
        this.channel = channel;
        this.peer = peer;
        this.msgType = msgType;
    }

    public void decode(String message) {
        clearFields();

        String fields[] = message.split("\u0019");
        for (int i = 0; i < fields.length; i++) {
            try {

                if ((fields[i] == null) || (fields[i].length() <= 1)) {
                    continue;
                }

                char ch = fields[i].charAt(0);
                switch (ch) {

                    case TAG_C:
                        instrument = fields[i].substring(1);
                        break;
                    case TAG_D:
                        errorCode = Integer.parseInt(fields[i].substring(1));
                        break;
                    case TAG_LOWER_C:
                        comment1 = fields[i].substring(1);
                        break;
                    case TAG_LOWER_D:
                        refCode = fields[i].substring(1);
                        break;
                    case TAG_LOWER_E:
                        comment2 = fields[i].substring(1);
                        break;
                    case TAG_LOWER_G:
                        quantity = Integer.parseInt(fields[i].substring(1));
                        break;
                    case TAG_LOWER_H:
                        stateCode = fields[i].substring(1);
                        break;
                    case TAG_LOWER_I:
                        sideCode = fields[i].substring(1);
                        break;
                    case TAG_LOWER_J:
                        retries = Integer.parseInt(fields[i].substring(1));
                        break;
                    case TAG_LOWER_K:
                        text = fields[i].substring(1);
                        break;
                    default:
                        break;
                }

            } catch (Exception e) {
            }
        }
        fields = null;
    }

    private final void clearFields() {
        clientOrderId = null;
        quantity = 0;
        instrument = null;
        sideCode = null;
        comment1 = null;
        comment2 = null;
        refCode = null;
        stateCode = null;
        text = null;
        errorCode = -1;
        retries = 0;
    }

    public String encode() {
        TextBuffer _TB = new TextBuffer();

        _TB.append(Short.valueOf((short) 2));
        _TB.append("\u0002");
        _TB.append(Short.valueOf((short) 112));
        _TB.append("\u001c");

        if (channel != null) {
            _TB.append(Short.valueOf((short) 6));
            _TB.append("\u0002");
            _TB.append(channel);
            _TB.append("\u001c");
        }

        _TB.append(Short.valueOf((short) 5));
        _TB.append("\u0002");
        _TB.append(sessionId);
        _TB.append("\u001c");

        _TB.append(Short.valueOf((short) 1));
        _TB.append("\u0002");
        _TB.append(peer);
        _TB.append("\u001c");

        _TB.append(Short.valueOf((short) 10));
        _TB.append("\u0002");
        _TB.append(Integer.valueOf(msgType));
        _TB.append("\u001c");

        _TB.append(Short.valueOf((short) 3));
        _TB.append("\u0002");

        _TB.append("\u0019");
        _TB.append(TAG_LOWER_H);
        _TB.append(stateCode);

        _TB.append("\u0019");
        _TB.append(TAG_LOWER_G);
        _TB.append(Integer.valueOf(quantity));

        _TB.append("\u0019");
        _TB.append(TAG_C);
        _TB.append(instrument);

        _TB.append("\u0019");
        _TB.append(TAG_LOWER_C);
        _TB.append(comment1);

        _TB.append("\u0019");
        _TB.append(TAG_LOWER_E);
        _TB.append(comment2);

        _TB.append("\u0019");
        _TB.append(TAG_D);
        _TB.append(Integer.valueOf(errorCode));

        _TB.append("\u0019");
        _TB.append(TAG_LOWER_D);
        _TB.append(refCode);

        _TB.append("\u0019");
        _TB.append(TAG_LOWER_I);
        _TB.append(sideCode);

        _TB.append("\u0019");
        _TB.append(TAG_LOWER_J);
        _TB.append(Integer.valueOf(retries));

        _TB.append("\u0019");
        _TB.append(TAG_LOWER_K);
        _TB.append(text);

        return _TB.toString();
    }
}
