/*
 * Orders WorkerThread objects by client count: ascending by default, reversed after
 * setSortDirection(-1). For example, counts 3 and 5 compare to -1, or to 1 when reversed. Equal
 * counts give 0 either way.
 */
package unnamed;

import java.util.Comparator;

public class SortDirectionComparator implements Comparator {
    private int sortDirection = 1;

    public void setSortDirection(int direction) {
	sortDirection = direction;
    }

    public int compare(Object one, Object two) {
	if (	((WorkerThread)one).getClientCount() >
		((WorkerThread)two).getClientCount()		){
	    return ( 1 * sortDirection);
	} else if (	((WorkerThread)one).getClientCount() <
		((WorkerThread)two).getClientCount()		){
	    return (-1 * sortDirection);
	} else {
	    return (0);
	}
    }

    @Override
    public boolean equals(Object object){
	return super.equals(object);
    }
}
