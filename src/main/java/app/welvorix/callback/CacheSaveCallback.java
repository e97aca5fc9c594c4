package app.welvorix.callback;

import app.model.BinaryListener;

/**
 * 캐시 다운로드/저장 완료 시 호출되는 콜백.
 * 이미지 바이트를 캐시에 저장한 뒤 콜백 Runnable을 실행.
 */
public final class CacheSaveCallback implements BinaryListener {
    public final long cacheId;
    public final String cacheKey;
    public final Runnable callback;

    public CacheSaveCallback(long cacheId, String cacheKey, Runnable callback) {
        this.cacheId = cacheId;
        this.cacheKey = cacheKey;
        this.callback = callback;
    }

    /**
     * Stores the downloaded bytes as the room icon under cacheId and cacheKey. The callback runs
     * after that, even when result is null.
     */
    @Override
    public void onBytes(byte[] result) {
        WelvorixLogic logic = WelvorixLogic.getInstance();
        logic.eventHandler.saveRoomIcon(this.cacheId, this.cacheKey, result);
        if (this.callback != null) {
            this.callback.run();
        }
    }
}
