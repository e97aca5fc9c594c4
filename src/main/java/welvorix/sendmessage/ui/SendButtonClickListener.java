/*
 * Collects every checked room from the activity's room adapter in list order and hands them to the
 * send logic. It then either reports that no room is selected or asks the logic's listener to
 * refresh.
 */
package welvorix.sendmessage.ui;

import android.view.View;

import com.veldevo.welvorix.android.task.main.tab.rooms.sendmessage.SendMessageActivity;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.logic.SendMessageLogic;

import java.util.ArrayList;
import java.util.List;

/**
 * SendMessageの送信ボタン処理.
 * 選択されたルームをロジックに渡し、未選択ならエラーを通知します.
 */
public class SendButtonClickListener implements View.OnClickListener {
    public final SendMessageActivity activity;

    public SendButtonClickListener(final SendMessageActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        final ArrayList<RoomData> selectedRooms = new ArrayList<>();
        // isChecked returns false for any index outside checkedStates, so a row beyond the array's
        // size counts as unchecked.
        for (int i = 0; i < activity.roomAdapter.getCount(); i++) {
            if (activity.roomAdapter.isChecked(i)) {
                final RoomData r = activity.roomAdapter.getItem(i);
                selectedRooms.add(r);
            }
        }

        activity.sendLogic.setSelectedRooms(selectedRooms);
        final SendMessageLogic logic = activity.sendLogic;
        // When the logic has no listener, the rooms are stored but no error or update is shown.
        if (logic.listener != null) {
            logic.isSendable();
            if (logic.selectedRooms.isEmpty()) {
                logic.listener.showMessageError(SendMessageLogic.ERROR_TYPE.NOT_SELECT_ROOM);
            } else {
                logic.listener.onMessageUpdate();
            }
        }
    }
}
