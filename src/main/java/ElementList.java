/*
 * Collects values in a Vector and copies them out as a typed array; both converters return null
 * when nothing was added.
 */
import java.util.Vector;

public final class ElementList {
	private Vector items = new Vector();
	
	public final byte[] toByteArray() {
		byte[] bs = null;
		
		if ( this.items.size() > 0 ) {
			bs = new byte[this.items.size()];
			
			for ( int i = 0; i < bs.length; ++i ) {
				// Every element must have come from addInt, or the cast throws ClassCastException;
				// byteValue keeps the low 8 bits, so 300 becomes 44.
				bs[i] = ((Integer)this.items.elementAt( i )).byteValue();
			}
		}
		
		return bs;
	}
	
	public final Frame[] toObjectArray() {
		Frame[] ms = null;
		
		if ( this.items.size() > 0 ) {
			ms = new Frame[this.items.size()];
			
			for ( int i = 0; i < ms.length; ++i ) {
				ms[i] = (Frame)this.items.elementAt( i );
			}
		}
		
		return ms;
	}

	public final void add(Frame o) {
		this.items.addElement( o );
	}
	
	public final void addInt(int v) {
		this.items.addElement( new Integer( v ) );
	}
}
