package app.welvorix.callback;

import app.model.BinaryListener;
import app.chat.ChatEventHandler;
import app.db.SqliteWrapper;

import com.veldevo.welvorix.android.task.main.user.CommonVariable;

/**
 * 이미지 비동기 로드 완료 콜백.
 * 바이트 배열이 있으면 CommonVariable 인메모리 캐시에 저장하고 DB 캐시에 경로를 저장한 뒤,
 * 완료 Runnable을 실행.
 */
public final class ImageCacheCallback implements BinaryListener {
    public final long cacheId;
    public final String cacheKey;
    public final Runnable callback;

    public ImageCacheCallback(long cacheId, String cacheKey, Runnable callback) {
        this.cacheId = cacheId;
        this.cacheKey = cacheKey;
        this.callback = callback;
    }

    @Override
    public void onBytes(byte[] result) {
        ChatEventHandler handler = WelvorixLogic.getInstance().eventHandler;
        // A null result skips both the memory cache and the database path write, but the callback
        // still runs.
        if (result != null) {
            CommonVariable.getInstance().saveUtilData(this.cacheId, result);
            SqliteWrapper.getInstance().setRoomIconPath(handler.getContext(), this.cacheId, this.cacheKey);
        }
        if (this.callback != null) {
            this.callback.run();
        }
    }
}
