package unnamed;

/**
 * Membership test for comma-separated exchange lists from the settings.
 */
public class ExchangeLists {

    public static boolean contains(String list, String exchange) {
        if (list == null || exchange == null) {
            return false;
        }
        String[] items = list.split("[,]");
        for (int i = 0; i < items.length; i++) {
            if (items[i].trim().equalsIgnoreCase(exchange.trim())) {
                return true;
            }
        }
        return false;
    }
}
