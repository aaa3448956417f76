package unnamed;

import java.io.Serializable;

public class OrderData implements Serializable, Cloneable{
    private static final long serialVersionUID = 751362480020L;

    public String  accountId        = null;
    public String  symbol           = null;
    public String  exchange        = null;
    public String  series           = null;
    public int productType       = -1;
    public String  orderTag        = null;
    public float    price          = -1f;
    public int validity      = -1;
    public float  triggerPrice    = -1f;
    public float stopLoss     = -1f;
    public float target     = -1f;
    public float maxPrice    = Float.POSITIVE_INFINITY;
    public float minPrice    = Float.POSITIVE_INFINITY;
    public float discount  = -1f;
    public float ceiling    = -1f;
    public float floor      = -1f;
    public float fillRatio         = -1f;
    public int segment        = -1;
    public float margin         = -1f;
    public int tickSize = -1;
    public int lots       = 0;
    public String  remark           = null;
    public float weight         = 0;
    public String  note      = null;
    public float rate       = 0;
    public float ratio       = 0;
    public static final char UPPER_B = 'B';
    public static final char UPPER_C = 'C';
    public static final char UPPER_D = 'D';
    public static final char UPPER_E = 'E';
    public static final char UPPER_F = 'F';
    public static final char UPPER_G = 'G';
    public static final char UPPER_H = 'H';
    public static final char UPPER_I = 'I';
    public static final char UPPER_J = 'J';
    public static final char UPPER_K = 'K';
    public static final char UPPER_L = 'L';
    public static final char UPPER_M = 'M';
    public static final char UPPER_N = 'N';
    public static final char UPPER_O = 'O';
    public static final char UPPER_P = 'P';
    public static final char UPPER_Q = 'Q';
    public static final char UPPER_R = 'R';
    public static final char UPPER_S = 'S';
    public static final char UPPER_T = 'T';
    public static final char UPPER_U = 'U';
    public static final char UPPER_V = 'V';
    public static final char UPPER_W = 'W';
    public static final char UPPER_X = 'X';
    public static final char UPPER_Y = 'Y';
    public static final char UPPER_Z = 'Z';
    public static final char LOWER_a = 'a';
    public static final char LOWER_b = 'b';
    public static final char LOWER_c = 'c';
    public static final char LOWER_d = 'd';
    public static final char LOWER_e = 'e';
    public static final char LOWER_f = 'f';
    public static final char LOWER_g = 'g';
    public static final char LOWER_h = 'h';
    public static final char LOWER_i = 'i';
    public static final char LOWER_j = 'j';
    public static final char LOWER_k = 'k';
    public static final char LOWER_l = 'l';
    public static final char LOWER_m = 'm';
    public static final char LOWER_n = 'n';
    public static final char LOWER_o = 'o';
    public static final char LOWER_p = 'p';
    public static final char LOWER_q = 'q';
    public static final char LOWER_r = 'r';
    public static final char LOWER_s = 's';
    public static final char LOWER_t = 't';
    public static final char LOWER_u = 'u';
    public static final char LOWER_v = 'v';
    public static final char LOWER_w = 'w';
    public static final char LOWER_x = 'x';
    public static final char LOWER_y = 'y';
    public static final char LOWER_z = 'z';
    public static final char DIGIT_0 = '0';
    public static final char DIGIT_1 = '1';
    public static final char DIGIT_2 = '2';
    public static final char DIGIT_3 = '3';
    public static final char DIGIT_4 = '4';
    public static final char DIGIT_5 = '5';
    public static final char DIGIT_6 = '6';
    public static final char DIGIT_7 = '7';
    public static final char DIGIT_8 = '8';
    public static final char DIGIT_9 = '9';
    public static final char COLON = ':';
    public static final char SEMICOLON = ';';
    public static final char LESS_THAN = '<';
    public static final char EQUALS = '=';
    public static final char GREATER_THAN = '>';
    public static final char HASH = '#';
    public static final char DOLLAR = '$';
    public static final char PERCENT = '%';
    public static final char AMPERSAND = '&';
    public static final char ASTERISK = '*';
    public static final char PLUS = '+';
    public static final char MINUS = '-';
    public int version         = 1;
    public boolean      parsed          = false;

