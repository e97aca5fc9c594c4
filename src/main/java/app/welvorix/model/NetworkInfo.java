/*
 * An immutable value holding a network's id, its kind string and a created flag, all set once by
 * the constructor.
 */
package app.welvorix.model;

/**
 * One network the engine is in: its id, its kind ("SUB" for a network this device created) and
 * whether this device created it.
 */
public class NetworkInfo {

    public final long networkId;
    public final String kind;
    public final boolean created;

    public NetworkInfo(long networkId, String kind, boolean created) {
        this.networkId = networkId;
        this.kind = kind;
        this.created = created;
    }
}
