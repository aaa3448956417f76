package unnamed;

import com.pelrivo.regional.listener.SharedMethods;

/**
 * Reads the codes that requests carry in their fields: the exchange key that the data stores are
 * filed under, the numeric code of a market (the suffix of a "key|suffix" queue name), and
 * lengths given as text.
 */
public class SymbolCodes {

    // symbol of a lookup that names none
    public static String defaultValue() {
        return ServerConfig.anyWildCard;
    }

    // key of the exchange's data store (MarketDataCache files them under the trimmed name)
    public static String toKey(String exchange) {
        if (exchange == null)
            return null;
        return exchange.trim();
    }

    // queue name suffix for a market: its numeric code
    public static String toSuffix(String market) {
        return String.valueOf(parseCode(market));
    }

    // numeric code of a field; 0 when the field is missing or not a number
    public static int parseCode(String field) {
        return SharedMethods.getIntValue(field, 0);
    }

    // length given as text; -1 when the field is missing or not a number
    public static int parseLength(String field) {
        return SharedMethods.getIntValue(field, -1);
    }
}
