/*
 * Holds public numeric fields with -1 or 0 defaults, serializable and shallow-cloneable; the float
 * constructor sets kind to -1, while the no-argument one leaves it 0.
 */
package unnamed;

import java.io.Serializable;

public class SlotState implements Serializable, Cloneable {

	private static final long serialVersionUID = 751362480003L;

	public float scale = 0;

	public int kind = 0;

	public int flags = 0;

	public long startTime = -1;

	public int index = -1;
	
	public int limit = -1;
	
	public long offset = 0;
	
	public int slot = -1;
	
	public long lastSeen = 0;

	public SlotState() {
		
		scale = 0f;
		kind = 0;
		
		flags = 0;
	}

	public SlotState(float scale) {
		
		this.scale = scale;
		kind = -1;
		flags = 0;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
}
