/*
 * Wraps an ArrayList behind synchronized methods and keeps it ordered only while items enter
 * through putSorted or putSortedWithComparator under one consistent ordering. add, insertAt and
 * set place items wherever they are told, after which the binary searches no longer give reliable
 * answers. getItems and getItemList hand out the internal list itself, so any use of it bypasses
 * the lock.
 */
package unnamed;

import java.util.Collections;

public class SortedList {
   private java.util.ArrayList items;
   private java.util.Comparator comparator;

  public SortedList()
  {
  items = new java.util.ArrayList();
  }

   public SortedList(int startSize)
    {
    items = new java.util.ArrayList(startSize);
    }

   public void setComparator(java.util.Comparator comp)
   {
   comparator = comp;
   }

   public java.util.ArrayList getItems()
   {
   return items;
   }

   public java.util.ArrayList getItemList()
   {
   return items;
   }

   public synchronized void trimToSize()
   {
   items.trimToSize();
   }

  public synchronized int size()
  {
  return items.size();
  }

  public synchronized boolean isEmpty()
  {
  return (items.size() == 0);
  }

  /**
   * With a comparator set, contains uses binary search and matches any item that compares as 0,
   * not by equals.
   */
  public synchronized boolean contains(Object item)
  {
  if (comparator == null)
     return (items.indexOf(item) >= 0);
  else
  return (Collections.binarySearch(items, item, comparator) >= 0);
  }

  public synchronized int indexOf(Object item)
  {
  return items.indexOf(item);
  }

  /**
   * With no comparator set, Collections.binarySearch falls back to the items' natural ordering.
   */
  public synchronized int binarySearch(Object item)
  {
  return Collections.binarySearch(items, item, comparator);
  }

  public synchronized int lastIndexOf(Object item)
  {
  return items.lastIndexOf(item);
  }

  public synchronized Object get(int index)
  {
  return items.get(index);
  }

  public synchronized Object set(int index, Object item)
  {
  return items.set(index, item);
  }

  public synchronized boolean add(Object item)
  {
  return items.add(item);
  }

  public synchronized void insertAt(int index, Object item)
  {
  items.add(index, item);
  }

  /**
   * A hit replaces the equal item in place; a miss returns minus the insertion point minus one, so
   * -3 becomes index 2. The returned index is where the item now sits.
   */
  public synchronized int putSorted(Object item, java.util.Comparator comp)
  {
  int index = java.util.Collections.binarySearch(items, item, comp);
  if (index >= 0)  //if already exists it's replaced:
     items.set(index, item);
  else
     {
     index = (index + 1) * -1; //index of insertion point
     items.add(index, item);
     }
  return index;
  }

  public synchronized int putSortedWithComparator(Object item)
  {
    int index = java.util.Collections.binarySearch(items, item, comparator);
    if (index >= 0)  //if already exists it's replaced:
       items.set(index, item);
    else
       {
       index = (index + 1) * -1; //index of insertion point
       items.add(index, item);
       }
    return index;
    }

  public synchronized Object removeAt(int index)
  {
  return items.remove(index);
  }

  public synchronized boolean remove(Object item)
  {
  return items.remove(item);
  }

  public synchronized void clear()
  {
  items.clear();
  }


}
