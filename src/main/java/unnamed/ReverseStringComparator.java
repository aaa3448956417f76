/*
 * Orders Strings descending by negating compareTo; a non-String argument throws
 * ClassCastException.
 */
package unnamed;

import java.util.Comparator;

public class ReverseStringComparator implements Comparator {
    // orders strings descending
    public int compare(Object left, Object right) {
        return -((String) left).compareTo((String) right);
    }
}