    public OrderData(){
    }
    public OrderData(String symbol, String exchnage, String accountId){
        this.symbol = symbol;
        this.exchange = exchnage;
        this.accountId = accountId;
    }
    @Override
    public Object clone () throws CloneNotSupportedException {
        return super.clone();
    }
    public void applyOptions (int index, final String[] options) throws Exception{
        if (options == null) return;

        for(int i=0; i<options.length; i++)
            if(options[i] != null && options[i].length() > 1)
                switch(options[i].charAt(0)){
                    case UPPER_B: series         = options[i].substring(1); break;
                    case UPPER_D: productType      = (int)NumberCodec.parseLong(options[i].substring(1)); break;
                    case UPPER_E: orderTag = options[i].substring(1); break;
                    case UPPER_F: price         = (float)NumberCodec.parseDouble(options[i].substring(1)); break;
                    case UPPER_G: validity     = (int)NumberCodec.parseLong(options[i].substring(1)); break;
                    case UPPER_L: stopLoss    = (float)NumberCodec.parseDouble(options[i].substring(1)); break;
                    case UPPER_M: target    = (float)NumberCodec.parseDouble(options[i].substring(1)); break;
                    case UPPER_N: maxPrice   = (float)NumberCodec.parseDouble(options[i].substring(1)); break;
                    case UPPER_O: minPrice   = (float)NumberCodec.parseDouble(options[i].substring(1)); break;
                    case UPPER_P: discount  = (float)NumberCodec.parseDouble(options[i].substring(1)); break;
                    case UPPER_Q: floor     = (float)NumberCodec.parseDouble(options[i].substring(1)); break;
                    case UPPER_R: ceiling   = (float)NumberCodec.parseDouble(options[i].substring(1)); break;
                    case LOWER_m: fillRatio        = (float)NumberCodec.parseDouble(options[i].substring(1)); break;
                    case LOWER_n: segment       = (int)NumberCodec.parseLong(options[i].substring(1)); break;
                    case LOWER_o: margin        = (float)NumberCodec.parseDouble(options[i].substring(1)); break;
                    case LOWER_p: tickSize= (int)NumberCodec.parseLong(options[i].substring(1)); break;
                    case DOLLAR:  lots      = (int)NumberCodec.parseLong(options[i].substring(1)); break;
                    case PERCENT: remark          = options[i].substring(1); break;
                    case AMPERSAND: weight        = (float)NumberCodec.parseDouble(options[i].substring(1)); break;
                    case ASTERISK:     note     = options[i].substring(1); break;
                    case PLUS:  rate      = (float)NumberCodec.parseDouble(options[i].substring(1)); break;
                    case MINUS: ratio      = (float)NumberCodec.parseDouble(options[i].substring(1)); break;
                }
        parsed    = true;
    }

