/*
 * Pairs a fixed id with a first-seen time that starts at 0 and a last-access time that touchId
 * refreshes while returning the id.
 */
package app.stream.split;

public class TimedId {
    public final long id;
    public long firstSeen;
    public long lastAccessed;

    public TimedId(long setId) {
        this.id = setId;
        firstSeen = 0;
        lastAccessed = System.currentTimeMillis();
    }

    public long touchId() {
        lastAccessed = System.currentTimeMillis();

        return id;
    }
}
