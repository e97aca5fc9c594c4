/*
 * Holds the rooms and time settings for delayed receiving, and serves two reference-counted
 * listeners: a RoomDataListener for room data and a TelreVoListener for the settings view.
 * RoomComparator orders rooms by a value looked up through the room listener, and getFlags packs
 * seven boolean fields into a bit mask. notifyFinish prefers the settings listener and falls back
 * to the room listener.
 */
package com.veldevo.welvorix.core.logic;

import app.callback.TelreVoListener;
import app.callback.RoomDataListener;
import app.welvorix.callback.RefCountedHolder;

import com.veldevo.welvorix.core.RoomData;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * 遅延受信制御
 */
public class TelreVoLogic implements RefCountedHolder {
    /**
     * 設定、タイプ
     */
    public enum SETTING_TYPE {
        /**
         * Each setting has a fixed number: NONE 0, START 1, END 2.
         */
        NONE(0), START(1), END(2);

        public int index;

        SETTING_TYPE(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }

    /**
     * ルームコンパレータ
     */
    public class RoomComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            RoomData l = (RoomData) lhs;
            RoomData r = (RoomData) rhs;
            int result = 0;
            // With no listener, every pair compares equal; a stable sort such as Collections.sort
            // then keeps the original order.
            if (listener != null) {
                long lhsId = listener.getRoomIdAt(l.getId());
                long rhsId = listener.getRoomIdAt(r.getId());
                long diff = 0;
                // Larger looked-up values sort first. For example, lhsId 7 and rhsId 3 give diff
                // 4, so the result is -1 and lhs comes before rhs.
                diff = lhsId - rhsId;
                if (diff != 0) {
                    result = diff > 0 ? -1 : 1;
                }
            }
            return result;
        }
    }

    /**
     * 状態設定、エラー
     */
    public enum SETTING_ERROR {
        NONE_ROOM, END_TIME;
    }

    public RoomDataListener listener = null;
    public byte listenerCount = 0;

    public TelreVoListener settingListener = null;
    public byte settingListenerCount = 0;

    public ArrayList<RoomData> rooms = new ArrayList<>();
    public RoomData selectedRoom = null;
    public boolean receiving = false;
    /**
     * Starts at NONE until a start or end setting is chosen.
     */
    public SETTING_TYPE settingType = SETTING_TYPE.NONE;

    public int startTime;
    public int endTime;
    public int delay;
    public int count;

    public boolean hasStart;
    public boolean hasEnd;
    public boolean hasNone;
    public boolean flagFour;
    public boolean flagFive;
    public boolean flagSix;
    public boolean flagSeven;
    public boolean enabled;

    /**
     * リスナーを設定
     */
    public void setListener(RoomDataListener listener) {
        // Null decrements the count and clears the room listener only at exactly zero; a non-null
        // listener replaces it.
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
     * フラグ
     */
    public final int getFlags() {
        // Bit 0 is hasStart, bit 1 hasEnd, bit 2 hasNone, and bits 3 to 6 flagFour to flagSeven.
        // For example, hasStart and hasNone alone give 1 | 4 = 5. enabled and receiving are not
        // part of the mask.
        int flags = 0;
        flags |= hasStart ? 1 : 0;
        flags |= hasEnd ? 1 << 1 : 0;
        flags |= hasNone ? 1 << 2 : 0;
        flags |= flagFour ? 1 << 3 : 0;
        flags |= flagFive ? 1 << 4 : 0;
        flags |= flagSix ? 1 << 5 : 0;
        flags |= flagSeven ? 1 << 6 : 0;
        return flags;
    }

    /**
     * 設定リスナーを登録する
     */
    public void setSettingListener(TelreVoListener listener) {
        // Counted separately from the room listener, so registering or dropping one never affects
        // the other.
        if (listener == null) {
            if (--settingListenerCount == 0) {
                settingListener = null;
            }
        } else {
            settingListenerCount++;
            settingListener = listener;
        }
    }

    /**
     * 終了を通知する
     */
    public void notifyFinish() {
        // The settings listener wins when both are set; with neither set, nothing is notified.
        if (settingListener != null) {
            settingListener.onDelayDone();
        } else if (listener != null) {
            listener.onRoomDataLoaded();
        }
    }
}
