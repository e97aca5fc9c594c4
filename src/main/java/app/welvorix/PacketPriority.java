package app.welvorix;

/**
 * Priority byte that the engine puts on received media packets.
 */
public class PacketPriority {
    /**
     * A packet the room may drop (see RoomLogic.acceptLowPriority).
     */
    public static final byte LOW = 0;
}
