/*
 * Keeps pending room selection edits for a settings screen: a flag, lists of added and removed
 * room ids, and a listener held by a registration count. The listener supplies each room's locked
 * state, so toggleId and toggleRoom do nothing while it is null. GcmSettingRequest later reads the
 * flag and both lists to apply the edits.
 */
package app.welvorix.callback;

import app.callback.RoomSelectListener;
import com.veldevo.welvorix.core.RoomData;

import java.util.ArrayList;

/**
 * GCM room setting logic.
 */
public class GcmSettingLogic implements RefCountedHolder {

    public RoomSelectListener callback = null;
    public byte refCount = 0;

    public ArrayList<RoomData> rooms = new ArrayList<>();

    public boolean flagged = false;

    // 登録IDリスト
    public ArrayList<Long> addedIds = new ArrayList<>();

    // 削除IDリスト
    public ArrayList<Long> removedIds = new ArrayList<>();

    /**
     * コールバック設定。
     *
     * @param callback
     */
    public void setCallback(RoomSelectListener callback) {
        if (callback == null) {
            this.refCount--;
            if (this.refCount == 0) {
                this.callback = null;
            }
        } else {
            this.refCount++;
            this.callback = callback;
        }
    }

    /**
     * IDを更新する。
     *
     * @param id ルーム情報ID
     */
    public void toggleId(long id) {
        if (null == callback) {
            return;
        }
        // An unlocked room id is appended to addedIds, even if it is already there; a locked one
        // has one matching occurrence dropped from removedIds.
        if (!callback.isRoomLocked(id)) {
            // 追加エリアに加える
            addedIds.add(id);
        } else {
            // 削除エリアから削除
            removedIds.remove(id);
        }
    }

    /**
     * IDに変更があるかを取得する。
     *
     * @return 変更があるか否か
     */
    public boolean hasChanges() {
        if (null == callback) {
            return false;
        }
        return ((callback.isRoomSelected()) != flagged)
                || !addedIds.isEmpty()
                || !removedIds.isEmpty();
    }

    /**
     * 現在のステータスを元にトグル
     */
    public void toggleRoom(long id) {
        if (null == callback) {
            return;
        }
        // Mirrors toggleId: a locked room is appended to removedIds, and an unlocked one has one
        // occurrence removed from addedIds.
        if (callback.isRoomLocked(id)) {
            // 削除エリアに加える
            removedIds.add(id);
        } else {
            // 追加エリアから削除
            addedIds.remove(id);
        }
    }
}
