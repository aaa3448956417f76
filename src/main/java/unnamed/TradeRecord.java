package unnamed;

import java.io.Serializable;

public class TradeRecord implements Serializable, Cloneable {

    private static final long serialVersionUID = 751362480008L;

    /* fields */
    public String loginName = null;
    public String clientCode = null;
    public String accountCode = null;
    public String description = null;

    public float weight = -1;
    public int quantity = -1;
    public int level = -1;
    public float threshold = -1;

    public int typeCode = 0;
    public int subtype = 0;

    public float maxValue = Float.POSITIVE_INFINITY;
    public float minValue = Float.POSITIVE_INFINITY;

    public int count = 0;
    public int repeatCount = 0;
    public int statusCode = 0;

    public int version = 1;
    public int revision = 0;

    public String firstTag = null;
    public String secondTag = null;
    public String thirdTag = null;
    public String fourthTag = null;
    public char grade = 'N';

    public String kindName = null;
    public String groupName = null;
    public String sourceName = null;
    public String region = "NA";
    public String note = null;

    public static final char TAG_B = 'B';
    public static final char TAG_C = 'C';
    public static final char TAG_D = 'D';
    public static final char TAG_E = 'E';
    public static final char TAG_F = 'F';

    public static final char TAG_G = 'G';
    public static final char TAG_H = 'H';
    public static final char TAG_I = 'I';
    public static final char TAG_K = 'K';
    public static final char TAG_L = 'L';

    public static final char TAG_M = 'M';
    public static final char TAG_N = 'N';
    public static final char TAG_O = 'O';
    public static final char TAG_P = 'P';
    public static final char TAG_Q = 'Q';

    public static final char TAG_R = 'R';
    public static final char TAG_S = 'S';
    public static final char TAG_T = 'T';
    public static final char TAG_U = 'U';
    public static final char TAG_V = 'V';

    public static final char TAG_X = 'X';
    public static final char TAG_Y = 'Y';


    /* constructors */
    public TradeRecord() {
    }

    public TradeRecord(int ver) {
        this.version = ver;
    }

    public TradeRecord(String trdCode, String acc, String name, int ver, int rev) {
        this.clientCode = trdCode;
        this.accountCode = acc;
        this.loginName = name;
        this.version = ver;
        this.revision = rev;
    }


    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /* parsing */
    public void decodeFields(String payload[]) throws Exception {
        if (payload == null) return;
        this.repeatCount = 1;
        this.count = 0;

        for (int i = 0; i < payload.length; i++) {
            if (payload[i] == null) continue;
            if (payload[i].length() <= 1) continue;

            switch (payload[i].charAt(0)) {
                case TAG_E:
                    typeCode = (int) NumberCodec.parseLong(payload[i].substring(1));
                    break;
                case TAG_X:
                    subtype = (int) NumberCodec.parseLong(payload[i].substring(1));
                    break;
                case TAG_C:
                    maxValue = (float) NumberCodec.parseDouble(payload[i].substring(1));
                    break;
                case TAG_F:
                    minValue = (float) NumberCodec.parseDouble(payload[i].substring(1));
                    break;
                case TAG_B:
                    repeatCount = Integer.parseInt(payload[i].substring(1));
                    break;
                case TAG_I:
                    count = Integer.parseInt(payload[i].substring(1));
                    break;
                case TAG_Y:
                    statusCode = Integer.parseInt(payload[i].substring(1));
                    break;
                case TAG_U:
                    grade = payload[i].substring(1).charAt(0);
                    break;
                case TAG_H:
                    level = (int) NumberCodec.parseLong(payload[i].substring(1));
                    break;
                case TAG_O:
                    threshold = (float) NumberCodec.parseDouble(payload[i].substring(1));
                    break;

                case TAG_D:
                    description = payload[i].substring(1);
                    break;
                case TAG_Q:
                    firstTag = payload[i].substring(1);
                    break;
                case TAG_R:
                    secondTag = payload[i].substring(1);
                    break;
                case TAG_S:
                    thirdTag = payload[i].substring(1);
                    break;
                case TAG_T:
                    fourthTag = payload[i].substring(1);
                    break;
                case TAG_V:
                    quantity = (int) NumberCodec.parseLong(payload[i].substring(1));
                    break;
                case TAG_G:
                    weight = (float) NumberCodec.parseDouble(payload[i].substring(1));
                    break;
                case TAG_L:
                    groupName = payload[i].substring(1);
                    break;
                case TAG_K:
                    kindName = payload[i].substring(1);
                    break;
                case TAG_M:
                    sourceName = payload[i].substring(1);
                    break;
                case TAG_N:
                    region = payload[i].substring(1);
                    break;
                default:
                    break;
            }
        }
        return;
    }

