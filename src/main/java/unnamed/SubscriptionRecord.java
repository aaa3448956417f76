package unnamed;

public class SubscriptionRecord{

	public String			name=null;

	public String			value=null;

	public ClientConnection	info=null;

	public SubscriptionRecord(){

	}
}
