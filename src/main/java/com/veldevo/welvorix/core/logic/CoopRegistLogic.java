/*
 * Keeps a reference-counted CoopRegistListener and tells it when registration is done;
 * REGIST_RESULT_TYPE lists the possible registration outcomes.
 */
package com.veldevo.welvorix.core.logic;

import app.callback.CoopRegistListener;
import app.welvorix.callback.RefCountedHolder;

public class CoopRegistLogic implements RefCountedHolder {
    /**
     * 登録タイプ
     */
    public enum REGIST_RESULT_TYPE {
        SUCCESS, NOT_REGISTERED_PACKAGE, LOGIN_ERROR, APP_DATA_ERROR, CONNECT_ERROR;
    }

    public CoopRegistListener listener = null;
    public byte listenerCount = 0;

    /**
     * リスナーを登録する
     */
    public void setListener(CoopRegistListener listener) {
        // A null argument decrements the count, and only reaching zero clears the listener; a
        // non-null argument replaces it and adds one.
        if (listener == null) {
            if (--listenerCount == 0) {
                this.listener = null;
            }
        } else {
            listenerCount++;
            this.listener = listener;
        }
    }

    public void notifyDone() {
        // The completion notice is dropped when no listener is registered.
        if (listener != null) {
            listener.onCoopRegistDone();
        }
    }
}
