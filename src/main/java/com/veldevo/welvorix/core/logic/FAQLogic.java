/*
 * Passes FAQ navigation to a reference-counted FAQListener: showScreen asks it to display one of
 * the SCREEN entries, and notifyFinish reports going back.
 */
package com.veldevo.welvorix.core.logic;

import app.callback.FAQListener;
import app.welvorix.callback.RefCountedHolder;

/**
 * FAQ表示ロジック
 */
public class FAQLogic implements RefCountedHolder {
    /**
     * スクリーンマップ
     */
    public enum SCREEN {
        FAQ_LIST, HOW_TO, CONTACT;
    }

    public FAQListener listener = null;
    public byte listenerCount = 0;

    /**
     * リスナーを設定
     */
    public void setListener(FAQListener listener) {
        // Null decrements the count and clears the listener only at exactly zero; a non-null
        // listener replaces the current one.
        if (listener == null) {
            if (--listenerCount == 0) {
                this.listener = null;
            }
        } else {
            listenerCount++;
            this.listener = listener;
        }
    }

    /**
     * 戻るを通知する
     */
    public void notifyFinish() {
        // Both notifications are silently dropped when no listener is registered.
        if (listener != null) {
            listener.onFAQBack();
        }
    }

    /**
     * 画面を表示
     */
    public void showScreen(SCREEN screen) {
        if (listener != null) {
            listener.showFAQScreen(screen);
        }
    }
}
