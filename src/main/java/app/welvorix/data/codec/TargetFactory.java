/*
 * Abstract frame factory tagged with a type code; subclasses implement createData.
 */
package app.welvorix.data.codec;

public abstract class TargetFactory {
	public byte type;
	
	public TargetFactory(byte type) {
		this.type = type;
	}
	
	public abstract EncodedFrame createData();

}
