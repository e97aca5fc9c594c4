/*
 * Handles taps on member list rows. Only child 0 of group 0 or 1 acts: group 0 maps to ADD_HOST
 * and group 1 to ADD_GUEST. The chosen scene goes to moveToScene on the listener of the activity's
 * roomInfoLogic, but only when that listener is set.
 */
package app.room.setting.listener.memberlist;

import android.view.View;
import android.widget.ExpandableListView;

import app.callback.RoomInfoListener;

import com.veldevo.welvorix.android.task.main.tab.rooms.roomsetting.memberlist.MemberListActivity;
import com.veldevo.welvorix.core.logic.RoomInfoLogic;

public class MemberListChildClickListener implements ExpandableListView.OnChildClickListener {

    public final MemberListActivity memberListActivity;

    public MemberListChildClickListener(MemberListActivity memberListActivity) {
        this.memberListActivity = memberListActivity;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        if ((groupPosition == 0 || groupPosition == 1) && childPosition == 0) {
            RoomInfoLogic roomInfoLogic = memberListActivity.roomInfoLogic;
            RoomInfoLogic.NEXT_SCENE nextScene = (groupPosition == 0) ? RoomInfoLogic.NEXT_SCENE.ADD_HOST : RoomInfoLogic.NEXT_SCENE.ADD_GUEST;
            RoomInfoListener listener = roomInfoLogic.listener;
            if (listener != null) {
                listener.moveToScene(nextScene);
            }
        }
        // Returns true for every tap, so the list treats each child click as handled, even one
        // that did nothing.
        return true;
    }

}
