/*
 * Holds a CloseableHandle under the same byte counting as the other holders; close() closes the
 * current handle if there is one.
 */
package app.welvorix.callback;

import app.callback.CloseableHandle;

public class SessionHolder implements RefCountedHolder {
    public CloseableHandle ref = null;
    public byte refCount = 0;

    public SessionHolder() {
    }

    public void setRef(CloseableHandle closeableHandle) {
        if (closeableHandle == null) {
            int i = this.refCount - 1;
            this.refCount = (byte) i;
            if (i == 0) {
                this.ref = null;
                return;
            }
            return;
        }
        this.refCount = (byte) (this.refCount + 1);
        this.ref = closeableHandle;
    }

    public void close() {
        CloseableHandle closeableHandle = this.ref;
        if (closeableHandle != null) {
            // Closing leaves ref and refCount unchanged, so a later close() reaches the same
            // handle again.
            closeableHandle.close();
        }
    }
}
