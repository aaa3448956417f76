package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Comparator;
import org.junit.Test;

/** SortedList keeps items in comparator order; an equal item replaces the one it matches. */
public class SortedListTest {

    @Test
    public void itemsStaySortedAndAnEqualItemReplacesItsMatch() {
        SortedList list = new SortedList();
        list.setComparator(Comparator.comparing((String s) -> s.toLowerCase()));
        for (String s : new String[] { "pear", "apple", "fig", "Apple" })
            list.putSortedWithComparator(s);

        assertEquals(Arrays.asList("Apple", "fig", "pear"), list.getItems());
        assertEquals(true, list.contains("FIG"));
    }
}
