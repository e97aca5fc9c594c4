package app.welvorix;

/**
 * Pairs a network id with its type. Both are fixed at construction.
 */
public class NetworkKey {

    public final long id;
    public final byte netType;

    public NetworkKey(long id, byte netType) {
        this.id = id;
        this.netType = netType;
    }
}
