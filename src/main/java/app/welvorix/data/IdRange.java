/*
 * Holds a public, mutable start and end pair set by the constructor.
 */
package app.welvorix.data;

public class IdRange {
	public long start;
	public long end;
	
	public IdRange(long userId, int limit, long start, long end) {
		this.start = start;
		this.end = end;
	}
}