    public void parseFields (String args[]){
        int pos = 2;
        char curCode = (char)0;

        try{
            curCode = firstChar(args[pos]);

            if (curCode=='A'){
                series = args[pos].substring(1);
                curCode = firstChar(args[++pos]);
            }

            if(curCode == UPPER_B) curCode = firstChar(args[++pos]);

            if(curCode == UPPER_C) curCode = firstChar(args[++pos]);

            if(curCode == UPPER_D){
                fillRatio = Float.parseFloat(args[pos].substring(1));
                curCode = firstChar(args[++pos]);
            }

            if(curCode == UPPER_E){
                segment = ValueCodec.parseScaledInt(args[pos]);
                curCode = firstChar(args[++pos]);
            }

            if(curCode == UPPER_F){
                margin = Float.parseFloat(args[pos].substring(1));
                curCode = firstChar(args[++pos]);
            }

            if(curCode == UPPER_G){
                tickSize = ValueCodec.parseScaledInt(args[pos]);
                curCode = firstChar(args[++pos]);
            }

            if(curCode == UPPER_H){
                price = Float.parseFloat(args[pos].substring(1));
                curCode = firstChar(args[++pos]);
            }

            if(curCode == UPPER_I){
                validity = ValueCodec.parseScaledInt(args[pos]);
                curCode = firstChar(args[++pos]);
            }

            if(curCode == UPPER_J){
                orderTag = args[pos].substring(1);
                curCode = firstChar(args[++pos]);
            }

            if(curCode == UPPER_K){
                maxPrice = Float.parseFloat(args[pos].substring(1));
                curCode = firstChar(args[++pos]);
            }

            if(curCode == UPPER_L){
                productType = (int)ValueCodec.parseScaledLong(args[pos]);
                curCode = firstChar(args[++pos]);
            }

            if(curCode == UPPER_M){
                ceiling = Float.parseFloat(args[pos].substring(1));
                curCode = firstChar(args[++pos]);
            }

            if(curCode == UPPER_N){
                stopLoss = Float.parseFloat(args[pos].substring(1));
                curCode = firstChar(args[++pos]);
            }

            if(curCode == UPPER_O){
                target = Float.parseFloat(args[pos].substring(1));
                curCode = firstChar(args[++pos]);
            }

            if(curCode == UPPER_P){
                floor = Float.parseFloat(args[pos].substring(1));
                curCode = firstChar(args[++pos]);
            }

            if(curCode == UPPER_Q){
                if (price<=0) price = Float.parseFloat(args[pos].substring(1));
                curCode = firstChar(args[++pos]);
            }

            if(curCode == UPPER_R){
                curCode = firstChar(args[++pos]);
            }

            if(curCode == UPPER_S){
                discount = Float.parseFloat(args[pos].substring(1));
                curCode = firstChar(args[++pos]);
            }

            if(curCode == UPPER_T){
                curCode = firstChar(args[++pos]);
            }

            if(curCode == UPPER_U){
                lots = Integer.parseInt(args[pos].substring(1));
                curCode = firstChar(args[++pos]);
            }

            if(curCode == UPPER_V){
                remark = args[pos].substring(1);
                curCode = firstChar(args[++pos]);
            }

            if(curCode == UPPER_W){
                weight = Float.parseFloat(args[pos].substring(1));
                curCode = firstChar(args[++pos]);
            }

            if(curCode == UPPER_X){
                note = args[pos].substring(1);
                curCode = firstChar(args[++pos]);
            }

            if(curCode == UPPER_Y){
                rate = Float.parseFloat(args[pos].substring(1));
                curCode = firstChar(args[++pos]);
            }

            if(curCode == UPPER_Z){
                ratio = Float.parseFloat(args[pos].substring(1));
                curCode = firstChar(args[++pos]);
            }

            if(curCode == '[') curCode = firstChar(args[++pos]);

        }catch(Exception  ignored){
        }
        parsed = true;
    }

