package unnamed;

import java.util.LinkedList;

public class MessageQueue
{
    private LinkedList items;
    private int count = 0;

    public MessageQueue()
    {
        items = new LinkedList();
    }

    public synchronized void enqueue(Object item)
    {
        items.addLast(item);
    }

    public synchronized Object dequeue()
    {
        return items.removeFirst();
    }

    public synchronized int size()
    {
        return items.size();
    }

    public synchronized void clear()
    {
        items.clear();
    }
}
