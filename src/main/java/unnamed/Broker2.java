package unnamed;

public class Broker2 implements Cloneable {

    public String symbol = null;
    public String shortCode = null;
    public String longCode = null;
    public String category = null;
    public String name = null;

    public int freq = -1;
    public long buyVolume = -1;
    public long sellVolume = -1;
    public long totalVolume = -1;
    public double buyValue = -1;
    public double sellValue = -1;
    public double totalValue = -1;

    public static final char TAG_A = 'A';
    public static final char TAG_B = 'B';
    public static final char TAG_C = 'C';
    public static final char TAG_D = 'D';
    public static final char TAG_E = 'E';
    public static final char TAG_F = 'F';
    public static final char TAG_G = 'G';
    public static final char TAG_H = 'H'; // category
    public static final char TAG_I = 'I';

    public boolean parsed = false;

    public Broker2() {
        reset();
    }

    public Broker2(String xSymbol, String shortCode, String longCode) {
        this();
        symbol = xSymbol;
        this.shortCode = shortCode;
        this.longCode = longCode;
    }

    public void reset() {
        freq = 0;
        buyVolume = 0;
        sellVolume = 0;
        totalVolume = 0;
        buyValue = 0;
        sellValue = 0;
        totalValue = 0;
    }

    public void parseFields(String[] fields) throws Exception {
        if (fields == null) {
            return;
        }

        for (int i = 0; i < fields.length; i++) {
            if (fields[i] != null && fields[i].length() > 1) {

                switch (fields[i].charAt(0)) {

                    case TAG_A:
                        double cost = NumberCodec.parseDouble(fields[i].substring(1));
                        if (cost > 0) {
                            buyValue = cost;
                        }
                        break;

                    case TAG_B:
                        cost = NumberCodec.parseDouble(fields[i].substring(1));
                        if (cost > 0) {
                            sellValue = cost;
                        }
                        break;

                    case TAG_C:
                        cost = NumberCodec.parseDouble(fields[i].substring(1));
                        if (cost > 0) {
                            totalValue = cost;
                        }
                        break;

                    case TAG_D:
                        long vol = (NumberCodec.parseLong(fields[i].substring(1)));
                        if (vol > 0) {
                            buyVolume = vol;
                        }
                        break;

                    case TAG_E:
                        vol = (NumberCodec.parseLong(fields[i].substring(1)));
                        if (vol > 0) {
                            sellVolume = vol;
                        }
                        break;

                    case TAG_F:
                        vol = (NumberCodec.parseLong(fields[i].substring(1)));
                        if (vol > 0) {
                            totalVolume = vol;
                        }
                        break;

                    case TAG_G:
                        freq = (int) (NumberCodec.parseLong(fields[i].substring(1)));
                        break;
                    case TAG_H:
                        category = (fields[i].substring(1));
                        break;
                    default:
                        break;
                }
            }
        }
        parsed = true;
    }

    public String encodeChanges(Broker2 tickerRec, boolean prog, int s_type) {

        // a full record is written when there is nothing to compare against
        boolean isUpdate = (tickerRec == null) ? true : false;

        isUpdate = isUpdate || prog;

        int updates = 0;
        TextBuffer _TB = new TextBuffer();

        if (isUpdate) {
            _TB.append(Short.valueOf((short) 2));
            _TB.append("\u0002");
            _TB.append(Short.valueOf((short) 100));
            _TB.append("\u001c");
            if (longCode != null) {
                _TB.append(Short.valueOf((short) 6));
                _TB.append("\u0002");
                _TB.append(longCode);
                _TB.append("\u001c");
            } else {
                _TB.append(Short.valueOf((short) 5));
                _TB.append("\u0002");
                _TB.append(shortCode);
                _TB.append("\u001c");
            }

            _TB.append(Short.valueOf((short) 1));
            _TB.append("\u0002");
            _TB.append(symbol);
            _TB.append("\u001c");

            _TB.append(Short.valueOf((short) 3));
            _TB.append("\u0002");

            if (tickerRec == null) {
                tickerRec = new Broker2();
            }

            // populate only changed values
            if (freq != tickerRec.freq) {
                _TB.append("\u0019");
                _TB.append(Broker2.TAG_G);
                _TB.append(NumberCodec.format((double) freq));
                updates++;
            }

            if (buyVolume != tickerRec.buyVolume) {
                _TB.append("\u0019");
                _TB.append(Broker2.TAG_D);
                _TB.append(NumberCodec.format((double) buyVolume));
                updates++;
            }
            if (buyValue != tickerRec.buyValue) {
                _TB.append("\u0019");
                _TB.append(Broker2.TAG_A);
                _TB.append(NumberCodec.format(buyValue));
                updates++;
            }

            if (sellVolume != tickerRec.sellVolume) {
                _TB.append("\u0019");
                _TB.append(Broker2.TAG_E);
                _TB.append(NumberCodec.format((double) sellVolume));
                updates++;
            }
            if (sellValue != tickerRec.sellValue) {
                _TB.append("\u0019");
                _TB.append(Broker2.TAG_B);
                _TB.append(NumberCodec.format(sellValue));
                updates++;
            }

            if (totalValue != tickerRec.totalValue) {
                _TB.append("\u0019");
                _TB.append(Broker2.TAG_C);
                _TB.append(NumberCodec.format(totalValue));
                updates++;
            }

            if (totalVolume != tickerRec.totalVolume) {
                _TB.append("\u0019");
                _TB.append(Broker2.TAG_F);
                _TB.append(NumberCodec.format((double) totalVolume));
                updates++;
            }
        } else {
            _TB.append("\u0019");
            _TB.append(symbol);
            switch (s_type) {
                case 5:

                    if (freq != tickerRec.freq) {
                        _TB.append("\u0018");
                        _TB.append(NumberCodec.format((double) freq));
                        updates++;
                    }
                    break;

                case 4:
                    if (totalVolume != tickerRec.totalVolume) {
                        _TB.append("\u0018");
                        _TB.append(NumberCodec.format((double) totalVolume));
                        updates++;
                    }
                    break;
                case 6:
                    if (totalValue != tickerRec.totalValue) {
                        _TB.append("\u0018");
                        _TB.append(NumberCodec.format(totalValue));
                        updates++;
                    }
                    break;
            }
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
        return "Broker{" + "symbol='" + symbol + '\'' + ", name='" + name + '\''
                + ", freq=" + freq + ", bVolume=" + buyVolume + ", sVolume=" + sellVolume
                + ", totalVolume=" + totalVolume + ", bValue=" + buyValue + ", sValue=" + sellValue
                + ", totalValue=" + totalValue + '}';
    }
}