    public String encodeDiff (OrderData oldData, boolean allFields, boolean isFirst){
        boolean dataChanged = false;
        boolean isNewOrder = oldData == null;
        TextBuffer sb = new TextBuffer("2\u000217\u001c");

        if (allFields){ // All fields to be sent
            sb.append("5\u0002"+symbol+"\u001c");
            sb.append("1\u0002"+accountId+"\u001c");
        } else if (isNewOrder){ // When order is new,send all
            if (exchange != null) sb.append("6\u0002"+exchange+"\u001c");
            sb.append("5\u0002"+symbol+"\u001c");
            sb.append("1\u0002"+accountId+"\u001c");
        } else { // When order is modified, send the exchange if known, else the symbol
            if (exchange!=null) sb.append("6\u0002"+exchange+"\u001c");
            else sb.append("5\u0002"+symbol+"\u001c");
            sb.append("1\u0002"+accountId+"\u001c");
        }

        if (version!=1) { // send version when it differs from the default
            sb.append(Short.valueOf((short)11));
            sb.append("\u0002");
            sb.append(Integer.valueOf(version));
            sb.append("\u001c");
        }
        sb.append("3\u0002");
        if (oldData == null) oldData = new OrderData();

        if ((series != null) && (!series.equals(oldData.series))) {
            sb.append ("\u0019B" + series);
            dataChanged = true;
        }

        if (productType != oldData.productType){
            sb.append ("\u0019D"+NumberCodec.format((double)productType));
            dataChanged = true;
        }

        if ((orderTag!=null) && (!orderTag.equals(oldData.orderTag))){
            sb.append ("\u0019E"+orderTag);
            dataChanged = true;
        }

        if(price != oldData.price) {
            sb.append ("\u0019F"+NumberCodec.format(price));
            dataChanged = true;
        }
        else if (isFirst) {
            if(price == -1f)
                sb.append ("\u0019F"+NumberCodec.format(0.0));
            else
                sb.append ("\u0019F"+NumberCodec.format(price));
            dataChanged = true;
        }


        if (validity!=oldData.validity){
            sb.append ("\u0019G"+NumberCodec.format((double)validity));
            dataChanged = true;
        }
        if (stopLoss!=oldData.stopLoss){
            sb.append ("\u0019L"+NumberCodec.format(stopLoss));
            dataChanged = true;
        }

        if (target!=oldData.target) {
            sb.append ("\u0019M"+NumberCodec.format(target));
            dataChanged = true;
        }
        if (maxPrice!=oldData.maxPrice){
            sb.append ("\u0019N"+NumberCodec.format(maxPrice));
            dataChanged = true;
        }
        if (minPrice != oldData.minPrice){
            sb.append ("\u0019O"+NumberCodec.format(minPrice));
            dataChanged = true;
        }
        if (discount!=oldData.discount){
            sb.append ("\u0019P"+NumberCodec.format(discount));
            dataChanged = true;
        }
        if (floor!=oldData.floor){
            sb.append ("\u0019Q"+NumberCodec.format(floor));
            dataChanged = true;
        }
        if (ceiling!=oldData.ceiling){
            sb.append ("\u0019R"+NumberCodec.format(ceiling));
            dataChanged = true;
        }
        if (fillRatio!=oldData.fillRatio){
            sb.append ("\u0019m"+NumberCodec.format(fillRatio));
            dataChanged = true;
        }
        if (segment!=oldData.segment){
            sb.append("\u0019n"+NumberCodec.format((double)segment));
            dataChanged = true;
        }
        if(margin!=oldData.margin) {
            sb.append("\u0019o"+NumberCodec.format(margin));
            dataChanged = true;
        }
        if (tickSize!=oldData.tickSize){
            sb.append("\u0019p"+NumberCodec.format((double)tickSize));
            dataChanged = true;
        }
        if (lots  !=oldData.lots){
            sb.append ("\u0019$"+NumberCodec.format((double)lots));
            dataChanged = true;
        }
        if ((remark!=null) && (!remark.equals(oldData.remark))){
            sb.append ("\u0019%"+remark);
            dataChanged = true;
        }
        if (weight  !=oldData.weight){
            sb.append ("\u0019&"+NumberCodec.format(weight));
            dataChanged = true;
        }
        if ((note !=null) && (!note .equals(oldData.note))){
            sb.append ("\u0019*"+note );
            dataChanged = true;
        }
        if (rate  !=oldData.rate){
            sb.append ("\u0019+"+NumberCodec.format(rate));
            dataChanged = true;
        }
        if (ratio  !=oldData.ratio){
            sb.append ("\u0019-"+NumberCodec.format(ratio));
            dataChanged = true;
        }

        if (dataChanged) return sb.toString();
        else return null;
    }
    private final char firstChar(String str) throws Exception {
        if (str==null) throw new Exception();
        return str.charAt(0);
    }
    public void reset (){
        productType = 0;
        orderTag = null;
        price = 0f;
        validity = 0;
        triggerPrice = 0f;
        stopLoss = 0f;
        target = 0f;
        maxPrice = 0f;
        minPrice = 0f;
        ceiling = 0f;
        floor = 0f;
        parsed = true;
    }
}
