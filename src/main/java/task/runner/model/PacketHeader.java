package task.runner.model;

public class PacketHeader {
	public final byte kind;
	public final int length;
	public final int count;
	public final byte flags;
	public final byte mode;
	public final byte status;

	/**
	 * Length-based header: flags and status are always 0 here.
	 */
	public PacketHeader(byte kind, int length, int count, byte mode) {
		this.kind = kind;
		this.length = length;
		this.count = count;
		this.mode = mode;
		this.flags = 0;
		this.status = 0;
	}

	/**
	 * Flag-based header: length and count are always 0 here.
	 */
	public PacketHeader(byte kind, byte flags, byte mode, byte status) {
		this.kind = kind;
		this.length = 0;
		this.count = 0;
		this.flags = flags;
		this.mode = mode;
		this.status = status;
	}
}
