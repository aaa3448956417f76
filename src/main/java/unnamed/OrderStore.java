/*
 * Keeps live orders in two keyed sets split by side and applies each incoming OrderRecord as a
 * delete, an in-place update or an insert. The key is the decimal string of the order's quantity,
 * so two orders with the same quantity on one side share one slot.
 */
package unnamed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Side 'A' orders are kept in ordersByKey and orderList, all others in pendingByKey and
 * pendingList. Each pair must hold the same records, and each change updates both of its pair.
 */
public class OrderStore implements Serializable{
	private Hashtable ordersByKey    = new Hashtable();
	private ArrayList orderList    = new ArrayList();
	private Hashtable pendingByKey;
	private ArrayList pendingList;

	private static final long serialVersionUID = 733530391014L;
	
	/**
	 * Status 3 removes the keyed record from map and list, and an unknown key is ignored. Any
	 * other status updates price and filled lots on the stored instance, or stores the incoming
	 * order if its key is new.
	 */
	public void  applyOrderUpdate(OrderRecord order){
	    Object object = null;
	    if((char)order.side=='A'){
	    	if(order.status==3){
	            object = ordersByKey.remove(""+order.quantity);

	            if(object!=null)
	                orderList.remove(object);
	        } else {
	        	object = ordersByKey.get(""+order.quantity);
	            
	        	if(object!=null)
	                ((OrderRecord)object).updatePriceAndLots(order.price,order.filledLots);
	            else {
	            	ordersByKey.put(""+order.quantity,order);
	                orderList.add(order);
	            }
	        }
	        
	    } else {
	    	// Both are created on the first non-'A' order and stay null until then.
	    	if(pendingByKey==null){
	    		pendingByKey = new Hashtable();
	    		pendingList = new ArrayList();
	    	}
	    	if(order.status==3){
	            object = pendingByKey.remove(""+order.quantity);

	            if(object!=null)
	                pendingList.remove(object);
	        } else {
	        	object = pendingByKey.get(""+order.quantity);
	            
	        	if(object!=null)
	        		((OrderRecord)object).updatePriceAndLots(order.price,order.filledLots);
	            else {
	            	pendingByKey.put(""+order.quantity,order);
	                pendingList.add(order);
	            }
	        }
	    }
	    object = null;
	}
}
