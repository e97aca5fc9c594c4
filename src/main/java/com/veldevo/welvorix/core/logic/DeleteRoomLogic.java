/*
 * Holds the state for deleting rooms: a reference-counted DeleteRoomListener, a StartupDataLoader
 * deleter and the list of host rooms. notifyFinish and notifyError pass completion or an
 * ERROR_TYPE to the listener, and do nothing when none is registered.
 */
package com.veldevo.welvorix.core.logic;

import app.callback.DeleteRoomListener;
import app.welvorix.callback.RefCountedHolder;
import app.welvorix.callback.StartupDataLoader;

import com.veldevo.welvorix.core.RoomData;

import java.util.ArrayList;

/**
 * ルーム削除ロジック
 */
public class DeleteRoomLogic implements RefCountedHolder {
    public enum ERROR_TYPE {
        GET_NO_DATA, NOT_SELECTED, DELETE_ROOM_ERROR
    }

    public DeleteRoomListener listener = null;
    public byte listenerCount = 0;

    public StartupDataLoader deleter = null;
    public ArrayList<RoomData> hostRooms = new ArrayList<>();

    /**
     * リスナーを登録する
     */
    public void setListener(DeleteRoomListener listener) {
        // A null argument decrements the count, and the listener is cleared only at exactly zero;
        // each non-null argument replaces the listener and adds one.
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
     * 終了を通知する
     */
    public void notifyFinish() {
        if (listener != null) {
            listener.onDeleteRoomDone();
        }
    }

    /**
     * ルーム削除のエラー
     */
    public final void notifyError(ERROR_TYPE errCode) {
        if (listener != null) {
            listener.showDeleteRoomError(errCode);
        }
    }
}
