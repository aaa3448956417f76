package unnamed;

public class SubscriptionRecord{

	public String			name=null;

	public String			value=null;

	public ClientSession	info=null;

	public SubscriptionRecord(){

	}
}