    /* fills unset fields from another record */
    public void fillMissingFrom(TradeRecord rec) {
        if (rec == null) return;
        if (maxValue == Double.POSITIVE_INFINITY) maxValue = rec.maxValue;
        if (description == null) description = rec.description;
        if (minValue == Double.POSITIVE_INFINITY) minValue = rec.minValue;
        if (weight == -1) weight = rec.weight;
        if (level == -1) level = rec.level;
        if (thirdTag == null) thirdTag = rec.thirdTag;
        if (firstTag == null) firstTag = rec.firstTag;
        if (fourthTag == null) fourthTag = rec.fourthTag;
        if (secondTag == null) secondTag = rec.secondTag;
        if (kindName == null) kindName = rec.kindName;
        if (sourceName == null) sourceName = rec.sourceName;
        if (groupName == null) groupName = rec.groupName;
        if (grade == 'N') grade = rec.grade;
        if (threshold == -1) threshold = rec.threshold;
        return;
    }



    /* encoding */

    public String encodeBasic(String msg) {
        TextBuffer buff = new TextBuffer();
        buff.append(Short.valueOf((short) 2));
        buff.append("\u0002");
        buff.append(Short.valueOf((short) 2));
        buff.append("\u001c");
        if (this.accountCode != null) {
            buff.append(Short.valueOf((short) 6));
            buff.append("\u0002");
            buff.append(this.accountCode);
            buff.append("\u001c");
        }
        buff.append(Short.valueOf((short) 5));
        buff.append("\u0002");
        buff.append(this.clientCode);
        buff.append("\u001c");
        buff.append(Short.valueOf((short) 1));
        buff.append("\u0002");
        buff.append(this.loginName);
        buff.append("\u001c");
        buff.append(Short.valueOf((short) 10));
        buff.append("\u0002");
        buff.append(Integer.valueOf(this.revision));
        buff.append("\u001c");
        if (this.version != 1) {
            buff.append(Short.valueOf((short) 11));
            buff.append("\u0002");
            buff.append(Integer.valueOf(this.version));
            buff.append("\u001c");
        }
        if (this.note != null) {
            buff.append(Short.valueOf((short) 12));
            buff.append("\u0002");
            buff.append(this.note);
            buff.append("\u001c");
        }
        buff.append(Short.valueOf((short) 3));
        buff.append("\u0002");
        buff.append(msg);
        return buff.toString();
    }


