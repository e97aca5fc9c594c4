package core.callback;

/**
 * Marker type of the window a call reports to (the CallManager, which every caller casts to). It
 * declares no methods.
 */
public interface CallLogicListener {
}
