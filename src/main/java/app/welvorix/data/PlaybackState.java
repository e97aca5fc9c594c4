/*
 * Immutable playback snapshot: every field is final and set once by the constructor, so changing
 * any value needs a new instance.
 */
package app.welvorix.data;

public class PlaybackState {
	
	public final long position;
	public final long duration;
	public final long updatedAt;
	public final boolean paused;
	public final int repeatCount;
	
	public PlaybackState(
			long position,
			long duration,
			long updatedAt,
			boolean paused,
			int repeatCount) {
		
		this.position = position;
		this.duration = duration;
		this.updatedAt = updatedAt;
		this.paused = paused;
		this.repeatCount = repeatCount;
	}
}
