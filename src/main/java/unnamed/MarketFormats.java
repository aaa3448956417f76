package unnamed;

import java.text.SimpleDateFormat;

public class MarketFormats {

    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");

    // exchange name for the numeric exchange code of the upstream feed
    public static String exchangeNameForCode(int code) {
        return SymbolMap2.getCode(String.valueOf(code));
    }
}
