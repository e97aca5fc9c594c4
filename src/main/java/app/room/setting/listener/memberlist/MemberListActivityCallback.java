/*
 * Implements the empty MemberListCallback only to carry the MemberListActivity. MemberListAdapter
 * casts its callback to this type to reach the activity's settingRoomLogic.
 */
package app.room.setting.listener.memberlist;

import com.veldevo.welvorix.android.task.main.tab.rooms.roomsetting.memberlist.MemberListActivity;

public class MemberListActivityCallback implements MemberListAdapter.MemberListCallback {

    public final MemberListActivity memberListActivity;

    public MemberListActivityCallback(MemberListActivity memberListActivity) {
        this.memberListActivity = memberListActivity;
    }

}