    // Only fields that differ from the previous record are written
    public String encodeWithDelta(int messageType, TradeRecord old, boolean forceAll) {
        boolean neutral = (old == null);

        TextBuffer msg = new TextBuffer();
        msg.append(Short.valueOf((short) 2));
        msg.append("\u0002");
        msg.append(Integer.valueOf(messageType));
        msg.append("\u001c");
        if (forceAll) {
            msg.append(Short.valueOf((short) 5));
            msg.append("\u0002");
            msg.append(clientCode);
            msg.append("\u001c");
            msg.append(Short.valueOf((short) 1));
            msg.append("\u0002");
            msg.append(loginName);
            msg.append("\u001c");
        } else {
            if (neutral) {
                if (this.accountCode != null) {
                    msg.append(Short.valueOf((short) 6));
                    msg.append("\u0002");
                    msg.append(accountCode);
                    msg.append("\u001c");
                }
                msg.append(Short.valueOf((short) 5));
                msg.append("\u0002");
                msg.append(clientCode);
                msg.append("\u001c");
                msg.append(Short.valueOf((short) 1));
                msg.append("\u0002");
                msg.append(loginName);
                msg.append("\u001c");
            } else {
                if (this.accountCode != null) {
                    msg.append(Short.valueOf((short) 6));
                    msg.append("\u0002");
                    msg.append(accountCode);
                    msg.append("\u001c");
                } else {
                    msg.append(Short.valueOf((short) 5));
                    msg.append("\u0002");
                    msg.append(clientCode);
                    msg.append("\u001c");
                }
                msg.append(Short.valueOf((short) 1));
                msg.append("\u0002");
                msg.append(loginName);
                msg.append("\u001c");
            }
        }
        msg.append(Short.valueOf((short) 10));
        msg.append("\u0002");
        msg.append(Integer.valueOf(revision));
        msg.append("\u001c");
        if (this.version != 1) {
            msg.append(Short.valueOf((short) 11));
            msg.append("\u0002");
            msg.append(Integer.valueOf(version));
            msg.append("\u001c");
        }
        if (this.note != null) {
            msg.append(Short.valueOf((short) 12));
            msg.append("\u0002");
            msg.append(this.note);
            msg.append("\u001c");
        }
        msg.append(Short.valueOf((short) 3));
        msg.append("\u0002");
        if (old == null) old = new TradeRecord(this.version);
        msg.append(TAG_E);
        msg.append(NumberCodec.format((double)this.typeCode));
        msg.append("\u0019");
        msg.append(TAG_X);
        msg.append(NumberCodec.format((double)this.subtype));
        if (this.repeatCount > 1) {
            msg.append("\u0019");
            msg.append(TAG_B);
            msg.append(Integer.valueOf(repeatCount));
        }
        if (maxValue != old.maxValue) {
            msg.append("\u0019");
            msg.append(TAG_C);
            msg.append(NumberCodec.format(maxValue));
        }
        if (description != null && !description.equals(old.description)) {
            msg.append("\u0019");
            msg.append(TAG_D);
            msg.append(description);
        }
        if (minValue != old.minValue) {
            msg.append("\u0019");
            msg.append(TAG_F);
            msg.append(NumberCodec.format(minValue));
        }
        if (weight != old.weight) {
            msg.append("\u0019");
            msg.append(TAG_G);
            msg.append(NumberCodec.format(weight));
        }
        if (level != old.level) {
            msg.append("\u0019");
            msg.append(TAG_H);
            msg.append(NumberCodec.format((double)level));
        }
        if (this.count > 0) {
            msg.append("\u0019");
            msg.append(TAG_I);
            msg.append(Integer.valueOf(this.count));
        }
        if (grade != old.grade) {
            msg.append("\u0019");
            msg.append(TAG_U);
            msg.append(grade);
        }
        if (threshold > 0 && threshold != old.threshold) {
            msg.append("\u0019" + "" + TAG_O + NumberCodec.format(threshold));
        }
        if (this.statusCode != old.statusCode) {
            msg.append("\u0019");
            msg.append(TAG_Y);
            msg.append(Integer.valueOf(this.statusCode));
        }
        if (messageType != 2) {
            if (firstTag != old.firstTag) {
                msg.append("\u0019");
                msg.append(TAG_Q);
                msg.append(firstTag);
            }
            if (secondTag != old.secondTag) {
                msg.append("\u0019");
                msg.append(TAG_R);
                msg.append(secondTag);
            }
            if (groupName != old.groupName) {
                msg.append("\u0019");
                msg.append(TAG_L);
                msg.append(groupName);
            }
            if (thirdTag != old.thirdTag) {
                msg.append("\u0019");
                msg.append(TAG_S);
                msg.append(thirdTag);
            }
            if (fourthTag != old.fourthTag) {
                msg.append("\u0019");
                msg.append(TAG_T);
                msg.append(fourthTag);
            }
            if (sourceName != old.sourceName) {
                msg.append("\u0019");
                msg.append(TAG_M);
                msg.append(sourceName);
            }
            if (kindName != old.kindName) {
                msg.append("\u0019");
                msg.append(TAG_K);
                msg.append(kindName);
            }
            if (region != old.region) {
                msg.append("\u0019");
                msg.append(TAG_N);
                msg.append(region);
            }
        }

        return msg.toString();
    }

    /* CSV export */
    public String toCsvLine() {
        TextBuffer msg = new TextBuffer();

        msg.append(loginName + ",");
        msg.append(description + ",");
        msg.append((weight / version) + ",");
        msg.append(level + ",");
        msg.append((maxValue / version) + ",");
        msg.append((minValue / version) + ",");
        msg.append(count + ",");
        if (kindName == null)
            msg.append(",");
        else
            msg.append(kindName + ",");
        if (sourceName == null)
            msg.append(",");
        else
            msg.append(sourceName + ",");
        if (groupName == null)
            msg.append(",");
        else
            msg.append(groupName + ",");
        if (region == null)
            msg.append(",");
        else
            msg.append(region + ",");
        if (this.threshold >= 0)
            msg.append(threshold + ",");
        else {
            msg.append("0,");
        }
        if (grade == 'N')
            msg.append(",");
        else
            msg.append(grade + ",");
        if (thirdTag != null)
            msg.append(thirdTag + ",");
        else
            msg.append(",");
        if (firstTag != null)
            msg.append(firstTag + ",");
        else
            msg.append(",");
        if (fourthTag != null)
            msg.append(fourthTag + ",");
        else
            msg.append(",");
        if (secondTag != null)
            msg.append(secondTag + ",");
        else
            msg.append(",");
        msg.append(revision + ",");
        msg.append("\r\n");

        return msg.toString();

    }

    public float getNormalizedWeight() {
        return ((float) (weight / version));
    }

    public float getNormalizedThreshold() {
        return ((float) (threshold / version));
    }

    public float getNormalizedMax() {
        return ((float) (maxValue / version));
    }

    public float getNormalizedMin() {
        return ((float) (minValue / version));
    }

}
