package unnamed;

public class OrderRecord {
	public String orderId   = null;
	public long quantity  = -1;
	public String symbol    = null;
	public int orderType = -1;
	public int product      = -1;
	public float price        = -1;
	public int filledLots        = -1;
	public long timestamp         = -1;
	public long exchangeTime      = -1;
	public int side         = -1;
	public long orderTime         = -1;
	public boolean cancelled      = false;
	public long tradeId       = -1;
	public int validity        = -1;
	public int segment       = -1;
	public long parentId = 0;
	public int status = 0;

	public OrderRecord(String orderId){
	    this.orderId = orderId;
	}

	public void parseFields(String text){
	    String components[] = null;

	    int columnId = 0;
	    KeyValuePair pair = new KeyValuePair("\u0002");

	    try{
	        components = text.split("\u001c");

	        for(int i=0; i<components.length; i++){
	            columnId = -1;
	            pair.parse(components[i]);
	            String key = pair.getKey();
	            if (key != null) {
	            	columnId = Integer.parseInt(key);
	                String value = pair.getValue();

	                switch(columnId){
	                    case 89:
	                        timestamp         = Long.parseLong(value); break;
	                    case 90:
	                        side         = (byte)value.charAt(0); break;
	                    case 87:
	                        price        = (float)Double.parseDouble(value); break;
	                    case 88:
	                        filledLots = (int)Long.parseLong(value);  break;
	                    case 94:
	                        status = Integer.parseInt(value); break;
	                    case 85:
	                        quantity  = Long.parseLong(value); break;
	                }
	            }
	        }
	    }catch(Exception ex){
	    }
	    components = null;
	    pair = null;
	}

	public String toString(){
	    return "Order : "+status+" "+quantity+" "+price+" "+filledLots+" "+side+" "+orderId;
	}

	public void updatePriceAndLots(float price, int filledLots){
	    this.filledLots = filledLots;
	    this.price = price;
	}
}
