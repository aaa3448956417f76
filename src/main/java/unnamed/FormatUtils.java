package unnamed;

import com.pelrivo.regional.listener.SharedMethods;

import java.util.Date;

public class FormatUtils {

    // date text in the market date form (yyyyMMdd), as the requests carry it
    public static String formatDate(long time) {
        return MarketFormats.dateFormat.format(new Date(time));
    }

    // the option type as the database's numeric OPTIONTYPE code
    public static String convertOptionType(String type) {
        return String.valueOf(SharedMethods.intValue(type));
    }
}
