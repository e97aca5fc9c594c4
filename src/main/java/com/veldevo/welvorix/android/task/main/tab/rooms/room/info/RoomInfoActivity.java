/*
 * Shows the details of one room and its members, using a RoomLogic handed over through
 * LogicManager under the int id in the "room_logic" intent extra. onCreate fills the static text
 * rows from RoomData and sets up an expandable member list with one group per entry of groupNames.
 * It then starts RoomInfoLogic.loadRoomInfo, which reports back through the RoomInfoListener
 * methods. On refresh, the member groups are replaced and the list height is recomputed.
 * measureListHeight gives the list a fixed height equal to its headers plus the children of every
 * group counted as open.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.room.info;

import room.info.RoomImageErrorCallback;
import room.info.RoomInfoGroupClickListener;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import app.base.AppBaseActivity;
import app.room.setting.listener.memberlist.MemberListAdapter;
import app.callback.RoomInfoListener;
import app.welvorix.callback.LogicManager;
import app.storage.Log;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.RoomInfoLogic;
import com.veldevo.welvorix.core.logic.RoomLogic;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RoomInfoActivity extends AppBaseActivity implements RoomInfoListener {
	@Override
	public void moveToScene(RoomInfoLogic.NEXT_SCENE next) {
	}

	/**
	 * Per-screen logic. Its listener and room must be set before loadRoomInfo is called at the end
	 * of onCreate.
	 */
	public final RoomInfoLogic logic = new RoomInfoLogic();

	public RoomLogic roomLogic = null;

	public MemberListAdapter adapter = null;

	public ExpandableListView memberList;

	/**
	 * Order fixes the group indexes, 0 for host and 1 for guest. groupMembers and the loop in
	 * onRoomInfoRefresh both take their size from this array.
	 */
	public final int[] groupNames = {
			R.string.member_list_group_name_host,
			R.string.member_list_group_name_guest,
	};

	/**
	 * One list per group, created empty in onCreate and shared with the adapter until refresh
	 * replaces the children.
	 */
	public final ArrayList<List<UserData>> groupMembers = new ArrayList<>();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_room_info);
		{
			// A missing extra gives -1, so no lookup is made. Either a missing extra or a null
			// logic resets the app and closes the screen before any view is filled. A found id is
			// unregistered straight after lookup.
			final int id = getIntent().getIntExtra("room_logic", -1);
			if (id != -1) {
				roomLogic = (RoomLogic) LogicManager.instance.getLogic(id);
				LogicManager.instance.unregisterLogic(id);
			}
			if (roomLogic == null) {
				resetApplication();
				finish();
				return;
			}
		}
		logic.setListener(this);
		logic.room = roomLogic;
		setupToolbarWithNavigation(getString(R.string.room_info_title));

		final RoomData data = roomLogic.roomData;
		((TextView) findViewById(R.id.room_name)).setText(data.getName());
		{
			final ImageView roomHeaderIcon = findViewById(R.id.room_icon);
			// The icon is loaded from a file path built from the room id. On failure,
			// RoomImageErrorCallback gets the activity, data and view.
			Picasso.get().load(new File(CommonVariable.getInstance().getRootPath(data.getId()))).noFade().into(roomHeaderIcon, new RoomImageErrorCallback(this, data, roomHeaderIcon));

		}
		((TextView) findViewById(R.id.gist)).setText(data.getGist());
		((TextView) findViewById(R.id.tags)).setText(data.getTagString(" ", "■"));
		((TextView) findViewById(R.id.roomId)).setText(roomLogic.getRoomCode());
		((TextView) findViewById(R.id.favorite)).setText("" + roomLogic.favoriteCount);
		((TextView) findViewById(R.id.reservation)).setText("" + roomLogic.reservationCount);
		((TextView) findViewById(R.id.openness)).setText(data.getOpenness() == 0 ? R.string.on : R.string.off);
		((TextView) findViewById(R.id.p2p)).setText(data.getOpenness() == 3 ? R.string.on : R.string.off);
		((TextView) findViewById(R.id.denial_guest)).setText(data.getDenialGuest() ? R.string.on : R.string.off);
		((TextView) findViewById(R.id.cast_capacity)).setText(String.format("%2d", data.getCapacity() > 0 ? data.getCapacity() : 10));
		((TextView) findViewById(R.id.hero_mode)).setText(data.isHeroMode() ? R.string.on : R.string.off);
		((TextView) findViewById(R.id.ng_word)).setText(data.isNgWord() ? R.string.on : R.string.off);
		// 出演者情報
		final ArrayList<String> groupList = new ArrayList<>();
		// Index i of the titles and of groupMembers match. Each group starts empty until the first
		// refresh.
		for (int groupName : groupNames) {
			groupList.add(getString(groupName));
			groupMembers.add(new ArrayList<UserData>());
		}
		memberList = findViewById(R.id.member_list);
		adapter = new MemberListAdapter(this, null, groupList, groupMembers, false, false);
		memberList.setAdapter(adapter);
		memberList.setOnGroupClickListener(new RoomInfoGroupClickListener(this));
		// 部屋情報を取得
		logic.loadRoomInfo();
	}

	@Override
	public void onDestroy() {
		if (Log.isEnabled()) Log.log("RoomInfoActivity", "onDestroy");
		// Clearing the adapter makes any pending join or refresh runnable skip its work, since
		// both check for null.
		if (adapter != null) {
			adapter = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		// The home arrow closes the screen, but the item is still passed on to super.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	// RoomInfoListener

	@Override
	public void onRoomInfoBack() {

	}

	@Override
	public void onRoomInfoJoin(long userId) {
		// A join only redraws the current rows. The group lists are not rebuilt here, so new
		// members appear only after a refresh.
		if (Log.isEnabled()) Log.log("RoomInfoActivity", "updateUserIcon");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void onRoomInfoLeave() {
	}

	@Override
	public void onRoomInfoRefresh() {
		if (Log.isEnabled()) Log.log("RoomInfoActivity", "getRoomMemberInfoSuccess");
		// The update is posted to the UI thread because the adapter and list views are touched.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<List<UserData>> users = logic.getUserListGroups();
				if (adapter != null) {
					adapter.updateChildren(users);
					for (int i = 0; i < groupNames.length; ++i) {
						// Passing -1 counts an already open group as open, and passing i counts a
						// closed group as about to open. Each pass therefore sizes the list for
						// the state right after expandGroup(i). By the last group, every group is
						// counted as open.
						measureListHeight(memberList, memberList.isGroupExpanded(i) ? -1 : i);
						memberList.expandGroup(i);
					}
				}
			}
		});
	}

	/** A group header tapped: the list is sized for the group's new state. */
	public static void adjustListHeight(RoomInfoActivity activity, ExpandableListView list, int groupPosition) {
		// Lets a group-click handler resize the list before the clicked group changes state.
		activity.measureListHeight(list, groupPosition);
	}

	/**
	 * p_parentPosition names the group whose open state is about to flip, and it is counted in its
	 * opposite state. Example: group 0 closed, group 1 open, p=1 gives headers only; p=0 gives the
	 * headers plus all children of both groups.
	 */
	public final void measureListHeight(ExpandableListView p_ls, int p_parentPosition) {
		int heightOfListView = 0;
		ExpandableListAdapter adapter = p_ls.getExpandableListAdapter();

		// Rows are measured at the list's current width with unbounded height, so each reports its
		// natural height.
		final int width = View.MeasureSpec.makeMeasureSpec(p_ls.getWidth(), View.MeasureSpec.EXACTLY);

		for (int i = 0; i < adapter.getGroupCount(); i++) {
			// A fresh view is built for every row, with no recycled view passed in.
			View groupItem = adapter.getGroupView(i, false, null, p_ls);
			groupItem.measure(width, View.MeasureSpec.UNSPECIFIED);
			heightOfListView += groupItem.getMeasuredHeight();

			if ((p_ls.isGroupExpanded(i) && i != p_parentPosition)
						|| (!p_ls.isGroupExpanded(i) && i == p_parentPosition)) {
				for (int j = 0; j < adapter.getChildrenCount(i); j++) {
					View listItem = adapter.getChildView(i, j, false, null,
							p_ls);
					listItem.measure(width, View.MeasureSpec.UNSPECIFIED);
					heightOfListView += listItem.getMeasuredHeight();
				}
			}
		}

		// get ListView's LayoutParams
		ViewGroup.LayoutParams params = p_ls.getLayoutParams();

		// auto calculated height plus divider space
		int height = heightOfListView
							 + (p_ls.getDividerHeight() * (adapter.getGroupCount() - 1));
		// Any total under 10, such as an empty adapter where the divider term goes negative,
		// becomes a fixed 200.
		if (height < 10)
			height = 200;
		// Change ListView's height property
		params.height = height;

		p_ls.setLayoutParams(params);
		p_ls.requestLayout();
		if (Log.isEnabled()) Log.warn("RoomInfoActivity", "height:" + height);
	}
}
