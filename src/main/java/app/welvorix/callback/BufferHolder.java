/*
 * Pairs a byte buffer with the IconListener currently using it, and keeps a count of how many
 * listeners were set.
 */
package app.welvorix.callback;

import app.callback.IconListener;

public class BufferHolder implements RefCountedHolder {
    public byte[] buffer = null;
    public IconListener current = null;
    // 参照数
    public byte refCount = 0;
    /**
     * A null holder releases one reference and clears current only when the count drops to exactly
     * zero; a non-null holder adds a reference and replaces current.
     */
    public void setCurrent(IconListener holder) {
        if (holder == null) {
            if (--refCount == 0) {
                current = null;
            }
        } else {
            refCount++;
            current = holder;
        }
    }
}
