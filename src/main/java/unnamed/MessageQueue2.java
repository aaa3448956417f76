/*
 * A first-in, first-out queue: add appends to the tail of a synchronized linked list and remove
 * takes from its head.
 */
package unnamed;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/*
 * 	A simple queue backed by a synchronized linked list.
 */

public class MessageQueue2
{
	private List	items;	private int		count	= 0;

	public MessageQueue2()
	{
		items = Collections.synchronizedList(new LinkedList());
	}

	public void add(Object item)
	{
		items.add(item);	
	}

	/**
	 * Takes the oldest item; on an empty queue List.remove(0) throws IndexOutOfBoundsException
	 * instead of returning null.
	 */
	public Object remove()
	{
		return items.remove(0);
	}

	public int size()
	{
		return items.size();
	}
	public void clear(){
		items.clear();		
	}
	public int indexOfItem(Object item){
		return items.indexOf(item);
	}
	public void removeAt(int index){
		 items.remove(index);
	}
	
}
