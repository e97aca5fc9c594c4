package task.runner.model;

public class TaggedValue {
	public TaggedValue() {
	}

	public TaggedValue(long value, String tag, boolean isTypePoll) {
		this.stamp = value;
		this.tag = tag;
		this.flag = isTypePoll;
		// -1 marks an expiry that is not set; the no-argument constructor leaves it 0.
		this.expiryMs = -1L;
	}

	@Override
	public String toString() {
		// Only stamp and tag appear; flag and expiryMs are left out.
		return this.stamp + ":" + this.tag;
	}

	public String tag;
	public boolean flag;
	public long stamp;
	public long expiryMs;
}
