package app.welvorix.callback;

import app.callback.MarkerD;
import app.chat.ChatEventHandler;
import app.db.SqliteWrapper;
import app.model.BinaryListener;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;

/**
 * Stores bytes received for one id and records the path for it; onDone runs afterwards whether or
 * not any data arrived.
 */
public final class KeyedBytesCallback implements BinaryListener {

    public final long id;
    public final String path;
    public final Runnable onDone;

    public KeyedBytesCallback(long id, String path, Runnable onDone) {
        this.id = id;
        this.path = path;
        this.onDone = onDone;
    }

    @Override
    public void onBytes(final byte[] data) {
        final MarkerD chatHandler = WelvorixLogic.getInstance().eventHandler;
        final long id = this.id;
        final String keyPath = this.path;

        // A null payload skips both the cache write and the database update, so the stored path is
        // only changed when content exists.
        if (data != null) {
            CommonVariable.getInstance().saveContentData(id, data);
            // The cast assumes chatHandler is a ChatEventHandler; any other MarkerD implementation
            // throws ClassCastException here.
            SqliteWrapper.getInstance().setRoomCurtainPath(((ChatEventHandler) chatHandler).getAppContext(), id, keyPath);
        }
        final Runnable post = this.onDone;
        if (post != null) {
            post.run();
        }
    }
}
